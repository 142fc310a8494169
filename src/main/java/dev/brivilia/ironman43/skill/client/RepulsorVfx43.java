package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.brivilia.ironman43.skill.RepulsorAim43;
import dev.brivilia.ironman43.skill.RepulsorConfig43;
import dev.brivilia.ironman43.vfx.Vfx43;
import dev.brivilia.ironman43.vfx.VfxGeom43;
import dev.brivilia.ironman43.vfx.VfxLook43;
import dev.brivilia.ironman43.vfx.VfxSink43;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Repulsor's world effects: bolts, hit splashes, the beams and their ends, and each palm's charge
 * and muzzle flash.
 *
 * <p>World effects go through the retained VFX pipeline; the first-person palm glow goes through a direct
 * pass, because it is drawn in the camera frame rather than in the world.
 */
final class RepulsorVfx43 {

  /** Frames whose world effects reached the retained path. */
  static long framesDrawn;

  /** Frames in which the first-person glow was drawn. */
  static long fpDraws;

  private RepulsorVfx43() {}

  /**
   * Draws this frame's world effects through the retained pipeline. Returns whether the retained path is
   * accepting work.
   */
  static boolean draw(Minecraft mc, Camera camera, float partial, double t) {
    VfxSink43 s = Vfx43.begin(camera);
    // A null sink means the retained path is not taking work; nothing is drawn this frame and
    // framesDrawn is not counted.
    if (s == null) return false;

    for (RepulsorFx43.Bolt b : RepulsorFx43.BOLTS) {
      // A null span means the bolt is not in flight, so it is treated as landed and may show its
      // impact instead.
      Vec3[] span = RepulsorFx43.boltSpan(mc, b, t, partial);
      if (span != null) {
        VfxLook43.repulsorBolt(s, span[0].f_82479_, span[0].f_82480_, span[0].f_82481_,
            span[1].f_82479_, span[1].f_82480_, span[1].f_82481_, 1.0f);
        RepulsorFx43.boltsDrawn++;
      } else {
        // Ticks since the bolt landed; the impact shows for 14 ticks.
        double a = t - b.t0 - b.flight;
        // Outside that window the bolt draws nothing at all; for example, a bolt that landed 14 or
        // more ticks ago is skipped.
        if (a < 0 || a >= 14.0) continue;
        Vec3 at = RepulsorFx43.end(mc, b, partial);
        Vec3 n = RepulsorFx43.normal(b);
        VfxLook43.repulsorImpact(s, at.f_82479_, at.f_82480_, at.f_82481_,
            n.f_82479_, n.f_82480_, n.f_82481_, (float) a, b.seed, b.face >= 0);
        RepulsorFx43.impactsDrawn++;
      }
    }

    List<RepulsorFx43.BeamDraw> beams = RepulsorFx43.beams(mc, partial, t);
    for (RepulsorFx43.BeamDraw bd : beams) {
      Vec3 d = bd.to.m_82546_(bd.from);
      double len = d.m_82553_();
      // Very short beams are skipped so the unit direction never divides by a near-zero length.
      if (len < 0.05) continue;
      double ux = d.f_82479_ / len, uy = d.f_82480_ / len, uz = d.f_82481_ / len;
      // Per-hand variation seed; caster 5, hand 1 gives 36. With hands 0 and 1 and non-negative
      // ids, no two hands share a seed.
      int salt = bd.caster * 7 + bd.hand;
      VfxLook43.repulsorBeam(s, bd.from.f_82479_, bd.from.f_82480_, bd.from.f_82481_,
          bd.to.f_82479_, bd.to.f_82480_, bd.to.f_82481_, bd.k, t, bd.firstPerson, salt);

      // The first-person caster's palm is lit by fpGlows in the camera frame, so the world flare
      // would double it.
      if (!bd.firstPerson) {
        VfxLook43.repulsorPalmFlare(s, bd.from.f_82479_, bd.from.f_82480_, bd.from.f_82481_,
            ux, uy, uz, bd.k, t, salt);
      }
      int face = face(mc, bd.caster, partial);
      // Toward the shooter when no block face is struck.
      double nx = -ux, ny = -uy, nz = -uz;
      if (face >= 0) {
        // Direction.values() order matches the ordinal that face() stores.
        Direction f = Direction.values()[face];
        nx = f.m_122429_();
        ny = f.m_122430_();
        nz = f.m_122431_();
      }
      VfxLook43.repulsorBeamEnd(s, bd.to.f_82479_, bd.to.f_82480_, bd.to.f_82481_,
          nx, ny, nz, bd.k, t, salt, face >= 0);
      RepulsorFx43.beamsDrawn++;
      RepulsorFx43.beamEndsDrawn++;
    }

    for (RepulsorVis43 vis : RepulsorVis43.ALL.values()) {
      // Skips states whose last activity is more than one tick behind t.
      if (vis.lastActive < t - 1.0) continue; // nothing to show
      Entity e = mc.f_91073_.m_6815_(vis.id);
      // Also rejects a null lookup, when the id is no longer in the level.
      if (!(e instanceof Player p)) continue;
      if (p.m_20145_()) continue; // invisible players show no palm effects
      if (RepulsorHand43.firstPersonSelf(p)) continue; // drawn in the camera frame instead

      for (int h = 0; h < 2; h++) {
        float c = vis.charge(h, t), fl = vis.flash(h, t);
        if (c <= 0 && fl <= 0) continue;
        Vec3 at = RepulsorHand43.palm(p, h, partial);
        Vec3 n = RepulsorHand43.palmNormal(p, h, partial);
        if (at == null || n == null) continue;
        // The charge sits 0.05 off the palm along its normal; the muzzle draws on the palm itself.
        if (c > 0) VfxLook43.repulsorCharge(s, at.f_82479_ + n.f_82479_ * 0.05,
            at.f_82480_ + n.f_82480_ * 0.05, at.f_82481_ + n.f_82481_ * 0.05,
            c, t, vis.id * 3 + h);
        if (fl > 0) {
          VfxLook43.repulsorMuzzle(s, at.f_82479_, at.f_82480_, at.f_82481_,
              n.f_82479_, n.f_82480_, n.f_82481_, fl, vis.id * 3 + h);
          RepulsorFx43.flashesDrawn++;
        }
      }
    }

    // Counted whenever the sink was open, even if nothing was emitted.
    framesDrawn++;
    return true;
  }

  /**
   * The block face the caster's beam ray strikes, or -1 when it hits an entity or nothing. Traced at most
   * once per caster per frame and cached.
   */
  static int face(Minecraft mc, int caster, float partial) {
    int[] c = FACE.get(caster);
    // Cached by frame counter, so any further caller in the same frame reuses the first trace.
    if (c != null && c[0] == RepulsorFx43.frame) return c[1];
    Entity e = mc.f_91073_.m_6815_(caster);
    int face = -1;
    if (e instanceof Player p) {
      RepulsorAim43.Hit hit = RepulsorAim43.ray(p, p.m_20299_(partial), p.m_20252_(partial),
          RepulsorConfig43.beamRange());
      // An entity hit yields -1 even when the ray also reports a face.
      face = hit.entity == null && hit.face != null ? hit.face.ordinal() : -1;
    }
    if (c == null) {
      c = new int[2];
      FACE.put(caster, c);
      // Pruning drops ids that have left the level. If all are still present, the map stays above
      // 32 and prunes on every new entry.
      if (FACE.size() > 32) FACE.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }
    c[0] = RepulsorFx43.frame;
    c[1] = face;
    return face;
  }

  private static final Map<Integer, int[]> FACE = new HashMap<>();

  /**
   * The first-person palm glow, drawn through a direct pass because it belongs to the camera rather than
   * the world. Returns whether the pass drew.
   */
  static boolean fpGlows(RepulsorVis43 v, int side, double t, Vector3f palm, Vector3f axis) {
    // With VFX off, the pass reports failure rather than "nothing to draw".
    if (!Vfx43.on()) return false;
    float c = v.charge(side, t), fl = v.flash(side, t), b = v.beam(side, t);
    // The raised-hand glow only applies when real hands are rendered.
    float raised = RepulsorHand43.realHands() ? v.weight(side, t) : 0;
    // Returning true keeps callers from treating an idle palm as a failed pass.
    if (c <= 0 && fl <= 0 && b <= 0 && raised <= 0) return true; // nothing to draw, still healthy

    // The palm sits inside the mesh surface; pull the origin off it so the glow never z-fights the hand.
    double ax = palm.x + axis.x * 0.02f, ay = palm.y + axis.y * 0.02f, az = palm.z + axis.z * 0.02f;
    // A gentle pulse on the glow size and brightness.
    float pulse = 0.90f + 0.10f * (float) Math.sin(t * 0.23 * 10.0 + side);
    // palm and axis are already in the camera frame, hence the identity model matrix.
    boolean ok = Vfx43.direct(IDENTITY, RenderSystem.getProjectionMatrix(),
        Vfx43.seconds(0), s -> {
          if (raised > 0) { // the hand raised: a soft light in the palm
            VfxGeom43.sprite(s, ax, ay, az, 0.05f, 0.25f, VfxLook43.GOLD, 1.0f * raised * pulse, 1.0f, 0, 0.0f);
          }
          if (c > 0) { // the held charge, swelling at the palm
            VfxGeom43.sprite(s, ax, ay, az, 0.06f + 0.07f * c * pulse, 0.25f, VfxLook43.GOLD, 2.0f * c, 1.0f, 0, 0.0f);
          }
          if (b > 0) { // the beam burning at the hand
            float f = 0.85f + 0.15f * VfxLook43.flicker(t, side + 3);
            VfxGeom43.sprite(s, ax, ay, az, 0.11f * f, 0.22f, VfxLook43.GOLD, 2.2f * b, 1.0f, 0, 0.0f);
            VfxGeom43.sprite(s, ax, ay, az, 0.30f, 0.06f, VfxLook43.GOLD, 0.5f * b * f, 1.0f, 2, 0.5f + side * 0.7f);
          }
          if (fl > 0) { // the shot: a flash bulb and a spin
            // The flash sits a further 0.03 out along the axis, in front of the other glows.
            double fx = ax + axis.x * 0.03f, fy = ay + axis.y * 0.03f, fz = az + axis.z * 0.03f;
            VfxGeom43.sprite(s, fx, fy, fz, 0.07f + 0.05f * fl, 0.32f, VfxLook43.GOLD, 2.6f * fl, 1.0f, 1, 0.0f);
            VfxGeom43.sprite(s, fx, fy, fz, 0.32f, 0.06f, VfxLook43.GOLD, 1.0f * fl, 1.0f, 2, side * 0.6f);
          }
        });
    if (ok) fpDraws++;
    return ok;
  }

  // Built once and never written: the camera frame the glow draws entirely relative to.
  private static final Matrix4f IDENTITY = new Matrix4f();
}
