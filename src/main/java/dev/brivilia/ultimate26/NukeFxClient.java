/*
 * Keeps a short list of recent blasts and drives every client effect from it. accept validates an
 * incoming blast, aligns its start tick with the local clock, probes the ground under it and
 * schedules its sounds. The end-of-tick handler expires blasts and spawns particles, while the
 * render, camera, FOV, fog and overlay handlers each recompute a blast's age as the level clock
 * minus its start plus the partial tick. The blast list and the remembered level are static state
 * shared by all handlers, and a change of level clears the list in both accept and tick. The
 * render handlers also write the public counters and last-value fields.
 */
package dev.brivilia.ultimate26;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.SolarRays33;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side presentation of the nuke. It keeps a small ring of recent
 * blasts, spawns shock-front particles, plays the layered boom and a
 * decaying rumble train, shakes the camera, widens the FOV, tints the fog,
 * flashes the screen, and draws the ground dust ring and the sun dome
 * (see {@link SunDome40}).
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class NukeFxClient {
    private NukeFxClient() {
    }

    /**
     * Ordered oldest first: accept appends and evicts index 0 when full, and tick removes expired
     * entries, so the last element is the newest blast.
     */
    private static final List<Blast> BLASTS = new ArrayList<>();
    /**
     * A fifth blast pushes out the oldest, so at most four are ever tracked.
     */
    private static final int MAX_BLASTS = 4;
    /**
     * Blocks per tick. At 340 blocks the boom lags by 340 / 17 = 20 ticks.
     */
    private static final double SOUND_SPEED = 17.0;
    /**
     * A blast is dropped once its age exceeds this many ticks.
     */
    private static final int FX_LIFE = 170;
    /**
     * Only compared by identity against the current level, so blasts from a previous level are
     * discarded.
     */
    private static Object level;

    /**
     * One tracked blast. The origin, clamped radius, start tick, terrain flag and caster id are
     * fixed. The ground fields are filled by probeGround, and the per-frame fields by update.
     */
    private static final class Blast {
        final double x;
        final double y;
        final double z;
        final float radius;
        final long start;
        final boolean terrain;
        final int casterId;
        /**
         * Each blast has its own random source for the particle jitter spawned in tick.
         */
        final RandomSource random = RandomSource.m_216327_();
        /**
         * Stays at the origin y unless the blast is grounded; then it is the surface height that
         * particles and dust sit on.
         */
        double groundY;
        /**
         * Set whenever the ground is known, even when the blast is too high to count as grounded.
         */
        double groundHeight;
        boolean groundKnown;
        boolean grounded;
        int groundProbes;
        /**
         * Falls back to this default state unless the probe finds a usable surface block under a
         * grounded blast.
         */
        BlockState debris = Blocks.f_50493_.m_49966_();
        /**
         * Starts at -1 so the first tick at age 0 still spawns particles.
         */
        int lastParticleTick = -1;

        // per-frame values cached by the render events
        boolean visible;
        /**
         * Age in ticks including the partial tick. update writes it, together with shockR and
         * domeA, before each draw.
         */
        float t;
        float shockR;
        float domeA;
        /**
         * Distance to the risen dome centre, used only to sort the dome draw order.
         */
        float camDist;

        Blast(double x, double y, double z, float radius, long start, boolean terrain, int casterId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.start = start;
            this.terrain = terrain;
            this.casterId = casterId;
        }
    }

    public static int activeBlasts() {
        return BLASTS.size();
    }

    /**
     * Age of the newest blast in ticks, or -1 when there are no blasts or no level is loaded.
     */
    public static float newestAge() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (BLASTS.isEmpty() || minecraft.f_91073_ == null) {
            return -1.0f;
        }
        return minecraft.f_91073_.m_46467_() - BLASTS.get(BLASTS.size() - 1).start;
    }

    // telemetry
    public static int blastsReceived;
    public static int flashFrames;
    public static int fireballFrames;
    public static int domeFrames;
    public static int cloudFrames;
    public static int shakeFrames;
    public static int overlayFrames;
    public static int fogFrames;
    public static int boomSounds;
    public static int rumbleSounds;
    public static int particlesSpawned;
    public static int lastFrameQuads;
    public static int maxFrameQuads;
    public static int lastPuffs;
    public static float lastFlashAlpha;
    public static float lastShakeDegrees;
    public static float lastShockRadius;
    public static float lastFireballRadius;
    public static float lastCloudHeight;
    /**
     * NaN whenever the newest blast's ground height is unknown.
     */
    public static double lastGroundY = Double.NaN;
    public static boolean lastGroundKnown;
    public static boolean lastGrounded;
    public static int groundFxFrames;
    public static int airBurstFrames;
    public static net.minecraft.world.phys.Vec3 lastOrigin = net.minecraft.world.phys.Vec3.f_82478_;
    public static float lastRadius;
    public static boolean lastTerrain;
    public static int sunFrames;             // blast-frames where the dome drew quads
    public static int sunInsideFrames;
    public static int sunDepthFrames;        // blasts drawn with the depth surface type
    public static float lastSunRadius;
    public static float lastSunRise;
    public static float lastSunAlpha;
    public static float lastSunInside;
    public static float lastSunAge;
    public static int lastSunQuads;
    public static int maxSunQuads;
    public static long sunSparks;            // sparks fired
    public static int sunStage;              // 2 = drawn after particles (fabulous), 1 = after weather
    public static int mushroomPuffs;

    /**
     * Drops the packet when no level is loaded, when a coordinate is not finite, or when the
     * radius is not positive. The negated comparison also rejects a NaN radius.
     */
    public static void accept(int casterId, long t100, double x, double y, double z, float radius, boolean terrain) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel clientLevel = minecraft.f_91073_;
        if (clientLevel == null) {
            return;
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !(radius > 0.0f)) {
            return;
        }
        // A packet arriving after a level change must not mix with blasts from the old level.
        if (level != clientLevel) {
            BLASTS.clear();
            level = clientLevel;
        }
        // Use the sent start time when it is close to the local clock,
        // otherwise start the blast now.
        long now = clientLevel.m_46467_();
        long off = t100;
        // With now = 1000: a sent time of 985 is within 40 ticks, so the blast starts at 985 and
        // is already 15 ticks old. A sent time of 900 is 100 ticks off, so the blast starts at
        // 1000.
        long localStart = Math.abs(now - off) <= 40 ? off : now;
        if (BLASTS.size() >= MAX_BLASTS) {
            BLASTS.remove(0);
        }
        // The radius is capped at 64, so a sent radius of 100 acts as 64 for every effect.
        Blast blast = new Blast(x, y, z, Math.min(64.0f, radius), localStart, terrain, casterId);
        BLASTS.add(blast);
        // The probe runs after the add so that probeGround sees this blast as the newest and
        // updates the ground telemetry.
        probeGround(clientLevel, blast);
        blastsReceived++;
        lastOrigin = new net.minecraft.world.phys.Vec3(x, y, z);
        lastRadius = blast.radius;
        lastTerrain = terrain;
        playSounds(minecraft, blast);
    }

    /**
     * Ground is looked up only when the chunk holding the origin is loaded (block coordinates
     * shifted right by 4). Otherwise the blast stays ungrounded with groundY at its origin, and
     * tick retries the probe.
     */
    private static void probeGround(ClientLevel level, Blast blast) {
        int xi = Mth.m_14107_(blast.x);
        int zi = Mth.m_14107_(blast.z);
        blast.groundProbes++;
        // Each probe resets these first, so a failed retry leaves a consistent airborne state.
        blast.groundKnown = false;
        blast.grounded = false;
        blast.groundY = blast.y;
        if (level.m_7232_(xi >> 4, zi >> 4)) {
            int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, xi, zi);
            // A height at or below the level's lower bound counts as no ground found.
            if (ground > level.m_141937_()) {
                blast.groundKnown = true;
                blast.groundHeight = ground;
                // Grounded when the origin is within 1.6 radii of the surface. With radius 10, an
                // origin at y = 80 over ground at 66 is 14 blocks above, within 16, so it is
                // grounded.
                blast.grounded = Math.abs(blast.y - ground) <= blast.radius * 1.6f;
                if (blast.grounded) {
                    blast.groundY = ground;
                    // The block half a block below the surface height becomes the debris for soil
                    // particles when it passes both state checks; otherwise the default state is
                    // kept.
                    BlockState state = level.m_8055_(BlockPos.m_274561_(blast.x, ground - 0.5, blast.z));
                    blast.debris = !state.m_60795_() && state.m_60819_().m_76178_()
                            ? state : Blocks.f_50493_.m_49966_();
                }
            }
        }
        // Only the newest blast updates the ground telemetry. A retry on an older blast leaves it
        // untouched.
        if (BLASTS.isEmpty() || BLASTS.get(BLASTS.size() - 1) == blast) {
            lastGroundKnown = blast.groundKnown;
            lastGrounded = blast.grounded;
            lastGroundY = blast.groundKnown ? blast.groundHeight : Double.NaN;
        }
    }

    private static void playSounds(Minecraft minecraft, Blast blast) {
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double distance = camera.m_82554_(new Vec3(blast.x, blast.y, blast.z));
        // Volume factor 1.15 - distance / (8 × radius), clamped to 0.2..1. With radius 10 at 40
        // blocks: 1.15 - 0.5 = 0.65. Beyond 76 blocks it stays at 0.2.
        float near = (float) Mth.m_14008_(1.15 - distance / (8.0 * blast.radius), 0.2, 1.0);
        // Travel delay in ticks, capped at 80. At 2000 blocks, 117 is cut to 80.
        int lag = (int) Math.min(80, distance / SOUND_SPEED);
        // Immediate crack, then the boom layers delayed by sound travel time.
        play(minecraft, SoundEvents.f_12089_, 1.0f * near, 0.55f, 0);
        play(minecraft, SoundEvents.f_11913_, 1.00f * near, 0.50f, lag);
        play(minecraft, SoundEvents.f_12090_, 1.00f * near, 0.50f, lag);
        play(minecraft, SoundEvents.f_215771_, 0.9f * near, 0.50f, lag + 1);
        // Rumble tail: fading echoes after the boom.
        boomSounds += 4;
        // Delays are added on top of the boom lag. The five echoes alternate between two sounds,
        // and pitch rises from 0.50 to 0.58.
        int[] rumbleDelays = {12, 26, 44, 66, 92};       // ticks after the boom
        float[] rumbleVolumes = {0.75f, 0.6f, 0.45f, 0.32f, 0.2f};
        for (int i = 0; i < rumbleDelays.length; i++) {
            SoundEvent sound = (i % 2 == 0) ? SoundEvents.f_11913_ : SoundEvents.f_12090_;
            play(minecraft, sound, rumbleVolumes[i] * near, 0.5f + 0.02f * i, lag + rumbleDelays[i]);
            rumbleSounds++;
        }
    }

    /**
     * The volume is capped at 1. Attenuation is none, so loudness depends only on the near factor.
     * A positive delay schedules the sound that many ticks ahead instead of playing it at once.
     */
    private static void play(Minecraft minecraft, SoundEvent sound, float volume, float pitch, int delay) {
        SimpleSoundInstance instance = new SimpleSoundInstance(
                sound.m_11660_(), SoundSource.PLAYERS, Math.min(1.0f, volume), pitch,
                RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        if (delay <= 0) {
            minecraft.m_91106_().m_120367_(instance);
        } else {
            minecraft.m_91106_().m_120369_(instance, delay);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel current = minecraft.f_91073_;
        // Also runs when the level becomes null, so leaving a world empties the list.
        if (level != current) {
            BLASTS.clear();
            level = current;
        }
        if (current == null || minecraft.m_91104_() || BLASTS.isEmpty()) {
            return;
        }
        long now = current.m_46467_();
        // Removes blasts older than FX_LIFE and blasts whose start is more than 200 ticks ahead of
        // the clock. With now = 1000, a start of 820 (age 180) or 1300 is removed.
        BLASTS.removeIf(blast -> now - blast.start > FX_LIFE || now < blast.start - 200);
        // Spawn particles once per game tick for blasts near enough to the camera.
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        ParticleStatus status = minecraft.f_91066_.m_231929_().m_231551_();
        // Particle counts scale by 1 for ALL, 0.5 for DECREASED and 0.15 otherwise.
        float mult = status == ParticleStatus.ALL ? 1.0f
                : status == ParticleStatus.DECREASED ? 0.5f : 0.15f;
        for (Blast blast : BLASTS) {
            int age = (int) (now - blast.start);
            // Skips blasts not yet started. It also skips a repeated age, so a tick in which the
            // level clock did not advance spawns nothing twice.
            if (age < 0 || age == blast.lastParticleTick) {
                continue;
            }
            blast.lastParticleTick = age;
            // An unknown ground is probed again at ages 0, 5, …, 55, up to twelve times, in case
            // the chunk loads late.
            if (!blast.groundKnown && age < 60 && age % 5 == 0) {
                probeGround(current, blast);
            }
            // Blasts farther than 3 radii + 96 blocks from the camera spawn nothing, which is 126
            // blocks at radius 10. Their ground probing above still runs.
            if (camera.m_82554_(new Vec3(blast.x, blast.y, blast.z)) > blast.radius * 3.0 + 96.0) {
                continue;
            }
            particles(current, blast, age, mult);
        }
    }

    private static void particles(ClientLevel level, Blast blast, int age, float mult) {
        RandomSource random = blast.random;
        float radius = blast.radius;
        // Same shock radius as update, but at whole-tick ages.
        double shock = Math.min(radius * 1.6f, Ultimate26Math.shockSpeed(radius) * age);

        // Soil thrown up along the shock ring
        if (age <= 18) {
            // only grounded blasts throw soil
            int tuftIntensity = blast.grounded ? Math.round(22.0f * mult) : 0;
            // Horizontal radius where the spherical shock cuts the ground plane, √(shock² − h²)
            // with h the height above ground. For shock 10 and h 6 it is 8. While the shock is
            // still below the ground the radius is 0, and rr's floor of 1 keeps spawns just off
            // centre.
            double r = Math.sqrt(Math.max(0.0,
                    shock * shock - (blast.y - blast.groundY) * (blast.y - blast.groundY)));
            BlockParticleOption soil = new BlockParticleOption(ParticleTypes.f_123794_, blast.debris);
            for (int i = 0; i < tuftIntensity; i++) {
                double angle = random.m_188500_() * Math.PI * 2.0;
                double rr = Math.max(1.0, r - random.m_188500_() * 3.0);
                add(level, soil,
                        blast.x + Math.cos(angle) * rr,
                        blast.groundY + 0.6 + random.m_188500_(),
                        blast.z + Math.sin(angle) * rr,
                        Math.cos(angle) * 0.9, 0.4 + random.m_188500_() * 0.9, Math.sin(angle) * 0.9);
            }
            // lit sparks tumbling out with the wave
            int sparks = Math.round(6.0f * mult);
            for (int i = 0; i < sparks; i++) {
                double angle = random.m_188500_() * Math.PI * 2.0;
                double rr = Math.max(1.0, r - random.m_188500_() * 4.0);
                // Grounded sparks start just above the surface. Air bursts scatter within ±0.1
                // radius of the origin height.
                double ySpawn = blast.grounded
                        ? blast.groundY + 0.4 + random.m_188500_() * 1.5
                        : blast.y + (random.m_188500_() - 0.5) * radius * 0.2;
                add(level, (i % 2 == 0) ? ParticleTypes.f_123744_ : ParticleTypes.f_175834_,
                        blast.x + Math.cos(angle) * rr, ySpawn,
                        blast.z + Math.sin(angle) * rr,
                        Math.cos(angle) * 0.12, 0.06 + random.m_188500_() * 0.12, Math.sin(angle) * 0.12);
            }
        }

    }

    /**
     * Every spawned particle goes through here so particlesSpawned counts it.
     */
    private static void add(ClientLevel level, ParticleOptions type,
                            double x, double y, double z, double vx, double vy, double vz) {
        level.m_6493_(type, true, x, y, z, vx, vy, vz);
        particlesSpawned++;
    }


    /**
     * Caches this frame's age, shock radius and dome alpha on the blast for the draw code that
     * follows.
     */
    private static void update(Blast b, float t) {
        float radius = b.radius;
        b.t = t;
        b.shockR = (float) Math.min(radius * 1.6f, Ultimate26Math.shockSpeed(radius) * t);
        // dome alpha fades as the shock front reaches its full reach
        b.domeA = t <= 0 ? 0.0f
                : 0.5f * (float) Math.pow(Math.max(0.0f, 1.0f - b.shockR / (radius * 1.6f)), 1.2);
    }

    /**
     * Deterministic integer mix returning a value in [0, 1) from the low 24 bits. The same (i,
     * salt) gives the same number every frame, so puff jitter stays steady.
     */
    private static float hash(int i, int salt) {
        int h = i * 668265261 + salt * 374761393;
        h = h ^ (h >>> 15);
        h *= -2048144789;
        h = h ^ (h >>> 13);
        return (h & 0xFFFFFF) / 16777216.0f;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The dust puffs draw in the after-particles stage on every graphics setting.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || BLASTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        float partial = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        long now = minecraft.f_91073_.m_46467_();
        // Brightness factor from 0.3 to 1, computed from the level call at this partial tick
        // clamped to 0..1.
        float light = 0.3f + 0.7f *
                Mth.m_14036_(minecraft.f_91073_.m_104805_(partial), 0.0f, 1.0f);

        PoseStack poseStack = event.getPoseStack();
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        // The puff arrays are refilled from scratch each frame.
        puffCount = 0;
        for (Blast b : BLASTS) {
            float t = (now - b.start) + partial;
            // Only started blasts within 1200 blocks are processed, compared by squared distance.
            b.visible = t >= 0.0f
                    && cam.m_82531_(b.x, b.y, b.z) < 1200.0 * 1200.0;
            if (!b.visible) {
                continue;
            }
            update(b, t);
            if (b.grounded) {
                groundFxFrames++;
                collectDust(b, cam, light);
            } else {
                airBurstFrames++;
            }
        }
        lastPuffs = puffCount;

        // Sort the puffs by distance and draw them far to near.
        if (puffCount > 0) {
            for (int i = 0; i < puffCount; i++) {
                float dx = PX[i];
                float dy = PY[i];
                float dz = PZ[i];
                float d2 = dx * dx + dy * dy + dz * dz;
                // Puff positions are camera-relative, so d2 is the squared distance. A
                // non-negative float's bit pattern sorts like its value, so the high 32 bits order
                // by distance and the low 32 bits carry the puff index.
                ORDER[i] = ((long) Float.floatToIntBits(d2) << 32) | i;
            }
            // Sorted ascending, so the loop below walks from the end to draw the farthest puffs
            // first.
            Arrays.sort(ORDER, 0, puffCount);
            VertexConsumer vc = buffers.m_6299_(SolarRays33.smoke());
            for (int n = puffCount - 1; n >= 0; n--) {
                int i = (int) (ORDER[n] & 0xFFFFFFFFL);
                int a = PATLAS[i];
                // The 2-bit atlas value selects a quarter of the texture: bit 0 picks u and bit 1
                // picks v. Value 3 gives u0 = v0 = 0.5.
                float u0 = (a & 1) * 0.5f;
                float v0 = (a >> 1) * 0.5f;
                SolarRays33.sprite(vc, pose, PX[i], PY[i], PZ[i], PS[i], PS[i], PROT[i],
                        left.x(), left.y(), left.z(), up.x(), up.y(), up.z(),
                        PCOL[i * 4], PCOL[i * 4 + 1], PCOL[i * 4 + 2], PCOL[i * 4 + 3],
                        u0, v0, u0 + 0.5f, v0 + 0.5f);
            }
            // Ends the smoke batch so it draws in this stage.
            buffers.m_109912_(SolarRays33.smoke());
        }
    }

    // =================== GROUND DUST PUFFS ===================
    // Camera-facing puffs collected each frame and drawn far to near.
    private static final int MAX_PUFFS = 256;
    private static final float[] PX = new float[MAX_PUFFS];
    private static final float[] PY = new float[MAX_PUFFS];
    private static final float[] PZ = new float[MAX_PUFFS];
    private static final float[] PS = new float[MAX_PUFFS];
    private static final float[] PROT = new float[MAX_PUFFS];
    /**
     * Four colour floats per puff: r, g, b, a.
     */
    private static final float[] PCOL = new float[MAX_PUFFS * 4];
    private static final byte[] PATLAS = new byte[MAX_PUFFS];
    private static final long[] ORDER = new long[MAX_PUFFS];
    private static int puffCount;
    /**
     * Ignores puffs that would be nearly invisible or would overflow the arrays. The atlas index
     * is masked to 0..3.
     */
    private static void puff(float x, float y, float z, float size, float rot,
                             float r, float g, float b, float a, int atlas) {
        if (puffCount >= MAX_PUFFS || a <= 0.003f) {
            return;
        }
        int i = puffCount++;
        PX[i] = x;
        PY[i] = y;
        PZ[i] = z;
        PS[i] = size;
        PROT[i] = rot;
        PCOL[i * 4] = r;
        PCOL[i * 4 + 1] = g;
        PCOL[i * 4 + 2] = b;
        PCOL[i * 4 + 3] = a;
        PATLAS[i] = (byte) (atlas & 3);
    }

    /** Dust ring on the ground at the shock front (camera-relative). */
    private static void collectDust(Blast b, Vec3 cam, float light) {
        float t = b.t;
        float ox = (float) (b.x - cam.f_82479_);
        float oz = (float) (b.z - cam.f_82481_);
        float gy = (float) (b.groundY - cam.f_82480_);
        float camDistBase = (float) Math.sqrt(cam.m_82531_(b.x, b.groundY, b.z));
        // Beyond 380 blocks only every second of the 44 ring slots is used (22 puffs), each 1.35
        // times larger.
        int lod = camDistBase > 380.0f ? 2 : 1;
        float lodScale = lod == 2 ? 1.35f : 1.0f;
        /* dust color follows the light level, never below a floor */
        float hi = Math.max(light, 0.85f);
        float ashR = 1.0f * hi;
        float ashG = 0.85f * hi;
        float ashB = 0.55f * hi;

        // A ring of dust rides the shock front along the ground, then fades out.
        final float DUST_END = 25.6f;
        // Envelope ramps in through smooth(t / 2) and ramps out through smooth((t − 25.6) / 30).
        float wall = SunDome40.smooth(t / 2.0f)
                * (1.0f - SunDome40.smooth((t - DUST_END) / 30.0f));
        float wallA = 0.62f * wall;
        float shockY = (float) (b.y - b.groundY);
        // Ground radius of the shock, the same construction as in particles. No ring is drawn
        // until it exceeds one block.
        float wr = (float) Math.sqrt(Math.max(0.0f, b.shockR * b.shockR - shockY * shockY));
        if (wallA > 0.003f && wr > 1.0f) {
            // Puffs grow with the ring: at wr = 50 the size is 2.5 + 3 = 5.5 (7.4 at the far level
            // of detail).
            float size = (2.5f + 0.06f * wr) * lodScale;
            for (int i = 0; i < 44; i += lod) {
                // The 44 slots are evenly spaced around the circle with up to 0.15 rad of fixed
                // jitter. Different salts keep angle, inset and rotation independent.
                float a = i * 6.2831855f / 44.0f + hash(i, 16) * 0.15f;
                float rr = wr - size * 0.30f * hash(i, 17);
                // Raised by 0.35 of the size so the puff sits on the ground rather than half below
                // it.
                puff(ox + Mth.m_14089_(a) * rr,
                     gy + size * 0.35f,
                     oz + Mth.m_14031_(a) * rr,
                     size, hash(i, 18) * 6.28f,
                     ashR, ashG, ashB, wallA, i);
            }
        }
    }


    // ============================================================
    // SUN DOME RENDERING
    // ============================================================
    private static final Blast[] DRAW = new Blast[4];
    /**
     * Scratch copy of the model-view matrix kept while it is replaced with identity.
     */
    private static final Matrix4f SAVED_MV = new Matrix4f();

    @SubscribeEvent
    public static void renderSun40(RenderLevelStageEvent event) {
        if (BLASTS.isEmpty()) {
            return;
        }
        // With fabulous graphics the dome is drawn after particles,
        // otherwise after weather.
        boolean depthStage = Minecraft.m_91085_();
        // Draws once per frame: after particles when the fabulous check passes, otherwise after
        // weather.
        if (event.getStage() != (depthStage ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                                            : RenderLevelStageEvent.Stage.AFTER_WEATHER)) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        long now = minecraft.f_91073_.m_46467_();

        int count = 0;
        for (Blast b : BLASTS) {
            float t = (now - b.start) + pt;
            // Only the first 23 ticks of a blast within 1200 blocks are drawn, and at most four
            // blasts.
            if (t < 0.0f || t >= 23.0f
                    || cam.m_82531_(b.x, b.y, b.z) >= 1200.0 * 1200.0 || count >= 4) {
                continue;
            }
            update(b, t);
            // Measured to the dome centre raised by its current rise, since that is where the dome
            // appears.
            b.camDist = (float) Math.sqrt(cam.m_82531_(b.x, b.y + SunDome40.rise(b.radius, t), b.z));
            DRAW[count++] = b;
        }
        if (count == 0) {
            return;
        }
        // small insertion sort, farthest first (blend order between blasts)
        for (int i = 1; i < count; i++) {
            Blast k = DRAW[i];
            int j = i - 1;
            while (j >= 0 && DRAW[j].camDist < k.camDist) {
                DRAW[j + 1] = DRAW[j];
                j--;
            }
            DRAW[j + 1] = k;
        }

        ParticleStatus status = minecraft.f_91066_.m_231929_().m_231551_();
        // Spark quality is 1, 0.55 and 0.2 for the three particle settings.
        float sparkQ = status == ParticleStatus.ALL ? 1.0f
                : status == ParticleStatus.DECREASED ? 0.55f : 0.2f;

        Matrix4f pose = event.getPoseStack().m_85850_().m_252922_();
        // The model-view matrix is reset to identity while the dome is drawn
        // and restored afterwards.
        Matrix4f mv = RenderSystem.getModelViewStack().m_85850_().m_252922_();
        // Restored in the finally block even if drawing throws, so later render stages see the
        // original matrix.
        SAVED_MV.set(mv);
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        int quads = 0;
        int sparksBefore = SunDome40.sparks;
        try {
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

            // 1) back FX cards
            {
                // Each of the three passes covers every drawn blast before the next pass starts,
                // so all back cards lie under all surfaces and all front cards.
                VertexConsumer fx = buffers.m_6299_(SunDome40.Types.FX_TYPE);
                for (int i = 0; i < count; i++) {
                    Blast b = DRAW[i];
                    quads += SunDome40.back(fx, pose,
                            (float) (b.x - cam.f_82479_), (float) (b.y - cam.f_82480_), (float) (b.z - cam.f_82481_),
                            b.radius, b.t, b.shockR, b.domeA);
                }
                buffers.m_109912_(SunDome40.Types.FX_TYPE);
            }

            // 2) dome surface: two sphere passes per blast
            for (int i = 0; i < count; i++) {
                Blast b = DRAW[i];
                float ox = (float) (b.x - cam.f_82479_);
                float oy = (float) (b.y - cam.f_82480_);
                float oz = (float) (b.z - cam.f_82481_);
                // The first sphere call uses the surface type chosen by this outside test, the
                // second always the plain surface type. The two calls pass false and then true as
                // the last argument.
                boolean depth = SunDome40.outside(ox, oy, oz, b.radius, b.t);
                RenderType surface = depth ? SunDome40.Types.SURFACE_DEPTH_TYPE
                                           : SunDome40.Types.SURFACE_TYPE;
                VertexConsumer vc = buffers.m_6299_(surface);
                int q = SunDome40.sphere(vc, pose, ox, oy, oz, b.radius, b.t, false);
                // Each surface batch is ended before another type is requested, so the two calls
                // draw in order.
                buffers.m_109912_(surface);
                vc = buffers.m_6299_(SunDome40.Types.SURFACE_TYPE);
                q += SunDome40.sphere(vc, pose, ox, oy, oz, b.radius, b.t, true);
                buffers.m_109912_(SunDome40.Types.SURFACE_TYPE);
                quads += q;
                if (q > 0) {
                    sunFrames++;
                    fireballFrames++;
                    cloudFrames++;
                    if (depth) sunDepthFrames++;
                    // Read after the sphere calls for this blast, so it reflects that blast.
                    if (SunDome40.lastInside > 0.5f) sunInsideFrames++;
                    lastSunInside = SunDome40.lastInside;
                }
            }

            // 3) front FX cards and the flash
            {
                VertexConsumer fx = buffers.m_6299_(SunDome40.Types.FX_TYPE);
                for (int i = 0; i < count; i++) {
                    Blast b = DRAW[i];
                    float ox = (float) (b.x - cam.f_82479_);
                    float oy = (float) (b.y - cam.f_82480_);
                    float oz = (float) (b.z - cam.f_82481_);
                    quads += SunDome40.front(fx, pose, ox, oy, oz,
                            b.radius, b.t, b.shockR, b.domeA, b.grounded,
                            (float) (b.groundY - b.y), sparkQ, b.casterId & 1023);
                    int flashQuads = SunDome40.flash(fx, pose, ox, oy, oz, b.radius, b.t);
                    if (flashQuads > 0) { flashFrames++; quads += flashQuads; }
                    // Only a visible dome alpha updates the shock-radius telemetry here and in the
                    // client class.
                    if (b.domeA > 0.004f) {
                        domeFrames++;
                        lastShockRadius = b.shockR;
                        Ultimate26Client.lastRadius = b.shockR;
                    }
                }
                buffers.m_109912_(SunDome40.Types.FX_TYPE);
            }
        } finally {
            mv.set(SAVED_MV);
            RenderSystem.applyModelViewMatrix();
        }

        // telemetry from the newest drawn blast
        Blast newest = DRAW[count - 1];
        for (int i = 0; i < count; i++) {
            if (DRAW[i].start >= newest.start) newest = DRAW[i];
        }
        float t = newest.t;
        lastSunAge = t;
        lastSunRadius = SunDome40.radius(newest.radius, t);
        lastFireballRadius = lastSunRadius;
        lastSunRise = SunDome40.rise(newest.radius, t);
        lastSunAlpha = SunDome40.alpha(t);
        lastCloudHeight = (float) (newest.y + lastSunRise - newest.groundY);
        sunStage = depthStage ? 2 : 1;
        // Counts only the sparks added during this frame's draw.
        sunSparks += SunDome40.sparks - sparksBefore;
        SunDome40.quads = quads;
        lastSunQuads = quads;
        maxSunQuads = Math.max(maxSunQuads, quads);

        Ultimate26Client.blastQuads += quads;
        Ultimate26Client.blastFxFrames++;
        // Adds this frame's dust puffs counted by render.
        lastFrameQuads = quads + lastPuffs;
        maxFrameQuads = Math.max(maxFrameQuads, lastFrameQuads);
    }

    // ============================================================
    // CAMERA SHAKE — strength falls off with distance and fades after
    // the shock front reaches the camera.
    // ============================================================
    private static float near(Blast b, double camDist) {
        // Falloff 1 − distance / (4 × radius), clamped to 0..1. With radius 10, 20 blocks gives
        // 0.5 and 40 blocks or more gives 0.
        return (float) Mth.m_14008_(1.0 - camDist / (4.0 * b.radius), 0.0, 1.0);
    }

    private static float arrival(Blast b, double camDist) {
        // Ticks until the shock reaches the given distance: shock speed
        // within the blast reach, sound speed beyond it.
        double r = b.radius * 1.6f;
        // Reach is 1.6 radii. Beyond it, the remaining distance travels at SOUND_SPEED, so 50
        // blocks at radius 10 adds (50 − 16) / 17 = 2 ticks after the front reaches 16 blocks.
        if (camDist <= r) return (float) (camDist / Ultimate26Math.shockSpeed(b.radius));
        return (float) (r / Ultimate26Math.shockSpeed(b.radius) + (camDist - r) / SOUND_SPEED);
    }

    /** @return the screen effect scale option. */
    private static float effectScale(Minecraft minecraft) {
        // The option value is read as a Double and narrowed to float.
        return ((Double) minecraft.f_91066_.m_231924_().m_231551_()).floatValue();
    }

    /**
     * How far the camera is inside a sun dome, weighted by the dome's alpha;
     * the strongest value over all live blasts.
     */
    private static float insideSun(Vec3 cam, float pt, long now) {
        float best = 0.0f;
        for (Blast b : BLASTS) {
            float t = (now - b.start) + pt;
            if (t < 0.0f || t >= 23.0f) {
                continue;
            }
            float r = SunDome40.radius(b.radius, t);
            double cy = b.y + SunDome40.rise(b.radius, t);
            float d = (float) Math.sqrt(cam.m_82531_(b.x, cy, b.z));
            best = Math.max(best, SunDome40.inside(d, r) * SunDome40.alpha(t));
        }
        return best;
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (BLASTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        float pt = (float) event.getPartialTick();
        float best = 0.0f;
        float clock = 0.0f;
        for (Blast b : BLASTS) {
            float t = (minecraft.f_91073_.m_46467_() - b.start) + pt;
            if (t < 0.0f) {
                continue;
            }
            double d = cam.m_82554_(new Vec3(b.x, b.y, b.z));
            // Falloff 1.3 − distance / (3 × radius), clamped. With radius 10 it is 1 up to 9
            // blocks, 0.5 at 24 blocks and 0 from 39 blocks, where the blast is skipped.
            float n = (float) Mth.m_14008_(1.3 - d / (3.0 * b.radius), 0.0, 1.0);
            if (n <= 0.0f) {
                continue;
            }
            float since = t - arrival(b, d);
            // After arrival, the envelope is exp(−since / 14) plus a slow 0.18 × exp(−t / 90)
            // tail. At since = 14 the first term is e⁻¹ ≈ 0.37.
            float env = since < 0.0f
                    ? 0.12f * Ultimate26Math.smooth(t / 2.0f)        // light shake before the shock arrives
                    : (float) Math.exp(-since / 14.0f) + 0.18f * (float) Math.exp(-t / 90.0f);
            // At most 4 × n × env degrees. The strongest blast wins, and its age drives the sine
            // clock below.
            float rollDeg = 4.0f * n * env;
            if (rollDeg > best) {
                best = rollDeg;
                clock = t;
            }
        }
        // The effect scale option can remove the shake entirely. Under 0.01 degrees nothing is
        // changed and no telemetry is written.
        best *= effectScale(minecraft);
        if (best < 0.01f) {
            return;
        }
        // Layered sines give an irregular shake on each axis.
        float pitch = best * (0.6f * Mth.m_14031_(clock * 1.7f + 0.4f)
                            + 0.4f * Mth.m_14031_(clock * 4.3f));
        float yaw = best * 0.7f * Mth.m_14031_(clock * 2.3f + 1.1f);
        float roll = best * 0.5f * Mth.m_14031_(clock * 3.1f + 2.0f);
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
        lastShakeDegrees = best;
        shakeFrames++;
    }

    // ============================================================
    // FOV KICK — a short widening when the shock front arrives.
    // ============================================================
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (BLASTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        float pt = (float) event.getPartialTick();
        double kick = 0.0;
        for (Blast b : BLASTS) {
            float t = (minecraft.f_91073_.m_46467_() - b.start) + pt;
            double d = cam.m_82554_(new Vec3(b.x, b.y, b.z));
            float since = t - arrival(b, d);
            // A kick lasts from shock arrival until 30 ticks after it. Blasts not started or not
            // yet arrived add nothing.
            if (t < 0.0f || since < 0.0f || since >= 30.0f) continue;
            // At full closeness the FOV grows by 7% on arrival and by about 2.6% six ticks later
            // (0.07 × e⁻¹). The strongest blast wins.
            double pull = 0.07 * near(b, d) * Math.exp(-since / 6.0);
            kick = Math.max(kick, pull);
        }
        if (kick > 0.0001) {
            event.setFOV(event.getFOV() * (1.0 + kick * effectScale(minecraft)));
        }
    }

    // ============================================================
    // FOG — the fog color turns warm near a young blast.
    // ============================================================
    @SubscribeEvent
    public static void fog(ViewportEvent.ComputeFogColor event) {
        if (BLASTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cam = event.getCamera().m_90583_();
        float pt = (float) event.getPartialTick();
        float warmth = 0.0f;
        for (Blast b : BLASTS) {
            float t = (minecraft.f_91073_.m_46467_() - b.start) + pt;
            if (t < 0.0f) continue;
            double d = cam.m_82554_(new Vec3(b.x, b.y, b.z));
            // Up to 0.5 × near, fading through smooth(t / 60). A blast more than 4 radii away
            // contributes nothing here.
            warmth = Math.max(warmth, 0.5f * near(b, d)
                    * (1.0f - Ultimate26Math.smooth(t / 60.0f)));
        }
        // being inside a dome tints the fog as well
        warmth = Math.max(warmth, 0.7f * insideSun(cam, pt, minecraft.f_91073_.m_46467_()));
        if (warmth > 0.002f) {
            // Each channel is computed from warmth, its current value and a warm target of 1.0,
            // 0.78 and 0.38.
            event.setRed(Mth.m_14179_(warmth, event.getRed(), 1.0f));
            event.setGreen(Mth.m_14179_(warmth, event.getGreen(), 0.78f));
            event.setBlue(Mth.m_14179_(warmth, event.getBlue(), 0.38f));
            fogFrames++;
        }
    }

    // ============================================================
    // SCREEN OVERLAY — white flash, warm glow, dust haze after the shock
    // arrives, and an amber tint while inside a dome.
    // ============================================================
    static void overlay(GuiGraphics graphics, float partial, int width, int height) {
        if (BLASTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        Vec3 cam = minecraft.f_91063_.m_109153_().m_90583_();
        long now = minecraft.f_91073_.m_46467_();
        float strongest = 0.0f;
        float warm = 0.0f;
        float shake = 0.0f;
        for (Blast b : BLASTS) {
            float t = (now - b.start) + partial;
            if (t < 0.0f) continue;
            double d = cam.m_82554_(new Vec3(b.x, b.y, b.z));
            float n = near(b, d);
            if (n <= 0.0f) continue;
            // Flash alpha stays at 1 for the first two ticks, then fades through smooth((t − 2) /
            // 12).
            float alpha = t < 2.0f ? 1.0f : 1.0f - Ultimate26Math.smooth((t - 2.0f) / 12.0f);
            strongest = Math.max(strongest, n * alpha);
            // Warm glow up to 0.28 × n, fading through smooth((t − 3) / 30).
            float warmA = 0.28f * n * (1.0f - Ultimate26Math.smooth((t - 3.0f) / 30.0f));
            warm = Math.max(warm, warmA);
            float since = t - arrival(b, d);
            // Dust haze appears only within 2 radii and lasts 50 ticks after arrival. Its sine
            // hump peaks at since = 25 with alpha 0.2 × q.
            if (since >= 0.0f && since < 50.0f && d < b.radius * 2.0) {
                float q = (float) Mth.m_14008_(1.4 - d / (1.4 * b.radius), 0.0, 1.0);
                shake = Math.max(shake, 0.20f * q * Mth.m_14031_(since / 50.0f * 3.1415927f));
            }
        }
        float inside = insideSun(cam, partial, now);
        // The effect scale option maps to 0.3..1. This strength and the halving below apply only
        // to the white flash, not to the other layers.
        float strength = 0.3f + 0.7f * effectScale(minecraft);
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_5842_()) {
            strength *= 0.5f;
        }
        strongest *= strength;
        lastFlashAlpha = strongest;
        if (warm > 0.003f) {
            // Layers are filled in order: warm, amber, dust, then the flash on top.
            graphics.m_280509_(0, 0, width, height, argb(warm, 1.0f, 0.76f, 0.30f));
        }
        // Amber tint while the camera is inside a dome.
        if (inside > 0.003f) {
            graphics.m_280509_(0, 0, width, height, argb(0.30f * inside, 1.0f, 0.80f, 0.42f));
        }
        if (shake > 0.003f) {
            graphics.m_280509_(0, 0, width, height, argb(shake, 0.86f, 0.70f, 0.40f));
        }
        if (strongest > 0.003f) {
            graphics.m_280509_(0, 0, width, height, argb(strongest, 1.0f, 0.95f, 0.76f));
        }
        if (strongest > 0.003f || warm > 0.003f || shake > 0.003f || inside > 0.003f) {
            overlayFrames++;
        }
    }

    /**
     * Packs 0..1 floats into ARGB, truncating and clamping each channel, so alpha 0.5 becomes 127.
     */
    private static int argb(float a, float r, float g, float b) {
        return (Mth.m_14045_((int) (a * 255.0f), 0, 255) << 24)
                | (Mth.m_14045_((int) (r * 255.0f), 0, 255) << 16)
                | (Mth.m_14045_((int) (g * 255.0f), 0, 255) << 8)
                | Mth.m_14045_((int) (b * 255.0f), 0, 255);
    }

    /**
     * Registered on the mod bus as an overlay drawn above all others, which forwards to
     * NukeFxClient.overlay each frame.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Overlay {
        private Overlay() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("nuke_flash37", (gui, graphics, partial, width, height) ->
                    NukeFxClient.overlay(graphics, partial, width, height));
        }
    }
}
