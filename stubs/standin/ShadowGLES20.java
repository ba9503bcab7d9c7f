// Stand-in: the GL device under Robolectric, handed on to Mesa through LWJGL.
// android.opengl.GLES20 on Mesa's llvmpipe; heap buffers and arrays are copied in and out.
package standin;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import org.lwjgl.opengles.GLES32;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES20.class)
public class ShadowGLES20 {
  @Implementation protected static void glActiveTexture(int texture) { GLES32.glActiveTexture(texture); }
  @Implementation protected static void glAttachShader(int program, int shader) { GLES32.glAttachShader(program, shader); }
  @Implementation protected static void glBindBuffer(int target, int buffer) { GLES32.glBindBuffer(target, buffer); }
  @Implementation protected static void glBindFramebuffer(int target, int framebuffer) { GLES32.glBindFramebuffer(target, framebuffer); }
  @Implementation protected static void glBindTexture(int target, int texture) { GLES32.glBindTexture(target, texture); }
  @Implementation protected static int glCheckFramebufferStatus(int target) { return GLES32.glCheckFramebufferStatus(target); }
  @Implementation protected static void glCompileShader(int shader) { GLES32.glCompileShader(shader); }
  @Implementation protected static int glCreateProgram() { return GLES32.glCreateProgram(); }
  @Implementation protected static int glCreateShader(int type) { return GLES32.glCreateShader(type); }
  @Implementation protected static void glDeleteProgram(int program) { GLES32.glDeleteProgram(program); }
  @Implementation protected static void glDeleteShader(int shader) { GLES32.glDeleteShader(shader); }
  @Implementation protected static void glDetachShader(int program, int shader) { GLES32.glDetachShader(program, shader); }
  @Implementation protected static void glDrawArrays(int mode, int first, int count) { GLES32.glDrawArrays(mode, first, count); }
  @Implementation protected static void glEnableVertexAttribArray(int index) { GLES32.glEnableVertexAttribArray(index); }
  @Implementation protected static void glFinish() { GLES32.glFinish(); }
  @Implementation protected static void glFlush() { GLES32.glFlush(); }
  @Implementation protected static int glGetError() { return GLES32.glGetError(); }
  @Implementation protected static String glGetProgramInfoLog(int program) { return GLES32.glGetProgramInfoLog(program); }
  @Implementation protected static String glGetShaderInfoLog(int shader) { return GLES32.glGetShaderInfoLog(shader); }
  @Implementation protected static int glGetUniformLocation(int program, String name) { return GLES32.glGetUniformLocation(program, name); }
  @Implementation protected static void glLinkProgram(int program) { GLES32.glLinkProgram(program); }
  @Implementation protected static void glPixelStorei(int pname, int param) { GLES32.glPixelStorei(pname, param); }
  @Implementation protected static void glShaderSource(int shader, String string) { GLES32.glShaderSource(shader, string); }
  @Implementation protected static void glTexParameteri(int target, int pname, int param) { GLES32.glTexParameteri(target, pname, param); }
  @Implementation protected static void glTexParameterf(int target, int pname, float param) { GLES32.glTexParameterf(target, pname, param); }
  @Implementation protected static void glUniform1i(int location, int x) { GLES32.glUniform1i(location, x); }
  @Implementation protected static void glUniform1f(int location, float x) { GLES32.glUniform1f(location, x); }
  @Implementation protected static void glUniform2f(int location, float x, float y) { GLES32.glUniform2f(location, x, y); }
  @Implementation protected static void glUseProgram(int program) { GLES32.glUseProgram(program); }
  @Implementation protected static void glViewport(int x, int y, int width, int height) { GLES32.glViewport(x, y, width, height); }

  @Implementation
  protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
    GLES32.glFramebufferTexture2D(target, attachment, textarget, texture, level);
  }

  @Implementation
  protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
    GLES32.glVertexAttribPointer(index, size, type, normalized, stride, offset);
  }

  @Implementation
  protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
    // Only params[offset] is written, and a null array or negative offset fails with Java's own
    // exception, whereas Android's GLES20 throws IllegalArgumentException for these.
    params[offset] = GLES32.glGetShaderi(shader, pname);
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    params[offset] = GLES32.glGetProgrami(program, pname);
  }

  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    // Every slot from offset to the array's end is overwritten, with zeros past the values the
    // query returns, whereas Android's GLES20 leaves those extra slots as they were.
    int[] v = new int[params.length - offset];
    GLES32.glGetIntegerv(pname, v);
    System.arraycopy(v, 0, params, offset, v.length);
  }

  @Implementation
  protected static void glGetIntegerv(int pname, IntBuffer params) {
    ByteBuffer d = MesaGl.direct(params);
    GLES32.glGetIntegerv(pname, d.asIntBuffer());
    MesaGl.out(d, params);
  }

  @Implementation
  protected static void glBufferData(int target, int size, Buffer data, int usage) {
    if (data == null) GLES32.glBufferData(target, (long) size, usage);
    else GLES32.glBufferData(target, MesaGl.in(data).limit(size), usage);
  }

  @Implementation
  protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
      int format, int type, Buffer pixels) {
    GLES32.glTexImage2D(target, level, internalformat, width, height, border, format, type, MesaGl.in(pixels));
  }

  @Implementation
  protected static void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height,
      int format, int type, Buffer pixels) {
    GLES32.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, MesaGl.in(pixels));
  }

  @Implementation
  protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
    ByteBuffer d = MesaGl.direct(pixels);
    GLES32.glReadPixels(x, y, width, height, format, type, d);
    MesaGl.out(d, pixels);
  }

  @Implementation
  protected static void glGenBuffers(int n, int[] buffers, int offset) {
    int[] names = new int[n];
    GLES32.glGenBuffers(names);
    // If the array is shorter than offset + n, this fails with IndexOutOfBoundsException after the
    // names are already generated, whereas Android's GLES20 throws IllegalArgumentException before
    // calling GL. The same holds for textures and framebuffers below.
    System.arraycopy(names, 0, buffers, offset, n);
  }

  @Implementation
  protected static void glGenBuffers(int n, IntBuffer buffers) {
    int[] names = new int[n];
    GLES32.glGenBuffers(names);
    MesaGl.put(buffers, names);
  }

  @Implementation
  protected static void glGenTextures(int n, int[] textures, int offset) {
    int[] names = new int[n];
    GLES32.glGenTextures(names);
    System.arraycopy(names, 0, textures, offset, n);
  }

  @Implementation
  protected static void glGenTextures(int n, IntBuffer textures) {
    int[] names = new int[n];
    GLES32.glGenTextures(names);
    MesaGl.put(textures, names);
  }

  @Implementation
  protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
    int[] names = new int[n];
    GLES32.glGenFramebuffers(names);
    System.arraycopy(names, 0, framebuffers, offset, n);
  }

  @Implementation
  protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
    int[] names = new int[n];
    GLES32.glGenFramebuffers(names);
    MesaGl.put(framebuffers, names);
  }

  @Implementation
  protected static void glDeleteBuffers(int n, int[] buffers, int offset) {
    // A range that runs past the array's end is padded with zeros, which GL ignores on delete,
    // whereas Android's GLES20 rejects it with IllegalArgumentException. The same holds for
    // textures and framebuffers below.
    GLES32.glDeleteBuffers(Arrays.copyOfRange(buffers, offset, offset + n));
  }

  @Implementation
  protected static void glDeleteBuffers(int n, IntBuffer buffers) {
    GLES32.glDeleteBuffers(MesaGl.get(buffers, n));
  }

  @Implementation
  protected static void glDeleteTextures(int n, int[] textures, int offset) {
    GLES32.glDeleteTextures(Arrays.copyOfRange(textures, offset, offset + n));
  }

  @Implementation
  protected static void glDeleteTextures(int n, IntBuffer textures) {
    GLES32.glDeleteTextures(MesaGl.get(textures, n));
  }

  @Implementation
  protected static void glDeleteFramebuffers(int n, int[] framebuffers, int offset) {
    GLES32.glDeleteFramebuffers(Arrays.copyOfRange(framebuffers, offset, offset + n));
  }

  @Implementation
  protected static void glDeleteFramebuffers(int n, IntBuffer framebuffers) {
    GLES32.glDeleteFramebuffers(MesaGl.get(framebuffers, n));
  }
}
