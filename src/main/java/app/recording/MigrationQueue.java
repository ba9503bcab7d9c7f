package app.recording;

import java.io.File;
import java.util.LinkedList;
import java.util.function.IntConsumer;

import kotlin.Pair;

public final class MigrationQueue {
    public final LinkedList<Pair<File, LinkedList<File>>> pending = new LinkedList<>();
    public int segmentCount;

    public MigrationQueue(int unused) {
    }

    public void migrateLast(IntConsumer progress) throws Exception {
        throw new UnsupportedOperationException("TODO(recording)");
    }
}
