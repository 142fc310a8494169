package dev.brivilia.ironman43.flight.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Frame-rate-independent smoothing of the flight pose on the client.
 *
 * Per-dof springs follow the tick-interpolated target pose; on top of that come
 * follower-spring trailing of arms and legs, acceleration lean, eased bob,
 * a filtered heading lead and an inertial swing. On first use, during a
 * cinematic and after a large time gap the springs snap to the sampled pose.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronFlightSmooth46 {
    static final int N = 29;

    // ───────────────────── tunables ─────────────────────
    static final float W_BODY = 9f, W_HEAD = 11f;
    static final float W_ARM = 7.5f, W_LEG = 6.5f;

    /** Follower arm spring stiffness. */
    static final float W_ARM_FOLLOW = 7.5f;
    /** Follower leg spring stiffness. */
    static final float W_LEG_FOLLOW = 6.0f;

    static final float ARM_TRAIL = 0.60f, LEG_TRAIL = 0.85f, TRAIL_MAX = 20f;
    static final float ZETA_FOLLOW = 0.6f;

    /** Inertial swing spring stiffness. */
    static final float W_SWING = 6.5f;
    /** Inertial swing damping ratio. */
    static final float ZETA_SWING = 0.5f;
    /** Yaw-rate pull scale. */
    static final float KC = 1.3f;
    static final float SWING_MAX = 22f;
    static final float ARM_SWING = 0.70f;
    /** Prone blend pitch range. */
    static final float PRONE0 = 30f, PRONE1 = 70f;

    static final float W_YAW = 12f, YAW_MAX = 30f;
    static final float ACCEL_GAIN = 45f, ACCEL_MAX = 8f;
    static final float W_ACCEL = 6f;
    /** Lower body pitch cap for forward acceleration lean. */
    static final float LEAN_PRONE = -82f;

    static final float W_IN = 14f, W_IN_QUICK = 30f, W_OUT = 9f;
    static final float BOB_TAU = 0.25f;

    /** Largest frame step in seconds. */
    static final float DT_MAX = 0.1f;

    /** Time gaps (in ticks) above this snap the springs to the sampled pose. */
    static final double GAP_TICKS = 5.0;

    // ───────────────────── per-dof group and stiffness tables ─────────────────────
    static final float[] W = new float[N];
    static final int[] GROUP = new int[N];

    static {
        // Indices 0..4 and 28 are body, 5..9 head, 10..19 arms and 20..27 legs.
        for (int i = 0; i < N; i++) {
            int g;
            if (i >= 10 && i <= 19) g = 2;                    // arms
            else if (i >= 20 && i <= 27) g = 3;               // legs
            else if (i >= 5 && i <= 9) g = 1;                 // head
            else g = 0;                                       // body
            GROUP[i] = g;
            W[i] = g == 0 ? W_BODY : g == 1 ? W_HEAD : g == 2 ? W_ARM : W_LEG;
        }
    }

    // ───────────────────── shared frame epoch (set by {@link #ironSmoothFrame46}) ─────────────────────
    /** Incremented by {@link #ironSmoothFrame46} at RenderTickEvent.START;
     * each filter advances springs once per epoch, memoising the result. */
    static long frameSeq = 0L;
    static float framePartial = 0f;

    // ───────────────────── instance springs ─────────────────────
    final float[] x = new float[N], v = new float[N], out = new float[N];

    // follower spring states
    float armP, armPv, armR, armRv, legP, legPv, legR, legRv;      // per-joint follower springs
    float trail;                                                      // airborne trail blend
    float w, wv;                                                      // composite weight + velocity
    float bob;                                                        // eased bob offset
    float yaw, yawV, yawOff;                                          // slow-turn-filtered heading
    float headLead, aimFree = 1f;                                     // look lead + aim-free blend
    float accelLean, accelLeanV;                                      // forward acceleration lean spring
    float swU, swV, swBody, swYawLast; boolean swInit;               // inertial-swing spring + body/yaw buffer
    float swing;                                                      // emitted signed swing spread

    boolean init = false;
    long frame = Long.MIN_VALUE;        // last frame-epoch this instance advanced in (memo)
    double t = Double.NaN;              // last evaluation time

    // ───────────────────── QA readouts ─────────────────────
    public static float qaA, qaB, qaC;
    public static long qaFrames, qaPassed;
    public static float qaMaxStep, qaSwing, qaSwingMax;
    public static String qaSummary = "";

    // ───────────────────── shared epoch driver ─────────────────────
    /**
     * Advance the shared filter epoch ONCE per frame, before any slot filter pulls.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ironSmoothFrame46(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            // HIGHEST priority lets the epoch move before other render-tick handlers in this frame
            // pull a filter. frameSeq is static, so all instances share it.
            frameSeq++;
            framePartial = e.renderTickTime;
        }
    }

    // ───────────────────── math helpers ─────────────────────
    /**
     * Smooth tanh soft saturation; max and small-x slope are both preserved.
     */
    static float soft(float x, float max) {
        // For max > 0 the result is strictly within ±max with slope 1 near zero. For example,
        // soft(20, 20) ≈ 15.2.
        return max * (float) Math.tanh(x / max);
    }

    /**
     * One closed-form critically-damped spring step toward g, held over dt.
     * Stable at any dt.
     */
    static float step(float x, float v, float g, float w, float dt, float[] vOut, int i) {
        // Closed-form critically damped solution x(t) = g + (y + a·t)·e^(-w·t) with a = v + w·y.
        // With dt = 0, e = 1, so x and v come back unchanged; frames with no elapsed time leave
        // every spring still.
        float y = x - g, e = (float) Math.exp(-w * dt), a = v + w * y;
        vOut[i] = (v - w * a * dt) * e;
        return g + (y + a * dt) * e;
    }

    /**
     * Damped spring integrated with fixed sub-steps (about 240 per second).
     */
    static float swingStep(float x, float v, float g, float w, float zeta, float dt, float[] vOut, int i) {
        // Sub-steps are ceil(dt·240), at least one. For dt = 0.1 that is 24 steps of about 0.0042
        // s; for dt = 0 it is one step of length 0, so nothing moves.
        int n = Math.max(1, (int) Math.ceil(dt * 240.0f));
        float h = dt / n;
        for (int k = 0; k < n; k++) {
            float a = -w * w * (x - g) - 2 * zeta * w * v;
            v += a * h;
            x += v * h;
        }
        vOut[i] = v;
        return x;
    }

    /**
     * Stiffness multiplier by flight state.
     */
    static float factor(IronFlightVis43 s, double now) {
        return switch (s.state) {
            case 1, 2 -> 2.2f;
            case 8 -> 1.15f;
            case 13 -> 1.5f;
            // now is in ticks, so the stiffer value lasts 3 ticks after landAt.
            case 14 -> (now - s.landAt) < 3.0 ? 3.2f : 1.3f;
            default -> 1.0f;
        };
    }

    /**
     * Target bob offset by flight state.
     */
    static float bobOf(IronFlightVis43 s) {
        return switch (s.state) {
            case 3 -> 1.0f;
            case 4 -> 0.25f;
            case 5, 9 -> 0.6f;
            default -> 0f;
        };
    }

    /**
     * True while a cinematic for this entity runs without an end time; the pose
     * then tracks the samples directly instead of being smoothed.
     */
    static boolean cinematic(IronFlightVis43 s) {
        IronCine43.CineState c = IronCine43.ALL.get(s.id);
        return c != null && c.endAt == Long.MIN_VALUE;
    }

    // ───────────────────── evaluation ─────────────────────

    /**
     * Produce the replacement 29-array pose for one frame.
     *
     * @param s       the sample
     * @param p       the wearer
     * @param partial frame partial-tick
     * @param dst     buffer to fill with the final pose
     */
    void pose(IronFlightVis43 s, AbstractClientPlayer p, float partial, float[] dst) {
        advance(s, p, partial);
        System.arraycopy(out, 0, dst, 0, N);
    }

    /**
     * Smooth visibility weight only.
     */
    float weight(IronFlightVis43 s, AbstractClientPlayer p, float partial) {
        advance(s, p, partial);
        return Mth.m_14036_(w, 0f, 1f);
    }

    /**
     * Whether the filter is engaged this frame (should the hook run at all).
     */
    boolean active(IronFlightVis43 s) {
        // The 0.002 matches the snap threshold in step 5, so a fade-out still runs after both
        // sample weights reach zero.
        return s.weight > 0f || s.oldWeight > 0f || w > 0.002f;
    }

    /**
     * Advance the springs once per frame epoch.
     */
    void advance(IronFlightVis43 s, AbstractClientPlayer p, float partial) {
        // Memoised per shared frame epoch.
        long seq = frameSeq;
        // pose(), weight() and any other caller in the same frame share one advance. The init
        // check makes sure the first call always seeds the springs.
        if (seq == frame && init) return;
        frame = seq;
        // Before the first render tick the caller's partial is used.
        float pt = seq == 0L ? partial : framePartial;

        double now = IronFlightVis43.time(pt);
        // A tick gap is an interpolator reset, not dt: snap and refill history.
        boolean gap = !Double.isNaN(t) && Math.abs(now - t) > GAP_TICKS;
        // now is in ticks, so dividing by 20 gives seconds: a 1-tick gap gives dt = 0.05. Time
        // running backwards clamps to 0; gaps between 2 and 5 ticks are capped at DT_MAX.
        float dt = (Double.isNaN(t) || gap) ? 0f : (float) Mth.m_14008_((now - t) / 20.0, 0.0, DT_MAX);
        t = now;
        float head = Mth.m_14189_(pt, p.f_20886_, p.f_20885_);

        boolean cine = cinematic(s);

        if (cine) {
            // This writes into the sample's own target arrays, so springs stepped after the
            // cinematic pull toward cur until these arrays are written again.
            System.arraycopy(s.cur, 0, s.target, 0, N);        // pin the input → g = cur exactly
            System.arraycopy(s.cur, 0, s.oldTarget, 0, N);
        }

        // ---- snap to the sampled pose on first use, during cinematics and after gaps ----
        if (!init || cine || gap) {
            for (int i = 0; i < N; i++) {
                x[i] = Mth.m_14179_(pt, s.old[i], s.cur[i]);
                v[i] = 0f;
                out[i] = x[i];
            }
            w = Mth.m_14179_(pt, s.oldWeight, s.weight);
            wv = 0f;
            // Followers start at rest on the body pitch/roll, so trail offsets start at zero.
            armP = legP = x[0]; armR = legR = x[1];
            legRv = 0f; legPv = 0f; armRv = 0f; armPv = 0f;
            trail = 0f;
            bob = 0f;
            yaw = head; yawV = 0f; yawOff = 0f;
            headLead = 0f;
            // The swing spring is re-seeded on the next smoothed frame.
            swInit = false; swV = 0f;
            swing = 0f;
            init = true;
            // This counts snaps, not smoothed frames.
            qaPassed++;
            qa(s, p, 0f);
            return;
        }

        float f = factor(s, now);
        float lock = s.legLock(now);
        float lastPitch = x[0];

        // ---- 1. per-dof springs toward the tick-interpolated target ----
        float[] vel = v;
        for (int i = 0; i < N; i++) {
            float g = Mth.m_14179_(pt, s.oldTarget[i], s.target[i]);
            float wi = W[i] * f;
            // legLock → stiffer legs, proportional to intensity
            if (lock > 0f && GROUP[i] == 3) wi = Math.max(wi, W_LEG * (1f + 3f * lock));
            x[i] = step(x[i], vel[i], g, wi, dt, vel, i);
        }

        // ---- 2. follower springs ----
        // Four follower springs on body pitch/roll with damping ratio 0.6.
        float[] tmp = new float[1];
        // These are read after step 1, so the followers trail the smoothed body rather than the
        // raw target.
        float bp = x[0], br = x[1];
        armP = swingStep(armP, armPv, bp, W_ARM_FOLLOW * f, ZETA_FOLLOW, dt, tmp, 0); armPv = tmp[0];
        armR = swingStep(armR, armRv, br, W_ARM_FOLLOW * f, ZETA_FOLLOW, dt, tmp, 0); armRv = tmp[0];
        legP = swingStep(legP, legPv, bp, W_LEG_FOLLOW * f, ZETA_FOLLOW, dt, tmp, 0); legPv = tmp[0];
        legR = swingStep(legR, legRv, br, W_LEG_FOLLOW * f, ZETA_FOLLOW, dt, tmp, 0); legRv = tmp[0];

        // ---- 3. airborne trail (arms & legs only): state blend, then per-dof lag add ----
        int st = s.state;
        boolean air =
            (st >= 3 && st <= 11)
                || st == 12;
        // First-order ease with a 0.2 s time constant.
        float k = dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / 0.20f);
        trail += ((air ? 1f : 0f) - trail) * k;

        // For example, bp - armP = 10 gives soft(6, 20) ≈ 5.8. Roll uses the opposite difference
        // order from pitch.
        float armTrailP = soft((bp - armP) * ARM_TRAIL, TRAIL_MAX) * trail;
        float armTrailR = soft((armR - br) * ARM_TRAIL, TRAIL_MAX) * trail;
        float legTrail = trail * (1f - lock);
        float legTrailP = soft((bp - legP) * LEG_TRAIL, TRAIL_MAX) * legTrail;
        float legTrailR = soft((legR - br) * LEG_TRAIL, TRAIL_MAX) * legTrail;

        // ---- 4. composite: start from the spring layer, then add every additive layer once ----
        System.arraycopy(x, 0, out, 0, N);

        // forward acceleration lean: soft-clipped pitch add from the change in horizontal speed.
        float accel = (float) (s.speedH - s.lastSpeedH);
        // Decreasing speed gives a positive target and increasing speed a negative one. For
        // example, accel 0.1 gives -4.5; anything past ±8 is clamped.
        float leanT = air ? Mth.m_14036_(-accel * ACCEL_GAIN, -ACCEL_MAX, ACCEL_MAX) : 0f;
        accelLean = step(accelLean, accelLeanV, leanT, W_ACCEL, dt, tmp, 0); accelLeanV = tmp[0];
        float lean = accelLean;
        if (lean < 0f) {
            // One-sided asymptote at LEAN_PRONE preserves small-forward-accel slope.
            lean = soft(lean, Math.max(0.01f, out[0] - LEAN_PRONE));
        }
        out[0] += lean;

        // Offsets +2 stay inside the arm group (10..19) and the leg group (20..27).
        int LAL = 10, LAR = 15, LLL = 20, LRL = 24;
        out[LAL] += armTrailP; out[LAR] += armTrailP;
        out[LAL + 2] += armTrailR; out[LAR + 2] += armTrailR;
        out[LLL] += legTrailP; out[LRL] += legTrailP;
        out[LLL + 2] += legTrailR; out[LRL + 2] += legTrailR;

        // ---- 5. weight: spring toward 0 or 1, clamped at the ends ----
        float wTarget = st == 0 ? 0f : 1f;
        boolean quick = st == 1
            || st == 2
            || st == 14;
        float ww = wTarget > w ? (quick ? W_IN_QUICK : W_IN) : W_OUT;
        w = step(w, wv, wTarget, ww, dt, tmp, 0); wv = tmp[0];
        // At 1, only velocity pointing back down is kept. Below 0.002, w snaps to 0 only while
        // fading out; while rising from zero it is left alone.
        if (w > 1f) { w = 1f; wv = Math.min(0f, wv); }
        else if (w < 0.002f) {
            if (wTarget == 0f) { w = 0f; wv = 0f; }
        }

        // ---- 6. vertical bob eased toward the state's target ----
        float kb = dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / BOB_TAU);
        bob += (bobOf(s) - bob) * kb;

        // ---- 7. horizontal look lead: filtered heading offset, scaled by the
        // aim-free blend and the trail ----
        boolean aiming = s.armTaken[0] || s.armTaken[1]
            || st != 6 && st != 7 && st != 11;
        aimFree += ((aiming ? 0f : 1f) - aimFree) * (dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / 0.12f));
        float off = Mth.m_14177_(yaw - head);
        off = step(off, yawV, 0f, W_YAW, dt, tmp, 0); yawV = tmp[0];
        // The wrapped offset is bounded, so yaw never trails head by more than 60 degrees.
        off = Mth.m_14036_(off, -60f, 60f);
        yaw = head + off;
        yawOff = soft(off, YAW_MAX) * aimFree * trail;   // scaled down outside airborne states (trail)
        headLead = -yawOff;

        // ---- 8. inertial swing: a spring trailing body yaw, pulled by speed times yaw rate;
        //     zero when not moving, settles when turns end. ----
        float dtb = swInit ? Mth.m_14177_(yaw - swYawLast) : 0f; swYawLast = yaw;   // yaw change this frame
        if (!swInit) { swBody = yaw; swU = yaw; swV = 0f; swInit = true; }
        float swYawRate0 = swBody;
        swBody += dtb;
        float wdot = dt > 0f ? dtb / dt : 0f;
        // For example, speedH 1 and yawRate 10 give a pull of -13. Outside airborne states, trail
        // scales it toward 0.
        float pull = Mth.m_14036_(-KC * (float) s.speedH * s.yawRate, -SWING_MAX, SWING_MAX) * trail;
        if (dt > 0f) {
            int n = Math.max(1, (int) Math.ceil(dt * 240.0f));
            float wn = W_SWING * W_SWING, cn = 2f * ZETA_SWING * W_SWING;
            float h = dt / n, u = swU, uv = swV;
            for (int i = 1; i <= n; i++) {
                // The body reference is ramped linearly from its value at frame start to its value
                // at frame end across the sub-steps, rather than jumping once.
                float b = swYawRate0 + dtb * i / n;
                // Damping acts on velocity relative to the body's yaw rate. In a steady turn u
                // settles at b + pull, so the emitted swing tends to pull; with no turn and no
                // pull it decays to 0.
                float a = -wn * (u - b - pull) - cn * (uv - wdot);
                uv += a * h;
                u += uv * h;
            }
            swU = u; swV = uv;
        }
        // Prone blend from body pitch.
        float pr = Mth.m_14036_((-bp - PRONE0) / (PRONE1 - PRONE0), 0f, 1f);
        pr = pr * pr * (3f - 2f * pr);                    // smoothstep pitch-down prone weight
        swing = soft(swU - swBody, SWING_MAX) * pr * trail;
        out[LAL + 2] += ARM_SWING * swing;                // arm swing
        out[LAR + 2] += ARM_SWING * swing;
        out[LLL + 2] += swing * (1f - lock);              // legLock zeroes leg swing
        out[LRL + 2] += swing * (1f - lock);

        qaFrames++;
        qa(s, p, Math.abs(x[0] - lastPitch));
    }

    /**
     * Heading lag from the look-lead filter; {@link #advance} must run first for this frame.
     */
    float yawLag() {
        return yawOff;
    }

    /**
     * Publishes QA readouts for the local player.
     */
    void qa(IronFlightVis43 s, AbstractClientPlayer p, float pitchStep) {
        // Only the local player's filter writes the static readouts.
        if (p != Minecraft.m_91087_().f_91074_) return;
        qaA = out[0];
        qaB = out[1];
        qaC = w;
        qaMaxStep = Math.max(qaMaxStep, pitchStep);
        qaSwing = swing;
        qaSwingMax = Math.max(qaSwingMax, Math.abs(swing));
        qaSummary = String.format(Locale.ROOT,
            "frames %d passed %d maxPitchStep %.2f yawLag %.1f bob %.2f trail %.2f "
                + "swing %.1f maxSwing %.1f",
            qaFrames, qaPassed, qaMaxStep, yawOff, bob, trail, swing, qaSwingMax);
    }
}
