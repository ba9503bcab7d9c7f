// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica.ffmpegkit), which no registry serves:
// runs Debian's `ffmpeg -nostdin <args...>` as a process.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    /** Starts ffmpeg and returns at once (state RUNNING, or FAILED if it could not start);
     *  the callback runs on the worker thread after the process has ended. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        session.start();
        // A new thread per session here; ffmpeg-kit runs async sessions on a shared executor.
        Thread worker = new Thread(() -> {
            session.await();
            if (callback != null) {
                callback.apply(session);
            }
        }, "ffmpeg-session-" + session.getSessionId());
        worker.setDaemon(true);
        worker.start();
        return session;
    }

    /** Runs ffmpeg and returns when it has ended. */
    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments);
        session.start();
        session.await();
        return session;
    }
}
