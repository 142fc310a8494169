/*
 * Poses a player's arms, body and legs for the laser through a PlayerAnimator layer installed once
 * per player at priority 1206. isActive checks the player's LaserVis43 pose weight, and
 * get3DTransform calls compute, which caches per-frame targets (arm angles toward the aim point, a
 * crossed-arm pose, lean and leg weight) keyed on time and tick. get3DTransform then mixes each
 * bone's base transform toward those targets by the pose weight. Static counters and last* values
 * record diagnostics, the latter only for the local player.
 */
package dev.brivilia.ironman43.laser.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.ironman43.laser.IronManLaser43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The laser arm and leg pose, applied through PlayerAnimator as an animation
 * layer at priority 1206. Reads only this player's own {@link LaserVis43} and
 * the shared {@link IronManLaser43} maths.
 */
public final class LaserPose43 implements IAnimation {
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_laser_pose");

    public static final int PRIORITY = 1206;

    /** Forward lean while posed. */
    static final float LEAN = 0.08f;
    /** Tremble amplitude while the beam fires. */
    static final float TREMBLE = 0.012f;

    /**
     * Set by install and refreshed on reinstall; a null value keeps the layer inactive.
     */
    AbstractClientPlayer player;
    /**
     * Bitmask of posed arms: bit 0 right, bit 1 left; 3 poses both, 1 leaves the left arm at base.
     */
    private int hands = 3;
    /**
     * Target x and y rotation per arm, index 0 right and 1 left, written by compute.
     */
    private final float[][] arm = new float[2][2];
    /** The cross pose per hand: computed once - it is constant. */
    private final float[][] cross = new float[2][];
    private float crossW;
    private float w, legW, lean;
    /**
     * NaN never equals any value, so the first compute always runs past the cache check.
     */
    private double cacheTime = Double.NaN;
    private int cacheTick = Integer.MIN_VALUE;

    // ---------------------------------------------------------- diagnostics

    public static long installs, frames, beamFrames;
    public static float lastWeight, lastArmX, lastArmY, lastLeftArmY;
    public static long crossFrames;
    public static float maxCross;

    /** Installs this player's layer - idempotent. */
    public static void install(AbstractClientPlayer p) {
        // Idempotent by key: an existing layer only has its player reference updated, so a player
        // never gets a second animation layer or a second install count.
        var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (data.get(KEY) instanceof LaserPose43 own) {
            own.player = p;
            return;
        }
        LaserPose43 pose = new LaserPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    @Override
    public boolean isActive() {
        AbstractClientPlayer p = player;
        if (p == null || p.m_213877_()) return false;
        LaserVis43 v = LaserVis43.get(p.m_19879_());
        return v != null && v.pose(LaserVis43.time(Minecraft.m_91087_().m_91296_())) > 0f;
    }

    @Override
    public void setupAnim(float tick) {
        if (isActive()) compute(tick);
    }

    /**
     * Two sines with amplitudes 0.6 and 0.4, so the result stays within -1..1; the ch offsets give
     * each channel its own phase, and t=0 with ch=0 gives 0.
     */
    static float noise(double t, int ch) {
        return (float) (0.6 * Math.sin(t * 1.9 + ch * 1.7) + 0.4 * Math.sin(t * 4.3 + ch * 2.9));
    }

    private void compute(float partial) {
        AbstractClientPlayer p = player;
        double t = LaserVis43.time(partial);
        // get3DTransform calls this once per bone, so the work runs once per distinct time and
        // tick pair.
        if (t == cacheTime && p.f_19797_ == cacheTick) return;
        cacheTime = t;
        cacheTick = p.f_19797_;

        LaserVis43 v = LaserVis43.get(p.m_19879_());
        // Weights are zeroed before the early returns so a missing or unposed entry leaves no
        // stale pose behind.
        w = legW = lean = crossW = 0f;
        if (v == null) return;
        w = v.pose(t);
        if (w <= 0f) return;
        hands = v.hands;
        float beam = v.beam(t);
        Vec3 aim = LaserFx43.aimPoint(p, partial);
        float bodyYaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        lean = LEAN * w;

        //Cross weight: eases in up to CROSS_IN of the growth, eases out after CROSS_OUT.
        float grown = v.grown(t);
        // The first factor's argument reaches 1 at grown 0.22, and the second factor's argument
        // starts at grown 0.74; at grown 0.11 the first argument is 0.5.
        crossW = IronManLaser43.smooth(grown / CROSS_IN) * (1f - IronManLaser43.smooth((grown - CROSS_OUT) / (1f - CROSS_OUT)));

        for (int h = 0; h < 2; h++) {
            Vec3 s = IronManLaser43.shoulder(p, h, partial);
            Vec3 d = aim.m_82546_(s);
            // A direction with squared length under 1e-4 (shorter than 0.01) is replaced by
            // p.m_20252_(partial), avoiding normalizing a near-zero vector.
            if (d.m_82556_() < 1e-4) d = p.m_20252_(partial);
            float[] a = IronManLaser43.armAngles(IronManLaser43.body(bodyYaw, d.m_82541_()));
            // With noise bounded by 1, tremble moves ax by at most 0.012*beam and ay by at most
            // 0.0072*beam; channels h and h+2 keep the two axes out of step.
            float ax = a[0] - lean + TREMBLE * beam * noise(t, h);
            float ay = Mth.m_14036_(a[1], -1.4f, 1.4f) + TREMBLE * 0.6f * beam * noise(t, h + 2);
            if (cross[h] == null) {
                double[] c = h == 0 ? CROSS_R : CROSS_L;
                // Normalizing the crossed direction before armAngles; CROSS_R has length
                // sqrt(1.0034), about 1.0017.
                double ll = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
                cross[h] = IronManLaser43.armAngles(new double[]{c[0] / ll, c[1] / ll, c[2] / ll});
            }
            arm[h][0] = Mth.m_14179_(crossW, ax, cross[h][0]);
            arm[h][1] = Mth.m_14179_(crossW, ay, cross[h][1]);
        }
        if (crossW > 0f) {
            crossFrames++;
            maxCross = Math.max(maxCross, crossW);
        }

        //Leg stance scales with how grounded the player is.
        float g = Mth.m_14036_(Mth.m_14179_(partial, v.oldGround, v.ground), 0f, 1f);
        legW = w * g;

        frames++;
        if (beam > 0f) beamFrames++;
        // Diagnostics are recorded only when p is the same object as f_91074_.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastWeight = w;
            lastArmX = arm[0][0];
            lastArmY = arm[0][1];
            lastLeftArmY = arm[1][1];
        }
    }

    /** Body-frame directions of the crossed pose per hand. */
    static final double[] CROSS_R = {-0.28, 0.45, 0.85};
    static final double[] CROSS_L = {0.28, -0.45, 0.85};
    /** Elbow bend of the crossed pose. */
    static final float CROSS_BEND = 1.24f;
    /** The hands rise to the pose over this much of the growth, and ease out after CROSS_OUT. */
    static final float CROSS_IN = 0.22f;
    static final float CROSS_OUT = 0.74f;

    // ------------------------------------------------------------------ poser

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float tick, Vec3f base) {
        if (!isActive()) return base;
        compute(tick);
        if (w <= 0f) return base;
        int h = "rightArm".equals(bone) ? 0 : "leftArm".equals(bone) ? 1 : -1;
        // Arm bones whose bit is clear in hands keep their base transform; other bones have h = -1
        // and skip this check.
        if (h >= 0 && (hands >> h & 1) == 0) return base;
        boolean leg = "rightLeg".equals(bone) || "leftLeg".equals(bone);
        float k = w;

        if (type == TransformType.ROTATION) {
            // Moves x and y from base toward arm[h] by k and scales z by 1-k: with k=1 the result
            // is exactly arm[h], with k=0.5 halfway there.
            if (h >= 0) return new Vec3f(
                    base.getX() + (arm[h][0] - base.getX()) * k,
                    base.getY() + (arm[h][1] - base.getY()) * k,
                    base.getZ() * (1f - k));
            if (leg && legW > 0f) {
                float s = "rightLeg".equals(bone) ? 1f : -1f; //stance: feet set apart
                float kl = legW;
                // At legW=1 the right leg gets x=0.06, z=0.13 and the left x=-0.06, z=-0.13;
                // smaller weights keep that share of base.
                return new Vec3f(
                        base.getX() * (1f - kl) + (s > 0 ? 0.06f : -0.06f) * kl,
                        base.getY(),
                        base.getZ() * (1f - kl) + s * 0.13f * kl);
            }
            return base;
        }

        if (type == TransformType.BEND) {
            if (h >= 0) {
                if (crossW > 0.001f) {
                    // Right arm bends negative, left positive; with crossW=1 and k=1 the right
                    // arm's y is -1.24 while x is fixed at 1.5707964.
                    float bend = (h == 0 ? -CROSS_BEND : CROSS_BEND) * crossW;
                    return new Vec3f(1.5707964f, base.getY() * (1f - k) + bend * k, base.getZ());
                }
                //With no cross in progress the bend is driven back to zero.
                return new Vec3f(base.getX() * (1f - k), base.getY() * (1f - k), base.getZ());
            }
            // Body bend adds lean, which is 0.08*w, so a full pose adds 0.08.
            if ("body".equals(bone)) return new Vec3f(base.getX(), base.getY() + lean, base.getZ());
            if (leg && legW > 0f) return new Vec3f(base.getX(), base.getY() + 0.14f * legW, base.getZ());
        }
        // Transform types other than ROTATION and BEND, and bones not handled above, keep their
        // base value.
        return base;
    }
}
