// Stand-in for ffmpeg-kit's FFmpegSession (com.arthenica.ffmpegkit), which no registry serves:
// one run of Debian's `ffmpeg -nostdin <args...>`, stderr merged into stdout and captured.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpegSession {
    private static final AtomicLong nextId = new AtomicLong(1);

    private final long sessionId = nextId.getAndIncrement();
    private final String[] arguments;
    private final StringBuffer output = new StringBuffer();
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile boolean cancelled;
    private Process process;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    /** The exit code of ffmpeg, 255 if cancelled; null until it has ended or if it never started. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public void cancel() {
        if (state == SessionState.RUNNING) {
            FFmpegKitConfig.nativeFFmpegCancel(sessionId);
        }
    }

    /** What ffmpeg printed so far (stderr and stdout). */
    public String getOutput() {
        return output.toString();
    }

    void start() {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            output.append(e).append('\n');
            state = SessionState.FAILED;
            return;
        }
        FFmpegKitConfig.running.put(sessionId, this);
        state = SessionState.RUNNING;
    }

    /** Drains the output until ffmpeg ends, then records the return code. */
    void await() {
        if (process == null) {
            return;
        }
        try (Reader in = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                output.append(buffer, 0, n);
            }
        } catch (IOException e) {
            output.append(e).append('\n');
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            kill();
            exit = 255;
        }
        returnCode = new ReturnCode(cancelled ? 255 : exit);
        FFmpegKitConfig.running.remove(sessionId);
        state = SessionState.COMPLETED;
    }

    /** SIGTERM, like Process.destroy(), but through the process handle, which leaves the output open to drain;
     *  ffmpeg then exits 255 ("received signal 15"). */
    void kill() {
        cancelled = true;
        process.toHandle().destroy();
    }
}
