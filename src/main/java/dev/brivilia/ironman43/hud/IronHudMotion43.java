package dev.brivilia.ironman43.hud;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.joml.Matrix4f;

/**
 * Visor motion: damped springs driven by the look rate, strafing and vertical motion, plus a walk
 * bob and a flight sway, combined into a capped offset and roll. Each HUD layer gets its own
 * matrix, moved by that offset scaled with the layer's depth.
 */
public final class IronHudMotion43 {

    private IronHudMotion43() {}

    // Layer indices into DEPTH and MATS.
    static final int FIXED = 0, AIM = 1, SIDE = 2, TAPES = 3, ALERTS = 4, TOP = 5;

    // Tuning constants.
    static final float LAG = 2.40f, LAG_RATE = 220f, LAG_PITCH = 0.8f, LOOK_W = 10.5f, LOOK_Z = 0.55f;
    static final float DRAG_SIDE = 1.6f, SIDE_SPEED = 5f;
    static final float DRAG_UP = 1.3f, UP_SPEED = 9f;
    static final float LEAN = 0.35f;
    static final float BODY_W = 7f, BODY_Z = 0.62f;
    static final float BOB_DIP = 1.25f, BOB_SWAY = 0.5f, BOB_ROLL = 0.20f;
    static final float RUN = 1.35f, SWAY = 0.45f, SWAY_FAST = 0.35f, SWAY_ROLL = 0.18f;
    static final float BANK = 1.6f, BANK_RATE = 170f, TILT_W = 6.5f, TILT_Z = 0.75f;
    static final float MAX = 3.4f, MAX_TILT = 1.9f;

    /** Per-layer depth factor; layers at depth 0 stay on the base matrix. */
    static final float[] DEPTH = {0f, 0f, 1f, 0.7f, 0.8f, 0.55f};
    /** One matrix per layer, rebuilt from the base every frame. */
    static final Matrix4f[] MATS = {new Matrix4f(), new Matrix4f(), new Matrix4f(),
                                    new Matrix4f(), new Matrix4f(), new Matrix4f()};

    /**
     * With dt about 1/60 s, this gives roughly 8 substeps per frame.
     */
    static final float STEP = 1f / 480f;
    /**
     * Five springs stored as (position, velocity) pairs: a spring's index holds its position and
     * index + 1 holds its velocity.
     */
    static final float[] ST = new float[10];
    static final int LOOK_X = 0, LOOK_Y = 2, BODY_X = 4, BODY_Y = 6, TILT = 8;

    static float yawRate, pitchRate;
    static float lastYaw, lastPitch, gate, flight;
    static double swayT;
    /**
     * A value of 0 means no frame has run yet, which forces a reset.
     */
    private static long lastNanos;
    static float offX, offY, tilt;

    public static long frames, resets;
    public static float lastX, lastY, lastRoll, lastGate;
    public static float lastLookX, lastLookY, lastBodyX, lastBodyY;
    public static float lastBobX, lastBobY, lastSwayX, lastSwayY, lastBank;
    public static float lastYawRate, lastPitchRate;
    public static float peakOffset, peakRoll;
    /** Frames in which the fixed or aim layer matrix differs from the base. */
    public static long aimMoved;

    /**
     * Rebuilds all layer matrices for this frame. dt is the frame time in seconds, s the screen
     * scale of the offsets, boot 0 to 1 the opening fade.
     */
    static void frame(Minecraft mc, LocalPlayer p, float partial, float dt, Matrix4f base,
                      int w, int h, float s, float boot, boolean flying) {
        long now = System.nanoTime();
        float yaw = p.m_5675_(partial), pitch = p.m_5686_(partial);
        // A gap of more than 0.3 s resyncs instead of integrating the whole jump.
        if (lastNanos == 0 || now - lastNanos > 300_000_000L) reset(yaw, pitch);
        lastNanos = now;
        // Wrapping keeps a crossing of the ±180° seam small: 179 to -179 gives -358, which wraps
        // to 2.
        float dYaw = wrap(yaw - lastYaw), dPitch = pitch - lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;
        // Turns this large in one frame are teleports, not mouse drags.
        if (Math.abs(dYaw) > 120f || Math.abs(dPitch) > 90f) { reset(yaw, pitch); dYaw = 0f; dPitch = 0f; }
        // Motion only while no screen is open and the game is not paused.
        boolean live = mc.f_91080_ == null && !mc.m_91104_();

        // Player motion in blocks per second: the last tick's displacement times the tick rate.
        // Teleport-sized jumps count as no motion.
        double mx = (p.m_20185_() - p.f_19854_) * 20.0;
        double my = (p.m_20186_() - p.f_19855_) * 20.0;
        double mz = (p.m_20189_() - p.f_19856_) * 20.0;
        // 10,000 is 100 blocks per second, squared.
        if (mx * mx + my * my + mz * mz > 10_000.0) { mx = 0; my = 0; mz = 0; }
        double yr = Math.toRadians(yaw);
        boolean strafing = p.f_108618_ != null && Math.abs(p.f_108618_.f_108566_) > 0.05f;
        // This is the velocity's component across the view direction. For example, at yaw 0 with
        // mx = 2, side = -2.
        float side = strafing ? (float) (-mx * Math.cos(yr) - mz * Math.sin(yr)) : 0f;
        float speed = (float) Math.sqrt(mx * mx + my * my + mz * mz);
        float wd = p.f_19787_ + (p.f_19787_ - p.f_19867_) * partial;
        // The bob value is normalized so that 0.1 or more counts as full, and it is scaled by RUN
        // while sprinting.
        float bob = clamp((p.f_36099_ + (p.f_36100_ - p.f_36099_) * partial) / 0.1f, 0f, 1f)
                * (p.m_20142_() ? RUN : 1f);

        advance(dt, s, dYaw, dPitch, side, (float) my, speed, wd, bob, p.m_20096_(), flying, live);

        // Smoothstep fade-in while booting.
        float k = boot >= 1f ? 1f : boot * boot * (3f - 2f * boot);
        offX *= k;
        offY *= k;
        tilt *= k;
        build(base, w, h);

        frames++;
        lastX = offX;
        lastY = offY;
        lastRoll = tilt;
        lastGate = gate;
        peakOffset = Math.max(peakOffset, (float) Math.sqrt(offX * offX + offY * offY));
        peakRoll = Math.max(peakRoll, Math.abs(tilt));
        if (!MATS[AIM].equals(base) || !MATS[FIXED].equals(base))
            aimMoved++;
    }

    /** Steps the springs by dt and combines them with bob and sway into offX, offY and tilt.
     *  Pure state, no Minecraft calls. */
    static void advance(float dt, float s, float dYaw, float dPitch, float side, float up,
                        float speed, float wd, float bob, boolean ground, boolean flying,
                        boolean live) {
        // gate fades motion in over about 0.08 s. reset() zeroes it, so motion also fades back in
        // after every resync.
        gate += ((live ? 1f : 0f) - gate) * ease(dt, 0.08f);
        flight += ((flying ? 1f : 0f) - flight) * ease(dt, 0.35f);
        float on = live ? 1f : 0f;

        // Turn rates in degrees per second; a near-zero dt keeps the previous rate.
        float uYaw = dt > 0.0001f ? dYaw / dt : yawRate;
        float uPitch = dt > 0.0001f ? dPitch / dt : pitchRate;

        // Integrate in equal substeps no longer than STEP.
        int n = Math.max(1, (int) Math.ceil(dt / STEP));
        float h = dt / n;
        // The smoothing factor is computed per substep, so the rate smoothing keeps its 35 ms time
        // constant whatever the substep count.
        float f = ease(h, 0.035f);
        // tanh saturates the drag: a 5 blocks/s strafe gives tanh(1) = 0.76 of full strength.
        float dragX = -DRAG_SIDE * s * tanh(side / SIDE_SPEED) * on;
        float dragY = DRAG_UP * s * tanh(up / UP_SPEED) * on;
        float lean = ground ? LEAN * tanh(side / SIDE_SPEED) : 0f;
        for (int i = 0; i < n; i++) {
            yawRate += (uYaw - yawRate) * f;
            pitchRate += (uPitch - pitchRate) * f;
            step(LOOK_X, -LAG * s * tanh(yawRate / LAG_RATE) * on, LOOK_W, LOOK_Z, h);
            step(LOOK_Y, -LAG * LAG_PITCH * s * tanh(pitchRate / LAG_RATE) * on, LOOK_W, LOOK_Z, h);
            step(BODY_X, dragX, BODY_W, BODY_Z, h);
            step(BODY_Y, dragY, BODY_W, BODY_Z, h);
            // Banking follows the turn rate only in flight, scaled by flight; ground lean is added
            // on top.
            step(TILT, (BANK * tanh(yawRate / BANK_RATE) * flight + lean) * on, TILT_W, TILT_Z, h);
        }

        float ph = wd * (float) Math.PI;
        float sn = (float) Math.sin(ph);
        float b = bob * (1f - flight);
        float bobX = BOB_SWAY * s * b * sn;
        // 0.63662 = 2/π, the mean of |cos|, so the dip averages to zero over each step.
        float bobY = -BOB_DIP * s * b * (Math.abs((float) Math.cos(ph)) - 0.63662f);
        float bobR = BOB_ROLL * b * sn;

        swayT += dt;
        double t = swayT;
        // The fast part of the sway grows from 4 to 30 blocks/s; at 17 blocks/s it is half added.
        float a = (SWAY + SWAY_FAST * clamp((speed - 4f) / 26f, 0f, 1f)) * s * flight;
        // Two sines at unrelated rates keep the sway from showing a short repeating loop.
        float swX = a * (float) (0.65 * Math.sin(0.83 * t) + 0.35 * Math.sin(1.91 * t + 1.3));
        float swY = a * 0.8f * (float) (0.6 * Math.sin(1.07 * t + 0.5) + 0.4 * Math.sin(2.33 * t + 2.1));
        float swR = SWAY_ROLL * flight * (float) Math.sin(0.61 * t + 0.9);

        float x = ST[LOOK_X] + ST[BODY_X] + bobX + swX;
        float y = ST[LOOK_Y] + ST[BODY_Y] + bobY + swY;
        float len = (float) Math.sqrt(x * x + y * y);
        // The cap acts on the length, so the direction is kept. With s = 1, the cap is 3.4 and the
        // knee 2.04; a length of 3 becomes about 2.87.
        if (len > 1e-6f) { float k = soft(len, MAX * s) / len; x *= k; y *= k; }
        // gate scales the result after the cap, so a fading gate shrinks even capped offsets.
        offX = x * gate;
        offY = y * gate;
        tilt = soft(ST[TILT] + bobR + swR, MAX_TILT) * gate;

        lastLookX = ST[LOOK_X];
        lastLookY = ST[LOOK_Y];
        lastBodyX = ST[BODY_X];
        lastBodyY = ST[BODY_Y];
        lastBobX = bobX;
        lastBobY = bobY;
        lastSwayX = swX;
        lastSwayY = swY;
        lastBank = ST[TILT];
        lastYawRate = yawRate;
        lastPitchRate = pitchRate;
    }

    /** Clears the spring state and rates and resyncs the reference angles. */
    static void reset(float yaw, float pitch) {
        Arrays.fill(ST, 0f);
        yawRate = 0f;
        pitchRate = 0f;
        lastYaw = yaw;
        lastPitch = pitch;
        gate = 0f;
        resets++;
    }

    /** Semi-implicit Euler for a damped spring: v += [w^2 (target - x) - 2 z w v] h, x += v h. */
    static void step(int i, float target, float w, float z, float h) {
        // The velocity is updated first and the position then uses the new velocity (semi-implicit
        // Euler).
        float v = ST[i + 1] + (w * w * (target - ST[i]) - 2f * z * w * ST[i + 1]) * h;
        ST[i + 1] = v;
        ST[i] += v * h;
    }

    /** Sets every layer matrix from the base: layers with depth move by the offset scaled by
     *  their depth and roll about the screen center. */
    static void build(Matrix4f base, int w, int h) {
        float cx = w * 0.5f, cy = h * 0.5f;
        float r = (float) Math.toRadians(tilt);
        // With no motion every layer is just the base matrix.
        boolean still = offX == 0f && offY == 0f && tilt == 0f;
        for (int i = 0; i < MATS.length; i++) {
            float d = DEPTH[i];
            // Every matrix restarts from base, so offsets never build up across frames.
            Matrix4f m = MATS[i].set(base);
            // Depth 0 layers (FIXED and AIM) are always exactly the base matrix.
            if (d > 0f && !still)
                m.translate(cx + offX * d, cy + offY * d, 0f).rotateZ(r).translate(-cx, -cy, 0f);
        }
    }

    /** Binds one layer's matrix to the pen and flags whether it is the identity. */
    static void use(IronHud43.Pen pen, int layer) {
        Matrix4f m = MATS[layer];
        pen.m = m;
        // The identity flag lets quad drawing skip the matrix transform.
        pen.ident = (m.properties() & org.joml.Matrix4fc.PROPERTY_IDENTITY) != 0;
    }

    static Matrix4f matrix(int layer) { return MATS[layer]; }

    /** Linear through 60% of cap, then a smooth tanh into it: drifts, never a wall. */
    static float soft(float x, float max) {
        float a = Math.abs(x);
        float knee = 0.6f * max;
        // tanh has slope 1 at 0, so the curve joins the linear part without a kink and only
        // approaches max. Example: max 1, x 0.9 gives 0.6 + 0.4 * tanh(0.75) = 0.85.
        if (a <= knee) return x;
        float r = max - knee;
        return Math.copySign(knee + r * tanh((a - knee) / r), x);
    }

    /** Exponential smoothing factor for time constant tau in seconds; a non-positive dt gives 0. */
    static float ease(float dt, float tau) { return dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / tau); }
    static float tanh(float x) { return (float) Math.tanh(x); }
    static float clamp(float x, float lo, float hi) { return x < lo ? lo : x > hi ? hi : x; }
    /**
     * The result lies in [-180, 180). Java's % keeps the sign: -350 % 360 = -350, which then
     * becomes 10.
     */
    static float wrap(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
