package dev.brivilia.ironman43.unibeam.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.ironman43.unibeam.Unibeam43;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Per-player capture of where the reactor is in the current render frame and which way its surface
 *  faces. A passive {@link RenderLayer} runs once per rendered player, applies the body transform and
 *  the playerAnimator torso/body bends to the reactor light point, normal and glow quads, and maps
 *  them into world space through {@code UniFx43.entityViewInverse()} plus the camera position.
 *  First person on the local player is never served from the capture; {@link #analytic} is used
 *  instead. */
public final class UniAnchor43 {
  static final class Anchor {
    /**
     * Starts far below any frame, so a new anchor is never fresh before its first capture.
     */
    int frame = -100;
    Vec3 center, normal;
    /**
     * The array only grows; quadCount says how many leading quads are valid.
     */
    float[] quads = new float[0]; int quadCount; // cached world-space glow quads (12 floats each)
  }
  /**
   * Keyed by entity id.
   */
  static final Map<Integer, Anchor> ANCHORS = new HashMap<>();
  private static float[] reactorQuads, reactorLight; // mesh pixel space
  static int frame;

  // ── telemetry
  public static long captures, analyticUses;
  /** "x y z" of the last capture of the local player. */
  public static String lastCenter = "", lastNormal = "";
  /** Glow-quad count cached by {@link #reactorQuads()}; -1 when nothing is cached. */
  public static int lastReactorQuads = -1;
  /** Who filled {@link #reactorLight()}: "mesh light" (from the mesh) or "fallback"; "?" otherwise. */
  public static String lastReactorSource = "?";

  private UniAnchor43() {}

  @SuppressWarnings("unchecked")
  static float[] reactorLight() {
    if (reactorLight != null) return reactorLight;
    // Default: reactor on the centre line at the configured Y/Z, with the normal facing -z
    // (forward).
    float[] r = new float[] { 0, Unibeam43.REACTOR_Y, Unibeam43.REACTOR_Z, 0, 0, -1 };
    try {
      Class<?> mesh = Class.forName("dev.brivilia.ironman43.client.Mk85Mesh43");
      Object[] lights = (Object[]) mesh.getMethod("lights").invoke(null);
      int torso = mesh.getField("TORSO").getInt(null);
      if (lights != null) {
        for (Object l : lights) {
          Class<?> c = l.getClass();
          if (c.getField("part").getInt(l) != torso) continue;
          float x = c.getField("x").getFloat(l), y = c.getField("y").getFloat(l), z = c.getField("z").getFloat(l);
          float nx = c.getField("nx").getFloat(l), ny = c.getField("ny").getFloat(l), nz = c.getField("nz").getFloat(l);
          // Only a torso light near the centre line (|x| < 1), between 2 and 6 px high and in
          // front (z < -1.5) counts; the first match wins.
          if (Math.abs(x) < 1f && y > 2f && y < 6f && z < -1.5f) {
            float n = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
            // A zero-length normal falls back to (0, 0, -1).
            r = new float[] { x, y, z, n>0?nx/n:0, n>0?ny/n:0, n>0?nz/n:-1 };
            lastReactorSource = "mesh light"; break;
          }
        }
        // Cached once lights exist, even when no light matched. When lights is null the default is
        // returned uncached, so the next call tries again.
        return reactorLight = r;
      }
    } catch (Throwable t) { reactorLight = r; lastReactorSource = "fallback"; }
    return r;
  }

  // ── the reactor's glow quads from the torso's "reactor" group, read from the mesh by reflection,
  //    each pushed 0.06px out along its forward-facing normal.
  @SuppressWarnings("unchecked")
  static float[] reactorQuads() {
    if (reactorQuads != null) return reactorQuads;
    float[] out = null;
    try {
      Class<?> mesh = Class.forName("dev.brivilia.ironman43.client.Mk85Mesh43");
      Object[] segs = (Object[]) mesh.getMethod("segs").invoke(null);
      int torso = mesh.getField("TORSO").getInt(null), stride = mesh.getField("STRIDE").getInt(null);
      if (segs != null && torso < segs.length && segs[torso] != null) {
        Object s = segs[torso]; Class<?> c = s.getClass();
        Method group = c.getMethod("group", String.class);
        int g = (Integer) group.invoke(s, "reactor");
        float[] v = (float[]) c.getField("v").get(s);
        int[] q = (int[]) c.getField("q").get(s), glow = (int[]) c.getField("glow").get(s);
        int[] gs = (int[]) c.getField("groupStart").get(s), gc = (int[]) c.getField("groupCount").get(s);
        if (g >= 0) {
          // The group covers quad indices [from, to).
          int from = gs[g], to = gs[g] + gc[g];
          BitSet lit = new BitSet();
          // The BitSet drops duplicate glow indices and yields them in ascending order.
          for (int i : glow) if (i >= from && i < to) lit.set(i);
          float[] buf = new float[lit.cardinality() * 12];
          int n = 0;
          for (int i = lit.nextSetBit(0); i >= 0; i = lit.nextSetBit(i + 1)) {
            // Multiplying a vertex index by stride gives its float offset; x, y and z are the
            // first three floats.
            int a = q[i*4]*stride, b = q[i*4+1]*stride, cc = q[i*4+2]*stride, d = q[i*4+3]*stride;
            float e1x = v[cc]-v[a], e1y = v[cc+1]-v[a+1], e1z = v[cc+2]-v[a+2];
            float e2x = v[d]-v[b], e2y = v[d+1]-v[b+1], e2z = v[d+2]-v[b+2];
            // The normal is the cross product of the two diagonals, (c - a) x (d - b).
            float nx = e1y*e2z - e1z*e2y, ny = e1z*e2x - e1x*e2z, nz = e1x*e2y - e1y*e2x;
            float l = (float) Math.sqrt(nx*nx + ny*ny + nz*nz);
            if (l < 1e-6f) continue;                // degenerate quad: no face
            nx /= l; ny /= l; nz /= l;
            // orient the normal toward -z (forward)
            if (nz > 0) { nx = -nx; ny = -ny; nz = -nz; }
            for (int k = 0; k < 4; k++) {
              int o = q[i*4+k]*stride;
              buf[n*12 + k*3]     = v[o]   + nx*0.06f;
              buf[n*12 + k*3 + 1] = v[o+1] + ny*0.06f;
              buf[n*12 + k*3 + 2] = v[o+2] + nz*0.06f;
            }
            n++;
          }
          // Trimmed to the quads kept after degenerate ones were skipped.
          out = Arrays.copyOf(buf, n * 12);
        }
      }
      // once segs exists the result is final (possibly empty) and is cached
      if (out != null || segs != null) reactorQuads = out != null ? out : new float[0];
    } catch (Throwable t) { reactorQuads = new float[0]; }
    // Stays -1 only when segs was null and nothing was cached.
    lastReactorQuads = reactorQuads != null ? reactorQuads.length/12 : -1;
    // An uncached empty array lets a later call retry once segs becomes available.
    return reactorQuads != null ? reactorQuads : new float[0];
  }

  /** True only for the local player, in first person, as the camera entity. */
  public static boolean firstPersonSelf(Player p) {
    Minecraft mc = Minecraft.m_91087_();
    return p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
        && mc.m_91288_() == p;
  }

  /** The anchor captured this frame or the previous one, or null (always null for first-person self). */
  static Anchor fresh(Player p) {
    if (firstPersonSelf(p)) return null;
    Anchor a = ANCHORS.get(p.m_19879_());
    // A capture from the previous frame is still accepted, so an anchor stamped frame N serves
    // frames N and N + 1.
    return a != null && a.frame >= frame - 1 && a.center != null ? a : null;
  }

  /** Reactor position in world space; analytic estimate (counted) when no fresh capture exists. */
  public static Vec3 origin(Player p, float partial) {
    Anchor a = fresh(p); if (a != null) return a.center;
    analyticUses++;
    return analytic(p, partial, false);
  }

  /** Reactor surface normal; analytic estimate when no fresh capture exists. */
  public static Vec3 normal(Player p, float partial) {
    Anchor a = fresh(p); if (a != null) return a.normal;
    return analytic(p, partial, true);
  }

  /** The fresh anchor if it holds glow quads (12 floats per quad), else null. */
  static Anchor quads(Player p) {
    Anchor a = fresh(p); return a != null && a.quadCount > 0 ? a : null;
  }

  /** Estimate of the reactor point (or normal) from the body yaw and the active UniPose43's arch,
   *  lean and drop. */
  static Vec3 analytic(Player p, float partial, boolean normal) {
    float[] l = reactorLight(); UniPose43 pose = UniPose43.of(p);
    float arch = 0, lean = 0, drop = 0;
    if (pose != null && pose.isActive()) {
      pose.compute(partial);
      // The pose weight scales arch and lean, but drop is used as is.
      arch = pose.arch * pose.w; lean = pose.lean * pose.w; drop = pose.drop;
    }
    // Arch rotates about the model x axis, pivoting at y = 6 px, the same pivot the layer's bend
    // uses (0.375 blocks).
    float th = -arch, c = Mth.m_14089_(th), s = Mth.m_14031_(th);
    float bodyYaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
    if (normal) {
      float ny = l[4]*c - l[5]*s, nz = l[4]*s + l[5]*c;
      Vec3 d = UniBody43.dir(bodyYaw, l[3], ny, nz);
      return leanDir(d, bodyYaw, lean).m_82541_();
    }
    // Example: y = 3.888 gives dy = -2.112 relative to the 6 px pivot.
    float dy = l[1] - 6f, dz = l[2];
    float y = 6f + dy*c - dz*s, z = dy*s + dz*c;
    Vec3 feet = UniBody43.feet(p, partial);
    Vec3 pt = UniBody43.point(feet, bodyYaw, l[0], y, z);
    // lean about a pivot 0.7 above the feet, both shifted by drop
    Vec3 pivot = feet.m_82520_(0, 0.7 + drop, 0);
    Vec3 rel = pt.m_82520_(0, drop, 0).m_82546_(pivot);
    return pivot.m_82549_(leanDir(rel, bodyYaw, lean));
  }

  /** Rotates v forward by lean radians about the body's right axis. MC forward = (-sin, cos). */
  static Vec3 leanDir(Vec3 v, float bodyYawDeg, float lean) {
    if (Math.abs(lean) < 1e-5f) return v;
    float yaw = bodyYawDeg * 0.017453292F;
    double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
    // v is split into a forward part f, a vertical part u and a sideways remainder (sx, sz). Only
    // f and u rotate, so the length and the sideways part are kept.
    double f = v.f_82479_*fx + v.f_82481_*fz, u = v.f_82480_, sx = v.f_82479_ - f*fx, sz = v.f_82481_ - f*fz;
    double cl = Math.cos(lean), sl = Math.sin(lean);
    double f2 = f*cl - u*sl, u2 = f*sl + u*cl;
    return new Vec3(sx + f2*fx, u2, sz + f2*fz);
  }

  public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
      super(parent);
      // The cast only works when the interface is present at runtime; a failure leaves the layer
      // unchanged.
      try { ((IUpperPartHelper) (Object) this).setUpperPart(false); } catch (Throwable ignored) {}
    }
    @Override public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
        AbstractClientPlayer p, float limb, float limbAmount, float partial, float age, float yaw, float pch) {
      Minecraft mc = Minecraft.m_91087_();
      // skip invisible players, no level, and inventory screens
      if (p.m_20145_() || mc.f_91073_ == null || mc.f_91080_ instanceof EffectRenderingInventoryScreen) return;
      UniVis43 v = UniVis43.get(p.m_19879_());
      // Capture happens only while the effect is shown and the suit is deployed, so stale anchors
      // simply age out through fresh().
      if (v == null || !v.shows(UniVis43.time(partial)) || !Unibeam43.deployed(p)) return;
      AnimationApplier anim = animation(p);
      float[] torso = bend(anim, "torso"), body = bend(anim, "body");
      UniPose43 up = UniPose43.of(p); float pw = v.pose(UniVis43.time(partial));
      for (int h = 0; h < 2; h++) { // an arm far from the pose's expected angles is taken by something else
        ModelPart arm = h == 0 ? ((PlayerModel<?>) m_117386_()).f_102811_
                                   : ((PlayerModel<?>) m_117386_()).f_102812_;
        float[] o = up == null ? null : up.armOut[h];
        // Only while the pose weight is above 0.5. Thresholds are 0.30 rad on x and z and 0.45 rad
        // on y.
        v.armTaken[h] = o != null && pw > 0.5f
            && (Math.abs(arm.f_104203_-o[0]) > 0.30f || Math.abs(arm.f_104204_-o[1]) > 0.45f
                || Math.abs(arm.f_104205_-o[2]) > 0.30f);
      }
      // Popped in finally, so the shared pose stack stays balanced even if a transform throws.
      pose.m_85836_();
      try {
        ((PlayerModel<?>) m_117386_()).f_102810_.m_104299_(pose); // body transform
        float axis = torso[0] + body[0], angle = torso[1] + body[1]; // combined torso + body bend
        if (Math.abs(angle) > 1e-5f) {
          pose.m_252880_(0, 0.375f, 0);
          // The bend axis lies in the horizontal plane, (cos axis, 0, -sin axis).
          pose.m_252781_(new Quaternionf().rotationAxis(angle, Mth.m_14089_(axis), 0, -Mth.m_14031_(axis)));
          pose.m_252880_(0, -0.375f, 0);
        }
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        Matrix4f inv = UniFx43.entityViewInverse();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Anchor a = ANCHORS.computeIfAbsent(p.m_19879_(), k -> new Anchor());
        float[] l = reactorLight();
        // Dividing by 16 converts mesh pixels to model units. The inverse view yields
        // camera-relative coordinates, so the camera position is added next.
        Vector3f c = inv.transformPosition(m.transformPosition(new Vector3f(l[0]/16f, l[1]/16f, l[2]/16f)));
        a.center = new Vec3(c.x + cam.f_82479_, c.y + cam.f_82480_, c.z + cam.f_82481_);
        // Normals go through the normal matrix and transformDirection, so no translation is
        // applied.
        Vector3f n = inv.transformDirection(nm.transform(new Vector3f(l[3], l[4], l[5])));
        a.normal = new Vec3(n.x, n.y, n.z).m_82541_();
        float[] rq = reactorQuads();           // glow quads transformed into world space once per capture
        if (a.quads.length < rq.length) a.quads = new float[rq.length];
        Vector3f tmp = new Vector3f();
        // Three floats per vertex and four vertices per quad, so 12 floats per quad.
        for (int i = 0; i < rq.length; i += 3) {
          tmp.set(rq[i]/16f, rq[i+1]/16f, rq[i+2]/16f);
          m.transformPosition(tmp); inv.transformPosition(tmp);
          a.quads[i] = (float) (tmp.x + cam.f_82479_); a.quads[i+1] = (float) (tmp.y + cam.f_82480_);
          a.quads[i+2] = (float) (tmp.z + cam.f_82481_);
        }
        a.quadCount = rq.length / 12;
        // This stamp is what fresh() compares against the current frame.
        a.frame = frame;
        captures++;
        // The telemetry strings track the local player only.
        if (p == mc.f_91074_) {
          lastCenter = String.format("%.3f %.3f %.3f", a.center.f_82479_, a.center.f_82480_, a.center.f_82481_);
          lastNormal = String.format("%.2f %.2f %.2f", a.normal.f_82479_, a.normal.f_82480_, a.normal.f_82481_);
        }
      } finally { pose.m_85849_(); }
    }
  }

  // ── playerAnimator access
  static AnimationApplier animation(AbstractClientPlayer p) {
    try {
      // Null here makes bend() return zero, so no extra bend is applied.
      if (!Helper.isBendEnabled() || !(p instanceof IAnimatedPlayer)) return null;
      AnimationApplier a = ((IAnimatedPlayer) p).playerAnimator_getAnimation();
      return a != null && a.isActive() ? a : null;
    } catch (Throwable t) { return null; }
  }

  static float[] bend(AnimationApplier a, String part) {
    if (a == null) return new float[] { 0, 0 };
    try {
      Pair<Float, Float> b = a.getBend(part);
      if (b != null && b.getLeft() != null && b.getRight() != null)
        return new float[] { b.getLeft(), b.getRight() };
    } catch (Throwable ignored) {}
    return new float[] { 0, 0 };
  }

  private static Object field(Object o, String name) throws ReflectiveOperationException {
    Field f = o.getClass().getField(name); return f.get(o);
  }

}
