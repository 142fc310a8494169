// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

/** Targets whoever last hurt the mob; optionally alerts nearby mobs of its kind. */
public class HurtByTargetGoal extends TargetGoal {
    private final Class<?>[] toIgnoreDamage;
    private boolean alertSameType;
    private Class<?>[] toIgnoreAlert;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        this.toIgnoreDamage = toIgnoreDamage;
        m_7021_(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean m_8036_() {
        int stamp = f_26135_.m_21213_();
        LivingEntity by = f_26135_.m_21188_();
        // Unlike Minecraft, a player attacker is accepted even when the universalAnger game rule
        // is on, which there makes this goal refuse it.
        if (stamp == timestamp || by == null) return false;
        for (Class<?> c : toIgnoreDamage) if (c.isInstance(by)) return false;
        return m_26150_(by, TargetingConditions.m_148352_().m_148355_().m_26893_());
    }

    public HurtByTargetGoal m_26044_(Class<?>... toIgnoreAlert) {
        this.alertSameType = true;
        this.toIgnoreAlert = toIgnoreAlert;
        return this;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(f_26135_.m_21188_());
        f_26137_ = f_26135_.m_5448_();
        timestamp = f_26135_.m_21213_();
        f_26138_ = 300;
        if (alertSameType) alertOthers();
        super.m_8056_();
    }

    protected void alertOthers() {
        double range = m_7623_();
        AABB box = new AABB(f_26135_.m_20185_(), f_26135_.m_20186_(), f_26135_.m_20189_(),
                f_26135_.m_20185_() + 1.0, f_26135_.m_20186_() + 1.0, f_26135_.m_20189_() + 1.0).m_82377_(range, 10.0, range);
        List<? extends Mob> mobs = f_26135_.m_9236_().m_6443_(f_26135_.getClass(), box, m -> true);
        for (Mob other : mobs) {
            if (other == f_26135_ || other.m_5448_() != null || f_26135_.m_21188_() == null) continue;
            if (other.m_7307_(f_26135_.m_21188_())) continue;
            boolean ignored = false;
            // Skips any mob that is an instance of a listed class, while Minecraft skips only mobs
            // whose class is exactly a listed one.
            if (toIgnoreAlert != null) for (Class<?> c : toIgnoreAlert) if (c.isInstance(other)) ignored = true;
            if (!ignored) m_5766_(other, f_26135_.m_21188_());
        }
    }

    protected void m_5766_(Mob mob, LivingEntity target) {
        mob.m_6710_(target);
    }
}
