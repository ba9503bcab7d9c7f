/*
 * Helpers that build and link GLES 3.1 programs, generate GLSL source pieces, and create, reset
 * and read the buffers compute shaders use. buildAdaptiveShader assembles a compute shader from
 * computePrologue, samplerDecl, storageBufferDecl, linearIndexExpr and TexelFetchFunction. Its
 * storage buffers are declared at bindings 1 to 3, the binding argument of createStorageBuffer,
 * and its counter at binding 4, which resetCounterBuffer binds. It runs through dispatchCompute,
 * and its count comes back through readMappedInt. createFragmentProgram pairs any fragment shader
 * with a built-in vertex shader fed by createQuadVertexBuffer and drawn by drawFullScreen. Every
 * call needs a current GL context.
 */
package app.motion;

import app.util.GlStringsKt;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public abstract class GlUtil {
    /**
     * Four zero bytes that resetCounterBuffer uploads to set the single atomic counter back to 0.
     */
    public static final ByteBuffer zeroBuffer;

    static {
        ByteBuffer alloc = ByteBuffer.allocate(4);
        byte[] bArr = alloc.array();
        Arrays.fill(bArr, 0, bArr.length, (byte) 0);
        zeroBuffer = alloc;
    }


    /**
     * glGetError returns and clears one recorded error per call, so only the first pending code
     * ends up in the message; 0 means no error.
     */
    public static final void checkGlError() {
        int error = GLES20.glGetError();
        if (error != 0) {
            throw new RuntimeException(GlStringsKt.wrap(error, "GL error ", " got"));
        }
    }

    /**
     * Uploads source into an existing shader object, compiles it and throws with the driver's info
     * log when GL_COMPILE_STATUS reads 0; both program creators call it before attaching.
     */
    public static final void compileShader(int shaderId, String shaderCode) {
        GLES20.glShaderSource(shaderId, shaderCode);
        GLES20.glCompileShader(shaderId);
        final int[] intBuffer = new int[1];
        intBuffer[0] = 0;
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, intBuffer, 0);
        if (intBuffer[0] == 0) {
            String infoLog = GLES20.glGetShaderInfoLog(shaderId);
            throw new RuntimeException(infoLog);
        }
    }


    /**
     * The built-in vertex shader passes attribute 0 through as clip position and maps it from
     * -1..1 to 0..1 for texCoord, so a draw over the viewport gives texCoord (i + 0.5) / width at
     * pixel i. Both shaders are detached and deleted once linked, leaving the program as the only
     * holder of the compiled code.
     */
    public static final int createFragmentProgram(String fragmentShaderSource) {
        final int program = GLES20.glCreateProgram();
        String vertexShaderSource = "#version 310 es\nlayout(location = 0) in highp vec2 inPos;\nout highp vec2 texCoord;\nvoid main() { gl_Position = vec4(inPos, 1.0, 1.0); texCoord = 0.5 * (inPos + 1.0); }";
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        compileShader(vertexShader, vertexShaderSource);
        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        compileShader(fragmentShader, fragmentShaderSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        linkStatus[0] = 0;
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == GLES20.GL_FALSE) {
            throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDetachShader(program, vertexShader);
        GLES20.glDetachShader(program, fragmentShader);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Left current on purpose: glUniform calls made right after creation, as ImagePyramid
        // makes, apply to this program.
        GLES20.glUseProgram(program);
        checkGlError();
        return program;
    }

    /**
     * Same steps as createFragmentProgram with a single compute shader; the program is run with
     * glDispatchCompute, as in dispatchCompute.
     */
    public static final int createComputeProgram(String computeShaderSource) {
        final int program = GLES20.glCreateProgram();
        int computeShader = GLES20.glCreateShader(GLES31.GL_COMPUTE_SHADER);
        compileShader(computeShader, computeShaderSource);
        GLES20.glAttachShader(program, computeShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        linkStatus[0] = 0;
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == GLES20.GL_FALSE) {
            throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
        }
        GLES20.glDetachShader(program, computeShader);
        GLES20.glDeleteShader(computeShader);
        GLES20.glUseProgram(program);
        checkGlError();
        return program;
    }

    /**
     * Example: samplerDecl("source", true) gives "uniform samplerExternalOES source;"; an external
     * sampler also needs the OES extension lines that createToneMapShader and ImagePyramid place
     * after #version.
     */
    public static final String samplerDecl(String name, boolean external) {
        String samplerType;
        if (external) {
            samplerType = "samplerExternalOES";
        } else {
            samplerType = "sampler2D";
        }
        return "uniform " + samplerType + " " + name + ";";
    }

    /**
     * Builds a compute shader that, per pixel of a width x height single-channel image, keeps a
     * running mean in v2, a running variance in v3 and an 8-bit neighbour comparison code in v4,
     * scores pixels whose code changed and whose value moved, and adds one to counter v5 for each
     * 2x2 window in a work group where more than two pixels score above 10. frameRate is written
     * into the source as the blend weight; the bool named by uniformName, when true, replaces the
     * history with the current frame.
     */
    public static final String buildAdaptiveShader(int width, int height, float frameRate, String samplerName, String uniformName) {
        if (width % 8 == 0) {
            int heightRemainder = height % 8;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(computePrologue());
        sb.append(samplerDecl(samplerName, false));
        sb.append(storageBufferDecl(1, "highp float", "v2"));
        sb.append(storageBufferDecl(2, "highp float", "v3"));
        sb.append(storageBufferDecl(3, "highp uint", "v4"));


        // Steps of one texel and offsets of half a texel, so invoke(dx, dy) samples the centre of
        // the texel dx, dy away from the invocation.
        TexelFetchFunction texelFetchFunction = new TexelFetchFunction(samplerName, 1.0f / ((float) width), 1.0f / ((float) height), 0.5f / ((float) width), 0.5f / ((float) height));

        // One bit per neighbour brighter than the centre, from (-1,-1) worth 1 to (1,1) worth 128,
        // giving 0..255; equal values set no bit, so a flat area codes as 0.
        sb.append("mediump uint cmpt() {");
        sb.append("highp float c = " + texelFetchFunction.invoke(0, 0) + ";");
        sb.append("return (" + texelFetchFunction.invoke(-1, -1) + " > c ? 1u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(0, -1) + " > c ? 2u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(1, -1) + " > c ? 4u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(-1, 0) + " > c ? 8u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(1, 0) + " > c ? 16u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(-1, 1) + " > c ? 32u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(0, 1) + " > c ? 64u : 0u) +");
        sb.append("(" + texelFetchFunction.invoke(1, 1) + " > c ? 128u : 0u);");
        sb.append(" }");

        // Centre of the invocation's pixel in 0..1: pixel 0 of a 640-wide image is sampled at 0.5
        // / 640.
        String texCoordExpr = "(vec2(gl_GlobalInvocationID.xy) + vec2(0.5, 0.5)) / vec2(" + width + ".0, " + height + ".0)";

        sb.append("layout (binding = 4) uniform atomic_uint v5;");
        sb.append("uniform bool " + uniformName + ";");
        // One score per invocation of the 8x8 group, indexed [x][y] by local id and visible only
        // within that group.
        sb.append("shared highp float sb[8][8];");

        sb.append("void main() {");
        // Groups of 8 reach past a side that is not a multiple of 8. Invocations there only score 0:
        // their index would land in the next row or past the buffer end
        sb.append("sb[gl_LocalInvocationID.x][gl_LocalInvocationID.y] = 0.0;");
        sb.append("if (all(lessThan(gl_GlobalInvocationID.xy, uvec2(" + width + "u, " + height + "u)))) {");
        sb.append("highp float s_ = texture(" + samplerName + ", " + texCoordExpr + ").r;");
        // d_ and v_ are read before the writes below, so the score uses the old mean and variance.
        sb.append("highp float d_ = s_ - v2[" + linearIndexExpr(width) + "];");
        sb.append("highp float v_ = v3[" + linearIndexExpr(width) + "];");

        // With the bool false, frameRate 0.1, mean 0.5 and sample 0.7: d_ is 0.2, the mean becomes
        // 0.52 and a variance of 0.01 becomes 0.9 * (0.01 + 0.1 * 0.04) = 0.0126. With it true,
        // the mean becomes the sample and the variance 0.
        sb.append("v2[" + linearIndexExpr(width) + "] += " + uniformName + " ? d_ : (" + frameRate + " * d_);");
        sb.append("v3[" + linearIndexExpr(width) + "] = (1.0 - (" + uniformName + " ? 1.0 : " + frameRate + ")) * (v_ + " + frameRate + " * d_ * d_);");

        sb.append("highp uint s2 = cmpt();");
        // Swaps the stored code for this frame's, keeping the old one in s1 for the comparison.
        sb.append("highp uint s1 = v4[" + linearIndexExpr(width) + "];v4[" + linearIndexExpr(width) + "] = s2;");

        // Score 0 when the neighbour code is unchanged or the step is under 1/255; otherwise
        // squared change over old variance plus 0.001. For example, d_ 0.2 with v_ 0 gives 40,
        // above the threshold of 10 used below, while v_ 0.01 gives 3.6.
        sb.append("sb[gl_LocalInvocationID.x][gl_LocalInvocationID.y] = (s1 == s2 || abs(d_) < 0.00392156862745098) ? 0.0 : (d_ * d_ / (v_ + 0.001));");
        sb.append("}");

        // Every score in the group must be written before any invocation reads its neighbours'
        // entries.
        sb.append("barrier();");

        // Only local ids 0..6 start a 2x2 window, so the +1 index stays inside sb; windows never
        // straddle two work groups, and each group adds at most 49 to the counter.
        sb.append("if (all(lessThan(gl_LocalInvocationID.xy, uvec2(7u, 7u)))) {");
        sb.append("lowp uint s = (sb[gl_LocalInvocationID.x][gl_LocalInvocationID.y] > 10.0 ? 1u : 0u) +");
        sb.append("(sb[gl_LocalInvocationID.x][gl_LocalInvocationID.y + 1u] > 10.0 ? 1u : 0u) +");
        sb.append("(sb[gl_LocalInvocationID.x + 1u][gl_LocalInvocationID.y] > 10.0 ? 1u : 0u) +");
        sb.append("(sb[gl_LocalInvocationID.x + 1u][gl_LocalInvocationID.y + 1u] > 10.0 ? 1u : 0u);");

        // A window with three or four of its four pixels above 10 is counted once.
        sb.append("if (s > 2u) atomicCounterIncrement(v5);");
        sb.append("}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Example: (1, "highp float", "v2") gives "layout(std430, binding = 1) buffer v2_buffer {
     * highp float v2[]; };".
     */
    public static final String storageBufferDecl(int binding, String type, String name) {
        return "layout(std430, binding = " + binding + ") buffer " + name + "_buffer { " + type + " " + name + "[]; };";
    }

    /**
     * Row-major index y * width + x of the invocation's pixel, with width written as an unsigned
     * literal; a buffer indexed this way needs width * height elements.
     */
    public static final String linearIndexExpr(int width) {
        return GlStringsKt.wrap(width, "(gl_GlobalInvocationID.y * ", "u + gl_GlobalInvocationID.x)");
    }

    /**
     * Rounds up to whole 8x8 groups to match computePrologue: 100 x 60 gives 13 x 8 groups, that
     * is 104 x 64 invocations, so ids past the image exist whenever a side is not a multiple of 8.
     */
    public static final void dispatchCompute(int width, int height) {
        GLES31.glDispatchCompute((width + 7) / 8, (height + 7) / 8, 1);
        // Makes the dispatch's image, storage-buffer and atomic-counter writes visible to later
        // shader reads of those kinds.
        GLES31.glMemoryBarrier(GLES31.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GLES31.GL_SHADER_STORAGE_BARRIER_BIT | GLES31.GL_ATOMIC_COUNTER_BARRIER_BIT);
    }

    /**
     * Draws the four vertices set up by createQuadVertexBuffer as a triangle strip; attribute 0
     * must be enabled and the target framebuffer bound first, as ImagePyramid.render does.
     */
    public static final void drawFullScreen(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Maps the first 4 bytes of the buffer bound to the atomic-counter target, which
     * resetCounterBuffer leaves bound, and decodes them as a little-endian int. A null map throws
     * GlMappingException through sneakyThrow, so callers get the checked Throwable without a
     * throws clause.
     */
    public static final int readMappedInt() {

        int GL_ATOMIC_COUNTER_BUFFER = 37568;
        int GL_MAP_READ_BIT = 1;
        int bufferSize = 4;
        Buffer mapBufferRange = GLES30.glMapBufferRange(
                GL_ATOMIC_COUNTER_BUFFER,
                0,
                bufferSize,
                GL_MAP_READ_BIT
        );
        if (mapBufferRange != null) {
            IntBuffer intBuffer = ((ByteBuffer) mapBufferRange).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
            return intBuffer.get(0);
        }
        // sneakyThrow never returns; the throw keyword here only satisfies the compiler.
        throw sneakyThrow(new GlMappingException());

    }

    /**
     * Reserves size bytes with undefined contents at the given shader-storage binding; a width x
     * height float array needs width * height * 4. glBindBufferBase also binds the buffer to the
     * generic target, so glBufferData sizes this buffer.
     */
    public static final int createStorageBuffer(int binding, int size) {
        IntBuffer intBufferObj = IntBuffer.allocate(1);

        GLES20.glGenBuffers(intBufferObj.capacity(), intBufferObj);

        int GL_SHADER_STORAGE_BUFFER = 37074;
        GLES30.glBindBufferBase(GL_SHADER_STORAGE_BUFFER, binding, intBufferObj.get(0));

        GLES20.glBufferData(
                GL_SHADER_STORAGE_BUFFER,
                size,
                null,
                GLES30.GL_DYNAMIC_READ
        );
        return intBufferObj.get(0);
    }


    /**
     * Common opening for every compute shader here; its 8x8 local size is what dispatchCompute
     * divides by.
     */
    public static final String computePrologue() {
        return GlStringsKt.concat("#version 310 es\n", "", "layout(local_size_x=8, local_size_y=8) in;\n");
    }

    /**
     * Returns the counter buffer's name, which stays bound to the generic atomic-counter target
     * for readMappedInt.
     */
    public static final int resetCounterBuffer() {

        IntBuffer intBufferObj = IntBuffer.allocate(1);
        // The buffer already bound to the atomic-counter target is reused; one is made only when
        // none is bound
        GLES20.glGetIntegerv(GLES31.GL_ATOMIC_COUNTER_BUFFER_BINDING, intBufferObj);
        if (intBufferObj.get(0) == 0) {
            GLES20.glGenBuffers(intBufferObj.capacity(), intBufferObj);
        }
        int bufferId = intBufferObj.get(0);
        GLES20.glBindBuffer(GLES31.GL_ATOMIC_COUNTER_BUFFER, bufferId);
        // Binding 4 matches the counter in the shader; each call sets the count to 0
        GLES30.glBindBufferBase(GLES31.GL_ATOMIC_COUNTER_BUFFER, 4, bufferId);

        // Re-uploading the 4 zero bytes reallocates the store and clears the counter before the
        // next dispatch.
        GLES20.glBufferData(
                GLES31.GL_ATOMIC_COUNTER_BUFFER,
                4,
                GlUtil.zeroBuffer,
                GLES30.GL_DYNAMIC_READ
        );
        GlUtil.checkGlError();
        return intBufferObj.get(0);
    }

    /**
     * Makes a 4-vertex strip (top-left, bottom-left, top-right, bottom-right) inset by the given
     * amounts in clip space, and points attribute 0 at it as two floats per vertex. The buffer
     * stays bound to GL_ARRAY_BUFFER, and the attribute must still be enabled before drawing.
     */
    public static final int createQuadVertexBuffer(float halfTexelX, float halfTexelY) {

        IntBuffer intBufferObj = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, intBufferObj);
        int bufferId = intBufferObj.get(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);

        FloatBuffer floatBuffer = FloatBuffer.allocate(8);
        float[] vertexData = {
                -1.0f + halfTexelX, 1.0f - halfTexelY,
                -1.0f + halfTexelX, -1.0f + halfTexelY,
                1.0f - halfTexelX, 1.0f - halfTexelY,
                1.0f - halfTexelX, -1.0f + halfTexelY
        };


        floatBuffer.put(vertexData);
        floatBuffer.rewind();

        int floatCapacity = floatBuffer.capacity();

        // glBufferData takes bytes: 8 floats x 4 = 32.
        int byteCapacity = floatCapacity * 4;

        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCapacity, floatBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0);
        int vertexBufferId = intBufferObj.get(0);
        return vertexBufferId;

    }

    /**
     * external adds the OES external-image extension, with a fallback that maps texture() to
     * texture2D where only the older extension exists; the texCoord input matches the output of
     * createFragmentProgram's vertex shader.
     */
    public static final String createToneMapShader(boolean external) {
        String str = "#version 310 es\n";
        if (external) {
            str = "#version 310 es\n#ifdef GL_OES_EGL_image_external_essl3\n#extension GL_OES_EGL_image_external_essl3 : require\n#else\n#extension GL_OES_EGL_image_external : require\n#define texture(X, Y) texture2D(X, Y)\n#endif\n";
        }
        // Keeps 0 and 1 fixed and lifts mid-tones when brightness > 1: brightness 2 and c 0.5 give
        // 1 / 1.5 = 0.667. brightness must be above 0 to keep the denominator positive on 0..1
        return str + samplerDecl("source", external) + "in highp vec2 texCoord;\n" + "out lowp vec4 fragColor;\n" + "uniform highp float brightness;" + "void main() {" + "mediump vec3 c = texture(source, texCoord).rgb;" + "fragColor = vec4(brightness * c / ((brightness - 1.0) * c + 1.0), 1.0);" + "}";
    }

    /**
     * Valid only in shaders that declare image destination. Gives the position of the output pixel
     * shifted by the given fraction, normalised by the image size
     */
    public static final String pixelCoordExpr(String xShift, String yShift) {
        return "(vec2(gl_GlobalInvocationID.xy) + vec2(" + xShift + ", " + yShift + ")) / vec2(imageSize(destination))";
    }

    // Throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased, so the Throwable leaves unchanged; the RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
