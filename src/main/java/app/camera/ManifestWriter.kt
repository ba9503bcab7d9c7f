package app.camera

import app.recording.LegacyManifestException
import app.recording.RecordingSession
import app.recording.Segment
import app.recording.TriggerType
import java.io.File

/**
 * The session manifest codec. A manifest is an m3u8 playlist whose second line is the
 * `#X-SESSION:<trigger>,<exposure>` marker; each `#EXTINF:<seconds>,<index> <timestamp ms>
 * <offset µs> <duration µs>` line is followed by the segment's name in the same folder. A playlist
 * without the marker is a legacy one.
 */
class ManifestWriter {
    /** The oldest segment still kept, as of the last trim. */
    @JvmField
    @Volatile
    var oldest: File? = null

    fun updateOldest(oldest: File?) {
        this.oldest = oldest
    }

    /** Caller holds the session's monitor. */
    fun write(session: RecordingSession, file: File) {
        val text = StringBuilder("#EXTM3U\n#X-SESSION:${session.trigger.name},${session.exposure}\n")
        for (s in session.segments) {
            text.append("#EXTINF:${s.duration / 1e6},${s.index} ${s.timestamp} ${s.offset} ${s.duration}\n${s.file.name}\n")
        }
        file.writeText(text.toString())
    }

    /**
     * Loads a session (id = file base name) with the segments whose files exist; throws
     * LegacyManifestException for a legacy playlist.
     */
    fun read(file: File): RecordingSession {
        val lines = file.readLines()
        val marker = lines.getOrNull(1)?.takeIf { it.startsWith("#X-SESSION:") } ?: throw LegacyManifestException()
        val (trigger, exposure) = marker.substring(11).split(",")
        val session = RecordingSession(file.nameWithoutExtension, TriggerType.valueOf(trigger), exposure.toFloat())
        for (i in lines.indices) {
            if (lines[i].startsWith("#EXTINF:")) {
                val (index, timestamp, offset, duration) = lines[i].substringAfter(',').split(" ").map { it.toLong() }
                val segment = Segment(File(file.parentFile, lines[i + 1]), timestamp, offset, duration)
                segment.setIndex(index.toInt())
                if (segment.file.exists()) {
                    session.addSegment(segment)
                }
            }
        }
        session.removedCount = session.segments.firstOrNull()?.index ?: 0
        return session
    }
}
