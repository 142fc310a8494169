/*
 * Finds young breath particles in the client particle engine whose centres fall inside a cone of a
 * visible breath emitter, zeroes their alpha and calls m_107274_ on them. tick copies each
 * eligible emitter into the parallel cone arrays, looks up the reflected fields once, and then
 * walks only the particle queues for the kinds of cone present. scan walks a queue newest-first
 * and tests each candidate with inCone against the shared cone arrays. Repeated failures switch
 * the whole class off through fail.
 */
package dev.brivilia.breath39;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.DustParticle;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.PlayerCloudParticle;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.Logger;

/** Hides young breath particles inside the active breath cones by zeroing their alpha and removing them. */
final class LegacyBreathCull39 {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Particles whose age field is above 2 ticks are never culled and count towards the old run
     * that ends a scan.
     */
    private static final int MAX_AGE = 2;
    private static final int SCAN_CAP = 2048;
    /**
     * A scan stops after 48 old particles in a row, so older entries near the head of a queue are
     * skipped.
     */
    private static final int OLD_RUN = 48;
    /**
     * Queues larger than this are skipped whole rather than growing the snapshot buffer past 65536
     * slots.
     */
    private static final int MAX_BUFFER = 65536;
    private static final int MAX_CONES = 16;
    /**
     * Parallel arrays indexed by cone slot, filled in tick and read by inCone; only slots below
     * cones are valid and later slots keep stale values.
     */
    private static final double[] EX = new double[MAX_CONES];
    private static final double[] EY = new double[MAX_CONES];
    private static final double[] EZ = new double[MAX_CONES];
    private static final double[] AX = new double[MAX_CONES];
    private static final double[] AY = new double[MAX_CONES];
    private static final double[] AZ = new double[MAX_CONES];
    private static final double[] REACH = new double[MAX_CONES];
    private static final boolean[] WIND = new boolean[MAX_CONES];
    private static int cones;
    /**
     * Reused snapshot array for scan, grown in powers of two and nulled after each use so it holds
     * no particle references between ticks.
     */
    private static Object[] buffer = new Object[1024];
    private static boolean initDone;
    private static boolean disabled;
    private static Field particlesField;
    private static Field ageField;
    private static Field redField;
    private static Field greenField;
    private static Field blueField;
    private static Field alphaField;

    /**
     * Counters for diagnostics only; nothing in this class reads them back.
     */
    static int culled;
    static int culledClouds;
    static int culledDust;
    static int errors;
    /** Particles walked this tick across the breath queues; 0 when no cone is active. */
    static int lastScanned;
    static int scans;

    private LegacyBreathCull39() {
    }

    static boolean enabled() {
        return initDone && !disabled;
    }

    static void tick(Minecraft mc, BreathEmitter39[] emitters) {
        if (disabled) {
            return;
        }
        // Particles are bucketed by render type, so only the queues that
        // hold breath particles are walked.
        boolean anyWind = false;
        boolean anyCold = false;
        cones = 0;
        for (BreathEmitter39 e : emitters) {
            // An emitter becomes a cone only if it is used, seen, active or idle for at most 3
            // ticks, and owned by a Player; emitters past the first 16 that pass the other checks
            // are dropped.
            if (!e.used() || !e.seen || (!e.active && e.idle > 3) || cones >= MAX_CONES || !(e.player instanceof Player)) {
                continue;
            }
            boolean wind = e.kind == 1;
            EX[cones] = e.ex;
            EY[cones] = e.ey;
            EZ[cones] = e.ez;
            AX[cones] = e.ax;
            AY[cones] = e.ay;
            AZ[cones] = e.az;
            // The 0.3 margin lengthens the cone beyond the emitter's own length.
            REACH[cones] = e.len + 0.3;
            WIND[cones] = wind;
            cones++;
            if (wind) {
                anyWind = true;
            } else {
                anyCold = true;
            }
        }
        // Reset before the early return so the value reads 0 on ticks with no cones.
        lastScanned = 0;
        if (cones == 0) {
            return;
        }
        try {
            // Fields are looked up lazily on the first tick that has a cone, so no reflection runs
            // while no one breathes.
            if (!initDone) {
                init();
                if (disabled) {
                    return;
                }
            }
            ParticleEngine engine = mc.f_91061_;
            if (engine == null) {
                return;
            }
            Object map = particlesField.get(engine);
            if (!(map instanceof Map)) {
                fail("ParticleEngine.particles is not a map", null);
                return;
            }
            scans++;
            // Wind cones scan only the f_107431_ queue and cold cones only the f_107430_ queue, so
            // a tick with a single kind walks one queue.
            if (anyWind) {
                scan(((Map<?, ?>) map).get(ParticleRenderType.f_107431_), true);
            }
            if (anyCold) {
                scan(((Map<?, ?>) map).get(ParticleRenderType.f_107430_), false);
            }
        } catch (final Exception | LinkageError ex) {
            // Linkage errors are caught too, so a missing class or field counts towards disabling
            // instead of reaching the caller.
            fail("legacy breath particle cull failed", ex);
        }
    }

    private static void init() {
        // Set before the lookups, so a failed lookup is never retried; disabled then stops every
        // later tick.
        initDone = true;
        try {
            particlesField = ObfuscationReflectionHelper.findField(ParticleEngine.class, "f_107289_");
            ageField = ObfuscationReflectionHelper.findField(Particle.class, "f_107224_");
            redField = ObfuscationReflectionHelper.findField(Particle.class, "f_107227_");
            greenField = ObfuscationReflectionHelper.findField(Particle.class, "f_107228_");
            blueField = ObfuscationReflectionHelper.findField(Particle.class, "f_107229_");
            alphaField = ObfuscationReflectionHelper.findField(Particle.class, "f_107230_");
        } catch (RuntimeException | LinkageError ex) {
            errors++;
            disabled = true;
            LOGGER.warn("Superman Rise: legacy breath particle cull disabled (reflection failed)", ex);
        }
    }

    private static void fail(String what, Throwable ex) {
        // The first error is logged; the third disables the cull and logs again, and errors in
        // between are silent.
        errors++;
        if (errors >= 3) {
            disabled = true;
        }
        if (errors == 1 || disabled) {
            LOGGER.warn("Superman Rise: " + what + (disabled ? "; disabled" : ""), ex);
        }
    }

    /**
     * Scan one queue newest-first: young particles sit at the tail, so the
     * walk stops after a long run of old particles. The snapshot reuses a
     * shared buffer.
     */
    private static void scan(Object queue, boolean wind) throws IllegalAccessException {
        if (!(queue instanceof Collection<?> particles)) {
            return;
        }
        int size = particles.size();
        if (size == 0) {
            return;
        }
        if (size > buffer.length) {
            if (size > MAX_BUFFER) {
                return;
            }
            // Rounds up to the next power of two: a size of 1500 gives highestOneBit(1499) = 1024,
            // shifted to 2048.
            buffer = new Object[Integer.highestOneBit(size - 1) << 1];
        }
        Object[] arr = particles.toArray(buffer);
        // Guards against toArray returning a shorter array than the size read just before.
        int n = Math.min(size, arr.length);
        try {
        int scanned = 0;
        int oldRun = 0;
        // Walks from the tail, capped at 2048 entries per queue whether or not they are particles.
        for (int i = n - 1; i >= 0 && scanned < SCAN_CAP; i--) {
            Object o = arr[i];
            scanned++;
            if (!(o instanceof Particle p)) {
                continue;
            }
            if (ageField.getInt(p) > MAX_AGE) {
                if (++oldRun >= OLD_RUN) {
                    break;
                }
                continue;
            }
            oldRun = 0;
            // Only particles that pass m_107276_ and match the cone kind are tested:
            // PlayerCloudParticle for wind, DustParticle with a cold colour otherwise.
            if (!p.m_107276_()
                    || (wind ? !(p instanceof PlayerCloudParticle) : !(p instanceof DustParticle) || !coldColour(p))) {
                continue;
            }
            AABB bb = p.m_107277_();
            // The particle's position is taken as the centre of its m_107277_ box.
            if (inCone((bb.f_82288_ + bb.f_82291_) * 0.5, (bb.f_82289_ + bb.f_82292_) * 0.5,
                    (bb.f_82290_ + bb.f_82293_) * 0.5, wind)) {
                alphaField.setFloat(p, 0.0F);
                p.m_107274_();
                culled++;
                if (wind) {
                    culledClouds++;
                } else {
                    culledDust++;
                }
            }
        }
        lastScanned += scanned;
        } finally {
            // Nulling the snapshot in finally keeps the shared buffer from pinning particles even
            // when a reflective access throws.
            Arrays.fill(arr, 0, n, null);
        }
    }

    /** Blue-dominant dust colour of the cold breath. */
    private static boolean coldColour(Particle p) throws IllegalAccessException {
        // Blue below 0.4 is rejected before dividing by it; for r 0.3, g 0.8, b 1.0 the ratios 0.3
        // and 0.8 both fall in range and the dust counts as cold.
        float b = blueField.getFloat(p);
        if (b < 0.4F) {
            return false;
        }
        float rb = redField.getFloat(p) / b;
        float gb = greenField.getFloat(p) / b;
        return rb > 0.18F && rb < 0.42F && gb > 0.55F && gb < 1.08F;
    }

    /**
     * For each cone of the matching kind, s is the point's distance along the axis from the
     * emitter and the perpendicular offset is compared with a radius that widens with s. For a
     * cold cone at s = 2 the radius is 0.6 + 0.24 = 0.84; for a wind cone it is 0.7 + 0.6 = 1.3.
     */
    private static boolean inCone(double x, double y, double z, boolean wind) {
        for (int k = 0; k < cones; k++) {
            if (WIND[k] != wind) {
                continue;
            }
            double vx = x - EX[k];
            double vy = y - EY[k];
            double vz = z - EZ[k];
            double s = vx * AX[k] + vy * AY[k] + vz * AZ[k];
            // Points up to 0.8 behind the emitter or 2 past the reach are still tested; behind the
            // emitter d is clamped to 0 so the base radius applies.
            if (s < -0.8 || s > REACH[k] + 2.0) {
                continue;
            }
            double px = vx - AX[k] * s;
            double py = vy - AY[k] * s;
            double pz = vz - AZ[k] * s;
            double d = Math.max(0.0, s);
            double rad = wind ? 0.7 + 0.3 * d : 0.6 + 0.12 * d;
            if (px * px + py * py + pz * pz <= rad * rad) {
                return true;
            }
        }
        return false;
    }

    static void clear() {
        // Drops the cone count and all buffered references without touching counters or the
        // disabled state.
        cones = 0;
        Arrays.fill(buffer, null);
    }
}
