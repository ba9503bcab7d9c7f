// Stand-in: the GL device under Robolectric, handed on to Mesa through LWJGL.
// android.opengl.GLES31 on Mesa's llvmpipe.
package standin;

import android.opengl.GLES31;
import org.lwjgl.opengles.GLES32;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES31.class)
public class ShadowGLES31 {
  @Implementation
  protected static void glDispatchCompute(int x, int y, int z) {
    GLES32.glDispatchCompute(x, y, z);
  }

  @Implementation
  protected static void glMemoryBarrier(int barriers) {
    GLES32.glMemoryBarrier(barriers);
  }

  @Implementation
  protected static void glBindImageTexture(int unit, int texture, int level, boolean layered, int layer, int access,
      int format) {
    GLES32.glBindImageTexture(unit, texture, level, layered, layer, access, format);
  }
}
