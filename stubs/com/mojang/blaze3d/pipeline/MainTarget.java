// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.MainTarget, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.pipeline;

/** The game's main render target (window size, with depth). */
public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        m_83941_(width, height, false);
    }
}
