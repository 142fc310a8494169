// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cow, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Cow {
}
