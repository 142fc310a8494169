/*
 * Simulates and draws client-side thrust effects for flying players: each nozzle's flame, exhaust
 * trails, smoke puffs, sparks, shock and dust rings, and ground splashes. tick() advances the
 * shared PUFFS, SPARKS and RINGS lists and keeps each player's trails and SPLASH entry current. It
 * also spawns one-shot bursts when IronFlightVis43 sequence counters change. The
 * RenderLevelStageEvent handler keeps matrices from the AFTER_SKY and AFTER_PARTICLES stages; at
 * AFTER_LEVEL, draw() gathers one Flame per active nozzle, offers them to ThrustVfx43 and emits
 * camera-facing quads pass by pass. Strip settings are static, so each stripFor() call must be
 * paired with stripReset() after its strips.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Client-side thrust effects for up to 9 nozzles: flames, trails, smoke puffs, sparks,
 * shock rings and ground splashes.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronThrustFx43 {
    /**
     * Everything is static and shared between tick() and rendering, so the class is never
     * instantiated.
     */
    private IronThrustFx43() {}

    /**
     * n is the file stem under textures/fx/ironman43f/ in the brivilia namespace, without the
     * .png suffix.
     */
    static ResourceLocation tex(String n) { return new ResourceLocation("brivilia", "textures/fx/ironman43f/" + n + ".png"); }

    /**
     * One texture per pass; Types caches one render type per texture and kind, so each of these
     * maps to a single render type per kind.
     */
    static final ResourceLocation T_FLAME = tex("flame");
    static final ResourceLocation T_PLUME = tex("plume");
    static final ResourceLocation T_CORE = tex("core");
    static final ResourceLocation T_GLOW = tex("glow");
    static final ResourceLocation T_RING = tex("ring");
    static final ResourceLocation T_SMOKE = tex("smoke");
    static final ResourceLocation T_DIAMOND = tex("diamond");
    static final int FULL_BRIGHT = 15728880;

    /**
     * Colors are RGB in 0..1. ring() keeps the array itself in Ring.rgb, so writing into one of
     * these would recolor rings that are already alive.
     */
    static final float[] WHITE = {1.0f, 0.97f, 0.9f};
    static final float[] YELLOW = {1.0f, 0.8f, 0.4f};
    static final float[] ORANGE = {1.0f, 0.5f, 0.16f};
    static final float[] RED = {1.0f, 0.3f, 0.08f};
    static final float[] DEEP = {0.75f, 0.14f, 0.04f};
    static final float[] HOT = {1.0f, 0.62f, 0.3f};

    /**
     * QA counters: framesDrawn counts AFTER_LEVEL frames that reached draw(), boomsDrawn counts
     * boom events handled in events(), and splashes counts ticks that spawned splash debris. The
     * last* values are overwritten by each draw().
     */
    public static long framesDrawn, boomsDrawn, splashes;
    public static int lastFlames, lastQuads, lastTrails, lastPuffs, lastSparks, lastRings;
    /**
     * maxMs decays by 0.5% per drawn frame before taking the new maximum, so a spike fades: a 10
     * ms spike followed by 1 ms frames reads about 6.06 ms after 100 frames (10 × 0.995^100).
     */
    public static double lastMs, maxMs;
    /** QA: anchor and direction of the local player's nozzle 2 flame */
    public static String lastAnchor = "";
    /** QA: length of the local player's nozzle 2 flame and right palm flame */
    public static float lastFlameLen, lastPalmLen;
    /**
     * Number of fin flames (nozzles 5..8) queued for the local player in the last draw(), and the
     * length of nozzle 6 among them. Both stay 0 in first person, where fins are skipped.
     */
    public static int lastFinFlames;
    public static float lastFinLen;
    /**
     * Quad count for the current draw(), reset at its start and raised by one in every helper that
     * emits four vertices.
     */
    static int quads;

    // nozzle anatomy ------------------------------------------------------
    /** per-nozzle flame radius: [0..1] palms, [2..3] soles, [4] booster, [5..8] fins */
    static final float[] RADIUS = {0.11f, 0.11f, 0.12f, 0.12f, 0.35f, 0.06f, 0.06f, 0.03f, 0.03f};
    /** base width of fin flames 5 and 6 */
    static final float FIN_BASE = 0.022f;
    /** base width of fin flames 7 and 8 */
    static final float FIN_BASE_LOW = 0.014f;
    /** glow color for fin flames */
    static final float[] FIN_BLOOM = {1.0f, 0.66f, 0.36f};
    /** flames start this far back inside the nozzle (not for the booster) */
    static final double INSET = 0.012;
    /** base width of palm flames */
    static final float PALM_BASE = 0.055f;
    /** base width of sole flames */
    static final float SOLE_BASE = 0.110f;
    static final float TAPER = 0.160f;

    // per-strip settings, written by stripFor() and restored by stripReset()
    static float stripBase = -1f, floorPlume = 0.15f, floorCone = 0.5f;
    /**
     * strip() fades each cross-section in with smooth(nearMin, nearMax, camera distance): alpha is
     * zero closer than nearMin and full beyond nearMax. stripFor() narrows the band to 0.1..0.45
     * for first-person palm flames.
     */
    static double nearMin = 0.25, nearMax = 0.8;

    // scratch --------------------------------------------------------------
    static final Matrix4f VIEW = new Matrix4f();
    /**
     * Inverse of the pose matrix seen at AFTER_SKY; entityViewInverse() hands it out only while
     * earlyFrame equals frame.
     */
    static final Matrix4f EARLY_INV = new Matrix4f();
    /**
     * Set at AFTER_PARTICLES and cleared at AFTER_LEVEL, so a frame that misses the capture falls
     * back to a camera-built VIEW instead of reusing an old one.
     */
    static boolean viewCaptured;
    /**
     * frame rises after every AFTER_LEVEL event. earlyFrame starts at -1, so no frame counts as
     * captured before the first AFTER_SKY.
     */
    static int frame, earlyFrame = -1;

    /**
     * One generator serves all spawn jitter and debris chances in tick(), events() and splash().
     */
    private static final RandomSource RNG = RandomSource.m_216335_(4343L);
    /**
     * The caps in puff(), spark() and ring() hold these lists to 320, 600 and 40 entries.
     */
    static final List<Puff> PUFFS = new ArrayList<>();
    static final List<Spark> SPARKS = new ArrayList<>();
    static final List<Ring> RINGS = new ArrayList<>();
    /**
     * One entry per player id, rewritten each tick by splash() and removed whenever the flame is
     * not hitting ground; draw() reads index 3 as the glow strength.
     */
    static final Map<Integer, double[]> SPLASH = new HashMap<>(); // x,y,z,strength,t

    /**
     * Called when the client has no level, so effects from one world never show in the next.
     */
    static void clear() {
        PUFFS.clear();
        SPARKS.clear();
        RINGS.clear();
        SPLASH.clear();
    }

    /**
     * Smoke puff: position in blocks, velocity in blocks per tick, size growing by grow per tick,
     * life and age in ticks, rot and spin in radians, tint r g b and starting alpha a.
     */
    static final class Puff {
        double x, y, z, vx, vy, vz;
        float size, grow, life, age, rot, spin, r, g, b, a;
    }
    /**
     * Spark: moves like a puff but falls under gravity; life and age are in ticks, and size is the
     * quad half-width.
     */
    static final class Spark {
        double x, y, z, vx, vy, vz;
        float life, age, size;
    }
    /**
     * Ring expanding from radius r0 to r1 over life ticks, in the plane with unit normal nx ny nz;
     * ringDraw() picks the lit blended path or the additive path from dust.
     */
    static final class Ring {
        double x, y, z;
        float nx, ny, nz;
        float r0, r1, life, age, width;
        float alpha;
        float[] rgb;   // null for dust rings
        boolean dust;  // ground sheet (lit, blended) vs glowing ring (additive)
        float delay;   // ticks before the ring appears
    }

    /**
     * Queues a smoke puff with a random start angle and spin. shade sets a gray with green and
     * blue a little lower, so shade 0.72 gives 0.72, 0.706, 0.684.
     */
    static void puff(double x, double y, double z, double vx, double vy, double vz,
                     float size, float grow, float life, float shade, float a) {
        // At the cap, the oldest puff (index 0) is dropped so new bursts always appear.
        if (PUFFS.size() >= 320) PUFFS.remove(0);
        Puff p = new Puff();
        p.x = x; p.y = y; p.z = z; p.vx = vx; p.vy = vy; p.vz = vz;
        p.size = size; p.grow = grow; p.life = life;
        // Spin stays within ±0.06 radians per tick.
        p.rot = RNG.m_188501_() * (float) (Math.PI * 2);
        p.spin = (RNG.m_188501_() - 0.5f) * 0.12f;
        p.r = shade; p.g = shade * 0.98f; p.b = shade * 0.95f;
        p.a = a;
        PUFFS.add(p);
    }
    /**
     * Queues a spark; at 600 sparks the oldest is dropped first.
     */
    static void spark(double x, double y, double z, double vx, double vy, double vz, float life, float size) {
        if (SPARKS.size() >= 600) SPARKS.remove(0);
        Spark s = new Spark();
        s.x = x; s.y = y; s.z = z; s.vx = vx; s.vy = vy; s.vz = vz;
        s.life = life; s.size = size;
        SPARKS.add(s);
    }
    /**
     * Queues a ring; at 40 rings the oldest is dropped first. delay keeps the new ring hidden for
     * that many ticks.
     */
    static void ring(Vec3 at, Vec3 n, float r0, float r1, float life, float width, float alpha, float[] rgb, boolean dust, float delay) {
        if (RINGS.size() >= 40) RINGS.remove(0);
        Ring r = new Ring();
        r.x = at.f_82479_; r.y = at.f_82480_; r.z = at.f_82481_;
        // n is normalized here; a near-zero normal falls back to straight up, so disc() and
        // discBlend() always get a usable plane.
        Vec3 u = n.m_82556_() < 1.0e-6 ? new Vec3(0, 1, 0) : n.m_82541_();
        r.nx = (float) u.f_82479_; r.ny = (float) u.f_82480_; r.nz = (float) u.f_82481_;
        r.r0 = r0; r.r1 = r1; r.life = life; r.width = width;
        r.alpha = alpha; r.rgb = rgb; r.dust = dust; r.delay = delay;
        RINGS.add(r);
    }

    // ----------------------------------------------------------------- tick
    static void tick(Minecraft mc, long now) {
        // Runs once per client tick with the current tick time now. It moves and ages particles,
        // then for each tracked player handles events, trail points, flame sparks and the ground
        // splash. Without a level everything is cleared and nothing else runs.
        ClientLevel level = mc.f_91073_;
        if (level == null) { clear(); return; }
        // with the QA clock set, particles freeze and nothing new is spawned
        boolean frozen = !Double.isNaN(IronFlightVis43.qaClock);
        // advect particles ----------------------------------------------------
        if (!frozen) {
            // Each tick moves a puff by its current velocity, then damps the velocity by 0.86 and
            // adds 0.004 upward. A resting puff therefore settles to a rise of 0.004 / 0.14 ≈
            // 0.029 blocks per tick.
            for (var it = PUFFS.iterator(); it.hasNext(); ) {
                Puff p = it.next();
                p.age++;
                p.x += p.vx; p.y += p.vy; p.z += p.vz;
                p.vx *= 0.86; p.vy = p.vy * 0.86 + 0.004; p.vz *= 0.86; // buoyancy
                p.size += p.grow; p.rot += p.spin;
                if (p.age >= p.life) it.remove();
            }
            // Sparks damp by 0.9 and lose 0.025 per tick, settling to a fall of 0.25 blocks per
            // tick.
            for (var it = SPARKS.iterator(); it.hasNext(); ) {
                Spark s = it.next();
                s.age++;
                s.x += s.vx; s.y += s.vy; s.z += s.vz;
                s.vx *= 0.9; s.vy = s.vy * 0.9 - 0.025; s.vz *= 0.9; // gravity
                if (s.age >= s.life) it.remove();
            }
            for (var it = RINGS.iterator(); it.hasNext(); ) {
                Ring r = it.next();
                r.age++;
                // Lifetime counts from spawn, so a delayed ring is kept for life + delay ticks and
                // still plays its full life once visible.
                if (r.age >= r.life + r.delay) it.remove();
            }
        }
        // per player: trails + events ------------------------------------------
        for (IronFlightVis43 v : IronFlightVis43.ALL.values()) {
            Entity e = level.m_6815_(v.id);
            // Players missing from the level or not flagged hero lose their trails and splash, so
            // nothing resumes later from stale points.
            if (!(e instanceof AbstractClientPlayer p) || !v.hero) {
                for (IronFlightVis43.Trail t : v.trails) t.clear();
                SPLASH.remove(v.id);
                continue;
            }
            // While frozen, events() is not called, so the fx* counters stay behind their seq
            // counters and the bursts play once the clock is released.
            if (frozen) continue;
            events(mc, p, v, now);
            // Speed combines horizontal speed and vertical velocity; for example, speedH 0.5 and
            // vy 0.4 give about 0.64, which is enough for trails.
            double speed = Math.sqrt(v.speedH * v.speedH + v.vy * v.vy);
            for (int n = 0; n < 9; n++) {
                var near = nozzle(p, v, n, 1f);
                Vec3 a = near[0], d = near[1];
                float th = v.thrust[n];
                // Trail points are pushed only in state 7 or 11 or with booster 2, above 0.15
                // thrust and 0.6 speed. Otherwise a trail is cleared only once more than 2 ticks
                // have passed since its last push, so a brief dip keeps it.
                boolean fast = v.state == 7 || v.state == 11 || v.booster == 2;
                if (th > 0.15f && fast && speed > 0.6) {
                    v.trails[n].push(a, th, now);
                } else if (v.trails[n].size > 0 && now - v.trails[n].lastTick > 2) {
                    v.trails[n].clear();
                }
                // sparks thrown out along the flame
                if (th > 0.25f) {
                    float len = v.len[n];
                    // The booster throws a spark on 70% of ticks; other nozzles throw one with
                    // chance th × 0.3, e.g. 0.15 at thrust 0.5.
                    boolean throwDebris = n == 4 ? RNG.m_188501_() < 0.7f : RNG.m_188501_() < th * 0.3f;
                    // The loop body runs at most once per nozzle per tick.
                    for (int i = 0; throwDebris && i < 1; i++) {
                        // The spark starts 15%–65% along the flame and flies 0.25–0.6 blocks per
                        // tick along it. It gets ±0.06 jitter per axis plus 0.4 of the x and z of
                        // p.m_20184_(), and lives 4–9 ticks.
                        double s = 0.15 + RNG.m_188500_() * 0.5;
                        double sp = 0.25 + RNG.m_188500_() * 0.35;
                        spark(a.f_82479_ + d.f_82479_ * len * s, a.f_82480_ + d.f_82480_ * len * s, a.f_82481_ + d.f_82481_ * len * s,
                              d.f_82479_ * sp + (RNG.m_188500_() - 0.5) * 0.12 + p.m_20184_().f_82479_ * 0.4,
                              d.f_82480_ * sp + (RNG.m_188500_() - 0.5) * 0.12,
                              d.f_82481_ * sp + (RNG.m_188500_() - 0.5) * 0.12 + p.m_20184_().f_82481_ * 0.4,
                              4f + RNG.m_188501_() * 5f, n == 4 ? 0.035f : (n >= 5 ? 0.018f : 0.022f));
                    }
                }
            }
            splash(mc, p, v, now);
        }
    }

    /** One-shot effects for launch, sonic boom, landing and speed-up events. */
    static void events(Minecraft mc, AbstractClientPlayer p, IronFlightVis43 v, long now) {
        // Plays one-shot bursts. Each fx* field records the last seq value handled, so a change
        // plays once, and several increments between ticks still play only once.
        Vec3 feet = p.m_20182_();
        if (v.fxLaunch != v.launchSeq) {
            v.fxLaunch = v.launchSeq;
            // Ground is searched up to 3 blocks below. Without it, the launch skips puffs and
            // rings but still throws sparks from the feet.
            double gy = groundY(mc, p, 3);
            if (!Double.isNaN(gy)) {
                Vec3 g = new Vec3(feet.f_82479_, gy + 0.05, feet.f_82481_);
                // 18 puffs spaced 20° apart with up to 0.2 radians of jitter, starting 0.3 from
                // the center and spreading at 0.22–0.34 blocks per tick.
                for (int i = 0; i < 18; i++) {
                    double a = i * (float) (Math.PI * 2) / 18.0 + RNG.m_188500_() * 0.2;
                    double sp = 0.22 + RNG.m_188500_() * 0.12;
                    puff(g.f_82479_ + Math.cos(a) * 0.3, g.f_82480_ + 0.1, g.f_82481_ + Math.sin(a) * 0.3,
                         Math.cos(a) * sp, 0.02 + RNG.m_188500_() * 0.03, Math.sin(a) * sp,
                         0.45f, 0.05f, 22f + RNG.m_188501_() * 10f, 0.72f, 0.55f);
                }
                // A fast hot ring (12 ticks out to 3.6) over a slower dust sheet (20 ticks out to
                // 4.2) laid 0.02 higher.
                ring(g, new Vec3(0, 1, 0), 0.3f, 3.6f, 12f, 0.5f, 0.7f, HOT, false, 0);
                ring(g.m_82520_(0, 0.02, 0), new Vec3(0, 1, 0), 0.4f, 4.2f, 20f, 0.9f, 0.45f, null, true, 0);
            }
            for (int i = 0; i < 24; i++) {
                double a = RNG.m_188500_() * (float) (Math.PI * 2), sp = 0.2 + RNG.m_188500_() * 0.3;
                spark(feet.f_82479_, feet.f_82480_ + 0.1, feet.f_82481_, Math.cos(a) * sp, 0.05 + RNG.m_188500_() * 0.15, Math.sin(a) * sp, 6 + RNG.m_188501_() * 8, 0.04f);
            }
        }
        if (v.fxBoom != v.boomSeq) {
            v.fxBoom = v.boomSeq;
            // The boom is centered on the booster nozzle and aligned with boomDir().
            Vec3 at = boomPoint(p, v);
            Vec3 d = boomDir(p);
            ring(at, d, 0.3f, 2.1f, 5f, 0.9f, 0.55f, HOT, false, 0);
            ring(at.m_82546_(d.m_82490_(0.5)), d, 0.25f, 1.6f, 4f, 0.5f, 0.3f, WHITE, false, 1); // trailing ring, one tick later
            // Eight puffs on a circle of radius 0.8 around the boom axis, drifting outward at 0.12
            // and back along d at 0.05.
            for (int i = 0; i < 8; i++) {
                double a = i * (float) (Math.PI * 2) / 8.0;
                Vec3 u = perp(d), w = d.m_82537_(u);
                Vec3 r = u.m_82490_(Math.cos(a)).m_82549_(w.m_82490_(Math.sin(a)));
                puff(at.f_82479_ + r.f_82479_ * 0.8, at.f_82480_ + r.f_82480_ * 0.8, at.f_82481_ + r.f_82481_ * 0.8,
                     r.f_82479_ * 0.12 - d.f_82479_ * 0.05, r.f_82480_ * 0.12 - d.f_82480_ * 0.05, r.f_82481_ * 0.12 - d.f_82481_ * 0.05,
                     0.8f, 0.09f, 18f, 0.9f, 0.35f);
            }
            // Counts boom events, whether or not the flash is later drawn.
            boomsDrawn++;
        }
        if (v.fxLand != v.landSeq) {
            v.fxLand = v.landSeq;
            // landKind 14 counts as a hard landing: 22 faster, bigger puffs, a wider dust ring, a
            // hot impact ring and 16 sparks. A soft landing gets 8 puffs and a small dust ring.
            boolean hard = v.landKind == 14;
            double gy = groundY(mc, p, 2);
            // Without ground within 2 blocks, the burst is placed at foot height.
            Vec3 g = new Vec3(feet.f_82479_, (Double.isNaN(gy) ? feet.f_82480_ : gy) + 0.05, feet.f_82481_);
            int n = hard ? 22 : 8;
            for (int i = 0; i < n; i++) {
                double a = i * (float) (Math.PI * 2) / n + RNG.m_188500_() * 0.25;
                double sp = (hard ? 0.24 : 0.10) + RNG.m_188500_() * 0.08;
                puff(g.f_82479_ + Math.cos(a) * 0.35, g.f_82480_ + 0.1, g.f_82481_ + Math.sin(a) * 0.35,
                     Math.cos(a) * sp, 0.015 + RNG.m_188500_() * 0.03, Math.sin(a) * sp,
                     hard ? 0.5f : 0.3f, hard ? 0.05f : 0.03f, hard ? 26f : 16f, 0.68f, hard ? 0.6f : 0.4f);
            }
            ring(g, new Vec3(0, 1, 0), 0.4f, hard ? 4.5f : 2f, hard ? 18f : 12f, hard ? 0.9f : 0.5f, hard ? 0.55f : 0.35f, null, true, 0);
            if (hard) {
                ring(g, new Vec3(0, 1, 0), 0.3f, 2.8f, 7f, 0.35f, 0.45f, HOT, false, 0); // glowing impact ring
                for (int i = 0; i < 16; i++) {
                    double a = RNG.m_188500_() * (float) (Math.PI * 2), sp = 0.2 + RNG.m_188500_() * 0.25;
                    spark(g.f_82479_, g.f_82480_ + 0.1, g.f_82481_, Math.cos(a) * sp, 0.1 + RNG.m_188500_() * 0.2, Math.sin(a) * sp, 8 + RNG.m_188501_() * 6, 0.035f);
                }
            }
        }
        if (v.fxFast != v.fastSeq) {
            v.fxFast = v.fastSeq;
            // Five puffs from nozzle 2, moving 0.18 of its direction per tick with small sideways
            // jitter and a slight lift.
            Vec3[] n = nozzle(p, v, 2, 1f);
            for (int i = 0; i < 5; i++) {
                puff(n[0].f_82479_, n[0].f_82480_, n[0].f_82481_,
                     n[1].f_82479_ * 0.18 + (RNG.m_188500_() - 0.5) * 0.08, n[1].f_82480_ * 0.18 + 0.02, n[1].f_82481_ * 0.18 + (RNG.m_188500_() - 0.5) * 0.08,
                     0.35f, 0.06f, 14f, 0.85f, 0.3f);
            }
        }
    }

    /**
     * Nozzle 4's position, used for the boom burst in events() and for the flash in draw().
     */
    static Vec3 boomPoint(AbstractClientPlayer p, IronFlightVis43 v) {
        Vec3[] n = nozzle(p, v, 4, 1f); return n[0];
    }

    /**
     * Falls back to p.m_20154_() when m_82556_ of p.m_20184_() is under 0.01, since a near-zero
     * vector gives no stable direction to normalize.
     */
    static Vec3 boomDir(AbstractClientPlayer p) {
        Vec3 d = p.m_20184_();
        return d.m_82556_() < 0.01 ? p.m_20154_() : d.m_82541_();
    }

    /**
     * Casts from 0.2 above the feet straight down depth blocks, against block colliders and any
     * fluid. Returns the hit height, or NaN when nothing is hit; callers test this with
     * Double.isNaN.
     */
    static double groundY(Minecraft mc, AbstractClientPlayer p, double depth) {
        Vec3 from = p.m_20182_().m_82520_(0, 0.2, 0);
        BlockHitResult b = mc.f_91073_.m_45547_(new ClipContext(from, from.m_82520_(0, -depth, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        return b.m_6662_() == HitResult.Type.BLOCK ? b.m_82450_().f_82480_ : Double.NaN;
    }

    /** Ground splash where a downward-firing sole or booster flame hits a block; strength falls off with distance. */
    static void splash(Minecraft mc, AbstractClientPlayer p, IronFlightVis43 v, long now) {
        // Uses the strongest of the two soles and the booster. There is no splash when that thrust
        // is under 0.2 or v.speedH is over 0.6, and each early exit removes the player's entry so
        // the glow stops at once.
        float th = Math.max(Math.max(v.thrust[2], v.thrust[3]), v.thrust[4]);
        if (th < 0.2f || v.speedH > 0.6) { SPLASH.remove(v.id); return; }
        // The ray follows the booster when its thrust beats nozzle 2's, otherwise nozzle 2.
        Vec3[] n = nozzle(p, v, v.thrust[4] > v.thrust[2] ? 4 : 2, 1f);
        Vec3 d = n[1];
        // The flame must point well downward: y below -0.55, about 33° or more under horizontal.
        if (d.f_82480_ > -0.55) { SPLASH.remove(v.id); return; }
        float len = Math.max(v.len[2], v.len[4]);
        Vec3 to = n[0].m_82549_(d.m_82490_(len + 1.6));
        BlockHitResult b = mc.f_91073_.m_45547_(new ClipContext(n[0], to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        if (b.m_6662_() != HitResult.Type.BLOCK) { SPLASH.remove(v.id); return; }
        Vec3 g = b.m_82450_();
        double dist = g.m_82554_(n[0]);
        // Strength falls linearly along the ray. With len 1.0 the ray is 2.6 long; a hit at 1.3
        // gives 0.5, and with th 0.8 that makes k = 0.4.
        double k = Mth.m_14008_(1.0 - dist / (len + 1.6), 0, 1) * th;
        SPLASH.put(v.id, new double[] { g.f_82479_, g.f_82480_ + 0.03, g.f_82481_, k, now });
        // Debris spawns every other tick, offset by player id so players alternate. It adds puffs
        // at alpha 0.32 × k and a spark with chance k.
        if (k > 0.08 && (now + v.id) % 2 == 0) {
            for (int i = 0; i < 2; i++) {
                double a = RNG.m_188500_() * (float) (Math.PI * 2), sp = 0.12 + RNG.m_188500_() * 0.12 * k;
                puff(g.f_82479_ + Math.cos(a) * 0.2, g.f_82480_ + 0.08, g.f_82481_ + Math.sin(a) * 0.2,
                     Math.cos(a) * sp, 0.01, Math.sin(a) * sp, 0.25f, 0.04f, 14f, 0.66f, (float) (0.32 * k));
            }
            if (RNG.m_188501_() < k) {
                double a = RNG.m_188500_() * (float) (Math.PI * 2);
                spark(g.f_82479_, g.f_82480_ + 0.05, g.f_82481_, Math.cos(a) * 0.3, 0.05 + RNG.m_188500_() * 0.1, Math.sin(a) * 0.3, 5 + RNG.m_188501_() * 4, 0.03f);
            }
            splashes++;
        }
    }

    // ----------------------------------------------------------------- nozzles
    /** World position and direction of nozzle n: palms from the hand if known, else the rendered
     *  anchor if it is at most two frames old, else computed from the pose. */
    static Vec3[] nozzle(AbstractClientPlayer p, IronFlightVis43 v, int n, float pt) {
        // Palms ask IronHands43 first and fall through on null. Stored anchors are reused while
        // v.anchorFrame is within 2 of frame and both vectors are set; otherwise the pose is
        // solved in analytic().
        if (n <= 1) { Vec3[] h = IronHands43.palm(p, n == 0); if (h != null) return h; }
        if (v.anchorFrame >= frame - 2 && v.anchor[n] != null && v.dir[n] != null)
            return new Vec3[] { v.anchor[n], v.dir[n] };
        return analytic(p, v, n, pt);
    }

    /** Nozzle position and direction computed from the suit pose and the player's body yaw. */
    static Vec3[] analytic(AbstractClientPlayer p, IronFlightVis43 v, int n, float pt) {
        // Fills a 29-entry pose array from v, then turns nozzle points and directions through
        // body() and the body yaw. pose[0] and pose[1] are the two angles handed to body(), and
        // pose[3] raises the pivot above 0.7 blocks.
        float[] pose = new float[29];
        v.pose(pt, pose);
        double yaw = Math.toRadians(Mth.m_14189_(pt, p.f_20886_, p.f_20885_));
        double a = Math.toRadians(-pose[0]), rz = Math.toRadians(pose[1]);
        if (n >= 5) {
            // fins: local nozzle point in pixels, then through the body rotation
            float[] nz = IronFins43.nozzleLocal(n, v.fire(pt), v.sweep(pt));
            double k = 0.05859375; // pixels to blocks
            // nz[0..2] is the point and nz[3..5] the direction. Both are negated before body(),
            // and the point is lifted by 0.706 after scaling.
            double[] q = body(-nz[0] * k, 0.706 - nz[1] * k, -nz[2] * k, a, rz);
            double[] e = body(-nz[3], -nz[4], -nz[5], a, rz);
            double pivot = 0.7 + pose[3];
            Vec3 feet = p.m_20318_(pt);
            // Local x maps to the yaw's right vector and local z to its forward vector. At yaw 0,
            // forward is +z and right is -x; at yaw 90°, forward is -x and right is -z.
            double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = -Math.cos(yaw), rz2 = -Math.sin(yaw);
            Vec3 at = new Vec3(feet.f_82479_ + rx * q[0] + fx * q[2], feet.f_82480_ + pivot + q[1], feet.f_82481_ + rz2 * q[0] + fz * q[2]);
            Vec3 d = new Vec3(rx * e[0] + fx * e[2], e[1], rz2 * e[0] + fz * e[2]).m_82541_();
            return new Vec3[] { at, d };
        }
        boolean right = n == 0 || n == 2;
        double sx, sy, apitch, aroll, len;
        // Palms start at shoulder offsets ±0.3125, 0.675 up, with arm length 0.66. Soles start at
        // ±0.119, 0.05 up, with leg length 0.77. The booster sits on the center line and reaches
        // IronBooster43.LENGTH / 16 + 0.05. Nozzles 0 and 2 take the positive x side.
        if (n <= 1) { sx = right ? 0.3125 : -0.3125; sy = 0.675; apitch = Math.toRadians(pose[right ? 10 : 15]); aroll = Math.toRadians(pose[right ? 12 : 17]); len = 0.66; }
        else if (n <= 3) { sx = right ? 0.119 : -0.119; sy = 0.05; apitch = Math.toRadians(pose[right ? 20 : 24]); aroll = Math.toRadians(pose[right ? 22 : 26]); len = 0.77; }
        else { sx = 0; sy = 0.05; apitch = 0; aroll = 0; len = IronBooster43.LENGTH / 16.0 + 0.05; }
        // Direction from limb pitch and roll: both zero give (0, -1, 0). Roll tips the direction
        // sideways by its sine and pitch tips it along z; for example, pitch 90° with no roll
        // gives about (0, 0, -1).
        double bx0 = Math.sin(aroll), by0 = -Math.cos(aroll) * Math.cos(apitch), bz0 = -Math.cos(aroll) * Math.sin(apitch);
        // The nozzle sits at the limb root plus the direction times the limb length.
        double px = sx + bx0 * len, py = sy + by0 * len, pz = bz0 * len;
        double[] q = body(px, py, pz, a, rz);
        double[] e = body(bx0, by0, bz0, a, rz);
        double pivot = 0.7 + pose[3];
        Vec3 feet = p.m_20318_(pt);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = -Math.cos(yaw), rz2 = -Math.sin(yaw);
        Vec3 at = new Vec3(feet.f_82479_ + rx * q[0] + fx * q[2], feet.f_82480_ + pivot + q[1], feet.f_82481_ + rz2 * q[0] + fz * q[2]);
        Vec3 d = new Vec3(rx * e[0] + fx * e[2], e[1], rz2 * e[0] + fz * e[2]).m_82541_();
        return new Vec3[] { at, d };
    }

    /** Rotates a body-space point by a about X, then by rz about Z. */
    static double[] body(double x, double y, double z, double a, double rz) {
        // The output keeps the X-rotated z; for example, (0, 1, 0) with a = 90° and rz = 0 becomes
        // (0, 0, 1).
        double y1 = y * Math.cos(a) - z * Math.sin(a);
        double z1 = y * Math.sin(a) + z * Math.cos(a);
        double x2 = x * Math.cos(rz) - y1 * Math.sin(rz);
        double y2 = x * Math.sin(rz) + y1 * Math.cos(rz);
        return new double[] { x2, y2, z1 };
    }

    /**
     * Crosses n with world up, or with x when n is within about 26° of vertical (|y| ≥ 0.9 for a
     * unit n), so the cross product never collapses. The result is a unit vector perpendicular to
     * n.
     */
    static Vec3 perp(Vec3 n) {
        Vec3 a = Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return n.m_82537_(a).m_82541_();
    }

    // ============================================================== rendering
    static final class Types extends RenderType {
        private Types(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean c, boolean sort, Runnable on, Runnable off) {
            super(n, f, m, s, c, sort, on, off);
        }
        /**
         * Each texture gets one render type per kind, built on first use by computeIfAbsent.
         */
        private static final Map<ResourceLocation, RenderType> ADD = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> BLEND = new HashMap<>();
        private static final Map<ResourceLocation, RenderType> TOP = new HashMap<>();
        /**
         * Every kind uses quads in the fixed vertex format with a 256 × 256 buffer size, the given
         * texture, transparency and depth test, and the same remaining shards. The name joins the
         * kind and the texture's m_135815_() text, with slashes turned into underscores.
         */
        private static RenderType make(String kind, ResourceLocation t, TransparencyStateShard tr, DepthTestStateShard depth) {
            return m_173215_("brivilia_ironman43_thrust_" + kind + "_" + t.m_135815_().replace('/', '_'),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256 * 256, false, false,
                CompositeState.m_110628_().m_173292_(f_173073_)
                    .m_173290_(new TextureStateShard(t, true, false))
                    .m_110685_(tr).m_110661_(f_110110_).m_110663_(depth)
                    .m_110687_(f_110115_).m_110691_(false));
        }
        /**
         * add and blend differ only in their transparency shard; both use depth test f_110113_.
         */
        static RenderType add(ResourceLocation t) { return ADD.computeIfAbsent(t, k -> make("add", k, f_110135_, f_110113_)); }
        static RenderType blend(ResourceLocation t) { return BLEND.computeIfAbsent(t, k -> make("blend", k, f_110139_, f_110113_)); }
        /** Additive type with a different depth test than add(). */
        static RenderType top(ResourceLocation t) {
            return TOP.computeIfAbsent(t, k -> make("top", k, f_110135_, f_110111_));
        }
    }

    /**
     * Runs at low priority for several stages: AFTER_SKY and AFTER_PARTICLES only record matrices,
     * and AFTER_LEVEL draws.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironFlightFx43(RenderLevelStageEvent e) {
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // The inverse is copied into EARLY_INV and tagged with the current frame for
            // entityViewInverse().
            EARLY_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
            earlyFrame = frame;
            return;
        }
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // The flag is read and cleared at once, so each frame needs its own AFTER_PARTICLES
        // capture.
        boolean captured = viewCaptured;
        viewCaptured = false;
        try {
            // With nothing to draw, the flame and quad counts are zeroed so QA readers never see
            // values from an earlier frame.
            if (mc.f_91073_ == null) { lastFlames = 0; lastQuads = 0; return; }
            if (!anything()) { lastFlames = 0; lastQuads = 0; return; }
            // no view matrix captured this frame: rebuild it from the camera angles
            if (!captured) VIEW.rotationX(e.getCamera().m_90589_() * 0.017453292f)
                               .rotateY((e.getCamera().m_90590_() + 180f) * 0.017453292f);
            // Fabulous graphics: copy depth from the translucent target into the main target
            if (Minecraft.m_91085_()) {
                var gt = mc.f_91060_.m_109828_();
                if (gt != null) {
                    var main = mc.m_91385_();
                    main.m_83945_(gt);
                    main.m_83947_(false);
                }
            }
            long t0 = System.nanoTime();
            draw(mc, e.getCamera(), e.getPartialTick());
            lastMs = (System.nanoTime() - t0) / 1e6;
            maxMs = Math.max(maxMs * 0.995, lastMs);
            framesDrawn++;
        } finally {
            // advance even on early return, so entityViewInverse() sees a fresh frame
            frame++;
        }
    }

    /**
     * EARLY_INV is valid between AFTER_SKY and the end of the same frame's AFTER_LEVEL, since
     * frame only advances at that end; callers get the shared matrix and must not change it.
     * Otherwise a new matrix is built from the camera yaw and pitch, which is exactly the inverse
     * of the VIEW fallback rotation.
     */
    static Matrix4f entityViewInverse() {
        if (earlyFrame == frame) return EARLY_INV;
        var cam = Minecraft.m_91087_().f_91063_.m_109153_();
        return new Matrix4f().rotationY(-(cam.m_90590_() + 180f) * 0.017453292f)
            .rotateX(-cam.m_90589_() * 0.017453292f);
    }

    /**
     * True when any particle is alive or any hero player has thrust, letting the handler skip
     * depth copying and drawing on idle frames.
     */
    static boolean anything() {
        if (!PUFFS.isEmpty() || !SPARKS.isEmpty() || !RINGS.isEmpty()) return true;
        for (IronFlightVis43 v : IronFlightVis43.ALL.values())
            if (v.hero && v.anyThrust()) return true;
        return false;
    }

    /**
     * Camera position plus right and up vectors, used to face strips, ribbons and sprites toward
     * the viewer.
     */
    static final class View {
        double cx, cy, cz;
        float rx, ry, rz, ux, uy, uz;
    }

    /**
     * Draws one frame in passes. Smoke, dust rings and haze are blended first, then trails and
     * flame bodies. The additive passes follow: cores, glows, sparks, splash discs, boom flashes,
     * shock rings and diamonds. Vertices are transformed by m, the view matrix translated by minus
     * the camera position.
     */
    static void draw(Minecraft mc, Camera camera, float pt) {
        Vec3 cam = camera.m_90583_();
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        View view = new View();
        view.cx = cam.f_82479_; view.cy = cam.f_82480_; view.cz = cam.f_82481_;
        // The camera supplies a left vector; negating it gives the right vector that sprites
        // expand along.
        Vector3f left = camera.m_252775_(), up = camera.m_253028_();
        view.rx = -left.x; view.ry = -left.y; view.rz = -left.z; // camera right
        view.ux = up.x; view.uy = up.y; view.uz = up.z;
        double t = IronFlightVis43.time(pt);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        quads = 0;
        List<Flame> flames = new ArrayList<>();
        List<AbstractClientPlayer> flyers = new ArrayList<>();
        lastFlameLen = 0;
        lastPalmLen = 0;
        int finFlames = 0;
        float finLen = 0;
        for (IronFlightVis43 v : IronFlightVis43.ALL.values()) {
            if (!v.hero || !v.anyThrust()) continue;
            Entity e = mc.f_91073_.m_6815_(v.id);
            // Skips players for which m_20145_() is true and players beyond 160 blocks, checked as
            // a squared distance against 25600.
            if (!(e instanceof AbstractClientPlayer p) || p.m_20145_() || p.m_20238_(cam) > 160.0 * 160.0) continue;
            flyers.add(p);
            boolean self = p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_()
                && mc.m_91288_() == p; // local player in first person
            for (int n = 0; n < 9; n++) {
                float th = v.thrust(n, pt);
                if (th < 0.01f || (self && n >= 5)) continue; // first person: no fin flames
                // In first person, palm flames come only from IronHands43.palm(); if it returns
                // null, that palm is skipped instead of being solved from the pose.
                Vec3[] near = self && n <= 1
                    ? IronHands43.palm(p, n == 0)
                    : null;
                if (self && n <= 1 && near == null) continue;
                if (near == null) near = nozzle(p, v, n, pt);
                Flame f = new Flame();
                f.v = v; f.n = n; f.d = near[1];
                // Flames start INSET blocks back inside the nozzle; the booster starts at its
                // nozzle point.
                f.at = n == 4 ? near[0] : near[0].m_82546_(near[1].m_82490_(INSET));
                // Base width by nozzle: palms 0.055, soles 0.110, fins 5–6 0.022 and fins 7–8
                // 0.014. The booster gets -1, meaning no base narrowing in strip().
                f.base = n <= 1 ? PALM_BASE : n <= 3 ? SOLE_BASE : n == 4 ? -1f : (n < 7 ? FIN_BASE : FIN_BASE_LOW);
                f.th = th;
                // Length is at least 0.05 and is scaled by 0.35 + 0.65 × thrust, capped at 1.
                // Thrust 0.4 gives 0.61 of the full length; thrust 1 or more gives all of it.
                f.len = Math.max(0.05f, v.length(n, pt)) * Math.min(1f, 0.35f + 0.65f * Math.min(1f, th));
                // Radius ranges from 0.75 of RADIUS at zero thrust to 1.075 at thrust 1.3 or more;
                // a sole at thrust 1 gets 0.12.
                f.r = RADIUS[n] * (0.75f + 0.25f * Math.min(1.3f, th));
                // The seed differs per player and nozzle, so neighboring flames flicker
                // independently.
                f.seed = v.id * 7 + n * 13;
                // Boosted flames get longer cores and shock diamonds; the booster nozzle always
                // counts as boosted.
                f.boost = v.state == 7 || v.state == 11 || v.booster == 2 || n == 4;
                f.self = self;
                f.fp = self && n <= 1; // first-person palm flames are drawn narrower
                if (f.fp) { f.len *= 1.0f; f.r *= 0.7f; f.base *= 0.7f; }
                flames.add(f);
                // QA readouts track only the local player.
                if (p == mc.f_91074_ && n == 2) {
                    lastAnchor = String.format("%.2f %.2f %.2f / %.2f %.2f %.2f",
                        f.at.f_82479_, f.at.f_82480_, f.at.f_82481_, f.d.f_82479_, f.d.f_82480_, f.d.f_82481_);
                    lastFlameLen = f.len;
                }
                if (p == mc.f_91074_ && n == 0) lastPalmLen = f.len;
                if (p == mc.f_91074_ && n >= 5) { finFlames++; if (n == 6) finLen = f.len; }
            }
        }
        lastFlames = flames.size();
        lastFinFlames = finFlames;
        lastFinLen = finLen;
        // when ThrustVfx43 draws the flames, the haze, flame, core, glow, ring and diamond passes below are skipped
        boolean newLook = ThrustVfx43.draw(mc, camera, flames, pt, t);
        // smoke pass (blend)
        var vc = buffers.m_6299_(Types.blend(T_SMOKE));
        // Puff alpha falls linearly over its life and fades in at the start: 0.2 of a at age 0,
        // full after 1.6 ticks. Position and size are extrapolated by pt between ticks, and the
        // tint is darkened by lightAt().
        for (Puff pf : PUFFS) {
            float k = (pf.age + pt) / pf.life;
            if (k >= 1) continue;
            float a = pf.a * (1f - k) * Math.min(1f, (pf.age + pt) * 0.5f + 0.2f);
            double x = pf.x + pf.vx * pt, y = pf.y + pf.vy * pt, z = pf.z + pf.vz * pt;
            float light = lightAt(mc, x, y, z);
            float[] c = { pf.r * light, pf.g * light, pf.b * light };
            spriteBlend(vc, m, view, x, y, z, pf.size + pf.grow * pt, c, a, pf.rot + pf.spin * pt);
        }
        // ground dust rings
        for (Ring r : RINGS) if (r.dust) ringDraw(vc, m, r, pt, mc, false);
        for (Flame f : flames) if (!newLook) haze(vc, m, view, f, t);
        buffers.m_109912_(Types.blend(T_SMOKE));
        // trails and flame bodies (blend)
        vc = buffers.m_6299_(Types.blend(T_PLUME));
        int trails = 0;
        for (Flame f : flames) trails += trail(vc, m, view, f, pt, t);
        lastTrails = trails;
        for (Flame f : flames) if (!newLook) flame(vc, m, view, f, t);
        buffers.m_109912_(Types.blend(T_PLUME));
        // With ThrustVfx43 active, returning here also skips sparks, splash discs, boom flashes,
        // glowing rings and diamonds, so this method draws only smoke, dust rings and trails. The
        // QA counts are still filled.
        if (newLook) {
            lastQuads = quads; lastPuffs = PUFFS.size(); lastSparks = SPARKS.size(); lastRings = RINGS.size();
            return;
        }
        // additive layer
        vc = buffers.m_6299_(Types.add(T_CORE));
        for (Flame f : flames) core(vc, m, view, f, t);
        buffers.m_109912_(Types.add(T_CORE));
        vc = buffers.m_6299_(Types.add(T_GLOW));
        for (Flame f : flames) glows(vc, m, view, f, t);
        for (Spark s : SPARKS) sparkDraw(vc, m, view, s, pt);
        for (var en : SPLASH.entrySet()) {
            // Splash glow: an orange disc of radius 0.45 + 0.55k and a smaller white one, both
            // scaled by a 0.85–1 flicker. For example, k 0.5 gives an orange radius up to 0.725 at
            // alpha 0.275.
            double[] s = en.getValue(); float k = (float) s[3];
            if (k > 0.02f) {
                Vec3 at = new Vec3(s[0], s[1], s[2]);
                float f = 0.85f + 0.15f * flicker(t, en.getKey());
                disc(vc, m, at, new Vec3(0, 1, 0), (0.45f + 0.55f * k) * f, ORANGE, 0.55f * k, en.getKey());
                disc(vc, m, at.m_82520_(0, 0.01, 0), new Vec3(0, 1, 0), (0.2f + 0.25f * k) * f, WHITE, 0.45f * k, en.getKey() + 5);
            }
        }
        // sonic boom flash, fading over 3 time units
        for (IronFlightVis43 v : IronFlightVis43.ALL.values()) {
            // The flash lasts 3 time units after boomAt; Long.MIN_VALUE means no boom. The white
            // sprite grows from 0.4 to 0.7 as it fades.
            double age = t - v.boomAt;
            if (v.boomAt != Long.MIN_VALUE && age >= 0 && age < 3.0) {
                Entity e = mc.f_91073_.m_6815_(v.id);
                if (e instanceof AbstractClientPlayer p) {
                    float k = (float) (1.0 - age / 3.0);
                    Vec3 at = boomPoint(p, v);
                    sprite(vc, m, view, at, 0.4f + 0.3f * (1 - k), WHITE, 0.75f * k * nearFade(view, at), 0);
                    sprite(vc, m, view, at, 0.85f, HOT, 0.3f * k * nearFade(view, at), 0);
                }
            }
        }
        buffers.m_109912_(Types.add(T_GLOW));
        // glowing shock rings
        vc = buffers.m_6299_(Types.add(T_RING));
        for (Ring r : RINGS) if (!r.dust) ringDraw(vc, m, r, pt, mc, true);
        buffers.m_109912_(Types.add(T_RING));
        // shock diamonds last
        vc = buffers.m_6299_(Types.add(T_DIAMOND));
        for (Flame f : flames) diamonds(vc, m, view, f, t);
        buffers.m_109912_(Types.add(T_DIAMOND));

        lastQuads = quads; lastPuffs = PUFFS.size(); lastSparks = SPARKS.size(); lastRings = RINGS.size();
    }

    // ------------------------------------------------------------------ flame
    static final class Flame {
        /**
         * at is where the flame starts, d its direction, th its thrust, and len and r its length
         * and radius. base is its base width (-1 for none); self and fp mark first-person flames
         * and first-person palm flames.
         */
        IronFlightVis43 v; int n; Vec3 at, d; float th, len, r, base; int seed; boolean boost, self, fp;
    }

    /** Sets the strip settings for this flame; baseShare scales the flame's base width. */
    static void stripFor(Flame f, float baseShare) {
        // Sets the statics read by strip() and alpha(). Flames with a base width get base ×
        // baseShare and raised alpha floors of 0.55 and 0.8; the booster gets -1 and floors of
        // 0.15 and 0.5. A sole with share 0.85 starts 0.0935 wide.
        stripBase = f.base > 0f ? f.base * baseShare : -1f;
        floorPlume = f.base > 0f ? 0.55f : 0.15f;
        floorCone = f.base > 0f ? 0.8f : 0.5f;
        nearMin = f.fp ? 0.1 : 0.25;
        nearMax = f.fp ? 0.45 : 0.8;
    }

    /**
     * Restores the defaults. strip() reads these statics, so skipping this call would carry one
     * flame's settings into the next strip call.
     */
    static void stripReset() {
        stripBase = -1f;
        floorPlume = 0.15f;
        floorCone = 0.5f;
        nearMin = 0.25;
        nearMax = 0.8;
    }

    /** Brightness 0.25..1 from the sky and block light at a point. */
    static float lightAt(Minecraft mc, double x, double y, double z) {
        // Reads the packed light at the block: sky level from bits 20–23 and block level from bits
        // 4–7, each 0..15. Sky is scaled by the level's m_104805_(1f) factor and the brighter of
        // the two wins. For example, sky 15 with factor 0.5 and block 6 gives max(0.5, 0.4), which
        // maps to 0.625.
        int packed = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(x, y, z));
        int sky = packed >> 20 & 0xf;
        int block = packed >> 4 & 0xf;
        float day = mc.f_91073_.m_104805_(1f);
        float sk = sky / 15f * day;
        float l = Math.max(sk, block / 15f);
        return 0.25f + 0.75f * l;
    }

    /** Side-on fade: 1 when the camera sees the flame from the side, 0 when looking along its axis. */
    static float sideOn(View view, Flame f) {
        // a is the |cos| of the angle between the flame axis and the line to the camera. At or
        // below 0.8 the result is 1, and at 0.97 or more it is 0. A camera 20° off the axis gives
        // a ≈ 0.94 and a result of about 0.08; a camera on the start point gives 0.
        double tx = view.cx - f.at.f_82479_, ty = view.cy - f.at.f_82480_, tz = view.cz - f.at.f_82481_;
        double l = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (l < 1e-4) return 0f;
        double a = Math.abs((f.d.f_82479_ * tx + f.d.f_82480_ * ty + f.d.f_82481_ * tz) / l);
        return 1f - (float) smooth(0.8, 0.97, a);
    }

    /**
     * Smoothstep: 0 below e0, 1 above e1, eased in between; smooth(0.25, 0.8, 0.525) = 0.5.
     */
    static double smooth(double e0, double e1, double x) {
        double k = Mth.m_14008_((x - e0) / (e1 - e0), 0, 1);
        return k * k * (3 - 2 * k);
    }

    /**
     * The result spans about 0.82 to 1.10 of the flame length.
     */
    static float lenFlicker(Flame f, double t) {
        // two octaves at different rates
        return 0.86f + 0.20f * flicker(t, f.seed) + 0.08f * (flicker(t * 2.6, f.seed + 21) - 0.5f);
    }

    /**
     * The result spans 0.92 to 1.06 of the radius.
     */
    static float widthFlicker(Flame f, double t) { return 0.92f + 0.14f * flicker(t * 1.7, f.seed + 23); }

    /**
     * Three-stop ramps for strip(): start at the nozzle, mid at 40% and tip. EDGE serves the outer
     * plume, CONE the inner cone, and BLUE the additive inner core.
     */
    static final float[] EDGE0 = {1.0f, 0.74f, 0.32f};
    static final float[] EDGEM = {1.0f, 0.48f, 0.14f};
    static final float[] EDGE1 = {0.88f, 0.22f, 0.06f};
    static final float[] CONE0 = {1.0f, 0.95f, 0.7f};
    static final float[] CONEM = {1.0f, 0.78f, 0.35f};
    static final float[] CONE1 = {1.0f, 0.5f, 0.14f};
    static final float[] BLUE0 = {0.72f, 0.86f, 1.0f};
    static final float[] BLUEM = {0.52f, 0.70f, 1.0f};
    static final float[] BLUE1 = {0.36f, 0.52f, 1.0f};
    static final float[] HAZE = {0.97f, 0.93f, 0.88f};
    static final float[] TRAIL0 = {1.0f, 0.80f, 0.60f};
    static final float[] TRAIL1 = {0.86f, 0.86f, 0.90f};

    /** Smooth 1D value noise in [-1, 1]. */
    static float noise(double x, int seed) {
        // Hashes the two integer lattice points around x into [-1, 1) and blends them with
        // smoothstep; for example, x = 2.25 weighs point 3 by 0.15625. Equal seeds give the same
        // curve, so a flame keeps its pattern between frames.
        int i = Mth.m_14107_(x);
        double f = x - i;
        float a = hash(i, seed) * 2 - 1, b = hash(i + 1, seed) * 2 - 1;
        double s = f * f * (3 - 2 * f);
        return (float) (a + (b - a) * s);
    }

    /**
     * Mixes a and b with integer multiplies and xor-shifts, wrapping on overflow, then keeps the
     * low 24 bits to give a value in [0, 1).
     */
    static float hash(int a, int b) {
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xffffff) / (float) 0x1000000;
    }

    /**
     * Blends two noise octaves at 0.9 and 2.7 times t, weighted 0.6 and 0.4, and maps the [-1, 1]
     * sum to [0, 1].
     */
    static float flicker(double t, int seed) {
        return Mth.m_14036_(0.5f + 0.5f * (0.6f * noise(t * 0.9, seed) + 0.4f * noise(t * 2.7, seed + 1)), 0.0f, 1.0f);
    }

    /**
     * Draws the blended flame body as three strips. Two plume layers use opposite ±0.33 rotations
     * and different scroll speeds, then an inner cone runs at 70% length with base share 0.85.
     * Alpha follows sideOn(), so end-on views drop the body and glows() supplies the end view
     * instead.
     */
    static void flame(VertexConsumer vc, Matrix4f m, View view, Flame f, double t) {
        float fl = flicker(t, f.seed);
        float len = f.len * lenFlicker(f, t);
        float wid = f.r * widthFlicker(f, t);
        float k = Math.min(1f, f.th) * sideOn(view, f);
        if (k <= 0.01f) return;
        stripFor(f, 1f);
        strip(vc, m, view, f.at, f.d, len, wid, 1, EDGE0, EDGEM, EDGE1,
              0.50f * k * (0.85f + 0.15f * fl), (float) (-t * 0.23), 0.9f, t, f.seed, 0.5f, false, 0.33f, 0.24f);
        strip(vc, m, view, f.at, f.d, len * 0.94f, wid * 0.96f, 1, EDGE0, EDGEM, EDGE1,
              0.42f * k, (float) (-t * 0.29 + 0.37), 1.05f, t, f.seed + 29, 0.55f, false, -0.33f, 0.26f);
        stripFor(f, 0.85f);
        strip(vc, m, view, f.at, f.d, len * 0.7f, wid, 2, CONE0, CONEM, CONE1,
              0.92f * k, (float) (-t * 0.35), 1.3f, t, f.seed + 3, 0.30f, false, 0, 0.12f);
        stripReset();
    }

    /** Pale widening haze past the flame's middle, only at high thrust. */
    static void haze(VertexConsumer vc, Matrix4f m, View view, Flame f, double t) {
        // k ramps from 0 at thrust 0.55 to 1 at 1.05, e.g. 0.5 at thrust 0.8. The haze begins 45%
        // along the flame and uses shape 4, which widens to 2.6 times its radius; stripFor(f, 0)
        // turns off base narrowing.
        if (f.th < 0.55f) return;
        float k = Mth.m_14036_((f.th - 0.55f) / 0.5f, 0.0f, 1.0f) * sideOn(view, f);
        if (k <= 0.01f) return;
        Vec3 from = f.at.m_82549_(f.d.m_82490_(f.len * 0.45));
        stripFor(f, 0f);
        strip(vc, m, view, from, f.d, f.len * 1.05f, f.r * 1.5f, 4, HAZE, HAZE, HAZE,
              0.075f * k, (float) (-t * 0.6), 1.2f, t, f.seed + 41, 0.9f, false, 0, 0.3f);
        stripReset();
    }

    /**
     * Draws two additive strips: a blue inner core at 26% of the flame length (34% when boosted)
     * and a white-to-yellow hot core at 15% (20% boosted). side stays at 0.35 or more, so the
     * cores still show when looking along the flame.
     */
    static void core(VertexConsumer vc, Matrix4f m, View view, Flame f, double t) {
        float fl = flicker(t, f.seed + 9);
        // partial side-on fade for the core layers
        float side = 0.35f + 0.65f * sideOn(view, f);
        float kb = Math.min(1f, 0.75f * f.th + 0.08f) * side;
        float inner = f.len * (f.boost ? 0.34f : 0.26f) * (0.88f + 0.16f * fl);
        stripFor(f, 0.75f);
        strip(vc, m, view, f.at, f.d, inner, f.r * 0.9f, 3, BLUE0, BLUEM, BLUE1,
              0.62f * kb, (float) (-t * 0.5), 1.0f, t, f.seed + 31, 0.05f, true, 0, 0.08f);
        float k = Math.min(1f, 0.95f * f.th + 0.1f) * side;
        float len = f.len * (f.boost ? 0.20f : 0.15f) * (0.9f + 0.15f * fl);
        stripFor(f, 0.6f);
        strip(vc, m, view, f.at, f.d, len, f.r * 0.72f, 3, WHITE, WHITE, YELLOW,
              k, 0f, 1.0f, t, f.seed + 5, 0.04f, true, 0, 0f);
        stripReset();
    }

    /**
     * Draws a small white sprite and a wider warm sprite just past the nozzle, sized per nozzle
     * group, with the warm one capped at 0.5. Fins use FIN_BLOOM, and first-person flames get a
     * dimmer bloom. When the flame is seen end-on, two more sprites near its start fill in for the
     * faded body.
     */
    static void glows(VertexConsumer vc, Matrix4f m, View view, Flame f, double t) {
        float fl = 0.88f + 0.12f * flicker(t, f.seed + 17);
        float k = Math.min(1f, f.th);
        Vec3 at = f.at.m_82549_(f.d.m_82490_(f.base > 0 ? 0.032 : f.r * 0.6));
        float big = f.n == 4 ? 1.15f : (f.n <= 1 ? 0.62f : (f.n >= 5 ? 0.5f : 1.0f));
        float near = near(view, at, f);
        sprite(vc, m, view, at, (0.12f + 0.08f * k) * big * fl, WHITE, 0.70f * k * near, 0f);
        sprite(vc, m, view, at, Math.min(0.50f, (0.30f + 0.18f * k) * big) * fl, f.n >= 5 ? FIN_BLOOM : HOT, (f.self ? 0.18f : 0.30f) * k * near, 0f);
        // end view: warm glow when looking along the flame (not for the booster)
        float end = 1f - sideOn(view, f);
        if (end > 0.01f && f.n != 4) {
            float pk = f.n <= 1 ? 0.65f : 1.0f;
            Vec3 c = f.at.m_82549_(f.d.m_82490_(Math.min(f.len * 0.12, 0.25)));
            sprite(vc, m, view, c, f.r * 2.4f * fl * pk, YELLOW, 0.65f * end * k * near, 0f);
            sprite(vc, m, view, c, f.r * 1.1f * pk, WHITE, 0.85f * end * k * near, 0f);
        }
    }

    /**
     * Returns 0 within 0.25 blocks of the camera and 1 beyond 0.8, smoothly between.
     */
    static float nearFade(View view, Vec3 p) {
        double dx = p.f_82479_ - view.cx, dy = p.f_82480_ - view.cy, dz = p.f_82481_ - view.cz;
        return (float) smooth(0.25, 0.8, Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** First-person palm flames fade in closer to the camera: 0.1-0.45 instead of nearFade's range */
    static float near(View view, Vec3 p, Flame f) {
        // Other flames use the same falloff as nearFade().
        if (!f.fp) return nearFade(view, p);
        double dx = p.f_82479_ - view.cx, dy = p.f_82480_ - view.cy, dz = p.f_82481_ - view.cz;
        return (float) smooth(0.1, 0.45, Math.sqrt(dx * dx + dy * dy + dz * dz));
    }

    /** Shock diamonds: only on boosted flames with thrust of 0.7 or more. */
    static final float[] MACH = {0.72f, 0.86f, 1.0f};

    /**
     * k ramps from 0 at thrust 0.7 to 1 at 1.1 and follows sideOn(). The booster gets five
     * diamonds at 9% steps; fins get two and other nozzles three, at 11% steps. A booster flame 2
     * long places them near 0.18, 0.36 … 0.9, each 0.12 of r narrower and 16% dimmer than the
     * last.
     */
    static void diamonds(VertexConsumer vc, Matrix4f m, View view, Flame f, double t) {
        if (!f.boost || f.th < 0.7f) return;
        float k = Mth.m_14036_((f.th - 0.7f) / 0.4f, 0.0f, 1.0f) * sideOn(view, f);
        if (k <= 0.01f) return;
        int count = f.n == 4 ? 5 : (f.n >= 5 ? 2 : 3);
        float step = f.len * (f.n == 4 ? 0.09f : 0.11f);
        for (int i = 0; i < count; i++) {
            float s = step * (i + 1) * (1f + 0.04f * noise(t * 3, f.seed + i));
            Vec3 c = f.at.m_82549_(f.d.m_82490_(s));
            float w = f.r * (0.8f - 0.12f * i); // each diamond narrower than the one before
            float h = step * 0.45f;
            axisQuad(vc, m, view, c, f.d, w, h, MACH,
                     0.45f * k * (1f - 0.16f * i) * (0.85f + 0.15f * flicker(t * 2, f.seed + i)) * near(view, c, f));
        }
    }

    // ------------------------------------------------------------------ strips
    static void strip(VertexConsumer vc, Matrix4f m, View view, Vec3 p, Vec3 d, float len, float r0,
                      int shape, float[] c0, float[] c1, float alpha, float scroll, float rate,
                      double t, int seed, float wobble, boolean add) {
        // Two-stop version: no mid color, no rotation and a lick of 0.12.
        strip(vc, m, view, p, d, len, r0, shape, c0, null, c1, alpha, scroll, rate, t, seed, wobble, add, 0f, 0.12f);
    }

    /** Camera-facing strip along d in 10 segments.
     *  @param cm optional mid color at 0.4 (null = plain two-stop ramp) */
    static void strip(VertexConsumer vc, Matrix4f m, View view, Vec3 p, Vec3 d, float len, float r0,
                      int shape, float[] c0, float[] cm, float[] c1, float alpha, float scroll, float rate,
                      double t, int seed, float wobble, boolean add, float rot, float lick) {
        // Builds 11 cross-sections from the start to len along d and joins neighbors into 10
        // quads. Each cross-section wobbles off the axis by noise, takes its width from shape()
        // and its alpha from alpha() and the near band, and spreads along the side vector that
        // faces the camera. Nothing is drawn for len under 0.02 or alpha at or below 0.003.
        if (len < 0.02f || alpha <= 0.003f) return;
        Vec3 e1 = perp(d), e2 = d.m_82537_(e1);
        int segs = 10;
        // A flame of length 2 gets 1.12 times the width; flames up to length 1 get no widening.
        float widen = 1f + 0.12f * Math.max(0, len - 1f); // long flames widen
        double cr = Math.cos(rot), sr = Math.sin(rot); // rot turns the strip's side vector about d
        double plx = 0, ply = 0, plz = 0, prx = 0, pry = 0, prz = 0;
        float pa = 0, pv = 0;
        float[] pc = new float[3];
        for (int i = 0; i <= segs; i++) {
            float s = i / (float) segs;
            // Wobble scales with s, so the base stays on the nozzle and the tip sways most.
            double wob = wobble * r0 * s * 1.6 * widen;
            double ox = noise(s * 2.3 - t * 0.45, seed) * wob;
            double oy = noise(s * 2.1 - t * 0.50, seed + 7) * wob;
            double cx = p.f_82479_ + d.f_82479_ * len * s + e1.f_82479_ * ox + e2.f_82479_ * oy;
            double cy = p.f_82480_ + d.f_82480_ * len * s + e1.f_82480_ * ox + e2.f_82480_ * oy;
            double cz = p.f_82481_ + d.f_82481_ * len * s + e1.f_82481_ * ox + e2.f_82481_ * oy;
            // Edge licks grow toward the tip with s^0.7 and are added to the width factor;
            // negative widths are clamped to zero.
            float licking = lick * (float) Math.pow(s, 0.7) * noise(s * 5.5 - t * 1.6, seed + 13);
            float w = (r0 * widen * shape(shape, s) * (1f + 0.12f * noise(s * 3 - t * 0.8, seed + 11) + licking));
            if (w < 0) w = 0;
            // base width: smoothstep from stripBase to the shape width over s < 0.16
            if (stripBase > 0f && s < 0.16f) {
                float k = s / 0.16f;
                k = k * k * (3 - 2 * k);
                w = Mth.m_14179_(k, Math.min(stripBase, w), w);
            }
            double tx = view.cx - cx, ty = view.cy - cy, tz = view.cz - cz;
            double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);
            // The side vector is d crossed with the direction to the camera, so the strip turns
            // its face to the viewer. Looking exactly along d falls back to e1.
            double sx = d.f_82480_ * tz - d.f_82481_ * ty, sy = d.f_82481_ * tx - d.f_82479_ * tz, sz = d.f_82479_ * ty - d.f_82480_ * tx;
            double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
            if (sl < 1e-6) { sx = e1.f_82479_; sy = e1.f_82480_; sz = e1.f_82481_; } else { sx /= sl; sy /= sl; sz /= sl; }
            // Rotates the unit side vector about d by rot, using q = d × s as the second axis;
            // this holds while d is unit length.
            if (rot != 0f) {
                double qx = d.f_82480_ * sz - d.f_82481_ * sy, qy = d.f_82481_ * sx - d.f_82479_ * sz, qz = d.f_82479_ * sy - d.f_82480_ * sx;
                double nx = sx * cr + qx * sr, ny = sy * cr + qy * sr, nz = sz * cr + qz * sr;
                sx = nx; sy = ny; sz = nz;
            }
            double lx = cx - sx * w, ly = cy - sy * w, lz = cz - sz * w;
            double rx = cx + sx * w, ry = cy + sy * w, rz = cz + sz * w;
            // Alpha is the caller's alpha times the shape's profile times the near-camera fade;
            // for example, at 0.525 blocks with the default band the fade is 0.5.
            float a = alpha * alpha(shape, s) * (float) smooth(nearMin, nearMax, dist);
            float[] c;
            if (cm == null) c = new float[] { Mth.m_14179_(s, c0[0], c1[0]), Mth.m_14179_(s, c0[1], c1[1]), Mth.m_14179_(s, c0[2], c1[2]) };
            else if (s < 0.4f) { float u = s / 0.4f; c = new float[] { Mth.m_14179_(u, c0[0], cm[0]), Mth.m_14179_(u, c0[1], cm[1]), Mth.m_14179_(u, c0[2], cm[2]) }; }
            else { float u = (s - 0.4f) / 0.6f; c = new float[] { Mth.m_14179_(u, cm[0], c1[0]), Mth.m_14179_(u, cm[1], c1[1]), Mth.m_14179_(u, cm[2], c1[2]) }; }
            // Texture v is offset by scroll and stretched by rate along the strip, so a time-based
            // scroll moves the texture along the flame.
            float v = scroll + s * rate;
            // Each quad joins the previous cross-section, kept in the pl/pr fields, to this one;
            // add selects the premultiplied vertex().
            if (i > 0) {
                if (add) {
                    vertex(vc, m, plx, ply, plz, pc, pa, 0, pv);
                    vertex(vc, m, prx, pry, prz, pc, pa, 1, pv);
                    vertex(vc, m, rx, ry, rz, c, a, 1, v);
                    vertex(vc, m, lx, ly, lz, c, a, 0, v);
                } else {
                    vertexBlend(vc, m, plx, ply, plz, pc, pa, 0, pv);
                    vertexBlend(vc, m, prx, pry, prz, pc, pa, 1, pv);
                    vertexBlend(vc, m, rx, ry, rz, c, a, 1, v);
                    vertexBlend(vc, m, lx, ly, lz, c, a, 0, v);
                }
                quads++;
            }
            plx = lx; ply = ly; plz = lz; prx = rx; pry = ry; prz = rz; pa = a; pv = v; pc = c;
        }
    }

    /** width profile along the strip, t in 0..1 */
    static float shape(int s, float t) {
        // At t = 0, shape 1 is 1.25 and shape 2 is 1, and both reach 0 at the tip. Shape 4 grows
        // from 1 to 2.6, and the default runs from 0.77 down to 0.05.
        return switch (s) {
            case 1 -> (1.25f + 1.35f * (float) Math.sqrt(t)) * (1f - (float) Math.pow(t, 2.2));
            case 2 -> (1.0f + 0.85f * (float) Math.sqrt(t)) * (1f - (float) Math.pow(t, 1.7));
            case 4 -> 1f + 1.6f * t;
            default -> 0.72f * (float) Math.pow(1f - t, 0.8) + 0.05f;
        };
    }

    /** alpha profile along the strip; shapes 1 and 2 use floorPlume and floorCone near the base */
    static float alpha(int s, float t) {
        // Shape 1 starts at floorPlume and its ramp reaches full strength by t = (1 - floorPlume)
        // / 6, e.g. t ≈ 0.14 for 0.15, before the tip falloff. Shape 4 peaks at 1 in the middle,
        // and the default falls from 1 to 0.
        return switch (s) {
            case 1 -> (float) Math.pow(1f - t, 1.3) * Math.min(1f, t * 6f + floorPlume);
            case 2 -> (float) Math.pow(1f - t, 1.1) * Math.min(1f, t * 10f + floorCone);
            case 4 -> 4f * t * (1f - t);
            default -> (float) Math.pow(1f - t, 0.7);
        };
    }

    // ---------------------------------------------------------------- trails
    static int trail(VertexConsumer vc, Matrix4f m, View view, Flame f, float pt, double t) {
        // Walks the trail points from the flame start outward, drawing one blended ribbon per step
        // and returning the count. The walk reaches up to 16 blocks for the booster, 7 for fins
        // and 10 otherwise. Nothing is drawn with fewer than 2 points or in first person.
        IronFlightVis43.Trail tr = f.v.trails[f.n];
        if (tr.size < 2 || f.self) return 0; // no trails in first person
        float maxLen = f.n == 4 ? 16f : (f.n >= 5 ? 7f : 10f);
        double acc = 0;
        double ax = f.at.f_82479_, ay = f.at.f_82480_, az = f.at.f_82481_;
        float w0 = f.r * (f.n == 4 || f.n >= 5 ? 1.0f : 1.2f);
        float a0 = Math.min(1f, f.th) * (f.n == 4 ? 0.30f : (f.n >= 5 ? 0.20f : 0.28f));
        int drawn = 0;
        float prevA = a0 * nearFade(view, f.at);
        float prevW = w0;
        for (int i = 0; i < tr.size; i++) {
            double bx = tr.x[i], by = tr.y[i], bz = tr.z[i];
            double seg = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
            if (seg < 1e-3) continue;
            if (seg > 8) break; // jump (e.g. teleport): stop the trail here
            double nacc = acc + seg;
            double age = t - tr.at[i];
            // The fade multiplies the distance and age falloffs, and alpha uses it squared: 5
            // blocks into a 10-block trail at age 7 gives k = 0.25, so alpha is a0 × 0.0625 × the
            // point weight.
            float k = (float) Math.max(0, 1 - nacc / maxLen) * (float) Math.max(0, 1 - age / 14.0);
            float a = a0 * k * k * tr.w[i] * nearFade(view, new Vec3(bx, by, bz));
            // the trail widens with distance from the nozzle
            float w = w0 * (1f + (float) nacc * 0.04f);
            // Color moves from TRAIL0 to TRAIL1 over the first 40% of maxLen (distance × 2.5,
            // clamped).
            float u0 = (float) Mth.m_14008_(acc / maxLen * 2.5, 0, 1);
            float u1 = (float) Mth.m_14008_(nacc / maxLen * 2.5, 0, 1);
            float[] ca = { Mth.m_14179_(u0, TRAIL0[0], TRAIL1[0]), Mth.m_14179_(u0, TRAIL0[1], TRAIL1[1]), Mth.m_14179_(u0, TRAIL0[2], TRAIL1[2]) };
            float[] cb = { Mth.m_14179_(u1, TRAIL0[0], TRAIL1[0]), Mth.m_14179_(u1, TRAIL0[1], TRAIL1[1]), Mth.m_14179_(u1, TRAIL0[2], TRAIL1[2]) };
            ribbonBlend(vc, m, view, ax, ay, az, bx, by, bz, prevW, w, ca, cb, prevA, a,
                        (float) (acc * 0.15 - t * 0.10), (float) (nacc * 0.15 - t * 0.10));
            drawn++;
            acc = nacc;
            ax = bx; ay = by; az = bz; prevA = a; prevW = w;
            // Stops once the distance limit is reached or the alpha is at or below 0.002.
            if (acc >= maxLen || a <= 0.002f) break;
        }
        return drawn;
    }

    /** Camera-facing ribbon segment from a to b, drawn with plain alpha. */
    static void ribbonBlend(VertexConsumer vc, Matrix4f m, View view, double ax, double ay, double az,
                            double bx, double by, double bz, float w0, float w1, float[] c0, float[] c1,
                            float a0, float a1, float v0, float v1) {
        // The ribbon's side is the segment crossed with the direction from its midpoint to the
        // camera; when the camera lies on the segment's line, no quad is drawn. Widths and alphas
        // are given per end.
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
        double tx = view.cx - mx, ty = view.cy - my, tz = view.cz - mz;
        double sx = dy * tz - dz * ty, sy = dz * tx - dx * tz, sz = dx * ty - dy * tx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx /= sl; sy /= sl; sz /= sl;
        vertexBlend(vc, m, ax - sx * w0, ay - sy * w0, az - sz * w0, c0, a0, 0, v0);
        vertexBlend(vc, m, ax + sx * w0, ay + sy * w0, az + sz * w0, c0, a0, 1, v0);
        vertexBlend(vc, m, bx + sx * w1, by + sy * w1, bz + sz * w1, c1, a1, 1, v1);
        vertexBlend(vc, m, bx - sx * w1, by - sy * w1, bz - sz * w1, c1, a1, 0, v1);
        quads++;
    }

    /**
     * Same geometry as ribbonBlend(), but with additive, premultiplied vertices.
     */
    static void ribbon(VertexConsumer vc, Matrix4f m, View view, double ax, double ay, double az,
                       double bx, double by, double bz, float w0, float w1, float[] c0, float[] c1,
                       float a0, float a1, float v0, float v1) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double mx = (ax + bx) * 0.5, my = (ay + by) * 0.5, mz = (az + bz) * 0.5;
        double tx = view.cx - mx, ty = view.cy - my, tz = view.cz - mz;
        double sx = dy * tz - dz * ty, sy = dz * tx - dx * tz, sz = dx * ty - dy * tx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx /= sl; sy /= sl; sz /= sl;
        vertex(vc, m, ax - sx * w0, ay - sy * w0, az - sz * w0, c0, a0, 0, v0);
        vertex(vc, m, ax + sx * w0, ay + sy * w0, az + sz * w0, c0, a0, 1, v0);
        vertex(vc, m, bx + sx * w1, by + sy * w1, bz + sz * w1, c1, a1, 1, v1);
        vertex(vc, m, bx - sx * w1, by - sy * w1, bz - sz * w1, c1, a1, 0, v1);
        quads++;
    }

    // ---------------------------------------------------------------- sparks
    /** Quad centered at c, +-h along axis d and +-w sideways, turned toward the camera. */
    static void axisQuad(VertexConsumer vc, Matrix4f m, View view, Vec3 c, Vec3 d, float w, float h,
                         float[] rgb, float a) {
        // The sideways vector is d crossed with the direction to the camera; seen straight along
        // d, the quad is skipped. Texture v runs from 1 at -h to 0 at +h.
        double tx = view.cx - c.f_82479_, ty = view.cy - c.f_82480_, tz = view.cz - c.f_82481_;
        double sx = d.f_82480_ * tz - d.f_82481_ * ty, sy = d.f_82481_ * tx - d.f_82479_ * tz, sz = d.f_82479_ * ty - d.f_82480_ * tx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-6) return;
        sx = sx / sl * w; sy = sy / sl * w; sz = sz / sl * w;
        double hx = d.f_82479_ * h, hy = d.f_82480_ * h, hz = d.f_82481_ * h;
        vertex(vc, m, c.f_82479_ - sx - hx, c.f_82480_ - sy - hy, c.f_82481_ - sz - hz, rgb, a, 0, 1);
        vertex(vc, m, c.f_82479_ + sx - hx, c.f_82480_ + sy - hy, c.f_82481_ + sz - hz, rgb, a, 1, 1);
        vertex(vc, m, c.f_82479_ + sx + hx, c.f_82480_ + sy + hy, c.f_82481_ + sz + hz, rgb, a, 1, 0);
        vertex(vc, m, c.f_82479_ - sx + hx, c.f_82480_ - sy + hy, c.f_82481_ - sz + hz, rgb, a, 0, 0);
        quads++;
    }

    /**
     * Interpolates position by pt and colors by life fraction: white for the first 35%, yellow up
     * to 70%, then orange. Moving sparks become streaks along their velocity with half-length
     * min(0.16, 0.45 × speed), e.g. 0.135 at speed 0.3. At speed 0.05 or below, a round sprite 1.4
     * times the size is drawn instead.
     */
    static void sparkDraw(VertexConsumer vc, Matrix4f m, View view, Spark s, float pt) {
        float k = (s.age + pt) / s.life;
        if (k >= 1) return;
        double x = s.x + s.vx * pt, y = s.y + s.vy * pt, z = s.z + s.vz * pt;
        Vec3 c = new Vec3(x, y, z), v = new Vec3(s.vx, s.vy, s.vz);
        double sp = v.m_82553_();
        float[] col = k < 0.35f ? WHITE : (k < 0.7f ? YELLOW : ORANGE);
        float a = (1f - k) * 0.85f * nearFade(view, c);
        if (sp > 0.05) axisQuad(vc, m, view, c, v.m_82490_(1.0 / sp), s.size, (float) Math.min(0.16, sp * 0.45), col, a);
        else sprite(vc, m, view, c, s.size * 1.4f, col, a, 0f);
    }

    // ------------------------------------------------------------- rings
    static void ringDraw(VertexConsumer vc, Matrix4f m, Ring r, float pt, Minecraft mc, boolean add) {
        // Subtracting delay keeps the ring hidden until its start. The radius eases out: at half
        // life the cubic gives 0.875, so a ring growing from 0.3 to 3.6 has radius 3.19 then,
        // while its alpha is alpha × 0.5 × 0.85.
        float age = r.age + pt - r.delay;
        if (age < 0) return;
        float k = Mth.m_14036_(age / r.life, 0, 1);
        float e = 1f - (1f - k) * (1f - k) * (1f - k); // easeOutCubic expansion
        float rad = Mth.m_14179_(e, r.r0, r.r1);
        float a = r.alpha * (1f - k) * (1f - k * 0.3f);
        Vec3 n = new Vec3(r.nx, r.ny, r.nz), c = new Vec3(r.x, r.y, r.z);
        if (add) disc(vc, m, c, n, rad, r.rgb, a, 3);
        else {
            // dust: lit dull color, blended
            float light = lightAt(mc, r.x, r.y + 0.3, r.z);
            // Light is sampled 0.3 above the ring center, and the dust draws at 0.8 of the ring
            // alpha.
            float[] col = { 0.62f * light, 0.58f * light, 0.52f * light };
            discBlend(vc, m, c, n, rad, col, a * 0.8f);
        }
    }

    /** Additive quad centered at p facing n, +-r wide, rotated by an angle hashed from seed. */
    static void disc(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 n, float r, float[] rgb, float a, int seed) {
        // The quad's in-plane angle comes from hash(seed, 3), so one seed always gives the same
        // turn. e1 is the turned half-axis of length r, and e2 = n × e1 is the other, also of
        // length r for a unit n.
        if (a <= 0.003f) return;
        Vec3 u = perp(n), w = n.m_82537_(u);
        float ang = 6.2831855f * hash(seed, 3);
        Vec3 e1 = u.m_82490_(Mth.m_14089_(ang) * r).m_82549_(w.m_82490_(Mth.m_14031_(ang) * r));
        Vec3 e2 = n.m_82537_(e1);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ - e2.f_82479_, p.f_82480_ - e1.f_82480_ - e2.f_82480_, p.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ - e2.f_82479_, p.f_82480_ + e1.f_82480_ - e2.f_82480_, p.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + e1.f_82479_ + e2.f_82479_, p.f_82480_ + e1.f_82480_ + e2.f_82480_, p.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - e1.f_82479_ + e2.f_82479_, p.f_82480_ - e1.f_82480_ + e2.f_82480_, p.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, a, 0, 0);
        quads++;
    }

    /** Alpha-blended quad centered at p facing n, +-r wide. */
    static void discBlend(VertexConsumer vc, Matrix4f m, Vec3 p, Vec3 n, float r, float[] rgb, float a) {
        // Same square as disc() without the hashed turn, using blended vertices.
        if (a <= 0.003f) return;
        Vec3 u = perp(n);
        Vec3 e1 = u.m_82490_(r);
        Vec3 e2 = n.m_82537_(u).m_82490_(r);
        vertexBlend(vc, m, p.f_82479_ - e1.f_82479_ - e2.f_82479_, p.f_82480_ - e1.f_82480_ - e2.f_82480_, p.f_82481_ - e1.f_82481_ - e2.f_82481_, rgb, a, 0, 1);
        vertexBlend(vc, m, p.f_82479_ + e1.f_82479_ - e2.f_82479_, p.f_82480_ + e1.f_82480_ - e2.f_82480_, p.f_82481_ + e1.f_82481_ - e2.f_82481_, rgb, a, 1, 1);
        vertexBlend(vc, m, p.f_82479_ + e1.f_82479_ + e2.f_82479_, p.f_82480_ + e1.f_82480_ + e2.f_82480_, p.f_82481_ + e1.f_82481_ + e2.f_82481_, rgb, a, 1, 0);
        vertexBlend(vc, m, p.f_82479_ - e1.f_82479_ + e2.f_82479_, p.f_82480_ - e1.f_82480_ + e2.f_82480_, p.f_82481_ - e1.f_82481_ + e2.f_82481_, rgb, a, 0, 0);
        quads++;
    }

    // ------------------------------------------------------------- vertices
    /** Additive vertex: color premultiplied by alpha, full bright. */
    static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, float[] rgb,
                       float a, float u, float v) {
        // Alpha is clamped to 0..1, multiplied into the color and also written as alpha, which
        // suits additive blending. Positions are transformed by m here, before they reach the
        // consumer.
        float k = Mth.m_14036_(a, 0f, 1f);
        Vector4f w = m.transform(V4.set((float) x, (float) y, (float) z, 1f));
        vc.m_5954_(w.x, w.y, w.z, rgb[0] * k, rgb[1] * k, rgb[2] * k,
                   k, u, v, OverlayTexture.f_118083_, 0xF000F0, 0, 1, 0);
    }

    /** Blended vertex: plain color with alpha, full bright. */
    static void vertexBlend(VertexConsumer vc, Matrix4f m, double x, double y, double z, float[] rgb, float a, float u, float v) {
        // The color goes in unscaled with the clamped alpha, for plain alpha blending.
        float k = Mth.m_14036_(a, 0f, 1f);
        Vector4f w = m.transform(V4.set((float) x, (float) y, (float) z, 1f));
        vc.m_5954_(w.x, w.y, w.z, rgb[0], rgb[1], rgb[2], k, u, v, OverlayTexture.f_118083_, 0xF000F0, 0, 1, 0);
    }

    /**
     * Scratch vector reused by vertex() and vertexBlend(); each call reads it right after set(),
     * so calls must not interleave across threads.
     */
    private static final Vector4f V4 = new Vector4f();

    /** Camera-facing sprite rotated by rot. */
    static void sprite(VertexConsumer vc, Matrix4f m, View v, Vec3 p, float r, float[] rgb, float a, float rot) {
        // Builds the two half-axes by turning the camera right and up vectors by rot and scaling
        // them by r, then emits one square quad around p. Nothing is drawn for alpha at or below
        // 0.003 or for r at or below 0.
        if (a <= 0.003f || r <= 0) return;
        float c = Mth.m_14089_(rot), s = Mth.m_14031_(rot);
        float ax = (v.rx * c + v.ux * s) * r, ay = (v.ry * c + v.uy * s) * r, az = (v.rz * c + v.uz * s) * r;
        float bx = (v.ux * c - v.rx * s) * r, by = (v.uy * c - v.ry * s) * r, bz = (v.uz * c - v.rz * s) * r;
        vertex(vc, m, p.f_82479_ - ax - bx, p.f_82480_ - ay - by, p.f_82481_ - az - bz, rgb, a, 0, 1);
        vertex(vc, m, p.f_82479_ + ax - bx, p.f_82480_ + ay - by, p.f_82481_ + az - bz, rgb, a, 1, 1);
        vertex(vc, m, p.f_82479_ + ax + bx, p.f_82480_ + ay + by, p.f_82481_ + az + bz, rgb, a, 1, 0);
        vertex(vc, m, p.f_82479_ - ax + bx, p.f_82480_ - ay + by, p.f_82481_ - az + bz, rgb, a, 0, 0);
        quads++;
    }

    /**
     * Same square as sprite(), but taking raw coordinates and using blended vertices; draw() uses
     * it for smoke puffs.
     */
    static void spriteBlend(VertexConsumer vc, Matrix4f m, View v, double x, double y, double z, float r, float[] rgb, float a, float rot) {
        if (a <= 0.003f || r <= 0) return;
        float c = Mth.m_14089_(rot), s = Mth.m_14031_(rot);
        float ax = (v.rx * c + v.ux * s) * r, ay = (v.ry * c + v.uy * s) * r, az = (v.rz * c + v.uz * s) * r;
        float bx = (v.ux * c - v.rx * s) * r, by = (v.uy * c - v.ry * s) * r, bz = (v.uz * c - v.rz * s) * r;
        vertexBlend(vc, m, x - ax - bx, y - ay - by, z - az - bz, rgb, a, 0, 1);
        vertexBlend(vc, m, x + ax - bx, y + ay - by, z + az - bz, rgb, a, 1, 1);
        vertexBlend(vc, m, x + ax + bx, y + ay + by, z + az + bz, rgb, a, 1, 0);
        vertexBlend(vc, m, x - ax + bx, y - ay + by, z - az + bz, rgb, a, 0, 0);
        quads++;
    }

    /**
     * True for any nonzero booster value, not only the value 2 that tick() and draw() check.
     */
    static boolean booster(IronFlightVis43 v) {
        return v.booster != 0;
    }
}
