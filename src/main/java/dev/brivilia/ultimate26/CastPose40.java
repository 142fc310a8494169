/*
 * Computes one body pose per call from an animation age, plus scalar curves (weight, glow, flare)
 * for the same timeline. compute first mixes the ground and air curl presets by the air factor and
 * eases that mix in from NEUTRAL with curl(age). It then blends the result toward the mixed psi
 * pose with burst(age). On top of that it adds sine wobble before the burst, drift and vibration
 * while held, and a short kick around RELEASE. compute reuses three static scratch frames, so each
 * call overwrites them before it writes dst.
 */
package dev.brivilia.ultimate26;

/**
 * 캐스트 동작의 단계별 포즈(웅크림 → 폭발 → 유지 → 해제)와 보조 곡선.
 */
public final class CastPose40 {

    /**
     * Timeline marks in the same units as age: the curl completes at 16, the burst runs 55–62, the
     * release is at 100, and weight fades out over 102–120.
     */
    public static final float CURL_IN      = 16f;
    public static final float BURST_START  = 55f;
    public static final float BURST_END    = 62f;
    public static final float RELEASE      = 100f;
    public static final float OUT_START    = 102f;
    public static final float OUT_END      = 120f;

    /**
     * Radian offsets added to the arm angles in the psi presets, giving arm Z = HALF_PI + 0.60 ≈
     * 2.17 and bend = -HALF_PI + 0.80 ≈ -0.77.
     */
    public static final float PSI_ELEVATION = 0.60f;
    public static final float PSI_SPLAY     = 0.20f;

    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /** 포즈 한 장: 몸통/위치/굽힘과 머리, 팔다리의 회전 및 굽힘 값. */
    public static final class Frame {
        public float bodyX, bodyY, bodyZ, posX, posY, posZ;
        public float bend, headX, headY, headZ;
        public float armRX, armRY, armRZ, armRBend;
        public float armLX, armLY, armLZ, armLBend;
        public float legRX, legRY, legRZ, legRBend;
        public float legLX, legLY, legLZ, legLBend;

        public void set(Frame o) {
            bodyX = o.bodyX; bodyY = o.bodyY; bodyZ = o.bodyZ; posX = o.posX; posY = o.posY; posZ = o.posZ;
            bend = o.bend; headX = o.headX; headY = o.headY; headZ = o.headZ;
            armRX = o.armRX; armRY = o.armRY; armRZ = o.armRZ; armRBend = o.armRBend;
            armLX = o.armLX; armLY = o.armLY; armLZ = o.armLZ; armLBend = o.armLBend;
            legRX = o.legRX; legRY = o.legRY; legRZ = o.legRZ; legRBend = o.legRBend;
            legLX = o.legLX; legLY = o.legLY; legLZ = o.legLZ; legLBend = o.legLBend;
        }

        /**
         * t is not clamped, so t outside 0..1 extrapolates past a or b. Each field reads only its
         * own counterparts in a and b, so passing this as a or b still gives the per-field result.
         */
        public void lerp(Frame a, Frame b, float t) {
            bodyX = a.bodyX + (b.bodyX - a.bodyX) * t; bodyY = a.bodyY + (b.bodyY - a.bodyY) * t; bodyZ = a.bodyZ + (b.bodyZ - a.bodyZ) * t;
            posX = a.posX + (b.posX - a.posX) * t; posY = a.posY + (b.posY - a.posY) * t; posZ = a.posZ + (b.posZ - a.posZ) * t;
            bend = a.bend + (b.bend - a.bend) * t; headX = a.headX + (b.headX - a.headX) * t; headY = a.headY + (b.headY - a.headY) * t; headZ = a.headZ + (b.headZ - a.headZ) * t;
            armRX = a.armRX + (b.armRX - a.armRX) * t; armRY = a.armRY + (b.armRY - a.armRY) * t; armRZ = a.armRZ + (b.armRZ - a.armRZ) * t; armRBend = a.armRBend + (b.armRBend - a.armRBend) * t;
            armLX = a.armLX + (b.armLX - a.armLX) * t; armLY = a.armLY + (b.armLY - a.armLY) * t; armLZ = a.armLZ + (b.armLZ - a.armLZ) * t; armLBend = a.armLBend + (b.armLBend - a.armLBend) * t;
            legRX = a.legRX + (b.legRX - a.legRX) * t; legRY = a.legRY + (b.legRY - a.legRY) * t; legRZ = a.legRZ + (b.legRZ - a.legRZ) * t; legRBend = a.legRBend + (b.legRBend - a.legRBend) * t;
            legLX = a.legLX + (b.legLX - a.legLX) * t; legLY = a.legLY + (b.legLY - a.legLY) * t; legLZ = a.legLZ + (b.legLZ - a.legLZ) * t; legLBend = a.legLBend + (b.legLBend - a.legLBend) * t;
        }
    }

    /**
     * All fields stay zero, so it is the rest pose that the curl eases in from.
     */
    static final Frame NEUTRAL = new Frame();

    static final Frame AIR_CURL = new Frame();
    static final Frame GROUND_CURL = new Frame();
    static final Frame AIR_PSI = new Frame();
    static final Frame GROUND_PSI = new Frame();

    static {
        // Air curl: the arms are mirrored, with Y and Z signs flipped between right and left, and
        // the legs are drawn up with large bends.
        Frame s = AIR_CURL;
        s.bodyX = -0.26f; s.posY = -0.12f; s.bend = 0.74f; s.headX = 0.46f;
        s.armRX = -0.86f; s.armRY = -0.5f; s.armRZ = -0.14f; s.armRBend = -1.88f;
        s.armLX = -0.86f; s.armLY = 0.5f; s.armLZ = 0.14f; s.armLBend = -1.88f;
        s.legRX = -1.72f; s.legRZ = 0.07f; s.legRBend = 2.20f;
        s.legLX = -1.62f; s.legLZ = -0.07f; s.legLBend = 2.25f;

        // Starts as a copy of AIR_CURL so the arms are shared, then overrides the body, position
        // and legs for the grounded stance.
        s = GROUND_CURL; s.set(AIR_CURL);
        s.bodyX = -0.07f; s.posY = -0.33f; s.posZ = 0.05f; s.bend = 0.68f; s.headX = 0.36f;
        s.legRX = -1.20f; s.legRY = 0.22f; s.legRZ = 0.17f; s.legRBend = 2.00f;
        s.legLX = -1.20f; s.legLY = -0.22f; s.legLZ = -0.17f; s.legLBend = 2.00f;

        s = AIR_PSI;
        s.bodyX = 0.04f; s.bend = -0.22f; s.headX = -0.56f;
        s.armRX = 0.0f; s.armRY = HALF_PI; s.armRZ = HALF_PI + PSI_ELEVATION; s.armRBend = -HALF_PI + PSI_ELEVATION + PSI_SPLAY;
        s.armLX = 0.0f; s.armLY = -HALF_PI; s.armLZ = -(HALF_PI + PSI_ELEVATION); s.armLBend = -HALF_PI + PSI_ELEVATION + PSI_SPLAY;
        s.legRX = 0.10f; s.legRZ = 0.10f; s.legRBend = 0.14f;
        s.legLX = -0.05f; s.legLZ = -0.10f; s.legLBend = 0.22f;

        // Copies AIR_PSI, keeping the arm spread, and only flattens the body, head and legs.
        s = GROUND_PSI; s.set(AIR_PSI);
        s.bodyX = 0.0f; s.bend = -0.20f; s.headX = -0.52f;
        s.legRX = 0.0f; s.legRZ = 0.15f; s.legRBend = 0.06f;
        s.legLX = 0.0f; s.legLZ = -0.15f; s.legLBend = 0.06f;
    }

    /**
     * Scratch frames for compute's intermediate blends, reused on every call.
     */
    private static final Frame curlPose = new Frame();
    private static final Frame tightPose = new Frame();
    private static final Frame psiPose = new Frame();

    private CastPose40() {
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Smoothstep on the clamped input: 0.25 gives 0.15625, 0.5 gives 0.5, and the slope is zero at
     * both ends.
     */
    public static float smooth(float v) {
        v = clamp01(v);
        return v * v * (3f - 2f * v);
    }

    /**
     * Fast start and slow finish: 0.5 gives 1 - 0.125 = 0.875.
     */
    static float easeOutCubic(float v) {
        v = clamp01(v);
        float inv = 1f - v;
        return 1f - inv * inv * inv;
    }

    /**
     * Smooth hump that is 0 at start, 1 at peak and 0 at end, and 0 outside (start, end). It
     * expects start < peak < end.
     */
    static float bump(float t, float start, float peak, float end) {
        if (t <= start || t >= end) return 0f;
        if (t < peak) return smooth((t - start) / (peak - start));
        return 1f - smooth((t - peak) / (end - peak));
    }

    /**
     * Negative age gives 0, age 8 gives 0.875, and age 16 and later gives 1.
     */
    public static float curl(float age) {
        return easeOutCubic(age / CURL_IN);
    }

    /**
     * Between BURST_START and BURST_END, k runs 0..1. For k = 0.5: snap = 1 - 0.125 × 2.5 = 0.6875
     * and jolt = 0.04, giving 0.7275. Near k = 0.8 the sum is about 1.01, so the result briefly
     * overshoots 1 before settling at exactly 1 at k = 1.
     */
    public static float burst(float age) {
        if (age <= BURST_START) return 0f;
        if (age >= BURST_END) return 1f;
        float k = (age - BURST_START) / (BURST_END - BURST_START);
        float inv = 1f - k;
        float snap = 1f - inv * inv * inv * (1f + 3f * k);
        float jolt = 0.08f * (float) Math.sin(Math.PI * k) * k;
        return snap + jolt;
    }

    /**
     * Rises over the first 8 age units and falls between OUT_START and OUT_END. At age 111 both
     * smoothsteps are at their halfway point, so the result is 1 × 0.5 = 0.5.
     */
    public static float weight(float age) {
        return smooth(age / 8f) * (1f - smooth((age - OUT_START) / (OUT_END - OUT_START)));
    }

    /**
     * Builds from age 3 to 55, with the power of 1.35 making the start slower than plain
     * smoothstep, then fades over 101–118.
     */
    public static float glow(float age) {
        float build = clamp01((age - 3f) / 52f);
        build = build * build * (3f - 2f * build);
        build = (float) Math.pow(build, 1.35d);
        build *= 1f - smooth((age - 101f) / 17f);
        return build;
    }

    /**
     * Takes the largest of three parts. The first is a spike from 53.5 that peaks at 58 and ends
     * at 72. The second is a plateau from about 60 to 102 scaled by a breathing factor between
     * 0.35 and 0.55. The third is a release spike peaking at 101 and ending at 116.
     */
    public static float flare(float age) {
        if (age < BURST_START - 1.5f) return 0f;
        float burst = bump(age, BURST_START - 1.5f, BURST_START + 3f, BURST_START + 17f);
        float hold = smooth((age - 60f) / 10f) * (1f - smooth((age - 99f) / 3f));
        float breathe = 0.45f + 0.07f * (float) Math.sin(age * 0.36f)
                + 0.03f * (float) Math.sin(age * 0.93f + 1.7f);
        float release = bump(age, RELEASE - 2f, RELEASE + 1f, OUT_START + 14f);
        return Math.max(Math.max(burst, hold * breathe), release);
    }

    /**
     * air is clamped to 0..1, where 0 selects the ground presets and 1 the air presets. Only the
     * low 8 bits of salt matter, giving a phase of 0 to about 186 that offsets every oscillation.
     */
    public static void compute(float age, float air, int salt, Frame dst) {
        float g = clamp01(air);
        float curlT = curl(age);
        float burstT = burst(age);

        curlPose.lerp(GROUND_CURL, AIR_CURL, g);
        // BURST_START - 16 equals BURST_START - CURL_IN, so tighten grows from 0.90 at age 16 to
        // 1.0 at 55. At age 8 the curl weight is 0.9 × 0.875 = 0.7875.
        float tighten = 0.90f + 0.10f * smooth((age - CURL_IN) / (BURST_START - 16f));
        tightPose.lerp(NEUTRAL, curlPose, tighten * curlT);
        psiPose.lerp(GROUND_PSI, AIR_PSI, g);
        // burstT can slightly exceed 1, which pushes dst a little past the psi pose for a snap.
        dst.lerp(tightPose, psiPose, burstT);

        // Clamped because burst can overshoot; this keeps grip and the tremble cutoff within 0..1.
        float held = clamp01(burstT);
        float phase = (salt & 0xff) * 0.731f;

        // Ramps up from age 10 to 55 and drops to zero once the burst completes.
        float tremble = smooth((age - 10f) / (BURST_START - 10f)) * (1f - held);
        if (tremble > 0f) {
            float amp = 0.017f * tremble;
            float a = (float) Math.sin(age * 1.13f + phase);
            float b = (float) Math.sin(age * 0.71f + phase * 1.7f);
            float c = (float) Math.sin(age * 1.37f + phase * 0.6f);
            dst.armRZ += amp * a;
            dst.armLZ -= amp * b;
            dst.armRX += amp * 0.8f * c;
            dst.armLX += amp * 0.8f * a;
            dst.headX += amp * 0.6f * b;
            dst.bodyZ += amp * 0.35f * c;
            dst.bend += 0.022f * curlT * (float) Math.sin(age * 0.17f + phase);
        }

        if (held > 0f) {
            // Grows from 1 at age 64 to 1.6 at age 100, since 100 - 55 - 9 = 36 = 100 - 64.
            float intensity = 1f + 0.6f * smooth((age - 64f) / (RELEASE - BURST_START - 9f));
            // Holds at the burst level until RELEASE, then fades to zero over the next 6 units.
            float grip = held * (1f - smooth((age - RELEASE) / 6f));
            float drift = (float) Math.sin(age * 0.21f + phase);
            dst.bend -= 0.03f * grip * drift;
            dst.bodyX += 0.012f * grip * drift;
            dst.headX -= 0.02f * grip * drift;

            float v1 = (float) Math.sin(age * 1.05f + phase);
            float v2 = (float) Math.sin(age * 1.61f + phase * 1.3f);
            float amp = 0.011f * grip * intensity;
            dst.armRZ += amp * v1;
            dst.armLZ -= amp * v2;
            dst.armRBend += amp * 0.7f * v2;
            dst.armLBend += amp * 0.7f * v1;
            dst.headY += 0.014f * grip * intensity * (float) Math.sin(age * 1.29f + phase * 0.4f);
            dst.headZ += 0.008f * grip * intensity * (float) Math.sin(age * 0.83f + phase * 2.1f);
        }

        // Peaks at 101.5 and ends at 108. It shifts armRZ up and armLZ down by up to 0.12 each and
        // tips the head and bend negative.
        float release = bump(age, RELEASE - 0.5f, RELEASE + 1.5f, RELEASE + 8f);
        if (release > 0f) {
            dst.armRZ += 0.12f * release;
            dst.armLZ -= 0.12f * release;
            dst.headX -= 0.10f * release;
            dst.bend -= 0.08f * release;
        }
    }
}
