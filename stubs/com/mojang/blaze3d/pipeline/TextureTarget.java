// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.pipeline;

/** An off-screen render target of a given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        m_83941_(width, height, clearError);
    }
}
