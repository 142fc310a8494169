/*
 * Turns a hero player's punch into a crater that is carved out over several server ticks, and
 * holds back the item and experience drops that the carving would spawn. A strike traces or takes
 * an impact point, checks the first block and its break event, then plans a jittered ellipsoid of
 * positions ordered from the centre outward and queues it as a Job. The end-of-tick handler runs
 * queued jobs under a per-job and a global block budget. While a job runs it sets the shared
 * suppress level and box, so the join handler can cancel every drop spawned inside that box. After
 * a job ends, a Tail keeps its box watched for a few ticks, and block items there are kept only
 * when they trace back to player deaths, tosses, thrower or owner data, or player breaks recorded
 * since the last tick event.
 */
package dev.brivilia.power;

import dev.brivilia.config37.Config37;
import dev.brivilia.shazam42.Shazam42;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Carves a crater of blocks from a player's impact point over many ticks. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class PunchTerrain7 {

    /**
     * Base ray length in blocks for strike; a full-power strike reaches two blocks further, so the
     * ray is 6 to 8 blocks long.
     */
    public static final double REACH = 6.0;
    public static final double LENGTH = 10.0;
    /**
     * Upper limit of radius(distance); 0.95 + 0.22 * d reaches it exactly at d = 10, which equals
     * LENGTH.
     */
    public static final double MAX_RADIUS = 3.15;

    public static final int BUDGET = 96;
    /**
     * Crater radius at zero and at full eased power, before the config scale is applied; at scale
     * 1 craters span 1.4 to 6 blocks, and RADIUS_CAP bounds the scaled result.
     */
    public static final float MIN_RADIUS_BLOCKS = 1.4F;
    public static final float FULL_RADIUS_BLOCKS = 6.0F;
    public static final float RADIUS_CAP = 14.0F;

    /**
     * plan keeps at most this many positions besides the first block, and gathers at most twice as
     * many candidates.
     */
    public static final int MAX_POSITIONS = 24_000;
    /**
     * Per-job removal budget at zero power; run gets this plus up to the same again at full power,
     * so 160 to 320, clipped by what is left of the global budget.
     */
    public static final int JOB_BLOCKS_PER_TICK = 160;
    public static final int GLOBAL_BLOCKS_PER_TICK = 640;
    /**
     * Cap on positions a job examines per tick: a skipped cell costs one visit, a removed or
     * denied one costs five.
     */
    public static final int JOB_VISITS_PER_TICK = 2_400;
    public static final int PARTICLES_PER_TICK = 10;
    public static final int MAX_DEBRIS = 48;

    /**
     * Active craters in start order; the tick loop serves them front first, so older jobs draw on
     * the global budget first.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Level and box of the job currently running; non-null only during Job.run, so join cancels
     * every item and orb spawned inside it.
     */
    private static ServerLevel suppressLevel;
    private static AABB suppressBox;

    /**
     * Boxes of ended jobs, kept for TAIL_TICKS more ticks so drops that appear there late are
     * still filtered.
     */
    private static final List<Tail> TAILS = new ArrayList<>();
    public static final int TAIL_TICKS = 4;
    /**
     * Item entities from player deaths or tosses, compared by identity; join removes an entry when
     * it lets that entity in.
     */
    private static final Set<ItemEntity> PLAYER_ITEMS =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Packed positions of player-broken blocks near a crater, plus their six neighbours, whose
     * block drops join lets through.
     */
    private static final LongOpenHashSet PLAYER_BREAKS =
            new LongOpenHashSet();

    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * True while this class fires its own break event, so broke does not record crater blocks as
     * player breaks.
     */
    private static boolean ownBreak;

    /**
     * Diagnostics from the latest crater and running counters; only lastTickRemoved is ever reset,
     * and this class never reads them back.
     */
    public static Vec3 lastImpact;
    public static float lastRadius;
    public static float lastHardnessCap;
    public static int lastPlanned;
    public static int jobsStarted;
    public static int blocksRemoved;
    public static int debrisSpawned;
    public static int blocksDenied;
    public static int lastTickRemoved;
    public static int dropsSuppressed;
    public static int dropsKept;

    private PunchTerrain7() {}

    /**
     * Strikes terrain, at zero power, only when the power state holds no punch target.
     */
    public static void onPunch(ServerPlayer player, PowerState state) {
        if (state.punchTarget == null) {
            strike(player);
        }
    }

    public static int strike(ServerPlayer player) {
        return strike(player, 0);
    }

    /**
     * Clamps power to 0..1 with NaN and infinities treated as 0, then requires the feature on, a
     * scale above 0.01 and a hero player passing the state checks before any tracing.
     */
    public static int strike(ServerPlayer player, float power) {
        power = Math.max(0, Math.min(1, Float.isFinite(power) ? power : 0));
        double scale = Config37.punchTerrainScale();
        if (!Config37.punchTerrain() || scale <= 0.01) return 0;
        if (!player.m_6084_() || player.m_5833_() || !hero(player)
                || !player.m_150110_().f_35938_ || player.m_5803_() || player.m_20159_()) return 0;

        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double len = look.m_82553_();
        if (!Double.isFinite(len) || len < 1.0E-7 || !finite(eye)) return 0;
        // Normalising keeps reach measured in blocks whatever the look vector's length.
        Vec3 dir = look.m_82490_(1 / len);
        double reach = REACH + 2 * power;
        // Refuse to strike into unloaded chunks along the ray.
        for (double d = 0; d <= reach; d += 0.5) {
            if (!level.m_46805_(at(add(eye, dir, d)))) return 0;
        }
        // The clip stops at collider shapes and ignores fluids, so a punch through water still
        // finds the solid block behind it.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, add(eye, dir, reach),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.BLOCK) return 0;
        // The exact hit location, not the block position, is passed so the crater centre lies on
        // the look line.
        return crater(player, level, power, scale, hit.m_82450_(), dir);
    }

    /**
     * A suit counts first; otherwise the transformation check decides, and a LinkageError from
     * that call counts as not a hero.
     */
    static boolean hero(ServerPlayer player) {
        if (PowerEvents.hasSuit(player)) return true;
        try {
            return Shazam42.isTransformed(player);
        } catch (LinkageError e) {
            return false;
        }
    }

    /** Starts a crater at the given impact point, carved along the given direction. */
    public static int strikeAt(ServerPlayer player, float power, Vec3 impact, Vec3 direction) {
        // Same clamping and player checks as strike, but the caller supplies the impact, no ray is
        // traced and only the impact's own block must be loaded.
        power = Math.max(0, Math.min(1, Float.isFinite(power) ? power : 0));
        double scale = Config37.punchTerrainScale();
        if (!Config37.punchTerrain() || scale <= 0.01 || impact == null || direction == null
                || !finite(impact) || !finite(direction)) return 0;
        if (!player.m_6084_() || player.m_5833_() || !hero(player)
                || !player.m_150110_().f_35938_ || player.m_5803_() || player.m_20159_()) return 0;
        double len = direction.m_82553_();
        if (!Double.isFinite(len) || len < 1.0E-7) return 0;
        ServerLevel level = player.m_284548_();
        if (!level.m_46805_(at(impact))) return 0;
        return crater(player, level, power, scale, impact, direction.m_82490_(1 / len));
    }

    /**
     * Validates the block just behind the impact, fires its break event, sizes the crater from
     * power and scale, plans positions and queues a Job; returns the planned count, or 0 when any
     * check refuses.
     */
    private static int crater(ServerPlayer player, ServerLevel level, float power, double scale,
                               Vec3 impact, Vec3 dir) {
        // Stepping 0.025 along the direction moves a point lying on a block face into the block
        // that was hit rather than the air in front of it.
        BlockPos first = at(add(impact, dir, 0.025));
        // Hardness cap rises linearly from 3 at zero power to 50 at full power; Job recomputes the
        // same formula.
        float hardnessCap = 3.0F + 47.0F * power;
        BlockState firstState = level.m_8055_(first);
        if (!permitted(level, player, first)
                || !breakable(level, first, firstState, hardnessCap)) return 0;
        // The first block's event is fired here, once, so a denial cancels the whole crater before
        // anything is queued.
        if (breakEvent(level, player, first) < 0) {
            blocksDenied++;
            return 0;
        }

        // Smoothstep easing of the power before it scales the radius.
        float pe = power * power * (3 - 2 * power);
        // Example: power 0.5 eases to 0.5, giving (1.4 + 4.6 * 0.5) * scale = 3.7 at scale 1; the
        // result is floored at 0.9 and capped at RADIUS_CAP.
        float radius = (float) Math.min(RADIUS_CAP, Math.max(0.9,
                (MIN_RADIUS_BLOCKS + (FULL_RADIUS_BLOCKS - MIN_RADIUS_BLOCKS) * pe) * scale));
        // The ellipsoid reaches 1.35 radii along the direction, and its centre sits 0.35 radii
        // past the impact, so the crater is longer along the punch than across it.
        double along = 1.35 * radius;
        Vec3 centre = add(impact, dir, 0.35 * radius);
        long[] positions = plan(first, centre, dir, radius, along);
        if (positions.length == 0) return 0;

        // Debris runs from 10 at zero power to 40 at full, times the scale capped at 2, then
        // capped at MAX_DEBRIS; power 1 at scale 2 gives 80, cut to 48.
        int debris = (int) Math.min(MAX_DEBRIS,
                Math.round((10.0 + 30.0 * power) * Math.min(2, scale)));
        Job job = new Job(level, player.m_20148_(), positions, power, centre, dir, impact, debris);
        JOBS.add(job);
        jobsStarted++;
        lastImpact = impact;
        lastRadius = radius;
        lastHardnessCap = hardnessCap;
        lastPlanned = positions.length;
        // The sound plays at the impact with no player excluded, with volume rising 0.7 to 1.5 and
        // pitch falling 1.1 to 0.8 as power rises.
        level.m_6263_((Player) null, impact.f_82479_, impact.f_82480_, impact.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 0.7F + 0.8F * power, 1.1F - 0.3F * power);
        return positions.length;
    }

    /**
     * Fires the platform break event for one position and returns its result, where a negative
     * value means denied; ownBreak is saved and restored rather than cleared, so nested calls keep
     * the outer value.
     */
    private static int breakEvent(ServerLevel level, ServerPlayer player, BlockPos pos) {
        boolean previous = ownBreak;
        ownBreak = true;
        try {
            return ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos);
        } finally {
            ownBreak = previous;
        }
    }

    /**
     * Scans a cube around the centre and keeps cells whose centres fall inside a jittered
     * ellipsoid with semi-axis along on dir and radius across it, then orders them nearest-first
     * by normalised distance with the first block in front.
     */
    private static long[] plan(BlockPos first, Vec3 c, Vec3 dir, float radius, double along) {
        // half covers the longer semi-axis plus one cell of margin; along 4.995 gives half 6, a
        // 13-cell side and 2197 cells scanned.
        int half = (int) Math.ceil(along) + 1;
        int cx = (int) Math.floor(c.f_82479_);
        int cy = (int) Math.floor(c.f_82480_);
        int cz = (int) Math.floor(c.f_82481_);
        double r2 = radius * (double) radius;
        double a2 = along * along;
        int side = half * 2 + 1;
        // Candidate arrays hold at most twice MAX_POSITIONS; once they fill, the loops stop, and
        // remaining cells are never considered whatever their distance.
        long[] keys = new long[Math.min(MAX_POSITIONS * 2, side * side * side)];
        long[] packed = new long[keys.length];
        int n = 0;
        for (int x = cx - half; x <= cx + half && n < keys.length; x++)
            for (int y = cy - half; y <= cy + half && n < keys.length; y++)
                for (int z = cz - half; z <= cz + half && n < keys.length; z++) {
                    double dx = x + 0.5 - c.f_82479_, dy = y + 0.5 - c.f_82480_, dz = z + 0.5 - c.f_82481_;
                    // ax is the offset along dir and perp the squared distance across it, clamped
                    // at 0 against rounding; norm is 1 exactly on the ellipsoid surface.
                    double ax = dx * dir.f_82479_ + dy * dir.f_82480_ + dz * dir.f_82481_;
                    double perp = Math.max(0, dx * dx + dy * dy + dz * dz - ax * ax);
                    double norm = ax * ax / a2 + perp / r2;
                    // Jitter scales the boundary by 0.82 to 1.18 per cell, giving a rough edge
                    // that is identical for the same cell every time.
                    double jitter = 1 + 0.18 * (hash(x, y, z) - 0.5) * 2;
                    if (norm <= jitter * jitter) {
                        packed[n] = BlockPos.m_121882_(x, y, z);
                        float f = (float) Math.sqrt(norm);
                        // High bits order by normalised distance, low bits keep the index.
                        keys[n] = ((long) Float.floatToIntBits(f) << 32) | n;
                        n++;
                    }
                }
        // Non-negative float bits sort in the same order as their values, so sorting the keys
        // sorts by distance, and the low 32 bits then recover the index into packed.
        long[] sorted = Arrays.copyOf(keys, n);
        Arrays.sort(sorted);
        int count = Math.min(MAX_POSITIONS, n);
        long firstKey = first.m_121878_();
        long[] out = new long[count + 1];
        int k = 0;
        // The impact block takes slot 0 even if it lies outside the ellipsoid, and its later
        // duplicate in the sorted list is skipped.
        out[k++] = firstKey;
        for (int i = 0; i < n && k < out.length; i++) {
            long pos = packed[(int) (sorted[i] & 0xFFFF_FFFFL)];
            if (pos != firstKey) out[k++] = pos;
        }
        // The array is trimmed when the first block also appeared among the candidates and too few
        // others remained to fill it.
        return k == out.length ? out : Arrays.copyOf(out, k);
    }

    /**
     * Deterministic cell hash mapped to 0..1 from the low 16 bits after mixing, so plan's jitter
     * is stable between calls.
     */
    private static double hash(int x, int y, int z) {
        long h = (long) x * 73_856_093L ^ (long) y * 19_349_663L ^ (long) z * 83_492_791L;
        h ^= h >>> 13;
        h *= 1_540_483_477L;
        h ^= h >>> 15;
        return (h & 0xFFFFL) / 65_535.0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        clearPlayerDrops();
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = e.getServer();
        int now = server == null ? 0 : server.m_129921_();
        if (!TAILS.isEmpty()) {
            // A tail lives while now is at most until, that is TAIL_TICKS ticks after its job
            // ended.
            TAILS.removeIf(t -> now > t.until);
        }
        if (JOBS.isEmpty()) return;

        int global = GLOBAL_BLOCKS_PER_TICK;
        lastTickRemoved = 0;
        Iterator<Job> it = JOBS.iterator();
        // Serving stops once the global budget is spent; remaining jobs wait, still in order, for
        // the next tick.
        while (it.hasNext() && global > 0) {
            Job job = it.next();
            ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(job.owner);
            // A job is dropped, leaving a tail, when its owner is offline, in another level, dead
            // or failing the abilities flag, or when the feature is turned off.
            if (player == null || player.m_9236_() != job.level || !player.m_6084_()
                    || !player.m_150110_().f_35938_ || !Config37.punchTerrain()) {
                it.remove();
                TAILS.add(new Tail(job.level, job.dropBox, now + TAIL_TICKS));
                continue;
            }
            // The suppress fields are set only around run and cleared in finally, so an exception
            // cannot leave join cancelling every drop in that box.
            suppressLevel = job.level;
            suppressBox = job.dropBox;
            int removed;
            try {
                // Example: power 0.5 asks for 160 + 80 = 240 blocks, but with only 100 of the
                // global budget left the job gets 100.
                removed = job.run(player, Math.min(global, JOB_BLOCKS_PER_TICK
                        + Math.round(JOB_BLOCKS_PER_TICK * job.power)));
            } finally {
                suppressLevel = null;
                suppressBox = null;
            }
            // removed never exceeds the budget passed in, which never exceeds global, so global
            // stays at or above zero.
            global -= removed;
            lastTickRemoved += removed;
            if (job.cursor >= job.positions.length) {
                it.remove();
                TAILS.add(new Tail(job.level, job.dropBox, now + TAIL_TICKS));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || e.loadedFromDisk()) return;
        Entity entity = e.getEntity();
        boolean item = entity instanceof ItemEntity;
        if (!item && !(entity instanceof ExperienceOrb)) return;
        double x = entity.m_20185_(), y = entity.m_20186_(), z = entity.m_20189_();
        AABB box = suppressBox;
        // Anything spawned inside the running job's box is cancelled, including player-caused
        // drops, because only carving runs while the box is set.
        if (suppressLevel == level && box != null && box.m_82393_(x, y, z)) {
            e.setCanceled(true);
            dropsSuppressed++;
            return;
        }
        // Outside a running job, only block items are filtered, and only while some job or tail
        // exists.
        if (!item || !(((ItemEntity) entity).m_32055_().m_41720_()
                instanceof BlockItem)
                || JOBS.isEmpty() && TAILS.isEmpty()) return;
        if (!inDropBox(level, x, y, z, 0)) return;
        // Block items near a crater are kept only when a player dropped, tossed or broke them.
        if (PLAYER_ITEMS.remove(entity)) {
            dropsKept++;
            return;
        }
        // Floors the item's coordinates to its cell; PLAYER_BREAKS also holds each broken block's
        // neighbours, so a drop that lands one cell away still matches.
        long near = BlockPos.m_121882_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        if (PLAYER_BREAKS.contains(near)) {
            dropsKept++;
            return;
        }
        // Items whose saved data carries a thrower or owner are kept, and so is an item whose
        // saving throws.
        if (thrownOrOwned((ItemEntity) entity)) {
            dropsKept++;
            return;
        }
        // Any other block item appearing in a crater or tail box is treated as carving output and
        // cancelled.
        e.setCanceled(true);
        dropsSuppressed++;
    }

    /**
     * True when the point lies in any job or tail box of the same level, widened on every side by
     * margin.
     */
    private static boolean inDropBox(ServerLevel level, double x, double y, double z, double margin) {
        for (int i = 0; i < JOBS.size(); i++) {
            Job job = JOBS.get(i);
            if (job.level == level && inside(job.dropBox, x, y, z, margin)) return true;
        }
        for (int i = 0; i < TAILS.size(); i++) {
            Tail tail = TAILS.get(i);
            if (tail.level == level && inside(tail.box, x, y, z, margin)) return true;
        }
        return false;
    }

    /**
     * Half-open test: lower faces count, upper faces do not, each moved outward by m.
     */
    private static boolean inside(AABB b, double x, double y, double z, double m) {
        return x >= b.f_82288_ - m && x < b.f_82291_ + m && y >= b.f_82289_ - m && y < b.f_82292_ + m
                && z >= b.f_82290_ - m && z < b.f_82293_ + m;
    }

    private static boolean thrownOrOwned(ItemEntity item) {
        try {
            CompoundTag tag = new CompoundTag();
            item.m_7380_(tag);
            return tag.m_128403_("Thrower") || tag.m_128403_("Owner");
        } catch (RuntimeException ex) {
            return true;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent e) {
        if (!(e.getEntity().m_9236_() instanceof ServerLevel)) return;
        if (e.isCanceled() || JOBS.isEmpty() && TAILS.isEmpty()) return;
        for (ItemEntity drop : e.getDrops()) {
            if (drop != null) PLAYER_ITEMS.add(drop);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tossed(ItemTossEvent e) {
        ItemEntity drop = e.getEntity();
        if (drop == null || !(drop.m_9236_() instanceof ServerLevel)) return;
        if (e.isCanceled() || JOBS.isEmpty() && TAILS.isEmpty()) return;
        PLAYER_ITEMS.add(drop);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void broke(BlockEvent.BreakEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || e.isCanceled() || ownBreak
                || suppressBox != null || JOBS.isEmpty() && TAILS.isEmpty()) return;
        BlockPos pos = e.getPos();
        if (!inDropBox(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 1.0)) return;
        long packed = pos.m_121878_();
        PLAYER_BREAKS.add(packed);
        for (Direction d : DIRECTIONS) {
            // Neighbours are offset directly on the packed value, matching the packed keys join
            // builds.
            PLAYER_BREAKS.add(BlockPos.m_121915_(packed, d));
        }
    }

    private static void clearPlayerDrops() {
        if (!PLAYER_ITEMS.isEmpty()) PLAYER_ITEMS.clear();
        PLAYER_BREAKS.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        JOBS.removeIf(j -> j.level == level);
        TAILS.removeIf(t -> t.level == level);
        clearPlayerDrops();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        JOBS.clear();
        TAILS.clear();
        clearPlayerDrops();
        suppressLevel = null;
        suppressBox = null;
        ownBreak = false;
    }

    /**
     * One crater's ordered positions and a cursor into them; run advances the cursor each tick
     * until it passes the end, and the job is then removed.
     */
    private static final class Job {
        final ServerLevel level;
        final UUID owner;
        final long[] positions;
        final float power;
        final float hardnessCap;
        final Vec3 centre, dir, impact;
        final int debrisEvery;
        final AABB dropBox;
        int debrisLeft;
        int cursor;
        int done;
        final BlockPos.MutableBlockPos cursorPos = new BlockPos.MutableBlockPos();

        Job(ServerLevel level, UUID owner, long[] positions, float power, Vec3 centre, Vec3 dir, Vec3 impact, int debris) {
            this.level = level;
            this.owner = owner;
            this.positions = positions;
            this.power = power;
            this.hardnessCap = 3.0F + 47.0F * power;
            this.centre = centre;
            this.dir = dir;
            this.impact = impact;
            this.debrisLeft = debris;
            // Spreads debris over the plan: 2000 positions with 40 debris throw at indexes 0, 50,
            // 100 and so on until debrisLeft runs out.
            this.debrisEvery = Math.max(1, positions.length / Math.max(1, debris));
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (long packed : positions) {
                int x = BlockPos.m_121983_(packed), y = BlockPos.m_122008_(packed), z = BlockPos.m_122015_(packed);
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
            // The box spans every planned cell with two blocks of margin; the max side adds 3
            // because max holds a cell's lower corner.
            dropBox = new AABB(minX - 2, minY - 2, minZ - 2, maxX + 3, maxY + 3, maxZ + 3);
        }

        /**
         * Removes blocks from the cursor onward until the budget, the visit cap or the plan ends;
         * returns blocks removed in this call, thrown debris included.
         */
        int run(ServerPlayer player, int budget) {
            int removed = 0, visits = 0;
            int particles = PARTICLES_PER_TICK;
            BlockPos.MutableBlockPos pos = cursorPos;
            while (cursor < positions.length && removed < budget && visits < JOB_VISITS_PER_TICK) {
                pos.m_122188_(positions[cursor]);
                int index = cursor++;
                visits++;
                // Positions the level rejects, unloaded cells, air, and blocks too hard, excluded
                // or not permitted are passed over for good, because the cursor has already moved
                // past them.
                if (level.m_151570_(pos) || !level.m_46805_(pos)) continue;
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || !breakable(level, pos, state, hardnessCap)
                        || !permitted(level, player, pos)) continue;
                visits += 4;
                BlockPos immutable = pos.m_7949_();
                // The first block's break event was already fired when the crater started.
                if (index != 0 && breakEvent(level, player, immutable) < 0) {
                    blocksDenied++;
                    continue;
                }
                removed++;
                done++;
                blocksRemoved++;
                // When a debris throw succeeds, throwDebris handles that block instead of the
                // particle and air placement below.
                if (debrisLeft > 0 && index % debrisEvery == 0 && throwDebris(immutable, state, index)) continue;
                if (particles > 0) {
                    particles--;
                    // Break effects for the state's id, at most PARTICLES_PER_TICK per call of
                    // run.
                    level.m_46796_(2001, immutable, Block.m_49956_(state));
                }
                // Flag 3 sets air with neighbour updates and client sync.
                level.m_7731_(immutable, Blocks.f_50016_.m_49966_(), 3);
            }
            return removed;
        }

        /**
         * Spawns a falling copy of the block and flings it outward from the crater centre, biased
         * along the punch; returns false when the level does not hold the created entity under its
         * id, so run then clears the block normally.
         */
        private boolean throwDebris(BlockPos pos, BlockState state, int index) {
            FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, pos, state);
            if (level.m_8791_(falling.m_20148_()) != falling) return false;
            falling.f_31943_ = false;
            falling.m_272001_();
            double rx = pos.m_123341_() + 0.5 - centre.f_82479_, ry = pos.m_123342_() + 0.5 - centre.f_82480_,
                    rz = pos.m_123343_() + 0.5 - centre.f_82481_;
            double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // A block at the very centre has no outward direction, so the punch direction is used
            // instead.
            if (rl < 1.0E-4) {
                rx = dir.f_82479_; ry = dir.f_82480_; rz = dir.f_82481_; rl = 1;
            }
            // Outward vertical motion is damped to 0.3, horizontal motion gains 0.6 of dir; with
            // power 1 and index 4 the unit vector is scaled by 1.30 while the vertical velocity is
            // set to 0.96.
            double ox = rx / rl + dir.f_82479_ * 0.6, oy = ry / rl * 0.3, oz = rz / rl + dir.f_82481_ * 0.6;
            double ol = Math.sqrt(ox * ox + oy * oy + oz * oz);
            ol = Math.max(1.0E-4, ol);
            double speed = 0.45 + 0.80 * power + 0.05 * (index % 3);
            falling.m_20334_(ox / ol * speed, 0.35 + 0.45 * power + 0.04 * (index % 5),
                    oz / ol * speed);
            falling.f_19864_ = true;
            debrisLeft--;
            debrisSpawned++;
            return true;
        }
    }

    /**
     * An ended job's level and drop box, kept until the server tick passes until.
     */
    private record Tail(ServerLevel level, AABB box, int until) {}

    public static int activeJobs() {
        return JOBS.size();
    }

    /**
     * Requires the position loaded plus two further level checks, the last one involving this
     * player; any failure skips the block.
     */
    static boolean permitted(ServerLevel level, ServerPlayer player, BlockPos pos) {
        return level.m_46805_(pos) && level.m_6857_().m_61937_(pos)
                && level.m_7966_(player, pos);
    }

    /**
     * Similar to breakable but with no hardness cap or tag exclusion, and with one more state
     * check that must pass.
     */
    static boolean movable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.m_60795_() && !state.m_155947_() && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0.0F
                && state.m_60838_(level, pos);
    }

    /**
     * The early checks reject air-like and fluid-bearing states and one block tag; hardness must
     * then lie between 0 and the cap, so negative hardness fails.
     */
    static boolean breakable(ServerLevel level, BlockPos pos, BlockState state, float hardnessCap) {
        if (state.m_60795_() || state.m_155947_() || !state.m_60819_().m_76178_()
                || state.m_204336_(BlockTags.f_13070_)) return false;
        float hardness = state.m_60800_(level, pos);
        return hardness >= 0.0F && hardness <= hardnessCap;
    }

    /**
     * Radius grows 0.22 per block from 0.95 until MAX_RADIUS; distance 5 gives 2.05.
     */
    public static double radius(double distance) {
        return Math.min(MAX_RADIUS, 0.95 + 0.22 * Math.max(0, distance));
    }

    /**
     * Tests a block centre against a widening cylinder along dir from origin, from 0.05 behind to
     * LENGTH ahead; dir is treated as unit length.
     */
    public static boolean contains(Vec3 origin, Vec3 dir, BlockPos pos) {
        double dx = pos.m_123341_() + 0.5 - origin.f_82479_, dy = pos.m_123342_() + 0.5 - origin.f_82480_,
                dz = pos.m_123343_() + 0.5 - origin.f_82481_;
        double along = dx * dir.f_82479_ + dy * dir.f_82480_ + dz * dir.f_82481_;
        if (along < -0.05 || along > LENGTH) return false;
        return Math.max(0, dx * dx + dy * dy + dz * dz - along * along) <= radius(along) * radius(along);
    }

    public static Vec3 velocity(Vec3 dir, Vec3 side, int index) {
        // Successive indexes give a sine-based sideways offset within plus or minus 0.78 of side.
        double s = Math.sin(index * 2.399_963_229_7) * 0.78;
        double x = dir.f_82479_ + side.f_82479_ * s, z = dir.f_82481_ + side.f_82481_ * s;
        // Horizontal speed runs 0.60 to 0.70 by index mod 4, upward speed 0.43 to 0.59 by index
        // mod 7.
        double h = Math.hypot(x, z), speed = 0.60 + 0.10 * (index % 4) / 3.0;
        // When dir and the side offset cancel horizontally, side alone gives the heading, with h
        // kept above zero.
        if (h < 1.0E-7) {
            x = side.f_82479_;
            z = side.f_82481_;
            h = Math.max(1.0E-7, Math.hypot(x, z));
        }
        return new Vec3(x / h * speed, 0.43 + 0.16 * (index % 7) / 6.0, z / h * speed);
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    private static Vec3 add(Vec3 a, Vec3 d, double s) {
        return new Vec3(a.f_82479_ + d.f_82479_ * s, a.f_82480_ + d.f_82480_ * s, a.f_82481_ + d.f_82481_ * s);
    }

    private static BlockPos at(Vec3 v) {
        return BlockPos.m_274446_(v);
    }
}
