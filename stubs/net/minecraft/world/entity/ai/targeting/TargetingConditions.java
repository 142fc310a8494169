// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Which entities a mob may pick as target: alive, attackable, in range, seen (unless ignored). */
public class TargetingConditions {
    private double range = -1.0;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    private Predicate<LivingEntity> selector;

    private TargetingConditions() {
    }

    public static TargetingConditions m_148352_() { return new TargetingConditions(); }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_148355_() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions m_26893_() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions selector(Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean test(LivingEntity looker, LivingEntity target) {
        if (looker == target || target.m_5833_() || !target.m_6084_()) return false;
        if (selector != null && !selector.test(target)) return false;
        if (looker == null) return target.m_6087_();
        if (!looker.m_6779_(target) || looker.m_7307_(target)) return false;
        if (range > 0.0) {
            // Unlike Minecraft, which scales range by the target's visibility percent and never
            // below 2 blocks, this stub uses a flat 0.07 for invisible targets: range 16 gives
            // 1.12.
            double r = testInvisible && target.m_20145_() ? range * 0.07 : range;
            if (looker.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > r * r) return false;
        }
        if (checkLineOfSight && looker instanceof Mob mob && !mob.m_21574_().m_148306_(target)) return false;
        return true;
    }
}
