// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.MeleeAttackGoal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** Walks to the target and hits it when in reach, once a second. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;
    private int repath;
    private int cooldown;

    /**
     * followingTargetEvenIfNotSeen is ignored here; in Minecraft, when it is false the goal stops
     * once the mob's navigation is done.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        LivingEntity t = mob.m_5448_();
        return t != null && t.m_6084_() && mob.m_6779_(t);
    }

    @Override
    public void m_8056_() {
        mob.m_21573_().m_5624_(mob.m_5448_(), speedModifier);
        repath = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8037_() {
        LivingEntity t = mob.m_5448_();
        if (t == null) return;
        mob.m_21563_().setLookAt(t, 30.0F, 30.0F);
        if (--repath <= 0) {
            repath = 4 + mob.m_217043_().m_188503_(7);
            mob.m_21573_().m_5624_(t, speedModifier);
        }
        if (cooldown > 0) cooldown--;
        double reach = mob.m_20205_() * 2.0 * mob.m_20205_() * 2.0 + t.m_20205_();
        if (cooldown <= 0 && mob.m_20280_(t) <= reach) {
            cooldown = 20;
            mob.swing(InteractionHand.MAIN_HAND);
            mob.doHurtTarget(t);
        }
    }
}
