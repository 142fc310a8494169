package dev.brivilia.ironman43.vfx;

/**
 * The look of each weapon effect: pure math turned into VfxSink43
 * calls. Repulsor gold, unibeam blue, fin and claw blue, laser red,
 * and the jet flame ramp.
 */
public final class VfxLook43 {
    private VfxLook43() {}

    /**
     * Each of beamSplash, embers and sparks hands perp its own scratch buffer. beamSplash keeps
     * reading its u after embers and sparks have run, so one shared buffer could be overwritten
     * mid-use. These are static, so all callers share them across calls.
     */
    private static final double[] SPLASH_U = new double[3];
    private static final double[] EMBER_U = new double[3];
    private static final double[] SPARK_U = new double[3];

    /** The repulsor hue. Additive, so brightness is the art. */
    public static final float[] GOLD = {1.0f, 0.64f, 0.20f};
    public static final float[] GOLD_DEEP = {1.0f, 0.40f, 0.07f};
    public static final float[] GOLD_HOT = {1.0f, 0.84f, 0.50f};

    /** Flicker oscillator: three detuned sines around 0.5. */
    public static float flicker(double t, int salt) {
        double s = t / 20.0;
        // The amplitudes add up to 0.48, so the result always stays within [0.02, 0.98]. For
        // example, 0.93 + 0.07 * flicker therefore stays below 1.
        return (float) (0.5
            + 0.24 * Math.sin(s * 9.7 + salt * 1.31)
            + 0.15 * Math.sin(s * 23.1 + salt * 0.71)
            + 0.09 * Math.sin(s * 41.3 + salt * 2.13));
    }

    /**
     * NaN fails both comparisons and comes through unchanged.
     */
    public static float clamp01(float x) {
        return x < 0f ? 0f : (x > 1f ? 1f : x);
    }

    /**
     * Smoothstep: 0 and 1 at the ends with flat slopes. Example: smooth(0.25) is 0.15625.
     */
    public static float smooth(float x) {
        float t = clamp01(x);
        return t * t * (3f - 2f * t);
    }

    /**
     * Cubic ease-out: fast start, flat finish. Example: easeOut(0.5) is 0.875.
     */
    public static float easeOut(float x) {
        float t = clamp01(x);
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Cheap deterministic hash to [0,1): a seed plus an index maps to a stable pseudo-random value. */
    public static float hash(long seed, int i) {
        // i is widened to long before the multiply. The same seed and index always give the same
        // value, across frames and runs.
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        // Keeps the top 24 bits and divides by 2^24. Both fit a float mantissa exactly, so the
        // largest result, 16777215 / 16777216, is still below 1.
        return (h >>> 40 & 0xFFFFFFL) / 16777216f;
    }

    /**
     * The repulsor beam: one gold strip from a to b and a light along
     * it. fp narrows the strip in first person.
     */
    public static void repulsorBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, double t, boolean fp, int salt) {
        if (k <= 0f) {
            return;
        }
        float f = 0.93f + 0.07f * flicker(t, salt);
        float w = fp ? 0.30f : 0.48f;
        VfxGeom43.strip(s, ax, ay, az, bx, by, bz, w, w, 0.06f, GOLD, 1.8f * k * f, 1f, 1f, 0, 0f);
        VfxGeom43.segmentLight(s, ax, ay, az, bx, by, bz, 2.2f, GOLD, 0.9f * k);
    }

    /** The palm flare: glow, core, star and cone sprites, a ring on the palm axis, and a light. */
    public static void repulsorPalmFlare(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float k, double t, int salt) {
        if (k <= 0f) {
            return;
        }
        float f = 0.9f + 0.1f * flicker(t, salt + 21);
        double fx = x + dx * 0.05;
        double fy = y + dy * 0.05;
        double fz = z + dz * 0.05;
        VfxGeom43.sprite(s, fx, fy, fz, 0.55f * f, 0.16f, GOLD, 2.2f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, 0.20f, 0.35f, GOLD, 2.4f * k * f, 1f, 1, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, 1.9f, 0.05f, GOLD, 1.3f * k * f, 1f, 2, 0.42f + (float) (t * 0.004) + salt * 0.37f);
        VfxGeom43.sprite(s, fx, fy, fz, 1.5f, 0f, GOLD, 0.55f * k * f, 1f, 3, 0f);
        // The ring on the palm.
        VfxGeom43.disc(s, x + dx * 0.03, y + dy * 0.03, z + dz * 0.03,
            dx, dy, dz, 0.20f, 0.74f, 0.07f, GOLD, 0.9f * k, 1f, 2, salt * 0.9f);
        VfxGeom43.light(s, x + dx * 0.15, y + dy * 0.15, z + dz * 0.15, 2.4f, GOLD, 1.6f * k);
    }

    /**
     * The beam ending: a glow, a core that pulses every 3 ticks, a
     * star, a flat ring when it lands on a block, and spark bursts
     * fired every 2 ticks.
     */
    public static void repulsorBeamEnd(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, double t, int salt, boolean onBlock) {
        if (k <= 0f) {
            return;
        }
        float f = 0.8f + 0.2f * flicker(t, salt + 11);
        double gx = x + nx * 0.12, gy = y + ny * 0.12, gz = z + nz * 0.12;
        VfxGeom43.sprite(s, gx, gy, gz, 1.0f * f, 0.16f, GOLD, 1.8f * k, 1f, 0, 0f);
        // ph climbs from 0 to 1 over each 3-tick cycle, so pulse starts at 1 and falls
        // quadratically to 0, e.g. 0.25 halfway.
        float ph = (float) ((t % 3.0) / 3.0);
        float pulse = (1f - ph) * (1f - ph);
        VfxGeom43.sprite(s, gx, gy, gz, 0.4f + 0.2f * pulse, 0.32f, GOLD, (1.2f + 1.2f * pulse) * k, 1f, 1, 0f);
        VfxGeom43.sprite(s, gx, gy, gz, 1.6f, 0.05f, GOLD, 1.0f * k * f, 1f, 2,
            -0.3f + (float) (t * -0.006) + salt * 0.53f);
        if (onBlock) {
            VfxGeom43.disc(s, x + nx * 0.02, y + ny * 0.02, z + nz * 0.02,
                nx, ny, nz, 1.2f, 0f, 0f, GOLD, 0.9f * k, 1f, 1, 0f);
        }
        // Fires a burst every 2 ticks and redraws the last five. Example: t = 7.5 gives bursts 3
        // down to -1 at ages 1.5, 3.5, 5.5, 7.5 and 9.5. Spark life tops out below 11, so five
        // bursts cover nearly all live sparks.
        int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 5; i++) {
            int burst = now - i;
            float age = (float) (t - burst * 2.0);
            // The seed is fixed per burst, so a burst's sparks keep the same paths from frame to
            // frame instead of reshuffling.
            sparks(s, x + nx * 0.1, y + ny * 0.1, z + nz * 0.1,
                nx, ny, nz, salt * 977L + burst, 4, age, 0.45f, k, GOLD_HOT, GOLD, GOLD_DEEP);
        }
        VfxGeom43.light(s, x + nx * 0.35, y + ny * 0.35, z + nz * 0.35, 4.0f, GOLD, 3.0f * k);
    }

    /**
     * The charge: motes drawn in toward a pulsing core that grows with
     * the charge level c.
     */
    public static void repulsorCharge(VfxSink43 s, double x, double y, double z, float c, double t, int salt) {
        if (c <= 0f) {
            return;
        }
        float pulse = 0.88f + 0.12f * (float) Math.sin(t * 0.9 + salt);
        VfxGeom43.sprite(s, x, y, z, 0.14f + 0.26f * c * pulse, 0.22f, GOLD, 2.2f * c, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.08f + 0.06f * c, 0.4f, GOLD, 1.6f * c, 1f, 1, 0f);
        for (int i = 0; i < 8; i++) {
            double ph = (t * 0.11 + hash(salt, i)) % 1.0;
            // Each mote starts at radius 0.55 and falls to the centre as its phase wraps.
            double r = 0.55 * (1.0 - ph);
            double th = Math.PI * 2 * hash(salt, i + 20);
            // acos(2u - 1) spreads the polar angle so that directions are uniform over the sphere
            // rather than bunched at the poles.
            double ph2 = Math.acos(2 * hash(salt, i + 40) - 1);
            double ox = Math.sin(ph2) * Math.cos(th);
            double oy = Math.cos(ph2);
            double oz = Math.sin(ph2) * Math.sin(th);
            double r2 = r + 0.09;
            // sin(pi * ph) is zero at both ends of the phase, so the jump from centre back to the
            // outer radius happens while the mote is invisible.
            float a = c * (float) Math.sin(Math.PI * ph);
            // Drawn from the outer point r + 0.09 toward the inner one, so the streak leads
            // inward.
            VfxGeom43.strip(s, x + ox * r2, y + oy * r2, z + oz * r2,
                x + ox * r, y + oy * r, z + oz * r,
                0.008f, 0.014f, 0.45f, GOLD_HOT, 2.0f, 0f, a, 2, 0f);
        }
        VfxGeom43.light(s, x, y, z, 2.2f, GOLD, 1.5f * c);
    }

    /** The muzzle burst on firing: a growing flash, a star, and a light. */
    public static void repulsorMuzzle(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float fl, int salt) {
        if (fl <= 0f) {
            return;
        }
        // age rises as fl falls, so the flash grows while it dims.
        float age = 1f - fl; // flash in, fade out
        double fx = x + nx * 0.10, fy = y + ny * 0.10, fz = z + nz * 0.10;
        VfxGeom43.sprite(s, fx, fy, fz, (0.24f + 0.26f * age), 0.32f, GOLD, 3.0f * fl, 1f, 1, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, 1.2f, 0.05f, GOLD, 1.5f * fl, 1f, 2, salt * 0.61f);
        VfxGeom43.light(s, x + nx * 0.2, y + ny * 0.2, z + nz * 0.2, 3.0f, GOLD, 2.2f * fl);
    }

    /**
     * The projectile: a tail strip from t to the head, fading in
     * toward the head, ending in a glow, a core and a light.
     */
    public static void repulsorBolt(VfxSink43 s, double hx, double hy, double hz, double tx, double ty, double tz, float k) {
        if (k <= 0f) {
            return;
        }
        VfxGeom43.strip(s, tx, ty, tz, hx, hy, hz, 0.06f, 0.17f, 0.18f, GOLD, 2.4f * k, 0f, 1f, 1, 0f);
        VfxGeom43.sprite(s, hx, hy, hz, 0.42f, 0.16f, GOLD, 2.2f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, hx, hy, hz, 0.16f, 0.40f, GOLD, 2.0f * k, 1f, 1, 0f);
        VfxGeom43.light(s, hx, hy, hz, 3.0f, GOLD, 1.6f * k);
    }

    /**
     * The impact: a flash that grows as it dims, a glow, a star, a
     * ring that blooms and fades, sparks, and a light.
     */
    public static void repulsorImpact(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float a, long seed, boolean onBlock) {
        // 12 is the last age at which anything below still shows. The onBlock disc is gone at 10
        // and sparks are gone before 11.
        if (a < 0f || a > 12f) {
            return;
        }
        double gx = x + nx * 0.15, gy = y + ny * 0.15, gz = z + nz * 0.15;
        // Full strength for the first tick, then linear to zero at age 3.5.
        float flash = a < 1f ? 1f : Math.max(0f, 1f - (a - 1f) / 2.5f);
        VfxGeom43.sprite(s, gx, gy, gz, 0.5f + 0.55f * easeOut(a / 2f), 0.30f, GOLD, 3.2f * flash, 1f, 1, 0f);
        float glow = Math.max(0f, 1f - a / 7f);
        VfxGeom43.sprite(s, gx, gy, gz, 1.0f + 0.45f * easeOut(a / 4f), 0.18f, GOLD, 1.7f * glow, 1f, 0, 0f);
        float star = Math.max(0f, 1f - a / 4f);
        VfxGeom43.sprite(s, gx, gy, gz, 1.8f, 0.05f, GOLD, 1.5f * star, 1f, 2, hash(seed, 7) * 3.14f);
        // Ring on the surface.
        float ring = 1f - smooth(a / 4f);
        VfxGeom43.disc(s, x + nx * 0.04, y + ny * 0.04, z + nz * 0.04,
            nx, ny, nz, 0.30f + 0.90f * easeOut(a / 4f), 0.70f, 0.16f, GOLD, 0.45f * ring, 1f, 0, hash(seed, 3) * 6.28f);
        if (onBlock) {
            VfxGeom43.disc(s, x + nx * 0.02, y + ny * 0.02, z + nz * 0.02,
                nx, ny, nz, 1.1f, 0f, 0f, GOLD, 1.0f * Math.max(0f, 1f - a / 10f), 1f, 1, 0f);
        }
        sparks(s, x + nx * 0.06, y + ny * 0.06, z + nz * 0.06,
            nx, ny, nz, seed, 14, a, 0.55f, 1f, GOLD_HOT, GOLD, GOLD_DEEP);
        VfxGeom43.light(s, x + nx * 0.35, y + ny * 0.35, z + nz * 0.35, 4.5f, GOLD, 3.6f * Math.max(0f, 1f - a / 8f));
    }

    // -- Unibeam look: the same grammar, broader and brighter, in
    //    blue. --

    public static final float[] BLUE = {0.24f, 0.60f, 1.00f};
    public static final float[] BLUE_DEEP = {0.10f, 0.32f, 1.00f};
    public static final float[] BLUE_HOT = {0.72f, 0.88f, 1.00f};

    /**
     * The unibeam. reach = 1 draws the full beam to b. reach < 1
     * draws it out to reach * length: a steady shank, then a last
     * stretch tapering and fading to the front.
     */
    public static void unibeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, float reach, double t, boolean fp, int salt) {
        if (k <= 0f || reach <= 0f) {
            return;
        }
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Guards the normalisation below against a zero-length beam.
        if (len < 0.001) {
            return;
        }
        double ux = dx / len, uy = dy / len, uz = dz / len;
        double front = len * reach;
        float f = 0.94f + 0.06f * flicker(t, salt);
        float w = fp ? 0.42f : 0.58f;
        float core = fp ? 0.08f : 0.11f;
        float in = 1.7f * k * f;
        // The float threshold treats anything from 0.999 up as full reach and draws straight to b.
        if (reach < 0.999f) {
            // The near part steady; the last stretch tapers and fades.
            double body = Math.max(0.0, front - 0.7);
            if (body > 0.01) {
                VfxGeom43.strip(s, ax, ay, az,
                    ax + ux * body, ay + uy * body, az + uz * body,
                    w, w, core, BLUE, in, 1f, 1f, 0, 0f);
            }
            VfxGeom43.strip(s, ax + ux * body, ay + uy * body, az + uz * body,
                ax + ux * front, ay + uy * front, az + uz * front,
                w, w * 0.5f, core, BLUE, in, 1f, 0f, 0, (float) body);
        } else {
            VfxGeom43.strip(s, ax, ay, az, bx, by, bz, w, w, core, BLUE, in, 1f, 1f, 0, 0f);
        }
        // The light ends at the drawn front, not at b, so a partial beam only lights what is
        // shown.
        VfxGeom43.segmentLight(s, ax, ay, az,
            ax + ux * front, ay + uy * front, az + uz * front, 3.2f, BLUE, 1.4f * k);
    }

    /**
     * The unibeam flare: glow and core, scaled down in first person;
     * third person also gets the star, cone and ring.
     */
    public static void unibeamFlare(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float k, double t, int salt, boolean fp) {
        if (k <= 0f) {
            return;
        }
        float f = 0.9f + 0.1f * flicker(t, salt + 31);
        float sc = fp ? 0.35f : 1f;
        double fx = x + dx * 0.06, fy = y + dy * 0.06, fz = z + dz * 0.06;
        VfxGeom43.sprite(s, fx, fy, fz, 0.80f * f * sc, 0.20f, BLUE, 2.4f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, 0.30f * sc, 0.40f, BLUE, 2.6f * k * f, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.sprite(s, fx, fy, fz, 2.4f, 0.05f, BLUE, 1.2f * k * f, 1f, 2,
                0.2f + (float) (t * 0.003) + salt * 0.41f);
            VfxGeom43.sprite(s, fx, fy, fz, 2.2f, 0f, BLUE, 0.6f * k * f, 1f, 3, 0f);
            VfxGeom43.disc(s, x + dx * 0.04, y + dy * 0.04, z + dz * 0.04,
                dx, dy, dz, 0.24f, 0.74f, 0.07f, BLUE, 1.0f * k, 1f, 2, salt * 0.9f);
        }
        VfxGeom43.light(s, x + dx * 0.2, y + dy * 0.2, z + dz * 0.2, 3.2f, BLUE, 2.4f * k);
    }

    /**
     * The charge at the emitter: a glow and core sized by halo and
     * pulse. Third person also gets a light that dims as open grows.
     */
    public static void unibeamCharge(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float level, float halo, float pulse, float open, boolean fp) {
        if (level <= 0f) {
            return;
        }
        float sc = fp ? 0.3f : 1f;
        double fx = x + nx * 0.05, fy = y + ny * 0.05, fz = z + nz * 0.05;
        VfxGeom43.sprite(s, fx, fy, fz, (halo * 1.15f) * pulse * sc, 0.24f,
            BLUE, (1.0f + 1.4f * level) * level, 1f, 0, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, (halo * 0.42f) * pulse * sc, 0.40f,
            BLUE, 2.0f * level, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.light(s, x + nx * 0.35, y + ny * 0.35, z + nz * 0.35, 2.4f, BLUE,
                1.8f * level * (1f - 0.5f * open));
        }
    }

    /**
     * Ignition: a bright flash at the muzzle that grows as it fades.
     * Third person also gets a star and a wider glow.
     */
    public static void unibeamIgnite(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float ig, int salt, boolean fp) {
        if (ig <= 0f) {
            return;
        }
        // Same scheme as the muzzle flash: the flash size grows as ig falls.
        float age = 1f - ig; // flash in, fade out
        float sc = fp ? 0.35f : 1f;
        double fx = x + dx * 0.10, fy = y + dy * 0.10, fz = z + dz * 0.10;
        VfxGeom43.sprite(s, fx, fy, fz, (0.5f + 0.6f * age) * sc, 0.32f, BLUE, 3.2f * ig, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.sprite(s, fx, fy, fz, 2.6f, 0.05f, BLUE, 1.6f * ig, 1f, 2, salt * 0.7f);
            VfxGeom43.sprite(s, fx, fy, fz, 1.2f + 0.8f * age, 0.20f, BLUE, 1.2f * ig, 1f, 0, 0f);
        }
        VfxGeom43.light(s, fx, fy, fz, 4.5f, BLUE, 3.5f * ig);
    }

    /**
     * The unibeam endpoint: like the repulsor's but larger -- a glow,
     * a core pulsing every 3 ticks, a star, a flat ring on a block,
     * and spark bursts every 2 ticks.
     */
    public static void unibeamEnd(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, double t, int salt, boolean onBlock) {
        if (k <= 0f) {
            return;
        }
        float f = 0.82f + 0.18f * flicker(t, salt + 5);
        double gx = x + nx * 0.20, gy = y + ny * 0.20, gz = z + nz * 0.20;
        VfxGeom43.sprite(s, gx, gy, gz, 1.4f * f, 0.18f, BLUE, 2.2f * k, 1f, 0, 0f);
        float ph = (float) ((t % 3.0) / 3.0);
        float pulse = (1f - ph) * (1f - ph);
        VfxGeom43.sprite(s, gx, gy, gz, 0.6f + 0.3f * pulse, 0.32f, BLUE, (1.4f + 1.4f * pulse) * k, 1f, 1, 0f);
        VfxGeom43.sprite(s, gx, gy, gz, 2.0f, 0.05f, BLUE, 1.0f * k * f, 1f, 2,
            -0.25f + (float) (t * -0.005) + salt * 0.3f);
        if (onBlock) {
            VfxGeom43.disc(s, x + nx * 0.02, y + ny * 0.02, z + nz * 0.02,
                nx, ny, nz, 1.6f, 0f, 0f, BLUE, 1.0f * k, 1f, 1, 0f);
        }
        int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 5; i++) {
            int burst = now - i;
            float age = (float) (t - burst * 2.0);
            sparks(s, x + nx * 0.15, y + ny * 0.15, z + nz * 0.15,
                nx, ny, nz, salt * 977L + burst, 6, age, 0.55f, k, BLUE_HOT, BLUE, BLUE_DEEP);
        }
        VfxGeom43.light(s, x + nx * 0.40, y + ny * 0.40, z + nz * 0.40, 5.0f, BLUE, 3.6f * k);
    }

    /** A faint glow and light at the emitter after firing; smaller in first person. */
    public static void unibeamAfterglow(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, boolean fp) {
        if (k <= 0f) {
            return;
        }
        float sc = fp ? 0.35f : 1f;
        double fx = x + nx * 0.04, fy = y + ny * 0.04, fz = z + nz * 0.04;
        VfxGeom43.sprite(s, fx, fy, fz, 0.35f * sc, 0.25f, BLUE, 1.4f * k, 1f, 0, 0f);
        VfxGeom43.light(s, fx, fy, fz, 1.8f, BLUE, 1.0f * k);
    }

    // -- Barrage look: gold beams from the hands or pods. --

    public static void barrageBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, float reach, double t, boolean pod, boolean fp, int salt, boolean light) {
        barrageBeam(s, ax, ay, az, bx, by, bz, k, reach, t, pod, fp, salt, light, 0.0);
    }

    /**
     * fadeNear > 0: the first stretch of the beam (up to fadeNear, at
     * most half the drawn length) is drawn as its own strip fading in
     * from the source, and the rest is drawn as usual.
     */
    public static void barrageBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, float reach, double t, boolean pod, boolean fp, int salt, boolean light, double fadeNear) {
        if (k <= 0f || reach <= 0f) {
            return;
        }
        if (fadeNear > 0.0) {
            double fx = bx - ax, fy = by - ay, fz = bz - az;
            double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
            // The faded stretch is fadeNear long, but never more than half of the drawn length.
            // Example: fl 10, reach 0.6, fadeNear 2 gives a drawn length of 6 and a cut of 2.
            double cut = Math.min(fadeNear, fl * reach * 0.5);
            // Too short a beam or a negligible cut skips the split and falls through to the plain
            // beam.
            if (fl > 0.05 && cut > 0.01) {
                double cx = ax + fx / fl * cut, cy = ay + fy / fl * cut, cz = az + fz / fl * cut;
                float w = (pod ? 0.30f : 0.26f) * (fp ? 0.75f : 1f);
                VfxGeom43.strip(s, ax, ay, az, cx, cy, cz, w, w, 0.08f, GOLD, 1.6f * k, 0f, 1f, 0, 0f);
                // Rescales reach to the shortened segment so the far end stays put. In the example
                // the remaining 8 units get reach (6 - 2) / 8 = 0.5, and the beam still ends 6
                // from a. The recursion passes fadeNear 0, so it goes only one level deep.
                double r2 = (fl * reach - cut) / Math.max(0.001, fl - cut);
                barrageBeam(s, cx, cy, cz, bx, by, bz, k, (float) Math.max(0.0, Math.min(1.0, r2)), t, pod, fp, salt, light, 0.0);
                return;
            }
        }
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Returns before the light as well, so a beam under 0.05 long casts no light either.
        if (len < 0.05) {
            return;
        }
        double ux = dx / len, uy = dy / len, uz = dz / len;
        float f = 0.93f + 0.07f * flicker(t, salt);
        float w = (pod ? 0.30f : 0.26f) * (fp ? 0.75f : 1f);
        float in = 1.6f * k * f;
        double front = len * reach;
        if (reach < 0.999f) {
            // Partial reach keeps a steady body and flares out over the last 0.6. The head strip
            // ends 1.2 times wider and 1.3 times brighter, capped by head sprites.
            double body = Math.max(0.0, front - 0.6);
            if (body > 0.01) {
                VfxGeom43.strip(s, ax, ay, az,
                    ax + ux * body, ay + uy * body, az + uz * body,
                    w, w, 0.07f, GOLD, in, 1f, 1f, 0, 0f);
            }
            double hx = ax + ux * front, hy = ay + uy * front, hz = az + uz * front;
            VfxGeom43.strip(s, ax + ux * body, ay + uy * body, az + uz * body, hx, hy, hz,
                w, w * 1.2f, 0.07f, GOLD, in * 1.3f, 1f, 1f, 0, (float) body);
            VfxGeom43.sprite(s, hx, hy, hz, 0.55f, 0.20f, GOLD, 2.4f * k, 1f, 0, 0f);
            VfxGeom43.sprite(s, hx, hy, hz, 0.24f, 0.40f, GOLD, 2.6f * k, 1f, 1, 0f);
        } else {
            convergent(s, ax, ay, az, bx, by, bz, len, w, 0.07f, GOLD, in, 0);
        }
        if (light) {
            VfxGeom43.segmentLight(s, ax, ay, az,
                ax + ux * front, ay + uy * front, az + uz * front, 2.4f, GOLD, 0.9f * k);
        }
    }

    /**
     * The barrage muzzle: glow and core, halved in first person; third person also gets a slowly
     * turning star.
     */
    public static void barrageMuzzle(VfxSink43 s, double x, double y, double z, float k, double t, int salt, boolean fp) {
        if (k <= 0f) {
            return;
        }
        float f = 0.85f + 0.15f * flicker(t, salt + 13);
        float sc = fp ? 0.5f : 1f;
        VfxGeom43.sprite(s, x, y, z, (0.36f * f) * sc, 0.22f, GOLD, 2.2f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.15f * sc, 0.40f, GOLD, 2.2f * k * f, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.sprite(s, x, y, z, 1.0f, 0.06f, GOLD, 0.7f * k * f, 1f, 2, salt * 0.37f + (float) (t * 0.01));
        }
    }

    /**
     * The barrage charge: glow and core growing with c, halved in first person.
     */
    public static void barrageCharge(VfxSink43 s, double x, double y, double z, float c, double t, int salt, boolean fp) {
        if (c <= 0f) {
            return;
        }
        // Equivalent to sin(4.1 t + salt).
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.41 * 10.0 + salt);
        float sc = fp ? 0.5f : 1f;
        VfxGeom43.sprite(s, x, y, z, (0.12f + 0.26f * c * pulse) * sc, 0.24f, GOLD, 2.0f * c, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, (0.06f + 0.08f * c) * sc, 0.40f, GOLD, 1.8f * c, 1f, 1, 0f);
    }

    public static void barrageImpact(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, double t, float strikeAge, int salt) {
        beamSplash(s, x, y, z, nx, ny, nz, k, t, strikeAge, 3.0f, 1.2f, GOLD_HOT, GOLD, GOLD_DEEP, salt);
    }

    /**
     * Strike splash on a surface: a core beating with the pulse period,
     * shock waves, puffs born every 4 ticks, embers, spike rays early
     * in each pulse, and spark bursts every 2 ticks.
     */
    public static void beamSplash(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, double t, float strikeAge, float pulse, float size, float[] hot, float[] col, float[] deep, int salt) {
        if (k <= 0f || strikeAge < 0f) {
            return;
        }
        double gx = x + nx * 0.12 * size, gy = y + ny * 0.12 * size, gz = z + nz * 0.12 * size;
        // ph is the position within the current pulse, from 0 to 1. Example: pulse 3, strikeAge
        // 4.5 gives ph 0.5 and beat 0.25. pulse must be positive, since a zero pulse turns ph into
        // NaN.
        float ph = (strikeAge % pulse) / pulse, beat = (1f - ph) * (1f - ph);
        float f = 0.85f + 0.15f * flicker(t * 3.0, salt);
        // Beating core and glow.
        VfxGeom43.sprite(s, gx, gy, gz, (0.35f + 0.25f * beat) * size, 0.35f, col, (1.5f + 1.0f * beat) * k * f, 1f, 1, 0f);
        VfxGeom43.sprite(s, gx, gy, gz, 1.3f * size * f, 0.15f, col, 1.0f * k, 1f, 0, 0f);
        if (strikeAge < 6f) {
            float q = 1f - strikeAge / 6f;
            VfxGeom43.sprite(s, gx, gy, gz, (1.0f + 0.8f * (1f - q)) * size, 0.30f, col, 1.4f * q, 1f, 1, 0f);
        }
        if (strikeAge < 14f) {
            float q = strikeAge / 14f;
            VfxGeom43.wave(s, gx, gy, gz, (0.4f + 3.6f * easeOut(q)) * size,
                (0.4f + 0.4f * q) * size, 0.8f * (1f - smooth(q)));
        }
        // Starts only from age 6, when the opening flash above is over, and repeats for the first
        // 6 ticks of every pulse.
        float pa = strikeAge % pulse; // the live pulse's own wave
        if (strikeAge >= 6f && pa < 6f) {
            VfxGeom43.wave(s, gx, gy, gz, (0.3f + 1.4f * easeOut(pa / 6f)) * size,
                0.3f * size, 0.35f * (1f - smooth(pa / 6f)));
        }
        // Puffs born every 4 ticks, drifting off the surface and rising.
        double[] u = VfxGeom43.perp(nx, ny, nz, SPLASH_U);
        double wx = ny * u[2] - nz * u[1], wy = nz * u[0] - nx * u[2], wz = nx * u[1] - ny * u[0];
        // Five puff slots every 4 ticks span 20 ticks, more than the 18-tick puff life, so no live
        // puff is dropped.
        int born = (int) Math.floor(strikeAge / 4f);
        for (int i = 0; i < 5; i++) {
            int id = born - i;
            // Stops at puffs that would have been born before the strike started.
            if (id < 0) {
                break;
            }
            float a = strikeAge - id * 4f;
            if (a > 18f) {
                continue;
            }
            float q = a / 18f;
            long sd = salt * 131L + id;
            double ang = Math.PI * 2 * hash(sd, 1);
            double spread = 0.5 + 0.9 * hash(sd, 2);
            double dx = nx * 0.8 + (u[0] * Math.cos(ang) + wx * Math.sin(ang)) * spread;
            double dy = ny * 0.8 + (u[1] * Math.cos(ang) + wy * Math.sin(ang)) * spread;
            double dz = nz * 0.8 + (u[2] * Math.cos(ang) + wz * Math.sin(ang)) * spread;
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Dividing by dl makes the travel distance the same whatever length the tilted
            // direction vector has.
            double dist = (0.15 + 0.8 * easeOut(q)) * size / dl;
            float rad = (0.35f + 0.7f * easeOut(q)) * size;
            float lit = (1f - q) * (1f - q);
            // min(1, a / 2) fades each puff in over its first 2 ticks so it does not pop into
            // view.
            float alpha = 0.35f * (1f - smooth(q)) * Math.min(1f, a / 2f);
            VfxGeom43.sprite(s, gx + dx * dist, gy + dy * dist + 0.5 * q * size, gz + dz * dist,
                rad, hash(sd, 3), col, (0.25f + 1.4f * lit) * k, alpha * k, 6, hash(sd, 4) * 6.28f);
        }
        // Embers drifting off the face.
        embers(s, gx, gy, gz, nx, ny, nz, salt * 977L, strikeAge, 26, size, k, hot, col);
        // Spike rays early in each pulse.
        if (ph < 0.45f) {
            // The seed changes once per pulse, so every pulse throws a new set of rays.
            long sd = salt * 31L + (long) Math.floor(strikeAge / pulse);
            float rk = 1f - ph / 0.45f;
            for (int i = 0; i < 9; i++) {
                double ang = Math.PI * 2 * hash(sd, i * 3);
                double spread = 0.3 + 1.2 * hash(sd, i * 3 + 1);
                double dx = nx * 0.7 + (u[0] * Math.cos(ang) + wx * Math.sin(ang)) * spread;
                double dy = ny * 0.7 + (u[1] * Math.cos(ang) + wy * Math.sin(ang)) * spread;
                double dz = nz * 0.7 + (u[2] * Math.cos(ang) + wz * Math.sin(ang)) * spread;
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The factor runs from 0.5 to 1 as rk falls, so the rays lengthen while they fade.
                double len = (0.7 + 1.3 * hash(sd, i * 3 + 2)) * size * (0.5 + 0.5 * (1.0 - rk)) / dl;
                VfxGeom43.strip(s, gx, gy, gz, gx + dx * len, gy + dy * len, gz + dz * len,
                    0.07f * size, 0f, 0.35f, hot, 2.4f * k, rk, 0f, 2, 0f);
            }
        }
        // Bursts are timed on t, not strikeAge, so they do not line up with the pulse.
        int now = (int) Math.floor(t / 2.0);
        for (int i = 0; i < 6; i++) {
            int burst = now - i;
            sparks(s, gx, gy, gz, nx, ny, nz, salt * 977L + burst, 6, (float) (t - burst * 2.0), 0.7f * size, k, hot, col, deep);
        }
        VfxGeom43.light(s, x + nx * 0.5, y + ny * 0.5, z + nz * 0.5, 6.5f * size, col, 4.5f * k);
    }

    /**
     * A full-length beam as two strips split at 80 percent of the way;
     * the second fades toward the endpoint.
     */
    static void convergent(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, double len, float w, float core, float[] col, float in, int profile) {
        // Splits at 80 percent. The second strip gets the distance already covered, 0.8 * len, as
        // its last argument, just as the tapering tails get body.
        double mx = ax + (bx - ax) * 0.80, my = ay + (by - ay) * 0.80, mz = az + (bz - az) * 0.80;
        VfxGeom43.strip(s, ax, ay, az, mx, my, mz, w, w, core, col, in, 1f, 1f, profile, 0f);
        VfxGeom43.strip(s, mx, my, mz, bx, by, bz, w, w, core, col, in, 1f, 0.5f, profile, (float) (len * 0.80));
    }

    /**
     * Embers drifting off the strike face, lofted by heat and wobbling
     * sideways; each one respawns on its own period and turns from the
     * hot hue to col as it ages.
     */
    static void embers(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, long seed, float age, int count, float size, float k, float[] hot, float[] col) {
        double[] u = VfxGeom43.perp(nx, ny, nz, EMBER_U);
        double wx = ny * u[2] - nz * u[1], wy = nz * u[0] - nx * u[2], wz = nx * u[1] - ny * u[0];
        for (int i = 0; i < count; i++) {
            // Life runs from 16 to 36. The period adds a dead gap of 4 to 14, so each ember
            // disappears for a while before respawning. Example: hash values of 0.5 give life 26
            // and period 35.
            float life = 16f + 20f * hash(seed, i * 5);
            float period = life + 4f + 10f * hash(seed, i * 5 + 1);
            // Offsets each ember's cycle so they do not all respawn together.
            float shifted = age + period * hash(seed, i * 5 + 2); // stagger
            float a = shifted % period;
            // Skipping a > age keeps embers from appearing already part-way through their flight
            // at the moment of the strike.
            if (a > life || a > age) {
                continue;
            }
            // The cycle number is part of the seed, so each respawn picks a new direction and
            // speed.
            long sd = seed * 7L + i * 131L + (long) (shifted / period);
            double ang = Math.PI * 2 * hash(sd, 1);
            double spread = 0.4 + 1.2 * hash(sd, 2);
            double sp = (0.04 + 0.06 * hash(sd, 3)) * size;
            double vx = nx * 0.6 + (u[0] * Math.cos(ang) + wx * Math.sin(ang)) * spread;
            double vy = ny * 0.6 + (u[1] * Math.cos(ang) + wy * Math.sin(ang)) * spread;
            double vz = nz * 0.6 + (u[2] * Math.cos(ang) + wz * Math.sin(ang)) * spread;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            vx = vx / vl * sp;
            // Adds a constant lift of 0.012 per tick. The 0.0012 * a^2 term below bends the path
            // further upward over time.
            vy = vy / vl * sp + 0.012; // heat lofts them
            vz = vz / vl * sp;
            // Sideways wobble plus an upward curl.
            double wob = Math.sin(a * 0.45 + i) * 0.04 * size;
            double px = x + vx * a + u[0] * wob;
            double py = y + vy * a + 0.0012 * a * a;
            double pz = z + vz * a + u[2] * wob;
            float q = a / life;
            float kk = (1f - q) * (0.6f + 0.4f * (float) Math.sin(a * 1.7 + i)) * k;
            // The sine factor stays within [0.2, 1], so this only skips an ember at the exact end
            // of its life or when k is zero or negative.
            if (kk <= 0f) {
                continue;
            }
            VfxGeom43.strip(s, px - vx * 1.2, py - vy * 1.2, pz - vz * 1.2, px, py, pz,
                0.008f * size, 0.016f * size, 0.45f, q < 0.3f ? hot : col, 2.2f, 0f, kk, 2, 0f);
        }
    }

    // -- Fin and claw look: blue beams; the claw is the wider,
    //    brighter variant. --

    public static final float[] FIN = {0.30f, 0.66f, 1.00f};
    public static final float[] CLAW = {0.12f, 0.72f, 1.00f};
    public static final float[] CLAW_DEEP = {0.05f, 0.30f, 1.00f};
    public static final float[] CLAW_HOT = {0.74f, 0.95f, 1.00f};

    /**
     * The fin beam, wider at the drive head when reach < 1. claw swaps
     * to the claw hue, width and brightness.
     */
    public static void finBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, float reach, double t, boolean claw, boolean fp, int salt, boolean light) {
        finBeam(s, ax, ay, az, bx, by, bz, k, reach, t, claw, fp, salt, light, 0.0);
    }

    /** fadeNear as in barrageBeam(). */
    public static void finBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, float reach, double t, boolean claw, boolean fp, int salt, boolean light, double fadeNear) {
        if (k <= 0f || reach <= 0f) {
            return;
        }
        if (fadeNear > 0.0) {
            double fx = bx - ax, fy = by - ay, fz = bz - az;
            double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
            double cut = Math.min(fadeNear, fl * reach * 0.5);
            if (fl > 0.05 && cut > 0.01) {
                double cx = ax + fx / fl * cut, cy = ay + fy / fl * cut, cz = az + fz / fl * cut;
                // Unlike the barrage beam, the fin beam gets 15 percent wider in first person.
                float w = (claw ? 0.62f : 0.38f) * (fp ? 1.15f : 1f);
                VfxGeom43.strip(s, ax, ay, az, cx, cy, cz, w, w, claw ? 0.08f : 0.07f,
                    claw ? CLAW : FIN, (claw ? 1.5f : 1.25f) * k, 0f, 1f, 5, 0f);
                double r2 = (fl * reach - cut) / Math.max(0.001, fl - cut);
                // Same split and rescale as in barrageBeam, again only one level deep.
                finBeam(s, cx, cy, cz, bx, by, bz, k, (float) Math.max(0.0, Math.min(1.0, r2)), t, claw, fp, salt, light, 0.0);
                return;
            }
        }
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.05) {
            return;
        }
        double ux = dx / len, uy = dy / len, uz = dz / len;
        float[] col = claw ? CLAW : FIN;
        float f = 0.93f + 0.07f * flicker(t, salt);
        float w = (claw ? 0.62f : 0.38f) * (fp ? 1.15f : 1f);
        float core = claw ? 0.08f : 0.07f;
        float in = (claw ? 1.5f : 1.25f) * k * f;
        double front = len * reach;
        if (reach < 0.999f) {
            double body = Math.max(0.0, front - 0.6);
            if (body > 0.01) {
                VfxGeom43.strip(s, ax, ay, az,
                    ax + ux * body, ay + uy * body, az + uz * body,
                    w, w, core, col, in, 1f, 1f, 5, 0f);
            }
            double hx = ax + ux * front, hy = ay + uy * front, hz = az + uz * front;
            VfxGeom43.strip(s, ax + ux * body, ay + uy * body, az + uz * body,
                hx, hy, hz, w, w * 1.2f, core, col, in * 1.3f, 1f, 1f, 5, (float) body);
            VfxGeom43.sprite(s, hx, hy, hz, claw ? 0.70f : 0.50f, 0.20f, col, 2.4f * k, 1f, 0, 0f);
            VfxGeom43.sprite(s, hx, hy, hz, 0.22f, 0.40f, col, 2.6f * k, 1f, 1, 0f);
        } else {
            convergent(s, ax, ay, az, bx, by, bz, len, w, core, col, in, 5);
        }
        if (light) {
            VfxGeom43.segmentLight(s, ax, ay, az, ax + ux * front, ay + uy * front, az + uz * front,
                claw ? 2.8f : 2.4f, col, 1.0f * k);
        }
    }

    /**
     * The fin or claw muzzle: glow, core and light; third person also gets a star, larger for the
     * claw.
     */
    public static void finMuzzle(VfxSink43 s, double x, double y, double z, float k, double t, int salt, boolean claw, boolean fp) {
        if (k <= 0f) {
            return;
        }
        float[] col = claw ? CLAW : FIN;
        float f = 0.85f + 0.15f * flicker(t, salt + 13);
        float sc = fp ? 0.5f : 1f;
        VfxGeom43.sprite(s, x, y, z, ((claw ? 0.48f : 0.34f) * f) * sc, 0.22f, col, 2.2f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.14f * sc, 0.40f, col, 2.2f * k * f, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.sprite(s, x, y, z, claw ? 1.30f : 0.9f, 0.06f, col, 0.6f * k * f, 1f, 2, salt * 0.41f + (float) (t * 0.01));
        }
        VfxGeom43.light(s, x, y, z, 2.2f, col, 1.2f * k);
    }

    /**
     * The fin or claw charge: glow, core and a light, all growing with c.
     */
    public static void finCharge(VfxSink43 s, double x, double y, double z, float c, double t, int salt, boolean claw, boolean fp) {
        if (c <= 0f) {
            return;
        }
        float[] col = claw ? CLAW : FIN;
        float pulse = 0.85f + 0.15f * (float) Math.sin(t * 0.41 * 10.0 + salt);
        float sc = fp ? 0.5f : 1f;
        VfxGeom43.sprite(s, x, y, z, (0.10f + 0.24f * c * pulse) * sc, 0.24f, col, 2.0f * c, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, (0.05f + 0.07f * c) * sc, 0.40f, col, 1.8f * c, 1f, 1, 0f);
        VfxGeom43.light(s, x, y, z, 1.8f, col, 0.8f * c);
    }

    /** Fin strike splash: beamSplash in the fin or claw hues; the claw's is 1.3 times larger. */
    public static void finStrike(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float k, double t, float strikeAge, float pulse, boolean claw, int salt) {
        beamSplash(s, x, y, z, nx, ny, nz, k, t, strikeAge, pulse, claw ? 1.3f : 1.0f,
            claw ? CLAW_HOT : BLUE_HOT, claw ? CLAW : FIN, claw ? CLAW_DEEP : BLUE_DEEP, salt);
    }

    /**
     * The claw bolt: a tail strip from t to the head, a core, a wider
     * glow, and a light.
     */
    public static void clawBolt(VfxSink43 s, double hx, double hy, double hz, double tx, double ty, double tz, float k, double t, int salt) {
        if (k <= 0f) {
            return;
        }
        float f = 0.85f + 0.15f * flicker(t, salt);
        VfxGeom43.strip(s, tx, ty, tz, hx, hy, hz, 0.08f, 0.30f, 0.16f, CLAW, 2.2f * k, 0f, 1f, 1, 0f);
        VfxGeom43.sprite(s, hx, hy, hz, 0.75f * f, 0.20f, CLAW, 2.4f * k, 1f, 5, 0f);
        VfxGeom43.sprite(s, hx, hy, hz, 1.4f, 0.12f, CLAW, 0.9f * k, 1f, 0, 0f);
        VfxGeom43.light(s, hx, hy, hz, 3.5f, CLAW, 2.0f * k);
    }

    /** A small claw-colored knot sprite. */
    public static void clawKnot(VfxSink43 s, double x, double y, double z, float k, int salt) {
        if (k <= 0f) {
            return;
        }
        VfxGeom43.sprite(s, x, y, z, 0.42f, 0.24f, CLAW, 1.6f * k, 1f, 5, salt * 0.5f);
    }

    /**
     * The claw burst: expanding glows, an early flash and star, a
     * shock wave, sparks, and a light.
     */
    public static void clawBurst(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float age, long seed) {
        if (age < 0f || age > 14f) {
            return;
        }
        float k = 1f - age / 14f;
        float g = easeOut(age / 14f);
        VfxGeom43.sprite(s, x, y, z, 1.2f + 3.0f * g, 0.16f, CLAW, 2.2f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.8f + 1.4f * g, 0.24f, CLAW, 1.6f * k, 1f, 5, age * 0.3f);
        if (age < 4f) {
            float q = 1f - age / 4f;
            VfxGeom43.sprite(s, x, y, z, 0.8f + 1.6f * (1f - q), 0.30f, CLAW, 3.2f * q, 1f, 1, 0f);
            VfxGeom43.sprite(s, x, y, z, 2.6f, 0.05f, CLAW, 1.6f * q, 1f, 2, hash(seed, 5) * 3.0f);
        }
        if (age < 14f) {
            float q = age / 14f;
            VfxGeom43.wave(s, x, y, z, 0.4f + 4.2f * easeOut(q), 0.45f + 0.5f * q, 1f - smooth(q));
        }
        sparks(s, x, y, z, nx, ny, nz, seed, 22, age, 1.1f, 1f, CLAW_HOT, CLAW, CLAW_DEEP);
        VfxGeom43.light(s, x + nx * 0.4, y + ny * 0.4, z + nz * 0.4, 6.0f, CLAW, 4.0f * k);
    }

    /**
     * One fin hit. kind 2 is a larger burst with a shock ring on the
     * floor at groundY; kind 1 is a main hit with an extra early
     * flash; any other kind is a small fading glow. All throw sparks
     * and a light.
     */
    public static void finHit(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, int kind, float age, boolean claw, long seed, double groundY) {
        float[] col = claw ? CLAW : FIN;
        float[] hot = claw ? CLAW_HOT : BLUE_HOT;
        float[] deep = claw ? CLAW_DEEP : BLUE_DEEP;
        // Kind 2 lives 12 ticks and the other kinds 10.
        if (kind == 2) {
            if (age < 0f || age > 12f) {
                return;
            }
            float k = 1f - age / 12f;
            float g = easeOut(age / 12f);
            VfxGeom43.sprite(s, x, y, z, 1.2f + 1.4f * g, 0.16f, col, 2.0f * k, 1f, 0, 0f);
            if (age < 4f) {
                float q = 1f - age / 4f;
                VfxGeom43.sprite(s, x, y, z, 0.8f + 0.8f * (1f - q), 0.30f, col, 3.0f * q, 1f, 1, 0f);
            }
            // The ring lies on the floor at groundY, not at the hit height.
            groundShock(s, x, y, z, groundY, age, 3.0f, col);
            sparks(s, x, y, z, nx, ny, nz, seed, 16, age, 0.9f, 1f, hot, col, deep);
            VfxGeom43.light(s, x, y + 0.4, z, 5.0f, col, 3.0f * k);
            return;
        }
        if (age < 0f || age > 10f) {
            return;
        }
        float k = 1f - age / 10f;
        boolean main = kind == 1;
        VfxGeom43.sprite(s, x, y, z, (main ? 0.9f : 0.6f) * (0.6f + 0.4f * k), 0.20f,
            col, (main ? 1.8f : 1.2f) * k, 1f, 0, 0f);
        if (main && age < 4f) {
            VfxGeom43.sprite(s, x, y, z, 0.6f, 0.35f, col, 2.6f * (1f - age / 4f), 1f, 1, 0f);
        }
        sparks(s, x, y, z, nx, ny, nz, seed, main ? 8 : 6, age, 0.6f, 1f, hot, col, deep);
        VfxGeom43.light(s, x, y, z, main ? 3.5f : 2.5f, col, (main ? 2.0f : 1.2f) * k);
    }

    /**
     * A flat shock ring on the floor at groundY under the hit,
     * spreading and fading with age and fainter the higher the hit is
     * above the floor. Nothing is drawn more than 3 above the floor.
     */
    public static void groundShock(VfxSink43 s, double x, double y, double z, double groundY, float age, float size, float[] col) {
        // The ring fades linearly with height, e.g. half strength 1.5 above the floor. A hit below
        // the floor counts as height 0 and gets no boost.
        double up = y - groundY;
        if (age < 0f || age > 12f || up > 3.0) {
            return;
        }
        float q = age / 12f;
        float k = (1f - smooth(q)) * (1f - (float) Math.max(0.0, up) / 3.0f);
        VfxGeom43.disc(s, x, groundY + 0.04, z, 0.0, 1.0, 0.0,
            0.6f + 1.3f * size * easeOut(q), 0.75f, 0.10f, col, 0.5f * k, 1f, 0, age * 0.05f);
    }

    /**
     * The drone body glow: 35 percent of power plus 60 percent of
     * surge, growing wider with surge.
     */
    public static void droneLight(VfxSink43 s, double x, double y, double z, float power, float surge, float[] col) {
        // Example: power 1 with surge 0 gives k 0.35. Surge 1 on its own gives 0.6 and a glow 1.5
        // times wider.
        float k = 0.35f * power + 0.6f * surge;
        if (k <= 0f) {
            return;
        }
        VfxGeom43.sprite(s, x, y, z, 0.6f * (1f + 0.5f * surge), 0.18f, col, 0.9f * k, 1f, 0, 0f);
    }

    /**
     * A held flame from an origin along a direction: two strips,
     * widening then tapering and fading to the tip, plus a base glow;
     * length breathes with flicker and power.
     */
    public static void flame(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float len, float width, float power, double t, int salt, float[] col) {
        if (power <= 0f) {
            return;
        }
        float f = 0.85f + 0.15f * flicker(t * 3.0, salt);
        // The length breathes with flicker, between about 0.85 and 1.0, and shrinks to 60 percent
        // at zero power. The width peaks at the 35 percent point.
        double l = len * f * (0.6f + 0.4f * power);
        double mx = x + dx * l * 0.35, my = y + dy * l * 0.35, mz = z + dz * l * 0.35;
        VfxGeom43.strip(s, x, y, z, mx, my, mz,
            width * 0.8f, width, 0.16f, col, 1.1f * power, 1f, 0.85f, 3, (float) (salt * 3.1));
        VfxGeom43.strip(s, mx, my, mz, x + dx * l, y + dy * l, z + dz * l,
            width, width * 0.4f, 0.16f, col, 0.9f * power, 0.85f, 0f, 3, (float) (salt * 3.1 + l * 0.35));
        VfxGeom43.sprite(s, x, y, z, width * 1.8f, 0.25f, col, 1.2f * power, 1f, 0, 0f);
    }

    // -- Laser look: red. --

    public static final float[] RED = {1.0f, 0.10f, 0.06f};
    public static final float[] RED_HOT = {1.0f, 0.72f, 0.62f};
    public static final float[] MOLTEN = {1.0f, 0.42f, 0.08f};

    /**
     * The laser beam: a thin red strip on a faster flicker, and a
     * light along it.
     */
    public static void laserBeam(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float k, double t, int salt) {
        if (k <= 0f) {
            return;
        }
        float sh = 0.93f + 0.07f * flicker(t * 1.4, salt);
        VfxGeom43.strip(s, ax, ay, az, bx, by, bz,
            0.075f * sh, 0.075f * sh, 0.12f, RED, 2.0f * k, 1f, 1f, 0, 0f);
        VfxGeom43.segmentLight(s, ax, ay, az, bx, by, bz, 1.4f, RED, 0.7f * k);
    }

    /** A small red glow and core on the lens while the laser is ready. */
    public static void laserLens(VfxSink43 s, double x, double y, double z, float ready) {
        if (ready <= 0f) {
            return;
        }
        VfxGeom43.sprite(s, x, y, z, 0.09f, 0.30f, RED, 1.4f * ready, 1f, 0, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.03f, 0.45f, RED, 1.6f * ready, 1f, 1, 0f);
    }

    /**
     * The flare at the lens: a glow, a core and a light; third person
     * also gets a star.
     */
    public static void laserFlare(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float k, double t, int salt, boolean fp) {
        if (k <= 0f) {
            return;
        }
        float f = 0.88f + 0.12f * flicker(t, salt);
        double fx = x + dx * 0.02, fy = y + dy * 0.02, fz = z + dz * 0.02;
        VfxGeom43.sprite(s, fx, fy, fz, 0.13f * f, 0.25f, RED, 2.0f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, fx, fy, fz, 0.05f, 0.45f, RED, 2.4f * k, 1f, 1, 0f);
        if (!fp) {
            VfxGeom43.sprite(s, fx, fy, fz, 0.45f, 0.06f, RED, 0.6f * k * f, 1f, 2, salt * 0.53f + (float) (t * 0.01));
        }
        VfxGeom43.light(s, fx, fy, fz, 1.4f, RED, 1.0f * k);
    }

    /**
     * The laser endpoint: a red glow and core. On a block it also
     * draws a molten spot and spark bursts every 2 ticks.
     */
    public static void laserEnd(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, boolean onBlock, float k, double t, long seed) {
        if (k <= 0f) {
            return;
        }
        // The seed is truncated to int for the flicker salt, so seeds that differ only in their
        // high bits flicker alike.
        float f = 0.86f + 0.14f * flicker(t * 1.6, (int) seed);
        // The glow sits just off the surface.
        double gx = x + nx * 0.05, gy = y + ny * 0.05, gz = z + nz * 0.05;
        VfxGeom43.sprite(s, gx, gy, gz, 0.30f * f, 0.22f, RED, 2.0f * k, 1f, 0, 0f);
        VfxGeom43.sprite(s, gx, gy, gz, 0.11f * f, 0.45f, RED, 2.6f * k, 1f, 1, 0f);
        if (onBlock) {
            VfxGeom43.disc(s, x + nx * 0.015, y + ny * 0.015, z + nz * 0.015,
                nx, ny, nz, 0.17f + 0.03f * f, 0f, 0f, MOLTEN, 1.8f * k, 1f, 1, 0f);
            // Sparks off the molten spot.
            int now = (int) Math.floor(t / 2.0);
            for (int b = 0; b < 6; b++) {
                int burst = now - b;
                float age = (float) (t - burst * 2.0);
                sparks(s, x + nx * 0.03, y + ny * 0.03, z + nz * 0.03,
                    nx, ny, nz, seed * 31L + burst, 4, age, 0.32f, k, RED_HOT, MOLTEN, RED);
            }
        }
        VfxGeom43.light(s, gx, gy, gz, 2.2f, RED, 1.8f * k);
    }

    // -- Jet fire. --

    // The flame ramp: white-hot, gold, orange; JET_COOL for the cool variant.
    public static final float[] JET_HOT = {1.00f, 0.93f, 0.82f};
    public static final float[] JET_GOLD = {1.0f, 0.68f, 0.34f};
    public static final float[] JET_ORANGE = {1.0f, 0.45f, 0.17f};
    public static final float[] JET_COOL = {0.40f, 0.70f, 1.00f};
    public static final double GAS_SPEED = 0.25;
    public static final double MAX_BEND = 0.7;

    /** jetFlame() in the warm hues. */
    public static void jetFlame(VfxSink43 s, double x, double y, double z, double dx, double dy, double dz, float len, float r, float power, float boost, double t, int salt) {
        jetFlame(s, x, y, z, dx, dy, dz, len, r, power, boost, t, salt, false);
    }

    /**
     * The jet flame along a straight axis: length and radius breathe
     * on seeded noise, the flame dims toward head-on views, and a haze,
     * a mouth glow and (seen head-on) a hot base are added. cool
     * switches to the blue hues.
     */
    public static void jetFlame(VfxSink43 s, double x, double y, double z,
                                double dx, double dy, double dz, float len, float r,
                                float power, float boost, double t, int salt,
                                boolean cool) {
        if (power <= 0f || len <= 0.02f || r <= 0f) {
            return;
        }
        float f = 0.90f + 0.10f * flicker(t * 2.0, salt);
        double sec = t / 20.0;
        // Length and radius breathe on seeded noise.
        float l = len * (0.72f + 0.40f * wobble(sec * 9.0, salt + 5));
        r *= 0.88f + 0.24f * wobble(sec * 7.0, salt + 9);

        // How head-on the camera sees the axis: side is 1 side-on, 0 head-on.
        double tx = VfxGeom43.camX() - x, ty = VfxGeom43.camY() - y, tz = VfxGeom43.camZ() - z;
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // With a unit direction, along is |cos| of the angle between the axis and the line to the
        // camera. A camera at the nozzle counts as head-on.
        float along = tl < 1.0e-4 ? 1f : (float) Math.abs((dx * tx + dy * ty + dz * tz) / tl);
        // side is 1 while along is at most 0.80 and 0 from 0.97 up, with a smooth blend between.
        float side = 1f - smooth((along - 0.80f) / 0.17f);
        // w scales with r, so r / w is always 0.66 / 1.3, about 0.51.
        float w = r * 1.3f / 0.66f;

        VfxGeom43.jet(s, x, y, z, dx, dy, dz, l, w, r / w, boost, hash(salt, 3), cool,
            (1.15f + 0.10f * boost) * power * f * (0.25f + 0.75f * side), 1f);

        // Haze along 1.8 times the flame length.
        double hl = l * 1.8;
        VfxGeom43.haze(s, x, y, z,
            x + dx * hl, y + dy * hl, z + dz * hl,
            Math.max(0.12f, r * 2.4f), 0.75f * power);

        // Glow at the mouth, stronger head-on.
        double bx = x + dx * r * 0.6, by = y + dy * r * 0.6, bz = z + dz * r * 0.6;
        VfxGeom43.sprite(s, bx, by, bz, r * 3.6f * f, 0.20f, cool ? JET_COOL : JET_ORANGE, (0.55f - 0.15f * boost + 0.80f * (1f - side)) * power, 1f, 0, 0f);

        // Hot base core when seen head-on.
        if (side < 0.995f) {
            // The base core sits 12 percent of the way along the flame, but never more than 0.25
            // from the nozzle.
            double c = Math.min(l * 0.12, 0.25);
            VfxGeom43.sprite(s, x + dx * c, y + dy * c, z + dz * c,
                r * 1.4f, 0.40f, cool ? BLUE_HOT : JET_HOT, 2.4f * (1f - side) * power, 1f, 1, 0f);
        }
    }

    // -- Missiles. --

    public static void missileStreak(VfxSink43 s, double ax, double ay, double az, double bx, double by, double bz, float w0, float w1, float k0, float k1, boolean cool) {
        VfxGeom43.strip(s, ax, ay, az, bx, by, bz,
            w0, w1, 0.30f, cool ? BLUE_HOT : JET_GOLD, 1.4f, k0, k1, 1, 0f);
    }

    /** A spark streak along its velocity, shifting from hot to orange as k falls. */
    public static void missileSpark(VfxSink43 s, double x, double y, double z,
                                    double vx, double vy, double vz, float k) {
        if (k <= 0f) {
            return;
        }
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1.0e-6;
        // Tail length is 2 percent of speed, capped at 0.24. The 1e-6 added to vl avoids dividing
        // by zero at rest.
        double len = Math.min(0.24, vl * 0.02);
        float[] col = k > 0.6f ? JET_HOT : (k > 0.3f ? JET_GOLD : JET_ORANGE);
        VfxGeom43.strip(s, x - vx / vl * len, y - vy / vl * len, z - vz / vl * len,
            x, y, z, 0.006f, 0.016f, 0.45f, col, 2.0f, 0f, k, 2, 0f);
    }

    /**
     * The missile blast: a flash, five expanding puffs, a shock ring,
     * and a light.
     */
    public static void missileBlast(VfxSink43 s, double x, double y, double z, float age, long seed) {
        if (age < 0f || age > 0.6f) {
            return;
        }
        // Flash: blows up fast, then fades.
        if (age < 0.22f) {
            float k = 1f - age / 0.22f;
            // An ease-out that reaches full size at age 0.08, while the flash itself fades out by
            // 0.22.
            float e = 1f - (1f - Math.min(1f, age / 0.08f)) * (1f - Math.min(1f, age / 0.08f));
            VfxGeom43.sprite(s, x, y, z, 0.5f + 1.5f * e, 0.25f, JET_GOLD, 2.6f * k, 1f, 1, 0f);
        }
        // Puffs.
        for (int j = 0; j < 5; j++) {
            // Separate index ranges, 11, 23 and 37 onward, keep the three values of a puff from
            // being correlated.
            float a = hash(seed, 11 + j), c = hash(seed, 23 + j), d = hash(seed, 37 + j);
            // Puffs last between 0.35 and 0.55, depending on their own hash value.
            float k = Math.max(0f, 1f - age / (0.35f + 0.2f * a));
            if (k <= 0f) {
                continue;
            }
            double ox = (a - 0.5f) * 1.1, oy = c * 0.8, oz = (d - 0.5f) * 1.1;
            double sp = 0.4 + age; // expanding outward
            float r = 0.45f + 0.9f * Math.min(1f, age / 0.3f);
            VfxGeom43.sprite(s, x + ox * sp, y + oy * sp, z + oz * sp, r, 0.3f, JET_ORANGE, 1.8f * k, 1f, 5, a * 6f);
        }
        // One gold shock ring.
        float w = 1f - smooth(age / 0.3f);
        VfxGeom43.disc(s, x, y, z, 0.0, 1.0, 0.0, 0.6f + 2.4f * easeOut(age / 0.3f), 0.78f, 0.08f,
            JET_GOLD, 0.4f * w, 1f, 0, hash(seed, 3) * 6.28f);
        VfxGeom43.light(s, x, y + 0.3, z, 6.0f, JET_ORANGE, 4.0f * Math.max(0f, 1f - age / 0.45f));
    }

    /**
     * Writes a gas path of n nodes from the nozzle into ox/oy/oz
     * without allocating. Each node heads toward where the impulse
     * samples in h carried the gas, its deviation from the straight
     * line capped at MAX_BEND times its depth so the path never hooks
     * backwards; nodes keep equal spacing.
     */
    public static void gasPath(double[] h, int n, double ax, double ay, double az,
                               double dx, double dy, double dz, float len,
                               double[] ox, double[] oy, double[] oz) {
        // Writes node 0 unconditionally, so ox, oy and oz need at least one slot even when n is 0
        // or 1. Node k reads h[9k] through h[9k + 8], so h must hold at least 9 * n values; the
        // first block of nine is never read. Each block holds a start point, a per-depth drift and
        // a per-time drift, in that order.
        ox[0] = ax;
        oy[0] = ay;
        oz[0] = az;
        double step = (double) len / (n - 1);
        for (int k = 1; k < n; k++) {
            double fk = (double) k / (n - 1);
            // tau is how long gas moving at GAS_SPEED takes to reach this depth. Example: len 2, n
            // 5, k 2 gives fk 0.5, depth 1.0, tau 4.0 and a bend limit of 0.7.
            double tau = fk * len / GAS_SPEED;
            int o = k * 9;
            // Where this node's sample carried the gas.
            double gx = h[o] + h[o + 3] * fk * len + h[o + 6] * tau;
            double gy = h[o + 1] + h[o + 4] * fk * len + h[o + 7] * tau;
            double gz = h[o + 2] + h[o + 5] * fk * len + h[o + 8] * tau;
            // Deviation from the straight line, magnitude-capped.
            double sx = ax + dx * fk * len, sy = ay + dy * fk * len, sz = az + dz * fk * len;
            double ex = gx - sx, ey = gy - sy, ez = gz - sz;
            double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // The cap grows with depth, so node 0 never moves off the nozzle and deeper nodes may
            // swing further, but never more than 0.7 times their depth.
            double lim = MAX_BEND * fk * len;
            if (el > lim) {
                double q = lim / el;
                ex *= q;
                ey *= q;
                ez *= q;
            }
            // Step toward the capped point; equal spacing keeps the nodes even.
            double tx = sx + ex - ox[k - 1], ty = sy + ey - oy[k - 1], tz = sz + ez - oz[k - 1];
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // If the target coincides with the previous node, the node steps along the straight
            // direction instead of dividing by zero.
            if (tl < 1e-6) {
                tx = dx;
                ty = dy;
                tz = dz;
                tl = 1.0;
            }
            // Each node moves exactly step toward its target, so the polyline's length is always
            // len. The last node may fall short of its capped point.
            ox[k] = ox[k - 1] + tx / tl * step;
            oy[k] = oy[k - 1] + ty / tl * step;
            oz[k] = oz[k - 1] + tz / tl * step;
        }
    }

    /**
     * Scratch for the pumped path in jetFlamePath, shared by every call. Its length is the 16-node
     * limit that n is clamped to.
     */
    private static final double[] QX = new double[16], QY = new double[16], QZ = new double[16];

    /**
     * Renders a jet flame along an explicit path (at most 16 nodes),
     * scaled by a breathing pump. model picks the authored flame model
     * instead of the ring geometry.
     */
    public static void jetFlamePath(VfxSink43 s, double[] px, double[] py, double[] pz, int n, float r, float power, float boost, double t, int salt, boolean model) {
        // The clamp runs before the n < 2 check, so a longer path is cut to its first 16 nodes
        // rather than rejected.
        n = Math.min(n, QX.length);
        if (power <= 0f || n < 2 || r <= 0f) {
            return;
        }
        float f = 0.90f + 0.10f * flicker(t * 2.0, salt);
        // Same breathing as jetFlame, with the pump scaling the whole path instead of just its
        // length.
        double sec = t / 20.0;
        float pump = 0.72f + 0.40f * wobble(sec * 9.0, salt + 5);
        r *= 0.88f + 0.24f * wobble(sec * 7.0, salt + 9);
        // Scale the path about the mouth by the pump and measure it.
        double x = px[0], y = py[0], z = pz[0];
        double l = 0.0;
        for (int k = 0; k < n; k++) {
            // Scaling about node 0 keeps the mouth fixed while the rest of the path stretches or
            // shrinks with the pump. A pump of 0.72 pulls every node to 72 percent of its distance
            // from the mouth.
            QX[k] = x + (px[k] - x) * pump;
            QY[k] = y + (py[k] - y) * pump;
            QZ[k] = z + (pz[k] - z) * pump;
            if (k > 0) {
                l += VfxGeom43.dist(QX, QY, QZ, k - 1);
            }
        }
        if (l <= 0.02) {
            return;
        }
        // Direction of the first segment.
        double dx = QX[1] - x, dy = QY[1] - y, dz = QZ[1] - z;
        // The tiny epsilon stops a zero-length first segment from dividing by zero. The division
        // does not depend on l, so l > 0.02 alone does not rule this out.
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz) + 1.0e-9;
        dx /= dl;
        dy /= dl;
        dz /= dl;
        double tx = VfxGeom43.camX() - x, ty = VfxGeom43.camY() - y, tz = VfxGeom43.camZ() - z;
        double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
        float along = tl < 1.0e-4 ? 1f : (float) Math.abs((dx * tx + dy * ty + dz * tz) / tl);
        float side = 1f - smooth((along - 0.80f) / 0.17f);
        float in = (1.15f + 0.10f * boost) * power * f;
        // The model branch weights side less than the ring branch. Head-on, it keeps 55 percent of
        // its intensity where the ring branch keeps 25 percent.
        if (model) {
            VfxGeom43.flameModel(s, QX, QY, QZ, n,
                r, boost, hash(salt, 3), false, in * (0.55f + 0.45f * side), 1f, sec);
        } else {
            float w = r * 1.3f / 0.66f;
            VfxGeom43.jetPath(s, QX, QY, QZ, n, w, r / w, boost, hash(salt, 3), false,
                in * (0.25f + 0.75f * side), 1f);
        }
        // Glow at the mouth, stronger head-on.
        double bx = x + dx * r * 0.6, by = y + dy * r * 0.6, bz = z + dz * r * 0.6;
        VfxGeom43.sprite(s, bx, by, bz, r * 3.6f * f, 0.20f, JET_ORANGE, (0.55f - 0.15f * boost + 0.80f * (1f - side)) * power, 1f, 0, 0f);
        if (side < 0.995f) {
            double c = Math.min(l * 0.12, 0.25);
            VfxGeom43.sprite(s, x + dx * c, y + dy * c, z + dz * c, r * 1.4f, 0.40f,
                JET_HOT, 2.4f * (1f - side) * power, 1f, 1, 0f);
        }
        // The haze reaches 1.8 times past the drawn end.
        double ex = QX[n - 1] - x, ey = QY[n - 1] - y, ez = QZ[n - 1] - z;
        VfxGeom43.haze(s, x, y, z, x + ex * 1.8, y + ey * 1.8, z + ez * 1.8,
            Math.max(0.12f, r * 2.4f), 0.75f * power);
    }

    /** Smooth seeded value noise in [0,1), so every flame breathes on its own rhythm. */
    static float wobble(double x, long seed) {
        // Uses floor rather than a cast so negative x lands on the lattice point below, keeping
        // the noise continuous through zero.
        long i = (long) Math.floor(x);
        float f = (float) (x - i);
        f = f * f * (3f - 2f * f); // smoothstep between integer lattice points
        float a = hash(seed, (int) i), b = hash(seed, (int) i + 1);
        // Matches a at every integer and b one step later, so neighbouring cells join without a
        // jump. The result stays within [0, 1) because both hash values do.
        return a + (b - a) * f;
    }

    // -- Light and debris around the jet. --

    public static void jetLight(VfxSink43 s, double x, double y, double z, float radius, float k) {
        VfxGeom43.light(s, x, y, z, radius, JET_GOLD, k);
    }

    /**
     * A spark streak that fades out over its life and does nothing once age reaches life.
     */
    public static void jetSpark(VfxSink43 s, double x, double y, double z, double vx, double vy, double vz, float age, float life, float size) {
        if (age >= life) {
            return;
        }
        float k = 1f - smooth(age / life);
        // The hot and gold phases are fractions of life, here 30 and 65 percent.
        float[] col = age < life * 0.3f ? JET_HOT : (age < life * 0.65f ? JET_GOLD : JET_ORANGE);
        double sp = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Dividing by the speed turns the tail into a world length. Example: speed 0.2 gives a
        // 0.09 tail, and speed 1 is capped at 0.16.
        double len = Math.min(0.16, sp * 0.45) / Math.max(sp, 1e-4);
        VfxGeom43.strip(s, x - vx * len, y - vy * len, z - vz * len, x, y, z,
            size * 0.5f, size, 0.45f, col, 1.2f, 0f, k, 2, 0f);
    }

    /** A warm flat glow and light on the ground. */
    public static void jetSplash(VfxSink43 s, double x, double y, double z, float k, double t, int salt) {
        // Anything at or below 0.02 is treated as off, so near-zero splashes are skipped.
        if (k <= 0.02f) {
            return;
        }
        float f = 0.85f + 0.15f * flicker(t, salt);
        VfxGeom43.disc(s, x, y + 0.02, z, 0.0, 1.0, 0.0,
            (0.6f + 0.7f * k) * f, 0f, 0f, JET_GOLD, 1.1f * k, 1f, 1, 0f);
        VfxGeom43.light(s, x, y + 0.35, z, 2.6f, JET_GOLD, 1.4f * k);
    }

    /** A hot flash, a glow and a light. */
    public static void jetBoom(VfxSink43 s, double x, double y, double z, float k) {
        if (k <= 0f) {
            return;
        }
        VfxGeom43.sprite(s, x, y, z, 0.4f + 0.3f * (1f - k), 0.35f, JET_HOT, 3f * k, 1f, 1, 0f);
        VfxGeom43.sprite(s, x, y, z, 0.9f, 0.20f, JET_GOLD, 1.2f * k, 1f, 0, 0f);
        VfxGeom43.light(s, x, y, z, 5.0f, JET_GOLD, 3.0f * k);
    }

    /** A warm ring disc of the given radius facing along the normal. */
    public static void heatWave(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, float radius, float k) {
        if (k <= 0f || radius <= 0f) {
            return;
        }
        // Divides radius by 0.80 while also passing 0.80, so their product is radius itself.
        VfxGeom43.disc(s, x, y, z, nx, ny, nz, radius / 0.80f, 0.80f, 0.07f, JET_GOLD, 0.35f * k, 1f, 0, radius * 0.7f);
    }

    // -- Sparks: a fan around the normal, slowed by drag and pulled
    //    down by gravity, shifting from hot to mid to deep as they
    //    age. --

    public static void sparks(VfxSink43 s, double x, double y, double z, double nx, double ny, double nz, long seed, int count, float age, float speed, float alpha, float[] hot, float[] mid, float[] deep) {
        // Negative ages draw nothing, so bursts scheduled in the future are simply invisible.
        if (age < 0f) {
            return;
        }
        double[] u = VfxGeom43.perp(nx, ny, nz, SPARK_U);
        double wx = ny * u[2] - nz * u[1], wy = nz * u[0] - nx * u[2], wz = nx * u[1] - ny * u[0];
        for (int i = 0; i < count; i++) {
            // Lifetimes run from 5 to under 11. Any caller that keeps bursts alive must cover ages
            // up to 11.
            float life = 5f + 6f * hash(seed, i * 5);
            if (age >= life) {
                continue;
            }
            double ang = Math.PI * 2 * hash(seed, i * 5 + 1);
            double spread = 0.25 + 0.95 * hash(seed, i * 5 + 2);
            double sp = speed * (0.45 + 0.75 * hash(seed, i * 5 + 3));
            double vx = nx + (u[0] * Math.cos(ang) + wx * Math.sin(ang)) * spread;
            double vy = ny + (u[1] * Math.cos(ang) + wy * Math.sin(ang)) * spread;
            double vz = nz + (u[2] * Math.cos(ang) + wz * Math.sin(ang)) * spread;
            double vl = Math.sqrt(vx * vx + vy * vy + vz * vz);
            vx = vx / vl * sp;
            vy = vy / vl * sp;
            vz = vz / vl * sp;
            // The closed-form integral of a velocity decaying as e^(-0.35 age). Example: at age 2
            // drag is (1 - 0.497) / 0.35, about 1.44, so a spark has covered 1.44 times its launch
            // speed.
            double drag = (1 - Math.exp(-age * 0.35)) / 0.35;
            double px = x + vx * drag;
            // Gravity adds 0.025 * age^2 of drop. Its derivative, 0.05 * age, is the same term
            // subtracted from the tail velocity cvy below.
            double py = y + vy * drag - 0.025 * age * age;
            double pz = z + vz * drag;
            double e = Math.exp(-age * 0.35);
            double cvx = vx * e, cvy = vy * e - 0.05 * age, cvz = vz * e;
            float fade = 1f - smooth(age / life);
            // Switches colour at fixed ages, 2 and 5, not as a fraction of life, so short-lived
            // sparks may never reach the deep hue.
            float[] col = age < 2f ? hot : (age < 5f ? mid : deep);
            VfxGeom43.strip(s, px - cvx * 1.8, py - cvy * 1.8, pz - cvz * 1.8, px, py, pz,
                0.012f, 0.03f, 0.45f, col, 2.0f, 0f, alpha * fade, 2, 0f);
        }
    }
}
