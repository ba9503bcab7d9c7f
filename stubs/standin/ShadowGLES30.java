// Stand-in: the GL device under Robolectric, handed on to Mesa through LWJGL.
// android.opengl.GLES30 on Mesa's llvmpipe.
package standin;

import android.opengl.GLES30;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.lwjgl.opengles.GLES32;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES30.class)
public class ShadowGLES30 {
  @Implementation
  protected static void glBindBufferBase(int target, int index, int buffer) {
    GLES32.glBindBufferBase(target, index, buffer);
  }

  @Implementation
  protected static void glTexStorage2D(int target, int levels, int internalformat, int width, int height) {
    GLES32.glTexStorage2D(target, levels, internalformat, width, height);
  }

  // Returns a heap copy of the mapped range and unmaps at once: callers read it and may never unmap
  @Implementation
  protected static Buffer glMapBufferRange(int target, int offset, int length, int access) {
    ByteBuffer mapped = GLES32.glMapBufferRange(target, offset, length, access);
    if (mapped == null) return null;
    // Writes to this copy never reach the GL buffer, unlike Android, where the returned buffer is
    // the mapped memory until it is unmapped.
    ByteBuffer copy = ByteBuffer.allocate(length).put(mapped).rewind();
    GLES32.glUnmapBuffer(target);
    return copy;
  }
}
