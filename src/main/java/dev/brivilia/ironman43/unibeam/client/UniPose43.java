package dev.brivilia.ironman43.unibeam.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Full-body playerAnimator layer for the unibeam: blends the arms, head and body towards the
 * pose computed by UniMoves43 and, while grounded, eases the legs into a fixed stance.
 */
public final class UniPose43 implements IAnimation {

    /**
     * Key of this layer in the player's associated data; install and of both look it up, so a
     * player has at most one layer.
     */
    static final ResourceLocation KEY =
            new ResourceLocation("brivilia", "ironman43_unibeam_pose");

    // layer priority in the player's animation stack
    public static final int PRIORITY = 1199;

    // front (left) leg stance: thigh pitch, knee bend, yaw and roll in radians
    static final float FRONT_THIGH = -0.58f;
    static final float FRONT_KNEE = 0.80f;
    static final float FRONT_YAW = 0.12f;
    static final float FRONT_ROLL = 0.05f;

    // back (right) leg stance
    static final float BACK_THIGH = 0.25f;
    static final float BACK_KNEE = 0.62f;
    static final float BACK_YAW = 0.30f;
    static final float BACK_ROLL = 0.07f;

    // shake amplitudes while the beam is firing
    static final float SHAKE_BODY = 0.012f;

    static final float SHAKE_ARM = 0.025f;

    /**
     * Set by install and re-pointed to the newest player object whenever install runs again for
     * the same data.
     */
    AbstractClientPlayer player;
    /**
     * NaN never equals any time, so the first compute call always runs.
     */
    private double cacheTime = Double.NaN;
    private int cacheTick = Integer.MIN_VALUE;
    /**
     * True only when the last compute found a visual state with positive weight; otherwise
     * get3DTransform passes every bone through.
     */
    private boolean any;

    // mutable solver state, refilled per frame
    final UniMoves43.Frame moves = new UniMoves43.Frame();
    float w; // pose weight
    float gw; // ground weight: 1 standing on the ground, 0 in the air
    float arch; // negated body bend
    float lean; // extra body pitch
    float dip; // crouch added to the leg targets
    private float bodyIn;
    private float bodyOut; // body pitch before and after the lean
    float drop; // vertical body offset that keeps the lower sole in place
    // per-arm final rotations, read by UniFx
    final float[][] armOut = new float[2][3];
    // incoming leg rotation (pitch, yaw, roll) and knee bend before this layer
    private final float[] inR = new float[4], inL = new float[4];
    /**
     * Set once a leg ROTATION has been captured; drop() needs the incoming leg pose, so until then
     * the body is not shifted.
     */
    private boolean haveIn;

    // telemetry, updated only for the local player
    public static long installs;
    public static long frames;
    public static float lastWeight, lastGround;
    public static float lastBend, lastArch, lastLean, lastHead, lastDrop;
    public static float lastGather, lastThrown, lastTremble;
    public static String lastArmR = "", lastArmL = "", lastLegs = "";
    public static float lastArmRBend, lastArmLBend, lastArmRPitch, lastArmRRoll;
    public static int lastVariant = -1; // arm variant used for the last frame

    /** Attach the layer once per player; idempotent. */
    public static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                PlayerAnimationAccess.getPlayerAssociatedData(p);
        // Already installed: only the player is re-pointed, so the layer is never added to the
        // stack twice.
        if (data.get(KEY) instanceof UniPose43 own) { own.player = p; return; }
        UniPose43 pose = new UniPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    /** The installed pose layer of a player, or null if there is none. */
    static UniPose43 of(Player p) {
        if (!(p instanceof AbstractClientPlayer ap)) return null;
        // Any failure from the animation access counts as no layer.
        try {
            return PlayerAnimationAccess.getPlayerAssociatedData(ap).get(KEY) instanceof UniPose43 u
                    ? u : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public boolean isActive() {
        AbstractClientPlayer p = player;
        // Active only with a player and only while the visual state gives a positive pose weight
        // at the current render time.
        if (p == null || p.m_213877_()) return false;
        UniVis43 v = UniVis43.get(p.m_19879_());
        return v != null && v.pose(UniVis43.time(Minecraft.m_91087_().m_91296_())) > 0f;
    }

    @Override
    public void setupAnim(float partial) {
        if (isActive()) compute(partial);
    }

    /** Fills the move frame for time t, frozen at the let-go moment once it has passed. */
    static void movesAt(UniVis43 v, double t, float aim, float ground, UniMoves43.Frame out) {
        double at = t;
        double g = v.letGo();
        // -1E09 marks an unset time. Past the let-go time the moves stay frozen at that moment,
        // while the raw t is still passed on.
        if (g != -1E09 && t > g) at = g;
        float age = (v.chargeAt == -1E09) ? 0f : (float) (at - v.chargeAt);
        // beamAge stays -1 until the beam has started; a beam start before the charge start is
        // ignored. E.g. chargeAt 10, beamAt 12, at 12.5 gives age 2.5 and beamAge 0.5.
        float beamAge = (v.beamAt != -1E09 && v.beamAt >= v.chargeAt && at >= v.beamAt)
                ? (float) (at - v.beamAt) : -1f;
        UniMoves43.at(age, beamAge, aim, ground, t, out);
    }

    void compute(float partial) {
        AbstractClientPlayer p = player;
        double t = UniVis43.time(partial);
        // get3DTransform calls compute for every bone and transform type; the time and tick pair
        // lets all but the first call of a frame reuse the state.
        if (t == cacheTime && p.f_19797_ == cacheTick) return; // already computed for this frame
        cacheTime = t;
        cacheTick = p.f_19797_;

        UniVis43 v = UniVis43.get(p.m_19879_());
        // Cleared before the early returns, so a stale frame is never applied once the state is
        // gone.
        any = false;
        if (v == null) return;
        w = v.pose(t);
        if (w <= 0f) return;
        any = true;

        gw = Mth.m_14036_(v.ground(partial), 0f, 1f);
        // 0.017453292 is pi/180, turning degrees into radians; the aim is clamped to ±1.5 rad,
        // about ±86°.
        float pitch = Mth.m_14036_(p.m_5686_(partial) * 0.017453292f, -1.5f, 1.5f);

        UniMoves43.Frame f = moves;
        movesAt(v, t, pitch, gw, f);

        // beam shake: smooth noise on the body bend, the lean and the arms, scaled by the beam
        float beam = v.beam(t);
        float s = beam;
        final float BREATH = 0.0072000003f;
        final float BODY = SHAKE_BODY;
        final float ARM = SHAKE_ARM;
        final float FORE = 0.015000001f;
        // noise stays in [-1,1], so at full beam an arm pitch wanders by at most ±0.025 rad. The
        // lean shake is scaled by gw and fades out in the air; the two arm rolls move opposite
        // ways.
        f.bend += BREATH * s * noise(t, 4);
        lean = f.lean + BODY * s * noise(t, 5) * gw;
        f.armR.pitch += ARM * s * noise(t, 0);
        f.armL.pitch += ARM * s * noise(t, 1);
        f.armR.roll += FORE * s * noise(t, 2);
        f.armL.roll -= FORE * s * noise(t, 3);

        // Taken after the shake, so arch includes it.
        arch = -f.bend;
        dip = f.crouch;
        frames++;
        // Telemetry is written only for the local player, so other players' frames do not
        // overwrite it.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastWeight = w;
            lastGround = gw;
            lastBend = f.bend;
            lastArch = arch;
            lastLean = lean;
            lastHead = f.head;
            lastGather = f.gather;
            lastThrown = f.thrown;
            lastTremble = f.tremble;
            lastArmR = f.armR.toString();
            lastArmL = f.armL.toString();
            lastArmRBend = f.armR.bend;
            lastArmLBend = f.armL.bend;
            lastArmRPitch = f.armR.pitch;
            lastArmRRoll = f.armR.roll;
            lastVariant = UniMoves43.arms;
        }
    }

    /** Smooth noise in [-1,1]; phased per channel so bones do not move together. */
    static float noise(double t, int ch) {
        // Amplitudes 0.6 + 0.4 keep the sum within [-1,1]; ch shifts the phases, e.g. ch 2 adds
        // 3.4 and 5.8 rad.
        return (float) (0.6 * Math.sin(t * 1.9 + ch * 1.7)
                + 0.4 * Math.sin(t * 4.3 + ch * 2.9));
    }

    static void legTarget(boolean right, float body, float[] out) { legTarget(right, body, 0f, out); }

    /** Leg target: out = pitch, yaw, roll, knee bend; the pitch follows the body pitch. */
    static void legTarget(boolean right, float body, float dip, float[] out) {
        if (right) {
            // Both thighs follow the body pitch. dip bends both knees by its full amount but moves
            // the thighs in opposite directions: +0.3 per unit at the back, -0.5 at the front.
            out[0] = BACK_THIGH + 0.3f * dip + body;
            out[1] = BACK_YAW;
            out[2] = BACK_ROLL;
            out[3] = BACK_KNEE + dip;
        } else {
            out[0] = FRONT_THIGH - 0.5f * dip + body;
            // Yaw and roll of the left leg are sign-mirrored against the right.
            out[1] = -FRONT_YAW;
            out[2] = -FRONT_ROLL;
            out[3] = FRONT_KNEE + dip;
        }
    }

    private final float[] tgt = new float[4], outR = new float[4], outL = new float[4];

    /** Vertical body shift so the lower sole stays where it was before the legs were posed. */
    private float drop(float k) {
        // Uses the body pitch captured by the body ROTATION call plus the lean at full weight,
        // matching what that call returns.
        float leanIn = bodyIn;
        float leanOut = leanIn + lean * w;
        legTarget(true, leanOut, dip, tgt);
        for (int i = 0; i < 4; i++) outR[i] = Mth.m_14179_(k, inR[i], tgt[i]);
        legTarget(false, leanOut, dip, tgt);
        for (int i = 0; i < 4; i++) outL[i] = Mth.m_14179_(k, inL[i], tgt[i]);
        // Negative knee bends are clamped to 0 before measuring, and only the lower sole counts,
        // both before and after posing.
        float in = Math.min(UniBody43.soleHeight(inR[0], inR[1], inR[2], Math.max(0f, inR[3]), leanIn),
                UniBody43.soleHeight(inL[0], inL[1], inL[2], Math.max(0f, inL[3]), leanIn));
        float out = Math.min(UniBody43.soleHeight(outR[0], outR[1], outR[2], Math.max(0f, outR[3]), leanOut),
                UniBody43.soleHeight(outL[0], outL[1], outL[2], Math.max(0f, outL[3]), leanOut));
        // E.g. lowest sole at -0.9 before and -0.7 after gives -0.2, which is added to the body's
        // y.
        return in - out;
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        // The incoming leg pose is captured before the activity check, so it is already current on
        // the frame the pose starts.
        boolean legR = "rightLeg".equals(bone), legL = "leftLeg".equals(bone);
        if ((legR || legL) && (type == TransformType.ROTATION || type == TransformType.BEND)) {
            float[] in = legR ? inR : inL;
            if (type == TransformType.ROTATION) {
                in[0] = prev.getX();
                in[1] = prev.getY();
                in[2] = prev.getZ();
                haveIn = true;
            } else {
                // effective knee bend: bend amount times the cosine of the bend axis
                in[3] = prev.getY() * Mth.m_14089_(prev.getX());
            }
        }
        if (!isActive()) return prev;
        compute(partial);
        if (!any) return prev;
        float k = w;
        float kl = w * gw;       // legs only blend in while grounded
        UniMoves43.Frame f = moves;
        switch (bone) {
            case "body":
                if (type == TransformType.ROTATION) {
                    // bodyIn and bodyOut feed the body POSITION call and the leg calls of the same
                    // frame; if those run first they see the previous frame's values.
                    bodyIn = prev.getX();
                    bodyOut = prev.getX() + lean * k;
                    return new Vec3f(bodyOut, prev.getY(), prev.getZ());
                } else if (type == TransformType.POSITION) {
                    // Below 0.001 ground weight, or with no captured leg pose, the shift is zero
                    // and the previous drop is cleared.
                    if (kl < 0.001f || !haveIn) { drop = 0f; return prev; }
                    drop = drop(kl);
                    if (player == Minecraft.m_91087_().f_91074_) lastDrop = drop;
                    return new Vec3f(prev.getX(), prev.getY() + drop, prev.getZ());
                } else if (type == TransformType.BEND) {
                    // As the weight reaches 1, bend X fades to 0 and bend Y moves to the computed
                    // bend.
                    return new Vec3f(prev.getX() * (1f - k),
                            Mth.m_14179_(k, prev.getY(), f.bend), prev.getZ());
                }
                return prev;

            case "head":
                if (type == TransformType.ROTATION)
                    return new Vec3f(prev.getX() + f.head * k, prev.getY(), prev.getZ());
                return prev;

            case "rightArm":
            case "leftArm":
                boolean right = "rightArm".equals(bone);
                UniMoves43.Limb a = right ? f.armR : f.armL;
                if (type == TransformType.ROTATION) {
                    Vec3f out = new Vec3f(Mth.m_14179_(k, prev.getX(), a.pitch),
                            Mth.m_14179_(k, prev.getY(), a.yaw), Mth.m_14179_(k, prev.getZ(), a.roll));
                    // Index 0 holds the right arm, 1 the left; the values are the blended rotation
                    // actually returned.
                    float[] o = armOut[right ? 0 : 1];
                    o[0] = out.getX();
                    o[1] = out.getY();
                    o[2] = out.getZ();
                    return out;
                } else if (type == TransformType.BEND) {
                    return new Vec3f(Mth.m_14179_(k, prev.getX(), 0f),
                            Mth.m_14179_(k, prev.getY(), a.bend), prev.getZ());
                } else if (type == TransformType.POSITION) {
                    // Arm offsets are additive and scaled by the weight.
                    return new Vec3f(prev.getX() + a.dx * k, prev.getY() + a.dy * k,
                            prev.getZ() + a.dz * k);
                }
                return prev;

            case "rightLeg":
            case "leftLeg":
                if (kl < 0.001f) return prev;
                // Recomputed per leg call so the thigh follows bodyOut, which includes the lean.
                legTarget(legR, bodyOut, dip, tgt);
                if (type == TransformType.ROTATION) {
                    Vec3f out = new Vec3f(Mth.m_14179_(kl, prev.getX(), tgt[0]),
                            Mth.m_14179_(kl, prev.getY(), tgt[1]), Mth.m_14179_(kl, prev.getZ(), tgt[2]));
                    if (legR && player == Minecraft.m_91087_().f_91074_)
                        lastLegs = String.format("R %.2f/%.2f", out.getX(), tgt[3]);
                    return out;
                } else if (type == TransformType.BEND) {
                    return new Vec3f(Mth.m_14179_(kl, prev.getX(), 0f),
                            Mth.m_14179_(kl, prev.getY(), tgt[3]), prev.getZ());
                }
                return prev;

            default:
                return prev;
        }
    }
}
