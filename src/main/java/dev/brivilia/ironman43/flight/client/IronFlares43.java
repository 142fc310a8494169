/*
 * Runs the client side of flare countermeasures. Key and mouse events set press flags, and the
 * client tick turns them into a request to the server. The server's reply comes in through accept,
 * which either opens a Burst or starts the cooldown toast. Each tick, step fires the burst's two
 * salvos from launch ports that PortLayer captures from the arm pose during player rendering. Step
 * also advances every flare and its trail, and the render, HUD and cooldown hooks read the shared
 * static BURSTS, PORTS and toast fields.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.brivilia.client.ExtraClient24;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.flight.IronFall43;
import dev.brivilia.ironman43.flight.IronFallNet43;
import dev.brivilia.ironman43.flight.IronFlight43;
import dev.brivilia.ironman43.sound.IronSoundEvents43;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Flares, all client: the launch key, bursts of flares with their smoke trails, launch flashes and
 * crackle, the cooldown toast, and a player layer that captures the launch ports on the arms.
 *
 * The smoke is tinted by the light where it sits, so a trail in the dark stays dark.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronFlares43 {
  private IronFlares43() {}

  /** Press edges seen since the last tick: the flare binding and the Y key. */
  private static boolean zEdge, yEdge;
  /**
   * Binding state at the previous tick, so that a hold which starts between ticks still counts
   * once as a fresh press.
   */
  private static boolean lastZ;

  /**
   * Trail length in recorded positions. Each tick of a live flare pushes one, so a trail spans at
   * most the last 44 ticks.
   */
  static final int TRAIL = 44;
  static final float[] CORE  = {1.00f, 0.98f, 0.95f};
  static final float[] HALO  = {1.00f, 0.55f, 0.42f};
  static final float[] PINK  = {1.00f, 0.72f, 0.82f};
  static final float[] SMOKE = {0.90f, 0.90f, 0.92f};

  /**
   * One live flare, plus its trail as three parallel coordinate arrays with the newest entry at
   * index 0. The field tn counts how many entries are filled, up to TRAIL.
   */
  static final class F {
    final IronFall43.Flare f;
    final double[] tx = new double[TRAIL], ty = new double[TRAIL], tz = new double[TRAIL];
    int tn;
    final int seed;

    F(IronFall43.Flare f, int seed) {
      this.f = f;
      this.seed = seed;
    }
  }

  /**
   * The client state of one flare burst per entity id. It fires two salvos, sets nextAt to five
   * ticks after each one, and keeps the flares, the short-lived launch flashes and the last
   * crackle tick.
   */
  static final class Burst {
    final int id;
    final long seed;
    final boolean prone;
    int salvos;
    long nextAt;
    final List<F> flares = new ArrayList<>();
    final List<double[]> flashes = new ArrayList<>(); // x,y,z,bornAt
    /**
     * Long.MIN_VALUE means no crackle has played yet, so the first tick with a live flare plays
     * one immediately.
     */
    long lastCrackle = Long.MIN_VALUE;

    Burst(int id, long seed, boolean prone, long now) {
      this.id = id;
      this.seed = seed;
      this.prone = prone;
      // Two salvos per burst. Step derives the salvo index as 2 - salvos, which gives 0 and then
      // 1.
      this.salvos = 2;
      this.nextAt = now;
    }
  }

  /**
   * Keyed by entity id. A new burst for an id replaces the old one, and every entry is dropped on
   * a world change.
   */
  static final Map<Integer, Burst> BURSTS = new HashMap<>();

  /** Launch ports captured from each player's arms while rendering, keyed by entity id. */
  static final Map<Integer, double[]> PORTS = new HashMap<>();

  private static Object world;
  /**
   * Toast start on the IronFlightVis43 clock. Negative infinity keeps the HUD hook silent until
   * the first deny arrives.
   */
  private static double toastAt = Double.NEGATIVE_INFINITY;
  private static float toastLeft;
  /**
   * World tick at which the local player's flares are ready again. Long.MIN_VALUE means no
   * cooldown is known.
   */
  private static long readyAt = Long.MIN_VALUE;

  /**
   * Counters and last values that the code here only increments or overwrites and never reads
   * back.
   */
  public static long keyPresses, asks, bursts, salvosOut, flaresOut, denies, portCaptures,
      framesDrawn, toastFrames;
  public static boolean qaPress;
  public static long yHints;
  public static int lastFlares;
  public static String lastToast = "", lastPort = "";

  @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class IronFlaresSetup43 {
    private IronFlaresSetup43() {}

    public static int layers;

    @SubscribeEvent
    public static void ironFlaresLayers43(EntityRenderersEvent.AddLayers e) {
      // Adds one PortLayer to every player skin renderer that the event returns and counts it in
      // layers. A null renderer is skipped.
      for (String skin : e.getSkins()) {
        PlayerRenderer r = (PlayerRenderer) (Object) e.getSkin(skin);
        if (r == null) {
          continue;
        }
        r.m_115326_(new PortLayer(r));
        layers++;
      }
    }
  }

  static final class PortLayer
      extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Turns the layer's upper-part flag off through IUpperPartHelper. If the cast or the call
     * throws, the exception is swallowed and the layer is still built.
     */
    PortLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> r) {
      super(r);
      try {
        ((IUpperPartHelper) (Object) this).setUpperPart(false);
      } catch (Throwable ignored) {
      }
    }

    /**
     * Captures both launch ports in world space while the player is drawn. It does this only for a
     * deployed player with flight visuals who is flying or already has a burst.
     */
    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buf,
        int packedLight, AbstractClientPlayer p, float limbSwing, float limbAmount, float partialTick,
        float ageInTicks, float netHeadYaw, float headPitch) {
      IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
      if (p.m_20145_() || !IronMan43.deployed(p) || v == null
          || !v.flying && !BURSTS.containsKey(p.m_19879_())) {
        return;
      }
      Minecraft mc = Minecraft.m_91087_();
      // The arm pose lives in view space. Transforming by the inverse entity view matrix and then
      // adding the camera position turns it into absolute world coordinates.
      var inv = IronThrustFx43.entityViewInverse();
      Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
      PlayerModel<AbstractClientPlayer> m = m_117386_();
      // 0-2 right port, 3-5 left port, 6-8 outward direction, 9 the frame
      double[] out = new double[10];
      // Pass 0 is the right arm with x = -2.1/16 and pass 1 is the left arm with x = +2.1/16. Each
      // arm's transform is applied between its own push and pop, so the second arm does not
      // inherit the first.
      for (int s = 0; s < 2; s++) {
        boolean right = s == 0;
        ps.m_85836_();
        (right ? m.f_102813_ : m.f_102814_).m_104299_(ps);
        // the port point out past the outer edge of the arm
        float mx = right ? -1f : 1f;
        Vector3f view = ps.m_85850_().m_252922_().transformPosition(
            new Vector3f(mx * 2.1f / 16f, 0.1375f, 0f));
        Vector3f wv = inv.transformPosition(new Vector3f(view));
        out[s * 3]     = wv.x + cam.f_82479_;
        out[s * 3 + 1] = wv.y + cam.f_82480_;
        out[s * 3 + 2] = wv.z + cam.f_82481_;
        // Only the right arm gives the outward axis. The port code later negates it for the left
        // side.
        if (right) { // outward is the right arm's -X axis, brought into world space
          Vector3f n = inv.transformDirection(
              ps.m_85850_().m_252943_().transform(new Vector3f(-1f, 0f, 0f))).normalize();
          out[6] = n.x;
          out[7] = n.y;
          out[8] = n.z;
        }
        ps.m_85849_();
      }
      // The render frame stamp lets ports() reject a capture that is more than three frames stale.
      out[9] = IronThrustFx43.frame;
      // keyed by entity id
      PORTS.put(p.m_19879_(), out);
      portCaptures++;
      if (p == mc.f_91074_) {
        lastPort = String.format(Locale.ROOT, "%.2f %.2f %.2f / out %.2f %.2f %.2f",
            out[0], out[1], out[2], out[6], out[7], out[8]);
      }
    }
  }

  // ---- input ----

  @SubscribeEvent
  public static void ironFlaresKey43(InputEvent.Key e) {
    Minecraft mc = Minecraft.m_91087_();
    // Only a press action counts, not a release or repeat. It needs a local player and a null
    // f_91080_.
    if (mc.f_91074_ == null || mc.f_91080_ != null || e.getAction() != GLFW.GLFW_PRESS) {
      return;
    }
    // The flags are OR-ed, so several presses between two ticks fold into one press.
    zEdge |= ExtraClient24.SLOW.m_90832_(e.getKey(), e.getScanCode());
    yEdge |= e.getKey() == GLFW.GLFW_KEY_Y;
  }

  @SubscribeEvent
  public static void ironFlaresMouse43(InputEvent.MouseButton.Pre e) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ != null && mc.f_91080_ == null && e.getAction() == GLFW.GLFW_PRESS) {
      zEdge |= ExtraClient24.SLOW.m_90830_(e.getButton());
    }
  }

  // ---- tick ----

  @SubscribeEvent
  public static void ironFlaresTick43(TickEvent.ClientTickEvent e) {
    // Runs once per tick, at the END phase.
    if (e.phase != TickEvent.Phase.END) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    // Any change of level object, including a change to null, drops all bursts and ports, so
    // entity ids from the old level are not reused.
    if (mc.f_91073_ != world) {
      world = mc.f_91073_;
      BURSTS.clear();
      PORTS.clear();
    }
    if (mc.f_91073_ == null) {
      return;
    }
    long now = mc.f_91073_.m_46467_();

    // drive off the binding's live state, so a remap follows
    boolean zKey = ExtraClient24.SLOW.m_90857_();
    // a press is an event edge, a fresh hold of the binding, or a test request
    boolean zPress = zEdge || zKey && !lastZ || qaPress;
    boolean yPress = yEdge;
    lastZ = zKey;
    // The one-shot inputs are cleared every tick, whether or not they led to a request.
    qaPress = false;
    yEdge = false;
    zEdge = false;

    LocalPlayer self = mc.f_91074_;

    if (yPress && self != null && mc.f_91080_ == null && IronMan43.deployed(self)) {
      yHints++;
      self.m_5661_(Component.m_237110_("hud.brivilia.ironman43.flares_moved",
          ExtraClient24.SLOW.m_90863_()), true);
    }

    if (zPress && self != null && self.m_150110_().f_35935_) {
      keyPresses++;
      LocalPlayer p = self;
      // The request is sent only when the player is airborne, a hero, not in a cinematic and has a
      // null f_91080_. A press that fails these checks is still counted in keyPresses.
      if (mc.f_91080_ == null && IronFlight43.hero(p) && p.m_150110_().f_35935_ && !p.m_20096_()
          && !IronCine43.active(p)) {
        // tell the server whether the flight pose is a prone one, which moves the launch ports
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        boolean prone = v != null && (v.state == 7 || v.state == 11 || v.state == 6);
        // The first float carries the prone flag as 1 or 0, and the server echoes it back in
        // accept as f.a().
        IronFallNet43.act(7, prone ? 1f : 0f, 0f);
        asks++;
      }
    }

    Iterator<Map.Entry<Integer, Burst>> it = BURSTS.entrySet().iterator();
    while (it.hasNext()) {
      Burst b = it.next().getValue();
      // A player that is no longer loaded ends its burst if salvos remain or no flares exist.
      // Otherwise its flares keep flying with a null player, and step skips launching for it.
      if (mc.f_91073_.m_6815_(b.id) instanceof AbstractClientPlayer ap) {
        step(mc, ap, b, now);
      } else if (b.salvos > 0 || b.flares.isEmpty()) {
        it.remove();
        continue;
      } else {
        step(mc, null, b, now);
      }
      // A burst is dropped only once both salvos are out and every flare and flash has expired.
      if (b.salvos <= 0 && b.flares.isEmpty() && b.flashes.isEmpty()) {
        it.remove();
      }
    }
    // Every 40 ticks, port captures for entities that no longer resolve in the level are
    // discarded.
    if (now % 40L == 0L) {
      PORTS.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }
  }

  public static void accept(IronFallNet43.Fx f) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) {
      return;
    }
    long now = mc.f_91073_.m_46467_();
    // Kind 3 is a denial. It starts the cooldown toast with f.b() as the starting remaining time
    // and creates no burst.
    if (f.kind() == 3) {
      denies++;
      toastAt = IronFlightVis43.time(0f);
      toastLeft = f.b();
      return;
    }
    // Only f.a() greater than 0.5 counts as prone, which matches the 1 or 0 sent by the tick
    // handler.
    BURSTS.put(f.id(), new Burst(f.id(), f.seed(), f.a() > 0.5f, now));
    bursts++;
    if (mc.f_91074_ != null && f.id() == mc.f_91074_.m_19879_()) {
      // 160 ticks after the burst, so cooldownLeft reports 8.0 right after launch.
      readyAt = now + 160L;
    }
  }

  /** Advance one burst by a tick: launch its next salvo and step every live shot. */
  static void step(Minecraft mc, AbstractClientPlayer p, Burst b, long now) {
    // a salvo every five ticks from the two ports
    if (p != null && b.salvos > 0 && now >= b.nextAt) {
      // Each salvo gets its own seed, b.seed + idx * 7919. The flares in it get (int)(seed +
      // idx*31 + i*17), which varies their flicker and spark timing.
      int idx = 2 - b.salvos;
      Vec3[] p4 = ports(p, b.prone);
      // The local player uses its motion vector. Other players use the difference between the
      // current position and the f_19854_, f_19855_ and f_19856_ fields.
      Vec3 vel = p == mc.f_91074_ ? p.m_20184_()
          : new Vec3(p.m_20185_() - p.f_19854_, p.m_20186_() - p.f_19855_, p.m_20189_() - p.f_19856_);
      IronFall43.Flare[] salvo =
          IronFall43.salvo(p4[0], p4[1], p4[2], p4[3], vel, b.seed + idx * 7919L);
      for (int i = 0; i < salvo.length; i++) {
        F fl = new F(salvo[i], (int) (b.seed + idx * 31 + i * 17));
        // Recording before adding gives each flare its launch point as its first trail entry.
        record(fl);
        b.flares.add(fl);
      }
      for (int s = 0; s < 2; s++) {
        Vec3 pt = p4[s];
        b.flashes.add(new double[] {pt.f_82479_, pt.f_82480_, pt.f_82481_, now});
        // The outward vector is used as is for port 0 and negated for port 1, so each port's three
        // puffs move away from its own side. The puffs also carry half the player's horizontal
        // velocity.
        Vec3 out = p4[2].m_82490_(s == 0 ? 1.0 : -1.0);
        for (int j = 0; j < 3; j++) {
          IronThrustFx43.puff(pt.f_82479_, pt.f_82480_, pt.f_82481_,
              out.f_82479_ * 0.12 + vel.f_82479_ * 0.5, out.f_82480_ * 0.12 + 0.010,
              out.f_82481_ * 0.12 + vel.f_82481_ * 0.5,
              0.22f, 0.05f, 18f, 0.9f, 0.45f);
        }
      }
      // The launch pitch rises by 0.1 for the second salvo, from 1.55 to 1.65. A failure to play
      // either sound is swallowed, and the salvo still counts.
      try {
        mc.m_91106_().m_120367_(new SimpleSoundInstance(IronSoundEvents43.FLARE_LAUNCH,
            SoundSource.PLAYERS, 1.1f, 1.55f + 0.1f * idx, RandomSource.m_216335_(b.seed + idx),
            p.m_20185_(), p.m_20186_() + 0.8, p.m_20189_()));
        mc.m_91106_().m_120367_(new SimpleSoundInstance(IronSoundEvents43.FLARE_BURST,
            SoundSource.PLAYERS, 0.7f, 1.60f, RandomSource.m_216335_(b.seed + 3 + idx),
            p.m_20185_(), p.m_20186_() + 0.8, p.m_20189_()));
      } catch (Throwable ignored) {
      }
      b.salvos--;
      b.nextAt = now + 5L;
      salvosOut++;
      flaresOut += salvo.length;
    }

    // step every flare; track live centroid for crackle placement
    double cx = 0, cy = 0, cz = 0;
    int n = 0;
    Iterator<F> fi = b.flares.iterator();
    while (fi.hasNext()) {
      F fl = fi.next();
      IronFall43.step(fl.f);
      record(fl);
      // A flare is kept for 12 ticks past its life, so its trail can fade out. During that time it
      // is still recorded but does not count toward the centroid or sparks.
      if (fl.f.age > fl.f.life + 12) {
        fi.remove();
        continue;
      }
      if (fl.f.age <= fl.f.life) {
        cx += fl.f.x;
        cy += fl.f.y;
        cz += fl.f.z;
        n++;
        // Sparks fall on every fourth tick per flare. The phase is offset by the flare seed, so
        // the flares do not all spark on the same tick.
        if (((fl.seed + now) & 3) == 0) {
          RandomSource r = RandomSource.m_216335_(fl.seed * 31L + now);
          IronThrustFx43.spark(
              fl.f.x, fl.f.y, fl.f.z,
              fl.f.vx * 0.5 + (r.m_188500_() - 0.5) * 0.12, fl.f.vy * 0.5 - 0.05,
              fl.f.vz * 0.5 + (r.m_188500_() - 0.5) * 0.12,
              5f + r.m_188501_() * 5f, 0.02f);
        }
      }
    }
    // Flashes older than four ticks are dropped.
    b.flashes.removeIf(fh -> now - (long) fh[3] > 4);
    // The crackle plays at most every nine ticks, at the mean position of the live flares. Its
    // pitch cycles through 0.95, 1.03 and 1.11 with the tick modulo 3.
    if (n > 0 && (b.lastCrackle == Long.MIN_VALUE || now - b.lastCrackle >= 9)) {
      b.lastCrackle = now;
      try {
        mc.m_91106_().m_120367_(new SimpleSoundInstance(SoundEvents.f_11934_, SoundSource.PLAYERS,
            0.55f, 0.95f + (now % 3) * 0.08f, RandomSource.m_216335_(now),
            cx / n, cy / n, cz / n));
      } catch (Throwable ignored) {
      }
    }
    // Reports how many of the local player's flares are still within their life.
    if (mc.f_91074_ != null && b.id == mc.f_91074_.m_19879_()) {
      lastFlares = n;
    }
  }

  /** Pushes the flare's position onto the front of its trail; the trail is newest first. */
  static void record(F fl) {
    // The arrays shift by one. The oldest entry falls off the end, and tn stops at TRAIL, so a
    // trail never reads unfilled slots past its count.
    System.arraycopy(fl.tx, 0, fl.tx, 1, TRAIL - 1);
    System.arraycopy(fl.ty, 0, fl.ty, 1, TRAIL - 1);
    System.arraycopy(fl.tz, 0, fl.tz, 1, TRAIL - 1);
    fl.tx[0] = fl.f.x;
    fl.ty[0] = fl.f.y;
    fl.tz[0] = fl.f.z;
    fl.tn = Math.min(TRAIL, fl.tn + 1);
  }

  /** Launch ports: the ones captured from the arms if at most three frames old, otherwise the
      shared body-based estimate. */
  static Vec3[] ports(AbstractClientPlayer p, boolean prone) {
    // The frame difference uses the int stored in slot 9. For example, a capture at frame 100 is
    // used up to frame 103.
    double[] c = PORTS.get(p.m_19879_());
    if (c != null && IronThrustFx43.frame - (int) c[9] <= 3) {
      Vec3 out = new Vec3(c[6], c[7], c[8]);
      // backward: against the motion, or against the facing when nearly still
      Vec3 m = p.m_20184_().m_82556_() > 0.01 ? p.m_20184_().m_82541_().m_82490_(-1.0)
          : Vec3.m_82498_(0f, p.m_146908_()).m_82490_(-1.0);
      // For other players, a position delta of squared length above 0.01 overrides the backward
      // vector taken from their motion.
      if (p != Minecraft.m_91087_().f_91074_) {
        Vec3 vel = new Vec3(p.m_20185_() - p.f_19854_, p.m_20186_() - p.f_19855_,
            p.m_20189_() - p.f_19856_);
        m = vel.m_82556_() > 0.01 ? vel.m_82541_().m_82490_(-1.0) : m;
      }
      return new Vec3[] {new Vec3(c[0], c[1], c[2]), new Vec3(c[3], c[4], c[5]),
          out, m};
    }
    // Used when no capture exists or when the capture is stale.
    return IronFall43.ports(p, prone);
  }

  // ---- render ----

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void ironFlaresDraw43(RenderLevelStageEvent e) {
    // Draws in the AFTER_LEVEL stage only, and does nothing while no burst exists.
    if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || BURSTS.isEmpty()) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91073_ == null) {
      return;
    }
    Camera cam = e.getCamera();
    Vec3 c = cam.m_90583_();
    if (Minecraft.m_91085_()) {
      RenderTarget fb = mc.f_91060_.m_109828_();
      if (fb != null) {
        RenderTarget main = mc.m_91385_();
        main.m_83945_(fb);
        main.m_83947_(false);
      }
    }
    PoseStack ps = new PoseStack();
    // The pose is the shared view matrix translated by the negated camera position, so world
    // coordinates can be given directly to the sprite and ribbon helpers.
    ps.m_85850_().m_252922_().set(IronThrustFx43.VIEW);
    ps.m_85837_(-c.f_82479_, -c.f_82480_, -c.f_82481_);
    Matrix4f pose = ps.m_85850_().m_252922_();
    // The view record holds the camera position, the negated look vector and the up vector, which
    // the IronThrustFx43 helpers read.
    IronThrustFx43.View vi = new IronThrustFx43.View();
    vi.cx = c.f_82479_;
    vi.cy = c.f_82480_;
    vi.cz = c.f_82481_;
    Vector3f lv = cam.m_252775_();
    Vector3f up = cam.m_253028_();
    vi.rx = -lv.x;
    vi.ry = -lv.y;
    vi.rz = -lv.z;
    vi.ux = up.x;
    vi.uy = up.y;
    vi.uz = up.z;

    float partial = e.getPartialTick();
    double t = IronFlightVis43.time(partial);
    MultiBufferSource.BufferSource buf = mc.m_91269_().m_110104_();

    // smoke trails, alpha blended
    VertexConsumer smoke = buf.m_6299_(IronThrustFx43.Types.blend(IronThrustFx43.T_PLUME));
    for (Burst b : BURSTS.values()) {
      for (F fl : b.flares) {
        // tint the smoke by the light where it sits
        float lz = IronThrustFx43.lightAt(mc, fl.f.x, fl.f.y, fl.f.z);
        float[] gc = {SMOKE[0] * lz, SMOKE[1] * lz, SMOKE[2] * lz};
        // Segments are limited by the filled count, the trail length and age + 1.
        int n = Math.min(fl.tn, Math.min(TRAIL, fl.f.age + 1));
        for (int i = 0; i + 1 < n; i++) {
          float s0 = i / (float) TRAIL, s1 = (i + 1) / (float) TRAIL;
          // Width grows from 0.05 to 0.37 along the trail. Alpha falls as 0.34(1-s)², so the
          // midpoint has 0.34 × 0.25 = 0.085. The newest segment is cut to 30%, which gives 0.102.
          float w0 = 0.34f * (1f - s0) * (1f - s0) * (i == 0 ? 0.30f : 1f);
          float w1 = 0.34f * (1f - s1) * (1f - s1);
          // After the flare's life ends, the trail fades over 12 ticks. Six ticks past life gives
          // half alpha.
          float ff = fl.f.age > fl.f.life ? Math.max(0f, 1f - (fl.f.age - fl.f.life) / 12f) : 1f;
          // Older points are raised by 0.004 per step, so the 40th point sits 0.16 higher.
          IronThrustFx43.ribbonBlend(smoke, pose, vi, fl.tx[i], fl.ty[i] + i * 0.004, fl.tz[i],
              fl.tx[i + 1], fl.ty[i + 1] + (i + 1) * 0.004, fl.tz[i + 1],
              0.05f + 0.32f * s0, 0.05f + 0.32f * s1, gc, gc, w0 * ff, w1 * ff,
              s0 * 3f, s1 * 3f);
        }
      }
    }
    // Each batch is ended before the next render type is started, so the blended smoke is finished
    // before the additive layers.
    buf.m_109912_(IronThrustFx43.Types.blend(IronThrustFx43.T_PLUME));

    VertexConsumer glow = buf.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_GLOW));
    for (Burst b : BURSTS.values()) {
      for (F fl : b.flares) {
        if (fl.f.age > fl.f.life) {
          continue;
        }
        // The position is extrapolated by velocity times the partial tick, so the glow moves
        // between ticks. The trail uses the raw recorded points.
        double x = fl.f.x + fl.f.vx * partial;
        double y = fl.f.y + fl.f.vy * partial;
        double z = fl.f.z + fl.f.vz * partial;
        Vec3 pc = new Vec3(x, y, z);
        // The first three ticks are boosted to 1.5. After that the ramp fades over the last 14
        // ticks of life. For example, life 40 at age 33 gives 0.5.
        float ramp = fl.f.age < 3 ? 1.5f : Math.min(1f, (fl.f.life - fl.f.age) / 14f);
        // Three nested sprites, halo, pink and core, share one flicker factor and the near fade.
        float fl2 = 0.75f + 0.25f * IronThrustFx43.flicker(t * 1.7, fl.seed);
        float nf = IronThrustFx43.nearFade(vi, pc);
        IronThrustFx43.sprite(glow, pose, vi, pc, 0.62f * fl2, HALO, 0.55f * ramp * nf, 0f);
        IronThrustFx43.sprite(glow, pose, vi, pc, 0.30f * fl2, PINK, 0.75f * ramp * nf, 0f);
        IronThrustFx43.sprite(glow, pose, vi, pc, 0.12f * fl2, CORE, 1.00f * ramp * nf, 0f);
      }
      for (double[] fh : b.flashes) {
        float age = (float) (t - fh[3]);
        if (age < 0f || age > 4f) {
          continue;
        }
        // Each flash fades out linearly over four time units while it grows. Its core size grows
        // from 0.55 to 1.95 by then.
        float k = 1f - age / 4f;
        Vec3 pc = new Vec3(fh[0], fh[1], fh[2]);
        float nf = IronThrustFx43.nearFade(vi, pc);
        IronThrustFx43.sprite(glow, pose, vi, pc, (0.55f + 0.35f * age), CORE, 0.90f * k * nf, 0f);
        IronThrustFx43.sprite(glow, pose, vi, pc, (1.10f + 0.50f * age), PINK, 0.45f * k * nf, 0f);
      }
    }
    buf.m_109912_(IronThrustFx43.Types.add(IronThrustFx43.T_GLOW));

    VertexConsumer core = buf.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_CORE));
    for (Burst b : BURSTS.values()) {
      for (F fl : b.flares) {
        if (fl.f.age > fl.f.life) {
          continue;
        }
        Vec3 pc = new Vec3(fl.f.x + fl.f.vx * partial, fl.f.y + fl.f.vy * partial,
            fl.f.z + fl.f.vz * partial);
        // The core sprite boost is 1.4, slightly below the glow's 1.5. The last argument spins
        // each flare's core at a phase set by its seed.
        float ramp = fl.f.age < 3 ? 1.4f : Math.min(1f, (fl.f.life - fl.f.age) / 14f);
        IronThrustFx43.sprite(core, pose, vi, pc, 0.09f, CORE,
            ramp * IronThrustFx43.nearFade(vi, pc), (float) (t * 0.3 + fl.seed));
      }
    }
    buf.m_109912_(IronThrustFx43.Types.add(IronThrustFx43.T_CORE));
    framesDrawn++;
  }

  // ---- toast ----

  @SubscribeEvent
  public static void ironFlaresHud43(RenderGuiEvent.Post e) {
    Minecraft mc = Minecraft.m_91087_();
    // Skipped without a local player, or when the f_92062_ option is set.
    if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
      return;
    }
    double now = IronFlightVis43.time(e.getPartialTick());
    float age = (float) (now - toastAt);
    // The toast lasts 34 time units. Alpha rises over the first 3 and falls over the last 6, so
    // age 1.5 and age 31 both give 0.5.
    if (age < 0 || age > 34) {
      return;
    }
    float a = Math.min(Mth.m_14036_(age / 3f, 0f, 1f),
        Mth.m_14036_((34f - age) / 6f, 0f, 1f));
    if (a <= 0.02f) {
      return;
    }
    GuiGraphics g = e.getGuiGraphics();
    int sw = g.m_280182_(), sh = g.m_280206_();
    // The time left counts down from toastLeft at one per 20 units of age and stops at zero.
    float left = Math.max(0f, toastLeft - age / 20f);
    Component msg = Component.m_237110_("hud.brivilia.ironman43.flares_cooldown",
        String.format(Locale.ROOT, "%.1f", left));
    lastToast = msg.getString();
    int tw = mc.f_91062_.m_92852_(msg);
    int pw = tw + 16, ph = 18;
    int x0 = (sw - pw) / 2;
    // The box sits 112 pixels above the bottom and slides up 4 pixels while it fades in.
    int y0 = sh - 112 - (int) (4 * Math.min(1f, age / 3f));
    // The alpha is scaled into the top byte over a fixed RGB value. At full alpha the background
    // is 170, the edge 230 and the text 255.
    int bg = ((int) (a * 170) << 24) | 0x1c1208;
    int edge = ((int) (a * 230) << 24) | 0xffb04a;
    int cyan = ((int) (a * 255) << 24) | 0xfff2de;
    // Three background fills leave the corners uncut, which gives the box rounded ends. Two edge
    // fills draw the top and bottom lines.
    g.m_280509_(x0 + 1, y0, x0 + pw - 1, y0 + ph, bg);
    g.m_280509_(x0, y0 + 1, x0 + 1, y0 + ph - 1, bg);
    g.m_280509_(x0 + pw - 1, y0 + 1, x0 + pw, y0 + ph - 1, bg);
    g.m_280509_(x0 + 1, y0, x0 + pw - 1, y0 + 1, edge);
    g.m_280509_(x0 + 1, y0 + ph - 1, x0 + pw - 1, y0 + ph, edge);
    g.m_280614_(mc.f_91062_, msg, x0 + 8, y0 + 5, cyan, false);
    toastFrames++;
  }

  /**
   * Gives seconds left as remaining ticks divided by 20, never below zero. It returns 0 without a
   * level or before any launch.
   */
  public static float cooldownLeft() {
    Minecraft mc = Minecraft.m_91087_();
    return mc.f_91073_ == null || readyAt == Long.MIN_VALUE ? 0f
        : Math.max(0f, (readyAt - mc.f_91073_.m_46467_()) / 20f);
  }
}
