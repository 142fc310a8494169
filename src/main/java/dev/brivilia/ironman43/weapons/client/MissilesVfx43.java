/*
 * Draws missile effects for every salvo each frame through a sink opened from the camera. For each
 * missile it draws a jet flame behind the head and a fading trail streak, then ballistic sparks,
 * then explosion blasts. It returns false without drawing when no sink is available.
 */
package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

final class MissilesVfx43 {

    static long framesDrawn;

    private MissilesVfx43() {}

    static boolean draw(Minecraft mc, Camera camera, double t, float partial) {
        VfxSink43 s = Vfx43.begin(camera);
        if (s == null) return false;

        // `missileAt` writes each missile's position into `hp` and its heading into `ht`, and
        // these shared arrays are reused for every missile.
        double[] hp = MissilesRender43.HP;
        double[] ht = MissilesRender43.HT;

        for (MissilesClient43.Salvo sv : MissilesClient43.SALVOS) {
            boolean pod = sv.pod();
            for (int i = 0; i < sv.n; i++) {
                if (!MissilesClient43.missileAt(mc, sv, i, t, partial, hp, ht)) continue;

                // The flame flicker oscillates between 0.7 and 1.0, with each missile
                // phase-shifted by its index.
                float fl = 0.85f + 0.15f * (float) Math.sin(t * 7.3 + i * 1.7);

                // The flame sits behind the head along the heading: a pod missile gets 0.08203125
                // × 1.6 ≈ 0.131, otherwise 0.076171875 × 2 ≈ 0.152.
                double scale = 0.05859375 * (pod ? 1.4f : 1.3f);
                double back = (pod ? 1.5999999f : 2.0f) * scale;
                double tx = hp[0] - ht[0] * back;
                double ty = hp[1] - ht[1] * back;
                double tz = hp[2] - ht[2] * back;

                VfxLook43.jetFlame(s, tx, ty, tz, -ht[0], -ht[1], -ht[2],
                    pod ? 0.45f : 0.55f, pod ? 0.035f : 0.045f, fl, 0.7f,
                    t, i * 13 + sv.n, !pod);

                streak(s, sv.trail[i], hp, t, !pod);
            }
        }

        // Each spark holds an origin (0–2), a velocity (3–5), a start tick (6) and a lifetime in
        // seconds (7). Its path falls under gravity 7, and its alpha fades linearly to zero.
        for (double[] sp : MissilesClient43.SPARKS) {
            double a = (t - sp[6]) / 20.0;
            if (a < 0 || a > sp[7]) continue;
            double grav = 7;
            VfxLook43.missileSpark(s, sp[0] + sp[3] * a, sp[1] + sp[4] * a - 0.5 * grav * a * a, sp[2] + sp[5] * a,
                sp[3], sp[4] - grav * a, sp[5], (float) (1 - a / sp[7]));
        }

        for (double[] b : MissilesClient43.BOOMS) {
            VfxLook43.missileBlast(s, b[0], b[1], b[2], (float) ((t - b[3]) / 20.0), (long) b[5]);
        }

        framesDrawn++;
        return true;
    }

    /**
     * Walks the trail backward from the head over at most 8 points, stopping at the first point
     * older than 0.22 s. Each end of a segment is sized by its age; for example, at 0.11 s, k is
     * 0.5, the width is 0.037 and the alpha is 0.4.
     */
    static void streak(VfxSink43 s, List<double[]> pts, double[] head, double t, boolean cool) {
        int n = pts.size();
        double px = head[0], py = head[1], pz = head[2], pt = t;
        for (int j = n - 1; j >= 0 && j >= n - 8; j--) {
            double[] q = pts.get(j);
            double age = (t - q[3]) / 20.0;
            if (age > 0.22) break;
            float k = (float) (1 - age / 0.22);
            float k0 = (float) (1 - (t - pt) / 20.0 / 0.22);
            VfxLook43.missileStreak(s, px, py, pz, q[0], q[1], q[2],
                0.05f * k0 + 0.012f, 0.05f * k + 0.012f,
                0.8f * k0, 0.8f * k,
                cool);
            px = q[0]; py = q[1]; pz = q[2]; pt = q[3];
        }
    }
}
