// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderCall, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.pipeline;

/** Work queued for the render thread. */
@FunctionalInterface
public interface RenderCall {
    void execute();
}
