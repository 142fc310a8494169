/*
 * Client-side effects for mechs and missiles, all written into fixed-size parallel-array pools for
 * sprites, tracers, rings, debris chunks and electric arcs. Effects enter through four routes:
 * server FX packets dispatched by onFx, and per-mech ticks, missile ticks and foot plants, all
 * wired up by install. The client tick (END phase) ages and moves every pool, removes expired
 * entries by swapping the last live entry into their slot, and fires impacts when tracers arrive.
 * At the AFTER_PARTICLES render stage, debris is drawn with the mech texture, then rings,
 * depth-sorted sprites, arcs and tracers go into one FX buffer, all relative to the camera. A
 * change of client level empties every pool and the per-mech state map; camera shake builds up in
 * shakeAt, decays each tick and is applied in the camera-angle event.
 */
package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechGeo40;
import dev.brivilia.lexmech40.LexMechHeroBody40;
import dev.brivilia.lexmech40.LexMechHooks40;
import dev.brivilia.lexmech40.LexMechNet40;
import dev.brivilia.lexmech40.LexMechParts41;
import dev.brivilia.lexmech40.LexMechPose40;
import dev.brivilia.lexmech40.LexMechRegistry40;
import dev.brivilia.lexmech40.LexMissile40;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

// Client-side mech effects: pooled sprites, tracers, rings, arcs and debris,
// simulated on the client tick and drawn after the particle stage with one
// texture atlas and a premultiplied-alpha blend.

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LexMechFx40 {
    /**
     * Holder of static state and handlers only; no instances are made.
     */
    private LexMechFx40() {}

    /**
     * quad() maps a sprite index to a cell as column = index & 3 and row = index >> 2, so FLASH
     * (15) is column 3, row 3 and SMOKE (6) is column 2, row 1.
     */
    public static final ResourceLocation ATLAS =
            new ResourceLocation("brivilia", "textures/fx/lexmech_fx.png");  // 4x4 grid of sprite cells

    // sprite indices
    static final int GLOW = 0, STAR = 1, FIRE = 2, SMOKE = 6, SPARK = 10,
            RING = 11, TRACER = 12, DUST = 13, CHIP = 14, FLASH = 15;

    // ---------- debug counters ----------

    public static long frames;
    /**
     * spawnedSprites counts successful pool inserts, droppedSprites counts requests refused
     * because the pool already held MAX, and peakSprites is the highest live count reached.
     */
    public static int spawnedSprites, droppedSprites, peakSprites;
    public static int tracersFired, ricochetBursts, blastsShown, smashesShown,
            launchesShown, footDust, trailPuffs, debrisSpawned;
    /**
     * Copied from shake each time shakeAt raises it, so it keeps the value before the per-tick
     * decay.
     */
    public static float lastShake;
    public static int maxMissilesSeen;
    /**
     * Written by ricochet with the lifted flash position.
     */
    public static double lastRicochetX, lastRicochetY, lastRicochetZ;
    /**
     * Part index of the last ricochet; -1 until the first one.
     */
    public static int lastRicochetPart = -1;
    /**
     * Flash size of the last ricochet after distance scaling, in the 0.12 to 0.55 range.
     */
    public static float lastRicochetSize;
    /**
     * Counts frames in which render found a model-view matrix that was not the identity and folded
     * its inverse into the pose.
     */
    public static int modelViewFixes;
    public static int missileSmokeBlasts;
    public static int jointSounds;
    public static int snapsShown, partsBroken, hydraulicBursts, slamsShown,
            popsShown, breakupsShown, arcsDrawn, partBreaksShown;
    public static int buildUpSparks, buildUpArcs, strainSounds, stumpEmits,
            toppleImpactsShown, scrapes, cookPops, blowupsShown, stompsShown,
            fallenCollapseEvents, blownHidden;

    // ---------- electric arcs ----------

    static final int AMAX = 48, APTS = 8;
    /**
     * Six doubles per arc starting at i * 6: start x, y, z, then end x, y, z. jag reads these to
     * rebuild the jagged points, and drawArc uses their midpoint to widen distant arcs.
     */
    static final double[] AEND = new double[AMAX * 6];
    /**
     * APT holds APTS (8) jagged points per arc, three floats each, so point k of arc i starts at
     * (i * APTS + k) * 3. AAGE and ALIFE are in ticks, and AW is the core ribbon width before
     * distance scaling.
     */
    static final float[] APT = new float[AMAX * APTS * 3], AAGE = new float[AMAX],
            ALIFE = new float[AMAX], AW = new float[AMAX];
    /**
     * Live arcs occupy slots 0 to acount - 1; removeArc keeps them packed.
     */
    static int acount;

    // ---------- sprite pool ----------

    static final int MAX = 3000;
    /**
     * Per-sprite state indexed by slot. X/Y/Z is the position after this tick and OX/OY/OZ the
     * position before it, used for partial-tick interpolation. V* is velocity per tick. S0/S1 are
     * the start and end sizes, ROTV is spin per tick, and ADD is 1 for additive and 0 for normal
     * blending. DRAG scales velocity each tick, and GRAV is subtracted from VY each tick, so a
     * negative value makes the sprite rise.
     */
    static final float[] X = new float[MAX], Y = new float[MAX], Z = new float[MAX],
            OX = new float[MAX], OY = new float[MAX], OZ = new float[MAX],
            VX = new float[MAX], VY = new float[MAX], VZ = new float[MAX],
            AGE = new float[MAX], LIFE = new float[MAX],
            S0 = new float[MAX], S1 = new float[MAX], ROT = new float[MAX],
            ROTV = new float[MAX], R = new float[MAX], G = new float[MAX],
            B = new float[MAX], A = new float[MAX], ADD = new float[MAX],
            DRAG = new float[MAX], GRAV = new float[MAX],
            STREAK = new float[MAX], FADE_IN = new float[MAX];
    /**
     * Atlas cell index used by quad for UVs and by drawSprite and smokeAround to tell smoke, dust,
     * fire and sparks apart.
     */
    static final int[] SPRITE = new int[MAX];
    /**
     * Live sprites occupy 0 to count - 1. removeSprite moves the last sprite into the freed slot,
     * so slot order changes and an index returned by sprite() is only valid until the next tick.
     */
    static int count;
    // packed distance/index keys for back-to-front sorting
    static final long[] ORDER = new long[MAX];

    // ---------- tracers (hitscans in flight) ----------

    static final int TMAX = 64;
    /**
     * Per-tracer path. TX/TY/TZ is the start point, TD* the unit direction, TLEN the distance to
     * the hit point, TPOS the distance covered so far and TPOSO the value one tick earlier, used
     * for interpolation in drawTracer.
     */
    static final double[] TX = new double[TMAX], TY = new double[TMAX],
            TZ = new double[TMAX], TDX = new double[TMAX], TDY = new double[TMAX],
            TDZ = new double[TMAX], TLEN = new double[TMAX], TPOS = new double[TMAX],
            TPOSO = new double[TMAX];
    /**
     * TSPEED is blocks per tick (shot passes 7). TWIDTH is the sideways offset on each side of the
     * ribbon, so the drawn ribbon is twice this wide.
     */
    static final float[] TSPEED = new float[TMAX], TWIDTH = new float[TMAX];
    /**
     * Hit kind as used by shot and impact: 0 miss, 1 terrain, 2 hit at an offset from a body's
     * position, 3 glancing hit on a body part.
     */
    static final int[] TKIND = new int[TMAX];
    /**
     * For kind 1 this is the struck block state id read by impact; for kind 3 it is the part * 8 +
     * face value read by ricochet.
     */
    static final float[] TEXTRA = new float[TMAX];
    /**
     * Incoming direction carried from the packet through to impact or ricochet.
     */
    static final float[] TRX = new float[TMAX], TRY = new float[TMAX], TRZ = new float[TMAX];
    /**
     * True only for kind 3 shots; a kind 0 miss with this set still gets one spark in impact.
     */
    static final boolean[] TGLANCE = new boolean[TMAX];
    // entity the hit point is anchored to (-1 for none) and the offset from it
    static final int[] TANCHOR = new int[TMAX];
    /**
     * Offset stored with an anchor: body-relative coordinates for kind 2, part-local coordinates
     * for kind 3.
     */
    static final float[] TOX = new float[TMAX], TOY = new float[TMAX], TOZ = new float[TMAX];
    /**
     * Live tracers occupy 0 to tcount - 1.
     */
    static int tcount;

    // ---------- expanding rings ----------

    static final int RMAX = 32;
    /**
     * RRAD is the radius the ring grows to on top of a 0.4 base, RAGE and RLIFE are in ticks, RCOL
     * holds three floats per ring at i * 3, and RALPHA is the starting alpha.
     */
    static final float[] RX = new float[RMAX], RY = new float[RMAX], RZ = new float[RMAX],
            RRAD = new float[RMAX], RAGE = new float[RMAX], RLIFE = new float[RMAX],
            RCOL = new float[RMAX * 3], RALPHA = new float[RMAX];
    /**
     * Live rings occupy 0 to rcount - 1.
     */
    static int rcount;

    // ---------- debris chunks in ballistic flight ----------

    static final int DMAX = 120;
    /**
     * DO* is the position before this tick, for interpolation. DA* is the unit tumble axis and
     * DANG/DANGV the angle and spin per tick in radians. DSIZE is the full box width, and DU/DV is
     * the corner of the texture patch the box shows.
     */
    static final float[] DX = new float[DMAX], DY = new float[DMAX], DZ = new float[DMAX],
            DOX = new float[DMAX], DOY = new float[DMAX], DOZ = new float[DMAX],
            DVX = new float[DMAX], DVY = new float[DMAX], DVZ = new float[DMAX],
            DANG = new float[DMAX], DANGV = new float[DMAX],
            DAX = new float[DMAX], DAY = new float[DMAX], DAZ = new float[DMAX],
            DSIZE = new float[DMAX], DAGE = new float[DMAX], DLIFE = new float[DMAX],
            DU = new float[DMAX], DV = new float[DMAX];
    /**
     * Burning chunks trail smoke and fire during the first 60% of their life.
     */
    static final boolean[] DBURN = new boolean[DMAX];
    /**
     * Live debris occupies 0 to dcount - 1.
     */
    static int dcount;

    // ---------- camera shake ----------

    static float shake, shakeTime;

    // ==================== mech state ====================

    // Per-mech client presentation state.
    static final class MechState {
        /**
         * pod eases toward 0 (closed) or 1 (open); podPrev is last tick's value so podOpen can
         * interpolate between ticks.
         */
        float pod, podPrev;
        /**
         * NaN until the first mechTick, so the first head-yaw change counts as zero rather than a
         * jump from 0.
         */
        float lastHead = Float.NaN;
        /**
         * servoCooldown counts down ticks before another servo sound; emit counts ticks toward the
         * next damage puff.
         */
        int servoCooldown, emit;
        /**
         * Scratch pose, refilled with LexMechAnim40.fill before world positions are looked up, so
         * callers must not rely on it holding an older pose.
         */
        final LexMechPose40 pose = new LexMechPose40();
        /**
         * Set to 1 on the first tick mechTick sees the mech dying.
         */
        int deathSeen;
        LexMechSounds40.Warning warning;     // low-health warning sound
        int nextWarning;                     // tick when the warning may play again
        /**
         * Bits 1 to 64 mark the seven scheduled collapse events already shown; once() sets them.
         */
        int deathEvents;                     // one-shot death event bits
        int localBroken;                     // parts broken locally, not yet in the synced mask
        boolean blown;                       // torso blown apart; nothing left to draw
        /**
         * Starts at Integer.MIN_VALUE so the first fall always counts as new.
         */
        int toppleKey = Integer.MIN_VALUE;   // fallAt the topple state belongs to
        boolean toppleShown;                 // topple impact already shown
        float lastBody = Float.NaN;          // previous body yaw for scrape detection
        int scrapeCooldown;
        int turningTicks;                    // consecutive ticks turning while fallen
        int strain;                          // strain sound bits: 1<<g joint, 16<<g hydraulic
        int cookKey = Integer.MIN_VALUE;     // cookoffAt the pop state belongs to
        int popped;                          // tubes already popped (bit per POP_AT index)
        /**
         * Slots 0 and 1 are the legs and 2 the torso; while a part is broken the slot counts ticks
         * since its stump appeared.
         */
        final int[] stumpAge = {-1, -1, -1}; // -1 while the part is intact
    }

    /**
     * Returns 0 for a mech with no client state yet, since nothing can have broken locally before
     * onFx or mechTick made its state.
     */
    static int localBroken(LexMech40 m) {
        MechState s = MECHS.get(m);
        return s == null ? 0 : s.localBroken;
    }

    // true once the mech has been blown apart and should not be drawn
    static boolean hidden(LexMech40 m) {
        // The second test can hide the mech even when no state exists, for example when it dies
        // with deathKind 1 before any blowup packet arrives.
        MechState s = MECHS.get(m);
        return (s != null && s.blown)
                || (m.deathKind() == 1 && m.f_20919_ > 0);
    }

    // ticks after the cookoff at which each pod tube pops
    static final int[] POP_AT = {3, 6, 8, 11, 14, 17, 20, 24};

    /**
     * Bitmask of pod tubes whose POP_AT time has passed, at partial tick pt. For example, 7.5
     * ticks after cookoffAt only tubes 0 and 1 (3 and 6) are due, giving 0b11. Returns 0 while the
     * pod is intact. Unlike cookoff, it does not exclude empty tubes.
     */
    static int poppedTubes(LexMech40 m, float pt) {
        if (!m.podLost()) return 0;
        // The game time is cast to int before cookoffAt is subtracted, matching the int tick
        // stamps used in cookoff and stumps.
        float since = (int) m.m_9236_().m_46467_() - m.cookoffAt() + pt;
        int bits = 0;
        for (int i = 0; i < 8; i++)
            if (since >= POP_AT[i]) bits |= 1 << i;
        return bits;
    }

    /**
     * Weak keys, so a mech's state goes away once the entity is no longer referenced; the map is
     * also cleared when the level changes.
     */
    static final Map<LexMech40, MechState> MECHS = new WeakHashMap<>();
    /**
     * One shared generator for every random jitter, spin and count in this class.
     */
    static final RandomSource RNG = RandomSource.m_216327_();
    /**
     * Last seen client level, compared by identity in tick to detect a level change or leaving the
     * world.
     */
    private static Object level;
    private static boolean installed;

    /**
     * Repeated calls do nothing. Until this runs, no hook reaches mechTick, missileTick, footPlant
     * or onFx, so only the subscribed tick, camera and render handlers are active.
     */
    public static void install() {
        if (installed) return;
        installed = true;
        LexMechHooks40.mechTick = LexMechFx40::mechTick;
        LexMechHooks40.missileTick = LexMechFx40::missileTick;
        LexMechHooks40.footPlant = LexMechFx40::footPlant;
        LexMechNet40.clientSink = LexMechFx40::onFx;
    }

    /**
     * Creates state lazily, so every effect handler that touches a mech also gives it pod easing,
     * cooldowns and collapse bits from then on.
     */
    static MechState state(LexMech40 m) {
        return MECHS.computeIfAbsent(m, k -> new MechState());
    }

    /**
     * Linear blend between last tick's and this tick's eased value; for example podPrev 0.4, pod
     * 0.5 and pt 0.5 give 0.45. Before any state exists it falls back to the synced open flag as 0
     * or 1.
     */
    static float podOpen(LexMech40 m, float pt) {
        MechState s = MECHS.get(m);
        if (s == null) return m.podOpen() ? 1f : 0f;
        return s.podPrev + (s.pod - s.podPrev) * pt;
    }

    /**
     * Reads the mech's clientDeathTime field directly, with no partial-tick blending.
     */
    static float deathTicks(LexMech40 m) {
        return m.clientDeathTime;
    }

    static void renderDeath(LexMech40 m, int death) {}

    // ==================== sprite helpers ====================

    static int sprite(int sprite, double x, double y, double z, double vx, double vy, double vz,
                      float life, float s0, float s1, float r, float g, float b, float a,
                      float add, float drag, float grav) {
        // Returns -1 when the pool is full, so each caller that edits STREAK, FADE_IN or ROTV
        // afterwards checks i >= 0 first.
        if (count >= MAX) { droppedSprites++; return -1; }
        int i = count++;
        // Current and previous positions start equal, so the first rendered frame draws the sprite
        // at its spawn point with no interpolated jump.
        X[i] = OX[i] = (float) x; Y[i] = OY[i] = (float) y; Z[i] = OZ[i] = (float) z;
        VX[i] = (float) vx; VY[i] = (float) vy; VZ[i] = (float) vz;
        // LIFE is at least 1, so drawSprite's age / LIFE never divides by zero. A life of 1 is
        // removed on its first tick, because tick raises AGE to 1 before comparing.
        AGE[i] = 0; LIFE[i] = Math.max(1f, life);
        S0[i] = s0; S1[i] = s1;
        // Start angle is anywhere in a full turn (6.2832 radians); spin is within about ±0.06
        // radians per tick.
        ROT[i] = RNG.m_188501_() * 6.2832f; ROTV[i] = (RNG.m_188501_() - 0.5f) * 0.12f;
        R[i] = r; G[i] = g; B[i] = b; A[i] = a; ADD[i] = add;
        // STREAK and FADE_IN are reset because the slot may still hold values from a sprite
        // removed earlier.
        DRAG[i] = drag; GRAV[i] = grav; STREAK[i] = 0; FADE_IN[i] = 0;
        SPRITE[i] = sprite;
        spawnedSprites++;
        peakSprites = Math.max(peakSprites, count);
        return i;
    }

    static void spark(double x, double y, double z, double vx, double vy, double vz,
                      float life, float size, float heat) {
        // Heat shifts the colour from red-orange toward yellow-white: heat 0 gives g 0.55 and b
        // 0.18, and heat 1 gives g 0.95 and b 0.68. Sparks are additive, keep 94% of their
        // velocity per tick and lose 0.045 vertical speed per tick.
        int i = sprite(SPARK, x, y, z, vx, vy, vz, life, size, size * 0.6f,
                1f, 0.55f + 0.4f * heat, 0.18f + 0.5f * heat * heat, 1f, 1f, 0.94f, 0.045f);
        // drawSprite stretches the streak to max(size, speed * 2.6); a spark moving 0.5 blocks per
        // tick is drawn 1.3 blocks long.
        if (i >= 0) STREAK[i] = 2.6f;   // stretch along velocity
    }

    // world brightness at a point: the brighter of sky (scaled by daylight)
    // and block light, with a floor so effects never go fully black
    static float light(ClientLevel lvl, double x, double y, double z) {
        // Sampled at the block containing the point, so all effects inside one block share a
        // brightness.
        BlockPos p = BlockPos.m_274561_(x, y, z);
        // Sky light is reduced by the level's daylight term, but that term is mapped into 0.15..1,
        // so full sky light never drops below 15% of its value.
        float sky = lvl.m_45517_(LightLayer.SKY, p) / 15f * (lvl.m_104805_(1f) * 0.85f + 0.15f);
        float block = lvl.m_45517_(LightLayer.BLOCK, p) / 15f;
        // Clamped to 0.18..1. For example, block light 12 and no sky give 0.8, and a dark cave
        // gives 0.18.
        return Mth.m_14036_(Math.max(sky, block), 0.18f, 1f);
    }

    // world-lit smoke puff that fades in over a few ticks
    static void smoke(ClientLevel lvl, double x, double y, double z, double vx, double vy, double vz,
                      float life, float s0, float s1, float grey, float a) {
        // Colour is world light times grey, slightly warm-shifted: light 0.5 with grey 0.7 gives r
        // 0.35, g 0.343, b 0.3325. Smoke uses normal blending, keeps 93% of its velocity per tick
        // and has a small negative gravity, so it drifts upward.
        float l = light(lvl, x, y, z) * grey;
        int i = sprite(SMOKE + RNG.m_188503_(4), x, y, z, vx, vy, vz,
                life, s0, s1, l, l * 0.98f, l * 0.95f, a, 0f, 0.93f, -0.004f);
        // Alpha ramps in over the first 3 ticks (see drawSprite), so puffs do not pop into view at
        // full opacity.
        if (i >= 0) FADE_IN[i] = 3f;
    }

    // additive flame puff, spinning twice as fast as other sprites
    static void fire(double x, double y, double z, double vx, double vy, double vz,
                     float life, float s0, float s1, float a) {
        // Picks one of the four fire cells (2 to 5) with a slight random green tint. Fire is
        // additive, keeps 90% of its velocity and has -0.01 gravity, so it rises faster than
        // smoke.
        int i = sprite(FIRE + RNG.m_188503_(4), x, y, z, vx, vy, vz,
                life, s0, s1, 1f, 0.75f + RNG.m_188501_() * 0.2f, 0.45f, a, 1f, 0.9f, -0.01f);
        // Applied only when the pool accepted the sprite.
        if (i >= 0) ROTV[i] *= 2f;
    }

    static void ring(double x, double y, double z, float radius, float life,
                     float r, float g, float b, float a) {
        // When all 32 ring slots are live, the new ring is silently dropped.
        if (rcount >= RMAX) return;
        int i = rcount++;
        RX[i] = (float) x; RY[i] = (float) y; RZ[i] = (float) z;
        RRAD[i] = radius; RAGE[i] = 0; RLIFE[i] = life;
        RCOL[i * 3] = r; RCOL[i * 3 + 1] = g; RCOL[i * 3 + 2] = b;
        RALPHA[i] = a;
    }

    static void debris(double x, double y, double z, double vx, double vy, double vz,
                       float size, float life, boolean burning) {
        // When all 120 debris slots are live, the chunk is silently dropped.
        if (dcount >= DMAX) return;
        int i = dcount++;
        DX[i] = DOX[i] = (float) x; DY[i] = DOY[i] = (float) y; DZ[i] = DOZ[i] = (float) z;
        DVX[i] = (float) vx; DVY[i] = (float) vy; DVZ[i] = (float) vz;
        DANG[i] = RNG.m_188501_() * 6.28f; DANGV[i] = (RNG.m_188501_() - 0.5f) * 0.7f;
        // random tumble axis
        Vector3f axis = new Vector3f(RNG.m_188501_() - 0.5f, RNG.m_188501_() - 0.5f, RNG.m_188501_() - 0.5f);
        // Guards normalize against a near-zero random vector, which would give a NaN axis.
        if (axis.lengthSquared() < 1e-4f) axis.set(0, 1, 0);
        axis.normalize();
        DAX[i] = axis.x; DAY[i] = axis.y; DAZ[i] = axis.z;
        DSIZE[i] = size; DAGE[i] = 0; DLIFE[i] = life;
        // random small patch of the texture
        DU[i] = 0.02f + RNG.m_188501_() * 0.3f;
        DV[i] = 0.02f + RNG.m_188501_() * 0.35f;
        DBURN[i] = burning;
        debrisSpawned++;
    }

    // camera shake, falling off quadratically with player distance
    static void shakeAt(double x, double y, double z, float strength, float range) {
        Minecraft mc = Minecraft.m_91087_();
        // With no local player there is no distance to measure, so no shake is added.
        if (mc.f_91074_ == null) return;
        double d = mc.f_91074_.m_20182_().m_82554_(new Vec3(x, y, z));
        if (d > range) return;
        // Linear falloff that is squared below. For example, strength 2 and range 40 at distance
        // 20 give k = 0.5 and add 2 * 0.25 = 0.5. The total is capped at 5.
        float k = (float) (1.0 - d / range);
        shake = Math.min(5f, shake + strength * k * k);
        lastShake = shake;
    }

    // ==================== hitscan tracer ====================

    static int tracer(double x, double y, double z, double ex, double ey, double ez,
                      int kind, float extra, float rx, float ry, float rz, float speed,
                      float width, boolean glance) {
        // When all 64 tracer slots are live, the shot gets no tracer and no impact, and -1 is
        // returned.
        if (tcount >= TMAX) return -1;
        double dx = ex - x, dy = ey - y, dz = ez - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A path under 0.05 blocks shows its impact at once and returns -1, so shot takes its
        // no-tracer branch.
        if (len < 0.05) { impact(ex, ey, ez, kind, extra, rx, ry, rz, glance); return -1; }
        int i = tcount++;
        // The slot may have held an anchored tracer before, so the anchor is cleared here; shot
        // sets it afterwards when the hit is anchored.
        TANCHOR[i] = -1;     // no anchor unless the caller sets one
        TX[i] = x; TY[i] = y; TZ[i] = z;
        TDX[i] = dx / len; TDY[i] = dy / len; TDZ[i] = dz / len;
        // Both the current and previous travel distances start at the origin, so the first frame
        // draws the tracer at the muzzle.
        TLEN[i] = len; TPOS[i] = TPOSO[i] = 0;
        TSPEED[i] = speed; TWIDTH[i] = width; TKIND[i] = kind; TEXTRA[i] = extra;
        TRX[i] = rx; TRY[i] = ry; TRZ[i] = rz; TGLANCE[i] = glance;
        tracersFired++;
        return i;
    }

    // ==================== synced FX ====================

    static void onFx(LexMechNet40.Fx f) {
        // Packets that arrive while no client level exists are dropped.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) return;
        switch (f.kind()) {
            case 1 -> shot(lvl, f);
            case 2 -> blast(lvl, f.x(), f.y(), f.z(), f.a(), f.b());
            case 3 -> smash(lvl, f);
            case 4 -> launch(lvl, f);
            case 5 -> partBreak(lvl, f);
            case 6 -> {
                // Stomps go to the mech's rig, passing the packet's b, position and a as an int;
                // the counter only moves when the entity is a mech with a rig.
                if (lvl.m_6815_(f.entity()) instanceof LexMech40 m && m.rig != null) {
                    m.rig.stomp(f.b(), f.x(), f.y(), f.z(), (int) f.a());
                    stompsShown++;
                }
            }
            case 7 -> blowup(lvl, f);
            default -> {
            }
        }
    }

    static void partBreak(ClientLevel lvl, LexMechNet40.Fx f) {
        partBreaksShown++;
        // The low four bits of b hold the break group, bit 0x10 marks a break at the hip, and a
        // holds the part index used to place the hit point on the current pose.
        int g = f.b() & 15;
        boolean hip = (f.b() & 0x10) != 0;
        int part = (int) f.a();
        Vec3 at = new Vec3(f.x(), f.y(), f.z());
        Vec3 push = new Vec3(f.dx(), f.dy(), f.dz());
        // Only a known mech with group 0 to 3 gets the severed piece, stump and joint effects;
        // otherwise only the blast and shake at the packet position follow.
        if (lvl.m_6815_(f.entity()) instanceof LexMech40 m && (g >= 0 && g < 4)) {
            MechState s = state(m);
            // Posed at partial tick 1 (end of tick), the same as every other world-position lookup
            // in this class.
            LexMechAnim40.fill(s.pose, m, 1f);
            // The packet's x2/y2/z2 are part-local coordinates, so the blast follows the part's
            // current pose rather than the server position.
            if (part >= 0 && part < LexMechGeo40.PARTS.size())
                at = LexMechAnim40.world(s.pose, m, 1f, part, f.x2(), f.y2(), f.z2());
            int root = LexMechParts41.pieceRoot(g, hip);
            // the severed piece flies off along the server's push
            Vec3 v = push.m_82520_((RNG.m_188500_() - 0.5) * 0.1, RNG.m_188500_() * 0.08,
                    (RNG.m_188500_() - 0.5) * 0.1);
            // Group 3 pieces spin at 0.3 and the others at 0.16; the piece lives 170 to 229 ticks.
            LexMechWreck41.spawn(m, s.pose, 1f, root,
                    NO_HIDE, v, g == 3 ? 0.3f : 0.16f,
                    170f + RNG.m_188503_(60), 110f);
            // The local bit shows the break before the server's broken mask catches up; mechTick
            // clears it once the synced mask has it. A hip break adds 16 for group 0 and 32 for
            // the others, so group 1 at the hip gives bit(1) | 32.
            int bit = LexMechParts41.bit(g);
            if (hip) bit |= g == 0 ? 16 : 32;
            s.localBroken |= bit;
            float[] j = LexMechParts41.joint(g, hip);
            Vec3 joint = LexMechAnim40.world(s.pose, m, 1f, (int) j[0], j[1], j[2], j[3]);
            // horizontal direction out from the mech centre through the joint
            Vec3 out = joint.m_82546_(m.m_20182_().m_82520_(0, joint.f_82480_ - m.m_20186_(), 0));
            // A joint on the body axis has no outward direction, so the server push, flattened, is
            // used instead.
            out = out.m_82556_() < 1e-4 ? new Vec3(push.f_82479_, 0, push.f_82481_) : out.m_82541_();
            stumpBurn(m, g, hip);
            int k = stumpIndex(g);
            if (k >= 0) s.stumpAge[k] = 0;   // fresh stub starts glowing and smoking
            // snap flash, hydraulic spray, arcs and chunks at the joint
            snapFx(joint, 24);
            hydraulicBurst(lvl, joint, out);
            for (int a = 0; a < 3; a++) {
                Vec3 d = new Vec3(RNG.m_188500_() - 0.5, (RNG.m_188500_() - 0.3) * 0.8,
                        RNG.m_188500_() - 0.5);
                d = d.m_82556_() < 1e-4 ? new Vec3(0, 1, 0) : d.m_82541_();
                arc(joint, joint.m_82549_(d.m_82490_(0.7 + RNG.m_188500_() * 0.7)),
                        3f + RNG.m_188503_(3), 0.05f);
            }
            for (int c = 0; c < 7; c++) {
                debris(joint.f_82479_, joint.f_82480_, joint.f_82481_,
                        out.f_82479_ * 0.2 + (RNG.m_188500_() - 0.5) * 0.35,
                        0.2 + RNG.m_188500_() * 0.3,
                        out.f_82481_ * 0.2 + (RNG.m_188500_() - 0.5) * 0.35,
                        0.12f + RNG.m_188501_() * 0.2f, 60f + RNG.m_188503_(40),
                        RNG.m_188501_() < 0.4f);
            }
        }
        // Flags 18 are 16 (small, no vanilla explosion particle) plus 2 (debris); group 3 gets a
        // slightly larger blast.
        blast(lvl, at.f_82479_, at.f_82480_, at.f_82481_, g == 3 ? 1.1f : 0.9f, 18);
        shakeAt(at.f_82479_, at.f_82480_, at.f_82481_, 1.6f, 40f);
    }

    /**
     * Empty hide list passed to LexMechWreck41.spawn when a thrown piece keeps all of its
     * children.
     */
    static final int[] NO_HIDE = {};
    static final float ADD_ALPHA_FABULOUS = 0.08F;
    /**
     * Set once per frame by render; additive sprites, arcs and tracers write this as their alpha.
     */
    static float addAlpha;

    // stump slot for a break group: 0 and 1 legs, 2 torso, -1 none
    static int stumpIndex(int g) {
        return g == 0 ? 0
                : g == 1 ? 1
                : g == 2 ? 2 : -1;
    }

    // stump anchor {part, x, y, z, burn arg} for a break group; hip breaks
    // anchor on the leg part instead of the thigh
    static float[] stumpEnd(int g, boolean hip) {
        // Legs anchor on the leg part at height 4.5 for a hip break and on the thigh at 26.5
        // otherwise; the torso anchors at a fixed offset; any other group returns null. The fifth
        // value is passed to LexMechHeat40.burn as an int.
        if (g == 0 || g == 1) {
            int s = g == 0 ? 0 : 1;
            return hip
                    ? new float[]{LexMechGeo40.LEG[s], 0f, 4.5f, 0f, 3f}
                    : new float[]{LexMechGeo40.THIGH_P[s], 0f, 26.5f, 0f, 3f};
        }
        if (g == 2)
            return new float[]{LexMechGeo40.TORSO, -24.5f, -14.5f, -2f, 0f};
        return null;
    }

    // burn mark at the stump anchor
    static void stumpBurn(LexMech40 m, int g, boolean hip) {
        // Groups without a stump anchor get no burn mark.
        float[] e = stumpEnd(g, hip);
        if (e != null) LexMechHeat40.burn(m, (int) e[0], e[1], e[2], e[3], (int) e[4], 6f, 200);
    }

    // blowup: the mech is blown apart; its pieces are thrown out from the
    // blast centre and a large explosion is shown
    static void blowup(ClientLevel lvl, LexMechNet40.Fx f) {
        // blown is set before the pieces are thrown, so hidden() stops the mech itself from
        // drawing while the wreck pieces take its place.
        blowupsShown++;
        Vec3 c = new Vec3(f.x(), f.y(), f.z());
        if (lvl.m_6815_(f.entity()) instanceof LexMech40 m) {
            MechState s = state(m);
            LexMechAnim40.fill(s.pose, m, 1f);
            s.blown = true;
            // The waist piece is thrown with both arms and the pod left out of it; these are
            // thrown separately below when still visible.
            int[] g = {LexMechGeo40.ARM_R, LexMechGeo40.ARM_L, LexMechGeo40.POD};
            throwPiece(m, s, LexMechGeo40.WAIST, g, c, 0.14, 0.55, 0.09f);
            // The pelvis piece excludes the waist and both thighs, which are thrown as pieces of
            // their own.
            throwPiece(m, s, LexMechGeo40.PELVIS,
                    new int[]{LexMechGeo40.WAIST, LexMechGeo40.THIGH_P[0], LexMechGeo40.THIGH_P[1]},
                    c, 0.10, 0.30, 0.07f);
            // The visibility checks skip parts already gone from the pose, so a limb lost earlier
            // is not thrown a second time.
            for (int k = 0; k < 2; k++)
                if (s.pose.visible[LexMechGeo40.THIGH_P[k]])
                    throwPiece(m, s, LexMechGeo40.THIGH_P[k], NO_HIDE, c, 0.32, 0.45, 0.20f);
            if (s.pose.visible[LexMechGeo40.ARM_R])
                throwPiece(m, s, LexMechGeo40.ARM_R, NO_HIDE, c, 0.36, 0.55, 0.22f);
            if (s.pose.visible[LexMechGeo40.ARM_L])
                throwPiece(m, s, LexMechGeo40.ARM_L, NO_HIDE, c, 0.36, 0.55, 0.22f);
        }
        // Runs even when the entity is unknown, so the explosion still shows at the packet
        // position.
        bigBlast(lvl, c, f.a());
    }

    // thrown piece: horizontal launch away from the blast centre with a
    // randomised speed and upward kick
    static void throwPiece(LexMech40 m, MechState s, int root, int[] hide, Vec3 centre,
                           double horiz, double up, float spin) {
        // World position of the piece's root origin, taken from the pose filled by the caller.
        Vec3 p = LexMechAnim40.world(s.pose, m, 1f, root, 0, 0, 0);
        Vec3 d = new Vec3(p.f_82479_ - centre.f_82479_, 0, p.f_82481_ - centre.f_82481_);
        // A piece directly above or below the blast centre has no horizontal direction, so a
        // random compass direction is used.
        if (d.m_82556_() < 1e-3) {
            double a = RNG.m_188500_() * Math.PI * 2;
            d = new Vec3(Math.cos(a), 0, Math.sin(a));
        }
        d = d.m_82541_();
        // Speed factor 0.8..1.3 for the horizontal launch and 0.8..1.2 for the upward kick; an arm
        // (horiz 0.36) at factor 1.0 leaves at 0.36 blocks per tick.
        double k = 0.8 + RNG.m_188500_() * 0.5;
        Vec3 v = new Vec3(d.f_82479_ * horiz * k, up * (0.8 + RNG.m_188500_() * 0.4),
                d.f_82481_ * horiz * k);
        LexMechWreck41.spawn(m, s.pose, 1f, root, hide, v, spin,
                180f + RNG.m_188503_(60), 160f);
    }

    static void bigBlast(ClientLevel lvl, Vec3 c, float radius) {
        // Scales everything by radius / 8, clamped to 0.6..1.4: radius 4 gives 0.6, radius 8 gives
        // 1, and radius 16 gives 1.4.
        float s = Mth.m_14036_(radius / 8f, 0.6f, 1.4f);
        // Flags 0x0F turn on the ground ring and dust, debris, heavy smoke and the final sizes, so
        // this base blast alone is already the largest variant.
        blast(lvl, c.f_82479_, c.f_82480_, c.f_82481_, 1.4f * s, 0x0F);
        // extra core flash, fire, smoke, debris and arcs on top of the base blast
        sprite(STAR, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, 0, 0, 0,
                3f, 3.5f * s, 6f * s, 1f, 0.95f, 0.8f, 1f, 1f, 1f, 0f);
        for (int k = 0; k < 60; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, up = RNG.m_188500_();
            double sp = (0.08 + RNG.m_188500_() * 0.22) * s;
            fire(c.f_82479_ + (RNG.m_188500_() - 0.5) * 1.6, c.f_82480_ + RNG.m_188500_() * 1.2,
                    c.f_82481_ + (RNG.m_188500_() - 0.5) * 1.6,
                    Math.cos(a) * sp, sp * (0.6 + 1.3 * up), Math.sin(a) * sp,
                    16f + RNG.m_188503_(20), 1.2f * s, (2.4f + RNG.m_188501_() * 2f) * s, 1f);
        }
        for (int k = 0; k < 36; k++) {
            double a = RNG.m_188500_() * Math.PI * 2;
            double sp = (0.03 + RNG.m_188500_() * 0.07) * s;
            smoke(lvl, c.f_82479_ + (RNG.m_188500_() - 0.5) * 2.2,
                    c.f_82480_ + RNG.m_188500_() * 2.2, c.f_82481_ + (RNG.m_188500_() - 0.5) * 2.2,
                    Math.cos(a) * sp, 0.09 + RNG.m_188500_() * 0.11, Math.sin(a) * sp,
                    110f + RNG.m_188503_(90), 1.6f * s, (4f + RNG.m_188501_() * 2.5f) * s,
                    0.14f + RNG.m_188501_() * 0.10f, 0.85f);
        }
        for (int k = 0; k < 40; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.25 + RNG.m_188500_() * 0.6;
            debris(c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, Math.cos(a) * sp,
                    0.35 + RNG.m_188500_() * 0.8, Math.sin(a) * sp,
                    0.20f + RNG.m_188501_() * 0.45f, 70f + RNG.m_188503_(60), RNG.m_188501_() < 0.55f);
        }
        for (int k = 0; k < 4; k++) {
            Vec3 d = new Vec3(RNG.m_188500_() - 0.5, RNG.m_188500_() * 0.6, RNG.m_188500_() - 0.5);
            d = d.m_82556_() < 1e-4 ? new Vec3(0, 1, 0) : d.m_82541_();
            arc(c, c.m_82549_(d.m_82490_(1.2 + RNG.m_188500_())), 3f, 0.06f);
        }
        shakeAt(c.f_82479_, c.f_82480_, c.f_82481_, 5.0f, 80f);
    }

    // one pod tube cooking off: flash at its mouth, a short flame jet, a
    // burning fragment, sparks and smoke
    static void cookPop(ClientLevel lvl, LexMech40 m, MechState s, int tube) {
        cookPops++;
        // The mouth point sits 0.5 units forward of the tube position and the back point 6 units
        // behind it, so mouth minus back points out of the tube.
        float[] at = LexMechGeo40.TUBES_AT[tube];
        Vec3 mouth = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, at[0], at[1], at[2] - 0.5f);
        Vec3 back = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, at[0], at[1], at[2] + 6f);
        Vec3 dir = mouth.m_82546_(back);
        // Falls back to straight up if the two points coincide, so normalize never sees a zero
        // vector.
        dir = dir.m_82556_() < 1e-6 ? new Vec3(0, 1, 0) : dir.m_82541_();
        sprite(STAR, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, 0, 0,
                2.5f, 1.6f, 2.4f, 1f, 0.85f, 0.55f, 1f, 1f, 1f, 0f);
        sprite(GLOW, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0, 0, 0,
                5f, 3.5f, 1.4f, 1f, 0.6f, 0.25f, 0.95f, 1f, 1f, 0f);
        for (int k = 0; k < 6; k++) {       // short flame jet
            double sp = 0.15 + RNG.m_188500_() * 0.25;
            fire(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                    dir.f_82479_ * sp + (RNG.m_188500_() - 0.5) * 0.06, dir.f_82480_ * sp + 0.02,
                    dir.f_82481_ * sp + (RNG.m_188500_() - 0.5) * 0.06,
                    6f + RNG.m_188503_(6), 0.4f, 1.3f, 1f);
        }
        Vec3 v = dir.m_82490_(0.35 + RNG.m_188500_() * 0.3)
                .m_82520_((RNG.m_188500_() - 0.5) * 0.3, 0.3 + RNG.m_188500_() * 0.35,
                        (RNG.m_188500_() - 0.5) * 0.3);
        debris(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_,
                0.10f + RNG.m_188501_() * 0.08f, 40f + RNG.m_188503_(30), true);
        for (int k = 0; k < 10; k++) {      // hot sparks out of the tube
            spark(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_,
                    dir.f_82479_ * 0.3 + (RNG.m_188500_() - 0.5) * 0.4, 0.1 + RNG.m_188500_() * 0.3,
                    dir.f_82481_ * 0.3 + (RNG.m_188500_() - 0.5) * 0.4,
                    6f + RNG.m_188503_(8), 0.06f, 0.9f);
        }
        smoke(lvl, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, dir.f_82479_ * 0.04, 0.06,
                dir.f_82481_ * 0.04, 40f + RNG.m_188503_(30), 0.6f, 2.4f, 0.20f, 0.7f);  // dark smoke
        shakeAt(mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 0.45f, 26f);
    }

    // shot: muzzle flash at the barrel tip, recoil, and a tracer travelling
    // to the hit point
    static void shot(ClientLevel lvl, LexMechNet40.Fx f) {
        // The packet entity is the shooter and x/y/z the reported muzzle. For kinds 2 and 3 the
        // hit body comes from the packet seed, and the end point is worked out relative to that
        // body.
        Entity e = lvl.m_6815_(f.entity());
        double mx = f.x(), my = f.y(), mz = f.z();
        int kind = f.b();
        int anchor = -1;
        double ex = f.x2(), ey = f.y2(), ez = f.z2();
        if (kind == 2 || kind == 3) {
            Entity body = lvl.m_6815_(f.seed());    // the seed carries the hit entity id
            // For a glance, a holds part * 8 + face, so >> 3 gives the part; for example 27 gives
            // part 3. The hit point is part-local and tracks the body's current pose.
            if (kind == 3 && body instanceof LivingEntity le) {
                anchor = body.m_19879_();   // hit point on the body's part surface
                Vec3 p = LexMechHeroBody40.toWorld(le, (int) f.a() >> 3, f.x2(), f.y2(), f.z2());
                ex = p.f_82479_; ey = p.f_82480_; ez = p.f_82481_;
            } else if (kind == 2 && body != null) {
                anchor = body.m_19879_();
                ex += body.m_20185_(); ey += body.m_20186_(); ez += body.m_20189_();  // body-relative
            } else {                             // body unknown: shoot along the look direction
                Vec3 look = e != null ? e.m_20154_() : new Vec3(0, 0, 1);
                ex = mx + look.f_82479_ * 40; ey = my + look.f_82480_ * 40; ez = mz + look.f_82481_ * 40;
                kind = 0;
            }
        }
        Vec3 dir = new Vec3(ex - mx, ey - my, ez - mz);
        // A zero-length direction falls back to +z so the muzzle flash still has an orientation.
        dir = dir.m_82556_() < 1e-6 ? new Vec3(0, 0, 1) : dir.m_82541_();
        // A mech shooter records its recoil tick. The flash moves to the posed barrel tip when
        // that lies within 3 blocks (squared distance 9) of the reported muzzle, which keeps a
        // far-off pose from dragging the flash away.
        if (e instanceof LexMech40 m) {
            m.recoilAt = m.f_19797_;
            MechState s = state(m);
            LexMechAnim40.fill(s.pose, m, 1f);
            Vec3 muzzle = LexMechAnim40.world(s.pose, m, 1f,
                    LexMechGeo40.BARREL, LexMechGeo40.MUZZLE[0], LexMechGeo40.MUZZLE[1], LexMechGeo40.MUZZLE[2]);
            if (muzzle.m_82531_(mx, my, mz) < 9.0) { mx = muzzle.f_82479_; my = muzzle.f_82480_; mz = muzzle.f_82481_; }
        }
        // muzzle flash: hot star + warm glow + side flares
        int st = sprite(STAR, mx + dir.f_82479_ * 0.5, my + dir.f_82480_ * 0.5, mz + dir.f_82481_ * 0.5,
                0, 0, 0, 2.2f, 2.6f, 3.4f, 1f, 0.85f, 0.55f, 1f, 1f, 1f, 0f);
        sprite(GLOW, mx, my, mz, 0, 0, 0, 3f, 4.5f, 2f, 1f, 0.6f, 0.25f, 0.9f, 1f, 1f, 0f);
        // The side vector is the cross of the shot direction with world up; it is near zero when
        // firing straight up or down, and the side flares are then skipped.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() > 1e-4) {
            side = side.m_82541_();
            for (int k = -1; k <= 1; k += 2)
                fire(mx + dir.f_82479_ * 0.2, my, mz + dir.f_82481_ * 0.2,
                        side.f_82479_ * 0.35 * k + dir.f_82479_ * 0.1, 0.02,
                        side.f_82481_ * 0.35 * k + dir.f_82481_ * 0.1, 3f, 0.5f, 1.1f, 0.9f);
        }
        // small forward muzzle puffs
        for (int k = 0; k < 3; k++)
            smoke(lvl, mx + dir.f_82479_ * 0.6, my, mz + dir.f_82481_ * 0.6,
                    dir.f_82479_ * 0.08 + (RNG.m_188500_() - 0.5) * 0.04, 0.02 + RNG.m_188500_() * 0.02,
                    dir.f_82481_ * 0.08 + (RNG.m_188500_() - 0.5) * 0.04, 28f + RNG.m_188503_(20),
                    0.6f, 2.4f, 0.62f, 0.5f);
        if (st >= 0) ROT[st] = RNG.m_188501_() * 6.28f;
        // Only body glances (kind 3) are glancing shots; an unknown body has already become kind 0
        // above.
        boolean glance = kind == 3;
        // The tracer moves 7 blocks per tick with a 0.16 side offset; a 35-block shot arrives on
        // its fifth tick.
        int t = tracer(mx, my, mz, ex, ey, ez, kind, f.a(),
                f.dx(), f.dy(), f.dz(), 7f, 0.16f, glance);
        // Anchored tracers store the packet offset so that on arrival tick places the hit against
        // the body's position at that moment.
        if (t >= 0 && anchor >= 0) {    // anchor the hit point to the body
            TANCHOR[t] = anchor;
            TOX[t] = f.x2(); TOY[t] = f.y2(); TOZ[t] = f.z2();
        } else if (t < 0 && glance && lvl.m_6815_(anchor) instanceof LivingEntity le) {
            // no tracer was made, so show the glance at once
            ricochet(le, (int) f.a(), f.x2(), f.y2(), f.z2(), f.dx(), f.dy(), f.dz());
        }
        // A light shake within 14 blocks of the muzzle.
        shakeAt(mx, my, mz, 0.18f, 14f);
    }

    // ==================== impacts ====================

    // Glancing hit on a body part: a small flash just off the struck face
    // (partFace = part * 8 + face) and a fan of short sparks along the face,
    // both scaled with distance to the camera.
    static void ricochet(LivingEntity body, int partFace, float right, float up, float forward,
                         float rx, float ry, float rz) {
        // Splits the packed value: 27 gives part 3 and face 3.
        int part = partFace >> 3, face = partFace & 7;
        Vec3 p = LexMechHeroBody40.toWorld(body, part, right, up, forward);
        Vec3 n = LexMechHeroBody40.normalToWorld(body, part, face);
        // The render camera's position, not the player's, so sizes fit what is actually on screen.
        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        double d = cam.m_82554_(p);          // camera distance scales flash and sparks
        // lift the point slightly off the surface
        double x = p.f_82479_ + n.f_82479_ * 0.06, y = p.f_82480_ + n.f_82480_ * 0.06,
                z = p.f_82481_ + n.f_82481_ * 0.06;
        // The flash grows with distance, 0.10 + 0.012 * d clamped to 0.12..0.55: 10 blocks gives
        // 0.22, and anything past about 37.5 blocks stays at 0.55.
        float flash = (float) Mth.m_14008_(0.10 + 0.012 * d, 0.12, 0.55);
        ricochetBursts++;
        lastRicochetX = x; lastRicochetY = y; lastRicochetZ = z;
        lastRicochetPart = part; lastRicochetSize = flash;
        sprite(STAR, x, y, z, 0, 0, 0, 3f, flash * 1.25f, flash * 0.8f,
                1f, 0.97f, 0.86f, 1f, 1f, 1f, 0f);
        sprite(GLOW, x, y, z, 0, 0, 0, 3f, flash * 2.4f, flash * 1.4f,
                1f, 0.78f, 0.42f, 0.8f, 1f, 1f, 0f);
        // sparks fan out in the face's tangent plane, kicked out along the
        // normal and nudged along the incoming direction
        Vec3 r = new Vec3(rx, ry, rz);
        // Tangent basis for the struck face: crossing the normal with world up fails for
        // near-vertical normals, so the x axis is used for those; t2 is perpendicular to both.
        Vec3 t1 = n.m_82537_(Math.abs(n.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).m_82541_();
        Vec3 t2 = n.m_82537_(t1);
        // Spark width also grows with distance, clamped to 0.025..0.16; 10 blocks gives 0.065.
        float w = (float) Mth.m_14008_(0.020 + 0.0045 * d, 0.025, 0.16);
        // Spark speed factor runs from 0.6 up, stopping at 1.2 for distances of 30 blocks and
        // more.
        double k = 0.60 + 0.02 * Math.min(d, 30.0);
        // Five to seven sparks per glance.
        int sparks = 5 + RNG.m_188503_(3);
        double th0 = RNG.m_188500_() * Math.PI * 2;
        for (int i = 0; i < sparks; i++) {
            // The sparks are spaced evenly around a random start angle, each with up to ±0.35
            // radians of jitter, so the fan stays even but not regular.
            double th = th0 + Math.PI * 2 * i / sparks + (RNG.m_188500_() - 0.5) * 0.7;
            Vec3 v = t1.m_82490_(Math.cos(th)).m_82549_(t2.m_82490_(Math.sin(th)))
                    .m_82549_(n.m_82490_(0.25 + RNG.m_188500_() * 0.3))
                    .m_82549_(r.m_82490_(0.20)).m_82541_();
            // Final speed is 0.12..0.22 times k; at 10 blocks k is 0.8, giving 0.096..0.176 blocks
            // per tick.
            double s = (0.12 + RNG.m_188500_() * 0.10) * k;
            float heat = 0.75f + RNG.m_188501_() * 0.25f;
            int si = sprite(SPARK, x, y, z, v.f_82479_ * s, v.f_82480_ * s, v.f_82481_ * s,
                    2f + RNG.m_188503_(3), w, w * 0.6f, 1f, 0.55f + 0.4f * heat,
                    0.18f + 0.5f * heat * heat, 1f, 1f, 0.86f, 0.008f);
            if (si >= 0) STREAK[si] = 1.4f;     // short streaks
        }
    }

    static void impact(double x, double y, double z, int kind, float extra,
                       float rx, float ry, float rz, boolean glance) {
        // Called on tracer arrival and for tracers too short to fly; nothing shows without a
        // client level.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = mc.f_91073_;
        if (lvl == null) return;
        if (kind == 3) return;   // body glances are shown by ricochet()
        if (kind == 0) {         // miss: at most a glancing spark
            if (glance) spark(x, y, z, rx * 0.1, 0.05, rz * 0.1, 5f, 0.06f, 0.5f);
            return;
        }
        // warm core flash
        sprite(GLOW, x, y, z, 0, 0, 0, 4f, 3f, 1f, 1f, 0.6f, 0.25f, 0.95f, 1f, 1f, 0f);
        fire(x, y + 0.1, z, 0, 0.04, 0, 7f, 0.6f, 1.6f, 0.9f);
        for (int k = 0; k < 8; k++)
            spark(x, y, z, (RNG.m_188500_() - 0.5) * 0.6, RNG.m_188500_() * 0.45, (RNG.m_188500_() - 0.5) * 0.6,
                    6f + RNG.m_188503_(8), 0.06f, 0.4f);
        for (int k = 0; k < 2; k++)
            smoke(lvl, x, y + 0.2, z, (RNG.m_188500_() - 0.5) * 0.05, 0.04 + RNG.m_188500_() * 0.03,
                    (RNG.m_188500_() - 0.5) * 0.05, 22f + RNG.m_188503_(14), 0.5f, 1.6f, 0.55f, 0.5f);
        // Block dust only for terrain hits; extra holds the state id, and states the ground
        // searches treat as empty give no particles.
        if (kind == 1) {          // terrain hit: block particles of the struck block
            BlockState st = Block.m_49803_((int) extra);
            if (!st.m_60795_()) {
                BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, st);
                for (int k = 0; k < 10; k++)
                    lvl.m_7106_(opt, x, y, z, (RNG.m_188500_() - 0.5) * 0.5, RNG.m_188500_() * 0.5, (RNG.m_188500_() - 0.5) * 0.5);
            }
        }
        lvl.m_7785_(x, y, z, SoundEvents.f_11913_, SoundSource.HOSTILE, 0.35f, 1.7f + RNG.m_188501_() * 0.3f, false);
    }

    // ==================== explosions ====================

    // blast: flash, fire, smoke, sparks, and optionally ground ring/dust and debris.
    // flags: 1 ground ring + dust, 2 debris, 4 heavy smoke, 8 final (bigger
    //        everything), 16 small (no vanilla explosion particle)
    static void blast(ClientLevel lvl, double x, double y, double z, float size, int flags) {
        // Sizes under 0.4 are raised to 0.4, so every count and scale below has a floor.
        blastsShown++;
        boolean fin = (flags & 8) != 0, small = (flags & 16) != 0;
        float s = Math.max(0.4f, size);
        sprite(FLASH, x, y, z, 0, 0, 0, 3f + s, 5f * s, 9f * s, 1f, 0.95f, 0.8f, 1f, 1f, 1f, 0f);
        sprite(GLOW, x, y, z, 0, 0, 0, 6f + 2f * s, 9f * s, 3f * s, 1f, 0.55f, 0.2f, 0.9f, 1f, 1f, 0f);
        // For example size 1 gives 10 fire puffs; the final flag adds 18, making 28.
        int fires = (int) (10f * s + (fin ? 18 : 0));
        for (int k = 0; k < fires; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, up = RNG.m_188500_();
            // Speed grows with the square root of the size, so a blast four times larger throws
            // its fire only twice as fast.
            double sp = (0.08 + RNG.m_188500_() * 0.22) * Math.sqrt(s);
            fire(x + (RNG.m_188500_() - 0.5) * 0.6 * s, y + (RNG.m_188500_() - 0.3) * 0.5 * s,
                    z + (RNG.m_188500_() - 0.5) * 0.6 * s,
                    Math.cos(a) * sp, sp * (0.4 + up), Math.sin(a) * sp,
                    9f + RNG.m_188503_(10) + (fin ? 10 : 0), 0.9f * s, (2.2f + RNG.m_188501_() * 1.2f) * s, 1f);
        }
        // light grey puffs for plain blasts, a dense column otherwise
        boolean missile = (flags & 0x0C) == 0;
        if (missile) {
            missileSmokeBlasts++;
            for (int k = 0; k < 6; k++) {
                double a = RNG.m_188500_() * Math.PI * 2, sp = 0.05 + RNG.m_188500_() * 0.09;
                smoke(lvl, x + (RNG.m_188500_() - 0.5) * 0.8, y + 0.5 + RNG.m_188500_() * 0.8,
                        z + (RNG.m_188500_() - 0.5) * 0.8, Math.cos(a) * sp,
                        0.08 + RNG.m_188500_() * 0.07, Math.sin(a) * sp,
                        20f + RNG.m_188503_(18), 0.9f, 2.2f + RNG.m_188501_() * 0.9f,
                        0.34f + RNG.m_188501_() * 0.14f, 0.42f);
            }
        } else {
            // Dense smoke count: size 1 gives 14, and bigBlast at s 1.4 passes size 1.96, giving
            // 27 + 26 = 53.
            int smokes = (int) (14f * s + (fin ? 26 : 0));
            for (int k = 0; k < smokes; k++) {
                double a = RNG.m_188500_() * Math.PI * 2;
                double sp = (0.04 + RNG.m_188500_() * 0.12) * Math.sqrt(s);
                smoke(lvl, x + (RNG.m_188500_() - 0.5) * s, y + RNG.m_188500_() * 0.6 * s,
                        z + (RNG.m_188500_() - 0.5) * s, Math.cos(a) * sp,
                        0.04 + RNG.m_188500_() * 0.08 + (fin ? 0.06 : 0), Math.sin(a) * sp,
                        50f + RNG.m_188503_(50) + (fin ? 90 : 0), 1.2f * s, (3.6f + RNG.m_188501_() * 2f) * s,
                        0.28f + RNG.m_188501_() * 0.20f, 0.80f);
            }
        }
        // hot sparks thrown outward
        int sparks = (int) (18f * s + (fin ? 30 : 0));
        // Size 1 gives 18 sparks; bigBlast at s 1.4 passes size 1.96, giving 35 + 30 = 65.
        for (int k = 0; k < sparks; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.25 + RNG.m_188500_() * 0.55;
            spark(x, y, z, Math.cos(a) * sp, 0.20 + RNG.m_188500_() * 0.6, Math.sin(a) * sp,
                    14f + RNG.m_188503_(18), 0.09f, RNG.m_188501_());
        }
        // The final flag shows the vanilla explosion particle even when small is also set.
        if (!small || fin) lvl.m_7106_(ParticleTypes.f_123813_, x, y, z, 0, 0, 0);
        if ((flags & 1) != 0) {
            // find the ground up to four blocks below
            BlockPos below = BlockPos.m_274561_(x, y - 0.5, z);
            double dy = y;
            // Starts half a block below the centre and steps down at most three more blocks while
            // the block is empty, so at most four positions are tried; if all are empty, no ring
            // or dust appears.
            for (int d = 0; d < 3 && lvl.m_8055_(below).m_60795_(); d++, below = below.m_7495_()) {}
            BlockState ground = lvl.m_8055_(below);
            // ground rings just above the block top
            if (!ground.m_60795_()) {
                // One block above the found block's base, plus 0.02, so the ring lies just over
                // its top face.
                dy = below.m_123342_() + 1.02;
                // The ring grows to 5.5 * s over 11 + 3s ticks; the final flag adds a second,
                // wider and slower ring.
                ring(x, dy, z, 5.5f * s, 11f + 3f * s, 1f, 0.75f, 0.5f, 0.85f);
                if (fin) ring(x, dy + 0.05, z, 11f, 22f, 0.85f, 0.80f, 0.70f, 0.6f);
                BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
                // The bound is a float, so size 0.9 gives k = 0..16, which is 17 particles.
                for (int k = 0; k < 18f * s; k++) {
                    double a = RNG.m_188500_() * Math.PI * 2, sp = 0.2 + RNG.m_188500_() * 0.4;
                    lvl.m_7106_(opt, x, dy, z, Math.cos(a) * sp, 0.25 + RNG.m_188500_() * 0.5, Math.sin(a) * sp);
                }
                // ground dust kicked up by the blast
                if (missile) dustRing(lvl, x, dy, z, ground, 2.4f, 6, 16f, 0.4f);
                else dustRing(lvl, x, dy, z, ground, 3.0f * s, (int) (10f * s));
            }
        }
        if ((flags & 2) != 0) {
            // Final blasts throw 34 larger chunks, half of them burning; others throw 5 small
            // chunks that never burn.
            int chunks = fin ? 34 : 5;
            for (int k = 0; k < chunks; k++) {
                double a = RNG.m_188500_() * Math.PI * 2, sp = (fin ? 0.25 : 0.15) + RNG.m_188500_() * (fin ? 0.5 : 0.25);
                debris(x, y + 0.3, z, Math.cos(a) * sp, 0.35 + RNG.m_188500_() * (fin ? 0.7 : 0.35),
                        Math.sin(a) * sp, fin ? 0.25f + RNG.m_188501_() * 0.45f : 0.12f + RNG.m_188501_() * 0.15f,
                        60f + RNG.m_188503_(60), fin && RNG.m_188501_() < 0.5f);
            }
        }
        // Final blasts shake hard out to 64 blocks; others scale the shake with size out to 36
        // blocks.
        shakeAt(x, y, z, fin ? 4.0f : 1.4f * s, fin ? 64f : 36f);
    }

    // dust ring: n dust sprites spreading outward in a circle, tinted by the
    // ground block's map colour and the local light
    static void dustRing(ClientLevel lvl, double x, double y, double z, BlockState ground,
                         float radius, int n) {
        // Default life of 30 ticks and alpha of 0.55.
        dustRing(lvl, x, y, z, ground, radius, n, 30f, 0.55f);
    }

    static void dustRing(ClientLevel lvl, double x, double y, double z, BlockState ground,
                         float radius, int n, float life, float alpha) {
        // The colour is read at the block under the given height.
        int col = ground.m_284242_(lvl, BlockPos.m_274561_(x, y - 1, z)).f_283871_;   // map colour
        // Unpacks the 0xRRGGBB colour; 0x7F7F7F gives about 0.498 per channel.
        float r = ((col >> 16) & 255) / 255f, g = ((col >> 8) & 255) / 255f, b = (col & 255) / 255f;
        float l = light(lvl, x, y + 0.5, z);                  // sampled once for the whole ring
        for (int k = 0; k < n; k++) {
            // Angles are spaced evenly around the circle with up to 0.3 radians of jitter; n = 6
            // puts them about 60 degrees apart.
            double a = Math.PI * 2 * k / n + RNG.m_188500_() * 0.3;
            double sp = 0.12 + RNG.m_188500_() * 0.12;
            // Colour is biased toward grey-white, (0.55 + 0.45 * channel) * light, so a black
            // block in full light still gives 0.55. Life varies from life to 1.8 * life, and the
            // sprite grows from 35% to 90% of the radius.
            int i = sprite(DUST, x + Math.cos(a) * 0.4, y + 0.15, z + Math.sin(a) * 0.4,
                    Math.cos(a) * sp, 0.015 + RNG.m_188500_() * 0.02, Math.sin(a) * sp,
                    life + RNG.m_188503_((int) (life * 0.8f) + 1), radius * 0.35f,
                    radius * 0.9f, (0.55f + r * 0.45f) * l, (0.52f + g * 0.45f) * l, (0.48f + b * 0.45f) * l,
                    alpha, 0f, 0.9f, 0f);
            // A 2-tick fade-in, so dust does not appear at full alpha on the spawn frame.
            if (i >= 0) FADE_IN[i] = 2f;
        }
    }

    // smash: ground ring, block particles and dust; b == 1 is a landing,
    // b == 2 a stomp, anything else a full smash with flash and sparks
    static void smash(ClientLevel lvl, LexMechNet40.Fx f) {
        // b selects the variant; a (read below) is the radius.
        boolean landing = f.b() == 1;
        double x = f.x(), y = f.y(), z = f.z();
        BlockPos below = BlockPos.m_274561_(x, y - 0.3, z);
        BlockState ground = lvl.m_8055_(below);
        // If the block just under the impact is empty, the one below it is used, so impacts on a
        // slab edge or short drop still find ground.
        if (ground.m_60795_()) ground = lvl.m_8055_(below.m_7495_());
        float rad = f.a();
        // The stomp branch returns early and does not raise smashesShown.
        if (f.b() == 2) {
            // stomp: ring, block particles, dust and a few chunks
            ring(x, y + 0.04, z, rad + 0.8f, 11f, 0.95f, 0.85f, 0.70f, 0.8f);
            if (!ground.m_60795_()) {
                BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
                for (int k = 0; k < 28; k++) {
                    double a = RNG.m_188500_() * Math.PI * 2, sp = 0.15 + RNG.m_188500_() * 0.4;
                    lvl.m_7106_(opt, x + Math.cos(a) * 0.6, y + 0.1, z + Math.sin(a) * 0.6,
                            Math.cos(a) * sp, 0.25 + RNG.m_188500_() * 0.5, Math.sin(a) * sp);
                }
                dustRing(lvl, x, y, z, ground, rad, 18);
            }
            for (int k = 0; k < 3; k++)
                debris(x, y + 0.2, z, (RNG.m_188500_() - 0.5) * 0.4, 0.35 + RNG.m_188500_() * 0.3,
                        (RNG.m_188500_() - 0.5) * 0.4, 0.12f, 40f, false);
            shakeAt(x, y, z, 2.2f, 32f);
            return;
        }
        smashesShown++;
        // Landings get a shorter, fainter ring (9 ticks, alpha 0.55); full smashes get 12 ticks at
        // 0.9.
        ring(x, y + 0.04, z, rad + 1f, landing ? 9f : 12f, 0.95f, 0.85f, 0.70f, landing ? 0.55f : 0.9f);
        if (!ground.m_60795_()) {
            BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            for (int k = 0; k < (landing ? 16 : 34); k++) {
                double a = RNG.m_188500_() * Math.PI * 2, sp = 0.15 + RNG.m_188500_() * 0.45;
                lvl.m_7106_(opt, x + Math.cos(a) * 0.5, y + 0.1, z + Math.sin(a) * 0.5,
                        Math.cos(a) * sp, 0.2 + RNG.m_188500_() * 0.55, Math.sin(a) * sp);
            }
            dustRing(lvl, x, y, z, ground, rad, landing ? 12 : 22);
        }
        if (!landing) {
            sprite(GLOW, x, y + 0.3, z, 0, 0, 0, 4f, 4f, 1f, 1f, 0.8f, 0.6f, 0.6f, 1f, 1f, 0f);
            for (int k = 0; k < 14; k++)
                spark(x, y + 0.2, z, (RNG.m_188500_() - 0.5) * 0.8, 0.2 + RNG.m_188500_() * 0.5,
                        (RNG.m_188500_() - 0.5) * 0.8, 10f + RNG.m_188503_(10), 0.08f, 0.5f);
            for (int k = 0; k < 4; k++)
                debris(x, y + 0.2, z, (RNG.m_188500_() - 0.5) * 0.4, 0.4 + RNG.m_188500_() * 0.3,
                        (RNG.m_188500_() - 0.5) * 0.4, 0.12f, 40f, false);
        }
        shakeAt(x, y, z, landing ? 1.6f : 2.6f, landing ? 30f : 34f);
    }

    // launch: flash at the tube, backblast smoke and forward sparks
    static void launch(ClientLevel lvl, LexMechNet40.Fx f) {
        launchesShown++;
        double x = f.x(), y = f.y(), z = f.z();
        Vec3 dir = new Vec3(f.x2(), f.y2(), f.z2());
        // x2/y2/z2 give the launch direction; the packet's dx/dy/dz are negated to point the
        // backblast the other way.
        Vec3 back = new Vec3(f.dx(), f.dy(), f.dz()).m_82490_(-1);   // exhaust direction
        sprite(STAR, x, y, z, 0, 0, 0, 2.5f, 1.6f, 2.2f, 1f, 0.8f, 0.45f, 1f, 1f, 1f, 0f);
        sprite(GLOW, x, y, z, 0, 0, 0, 4f, 3.2f, 1.5f, 1f, 0.6f, 0.25f, 0.9f, 1f, 1f, 0f);
        for (int k = 0; k < 7; k++) {                 // backblast smoke
            Vec3 v = back.m_82490_(0.08 + RNG.m_188500_() * 0.1)
                    .m_82520_((RNG.m_188500_() - 0.5) * 0.08, RNG.m_188500_() * 0.05, (RNG.m_188500_() - 0.5) * 0.08);
            smoke(lvl, x, y, z, v.f_82479_, v.f_82480_, v.f_82481_, 40f + RNG.m_188503_(30),
                    0.6f, 2.6f, 0.78f, 0.6f);
        }
        for (int k = 0; k < 6; k++) {                 // sparks along the launch direction
            Vec3 v = dir.m_82490_(0.10 + RNG.m_188500_() * 0.2)
                    .m_82520_((RNG.m_188500_() - 0.5) * 0.2, (RNG.m_188500_() - 0.5) * 0.2, (RNG.m_188500_() - 0.5) * 0.2);
            spark(x, y, z, v.f_82479_, v.f_82480_, v.f_82481_, 6f + RNG.m_188503_(6), 0.06f, 0.7f);
        }
        shakeAt(x, y, z, 0.3f, 16f);
    }

    // ==================== per-mech client tick ====================

    static void mechTick(LexMech40 m) {
        MechState s = state(m);
        // The previous value is stored before easing so podOpen can interpolate across this tick.
        s.podPrev = s.pod;
        float target = m.podOpen() ? 1f : 0f;
        // Moves 16% of the remaining distance per tick: from closed, 0.16, then about 0.294, then
        // 0.407.
        s.pod += (target - s.pod) * 0.16f;     // eased pod opening
        // Snaps within 0.002 of the target, so the pod settles at exactly 0 or 1 instead of
        // creeping forever.
        if (Math.abs(target - s.pod) < 2e-3f) s.pod = target;

        ClientLevel lvl = (ClientLevel) m.m_9236_();
        // servo sound on fast head turns
        float head = m.f_20885_;
        // Head-yaw change since the last tick, wrapped so crossing ±180 degrees is not read as a
        // full turn.
        float d = Float.isNaN(s.lastHead) ? 0f : Math.abs(Mth.m_14177_(head - s.lastHead));
        s.lastHead = head;
        if (s.servoCooldown > 0) s.servoCooldown--;
        else if (d > 2.4f && !m.m_21224_()) {
            lvl.m_7785_(m.m_20185_(), m.m_20186_() + 4.5, m.m_20189_(), LexMechRegistry40.JOINT,
                    SoundSource.HOSTILE, 0.6f, 0.9f + RNG.m_188501_() * 0.2f, false);
            jointSounds++;
            s.servoCooldown = 26;
        }

        // Health fraction; a mech with zero or negative max health counts as full, so no damage
        // effects start.
        float hp = m.m_21233_() <= 0 ? 1f : m.m_21223_() / m.m_21233_();
        boolean dying = m.m_21224_();
        // exhaust smoke from two vents on the torso, more often when alert
        if (!dying && m.f_19797_ % (m.alert() ? 3 : 6) == 0) {
            // Posed once for both vents, since both positions come from the same pose.
            LexMechAnim40.fill(s.pose, m, 1f);
            for (int k = 0; k < 2; k++) {
                Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO,
                        k == 0 ? -9.5f : 9.5f, -27.5f, 19.5f);
                smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_,
                        (RNG.m_188500_() - 0.5) * 0.01, 0.05 + RNG.m_188500_() * 0.03,
                        (RNG.m_188500_() - 0.5) * 0.01, 30f + RNG.m_188503_(20), 0.25f,
                        1.1f, m.alert() ? 0.5f : 0.7f, 0.32f);
            }
        }
        // sparks at a random torso spot on the tick the server flagged
        if (m.sparkAt == m.f_19797_) {
            LexMechAnim40.fill(s.pose, m, 1f);
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO,
                    (RNG.m_188501_() - 0.5f) * 40f, -6f - RNG.m_188501_() * 16f,
                    -17f + RNG.m_188501_() * 6f);
            for (int k = 0; k < 5; k++)
                spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.4,
                        0.1 + RNG.m_188500_() * 0.3, (RNG.m_188500_() - 0.5) * 0.4,
                        8f + RNG.m_188503_(8), 0.06f, 0.6f);
        }
        // damage detail: denser and darker as health drops, flames when nearly dead
        if (hp < 0.75f || dying) {
            // Emission interval: every tick while dying, 2 below 25% health, 4 below 50%, else 9.
            // At 40% health a puff spot is chosen every 4th tick.
            int every = dying ? 1 : hp < 0.25f ? 2 : hp < 0.5f ? 4 : 9;
            if (++s.emit >= every) {
                s.emit = 0;
                LexMechAnim40.fill(s.pose, m, 1f);
                // One of five spots: two on the torso, the right arm, the pod, or a random thigh.
                int spot = RNG.m_188503_(5);
                Vec3 at = spot == 0 ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, -10f, -26f, 9f)
                        : spot == 1 ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ARM_R, 0f, -4f, 0f)
                        : spot == 2 ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, 14f, -10f, -12f)
                        : spot == 3 ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, 0f, -6f, 4f)
                        : LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.THIGH_P[RNG.m_188503_(2)], 0f, 6f, 0f);
                // The health test always holds inside this block, so in practice sparks come with
                // a 60% chance while dying and 45% otherwise.
                if ((hp < 0.75f || dying) && RNG.m_188501_() < (dying ? 0.6f : 0.45f))
                    for (int k = 0; k < 3; k++)   // sparking
                        spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.35,
                                0.05 + RNG.m_188500_() * 0.25, (RNG.m_188500_() - 0.5) * 0.35,
                                7f + RNG.m_188503_(8), 0.05f, 0.8f);
                // Smoke is darker below 25% health or while dying (grey 0.12) and lighter between
                // 25% and 50% (0.35).
                if (hp < 0.5f || dying) {          // darkening smoke, long-lived
                    float grey = hp < 0.25f || dying ? 0.12f : 0.35f;
                    smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.02,
                            0.06 + RNG.m_188500_() * 0.05, (RNG.m_188500_() - 0.5) * 0.02,
                            60f + RNG.m_188503_(50), 0.8f, 3.2f, grey, 0.7f);
                }
                // Open flames only below 25% health and only while still alive; the dying stage
                // uses its own collapse effects.
                if (hp < 0.25f && !dying)          // open flames
                    fire(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.03,
                            0.05 + RNG.m_188500_() * 0.04, (RNG.m_188500_() - 0.5) * 0.03,
                            8f + RNG.m_188503_(6), 0.5f, 1.2f, 0.9f);
            }
        }

        // deathSeen only ever goes from 0 to 1.
        if (dying && s.deathSeen == 0) s.deathSeen = 1;

        // drop local break bits once the synced mask has them
        s.localBroken &= ~m.broken();

        // Strain, stump, fallen and cookoff effects stop once the mech is dying; the collapse
        // sequences below take over.
        if (!dying) {
            buildUp(m, s, lvl);
            stumps(m, s, lvl);
            fallenTick(m, s, lvl);
            cookoff(m, s, lvl);
        }

        // The warning repeats every 100 ticks at 25% health or less. The timer resets only when
        // health climbs above 30%, so health between 25% and 30% neither replays nor resets it.
        if (!dying && hp <= 0.25f) {
            if (m.f_19797_ >= s.nextWarning) {
                s.warning = LexMechSounds40.warning(m);
                s.nextWarning = m.f_19797_ + 100;
            }
        } else if (hp > 0.3f) s.nextWarning = 0;

        // Blown-apart mechs stage nothing further; otherwise the fallen or standing collapse
        // sequence runs from the death time.
        if (dying) {
            if (hidden(m)) blownHidden++;      // blown apart: nothing left to stage
            else if (m.fallen()) collapseFallenTick(m, s, lvl);
            else collapseTick(m, s, lvl);
        }
    }

    // Part strain build-up: as a part's dwell progress approaches breaking,
    // sparks, smoke, arcs and one-shot strain sounds at its hottest spot
    // (or its joint when no hot spot is known).
    static void buildUp(LexMech40 m, MechState s, ClientLevel lvl) {
        // Local breaks count as broken here too, so a part broken a moment ago stops its strain
        // effects before the server mask arrives.
        int mask = m.broken() | s.localBroken;
        // The pose is filled lazily, at most once per call, and only when a group has no hot spot
        // and needs its joint position.
        boolean posed = false;
        for (int g = 0; g < 4; g++) {
            float d = m.dwellProgress(g);
            // Below 50% dwell both sound bits for the group clear, so the groan (above 80%) and
            // hiss (above 92%) can play again on the next build-up.
            if (d < 0.5f) s.strain &= ~(1 << g | 16 << g);  // relaxed: sounds may play again
            // No effects below 55% dwell or for a part already broken.
            if (d < 0.55f || LexMechParts41.broken(mask, g)) continue;
            Vec3 at = LexMechHeat40.hottest(m, g);
            if (at == null) {
                if (!posed) { LexMechAnim40.fill(s.pose, m, 1f); posed = true; }
                float[] j = LexMechParts41.joint(g, false);
                at = LexMechAnim40.world(s.pose, m, 1f, (int) j[0], j[1], j[2], j[3]);
            }
            // Example: dwell 0.775 gives k = 0.5.
            float k = (d - 0.55f) / 0.45f;         // 0 at onset, 1 at breaking
            // The chance of sparking rises from 20% to 80% with k, and the spark count is 1 +
            // floor(3k): k 0.5 gives 2 sparks on 50% of ticks.
            if (RNG.m_188501_() < 0.2f + 0.6f * k) {
                int n = 1 + (int) (3 * k);
                for (int i = 0; i < n; i++)
                    spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.4,
                            0.05 + RNG.m_188500_() * 0.3, (RNG.m_188500_() - 0.5) * 0.4,
                            5f + RNG.m_188503_(8), 0.05f, 0.95f);
                buildUpSparks += n;
            }
            // Smoke every 4th tick, or every 2nd once k passes 0.6 (dwell above 0.82); size and
            // alpha grow with k.
            if (m.f_19797_ % (k > 0.6f ? 2 : 4) == 0)
                smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.02,
                        0.05 + RNG.m_188500_() * 0.03, (RNG.m_188500_() - 0.5) * 0.02,
                        30f + RNG.m_188503_(20), 0.3f, 1.4f + k, 0.22f, 0.3f + 0.35f * k);
            // Arcs only above 80% dwell, with a chance of 10% plus 30% * k per tick.
            if (d > 0.8f && RNG.m_188501_() < 0.1f + 0.3f * k) {
                Vec3 dir = new Vec3(RNG.m_188500_() - 0.5, RNG.m_188500_() - 0.5, RNG.m_188500_() - 0.5);
                dir = dir.m_82556_() < 1e-4 ? new Vec3(0, 1, 0) : dir.m_82541_();
                arc(at, at.m_82549_(dir.m_82490_(0.4 + RNG.m_188500_() * 0.6)),
                        2f + RNG.m_188503_(2), 0.035f);
                buildUpArcs++;
            }
            // The joint groan plays once per build-up, when dwell first passes 0.8.
            if (d > 0.8f && (s.strain & (1 << g)) == 0) {      // joint groan
                s.strain |= 1 << g;
                lvl.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.JOINT,
                        SoundSource.HOSTILE, 1.3f, 0.62f, false);
                strainSounds++;
            }
            // The hydraulic hiss plays once per build-up, when dwell first passes 0.92.
            if (d > 0.92f && (s.strain & (16 << g)) == 0) {  // hydraulic hiss
                s.strain |= 16 << g;
                lvl.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, LexMechRegistry40.HYDRAULIC,
                        SoundSource.HOSTILE, 1.2f, 0.7f, false);
                strainSounds++;
            }
        }
    }

    // Stumps of broken parts: smoke, sparks, arcs and flames at the stump,
    // heavier for the first 200 ticks, plus a short spray right after the break.
    static void stumps(LexMech40 m, MechState s, ClientLevel lvl) {
        // Local breaks count, so partBreak's freshly set stumpAge starts emitting on the next tick
        // without waiting for the synced mask.
        int mask = m.broken() | s.localBroken;
        boolean posed = false;
        for (int k = 0; k < 3; k++) {          // left leg, right leg, torso
            int g = k == 0 ? 0
                    : k == 1 ? 1 : 2;
            // An intact part resets its slot, so a later break is treated as first seen again.
            if (!LexMechParts41.broken(mask, g)) { s.stumpAge[k] = -1; continue; }
            if (s.stumpAge[k] < 0) {            // first seen: start fresh only if the break is recent
                // A break seen within 8 ticks of breakAt starts fresh at 0. Otherwise the age
                // starts at 400, so a mech loaded long after its break shows only the cool, sparse
                // stump effects and no flames or spray.
                boolean fresh = (int) m.m_9236_().m_46467_() - m.breakAt() < 8;
                s.stumpAge[k] = fresh ? 0 : 400;
            }
            // Post-increment: the effects below use the age before this tick's step.
            int age = s.stumpAge[k]++;
            boolean hot = age < 200;
            if (!posed) { LexMechAnim40.fill(s.pose, m, 1f); posed = true; }
            // The hip flag is read only for the two legs (k 0 and 1); the torso stump always uses
            // its fixed anchor.
            float[] e = stumpEnd(g, k < 2 && LexMechParts41.atHip(mask, k));
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, (int) e[0], e[1], e[2], e[3]);
            // Smoke every 2nd tick during the first 200 ticks and every 6th after.
            if (age % (hot ? 2 : 6) == 0) {  // smoke rising from the stump
                smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.02,
                        0.05 + RNG.m_188500_() * 0.04, (RNG.m_188500_() - 0.5) * 0.02,
                        hot ? 50f + RNG.m_188503_(40) : 35f + RNG.m_188503_(25), 0.5f,
                        hot ? 2.6f : 1.6f, 0.14f, hot ? 0.65f : 0.4f);
                stumpEmits++;
            }
            if (RNG.m_188501_() < (hot ? 0.12f : 0.03f)) {      // spark spit
                int n = 3 + RNG.m_188503_(4);
                for (int i = 0; i < n; i++)
                    spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.35,
                            (RNG.m_188500_() - 0.2) * 0.3, (RNG.m_188500_() - 0.5) * 0.35,
                            6f + RNG.m_188503_(8), 0.055f, 0.9f);
            }
            if (RNG.m_188501_() < (hot ? 0.04f : 0.012f)) {    // occasional arc
                Vec3 dir = new Vec3(RNG.m_188500_() - 0.5, (RNG.m_188500_() - 0.5) * 0.6, RNG.m_188500_() - 0.5);
                dir = dir.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : dir.m_82541_();
                arc(at, at.m_82549_(dir.m_82490_(0.5 + RNG.m_188500_() * 0.5)),
                        2f + RNG.m_188503_(2), 0.04f);
            }
            // Flames on every other tick for the first 120 ticks.
            if (age < 120 && age % 2 == 0)          // small flame at the stump
                fire(at.f_82479_ + (RNG.m_188500_() - 0.5) * 0.2, at.f_82480_,
                        at.f_82481_ + (RNG.m_188500_() - 0.5) * 0.2,
                        (RNG.m_188500_() - 0.5) * 0.02, 0.04 + RNG.m_188500_() * 0.03,
                        (RNG.m_188500_() - 0.5) * 0.02, 7f + RNG.m_188503_(6), 0.35f, 0.9f, 0.9f);
            // For the first 60 ticks, every 5th tick sprays three pale puffs outward: 12 bursts in
            // all.
            if (age < 60 && age % 5 == 0) {         // pale spray just after the break
                // Horizontal outward direction from the mech axis, as in partBreak.
                Vec3 out = at.m_82546_(m.m_20182_().m_82520_(0, at.f_82480_ - m.m_20186_(), 0));
                out = out.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : out.m_82541_();
                for (int i = 0; i < 3; i++) {
                    Vec3 v = out.m_82520_((RNG.m_188500_() - 0.5) * 0.6,
                            (RNG.m_188500_() - 0.3) * 0.5, (RNG.m_188500_() - 0.5) * 0.6)
                            .m_82541_().m_82490_(0.15);
                    // Pale, normally blended, fast-slowing puffs (drag 0.86) with a 1-tick
                    // fade-in.
                    int si = sprite(SMOKE + RNG.m_188503_(4), at.f_82479_, at.f_82480_, at.f_82481_,
                            v.f_82479_, v.f_82480_, v.f_82481_,
                            10f + RNG.m_188503_(8), 0.2f, 1.1f, 0.90f, 0.91f, 0.93f, 0.45f, 0f, 0.86f, -0.004f);
                    if (si >= 0) FADE_IN[si] = 1f;
                }
            }
        }
    }

    // Fallen mech: the topple impact once per fall, then dust and a scrape
    // sound while the body turns on the ground.
    static void fallenTick(LexMech40 m, MechState s, ClientLevel lvl) {
        // Standing mechs reset lastBody, so the first fallen tick reports no turn.
        if (!m.fallen()) { s.lastBody = Float.NaN; return; }
        int since = (int) m.m_9236_().m_46467_() - m.fallAt();
        // A new fallAt means a new fall. If it is already more than 24 ticks old, as when a fallen
        // mech is first seen, the impact is marked shown and skipped.
        if (s.toppleKey != m.fallAt()) {        // new fall: skip the impact if it is long past
            s.toppleKey = m.fallAt();
            s.toppleShown = since > 24;
        }
        // The topple impact shows 18 ticks after the fall starts.
        if (!s.toppleShown && since >= 18) {
            s.toppleShown = true;
            toppleImpact(m, s, lvl);
        }
        float body = m.f_20883_;
        // Body-yaw change since the last tick, wrapped, with no turn reported on the first fallen
        // tick.
        float turn = Float.isNaN(s.lastBody) ? 0f : Math.abs(Mth.m_14177_(body - s.lastBody));
        s.lastBody = body;
        // lastBody is already updated, so turning during the first 36 ticks of the fall never
        // reaches the scrape logic.
        if (since < 36) return;   // still settling
        if (s.scrapeCooldown > 0) s.scrapeCooldown--;
        // More than 0.25 degrees of body turn per tick counts as turning on the ground; any slower
        // tick resets the run.
        if (turn > 0.25f) {                     // turning on the ground: dust at both sides
            s.turningTicks++;
            // Every 3rd turning tick, dust at two points 11 units to each side of the pelvis, with
            // a little random spread along the body.
            if (m.f_19797_ % 3 == 0) {
                LexMechAnim40.fill(s.pose, m, 1f);
                BlockPos below = BlockPos.m_274561_(m.m_20185_(), m.m_20186_() - 0.3, m.m_20189_());
                BlockState ground = lvl.m_8055_(below);
                for (int k = -1; k <= 1; k += 2) {
                    Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.PELVIS,
                            k * 11f, 7f, 6f * RNG.m_188501_() - 3f);
                    if (!ground.m_60795_()) {
                        dustRing(lvl, at.f_82479_, m.m_20186_() + 0.05, at.f_82481_, ground, 1f, 2, 18f, 0.4f);
                        lvl.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                                at.f_82479_, m.m_20186_() + 0.1, at.f_82481_,
                                (RNG.m_188500_() - 0.5) * 0.2, 0.1, (RNG.m_188500_() - 0.5) * 0.2);
                    }
                }
            }
            // The scrape sound needs more than 3 consecutive turning ticks and waits 22 ticks
            // before repeating.
            if (s.scrapeCooldown <= 0 && s.turningTicks > 3) {
                s.scrapeCooldown = 22;
                lvl.m_7785_(m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(), LexMechRegistry40.SCRAPE,
                        SoundSource.HOSTILE, 1.5f, 0.9f + RNG.m_188501_() * 0.2f, false);
                scrapes++;
            }
        } else s.turningTicks = 0;
    }

    // Topple impact: ground ring, dust and block particles, debris and
    // sparks from the hull, camera shake.
    static void toppleImpact(LexMech40 m, MechState s, ClientLevel lvl) {
        toppleImpactsShown++;
        LexMechAnim40.fill(s.pose, m, 1f);
        double x = m.m_20185_(), z = m.m_20189_();
        BlockPos below = BlockPos.m_274561_(x, m.m_20186_() - 0.3, z);
        BlockState ground = lvl.m_8055_(below);
        // As in smash, an empty block under the hull makes the one below it count as the ground.
        if (ground.m_60795_()) ground = lvl.m_8055_(below.m_7495_());
        double gy = m.m_20186_() + 0.05;
        ring(x, gy, z, 6.0f, 15f, 0.85f, 0.80f, 0.70f, 0.75f);
        if (!ground.m_60795_()) {
            dustRing(lvl, x, gy, z, ground, 4.5f, 24, 40f, 0.6f);
            BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            for (int k = 0; k < 36; k++) {
                double a = RNG.m_188500_() * Math.PI * 2, sp = 0.2 + RNG.m_188500_() * 0.45;
                lvl.m_7106_(opt, x + Math.cos(a) * 1.5, gy, z + Math.sin(a) * 1.5,
                        Math.cos(a) * sp, 0.2 + RNG.m_188500_() * 0.4, Math.sin(a) * sp);
            }
        }
        // Debris and sparks come from a point on the pelvis; the sparks start 0.3 above the ground
        // height.
        Vec3 hull = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.PELVIS, 0, 6, 0);
        for (int k = 0; k < 6; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.12 + RNG.m_188500_() * 0.22;
            debris(hull.f_82479_, hull.f_82480_, hull.f_82481_, Math.cos(a) * sp,
                    0.25 + RNG.m_188500_() * 0.25, Math.sin(a) * sp,
                    0.18f + RNG.m_188501_() * 0.22f, 70f, false);
        }
        for (int k = 0; k < 16; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.2 + RNG.m_188500_() * 0.4;
            spark(hull.f_82479_, gy + 0.3, hull.f_82481_, Math.cos(a) * sp,
                    0.1 + RNG.m_188500_() * 0.3, Math.sin(a) * sp, 8f + RNG.m_188503_(10), 0.07f, 0.8f);
        }
        shakeAt(x, gy, z, 2.6f, 48f);
    }

    // Pod cookoff: tubes pop on the POP_AT schedule, with flames and smoke
    // at the pod for 35 ticks after the cookoff starts.
    static void cookoff(LexMech40 m, MechState s, ClientLevel lvl) {
        // Only mechs that have lost their pod cook off.
        if (!m.podLost()) return;
        int since = (int) m.m_9236_().m_46467_() - m.cookoffAt();
        // A new cookoff starts with the tubes whose tips bit is clear marked as popped, so empty
        // tubes never pop. A cookoff already more than 35 ticks old, as when first seen late,
        // marks all eight as popped.
        if (s.cookKey != m.cookoffAt()) {      // new cookoff: empty tubes never pop
            s.cookKey = m.cookoffAt();
            s.popped = 0;
            // For example tips 0b00001111 gives empty 0b11110000, so only tubes 0 to 3 can pop.
            int empty = ~m.tips() & 0xFF;
            s.popped = empty;
            if (since > 35) s.popped = 0xFF;
        }
        // The cookoff shows nothing after 35 ticks; the last pop is at 24.
        if (since > 35) return;
        LexMechAnim40.fill(s.pose, m, 1f);
        // Each unpopped tube pops once, on the first tick since reaches its POP_AT entry; a late
        // start can pop several tubes in the same tick.
        for (int i = 0; i < POP_AT.length; i++)
            if ((s.popped & (1 << i)) == 0 && since >= POP_AT[i]) {
                s.popped |= 1 << i;
                cookPop(lvl, m, s, i);
            }
        // Flames every tick and smoke every other tick from a fixed point on the pod.
        Vec3 pod = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, 0, -8, -2);
        for (int k = 0; k < 2; k++)
            fire(pod.f_82479_ + (RNG.m_188500_() - 0.5) * 0.6, pod.f_82480_,
                    pod.f_82481_ + (RNG.m_188500_() - 0.5) * 0.6, (RNG.m_188500_() - 0.5) * 0.03,
                    0.06 + RNG.m_188500_() * 0.05, (RNG.m_188500_() - 0.5) * 0.03,
                    8f + RNG.m_188503_(6), 0.6f, 1.6f, 1f);
        if (m.f_19797_ % 2 == 0)
            smoke(lvl, pod.f_82479_, pod.f_82480_ + 0.3, pod.f_82481_, (RNG.m_188500_() - 0.5) * 0.03,
                    0.09 + RNG.m_188500_() * 0.05, (RNG.m_188500_() - 0.5) * 0.03,
                    60f + RNG.m_188503_(40), 0.9f, 3.6f, 0.12f, 0.75f);
    }

    // ==================== death collapse ====================

    // Death sequence of a fallen mech, driven by the death time: sparks and
    // smoke throughout, then scheduled one-shot events (antenna, pod lid and
    // knee, arm, pops, final breakup).
    static void collapseFallenTick(LexMech40 m, MechState s, ClientLevel lvl) {
        // Runs for death ticks 1 to 73 only; the last scheduled event is at 70.
        int dt = m.f_20919_;
        if (dt <= 0 || dt > 73) return;
        LexMechAnim40.fill(s.pose, m, 1f);
        int mask = m.broken();
        // The kept leg is 1 if leg 0 is lost and 0 otherwise; keepLeg is false when that one is
        // lost too, and the knee effects then go to the pelvis.
        int keep = LexMechParts41.legLost(mask, 0) ? 1 : 0;       // the surviving leg
        boolean keepLeg = !LexMechParts41.legLost(mask, keep);
        // Sparks on even death ticks and smoke every 3rd tick, for the whole sequence.
        if ((dt & 1) == 0) {
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO,
                    (RNG.m_188501_() - 0.5f) * 24f, -4f - RNG.m_188501_() * 18f,
                    (RNG.m_188501_() - 0.5f) * 20f);
            for (int k = 0; k < 3; k++)
                spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.4,
                        0.05 + RNG.m_188500_() * 0.3, (RNG.m_188500_() - 0.5) * 0.4,
                        6f + RNG.m_188503_(8), 0.06f, 0.85f);
        }
        if (dt % 3 == 0) {
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO,
                    (RNG.m_188501_() - 0.5f) * 20f, -20f, (RNG.m_188501_() - 0.5f) * 16f);
            smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.02,
                    0.06 + RNG.m_188500_() * 0.04, (RNG.m_188500_() - 0.5) * 0.02,
                    50f + RNG.m_188503_(40), 0.8f, 3.0f, 0.18f, 0.6f);
        }
        // Events fire at death ticks 8, 16, 22, 29, 40, 52 and 70 with bits 1 to 64. The >= test
        // together with once() shows each event once, even if its exact tick was skipped.
        if (dt >= 8 && once(s, 1)) {
            snapsShown++;
            partsBroken++;
            fallenCollapseEvents++;
            // antenna A snaps off
            Vec3 base = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_A, 0, 0, 0);
            Vec3 tip = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_A, 0, -20, 0);
            debris(tip.f_82479_, tip.f_82480_, tip.f_82481_, (RNG.m_188500_() - 0.5) * 0.2,
                    0.25, (RNG.m_188500_() - 0.5) * 0.2, 0.12f, 70f, false);
            debris(base.f_82479_, base.f_82480_ + 0.3, base.f_82481_, (RNG.m_188500_() - 0.5) * 0.25,
                    0.30, (RNG.m_188500_() - 0.5) * 0.25, 0.14f, 70f, false);
            snapFx(base, 12);
        }
        if (dt >= 16 && once(s, 2)) {
            snapsShown++;
            partsBroken += 2;
            fallenCollapseEvents++;
            // pod lid and antenna B fly off
            Vec3 lid = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD_LID, 0, 5.5f, -0.7f);
            debris(lid.f_82479_, lid.f_82480_, lid.f_82481_, (RNG.m_188500_() - 0.5) * 0.3,
                    0.45, 0.15 + RNG.m_188500_() * 0.15, 0.75f, 90f, false);
            Vec3 ant = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_B, 0, -10f, 0);
            debris(ant.f_82479_, ant.f_82480_, ant.f_82481_, (RNG.m_188500_() - 0.5) * 0.2,
                    0.3, (RNG.m_188500_() - 0.5) * 0.2, 0.12f, 70f, false);
            snapFx(lid, 10);
            // hydraulic burst at the surviving knee, or the pelvis if no leg is left
            Vec3 knee = keepLeg
                    ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.SHIN_P[keep], 0, 0, 0)
                    : LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.PELVIS, 0, 4f, 0);
            Vec3 out = knee.m_82546_(m.m_20182_().m_82520_(0, knee.f_82480_ - m.m_20186_(), 0));
            out = out.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : out.m_82541_();
            hydraulicBurst(lvl, knee, out);
        }
        if (dt >= 22 && once(s, 4)) {
            snapsShown++;
            fallenCollapseEvents++;
            Vec3 knee = keepLeg
                    ? LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.SHIN_P[keep], 0, 0, 0)
                    : LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.PELVIS, 0, 4f, 0);
            snapFx(knee, 16);
            for (int k = 0; k < 3; k++)
                debris(knee.f_82479_, knee.f_82480_, knee.f_82481_, (RNG.m_188500_() - 0.5) * 0.35,
                        0.2 + RNG.m_188500_() * 0.2, (RNG.m_188500_() - 0.5) * 0.35,
                        0.14f, 60f, false);
        }
        // On the ground, the left arm breaks away here in place of the standing sequence's slam.
        if (dt >= 29 && once(s, 8)) {
            // left arm breaks away sideways
            partsBroken++;
            fallenCollapseEvents++;
            Vec3 arm = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ARM_L, 0, 0, 0);
            Vec3 hull = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, 0, -8, 0);
            Vec3 side = new Vec3(arm.f_82479_ - hull.f_82479_, 0, arm.f_82481_ - hull.f_82481_);
            side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
            debris(arm.f_82479_, arm.f_82480_, arm.f_82481_, side.f_82479_ * 0.22,
                    0.30, side.f_82481_ * 0.22, 0.7f, 100f, false);
            debris(arm.f_82479_, arm.f_82480_ - 0.8, arm.f_82481_, side.f_82479_ * 0.28,
                    0.22, side.f_82481_ * 0.28, 0.55f, 100f, false);
            snapFx(arm, 14);
            BlockPos below = BlockPos.m_274561_(m.m_20185_(), m.m_20186_() - 0.3, m.m_20189_());
            BlockState ground = lvl.m_8055_(below);
            if (!ground.m_60795_())
                dustRing(lvl, m.m_20185_(), m.m_20186_() + 0.05, m.m_20189_(), ground, 3f, 14, 30f, 0.5f);
            shakeAt(m.m_20185_(), m.m_20186_(), m.m_20189_(), 1.2f, 32f);
        }
        // Internal pops in the torso, then the pod, and the final breakup, shared with the
        // standing sequence.
        if (dt >= 40 && once(s, 16)) pop(lvl, LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, -8f, -14f, -14f));
        if (dt >= 52 && once(s, 32)) pop(lvl, LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, 2f, -4f, 2f));
        if (dt >= 70 && once(s, 64)) breakup(m, s, lvl);
    }

    // Death sequence of a standing mech: same schedule as the fallen one,
    // but the knees snap and the torso slams to the ground.
    static void collapseTick(LexMech40 m, MechState s, ClientLevel lvl) {
        // Same 1 to 73 window and event schedule as the fallen sequence.
        int dt = m.f_20919_;
        if (dt <= 0 || dt > 73) return;
        LexMechAnim40.fill(s.pose, m, 1f);
        if ((dt & 1) == 0) {
            // One in three spark bursts comes from a random shin, the rest from the torso.
            int part = RNG.m_188503_(3) == 0 ? LexMechGeo40.SHIN_P[RNG.m_188503_(2)] : LexMechGeo40.TORSO;
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, part, (RNG.m_188501_() - 0.5f) * 24f,
                    -4f - RNG.m_188501_() * 18f, (RNG.m_188501_() - 0.5f) * 20f);
            for (int k = 0; k < 3; k++)
                spark(at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.4,
                        0.05 + RNG.m_188500_() * 0.3, (RNG.m_188500_() - 0.5) * 0.4,
                        6f + RNG.m_188503_(8), 0.06f, 0.85f);
        }
        if (dt % 3 == 0) {
            Vec3 at = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, (RNG.m_188501_() - 0.5f) * 20f,
                    -20f, (RNG.m_188501_() - 0.5f) * 16f);
            smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.02,
                    0.06 + RNG.m_188500_() * 0.04, (RNG.m_188500_() - 0.5) * 0.02,
                    50f + RNG.m_188503_(40), 0.8f, 3.0f, 0.18f, 0.6f);
        }
        if (dt >= 8 && once(s, 1)) {   // antenna A snaps off
            snapsShown++; partsBroken++;
            Vec3 base = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_A, 0, 0, 0);
            Vec3 tip = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_A, 0, -20, 0);
            debris(tip.f_82479_, tip.f_82480_, tip.f_82481_, (RNG.m_188500_() - 0.5) * 0.2,
                    0.25, (RNG.m_188500_() - 0.5) * 0.2, 0.12f, 70f, false);
            debris(base.f_82479_, base.f_82480_ + 0.3, base.f_82481_, (RNG.m_188500_() - 0.5) * 0.25,
                    0.30, (RNG.m_188500_() - 0.5) * 0.25, 0.14f, 70f, false);
            snapFx(base, 12);
        }
        if (dt >= 16 && once(s, 2)) {   // pod lid and antenna B, hydraulic burst at the right knee
            snapsShown++; partsBroken += 2;
            Vec3 lid = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD_LID, 0, 5.5f, -0.7f);
            debris(lid.f_82479_, lid.f_82480_, lid.f_82481_, (RNG.m_188500_() - 0.5) * 0.3,
                    0.45, 0.15 + RNG.m_188500_() * 0.15, 0.75f, 90f, false);
            Vec3 ant = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ANTENNA_B, 0, -10f, 0);
            debris(ant.f_82479_, ant.f_82480_, ant.f_82481_, (RNG.m_188500_() - 0.5) * 0.2,
                    0.3, (RNG.m_188500_() - 0.5) * 0.2, 0.12f, 70f, false);
            snapFx(lid, 10);
            // The standing sequence always bursts at the right knee (SHIN_P[1]) and snaps the left
            // (SHIN_P[0]), whatever legs remain.
            Vec3 knee = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.SHIN_P[1], 0, 0, 0);
            Vec3 out = knee.m_82546_(m.m_20182_().m_82520_(0, knee.f_82480_ - m.m_20186_(), 0));
            out = out.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : out.m_82541_();
            hydraulicBurst(lvl, knee, out);
        }
        if (dt >= 22 && once(s, 4)) {   // left knee snaps
            snapsShown++;
            Vec3 knee = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.SHIN_P[0], 0, 0, 0);
            snapFx(knee, 16);
            for (int k = 0; k < 3; k++)
                debris(knee.f_82479_, knee.f_82480_, knee.f_82481_, (RNG.m_188500_() - 0.5) * 0.35,
                        0.2 + RNG.m_188500_() * 0.2, (RNG.m_188500_() - 0.5) * 0.35, 0.14f, 60f, false);
        }
        // The slam at tick 29 also throws the left arm.
        if (dt >= 29 && once(s, 8)) slam(m, s, lvl);   // torso hits the ground
        if (dt >= 40 && once(s, 16)) pop(lvl, LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, -8f, -14f, -14f));
        if (dt >= 52 && once(s, 32)) pop(lvl, LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.POD, 2f, -4f, 2f));
        if (dt >= 70 && once(s, 64)) breakup(m, s, lvl);
    }

    // true the first time a death event bit is requested
    static boolean once(MechState s, int bit) {
        // Bits are never cleared in the shown code, so each event plays at most once for each
        // MechState.
        if ((s.deathEvents & bit) != 0) return false;
        s.deathEvents |= bit;
        return true;
    }

    // small snap: glow, a burst of sparks and a light shake
    static void snapFx(Vec3 at, int sparks) {
        // A small warm glow, a ring of sparks thrown mostly outward, and a light shake within 24
        // blocks.
        sprite(GLOW, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0, 3f, 1.0f, 0.4f,
                1f, 0.7f, 0.35f, 0.9f, 1f, 1f, 0f);
        for (int k = 0; k < sparks; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.12 + RNG.m_188500_() * 0.3;
            spark(at.f_82479_, at.f_82480_, at.f_82481_, Math.cos(a) * sp, 0.05 + RNG.m_188500_() * 0.3,
                    Math.sin(a) * sp, 6f + RNG.m_188503_(10), 0.06f, 0.9f);
        }
        shakeAt(at.f_82479_, at.f_82480_, at.f_82481_, 0.35f, 24f);
    }

    // hydraulic burst: pale spray along dir plus sparks
    static void hydraulicBurst(ClientLevel lvl, Vec3 at, Vec3 dir) {
        // 14 pale puffs at 0.22..0.44 blocks per tick, plus 8 sparks.
        hydraulicBursts++;
        for (int k = 0; k < 14; k++) {
            double sp = 0.22 + RNG.m_188500_() * 0.22;
            // Jitter is added to dir with an upward bias of 0.15 - 0.12..0.43 before normalizing,
            // so the spray fans out and up around dir.
            Vec3 v = dir.m_82520_((RNG.m_188500_() - 0.5) * 0.5, 0.15 + (RNG.m_188500_() - 0.3) * 0.4,
                    (RNG.m_188500_() - 0.5) * 0.5).m_82541_().m_82490_(sp);
            int i = sprite(SMOKE + RNG.m_188503_(4), at.f_82479_, at.f_82480_, at.f_82481_,
                    v.f_82479_, v.f_82480_, v.f_82481_, 10f + RNG.m_188503_(10), 0.25f,
                    1.5f + RNG.m_188501_(), 0.92f, 0.93f, 0.95f, 0.55f, 0f, 0.86f, -0.004f);
            if (i >= 0) FADE_IN[i] = 1f;
        }
        for (int k = 0; k < 8; k++)
            spark(at.f_82479_, at.f_82480_, at.f_82481_, dir.f_82479_ * 0.3 + (RNG.m_188500_() - 0.5) * 0.2,
                    0.1 + RNG.m_188500_() * 0.2, dir.f_82481_ * 0.3 + (RNG.m_188500_() - 0.5) * 0.2,
                    5f + RNG.m_188503_(6), 0.05f, 0.8f);
    }

    // slam: torso hits the ground - wide ring, dust, block particles, hull
    // debris, the left arm breaking away, sparks and a strong shake
    static void slam(LexMech40 m, MechState s, ClientLevel lvl) {
        // Counts one broken part, for the left arm thrown below.
        slamsShown++;
        partsBroken++;
        double x = m.m_20185_(), z = m.m_20189_();
        BlockPos below = BlockPos.m_274561_(x, m.m_20186_() - 0.3, z);
        BlockState ground = lvl.m_8055_(below);
        // An empty block under the mech falls through to the block below, as in the other ground
        // lookups.
        if (ground.m_60795_()) ground = lvl.m_8055_(below.m_7495_());
        double gy = m.m_20186_() + 0.05;
        ring(x, gy, z, 7.0f, 16f, 0.85f, 0.80f, 0.70f, 0.8f);
        if (!ground.m_60795_()) {
            dustRing(lvl, x, gy, z, ground, 5f, 26, 40f, 0.6f);
            BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            for (int k = 0; k < 40; k++) {
                double a = RNG.m_188500_() * Math.PI * 2, sp = 0.2 + RNG.m_188500_() * 0.45;
                lvl.m_7106_(opt, x + Math.cos(a) * 1.5, gy, z + Math.sin(a) * 1.5,
                        Math.cos(a) * sp, 0.2 + RNG.m_188500_() * 0.4, Math.sin(a) * sp);
            }
        }
        Vec3 hull = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, 0, -8, 0);
        for (int k = 0; k < 8; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.12 + RNG.m_188500_() * 0.25;
            debris(hull.f_82479_, hull.f_82480_, hull.f_82481_, Math.cos(a) * sp,
                    0.25 + RNG.m_188500_() * 0.3, Math.sin(a) * sp,
                    0.25f + RNG.m_188501_() * 0.3f, 80f, false);
        }
        // the left arm breaks away sideways
        Vec3 arm = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.ARM_L, 0, 0, 0);
        // Flattened to horizontal so the arm is thrown sideways, not up or down.
        Vec3 side = arm.m_82546_(hull);
        side = new Vec3(side.f_82479_, 0, side.f_82481_);
        side = side.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        debris(arm.f_82479_, arm.f_82480_, arm.f_82481_, side.f_82479_ * 0.22, 0.3,
                side.f_82481_ * 0.22, 0.7f, 100f, false);
        debris(arm.f_82479_, arm.f_82480_ - 0.8, arm.f_82481_, side.f_82479_ * 0.28, 0.22,
                side.f_82481_ * 0.28, 0.55f, 100f, false);
        snapFx(arm, 14);
        for (int k = 0; k < 20; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.2 + RNG.m_188500_() * 0.4;
            spark(hull.f_82479_, gy + 0.3, hull.f_82481_, Math.cos(a) * sp, 0.1 + RNG.m_188500_() * 0.3,
                    Math.sin(a) * sp, 8f + RNG.m_188503_(10), 0.07f, 0.8f);
        }
        shakeAt(x, gy, z, 3.0f, 48f);
    }

    // small internal explosion: glow, star, arcs, sparks and smoke
    static void pop(ClientLevel lvl, Vec3 at) {
        // A glow, a star, two arcs, twelve sparks and two smoke puffs, with a light shake within
        // 20 blocks.
        popsShown++;
        sprite(GLOW, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0, 4f, 1.4f, 0.6f,
                1f, 0.62f, 0.28f, 0.95f, 1f, 1f, 0f);
        sprite(STAR, at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0, 2f, 0.9f, 0.5f,
                1f, 0.9f, 0.75f, 1f, 1f, 1f, 0f);
        for (int k = 0; k < 2; k++) {
            Vec3 d = new Vec3(RNG.m_188500_() - 0.5, (RNG.m_188500_() - 0.5) * 0.6, RNG.m_188500_() - 0.5);
            d = d.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : d.m_82541_();
            arc(at, at.m_82549_(d.m_82490_(0.6 + RNG.m_188500_() * 0.6)), 2f + RNG.m_188503_(2), 0.04f);
        }
        for (int k = 0; k < 12; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.12 + RNG.m_188500_() * 0.25;
            spark(at.f_82479_, at.f_82480_, at.f_82481_, Math.cos(a) * sp, 0.05 + RNG.m_188500_() * 0.25,
                    Math.sin(a) * sp, 6f + RNG.m_188503_(8), 0.06f, 0.9f);
        }
        for (int k = 0; k < 2; k++)
            smoke(lvl, at.f_82479_, at.f_82480_, at.f_82481_, (RNG.m_188500_() - 0.5) * 0.03,
                    0.05, (RNG.m_188500_() - 0.5) * 0.03, 30f + RNG.m_188503_(15), 0.5f, 1.6f, 0.2f, 0.5f);
        shakeAt(at.f_82479_, at.f_82480_, at.f_82481_, 0.3f, 20f);
    }

    // final breakup: a cloud of hull debris, dust, smoke and sparks
    static void breakup(LexMech40 m, MechState s, ClientLevel lvl) {
        breakupsShown++;
        // All breakup effects center on a torso point 8 units off its origin.
        Vec3 hull = LexMechAnim40.world(s.pose, m, 1f, LexMechGeo40.TORSO, 0, -8, 0);
        // 34 hull chunks scattered about ±0.8 blocks around that point.
        for (int k = 0; k < 34; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.1 + RNG.m_188500_() * 0.3;
            debris(hull.f_82479_ + (RNG.m_188500_() - 0.5) * 1.6, hull.f_82480_ + (RNG.m_188500_() - 0.3) * 1.2,
                    hull.f_82481_ + (RNG.m_188500_() - 0.5) * 1.6, Math.cos(a) * sp,
                    0.15 + RNG.m_188500_() * 0.35, Math.sin(a) * sp,
                    0.25f + RNG.m_188501_() * 0.45f, 70f + RNG.m_188503_(50), false);
        }
        BlockPos below = BlockPos.m_274561_(m.m_20185_(), m.m_20186_() - 0.3, m.m_20189_());
        BlockState ground = lvl.m_8055_(below);
        if (ground.m_60795_()) ground = lvl.m_8055_(below.m_7495_());
        if (!ground.m_60795_())
            dustRing(lvl, m.m_20185_(), m.m_20186_() + 0.05, m.m_20189_(), ground, 4f, 20, 36f, 0.55f);
        for (int k = 0; k < 14; k++)
            smoke(lvl, hull.f_82479_ + (RNG.m_188500_() - 0.5) * 2, hull.f_82480_,
                    hull.f_82481_ + (RNG.m_188500_() - 0.5) * 2, (RNG.m_188500_() - 0.5) * 0.05,
                    0.06 + RNG.m_188500_() * 0.05, (RNG.m_188500_() - 0.5) * 0.05,
                    60f + RNG.m_188503_(50), 1.0f, 3.5f, 0.2f, 0.6f);
        for (int k = 0; k < 24; k++) {
            double a = RNG.m_188500_() * Math.PI * 2, sp = 0.15 + RNG.m_188500_() * 0.35;
            spark(hull.f_82479_, hull.f_82480_, hull.f_82481_, Math.cos(a) * sp,
                    0.1 + RNG.m_188500_() * 0.3, Math.sin(a) * sp, 8f + RNG.m_188503_(10), 0.07f, 0.8f);
        }
        shakeAt(m.m_20185_(), m.m_20186_(), m.m_20189_(), 1.5f, 40f);
    }

    // ==================== electric arcs ====================

    // jagged electric arc between two points
    static void arc(Vec3 a, Vec3 b, float life, float width) {
        // When all 48 arc slots are live, the arc is silently dropped.
        if (acount >= AMAX) return;
        int i = acount++;
        AEND[i * 6] = a.f_82479_;
        AEND[i * 6 + 1] = a.f_82480_;
        AEND[i * 6 + 2] = a.f_82481_;
        AEND[i * 6 + 3] = b.f_82479_;
        AEND[i * 6 + 4] = b.f_82480_;
        AEND[i * 6 + 5] = b.f_82481_;
        AAGE[i] = 0;
        ALIFE[i] = life;
        AW[i] = width;
        // Points are rolled at once, so the arc can draw on the same frame before its first tick.
        jag(i);
        arcsDrawn++;
    }

    // re-roll the arc's points: endpoints fixed, inner points jittered,
    // most strongly in the middle
    static void jag(int i) {
        // Rebuilds all eight points from the fixed endpoints; tick calls it every tick, so the arc
        // flickers.
        double ax = AEND[i * 6], ay = AEND[i * 6 + 1], az = AEND[i * 6 + 2];
        double dx = AEND[i * 6 + 3] - ax, dy = AEND[i * 6 + 4] - ay, dz = AEND[i * 6 + 5] - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        for (int k = 0; k < APTS; k++) {
            // f runs 0, 1/7, ..., 1 along the straight line.
            double f = k / (double) (APTS - 1);
            // Endpoints get no offset, and the inner points get up to ±0.16 * length * sin(pi * f)
            // on each axis. For a 1-block arc, point 3 (f 3/7) can move about ±0.156.
            double amp = k == 0 || k == APTS - 1 ? 0 : len * 0.16 * Math.sin(Math.PI * f);
            APT[(i * APTS + k) * 3] = (float) (ax + dx * f + (RNG.m_188500_() - 0.5) * 2 * amp);
            APT[(i * APTS + k) * 3 + 1] = (float) (ay + dy * f + (RNG.m_188500_() - 0.5) * 2 * amp);
            APT[(i * APTS + k) * 3 + 2] = (float) (az + dz * f + (RNG.m_188500_() - 0.5) * 2 * amp);
        }
    }

    // swap-remove, so the arrays stay dense
    static void removeArc(int i) {
        // The last live arc moves into slot i, so a caller walking the pool must not advance its
        // index after a removal.
        int j = --acount;
        if (i == j) return;
        System.arraycopy(AEND, j * 6, AEND, i * 6, 6);
        System.arraycopy(APT, j * APTS * 3, APT, i * APTS * 3, APTS * 3);
        AAGE[i] = AAGE[j];
        ALIFE[i] = ALIFE[j];
        AW[i] = AW[j];
    }

    // camera-facing ribbon per arc segment, drawn twice: a wide dim glow and
    // a thin bright core, widened with distance so far arcs stay visible
    static void drawArc(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, Vec3 c) {
        // Fades linearly with age; the arc is not drawn once age reaches its life.
        float fade = 1f - AAGE[i] / ALIFE[i];
        if (fade <= 0) return;
        // Midpoint of the two endpoints, relative to the camera.
        double mx0 = (AEND[i * 6] + AEND[i * 6 + 3]) * 0.5 - c.f_82479_,
                my0 = (AEND[i * 6 + 1] + AEND[i * 6 + 4]) * 0.5 - c.f_82480_,
                mz0 = (AEND[i * 6 + 2] + AEND[i * 6 + 5]) * 0.5 - c.f_82481_;
        // Width factor 1 + 0.07 * distance clamped to 1..3.2: 20 blocks gives 2.4, and past about
        // 31 blocks it stays at 3.2.
        float far = (float) Mth.m_14008_(1 + 0.07 * Math.sqrt(mx0 * mx0 + my0 * my0 + mz0 * mz0), 1, 3.2);
        // Pass 0 is the 3.5x-wide glow at 45% brightness; pass 1 is the bright core at the base
        // width.
        for (int pass = 0; pass < 2; pass++) {     // glow underlay + hot core
            float w = (pass == 0 ? AW[i] * 3.5f : AW[i]) * far;
            float k2 = (pass == 0 ? 0.45f : 1f) * fade;
            float r = (pass == 0 ? 0.25f : 0.85f) * k2;
            float g = (pass == 0 ? 0.45f : 0.93f) * k2;
            // Blue stays at full strength in both passes while red and green drop, so the glow
            // reads as blue.
            float b = k2;
            for (int k = 0; k < APTS - 1; k++) {
                int a0 = (i * APTS + k) * 3, a1 = a0 + 3;
                float x0 = (float) (APT[a0] - c.f_82479_), y0 = (float) (APT[a0 + 1] - c.f_82480_),
                        z0 = (float) (APT[a0 + 2] - c.f_82481_);
                float x1 = (float) (APT[a1] - c.f_82479_), y1 = (float) (APT[a1 + 1] - c.f_82480_),
                        z1 = (float) (APT[a1 + 2] - c.f_82481_);
                // side vector = segment x (midpoint - camera)
                float ax = x1 - x0, ay = y1 - y0, az = z1 - z0;
                float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f, mz = (z0 + z1) * 0.5f;
                // Crossing the segment with the camera-to-midpoint vector gives a side direction
                // perpendicular to both, so the ribbon faces the camera.
                float sx = ay * mz - az * my, sy = az * mx - ax * mz, sz = ax * my - ay * mx;
                float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
                // A segment pointing straight at the camera has no side direction and is skipped.
                if (sl < 1e-6f) continue;
                // Scales the side vector to half the width, so the quad spans w in total.
                float h = w * 0.5f / sl;
                sx *= h;
                sy *= h;
                sz *= h;
                // Colour is already scaled by k2, and alpha is addAlpha * k2, so arcs blend
                // additively in the premultiplied blend.
                quad(vc, m, n, x0 - sx, y0 - sy, z0 - sz, x1 - sx, y1 - sy, z1 - sz,
                        x1 + sx, y1 + sy, z1 + sz, x0 + sx, y0 + sy, z0 + sz, 12, r, g, b, addAlpha * k2);
            }
        }
    }

    // ==================== missiles ====================

    // smoke trail, exhaust flame and occasional sparks behind a missile;
    // the trail thins out once the missile is close to its target
    static void missileTick(LexMissile40 m) {
        // Runs for each missile the hook reports; every effect is placed relative to its current
        // velocity.
        ClientLevel lvl = (ClientLevel) m.m_9236_();
        Vec3 v = m.m_20184_();
        double sp = v.m_82553_();
        // A nearly stationary missile uses straight up as its heading.
        Vec3 dir = sp < 1e-4 ? new Vec3(0, 1, 0) : v.m_82490_(1 / sp);
        // exhaust point just behind the body
        double tx = m.m_20185_() - dir.f_82479_ * 0.6, ty = m.m_20186_() + 0.25 - dir.f_82480_ * 0.6,
                tz = m.m_20189_() - dir.f_82481_ * 0.6;
        // Exhaust point 0.6 blocks behind the body and 0.25 up; a target id below 0 means no
        // target.
        Entity target = m.targetId() >= 0 ? lvl.m_6815_(m.targetId()) : null;
        // Close means within 6 blocks (squared distance under 36): one small, short-lived puff per
        // tick instead of three.
        boolean close = target != null && target.m_20280_(m) < 36.0;
        int puffs = close ? 1 : 3;
        for (int k = 0; k < puffs; k++) {
            // Puffs are spread back along this tick's travel at fractions 0, 1/3 and 2/3, so a
            // fast missile leaves a continuous trail instead of gaps.
            double f = k / (double) puffs;       // spread puffs over the tick's travel
            smoke(lvl, tx - v.f_82479_ * f, ty - v.f_82480_ * f, tz - v.f_82481_ * f,
                    (RNG.m_188500_() - 0.5) * 0.02, 0.01 + RNG.m_188500_() * 0.015,
                    (RNG.m_188500_() - 0.5) * 0.02, close ? 18f + RNG.m_188503_(10) : 36f + RNG.m_188503_(26),
                    0.5f, close ? 1.2f : 1.7f + RNG.m_188501_() * 0.8f, 0.84f, close ? 0.35f : 0.5f);
            trailPuffs++;
        }
        // A short backward flame that shrinks from 0.45 to 0.15.
        fire(tx, ty, tz, -dir.f_82479_ * 0.05, -dir.f_82480_ * 0.05, -dir.f_82481_ * 0.05,
                3f + RNG.m_188503_(2), 0.45f, 0.15f, 1f);
        // A spark on about one tick in four.
        if (RNG.m_188501_() < 0.25f)
            spark(tx, ty, tz, -dir.f_82479_ * 0.2 + (RNG.m_188500_() - 0.5) * 0.1, -dir.f_82480_ * 0.2,
                    -dir.f_82481_ * 0.2 + (RNG.m_188500_() - 0.5) * 0.1, 5f, 0.04f, 0.9f);
        LexMechSounds40.missileLoop(m);
    }

    // ==================== foot plants ====================

    // step sound, block particles, dust ring and camera shake, scaled by plant strength
    static void footPlant(LexMech40 m, int foot) {
        // Position and strength come from the rig's last plant, which must be set before this hook
        // runs.
        ClientLevel lvl = (ClientLevel) m.m_9236_();
        float strength = m.rig.lastPlantStrength;
        double x = m.rig.plantX, y = m.rig.plantY, z = m.rig.plantZ;
        // Volume grows with strength, from 0.9 at 0 to 2.0 at 1.
        lvl.m_7785_(x, y, z, LexMechRegistry40.STEP, SoundSource.HOSTILE, 0.9f + 1.1f * strength,
                0.86f + RNG.m_188501_() * 0.12f, false);
        BlockPos below = BlockPos.m_274561_(x, y - 0.2, z);
        BlockState ground = lvl.m_8055_(below);
        if (!ground.m_60795_()) {
            footDust++;
            BlockParticleOption opt = new BlockParticleOption(ParticleTypes.f_123794_, ground);
            // 4 + 6 * strength block particles; strength 1 gives 10.
            for (int k = 0; k < 4 + (int) (6f * strength); k++) {
                double a = RNG.m_188500_() * Math.PI * 2, s = 0.08 + RNG.m_188500_() * 0.15;
                lvl.m_7106_(opt, x + Math.cos(a) * 0.7, y + 0.05, z + Math.sin(a) * 0.7,
                        Math.cos(a) * s, 0.08 + RNG.m_188500_() * 0.12, Math.sin(a) * s);
            }
            // Dust ring radius 1.6 + strength with 5 + 5 * strength sprites; strength 1 gives
            // radius 2.6 and 10 sprites.
            dustRing(lvl, x, y, z, ground, 1.6f + strength, 5 + (int) (5f * strength));
        }
        shakeAt(x, y, z, 0.55f * strength, 22f);
    }

    // ==================== client tick (simulation) ====================

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Simulates once per client tick, after the game's own tick work.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // A new level, or leaving the world (null), empties every pool, the mech map, the shake
        // and the wrecks, so nothing from the old level is drawn or collides with the new one.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            count = tcount = rcount = dcount = acount = 0;
            MECHS.clear();
            shake = 0;
            LexMechWreck41.clear();
        }
        // The level check runs before the pause check, so pools are cleared even while paused;
        // while paused, everything freezes.
        if (mc.f_91073_ == null || mc.m_91104_()) return;

        // Heat and wreck pieces advance before the pools, in the same tick.
        LexMechHeat40.clientTick(mc);
        LexMechWreck41.tick(mc.f_91073_);

        // sprites: age, move, drag, gravity
        int i = 0;
        // i only advances when the sprite survives, because removeSprite moves an unprocessed
        // sprite into slot i.
        while (i < count) {
            AGE[i] += 1;
            if (AGE[i] >= LIFE[i]) { removeSprite(i); continue; }
            // The pre-move position is saved every tick for interpolation in render.
            OX[i] = X[i];
            OY[i] = Y[i];
            OZ[i] = Z[i];
            VX[i] *= DRAG[i];
            // Drag is applied before gravity, so a sprite with GRAV 0.045 and DRAG 0.94 falls
            // toward about 0.75 blocks per tick.
            VY[i] = VY[i] * DRAG[i] - GRAV[i];
            VZ[i] *= DRAG[i];
            X[i] += VX[i];
            Y[i] += VY[i];
            Z[i] += VZ[i];
            ROT[i] += ROTV[i];
            // falling sparks bounce off solid blocks (checked every 4th tick per sprite)
            if (SPRITE[i] == SPARK && VY[i] < 0 && (i & 3) == ((int) AGE[i] & 3)) {
                BlockPos p = BlockPos.m_274561_(X[i], Y[i], Z[i]);
                // On hitting a solid block, the spark goes back to last tick's height and bounces
                // up with 35% of its speed, losing 40% horizontally.
                if (!mc.f_91073_.m_8055_(p).m_60812_(mc.f_91073_, p).m_83281_()) {
                    Y[i] = OY[i];
                    VY[i] = -VY[i] * 0.35f;
                    VX[i] *= 0.6f;
                    VZ[i] *= 0.6f;
                }
            }
            i++;
        }

        // tracers: advance, and trigger the impact when they arrive
        int t = 0;
        // t only advances for tracers still in flight, since removeTracer moves the last tracer
        // into slot t.
        while (t < tcount) {
            TPOSO[t] = TPOS[t];
            TPOS[t] += TSPEED[t];
            if (TPOS[t] >= TLEN[t]) {
                // The end point and all hit data are copied to locals first because removeTracer
                // overwrites this slot.
                double ex = TX[t] + TDX[t] * TLEN[t], ey = TY[t] + TDY[t] * TLEN[t],
                        ez = TZ[t] + TDZ[t] * TLEN[t];
                int kind = TKIND[t];
                float extra = TEXTRA[t], rx = TRX[t], ry = TRY[t], rz = TRZ[t];
                boolean glance = TGLANCE[t];
                float ox = TOX[t], oy = TOY[t], oz = TOZ[t];
                Entity body = TANCHOR[t] >= 0 ? mc.f_91073_.m_6815_(TANCHOR[t]) : null;
                removeTracer(t);
                // A glance on a still-loaded living body goes to ricochet, using the part-local
                // offset against the body's current pose.
                if (kind == 3 && body instanceof LivingEntity le) {
                    ricochet(le, (int) extra, ox, oy, oz, rx, ry, rz);
                } else {
                    // an anchored hit lands relative to the body's current position
                    if (body != null) {
                        ex = body.m_20185_() + ox;
                        ey = body.m_20186_() + oy;
                        ez = body.m_20189_() + oz;
                    }
                    impact(ex, ey, ez, kind, extra, rx, ry, rz, glance);
                }
            } else t++;
        }

        // arcs: re-roll the jag every tick, expire on age
        t = 0;
        // Surviving arcs are re-jagged every tick.
        while (t < acount) {
            AAGE[t] += 1;
            if (AAGE[t] >= ALIFE[t]) removeArc(t);
            else {
                jag(t);
                t++;
            }
        }

        // rings
        t = 0;
        while (t < rcount) {
            RAGE[t] += 1;
            if (RAGE[t] >= RLIFE[t]) removeRing(t); else t++;
        }

        // debris: ballistic flight with bounces off blocks
        t = 0;
        // Debris follows the same swap-remove loop pattern as sprites.
        while (t < dcount) {
            DAGE[t] += 1;
            if (DAGE[t] >= DLIFE[t]) { removeDebris(t); continue; }
            DOX[t] = DX[t]; DOY[t] = DY[t]; DOZ[t] = DZ[t];
            // Gravity of 0.05 per tick and 2% horizontal drag.
            DVY[t] -= 0.05f;
            DVX[t] *= 0.98f; DVZ[t] *= 0.98f;
            float nx = DX[t] + DVX[t], ny = DY[t] + DVY[t], nz = DZ[t] + DVZ[t];
            BlockPos p = BlockPos.m_274561_(nx, ny, nz);
            // The step is tested against the block at the next position before the chunk moves.
            if (!mc.f_91073_.m_8055_(p).m_60812_(mc.f_91073_, p).m_83281_()) {
                // Falling into a block counts as a floor: the chunk keeps its height and bounces
                // up at 30% speed, losing 45% horizontally and 40% of its spin.
                if (DVY[t] < 0) {            // floor hit: bounce and lose speed
                    DVY[t] = -DVY[t] * 0.3f;
                    DVX[t] *= 0.55f;
                    DVZ[t] *= 0.55f;
                    DANGV[t] *= 0.6f;
                    ny = DY[t];
                } else {                      // wall hit: bounce back horizontally
                    // Moving up or level into a block counts as a wall: horizontal velocity
                    // reverses at 30% and the chunk keeps its x and z, while vertical motion
                    // continues.
                    DVX[t] = -DVX[t] * 0.3f;
                    DVZ[t] = -DVZ[t] * 0.3f;
                    nx = DX[t];
                    nz = DZ[t];
                }
            }
            DX[t] = nx;
            DY[t] = ny;
            DZ[t] = nz;
            DANG[t] += DANGV[t];
            // burning chunks trail smoke and some fire early in their life
            if (DBURN[t] && ((int) DAGE[t] & 1) == 0 && DAGE[t] < DLIFE[t] * 0.6f) {
                smoke(mc.f_91073_, DX[t], DY[t], DZ[t], 0, 0.03, 0, 25f, 0.25f, 1f, 0.15f, 0.5f);
                if (((int) DAGE[t] & 3) == 0)
                    fire(DX[t], DY[t], DZ[t], 0, 0.02, 0, 4f, 0.35f, 0.15f, 0.9f);
            }
            t++;
        }

        // shakeTime keeps running so the shake waveform stays continuous. Shake loses 16% per
        // tick: 5 falls to about 0.87 after 10 ticks, and values under 0.01 become 0.
        shakeTime += 1f;
        shake *= 0.84f;
        if (shake < 0.01f) shake = 0;

        // Counts live missile entities this tick and keeps the highest count.
        int missiles = 0;
        for (Entity en : mc.f_91073_.m_104735_()) if (en instanceof LexMissile40) missiles++;
        maxMissilesSeen = Math.max(maxMissilesSeen, missiles);
    }

    // Amount of smoke and dust near a point: for each smoke or dust sprite
    // within r, its faded alpha times its squared half-size.
    public static double smokeAround(double px, double py, double pz, double r) {
        // Uses the same size and fade curves as drawSprite, but at whole ticks and without
        // fade-in. Example: alpha 0.8 at t 0.5 with sizes 1 to 3 gives 0.8 * 0.25 * 1.25² ≈ 0.31.
        double sum = 0;
        for (int i = 0; i < count; i++) {
            int sp = SPRITE[i];
            // Only the four smoke cells (6 to 9) and dust count.
            if (sp != DUST && (sp < SMOKE || sp > SMOKE + 3)) continue;
            double dx = X[i] - px, dy = Y[i] - py, dz = Z[i] - pz;
            if (dx * dx + dy * dy + dz * dz > r * r) continue;
            float t = Mth.m_14036_(AGE[i] / LIFE[i], 0, 1);
            float fade = 1f - t;
            float size = S0[i] + (S1[i] - S0[i]) * (1f - (1f - t) * (1f - t));
            sum += A[i] * fade * fade * (size * 0.5f) * (size * 0.5f);
        }
        return sum;
    }

    // swap-remove helpers for each pool
    static void removeSprite(int i) {
        // Moves the last live sprite into slot i. Every per-sprite array must be copied here; an
        // array left out would keep stale values for the moved sprite.
        int j = --count;
        if (i == j) return;
        X[i] = X[j]; Y[i] = Y[j]; Z[i] = Z[j]; OX[i] = OX[j]; OY[i] = OY[j]; OZ[i] = OZ[j];
        VX[i] = VX[j]; VY[i] = VY[j]; VZ[i] = VZ[j]; AGE[i] = AGE[j]; LIFE[i] = LIFE[j];
        S0[i] = S0[j]; S1[i] = S1[j]; ROT[i] = ROT[j]; ROTV[i] = ROTV[j];
        R[i] = R[j]; G[i] = G[j]; B[i] = B[j]; A[i] = A[j]; ADD[i] = ADD[j];
        DRAG[i] = DRAG[j]; GRAV[i] = GRAV[j]; STREAK[i] = STREAK[j];
        FADE_IN[i] = FADE_IN[j]; SPRITE[i] = SPRITE[j];
    }

    static void removeTracer(int i) {
        // Moves the last tracer into slot i, including its anchor and offsets.
        int j = --tcount;
        if (i == j) return;
        TX[i] = TX[j]; TY[i] = TY[j]; TZ[i] = TZ[j]; TDX[i] = TDX[j]; TDY[i] = TDY[j]; TDZ[i] = TDZ[j];
        TLEN[i] = TLEN[j]; TPOS[i] = TPOS[j]; TPOSO[i] = TPOSO[j]; TSPEED[i] = TSPEED[j];
        TWIDTH[i] = TWIDTH[j]; TKIND[i] = TKIND[j]; TEXTRA[i] = TEXTRA[j];
        TRX[i] = TRX[j]; TRY[i] = TRY[j]; TRZ[i] = TRZ[j]; TGLANCE[i] = TGLANCE[j];
        TANCHOR[i] = TANCHOR[j]; TOX[i] = TOX[j]; TOY[i] = TOY[j]; TOZ[i] = TOZ[j];
    }

    static void removeRing(int i) {
        // Moves the last ring into slot i, including its three colour floats.
        int j = --rcount;
        if (i == j) return;
        RX[i] = RX[j]; RY[i] = RY[j]; RZ[i] = RZ[j]; RRAD[i] = RRAD[j]; RAGE[i] = RAGE[j]; RLIFE[i] = RLIFE[j];
        RCOL[i * 3] = RCOL[j * 3]; RCOL[i * 3 + 1] = RCOL[j * 3 + 1]; RCOL[i * 3 + 2] = RCOL[j * 3 + 2];
        RALPHA[i] = RALPHA[j];
    }

    static void removeDebris(int i) {
        // Moves the last debris chunk into slot i, including its axis, texture patch and burning
        // flag.
        int j = --dcount;
        if (i == j) return;
        DX[i] = DX[j]; DY[i] = DY[j]; DZ[i] = DZ[j]; DOX[i] = DOX[j]; DOY[i] = DOY[j]; DOZ[i] = DOZ[j];
        DVX[i] = DVX[j]; DVY[i] = DVY[j]; DVZ[i] = DVZ[j]; DANG[i] = DANG[j]; DANGV[i] = DANGV[j];
        DAX[i] = DAX[j]; DAY[i] = DAY[j]; DAZ[i] = DAZ[j]; DSIZE[i] = DSIZE[j]; DAGE[i] = DAGE[j]; DLIFE[i] = DLIFE[j];
        DU[i] = DU[j]; DV[i] = DV[j]; DBURN[i] = DBURN[j];
    }

    // ==================== camera shake ====================

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        // With no shake, the camera angles pass through untouched.
        if (shake <= 0) return;
        // The partial tick keeps the wobble smooth between ticks.
        float t = shakeTime + (float) e.getPartialTick();
        float s = shake;
        // Two sines per axis at unrelated rates give a wobble that does not repeat visibly. Yaw
        // and pitch move by up to 0.675 degrees per unit of shake (3.4 at the cap of 5), and roll
        // by up to 0.3.
        e.setYaw(e.getYaw() + (Mth.m_14031_(t * 2.3f) + 0.5f * Mth.m_14031_(t * 5.1f)) * 0.45f * s);
        e.setPitch(e.getPitch() + (Mth.m_14031_(t * 2.9f + 1.3f) + 0.5f * Mth.m_14031_(t * 6.3f)) * 0.45f * s);
        e.setRoll(e.getRoll() + Mth.m_14031_(t * 3.7f + 0.4f) * 0.3f * s);
    }

    // ==================== rendering ====================

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Draws once per frame at the after-particles stage, and skips all work when every pool is
        // empty.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (count == 0 && tcount == 0 && rcount == 0 && dcount == 0 && acount == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        frames++;
        float pt = e.getPartialTick();
        Camera cam = e.getCamera();
        Vec3 c = cam.m_90583_();
        PoseStack ps = e.getPoseStack();
        // Pushed and popped around the whole draw, so the caller's pose stack is left as it was.
        ps.m_85836_();
        // if a model-view matrix is still applied, cancel it out so the
        // camera-relative vertices are not transformed twice
        Matrix4f m;
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        // Vertices are built relative to the camera. A model-view matrix other than the identity
        // is cancelled by premultiplying its inverse, so it is not applied twice.
        if (mv.equals(IDENTITY, 1.0e-5f)) m = ps.m_85850_().m_252922_();
        else {
            modelViewFixes++;
            // FIXED_POSE is a reused scratch matrix, safe only because rendering runs on the
            // render thread.
            m = FIXED_POSE.set(mv).invert().mul(ps.m_85850_().m_252922_());
        }
        Matrix3f n = ps.m_85850_().m_252943_();
        // Additive sprites write alpha 0.08 when the static Minecraft.m_91085_ check holds and 0
        // otherwise; at 0 they add colour without darkening what is behind them.
        addAlpha = Minecraft.m_91085_() ? 0.08f : 0f;
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        // debris: small lit boxes with the mech texture
        if (dcount > 0) {
            // Debris uses its own render type with the mech texture and world lighting, and that
            // batch is ended before the FX buffer is filled.
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(LexMechRenderer40.TEX));
            for (int i = 0; i < dcount; i++) drawDebris(vc, m, n, mc.f_91073_, i, pt, c);
            buffers.m_109912_(RenderType.m_110458_(LexMechRenderer40.TEX));
        }

        // Rings, sprites, arcs and tracers all share the one FX buffer, ended once at the end.
        VertexConsumer vc = buffers.m_6299_(Types.FX);
        Vector3f left = cam.m_252775_();
        Vector3f up = cam.m_253028_();

        // Rings go first, so they lie under the sorted sprites.
        for (int i = 0; i < rcount; i++) drawRing(vc, m, n, i, pt, c);

        // sprites far to near: the squared distance's float bits sort like
        // the distance itself, packed above the index into one long key
        for (int i = 0; i < count; i++) {
            float x = OX[i] + (X[i] - OX[i]) * pt - (float) c.f_82479_;
            float y = OY[i] + (Y[i] - OY[i]) * pt - (float) c.f_82480_;
            float z = OZ[i] + (Z[i] - OZ[i]) * pt - (float) c.f_82481_;
            float d = x * x + y * y + z * z;
            // Squared distances are never negative, so their float bit patterns order the same way
            // as the values. The index (under 3000) fits in the low 32 bits, and a plain long sort
            // orders the sprites by distance.
            ORDER[i] = ((long) Float.floatToIntBits(d) << 32) | i;
        }
        Arrays.sort(ORDER, 0, count);
        // Walks the sorted keys from the back, so the farthest sprites are drawn first and nearer
        // ones blend over them.
        for (int k = count - 1; k >= 0; k--)
            drawSprite(vc, m, n, (int) ORDER[k], pt, c, left, up);

        // Arcs and tracers are drawn after the sprites and are not sorted.
        for (int i = 0; i < acount; i++) drawArc(vc, m, n, i, c);

        for (int i = 0; i < tcount; i++) drawTracer(vc, m, n, i, pt, c);

        buffers.m_109912_(Types.FX);
        ps.m_85849_();
    }

    // one atlas quad; UVs are inset slightly so neighbouring cells don't
    // bleed. Drawn fullbright with a fixed up normal.
    static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n,
                     float x0, float y0, float z0, float x1, float y1, float z1,
                     float x2, float y2, float z2, float x3, float y3, float z3,
                     int sprite, float r, float g, float b, float a) {
        // Each cell is 0.25 of the atlas with a 0.004 inset. Sprite 13 (DUST) is column 1, row 3,
        // giving u 0.254..0.496 and v 0.754..0.996.
        float u0 = (sprite & 3) * 0.25f + 0.004f, v0 = (sprite >> 2) * 0.25f + 0.004f;
        float u1 = u0 + 0.242f, v1 = v0 + 0.242f;
        // Corners go (u0,v1), (u1,v1), (u1,v0), (u0,v0), so callers pass corners 0 to 3 in that
        // matching order around the quad.
        vc.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_7421_(u0, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_7421_(u1, v1)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_7421_(u1, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_7421_(u0, v0)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(n, 0, 1, 0).m_5752_();
    }

    static void drawSprite(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, float pt,
                           Vec3 c, Vector3f left, Vector3f up) {
        // Age includes the partial tick, so size and fade move smoothly between ticks.
        float age = AGE[i] + pt;
        float t = Mth.m_14036_(age / LIFE[i], 0, 1);
        float x = OX[i] + (X[i] - OX[i]) * pt - (float) c.f_82479_;
        float y = OY[i] + (Y[i] - OY[i]) * pt - (float) c.f_82480_;
        float z = OZ[i] + (Z[i] - OZ[i]) * pt - (float) c.f_82481_;
        // Ease-out growth: halfway through its life a sprite has covered 75% of the way from S0 to
        // S1.
        float size = S0[i] + (S1[i] - S0[i]) * (1 - (1 - t) * (1 - t));
        float fade = 1 - t;
        int sp = SPRITE[i];
        float alpha;
        // smoke and dust fade quadratically, fire holds then drops, the rest linearly
        if (sp == SMOKE || sp == SMOKE + 1 || sp == SMOKE + 2 || sp == SMOKE + 3 || sp == DUST)
            alpha = A[i] * fade * fade;
        else if (sp >= FIRE && sp < SMOKE) alpha = A[i] * (1 - t * t);
        else alpha = A[i] * fade;
        // Example: with FADE_IN 3 at age 1.5, the alpha is halved.
        if (FADE_IN[i] > 0 && age < FADE_IN[i]) alpha *= age / FADE_IN[i];
        // Nearly invisible sprites are skipped entirely.
        if (alpha <= 0.003f) return;

        float r = R[i], g = G[i], b = B[i];
        // By the end of its life a fire sprite keeps 45% of its green and 15% of its blue, so it
        // ends red.
        if (sp >= FIRE && sp < SMOKE) {        // fire cools towards red
            g *= 1 - 0.55f * t;
            b *= 1 - 0.85f * t;
        }
        // premultiplied colour; ADD=1 sprites drop their alpha to addAlpha so
        // they blend additively, ADD=0 sprites blend normally
        float add = ADD[i];
        // Colour is premultiplied by alpha to match the ONE, ONE_MINUS_SRC_ALPHA blend.
        float pr = r * alpha, pg = g * alpha, pb = b * alpha;
        // For ADD 1 the written alpha becomes alpha * addAlpha, which nearly or fully stops it
        // darkening the background; for ADD 0 it stays alpha.
        float pa = alpha * (1 - add + add * addAlpha);

        float h = size * 0.5f;
        if (STREAK[i] > 0) {                   // velocity-stretched streak
            // direction from the last tick's movement, else the stored velocity
            float vx = X[i] - OX[i], vy = Y[i] - OY[i], vz = Z[i] - OZ[i];
            float vl = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
            if (vl < 1e-4f) {
                vx = VX[i];
                vy = VY[i];
                vz = VZ[i];
                vl = Mth.m_14116_(vx * vx + vy * vy + vz * vz);
            }
            float ax, ay, az;
            if (vl < 1e-4f) { ax = 0; ay = 1; az = 0; vl = 0; }
            else { ax = vx / vl; ay = vy / vl; az = vz / vl; }
            // Streak length is at least the sprite size; a spark moving 0.5 blocks per tick with
            // STREAK 2.6 is 1.3 blocks long.
            float len = Math.max(size, vl * STREAK[i]);
            // side vector = axis x view direction
            float sx = ay * z - az * y, sy = az * x - ax * z, sz = ax * y - ay * x;
            float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
            // A spark moving straight toward or away from the camera has no side direction and is
            // not drawn that frame.
            if (sl < 1e-5f) return;
            sx = sx / sl * h;
            sy = sy / sl * h;
            sz = sz / sl * h;
            // The head sits at the sprite position and the tail trails behind it along the motion.
            float bx = x - ax * len, by = y - ay * len, bz = z - az * len;
            quad(vc, m, n, bx - sx, by - sy, bz - sz, x - sx, y - sy, z - sz,
                    x + sx, y + sy, z + sz, bx + sx, by + sy, bz + sz, sp, pr, pg, pb, pa);
            return;
        }
        // rotated camera-facing billboard
        float rot = ROT[i] + ROTV[i] * pt;
        // Rotating the camera's left and up vectors by the interpolated angle gives the
        // billboard's spun basis.
        float cs = Mth.m_14089_(rot), sn = Mth.m_14031_(rot);
        float lx = (left.x() * cs + up.x() * sn) * h, ly = (left.y() * cs + up.y() * sn) * h,
                lz = (left.z() * cs + up.z() * sn) * h;
        float ux = (-left.x() * sn + up.x() * cs) * h, uy = (-left.y() * sn + up.y() * cs) * h,
                uz = (-left.z() * sn + up.z() * cs) * h;
        quad(vc, m, n, x + lx - ux, y + ly - uy, z + lz - uz, x - lx - ux, y - ly - uy, z - lz - uz,
                x - lx + ux, y - ly + uy, z - lz + uz, x + lx + ux, y + ly + uy, z + lz + uz,
                sp, pr, pg, pb, pa);
    }

    // tracer: a ribbon trailing up to 3.2 blocks behind the head, plus a
    // glow quad at the head
    static void drawTracer(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, float pt, Vec3 c) {
        // Interpolated travel, capped at the path length so the head never draws past the hit
        // point.
        double pos = Math.min(TLEN[i], TPOSO[i] + (TPOS[i] - TPOSO[i]) * pt);
        // The tail trails 3.2 blocks behind but never before the muzzle: at 2 blocks of travel the
        // ribbon is 2 blocks long.
        double tail = Math.max(0, pos - 3.2);
        float hx = (float) (TX[i] + TDX[i] * pos - c.f_82479_);
        float hy = (float) (TY[i] + TDY[i] * pos - c.f_82480_);
        float hz = (float) (TZ[i] + TDZ[i] * pos - c.f_82481_);
        float tx = (float) (TX[i] + TDX[i] * tail - c.f_82479_);
        float ty = (float) (TY[i] + TDY[i] * tail - c.f_82480_);
        float tz = (float) (TZ[i] + TDZ[i] * tail - c.f_82481_);
        // side vector = direction x view direction
        float ax = (float) TDX[i], ay = (float) TDY[i], az = (float) TDZ[i];
        // Crossing the direction with the camera-to-head vector gives a side direction, so the
        // ribbon faces the camera.
        float sx = ay * hz - az * hy, sy = az * hx - ax * hz, sz = ax * hy - ay * hx;
        float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
        if (sl < 1e-5f) return;
        float w = TWIDTH[i];
        // Side offset of TWIDTH on each side, so a 0.16 tracer is 0.32 wide.
        sx = sx / sl * w;
        sy = sy / sl * w;
        sz = sz / sl * w;
        quad(vc, m, n, tx - sx, ty - sy, tz - sz, hx - sx, hy - sy, hz - sz,
                hx + sx, hy + sy, hz + sz, tx + sx, ty + sy, tz + sz,
                TRACER, 1f, 0.78f, 0.38f, addAlpha);
        // The head glow is a square reaching 2.6 * width from the head along both the path and the
        // side: 0.416 blocks each way for width 0.16.
        float h = w * 2.6f;
        quad(vc, m, n, hx - sx * 2.6f - ax * h, hy - sy * 2.6f - ay * h, hz - sz * 2.6f - az * h,
                hx - sx * 2.6f + ax * h, hy - sy * 2.6f + ay * h, hz - sz * 2.6f + az * h,
                hx + sx * 2.6f + ax * h, hy + sy * 2.6f + ay * h, hz + sz * 2.6f + az * h,
                hx + sx * 2.6f - ax * h, hy + sy * 2.6f - ay * h, hz + sz * 2.6f - az * h,
                GLOW, 1f, 0.75f, 0.4f, addAlpha);
    }

    // flat horizontal ring quad expanding with an ease-out and fading
    static void drawRing(VertexConsumer vc, Matrix4f m, Matrix3f n, int i, float pt, Vec3 c) {
        // Uses the partial tick and clamps t to 0..1.
        float t = Mth.m_14036_((RAGE[i] + pt) / RLIFE[i], 0, 1);
        // Cubic ease-out: at t 0.5, e is 0.875, so a ring with RRAD 5.5 has already reached 0.4 +
        // 4.8125 ≈ 5.21.
        float e = 1 - (1 - t) * (1 - t) * (1 - t);
        float r = 0.4f + RRAD[i] * e;
        // Alpha falls off quadratically: 25% at half life.
        float a = RALPHA[i] * (1 - t) * (1 - t);
        float x = (float) (RX[i] - c.f_82479_), y = (float) (RY[i] - c.f_82480_), z = (float) (RZ[i] - c.f_82481_);
        // Colour is premultiplied by alpha, but only 35% of the alpha is written, so the ring
        // darkens the background less than its brightness suggests.
        float cr = RCOL[i * 3] * a, cg = RCOL[i * 3 + 1] * a, cb = RCOL[i * 3 + 2] * a;
        // A flat square at the ring's height; the RING texture cell gives it its round shape.
        quad(vc, m, n, x - r, y, z + r, x + r, y, z + r, x + r, y, z - r, x - r, y, z - r,
                RING, cr, cg, cb, a * 0.35f);
    }

    // debris chunk: a flat tumbling box, lit by the light at its position and
    // shrinking over its last 10 ticks
    static void drawDebris(VertexConsumer vc, Matrix4f m, Matrix3f nm, ClientLevel lvl, int i,
                           float pt, Vec3 c) {
        // Interpolated chunk centre, relative to the camera.
        float x = DOX[i] + (DX[i] - DOX[i]) * pt - (float) c.f_82479_;
        float y = DOY[i] + (DY[i] - DOY[i]) * pt - (float) c.f_82480_;
        float z = DOZ[i] + (DZ[i] - DOZ[i]) * pt - (float) c.f_82481_;
        // Half size, shrinking linearly over the last 10 ticks: with 5 ticks left it is half size.
        float s = DSIZE[i] * 0.5f * Math.min(1f, (DLIFE[i] - DAGE[i]) / 10f);
        // Chunks too small to see are skipped.
        if (s <= 0.01f) return;
        // Light is taken at the chunk's tick position, not the interpolated one.
        int light = LevelRenderer.m_109541_(lvl, BlockPos.m_274561_(DX[i], DY[i], DZ[i]));
        float ang = DANG[i] + DANGV[i] * pt;
        // QUAT is reused scratch; the returned quaternion is that same object.
        Quaternionf q = QUAT.fromAxisAngleRad(DAX[i], DAY[i], DAZ[i], ang);
        // Each face shows the same 0.025 by 0.05 patch from the chunk's texture corner.
        float u0 = DU[i], v0 = DV[i], u1 = u0 + 0.025f, v1 = v0 + 0.05f;
        Vector3f[] cn = CORNERS;
        // Corner index bits pick the sign on each axis: bit 0 for x, bit 1 for y, bit 2 for z. The
        // box is flattened to 45% on y before rotation.
        for (int k = 0; k < 8; k++) {       // box corners (+/-s, +/-0.45s, +/-s)
            cn[k].set((k & 1) == 0 ? -s : s, (k & 2) == 0 ? -s * 0.45f : s * 0.45f,
                    (k & 4) == 0 ? -s : s);
            q.transform(cn[k]);
            cn[k].add(x, y, z);
        }
        // Six faces given as corner quads; the winding sets the normal direction.
        int[][] faces = FACES;
        for (int[] f : faces) {
            Vector3f a = cn[f[0]], b = cn[f[1]], cc = cn[f[2]], d = cn[f[3]];
            // face normal from two edges
            Vector3f nrm = E1.set(b).sub(a).cross(E2.set(d).sub(a)).normalize();
            // A fixed 0.8 vertex colour; brightness otherwise comes from the packed world light
            // and the normal.
            float shade = 0.8f;
            vc.m_252986_(m, a.x, a.y, a.z).m_85950_(shade, shade, shade, 1f).m_7421_(u0, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nm, nrm.x, nrm.y, nrm.z).m_5752_();
            vc.m_252986_(m, b.x, b.y, b.z).m_85950_(shade, shade, shade, 1f).m_7421_(u1, v0).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nm, nrm.x, nrm.y, nrm.z).m_5752_();
            vc.m_252986_(m, cc.x, cc.y, cc.z).m_85950_(shade, shade, shade, 1f).m_7421_(u1, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nm, nrm.x, nrm.y, nrm.z).m_5752_();
            vc.m_252986_(m, d.x, d.y, d.z).m_85950_(shade, shade, shade, 1f).m_7421_(u0, v1).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(nm, nrm.x, nrm.y, nrm.z).m_5752_();
        }
    }

    // ---------- scratch (render thread only) ----------

    private static final Matrix4f IDENTITY = new Matrix4f();
    /**
     * Written each frame that a model-view matrix has to be cancelled; render thread only.
     */
    private static final Matrix4f FIXED_POSE = new Matrix4f();   // inverse model-view times the pose
    /**
     * Eight corner vectors reused by every drawDebris call; filled in the static block below.
     */
    private static final Vector3f[] CORNERS = new Vector3f[8];
    private static final Quaternionf QUAT = new Quaternionf();
    private static final Vector3f E1 = new Vector3f();
    private static final Vector3f E2 = new Vector3f();
    /**
     * Corner quads per box face. {0,1,3,2} holds the four corners with bit 2 clear (the -z face)
     * and {4,6,7,5} the +z face; the next two rows are -y and +y, and the last two are -x and +x.
     */
    private static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 6, 7, 5},
            {0, 4, 5, 1}, {2, 3, 7, 6},
            {0, 2, 6, 4}, {1, 5, 7, 3}};
    static {
        // Filled once so drawDebris can write into the corners without allocating.
        for (int k = 0; k < 8; k++) CORNERS[k] = new Vector3f();
    }

    // the FX render type: quads with the atlas texture and a premultiplied
    // alpha blend, depth-tested without depth writes
    static final class Types extends RenderType {
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(770, 771, 32774);
        /**
         * Setup applies the two BlendMode objects, then enables blending with ONE /
         * ONE_MINUS_SRC_ALPHA for both colour and alpha. Clear disables blending and restores the
         * default function for later render types.
         */
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
                new RenderStateShard.TransparencyStateShard("brivilia_lexmech40_premultiplied",
                () -> {
                    Types.OPAQUE_MODE.m_85526_();
                    Types.EYES_MODE.m_85526_();
                    RenderSystem.enableBlend();
                    // premultiplied alpha: src ONE, dst ONE_MINUS_SRC_ALPHA for colour and alpha
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Quads with a 262144-byte buffer, sampling the FX atlas with blur on and mipmaps off, and
         * using the premultiplied transparency above. The remaining shards come from RenderType's
         * shared state fields.
         */
        static final RenderType FX = RenderType.m_173215_(
                "brivilia_lexmech40_fx", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
                262144, false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173073_)
                        .m_173290_(new RenderStateShard.TextureStateShard(LexMechFx40.ATLAS, true, false))
                        .m_110685_(Types.PREMULTIPLIED).m_110661_(Types.f_110110_).m_110663_(Types.f_110113_)
                        .m_110687_(Types.f_110115_).m_110691_(false));

        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }
    }

    /**
     * Gives other classes access to the FX render type, which is nested in the private Types
     * subclass.
     */
    static RenderType fxType() {
        return Types.FX;
    }
}
