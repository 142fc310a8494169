/*
 * Paints the cannon's per-frame vector effects into the sink returned by Vfx43.begin. For each
 * player set, draw works out whether the drones are grown, then draws drone lights and flames,
 * charge flares and beams from that player's CannonVis43 timing and point rows. After all players,
 * it draws the shared bolt and hit lists held in CannonFx43. The point rows are read as drone
 * centres (pts[0]), offsets scaled onto those centres (pts[1]), thrusters (pts[2]) and the two
 * muzzles (pts[3]). Counters on CannonFx43 are bumped as pieces are drawn.
 */
package dev.brivilia.ironman43.cannon.client;

import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The cannon effects, painted with vectors (see the {@code vfx} package): drone lights and
 * flames, charge flares, beams with muzzles and the arrival strike, travelling bolts and hits.
 */
final class CannonVfx43 {

    /**
     * Counts only the draw calls that obtained a sink.
     */
    static long framesDrawn;

    private CannonVfx43() {}

    /** Draw every fighter + bolt + hit; false when no sink exists. */
    static boolean draw(Minecraft mc, Camera camera, List<Object[]> sets, double t, float partial, float[] lights) {
        VfxSink43 s = Vfx43.begin(camera);
        if (s == null) return false;
        // Each set is untyped, so the casts rely on the order player, CannonVis43, Vec3[][],
        // Boolean; a null in set[3] fails when it is unboxed.
        for (Object[] set : sets) {
            AbstractClientPlayer p = (AbstractClientPlayer) set[0];
            CannonVis43 vis = (CannonVis43) set[1];
            Vec3[][] pts = (Vec3[][]) set[2];
            boolean fp = (Boolean) set[3];
            // Computed once per player and shared by drones and charge so both agree on
            // visibility.
            boolean grown = grown(vis, t);
            drones(s, vis, pts, t, grown, lights, p.m_19879_());
            charge(s, vis, pts, t, grown, fp, p.m_19879_());
            beams(s, mc, p, vis, pts, t, partial, fp);
        }
        // Bolts and hits are global lists, drawn once per frame rather than once per player.
        bolts(s, t);
        hits(s, camera.m_90583_(), t);
        framesDrawn++;
        return true;
    }

    /** Whether the drones are far enough along to be drawn. */
    static boolean grown(CannonVis43 vis, double t) {
        int mode = vis.mode(t);
        // OUT is always drawn, FORMING only after 0.36 s, MELTING only during the first 95% of the
        // melt; with the 1.6 s melt that is up to 1.52 s.
        return mode == CannonVis43.OUT
                || (mode == CannonVis43.FORMING && vis.seconds(t) > 0.36f)
                || (mode == CannonVis43.MELTING && vis.seconds(t) < vis.meltS() * 0.95f);
    }

    /** Light and thruster flame on every drone; nothing in claw mode. */
    static void drones(VfxSink43 s, CannonVis43 vis, Vec3[][] pts, double t, boolean grown, float[] lights, int id) {
        if (!grown || vis.claw) return;
        float power = vis.power(t);
        float surge = vis.chargeFlash(t);
        // Four drone slots; a missing centre skips that slot entirely.
        for (int k = 0; k < 4; k++) {
            Vec3 c = pts[0][k];
            Vec3 f = pts[1][k];
            if (c == null) continue;
            if (power > 0.01f && f != null) {
                VfxLook43.droneLight(s, c.f_82479_ + f.f_82479_ * 0.12, c.f_82480_ + f.f_82480_ * 0.12,
                        c.f_82481_ + f.f_82481_ * 0.12, power, surge, lights);
                CannonFx43.halosDrawn++;
            }
            Vec3 th = pts[2][k];
            if (th != null) {
                // The flame points straight down from 0.03 below the thruster, and its strength
                // goes from 0.6 to 1.0 as power rises to 1; the k*3 time shift and per-drone seed
                // keep the drones flickering out of step.
                VfxLook43.flame(s, th.f_82479_, th.f_82480_ - 0.03, th.f_82481_,
                        0, -1, 0, 0.38f, 0.07f, 0.6f + 0.4f * Math.min(1f, power), t + k * 3,
                        id * 7 + k, lights);
            }
        }
    }

    /** Charge flares at the two muzzles, plus one per grown drone outside claw mode. */
    static void charge(VfxSink43 s, CannonVis43 vis, Vec3[][] pts, double t, boolean grown, boolean fp, int id) {
        float c = vis.charge(t);
        if (c <= 0) return;
        for (int h = 0; h < 2; h++) {
            // Outside claw mode sideReady is just 1 or 0 by armOn, so an absent arm gets no flare.
            float ch = c * vis.sideReady(t, h);
            Vec3 m = pts[3][h];
            if (m != null && ch > 0)
                VfxLook43.finCharge(s, m.f_82479_, m.f_82480_, m.f_82481_, ch, t, id * 5 + h, vis.claw, fp);
        }
        if (grown && !vis.claw) {
            for (int k = 0; k < 4; k++) {
                Vec3 p = pts[0][k];
                Vec3 f = pts[1][k];
                if (p != null && f != null)
                    VfxLook43.finCharge(s, p.f_82479_ + f.f_82479_ * 0.15, p.f_82480_ + f.f_82480_ * 0.15,
                            p.f_82481_ + f.f_82481_ * 0.15, c, t, id * 5 + 10 + k, false, fp);
            }
        }
        // Bumped once per call with positive charge, even if no flare had a point to draw at.
        CannonFx43.chargeFlares++;
    }

    /** Side beams + muzzles, the drone beams, and the arrival strike. */
    static void beams(VfxSink43 s, Minecraft mc, AbstractClientPlayer p, CannonVis43 vis, Vec3[][] pts, double t,
            float partial, boolean fp) {
        float k = vis.beams(t);
        // In claw mode the beams are skipped only when both muzzles are missing; otherwise any arm
        // that is on but lacks its muzzle suppresses them.
        boolean none = vis.claw
                ? pts[3][0] == null && pts[3][1] == null
                : (vis.armOn(0) && pts[3][0] == null) || (vis.armOn(1) && pts[3][1] == null);
        if (k <= 0 || none) {
            // Tallies frames that are charging while beams are not drawn.
            if (vis.charge(t) > 0) CannonFx43.chargeBeams++;
            return;
        }
        Vec3 end = CannonFx43.aim(p, partial);
        // Claw mode: the beams run straight along the fist direction instead of converging.
        Vec3 dir = vis.claw ? CannonFx43.clawDir(p, partial) : null;
        // Age is in world ticks, so the ease input reaches 1 three ticks after firing; with no
        // shot the age of 99 sits well past that.
        double age = vis.fireAt == CannonVis43.NONE ? 99 : t - vis.fireAt;
        float reach = VfxLook43.easeOut((float) (age / 3.0));
        int id = p.m_19879_();
        int n = 0;
        for (int h = 0; h < 2; h++) {
            float r = vis.sideReady(t, h);
            Vec3 from = pts[3][h];
            if (from == null || r <= 0) continue;
            // In claw mode each muzzle gets its own straight end point along the fist direction
            // instead of the shared aim point.
            Vec3 to = dir == null ? end : CannonFx43.straight(from, dir, end);
            int salt = id * 11 + h * 5;
            VfxLook43.finBeam(s, from.f_82479_, from.f_82480_, from.f_82481_,
                    to.f_82479_, to.f_82480_, to.f_82481_, k * r, reach, t, vis.claw, fp, salt, true,
                    fp ? 0.25 : 0);
            VfxLook43.finMuzzle(s, from.f_82479_, from.f_82480_, from.f_82481_, k * r, t, salt, vis.claw,
                    fp);
            // claw mode: knots travelling along the beam
            if (vis.claw) {
                for (int i = 0; i < 4; i++) {
                    // The knot's fraction cycles through 0..1 every 6/0.9 ticks and is scaled by
                    // reach so knots stay on the drawn part; at t=10, i=0, h=0 it is (9 mod 6)/6 =
                    // 0.5 of reach.
                    double q = ((t * 0.9 + i * 1.5 + h * 0.7) % 6.0) / 6.0 * reach;
                    VfxLook43.clawKnot(s, from.f_82479_ + (to.f_82479_ - from.f_82479_) * q,
                            from.f_82480_ + (to.f_82480_ - from.f_82480_) * q,
                            from.f_82481_ + (to.f_82481_ - from.f_82481_) * q, k * r, i + h * 4);
                    CannonFx43.knotsDrawn++;
                }
            }
            n++;
        }
        // Each drone fires its own beam at the aim point.
        for (int i = 0; i < 4; i++) {
            Vec3 c = pts[0][i];
            Vec3 f = pts[1][i];
            if (c == null || f == null) continue;
            double fx = c.f_82479_ + f.f_82479_ * 0.1, fy = c.f_82480_ + f.f_82480_ * 0.1, fz = c.f_82481_ + f.f_82481_ * 0.1;
            // Drone salts start at id*11+20 and step by 5, clear of the side salts id*11 and
            // id*11+5.
            int salt = id * 11 + 20 + i * 5;
            // Drone beams use the full beam strength k, not a side's readiness.
            VfxLook43.finBeam(s, fx, fy, fz, end.f_82479_, end.f_82480_, end.f_82481_, k, reach, t, false,
                    fp, salt, i == 1, fp ? 1.4 : 0);
            // Drone muzzle flashes appear only outside first person.
            if (!fp) VfxLook43.finMuzzle(s, fx, fy, fz, k, t, salt, false, false);
            n++;
        }
        CannonFx43.beamsDrawn++;
        // The last-beam readouts are recorded only for the local player.
        if (p == mc.f_91074_) {
            CannonFx43.lastEnd = String.format("%.2f %.2f %.2f", end.f_82479_, end.f_82480_, end.f_82481_);
            CannonFx43.lastReach = reach;
            CannonFx43.lastBeams = n;
        }

        // The arrival strike at the aim point, facing back toward the eye, once a shot was fired.
        if (vis.fireAt != CannonVis43.NONE) {
            Vec3 eye = p.m_20299_(partial);
            double bx = eye.f_82479_ - end.f_82479_, by = eye.f_82480_ - end.f_82480_,
                    bz = eye.f_82481_ - end.f_82481_;
            // Unit vector from the aim point back to the eye; if the two nearly coincide it falls
            // back to up, keeping the tiny x and z.
            double bl = Math.sqrt(bx * bx + by * by + bz * bz);
            if (bl > 1.0e-4) {
                bx /= bl;
                by /= bl;
                bz /= bl;
            } else {
                by = 1.0;
            }
            // Negative for the first 3 ticks, matching the reach ramp, so the strike counters
            // start once the beam has arrived.
            float strike = (float) (age - 3.0);
            VfxLook43.finStrike(s, end.f_82479_, end.f_82480_, end.f_82481_, bx, by, bz, k, t,
                    strike, 4f, vis.claw, id);
            if (strike >= 0) {
                CannonFx43.strikeFlashes++;
                CannonFx43.strikeRings++;
            }
        }
    }

    /** Travelling claw bolts with trailing tails. */
    static void bolts(VfxSink43 s, double t) {
        for (CannonFx43.Bolt b : CannonFx43.BOLTS) {
            // Bolts with no origin, already landed, or not yet started are skipped.
            if (b.from == null || b.landed) continue;
            double age = t - b.t0;
            if (age < 0) continue;
            double dx = b.to.f_82479_ - b.from.f_82479_, dy = b.to.f_82480_ - b.from.f_82480_,
                    dz = b.to.f_82481_ - b.from.f_82481_;
            // Length is floored so the tail step 3.6/len cannot divide by zero.
            double len = Math.max(1.0e-3, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double k = Math.min(1.0, age / b.travel);
            // The tail trails 3.6 units behind the head, clamped at the origin; for len 36 and k
            // 0.5 the tail sits at 0.4.
            double tk = Math.max(0.0, k - 3.6 / len);
            VfxLook43.clawBolt(s, b.from.f_82479_ + dx * k, b.from.f_82480_ + dy * k, b.from.f_82481_ + dz * k,
                    b.from.f_82479_ + dx * tk, b.from.f_82480_ + dy * tk, b.from.f_82481_ + dz * tk, 1f, t,
                    b.caster + b.side * 7);
            CannonFx43.boltsDrawn++;
        }
    }

    /** Hit effects tilted toward the camera; kind 4 is a claw burst. */
    static void hits(VfxSink43 s, Vec3 cam, double t) {
        // Each hit row holds position in 0..2, spawn tick in 3, kind in 4, a value in 5 passed to
        // finHit, and an optional claw flag in 6; rows live 14 ticks.
        for (double[] h : CannonFx43.HITS) {
            float age = (float) (t - h[3]);
            if (age < 0 || age > 14) continue;
            int kind = (int) h[4];
            boolean claw = h.length > 6 && h[6] > 0.5;
            // Seeded from position and spawn time, so a hit keeps the same pattern across frames.
            long seed = (long) (h[0] * 31 + h[2] * 17 + h[3]);
            double nx = 0, ny = 1, nz = 0;
            if (kind != 2) {
                double cx = cam.f_82479_ - h[0], cy = cam.f_82480_ - h[1], cz = cam.f_82481_ - h[2];
                double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
                if (cl > 1.0e-4) {
                    // The normal blends the camera direction and up equally, then renormalises; a
                    // level camera along x gives (0.707, 0.707, 0), a 45° tilt.
                    nx = cx / cl * 0.7; ny = cy / cl * 0.7 + 0.7; nz = cz / cl * 0.7;
                    double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                    nx /= nl; ny /= nl; nz /= nl;
                }
            }
            if (kind == 4) {
                VfxLook43.clawBurst(s, h[0], h[1], h[2], nx, ny, nz, age, seed);
                CannonFx43.blastsDrawn++;
            } else {
                VfxLook43.finHit(s, h[0], h[1], h[2], nx, ny, nz, kind, age, claw, seed, h[5]);
                // Kind 2 counts as a blast up to 12 ticks and other kinds as hits up to 10, though
                // all are drawn for 14.
                if (kind == 2) { if (age <= 12) CannonFx43.blastsDrawn++; }
                else if (age <= 10) CannonFx43.hitsDrawn++;
            }
        }
    }
}
