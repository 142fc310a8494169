// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.blockentity;

/** Block entity drawing (the mod has no block entities; built-in item renderers take it). */
public class BlockEntityRenderDispatcher {
}
