/*
 * Poses the arms, torso, body and legs of a player for the weapons as one layer of the
 * player-animation stack. isActive checks the player's weapon visual state. compute then builds
 * one pose in `cur` per time value and tick, either from the barrage aim or from the ready stance
 * in `base`. That stance gets the active slash (cross-faded from the previous slash through the
 * scratch pose `prev`), the run sway and the shield-side yaw on top. get3DTransform calls compute
 * before it reads `cur` and blends each bone's incoming transform toward that pose by the stored
 * weights. Static counters and last-frame readings keep diagnostics shared across every player's
 * layer.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.anim39.Anim39;
import dev.brivilia.anim39.Stance39Math;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;
import dev.brivilia.ironman43.weapons.WeaponsBody43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

/**
 * Player animation layer for the weapons: the cannon barrage aim, the blade ready stance,
 * the slash swings (cross-faded when they chain), the run sway, the arm following a raised
 * shield, and the anchor lunge stance of the legs and body.
 */
public final class WeaponsPose43 implements IAnimation {

    /**
     * Key under which the layer is stored in the player's associated data; install looks it up so
     * a player never gets a second layer added.
     */
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "ironman43_weapons_pose");
    /**
     * Priority passed to addAnimLayer when install registers the layer.
     */
    public static final int PRIORITY = 1_210;

    /** Per-arm rotation, bend and weight, plus torso, leg and anchor state. */
    static final class Pose {
        /**
         * Arm rotation x, y, z per hand, index 0 right and 1 left, the same indices get3DTransform
         * derives from the bone name.
         */
        final float[][] arm = new float[2][3];
        /**
         * Forearm bend per hand, written into the Y of the BEND transform.
         */
        final float[] bend = new float[2];
        /**
         * Blend weight per hand; at zero or below get3DTransform leaves that arm's incoming
         * transform untouched.
         */
        final float[] w = new float[2];
        /**
         * twist and twistW drive torso yaw, bodyBend is added to the body bend, legW spreads the
         * legs, rock adds body roll and anchorW weights the anchor lunge; runW is only recorded.
         */
        float twist, twistW, bodyBend, legW, runW, rock, anchorW;
        /** Front leg of the stance, 0 right / 1 left. */
        int frontLeg = 1;

        /**
         * Resets every value but frontLeg, which keeps its last value until stance writes it
         * again.
         */
        void clear() {
            for (int h = 0; h < 2; h++) {
                arm[h][0] = arm[h][1] = arm[h][2] = bend[h] = w[h] = 0f;
            }
            twist = twistW = bodyBend = legW = runW = rock = anchorW = 0f;
        }

        /**
         * Copies into the existing arrays rather than sharing them, so the two poses stay
         * independent and no arrays are allocated per frame.
         */
        void copy(Pose o) {
            for (int h = 0; h < 2; h++) {
                System.arraycopy(o.arm[h], 0, arm[h], 0, 3);
                bend[h] = o.bend[h];
                w[h] = o.w[h];
            }
            twist = o.twist;
            twistW = o.twistW;
            bodyBend = o.bodyBend;
            legW = o.legW;
            runW = o.runW;
            rock = o.rock;
            anchorW = o.anchorW;
            frontLeg = o.frontLeg;
        }

        /** Blends this pose toward `o` by `k` (0 = this, 1 = o). */
        void mix(Pose o, float k) {
            // A hand this pose leaves unweighted snaps to the other pose's angles, so the blend
            // fades in from the target rather than from stale values. A hand the other pose leaves
            // unweighted keeps its angles while only its weight fades.
            for (int h = 0; h < 2; h++) {
                float a = w[h], b = o.w[h];
                if (a <= 0f && b > 0f) {
                    System.arraycopy(o.arm[h], 0, arm[h], 0, 3);
                    bend[h] = o.bend[h];
                } else if (b > 0f) {
                    for (int i = 0; i < 3; i++) {
                        arm[h][i] += (o.arm[h][i] - arm[h][i]) * k;
                    }
                    bend[h] += (o.bend[h] - bend[h]) * k;
                }
                // Weight is always interpolated, e.g. a 0, b 0.8, k 0.5 gives angles copied from o
                // and a weight of 0.4.
                w[h] = a + (b - a) * k;
            }
            // runW and rock are not blended here and keep this pose's values.
            twist += (o.twist - twist) * k;
            twistW += (o.twistW - twistW) * k;
            bodyBend += (o.bodyBend - bodyBend) * k;
            legW += (o.legW - legW) * k;
            anchorW += (o.anchorW - anchorW) * k;
            // frontLeg is not blended.
        }

        /**
         * Moves one hand toward a target with strength k. An unweighted hand takes the target
         * outright with weight k; a weighted one moves k of the way and keeps the larger of its
         * weight and k. Example: weight 0.6, k 0.3 moves the angles 30% toward the target and
         * leaves the weight at 0.6.
         */
        void drive(int h, float sg, float x, float y, float z, float bend, float k) {
            if (k <= 0f) {
                return;
            }
            // sg is -1 for the left hand, so mirroring yaw and roll lets one key set serve both
            // sides.
            y *= sg;
            z *= sg;
            float base = w[h];
            if (base <= 0f) {
                arm[h][0] = x;
                arm[h][1] = y;
                arm[h][2] = z;
                this.bend[h] = bend;
                w[h] = k;
                return;
            }
            arm[h][0] += (x - arm[h][0]) * k;
            arm[h][1] += (y - arm[h][1]) * k;
            arm[h][2] += (z - arm[h][2]) * k;
            this.bend[h] += (bend - this.bend[h]) * k;
            w[h] = Math.max(base, k);
        }
    }

    /**
     * Pose read by get3DTransform, rebuilt by compute.
     */
    private final Pose cur = new Pose();
    /**
     * Ready stance alone; the slash and the run sway are layered over it.
     */
    private final Pose base = new Pose();
    /**
     * Scratch pose holding the previous slash during a cross-fade.
     */
    private final Pose prev = new Pose();
    /**
     * False when cur carries no weight or offset, and then every bone passes through unchanged.
     */
    private boolean any;
    /**
     * NaN equals no value, so the first compute call always builds the pose.
     */
    private double cacheTime = Double.NaN;
    private int cacheTick = Integer.MIN_VALUE;

    /**
     * Run weight stepped once per tick: runNow for the current tick, runPrev for the tick before,
     * runTick the tick they belong to.
     */
    private float runNow, runPrev;
    private int runTick = Integer.MIN_VALUE;
    /**
     * Besides holding the yaw, a non-zero value makes get3DTransform add the torso twist instead
     * of blending it.
     */
    private float shieldTwist;

    /**
     * Set by install; isActive returns false while it is null.
     */
    AbstractClientPlayer player;

    // Diagnostic counters and last-frame readings.
    public static long installs, frames, barrageFrames, slashFrames, formFrames, guardFrames, crossFades, runFrames;
    public static float lastTheta, lastPhi, lastBarrageW;
    /** The last slash kind that moved the arms (-1 none). */
    public static int lastSlashKind = -1;
    public static long shieldFollowFrames, anchorFrames;
    public static float lastAnchorW, lastAnchorDrop, lastShieldTwist, lastShieldArmY;
    /** Range of the arm pitch seen while the barrage fires at full beam (local player). */
    public static float fireThetaMax = -Float.MAX_VALUE, fireThetaMin = Float.MAX_VALUE;

    // Ready stance per weapon: x, y, z arm rotation and forearm bend.
    static final float LOW_X = -0.22f;
    /**
     * LOW_* is the stance used when none of the katar, ram or mallet flags is set; each y and z
     * value is mirrored for the left arm.
     */
    static final float LOW_Y = 0.3f;
    static final float LOW_Z = 0.12f;
    static final float LOW_BEND = -0.95f;
    /**
     * Used when ram is set, unless katar is also set: the stance checks katar first, then ram,
     * then mallet.
     */
    static final float RAM_SX = 0.04f;
    static final float RAM_SY = 0.14f;
    static final float RAM_SZ = 0.06f;
    static final float RAM_SBEND = -1.56f;
    static final float MAL_SX = -0.42f;
    static final float MAL_SY = 0.14f;
    static final float MAL_SZ = 0.06f;
    static final float MAL_SBEND = -1.12f;
    static final float KAT_SX = -0.8f;
    static final float KAT_SY = 0.08f;
    static final float KAT_SZ = 0.1f;
    static final float KAT_SBEND = -0.04f;
    /**
     * Free-arm yaw at full shield arm weight; its sign follows the shield hand.
     */
    static final float SHIELD_TWIST = 0.22f;
    // Barrage shake and brace lean.
    static final float B_SHAKE_ARM = 0.018f;
    /**
     * Amplitude of the body bend and rock shake, scaled by beams and barrage weight.
     */
    static final float B_SHAKE_BODY = 0.008f;
    /**
     * Scaled by brace and barrage weight, subtracted from arm pitch and added to body bend; at
     * brace 1 and weight 1 the arms pitch 0.12 further negative and the body bends 0.12 more.
     */
    static final float B_LEAN = 0.12f;

    /**
     * When the player's data already holds this class under KEY, only the player reference is
     * refreshed. Otherwise a new layer is stored under KEY, added to the player's animation stack
     * and counted, so repeated calls never stack layers.
     */
    public static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (data.get(KEY) instanceof WeaponsPose43 own) {
            own.player = p;
            return;
        }
        WeaponsPose43 pose = new WeaponsPose43();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    /**
     * The layer counts as active while any of four sources is non-zero: the barrage pose, an
     * active slash slot, the blade guard envelope or the anchor growth.
     */
    @Override public boolean isActive() {
        AbstractClientPlayer p = player;
        if (p == null || p.m_213877_()) {
            return false;
        }
        WeaponsVis43 v = WeaponsVis43.get(p.m_19879_());
        if (v == null) {
            return false;
        }
        double t = WeaponsVis43.time(Minecraft.m_91087_().m_91296_());
        return v.barragePose(t) > 0f || v.activeSlash(t) >= 0 || guardWeight(v, t) > 0f || v.anchorGrowth(t) > 0f;
    }

    /**
     * Precomputes the pose for the frame; get3DTransform calls compute again and the time and tick
     * cache turns that repeat into an early return.
     */
    @Override public void setupAnim(float partial) {
        if (isActive()) {
            compute(partial);
        }
    }

    /** Blade-mode envelope 0..1: fade in, held, fade out over the retract time. */
    static float guardWeight(WeaponsVis43 v, double t) {
        // Mode 1 rises over 0.15 of bladeSeconds, mode 2 holds at 1, mode 3 falls over
        // bladeRetractS, and any other mode gives 0.
        int m = v.bladeMode(t);
        float e = v.bladeSeconds(t);
        return switch (m) {
            case 1 -> IronManWeapons43.smooth(e / 0.15f);
            case 2 -> 1f;
            case 3 -> 1f - IronManWeapons43.smooth(e / v.bladeRetractS());
            default -> 0f;
        };
    }

    /** Stance envelope 0..1 for one side: fade in, held while active, fade out over the retract time. */
    static float stanceWeight(WeaponsVis43 v, double t, int side, int main) {
        // Same envelope per side, with the side's own mode, elapsed value and retract time; stance
        // uses it as each hand's weight.
        int m = v.sideMode(t, side, main);
        float e = v.sideSeconds(t, side, main);
        return switch (m) {
            case 1 -> IronManWeapons43.smooth(e / 0.15f);
            case 2 -> 1f;
            case 3 -> 1f - IronManWeapons43.smooth(e / v.sideRetractS(side, main));
            default -> 0f;
        };
    }

    /** Yaw added to the free arm while the shield is raised, signed by the shield hand. */
    static float shieldTwist(AbstractClientPlayer p, float partial) {
        // Zero when the shield arm weight is zero or below; otherwise e.g. arm weight 0.5 with
        // shield hand 1 gives 0.22 × 0.5 = 0.11, and any other hand gives -0.11.
        float sw = ShieldBridge43.clientArm(p, partial);
        if (sw <= 0f) {
            return 0f;
        }
        return (ShieldBridge43.shieldHand(p) == 1 ? SHIELD_TWIST : -SHIELD_TWIST)
                * sw;
    }

    /** Ready stance for each drawn side, with a slow breath and the ram's anchor cock. */
    private static void stance(Pose out, WeaponsVis43 v, double t, int main) {
        // Slow sine of the visual time; it shifts arm pitch by up to ±0.025 and bend by up to
        // ∓0.03 (∓0.01 for the katar).
        float breath = Mth.m_14031_((float) t * 0.1f);
        boolean ram = v.ram;
        boolean mal = v.mallet;
        boolean kat = v.katar;
        // The anchor cock applies only to the ram; other weapons get zero and skip the pull below.
        float cock = ram ? v.anchorCock(t) : 0f;
        for (int h = 0; h < 2; h++) {
            float w = stanceWeight(v, t, h, main);
            // Sides with no weight keep the values out had before; compute clears base just before
            // this call.
            if (w <= 0f) {
                continue;
            }
            float sg = h == 0 ? 1f : -1f;
            out.arm[h][0] = (kat ? KAT_SX : ram ? RAM_SX : mal ? MAL_SX : LOW_X) + 0.025f * breath;
            out.arm[h][1] = sg * (kat ? KAT_SY : ram ? RAM_SY : mal ? MAL_SY : LOW_Y);
            out.arm[h][2] = sg * (kat ? KAT_SZ : ram ? RAM_SZ : mal ? MAL_SZ : LOW_Z);
            out.bend[h] = (kat ? KAT_SBEND : ram ? RAM_SBEND : mal ? MAL_SBEND : LOW_BEND) - (kat ? 0.01f : 0.03f) * breath;
            out.w[h] = w;
            if (cock > 0f) {
                // pull toward the first anchor key while cocking
                float[] k1 = RAM_ANCHOR_K[0];
                // Pulls each channel by cock toward the first anchor key, mirrored for the left
                // arm. Example: with cock 0.5 and breath ignored, the ram pitch 0.04 becomes 0.04
                // + (1.05 − 0.04) × 0.5 = 0.545.
                out.arm[h][0] += (k1[0] - out.arm[h][0]) * cock;
                out.arm[h][1] += (sg * k1[1] - out.arm[h][1]) * cock;
                out.arm[h][2] += (sg * k1[2] - out.arm[h][2]) * cock;
                out.bend[h] += (k1[3] - out.bend[h]) * cock;
            }
        }
        // Written whether or not a side is drawn, so the lunge legs can show on their own.
        out.anchorW = v.anchorGrowth(t);
        // With bladeMain 0 the front leg is 1 (left); with 1 it is 0 (right).
        out.frontLeg = 1 - v.bladeMain(main);
        // Body bow from the first anchor lean key, 0.55 at full cock and 0 for weapons other than
        // the ram.
        out.bodyBend = LEAN_ANCHOR[0] * cock;
    }

    /** Builds the current pose once per time value and tick. */
    private void compute(float partial) {
        AbstractClientPlayer p = player;
        double t = WeaponsVis43.time(partial);
        // Reused only when both the visual time and the player's tick value match the cached pair.
        if (t == cacheTime && p.f_19797_ == cacheTick) {
            return;
        }
        cacheTime = t;
        cacheTick = p.f_19797_;
        WeaponsVis43 v = WeaponsVis43.get(p.m_19879_());
        any = false;
        // Clearing first means a missing visual state leaves cur empty, and any ends false.
        cur.clear();
        shieldTwist = 0f;
        if (v == null) {
            return;
        }
        // Hand index of the main arm: 1 when the main arm is HumanoidArm.LEFT, otherwise 0.
        int main = p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
        float wb = v.barragePose(t);
        // A barrage replaces the whole pose; stance, slash, run sway and shield follow are all
        // skipped.
        if (wb > 0f) {
            barrage(p, v, t, partial, wb);
            barrageFrames++;
        } else {
            base.clear();
            stance(base, v, t, main);
            if (base.w[0] > 0f || base.w[1] > 0f) {
                guardFrames++;
                if (v.bladeMode(t) == 1) {
                    formFrames++;
                }
            }
            int slot = v.activeSlash(t);
            if (slot >= 0) {
                int kind = v.slashKind(slot);
                float since = (float) (t - v.slashAt(slot));
                int sm = v.slashMain(slot, main);
                // slash starts from a copy of base, so parts the slash leaves alone keep the
                // stance.
                slash(cur, base, kind, since, sm);
                int before = v.previousSlash(t, slot);
                // k reaches 1 after XFADE_T ticks of the new slash. Until then the previous
                // slash is replayed at its own elapsed time and blended toward the new one.
                float k = IronManWeapons43.smooth(since / XFADE_T);
                // Example: since 1.25 gives smooth(0.5); from since 2.5 on, the value passed to
                // smooth reaches 1 and the cross-fade is skipped.
                if (before >= 0 && k < 1f) {
                    // cross-fade from the previous slash into this one
                    slash(prev, base, v.slashKind(before), (float) (t - v.slashAt(before)), v.slashMain(before, main));
                    prev.mix(cur, k);
                    cur.copy(prev);
                    crossFades++;
                }
                slashFrames++;
                lastSlashKind = kind;
            } else {
                cur.copy(base);
            }
            // Called on every pose build because it also advances the per-tick run state.
            float run = runWeight(p, partial);
            // The sway needs a drawn side and no slash kind for which WeaponsClient43.lunge is
            // true; the arms swing only when no slash is playing at all.
            if (run > 0.001f && (base.w[0] > 0f || base.w[1] > 0f)
                    && (slot < 0 || !WeaponsClient43.lunge(v.slashKind(slot)))) {
                run(cur, base, p, partial, run, slot < 0);
                runFrames++;
            }
            // Applied after the run sway so the yaw stacks on the final arm angles, and only to
            // weighted arms other than the shield hand.
            shieldTwist = shieldTwist(p, partial);
            if (shieldTwist != 0f) {
                int shield = ShieldBridge43.shieldHand(p);
                for (int h = 0; h < 2; h++) {
                    if (h != shield && cur.w[h] > 0f) {
                        cur.arm[h][1] += shieldTwist;
                    }
                }
                shieldFollowFrames++;
                if (p == Minecraft.m_91087_().f_91074_) {
                    lastShieldTwist = shieldTwist;
                    // 1 - shield picks the free arm, the one that received the yaw.
                    lastShieldArmY = cur.arm[1 - shield][1];
                }
            }
        }
        // Checked after either branch; the run weight alone is enough to keep bones posed.
        any = cur.w[0] > 0f || cur.w[1] > 0f || cur.twistW > 0f || cur.legW > 0f || cur.bodyBend != 0f
                || cur.runW > 0f || cur.anchorW > 0f;
        if (cur.anchorW > 0f) {
            anchorFrames++;
            if (p == Minecraft.m_91087_().f_91074_) {
                lastAnchorW = cur.anchorW;
            }
        }
        frames++;
    }

    /** Smooth pseudo-random shake per channel. */
    static float noise(double t, int ch) {
        // Sum of two sines at different rates, offset per channel; the amplitudes add up to 1, so
        // the result stays within -1..1. Channels 0-1 shake arm pitch, 2-3 arm yaw, 4 body bend
        // and 5 the rock.
        return (float) (0.6 * Math.sin(t * 1.9 + ch * 1.7) + 0.4 * Math.sin(t * 4.3 + ch * 2.9));
    }

    /** Both arms aimed from the shoulders at the aim point, braced and shaking with the beams. */
    private void barrage(AbstractClientPlayer p, WeaponsVis43 v, double t, float partial, float w) {
        Pose c = cur;
        Vec3 aim = WeaponsFx43.aim(p, partial);
        // Body yaw interpolated by partial between the player's two stored yaw values.
        float bodyYaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        Vec3 feet = WeaponsBody43.feet(p, partial);
        // Shoulder height for WeaponsBody43.point, 5.2 while p.m_6047_() is true and 2.0
        // otherwise.
        float py = p.m_6047_() ? 5.2f : 2.0f;
        int shield = ShieldBridge43.shieldHand(p);
        float shieldW = ShieldBridge43.clientArm(p, partial);
        float beams = v.beams(t);
        // The brace follows whichever is larger, the charge or the beams, so the lean starts while
        // charging.
        float brace = Math.max(v.charge(t), beams);
        float lean = B_LEAN * brace * w;
        for (int h = 0; h < 2; h++) {
            Vec3 shoulder = WeaponsBody43.point(feet, bodyYaw, h == 0 ? -5.0 : 5.0, py, 0.0);
            Vec3 d = aim.m_82546_(shoulder);
            // Squared length under 0.09 means the aim point is within 0.3 of the shoulder, too
            // close to give a direction.
            if (d.m_82556_() < 0.09) {
                // aim point too close to the shoulder: use the view direction
                d = p.m_20252_(partial);
            }
            // The direction is normalised and turned into the body frame before arm angles are
            // taken from it.
            float[] a = WeaponsBody43.armAngles(WeaponsBody43.body(bodyYaw, d.m_82541_()));
            c.arm[h][0] = a[0] - lean + B_SHAKE_ARM * beams * noise(t, h);
            // Yaw is clamped to ±1.4 before the shake is added.
            c.arm[h][1] = Mth.m_14036_(a[1], -1.4f, 1.4f) + 0.0108f * beams * noise(t, h + 2);
            c.arm[h][2] = 0f;
            c.bend[h] = 0f;
            // The shield hand gives up weight to the raised shield: shield arm weight 1 leaves
            // that arm at 0.
            c.w[h] = w * (h == shield ? 1f - shieldW : 1f);
        }
        // The legs brace only when both conditions on the player hold.
        if (p.m_20096_() && !p.m_150110_().f_35935_) {
            c.legW = w;
        }
        c.bodyBend = lean + B_SHAKE_BODY * beams * noise(t, 4) * w;
        c.rock = B_SHAKE_BODY * beams * noise(t, 5) * w;
        if (p == Minecraft.m_91087_().f_91074_) {
            lastTheta = c.arm[0][0];
            lastPhi = c.arm[0][1];
            lastBarrageW = w;
            // Records the pitch range only in barrage state 2 with beams above 0.99.
            if (v.barrage == 2 && beams > 0.99f) {
                fireThetaMin = Math.min(fireThetaMin, lastTheta);
                fireThetaMax = Math.max(fireThetaMax, lastTheta);
            }
        }
    }

    /** Ticks over which a chained slash fades in from the previous one. */
    static final float XFADE_T = 2.5f;

    /** Run weight 0..1, stepped once per tick and interpolated across the partial tick. */
    private float runWeight(AbstractClientPlayer p, float partial) {
        // Steps once per tick, toward 1 when the running conditions hold and toward 0 otherwise,
        // 0.25 per tick, so a full change takes four ticks. Horizontal speed is the distance from
        // the previous position; the threshold is 0.12 when p.m_20142_() is true and 0.245
        // otherwise. Example: runPrev 0.5, runNow 0.75 and partial 0.4 give 0.6 before smooth.
        if (p.f_19797_ != runTick) {
            runTick = p.f_19797_;
            runPrev = runNow;
            double dx = p.m_20185_() - p.f_19854_;
            double dz = p.m_20189_() - p.f_19856_;
            double sp = Math.sqrt(dx * dx + dz * dz);
            boolean run = p.m_20096_() && !p.m_6047_() && !p.m_150110_().f_35935_ && !p.m_6069_() && !p.m_20159_()
                    && (p.m_20142_() && sp > 0.12 || sp > 0.245);
            runNow = run ? Math.min(1f, runNow + 0.25f) : Math.max(0f, runNow - 0.25f);
        }
        return IronManWeapons43.smooth(Mth.m_14179_(partial, runPrev, runNow));
    }

    /** Forward lean while running, and an arm swing on the gait when no slash is playing. */
    static void run(Pose c, Pose base, AbstractClientPlayer p, float partial, float k, boolean arms) {
        // Gait angle from Anim39's phase; when that is NaN the player's walk animation position ×
        // 0.6662 is used instead.
        float u = Anim39.gaitPhase(p, partial);
        float th = Float.isNaN(u) ? p.f_267362_.m_267590_(partial) * 0.6662f : 6.2831855f * (u - 0.54f);
        c.runW = k;
        // Forward lean of 0.08 at full run, added to whatever bend slash or stance set.
        c.bodyBend += 0.08f * k;
        if (arms) {
            for (int h = 0; h < 2; h++) {
                if (base.w[h] <= 0f) {
                    continue;
                }
                // The left arm runs half a cycle behind, so the arms swing in opposition.
                float ph = th + (h == 1 ? 3.1415927f : 0f);
                // Pitch offset between -0.28 and 0.16 at full weight, following the cosine of the
                // phase, plus a fixed forearm bend of -0.16.
                c.arm[h][0] += (-0.06f - 0.22f * Mth.m_14089_(ph)) * k;
                c.bend[h] += -0.16f * k;
            }
        }
    }

    /** Slash key rows: {x, y, z, bend} at wind-up, strike, follow-through and end. */
    static final float[][] FOREHAND = {
        {-1.25f, 1.45f, 0.40f, -0.90f}, {-1.55f, 0.25f, 0.20f, -0.25f},
        {-1.45f, -0.85f, 0.05f, -0.10f}, {-1.15f, -1.30f, -0.05f, -0.45f}};
    /**
     * Every key set is sampled by spline at the strike phase from timing; the swinging hand
     * mirrors y and z through drive.
     */
    static final float[][] DIAGONAL = {
        {-2.65f, 0.55f, 0.50f, -0.75f}, {-1.80f, -0.05f, 0.20f, -0.25f},
        {-0.85f, -0.85f, -0.10f, -0.10f}, {-0.50f, -1.05f, -0.20f, -0.45f}};
    static final float[][] BACKHAND = {
        {-1.30f, -1.30f, -0.15f, -1.15f}, {-1.60f, -0.10f, 0.15f, -0.35f},
        {-1.50f, 1.10f, 0.50f, -0.10f}, {-1.25f, 1.45f, 0.60f, -0.40f}};
    static final float[][] CROSS = {
        {-2.75f, -0.35f, -0.50f, -0.50f}, {-1.85f, 0.10f, 0.10f, -0.20f},
        {-0.70f, 0.55f, 0.55f, -0.10f}, {-0.35f, 0.70f, 0.75f, -0.45f}};
    static final float[][] SCISSOR = {
        {-1.20f, -0.95f, -0.25f, -1.10f}, {-1.45f, -0.10f, 0.15f, -0.40f},
        {-1.35f, 0.95f, 0.55f, -0.08f}, {-1.10f, 1.30f, 0.65f, -0.40f}};
    /**
     * Torso twist keys sampled by spline1; slash signs them by the swinging side.
     */
    static final float[] TW_FORE = {0.45f, 0.10f, -0.40f, -0.50f};
    static final float[] TW_DIAG_OFF = {-0.40f, -0.05f, 0.40f, 0.50f};
    static final float[] TW_DIAG_MAIN = {0.40f, 0.05f, -0.40f, -0.50f};
    static final float[] TW_BACK = {-0.55f, -0.10f, 0.45f, 0.55f};
    /**
     * slash compares by identity against this array to leave the twist unset for kinds without
     * one.
     */
    static final float[] TW_NONE = {0f, 0f, 0f, 0f};
    // body lean keys per slash type
    static final float[] LEAN_ONE = {-0.020f, 0.070f, 0.120f, 0.070f};
    /**
     * Lean keys; slash moves bodyBend toward the sampled value by the slash envelope.
     */
    static final float[] LEAN_CROSS = {-0.120f, 0.100f, 0.300f, 0.200f};
    static final float[] LEAN_HEAVY = {0.100f, 0.250f, 0.380f, 0.220f};
    // pose of the arm that does not swing: beside a drawn blade, or empty
    static final float[] COUNTER_BLADE = {-0.06999999f, 0.45000002f, 0.22f, -1.05f};
    /**
     * Counter pose for the non-swinging arm when it has no stance weight.
     */
    static final float[] COUNTER_EMPTY = {0.35f, 0.25f, 0.20f, -0.55f};
    // ram swing keys
    static final float[][] RAM_JAB = {
        {-0.55f, 0.30f, 0.10f, -2.05f}, {-1.10f, 0.12f, 0.05f, -1.25f},
        {-1.20f, -0.08f, 0.00f, -0.40f}, {-1.07f, -0.04f, 0.00f, -0.48f}};
    /**
     * Used for a both-arm swing: drive poses the right arm and mirrors the left.
     */
    static final float[][] RAM_DOUBLE = {
        {-0.62f, 0.34f, 0.12f, -1.95f}, {-1.15f, 0.16f, 0.06f, -1.10f},
        {-1.22f, 0.04f, 0.00f, -0.40f}, {-1.12f, 0.04f, 0.00f, -0.46f}};
    static final float[][] RAM_UPPERCUT = {
        {-0.20f, 0.22f, 0.12f, -1.85f}, {-1.00f, 0.08f, 0.05f, -1.65f},
        {-2.35f, -0.10f, 0.00f, -1.05f}, {-2.55f, -0.10f, 0.00f, -0.85f}};
    static final float[][] RAM_HAMMER_K = {
        {-2.95f, 0.10f, 0.10f, -1.25f}, {-2.30f, 0.04f, 0.04f, -0.55f},
        {-0.93f, -0.04f, 0.00f, -0.45f}, {-0.70f, -0.04f, 0.00f, -0.55f}};
    static final float[][] RAM_ROCKET = {
        {-0.38f, 0.48f, 0.16f, -2.15f}, {-1.25f, 0.12f, 0.05f, -0.85f},
        {-1.24f, 0.02f, 0.00f, -0.38f}, {-1.14f, 0.02f, 0.00f, -0.44f}};
    static final float[] TW_JAB = {0.30f, 0.10f, -0.32f, -0.26f};
    static final float[] TW_UPPER = {0.25f, 0.10f, -0.30f, -0.25f};
    static final float[] TW_HAMMER = {0.10f, 0.05f, -0.15f, -0.12f};
    static final float[] LEAN_JAB = {-0.030f, 0.060f, 0.140f, 0.090f};
    static final float[] LEAN_DOUBLE = {-0.100f, 0.100f, 0.260f, 0.160f};
    static final float[] LEAN_UPPER = {0.080f, 0.020f, -0.100f, -0.060f};
    static final float[] LEAN_HAMMER = {-0.150f, 0.050f, 0.360f, 0.260f};
    static final float[] LEAN_ROCKET = {0.060f, 0.240f, 0.400f, 0.260f};
    // anchor swing: both arms, with a deep body bow
    static final float[][] RAM_ANCHOR_K = {
        {1.05f, 0.25f, 0.20f, -2.44f}, {-0.62f, 0.18f, 0.10f, -1.57f},
        {-1.89f, 0.02f, 0.00f, -0.38f}, {-1.80f, 0.02f, 0.00f, -0.44f}};
    /**
     * The first value also drives the stance bow while the ram is cocked.
     */
    static final float[] LEAN_ANCHOR = {0.550f, 0.620f, 0.720f, 0.580f};
    // anchor lunge legs: {x, y, z rotation, knee bend} for the front and the back leg
    static final float[] LUNGE_FRONT = {-0.80f, 0.10f, 0.05f, 0.80f};
    /**
     * Leg keys {x, y, z, knee}; the first three feed the leg rotation, the last the knee bend, and
     * y and z are mirrored for the left leg.
     */
    static final float[] LUNGE_BACK = {0.70f, 0.12f, 0.05f, 0.12f};

    /** Sole centre Z of an unposed leg, the reference for the anchor body shift. */
    static final float SOLE_Z0 = dev.brivilia.anim39.Stance39Math.soleCentreZ(
            0f, 0f, 0f, 0f, 0f);
    /**
     * Counter pose for the non-swinging arm when it is drawn and IronManWeapons43.ramKind is true
     * for the kind.
     */
    static final float[] COUNTER_RAM = {0.16f, 0.19f, 0.06f, -1.81f};
    // mallet swing keys
    static final float[][] MAL_SMASH = {
        {-2.85f, 0.15f, 0.10f, -1.45f}, {-2.55f, 0.05f, 0.05f, -0.55f},
        {-0.80f, -0.05f, 0.00f, -0.05f}, {-0.70f, -0.05f, 0.00f, -0.12f}};
    static final float[][] MAL_SLAM = {
        {-3.00f, 0.25f, 0.15f, -1.20f}, {-2.70f, 0.10f, 0.05f, -0.50f},
        {-0.75f, 0.05f, 0.00f, -0.05f}, {-0.65f, 0.05f, 0.00f, -0.12f}};
    static final float[] LEAN_SMASH = {-0.10f, 0.10f, 0.45f, 0.35f};
    static final float[] LEAN_SLAM = {-0.20f, -0.05f, 0.50f, 0.40f};
    // katar swing keys
    static final float[][] KAT_STAB = {
        {-0.70f, 0.32f, 0.10f, -1.80f}, {-1.15f, 0.12f, 0.05f, -0.95f},
        {-1.58f, -0.06f, 0.00f, -0.04f}, {-1.50f, -0.04f, 0.00f, -0.18f}};
    static final float[][] KAT_LUNGE = {
        {-0.45f, 0.45f, 0.16f, -2.05f}, {-1.25f, 0.12f, 0.05f, -0.85f},
        {-1.62f, -0.04f, 0.00f, 0.00f}, {-1.58f, -0.04f, 0.00f, -0.05f}};
    static final float[][] KAT_FORE = {
        {-0.42f, 0.42f, 0.22f, -0.10f}, {-1.30f, 0.12f, 0.12f, -0.05f},
        {-2.30f, -0.38f, -0.04f, -0.05f}, {-2.50f, -0.52f, -0.10f, -0.15f}};
    static final float[][] KAT_BACKH = {
        {-0.50f, -0.50f, -0.08f, -0.25f}, {-1.35f, -0.06f, 0.10f, -0.05f},
        {-2.28f, 0.52f, 0.30f, -0.05f}, {-2.48f, 0.68f, 0.40f, -0.15f}};
    /**
     * Scratch output of spline, shared by all callers; slash reads it straight after the call.
     */
    static final float[] TMP_K = new float[4];

    /** Uniform Catmull-Rom through the four key rows, with mirrored end points. */
    static void spline(float[][] k, float p, float[] out) {
        // Scales the clamped phase to three segments; seg is capped at 2 so phase 1 lands on the
        // last key with u = 1. Example: phase 0.5 gives f 1.5, seg 1, u 0.5, halfway between keys
        // 1 and 2. Missing neighbours are mirrored as 2·p1 − p2, so the curve passes through all
        // four keys.
        float f = Mth.m_14036_(p, 0f, 1f) * 3f;
        int seg = Math.min(2, (int) f);
        float u = f - seg;
        for (int i = 0; i < 4; i++) {
            float p1 = k[seg][i], p2 = k[seg + 1][i];
            float p0 = seg > 0 ? k[seg - 1][i] : 2f * p1 - p2;
            float p3 = seg < 2 ? k[seg + 2][i] : 2f * p2 - p1;
            out[i] = 0.5f * (2f * p1 + (-p0 + p2) * u + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u * u
                    + (-p0 + 3f * p1 - 3f * p2 + p3) * u * u * u);
        }
    }

    /** One-channel variant for the twist/lean keys. */
    static float spline1(float[] k, float p) {
        // Same segment choice and end mirroring as spline, for a single channel.
        float f = Mth.m_14036_(p, 0f, 1f) * 3f;
        int seg = Math.min(2, (int) f);
        float u = f - seg;
        float p1 = k[seg], p2 = k[seg + 1];
        float p0 = seg > 0 ? k[seg - 1] : 2f * p1 - p2;
        float p3 = seg < 2 ? k[seg + 2] : 2f * p2 - p1;
        return 0.5f * (2f * p1 + (-p0 + p2) * u + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u * u
                + (-p0 + 3f * p1 - 3f * p2 + p3) * u * u * u);
    }

    /** Maps x in 0..1 to 1 - (1-x)^3 (1+3x): slow start, fast strike, settled end. */
    static float strikeWarp(float x) {
        // Slope is zero at both ends. Example: x 0.5 gives r 0.5, r³ 0.125 and 1 + 1.5 = 2.5, so 1
        // − 0.3125 = 0.6875.
        x = Mth.m_14036_(x, 0f, 1f);
        float r = 1f - x;
        return 1f - r * r * r * (1f + 3f * x);
    }

    /** Strike start and follow-through start, as fractions of the slash length. */
    public static float[] phases(int kind) {
        // Kinds not listed use 0.16 and 0.55.
        return switch (kind) {
            case 2, 5 -> new float[]{0.18f, 0.56f};
            case 3 -> new float[]{0.30f, 0.62f};
            case 6, 7, 9 -> new float[]{0.20f, 0.50f};
            case 8, 10 -> new float[]{0.22f, 0.52f};
            case 11 -> new float[]{0.30f, 0.60f};
            case 12 -> new float[]{0.30f, 0.55f};
            case 13 -> new float[]{0.32f, 0.58f};
            case 14 -> new float[]{0.18f, 0.45f};
            case 16 -> new float[]{0.28f, 0.58f};
            case 30 -> new float[]{0.10f, 0.40f};
            default -> new float[]{0.16f, 0.55f};
        };
    }

    /** Bit mask of the arms a slash kind moves (bit 0 right, bit 1 left). */
    public static int movers(int kind, int main) {
        // Example: main 0 and kind 1 give 1 << 1 = 2, the left arm only; kinds 2, 3, 8, 11, 13 and
        // 30 give 3, both arms.
        return switch (kind) {
            case 1, 7 -> 1 << (1 - main);
            case 2, 3, 8, 11, 13, 30 -> 3;
            default -> 1 << main;
        };
    }

    /** Slash envelope and phase: {blendIn, strikePhase, blendOut}. */
    static float[] timing(int kind, float since) {
        // u is the elapsed fraction of the kind's slash length. kIn eases in quadratically until
        // the strike start, e.g. halfway there 1 − 0.5² = 0.75. The phase is 0 before the strike
        // and then warped to reach 1 at the follow-through start. kOut fades over the rest of the
        // length.
        float len = (float) WeaponsVis43.slashLength(kind);
        float u = since / len;
        float[] ph = phases(kind);
        float in = ph[0], fol = ph[1];
        float kIn = u >= in ? 1f : 1f - (1f - u / in) * (1f - u / in);
        float p = u <= in ? 0f : strikeWarp((u - in) / (fol - in));
        float kOut = u <= fol ? 1f : 1f - IronManWeapons43.smooth((u - fol) / (1f - fol));
        return new float[]{kIn, p, kOut};
    }

    /**
     * Poses one slash on top of the stance: the swinging arm (or both) follow the kind's key
     * rows, a single swing moves the other arm to a counter pose, and the torso twists and leans.
     */
    static void slash(Pose out, Pose base, int kind, float since, int main) {
        // Starting from base keeps the stance on everything the slash does not override; a zero
        // envelope returns the stance unchanged.
        out.copy(base);
        float[] tm = timing(kind, since);
        // Overall strength is the product of the fade-in and fade-out envelopes.
        float k = tm[0] * tm[2], p = tm[1];
        if (k <= 0f) {
            return;
        }
        float sgMain = main == 0 ? 1f : -1f;
        int off = 1 - main;
        float[][] keys;
        float[] tw;
        float[] lean;
        int swing;
        // Each kind picks keys, twist, lean and the swinging arm; -1 means both arms, kinds 1 and
        // 7 swing the off hand, and unlisted kinds use the forehand set on the main hand.
        switch (kind) {
            case 1 -> {
                keys = DIAGONAL;
                tw = TW_DIAG_OFF;
                lean = LEAN_ONE;
                swing = off;
            }
            case 2 -> {
                keys = CROSS;
                tw = TW_NONE;
                lean = LEAN_CROSS;
                swing = -1;
            }
            case 3 -> {
                keys = SCISSOR;
                tw = TW_NONE;
                lean = LEAN_HEAVY;
                swing = -1;
            }
            case 4 -> {
                keys = DIAGONAL;
                tw = TW_DIAG_MAIN;
                lean = LEAN_ONE;
                swing = main;
            }
            case 5 -> {
                keys = BACKHAND;
                tw = TW_BACK;
                lean = LEAN_ONE;
                swing = main;
            }
            case 6 -> {
                keys = RAM_JAB;
                tw = TW_JAB;
                lean = LEAN_JAB;
                swing = main;
            }
            case 7 -> {
                keys = RAM_JAB;
                tw = TW_JAB;
                lean = LEAN_JAB;
                swing = off;
            }
            case 8 -> {
                keys = RAM_DOUBLE;
                tw = TW_NONE;
                lean = LEAN_DOUBLE;
                swing = -1;
            }
            case 9 -> {
                keys = RAM_UPPERCUT;
                tw = TW_UPPER;
                lean = LEAN_UPPER;
                swing = main;
            }
            case 10 -> {
                keys = RAM_HAMMER_K;
                tw = TW_HAMMER;
                lean = LEAN_HAMMER;
                swing = main;
            }
            case 11 -> {
                keys = RAM_ROCKET;
                tw = TW_NONE;
                lean = LEAN_ROCKET;
                swing = -1;
            }
            case 12 -> {
                keys = MAL_SMASH;
                tw = TW_NONE;
                lean = LEAN_SMASH;
                swing = main;
            }
            case 13 -> {
                keys = MAL_SLAM;
                tw = TW_NONE;
                lean = LEAN_SLAM;
                swing = -1;
            }
            case 14 -> {
                keys = KAT_STAB;
                tw = TW_JAB;
                lean = LEAN_JAB;
                swing = main;
            }
            case 15 -> {
                keys = KAT_FORE;
                tw = TW_FORE;
                lean = LEAN_UPPER;
                swing = main;
            }
            case 16 -> {
                keys = KAT_LUNGE;
                tw = TW_JAB;
                lean = LEAN_ROCKET;
                swing = main;
            }
            case 18 -> {
                keys = KAT_BACKH;
                tw = TW_BACK;
                lean = LEAN_UPPER;
                swing = main;
            }
            case 30 -> {
                keys = RAM_ANCHOR_K;
                tw = TW_NONE;
                lean = LEAN_ANCHOR;
                swing = -1;
            }
            default -> {
                keys = FOREHAND;
                tw = TW_FORE;
                lean = LEAN_ONE;
                swing = main;
            }
        }
        spline(keys, p, TMP_K);
        float x = TMP_K[0], y = TMP_K[1], z = TMP_K[2], b = TMP_K[3];
        if (swing < 0) {
            // both arms swing, mirrored
            out.drive(0, 1f, x, y, z, b, k);
            out.drive(1, -1f, x, y, z, b, k);
            // Both-arm swings also brace the legs at the slash strength.
            out.legW = Math.max(out.legW, k);
        } else {
            float sg = swing == 0 ? 1f : -1f;
            out.drive(swing, sg, x, y, z, b, k);
            int other = 1 - swing;
            // Counter pose: the ram pose or the blade pose when the other arm is drawn, the empty
            // pose when it is not.
            float[] c = base.w[other] > 0f ? IronManWeapons43.ramKind(kind) ? COUNTER_RAM : COUNTER_BLADE
                    : COUNTER_EMPTY;
            // Among single-arm swings only kinds 10, 12 and 16 brace the legs.
            if (kind == 10 || kind == 12 || kind == 16) {
                out.legW = Math.max(out.legW, k);
            }
            // the counter arm follows more strongly as the strike progresses
            float kc = k * (0.35f + 0.4f * Math.min(1f, p * 1.5f));
            // The counter arm is the other side, so -sg gives it its own mirroring.
            out.drive(other, -sg, c[0], c[1], c[2], c[3], kc);
        }
        // Kind 1 twists by the main side even though the off hand swings; both-arm swings also use
        // the main side.
        float sgTw = (kind == 1) ? sgMain
                : (swing == 1 ? -1f : swing == 0 ? 1f : sgMain);
        float twist = spline1(tw, p);
        // Twist is written for every kind with its own keys, so a slash with a weighted twist
        // takes over the stance twist.
        if (twist != 0f || tw != TW_NONE) {
            out.twist = sgTw * twist;
            out.twistW = k;
        }
        // Moves the body bend toward the sampled lean by the envelope, replacing any stance bow as
        // k nears 1.
        out.bodyBend += k * (spline1(lean, p) - out.bodyBend);
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        if (!isActive()) {
            return prev;
        }
        compute(partial);
        if (!any) {
            return prev;
        }
        Pose c = cur;
        // -1 for every bone other than the two arms.
        int h = "rightArm".equals(bone) ? 0 : "leftArm".equals(bone) ? 1 : -1;
        if (type == TransformType.ROTATION) {
            if (h >= 0) {
                float k = c.w[h];
                if (k <= 0f) {
                    return prev;
                }
                // Moves the incoming rotation toward the pose by the hand's weight, e.g. incoming
                // 0, target -1.2, weight 0.5 gives -0.6.
                return new Vec3f(
                        prev.getX() + (c.arm[h][0] - prev.getX()) * k,
                        prev.getY() + (c.arm[h][1] - prev.getY()) * k,
                        prev.getZ() + (c.arm[h][2] - prev.getZ()) * k);
            }
            if ("torso".equals(bone) && c.twistW > 0f) {
                // with the shield raised the twist is added instead of blended
                if (shieldTwist != 0f) {
                    return new Vec3f(prev.getX(), prev.getY() + c.twist * c.twistW, prev.getZ());
                }
                return new Vec3f(prev.getX(),
                        prev.getY() + (c.twist - prev.getY()) * c.twistW,
                        prev.getZ());
            }
            // Roll shake added to the body's X rotation.
            if ("body".equals(bone) && c.rock != 0f) {
                return new Vec3f(prev.getX() + c.rock, prev.getY(), prev.getZ());
            }
            if ((c.legW > 0f || c.anchorW > 0f) && ("rightLeg".equals(bone) || "leftLeg".equals(bone))) {
                // braced leg spread, then blended toward the anchor lunge
                float s = "rightLeg".equals(bone) ? 1f : -1f;
                float k = c.legW;
                float x = prev.getX() * (1f - k) + ((s > 0f ? 0.08f : -0.06f) + c.rock) * k;
                float y = prev.getY();
                float z = prev.getZ() * (1f - k) + s * 0.14f * k;
                float a = c.anchorW;
                if (a > 0f) {
                    // Right leg is index 0 and left leg 1; the index equal to frontLeg takes the
                    // front keys.
                    float[] g = (s > 0f ? 0 : 1) == c.frontLeg ? LUNGE_FRONT : LUNGE_BACK;
                    x += (g[0] - x) * a;
                    y += (s * g[1] - y) * a;
                    z += (s * g[2] - z) * a;
                }
                return new Vec3f(x, y, z);
            }
        } else if (type == TransformType.POSITION && "body".equals(bone) && c.anchorW > 0f) {
            // lower and shift the body so the lunging legs keep their soles on the floor
            float a = c.anchorW;
            float[] f = LUNGE_FRONT, b = LUNGE_BACK;
            // Both lunge legs are scaled by anchorW to get sole heights and centres. The body
            // drops so that the lower sole sits at FLOOR, and it shifts in Z so the mean sole
            // centre returns to SOLE_Z0.
            float hf = dev.brivilia.anim39.Stance39Math.soleHeight(f[0] * a, f[1] * a, f[2] * a, f[3] * a, 0f);
            float hb = dev.brivilia.anim39.Stance39Math.soleHeight(b[0] * a, b[1] * a, b[2] * a, b[3] * a, 0f);
            float zf = dev.brivilia.anim39.Stance39Math.soleCentreZ(f[0] * a, f[1] * a, f[2] * a, f[3] * a, 0f);
            float zb = dev.brivilia.anim39.Stance39Math.soleCentreZ(b[0] * a, b[1] * a, b[2] * a, b[3] * a, 0f);
            float dy = dev.brivilia.anim39.Stance39Math.FLOOR - Math.min(hf, hb); // the lower sole pins the floor
            float dz = SOLE_Z0 - 0.5f * (zf + zb);
            if (player == Minecraft.m_91087_().f_91074_) {
                lastAnchorDrop = dy;
            }
            return new Vec3f(prev.getX(), prev.getY() + dy, prev.getZ() + dz);
        } else if (type == TransformType.POSITION && h >= 0 && c.twistW > 0f && c.twist != 0f) {
            // rotate the arm's position offset with the torso twist
            float a = c.twist * c.twistW;
            float cs = Mth.m_14089_(a), sn = Mth.m_14031_(a);
            return new Vec3f(prev.getX() * cs + prev.getZ() * sn, prev.getY(), -prev.getX() * sn + prev.getZ() * cs);
        } else if (type == TransformType.BEND) {
            if (h >= 0 && c.w[h] > 0f) {
                float k = c.w[h];
                // Fades the incoming bend axis by the weight and moves the bend amount toward the
                // pose.
                return new Vec3f(prev.getX() * (1f - k), prev.getY() + (c.bend[h] - prev.getY()) * k, prev.getZ());
            }
            if ("body".equals(bone) && c.bodyBend != 0f) {
                return new Vec3f(prev.getX(), prev.getY() + c.bodyBend, prev.getZ());
            }
            if ((c.legW > 0f || c.anchorW > 0f) && ("rightLeg".equals(bone) || "leftLeg".equals(bone))) {
                // knee bend while braced, blended toward the lunge knee
                float x = prev.getX();
                // Braced knees add 0.16 at full legW before the lunge blend.
                float y = prev.getY() + 0.16f * c.legW;
                float a = c.anchorW;
                float knee = ("rightLeg".equals(bone) ? 0 : 1) == c.frontLeg ? LUNGE_FRONT[3] : LUNGE_BACK[3];
                // At anchorW 1 the bend axis is 0 and the knee equals the lunge key: 0.80 for the
                // front leg, 0.12 for the back.
                return new Vec3f(x - x * a, y + (knee - y) * a, prev.getZ());
            }
        }
        // Any bone or transform type not handled above passes through unchanged.
        return prev;
    }
}
