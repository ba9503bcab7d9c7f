// Stand-in: the GL device under Robolectric, handed on to Mesa through LWJGL.
// android.opengl.EGL14 on Mesa's EGL (EGL_PLATFORM=surfaceless); the EGL objects wrap Mesa's handles.
package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLObjectHandle;
import android.opengl.EGLSurface;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGL14.class)
public class ShadowEGL14 {
  // Android counts eglInitialize against eglTerminate per display; Mesa does not
  private static final Map<Long, Integer> initCounts = new HashMap<>();

  private static long h(EGLObjectHandle o) {
    return o == null ? 0 : o.getNativeHandle();
  }

  private static <T> T wrap(Class<T> type, long handle, T none) {
    return handle == 0 ? none : MesaGl.wrap(type, handle);
  }

  @Implementation
  protected static void _nativeClassInit() {
    EGL14.EGL_NO_CONTEXT = MesaGl.wrap(EGLContext.class, 0);
    EGL14.EGL_NO_DISPLAY = MesaGl.wrap(EGLDisplay.class, 0);
    EGL14.EGL_NO_SURFACE = MesaGl.wrap(EGLSurface.class, 0);
  }

  @Implementation
  protected static EGLDisplay eglGetDisplay(int displayId) {
    MesaGl.init();
    return wrap(EGLDisplay.class, EGL10.eglGetDisplay(displayId), EGL14.EGL_NO_DISPLAY);
  }

  @Implementation
  protected static boolean eglInitialize(EGLDisplay dpy, int[] major, int majorOffset, int[] minor, int minorOffset) {
    int[] a = new int[1];
    int[] b = new int[1];
    if (!EGL10.eglInitialize(h(dpy), a, b)) return false;
    synchronized (initCounts) {
      initCounts.merge(h(dpy), 1, Integer::sum);
    }
    if (major != null) major[majorOffset] = a[0];
    if (minor != null) minor[minorOffset] = b[0];
    return true;
  }

  @Implementation
  protected static boolean eglTerminate(EGLDisplay dpy) {
    synchronized (initCounts) {
      Integer n = initCounts.get(h(dpy));
      if (n != null && n > 1) {
        initCounts.put(h(dpy), n - 1);
        return true;
      }
      initCounts.remove(h(dpy));
    }
    return EGL10.eglTerminate(h(dpy));
  }

  // Surfaceless Mesa has pbuffer configs only: a request for window surfaces (EGL's default)
  // asks for pbuffer ones instead
  @Implementation
  protected static boolean eglChooseConfig(EGLDisplay dpy, int[] attribList, int attribListOffset,
      EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig, int numConfigOffset) {
    // A null attribList ends in a NullPointerException here, and a list without EGL_NONE runs off
    // the array's end; Android's EGL14 throws IllegalArgumentException for both.
    int[] attribs = new int[attribList.length - attribListOffset + 2];
    int k = 0;
    for (int i = attribListOffset; attribList[i] != EGL14.EGL_NONE; i += 2) {
      if (attribList[i] != EGL14.EGL_SURFACE_TYPE) {
        attribs[k++] = attribList[i];
        attribs[k++] = attribList[i + 1];
      }
    }
    attribs[k++] = EGL14.EGL_SURFACE_TYPE;
    attribs[k++] = EGL14.EGL_PBUFFER_BIT;
    attribs[k] = EGL14.EGL_NONE;
    PointerBuffer found = configs == null ? null : PointerBuffer.allocateDirect(configSize);
    int[] n = new int[1];
    if (!EGL10.eglChooseConfig(h(dpy), attribs, found, n)) return false;
    for (int i = 0; configs != null && i < n[0]; i++) {
      configs[configsOffset + i] = MesaGl.wrap(EGLConfig.class, found.get(i));
    }
    numConfig[numConfigOffset] = n[0];
    return true;
  }

  @Implementation
  protected static EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext shareContext,
      int[] attribList, int offset) {
    // Android also rejects a null attribList with IllegalArgumentException; here a null list
    // throws NullPointerException, and any other list goes to Mesa unchecked.
    long ctx = EGL10.eglCreateContext(h(dpy), h(config), h(shareContext),
        Arrays.copyOfRange(attribList, offset, attribList.length));
    return wrap(EGLContext.class, ctx, EGL14.EGL_NO_CONTEXT);
  }

  @Implementation
  protected static EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attribList, int offset) {
    long surface = EGL10.eglCreatePbufferSurface(h(dpy), h(config),
        Arrays.copyOfRange(attribList, offset, attribList.length));
    return wrap(EGLSurface.class, surface, EGL14.EGL_NO_SURFACE);
  }

  @Implementation
  protected static boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext ctx) {
    if (!EGL10.eglMakeCurrent(h(dpy), h(draw), h(read), h(ctx))) return false;
    MesaGl.current(h(ctx) != 0);
    return true;
  }

  @Implementation
  protected static EGLContext eglGetCurrentContext() {
    return wrap(EGLContext.class, org.lwjgl.egl.EGL14.eglGetCurrentContext(), EGL14.EGL_NO_CONTEXT);
  }

  @Implementation
  protected static boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value, int offset) {
    int[] v = new int[1];
    if (!EGL10.eglQuerySurface(h(dpy), h(surface), attribute, v)) return false;
    value[offset] = v[0];
    return true;
  }

  @Implementation
  protected static boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
    return EGL10.eglSwapBuffers(h(dpy), h(surface));
  }

  @Implementation
  protected static boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
    return EGL10.eglDestroySurface(h(dpy), h(surface));
  }

  @Implementation
  protected static boolean eglDestroyContext(EGLDisplay dpy, EGLContext ctx) {
    return EGL10.eglDestroyContext(h(dpy), h(ctx));
  }

  @Implementation
  protected static boolean eglReleaseThread() {
    MesaGl.current(false);
    return EGL12.eglReleaseThread();
  }

  @Implementation
  protected static int eglGetError() {
    return EGL10.eglGetError();
  }
}
