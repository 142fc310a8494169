// Stand-in for Minecraft's net.minecraft.world.level.Level, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GameRegistries;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * A world: a block store over a flat ground (stone up to y=63, bedrock at the floor, air above),
 * the entities in it, time of day, game rules and a world border. A client level made with
 * {@link #Level(boolean, Level)} shares the blocks, time, weather and rules of the server level it mirrors
 * (what the block-update, time and weather packets would give it); entities are each level's own.
 */
public class Level implements LevelReader {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")), new ResourceLocation("minecraft", "overworld"));
    /** Top of the flat ground. */
    public static final int GROUND_TOP = 63;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** Forge: while set, block changes are recorded as snapshots (and not announced). */
    public boolean captureBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    public boolean restoringBlockSnapshots;

    private final World world;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private DamageSources damageSources;

    public Level(boolean clientSide) {
        this.f_46443_ = clientSide;
        this.world = new World();
    }

    /** A level that shares blocks, time and rules with another (a client level mirroring the server's). */
    public Level(boolean clientSide, Level shareWith) {
        this.f_46443_ = clientSide;
        this.world = shareWith.world;
    }

    /** What a server level and its client mirror share. */
    private static final class World {
        final Map<BlockPos, BlockState> blocks = new HashMap<>();
        final Map<Long, Integer> columnTop = new HashMap<>();
        final Set<BlockPos> lights = new HashSet<>();
        final GameRules rules = new GameRules();
        final WorldBorder border = new WorldBorder();
        long gameTime;
        long dayTime = 1000L;
        Difficulty difficulty = Difficulty.NORMAL;
        /** The weather set (`/weather`), the ticks it has left (0: no end), and the levels easing towards it. */
        boolean raining, thundering;
        int weatherTime;
        float rainLevel, oRainLevel, thunderLevel, oThunderLevel;
    }

    // ---- sides, server, registries --------------------------------------------------------------

    public boolean m_5776_() {
        return f_46443_;
    }

    /** The server running this level (a server level overrides this). */
    public MinecraftServer m_7654_() {
        return null;
    }

    public RegistryAccess m_9598_() {
        return GameRegistries.get();
    }

    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public GameRules m_46469_() {
        return world.rules;
    }

    public Difficulty m_46791_() {
        return world.difficulty;
    }

    /** Sets the difficulty, as the difficulty command does (the client's level shares it). */
    public void setDifficulty(Difficulty difficulty) {
        world.difficulty = difficulty;
    }

    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance();
    }

    public ResourceKey<Level> m_46472_() {
        return f_46428_;
    }

    public DimensionType m_6042_() {
        return DimensionType.OVERWORLD;
    }

    public WorldBorder m_6857_() {
        return world.border;
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return Holder.m_205709_(Biome.PLAINS);
    }

    // ---- heights -------------------------------------------------------------------------------

    public int m_141937_() {
        return -64;
    }

    public int m_151558_() {
        return 320;
    }

    public boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    public boolean m_151570_(BlockPos pos) {
        return m_151562_(pos.m_123342_());
    }

    /** Every column inside the build height is loaded in this world. */
    public boolean m_46805_(BlockPos pos) {
        return !m_151570_(pos);
    }

    public boolean m_46749_(BlockPos pos) {
        return m_46805_(pos);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public LevelChunk m_46745_(BlockPos pos) {
        return new LevelChunk();
    }

    /** The y just above the highest block of the column that the heightmap counts. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(GROUND_TOP, world.columnTop.getOrDefault(column(x, z), m_141937_()));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, m_151558_() - 1); y >= m_141937_(); y--) {
            if (type.counts(m_8055_(pos.m_122178_(x, y, z)))) return y + 1;
        }
        return m_141937_();
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    // ---- blocks --------------------------------------------------------------------------------

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (m_151562_(y)) return Blocks.f_50016_.m_49966_();
        BlockState state = world.blocks.get(pos);
        if (state != null) return state;
        if (y == m_141937_()) return Blocks.BEDROCK.m_49966_();
        return y <= GROUND_TOP ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Sets a block (flags as the game's: 1 neighbours, 2 clients, ...; all changes are kept alike).
     * Returns false when nothing changed or the position is outside the world.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        BlockPos key = pos.m_7949_();
        if (captureBlockSnapshots && !f_46443_) {
            capturedBlockSnapshots.add(BlockSnapshot.create(this, key, flags));
        }
        world.blocks.put(key, state);
        if (!state.m_60795_()) world.columnTop.merge(column(key.m_123341_(), key.m_123343_()), key.m_123342_(), Math::max);
        if (state.m_60734_().properties().lightEmission > 0) world.lights.add(key);
        else world.lights.remove(key);
        if (!f_46443_) GameLog.add("block", key.m_123341_() + " " + key.m_123342_() + " " + key.m_123343_() + " " + old + " -> " + state);
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** Removes a block, leaving its fluid behind if it held one. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3 | (isMoving ? 64 : 0));
    }

    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    /** Breaks a block as a player or explosion would: break effects, optional drop, then air. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (!(state.m_60734_().properties().fluid.m_76145_().m_76178_())) {
            return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop && !f_46443_) dropBlock(state, pos);
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Drops a block's item form at the block centre (nothing for blocks without one). */
    private void dropBlock(BlockState state, BlockPos pos) {
        ItemStack stack = new ItemStack(state.m_60734_());
        if (stack.m_41619_()) return;
        ItemEntity item = new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        m_7967_(item);
    }

    /** Forge: after a placement event was allowed, the held-back block update (nothing more happens here). */
    public void markAndNotifyBlock(BlockPos pos, LevelChunk chunk, BlockState old, BlockState now, int flags, int recursionLeft) {
    }

    /** A player may change blocks anywhere inside the world border. */
    public boolean m_7966_(Player player, BlockPos pos) {
        return world.border.m_61937_(pos);
    }

    /** Level events: 2001 is a block breaking (its sound). */
    public void m_46796_(int event, BlockPos pos, int data) {
        if (event == 2001) {
            BlockState state = Block.m_49803_(data);
            m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    state.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.0F, 0.8F);
        }
    }

    /** Block cracking progress shown to players; only a picture, nothing to keep. */
    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    /** Vibrations: the stand-in world has no listeners. */
    public void m_142346_(Entity source, GameEvent event, BlockPos pos) {
    }

    // ---- light, sky, time ----------------------------------------------------------------------

    /** Light at a position: sky light 15 where the sky is seen (else 0), block light from light-giving blocks. */
    public int m_45517_(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        int best = 0;
        for (BlockPos at : world.lights) {
            int d = Math.abs(at.m_123341_() - pos.m_123341_()) + Math.abs(at.m_123342_() - pos.m_123342_())
                    + Math.abs(at.m_123343_() - pos.m_123343_());
            best = Math.max(best, m_8055_(at).m_60734_().properties().lightEmission - d);
        }
        return best;
    }

    /** No block with collision or fluid stands above the position. */
    public boolean m_45527_(BlockPos pos) {
        int top = Math.max(GROUND_TOP, world.columnTop.getOrDefault(column(pos.m_123341_(), pos.m_123343_()), m_141937_()));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int y = pos.m_123342_(); y <= top; y++) {
            BlockState s = m_8055_(at.m_122178_(pos.m_123341_(), y, pos.m_123343_()));
            if (s.m_60734_().properties().collision || !s.m_60819_().m_76178_()) return false;
        }
        return true;
    }

    public long m_46467_() {
        return world.gameTime;
    }

    public long m_46468_() {
        return world.dayTime;
    }

    /** The sun's angle as a fraction of a full turn: 0 at noon (day time 6000), 0.5 at midnight. */
    public float m_46942_(float partialTick) {
        double d = (world.dayTime + partialTick) / 24000.0 - 0.25;
        return (float) (d - Math.floor(d));
    }

    /** Sky darkness 0 (day) .. 11 (night), from the sun's height. */
    public int m_46803_() {
        double sun = Math.cos(m_46942_(1.0F) * Math.PI * 2);
        double bright = Math.max(0.0, Math.min(1.0, 0.5 + 2.0 * sun));
        return (int) ((1.0 - bright) * 11.0);
    }

    public boolean m_46461_() {
        return m_6042_().f_223549_() && m_46803_() < 4;
    }

    /** getRainLevel: 0 (clear) .. 1 (full rain), between the last two ticks. */
    public float m_46722_(float partialTick) {
        return world.oRainLevel + (world.rainLevel - world.oRainLevel) * partialTick;
    }

    /** getThunderLevel: the thunder level between the last two ticks, times the rain level. */
    public float m_46661_(float partialTick) {
        return (world.oThunderLevel + (world.thunderLevel - world.oThunderLevel) * partialTick) * m_46722_(partialTick);
    }

    /** isRainingAt: it rains (level above 0.2), the position sees the sky above the heightmap, and its biome rains there. */
    public boolean m_46758_(BlockPos pos) {
        if (m_46722_(1.0F) <= 0.2F || !m_45527_(pos)) return false;
        if (m_5452_(Heightmap.Types.MOTION_BLOCKING, pos).m_123342_() > pos.m_123342_()) return false;
        return m_204166_(pos).m_203334_().m_264600_(pos) == Biome.Precipitation.RAIN;
    }

    /** Sets the weather (`/weather`): rain, thunder (with rain), or clear, for the ticks given (0: until changed). */
    public void setWeather(boolean raining, boolean thundering, int ticks) {
        world.raining = raining || thundering;
        world.thundering = thundering;
        world.weatherTime = ticks;
    }

    /**
     * One tick of weather (the server level calls it): the weather set ends when its time runs out (the
     * stand-in has no weather cycle of its own, so it clears), and the rain and thunder levels move 0.01
     * a tick towards it.
     */
    public void advanceWeather() {
        if (world.weatherTime > 0 && --world.weatherTime == 0) setWeather(false, false, 0);
        world.oRainLevel = world.rainLevel;
        world.rainLevel = Mth.m_14121_(world.rainLevel, world.raining ? 1.0F : 0.0F, 0.01F);
        world.oThunderLevel = world.thunderLevel;
        world.thunderLevel = Mth.m_14121_(world.thunderLevel, world.thundering ? 1.0F : 0.0F, 0.01F);
    }

    /** One tick of world time (the server level calls it; a shared client level must not). */
    public void advanceTime() {
        world.gameTime++;
        if (world.rules.m_46207_(GameRules.DO_DAYLIGHT_CYCLE)) world.dayTime++;
    }

    // ---- sounds and particles ------------------------------------------------------------------

    /**
     * A sound heard around a point. On the server it reaches the client as the packet would (not the
     * excluded player, who plays it himself); a client level plays it for its own player only.
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        if (f_46443_) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        if (except != null && mc.f_91074_ != null && except.m_19879_() == mc.f_91074_.m_19879_()) return;
        mc.f_91073_.m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    /** A sound at an entity's position. */
    public void m_6269_(Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, at.m_20185_(), at.m_20186_(), at.m_20189_(), sound, source, volume, pitch);
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** Plays a sound on this side only (a client level overrides it). */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) {
    }

    /** Particles exist on the client only (a client level overrides these). */
    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                        double dx, double dy, double dz) {
    }

    public void m_6485_(net.minecraft.core.particles.ParticleOptions particle, boolean force, double x, double y,
                        double z, double dx, double dy, double dz) {
        m_7106_(particle, x, y, z, dx, dy, dz);
    }

    // ---- entities ------------------------------------------------------------------------------

    /** Adds an entity (EntityJoinLevelEvent may keep it out). */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (entities.get(entity.m_19879_()) == entity) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        if (!f_46443_) GameLog.add("entity", "spawn " + entity);
        return true;
    }

    /** Takes a removed entity out of the level (EntityLeaveLevelEvent). */
    public void removeEntity(Entity entity) {
        if (entities.get(entity.m_19879_()) != entity) return;
        entities.remove(entity.m_19879_());
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        if (!f_46443_) GameLog.add("entity", "remove " + entity + " " + entity.removalReason());
    }

    /** Ticks every entity in the level (Entity.levelTick), then drops the removed ones. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.m_213877_() && e.m_20202_() == null) e.levelTick();
        }
        purgeRemoved();
    }

    private void purgeRemoved() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.m_213877_()) removeEntity(e);
        }
    }

    /** Every entity in the level, removed ones left out. */
    public List<Entity> entityList() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.m_213877_()) out.add(e);
        return out;
    }

    public Iterable<Entity> m_8583_() {
        return entityList();
    }

    public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity e : entityList()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** The nearest player within distance (any distance when negative). */
    public Player m_45930_(Entity from, double distance) {
        Player best = null;
        double bestSq = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player p : m_6907_()) {
            if (p.m_5833_()) continue;
            double d = p.m_20182_().m_82557_(from.m_20182_());
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entityList()) {
            if (e != except && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return m_142425_(EntityTypeTest.m_156916_(type), box, filter);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> !e.m_5833_());
    }

    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.m_141992_(e);
            if (t != null && e.m_20191_().m_82381_(box) && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }

    /** Every entity passing the test and filter, anywhere in the level. */
    public <T extends Entity> List<? extends T> m_143280_(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entityList()) {
            T t = test.m_141992_(e);
            if (t != null && (filter == null || filter.test(t))) out.add(t);
        }
        return out;
    }

    // ---- collision -----------------------------------------------------------------------------

    /** Whether no block collision shape overlaps the box (the entity is for context only). */
    public boolean m_45756_(Entity entity, AABB box) {
        if (!world.border.m_61935_(box)) return false;
        return forEachCell(box, (pos, state) -> {
            VoxelShape shape = state.m_60812_(this, pos);
            for (AABB b : shape.m_83299_()) {
                if (b.m_82338_(pos).m_82381_(box)) return true;
            }
            return false;
        }) == null;
    }

    public boolean m_45772_(AABB box) {
        return m_45756_(null, box);
    }

    public boolean m_46855_(AABB box) {
        return forEachCell(box, (pos, state) -> !state.m_60819_().m_76178_()) != null;
    }

    private interface CellTest {
        boolean test(BlockPos pos, BlockState state);
    }

    /** The first cell touched by the box that passes the test, or null. */
    private BlockPos forEachCell(AABB box, CellTest test) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, m_141937_()); y <= Math.min(y1, m_151558_() - 1); y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (test.test(pos, m_8055_(pos))) return pos;
                }
            }
        }
        return null;
    }

    // ---- ray -----------------------------------------------------------------------------------

    /**
     * Walks the ray cell by cell and returns the first block shape or fluid the context counts, or
     * a miss at the end point.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        if (from.equals(to)) return miss(from, to);
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int ex = (int) Math.floor(to.f_82479_), ey = (int) Math.floor(to.f_82480_), ez = (int) Math.floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = tdx * (sx > 0 ? 1.0 - frac(from.f_82479_) : frac(from.f_82479_));
        double ty = tdy * (sy > 0 ? 1.0 - frac(from.f_82480_) : frac(from.f_82480_));
        double tz = tdz * (sz > 0 ? 1.0 - frac(from.f_82481_) : frac(from.f_82481_));
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        for (int steps = 0; steps < 100000; steps++) {
            BlockHitResult hit = clipCell(ctx, cell.m_122178_(x, y, z), from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx < ty && tx < tz) {
                x += sx;
                tx += tdx;
            } else if (ty < tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        return miss(from, to);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    private BlockHitResult miss(Vec3 from, Vec3 to) {
        Vec3 d = from.m_82546_(to);
        return BlockHitResult.m_82426_(to, nearest(d), BlockPos.m_274446_(to));
    }

    /** The nearest hit inside one cell, on the block's shape or its fluid, or null. */
    private BlockHitResult clipCell(ClipContext ctx, BlockPos cell, Vec3 from, Vec3 to) {
        if (m_151570_(cell)) return null;
        BlockPos pos = cell.m_7949_();
        BlockState state = m_8055_(pos);
        FluidState fluid = state.m_60819_();
        BlockHitResult a = clipShape(ctx.m_45694_(state, this, pos), pos, from, to);
        BlockHitResult b = clipShape(ctx.m_45698_(fluid, this, pos), pos, from, to);
        if (a == null) return b;
        if (b == null) return a;
        return from.m_82557_(a.m_82450_()) <= from.m_82557_(b.m_82450_()) ? a : b;
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : shape.m_83299_()) {
            AABB box = local.m_82338_(pos);
            if (box.m_82390_(from)) {
                return new BlockHitResult(from, nearest(from.m_82546_(to)), pos);
            }
            java.util.Optional<Vec3> at = box.m_82371_(from, to);
            if (at.isEmpty()) continue;
            double t = from.m_82557_(at.get());
            if (t < bestT) {
                bestT = t;
                best = new BlockHitResult(at.get(), face(box, at.get()), pos);
            }
        }
        return best;
    }

    /** The face of the box a point on its surface lies on. */
    private static Direction face(AABB box, Vec3 p) {
        double[] dist = {
                Math.abs(p.f_82480_ - box.f_82289_), Math.abs(p.f_82480_ - box.f_82292_),
                Math.abs(p.f_82481_ - box.f_82290_), Math.abs(p.f_82481_ - box.f_82293_),
                Math.abs(p.f_82479_ - box.f_82288_), Math.abs(p.f_82479_ - box.f_82291_)};
        Direction[] faces = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return faces[best];
    }

    /** The direction closest to a vector. */
    private static Direction nearest(Vec3 v) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction d : Direction.values()) {
            double dot = v.f_82479_ * d.m_122429_() + v.f_82480_ * d.m_122430_() + v.f_82481_ * d.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    // ---- explosions ----------------------------------------------------------------------------

    public Explosion m_255391_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return m_254877_(source, null, null, x, y, z, radius, false, interaction);
    }

    /** An explosion: ExplosionEvent.Start (cancel stops it), then it blows (Detonate, entities, blocks). */
    public Explosion m_254877_(Entity source, DamageSource damage, ExplosionDamageCalculator calculator, double x,
                               double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction mode = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> decay(GameRules.BLOCK_EXPLOSION_DROP_DECAY);
            case MOB -> world.rules.m_46207_(GameRules.f_46132_) ? decay(GameRules.f_254692_) : Explosion.BlockInteraction.KEEP;
            case TNT -> decay(GameRules.TNT_EXPLOSION_DROP_DECAY);
            case BLOW -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damage, calculator, x, y, z, radius, fire, mode);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    private Explosion.BlockInteraction decay(GameRules.Key<GameRules.BooleanValue> rule) {
        return world.rules.m_46207_(rule) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
    }

    private static long column(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, BLOW
    }
}
