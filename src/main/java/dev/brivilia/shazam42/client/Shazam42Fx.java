/*
 * Keeps client-side lists of timed lightning effects and fills them from server effect packets in
 * fx or from local calls. It advances them once per client tick in tick, which spawns particles,
 * screen flashes, follow-up scorches, wisps and bursts and drops expired entries, and it draws
 * them at the AFTER_LEVEL render stage. Drawing reuses view matrices captured at the AFTER_SKY and
 * AFTER_PARTICLES stages of the same frame, plus hand, elbow and chest anchors that AnchorLayer
 * records during entity rendering. Both are tagged with a frame counter that render advances after
 * each AFTER_LEVEL pass. Ages are in ticks from time(), and all geometry goes through Bolt42,
 * first in a smoke batch and then in a glow batch.
 */
package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Math;
import dev.brivilia.shazam42.Shazam42Net;
import dev.brivilia.shazam42.Shazam42Ult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side world-space lightning effects: strikes, shocks, arcs, bursts, shots, rings, smoke
 * and scorch marks, plus the per-player hand/elbow/chest anchors captured by {@link AnchorLayer}.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Fx {

    /**
     * Colour triples with red, green and blue in 0..1, passed to the Bolt42 glow, ring, disc and
     * ribbon calls. Each array is a single shared instance, so writing into one recolours every
     * effect that uses it.
     */
    static final float[] BLUE = {0.55f, 0.72f, 1.0f};
    static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    static final float[] PALE = {0.82f, 0.90f, 1.0f};
    static final float[] SMOKE_RGB = {0.93f, 0.95f, 1.0f};
    static final float[] SCORCH_RGB = {0.06f, 0.05f, 0.05f};

    /**
     * Each list holds one kind of live effect. fx and tick append to them, tick prunes expired
     * entries, and draw walks them every frame, so every start or end stamp must be in the
     * tick-plus-partial units that time() returns.
     */
    static final List<Strike> STRIKES = new ArrayList<>();
    static final List<ShockFx> SHOCKS = new ArrayList<>();
    static final List<ArcFx> ARCS = new ArrayList<>();
    static final List<BlastFx> BLASTS = new ArrayList<>();
    static final List<RingFx> RINGS = new ArrayList<>();
    static final List<Wisp> WISPS = new ArrayList<>();
    static final List<Scorch> SCORCHES = new ArrayList<>();
    static final List<BurstFx> BURSTS = new ArrayList<>();
    static final List<ShotFx> SHOTS = new ArrayList<>();
    /**
     * Keyed by entity id. AnchorLayer creates or overwrites an entry each time it renders a
     * qualifying player, and tick drops entries whose id no longer resolves to an entity in the
     * level.
     */
    static final Map<Integer, Anchors> ANCHORS = new HashMap<>();

    // View transform captured during level rendering.
    private static final Matrix4f VIEW = new Matrix4f();
    /**
     * Set at AFTER_PARTICLES and consumed at AFTER_LEVEL. When it is still false there, the view
     * is rebuilt from the camera angles instead of reusing a matrix left over from an earlier
     * frame.
     */
    private static boolean viewCaptured;
    /**
     * Advanced in render's finally block after every AFTER_LEVEL event, including ones that draw
     * nothing. Anchors and the AFTER_SKY capture are matched against it.
     */
    static int frame;
    static float flash; // current screen light wash
    /**
     * Negative means no light wash is running. flashAlpha returns 0 then, and resets this to -1
     * once the decayed value drops below 0.004.
     */
    static double flashAt = -1.0;
    /**
     * Value that flashAlpha decays from. flash holds the current, decayed value that flashNear
     * compares new flashes against.
     */
    static float flashPeak;

    // QA telemetry: counters of what the renderer actually drew.
    public static int framesDrawn;
    public static int strikesStarted;
    public static int handBolts;
    public static int shotsSeen;
    public static int shotHands;
    public static int shotBodyHits;
    public static int shotBlockHits;
    public static int grabFrames;
    public static int loadFrames;
    public static int windFrames;
    public static int returnStrokes;
    public static int restrikes;
    public static int handBoltFrames;
    public static int blastFrames;
    public static int ballFrames;
    public static int shockFrames;
    public static int anchorCaptures;
    public static int depthRestores;
    public static float lastReveal;
    public static float lastIntensity;
    public static float lastFlash;

    public static String lastStage = "";

    private Shazam42Fx() {}

    // ----- Timeline ------------------------------------------------------

    static double time(float partial) {
        // Returns the level's tick counter plus the partial-tick fraction, so effect ages are
        // fractional ticks. With no level it yields 0, and fx and tick return before relying on
        // it.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    public static void clear() {
        // Called from tick when the level is gone. Besides these lists it resets the helper effect
        // classes and the flash, but it leaves frame, the captured matrices and the counters
        // untouched.
        STRIKES.clear();
        SHOCKS.clear();
        ARCS.clear();
        BLASTS.clear();
        RINGS.clear();
        WISPS.clear();
        SCORCHES.clear();
        BURSTS.clear();
        SHOTS.clear();
        ANCHORS.clear();
        Shazam42Char.clear();
        Shazam42Impact.clear();
        Shazam42Storm.clear();
        Shazam42Ghosts.clear();
        flash = 0;
        flashAt = -1;
    }

    /** A lightning strike from the sky (or from a fixed top) down to a point, entity or hand. */
    static final class Strike {
        /**
         * Seeds the Rng in fx that derives height, top offset, re-strike times and fine seeds;
         * drawStrike also hashes it for per-tick flicker.
         */
        long seed;
        int entity = -1; // >=0 follows that entity, -1 a static point
        /**
         * Bottom end used when the entity id does not resolve. For hand bolts it is the packet
         * point raised by 1.3.
         */
        Vec3 point;
        /**
         * Time the leader begins, in time() units. fx pushes it into the future when the requested
         * lead exceeds 4 ticks, and drawStrike draws nothing before it.
         */
        double start;
        float leader; // ticks of leader before the return stroke
        /**
         * Scales the bolt width (treated as at least 0.8) and the intensity (capped at 1.3), as
         * well as flash strength and scorch radius.
         */
        float power;
        /**
         * Vertical distance from bottom to top, used only when fixedTop is null.
         */
        float height;
        long[] fine = new long[4]; // per-version detail seeds
        Vec3 fixedTop; // explicit top end, else an offset above the bottom
        boolean toHand; // bolt descends into the player's hand
        boolean compact; // smaller ground glow
        float[] restrikeAt; // re-strike offsets after the return stroke

        // draw state
        Bolt42.Shape shape;
        /**
         * Version the cached shape was built for; -1 forces the first build.
         */
        int shapeFor = -1;
        /**
         * Set once by tick when the leader time is reached, so the return-stroke flash, scorch and
         * smoke fire only once.
         */
        boolean struck;
        /**
         * True when the strike point was within 1.2 blocks of the ground at the return stroke. It
         * decides whether wisps and smoke puffs start at ground height or just below the point.
         */
        boolean groundHit;

        /**
         * Horizontal offset of the top from the bottom, each component in -4.5..4.5 blocks.
         */
        double topX;
        double topZ;

        /**
         * Time of the return stroke: start 100 with leader 4 gives 104.
         */
        double hitTime() {
            return start + leader;
        }
    }

    /** Crawling shock arcs around an entity for a while. */
    static final class ShockFx {
        int entity;
        double start;
        /**
         * Arcs and particles stop after end. The entry itself lingers 2 more ticks before tick
         * removes it.
         */
        double end;
        long seed;
        float power;
        /**
         * Only packet shocks set smoke; shocks from shockOn do not.
         */
        boolean smoke;
    }

    /** Jagged arc between two entities or points. */
    static final class ArcFx {
        /**
         * Entity ids for the two ends, -1 when an end is a fixed point. An id that resolves
         * replaces pa or pb with that entity's box centre on every frame.
         */
        int a = -1;
        int b = -1;
        Vec3 pa;
        Vec3 pb;
        double start;
        double end;
        long seed;
        float power;
    }

    /** Energy blast from the caster's hands to a point or target. */
    static final class BlastFx {
        int caster;
        /**
         * When this id is 0 or more and resolves, that entity's box centre replaces end on each
         * frame.
         */
        int target;
        Vec3 end;
        Vec3 dir;
        double start;
        /**
         * Length in ticks, at least 4. The bolts decay with a time constant of 0.45 of it, and the
         * entry is dropped 2 ticks after it ends.
         */
        float dur;
        long seed;
        float power;
    }

    /** Expanding ground ring. */
    static final class RingFx {
        /**
         * Ground centre. The ring grows to radius over its first 8 ticks of a 12-tick life.
         */
        Vec3 at;
        double start;
        float radius;
    }

    /** Rising smoke wisp after a strike. */
    static final class Wisp {
        /**
         * Foot of the spiral. life is in ticks, radius is the starting spiral size, phase is the
         * starting angle, and rise multiplies the climb speed.
         */
        Vec3 base;
        double start;
        float life;
        float radius;
        float phase;
        float rise;
        long seed;
    }

    /** Dark ground scorch mark that fades out. */
    static final class Scorch {
        /**
         * Scorch marks live 300 ticks: full opacity for 240, then fading. The seed is passed on to
         * Bolt42.disc.
         */
        Vec3 at;
        double start;
        float radius;
        long seed;
    }

    /** Burst of short arcs and glow at a point. */
    static final class BurstFx {
        /**
         * Centre of the burst. power sets the arc count, arc length and glow radii in drawBurst.
         */
        Vec3 at;
        Vec3 dir;
        double start;
        float power;
        long seed;
        // Slow modes play the early part of the burst at half speed.
        boolean slow;
        boolean slowLong;
    }

    /** Bolt projectile flying from the caster to its landing point. */
    static final class ShotFx {
        int caster;
        int target;
        /**
         * 0 for the right hand, 1 for the left; it picks the anchor the shot starts from.
         */
        int hand;
        int hit; // 0 miss 1 mob 2 block
        Vec3 from;
        Vec3 end;
        /**
         * Launch time. The head moves at 3 blocks per tick from here.
         */
        double start;
        long seed;
        /**
         * Set when the arrival time is reached. After that drawShot stops, and the entry lingers 3
         * ticks.
         */
        boolean landed;

        double dist() {
            return from.m_82554_(end);
        }

        double arrival() {
            // Ticks until landing at 3 blocks per tick, never under half a tick: 12 blocks gives
            // 4, and 1 block gives 0.5.
            return Math.max(0.5, dist() / 3.0);
        }
    }

    /** Client-side shock on an entity without a packet. */
    static void shockOn(int entity, float ticks, float power) {
        // Starts at time(0), the current whole tick, and takes a fresh seed from the level's
        // random source rather than from a packet.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        ShockFx s = new ShockFx();
        s.entity = entity;
        s.start = time(0);
        s.end = s.start + ticks;
        s.seed = mc.f_91073_.f_46441_.m_188505_();
        s.power = power;
        s.smoke = false;
        SHOCKS.add(s);
    }

    /**
     * Remaps elapsed age: half speed during the first beat ({@code longBeat} 10 ticks, else 6),
     * normal speed after.
     */
    static double slowAge(double t, boolean longBeat) {
        // With a 6-tick beat, t = 4 maps to 2 and t = 8 maps to 3 + 2 = 5. Both branches give beat
        // / 2 at the beat, so the curve is continuous there.
        double beat = longBeat ? 10.0 : 6.0;
        return t < beat ? t * 0.5 : beat * 0.5 + (t - beat);
    }

    /**
     * Per-player hand, elbow and chest positions in world space, captured by {@link AnchorLayer}
     * during entity rendering and tagged with the frame they were captured in.
     */
    static final class Anchors {
        /**
         * -1 marks an entry that has not been captured yet.
         */
        int frame = -1;
        Vec3 rightHand = Vec3.f_82478_;
        Vec3 leftHand = Vec3.f_82478_;
        Vec3 rightElbow = Vec3.f_82478_;
        Vec3 leftElbow = Vec3.f_82478_;
        Vec3 chest = Vec3.f_82478_;
    }

    /**
     * Inverse of the pose matrix seen at AFTER_SKY; earlyFrame records which frame it belongs to.
     */
    private static final Matrix4f EARLY_INV = new Matrix4f();
    private static int earlyFrame = -1;

    /** Inverse view rotation for entity rendering: this frame's AFTER_SKY capture, else built from the camera. */
    static Matrix4f entityViewInverse() {
        // Returns the shared EARLY_INV instance, so callers must not modify it. The fallback
        // converts camera yaw and pitch from degrees to radians and builds a fresh matrix.
        if (earlyFrame == frame) return EARLY_INV;
        Camera c = Minecraft.m_91087_().f_91063_.m_109153_();
        return new Matrix4f()
                .rotationY(-(c.m_90590_() + 180f) * 0.017453292F)
                .rotateX(-c.m_90589_() * 0.017453292F);
    }

    // ----- Events --------------------------------------------------------

    /** An effect packet from the server. */
    static void fx(Shazam42Net.Fx p) {
        // Each packet kind builds one effect from the packet's fields: the two xyz triples are
        // points or directions, a and b are entity ids, extra is a duration or mode value, and
        // power is a strength. Kinds 8 to 12, 15, 16 and 17 are handed to other classes.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        double now = time(0);
        switch (p.kind()) {
            case 1 -> { // strike; negative extra marks a compact bolt
                Strike s = new Strike();
                s.seed = p.seed();
                s.entity = p.a();
                s.point = new Vec3(p.x(), p.y(), p.z());
                s.compact = p.extra() < 0f;
                // The leader lasts at most 4 ticks; any longer lead delays the start.
                float lead = Math.max(1f, p.extra());
                // Examples: extra 10 gives lead 10 and grow 4, so start = now + 6 and leader = 4.
                // A compact strike with extra -2 gets lead 1, so it starts now with a 1-tick
                // leader.
                float grow = Math.min(lead, 4f);
                s.start = now + (lead - grow);
                s.leader = grow;
                s.power = p.power();
                // Values are drawn from r in a fixed order: height, top offsets, re-strike count
                // and times, then the fine seeds. Inserting or reordering a draw shifts every
                // value after it for a given seed.
                Bolt42.Rng r = new Bolt42.Rng(s.seed);
                // Height is 34 to 56 blocks.
                s.height = (float) (34 + 22 * r.d());
                // Top sits off to the side of the impact column.
                s.topX = (r.d() - 0.5) * 9.0;
                s.topZ = (r.d() - 0.5) * 9.0;
                // Two re-strikes, or three when a draw falls under 0.45. They are spaced 3.4 ticks
                // apart starting 3 ticks after the return stroke, giving 3..4.6, 6.4..8 and
                // 9.8..11.4.
                int n = 2 + (r.d() < 0.45 ? 1 : 0);
                s.restrikeAt = new float[n];
                for (int i = 0; i < n; i++) s.restrikeAt[i] = 3.0f + 3.4f * i + (float) r.d() * 1.6f;
                for (int i = 0; i < s.fine.length; i++) s.fine[i] = r.next();
                // An all-zero second point means no top was sent, so drawStrike places the top
                // from height, topX and topZ instead.
                if (p.x2() != 0f || p.y2() != 0f || p.z2() != 0f) {
                    s.fixedTop = new Vec3(p.x2(), p.y2(), p.z2());
                }
                STRIKES.add(s);
                strikesStarted++;
            }
            case 2 -> { // shock wreathing the struck target
                ShockFx s = new ShockFx();
                s.entity = p.a();
                s.start = now;
                // The shock lasts at least 4 ticks and gets smoke.
                s.end = now + Math.max(4f, p.extra());
                s.seed = p.seed();
                s.power = p.power();
                s.smoke = true;
                SHOCKS.add(s);
            }
            case 3 -> { // arc between two entities or points
                ArcFx a = new ArcFx();
                a.a = p.a();
                a.b = p.b();
                a.pa = new Vec3(p.x(), p.y(), p.z());
                a.pb = new Vec3(p.x2(), p.y2(), p.z2());
                a.start = now;
                // The arc lasts at least 3 ticks.
                a.end = now + Math.max(3f, p.extra());
                a.seed = p.seed();
                a.power = p.power();
                ARCS.add(a);
            }
            case 4, 6 -> { // burst; 6 is the small fixed-power form
                BurstFx b = new BurstFx();
                b.at = new Vec3(p.x(), p.y(), p.z());
                b.dir = new Vec3(p.x2(), p.y2(), p.z2());
                b.start = now;
                // Kind 6 always has power 0.3; kind 4 is raised to at least 0.35.
                b.power = p.kind() == 6 ? 0.3f : Math.max(0.35f, p.power());
                b.seed = p.seed();
                // extra >= 3 slows the burst, >= 4 for longer
                b.slow = p.kind() == 4 && p.extra() >= 3f;
                b.slowLong = p.kind() == 4 && p.extra() >= 4f;
                BURSTS.add(b);
                // Requested spark count is 6 for kind 6, else 14 + round(26 * power). That is 40
                // at power 1, which sparks trims to at most 10 particles.
                sparks(b.at, p.kind() == 6 ? 6 : 14 + Math.round(26 * p.power()), 0.25f + 0.45f * b.power);
                // Camera punch for the local caster when extra >= 2.
                if (p.kind() == 4 && p.extra() >= 2f && mc.f_91074_ != null
                        && p.a() == mc.f_91074_.m_19879_()) {
                    // extra of 4 or more gives (1, 0.5), extra 3..4 gives (1, 0.3), and extra 2..3
                    // gives (0.7, 0).
                    Shazam42Camera.punchIn(p.extra() >= 3f ? 1f : 0.7f, p.extra() >= 4f ? 0.5f : p.extra() >= 3f ? 0.3f : 0f);
                }
                if (p.kind() == 4) {
                    // Slow bursts flash at a fixed 0.16; others flash at 0.12 + 0.25 * power.
                    flashNear(b.at, b.slow ? 0.16f : 0.12f + 0.25f * p.power());
                    // Bursts over power 0.5 add a ground ring directly below, radius 1.5 + 2.5 *
                    // power, so 4 blocks at power 1.
                    if (p.power() > 0.5f) {
                        RingFx ring = new RingFx();
                        ring.at = new Vec3(b.at.f_82479_, groundY(b.at), b.at.f_82481_);
                        ring.start = now;
                        ring.radius = 1.5f + 2.5f * p.power();
                        RINGS.add(ring);
                    }
                }
            }
            case 5 -> { // blast hand->point
                BlastFx b = new BlastFx();
                b.caster = p.a();
                b.target = p.b();
                b.end = new Vec3(p.x(), p.y(), p.z());
                b.dir = new Vec3(p.x2(), p.y2(), p.z2());
                b.start = now;
                b.dur = Math.max(4f, p.extra());
                b.seed = p.seed();
                b.power = p.power();
                BLASTS.add(b);
                // Sparks and a flash appear at the blast end at once, while the bolts themselves
                // are drawn until dur + 2 ticks.
                sparks(b.end, 20 + Math.round(30 * b.power), 0.4f + 0.5f * b.power);
                flashNear(b.end, 0.15f + 0.3f * b.power);
            }
            case 7 -> { // ground ring
                RingFx ring = new RingFx();
                // The ground probe starts 0.5 above the packet point, so a point lying exactly on
                // a surface still finds that surface.
                ring.at = new Vec3(p.x(), groundY(new Vec3(p.x(), p.y() + 0.5, p.z())), p.z());
                ring.start = now;
                ring.radius = Math.max(1f, p.extra());
                RINGS.add(ring);
            }
            case 8, 9, 15 -> Shazam42Storm.fx(p);
            case 10 -> Shazam42Storm.clap(p);
            case 11 -> Shazam42Storm.blink(p);
            case 12 -> Shazam42Cut.start(Math.round(p.extra()));
            case 16 -> Shazam42Impact.accept(p);
            case 17 -> Shazam42Storm.sonic(p);
            case 13 -> { // bolt descending into the player's hand
                Strike s = new Strike();
                s.seed = p.seed();
                s.entity = p.a();
                s.toHand = true;
                // Fallback bottom 1.3 above the packet point, used while the player cannot be
                // resolved; strikePoint prefers the hand anchor.
                s.point = new Vec3(p.x(), p.y() + 1.3, p.z());
                s.start = now;
                s.leader = Math.max(1f, p.extra());
                s.power = p.power();
                Bolt42.Rng r = new Bolt42.Rng(s.seed);
                // fixedTop is always set below, so height does not place this bolt's top.
                s.height = 30f;
                // A single re-strike 2 to 3.5 ticks after the bolt reaches the hand.
                s.restrikeAt = new float[]{2.0f + (float) r.d() * 1.5f};
                for (int i = 0; i < s.fine.length; i++) s.fine[i] = r.next();
                s.fixedTop = new Vec3(p.x2(), p.y2(), p.z2());
                STRIKES.add(s);
                handBolts++;
            }
            case 14 -> { // shot flying caster->landing
                ShotFx s = new ShotFx();
                s.caster = p.a();
                s.target = p.b();
                // power is reused as a hand flag: 0.5 or more means the left hand (1).
                s.hand = p.power() >= 0.5f ? 1 : 0;
                // extra carries the hit kind, rounded to 0, 1 or 2.
                s.hit = Math.round(p.extra());
                s.from = new Vec3(p.x(), p.y(), p.z());
                s.end = new Vec3(p.x2(), p.y2(), p.z2());
                s.start = now;
                s.seed = p.seed();
                // Start from the captured hand; remote casters also get the release pose.
                if (mc.f_91073_.m_6815_(s.caster) instanceof Player pl) {
                    // Accepts last frame's anchors as well. Packets are handled between frames,
                    // after render has advanced the counter past the latest capture.
                    Anchors a = anchors(pl, true);
                    if (a != null) s.from = s.hand == 0 ? a.rightHand : a.leftHand;
                    if (pl != mc.f_91074_) {
                        Shazam42.St st = Shazam42.client(pl.m_19879_());
                        // The release pose fields are written only for remote players, stamped
                        // with the current level tick and full power.
                        st.releaseKind = 5;
                        st.releaseAt = mc.f_91073_.m_46467_();
                        st.releaseHand = s.hand;
                        st.releasePower = 1f;
                    }
                }
                SHOTS.add(s);
                sparks(s.from, 3, 0.2f);
                shotsSeen++;
                // Bitmask of hands seen so far: bit 0 for the right hand, bit 1 for the left.
                shotHands |= 1 << s.hand;
            }
            // Unknown kinds are ignored.
            default -> { }
        }
    }

    static void ultPhase(int caster, int old, Shazam42Client.Remote r) {
        Shazam42Storm.ultPhase(caster, old, r);
    }

    // ----- Tick ----------------------------------------------------------

    static void tick(Minecraft mc) {
        // Runs once per client tick. With no level, all effect state is dropped so nothing carries
        // over.
        if (mc.f_91073_ == null) { clear(); return; }
        // now has no partial part, so each call advances every age by exactly 1. The one-tick
        // re-strike window below relies on this.
        double now = time(0);
        RandomSource rnd = mc.f_91073_.f_46441_;

        // Strikes: return-stroke flash, scorch, wisps and smoke, re-strikes, expiry.
        for (Iterator<Strike> it = STRIKES.iterator(); it.hasNext(); ) {
            Strike s = it.next();
            double t = now - s.start;
            // Bottom point with partial 0. For hand bolts this may use last frame's anchors.
            Vec3 at = strikePoint(s, 0f);
            if (s.toHand) {
                if (!s.struck && t >= s.leader) {
                    s.struck = true;
                    sparks(at, 16, 0.5f);
                    flashNear(at, 0.20f * s.power);
                }
                // Hand bolts get no scorch or smoke and are removed 14 ticks after reaching the
                // hand.
                if (t > s.leader + 14.0) it.remove();
                continue;
            }
            if (!s.struck && t >= s.leader) {
                s.struck = true;
                returnStrokes++;
                // Flash strength is 0.55 * power, with power capped at 1.25.
                flashNear(at, 0.55f * Math.min(1.25f, s.power));
                sparks(at, 40, 0.8f);
                // Scorch only when the strike point is near the ground.
                double g = groundY(at.m_82520_(0, 0.6, 0));
                // Probing from 0.6 above keeps a point slightly inside the ground from missing its
                // surface. A gap under 1.2 blocks counts as a ground hit.
                s.groundHit = at.f_82480_ - g < 1.2;
                if (s.groundHit) {
                    Scorch sc = new Scorch();
                    // Lifted 0.015 above the ground height, and it shares the strike seed.
                    sc.at = new Vec3(at.f_82479_, g + 0.015, at.f_82481_);
                    sc.start = now;
                    sc.radius = 1.4f + 0.5f * s.power;
                    sc.seed = s.seed;
                    SCORCHES.add(sc);
                }
                // Four wisps start 1.5 ticks apart. Each lives 50 to 80 ticks with its own radius,
                // phase and rise speed, and their seeds are the strike seed plus 0..3.
                for (int i = 0; i < 4; i++) {
                    Wisp w = new Wisp();
                    w.base = new Vec3(at.f_82479_, s.groundHit ? g + 0.1 : at.f_82480_ - 0.6, at.f_82481_);
                    w.start = now + i * 1.5;
                    w.life = 50f + rnd.m_188501_() * 30f;
                    w.radius = 0.5f + rnd.m_188501_() * 0.7f;
                    w.phase = rnd.m_188501_() * 6.283f;
                    w.rise = 0.8f + rnd.m_188501_() * 0.6f;
                    w.seed = s.seed + i;
                    WISPS.add(w);
                }
                // Ring of smoke puffs at the base.
                for (int i = 0; i < 10; i++) {
                    double a = rnd.m_188500_() * Math.PI * 2;
                    // Puffs start on a 0.6-block circle with a velocity tangent to it, (-sin, cos)
                    // times 0.06, plus a small upward push, so the ring swirls.
                    mc.f_91073_.m_7106_(ParticleTypes.f_123796_,
                            at.f_82479_ + Math.cos(a) * 0.6, (s.groundHit ? g : at.f_82480_ - 0.5) + 0.2, at.f_82481_ + Math.sin(a) * 0.6,
                            -Math.sin(a) * 0.06, 0.03 + rnd.m_188500_() * 0.04, Math.cos(a) * 0.06);
                }
            }
            // Each re-strike sparks and flashes once, on the tick it is reached.
            for (int i = 0; s.restrikeAt != null && i < s.restrikeAt.length; i++) {
                double rt = s.leader + s.restrikeAt[i];
                // Fires when t first reaches rt: since t grows by 1 per tick, exactly one tick
                // falls in [rt, rt + 1). For example, leader 4 and offset 3.5 give rt = 7.5, which
                // fires on the tick where t lies in 7.5..8.5.
                if (t >= rt && t - 1.0 < rt) {
                    restrikes++;
                    sparks(at, 14, 0.6f);
                    flashNear(at, 0.25f * s.power);
                }
            }
            // Non-hand strikes are kept 34 ticks past the return stroke, beyond the 30-tick
            // afterglow in drawStrike.
            if (t > s.leader + 34.0) it.remove();
        }

        // Shocks: sparks over the target's box, smoke from the top.
        SHOCKS.removeIf(s -> now > s.end + 2.0);
        for (ShockFx s : SHOCKS) {
            Entity e = mc.f_91073_.m_6815_(s.entity);
            if (e == null || now > s.end) continue;
            AABB bb = e.m_20191_();
            // Sparks appear on a fraction 0.6 * power of ticks, at random points inside the box,
            // with upward or sideways velocity.
            if (rnd.m_188501_() < 0.6f * s.power) {
                mc.f_91073_.m_7106_(ParticleTypes.f_175830_,
                        bb.f_82288_ + rnd.m_188500_() * bb.m_82362_(), bb.f_82289_ + rnd.m_188500_() * bb.m_82376_(),
                        bb.f_82290_ + rnd.m_188500_() * bb.m_82385_(), (rnd.m_188500_() - 0.5) * 0.3,
                        rnd.m_188500_() * 0.2, (rnd.m_188500_() - 0.5) * 0.3);
            }
            if (s.smoke && rnd.m_188501_() < 0.35f) {
                // On 35% of ticks, smoke rises from within 0.4 below the top of the box.
                mc.f_91073_.m_7106_(ParticleTypes.f_123762_,
                        bb.f_82288_ + rnd.m_188500_() * bb.m_82362_(), bb.f_82292_ - rnd.m_188500_() * 0.4,
                        bb.f_82290_ + rnd.m_188500_() * bb.m_82385_(), 0, 0.04, 0);
            }
        }

        // Rings, scorches, arcs and wisps reach zero alpha in their draw code exactly at these
        // removal times: rings at 12 ticks, scorches at 300, arcs at end, wisps at their life.
        ARCS.removeIf(a -> now > a.end);
        BLASTS.removeIf(b -> now > b.start + b.dur + 2.0);
        RINGS.removeIf(r -> now > r.start + 12.0);
        WISPS.removeIf(w -> now > w.start + w.life);
        SCORCHES.removeIf(s -> now > s.start + 300.0);
        BURSTS.removeIf(b -> now > b.start
                + (b.slow ? 16.0 : 8.0)); // slow bursts live twice as long

        // Shots: impact effects on arrival.
        for (Iterator<ShotFx> it = SHOTS.iterator(); it.hasNext(); ) {
            ShotFx s = it.next();
            double t = now - s.start;
            // Landing is detected here rather than in drawing, so the impact effects spawn once
            // per shot.
            if (!s.landed && t >= s.arrival()) {
                s.landed = true;
                if (s.hit == 1) { // mob hit: sparks, burst and a shock on the target
                    shotBodyHits++;
                    sparks(s.end, 14, 0.5f);
                    flashNear(s.end, 0.10f);
                    BurstFx b = new BurstFx();
                    b.at = s.end;
                    // The burst points along the flight direction, from the start toward the end,
                    // normalised.
                    b.dir = s.end.m_82546_(s.from).m_82541_();
                    b.start = now;
                    b.power = 0.3f;
                    b.seed = s.seed;
                    BURSTS.add(b);
                    // A target id below 0 means there is no entity to shock.
                    if (s.target >= 0) shockOn(s.target, 8f, 0.5f);
                } else if (s.hit == 2) { // block hit: sparks and smoke
                    shotBlockHits++;
                    sparks(s.end, 9, 0.35f);
                    mc.f_91073_.m_7106_(ParticleTypes.f_123762_,
                            s.end.f_82479_, s.end.f_82480_, s.end.f_82481_, 0, 0.03, 0);
                } else {
                    sparks(s.end, 3, 0.2f);
                }
            }
            // Kept 3 ticks past arrival, though drawShot stops at landing.
            if (t > s.arrival() + 3.0) it.remove();
        }

        Shazam42Char.tick(mc);
        Shazam42Impact.tick();

        // Sparks at the beam end of firing players.
        for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42.St st = Shazam42.state(p);
            if (st == null || !st.firing || !st.transformed) continue;
            // Uses partial 1 for the beam end; sparks appear on 90% of ticks.
            Vec3 end = handEnd(mc, p, 1f);
            if (end != null && rnd.m_188501_() < 0.9f) {
                sparks(end, 2, 0.35f);
            }
        }

        // Drop anchors of entities no longer in the level.
        ANCHORS.entrySet().removeIf(e -> mc.f_91073_.m_6815_(e.getKey()) == null);

        Shazam42Storm.tick(mc);
        Shazam42Ghosts.tick(mc);
    }

    static void sparks(Vec3 at, int count, float speed) {
        // speed scales the random velocity: horizontal components in ±speed / 2 and vertical in
        // 0..0.8 * speed, so sparks never start moving downward.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        RandomSource r = mc.f_91073_.f_46441_;
        // Spawns about a third of the requested count, between 1 and 10.
        int n = Math.min(10, Math.max(1, Math.round(count * 0.35f)));
        // Examples: 14 requested gives 5 particles, 3 gives 1, and 40 gives 14, capped to 10.
        for (int i = 0; i < n; i++) {
            ParticleOptions type = ParticleTypes.f_175830_;
            double vx = (r.m_188500_() - 0.5) * speed;
            double vy = r.m_188500_() * speed * 0.8;
            double vz = (r.m_188500_() - 0.5) * speed;
            mc.f_91073_.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_, vx, vy, vz);
        }
    }

    /**
     * Starts a screen light wash for an event at {@code at}, weakened by distance and by how far
     * the point is from the view direction. Only a stronger flash replaces the current one.
     */
    static void flashNear(Vec3 at, float strength) {
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        if (mc.f_91073_ == null || cam == null) return;
        // Full strength within 20 blocks, gone at 90.
        double d = cam.m_90583_().m_82554_(at);
        // A point 55 blocks away gives k = 0.5.
        float k = (float) Mth.m_14008_(1.0 - (d - 20.0) / 70.0, 0.0, 1.0);
        // Points behind the camera keep 55%.
        Vector3f look = cam.m_253058_();
        Vec3 to = at.m_82546_(cam.m_90583_());
        // facing is the cosine between the view direction and the direction to the point. A point
        // within 0.01 blocks of the camera counts as straight ahead.
        double facing = to.m_82556_() < 1e-4 ? 1.0 : to.m_82541_().m_82526_(new Vec3(look.x, look.y, look.z));
        // Dead ahead keeps 100%, side-on or behind keeps 55%. For example, a 0.55 flash 55 blocks
        // dead ahead yields 0.275.
        k *= (float) (0.55 + 0.45 * Math.max(0.0, facing));
        float v = strength * k;
        // The comparison is against flash, which flashAlpha keeps at the decayed value, so a
        // weaker new flash replaces an older one once the old one has faded below it.
        if (v > flash) {
            flashPeak = v;
            flash = v;
            flashAt = time(0);
            lastFlash = v;
        }
    }

    /** Current light-wash alpha: exponential decay from the peak, cleared once negligible. */
    static float flashAlpha(float partial) {
        if (flashAt < 0) return 0f;
        double t = time(partial) - flashAt;
        if (t < 0) return flashPeak;
        // The time constant is 1.6 ticks: after 1.6 ticks about 37% of the peak remains, and a
        // peak of 0.5 drops under 0.004 after about 7.7 ticks.
        float v = (float) (flashPeak * Math.exp(-t / 1.6));
        // Writing the decayed value back lets flashNear compare new flashes against what is
        // visible now.
        flash = v;
        if (v < 0.004f) { flashAt = -1; flash = 0f; return 0f; }
        return v;
    }

    /** Ground Y up to 24 blocks below the point. */
    static double groundY(Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return at.f_82480_;
        // Casts a 24-block downward ray against block collision shapes, ignoring fluids, with the
        // local player as the context entity.
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(
                at, at.m_82520_(0, -24, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        return hit.m_6662_() == HitResult.Type.MISS ? at.f_82480_ - 24 : hit.m_82450_().f_82480_;
    }

    // ----- World-space helpers -------------------------------------------

    /**
     * Current bottom point of a strike: the static point, the player's right hand for hand bolts,
     * a held entity's belly, or the upper part of the struck entity's box.
     */
    static Vec3 strikePoint(Strike s, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Static points, and entity ids that do not resolve, use the stored point.
        Entity e = s.entity >= 0 && mc.f_91073_ != null ? mc.f_91073_.m_6815_(s.entity) : null;
        if (e == null) return s.point;
        if (s.toHand && e instanceof Player pl) {
            // Hand bolts use this frame's or last frame's right-hand anchor. Without one, the
            // estimate is 1.3 up, 0.5 against the facing and 0.4 sideways from the feet.
            Anchors a = anchors(pl, true);
            if (a != null) return a.rightHand;
            Vec3 f = Vec3.m_82498_(0f, pl.m_146908_());
            return pl.m_20318_(partial).m_82520_(-f.f_82481_ * 0.4 - f.f_82479_ * 0.5, 1.3, f.f_82479_ * 0.4 - f.f_82481_ * 0.5);
        }
        if (e instanceof LivingEntity le) {
            // A belly position from Shazam42Held takes priority over the entity's box.
            Vec3 belly = Shazam42Held.belly(le, partial);
            if (belly != null) return belly;
        }
        // Interpolates between the previous and current positions by partial.
        double x = Mth.m_14139_(partial, e.f_19854_, e.m_20185_());
        double y = Mth.m_14139_(partial, e.f_19855_, e.m_20186_());
        double z = Mth.m_14139_(partial, e.f_19856_, e.m_20189_());
        // Fraction of the box height: players 0.62, others 0.75.
        double top = e.m_20206_() * (e instanceof Player ? 0.62 : 0.75);
        if (e instanceof LivingEntity le) {
            // While slammed, blend toward the slam offset by the slam angle.
            float[] sl = Shazam42Held.slam(le, partial);
            if (sl != null) {
                // The blend factor is min(1, -sl[0] / 90): sl[0] of -45 lands halfway, and -90 or
                // less lands fully at depth + front from Shazam42Ult.
                top = Mth.m_14139_(Math.min(1.0, -sl[0] / 90.0), top,
                        Shazam42Ult.depth(le) + Shazam42Ult.front(le));
            }
        }
        return new Vec3(x, y + top, z);
    }

    /** View-space point to world space. */
    static Vec3 world(Vector3f view, Matrix4f inv, Vec3 cam) {
        // view is copied because transformPosition writes into its argument. Adding the camera
        // position undoes the camera-relative offset of view space.
        Vector3f w = inv.transformPosition(new Vector3f(view));
        return new Vec3(w.x + cam.f_82479_, w.y + cam.f_82480_, w.z + cam.f_82481_);
    }

    /** The player's anchors if captured this frame (or the last one when {@code lastToo}), else null. */
    static Anchors anchors(Player p, boolean lastToo) {
        Anchors a = ANCHORS.get(p.m_19879_());
        // Callers outside the render pass, fx and tick, pass lastToo because the counter has
        // already moved past the frame of the latest capture.
        return a != null && (a.frame == frame || (lastToo && a.frame == frame - 1)) ? a : null;
    }

    /** Hand world position: the captured anchor, else an estimate. */
    static Vec3 hand(Minecraft mc, Player p, int side, float partial, Matrix4f inv, Vec3 cam) {
        // Only this frame's capture counts here, since these helpers are called while drawing;
        // otherwise fallbackHand estimates.
        Anchors a = anchors(p, false);
        if (a != null) {
            return side == 0 ? a.rightHand : a.leftHand;
        }
        return fallbackHand(mc, p, side, partial);
    }

    /** Elbow world position: the captured anchor, else a point between the hand and the chest. */
    static Vec3 elbow(Minecraft mc, Player p, int side, float partial, Matrix4f inv, Vec3 cam) {
        Anchors a = anchors(p, false);
        if (a != null) {
            return side == 0 ? a.rightElbow : a.leftElbow;
        }
        Vec3 h = fallbackHand(mc, p, side, partial);
        Vec3 c = p.m_20318_(partial).m_82520_(0, p.m_20206_() * 0.7, 0);
        // The fallback elbow is 45% of the way from the estimated hand toward a point at 70% of
        // the player's height.
        return h.m_82549_(c.m_82546_(h).m_82490_(0.45));
    }

    /** Estimated hand position: in front of the camera in first person, else from body yaw. */
    static Vec3 fallbackHand(Minecraft mc, Player p, int side, float partial) {
        // First person here means the local player, a first-person camera mode, and the player as
        // the camera entity. drawAmbient uses the same three checks.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == p) {
            Camera cam = mc.f_91063_.m_109153_();
            Vector3f l = cam.m_253058_();
            Vector3f u = cam.m_253028_();
            Vector3f r = cam.m_252775_();
            double s = side == 0 ? -1 : 1;
            Vec3 c = cam.m_90583_();
            // 0.55 forward, 0.30 sideways and 0.26 down from the camera. Side 0 goes along the
            // negated left vector, so it lands on the right.
            return c.m_82520_(l.x * 0.55, l.y * 0.55, l.z * 0.55)
                    .m_82520_(r.x * 0.30 * s, r.y * 0.30 * s, r.z * 0.30 * s)
                    .m_82492_(u.x * 0.26, u.y * 0.26, u.z * 0.26);
        }
        // Third person uses the interpolated body yaw in radians: forward is (-sin, cos) and the
        // side vector is (-cos, -sin).
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_) * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        double s = side == 0 ? 1 : -1;
        Vec3 feet = p.m_20318_(partial);
        // 0.60 forward, 0.24 sideways and 72% of the height up from the feet.
        return feet.m_82520_(fx * 0.60 + rx * 0.24 * s, p.m_20206_() * 0.72, fz * 0.60 + rz * 0.24 * s);
    }

    /**
     * End point of a firing player's beam. For the local player: a 24-block ray against blocks and
     * living entities; remote players use their synced aim.
     */
    static Vec3 handEnd(Minecraft mc, Player p, float partial) {
        Shazam42.St st = Shazam42.state(p);
        if (st == null) return null;
        if (p == mc.f_91074_) {
            Vec3 eye = p.m_20299_(partial);
            Vec3 look = p.m_20252_(partial);
            double range = 24.0;
            Vec3 far = eye.m_82549_(look.m_82490_(range));
            BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(
                    eye, far, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            Vec3 end = block.m_6662_() == HitResult.Type.MISS ? far : block.m_82450_();
            // best is a squared distance and is only compared with squared distances.
            double best = eye.m_82557_(end);
            // Candidates come from the player's box swept along the whole 24-block look vector and
            // grown by 1.5, then filtered by the predicate to living entities passing its two
            // state checks.
            AABB box = p.m_20191_()
                    .m_82369_(look.m_82490_(range)).m_82400_(1.5);
            for (Entity e : mc.f_91073_.m_6249_(p, box, x -> x instanceof LivingEntity le
                    && le.m_6084_() && !x.m_5833_())) {
                // Each target box is grown by 0.35 plus its pick radius, and the segment from eye
                // to end is clipped against it. Because end moves closer on each hit, a later
                // candidate wins only if its hit is nearer still.
                AABB bb = e.m_20191_().m_82400_(0.35 + e.m_6143_());
                Optional<Vec3> hit = bb.m_82371_(eye, end);
                if (hit.isPresent() && eye.m_82557_(hit.get()) < best) {
                    best = eye.m_82557_(hit.get());
                    // Midway between the hit point and the entity's centre.
                    end = e.m_20191_().m_82399_().m_82549_(hit.get()).m_82490_(0.5);
                }
            }
            return end;
        }
        // For remote players the end comes from the synced aim, and is null when no remote entry
        // exists. drawHands returns on null, and tick skips the sparks.
        Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
        return r == null ? null : r.aim;
    }

    /**
     * Render layer that captures hand, elbow and chest positions of transformed players into
     * {@link #ANCHORS}, following playerAnimator body and arm bends when present.
     */
    public static final class AnchorLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        public AnchorLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            // Any failure, including the cast when the interface is not present, is swallowed so
            // the layer still registers.
            super(parent);
            // Not restricted to the upper body; ignored when playerAnimator does not support it.
            try {
                ((IUpperPartHelper) (Object) this).setUpperPart(false);
            } catch (Throwable ignored) {}
        }

        /** The player's active playerAnimator animation when bends are enabled, else null. */
        static AnimationApplier animation(AbstractClientPlayer p) {
            // Catching Throwable also covers errors raised when the playerAnimator classes cannot
            // be loaded, so the layer then just works without bends.
            try {
                if (!Helper.isBendEnabled()) return null;
                if (!(p instanceof IAnimatedPlayer ap)) return null;
                AnimationApplier a = ap.playerAnimator_getAnimation();
                return a != null && a.isActive() ? a : null;
            } catch (Throwable ignored) { return null; }
        }

        /** Bend of a part as {axis angle, bend angle}; zeros when absent. */
        static float[] bend(AnimationApplier a, String part) {
            // Always returns a new two-element array; a null applier, a null bend or a null half
            // all give zeros.
            if (a == null) return new float[]{0f, 0f};
            try {
                Pair<Float, Float> b = a.getBend(part);
                if (b == null || b.getLeft() == null || b.getRight() == null) return new float[]{0f, 0f};
                return new float[]{b.getLeft(), b.getRight()};
            } catch (Throwable ignored) { return new float[]{0f, 0f}; }
        }

        /**
         * Rotates a part-local point above the bend centre (cx, cy) by the bend angle about the
         * horizontal axis (cos a, 0, sin a); points at or below the centre stay put.
         */
        static Vector3f bent(float[] bend, float x, float y, float z, float cx, float cy) {
            float b = bend[1];
            // Bends near zero, and points at or below the centre height, are returned unchanged.
            if (Math.abs(b) < 1e-4f || y <= cy) return new Vector3f(x, y, z);
            // Rodrigues rotation about the unit axis.
            float ax = Mth.m_14089_(bend[0]), az = Mth.m_14031_(bend[0]);
            float lx = x - cx, ly = y - cy, lz = z;
            float c = Mth.m_14089_(b), s = Mth.m_14031_(b);
            // Example: axis angle 0 gives axis +x. A bend of pi / 2 turns the offset (0, 0.34375,
            // 0) above the centre into (0, 0, 0.34375), since k = (0, 0, 0.34375), cos = 0 and the
            // (a.v) term is 0.
            float kx = -az * ly, ky = az * lx - ax * lz, kz = ax * ly; // k = a x v
            float d = (ax * lx + az * lz) * (1f - c); // (a.v)(1 - cos)
            return new Vector3f(cx + lx * c + kx * s + ax * d,
                    cy + ly * c + ky * s, lz * c + kz * s + az * d);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers,
                           int light, AbstractClientPlayer p, float limb, float limbAmount,
                           float partial, float age, float yaw, float pitch) {
            Shazam42.St st = Shazam42.state(p);
            // Only transformed players, or those with a strike pending (strikeAt set), are
            // captured, so anchors exist only for them.
            if (st == null || (!st.transformed && st.strikeAt == Long.MIN_VALUE)) return;
            PlayerModel<AbstractClientPlayer> model = m_117386_();
            // One Anchors object per player id, reused and overwritten on every frame it renders.
            Anchors a = ANCHORS.computeIfAbsent(p.m_19879_(), k -> new Anchors());
            // The layer's pose stack is in camera-relative view space. entityViewInverse plus the
            // camera position maps captured points back to world space.
            Matrix4f inv = entityViewInverse();
            Vec3 cam = Minecraft.m_91087_()
                    .f_91063_.m_109153_().m_90583_();
            AnimationApplier anim = animation(p);
            float[] body = bend(anim, "body");
            float rx = -0.0625f, lx = 0.0625f, elbowY = 0.25f; // arm x and elbow height (model units)
            float[] rb = bend(anim, "rightArm"), lb = bend(anim, "leftArm");
            // Hands are bent about the elbow height by each arm's bend. Elbows and chest are taken
            // unbent, so they follow only the body bend and the part's own transform.
            a.rightHand = capture(pose, body, model.f_102811_, bent(rb, rx, 0.59375f, 0f, rx, elbowY), inv, cam);
            a.leftHand = capture(pose, body, model.f_102812_, bent(lb, lx, 0.59375f, 0f, lx, elbowY), inv, cam);
            a.rightElbow = capture(pose, body, model.f_102811_, new Vector3f(rx, elbowY, 0f), inv, cam);
            a.leftElbow = capture(pose, body, model.f_102812_, new Vector3f(lx, elbowY, 0f), inv, cam);
            a.chest = capture(pose, body, model.f_102810_, new Vector3f(0f, 0.25f, -0.1375f), inv, cam);
            // Tagging with the current frame lets anchors() tell fresh captures from stale ones.
            a.frame = frame;
            anchorCaptures++;
        }

        private static Vec3 capture(PoseStack pose, float[] body,
                                    ModelPart part, Vector3f local,
                                    Matrix4f inv, Vec3 cam) {
            // Pushing here and popping below leave the layer's pose stack as it was for later
            // layers.
            pose.m_85836_();
            // Body bend first, then the part's own transform.
            if (Math.abs(body[1]) > 1e-4f) {
                try {
                    IBendHelper.rotateMatrixStack(pose,
                            new Pair<>(body[0], body[1]));
                } catch (Throwable ignored) {}
            }
            part.m_104299_(pose);
            // The top pose matrix is applied to a copy of local, since transformPosition
            // overwrites its argument.
            Vector3f view = pose.m_85850_().m_252922_().transformPosition(new Vector3f(local));
            pose.m_85849_();
            return world(view, inv, cam);
        }
    }

    // ----- Setup: anchor layer on every player renderer -------------

    @Mod.EventBusSubscriber(
            modid = "brivilia",
            bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void shazamLayers(EntityRenderersEvent.AddLayers e) {
            // Adds one AnchorLayer to each player renderer skin; a skin name whose renderer is
            // null is skipped.
            for (String skin : e.getSkins()) {
                PlayerRenderer r = (PlayerRenderer) e.getSkin(skin);
                if (r != null) {
                    r.m_115326_(new AnchorLayer(r));
                }
            }
        }

    }

    // ----- Render ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent e) {
        // AFTER_SKY: keeps the inverse of this frame's pose matrix for entityViewInverse, tagged
        // with the current frame.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            EARLY_INV.set(e.getPoseStack().m_85850_().m_252922_()).invert();
            earlyFrame = frame;
            return;
        }
        if (e.getStage()
                == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // AFTER_PARTICLES: keeps this frame's view matrix for draw.
            VIEW.set(e.getPoseStack().m_85850_().m_252922_());
            viewCaptured = true;
            return;
        }
        if (e.getStage()
                != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        Minecraft mc = Minecraft.m_91087_();
        // The flag is read and reset first, so a frame whose AFTER_PARTICLES stage is missing is
        // detected next time.
        boolean captured = viewCaptured;
        viewCaptured = false;
        // Everything from here runs inside try, so frame advances even when nothing is drawn or
        // drawing throws.
        try {
        if (mc.f_91073_ == null || !anything(mc)) return;
        if (!captured) {
            // No captured view this frame: build it from the camera rotation.
            VIEW.rotationX(e.getCamera().m_90589_() * 0.017453292F)
                    .rotateY((e.getCamera().m_90590_() + 180f) * 0.017453292F);
        }
        // With shader transparency, copy the translucent target's depth into the main target
        // so the effects are depth-tested against translucent geometry.
        if (Minecraft.m_91085_()) {
            RenderTarget tt = mc.f_91060_.m_109828_();
            if (tt != null) {
                RenderTarget mainTarget = mc.m_91385_();
                mainTarget.m_83945_(tt);
                mainTarget.m_83947_(false);
                // Counts frames on which this depth copy ran.
                depthRestores++;
            }
        }
        // draw reads the partial tick from the event, so effect ages interpolate between ticks.
        draw(mc, e.getCamera(), e.getPartialTick());
        framesDrawn++;
        lastStage = "AFTER_LEVEL";
        } finally { frame++; }
    }

    /** True when any effect is active or any player is transformed or striking. */
    static boolean anything(Minecraft mc) {
        // The lists are checked first. Only when all are empty and the storm has nothing does it
        // scan players for a transformed state or a pending strike.
        if (STRIKES.isEmpty() && SHOCKS.isEmpty() && ARCS.isEmpty() && BLASTS.isEmpty()
                && RINGS.isEmpty() && WISPS.isEmpty() && SCORCHES.isEmpty() && BURSTS.isEmpty()
                && !Shazam42Storm.anything()) {
            for (Player p : mc.f_91073_.m_6907_()) {
                Shazam42.St st = Shazam42.state(p);
                if (st != null && (st.transformed || st.strikeAt != Long.MIN_VALUE)) return true;
            }
            return false;
        }
        return true;
    }

    static void draw(Minecraft mc, Camera camera, float partial) {
        Vec3 cam = camera.m_90583_();
        // A fresh pose stack seeded with VIEW, so nothing from the level's own stack carries in.
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(VIEW);
        Matrix4f inv = new Matrix4f(VIEW).invert(); // camera->world
        pose.m_85836_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_); // world -> camera-relative

        // m is the combined view-and-translation matrix that every primitive receives, so
        // positions are passed in world coordinates.
        Matrix4f m = pose.m_85850_().m_252922_();
        Bolt42.View v = new Bolt42.View();
        v.cx = cam.f_82479_; v.cy = cam.f_82480_; v.cz = cam.f_82481_;
        // Camera right/up vectors for billboarding.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        // Right is the negated left vector.
        v.rx = -left.x; v.ry = -left.y; v.rz = -left.z;
        v.ux = up.x; v.uy = up.y; v.uz = up.z;

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        double now = time(partial);
        // tick, the whole-tick part of now, drives seeded flicker and the re-pointing of arcs.
        int tick = (int) Math.floor(now);

        // Smoke pass: scorch marks, wisps, storm smoke.
        VertexConsumer smoke = buffers.m_6299_(Bolt42.Types.SMOKE);
        for (Scorch s : SCORCHES) {
            double t = now - s.start;
            // Example: alpha is 0.62 until age 240, 0.31 at 270, and 0 at 300, when tick removes
            // the scorch.
            float a = (float) (t < 240 ? 0.62 : 0.62 * (1.0 - (t - 240) / 60.0)); // fades over the last 60 ticks
            Bolt42.disc(smoke, m, s.at.f_82479_, s.at.f_82480_, s.at.f_82481_, s.radius, SCORCH_RGB, a, s.seed);
        }
        for (Wisp w : WISPS) {
            drawWisp(smoke, m, v, w, now);
        }
        Shazam42Storm.drawSmoke(smoke, m, v, now);
        // Ending the smoke batch before the glow batch starts draws smoke first, under the glow.
        buffers.m_109912_(Bolt42.Types.SMOKE);

        // Glow pass.
        VertexConsumer vc = buffers.m_6299_(Bolt42.Types.GLOW);
        for (Scorch s : SCORCHES) { // glowing rim while the scorch is fresh
            double t = now - s.start;
            if (t < 40) {
                // Rim alpha falls from 0.5 to 0 over the first 40 ticks.
                float a = (float) (0.5 * (1.0 - t / 40.0));
                Bolt42.ring(vc, m, s.at.f_82479_, s.at.f_82480_ + 0.01, s.at.f_82481_, s.radius * 0.55f, 0.35f, BLUE, a);
            }
        }
        for (Strike s : STRIKES) drawStrike(vc, m, v, s, now, partial, tick);
        Shazam42Storm.drawGlow(vc, m, v, now, partial, tick);
        for (RingFx r : RINGS) {
            double t = now - r.start;
            // k reaches 1 at 8 ticks, while alpha falls from 0.75 to 0 at 12 ticks, when tick
            // removes the ring. The white ring stays at 92% of the blue ring's growth.
            float k = (float) Math.min(1.0, t / 8.0);
            float a = (float) (0.75 * (1.0 - t / 12.0));
            Bolt42.ring(vc, m, r.at.f_82479_, r.at.f_82480_ + 0.04, r.at.f_82481_, 0.4f + r.radius * Shazam42.smooth(k), 0.28f + 0.25f * k, BLUE, a);
            Bolt42.ring(vc, m, r.at.f_82479_, r.at.f_82480_ + 0.05, r.at.f_82481_, 0.3f + r.radius * 0.92f * Shazam42.smooth(k), 0.08f, WHITE, a * 0.8f);
        }
        for (ShockFx s : SHOCKS) drawShock(mc, vc, m, v, s, now, tick);
        for (ArcFx a : ARCS) drawArc(mc, vc, m, v, a, now, partial, tick);
        for (BurstFx b : BURSTS) drawBurst(vc, m, v, b, now, tick);
        for (ShotFx s : SHOTS) drawShot(vc, m, v, s, now, tick);
        Shazam42Impact.drawGlow(vc, m, v, now);
        Shazam42Char.drawGlow(mc, vc, m, v, now, partial);
        for (BlastFx b : BLASTS) drawBlast(mc, vc, m, v, b, now, partial, tick, inv, cam);

        // Per-player effects for visible, transformed players.
        for (Player p : mc.f_91073_.m_6907_()) {
            Shazam42.St st = Shazam42.state(p);
            if (st == null || p.m_20145_()) continue;
            // body is the transform progress. Players at 0 or below get no effects, and it also
            // scales the ambient arcs.
            float body = Shazam42.transformProgress(p, partial) ; if (body <= 0f) continue;
            if (st.firing && st.transformed) drawHands(mc, vc, m, v, p, st, partial, tick, inv, cam);
            // Charge kind 2 draws the ball and kind 1 both fists; otherwise an ulting player may
            // draw phase-specific charge.
            int kind = Shazam42.chargeKind(p);
            if (kind == 2) drawBall(mc, vc, m, v, p, partial, tick, inv, cam);
            else if (kind == 1) drawFists(mc, vc, m, v, p, Shazam42.charge(p, partial), partial, tick, inv, cam);
            else if (st.ulting) {
                Shazam42Client.Remote ur = Shazam42Client.remote(p.m_19879_());
                if (ur != null && ur.ultPhase == 1) {
                    drawFists(mc, vc, m, v, p, 1f, partial, tick, inv, cam);
                    // Bolts from points around the body into the hands, plus a body glow.
                    Vec3 base = p.m_20318_(partial);
                    for (int i = 0; i < 4; i++) {
                        // Seeds mix entity id, tick and index, so the four bolts jump every tick.
                        // They start on a ring 1.6 to 2.8 blocks out and 1.4 to 3.2 up, and
                        // alternate hands by i % 2.
                        long seed = p.m_19879_()*613L + tick*41L + i;
                        double ang = Bolt42.hash01(seed,1,1)*Math.PI*2, rad = 1.6 + 1.2*Bolt42.hash01(seed,2,2);
                        Vec3 from = base.m_82520_(Math.cos(ang)*rad, 1.4 + 1.8*Bolt42.hash01(seed,3,3), Math.sin(ang)*rad);
                        Vec3 hand = hand(mc, p, i%2, partial, inv, cam);
                        Bolt42.Shape arc = Bolt42.arc(seed, from, hand, 0.03f, 0.30, 1);
                        Bolt42.draw(vc, m, v, arc, 1f, 1.1f, 1f, seed, tick);
                    }
                    Vec3 c = p.m_20318_(partial).m_82520_(0, p.m_20206_()*0.55, 0);
                    Bolt42.glow(vc, m, v, c.f_82479_, c.f_82480_, c.f_82481_, 2.2f, Bolt42.OUTER, 0.18f);
                } else if (ur != null && ur.ultPhase == 6) {
                    // One fist charges at the start of each segment, alternating hands.
                    double age = (double) mc.f_91073_.m_46467_()+partial - ur.ultPhaseAt;
                    // age is the time since the phase began; ts is the time into the current
                    // segment, measured from Shazam42Ult.SEG_START.
                    int k = Shazam42Ult.segment((int) age); double ts = age - Shazam42Ult.SEG_START[k];
                    int contact = 8;
                    // Drawn for contact + 1 ticks, with c ramping 0 to 1 over the 8-tick contact.
                    // For example, ts 4 gives c 0.5, so the fist arc level is 0.7 and the glow
                    // level 0.75.
                    if (ts >= 0 && ts <= contact + 1) {
                            // The first segment uses the left hand (1); later ones use the right
                            // (0).
                            int side = (k == 0) ? 1 : 0;
                            float c = (float) Mth.m_14008_(ts / contact, 0.0, 1.0);
                            drawFist(mc, vc, m, v, p, side, 0.4f+0.6f*c, 0.5f+0.5f*c, partial, tick, inv, cam);
                            Vec3 h = hand(mc, p, side, partial, inv, cam);
                            for (int i = 0; i < 2; i++) {
                                long seed = p.m_19879_()*4421L + tick*53L + i + k*7L;
                                Vec3 el2 = elbow(mc, p, side, partial, inv, cam);
                                Vec3 from = (i==0 ? el2 : h).m_82549_(sphere(seed, 0.12 + 0.25*Bolt42.hash01(seed,7,7)));
                                Bolt42.Shape arc = Bolt42.arc(seed, from, h, 0.025f, 0.32, 1);
                                Bolt42.draw(vc, m, v, arc, 1f, 0.9f + 0.5f*c, 1f, seed, tick);
                            }
                            Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.3f + 0.5f*c, WHITE, 0.45f + 0.4f*c);
                    windFrames++;
                    }
                    } else if (ur != null && (ur.ultPhase == 7
                            || (ur.ultPhase == 8 && (double) mc.f_91073_.m_46467_()+partial - ur.ultPhaseAt < 7))) {
                    // Both fists charge through phase 7 and the first 7 ticks of phase 8.
                    double age = (double) mc.f_91073_.m_46467_()+partial - ur.ultPhaseAt;
                    // c climbs from 0 to 0.7 over 8 ticks in phase 7, then from 0.7 to 1 over 6
                    // ticks in phase 8, where drawing stops after 7 ticks.
                    float c = ur.ultPhase == 7 ? 0.7f * (float) Mth.m_14008_(age/8.0, 0.0, 1.0)
                            : 0.7f + 0.3f * (float) Mth.m_14008_(age/6.0, 0.0, 1.0);
                    Vec3 mid = null;
                    for (int side = 0; side < 2; side++) {
                        drawFist(mc, vc, m, v, p, side, 0.4f+0.6f*c, 0.5f+0.5f*c, partial, tick, inv, cam);
                        Vec3 h = hand(mc, p, side, partial, inv, cam);
                        // The first hand sets mid and the second averages with it, giving the
                        // midpoint for the shared glow.
                        mid = mid == null ? h : mid.m_82549_(h).m_82490_(0.5);
                        for (int i = 0; i < 2; i++) {
                            long seed = p.m_19879_()*5531L + tick*59L + i + side*13L;
                            Vec3 from = h.m_82549_(sphere(seed, 0.15 + 0.25*Bolt42.hash01(seed,7,7)));
                            Bolt42.Shape arc = Bolt42.arc(seed, from, h, 0.025f, 0.32, 1);
                            Bolt42.draw(vc, m, v, arc, 1f, 0.9f + 0.5f*c, 1f, seed, tick);
                        }
                    }
                    Bolt42.glow(vc, m, v, mid.f_82479_, mid.f_82480_, mid.f_82481_, 0.3f + 0.4f*c, WHITE, 0.4f + 0.3f*c);
                    windFrames++;
                } else if (ur != null && ur.ultPhase == 3) {
                    // Right hand loads up over 24 ticks.
                    double age = (double) mc.f_91073_.m_46467_()+partial - ur.ultPhaseAt;
                    float c = (float) Mth.m_14008_(age / 24.0, 0.0, 1.0);
                    drawFist(mc, vc, m, v, p, 0, 0.3f + 0.7f*c, 0.4f + 0.6f*c, partial, tick, inv, cam);
                    Vec3 h = hand(mc, p, 0, partial, inv, cam);
                    Vec3 el = elbow(mc, p, 0, partial, inv, cam);
                    // Streams from points closing in on the hand, each on its own 6-tick cycle.
                    int streams = 4 + Math.round(5*c);
                    // There are 4 streams at c = 0 and 9 at c = 1.
                    for (int i = 0; i < streams; i++) {
                        // Each stream runs a 6-tick cycle offset by 1.37 ticks per index. slot
                        // picks a new seed each cycle, and lifeF moves the start from 3 blocks out
                        // to 0.6 while brightening it from 40% to 100%. For example, age 7 on
                        // stream 0 gives cycle 1.17, slot 1 and a start 2.6 blocks away.
                        double cycle = (age + i*1.37) / 6.0;
                        long slot = (long) Math.floor(cycle); double lifeF = cycle - slot;
                        long seed = p.m_19879_()*911L + i*131L + slot*17L;
                        Vec3 dirS = sphere(seed,1.0); double len = dirS.m_82553_();
                        // A near-zero direction falls back to straight up.
                        dirS = len < 0.001 ? new Vec3(0,1,0) : dirS.m_82490_(1/len);
                        Vec3 from = h.m_82549_(dirS.m_82490_(3.0 - 2.4*lifeF));
                        Bolt42.Shape arc = Bolt42.arc(seed + tick, from, h, 0.02f + 0.02f*c, 0.42, 1);
                        Bolt42.draw(vc, m, v, arc, 1f, (0.6f + 0.7f*c) * (float)(0.4 + 0.6*lifeF), 1f, seed, tick);
                    }
                    for (int i = 0; i < 2 + Math.round(2*c); i++) { // arcs along the arm into the hand
                        long seed = p.m_19879_()*577L + (tick/2)*29L + i;
                        // sh lies past the elbow on the side away from the hand, at 0.9 of the
                        // forearm length. Arcs alternate between starting there and at the elbow,
                        // and are re-seeded every 2 ticks.
                        Vec3 sh = el.m_82549_(el.m_82546_(h).m_82490_(0.9));
                        Vec3 a0 = (i % 2 == 0 ? sh : el).m_82549_(sphere(seed, 0.1));
                        Bolt42.Shape arc = Bolt42.arc(seed, a0, h.m_82549_(sphere(seed + 3, 0.05)), 0.016f + 0.01f*c, 0.38, 0);
                        Bolt42.draw(vc, m, v, arc, 1f, 0.8f + 0.5f*c, 1f, seed, tick);
                    }
                    // pulse swings between 0.7 and 1.0.
                    float pulse = 0.85f + 0.15f*Mth.m_14031_((float)(time(partial)*2.3));
                    Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, (0.15f + 0.25f*c)*pulse, WHITE, 0.45f + 0.35f*c);
                    Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.5f + 0.4f*c, Bolt42.OUTER, 0.12f + 0.18f*c);
                    loadFrames++;
                }
            }
            Shazam42Client.Remote gr = Shazam42Client.remote(p.m_19879_());
            // Grab arcs are drawn only for transformed players in grab phase 1 or 2.
            if (gr != null && st.transformed && (gr.grabPhase == 1 || gr.grabPhase == 2)) {
                drawGrab(mc, vc, m, v, p, gr, partial, tick, inv, cam);
            }
            // Called for every player that gets this far; drawAmbient applies its own filters.
            drawAmbient(mc, vc, m, v, p, st, body, partial, tick, inv, cam);
        }
        buffers.m_109912_(Bolt42.Types.GLOW);
        pose.m_85849_();
    }

    // ----- Per-primitive draws -------------------------------------------

    static void drawStrike(VertexConsumer vc, Matrix4f m, Bolt42.View v,
                           Strike s, double now, float partial, int tick) {
        double t = now - s.start;
        // Nothing is drawn before start, which is in the future when the lead was longer than 4
        // ticks.
        if (t < 0) return;
        Vec3 bottom = strikePoint(s, partial);
        Vec3 top = s.fixedTop != null ? s.fixedTop : new Vec3(bottom.f_82479_ + s.topX, bottom.f_82480_ + s.height, bottom.f_82481_ + s.topZ);
        // Each re-strike reached moves to the next shape version.
        int version = 0;
        for (int i = 0; s.restrikeAt != null && i < s.restrikeAt.length; i++) {
            if (t >= s.leader + s.restrikeAt[i]) version = i + 1;
        }
        if (s.toHand && t > s.leader + 3) return; // hand bolts are short
        // Rebuilt on a new version, and every frame when following an entity.
        if (s.shape == null || s.shapeFor != version || s.entity >= 0) {
            // Hand bolts are half as wide: 0.06 versus 0.12 times power, with power floored at
            // 0.8.
            float width = s.toHand ? 0.06f * Math.max(0.8f, s.power) : 0.12f * Math.max(0.8f, s.power);
            // The fine seed follows the version, capped at the last of the four.
            s.shape = Bolt42.build(s.seed, s.fine[Math.min(version, s.fine.length - 1)], top, bottom,
                    width, s.toHand ? 6 : 7, 0.24, s.toHand ? 5 : 9, 1f);
            s.shapeFor = version;
        }
        // Leader: dim and thin, revealed over time; return stroke: bright flash, then decay.
        float reveal = (float) Math.min(1.0, t / s.leader);
        float intensity, scale;
        if (t < s.leader) {
            intensity = 0.35f + 0.15f * Bolt42.hash01(s.seed, tick, 1);
            scale = 0.55f;
        } else {
            double u = t - s.leader;
            // The return stroke starts at 1.75 and is about 0.64 at u = 2.4. Each re-strike
            // restarts a 1.25 peak with a 1.9-tick time constant, and the larger value wins.
            intensity = (float) (1.75 * Math.exp(-u / 2.4));
            for (int i = 0; s.restrikeAt != null && i < s.restrikeAt.length; i++) {
                double r = u - s.restrikeAt[i]; // each re-strike brightens the channel again
                if (r >= 0) {
                    intensity = Math.max(intensity, (float) (1.25 * Math.exp(-r / 1.9)));
                }
            }
            float glow = (float) (0.22 * Math.max(0.0, 1.0 - u / 30.0)); // faint afterglow over 30 ticks
            intensity = Math.max(intensity, glow);
            // Flicker scales the intensity by 0.82 to 1.0 per tick.
            intensity *= 0.82f + 0.18f * Bolt42.hash01(s.seed, tick, 2);
            // Brighter than 1 also draws wider.
            scale = 1f + Math.max(0f, intensity - 1f) * 0.4f;
        }
        // Power caps the factor at 1.3. At the 1.75 peak before flicker, scale is 1 + 0.75 * 0.4 =
        // 1.3.
        intensity *= Math.min(1.3f, s.power);
        lastReveal = reveal;
        lastIntensity = intensity;
        Bolt42.draw(vc, m, v, s.shape, reveal, intensity, scale, s.seed + 11, tick);

        // Glows at the ends once struck.
        if (t >= s.leader) {
            double u = t - s.leader;
            float bloom = (float) Math.min(1.0, intensity);
            if (s.toHand) {
                Bolt42.glow(vc, m, v, bottom.f_82479_, bottom.f_82480_, bottom.f_82481_, 0.35f + 0.3f * bloom, Bolt42.OUTER, 0.35f * bloom);
                Bolt42.glow(vc, m, v, bottom.f_82479_, bottom.f_82480_, bottom.f_82481_, 0.15f + 0.15f * bloom, WHITE, 0.55f * bloom);
                Bolt42.glow(vc, m, v, top.f_82479_, top.f_82480_, top.f_82481_, 1.5f + 1.0f * bloom, Bolt42.OUTER, 0.15f * bloom);
            } else {
                // Compact strikes get smaller ground glows.
                float g = s.compact ? 0.45f : 1.0f;
                Bolt42.glow(vc, m, v, bottom.f_82479_, bottom.f_82480_, bottom.f_82481_, (1.3f + 1.3f * bloom) * g, Bolt42.OUTER, 0.30f * bloom);
                Bolt42.glow(vc, m, v, bottom.f_82479_, bottom.f_82480_, bottom.f_82481_, (0.5f + 0.5f * bloom) * g, Bolt42.INNER, 0.50f * bloom);
                Bolt42.glow(vc, m, v, top.f_82479_, top.f_82480_, top.f_82481_, 9.0f + 5.0f * bloom, Bolt42.OUTER, 0.28f * bloom); // large glow at the top
                // Glows sit along the first line of the shape at every sixth of its points,
                // starting one sixth in. For lines under 6 points the step becomes 1 from index 0.
                Bolt42.Line main = s.shape.lines.get(0);
                for (int i = main.n / 6; i < main.n; i += Math.max(1, main.n / 6)) {
                    Bolt42.glow(vc, m, v, main.p[i * 3], main.p[i * 3 + 1], main.p[i * 3 + 2], 1.6f * g, Bolt42.OUTER, 0.12f * bloom * g);
                }
                // A white flash at the bottom for the first 2 ticks after the return stroke,
                // fading linearly.
                if (u < 2.0) Bolt42.glow(vc, m, v, bottom.f_82479_, bottom.f_82480_, bottom.f_82481_, 2.2f * g, WHITE, (float) (0.30 * g * (1.0 - u / 2.0)));
            }
        } else {
            Bolt42.glow(vc, m, v, top.f_82479_, top.f_82480_, top.f_82481_, 6.0f, Bolt42.OUTER, 0.12f); // faint glow at the top during the leader
        }
    }

    static void drawWisp(VertexConsumer vc, Matrix4f m, Bolt42.View v,
                         Wisp w, double now) {
        double t = now - w.start;
        if (t < 0 || t > w.life) return;
        float k = (float) (t / w.life);
        // Fades in over the first 15% of life, then falls with 1 - k; at k = 0.5 the factor is
        // 0.5.
        float fade = (k < 0.15f ? k / 0.15f : 1f) * (1f - k);
        // 14 points wind 4.2 radians around the base from bottom to top. The spiral widens and
        // stretches with age, turns 0.07 rad per tick and climbs 0.035 * rise per tick.
        int n = 14;
        Bolt42.Line line = new Bolt42.Line(n);
        line.depth = 0;
        line.width = 0;
        for (int i = 0; i < n; i++) {
            float f = (float) i / (n - 1);
            double ang = w.phase + f * 4.2 + t * 0.07;
            double r = w.radius * (0.35 + 0.9 * f) * (1.0 + k * 0.8);
            double y = w.base.f_82480_ + t * 0.035 * w.rise + f * (0.9 + k * 1.6);
            line.add(w.base.f_82479_ + Math.cos(ang) * r, y, w.base.f_82481_ + Math.sin(ang) * r);
        }
        // Width grows from 0.22 to 0.57 over the wisp's life.
        Bolt42.ribbon(vc, m, v, line, line.n, 0.22f + 0.35f * k, SMOKE_RGB, 0.42f * fade, false);
    }

    static void drawShock(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                          ShockFx s, double now, int tick) {
        Entity e = mc.f_91073_.m_6815_(s.entity);
        if (e == null || now > s.end) return;
        double glowTtl = Math.min(1.0, (s.end - now) / 6.0); // fades over the last 6 ticks
        AABB bb = e.m_20191_();
        // Arc count is 2 + round(3 * power) + the box height capped at 4 and truncated: power 1 on
        // a box 1.8 tall gives 6.
        int count = 2 + Math.round(3 * s.power) + (int) Math.min(4, bb.m_82376_());
        int slot = tick / 2; // arcs re-point every 2 ticks
        // Held entities are drawn moved; follow them.
        LivingEntity held = e instanceof LivingEntity le
                && Shazam42Held.holder(le) != null ? le : null;
        for (int i = 0; i < count; i++) {
            long seed = s.seed * 31 + slot * 977L + i;
            Vec3 a = surface(bb, seed);
            Vec3 b = surface(bb, seed + 13);
            // Cap arcs that would span too far across the box.
            if (a.m_82557_(b) > bb.m_82362_()*bb.m_82362_() + 2.0) {
                // Too-long arcs keep their direction but are cut to 0.9 + 0.4 * box width.
                b = a.m_82549_(b.m_82546_(a).m_82541_().m_82490_(0.9 + bb.m_82362_()*0.4));
            }
            if (held != null) {
                // For held entities, both ends and the glow centre are mapped to where
                // Shazam42Held draws the entity.
                a = Shazam42Held.visual(held, a, 1f);
                b = Shazam42Held.visual(held, b, 1f);
            }
            Bolt42.Shape shape = Bolt42.arc(seed, a, b, 0.022f, 0.32, 1);
            // Intensity fades with glowTtl, and power is treated as at least 0.5.
            Bolt42.draw(vc, m, v, shape, 1f, (0.75f + 0.35f * Bolt42.hash01(seed, tick, 5)) * (float) glowTtl * Math.max(0.5f, s.power), 1f, seed, tick);
        }
        Vec3 c = held != null ? Shazam42Held.visual(held, bb.m_82399_(), 1f) : bb.m_82399_();
        Bolt42.glow(vc, m, v, c.f_82479_, c.f_82480_, c.f_82481_, (float) Math.max(bb.m_82362_(), bb.m_82376_()) * 0.9f, Bolt42.OUTER, 0.16f * (float) glowTtl);
        shockFrames++;
    }

    /** Seeded point just outside a side or the top of the box. */
    static Vec3 surface(AABB bb, long seed) {
        float u = Bolt42.hash01(seed, 1, 2), w = Bolt42.hash01(seed, 3, 4);
        float face = Bolt42.hash01(seed, 5, 6);
        // Picks a point in the box, then pushes one coordinate 0.04 outside a face: -x, +x and -z
        // each take 25% of seeds, +z 15% and the top 10%. The bottom face is never chosen.
        double x = bb.f_82288_ + bb.m_82362_() * u;
        double y = bb.f_82289_ + bb.m_82376_() * w;
        double z = bb.f_82290_ + bb.m_82385_() * Bolt42.hash01(seed, 7, 8);
        double pad = 0.04;
        if (face < 0.25f) x = bb.f_82288_ - pad;
        else if (face < 0.5f) x = bb.f_82291_ + pad;
        else if (face < 0.75f) z = bb.f_82290_ - pad;
        else if (face < 0.9f) z = bb.f_82293_ + pad;
        else y = bb.f_82292_ + pad;
        return new Vec3(x, y, z);
    }

    static void drawArc(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                        ArcFx arc, double now, float partial, int tick) {
        // Endpoints follow the entities while loaded, else the packet's points.
        Vec3 pa = arc.pa, pb = arc.pb;
        Entity ea = arc.a >= 0 ? mc.f_91073_.m_6815_(arc.a) : null;
        Entity eb = arc.b >= 0 ? mc.f_91073_.m_6815_(arc.b) : null;
        if (ea != null) pa = ea.m_20191_().m_82399_();
        if (eb != null) pb = eb.m_20191_().m_82399_();
        // Fades over the last 4 ticks; the seed changes every 2 ticks, so the arc re-forms.
        float fade = (float) Mth.m_14008_((arc.end - now) / 4.0, 0.0, 1.0);
        long seed = arc.seed + (tick / 2) * 101L;
        Bolt42.Shape shape = Bolt42.arc(seed, pa, pb, 0.04f, 0.28, 2);
        Bolt42.draw(vc, m, v, shape, 1f, (0.9f + 0.3f * Bolt42.hash01(seed, tick, 9)) * fade * arc.power, 1f, seed, tick);
    }

    static void drawBurst(VertexConsumer vc, Matrix4f m, Bolt42.View v,
                          BurstFx b, double now, int tick) {
        // Slow bursts age at half speed early on; the flash window uses real time.
        double t = b.slow ? slowAge(now - b.start, b.slowLong) : now - b.start;
        // The slowed age reaches 8 at a real age of 11 with the short beat and 13 with the long
        // one; normal bursts end at 8.
        float k = (float) Math.max(0.0, 1.0 - t / 8.0);
        if (k <= 0) return;
        double real = now - b.start;
        // The central flash fades in real time, over 3 ticks for slow bursts and 6 otherwise.
        float pop = (float) Math.max(0.0, 1.0 - real / (b.slow ? 3.0 : 6.0));
        float r0 = b.slow ? 0.3f + 0.6f * b.power : 0.5f + 1.2f * b.power;
        float r1 = b.slow ? 0.7f + 1.1f * b.power : 1.1f + 2.0f * b.power;
        Bolt42.glow(vc, m, v, b.at.f_82479_, b.at.f_82480_, b.at.f_82481_, r0, Bolt42.INNER, 0.6f * pop);
        Bolt42.glow(vc, m, v, b.at.f_82479_, b.at.f_82480_, b.at.f_82481_, r1, Bolt42.OUTER, 0.3f * pop);
        // 3 + round(7 * power) arcs, plus 3 for slow bursts: power 1 gives 10, or 13 when slow.
        int arcs = 3 + Math.round(7 * b.power) + (b.slow ? 3 : 0);
        // Arcs re-point every 4 ticks during the slow beat, else every 2.
        int slot = b.slow && real < (b.slowLong ? 10.0 : 6.0) ? tick / 4 : tick / 2;
        for (int i = 0; i < arcs; i++) {
            long seed = b.seed + i * 7919L + slot * 13L;
            // Random direction on the sphere.
            double yaw = Bolt42.hash01(seed, 1, 1) * Math.PI * 2;
            double pitch = (Bolt42.hash01(seed, 2, 2) - 0.5) * Math.PI;
            // Slow arcs are short, 0.35 to 0.9 blocks; normal ones scale with power, up to 3.15
            // blocks at power 1.
            double len = b.slow ? 0.35 + 0.55 * Bolt42.hash01(seed, 3, 3)
                    : (0.5 + 1.6 * b.power) * (0.5 + Bolt42.hash01(seed, 3, 3));
            Vec3 d = new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            Bolt42.Shape shape = Bolt42.arc(seed, b.at, b.at.m_82549_(d.m_82490_(len)), b.slow ? 0.035f : 0.03f, 0.35, b.slow ? 2 : 1);
            Bolt42.draw(vc, m, v, shape, 1f, k * 1.2f, 1f, seed, tick);
        }
    }

    static void drawShot(VertexConsumer vc, Matrix4f m, Bolt42.View v,
                         ShotFx s, double now, int tick) {
        double t = now - s.start;
        if (t < 0 || s.landed) return; // impact effects are spawned in tick()
        double dist = s.dist();
        if (dist < 1e-3) return;
        Vec3 dir = s.end.m_82546_(s.from).m_82490_(1.0 / dist);
        // A 1.8-block segment travelling from caster to landing at 3 blocks per tick.
        double head = Math.min(dist, t * 3.0);
        // Example for a 10-block shot: at t = 2 the head is at 6 and the tail at 4.2. tick marks
        // the shot landed at about 3.33 ticks, before the head would rest at the end.
        double tail = Math.max(0, head - 1.8);
        Vec3 a = s.from.m_82549_(dir.m_82490_(tail));
        Vec3 b = s.from.m_82549_(dir.m_82490_(head));
        if (a.m_82557_(b) < 1e-4) return;
        // Rebuilt every frame with a tick-based fine seed, so the segment's jags change each tick.
        Bolt42.Shape shape = Bolt42.build(s.seed, s.seed + tick * 31L, a, b, 0.045f, 4, 0.32, 1, 0.4f);
        float flick = 0.9f + 0.45f * Bolt42.hash01(s.seed, tick, 5);
        Bolt42.draw(vc, m, v, shape, 1f, flick, 1f, s.seed, tick);
        // Glow at the head.
        Bolt42.glow(vc, m, v, b.f_82479_, b.f_82480_, b.f_82481_, 0.32f, Bolt42.INNER, 0.65f);
        Bolt42.glow(vc, m, v, b.f_82479_, b.f_82480_, b.f_82481_, 0.9f, Bolt42.OUTER, 0.25f);
    }

    /** Arcs from the hand to and around a grabbed entity. */
    static void drawGrab(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                         Player p, Shazam42Client.Remote r, float partial, int tick, Matrix4f inv, Vec3 cam) {
        Entity e = mc.f_91073_.m_6815_(r.grabTarget);
        if (!(e instanceof LivingEntity le)) return;
        // While grabbing, the right fist is drawn at fixed levels 0.55 and 0.6.
        drawFist(mc, vc, m, v, p, 0, 0.55f, 0.6f, partial, tick, inv, cam);
        // Prefers the feet position Shazam42Held gives for the grabbed entity, else its
        // interpolated position.
        Vec3 feet = Shazam42Held.grabFeet(le, partial);
        if (feet == null) feet = le.m_20318_(partial);
        Vec3 h = hand(mc, p, 0, partial, inv, cam);
        double w = le.m_20205_(), ht = le.m_20206_();
        for (int i = 0; i < 4; i++) {
            // The first two arcs start at the hand, the others on the target.
            long seed = p.m_19879_() * 733L + (tick / 2) * 97L + i;
            // End points spread across the target's width and from 15% to 95% of its height.
            Vec3 on = feet.m_82520_((Bolt42.hash01(seed, 1, 1) - 0.5) * w,
                    ht * (0.15 + 0.8 * Bolt42.hash01(seed, 2, 2)),
                    (Bolt42.hash01(seed, 3, 3) - 0.5) * w);
            Vec3 from = i < 2 ? h : feet.m_82520_((Bolt42.hash01(seed, 4, 4) - 0.5) * w, ht * Bolt42.hash01(seed, 5, 5), (Bolt42.hash01(seed, 6, 6) - 0.5) * w);
            Bolt42.Shape s = Bolt42.arc(seed, from, on, 0.02f, 0.35, i < 2 ? 1 : 0);
            Bolt42.draw(vc, m, v, s, 1f, 0.7f + 0.45f * Bolt42.hash01(seed, tick, 3), 1f, seed, tick);
        }
        grabFrames++;
    }

    /** Bolts from both hands to the beam end, plus chain arcs between the hit entities. */
    static void drawHands(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                          Player p, Shazam42.St st, float partial, int tick, Matrix4f inv, Vec3 cam) {
        Vec3 end = handEnd(mc, p, partial);
        if (end == null) return;
        int slot = tick / 2;
        for (int side = 0; side < 2; side++) {
            Vec3 h = hand(mc, p, side, partial, inv, cam);
            long seed = p.m_19879_() * 7349L + slot * 31L + side * 5L;
            // The end gets up to 0.125 of jitter per axis, re-rolled every 2 ticks and different
            // for each side, so the two hand bolts end at different points.
            Vec3 jitter = new Vec3(Bolt42.hash01(seed, 1, 0) - 0.5, Bolt42.hash01(seed, 2, 0) - 0.5,
                    Bolt42.hash01(seed, 3, 0) - 0.5).m_82490_(0.25);
            Bolt42.Shape shape = Bolt42.build(seed, seed + tick, h, end.m_82549_(jitter), 0.05f, 5, 0.2, 4, 0.5f);
            float flick = 0.8f + 0.4f * Bolt42.hash01(seed, tick, 4);
            Bolt42.draw(vc, m, v, shape, 1f, flick, 1f, seed, tick);
            Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.32f, Bolt42.INNER, 0.6f);
            Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.8f, Bolt42.OUTER, 0.25f);
        }
        Bolt42.glow(vc, m, v, end.f_82479_, end.f_82480_, end.f_82481_, 1.1f, Bolt42.INNER, 0.5f);
        Bolt42.glow(vc, m, v, end.f_82479_, end.f_82480_, end.f_82481_, 2.4f, Bolt42.OUTER, 0.22f);
        Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
        // The chain's first id is the main target. Arcs run from its box centre to every other id
        // that resolves, which needs at least two ids and a first id of 0 or more.
        if (r != null && r.chain != null && r.chain.length > 1 && r.chain[0] >= 0) {
            Entity main = mc.f_91073_.m_6815_(r.chain[0]);
            if (main != null) {
                Vec3 a = main.m_20191_().m_82399_();
                for (int i = 1; i < r.chain.length; i++) {
                    Entity c = mc.f_91073_.m_6815_(r.chain[i]);
                    if (c != null) {
                        long seed = p.m_19879_() * 131L + c.m_19879_() * 17L + slot;
                        Bolt42.Shape shape = Bolt42.arc(seed, a, c.m_20191_().m_82399_(), 0.035f, 0.3, 1);
                        Bolt42.draw(vc, m, v, shape, 1f, 0.75f + 0.35f * Bolt42.hash01(seed, tick, 2), 1f, seed, tick);
                    }
                }
            }
        }
        handBoltFrames++;
    }

    /** Charge on both fists. */
    static void drawFists(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                          Player p, float c, float partial, int tick, Matrix4f inv, Vec3 cam) {
        for (int side = 0; side < 2; side++) {
            // Arcs follow the shared charge c; the glow follows each hand's own handCharge.
            drawFist(mc, vc, m, v, p, side, c, Shazam42.handCharge(p, side, partial), partial, tick, inv, cam);
        }
    }

    /** One fist's glow ({@code k}) and arcs ({@code c}), some reaching up toward the elbow. */
    static void drawFist(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                         Player p, int side, float c, float k, float partial, int tick, Matrix4f inv, Vec3 cam) {
        Vec3 h = hand(mc, p, side, partial, inv, cam);
        Vec3 el = elbow(mc, p, side, partial, inv, cam);
        Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.2f + 0.35f * k, Bolt42.INNER, 0.35f + 0.4f * k);
        Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.6f + 0.9f * k, Bolt42.OUTER, 0.15f + 0.25f * k);
        // 2 + round(4 * c) arcs, re-seeded every tick: 2 at no charge, 6 at full. Their start
        // points lie 0.12 to 0.34 from the hand as c rises.
        int arcs = 2 + Math.round(4 * c);
        for (int i = 0; i < arcs; i++) {
            long seed = p.m_19879_() * 991L + tick * 37L + side * 7L + i;
            double r = 0.12 + 0.22 * c;
            Vec3 a = h.m_82549_(sphere(seed, r));
            // Even arcs stay around the hand, odd ones end part way up the forearm.
                Vec3 b = (i % 2 == 0) ? h.m_82549_(sphere(seed + 3, r))
                        : h.m_82549_(el.m_82546_(h).m_82490_(0.3 + 0.6 * Bolt42.hash01(seed, 4, 4)))
                        .m_82549_(sphere(seed + 9, 0.07));
                Bolt42.Shape arc = Bolt42.arc(seed, a, b, 0.016f + 0.012f * c, 0.35, 0);
                Bolt42.draw(vc, m, v, arc, 1f, 0.8f + 0.5f * c, 1f, 0L, tick);
        }
    }

    /** Charge ball between the hands, with arcs inside it, between the hands and along the arms. */
    static void drawBall(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                         Player p, float partial, int tick, Matrix4f inv, Vec3 cam) {
        float c = Shazam42.charge(p, partial);
        Vec3 r = hand(mc, p, 0, partial, inv, cam);
        Vec3 l = hand(mc, p, 1, partial, inv, cam);
        // The ball sits at the midpoint of the two hands, with a radius from 0.08 to 0.38 as
        // charge rises.
        Vec3 ball = r.m_82549_(l).m_82490_(0.5);
        double radius = 0.08 + 0.30 * c;
        float pulse = 0.85f + 0.15f * Mth.m_14031_((float) (time(partial) * 1.7));
        Bolt42.glow(vc, m, v, ball.f_82479_, ball.f_82480_, ball.f_82481_, (float) radius * 1.6f * pulse, WHITE, 0.85f);
        Bolt42.glow(vc, m, v, ball.f_82479_, ball.f_82480_, ball.f_82481_, (float) radius * 3.2f, Bolt42.INNER, 0.5f);
        Bolt42.glow(vc, m, v, ball.f_82479_, ball.f_82480_, ball.f_82481_, (float) radius * 7.0f + 0.4f, Bolt42.OUTER, 0.18f + 0.2f * c);
        // 3 arcs at no charge, 9 at full.
        int arcs = 3 + Math.round(6 * c);
        for (int i = 0; i < arcs; i++) {
            long seed = p.m_19879_() * 4513L + tick * 59L + i;
            Vec3 a, b;
            // At charge 0.25 or below, every third arc falls through to the inside-the-ball case.
            if (i % 3 == 2 && c > 0.25f) {
                // From the ball to a point along one forearm, alternating arms.
                int side = (i / 3) % 2;
                Vec3 h = (side == 0) ? r : l;
                Vec3 el = elbow(mc, p, side, partial, inv, cam);
                a = ball.m_82549_(sphere(seed, radius * 0.6));
                b = h.m_82549_(el.m_82546_(h).m_82490_(0.2 + 0.7 * Bolt42.hash01(seed, 6, 6))).m_82549_(sphere(seed + 2, 0.05));
            } else {
                // Hand to hand, or between two points in the ball.
                if (i % 3 == 1) { a = r.m_82549_(sphere(seed + 7, 0.05)); b = l.m_82549_(sphere(seed + 8, 0.05)); }
                else { a = ball.m_82549_(sphere(seed, radius)); b = ball.m_82549_(sphere(seed + 5, radius)); }
            }
            Bolt42.Shape arc = Bolt42.arc(seed, a, b, 0.018f + 0.02f * c, 0.38, c > 0.5f ? 1 : 0);
            Bolt42.draw(vc, m, v, arc, 1f, 0.85f + 0.5f * c, 1f, seed, tick);
        }
        ballFrames++;
    }

    /** Seeded offset in a random direction, length between 0.6r and r. */
    static Vec3 sphere(long seed, double r) {
        // A uniform u in -1..1 with a uniform angle spreads directions evenly over the sphere; the
        // length is then 0.6 to 1.0 of r.
        double u = Bolt42.hash01(seed, 11, 1) * 2 - 1;
        double a = Bolt42.hash01(seed, 12, 2) * Math.PI * 2;
        double s = Math.sqrt(1 - u * u);
        double k = r * (0.6 + 0.4 * Bolt42.hash01(seed, 13, 3));
        return new Vec3(Math.cos(a) * s * k, u * k, Math.sin(a) * s * k);
    }

    static void drawBlast(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                          BlastFx b, double now, float partial, int tick, Matrix4f inv, Vec3 cam) {
        double t = now - b.start;
        if (t < 0 || t > b.dur + 2) return;
        Entity e = mc.f_91073_.m_6815_(b.caster);
        // Drawn only while the caster resolves to a player.
        if (!(e instanceof Player p)) return;
        // Follow the target while it is loaded.
        Vec3 end = b.end;
        if (b.target >= 0) {
            Entity te = mc.f_91073_.m_6815_(b.target);
            if (te != null) end = te.m_20191_().m_82399_();
        }
        // Full 1.8 for the first tick, then 1.6 decaying with time constant 0.45 * dur. With dur 4
        // that constant is 1.8 ticks, so at t = 2.8 the value is about 0.59.
        float k = t < 1 ? 1.8f : (float) Math.max(0.0, 1.6 * Math.exp(-(t - 1) / (b.dur * 0.45)));
        // Flicker scales k by 0.85 to 1.1 per tick.
        k *= 0.85f + 0.25f * Bolt42.hash01(b.seed, tick, 1);
        float width = 0.07f + 0.11f * b.power;
        for (int side = 0; side < 2; side++) {
            Vec3 h = hand(mc, p, side, partial, inv, cam);
            long seed = b.seed + side * 101L + tick * 7L;
            // One bolt per hand, re-seeded every tick; its last build argument grows from 4 to 10
            // with power.
            Bolt42.Shape shape = Bolt42.build(seed, seed * 3, h, end, width, 6, 0.17, 4 + Math.round(6 * b.power), 0.7f);
            Bolt42.draw(vc, m, v, shape, 1f, k, 1f, seed, tick);
            Bolt42.glow(vc, m, v, h.f_82479_, h.f_82480_, h.f_82481_, 0.5f + 0.6f * b.power, Bolt42.INNER, 0.6f * Math.min(1f, k));
        }
        Bolt42.glow(vc, m, v, end.f_82479_, end.f_82480_, end.f_82481_, 1.4f + 2.6f * b.power, Bolt42.INNER, 0.55f * Math.min(1f, k));
        Bolt42.glow(vc, m, v, end.f_82479_, end.f_82480_, end.f_82481_, 3.0f + 4.0f * b.power, Bolt42.OUTER, 0.30f * Math.min(1f, k));
        blastFrames++;
    }

    /** Occasional small arcs at a hand or the chest of transformed players that are idle. */
    static void drawAmbient(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v,
                            Player p, Shazam42.St st, float body, float partial, int tick, Matrix4f inv, Vec3 cam) {
        if (!st.transformed || st.firing || Shazam42.chargeKind(p) != 0) return;
        // Not for the local player in first person.
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == p) return;
        // Per 3-tick slot, a seeded roll shows an arc about a third of the time.
        int slot = tick / 3;
        float roll = Bolt42.hash01(p.m_19879_() * 13L, slot, 77);
        if (roll > 0.32f) return;
        long seed = p.m_19879_() * 7L + slot * 1009L;
        // where is 0 or 1 for the right or left hand, and 2 for the chest anchor or a point at 65%
        // of the height.
        int where = (int) (Bolt42.hash01(seed, 1, 1) * 3);
        Vec3 c = (where < 2) ? hand(mc, p, where, partial, inv, cam)
                : (anchors(p, false) != null
                        ? anchors(p, false).chest : p.m_20318_(partial).m_82520_(0, p.m_20206_() * 0.65, 0));
        Vec3 a = c.m_82549_(sphere(seed, 0.22)), b = c.m_82549_(sphere(seed + 1, 0.22));
        Bolt42.Shape shape = Bolt42.arc(seed, a, b, 0.012f, 0.4, 0);
        // Arc brightness and glow scale with the transform progress body.
        Bolt42.draw(vc, m, v, shape, 1f, 0.75f * body, 1f, 0L, tick);
        Bolt42.glow(vc, m, v, c.f_82479_, c.f_82480_, c.f_82481_, 0.25f, Bolt42.OUTER, 0.18f * body);
    }

    static boolean isBusy(Player p) {
        Shazam42.St st = Shazam42.state(p);
        // Busy means firing, lifting, or a charge timestamp that is not Long.MIN_VALUE.
        return st != null && (st.firing || st.lifting || st.chargeAt != Long.MIN_VALUE);
    }

    /** One-line snapshot of active effect counts. */
    public static String qaCounts() {
        // Reports seven of the nine effect lists; bursts and shots are not in the line.
        return "strikes=" + STRIKES.size() + " shocks=" + SHOCKS.size() + " arcs=" + ARCS.size()
                + " blasts=" + BLASTS.size() + " rings=" + RINGS.size() + " wisps=" + WISPS.size()
                + " scorches=" + SCORCHES.size();
    }

    /** The player's synced lift phase, 0 when unknown. */
    static int liftPhase(Player p) {
        Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
        return r == null ? 0 : r.liftPhase;
    }

    /** The player's charge clamped to 0..1. */
    static float charge01(Player p, float partial) {
        return Shazam42Math.clamp01(Shazam42.charge(p, partial));
    }

    static BlockPos below(Vec3 v) {
        // Sampling 0.2 below the point maps a point resting on a block's top face to that block
        // rather than to the air above it.
        return BlockPos.m_274561_(v.f_82479_, v.f_82480_ - 0.2, v.f_82481_);
    }
}
