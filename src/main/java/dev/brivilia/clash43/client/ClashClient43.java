package dev.brivilia.clash43.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.clash43.BeamClash43;
import dev.brivilia.clash43.ClashNet43;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Turns the clash data into feel: the players leaning and trembling at the
 * moment they meet, the sky and ground shaking for everyone nearby, and the
 * loop the beam makes while they hold.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ClashClient43 {

  private ClashClient43 () {}

  /** The clashes this client knows about, by clash id. */
  static final class Clash {
    int id;
    int a, b;
    int kindA, kindB;
    int phase;

    /** Clash age in ticks from the last sync, and when that sync came. */
    int age;
    long syncTick;
    /** The tick this clash is judged to have started on, in this client's
     *  tick count. */
    long startTick;
    /** The tick this clash was seen to end on, or -1. */
    long endTick = -1L;
    /** How this clash ended: 1 or 2, or 0 if it was broken off. */
    int winner;

    float u, uPrev, force;
    float growA = 1.0f, growB = 1.0f;

    /** Where the last sync had the point where it ended. */
    double ex, ey, ez;
    boolean broken;

    /** The last points computed for it, reused while either body is
     *  missing. */
    Vec3 lastA, lastB, lastC;

    /** The sound this clash is keeping, while it's running. */
    Loop loop;
  }

  static final Map<Integer, Clash> ALL = new HashMap<>();

  /** A tick counter of our own, counted on client ticks. */
  static long tick;

  /** Players whose pose stack was pushed this frame, to be popped after
   *  they are rendered. */
  private static final Set<Integer> POSED = new HashSet<>();

  /* Counters for diagnostics. */
  public static long syncs, locksSeen, endsSeen, posed, shakes;
  public static long endsAsked, endsGiven;
  public static long sounds;
  /** The last sync applied, as text. */
  public static String lastSync = "none";

  static final SoundEvent S_LOCK = event("clash43.lock");
  static final SoundEvent S_LOOP = event("clash43.loop");
  static final SoundEvent S_END = event("clash43.end");

  static {
    // This runs when the class first loads, so the asker is in place even if init is never called.
    // init only repeats the same assignment.
    BeamClash43.clientEnd = ClashClient43::end;
  }

  static SoundEvent event (String name) {
    return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
  }

  /** Register the end-point asker; the beam calls it to find where it ends. */
  public static void init () {
    BeamClash43.clientEnd = ClashClient43::end;
  }

  /* ── sync intake ─────────────────────────────────────────────────────── */

  public static void accept (ClashNet43.Sync s) {
    syncs++;
    Clash c = ALL.get(s.id());
    if (c == null) {
      c = new Clash();
      c.id = s.id();
      /* A clash we didn't see start is placed as if it had. */
      c.startTick = tick - s.age();
      // Both ends are set to the same value so the first frames do not interpolate in from 0.
      c.u = c.uPrev = s.u();
      ALL.put(c.id, c);
      if (s.phase() == ClashNet43.LOCKED) locksSeen++;
    } else {
      c.uPrev = c.u;
      c.u = s.u();
    }
    c.a = s.a();
    c.b = s.b();
    c.kindA = s.kindA();
    c.kindB = s.kindB();
    c.age = s.age();
    c.syncTick = tick;
    c.force = s.force();
    c.growA = s.growA();
    c.growB = s.growB();

    int was = c.phase;
    c.phase = s.phase();
    lastSync = String.format("id %d phase %d age %d u %.3f force %.2f growB %.2f",
        c.id, c.phase, c.age, c.u, c.force, c.growB);

    /* The lock sound — once, when the clash commits. */
    if (c.phase == ClashNet43.LOCKED && was == 0) {
      Vec3 p = point(c, 0f);
      if (p != null) play(p, S_LOCK, 1.0f, 1.0f);
    }

    /* The end, if this sync is one. Stamped with this client's own tick. */
    if (c.phase != ClashNet43.LOCKED && c.endTick < 0) {
      c.endTick = tick;
      endsSeen++;
      if (c.phase == ClashNet43.BROKEN) {
        c.broken = true;
      } else {
        // Any ending phase other than A_WINS counts as winner 2.
        c.winner = c.phase == ClashNet43.A_WINS ? 1 : 2;
        c.ex = s.ex();
        c.ey = s.ey();
        c.ez = s.ez();
        play(new Vec3(c.ex, c.ey, c.ez), S_END, 1.0f, 1.0f);
      }
      if (c.loop != null) c.loop.fading = true;
    }
  }

  @SubscribeEvent
  public static void clash43ClientTick (TickEvent.ClientTickEvent e) {
    if (e.phase != TickEvent.Phase.END) return;
    tick++;
    Minecraft mc = Minecraft.m_91087_();
    // Leaving the world drops every clash. Ids would not carry over to a new level.
    if (mc.f_91073_ == null) { ALL.clear(); return; }

    Iterator<Clash> it = ALL.values().iterator();
    while (it.hasNext()) {
      Clash c = it.next();

      /* A locked clash that has not synced for more than 12 ticks is
       * dropped. */
      boolean lost = c.endTick < 0 && tick - c.syncTick > 12;

      /* An ended clash is given a little while to read, then dropped. */
      boolean gone = c.endTick >= 0 && tick - c.endTick > (c.broken ? 8 : 50);

      if (lost || gone) {
        if (c.loop != null) c.loop.fading = true;
        it.remove();
        continue;
      }

      /* The loop starts once there is a point to place it at. */
      if (c.endTick < 0 && c.loop == null && c.lastC != null) {
        c.loop = new Loop(c);
        play(c.loop);
      }
    }
  }

  /* ── the seam between the two ────────────────────────────────────────── */

  /** This clash's age in seconds, run on at most two ticks past the last
   *  sync. */
  static float time (Clash c, float partial) {
    // For example, age 40 with 5 ticks since the sync gives ahead capped at 2, so 42 / 20 = 2.1 s.
    float ahead = Math.min(2f, (tick - c.syncTick) + partial);
    return (c.age + ahead) / 20f;
  }

  /** Where the two beams meet, on the line between the two bodies' eyes. */
  static Vec3 point (Clash c, float partial) {
    Minecraft mc = Minecraft.m_91087_();
    // lastC stays null until the first successful call, so callers must accept null.
    if (mc.f_91073_ == null) return c.lastC;
    Entity ea = mc.f_91073_.m_6815_(c.a);
    Entity eb = mc.f_91073_.m_6815_(c.b);
    if (ea == null || eb == null) return c.lastC;

    Vec3 oa = ea.m_20299_(partial);
    Vec3 ob = eb.m_20299_(partial);
    // Interpolates from the previous u to the new one over the first tick after a sync, then
    // holds.
    float k = Mth.m_14036_((tick - c.syncTick) + partial, 0f, 1f);
    float u = c.uPrev + (c.u - c.uPrev) * k;
    Vec3 p = oa.m_165921_(ob, u);

    /* A small wobble of the point along the line between them. */
    double len = oa.m_82554_(ob);
    // The guard avoids dividing by zero when both eyes coincide.
    if (len > 0.001) {
      double t = time(c, partial);
      double wob = 0.05 * Math.sin(t * 57.0) + 0.03 * Math.sin(t * 23.0);
      // Dividing by len makes the offset wob blocks long, at most 0.08, whatever the distance.
      p = p.m_82549_(ob.m_82546_(oa).m_82490_(wob / len));
    }

    c.lastA = oa; c.lastB = ob; c.lastC = p;
    return p;
  }

  /** Handed to the beam — the meeting point of the open clash this entity
   *  is in, or null. */
  static Vec3 end (Entity owner) {
    endsAsked++;
    for (Clash c : ALL.values()) {
      // Only open clashes count, and the first one found that has this entity as a or b wins.
      if (c.endTick >= 0 || (c.a != owner.m_19879_() && c.b != owner.m_19879_())) continue;
      endsGiven++;
      float partial = Minecraft.m_91087_().m_91296_();
      return point(c, partial);
    }
    return null;
  }

  /** QA only — the live seam point of the clash this entity is locked in, or
   *  null. */
  public static double[] qaPoint (int owner) {
    Clash c = locked(owner);
    Vec3 p = c == null ? null : point(c, Minecraft.m_91087_().m_91296_());
    return p == null ? null : new double[]{p.f_82479_, p.f_82480_, p.f_82481_};
  }

  static Clash locked (int id) {
    for (Clash c : ALL.values())
      if (c.endTick < 0 && (c.a == id || c.b == id)) return c;
    return null;
  }

  /* ── the bodies ──────────────────────────────────────────────────────── */

  /** Lean and shake on the two players in a clash, at LOWEST priority. */
  @SubscribeEvent (priority = EventPriority.LOWEST)
  public static void clash43PosePre (RenderPlayerEvent.Pre e) {
    Player p = e.getEntity();
    // The isEmpty check skips the scan for every rendered player when no clash exists.
    Clash c = ALL.isEmpty() ? null : locked(p.m_19879_());
    if (c == null || c.lastC == null) return;

    /* Horizontal direction from the player's eyes to the seam. */
    float pt = e.getPartialTick();
    Vec3 to = c.lastC.m_82546_(p.m_20299_(pt));
    double h = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
    // A seam straight above or below gives no horizontal direction, so the player is not posed.
    if (h < 0.001) return;
    double dx = to.f_82479_ / h, dz = to.f_82481_ / h;
    float t = time(c, pt);
    /* How far the seam has been pushed towards this player: 0 at the
     * midpoint or beyond, 1 at his own end. */
    float near = c.a == p.m_19879_() ? Math.max(0f, 1f - c.u * 2f)
                                     : Math.max(0f, c.u * 2f - 1f);
    // 0.017453292 converts degrees to radians, giving a lean of 6° up to 12°.
    float lean = (6f + 6f * near) * 0.017453292F;
    // The lean eases in over the first 0.3 s of the clash.
    float in  = Math.min(1f, t / 0.3f);
    float shake = (0.010f + 0.018f * near);
    PoseStack ps = e.getPoseStack();
    // A canceled Pre skips this LOWEST handler and fires no Post. So each push here is paired with
    // the pop in clash43PosePost.
    ps.m_85836_();
    POSED.add(p.m_19879_());
    ps.m_85837_(shake * Mth.m_14031_(t * 71f), 0,
        shake * Mth.m_14089_(t * 63f + 1f));
    // The axis (dz, 0, -dx) is horizontal and perpendicular to the direction, so the body tilts
    // toward the seam.
    ps.m_252781_(new Quaternionf().rotateAxis(
        lean * in + 0.010471975512f * Mth.m_14031_(t * 37f), // 0.6 deg
        (float) dz, 0f, (float) -dx));
    posed++;
  }

  @SubscribeEvent
  public static void clash43PosePost (RenderPlayerEvent.Post e) {
    // Pops only what Pre pushed, keeping the pose stack balanced.
    if (POSED.remove(e.getEntity().m_19879_())) e.getPoseStack().m_85849_();
  }

  /* ── the world ───────────────────────────────────────────────────────── */

  /** Sky and ground shake for everyone near a clash, not only the men in it. */
  @SubscribeEvent
  public static void clash43Shake (ViewportEvent.ComputeCameraAngles e) {
    Minecraft mc = Minecraft.m_91087_();
    if (mc.f_91074_ == null || ALL.isEmpty()) return;
    float pt = (float) e.getPartialTick();
    Vec3 eye = mc.f_91074_.m_20299_(pt);

    /* The strongest shake over all clashes: open ones by distance and age,
     * ones just won with a short fading burst. */
    float amp = 0f;
    for (Clash c : ALL.values()) {
      if (c.lastC == null) continue;
      boolean owner = mc.f_91074_.m_19879_() == c.a || mc.f_91074_.m_19879_() == c.b;
      if (c.endTick < 0) {
        double d = eye.m_82554_(c.lastC);
        float t = time(c, pt);
        // Shake fades linearly to nothing at 28 blocks. For example, 14 blocks gives 0.5.
        float near = Math.max(0f, 1f - (float) d / 28f);
        /* The players in the clash always shake; others by distance. */
        float base = owner ? 0.45f + 0.35f * Math.min(1f, t / 3f)
                           : 0.55f * near;
        // The kick adds up to 2.4 at the moment of lock and is gone by 0.35 s.
        float kick = t < 0.35f ? (1f - t / 0.35f) * 2.4f * (owner ? 1f : near) : 0f;
        amp = Math.max(amp, base + kick);
      } else if (!c.broken) {
        float s = (tick - c.endTick + pt) / 20f;
        double d = eye.m_82554_(new Vec3(c.ex, c.ey, c.ez));
        if (s < 0.9f) {
          // Far players still get at least 15% of the burst.
          amp = Math.max(amp, 3.2f * (1f - s / 0.9f)
              * Math.max(0.15f, 1f - (float) d / 32f));
        }
      }
    }
    // The strongest clash sets the amplitude. Shakes are not summed.
    if (amp <= 0.01f) return;

    // This uses the shared tick instead of clash time, so overlapping clashes shake in one rhythm.
    float tt = (tick + pt) / 20f;
    e.setYaw(e.getYaw() + amp * 0.6f * (0.6f * Mth.m_14031_(tt * 41f) + 0.4f * Mth.m_14031_(tt * 67f + 1f)));
    e.setPitch(e.getPitch() + amp * 0.6f * (0.6f * Mth.m_14031_(tt * 53f + 2f) + 0.4f * Mth.m_14031_(tt * 29f)));
    e.setRoll(e.getRoll() + amp * 0.5f * Mth.m_14031_(tt * 37f));
    shakes++;
  }

  /* ── sound ───────────────────────────────────────────────────────────── */

  static void play (Vec3 at, SoundEvent ev, float volume, float pitch) {
    // Catching Throwable keeps a sound failure from aborting sync intake or the tick loop.
    try {
      Minecraft.m_91087_().m_91106_().m_120367_(new SimpleSoundInstance(
          ev, SoundSource.PLAYERS, volume, pitch, RandomSource.m_216327_(),
          at.f_82479_, at.f_82480_, at.f_82481_));
      sounds++;
    } catch (Throwable ignored) {} // sound failures are ignored
  }

  static void play (Loop l) {
    try { Minecraft.m_91087_().m_91106_().m_120367_(l); sounds++; }
    catch (Throwable ignored) {}
  }

  /** The sound the beam makes while it holds; fades out once the clash
   *  ends. */
  static final class Loop extends AbstractTickableSoundInstance {
    final Clash c;
    boolean fading;
    float fade = 1f;

    Loop (Clash c) {
      super(S_LOOP, SoundSource.PLAYERS, RandomSource.m_216327_());
      this.c = c;
      this.f_119578_ = true;
      this.f_119579_ = 0;
      this.f_119573_ = 0.6f;
      this.f_119574_ = 0.85f;
      Vec3 p = c.lastC;
      this.f_119575_ = p.f_82479_; this.f_119576_ = p.f_82480_; this.f_119577_ = p.f_82481_;
    }

    @Override
    public void m_7788_ () {
      if (fading) {
        // The sound fades over 6 sound ticks once fading is set, then stops.
        fade -= 1f / 6f;
        if (fade <= 0f) { m_119609_(); return; }
      }
      Vec3 p = c.lastC;
      // When a body is missing, lastC stops moving and the sound stays where it was last placed.
      if (p != null) { this.f_119575_ = p.f_82479_; this.f_119576_ = p.f_82480_; this.f_119577_ = p.f_82481_; }
      /* It rises in volume and pitch over the first three seconds. */
      float t = Math.min(1f, time(c, 0f) / 3f);
      // Volume goes from 0.6 to 1.0 and pitch from 0.85 to 1.25.
      this.f_119573_ = (0.6f + 0.4f * t) * fade;
      this.f_119574_ = 0.85f + 0.4f * t;
    }
  }
}
