/*
 * Draws the finisher effects on the client from Forge level-render events. AFTER_ENTITIES advances
 * the client frame and draws debris cubes. AFTER_PARTICLES captures the level view matrix.
 * AFTER_LEVEL draws beams, flares, flashes and embers. For each session, prepare picks eye origins
 * and a victim aim point, adds two camera-relative Beam records to a pooled array, and draws
 * impact flares into the additive LIGHT buffer; the beams are then drawn as BODY ribbons and wider
 * BLOOM copies. Positions are made camera-relative in double precision and mapped through TO_LOCAL
 * so that the active model-view reproduces the captured view.
 */
package dev.brivilia.finisher40.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.BeamLook5;
import dev.brivilia.client.HeatGlow23;
import dev.brivilia.finisher40.Finisher40;
import dev.brivilia.laserfx42.LaserBeams42;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the finisher's heat-vision beams, their flares and sparks, the flash and ember
 * effects, and the debris chunks during the level render stages.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Finisher40Beam {
  private Finisher40Beam() {}

  /**
   * These are loaded under the "brivilia" namespace by FinisherShaderSetup and feed the LIGHT,
   * BODY and BLOOM render types in that order; each of the three receives the same Phase uniform
   * every frame.
   */
  public static final String SHADER_NAME = "finisher40_heat_vision";
  public static final String BODY_SHADER_NAME = "finisher40_heat_vision_first_person";
  public static final String BLOOM_SHADER_NAME = "finisher40_heat_bloom";

  // Ribbon half-widths for the choke and pierce moves.
  static final float CHOKE_HALF = 0.105F;
  /**
   * prepare uses PIERCE_HALF when the session's move is 2 and CHOKE_HALF otherwise, for both beams
   * of that session.
   */
  static final float PIERCE_HALF = 0.072F;

  // Width of the bloom copy relative to the beam body.
  static final float BLOOM_SCALE = 1.85F;
  static final float EYE_FLARE = 0.75F;
  // How far past the exit point a through beam looks for a blocking block.
  static final double EXIT_REACH = 8.0;

  /**
   * Caps ribbon subdivision; ribbon cuts a beam into pieces of about 1.5 blocks, so beams longer
   * than 24 blocks get longer pieces instead of more.
   */
  private static final int MAX_SEGMENTS = 16;
  // How long remembered eye sockets stay usable, in ticks.
  private static final int HELD_EYE_TICKS = 100;

  /**
   * Set by the registration callbacks in FinisherShaderSetup; the AFTER_LEVEL pass draws nothing
   * while any of the three is still null.
   */
  private static ShaderInstance shader;
  private static ShaderInstance bodyShader;
  private static ShaderInstance bloomShader;
  /**
   * Rotation-only view matrix, either captured at AFTER_PARTICLES or rebuilt from the camera
   * angles; it is applied to camera-relative positions, so it carries no translation.
   */
  private static final Matrix4f VIEW = new Matrix4f();
  /**
   * Inverse of the active model-view times VIEW, rebuilt each AFTER_LEVEL frame; put runs every
   * vertex through it before emitting.
   */
  private static final Matrix4f TO_LOCAL = new Matrix4f();
  private static final Matrix3f NORMAL_MATRIX = new Matrix3f();
  /**
   * Set at AFTER_PARTICLES and cleared at each AFTER_LEVEL, so a capture from an earlier frame is
   * never reused.
   */
  private static boolean viewCaptured;
  /**
   * Scratch vectors shared by put, cube and corner; all run on the render thread, one vertex at a
   * time.
   */
  private static final Vector3f VTX = new Vector3f();
  private static final Vector3f NRM = new Vector3f();
  // ---- scratch ----
  private static final Vector3f ANCHOR = new Vector3f();
  /**
   * Scratch outputs for eye and victim positions; NEAR and FAR are reused by prepare for
   * model-face ends, victim eyes, victim feet and the entity point, so each use must read them
   * before the next fill.
   */
  private static final double[] LEFT_EYE = new double[3];
  private static final double[] RIGHT_EYE = new double[3];
  private static final double[] NEAR = new double[3];
  private static final double[] FAR = new double[3];
  /**
   * Per-eye aim points for the pierce move, indexed [0] for the left eye and [1] for the right,
   * each {x, y, z} in world space.
   */
  private static final double[][] EYE_TARGETS = new double[2][3];

  /**
   * Last captured eye sockets of one caster, stored as offsets from its head eye, with the caster
   * tick of that capture so staleness can be checked.
   */
  private static final class Held {
    double lx, ly, lz, rx, ry, rz;
    int tick = Integer.MIN_VALUE;
  }

  /**
   * One beam of the current frame in camera-relative space: start point, unit direction, length, a
   * unit side axis for the ribbon width, half width, alpha and whether eye flares are drawn.
   */
  private static final class Beam {
    double ax, ay, az, dirX, dirY, dirZ, length;
    double sideX, sideY, sideZ;
    float half, alpha;
    boolean eyeFlare;

    /**
     * Takes camera-relative endpoints; the length is clamped to at least 1e-9 before dividing, so
     * a zero-length beam gets a finite direction instead of NaN.
     */
    void set(double x0, double y0, double z0, double x1, double y1, double z1, float half, float alpha,
        boolean eyeFlare) {
      ax = x0;
      ay = y0;
      az = z0;
      double dx = x1 - x0;
      double dy = y1 - y0;
      double dz = z1 - z0;
      length = Math.sqrt(dx * dx + dy * dy + dz * dz);
      double l = Math.max(1.0E-9, length);
      dirX = dx / l;
      dirY = dy / l;
      dirZ = dz / l;
      // side = cross(dir, toward camera): keeps the ribbon facing the camera.
      double tx = -(x0 + x1) * 0.5;
      double ty = -(y0 + y1) * 0.5;
      double tz = -(z0 + z1) * 0.5;
      // With the camera at the origin, the negated midpoint points at the camera; the cross
      // product is perpendicular to both the beam and that view line, so the ribbon shows its full
      // width.
      double wx = dirY * tz - dirZ * ty;
      double wy = dirZ * tx - dirX * tz;
      double wz = dirX * ty - dirY * tx;
      double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
      // When the beam points straight at or away from the camera, the cross product vanishes; a
      // horizontal perpendicular (-dirZ, 0, dirX) is used, and for a vertical beam the x axis.
      if (wl < 1.0E-7) {
        wx = -dirZ;
        wy = 0.0;
        wz = dirX;
        wl = Math.sqrt(wx * wx + wz * wz);
        if (wl < 1.0E-7) {
          wx = 1.0;
          wz = 0.0;
          wl = 1.0;
        }
      }
      sideX = wx / wl;
      sideY = wy / wl;
      sideZ = wz / wl;
      this.half = half;
      this.alpha = alpha;
      this.eyeFlare = eyeFlare;
    }
  }

  /**
   * Pool of Beam objects reused across frames; beamCount is reset to 0 each AFTER_LEVEL frame and
   * entries past it hold stale data.
   */
  private static Beam[] beams = new Beam[0];
  private static int beamCount;
  /**
   * Remembered eye sockets keyed by caster entity id; entries are created on first capture and
   * overwritten afterwards.
   */
  private static final Int2ObjectOpenHashMap<Held> HELD = new Int2ObjectOpenHashMap<>();
  /**
   * World position of the camera this frame; all beam, flare, spark and ember coordinates are
   * taken relative to it before drawing.
   */
  private static double camX, camY, camZ;
  /**
   * Camera axes for screen-facing quads; right is the negated camera left vector.
   */
  private static float rightX, rightY, rightZ, upX, upY, upZ;
  private static float lookX, lookY, lookZ;
  /**
   * Per-frame tallies: layers counts ribbon draws, frameBend the largest perpendicular offset seen
   * in ribbon; both are published at the end of the AFTER_LEVEL pass.
   */
  private static int layers;
  private static float frameBend;

  // Counters and last-frame measurements.
  public static boolean shadersReady;
  /**
   * Public counters and last or extreme values written during drawing; nothing in the drawing path
   * reads them back.
   */
  public static int frames;
  public static int beamsDrawn;
  public static int beamLayersDrawn;
  public static float lastBend;
  public static float lastSplay;
  public static float lastBodyHalf;
  public static float lastBeamLength;
  public static float lastIntensity;
  public static int eyeFlares;
  public static int impactFlares;
  public static int exitFlares;
  public static int blockHits;
  public static int capturedEyesUsed;
  public static int heldEyesUsed;
  public static int fallbackEyesUsed;
  public static int victimEyesCaptured;
  public static int victimEyesFallback;
  public static int throughFrames;
  public static int flashFrames;
  public static int emberQuads;
  public static int chunkFrames;
  public static int chunksDrawn;
  public static int depthRestores;
  public static int viewFallbacks;
  public static String lastStage = "";
  public static float lastEyeMiss;
  public static int throughMeasures;
  public static float lastBeamPitch;
  public static float maxBeamPitch;
  public static float lastLineAngle;
  public static float maxLineAngle;
  public static float lastEyeLinePitch;
  // The newest through frame's beam start and end ({x,y,z} world space, or empty before
  // the first measurement).
  public static double[] lastBeamStart = new double[0];
  public static double[] lastBeamEnd = new double[0];
  public static float lastBehind;
  /**
   * Starts at 99 so the first real measurement always becomes the minimum through Math.min.
   */
  public static float minBehind = 99.0F;
  public static boolean lastBeamBlocked;
  public static float lastEndHeight;
  public static float minEndHeight = 99.0F;
  public static float lastBurn;
  public static float maxBurn;
  // The newest expected angle between the per-eye lines (0 where the beams converge).
  public static float lastSplayExpected;
  // The newest shoot frame's beam pitch and the run's maximum.
  public static float lastAimPitch;
  public static float maxAimPitch;
  // How often the eye flare was pulled toward the camera, and the newest pull distance.
  public static int eyeFlarePulls;
  public static float lastEyeFlarePull;

  /**
   * Resets the running extremes and the burn value before a new run of measurements; the
   * last-value fields and plain counters are not touched.
   */
  static void beginMeasures() {
    maxBeamPitch = 0.0F;
    maxLineAngle = 0.0F;
    minBehind = 99.0F;
    minEndHeight = 99.0F;
    lastBurn = 0.0F;
    maxBurn = 0.0F;
    maxAimPitch = 0.0F;
  }

  /**
   * Draws at three stages of one frame, and the order matters. AFTER_ENTITIES must run before
   * AFTER_LEVEL so that levelFrame has updated the sessions. AFTER_PARTICLES supplies VIEW, which
   * AFTER_LEVEL then consumes.
   */
  @SubscribeEvent
  public static void finisherRender(RenderLevelStageEvent event) {
    RenderLevelStageEvent.Stage stage = event.getStage();
    if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
      Finisher40Client.levelFrame(event.getPartialTick());
      // Chunks are drawn at AFTER_ENTITIES using that stage's pose, not in the AFTER_LEVEL pass
      // below.
      if (!Finisher40Fx.CHUNKS.isEmpty()) {
        chunks(event);
      }
      return;
    }
    if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      // Capture the level view matrix for the AFTER_LEVEL pass.
      VIEW.set(event.getPoseStack().m_85850_().m_252922_());
      viewCaptured = true;
      return;
    }
    if (stage != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
      return;
    }
    // Read and clear in one step so that the next frame starts without a capture, whether this
    // pass draws or returns early.
    boolean captured = viewCaptured;
    viewCaptured = false;
    Minecraft mc = Minecraft.m_91087_();
    // Needs a loaded level and all three shaders; before shader registration completes, nothing is
    // drawn.
    if (mc.f_91073_ == null || shader == null || bodyShader == null || bloomShader == null) {
      return;
    }
    Finisher40Client.Session[] sessions = Finisher40Client.sessions();
    float partial = event.getPartialTick();
    // Work is skipped unless there are embers or flashes, or at least one session's beam intensity
    // exceeds 0.002; the loop stops at the first session that qualifies.
    boolean any = !Finisher40Fx.EMBERS.isEmpty() || !Finisher40Fx.FLASHES.isEmpty();
    for (Finisher40Client.Session s : sessions) {
      if (any) {
        break;
      }
      any = s.beamIntensity(partial) > 0.002F;
    }
    if (!any) {
      beamLayersDrawn = 0;
      return;
    }

    Camera camera = event.getCamera();
    // Rebuilds the view from the camera pitch and yaw (yaw plus 180 degrees), both converted from
    // degrees to radians, and counts the fallback.
    if (!captured) {
      // No capture this frame: rebuild the view rotation from the camera orientation.
      VIEW.rotationX(camera.m_90589_() * 0.017453292F)
          .rotateY((camera.m_90590_() + 180.0F) * 0.017453292F);
      viewFallbacks++;
    }
    // With shader transparency, copy the translucent target's depth back into the main
    // target so the beam layers depth-test against it.
    if (Minecraft.m_91085_()) {
      RenderTarget translucent = mc.f_91060_.m_109828_();
      if (translucent != null) {
        RenderTarget main = mc.m_91385_();
        main.m_83945_(translucent);
        main.m_83947_(false);
        depthRestores++;
      }
    }
    // Game time in ticks modulo 24000 plus the partial tick, divided by 20 ticks per second. Phase
    // therefore runs in seconds and wraps after 1200 seconds.
    float time = (mc.f_91073_.m_46467_() % 24000L + partial) / 20.0F;
    shader.m_173356_("Phase").m_5985_(time);
    bodyShader.m_173356_("Phase").m_5985_(time);
    bloomShader.m_173356_("Phase").m_5985_(time);

    Vec3 cam = camera.m_90583_();
    camX = cam.f_82479_;
    camY = cam.f_82480_;
    camZ = cam.f_82481_;
    Vector3f left = camera.m_252775_();
    Vector3f up = camera.m_253028_();
    Vector3f look = camera.m_253058_();
    rightX = -left.x();
    rightY = -left.y();
    rightZ = -left.z();
    upX = up.x();
    upY = up.y();
    upZ = up.z();
    lookX = look.x();
    lookY = look.y();
    lookZ = look.z();

    // Pre-multiplied so that the active model-view yields the captured view.
    TO_LOCAL.set(RenderSystem.getModelViewMatrix()).invert().mul(VIEW);

    // From here on, vertices for the three beam render types are collected in this shared buffer
    // source and drawn when each batch is ended.
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    // Reset before prepare runs, because prepare fills the beam pool and the ribbons add to
    // frameBend.
    layers = 0;
    frameBend = 0.0F;
    beamCount = 0;
    // Flares, flashes and embers draw now; the beams are collected and drawn below.
    try {
      VertexConsumer light = buffers.m_6299_(Types.LIGHT);
      for (Finisher40Client.Session s : sessions) {
        AbstractClientPlayer caster = s.caster();
        // Casters that are missing, fail the m_20145_ check or are not suited get no beams or
        // impact flares; flashes and embers below still draw.
        if (caster == null || caster.m_20145_() || !Finisher40ClientLinks.suited(caster)) {
          continue;
        }
        prepare(mc, light, s, caster, partial, time);
      }
      flashes(light, mc.f_91073_, partial);
      embers(light, partial);
    } finally {
      // Ended in finally so the LIGHT batch is submitted even if prepare or a flare throws, which
      // stops vertices from leaking into the next frame's batch.
      buffers.m_109912_(Types.LIGHT);
    }
    // Beam bodies, then their bloom copies.
    if (beamCount > 0) {
      try {
        VertexConsumer body = buffers.m_6299_(Types.BODY);
        for (int bi = 0; bi < beamCount; bi++) {
          Beam b = beams[bi];
          // The body ribbon takes its red from the caller's channel 1.0, green 0.25 and blue from
          // the per-beam BeamLook5 value, so beams with different indices can differ in blue.
          ribbon(body, b, b.half, 1.0F, 0.25F, BeamLook5.blastBlue(bi), b.alpha);
          // The beam is also handed to LaserBeams42 in world coordinates (camera position added
          // back), with width 0.08 times the half width; the last flag is true when no eye flares
          // were drawn.
          LaserBeams42.submit(b.ax + camX, b.ay + camY, b.az + camZ,
              b.ax + b.dirX * b.length + camX, b.ay + b.dirY * b.length + camY,
              b.az + b.dirZ * b.length + camZ, 0.08F * b.half, b.alpha, !b.eyeFlare);
          layers++;
          if (b.eyeFlare) {
            // Flare at the emitting eye.
            eyeFlare(body, b.ax, b.ay, b.az, 0.1875F, 0.1575F, b.alpha * 0.92F, 1.0F);
            eyeFlare(body, b.ax, b.ay, b.az, 0.35999998F, 0.03F, b.alpha * 0.44F, 1.0F);
            eyeFlares++;
          }
        }
      } finally {
        buffers.m_109912_(Types.BODY);
      }
      try {
        VertexConsumer bloom = buffers.m_6299_(Types.BLOOM);
        for (int bi = 0; bi < beamCount; bi++) {
          Beam b = beams[bi];
          // The bloom copy is 1.85 times wider, with green at 1.0 and a per-beam blue from
          // HeatGlow23; alpha is capped at 1.
          ribbon(bloom, b, b.half * BLOOM_SCALE, 1.0F, 1.0F, HeatGlow23.blastBloomBlue(bi),
              Math.min(1.0F, b.alpha));
          layers++;
        }
      } finally {
        buffers.m_109912_(Types.BLOOM);
      }
    }
    // Published only on frames that reach this point; the earlier returns either leave the old
    // values or, in the nothing-to-draw case, zero only beamLayersDrawn.
    beamLayersDrawn = layers;
    lastBend = frameBend;
    lastStage = "AFTER_LEVEL";
    frames++;
  }

  /** Collects one session's two beams and draws their impact flares and sparks. */
  private static void prepare(Minecraft mc, VertexConsumer out, Finisher40Client.Session s,
      AbstractClientPlayer caster, float partial, float time) {
    // Intensity is both the skip test and the alpha of every beam and flare this session draws;
    // below 0.002 the session adds nothing.
    float alpha = s.beamIntensity(partial);
    if (alpha < 0.002F) {
      return;
    }
    Entity target = s.target();
    if (target == null || target.m_213877_()) {
      return;
    }
    // The flag requires the caster to be both the local player and the camera entity, plus the
    // options check; when it is set, captured and held sockets are ignored and no eye flares are
    // drawn.
    boolean firstPerson = caster == mc.f_91074_ && mc.m_91288_() == caster
        && mc.f_91066_.m_92176_().m_90612_();

    // --- origins: the captured eye sockets, else the remembered sockets, else a fallback ---
    Vec3 eye = Finisher40Client.heroEye(caster, partial);
    double lx, ly, lz, rx, ry, rz;
    // Eye origins are chosen in order of preference: a fresh model capture transformed to world
    // space, then held offsets up to 100 ticks old re-added to the current head eye, then a fixed
    // offset from the head eye.
    Finisher40Layers.Cap hc = Finisher40Layers.cap(caster.m_19879_());
    Held held = HELD.get(caster.m_19879_());
    if (!firstPerson && Finisher40Layers.fresh(hc)) {
      Finisher40ClientLinks.eyeAnchor(caster, -1, ANCHOR);
      hc.world(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), LEFT_EYE);
      Finisher40ClientLinks.eyeAnchor(caster, 1, ANCHOR);
      hc.world(ANCHOR.x(), ANCHOR.y(), ANCHOR.z(), RIGHT_EYE);
      lx = LEFT_EYE[0];
      ly = LEFT_EYE[1];
      lz = LEFT_EYE[2];
      rx = RIGHT_EYE[0];
      ry = RIGHT_EYE[1];
      rz = RIGHT_EYE[2];
      // Remember the sockets relative to the eye for frames without a fresh capture.
      if (held == null) {
        held = new Held();
        HELD.put(caster.m_19879_(), held);
      }
      // Storing offsets rather than world positions lets held sockets follow the head when the
      // caster moves between captures.
      held.lx = lx - eye.f_82479_;
      held.ly = ly - eye.f_82480_;
      held.lz = lz - eye.f_82481_;
      held.rx = rx - eye.f_82479_;
      held.ry = ry - eye.f_82480_;
      held.rz = rz - eye.f_82481_;
      held.tick = caster.f_19797_;
      capturedEyesUsed++;
    } else if (!firstPerson && held != null && caster.f_19797_ - held.tick <= HELD_EYE_TICKS) {
      lx = eye.f_82479_ + held.lx;
      ly = eye.f_82480_ + held.ly;
      lz = eye.f_82481_ + held.lz;
      rx = eye.f_82479_ + held.rx;
      ry = eye.f_82480_ + held.ry;
      rz = eye.f_82481_ + held.rz;
      heldEyesUsed++;
    } else {
      // No capture: place the two eyes beside the head eye using the render yaw.
      double sx = Finisher40.rx(s.frameYaw) * 0.14156250655651093;
      double sz = Finisher40.rz(s.frameYaw) * 0.14156250655651093;
      double fx = Finisher40.fx(s.frameYaw) * 0.27;
      double fz = Finisher40.fz(s.frameYaw) * 0.27;
      lx = eye.f_82479_ + fx - sx;
      ly = eye.f_82480_;
      lz = eye.f_82481_ + fz - sz;
      rx = eye.f_82479_ + fx + sx;
      ry = eye.f_82480_;
      rz = eye.f_82481_ + fz + sz;
      fallbackEyesUsed++;
    }

    // --- victim target: the captured model face (the eyes for the pierce), else an entity
    // point ---
    Finisher40Layers.Cap vc = Finisher40Layers.cap(target.m_19879_());
    // The victim's model capture counts as fresh only if it is at most 2 target ticks old.
    boolean vFresh = vc != null && target.f_19797_ - vc.tick <= 2;
    boolean pierceMove = s.move == 2;
    boolean perEye = false;
    double fx;
    double fy;
    double fz;
    double edge;
    if (vFresh) {
      // Pierce aims at the capture's aimY. Choke aims 5% of the model height above eyeY; for a
      // capture 0.5 tall, that is 0.025 above the eye line.
      float aimY = pierceMove ? vc.aimY() : vc.eyeY() + 0.05F * (vc.maxY - vc.minY);
      float k = Finisher40Client.headScale(target);
      // NEAR and FAR are the front (minZ) and back (maxZ) of the captured head at the aim height,
      // scaled by headScale; the shared line aims at the front, and edge is the head depth.
      vc.world(vc.centerX() * k, aimY * k, vc.minZ * k, NEAR);
      fx = NEAR[0];
      fy = NEAR[1];
      fz = NEAR[2];
      vc.world(vc.centerX() * k, aimY * k, vc.maxZ * k, FAR);
      edge = Math.sqrt((FAR[0] - fx) * (FAR[0] - fx)
          + (FAR[1] - fy) * (FAR[1] - fy)
          + (FAR[2] - fz) * (FAR[2] - fz));
      if (pierceMove) {
        // Each eye aims at one of the victim's eyes; the shared line ends between them.
        Finisher40Client.victimEyes(target, vc, NEAR, FAR);
        fx = (NEAR[0] + FAR[0]) * 0.5;
        fy = (NEAR[1] + FAR[1]) * 0.5;
        fz = (NEAR[2] + FAR[2]) * 0.5;
        // The left eye aims at whichever victim eye is closer to it.
        double da = (NEAR[0] - lx) * (NEAR[0] - lx) + (NEAR[1] - ly) * (NEAR[1] - ly)
            + (NEAR[2] - lz) * (NEAR[2] - lz);
        double db = (FAR[0] - lx) * (FAR[0] - lx) + (FAR[1] - ly) * (FAR[1] - ly)
            + (FAR[2] - lz) * (FAR[2] - lz);
        // The left eye takes whichever victim eye is closer to it, and the right eye the other.
        // For example, with squared distances 0.04 to NEAR and 0.09 to FAR, left aims at NEAR;
        // ties go to NEAR.
        double[] tl = da <= db ? NEAR : FAR;
        double[] tr = da <= db ? FAR : NEAR;
        EYE_TARGETS[0][0] = tl[0];
        EYE_TARGETS[0][1] = tl[1];
        EYE_TARGETS[0][2] = tl[2];
        EYE_TARGETS[1][0] = tr[0];
        EYE_TARGETS[1][1] = tr[1];
        EYE_TARGETS[1][2] = tr[2];
        perEye = true;
      }
      victimEyesCaptured++;
    } else {
      // The aim point starts at the target position interpolated by the partial tick; victimFeet
      // can replace it, and entityPoint then maps the result to the final aim point in FAR.
      double tx = Mth.m_14139_(partial, target.f_19854_, target.m_20185_());
      double ty = Mth.m_14139_(partial, target.f_19855_, target.m_20186_());
      double tz = Mth.m_14139_(partial, target.f_19856_, target.m_20189_());
      if (Finisher40Client.victimFeet(s, partial, NEAR)) {
        tx = NEAR[0];
        ty = NEAR[1];
        tz = NEAR[2];
      }
      Finisher40Client.entityPoint(s, target, tx, ty, tz, false, FAR);
      fx = FAR[0];
      fy = FAR[1];
      fz = FAR[2];
      // Without a capture, the exit depth is the target's m_20205_ value capped at 1.0.
      edge = Math.min(1.0, target.m_20205_());
      victimEyesFallback++;
    }
    // The shared line runs from the midpoint between the eyes to the aim point; a line shorter
    // than 0.05 is dropped before normalizing, so no near-zero division occurs.
    double mx = (lx + rx) * 0.5;
    double my = (ly + ry) * 0.5;
    double mz = (lz + rz) * 0.5;
    double dx = fx - mx;
    double dy = fy - my;
    double dz = fz - mz;
    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (distance < 0.05) {
      return;
    }
    dx /= distance;
    dy /= distance;
    dz /= distance;
    // While holding, the pose is recorded; once released, the recorded pose is replayed.
    boolean holding = s.holding();
    // frozen means the hold has ended after a pose was recorded; the replayed values then override
    // the live direction, distance and edge, so the beam stays where it was at release.
    boolean frozen = !holding && s.frozen;
    if (frozen) {
      dx = s.frozenMid[0];
      dy = s.frozenMid[1];
      dz = s.frozenMid[2];
      distance = s.frozenMid[3];
      edge = s.frozenMid[4];
    } else if (holding) {
      s.frozenMid[0] = dx;
      s.frozenMid[1] = dy;
      s.frozenMid[2] = dz;
      s.frozenMid[3] = distance;
      s.frozenMid[4] = edge;
    }

    // A through beam is a pierce whose session outcome is 0; only those continue past the head.
    boolean through = pierceMove && s.outcome == 0;
    float age = s.fireAge(partial);
    // The beam grows to the face over 1.5 s; a through beam then extends past the body.
    float shootFace = age >= 0.0F && s.phase == 4 ? Finisher40.smooth(age / 1.5F) : 1.0F;
    // The pierce extension starts at age 1.5 and eases over the next 2 units, so its input reaches
    // 1 at age 3.5.
    float pierce = through ? Finisher40.smooth((age - 1.5F) / 2.0F) : 0.0F;
    if (through && pierce > 0.0F) {
      throughFrames++;
    }
    // exitAt lies on the shared line where it leaves the back of the head: the face distance plus
    // the head depth.
    double exitAt = distance + edge;

    // While holding, the direction and exit point are written back onto the session for other code
    // to read; beamSeen marks that this has happened.
    if (holding) {
      s.beamDirX = dx;
      s.beamDirY = dy;
      s.beamDirZ = dz;
      s.exitX = mx + dx * exitAt;
      s.exitY = my + dy * exitAt;
      s.exitZ = mz + dz * exitAt;
      s.beamSeen = true;
    }

    // --- one beam per eye, lengths eased in ---
    float half = pierceMove ? PIERCE_HALF : CHOKE_HALF;
    // Unlike shootFace, shoot is not limited to phase 4; it gates the flares, which appear only
    // once it reaches 0.98.
    float shoot = age >= 0.0F ? Finisher40.smooth(age / 1.5F) : 1.0F;
    // Flare sizes are scaled by a time-varying factor of 1 plus 0.07 times an m_14031_ term of
    // time times 43.
    float flicker = 1.0F + 0.07F * Mth.m_14031_(time * 43.0F);
    Beam first = null;
    int drawn = 0;
    for (int i = 0; i < 2; i++) {
      double sx = i == 0 ? lx : rx;
      double sy = i == 0 ? ly : ry;
      double sz = i == 0 ? lz : rz;
      double bdx = dx;
      double bdy = dy;
      double bdz = dz;
      double face = distance;
      double blockAt = -1.0;
      // Each eye has its own seven-slot record: direction x, y, z, face distance, exit distance,
      // length and block distance (-1 for none).
      double[] keep = s.frozenBeam[i];
      double exit;
      double length;
      // A frozen beam replays its stored record unchanged, so a block placed or removed after
      // release does not change it.
      if (frozen) {
        bdx = keep[0];
        bdy = keep[1];
        bdz = keep[2];
        face = keep[3];
        exit = keep[4];
        length = keep[5];
        blockAt = keep[6];
      } else {
        // For pierce, each eye aims straight at its own victim eye; an eye closer than 0.05 to its
        // target is skipped.
        if (perEye) {
          bdx = EYE_TARGETS[i][0] - sx;
          bdy = EYE_TARGETS[i][1] - sy;
          bdz = EYE_TARGETS[i][2] - sz;
          face = Math.sqrt(bdx * bdx + bdy * bdy + bdz * bdz);
          if (face < 0.05) {
            continue;
          }
          bdx /= face;
          bdy /= face;
          bdz /= face;
        }
        // For example, with face 3, edge 0.5 and a block 2 past the exit: exit is 3.5 and blockAt
        // is 5.5, and at full shootFace and pierce the length is 3 + (0.5 + 2) = 5.5, ending on
        // the block.
        exit = face + edge;
        length = face * shootFace;
        if (through) {
          // Past the exit, stop at the first block within reach.
          Vec3 from = new Vec3(sx + bdx * exit, sy + bdy * exit, sz + bdz * exit);
          Vec3 to = from.m_82520_(bdx * EXIT_REACH, bdy * EXIT_REACH, bdz * EXIT_REACH);
          Vec3 hit = Finisher40Fx.blockHit((ClientLevel) target.m_9236_(), from, to, target);
          // Without a hit, the beam runs the full 8 blocks past the exit, and blockAt stays -1 so
          // that no block flare is drawn.
          double reach = hit == null ? EXIT_REACH : hit.m_82554_(from);
          blockAt = hit == null ? -1.0 : exit + reach;
          length = face * shootFace + (edge + reach) * pierce;
        }
        // Recording sets s.frozen, so the first frame after the hold ends replays the last
        // recorded pose.
        if (holding) {
          keep[0] = bdx;
          keep[1] = bdy;
          keep[2] = bdz;
          keep[3] = face;
          keep[4] = exit;
          keep[5] = length;
          keep[6] = blockAt;
          s.frozen = true;
        }
      }
      // Camera-relative coordinates.
      double sx0 = sx - camX;
      double sy0 = sy - camY;
      double sz0 = sz - camZ;
      double bx1 = sx0 + bdx * length;
      double by1 = sy0 + bdy * length;
      double bz1 = sz0 + bdz * length;
      // An eye is dropped only when both ends are behind the near plane; a beam crossing the plane
      // is kept.
      if (behind(sx0, sy0, sz0) && behind(bx1, by1, bz1)) {
        continue; // this eye is behind the camera plane
      }
      // Pool entries are reused, so set must overwrite every field of the entry.
      Beam b = nextBeam();
      b.set(sx0, sy0, sz0, bx1, by1, bz1, half, alpha, !firstPerson);
      if (first == null) {
        first = b;
      } else {
        // Angle between the two eyes' beams.
        lastSplay = (float) Math.toDegrees(
            Math.acos(Mth.m_14008_(first.dirX * b.dirX + first.dirY * b.dirY + first.dirZ * b.dirZ, -1.0, 1.0)));
        if (!frozen) {
          // The expected splay is 0 for the shared line; for pierce, it is the angle between the
          // two eye-to-target lines, comparable with lastSplay.
          lastSplayExpected = perEye ? splayOf(lx, ly, lz, rx, ry, rz) : 0.0F;
        }
      }
      if (perEye && !frozen) {
        // Records how far the drawn beam line passes from its targeted victim eye, both taken
        // relative to the camera.
        lastEyeMiss = (float) lineDistance(b, EYE_TARGETS[i][0] - camX, EYE_TARGETS[i][1] - camY, EYE_TARGETS[i][2] - camZ);
      }
      lastBodyHalf = half;
      lastBeamLength = (float) b.length;
      beamsDrawn++;
      drawn++;
      // Beam pitch in degrees, negative = pointing down.
      if (holding && shoot >= 0.98F) {
        lastAimPitch = (float) Math.toDegrees(Math.asin(Mth.m_14008_(b.dirY, -1.0, 1.0)));
        if (pierceMove) {
          maxAimPitch = Math.max(maxAimPitch, Math.abs(lastAimPitch));
        }
      }
      // Measured only once the extension is fully out during a hold.
      if (through && holding && pierce >= 0.999F) {
        measureThrough(target, b, sx, sy, sz, perEye ? EYE_TARGETS[i] : null, exit, length, blockAt);
      }

      // --- flares once the beam is fully out ---
      if (shoot < 0.98F) {
        continue;
      }
      if (pierceMove) {
        // Entry flare just in front of the hit face.
        double ix = sx0 + bdx * (face - 0.04);
        double iy = sy0 + bdy * (face - 0.04);
        double iz = sz0 + bdz * (face - 0.04);
        float in = (through ? 0.16F : 0.20F) * flicker;
        eyeFlare(out, ix, iy, iz, in, in, alpha * 0.85F, 1.0F);
        impactFlares++;
        // Exit flare where the beam leaves the body.
        if (through && length > exit + 0.05) {
          double ox = sx0 + bdx * (exit + 0.05);
          double oy = sy0 + bdy * (exit + 0.05);
          double oz = sz0 + bdz * (exit + 0.05);
          flare(out, ox, oy, oz, 0.22F * flicker, 0.22F * flicker, alpha * 0.8F, 1.0F);
          flare(out, ox, oy, oz, 0.42F, 0.02F, alpha * 0.4F, 1.0F);
          exitFlares++;
        }
        // Flare and sparks where the beam stops at a block.
        if (blockAt > 0.0 && length >= blockAt - 0.05) {
          double hx = sx0 + bdx * (blockAt - 0.06);
          double hy = sy0 + bdy * (blockAt - 0.06);
          double hz = sz0 + bdz * (blockAt - 0.06);
          flare(out, hx, hy, hz, 0.6F * flicker, 0.6F * flicker, alpha, 1.0F);
          // Each eye seeds its sparks with casterId plus its index, so the two eyes' spark
          // patterns differ.
          sparks(out, s.casterId + i, hx, hy, hz, bdx, bdy, bdz, alpha, age);
          blockHits++;
        }
      }
    }
    lastIntensity = alpha;
    // first is null when both eyes were skipped; the choke flash then stays undrawn even though
    // lastIntensity was updated.
    if (first == null) {
      return;
    }
    if (!pierceMove && shoot >= 0.98F) {
      // Choke hit flash, drawn once per session on the shared line's hit point.
      double cfx = mx + dx * distance - camX - dx * 0.04;
      double cfy = my + dy * distance - camY - dy * 0.04;
      double cfz = mz + dz * distance - camZ - dz * 0.04;
      float burn = s.burn(partial);
      // Core size grows with burn: at burn 0 it is 0.42 times 0.85, or 0.357; at burn 1 it is 0.42
      // times 1.35, or 0.567, each times flicker.
      float sz = 0.42F * (0.85F + 0.5F * burn) * flicker;
      flare(out, cfx, cfy, cfz, sz, sz, alpha, 1.0F);
      flare(out, cfx, cfy, cfz, sz * 1.8F, 0.03F, alpha * 0.5F, 1.0F);
      // Soft halo that grows with the burn.
      flare(out, cfx, cfy, cfz, 0.55F + 0.35F * burn, 0.6F + 0.35F * burn,
          alpha * (0.18F + 0.3F * burn), 1.0F);
      if (burn > 0.02F) {
        flare(out, cfx, cfy, cfz, 0.3F + 0.25F * burn, 0.3F + 0.25F * burn,
            alpha * 0.55F * burn, 0.0F);
      }
      // The choke sparks use the shared line's direction and the caster id alone as the seed.
      sparks(out, s.casterId, cfx, cfy, cfz, dx, dy, dz, alpha, age);
      impactFlares++;
      lastBurn = burn;
      maxBurn = Math.max(maxBurn, burn);
    }
  }

  /**
   * Records measurements of a fully extended through beam. {@code eye} is the targeted
   * victim eye, or null when the beams follow the shared line.
   */
  private static void measureThrough(Entity target, Beam b, double sx, double sy, double sz,
      double[] eye, double exit, double length, double blockAt) {
    // Pitch comes from the asin of the unit direction's y component; positive means upward.
    throughMeasures++;
    double pitch = Math.toDegrees(Math.asin(Mth.m_14008_(b.dirY, -1.0, 1.0)));
    lastBeamPitch = (float) pitch;
    maxBeamPitch = Math.max(maxBeamPitch, (float) Math.abs(pitch));
    if (eye != null) {
      // Angle between the beam and the line from its origin to the targeted eye.
      double ex = eye[0] - sx;
      double ey = eye[1] - sy;
      double ez = eye[2] - sz;
      double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
      if (el > 1.0E-4) {
        double cos = (ex * b.dirX + ey * b.dirY + ez * b.dirZ) / el;
        lastLineAngle = (float) Math.toDegrees(Math.acos(Mth.m_14008_(cos, -1.0, 1.0)));
        maxLineAngle = Math.max(maxLineAngle, lastLineAngle);
        lastEyeLinePitch = (float) Math.toDegrees(Math.asin(Mth.m_14008_(ey / el, -1.0, 1.0)));
      }
    }
    double endX = sx + b.dirX * length;
    double endY = sy + b.dirY * length;
    double endZ = sz + b.dirZ * length;
    // sx, sy, sz are world coordinates, so lastBeamStart and lastBeamEnd are world positions, not
    // camera-relative ones.
    lastBeamEnd = new double[] { endX, endY, endZ };
    lastBeamStart = new double[] { sx, sy, sz };
    // lastBehind is how far the beam reaches past the exit point: at full extension without a
    // block hit, edge plus 8.
    lastBehind = (float) (length - exit);
    minBehind = Math.min(minBehind, lastBehind);
    lastBeamBlocked = blockAt > 0.0;
    // The end height is measured against the target's current m_20186_ value, not an interpolated
    // one.
    lastEndHeight = (float) (endY - target.m_20186_());
    minEndHeight = Math.min(minEndHeight, lastEndHeight);
  }

  /** Perpendicular distance from a relative point to a beam's infinite line. */
  private static double lineDistance(Beam b, double px, double py, double pz) {
    double qx = px - b.ax;
    double qy = py - b.ay;
    double qz = pz - b.az;
    // Projects the offset onto the unit direction and removes that part; the remainder is
    // perpendicular to the infinite line, so points beyond the beam ends still give a finite
    // distance.
    double along = qx * b.dirX + qy * b.dirY + qz * b.dirZ;
    qx -= b.dirX * along;
    qy -= b.dirY * along;
    qz -= b.dirZ * along;
    return Math.sqrt(qx * qx + qy * qy + qz * qz);
  }

  /** Angle in degrees between the lines from each eye to its target. */
  private static float splayOf(double lx, double ly, double lz, double rx, double ry, double rz) {
    // Reads EYE_TARGETS, which must already be filled for this session's pierce; a zero-length
    // line gives 0 instead of NaN.
    double ax = EYE_TARGETS[0][0] - lx;
    double ay = EYE_TARGETS[0][1] - ly;
    double az = EYE_TARGETS[0][2] - lz;
    double bx = EYE_TARGETS[1][0] - rx;
    double by = EYE_TARGETS[1][1] - ry;
    double bz = EYE_TARGETS[1][2] - rz;
    double la = Math.sqrt(ax * ax + ay * ay + az * az);
    double lb = Math.sqrt(bx * bx + by * by + bz * bz);
    if (la < 1.0E-6 || lb < 1.0E-6) {
      return 0.0F;
    }
    return (float) Math.toDegrees(
        Math.acos(Mth.m_14008_((ax * bx + ay * by + az * bz) / (la * lb), -1.0, 1.0)));
  }

  /** Expanding, fading flash bursts from {@link Finisher40Fx#FLASHES}. */
  private static void flashes(VertexConsumer out, ClientLevel level, float partial) {
    if (Finisher40Fx.FLASHES.isEmpty()) {
      return;
    }
    // Flash timing uses game ticks plus the partial tick, so f.start() and f.length() are in
    // ticks.
    double now = (double) level.m_46467_() + partial;
    for (Finisher40Fx.Flash f : Finisher40Fx.FLASHES) {
      // Only flashes with progress u in [0, 1) are drawn; flashes that have not started yet or
      // have finished are skipped but not removed.
      double u = (now - f.start()) / f.length();
      if (u < 0.0 || u >= 1.0) {
        continue;
      }
      // Brightness falls quadratically while size grows from 0.6 to 1.2 times the base. For
      // example, at u = 0.5, k is 0.25 and size is 0.9 times the base.
      float k = (float) ((1.0 - u) * (1.0 - u));
      float size = f.size() * (0.6F + 0.6F * (float) u);
      double x = f.x() - camX;
      double y = f.y() - camY;
      double z = f.z() - camZ;
      // The outer quad takes red 0 and the inner 0.6-size quad takes red 1.
      flare(out, x, y, z, size, size, Math.min(1.0F, k * 1.1F), 0.0F);
      flare(out, x, y, z, size * 0.6F, size * 0.6F, k, 1.0F);
      // Burst flashes add a wide, thin streak 1.6 times the size across and 0.05 times the base
      // size high.
      if (f.burst()) {
        flare(out, x, y, z, size * 1.6F, 0.05F * f.size(), k * 0.6F, 1.0F);
      }
      flashFrames++;
    }
  }

  /** Ember motes from {@link Finisher40Fx#EMBERS}. */
  private static void embers(VertexConsumer out, float partial) {
    for (Finisher40Fx.Ember e : Finisher40Fx.EMBERS) {
      float a = e.alpha(partial);
      if (a <= 0.01F) {
        continue;
      }
      // Ember quads are drawn at 2.2 times the ember size, at the position interpolated by the
      // partial tick.
      float k = 2.2F;
      double x = Mth.m_14139_(partial, e.xo, e.x) - camX;
      double y = Mth.m_14139_(partial, e.yo, e.y) - camY;
      double z = Mth.m_14139_(partial, e.zo, e.z) - camZ;
      // Embers with hue below 0.25 get red 1, the others red 0.
      flare(out, x, y, z, e.size * k, e.size * k, a, e.hue < 0.25F ? 1.0F : 0.0F);
      emberQuads++;
    }
  }

  /**
   * Eight looping spark streaks at a hit point, thrown back against the beam direction with
   * a seeded random spread and pulled down by gravity.
   */
  private static void sparks(VertexConsumer out, int seed, double px, double py, double pz,
      double dx, double dy, double dz, float alpha, float age) {
    if (age < 0.0F) {
      return;
    }
    for (int i = 0; i < 8; i++) {
      // Periods of 6 to 9 age units, from i & 3, and a hashed phase offset keep the eight streaks
      // from looping together.
      float period = 6.0F + (i & 3);
      float phase = (age + hash(seed, i, 0, 0) * period) / period;
      // The cycle number changes on each loop and enters the hash, so every loop throws the spark
      // in a new random direction.
      int cycle = (int) Math.floor(phase);
      float u = phase - cycle;
      // Reversed beam direction plus a per-cycle random offset.
      double vx = -dx * 0.6 + (hash(seed, i, cycle, 1) * 2.0F - 1.0F) * 0.8;
      // The vertical term spans -0.32 to 0.96, so sparks lean upward; the horizontal terms span
      // -0.8 to 0.8.
      double vy = -dy * 0.6 + (hash(seed, i, cycle, 2) * 1.6F - 0.4F) * 0.8;
      double vz = -dz * 0.6 + (hash(seed, i, cycle, 3) * 2.0F - 1.0F) * 0.8;
      double vl = Math.max(0.001, Math.sqrt(vx * vx + vy * vy + vz * vz));
      // Dividing by the velocity length gives every spark a speed of 0.5 to 1.1 per unit of u,
      // whatever its direction.
      double speed = (0.5 + 0.6 * hash(seed, i, cycle, 4)) / vl;
      // The tail trails the head by 0.12 in u, clamped at the hit point, so each streak starts as
      // a short dash from there.
      float u0 = Math.max(0.0F, u - 0.12F);
      double ax = px + vx * speed * u0;
      // The 0.6 u² term pulls both ends downward along a parabola.
      double ay = py + vy * speed * u0 - 0.6 * u0 * u0;
      double az = pz + vz * speed * u0;
      double bx = px + vx * speed * u;
      double by = py + vy * speed * u - 0.6 * u * u;
      double bz = pz + vz * speed * u;
      // Alpha fades with (1 - u)²; at u = 0.5, it is 0.225 times alpha.
      float a = alpha * (1.0F - u) * (1.0F - u) * 0.9F;
      if (a > 0.01F) {
        streak(out, ax, ay, az, bx, by, bz, 0.018F, a);
      }
    }
  }

  /**
   * Mixes the four integers with multiply and shift steps and returns the low 24 bits divided by
   * 2^24, a value in [0, 1); equal inputs always give equal outputs.
   */
  private static float hash(int seed, int i, int cycle, int k) {
    int h = seed * 668265261 + i * 374761393 + cycle * 1640531527 + k * 1013904242;
    h ^= h >>> 15;
    h *= 739982445;
    h ^= h >>> 12;
    h *= 695872825;
    h ^= h >>> 15;
    return (h & 0xFFFFFF) / 16777216.0F;
  }

  /**
   * Takes a camera-relative point; points less than 0.05 in front of the camera also count as
   * behind.
   */
  private static boolean behind(double x, double y, double z) {
    return x * lookX + y * lookY + z * lookZ < 0.05;
  }

  private static Beam nextBeam() {
    if (beamCount == beams.length) {
      // Grows by doubling, with a minimum of 4 (0, 4, 8, 16); every new slot gets a Beam right
      // away so returned entries are never null.
      Beam[] grown = new Beam[Math.max(4, beams.length * 2)];
      System.arraycopy(beams, 0, grown, 0, beams.length);
      for (int i = beams.length; i < grown.length; i++) {
        grown[i] = new Beam();
      }
      beams = grown;
    }
    return beams[beamCount++];
  }

  /** Camera-facing ribbon; the frame bend is the max perpendicular distance from the line. */
  private static void ribbon(VertexConsumer out, Beam b, float half, float r, float g, float bl,
      float alpha) {
    // The negated comparisons also reject NaN lengths and alphas.
    if (!(b.length > 0.001) || !(alpha > 0.001F)) {
      return;
    }
    double wx = b.sideX * half;
    double wy = b.sideY * half;
    double wz = b.sideZ * half;
    // One segment per 1.5 blocks, from 1 to 16. For example, length 10 gives ceil(6.67) = 7
    // segments, and length 30 would give 20 but is capped at 16.
    int n = Math.max(1, Math.min(MAX_SEGMENTS, (int) Math.ceil(b.length / 1.5)));
    for (int j = 0; j < n; j++) {
      double s0 = b.length * j / n;
      double s1 = b.length * (j + 1) / n;
      double px0 = b.ax + b.dirX * s0;
      double py0 = b.ay + b.dirY * s0;
      double pz0 = b.az + b.dirZ * s0;
      double px1 = b.ax + b.dirX * s1;
      double py1 = b.ay + b.dirY * s1;
      double pz1 = b.az + b.dirZ * s1;
      // Texture u is the distance along the beam in blocks and v runs 0 to 1 across the width, so
      // the shaders can pattern along the beam's length.
      put(out, px0 + wx, py0 + wy, pz0 + wz).m_85950_(r, g, bl, alpha).m_7421_((float) s0, 0.0F).m_5752_();
      put(out, px0 - wx, py0 - wy, pz0 - wz).m_85950_(r, g, bl, alpha).m_7421_((float) s0, 1.0F).m_5752_();
      put(out, px1 - wx, py1 - wy, pz1 - wz).m_85950_(r, g, bl, alpha).m_7421_((float) s1, 1.0F).m_5752_();
      put(out, px1 + wx, py1 + wy, pz1 + wz).m_85950_(r, g, bl, alpha).m_7421_((float) s1, 0.0F).m_5752_();
      // Measures how far this segment's end lies off the beam line and keeps the frame's maximum
      // in frameBend.
      double qx = px1 - b.ax;
      double qy = py1 - b.ay;
      double qz = pz1 - b.az;
      double along = qx * b.dirX + qy * b.dirY + qz * b.dirZ;
      qx -= b.dirX * along;
      qy -= b.dirY * along;
      qz -= b.dirZ * along;
      frameBend = Math.max(frameBend, (float) Math.sqrt(qx * qx + qy * qy + qz * qz));
    }
  }

  /**
   * Narrows to float only after the camera-relative subtraction, so the precision loss is limited
   * to distances near the camera.
   */
  private static VertexConsumer put(VertexConsumer out, double x, double y, double z) {
    TO_LOCAL.transformPosition((float) x, (float) y, (float) z, VTX);
    return out.m_5483_(VTX.x, VTX.y, VTX.z);
  }

  /**
   * A flare pulled slightly toward the camera (by a tenth of its distance, at most 0.15
   * blocks) and shrunk to match, so it draws in front of the surface it sits on.
   */
  private static void eyeFlare(VertexConsumer out, double x, double y, double z, float w, float h,
      float alpha, float red) {
    double d = Math.sqrt(x * x + y * y + z * z);
    if (d < 1.0E-4) {
      flare(out, x, y, z, w, h, alpha, red);
      return;
    }
    // Pull is a tenth of the distance, at most 0.15; scaling both position and size by k keeps the
    // flare's on-screen size unchanged. For example, at d = 1, pull is 0.1 and k is 0.9; at d = 5,
    // pull is 0.15 and k is 0.97.
    double pull = Math.min(0.15, 0.1 * d);
    double k = (d - pull) / d;
    lastEyeFlarePull = (float) pull;
    eyeFlarePulls++;
    flare(out, x * k, y * k, z * k, (float) (w * k), (float) (h * k), alpha, red);
  }

  /** A screen-facing quad at a camera-relative centre. */
  private static void flare(VertexConsumer out, double cx, double cy, double cz, float w, float h,
      float alpha, float red) {
    // The negated comparison also rejects NaN alpha.
    if (!(alpha > 0.002F)) {
      return;
    }
    // w and h are half extents along the camera right and up axes, so the quad spans 2w by 2h.
    double xx = rightX * w;
    double xy = rightY * w;
    double xz = rightZ * w;
    double yx = upX * h;
    double yy = upY * h;
    double yz = upZ * h;
    // Corners carry u of -1 and -2 with v 0 and 1; the color has only the caller's red channel,
    // with green and blue at 0.
    put(out, cx - xx + yx, cy - xy + yy, cz - xz + yz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-1.0F, 0.0F).m_5752_();
    put(out, cx - xx - yx, cy - xy - yy, cz - xz - yz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-1.0F, 1.0F).m_5752_();
    put(out, cx + xx - yx, cy + xy - yy, cz + xz - yz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-2.0F, 1.0F).m_5752_();
    put(out, cx + xx + yx, cy + xy + yy, cz + xz + yz).m_85950_(red, 0.0F, 0.0F, alpha).m_7421_(-2.0F, 0.0F).m_5752_();
  }

  /** A thin camera-facing quad between two camera-relative points. */
  private static void streak(VertexConsumer out, double ax, double ay, double az, double bx,
      double by, double bz, float half, float alpha) {
    double dx = bx - ax;
    double dy = by - ay;
    double dz = bz - az;
    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Streaks shorter than 1e-4, or pointing straight at the camera, are skipped because no width
    // axis can be built.
    if (len < 1.0E-4) {
      return;
    }
    // Width axis: perpendicular to the streak and to the direction toward the camera.
    double tx = -(ax + bx) * 0.5;
    double ty = -(ay + by) * 0.5;
    double tz = -(az + bz) * 0.5;
    double wx = dy * tz - dz * ty;
    double wy = dz * tx - dx * tz;
    double wz = dx * ty - dy * tx;
    double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
    if (wl < 1.0E-9) {
      return;
    }
    wx = wx / wl * half;
    wy = wy / wl * half;
    wz = wz / wl * half;
    // Streak vertices are colored red 1, green 1, blue 0, with the texture coordinates spanning 0
    // to 1 along and across.
    put(out, ax + wx, ay + wy, az + wz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(0.0F, 0.0F).m_5752_();
    put(out, ax - wx, ay - wy, az - wz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(0.0F, 1.0F).m_5752_();
    put(out, bx - wx, by - wy, bz - wz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(1.0F, 1.0F).m_5752_();
    put(out, bx + wx, by + wy, bz + wz).m_85950_(1.0F, 1.0F, 0.0F, alpha).m_7421_(1.0F, 0.0F).m_5752_();
  }

  /**
   * Draws every debris chunk as a textured, rotating, shrinking cube, batching consecutive
   * chunks that share a texture.
   */
  private static void chunks(RenderLevelStageEvent event) {
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null) {
      return;
    }
    float partial = event.getPartialTick();
    Vec3 cam = event.getCamera().m_90583_();
    // Pre-multiplied so that the active model-view yields the stage's pose.
    Matrix4f m = new Matrix4f(RenderSystem.getModelViewMatrix()).invert()
        .mul(event.getPoseStack().m_85850_().m_252922_());
    // Inverse-transpose of the position matrix, so normals stay perpendicular under its transform.
    Matrix3f n = new Matrix3f(m).invert().transpose();
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    // Chunks are batched by texture reference; the buffer is switched and the previous batch ended
    // only when the reference changes, so unsorted chunks with alternating textures create more
    // batches.
    ResourceLocation current = null;
    VertexConsumer out = null;
    int drawn = 0;
    try {
      for (Finisher40Fx.Chunk c : Finisher40Fx.CHUNKS) {
        float scale = c.scale(partial);
        if (scale <= 0.01F || c.texture == null) {
          continue;
        }
        if (c.texture != current) {
          if (current != null) {
            buffers.m_109912_(RenderType.m_110458_(current));
          }
          current = c.texture;
          out = buffers.m_6299_(RenderType.m_110458_(current));
        }
        double x = Mth.m_14139_(partial, c.xo, c.x);
        double y = Mth.m_14139_(partial, c.yo, c.y);
        double z = Mth.m_14139_(partial, c.zo, c.z);
        // Light is sampled at the block holding the chunk's interpolated centre.
        int light = LevelRenderer.m_109541_(level, BlockPos.m_274561_(x, y, z));
        // The rotation is slerped from the previous to the current orientation by the partial
        // tick.
        Quaternionf q = new Quaternionf(c.rotO).slerp(c.rot, partial);
        // The half extent is half the chunk size times its shrinking scale; chunks with scale at
        // or below 0.01, or without a texture, were skipped above.
        cube(out, m, n, x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_, c.size * 0.5F * scale, q,
            c.u0, c.v0, c.u1, c.v1, light);
        drawn++;
      }
    } finally {
      // Ends only the batch still open; earlier batches were ended when the texture changed.
      if (current != null) {
        buffers.m_109912_(RenderType.m_110458_(current));
      }
    }
    chunksDrawn = drawn;
    chunkFrames++;
  }

  /** Face normals of a unit cube. */
  private static final float[][] FACES = {
      {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

  private static void cube(VertexConsumer out, Matrix4f m, Matrix3f n, double x, double y,
      double z, float h, Quaternionf q, float u0, float v0, float u1, float v1, int light) {
    for (float[] f : FACES) {
      float ax, ay, az, bx, by, bz;
      // Each face gets two tangent axes lying in its plane: X and Z for top and bottom, Z and Y
      // for the side faces along X, and X and Y for the front and back faces along Z.
      if (f[1] != 0.0F) {
        ax = 1.0F;
        ay = 0.0F;
        az = 0.0F;
        bx = 0.0F;
        by = 0.0F;
        bz = 1.0F;
      } else if (f[0] != 0.0F) {
        ax = 0.0F;
        ay = 0.0F;
        az = 1.0F;
        bx = 0.0F;
        by = 1.0F;
        bz = 0.0F;
      } else {
        ax = 1.0F;
        ay = 0.0F;
        az = 0.0F;
        bx = 0.0F;
        by = 1.0F;
        bz = 0.0F;
      }
      // The face normal is rotated by the chunk's orientation and then mapped through the normal
      // matrix.
      NRM.set(f[0], f[1], f[2]).rotate(q);
      float nx = NRM.x();
      float ny = NRM.y();
      float nz = NRM.z();
      n.transform(NRM.set(nx, ny, nz));
      float tnx = NRM.x();
      float tny = NRM.y();
      float tnz = NRM.z();
      // Four corners in the order (-1,-1), (1,-1), (1,1), (-1,1), with texture corners u0v1, u1v1,
      // u1v0 and u0v0, so the texture region covers each face once.
      corner(out, m, q, x, y, z, h, f, ax, ay, az, bx, by, bz, -1, -1, u0, v1, light, tnx, tny, tnz);
      corner(out, m, q, x, y, z, h, f, ax, ay, az, bx, by, bz, 1, -1, u1, v1, light, tnx, tny, tnz);
      corner(out, m, q, x, y, z, h, f, ax, ay, az, bx, by, bz, 1, 1, u1, v0, light, tnx, tny, tnz);
      corner(out, m, q, x, y, z, h, f, ax, ay, az, bx, by, bz, -1, 1, u0, v0, light, tnx, tny, tnz);
    }
  }

  private static void corner(VertexConsumer out, Matrix4f m, Quaternionf q, double x, double y,
      double z, float h, float[] f, float ax, float ay, float az, float bx, float by, float bz,
      int sa, int sb, float u, float v, int light, float nx, float ny, float nz) {
    // The corner is the face normal plus the signed tangents, scaled by the half extent and
    // rotated. For example, the top face's (-1,-1) corner is (-1, 1, -1) times h.
    VTX.set(f[0] + ax * sa + bx * sb, f[1] + ay * sa + by * sb, f[2] + az * sa + bz * sb).mul(h).rotate(q);
    // Add the camera-relative centre in double precision before narrowing to float.
    float px = (float) (x + VTX.x());
    float py = (float) (y + VTX.y());
    float pz = (float) (z + VTX.z());
    // The vertex uses white color, the default overlay, the sampled light and the transformed
    // normal.
    m.transformPosition(px, py, pz, VTX);
    out.m_5954_(VTX.x(), VTX.y(), VTX.z(), 1.0F, 1.0F, 1.0F, 1.0F, u, v, OverlayTexture.f_118083_, light, nx, ny, nz);
  }

  /**
   * Registered on the mod event bus, separate from the per-frame Forge bus subscriber above,
   * because shader registration is a mod-bus event.
   */
  @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class FinisherShaderSetup {
    private FinisherShaderSetup() {}

    @SubscribeEvent
    public static void finisherShaders(RegisterShadersEvent event) throws IOException {
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
          new ResourceLocation("brivilia", SHADER_NAME), DefaultVertexFormat.f_85818_), loaded -> {
        // shadersReady is set only by the first shader's callback; drawing still checks all three
        // fields for null.
        shader = loaded;
        shadersReady = true;
      });
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
          new ResourceLocation("brivilia", BODY_SHADER_NAME), DefaultVertexFormat.f_85818_),
          loaded -> bodyShader = loaded);
      event.registerShader(new ShaderInstance(event.getResourceProvider(),
          new ResourceLocation("brivilia", BLOOM_SHADER_NAME), DefaultVertexFormat.f_85818_),
          loaded -> bloomShader = loaded);
    }
  }

  /** Render types for the beam layers; LIGHT and BLOOM blend additively. */
  private static final class Types extends RenderType {
    /**
     * Extends RenderType only to reach its protected state shards and factory method; it is never
     * constructed.
     */
    private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
        boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
      super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    /**
     * Additive blending: the source color scaled by its alpha is added to the destination, so
     * overlapping flares brighten rather than cover one another.
     */
    private static final RenderStateShard.TransparencyStateShard ADDITIVE =
        new RenderStateShard.TransparencyStateShard("finisher40_additive", () -> {
          RenderSystem.enableBlend();
          RenderSystem.blendFunc(
              GlStateManager.SourceFactor.SRC_ALPHA,
              GlStateManager.DestFactor.ONE);
        }, () -> {
          RenderSystem.disableBlend();
          RenderSystem.defaultBlendFunc();
        });

    /**
     * LIGHT gets a larger initial buffer (16384) than BODY and BLOOM, since it holds the flares,
     * sparks, flashes and embers of every session.
     */
    static final RenderType LIGHT = m_173215_("brivilia_finisher40_light",
        DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 16384, false, false,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
            .m_110685_(ADDITIVE)
            .m_110661_(f_110110_)
            .m_110663_(f_110113_)
            .m_110687_(f_110115_)
            .m_110691_(false));

    /**
     * BODY shares the other two types' shards but uses the f_110139_ transparency shard instead of
     * additive blending.
     */
    static final RenderType BODY = m_173215_("brivilia_finisher40_body",
        DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 4096, false, false,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(() -> bodyShader))
            .m_110685_(f_110139_)
            .m_110661_(f_110110_)
            .m_110663_(f_110113_)
            .m_110687_(f_110115_)
            .m_110691_(false));

    static final RenderType BLOOM = m_173215_("brivilia_finisher40_bloom",
        DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 4096, false, false,
        RenderType.CompositeState.m_110628_()
            .m_173292_(new RenderStateShard.ShaderStateShard(() -> bloomShader))
            .m_110685_(ADDITIVE)
            .m_110661_(f_110110_)
            .m_110663_(f_110113_)
            .m_110687_(f_110115_)
            .m_110691_(false));
  }
}
