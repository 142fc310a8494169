/*
 * Scheduling and flight geometry for three missile kinds: a six-missile back salvo, a two-tube
 * shoulder pod and one or two arm launchers. launchTick, count and armSide set when each missile
 * fires, how many there are and which arm each one uses. The flight-time helpers give each missile
 * a duration. toWorld maps player-model mount points into world space, and the socket and muzzle
 * helpers build on it. path and podPath pick cubic Bezier control points that bezier evaluates,
 * while ease and podEase reshape the progress fed in as t. No mutable state is kept; the out and
 * tan arrays belong to the caller.
 */
package dev.brivilia.ironman43.weapons;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.phys.Vec3;

public final class IronManMissiles43 {
    private IronManMissiles43() {
    }

    /**
     * Key of type ResourceKey<DamageType>, built from the literal namespace and path given here,
     * so missile hits can be tagged with their own damage type.
     */
    public static final ResourceKey<DamageType> MISSILE_DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, new ResourceLocation("brivilia", "nano_missile"));

    /**
     * Kind selectors. In launchTick and count, KIND_ALL and any unknown value take the back-salvo
     * branch.
     */
    public static final int KIND_BACK = 1;
    public static final int KIND_SHOULDER = 2;
    public static final int KIND_ARM = 3;
    public static final int KIND_ALL = 4;

    // Back salvo: six missiles, launched in pairs after the deploy phase (see launchTick).
    public static final int COUNT = 6;
    /**
     * Back missiles fire in pairs from DEPLOY_T, PAIR_GAP_T apart, so launches land on 8, 10 and
     * 12.
     */
    public static final int DEPLOY_T = 8;
    public static final int FIRE_T = 8;
    public static final int PAIR_GAP_T = 2;
    public static final int SOCKET_HOLD_T = 10;
    public static final int SOCKET_MELT_T = 7;
    public static final int SALVO_LIFE_T = 140;
    public static final double RANGE = 64.0D;
    public static final float FLIGHT_MIN_S = 0.95f;
    public static final float FLIGHT_MAX_S = 2.4f;
    public static final float DAMAGE = 6.0f;
    public static final float DAMAGE_PVP = 1.0f;
    public static final float BLAST_R = 2.5f;
    public static final float ENERGY = 15.0f;
    public static final int COOLDOWN_T = 100;

    // Launcher sockets in model space: position (x, y, z) followed by barrel axis (x, y, z).
    public static final float[][] LAUNCHERS = {
            {-1.15f, 1.75f, 2.385f, -0.26f, -0.58f, 0.77f},
            {1.15f, 1.75f, 2.385f, 0.26f, -0.58f, 0.77f},
            {-1.50f, 3.35f, 2.342f, -0.46f, -0.38f, 0.80f},
            {1.50f, 3.35f, 2.342f, 0.46f, -0.38f, 0.80f},
            {-3.30f, 4.55f, 2.179f, -0.76f, -0.26f, 0.60f},
            {3.30f, 4.55f, 2.179f, 0.76f, -0.26f, 0.60f},
    };
    // Socket normals, one per launcher.
    public static final float[][] SOCKET_N = {
            {-0.03f, -0.06f, 1.0f}, {0.03f, -0.06f, 1.0f}, { -0.21f, 0.01f, 0.98f}, {0.21f, 0.01f, 0.98f}, { -0.11f, 0.0f, 0.99f}, {0.11f, 0.0f, 0.99f}
    };
    public static final float TIP = 2.0f;

    // Shoulder pod timeline.
    public static final int SH_COUNT = 2;
    /**
     * Shoulder tubes fire at SH_FIRE_T and SH_FIRE_T + SH_GAP_T, which is 10 and 12. The other
     * ticks are not read in this class.
     */
    public static final int SH_UP_T = 3;
    public static final int SH_TIP_T = 7;
    public static final int SH_AIM_T = 9;
    public static final int SH_FIRE_T = 10;
    public static final int SH_GAP_T = 2;
    public static final int SH_FOLD_T = 15;
    public static final int SH_GONE_T = 23;
    public static final float SH_ENERGY = 6.0f;
    public static final int SH_COOLDOWN_T = 60;

    public static final float SH_SPEED = 24.0f;
    public static final float ARM_SPEED = 28.0f;
    public static final float POD_FLIGHT_MIN_S = 0.22f;
    public static final float POD_FLIGHT_MAX_S = 1.80f;

    /**
     * LAUNCHERS lists mirrored left/right pairs, so i / 2 fires both sockets of a pair on the same
     * tick: i = 4 or 5 gives 8 + 2*2 = 12.
     */
    public static int launchTick(int i) {
        return DEPLOY_T + PAIR_GAP_T * (i / 2);
    }

    /**
     * Arm missiles all fire together at ARM_FIRE_T. That constant is declared lower down, which
     * Java allows for a compile-time constant.
     */
    public static int launchTick(int kind, int i) {
        return kind == KIND_SHOULDER ? SH_FIRE_T + i * SH_GAP_T
                : kind == KIND_ARM ? ARM_FIRE_T : launchTick(i);
    }

    /**
     * Bits 0 and 1 of arms each stand for one arm, so arms = 3 gives 2 missiles and arms = 2 gives
     * 1. Higher bits are ignored.
     */
    public static int count(int kind, int arms) {
        return kind == KIND_SHOULDER ? SH_COUNT
                : kind == KIND_ARM ? Integer.bitCount(arms & 3) : COUNT;
    }

    /**
     * With both arm bits set, missile i uses side i. Otherwise every missile uses side 1 if bit 1
     * is set, else side 0, including when arms is 0.
     */
    public static int armSide(int arms, int i) {
        return (arms & 3) == 3 ? i : (arms & 2) != 0 ? 1 : 0;
    }

    /**
     * Per-missile flight time: +0.05s per pair and a seeded spread so the six trails never move in
     * lockstep, then clamped.
     */
    public static float flight(float base, int seed, int i) {
        // Each pair adds 0.05 s. A hash of 0.5 adds no spread, and each 0.1 away from it shifts
        // the time by 0.016 s.
        float s = base + 0.05f * (i / 2) + 0.16f * (IronManWeapons43.hash(seed, 31 + i) - 0.5f);
        // The cap is FLIGHT_MAX_S + 0.2 = 2.6 s, above baseFlight's 2.4 s cap, so the spread can
        // still lengthen a missile whose base is already at the maximum.
        return Math.max(FLIGHT_MIN_S, Math.min(FLIGHT_MAX_S + 0.2f, s));
    }

    public static float baseFlight(double dist) {
        // 30 blocks gives 0.62 + 1.0 = 1.62 s. Short range is floored at 0.95 s, and the 2.4 s cap
        // is reached at 53.4 blocks, below RANGE.
        return (float) Math.max(FLIGHT_MIN_S, Math.min(FLIGHT_MAX_S, 0.62D + dist / 30.0D));
    }

    /** Flight time of a shoulder or arm missile: distance over its speed, clamped. */
    public static float podFlight(int kind, double dist) {
        float speed = kind == IronManMissiles43.KIND_ARM ? ARM_SPEED : SH_SPEED;
        // At 12 blocks, a shoulder missile takes 12/24 = 0.5 s and an arm missile 12/28 ≈ 0.43 s.
        // At 3 blocks the 0.125 s result is raised to 0.22 s.
        return (float) Math.max(POD_FLIGHT_MIN_S, Math.min(POD_FLIGHT_MAX_S, dist / speed));
    }

    // Body-locked mount frame: player model units -> blocks, rotated by body yaw, then shifted to world.
    public static final double MODEL_SCALE = 0.9375D;
    public static final double NECK_Y = 1.4071874999999998D;
    public static final double NECK_Y_CROUCH = 1.17D;

    /** World position of launcher {@code i}. */
    public static Vec3 socketWorld(int i, Vec3 feet, float bodyYawDeg, double poseNeckY) {
        // i must be 0 to 5, or the array lookup throws.
        float[] l = LAUNCHERS[i];
        return toWorld(l[0], l[1], l[2], feet, bodyYawDeg, poseNeckY, false);
    }

    /** Normalized world direction of launcher {@code i}'s barrel axis. */
    public static Vec3 axisWorld(int i, float bodyYawDeg) {
        float[] l = LAUNCHERS[i];
        // dir = true skips the feet and neck offsets, so only the barrel axis is rotated.
        return toWorld(l[3], l[4], l[5], Vec3.f_82478_, bodyYawDeg, 0.0D, true).m_82541_();
    }

    public static Vec3 toWorld(double x, double y, double z, Vec3 feet, float bodyYawDeg, double poseNeckY,
            boolean dir) {
        // k = 0.9375/16 = 0.05859375 blocks per model unit.
        double k = MODEL_SCALE / 16.0D;
        double yaw = Math.toRadians(bodyYawDeg);
        double s = Math.sin(yaw);
        double c = Math.cos(yaw);
        double lx = -x * k, ly = -y * k, lz = -z * k; // scaled, negated model axes
        // Horizontal rotation by body yaw. At yaw 0, wx = x*k and wz = -z*k, so launcher 0's x of
        // -1.15 ends up at -0.067. Vertically, ly = -y*k, so larger model y sits lower below the
        // neck height.
        double wx = -s * lz - c * lx;
        double wz = c * lz - s * lx;
        return dir ? new Vec3(wx, ly, wz)
                : new Vec3(feet.f_82479_ + wx, feet.f_82480_ + poseNeckY + ly, feet.f_82481_ + wz);
    }

    // Shoulder pod mount, relative to the arm pivot.
    public static final float[] SH_MOUNT = {0.40f, -1.91f, 0.25f};
    public static final float POD_L = 1.55f, POD_H = 0.82f;
    public static final float POD_POST_H = 0.22f;
    public static final float POD_BORE_X = 0.32f;

    // Arm launcher timeline.
    public static final int ARM_UP_T = 3, ARM_FIRE_T = 6, ARM_HOLD_T = 13, ARM_GONE_T = 18;
    public static final float ARM_ENERGY = 4.0f;
    public static final int ARM_COOLDOWN_T = 40;
    public static final float[] ARM_MOUTH = {-1, 8.05f, -1.15f};
    public static final float TUBE_Z = 0.52f, TUBE_SET = 0.04f;
    public static final float POD_DAMAGE = 6.0f;
    public static final float POD_DAMAGE_PVP = 1.0f;
    public static final float POD_BLAST_R = 2.5f;
    public static final float ARM_DAMAGE = 7.0f;
    public static final float ARM_DAMAGE_PVP = 1.2f;
    public static final float ARM_BLAST_R = 3.0f;

    /**
     * body = true scatters a point over a disc of up to radius*0.35 at 0.30 + 0.60*c of height.
     * Otherwise the point lies on a ground ring 0.1 up: index sets a 60° sector, a adds up to 0.8
     * of a sector, and the radius is 0.6 + 1.3*b. In that branch radius and height are ignored.
     */
    public static Vec3 strikeOffset(int index, int seed, double radius, double height, boolean body) {
        float a = IronManWeapons43.hash(seed, 101 + index), b = IronManWeapons43.hash(seed, 211 + index),
                c = IronManWeapons43.hash(seed, 307 + index);
        if (body) {
            double ang = a * Math.PI * 2, r = radius * 0.35 * b;
            return new Vec3(Math.cos(ang) * r, height * (0.30 + 0.60 * c), Math.sin(ang) * r);
        }
        double ang = (index + a * 0.8D) * Math.PI * 2 / 6.0D, r = 0.60D + 1.30D * b;
        return new Vec3(Math.cos(ang) * r, 0.10D, Math.sin(ang) * r);
    }

    /**
     * World muzzle of shoulder tube {@code i}: the pod mount on the right arm, lifted, pushed along
     * {@code aim} and shifted sideways to the tube's bore.
     */
    public static Vec3 shoulderMuzzle(int i, Vec3 feet, float bodyYawDeg, double poseNeckY, Vec3 aim) {
        double armX = 4.7957;
        double slim = 0.82;
        // The model-space mount works out to x = 4.7957 + 0.82*0.40 ≈ 5.124, y = 2.0 - 1.91 = 0.09
        // and z = 0.82*0.25 = 0.205.
        Vec3 mount = toWorld(armX + slim * SH_MOUNT[0], 2.0 + SH_MOUNT[1], slim * SH_MOUNT[2], feet, bodyYawDeg,
                poseNeckY, false);
        double k = MODEL_SCALE / 16.0;
        // Horizontal sideways direction relative to the aim; falls back to +X when aiming straight up/down.
        Vec3 side = new Vec3(-aim.f_82481_, 0.0, aim.f_82479_);
        side = side.m_82556_() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        // Relative to the mount, the muzzle is lifted 0.589*k ≈ 0.035 blocks, pushed 1.1625*k ≈
        // 0.068 along aim and offset ±0.32*k ≈ 0.019 sideways. Tube 0 goes toward -side and tube 1
        // toward +side.
        return mount.m_82520_(0.0, 0.5889999955892563 * k, 0.0).m_82549_(aim.m_82490_(1.1624999642372131 * k))
                .m_82549_(side.m_82490_((i == 0 ? -POD_BORE_X : POD_BORE_X) * k));
    }

    /**
     * World muzzle of the arm launcher on {@code side}: the arm pivot pushed along {@code axisWorld}
     * and offset perpendicular to it, toward world up.
     */
    public static Vec3 armMuzzle(int side, Vec3 feet, float bodyYawDeg, double poseNeckY, Vec3 axisWorld) {
        // The pivot x sign follows side: side 0 uses -4.7957 and side 1 uses +4.7957.
        Vec3 axis = toWorld(side == 0 ? -4.7957 : 4.7957, 2.0, 0.0, feet, bodyYawDeg, poseNeckY, false);
        double k = MODEL_SCALE / 16.0;
        // World up with its component along the aim removed; falls back to up when aiming vertically.
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 right = up.m_82546_(axisWorld.m_82490_(up.m_82526_(axisWorld)));
        right = right.m_82556_() < 1.0E-6 ? up : right.m_82541_();
        // The mouth sits 8.05*k ≈ 0.47 blocks along the axis and (1.15*0.82 + 0.52)*k ≈ 0.086
        // along right.
        return axis.m_82549_(axisWorld.m_82490_(ARM_MOUTH[1] * k))
                .m_82549_(right.m_82490_((-ARM_MOUTH[2] * 0.82 + TUBE_Z) * k));
    }

    // Cubic Bezier flight path of back-salvo missile i: lofted out of the socket, curving down onto the target.
    public static void path(int i, int seed, Vec3 s, Vec3 aim, Vec3 right, Vec3 d, double t, double[] out,
            double[] tan) {
        double chord = d.m_82554_(s);
        // span grows with distance and stops at 12.2 blocks from about 41 blocks of chord. At
        // chord 20 it is 3.2 + 4.4 = 7.6.
        double span = 3.2D + Math.min(9.0D, chord * 0.22D), jitter = IronManWeapons43.hash(seed, 7 + i),
                arc = IronManWeapons43.hash(seed, 13 + i);
        // (gx, gz) is the horizontal aim with 70% of its part along right taken away.
        double negLateral = -(aim.f_82479_ * right.f_82479_ + aim.f_82481_ * right.f_82481_), gx = aim.f_82479_ + right.f_82479_ * negLateral * 0.70D, gz = aim.f_82481_ + right.f_82481_ * negLateral * 0.70D;
        // The first control point lifts 1.6 to 2.8 blocks above the aimed span. For the second,
        // even i gives side = -1 and odd i gives +1, matching the mirrored launcher pairs, so each
        // pair arcs apart.
        double x1 = s.f_82479_ + gx * span, y1 = s.f_82480_ + aim.f_82480_ * span + 1.6D + 1.2D * jitter, z1 = s.f_82481_ + gz * span, side = i % 2 == 0 ? -1.0D : 1.0D, wing = 0.45D + 0.5D * arc,
                nx = -right.f_82481_, nz = right.f_82479_, sx = nx * side * wing - right.f_82479_ * 0.35D, sy = 0.95D, sz = nz * side * wing - right.f_82481_ * 0.35D, sn = Math.sqrt(sx * sx + sy * sy + sz * sz), back = 2.4D + Math.min(10.0D, chord * 0.32D);
        // sy is 0.95, so sn is never zero and the missile comes in from above, back blocks out. At
        // chord 20, back = 2.4 + 6.4 = 8.8.
        double x2 = d.f_82479_ + sx / sn * back, y2 = d.f_82480_ + sy / sn * back, z2 = d.f_82481_ + sz / sn * back;
        bezier(s.f_82479_, s.f_82480_, s.f_82481_, x1, y1, z1, x2, y2, z2, d, t, out, tan, aim);
    }

    // Flatter Bezier path for shoulder and arm missiles, leaving along aim with a slight rise before the end.
    public static void podPath(Vec3 start, Vec3 aim, Vec3 end, double t, double[] out, double[] tan) {
        double d = end.m_82554_(start);
        // At d = 10, the first control point is start + 3.2·aim. The second sits 30% of the way
        // from end toward the first, raised 0.5 blocks.
        double cx = start.f_82479_ + aim.f_82479_ * d * 0.32D, cy = start.f_82480_ + aim.f_82480_ * d * 0.32D, cz = start.f_82481_ + aim.f_82481_ * d * 0.32D, bx = end.f_82479_ + (cx - end.f_82479_) * 0.30D, by = end.f_82480_ + (cy - end.f_82480_) * 0.30D + d * 0.05D, bz = end.f_82481_ + (cz - end.f_82481_) * 0.30D;
        bezier(start.f_82479_, start.f_82480_, start.f_82481_, cx, cy, cz, bx, by, bz, end, t, out, tan, aim);
    }

    static void bezier(double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2,
            double z2, Vec3 end, double t, double[] out, double[] tan, Vec3 aim) {
        // The Bernstein weights sum to 1, so t = 0 gives the start point and t = 1 gives end.
        double m = 1.0D - t, a = m * m * m, b = 3.0D * m * m * t, c = 3.0D * m * t * t, e = t * t * t;
        out[0] = a * x0 + b * x1 + c * x2 + e * end.f_82479_;
        out[1] = a * y0 + b * y1 + c * y2 + e * end.f_82480_;
        out[2] = a * z0 + b * z1 + c * z2 + e * end.f_82481_;
        // Passing null for tan skips the derivative. out must hold at least 3 entries.
        if (tan != null) {
            double pa = -3.0D * m * m, pb = 3.0D * m * m - 6.0D * m * t, pc = 6.0D * m * t - 3.0D * t * t, pe = 3.0D * t * t;
            double dx = pa * x0 + pb * x1 + pc * x2 + pe * end.f_82479_, dy = pa * y0 + pb * y1 + pc * y2 + pe * end.f_82480_, dz = pa * z0 + pb * z1 + pc * z2 + pe * end.f_82481_,
                    tl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The derivative vanishes when the control points coincide, for example when start
            // equals end, so aim serves as the heading.
            if (tl < 1.0E-6D) {
                tan[0] = aim.f_82479_;
                tan[1] = aim.f_82480_;
                tan[2] = aim.f_82481_;
            } else {
                tan[0] = dx / tl;
                tan[1] = dy / tl;
                tan[2] = dz / tl;
            }
        }
    }

    public static double ease(double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));
        // The first 35% of t eases out to 0.3 and the rest rises as a 1.55 power to 0.7. Both
        // slopes are zero at t = 0.35, so the missile hangs briefly before tracking. For example t
        // = 0.675 gives 0.3 + 0.7*0.5^1.55 ≈ 0.54.
        double launch = 1.0D - Math.pow(1.0D - Math.min(1.0D, t / 0.35D), 2.0D), loft = 0.3D * launch,
                track = t <= 0.35D ? 0.0D : 0.7D * Math.pow((t - 0.35D) / 0.65D, 1.55D);
        return Math.min(1.0D, loft + track);
    }

    public static double podEase(double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));
        // This maps 0 to 0 and 1 to 1, and t = 0.5 gives 0.41 + 0.135 = 0.545. It starts with
        // slope 1.18 and ends with slope 0.82.
        return Math.min(1.0D, t * 0.82D + 0.18D * (1.0D - (1.0D - t) * (1.0D - t)));
    }

}
