// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

/** Decides how an explosion treats blocks; the default (and null) uses each block's resistance. */
public class ExplosionDamageCalculator {
}
