// Stand-in for Minecraft's net.minecraft.world.level.LightLayer, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
