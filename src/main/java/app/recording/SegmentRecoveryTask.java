/*
 * Rebuilds the session list from the manifests in the recording directory once, when
 * RecordingManager is constructed, and then converts old playlists. Files are visited in
 * descending name order, and each kept session is pushed to the front of the manager's list, which
 * therefore ends up in ascending name order. A manifest that load rejects as legacy is scanned for
 * .mp4 replacements and queued in a MigrationQueue. After a first trim, the queue is worked from
 * its newest entry, with progress reported through MigrationProgress. migrationProgress is
 * non-null while migration work exists and is cleared, with a notification, at the end.
 */
package app.recording;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class SegmentRecoveryTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final RecordingManager this$0;

    public SegmentRecoveryTask(RecordingManager recordingManager, Continuation continuation) {
        super(2, continuation);
        this.this$0 = recordingManager;
    }

    @Override
    public final Object invoke(Object arg, Object arg2) {
        CoroutineScope scope = (CoroutineScope) arg;
        // Builds a fresh instance and runs the body straight through. It never suspends, so it
        // always returns Unit once the work is done.
        SegmentRecoveryTask segmentRecoveryTask = (SegmentRecoveryTask) create(scope, (Continuation) arg2);
        Unit unit = Unit.INSTANCE;
        segmentRecoveryTask.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object arg, Continuation continuation) {
        return new SegmentRecoveryTask(this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            RecordingManager recordingManager = this.this$0;
            recordingManager.recordingDir.mkdirs();
            Ref.LongRef lastNotify = new Ref.LongRef();
            // Starting 3001 ms in the past lets the first kept session notify at once; after that,
            // notifications are spaced more than 3000 ms apart.
            lastNotify.element = System.currentTimeMillis() - 3001L;
            File[] files = recordingManager.recordingDir.listFiles(new RecordingFileFilter());
            List newestFirst;
            if (files != null) {
                Comparable[] sorted = files;
                if (sorted.length != 0) {
                    sorted = Arrays.copyOf(sorted, sorted.length);
                    if (sorted.length > 1) {
                        // Files compare by path, so the sort is by name, and the reversed view
                        // gives descending order.
                        Arrays.sort(sorted);
                    }
                }
                List list = ArraysKt.asList(sorted);
                newestFirst = CollectionsKt.asReversed(list);
            } else {
                newestFirst = null;
            }
            MigrationQueue migration;
            if (newestFirst != null) {
                Iterator it = newestFirst.iterator();
                migration = null;
                while (true) {
                    Iterator reversedIterator = it;
                    if (!reversedIterator.hasNext()) {
                        break;
                    }
                    File file = (File) reversedIterator.next();
                    try {
                        // load throws LegacyManifestException without declaring it
                        if (false) {
                            throw (LegacyManifestException) null;
                        }
                        RecordingSession session = RecordingSession.load(file, recordingManager.manifestWriter);
                        boolean kept;
                        synchronized (recordingManager) {
                            // Only sessions whose size reaches sizeLimit are kept; smaller ones go
                            // to deleteFiles below instead.
                            if (session.getSize() >= recordingManager.sizeLimit) {
                                session.recalculate();
                                // A recovered session is never recording, so it is marked finished
                                // before it joins the list and is published to every observer.
                                session.finished = true;
                                recordingManager.sessions.addFirst(session);
                                for (Map map : (Collection<Map>) recordingManager.observers.values()) {
                                    session.publishTo(recordingManager.recordingDir, recordingManager.manifestWriter, map);
                                }
                                kept = true;
                            } else {
                                kept = false;
                            }
                        }
                        if (kept) {
                            if (System.currentTimeMillis() - lastNotify.element > 3000L) {
                                recordingManager.callback.notifyChanged();
                                lastNotify.element = System.currentTimeMillis();
                            }
                            continue;
                        }
                        // Sessions below the limit have their files removed from disk.
                        RecordingSession.deleteFiles(file);
                    } catch (LegacyManifestException legacy) {
                        if (migration == null) {
                            migration = new MigrationQueue();
                        }
                        // old playlist: collect the .mp4 files that replace missing segments
                        LinkedList mp4Files = new LinkedList<>();
                        Charset charset = Charsets.UTF_8;
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset), 256);
                        boolean complete = true;
                        try {
                            boolean afterExtInf = false;
                            while (true) {
                                String line = bufferedReader.readLine();
                                if (line == null) {
                                    break;
                                }
                                if (afterExtInf) {
                                    if (!new File(file.getParent(), line).exists()) {
                                        // Swaps the last two characters for "mp4", so "seg1.ts"
                                        // becomes "seg1.mp4".
                                        String baseName = line.substring(0, line.length() - 2);
                                        File mp4File = new File(file.getParent(), baseName + "mp4");
                                        if (!mp4File.exists()) {
                                            // One segment with neither form present discards the
                                            // whole playlist, and the loop moves on to the next
                                            // file.
                                            RecordingSession.deleteFiles(file);
                                            complete = false;
                                            break;
                                        }
                                        mp4Files.add(mp4File);
                                    }
                                }
                                // A line is treated as a segment name only when the line before it
                                // starts with "#EXTINF:".
                                afterExtInf = StringsKt.startsWith(line, "#EXTINF:", false);
                            }
                        } catch (Throwable e) {
                            CloseableKt.closeFinally(bufferedReader, e);
                            throw e;
                        }
                        CloseableKt.closeFinally(bufferedReader, null);
                        if (!complete) {
                            continue;
                        }
                        // A playlist whose segments all still exist adds nothing to the queue.
                        // segmentCount totals the queued .mp4 files for progress reporting.
                        if (!mp4Files.isEmpty()) {
                            ((LinkedList) migration.pending).add(new Pair(file, mp4Files));
                            migration.segmentCount = mp4Files.size() + migration.segmentCount;
                        }
                        Float progress = recordingManager.migrationProgress;
                        if (progress == null) {
                            progress = new Float(0.0f);
                        }
                        // Setting a non-null value makes getStats report migration instead of free
                        // space until the end of the task.
                        recordingManager.migrationProgress = progress;
                    } catch (Throwable th) {
                        // Any other failure is reported and the file is left in place.
                        recordingManager.errorCallback.reportError("manifest init", th);
                    }
                }
            } else {
                migration = null;
            }
            synchronized (recordingManager) {
                // Trimming runs after the first pass, under the manager's monitor as
                // trimOldSessions requires.
                recordingManager.trimOldSessions();
            }
            if (migration != null) {
                Context context = recordingManager.application;
                LinkedList pending = (LinkedList) migration.pending;
                if (pending.size() > 1) {
                    // Orders the queue by playlist path, ascending, so the front holds the oldest
                    // names.
                    CollectionsKt.sortWith(pending, (a, b) -> ((File) ((Pair) a).getFirst()).compareTo((File) ((Pair) b).getFirst()));
                }
                // drop the oldest entries while less than 100 MB are free
                while (true) {
                    String absolutePath = context.getFilesDir().getAbsolutePath();
                    if (new StatFs(absolutePath).getAvailableBytes() >= 100000000L || pending.isEmpty()) {
                        break;
                    }
                    // Below the free-space floor, the oldest queued playlists are deleted instead
                    // of migrated.
                    RecordingSession.deleteFiles((File) ((Pair) pending.removeFirst()).getFirst());
                }
                while (!((LinkedList) migration.pending).isEmpty()) {
                    // Entries whose playlist vanished, for example through trimming, are dropped
                    // without work.
                    if (!((File) ((Pair) CollectionsKt.last((LinkedList) migration.pending)).getFirst()).exists()) {
                        ((LinkedList) migration.pending).removeLast();
                        continue;
                    }
                    try {
                        // The queue is worked from its last, newest entry; once the entry is
                        // converted, its playlist is loaded again as a normal manifest.
                        migration.migrateLast(new MigrationProgress(recordingManager, lastNotify, migration));
                        RecordingSession session = RecordingSession.load((File) ((Pair) CollectionsKt.last((LinkedList) migration.pending)).getFirst(), recordingManager.manifestWriter);
                        boolean kept;
                        synchronized (recordingManager) {
                            if (session.getSize() >= recordingManager.sizeLimit) {
                                session.recalculate();
                                session.finished = true;
                                recordingManager.sessions.addFirst(session);
                                for (Map map : (Collection<Map>) recordingManager.observers.values()) {
                                    session.publishTo(recordingManager.recordingDir, recordingManager.manifestWriter, map);
                                }
                                kept = true;
                            } else {
                                kept = false;
                            }
                        }
                        if (kept) {
                            // Unlike the first pass, every kept migrated session notifies at once;
                            // it still refreshes the timestamp shared with MigrationProgress.
                            recordingManager.callback.notifyChanged();
                            lastNotify.element = System.currentTimeMillis();
                            ((LinkedList) migration.pending).removeLast();
                            continue;
                        }
                        RecordingSession.deleteFiles((File) ((Pair) ((LinkedList) migration.pending).removeLast()).getFirst());
                    } catch (Throwable th2) {
                        recordingManager.errorCallback.reportError("v47 migration", th2);
                        // A failed migration is reported and its playlist files are deleted, so
                        // the loop always shrinks the queue.
                        RecordingSession.deleteFiles((File) ((Pair) ((LinkedList) migration.pending).removeLast()).getFirst());
                    }
                }
            }
            if (recordingManager.migrationProgress != null) {
                recordingManager.migrationProgress = null;
                recordingManager.callback.notifyChanged();
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrows any checked exception unchanged, since invokeSuspend cannot declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Type erasure turns the cast into a no-op, so any Throwable, checked ones included, leaves
     * unwrapped. The return type lets callers write throw at the call site.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
