package dev.brivilia.ironman43.flight.client;

import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ThrustVfx43 {

    /** flame length per nozzle (multiplied by the jet's own len) */
    static final float[] LEN = {0.34f, 0.34f, 0.36f, 0.36f, 0.42f, 0.42f, 0.42f, 0.42f, 0.42f};
    /** flame anchor back-off against the jet direction (blocks) */
    static final double SEAT = 0.03;
    /** only this fraction of the shared sparks is ever drawn */
    static final float SPARK_SHARE = 0.30f;
    static final float WING_LEN = 0.60f;
    /** length past this (blocks) is compressed */
    static final float KNEE = 0.55f;
    /** the knee for the boosters */
    static final float BOOSTER_KNEE = 0.90f;
    /** past-the-knee multiplier */
    static final float PAST_KNEE = 0.30f;
    static final boolean MODEL = true;
    /** vertices along a flame path */
    static final int PATH = 7;
    /** time constant (s) of the smoothed aim */
    static final double AIM_SMOOTH = 1.6;

    static final double GENTLE = 0.55;
    static final double DEAD_ZONE = Math.toRadians(4.0);
    static final double TUMBLE_LO = Math.toRadians(9.0);
    static final double TUMBLE_HI = Math.toRadians(16.0);
    static final double BEND_SMOOTH = 1.0;

    // all scratch is static and shared by every flame
    private static final double[] GX = new double[PATH];
    private static final double[] GY = new double[PATH];
    private static final double[] GZ = new double[PATH];

    /** per-jet history, keyed by vehicle id, nozzle and first-person flag */
    private static final Map<Long, Hist> HIST = new HashMap<>();
    /** gas path input: {x,y,z, dirX,dirY,dirZ, motionX,motionY,motionZ} per path vertex */
    private static final double[] GAS = new double[PATH * 9];
    private static final double[] S0 = new double[9], S1 = new double[9];
    /** the bent path handed to the flame drawer */
    private static final double[] PX = new double[PATH];
    private static final double[] PY = new double[PATH];
    private static final double[] PZ = new double[PATH];

    private static double sweptAt;

    private static final float[] P = new float[3];
    private static final float[] D = new float[3];
    private static final Vector3f A = new Vector3f();
    private static final Vector3f B = new Vector3f();

    /** accumulated rendered + lit counts for the HUD probe line */
    static long framesDrawn;
    static int lastJets, lastLights;

    private ThrustVfx43() {}

    /**
     * Draws the wing nozzle flames. Each jet is {x, y, z, dirX, dirY, dirZ, radius (px), length};
     * it is placed on the wing, transformed by the pose and brought back to
     * camera-relative world space. Returns the number drawn, or -1 without a sink.
     */
    static int wingJets(Matrix4f m, float[] f, int side, List<float[]> jets, float heat, double time, float k, int seed) {
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        VfxSink43 sk = Vfx43.begin(cam);
        // -1 tells a missing sink apart from zero jets drawn.
        if (sk == null) return -1;
        Matrix4f inv = IronThrustFx43.entityViewInverse();
        Vec3 c = cam.m_90583_();
        float hk = Mth.m_14036_(heat, 0f, 1.1f);
        // For example, heat 1 gives a scale of (0.35 + 1.05) * k = 1.4k. Heat is clamped to 1.1.
        float scale = (0.35f + 1.05f * hk) * k;
        int made = 0;
        for (int j = 0; j < jets.size(); j++) {
            float[] r = jets.get(j);
            // The per-side, per-jet hash varies length and radius by ±10%.
            float h = IronFins43.hash(side * 977 + j, seed);
            float len = r[7] * scale * (0.9f + 0.2f * h);
            if (len < 0.25f) continue;
            WingMesh43.place(f, r[0], r[1], r[2], P);
            WingMesh43.turn(f, r[3], r[4], r[5], D);
            float dl = Mth.m_14116_(D[0] * D[0] + D[1] * D[1] + D[2] * D[2]);
            m.transformPosition(P[0], P[1], P[2], A);
            // The direction is normalised in wing space before scaling, so len is measured in wing
            // units.
            m.transformPosition(P[0] + D[0] / dl * len, P[1] + D[1] / dl * len, P[2] + D[2] / dl * len, B);
            // The inverse view brings both ends back to camera-relative space. The camera position
            // is added when drawing.
            inv.transformPosition(A);
            inv.transformPosition(B);
            double dx = B.x - A.x, dy = B.y - A.y, dz = B.z - A.z;
            double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (l < 1e-4) continue;
            // The radius is converted from pixels to blocks (/16).
            float rad = r[6] / 16f * (0.9f + 0.2f * h) * 0.8f;
            VfxLook43.jetFlame(sk, A.x + c.f_82479_, A.y + c.f_82480_, A.z + c.f_82481_, dx / l, dy / l, dz / l,
                    (float) l * 0.6f, rad, Math.min(1f, hk), 0.5f * Math.min(1f, hk), time,
                    seed + j * 7 + side * 131);
            made++;
        }
        return made;
    }

    /** one jet's short history of anchor, direction and smoothed aim (a ring buffer),
     *  plus the tumble estimate and the eased bend offsets */
    static final class Hist {
        static final int N = 32;
        final double[] t = new double[N];
        final double[] x = new double[N], y = new double[N], z = new double[N];
        final double[] dx = new double[N], dy = new double[N], dz = new double[N];
        // smoothed aim
        final double[] sx = new double[N], sy = new double[N], sz = new double[N];
        /**
         * head starts at -1 so the first push lands in slot 0.
         */
        int head = -1, size;
        double seen;
        /** 0..1 estimate of how fast the smoothed aim is turning */
        double tumble;
        final double[] devX = new double[PATH], devY = new double[PATH], devZ = new double[PATH];
        double devT = Double.NaN;

        void push(double tt, double px, double py, double pz, double ax, double ay, double az) {
            if (size > 0) {
                double jx0 = px - x[head], jy0 = py - y[head], jz0 = pz - z[head];
                // time went backwards or the anchor jumped more than 3 blocks: start over
                if (tt < t[head] - 1e-6 || jx0 * jx0 + jy0 * jy0 + jz0 * jz0 > 9.0) {
                    size = 0; tumble = 0.0; devT = Double.NaN;
                } else if (tt - t[head] < 1e-4) {
                    // same time as the newest sample: replace it
                    set(head, tt, px, py, pz, ax, ay, az);
                    seen = tt;
                    return;
                }
            }
            // smoothed aim: exponential ease toward the new direction
            double sax = ax, say = ay, saz = az;
            double adt = 0.0;
            if (size > 0) {
                adt = tt - t[head];
                // For example, dt 0.05 s gives k = 1 - exp(-0.05/1.6), about 0.031 per step.
                double k = 1.0 - Math.exp(-adt / AIM_SMOOTH);
                sax = sx[head] + (ax - sx[head]) * k;
                say = sy[head] + (ay - sy[head]) * k;
                saz = sz[head] + (az - sz[head]) * k;
                double l = Math.sqrt(sax * sax + say * say + saz * saz);
                if (l > 1e-6) { sax /= l; say /= l; saz /= l; } else { sax = ax; say = ay; saz = az; }
            }
            head = (head + 1) % N;
            size = Math.min(N, size + 1);
            set(head, tt, px, py, pz, ax, ay, az);
            sx[head] = sax; sy[head] = say; sz[head] = saz;
            seen = tt;
            // tumble: turn of the smoothed aim against the aim 2 s back, per second
            // of history, eased in fast (1 s) and out slow (4 s)
            if (adt > 0.0) {
                at(tt - 2.0, S1);
                double dl = Math.max(-1.0,
                        Math.min(1.0, sax * S1[6] + say * S1[7] + saz * S1[8]));
                double rate = Math.acos(dl)
                        / Math.max(0.5,
                               Math.min(2.0, tt - t[(head - Math.min(size - 1, N - 1) + N) % N]));
                double z = Math.max(0.0, Math.min(1.0,
                        (rate - TUMBLE_LO) / (TUMBLE_HI - TUMBLE_LO)));
                double w = z * z * (3.0 - 2.0 * z);
                // Tumble rises with a 1 s time constant and falls with a 4 s one.
                double tr = 1.0 - Math.exp(-adt / (w > tumble ? 1.0 : 4.0));
                tumble += (w - tumble) * tr;
            }
        }

        void set(int i, double tt, double px, double py, double pz,
                 double ax, double ay, double az) {
            t[i] = tt; x[i] = px; y[i] = py; z[i] = pz;
            dx[i] = ax; dy[i] = ay; dz[i] = az;
        }

        /** samples at time tt: {x,y,z,dx,dy,dz,sx,sy,sz} lerped between the
         *  bracketing samples, clamped to the oldest one */
        void at(double tt, double[] o) {
            int i = head;
            // This walks back from the newest sample. A time older than every sample returns the
            // oldest, so lookbacks beyond the 32-sample span read that sample. At least one push
            // must come first.
            for (int n = 1; n < size; n++) {
                int j = (i - 1 + N) % N;
                if (t[j] <= tt) {
                    double k = Math.max(0.0, Math.min(1.0,
                            (tt - t[j]) / Math.max(1e-6, t[i] - t[j])));
                    o[0] = x[j] + (x[i] - x[j]) * k;
                    o[1] = y[j] + (y[i] - y[j]) * k;
                    o[2] = z[j] + (z[i] - z[j]) * k;
                    o[3] = dx[j] + (dx[i] - dx[j]) * k;
                    o[4] = dy[j] + (dy[i] - dy[j]) * k;
                    o[5] = dz[j] + (dz[i] - dz[j]) * k;
                    o[6] = sx[j] + (sx[i] - sx[j]) * k;
                    o[7] = sy[j] + (sy[i] - sy[j]) * k;
                    o[8] = sz[j] + (sz[i] - sz[j]) * k;
                    return;
                }
                i = j;
            }
            o[0] = x[i]; o[1] = y[i]; o[2] = z[i];
            o[3] = dx[i]; o[4] = dy[i]; o[5] = dz[i];
            o[6] = sx[i]; o[7] = sy[i]; o[8] = sz[i];
        }
    }

    /**
     * Poses a flame path into PX/PY/PZ: each vertex further along the beam
     * follows the smoothed aim of a moment earlier (beyond a dead zone),
     * while tumbling it blends toward the gas path, and the offset from the
     * straight beam is eased toward the new target over time.
     */
    static void bend(Hist h, double t, double ax, double ay, double az,
                     double dx, double dy, double dz, float len) {
        double tumble = h.tumble;
        double step = len / (PATH - 1.0);
        h.at(t, S0);
        // The current aim is copied out now, because S0 is reused for each vertex in the tumble
        // loop.
        double nx = S0[6], ny = S0[7], nz = S0[8];
        GX[0] = ax; GY[0] = ay; GZ[0] = az;
        for (int k = 1; k < PATH; k++) {
            // the gas at this vertex left the nozzle tau seconds ago
            double tau = k / (PATH - 1.0) * len / 0.25;
            h.at(t - tau, S1);
            double ex = S1[6] - nx, ey = S1[7] - ny, ez = S1[8] - nz;
            double chord = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // This turns the chord between two unit aims into their angle. The clamp to 1 keeps
            // asin defined under rounding.
            double theta = 2.0 * Math.asin(Math.min(1.0, chord * 0.5));
            // Below the dead zone there is no bend. Past it the gain ramps toward GENTLE, e.g.
            // theta 8° gives 0.55 * (1 - 4/8) = 0.275.
            double g = theta > DEAD_ZONE ? GENTLE * (1.0 - DEAD_ZONE / theta) : 0.0;
            double gx = dx + ex * g, gy = dy + ey * g, gz = dz + ez * g;
            double gl = Math.sqrt(gx * gx + gy * gy + gz * gz) + 1e-9;
            GX[k] = GX[k - 1] + gx / gl * step;
            GY[k] = GY[k - 1] + gy / gl * step;
            GZ[k] = GZ[k - 1] + gz / gl * step;
        }
        if (tumble > 0.01) {
            for (int k = 0; k < PATH; k++) {
                double tau = k / (PATH - 1.0) * len / 0.25;
                h.at(t - tau, S0);
                h.at(t - tau - 1.0, S1);
                int o = k * 9;
                double al = Math.sqrt(S0[3] * S0[3] + S0[4] * S0[4] + S0[5] * S0[5]) + 1e-9;
                GAS[o] = S0[0];
                GAS[o + 1] = S0[1];
                GAS[o + 2] = S0[2];
                GAS[o + 3] = S0[3] / al;
                GAS[o + 4] = S0[4] / al;
                GAS[o + 5] = S0[5] / al;
                // The gas motion is its anchor displacement over the last second.
                GAS[o + 6] = S0[0] - S1[0];
                GAS[o + 7] = S0[1] - S1[1];
                GAS[o + 8] = S0[2] - S1[2];
            }
            VfxLook43.gasPath(GAS, PATH, ax, ay, az, dx, dy, dz, len, PX, PY, PZ);
        }
        // ease the offset from the straight beam toward the new target
        boolean eased = !Double.isNaN(h.devT) && t - h.devT < 5.0 && t > h.devT;
        // Tumble shortens the time constant: at tumble 1 it is 0.4 s.
        double ek = eased ? 1.0 - Math.exp(-(t - h.devT) / (BEND_SMOOTH * (1.0 - 0.6 * tumble))) : 1.0;
        for (int k = 0; k < PATH; k++) {
            double fk = k / (PATH - 1.0) * len;
            double bx = GX[k], by = GY[k], bz = GZ[k];
            // PX holds gasPath output only under this same condition. Each PX[k] is read before it
            // is overwritten below.
            if (tumble > 0.01) {
                bx += (PX[k] - bx) * tumble;
                by += (PY[k] - by) * tumble;
                bz += (PZ[k] - bz) * tumble;
            }
            double sx = ax + dx * fk, sy = ay + dy * fk, sz = az + dz * fk;
            double ox = bx - sx, oy = by - sy, oz = bz - sz;
            if (eased) {
                ox = h.devX[k] + (ox - h.devX[k]) * ek;
                oy = h.devY[k] + (oy - h.devY[k]) * ek;
                oz = h.devZ[k] + (oz - h.devZ[k]) * ek;
            }
            h.devX[k] = ox; h.devY[k] = oy; h.devZ[k] = oz;
            PX[k] = sx + ox; PY[k] = sy + oy; PZ[k] = sz + oz;
        }
        h.devT = t;
    }

    /** compresses the length past the knee */
    static float soft(float len, float knee) {
        // For example, len 0.8 with knee 0.55 becomes 0.55 + 0.25 * 0.3 = 0.625.
        return len <= knee ? len : knee + (len - knee) * PAST_KNEE;
    }

    // ============================= render =============================

    /**
     * Draw every thrusting flame from a pre-collected list, then the
     * sparks, splashes, booms and heat rings.
     */
    static boolean draw(Minecraft mc, Camera cam,
                        List<IronThrustFx43.Flame> flames,
                        float pt, double now) {
        VfxSink43 sk = Vfx43.begin(cam);
        if (sk == null) return false;
        int nj = 0, nl = 0;
        // one light per vehicle and nozzle group, at the group centroid
        IronFlightVis43 lv = null;
        double cx = 0, cy = 0, cz = 0, fx = 0, fy = 0, fz = 0;
        float pg = 0, pf = 0; int ng = 0, nf = 0;
        // This runs one past the end, with a null sentinel that flushes the last vehicle's group
        // lights. Flames must arrive grouped by vehicle, or one vehicle's group lights split into
        // several.
        for (int li = 0; li <= flames.size(); li++) {
            IronThrustFx43.Flame f = li < flames.size() ? flames.get(li) : null;
            if (f == null || f.v != lv) {
                if (nf > 0) { VfxLook43.jetLight(sk,
                        fx / nf, fy / nf, fz / nf, 2.8f, pf); nl++; }
                if (ng > 0) { VfxLook43.jetLight(sk,
                        cx / ng, cy / ng, cz / ng, 2.2f, pg); nl++; }
                cx = cy = cz = fx = fy = fz = 0; pg = pf = 0; ng = nf = 0;
                if (f == null) break;
                lv = f.v;
            }
            float th = Math.min(1f, f.th);
            if (f.n == 4) {
                th *= f.v.booster == 2 || f.v.booster == 1
                        ? 1f
                        : f.v.booster == 3 ? 1f - VfxLook43.smooth(f.v.boosterProgress(now) / 0.12f) : 0;
                if (th <= 0.01f) continue;
            }
            float boost = f.boost ? th : 0;
            float rm = f.base > 0
                    ? f.base * (f.n <= 1 ? 0.90f : f.n <= 3 ? 0.72f : 1f)
                    : f.r * 0.8f;
            float rad = rm * 0.9f;
            float len = soft(f.len * LEN[f.n], f.n == 4 ? BOOSTER_KNEE : KNEE);
            double ax = f.at.f_82479_ - f.d.f_82479_ * SEAT;
            double ay = f.at.f_82480_ - f.d.f_82480_ * SEAT;
            double az = f.at.f_82481_ - f.d.f_82481_ * SEAT;
            // The key packs the vehicle id times 64, the nozzle times 2 and the first-person flag,
            // so nozzle indices must stay below 32 or one vehicle's keys run into the next id's.
            // First-person and third-person flames keep separate histories.
            Hist h = HIST.computeIfAbsent(f.v.id * 64L + f.n * 2L + (f.fp ? 1L : 0L), key -> new Hist());
            h.push(now, ax, ay, az, f.d.f_82479_, f.d.f_82480_, f.d.f_82481_);
            // The extra 0.03 matches the SEAT back-off, so the tip lands where the unshifted flame
            // would end.
            bend(h, now, ax, ay, az, f.d.f_82479_, f.d.f_82480_, f.d.f_82481_, len + 0.03f);
            VfxLook43.jetFlamePath(sk, PX, PY, PZ, PATH,
                    rad, th, boost, now, f.seed, true);
            nj++;
            // Lights sit 30% of the way along the flame from the unshifted anchor.
            double hvx = f.at.f_82479_ + f.d.f_82479_ * len * 0.3;
            double hvy = f.at.f_82480_ + f.d.f_82480_ * len * 0.3;
            double hvz = f.at.f_82481_ + f.d.f_82481_ * len * 0.3;
            if (f.n <= 1) { VfxLook43.jetLight(sk,
                    hvx, hvy, hvz, 2.0f, 0.9f * th); nl++; }
            else if (f.n == 4) { VfxLook43.jetLight(sk,
                    hvx, hvy, hvz, 4.5f, (2.0f + 0.5f * boost) * th); nl++; }
            else if (f.n <= 3) { fx += hvx; fy += hvy; fz += hvz; pf += (0.80f + 0.25f * boost) * th; nf++; }
            else { cx += hvx; cy += hvy; cz += hvz; pg += 0.25f * th; ng++; }
        }
        // ======== SPARKS: only a fixed share of the living ones ========
        for (IronThrustFx43.Spark s : IronThrustFx43.SPARKS) {
            float sAge = s.age + pt;
            // The identity hash picks a stable subset, so the same sparks are drawn every frame.
            if (sAge >= s.life || IronThrustFx43.hash(System.identityHashCode(s), 71) >= SPARK_SHARE) continue;
            VfxLook43.jetSpark(sk, s.x + s.vx * pt, s.y + s.vy * pt, s.z + s.vz * pt,
                    s.vx, s.vy, s.vz, sAge, s.life, s.size * 0.6f);
        }
        // ======== SPLASH ========
        for (var e : IronThrustFx43.SPLASH.entrySet()) {
            double[] s = e.getValue();
            VfxLook43.jetSplash(sk, s[0], s[1], s[2],
                    (float) s[3], now, e.getKey());
        }
        // ======== BOOM: fades over 3 s ========
        for (IronFlightVis43 v : IronFlightVis43.ALL.values()) {
            double age = now - v.boomAt;
            // A boomAt of Long.MIN_VALUE marks no boom.
            if (v.boomAt == Long.MIN_VALUE || age < 0 || age >= 3.0) continue;
            Entity e = mc.f_91073_.m_6815_(v.id);
            if (e instanceof AbstractClientPlayer p) {
                Vec3 b = IronThrustFx43.boomPoint(p, v);
                VfxLook43.jetBoom(sk, b.f_82479_, b.f_82480_, b.f_82481_,
                        (float) (1 - age / 3.0));
            }
        }
        // heat ripple
        for (IronThrustFx43.Ring r : IronThrustFx43.RINGS) {
            if (r.dust) continue;
            float a = r.age + pt - r.delay;
            if (a < 0) continue;
            float k = Math.min(1f, a / r.life);
            // cubic ease-out of the radius
            float e = 1 - (1 - k) * (1 - k) * (1 - k);
            VfxLook43.heatWave(sk, r.x, r.y, r.z, r.nx, r.ny, r.nz,
                    r.r0 + (r.r1 - r.r0) * e,
                    r.alpha * (1 - k) * (1 - k * 0.3f));
        }
        // periodic sweep of stale histories
        if (now - sweptAt > 100 || now < sweptAt) {
            sweptAt = now;
            Iterator<Hist> it = HIST.values().iterator();
            while (it.hasNext()) {
                Hist h = it.next();
                if (now - h.seen > 40 || h.seen > now) it.remove();
            }
        }
        lastJets = nj; lastLights = nl; framesDrawn++;
        return true;
    }

}
