// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory, written for this mod from its callers; not the real class.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL
}
