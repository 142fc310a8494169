/*
 * Draws nano-forming weapons on a player model and in first person: arm blades with grips, ram,
 * mallet and katar variants, a chest array of hub, pods and flow sheet, and leg clamps. drawPlayer
 * captures limb matrices, composes each part's affine into XF and calls add(), which snapshots XF
 * into a pooled Inst, writes transformed vertices to BUF and gives each cell a forming state in ST
 * from its timeline. passes() then emits the mesh layers in a fixed order, and sprites() sends
 * bloom, flare and flame quads through Sink. All state is static and reused, so one draw's
 * reset(), add() calls and passes() must not interleave with another's.
 */
package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.client.SuitTexture37;
import dev.brivilia.ironman43.client.Mk85Hands43;
import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.weapons.IronManWeapons43;
import dev.brivilia.ironman43.weapons.ShieldBridge43;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Static-only holder: the private constructor blocks instances, and every field below is shared
 * static state reused from frame to frame.
 */
public final class WeaponsRender43 {

  private WeaponsRender43() {}

  /**
   * Texture set for the procedural meshes: TEX for painted cells, edges and gloss, GLOW for the
   * emissive cell layer, WHITE for flat metal, wet, flow, coat and glints, BLOOM for pass-0
   * sprites, FLAME, JET and JET_ADD for flame ribbons, and HEX for the hex overlay.
   */
  public static final ResourceLocation TEX =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43.png");
  public static final ResourceLocation GLOW =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_glow.png");
  public static final ResourceLocation WHITE =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_white.png");
  public static final ResourceLocation BLOOM =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_bloom.png");
  public static final ResourceLocation FLAME =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_flame.png");
  public static final ResourceLocation JET =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_jet.png");
  public static final ResourceLocation JET_ADD =
      new ResourceLocation("brivilia", "textures/entity/ironman/weapons43_jet_add.png");
  public static final ResourceLocation HEX =
      new ResourceLocation("brivilia", "textures/fx/ironman43w/hex.png");

  /**
   * Extends RenderType only to reach its protected factory, CompositeState builder and state
   * shards; the private constructor is not invoked here.
   */
  static final class Types extends RenderType {
    private Types(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean c, boolean d,
        Runnable s, Runnable x) { super(n, f, m, b, c, d, s, x); }

    /**
     * One RenderType per texture, created on first request and kept for the life of the class, so
     * glow(tex) hands back the same instance every frame.
     */
    private static final Map<ResourceLocation, RenderType> GLOWS = new HashMap<>();

    static RenderType glow(ResourceLocation tex) {
      // The type name is the texture path with every '/' turned into '_' under a fixed prefix, so
      // distinct paths give distinct names; it draws QUADS with a 16384 buffer size, and its
      // render state comes from the listed shards with the given texture.
      return GLOWS.computeIfAbsent(tex, rl -> RenderType.m_173215_(
          "brivilia_ironman43w_glow_" + rl.m_135815_().replace('/', '_'),
          DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 16384, false, false,
          CompositeState.m_110628_()
              .m_173292_(RenderStateShard.f_173073_)
              .m_173290_(new RenderStateShard.TextureStateShard(rl, false, false))
              .m_110685_(RenderStateShard.f_110135_)
              .m_110661_(RenderStateShard.f_110110_)
              .m_110663_(RenderStateShard.f_110113_)
              .m_110687_(RenderStateShard.f_110115_)
              .m_110691_(false)));
    }
  }

  /**
   * Packed light used for emissive vertices (glow, hex, glint, sprite and flame quads) in place of
   * the entity's light.
   */
  static final int FULL_BRIGHT = 15728880;

  /**
   * Forming windows in seconds: HB_A0..HB_A1 is when the hand grip builds; B_S, B_L and B_H are
   * the age widths of the chrome, liquid and blend bands while building, and R_S, R_L and R_H the
   * same widths while retracting (see Tl).
   */
  static final float HB_A0 = 0.040f;
  static final float HB_A1 = 0.110f;
  static final float BB_A0 = 0.110f;
  static final float BB_A1 = 0.360f;
  static final float B_S = 0.045f;
  static final float B_L = 0.045f;
  static final float B_H = 0.050f;
  /**
   * Edge lines light between EDGE_ON0 and EDGE_ON1 of the blade build, and SHING_AT centres the
   * tip flare pulse used by bladeSprites and ramSprites.
   */
  public static final float EDGE_ON0 = 0.440f;
  public static final float EDGE_ON1 = 0.520f;
  public static final float SHING_AT = 0.530f;
  static final float BR_BLADE0 = 0.000f;
  static final float BR_BLADE1 = 0.180f;
  static final float BR_HAND0 = 0.160f;
  static final float BR_HAND1 = 0.250f;
  static final float R_S = 0.035f;
  static final float R_L = 0.030f;
  static final float R_H = 0.030f;

  /**
   * handOpen windows: during a build the hand closes between HAND_CLOSE0 and HAND_CLOSE1, during a
   * retract it reopens between R_HAND_OPEN0 and R_HAND_OPEN1, measured in time already scaled by
   * the fast factor.
   */
  static final float HAND_CLOSE0 = 0.030f;
  static final float HAND_CLOSE1 = 0.130f;
  static final float R_HAND_OPEN0 = 0.250f;
  static final float R_HAND_OPEN1 = 0.340f;

  /**
   * coatFronts windows: the coat spreads over the COAT_IN pair and drains over the COAT_OUT pair
   * while building, with the R_COAT pairs used when retracting.
   */
  static final float COAT_IN0 = 0.000f;
  static final float COAT_IN1 = 0.090f;
  static final float COAT_OUT0 = 0.340f;
  static final float COAT_OUT1 = 0.460f;
  static final float R_COAT_IN0 = 0.100f;
  static final float R_COAT_IN1 = 0.180f;
  static final float R_COAT_OUT0 = 0.250f;
  static final float R_COAT_OUT1 = 0.340f;

  /**
   * Array build timing: FLOW_T is when the flow front reaches the hub, the HUB, SPINE and POD
   * pairs are those parts' build windows, and HUB_LIGHT_AT starts the hub light flash in hubLight.
   */
  static final float FLOW_T = 0.320f;
  static final float HUB_A0 = 0.240f;
  static final float HUB_A1 = 0.340f;
  static final float SPINE_A0 = 0.300f;
  static final float SPINE_A1 = 0.460f;
  static final float POD_A0 = 0.340f;
  static final float POD_A1 = 0.620f;

  /**
   * Band widths (S, L, H) used by the array parts while building.
   */
  static final float A_S = 0.050f;
  static final float A_L = 0.050f;
  static final float A_H = 0.060f;
  public static final float HUB_LIGHT_AT = 0.380f;

  /**
   * Per-pod start delay added to POD_A0 and POD_A1, indexed by pod 0..5, so pods 2–3 start 0.02 s
   * and pods 4–5 start 0.04 s after pods 0–1.
   */
  static final float[] POD_STAGGER = {0.0f, 0.0f, 0.02f, 0.02f, 0.04f, 0.04f};

  /**
   * Array retract windows, compared against seconds already multiplied by the 2.4 fast factor when
   * arrayFast is set.
   */
  static final float AR_POD0 = 0.040f;
  static final float AR_POD1 = 0.280f;
  static final float AR_SPINE0 = 0.240f;
  static final float AR_SPINE1 = 0.320f;
  static final float AR_HUB0 = 0.300f;
  static final float AR_HUB1 = 0.380f;
  static final float AR_FLOW0 = 0.400f;
  static final float AR_FLOW1 = 0.600f;

  /**
   * xform scales a vertex's offset from its anchor by g = G_MIN + (1 − G_MIN)·smooth(...), so
   * G_MIN is the scale where the ease gives 0.
   */
  static final float G_MIN = 0.15f;

  /**
   * Depth jitter per instance kind: xform shifts each vertex's depth by (sk − 0.5) times this
   * before timing it, which makes the forming front ragged instead of a flat sweep.
   */
  static final float JIT_BLADE = 0.7f;
  static final float JIT_HAND = 0.5f;

  static final float JIT_POD = 0.6f;
  static final float JIT_HUB = 0.35f;
  static final float JIT_FLOW = 0.7f;
  /**
   * Flow sheet opacity: fades in over FLOW_RAMP depth units behind the front and out between
   * FLOW_FADE0 and FLOW_FADE1 behind it (see flowAlpha).
   */
  static final float FLOW_RAMP = 0.35f;
  static final float FLOW_FADE0 = 1.4f;
  static final float FLOW_FADE1 = 3.6f;

  /**
   * Public statistics: the counters below accumulate over the session and the last* fields hold
   * the most recent frame's values; the draw paths write them and rendering does not branch on
   * them.
   */
  public static long frames;

  public static long bladeFrames;

  public static long arrayFrames;

  public static long formingFrames;

  public static long firstPersonFrames;

  public static long flowFrames;

  public static long bloomSprites;

  public static long flareSprites;

  public static long flameQuads;

  public static long ramFlameFrames;

  public static float lastRamBoost;

  public static long frontGlints;

  public static long sparkleSprites;

  public static long hexCells;

  public static long anchorCaptures;

  public static int lastFinal;
  public static int lastChrome;
  public static int lastLiquid;
  public static int lastBlend;
  public static int lastGlow;
  public static int lastFlow;
  public static int lastBatches;
  public static int lastHex;
  public static int lastSparkles;
  public static double lastMs;
  public static double maxMs;
  /**
   * -1 while the blade or array is fully formed (mode 2), otherwise the forming seconds of the
   * latest frame.
   */
  public static float lastBladeT = -1;
  public static float lastArrayT = -1;
  public static String lastModes = "";
  /**
   * toString of the Throwable that stopped build(), empty until a failure.
   */
  public static String buildError = "";
  /**
   * Total cell count over all meshes from build(), pods and clamp parts included.
   */
  public static int meshCells;

  public static long coatQuads;
  public static int lastCoat;

  /**
   * Procedural meshes assigned once by build(); each R/L pair is built with the boolean argument
   * false for the right and true for the left.
   */
  private static WeaponsShapes43.Mesh bladeR;
  private static WeaponsShapes43.Mesh bladeL;
  private static WeaponsShapes43.Mesh handR;
  private static WeaponsShapes43.Mesh handL;
  private static WeaponsShapes43.Mesh hub;
  private static WeaponsShapes43.Mesh flow;
  private static WeaponsShapes43.Mesh ramR;
  private static WeaponsShapes43.Mesh ramL;

  private static WeaponsShapes43.Mesh mallet;
  private static WeaponsShapes43.Mesh katar;

  /**
   * Once BladePbr43 reports ready, both sides share one one-cell mesh built from the PBR depth
   * range; until then each side gets its own procedural blade. The shared mesh is created a single
   * time, so a later change in BladePbr43's depth range is not picked up.
   */
  static WeaponsShapes43.Mesh bladeMesh(boolean right) {
    if (bladeStub == null && BladePbr43.ready()) bladeStub = bladeStub(BladePbr43.dMin(), BladePbr43.dMax());
    return (bladeStub != null && BladePbr43.ready()) ? bladeStub : (right ? bladeR : bladeL);
  }

  /**
   * Samples a point on prong k at parameter s and cross position c, asking BladePbr43 when m is
   * the PBR blade mesh and WeaponsShapes43 otherwise; the null check keeps a null mesh from
   * matching a still-null bladeStub.
   */
  static float[] bladePoint(WeaponsShapes43.Mesh m, int k, float s, float c, float[] out) {
    return m == bladeStub && m != null ? BladePbr43.prongAt(k, s, c, out) : WeaponsShapes43.prongAt(k, s, c, out);
  }

  private static WeaponsShapes43.Mesh bladeStub;

  /**
   * Seed 857 and a point at (0.3, 7.6, 0) in mesh units; the depth range d0..d1 is what bladeTl
   * sweeps.
   */
  static WeaponsShapes43.Mesh bladeStub(float d0, float d1) {
    return pbrStub("blade_meshy", 857, 0.3f, 7.6f, 0f, d0, d1);
  }

  /**
   * Lazily built one-cell meshes for the PBR mallet, katar and ram, in the same slot order as
   * PBR_WEAPON; reference identity with these slots is how pbr() and pbrWeapon() recognise PBR
   * instances.
   */
  static final WeaponsShapes43.Mesh[] PBR_STUB = new WeaponsShapes43.Mesh[3];

  static final WeaponPbr43[] PBR_WEAPON = {
      WeaponPbr43.MALLET, WeaponPbr43.KATAR, WeaponPbr43.RAM };

  /**
   * Returns the procedural mesh until weapon k reports ready, then creates its one-cell mesh once
   * (seeds 861, 863, 865 for k = 0, 1, 2, point at (-1, 6, 0)) and returns it from then on. Both
   * ram sides share that mesh, so the right/left choice only matters before the PBR ram is ready.
   */
  static WeaponsShapes43.Mesh pbrMesh(int k, WeaponsShapes43.Mesh drawn) {
    WeaponPbr43 w = PBR_WEAPON[k];
    if (!w.ready()) return drawn;
    if (PBR_STUB[k] == null) PBR_STUB[k] = pbrStub(w.name, 861 + 2 * k, -1f, 6f, 0f, w.dMin, w.dMax);
    return PBR_STUB[k];
  }

  static WeaponsShapes43.Mesh malletMesh() { return pbrMesh(0, mallet); }

  static WeaponsShapes43.Mesh katarMesh() { return pbrMesh(1, katar); }

  static WeaponsShapes43.Mesh ramMesh(boolean right) { return pbrMesh(2, right ? ramR : ramL); }

  /**
   * Reverse lookup by reference: the PBR weapon whose mesh m is, or null for procedural meshes and
   * for null.
   */
  static WeaponPbr43 pbrWeapon(WeaponsShapes43.Mesh m) {
    for (int k = 0; k < PBR_STUB.length; k++) if (m != null && m == PBR_STUB[k]) return PBR_WEAPON[k];
    return null;
  }

  /**
   * True for either the procedural or the PBR mallet mesh; isKatar below does the same for the
   * katar.
   */
  static boolean isMallet(WeaponsShapes43.Mesh m) {
    return m == mallet || (m != null && m == PBR_STUB[0]);
  }

  static boolean isKatar(WeaponsShapes43.Mesh m) {
    return m == katar || (m != null && m == PBR_STUB[1]);
  }

  // One-cell stand-in mesh: carries the forming depth range for a weapon drawn elsewhere.
  static WeaponsShapes43.Mesh pbrStub(String name, int seed, float x, float y, float z, float d0, float d1) {
    // Four vertices at one point with normal +y; even corners take depth d0 and odd corners d1, so
    // the quad's corner ages span the whole sweep and its cell walks through every forming state.
    // The anchor equals the point, so xform's shrink toward the anchor leaves it in place.
    WeaponsShapes43.Builder b = new WeaponsShapes43.Builder(name, seed);
    for (int k = 0; k < 4; k++) {
      int id = b.vert();
      b.x[id] = x; b.y[id] = y; b.z[id] = z; b.ny[id] = 1f;
      b.d[id] = (k & 1) == 0 ? d0 : d1;
      b.ax[id] = x; b.ay[id] = y; b.az[id] = z;
    }
    // One cell on corners 0–3 in a single face group; dMin and dMax are then set directly so the
    // timeline builders read d0..d1 from the mesh.
    int c = b.cell();
    for (int k = 0; k < 4; k++) b.q[c * 4 + k] = k;
    b.nf = 1; b.fCell0[0] = 0; b.fCount[0] = 1; b.fNa[0] = 1;
    WeaponsShapes43.Mesh m = b.done();
    m.dMin = d0; m.dMax = d1;
    return m;
  }

  /**
   * Clamp parts per leg side (0 right, 1 left): part 0 is the base, parts 1–4 the claws and parts
   * 5–8 the rams joining them, as placed in drawPlayer. clampD0 and clampD1 hold the depth range
   * over all 18 parts so every part shares one sweep.
   */
  private static final WeaponsShapes43.Mesh[][] CLAMP = new WeaponsShapes43.Mesh[2][9];

  private static float clampD0, clampD1;

  /**
   * Ram build and retract windows, then clamp build (CL) and retract (CR) windows, in seconds.
   */
  static final float RAM_A0 = 0.070f;
  static final float RAM_A1 = 0.400f;
  static final float RR_RAM0 = 0.000f;
  static final float RR_RAM1 = 0.220f;
  static final float CL_A0 = 0.000f;
  static final float CL_A1 = 0.170f;
  static final float CR_A0 = 0.000f;
  static final float CR_A1 = 0.200f;

  public static long clampFrames;
  public static int lastClampMode;
  public static long ramFrames;
  public static long ramFpFrames;
  public static long malletFrames;
  public static long malletFpFrames;
  public static long katarFrames;
  public static long katarFpFrames;
  public static float lastRamGlow;

  /**
   * Three pod mesh kinds; the six pods each pick one through WeaponsShapes43.wingKind(k).
   */
  private static final WeaponsShapes43.Mesh[] PODS = new WeaponsShapes43.Mesh[3];

  /**
   * Volatile so a build finished on the worker thread is seen by the render thread: build() sets
   * built only after every mesh field is assigned, and sets failed instead if anything throws.
   */
  private static volatile boolean built, failed;

  /**
   * Background build job started by prewarm, or null if none has been scheduled.
   */
  private static volatile CompletableFuture<Void> prep;

  /**
   * Starts build() on the executor obtained from Util so the first weapon draw need not wait for
   * mesh generation; does nothing once the meshes are built, have failed, or a job exists.
   */
  public static void prewarm() {
    if (built || failed || prep != null) return;
    prep = CompletableFuture.runAsync(WeaponsRender43::build, Util.m_183991_());
  }

  /**
   * Blocks until meshes exist: joins the prewarm job if one was started, otherwise builds inline
   * on the calling thread. build() catches every Throwable, so join returns normally and the
   * result is simply false after a failure.
   */
  static boolean ensure() {
    if (!built && !failed) {
      CompletableFuture<Void> job = prep;
      if (job != null) job.join();
      else build();
    }
    return built;
  }

  private static void build() {
    // Does nothing once a result has been recorded.
    if (built || failed) return;
    try {
      bladeR = WeaponsShapes43.blade(false);
      bladeL = WeaponsShapes43.blade(true);
      handR = WeaponsShapes43.grip(false);
      handL = WeaponsShapes43.grip(true);
      hub = WeaponsShapes43.hub();
      // Six pods draw from three meshes, so each pod kind's cells are counted twice in the total.
      int podCells = 0;
      for (int k = 0; k < PODS.length; k++) {
        PODS[k] = WeaponsShapes43.pod(k);
        podCells += PODS[k].nc * 2;
      }
      flow = WeaponsShapes43.flow();
      ramR = WeaponsShapes43.ram(false);
      ramL = WeaponsShapes43.ram(true);
      mallet = WeaponsShapes43.mallet();
      katar = WeaponsShapes43.katar();
      int clampCells = 0;
      // The range starts inverted so the first part's dMin and dMax replace it.
      clampD0 = Float.MAX_VALUE; clampD1 = -Float.MAX_VALUE;
      // sd == 1 asks clampPart for the left-leg variant; all 18 parts are built here, not on
      // demand.
      for (int sd = 0; sd < 2; sd++) for (int pt = 0; pt < 9; pt++) {
        WeaponsShapes43.Mesh cm = CLAMP[sd][pt] =
            WeaponsShapes43.clampPart(sd == 1, pt);
        clampCells += cm.nc;
        clampD0 = Math.min(clampD0, cm.dMin);
        clampD1 = Math.max(clampD1, cm.dMax);
      }
      meshCells = bladeR.nc + bladeL.nc + handR.nc + handL.nc + hub.nc
          + podCells + flow.nc + ramR.nc + ramL.nc + mallet.nc + katar.nc
          + clampCells;
      // Published last, after every mesh is assigned and meshCells totalled.
      built = true;
      LOGGER.info("Superman Rise Iron Man nano weapons: meshes built ({} cells)", meshCells);
    } catch (Throwable t) {
      // failed is never cleared, so prewarm and ensure stop trying and drawPlayer and
      // drawFirstPersonBlade return early from then on.
      failed = true;
      buildError = t.toString();
      LOGGER.error("Superman Rise: the nano weapons' meshes failed to build", t);
    }
  }

  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Current part transform: set() folds a JOML pose matrix p and normal matrix q with a local 3×4
   * affine l into m (row-major 3×4, translation in column 3) for positions and n (3×3) for
   * normals. The local part is scaled by 1/16 before the pose, so an identity pose with IDENT
   * gives a diagonal of 0.0625. unit is the length of m's first column, the view-space size of one
   * mesh unit along x, which sprite radii are scaled by.
   */
  static final class Xf {
    final float[] m = new float[12];
    final float[] n = new float[9];
    float unit;

    void set(Matrix4f p, Matrix3f q, float[] l) {
      // Pose matrix rewritten row-major: JOML's mCR is column C, row R, so pr[r*4+c] is row r,
      // column c.
      float[] pr = { p.m00(), p.m10(), p.m20(), p.m30(), p.m01(), p.m11(), p.m21(), p.m31(),
          p.m02(), p.m12(), p.m22(), p.m32() };
      float s = 1f / 16f;
      for (int r = 0; r < 3; r++) for (int c = 0; c < 4; c++) {
        float v = pr[r * 4] * l[c] + pr[r * 4 + 1] * l[4 + c] + pr[r * 4 + 2] * l[8 + c];
        // The linear columns and the local translation are scaled by 1/16; the pose translation is
        // added unscaled afterwards.
        m[r * 4 + c] = c < 3 ? v * s : v * s + pr[r * 4 + 3];
      }
      float[] qr = { q.m00(), q.m10(), q.m20(), q.m01(), q.m11(), q.m21(), q.m02(), q.m12(), q.m22() };
      for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) {
        // Normals combine the normal matrix with l's linear part and no 1/16 factor, since xform
        // renormalises them.
        n[r * 3 + c] = qr[r * 3] * l[c] + qr[r * 3 + 1] * l[4 + c] + qr[r * 3 + 2] * l[8 + c];
      }
      unit = (float) Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
    }
  }

  /**
   * Row-major 3×4 affines: identity, and a flip of x used for the left arm, the left clamp base
   * and the left first-person hand.
   */
  static final float[] IDENT = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };
  static final float[] MIRROR = { -1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0 };

  /**
   * Composes a∘b (b applied first) as 3×4 affines, treating the missing row as (0,0,0,1). The
   * result goes to a temporary before copying, so out may be the same array as a or b, which
   * clampLevel relies on.
   */
  static float[] mul(float[] a, float[] b, float[] out) {
    float[] r = new float[12];
    for (int i = 0; i < 3; i++) for (int j = 0; j < 4; j++) {
      float v = a[i * 4] * b[j] + a[i * 4 + 1] * b[4 + j] + a[i * 4 + 2] * b[8 + j];
      if (j == 3) v += a[i * 4 + 3];
      r[i * 4 + j] = v;
    }
    System.arraycopy(r, 0, out, 0, 12);
    return out;
  }

  /**
   * Rotation by angle about the horizontal axis (cos axis, 0, ±sin axis), in Rodrigues form,
   * through pivot (pivX, pivY, 0); torso flips the sign of the axis's z. Angles under 1e-5 return
   * a fresh identity copy, so callers may write into the result. Example: axis 0 rotates about x,
   * leaving points on the line y = pivY, z = 0 fixed.
   */
  static float[] bendAffine(float axis, float angle, float pivX, float pivY, boolean torso) {
    if (Math.abs(angle) < 1e-5f) return IDENT.clone();
    float kx = Mth.m_14089_(axis);
    float kz = torso ? -Mth.m_14031_(axis) : Mth.m_14031_(axis);
    float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle), t = 1 - c;
    float[] r = { c + kx * kx * t, -kz * s, kx * kz * t,
                  kz * s, c, -kx * s,
                  kz * kx * t, kx * s, c + kz * kz * t };
    float[] out = new float[12];
    for (int i = 0; i < 3; i++) {
      out[i * 4] = r[i * 3]; out[i * 4 + 1] = r[i * 3 + 1]; out[i * 4 + 2] = r[i * 3 + 2];
      // The translation keeps the pivot fixed: piv − R·piv, with the z terms dropped because the
      // pivot's z is 0.
      out[i * 4 + 3] = (i == 0 ? pivX : i == 1 ? pivY : 0f)
          - (r[i * 3] * pivX + r[i * 3 + 1] * pivY);
    }
    return out;
  }

  /**
   * Pure vertical offset of armY(6, true) − 6 mesh units, applied after the arm bend; an armY
   * result of 6 gives no shift.
   */
  static float[] handDrop() {
    float d = Mk85Render43.armY(6, true) - 6f;
    return new float[] { 1, 0, 0, 0, 0, 1, 0, d, 0, 0, 1, 0 };
  }

  /**
   * Returns {axis, angle} of the named bend from the animation, or {0, 0} when there is no
   * animation, no bend or a null half, or when the lookup throws.
   */
  static float[] bend(AnimationApplier anim, String part) {
    if (anim == null) return new float[] { 0f, 0f };
    try {
      Pair<Float, Float> b = anim.getBend(part);
      if (b != null && b.getLeft() != null && b.getRight() != null) {
        return new float[] { b.getLeft(), b.getRight() };
      }
    } catch (Throwable ignored) {}
    return new float[] { 0f, 0f };
  }

  /**
   * Applies the animation's body bend to the pose stack so later limb transforms follow the bent
   * torso; failures are swallowed.
   */
  static void bodyBend(PoseStack pose, AnimationApplier anim) {
    if (anim == null) return;
    try {
      IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
    } catch (Throwable ignored) {}
  }

  /**
   * Structure-of-arrays vertex store shared by all instances of a draw, indexed by Inst.voff +
   * vertex: view-space position, unit normal, shrink factor g and age a. ensure grows every array
   * to at least n, at least doubling, keeps existing contents and never shrinks.
   */
  static final class Buf {
    float[] x = new float[0], y = new float[0], z = new float[0];
    float[] nx = new float[0], ny = new float[0], nz = new float[0];
    float[] g = new float[0], a = new float[0];

    void ensure(int n) {
      if (x.length < n) {
        int k = Math.max(n, x.length * 2);
        x = Arrays.copyOf(x, k); y = Arrays.copyOf(y, k); z = Arrays.copyOf(z, k);
        nx = Arrays.copyOf(nx, k); ny = Arrays.copyOf(ny, k); nz = Arrays.copyOf(nz, k);
        g = Arrays.copyOf(g, k); a = Arrays.copyOf(a, k);
      }
    }
  }

  static final Buf BUF = new Buf();

  /**
   * Age stored for vertices with no running timeline (done or flow), large enough that every band
   * test treats them as fully formed.
   */
  static final float DONE_AGE = 1e6f;

  /**
   * Forming timeline: during [a0, a1] a front sweeps mesh depth from d0 to d1 when building or
   * from d1 to d0 when retracting. time(d) is when the front reaches depth d, and age(d) how long
   * that depth has been solid (building) or how long it still has before it dissolves
   * (retracting), so a larger age means more formed either way. S, L and H are the age widths of
   * the chrome, liquid and blend bands add() classifies cells by; done marks a finished part.
   */
  static final class Tl {
    boolean retract, done;
    float t, a0, a1, d0, d1, S, L, H;

    Tl set(boolean retract, float t, float a0, float a1,
        float d0, float d1, float s, float l, float h) {
      this.retract = retract; this.done = false;
      this.t = t; this.a0 = a0; this.a1 = a1;
      this.d0 = d0; this.d1 = d1; this.S = s; this.L = l; this.H = h;
      return this;
    }

    Tl doneState() { done = true; return this; }

    Tl copy(Tl o) {
      retract = o.retract; done = o.done; t = o.t; a0 = o.a0; a1 = o.a1;
      d0 = o.d0; d1 = o.d1; S = o.S; L = o.L; H = o.H; return this;
    }

    /**
     * Example: d0 = 0, d1 = 10, a0 = 0.11, a1 = 0.36; depth 5 gives k = 0.5 and time 0.235
     * building, and also 0.235 retracting since 1 − k = k there. Depths outside d0..d1 clamp to
     * the window ends, and a zero depth span is guarded by 1e-4.
     */
    float time(float d) {
      float k = Mth.m_14036_((d - d0) / Math.max(1e-4f, d1 - d0), 0f, 1f);
      return retract ? a0 + (1 - k) * (a1 - a0) : a0 + k * (a1 - a0);
    }

    /**
     * At t = 0.30 in the build example above, depth 5 has age 0.065; a negative age means the
     * front has not reached that depth yet.
     */
    float age(float d) {
      return retract ? time(d) - t : t - time(d);
    }

    /**
     * Depth of the front now, or NaN when done or outside [a0, a1]; the sprite code places front
     * sparks with it. Example: the timeline above at t = 0.235 gives depth 5 in either direction.
     */
    float front() {
      if (done || t < a0 || t > a1) return Float.NaN;
      float k = (t - a0) / Math.max(1e-4f, a1 - a0);
      return retract ? d1 - k * (d1 - d0) : d0 + k * (d1 - d0);
    }
  }

  /**
   * Scratch timelines returned by the *Tl builders; add() copies them into the Inst, so the next
   * builder call may overwrite them. TL_SPINE is separate from TL_HUB because the procedural hub
   * passes hubTl's and spineTl's results to one add() call together.
   */
  static final Tl TL = new Tl(), TL_HUB = new Tl(), TL_SPINE = new Tl();
  /**
   * A finished timeline for parts without a forming front, used by the flow sheet.
   */
  static final Tl TL_DONE = new Tl().set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();

  /**
   * Per-cell forming states held in ST: NONE not reached, METAL inside the chrome and liquid
   * bands, BLEND crossfading to paint, FINAL painted.
   */
  static final byte NONE = 0, METAL = 1, BLEND = 2, FINAL = 3;

  /**
   * Instance kinds; they choose the jitter, which passes draw a cell and which sprite routine
   * runs. Clamp parts and the mallet, katar and ram all use K_RAM.
   */
  static final int K_BLADE = 1, K_HUB = 2, K_POD = 3, K_FLOW = 4, K_HAND = 5, K_RAM = 6;

  /**
   * One placed mesh in the current draw. voff and coff locate its vertices in BUF and its cells in
   * ST; xm, xn and unit copy XF at add time, because XF is overwritten for the next part and the
   * sprite passes need this placement later. With split set, cells and vertices at or past the
   * mesh's split index follow timeline b, the rest a. bm, bs and the edge fields come from
   * bladeState.
   */
  static final class Inst {
    WeaponsShapes43.Mesh m;
    int kind, side, voff, coff, glowMode;

    final Tl a = new Tl(), b = new Tl();
    boolean split;

    final float[] xm = new float[12];
    final float[] xn = new float[9];
    float unit;

    int bm; float bs; float edgeOn; boolean edgeRun; float edgeT;

    Tl tlCell(int c) { return split && c >= m.splitCell ? b : a; }
    Tl tlVert(int v) { return split && v >= m.splitVert ? b : a; }
  }

  /**
   * Instance pool grown by doubling; entries survive reset() and are overwritten by add(), so
   * every field a pass reads must be set there. nVert and nCell are running totals that become the
   * next instance's offsets; ST holds one state per cell.
   */
  static Inst[] INST = new Inst[16];
  static int nInst, nVert, nCell;
  static byte[] ST = new byte[1024];

  /**
   * Starts a new draw by zeroing counts only; BUF, ST and the pooled Inst objects keep old data
   * until add() overwrites it.
   */
  static void reset() {
    nInst = 0; nVert = 0; nCell = 0;
  }

  /**
   * K_RAM shares the hand jitter; any kind not listed, K_BLADE included, uses the blade value.
   */
  static float jitter(int kind) {
    return kind == K_HAND || kind == K_RAM ? JIT_HAND
        : kind == K_POD ? JIT_POD
        : kind == K_HUB ? JIT_HUB
        : kind == K_FLOW ? JIT_FLOW : JIT_BLADE;
  }

  /**
   * Adds an instance placed by the current XF: grows INST and ST as needed, snapshots XF,
   * transforms the vertices into BUF and, except for flow, classifies each cell. second is used
   * only when the mesh has a split point. The returned Inst is the pooled object, which bladeState
   * may then fill in.
   */
  static Inst add(WeaponsShapes43.Mesh m, int kind, int side, Tl tl, Tl second, int glowMode) {
    if (nInst >= INST.length) INST = Arrays.copyOf(INST, INST.length * 2);
    Inst in = INST[nInst] == null ? (INST[nInst] = new Inst()) : INST[nInst];
    nInst++;
    in.m = m; in.kind = kind; in.side = side; in.glowMode = glowMode;
    in.a.copy(tl);
    in.split = second != null && m.splitVert >= 0;
    if (in.split) in.b.copy(second);
    in.voff = nVert; in.coff = nCell;
    nVert += m.nv; nCell += m.nc;
    // ST grows to at least nCell, at least doubling, keeping the states of instances added
    // earlier.
    if (ST.length < nCell) ST = Arrays.copyOf(ST, Math.max(nCell, ST.length * 2));
    System.arraycopy(XF.m, 0, in.xm, 0, 12);
    System.arraycopy(XF.n, 0, in.xn, 0, 9);
    in.unit = XF.unit;
    // xform needs voff assigned above, and the classification below reads the ages it writes.
    xform(in, XF);
    // Flow cells get no ST entry; every pass handles K_FLOW through flowBehind instead of ST.
    if (kind != K_FLOW) {
      float[] a = BUF.a;
      for (int c = 0; c < m.nc; c++) {
        Tl t = in.tlCell(c);
        byte st;
        if (t.done) st = FINAL;
        else {
          int q = c * 4, o = in.voff;
          float a0 = a[o + m.q[q]], a1 = a[o + m.q[q + 1]];
          float a2 = a[o + m.q[q + 2]], a3 = a[o + m.q[q + 3]];
          float hi = Math.max(Math.max(a0, a1), Math.max(a2, a3));
          float lo = Math.min(Math.min(a0, a1), Math.min(a2, a3));
          // Classifies by the corner ages against the bands. Example with S = L = 0.045 and H =
          // 0.05 (span 0.09): ages {0.02, 0.10, 0.12, 0.15} have hi 0.15 > 0.09 and lo 0.02 <
          // 0.14, giving BLEND; all corners at 0.14 or more give FINAL; all at or below 0 give
          // NONE; hi ≤ 0.09 with some age above 0 gives METAL.
          float span = t.S + t.L;
          st = hi <= 0f ? NONE : lo >= span + t.H ? FINAL : hi > span ? BLEND : METAL;
        }
        ST[in.coff + c] = st;
      }
    }
    return in;
  }

  /**
   * Transforms an instance's vertices into BUF at voff. With a running timeline each vertex's age
   * uses its depth shifted by (sk − 0.5)·jitter, and its position is scaled toward its anchor (ax,
   * ay, az) by g = G_MIN + (1 − G_MIN)·smooth(age / (S + L/2)), so parts grow out of their anchors
   * as the front passes. Done timelines and flow keep full size with age DONE_AGE. Normals go
   * through xf.n and are renormalised, the 1e-12 keeping a zero normal from dividing by zero.
   */
  static void xform(Inst in, Xf xf) {
    WeaponsShapes43.Mesh m = in.m;
    int off = in.voff;
    BUF.ensure(off + m.nv);
    float[] a = xf.m, q = xf.n;
    float jit = jitter(in.kind);
    for (int i = 0; i < m.nv; i++) {
      float x = m.x[i], y = m.y[i], z = m.z[i], g = 1f;
      float age = DONE_AGE;
      Tl tl = in.tlVert(i);
      if (!tl.done && in.kind != K_FLOW) {
        age = tl.age(m.d[i] + (m.sk[i] - 0.5f) * jit);
        g = G_MIN + (1 - G_MIN) * IronManWeapons43.smooth(
            age / (tl.S + 0.5f * tl.L));
        x = m.ax[i] + (x - m.ax[i]) * g;
        y = m.ay[i] + (y - m.ay[i]) * g;
        z = m.az[i] + (z - m.az[i]) * g;
      }
      int o = off + i;
      BUF.g[o] = g;
      BUF.a[o] = age;
      BUF.x[o] = a[0] * x + a[1] * y + a[2] * z + a[3];
      BUF.y[o] = a[4] * x + a[5] * y + a[6] * z + a[7];
      BUF.z[o] = a[8] * x + a[9] * y + a[10] * z + a[11];
      float nx = m.nx[i], ny = m.ny[i], nz = m.nz[i];
      float ex = q[0] * nx + q[1] * ny + q[2] * nz;
      float ey = q[3] * nx + q[4] * ny + q[5] * nz;
      float ez = q[6] * nx + q[7] * ny + q[8] * nz;
      float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
      BUF.nx[o] = ex * l;
      BUF.ny[o] = ey * l;
      BUF.nz[o] = ez * l;
    }
  }

  /**
   * Per-draw context shared by the passes and sprite routines: buffer source, lights, glow and
   * boost levels, the view-space up direction, the first-person flag, pod window levels (indices
   * 1–7) and the flow front. The int counters feed stats().
   */
  static final class Out {
    MultiBufferSource src;
    int light, lightChrome, lightLiquid, overlay;
    int skyLight, blockLight;
    float glowBoost, panelBoost, portBoost, edgeOn, hubOn, power, ramGlow;
    final float[] boost = new float[2];

    boolean edgeRun; float edgeT;
    float clock;
    float upX, upY = 1, upZ;
    boolean fp;
    final float[] window = new float[8];
    boolean flowBack; float flowFront, flowFade, flowHub;

    int finals, chromes, liquids, blends, glows, flows, batches, hexes, sparkles;

    /**
     * Resets counters, boosts, the up vector and fp; window, clock and the flow fields are left as
     * they were and set by the caller where needed. lightChrome and lightLiquid repack the light
     * with the block part raised to at least 12 and 7 respectively, the sky part unchanged.
     */
    void begin(MultiBufferSource s, int light, int overlay) {
      this.src = s;
      this.light = light;
      this.overlay = overlay;
      skyLight = LightTexture.m_109894_(light);
      blockLight = LightTexture.m_109883_(light);
      lightChrome = LightTexture.m_109885_(Math.max(blockLight, 12), skyLight);
      lightLiquid = LightTexture.m_109885_(Math.max(blockLight, 7), skyLight);
      finals = chromes = liquids = blends = glows = flows = batches = hexes = sparkles = 0;
      edgeRun = false; edgeOn = 0f; hubOn = 0f; power = 0f; ramGlow = 0f;
      boost[1] = boost[0] = 0f;
      portBoost = panelBoost = glowBoost = 0f;
      upX = 0f; upY = 1f; upZ = 0f;
      fp = false;
    }

    /**
     * Counts each buffer request as a batch; passes call this at most once each, on their first
     * qualifying cell.
     */
    VertexConsumer buffer(RenderType rt) {
      batches++;
      return src.m_6299_(rt);
    }
  }

  static final Out OUT = new Out();

  /**
   * Liquid-stage colours indexed by a cell's material byte m.mat, blended in late by metalColour.
   */
  static final float[][] LIQ = {
      {0.64f, 0.15f, 0.17f},
      {0.74f, 0.61f, 0.37f},
      {0.26f, 0.27f, 0.30f},
      {0.78f, 0.80f, 0.84f},
      {0.70f, 0.80f, 0.90f},
      {0.14f, 0.22f, 0.34f}
  };

  /**
   * Middle-stage tint that metalColour moves toward before the liquid colour.
   */
  static final float[] GUNMETAL = {0.210f, 0.230f, 0.260f};

  /**
   * Flat colour metalPass gives blade edge cells once they reach BLEND or FINAL, under the
   * textured edge layer.
   */
  static final float[] EDGE_STEEL = {0.66f, 0.72f, 0.80f};

  /**
   * Multiplier on edgeOn for the PBR katar's lit term in weaponPbrPass; at 0 the katar gets no
   * edge light there.
   */
  static final float KATAR_LINES = 0f;

  /**
   * Floor on hub, panel and port light before the energy ramp (see light()).
   */
  static final float IDLE_LIGHT = 0.08f;

  /**
   * Runs every mesh layer for the current instances. Bumping litStamp invalidates the per-vertex
   * lighting and environment caches, since the next draw reuses the same BUF slots; if the stamp
   * wraps to 0 the stamp arrays are cleared and it restarts at 1, because 0 disables caching. Each
   * pass requests its buffer lazily, so this order sets the order buffers are requested in.
   */
  static void passes(Out o) {

    if (++litStamp == 0) {
      litStamp = 1;
      java.util.Arrays.fill(LIT_STAMP, 0);
      java.util.Arrays.fill(ENV_STAMP, 0);
    }
    paintPass(o);
    bladePbrPass(o);
    weaponPbrPass(o);
    metalPass(o);
    edgePass(o);
    bladeGlossPass(o);
    wetPass(o);
    glowPass(o);
    glintPass(o);
    hexPass(o);
  }

  /**
   * Flag bit 4 marks blade edge strips, drawn by edgePass instead of paintPass.
   */
  static boolean edgeCell(WeaponsShapes43.Mesh m, int c) {
    return (m.flag[c] & 4) != 0;
  }

  /**
   * Uses Mk85Render43.TEX when the request for it returns true, otherwise requests and returns
   * TEX_LOW.
   */
  static ResourceLocation suitTexture() {
    if (SuitTexture37.request(Mk85Render43.TEX))
      return Mk85Render43.TEX;
    SuitTexture37.request(Mk85Render43.TEX_LOW);
    return Mk85Render43.TEX_LOW;
  }

  /**
   * Painted cells are split by flag bit 0x80: weapon-texture cells first, then suit-texture cells,
   * each pass with its own buffer.
   */
  static void paintPass(Out o) {
    paintPass(o, false);
    paintPass(o, true);
  }

  static void paintPass(Out o, boolean suit) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (in.kind == K_FLOW || pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      for (int c = 0; c < m.nc; c++) {
        byte st = ST[in.coff + c];
        // Paint also goes under BLEND cells, so wetPass's fading metal crossfades over it; edge
        // cells are left to edgePass.
        if ((st != FINAL && st != BLEND) || edgeCell(m, c)) continue;
        if (((m.flag[c] & 0x80) != 0) != suit) continue;
        if (vc == null) vc = o.buffer(RenderType.m_110458_(suit ? suitTexture() : TEX));
        int q = c * 4;
        // Blade, pod, hub and ram cells get studio shading through texShade; hand cells are drawn
        // white with the entity light.
        if (in.kind == K_BLADE || in.kind == K_POD
            || in.kind == K_HUB || in.kind == K_RAM) {
          for (int k = 0; k < 4; k++) texShade(vc, m, in.voff, m.q[q + k], o);
        } else {
          tex(vc, m, in.voff, m.q[q], 1f, o.light, o.overlay);
          tex(vc, m, in.voff, m.q[q + 1], 1f, o.light, o.overlay);
          tex(vc, m, in.voff, m.q[q + 2], 1f, o.light, o.overlay);
          tex(vc, m, in.voff, m.q[q + 3], 1f, o.light, o.overlay);
        }
        o.finals++;
      }
    }
  }

  /**
   * True for instances a PBR renderer draws: the blade on the PBR blade mesh, or a K_RAM instance
   * on a PBR weapon mesh. Procedural passes skip these; clamp parts are K_RAM but never PBR
   * meshes, so they stay procedural.
   */
  static boolean pbr(Inst in) {
    return (in.kind == K_BLADE && bladeStub != null && in.m == bladeStub)
        || (in.kind == K_RAM && pbrWeapon(in.m) != null);
  }

  /**
   * Hands PBR mallet, katar and ram instances to WeaponPbr43.draw. It skips a build that has not
   * started (t ≤ a0) and a retract past a1 + S + L + H, when every band has elapsed; done
   * timelines draw.
   */
  static void weaponPbrPass(Out o) {
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      WeaponPbr43 w = in.kind == K_RAM ? pbrWeapon(in.m) : null;
      if (w == null) continue;
      Tl tl = in.a;
      if (!tl.done && (tl.retract ? tl.t >= tl.a1 + tl.S + tl.L + tl.H : tl.t <= tl.a0)) continue;

      // Ram and mallet light with edgeOn times ram power; the katar uses KATAR_LINES instead.
      float lit = w == WeaponPbr43.KATAR ? in.edgeOn * KATAR_LINES : in.edgeOn * o.ramGlow;
      w.draw(o.src, in.xm, in.xn, o.light, o.overlay, tl, lit);
    }
  }

  /**
   * Hands the PBR blade to BladePbr43.draw with the front as a depth. Example: d0 = 0, d1 = 20, k
   * = 0.25 gives front 5 building and 15 retracting; a build past a1 or a retract before a0 sends
   * DONE_AGE, and a build not started or a retract already finished draws nothing.
   */
  static void bladePbrPass(Out o) {
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (in.kind != K_BLADE || bladeStub == null || in.m != bladeStub) continue;
      Tl tl = in.a;
      boolean whole = tl.done; float front = 0f;
      if (!whole) {
        float k = (tl.t - tl.a0) / Math.max(1e-4f, tl.a1 - tl.a0);
        if (!tl.retract) {
          if (k <= 0f) continue;
          front = k >= 1f ? DONE_AGE : tl.d0 + k * (tl.d1 - tl.d0);
        } else {
          if (k >= 1f) continue;
          front = k <= 0f ? DONE_AGE : tl.d1 - k * (tl.d1 - tl.d0);
        }
      }
      BladePbr43.draw(o.src, in.xm, in.xn, o.light, o.overlay,
          whole, front, in.edgeOn, in.edgeRun, in.edgeT);
    }
  }

  /**
   * Draws METAL cells as vertex-coloured chrome on the white texture, plus the flat steel base of
   * edge cells in BLEND or FINAL; non-edge FINAL cells are left to paint and NONE cells are not
   * drawn. A cell counts as chrome when its freshest corner is younger than S, otherwise as
   * liquid.
   */
  static void metalPass(Out o) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (in.kind == K_FLOW || pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      for (int c = 0; c < m.nc; c++) {
        byte st = ST[in.coff + c];
        if (st == NONE || (st == FINAL && !edgeCell(m, c))) continue;
        int q = c * 4;
        if (st != METAL) {
          if (edgeCell(m, c)) {
            if (vc == null) vc = o.buffer(RenderType.m_110458_(WHITE));
            float[] s = EDGE_STEEL;
            for (int k = 0; k < 4; k++) flatV(vc, off + m.q[q + k],
                s[0], s[1], s[2], 1f, o.light, o.overlay);
          }
          continue;
        }
        if (vc == null) vc = o.buffer(RenderType.m_110458_(WHITE));
        Tl tl = in.tlCell(c);
        byte mat = m.mat[c];
        // simple is static state read by metalColour: blades, hands and rams skip the gunmetal
        // stage and reach the liquid colour earlier.
        simple = (in.kind == K_BLADE || in.kind == K_HAND || in.kind == K_RAM);
        for (int k = 0; k < 4; k++) {
          int v = m.q[q + k];
          metalV(vc, o, off + v, m.sk[v], mat, BUF.a[off + v], tl, 1f);
        }
        float behind = Math.min(Math.min(BUF.a[off + m.q[q]], BUF.a[off + m.q[q + 1]]),
            Math.min(BUF.a[off + m.q[q + 2]], BUF.a[off + m.q[q + 3]]));
        if (behind < tl.S) o.chromes++; else o.liquids++;
      }
    }
  }

  /**
   * Textured edge layer over procedural blade edge cells in BLEND or FINAL, alpha 0.92 times
   * edgeK, taking only 45% of the studio shading.
   */
  static void edgePass(Out o) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (in.kind != K_BLADE || pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      for (int c = 0; c < m.nc; c++) {
        byte st = ST[in.coff + c];
        if ((st != FINAL && st != BLEND) || !edgeCell(m, c)) continue;
        float a = 0.92f * edgeK(in, m, c);
        if (a <= 0.01f) continue;
        if (vc == null) vc = o.buffer(RenderType.m_110473_(TEX));
        int q = c * 4;
        for (int k = 0; k < 4; k++) texShade(vc, m, in.voff, m.q[q + k], a, 0.45f, o);
      }
    }
  }

  /**
   * Draws the flow sheet with per-vertex flowAlpha, and BLEND cells as metal whose alpha fades
   * from 1 to 0 across the H band, over the paint paintPass laid on the same cells.
   */
  static void wetPass(Out o) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      if (in.kind == K_FLOW) {
        for (int c = 0; c < m.nc; c++) {
          int q = c * 4;
          float f0 = flowAlpha(o, m, m.q[q]), f1 = flowAlpha(o, m, m.q[q + 1]);
          float f2 = flowAlpha(o, m, m.q[q + 2]), f3 = flowAlpha(o, m, m.q[q + 3]);
          // Skips quads whose four corner alphas sum under 0.02.
          if (f0 + f1 + f2 + f3 < 0.02f) continue;
          if (vc == null) vc = o.buffer(RenderType.m_110473_(WHITE));
          flowV(vc, o, off + m.q[q], m.sk[m.q[q]], f0);
          flowV(vc, o, off + m.q[q + 1], m.sk[m.q[q + 1]], f1);
          flowV(vc, o, off + m.q[q + 2], m.sk[m.q[q + 2]], f2);
          flowV(vc, o, off + m.q[q + 3], m.sk[m.q[q + 3]], f3);
          o.flows++;
        }
        continue;
      }
      for (int c = 0; c < m.nc; c++) {
        if (ST[in.coff + c] != BLEND) continue;
        if (vc == null) vc = o.buffer(RenderType.m_110473_(WHITE));
        Tl tl = in.tlCell(c);
        byte mat = m.mat[c];
        int q = c * 4;
        simple = (in.kind == K_BLADE || in.kind == K_HAND || in.kind == K_RAM);
        for (int k = 0; k < 4; k++) {
          int v = m.q[q + k];
          float a = BUF.a[off + v];
          metalV(vc, o, off + v, m.sk[v], mat, a, tl, wet(a, tl));
        }
        o.blends++;
      }
    }
  }

  /**
   * Wet alpha for age a is 1 − smooth((a − S − L)/H). With S = L = 0.045 and H = 0.05 the argument
   * runs from 0 at age 0.09 to 1 at 0.14, the same span add() marks BLEND.
   */
  static float wet(float a, Tl tl) {
    return 1f - IronManWeapons43.smooth((a - tl.S - tl.L) / tl.H);
  }

  /**
   * Emissive layer for cells flagged with bit 8 in BLEND or FINAL, strength from glowOf. Values
   * above 1 are drawn as two stacked quads, 1 and then the excess capped at 1, so k = 1.6 draws 1
   * plus 0.6. In BLEND cells the glow fades in as the wet metal fades out.
   */
  static void glowPass(Out o) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (in.kind == K_FLOW || pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      for (int c = 0; c < m.nc; c++) {
        int f = m.flag[c];
        byte st = ST[in.coff + c];
        if ((f & 8) == 0 || (st != FINAL && st != BLEND)) continue;
        float k = glowOf(in, m, c, f, o, in.glowMode);
        if (k <= 0.004f) continue;
        if (vc == null) vc = o.buffer(Types.glow(GLOW));
        Tl tl = in.tlCell(c);
        int q = c * 4;
        float kk = Math.min(1f, k), extra = Math.min(1f, k - 1f);
        for (int j = 0; j < 4; j++) {
          int v = m.q[q + j];
          float fade = st == BLEND ? 1f - wet(BUF.a[off + v], tl) : 1f;
          gl(vc, m, off, v, kk * fade);
        }
        if (extra > 0f) {
          for (int j = 0; j < 4; j++) {
            int v = m.q[q + j];
            float fade = st == BLEND ? 1f - wet(BUF.a[off + v], tl) : 1f;
            gl(vc, m, off, v, extra * fade);
          }
        }
        o.glows++;
      }
    }
  }

  /**
   * Additive glints: a band on the flow sheet near its front, a thin band on METAL cells just
   * behind the forming front, and, on hub panel cells (bit 0x20) of glowMode 1 instances, a
   * highlight for hub light pushed past 1 by the panel boost. Example: hubOn 1 and panelBoost 0.5
   * give k = 0.5 and e = 0.16.
   */
  static void glintPass(Out o) {
    VertexConsumer vc = null;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if (pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      if (in.kind == K_FLOW) {
        for (int c = 0; c < m.nc; c++) {
          int q = c * 4;
          float g0 = flowGlint(o, m, m.q[q]), g1 = flowGlint(o, m, m.q[q + 1]);
          float g2 = flowGlint(o, m, m.q[q + 2]), g3 = flowGlint(o, m, m.q[q + 3]);
          if (g0 + g1 + g2 + g3 < 0.01f) continue;
          if (vc == null) vc = o.buffer(Types.glow(WHITE));
          addV(vc, off + m.q[q], 0.35f * g0, 0.82f * g0, 1f * g0);
          addV(vc, off + m.q[q + 1], 0.35f * g1, 0.82f * g1, 1f * g1);
          addV(vc, off + m.q[q + 2], 0.35f * g2, 0.82f * g2, 1f * g2);
          addV(vc, off + m.q[q + 3], 0.35f * g3, 0.82f * g3, 1f * g3);
        }
        continue;
      }
      for (int c = 0; c < m.nc; c++) {
        byte st = ST[in.coff + c];
        int q = c * 4;
        if (st == METAL) {
          float g0 = frontGlint(BUF.a[off + m.q[q]]);
          float g1 = frontGlint(BUF.a[off + m.q[q + 1]]);
          float g2 = frontGlint(BUF.a[off + m.q[q + 2]]);
          float g3 = frontGlint(BUF.a[off + m.q[q + 3]]);
          if (g0 + g1 + g2 + g3 < 0.01f) continue;
          if (vc == null) vc = o.buffer(Types.glow(WHITE));
          addV(vc, off + m.q[q], 0.35f * g0, 0.82f * g0, 1f * g0);
          addV(vc, off + m.q[q + 1], 0.35f * g1, 0.82f * g1, 1f * g1);
          addV(vc, off + m.q[q + 2], 0.35f * g2, 0.82f * g2, 1f * g2);
          addV(vc, off + m.q[q + 3], 0.35f * g3, 0.82f * g3, 1f * g3);
        } else if (st == FINAL && (m.flag[c] & 0x20) != 0
            && in.glowMode == 1) {
          float k = o.hubOn * (1f + o.panelBoost) - 1f;
          if (k > 0.01f) {
            float e = 0.32f * Math.min(1f, k);
            if (vc == null) vc = o.buffer(Types.glow(WHITE));
            quadAdd(vc, off, m, c, 0.45f * e, 0.85f * e, 1f * e);
          }
        }
      }
    }
  }

  /**
   * Gaussian in age centred at 0.004 with width 0.016 and peak 0.30; age 0.02 gives u = 1 and
   * about 0.11.
   */
  static float frontGlint(float a) {
    float u = (a - 0.004f) / 0.016f;
    return 0.30f * (float) Math.exp(-u * u);
  }

  /**
   * Hex overlay on the flow sheet and on METAL cells of hubs and pods; blades, hands and rams get
   * none. o.hexes is this draw's cell count and hexCells the running total.
   */
  static void hexPass(Out o) {
    VertexConsumer vc = null;
    int n = 0;
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      for (int c = 0; c < m.nc; c++) {
        int q = c * 4;
        float h0, h1, h2, h3;
        if (in.kind == K_FLOW) {
          h0 = flowHex(o, m, m.q[q]); h1 = flowHex(o, m, m.q[q + 1]);
          h2 = flowHex(o, m, m.q[q + 2]); h3 = flowHex(o, m, m.q[q + 3]);
        } else if (ST[in.coff + c] == METAL && in.kind != K_BLADE
            && in.kind != K_HAND && in.kind != K_RAM) {
          float k = 1f;
          h0 = k * hexBand(BUF.a[off + m.q[q]]);
          h1 = k * hexBand(BUF.a[off + m.q[q + 1]]);
          h2 = k * hexBand(BUF.a[off + m.q[q + 2]]);
          h3 = k * hexBand(BUF.a[off + m.q[q + 3]]);
        } else continue;
        if (h0 + h1 + h2 + h3 < 0.01f) continue;
        if (vc == null) vc = o.buffer(WeaponsFx43.Types.of(HEX));
        hexV(vc, m, off, m.q[q], h0);
        hexV(vc, m, off, m.q[q + 1], h1);
        hexV(vc, m, off, m.q[q + 2], h2);
        hexV(vc, m, off, m.q[q + 3], h3);
        n++;
      }
    }
    o.hexes = n;
    hexCells += n;
  }

  /**
   * Gaussian in age centred at 0.010 with width 0.014 and peak 0.50, slightly behind frontGlint's
   * band.
   */
  static float hexBand(float a) {
    float u = (a - 0.010f) / 0.014f;
    return 0.50f * (float) Math.exp(-u * u);
  }

  /**
   * Hex vertex tinted (0.42, 0.82, 1)·k with the mesh's hex UVs, full-bright light, the default
   * overlay and alpha 1.
   */
  static void hexV(VertexConsumer vc, WeaponsShapes43.Mesh m, int off, int v, float k) {
    int o = off + v;
    vc.m_5954_(BUF.x[o], BUF.y[o], BUF.z[o],
        0.42f * k, 0.82f * k, k, 1f,
        m.hu[v], m.hv[v], OverlayTexture.f_118083_, FULL_BRIGHT,
        BUF.nx[o], BUF.ny[o], BUF.nz[o]);
  }

  /**
   * Outside a running build the instance's edgeOn applies to all edge cells. During a build each
   * cell lights on its own: its depth cd maps to sc over depths 2..22, delaying its start by up to
   * about 0.05 s after EDGE_ON0, then it ramps over 0.03 s. Example: cd = 12 gives sc = 0.5 and
   * start 0.465, and at edgeT = 0.48 the ramp is smooth(0.5).
   */
  static float edgeK(Inst in, WeaponsShapes43.Mesh m, int c) {
    if (!in.edgeRun) return in.edgeOn;
    float sc = Mth.m_14036_((m.cd[c] - 2f) / 20f, 0f, 1f);
    float at = EDGE_ON0 + 0.049999982f * sc;
    return IronManWeapons43.smooth((in.edgeT - at) / 0.03f);
  }

  /**
   * Stores the mode and seconds on the instance for the glow and sprite passes; edges light cell
   * by cell only while building (mode 1).
   */
  static Inst bladeState(Inst in, int mode, float s, boolean fast) {
    in.bm = mode; in.bs = s;
    in.edgeOn = edgeLight(mode, s, fast);
    in.edgeRun = mode == 1;
    in.edgeT = s;
    return in;
  }

  /**
   * Glow strength in priority order: K_RAM uses edgeOn times ram power; edge cells use edgeK; a
   * window index in flag bits 8–11 uses that window's level times light at energy threshold 0.2 +
   * 0.12·(index − 1), boosted by glowBoost; panel cells (0x20) use hubOn times light at threshold
   * 0.1 for pods or 0 otherwise, boosted by panelBoost; port cells (0x40) use hubOn times
   * IDLE_LIGHT plus portBoost; other cells get 1 in mode 0, else hubOn, times hub energy light on
   * the hub. Example: window 3 uses threshold 0.44.
   */
  static float glowOf(Inst in, WeaponsShapes43.Mesh m, int c, int f, Out o, int mode) {
    if (in.kind == K_RAM) return in.edgeOn * o.ramGlow;
    if ((f & 4) != 0) return edgeK(in, m, c);
    int win = (f >> 8) & 0xF;
    if (win > 0) return o.window[Math.min(win, 7)]
        * light(energy(o, 0.2f + 0.12f * (win - 1))) * (1f + o.glowBoost);
    if ((f & 0x20) != 0) {
      return o.hubOn * light(energy(o, in.kind == K_POD ? 0.1f : 0f)) * (1f + o.panelBoost);
    }
    if ((f & 0x40) != 0) return o.hubOn * (IDLE_LIGHT + o.portBoost);
    return mode == 0 ? 1f : o.hubOn * (in.kind == K_HUB ? light(energy(o, 0f)) : 1f);
  }

  /**
   * Eases from 0 to 1 as power rises from at to at + 0.30, through IronManWeapons43.smooth.
   */
  static float energy(Out o, float at) {
    return IronManWeapons43.smooth((o.power - at) / 0.30f);
  }

  /**
   * Maps 0..1 onto IDLE_LIGHT..1; e = 0.5 gives 0.54.
   */
  static float light(float e) {
    return IDLE_LIGHT + (1 - IDLE_LIGHT) * e;
  }

  /**
   * Distance of flow vertex v behind the flow front at its jittered depth, positive once passed;
   * NaN for vertices deeper than flowHub, which then drop out of every flow layer. The cutoff uses
   * the unjittered depth.
   */
  static float flowBehind(Out o, WeaponsShapes43.Mesh m, int v) {
    float d = m.d[v] + (m.sk[v] - 0.5f) * JIT_FLOW;
    if (m.d[v] > o.flowHub) return Float.NaN;
    return o.flowBack ? d - o.flowFront : o.flowFront - d;
  }

  /**
   * Opacity: 0 ahead of the front or for NaN (the !(b > 0) test catches both), rising over
   * FLOW_RAMP behind it and fading between FLOW_FADE0 and FLOW_FADE1, all times flowFade. Example:
   * b = 2.5 puts the fade argument at 0.5.
   */
  static float flowAlpha(Out o, WeaponsShapes43.Mesh m, int v) {
    float b = flowBehind(o, m, v);
    if (!(b > 0f)) return 0f;
    return IronManWeapons43.smooth(b / FLOW_RAMP)
        * (1f - IronManWeapons43.smooth((b - FLOW_FADE0) / (FLOW_FADE1 - FLOW_FADE0)))
        * o.flowFade;
  }

  /**
   * Glint band centred 0.10 behind the front with width 0.22; unlike flowAlpha it also reaches a
   * little ahead of the front.
   */
  static float flowGlint(Out o, WeaponsShapes43.Mesh m, int v) {
    float b = flowBehind(o, m, v);
    if (Float.isNaN(b)) return 0f;
    float u = (b - 0.10f) / 0.22f;
    return 0.45f * (float) Math.exp(-u * u) * o.flowFade;
  }

  /**
   * Hex band centred 0.22 behind the front with width 0.20, trailing the glint band.
   */
  static float flowHex(Out o, WeaponsShapes43.Mesh m, int v) {
    float b = flowBehind(o, m, v);
    if (Float.isNaN(b)) return 0f;
    float u = (b - 0.22f) / 0.20f;
    return 0.50f * (float) Math.exp(-u * u) * o.flowFade;
  }

  /**
   * Plain textured vertex: white with alpha a, mesh UV, the given light and overlay, position and
   * normal from BUF.
   */
  static void tex(VertexConsumer vc, WeaponsShapes43.Mesh m, int off, int v, float a,
      int light, int overlay) {
    int o = off + v;
    vc.m_5954_(BUF.x[o], BUF.y[o], BUF.z[o], 1f, 1f, 1f, a,
        m.u[v], m.v[v], overlay, light, BUF.nx[o], BUF.ny[o], BUF.nz[o]);
  }

  /**
   * Fixed key and fill directions in view space, normalised at class load. A fully lit key gives
   * AMB + KEY_K = 1, and WRAP lets the key reach 0.25 past the terminator.
   */
  static final float[] KEY = norm3(-0.40f, 0.80f, 0.45f);
  static final float[] FILL = norm3(0.75f, -0.10f, 0.65f);
  static final float AMB = 0.36f, KEY_K = 0.64f, WRAP = 0.25f, FILL_K = 0.10f;
  static final float GLOSS = 0.75f, SHEEN = 0.20f;

  /**
   * Output of studio(): [0] diffuse level, [1] specular level.
   */
  static final float[] LIT = new float[2];

  static float[] norm3(float x, float y, float z) {
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    return new float[] { x / l, y / l, z / l };
  }

  /**
   * Per-BUF-slot cache of studio() results, valid while LIT_STAMP matches litStamp.
   */
  static float[] LIT0 = new float[0], LIT1 = new float[0];

  static int[] LIT_STAMP = new int[0];
  static int litStamp;

  // Per-vertex lighting cache, valid for the current litStamp.
  static void studio(int o) {
    // A hit needs a matching, nonzero stamp. On a miss the arrays grow to the largest of o + 1,
    // 1024 and double their size, and the result is stored under the current stamp.
    if (o < LIT_STAMP.length && LIT_STAMP[o] == litStamp && litStamp != 0) {
      LIT[0] = LIT0[o]; LIT[1] = LIT1[o];
      return;
    }
    studioNow(o);
    if (litStamp != 0) {
      if (o >= LIT_STAMP.length) {
        int n = Math.max(o + 1, Math.max(1024, LIT_STAMP.length * 2));
        LIT0 = Arrays.copyOf(LIT0, n);
        LIT1 = Arrays.copyOf(LIT1, n);
        LIT_STAMP = Arrays.copyOf(LIT_STAMP, n);
      }
      LIT0[o] = LIT[0]; LIT1[o] = LIT[1]; LIT_STAMP[o] = litStamp;
    }
  }

  /**
   * Lights vertex o with the camera at the view-space origin: the normal is flipped to face the
   * viewer so back faces light like front faces, diffuse is wrapped key plus fill, and specular is
   * Blinn on the key half vector as 0.75·nh^48 + 0.20·nh^8. Example: nh = 0.95 gives about 0.085
   * and 0.663, so specular is about 0.20.
   */
  static void studioNow(int o) {
    float px = BUF.x[o], py = BUF.y[o], pz = BUF.z[o];
    float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
    float vx = -px * il, vy = -py * il, vz = -pz * il;
    float nx = BUF.nx[o], ny = BUF.ny[o], nz = BUF.nz[o];
    if (nx * vx + ny * vy + nz * vz < 0f) { nx = -nx; ny = -ny; nz = -nz; }
    float k = nx * KEY[0] + ny * KEY[1] + nz * KEY[2];
    float f = nx * FILL[0] + ny * FILL[1] + nz * FILL[2];
    LIT[0] = AMB + KEY_K * Math.max(0f, (k + WRAP) / (1f + WRAP))
        + FILL_K * Math.max(0f, f);
    float hx = KEY[0] + vx, hy = KEY[1] + vy, hz = KEY[2] + vz;
    float hl = (float) (1.0 / Math.sqrt(hx * hx + hy * hy + hz * hz + 1e-12));
    float nh = Math.max(0f, (nx * hx + ny * hy + nz * hz) * hl);
    // Repeated squaring: n8 = nh^8, then n48 = (n8^3)^2 = nh^48.
    float n8 = nh * nh; n8 *= n8; n8 *= n8; float n48 = n8 * n8 * n8; n48 *= n48;
    LIT[1] = GLOSS * n48 + SHEEN * n8;
  }

  static void texShade(VertexConsumer vc, WeaponsShapes43.Mesh m, int off, int v, Out out) {
    texShade(vc, m, off, v, 1f, 1f, out);
  }

  /**
   * Shaded textured vertex: colour d blends from 1 toward the lit level by share. Third person
   * remaps diffuse to 0.42 + 0.58·LIT[0] and keeps the normal; first person uses LIT[0] directly
   * and sends FP_UP as the normal. Example: LIT[0] = 0.5 and share 0.45 in third person give 0.71,
   * so d ≈ 0.87.
   */
  static void texShade(VertexConsumer vc, WeaponsShapes43.Mesh m, int off, int v, float a,
      float share, Out out) {
    int o = off + v;
    studio(o);
    if (out.fp) {
      float d = Math.min(1f, 1f - share * (1f - LIT[0]));
      vc.m_5954_(BUF.x[o], BUF.y[o], BUF.z[o], d, d, d, a,
          m.u[v], m.v[v], out.overlay, out.light, FP_UP[0], FP_UP[1], FP_UP[2]);
    } else {
      float d = Math.min(1f, 1f - share * (1f - (0.42f + (1f - 0.42f) * LIT[0])));
      vc.m_5954_(BUF.x[o], BUF.y[o], BUF.z[o], d, d, d, a,
          m.u[v], m.v[v], out.overlay, out.light, BUF.nx[o], BUF.ny[o], BUF.nz[o]);
    }
  }

  /**
   * Normal sent for first-person shaded vertices, set from the camera pitch in
   * drawFirstPersonBlade.
   */
  static final float[] FP_UP = {0f, 1f, 0f};

  /**
   * Additive gloss over blade, pod, hub and ram cells in BLEND or FINAL: studio specular, plus an
   * environment reflection for non-blades, scaled by night, the brighter of block and sky light
   * over 15 with a floor of 0.25 (block 0 and sky 6 give 0.4). Quads whose brightest corner stays
   * under 0.01 are skipped.
   */
  static void bladeGlossPass(Out o) {
    VertexConsumer vc = null;
    float night = Math.max(0.25f, Math.max(o.blockLight, o.skyLight) / 15f);
    for (int i = 0; i < nInst; i++) {
      Inst in = INST[i];
      if ((in.kind != K_BLADE && in.kind != K_POD && in.kind != K_HUB && in.kind != K_RAM)
          || pbr(in)) continue;
      WeaponsShapes43.Mesh m = in.m;
      int off = in.voff;
      boolean candy = in.kind != K_BLADE;

      for (int c = 0; c < m.nc; c++) {
        byte st = ST[in.coff + c];
        if (st != FINAL && st != BLEND) continue;
        int q = c * 4;
        float top = 0f;
        for (int k = 0; k < 4; k++) {
          int b = off + m.q[q + k];
          studio(b);
          GL4[k] = Math.min(1f, (LIT[1] + (candy ? ENV_K * paintEnv(o, b) : 0f)) * night);
          top = Math.max(top, GL4[k]);
        }
        if (top < 0.01f) continue;
        if (vc == null) vc = o.buffer(Types.glow(TEX));

        for (int k = 0; k < 4; k++) gl(vc, m, off, m.q[q + k], GL4[k]);
      }
    }
  }
  /**
   * Scratch gloss values for one quad's corners.
   */
  static final float[] GL4 = new float[4];

  /**
   * Per-BUF-slot cache of paintEnvNow, sharing litStamp with the lighting cache.
   */
  static int[] ENV_STAMP = new int[0];

  static float[] ENV0 = new float[0];

  static final float ENV_K = 0.30f;

  /**
   * Same caching rules as studio(): a nonzero matching stamp hits, a miss grows the arrays and
   * stores the value.
   */
  static float paintEnv(Out o, int i) {
    if (i < ENV_STAMP.length && ENV_STAMP[i] == litStamp && litStamp != 0)
      return ENV0[i];
    float e = paintEnvNow(o, i);
    if (litStamp != 0) {
      if (i >= ENV_STAMP.length) {
        int n = Math.max(i + 1, Math.max(1024, ENV_STAMP.length * 2));
        ENV0 = Arrays.copyOf(ENV0, n);
        ENV_STAMP = Arrays.copyOf(ENV_STAMP, n);
      }
      ENV0[i] = e; ENV_STAMP[i] = litStamp;
    }
    return e;
  }

  /**
   * Reflects the view ray about the viewer-facing normal and measures its height h along o's up
   * vector: a soft sky term, a narrow horizon band at h = 0.02, and a grazing factor from 0.45
   * face-on to 1 edge-on. After the flip dn ≤ 0, so graze = 1 + dn stays in 0..1.
   */
  static float paintEnvNow(Out o, int i) {
    float px = BUF.x[i], py = BUF.y[i], pz = BUF.z[i];
    float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
    float dx = px * il, dy = py * il, dz = pz * il;
    float nx = BUF.nx[i], ny = BUF.ny[i], nz = BUF.nz[i];
    float dn = dx * nx + dy * ny + dz * nz;
    if (dn > 0f) { nx = -nx; ny = -ny; nz = -nz; dn = -dn; }
    float rx = dx - 2f * dn * nx, ry = dy - 2f * dn * ny, rz = dz - 2f * dn * nz;
    float h = rx * o.upX + ry * o.upY + rz * o.upZ;

    float sky = IronManWeapons43.smooth((h + 0.05f) / 0.35f);

    float u = (h - 0.02f) / 0.06f;
    float band = (float) Math.exp(-u * u);
    float graze = 1f + dn;
    return (0.55f * sky + 0.6f * band) * (0.45f + 0.55f * graze * graze);
  }

  /**
   * Emissive grey vertex k with mesh UV, full-bright light, default overlay and alpha 1.
   */
  static void gl(VertexConsumer vc, WeaponsShapes43.Mesh m, int off, int v, float k) {
    int o = off + v;
    vc.m_5954_(BUF.x[o], BUF.y[o], BUF.z[o], k, k, k, 1f,
        m.u[v], m.v[v], OverlayTexture.f_118083_, FULL_BRIGHT,
        BUF.nx[o], BUF.ny[o], BUF.nz[o]);
  }

  /**
   * Untextured vertex: colour and alpha with UV fixed at the texture centre, for use with the
   * white texture.
   */
  static void flatV(VertexConsumer vc, int v, float r, float g, float b, float a,
      int light, int overlay) {
    vc.m_5954_(BUF.x[v], BUF.y[v], BUF.z[v], r, g, b, a, 0.5f, 0.5f, overlay,
        light, BUF.nx[v], BUF.ny[v], BUF.nz[v]);
  }

  static void quadAdd(VertexConsumer vc, int off, WeaponsShapes43.Mesh m, int c,
      float r, float g, float b) {
    int q = c * 4;
    addV(vc, off + m.q[q], r, g, b);
    addV(vc, off + m.q[q + 1], r, g, b);
    addV(vc, off + m.q[q + 2], r, g, b);
    addV(vc, off + m.q[q + 3], r, g, b);
  }

  static void addV(VertexConsumer vc, int v, float r, float g, float b) {
    vc.m_5954_(BUF.x[v], BUF.y[v], BUF.z[v], r, g, b, 1f, 0.5f, 0.5f,
        OverlayTexture.f_118083_, FULL_BRIGHT, BUF.nx[v], BUF.ny[v], BUF.nz[v]);
  }

  /**
   * Scratch: [0] sky term and [1] highlight of the last chromeAt or blackChromeOnly call.
   */
  static final float[] ENV = new float[2];

  static float chrome(Out o, int v, float sk) {
    return chromeAt(o, BUF.x[v], BUF.y[v], BUF.z[v], BUF.nx[v], BUF.ny[v], BUF.nz[v], sk);
  }

  /**
   * Silver chrome level at a view-space point: h is the reflected ray's height along up, nudged by
   * (sk − 0.5)·0.55 so neighbouring vertices vary; sky blends a ground level toward an up level, a
   * glare band at h = 0.015 adds up to 0.30, and the total scales by 0.86 + 0.22·sk. Writes ENV as
   * a side effect.
   */
  static float chromeAt(Out o, float px, float py, float pz,
      float nx, float ny, float nz, float sk) {
    float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
    float dx = px * il, dy = py * il, dz = pz * il;
    float dn = dx * nx + dy * ny + dz * nz;
    float rx = dx - 2f * dn * nx, ry = dy - 2f * dn * ny, rz = dz - 2f * dn * nz;
    float h = rx * o.upX + ry * o.upY + rz * o.upZ + (sk - 0.5f) * 0.55f;
    float sky   = IronManWeapons43.smooth((h + 0.03f) / 0.10f);
    float ground = 0.52f - 0.10f * IronManWeapons43.smooth(-h / 0.7f);
    float up = 0.74f + 0.12f * IronManWeapons43.smooth(h / 0.6f);
    float u = (h - 0.015f) / 0.045f;
    float glare = 0.30f * (float) Math.exp(-u * u);
    ENV[0] = sky;
    ENV[1] = glare;
    float k = ground + (up - ground) * sky + glare;
    return k * (0.86f + 0.22f * sk);
  }

  /**
   * Output colour of blackChrome and blackChromeOnly.
   */
  static final float[] BC = new float[3];

  static final float SILVER_MIX = 0.40f;

  /**
   * Black chrome blended 40% toward the silver chrome tone. blackChromeOnly runs after chromeAt,
   * so ENV ends up holding the black-chrome sky and highlight, which metalColour then reads.
   */
  static void blackChrome(Out o, float px, float py, float pz,
      float nx, float ny, float nz, float sk) {

    float ks = chromeAt(o, px, py, pz, nx, ny, nz, sk);
    float sr = Math.min(1f, 0.90f * ks);
    float sg = Math.min(1f, 0.94f * ks);
    float sb = Math.min(1f, ks);
    blackChromeOnly(o, px, py, pz, nx, ny, nz, sk);
    BC[0] += (sr - BC[0]) * SILVER_MIX;
    BC[1] += (sg - BC[1]) * SILVER_MIX;
    BC[2] += (sb - BC[2]) * SILVER_MIX;
  }

  /**
   * Dark reflective tone: a low body level lifted by sky, a rim growing with (1 − |dn|)^3 toward
   * grazing angles, and a tight highlight at h = 0.015; each channel is capped at 1, with blue
   * weighted highest.
   */
  static void blackChromeOnly(Out o, float px, float py, float pz,
      float nx, float ny, float nz, float sk) {
    float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
    float dx = px * il, dy = py * il, dz = pz * il;
    float dn = dx * nx + dy * ny + dz * nz;
    float rx = dx - 2f * dn * nx, ry = dy - 2f * dn * ny, rz = dz - 2f * dn * nz;
    float h = rx * o.upX + ry * o.upY + rz * o.upZ + (sk - 0.5f) * 0.55f;

    float sky = IronManWeapons43.smooth((h + 0.03f) / 0.10f);

    float u = (h - 0.015f) / 0.032f;
    float hl = 1.15f * (float) Math.exp(-u * u);

    float f = 1f - Math.abs(dn);
    float rim = 0.55f * f * f * f;
    float body = (0.068f + 0.075f * sky) * (0.85f + 0.30f * sk);
    ENV[0] = sky;
    ENV[1] = hl;

    BC[0] = Math.min(1f, body * 0.86f + rim * 0.243f + hl * 0.93f);
    BC[1] = Math.min(1f, body * 0.94f + rim * 0.29f + hl * 0.96f);
    BC[2] = Math.min(1f, body * 1.10f + rim * 0.353f + hl);
  }

  static void blackChrome(Out o, int v, float sk) {
    blackChrome(o, BUF.x[v], BUF.y[v], BUF.z[v], BUF.nx[v], BUF.ny[v], BUF.nz[v], sk);
  }

  /**
   * MC is metalColour's output; simple is set by metalPass and wetPass before each instance's
   * metalV calls.
   */
  static final float[] MC = new float[3];
  static boolean simple;

  public static float lastClampSwing, lastClampGroundErr;

  /**
   * Colour of a forming metal vertex from its normalised age u = age / (S + L), negative ages
   * counting as 0. It starts as black chrome, moves toward gunmetal from u ≈ 0.36 over 0.3
   * (skipped when simple), then toward the cell's liquid colour from u ≈ 0.68 (0.55 when simple).
   * Wear is sharpened by 1.5 and lowered by (1 − sk)·0.5, so low-sk vertices change last; sk = 0
   * needs a raw wear above 1/3 before any liquid colour shows.
   */
  static void metalColour(Out o, int v, float sk, byte mat, float a, Tl tl) {
    float span = tl.S + tl.L;
    float u = Math.max(0f, a) / span;

    blackChrome(o, v, sk);
    float sky = ENV[0], glare = Math.min(1f, ENV[1]);
    float sr = BC[0], sg = BC[1], sb = BC[2];

    float wg = simple ? 0f
        : IronManWeapons43.smooth((u - 0.36f) / 0.3f);

    float coatWear = simple ? IronManWeapons43.smooth((u - 0.55f) / 0.4f)
        : IronManWeapons43.smooth((u - 0.68f) / 0.3f);
    coatWear = Math.max(0f, Math.min(1f, coatWear * 1.5f - (1 - sk) * 0.5f));

    float[] gm = GUNMETAL, lq = LIQ[mat];
    float gk = 1.0f + 0.35f * sky;
    float gh = 0.40f * glare + 0.030f * sky;
    float lk = 0.92f + 0.18f * sky;
    float lh = 0.40f * glare;
    float r = sr + (gm[0] * gk + gh - sr) * wg;
    float g = sg + (gm[1] * gk + gh - sg) * wg;
    float b = sb + (gm[2] * gk + gh * 1.05f - sb) * wg;
    MC[0] = Math.min(1f, r + (lq[0] * lk + lh - r) * coatWear);
    MC[1] = Math.min(1f, g + (lq[1] * lk + lh - g) * coatWear);
    MC[2] = Math.min(1f, b + (lq[2] * lk + lh - b) * coatWear);
  }

  /**
   * Emits a metal vertex: the normal leans toward up by 1.2, easing to 0.6 as the coat wear wl
   * rises, and the block light floor drops from 12 to 7 over the same ramp. Example: wl = 0.5
   * gives lean 0.9 and a floor of round(9.5) = 10.
   */
  static void metalV(VertexConsumer vc, Out o, int v, float sk, byte mat,
      float a, Tl tl, float alpha) {
    metalColour(o, v, sk, mat, a, tl);
    float wl = IronManWeapons43.smooth((Math.max(0f, a) / (tl.S + tl.L) - 0.68f) / 0.3f);
    float lean = 1.2f - 0.6f * wl;
    float tx = BUF.nx[v] + o.upX * lean;
    float ty = BUF.ny[v] + o.upY * lean;
    float tz = BUF.nz[v] + o.upZ * lean;
    float l = (float) (1.0 / Math.sqrt(tx * tx + ty * ty + tz * tz + 1e-12));
    int light = LightTexture.m_109885_(Math.max(o.blockLight, Math.round(12f - 5f * wl)), o.skyLight);
    vc.m_5954_(BUF.x[v], BUF.y[v], BUF.z[v], MC[0], MC[1], MC[2], alpha,
        0.5f, 0.5f, o.overlay, light, tx * l, ty * l, tz * l);
  }

  /**
   * Flow vertex in black chrome with the normal leaned toward up by 1.2 and the chrome light.
   */
  static void flowV(VertexConsumer vc, Out o, int v, float sk, float alpha) {
    blackChrome(o, v, sk);
    float tx = BUF.nx[v] + o.upX * 1.2f;
    float ty = BUF.ny[v] + o.upY * 1.2f;
    float tz = BUF.nz[v] + o.upZ * 1.2f;
    float l = (float) (1.0 / Math.sqrt(tx * tx + ty * ty + tz * tz + 1e-12));
    vc.m_5954_(BUF.x[v], BUF.y[v], BUF.z[v], BC[0], BC[1], BC[2], alpha,
        0.5f, 0.5f, o.overlay, o.lightChrome, tx * l, ty * l, tz * l);
  }

  /**
   * Blade timeline by mode: 2 is finished; 1 builds over 0.11–0.36 s; any other mode retracts over
   * 0–0.18 s, fast scaling elapsed time by 1.4 so it ends near 0.129 s. The sweep covers the
   * mesh's own depth range.
   */
  static Tl bladeTl(int mode, float s, boolean fast, WeaponsShapes43.Mesh blade) {
    if (mode == 2) return TL.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      return TL.set(false, s, 0.11f, 0.36f, blade.dMin, blade.dMax, B_S, B_L, B_H);
    }
    float k = fast ? 1.4f : 1f;
    return TL.set(true, s * k, 0.0f, 0.18f, blade.dMin, blade.dMax, R_S, R_L, R_H);
  }

  /**
   * Same shape as bladeTl with the ram windows and the mesh's depth range; used for the mallet,
   * katar and ram.
   */
  static Tl ramTl(int mode, float s, boolean fast, WeaponsShapes43.Mesh m) {
    if (mode == 2) return TL.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      return TL.set(false, s, RAM_A0, RAM_A1, m.dMin, m.dMax, B_S, B_L, B_H);
    }
    float k = fast ? 1.4f : 1f;
    return TL.set(true, s * k, RR_RAM0, RR_RAM1, m.dMin, m.dMax, R_S, R_L, R_H);
  }

  /**
   * Rotation about the x, y or z axis (0, 1, 2) through the pivot (0, py, 0), as a 3×4 affine.
   */
  static float[] rotAbout(int axis, float a, float py) {
    float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
    float[] r;
    if (axis == 0) r = new float[] {1, 0, 0, 0, c, -s, 0, s, c};
    else if (axis == 1) r = new float[] {c, 0, s, 0, 1, 0, -s, 0, c};
    else r = new float[] {c, -s, 0, s, c, 0, 0, 0, 1};
    float[] out = new float[12];
    for (int i = 0; i < 3; i++) {
      out[i * 4] = r[i * 3]; out[i * 4 + 1] = r[i * 3 + 1]; out[i * 4 + 2] = r[i * 3 + 2];
      out[i * 4 + 3] = (i == 1 ? py : 0f) - r[i * 3 + 1] * py;
    }
    return out;
  }

  /**
   * Level frame for a leg: applied right to left, it turns by the leg's yaw, counter-rotates its
   * z, y and x angles, then rotates by the negated bend angle, all pivoting at y = 12. groundErr
   * reads its linear part through the transpose, the inverse rotation, to measure heights in this
   * frame.
   */
  static float[] clampLevel(float[] lb, float xr, float yr, float zr) {
    float[] m = bendAffine(lb[0], -lb[1], 0f, 12f, false);
    m = mul(m, rotAbout(0, -xr, 12f), m);
    m = mul(m, rotAbout(1, -yr, 12f), m);
    m = mul(m, rotAbout(2, -zr, 12f), m);
    return mul(m, rotAbout(1, yr, 12f), m);
  }

  /**
   * Applies a 3×4 affine to a point, returning a new array.
   */
  static float[] apply(float[] m, float[] p) {
    return new float[] {
        m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3],
        m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7],
        m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11] };
  }

  /**
   * Rodrigues rotation by ang about axis a, taken as unit length, through pivot piv, as a 3×4
   * affine.
   */
  static float[] rotAxis(float[] a, float ang, float[] piv) {
    float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang), t = 1 - c;
    float x = a[0], y = a[1], z = a[2];
    float[] r = {
        c + x * x * t, x * y * t - z * s, x * z * t + y * s,
        y * x * t + z * s, c + y * y * t, y * z * t - x * s,
        z * x * t - y * s, z * y * t + x * s, c + z * z * t };
    float[] out = new float[12];
    for (int i = 0; i < 3; i++) {
      out[i * 4] = r[i * 3]; out[i * 4 + 1] = r[i * 3 + 1]; out[i * 4 + 2] = r[i * 3 + 2];
      out[i * 4 + 3] = piv[i] - (r[i * 3] * piv[0] + r[i * 3 + 1] * piv[1] + r[i * 3 + 2] * piv[2]);
    }
    return out;
  }

  /**
   * Affine that keeps p0 fixed, turns direction p0→p1 onto p0→q1 and stretches along the new
   * direction by |q1 − p0| / |p1 − p0|, so a ram between a foot and a swung end stays attached to
   * both. Parallel directions (sn < 1e-6) use the identity rotation, and the 1e-6 on lengths
   * avoids a divide by zero. Example: p0 at the origin, p1 = (0, 2, 0), q1 = (0, 3, 0) give no
   * rotation and k = 0.5, a 1.5× stretch along y.
   */
  static float[] alignStretch(float[] p0, float[] p1, float[] q1) {
    float[] d0 = {p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]};
    float[] d1 = {q1[0] - p0[0], q1[1] - p0[1], q1[2] - p0[2]};
    float l0 = (float) Math.sqrt(d0[0] * d0[0] + d0[1] * d0[1] + d0[2] * d0[2]) + 1e-6f;
    float l1 = (float) Math.sqrt(d1[0] * d1[0] + d1[1] * d1[1] + d1[2] * d1[2]) + 1e-6f;
    float[] u0 = {d0[0] / l0, d0[1] / l0, d0[2] / l0};
    float[] u1 = {d1[0] / l1, d1[1] / l1, d1[2] / l1};
    float[] ax = {u0[1] * u1[2] - u0[2] * u1[1], u0[2] * u1[0] - u0[0] * u1[2],
        u0[0] * u1[1] - u0[1] * u1[0]};
    float sn = (float) Math.sqrt(ax[0] * ax[0] + ax[1] * ax[1] + ax[2] * ax[2]);
    float cs = u0[0] * u1[0] + u0[1] * u1[1] + u0[2] * u1[2];
    float[] rot = sn < 1e-6f
        ? rotAxis(new float[] {1, 0, 0}, 0f, p0)
        : rotAxis(new float[] {ax[0] / sn, ax[1] / sn, ax[2] / sn},
            (float) Math.atan2(sn, cs), p0);
    float k = l1 / l0 - 1f;
    float[] st = new float[12];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) st[i * 4 + j] = (i == j ? 1f : 0f) + k * u1[i] * u1[j];
      st[i * 4 + 3] = p0[i] - (st[i * 4] * p0[0] + st[i * 4 + 1] * p0[1] + st[i * 4 + 2] * p0[2]);
    }
    return mul(st, rot, new float[12]);
  }

  // Bisects the hinge angle that puts the claw tip at ground level.
  static float[] clampSwing(int k, boolean mirror, float[] level, float bite) {
    // Searches hinge angles in [−1.2, 1.2] rad. If both ends have the same error sign there is no
    // crossing and the end with the smaller error is taken; otherwise 22 halvings narrow the
    // bracket to about 2.4/2^22 ≈ 5.7e-7 rad. lastClampSwing and lastClampGroundErr restart at k
    // == 0 and keep the largest value over the claws that follow.
    float[] h = WeaponsShapes43.clampHinge(k);
    float[] ax = WeaponsShapes43.clampAxis(k);
    float[] tip = WeaponsShapes43.clampTip(k);
    float lo = -1.2f, hi = 1.2f;
    float flo = groundErr(rotAxis(ax, lo, h), tip, mirror, level, bite);
    float fhi = groundErr(rotAxis(ax, hi, h), tip, mirror, level, bite);
    float best;
    if (flo * fhi > 0f) best = Math.abs(flo) < Math.abs(fhi) ? lo : hi;
    else {
      for (int i = 0; i < 22; i++) {
        float mid = 0.5f * (lo + hi);
        float fm = groundErr(rotAxis(ax, mid, h), tip, mirror, level, bite);
        if (fm * flo <= 0f) hi = mid;
        else { lo = mid; flo = fm; }
      }
      best = 0.5f * (lo + hi);
    }
    float[] sw = rotAxis(ax, best, h);
    lastClampSwing = Math.max(Math.abs(best), k == 0 ? 0f : lastClampSwing);
    lastClampGroundErr = Math.max(Math.abs(
        groundErr(sw, tip, mirror, level, bite)), k == 0 ? 0f : lastClampGroundErr);
    return sw;
  }

  /**
   * Error for one swing: the tip is rotated, mirrored in x for the left leg, taken relative to
   * level's translation and projected on the second column of level's rotation to get its height y
   * in the level frame. The result 12 + bite − y is zero when the tip sits at height 12 + bite.
   */
  static float groundErr(float[] swing, float[] tip, boolean mirror, float[] level, float bite) {
    float[] p = apply(swing, tip);
    if (mirror) p[0] = -p[0];
    float qx = p[0] - level[3], qy = p[1] - level[7], qz = p[2] - level[11];
    float y = level[1] * qx + level[5] * qy + level[9] * qz;
    return 12f + bite - y;
  }

  /**
   * Clamp timeline: every part sweeps the shared depth range clampD0..clampD1, and there is no
   * fast factor.
   */
  static Tl clampTl(int mode, float s, WeaponsShapes43.Mesh m) {
    if (mode == 2) return TL.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      return TL.set(false, s, CL_A0, CL_A1, clampD0, clampD1, B_S, B_L, B_H);
    }
    return TL.set(true, s, CR_A0, CR_A1, clampD0, clampD1, R_S, R_L, R_H);
  }

  /**
   * Hand grip timeline: builds over HB_A0..HB_A1 and retracts over BR_HAND0..BR_HAND1, fast
   * scaling elapsed time by 1.4.
   */
  static Tl handTl(int mode, float s, boolean fast, WeaponsShapes43.Mesh m) {
    if (mode == 2) return TL.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      return TL.set(false, s, HB_A0, HB_A1, m.dMin, m.dMax, B_S, B_L, B_H);
    }
    float k = fast ? 1.4f : 1f;
    return TL.set(true, s * k, BR_HAND0, BR_HAND1, m.dMin, m.dMax, R_S, R_L, R_H);
  }

  /**
   * Edge light by mode: 1 when finished; ramps up between 0.44 and 0.52 s while building; in mode
   * 3 fades out over the first 0.05 s (about 0.036 s when fast, since time is scaled by 1.4); 0
   * for other modes.
   */
  public static float edgeLight(int mode, float s, boolean fast) {
    if (mode == 2) return 1f;
    if (mode == 1) {
      return IronManWeapons43.smooth((s - EDGE_ON0) / (EDGE_ON1 - EDGE_ON0));
    }
    if (mode == 3) {
      float k = fast ? 1.4f : 1f;
      return 1f - IronManWeapons43.smooth(s * k / 0.05f);
    }
    return 0f;
  }

  /**
   * Hand openness requested from Mk85Hands43: a build closes it from 1 to 0 between 0.03 and 0.13
   * s, mode 2 keeps it closed, mode 3 reopens it between 0.25 and 0.34 s of scaled time, and any
   * other mode returns NaN for no request.
   */
  public static float handOpen(int mode, float s, boolean fast) {
    if (mode == 1) {
      return 1f - IronManWeapons43.smooth((s - HAND_CLOSE0) / (HAND_CLOSE1 - HAND_CLOSE0));
    }
    if (mode == 2) return 0f;
    if (mode == 3) {
      float k = fast ? 1.4f : 1f;
      return IronManWeapons43.smooth((s * k - R_HAND_OPEN0) / (R_HAND_OPEN1 - R_HAND_OPEN0));
    }
    return Float.NaN;
  }

  static void wantHand(AbstractClientPlayer p, boolean right, int mode, float s, boolean fast) {
    wantHand(p, right, mode, s, fast, false);
  }

  static void wantHand(AbstractClientPlayer p, boolean right, int mode, float s,
      boolean fast, boolean katar) {
    float open = handOpen(mode, s, fast);
    // open != open holds only for NaN, so modes without a hand pose leave the hand alone.
    if (open != open) return;
    try {
      // The katar grip passes two extra values scaled by closure, −90 and 0 at a fully closed
      // hand; failures in Mk85Hands43 are ignored.
      if (katar) {
        float k = 1f - open;
        Mk85Hands43.want(p, right, open, -90f * k, 0f * k);
      }
      else Mk85Hands43.want(p, right, open);
    } catch (Throwable ignored) {}
  }

  /**
   * Scratch for coatFronts: [0] spreading front, [1] draining front or −1000 before draining
   * begins.
   */
  static final float[] COAT_FRONT = new float[2];

  /**
   * Coat progress along the rig's path length: spread and drain progress each map 0..1 onto fronts
   * −0.4..5.0. Returns false outside modes 1 and 3, before spreading starts and once draining
   * completes. Example: mode 1 at s = 0.045 gives in = 0.5, front 2.3, and no drain yet.
   */
  static boolean coatFronts(int mode, float s, boolean fast, float[] out) {
    float in, drain;
    if (mode == 1) {
      in = (s - COAT_IN0) / (COAT_IN1 - COAT_IN0);
      drain = (s - COAT_OUT0) / (COAT_OUT1 - COAT_OUT0);
    } else if (mode == 3) {
      float k = fast ? 1.4f : 1f;
      in = (s * k - R_COAT_IN0) / (R_COAT_IN1 - R_COAT_IN0);
      drain = (s * k - R_COAT_OUT0) / (R_COAT_OUT1 - R_COAT_OUT0);
    } else return false;
    if (in <= 0f || drain >= 1f) return false;
    out[0] = 5.4f * Math.min(1f, in) - 0.4f;
    out[1] = drain > 0f ? 5.4f * drain - 0.4f : -1000f;
    return true;
  }

  /**
   * Draws the hand coat rig for one side with the current XF, which the caller sets, posing the
   * rig by the hand's curl. Each corner's cover eases in 0.35 path units behind the spread front
   * and, once draining, out behind the drain front; quads with total cover under 0.01 are skipped.
   * Vertices go straight to the buffer in black chrome with the up-leaned normal, bypassing BUF,
   * and the number of drawn quads is returned.
   */
  static int coat(VertexConsumer vc, Out o, LivingEntity e, boolean right,
      float[] fronts) {
    WeaponsCoat43.Rig r = WeaponsCoat43.rig();
    if (r == null) return 0;
    float curl;
    try { curl = 1f - Mk85Hands43.open(e, right); }
    catch (Throwable t) { curl = 0f; }
    WeaponsCoat43.pose(r, curl);
    float[] a = XF.m, nq = XF.n;
    float[] pos = WeaponsCoat43.pos, nrm = WeaponsCoat43.nrm;
    int[] quads = r.quads;
    int n = 0;
    float[] al = new float[4];
    for (int q = 0; q + 3 < quads.length; q += 4) {
      float sum = 0f;
      for (int k = 0; k < 4; k++) {
        float path = r.path[quads[q + k]];
        float cover = IronManWeapons43.smooth((fronts[0] - path) / 0.35f);
        if (fronts[1] > -100f) cover *= IronManWeapons43.smooth(
            (path - fronts[1]) / 0.35f);
        al[k] = cover;
        sum += cover;
      }
      if (sum < 0.01f) continue;
      for (int k = 0; k < 4; k++) {
        int id = quads[q + k];
        float x = pos[id * 3], y = pos[id * 3 + 1], z = pos[id * 3 + 2];
        float nx = nrm[id * 3], ny = nrm[id * 3 + 1], nz = nrm[id * 3 + 2];
        float vx = a[0] * x + a[1] * y + a[2] * z + a[3];
        float vy = a[4] * x + a[5] * y + a[6] * z + a[7];
        float vz = a[8] * x + a[9] * y + a[10] * z + a[11];
        float ex = nq[0] * nx + nq[1] * ny + nq[2] * nz;
        float ey = nq[3] * nx + nq[4] * ny + nq[5] * nz;
        float ez = nq[6] * nx + nq[7] * ny + nq[8] * nz;
        float il = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
        ex *= il; ey *= il; ez *= il;
        // Position-based variation in place of a per-vertex sk, ranging 0.1–0.9.
        float sk = 0.5f + 0.4f * Mth.m_14031_(y * 1.7f + x);
        blackChrome(o, vx, vy, vz, ex, ey, ez, sk);
        float tx = ex + o.upX * 1.2f, ty = ey + o.upY * 1.2f, tz = ez + o.upZ * 1.2f;
        float tl = (float) (1.0 / Math.sqrt(tx * tx + ty * ty + tz * tz + 1e-12));
        vc.m_5954_(vx, vy, vz, BC[0], BC[1], BC[2], al[k], 0.5f, 0.5f,
            o.overlay, o.lightChrome, tx * tl, ty * tl, tz * tl);
      }
      n++;
    }
    return n;
  }

  /**
   * Side index of the main arm: 1 when the player's arm value is LEFT, else 0. Side 0 is the right
   * arm throughout this class.
   */
  static int mainSide(AbstractClientPlayer p) {
    return p.m_5737_() == HumanoidArm.LEFT ? 1 : 0;
  }

  static boolean bladeOn(AbstractClientPlayer p, WeaponsVis43 v, int side, double t) {
    return v.sideMode(t, side, mainSide(p)) != 0;
  }

  /**
   * Timeline for the PBR array body over depth 0..ArrayPbr43.bodyR: building from the hub start to
   * the spine end, retracting over its own window and band widths with a 2.4 fast factor.
   */
  static Tl arrayBodyTl(int mode, float s, boolean fast) {
    if (mode == 2) return TL_HUB.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      return TL_HUB.set(false, s, HUB_A0, SPINE_A1,
          0f, ArrayPbr43.bodyR, A_S, A_L, A_H);
    }
    float k = fast ? 2.4f : 1f;
    return TL_HUB.set(true, s * k, AR_SPINE0, AR_HUB1,
        0f, ArrayPbr43.bodyR, 0.045f, 0.04f, 0.03f);
  }

  /**
   * Hub timeline over depth 0..4.85; it shares TL_HUB with arrayBodyTl since a draw uses only one
   * of the two.
   */
  static Tl hubTl(int mode, float s, boolean fast) {
    if (mode == 2) return TL_HUB.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    float dMax = 4.85f;
    if (mode == 1) {
      return TL_HUB.set(false, s, HUB_A0, HUB_A1, 0f, dMax, A_S, A_L, A_H);
    }
    float k = fast ? 2.4f : 1f;
    return TL_HUB.set(true, s * k, AR_HUB0, AR_HUB1, 0f, dMax, 0.045f, 0.04f, 0.03f);
  }

  /**
   * Spine timeline over depth 2.9..8.9, in its own object so it can be passed alongside hubTl's
   * result.
   */
  static Tl spineTl(int mode, float s, boolean fast) {
    if (mode == 2) return TL_SPINE.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    float d0 = 2.9f;
    float d1 = 8.9f;
    if (mode == 1) {
      return TL_SPINE.set(false, s, SPINE_A0, SPINE_A1, d0, d1, A_S, A_L, A_H);
    }
    float k = fast ? 2.4f : 1f;
    return TL_SPINE.set(true, s * k, AR_SPINE0, AR_SPINE1, d0, d1, R_S, R_L, R_H);
  }

  /**
   * Pod timeline over depth 0..12.5; building adds POD_STAGGER[k] to the window, retracting uses
   * the shared pod retract window with the 2.4 fast factor.
   */
  static Tl podTl(int mode, float s, boolean fast, int k) {
    if (mode == 2) return TL.set(false, 0f, 0f, 1f, 0f, 1f, 1f, 1f, 1f).doneState();
    if (mode == 1) {
      float st = POD_STAGGER[k];
      return TL.set(false, s, POD_A0 + st, POD_A1 + st, 0f,
          12.5f, A_S, A_L, A_H);
    }
    float f = fast ? 2.4f : 1f;
    return TL.set(true, s * f, AR_POD0, AR_POD1, 0f,
        12.5f, 0.04f, 0.035f, 0.035f);
  }

  /**
   * Level of pod window i (1-based). Building, it starts at 0.36 plus the window's depth share of
   * the pod build window, most of the band widths and 0.012 s per window, rises to 1.6 over 0.035
   * s and settles back toward 1; the two pieces meet at 1.6. Any other mode dims windows with
   * higher i first, 0.012 s apart.
   */
  static float windowOn(int mode, float s, boolean fast, int i) {
    if (mode == 2) return 1f;
    if (mode == 1) {
      float at = 0.36f
          + windowD(i) / 12.5f * (POD_A1 - POD_A0)
          + A_S + A_L + 0.6f * A_H + 0.012f * i;
      float u = (s - at) / 0.035f;
      return u <= 0f ? 0f : u < 1f ? IronManWeapons43.smooth(u) * 1.6f
          : 1f + 0.6f * (float) Math.exp(-(u - 1f) * 2.5f);
    }
    float f = fast ? 2.4f : 1f;
    float off = 0.012f * (4 - i);
    return 1f - IronManWeapons43.smooth((s * f - off) / 0.04f);
  }

  /**
   * Window position in the default pod layout.
   */
  static float windowD(int i) { return windowL(null, i); }

  /**
   * Midpoint of cell i (1-based) from the mesh's cell list, falling back to the first WING_CELLS
   * layout for a null mesh, missing cells or an index past the list.
   */
  static float windowL(WeaponsShapes43.Mesh m, int i) {
    float[][] cs = m == null || m.cells == null || i > m.cells.length
        ? WeaponsShapes43.WING_CELLS[0] : m.cells;
    float[] c = cs[Math.min(i, cs.length) - 1];
    return (c[0] + c[1]) * 0.5f;
  }

  /**
   * Hub light: mode 2 full; building flashes to 1.8 over 0.04 s from HUB_LIGHT_AT then settles
   * toward 1; other modes fade out between 0.30 and 0.36 s of scaled time.
   */
  static float hubLight(int mode, float s, boolean fast) {
    if (mode == 2) return 1f;
    if (mode == 1) {
      float u = (s - HUB_LIGHT_AT) / 0.04f;
      return u <= 0f ? 0f : u < 1f ? IronManWeapons43.smooth(u) * 1.8f
          : 1f + 0.8f * (float) Math.exp(-(u - 1f) * 2f);
    }
    float f = fast ? 2.4f : 1f;
    return 1f - IronManWeapons43.smooth((s * f - 0.30f) / 0.06f);
  }

  /**
   * Places the flow front for this frame and returns false when no flow shows. Building, the front
   * moves out from depth 0, reaches dHub at FLOW_T and the sheet hides after 0.44 s; retracting,
   * it moves from dHub back to 0 as u goes 0..1 from 0.40 s of scaled time and hides past u = 1.1.
   * flowFade dims the sheet as the front moves past HUB_FLOW_D over 1.6 units. Example: building
   * at s = 0.16 puts the front at dHub/2.
   */
  static boolean flowBand(Out o, int mode, float s, boolean fast) {
    float dHub = WeaponsShapes43.HUB_FLOW_D + 1.2f;
    o.flowHub = dHub;
    if (mode == 1) {
      if (s > 0.44f) return false;
      o.flowFront = s / FLOW_T * dHub;
      o.flowBack = false;
    } else if (mode == 3) {
      float k = fast ? 2.4f : 1f;
      float u = (s * k - 0.40f) / (AR_FLOW1 - AR_FLOW0);
      if (u < 0f || u > 1.1f) return false;
      o.flowFront = (1f - u) * dHub;
      o.flowBack = true;
    } else return false;
    o.flowFade = 1f - IronManWeapons43.smooth((o.flowFront - WeaponsShapes43.HUB_FLOW_D) / 1.6f);
    return true;
  }

  /**
   * Pose and normal matrices captured each draw: index 0 right arm, 1 left arm, 2 body; PML and
   * PNL hold the legs.
   */
  static final Matrix4f[] PM =
      {new Matrix4f(), new Matrix4f(), new Matrix4f()};
  static final Matrix3f[] PN =
      {new Matrix3f(), new Matrix3f(), new Matrix3f()};

  static final Matrix4f[] PML = {new Matrix4f(), new Matrix4f()};
  static final Matrix3f[] PNL = {new Matrix3f(), new Matrix3f()};
  /**
   * Transform for the part being added; each add() copies it into its Inst.
   */
  static final Xf XF = new Xf();

  /**
   * Pod frame from podFrame: origin, three axis vectors and a scale for the first axis (see
   * podAffine). TMP_L holds mirrored or combined affines just long enough for XF.set.
   */
  static final float[] POD_F = new float[13];
  static final float[] TMP_L = new float[12], TMP_L2 = new float[12], TMP_P = new float[3];

  static final Vector3f TMP_UP = new Vector3f();

  public static float lastTipUp = Float.NaN, lastTipFwd = Float.NaN;

  public static int lastBladeSides;

  public static long trailSamples;

  /**
   * Right-blade probe values for the local player: fist position, tip, and the world directions of
   * the blade's local +x and −z.
   */
  public static double qaFistX, qaFistY, qaFistZ;
  public static double qaTipX, qaTipY, qaTipZ;
  public static double qaNX, qaNY, qaNZ;
  public static double qaCX, qaCY, qaCZ;

  public static long qaFrames;

  /**
   * Appends one trail segment from blade height 5 to 20, placed through placeBlade, in world
   * space. For the local player it also records lastTipUp and lastTipFwd, the latter projecting
   * the tip's x–z offset on (−sin yaw, cos yaw), and on the right side the probe values.
   */
  static void trailSample(AbstractClientPlayer p, WeaponsVis43 v, int side, double t) {
    float[] a = XF.m;

    WeaponsShapes43.placeBlade(0f, 5f, 0f, TMP_P);
    Vec3 in = world(a[0] * TMP_P[0] + a[1] * TMP_P[1] + a[2] * TMP_P[2] + a[3],
        a[4] * TMP_P[0] + a[5] * TMP_P[1] + a[6] * TMP_P[2] + a[7],
        a[8] * TMP_P[0] + a[9] * TMP_P[1] + a[10] * TMP_P[2] + a[11]);
    WeaponsShapes43.placeBlade(0f, 20f, 0f, TMP_P);
    Vec3 tip = world(a[0] * TMP_P[0] + a[1] * TMP_P[1] + a[2] * TMP_P[2] + a[3],
        a[4] * TMP_P[0] + a[5] * TMP_P[1] + a[6] * TMP_P[2] + a[7],
        a[8] * TMP_P[0] + a[9] * TMP_P[1] + a[10] * TMP_P[2] + a[11]);
    v.trailAdd(side, t, in.f_82479_, in.f_82480_, in.f_82481_,
        tip.f_82479_, tip.f_82480_, tip.f_82481_);
    trailSamples++;

    if (p == Minecraft.m_91087_().f_91074_) {
      double yaw = Math.toRadians(p.m_146908_());
      lastTipUp = (float) (tip.f_82480_ - p.m_20186_());
      lastTipFwd = (float) ((tip.f_82479_ - p.m_20185_()) * -Math.sin(yaw)
          + (tip.f_82481_ - p.m_20189_()) * Math.cos(yaw));

      if (side == 0) {
        WeaponsShapes43.placeBlade(0f, 0.45f, -0.15f, TMP_P);
        float fx = TMP_P[0], fy = TMP_P[1], fz = TMP_P[2];
        Vec3 fist = world(a[0] * fx + a[1] * fy + a[2] * fz + a[3],
            a[4] * fx + a[5] * fy + a[6] * fz + a[7],
            a[8] * fx + a[9] * fy + a[10] * fz + a[11]);
        Vec3 n = world(a[0] * (fx + 1f) + a[1] * fy + a[2] * fz + a[3],
            a[4] * (fx + 1f) + a[5] * fy + a[6] * fz + a[7],
            a[8] * (fx + 1f) + a[9] * fy + a[10] * fz + a[11])
            .m_82546_(fist).m_82541_();
        Vec3 across = world(a[0] * fx + a[1] * fy + a[2] * (fz - 1f) + a[3],
            a[4] * fx + a[5] * fy + a[6] * (fz - 1f) + a[7],
            a[8] * fx + a[9] * fy + a[10] * (fz - 1f) + a[11])
            .m_82546_(fist).m_82541_();
        qaFistX = fist.f_82479_; qaFistY = fist.f_82480_; qaFistZ = fist.f_82481_;
        qaTipX = tip.f_82479_; qaTipY = tip.f_82480_; qaTipZ = tip.f_82481_;
        qaNX = n.f_82479_; qaNY = n.f_82480_; qaNZ = n.f_82481_;
        qaCX = across.f_82479_; qaCY = across.f_82480_; qaCZ = across.f_82481_;
        qaFrames++;
      }
    }
  }

  /**
   * Katar trail segment: with the PBR katar ready, from 35% along root→tip to the tip, otherwise
   * between the fixed KAT_MID and KAT_TIP.
   */
  static void trailSampleKatar(WeaponsVis43 v, int side, double t) {
    float[] a = XF.m;
    float[] in = WeaponsShapes43.KAT_MID, tp = WeaponsShapes43.KAT_TIP;
    if (PBR_STUB[1] != null && WeaponPbr43.KATAR.ready()) {
      WeaponPbr43 kp = WeaponPbr43.KATAR;
      tp = kp.tip;
      in = new float[] {kp.root[0] + 0.35f * (tp[0] - kp.root[0]),
          kp.root[1] + 0.35f * (tp[1] - kp.root[1]),
          kp.root[2] + 0.35f * (tp[2] - kp.root[2])};
    }
    Vec3 wi = world(a[0] * in[0] + a[1] * in[1] + a[2] * in[2] + a[3],
        a[4] * in[0] + a[5] * in[1] + a[6] * in[2] + a[7],
        a[8] * in[0] + a[9] * in[1] + a[10] * in[2] + a[11]);
    Vec3 wt = world(a[0] * tp[0] + a[1] * tp[1] + a[2] * tp[2] + a[3],
        a[4] * tp[0] + a[5] * tp[1] + a[6] * tp[2] + a[7],
        a[8] * tp[0] + a[9] * tp[1] + a[10] * tp[2] + a[11]);
    v.trailAdd(side, t, wi.f_82479_, wi.f_82480_, wi.f_82481_,
        wt.f_82479_, wt.f_82480_, wt.f_82481_);
    trailSamples++;
  }

  // View-space point back to world coordinates.
  static Vec3 world(float x, float y, float z) {
    // Positions here are camera-relative, so WeaponsFx43.entityViewInverse() is applied and the
    // camera position added; TMP_V is reused scratch.
    Matrix4f inv = WeaponsFx43.entityViewInverse();
    Vec3 cam = Minecraft.m_91087_()
        .f_91063_.m_109153_().m_90583_();
    Vector3f w = inv.transformPosition(TMP_V.set(x, y, z));
    return new Vec3(w.x + cam.f_82479_, w.y + cam.f_82480_, w.z + cam.f_82481_);
  }
  static final Vector3f TMP_V = new Vector3f();

  /**
   * Stores pod k's muzzle point mu, placed by the current XF, as a world position in v.muzzle.
   */
  static void anchorMuzzle(WeaponsVis43 v, int k, float[] mu) {
    float[] a = XF.m;
    float x = a[0] * mu[0] + a[1] * mu[1] + a[2] * mu[2] + a[3];
    float y = a[4] * mu[0] + a[5] * mu[1] + a[6] * mu[2] + a[7];
    float z = a[8] * mu[0] + a[9] * mu[1] + a[10] * mu[2] + a[11];
    v.muzzle[k] = world(x, y, z);
  }

  public static long palmRepulsors;

  /**
   * Records each palm's world position from the arm transform at local (−1, 10.4, 0), mirrored for
   * the left arm. When the barrage pose, sampled at partial 0, exceeds 0.2 and Mk85Hands43
   * supplies a repulsor point (first three values a position, next three a direction), that point
   * moved 0.06 along the direction is used instead. It overwrites XF.
   */
  static void capturePalms(AbstractClientPlayer p, WeaponsVis43 v,
      float[][] armBend) {
    double[] rp = new double[6];
    for (int side = 0; side < 2; side++) {
      float[] local = side == 0 ? armBend[0] : mul(armBend[1], MIRROR, TMP_L);
      XF.set(PM[side], PN[side], local);
      float[] a = XF.m;

      float px = -1.0f, py = 10.4f, pz = 0f;
      v.palm[side] = world(a[0] * px + a[1] * py + a[2] * pz + a[3],
          a[4] * px + a[5] * py + a[6] * pz + a[7],
          a[8] * px + a[9] * py + a[10] * pz + a[11]);

      if (v.barragePose(time(0f)) > 0.2f) {
        try {
          if (Mk85Hands43.repulsor(p, side == 0, rp)) {
            v.palm[side] = new Vec3(rp[0] + rp[3] * 0.06, rp[1] + rp[4] * 0.06, rp[2] + rp[5] * 0.06);
            palmRepulsors++;
          }
        } catch (Throwable ignored) {}
      }
    }
  }

  /**
   * Third-person draw for one player. It captures body, arm and leg matrices, adds blade, array
   * and clamp instances by mode, runs passes() and the PBR array, then the hand coat, and in world
   * draws the trail, anchor and sprite work. A group whose mode is 0 is skipped, and all three at
   * 0 return before touching the pose.
   */
  public static void drawPlayer(PoseStack pose, MultiBufferSource buffers, int light,
      int overlay, AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
      float partial, boolean world) {
    ArrayPbr43.preload();
    BladePbr43.preload();
    WeaponPbr43.preload();
    WeaponsVis43 v = WeaponsVis43.get(player.m_19879_());
    // Nothing to draw without weapon state; ensure() may block here while the meshes finish
    // building.
    if (v == null || !ensure()) return;
    double t = WeaponsVis43.time(partial);
    int bm = v.bladeMode(t);
    int am = v.arrayMode(t);
    int cm = v.anchorMode(t);
    if (bm == 0 && am == 0 && cm == 0) return;
    long t0 = System.nanoTime();
    AnimationApplier anim = Mk85Render43.animation(player);

    // Body matrix after the model's body transform, inside push/pop so the caller's pose is
    // unchanged.
    pose.m_85836_();
    model.f_102810_.m_104299_(pose);
    PM[2].set(pose.m_85850_().m_252922_());
    PN[2].set(pose.m_85850_().m_252943_());
    pose.m_85849_();
    float[] tb = bend(anim, "torso"), bb = bend(anim, "body");
    // Torso and body bends are summed into one affine pivoting at y = 6.
    float[] torsoBend = bendAffine(tb[0] + bb[0], tb[1] + bb[1], 0f, 6f, true);
    float[][] armBend = new float[2][];
    for (int side = 0; side < 2; side++) {
      // Arm matrices include the body bend first, so arm parts follow a bent torso. The local arm
      // affine is the arm's own bend pivoting at x = ∓1 and y = armY(4), then handDrop.
      pose.m_85836_();
      bodyBend(pose, anim);
      (side == 0 ? model.f_102811_ : model.f_102812_).m_104299_(pose);
      PM[side].set(pose.m_85850_().m_252922_());
      PN[side].set(pose.m_85850_().m_252943_());
      pose.m_85849_();
      float[] ab = bend(anim, side == 0 ? "rightArm" : "leftArm");
      armBend[side] = mul(bendAffine(ab[0], ab[1], side == 0 ? -1f : 1f,
          Mk85Render43.armY(4f, false), false), handDrop(), new float[12]);
    }

    Out o = OUT;
    o.begin(buffers, light, overlay);
    o.clock = (float) (t / 20.0);
    // Up for environment lighting: body-space (0, −1, 0) turned into view space by the body normal
    // matrix; a near-zero result keeps the default (0, 1, 0).
    PN[2].transform(TMP_UP.set(0f, -1f, 0f));
    if (TMP_UP.lengthSquared() > 1e-6f) {
      TMP_UP.normalize();
      o.upX = TMP_UP.x; o.upY = TMP_UP.y; o.upZ = TMP_UP.z;
    }
    // Instances start from empty; ArrayPbr43 gets its own per-draw reset.
    reset();
    ArrayPbr43.begin();

    StringBuilder modes = new StringBuilder();
    float bs = 0f, as = 0f;

    int main = mainSide(player), sides = 0;

    if (bm != 0) {
      bs = v.bladeSeconds(t);
      // Ram power lights rams and mallets; other variants get 0.
      o.ramGlow = !v.ram && !v.mallet ? 0f : v.ramPower(t);

      for (int side = 0; side < 2; side++) {
        int sm = v.sideMode(t, side, main);
        if (sm == 0) {
          // Off sides clear their trail in world draws so a later swing does not join onto old
          // samples.
          if (world) v.trailClear(side);
          continue;
        }
        float ss = v.sideSeconds(t, side, main);
        boolean sf = v.sideFast(side, main);
        sides |= 1 << side;
        wantHand(player, side == 0, sm, ss, sf, v.katar);
        // The left arm reuses the right-side layout through MIRROR applied after its arm affine;
        // TMP_L is consumed straight away by XF.set.
        float[] local = side == 0 ? armBend[0] : mul(armBend[1], MIRROR, TMP_L);
        XF.set(PM[side], PN[side], local);
        // Flag precedence: mallet, then katar, then ram, then the default hand grip plus blade;
        // only the blade and the katar leave trails, and only in mode 2.
        if (v.mallet) {
          WeaponsShapes43.Mesh mm = malletMesh();
          bladeState(add(mm, K_RAM, side, ramTl(sm, ss, sf, mm), null, 0),
              sm, ss, sf);
          if (world) v.trailClear(side);
        } else if (v.katar) {
          WeaponsShapes43.Mesh km = katarMesh();
          bladeState(add(km, K_RAM, side, ramTl(sm, ss, sf, km), null, 0),
              sm, ss, sf);
          if (world) {
            if (sm == 2) trailSampleKatar(v, side, t); else v.trailClear(side);
          }
        } else if (v.ram) {
          o.boost[side] = v.ramBoost(t, side, main);
          WeaponsShapes43.Mesh rm = ramMesh(side == 0);
          bladeState(add(rm, K_RAM, side, ramTl(sm, ss, sf, rm), null, 0),
              sm, ss, sf);
          if (world) v.trailClear(side);
        } else {
          // The hand is added before the blade; both go through bladeState so the glow and sprite
          // passes see the side's mode.
          WeaponsShapes43.Mesh hand = side == 0 ? handR : handL;
          bladeState(add(hand, K_HAND, side, handTl(sm, ss, sf, hand),
              null, 0), sm, ss, sf);
          WeaponsShapes43.Mesh bl = bladeMesh(side == 0);
          bladeState(add(bl, K_BLADE, side, bladeTl(sm, ss, sf, bl),
              null, 0), sm, ss, sf);
          if (world) {
            if (sm == 2) trailSample(player, v, side, t); else v.trailClear(side);
          }
        }
      }
      if (v.ram) {
        ramFrames++;
        lastRamGlow = o.ramGlow;
      }
      if (v.mallet) malletFrames++;
      if (v.katar) katarFrames++;
      bladeFrames++;
      lastBladeT = bm == 2 ? -1 : bs;
      modes.append("blade=").append(bm).append(' ');
    }

    if (am != 0) {
      as = v.arraySeconds(t);
      float charge = v.charge(t), beams = v.beams(t);
      o.hubOn = hubLight(am, as, v.arrayFast);
      o.power = v.energy(t);
      // Charge and beam levels drive the glow, panel and port boosts, each taking the larger of
      // its two scaled terms.
      o.glowBoost = Math.max(charge * 0.9f, beams * 1.4f);
      o.panelBoost = Math.max(charge * 0.8f, beams * 1.6f);
      o.portBoost = Math.max(charge * 0.9f, beams * 1.5f);
      // Only windows 1–3 are updated here; the others keep their previous values.
      for (int i = 1; i <= 3; i++)
        o.window[i] = windowOn(am, as, v.arrayFast, i);

      XF.set(PM[2], PN[2], torsoBend);
      // The flow sheet shows only while forming; it uses the done timeline because the flow layers
      // follow flowBehind, not ages.
      if (am != 2 && flowBand(o, am, as, v.arrayFast)) {
        add(flow, K_FLOW, 0, TL_DONE, null, 0);
        flowFrames++;
      }
      float aim = v.aimSwing(t);
      // With the PBR array ready, the body and six pods go to ArrayPbr43's queue instead of
      // instances; pod k's wing affine is composed after the torso bend with the current aim
      // swing.
      if (ArrayPbr43.ready()) {

        ArrayPbr43.queue(0, XF, arrayBodyTl(am, as, v.arrayFast));
        for (int k = 0; k < 6; k++) {
          XF.set(PM[2], PN[2], mul(torsoBend,
              ArrayPbr43.wingAffine(k, aim, TMP_L2), TMP_L));
          ArrayPbr43.queue(1 + k, XF, podTl(am, as, v.arrayFast, k));
          if (world) anchorMuzzle(v, k, ArrayPbr43.MUZZLE[k]);
        }
        ArrayPbr43.lastAim = aim;
      } else {

        // Procedural hub: one instance whose cells before the mesh split follow the hub timeline
        // and the rest the spine timeline; once done, no second timeline is passed. Pods use
        // glowMode 1 like the hub.
        Tl htl = hubTl(am, as, v.arrayFast);
        add(hub, K_HUB, 0, htl, htl.done ? null : spineTl(am, as, v.arrayFast),
            1);
        for (int k = 0; k < 6; k++) {
          WeaponsShapes43.podFrame(k, aim, POD_F);
          float[] fr = podAffine(POD_F, TMP_L2);
          XF.set(PM[2], PN[2], mul(torsoBend, fr, TMP_L));
          add(PODS[WeaponsShapes43.wingKind(k)], K_POD, k,
              podTl(am, as, v.arrayFast, k), null, 1);
          if (world) anchorMuzzle(v, k, WeaponsShapes43.MUZZLE);
        }
      }
      arrayFrames++;
      lastArrayT = am == 2 ? -1 : as;
      modes.append("array=").append(am).append(' ');
    }

    // Leg clamps per side: capture the leg matrix, build its bend and level frame, add the base,
    // then for each of four claws find the swing that meets the ground, record its tip in world
    // draws, add it, and add its ram stretched from the fixed foot to the swung end.
    if (cm != 0) {
      float cs = v.anchorSeconds(t);
      for (int side = 0; side < 2; side++) {

        pose.m_85836_();
        (side == 0 ? model.f_102813_ : model.f_102814_).m_104299_(pose);
        PML[side].set(pose.m_85850_().m_252922_());
        PNL[side].set(pose.m_85850_().m_252943_());
        pose.m_85849_();
        float[] lb = bend(anim, side == 0 ? "rightLeg" : "leftLeg");
        float[] legBend = bendAffine(lb[0], lb[1], 0f, 6f, false);
        ModelPart leg =
            side == 0 ? model.f_102813_ : model.f_102814_;
        float[] base = side == 0 ? legBend : mul(legBend, MIRROR, new float[12]);
        float[] level = clampLevel(lb, leg.f_104203_, leg.f_104204_, leg.f_104205_);
        XF.set(PML[side], PNL[side], base);
        bladeState(add(CLAMP[side][0], K_RAM, side, clampTl(cm, cs, CLAMP[side][0]),
            null, 0), cm, cs, false);
        float bite = v.clampBite(t);
        for (int k = 0; k < 4; k++) {
          float[] swing = clampSwing(k, side == 1, level, bite);
          // Fresh arrays here so base is not overwritten, since mul writes into its out array.
          XF.set(PML[side], PNL[side], mul(base, swing, new float[12]));
          if (world) {
            float[] tp = WeaponsShapes43.clampTip(k);
            float[] a = XF.m;
            v.clampTips[side * 4 + k] = world(
                a[0] * tp[0] + a[1] * tp[1] + a[2] * tp[2] + a[3],
                a[4] * tp[0] + a[5] * tp[1] + a[6] * tp[2] + a[7],
                a[8] * tp[0] + a[9] * tp[1] + a[10] * tp[2] + a[11]);
          }
          bladeState(add(CLAMP[side][1 + k], K_RAM, side,
              clampTl(cm, cs, CLAMP[side][1 + k]), null, 0), cm, cs, false);

          float[] foot = WeaponsShapes43.clampRamFoot(k);
          float[] end = WeaponsShapes43.clampRamEnd(k);
          float[] moved = apply(swing, end);
          XF.set(PML[side], PNL[side], mul(base,
              alignStretch(foot, end, moved), new float[12]));
          bladeState(add(CLAMP[side][5 + k], K_RAM, side,
              clampTl(cm, cs, CLAMP[side][5 + k]), null, 0), cm, cs, false);
        }
      }
      clampFrames++;
      lastClampMode = cm;
      // clampTipFrame marks which frame produced clampTips.
      if (world) v.clampTipFrame = WeaponsFx43.frame;
      modes.append("clamp=").append(cm).append(' ');
    }

    // Layers for all procedural instances, then the PBR array queued above.
    passes(o);
    ArrayPbr43.draw(buffers, light, overlay, o);

    lastCoat = 0;
    // Hand coat after the layers, one shared buffer for both sides; XF is set per side because the
    // instances left it at the last part.
    if (bm != 0) {
      VertexConsumer cv = null;
      for (int side = 0; side < 2; side++) {
        int sm = v.sideMode(t, side, main);
        if (sm == 0 || !coatFronts(sm, v.sideSeconds(t, side, main),
            v.sideFast(side, main), COAT_FRONT)) continue;
        if (cv == null) cv = o.buffer(RenderType.m_110473_(WHITE));
        float[] local = side == 0 ? armBend[0] : mul(armBend[1], MIRROR, TMP_L);
        XF.set(PM[side], PN[side], local);
        lastCoat += coat(cv, o, player, side == 0, COAT_FRONT);
      }
      coatQuads += lastCoat;
    }
    // lastBladeSides bit 0 is the right side and bit 1 the left.
    if (world && player == Minecraft.m_91087_().f_91074_) {
      lastBladeSides = sides;
    }
    if (world) {
      // World-only work: palm positions, the anchor frame stamp and the sprite passes, which use
      // this draw's instance snapshots.
      capturePalms(player, v, armBend);
      v.anchorFrame = WeaponsFx43.frame;
      anchorCaptures++;
      sprites(o, v, t, bm, bs, am, as, partial);
    }
    // Counts frames where blade or array is in a forming mode (1 or 3).
    if (bm == 1 || bm == 3 || am == 1 || am == 3) formingFrames++;
    stats(o);
    lastModes = modes.toString().trim();
    frames++;
    // Draw time in milliseconds, sprite passes included.
    double ms = (System.nanoTime() - t0) / 1e6;
    lastMs = ms;
    maxMs = Math.max(maxMs, ms);
  }

  /**
   * First-person draw of one side's weapon using the caller's hand pose directly, with IDENT or
   * MIRROR as the local affine. It reuses add(), passes() and the coat, then runs sprite passes
   * 0–3 at a fixed strength of 0.6; passes 4 and 5 are not run, so filmFlames' jet ribbons are not
   * drawn in this view.
   */
  public static void drawFirstPersonBlade(PoseStack pose, MultiBufferSource buffers,
      boolean right, int light, WeaponsVis43 v, double t) {
    WeaponPbr43.preload();
    if (!ensure()) return;
    Minecraft mc = Minecraft.m_91087_();
    int side = right ? 0 : 1;
    int main = mc.f_91074_ == null ? 0 : mainSide(mc.f_91074_);
    int bm = v.sideMode(t, side, main);
    if (bm == 0) return;
    float s = v.sideSeconds(t, side, main);
    boolean fast = v.sideFast(side, main);
    Out o = OUT;
    o.begin(buffers, light, OverlayTexture.f_118083_);
    o.clock = (float) (t / 20.0);
    o.upX = 0f; o.upY = 1f; o.upZ = 0f;
    o.fp = true;

    // Camera pitch in radians (degrees times π/180); FP_UP becomes (0, cos pitch, sin pitch).
    float xr = mc.f_91063_.m_109153_().m_90589_() * 0.017453292f;
    FP_UP[0] = 0f; FP_UP[1] = Mth.m_14089_(xr); FP_UP[2] = Mth.m_14031_(xr);
    reset();
    XF.set(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(),
        right ? IDENT : MIRROR);
    if (v.mallet) {
      o.ramGlow = v.ramPower(t);
      WeaponsShapes43.Mesh mm = malletMesh();
      bladeState(add(mm, K_RAM, side, ramTl(bm, s, fast, mm), null, 0),
          bm, s, fast);
      malletFpFrames++;
    } else if (v.katar) {
      WeaponsShapes43.Mesh km = katarMesh();
      bladeState(add(km, K_RAM, side, ramTl(bm, s, fast, km), null, 0),
          bm, s, fast);
      katarFpFrames++;
    } else if (v.ram) {
      o.ramGlow = v.ramPower(t);
      o.boost[side] = v.ramBoost(t, side, main);
      WeaponsShapes43.Mesh rm = ramMesh(right);
      bladeState(add(rm, K_RAM, side, ramTl(bm, s, fast, rm), null, 0),
          bm, s, fast);
      ramFpFrames++;
    } else {
      WeaponsShapes43.Mesh hand = right ? handR : handL;
      bladeState(add(hand, K_HAND, side, handTl(bm, s, fast, hand),
          null, 0), bm, s, fast);
      WeaponsShapes43.Mesh bl = bladeMesh(right);
      bladeState(add(bl, K_BLADE, side, bladeTl(bm, s, fast, bl),
          null, 0), bm, s, fast);
    }

    passes(o);

    // The coat needs the local player for the hand curl; XF is set again because the instances
    // changed it.
    if (coatFronts(bm, s, fast, COAT_FRONT) && mc.f_91074_ != null) {
      XF.set(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(),
          right ? IDENT : MIRROR);
      int n = coat(o.buffer(RenderType.m_110473_(WHITE)), o,
          Minecraft.m_91087_().f_91074_, right, COAT_FRONT);
      lastCoat = n;
      coatQuads += n;
    }

    // Sink keeps only calls matching its pass, so every producer runs once per pass. Only hand,
    // K_RAM and blade instances exist here, and sparkles returns at once for all three.
    for (int pass = 0; pass < 4; pass++) {
      Sink sk = SINK;
      sk.begin(o, pass);
      for (int i = 0; i < nInst; i++) {
        Inst in = INST[i];
        if (in.kind == K_HAND) handSprites(sk, in, bm, s);
        else if (in.kind == K_RAM) frontGlints += ramSprites(sk, in, o, 0.6f);
        else frontGlints += bladeSprites(sk, in, o, bm, s, 0.6f, true);
        if (pass == 1) sparkles(sk, in, o);
      }
      // Pass 0 counts as bloom, pass 1 as flares, passes 2–3 as flame quads.
      if (pass == 0) bloomSprites += sk.n;
      else if (pass == 1) flareSprites += sk.n;
      else flameQuads += sk.n;
    }
    stats(o);
    firstPersonFrames++;
  }

  public static void qaResetTiming() { maxMs = 0; }

  /**
   * True when p is the local player, the camera entity is p and the camera option check passes.
   */
  static boolean firstPersonSelf(AbstractClientPlayer p) {
    Minecraft mc = Minecraft.m_91087_();
    return p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
        && mc.m_91288_() == p;
  }

  static float shieldArm(AbstractClientPlayer p, float partial) {
    return ShieldBridge43.clientArm(p, partial);
  }

  static void stats(Out o) {
    lastFinal = o.finals;
    lastChrome = o.chromes;
    lastLiquid = o.liquids;
    lastBlend = o.blends;
    lastGlow = o.glows;
    lastFlow = o.flows;
    lastBatches = o.batches;
    lastHex = o.hexes;
    lastSparkles = o.sparkles;
  }

  /**
   * Builds a 3×4 affine from a pod frame: column 0 is f[3..5] scaled by f[12], columns 1 and 2 are
   * f[6..8] and f[9..11], and f[0..2] is the translation.
   */
  static float[] podAffine(float[] f, float[] out) {
    float s = f[12];
    out[0] = f[3] * s; out[1] = f[6]; out[2] = f[9]; out[3] = f[0];
    out[4] = f[4] * s; out[5] = f[7]; out[6] = f[10]; out[7] = f[1];
    out[8] = f[5] * s; out[9] = f[8]; out[10] = f[11]; out[11] = f[2];
    return out;
  }

  static double time(float p) { return WeaponsVis43.time(p); }

  // Collects sprites and flame quads of one pass kind into a single buffer.
  static final class Sink {
    /**
     * Filter and state for one pass: calls whose kind differs from pass return at once, as do
     * alphas of 0.003 or less. vc opens on the first accepted call and n counts quads written.
     * Kinds 0 and 1 are bloom and flare sprites, kinds 2–5 flame ribbons.
     */
    Out o; int pass; VertexConsumer vc; int n;

    void begin(Out o, int pass) {
      this.o = o; this.pass = pass; this.vc = null; this.n = 0;
    }

    /**
     * Sprite at a local point placed by an instance's snapshot matrix xm, its radius given in mesh
     * units and scaled by unit.
     */
    void put(int kind, float[] xm, float unit, float lx, float ly, float lz,
        float radiusPx, float r, float g, float b, float a, float roll) {
      if (kind != pass || a <= 0.003f) return;
      float x = xm[0] * lx + xm[1] * ly + xm[2] * lz + xm[3];
      float y = xm[4] * lx + xm[5] * ly + xm[6] * lz + xm[7];
      float z = xm[8] * lx + xm[9] * ly + xm[10] * lz + xm[11];
      view(kind, x, y, z, radiusPx * unit, r, g, b, a, roll);
    }

    void view(int kind, float x, float y, float z, float radius,
        float r, float g, float b, float a, float roll) {
      if (kind != pass || a <= 0.003f) return;
      // Kind 0 uses the glow type over BLOOM; kind 1 the flare type from WeaponsFx43.
      if (vc == null) vc = o.buffer(kind == 0 ? Types.glow(BLOOM)
          : WeaponsFx43.Types.of(WeaponsFx43.T_FLARE));
      n += sprite(vc, x, y, z, radius, r, g, b, a, roll);
    }

    /**
     * Flame ribbon from local a to b: the half-width vector is the cross product of the segment
     * and its midpoint direction from the camera, so the ribbon faces the viewer, scaled to
     * w·unit. A segment pointing straight at the camera has no such vector and is skipped. Kinds 2
     * and 4 use straight alpha; kinds 3 and 5 premultiply colour by alpha on the glow type with
     * alpha 1.
     */
    void flame(int kind, float[] xm, float unit, float ax, float ay, float az,
        float bx, float by, float bz, float w, float r, float g, float b, float a) {
      if (kind != pass || a <= 0.003f) return;
      float x0 = xm[0] * ax + xm[1] * ay + xm[2] * az + xm[3];
      float y0 = xm[4] * ax + xm[5] * ay + xm[6] * az + xm[7];
      float z0 = xm[8] * ax + xm[9] * ay + xm[10] * az + xm[11];
      float x1 = xm[0] * bx + xm[1] * by + xm[2] * bz + xm[3];
      float y1 = xm[4] * bx + xm[5] * by + xm[6] * bz + xm[7];
      float z1 = xm[8] * bx + xm[9] * by + xm[10] * bz + xm[11];
      float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
      float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
      float sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
      float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
      if (sl < 1e-9f) return;
      float h = w * unit / sl;
      sx *= h; sy *= h; sz *= h;
      if (vc == null) {
        // Kind 4 uses JET, 5 JET_ADD, others FLAME; the buffer is chosen once per pass, which
        // holds because a pass accepts a single kind.
        ResourceLocation tex = kind == 4 ? JET
            : kind == 5 ? JET_ADD : FLAME;
        vc = o.buffer(kind == 2 || kind == 4
            ? RenderType.m_234338_(tex) : Types.glow(tex));
      }

      a = Math.min(1f, a);
      boolean blend = kind == 2 || kind == 4;
      float cr = blend ? r : r * a, cg = blend ? g : g * a;
      float cb = blend ? b : b * a, ca = blend ? a : 1f;
      vc.m_5954_(x0 - sx, y0 - sy, z0 - sz, cr, cg, cb, ca, 0f, 0f,
          OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
      vc.m_5954_(x0 + sx, y0 + sy, z0 + sz, cr, cg, cb, ca, 1f, 0f,
          OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
      vc.m_5954_(x1 + sx, y1 + sy, z1 + sz, cr, cg, cb, ca, 1f, 1f,
          OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
      vc.m_5954_(x1 - sx, y1 - sy, z1 - sz, cr, cg, cb, ca, 0f, 1f,
          OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
      n++;
    }
  }

  static final Sink SINK = new Sink();

  /**
   * World sprite passes for one draw. strength rises from 0.22 in full light to 1 in darkness,
   * where darkness uses the brighter of block light and sky light times a daylight factor. Passes
   * 0–3 cover bloom, flares and flames for every instance and the PBR array; passes 4 and 5, for
   * PBR jet ribbons, run only when a PBR ram side has boost above 0.01. Example: block 3 and sky
   * 15 at full day give dark 0 and strength 0.22.
   */
  static void sprites(Out o, WeaponsVis43 v, double t, int bm, float bs,
      int am, float as, float partial) {
    Minecraft mc = Minecraft.m_91087_();
    int block = LightTexture.m_109883_(o.light);
    int sky = LightTexture.m_109894_(o.light);
    // Daylight factor from the level, mapped from 0.2..1 onto 0..1 and clamped; 1 with no level
    // loaded.
    float day = mc.f_91073_ != null ? Mth.m_14036_(
        (mc.f_91073_.m_104805_(partial) - 0.2f) / 0.8f, 0f, 1f) : 1f;
    float dark = 1f - Math.max(block, sky * day) / 15f;
    float strength = 0.22f + 0.78f * dark;

    float charge = am != 0 ? v.charge(t) : 0f;
    float beams = am != 0 ? v.beams(t) : 0f;

    long fronts = 0;
    boolean jets = false;
    for (int i = 0; i < nInst; i++) jets |= INST[i].kind == K_RAM
        && pbrWeapon(INST[i].m) != null && o.boost[INST[i].side] > 0.01f;
    for (int pass = 0; pass < (jets ? 6 : 4); pass++) {
      Sink sk = SINK;
      sk.begin(o, pass);
      if (pass >= 4) {
        for (int i = 0; i < nInst; i++) if (INST[i].kind == K_RAM)
          ramSprites(sk, INST[i], o, strength);
        flameQuads += sk.n;
        continue;
      }

      ArrayPbr43.sprites(sk, o, am, as, strength, charge, beams);
      for (int i = 0; i < nInst; i++) {
        Inst in = INST[i];
        switch (in.kind) {
          case K_BLADE: fronts += bladeSprites(sk, in, o, in.bm, in.bs, strength, true); break;
          case K_HAND: handSprites(sk, in, in.bm, in.bs); break;
          case K_RAM: fronts += ramSprites(sk, in, o, strength); break;
          case K_HUB: hubSprites(sk, in, o, am, as, strength, charge, beams); break;
          case K_POD: fronts += podSprites(sk, in, o, strength, charge, beams); break;
          default: break;
        }
        if (pass == 1) sparkles(sk, in, o);
      }
      if (pass == 0) bloomSprites += sk.n;
      else if (pass == 1) flareSprites += sk.n;
      else flameQuads += sk.n;
    }
    frontGlints += fronts / 2;
  }

  /**
   * Twinkles on hub, pod and flow cells flagged with bit 2, at most six per instance per call.
   * Cover comes from flow opacity, or for METAL cells from age, fading out from 0.8·S. Time is cut
   * into slots of 1/9 clock unit shifted by each cell's phase, and a hash above 0.34 skips the
   * slot; inside a slot amplitude is sin²(πf)·cover. Sprites sit at the cell's diagonal midpoint,
   * pulled up to 0.04 toward the camera.
   */
  static void sparkles(Sink sk, Inst in, Out o) {

    if (in.kind == K_BLADE || in.kind == K_HAND || in.kind == K_RAM) return;
    WeaponsShapes43.Mesh m = in.m;
    int off = in.voff, n = 0;
    for (int c = 0; c < m.nc; c++) {
      if (n >= 6) break;
      if ((m.flag[c] & 2) == 0) continue;
      int q = c * 4;
      float cover;
      if (in.kind == K_FLOW) {
        cover = Math.min(flowAlpha(o, m, m.q[q]), flowAlpha(o, m, m.q[q + 2]));
      } else {
        if (ST[in.coff + c] != 1) continue;
        float a = Math.min(BUF.a[off + m.q[q]], BUF.a[off + m.q[q + 2]]);
        Tl tl = in.tlCell(c);
        cover = 1f - IronManWeapons43.smooth((a - tl.S * 0.8f) / (tl.S * 0.6f));
      }
      if (cover <= 0.05f) continue;
      float ph = o.clock * 9f + m.r3[c] * 7f;
      int slot = (int) Math.floor(ph);
      if (WeaponsShapes43.hash(c * 31 + in.side * 7 + in.kind, slot)
          > 0.34f) continue;
      float f = ph - slot;
      float amp = Mth.m_14031_(f * 3.1415927f);
      amp *= amp * cover;
      if (amp < 0.03f) continue;
      int v0 = off + m.q[q];
      int v2 = off + m.q[q + 2];
      float x = (BUF.x[v0] + BUF.x[v2]) * 0.5f;
      float y = (BUF.y[v0] + BUF.y[v2]) * 0.5f;
      float z = (BUF.z[v0] + BUF.z[v2]) * 0.5f;
      float dist = (float) Math.sqrt(x * x + y * y + z * z);
      if (dist < 1e-3f) continue;
      float pull = Math.min(0.04f, 0.05f * dist) / dist;
      x -= x * pull; y -= y * pull; z -= z * pull;
      float rad = (0.28f + 0.20f * m.r4[c]) * in.unit;
      sk.view(1, x, y, z, rad, 0.35f, 0.82f, 1f, 0.95f * amp, m.r1[c] * 3f);
      n++;
    }
    o.sparkles += n;
    sparkleSprites += n;
  }

  /**
   * Envelope peaking at 1 at time at: a linear rise over rise before it and exponential decay with
   * time constant fall after. Example at = 0.03, rise = 0.03, fall = 0.06: s = 0.015 gives 0.5 and
   * s = 0.09 gives e^−1 ≈ 0.37.
   */
  static float flash(float s, float at, float rise, float fall) {
    float u = s - at;
    if (u < 0f) return u > -rise ? 1f + u / rise : 0f;
    return (float) Math.exp(-u / fall);
  }

  static final float[] TMP_E = new float[3];

  /**
   * Bloom on the hand at (0.6, 8.05, 0): a Gaussian pulse at 0.07 s while building, and at the
   * reopen time on the retract timeline, whose t already carries the fast factor. The !(a > 0.01)
   * test also drops NaN.
   */
  static void handSprites(Sink sk, Inst in, int bm, float bs) {
    float a;
    if (bm == 1) {
      a = (float) Math.exp(-Math.pow((bs - 0.07f) / 0.035f, 2));
    } else if (bm == 3) {
      a = (float) Math.exp(-Math.pow((in.a.t - R_HAND_OPEN0) / 0.035f, 2));
    } else return;
    if (!(a > 0.01f)) return;
    sk.put(0, in.xm, in.unit, 0.6f, 8.05f, 0f, 1.20f, 0.85f, 0.92f, 1f,
        0.55f * a, 0f);
  }

  /**
   * Blade sprites: edge bloom at six points per prong (s = 0.10 to 0.85) with the same depth delay
   * edgeK uses; a spark on each prong at the forming front with prong parameter s = (d −
   * 2)/(20·PRONG_LEN); and a tip flare pulse at SHING_AT while building. Returns 1 if any front
   * spark was placed. Example: d = 7 with PRONG_LEN 0.5 gives s = 0.5.
   */
  static int bladeSprites(Sink sk, Inst in, Out o, int bm, float bs,
      float strength, boolean edgeBloom) {
    int n = 0;
    if (in.edgeOn > 0.01f && edgeBloom) {
      for (int pk = 0; pk < 2; pk++) {
        for (int i = 0; i < 6; i++) {
          float s = 0.10f + 0.15f * i;
          float k = in.edgeRun ? IronManWeapons43.smooth(
              (in.edgeT - (EDGE_ON0 + 0.049999982f * s))
              / 0.03f) : in.edgeOn;
          bladePoint(in.m, pk, s, 0.86f, TMP_P);
          sk.put(0, in.xm, in.unit, TMP_P[0], TMP_P[1], TMP_P[2], 1.05f,
              0.35f, 0.75f, 1f, 0.42f * k * strength, 0);
        }
      }
    }
    float d = in.a.front();
    if (!Float.isNaN(d) && d > 2f) {
      for (int pk = 0; pk < 2; pk++) {
        float len = 20f * WeaponsShapes43.PRONG_LEN[pk];
        float s = (d - 2f) / len;
        if (s > 1f) continue;
        bladePoint(in.m, pk, s, 0.5f, TMP_P);
        sk.put(0, in.xm, in.unit, TMP_P[0], TMP_P[1], TMP_P[2], 0.55f,
            0.85f, 0.95f, 1f, 0.60f, 0f);
        sk.put(1, in.xm, in.unit, TMP_P[0], TMP_P[1], TMP_P[2], 0.70f,
            0.80f, 0.94f, 1f, 0.45f, 0.7f + o.clock * 9f);
        n = 1;
      }
    }
    if (bm == 1) {
      float a = (float) Math.exp(-Math.pow((bs - SHING_AT) / 0.035f, 2));
      if (a > 0.01f) {
        bladePoint(in.m, 0, 0.97f, 0.6f, TMP_P);
        sk.put(1, in.xm, in.unit, TMP_P[0], TMP_P[1], TMP_P[2],
            1.10f * (0.6f + 0.4f * a), 0.70f, 0.92f, 1f, 0.80f * a, 0.25f + bs * 4f);
        sk.put(0, in.xm, in.unit, TMP_P[0], TMP_P[1], TMP_P[2],
            0.80f, 0.45f, 0.82f, 1f, 0.60f * a, 0);
      }
    }
    return n;
  }

  /**
   * Sprites for K_RAM instances. Clamp parts, recognised by the mesh name prefix, get none; the
   * katar, mallet and ram each have their own front spark and flare.
   */
  static int ramSprites(Sink sk, Inst in, Out o, float strength) {
    if (in.m.name.startsWith("clamp_")) return 0;

    if (isKatar(in.m)) {
      float d = in.a.front();
      int n = 0;
      WeaponPbr43 kp = pbrWeapon(in.m);
      if (kp != null) {

        float[] r = kp.root, tp = kp.tip;
        // PBR katar: depth d maps along root→tip from 6 units below the root's y, matching y = 6 +
        // d elsewhere, and s stops at the tip.
        float d0 = r[1] - 6f;
        float len = Math.max(0.1f, tp[1] - r[1]);
        if (!Float.isNaN(d) && d > d0) {
          float s = Math.min(1f, (d - d0) / len);
          float x = r[0] + s * (tp[0] - r[0]);
          float y = r[1] + s * len;
          float z = r[2] + s * (tp[2] - r[2]);
          sk.put(0, in.xm, in.unit, x, y, z, 0.60f, 1f, 0.92f, 0.70f, 0.55f, 0);
          sk.put(1, in.xm, in.unit, x, y, z, 0.80f, 1f, 0.90f, 0.65f, 0.45f, 0.7f + o.clock * 9f);
          n = 1;
        }
        if (in.bm == 1) {
          float a = (float) Math.exp(-Math.pow((in.bs - SHING_AT) / 0.035f, 2));
          if (a > 0.01f) {
            sk.put(1, in.xm, in.unit, tp[0], tp[1] - 0.4f, tp[2], 1.2f * (0.6f + 0.4f * a),
                1f, 0.92f, 0.70f, 0.8f * a, 0.25f + in.bs * 4f);
          }
        }
        return n;
      }

      // Procedural katar: past depth 2.9 the spark climbs 17.2 units from y = 8.9 (6 + 2.9),
      // following katBend sideways.
      float centre = 2.8999996f;
      if (!Float.isNaN(d) && d > centre) {

        float s = Math.min(1f, (d - centre) / 17.2f);
        float y = 8.9f + s * 17.2f;
        float z = -0.15f;
        float x = -1.0f + WeaponsShapes43.katBend(s);
        sk.put(0, in.xm, in.unit, x, y, z, 0.60f, 1f, 0.92f, 0.70f, 0.55f, 0);
        sk.put(1, in.xm, in.unit, x, y, z, 0.80f, 1f, 0.90f, 0.65f, 0.45f, 0.7f + o.clock * 9f);
        n = 1;
      }
      if (in.bm == 1) {
        float a = (float) Math.exp(-Math.pow((in.bs - SHING_AT) / 0.035f, 2));
        if (a > 0.01f) {
          float[] tp = WeaponsShapes43.KAT_TIP;
          sk.put(1, in.xm, in.unit, tp[0], tp[1] - 0.4f, tp[2], 1.2f * (0.6f + 0.4f * a),
              1f, 0.92f, 0.70f, 0.8f * a, 0.25f + in.bs * 4f);
        }
      }
      return n;
    }

    boolean mal = isMallet(in.m);
    WeaponPbr43 pw = pbrWeapon(in.m);
    // Ram and mallet lights: the PBR weapon's light points, two mallet points at x = −1 ± 1.35, or
    // four ram slots; radius grows once light exceeds 1.
    float light = in.edgeOn * o.ramGlow;
    if (light > 0.01f) {
      if (pw != null) {

        for (float[] p : pw.lights) {
          if (p == null) continue;
          sk.put(0, in.xm, in.unit, p[0], p[1] + 0.25f, p[2],
              (mal ? 1.2f : 1.8f) + 0.5f * Math.max(0, light - 1f),
              0.36f, 0.68f, 1f, light * (0.35f * strength + 0.35f), 0);
        }
      } else if (mal) {
        for (int i = -1; i <= 1; i += 2) {
          sk.put(0, in.xm, in.unit, -1f + i * 1.35f, 12.95f, 0f,
              0.9f, 0.42f, 0.80f, 1f, light * (0.28f * strength + 0.10f), 0);
        }
      } else {
        for (int i = 0; i < 4; i++) {
          WeaponsShapes43.ramSlot(i, 2.7f, TMP_P);
          sk.put(0, in.xm, in.unit, TMP_P[0], TMP_P[1] + 0.25f, TMP_P[2],
              1.5f + 0.5f * Math.max(0, light - 1f), 0.42f, 0.80f, 1f,
              light * (0.32f * strength + 0.12f), 0);
        }
      }
    }

    // Mallets have no exhaust; rams get flames scaled by their side's boost.
    if (!mal) ramFlames(sk, in, o, o.boost[in.side]);
    float d = in.a.front();
    int n = 0;
    if (pw != null) {

      if (!Float.isNaN(d)) {
        // PBR front spark at y = 6 + d capped at yMax, just inside the surface given by top(y).
        float y = Math.min(pw.yMax, 6f + d);
        sk.put(0, in.xm, in.unit, -1f, y, pw.top(y) - 0.10f, 0.9f, 0.85f, 0.95f, 1f, 0.5f, 0);
        n = 1;
      }
      if (in.bm == 1) {
        float a = (float) Math.exp(-Math.pow((in.bs - SHING_AT) / 0.035f, 2));
        if (a > 0.01f) {
          sk.put(1, in.xm, in.unit, -1f, pw.yMax + 0.3f, 0f,
              3.2f * (0.6f + 0.4f * a), 0.7f, 0.92f, 1f, 0.85f * a, 0.25f + in.bs * 4f);
          sk.put(0, in.xm, in.unit, -1f, pw.yMax + 0.3f, 0f,
              3.0f, 0.45f, 0.82f, 1f, 0.6f * a, 0);
        }
      }
      return n;
    }
    if (mal) {
      if (!Float.isNaN(d)) {
        // Mallet front at y = 6 + d capped at 12.75; below 11.8 it sits on the surface given by
        // malHZ(y).
        float y = Math.min(12.75f, 6f + d);

        float q = y < 11.8f ? -WeaponsShapes43.malHZ(y) - 0.1f : 0f;
        sk.put(0, in.xm, in.unit, -1f, y, 0f + q, 0.9f, 0.85f, 0.95f, 1f, 0.5f, 0);
        n = 1;
      }
      if (in.bm == 1) {
        float a = (float) Math.exp(-Math.pow((in.bs - SHING_AT) / 0.035f, 2));
        if (a > 0.01f) {
          sk.put(1, in.xm, in.unit, -1f, 13.05f, 0f,
              3.0f * (0.6f + 0.4f * a), 0.7f, 0.92f, 1f, 0.8f * a, 0.25f + in.bs * 4f);
        }
      }
      return n;
    }
    if (!Float.isNaN(d)) {
      // Procedural ram: up to depth 5.35 the front climbs the sleeve, shown while y ≤ 10.55;
      // beyond it four sparks spread at y = 14.35 on a ring of radius (d − 5.35)/0.85 capped at
      // 4.2, plus a flare. Example: d = 7.05 gives r = 2.
      if (d < 5.3500004f) {

        float y = 6f + d;
        if (y <= 10.55f) sk.put(0, in.xm, in.unit, -1f, y,
            0f - WeaponsShapes43.sleeveHW(y) - 0.1f, 0.9f, 0.85f, 0.95f, 1f, 0.5f, 0);
      } else {

        float r = Math.min(4.2f, (d - 5.3500004f) / 0.85f);
        for (int i = 0; i < 4; i++) {
          float a = (float) (Math.PI / 4 + Math.PI / 2 * i);
          sk.put(0, in.xm, in.unit, -1f + r * Mth.m_14089_(a),
              14.35f,
              0f + r * Mth.m_14031_(a), 0.7f, 0.85f, 0.95f, 1f, 0.45f, 0);
        }
        sk.put(1, in.xm, in.unit, -1f, 14.45f, 0f + r,
            1.1f, 0.8f, 0.94f, 1f, 0.5f, 0.6f + o.clock * 9f);
      }
      n = 1;
    }
    if (in.bm == 1) {
      // A build puff at 0.06 s, then the tip flare at SHING_AT.
      float w = (float) Math.exp(-Math.pow((in.bs - 0.06f) / 0.04f, 2));
      if (w > 0.01f) sk.put(0, in.xm, in.unit, -1f, 6f, -2.2f,
          1.4f, 0.85f, 0.92f, 1f, 0.6f * w, 0f);
      float a = (float) Math.exp(-Math.pow((in.bs - SHING_AT) / 0.035f, 2));
      if (a > 0.01f) {
        sk.put(1, in.xm, in.unit, -1f, 14.55f, 0f,
            3.2f * (0.6f + 0.4f * a), 0.7f, 0.92f, 1f, 0.85f * a, 0.25f + in.bs * 4f);
        sk.put(0, in.xm, in.unit, -1f, 14.55f, 0f,
            3.0f, 0.45f, 0.82f, 1f, 0.6f * a, 0f);
      }
    }
    return n;
  }

  /**
   * Procedural exhaust for boost k above 0.01; PBR meshes use filmFlames instead. Each of four
   * nozzles gets blended outer and middle ribbons and an additive core, length (4.2 + 3.8k) times
   * a flicker between 0.76 and 1. Above k = 1.35 a heavy factor, full at 1.7, adds a bluish core
   * and three sprites down the plume. Example: k = 1 gives length 8·flicker and no heavy layers.
   */
  static void ramFlames(Sink sk, Inst in, Out o, float k) {
    if (k <= 0.01f) return;
    WeaponPbr43 pw = pbrWeapon(in.m);
    if (pw != null) { filmFlames(sk, in, o, k, pw); return; }
    float kk = Math.min(1f, k);
    float heavy = Mth.m_14036_((k - 1.35f) / 0.35f, 0f, 1f);
    float w = 0.42f;

    for (int i = 0; i < 4; i++) {
      WeaponsShapes43.ramExhaust(i, TMP_E);
      float ex = TMP_E[0], ey = TMP_E[1], ez = TMP_E[2];
      float fl = 0.88f + 0.12f * Mth.m_14031_(o.clock * 61f + i * 1.9f) * Mth.m_14031_(o.clock * 37f + i * 0.7f);
      float len = (4.2f + 3.8f * k) * fl;
      sk.flame(2, in.xm, in.unit, ex, ey + 0.15f, ez, ex, ey - len, ez, w * (2.1f + 0.6f * kk),
          1f, 0.42f, 0.10f, 0.80f * kk);
      sk.flame(2, in.xm, in.unit, ex, ey + 0.10f, ez, ex, ey - len * 0.64f, ez, w * 1.45f,
          1f, 0.76f, 0.30f, 0.90f * kk);
      sk.flame(3, in.xm, in.unit, ex, ey + 0.05f, ez, ex, ey - len * 0.36f, ez, w * 0.8f,
          1f, 0.97f, 0.88f, 1f * kk);
      if (heavy > 0.01f) {
        sk.flame(3, in.xm, in.unit, ex, ey + 0.05f, ez, ex, ey - len * 0.24f, ez, w * 0.5f,
            0.72f, 0.86f, 1f, 0.7f * heavy);
        for (int j = 1; j <= 3; j++) {
          float fy = ey - len * (0.12f + 0.14f * j);
          sk.put(0, in.xm, in.unit, ex, fy, ez, 0.4f, 0.75f, 0.88f, 1f, 0.55f * heavy, 0f);
        }
      }

      sk.put(0, in.xm, in.unit, ex, ey + 0.3f, ez, 0.65f, 1f, 0.97f, 0.90f, 0.9f * kk, 0f);
      sk.put(0, in.xm, in.unit, ex, ey - 0.5f, ez, 1.6f + 0.8f * kk, 1f, 0.62f, 0.30f, 0.5f * kk, 0f);
    }

    // Wide glow beneath the nozzles, placed from the last nozzle's exhaust height.
    sk.put(0, in.xm, in.unit, -1f, TMP_E[1] - 1.0f, 0f, 4.0f + 2.0f * kk,
        1f, 0.55f, 0.25f, 0.35f * kk, 0f);
    // Statistics counted on pass 2 only, so once per instance per draw.
    if (sk.pass == 2) {

      ramFlameFrames++;
      lastRamBoost = k;
    }
  }

  static final float[] FILM_MOUTH = {0.75f, 0.86f, 1f};
  static final float[] FILM_GLOW = {0.33f, 0.45f, 1f};

  /**
   * Film jet half-width factor on rearR and length factor on the exhaust length; filmFlameScale
   * scales both.
   */
  static final float FILM_FLAME_W = 3.4f;

  static final float FILM_FLAME_L = 1.15f;

  public static float filmFlameScale = 1f;

  public static float lastFilmFlameLen, lastFilmFlameW;

  /**
   * PBR jet from the weapon's rear point: the same ribbon twice, blended JET (kind 4) and additive
   * JET_ADD (kind 5), plus mouth and glow sprites and, when heavy, three sprites along it.
   * Example: k = 1, flicker 1 and scale 1 give length 8·1.15 = 9.2.
   */
  static void filmFlames(Sink sk, Inst in, Out o, float k, WeaponPbr43 pw) {
    float kk = Math.min(1f, k);
    float heavy = Mth.m_14036_((k - 1.35f) / 0.35f, 0f, 1f);
    float ex = pw.rear[0], ey = pw.rear[1], ez = pw.rear[2];
    float fl = 0.92f + 0.08f * Mth.m_14031_(o.clock * 61f) * Mth.m_14031_(o.clock * 37f);
    float hw = pw.rearR * FILM_FLAME_W * (0.8f + 0.2f * kk) * filmFlameScale;
    float len = (4.2f + 3.8f * k) * fl * FILM_FLAME_L * filmFlameScale;

    sk.flame(4, in.xm, in.unit, ex, ey + 0.2f, ez, ex, ey - len, ez, hw,
        1f, 1f, 1f, 0.97f * kk);

    sk.flame(5, in.xm, in.unit, ex, ey + 0.2f, ez, ex, ey - len, ez, hw,
        1f, 1f, 1f, 0.50f * kk);

    if (heavy > 0.01f) {
      for (int j = 1; j <= 3; j++)
        sk.put(0, in.xm, in.unit, ex, ey - len * (0.12f + 0.14f * j), ez,
            hw * 0.3f, 0.85f, 0.92f, 1f, 0.55f * heavy, 0f);
    }
    sk.put(0, in.xm, in.unit, ex, ey + 0.2f, ez, hw * 1.1f,
        FILM_MOUTH[0], FILM_MOUTH[1], FILM_MOUTH[2], 0.7f * kk, 0f);
    sk.put(0, in.xm, in.unit, ex, ey - len * 0.35f, ez, hw * 2.4f,
        FILM_GLOW[0], FILM_GLOW[1], FILM_GLOW[2], 0.5f * kk, 0f);
    if (sk.pass == 2) {
      ramFlameFrames++;
      lastRamBoost = k;
      lastFilmFlameLen = len;
      lastFilmFlameW = hw * 2f;
    }
  }

  /**
   * Hub sprites: a core bloom scaled by hub energy and beams. While building, a reactor flash near
   * 0.03 s and a hub-front flash near 0.26 s, each inside its time gate; while retracting, the
   * same spots flash near 0.38 s and 0.57 s of the hub timeline's scaled time.
   */
  static void hubSprites(Sink sk, Inst in, Out o, int am, float as,
      float strength, float charge, float beams) {
    float he = energy(o, 0f);
    if (he > 0.01f) sk.put(0, in.xm, in.unit, 0f, 3.4f,
        4.5599995f,
        3.4f + 2.5f * beams, 0.32f, 0.84f, 1f,
        (0.8f * he * strength + 0.4f * beams) * Math.min(1f, o.hubOn), 0f);
    float rx = 0f, ry = 2.6f, rz = -2.45f;
    if (am == 1) {
      if (as < 0.25f) {
        float a = flash(as, 0.03f, 0.03f, 0.06f);
        sk.put(1, in.xm, in.unit, rx, ry, rz, 3.6f * (0.55f + 0.45f * a),
            0.80f, 0.94f, 1f, a, 0.30f + as * 5f);
        sk.put(0, in.xm, in.unit, rx, ry, rz, 3.0f, 0.75f, 0.92f, 1f, 0.8f * a, 0f);
      }
      float h = flash(as, 0.26f, 0.03f, 0.06f);
      if (as > 0.19999999f && as < 0.54f) {
        float z = 4.8500004f;
        sk.put(1, in.xm, in.unit, 0f, 3.4f, z,
            3.8f * (0.55f + 0.45f * h), 0.80f, 0.94f, 1f, h, 0.60f + as * 5f);
        sk.put(0, in.xm, in.unit, 0f, 3.4f, z,
            3.2f, 0.75f, 0.92f, 1f, 0.8f * h, 0f);
      }
    } else if (am == 3) {
      float s = in.a.t;
      float h = flash(s, 0.38f, 0.04f, 0.05f);
      if (s > 0.32999998f && s < 0.63f) {
        float z = 4.8500004f;
        sk.put(1, in.xm, in.unit, 0f, 3.4f, z,
            3.0f, 0.80f, 0.94f, 1f, 0.8f * h, 0.5f);
      }
      float r = flash(s, 0.57000005f, 0.05f, 0.06f);
      if (s > 0.51f) {
        sk.put(1, in.xm, in.unit, rx, ry, rz, 3.2f, 0.80f, 0.94f, 1f, 0.9f * r, 0.4f);
        sk.put(0, in.xm, in.unit, rx, ry, rz, 2.6f, 0.75f, 0.92f, 1f, 0.7f * r, 0f);
      }
    }
  }

  /**
   * Pod sprites: a bloom per window cell at its midpoint, lit by window level and energy; a muzzle
   * glow from charge or beams; and a spark at the forming front along the pod's x at half the wing
   * thickness. Returns 1 when the front spark is drawn.
   */
  static int podSprites(Sink sk, Inst in, Out o, float strength,
      float charge, float beams) {
    int n = in.m.cells == null ? 0 : in.m.cells.length;
    for (int i = 1; i <= n; i++) {
      float on = Math.min(1f, o.window[i]) * energy(o, 0.2f + 0.12f * (i - 1));
      if (on > 0.01f) {
        sk.put(0, in.xm, in.unit, windowL(in.m, i), 0f, -0.15f, 1.6f,
            0.30f, 0.85f, 1f, on * (0.6f * strength + 0.4f * beams), 0f);
      }
    }

    float muzzle = Math.max(charge, beams);
    if (muzzle > 0.01f) {
      float[] mu = WeaponsShapes43.MUZZLE;
      sk.put(0, in.xm, in.unit, mu[0], mu[1], mu[2], 2.2f + 2.0f * muzzle,
          0.45f, 0.88f, 1f, muzzle, 0f);
    }
    float d = in.a.front();
    if (!Float.isNaN(d) && !(d > 12.5f)) {
      float tm = WeaponsShapes43.wingTH(d) * 0.5f;
      sk.put(0, in.xm, in.unit, d, 0f, tm, 1.4f, 0.85f, 0.95f, 1f, 0.8f, 0f);
      sk.put(1, in.xm, in.unit, d, 0f, tm, 1.9f, 0.80f, 0.94f, 1f, 0.55f,
          0.5f + o.clock * 9f + in.side);
      return 1;
    }
    return 0;
  }

  // Camera-facing quad, pulled slightly toward the eye so it is not buried in the mesh.
  static int sprite(VertexConsumer out, float x, float y, float z, float radius,
      float r, float g, float b, float a, float roll) {
    // The pull toward the camera is min(0.15, 0.1·dist), and scaling the radius by the same k
    // keeps the apparent size. Colour is premultiplied by alpha with vertex alpha 1, and roll
    // turns the corners in the view x–y plane. Example: dist 1 gives pull 0.1 and k 0.9. Returns
    // the quad count, 0 for a point at the eye.
    float dist = (float) Math.sqrt(x * x + y * y + z * z);
    if (dist < 1e-3f) return 0;
    float pull = Math.min(0.15f, 0.10f * dist);
    float k = (dist - pull) / dist;
    x *= k; y *= k; z *= k;
    float rad = radius * k;
    a = Math.min(1f, a);
    float cr = r * a, cg = g * a, cb = b * a;
    float cs = Mth.m_14089_(roll) * rad, sn = Mth.m_14031_(roll) * rad;
    out.m_5954_(x - cs + sn, y - sn - cs, z, cr, cg, cb, 1f, 0f, 1f,
        OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
    out.m_5954_(x + cs + sn, y + sn - cs, z, cr, cg, cb, 1f, 1f, 1f,
        OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
    out.m_5954_(x + cs - sn, y + sn + cs, z, cr, cg, cb, 1f, 1f, 0f,
        OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
    out.m_5954_(x - cs - sn, y - sn + cs, z, cr, cg, cb, 1f, 0f, 0f,
        OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 0f, 1f);
    return 1;
  }
}
