/*
 * Draws every queued laser draw through a vfx sink opened for the camera. For each shooter and
 * each present hand, it draws a lens glow while charging, then a beam, flare and impact while
 * beaming, and tallies the frame and laser counters kept on LaserFx43.
 */
package dev.brivilia.ironman43.laser.client;

import dev.brivilia.ironman43.laser.IronManLaser43;
import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/**
 * Draws the laser lens, beam, flare and impact for each queued draw through the vfx sink.
 */
final class LaserVfx43 {
    private LaserVfx43() {}

    static long framesDrawn;

    /**
     * Returns false when Vfx43.begin yields no sink, touching no counters; otherwise returns true
     * after drawing.
     */
    static boolean draw(Minecraft mc, Camera camera, List<LaserFx43.Draw> draws, double t) {
        VfxSink43 s = Vfx43.begin(camera);
        if (s == null) return false;
        int lasers = 0;
        for (LaserFx43.Draw d : draws) {
            // Counts one form frame per charging draw, so two charging shooters add two in one
            // frame.
            if (d.build > 0) LaserFx43.formFrames++;
            // fp is true only for the local client player when the options' camera-type check
            // passes; only the flare uses it.
            boolean fp = d.player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // the lens glow fades out as the beam comes in
            float ready = IronManLaser43.smooth((d.build - 0.45f) / 0.35000002f) * (1 - d.beam);
            for (int h = 0; h < 2; h++) {
                LaserFx43.Hand hd = d.hands[h];
                if (hd == null) continue;
                // Each hand gets its own seed, e.g. entity id 3 gives 15 and 16; the impact seed
                // widens to long before multiplying by 7919.
                int salt = d.player.m_19879_() * 5 + h;
                if (ready > 0)
                    VfxLook43.laserLens(s, hd.lens.f_82479_, hd.lens.f_82480_, hd.lens.f_82481_, ready);
                // A hand without an end point draws no beam, flare or impact and is not counted.
                if (d.beam > 0 && hd.end != null) {
                    VfxLook43.laserBeam(s,
                            hd.lens.f_82479_, hd.lens.f_82480_, hd.lens.f_82481_,
                            hd.end.f_82479_, hd.end.f_82480_, hd.end.f_82481_,
                            d.beam, t, salt);
                    VfxLook43.laserFlare(s,
                            hd.lens.f_82479_, hd.lens.f_82480_, hd.lens.f_82481_,
                            hd.along.f_82479_, hd.along.f_82480_, hd.along.f_82481_,
                            d.beam, t, salt, fp);
                    // the impact faces the struck surface when there is one, otherwise back along the beam
                    double nx = hd.face != null ? hd.face.f_82479_ : -hd.along.f_82479_;
                    double ny = hd.face != null ? hd.face.f_82480_ : -hd.along.f_82480_;
                    double nz = hd.face != null ? hd.face.f_82481_ : -hd.along.f_82481_;
                    VfxLook43.laserEnd(s, hd.end.f_82479_, hd.end.f_82480_, hd.end.f_82481_,
                            nx, ny, nz, hd.face != null, d.beam, t, (long) salt * 7919L);
                    lasers++;
                    LaserFx43.impactsDrawn++;
                }
            }
        }
        // Overwritten on every drawn frame, so a frame with no beams resets it to zero.
        LaserFx43.lastLasers = lasers;
        if (lasers > 0) {
            LaserFx43.laserFrames++;
            LaserFx43.lasersDrawn += lasers;
        }
        framesDrawn++;
        return true;
    }

}
