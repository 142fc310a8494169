/*
 * Bends and pushes a cape sheet so it clears the wearer's head, arms and legs for each rendered
 * frame. constrain maps posed limb points into cape space through the entity pose and the inverse
 * cape pose, eases a per-player bend toward the clearance those capsules need, then applies the
 * floors and pushes the sheet off leg and landing-arm segments. Per-player results live in a
 * weakly keyed Contact map, which legs and head read back only within three ticks of the last
 * constrain call. pushLimbs is a separate pass over eight posed limb boxes. All methods share
 * static scratch buffers, so calls must not overlap.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps the cape sheet clear of the wearer's head, arms and legs.
 *
 * Limb capsules in cape space drive an eased whole-sheet bend, the head and
 * waist feed the cloth floors, and leg and landing-arm segments are pushed out
 * through CapeCloth23. A separate box pass ({@link #pushLimbs}) lifts vertices
 * out of per-limb boxes that follow the animator's bends.
 */
public final class CapeCollision13 {

    /**
     * Per-player state kept between frames: the eased bend and the time it was last updated, up to
     * four leg and two arm segments stored as six floats each (start xyz then end xyz), the tick
     * they were recorded, and the head floor, whose defaults match the values head(ModelPart, ...)
     * resets to.
     */
    private static final class Contact {
        /**
         * NaN makes the first constrain call snap the bend straight to its target instead of
         * easing.
         */
        double last = Double.NaN;
        float bend;
        final float[] legs = new float[4 * 6];
        int legCount;
        final float[] arms = new float[2 * 6];
        int armCount;
        int legTick = Integer.MIN_VALUE;
        boolean headValid;
        float headZ = 0.17f;
        float headX;
        float headHalf = 0.35f;
    }

    /**
     * Weak keys let an entry go away once its player is no longer referenced elsewhere; clear()
     * drops all entries at once.
     */
    private static final Map<AbstractClientPlayer, Contact> CONTACTS = new WeakHashMap<>();
    /**
     * One list reused by every constrain call and cleared at its start.
     */
    private static final List<CapeClearance13.Capsule> CAPSULES = new ArrayList<>(6);
    /** Half extent of the head box along each bone axis. */
    private static final float HEAD_HALF_EXTENT = 0.28f;

    /**
     * Scratch objects reused across calls; each result must be read before the next call
     * overwrites it.
     */
    private static final PoseStack BONE = new PoseStack();
    private static final Matrix4f CHAIN = new Matrix4f();
    private static final Vector3f TMP = new Vector3f();
    /**
     * Holds 25 row centers of three coordinates each for bendSheet.
     */
    private static final double[] CENTER = new double[75];
    private static final double[] RUN = new double[3];

    /**
     * Statistics from the most recent call; the totals keep growing across calls.
     */
    public static int lastPushes;
    public static float lastBend;
    public static float lastHeadZ;
    public static long totalPushes;
    public static int lastArmPushes;
    public static float lastBodyBend;

    private CapeCollision13() {
    }

    public static void clear() {
        CONTACTS.clear();
    }

    /** Collects limb capsules, bends the sheet toward clearance, applies the floors and pushes the sheet off legs and landing arms. */
    public static void constrain(CapeShape6.Mesh mesh, PlayerModel<AbstractClientPlayer> model,
                          AbstractClientPlayer player, float partial,
                          Matrix4f entityPose, Matrix4f inverseCapePose) {
        // JOML post-multiplies, so a point goes through entityPose first and then through
        // inverseCapePose, ending in cape space.
        final Matrix4f chain = CHAIN.set(inverseCapePose).mul(entityPose);
        Contact contact = CONTACTS.computeIfAbsent(player, p -> new Contact());
        List<CapeClearance13.Capsule> capsules = CAPSULES;
        capsules.clear();
        // Reset so addLeg refills the segments from zero this frame.
        contact.legCount = 0;

        float landing = CapeFlow6.drape(player);
        float drape = CapeFlow6.hipDrop(player);
        float waist = waistFloor(player, landing);
        // While landing, the legs follow the body bend only partly.
        boolean cushioned = landing > 0.0f;
        // With landing in (0,1] the undone-bend chain is blended element by element toward the
        // full chain, e.g. landing 0.5 gives the halfway matrix and landing 1 gives the chain
        // itself. The blend is skipped when lowerChain returned the chain unchanged.
        Matrix4f legChain = lowerChain(chain, player);
        if (cushioned && legChain != chain) {
            legChain = LOWER_CHAIN.lerp(chain, Math.min(1f, landing), LOWER_CHAIN);
        }

        // Knee bends are only followed while landing.
        leg(capsules, model.f_102813_, legChain, contact, cushioned ? kneeBend(player, "rightLeg") : null);
        leg(capsules, model.f_102814_, legChain, contact, cushioned ? kneeBend(player, "leftLeg") : null);
        // Arm center lines are chosen by whether the player's m_108564_ value is "slim".
        boolean slim = "slim".equals(player.m_108564_());
        double blast = BlastPose13.bend(player, partial);
        // Arm capsules only feed targetBend; they are not pushed through CapeCloth23.
        arm(capsules, model.f_102811_, true, slim, blast, chain);
        arm(capsules, model.f_102812_, false, slim, blast, chain);

        // Arm push segments are only recorded while landing.
        contact.armCount = 0;
        if (cushioned) {
            landingArm(model.f_102811_, true, slim, blast, chain, contact);
            landingArm(model.f_102812_, false, slim, blast, chain, contact);
        }

        // Ease the bend toward the target, faster when it grows; reset after gaps or time going back.
        float target = targetBend(mesh, capsules) * CapeFlow6.bendFade(player) * (1f - landing);
        // Time in ticks plus the clamped partial tick, so frames within one tick still advance.
        double time = player.f_19797_ + Math.max(0f, Math.min(1f, partial));
        double dt = time - contact.last;
        // Snaps instead of easing on the first call, when time went backward, or after a gap of
        // more than eight ticks.
        if (!Double.isFinite(contact.last) || dt < 0.0 || dt > 8.0) {
            contact.bend = target;
        } else if (dt > 0.0) {
            // Exponential ease per elapsed tick: for dt = 1 a growing bend covers 1 - e^-0.32 ≈
            // 27% of the gap and a shrinking one 1 - e^-0.18 ≈ 16%. dt equal to zero, the same
            // instant twice, leaves the bend unchanged.
            float rate = (float) (1.0 - Math.exp(-dt * (target > contact.bend ? 0.32 : 0.18)));
            contact.bend += (target - contact.bend) * rate;
        }
        contact.last = time;
        // Freshness stamp checked by legs() and head(AbstractClientPlayer, ...).
        contact.legTick = player.f_19797_;
        lastBend = contact.bend;
        // The sheet is bent before the floors and pushes so that those act on the bent shape.
        bendSheet(mesh, contact.bend);

        head(model.f_102808_, chain, contact);
        CapeCloth23.floors(mesh.positions, CapeFlow6.floorRelax(player), contact.headZ, contact.headX, contact.headHalf, drape, landing, waist, true);

        int pushes = 0;
        if (contact.legCount > 0) {
            // The push radius widens from 0.14 to 0.20 while landing, and boxes uses the same
            // value to widen each segment's bounds.
            float r = cushioned ? 0.20f : 0.14f;
            pushes = CapeCloth23.pushOut(mesh.positions, contact.legs, boxes(contact.legs, contact.legCount, r), contact.legCount, 8, r);
        }
        int arms = 0;
        if (contact.armCount > 0) {
            float r = 0.20f;
            arms = CapeCloth23.pushOut(mesh.positions, contact.arms, boxes(contact.arms, contact.armCount, r), contact.armCount, 2, r);
            // Re-apply the floors after the arms moved the sheet.
            if (arms > 0) {
                CapeCloth23.floors(mesh.positions, CapeFlow6.floorRelax(player), contact.headZ, contact.headX, contact.headHalf, drape, landing, waist, true);
            }
            pushes += arms;
        }
        lastArmPushes = arms;
        lastPushes = pushes;
        totalPushes += pushes;
    }

    /** Segment endpoints widened by r into min/max boxes for CapeCloth23. */
    private static final float[] PUSH_BOX = new float[4 * 6];

    /**
     * Each segment's bounding box grows by r on every side, e.g. segment (0,0,0)-(0.1,0.5,-0.2)
     * with r 0.2 gives min (-0.2,-0.2,-0.4) and max (0.3,0.7,0.2). The returned array is shared
     * and holds four boxes, enough for four legs or two arms, so it must be used before the next
     * call.
     */
    private static float[] boxes(float[] l, int count, float r) {
        for (int i = 0; i < count; i++) {
            int o = i * 6;
            PUSH_BOX[o] = Math.min(l[o], l[o + 3]) - r;
            PUSH_BOX[o + 1] = Math.min(l[o + 1], l[o + 4]) - r;
            PUSH_BOX[o + 2] = Math.min(l[o + 2], l[o + 5]) - r;
            PUSH_BOX[o + 3] = Math.max(l[o], l[o + 3]) + r;
            PUSH_BOX[o + 4] = Math.max(l[o + 1], l[o + 4]) + r;
            PUSH_BOX[o + 5] = Math.max(l[o + 2], l[o + 5]) + r;
        }
        return PUSH_BOX;
    }

    private static void landingArm(ModelPart part, boolean right, boolean slim,
                                   double blast, Matrix4f chain, Contact contact) {
        // At most two arm segments fit; a null part records nothing.
        if (part == null || contact.armCount >= 2) return;
        Matrix4f bone = bone(part);
        // The segment runs from 0.10 to 0.625 along the arm's center line, i.e. from just below
        // the shoulder to the hand point used by arm().
        GroundPoseMesh12.V a = transform(BlastArmMesh13.center(right, slim, 0.10, blast), bone, chain);
        GroundPoseMesh12.V b = transform(BlastArmMesh13.center(right, slim, 0.625, blast), bone, chain);
        // Summing the coordinates rejects the segment if any one is NaN or infinite.
        if (!Double.isFinite(a.x() + a.y() + a.z() + b.x() + b.y() + b.z())) return;
        int o = contact.armCount * 6;
        float[] l = contact.arms;
        l[o] = (float) a.x();
        l[o + 1] = (float) a.y();
        l[o + 2] = (float) a.z();
        l[o + 3] = (float) b.x();
        l[o + 4] = (float) b.y();
        l[o + 5] = (float) b.z();
        ++contact.armCount;
    }

    /** Copies this player's cached leg segments into out if they are at most three ticks old; returns their count. */
    static int legs(AbstractClientPlayer player, int tick, float[] out) {
        Contact contact = CONTACTS.get(player);
        // Data is stale when the tick is before the stamp or more than three ticks after it; with
        // the stamp at 100, ticks 100 to 103 are accepted. out must hold legCount × 6 floats, at
        // most 24.
        if (contact == null || contact.legCount == 0 || tick < contact.legTick || tick - contact.legTick > 3) {
            return 0;
        }
        System.arraycopy(contact.legs, 0, out, 0, contact.legCount * 6);
        return contact.legCount;
    }

    /** Copies the cached head floor into the drive, or its defaults when missing or stale. */
    static boolean head(AbstractClientPlayer player, int tick, CapeCloth23.Drive d) {
        Contact contact = CONTACTS.get(player);
        // Uses the same three-tick window as legs(), and also rejects a head that failed to
        // resolve.
        if (contact == null || !contact.headValid || tick < contact.legTick || tick - contact.legTick > 3) {
            d.defaultHead();
            return false;
        }
        d.headZ = contact.headZ;
        d.headX = contact.headX;
        d.headHalf = contact.headHalf;
        return true;
    }

    /** Posed head box in cape space: depth and side offset of its back plus its half width, clamped. */
    private static void head(ModelPart part, Matrix4f chain, Contact contact) {
        // Defaults are written first so that every early return leaves a usable floor with
        // headValid false.
        contact.headValid = false;
        contact.headZ = 0.17f;
        contact.headX = 0f;
        contact.headHalf = 0.35f;
        if (part == null) return;

        Matrix4f bone = bone(part);
        // The head box center lies 0.25 below the bone origin; its x and z are copied out before
        // the loop reuses TMP.
        Vector3f c = TMP.set(0f, -0.25f, 0f);
        bone.transformPosition(c);
        chain.transformPosition(c);
        float cx = c.x;
        float cz = c.z;
        float sz = 0f;
        float sx = 0f;
        // Summing the absolute x and z of each transformed half axis gives the posed box's half
        // extent along cape x and z, whatever its rotation.
        for (int axis = 0; axis < 3; axis++) {
            Vector3f e = TMP.set(axis == 0 ? HEAD_HALF_EXTENT : 0f,
                                 axis == 1 ? HEAD_HALF_EXTENT : 0f,
                                 axis == 2 ? HEAD_HALF_EXTENT : 0f);
            bone.transformDirection(e);
            chain.transformDirection(e);
            sz += Math.abs(e.z);
            sx += Math.abs(e.x);
        }
        // The back of the head plus a 0.03 margin, e.g. center z 0.10 with extent 0.28 gives 0.41,
        // inside the [0.17, 0.42] clamp. An unrotated head at unit scale gives half 0.28 + 0.06 =
        // 0.34.
        float z = cz + sz + 0.03f;
        float half = sx + 0.06f;
        // A non-finite pose keeps the defaults written above.
        if (!Float.isFinite(z + half + cx)) return;
        contact.headZ = Math.max(0.170f, Math.min(0.42f, z));
        contact.headX = Math.max(-0.20f, Math.min(0.20f, cx));
        contact.headHalf = Math.max(0.30f, Math.min(0.50f, half));
        contact.headValid = true;
        lastHeadZ = contact.headZ;
    }

    /** Mean z of the sheet row nearest to height y. */
    private static double surface(CapeShape6.Mesh mesh, double y) {
        // Height 1.3685 maps to row 24, so y 0.684 picks row round(12.0) = 12; rows outside 0..24
        // are clamped.
        int row = Math.max(0, Math.min(24, (int) Math.round(y / 1.368499994277954 * 24.0)));
        double z = 0.0;
        for (int c = 0; c <= 12; c++) z += mesh.positions[mesh.index(row, c) + 2];
        return z / 13.0;
    }

    /** Largest bend angle needed to lift the sheet clear of sampled capsule points, faded out toward the sides. */
    static float targetBend(CapeShape6.Mesh mesh, List<CapeClearance13.Capsule> capsules) {
        double best = 0.0;
        for (CapeClearance13.Capsule capsule : capsules) {
            // Five samples along each capsule, at 0, 1/4, 1/2, 3/4 and 1.
            for (int i = 0; i <= 4; i++) {
                GroundPoseMesh12.V v = capsule.a().lerp(capsule.b(), i / 4.0);
                // Points beyond the sheet's reach sideways, above, below, or too far in front or
                // behind are ignored.
                if (!Double.isFinite(v.x() + v.y() + v.z())
                        || Math.abs(v.x()) > 0.73 + capsule.radius() || v.y() < -0.12 || v.y() > 1.60
                        || v.z() < -0.50 || v.z() > 1.40) {
                    continue;
                }
                // How far the capsule's back surface, plus a 0.025 margin, lies behind the sheet
                // row's mean depth.
                double depth = v.z() + capsule.radius() + 0.025 - surface(mesh, v.y());
                if (depth <= 0.0) continue;
                // The lever is at least 0.32 so that points near the top do not demand huge
                // angles; depth 0.1 at y 0.2 gives atan2(0.1, 0.32) ≈ 0.30 rad.
                double lever = Math.max(0.32, v.y());
                // Full weight for |x| ≤ 0.48 and none at 0.86 or beyond, linear between, e.g. |x|
                // 0.67 gives 0.5.
                double side = 1.0 - Math.max(0.0, Math.min(1.0, (Math.abs(v.x()) - 0.48) / 0.38));
                best = Math.max(best, Math.atan2(depth, lever) * side);
            }
        }
        // Clamped to [0, 0.82], the same range bendSheet accepts.
        return (float) Math.max(0.0, Math.min(0.82, best));
    }

    /** Rotates each row-to-row step of the sheet's center line in Y-Z by a smoothly ramped angle and moves each row rigidly along the new line; backward and downward components are clamped. */
    @SuppressWarnings("WeakerAccess")
    static void bendSheet(CapeShape6.Mesh mesh, float bend) {
        // NaN or infinite bends become zero.
        if (!Float.isFinite(bend)) bend = 0.0f;
        bend = Math.max(0.0f, Math.min(0.82f, bend));
        // A near-zero bend leaves the mesh and its normals untouched.
        if (bend < 0.001f) return;
        int rows = 24;
        int cols = 12;
        double[] center = CENTER;
        Arrays.fill(center, 0.0);
        // The row center is the mean of the row's 13 vertices.
        for (int r = 0; r <= rows; r++) {
            for (int c = 0; c <= cols; c++) {
                int k = mesh.index(r, c);
                for (int a = 0; a < 3; a++) center[r * 3 + a] += (double) mesh.positions[k + a] / (cols + 1);
            }
        }
        double[] run = RUN;
        // The walk starts at row 0's center, so the top row never moves.
        run[0] = center[0];
        run[1] = center[1];
        run[2] = center[2];
        for (int r = 1; r <= rows; r++) {
            double dx = center[r * 3] - center[r * 3 - 3];
            double dy = center[r * 3 + 1] - center[r * 3 - 2];
            double dz = center[r * 3 + 2] - center[r * 3 - 1];
            // t is the step's middle as a share of the sheet's length. The angle rises by
            // smoothstep over t 0 to 0.30, holds the full bend up to 0.38, then eases to 20% of it
            // at the bottom. For r = 1, t ≈ 0.021 and the angle is ≈ 0.014 × bend.
            double t = (r - 0.5) / rows;
            double in = Math.max(0.0, Math.min(1.0, t / 0.30));
            double out = Math.max(0.0, Math.min(1.0, (t - 0.38) / 0.62));
            double angle = bend * in * in * (3.0 - 2.0 * in)
                         * (1.0 - 0.80 * out * out * (3.0 - 2.0 * out));
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Rotates the step's (y, z) by the angle about the x axis; the x part is kept.
            double ny = dy * cos - dz * sin;
            double nz = dy * sin + dz * cos;
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The rotated step may point down by at most 0.25 and back by at most 0.60 of its
            // length.
            ny = Math.max(-0.25 * len, ny);
            nz = Math.max(-0.60 * len, nz);
            // Rescaling by len / nl keeps every step its original length, so the sheet neither
            // stretches nor shrinks along its center line.
            double nl = Math.sqrt(dx * dx + ny * ny + nz * nz);
            // A degenerate step leaves this row unmoved and the walk position unchanged.
            if (nl < 1.0e-8) continue;
            run[0] += dx * len / nl;
            run[1] += ny * len / nl;
            run[2] += nz * len / nl;
            // Every vertex of the row shifts by the same offset, so the row keeps its width and
            // shape.
            for (int c = 0; c <= cols; c++) {
                int k = mesh.index(r, c);
                for (int a = 0; a < 3; a++) {
                    mesh.positions[k + a] += (float) (run[a] - center[r * 3 + a]);
                }
            }
        }
        CapeShape6.normals(mesh);
    }

    /** The part's own pose applied to identity in {@link #BONE}. */
    private static Matrix4f bone(ModelPart part) {
        // Resets the top pose to identity before the part applies its transform, so only that
        // part's pose is returned; the matrix is shared and the next bone() call overwrites it.
        PoseStack.Pose last = BONE.m_85850_();
        last.m_252922_().identity();
        last.m_252943_().identity();
        part.m_104299_(BONE);
        return last.m_252922_();
    }

    private static GroundPoseMesh12.V transform(GroundPoseMesh12.V v, Matrix4f bone,
                                                Matrix4f chain) {
        // Goes through TMP but returns a new V, so the result survives later transforms.
        Vector3f p = TMP.set((float) v.x(), (float) v.y(), (float) v.z());
        bone.transformPosition(p);
        chain.transformPosition(p);
        return new GroundPoseMesh12.V(p.x, p.y, p.z);
    }

    private static void leg(List<CapeClearance13.Capsule> out, ModelPart part, Matrix4f chain,
                            Contact contact, float[] knee) {
        if (part == null) return;
        Matrix4f bone = bone(part);
        // In the part's local units the leg runs from 0.03 to 0.70; unbent legs become one capsule
        // and segment.
        var a = transform(new GroundPoseMesh12.V(0.0, 0.03, 0.0), bone, chain);
        if (knee == null) {
            var b = transform(new GroundPoseMesh12.V(0.0, 0.70, 0.0), bone, chain);
            addLeg(out, contact, a, b);
            return;
        }
        // Thigh to knee, then the shin rotated by the knee bend.
        double kx = Math.cos(knee[0]);
        double kz = Math.sin(knee[0]);
        double c = Math.cos(knee[1]);
        double s = Math.sin(knee[1]);
        double shin = 0.33;
        var k = transform(new GroundPoseMesh12.V(0.0, 0.375, 0.0), bone, chain);
        var f = transform(new GroundPoseMesh12.V(-kz * shin * s, 0.375 + shin * c, kx * shin * s),
                bone, chain);
        addLeg(out, contact, a, k);
        addLeg(out, contact, k, f);
    }

    static final float LIMB_INFLATE = 0.32f;
    static final float LIMB_CLEAR = 0.1f;
    static final float ARM_BACK = 0.14f;
    static final float ARM_FRONT = 0.16f;
    static final float ARM_OUTER = 0.21f;
    static final float ARM_INNER = 0.1f;
    static final float ARM_TOP = 0.32f;
    static final float LEG_FACE = 0.22f;
    static final float LEG_THIGH_FACE = 0.1f;

    private static void addLeg(List<CapeClearance13.Capsule> out, Contact contact,
                               GroundPoseMesh12.V a, GroundPoseMesh12.V b) {
        // Every finite segment becomes a 0.17 capsule for targetBend, but only the first four are
        // cached for pushOut and legs().
        if (!Double.isFinite(a.x() + a.y() + a.z() + b.x() + b.y() + b.z())) return;
        out.add(new CapeClearance13.Capsule(a, b, 0.17));
        if (contact.legCount < 4) {
            int o = contact.legCount * 6;
            float[] l = contact.legs;
            l[o] = (float) a.x();
            l[o + 1] = (float) a.y();
            l[o + 2] = (float) a.z();
            l[o + 3] = (float) b.x();
            l[o + 4] = (float) b.y();
            l[o + 5] = (float) b.z();
            ++contact.legCount;
        }
    }

    /** Forward body bend, zero when bending backward. */
    static float waistBend(AbstractClientPlayer player) {
        float bend = waistSigned(player);
        return bend > 0.0f ? bend : 0.0f;
    }

    static float waistSigned(AbstractClientPlayer player) {
        float[] b = kneeBend(player, "body");
        // The bend projected onto the forward axis: axis 0 keeps the full angle, axis π/2 gives
        // zero, axis π flips its sign.
        float bend = b[1] * (float) Math.cos(b[0]);
        return Float.isFinite(bend) ? bend : 0.0f;
    }

    /** Body bend for the floors: forward bend only while landing, scaled by the drape; backward bend beyond a small dead zone. */
    static float waistFloor(AbstractClientPlayer player, float drape) {
        float bend = waistSigned(player);
        // Forward bend 0.4 with drape 0.5 gives 0.2 and with no drape gives 0; a backward bend of
        // -0.01 gives 0 while -0.1 stays -0.1.
        return bend > 0.0f ? (drape > 0.0f ? bend * drape : 0.0f)
                           : (bend < -0.02f ? bend : 0.0f);
    }

    private static final Matrix4f LOWER_CHAIN = new Matrix4f();
    private static final Quaternionf BEND_Q = new Quaternionf();

    /** The chain with the animator's body bend undone about the hip pivot, or the chain itself when there is no bend. */
    @SuppressWarnings("WeakerAccess")
    static Matrix4f lowerChain(Matrix4f chain, AbstractClientPlayer player) {
        // Rotates by the negative of the body bend about a point 0.375 down the y axis, undoing
        // the bend for parts below it. LOWER_CHAIN is shared, and constrain blends into it in
        // place.
        float[] b = kneeBend(player, "body");
        float axis = b[0];
        float angle = b[1];
        lastBodyBend = angle;
        // Tiny or non-finite bends return the chain itself, which callers detect by identity.
        if (Math.abs(angle) <= 1.0e-4f || !Float.isFinite(axis + angle)) return chain;
        return LOWER_CHAIN.set(chain)
                .translate(0f, 0.375f, 0f)
                .rotate(BEND_Q.rotationAxis(-angle, (float) Math.cos(axis), 0f, -(float) Math.sin(axis)))
                .translate(0f, -0.375f, 0f);
    }

    private static final float[] BEND = new float[2];

    /** The animator's (axis, angle) bend for the named part, zero when no active animation supplies one. Returns a shared array. */
    private static float[] kneeBend(AbstractClientPlayer player, String leg) {
        // Zeros are written first so that a missing player interface, inactive animation, null or
        // non-finite bend, or any thrown error all yield no bend. Callers must read both values
        // before the next call.
        BEND[0] = 0f;
        BEND[1] = 0f;
        try {
            if (player instanceof IAnimatedPlayer animated) {
                AnimationApplier anim = animated.playerAnimator_getAnimation();
                if (anim != null && anim.isActive()) {
                    Pair<Float, Float> b = anim.getBend(leg);
                    if (b != null && Float.isFinite(b.getLeft() + b.getRight())) {
                        BEND[0] = b.getLeft();
                        BEND[1] = b.getRight();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return BEND;
    }

    private static void arm(List<CapeClearance13.Capsule> out, ModelPart part, boolean right,
                            boolean slim, double blast, Matrix4f chain) {
        if (part == null) return;
        // bone() is shared, but the three transforms below run before it is called again.
        Matrix4f bone = bone(part);
        // Shoulder, elbow and hand along the arm's center line.
        var a = transform(BlastArmMesh13.center(right, slim, 0.0, blast), bone, chain);
        var b = transform(BlastArmMesh13.center(right, slim, 0.25, blast), bone, chain);
        var c = transform(BlastArmMesh13.center(right, slim, 0.625, blast), bone, chain);
        if (Double.isFinite(a.x() + a.y() + a.z() + c.x() + c.y() + c.z())) {
            out.add(new CapeClearance13.Capsule(a, b, 0.17));
            out.add(new CapeClearance13.Capsule(b, c, 0.17));
        }
    }

    /** Per limb box: cape-to-box transform, box bounds [x0,x1,y0,y1,z0,z1] in pixels, the box-space direction of cape +z, a bounding sphere in cape space, and whether it is usable. */
    private static final Matrix4f[] LIMB_INV = new Matrix4f[8];
    private static final float[] LIMB_BOX = new float[8 * 6];
    private static final float[] LIMB_DIR = new float[8 * 3];
    private static final float[] LIMB_BALL = new float[8 * 4];
    private static final boolean[] LIMB_ON = new boolean[8];
    static {
        for (int i = 0; i < 8; i++) LIMB_INV[i] = new Matrix4f();
    }

    private static final Matrix4f LIMB_CHAIN = new Matrix4f();
    private static final Matrix4f LIMB_TMP = new Matrix4f();
    private static final Matrix4f LIMB_BEND = new Matrix4f();
    private static final Vector3f LIMB_V = new Vector3f();
    /**
     * Lift needed per vertex of the 25 × 13 grid; PUSH2 is the other half of a ping-pong pair for
     * spreading.
     */
    private static final float[] PUSH = new float[25 * 13];
    private static final float[] PUSH2 = new float[25 * 13];
    /** Cap on the lift applied to one vertex, and the share of a neighbor's lift spread to it. */
    static final float PUSH_MAX = 0.65f;
    static final float PUSH_SPREAD = 0.55f;
    /**
     * The number of limb slots exitBack scans.
     */
    private static final int LIMBS = 8;

    public static int lastLimbPushes;
    public static float lastLimbPushMax;
    public static long totalLimbPushes;

    /** Builds upper and lower boxes for both arms and legs, then lifts every vertex caught inside one (or touching a caught edge or quad) back along cape z; returns the number of moved vertices. */
    @SuppressWarnings("WeakerAccess")
    static int pushLimbs(CapeShape6.Mesh mesh, PlayerModel<AbstractClientPlayer> model,
                         AbstractClientPlayer player, float partial,
                         Matrix4f entityPose, Matrix4f inverseCapePose) {
        Matrix4f chain = LIMB_CHAIN.set(inverseCapePose).mul(entityPose);
        boolean slim = "slim".equals(player.m_108564_());
        double blastRaw = BlastPose13.bend(player, partial);
        // An active blast bend overrides the animator's arm bend, with axis 0.
        boolean blastOn = Math.abs(blastRaw) > 1.0e-4 && Double.isFinite(blastRaw);
        // Side margins in pixels: 0.63 on each arm's outer side and 0.42 on its inner side.
        float in = 0.42f;
        float out = 0.63f;
        float e = 0.64f;   // lower leg box margin
        for (int a = 0; a < 2; a++) {
            boolean right = a == 0;
            ModelPart part = right ? model.f_102811_ : model.f_102812_;
            float axisRaw;
            float angleRaw;
            if (blastOn) {
                axisRaw = 0f;
                angleRaw = (float) blastRaw;
            } else {
                float[] b = kneeBend(player, right ? "rightArm" : "leftArm");
                axisRaw = b[0];
                angleRaw = b[1];
            }
            // The arm spans x -3..1 px for the right arm (-2..1 slim) and -1..3 for the left
            // (-1..2 slim).
            float x0 = right ? (slim ? -2f : -3f) : -1f;
            float x1 = right ? 1f : (slim ? 2f : 3f);
            float bx0 = right ? x0 - out : x0 - in;
            float bx1 = right ? x1 + in : x1 + out;
            float bz0 = -2.48f;
            float bz1 = 2.56f;
            float ca = Math.abs((float) Math.cos(axisRaw));
            float sa = Math.abs((float) Math.sin(axisRaw));
            // Overlap of the upper and lower boxes at the elbow, grown with the bend.
            float ext = (ca * (bz1 - bz0) * 0.5f + sa * (bx1 - bx0) * 0.5f)
                    * (float) Math.abs(Math.tan(angleRaw * 0.5f)) + 0.05f;
            // Scaling by 1/16 lets box bounds be given in pixels. LIMB_TMP is reused, but limb
            // copies it into its own slot first.
            Matrix4f toCape = LIMB_TMP.set(chain).mul(bone(part)).scale(1f / 16f);
            limb(2 * a, toCape, null, bx0, bx1, -2.7399998f, 4f + ext, bz0, bz1);
            float pivot = (x0 + x1) * 0.5f;
            // The lower arm box is rotated by the bend about the elbow at (pivot, 4) px.
            limb(2 * a + 1, toCape,
                    bendPx(pivot, 4f, angleRaw, (float) Math.cos(axisRaw), (float) Math.sin(axisRaw)),
                    bx0, bx1, 4f - ext, 10.42f, bz0, bz1);
        }
        // The leg boxes use the undone-bend chain with no landing blend.
        Matrix4f legChain = lowerChain(chain, player);
        for (int l = 0; l < 2; l++) {
            boolean right = l == 0;
            ModelPart part = right ? model.f_102813_ : model.f_102814_;
            float[] b = kneeBend(player, right ? "rightLeg" : "leftLeg");
            float axisRaw = b[0];
            float angleRaw = b[1];
            // Upper leg box margin.
            float e2 = 0.52f;
            // The same elbow rule for the knee, using the lower leg's half width 2 + e and the
            // bend axis's absolute cosine plus sine.
            float ext = (2f + e) * (Math.abs((float) Math.cos(axisRaw)) + Math.abs((float) Math.sin(axisRaw)))
                    * (float) Math.abs(Math.tan(angleRaw * 0.5f)) + 0.05f;
            Matrix4f toCape = LIMB_TMP.set(legChain).mul(bone(part)).scale(1f / 16f);
            // Upper leg box ±2.52 px in x and z, y from -0.52 to 6 + ext; the lower box is ±2.64
            // px, y from 6 - ext to 12.64, bent about the knee at (0, 6).
            limb(4 + 2 * l, toCape, null, -2f - e2, 2f + e2, -e2, 6f + ext, -2f - e2, 2f + e2);
            limb(5 + 2 * l, toCape,
                    bendPx(0f, 6f, angleRaw, (float) Math.cos(axisRaw), (float) Math.sin(axisRaw)),
                    -2f - e, 2f + e, 6f - ext, 12f + e, -2f - e, 2f + e);
        }

        // Each vertex needs at least its own exit distance and that of every
        // edge midpoint and quad center it belongs to.
        float[] p = mesh.positions;
        for (int v = 0; v < 25 * 13; v++) {
            int k = v * 3;
            PUSH[v] = exitBack(p[k], p[k + 1], p[k + 2], 0f);
        }
        // Visits each horizontal edge, vertical edge and quad once, from its top-left vertex.
        for (int r = 0; r <= 24; r++) {
            for (int c = 0; c <= 12; c++) {
                int v = r * 13 + c;
                if (c < 12) cell(p, v, v + 1, -1, -1);
                if (r < 24) {
                    cell(p, v, v + 13, -1, -1);
                    if (c < 12) cell(p, v, v + 1, v + 13, v + 14);
                }
            }
        }
        // Counts vertices caught before spreading; the returned count comes after spreading and
        // can only be larger or equal.
        int inside = 0;
        float most = 0f;
        for (int v = 0; v < 25 * 13; v++) {
            if (PUSH[v] > 0f) {
                ++inside;
                most = Math.max(most, PUSH[v]);
            }
        }
        lastLimbPushes = inside;
        lastLimbPushMax = most;
        if (inside == 0) return 0;
        // Two passes spreading a damped share of the neighbors' lift.
        for (int pass = 0; pass < 2; pass++) {
            float[] src = pass == 0 ? PUSH : PUSH2;
            float[] dst = pass == 0 ? PUSH2 : PUSH;
            for (int r = 0; r <= 24; r++) {
                for (int c = 0; c <= 12; c++) {
                    float m = 0f;
                    for (int dr = -1; dr <= 1; dr++) {
                        int rr = r + dr;
                        if (rr < 0 || rr > 24) continue;
                        for (int dc = -1; dc <= 1; dc++) {
                            int cc = c + dc;
                            if (cc < 0 || cc > 12 || dr == 0 && dc == 0) continue;
                            m = Math.max(m, src[rr * 13 + cc]);
                        }
                    }
                    int v = r * 13 + c;
                    dst[v] = Math.max(src[v], PUSH_SPREAD * m);
                }
            }
        }
        int moved = 0;
        for (int v = 0; v < 25 * 13; v++) {
            float lift = PUSH[v];
            if (lift > 0f) {
                int k = v * 3;
                // Make sure the lifted position is not inside another box.
                lift += exitBack(p[k], p[k + 1], p[k + 2], lift);
                // Vertices only move toward cape +z, by at most PUSH_MAX.
                p[k + 2] += Math.min(PUSH_MAX, lift);
                ++moved;
            }
        }
        totalLimbPushes += inside;
        // Normals are rebuilt only when some vertex was caught.
        CapeShape6.normals(mesh);
        return moved;
    }

    /** Exit distance of an edge midpoint (c &lt; 0) or quad center, raised onto its corner vertices. */
    private static void cell(float[] p, int a, int b, int c, int d) {
        int ka = a * 3;
        int kb = b * 3;
        float x;
        float y;
        float z;
        if (c < 0) {
            x = (p[ka] + p[kb]) * 0.5f;
            y = (p[ka + 1] + p[kb + 1]) * 0.5f;
            z = (p[ka + 2] + p[kb + 2]) * 0.5f;
        } else {
            int kc = c * 3;
            int kd = d * 3;
            x = (p[ka] + p[kb] + p[kc] + p[kd]) * 0.25f;
            y = (p[ka + 1] + p[kb + 1] + p[kc + 1] + p[kd + 1]) * 0.25f;
            z = (p[ka + 2] + p[kb + 2] + p[kc + 2] + p[kd + 2]) * 0.25f;
        }
        float need = exitBack(x, y, z, 0f);
        if (!(need > 0f)) return;
        PUSH[a] = Math.max(PUSH[a], need);
        PUSH[b] = Math.max(PUSH[b], need);
        if (c >= 0) {
            PUSH[c] = Math.max(PUSH[c], need);
            PUSH[d] = Math.max(PUSH[d], need);
        }
    }

    private static void limb(int i, Matrix4f toCape, Matrix4f bend, float x0, float x1,
                             float y0, float y1, float z0, float z1) {
        // Composed first as box-to-cape to place the box center in cape space, then inverted in
        // place to map cape points into box space.
        Matrix4f inv = LIMB_INV[i].set(toCape);
        if (bend != null) inv.mul(bend);
        // Bounding sphere around the box center in cape space.
        Vector3f c = inv.transformPosition(LIMB_V.set(
                (x0 + x1) * 0.5f, (y0 + y1) * 0.5f, (z0 + z1) * 0.5f));
        float cx = c.x;
        float cy = c.y;
        float cz = c.z;
        inv.invert();
        // Cape +z expressed in box space; exitBack walks along it to find the exit distance.
        Vector3f d = inv.transformDirection(LIMB_V.set(0f, 0f, 1f));
        int o = i * 6;
        LIMB_BOX[o] = x0;
        LIMB_BOX[o + 1] = x1;
        LIMB_BOX[o + 2] = y0;
        LIMB_BOX[o + 3] = y1;
        LIMB_BOX[o + 4] = z0;
        LIMB_BOX[o + 5] = z1;
        LIMB_DIR[i * 3] = d.x;
        LIMB_DIR[i * 3 + 1] = d.y;
        LIMB_DIR[i * 3 + 2] = d.z;
        float hx = (x1 - x0) * 0.5f;
        float hy = (y1 - y0) * 0.5f;
        float hz = (z1 - z0) * 0.5f;
        LIMB_BALL[i * 4] = cx;
        LIMB_BALL[i * 4 + 1] = cy;
        LIMB_BALL[i * 4 + 2] = cz;
        // A cheap reject sphere: the pixel half-diagonal over 16 plus 0.02. For an unbent upper
        // leg, half sizes 2.52, 3.285 and 2.52 give 4.85/16 + 0.02 ≈ 0.32.
        LIMB_BALL[i * 4 + 3] = (float) Math.sqrt(hx * hx + hy * hy + hz * hz) / 16f + 0.02f;
        // Skip the box when the pose or its inverse is degenerate.
        LIMB_ON[i] = Float.isFinite(cx + cy + cz + d.x + d.y + d.z)
                && Float.isFinite(inv.m00() + inv.m11() + inv.m22()
                        + inv.m30() + inv.m31() + inv.m32());
    }

    /** Extra distance along cape z that takes a point, already lifted by lift, out of every limb box it is in; retested up to three passes and stopped once the total reaches the cap. */
    private static float exitBack(float x, float y, float z, float lift) {
        // Scans the active boxes up to three times, since leaving one box can land the point in
        // another, and returns early once lift plus extra reaches PUSH_MAX.
        float extra = 0f;
        for (int pass = 0; pass < 3; pass++) {
            boolean in = false;
            for (int i = 0; i < LIMBS; i++) {
                if (!LIMB_ON[i]) continue;
                float zz = z + lift + extra;
                int b = i * 4;
                float dx = x - LIMB_BALL[b];
                float dy = y - LIMB_BALL[b + 1];
                float dz = zz - LIMB_BALL[b + 2];
                float rad = LIMB_BALL[b + 3];
                // Points outside the sphere skip the matrix transform.
                if (dx * dx + dy * dy + dz * dz > rad * rad) continue;
                Vector3f q = LIMB_INV[i].transformPosition(LIMB_V.set(x, y, zz));
                int o = i * 6;
                // The test is strict, so a point exactly on a face counts as outside.
                if (q.x <= LIMB_BOX[o] || q.x >= LIMB_BOX[o + 1]
                        || q.y <= LIMB_BOX[o + 2] || q.y >= LIMB_BOX[o + 3]
                        || q.z <= LIMB_BOX[o + 4] || q.z >= LIMB_BOX[o + 5]) {
                    continue;
                }
                // For each axis the ray moves along, the distance to the face it heads toward is
                // (bound - q)/dir; the nearest is the exit along cape z. If box space is cape
                // space scaled by 16 px, dir is (0,0,16), and from q.z 1 to z1 2.56 this gives s ≈
                // 0.0975.
                float s = Float.MAX_VALUE;
                for (int ax = 0; ax < 3; ax++) {
                    float dir = LIMB_DIR[i * 3 + ax];
                    float qa = ax == 0 ? q.x : ax == 1 ? q.y : q.z;
                    if (dir > 1.0e-6f) {
                        s = Math.min(s, (LIMB_BOX[o + 2 * ax + 1] - qa) / dir);
                    } else if (dir < -1.0e-6f) {
                        s = Math.min(s, (LIMB_BOX[o + 2 * ax] - qa) / dir);
                    }
                }
                // No usable direction component, or a negative or NaN distance, leaves this box
                // untouched.
                if (s == Float.MAX_VALUE || !(s >= 0f)) continue;
                // A 0.001 step lands just past the face, so the next pass sees the point outside.
                extra += s + 0.001f;
                in = true;
                if (lift + extra >= PUSH_MAX) return extra;
            }
            if (!in) return extra;
        }
        return extra;
    }

    /**
     * Rotates by angle about the axis (ax, 0, az) through (px, py, 0) in pixel space; a tiny or
     * non-finite bend gives identity. The matrix is shared, and limb multiplies it in at once.
     */
    private static Matrix4f bendPx(float px, float py, float angle, float ax, float az) {
        Matrix4f m = LIMB_BEND.identity();
        return Math.abs(angle) <= 1.0e-5f || !Float.isFinite(angle + ax + az)
                ? m
                : m.translate(px, py, 0f)
                        .rotate(BEND_Q.rotationAxis(angle, ax, 0f, az))
                        .translate(-px, -py, 0f);
    }
}
