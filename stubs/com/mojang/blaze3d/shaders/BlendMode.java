// Stand-in for Minecraft's com.mojang.blaze3d.shaders.BlendMode, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.shaders;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

/** A blend setting that a shader applies; remembers the last one applied so repeats are skipped. */
public class BlendMode {
    /** The last blend mode applied. */
    private static BlendMode f_85499_;

    private final boolean opaque;
    private final int srcRgb, dstRgb, srcAlpha, dstAlpha, equation;

    /** No blending. */
    public BlendMode() {
        this(true, 1, 0, 1, 0, 32774);
    }

    public BlendMode(int src, int dst, int equation) {
        this(false, src, dst, src, dst, equation);
    }

    private BlendMode(boolean opaque, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, int equation) {
        this.opaque = opaque;
        this.srcRgb = srcRgb;
        this.dstRgb = dstRgb;
        this.srcAlpha = srcAlpha;
        this.dstAlpha = dstAlpha;
        this.equation = equation;
    }

    /** apply */
    public void m_85526_() {
        if (this == f_85499_) return;
        if (f_85499_ == null || opaque != f_85499_.opaque) {
            if (opaque) RenderSystem.disableBlend();
            else RenderSystem.enableBlend();
        }
        f_85499_ = this;
        if (opaque) return;
        RenderSystem.blendEquation(equation);
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
}
