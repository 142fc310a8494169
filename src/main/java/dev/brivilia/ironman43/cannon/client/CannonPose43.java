/*
 * Adds a client-side arm, body and leg pose as a playerAnimator layer while the player's
 * CannonVis43 state reports raised hands or a nonzero fire phase. install registers one instance
 * per player under KEY and adds it as a layer at PRIORITY. Later calls only rebind the player.
 * setupAnim and get3DTransform both call compute, which reads blend weights, aim angles and shake
 * noise from the vis state and caches the resulting targets. get3DTransform then blends each
 * bone's incoming transform toward those targets. The static counters and last* fields record
 * values for the local player only.
 */
package dev.brivilia.ironman43.cannon.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.ironman43.cannon.IronManCannon43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class CannonPose43 implements IAnimation {
    static final ResourceLocation KEY =
        new ResourceLocation("brivilia", "ironman43_cannon_pose");

    public static final int PRIORITY = 1215;

    AbstractClientPlayer player;

    /**
     * arm[h] holds the target rotation (x, y, z) for arm h, and armW[h] is the factor that blends
     * toward it; get3DTransform maps rightArm to 0 and leftArm to 1.
     */
    private final float[][] arm = new float[2][3];
    private final float[] armW = new float[2];
    private float legW;
    private float lean;
    private float rock;
    private float knee;

    /**
     * These are the cache keys for compute. NaN never compares equal, so the first compute call
     * always runs.
     */
    private double cacheTime = Double.NaN;
    private int cacheTick = Integer.MIN_VALUE;

    public static long installs;
    public static long frames;
    public static long fireFrames;
    public static float lastArmX;
    public static float lastArmY;
    public static float lastArmYLeft;
    public static float lastW;
    public static float lastWRight;
    public static float lastWLeft;
    public static float lastRock;
    public static float fireArmMin = Float.MAX_VALUE;
    public static float fireArmMax = -Float.MAX_VALUE;

    /**
     * If this player's data already holds a CannonPose43, only its player is updated, so the layer
     * is never added twice. A missing or foreign entry fails the pattern match, and a fresh pose
     * is stored and layered instead.
     */
    public static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
            PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (data.get(KEY) instanceof CannonPose43 own) {
            own.player = p;
            return;
        }
        CannonPose43 pose = new CannonPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    @Override
    public boolean isActive() {
        var p = player;
        // With no player, or when p.m_213877_() is true, the pose passes every bone through
        // unchanged.
        if (p == null || p.m_213877_()) {
            return false;
        }
        CannonVis43 vis = CannonVis43.get(p.m_19879_());
        return vis != null && (vis.hands(CannonVis43.time(Minecraft.m_91087_().m_91296_()))
            || vis.fire != 0);
    }

    @Override
    public void setupAnim(float partial) {
        if (isActive()) {
            compute(partial);
        }
    }

    static final float SHAKE_ARM = 0.022f;
    static final float SHAKE_BODY = 0.010f;

    static final float LEAN = 0.18f;

    static final float KNEE = 0.25f;

    static final float SPREAD = 0.18f;

    /**
     * The combined weight is the larger of the two per-side weights.
     */
    static float weight(CannonVis43 vis, double now) {
        return Math.max(weight(vis, now, 0), weight(vis, now, 1));
    }

    /**
     * Without claw, a side gets arms(now) only if that arm is on. With claw, the larger of arms
     * and boltArms is used: full in side modes 1 and 2, and reduced in mode 3 by the smoothed
     * fraction sideSeconds/sideMeltS. For example, if smooth returns 0.25, the weight is
     * 0.75·armMax.
     */
    static float weight(CannonVis43 vis, double now, int side) {
        if (!vis.claw) {
            return vis.armOn(side) ? vis.arms(now) : 0f;
        }
        float armMax = Math.max(vis.arms(now), vis.boltArms(now));
        if (armMax <= 0f) {
            return 0f;
        }
        return switch (vis.sideMode(now, side)) {
            case 1, 2 -> armMax;
            case 3 ->
                armMax * (1f - IronManCannon43.smooth(0.5f, 1.0f,
                    vis.sideSeconds(now, side) / vis.sideMeltS(now, side)));
            default -> vis.armOn(side) ? armMax : 0f;
        };
    }

    /**
     * Returns the outward yaw offset for arm h. It is the full SPREAD when the other arm is on but
     * not driven by this pose, and otherwise SPREAD scaled by the other arm's weight, so otherW
     * 0.5 gives 0.09 rad.
     */
    static float spread(CannonVis43 vis, double now, int h, float otherW) {
        int other = 1 - h;
        if (vis.armOn(other) && !vis.ownArm(now, other)) {
            // the other arm is on but not driven by this pose: spread fully
            return SPREAD;
        }
        return SPREAD * otherW;
    }

    /**
     * Two sines with amplitudes 0.6 and 0.4 keep the result within [-1, 1]. Different channel
     * offsets give each shake axis (channels 0 to 5) its own wobble.
     */
    static float noise(double time, int channel) {
        return (float) (0.6 * Math.sin(time * 1.9 + channel * 1.7)
            + 0.4 * Math.sin(time * 4.3 + channel * 2.9));
    }

    private void compute(float partial) {
        AbstractClientPlayer p = player;
        double now = CannonVis43.time(partial);
        // compute runs from setupAnim and again for every bone in get3DTransform. The cache skips
        // repeated work for the same time and tick.
        if (now == cacheTime && p.f_19797_ == cacheTick) {
            return;
        }
        cacheTime = now;
        cacheTick = p.f_19797_;

        CannonVis43 vis = CannonVis43.get(p.m_19879_());
        // Everything is reset first, so a missing vis leaves all weights at zero and
        // get3DTransform returns prev untouched.
        armW[0] = 0f; armW[1] = 0f; legW = 0f; lean = 0f; rock = 0f; knee = 0f;
        if (vis == null) {
            return;
        }

        armW[0] = weight(vis, now, 0);
        armW[1] = weight(vis, now, 1);
        float w = Math.max(armW[0], armW[1]);
        float beams = vis.beams(now);
        // brace is 1 while fire is 2, and otherwise the larger of charge and beams.
        float brace = vis.fire == 2 ? 1f : Math.max(vis.charge(now), beams);

        float look = Mth.m_14179_(partial, p.f_19860_, p.m_146909_());
        // Pitch is clamped to ±70 degrees and then converted to radians (π/180).
        float pitch = Mth.m_14036_(IronManCannon43.shotPitch(look), -70f, 70f)
            * 0.017453292f;

        // Relative yaw is the wrapped difference of two interpolated yaw pairs, converted to
        // radians and then clamped to ±0.9 rad.
        float yawRel = Mth.m_14177_(Mth.m_14189_(partial, p.f_20886_, p.f_20885_)
            - Mth.m_14189_(partial, p.f_20884_, p.f_20883_)) * 0.017453292f;
        yawRel = Mth.m_14036_(yawRel, -0.9f, 0.9f);

        if (vis.claw) {
            // Claw arms aim along clawDir. Pitch is atan2(-y, horizontal length) clamped to
            // ±1.2217305 rad (70°), and yaw is atan2(-x, z) measured against the same body yaw
            // used above.
            Vec3 d = CannonFx43.clawDir(p, partial);
            float dp = Mth.m_14036_((float) Math.atan2(-d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)), -1.2217305f, 1.2217305f);
            float dyaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
            float rel = Mth.m_14036_(Mth.m_14177_(dyaw
                - Mth.m_14189_(partial, p.f_20884_, p.f_20883_)) * 0.017453292f, -0.9f, 0.9f);
            for (int h = 0; h < 2; h++) {
                // -π/2 raises the arm to horizontal, dp tilts it, brace·w pulls it back by up to
                // SPREAD, and beams add shake.
                arm[h][0] = -1.5707964f + dp - SPREAD * brace * w
                    + SHAKE_ARM * beams * noise(now, h);
                arm[h][1] = rel + SHAKE_ARM * 0.6f * beams * noise(now, h + 2);
                arm[h][2] = 0f;
            }
        }
        // The condition skips this loop entirely when claw is set, so claw targets from above are
        // kept.
        for (int h = 0; h < 2 && !vis.claw; h++) {
            float in = h == 0 ? -1f : 1f;
            // Example: with pitch 0, brace 1, w 1 and beams 0, the value is -1.4 - 0.18 = -1.58
            // rad.
            arm[h][0] = -1.4f + 0.45f * pitch - SPREAD * brace * w + SHAKE_ARM * beams * noise(now, h);
            // in is -1 for the right arm, so spread pushes the right arm's Y positive and the left
            // arm's Y negative.
            arm[h][1] = -in * spread(vis, now, h, armW[1 - h]) + 0.5f * yawRel
                + SHAKE_ARM * 0.6f * beams * noise(now, h + 2);
            arm[h][2] = 0f;
        }

        boolean ground = p.m_20096_() && !p.m_150110_().f_35935_;
        // Legs brace only when ground holds and p.m_20184_().m_165925_() is under 0.004; otherwise
        // legW stays zero from the reset.
        if (ground && p.m_20184_().m_165925_() < 0.004) {
            legW = brace * w;
        }

        lean = (LEAN * brace + SHAKE_BODY * beams * noise(now, 4)) * w;
        rock = SHAKE_BODY * beams * noise(now, 5) * w;
        knee = KNEE;
        frames++;
        if (vis.fire != 0 || beams > 0f) {
            fireFrames++;
        }
        // Diagnostics are written only when p is the same object as Minecraft.m_91087_().f_91074_.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastArmX = arm[0][0];
            lastArmY = arm[0][1];
            lastArmYLeft = arm[1][1];
            lastW = w;
            lastWRight = armW[0];
            lastWLeft = armW[1];
            lastRock = rock;
            // Tracks the range of the right arm's X angle while fire is 2 and beams are above
            // 0.99.
            if (vis.fire == 2 && beams > 0.99f) {
                fireArmMin = Math.min(fireArmMin, lastArmX);
                fireArmMax = Math.max(fireArmMax, lastArmX);
            }
        }
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        if (!isActive()) {
            return prev;
        }
        compute(partial);
        int h = "rightArm".equals(bone) ? 0 : "leftArm".equals(bone) ? 1 : -1;
        boolean leg = "rightLeg".equals(bone) || "leftLeg".equals(bone);
        if (type == TransformType.ROTATION) {
            if (h >= 0 && armW[h] > 0f) {
                float k = armW[h];
                // Linear blend toward the target by k. Example: prev X 0, target -1.58 and k 0.5
                // give -0.79.
                return new Vec3f(
                    prev.getX() + (arm[h][0] - prev.getX()) * k,
                    prev.getY() + (arm[h][1] - prev.getY()) * k,
                    prev.getZ() + (arm[h][2] - prev.getZ()) * k);
            }
            if ("body".equals(bone) && rock != 0f) {
                return new Vec3f(prev.getX() + rock, prev.getY(), prev.getZ());
            }
            if (legW > 0f && leg) {
                // Legs take fixed X targets plus rock, and Z is scaled toward zero by the same
                // weight.
                float target = ("rightLeg".equals(bone) ? 0.30f : -0.42f) + rock;
                float k = legW;
                return new Vec3f(prev.getX() + (target - prev.getX()) * k,
                    prev.getY(), prev.getZ() * (1f - k));
            }
            return prev;
        }
        // For bends, arm Y shrinks by its weight, so a full weight removes the incoming bend. The
        // body adds lean, and legs add knee·legW.
        if (type == TransformType.BEND) {
            if (h >= 0 && armW[h] > 0f) {
                return new Vec3f(prev.getX(), prev.getY() * (1f - armW[h]), prev.getZ());
            }
            if ("body".equals(bone) && lean != 0f) {
                return new Vec3f(prev.getX(), prev.getY() + lean, prev.getZ());
            }
            if (legW > 0f && leg) {
                return new Vec3f(prev.getX(), prev.getY() + knee * legW, prev.getZ());
            }
        }
        return prev;
    }
}
