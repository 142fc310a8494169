/*
 * Runs two fixed-size particle pools, smoke puffs and embers, for wounds, and answers floor and
 * wall queries for the ragdoll code. The smoke and embers methods fill pool slots through obtain,
 * and tick moves each live particle one step and retires it by swap-removal. On the
 * after-particles stage, render draws every live particle as a quad facing the camera, blending
 * each particle's previous and current position by the partial tick. The textures are built in
 * code on the first frame that has something to draw. Ground looks up the vertical extent of block
 * collision shapes in the client level and caches it per voxel.
 */
package dev.brivilia.cut25;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of the alive layer: the smoke plume rising off an open
 * wound and the ember shower while it still glows. Both live in fixed-size
 * pools; once a pool is full, the oldest slots are recycled in turn.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class CutAlive49 {

    // --- counters -----------------------------------------------------------------

    public static int ragdollsSpawned;
    public static int activeRagdolls;
    public static int lastBodies;
    public static String lastKinds = "";
    public static int lastSegments;
    public static int throeTicks;
    public static int hotCapFrames;
    public static int stumpGlowFrames;
    /**
     * Goes up once per puff that smoke emits, including puffs that overwrite a recycled slot;
     * nothing here lowers it.
     */
    public static int smokeParticles;
    public static int emberParticles;
    public static int impacts;
    public static float groundSinkMax;
    public static String lastReaction = "";
    public static int poseFrames;
    public static int partOverrides;
    public static int crawlFrames;
    public static int clutchFrames;
    public static int staggerFrames;
    public static int writheFrames;
    /** Lookups and cache hits in {@link Ground}'s voxel cache. */
    public static int columnLookups;
    public static int columnCacheHits;
    public static long lastTickMicros;
    public static long maxTickMicros;
    public static long lastRenderMicros;
    public static long maxRenderMicros;

    // --- smoke and embers -------------------------------------------------------

    private static final int SMOKE_MAX = 192;
    private static final int EMBER_MAX = 192;
    /**
     * The location where textures() registers the generated smoke image, wrapped in a
     * DynamicTexture.
     */
    private static final ResourceLocation SMOKE_TEX = new ResourceLocation("brivilia", "dynamic/cut49_smoke");
    private static final ResourceLocation EMBER_TEX = new ResourceLocation("brivilia", "dynamic/cut49_ember");
    // The wound glow reuses the flesh texture; held only as a RenderType below.
    private static final ResourceLocation FLESH = new ResourceLocation("brivilia", "textures/entity/cut25_flesh.png");

    /**
     * Set before the build is attempted, so a failed build is not retried every frame; the render
     * types then stay null and render draws nothing.
     */
    private static boolean texturesMade;
    private static RenderType smokeType;
    private static RenderType emberType;
    private static RenderType capGlowType;

    /**
     * Slots [0, smokeCount) are live, and slots past that keep their old Fx objects for reuse, so
     * each slot allocates at most once.
     */
    private static final Fx[] SMOKE = new Fx[SMOKE_MAX];
    private static final Fx[] EMBERS = new Fx[EMBER_MAX];
    private static int smokeCount;
    private static int emberCount;
    /**
     * The slot most recently overwritten while the pool was full; each overflowing emit moves it
     * on by one, wrapping at the pool length.
     */
    private static int smokeCursor;
    private static int emberCursor;

    /**
     * With a fixed seed, the jitter sequence starts the same way every run.
     */
    private static final Random RANDOM = new Random(4949L);
    /**
     * Shared by quad and vertex: quad copies the normal out of it before vertex reuses it for
     * positions, so that order matters.
     */
    private static final Vector3f SCRATCH = new Vector3f();
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();
    /**
     * glow() returns this array itself, so each call overwrites the last result.
     */
    private static final float[] GLOW = new float[3];

    private CutAlive49() {}

    public static int activeSmoke() {
        return smokeCount;
    }

    public static int activeEmbers() {
        return emberCount;
    }

    /**
     * Finds floors and walls from block collision shapes, storing each voxel's lowest and highest
     * collision Y. An instance never evicts entries, so it keeps giving the shape a voxel had when
     * it was first asked about.
     */
    static final class Ground implements CutRagdoll49.Ground {
        // Cache values pack the collision shape's lowest and highest Y as two float
        // bit patterns. These two NaN pairs mark "not cached" and "nothing collides".
        private static final long MISSING = 9221120239188049920L;
        private static final long EMPTY = 9205357644783550465L;
        private final ClientLevel level;
        private final Long2LongOpenHashMap cache = new Long2LongOpenHashMap(64);
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Ground(ClientLevel level) {
            this.level = level;
            // Absent keys now read as MISSING, which is how span tells a cache miss apart from a
            // cached EMPTY.
            cache.defaultReturnValue(MISSING);
        }

        /** A voxel's collision slab as two floats, packed. EMPTY when nothing collides. */
        private long span(int x, int y, int z) {
            columnLookups++;
            long key = BlockPos.m_121882_(x, y, z);
            long v = cache.get(key);
            if (v != MISSING) {
                columnCacheHits++;
                return v;
            }
            // A fresh lookup starts at EMPTY and keeps it unless the three checks below all pass.
            pos.m_122178_(x, y, z);
            v = EMPTY;
            if (level.m_46749_(pos)) {
                BlockState state = level.m_8055_(pos);
                if (!state.m_60795_()) {
                    VoxelShape shape = state.m_60812_(level, pos);
                    if (!shape.m_83281_()) {
                        float lo = (float) shape.m_83288_(Direction.Axis.Y);
                        float hi = (float) shape.m_83297_(Direction.Axis.Y);
                        // The high 32 bits hold lo and the low 32 bits hold hi; the mask keeps
                        // hi's sign bit out of the upper half. A full block gives lo 0.0 and hi
                        // 1.0.
                        v = (long) Float.floatToRawIntBits(lo) << 32 | Float.floatToRawIntBits(hi) & 0xffffffffL;
                    }
                }
            }
            // The cache stops growing past a fixed size; further voxels are resolved uncached.
            if (cache.size() < 2048) {
                cache.put(key, v);
            }
            return v;
        }

        @Override
        public double floor(double x, double yTop, double z) {
            // Scans down six voxels, top to top-5, and returns the first collision top at or below
            // yTop. For yTop 64.3 with full blocks at 64 and 63: the top at 65 is skipped, and 64
            // is returned.
            int bx = Mth.m_14107_(x);
            int bz = Mth.m_14107_(z);
            int top = Mth.m_14107_(yTop);
            for (int by = top; by > top - 6; by--) {
                long v = span(bx, by, bz);
                if (v == EMPTY) {
                    continue;
                }
                // (int) v keeps the low half, the shape's highest Y, which is added to the voxel's
                // base.
                double plane = by + Float.intBitsToFloat((int) v);
                // The tolerance lets a body resting exactly on a surface still find it despite
                // rounding.
                if (plane <= yTop + 1.0e-6) {
                    return plane;
                }
            }
            // Nothing solid within six voxels; callers get negative infinity instead of a height.
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public boolean wall(double x, double y, double z) {
            int bx = Mth.m_14107_(x);
            int by = Mth.m_14107_(y);
            int bz = Mth.m_14107_(z);
            long v = span(bx, by, bz);
            if (v == EMPTY) {
                return false;
            }
            // For a full block at by 10: y 10.2 is a wall because 11 > 10.75, but y 10.6 is not,
            // because 11 is not above 11.15.
            double lo = by + Float.intBitsToFloat((int) (v >>> 32));
            double hi = by + Float.intBitsToFloat((int) v);
            // Only a face inside the body's vertical range blocks the body: a ledge
            // above the head or below the feet is floor business, not wall business.
            return y >= lo && y < hi && hi > y + 0.55;
        }
    }

    /**
     * x, y, z is the position after the latest tick and px, py, pz the one before it. For smoke,
     * variant picks a cell in the 2x2 atlas, and light is a packed value sampled once when the
     * puff is emitted.
     */
    private static final class Fx {
        double x, y, z;
        double px, py, pz;
        double vx, vy, vz;
        float size, grow, alpha;
        int light;
        int age, life;
        int variant;
    }

    /**
     * Below capacity it takes index count, allocates only if that slot is empty, and raises the
     * count; at capacity it advances the cursor (191 wraps to 0) and reuses that live slot. Only
     * age is reset here; the caller must set every other field.
     */
    private static Fx obtain(Fx[] pool, boolean smoke) {
        int count = smoke ? smokeCount : emberCount;
        if (count >= pool.length) {
            int cursor;
            if (smoke) {
                cursor = smokeCursor = (smokeCursor + 1) % pool.length;
            } else {
                cursor = emberCursor = (emberCursor + 1) % pool.length;
            }
            Fx recycled = pool[cursor];
            recycled.age = 0;
            return recycled;
        }
        Fx fx = pool[count];
        if (fx == null) {
            fx = pool[count] = new Fx();
        }
        if (smoke) {
            smokeCount += 1;
        } else {
            emberCount += 1;
        }
        fx.age = 0;
        return fx;
    }

    /**
     * Emits one smoke puff from a wound.
     *
     * @param heat 0..1; a hotter wound gives a larger, denser puff.
     */
    public static void smoke(double x, double y, double z, double nx, double ny, double nz, float heat) {
        // With no level loaded the puff is dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        Fx fx = obtain(SMOKE, true);
        // Horizontal jitter of up to ±0.025 blocks keeps puffs from one wound from stacking
        // exactly.
        double jx = (RANDOM.nextDouble() - 0.5) * 0.05;
        double jz = (RANDOM.nextDouble() - 0.5) * 0.05;
        // Setting the previous position equal to the new one keeps the first frame from
        // interpolating from a stale spot.
        fx.x = fx.px = x + jx;
        fx.y = fx.py = y;
        fx.z = fx.pz = z + jz;
        // Drift along the wound normal, then up: smoke from an open stump is pushed
        // by what it came out of and rises after.
        fx.vx = nx * 0.012 + (RANDOM.nextDouble() - 0.5) * 0.008;
        // Only an upward-facing normal adds rise; a negative ny adds nothing.
        fx.vy = 0.020 + RANDOM.nextDouble() * 0.014 + Math.max(0.0, ny) * 0.010;
        fx.vz = nz * 0.012 + (RANDOM.nextDouble() - 0.5) * 0.008;
        // At heat 1 a puff starts at size 0.095 and alpha 0.52; at heat 0 it starts at 0.06 and
        // 0.30.
        fx.size = 0.060F + 0.035F * heat;
        fx.grow = 0.0055F + RANDOM.nextFloat() * 0.003F;
        fx.alpha = 0.30F + 0.22F * heat;
        // Lives 34 to 55 ticks.
        fx.life = 34 + RANDOM.nextInt(22);
        // One of the four atlas cells, 0 to 3.
        fx.variant = RANDOM.nextInt(4);
        POS.m_122169_(x, y, z);
        fx.light = LevelRenderer.m_109541_(level, POS);
        smokeParticles += 1;
    }

    /**
     * Sprays {@code count} embers from a point, scattered in a ring and pushed
     * along (dx, dy, dz).
     */
    public static void embers(double x, double y, double z, double dx, double dy, double dz, int count, float speed) {
        // A count of zero or less emits nothing; at capacity, a large count can overwrite embers
        // emitted earlier in the same call.
        for (int i = 0; i < count; i++) {
            Fx fx = obtain(EMBERS, false);
            double a = RANDOM.nextDouble() * Math.PI * 2.0;
            // Ring speed is 0.4 to 1.2 times speed.
            double s = speed * (0.4 + RANDOM.nextDouble() * 0.8);
            fx.x = fx.px = x;
            fx.y = fx.py = y;
            fx.z = fx.pz = z;
            fx.vx = Math.cos(a) * s + dx * speed * 0.5;
            fx.vy = (0.35 + RANDOM.nextDouble() * 0.7) * speed + dy * speed * 0.3;
            fx.vz = Math.sin(a) * s + dz * speed * 0.5;
            fx.size = 0.018F + RANDOM.nextFloat() * 0.016F;
            fx.alpha = 1.0F;
            // Lives 9 to 20 ticks.
            fx.life = 9 + RANDOM.nextInt(12);
            // grow and light are left as they were; ember rendering reads neither.
            fx.variant = 0;
            emberParticles += 1;
        }
    }

    /**
     * Advances every live particle by one tick, or empties the pools when no level is loaded. Each
     * particle copies its position into px, py, pz before moving, which render needs for
     * interpolation.
     */
    static void tick() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            clear();
            return;
        }
        for (int i = 0; i < smokeCount; i++) {
            Fx fx = SMOKE[i];
            fx.px = fx.x;
            fx.py = fx.y;
            fx.pz = fx.z;
            fx.age += 1;
            if (fx.age >= fx.life) {
                // The swap pulls the last live particle into slot i, and stepping i back makes
                // this pass visit it instead of skipping it.
                swapRemove(SMOKE, i--, true);
                continue;
            }
            // Curl: a slow lateral wander and slowing rise.
            fx.vx = fx.vx * 0.96 + (RANDOM.nextDouble() - 0.5) * 0.004;
            // The rise loses 1.5% per tick, so a puff slows as it climbs.
            fx.vy *= 0.985;
            fx.vz = fx.vz * 0.96 + (RANDOM.nextDouble() - 0.5) * 0.004;
            fx.x += fx.vx;
            fx.y += fx.vy;
            fx.z += fx.vz;
            // Size grows linearly, by grow per tick.
            fx.size += fx.grow;
        }
        for (int i = 0; i < emberCount; i++) {
            Fx fx = EMBERS[i];
            fx.px = fx.x;
            fx.py = fx.y;
            fx.pz = fx.z;
            fx.age += 1;
            if (fx.age >= fx.life) {
                swapRemove(EMBERS, i--, false);
                continue;
            }
            fx.vy -= 0.030; // gravity, so they arc down onto the floor
            fx.vx *= 0.97;
            fx.vz *= 0.97;
            double nx = fx.x + fx.vx;
            double ny = fx.y + fx.vy;
            double nz = fx.z + fx.vz;
            // Collision is checked only while an ember is falling, against the block that holds
            // its next position.
            if (fx.vy < 0.0) {
                POS.m_122169_(nx, ny, nz);
                BlockState state = level.m_8055_(POS);
                if (!state.m_60795_() && !state.m_60812_(level, POS).m_83281_()) {
                    // The embers land: damp them flat and let them finish on the floor.
                    fx.vy = -fx.vy * 0.3;
                    fx.vx *= 0.5;
                    fx.vz *= 0.5;
                    ny = fx.y;
                    // After landing it lives at most five more ticks.
                    fx.life = Math.min(fx.life, fx.age + 5);
                }
            }
            fx.x = nx;
            fx.y = ny;
            fx.z = nz;
        }
    }

    /**
     * Lowers the live count and swaps slot i with the last live slot. With count 5, removing i 1
     * leaves count 4, and slot 1 holds the former slot 4.
     */
    private static void swapRemove(Fx[] pool, int i, boolean smoke) {
        int last = smoke ? --smokeCount : --emberCount;
        Fx tmp = pool[i];
        pool[i] = pool[last];
        pool[last] = tmp;
    }

    /**
     * The Fx objects stay in the arrays for reuse; only the counts drop to zero.
     */
    static void clear() {
        smokeCount = 0;
        emberCount = 0;
        activeRagdolls = 0;
    }

    private static void textures() {
        if (texturesMade) {
            return;
        }
        texturesMade = true;
        try {
            // A 64x64 image holds four 32x32 puff cells.
            NativeImage smoke = new NativeImage(64, 64, true);
            // A fixed seed gives the same puff shapes every run.
            Random r = new Random(49L);
            // Four puff shapes in a 2x2 atlas, each a few soft blobs.
            for (int v = 0; v < 4; v++) {
                float[] bx = new float[5];
                float[] by = new float[5];
                float[] br = new float[5];
                for (int k = 0; k < 5; k++) {
                    // Blob centres fall within ±5 of the cell centre, with radius 6 to 12.
                    bx[k] = 16.0F + (r.nextFloat() - 0.5F) * 10.0F;
                    by[k] = 16.0F + (r.nextFloat() - 0.5F) * 10.0F;
                    br[k] = 6.0F + r.nextFloat() * 6.0F;
                }
                // Variant 3 maps to the cell at (32, 32), matching the UV offsets in render.
                int ox = (v & 1) * 32;
                int oy = (v >> 1) * 32;
                for (int y = 0; y < 32; y++) {
                    for (int x = 0; x < 32; x++) {
                        float a = 0.0F;
                        for (int k = 0; k < 5; k++) {
                            float dx = (x + 0.5F - bx[k]) / br[k];
                            float dy = (y + 0.5F - by[k]) / br[k];
                            float d = dx * dx + dy * dy;
                            if (d < 1.0F) {
                                // Each blob fades as (1-d)^2, and overlapping blobs take the
                                // larger value rather than the sum.
                                a = Math.max(a, (1.0F - d) * (1.0F - d));
                            }
                        }
                        // Soft rim toward the cell edge, so adjacent puffs never seam.
                        float rim = Math.max(0.0F, 1.0F - ((x - 15.5F) * (x - 15.5F)
                            + (y - 15.5F) * (y - 15.5F)) / 240.0F);
                        // The rim is 1 near the cell centre and reaches 0 at a corner pixel: (0,0)
                        // gives 480.5/240, which is 2.0.
                        a *= rim;
                        int alpha = Mth.m_14045_((int) (a * 255.0F), 0, 255);
                        // Grey varies per pixel from 200 to 239 for texture.
                        int grey = 200 + (int) (r.nextFloat() * 40.0F);
                        // All three colour bytes are equal, so the channel order does not matter.
                        smoke.m_84988_(ox + x, oy + y, alpha << 24 | grey << 16 | grey << 8 | grey);
                    }
                }
            }
            NativeImage ember = new NativeImage(16, 16, true);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    float dx = (x + 0.5F - 8.0F) / 8.0F;
                    float dy = (y + 0.5F - 8.0F) / 8.0F;
                    // Clamping d makes the corners fully transparent.
                    float d = Math.min(1.0F, dx * dx + dy * dy);
                    float a = (1.0F - d) * (1.0F - d);
                    int c = Mth.m_14045_((int) (a * 255.0F), 0, 255);
                    // The same falloff goes into alpha and every colour byte, so the ember is
                    // white at its centre and dark at its edge.
                    ember.m_84988_(x, y, c << 24 | c << 16 | c << 8 | c);
                }
            }
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91097_().m_118495_(SMOKE_TEX, new DynamicTexture(smoke));
            mc.m_91097_().m_118495_(EMBER_TEX, new DynamicTexture(ember));
            smokeType = RenderType.m_110473_(SMOKE_TEX);
            emberType = RenderType.m_110488_(EMBER_TEX);
        } catch (RuntimeException e) {
            // The error goes to Cut25Client.lastError, and since texturesMade is already set,
            // later frames do not try again.
            Cut25Client.lastError = "cut49 textures: " + e;
        }
    }

    /** Render type for the glowing wound cap, created on first use. */
    static RenderType capGlow() {
        if (capGlowType == null) {
            capGlowType = RenderType.m_110488_(FLESH);
        }
        return capGlowType;
    }

    /** Wound glow color for a heat and rim weight, in a shared buffer. */
    static float[] glow(float heat, float rim) {
        CutHeat49.glow(heat, rim, GLOW);
        return GLOW;
    }

    // --- world-space rendering -----------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Draws only at the after-particles stage, and creates the textures only once something is
        // live.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (smokeCount == 0 && emberCount == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }
        textures();
        if (smokeType == null || emberType == null) {
            return;
        }
        PoseStack stack = event.getPoseStack();
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        // The pose matrix places vertices, and the normal matrix turns the shared normal.
        Matrix4f m = stack.m_85850_().m_252922_();
        Matrix3f nm = stack.m_85850_().m_252943_();
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        float lx = left.x(), ly = left.y(), lz = left.z();
        float ux = up.x(), uy = up.y(), uz = up.z();
        // The cross product left × up gives one normal that every quad shares this frame.
        float fx = ly * uz - lz * uy, fy = lz * ux - lx * uz, fz = lx * uy - ly * ux;
        float partial = event.getPartialTick();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();

        if (smokeCount > 0) {
            // Each batch is flushed straight after its loop, so smoke and embers draw with their
            // own render types.
            VertexConsumer out = buffers.m_6299_(smokeType);
            for (int i = 0; i < smokeCount; i++) {
                Fx f = SMOKE[i];
                // t runs from 0 at emission to 1 at end of life.
                float t = (f.age + partial) / f.life;
                // Fade in over the first four ticks too, so a puff is never a visible pop.
                float fadeIn = Math.min(1.0F, (f.age + partial) / 4.0F);
                // For alpha 0.4 at age 10 of life 40 with partial 0: fadeIn is 1 and t is 0.25, so
                // a = 0.4 × 0.5625 = 0.225.
                float a = f.alpha * fadeIn * (1.0F - t) * (1.0F - t);
                if (a < 0.01F) {
                    continue;
                }
                // The interpolated position is made relative to the camera, matching a pose stack
                // that has no world translation.
                float x = (float) (f.px + (f.x - f.px) * partial - cam.f_82479_);
                float y = (float) (f.py + (f.y - f.py) * partial - cam.f_82480_);
                float z = (float) (f.pz + (f.z - f.pz) * partial - cam.f_82481_);
                // Size is advanced by grow times partial to follow the growth between ticks.
                float s = f.size + f.grow * partial;
                // Variant 3 gives UV origin (0.5, 0.5), the lower-right cell.
                float u0 = (f.variant & 1) * 0.5F;
                float v0 = (f.variant >> 1) * 0.5F;
                // Grey goes from 0.30 to 0.38 over the puff's life.
                float g = 0.30F + 0.08F * t; // smoke lightens as it thins
                quad(out, m, nm, x, y, z, s, lx, ly, lz, ux, uy, uz, fx, fy, fz,
                    u0, v0, 0.5F, g, g * 0.97F, g * 0.94F, a, f.light);
            }
            buffers.m_109912_(smokeType);
        }
        if (emberCount > 0) {
            VertexConsumer out = buffers.m_6299_(emberType);
            for (int i = 0; i < emberCount; i++) {
                Fx f = EMBERS[i];
                float t = (f.age + partial) / f.life;
                float k = 1.0F - t;
                float x = (float) (f.px + (f.x - f.px) * partial - cam.f_82479_);
                float y = (float) (f.py + (f.y - f.py) * partial - cam.f_82480_);
                float z = (float) (f.pz + (f.z - f.pz) * partial - cam.f_82481_);
                // Cool toward dark red as they burn out.
                float r = k;
                float gg = (0.35F + 0.50F * k) * k;
                float b = 0.12F * k * k;
                // Embers use a fixed packed light value instead of one sampled from the world.
                quad(out, m, nm, x, y, z, f.size, lx, ly, lz, ux, uy, uz, fx, fy, fz,
                    0.0F, 0.0F, 1.0F, r, gg, b, 1.0F, 0xF000F0);
            }
            buffers.m_109912_(emberType);
        }
    }

    /**
     * Emits the four corners at centre ± (left ± up)·s, so the square is 2s along each camera
     * axis, with UVs covering a du-sized square from (u0, v0).
     */
    private static void quad(VertexConsumer out, Matrix4f m, Matrix3f nm,
                             float x, float y, float z, float s,
                             float lx, float ly, float lz, float ux, float uy, float uz,
                             float fx, float fy, float fz,
                             float u0, float v0, float du, float r, float g, float b, float a, int light) {
        // The normal is turned once per quad and read out before vertex overwrites SCRATCH.
        nm.transform(SCRATCH.set(fx, fy, fz));
        float nx = SCRATCH.x, ny = SCRATCH.y, nz = SCRATCH.z;
        vertex(out, m, x + (lx + ux) * s, y + (ly + uy) * s, z + (lz + uz) * s, r, g, b, a, u0, v0, light, nx, ny, nz);
        vertex(out, m, x + (lx - ux) * s, y + (ly - uy) * s, z + (lz - uz) * s, r, g, b, a, u0, v0 + du, light, nx, ny, nz);
        vertex(out, m, x - (lx + ux) * s, y - (ly + uy) * s, z - (lz + uz) * s, r, g, b, a, u0 + du, v0 + du, light, nx, ny, nz);
        vertex(out, m, x - (lx - ux) * s, y - (ly - uy) * s, z - (lz - uz) * s, r, g, b, a, u0 + du, v0, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z,
                               float r, float g, float b, float a, float u, float v, int light,
                               float nx, float ny, float nz) {
        // The position is transformed by the pose matrix into SCRATCH, which is then passed to the
        // consumer along with colour, UV, overlay, light and normal.
        m.transformPosition(x, y, z, SCRATCH);
        out.m_5954_(SCRATCH.x, SCRATCH.y, SCRATCH.z, r, g, b, a, u, v,
            OverlayTexture.f_118083_, light, nx, ny, nz);
    }
}
