package dev.brivilia.clone27;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Motion helpers for the clone's aiming and pursuit. */
public final class CloneMotion35 {
    private CloneMotion35() {}

    /**
     * Turns the clone's yaw, pitch, head and body toward the target by a
     * limited step per call.
     */
    public static void face(SupermanClone27 clone, LivingEntity target) {
        if (target == null) return;
        Vec3 direction = target.m_146892_().m_82546_(clone.m_146892_());
        // Yaw 0 faces +z. A target due +x gives atan2(-1, 0) = -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.f_82479_,
            direction.f_82481_));
        // Negative pitch looks up, so a target directly above gives -90°.
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.f_82480_,
            Math.hypot(direction.f_82479_, direction.f_82481_)));
        float nextYaw = step(clone.m_146908_(), yaw, 18F);
        // The body turns at most 10° per call against 18° for the head, so it lags behind the
        // head.
        float nextBody = step(clone.f_20883_, yaw, 10F);
        clone.m_146922_(nextYaw);
        clone.m_146926_(step(clone.m_146909_(), pitch, 12F));
        clone.f_20885_ = nextYaw;
        clone.f_20883_ = nextBody;
    }

    /**
     * On the ground the clone pursues on its own; in flight it steers toward a
     * point one block above the target.
     */
    public static void pursue(SupermanClone27 clone, LivingEntity target, double speed) {
        if (!clone.flying()) {
            clone.pursueGround35(target, speed);
            return;
        }
        // The ground branch receives a null target too. Only flight needs it checked here.
        if (target == null) return;
        Vec3 desired = target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D)
            .m_82546_(clone.m_20182_());
        clone.m_20256_(velocity(clone.m_20184_(), desired, speed));
    }

    /** Exponentially converges while capping the change that one tick may apply. */
    public static Vec3 velocity(Vec3 current, Vec3 desired, double speed) {
        double distance = Math.sqrt(desired.f_82479_ * desired.f_82479_
            + desired.f_82480_ * desired.f_82480_ + desired.f_82481_ * desired.f_82481_);
        // Non-finite input yields zero velocity instead of spreading NaN.
        if (!Double.isFinite(distance + speed)
                || !Double.isFinite(current.f_82479_ + current.f_82480_
                + current.f_82481_)) return Vec3.f_82478_;
        // Speed tapers near the target and reaches 0 within 0.18. At distance 2.18 the cap is
        // 0.64.
        double limited = Math.min(Math.max(0.0D, speed), Math.max(0.0D, distance - 0.18D)
            * 0.32D);
        Vec3 target = distance > 1.0E-6D ? desired.m_82490_(limited / distance)
            : Vec3.f_82478_;
        // About 0.173 of the gap to the target velocity is closed per tick.
        double blend = 1.0D - Math.exp(-0.19D);
        Vec3 turn = target.m_82546_(current).m_82490_(blend);
        double turnLength = Math.sqrt(turn.f_82479_ * turn.f_82479_
            + turn.f_82480_ * turn.f_82480_ + turn.f_82481_ * turn.f_82481_);
        // Speed 1 allows a change of 0.2 per tick. Speed is capped at 2, giving 0.32.
        double maximumTurn = 0.08D + Math.min(2.0D, Math.max(0.0D, speed)) * 0.12D;
        return current.m_82549_(turnLength > maximumTurn
            ? turn.m_82490_(maximumTurn / turnLength) : turn);
    }

    /** Shortest-arc step with a spring-like ease and an explicit maximum. */
    public static float step(float current, float target, float maximum) {
        if (!Float.isFinite(current)) current = 0.0F;
        if (!Float.isFinite(target)) return current;
        // Wraps the difference into -180..180. From 350 to 10, -340 becomes 20, and 30% of that
        // gives a step of 6.
        float difference = (target - current) % 360.0F;
        if (difference > 180.0F) difference -= 360.0F;
        if (difference < -180.0F) difference += 360.0F;
        return current + Math.max(-maximum, Math.min(maximum, difference * 0.30F));
    }
}
