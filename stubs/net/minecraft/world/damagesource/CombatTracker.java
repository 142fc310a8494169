// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatTracker, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Remembers the last damage a living entity took, for its death message. */
public class CombatTracker {
    private final LivingEntity mob;
    private DamageSource last;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public void record(DamageSource source) {
        this.last = source;
    }

    public Component m_19293_() {
        if (last == null) return Component.m_237110_("death.attack.generic", mob.displayName());
        return last.deathMessage(mob);
    }
}
