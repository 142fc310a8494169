// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.decoration;

public class ArmorStand {
}
