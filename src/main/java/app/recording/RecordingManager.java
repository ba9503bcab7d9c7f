/*
 * Holds recording sessions, oldest first, that are built from camera segments reported through the
 * SegmentListener callbacks. It deletes sessions to honour a size limit and to keep free storage
 * above a floor, and records per-observer change maps that clients poll through getStats. The
 * constructor launches SegmentRecoveryTask on the IO dispatcher, made non-cancellable, to reload
 * sessions already on disk. canStartSegment decides whether a new segment may start, and
 * onSegmentComplete either opens a new session or appends to the unfinished last one. The
 * sessions, observers and skip flag are guarded by this object's monitor, while export jobs live
 * in a lazily created FileUsageTracker guarded by its own monitor.
 */
package app.recording;

import android.app.Application;
import android.net.Uri;
import android.os.StatFs;

import app.camera.CameraPipeline;
import app.camera.ManifestWriter;
import app.errors.ErrorCallback;
import app.norreto.MainService;
import app.motion.DetectorState;
import app.motion.MotionAnalyzer;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.SessionState;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.NonCancellable;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public final class RecordingManager implements SegmentListener, CoroutineScope {
    public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Set by removeSession when the unfinished session is deleted, so that the next continuing
     * segment (position above 0) is dropped rather than starting a fresh session. Cleared by the
     * next onSegmentComplete.
     */
    public boolean skipNextSegment;
    /**
     * Non-null only while SegmentRecoveryTask migrates old playlists; getStats then reports it in
     * place of free space.
     */
    public Float migrationProgress;
    public long sizeLimit;
    public final Application application;
    public final MotionAnalyzer analyzer;
    public final RecordingCallback callback;
    public final ErrorCallback errorCallback;
    public final CoroutineContext coroutineContext;
    public final File recordingDir;
    /**
     * Ordered oldest first: new sessions are appended at the end, recovered ones are pushed to the
     * front, and trimming removes from the front.
     */
    public final LinkedList sessions;
    public final ManifestWriter manifestWriter;
    public final Lazy<FileUsageTracker> fileTracker;
    /**
     * Maps each observer id to its own map of session id to entry, where FALSE marks a deleted
     * session. getStats hands out a copy and may clear it, so each poll sees only what changed
     * since the last reset.
     */
    public final LinkedHashMap observers;
    public TriggerType incomingTrigger;

    public RecordingManager(Application application, MotionAnalyzer analyzer, RecordingCallback callback, ErrorCallback errorCallback) {
        this.application = application;
        this.analyzer = analyzer;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.coroutineContext = Dispatchers.getIO().plus(NonCancellable.INSTANCE);
        this.recordingDir = new File(application.getFilesDir(), "rec");
        this.sessions = new LinkedList<>();
        this.manifestWriter = new ManifestWriter();
        this.fileTracker = LazyKt.lazy(new RecordingLambda(1, this));
        this.observers = new LinkedHashMap<>();
        this.incomingTrigger = TriggerType.CAPTURE_START;
        // Recovery runs on the IO dispatcher, so segments may arrive while old sessions are still
        // being loaded.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SegmentRecoveryTask(this, null));
    }

    @Override
    public final void onSegmentComplete(File file, long timestamp, long position, long duration) {
        // First holds the time offset for the new segment and second the open SessionHolder; a
        // null holder means a new session must be started.
        Pair pair;
        synchronized (this) {
            // Checked and cleared with the session lookup, so a removeSession cannot come between.
            if (position > 0L && this.skipNextSegment) {
                this.skipNextSegment = false;
                file.delete();
                return;
            }
            this.skipNextSegment = false;
            RecordingSession last = (RecordingSession) CollectionsKt.lastOrNull(this.sessions);
            if (!(last != null && !last.finished)) {
                pair = new Pair(0L, null);
            } else {
                RecordingSession current = (RecordingSession) CollectionsKt.last(this.sessions);
                // The offset never falls behind what the session already holds: a position of 0
                // with a current duration of 5000 gives an offset of 5000.
                pair = new Pair(Math.max(position, current.duration), new SessionHolder(current, this.recordingDir, this));
            }
        }
        long offset = ((Number) pair.getFirst()).longValue();
        SessionHolder holder = (SessionHolder) pair.getSecond();
        Segment segment = new Segment(file, timestamp, offset, duration);
        if (holder == null) {
            segment.setIndex(0);
            TriggerType trigger = this.incomingTrigger;
            // The id is the timestamp in base 36; for example, timestamp 1000 gives "rs".
            String id = Long.toString(timestamp, 36);
            RecordingSession session = new RecordingSession(id, trigger, 1.0f);
            session.addSegment(segment);
            session.recalculate();
            File sessionFile = new File(this.recordingDir, session.getFileName());
            MainService service = (MainService) this.callback;
            CameraPipeline pipeline = service.getPipeline();
            MotionAnalyzer motionAnalyzer = pipeline.analyzer;
            // Points the analyzer's thumbnail output at the new session's file and copies its last
            // exposure into the session.
            motionAnalyzer.thumbnailFile = sessionFile;
            session.exposure = motionAnalyzer.lastExposure;
            // The manifest is written before the session is added to the list, outside the lock,
            // while no other method can reach the session yet.
            session.writeManifest(this.recordingDir, this.manifestWriter);
            synchronized (this) {
                this.sessions.addLast(session);
                for (Map map : (Collection<Map>) this.observers.values()) {
                    session.publishTo(this.recordingDir, this.manifestWriter, map);
                }
            }
        } else {
            try {
                // The index is read outside the lock and the segment is added inside it.
                segment.setIndex(holder.session.segmentCount);
                synchronized (this) {
                    holder.session.addSegment(segment);
                    holder.session.writeManifest(this.recordingDir, this.manifestWriter);
                    for (Map map : (Collection<Map>) this.observers.values()) {
                        holder.session.publishTo(this.recordingDir, this.manifestWriter, map);
                    }
                }
            } catch (Throwable th) {
                // Closes the holder whether or not publishing throws, and passes the failure on.
                CloseableKt.closeFinally(holder, th);
                throw th;
            }
            CloseableKt.closeFinally(holder, null);
        }
        synchronized (this) {
            // Trimming is skipped while the file tracker reports busy, so that segments an export
            // may be reading are not deleted.
            if (!this.fileTracker.getValue().isBusy()) {
                trimOldSessions();
            }
        }
        // Listeners are told of the change outside the lock.
        this.callback.notifyChanged();
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }

    @Override
    public final void onError(Throwable th) {
    }

    @Override
    public final synchronized boolean canStartSegment(long timestamp, long position) {
        if (position > 0L && this.skipNextSegment) {
            return false;
        }
        if (this.analyzer.state == DetectorState.ARMED) {
            RecordingSession last = (RecordingSession) CollectionsKt.lastOrNull(this.sessions);
            if (last != null && !last.finished) {
                RecordingSession current = (RecordingSession) CollectionsKt.lastOrNull(this.sessions);
                if ((current != null ? current.trigger : null) == TriggerType.CAPTURE_START && current.duration > 60000000L) {
                    return false;
                }
                if ((current != null ? current.trigger : null) == TriggerType.MOTION_DETECTION && current.duration > 30000000L) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Native cancel is issued only when jobId is the active job and its session is running.
     * Returns the job's status code, or -6 for an unknown id.
     */
    public final int cancelSession(int jobId) {
        // Getting the lazy value creates the tracker on first use.
        FileUsageTracker fileUsageTracker = this.fileTracker.getValue();
        int status;
        synchronized (fileUsageTracker) {
            Integer activeJobId = fileUsageTracker.activeJobId;
            if (activeJobId != null && jobId == activeJobId.intValue()) {
                FFmpegSession activeSession = fileUsageTracker.activeSession;
                if (activeSession != null && activeSession.getState() == SessionState.RUNNING) {
                    FFmpegKitConfig.nativeFFmpegCancel(activeSession.getSessionId());
                }
            }
            ExportJob job = (ExportJob) fileUsageTracker.jobs.get(jobId);
            if (job != null) {
                // The job is flagged cancelled even when no native cancel was sent, for example
                // when it is queued but not active.
                job.cancelled = true;
                status = job.status.code;
            } else {
                status = -6;
            }
        }
        return status;
    }

    public final synchronized void setSizeLimit(long limit) {
        this.sizeLimit = limit;
        // Notifies listeners only when the predicate removed at least one session.
        if (CollectionsKt.removeAll(this.sessions, new CaptureLambda(0, this))) {
            this.callback.notifyChanged();
        }
    }

    /**
     * Only the first session with a matching id is removed, and an unknown id does nothing.
     */
    public final synchronized void removeSession(String id) {
        RecordingSession found;
        Iterator it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = (RecordingSession) it.next();
            if (Intrinsics.areEqual(found.id, id)) {
                break;
            }
        }
        if (found != null) {
            if (!found.finished) {
                // Removing the session still being recorded makes the next continuing segment get
                // dropped instead of reopening it.
                this.skipNextSegment = true;
            }
            this.sessions.remove(found);
            found.delete(this.recordingDir, this);
            Iterator it2 = this.observers.values().iterator();
            while (it2.hasNext()) {
                ((Map) it2.next()).put(id, Boolean.FALSE);
            }
            this.callback.notifyChanged();
        }
    }

    /**
     * Returns "currently" (id of the open session or null), "d" (whether the observer is
     * registered) and "c" (changes). A registered observer gets a copy of its change map; an
     * unknown one gets every session as a full snapshot. Then comes "migration" during recovery,
     * or "space" as available and total bytes otherwise.
     */
    public final synchronized LinkedHashMap getStats(int observerId, boolean reset) {
        boolean known = this.observers.containsKey(observerId);
        StatFs statFs = new StatFs(this.application.getFilesDir().getAbsolutePath());
        RecordingSession last = (RecordingSession) CollectionsKt.lastOrNull(this.sessions);
        Unit unit = null;
        String currentId = last != null && !last.finished ? last.id : null;
        Pair currently = new Pair("currently", currentId);
        Pair knownEntry = new Pair("d", known);
        Map changes;
        if (known) {
            Map observed = (Map) this.observers.get(observerId);
            changes = observed != null ? MapsKt.toMap(observed) : null;
        } else {
            Iterable allSessions = this.sessions;
            // Sizes the snapshot map for the session count, with a floor of 16 buckets.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(allSessions, 10));
            changes = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (RecordingSession session : (Iterable<RecordingSession>) allSessions) {
                Pair entry = session.toEntry(this.recordingDir, this.manifestWriter);
                changes.put(entry.getFirst(), entry.getSecond());
            }
        }
        LinkedHashMap stats = MapsKt.linkedMapOf(currently, knownEntry, new Pair("c", changes));
        // Resetting an unknown observer registers it with an empty map, so a first call with reset
        // gets the full snapshot and later calls get only changes. Without reset, an unknown
        // observer stays unregistered.
        if (reset) {
            if (known) {
                Map map = (Map) this.observers.get(observerId);
                if (map != null) {
                    map.clear();
                }
            } else {
                this.observers.put(observerId, new LinkedHashMap<>());
            }
        }
        Float progress = this.migrationProgress;
        if (progress != null) {
            stats.put("migration", progress.floatValue());
            unit = Unit.INSTANCE;
        }
        if (unit == null) {
            stats.put("space", new Long[]{statFs.getAvailableBytes(), statFs.getTotalBytes()});
        }
        return stats;
    }

    public final Pair getProgress(int jobId) {
        FileUsageTracker fileUsageTracker = this.fileTracker.getValue();
        Pair result;
        synchronized (fileUsageTracker) {
            ExportJob job = (ExportJob) fileUsageTracker.jobs.get(jobId);
            // Assumes jobId is known; a missing job throws when its status is read.
            FallbackConfig status = job.status;
            int progress;
            if (status == FallbackConfig.PENDING) {
                long now = fileUsageTracker.currentTime();
                long start = job.startTime;
                // A pending job gets a per-mille estimate from elapsed time over the planned span,
                // clamped to 0..999: start 0, end 2000 and now 500 give 250. Other states return
                // their status code instead.
                progress = RangesKt.coerceIn((int) ((now - start) * 1000 / (job.endTime - start)), 0, 999);
            } else {
                progress = status.code;
            }
            result = new Pair(progress, job.output);
        }
        return result;
    }

    /**
     * Clears the change map of observer id 1, or registers that id with an empty map if absent.
     */
    public final synchronized void resetMigrationObservers() {
        Map map = (Map) this.observers.get(1);
        Unit unit;
        if (map != null) {
            map.clear();
            unit = Unit.INSTANCE;
        } else {
            unit = null;
        }
        if (unit == null) {
            this.observers.put(1, new LinkedHashMap<>());
        }
    }

    public final synchronized void removeObserver(int observerId) {
        this.observers.remove(Integer.valueOf(observerId));
    }

    /**
     * Not synchronized itself: both callers hold this object's monitor around it. It returns
     * whether anything was freed.
     */
    public final boolean trimOldSessions() {
        boolean trimmed = false;
        // free segments of the oldest sessions until 100 MB are available
        while (new StatFs(this.application.getFilesDir().getAbsolutePath()).getAvailableBytes() < 100000000L) {
            RecordingSession oldestSession = (RecordingSession) CollectionsKt.firstOrNull(this.sessions);
            if (oldestSession == null) {
                break;
            }
            boolean hasSegments;
            // The oldest session is locked while its segment list and counters change. A segment
            // leaves the list only when its file was deleted or is already gone, and duration,
            // byte total and removed count are reduced by that segment's values.
            synchronized (oldestSession) {
                Segment oldest = (Segment) CollectionsKt.firstOrNull(oldestSession.segments);
                long oldestBytes = oldest != null ? oldest.file.length() : 0L;
                if (oldest != null && (oldest.file.delete() || !oldest.file.exists())) {
                    oldestSession.segments.removeFirst();
                    oldestSession.duration -= oldest.duration;
                    oldestSession.totalBytes -= oldestBytes;
                    oldestSession.removedCount++;
                }
                // Leading null entries are dropped, so an emptied session is seen as having no
                // segments.
                while (!oldestSession.segments.isEmpty() && CollectionsKt.first(oldestSession.segments) == null) {
                    oldestSession.segments.removeFirst();
                }
                hasSegments = !oldestSession.segments.isEmpty();
            }
            if (hasSegments) {
                for (Map map : (Collection<Map>) this.observers.values()) {
                    oldestSession.publishTo(this.recordingDir, this.manifestWriter, map);
                }
            } else {
                // The session ran out of segments, so it leaves the list and observers see FALSE
                // for its id.
                this.sessions.removeFirst();
                oldestSession.delete(this.recordingDir, this);
                Iterator it = this.observers.values().iterator();
                while (it.hasNext()) {
                    ((Map) it.next()).put(oldestSession.id, Boolean.FALSE);
                }
            }
            trimmed = true;
        }
        RecordingSession first = (RecordingSession) CollectionsKt.firstOrNull(this.sessions);
        if (first != null) {
            // Even without trimming, the manifest writer is told the oldest entry still held.
            this.manifestWriter.updateOldest(first.oldestEntry(this.recordingDir));
        }
        if (trimmed) {
            RecordingSession newFirst = (RecordingSession) CollectionsKt.firstOrNull(this.sessions);
            if (newFirst != null) {
                // After trimming, the manifest of whichever session is now first is rewritten to
                // match the segments that remain.
                newFirst.writeManifest(this.recordingDir, this.manifestWriter);
            }
        }
        return trimmed;
    }

    /**
     * Looks up the session by id and starts an export of it to uri, returning what startExport
     * returns, or -1 when no session has that id.
     */
    public final synchronized int updateSessionUri(Uri uri, String id) {
        RecordingSession found;
        Iterator it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = (RecordingSession) it.next();
            if (Intrinsics.areEqual(found.id, id)) {
                break;
            }
        }
        if (found != null) {
            return this.fileTracker.getValue().startExport(found, uri);
        }
        return -1;
    }
}
