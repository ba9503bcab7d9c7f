// Stand-in for ffmpeg-kit's ReturnCode (com.arthenica.ffmpegkit), which no registry serves:
// the exit code of Debian's ffmpeg program, 255 when the session was cancelled.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isSuccess(ReturnCode code) {
        return code != null && code.value == 0;
    }

    public static boolean isCancel(ReturnCode code) {
        return code != null && code.value == 255;
    }
}
