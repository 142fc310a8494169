/*
 * Computes where a grabbed entity's feet should sit relative to its holder: desired models a
 * shoulder and arm lifting the target by its collar, anchor searches nearby for a spot where the
 * target's box fits, and smooth, clear and REACH_TICKS drive the ease-in in GrabHold33.position.
 * Offsets are in blocks for a 1.8-tall holder and scale with the holder's height.
 */
package dev.brivilia.power;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GrabRig36 {

	public static final double SHOULDER_UP = 1.29;
	public static final double SHOULDER_RIGHT = 0.29;
	public static final double ARM_REACH = 0.70;
	public static final double LIFT = 0.22;
	/**
	 * Horizontal angle the arm swings out to the right of straight ahead.
	 */
	private static final double ARM_OUT = Math.toRadians(40.0);
	public static final int REACH_TICKS = 5;

	private GrabRig36() {
	}

	/**
	 * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0); yawOf inverts this.
	 */
	public static Vec3 forward(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.sin(r), 0.0, Math.cos(r));
	}

	/**
	 * Yaw 0 gives (-1, 0, 0), so positive amounts here move to -x when facing +z.
	 */
	public static Vec3 right(float yaw) {
		double r = Math.toRadians(yaw);
		return new Vec3(-Math.cos(r), 0.0, -Math.sin(r));
	}

	/**
	 * Grip height: 82% of height for entities 1.2 or taller, 60% below, so 1.8 gives 1.476 and 0.9
	 * gives 0.54.
	 */
	public static double collar(LivingEntity target) {
		double h = target.m_20206_();
		return h >= 1.2 ? h * 0.82 : h * 0.60;
	}

	/**
	 * Smoothstep on t clamped to 0..1: 0.25 maps to 0.15625, 0.5 to 0.5.
	 */
	public static float smooth(float t) {
		t = Mth.m_14036_(t, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	public static Vec3 desired(LivingEntity holder, LivingEntity target, Vec3 feet,
			float yaw, float pitch, float windup) {
		double scale = Mth.m_14008_(holder.m_20206_() / 1.8, 0.5, 2.0);
		double shoulderUp = SHOULDER_UP * scale;
		double shoulderRight = SHOULDER_RIGHT * scale;
		double reach = ARM_REACH * scale;
		double tw = target.m_20205_();
		double collar = collar(target);
		// The arm is raised just enough for the hand to reach collar plus LIFT; for a 1.8-tall
		// holder and a 1.8-tall, 0.6-wide target, need = (1.476 + 0.22 - 1.29) / 0.7 ≈ 0.58, about
		// 35.5 degrees.
		double need = (collar + LIFT - shoulderUp) / reach;
		double elevation = Math.asin(Mth.m_14008_(need, -1.0, 1.0));
		elevation = Mth.m_14008_(elevation, Math.toRadians(10.0), Math.toRadians(62.0));
		// By pitchOf's sign, looking up gives negative pitch, which raises the arm by up to 20
		// degrees; looking down lowers it by up to 15.
		elevation += Math.toRadians(Mth.m_14036_(-pitch * 0.35F, -15.0F, 20.0F));
		elevation = Mth.m_14008_(elevation, Math.toRadians(-10.0), Math.toRadians(75.0));
		// Continuing the example at pitch 0, the hand is 0.437 forward, 0.656 right and 1.697 up,
		// giving target feet 0.689 forward and 0.221 up.
		double handForward = reach * Math.cos(elevation) * Math.cos(ARM_OUT);
		double handRight = shoulderRight + reach * Math.cos(elevation) * Math.sin(ARM_OUT);
		double handUp = shoulderUp + reach * Math.sin(elevation);
		double cf = handForward + tw * 0.42;
		double cr = handRight;
		double cu = handUp - collar;
		double clear = (holder.m_20205_() + tw) * 0.5 + 0.06;
		// Pushes the target forward only when it would overlap the holder both ahead and sideways;
		// in the example clear is 0.66 and cf 0.689, so nothing moves.
		if (cf < clear && Math.abs(cr) < clear) {
			cf = clear;
		}
		// During a windup the target is pulled toward a cocked spot slightly behind, further right
		// and 0.45 higher, reaching it fully at windup 1.
		float w = smooth(windup);
		if (w > 0.0F) {
			double cockedForward = -0.05;
			double cockedRight = clear + 0.25;
			double cockedUp = cu + 0.45;
			cf += (cockedForward - cf) * w;
			cr += (cockedRight - cr) * w;
			cu += (cockedUp - cu) * w;
		}
		Vec3 fwd = forward(yaw);
		Vec3 rgt = right(yaw);
		return feet.m_82549_(fwd.m_82490_(cf))
				.m_82549_(rgt.m_82490_(cr))
				.m_82520_(0.0, cu, 0.0);
	}

	/**
	 * Returns null for a non-finite or m_46805_-rejected spot; otherwise tries raising it up to
	 * 1.0 in 0.1 steps, then lowering it, then stepping toward the holder with small rises, and
	 * returns the first clear position or null.
	 */
	public static Vec3 anchor(Level level, LivingEntity holder, LivingEntity target,
			Vec3 feet, float yaw, float pitch, float windup) {
		Vec3 want = desired(holder, target, feet, yaw, pitch, windup);
		if (!finite(want) || !level.m_46805_(BlockPos.m_274446_(want))) {
			return null;
		}
		for (int i = 0; i <= 10; i++) {
			Vec3 p = want.m_82520_(0.0, i * 0.1, 0.0);
			if (clear(level, target, p)) {
				return p;
			}
		}
		double floor = feet.f_82480_ - want.f_82480_;
		// Lowering stops 0.05 below the holder's feet: with want 0.22 above them only -0.1 and
		// -0.2 are tried.
		for (int i = 1; i <= 9 && -i * 0.1 >= floor - 0.05; i++) {
			Vec3 p = want.m_82520_(0.0, -i * 0.1, 0.0);
			if (clear(level, target, p)) {
				return p;
			}
		}
		// Up to four horizontal steps of 0.15 toward the holder, capped at the distance, each
		// tried at rises of 0 to 0.9.
		Vec3 toward = feet.m_82546_(want).m_82542_(1.0, 0.0, 1.0);
		double len = toward.m_82553_();
		if (len > 0.0001) {
			Vec3 dir = toward.m_82490_(1.0 / len);
			for (int step = 1; step <= 4; step++) {
				Vec3 p = want.m_82549_(dir.m_82490_(Math.min(len, step * 0.15)));
				for (int i = 0; i <= 6; i++) {
					Vec3 q = p.m_82520_(0.0, i * 0.15, 0.0);
					if (clear(level, target, q)) {
						return q;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Collar point on the target shifted toward the holder by 0.42 of its width, matching the tw *
	 * 0.42 offset in desired; with both feet at the same horizontal spot there is no shift.
	 */
	public static Vec3 grip(LivingEntity target, Vec3 targetFeet, Vec3 holderFeet) {
		Vec3 away = targetFeet.m_82546_(holderFeet).m_82542_(1.0, 0.0, 1.0);
		double len = away.m_82553_();
		Vec3 dir = len > 0.0001 ? away.m_82490_(1.0 / len) : Vec3.f_82478_;
		Vec3 collar = targetFeet.m_82520_(0.0, collar(target), 0.0);
		return collar.m_82546_(dir.m_82490_(target.m_20205_() * 0.42));
	}

	/**
	 * Fails when the block at feet is rejected by m_46805_ or the world border; otherwise moves
	 * the target's current box by the offset to feet and lets level.m_45756_ decide.
	 */
	public static boolean clear(Level level, LivingEntity target, Vec3 feet) {
		BlockPos pos = BlockPos.m_274446_(feet);
		if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
			return false;
		}
		AABB box = target.m_20191_().m_82383_(feet.m_82546_(target.m_20182_()));
		return level.m_45756_(target, box);
	}

	public static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
	}

	public static float yawOf(Vec3 look) {
		return (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
	}

	/**
	 * Upward look vectors give negative pitch: y = 1 gives -90.
	 */
	public static float pitchOf(Vec3 look) {
		return (float) Math.toDegrees(-Math.asin(Mth.m_14008_(look.f_82480_, -1.0, 1.0)));
	}
}
