/*
 * GlUtil.buildAdaptiveShader creates it with steps 1/width and 1/height and half-step offsets, so
 * each generated call addresses the centre of the texel (dx, dy) away from the invocation; invoke
 * takes boxed integers and returns the expression as a String.
 */
package app.motion;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

// Builds a GLSL expression that samples the red channel of a neighbouring texel
public final class TexelFetchFunction extends Lambda implements Function2 {
    public final String samplerName;
    public final float offsetX;
    public final float offsetY;
    public final float stepX;
    public final float stepY;

    public TexelFetchFunction(String samplerName, float stepX, float stepY, float offsetX, float offsetY) {
        super(2);
        this.samplerName = samplerName;
        this.stepX = stepX;
        this.stepY = stepY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public final Object invoke(Object dx, Object dy) {
        int intValue = ((Number) dx).intValue();
        int intValue2 = ((Number) dy).intValue();
        float f = this.stepX;
        // Example: width 640 gives stepX 0.0015625 and offsetX 0.00078125; with dx -1 the added x
        // constant is -0.00078125, so invocation 10 samples at (10 - 1 + 0.5) / 640.
        float f2 = ((float) intValue) * f + this.offsetX;
        float f3 = this.stepY;
        return "texture(" + this.samplerName + ", vec2(gl_GlobalInvocationID.xy) * vec2(" + f + ", " + f3 + ") + vec2(" + f2 + ", " + ((((float) intValue2) * f3) + this.offsetY) + ")).r";
    }
}
