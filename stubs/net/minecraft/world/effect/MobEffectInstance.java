// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance, written for this mod from its callers; not the real class.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
