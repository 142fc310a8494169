/*
 * Drives a client-side player animation layer that poses the arms, torso, body, head and legs
 * while a repulsor is armed and its visual state reports active. install attaches one instance per
 * player to the animation stack and keeps it in the player's associated data. On each query,
 * compute reads firing weights, recoil, beam and shield state from RepulsorVis43, solves arm
 * angles toward the aim point, a shared two-hand point or the shield, and fills leg stance values.
 * Results are cached per time value and tick. get3DTransform then blends the cached angles into
 * the incoming transforms by each arm's weight, and static fields record per-frame values for
 * diagnostics.
 */
package dev.brivilia.ironman43.skill.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.anim39.Stance39Math;
import dev.brivilia.ironman43.skill.Repulsor43;
import dev.brivilia.ironman43.skill.RepulsorMath43;
import dev.brivilia.ironman43.skill.ShieldGeo43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class RepulsorPose43 implements IAnimation {

    /**
     * Key under which the instance is stored in the player's associated data, so a repeat install
     * finds it and does not add a second layer.
     */
    static final ResourceLocation KEY =
            new ResourceLocation("brivilia", "ironman43_repulsor_pose");

    /**
     * Layer priority passed to addAnimLayer when the pose is first installed.
     */
    public static final int PRIORITY = 1200;

    static final float TWIST = 0.32f;       
    /**
     * Added to the shield arm's pitch and subtracted as its elbow bend, so the arm keeps a fixed
     * crook while the hand still reaches the solved point.
     */
    static final float KINK = 0.2443461f;    
    static final float KINK_FIRE = 0.10471976f;  
    static final float LEAN_ONE = -0.09f;   
    static final float LEAN_TWO = -0.15f;   
    /**
     * Per-stance leg values: indices 0 and 1 are the front leg's pitch and bend, 2 and 3 the back
     * leg's; brace adds the lean to the pitch entries.
     */
    static final float[] STANCE_ONE = {-0.38f, 0.42f, 0.46f, 0.12f};
    static final float[] STANCE_TWO = {-0.42f, 0.46f, 0.42f, 0.28f};
    /**
     * Front leg uses entries 0 and 1 and back leg entries 2 and 3 for the two turn axes; brace
     * mirrors them with a per-leg sign.
     */
    static final float[] STANCE_TURN = {0.100f, 0.030f, 0.350f, 0.050f};
    /**
     * Fixed pose for the idle arm when only one hand fires: pitch plus lean, outward roll whose
     * sign depends on the side, and elbow bend.
     */
    static final float BALANCE_PITCH = 0.42f; 
    static final float BALANCE_OUT = 0.30f;  
    static final float BALANCE_ELBOW = 0.35f;
    /**
     * Two-hand fire puts the shared point this far along the aim from the shoulder midpoint, then
     * offsets each palm sideways by a half-gap that is narrower with realHands.
     */
    static final double CANNON_REACH = 0.55;  
    static final double CANNON_HALF = 0.075;  
    static final double CANNON_HALF_REAL = 0.05;  
    static final float SHIELD_TWIST = 0.22f; 
    static final float GUARD_OUT = 0.5235988f;    
    static final float GUARD_UP = 0.10471976f;    
    /**
     * UPPER places the elbow along the guard's upper-arm direction; FORE is only used to report
     * how far the shield centre is from the forearm length.
     */
    static final double UPPER = 0.234375;      
    static final double FORE = 0.2607421763241291; 

    /**
     * Recoil-scaled terms: arm pitch, elbow bend, shoulder push back, reduced torso twist, body
     * rock and a head value.
     */
    static final float KICK_ARM = 0.20943952f; 
    static final float KICK_ELBOW = 0.31415927f;
    static final float KICK_SHOULDER = 1.0f;
    static final float KICK_TWIST = 0.45f;     
    static final float KICK_ROCK = 0.10471976f;
    static final float KICK_HEAD = 0.40f;    

    static final float BEAM_LEAN = 0.05235988f;
    static final float BEAM_SHAKE = 0.015707962f;

    /**
     * ground moves by 1/GROUND_FADE per tick, so a change from 0 to 1 takes three ticks.
     */
    static final float GROUND_FADE = 3.0f;

    /**
     * Height about which the lean rotates the shoulder position in shoulder().
     */
    static final double HIP_PIVOT = 0.7;

    /**
     * Reassigned by install when the instance already exists, so the pose follows the current
     * player object.
     */
    AbstractClientPlayer player;

    /**
     * Per-hand arrays are indexed 0 for the right arm and 1 for the left, matching the bone
     * mapping in get3DTransform.
     */
    private final float[] w = new float[2];
    private final float[] ax = new float[2], ay = new float[2], az = new float[2];
    private final float[] elbow = new float[2];
    private final float[] bendAxis = new float[2];
    private float twist;
    private final float[] kickArm = new float[2];
    private float rock;
    private boolean any;
    private float plant;
    private float stance;
    private float lean;
    private float drop;
    /**
     * Four values per leg, right at 0..3 and left at 4..7: pitch, two turn axes and knee bend, as
     * written by brace.
     */
    private final float[] legs = new float[8];
    private float ground, oldGround;
    /**
     * MIN_VALUE marks that tickGround has never run, so the first call snaps ground instead of
     * fading.
     */
    private int groundTick = Integer.MIN_VALUE;
    /**
     * NaN never equals any time value, so the first compute call always runs.
     */
    private double cacheTime = Double.NaN;
    private int cacheTick = Integer.MIN_VALUE;

    /**
     * Diagnostic counters and snapshots; nothing in this class reads them back.
     */
    public static long installs, frames;
    public static long stanceFrames;
    public static float lastTheta, lastPhi, lastTwist;
    public static float lastWeightR, lastWeightL;
    public static float lastStance, lastLean, lastDrop;
    public static long kickFrames;
    public static float lastRock, maxRock, maxAirRock;
    public static String lastMode = "";
    /**
     * The id whose mode and weights are copied into the watch fields; -1 selects none by default.
     */
    public static int qaWatch = -1;
    public static String watchMode = "";
    public static float watchStance, watchPlant;
    public static float watchWR, watchWL;

    public static float lastGuardBend, lastGuardGap;

    public static void install(AbstractClientPlayer p) {
        var data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        // An existing pose only gets its player refreshed; the layer is added once per player.
        if (data.get(KEY) instanceof RepulsorPose43 own) {
            own.player = p;
            return;
        }
        RepulsorPose43 pose = new RepulsorPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    @Override
    public boolean isActive() {
        AbstractClientPlayer p = player;
        // Inactive without a player, when the first player check fails, when unarmed, or when no
        // visual state exists or it is inactive at the current time.
        if (p == null || p.m_213877_() || !Repulsor43.armed(p)) return false;
        RepulsorVis43 v = RepulsorVis43.get(p.m_19879_());
        return v != null && v.active(RepulsorVis43.time(Minecraft.m_91087_().m_91296_()));
    }

    @Override
    public void setupAnim(float partial) {
        if (isActive()) compute(partial);
    }

    /**
     * Sum of two sines with weights 0.6 and 0.4, so the result stays within -1 to 1; ch shifts
     * both phases so each channel wobbles differently.
     */
    static float noise(double t, int ch) {
        return (float) (0.6 * Math.sin(t * 1.9 + ch * 1.7) + 0.4 * Math.sin(t * 4.3 + ch * 2.9));
    }

    /**
     * True only when every player-state check holds; tickGround uses it as the target for the
     * ground fade, and compute uses it to pick which rock peak to record.
     */
    static boolean braced(AbstractClientPlayer p) {
        return p.m_20096_()
                && !p.m_150110_().f_35935_
                && !p.m_20159_() && !p.m_6069_() && !p.m_6067_()
                && !p.m_21255_() && !p.m_6047_() && !p.m_5803_()
                && p.m_6084_();
    }

    private void tickGround(AbstractClientPlayer p) {
        // Runs at most once per tick, however many frames call it.
        if (p.f_19797_ == groundTick) return;
        // A first call or a tick gap over four snaps to the target, so a pose resumed after a
        // pause does not fade in from stale state.
        boolean first = groundTick == Integer.MIN_VALUE
                || Math.abs(p.f_19797_ - groundTick) > 4;
        groundTick = p.f_19797_;
        oldGround = ground;
        float target = braced(p) ? 1.0f : 0.0f;
        // Moving from 0 toward 1 gives 0.333, 0.667, then 1.0 on the next three ticks, clamped so
        // it never overshoots.
        ground = first ? target
                : target > ground
                ? Math.min(target, ground + 1.0f / GROUND_FADE)
                : Math.max(target, ground - 1.0f / GROUND_FADE);
        // Setting oldGround too removes the blend between ticks right after a snap.
        if (first) oldGround = ground;
    }

    private void compute(float partial) {
        AbstractClientPlayer p = player;
        double t = RepulsorVis43.time(partial);
        // Bones are queried many times per frame with the same partial, so work is skipped when
        // time and tick are unchanged.
        if (t == cacheTime && p.f_19797_ == cacheTick) return;
        cacheTime = t;
        cacheTick = p.f_19797_;

        tickGround(p);

        RepulsorVis43 v = RepulsorVis43.get(p.m_19879_());
        any = false;
        // Reset before the early returns, so an absent state or zero weights leave no stale lean,
        // twist or stance.
        plant = stance = lean = drop = twist = rock = 0f;
        kickArm[0] = kickArm[1] = 0f;
        if (v == null) return;

        float wr = v.weight(0, t);
        float wl = v.weight(1, t);
        float sw = v.shieldArm(t);
        int off = ShieldFx43.offHand(p);
        int main = RepulsorMath43.other(off);
        boolean shield = sw > 0f;
        float fire = Math.max(wr, wl);
        // Two-hand mode needs the visual's two flag, no shield, and both weights above 0.001.
        boolean two = v.two && !shield && wr > 0.001f && wl > 0.001f;
        // On equal weights the right hand counts as the firing hand.
        int fireHand = wr >= wl ? 0 : 1;
        int other = RepulsorMath43.other(fireHand);

        w[0] = wr;
        w[1] = wl;
        if (shield) w[off] = Math.max(w[off], sw);
        // Example: wr=0.8, wl=0, no shield, so other is 1 and w[1] is raised to 0.8, bringing in
        // the idle arm's balance pose with the firing arm.
        boolean balance = !two && !shield && fire > 0f && w[other] < fire;
        if (balance) w[other] = Math.max(w[other], fire);
        // With both weights at zero, any stays false and get3DTransform passes every bone through
        // unchanged.
        if (w[0] <= 0f && w[1] <= 0f) return;
        any = true;

        boolean riding = p.m_20159_();
        float g = Mth.m_14179_(partial, oldGround, ground);

        // g scales stance and plant, so the leg stance fades with the ground value while an
        // airborne player keeps only the arm pose.
        stance = fire * g;
        plant = Math.max(fire, sw) * g;
        float leanFull = two ? LEAN_TWO : LEAN_ONE;
        lean = stance * leanFull;
        // Leg values and body drop are only recomputed when the stance is visible.
        if (stance > 0.001f) brace(main, two, leanFull);

        float beam = v.beamOn ? fire : 0f;
        kickArm[0] = wr > 0.001f ? v.recoil(0, t) : 0f;
        kickArm[1] = wl > 0.001f ? v.recoil(1, t) : 0f;
        float kick = Math.max(kickArm[0], kickArm[1]);
        // Rock combines recoil, a steady beam lean and a small beam wobble, all scaled by fire, so
        // it is zero when no hand fires.
        rock = (KICK_ROCK * kick
                + BEAM_LEAN * beam
                + 0.007853981f * beam * noise(t, 4)) * fire;

        boolean real = RepulsorHand43.realHands();

        if (riding) {
            twist = 0f;
        } else if (shield) {
            twist = real ? (off == 1 ? SHIELD_TWIST : -SHIELD_TWIST) * sw : 0f;
        } else {
            float give = 1f - KICK_TWIST * kickArm[fireHand];
            // Example one-hand right fire with wr=1: twist is -0.32 with no recoil; at full recoil
            // give is 0.55, giving -0.176.
            twist = two ? 0f : (fireHand == 0 ? -TWIST * wr : TWIST * wl) * give;
        }

        // With realHands the shield hand makes a fist above 0.2 weight, and firing hands open
        // above 0.2 unless they are the balance arm.
        if (real) {
            for (int h = 0; h < 2; h++) {
                if (h == off && shield) {
                    if (sw > 0.2f) RepulsorHand43.fist(p, h);
                } else {
                    float wh = h == 0 ? wr : wl;
                    if (wh > 0.2f && !(balance && h == other)) {
                        RepulsorHand43.palmForward(p, h);
                    }
                }
            }
        }

        double cannonHalf = real ? CANNON_HALF_REAL : CANNON_HALF;
        Vec3 aim = RepulsorFx43.aim(p, partial);
        float bodyYaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        Vec3 feet = RepulsorBody43.feet(p, partial);
        // py is the shoulder pivot height in pixels, 5.2 when the player check holds and 2.0
        // otherwise.
        float py = p.m_6047_() ? 5.2f : 2.0f;

        // Two-handed fire: both palms converge on a shared point ahead of the chest.
        Vec3 cannon = null, cannonSide = null;
        if (two) {
            Vec3 mid = shoulder(feet, bodyYaw, 0, py)
                    .m_82549_(shoulder(feet, bodyYaw, 1, py)).m_82490_(0.5);
            Vec3 dir = aim.m_82546_(mid);
            // If the aim point is within 0.3 of the shoulder midpoint, the value from the player
            // call on partial is used, since the short direction would be unstable.
            dir = dir.m_82556_() < 0.09 ? p.m_20252_(partial) : dir.m_82541_();
            cannon = mid.m_82549_(dir.m_82490_(CANNON_REACH));
            Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
            // When the aim is nearly vertical the cross product vanishes, so the sideways axis
            // falls back to the body's side direction.
            cannonSide = side.m_82556_() < 1.0e-6
                    ? RepulsorBody43.dir(bodyYaw, -1, 0, 0) : side.m_82541_();
        }

        // Cleared each frame; only guard sets a nonzero bend axis.
        bendAxis[0] = 0f;
        bendAxis[1] = 0f;

        for (int h = 0; h < 2; h++) {
            if (w[h] <= 0f) continue;

            // Shield hand with realHands uses the full guard solve and sets its own elbow and bend
            // axis.
            if (h == off && shield && real) {
                guard(h, ShieldFx43.geo(p, v, partial).center,
                        shoulder(feet, bodyYaw, h, py), bodyYaw);
                continue;
            }

            // Shield hand without realHands aims the arm at the shield palm point, corrected for
            // the palm's side offset, the drop from the KINK bend and the palm height, using the
            // same 0.9375/16 scale as shoulder().
            if (h == off && shield) {
                ShieldGeo43 g2 = ShieldFx43.geo(p, v, partial);
                float[] l = real ? RepulsorHand43.PALM_POSED : RepulsorHand43.palmLocal();
                Vec3 outward = RepulsorBody43.dir(bodyYaw, h == 0 ? -1 : 1, 0, 0);
                double out = Math.abs(l[0]) * 0.9375f / 16.0;
                double kinkDrop = 4.0 * Mth.m_14031_(KINK) * 0.9375 / 16.0;
                double palmUp = -l[2] * 0.9375f / 16.0;
                Vec3 d = g2.palm.m_82546_(outward.m_82490_(out))
                        .m_82520_(0, kinkDrop - palmUp, 0)
                        .m_82546_(shoulder(feet, bodyYaw, h, py));
                // Falls back to the shield's own arm direction when the corrected vector is nearly
                // zero.
                float[] a = angles(bodyYaw, d.m_82556_() < 1.0e-4 ? g2.arm : d, lean);
                ax[h] = a[0] + KINK;
                ay[h] = Mth.m_14036_(a[1], -1.5f, 1.5f);
                az[h] = 0f;
                elbow[h] = -KINK;
                continue;
            }

            if (balance && h == other) {
                ax[h] = BALANCE_PITCH + lean;
                ay[h] = 0f;
                az[h] = h == 0 ? BALANCE_OUT : -BALANCE_OUT;
                elbow[h] = -BALANCE_ELBOW;
                continue;
            }

            // Firing arm: aim at its own point, offset to one side of the cannon point in two-hand
            // mode or the aim point otherwise.
            Vec3 shoulder = shoulder(feet, bodyYaw, h, py);     
            Vec3 target = two ? cannon.m_82549_(cannonSide.m_82490_(h == 0 ? cannonHalf : -cannonHalf))
                    : aim;

            Vec3 d = target.m_82546_(shoulder);
            if (d.m_82556_() < 4.0e-4) d = p.m_20252_(partial);
            float[] a = angles(bodyYaw, d, lean);

            float r = kickArm[h];
            float shake = beam > 0f ? BEAM_SHAKE * beam : 0f;
            // Recoil raises the arm by 0.157 but KICK_ARM lowers it by 0.209, so full recoil nets
            // about -0.052 on pitch while the elbow bends further.
            ax[h] = a[0] + KINK_FIRE + 0.15707964f * r - KICK_ARM * r + shake * noise(t, h);
            ay[h] = Mth.m_14036_(a[1], -1.4f, 1.4f) + 0.6f * shake * noise(t, h + 2);
            az[h] = 0f;
            elbow[h] = -KINK_FIRE - KICK_ELBOW * r;
        }

        if (kick > 0.05f) kickFrames++;
        frames++;
        if (stance > 0.01f) stanceFrames++;

        // Mode is shield, shield+one, two, one+balance or one, matching the branches taken above.
        String mode = shield ? (fire > 0f ? "shield+one" : "shield")
                : two ? "two" : balance ? "one+balance" : "one";
        // Snapshots are taken only when p matches the player field of the Minecraft instance, so
        // other players never overwrite them.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastTheta = ax[0];
            lastPhi = ay[0];
            lastTwist = twist;
            lastRock = rock;
            maxRock = Math.max(maxRock, rock);
            if (!braced(p)) maxAirRock = Math.max(maxAirRock, rock);
            lastWeightR = w[0];
            lastWeightL = w[1];
            lastStance = stance;
            lastLean = lean;
            lastDrop = drop;
            lastMode = mode;
        }
        // Compared with the same id that RepulsorVis43 is looked up by.
        if (p.m_19879_() == qaWatch) {
            watchMode = mode;
            watchStance = stance;
            watchPlant = plant;
            watchWR = wr;
            watchWL = wl;
        }
    }

    /**
     * Fills legs from the stance table: the main-hand leg takes the front values, the other the
     * back values, then drop is computed.
     */
    private void brace(int main, boolean two, float leanFull) {
        float[] s = two ? STANCE_TWO : STANCE_ONE;
        for (int leg = 0; leg < 2; leg++) {
            boolean front = leg == main;
            float sign = leg == 0 ? 1 : -1;
            // Right leg writes slots 0..3 and left leg 4..7, matching get3DTransform.
            int i = leg == 0 ? 0 : 4;
            legs[i + 0] = (front ? s[0] : s[2]) + leanFull;
            legs[i + 1] = sign * (front ? STANCE_TURN[0] : STANCE_TURN[2]);
            legs[i + 2] = sign * (front ? STANCE_TURN[1] : STANCE_TURN[3]);
            legs[i + 3] = front ? s[1] : s[3];
        }
        // Lower the body so the lowest sole still touches the floor.
        float k = stance;
        float right = Stance39Math.soleHeight(
                k * legs[0], k * legs[1], k * legs[2], k * legs[3], lean);
        float left = Stance39Math.soleHeight(
                k * legs[4], k * legs[5], k * legs[6], k * legs[7], lean);
        drop = Stance39Math.FLOOR - Math.min(right, left);
    }

    /**
     * Finds the shoulder in the world: a pivot five pixels to each side, rotated by twist, set at
     * a height from py, then rotated about HIP_PIVOT by lean and lowered by drop, relative to feet
     * and the body yaw.
     */
    Vec3 shoulder(Vec3 feet, float bodyYaw, int hand, float py) {
        float pivX = hand == 0 ? -5.0f : 5.0f;
        float c = Mth.m_14089_(twist), s = Mth.m_14031_(twist);
        double tx = pivX * c, tz = -pivX * s;
        double px = 0.9375 / 16.0;

        double right = -tx * px;
        // Example: py=2 gives (1.501-0.125)*0.9375, about 1.29; py=5.2 gives about 1.10.
        double up = (1.501 - py / 16.0) * 0.9375;
        double fwd = -tz * px;

        // Lean rotates the offset above the hip pivot in the up/forward plane; without subtracting
        // HIP_PIVOT the whole body would swing about the feet.
        double a = up - HIP_PIVOT;
        double cl = Math.cos(lean), sl = Math.sin(lean);
        double up2 = HIP_PIVOT + a * cl + fwd * sl + drop;
        double fwd2 = fwd * cl - a * sl;

        Vec3 r = RepulsorBody43.dir(bodyYaw, -1, 0, 0);
        Vec3 f = RepulsorBody43.dir(bodyYaw, 0, 0, -1);
        return feet.m_82549_(r.m_82490_(right))
                .m_82549_(f.m_82490_(fwd2))
                .m_82520_(0, up2, 0);
    }

    // Shield-arm guard: fixed upper-arm direction, forearm aimed at the shield centre;
    // solves shoulder rotation, elbow bend and bend axis.
    private void guard(int h, Vec3 target, Vec3 shoulder, float bodyYaw) {
        // The upper-arm direction is fixed in model space, tilted out by GUARD_OUT and by
        // GUARD_UP, mirrored for the right arm.
        float outSign = h == 0 ? -1f : 1f;
        double[] up = {
                outSign * Math.sin(GUARD_OUT) * Math.cos(GUARD_UP),
                -Math.sin(GUARD_UP),
                -Math.cos(GUARD_OUT) * Math.cos(GUARD_UP)
        };

        Vec3 upWorld = fromModel(bodyYaw, up);
        Vec3 elbowAt = shoulder.m_82549_(upWorld.m_82490_(UPPER));

        // The forearm runs from the elbow to the target; a degenerate forearm falls back to the
        // upper-arm direction.
        Vec3 fore = target.m_82546_(elbowAt);
        if (fore.m_82556_() < 1.0e-4) fore = upWorld;
        double[] y = toModel(bodyYaw, fore.m_82541_());

        // Builds a frame with y along the forearm and z opposite the world-up part perpendicular
        // to it; if the forearm is vertical, z falls back to the model z axis.
        double[] sky = toModel(bodyYaw, new Vec3(0, 1, 0));
        double d = dot(sky, y);
        double[] z = norm(new double[]{-(sky[0] - y[0] * d), -(sky[1] - y[1] * d), -(sky[2] - y[2] * d)});
        if (z == null) z = norm(new double[]{0, 0, 1});
        double[] x = cross(y, z);

        // The fixed upper arm is expressed in the forearm frame: beta is its angle from the
        // forearm axis and becomes the elbow bend, and alpha is the bend axis angle around it.
        double ux = dot(x, up), uy = dot(y, up), uz = dot(z, up);
        double beta = Math.acos(Mth.m_14008_(uy, -1, 1));
        double sb = Math.sqrt(ux * ux + uz * uz);
        double alpha = sb > 1.0e-4 ? Math.atan2(ux, -uz) : 0.0;

        // Rotating each basis axis by -beta about the bend axis and mapping it through the forearm
        // frame gives the rotation matrix m.
        double[] kx = {Math.cos(alpha), 0, Math.sin(alpha)};
        double[][] m = new double[3][];
        double[][] e = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int i = 0; i < 3; i++) {
            double[] r = rodrigues(kx, -beta, e[i]);
            m[i] = new double[]{
                    x[0] * r[0] + y[0] * r[1] + z[0] * r[2],
                    x[1] * r[0] + y[1] * r[1] + z[1] * r[2],
                    x[2] * r[0] + y[2] * r[1] + z[2] * r[2]};
        }
        // Reads X, Y and Z rotations out of m; asin is clamped because rounding can push the entry
        // just past ±1.
        double yr = Math.asin(Mth.m_14008_(-m[0][2], -1, 1));
        double xr = Math.atan2(m[1][2], m[2][2]);
        double zr = Math.atan2(m[0][1], m[0][0]);

        ax[h] = (float) xr;
        ay[h] = (float) yr;
        az[h] = (float) zr;
        elbow[h] = (float) beta;
        bendAxis[h] = (float) alpha;

        // Diagnostics: the bend in degrees and how far the shield centre sits beyond a forearm of
        // length FORE.
        lastGuardBend = (float) Math.toDegrees(beta);
        lastGuardGap = (float) (target.m_82546_(elbowAt).m_82553_() - FORE);
    }

    /**
     * Converts a world direction into model space: body frame from the yaw, lean removed, then all
     * three axes negated.
     */
    double[] toModel(float bodyYaw, Vec3 d) {
        double[] b = RepulsorBody43.body(bodyYaw, d);
        double cl = Math.cos(lean), sl = Math.sin(lean);
        double u = b[1] * cl - b[2] * sl;
        double f = b[2] * cl + b[1] * sl;
        return new double[]{-b[0], -u, -f};
    }

    /**
     * Reverse of toModel: negations undone, lean reapplied, then mapped to world through the body
     * yaw.
     */
    Vec3 fromModel(float bodyYaw, double[] m) {
        double right = -m[0], u = -m[1], f = -m[2];
        double cl = Math.cos(lean), sl = Math.sin(lean);
        double upW = u * cl + f * sl;
        double fwd = f * cl - u * sl;
        return RepulsorBody43.dir(bodyYaw, -right, -upW, -fwd);
    }

    static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Returns null below a length of 1e-8 so callers pick a fallback instead of dividing by zero.
     */
    static double[] norm(double[] a) {
        double l = Math.sqrt(dot(a, a));
        return l < 1.0e-8 ? null : new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    /**
     * Rotates v about the unit axis k by angle using the Rodrigues formula.
     */
    static double[] rodrigues(double[] k, double angle, double[] v) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double[] kv = cross(k, v);
        double kd = dot(k, v) * (1 - c);
        return new double[]{
                v[0] * c + kv[0] * s + k[0] * kd,
                v[1] * c + kv[1] * s + k[1] * kd,
                v[2] * c + kv[2] * s + k[2] * kd
        };
    }

    /**
     * Normalises the direction, takes it into the body frame, removes lean and converts it to arm
     * angles.
     */
    static float[] angles(float bodyYaw, Vec3 worldDir, float lean) {
        double[] b = RepulsorBody43.body(bodyYaw, worldDir.m_82541_());
        double cl = Math.cos(lean), sl = Math.sin(lean);
        double u = b[1] * cl - b[2] * sl;
        double f = b[2] * cl + b[1] * sl;
        return RepulsorBody43.armAngles(new double[]{b[0], u, f});
    }

    /**
     * Returns right or left arm pitch, yaw, weight and twist for other callers, or null when
     * inactive or the hand has no weight.
     */
    float[] arm(int hand, float partial) {
        if (!isActive()) return null;
        compute(partial);
        if (!any || w[hand] <= 0f) return null;
        return new float[]{ax[hand], ay[hand], w[hand], twist};
    }

    /**
     * Called per bone and transform type; compute is cached, so repeated calls in one frame reuse
     * its result.
     */
    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        if (!isActive()) return prev;
        compute(partial);
        if (!any) return prev;

        switch (bone) {
            case "rightArm", "leftArm" -> {
                int h = "rightArm".equals(bone) ? 0 : 1;
                float k = w[h];
                // Rotation moves from the incoming value toward the solved angles by weight; k=0.5
                // with prev 0 and ax 1 gives 0.5.
                if (type == TransformType.ROTATION) {
                    if (k <= 0f) return prev;
                    return new Vec3f(
                            prev.getX() + (ax[h] - prev.getX()) * k,
                            prev.getY() + (ay[h] - prev.getY()) * k,
                            prev.getZ() + (az[h] - prev.getZ()) * k);
                }
                // Rotates the arm's position by the twist around the vertical axis so the
                // shoulders follow the torso, and pushes it by KICK_SHOULDER times recoil times
                // weight.
                if (type == TransformType.POSITION && (twist != 0f || kickArm[h] > 0f)) {
                    float c = Mth.m_14089_(twist), s = Mth.m_14031_(twist);
                    return new Vec3f(
                            prev.getX() * c + prev.getZ() * s,
                            prev.getY(),
                            -prev.getX() * s + prev.getZ() * c
                                    + KICK_SHOULDER * kickArm[h] * k);
                }
                // Bend blends the bend axis into x and the elbow angle into y by weight; the
                // shield guard is the only case with a nonzero axis.
                if (type == TransformType.BEND && k > 0f) {
                    return new Vec3f(
                            prev.getX() + (bendAxis[h] - prev.getX()) * k,
                            prev.getY() + (elbow[h] - prev.getY()) * k,
                            prev.getZ());
                }
                return prev;
            }
            case "torso" -> {
                // Twist is added to torso yaw without weighting, because it is already scaled by
                // the firing or shield weight.
                if (type == TransformType.ROTATION && twist != 0f) {
                    return new Vec3f(prev.getX(), prev.getY() + twist, prev.getZ());
                }
                return prev;
            }
            case "body" -> {
                // Lean and full rock go on body pitch, and drop lowers the body only while a
                // stance is showing.
                if (type == TransformType.ROTATION && (lean != 0f || rock != 0f)) {
                    return new Vec3f(prev.getX() + lean + rock, prev.getY(), prev.getZ());
                }
                if (type == TransformType.POSITION && drop != 0f && stance > 0f) {
                    return new Vec3f(prev.getX(), prev.getY() + drop, prev.getZ());
                }
                return prev;
            }
            case "head" -> {
                // Head takes the full lean but only 0.6 of the rock, so it sways less than the
                // body.
                if (type == TransformType.ROTATION && (lean != 0f || rock != 0f)) {
                    return new Vec3f(prev.getX() + lean + 0.6f * rock, prev.getY(), prev.getZ());
                }
                return prev;
            }
            case "rightLeg", "leftLeg" -> {
                float k = plant;
                if (k <= 0.001f) return prev;
                // b is the stance share of plant; stance 0.4 with plant 0.8 gives b=0.5, so a
                // shield-only plant with no firing stance blends the legs toward rock alone.
                float b = stance > 0.001f ? Math.min(1f, stance / k) : 0f;
                int i = "rightLeg".equals(bone) ? 0 : 4;
                if (type == TransformType.ROTATION) {
                    return new Vec3f(
                            Mth.m_14179_(k, prev.getX(), b * legs[i + 0] + rock),
                            Mth.m_14179_(k, prev.getY(), b * legs[i + 1]),
                            Mth.m_14179_(k, prev.getZ(), b * legs[i + 2]));
                }
                if (type == TransformType.BEND) {
                    return new Vec3f(
                            Mth.m_14179_(k, prev.getX(), 0f),
                            Mth.m_14179_(k, prev.getY(), b * legs[i + 3]),
                            prev.getZ());
                }
                return prev;
            }
            default -> {
                return prev;
            }
        }
    }
}
