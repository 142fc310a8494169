package dev.brivilia.punch24;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.clone27.client.CloneAnimator37;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The attack facade. One instance per rig; {@link #update()} translates the rig's action
 * state into the charge, release and jab sub-states. Poses are blended in
 * {@link #get3DTransform}; off-side jabs are served by mirroring the right-side targets.
 */
public final class ClonePunch40 implements IAnimation {
    public static final int RELEASE_AGE = 37;
    public static final int JAB_AGE = 5;
    // scratch registers: target pose and the value being blended
    private static final float[] tgt = new float[3];
    /**
     * Both scratch arrays are static, so every instance shares them. Each target call overwrites
     * tgt and blend may rewrite it, so a target must be blended before the next target call. val
     * only holds the bone currently being mixed.
     */
    private static final float[] val = new float[3];
    private final CloneAnimator37.Rig rig;
    final PunchLegs24 legs = new PunchLegs24();

    // ---- facade state machine ----
    int mode; // 0 idle, 1 charge, 2 release, 3 jab
    float seed = 0.37f;

    boolean charging;
    int chargeStart;
    int chargeEnd = -1000;
    float chargeEndWeight, chargeEndDepth;
    float chargeFade = 2.5f;
    int released = -1000;
    float power;
    int jabTick = -1000;
    int jabSide;
    int prevJabTick = -1000, prevJabSide;
    int rushStart = -1000;
    float ground = 1, groundO = 1; // ground factor: 1 on the ground, eases to 0 in flight
    boolean fullSoundPlayed;
    float bounceDip, bounceShift; // body bounce while charging
    float now;

    // ---- per-frame composed state (cached by (tick, partial)) ----
    float lastPartial = -1;
    int lastTick = Integer.MIN_VALUE;
    float wCharge, depth, progress, tremble;
    float wPunch, follow, punchAge;
    float wGuard, wJab, wJabPrev;
    float gNow = 1;
    float contactLift, bodyDeltaX, bodyDeltaY, outBendRight, outBendLeft;

    // ---- edge detection (per action) ----
    private int lastAction;
    private boolean jabbedThisAction, releasedThisAction;

    // fist position used as the charge particle anchor, set from outside
    public double fistX, fistY, fistZ;
    public long fistTick = Long.MIN_VALUE;

    public ClonePunch40(CloneAnimator37.Rig rig) {
        this.rig = rig;
    }

    public void reset() {
        mode = 0;
        charging = false;
        // ground, rushStart and power are left as they were.
        released = jabTick = prevJabTick = chargeEnd = -1000;
        bounceDip = bounceShift = 0;
        lastAction = 0;
        jabbedThisAction = releasedThisAction = false;
    }

    public void update() {
        CloneAnimator37.Rig r = rig;
        int tick = r.tick();
        // A dead rig reads as action 0, so it triggers no release or jab.
        int act = r.alive() ? r.action() : 0;
        float age = r.actionAge(0);
        // Flags reset only when the action value changes between updates.
        if (act != lastAction) {
            jabbedThisAction = releasedThisAction = false;
        }

        // Charging covers both the wind-up intent with no action yet and the strike action
        // before its release age.
        boolean windup = act == 0 && r.intent() == 7;
        boolean charge = windup || act == 7 && age < RELEASE_AGE;
        if (charge) {
            // Anchor (re-)entry to the rig's wind-up clock so re-entering never rewinds the charge.
            float held = windup ? r.windupAge(7, 0)
                    : Math.max(age, r.windupAge(7, 0));
            charge(tick, Math.max(0, (int) Math.floor(held)));
        } else if (act == 7 && !releasedThisAction
                && age < 49f) {
            // Release once per action; power comes from how long the charge was held.
            releasedThisAction = true;
            // The age < 49 window means a release is only triggered in the first 12 ticks after
            // RELEASE_AGE. An action first seen later than that plays no strike.
            float held = Math.max(age, r.windupAge(7, 0));
            // tc is the charge time at the moment of release: the held time minus the ticks spent
            // past RELEASE_AGE. Example: age 40 with a wind-up age of 55 gives held 55 and tc 52.
            // Without a longer wind-up, tc is 37, the floor used for power.
            float tc = held - (age - RELEASE_AGE);
            release(tick, PunchCharge24.progress(Math.max(tc, (float) RELEASE_AGE)));
        } else if (charging) {
            endCharge(tick, 2.5f);
            // wCharge here is the held weight captured by endCharge, so mode stays 1 after any
            // held charge. It only drops to 0 once compute sees the relax reach zero.
            mode = wCharge > 0 ? 1 : 0;
        }
        if (act == 18 && !jabbedThisAction && age >= JAB_AGE) {
            jabbedThisAction = true;
            // Jabs within 20 ticks of the last one alternate sides; otherwise start on side 0.
            int side = tick - jabTick > 20 ? 0 : 1 - jabSide;
            jab(tick, side);
        }
        lastAction = act;

        tick(r);
    }

    void charge(int tick, int ticks) {
        if (!charging) {
            charging = true;
            // Anchoring chargeStart at tick - ticks makes tc in tick() and compute equal the held
            // time.
            chargeStart = tick - ticks;
            fullSoundPlayed = false;
            bounceDip = bounceShift = 0;
        } else if (ticks > 0) {
            // A ticks value of 0 keeps the existing anchor, so re-entry with no wind-up time does
            // not restart the charge.
            chargeStart = tick - ticks;      // re-enters re-anchor instead of resetting
        }
        mode = 1;
    }

    private void endCharge(int tick, float fade) {
        if (charging) {
            // This runs while charging is still true, so wCharge and depth are the held charge
            // values at this tick.
            compute(0); // the held weight becomes the relax's starting point
            chargeEndWeight = wCharge;
            chargeEndDepth = depth;
            chargeEnd = tick;
            chargeFade = fade;
        }
        charging = false;
    }

    void release(int tick, float power) {
        endCharge(tick, 2.5f);
        mode = 2;
        released = tick;
        this.power = PunchCharge24.clamp01(power);
        // Invalidate the compute cache so the release shows in the current (tick, partial) frame.
        lastTick = Integer.MIN_VALUE;
        SupermanClone27 c = rig.entity();
        if (c != null && c.m_9236_() != null) {
            c.m_9236_().m_7785_(c.m_20185_(), c.m_20188_(), c.m_20189_(),
                    SoundEvents.f_12317_, SoundSource.HOSTILE, 0.5f + 0.4f * this.power,
                    0.75f - 0.2f * this.power, false);
        }
    }

    void jab(int tick, int side) {
        endCharge(tick, 1.2f);
        // A gap of more than 16 ticks starts a new rush; the guard ramps in from rushStart.
        if (tick - jabTick > 16) {
            // Between 17 and 20 ticks after the last jab, this starts a new rush while update
            // still alternates the side.
            rushStart = tick;
        }
        prevJabTick = jabTick;
        prevJabSide = jabSide;
        jabTick = tick;
        jabSide = side;
        mode = 3;
        // Invalidate the compute cache so the jab shows in the current (tick, partial) frame.
        lastTick = Integer.MIN_VALUE;
        CloneAnimator37.jabFrames++;
    }

    private void tick(CloneAnimator37.Rig r) {
        // Ground factor eases toward 1 on the ground and 0 in flight.
        groundO = ground;
        // Eases 35% of the remaining gap per tick, so leaving the ground goes 1, 0.65, 0.42, 0.27.
        // groundO keeps the previous tick's value for partial-tick interpolation in compute.
        ground += ((r.onGround() && !r.flying() ? 1f : 0f) - ground) * 0.35f;

        if (!charging) {
            return;
        }
        SupermanClone27 c = r.entity();
        if (c == null || !(c.m_9236_() instanceof ClientLevel level)) {
            return;
        }
        int tc = r.tick() - chargeStart;
        float pr = PunchCharge24.progress(tc);
        // One cue plays at tc 5, then one every 8 ticks (13, 21, ...) while below full charge,
        // with volume and pitch rising with progress. The equality tests rely on tick() running on
        // each of those ticks.
        if (tc == 5) {
            level.m_7785_(c.m_20185_(), c.m_20188_(), c.m_20189_(), SoundEvents.f_11739_,
                    SoundSource.HOSTILE, 0.35f, 1.4f, false);
        } else if (tc > 5 && (tc - 5) % 8 == 0 && pr < 1f) {
            level.m_7785_(c.m_20185_(), c.m_20188_(), c.m_20189_(), SoundEvents.f_11737_,
                    SoundSource.HOSTILE, 0.25f + 0.35f * pr, 0.7f + 0.9f * pr, false);
        }
        // fullSoundPlayed is cleared only on a fresh charge entry, so re-anchoring never replays
        // the full-charge cue.
        if (pr >= 1f && !fullSoundPlayed) {
            fullSoundPlayed = true;
            level.m_7785_(c.m_20185_(), c.m_20188_(), c.m_20189_(), SoundEvents.f_144243_,
                    SoundSource.HOSTILE, 1.0f, 1.6f, false);
            level.m_7785_(c.m_20185_(), c.m_20188_(), c.m_20189_(), SoundEvents.f_11739_,
                    SoundSource.HOSTILE, 0.5f, 2.0f, false);
        }
        // Sparks spawn at the fist anchor; an anchor older than 2 ticks emits nothing.
        RandomSource rand = level.f_46441_;
        // Spawn chance per tick is 0.15 + pr^2, which passes 1 once pr exceeds about 0.92. At full
        // charge three sparks spawn instead of one.
        if (tc >= 5 && fistTick != Long.MIN_VALUE && level.m_46467_() - fistTick <= 2
                && rand.m_188501_() < 0.15f + pr * pr) {
            int n = pr >= 1f ? 3 : 1;
            for (int i = 0; i < n; i++) {
                level.m_7106_(ParticleTypes.f_175830_,
                        fistX + rand.m_188583_() * 0.12, fistY + rand.m_188583_() * 0.12,
                        fistZ + rand.m_188583_() * 0.12,
                        rand.m_188583_() * 0.05, rand.m_188583_() * 0.05, rand.m_188583_() * 0.05);
            }
        }
    }

    @Override
    public boolean isActive() {
        if (mode == 0) {
            return false;
        }
        int t = rig.tick();
        // The windows match the weight curves: punch weight is zero from 15 ticks after release,
        // guard from 22 after a jab, and the charge relax (at most 2.5 ticks) is over within 4.
        return charging || t - released < 15
                || t - jabTick < 22 || t - chargeEnd < 4;
    }

    @Override
    public void setupAnim(float partial) {
        if (isActive()) {
            compute(partial);
        }
    }

    // ---- the composition engine ----

    /** Recompute the time-varying weights and sub-engine poses for this (tick, partial). */
    void compute(float partial) {
        int tick = rig.tick();
        // Results are cached per (tick, partial) because get3DTransform calls compute for every
        // bone and type.
        if (tick == lastTick && partial == lastPartial) {
            return;
        }
        lastTick = tick;
        lastPartial = partial;
        float t = tick + partial;
        now = t;

        // 1) Arm-layer weights: charge (or its relax) and the punch burst.
        if (charging) {
            float tc = t - chargeStart;
            // Charge weight ramps in over the first 5 ticks of the charge.
            wCharge = PunchCharge24.smooth(tc / 5f);
            progress = PunchCharge24.progress(tc);
            float q = 1f - progress;
            // Example: progress 0.5 gives depth 0.75.
            depth = 1f - q * q; // eased intensity 0..1
            // Trembling grows with the charge; past full charge a throb is added.
            float pulse = progress >= 1f ? 0.025f * (0.5f + 0.5f * Mth.m_14031_(t * 1.9f)) : 0;
            tremble = 0.012f + 0.045f * progress * progress + pulse;
        } else {
            float r = t - chargeEnd;
            // The relax fades the weight held at endCharge over chargeFade ticks (2.5 after a
            // release, 1.2 after a jab). depth stays frozen, so the pose eases out without
            // shrinking.
            wCharge = r < chargeFade ? chargeEndWeight * (1f - PunchCharge24.smooth(r / chargeFade)) : 0;
            depth = chargeEndDepth;
            tremble = 0;
        }
        float r = t - released;
        punchAge = r;
        if (r >= 0 && r < 15f) {
            // The punch weight rises over 2.5 ticks, and its fade term's argument runs 0..1 from
            // tick 7 to 15. The follow-through runs from 2.5 to 6.
            wPunch = PunchCharge24.easeOut(r / 2.5f)
                    * (1f - PunchCharge24.smooth((r - 7f) / 8f));
            follow = PunchCharge24.smooth((r - 2.5f) / 3.5f);
        } else {
            wPunch = 0;
            follow = 0;
        }

        // 2) Jab arm-weights for the current and previous jab, and the guard between them.
        wJab = jabCurve(t - jabTick);
        wJabPrev = jabCurve(t - prevJabTick);
        float r2 = t - jabTick;
        if (r2 >= 0 && r2 < 22f) {
            // The guard ramps in over 1.5 ticks from the rush start and fades from 12 to 20 ticks
            // after the latest jab.
            wGuard = PunchCharge24.smooth((t - rushStart) / 1.5f)
                    * (1f - PunchCharge24.smooth((r2 - 12f) / 8f));
        } else {
            wGuard = 0;
        }

        // 3) Leg engine inputs, with the ground factor interpolated for this frame.
        gNow = PunchCharge24.lerp(groundO, ground, partial);
        if (charging) {
            // body bounce while charging
            float tc = t - chargeStart;
            float amp = PunchLegs24.bounceAmp(tc, progress);
            float ph = PunchLegs24.bouncePhase(tc) + seed;
            bounceDip = amp * (0.5f - 0.5f * Mth.m_14089_(ph));
            bounceShift = amp * Mth.m_14031_(0.5f * ph);
        }
        legs.update(false, wCharge, depth, bounceDip, bounceShift, wGuard, wJabPrev, t - prevJabTick, prevJabSide,
                wJab, t - jabTick, jabSide, wPunch, r, power, rig.walkSpeed(), rig.walkPos());

        // 4) Body contact for this frame (see PunchLegs24.contactLift).
        contactLift = contact();

        // Idle once the relax has fully faded, which makes isActive false.
        if (!charging && mode == 1 && wCharge <= 0) {
            mode = 0;
        }
    }

    /** Body lift from the body targets of the leg layers, weighted by the leg engine. */
    private float contact() {
        if (gNow < 0.01f) {
            return 0;
        }
        float abs = 0, rel = 0;
        for (int k = 0; k < 5; k++) {
            float w = legs.weight[k];
            if (w <= 0.001f) {
                continue;
            }
            // Leg weight slots 0..4 map to layers 0, 1, 2, 2, 3. Both jab slots read the
            // unmirrored jab layer. That suffices because mirroring changes neither rotation x nor
            // position y, the only components read here.
            int layer = k == 4 ? 3 : Math.min(k, 2);
            if (target("body", TransformType.ROTATION, false, layer)) {
                // Running lerp in slot order, so later slots override earlier ones at equal
                // weight.
                abs += (tgt[0] - abs) * w;
            }
            if (target("body", TransformType.POSITION, false, layer)) {
                rel += (tgt[1] - rel) * w;
            }
        }
        return legs.contactLift(abs, rel);
    }

    /** The jab arm-weight over the ticks since the jab. */
    private static float jabCurve(float r) {
        // The jab weight rises over 1.5 ticks, fades from 2.5 to 6, and is zero outside [0, 6).
        if (r < 0 || r >= 6f) {
            return 0;
        }
        return PunchCharge24.easeOut(r / 1.5f)
                * (1f - PunchCharge24.smooth((r - 2.5f) / 3.5f));
    }

    private static float jabGlow(float r) {
        // 0.5 at the jab tick, falling linearly to 0 at 3 ticks.
        return r >= 0 && r < 3 ? 0.5f * (1f - r / 3f) : 0f;
    }

    // ---- fx observables ----
    public float glowMain() {
        float g = 0;
        if (charging) {
            g = wCharge * (0.25f + 0.75f * progress);
            if (progress >= 1f) {
                g *= 0.85f + 0.15f * Mth.m_14031_(now * 1.9f);
            }
        } else if (punchAge >= 0 && punchAge < 4) {
            g = (0.4f + 0.6f * power) * (1f - punchAge / 4f);
        }
        if (jabSide == 0) {
            g = Math.max(g, jabGlow(now - jabTick));
        }
        return g;
    }

    public float glowOff() {
        return jabSide == 1 ? jabGlow(now - jabTick) : 0;
    }

    public int glowSide() {
        // Off side only for the first 3 ticks of a side-1 jab, and never while charging.
        return !charging && jabSide == 1 && now - jabTick < 3 && now - jabTick >= 0 ? 1 : 0;
    }

    /** 0 = cold charge color .. 1 = hot release color. */
    public float warmth() {
        return charging ? progress : power;
    }

    public float power() {
        // Before any release this reports 1.
        return charging ? progress : (released > -1000 ? power : 1f);
    }

    public float bend(boolean right) {
        return right ? outBendRight : outBendLeft;
    }

    /** Draws the fist glow. */
    public void renderGlow(VertexConsumer out, Matrix4f m, Vec3 cam, Vec3 fist,
                           float lx, float ly, float lz, float ux, float uy, float uz) {
        if (!isActive()) {
            return;
        }
        compute(rig.partial());
        float g = glowSide() == 0 ? glowMain() : glowOff();
        if (g <= 0.01f) {
            return;
        }
        // Alpha grows from 0.12 with no glow to 0.42 at full glow.
        float a = (0.12f + 0.30f * g);
        Punch24Fx.glow(out, m, (float) (fist.f_82479_ - cam.f_82479_),
                (float) (fist.f_82480_ - cam.f_82480_), (float) (fist.f_82481_ - cam.f_82481_),
                lx, ly, lz, ux, uy, uz, a, g, warmth());
    }

    // ---- the 3D-transform mixer: returns the blended pose ----
    @Override
    public dev.kosmx.playerAnim.core.util.Vec3f get3DTransform(String bone, TransformType type, float partial,
                                                               dev.kosmx.playerAnim.core.util.Vec3f previous) {
        if (!isActive()) {
            return previous;
        }
        compute(partial);
        // Leg position passes through unchanged; rotation and bend come from the leg engine.
        if (bone.equals("rightLeg") || bone.equals("leftLeg")) {
            return type == TransformType.POSITION ? previous : leg(bone.equals("rightLeg") ? 0 : 1, type, previous);
        }
        float g = gNow; // ground factor
        val[0] = previous.getX();
        val[1] = previous.getY();
        val[2] = previous.getZ();
        boolean touched = false;
        // Layers apply in a fixed order (charge, guard, previous jab, jab, punch), each lerping
        // onto the running val, so later layers win at equal weight.
        if (wCharge > 0 && target(bone, type, false, 0)) {
            touched |= blend(bone, type, previous, wCharge, g);
        }
        if (wGuard > 0 && target(bone, type, false, 1)) {
            touched |= blend(bone, type, previous, wGuard, g);
        }
        if (wJabPrev > 0 && target(bone, type, prevJabSide == 1, 2)) {
            touched |= blend(bone, type, previous, wJabPrev, g);
        }
        if (wJab > 0 && target(bone, type, jabSide == 1, 2)) {
            touched |= blend(bone, type, previous, wJab, g);
        }
        if (wPunch > 0 && target(bone, type, false, 3)) {
            touched |= blend(bone, type, previous, wPunch, g);
        }

        // 5) Final composition on the in-progress pose.
        float x = val[0], y = val[1], z = val[2];

        // Charge tremble (phase is wall-time continuous; wCharge fades it with the relax).
        if (charging && wCharge > 0) {
            float a = tremble * wCharge;
            float t = now;
            if (type == TransformType.ROTATION && bone.equals("rightArm")) {
                x += a * Mth.m_14031_(t * 2.9f + seed);
                z += a * 0.7f * Mth.m_14089_(t * 3.7f + seed);
                touched = true;
            } else if (type == TransformType.ROTATION && bone.equals("leftArm")) {
                x += a * 0.5f * Mth.m_14031_(t * 3.3f + seed);
                touched = true;
            } else if (type == TransformType.POSITION && bone.equals("body")) {
                x += a * 0.12f * Mth.m_14031_(t * 4.3f);
                touched = true;
            } else if (type == TransformType.ROTATION && bone.equals("body")) {
                z += a * 0.3f * Mth.m_14031_(t * 5.1f);
                touched = true;
            }
        }

        // 6) The leg engine's contact lift on the body position.
        if (type == TransformType.POSITION && bone.equals("body") && touched) {
            // The contact lift is applied only if some layer or the tremble posed the body
            // position.
            y += contactLift * g;
        }

        // 7) Record the body rotation delta and the arm bends; the head follows 85% of the
        //    body rotation delta.
        if (type == TransformType.ROTATION && bone.equals("body")) {
            bodyDeltaX = x - previous.getX();
            bodyDeltaY = y - previous.getY();
        } else if (type == TransformType.BEND && bone.equals("rightArm")) {
            outBendRight = y;
        } else if (type == TransformType.BEND && bone.equals("leftArm")) {
            outBendLeft = y;
        } else if (type == TransformType.ROTATION && bone.equals("head")) {
            // The head uses the delta from the most recent body rotation call, so body rotation
            // must be queried before the head in a frame to match it.
            x += 0.85f * bodyDeltaX;
            y += 0.85f * bodyDeltaY;
            touched = true;
        }
        if (!touched) {
            // Untouched bones get the incoming object back.
            return previous;
        }
        if (type == TransformType.ROTATION && bone.equals("rightArm")) {
            CloneAnimator37.punchFrames++;
        }
        return new dev.kosmx.playerAnim.core.util.Vec3f(x, y, z);
    }

    private dev.kosmx.playerAnim.core.util.Vec3f leg(int i, TransformType type,
                                                      dev.kosmx.playerAnim.core.util.Vec3f previous) {
        float g = gNow;
        val[0] = previous.getX();
        val[1] = previous.getY();
        val[2] = previous.getZ();
        if (type == TransformType.ROTATION) {
            if (!legs.rotation(i, g, val)) {
                return previous;
            }
        } else if (type == TransformType.BEND) {
            if (!legs.bend(i, g, val)) {
                return previous;
            }
            // Zero the knee bend where the leg's flex would go negative.
            if (PunchLegs24.flex(val[0], val[1]) < -0.001f) {
                val[1] = 0;
            }
        } else {
            return previous;
        }
        return new Vec3f(val[0], val[1], val[2]);
    }

    /**
     * Blend the target in tgt onto val by weight w. Arm position targets are taken relative
     * to the arm pivot and added onto the previous value; the body mixes additive and
     * absolute blending by the ground factor g.
     */
    private static boolean blend(String bone, TransformType type,
                                 dev.kosmx.playerAnim.core.util.Vec3f previous, float w, float g) {
        // Body layers mix two blends by the ground factor: g = 1 lerps toward the target, g = 0
        // adds target*w on top. Example with val 1, tgt 0.5, w 0.4: absolute gives 0.8, additive
        // gives 1.2, and g = 0.5 gives 1.0. For position, tgt[1] is scaled by g first, so the drop
        // vanishes in flight.
        if (bone.equals("body")) {
            if (type == TransformType.POSITION) {
                tgt[1] *= g; // the drop follows the ground factor
            }
            for (int i = 0; i < 3; i++) {
                float abs = PunchCharge24.lerp(val[i], tgt[i], w);
                float add = val[i] + tgt[i] * w;
                val[i] = add + (abs - add) * g;
            }
            return true;
        }
        // Arm position targets are written in pivot coordinates (right arm at x -5, left at 5,
        // both at y 2). The pivot is subtracted and the rest is added to the previous value.
        // Example: a right-arm target x of -4.7 becomes previous.x + 0.3, and a mirrored one (x
        // 4.7 on the left arm) becomes previous.x - 0.3.
        if (type == TransformType.POSITION && (bone.equals("rightArm") || bone.equals("leftArm"))) {
            tgt[0] = previous.getX() + tgt[0] - (bone.equals("rightArm") ? -5f : 5f);
            tgt[1] = previous.getY() + tgt[1] - 2f;
            tgt[2] = previous.getZ() + tgt[2];
        }
        val[0] = PunchCharge24.lerp(val[0], tgt[0], w);
        val[1] = PunchCharge24.lerp(val[1], tgt[1], w);
        val[2] = PunchCharge24.lerp(val[2], tgt[2], w);
        return true;
    }

    // ---- target poses ----
    // Each target writes its pose into tgt and returns whether the bone is posed.

    private static String swap(String bone) {
        return switch (bone) {
            case "rightArm" -> "leftArm";
            case "leftArm" -> "rightArm";
            case "rightLeg" -> "leftLeg";
            case "leftLeg" -> "rightLeg";
            default -> bone;
        };
    }

    /**
     * Target pose of the given layer (0 charge, 1 guard, 2 jab, else punch). Mirroring serves
     * the off side from the right-side numbers: the bone is swapped, rotation y/z are negated
     * and position x is negated.
     */
    private boolean target(String bone, TransformType type, boolean mirror, int layer) {
        String b = mirror ? swap(bone) : bone;
        boolean ok = switch (layer) {
            case 0 -> chargeTarget(b, type);
            case 1 -> guardTarget(b, type);
            case 2 -> jabTarget(b, type);
            default -> punchTarget(b, type);
        };
        // Mirroring runs before the drop scale. The body check uses the unswapped bone, which swap
        // never changes anyway.
        if (ok && mirror) {
            if (type == TransformType.ROTATION) {
                tgt[1] = -tgt[1];
                tgt[2] = -tgt[2];
            } else if (type == TransformType.POSITION) {
                tgt[0] = -tgt[0];
            }
        }
        if (ok && type == TransformType.POSITION && bone.equals("body")) {
            // Body drops are scaled here by dropScale and again by the ground factor in blend.
            tgt[1] *= legs.dropScale();
        }
        return ok;
    }

    private static boolean set(float x, float y, float z) {
        tgt[0] = x;
        tgt[1] = y;
        tgt[2] = z;
        return true;
    }

    /** Linear interpolation from {@code from} to {@code to}. */
    private static float mix(float from, float to, float t) {
        return from + (to - from) * t;
    }

    private boolean chargeTarget(String bone, TransformType type) {
        float d = depth;
        return switch (type) {
            case ROTATION -> switch (bone) {
                case "rightArm" -> set(mix(0.75f, 1.15f, d), mix(-0.4f, -0.55f, d), mix(0.3f, 0.48f, d));
                case "leftArm" -> set(mix(-0.85f, -1.1f, d), mix(0.3f, 0.45f, d), mix(-0.05f, 0.05f, d));
                case "body" -> set(mix(0.04f, 0.1f, d), mix(-0.28f, -0.5f, d), 0);
                default -> false;
            };
            case BEND -> switch (bone) {
                case "rightArm" -> set(0, -mix(1.15f, 1.75f, d), 0);
                case "leftArm" -> set(0, -mix(0.9f, 1.25f, d), 0);
                case "body" -> set(0, 0.06f * d, 0);
                default -> false;
            };
            case POSITION -> switch (bone) {
                case "rightArm" -> set(-5f + 0.3f * d, 2f + 0.6f * d, 1.2f * d);
                // the charge bounce is added on top of the drop
                case "body" -> set(0, -PunchLegs24.chargeDrop(d) - 0.018f * bounceDip,
                        0.05f * d - 0.012f * bounceShift * gNow);
                default -> false;
            };
            default -> false;
        };
    }

    private static boolean guardTarget(String bone, TransformType type) {
        return switch (type) {
            case ROTATION -> switch (bone) {
                // fists up in front of the face
                case "rightArm" -> set(-0.95f, -0.38f, 0.05f);
                case "leftArm" -> set(-1.05f, 0.40f, -0.05f);
                case "body" -> set(0.02f, -0.10f, 0);
                default -> false;
            };
            case BEND -> switch (bone) {
                case "rightArm" -> set(0, -1.4f, 0);
                case "leftArm" -> set(0, -1.35f, 0);
                default -> false;
            };
            // Only the body is posed for position, at zero, so the guard pulls the body position
            // toward rest while other bones keep their value.
            case POSITION -> bone.equals("body") && set(0, 0, 0);
            default -> false;
        };
    }

    private static boolean jabTarget(String bone, TransformType type) {
        return switch (type) {
            case ROTATION -> switch (bone) {
                case "rightArm" -> set(-1.58f, 0.18f, 0);
                case "leftArm" -> set(-1.00f, 0.40f, 0);
                case "body" -> set(-0.08f, 0.22f, 0);
                default -> false;
            };
            case BEND -> switch (bone) {
                case "rightArm" -> set(0, -0.08f, 0);
                case "leftArm" -> set(0, -1.35f, 0);
                default -> false;
            };
            case POSITION -> switch (bone) {
                case "rightArm" -> set(-5f, 2f, -1.3f);
                case "body" -> set(0, -0.03f, -0.1f);
                default -> false;
            };
            default -> false;
        };
    }

    private boolean punchTarget(String bone, TransformType type) {
        float f = follow;
        float p = power;
        float r = punchAge;
        return switch (type) {
            case ROTATION -> switch (bone) {
                // small decaying recoil jitter shortly after the strike
                case "rightArm" -> {
                    // Jitter runs only between 2.5 and 6 ticks, with amplitude 0.05 * power
                    // decaying linearly to 0 at 6.
                    float jit = r > 2.5f && r < 6f
                            ? 0.05f * p * (1f - (r - 2.5f) / 3.5f) * Mth.m_14031_(r * 9f) : 0;
                    yield set(-1.62f - 0.12f * f + jit, 0.25f, -0.05f);
                }
                case "leftArm" -> set(0.45f, 0.1f, -0.15f);
                case "body" -> set(-0.2f - 0.04f * f, 0.36f + 0.06f * f, 0);
                default -> false;
            };
            case BEND -> switch (bone) {
                case "rightArm" -> set(0, -0.05f, 0);
                case "body" -> set(0, 0.12f, 0);
                case "leftArm" -> set(0, -1.2f, 0);
                default -> false;
            };
            case POSITION -> switch (bone) {
                // Full power pushes the fist forward to z -3.0, against -1.5 at zero power.
                case "rightArm" -> set(-5f, 2f, -1.5f - 1.5f * p);
                // the body drop follows its own curve (PunchLegs24.punchDrop)
                case "body" -> set(0, -PunchLegs24.punchDrop(p), -(0.15f + 0.3f * p));
                default -> false;
            };
            default -> false;
        };
    }
}
