// Stand-in for Minecraft's net.minecraft.world.entity.animal.Ocelot, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Ocelot {
}
