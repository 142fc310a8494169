/*
 * Client-side flight effects, driven by three event handlers that share static state. On each
 * unpaused client tick, flightFxTick46 keeps one Fx record per player id. It takes velocity from
 * position changes, smooths the speed, eases the trail and sonic amounts, and fires one-shot
 * emitters that append Puff and Ring objects to the shared PUFFS and RINGS lists. After each
 * player render, flightFxPoints46 samples four limb tips into per-limb Trail ring buffers and
 * stamps trail and collar puffs. At the AFTER_PARTICLES stage, flightFxRender46 advances puffs and
 * rings by wall-clock time and draws everything relative to the camera. All of this state is
 * cleared when no level is loaded.
 */
package dev.brivilia.anim39;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.brivilia.client.SonicBoomRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side flight effects: vapour trails off the limbs, ground dust and
 * water spray, shock rings, the sonic dome, barrel-roll vortices and the
 * boom flash.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightFx46 {

    /**
     * No instances are made; every member is static and reached through the event handlers or the
     * package-level helpers.
     */
    private FlightFx46() {}

    // ════════════════════════════════════════════════════════════════════
    // textures — fx/flight46/
    // ════════════════════════════════════════════════════════════════════

    static final ResourceLocation VISION_STONE = new ResourceLocation("brivilia", "vision_mind_stone");

    /**
     * For example, tex("ring") yields brivilia:textures/fx/flight46/ring.png.
     */
    static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "textures/fx/flight46/" + name + ".png");
    }

    static final ResourceLocation T_VAPOR = tex("vapor"); // 2×2 soft puffs
    static final ResourceLocation T_DUST = tex("dust"); // 2×2 gritty puffs
    static final ResourceLocation T_RING = tex("ring");
    static final ResourceLocation T_SPRAY = tex("spray"); // elongated droplets
    static final ResourceLocation T_TRAIL = tex("trail"); // ribbon strip

    /**
     * Puff kind codes. doRender calls drawPuffs once per kind, in the order DUST, VAPOR, SPRAY,
     * each with its own texture, so a new kind is only drawn if it gets its own drawPuffs call
     * there.
     */
    static final int VAPOR = 0;
    static final int DUST = 1;
    static final int SPRAY = 2;

    // ════════════════════════════════════════════════════════════════════
    // tuning
    // ════════════════════════════════════════════════════════════════════

    static final float TRAIL_S0 = 1.1f;      // speed band (blocks/tick) over which the
    static final float TRAIL_S1 = 2.4f;      //   hero trail fades in
    static final float V_TRAIL_S0 = 0.7f;    // same band for vision flight
    static final float V_TRAIL_S1 = 1.25f;
    /**
     * flightFxPoints46 spaces its steps at TRAIL_STEP × (1 + 0.5 × sonic). At full sonic amount
     * that gives 0.30 blocks between stamped puffs instead of 0.20.
     */
    static final float TRAIL_STEP = 0.20f;   // blocks between stamped trail puffs
    /**
     * cores stops walking a strand at the first point older than this. The ribbon also tapers in
     * width from CORE_W0 to CORE_W1 and in alpha from CORE_ALPHA × strength toward zero over the
     * same span.
     */
    static final float CORE_LIFE = 0.55f;    // s — inner core ribbon lifetime
    static final float CORE_W0 = 0.12f, CORE_W1 = 0.03f;
    static final float CORE_ALPHA = 0.15f;
    static final float DOME_LIFE = 0.75f;    // s — sonic dome lifetime
    static final float DOME_LEN0 = 2.2f, DOME_LEN1 = 3.8f; // length, grows as it fades
    static final float DOME_R0 = 1.4f, DOME_R1 = 2.8f;     // radius
    static final float DOME_ALPHA = 0.55f;
    /**
     * Samples are taken at most once per 4 ms, so 96 points span at least about 0.38 s. At high
     * frame rates the core ribbon length is therefore limited by the buffer size rather than by
     * CORE_LIFE.
     */
    static final int TRAIL_POINTS = 96;      // ring buffer per body part
    /**
     * Velocities in Fx are per-tick deltas, so 0.25 blocks/tick is 5 blocks/s of climb.
     * BURST_COOLDOWN is compared against Fx.sinceBurst, which starts at 30 so the first burst can
     * fire at once.
     */
    static final float BURST_VY = 0.25f;     // blocks/tick climb that fires a ground burst
    static final float BURST_HEIGHT = 1.5f;
    static final int BURST_COOLDOWN = 30;    // ticks between ground bursts
    /**
     * wake compares horizontal per-tick speed against this value, so 1.0 means 20 blocks/s.
     * WAKE_HEIGHT is the ray reach and also the height at which the wake strength falls to zero.
     */
    static final float WAKE_SPEED = 1.0f;    // blocks/tick horizontal
    static final float WAKE_HEIGHT = 5f;     // blocks above the surface
    static final float WISP = 0.25f;         // low-speed trail floor
    static final float WISP_S0 = 0.5f;
    static final float WISP_S1 = 0.95f;
    static final float V_WISP_S0 = 0.3f;
    static final float V_WISP_S1 = 0.6f;
    static final float DOWNDRAFT_HEIGHT = 4f; // blocks above the surface
    static final float DOWNDRAFT_SPEED = 0.35f; // horizontal speed above this = no downdraft
    /**
     * downdraft adds a ripple ring on water only once this many ticks have passed since the last
     * one.
     */
    static final int RIPPLE_EVERY = 7;       // ticks between water ripple rings
    static final float UP_BURST_VY = 0.85f;  // blocks/tick climb that fires an up-burst
    /**
     * collar turns COLLAR_RATE × sonic × seconds into a fractional puff count. At sonic 1 and 60
     * frames per second that is about 4 puffs per call.
     */
    static final float COLLAR_RATE = 240f;   // collar puffs/s at full sonic amount
    static final float COLLAR_UP = 0.62f;    // neck height above the body pivot
    static final float COLLAR_R = 0.42f;     // radius around the neck
    static final float COLLAR_CARRY = 0.94f;
    static final float COLLAR_DRAG = 0.25f;
    static final float COLLAR_ALPHA = 0.20f;
    /**
     * drawVortex builds VORTEX_SEGS + 1 points per strand, so 28 segments give 29 points and up to
     * 28 quads per strand.
     */
    static final int VORTEX_SEGS = 28;       // ribbon segments per strand
    static final float VORTEX_FRONT = 1.55f; // strand extent along the roll axis
    static final float VORTEX_BACK = -2.30f; //   from the pivot
    static final float VORTEX_LAG = 10f;     // speed at which the roll phase runs down the strands
    static final float VORTEX_R0 = 0.42f, VORTEX_R1 = 0.8f;
    static final float VORTEX_W0 = 0.05f, VORTEX_W1 = 0.11f;
    static final float VORTEX_ALPHA = 0.34f;
    static final float VORTEX_SCROLL = 1.6f;

    // ════════════════════════════════════════════════════════════════════
    // data
    // ════════════════════════════════════════════════════════════════════

    /** One simulated billboard: vapour or dust puff, or a spray streak. */
    static final class Puff {
        /**
         * One of VAPOR, DUST or SPRAY. It selects the texture pass and, for SPRAY, the streak
         * shape.
         */
        int kind;
        /**
         * Position in world blocks; velocity in blocks per second, because simulate advances by
         * seconds.
         */
        double x, y, z, vx, vy, vz;
        /**
         * age and life are in seconds. Size eases from s0 to s1 over the life, rot and spin are in
         * radians and radians per second, and a0 is the peak alpha. drag is an exponential decay
         * rate per second, and rise minus gravity is added to vy each second.
         */
        float age, life, s0, s1, rot, spin, r, g, b, a0, drag, rise, gravity;
        /**
         * Alpha ramps in as min(1, u × fadeIn), so 25 reaches full strength at 4% of life; fadeOut
         * is the exponent on (1 − u) for the fade at the end.
         */
        float fadeIn = 25f, fadeOut = 1f;
        /**
         * Chooses one quarter of the 2×2 texture: bit 0 picks the column and bit 1 the row.
         */
        int cell;
        /**
         * Squared distance to the camera, refreshed in doRender just before sorting and reused for
         * the near-camera fade.
         */
        double dist;

    }

    /** Flat expanding ring quad. */
    static final class Ring {
        double x, y, z;
        /**
         * The quad is laid out in the plane spanned by basis(n), so n is the ring's facing axis.
         */
        Vec3 n; // plane normal
        /**
         * age and life are in seconds. Radius eases from r0 to r1, and alpha falls from a0 as (1 −
         * u)².
         */
        float age, life, r0, r1, a0, r, g, b;
    }

    /** One body part's trail strand: a ring buffer of recent positions and strengths. */
    static final class Trail {
        /**
         * Parallel arrays indexed by slot: position, sample time in nanoseconds, and strength,
         * which is the trail or sonic amount at that moment.
         */
        final double[] x = new double[TRAIL_POINTS], y = new double[TRAIL_POINTS],
                z = new double[TRAIL_POINTS];
        final long[] t = new long[TRAIL_POINTS];
        final float[] k = new float[TRAIL_POINTS];
        /**
         * head is the next slot to write and size counts filled slots up to TRAIL_POINTS. at(i)
         * reads backwards from head, so with head 0, at(0) is slot 95.
         */
        int head, size;
        /**
         * End of the last stamped puff run. A null value makes the next sample start a fresh
         * strand instead of bridging a gap.
         */
        Vec3 last;

        /**
         * Once the buffer is full, each add overwrites the oldest slot. With head at 95 the write
         * goes to slot 95 and head wraps to 0.
         */
        void add(Vec3 p, long now, float strength) {
            x[head] = p.f_82479_; y[head] = p.f_82480_; z[head] = p.f_82481_;
            t[head] = now; k[head] = strength;
            head = (head + 1) % TRAIL_POINTS;
            size = Math.min(size + 1, TRAIL_POINTS);
        }

        /** Newest→oldest index {@code i}. */
        int at(int i) { return ((head - 1 - i) % TRAIL_POINTS + TRAIL_POINTS) % TRAIL_POINTS; }
    }

    /**
     * Per-player effect state, keyed in FX by entity id. It is created only for eligible players
     * but updated for every player seen, so amounts ease back down after eligibility ends.
     */
    static final class Fx {
        /**
         * Strands in the order right leg, left leg, right arm, left arm, matching the pts array in
         * flightFxPoints46.
         */
        final Trail[] trails = { new Trail(), new Trail(), new Trail(), new Trail() };
        /**
         * trail and sonic are 0..1 amounts eased toward per-tick targets; speed is the magnitude
         * of the per-tick velocity, smoothed halfway each tick.
         */
        float trail, sonic, speed; // amounts + smoothed speed (blocks/tick)
        /**
         * NaN marks that no position has been recorded yet, so the first tick leaves the velocity
         * at zero.
         */
        double lastX = Double.NaN, lastY, lastZ, vx, vy, vz;
        /**
         * Starts equal to BURST_COOLDOWN so a fresh record may burst on its first eligible tick.
         */
        int sinceBurst = 30;
        /**
         * Last tick's boom state, used so a cone fires only on the rising edge.
         */
        boolean boomOn;
        // sonic dome of the last boom
        long domeAt; // System.nanoTime() of the event, 0 = none
        /**
         * Stored with domeAt by cone and read by drawDomes while the dome animates.
         */
        Vec3 domeDir = new Vec3(0, 0, 1);
        /**
         * Last tick's trail target, used to detect the upward crossing of 0.5 that fires airBurst.
         */
        float lastBand;
        int sinceAirBurst = 100; // ticks since an airborne burst
        /**
         * tickCount at which the player was last seen; records left 60 ticks behind are pruned.
         */
        long seenTick;
        boolean vision;
        /**
         * Time of the last limb sample, enforcing the 4 ms throttle in flightFxPoints46.
         */
        long lastPointNanos;
        double lastVy;              // previous tick's vy, for the climb edge
        /**
         * Both start at or above their thresholds, so the first up-burst or ripple is not delayed.
         */
        int sinceUpBurst = 100, sinceRipple = 7;
        /**
         * A value of 0 means no previous collar call, so collar uses dt 0 on its first call.
         */
        long collarNanos;
        /**
         * Fractional puffs left over between calls; the whole part is spawned and subtracted, and
         * the total is capped at 24.
         */
        float collarAcc;

    }

    /**
     * Shared by the tick, player-render and level-render handlers. Puffs and rings live in single
     * global lists, not per player.
     */
    static final Map<Integer, Fx> FX = new HashMap<>();
    static final List<Puff> PUFFS = new ArrayList<>();
    static final List<Ring> RINGS = new ArrayList<>();
    /**
     * One shared generator serves all random jitter in spawning and sampling.
     */
    static final Random RNG = new Random();
    /**
     * Counts only unpaused client ticks with a level loaded, so cooldowns and record pruning stop
     * while paused.
     */
    static long tickCount;
    /**
     * 0 means no frame has been drawn yet, so the first frame simulates with dt 0.
     */
    static long lastFrameNanos;

    // ── QA probes ──────────────────────────────────────────────────────
    public static long qaPuffsSpawned;
    public static int qaPuffs, qaBursts, qaCones, qaRings;
    public static long qaWake, qaCollar, qaTrailQuads, qaDowndraft, qaVortexQuads;
    public static int qaUpBursts, qaRollPops;

    // ════════════════════════════════════════════════════════════════════
    // eligibility + helpers
    // ════════════════════════════════════════════════════════════════════

    static boolean fxHero(AbstractClientPlayer p) {
        // If any of these five entity-state checks fails, the player is ruled out before the
        // flight checks run.
        if (!p.m_6084_() || p.m_5833_() || p.m_20159_() || p.m_5803_() || p.m_21255_()) {
            return false;
        }
        // hero flight, or flying with the vision stone
        boolean hero = HeroMoves40.heroFlight(p) && WalkLayer42.flyingNow(p);
        // Vision is tested only when hero flight is false, so a player who qualifies for both is
        // treated as hero. The tick handler reproduces this split when it sets fx.vision.
        boolean vision = !hero && vision(p);
        // A player for whom WalkLayer42.busy is true is excluded, even while flying.
        return (hero || vision) && !WalkLayer42.busy(p);
    }

    /** Vision stone worn and flying (remote players: airborne). */
    static boolean vision(AbstractClientPlayer p) {
        // Looks up the registry key of the item in the head slot and compares it with
        // VISION_STONE; any other key rules the player out.
        if (!VISION_STONE.equals(ForgeRegistries.ITEMS.getKey(p.m_6844_(EquipmentSlot.HEAD).m_41720_()))) {
            return false;
        }
        // The local player is judged from a state field read directly on the client; other players
        // use the negated ground check instead.
        if (p == Minecraft.m_91087_().f_91074_) return p.m_150110_().f_35935_;
        return !p.m_20096_();
    }

    /** Smooth 0→1 ramp through (a,b). */
    static float band(float x, float a, float b) {
        // Smoothstep: (x − a)/(b − a) is clamped to 0..1, then eased. For x = 1.4 in (1.1, 2.4), t
        // = 0.231 and the result is about 0.135; at the midpoint 1.75 it is 0.5.
        float t = Mth.m_14036_((x - a) / (b - a), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Uniform in [a, b), drawn from the shared RNG.
     */
    static float rnd(float a, float b) { return a + RNG.nextFloat() * (b - a); }

    /** 0.12..1 light multiplier from block and sky light at a position. */
    static float light(ClientLevel level, double x, double y, double z) {
        // Takes the packed light at the block containing the point, splits it into block and sky
        // parts, and scales both to 0..1.
        int packed = LevelRenderer.m_109541_(level, net.minecraft.core.BlockPos.m_274561_(x, y, z));
        float block = LightTexture.m_109883_(packed) / 15f;
        float sky = LightTexture.m_109894_(packed) / 15f;
        // Maps the level's m_104805_(1f) value from 0.2..1 onto 0..1, weighting how much sky light
        // counts.
        float day = Mth.m_14036_((level.m_104805_(1f) - 0.2f) / 0.8f, 0f, 1f);
        // Sky light counts at 25% with day 0 and 100% with day 1. Full sky light with day 0 gives
        // 0.12 + 0.88 × 0.25 = 0.34, while block light 15 gives 0.12 + 0.88 × 0.9 ≈ 0.91 at any
        // time. The result is clamped to 0.12..1.
        return Mth.m_14036_(0.12f + 0.88f * Math.max(block * 0.9f, sky * (0.25f + 0.75f * day)),
                0.12f, 1f);
    }

    // ════════════════════════════════════════════════════════════════════
    // spawning
    // ════════════════════════════════════════════════════════════════════

    /** Block-tinted dust colour, blended 0.72 toward the block's map colour. */
    static float[] dustColour(ClientLevel level, BlockPos pos, BlockState state) {
        // Eight specific block types get a fixed brown; every other state uses the colour from its
        // m_284242_ lookup.
        int c = state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_152481_) || state.m_60713_(Blocks.f_50195_)
                ? 0x8a6a4c
                : state.m_284242_(level, pos).f_283871_;
        // A zero colour falls back to mid grey, so dust is not drawn black.
        if (c == 0) c = 0x8c8c8c;
        float r = ((c >> 16) & 0xff) / 255f, g = ((c >> 8) & 0xff) / 255f,
                b = (c & 0xff) / 255f;
        // Scales each channel by 0.72 and adds a light offset, so no channel drops below 0.25. The
        // grey fallback 0x8c8c8c (140/255 = 0.549) becomes 0.675, 0.665, 0.645.
        return new float[] { r * 0.72f + 0.28f, g * 0.72f + 0.27f, b * 0.72f + 0.25f };
    }

    static final int MAX_PUFFS = 3200;

    static Puff puff(int kind, double x, double y, double z, double vx, double vy, double vz,
                     float life, float s0, float s1, float a0, float drag, float rise,
                     float r, float g, float b) {
        // At the 3200 cap, index 0 is removed before adding, so the list size stays bounded
        // however fast emitters run.
        if (PUFFS.size() >= MAX_PUFFS) PUFFS.remove(0); // oldest dies first
        Puff p = new Puff();
        p.kind = kind; p.x = x; p.y = y; p.z = z; p.vx = vx; p.vy = vy; p.vz = vz;
        p.life = life; p.s0 = s0; p.s1 = s1; p.a0 = a0; p.drag = drag; p.rise = rise;
        // Start angle, spin of ±0.7 rad/s and texture quarter are randomised here. The Puff is
        // returned so callers can adjust gravity, fades or spin afterwards.
        p.r = r; p.g = g; p.b = b; p.rot = RNG.nextFloat() * (float) (Math.PI * 2);
        p.spin = rnd(-0.7f, 0.7f); p.cell = RNG.nextInt(4);
        PUFFS.add(p);
        qaPuffsSpawned++;
        return p;
    }

    static void ring(double x, double y, double z, Vec3 n, float life, float r0, float r1,
                     float a0, float r, float g, float b) {
        // Rings are removed only by simulate once their age reaches life.
        Ring q = new Ring();
        q.x = x; q.y = y; q.z = z; q.n = n; q.life = life; q.r0 = r0; q.r1 = r1;
        q.a0 = a0; q.r = r; q.g = g; q.b = b;
        RINGS.add(q);
        qaRings++;
    }

    // ════════════════════════════════════════════════════════════════════
    // tick: per-player records, ground bursts, cone events
    // ════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void flightFxTick46(TickEvent.ClientTickEvent e) {
        // Runs once per tick, in the END phase.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level loaded, all records, puffs and rings are dropped, so nothing carries over
        // into the next world.
        if (level == null) {
            FX.clear();
            PUFFS.clear();
            RINGS.clear();
            return;
        }
        // Returns before tickCount advances, so paused time neither counts toward cooldowns nor
        // ages records toward pruning.
        if (mc.m_91104_()) return; // paused: freeze everything
        tickCount++;
        // Only whether this count is positive is used, as a gate in front of the per-player
        // isActiveFor check.
        int booms = SonicBoomRenderer.receivedEvents();

        for (AbstractClientPlayer p : level.m_6907_()) {
            boolean on = fxHero(p);
            Fx fx = FX.get(p.m_19879_());
            // Records are created only for eligible players. An existing record keeps updating
            // after eligibility ends, so trail and sonic ease to zero instead of vanishing.
            if (fx == null) {
                if (!on) continue;
                fx = new Fx();
                FX.put(p.m_19879_(), fx);
            }
            fx.seenTick = tickCount;
            // Same split as fxHero: vision is set only when eligible through the vision stone and
            // not through hero flight.
            fx.vision = on && !(HeroMoves40.heroFlight(p) && WalkLayer42.flyingNow(p));
            // ── per-tick velocity + smoothed speed ──
            if (!Double.isNaN(fx.lastX)) {
                double dx = p.m_20185_() - fx.lastX;
                double dy = p.m_20186_() - fx.lastY;
                double dz = p.m_20189_() - fx.lastZ;
                // A jump of 16 blocks or more in one tick leaves the previous velocity unchanged,
                // so the emitters do not react to it.
                if (dx * dx + dy * dy + dz * dz < 16.0 * 16.0) { // teleports not a "velocity"
                    fx.vx = dx; fx.vy = dy; fx.vz = dz;
                }
            }
            fx.lastX = p.m_20185_(); fx.lastY = p.m_20186_(); fx.lastZ = p.m_20189_();
            float sp = (float) Math.sqrt(fx.vx * fx.vx + fx.vy * fx.vy + fx.vz * fx.vz);
            // Moves halfway toward the new speed each tick: from 0 toward a steady 2, speed goes
            // 1, 1.5, 1.75.
            fx.speed += (sp - fx.speed) * 0.5f;

            // The larger of the main band and a quarter-strength low-speed band. For hero flight
            // at speed 0.8, the main band gives 0 and the low band gives 0.25 × band(0.8, 0.5,
            // 0.95) ≈ 0.25 × 0.74 = 0.185.
            float target = !on ? 0f
                    : fx.vision
                            // 0.25 floor: a faint trail already at lower speeds
                            ? Math.max(band(fx.speed, V_TRAIL_S0, V_TRAIL_S1),
                                    0.25f * band(fx.speed, 0.3f, 0.6f))
                            : Math.max(band(fx.speed, TRAIL_S0, TRAIL_S1),
                                    0.25f * band(fx.speed, 0.5f, 0.95f));
            // Rises by 35% of the gap per tick but falls by only 20%, so the trail appears faster
            // than it fades.
            fx.trail += (target - fx.trail) * (target > fx.trail ? 0.35f : 0.2f);
            // sonic amount: hero flight only
            fx.sonic += ((on && !fx.vision ? band(fx.speed, 3.6f, 5.8f) : 0f) - fx.sonic) * 0.3f;

            // ── surface effects ──
            fx.sinceBurst++;
            // Emitters run only for eligible players, but sinceBurst counts up for every player so
            // the cooldown keeps running while they are ineligible.
            if (on) {
                burst(mc, level, p, fx);
                wake(level, p, fx);
                downdraft(level, p, fx);
            }

            // ── steep climb: fires on the upward-speed edge ──
            fx.sinceUpBurst++;
            // vertical more than twice the horizontal speed
            double across = Math.sqrt(fx.vx * fx.vx + fx.vz * fx.vz);
            // Fires on the tick vy first reaches 0.85 blocks/tick, and only when climb exceeds
            // twice the horizontal speed. At least 40 ticks must have passed since the last
            // up-burst and more than 10 since a ground burst, so the two do not stack.
            if (on && fx.vy >= UP_BURST_VY && fx.lastVy < UP_BURST_VY
                    && fx.vy > 2.0 * across && fx.sinceUpBurst > 40 && fx.sinceBurst > 10) {
                upBurst(mc, level, p, fx);
                fx.sinceUpBurst = 0;
            }
            // Updated on every tick, whether or not the burst fired, so the edge test compares
            // consecutive ticks.
            fx.lastVy = fx.vy;

            // trail crossing half strength: airborne burst
            fx.sinceAirBurst++;
            // Rising-edge test on the trail target rather than the eased amount, limited to once
            // per 40 ticks.
            if (on && target >= 0.5f && fx.lastBand < 0.5f && fx.sinceAirBurst > 40) {
                airBurst(level, p, fx);
                fx.sinceAirBurst = 0;
            }
            fx.lastBand = target;

            // ── sonic boom start: one cone per activation ──
            boolean boomOn = booms > 0 && SonicBoomRenderer.isActiveFor(p.m_19879_());
            // Fires only on the tick the boom turns active. fx.boomOn is updated even while
            // ineligible, so a boom already running when flight starts produces no cone.
            if (boomOn && !fx.boomOn && on) cone(level, p, fx);
            fx.boomOn = boomOn;
        }
        // drop records not seen for 3 s
        Iterator<Map.Entry<Integer, Fx>> it = FX.entrySet().iterator();
        // Any record whose seenTick is more than 60 ticks behind is removed, including players who
        // have left the level.
        while (it.hasNext()) {
            if (tickCount - it.next().getValue().seenTick > 60) it.remove();
        }
    }

    static BlockHitResult below(ClientLevel level, AbstractClientPlayer p, double reach) {
        // Ray from the player's position straight down by reach, against block collision shapes
        // and any fluid. A miss returns null, so callers skip the effect.
        Vec3 from = p.m_20182_();
        BlockHitResult hit = level.m_45547_(new ClipContext(from, from.m_82520_(0, -reach, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        return hit.m_6662_() == HitResult.Type.MISS ? null : hit;
    }

    /**
     * Ground burst when climbing fast close to the surface: water splash or
     * block-tinted dust, debris particles, a shockwave ring, and a camera kick
     * for the local player.
     */
    static void burst(Minecraft mc, ClientLevel level, AbstractClientPlayer p, Fx fx) {
        // Needs a climb of at least 0.25 blocks/tick and an expired cooldown; then the surface
        // must be within 2.1 blocks below.
        if (fx.vy < BURST_VY || fx.sinceBurst < BURST_COOLDOWN) return;
        BlockHitResult hit = below(level, p, 2.1);
        if (hit == null) return;

        // The cooldown resets only after a surface is found, so a climb that starts too high
        // retries on the next tick.
        fx.sinceBurst = 0;
        qaBursts++;
        Vec3 at = hit.m_82450_();
        BlockPos bp = hit.m_82425_();
        BlockState ground = level.m_8055_(bp);
        // The fluid state at the hit block decides between a white-blue VAPOR splash and DUST
        // tinted by dustColour.
        boolean water = !level.m_6425_(bp).m_76178_();
        // Light is sampled half a block above the hit point, so it is not read from inside the
        // block.
        float lit = light(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
        float[] c = water ? new float[] { 0.92f, 0.95f, 1f } : dustColour(level, bp, ground);

        // 46 puffs evenly around a circle of radius 0.5, thrown outward at 4.5–8 blocks/s with
        // slight angle jitter. Speeds here are per second because simulate integrates in seconds.
        int n = 46;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + rnd(-0.06f, 0.06f);
            double cx = Math.cos(a), sz = Math.sin(a);
            float sp = rnd(4.5f, 8.0f), sh = rnd(0.9f, 1.05f) * lit;
            puff(water ? VAPOR : DUST, at.f_82479_ + cx * 0.5, at.f_82480_ + rnd(0.05f, 0.3f),
                    at.f_82481_ + sz * 0.5,
                    cx * sp, rnd(0.8f, 2.4f), sz * sp, rnd(1.4f, 2.2f), rnd(0.55f, 0.8f),
                    rnd(1.9f, 2.8f), rnd(0.5f, 0.7f), 2.4f, 0.55f, c[0] * sh, c[1] * sh, c[2] * sh);
        }
        // A central column of 18 puffs thrown up at 3–6.5 blocks/s, above the outward ring.
        for (int i = 0; i < 18; i++) {
            puff(water ? VAPOR : DUST,
                    at.f_82479_ + rnd(-0.5f, 0.5f), at.f_82480_ + rnd(0.1f, 0.6f),
                    at.f_82481_ + rnd(-0.5f, 0.5f),
                    rnd(-1.2f, 1.2f), rnd(3.0f, 6.5f), rnd(-1.2f, 1.2f), rnd(1.0f, 1.6f), 0.6f,
                    1.8f, 0.5f, 2f, 0.3f, c[0] * lit, c[1] * lit, c[2] * lit);
        }
        // A horizontal shock ring lifted 0.04 above the hit point, growing from 0.6 to 6.5 blocks
        // over 0.45 s.
        ring(at.f_82479_, at.f_82480_ + 0.04, at.f_82481_, new Vec3(0, 1, 0), 0.45f, 0.60f, 6.5f, 0.55f,
                c[0] * lit, c[1] * lit, c[2] * lit);

        // On water every debris particle is a splash type; on land, block-textured debris is added
        // only when the ground state passes the m_60795_ check in the negative.
        for (int i = 0; i < 14; i++) { // debris
            double a = RNG.nextDouble() * Math.PI * 2, sp = 0.25 + RNG.nextDouble() * 0.25;
            if (water) {
                level.m_7106_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                        Math.cos(a) * sp, 0.3, Math.sin(a) * sp);
            } else if (!ground.m_60795_()) {
                level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, Math.cos(a) * sp * 1.4,
                        0.25 + RNG.nextDouble() * 0.2, Math.sin(a) * sp * 1.4);
            }
        }
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11893_, SoundSource.PLAYERS, 1f,
                0.6f + RNG.nextFloat() * 0.1f, false);
        // The camera kick applies only when the bursting player is the local player.
        if (p == mc.f_91074_) FlightCam46.kick(5f, 0.7f);
    }

    /**
     * Wake under fast low flight: vapour and spray streaks over water, dust
     * over terrain, thrown sideways and along the travel direction.
     */
    static void wake(ClientLevel level, AbstractClientPlayer p, Fx fx) {
        // Horizontal speed in blocks/tick; below 1.0 (20 blocks/s) there is no wake.
        float vh = (float) Math.sqrt(fx.vx * fx.vx + fx.vz * fx.vz);
        if (vh < WAKE_SPEED) return;
        BlockHitResult hit = below(level, p, WAKE_HEIGHT);
        if (hit == null) return;
        Vec3 at = hit.m_82450_();
        double h = p.m_20186_() - at.f_82480_;
        // Strength is height closeness times speed excess. At height 2 and vh 1.6, (1 − 2/5) ×
        // clamp(0.6/1.5 + 0.35) = 0.6 × 0.75 = 0.45, which gives round(3 + 7 × 0.45) = 6 puffs.
        float k = (float) Mth.m_14008_(1.0 - h / WAKE_HEIGHT, 0, 1)
                * Mth.m_14036_((vh - WAKE_SPEED) / 1.5f + 0.35f, 0f, 1f);
        if (k <= 0.02f) return;

        BlockPos bp = hit.m_82425_();
        boolean water = !level.m_6425_(bp).m_76178_();
        BlockState ground = level.m_8055_(bp);
        float lit = light(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
        // Unit horizontal direction of travel; vh is at least 1 here, so the division is safe.
        double ux = fx.vx / vh, uz = fx.vz / vh; // horizontal travel direction
        // Travel speed converted from blocks/tick to blocks/s for puff velocities.
        double sp = vh * 20.0;
        int n = Math.round(3 + 7 * k);
        for (int i = 0; i < n; i++) {
            // back ranges from −1 to 1.5 along travel (positive means behind the hit point) and
            // side ranges ±0.7 across it.
            double back = rnd(-1.0f, 1.5f), side = (RNG.nextDouble() - 0.5) * 1.4;
            // Position is the hit point minus travel × back plus side × the perpendicular (−uz,
            // ux).
            double x = at.f_82479_ - ux * back - uz * side, z = at.f_82481_ - uz * back + ux * side;
            // Sign of the side offset, so each puff is thrown away from the centre line toward its
            // own side.
            double s = Math.signum(side == 0 ? 1 : side);
            // outward to its side, plus half the travel velocity
            double ox = -uz * s * rnd(3f, 5.5f) * k + ux * sp * 0.5;
            double oz = ux * s * rnd(3f, 5.5f) * k + uz * sp * 0.5;
            if (water) {
                float w = 0.94f * lit;
                puff(VAPOR, x, at.f_82480_ + 0.1, z, ox, rnd(1.5f, 3.5f) * k, oz, rnd(0.6f, 1f), 0.45f,
                        rnd(1.4f, 2.2f), rnd(0.45f, 0.6f) * k, 2.6f, 0.4f, w, w, w * 1.02f);
                // spray droplets thrown up, falling back under gravity
                Puff d = puff(SPRAY, x, at.f_82480_ + 0.05, z, ox * 1.1, rnd(5f, 9f) * k + 2f, oz * 1.1,
                        rnd(0.45f, 0.75f), 0.16f, 0.14f, 0.85f, 0.8f, 0f, w, w, w);
                // Spray has rise 0 and gravity 22 blocks/s², so droplets arc back down.
                d.gravity = 22f;
                // Every third droplet also spawns a vanilla splash particle at the surface.
                if (i % 3 == 0) {
                    level.m_7106_(ParticleTypes.f_123769_, x, at.f_82480_ + 0.05, z,
                            ox * 0.05, 0.2, oz * 0.05);
                }
            } else if (!ground.m_60795_()) {
                float[] c = dustColour(level, bp, ground);
                puff(DUST, x, at.f_82480_ + rnd(0.05f, 0.25f), z, ox, rnd(1f, 2.6f) * k, oz,
                        rnd(0.9f, 1.5f), rnd(0.5f, 0.7f), rnd(1.6f, 2.4f), rnd(0.45f, 0.6f) * k,
                        2.4f, 0.45f, c[0] * lit, c[1] * lit, c[2] * lit);
                // debris only occasionally
                if (i % 4 == 0) {
                    level.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            x, at.f_82480_ + 0.05, z, ox * 0.04, 0.18, oz * 0.04);
                }
            }
            qaWake++;
        }
    }

    /** Sonic boom start: vapour cone, ring and central puff; arms the dome and, for the local player, flash and kick. */
    static void cone(ClientLevel level, AbstractClientPlayer p, Fx fx) {
        qaCones++;
        Vec3 v = new Vec3(fx.vx, fx.vy, fx.vz);
        // Uses the per-tick velocity as the boom direction unless it is almost zero, in which case
        // it falls back to p.m_20154_().
        Vec3 dir = v.m_82556_() > 1e-4 ? v.m_82541_() : p.m_20154_();
        Vec3[] uv = basis(dir);
        // Effect centre 0.6 above the player's position, roughly mid-body.
        Vec3 c = p.m_20182_().m_82520_(0, 0.6, 0);
        float lit = light(level, c.f_82479_, c.f_82480_, c.f_82481_);
        // Per-tick velocity times 20 gives blocks/s, which puffs carry so the cone moves with the
        // player.
        double hvx = fx.vx * 20, hvy = fx.vy * 20, hvz = fx.vz * 20;

        // Arms the dome; drawDomes animates it for DOME_LIFE seconds from this time and afterwards
        // ignores it.
        fx.domeAt = System.nanoTime();
        fx.domeDir = dir;

        // Flash, kick and sound apply only when the booming player is the local player.
        if (p == Minecraft.m_91087_().f_91074_) {
            FlightCam46.flash(0.24f);
            FlightCam46.kick(8f, 1.2f);
            level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12090_, SoundSource.PLAYERS,
                    0.45f, 0.75f, false);
        }
        // four staggered rings of puffs along the travel direction
        for (int j = 0; j < 4; j++) {
            double back = -0.5 + 0.38 * j;
            double rad = 0.32 + 0.17 * j;
            int count = 10 + 2 * j;
            float carry = 0.8f - 0.09f * j;
            for (int i = 0; i < count; i++) {
                double a = i * Math.PI * 2 / count + rnd(-0.1f, 0.1f);
                // Unit radial vector in the plane across the travel direction, at angle a.
                Vec3 r = uv[0].m_82490_(Math.cos(a)).m_82549_(uv[1].m_82490_(Math.sin(a)));
                Vec3 at = c.m_82546_(dir.m_82490_(back)).m_82549_(r.m_82490_(rad));
                float out = rnd(0.8f, 1.8f), w = lit * rnd(0.95f, 1f);
                puff(VAPOR, at.f_82479_, at.f_82480_, at.f_82481_,
                        hvx * carry + r.f_82479_ * out, hvy * carry + r.f_82480_ * out,
                        hvz * carry + r.f_82481_ * out,
                        rnd(0.32f, 0.55f), rnd(0.35f, 0.5f), rnd(0.9f, 1.3f),
                        0.42f - 0.05f * j, 3.4f, 0f, w, w, w);
            }
        }
        // ring across the travel direction
        ring(c.f_82479_, c.f_82480_, c.f_82481_, dir, 0.30f, 0.6f, 5f, 0.45f, lit, lit, lit);
        Puff f = puff(VAPOR, c.f_82479_, c.f_82480_, c.f_82481_, hvx * 0.8, hvy * 0.8, hvz * 0.8,
                0.16f, 1.8f, 2.8f, 0.45f, 2f, 0f, lit, lit, lit);
        // The short 0.16 s central puff is kept from rotating.
        f.spin = 0;
    }

    /** Airborne burst: a ring of vapour across the travel direction plus a shock ring. */
    static void airBurst(ClientLevel level, AbstractClientPlayer p, Fx fx) {
        // Fired when the trail target crosses half strength. Direction is chosen as in cone.
        Vec3 v = new Vec3(fx.vx, fx.vy, fx.vz);
        Vec3 dir = v.m_82556_() > 1e-4 ? v.m_82541_() : p.m_20154_();
        Vec3[] uv = basis(dir);
        Vec3 c = p.m_20182_().m_82520_(0, 0.6, 0);
        float lit = light(level, c.f_82479_, c.f_82480_, c.f_82481_);
        double hvx = fx.vx * 20, hvy = fx.vy * 20, hvz = fx.vz * 20;
        // 18 puffs on a 0.45-block ring, thrown outward at 3.5–5.5 blocks/s plus 45% of the travel
        // velocity.
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2 / 18 + rnd(-0.08f, 0.08f);
            Vec3 r = uv[0].m_82490_(Math.cos(a)).m_82549_(uv[1].m_82490_(Math.sin(a)));
            Vec3 at = c.m_82549_(r.m_82490_(0.45));
            float out = rnd(3.5f, 5.5f), w = lit * rnd(0.95f, 1f);
            puff(VAPOR, at.f_82479_, at.f_82480_, at.f_82481_,
                    hvx * 0.45 + r.f_82479_ * out, hvy * 0.45 + r.f_82480_ * out,
                    hvz * 0.45 + r.f_82481_ * out,
                    rnd(0.35f, 0.55f), 0.30f, 0.9f, 0.36f, 3.0f, 0f, w, w, w);
        }
        ring(c.f_82479_, c.f_82480_, c.f_82481_, dir, 0.25f, 0.4f, 2.6f, 0.35f, lit, lit, lit);
    }

    /**
     * Slow hover close to the ground: dust or vapour pushed outward under the
     * player, plus ripple rings on water.
     */
    static void downdraft(ClientLevel level, AbstractClientPlayer p, Fx fx) {
        // Counts every eligible tick, even when the early returns below skip the effect.
        fx.sinceRipple++;
        double across = Math.sqrt(fx.vx * fx.vx + fx.vz * fx.vz);
        // Exits when horizontal speed exceeds 0.35 blocks/tick or vertical speed exceeds 0.4.
        if (across > DOWNDRAFT_SPEED || Math.abs(fx.vy) > 0.4) return;
        BlockHitResult hit = below(level, p, DOWNDRAFT_HEIGHT);
        if (hit == null) return;
        Vec3 at = hit.m_82450_();
        // Closeness factor: 1 at the surface, 0 at DOWNDRAFT_HEIGHT. At 2 blocks above the surface
        // it is 0.5.
        float k = (float) Mth.m_14008_(1.0 - (p.m_20186_() - at.f_82480_) / DOWNDRAFT_HEIGHT, 0, 1);
        // weaker while drifting sideways
        k *= (float) Math.sqrt(k) * (1f - 0.5f * (float) (across / DOWNDRAFT_SPEED));
        if (k < 0.04f) return;
        BlockPos bp = hit.m_82425_();
        boolean water = !level.m_6425_(bp).m_76178_();
        BlockState ground = level.m_8055_(bp);
        // A hit block that fails the m_60795_ check in the negative, and is not water, gives no
        // dust.
        if (!water && ground.m_60795_()) return;
        float lit = light(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_);
        // The colour is needed only on land; the water branch never reads c.
        float[] c = water ? null : dustColour(level, bp, ground);
        // 1 + round(2k) gives 1 to 3 puffs per tick; k = 0.354 gives 2.
        int n = 1 + Math.round(2 * k); // 1-3 per tick
        for (int i = 0; i < n; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            double cx = Math.cos(a), sz = Math.sin(a);
            double r0 = rnd(0.2f, 0.7f);
            float sp = rnd(1.8f, 3.2f) * (0.6f + 0.4f * k);
            if (water) {
                float w = 0.94f * lit;
                puff(VAPOR, at.f_82479_ + cx * r0, at.f_82480_ + 0.08, at.f_82481_ + sz * r0,
                        cx * sp, rnd(0.2f, 0.6f), sz * sp, rnd(0.8f, 1.2f), 0.3f,
                        rnd(1.0f, 1.4f), rnd(0.14f, 0.2f) * k, 1.6f, 0.25f, w, w, w);
            } else {
                puff(DUST, at.f_82479_ + cx * r0, at.f_82480_ + rnd(0.03f, 0.15f), at.f_82481_ + sz * r0,
                        cx * sp, rnd(0.15f, 0.5f), sz * sp, rnd(1.0f, 1.5f), rnd(0.35f, 0.5f),
                        rnd(1.1f, 1.6f), rnd(0.2f, 0.3f) * k, 1.8f, 0.12f,
                        c[0] * lit, c[1] * lit, c[2] * lit);
            }
            qaDowndraft++;
        }
        // A ripple needs both water and 7 ticks since the last one, so the counter keeps growing
        // over land.
        if (water && fx.sinceRipple >= RIPPLE_EVERY) {
            fx.sinceRipple = 0;
            ring(at.f_82479_, at.f_82480_ + 0.03, at.f_82481_, new Vec3(0, 1, 0), 1.2f, 0.35f,
                    2.4f + 1.4f * k, 0.34f * k, 0.9f * lit, 0.95f * lit, lit);
        }
    }

    /** Steep climb: an outward vapour fan, a downward wash and a horizontal ring. */
    static void upBurst(Minecraft mc, ClientLevel level, AbstractClientPlayer p, Fx fx) {
        // A 22-puff outward fan, 10 puffs washed downward at 3–6 blocks/s, and a horizontal ring
        // 0.5 → 4.2 blocks; kick and sound apply only for the local player.
        qaUpBursts++;
        Vec3 c = p.m_20182_();
        float lit = light(level, c.f_82479_, c.f_82480_, c.f_82481_);
        double hvx = fx.vx * 20, hvy = fx.vy * 20, hvz = fx.vz * 20;
        for (int i = 0; i < 22; i++) {
            double a = i * Math.PI * 2 / 22 + rnd(-0.08f, 0.08f);
            double cx = Math.cos(a), sz = Math.sin(a);
            float out = rnd(4f, 6.5f), w = lit * rnd(0.95f, 1f);
            puff(VAPOR, c.f_82479_ + cx * 0.4, c.f_82480_ + rnd(-0.1f, 0.2f), c.f_82481_ + sz * 0.4,
                    hvx * 0.25 + cx * out, hvy * 0.25 - rnd(1f, 2.5f), hvz * 0.25 + sz * out,
                    rnd(0.45f, 0.7f), 0.35f, rnd(1.1f, 1.5f), 0.4f, 2.8f, 0f, w, w, w);
        }
        for (int i = 0; i < 10; i++) {
            puff(VAPOR, c.f_82479_ + rnd(-0.25f, 0.25f), c.f_82480_ - rnd(0f, 0.4f),
                    c.f_82481_ + rnd(-0.25f, 0.25f),
                    rnd(-0.8f, 0.8f), -rnd(3f, 6f), rnd(-0.8f, 0.8f), rnd(0.4f, 0.6f), 0.3f,
                    1.1f, 0.32f, 3f, 0f, lit, lit, lit);
        }
        ring(c.f_82479_, c.f_82480_, c.f_82481_, new Vec3(0, 1, 0), 0.35f, 0.5f, 4.2f, 0.42f, lit, lit, lit);
        if (p == mc.f_91074_) {
            FlightCam46.kick(5f, 0.5f);
            level.m_7785_(c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11893_, SoundSource.PLAYERS,
                    0.8f, 0.8f, false);
        }
    }

    /**
     * Barrel roll: a ring of vapour around the travel axis, swirled in the
     * roll direction {@code dir}.
     */
    static void rollPop(AbstractClientPlayer p, int dir) {
        // Only runs when the player's level is a ClientLevel, which is then bound as level.
        if (!(p.m_9236_() instanceof ClientLevel level)) return;
        qaRollPops++;
        Fx fx = FX.get(p.m_19879_());
        // Without an Fx record for this player the velocity is zero, so the ring forms around the
        // vertical axis.
        double vx = fx == null ? 0 : fx.vx, vy = fx == null ? 0 : fx.vy, vz = fx == null ? 0 : fx.vz;
        // ring around the travel axis (straight up when nearly still), kicked tangentially
        Vec3 v = new Vec3(vx, vy, vz);
        // Threshold 0.04 on the squared length means 0.2 blocks/tick; below that the axis is
        // straight up.
        Vec3 axis = v.m_82556_() > 0.04 ? v.m_82541_() : new Vec3(0, 1, 0);
        Vec3[] uv = basis(axis);
        Vec3 c = p.m_20182_().m_82520_(0, 0.8, 0);
        float lit = light(level, c.f_82479_, c.f_82480_, c.f_82481_);
        for (int i = 0; i < 14; i++) {
            double a = i * Math.PI * 2 / 14 + rnd(-0.1f, 0.1f);
            Vec3 r = uv[0].m_82490_(Math.cos(a)).m_82549_(uv[1].m_82490_(Math.sin(a)));
            // Tangent = axis × radial, scaled by dir and 1–1.8 blocks/s; the sign of dir sets the
            // swirl sense.
            Vec3 t = axis.m_82537_(r).m_82490_(dir * rnd(1f, 1.8f));
            Vec3 at = c.m_82549_(r.m_82490_(0.5));
            float out = rnd(1.2f, 2.2f), w = lit * rnd(0.95f, 1f);
            // Carries 14 times the per-tick velocity, 70% of the player's speed in blocks/s, plus
            // the outward and tangential kicks.
            puff(VAPOR, at.f_82479_, at.f_82480_, at.f_82481_, vx * 14 + r.f_82479_ * out + t.f_82479_,
                    vy * 14 + r.f_82480_ * out + t.f_82480_, vz * 14 + r.f_82481_ * out + t.f_82481_,
                    rnd(0.3f, 0.45f), 0.22f, 0.65f, 0.24f, 3f, 0f, w, w, w);
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // trail + collar — sampled in RenderPlayerEvent.Post, at most every 4 ms
    // ════════════════════════════════════════════════════════════════════

    /**
     * Vapour collar at the neck during sonic flight; puffs per second scale
     * with the sonic amount and carry most of the player's velocity.
     */
    static void collar(AbstractClientPlayer p, Fx fx, Vec3 base, Vec3f bodyRot, Vec3f bodyPos,
                       float bodyYaw, float lit, long now) {
        // hero flight only, and only inside the sonic band
        if (fx.sonic < 0.05f || fx.vision) {
            // Outside the sonic band the clock is reset and the leftover puffs dropped, so
            // resuming does not release a stored backlog.
            fx.collarNanos = now;
            fx.collarAcc = 0;
            return;
        }
        // Elapsed seconds, clamped to 0..0.05 so a long gap between samples releases at most a
        // bounded batch.
        float dt = fx.collarNanos == 0 ? 0
                : Mth.m_14036_((now - fx.collarNanos) * 1e-9f, 0, 0.05f);
        fx.collarNanos = now;
        // At sonic 0.5 and dt 0.016, 240 × 0.5 × 0.016 = 1.92, so 1 puff spawns and 0.92 carries
        // to the next call.
        fx.collarAcc = Math.min(fx.collarAcc + COLLAR_RATE * fx.sonic * dt, 24f);
        int n = (int) fx.collarAcc;
        if (n <= 0) return;
        fx.collarAcc -= n;

        Vec3 v = new Vec3(fx.vx, fx.vy, fx.vz);
        Vec3 dir = v.m_82556_() > 1e-4 ? v.m_82541_() : p.m_20154_();
        Vec3[] uv = basis(dir);
        // the neck: COLLAR_UP above the body pivot, through the body pose,
        // then the yaw frame
        double[] anchor = rot(bodyRot.getX(), bodyRot.getY(), bodyRot.getZ(),
                new double[] { 0, COLLAR_UP, 0 });
        // Neck position: the body offset plus 0.7 blocks plus the rotated anchor, turned by yawDir
        // into world axes and added to the interpolated base.
        Vec3 c = base.m_82549_(yawDir(bodyPos.getX() + anchor[0],
                bodyPos.getY() + 0.7 + anchor[1], bodyPos.getZ() + anchor[2], bodyYaw));
        // Carries 94% of the player's velocity in blocks/s, so collar puffs stay near the neck at
        // sonic speeds.
        double hvx = fx.vx * 20 * COLLAR_CARRY, hvy = fx.vy * 20 * COLLAR_CARRY, hvz = fx.vz * 20 * COLLAR_CARRY;
        for (int i = 0; i < n; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            Vec3 r = uv[0].m_82490_(Math.cos(a)).m_82549_(uv[1].m_82490_(Math.sin(a)));
            Vec3 at = c.m_82549_(r.m_82490_(COLLAR_R * rnd(0.85f, 1.1f)))
                    .m_82549_(dir.m_82490_(rnd(-0.15f, 0.1f)));
            float out = rnd(0.4f, 1.1f), w = lit * rnd(0.95f, 1f);
            Puff q = puff(VAPOR, at.f_82479_, at.f_82480_, at.f_82481_, hvx + r.f_82479_ * out,
                    hvy + r.f_82480_ * out, hvz + r.f_82481_ * out, rnd(0.22f, 0.32f),
                    rnd(0.18f, 0.24f), rnd(0.45f, 0.62f),
                    COLLAR_ALPHA * fx.sonic, 0.25f, 0f, w, w, w);
            // Fades in fully at 1/30 of life and fades out with exponent 1.6.
            q.fadeIn = 30f;
            q.fadeOut = 1.6f;
            qaCollar++;
        }
    }

    /** Body-local offset rotated by the body yaw into world axes. */
    static Vec3 yawDir(double lx, double ly, double lz, float bodyYaw) {
        // Forward is (−sin, cos) and right is (−cos, −sin). With yaw 0, local (1, y, 1) maps to
        // world (−1, y, −1); y passes through unchanged.
        double y = Math.toRadians(bodyYaw);
        double fx = -Math.sin(y), fz = Math.cos(y), rx = -Math.cos(y), rz = -Math.sin(y);
        return new Vec3(rx * lx - fx * lz, ly, rz * lx - fz * lz);
    }

    /**
     * After each player render: samples the leg and arm tips (through the
     * animated body pose) and stamps trail puffs between the last and the
     * current sample; legs follow the trail amount, arms the sonic amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void flightFxPoints46(RenderPlayerEvent.Post e) {
        // Registered at LOW priority, so it runs after normal-priority handlers of the same event.
        if (!(e.getEntity() instanceof AbstractClientPlayer p)) return;
        Fx fx = FX.get(p.m_19879_());
        if (fx == null) return;
        // Below 0.02 trail amount every strand end is cleared, so the next ignition starts where
        // the limbs are, not at an old position.
        if (fx.trail < 0.02f) { // faded out: next ignition starts a fresh strand
            for (Trail t : fx.trails) t.last = null;
            return;
        }
        long now = System.nanoTime();
        // at most one sample per 4 ms
        if (now - fx.lastPointNanos < 4_000_000L) return;
        fx.lastPointNanos = now;
        // Assumes the renderer's model is a PlayerModel; its four limb parts are read below.
        PlayerModel<?> m = (PlayerModel<?>) e.getRenderer().m_7200_();
        float partial = e.getPartialTick();

        // Body rotation and offset stay zero unless the player has an active animation.
        Vec3f bodyRot = Vec3f.ZERO, bodyPos = Vec3f.ZERO;
        if (p instanceof IAnimatedPlayer animated) {
            AnimationApplier anim = animated.playerAnimator_getAnimation();
            if (anim != null && anim.isActive()) {
                bodyRot = anim.get3DTransform("body", TransformType.ROTATION, Vec3f.ZERO);
                bodyPos = anim.get3DTransform("body", TransformType.POSITION, Vec3f.ZERO);
            }
        }
        // Body yaw and position are interpolated with the render partial tick, so samples match
        // the drawn model.
        float bodyYaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        Vec3 base = new Vec3(Mth.m_14139_(partial, p.f_19854_, p.m_20185_()),
                Mth.m_14139_(partial, p.f_19855_, p.m_20186_()),
                Mth.m_14139_(partial, p.f_19856_, p.m_20189_()));
        ClientLevel level = (ClientLevel) p.m_9236_();
        float lit = light(level, base.f_82479_, base.f_82480_ + 1, base.f_82481_);

        // right leg, left leg, right arm, left arm tips
        Vec3[] pts = {
            base.m_82549_(point(m.f_102813_, new double[] { 0, 12, 0 }, bodyRot, bodyPos, bodyYaw)),
            base.m_82549_(point(m.f_102814_, new double[] { 0, 12, 0 }, bodyRot, bodyPos, bodyYaw)),
            base.m_82549_(point(m.f_102811_, new double[] { -1, 10, 0 }, bodyRot, bodyPos, bodyYaw)),
            base.m_82549_(point(m.f_102812_, new double[] { 1, 10, 0 }, bodyRot, bodyPos, bodyYaw)),
        };
        for (int ti = 0; ti < 4; ti++) {
            // Leg strands follow the trail amount and arm strands the sonic amount.
            float k = ti < 2 ? fx.trail : fx.sonic;
            Trail tr = fx.trails[ti];
            // The point is added before the strength check, so cores also sees weak points, drawn
            // at near-zero alpha.
            tr.add(pts[ti], now, k);
            if (k < 0.03f) { // too weak: the strand breaks off
                tr.last = null;
                continue;
            }
            // When the strand is fresh, from equals the current point, so the one step lands on
            // it.
            Vec3 from = tr.last == null ? pts[ti] : tr.last;
            Vec3 d = pts[ti].m_82546_(from);
            double len = d.m_82553_();
            // Step count is ceil(len / spacing), kept within 1..48. For a 1-block move that is 5
            // steps at sonic 0 and 4 at sonic 1.
            int steps = Math.min(48, Math.max(1, (int) Math.ceil(len / (TRAIL_STEP * (1f + 0.5f * fx.sonic)))));
            // Puff life grows from 0.8 s to 1.3 s with sonic amount, and each puff's life is
            // jittered by ±15%.
            float life = 0.8f + 0.5f * fx.sonic;
            for (int s = 1; s <= steps; s++) {
                Vec3 q = from.m_82549_(d.m_82490_((double) s / steps));
                float w = lit * rnd(0.94f, 1f);
                // Carries 11 × the per-tick velocity, 55% of the speed in blocks/s, so puffs fall
                // behind and form a trail. Arm strands are drawn at 80% alpha.
                Puff vp = puff(VAPOR, q.f_82479_ + rnd(-0.03f, 0.03f), q.f_82480_ + rnd(-0.03f, 0.03f),
                        q.f_82481_ + rnd(-0.03f, 0.03f), fx.vx * 11 + rnd(-0.3f, 0.3f),
                        fx.vy * 11 + rnd(-0.2f, 0.3f), fx.vz * 11 + rnd(-0.3f, 0.3f),
                        life * rnd(0.85f, 1.15f), 0.28f + 0.06f * k, 0.55f + 0.25f * k,
                        0.34f * k * (ti < 2 ? 1f : 0.8f), 3.5f, 0.12f,
                        w, w, w * 1.02f); // barely blue
                // Full alpha at 1/80 of life, then a steep (1 − u)^3.4 fade.
                vp.fadeIn = 80f;
                vp.fadeOut = 3.4f;
            }
            tr.last = pts[ti];
        }
        // Collar runs only past the same throttle and the trail-amount gate above.
        collar(p, fx, base, bodyRot, bodyPos, bodyYaw, lit, now);
    }

    /** World offset of a point on a model part, through the animated body pose and the body yaw. */
    static Vec3 point(ModelPart part, double[] local, Vec3f bodyRot, Vec3f bodyPos,
                      float bodyYaw) {
        // Rotates the local point by the part's rotation and adds the part's pivot, giving
        // model-space pixels.
        double[] r = rot(part.f_104203_, part.f_104204_, part.f_104205_, local);
        double mx = part.f_104200_ + r[0], my = part.f_104201_ + r[1], mz = part.f_104202_ + r[2];
        // Pixels to blocks, scaled by 0.9375, with x and y flipped and y measured from 1.501. A
        // part pivot at y = 12 gives qy = −0.9375 × (0.75 − 1.501) ≈ 0.704.
        double qx = -0.9375 * mx / 16, qy = -0.9375 * (my / 16 - 1.501), qz = 0.9375 * mz / 16;
        // The body pose rotates around a pivot 0.7 above the base, so 0.7 is subtracted before
        // rotating and added back after.
        double[] w = rot(bodyRot.getX(), bodyRot.getY(), bodyRot.getZ(),
                new double[] { qx, qy - 0.7, qz });
        double lx = bodyPos.getX() + w[0], ly = bodyPos.getY() + 0.7 + w[1],
                lz = bodyPos.getZ() + w[2];
        // Same yaw mapping as yawDir, applied inline.
        double y = Math.toRadians(bodyYaw);
        double fx = -Math.sin(y), fz = Math.cos(y), rx = -Math.cos(y), rz = -Math.sin(y);
        return new Vec3(rx * lx - fx * lz, ly, rz * lx - fz * lz);
    }

    /** Rotates a vector by pitch (X), then yaw (Y), then roll (Z). */
    static double[] rot(double pitch, double yaw, double roll, double[] v) {
        // Rotation about X first; y1 and z1 are the pitched components.
        double c = Math.cos(pitch), s = Math.sin(pitch);
        double x1 = v[0], y1 = v[1] * c - v[2] * s, z1 = v[1] * s + v[2] * c;
        c = Math.cos(yaw); s = Math.sin(yaw);
        // Rotation about Y leaves y1 unchanged, so the Z step below reads y1 directly.
        double x2 = x1 * c + z1 * s, z2 = -x1 * s + z1 * c;
        c = Math.cos(roll); s = Math.sin(roll);
        return new double[] { x2 * c - y1 * s, x2 * s + y1 * c, z2 };
    }

    /** Two unit vectors spanning the plane perpendicular to {@code d}. */
    static Vec3[] basis(Vec3 d) {
        // Uses X as the helper axis when d is within about 26° of vertical (|dy| > 0.9), so the
        // cross product does not collapse.
        Vec3 up = Math.abs(d.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // u = d × up and v = u × d, both normalised; for a unit d they form a right-handed frame
        // across d.
        Vec3 u = d.m_82537_(up).m_82541_();
        Vec3 v = u.m_82537_(d).m_82541_();
        return new Vec3[] { u, v };
    }

    // ════════════════════════════════════════════════════════════════════
    // render — world coordinates minus camera
    // ════════════════════════════════════════════════════════════════════

    /** Advances puffs and rings on wall-clock time and draws every effect after particles. */
    @SubscribeEvent
    public static void flightFxRender46(RenderLevelStageEvent e) {
        // Runs after vanilla particles have been drawn.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s, so a long stall does not throw puffs far in one step.
        float dt = lastFrameNanos == 0 ? 0
                : Mth.m_14036_((now - lastFrameNanos) * 1e-9f, 0, 0.1f);
        lastFrameNanos = now;
        Minecraft mc = Minecraft.m_91087_();
        // pause freezes the puffs, not just the emitters
        if (mc.m_91104_()) dt = 0;
        simulate(dt);
        qaPuffs = PUFFS.size();
        // Simulation still runs when nothing will be drawn. Drawing is skipped only when puffs,
        // rings, records and rolls are all empty.
        if (PUFFS.isEmpty() && RINGS.isEmpty() && FX.isEmpty()
                && FlightRoll46.ROLLS.isEmpty()) return;
        doRender(e, now);
    }

    static void simulate(float dt) {
        if (dt <= 0) return;
        Iterator<Puff> it = PUFFS.iterator();
        while (it.hasNext()) {
            Puff p = it.next();
            p.age += dt;
            if (p.age >= p.life) {
                it.remove();
                continue;
            }
            double k = Math.exp(-p.drag * dt);
            p.vx *= k;
            p.vz *= k;
            p.vy = p.vy * k + (p.rise - p.gravity) * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.z += p.vz * dt;
            p.rot += p.spin * dt;
        }
        Iterator<Ring> ir = RINGS.iterator();
        while (ir.hasNext()) {
            Ring r = ir.next();
            if ((r.age += dt) >= r.life) ir.remove();
        }
    }

    static void doRender(RenderLevelStageEvent e, long now) {
        Camera camera = e.getCamera();
        Vec3 cam = camera.m_90583_();
        // Pose matrix of the level render. Vertices are sent as world minus camera position, so
        // they pass through this matrix unchanged otherwise.
        Matrix4f m = e.getPoseStack().m_85850_().m_252922_();
        // Camera-facing axes reused by every billboard puff.
        Vector3f left = camera.m_252775_(), up = camera.m_253028_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // translucent: depth-tested but not written
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172820_);
        // One shared builder; each draw method opens and uploads its own batch.
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();

        // Core ribbons are drawn first, before the puffs are sorted.
        cores(buf, m, cam, now);

        // sort far to near
        for (Puff p : PUFFS) {
            double dx = p.x - cam.f_82479_, dy = p.y - cam.f_82480_, dz = p.z - cam.f_82481_;
            p.dist = dx * dx + dy * dy + dz * dz;
        }
        // Sorting on −dist puts the farthest puffs first, so nearer translucent puffs blend over
        // them.
        PUFFS.sort(Comparator.comparingDouble(p -> -p.dist));
        // dust first, then vapour, then spray
        drawPuffs(buf, m, cam, left, up, DUST, T_DUST);
        drawPuffs(buf, m, cam, left, up, VAPOR, T_VAPOR);
        drawPuffs(buf, m, cam, left, up, SPRAY, T_SPRAY);
        drawVortex(buf, m, cam, e.getPartialTick());
        drawRings(buf, m, cam);
        drawDomes(buf, m, cam, now);
        // The flash comes last, because it turns off depth testing for its own quad.
        drawFlash(buf, m, camera);

        // Restores the render state changed at the start of doRender.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** One rotated camera-facing quad per puff of {@code kind}; spray = velocity streaks. */
    static void drawPuffs(BufferBuilder buf, Matrix4f m, Vec3 cam, Vector3f left, Vector3f up,
                          int kind, ResourceLocation texture) {
        // A batch is opened only when the first visible puff of this kind appears, so empty kinds
        // draw nothing.
        boolean begun = false;
        for (Puff p : PUFFS) {
            if (p.kind != kind) continue;
            float u = p.age / p.life;
            // At u = 0.5 with fadeIn 25 and fadeOut 1, alpha is a0 × 1 × 0.5 × 0.825 ≈ 0.41 × a0.
            float a = p.a0 * Math.min(1f, u * p.fadeIn) * (float) Math.pow(1 - u, p.fadeOut)
                    * (1f - u * 0.35f); // particles get thinner as they age
            // fade out between 1.9 and 0.5 blocks from the camera
            float near = (float) Mth.m_14008_((Math.sqrt(p.dist) - 0.5) / 1.4, 0, 1);
            a *= near;
            if (a < 0.003f) continue;
            if (!begun) {
                RenderSystem.setShaderTexture(0, texture);
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                begun = true;
            }
            // Easing 1 − (1 − u)² puts size 75% of the way from s0 to s1 at half life.
            float s = p.s0 + (p.s1 - p.s0) * (1 - (1 - u) * (1 - u)); // expand fast, linger
            float x = (float) (p.x - cam.f_82479_), y = (float) (p.y - cam.f_82480_),
                    z = (float) (p.z - cam.f_82481_);
            // Spray is drawn as a streak from a tail point back along its velocity up to its
            // current position.
            if (kind == SPRAY) { // quad stretched along its velocity
                Vec3 vel = new Vec3(p.vx, p.vy, p.vz);
                double vl = vel.m_82553_();
                // A nearly still droplet has no direction to stretch along and is skipped.
                if (vl < 0.001) continue;
                Vec3 ax = vel.m_82490_(1 / vl);
                // width perpendicular to both velocity and view
                Vec3 side = ax.m_82537_(new Vec3(x, y, z));
                double sl = side.m_82553_();
                if (sl < 1e-6) continue;
                side = side.m_82490_(s * 0.5 / sl);
                // Streak length is 2.5 × size plus 0.02 × speed; size 0.15 at 10 blocks/s gives
                // 0.575 blocks.
                double len = s * 2.5 + vl * 0.02; // streak grows with speed
                Vec3 tail = new Vec3(x, y, z).m_82546_(ax.m_82490_(len));
                vertex(buf, m, (float) (tail.f_82479_ - side.f_82479_), (float) (tail.f_82480_ - side.f_82480_),
                        (float) (tail.f_82481_ - side.f_82481_), 0, 0, p, a);
                vertex(buf, m, (float) (tail.f_82479_ + side.f_82479_), (float) (tail.f_82480_ + side.f_82480_),
                        (float) (tail.f_82481_ + side.f_82481_), 1, 0, p, a);
                vertex(buf, m, (float) (x + side.f_82479_), (float) (y + side.f_82480_),
                        (float) (z + side.f_82481_), 1, 1, p, a);
                vertex(buf, m, (float) (x - side.f_82479_), (float) (y - side.f_82480_),
                        (float) (z - side.f_82481_), 0, 1, p, a);
                continue;
            }
            // cell 3 maps to cx 1, cy 1, the quarter u 0.5..1, v 0.5..1.
            int cx = p.cell & 1, cy = p.cell >> 1;
            float u0 = cx * 0.5f, v0 = cy * 0.5f, u1 = u0 + 0.5f, v1 = v0 + 0.5f;
            // Half-extent axes: camera left and up rotated by the puff's angle and scaled by its
            // size.
            float c = Mth.m_14089_(p.rot) * s, sn = Mth.m_14031_(p.rot) * s;
            // rotated camera axes
            float ax = left.x() * c + up.x() * sn, ay = left.y() * c + up.y() * sn,
                    az = left.z() * c + up.z() * sn;
            float bx = -left.x() * sn + up.x() * c, by = -left.y() * sn + up.y() * c,
                    bz = -left.z() * sn + up.z() * c;
            // The two lower corners are drawn at 92% alpha, a slight vertical gradient.
            vertex(buf, m, x - ax - bx, y - ay - by, z - az - bz, u0, v1, p, a * 0.92f);
            vertex(buf, m, x + ax - bx, y + ay - by, z + az - bz, u1, v1, p, a * 0.92f);
            vertex(buf, m, x + ax + bx, y + ay + by, z + az + bz, u1, v0, p, a);
            vertex(buf, m, x - ax + bx, y - ay + by, z - az + bz, u0, v0, p, a);
        }
        if (begun) BufferUploader.m_231202_(buf.m_231175_());
    }

    // the sonic dome: an untextured shell of stacked rings around the boom
    // direction, following the player, growing and fading over DOME_LIFE
    static void drawDomes(BufferBuilder buf, Matrix4f m, Vec3 cam, long now) {
        // Without a level, players cannot be looked up, so no dome is drawn.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        boolean begun = false;
        // Uses the client's own partial tick for interpolation rather than the event's.
        float pt = mc.m_91296_();
        for (Map.Entry<Integer, Fx> en : FX.entrySet()) {
            Fx fx = en.getValue();
            if (fx.domeAt == 0) continue;
            // Elapsed time as a fraction of DOME_LIFE. Domes outside 0..1 are skipped, while
            // domeAt stays set until the next cone.
            float u = (now - fx.domeAt) * 1e-9f / DOME_LIFE;
            if (u < 0 || u >= 1) continue;
            // The player is looked up by the FX key, so a dome disappears if the entity is gone.
            Entity ent = mc.f_91073_.m_6815_(en.getKey());
            if (!(ent instanceof AbstractClientPlayer p)) continue;
            if (!begun) {
                // Switches to an untextured shader; it is restored after upload, because the draws
                // after this one expect the textured shader.
                RenderSystem.setShader(GameRenderer::m_172811_); // pos+color, no texture
                buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                begun = true;
            }
            // body centre
            Vec3 c = new Vec3(Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                    Mth.m_14139_(pt, p.f_19855_, p.m_20186_()) + 0.6,
                    Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
            Vec3 dir = fx.domeDir;
            Vec3[] uv = basis(dir);
            // Ease-out of elapsed fraction. At u = 0.5, e = 0.75, giving length 3.4, radius 2.45
            // and fade 0.5^1.3 ≈ 0.41.
            float e = 1 - (1 - u) * (1 - u); // ease out
            double len = DOME_LEN0 + (DOME_LEN1 - DOME_LEN0) * e;
            double rad = DOME_R0 + (DOME_R1 - DOME_R0) * e;
            float fade = (float) Math.pow(1 - u, 1.3f);
            float lit = light(mc.f_91073_, c.f_82479_, c.f_82480_, c.f_82481_);

            // rings from the nose backwards; radius follows the square root of
            // the axial fraction, giving a rounded nose
            Vec3 tip = c.m_82549_(dir.m_82490_(0.90));
            // 32 segments around by 6 bands along gives 192 quads per dome.
            int n = 32, rings = 6;
            for (int j = 0; j < rings; j++) {
                double t0 = (double) j / rings, t1 = (j + 1.0) / rings;
                // Radius rad × √t closes the shell to a point at the nose; at t = 0.25 it is half
                // the full radius.
                double r0 = rad * Math.sqrt(t0), r1 = rad * Math.sqrt(t1);
                Vec3 b0 = tip.m_82546_(dir.m_82490_((len + 0.90) * t0));
                Vec3 b1 = tip.m_82546_(dir.m_82490_((len + 0.90) * t1));
                for (int i = 0; i < n; i++) {
                    double a0 = i * Math.PI * 2 / n, a1 = (i + 1) * Math.PI * 2 / n;
                    Vec3 d0 = uv[0].m_82490_(Math.cos(a0)).m_82549_(uv[1].m_82490_(Math.sin(a0)));
                    Vec3 d1 = uv[0].m_82490_(Math.cos(a1)).m_82549_(uv[1].m_82490_(Math.sin(a1)));
                    // Each quad joins angles a0..a1 across bands t0..t1; the band fraction feeds
                    // the alpha taper.
                    domeVertex(buf, m, cam, b0.m_82549_(d0.m_82490_(r0)), d0, dir, rad, len, fade, lit, t0);
                    domeVertex(buf, m, cam, b0.m_82549_(d1.m_82490_(r0)), d1, dir, rad, len, fade, lit, t0);
                    domeVertex(buf, m, cam, b1.m_82549_(d1.m_82490_(r1)), d1, dir, rad, len, fade, lit, t1);
                    domeVertex(buf, m, cam, b1.m_82549_(d0.m_82490_(r1)), d0, dir, rad, len, fade, lit, t1);
                }
            }
        }
        if (begun) {
            BufferUploader.m_231202_(buf.m_231175_());
            RenderSystem.setShader(GameRenderer::m_172820_);
        }
    }

    /** One dome vertex; alpha is stronger where the surface is seen edge-on. */
    static void domeVertex(BufferBuilder buf, Matrix4f m, Vec3 cam, Vec3 p, Vec3 radial,
                           Vec3 dir, double rad, double len, float fade, float lit, double t) {
        // approximate surface normal: radial direction tilted forward toward the nose
        Vec3 nrm = radial.m_82549_(dir.m_82490_(rad / Math.max(0.2, 2 * (len + 0.90) * Math.sqrt(Math.max(t, 0.02)))))
                .m_82541_();
        Vec3 view = p.m_82546_(cam);
        double vl = view.m_82553_();
        // facing is |cos| between normal and view; when the camera sits on the vertex it counts as
        // fully facing.
        double facing = vl < 1e-6 ? 1 : Math.abs(nrm.m_82526_(view.m_82490_(1 / vl)));
        float rim = (float) Math.pow(1 - facing, 1.6);
        // Edge-on vertices (rim 1) reach 0.55 × fade × (0.35 + 0.65t); face-on ones keep 12% of
        // that. The tail (t = 1) is the strongest part.
        float a = 0.55f * fade * (0.12f + 0.88f * rim) * (float) (0.35 + 0.65 * t);
        Vec3 q = p.m_82546_(cam);
        buf.m_252986_(m, (float) q.f_82479_, (float) q.f_82480_, (float) q.f_82481_)
                .m_85950_(Mth.m_14036_(0.90f * lit, 0f, 1f), Mth.m_14036_(0.96f * lit, 0f, 1f),
                        Mth.m_14036_(lit, 0f, 1f), Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    /**
     * Barrel roll: two helical ribbons around the roll axis from the roll
     * pivot, drawn while a roll of the current frame plays.
     */
    static void drawVortex(BufferBuilder buf, Matrix4f m, Vec3 cam, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn unless FlightRoll46.ROLLS has entries and a level exists.
        if (mc.f_91073_ == null || FlightRoll46.ROLLS.isEmpty()) return;
        boolean begun = false;
        // Scratch arrays reused across rolls and both strands; r0 receives the 3×3 roll matrix
        // from FlightRoll46.matrix.
        double[] r0 = new double[9];
        long frame = FlightSmooth46.frameSeq;
        int n = VORTEX_SEGS + 1;
        Vec3[] pts = new Vec3[n];
        float[] al = new float[n], wd = new float[n], tu = new float[n];
        Vec3[] sides = new Vec3[n];
        for (Map.Entry<Integer, FlightRoll46.Roll> en : FlightRoll46.ROLLS.entrySet()) {
            FlightRoll46.Roll r = en.getValue();
            // Only rolls whose frame matches FlightSmooth46.frameSeq are drawn; others are skipped
            // but left in the map.
            if (r.frame != frame) continue;
            Entity ent = mc.f_91073_.m_6815_(en.getKey());
            if (!(ent instanceof AbstractClientPlayer p)) continue;
            // Time in ticks plus partial, the unit r.progress takes.
            double now = (double) mc.f_91073_.m_46467_() + pt;
            float u = r.progress(now);
            // Envelope: fades in over the first 12% of progress and out over the second half. At u
            // = 0.75, env = 1 × (1 − 0.5) = 0.5.
            float env = band(u, 0f, 0.12f) * (1f - band(u, 0.5f, 1f));
            if (u < 0 || u >= 1 || env < 0.01f) continue;
            FlightRoll46.matrix(r.r0x, r.r0y, r.r0z, r0);
            float yaw = Mth.m_14189_(pt, p.f_20884_, p.f_20883_);
            // roll axes (columns of the matrix) through the yaw render frame
            Vec3 axis = yawDir(r0[1], r0[4], r0[7], yaw);
            Vec3 right = yawDir(r0[0], r0[3], r0[6], yaw);
            Vec3 back = yawDir(r0[2], r0[5], r0[8], yaw);
            Vec3 base = new Vec3(Mth.m_14139_(pt, p.f_19854_, p.m_20185_()),
                    Mth.m_14139_(pt, p.f_19855_, p.m_20186_()), Mth.m_14139_(pt, p.f_19856_, p.m_20189_()));
            // The roll pivot offset is body-local with 0.7 added to y, then mapped through the yaw
            // frame.
            Vec3 pivot = base.m_82549_(yawDir(r.px, r.py + 0.7, r.pz, yaw));
            float lit = light(mc.f_91073_, pivot.f_82479_, pivot.f_82480_, pivot.f_82481_);
            // texture scroll along the ribbon
            double scroll = now / 20.0 * VORTEX_SCROLL;
            // Two strands half a turn apart (φ + jπ).
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < n; i++) {
                    float f = i / (float) VORTEX_SEGS;
                    // s runs from 1.55 ahead of the pivot to 2.30 behind it as f goes 0 → 1.
                    double s = VORTEX_FRONT + (VORTEX_BACK - VORTEX_FRONT) * f;
                    // points further back follow the roll phase with a delay
                    double lag = (VORTEX_FRONT - s) / VORTEX_LAG * 20.0;
                    double phi = r.angle(r.progress(now - lag)) + j * Math.PI;
                    // Radius widens from 0.42 at the front to 0.8 at the tail.
                    double rad = VORTEX_R0 + (VORTEX_R1 - VORTEX_R0) * f;
                    pts[i] = pivot.m_82549_(axis.m_82490_(s))
                            .m_82549_(back.m_82490_(Math.cos(phi) * rad))
                            .m_82549_(right.m_82490_(Math.sin(phi) * rad));
                    // fade in at the front, out toward the tail and near the camera
                    float a = 0.34f * env * band(f, 0f, 0.12f) * (1f - band(f, 0.45f, 1f));
                    // Fades over 0.7..1.7 blocks from the camera so a strand passing the view does
                    // not fill it.
                    a *= (float) Mth.m_14008_((pts[i].m_82554_(cam) - 0.7) / 1.0, 0, 1);
                    al[i] = Mth.m_14036_(a, 0f, 1f);
                    wd[i] = VORTEX_W0 + (VORTEX_W1 - VORTEX_W0) * f;
                    // U follows the position along the axis at 0.7 per block, minus the scroll.
                    tu[i] = (float) (s * 0.7 - scroll);
                }
                // ribbon side faces the camera; kept from flipping between points
                for (int i = 0; i < n; i++) {
                    // Central difference for interior points; the end points use a one-sided
                    // difference.
                    Vec3 tan = pts[Math.min(n - 1, i + 1)].m_82546_(pts[Math.max(0, i - 1)]);
                    Vec3 sd = tan.m_82537_(pts[i].m_82546_(cam));
                    double sl = sd.m_82553_();
                    // When the side vector is degenerate, it reuses the previous side or, at the
                    // first point, the roll's right axis.
                    sd = sl < 1e-9 ? (i > 0 ? sides[i - 1] : right) : sd.m_82490_(1 / sl);
                    // Flips the side vector to agree with the previous one, so the strip does not
                    // twist inside out.
                    if (i > 0 && sd.m_82526_(sides[i - 1]) < 0) sd = sd.m_82490_(-1);
                    sides[i] = sd;
                }
                float rr = Mth.m_14036_(0.95f * lit, 0f, 1f), gg = Mth.m_14036_(0.97f * lit, 0f, 1f),
                        bb = Mth.m_14036_(lit, 0f, 1f);
                for (int i = 0; i < VORTEX_SEGS; i++) {
                    // A segment whose two ends are both nearly invisible is skipped.
                    if (al[i] < 0.003f && al[i + 1] < 0.003f) continue;
                    if (!begun) {
                        RenderSystem.setShaderTexture(0, T_TRAIL);
                        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                        begun = true;
                    }
                    Vec3 a0 = pts[i].m_82549_(sides[i].m_82490_(wd[i] * 0.5)).m_82546_(cam);
                    Vec3 a1 = pts[i].m_82546_(sides[i].m_82490_(wd[i] * 0.5)).m_82546_(cam);
                    Vec3 b0 = pts[i + 1].m_82549_(sides[i + 1].m_82490_(wd[i + 1] * 0.5)).m_82546_(cam);
                    Vec3 b1 = pts[i + 1].m_82546_(sides[i + 1].m_82490_(wd[i + 1] * 0.5)).m_82546_(cam);
                    buf.m_252986_(m, (float) a0.f_82479_, (float) a0.f_82480_, (float) a0.f_82481_)
                            .m_7421_(tu[i], 0f).m_85950_(rr, gg, bb, al[i]).m_5752_();
                    buf.m_252986_(m, (float) a1.f_82479_, (float) a1.f_82480_, (float) a1.f_82481_)
                            .m_7421_(tu[i], 1f).m_85950_(rr, gg, bb, al[i]).m_5752_();
                    buf.m_252986_(m, (float) b1.f_82479_, (float) b1.f_82480_, (float) b1.f_82481_)
                            .m_7421_(tu[i + 1], 1f).m_85950_(rr, gg, bb, al[i + 1]).m_5752_();
                    buf.m_252986_(m, (float) b0.f_82479_, (float) b0.f_82480_, (float) b0.f_82481_)
                            .m_7421_(tu[i + 1], 0f).m_85950_(rr, gg, bb, al[i + 1]).m_5752_();
                    qaVortexQuads++;
                }
            }
        }
        if (begun) BufferUploader.m_231202_(buf.m_231175_());
    }

    /** Translucent white quad just in front of the camera, filling the view, without depth test. */
    static void drawFlash(BufferBuilder buf, Matrix4f m, Camera camera) {
        // Flash strength comes from FlightCam46.flashK; below 0.004 no quad is drawn.
        float fa = FlightCam46.flashK();
        if (fa < 0.004f) return;
        Vector3f look = camera.m_253058_(), left = camera.m_252775_(), up = camera.m_253028_();
        // A quad of half-size 2 placed 0.25 ahead of the camera, wide enough to fill the view at
        // any normal field of view.
        float d = 0.25f, h = 2.0f;
        float cx = look.x() * d, cy = look.y() * d, cz = look.z() * d;
        // Depth testing is off so world geometry cannot hide the flash; it is turned back on after
        // upload.
        RenderSystem.disableDepthTest();
        // As the last draw in doRender, it leaves this untextured shader set.
        RenderSystem.setShader(GameRenderer::m_172811_);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float a = Mth.m_14036_(fa, 0f, 1f);
        buf.m_252986_(m, cx - left.x() * h - up.x() * h, cy - left.y() * h - up.y() * h,
                cz - left.z() * h - up.z() * h).m_85950_(0.96f, 0.97f, 1f, a).m_5752_();
        buf.m_252986_(m, cx + left.x() * h - up.x() * h, cy + left.y() * h - up.y() * h,
                cz + left.z() * h - up.z() * h).m_85950_(0.96f, 0.97f, 1f, a).m_5752_();
        buf.m_252986_(m, cx + left.x() * h + up.x() * h, cy + left.y() * h + up.y() * h,
                cz + left.z() * h + up.z() * h).m_85950_(0.96f, 0.97f, 1f, a).m_5752_();
        buf.m_252986_(m, cx - left.x() * h + up.x() * h, cy - left.y() * h + up.y() * h,
                cz - left.z() * h + up.z() * h).m_85950_(0.96f, 0.97f, 1f, a).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
        RenderSystem.enableDepthTest();
    }

    static void vertex(BufferBuilder buf, Matrix4f m, float x, float y, float z,
                       float u, float v, Puff p, float a) {
        // Colour and alpha are clamped here, because puff colours can exceed 1 (for example the
        // 1.02 blue tint or the 1.05 brightness jitter).
        buf.m_252986_(m, x, y, z).m_7421_(u, v)
                .m_85950_(Mth.m_14036_(p.r, 0f, 1f), Mth.m_14036_(p.g, 0f, 1f),
                        Mth.m_14036_(p.b, 0f, 1f), Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    static void drawRings(BufferBuilder buf, Matrix4f m, Vec3 cam) {
        if (RINGS.isEmpty()) return;
        RenderSystem.setShaderTexture(0, T_RING);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (Ring q : RINGS) {
            float u = q.age / q.life;
            // At u = 0.5 the radius is r0 + 0.75 × (r1 − r0) and alpha is a0 × 0.25.
            float rad = q.r0 + (q.r1 - q.r0) * (1 - (1 - u) * (1 - u)); // ease out
            float a = Mth.m_14036_(q.a0 * (1 - u) * (1 - u), 0f, 1f);
            // The clamp is written back into the ring, so its colour stays within 0..1 on later
            // frames too.
            q.r = Mth.m_14036_(q.r, 0f, 1f);
            q.g = Mth.m_14036_(q.g, 0f, 1f);
            q.b = Mth.m_14036_(q.b, 0f, 1f);
            Vec3[] uv = basis(q.n);
            Vec3 c = new Vec3(q.x - cam.f_82479_, q.y - cam.f_82480_, q.z - cam.f_82481_);
            // Half-extent vectors in the ring plane; the texture supplies the ring shape inside
            // the square.
            Vec3 a1 = uv[0].m_82490_(rad), b1 = uv[1].m_82490_(rad);
            Vec3 p0 = c.m_82546_(a1).m_82546_(b1), p1 = c.m_82549_(a1).m_82546_(b1),
                    p2 = c.m_82549_(a1).m_82549_(b1), p3 = c.m_82546_(a1).m_82549_(b1);
            buf.m_252986_(m, (float) p0.f_82479_, (float) p0.f_82480_, (float) p0.f_82481_).m_7421_(0, 1)
                    .m_85950_(q.r, q.g, q.b, a).m_5752_();
            buf.m_252986_(m, (float) p1.f_82479_, (float) p1.f_82480_, (float) p1.f_82481_).m_7421_(1, 1)
                    .m_85950_(q.r, q.g, q.b, a).m_5752_();
            buf.m_252986_(m, (float) p2.f_82479_, (float) p2.f_82480_, (float) p2.f_82481_).m_7421_(1, 0)
                    .m_85950_(q.r, q.g, q.b, a).m_5752_();
            buf.m_252986_(m, (float) p3.f_82479_, (float) p3.f_82480_, (float) p3.f_82481_).m_7421_(0, 0)
                    .m_85950_(q.r, q.g, q.b, a).m_5752_();
        }
        BufferUploader.m_231202_(buf.m_231175_());
    }

    /** Thin core ribbons along each trail strand's recent points. */
    static void cores(BufferBuilder buf, Matrix4f m, Vec3 cam, long now) {
        boolean begun = false;
        // Walks every record in FX, including players no longer eligible, until the strand points
        // age out.
        for (Fx fx : FX.values()) {
            for (int ti = 0; ti < 4; ti++) {
                Trail tr = fx.trails[ti];
                Vec3 prev = null;
                float prevA = 0, prevW = 0, dist = 0;
                for (int i = 0; i < tr.size; i++) {
                    // Reads newest to oldest, so times decrease along the loop.
                    int idx = tr.at(i); // newest→oldest
                    float age = (now - tr.t[idx]) * 1e-9f;
                    // Sample times only decrease from here, so the first point past CORE_LIFE ends
                    // the strand.
                    if (age > CORE_LIFE) break; // ring buffer: everything older is dead too
                    float u = age / CORE_LIFE;
                    // first few points ease in: the strand lengthens at the head
                    // instead of attaching fully grown
                    float a = CORE_ALPHA * tr.k[idx] * (1 - u) * (1 - u)
                            * Math.min(1f, i / 3f);
                    float w = CORE_W0 + (CORE_W1 - CORE_W0) * u;
                    Vec3 p = new Vec3(tr.x[idx], tr.y[idx], tr.z[idx]);
                    // A segment is drawn when either end is visible, so strands fade at their ends
                    // rather than cutting off.
                    if (prev != null && (a > 0.004f || prevA > 0.004f)) {
                        if (!begun) {
                            RenderSystem.setShaderTexture(0, T_TRAIL);
                            buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
                            begun = true;
                        }
                        float seg = (float) p.m_82554_(prev);
                        // U is distance × 0.25, so the trail texture repeats every 4 blocks along
                        // the strand.
                        ribbon(buf, m, cam, prev, p, prevW, w, prevA, a,
                                dist * 0.25f, (dist + seg) * 0.25f);
                        dist += seg;
                    }
                    prev = p;
                    prevA = a;
                    prevW = w;
                }
            }
        }
        if (begun) BufferUploader.m_231202_(buf.m_231175_());
    }

    /**
     * One camera-facing ribbon segment from {@code a} to {@code b}; U runs
     * along the strip ({@code ua}..{@code ub}), V across it.
     */
    static void ribbon(BufferBuilder buf, Matrix4f m, Vec3 cam, Vec3 a, Vec3 b,
                       float wa, float wb, float aa, float ab, float ua, float ub) {
        Vec3 d = b.m_82546_(a);
        // Zero-length segments are skipped.
        if (d.m_82556_() < 1e-8) return;
        // Width direction lies across both the segment and the view, so the strip faces the
        // camera.
        Vec3 side = d.m_82537_(a.m_82546_(cam)); // perpendicular to motion AND view
        double sl = side.m_82553_();
        if (sl < 1e-6) return; // looking down the length
        side = side.m_82490_(1 / sl);
        Vec3 a0 = a.m_82549_(side.m_82490_(wa * 0.5)).m_82546_(cam);
        Vec3 a1 = a.m_82546_(side.m_82490_(wa * 0.5)).m_82546_(cam);
        Vec3 b0 = b.m_82549_(side.m_82490_(wb * 0.5)).m_82546_(cam);
        Vec3 b1 = b.m_82546_(side.m_82490_(wb * 0.5)).m_82546_(cam);
        // Colour is a fixed near-white with a slight blue; only alpha varies along the strip.
        buf.m_252986_(m, (float) a0.f_82479_, (float) a0.f_82480_, (float) a0.f_82481_).m_7421_(ua, 0)
                .m_85950_(0.97f, 0.98f, 1f, aa).m_5752_();
        buf.m_252986_(m, (float) a1.f_82479_, (float) a1.f_82480_, (float) a1.f_82481_).m_7421_(ua, 1)
                .m_85950_(0.97f, 0.98f, 1f, aa).m_5752_();
        buf.m_252986_(m, (float) b1.f_82479_, (float) b1.f_82480_, (float) b1.f_82481_).m_7421_(ub, 1)
                .m_85950_(0.97f, 0.98f, 1f, ab).m_5752_();
        buf.m_252986_(m, (float) b0.f_82479_, (float) b0.f_82480_, (float) b0.f_82481_).m_7421_(ub, 0)
                .m_85950_(0.97f, 0.98f, 1f, ab).m_5752_();
        qaTrailQuads++;
    }
}
