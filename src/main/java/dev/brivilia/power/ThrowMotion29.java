package dev.brivilia.power;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

public final class ThrowMotion29 {
    private ThrowMotion29() {
    }

    /**
     * Advances a dormant mob by one tick once at least one tick has elapsed.
     */
    public static void advanceDormantAge(LivingEntity target, int elapsed) {
        if (elapsed < 1) {
            return;
        }
        // One tick before now always passes advanceDormant's time check; elapsed only gates the
        // call.
        advanceDormant(target, target.m_9236_().m_46467_() - 1L);
    }

    /**
     * Steps a server-side no-AI mob that does not control its own movement by
     * one tick: moves it by its velocity, then applies gravity and drag the
     * way vanilla travel does.
     */
    public static void advanceDormant(LivingEntity target, long started) {
        if (target.m_9236_().f_46443_
                || target.m_9236_().m_46467_() <= started
                || !target.m_6084_()
                || target.m_213877_()
                || !(target instanceof Mob mob)
                || !mob.m_21525_()
                || target.m_6109_()) {
            return;
        }
        Vec3 motion = target.m_20184_();
        // Non-finite motion is left untouched so it never reaches the move call.
        if (!Double.isFinite(motion.f_82479_)
                || !Double.isFinite(motion.f_82480_)
                || !Double.isFinite(motion.f_82481_)) {
            return;
        }

        target.m_6478_(MoverType.SELF, motion);
        // Read after the move call, so any change it made is what gets damped.
        Vec3 moved = target.m_20184_();
        double friction = target.m_20096_() ? 0.546D : 0.91D;
        double gravity = 0.0D;
        if (!target.m_20068_()) {
            AttributeInstance attribute = target.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
            // 0.08 applies when there is no gravity attribute instance.
            gravity = attribute == null ? 0.08D : attribute.m_22135_();
        }
        if (target.m_20069_()) {
            // In water: stronger drag and a quarter of the gravity.
            friction = 0.8D;
            gravity *= 0.25D;
        }
        // Worked: on the ground a horizontal 1.0 becomes 0.546; a vertical 0 with gravity 0.08
        // becomes -0.0784, or -0.0196 in water.
        target.m_20256_(new Vec3(moved.f_82479_ * friction, (moved.f_82480_ - gravity) * 0.98D,
                moved.f_82481_ * friction));
        target.f_19864_ = true;
    }
}
