// Stand-in for ffmpeg-kit's FFmpegKitConfig (com.arthenica.ffmpegkit), which no registry serves.
// Only the cancel entry point, made public here; it ends the session's `ffmpeg` process.
package com.arthenica.ffmpegkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKitConfig {
    static final Map<Long, FFmpegSession> running = new ConcurrentHashMap<>();

    /** Cancels the running session with this id; 0 cancels all running sessions. */
    public static void nativeFFmpegCancel(long sessionId) {
        for (FFmpegSession session : running.values()) {
            if (sessionId == 0 || session.getSessionId() == sessionId) {
                session.kill();
            }
        }
    }
}
