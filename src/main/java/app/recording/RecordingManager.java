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

import j4.m0_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Its own monitor guards sessions, observers and skipNextSegment. Each observer map collects
 * session changes (entries, or FALSE for removals) until that observer calls getStats with reset.
 */
public final class RecordingManager implements SegmentListener, j4.z_2 {
    public static final SimpleDateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    /**
     * Set when the session still recording is removed; the next segment with a position above 0 is
     * then discarded.
     */
    public boolean skipNextSegment;
    public Float migrationProgress;
    public long sizeLimit;
    public final Application application;
    public final MotionAnalyzer analyzer;
    public final RecordingCallback callback;
    public final ErrorCallback errorCallback;
    public final O3.i processingScope;
    public final File recordingDir;
    public final LinkedList sessions;
    public final ManifestWriter manifestWriter;
    public final J3.h_2 fileTracker$delegate;
    public final LinkedHashMap observers;
    public TriggerType incomingTrigger;

    public RecordingManager(Application application, MotionAnalyzer analyzer, RecordingCallback callback, ErrorCallback errorCallback) {
        this.application = application;
        this.analyzer = analyzer;
        this.callback = callback;
        this.errorCallback = errorCallback;
        q4.e_2 defaultDispatcher = j4.J_2.a;
        q4.d_2 dispatcher = q4.d_2.i;
        m0_2 contextElement = m0_2.h;
        this.processingScope = s2.b_2.H(dispatcher, contextElement);
        this.recordingDir = new File(application.getFilesDir(), "rec");
        this.sessions = new LinkedList<>();
        this.manifestWriter = new ManifestWriter(application, 0);
        this.fileTracker$delegate = new J3.h_2(new RecordingLambda(1, this));
        this.observers = new LinkedHashMap<>();
        this.incomingTrigger = TriggerType.CAPTURE_START;
        // Recovery starts on this scope in the constructor and can overlap incoming segments. Both
        // sides touch sessions only under this monitor.
        j4.C_2.p(this, null, new SegmentRecoveryTask(this, null), 3);
    }

    @Override
    public final void onSegmentComplete(File file, long timestamp, long position, long duration) {
        // A position of 0 always clears the flag, so only a continuation of the removed recording
        // is dropped.
        if (position > 0L && this.skipNextSegment) {
            this.skipNextSegment = false;
            file.delete();
            return;
        }
        this.skipNextSegment = false;
        J3.e_2 pair;
        synchronized (this) {
            RecordingSession last = (RecordingSession) K3.i.q0(this.sessions);
            // A new session starts when the list is empty or its last session is finished.
            if (!(last != null && !last.finished)) {
                pair = new J3.e_2(0L, null);
            } else {
                RecordingSession current = (RecordingSession) K3.i.p0(this.sessions);
                // The offset takes the larger of position and the session's duration, so offsets
                // within a session never decrease.
                pair = new J3.e_2(Math.max(position, current.duration), new SessionHolder(current, this.recordingDir, this));
            }
        }
        long offset = ((Number) pair.g).longValue();
        SessionHolder holder = (SessionHolder) pair.h;
        Segment segment = new Segment(file, timestamp, offset, duration);
        if (holder == null) {
            segment.setIndex(0);
            TriggerType trigger = this.incomingTrigger;
            H4.l_2.l(36);
            // The id is the timestamp in base 36, e.g. 1000 gives "rs".
            String id = Long.toString(timestamp, 36);
            RecordingSession session = new RecordingSession(id, trigger, 1.0f);
            session.addSegment(segment);
            session.recalculate();
            File sessionFile = new File(this.recordingDir, session.getFileName());
            MainService service = (MainService) this.callback;
            CameraPipeline pipeline = service.getPipeline();
            MotionAnalyzer motionAnalyzer = pipeline.analyzer;
            motionAnalyzer.thumbnailFile = sessionFile;
            session.exposure = motionAnalyzer.lastExposure;
            // The manifest is written before the lock is taken. Other threads see the session only
            // after addLast.
            session.writeManifest(this.recordingDir, this.manifestWriter);
            synchronized (this) {
                this.sessions.addLast(session);
                for (Map map : (Collection<Map>) this.observers.values()) {
                    session.publishTo(this.recordingDir, this.manifestWriter, map);
                }
            }
        } else {
            try {
                segment.setIndex(holder.session.segmentCount);
                synchronized (this) {
                    holder.session.addSegment(segment);
                    holder.session.writeManifest(this.recordingDir, this.manifestWriter);
                    for (Map map : (Collection<Map>) this.observers.values()) {
                        holder.session.publishTo(this.recordingDir, this.manifestWriter, map);
                    }
                }
            } catch (Throwable th) {
                l1.a_2.f(holder, th);
                throw th;
            }
            l1.a_2.f(holder, null);
        }
        synchronized (this) {
            // Trimming is skipped while the tracker reports busy; a later segment retries it.
            if (!((FileUsageTracker) this.fileTracker$delegate.getValue()).isBusy()) {
                trimOldSessions();
            }
        }
        ((MainService) this.callback).notifyChanged();
    }

    @Override
    public final O3.i b() {
        return this.processingScope;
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
            RecordingSession last = (RecordingSession) K3.i.q0(this.sessions);
            if (last != null && !last.finished) {
                RecordingSession current = (RecordingSession) K3.i.q0(this.sessions);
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
     * Native cancel is issued only when jobId is the active job and its session field i equals 2.
     * Returns the job's status code, or -6 for an unknown id.
     */
    public final int cancelSession(int jobId) {
        FileUsageTracker fileUsageTracker = (FileUsageTracker) this.fileTracker$delegate.getValue();
        int status;
        synchronized (fileUsageTracker) {
            Integer activeJobId = fileUsageTracker.activeJobId;
            if (activeJobId != null && jobId == activeJobId.intValue()) {
                I0.c_2 activeSession = fileUsageTracker.activeSession;
                if (activeSession != null && activeSession.i == 2) {
                    FFmpegKitConfig.nativeFFmpegCancel(activeSession.a);
                }
            }
            ExportJob job = (ExportJob) fileUsageTracker.jobs.get(jobId);
            if (job != null) {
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
        // Notifies only when the predicate removed at least one session.
        if (K3.o_2.f0(this.sessions, new CaptureLambda(0, this))) {
            ((MainService) this.callback).notifyChanged();
        }
    }

    public final synchronized void removeSession(String id) {
        RecordingSession found;
        Iterator it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = (RecordingSession) it.next();
            if (Y3.h_2.a(found.id, id)) {
                break;
            }
        }
        if (found != null) {
            if (!found.finished) {
                // Removing the session still recording makes its in-flight segment get discarded
                // rather than start a new session.
                this.skipNextSegment = true;
            }
            this.sessions.remove(found);
            found.delete(this.recordingDir, this);
            Iterator it2 = this.observers.values().iterator();
            while (it2.hasNext()) {
                ((Map) it2.next()).put(id, Boolean.FALSE);
            }
            ((MainService) this.callback).notifyChanged();
        }
    }

    /**
     * An unknown observer receives a full snapshot of all sessions; a known one receives its
     * collected changes. With reset, a known map is cleared and an unknown observer is registered.
     * "migration" and "space" are never both present.
     */
    public final synchronized LinkedHashMap getStats(int observerId, boolean reset) {
        boolean known = this.observers.containsKey(observerId);
        StatFs statFs = new StatFs(this.application.getFilesDir().getAbsolutePath());
        RecordingSession last = (RecordingSession) K3.i.q0(this.sessions);
        J3.s_2 unit = null;
        String currentId = last != null && !last.finished ? last.id : null;
        J3.e_2 currently = new J3.e_2("currently", currentId);
        J3.e_2 knownEntry = new J3.e_2("d", known);
        Map changes;
        if (known) {
            Map observed = (Map) this.observers.get(observerId);
            changes = observed != null ? K3.x_2.e0(observed) : null;
        } else {
            Iterable allSessions = this.sessions;
            int capacity = K3.x_2.X(K3.k_2.c0(allSessions, 10));
            changes = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (RecordingSession session : (Iterable<RecordingSession>) allSessions) {
                J3.e_2 entry = session.toEntry(this.recordingDir, this.manifestWriter);
                changes.put(entry.g, entry.h);
            }
        }
        LinkedHashMap stats = K3.x_2.a0(currently, knownEntry, new J3.e_2("c", changes));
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
            unit = J3.s_2.a;
        }
        if (unit == null) {
            stats.put("space", new Long[]{statFs.getAvailableBytes(), statFs.getTotalBytes()});
        }
        return stats;
    }

    public final J3.e_2 getProgress(int jobId) {
        FileUsageTracker fileUsageTracker = (FileUsageTracker) this.fileTracker$delegate.getValue();
        J3.e_2 result;
        synchronized (fileUsageTracker) {
            ExportJob job = (ExportJob) fileUsageTracker.jobs.get(jobId);
            FallbackConfig status = job.status;
            int progress;
            if (status == FallbackConfig.PENDING) {
                long now = fileUsageTracker.currentTime();
                long start = job.startTime;
                // Per-mille progress passed with bounds 0 and 999, e.g. start 1000, end 3000, now
                // 2500 gives 1500*1000/2000 = 750. Requires a known jobId and endTime different
                // from startTime.
                progress = l1.a_2.h((int) ((now - start) * 1000 / (job.endTime - start)), 0, 999);
            } else {
                progress = status.code;
            }
            result = new J3.e_2(progress, job.output);
        }
        return result;
    }

    /**
     * Gives observer 1 an empty change map, creating it if absent.
     */
    public final synchronized void resetMigrationObservers() {
        Map map = (Map) this.observers.get(1);
        J3.s_2 unit;
        if (map != null) {
            map.clear();
            unit = J3.s_2.a;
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
     * Caller must hold this monitor. Each pass removes at most one segment from the first session,
     * until 100000000 bytes are free or no session is left.
     */
    public final boolean trimOldSessions() {
        boolean trimmed = false;
        // free segments of the oldest sessions until 100 MB are available
        while (new StatFs(this.application.getFilesDir().getAbsolutePath()).getAvailableBytes() < 100000000L) {
            RecordingSession oldestSession = (RecordingSession) K3.i.k0(this.sessions);
            if (oldestSession == null) {
                break;
            }
            boolean hasSegments;
            synchronized (oldestSession) {
                Segment oldest = (Segment) K3.i.k0(oldestSession.segments);
                long oldestBytes = oldest != null ? oldest.file.length() : 0L;
                // A segment counts as removed when delete succeeds or the file is already gone;
                // its bytes are measured before deleting.
                if (oldest != null && (oldest.file.delete() || !oldest.file.exists())) {
                    oldestSession.segments.removeFirst();
                    oldestSession.duration -= oldest.duration;
                    oldestSession.totalBytes -= oldestBytes;
                    oldestSession.removedCount++;
                }
                while (!oldestSession.segments.isEmpty() && K3.i.j0(oldestSession.segments) == null) {
                    oldestSession.segments.removeFirst();
                }
                hasSegments = !oldestSession.segments.isEmpty();
            }
            if (hasSegments) {
                for (Map map : (Collection<Map>) this.observers.values()) {
                    oldestSession.publishTo(this.recordingDir, this.manifestWriter, map);
                }
            } else {
                // A session left without segments is dropped entirely and reported as FALSE to
                // every observer.
                this.sessions.removeFirst();
                oldestSession.delete(this.recordingDir, this);
                Iterator it = this.observers.values().iterator();
                while (it.hasNext()) {
                    ((Map) it.next()).put(oldestSession.id, Boolean.FALSE);
                }
            }
            trimmed = true;
        }
        RecordingSession first = (RecordingSession) K3.i.k0(this.sessions);
        if (first != null) {
            this.manifestWriter.updateOldest(first.oldestEntry(this.recordingDir));
        }
        // After trimming, the first session's manifest is rewritten because its segment list may
        // have changed.
        if (trimmed) {
            RecordingSession newFirst = (RecordingSession) K3.i.k0(this.sessions);
            if (newFirst != null) {
                newFirst.writeManifest(this.recordingDir, this.manifestWriter);
            }
        }
        return trimmed;
    }

    public final synchronized int updateSessionUri(Uri uri, String id) {
        RecordingSession found;
        Iterator it = this.sessions.iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            found = (RecordingSession) it.next();
            if (Y3.h_2.a(found.id, id)) {
                break;
            }
        }
        if (found != null) {
            return ((FileUsageTracker) this.fileTracker$delegate.getValue()).startExport(found, uri);
        }
        // -1 signals that no session has this id.
        return -1;
    }
}
