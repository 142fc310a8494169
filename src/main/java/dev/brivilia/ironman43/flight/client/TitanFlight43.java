package dev.brivilia.ironman43.flight.client;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Drives a player's flight visuals from an optional data source and plays
 * the blast, smoke, skid and takeoff effects.
 */
public final class TitanFlight43 {
    private TitanFlight43() {
    }

    /**
     * Optional provider. Returns {@code [4 palm thrusts, 4 palm lengths,
     * booster phase, booster phase ms, booster thrust, booster length]}
     * for a player, or null when it has no data for that player.
     */
    public static volatile Function<AbstractClientPlayer, float[]>
            source = p -> null;


    public static long drives;
    public static long blasts;
    public static long smokes;

    public static long skids;

    /** Values from the last drive of the local player. */
    public static int lastBooster;
    public static float lastPalm;
    public static float lastSole;
    public static float lastBoosterThrust;

    /**
     * Returns false and leaves vis untouched when there is no data. The data must hold at least 12
     * values, vis.cur and vis.old at least 29, and the thrust and len arrays at least 9.
     */
    static boolean drive(IronFlightVis43 vis, AbstractClientPlayer p, long now) {
        // Read the volatile field once so the null check and the call use the same provider even
        // if another thread replaces it.
        Function<AbstractClientPlayer, float[]> provider = source;
        float[] data = provider == null ? null : provider.apply(p);
        if (data == null) {
            return false;
        }
        drives++;

        // Keep the previous frame's state.
        System.arraycopy(vis.cur, 0, vis.old, 0, 29);
        vis.oldWeight = vis.weight;
        System.arraycopy(vis.thrust, 0, vis.oldThrust, 0, 9);
        System.arraycopy(vis.len, 0, vis.oldLen, 0, 9);
        vis.oldFin = vis.fin;
        vis.oldFire = vis.fire;
        vis.oldSweep = vis.sweep;
        // Fin, fire and sweep decay locally.
        vis.fin = Math.max(-0.36f, vis.fin - IronFins43.meltRate() * 1.5f);
        // A full fire of 1 reaches 0 in six drives, and a full sweep in eight.
        vis.fire = Math.max(0f, vis.fire - 1f / 6f);
        vis.sweep = Math.max(0f, vis.sweep - 1f / 8f);

        vis.finWant = false;
        vis.flying = false;
        vis.wasFlying = false;
        vis.afterFlight = false;
        vis.landKind = 0;

        vis.weight = 0f;
        // Spring the palm and sole jets toward the provided values.
        for (int i = 0; i < 4; i++) {
            // Thrust rises faster than it falls. From 0 toward 1 it reaches 0.6 after one drive,
            // and from 1 toward 0 it is still 0.6 after one drive.
            vis.thrust[i] += (data[i] - vis.thrust[i]) * (data[i] > vis.thrust[i] ? 0.6f : 0.4f);
            vis.len[i] += (data[4 + i] - vis.len[i]) * 0.45f;
            // Easing alone only shrinks thrust by a fixed factor each drive and never reaches
            // exactly zero, so it snaps to 0 once the target is 0 and it drops below 0.01.
            if (data[i] == 0f && vis.thrust[i] < 0.01f) vis.thrust[i] = 0f;
        }
        vis.thrust[4] += (data[10] - vis.thrust[4]) * 0.6f;
        vis.len[4] += (data[11] - vis.len[4]) * 0.5f;
        if (data[10] == 0f && vis.thrust[4] < 0.01f) vis.thrust[4] = 0f;
        // Slots 5 to 8 have no provided value and keep 40% per drive, so 1 becomes 0.4 and then
        // 0.16.
        for (int i = 5; i < 9; i++) {
            vis.thrust[i] *= 0.4f;
            vis.len[i] *= 0.4f;
        }

        // data[8] is the booster phase, data[9] its age in ms: on a phase
        // change the start time is set back by that age.
        int phase = (int) data[8];
        // boosterAt is reset only on a phase change, so repeated frames in the same phase keep the
        // first start time. With now 10000 and data[9] at 250, boosterAt is 9750.
        if (phase != vis.booster) {
            vis.booster = phase;
            vis.boosterAt = now - (long) data[9];
        }
        // Only the local player updates the last* diagnostics.
        if (p == Minecraft.m_91087_().f_91074_) {
            lastBooster = vis.booster;
            lastPalm = vis.thrust[0];
            lastSole = vis.thrust[2];
            lastBoosterThrust = vis.thrust[4];
            IronFlightVis43.lastState = "titan";
        }
        return true;
    }

    /** A blast flash: two expanding blue-white rings, a burst of sparks
     *  and a few puffs around the direction {@code dir}. */
    public static void kickBlast(Vec3 at, Vec3 dir) {
        blasts++;
        // A dir whose m_82556_ is below 1e-6 falls back to +Z, so the rings and sparks always have
        // an axis.
        Vec3 d = dir.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        IronThrustFx43.ring(at, d, 0.2f, 2.2f, 9f, 0.55f, 0.95f, BLUE_WHITE, false, 0f);
        IronThrustFx43.ring(at, d, 0.1f, 1.3f, 6f, 0.35f, 1f, BLUE_WHITE, false, 1f);
        for (int i = 0; i < 18; i++) {
            // Sparks spread evenly around the blast axis.
            double a = i * TAU_F / 18.0;
            Vec3 w = perpendicular(d, a);
            double speed = 0.28 + (i % 3) * 0.08;
            IronThrustFx43.spark(at.f_82479_, at.f_82480_, at.f_82481_,
                    w.f_82479_ * speed + d.f_82479_ * 0.12,
                    w.f_82480_ * speed + d.f_82480_ * 0.12 + 0.03,
                    w.f_82481_ * speed + d.f_82481_ * 0.12,
                    8 + i % 4, 0.06f);
        }
        // Six puffs around the axis.
        for (int i = 0; i < 6; i++) {
            // 1.047 is about pi/3, so the six puffs cover the full circle.
            Vec3 w = perpendicular(d, i * 1.047);
            IronThrustFx43.puff(at.f_82479_, at.f_82480_, at.f_82481_,
                    w.f_82479_ * 0.06 + d.f_82479_ * 0.05, w.f_82480_ * 0.06 + 0.02,
                    w.f_82481_ * 0.06 + d.f_82481_ * 0.05,
                    0.45f, 0.05f, 16f, 0.92f, 0.5f);
        }
    }

    static final float[] BLUE_WHITE = {0.78f, 0.9f, 1f};

    /** Smoke cloud from a seed: a light core, a rising plume and a skirt
     *  spreading along the ground, all pushed by the wind. */
    public static void smoke(Vec3 at, double groundY, long seed, float life, double windX, double windZ) {
        smokes++;
        // The same seed gives the same cloud. Every draw below depends on the order of the calls
        // to r, so reordering them changes every cloud.
        java.util.Random r = new java.util.Random(seed);
        // Random offset of the cloud's centre.
        at = at.m_82520_((r.nextDouble() - 0.5) * 1.1,
                (r.nextDouble() - 0.35) * 0.9, (r.nextDouble() - 0.5) * 1.1);
        // Core: a few light puffs near the centre.
        for (int k = 0; k < 3; k++) {
            double ga = r.nextDouble() * Math.PI * 2.0;
            double gr = r.nextDouble() * 0.35;
            double cx = Math.cos(ga) * gr;
            double cz = Math.sin(ga) * gr;
            double cyo = (r.nextDouble() - 0.4) * 0.5;
            IronThrustFx43.puff(at.f_82479_ + cx, at.f_82480_ + cyo, at.f_82481_ + cz,
                    cx * 0.08 + windX * 2.0, 0.02 + r.nextDouble() * 0.02, cz * 0.08 + windZ * 2.0,
                    0.45f + r.nextFloat() * 0.3f, 0.03f + r.nextFloat() * 0.015f,
                    life * (0.75f + r.nextFloat() * 0.3f), 0.05f + r.nextFloat() * 0.06f, 0.5f);
        }
        // Plume: radial and rising; faster risers get a lighter shade.
        for (int i = 0; i < 9; i++) {
            double dirA = r.nextDouble() * Math.PI * 2.0;
            double hr = 0.06 + r.nextDouble() * 0.1;
            double up = 0.08 + r.nextDouble() * 0.1;
            // The shade follows up. An up of 0.08 adds nothing and one near 0.18 adds about 0.16,
            // on top of a 0.1 base and up to 0.06 of noise.
            float g = (float) (0.1 + ((up - 0.08) / 0.1) * 0.16 + r.nextDouble() * 0.06);
            IronThrustFx43.puff(at.f_82479_ + Math.cos(dirA) * 0.25, at.f_82480_ + r.nextDouble() * 0.3,
                    at.f_82481_ + Math.sin(dirA) * 0.25,
                    Math.cos(dirA) * hr + windX * 3.0, up, Math.sin(dirA) * hr + windZ * 3.0,
                    0.3f + r.nextFloat() * 0.3f, 0.045f + r.nextFloat() * 0.04f,
                    life * (0.75f + r.nextFloat() * 0.45f), g, 0.38f);
        }
        // Skirt: spreads flat along the ground.
        for (int i = 0; i < 8; i++) {
            // The puffs sit at eight even angles, each shifted by up to 0.5 rad.
            double ga = i * (Math.PI * 2.0) / 8.0 + r.nextDouble() * 0.5;
            double gs = 0.14 + r.nextDouble() * 0.1;
            IronThrustFx43.puff(at.f_82479_ + Math.cos(ga) * 0.4, groundY + 0.12 + r.nextDouble() * 0.18,
                    at.f_82481_ + Math.sin(ga) * 0.4,
                    Math.cos(ga) * gs + windX * 2.0, r.nextDouble() * 0.01, Math.sin(ga) * gs + windZ * 2.0,
                    0.4f + r.nextFloat() * 0.3f, 0.05f + r.nextFloat() * 0.03f,
                    life * (1.0f + r.nextFloat() * 0.4f), 0.25f + r.nextFloat() * 0.13f, 0.32f);
        }
    }

    /** Drifting smoke: fewer puffs, moved further by the wind as it ages. */
    public static void smokeDrift(Vec3 at, long seed, float life, double windX, double windZ, double age) {
        smokes++;
        java.util.Random r = new java.util.Random(seed);
        for (int i = 0; i < 4; i++) {
            double dirA = r.nextDouble() * Math.PI * 2.0;
            double dr = 0.5 + r.nextDouble() * 1.0;
            // The wind offset grows with age. A windX of 0.1 at age 2 shifts x by 1.0.
            double x = at.f_82479_ + Math.cos(dirA) * dr + windX * age * 5.0;
            double z = at.f_82481_ + Math.sin(dirA) * dr + windZ * age * 5.0;
            double y = at.f_82480_ + 0.4 + r.nextDouble() * 1.4;
            IronThrustFx43.puff(x, y, z, windX * 4.0, 0.05 + r.nextDouble() * 0.05,
                    windZ * 4.0, 0.5f + r.nextFloat() * 0.4f, 0.05f + r.nextFloat() * 0.04f,
                    life * (0.7f + r.nextFloat() * 0.4f),
                    (float) (0.16 + (y - at.f_82480_) * 0.08 + r.nextDouble() * 0.06), 0.28f);
        }
    }

    public static void skid(Vec3 feet, Vec3 back, boolean ignite) {
        skids++;
        if (ignite) {
            // Ground ring on the first skid.
            IronThrustFx43.ring(feet.m_82520_(0, 0.04, 0), new Vec3(0, 1, 0),
                    0.3f, 2.2f, 14f, 0.6f, 0.55f, null, true, 0f);
        }
        // Two puffs beside the feet, drifting backward.
        Vec3 b = back.m_82556_() < 1.0e-6 ? Vec3.f_82478_ : back.m_82541_();
        for (int i = 0; i < 2; i++) {
            // side is -0.25 or +0.25. The offset (b.z, -b.x) places the two puffs on either side
            // of b.
            double side = (i - 0.5) * 0.5;
            IronThrustFx43.puff(feet.f_82479_ + side * b.f_82481_, feet.f_82480_ + 0.05,
                    feet.f_82481_ - side * b.f_82479_,
                    b.f_82479_ * 0.06 + side * 0.04, 0.01, b.f_82481_ * 0.06,
                    0.25f, 0.025f, 12f, 0.62f, 0.38f);
        }
    }

    /** Two ground rings at the feet on takeoff. */
    public static void takeoff(Vec3 feet) {
        IronThrustFx43.ring(feet.m_82520_(0, 0.05, 0), new Vec3(0, 1, 0),
                0.3f, 2.8f, 12f, 0.6f, 0.6f, IronThrustFx43.HOT, false, 0f);
        IronThrustFx43.ring(feet.m_82520_(0, 0.06, 0), new Vec3(0, 1, 0),
                0.4f, 3.4f, 20f, 0.9f, 0.45f, null, true, 0f);
    }

    private static final float TAU_F = 6.2831855f;

    /** Unit vector at {@code angle} around the axis {@code n}. */
    static Vec3 perpendicular(Vec3 n, double angle) {
        // The reference axis switches to X when |n.y| is 0.9 or more, which keeps it well away
        // from n.
        Vec3 e = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 u = n.m_82537_(e).m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        return u.m_82490_(Math.cos(angle)).m_82549_(v.m_82490_(Math.sin(angle)));
    }
}
