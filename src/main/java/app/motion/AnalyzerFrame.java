/*
 * Frame handed to the analyzer thread: size, pixels or texture, exposure and format; released
 * after processing.
 */
package app.motion;

import java.nio.ByteBuffer;

public interface AnalyzerFrame {
     void retain();

     int getHeight();

     int getRotation();

     int getWidth();

     ByteBuffer getBuffer();

     int getTextureId();

     float getExposure();

     int getRowStride();

     FrameFormat getFormat();

     void release();
}
