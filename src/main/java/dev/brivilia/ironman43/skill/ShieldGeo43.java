package dev.brivilia.ironman43.skill;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The shield projector's geometry — the ring is read from here.
 *
 * <p>Coordinates: {@code (x, y)} walk the ring ({@code x = 2θ} about the
 * ring's axis, {@code y} downward along the wall); the world point is
 * {@code axis + f·2cosθ + r·2sinθ + u·(0.940985 − y)} — unit angle so arc
 * length = {@code x}.
 */
public final class ShieldGeo43 {

    public static final double RING_SIDE = 0.25;
    public static final double RING_FWD = 0.55;
    public static final double FOOT_LIFT = 0.02;
    /** Ring drop below the eye when not standing on the feet height. */
    public static final double RING_BELOW_EYE = 0.304;
    public static final double GAP = 0.12;           // palm → ring face
    public static final double CURVE = 2.0;          // ring radius
    public static final double TILT_MAX = 0.43633230961859226;
    public static final double SHOULDER_DOWN = 0.33;
    public static final double SHOULDER_SIDE = 0.293;

    public Vec3 eye, f, r, u, flat, side;
    public Vec3 shoulder;
    /** Unit direction shoulder→palm. */
    public Vec3 arm;
    public Vec3 palm, center, axis;
    public double tilt;

    /** -1 when the shield is on the left hand, else 1. */
    public static int offSide(Player p) {
        // Any other hand value gives 1.
        return Repulsor43.shieldHand(p) == RepulsorMath43.LEFT ? -1 : 1;
    }

    /** Look direction from yaw and pitch, pitch clamped to ±50°. */
    public static Vec3 facing(float yawDeg, float pitchDeg) {
        // Converts degrees to radians after clamping to ±50°. Positive pitch looks down, hence the
        // negated sine for y.
        float pitch = Mth.m_14036_(pitchDeg, -50.0F, 50.0F) * 0.017453292F;
        float yaw = yawDeg * 0.017453292F;
        float cp = Mth.m_14089_(pitch);
        return new Vec3(-Mth.m_14031_(yaw) * cp, -Mth.m_14031_(pitch), Mth.m_14089_(yaw) * cp);
    }

    public static ShieldGeo43 of(Vec3 eye, double feetY, Vec3 facing, int sideSign) {
        ShieldGeo43 g = new ShieldGeo43();
        g.eye = eye;
        Vec3 up = new Vec3(0.0, 1.0, 0.0);

        // Horizontal basis; the side sign mirrors it left/right, tilt rotates
        // it about the right axis.
        Vec3 flat = new Vec3(facing.f_82479_, 0.0, facing.f_82481_);
        // Looking nearly straight up or down leaves no horizontal part, so +Z is used as the
        // forward direction.
        if (flat.m_82556_() < 1.0e-6) {
            flat = new Vec3(0.0, 0.0, 1.0);
        } else {
            flat = flat.m_82541_();
        }

        // Both inputs are unit and perpendicular, so the cross product is unit right; the
        // normalise only absorbs rounding.
        Vec3 right = flat.m_82537_(up).m_82541_();
        g.flat = flat;
        g.r = right;
        g.side = right.m_82490_(sideSign);

        double look = Math.asin(Mth.m_14008_(facing.m_82541_().f_82480_, -1.0, 1.0));
        // Only upward looks tilt the ring, up to TILT_MAX; level or downward looks give tilt 0.
        g.tilt = Mth.m_14008_(look, 0.0, TILT_MAX);
        double cosT = Math.cos(g.tilt);
        double sinT = Math.sin(g.tilt);

        // Rotates flat and up about the right axis by the tilt, so f and u stay unit and
        // perpendicular. At tilt 0, f = flat and u = up.
        g.f = flat.m_82490_(cosT).m_82549_(up.m_82490_(sinT));
        g.u = up.m_82490_(cosT).m_82546_(flat.m_82490_(sinT));

        // With the eye at least a block above the feet the ring sits at a fixed
        // height above the feet; otherwise just below the eye.
        double ringY = eye.f_82480_ - feetY >= 1.0
                ? feetY + FOOT_LIFT + 1.309015
                : eye.f_82480_ - RING_BELOW_EYE;
        // The side and forward offsets use the untilted horizontal basis.
        g.center = new Vec3(eye.f_82479_, ringY, eye.f_82481_)
                .m_82549_(g.side.m_82490_(RING_SIDE))
                .m_82549_(flat.m_82490_(RING_FWD));
        // The axis sits CURVE behind the center along f, so at(0, 0.940985) returns exactly the
        // center.
        g.axis = g.center.m_82546_(g.f.m_82490_(CURVE));
        // The palm sits GAP (0.12) behind the ring face.
        g.palm = g.center.m_82546_(g.f.m_82490_(GAP));

        // Shoulder → palm direction; falls back to flat when degenerate.
        g.shoulder = eye.m_82520_(0.0, -SHOULDER_DOWN, 0.0).m_82549_(g.side.m_82490_(SHOULDER_SIDE));
        Vec3 arm = g.palm.m_82546_(g.shoulder);
        g.arm = arm.m_82556_() < 1.0e-6 ? flat : arm.m_82541_();
        return g;
    }

    /** The plate point at ring coords. */
    public Vec3 at(double x, double y) {
        // Halving works because the radius is 2, giving arc length = 2θ. The literal 2.0 here, in
        // column, normal and local must change together with CURVE.
        double th = x / 2.0;
        return axis.m_82549_(f.m_82490_(2.0 * Math.cos(th))).m_82549_(r.m_82490_(2.0 * Math.sin(th)))
                .m_82549_(u.m_82490_(0.940985 - y));
    }

    /** The ring column at {@code x}. */
    public Vec3 column(double x) {
        double th = x / 2.0;
        return axis.m_82549_(f.m_82490_(2.0 * Math.cos(th))).m_82549_(r.m_82490_(2.0 * Math.sin(th)));
    }

    /** The plate point at {@code y} on a column from {@link #column}. */
    public Vec3 atColumn(Vec3 column, double y) {
        return column.m_82549_(u.m_82490_(0.940985 - y));
    }

    /** Outward normal at {@code x}. */
    public Vec3 normal(double x) {
        double th = x / 2.0;
        return f.m_82490_(Math.cos(th)).m_82549_(r.m_82490_(Math.sin(th)));
    }

    /** Ring coordinates {x, y, depth} of a world point — depth is the radial
     *  distance from the ring axis. */
    public double[] local(Vec3 p) {
        Vec3 w = p.m_82546_(axis);
        double h = w.m_82526_(u);
        double x = w.m_82526_(r);
        double z = w.m_82526_(f);
        // Inverts at(): x lies in (−2π, 2π], y undoes the 0.940985 offset, and depth is 2 on the
        // wall itself.
        return new double[]{2.0 * Math.atan2(x, z), 0.940985 - h, Math.sqrt(x * x + z * z)};
    }

    /** Inside the shield's shape, with the given slack. */
    public boolean inside(double x, double y, double margin) {
        return ShieldShape43.inside(x, y, margin);
    }

    /** Deflection reach. */
    public double reach() {
        return 8.25;
    }

    /**
     * Where the ring wall at radius ±{@code margin} first crosses the segment
     * p0→p1 inside the shield's shape, or null. Swept tests catch a fast bolt
     * that passes the wall between frames.
     */
    public Vec3 crossing(Vec3 p0, Vec3 p1, double margin) {
        Vec3 w0 = p0.m_82546_(axis);
        Vec3 d = p1.m_82546_(p0);
        // Project out the wall axis: the ring is a 2D circle in the plane.
        Vec3 w0r = w0.m_82546_(u.m_82490_(w0.m_82526_(u)));
        Vec3 dr = d.m_82546_(u.m_82490_(d.m_82526_(u)));
        double a = dr.m_82526_(dr);
        // Zero when the segment has no length or runs parallel to u.
        if (a < 1.0e-9) {
            return null; // no motion across the ring plane
        }
        Vec3 best = null;
        double bestT = Double.MAX_VALUE;
        // Both the inner and the outer wall are tested. The earliest hit with t in [0, 1] wins, so
        // the first wall crossed is reported.
        for (double rad : new double[]{CURVE - margin, CURVE + margin}) {
            double b = 2.0 * w0r.m_82526_(dr);
            double c = w0r.m_82526_(w0r) - rad * rad;
            double disc = b * b - 4.0 * a * c;
            if (disc < 0.0) {
                continue;
            }
            double sq = Math.sqrt(disc);
            for (double t : new double[]{(-b - sq) / (2.0 * a), (-b + sq) / (2.0 * a)}) {
                if (t < 0.0 || t > 1.0 || t >= bestT) {
                    continue;
                }
                Vec3 p = p0.m_82549_(d.m_82490_(t));
                double[] l = local(p);
                // Front half of the ring only, within the shape.
                if (Math.abs(l[0]) < Math.PI && inside(l[0], l[1], 0.06)) {
                    best = p;
                    bestT = t;
                }
            }
        }
        return best;
    }

    /** Horizontal bearing of {@code d} relative to the facing. */
    double yawOf(Vec3 d) {
        // Positive toward r, zero straight ahead along flat.
        return Math.atan2(d.m_82526_(r), d.m_82526_(flat));
    }

    /**
     * Does the shield stand in the attacker's path at all: bearing inside the
     * plate's horizontal span (edges + a small grace) and elevation inside
     * the vertical band.
     */
    public boolean covers(Vec3 attacker) {
        Vec3 d = attacker.m_82546_(eye);
        // An attacker at the eye has no bearing and is never covered.
        if (d.m_82556_() < 1.0e-8) {
            return false;
        }
        double a = yawOf(d);
        // The plate's horizontal edges, taken at x = ±0.452644 on the row where y = 0.940985,
        // which lies at axis height.
        double e1 = yawOf(at(-0.452644, 0.940985).m_82546_(eye));
        double e2 = yawOf(at(0.452644, 0.940985).m_82546_(eye));
        // About 10° of grace past each edge. The elevation limit below is about 70° and is
        // measured against the world horizontal, not the tilted basis.
        double margin = 0.1745329238474369;
        double flat = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        double up = Math.atan2(d.f_82480_, flat);
        return a >= Math.min(e1, e2) - margin && a <= Math.max(e1, e2) + margin
                && Math.abs(up) <= 1.2217304669320583;
    }
}
