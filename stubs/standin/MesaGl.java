// Stand-in: the GL device under Robolectric, handed on to Mesa through LWJGL.
// Helper of the Shadow* classes: native library set-up, EGL handle objects, heap-buffer copies.
package standin;

import java.lang.reflect.Constructor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import org.lwjgl.opengles.GLES;
import org.lwjgl.opengles.GLESCapabilities;
import org.lwjgl.system.Configuration;

final class MesaGl {
  private static GLESCapabilities caps;

  static {
    // Each Robolectric sandbox class loader loads LWJGL anew, and the JVM loads a JNI library
    // file in one class loader only: every loader extracts LWJGL's natives to its own folder
    int n = (Integer) System.getProperties().merge("standin.lwjgl.loaders", 1, (a, b) -> (Integer) a + 1);
    Configuration.SHARED_LIBRARY_EXTRACT_DIRECTORY.set("lwjgl-standin-" + System.getProperty("user.name") + "-" + n);
  }

  static void init() {}

  // LWJGL looks up GL functions through per-thread capabilities: set them for this thread
  static synchronized void current(boolean on) {
    if (!on) {
      GLES.setCapabilities(null);
    } else if (caps == null) {
      caps = GLES.createCapabilities();
    } else {
      GLES.setCapabilities(caps);
    }
  }

  static <T> T wrap(Class<T> type, long handle) {
    try {
      Constructor<T> c = type.getDeclaredConstructor(long.class);
      c.setAccessible(true);
      return c.newInstance(handle);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  // A direct native-order copy of what remains in b (Android hands heap buffers' memory to GL)
  static ByteBuffer in(Buffer b) {
    if (b == null) return null;
    ByteBuffer d = direct(b);
    if (b instanceof ByteBuffer) d.put(((ByteBuffer) b).duplicate());
    else if (b instanceof IntBuffer) d.asIntBuffer().put(((IntBuffer) b).duplicate());
    else if (b instanceof FloatBuffer) d.asFloatBuffer().put(((FloatBuffer) b).duplicate());
    else if (b instanceof ShortBuffer) d.asShortBuffer().put(((ShortBuffer) b).duplicate());
    return d.clear();
  }

  static ByteBuffer direct(Buffer b) {
    int size = b instanceof ByteBuffer ? 1 : b instanceof ShortBuffer ? 2 : 4;
    return ByteBuffer.allocateDirect(b.remaining() * size).order(ByteOrder.nativeOrder());
  }

  // Copies d back into b from its position, leaving b's position as it was
  static void out(ByteBuffer d, Buffer b) {
    if (b instanceof ByteBuffer) ((ByteBuffer) b).duplicate().put(d);
    else if (b instanceof IntBuffer) ((IntBuffer) b).duplicate().put(d.asIntBuffer());
    else if (b instanceof FloatBuffer) ((FloatBuffer) b).duplicate().put(d.asFloatBuffer());
    else if (b instanceof ShortBuffer) ((ShortBuffer) b).duplicate().put(d.asShortBuffer());
  }

  static void put(IntBuffer b, int[] values) {
    for (int i = 0; i < values.length; i++) b.put(b.position() + i, values[i]);
  }

  static int[] get(IntBuffer b, int n) {
    int[] values = new int[n];
    for (int i = 0; i < n; i++) values[i] = b.get(b.position() + i);
    return values;
  }
}
