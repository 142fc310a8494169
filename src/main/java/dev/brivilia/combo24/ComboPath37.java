/*
 * Computes where the caster and the target stand at each time value of the combo, laid out in a
 * frame built from the anchor point and the yaw. The constructor turns the yaw into a forward
 * vector (fx, fz) and precomputes the dive geometry from the target's eye height, height and
 * width. target(t) moves the target up, along two 50-unit forward legs and then down through the
 * throw. grip(t) adds the tilted body offset to that position. casterPath(t) follows its own
 * schedule, hangs from grip(t) between 95 and 117, then parks beside the landing point. caster(t)
 * eases in from the start position.
 */
package dev.brivilia.combo24;

import net.minecraft.world.phys.Vec3;

/** Timed caster and target positions for the combo, relative to the anchor and facing. */
public final class ComboPath37 {
    public static final int LAUNCH_START = 23;
    public static final int LAUNCH_END = 28;
    public static final int DASH_START = 84;
    public static final double SPIN_START = 86.5;
    public static final double SPIN_END = 90.0;
    public static final double LIFT = 1.6;
    public static final int CASTER_RISE_END = 127;
    /**
     * Negative tilts lean the body forward; casterTilt and victimTilt scale these by their dive
     * progress.
     */
    private static final double CASTER_DIVE_TILT = -1.1344640137963142;
    private static final double VICTIM_DIVE_TILT = -Math.PI / 2.0;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float altitude;
    public final double eye;
    public final double height;
    public final double impactY;
    public final double startX;
    public final double startY;
    public final double startZ;
    public final boolean air;
    public final double width;
    public final double extra;
    public final double strikeLift;
    private final double fx;
    private final double fz;
    private final double headAtFullDive;
    private final double fullDiveHeadBottom;
    private final double fullDiveShoulder;
    private final double beginTravel;

    public ComboPath37(
            double x,
            double y,
            double z,
            float yaw,
            float altitude,
            double eye,
            double height,
            double impactY,
            double startX,
            double startY,
            double startZ,
            boolean air) {
        // A default width of 0.6 makes extra zero, so callers without a width get the base depth
        // of 0.25.
        this(x, y, z, yaw, altitude, eye, height, 0.6, impactY, startX, startY, startZ, air);
    }

    public ComboPath37(
            double x,
            double y,
            double z,
            float yaw,
            float altitude,
            double eye,
            double height,
            double width,
            double impactY,
            double startX,
            double startY,
            double startZ,
            boolean air) {
        this.width = width;
        // Extra half-width beyond 0.3: width 0.6 gives 0, width 1.0 gives 0.2; it pushes the
        // caster farther out so wider targets are not overlapped.
        extra = Math.max(0.0, width * 0.5 - 0.3);
        // Raises the strike height for tall targets: height 1.8 gives max(0, 1.08 - 1.2) = 0,
        // height 3.0 gives 0.6.
        strikeLift = Math.max(0.0, height * 0.6 - 1.2);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        // Only the magnitude is kept, so an altitude passed with a negative sign still lifts the
        // target upward.
        this.altitude = Math.abs(altitude);
        this.eye = eye;
        this.height = height;
        this.impactY = impactY;
        this.startX = startX;
        this.startY = startY;
        this.startZ = startZ;
        this.air = air;
        double r = Math.toRadians(yaw);
        // At yaw 0 forward is +z (fx 0, fz 1); at yaw 90 it is -x.
        fx = -Math.sin(r);
        fz = Math.cos(r);
        double depth = depth();
        // With the victim tilt at -PI/2 the cosine is effectively zero and the sine is -1, so this
        // reduces to height/2 - depth, for example 0.9 - 0.25 = 0.65 at height 1.8.
        fullDiveHeadBottom = height * 0.5 + (eye - height * 0.5) * Math.cos(VICTIM_DIVE_TILT)
                - depth * (Math.abs(Math.cos(VICTIM_DIVE_TILT)) + Math.abs(Math.sin(VICTIM_DIVE_TILT)));
        // Reduces to 2 * depth, for example 0.5, which is the grip height grip(t) yields at full
        // dive once targetVisualDrop removes fullDiveHeadBottom.
        headAtFullDive = height * 0.5 + (eye - height * 0.5) * Math.cos(VICTIM_DIVE_TILT)
                - depth * Math.sin(VICTIM_DIVE_TILT)
                - fullDiveHeadBottom;
        fullDiveShoulder = 0.9 + 0.39 * Math.cos(CASTER_DIVE_TILT) - 0.25;
        // Reduces to -(eye - height/2), for example -0.72 for eye 1.62 and height 1.8.
        double tailDrop = (eye - height * 0.5) * Math.sin(VICTIM_DIVE_TILT)
                + depth * Math.cos(VICTIM_DIVE_TILT);
        // 52 is the target's forward travel after a full throw (100 - 48 in target). Subtracting
        // 0.39 times the sine of the negative caster tilt adds distance.
        beginTravel = 52.0 + tailDrop - 0.39 * Math.sin(CASTER_DIVE_TILT);
    }

    public double depth() {
        return 0.25 + extra;
    }

    public static ComboPath37 of(Combo24Net.State s) {
        return new ComboPath37(
                s.anchorX(),
                s.anchorY(),
                s.anchorZ(),
                s.yaw(),
                s.altitude(),
                s.targetEyeHeight(),
                s.targetHeight(),
                s.targetWidth(),
                s.impactY(),
                s.casterStartX(),
                s.casterStartY(),
                s.casterStartZ(),
                s.air35());
    }

    public static double seg(double t, double a, double b) {
        // Clamped linear fraction of t between a and b: seg(25, 23, 28) = 0.4. Every call in this
        // class passes b greater than a.
        return Math.max(0.0, Math.min(1.0, (t - a) / (b - a)));
    }

    public static double smooth(double t, double a, double b) {
        double u = seg(t, a, b);
        // Smoothstep easing of that fraction: u 0.4 gives 0.16 * 2.2 = 0.352, and u 0.5 gives 0.5.
        return u * u * (3.0 - 2.0 * u);
    }

    public static double outCubic(double u) {
        double v = 1.0 - u;
        return 1.0 - v * v * v;
    }

    public double sceneWeight(double t) {
        return smooth(t, LAUNCH_START, LAUNCH_END);
    }

    public double dash(double t) {
        // In the air the dash waits until 87 and finishes at 89. On the ground it eases over 84 to
        // 89.
        return air ? Combo24Math.progress(t, DASH_START + 3, DASH_START + 5) : smooth(t, DASH_START, DASH_START + 5);
    }

    public double spin(double t) {
        return air
                ? Combo24Math.progress(t, DASH_START + 3, DASH_START + 5)
                : smooth(t, SPIN_START, SPIN_END);
    }

    public double lift(double t) {
        // Ground only: rises to LIFT by 100.5, starts falling at 101 and is back to zero by 105.5;
        // at t = 100.5 this is 1.6 * 1 * (1 - 0) = 1.6.
        return air || t < 95.0 || t >= 106.0 ? 0.0 : LIFT * smooth(t, 95.0, 100.5) * (1.0 - smooth(t, 101.0, 105.5));
    }

    public static double throwProgress(double t) {
        return Combo24Math.throwProgress(t);
    }

    public double victimDive(double t) {
        return Combo24Math.progress(t, 101, 107);
    }

    public double casterDive(double t) {
        // Tilts over 101 to 107 and eases back upright over 117 to 127.
        return Combo24Math.progress(t, 101, 107) * (1.0 - smooth(t, 117.0, 127.0));
    }

    public double victimTilt(double t) {
        return VICTIM_DIVE_TILT * victimDive(t);
    }

    public double casterTilt(double t) {
        return CASTER_DIVE_TILT * casterDive(t);
    }

    public double casterVisualDrop(double t) {
        return 0.25 * casterDive(t);
    }

    public double targetVisualDrop(double t) {
        return fullDiveHeadBottom * victimDive(t);
    }

    public float casterYaw(double t) {
        // A full spin adds 180 degrees, turning the caster to face back along the path.
        return yaw + (float) (180.0 * spin(t));
    }

    public Vec3 forward() {
        return new Vec3(fx, 0.0, fz);
    }

    public Vec3 target(double t) {
        // Rises by altitude over 12 to 28; from 101 on this is replaced by a fall from the raised
        // height to impactY weighted by the throw progress.
        double h = y + altitude * Combo24Math.progress(t, 12, 28);
        double tp = throwProgress(t);
        if (t >= 101.0) {
            h = y + altitude + (impactY - y - altitude) * tp;
        }
        h += lift(t);
        // Two 50-unit legs put the target 100 ahead, and a full throw pulls it back 48, landing at
        // 52.
        double travel = 50.0 * (Combo24Math.progress(t, 40, 58) + Combo24Math.progress(t, 69, 87)) - 48.0 * tp;
        return local(h, travel, 0.0);
    }

    public Vec3 casterPath(double t) {
        double approach = Combo24Math.progress(t, 58, 66);
        double dashAmount = dash(t);
        double scene = sceneWeight(t);
        // Starts 0.9 + extra behind the anchor and follows the target's legs. The dash adds 1.52 +
        // 2 * extra beyond them so the caster ends ahead of a target of any width.
        double travel = -0.9 - extra + 0.08 * scene + 50.0 * (approach + dashAmount)
                + (1.52 + 2.0 * extra) * dashAmount
                + punchLunge(t);
        double side = 0.0;
        double feet = y + (altitude + strikeLift) * scene + (eye - 1.22 - strikeLift) * Combo24Math.progress(t, 87, 95);
        // From 89 the forward position is pinned at 100.7 + extra regardless of the easing terms.
        if (t >= 89.0) {
            travel = 100.7 + extra;
        }
        // While grabbing, the caster is placed from the target's grip point rather than from its
        // own schedule.
        if (t >= 95.0 && t < 117.0) {
            var grip = grip(t);
            double dive = Combo24Math.progress(t, 101, 107);
            double tilt = casterTilt(t);
            double hx0 = -0.21296874999999998;
            double hy0 = -0.07;
            double hz0 = -0.45;
            double hx1 = 0.38703125000000005;
            double hy1 = headAtFullDive - 0.005 - fullDiveShoulder;
            // Blends the hand offset from its start vector to its full-dive vector. The forward
            // component drops to zero by the end of the dive.
            double bx = hx0 * (1.0 - dive) + hx1 * dive;
            double by = hy0 * (1.0 - dive) + hy1 * dive;
            double bz = hz0 * (1.0 - dive);
            double len0 = Math.sqrt(hx0 * hx0 + hy0 * hy0 + hz0 * hz0);
            double len1 = Math.sqrt(hx1 * hx1 + hy1 * hy1);
            double len = len0 * (1.0 - dive) + len1 * dive;
            double blen = Math.sqrt(bx * bx + by * by + bz * bz);
            // Rescales the blended vector to the blended length so the arm does not shorten
            // midway. A near-zero vector gets scale 0 instead of a division by zero.
            double k = blen < 1e-9 ? 0.0 : len / blen;
            bx *= k;
            by *= k;
            bz *= k;
            double up = 0.9 + 0.39 * Math.cos(tilt) - casterVisualDrop(t) + by;
            double ahead = 0.39 * Math.sin(tilt) + bz;
            double right = 0.29296875 + bx;
            double px = grip.f_82479_ - fx * ahead - fz * right;
            double pz = grip.f_82481_ - fz * ahead + fx * right;
            // The height is clamped so the caster never drops below impactY + 0.005.
            return new Vec3(px, Math.max(impactY + 0.005, grip.f_82480_ - up), pz);
        }
        if (t >= 117.0) {
            if (air) {
                // After the grab the caster stands beside the landing point at beginTravel, offset
                // sideways by -0.6 - extra; on the ground it is raised 0.005.
                return local(impactY, beginTravel, -0.6 - extra);
            }
            return local(impactY + 0.005, beginTravel, -0.6 - extra);
        }
        return local(feet, travel, side);
    }

    public Vec3 caster(double t) {
        Vec3 p = casterPath(t);
        // Blends from the caster's recorded start toward the scripted path over 0 to 8, so the
        // combo begins where the caster actually was.
        double blend = Combo24Math.progress(t, 0, 8);
        return new Vec3(startX + (p.f_82479_ - startX) * blend, startY + (p.f_82480_ - startY) * blend,
                startZ + (p.f_82481_ - startZ) * blend);
    }

    public Vec3 grip(double t) {
        Vec3 p = target(t);
        double tilt = victimTilt(t);
        double half = eye - height * 0.5;
        double back = depth();
        // With zero tilt this gives up = eye and ahead = depth, the head just in front of the
        // target; at full dive it reaches headAtFullDive above the feet.
        double up = height * 0.5 + half * Math.cos(tilt) - back * Math.sin(tilt) - targetVisualDrop(t);
        double ahead = half * Math.sin(tilt) + back * Math.cos(tilt);
        // The 0.08 term shifts the grip slightly sideways in the forward frame.
        return new Vec3(p.f_82479_ + fx * ahead + fz * 0.08, p.f_82480_ + up, p.f_82481_ + fz * ahead - fx * 0.08);
    }

    public Vec3 impact() {
        return target(117.0);
    }

    private static double punchLunge(double t) {
        // Three short forward jabs of 0.37, 0.29 and 0.29 that each rise and then fall back to
        // zero.
        return 0.37 * Combo24Math.progress(t, 8, 12) * (1.0 - Combo24Math.progress(t, 14, 20))
                + 0.29 * Combo24Math.progress(t, 36, 40) * (1.0 - Combo24Math.progress(t, 42, 48))
                + 0.29 * Combo24Math.progress(t, 66, 69) * (1.0 - Combo24Math.progress(t, 71, 77));
    }

    private Vec3 local(double h, double travel, double side) {
        // Maps forward travel and sideways offset into world coordinates: at yaw 0, travel moves
        // along +z and side along +x.
        return new Vec3(x + fx * travel + fz * side, h, z + fz * travel - fx * side);
    }
}
