// Stand-in for Minecraft's net.minecraft.world.entity.animal.goat.Goat, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.goat;

public class Goat {
}
