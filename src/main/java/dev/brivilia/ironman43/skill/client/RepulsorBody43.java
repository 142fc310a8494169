package dev.brivilia.ironman43.skill.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared body-frame ↔ world-frame transforms for the repulsor system, so the
 * emitter particles and the held arm beam agree on where the palm is.
 */
public final class RepulsorBody43 {
    /** Shared scale keeping the rig's distance-from-torso proportions. */
    public static final float SCALE = 0.9375f;

    private RepulsorBody43() {}

    /** Interpolated feet position, lowered slightly while crouching. */
    public static Vec3 feet(Player player, float partial) {
        Vec3 p = player.m_20318_(partial);
        return player.m_6047_() ? p.m_82520_(0.0, -0.125, 0.0) : p;
    }

    /**
     * Model-space pixel offsets (y down) → world point, anchored at
     * {@code feet} and facing {@code bodyYawDeg} (degrees).
     */
    public static Vec3 point(Vec3 feet, float bodyYawDeg, double x, double y, double z) {
        // Degrees to radians (pi/180); 90° gives about 1.5708.
        float yaw = bodyYawDeg * 0.017453292f;
        // Forward is (-sin, cos) and right is (-cos, -sin); at yaw 0 forward is +z and right is
        // -x.
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        // One model pixel at SCALE: 0.9375 / 16 = 0.05859375.
        final double BP = 0.05859375;
        double lx = -x * BP;
        // Model y grows downward. y=0 lands 1.501 × 0.9375 ≈ 1.407 above the feet; y=24 lands
        // about 0.001 above them.
        double ly = (1.501 - y / 16.0) * SCALE;
        double lz = -z * BP;
        return new Vec3(feet.f_82479_ + lx * rx + lz * fx,
                feet.f_82480_ + ly,
                feet.f_82481_ + lx * rz + lz * fz);
    }

    /** Model-space direction → world-space direction. */
    public static Vec3 dir(float bodyYawDeg, double x, double y, double z) {
        float yaw = bodyYawDeg * 0.017453292f;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        // Same basis and sign flips as point, with no scale, so the input length is kept.
        return new Vec3(rx * -x + fx * -z, -y, rz * -x + fz * -z);
    }

    /** World-space direction → body-relative [right, up, forward] (arm space). */
    public static double[] body(float bodyYawDeg, Vec3 dirWorld) {
        // Projects onto right and forward and leaves y as is. Because dir negates its input and
        // this does not, body(yaw, dir(yaw, x, y, z)) gives [-x, -y, -z].
        float yaw = bodyYawDeg * 0.017453292f;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        return new double[]{
                dirWorld.f_82479_ * rx + dirWorld.f_82481_ * rz,
                dirWorld.f_82480_,
                dirWorld.f_82479_ * fx + dirWorld.f_82481_ * fz};
    }

    /**
     * Body-relative ray → arm swing angles. Returns {@code [xRot, yRot]}:
     * xRot = -acos(-up), yRot = atan2(right, forward).
     */
    public static float[] armAngles(double[] br) {
        // The clamp keeps acos inside its domain; a value just past ±1 from rounding would give
        // NaN.
        double dUp = Mth.m_14008_(br[1], -1.0, 1.0);
        // Up -1 gives 0, level gives -pi/2, straight up gives -pi.
        float x = (float) -Math.acos(-dUp);
        // Straight ahead gives 0 and pure right gives pi/2; a vertical ray gives atan2(0, 0) = 0.
        float y = (float) Math.atan2(br[0], br[2]);
        return new float[]{x, y};
    }

    /** Rotate about X, then Y, then Z. */
    public static double[] rotate(double x, double y, double z, float xr, float yr, float zr) {
        // Standard right-handed rotations applied X, then Y, then Z. Changing the order changes
        // the result.
        double cx = Math.cos(xr), sx = Math.sin(xr);
        double y1 = y * cx - z * sx, z1 = y * sx + z * cx, x1 = x;
        double cy = Math.cos(yr), sy = Math.sin(yr);
        double x2 = x1 * cy + z1 * sy, z2 = -x1 * sy + z1 * cy, y2 = y1;
        double cz = Math.cos(zr), sz = Math.sin(zr);
        double x3 = x2 * cz - y2 * sz, y3 = x2 * sz + y2 * cz;
        return new double[]{x3, y3, z2};
    }
}
