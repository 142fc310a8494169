package dev.brivilia.ironman43.weapons;

import dev.brivilia.ironman43.weapons.client.WeaponsShapes43;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Body geometry shared by the weapon code.
 *
 *  <p>The armor body is the player model scaled by 0.9375. The helpers below work in
 *  canonical model-space components (right/up/forward) under the body yaw. */
public final class WeaponsBody43 {

    private WeaponsBody43() {}

    public static final float SCALE = 0.9375f;

    /**
     * Palm distance from the shoulder in model units (0.609375 blocks once scaled).
     */
    public static final float PALM_Y = 10.4f;

    /** Feet point for the player, lowered 0.125 while crouching. */
    public static Vec3 feet(Player player, float partial) {
        Vec3 feet = player.m_20318_(partial);
        return player.m_6047_() ? feet.m_82520_(0, -0.125, 0) : feet;
    }

    /** Smoothed body yaw. */
    public static float bodyYaw(Player player, float partial) {
        return Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
    }

    /**
     * World point for a model-space offset (right, up, forward) under the body yaw,
     * scaled by {@link #SCALE}.
     */
    public static Vec3 point(Vec3 feet, float bodyYawDeg, double right, double up, double forward) {
        // Degrees to radians.
        float yr = bodyYawDeg * 0.017453292F;
        double fx = -Mth.m_14031_(yr), fz = Mth.m_14089_(yr);   // body-forward in world
        double rx = -Mth.m_14089_(yr), rz = -Mth.m_14031_(yr);  // body-right in world
        // A model unit is 1/16 block scaled by 0.9375, which is 0.05859375 blocks.
        double s = SCALE / 16.0;
        // up is measured downward from the model top. For example, up 0 gives 1.407 and up 2 gives
        // (1.501 - 0.125) * 0.9375 = 1.29 above the feet.
        double py = (1.501 - up / 16.0) * SCALE; // model Y to height above the feet
        // The right and forward offsets are negated against the world vectors, so right -5 moves
        // 0.293 blocks along rx.
        return new Vec3(feet.f_82479_ + rx * (-right * s) + fx * (-forward * s), feet.f_82480_ + py,
                feet.f_82481_ + rz * (-right * s) + fz * (-forward * s));
    }

    /** Canonical (right, up, forward) for a world vector under the body yaw. */
    public static double[] body(float bodyYawDeg, Vec3 v) {
        float yr = bodyYawDeg * 0.017453292F;
        double fx = -Mth.m_14031_(yr), fz = Mth.m_14089_(yr), rx = -Mth.m_14089_(yr), rz = -Mth.m_14031_(yr);
        // Horizontal components are projected onto the body axes while up passes through. Unlike
        // point, there is no negation or scale.
        return new double[]{v.f_82479_ * rx + v.f_82481_ * rz, v.f_82480_, v.f_82479_ * fx + v.f_82481_ * fz};
    }

    /** ModelPart angles for a right/up/forward direction: THETA from the (clamped) up
     *  component, PHI the yaw around the vertical with +forward at 0. */
    public static float[] armAngles(double[] ruf) {
        // Clamping keeps acos in its domain, since a component just past 1 from rounding would
        // give NaN.
        double up = Mth.m_14008_(ruf[1], -1.0, 1.0);
        // up 0 gives -π/2, up 1 gives -π and up -1 gives 0.
        double theta = -Math.acos(-up);
        // Pure forward gives 0 and pure right gives π/2.
        double phi = Math.atan2(ruf[0], ruf[2]);
        return new float[]{(float) theta, (float) phi};
    }

    /** Muzzle world-point of one pod at the given aim blend. */
    public static Vec3 muzzle(Player player, int pod, float aim, float partial) {
        // podFrame fills a fresh 13-float scratch array on each call.
        float[] f = WeaponsShapes43.podFrame(pod, aim, new float[13]);
        float[] at = new float[3];
        WeaponsShapes43.podPoint(f, WeaponsShapes43.MUZZLE[0], WeaponsShapes43.MUZZLE[1],
                WeaponsShapes43.MUZZLE[2], at);
        return point(feet(player, partial), bodyYaw(player, partial), at[0], at[1], at[2]);
    }

    /** Shoulder point of a hand (0 = model x -5, otherwise +5). */
    public static Vec3 shoulder(Player player, int hand, float partial) {
        // Crouching moves the shoulder 3.2 units (0.1875 blocks) lower, on top of the 0.125 feet
        // drop.
        float py = player.m_6047_() ? 5.2f : 2f; // model Y of the shoulder
        return point(feet(player, partial), bodyYaw(player, partial),
                hand == 0 ? -5.0 : 5.0, py, 0);
    }

    /** Palm point: from the shoulder toward {@code at} (or the view vector when too close),
     *  pushed out 0.609375 blocks ({@link #PALM_Y} model units scaled). */
    public static Vec3 palm(Player player, int hand, Vec3 at, float partial) {
        Vec3 sh = shoulder(player, hand, partial);
        Vec3 toward = at.m_82546_(sh);
        // Below 1e-4 squared (0.01 blocks) the direction is too short to normalize reliably, so
        // the view vector is used instead.
        if (toward.m_82556_() < 1.0e-4) toward = player.m_20252_(partial);
        // 10.4 * 0.9375 / 16 = 0.609375 blocks.
        return sh.m_82549_(toward.m_82541_().m_82490_(0.6093749776482582));
    }
}
