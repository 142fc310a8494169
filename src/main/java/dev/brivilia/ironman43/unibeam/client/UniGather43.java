package dev.brivilia.ironman43.unibeam.client;

/**
 * The charge preparation as a pure function of (seed, age): gathered motes,
 * converging filaments, particle rings and the vortex around the hand. No
 * state; age counts in ticks.
 */
public final class UniGather43 {

    public static final int MOTES = 72;
    public static final int FILAMENTS = 8;
    public static final int RINGS = 3;

    public static final int ARMS = 3;

    /** Age around which the last gathered mote starts. */
    static final float LAST_START = 24f;
    /** Inward spiral turn between birth and palm. */
    static final float SWIRL = 1.35f;

    private UniGather43() {}

    /** Stable per-(seed,i) hash in [0,1): integer mix, then a 24-bit fraction. */
    static float hash(long seed, int i) {
        long h = seed * 0x9E3779B97F4A7C15L + (long) i * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // Takes the top 24 bits over 2^24, so the result fits a float exactly and stays below 1.
        return (h >>> 40) / 16777216f;
    }

    /**
     * Inward spiral at progress {@code x} in [0,1]: the radius shrinks as
     * (1-x)^pow, theta turns by {@link #SWIRL}·x^1.3 and phi closes by 35%.
     * Writes the point into out[0..2].
     */
    static void path(float r0, float theta, float phi, float x, float pow, double[] out) {
        float k = Math.max(0f, Math.min(1f, x));
        // At x = 1 the radius is 0, so every path ends on the repulsor point. Here out needs three
        // slots; mote() needs five.
        double r = r0 * Math.pow(1f - k, pow);
        double th = theta + SWIRL * Math.pow(k, 1.3);
        double ph = phi * (1.0 - 0.35 * k);
        out[0] = r * Math.cos(ph);
        out[1] = r * Math.sin(ph) * Math.cos(th);
        out[2] = r * Math.sin(ph) * Math.sin(th);
    }

    /**
     * Gathered mote {@code i}'s offset from the repulsor point at {@code age},
     * written into out[0..2]; false when it is not alive (dead or not yet born).
     * out[3] = progress, out[4] = brightness.
     */
    public static boolean mote(long seed, int i, float age, double[] out) {
        // Starts are spread evenly over 0 to 24, plus up to 1.4 of jitter; mote 36 starts between
        // 12 and 13.4.
        float start = LAST_START * i / MOTES + 1.4f * hash(seed, i * 7);
        // Later motes travel faster: a start of 0 lasts 11 to 12.5, while a start of 24 lasts only
        // 6 to 7.5.
        float dur = 11f - 5f * (start / LAST_START) + 1.5f * hash(seed, i * 7 + 1);
        float x = (age - start) / dur;
        // The bounds are exclusive, so a mote is never alive exactly at birth or at the palm.
        if (x <= 0f || x >= 1f) return false;
        float r0 = 0.60f + 0.55f * hash(seed, i * 7 + 2);
        float th = (float) (Math.PI * 2 * hash(seed, i * 7 + 3));
        float ph = 0.30f + 1.05f * hash(seed, i * 7 + 4);
        path(r0, th, ph, x, 1.7f, out);
        out[3] = x;
        // Fades in over the first 20% of progress and out over the last 14%.
        out[4] = smooth(x / 0.2f) * (1f - smooth((x - 0.86f) / 0.14f));
        return true;
    }

    /** Mote {@code i}'s position at progress {@code x}, with the same parameters as {@link #mote}. */
    public static void moteAt(long seed, int i, float x, double[] out) {
        // Must use the same hash indices and exponent as mote(), or the two disagree on the path.
        float r0 = 0.60f + 0.55f * hash(seed, i * 7 + 2);
        float th = (float) (Math.PI * 2 * hash(seed, i * 7 + 3));
        float ph = 0.30f + 1.05f * hash(seed, i * 7 + 4);
        path(r0, th, ph, x, 1.7f, out);
    }

    /** Filament {@code j}'s brightness while it converges, 0 when idle; out[0] = its progress. */
    public static float filament(long seed, int j, float age, double[] out) {
        // Filaments start about 2.9 apart; the eighth starts between 21.8 and 23.
        float start = 1.5f + 2.9f * j + 1.2f * hash(seed, 300 + j);
        float life = 9f + 3f * hash(seed, 310 + j);
        float x = (age - start) / life;
        if (x <= 0f || x >= 1f) return 0f;
        // Reaches 1 at x ≈ 0.87, so the filament touches the palm before its fade ends.
        out[0] = Math.min(1.0, x * 1.15);
        return smooth(x / 0.25f) * (1f - smooth((x - 0.8f) / 0.2f)) * thrown(age);
    }
    /** Filament {@code j}'s point at progress {@code s}. */
    public static void filamentPoint(long seed, int j, float s, double[] out) {
        float r0 = 0.62f + 0.35f * hash(seed, 320 + j);
        // Filaments are spread evenly around the axis, each jittered by up to 0.15 of a turn.
        float th = (float) (Math.PI * 2 * ((j + 0.0f) / FILAMENTS + 0.15f * hash(seed, 330 + j)));
        float ph = 0.55f + 0.70f * hash(seed, 340 + j);
        path(r0, th, ph, s, 1.4f, out);
    }

    /** Particle-ring shell {@code k}: out[0]=radius (-1 when idle), out[1]=lit amount. */
    public static void ring(int k, float age, float[] out) {
        // Shells start at 5, 12.5 and 20, and each lasts 7; they use no seed.
        float start = 5f + 7.5f * k;
        float x = (age - start) / 7f;
        if (x <= 0f || x >= 1f) {
            out[0] = -1f;
            out[1] = 0f;
            return;
        }
        // The radius shrinks from 0.56 to 0.04, and the light peaks halfway through.
        out[0] = 0.04f + 0.52f * (float) Math.pow(1f - x, 1.4);
        out[1] = (float) Math.sin(Math.PI * x);
    }

    /**
     * Vortex line {@code k} of three, spaced 120° apart and spinning faster as
     * the charge grows. {@code s} in [0,1] runs from the outer end (0) to the
     * palm (1). out = (along local X, local Y, local Z).
     */
    public static void vortex(int k, float s, float age, double[] out) {
        float g = smooth(age / 30f);
        double spin = age * (0.18 + 0.32 * g);
        double th = Math.PI * 2 * k / 3.0 + spin + 2.3 * s;
        // The radius is 0.02 at the palm; the outer end widens from 0.12 to 0.30 as the charge
        // grows.
        double r = 0.020 + (0.10 + 0.18 * g) * Math.pow(1.0 - s, 1.15);
        out[0] = 0.025 + 0.05 * (1.0 - s); // proud of the hand's face
        out[1] = r * Math.cos(th);
        out[2] = r * Math.sin(th);
    }

    /** Vortex brightness: builds with the charge, dies as the beam is thrown. */
    public static float vortexLight(float age) {
        return smooth((age - 3f) / 10f) * (0.45f + 0.55f * smooth(age / 30f)) * thrown(age);
    }

    static float thrown(float age) {
        // Stays at 1 until age 30 and is 0 from age 33.
        return 1f - smooth((age - 30f) / 3f);
    }

    /**
     * The charge level 0..1 at {@code age}: a steady build with a pulse that
     * speeds up as it grows, rising toward 1 after age 30.
     */
    public static float level(float age) {
        float g = smooth(age / 30f);
        float pulse = 0.5f + 0.5f * (float) Math.sin(age * (0.45f + 1.1f * g));
        // 0.22 at age 0; at age 30 it lies between 0.88 and 0.98, depending on the pulse.
        float l = 0.22f + 0.66f * g * g + 0.10f * g * pulse;
        if (age > 30f) l = Math.max(l, 0.9f + 0.1f * smooth((age - 30f) / 3f));
        return Math.min(1f, l);
    }

    /** Halo around the hand: grows with the charge and shrinks after age 30. */
    public static float halo(float age) {
        float g = smooth(age / 30f);
        float r = 0.14f + 0.36f * g * g;
        // Shrinks from 0.50 at age 30 to 0.20 by age 33.
        if (age > 30f) r *= 1f - 0.6f * smooth((age - 30f) / 3f);
        return r;
    }

    static float smooth(float x) {
        float t = Math.max(0f, Math.min(1f, x));
        // Clamped smoothstep: 0 below 0, 1 above 1, and smooth(0.5) = 0.5.
        return t * t * (3f - 2f * t);
    }
}
