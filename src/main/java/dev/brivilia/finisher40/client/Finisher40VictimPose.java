/*
 * Poses a grabbed player during a finisher session by overriding arm, leg and head rotations and
 * elbow and knee bends on a player-animation layer. install keeps one pose per player under KEY
 * and points it at the current session, while release detaches the session only if it is still the
 * attached one. The library calls setupAnim and then get3DTransform per bone; both go through
 * compute, which caches by entity tick and partial so the targets are built once and shared by
 * every bone. get3DTransform blends the library's previous transform toward those targets by an
 * entry/exit weight.
 */
package dev.brivilia.finisher40.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.finisher40.Finisher40;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Pose of the player caught in a finisher: struggling arms and legs that go
 * limp as the move lands. Reads the live Finisher40Client.Session each frame.
 * Weight fades in over ~4 ticks of the grab and out over ~8 after release.
 */
final class Finisher40VictimPose implements IAnimation {

    /**
     * Looks up the pose in the player's associated animation data, so install reuses the existing
     * instance instead of stacking a second layer.
     */
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "finisher40_victim");
    static final int PRIORITY = 1245;

    /**
     * Both are set by install; release nulls session, which makes isActive false and passes every
     * transform through unchanged.
     */
    AbstractClientPlayer player;
    Finisher40Client.Session session;

    /**
     * Product of the entry and exit envelopes, used as the blend factor; at zero or below,
     * get3DTransform returns previous untouched.
     */
    private float weight;
    /**
     * Each limb array holds x, y, z rotation targets.
     */
    private final float[] rightArm = new float[3];
    private final float[] leftArm = new float[3];
    private final float[] rightLeg = new float[3];
    private final float[] leftLeg = new float[3];
    /**
     * One elbow bend target shared by both arms, clamped to [-2.3, 0] when applied.
     */
    private float armBend;
    private float rightKnee;
    private float leftKnee;
    private float headX;

    /**
     * The starting values make the first compute call miss the cache and build the pose.
     */
    private int cacheTick = Integer.MIN_VALUE;
    private float cachePartial = -1f;

    /** Diagnostic counters. */
    public static int frames;
    public static int installs;
    public static float lastWeight;

    // ---------------------------------------------------------------- install

    static void install(AbstractClientPlayer p, Finisher40Client.Session s) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        IAnimation existing = data.get(KEY);
        Finisher40VictimPose pose;
        // Reusing an existing pose keeps one layer per player across repeated grabs.
        if (existing instanceof Finisher40VictimPose own) {
            pose = own;
        } else {
            pose = new Finisher40VictimPose();
            data.set(KEY, pose);
            PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
            // Counts only newly added layers, not reuses.
            installs++;
        }
        // Reassigned even on reuse, so the pose follows the newest session.
        pose.player = p;
        pose.session = s;
    }

    static void release(Finisher40Client.Session s) {
        if (s.target() instanceof AbstractClientPlayer p) {
            PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
            // A pose already rebound by a newer session keeps that session.
            if (data.get(KEY) instanceof Finisher40VictimPose pose && pose.session == s) {
                pose.session = null;
            }
        }
    }

    // ------------------------------------------------------------- animation

    @Override
    public boolean isActive() {
        Finisher40Client.Session s = session;
        // The target id check stops a pose left on this player from animating a session that
        // targets someone else.
        return s != null && player != null && s.targetId == player.m_19879_() && s.grabAt >= 0f && s.phase != 0;
    }

    @Override
    public void setupAnim(float partial) {
        if (!isActive()) return;
        compute(partial);
    }

    private void compute(float partial) {
        Finisher40Client.Session s = session;
        int tick = player.f_19797_;
        // get3DTransform calls compute once per bone and transform type; a matching tick and a
        // partial within 1e-4 reuse the stored targets.
        if (tick == cacheTick && Math.abs(partial - cachePartial) < 1.0e-4f) return;
        cacheTick = tick;
        cachePartial = partial;

        float ga = s.grabAge(partial);
        float ra = s.releaseAge(partial);
        float t = s.time(partial);

        // Entry/exit envelope.
        float entry = Finisher40.smooth(ga / 4f);
        // Stays 1 until release, then fades starting 2 ticks after release over 8 ticks; at ra = 6
        // it is 1 - smooth(0.5).
        float exit = ra < 0f ? 1f : 1f - Finisher40.smooth((ra - 2f) / 8f);
        weight = entry * exit;

        // Move 1 is the chokehold.
        boolean choke = s.move == 1;

        // Legs dangle when choked, held high, or airborne.
        boolean lifted = choke || s.holdU > 0.15f || s.airborne();

        // Limpness ramps in after the fire, or after a kill or release.
        float limpT = 0f;
        // Ramps in starting 3 ticks after the fire over 5 ticks; fireAge 5.5 gives smooth(0.5).
        if (s.limp(partial)) {
            limpT = Finisher40.smooth((s.fireAge(partial) - 3f) / 5f);
        } else if (s.killed() || ra >= 0f) {
            // A kill adds 0.5, so before release (ra clamped to 0) limpness is already
            // smooth(0.5).
            limpT = Finisher40.smooth(Math.max(0f, ra) / 3f + (s.killed() ? 0.5f : 0f));
        }
        // Head drop follows the limp directly in the chokehold, otherwise only
        // once released.
        float headJoin = choke ? limpT
                : limpT * (ra >= 0f ? Finisher40.smooth(ra / 4f) : 0f);

        // Struggle strength fades as the body goes limp; burning makes the
        // chokehold struggle stronger and dampens the other move.
        float inflight = 1f - limpT;
        float thrash = s.burn(partial);
        // When fireAge is not negative: a chokehold at thrash 0.5 struggles at 1.4 times strength,
        // the other move at 0.6 times.
        inflight *= (s.fireAge(partial) >= 0f) ? (choke ? 1f + 0.8f * thrash : 0.6f) : 1f;

        // Struggle oscillators; burning mixes in a faster wave.
        float swayA = Mth.m_14031_(t * 0.55f) * (1f - thrash * 0.55f) + Mth.m_14031_(t * 1.15f) * (0.55f * thrash);
        // The 2.1 phase offset keeps the left arm out of step with the right.
        float swayB = Mth.m_14031_(t * 0.55f + 2.1f) * (1f - thrash * 0.55f) + Mth.m_14031_(t * 1.15f + 2.1f) * (0.55f * thrash);
        float sway2 = Mth.m_14031_(t * 0.37f + 0.7f);

        if (choke) {
            // hands raised to the throat, elbows bent
            rightArm[0] = -2.45f + 0.16f * swayA * inflight;
            rightArm[1] = -0.35f;
            rightArm[2] = 0.05f;
            leftArm[0] = -2.45f + 0.16f * swayB * inflight;
            leftArm[1] = 0.35f;
            leftArm[2] = -0.05f;
            armBend = -1.25f + 0.15f * sway2 * inflight;
            headX = -0.38f; // head tilted back
        } else {
            rightArm[0] = -1.35f + 0.10f * swayA * inflight;
            rightArm[1] = -0.15f;
            rightArm[2] = 0.10f;
            leftArm[0] = -1.35f + 0.10f * swayB * inflight;
            leftArm[1] = 0.15f;
            leftArm[2] = -0.10f;
            armBend = -0.65f + 0.12f * sway2 * inflight;
            headX = 0f;
        }
        if (lifted) {
            // lifted: legs kick in opposite arcs
            rightLeg[0] = -0.12f + 0.34f * swayA * inflight;
            leftLeg[0] = -0.12f - 0.34f * swayA * inflight;
            rightKnee = 0.25f + 0.25f * Math.max(0f, -swayA) * inflight;
            leftKnee = 0.25f + 0.25f * Math.max(0f, swayA) * inflight;
        } else {
            // grounded: small leg shuffle
            rightLeg[0] = 0.05f * swayA * inflight;
            leftLeg[0] = -0.05f * swayA * inflight;
            rightKnee = 0.08f;
            leftKnee = 0.08f;
        }
        rightLeg[1] = 0f;
        leftLeg[1] = 0f;
        rightLeg[2] = 0.04f;
        leftLeg[2] = -0.04f;

        // ---- blend limbs toward the limp pose; the head follows headJoin.
        if (limpT > 0f) {
            // Each component moves toward the limp target by limpT, so limpT = 1 lands exactly on
            // the limp pose.
            lerp(rightArm, 0.12f, 0f, 0.06f, limpT);
            lerp(leftArm, 0.12f, 0f, -0.06f, limpT);
            lerp(rightLeg, 0.02f, 0f, 0.02f, limpT);
            lerp(leftLeg, 0.04f, 0f, -0.02f, limpT);
            armBend += (-0.1f - armBend) * limpT;
            rightKnee += (0.12f - rightKnee) * limpT;
            leftKnee += (0.18f - leftKnee) * limpT;
            // Uses headJoin rather than limpT, so outside the chokehold the head stays up until
            // release.
            headX += (0.45f - headX) * headJoin;
        }

        frames++;
        lastWeight = weight;
    }

    /**
     * Mutates v in place toward (x, y, z) by fraction k.
     */
    private static void lerp(float[] v, float x, float y, float z, float k) {
        v[0] += (x - v[0]) * k;
        v[1] += (y - v[1]) * k;
        v[2] += (z - v[2]) * k;
    }

    /**
     * previous x is treated as the bend axis and y as the angle; the axis is blended toward 0 and
     * the angle toward target, both by w. An arm angle with angle * c above zero, or a leg angle
     * below zero, is reset to 0.
     */
    private static Vec3f bend(Vec3f previous, float target, float w, boolean arm) {
        float axis = previous.getX() + (0f - previous.getX()) * w;
        float angle = previous.getY() + (target - previous.getY()) * w;
        float c = Mth.m_14089_(axis);
        if (arm ? angle * c > 0f : angle * c < 0f) angle = 0f; // no bend in the wrong direction
        return new Vec3f(axis, angle, previous.getZ());
    }

    private static Vec3f blend(Vec3f previous, float[] v, float w) {
        return new Vec3f(
                previous.getX() + (v[0] - previous.getX()) * w,
                previous.getY() + (v[1] - previous.getY()) * w,
                previous.getZ() + (v[2] - previous.getZ()) * w);
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
        // Inactive poses return previous, leaving the lower layers' transform in place.
        if (!isActive()) return previous;
        compute(partial);
        float w = weight;
        if (w <= 0f) return previous;

        // Only the four limbs get bend targets; other bones keep previous.
        if (type == TransformType.BEND) {
            return switch (bone) {
                case "rightArm", "leftArm" -> bend(previous, Mth.m_14036_(armBend, -2.3f, 0f), w, true);
                case "rightLeg" -> bend(previous, Mth.m_14036_(rightKnee, 0f, 1.2f), w, false);
                case "leftLeg" -> bend(previous, Mth.m_14036_(leftKnee, 0f, 1.2f), w, false);
                default -> previous;
            };
        }
        // Transform types other than BEND and ROTATION pass through.
        if (type != TransformType.ROTATION) return previous;

        return switch (bone) {
            case "rightArm" -> blend(previous, rightArm, w);
            case "leftArm" -> blend(previous, leftArm, w);
            case "rightLeg" -> blend(previous, rightLeg, w);
            case "leftLeg" -> blend(previous, leftLeg, w);
            // x blends toward headX, while y and z scale toward zero, so at full weight the head's
            // yaw and roll from lower layers are removed.
            case "head" -> new Vec3f(
                    previous.getX() + (headX - previous.getX()) * w,
                    previous.getY() * (1f - w),
                    previous.getZ() * (1f - w));
            default -> previous;
        };
    }
}
