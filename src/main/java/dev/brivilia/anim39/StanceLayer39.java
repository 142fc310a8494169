package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.combo24.Combo24Client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Grounded stance layer for Heat Vision, Laser Blast and the breath packs. The leg
 * pose is synthesized from the Stance39Math formulas each frame, blended over the
 * incoming pose, and the body is offset so the feet stay planted.
 *
 * <p>The stance fades out with walking speed.</p>
 */
final class StanceLayer39 implements IAnimation {
    // ── timing
    static final float FADE_IN = 6 / 36F;
    /**
     * Weight steps per tick: FADE_IN reaches full in 6 ticks, FADE_OUT clears it in 5 and FADE_AIR
     * in 3.
     */
    static final float FADE_OUT = 0.2F;
    static final float FADE_AIR = 12 / 36F;
    /**
     * Breath packs rise in 4 ticks and fall in 6 on the ground. Off the ground they fall with
     * FADE_AIR.
     */
    static final float BREATH_FADE_IN = 0.25F;
    static final float BREATH_FADE_OUT = 6 / 36F;

    // ── attack / ability timings, in ticks
    static final float HEAT_PERIOD = 49;
    /**
     * Cycle lengths, in ticks, of the laserBreath pulse for heat and for blast.
     */
    static final float BLAST_PERIOD = 33;

    /** Ticks into the blast before its laser breath starts cycling. */
    static final float BLAST_LOOP_START = 10;

    /** 0.5 deg, the clips' torso twist amplitude. */
    static final float SWAY_TWIST = 0.5F * (float) Math.PI / 180.0F;

    private final AbstractClientPlayer player;
    /**
     * May be null, and every read checks it first.
     */
    BreathLayer40 breath;

    private final ClipSampler39 heatClip = new ClipSampler39("heat_vision");
    private final ClipSampler39 blastClip = new ClipSampler39("laser_blast");

    // ── blend weights
    private float weight, oldWeight;

    /** Breath stance weight per pack. */
    private final float[] breathWeight = new float[2];
    private final float[] oldBreathWeight = new float[2];
    private float walk;
    private float oldWalk;

    // ── attack state for the sway and the laser breath
    private boolean heating;
    private boolean blasting;
    private long heatStart;
    private long blastStart;
    private long now;

    // ── per-frame input pose
    private final float[] inR = new float[4];
    private final float[] inL = new float[4];
    private float inLean;

    /** Everything the solver has computed this frame, for the render hooks to read. */
    private float blend;
    private float laserBreath;
    private float leanAdd;
    private float kneeNow;
    private float thighNow;
    private float yawNow;
    private final float[] plant = new float[5]; // dx, dy, dz, rollR, rollL

    StanceLayer39(AbstractClientPlayer player) {
        this.player = player;
    }

    /** Client tick for everything that must NOT jump when the frame rate does. */
    void update(long gameTime) {
        AbstractClientPlayer p = player;
        this.now = gameTime;

        ClientPowers.State state = ClientPowers.get(p);
        ClientPowers.AbilityState ability = ClientPowers.getAbilities(p);

        // A blast always counts as heat too, so the heat clock also starts when a blast begins
        // with no heat running.
        boolean heat = state.heating() || ability.blastTicks() > 0;
        boolean blast = ability.blastTicks() > 0;
        // Clocks start only on the rising edge, so a held ability keeps its first start tick.
        if (heat && !heating) {
            heatStart = gameTime;
        }
        if (blast && !blasting) {
            blastStart = gameTime;
        }
        heating = heat;
        blasting = blast;

        // other abilities that own the body
        boolean freeze = ability.ultimatePhase() != 0
                || ability.punchTicks() > 0 || ability.clapTicks() > 0
                || ability.throwTicks() > 0 || ability.grabbedEntityId() >= 0;

        // Every body state in which the stance is allowed, held as one bool.
        boolean base = ClientPowers.suited(p) && p.m_6084_() && !p.m_5833_() && !p.m_20159_()
                && !p.m_5803_() && !p.m_6069_() && !p.m_21255_() && !p.m_6047_();
        // g means grounded and not flying. It also picks the fade speed below.
        boolean g = p.m_20096_() && !state.flying();
        boolean ok = base && g && !freeze && !Combo24Client.active(p);
        // The laser stance needs heat, while the breath packs below only need ok.
        boolean on = heat && ok;

        // Count airborne heat ticks.
        if (heat && !g) {
            // Counted whenever heat runs off the ground, even when the stance is blocked for other
            // reasons.
            Anim39.heatAirTicks++;
        }

        // Old values feed the partial-tick interpolation in strength and breathStrength.
        oldWeight = weight;
        // On: fade in. Off on the ground: FADE_OUT. Off in the air: the faster FADE_AIR.
        float fade = on ? FADE_IN : g ? FADE_OUT : FADE_AIR;
        weight = on ? Math.min(1, weight + fade) : Math.max(0, weight - fade);
        for (int pack = 0; pack < 2; pack++) {
            boolean bon = ok && breath != null && breath.on(pack);
            oldBreathWeight[pack] = breathWeight[pack];
            float breathFade = bon ? BREATH_FADE_IN : g ? BREATH_FADE_OUT : FADE_AIR;
            breathWeight[pack] = bon ? Math.min(1, breathWeight[pack] + breathFade)
                    : Math.max(0, breathWeight[pack] - breathFade);
        }

        // Gait: the stance fades out with walking speed.
        oldWalk = walk;
        // Scaled by 2.2 and capped, so any value from about 0.45 up counts as full walk.
        float v = Math.min(1, p.f_267362_.m_267731_() * 2.2F);
        // Moves walk 35% of the way toward v each tick. From 0 toward 1 that is 0.35, then about
        // 0.58.
        walk = Mth.m_14179_(0.35F, walk, Mth.m_14036_(v, 0, 1));
    }

    float strength(float pt) {
        float t = Mth.m_14179_(pt, oldWeight, weight);
        // Full walk (1) zeroes the stance whatever its weight.
        return Anim39.smooth(t) * (1 - Mth.m_14179_(pt, oldWalk, walk));
    }

    float breathStrength(int pack, float pt) {
        float t = Mth.m_14179_(pt, oldBreathWeight[pack], breathWeight[pack]);
        return Anim39.smooth(t) * (1 - Mth.m_14179_(pt, oldWalk, walk));
    }

    /** The pulse the knee rides on, from -1 to +1. */
    float laserBreath(float pt) {
        // Blast: held at -1 until BLAST_LOOP_START ticks in, then -cos, which also starts at -1,
        // so there is no jump.
        if (blasting) {
            float t = (now - blastStart) + pt - BLAST_LOOP_START;
            return t <= 0 ? -1 : -Mth.m_14089_(t * 2.0F * (float) Math.PI / BLAST_PERIOD);
        }
        float t = (now - heatStart) + pt;
        // Heat: sine from 0 at the heat start, reaching 1 at 12.25 ticks.
        return Mth.m_14031_(t * 2.0F * (float) Math.PI / HEAT_PERIOD);
    }

    /**
     * Horizontal weight shift, [-1,1], read from the active clip's torso twist
     * divided by its amplitude. Zero when the clip has nothing at this time.
     */
    float sway(float pt) {
        ClipSampler39 c = blasting ? blastClip : heatClip;
        float t = (now - (blasting ? blastStart : heatStart)) + pt;
        // No clip sample at this time gives no sway.
        if (!c.seek(t)) {
            return 0;
        }
        float twist = c.get("torso", TransformType.ROTATION, Vec3f.ZERO).getY();
        // A twist of 0.25 degrees gives 0.5. Past ±0.5 degrees it clamps.
        return Mth.m_14036_(twist / SWAY_TWIST, -1, 1);
    }

    @Override
    public boolean isActive() {
        // Old weights count too, so the tick after a weight reaches 0 still interpolates down from
        // the old value.
        return weight > 0 || oldWeight > 0
                || breathWeight[0] > 0 || oldBreathWeight[0] > 0
                || breathWeight[1] > 0 || oldBreathWeight[1] > 0;
    }

    // ── the head
    /**
     * The lean this layer added to the body this frame, in radians, or 0 when the
     * stance is off. The head layer adds it to the head's X.
     */
    float headCompensation() {
        // Same 0.001 cutoff as the body hooks, so the head gets the lean exactly when the body
        // did.
        return blend < 0.001F ? 0 : leanAdd;
    }

    /**
     * Adds the stance's body lean to the head's X rotation.
     */
    static final class Head implements IAnimation {
        private final StanceLayer39 stance;

        Head(StanceLayer39 stance) {
            this.stance = stance;
        }

        @Override
        public boolean isActive() {
            return stance.isActive();
        }

        @Override
        public void setupAnim(float pt) {
        }

        @Override
        public Vec3f get3DTransform(String part, TransformType type, float pt, Vec3f value) {
            if (type != TransformType.ROTATION || !"head".equals(part)) {
                return value;
            }
            float topple = stance.headCompensation();
            // Exact zero only when headCompensation cut off. The incoming vector is then returned
            // untouched.
            return topple == 0 ? value
                    : new Vec3f(value.getX() + topple, value.getY(), value.getZ());
        }
    }

    /**
     * Nothing to do here; the pose is solved from the body POSITION hook.
     */
    @Override
    public void setupAnim(float pt) {
    }

    /**
     * The heart of the plant: blend the pose, then plant it. Called from the body
     * position hook.
     */
    private void solve(float pt) {
        float sStr = strength(pt);
        float bStr0 = breathStrength(0, pt);
        float bStr1 = breathStrength(1, pt);
        float sumStr = sStr + bStr0 + bStr1;
        // Nothing contributes. Clearing blend and leanAdd makes every hook pass its input through,
        // so the stale plant values are never read.
        if (sumStr < 0.0001F) {
            blend = 0;
            leanAdd = 0;
            return;
        }
        // blend is capped at 1 while sumStr can reach 3. The averages below divide by sumStr, so
        // two sources at 0.5 each give their plain mean at full blend.
        float blend = Math.min(1, sumStr);

        // Sources with no weight get a zero input, and their term is multiplied by zero anyway.
        float sBreath = sStr > 0 ? laserBreath(pt) : 0;
        float b0 = bStr0 > 0 && breath != null ? breath.age(0, pt) : 0;
        float b1 = bStr1 > 0 && breath != null ? breath.age(1, pt) : 0;

        // weighted average of the active sources
        float knee = (sStr * Stance39Math.knee(sBreath)
                + bStr0 * Stance39Math.breathKnee(0, b0)
                + bStr1 * Stance39Math.breathKnee(1, b1)) / sumStr;
        float lean = (sStr * Stance39Math.lean(sBreath)
                + bStr0 * Stance39Math.breathLean(0, b0)
                + bStr1 * Stance39Math.breathLean(1, b1)) / sumStr;
        float yaw = (sStr * Stance39Math.LEG_YAW
                + bStr0 * Stance39Math.BREATH_YAW[0]
                + bStr1 * Stance39Math.BREATH_YAW[1]) / sumStr;
        float pitch = Stance39Math.thigh(knee, lean);

        this.blend = blend;
        this.laserBreath = sBreath;
        this.kneeNow = knee;
        this.thighNow = pitch;
        this.yawNow = yaw;
        // The added lean scales with blend, so body and head get only the blended share.
        this.leanAdd = lean * blend;

        float[] outR = {
                Mth.m_14179_(blend, inR[0], pitch),
                Mth.m_14179_(blend, inR[1], yaw),
                Mth.m_14179_(blend, inR[2], Stance39Math.LEG_ROLL),
                Mth.m_14179_(blend, inR[3], knee)
        };
        // The left leg mirrors yaw and roll.
        float[] outL = {
                Mth.m_14179_(blend, inL[0], pitch),
                Mth.m_14179_(blend, inL[1], -yaw),
                Mth.m_14179_(blend, inL[2], -Stance39Math.LEG_ROLL),
                Mth.m_14179_(blend, inL[3], knee)
        };

        // inR, inL and inLean hold what the ROTATION and BEND hooks last captured. plant compares
        // that input with the blended output at the new lean.
        float leanNow = inLean + leanAdd;
        // Only the laser stance sways: full sway at full strength shifts 0.0117 blocks.
        float sway = sStr > 0 ? Stance39Math.SHIFT * sway(pt) * sStr : 0;

        float[] p = Stance39Math.plant(inR, inL, inLean, outR, outL, leanNow, sway);
        // Copied so the leg hooks can read the rolls after this call.
        System.arraycopy(p, 0, plant, 0, 5);

        // debug samples of the laser stance
        if (sStr > 0.01F) {
            Anim39.sampleStance(sStr, sBreath, p[1], sway);
        }
        // debug samples of the breath brace
        if (bStr0 + bStr1 > 0.01F) {
            Anim39.sampleBreathBrace(bStr0 + bStr1, lean, knee, p[1]);
        }
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float pt, Vec3f value) {
        switch (part) {
            case "body":
                if (type == TransformType.POSITION) {
                    // Each body position query runs the whole solve.
                    solve(pt);
                    if (blend < 0.001F) {
                        return value;
                    }
                    return new Vec3f(value.getX() + plant[0], value.getY() + plant[1],
                            value.getZ() + plant[2]);
                }
                if (type == TransformType.ROTATION) {
                    // The incoming lean is captured before the stance adds its own.
                    inLean = value.getX();
                    if (blend < 0.001F) {
                        return value;
                    }
                    return new Vec3f(value.getX() + leanAdd, value.getY(), value.getZ());
                }
                return value;

            case "rightLeg":
            case "leftLeg": {
                boolean right = "rightLeg".equals(part);
                float[] in = right ? inR : inL;
                float yawDir = right ? 1 : -1;
                float blend = this.blend;

                if (type == TransformType.ROTATION) {
                    // Input angles are captured even when the stance is off, so they are ready
                    // when it blends in.
                    in[0] = value.getX();
                    in[1] = value.getY();
                    in[2] = value.getZ();
                    if (blend < 0.001F) {
                        return value;
                    }
                    // Roll is not blended: the solved roll already started from the blended one
                    // and moved to keep the sole's X.
                    return new Vec3f(
                            Mth.m_14179_(blend, value.getX(), thighNow),
                            Mth.m_14179_(blend, value.getY(), yawDir * yawNow),
                            right ? plant[3] : plant[4]);
                }
                // Worked example for the knee capture: axis 0 keeps the whole angle, axis π/2
                // keeps none.
                if (type == TransformType.BEND) {
                    // bend is (axis, angle); keep its component about X as the input knee
                    in[3] = value.getY() * Mth.m_14089_(value.getX());
                    if (blend < 0.001F) {
                        return value;
                    }
                    // The bend axis blends toward LEG_ROLL, mirrored on the left leg, and the
                    // angle toward the solved knee.
                    return new Vec3f(
                            Mth.m_14179_(blend, value.getX(), yawDir * Stance39Math.LEG_ROLL),
                            Mth.m_14179_(blend, value.getY(), kneeNow),
                            value.getZ());
                }
                return value;
            }

            default:
                return value;
        }
    }
}
