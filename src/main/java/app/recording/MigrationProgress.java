package app.recording;

import java.util.function.IntConsumer;

import kotlin.jvm.internal.Ref;

/**
 * Takes the number of migrated files: sets the manager's migrationProgress and notifies at most
 * every 3000 ms, sharing lastNotify with the recovery scan.
 */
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
        synchronized (manager) {
            manager.migrationProgress = done / (float) migration.segmentCount;
        }
        if (System.currentTimeMillis() - lastNotify.element > 3000L) {
            manager.callback.notifyChanged();
            lastNotify.element = System.currentTimeMillis();
        }
    }
}
