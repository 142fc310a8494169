/*
 * Draws each frame's barrage beam sets into a sink begun for the camera. For each set, charge
 * glows come first when charge is positive; then, when k is positive, each non-null source gets a
 * beam toward the shared target and a muzzle, and one impact is drawn at the target. With no sets
 * it returns Vfx43.on() without beginning a sink, and it returns false if no sink is given.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the barrage beam sets through a {@link VfxSink43}: charge glows,
 * beams, muzzles and the impact.
 */
final class WeaponsVfx43 {
    private WeaponsVfx43() {}

    static long framesDrawn;

    /** Beam age, in ticks, at which the reach is fully eased out. */
    static final double REACH = 3.0;

    static boolean barrage(Minecraft mc, Camera camera, List<WeaponsFx43.BeamSet> sets, double t) {
        if (sets.isEmpty()) return Vfx43.on();
        VfxSink43 s = Vfx43.begin(camera);
        if (s == null) return false;

        for (WeaponsFx43.BeamSet bs : sets) {
            if (bs.charge > 0f) {
                for (int i = 0; i < bs.from.length; i++) {
                    Vec3 f = bs.from[i];
                    if (f == null) continue;
                    if (bs.firstPerson && bs.pod[i]) continue; // pods are skipped in first person
                    VfxLook43.barrageCharge(s, f.f_82479_, f.f_82480_, f.f_82481_, bs.charge, t,
                            bs.salt + i * 7, bs.firstPerson);
                }
                WeaponsFx43.chargeGlows++;
            }
            if (bs.k <= 0f) continue;

            // Time since firing; an unset fire time counts as long ago.
            double age = bs.vis.fireAt == -1e9 ? 99 : t - bs.vis.fireAt;
            // An age of 1.5 ticks passes 0.5 to easeOut; any age of 3 or more, including the 99
            // for an unset fire time, passes at least 1.
            float reach = VfxLook43.easeOut((float) (age / REACH));

            Vec3 to = bs.to;
            int n = 0;
            for (int i = 0; i < bs.from.length; i++) {
                Vec3 f = bs.from[i];
                if (f == null) continue;
                int salt = bs.salt + i * 7;
                // Third person fades nothing; in first person, pod beams fade at 1.4 and other
                // beams at 0.25.
                double fade = !bs.firstPerson ? 0.0 : bs.pod[i] ? 1.4 : 0.25;
                // The flag is true for the 1st, 4th and 7th drawn beams, since n counts only
                // non-null sources.
                VfxLook43.barrageBeam(s, f.f_82479_, f.f_82480_, f.f_82481_,
                        to.f_82479_, to.f_82480_, to.f_82481_, bs.k, reach, t,
                        bs.pod[i], bs.firstPerson, salt, n++ % 3 == 0, fade);
                if (!bs.firstPerson || !bs.pod[i]) {
                    VfxLook43.barrageMuzzle(s, f.f_82479_, f.f_82480_, f.f_82481_,
                            bs.k, t, salt, bs.firstPerson);
                }
                WeaponsFx43.beamsDrawn++;
            }

            Vec3 dir = to.m_82546_(bs.p.m_146892_()).m_82541_();
            // The impact faces back along the eye-to-target direction, and its age runs negative
            // until the reach has eased fully out.
            VfxLook43.barrageImpact(s, to.f_82479_, to.f_82480_, to.f_82481_,
                    -dir.f_82479_, -dir.f_82480_, -dir.f_82481_, bs.k, t,
                    (float) (age - REACH), bs.salt);
            WeaponsFx43.impactsDrawn++;
        }
        framesDrawn++;
        return true;
    }
}
