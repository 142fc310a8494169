/*
 * Keeps fixed pools of client-side droplet, vapor and splat effects, then advances and draws them.
 * cut, spurt and vapor fill the particle pool through add, which reuses parked objects and, once
 * full, overwrites live slots in turn. tick advances everything one step per call: it ages
 * particles, applies per-kind gravity and drag, moves them, and turns colliding blood droplets
 * into splats. render runs on level render stages and draws both pools as quads interpolated
 * between the last two tick positions. All state is static and shared, with per-kind behaviour in
 * parallel arrays indexed by the kind constants.
 */
package dev.brivilia.cut25;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side blood effects: droplet particles, vapor clouds and surface
 * splats, one colour, gravity, drag and lifetime per kind.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Blood26Fx
{
    private Blood26Fx() {}

    /**
     * Kind ids index every per-kind table below, so each table needs KINDS entries in this order;
     * NONE carries no blood and is the kind vapor uses.
     */
    public static final int NONE = 0, RED = 1, GREEN = 2, PURPLE = 3, BONE = 4,
            SLIME = 5, EMBER = 6, ROTTEN = 7, METAL = 8, SNOW = 9, ICHOR = 10;
    public static final int KINDS = 11;

    /**
     * Pool caps: past MAX_PARTICLES new particles overwrite live ones, and past MAX_SPLATS the
     * oldest splat is reused.
     */
    public static final int MAX_PARTICLES = 900;
    public static final int MAX_SPLATS = 240;
    /**
     * Splat lifetime in ticks; render fades a splat out over its last 20.
     */
    private static final int SPLAT_LIFE = 100;

    // particle and splat colour per kind
    private static final float[][] PALETTE = {
            { 0.035F, 0.035F, 0.04F }, { 0.62F, 0.035F, 0.025F }, { 0.14F, 0.57F, 0.075F },
            { 0.51F, 0.075F, 0.68F }, { 0.86F, 0.84F, 0.78F }, { 0.36F, 0.8F, 0.3F },
            { 1.0F, 0.52F, 0.1F }, { 0.36F, 0.07F, 0.04F }, { 1.0F, 0.86F, 0.34F },
            { 0.95F, 0.97F, 1.0F }, { 0.66F, 0.7F, 0.16F } };
    // cap colour per kind when gore is on
    private static final float[][] CAP = {
            { 0.55F, 0.2F, 0.16F }, { 0.8F, 0.16F, 0.13F }, { 0.36F, 0.62F, 0.24F },
            { 0.52F, 0.22F, 0.66F }, { 0.92F, 0.88F, 0.8F }, { 0.42F, 0.84F, 0.36F },
            { 1.0F, 0.5F, 0.12F }, { 0.42F, 0.2F, 0.14F }, { 0.62F, 0.6F, 0.58F },
            { 0.95F, 0.97F, 1.0F }, { 0.72F, 0.74F, 0.28F } };
    // cap colour when gore is off
    private static final float[] CAP_CLEAN = { 0.2F, 0.12F, 0.09F };
    // vapor is untinted, so its colour follows the floored light alone
    private static final float[] VAPOR_TINT = { 1.0F, 1.0F, 1.0F };

    /**
     * Subtracted from vertical speed each tick; EMBER's negative value makes embers drift upward.
     */
    private static final float[] GRAVITY = { 0.001F, 0.027F, 0.027F, 0.027F, 0.012F, 0.022F, -0.004F, 0.027F, 0.03F, 0.008F, 0.025F };
    /**
     * Velocity multiplier per tick, applied after gravity: a RED droplet at vy 0.1 has (0.1 -
     * 0.027) * 0.985 ≈ 0.072 after one tick.
     */
    private static final float[] DRAG = { 0.97F, 0.985F, 0.985F, 0.985F, 0.93F, 0.98F, 0.95F, 0.985F, 0.96F, 0.92F, 0.985F };
    /**
     * Droplet lifetime in ticks; vapor passes its own 32 instead.
     */
    private static final int[] LIFE = { 32, 28, 28, 28, 22, 30, 20, 28, 12, 24, 28 };
    private static final float[] SIZE = { 1.0F, 1.0F, 1.0F, 1.0F, 0.8F, 1.45F, 0.7F, 1F, 0.45F, 0.9F, 1F };
    /**
     * Kinds whose droplets leave a splat on hitting a block; the others just vanish, except METAL,
     * which bounces.
     */
    private static final boolean[] SPLATS_ON = { false, true, true, true, false, true, false, true, false, true, true };
    // kinds that ignore world light
    private static final boolean[] GLOW = { false, false, false, false, false, false, true, false, true, false, false };

    /**
     * Live entries occupy slots below the counts; slots above hold dead objects kept for reuse, so
     * steady operation allocates nothing.
     */
    private static final Particle[] PARTICLES = new Particle[MAX_PARTICLES];
    private static final Splat[] SPLATS = new Splat[MAX_SPLATS];
    private static int particleCount;
    private static int splatCount;

    /**
     * Fixed seed, so the spray sequence repeats from launch.
     */
    private static final Random RANDOM = new Random(2601L);
    /**
     * Scratch objects reused by every call instead of allocating per particle or vertex.
     */
    private static final BlockPos.MutableBlockPos SCRATCH_POS = new BlockPos.MutableBlockPos();
    private static final Vector3f SCRATCH = new Vector3f();

    // ---- diagnostic counters ----

    public static final int[] emittedByKind = new int[KINDS];
    /**
     * Indexed by kind; these and the counters below only grow, and clear leaves them untouched.
     */
    public static final int[] splatsByKind = new int[KINDS];
    public static final int[] renderedByKind = new int[KINDS];
    public static int cutsWithoutBlood; // cuts with NONE or an unknown kind
    public static int goreSuppressed; // cuts made while gore is off
    public static int spurtParticles;
    public static int vaporClouds;
    public static int vaporParticles;
    public static int vaporRenderedFrames;
    public static int renderedDropletFrames;
    public static int renderedSplatFrames;
    public static int evictedParticles;
    public static int collisionClips;
    public static int collisionSkips;
    /**
     * Set by every cut call, including rejected ones; the colour fields change only when droplets
     * are emitted.
     */
    public static int lastKind;
    public static int lastEmitCount;
    public static Vec3 lastEmission = Vec3.f_82478_;
    public static float lastRed, lastGreen, lastBlue;

    public static int activeParticles()
    {
        return particleCount;
    }

    public static int activeSplats()
    {
        return splatCount;
    }

    /**
     * Nulls only the live slots, so objects parked above the counts stay for reuse.
     */
    public static void clear()
    {
        for (int index = 0; index < particleCount; index++) PARTICLES[index] = null;
        for (int index = 0; index < splatCount; index++) SPLATS[index] = null;
        particleCount = 0;
        splatCount = 0;
    }

    /**
     * Clamps an unknown kind to RED for lookups that go through it; cut and spurt reject such
     * kinds instead.
     */
    private static int kind(int kind)
    {
        return kind >= 0 && kind < KINDS ? kind : RED;
    }

    public static float[] palette(int kind)
    {
        return PALETTE[kind(kind)];
    }

    /**
     * The cap colour for a kind; unknown kinds fall back to NONE, and with
     * gore off every kind gets the clean colour.
     */
    public static float[] capColor(int kind, boolean gore)
    {
        return gore ? CAP[kind >= 0 && kind < KINDS ? kind : NONE] : CAP_CLEAN;
    }

    public static boolean glows(int kind)
    {
        return GLOW[kind(kind)];
    }

    /**
     * Throws a burst of droplets at a cut. The burst size and spread grow with
     * `width`; the droplets are pushed along `swipe` and `incoming`.
     */
    public static void cut(Vec3 at, Vec3 incoming, Vec3 swipe, float width, int kind, boolean gore)
    {
        // Set before the checks, so a rejected cut still shows as the last one with zero emitted.
        lastKind = kind;
        lastEmission = at;
        lastEmitCount = 0;
        // NONE is rejected here along with out-of-range ids.
        if (kind <= NONE || kind >= KINDS)
        {
            cutsWithoutBlood++;
            return;
        }
        if (!gore)
        {
            goreSuppressed++;
            return;
        }
        float[] tint = PALETTE[kind];
        lastRed = tint[0];
        lastGreen = tint[1];
        lastBlue = tint[2];
        // Light is sampled once at the cut point and frozen into every droplet of the burst.
        float light = brightness(at, kind);
        // Width 0.5 gives 10 + 6 = 16 droplets, width 0 gives 10, and width 1.5 would give 28 but
        // is capped at 22; the floor of 8 matters only for widths below about -0.17.
        int burst = Math.max(8, Math.min(22, (int) (10.0F + width * 12.0F)));
        // Radius of the start-point spread: width 0.5 places droplets up to 0.2 from the cut,
        // never beyond 0.4.
        double skirt = Math.min(0.4, width * 0.4);
        for (int index = 0; index < burst; index++)
        {
            // The cosine and sine of one random angle set both the start offset and the outward
            // speed on two components, while rise and the swipe feed the third, giving a radial
            // fan.
            double angle = RANDOM.nextDouble() * Math.PI * 2.0;
            double speed = 0.05 + RANDOM.nextDouble() * 0.16;
            double fanX = Math.cos(angle);
            double fanZ = Math.sin(angle);
            double offset = RANDOM.nextDouble() * skirt;
            // embers get a narrower upward range than the other kinds
            double rise = kind == EMBER
                    ? 0.06 + RANDOM.nextDouble() * 0.08
                    : 0.035 + RANDOM.nextDouble() * 0.16;
            // Swipe pushes harder than incoming, and incoming leaves the middle component alone;
            // sizes start between 0.018 and 0.043 before the kind scale.
            add(at.f_82479_ + fanX * offset, at.f_82480_, at.f_82481_ + fanZ * offset,
                    fanX * speed + swipe.f_82479_ * 0.07 + incoming.f_82479_ * 0.025,
                    rise + swipe.f_82480_ * 0.04,
                    fanZ * speed + swipe.f_82481_ * 0.07 + incoming.f_82481_ * 0.025,
                    (0.018F + RANDOM.nextFloat() * 0.025F) * SIZE[kind], kind, false, LIFE[kind], light);
            emittedByKind[kind]++;
            lastEmitCount++;
        }
    }

    /** Emits `count` droplets from a point, mostly along the given direction. */
    public static void spurt(double x, double y, double z, double nx, double ny, double nz,
                             int kind, int count, boolean gore)
    {
        // Unlike cut, a rejected spurt leaves no counter trace.
        if (!gore || kind <= NONE || kind >= KINDS) return;
        float light = brightness(new Vec3(x, y, z), kind);
        for (int index = 0; index < count; index++)
        {
            double speed = 0.07 + RANDOM.nextDouble() * 0.09;
            // Speed 0.07 to 0.16 along the given direction plus small jitter and a fixed 0.02 lift
            // on the middle component; the direction is used as given, so its length also scales
            // the speed.
            add(x, y, z, nx * speed + (RANDOM.nextDouble() - 0.5) * 0.05,
                    ny * speed + 0.02 + (RANDOM.nextDouble() - 0.5) * 0.04,
                    nz * speed + (RANDOM.nextDouble() - 0.5) * 0.05,
                    (0.014F + RANDOM.nextFloat() * 0.016F) * SIZE[kind], kind, false, LIFE[kind], light);
            emittedByKind[kind]++;
            spurtParticles++;
        }
    }

    /**
     * Vents a vapor cloud at `at` spanning `width` horizontally and `height` up.
     */
    public static boolean vapor(Vec3 at, float width, float height)
    {
        // Count scales with area: width 1 and height 2 give 70, width 0.5 and height 1 give 17 and
        // are raised to 36, width 2 and height 2 give 140 and are capped at 110.
        int count = Math.max(36, Math.min(110, (int) (width * height * 35.0F)));
        // Light is taken at mid-height and floored at 0.6 when passed to add, so clouds never go
        // darker than that.
        float light = brightness(at.m_82520_(0.0, height * 0.5, 0.0), NONE);
        for (int index = 0; index < count; index++)
        {
            // Puffs spawn across 90 percent of the width, and their outward drift grows with
            // distance from the centre, so the cloud spreads as it ages.
            double offsetX = (RANDOM.nextDouble() - 0.5) * width * 0.9;
            double offsetY = RANDOM.nextDouble() * height;
            double offsetZ = (RANDOM.nextDouble() - 0.5) * width * 0.9;
            add(at.f_82479_ + offsetX, at.f_82480_ + offsetY, at.f_82481_ + offsetZ,
                    offsetX * 0.065 + (RANDOM.nextDouble() - 0.5) * 0.055,
                    0.015 + RANDOM.nextDouble() * 0.055,
                    offsetZ * 0.065 + (RANDOM.nextDouble() - 0.5) * 0.055,
                    0.035F + RANDOM.nextFloat() * 0.045F, NONE, true, 32, Math.max(0.6F, light));
            vaporParticles++;
        }
        vaporClouds++;
        return count > 0;
    }

    /** Shade factor from the block and sky light at a point; glowing kinds
     *  are always full bright. */
    private static float brightness(Vec3 at, int kind)
    {
        if (GLOW[kind(kind)]) return 1.0F;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded there is nothing to sample, so full brightness is used.
        if (level == null) return 1.0F;
        int packed = LevelRenderer.m_109541_(level, BlockPos.m_274446_(at));
        float block = LightTexture.m_109883_(packed) / 15.0F;
        // Sky light is further scaled by a level factor before the two compete in the max below.
        float sky = LightTexture.m_109894_(packed) / 15.0F * level.m_104805_(1.0F);
        // Block light 7 with no sky gives 7/15 ≈ 0.47 and a shade of 0.28 + 0.72 * 0.47 ≈ 0.62;
        // total darkness still leaves 0.28.
        return 0.28F + 0.72F * Math.max(block, sky);
    }

    private static void add(double x, double y, double z, double vx, double vy, double vz, float size,
                            int kind, boolean vapor, int life, float light)
    {
        Particle particle;
        // When full, the cursor steps through the array and overwrites the live particle it lands
        // on, leaving particleCount at the cap; because removals swap slots, that victim is not
        // necessarily the oldest.
        if (particleCount >= MAX_PARTICLES)
        {
            evictCursor = (evictCursor + 1) % MAX_PARTICLES;
            particle = PARTICLES[evictCursor];
            evictedParticles++;
        }
        else
        {
            // Reuses an object parked by removeParticle when the slot has one.
            particle = PARTICLES[particleCount];
            if (particle == null)
            {
                particle = new Particle();
                PARTICLES[particleCount] = particle;
            }
            particleCount++;
        }
        // Previous and current positions start equal, so the first frame interpolates no motion.
        particle.px = x;
        particle.x = x;
        particle.py = y;
        particle.y = y;
        particle.pz = z;
        particle.z = z;
        particle.vx = vx;
        particle.vy = vy;
        particle.vz = vz;
        particle.size = size;
        particle.kind = kind;
        particle.vapor = vapor;
        particle.life = life;
        particle.age = 0;
        particle.light = light;
    }

    /**
     * Advanced before use, so successive evictions hit consecutive slots.
     */
    private static int evictCursor;

    /**
     * Swaps the dead particle with the last live one and shrinks the count: constant time, but it
     * reorders the pool, so callers decrement their index to visit the moved particle next.
     */
    private static void removeParticle(int index)
    {
        int last = --particleCount;
        Particle dead = PARTICLES[index];
        PARTICLES[index] = PARTICLES[last];
        PARTICLES[last] = dead;
    }

    private static void addSplat(Vec3 at, Direction face, float size, int kind, float light)
    {
        Splat splat;
        // At the cap a linear scan finds the highest age, so each new splat costs up to MAX_SPLATS
        // comparisons.
        if (splatCount >= MAX_SPLATS)
        {
            int oldest = 0;
            for (int index = 1; index < splatCount; index++) if (SPLATS[index].age > SPLATS[oldest].age) oldest = index;
            splat = SPLATS[oldest]; // reuse the oldest splat; never allocate
        }
        else
        {
            splat = SPLATS[splatCount];
            if (splat == null)
            {
                splat = new Splat();
                SPLATS[splatCount] = splat;
            }
            splatCount++;
        }
        // Moves the splat 0.009 out along the face normal so the quad sits just off the block
        // surface rather than in it.
        Vec3 normal = Vec3.m_82528_(face.m_122436_());
        splat.x = at.f_82479_ + normal.f_82479_ * 0.009;
        splat.y = at.f_82480_ + normal.f_82480_ * 0.009;
        splat.z = at.f_82481_ + normal.f_82481_ * 0.009;
        // Only the axis ordinal is kept; render draws ordinal 1 with fixed y, 0 with fixed x and
        // anything else with fixed z.
        splat.axis = face.m_122434_().ordinal();
        splat.size = size;
        splat.kind = kind;
        splat.age = 0;
        splat.light = light;
    }

    public static void tick()
    {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Leaving a world drops every particle and splat.
        if (level == null)
        {
            clear();
            return;
        }
        for (int index = 0; index < particleCount; index++)
        {
            Particle particle = PARTICLES[index];
            // The old position is saved before aging so render can interpolate from it.
            particle.px = particle.x;
            particle.py = particle.y;
            particle.pz = particle.z;
            // A particle lives life ticks and is removed before it would move on the last one.
            if (++particle.age >= particle.life)
            {
                removeParticle(index--);
                continue;
            }
            int kindIndex = particle.kind;
            // Gravity is subtracted first, then all three velocity components are damped.
            particle.vy -= (double) GRAVITY[kindIndex];
            particle.vx *= (double) DRAG[kindIndex];
            particle.vy *= (double) DRAG[kindIndex];
            particle.vz *= (double) DRAG[kindIndex];
            double nx = particle.x + particle.vx;
            double ny = particle.y + particle.vy;
            double nz = particle.z + particle.vz;
            if (!particle.vapor) // vapor passes through blocks
            {
                // Only the block at the target position is tested; if it fails either check, the
                // costlier ray clip is skipped and the move counts as a skip.
                SCRATCH_POS.m_122169_(nx, ny, nz);
                BlockState state = level.m_8055_(SCRATCH_POS);
                if (!state.m_60795_() && !state.m_60812_(level, SCRATCH_POS).m_83281_())
                {
                    collisionClips++;
                    // The clip runs from the current to the target position against collider
                    // shapes, ignoring fluids; a miss lets the particle move on.
                    BlockHitResult hit = level.m_45547_(new ClipContext(new Vec3(particle.x, particle.y, particle.z),
                            new Vec3(nx, ny, nz), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null));
                    if (hit.m_6662_() != HitResult.Type.MISS)
                    {
                        // metal bounces: reflect the velocity component along
                        // the hit face's axis and lose some speed
                        if (kindIndex == METAL)
                        {
                            Direction face = hit.m_82434_();
                            if (face.m_122434_() == Direction.Axis.Y) particle.vy = -particle.vy * 0.45;
                            else if (face.m_122434_() == Direction.Axis.X) particle.vx = -particle.vx * 0.45;
                            else particle.vz = -particle.vz * 0.45;
                            // Continues without moving, so a bounced particle stays put this tick
                            // and starts from its reflected velocity next tick.
                            continue;
                        }
                        // the blood kinds stick
                        if (SPLATS_ON[kindIndex])
                        {
                            // The splat takes the hit point and face, inherits the light the
                            // droplet was spawned with, and is sized 0.045 to 0.115 before the
                            // kind scale.
                            addSplat(hit.m_82450_(), hit.m_82434_(),
                                    (0.045F + RANDOM.nextFloat() * 0.07F) * SIZE[kindIndex], kindIndex, particle.light);
                            splatsByKind[kindIndex]++;
                        }
                        // Any non-metal hit consumes the droplet whether or not it left a splat.
                        removeParticle(index--);
                        continue;
                    }
                }
                else
                {
                    collisionSkips++;
                }
            }
            particle.x = nx;
            particle.y = ny;
            particle.z = nz;
        }
        // Splats only age; the same swap-with-last removal keeps live ones packed below
        // splatCount, and index-- revisits the moved one.
        for (int index = 0; index < splatCount; index++) if (++SPLATS[index].age >= SPLAT_LIFE)
        {
            int last = --splatCount;
            Splat dead = SPLATS[index];
            SPLATS[index] = SPLATS[last];
            SPLATS[last] = dead;
            index--;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event)
    {
        // && binds tighter than ||, so drawing happens only at the after-particles stage and only
        // when either pool has something.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || particleCount == 0 && splatCount == 0) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;

        PoseStack pose = event.getPoseStack();
        Camera camera = event.getCamera();
        // Positions are made camera-relative in double before narrowing to float, keeping
        // precision far from the world origin.
        Vec3 camPos = camera.m_90583_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The camera's left and up vectors span every billboard, so each particle quad faces the
        // viewer.
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        float lx = left.x(), ly = left.y(), lz = left.z();
        float ux = up.x(), uy = up.y(), uz = up.z();

        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        RenderType type = RenderType.m_269166_();
        // Quads from both pools go into this one buffer, which is flushed once at the end.
        VertexConsumer out = buffers.m_6299_(type);
        float partial = event.getPartialTick();
        boolean vaporFrame = false;

        for (int index = 0; index < particleCount; index++)
        {
            Particle particle = PARTICLES[index];
            // Fades over the last 8 ticks: life 28, age 25 and partial 0.5 give 2.5 / 8 ≈ 0.31.
            float fade = Math.max(0.0F, Math.min(1.0F, ((particle.life - particle.age) - partial) / 8.0F));
            float x = (float) (particle.px + (particle.x - particle.px) * partial - camPos.f_82479_);
            float y = (float) (particle.py + (particle.y - particle.py) * partial - camPos.f_82480_);
            float z = (float) (particle.pz + (particle.z - particle.pz) * partial - camPos.f_82481_);
            // Vapor also shrinks toward 40 percent as it fades, and every particle quad is scaled
            // by 1.25.
            float size = particle.size * (particle.vapor ? 0.4F + 0.6F * fade : 1.0F) * 1.25F;
            float[] tint = particle.vapor ? VAPOR_TINT : PALETTE[particle.kind];
            float shade = particle.light;
            float r = tint[0] * shade;
            float g = tint[1] * shade;
            float b = tint[2] * shade;
            // Vapor peaks at 0.85 alpha and SLIME at 0.75; other droplets use the fade alone.
            float alpha = particle.vapor ? fade * 0.85F : particle.kind == SLIME ? 0.75F * fade : fade;
            // billboard quad facing the camera
            vertex(out, matrix, x + (lx + ux) * size, y + (ly + uy) * size, z + (lz + uz) * size, r, g, b, alpha);
            vertex(out, matrix, x + (lx - ux) * size, y + (ly - uy) * size, z + (lz - uz) * size, r, g, b, alpha);
            vertex(out, matrix, x - (lx + ux) * size, y - (ly + uy) * size, z - (lz + uz) * size, r, g, b, alpha);
            vertex(out, matrix, x - (lx - ux) * size, y - (ly - uy) * size, z - (lz - uz) * size, r, g, b, alpha);
            if (particle.vapor) vaporFrame = true;
            else
            {
                renderedDropletFrames++;
                renderedByKind[particle.kind]++;
            }
        }

        for (int index = 0; index < splatCount; index++)
        {
            Splat splat = SPLATS[index];
            // Splats fade over their last 20 ticks: age 90 and partial 0 give 10 / 20 = 0.5, while
            // younger splats clamp to 1.
            float alpha = Math.max(0.0F, Math.min(1.0F, ((SPLAT_LIFE - splat.age) - partial) / 20.0F));
            float[] tint = PALETTE[splat.kind];
            // Splats are drawn at 65 percent of the light frozen into them.
            float shade = 0.65F * splat.light;
            // Splats never move, so no interpolation is needed.
            float x = (float) (splat.x - camPos.f_82479_);
            float y = (float) (splat.y - camPos.f_82480_);
            float z = (float) (splat.z - camPos.f_82481_);
            float size = splat.size;
            float r = tint[0] * shade;
            float g = tint[1] * shade;
            float b = tint[2] * shade;
            if (splat.axis == 1)
            {
                vertex(out, matrix, x - size, y, z - size, r, g, b, alpha);
                vertex(out, matrix, x - size, y, z + size, r, g, b, alpha);
                vertex(out, matrix, x + size, y, z + size, r, g, b, alpha);
                vertex(out, matrix, x + size, y, z - size, r, g, b, alpha);
            }
            else if (splat.axis == 0)
            {
                vertex(out, matrix, x, y - size, z - size, r, g, b, alpha);
                vertex(out, matrix, x, y + size, z - size, r, g, b, alpha);
                vertex(out, matrix, x, y + size, z + size, r, g, b, alpha);
                vertex(out, matrix, x, y - size, z + size, r, g, b, alpha);
            }
            else
            {
                vertex(out, matrix, x - size, y - size, z, r, g, b, alpha);
                vertex(out, matrix, x - size, y + size, z, r, g, b, alpha);
                vertex(out, matrix, x + size, y + size, z, r, g, b, alpha);
                vertex(out, matrix, x + size, y - size, z, r, g, b, alpha);
            }
            renderedSplatFrames++;
        }
        // Counts frames that drew any vapor, not vapor quads.
        if (vaporFrame) vaporRenderedFrames++;
        buffers.m_109912_(type);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, float x, float y, float z,
                               float r, float g, float b, float a)
    {
        // Transforms by the pose matrix on the CPU into the shared scratch vector, then emits only
        // position and colour.
        matrix.transformPosition(x, y, z, SCRATCH);
        out.m_5483_(SCRATCH.x, SCRATCH.y, SCRATCH.z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * One pooled droplet or vapor puff; px, py and pz hold the position before the last tick, for
     * interpolation.
     */
    private static final class Particle
    {
        double x, y, z, px, py, pz, vx, vy, vz;
        float size, light;
        int kind, life, age;
        boolean vapor;
    }

    /**
     * A flat mark fixed to a block face; axis is an ordinal and age counts up to SPLAT_LIFE.
     */
    private static final class Splat
    {
        double x, y, z;
        float size, light;
        int axis, kind, age;
    }
}
