/*
 * Turns positions in the body model's pixel space, where +Y points down, into world coordinates
 * around a player's feet, turned by body yaw and scaled by SCALE. feet gives the anchor, point and
 * dir map offsets and directions from it, and soleHeight runs sole over the four corners of a foot
 * to find its lowest height for a set of joint angles.
 */
package dev.brivilia.ironman43.unibeam.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class UniBody43 {
    /**
     * 1.5 / 1.6 is 0.9375, so 16 model pixels span 0.9375 blocks in both point and sole.
     */
    public static final float SCALE = 1.5f / 1.6f;
    static final float PIVOT = 0.7f;
    static final float RIGHT_X = -1.9f;
    static final float LEFT_X = 1.9f;

    private UniBody43() {}

    public static Vec3 feet(Player who, float pt) {
        Vec3 e = who.m_20318_(pt);
        if (who.m_6047_()) {
            e = e.m_82520_(0.0, -0.125, 0.0); // sneaking lowers the body
        }
        return e;
    }

    /**
     * Yaw gives a forward pair (fx, fz) and a right pair (rx, rz), and the negated, scaled x and z
     * are summed along them. Height ignores yaw: y 0 lands 1.501 × 0.9375 ≈ 1.407 above the feet,
     * and y 16 lands about 0.470 above them.
     */
    public static Vec3 point(Vec3 feet, float bodyYawDeg, double x, double y, double z) {
        float yaw = bodyYawDeg * 0.017453292f;
        double fx = -Mth.m_14031_(yaw);
        double fz = (double) Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        double px = -x * (SCALE / 16.0);
        double py = (1.501 - y / 16.0) * SCALE; // model-space +Y points down
        double pz = -z * (SCALE / 16.0);
        return new Vec3(feet.f_82479_ + rx * px + fx * pz, feet.f_82480_ + py, feet.f_82481_ + rz * px + fz * pz);
    }

    /**
     * Uses the same yaw basis as point but with no scale or offset, so it maps a direction rather
     * than a position; y is only negated.
     */
    public static Vec3 dir(float bodyYawDeg, double x, double y, double z) {
        float yaw = bodyYawDeg * 0.017453292f;
        double fx = -Mth.m_14031_(yaw);
        double fz = (double) Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        return new Vec3(rx * -x + fx * -z, -y, rz * -x + fz * -z);
    }

    /**
     * The lowest of the corners at x ±2 and z ±2 decides the result, so any corner dipping down
     * lowers the whole sole.
     */
    public static float soleHeight(float pitchRad, float yawRad, float rollRad, float kneeRad, float influence) {
        float min = Float.MAX_VALUE;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) { // the four corners of the sole
                float y = sole(0f, 2f * sx, 2f * sz, pitchRad, yawRad, rollRad, kneeRad, influence)[0];
                min = Math.min(min, y);
            }
        }
        return min;
    }

    static float[] sole(float px, float x, float z, float pr, float yr, float rr, float kr, float influence) {
        // leg in model space, +Y down; knee, then pitch, yaw and roll
        float ck = Mth.m_14089_(kr), sk = Mth.m_14031_(kr);
        float y = (4f + 2f) * ck - z * sk + 6f;
        float zl = (4f + 2f) * sk + z * ck;
        float cp = Mth.m_14089_(pr), sp = Mth.m_14031_(pr);
        float y2 = y * cp - zl * sp;
        float z2 = y * sp + zl * cp;
        float cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr);
        float x3 = x * cy + z2 * sy;
        float z3 = -x * sy + z2 * cy;
        float cr = Mth.m_14089_(rr), sr = Mth.m_14031_(rr);
        float xp = x3 * cr - y2 * sr;
        float yp = x3 * sr + y2 * cr;
        // to world units, then lean about the pivot height
        float px2 = -SCALE * (px + xp) / 16f;
        // When the rotations leave the point unchanged, yp is 12 and this gives -SCALE × (1.5 −
        // 1.501), about 0.0009.
        float py2 = -SCALE * ((yp + 12f) / 16f - 1.501f);
        float pz2 = SCALE * (z3 + 0.1f) / 16f;
        float cl = Mth.m_14089_(influence), sl = Mth.m_14031_(influence);
        float py3 = (py2 - PIVOT) * cl - pz2 * sl + PIVOT;
        float pz3 = (py2 - PIVOT) * sl + pz2 * cl;
        // The order is height, forward offset, then side offset, not x, y, z; soleHeight reads
        // only index 0.
        return new float[] { py3, pz3, px2 };
    }
}
