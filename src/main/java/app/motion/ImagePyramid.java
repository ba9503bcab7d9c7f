/*
 * Turns each analyzer frame into a chain of shrinking textures on the GPU and returns the texture
 * of one chosen level. Level 0 holds colour and later levels hold one float channel. The
 * constructor plans level sizes from maxSize and scale, compiles one fragment program for level 0
 * and two compute programs for the rest, and allocates textures, a framebuffer and a quad. render
 * draws the frame into level 0, fills each further level from the one before, optionally averages
 * the smallest level into averageLuma, and binds the level at lastLevel. All methods make GL
 * calls; release frees what the constructor made.
 */
package app.motion;

import app.util.GlStringsKt;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class ImagePyramid {
    public final int maxSize;
    public final float scale;
    public final boolean linearFilter;
    public final boolean computeAverage;
    /**
     * (width, height) per level as boxed integers; entries after lastLevel exist only to shrink
     * toward the averaging size.
     */
    public final ArrayList<Pair> levelSizes;
    public final int vertexBuffer;
    public final int framebuffer;
    /**
     * One texture name per level plus two spare names; index i holds level i.
     */
    public final IntBuffer textureIds;
    public final int downsampleProgram;
    public final int grayscaleProgram;
    public final int reduceProgram;
    /**
     * Sized to the smallest level and reused by each render for the averaging readback.
     */
    public final FloatBuffer pixelBuffer;
    /**
     * Null until the first render, then the mean of the smallest level's values.
     */
    public Float averageLuma;
    /**
     * Index, never below 1, of the first level after 0 whose larger side is at most maxSize;
     * render returns its texture.
     */
    public final int lastLevel;
    public final int width;
    public final int height;
    public final FrameFormat textureTarget;
    /**
     * Set only when render is asked to capture level 0.
     */
    public Bitmap debugBitmap;

    public ImagePyramid(AnalyzerFrame frame, int maxSize, float scale) {
        boolean halveFirst;
        this.maxSize = maxSize;
        this.scale = scale;
        this.linearFilter = true;
        this.computeAverage = true;
        this.width = frame.getWidth();
        this.height = frame.getHeight();
        this.textureTarget = frame.getFormat();
        ArrayList<Pair> arrayList = new ArrayList<>();
        this.levelSizes = arrayList;
        // Example: a 1920 x 1080 frame with maxSize 256 has 960 >= 256, so level 0 is 960 x 540
        // and the fragment shader averages four source samples per output pixel.
        if (Math.max(this.width, this.height) / 2 >= maxSize) {
            halveFirst = true;
        } else {
            halveFirst = false;
        }
        boolean isOes = this.textureTarget == FrameFormat.OES;
        // Reading the field makes sure GlUtil is initialized
        ByteBuffer zeroBuffer = GlUtil.zeroBuffer;
        String fragmentSource = "#version 310 es\n" + (isOes ? "#ifdef GL_OES_EGL_image_external_essl3\n#extension GL_OES_EGL_image_external_essl3 : require\n#else\n#extension GL_OES_EGL_image_external : require\n#define texture(X, Y) texture2D(X, Y)\n#endif\n" : "") + GlUtil.samplerDecl("source", isOes);
        // With halveFirst, output pixel i has texCoord (2i + 1) / W for source width W, so the
        // samples at plus and minus halfTexel fall at (2i + 0.5) / W and (2i + 1.5) / W, the
        // centres of source texels 2i and 2i + 1. s.bgr swaps red and blue on the way into level
        // 0.
        fragmentSource = fragmentSource + "in highp vec2 texCoord;\n" + "out lowp vec4 fragColor;\n" + "uniform highp vec2 halfTexel;\n" + "void main() {" + "highp vec3 s = " + (halveFirst ? "(texture(source, texCoord - halfTexel).rgb" + " +texture(source, texCoord + vec2(halfTexel.x, -halfTexel.y)).rgb" + " +texture(source, texCoord + vec2(-halfTexel.x, halfTexel.y)).rgb" + " +texture(source, texCoord + halfTexel).rgb) * 0.25;" : "texture(source, texCoord).rgb;") + "fragColor = vec4(s.bgr, 1.0);" + "}";
        this.downsampleProgram = GlUtil.createFragmentProgram(fragmentSource);
        // Uniforms go to the current program, which createFragmentProgram has just left in use;
        // source reads texture unit 0.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.downsampleProgram, "source"), 0);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(this.downsampleProgram, "halfTexel"), 0.5f / this.width, 0.5f / this.height);
        // Grayscale pass: samples level 0 at each destination pixel centre and stores the weighted
        // sum, with weights 0.33, 0.34 and 0.33, in the r32f image on unit 5, so the red-blue swap
        // barely changes the result.
        String grayscaleSource = GlUtil.computePrologue() + GlUtil.samplerDecl("source", false) + "layout (binding = 5, r32f) uniform writeonly highp image2D destination;" + "void main() {" + "highp vec3 s = " + GlStringsKt.concat("texture(source, ", GlUtil.pixelCoordExpr("0.5", "0.5"), ").rgb;") + "imageStore(destination, ivec2(gl_GlobalInvocationID.xy), vec4(dot(s, vec3(0.33, 0.34, 0.33))));" + "}";
        this.grayscaleProgram = GlUtil.createComputeProgram(grayscaleSource);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.grayscaleProgram, "source"), 0);
        // Reduce pass: averages four samples at the quarter points of each destination pixel. When
        // the source is exactly twice as wide, (x + 0.25) / Wd equals (2x + 0.5) / Ws, the centre
        // of source texel 2x; otherwise linear filtering blends neighbouring texels.
        String reduceSource = GlUtil.computePrologue() + GlUtil.samplerDecl("source", false) + "layout (binding = 5, r32f) uniform writeonly highp image2D destination;" + "void main() {" + "highp float s = " + "(texture(source, " + GlUtil.pixelCoordExpr("0.25", "0.25") + ").r" + " +texture(source, " + GlUtil.pixelCoordExpr("0.75", "0.25") + ").r" + " +texture(source, " + GlUtil.pixelCoordExpr("0.25", "0.75") + ").r" + " +texture(source, " + GlUtil.pixelCoordExpr("0.75", "0.75") + ").r) * 0.25;" + "imageStore(destination, ivec2(gl_GlobalInvocationID.xy), vec4(s));" + "}";
        this.reduceProgram = GlUtil.createComputeProgram(reduceSource);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.reduceProgram, "source"), 0);
        if (halveFirst) {
            arrayList.add(new Pair<>(this.width / 2, this.height / 2));
        } else {
            arrayList.add(new Pair<>(this.width, this.height));
        }
        Pair firstLevel = this.levelSizes.get(0);
        boolean aboveMax = Math.max(((Number) firstLevel.getFirst()).intValue(), ((Number) firstLevel.getSecond()).intValue()) > maxSize;
        Pair baseLevel = this.levelSizes.get(0);
        // Entry 1 is always added, either as a scaled copy when level 0 is above maxSize or at the
        // same size, so the grayscale pass always has its own level.
        if (aboveMax) {
            int intValue = ((Number) baseLevel.getFirst()).intValue();
            Object obj = baseLevel.getSecond();
            this.levelSizes.add(new Pair<>(scaleAligned(intValue, scale), scaleAligned(((Number) obj).intValue(), scale)));
        } else {
            this.levelSizes.add(new Pair<>(baseLevel.getFirst(), baseLevel.getSecond()));
        }
        // Continuing the example with scale 0.5: 960 x 540 gives 480 x 272, then 240 x 136, which
        // fits 256, so lastLevel is 2.
        while (true) {
            Pair lastSize = (Pair) CollectionsKt.last(this.levelSizes);
            if (Math.max(((Number) lastSize.getFirst()).intValue(), ((Number) lastSize.getSecond()).intValue()) > this.maxSize) {
                lastSize = (Pair) CollectionsKt.last(this.levelSizes);
                this.levelSizes.add(new Pair<>(scaleAligned(((Number) lastSize.getFirst()).intValue(), this.scale), scaleAligned(((Number) lastSize.getSecond()).intValue(), this.scale)));
            } else {
                break;
            }
        }
        this.lastLevel = this.levelSizes.size() - 1;
        // Averaging levels keep halving from the output until the larger side is at most 16: 240 x
        // 136 becomes 120 x 64, then 64 x 32, 32 x 16 and 16 x 8, since 68 / 8 = 8.5 and 60 / 8 =
        // 7.5 both round to 8.
        if (this.computeAverage) {
            while (true) {
                Pair smallSize = (Pair) CollectionsKt.last(this.levelSizes);
                if (Math.max(((Number) smallSize.getFirst()).intValue(), ((Number) smallSize.getSecond()).intValue()) > 16) {
                    smallSize = (Pair) CollectionsKt.last(this.levelSizes);
                    this.levelSizes.add(new Pair<>(scaleAligned(((Number) smallSize.getFirst()).intValue(), 0.5f), scaleAligned(((Number) smallSize.getSecond()).intValue(), 0.5f)));
                } else {
                    break;
                }
            }
            Pair smallestSize = (Pair) CollectionsKt.last(this.levelSizes);
            // 16 x 8 = 128 floats in the example.
            FloatBuffer allocate = FloatBuffer.allocate(((Number) smallestSize.getFirst()).intValue() * ((Number) smallestSize.getSecond()).intValue());
            this.pixelBuffer = allocate;
        } else {
            FloatBuffer allocate2 = FloatBuffer.allocate(1);
            this.pixelBuffer = allocate2;
        }
        // Only the first levelSizes.size() names get storage below; render binds the last name
        // when getTextureId() is 0
        IntBuffer allocate3 = IntBuffer.allocate(this.levelSizes.size() + 2);
        this.textureIds = allocate3;
        GLES20.glGenTextures(this.textureIds.capacity(), this.textureIds);
        int capacity = this.textureIds.capacity();
        // Immutable single-mip storage: RGBA8 for level 0, which the fragment pass renders into,
        // and R32F for the rest, matching the r32f image format in the compute shaders.
        for (int i2 = 0; i2 < capacity - 2; i2++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds.get(i2));
            int intValue2 = ((Number) this.levelSizes.get(i2).getFirst()).intValue();
            int intValue3 = ((Number) this.levelSizes.get(i2).getSecond()).intValue();
            int i3 = GLES30.GL_R32F;
            if (i2 == 0) {
                i3 = GLES30.GL_RGBA8;
            }
            GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, 1, i3, intValue2, intValue3);
        }
        IntBuffer allocate4 = IntBuffer.allocate(1);
        GLES20.glGenFramebuffers(1, allocate4);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, allocate4.get(0));
        this.framebuffer = allocate4.get(0);
        // The quad is inset by half a level-0 texel in clip space, a quarter pixel, so every pixel
        // centre is still covered; texCoord is interpolated from position, so it stays at (i +
        // 0.5) / width.
        this.vertexBuffer = GlUtil.createQuadVertexBuffer(0.5f / ((Number) this.levelSizes.get(0).getFirst()).floatValue(), 0.5f / ((Number) this.levelSizes.get(0).getSecond()).floatValue());
    }

    // Scales a size and rounds it to a multiple of 8, never below 8
    public static int scaleAligned(int size, float factor) {
        // Example: 540 x 0.5 = 270, and 270 / 8 = 33.75 rounds to 34, giving 272. Math.rint sends
        // halves to the even step, so 68 gives 8.5, then 8, which is 64.
        int steps = (int) ((float) Math.rint(((float) size) * factor / 8));
        // A result under half a step, such as 3 x 0.5, gives 0 steps and is lifted to 1, which is
        // 8.
        if (steps < 1) {
            steps = 1;
        }
        return steps * 8;
    }

    /**
     * Height of the texture that render returns.
     */
    public final int getOutputHeight() {
        return ((Number) this.levelSizes.get(this.lastLevel).getSecond()).intValue();
    }

    /**
     * Returns the name of the lastLevel texture, bound to unit textureUnit with nearest filtering;
     * textureUnit is added to GL_TEXTURE0, so 2 means GL_TEXTURE2. The frame's texture is sampled
     * only during the level-0 draw, after which frame.release() is called.
     */
    public final int render(AnalyzerFrame frame, int textureUnit, boolean captureBitmap) {
        int texture = frame.getTextureId();
        IntBuffer intBuffer = this.textureIds;
        // frame.retain() runs while the spare name is bound to GL_TEXTURE_2D on the active unit.
        if (texture == 0) {
            texture = intBuffer.get(intBuffer.capacity() - 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            frame.retain();
        }
        int i3;
        if (frame.getFormat() == FrameFormat.OES) {
            i3 = 1;
        } else {
            i3 = 0;
        }
        GLES20.glUseProgram(this.downsampleProgram);
        int target = GLES20.GL_TEXTURE_2D;
        if (i3 != 0) {
            target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glBindTexture(target, texture);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        // Level 0 is the colour attachment, so the draw writes into it at level-0 size.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, intBuffer.get(0), 0);
        GLES20.glEnableVertexAttribArray(0);
        ArrayList<Pair> arrayList = this.levelSizes;
        GlUtil.drawFullScreen(((Number) arrayList.get(0).getFirst()).intValue(), ((Number) arrayList.get(0).getSecond()).intValue());
        frame.release();
        // After the shader's swap, the stored bytes are source B, G, R, A. On a little-endian
        // device each pixel reads as an int 0xAARRGGBB in source order, which is what ARGB_8888
        // expects, so the bitmap shows the source colours.
        if (captureBitmap) {
            int intValue = ((Number) arrayList.get(0).getFirst()).intValue();
            int intValue2 = ((Number) arrayList.get(0).getSecond()).intValue();
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            IntBuffer allocate = IntBuffer.allocate(intValue * intValue2);
            GLES20.glReadPixels(0, 0, intValue, intValue2, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, allocate);
            this.debugBitmap = Bitmap.createBitmap(allocate.array(), intValue, intValue2, Bitmap.Config.ARGB_8888);
        }
        // Back to the default framebuffer; the compute levels write through image unit 5 instead.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Integer num = null;
        texture = intBuffer.get(0);
        int size = arrayList.size();
        // Each pass samples the previous level on unit 0 and writes the current level through
        // image unit 5. grayscale is made current at level 1 and reduce at level 2, and reduce
        // stays current for every later level.
        for (int level = 1; level < size; level++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // linearFilter is always true here, so reduce samples that fall between texels blend
            // them.
            if (!this.linearFilter) {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            } else {
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            int intValue3 = ((Number) arrayList.get(level).getFirst()).intValue();
            int intValue4 = ((Number) arrayList.get(level).getSecond()).intValue();
            // The destination is also bound on unit 1 with nearest filtering, while the write
            // itself goes through the image binding.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, intBuffer.get(level));
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES31.glBindImageTexture(5, intBuffer.get(level), 0, false, 0, GLES31.GL_WRITE_ONLY, GLES30.GL_R32F);
            if (level != 1) {
                if (level == 2) {
                    GLES20.glUseProgram(this.reduceProgram);
                }
            } else {
                GLES20.glUseProgram(this.grayscaleProgram);
            }
            GlUtil.dispatchCompute(intValue3, intValue4);
            // Passes past lastLevel still run to feed the averaging levels; because lastLevel is
            // at least 1, the loop always sets num.
            if (level == this.lastLevel) {
                num = Integer.valueOf(intBuffer.get(level));
            }
            texture = intBuffer.get(level);
        }
        if (this.computeAverage) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
            // texture now holds the smallest level
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
            GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
            Pair smallestSize = (Pair) CollectionsKt.last(arrayList);
            // Reads the smallest level as floats, 128 values in the example, into pixelBuffer's
            // backing array.
            GLES20.glReadPixels(0, 0, ((Number) smallestSize.getFirst()).intValue(), ((Number) smallestSize.getSecond()).intValue(), GLES30.GL_RED, GLES20.GL_FLOAT, this.pixelBuffer);
            float[] array = this.pixelBuffer.array();
            double d = 0.0;
            int i6 = 0;
            for (float v : array) {
                i6++;
                d += (double) v;
            }
            // Mean of all values: 128 values summing to 64 give 0.5, and an empty array would give
            // NaN.
            if (i6 == 0) {
                d = Double.NaN;
            } else {
                d /= (double) i6;
            }
            this.averageLuma = Float.valueOf((float) d);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // Leaves the output bound on the caller's unit; num is unboxed here and in the return.
        GLES20.glActiveTexture(textureUnit + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, num);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        return num;
    }

    /**
     * Deletes every texture name, the spare ones included, along with the programs, framebuffer
     * and vertex buffer, so the pyramid must not render afterwards.
     */
    public final void release() {
        GLES20.glDeleteProgram(this.downsampleProgram);
        GLES20.glDeleteProgram(this.grayscaleProgram);
        GLES20.glDeleteProgram(this.reduceProgram);
        IntBuffer intBuffer = this.textureIds;
        GLES20.glDeleteTextures(intBuffer.capacity(), intBuffer);
        GLES20.glDeleteFramebuffers(1, new int[]{this.framebuffer}, 0);
        GLES20.glDeleteBuffers(1, new int[]{this.vertexBuffer}, 0);
    }

    /**
     * Width of the lastLevel texture that render returns.
     */
    public final int getOutputWidth() {
        return ((Number) this.levelSizes.get(this.lastLevel).getFirst()).intValue();
    }
}
