// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

public class DamageType {
}
