package org.webrtc;

import android.content.Context;

// TODO(camera): stand-in for the camera device
public class CustomCameraVideoCapturer implements VideoCapturer {
    public void setExposureMode(long exposure, int iso) {
    }

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
