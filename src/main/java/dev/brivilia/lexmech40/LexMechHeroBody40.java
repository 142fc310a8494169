package dev.brivilia.lexmech40;

import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cuboid hit model of a humanoid body for ray casts. Each part rotates with
 * yaw only; a lying body is represented by its bounding box.
 */
public final class LexMechHeroBody40 {
    public static final int HEAD = 0, TORSO = 1, RIGHT_ARM = 2, LEFT_ARM = 3,
            RIGHT_LEG = 4, LEFT_LEG = 5, BOX = 6;
    public static final String[] NAMES = {"head", "torso", "right arm", "left arm", "right leg", "left leg", "box"};

    /**
     * Parts are in 1/32-block units: the head is 16 units, or 0.5 blocks, wide and tops out at 64
     * units, or 2 blocks.
     */
    private static final float S = 1f / 32f;
    // {minR, minY, minF, maxR, maxY, maxF}: right/forward from the entity
    // position, Y up from the feet.
    private static final float[][] PARTS = {
            {-8 * S, 48 * S, -8 * S, 8 * S, 64 * S, 8 * S},
            {-9 * S, 24 * S, -5 * S, 9 * S, 49 * S, 5 * S},
            {8 * S, 23 * S, -5 * S, 17 * S, 49 * S, 5 * S},
            {-17 * S, 23 * S, -5 * S, -8 * S, 49 * S, 5 * S},
            {0, 0, -5 * S, 9 * S, 24 * S, 5 * S},
            {-9 * S, 0, -5 * S, 0, 24 * S, 5 * S},
    };

    private LexMechHeroBody40() {}

    /** A ray's crossing of the body: which part, where, at what distance. */
    public static final class Hit {
        public int part;
        public int face;        // axis*2 + (positive ? 1 : 0)
        public double t;        // distance along the ray
        public Vec3 point;      // world hit point
        public float right, up, forward; // hit point in local units
    }

    /**
     * Every one of these poses falls back to the bounding box.
     */
    static boolean lying(LivingEntity e) {
        Pose p = e.m_20089_();
        return p == Pose.SWIMMING || p == Pose.FALL_FLYING || p == Pose.SLEEPING || p == Pose.SPIN_ATTACK || p == Pose.DYING;
    }

    /** The yaw of a part, in degrees. */
    static float yawOf(LivingEntity e, int part) {
        // The head follows the head yaw, the rest the body yaw.
        return part == HEAD ? e.m_6080_() : e.f_20883_;
    }

    /**
     * The nearest crossing of the body along from->to, or null for a clean
     * miss. Upright, each part is its own cuboid; down, one box serves.
     */
    public static Hit cast(LivingEntity e, Vec3 from, Vec3 to) {
        Vec3 seg = to.m_82546_(from);
        double len = seg.m_82553_();
        // A zero-length segment has no direction and counts as a miss.
        if (len < 1.0e-6) return null;
        Vec3 d = seg.m_82490_(1.0 / len);
        Vec3 pos = e.m_20182_();
        if (lying(e)) {
            // Lying down: the bounding box stands in for the whole body.
            AABB box = e.m_20191_();
            Optional<Vec3> c = box.m_82371_(from, to);
            if (c.isEmpty()) return null;
            Hit h = new Hit();
            h.part = BOX;
            h.t = from.m_82554_(c.get());
            h.point = c.get();
            float yaw = e.f_20883_;
            Vec3 rel = h.point.m_82546_(pos);
            h.right = (float) dot(rel, right(yaw));
            h.up = (float) rel.f_82480_;
            h.forward = (float) dot(rel, forward(yaw));
            // The face comes from the ray's largest local component in the body-yaw frame.
            h.face = faceOf(d, yaw);
            return h;
        }
        // Heights shrink for entities under 1.8 but never grow: 0.9 tall gives half-height parts,
        // and 2.5 tall keeps full size.
        float scale = Math.min(1f, e.m_20206_() / 1.8f);
        Hit best = null;
        for (int part = 0; part < PARTS.length; part++) {
            float yaw = yawOf(e, part);
            Vec3 r = right(yaw), f = forward(yaw);
            Vec3 o = from.m_82546_(pos);
            // Local-frame ray for the slab test.
            double[] org = {dot(o, r), o.f_82480_, dot(o, f)};
            double[] dir = {dot(d, r), d.f_82480_, dot(d, f)};
            float[] b = PARTS[part];
            double[] min = {b[0], b[1] * scale, b[2]};
            double[] max = {b[3], b[4] * scale, b[5]};
            double tNear = -Double.MAX_VALUE, tFar = Double.MAX_VALUE;
            int face = -1;
            boolean miss = false;
            for (int axis = 0; axis < 3 && !miss; axis++) {
                // A ray parallel to a slab misses unless its origin lies between the two planes.
                if (Math.abs(dir[axis]) < 1.0e-9) {
                    if (org[axis] < min[axis] || org[axis] > max[axis]) miss = true;
                    continue;
                }
                double t1 = (min[axis] - org[axis]) / dir[axis];
                double t2 = (max[axis] - org[axis]) / dir[axis];
                // Moving along +axis enters through the min side (even face) and along -axis
                // through the max side (odd face).
                int enterFace = dir[axis] > 0 ? axis * 2 : axis * 2 + 1;
                double tn = Math.min(t1, t2), tf = Math.max(t1, t2);
                if (tn > tNear) { tNear = tn; face = enterFace; }
                tFar = Math.min(tFar, tf);
                if (tNear > tFar) miss = true;
            }
            // Drops crossings past the segment end and any with tNear below 0, which includes a
            // ray starting inside the part.
            if (miss || face < 0 || tNear < 0 || tNear > len || tFar < 0) continue;
            if (best == null || tNear < best.t) {
                // Reuses the current best Hit instead of allocating a new one.
                Hit h = best == null ? new Hit() : best;
                h.part = part;
                h.face = face;
                h.t = tNear;
                // Local coordinates are in blocks, right and forward from the position, up from
                // the feet, with no height scaling.
                h.right = (float) (org[0] + dir[0] * tNear);
                h.up = (float) (org[1] + dir[1] * tNear);
                h.forward = (float) (org[2] + dir[2] * tNear);
                h.point = from.m_82549_(d.m_82490_(tNear));
                best = h;
            }
        }
        return best;
    }

    /** Local offset of a part to world coordinates. */
    public static Vec3 toWorld(LivingEntity e, int part, double right, double up, double forward) {
        // BOX uses the body yaw, as cast does for a lying body.
        float yaw = part == BOX ? e.f_20883_ : yawOf(e, part);
        Vec3 r = right(yaw), f = forward(yaw);
        return new Vec3(e.m_20185_() + r.f_82479_ * right + f.f_82479_ * forward,
                e.m_20186_() + up,
                e.m_20189_() + r.f_82481_ * right + f.f_82481_ * forward);
    }

    /** World-space outward normal of a hit face. */
    public static Vec3 normalToWorld(LivingEntity e, int part, int face) {
        float yaw = part == BOX ? e.f_20883_ : yawOf(e, part);
        Vec3 r = right(yaw), f = forward(yaw);
        // Even faces are the min side, so their normal points along the negative axis.
        double sign = (face & 1) == 0 ? -1 : 1;
        return switch (face >> 1) {
            case 0 -> r.m_82490_(sign);
            case 1 -> new Vec3(0, sign, 0);
            default -> f.m_82490_(sign);
        };
    }

    private static int faceOf(Vec3 d, float yaw) {
        double[] dir = {dot(d, right(yaw)), d.f_82480_, dot(d, forward(yaw))};
        int axis = 0;
        for (int a = 1; a < 3; a++) if (Math.abs(dir[a]) > Math.abs(dir[axis])) axis = a;
        return dir[axis] > 0 ? axis * 2 : axis * 2 + 1;
    }

    /** The forward unit vector in the horizontal plane. */
    public static Vec3 forward(float yaw) {
        double a = Math.toRadians(yaw);
        // Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    /** The right unit vector in the horizontal plane. */
    public static Vec3 right(float yaw) {
        double a = Math.toRadians(yaw);
        // Yaw 0 gives (-1, 0, 0), a quarter turn from forward.
        return new Vec3(-Math.cos(a), 0, -Math.sin(a));
    }

    private static double dot(Vec3 a, Vec3 b) { return a.f_82479_ * b.f_82479_ + a.f_82480_ * b.f_82480_ + a.f_82481_ * b.f_82481_; }
}
