/*
 * Each client tick drives a fixed pool of sixteen emitter slots, one per breathing entity and
 * breath kind, with players handled before combat clones. Per slot the tick runs `update` →
 * `sample` → `emitIce`/`emitWind`, then the shared particle, decal, shard and trail stores are
 * aged. On the render side, `frame` copies each slot's tick state into camera-relative `f*`
 * fields, which every later draw pass reads. The static scratch arrays, the shared xorshift
 * `seed`, `density` and `skyBright` are all class-wide. Each shell grid must be consumed by
 * `shellQuads` before the next `shellGrid` call overwrites it.
 */
package dev.brivilia.breath39;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.brivilia.client.BreathState39;
import dev.brivilia.clone27.SupermanClone27;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Client-side breath effects for the ice and wind breaths.
 *
 * <p>Each client tick updates one {@link BreathEmitter39} per breathing
 * player or clone and kind: it samples aim and terrain and spawns particles,
 * frost decals and gale trails. A render-stage hook then stamps per-frame,
 * camera-relative geometry for every emitter ({@link #frame}) and draws the
 * shells, cores, swirls and particles. A fault in either path is logged once
 * and resets all effects.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class BreathFx39 {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Beam length limits per kind, in blocks. `sample` clips the eye ray over this distance and
     * uses the full value when nothing is hit.
     */
    static final float ICE_RANGE = 14f;
    static final float WIND_RANGE = 24f;
    static final float SQUASH = 0.8f;
    /**
     * Caps how many (entity, kind) pairs can be active at once; once every slot is used, a new
     * breath gets no emitter at all.
     */
    static final int MAX_EMITTERS = 16;

    /**
     * Slots are preallocated and reused, never replaced. A slot's identity is its `playerId` plus
     * `kind`, and the slot index also keys wind streaks.
     */
    static final BreathEmitter39[] EMITTERS = new BreathEmitter39[MAX_EMITTERS];

    static {
        // Filling the pool in the static initializer means no slot is ever null, so no loop over
        // `EMITTERS` needs a null check.
        for (int i = 0; i < MAX_EMITTERS; i++) EMITTERS[i] = new BreathEmitter39();
    }

    // --- surface-generator scratch (render thread only, reused every frame) ---
    private static final float TWO_PI = (float) Math.PI * 2f;
    /**
     * The grid holds (NS+1)·(NR+1) = 13·13 = 169 vertices. Column j = NR repeats the position of j
     * = 0 but carries u = uRep, so the texture closes its seam.
     */
    private static final int NS = 12, NR = 12;    // shell grid resolution
    /**
     * SX/SY/SZ hold camera-relative positions, SU/SV texture coordinates and SA alpha, all at the
     * same index i·(NR+1)+j.
     */
    private static final float[] SX = new float[(NS + 1) * (NR + 1)];
    private static final float[] SY = new float[(NS + 1) * (NR + 1)];
    private static final float[] SZ = new float[(NS + 1) * (NR + 1)];
    private static final float[] SU = new float[(NS + 1) * (NR + 1)];
    private static final float[] SV = new float[(NS + 1) * (NR + 1)];
    private static final float[] SA = new float[(NS + 1) * (NR + 1)];

    // --- ribbon scratch (≤ 24 samples) ---
    private static final int MAXP = 24;
    /**
     * Ribbon sample buffers filled per strand and passed straight to `BreathDraw39.ribbon`. The
     * callers here use 14, 20 and 22 samples, all within MAXP; more samples than 24 would run past
     * these arrays.
     */
    private static final float[] PTS = new float[MAXP * 3];
    private static final float[] HW = new float[MAXP];
    private static final float[] COL = new float[MAXP * 4];
    private static final float[] TV = new float[MAXP];

    // block and light probe scratch
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos LPOS = new BlockPos.MutableBlockPos();

    /* level seen on the last tick */
    private static Object lastLevel;

    // shared RNG state and per-tick settings
    private static long seed = 0x2545F4914F6CDD1DL;
    /**
     * Set each tick to 1, 0.5 or 0.2 from the particle setting. It scales every spawn accumulator
     * and the start/stop burst counts.
     */
    private static float density = 1f;
    /**
     * Refreshed once per tick from the level and applied only to the sky-light half of `lightAt`.
     */
    private static float skyBright = 1f;
    /**
     * Set by whichever handler fails first and never cleared here, so a session logs at most one
     * failure stack trace while later failures still reset the effects.
     */
    private static boolean warned;

    /* diagnostic counters and per-frame snapshots; none of them feed back
     * into the simulation */
    public static int iceFxFrames, windFxFrames;
    public static int lastIceParticles, lastWindParticles;
    public static int frostDecals, lastFrostDecalsDrawn, frostDecalsPlaced;
    public static int iceEmitters, windEmitters;
    public static int iceStartPuffs, iceStopPuffs, windStartBursts, windStopPuffs;
    public static int shatterBursts, frozenMobs, frozenShardFrames, lastFrozenShards;
    public static int galeTrails, trailFrames, lastTrailRibbons;
    public static int debrisSpawned, leavesSpawned, dustSpawned, sprayPuffs;
    public static int poolDrops, poolRecycled;
    /**
     * `lastAxisDot` is the dot product between the render-time look and the tick-sampled axis for
     * the last emitter framed with a visible envelope.
     */
    public static float lastIceRange, lastWindRange, lastAxisDot = 1f;
    public static float particleScale = 1f;
    public static int lastQuads, maxQuads;
    /**
     * Highest shell or core alpha drawn this frame within 1.5 blocks of the camera for the
     * viewer's own breath.
     */
    public static float lastSelfNearAlpha;
    public static int selfFirstPersonFrames;
    public static int fxTicks, renderErrors;
    public static int legacyParticlesCulled, legacyCloudsCulled, legacyDustCulled;
    public static int legacyCullErrors, legacyCullScanned;
    public static boolean legacyCullEnabled;
    /** which render stage drew this frame: after particles with Fabulous
     * graphics, after weather otherwise */
    public static int weatherStageFrames, particleStageFrames;

    private BreathFx39() {}

    /** shared xorshift so visuals jitter without touching world RNG */
    static float rand() {
        // One xorshift step: shifts of 13 left, 7 right and 17 left mix the 64-bit state, which is
        // written back before the result is derived.
        long x = seed;
        x ^= x << 13;
        x ^= x >>> 7;
        x ^= x << 17;
        seed = x;
        // The top 24 bits are scaled by 2^-24, so the result lies in [0, 1) and is exact in a
        // float. The largest value, 2^24−1, gives 0.99999994.
        return (x >>> 40) * (1f / (1L << 24));
    }

    // ----- wrap-safe time helpers: values stay bounded for any age -----

    /** wrap(t·rate, 1) — scroll offsets never grow without bound */
    static float scroll(double t, double rate) {
        // Keeps only the fractional part, so texture offsets stay in [0, 1) however long the
        // session runs. Example: t = 123.4 s, rate 0.11 → 13.574 → 0.574.
        double v = t * rate;
        return (float) (v - Math.floor(v));
    }

    /** (t·rate) mod 2π, so float trig keeps its precision over long sessions */
    static float angle(double t, double rate) {
        // Example: t = 10 s, rate 9 → v = 90; floor(90 / 6.2832) = 14, and 90 − 14·6.2832 ≈ 2.035
        // rad.
        double v = t * rate;
        return (float) (v - Math.floor(v / (2 * Math.PI)) * (2 * Math.PI));
    }

    // ----- per-kind cone law -----
    // A cross-section at distance s from the mouth has radius 0.12 + 0.26·s for
    // ice (capped at 3.8) and 0.18 + 0.17·s for wind (capped at 3.5).

    static float iceRadius(float s) {
        // Example: s = 5 gives 0.12 + 1.30 = 1.42 blocks. The 3.8 cap would only apply beyond s ≈
        // 14.15.
        return Math.min(3.8f, 0.12f + 0.26f * s);
    }

    static float windRadius(float s) {
        // Example: s = 10 gives 0.18 + 1.70 = 1.88 blocks. The 3.5 cap applies from s ≈ 19.5,
        // which lies inside the 24-block wind range.
        return Math.min(3.5f, 0.18f + 0.17f * s);
    }

    /**
     * Returns a brightness multiplier in [0.2, 1] for a world point. A missing level yields full
     * brightness.
     */
    static float lightAt(Level level, double x, double y, double z) {
        if (level == null) return 1f;
        // Points LPOS at the block containing the sample point before the two light layers are
        // read.
        LPOS.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        int block = level.m_45517_(LightLayer.BLOCK, LPOS);
        int sky = level.m_45517_(LightLayer.SKY, LPOS);
        // The stronger of block light and dimmed sky light wins. Example: block 0, sky 15,
        // skyBright 0.3 → f = 0.3 → 0.2 + 0.24 = 0.44.
        float f = Math.max(block / 15f, (sky / 15f) * skyBright);
        return 0.2f + 0.8f * f; // never black-out a volume in an unlit cave
    }

    /**
     * Frees every slot, empties every effect store and the cull state, and zeroes the three
     * counters mirrored from those stores. Called on a level change and after any tick or render
     * failure.
     */
    static void clearAll() {
        for (BreathEmitter39 e : EMITTERS) e.free();
        BreathParticles39.clear();
        FrostDecals39.clear();
        FrozenShards39.clear();
        GaleTrails39.clear();
        LegacyBreathCull39.clear();
        frostDecals = 0;
        frozenMobs = 0;
        galeTrails = 0;
    }

    /**
     * Reports whether there is anything to draw: any stored particle, decal, shard or trail, or
     * any used slot whose envelope is still non-zero now or last tick. The render hook returns
     * early when this is false.
     */
    private static boolean anything() {
        if (!BreathParticles39.empty() || FrostDecals39.n > 0
                || FrozenShards39.active > 0 || GaleTrails39.active > 0) return true;
        for (BreathEmitter39 e : EMITTERS) {
            if (e.used() && (e.env > 0f || e.envO > 0f)) return true;
        }
        return false;
    }

    // ----- tick: sample, spawn, age (20 Hz) -----

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the end phase, so the work happens once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Level changes are handled before the null and pause checks, so leaving a world also
        // clears everything.
        if (level != lastLevel) {
            clearAll();
            lastLevel = level;
        }
        // While paused, or without a level or local player, no emitter advances; effects stay
        // frozen in place.
        if (level == null || mc.f_91074_ == null || mc.m_91104_()) return;
        // Any runtime fault is logged only the first time it happens, and all effect state is then
        // dropped so a broken emitter cannot fail again on the next tick.
        try {
            tickLevel(mc, level);
        } catch (RuntimeException ex) {
            if (!warned) {
                warned = true;
                LOGGER.warn("Superman Rise breath FX tick failed; effects reset", ex);
            }
            clearAll();
        }
    }

    /**
     * Order matters here. Settings are read first, then every live breather is updated (which
     * spawns effects), then slots whose owner was not seen are faded, then the cull and the stores
     * tick, and finally the counters are mirrored.
     */
    private static void tickLevel(Minecraft mc, ClientLevel level) {
        // `fxTicks` is the shared clock. Its parity throttles floor walks, decals and debris, and
        // the renderer derives its animation time from it.
        int tick = ++fxTicks;
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        // Any status other than ALL or DECREASED falls to 0.2, so the lowest setting still emits
        // about a fifth of the full rate.
        density = status == ParticleStatus.ALL ? 1f
                : (status == ParticleStatus.DECREASED ? 0.5f : 0.2f);
        particleScale = density;
        skyBright = level.m_104805_(1f);

        // Clearing `seen` first lets the later slot loop tell which owners were not updated this
        // tick.
        for (BreathEmitter39 e : EMITTERS) e.seen = false;

        // players first, ice (2) before wind (1)
        List<AbstractClientPlayer> players = level.m_6907_();
        for (int i = 0; i < players.size(); i++) {
            AbstractClientPlayer p = players.get(i);
            // A mode of 2 drives the ice emitter and 1 the wind emitter; 0 means no breath.
            int mode = BreathState39.mode(p);
            // The viewer's own breath stays visible even while they are invisible.
            if (mode != 0 && p.m_20145_() && p != mc.f_91074_) {
                mode = 0; // other players' breath is hidden while they are invisible
            }
            // Both kinds are updated every tick. The inactive kind still receives its release and
            // fade, and `update` allocates nothing for a kind that is inactive and has no slot.
            update(level, p, 2, mode == 2, tick);
            update(level, p, 1, mode == 1, tick);
        }
        // combat clones use the same emitters as real players
        for (SupermanClone27 c : SupermanClone27.clientClones()) {
            // Clones in another level, or for which `m_213877_` reports true, are skipped and so
            // fall into the not-seen fade below.
            if (c.m_9236_() != level || c.m_213877_()) continue;
            int mode = cloneMode(c);
            update(level, c, 2, mode == 2, tick);
            update(level, c, 1, mode == 1, tick);
        }

        // Slots whose owner was not updated this tick fade out without a stop burst. Slots that
        // were seen and are active are counted per kind.
        int ice = 0, wind = 0;
        for (int slot = 0; slot < MAX_EMITTERS; slot++) {
            BreathEmitter39 e = EMITTERS[slot];
            if (!e.used()) continue;
            if (!e.seen) {
                // Clearing `active` without calling `iceStop`/`windStop` means a vanished owner
                // leaves no exhale puffs.
                if (e.active) e.active = false; // owner vanished: treat as released
                e.envO = e.env;
                // A release of 0.2 per tick takes a full envelope to zero in 5 ticks. The slot is
                // freed once it has been unseen for 31 ticks and its envelope is zero.
                e.env = Math.max(0f, e.env - 0.2f);
                if (++e.idle > 30 && e.env <= 0f) e.free();
                continue;
            }
            if (!e.active) continue;
            if (e.kind == 2) {
                ice++;
                // `len` is the contact distance minus 0.3, so adding 0.3 recovers it. Example: a
                // wall at 6.0 gives len 5.7 and a reported range of 6.0; below 0.7 the 0.4 floor
                // on len makes this overstate.
                lastIceRange = e.len + 0.3f;
            } else {
                wind++;
                lastWindRange = e.len + 0.3f;
            }
        }
        iceEmitters = ice;
        windEmitters = wind;

        // Receives the whole pool, including free slots, and the results are copied into the
        // public counters.
        LegacyBreathCull39.tick(mc, EMITTERS);
        legacyParticlesCulled = LegacyBreathCull39.culled;
        legacyCloudsCulled = LegacyBreathCull39.culledClouds;
        legacyDustCulled = LegacyBreathCull39.culledDust;
        legacyCullErrors = LegacyBreathCull39.errors;
        legacyCullScanned = LegacyBreathCull39.lastScanned;
        legacyCullEnabled = LegacyBreathCull39.enabled();

        // Stores are aged after every emitter has spawned for this tick.
        BreathParticles39.tick(level, tick);
        FrostDecals39.tick(level, tick);
        FrozenShards39.tick(mc, level, density);
        GaleTrails39.tick(tick);
        frostDecals = FrostDecals39.n;
        frostDecalsPlaced = FrostDecals39.placed;
        frozenMobs = FrozenShards39.active;
        galeTrails = GaleTrails39.active;
        poolDrops = BreathParticles39.drops;
        poolRecycled = BreathParticles39.recycled;
    }

    /** visual mode for a clone: only its breath actions (5 ice, 6 wind) while they run */
    static int cloneMode(SupermanClone27 c) {
        if (!c.m_6084_() || c.m_20145_()) return 0;
        int action = c.action();
        if ((action != 5 && action != 6)
                || c.actionAge(0f) >= SupermanClone27.duration(action)) {
            return 0;
        }
        // Action 5 maps to mode 2 (ice) and action 6 to mode 1 (wind), the same encoding
        // `BreathState39.mode` supplies for players.
        return action == 5 ? 2 : 1;
    }

    /**
     * Finds or claims the slot for this entity and kind, refreshes its sampled geometry, then
     * advances the envelope and reach and spawns either the per-tick effects or the start or stop
     * burst on an edge.
     */
    private static void update(ClientLevel level, LivingEntity p, int kind,
                               boolean active, int tick) {
        BreathEmitter39 e = null;
        int slot = -1;
        int id = p.m_19879_();
        // Slots are matched on `playerId` plus `kind`, so one entity can hold an ice slot and a
        // wind slot at the same time.
        for (int i = 0; i < MAX_EMITTERS; i++) {
            BreathEmitter39 c = EMITTERS[i];
            if (c.playerId == id && c.kind == kind) {
                e = c;
                slot = i;
                break;
            }
        }
        if (e == null) {
            // Nothing is allocated for a breath that is not running, so idle entities cost only
            // this search.
            if (!active) return;
            for (int i = 0; i < MAX_EMITTERS; i++) {
                if (!EMITTERS[i].used()) {
                    e = EMITTERS[i];
                    slot = i;
                    break;
                }
            }
            if (e == null) return; // slots full — drop, never steal
            // `reset` runs before `sample`, so a reused slot starts from fresh state rather than a
            // previous owner's geometry.
            e.reset(p, kind);
        }
        // Marks the slot as updated so the owner-gone pass in `tickLevel` leaves it alone.
        e.seen = true;
        e.player = p;
        sample(level, e, p);

        boolean was = e.active;
        e.active = active;
        e.envO = e.env;
        if (active) {
            // An attack of 0.34 per tick reaches full strength on the third tick: 0.34 → 0.68 → 1.
            e.env = Math.min(1f, e.env + 0.34f);
            e.idle = 0;
            // Rising edge: age and reach restart, so the beam regrows from the mouth, and the
            // start burst fires exactly once.
            if (!was) {
                e.age = 0;
                e.reach = 0f;
                if (kind == 2) iceStart(level, e);
                else windStart(level, e, slot);
            }
            e.age++;
            // `reachO` is clamped to this tick's `len`, so a wall that came closer does not make
            // render interpolation start past it.
            e.reachO = Math.min(e.reach, e.len);
            // The beam front advances 1.6 blocks per tick for ice and 2.6 for wind. A full
            // 14-block ice beam needs 9 ticks; a 24-block gale needs 10.
            e.reach = Math.min(e.len, e.reach
                    + (kind == 2 ? 1.6f : 2.6f));
            // `span` is the grown length the spawners use to place particles along the beam.
            e.span = e.reach;
            if (kind == 2) emitIce(level, e, tick);
            else emitWind(level, e, slot, tick);
        } else {
            // Falling edge: the stop burst fires once, on the tick the breath ends.
            if (was) {
                if (kind == 2) iceStop(level, e);
                else windStop(level, e);
            }
            e.env = Math.max(0f, e.env - 0.2f);
            // After release the beam does not retract; it only shortens if the wall moves closer,
            // and both values match so nothing interpolates.
            e.reachO = e.reach = Math.min(e.reach, e.len);
            if (++e.idle > 30 && e.env <= 0f) e.free();
        }
    }

    // ----- per-tick geometry sampling -----

    private static void sample(ClientLevel level, BreathEmitter39 e, LivingEntity p) {
        // Captures the tick-rate geometry every spawner and `floorProfile` use: axis, mouth,
        // carried velocity, cross-section frame, clipped length, hit data and light.
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        e.ax = look.f_82479_;
        e.ay = look.f_82480_;
        e.az = look.f_82481_;
        // mouth origin: a little ahead of and below the eye
        e.ox = eye.f_82479_ + look.f_82479_ * 0.3;
        e.oy = eye.f_82480_ + look.f_82480_ * 0.3 - 0.13;
        e.oz = eye.f_82481_ + look.f_82481_ * 0.3;
        // carried velocity: this tick's position delta
        e.velX = p.m_20185_() - p.f_19854_;
        e.velY = p.m_20186_() - p.f_19855_;
        e.velZ = p.m_20189_() - p.f_19856_;

        // orthonormal frame, keeping the previous up vector where possible
        double d = e.ux * e.ax + e.uy * e.ay + e.uz * e.az;
        double ux = e.ux - e.ax * d, uy = e.uy - e.ay * d, uz = e.uz - e.az * d;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Fallbacks for a degenerate up vector: first (az, 0, −ax), a horizontal perpendicular. If
        // the axis is vertical that is zero too, so (0, −az, ay) is used, which is non-zero when
        // ax = az = 0.
        if (ul < 1e-3) {
            ux = e.az;
            uy = 0;
            uz = -e.ax;
            ul = Math.sqrt(ux * ux + uz * uz);
            if (ul < 1e-3) {
                ux = 0;
                uy = -e.az;
                uz = e.ay;
                ul = Math.sqrt(uy * uy + uz * uz);
            }
        }
        e.ux = ux / ul;
        e.uy = uy / ul;
        e.uz = uz / ul;
        // v = axis × u, so u, v and the axis form a right-handed orthonormal frame. Spawners and
        // the swirl math mix u and v as cos/sin components.
        e.vx = e.ay * e.uz - e.az * e.uy;
        e.vy = e.az * e.ux - e.ax * e.uz;
        e.vz = e.ax * e.uy - e.ay * e.ux;

        // contact range: clip from the eye, soft gap pulled back
        e.maxLen = e.kind == 2 ? ICE_RANGE : WIND_RANGE;
        Vec3 end = eye.m_82549_(look.m_82490_(e.maxLen));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        float reach = hit.m_6662_() == HitResult.Type.MISS ? e.maxLen
                : (float) hit.m_82450_().m_82554_(eye);
        // Examples: a wall at 5.0 gives len 4.7; a wall at 0.5 would give 0.2 but is held at 0.4,
        // so the beam never collapses to zero.
        float len = Math.max(0.4f, reach - 0.3f);
        // A fresh slot has len 0. Seeding `lenO` with the new length stops the first frame from
        // interpolating the wall distance up from zero.
        e.lenO = e.len <= 0f ? len : e.len;
        e.len = len;
        // Only block hits count. The hit fields below are written only on a hit, so they keep
        // stale values otherwise and every reader checks `e.hit` first.
        e.hit = hit.m_6662_() == HitResult.Type.BLOCK;
        if (e.hit) {
            Vec3 at = hit.m_82450_();
            e.hx = at.f_82479_;
            e.hy = at.f_82480_;
            e.hz = at.f_82481_;
            // The face index is decoded elsewhere as 0 −y, 1 +y, 2 −z, 3 +z, 4 −x, 5 +x.
            e.hitFace = hit.m_82434_().m_122411_();
            BlockPos bp = hit.m_82425_();
            e.hbx = bp.m_123341_();
            e.hby = bp.m_123342_();
            e.hbz = bp.m_123343_();
        }
        // The eye is kept for `frostRay` and for rendering a slot whose owner has gone.
        e.ex = eye.f_82479_;
        e.ey = eye.f_82480_;
        e.ez = eye.f_82481_;
        e.light = lightAt(level, e.ox, e.oy, e.oz);
        // the terrain walk is throttled to every other tick; the profile is
        // slightly stale in between
        if (!e.floorValid || (fxTicks & 1) == 0) floorProfile(level, e);
    }

    /** ground height under each block step of the beam, scanning up to 8 down; -1e9 = none */
    private static void floorProfile(ClientLevel level, BreathEmitter39 e) {
        // One height is stored per whole block along the axis, up to ceil(maxLen) steps and
        // limited by the array size. Each step scans at most nine blocks downward (dy 0..8).
        int n = Math.min(e.floor.length - 1, (int) Math.ceil(e.maxLen));
        for (int k = 0; k <= n; k++) {
            double px = e.ox + e.ax * k, py = e.oy + e.ay * k, pz = e.oz + e.az * k;
            int bx = Mth.m_14107_(px), by = Mth.m_14107_(py), bz = Mth.m_14107_(pz);
            float found = -1e9f;
            for (int dy = 0; dy <= 8; dy++) {
                MPOS.m_122178_(bx, by - dy, bz);
                BlockState st = level.m_8055_(MPOS);
                // States for which `m_60795_` is true are passed over so the scan keeps
                // descending.
                if (st.m_60795_()) continue;
                VoxelShape shape = st.m_60812_(level, MPOS);
                if (!shape.m_83281_()) {
                    // The height is the block's y plus the top of its collision shape. Example: a
                    // state at y 63 whose shape tops out at 0.5 gives 63.5.
                    found = (float) ((by - dy) + shape.m_83297_(Direction.Axis.Y));
                    break;
                }
                // A state with an empty shape but a fluid records the fluid's surface height
                // instead.
                if (!st.m_60819_().m_76178_()) {
                    found = (by - dy) + st.m_60819_().m_76155_(level, MPOS);
                    break;
                }
            }
            // −1e9 marks a step with no ground within nine blocks.
            e.floor[k] = found;
        }
        // Entries past the scanned range copy the last value, so `floorAt` near the tip never
        // reads unset data.
        for (int k = n + 1; k < e.floor.length; k++) e.floor[k] = e.floor[n];
        e.floorValid = true;
    }

    /** interpolated ground height at spine parameter s (-1e9 = no ground) */
    private static float floorAt(BreathEmitter39 e, float s) {
        // Until the first walk there is no profile, and every point reads as having no ground.
        if (!e.floorValid) return -1e9f;
        // k is clamped to length−2 so k+1 always indexes inside the array.
        int k = Mth.m_14045_((int) s, 0, e.floor.length - 2);
        float a = e.floor[k], b = e.floor[k + 1];
        // Blending with the −1e9 marker would give a huge negative height. Instead the real
        // neighbour is used, or the marker when both are missing.
        if (a == -1e9f || b == -1e9f) return Math.max(a, b);
        // Linear interpolation between steps. Example: s = 3.25, floor[3] = 64, floor[4] = 65 →
        // 64.25.
        return a + (b - a) * Mth.m_14036_(s - k, 0f, 1f);
    }

    // ----- SIMULATION: spawn intents only -----

    private static void emitIce(ClientLevel level, BreathEmitter39 e, int tick) {
        // Each effect keeps a fractional accumulator, so non-integer rates average out across
        // ticks. At density 0.2 mist gains 1.2 per tick and spawns one puff per tick plus a second
        // on every fifth tick.
        float d = density;

        // frost cloud from the mouth
        e.accMist += 6f * d;
        while (e.accMist >= 1f) {
            e.accMist -= 1f;
            iceMist(e);
        }
        // narrow core mist
        e.accCore += 2.2f * d;
        while (e.accCore >= 1f) {
            e.accCore -= 1f;
            iceCoreMist(e);
        }
        // swirling wisps along the cone
        e.accWisp += 1.6f * d;
        while (e.accWisp >= 1f) {
            e.accWisp -= 1f;
            iceWisp(e);
        }
        // drifting sparkle glints
        e.accGlint += 6f * d;
        while (e.accGlint >= 1f) {
            e.accGlint -= 1f;
            iceGlint(e);
        }
        // tumbling flakes
        e.accFlake += 2.4f * d;
        while (e.accFlake >= 1f) {
            e.accFlake -= 1f;
            iceFlake(e);
        }
        // contact splash and frost decal where the beam meets a block
        if (e.hit && e.len < e.maxLen - 0.6f && e.reach >= e.len) {
            e.accSplash += 2.4f * d;
            while (e.accSplash >= 1f) {
                e.accSplash -= 1f;
                iceSplash(e);
            }
            if ((tick & 1) == 0) {
                FrostDecals39.hit(level, e.hbx, e.hby, e.hbz, e.hitFace,
                        e.hx, e.hy, e.hz, 0.22f, tick);
            }
        }
        // scattered frost rays
        e.accDecal += d >= 1f ? 3f : (d >= 0.5f ? 2f : 1f);
        while (e.accDecal >= 1f) {
            e.accDecal -= 1f;
            frostRay(level, e, tick);
        }
    }

    /**
     * Scratch written by {@link #disc}: a random radial unit vector
     * ({@code radX/radY/radZ}) and the beam axis tilted by it
     * ({@code dirX/dirY/dirZ}).
     */
    private static float dirX, dirY, dirZ, radX, radY, radZ;

    /**
     * The radius is sqrt(u)·rad, which spreads samples evenly over the disc area. The tilted
     * direction is not renormalized, so `rad` bounds the tilt: 0.22 gives at most about 12.4°.
     * With rad 0 only the radial vector is useful.
     */
    private static void disc(BreathEmitter39 e, float rad) {
        float ang = rand() * TWO_PI;
        float r = Mth.m_14116_(rand()) * rad; // sqrt → uniform disc
        float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang);
        radX = (float) (e.ux * c + e.vx * s);
        radY = (float) (e.uy * c + e.vy * s);
        radZ = (float) (e.uz * c + e.vz * s);
        dirX = (float) e.ax + radX * r;
        dirY = (float) e.ay + radY * r;
        dirZ = (float) e.az + radZ * r;
    }

    /**
     * Spawns within 0.35 of the mouth, at 0.82–1.18 along a direction tilted by up to 0.22, plus
     * 80% of the owner's movement so the cloud travels with a moving breather.
     */
    private static void iceMist(BreathEmitter39 e) {
        disc(e, 0.22f);
        float sp = 0.82f + rand() * 0.36f;
        float s0 = rand() * 0.35f;
        double x = e.ox + e.ax * s0 + (rand() - 0.5f) * 0.06f;
        double y = e.oy + e.ay * s0 + (rand() - 0.5f) * 0.06f;
        double z = e.oz + e.az * s0 + (rand() - 0.5f) * 0.06f;
        float tint = rand(); // cool light blue-white variation
        // The second byte argument is 1 for every ice spawn and 2 for every wind spawn in this
        // class.
        BreathParticles39.mist((byte) 1, (byte) 1,
                x, y, z,
                dirX * sp + (float) e.velX * 0.8f,
                dirY * sp + (float) e.velY * 0.8f,
                dirZ * sp + (float) e.velZ * 0.8f,
                0.13f + rand() * 0.08f,
                0.105f + rand() * 0.05f,
                1.35f + rand() * 0.75f,
                18 + (int) (rand() * 9f),
                0.80f + 0.12f * tint, 0.92f + 0.05f * tint, 1f,
                0.15f + rand() * 0.06f,
                0.012f, e.light, 0.91f,
                -0.0015f,                      // sublimation shrink
                0 + (int) (rand() * 3.99f),
                e.playerId, 1);
    }

    /**
     * Core puffs start exactly at the mouth along a near-axial direction (tilt at most 0.07).
     */
    private static void iceCoreMist(BreathEmitter39 e) {
        disc(e, 0.07f); // narrow cone along the axis
        float sp = 1.0f + rand() * 0.3f;
        BreathParticles39.mist((byte) 2, (byte) 1,
                e.ox, e.oy, e.oz,
                dirX * sp + (float) e.velX * 0.8f,
                dirY * sp + (float) e.velY * 0.8f,
                dirZ * sp + (float) e.velZ * 0.8f,
                0.09f + rand() * 0.05f, 0.06f, 0.75f + rand() * 0.25f,
                12 + (int) (rand() * 5f),
                0.60f, 0.86f, 1f,              // cool blue-white
                0.06f, 0.09f, e.light, 0.90f,
                0f, 0 + (int) (rand() * 3.99f),
                e.playerId, 1);
    }

    /**
     * Needs at least 1.2 blocks of grown beam. Wisps are placed between 0.8 and min(span, 10) at
     * 82–97% of the cone radius, so they ride just inside the shell. Example: s = 3 → radius 0.90
     * → r ≈ 0.74–0.87.
     */
    private static void iceWisp(BreathEmitter39 e) {
        float sMax = Math.min(e.span, 10f);
        if (sMax < 1.2f) return;
        float s = 0.8f + rand() * (sMax - 0.8f);
        float r = iceRadius(s) * (0.82f + 0.15f * rand());
        disc(e, 0f);
        // tangent ⟂ both the random radial and the beam axis
        float tx = (float) (e.ay * radZ - e.az * radY);
        float ty = (float) (e.az * radX - e.ax * radZ);
        float tz = (float) (e.ax * radY - e.ay * radX);
        float sign = rand() < 0.5f ? -1f : 1f;
        double x = e.ox + e.ax * s + radX * r;
        double y = e.oy + e.ay * s + radY * r;
        double z = e.oz + e.az * s + radZ * r;
        int i = BreathParticles39.mist((byte) 3, (byte) 1,
                x, y, z,
                (float) e.ax * 0.16f + radX * 0.03f + tx * 0.05f * sign + (float) e.velX * 0.5f,
                (float) e.ay * 0.16f + radY * 0.03f + ty * 0.05f * sign - 0.012f + (float) e.velY * 0.5f,
                (float) e.az * 0.16f + radZ * 0.03f + tz * 0.05f * sign + (float) e.velZ * 0.5f,
                0.30f + rand() * 0.10f, 0.05f,
                1.15f + rand() * 0.30f,
                24 + (int) (rand() * 11f),
                0.90f, 0.96f, 1f, 0.12f, 0f, e.light, 0.95f,
                -0.002f,                         // barely shrink
                rand() < 0.6f ? 15 : 0 + (int) (rand() * 3.99f),
                e.playerId, 1);
        // Spin is written only when the store returned a slot index of zero or more.
        if (i >= 0) BreathParticles39.MIST.spin[i] = sign * (0.04f + 0.04f * rand());
    }

    private static void iceGlint(BreathEmitter39 e) {
        // pow(u, 1.3) crowds glints toward the mouth. The 0.4 minimum keeps them off the face.
        // sqrt of a second random spreads them evenly across the disc.
        float s = Math.max(0.4f, e.span * (float) Math.pow(rand(), 1.3));
        float r = iceRadius(s) * 0.9f; // kept inside the cone
        disc(e, 0f);
        float rr = Mth.m_14116_(rand()) * r;
        double x = e.ox + e.ax * s + radX * rr;
        double y = e.oy + e.ay * s + radY * rr;
        double z = e.oz + e.az * s + radZ * rr;
        float sp = 0.28f + rand() * 0.32f;
        // 72% of glints use variant 1 (with parameter 5); the rest use variant 3 (with 7).
        boolean star = rand() < 0.72f;
        BreathParticles39.glint(star ? (byte) 1 : (byte) 3,
                (byte) 1, x, y, z,
                (float) e.ax * sp + (rand() - 0.5f) * 0.05f + (float) e.velX * 0.6f,
                (float) e.ay * sp + (rand() - 0.5f) * 0.05f + (float) e.velY * 0.6f,
                (float) e.az * sp + (rand() - 0.5f) * 0.05f + (float) e.velZ * 0.6f,
                star ? 0.03f + rand() * 0.045f : 0.04f + rand() * 0.03f,
                10 + (int) (rand() * 13f),
                0.85f, 0.96f, 1f, 0.06f, 0.95f, e.light, 0.93f, -0.004f,
                star ? 5 : 7,
                e.playerId, 1);
    }

    private static void iceFlake(BreathEmitter39 e) {
        // Flakes start between 0.5 and 0.5 + max(0.5, 0.6·span) along the axis, inside 75% of the
        // cone radius.
        float s = 0.5f + rand() * Math.max(0.5f, e.span * 0.6f);
        float r = iceRadius(s) * 0.75f;
        disc(e, 0f);
        float rr = Mth.m_14116_(rand()) * r;
        double x = e.ox + e.ax * s + radX * rr;
        double y = e.oy + e.ay * s + radY * rr;
        double z = e.oz + e.az * s + radZ * rr;
        float sp = 0.22f + rand() * 0.25f;
        int i = BreathParticles39.glint((byte) 2,
                (byte) 1, x, y, z,
                (float) e.ax * sp + (rand() - 0.5f) * 0.04f + (float) e.velX * 0.5f,
                (float) e.ay * sp + (rand() - 0.5f) * 0.04f + (float) e.velY * 0.5f,
                (float) e.az * sp + (rand() - 0.5f) * 0.04f + (float) e.velZ * 0.5f,
                0.045f + rand() * 0.045f, 26 + (int) (rand() * 19f),
                0.95f, 0.98f, 1f, 0.45f, 0.25f, e.light, 0.93f, -0.0105f,
                6, e.playerId, 1);
        // Each flake gets a random spin direction with a magnitude of 0.05–0.15.
        if (i >= 0) {
            BreathParticles39.GLINT.spin[i] = (rand() < 0.5f ? -1f : 1f)
                    * (0.05f + rand() * 0.1f);
        }
    }

    /** pins a mist particle to the plane of the hit face */
    private static void rest(int i, int face, double hx, double hy, double hz) {
        if (face <= 1) BreathParticles39.MIST.contact(i, 2, face == 1 ? +1 : -1, hy);
        else if (face <= 3) BreathParticles39.MIST.contact(i, 3, face == 3 ? +1 : -1, hz);
        else BreathParticles39.MIST.contact(i, 1, face == 5 ? +1 : -1, hx);
    }

    /**
     * Builds the face normal n and two in-plane tangents. t1 is x when the face is horizontal and
     * y otherwise; t2 = n × t1. Example: the +x face gives t1 = (0, 1, 0), t2 = (0, 0, 1).
     */
    private static void iceSplash(BreathEmitter39 e) {
        int f = e.hitFace;
        float nx = f == 4 ? -1 : f == 5 ? 1 : 0;
        float ny = f == 0 ? -1 : f == 1 ? 1 : 0;
        float nz = f == 2 ? -1 : f == 3 ? 1 : 0;
        float t1x = ny != 0 ? 1 : 0, t1y = ny != 0 ? 0 : 1, t1z = 0;
        float t2x = ny * t1z - nz * t1y, t2y = nz * t1x - nx * t1z, t2z = nx * t1y - ny * t1x;
        float ang = rand() * TWO_PI;
        float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang);
        float sp = 0.12f + rand() * 0.12f;
        // The puff starts 0.2 back along the beam and 0.1 out from the face, then spreads radially
        // in the face plane with a slight outward drift.
        double x = e.hx - e.ax * 0.2 + nx * 0.1f;
        double y = e.hy - e.ay * 0.2 + ny * 0.1f;
        double z = e.hz - e.az * 0.2 + nz * 0.1f;
        int si = BreathParticles39.mist((byte) 4, (byte) 1,
                x, y, z,
                (t1x * c + t2x * s) * sp + nx * 0.03f,
                (t1y * c + t2y * s) * sp + ny * 0.03f,
                (t1z * c + t2z * s) * sp + nz * 0.03f,
                0.25f + rand() * 0.10f, 0.09f, 1.4f + rand() * 0.4f,
                16 + (int) (rand() * 9f),
                0.84f, 0.94f, 1f, 0.16f, 0.012f, e.light, 0.90f, -0.002f,
                0 + (int) (rand() * 3.99f),
                e.playerId, 1);
        rest(si, f, e.hx, e.hy, e.hz);
        // In 60% of splashes a motionless glint also appears up to 0.7 from the hit point, on the
        // face.
        if (rand() < 0.6f) {
            float rr = rand() * 0.7f;
            BreathParticles39.glint((byte) 1,
                    (byte) 1, e.hx + nx * 0.05f + (t1x * s + t2x * c) * rr,
                    e.hy + ny * 0.05f + (t1y * s + t2y * c) * rr,
                    e.hz + nz * 0.05f + (t1z * s + t2z * c) * rr,
                    0f, 0f, 0f, 0.04f + rand() * 0.04f, 14 + (int) (rand() * 11f),
                    0.88f, 0.97f, 1f, 0.05f, 0.9f, e.light, 0.9f, 0f,
                    5, e.playerId, 0);
        }
    }

    /**
     * casts a jittered ray from the eye and frosts the block face it hits,
     * weaker with distance
     */
    private static void frostRay(ClientLevel level, BreathEmitter39 e, int tick) {
        // The clip context needs the owning entity, so a slot without one casts no rays.
        if (e.player == null) return;
        disc(e, 0.27f);
        // `dl` normalizes the tilted direction so the ray really reaches `range`, which is at most
        // 14 and at least 0.8 beyond the grown beam.
        float dl = Mth.m_14116_(dirX * dirX + dirY * dirY + dirZ * dirZ);
        Vec3 from = new Vec3(e.ex, e.ey, e.ez);
        float range = Math.min(14f, e.span + 0.8f);
        Vec3 to = new Vec3(e.ex + dirX / dl * range, e.ey + dirY / dl * range,
                e.ez + dirZ / dl * range);
        BlockHitResult hit = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e.player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return;
        Vec3 at = hit.m_82450_();
        float dist = (float) at.m_82554_(from);
        BlockPos bp = hit.m_82425_();
        // Strength falls linearly with distance: 0.16 at the eye, 0.124 at 7 blocks, 0.088 at 14.
        FrostDecals39.hit(level, bp.m_123341_(), bp.m_123342_(), bp.m_123343_(),
                hit.m_82434_().m_122411_(), at.f_82479_, at.f_82480_, at.f_82481_,
                0.16f * (1f - 0.45f * dist / 14f), tick);
    }

    private static void iceStart(ClientLevel level, BreathEmitter39 e) {
        // exhale burst, sparkles and a flash at the mouth
        int n = Math.max(4, (int) (14f * density));
        for (int k = 0; k < n; k++) {
            disc(e, 0f);
            float out = 0.25f + rand() * 0.2f;
            float sp = 0.5f + rand() * 0.3f;
            // `k % 4` cycles the puff variant 0–3 so the burst never repeats one sprite.
            BreathParticles39.mist((byte) 1, (byte) 1,
                    e.ox + e.ax * 0.1, e.oy + e.ay * 0.1, e.oz + e.az * 0.1,
                    ((float) e.ax * 0.45f + radX * out) * sp + (float) e.velX,
                    ((float) e.ay * 0.45f + radY * out) * sp + (float) e.velY,
                    ((float) e.az * 0.45f + radZ * out) * sp + (float) e.velZ,
                    0.16f + rand() * 0.06f, 0.09f, 1f + rand() * 0.3f,
                    14 + (int) (rand() * 7f),
                    0.78f, 0.91f, 1f, 0.20f, 0.08f, e.light, 0.88f, 0f,
                    0 + k % 4, e.playerId, 1);
        }
        int g = Math.max(3, (int) (10f * density));
        for (int k = 0; k < g; k++) {
            disc(e, 0f);
            BreathParticles39.glint((byte) 1, (byte) 1,
                    e.ox + radX * 0.15f, e.oy + radY * 0.15f, e.oz + radZ * 0.15f,
                    radX * 0.12f + (float) e.ax * 0.2f,
                    radY * 0.12f + (float) e.ay * 0.2f,
                    radZ * 0.12f + (float) e.az * 0.2f,
                    0.05f + rand() * 0.03f, 10 + (int) (rand() * 7f),
                    0.85f, 0.96f, 1f, 0.05f, 1f, e.light, 0.9f, 0f,
                    5, e.playerId, 0);
        }
        // One flash sits 0.25 ahead of the mouth, carrying the slot's light and owner id.
        BreathParticles39.FLASHES.add((byte) 1,
                e.ox + e.ax * 0.25, e.oy + e.ay * 0.25, e.oz + e.az * 0.25,
                0, 0, 0, 0, 0, 0, 8, 0, 0.25f, 0.95f,
                0.55f, 0.62f, 0.88f, 1f, e.light, e.playerId);
        iceStartPuffs++;
    }

    private static void iceStop(ClientLevel level, BreathEmitter39 e) {
        // lingering puffs and slowly falling flakes
        int n = Math.max(3, (int) (8f * density));
        for (int k = 0; k < n; k++) {
            float s = 0.2f + rand() * 0.4f;
            BreathParticles39.mist((byte) 1, (byte) 1,
                    e.ox + e.ax * s, e.oy + e.ay * s, e.oz + e.az * s,
                    (float) e.ax * (0.08f + rand() * 0.08f) + (rand() - 0.5f) * 0.05f,
                    (float) e.ay * (0.08f + rand() * 0.08f) - 0.01f + (rand() - 0.5f) * 0.03f,
                    (float) e.az * (0.08f + rand() * 0.08f) + (rand() - 0.5f) * 0.05f,
                    0.20f + rand() * 0.06f, 0.06f, 1.1f + rand() * 0.3f,
                    26 + (int) (rand() * 13f),
                    0.82f, 0.93f, 1f, 0.15f, 0.02f, e.light, 0.92f, -0.0025f,
                    0 + k % 4, e.playerId, 1);
        }
        int f = Math.max(2, (int) (6f * density));
        for (int k = 0; k < f; k++) {
            disc(e, 0f);
            float s = 0.3f + rand() * 0.9f;
            BreathParticles39.glint((byte) 2, (byte) 1,
                    e.ox + e.ax * s + radX * 0.2f, e.oy + e.ay * s + radY * 0.2f,
                    e.oz + e.az * s + radZ * 0.2f,
                    (rand() - 0.5f) * 0.03f, 0f, (rand() - 0.5f) * 0.03f,
                    0.05f + rand() * 0.04f, 30 + (int) (rand() * 15f),
                    0.95f, 0.98f, 1f, 0.45f, 0.25f, e.light, 0.93f, -0.008f,
                    6, e.playerId, 1);
        }
        iceStopPuffs++;
    }

    // ----- wind simulation -----

    private static void emitWind(ClientLevel level, BreathEmitter39 e, int slot, int tick) {
        // Per-tick rates at full density: 9 streaks, 2.5 gusts, 3 ground probes and 2 leaf probes.
        float d = density;

        // streaks along the gale
        e.accStreak += 9f * d;
        while (e.accStreak >= 1f) {
            e.accStreak -= 1f;
            windStreak(e, slot);
        }
        // expanding gust puffs
        e.accGust += 2.5f * d;
        while (e.accGust >= 1f) {
            e.accGust -= 1f;
            windGust(e);
        }
        // ground effects: dust, plant bits and water spray
        e.accGround += 3f * d;
        while (e.accGround >= 1f) {
            e.accGround -= 1f;
            groundSample(level, e);
        }
        e.accLeaf += 2f * d;
        while (e.accLeaf >= 1f) {
            e.accLeaf -= 1f;
            leafSample(level, e);
        }
        // debris torn from the hit block
        if (e.hit && e.len < e.maxLen - 0.6f && e.reach >= e.len && (tick & 1) == 0
                && rand() < 0.4f + 0.6f * d) {
            targetDebris(level, e);
        }

        // mark living entities caught in the gale for trails
        if (e.player != null) {
            LivingEntity p = e.player;
            AABB box = p.m_20191_().m_82400_(24);
            List<LivingEntity> list = level.m_6443_(LivingEntity.class, box,
                    x -> x != p && x.m_6084_() && !x.m_5833_() && !x.m_20145_());
            for (int k = 0; k < list.size(); k++) {
                LivingEntity m = list.get(k);
                AABB b = m.m_20191_();
                double cx = (b.f_82288_ + b.f_82291_) * 0.5 - e.ex;
                double cy = (b.f_82289_ + b.f_82292_) * 0.5 - e.ey;
                double cz = (b.f_82290_ + b.f_82293_) * 0.5 - e.ez;
                double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
                if (dist > 24.0 || dist > e.span + 1.5 || dist < 0.1) continue;
                double cos = (cx * e.ax + cy * e.ay + cz * e.az) / dist;
                if (cos < 0.83) continue; // generous viewing cone
                GaleTrails39.touch(m, tick);
            }
        }
    }

    /** one spinning gust puff launched near the mouth */
    private static void windGust(BreathEmitter39 e) {
        // Gusts start up to 1.2 along the beam with up to 0.16 of tilt, faster than ice mist, and
        // spin at up to ±0.1.
        disc(e, 0.16f);
        float sp = 1.0f + rand() * 0.5f;
        float s0 = rand() * 1.2f;
        int i = BreathParticles39.mist((byte) 7, (byte) 2,
                e.ox + e.ax * s0, e.oy + e.ay * s0, e.oz + e.az * s0,
                dirX * sp + (float) e.velX * 0.8f,
                dirY * sp + (float) e.velY * 0.8f,
                dirZ * sp + (float) e.velZ * 0.8f,
                0.25f + rand() * 0.1f, 0.13f, 1.6f + rand() * 0.5f,
                12 + (int) (rand() * 7f),
                0.96f, 0.98f, 1f, 0.065f, 0.015f, e.light, 0.95f, 0f,
                0 + (int) (rand() * 3.99f),
                e.playerId, 1);
        if (i >= 0) BreathParticles39.MIST.spin[i] = (rand() - 0.5f) * 0.2f;
    }

    /** one streak riding the emitter; its lifetime covers the beam length */
    private static void windStreak(BreathEmitter39 e, int slot) {
        float speed = 1.25f + rand() * 0.9f;
        // Each streak stores the slot index and `e.gen`, and `renderStreaks` later receives the
        // whole pool. Lifetime = min(20, (len + 3) / speed + 3). Example: len 20, speed 1.5 → 15 +
        // 3 = 18 ticks.
        BreathParticles39.STREAKS.add(slot, e.gen,
                0.15f + rand() * 1.2f,           // start distance
                speed,
                rand() * TWO_PI,
                (rand() < 0.5f ? -1f : 1f) * (0.035f + rand() * 0.085f), // spin
                0.12f + Mth.m_14116_(rand()) * 0.86f,
                1.1f + rand() * 1.7f,
                0.20f + rand() * 0.17f,
                0.04f + rand() * 0.035f,
                Math.min(20, (int) ((e.len + 3f) / speed) + 3));
    }

    // ----- wind ground effects -----

    /** horizontal push direction written by push() */
    private static float pushX, pushZ;

    /**
     * A state counts as a plant if it carries any of three tags or is one of five listed blocks.
     */
    private static boolean plant(BlockState st) {
        return st.m_204336_(BlockTags.f_13041_) || st.m_204336_(BlockTags.f_13104_)
                || st.m_204336_(BlockTags.f_13073_) || st.m_60713_(Blocks.f_50034_)
                || st.m_60713_(Blocks.f_50359_) || st.m_60713_(Blocks.f_50035_)
                || st.m_60713_(Blocks.f_50360_) || st.m_60713_(Blocks.f_50036_);
    }

    private static TextureAtlasSprite icon(BlockState st) {
        return Minecraft.m_91087_().m_91289_().m_110907_().m_110882_(st);
    }

    /** block tint color, white when the block has none */
    private static int tint(ClientLevel level, BlockState st, BlockPos pos) {
        if (st.m_60713_(Blocks.f_50440_)) return 0xFFFFFF;
        int c = Minecraft.m_91087_().m_91298_().m_92577_(st, level, pos, 0);
        return c == -1 ? 0xFFFFFF : c;
    }

    /**
     * The horizontal heading is scaled by min(1, 1.4·hl), plus 0.45 of the horizontal radial
     * direction. Looking 45° down, hl ≈ 0.71 and the heading keeps about 99%; looking steeply
     * down, hl = 0.2 gives 0.28, so the radial share dominates and material spreads outward.
     */
    private static void push(BreathEmitter39 e) {
        // horizontal beam heading plus a sideways share of the radial offset
        float hx = (float) e.ax, hz = (float) e.az, hl = Mth.m_14116_(hx * hx + hz * hz);
        float sx = radX, sz = radZ, sl = Mth.m_14116_(sx * sx + sz * sz);
        float px = (hl > 1e-3f ? hx / hl * Math.min(1f, hl * 1.4f) : 0f)
                + (sl > 1e-3f ? sx / sl * 0.45f : 0f);
        float pz = (hl > 1e-3f ? hz / hl * Math.min(1f, hl * 1.4f) : 0f)
                + (sl > 1e-3f ? sz / sl * 0.45f : 0f);
        float pl = Mth.m_14116_(px * px + pz * pz);
        // If both parts cancel, for example looking straight down, a random horizontal direction
        // is used so the result is still a unit vector.
        if (pl < 1e-3f) {
            float a = rand() * TWO_PI;
            px = Mth.m_14089_(a);
            pz = Mth.m_14031_(a);
            pl = 1f;
        }
        pushX = px / pl;
        pushZ = pz / pl;
    }

    /** probes one point inside the gale and kicks up whatever lies below it */
    private static void groundSample(ClientLevel level, BreathEmitter39 e) {
        if (e.span < 1f) return;
        float s = 1f + rand() * (e.span - 1f);
        float r = windRadius(s);
        disc(e, 0f);
        float rr = Mth.m_14116_(rand()) * r;
        double px = e.ox + e.ax * s + radX * rr, py = e.oy + e.ay * s + radY * rr,
                pz = e.oz + e.az * s + radZ * rr;
        int bx = Mth.m_14107_(px), by = Mth.m_14107_(py), bz = Mth.m_14107_(pz);
        push(e);
        // scan up to 3 blocks down for ground
        for (int dy = 0; dy <= 3; dy++) {
            MPOS.m_122178_(bx, by - dy, bz);
            BlockState st = level.m_8055_(MPOS);
            if (st.m_60795_()) continue;
            FluidState fs = st.m_60819_();
            if (!fs.m_76178_()) {
                if (fs.m_205070_(FluidTags.f_13131_)) {
                    spray(level, e, px, (by - dy) + fs.m_76155_(level, MPOS), pz);
                }
                // Any fluid ends the probe; only water produces spray.
                return;
            }
            // Light is read one block above the found block, so its own opacity does not darken
            // the effect.
            float lit = lightAt(level, px, (by - dy) + 1.0, pz);
            if (plant(st)) {
                bits(level, e, st, px, (by - dy) + 0.3, pz, 1, lit, 0.016f); // stems flick
                return;
            }
            VoxelShape shape = st.m_60812_(level, MPOS);
            if (shape.m_83281_()) continue;
            double gy = (by - dy) + shape.m_83297_(Direction.Axis.Y);
            // ground far below the gale stays untouched
            if (py - gy > r + 1.4) return;
            bits(level, e, st, px, gy + 0.06, pz, rand() < 0.5f ? 1 : 2, lit, 0.032f);
            int col = st.m_284242_(level, MPOS).f_283871_;
            // dust takes a muted map color of the block
            float cr = ((col >> 16) & 0xFF) / 255f * 0.6f + 0.32f;
            float cg = ((col >> 8) & 0xFF) / 255f * 0.6f + 0.32f;
            float cb = (col & 0xFF) / 255f * 0.6f + 0.32f;
            // dust puff that hugs the ground and rolls out ahead of the sweep
            float sp = 0.16f + rand() * 0.12f;
            int di = BreathParticles39.mist((byte) 6, (byte) 2,
                    px, gy + 0.18, pz,
                    pushX * sp + (rand() - 0.5f) * 0.05f,
                    0.025f + rand() * 0.04f, // barely gains height before rolling
                    pushZ * sp + (rand() - 0.5f) * 0.05f,
                    0.20f + rand() * 0.10f, 0.07f, 1f + rand() * 0.4f,
                    18 + (int) (rand() * 9f),
                    cr, cg, cb, 0.22f, 0f, lit, 0.94f, 0f,
                    0 + (int) (rand() * 3.99f),
                    e.playerId, 1);
            // `di` is passed on without checking whether the spawn succeeded.
            BreathParticles39.MIST.contact(di, 2, +1, gy); // flattens on the floor
            dustSpawned++;
            return;
        }
    }

    /**
     * Reads the tint at MPOS, so callers must leave MPOS on the source block. Pieces get 0.35–0.8
     * of push speed plus 0.12–0.34 of lift, and `grav` is passed through.
     */
    private static void bits(ClientLevel level, BreathEmitter39 e, BlockState st,
                             double x, double y, double z, int count, float lit, float grav) {
        TextureAtlasSprite sprite = icon(st);
        int c = tint(level, st, MPOS);
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        for (int k = 0; k < count; k++) {
            float sp = 0.35f + rand() * 0.45f;
            BreathParticles39.DEBRIS.add(x + (rand() - 0.5f) * 0.4f, y,
                    z + (rand() - 0.5f) * 0.4f,
                    pushX * sp + (rand() - 0.5f) * 0.08f, 0.12f + rand() * 0.22f,
                    pushZ * sp + (rand() - 0.5f) * 0.08f,
                    0.045f + rand() * 0.05f, 20 + (int) (rand() * 15f),
                    sprite, r, g, b, lit, grav);
            debrisSpawned++;
        }
    }

    /**
     * Probes the block at a random point inside the cone itself, with no downward scan. Leaves
     * shed two pieces and other plants one, carried along the beam with a small lift.
     */
    private static void leafSample(ClientLevel level, BreathEmitter39 e) {
        if (e.span < 1f) return;
        float s = 1f + rand() * (e.span - 1f);
        disc(e, 0f);
        float rr = Mth.m_14116_(rand()) * windRadius(s);
        double px = e.ox + e.ax * s + radX * rr, py = e.oy + e.ay * s + radY * rr,
                pz = e.oz + e.az * s + radZ * rr;
        MPOS.m_122178_(Mth.m_14107_(px), Mth.m_14107_(py), Mth.m_14107_(pz));
        BlockState st = level.m_8055_(MPOS);
        if (st.m_60795_()) return;
        boolean leaves = st.m_204336_(BlockTags.f_13035_);
        if (!leaves && !plant(st)) return;
        float lit = lightAt(level, px, py, pz);
        TextureAtlasSprite sprite = icon(st);
        int c = tint(level, st, MPOS);
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        int n = leaves ? 2 : 1;
        for (int k = 0; k < n; k++) {
            float sp = 0.25f + rand() * 0.35f;
            // Pieces start at a random spot inside the block rather than at the probe point.
            int i = BreathParticles39.DEBRIS.add(MPOS.m_123341_() + rand(), MPOS.m_123342_() + rand(),
                    MPOS.m_123343_() + rand(),
                    (float) e.ax * sp + (rand() - 0.5f) * 0.08f,
                    (float) e.ay * sp + 0.05f + (rand() - 0.5f) * 0.06f,
                    (float) e.az * sp + (rand() - 0.5f) * 0.08f,
                    0.06f + rand() * 0.045f, 30 + (int) (rand() * 21f),
                    sprite, r, g, b, lit, 0.012f);
            // Spin is increased only when the store returned a slot index.
            if (i >= 0) BreathParticles39.DEBRIS.spin[i] *= 1.6f; // flutter
            leavesSpawned++;
        }
    }

    /**
     * Chips fly off the struck face. States for which `m_60795_` is true, and any state holding a
     * fluid, give nothing.
     */
    private static void targetDebris(ClientLevel level, BreathEmitter39 e) {
        MPOS.m_122178_(e.hbx, e.hby, e.hbz);
        BlockState st = level.m_8055_(MPOS);
        if (st.m_60795_() || !st.m_60819_().m_76178_()) return;
        int f = e.hitFace;
        float nx = f == 4 ? -1 : f == 5 ? 1 : 0, ny = f == 0 ? -1 : f == 1 ? 1 : 0,
                nz = f == 2 ? -1 : f == 3 ? 1 : 0;
        // Light is read half a block out from the face, since the struck block itself is solid.
        float lit = lightAt(level, e.hx + nx * 0.5f, e.hy + ny * 0.5f, e.hz + nz * 0.5f);
        TextureAtlasSprite sprite = icon(st);
        int c = tint(level, st, MPOS);
        float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
        for (int k = 0; k < 2; k++) {
            float ang = rand() * TWO_PI;
            float sp = 0.12f + rand() * 0.2f;
            // Two chips leave at 0.18 along the normal, with 0.12–0.32 of random spread in x/z and
            // a little axial push.
            BreathParticles39.DEBRIS.add(e.hx + nx * 0.08f, e.hy + ny * 0.08f, e.hz + nz * 0.08f,
                    nx * 0.18f + Mth.m_14089_(ang) * sp + (float) e.ax * 0.08f,
                    ny * 0.18f + 0.10f + (rand() - 0.5f) * 0.1f,
                    nz * 0.18f + Mth.m_14031_(ang) * sp + (float) e.az * 0.08f,
                    0.04f + rand() * 0.045f, 18 + (int) (rand() * 12f),
                    sprite, r, g, b, lit, 0.032f);
            debrisSpawned++;
        }
        // impact dust takes a muted map color of the block
        int col = st.m_284242_(level, MPOS).f_283871_;
        float ang = rand() * TWO_PI;
        int ti = BreathParticles39.mist((byte) 6, (byte) 2,
                e.hx + nx * 0.2f, e.hy + ny * 0.2f, e.hz + nz * 0.2f,
                nx * 0.05f + Mth.m_14089_(ang) * 0.14f, ny * 0.05f + 0.02f,
                nz * 0.05f + Mth.m_14031_(ang) * 0.14f,
                0.22f, 0.07f, 1.1f, 16 + (int) (rand() * 8f),
                ((col >> 16) & 0xFF) / 255f * 0.6f + 0.32f,
                ((col >> 8) & 0xFF) / 255f * 0.6f + 0.32f,
                (col & 0xFF) / 255f * 0.6f + 0.32f,
                0.20f, 0f, lit, 0.93f, 0f,
                0 + (int) (rand() * 3.99f),
                e.playerId, 1);
        // The impact dust is pinned to the face plane, the same way the ice splash is.
        rest(ti, f, e.hx, e.hy, e.hz);
        dustSpawned++;
    }

    private static void spray(ClientLevel level, BreathEmitter39 e, double x, double y, double z) {
        // One puff rests on the water surface and two droplets are thrown up with the push
        // direction.
        float lit = lightAt(level, x, y + 0.5, z);
        float sp = 0.15f + rand() * 0.15f;
        int wi = BreathParticles39.mist((byte) 8, (byte) 2,
                x, y + 0.1, z,
                pushX * sp, 0.05f + rand() * 0.05f, pushZ * sp,
                0.18f, 0.06f, 0.9f, 14 + (int) (rand() * 6f),
                0.92f, 0.96f, 1f, 0.22f, 0.05f, lit, 0.93f, -0.006f,
                0 + (int) (rand() * 3.99f),
                e.playerId, 0);
        BreathParticles39.MIST.contact(wi, 2, +1, y); // rests on the water surface
        for (int k = 0; k < 2; k++) {
            float dsp = 0.15f + rand() * 0.25f;
            BreathParticles39.glint((byte) 4, (byte) 2,
                    x + (rand() - 0.5f) * 0.5f, y + 0.05, z + (rand() - 0.5f) * 0.5f,
                    pushX * dsp + (rand() - 0.5f) * 0.06f,
                    0.12f + rand() * 0.16f,
                    pushZ * dsp + (rand() - 0.5f) * 0.06f,
                    0.025f + rand() * 0.02f, 14 + (int) (rand() * 8f),
                    0.85f, 0.93f, 1f, 0.55f, 0.2f, lit, 0.98f, -0.04f,
                    4, e.playerId, 1);
        }
        sprayPuffs++;
    }

    // ----- events -----

    private static void windStart(ClientLevel level, BreathEmitter39 e, int slot) {
        // When the owner is the camera entity and the camera-type check passes, both flashes move
        // 1.4 farther out to sit ahead of the view.
        Minecraft mc = Minecraft.m_91087_();
        boolean selfFirst = e.player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
        double startDist = selfFirst ? 2.3 : 0.9;
        // Two flashes, the second 1.6 beyond the first, are oriented by the slot's u and v
        // vectors.
        BreathParticles39.FLASHES.add((byte) 2,
                e.ox + e.ax * startDist, e.oy + e.ay * startDist, e.oz + e.az * startDist,
                (float) e.ux, (float) e.uy, (float) e.uz,
                (float) e.vx, (float) e.vy, (float) e.vz,
                9, 0, 0.25f, 2.3f, 0.6f, 0.96f, 0.98f, 1f,
                e.light, e.playerId);
        double farDist = startDist + 1.6;
        BreathParticles39.FLASHES.add((byte) 2,
                e.ox + e.ax * farDist, e.oy + e.ay * farDist, e.oz + e.az * farDist,
                (float) e.ux, (float) e.uy, (float) e.uz,
                (float) e.vx, (float) e.vy, (float) e.vz,
                10, 2, 0.40f, 3.2f, 0.36f, 0.96f, 0.98f, 1f,
                e.light, e.playerId);
        // The opening volley gives 12 / 6 / 4 streaks at densities 1 / 0.5 / 0.2, faster than
        // steady streaks and with lifetimes capped at 18.
        int n = Math.max(4, (int) (12f * density));
        for (int k = 0; k < n; k++) {
            float speed = 2.0f + rand() * 0.6f;
            BreathParticles39.STREAKS.add(slot, e.gen, 0.2f + rand() * 0.6f,
                    speed, rand() * TWO_PI,
                    (rand() < 0.5f ? -1f : 1f) * (0.02f + rand() * 0.04f),
                    0.30f + rand() * 0.70f,
                    1.5f + rand() * 1.0f, 0.32f, 0.05f + rand() * 0.03f,
                    Math.min(18, (int) ((e.len + 3f) / speed) + 3));
        }
        // dust ring on the ground when launched standing
        LivingEntity p = e.player;
        // The dust ring appears only when `m_20096_` holds for the owner and the block 0.2 below
        // its feet passes the `m_60795_` test. `windStartBursts` counts launches on every path.
        if (p == null || !p.m_20096_()) {
            windStartBursts++;
            return;
        }
        int dust = Math.max(2, (int) (8f * density));
        MPOS.m_122178_(Mth.m_14107_(p.m_20185_()), Mth.m_14107_(p.m_20186_() - 0.2), Mth.m_14107_(p.m_20189_()));
        BlockState st = level.m_8055_(MPOS);
        if (st.m_60795_()) {
            windStartBursts++;
            return;
        }
        int col = st.m_284242_(level, MPOS).f_283871_;
        float lit = lightAt(level, p.m_20185_(), p.m_20186_() + 0.5, p.m_20189_());
        for (int k = 0; k < dust; k++) {
            // Puffs are spread evenly around the feet with up to 0.4 rad of jitter. At full
            // density that is 8 puffs 45° apart, 0.4 from the centre, moving outward at 0.13.
            float ang = (float) k * TWO_PI / dust + rand() * 0.4f;
            float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang);
            int ri = BreathParticles39.mist((byte) 6, (byte) 2,
                    p.m_20185_() + c * 0.4f, p.m_20186_() + 0.1, p.m_20189_() + s * 0.4f,
                    c * 0.13f, 0.015f, s * 0.13f,
                    0.20f, 0.06f, 0.9f, 16 + (int) (rand() * 6f),
                    ((col >> 16) & 0xFF) / 255f * 0.6f + 0.32f,
                    ((col >> 8) & 0xFF) / 255f * 0.6f + 0.32f,
                    (col & 0xFF) / 255f * 0.6f + 0.32f,
                    0.20f, 0f, lit, 0.9f, 0f,
                    0 + k % 4, e.playerId,
                    1);
            BreathParticles39.MIST.contact(ri, 2, +1, p.m_20186_()); // flattens on contact
        }
        dustSpawned += dust;
        windStartBursts++;
    }

    private static void windStop(ClientLevel level, BreathEmitter39 e) {
        // expiry cloud: the wake drifts and dissolves
        int n = Math.max(2, (int) (5f * density));
        for (int k = 0; k < n; k++) {
            disc(e, 0f);
            float s = 0.3f + rand() * 0.5f;
            BreathParticles39.mist((byte) 7, (byte) 2,
                    e.ox + e.ax * s, e.oy + e.ay * s, e.oz + e.az * s,
                    (float) e.ax * 0.15f + radX * 0.03f,
                    (float) e.ay * 0.15f + radY * 0.03f,
                    (float) e.az * 0.15f + radZ * 0.03f,
                    0.20f, 0.06f, 0.9f, 16 + (int) (rand() * 7f),
                    0.95f, 0.97f, 1f, 0.1f, 0.02f, e.light, 0.9f, 0f,
                    0 + k % 4, e.playerId, 0);
        }
        windStopPuffs++;
    }

    // ----- RENDER -----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Exactly one stage draws per frame: after particles with Fabulous graphics, after weather
        // otherwise.
        boolean fabulous = Minecraft.m_91085_();
        if (event.getStage() != (fabulous ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_WEATHER)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With nothing alive, or a level the tick has not yet seen, the per-frame particle counts
        // are zeroed and no buffers are touched.
        if (mc.f_91073_ == null || mc.f_91073_ != lastLevel || !anything()) {
            lastIceParticles = 0;
            lastWindParticles = 0;
            return;
        }
        try {
            draw(mc, event);
            if (fabulous) particleStageFrames++;
            else weatherStageFrames++;
        } catch (RuntimeException ex) {
            renderErrors++;
            if (!warned) {
                warned = true;
                LOGGER.warn("Superman Rise breath FX render failed; effects reset", ex);
            }
            // On failure the error is counted and logged once, `m_109911_` is called on the main
            // buffer source, and all stores are cleared so the next frame starts empty.
            mc.m_91269_().m_110104_().m_109911_();
            clearAll();
        }
    }

    private static void draw(Minecraft mc, RenderLevelStageEvent event) {
        float partial = event.getPartialTick();
        Camera camera = event.getCamera();
        // `begin` takes the camera and pose matrix. After it, `camX`/`camY`/`camZ` serve as the
        // origin for every camera-relative coordinate here.
        BreathDraw39.begin(camera, event.getPoseStack().m_85850_().m_252922_());
        BreathDraw39.quads = 0;

        Entity camEntity = mc.m_91288_();
        // The own view is treated as first person only if the interpolated eye (position plus eye
        // height) is within 0.8 of the camera. Example: a 0.5 offset gives 0.25 < 0.64, so selfId
        // is set.
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_()
                && !camera.m_90594_() && camEntity != null;
        int selfId = -1;
        if (firstPerson) {
            // self view only while the camera sits at the entity's eye
            double dx = Mth.m_14139_(partial, camEntity.f_19854_, camEntity.m_20185_()) - BreathDraw39.camX;
            double dy = Mth.m_14139_(partial, camEntity.f_19855_, camEntity.m_20186_())
                    + camEntity.m_20192_() - BreathDraw39.camY;
            double dz = Mth.m_14139_(partial, camEntity.f_19856_, camEntity.m_20189_()) - BreathDraw39.camZ;
            if (dx * dx + dy * dy + dz * dz < 0.8 * 0.8) selfId = camEntity.m_19879_();
            else firstPerson = false;
        }

        // Animation clock in seconds. Example: tick 100 at partial 0.5 → 5.025 s.
        double time = ((double) fxTicks + partial) / 20.0;
        boolean anyIce = false, anyWind = false, anySelf = false;
        lastSelfNearAlpha = 0f;
        // stamp this frame's geometry per emitter
        for (BreathEmitter39 e : EMITTERS) {
            if (!e.used()) continue;
            frame(e, partial, camera, e.playerId == selfId);
            if (e.fenv > 0.001f) {
                anySelf |= e.fSelf;
                if (e.kind == 2) anyIce = true;
                else anyWind = true;
            }
        }
        BreathParticles39.iceDrawn = 0;
        BreathParticles39.windDrawn = 0;
        BreathParticles39.frozenDrawn = 0;

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // ---- frost decals and frozen shards ----
        int shards = 0, decals = 0;
        // Batches are drawn in this order: decals and shards, block debris, translucent shells,
        // then one sprite batch. Each batch is ended before the next render type is requested.
        if (FrostDecals39.n > 0 || FrozenShards39.active > 0) {
            VertexConsumer out = buffers.m_6299_(BreathDraw39.sprites());
            decals = FrostDecals39.render(out, partial, time);
            shards = FrozenShards39.render(out, partial, time);
            buffers.m_109912_(BreathDraw39.sprites());
        }
        // ---- block debris ----
        if (BreathParticles39.DEBRIS.n > 0) {
            VertexConsumer out = buffers.m_6299_(BreathDraw39.debris());
            BreathParticles39.renderDebris(out, partial);
            buffers.m_109912_(BreathDraw39.debris());
        }

        // ---- translucent emitter shells ----
        if (anyIce || anyWind) {
            VertexConsumer out = buffers.m_6299_(BreathDraw39.flow());
            for (BreathEmitter39 e : EMITTERS) {
                if (!e.used() || e.fenv <= 0.001f) continue;
                if (e.kind == 2) {
                    iceShells(out, e, time);
                } else {
                    windShell(out, e, time);
                    windShimmer(out, e, time);
                }
            }
            buffers.m_109912_(BreathDraw39.flow());
        }

        // ---- sprites: mist, cores, swirls, streaks, trails, glints, flashes ----
        VertexConsumer out = buffers.m_6299_(BreathDraw39.sprites());
        // Mist goes first in the sprite batch, so cores, swirls, streaks, trails, glints and
        // flashes are layered over it.
        BreathParticles39.renderMist(out, partial, selfId, firstPerson);
        for (BreathEmitter39 e : EMITTERS) {
            if (!e.used() || e.fenv <= 0.001f) continue;
            if (e.kind == 2) iceCore(out, e, time);
            else swirlLines(out, e, time);
        }
        BreathParticles39.renderStreaks(out, partial, EMITTERS);
        int ribbons = GaleTrails39.active > 0
                ? GaleTrails39.render(out, partial, fxTicks, selfId) : 0;
        BreathParticles39.renderGlints(out, partial, selfId, firstPerson);
        BreathParticles39.renderFlashes(out, partial, selfId, firstPerson);
        buffers.m_109912_(BreathDraw39.sprites());

        lastIceParticles = BreathParticles39.iceDrawn;
        lastWindParticles = BreathParticles39.windDrawn;
        lastFrostDecalsDrawn = decals;
        lastFrozenShards = shards;
        lastTrailRibbons = ribbons;
        // A kind counts as drawn this frame if any of its emitters is visible or any of its
        // particles were drawn.
        if (anyIce || BreathParticles39.iceDrawn > 0) iceFxFrames++;
        if (anyWind || BreathParticles39.windDrawn > 0) windFxFrames++;
        if (shards > 0) frozenShardFrames++;
        if (ribbons > 0) trailFrames++;
        if (anySelf) selfFirstPersonFrames++;
        lastQuads = BreathDraw39.quads;
        maxQuads = Math.max(maxQuads, lastQuads);
    }

    /** camera-relative anchors and frame for emitter e at render time */
    private static void frame(BreathEmitter39 e, float partial, Camera camera, boolean self) {
        LivingEntity p = e.player;
        // eye and look: the camera for the own view, the interpolated entity
        // otherwise, the last tick's sample when the owner is gone
        double ex, ey, ez;
        float lx, ly, lz;
        // The own view uses the camera position and forward vector, so the beam follows the view
        // without tick lag.
        if (self && camera.m_90592_() == p) {
            Vec3 c = camera.m_90583_();
            ex = c.f_82479_;
            ey = c.f_82480_;
            ez = c.f_82481_;
            Vector3f fwd = camera.m_253058_();
            lx = fwd.x();
            ly = fwd.y();
            lz = fwd.z();
        } else if (p != null && !p.m_213877_() && e.seen) {
            ex = Mth.m_14139_(partial, p.f_19854_, p.m_20185_());
            ey = Mth.m_14139_(partial, p.f_19855_, p.m_20186_()) + p.m_20192_();
            ez = Mth.m_14139_(partial, p.f_19856_, p.m_20189_());
            // Degrees are converted to radians. Example: yaw 0, pitch 0 → look (0, 0, 1); yaw 90 →
            // (−1, 0, 0); pitch 90 → (0, −1, 0).
            float xr = p.m_5686_(partial) * 0.017453292f;
            float yr = -p.m_5675_(partial) * 0.017453292f;
            float cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr);
            float cx = Mth.m_14089_(xr), sx = Mth.m_14031_(xr);
            lx = sy * cx;
            ly = -sx;
            lz = cy * cx;
        } else {
            // parked at the last sampled geometry
            ex = e.ex;
            ey = e.ey;
            ez = e.ez;
            lx = (float) e.ax;
            ly = (float) e.ay;
            lz = (float) e.az;
        }
        float ll = Mth.m_14116_(lx * lx + ly * ly + lz * lz);
        // A near-zero look falls back to the tick axis, so the division below is always defined.
        if (ll < 1e-4f) {
            lx = (float) e.ax;
            ly = (float) e.ay;
            lz = (float) e.az;
            ll = 1f;
        }
        lx /= ll;
        ly /= ll;
        lz /= ll;
        // Same mouth offsets as `sample`. Subtracting the camera before the float cast keeps
        // precision far from the world origin.
        e.fox = (float) (ex + lx * 0.3 - BreathDraw39.camX);
        e.foy = (float) (ey + ly * 0.3 - 0.13 - BreathDraw39.camY);
        e.foz = (float) (ez + lz * 0.3 - BreathDraw39.camZ);
        e.fax = lx;
        e.fay = ly;
        e.faz = lz;
        // cross-section frame: the tick's up vector made orthogonal to this look
        float d = (float) (e.ux * lx + e.uy * ly + e.uz * lz);
        float ux = (float) e.ux - lx * d, uy = (float) e.uy - ly * d,
                uz = (float) e.uz - lz * d;
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-3f) {
            ux = lz;
            uy = 0f;
            uz = -lx;
            ul = Mth.m_14116_(ux * ux + uz * uz);
            if (ul < 1e-3f) {
                ux = 1f;
                uy = 0f;
                uz = 0f;
                ul = 1f;
            }
        }
        e.fux = ux / ul;
        e.fuy = uy / ul;
        e.fuz = uz / ul;
        // fv = look × fu, the same handedness as the tick frame built in `sample`.
        e.fvx = ly * e.fuz - lz * e.fuy;
        e.fvy = lz * e.fux - lx * e.fuz;
        e.fvz = lx * e.fuy - ly * e.fux;

        e.fwall = Mth.m_14179_(partial, e.lenO, e.len);
        // The drawn length is the interpolated reach, held within the interpolated wall distance
        // and never negative.
        e.flen = Math.max(0f, Math.min(e.fwall, Mth.m_14179_(partial, e.reachO, e.reach)));
        float env = Mth.m_14179_(partial, e.envO, e.env);
        // Smoothstep eases the envelope's edges. Example: 0.25 → 0.156, 0.5 → 0.5, 0.75 → 0.844.
        e.fenv = env * env * (3f - 2f * env); // smoothstep
        e.fSelf = self;
        if (e.fenv > 0.001f) {
            // Only frames with a visible envelope update this, so it holds the last visible
            // emitter's value.
            lastAxisDot = (float) (lx * e.ax + ly * e.ay + lz * e.az);
        }
    }

    // ----- surface shells ---------------------------------------------------

    /**
     * samples a 13 x 13 vertex grid over the tapered beam surface into
     * SX..SA. {@code k} scales the radius; {@code uRep}/{@code uSpin} set the
     * around-beam texture repeat and scroll, {@code vScale}/{@code vFlow} the
     * along-beam ones; {@code phase} offsets the wobble.
     */
    private static void shellGrid(BreathEmitter39 e, boolean ice, float k, double time,
                                  float uRep, float uSpin, float vScale, float vFlow,
                                  float phase) {
        // Wobble phase, u scroll and v scroll are all wrapped values, so shells animate
        // identically at any session age.
        float wobPhase = angle(time, 3.1);     // shape wobble
        float uOff = scroll(time, uSpin);      // sweep rotation
        float vOff = scroll(time, vFlow);      // flow advection
        float len = e.flen;
        for (int i = 0; i <= NS; i++) {
            float f = (float) i / NS;
            // pow(f, 1.3) packs rings toward the mouth, where the cone is narrowest. Example: len
            // 10, f = 0.5 → 0.406 → s ≈ 0.15 + 9.85·0.406 ≈ 4.15.
            float s = 0.15f + (len - 0.15f) * (float) Math.pow(f, 1.3);
            float rad = (ice ? iceRadius(s) : windRadius(s)) * k;
            // fade in near the mouth and down toward the tip
            float along = BreathDraw39.smooth(0.05f, 1.4f, s)
                    * (1f - 0.75f * BreathDraw39.smooth(len * 0.6f, len, s));
            float cxp = e.fox + e.fax * s, cyp = e.foy + e.fay * s, czp = e.foz + e.faz * s;
            float floor = floorAt(e, s);
            boolean hasFloor = floor != -1e9f;
            // floor height relative to the camera
            float floorRel = hasFloor ? (float) (floor - BreathDraw39.camY) : 0f;
            for (int j = 0; j <= NR; j++) {
                float phi = j * TWO_PI / NR;
                float c = Mth.m_14089_(phi), sn = Mth.m_14031_(phi);
                // Three lobes of ±8% radius drift along the beam. `phase` lets two shells on one
                // emitter wobble out of step.
                float wob = 1f + 0.08f * Mth.m_14031_(3f * phi + 1.7f * s - wobPhase + phase);
                float rx = e.fux * c + e.fvx * sn, ry = e.fuy * c + e.fvy * sn,
                        rz = e.fuz * c + e.fvz * sn;
                float px = cxp + rx * rad * wob;
                // The vertical offset is squashed to 80%, flattening the cross-section.
                float py = cyp + ry * rad * wob * 0.8f;
                float pz = czp + rz * rad * wob;
                // Coordinates are camera-relative, so the vector length is the distance to the
                // camera; 1e-4 prevents a zero divisor.
                float dist = Mth.m_14116_(px * px + py * py + pz * pz) + 1e-4f;
                // weight by how much the surface normal faces the view ray,
                // corrected for viewing along the axis
                float facing = Math.abs(rx * px + ry * py + rz * pz) / dist;
                float axial = (e.fax * px + e.fay * py + e.faz * pz) / dist;
                // Example: facing 0.6 and axial 0.5 → 0.6 / 0.75 = 0.8. The 0.12 floor and the
                // 1.25 cap bound the boost when looking along the beam.
                float weight = Math.min(1.25f,
                        facing / Math.max(0.12f, 1f - axial * axial));
                // the owner's own view fades over a longer range and stays fainter
                float near = e.fSelf
                        ? BreathDraw39.nearFade(dist, 0.9f, 3.6f) * 0.55f
                        : BreathDraw39.nearFade(dist, 0.30f, 1.5f);
                int idx = i * (NR + 1) + j;
                SX[idx] = px;
                SY[idx] = py;
                SZ[idx] = pz;
                SU[idx] = (float) j / NR * uRep + uOff;
                SV[idx] = s * vScale - vOff;
                // The ground term is evaluated between 0.05 and 0.9 above the interpolated floor
                // and is 1 where no floor was found, so shells thin out where they would cut into
                // terrain.
                float ground = hasFloor ? BreathDraw39.smooth(floorRel + 0.05f,
                        floorRel + 0.9f, py) : 1f;
                SA[idx] = along * weight * near * ground * e.fenv;
                if (e.fSelf && dist < 1.5f) {
                    lastSelfNearAlpha = Math.max(lastSelfNearAlpha, SA[idx]);
                }
            }
        }
    }

    private static void shellQuads(VertexConsumer out, float r, float g, float b,
                                   float over, float add, float lit) {
        // Each grid cell becomes one quad, emitted in the order a0, a1, b1, b0 so every quad has
        // the same winding.
        for (int i = 0; i < NS; i++) {
            for (int j = 0; j < NR; j++) {
                int a0 = i * (NR + 1) + j, a1 = a0 + 1, b0 = a0 + NR + 1, b1 = b0 + 1;
                // Cells whose four alphas sum to 0.004 or less are skipped entirely and not
                // counted.
                if (SA[a0] + SA[a1] + SA[b0] + SA[b1] <= 0.004f) continue;
                vtx(out, a0, r, g, b, over, add, lit);
                vtx(out, a1, r, g, b, over, add, lit);
                vtx(out, b1, r, g, b, over, add, lit);
                vtx(out, b0, r, g, b, over, add, lit);
                BreathDraw39.quads++;
            }
        }
    }

    private static void vtx(VertexConsumer out, int idx, float r, float g, float b,
                            float over, float add, float lit) {
        float a = SA[idx];
        // A vertex whose tint cannot be drawn is still emitted with zero colour and alpha, keeping
        // every quad at exactly four vertices.
        if (!BreathDraw39.color(r, g, b, over * a, add * a, lit)) {
            BreathDraw39.ca = 0f; // collapsed tints still emit a real quad
            BreathDraw39.cr = BreathDraw39.cg = BreathDraw39.cb = 0f;
        }
        BreathDraw39.put(out, SX[idx], SY[idx], SZ[idx], SU[idx], SV[idx]);
    }

    /** two layered cyan-white ice shells */
    private static void iceShells(VertexConsumer out, BreathEmitter39 e, double time) {
        // Two passes over one scratch grid: an inner shell at 52% radius with a little additive
        // glow, then an outer shell at 98% with the u scroll reversed and a wobble offset. Beams
        // shorter than 0.6 draw no shells.
        if (e.flen < 0.6f) return;
        shellGrid(e, true, 0.52f, time, 2f, 0.11f, 0.17f, 1.15f, 0f);
        shellQuads(out, 0.74f, 0.90f, 1f, 0.30f, 0.020f, e.light);

        shellGrid(e, true, 0.98f, time, 3f, -0.07f, 0.12f, 0.8f, 1.3f);
        shellQuads(out, 0.86f, 0.95f, 1f, 0.18f, 0f, e.light);
    }

    /** transparent white-blue gale volume */
    private static void windShell(VertexConsumer out, BreathEmitter39 e, double time) {
        // A single shell at 95% radius with fast flow along the beam. Beams shorter than 0.6 skip
        // it.
        if (e.flen < 0.6f) return;
        shellGrid(e, false, 0.95f, time, 3f, 0.30f, 0.055f, 2.4f, 0.7f);
        shellQuads(out, 0.94f, 0.97f, 1f, 0.10f, 0.020f, e.light);
    }

    /**
     * five slowly rotating ribbons inside the wind cone, each drawn in two
     * passes (lit, then shaded) with offset texture coordinates
     */
    private static void windShimmer(VertexConsumer out, BreathEmitter39 e, double time) {
        // Five ribbons 72° apart rotate at 0.5 rad/s. Each has 14 samples from 0.6 to the drawn
        // length at 42% of the cone radius, with half-width 0.38·radius + 0.06.
        float spin = angle(time, 0.5);
        float flow = scroll(time, 2.8);
        float len = e.flen;
        if (len < 1f) return;
        int n = 14;
        for (int j = 0; j < 5; j++) {
            float th = j * TWO_PI / 5f + spin;
            float c = Mth.m_14089_(th), sn = Mth.m_14031_(th);
            float rx = e.fux * c + e.fvx * sn, ry = e.fuy * c + e.fvy * sn,
                    rz = e.fuz * c + e.fvz * sn;
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < n; k++) {
                    float f = (float) k / (n - 1);
                    float s = 0.6f + (len - 0.6f) * f;
                    float rad = windRadius(s);
                    float curl = 0.42f;
                    float px = e.fox + e.fax * s + rx * rad * curl;
                    float py = e.foy + e.fay * s + ry * rad * curl;
                    float pz = e.foz + e.faz * s + rz * rad * curl;
                    PTS[k * 3] = px;
                    PTS[k * 3 + 1] = py;
                    PTS[k * 3 + 2] = pz;
                    HW[k] = rad * 0.38f + 0.06f;
                    float dist = Mth.m_14116_(px * px + py * py + pz * pz);
                    float near = e.fSelf ? BreathDraw39.nearFade(dist, 1.2f, 4.0f) * 0.6f
                            : BreathDraw39.nearFade(dist, 0.40f, 1.8f);
                    // Alpha rises over the first 18% of samples and falls over the last 30%, so
                    // ribbons do not start or end abruptly.
                    float a = e.fenv * BreathDraw39.smooth(0f, 0.18f, f)
                            * (1f - BreathDraw39.smooth(0.7f, 1f, f)) * near;
                    // a color that can't be drawn is zeroed for this sample
                    boolean ok = pass == 0
                            ? BreathDraw39.color(1f, 1f, 1f, 0.09f * a, 0.03f * a, e.light)
                            : BreathDraw39.shade(0.07f * a);
                    if (ok) {
                        COL[k * 4] = BreathDraw39.cr;
                        COL[k * 4 + 1] = BreathDraw39.cg;
                        COL[k * 4 + 2] = BreathDraw39.cb;
                        COL[k * 4 + 3] = BreathDraw39.ca;
                    } else COL[k * 4] = COL[k * 4 + 1] = COL[k * 4 + 2] = COL[k * 4 + 3] = 0f;
                    // Each ribbon gets its own v offset (0.21 per ribbon), and the second pass
                    // adds 0.37 so the two layers never line up.
                    TV[k] = s * 0.09f - flow + j * 0.21f + (pass == 0 ? 0f : 0.37f);
                }
                // distinct u spans per pass
                float u0 = j * 0.17f + pass * 0.5f;
                // The u ranges start 0.17 apart per ribbon, the shaded pass shifts them by 0.5,
                // and each spans 0.45.
                BreathDraw39.ribbon(out, PTS, HW, COL, TV, n, u0, u0 + 0.45f);
            }
        }
    }

    // ----- ice core and wind swirls (sprite batch) -----

    /** pulsing glow sprites along the ice axis plus two helical spines */
    private static void iceCore(VertexConsumer out, BreathEmitter39 e, double time) {
        // Pulse, spin and dash phases are wrapped angles at 9, 5.2 and 11 rad/s.
        float pulsePhase = angle(time, 9.0), spinPhase = angle(time, 5.2),
                dashPhase = angle(time, 11.0);
        float len = e.flen;
        if (len < 0.5f) return;

        // Fourteen glow sprites are placed with pow(f, 1.25) spacing. Half-size is 0.10 +
        // 0.36·radius, and alpha drops to 28% at the tip.
        for (int i = 0; i < 14; i++) {
            float f = i / 13f;
            float s = 0.25f + (len - 0.25f) * (float) Math.pow(f, 1.25);
            float half = 0.10f + 0.36f * iceRadius(s);
            float px = e.fox + e.fax * s, py = e.foy + e.fay * s, pz = e.foz + e.faz * s;
            float dist = Mth.m_14116_(px * px + py * py + pz * pz);
            float near = e.fSelf
                    ? BreathDraw39.nearFade(dist, 1.0f, 4.0f) * 0.45f
                    : BreathDraw39.nearFade(dist, 0.3f + half * 0.4f, 1.2f + half);
            // The pulse swings between 0.70 and 1.0 and travels outward along s.
            float pulse = 0.85f + 0.15f * Mth.m_14031_(pulsePhase - s * 1.7f);
            // fainter when looking straight down the axis
            float axial = (e.fax * px + e.fay * py + e.faz * pz) / Math.max(0.001f, dist);
            // `side` is 1 when seen side-on and 0 along the axis, so alpha keeps 15% of its value
            // when looking straight down the beam.
            float side = Mth.m_14116_(Math.max(0f, 1f - axial * axial));
            float a = e.fenv * (1f - 0.72f * f) * pulse * near * (0.15f + 0.85f * side);
            if (e.fSelf && dist < 1.5f) {
                lastSelfNearAlpha = Math.max(lastSelfNearAlpha, a * 0.24f);
            }
            if (BreathDraw39.color(0.55f, 0.85f, 1f, 0.020f * a, 0.14f * a, e.light)) {
                BreathDraw39.spriteCell(out, px, py, pz, half, s * 0.7f,
                        4);
            }
        }

        // --- two helical spines around the axis ---
        int n = 20;
        // Two strands half a turn apart (h·π) twist 0.9 rad per block at 32% of the cone radius,
        // reaching 85% of the beam (at least 0.6).
        float smax = Math.max(0.6f, len * 0.85f);
        for (int h = 0; h < 2; h++) {
            for (int k = 0; k < n; k++) {
                float f = (float) k / (n - 1);
                float s = 0.3f + (smax - 0.3f) * f;
                float ang = h * (float) Math.PI + s * 0.9f - spinPhase;
                float rad = iceRadius(s) * 0.32f;
                float c = Mth.m_14089_(ang), sn = Mth.m_14031_(ang);
                float px = e.fox + e.fax * s + (e.fux * c + e.fvx * sn) * rad;
                float py = e.foy + e.fay * s + (e.fuy * c + e.fvy * sn) * rad;
                float pz = e.foz + e.faz * s + (e.fuz * c + e.fvz * sn) * rad;
                PTS[k * 3] = px;
                PTS[k * 3 + 1] = py;
                PTS[k * 3 + 2] = pz;
                // Half-width grows from about 0.025 at the mouth toward 0.055 at the tip. max(1,
                // len) keeps very short beams from inflating it.
                HW[k] = 0.025f + 0.03f * s / Math.max(1f, len);
                float dist = Mth.m_14116_(px * px + py * py + pz * pz);
                float near = e.fSelf
                        ? BreathDraw39.nearFade(dist, 1.0f, 3.5f) * 0.5f
                        : BreathDraw39.nearFade(dist, 0.3f, 1.2f);
                float dash = 0.5f + 0.5f * Mth.m_14031_(s * 1.6f - dashPhase + h * 2f);
                // Dashes travel along the strands. Alpha is also shaped by sqrt(1 − f), which
                // reaches zero at the last sample, and a short fade-in over the first 8%.
                float a = e.fenv * (0.35f + 0.65f * dash * dash)
                        * Mth.m_14116_(1f - f) * BreathDraw39.smooth(0f, 0.08f, f) * near;
                if (BreathDraw39.color(0.60f, 0.88f, 1f, 0.040f * a, 0.24f * a, e.light)) {
                    COL[k * 4] = BreathDraw39.cr;
                    COL[k * 4 + 1] = BreathDraw39.cg;
                    COL[k * 4 + 2] = BreathDraw39.cb;
                    COL[k * 4 + 3] = BreathDraw39.ca;
                } else COL[k * 4] = COL[k * 4 + 1] = COL[k * 4 + 2] = COL[k * 4 + 3] = 0f;
                TV[k] = 0.375f;
            }
            BreathDraw39.ribbon(out, PTS, HW, COL, TV, n, 0.0078125f, 0.2421875f);
        }
    }

    /** four dashed swirl lines spiralling inside the wind cone */
    private static void swirlLines(VertexConsumer out, BreathEmitter39 e, double time) {
        // Four strands 90° apart spiral 0.38 rad per block at 74% of the cone radius. Each has 22
        // samples from 0.4 to 95% of the drawn length; beams shorter than 1 are skipped.
        float spinPhase = angle(time, 2.6), dashPhase = angle(time, 10.0);
        float len = e.flen;
        if (len < 1f) return;
        int n = 22;
        for (int j = 0; j < 4; j++) {
            for (int k = 0; k < n; k++) {
                float f = (float) k / (n - 1);
                float s = 0.4f + (len * 0.95f - 0.4f) * f;
                float ang = j * (float) Math.PI * 0.5f + s * 0.38f - spinPhase;
                float rad = windRadius(s) * 0.74f; // inside the shell
                float c = Mth.m_14089_(ang), sn = Mth.m_14031_(ang);
                float px = e.fox + e.fax * s + (e.fux * c + e.fvx * sn) * rad;
                // vertical squash matching the shell
                float py = e.foy + e.fay * s + (e.fuy * c + e.fvy * sn) * rad * 0.8f;
                float pz = e.foz + e.faz * s + (e.fuz * c + e.fvz * sn) * rad;
                PTS[k * 3] = px;
                PTS[k * 3 + 1] = py;
                PTS[k * 3 + 2] = pz;
                // The width ratio s / len grows from about 0.03 at the mouth to about 0.054 near
                // the tip; len is at least 1 here, so the division is defined.
                HW[k] = 0.03f + 0.025f * s / len;
                float dist = Mth.m_14116_(px * px + py * py + pz * pz);
                float near = e.fSelf
                        ? BreathDraw39.nearFade(dist, 1.0f, 3.5f) * 0.3f
                        : BreathDraw39.nearFade(dist, 0.35f, 1.4f);
                // The dash value runs through `smooth` between 0.2 and 0.95. Alpha combines that
                // dash with a fade-in over the first 1.2 blocks and a fade-out over the last
                // quarter of the beam.
                float dash = BreathDraw39.smooth(0.2f, 0.95f,
                        0.5f + 0.5f * Mth.m_14031_(s * 0.85f - dashPhase + j * 1.7f));
                float a = e.fenv * (0.25f + 0.75f * dash)
                        * BreathDraw39.smooth(0f, 1.2f, s)
                        * (1f - BreathDraw39.smooth(len * 0.75f, len, s)) * near;
                if (BreathDraw39.color(0.95f, 0.97f, 1f, 0.20f * a, 0.10f * a, e.light)) {
                    COL[k * 4] = BreathDraw39.cr;
                    COL[k * 4 + 1] = BreathDraw39.cg;
                    COL[k * 4 + 2] = BreathDraw39.cb;
                    COL[k * 4 + 3] = BreathDraw39.ca;
                } else COL[k * 4] = COL[k * 4 + 1] = COL[k * 4 + 2] = COL[k * 4 + 3] = 0f;
                TV[k] = 0.375f;
            }
            BreathDraw39.ribbon(out, PTS, HW, COL, TV, n, 0.0078125f, 0.2421875f);
        }
    }

}
