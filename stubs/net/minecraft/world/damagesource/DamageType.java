// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

/** A damage type as read from the damage-type registry: its message id and hunger cost. */
public record DamageType(String msgId, float exhaustion) {
}
