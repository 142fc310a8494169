// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelPart, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT
}
