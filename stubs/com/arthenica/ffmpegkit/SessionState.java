// Stand-in for ffmpeg-kit's SessionState (com.arthenica.ffmpegkit), which no registry serves.
// FAILED: the ffmpeg process could not be started.
package com.arthenica.ffmpegkit;

public enum SessionState { CREATED, RUNNING, FAILED, COMPLETED }
