/*
 * Drives a procedural walk, run and jump layer for one client player as an IAnimation. update runs
 * once per game tick: it measures the player's horizontal and vertical movement, smooths speed,
 * run state, direction and blend weights, advances the gait phase, and keeps each value beside its
 * previous-tick copy. frame, reached from setupAnim, get3DTransform and several accessors, samples
 * those pairs at the partial tick once per tick/partial pair, builds a 15-value pose by blending a
 * gait pose with a jump pose, and caches the derived angles. get3DTransform adds these, scaled by
 * the layer weight, onto the incoming bone transforms. The nested Shazam class reads state from a
 * class it loads by name, resolved once.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.finisher40.client.Finisher40Client;
import dev.brivilia.punch24.Punch24Client;
import dev.brivilia.uplift37.Uplift37Client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

final class WalkLayer42 implements IAnimation {
    /**
     * The layer weight moves this much per tick, so a full fade in or out takes four ticks.
     */
    static final float FADE = 0.25F;
    /**
     * Fraction of the gap to the measured speed closed each tick; RUN_SMOOTH does the same for the
     * run state.
     */
    static final float SPEED_SMOOTH = 0.4F;
    static final float RUN_SMOOTH = 0.2F;
    /**
     * A per-tick horizontal or vertical move above this, or a non-finite one, is treated as no
     * movement.
     */
    static final float MAX_STEP = 2.5F;
    /**
     * A player who did not leave the ground rising counts as jumping only from this airborne tick
     * on; shortAir covers the ticks before it.
     */
    static final int FALL_TICKS = 4;
    /**
     * Remote players airborne for more than this many ticks stop counting as jumping and drop out
     * of allowed.
     */
    static final int AIR_REMOTE = 20;

    // How far below the feet a remote player's collider is probed for ground.
    static final double GROUND_PROBE = 0.06;

    // Per-tick change of the jump blend weight.
    static final float JUMP_FADE = 0.34f;

    /**
     * Degrees-to-radians factor, e.g. 90 * DEG is about 1.5708.
     */
    static final float DEG = (float) (Math.PI / 180);

    private final AbstractClientPlayer player;

    // Gait cycle position.
    private float phase, oldPhase;
    // Smoothed horizontal speed in blocks/tick.
    private float speed, oldSpeed;
    // Smoothed run state (0 walk .. 1 run) and the layer's blend weight.
    private float run, oldRun, weight, oldWeight;
    // Smoothed body-relative velocity and its normalized direction (forward, right).
    private float velF, velS, dirF = 1, dirS, oldDirF = 1, oldDirS;

    /**
     * Consecutive ticks where grounded was false; any grounded tick resets it to 0.
     */
    private int airTicks;
    private boolean feetDown = true;
    // Decided on the first airborne tick: did the player leave the ground moving up?
    private boolean rising;
    /**
     * Mirrors wantJump each tick; while set, the gait phase does not advance.
     */
    private boolean jumping;
    /**
     * Jump blend weight, stepped by JUMP_FADE per tick: 0.34, 0.68, then capped at 1 on the third
     * tick.
     */
    private float jumpW, oldJumpW;
    /**
     * 0 while jumping and 1 otherwise; its sampled value scales the foot contact offset.
     */
    private float ground = 1f, oldGround = 1f;
    // Vertical displacement per tick.
    private float vy, oldVy;
    /**
     * Lead side and stride size, latched only on the tick a jump begins.
     */
    private float jumpLead = 1f, jumpMove;
    // Lean is suppressed while aiming a blast/beam.
    private float leanWeight = 1f, oldLeanWeight = 1f;

    /**
     * Until the first update, the old copies are forced equal to the new ones so the first frame
     * does not blend from defaults.
     */
    private boolean started;
    /**
     * Cache key for frame; the minimum int and NaN make the first call always compute, since NaN
     * equals nothing.
     */
    private int frameTick = Integer.MIN_VALUE;
    private float framePartial = Float.NaN;

    // ---- frame sample ---------------------------------------------------------

    private final float[] pose = new float[15];
    /**
     * gait, air and pose share one 15-slot layout, read by get3DTransform as: 0/2 thighs, 1/3
     * knees, 4/5 arms, 6/7 elbows, 8 arm spread, 9 twist, 10 lean, 12/13 leg roll, 14 sideways
     * body shift.
     */
    private final float[] gait = new float[15];
    private final float[] air = new float[15];
    /**
     * Values sampled by frame for the current tick and partial, read back by get3DTransform and
     * the accessors.
     */
    private float w;
    private float amp;
    private float runNow;
    private float offset;
    private float lean;
    private float twist;
    private float vanillaPos;
    private float vanillaAmt;
    /**
     * Arm swing scale per side, from armFactor of the model's arm poses.
     */
    private float kRight = 1f;
    private float kLeft = 1f;
    private float jumpNow;

    WalkLayer42(AbstractClientPlayer player) {
        this.player = player;
    }

    /**
     * A player qualifies if any one of the three suit checks holds.
     */
    static boolean wearer(AbstractClientPlayer p) {
        return ClientPowers.suited(p) || Shazam.set(p) || SkillStep42.IronMan.suit(p);
    }

    static boolean flyingNow(AbstractClientPlayer p) {
        return p.m_150110_().f_35935_ || (ClientPowers.suited(p) && ClientPowers.get(p).flying())
                || Shazam.flying(p);
    }

    /** The ground flag, plus a collider probe just below the feet for remote players. */
    static boolean grounded(AbstractClientPlayer p) {
        // The flag checked first decides alone when it is true.
        if (p.m_20096_()) return true;
        // The local player, and players for whom either of the two other checks holds, rely on
        // that flag alone.
        if (p == Minecraft.m_91087_().f_91074_ || p.m_5833_() || p.f_19794_) return false;
        // The bounding box is shifted GROUND_PROBE down and tested against the level; a false
        // answer from that test counts as ground and is tallied in Anim39.
        boolean under = !p.m_9236_().m_45756_(p, p.m_20191_().m_82386_(0, -GROUND_PROBE, 0));
        if (under) Anim39.remoteGroundProbes++;
        return under;
    }

    /**
     * True when any ability counter, combo, uplift, punch pose, finisher, input phase or
     * suit-owned body is active; allowed then turns the layer off.
     */
    static boolean busy(AbstractClientPlayer p) {
        var a = ClientPowers.getAbilities(p);
        if (a.ultimatePhase() != 0 || a.punchTicks() > 0 || a.clapTicks() > 0
                || a.throwTicks() > 0 || a.grabbedEntityId() >= 0) return true;
        if (Combo24Client.active(p) || Uplift37Client.active(p)
                || Punch24Client.poseMode(p.m_19879_()) != 0 || Finisher40Client.active(p))
            return true;
        return HeroInput9.phase(p) != 0 || Shazam.busy(p) || SkillStep42.IronMan.ownsBody(p);
    }

    /**
     * Scales pose[14] into a body position offset: 3.75 / 64 is about 0.0586 per unit.
     */
    static final float PX = 3.75f / 64;

    /**
     * Checked every tick in update; the weight fades toward its result, so turning false starts a
     * four-tick fade-out rather than a cut.
     */
    boolean allowed() {
        AbstractClientPlayer p = player;
        // Only power wearers get this gait.
        if (!wearer(p)) return false;
        if (!p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || p.m_6069_()
                || p.m_6067_() || p.m_21255_() || p.m_6047_() || p.m_21209_()) return false;
        if (flyingNow(p)) return false;
        // Remote players drop out after a while in the air; the local player keeps going.
        if (!p.m_20096_() && p != Minecraft.m_91087_().f_91074_ && airTicks > AIR_REMOTE) return false;
        return !busy(p);
    }

    void update(long gameTime) {
        final AbstractClientPlayer p = player;
        // Horizontal displacement over the last tick; an implausibly large step counts as none.
        double dx = p.m_20185_() - p.f_19854_, dz = p.m_20189_() - p.f_19856_;
        float target = (float) Math.sqrt(dx * dx + dz * dz);
        // Also catches NaN and infinity from the position difference.
        if (!Float.isFinite(target) || target > MAX_STEP) target = 0f;

        boolean onGround = grounded(p);

        feetDown = onGround;
        airTicks = onGround ? 0 : airTicks + 1;
        float dy = (float) (p.m_20186_() - p.f_19855_);
        if (!Float.isFinite(dy) || Math.abs(dy) > MAX_STEP) dy = 0f;
        oldVy = vy;
        vy = dy;
        // rising is decided once, on the first airborne tick, and held until ground is found
        // again.
        if (onGround) rising = false;
        else if (airTicks == 1) rising = dy > 0.05f;

        // A jump is a rising takeoff or several ticks in the air; remote players stop after 20 ticks.
        boolean coyote = !onGround && (rising || airTicks >= FALL_TICKS);
        boolean wantJump = coyote && !flyingNow(p)
                && !p.m_6147_() && !p.m_20069_() && !p.m_20077_()
                && (p == Minecraft.m_91087_().f_91074_ || airTicks <= AIR_REMOTE);

        // Latch the leading side and stride size on takeoff.
        if (wantJump && !jumping) {
            // Reads gait from the last computed frame, so the jump starts from the side the stride
            // was on.
            jumpLead = Walk42Math.leadSide(gait);
            jumpMove = Anim39.smooth(Walk42Math.amplitude(speed * 20, run) / 0.7f);
        }
        jumping = wantJump;

        oldJumpW = jumpW;
        jumpW = jumping ? Math.min(1f, jumpW + JUMP_FADE) : Math.max(0f, jumpW - JUMP_FADE);
        oldGround = ground;
        ground = jumping ? 0f : 1f;
        oldPhase = phase;
        oldSpeed = speed;
        oldRun = run;
        oldWeight = weight;

        // From rest with a target of 0.2, speed goes 0.08, 0.128, 0.157; tiny values snap to 0 so
        // a stopped player settles exactly.
        speed += (target - speed) * SPEED_SMOOTH;
        if (speed < 1.0E-4f) speed = 0f;

        // Project world motion onto the body's forward/right axes.
        float yr = p.f_20883_ * DEG;
        float wantF = target > 0f ? (float) (-Math.sin(yr) * dx + Math.cos(yr) * dz) : 0f;
        float wantS = target > 0f ? (float) (-Math.cos(yr) * dx - Math.sin(yr) * dz) : 0f;
        // Body-relative velocity eases at 0.35 per tick, so a change of direction turns the gait
        // over a few ticks.
        velF += (wantF - velF) * 0.35f;
        velS += (wantS - velS) * 0.35f;
        oldDirF = dirF;
        oldDirS = dirS;
        float vm = (float) Math.sqrt(velF * velF + velS * velS);
        // Below 0.004 the previous direction is kept, so a standing player does not get a zero or
        // noisy direction.
        if (vm > 0.004f) {
            dirF = velF / vm;
            dirS = velS / vm;
        }
        float bps = speed * 20f;

        // 6.6 blocks per second is 0.33 blocks per tick; above that the gait treats the player as
        // running.
        boolean wantRun = p.m_20142_() || bps > 6.6f || ExtraClient24.running(p);
        run += ((wantRun ? 1f : 0f) - run) * RUN_SMOOTH;

        // The cycle advances with distance travelled, and holds while jumping.
        float stride = strideFor(speed, run, dirF, dirS);
        // The phase gains target / stride per tick, so one full cycle is one stride length of
        // ground covered.
        if (!jumping) phase += target / stride;
        // An integer is removed from both phase and oldPhase, so their difference and the
        // fractional part frame uses are unchanged while float precision is kept.
        if (Math.abs(phase) > 1024f) {
            float wrap = (float) Math.floor(phase);
            phase -= wrap;
            oldPhase -= wrap;
        }

        boolean want = allowed();
        weight = want ? Math.min(1f, weight + FADE) : Math.max(0f, weight - FADE);

        var a = ClientPowers.getAbilities(p);
        // While aiming, leanWeight eases toward 0 at 0.30 per tick, and frame scales the lean slot
        // by it.
        boolean aiming = ClientPowers.get(p).heating()
                || a.blastTicks() > 0 || a.coldTicks() > 0 || a.superBreathTicks() > 0;
        oldLeanWeight = leanWeight;
        leanWeight += ((aiming ? 0f : 1f) - leanWeight) * 0.30f;

        if (!started) {
            started = true;
            oldPhase = phase;
            oldSpeed = speed;
            oldRun = run;
            oldLeanWeight = leanWeight;
            oldDirF = dirF;
            oldDirS = dirS;
            oldJumpW = jumpW;
            oldGround = ground;
            oldVy = vy;
        }
    }

    // ---- transform -----------------------------------------------------------

    @Override
    public boolean isActive() {
        // Stays active for the tick after weight reaches 0, so the last fade frame still blends
        // from oldWeight.
        return weight > 0f || oldWeight > 0f;
    }

    @Override
    public void setupAnim(float partial) {
        frame(partial);
    }

    private void frame(float partial) {
        AbstractClientPlayer p = player;
        // Each bone query calls frame; this check makes repeated calls in one render frame reuse
        // the cached results.
        if (p.f_19797_ == frameTick && partial == framePartial) return;
        frameTick = p.f_19797_;
        framePartial = partial;

        w = Anim39.smooth(Mth.m_14179_(partial, oldWeight, weight));
        float bps = Mth.m_14179_(partial, oldSpeed, speed) * 20f;
        runNow = Mth.m_14179_(partial, oldRun, run);
        amp = Walk42Math.amplitude(bps, runNow);

        float u = Mth.m_14179_(partial, oldPhase, phase);
        // Only the fractional part of the phase is passed on as the cycle position.
        u -= (float) Math.floor(u);
        float cf = Mth.m_14179_(partial, oldDirF, dirF);
        float sf = Mth.m_14179_(partial, oldDirS, dirS);
        float leanW = Mth.m_14179_(partial, oldLeanWeight, leanWeight);
        Walk42Math.pose(u, amp, runNow, cf, sf, sideStep(bps, runNow, cf, sf), gait);
        // Slot 10 is the lean, damped while aiming.
        gait[10] *= leanW;

        jumpNow = Anim39.smooth(Mth.m_14179_(partial, oldJumpW, jumpW));
        if (jumpNow > 0f) {
            float vyNow = Mth.m_14179_(partial, oldVy, vy);
            // The argument is 0 at a vertical speed of 0.14 per tick and 1 at -0.18, so rising
            // gives 0 and falling grows toward 1.
            fallNow = Anim39.smooth((0.14f - vyNow) / 0.32f);
            Walk42Math.jump(jumpLead, jumpMove, runNow, fallNow, air);
            air[10] *= leanW;
            // jumpNow 0.5 puts each slot halfway between the gait and jump values.
            for (int i = 0; i < 15; i++)
                pose[i] = gait[i] + (air[i] - gait[i]) * jumpNow;
        } else {
            System.arraycopy(gait, 0, pose, 0, 15);
        }
        groundNow = Mth.m_14179_(partial, oldGround, ground);
        // groundNow is 0 while jumping, so the contact offset is dropped in the air.
        offset = Walk42Math.contactOffset(pose) * groundNow;
        // Degrees -> radians once here; consumed by get3DTransform every frame.
        lean = pose[10] * DEG;
        twist = pose[9] * DEG;

        // Vanilla's walk animation, taken back out of the arm swing.
        vanillaPos = p.f_267362_.m_267590_(partial);
        vanillaAmt = Math.min(1f, p.f_267362_.m_267711_(partial));

        // Arms in an item pose swing less or not at all.
        kRight = 1f;
        kLeft = 1f;
        EntityRenderer<?> r = Minecraft.m_91087_().m_91290_().m_114382_(p);
        // Only a living renderer with a humanoid model supplies arm poses; otherwise both arms
        // keep full swing.
        if (r instanceof LivingEntityRenderer<?, ?> lr && lr.m_7200_() instanceof HumanoidModel<?> hm) {
            kRight = armFactor(hm.f_102816_);
            kLeft = armFactor(hm.f_102815_);
        }

        // Local player only: hand the frame's samples to Anim39.
        if (p == Minecraft.m_91087_().f_91074_) {
            // Only the local player's samples reach Anim39; remote players' layers skip this.
            Anim39.sampleWalk(w, u, amp, runNow, Walk42Math.cadence(bps, runNow),
                    pose, offset, bps);
            Anim39.sampleJump(w, jumpNow, jumpLead, jumpMove, fallNow, pose);
        }
    }

    /**
     * Filled by frame and read by groundWeight and the local sampling; 1 until the first frame.
     */
    private float groundNow = 1f;
    private float fallNow;

    /**
     * Converts speed per tick to blocks per second before asking for the stride length.
     */
    static float strideFor(float speed, float run, float cf, float sf) {
        return Walk42Math.stride(speed * 20f, run, cf, sf);
    }

    /**
     * cf and sf are taken but only bps and run reach the size calculation.
     */
    static float sideStep(float bps, float run, float cf, float sf) {
        return Walk42Math.sideSize(bps, run);
    }

    /**
     * Returns the internal array itself; the next frame with a new tick or partial overwrites it.
     */
    float[] stepPose(float partial) {
        frame(partial);
        return pose;
    }

    float speedBps(float partial) {
        return Mth.m_14179_(partial, oldSpeed, speed) * 20f;
    }

    float dirForward() {
        return dirF;
    }

    float dirRight() {
        return dirS;
    }

    boolean jumping() {
        return jumping;
    }

    /**
     * True for a drop shorter than FALL_TICKS that has not yet become a jump.
     */
    boolean shortAir() {
        return !feetDown && !jumping && airTicks < FALL_TICKS;
    }

    boolean feetDown() {
        return feetDown;
    }

    float groundWeight(float partial) {
        frame(partial);
        return groundNow;
    }

    /**
     * Computes the phase fraction directly, without running frame.
     */
    float phaseAt(float partial) {
        float u = Mth.m_14179_(partial, oldPhase, phase);
        return u - (float) Math.floor(u);
    }

    /** 1 for an empty hand, 0.5 for a held item/block/spear/brush pose, 0 for anything else. */
    static float armFactor(HumanoidModel.ArmPose pose) {
        // A null pose counts as an empty hand.
        if (pose == null || pose == HumanoidModel.ArmPose.EMPTY) return 1f;
        if (pose == HumanoidModel.ArmPose.ITEM || pose == HumanoidModel.ArmPose.BLOCK
                || pose == HumanoidModel.ArmPose.THROW_SPEAR || pose == HumanoidModel.ArmPose.BRUSH)
            return 0.5f;
        return 0f;
    }

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f prev) {
        frame(partial);
        float w = this.w;
        // A near-zero weight leaves every bone untouched.
        if (w < 0.001f) return prev;
        switch (bone) {
            case "body":
                if (type == TransformType.POSITION)
                    return new Vec3f(prev.getX() + w * pose[14] * PX, prev.getY() + w * offset, prev.getZ());
                if (type == TransformType.ROTATION)
                    return new Vec3f(prev.getX() + w * lean, prev.getY(), prev.getZ());
                return prev;
            case "head":
                return type == TransformType.ROTATION
                        ? new Vec3f(prev.getX() + w * lean, prev.getY(), prev.getZ()) : prev;
            case "torso":
                return type == TransformType.ROTATION
                        ? new Vec3f(prev.getX(), prev.getY() + w * twist, prev.getZ()) : prev;
            case "rightLeg":
            case "leftLeg": {
                boolean right = "rightLeg".equals(bone);
                if (type == TransformType.ROTATION) {
                    // The body lean is added so the legs follow the leaning body.
                    float thigh = pose[right ? 0 : 2] * DEG + lean;
                    float roll = pose[right ? 12 : 13] * DEG;
                    // The X rotation is pulled from the incoming value to thigh by w, so at full
                    // weight it replaces it; roll is added instead.
                    return new Vec3f(Mth.m_14179_(w, prev.getX(), thigh), prev.getY(), prev.getZ() + w * roll);
                }
                if (type == TransformType.BEND) {
                    float knee = pose[right ? 1 : 3] * DEG;
                    // Bend X is pulled toward 0 and bend Y toward the knee angle, both by w.
                    return new Vec3f(Mth.m_14179_(w, prev.getX(), 0f),
                            Mth.m_14179_(w, prev.getY(), knee), prev.getZ());
                }
                return prev;
            }
            case "rightArm":
            case "leftArm": {
                boolean right = "rightArm".equals(bone);
                float k = right ? kRight : kLeft;
                if (type == TransformType.ROTATION) {
                    // The built-in arm swing, with opposite sign per side, is subtracted so the
                    // incoming rotation loses it and gains this pose's swing instead.
                    float vanilla = (right ? -1f : 1f) * Mth.m_14089_(vanillaPos * 0.6662f) * vanillaAmt;
                    float mine = pose[right ? 4 : 5] * DEG;
                    float out = (right ? 1f : -1f) * pose[8] * DEG;
                    return new Vec3f(prev.getX() + w * k * (mine - vanilla),
                            prev.getY() + (k > 0f ? w * twist : 0f), prev.getZ() + w * k * out);
                }
                if (type == TransformType.BEND) {
                    float elbow = -pose[right ? 6 : 7] * DEG;
                    float wk = w * k;
                    return new Vec3f(Mth.m_14179_(wk, prev.getX(), 0f),
                            Mth.m_14179_(wk, prev.getY(), elbow), prev.getZ());
                }
                if (type == TransformType.POSITION) {
                    // Keep the shoulder on the twisted torso.
                    float s = Mth.m_14031_(twist);
                    float c = Mth.m_14089_(twist);
                    float dx = right ? 5f - 5f * c : 5f * c - 5f;
                    float dz = right ? 5f * s : -5f * s;
                    return new Vec3f(prev.getX() + w * dx, prev.getY(), prev.getZ() + w * dz);
                }
                return prev;
            }
            default:
                return prev;
        }
    }

    /**
     * Reflection bridge to another class; look runs once, and any member left null makes the
     * helpers below return their defaults.
     */
    static final class Shazam {
        private static boolean looked;
        private static Method isSet, state, striking;
        private static Field firing, lifting, ulting, chargeAt, releaseAt, flying;
        private static Field transformed, chargeKind, releaseKind, heldId;
        /**
         * Integer.MIN_VALUE marks a kind that is unavailable unless look finds its constant; the
         * punch and blast kinds start at 1 and 2.
         */
        private static int kindPunch = 1, kindBlast = 2, kindShot = Integer.MIN_VALUE, kindClap = Integer.MIN_VALUE;

        private Shazam() {
        }

        private static void look() {
            if (looked) return;
            // Set before the lookup, so a failed lookup is never retried.
            looked = true;
            try {
                Class<?> api = Class.forName("dev.brivilia.shazam42.Shazam42");
                isSet = api.getMethod("isShazamSet", LivingEntity.class);
                state = api.getMethod("state", Entity.class);
                striking = api.getMethod("striking", Entity.class);
                Class<?> st = Class.forName("dev.brivilia.shazam42.Shazam42$St");
                firing = field(st, "firing");
                lifting = field(st, "lifting");
                ulting = field(st, "ulting");
                chargeAt = field(st, "chargeAt");
                releaseAt = field(st, "releaseAt");
                flying = field(st, "flying");
                transformed = field(st, "transformed");
                chargeKind = field(st, "chargeKind");
                releaseKind = field(st, "releaseKind");
                heldId = field(st, "heldId");
                kindPunch = constant(api, "KIND_PUNCH", kindPunch);
                kindBlast = constant(api, "KIND_BLAST", kindBlast);
                kindShot = constant(api, "KIND_SHOT", kindShot);
                kindClap = constant(api, "KIND_CLAP", kindClap);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // On failure, set and st both fall back to their defaults.
                isSet = null;
                state = null;
            }
        }

        private static int constant(Class<?> c, String name, int fallback) {
            try {
                // Reads a public static int; a missing field keeps the fallback.
                return c.getField(name).getInt(null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return fallback;
            }
        }

        private static int integer(Field f, Object o, int fallback) {
            try {
                // A null field or failed read yields the fallback.
                return f == null ? fallback : f.getInt(o);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return fallback;
            }
        }

        /**
         * Held pose id for a transformed player: 5 while charging a punch, 6 while charging
         * a blast, 4 while firing or within 12 ticks of a released shot, otherwise 0.
         */
        static int held(AbstractClientPlayer p) {
            // Example: transformed with chargeKind equal to the punch kind gives 5; not charging,
            // not firing, and a shot released 5 ticks ago gives 4.
            Object s = st(p);
            if (s == null || !bool(transformed, s)) return 0;
            if (time(chargeAt, s) != Long.MIN_VALUE) {
                int k = integer(chargeKind, s, 0);
                if (k == kindPunch) return 5;
                if (k == kindBlast) return 6;
            }
            if (bool(firing, s)) return 4;
            long rel = time(releaseAt, s);
            if (kindShot != Integer.MIN_VALUE && rel != Long.MIN_VALUE
                    && integer(releaseKind, s, 0) == kindShot
                    && p.m_9236_().m_46467_() - rel < 12) return 4;
            return 0;
        }

        static boolean wholeBody(AbstractClientPlayer p) {
            Object s = st(p);
            if (s == null) return false;
            if (bool(lifting, s) || bool(ulting, s) || integer(heldId, s, -1) >= 0) return true;
            long rel = time(releaseAt, s);
            // A punch, blast or clap release keeps the whole body claimed for 24 ticks; clap only
            // counts when its constant was found.
            if (rel != Long.MIN_VALUE && p.m_9236_().m_46467_() - rel < 24
                    && (integer(releaseKind, s, 0) == kindPunch
                        || integer(releaseKind, s, 0) == kindBlast
                        || (integer(releaseKind, s, 0) == kindClap && kindClap != Integer.MIN_VALUE))) {
                return true;
            }
            try {
                // Falls back to the striking call, counting only an exact Boolean true.
                return striking != null && Boolean.TRUE.equals(striking.invoke(null, p));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }

        private static Field field(Class<?> c, String name) {
            try {
                return c.getField(name);
            } catch (NoSuchFieldException | RuntimeException e) {
                return null;
            }
        }

        static boolean set(LivingEntity e) {
            look();
            if (isSet == null) return false;
            try {
                // Only an exact Boolean true counts; any other result or a failed call means
                // false.
                return Boolean.TRUE.equals(isSet.invoke(null, e));
            } catch (ReflectiveOperationException | RuntimeException e2) {
                return false;
            }
        }

        private static Object st(Entity e) {
            look();
            if (state == null) return null;
            try {
                return state.invoke(null, e);
            } catch (ReflectiveOperationException | RuntimeException e2) {
                return null;
            }
        }

        private static boolean bool(Field f, Object o) {
            try {
                return f != null && f.getBoolean(o);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }

        /**
         * Long.MIN_VALUE means unset, for a missing field and for a failed read alike.
         */
        private static long time(Field f, Object o) {
            try {
                return f == null ? Long.MIN_VALUE : f.getLong(o);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Long.MIN_VALUE;
            }
        }

        /**
         * Charging, firing, lifting, ulting or striking keeps the gait off, which busy of the
         * outer class relies on.
         */
        static boolean busy(AbstractClientPlayer p) {
            Object s = st(p);
            if (s == null) return false;
            if (bool(firing, s) || bool(lifting, s) || bool(ulting, s)
                    || time(chargeAt, s) != Long.MIN_VALUE) return true;
            // Stays busy for 30 ticks after a release.
            long rel = time(releaseAt, s);
            // With a release at tick 100, the player stays busy through tick 129.
            if (rel != Long.MIN_VALUE && p.m_9236_().m_46467_() - rel < 30) return true;
            try {
                return striking != null && Boolean.TRUE.equals(striking.invoke(null, p));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }

        static boolean flying(AbstractClientPlayer p) {
            Object s = st(p);
            // Read by flyingNow, which turns the layer off and blocks jumps.
            return s != null && bool(flying, s);
        }
    }
}
