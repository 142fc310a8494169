// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** About once in 120 checks walks to a random spot within 10 blocks (not into water). */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        if (mob.m_20160_() || mob.m_5448_() != null) return false;
        if (mob.m_217043_().m_188503_(120) != 0) return false;
        double a = Math.PI * 2 * mob.m_217043_().m_188500_();
        double d = 3.0 + 7.0 * mob.m_217043_().m_188500_();
        wantedX = mob.m_20185_() + Math.cos(a) * d;
        wantedY = mob.m_20186_();
        wantedZ = mob.m_20189_() + Math.sin(a) * d;
        return true;
    }

    @Override
    public boolean m_8045_() { return !mob.m_21573_().m_26571_() && !mob.m_20160_(); }

    @Override
    public void m_8056_() { mob.m_21573_().m_26519_(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void m_8041_() { mob.m_21573_().m_26573_(); }
}
