// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
