/*
 * Draws one frame of unibeam effects for every draw record through a single VFX sink begun from
 * the camera. For each record it may draw the charge gather, the beam with its flare and, at full
 * reach, an impact end effect, then an ignite burst and an afterglow. It also adds to the UniFx43
 * counters. If no sink can be begun it draws nothing and returns false.
 */
package dev.brivilia.ironman43.unibeam.client;

import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

final class UniVfx43 {

    private UniVfx43() {}

    static long framesDrawn; // number of frames drawn so far

    /** Draws the charge, beam, ignite and afterglow effects through the shared VFX sink. */
    static boolean draw(Minecraft mc, Camera camera, List<UniFx43.Draw> draws, double t) {
        VfxSink43 s = Vfx43.begin(camera);
        if (s == null) return false;
        for (UniFx43.Draw d : draws) {
            // Salt passed to each VfxLook43 call, derived from the record's id so different ids
            // get different values; for example id 5 gives 5*3+1 = 16.
            int salt = d.vis.id * 3 + 1;
            double ox = d.origin.f_82479_, oy = d.origin.f_82480_, oz = d.origin.f_82481_;
            double nx = d.normal.f_82479_, ny = d.normal.f_82480_, nz = d.normal.f_82481_;
            // Both a positive charge and a non-negative charge age are needed; this flag also
            // blocks the afterglow below.
            boolean charging = d.charge > 0f && d.chargeAge >= 0f;
            if (charging) {
                // The seed is 0 while chargeAt holds the -1E09 sentinel; otherwise it is chargeAt
                // truncated to a long, times 31, plus the id. For example, chargeAt 100.7 with id
                // 5 gives 100*31+5 = 3105.
                long seed = (d.vis.chargeAt == -1E09)
                        ? 0L : ((long) d.vis.chargeAt * 31L + d.vis.id);
                UniGatherVfx43.draw(s, ox, oy, oz, nx, ny, nz, d.chargeAge, d.charge,
                        d.fade, seed, d.firstPerson);
                UniFx43.motesDrawn += UniGatherVfx43.lastMotes;
                UniFx43.streaksDrawn += UniGatherVfx43.lastMotes;
                UniFx43.filamentsDrawn += UniGatherVfx43.lastFilaments;
                UniFx43.vortexDrawn += UniGatherVfx43.lastVortex > 0 ? 1L : 0L;
                UniFx43.ringsDrawn += UniGatherVfx43.lastRings;
                UniFx43.chargeFrames++;
            }
            // The beam, its flare and its end effect are skipped when the record has no direction,
            // even if beam is positive.
            if (d.beam > 0f && d.dir != null) {
                double dx = d.dir.f_82479_, dy = d.dir.f_82480_, dz = d.dir.f_82481_;
                VfxLook43.unibeam(s, ox, oy, oz, d.to.f_82479_, d.to.f_82480_, d.to.f_82481_,
                        d.beam, d.reach, t, d.firstPerson, salt);
                VfxLook43.unibeamFlare(s, ox, oy, oz, dx, dy, dz, d.beam, t, salt, d.firstPerson);
                // The end effect and the impact counter only apply when reach is at least 0.999.
                if (d.reach >= 0.999f) {
                    VfxLook43.unibeamEnd(s, d.to.f_82479_, d.to.f_82480_, d.to.f_82481_,
                            d.hitNormal.f_82479_, d.hitNormal.f_82480_, d.hitNormal.f_82481_,
                            d.beam, t, salt, d.hitBlock);
                    UniFx43.impactFrames++;
                }
                UniFx43.beamFrames++;
            }
            if (d.ignite > 0f && d.dir != null) {
                VfxLook43.unibeamIgnite(s, ox, oy, oz, d.dir.f_82479_, d.dir.f_82480_, d.dir.f_82481_,
                        d.ignite, salt, d.firstPerson);
            }
            // afterglow only when neither beaming nor charging
            if (d.reactor > 0f && d.beam <= 0f && !charging) {
                VfxLook43.unibeamAfterglow(s, ox, oy, oz, nx, ny, nz, d.reactor, d.firstPerson);
            }
        }
        // Counts calls that obtained a sink, including calls with an empty draw list.
        framesDrawn++;
        return true;
    }
}
