// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.phys.AABB;

/** Now and then (1 in randomInterval checks) targets the nearest entity of a class that passes the test. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected LivingEntity target;
    protected TargetingConditions targetConditions;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, Predicate<LivingEntity> selector) {
        super(mob, mustSee, mustReach);
        this.targetType = targetType;
        // Halves rounding down, so an interval of 3 becomes 1 and the search runs on every check;
        // Minecraft rounds up here, giving 2.
        this.randomInterval = randomInterval / 2;
        m_7021_(EnumSet.of(Flag.TARGET));
        this.targetConditions = TargetingConditions.m_148352_().range(m_7623_()).selector(selector);
        if (!mustSee) targetConditions.m_148355_();
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    @Override
    public boolean m_8036_() {
        if (randomInterval > 0 && f_26135_.m_217043_().m_188503_(randomInterval) != 0) return false;
        findTarget();
        return target != null;
    }

    protected void findTarget() {
        double r = m_7623_();
        targetConditions.range(r);
        AABB box = f_26135_.m_20191_().m_82377_(r, 4.0, r);
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        for (T e : f_26135_.m_9236_().m_6443_(targetType, box, x -> true)) {
            if (!targetConditions.test(f_26135_, e)) continue;
            double d = f_26135_.m_20280_(e);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        target = best;
    }

    @Override
    public void m_8056_() {
        f_26135_.m_6710_(target);
        f_26137_ = target;
        super.m_8056_();
    }
}
