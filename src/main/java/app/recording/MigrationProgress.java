package app.recording;

import java.util.function.IntConsumer;

import kotlin.jvm.internal.Ref;

public final class MigrationProgress implements IntConsumer {
    public final RecordingManager manager;
    public final Ref.LongRef lastNotify;
    public final MigrationQueue migration;

    public MigrationProgress(RecordingManager manager, Ref.LongRef lastNotify, MigrationQueue migration) {
        this.manager = manager;
        this.lastNotify = lastNotify;
        this.migration = migration;
    }

    @Override
    public void accept(int done) {
        // TODO(recording)
    }
}
