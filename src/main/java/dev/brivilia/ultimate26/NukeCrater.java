package dev.brivilia.ultimate26;

import dev.brivilia.config37.Config37;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ultimate's terrain: a sphere of blocks around the blast centre, removed from the centre
 * outwards over server ticks, at most Config37.ultimateBlocksPerTick() blocks per tick. Each block
 * gets the checks the other terrain code makes: loaded, inside the build height and the world
 * border, the caster may interact there, not air, no fluid, not unbreakable, no block entity unless
 * Config37.ultimateBlockEntities(), and a Forge break event that nobody cancels. The blocks are set
 * to air, so they drop no items.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class NukeCrater {
    private static final Logger LOG = LogManager.getLogger("brivilia/ultimate26");
    /** Offsets are packed 10 bits per axis around this bias, so any radius below 512 fits. */
    private static final int BIAS = 512;
    /** A visited cell costs 1 and a removed block 4 more; a tick may spend 5 per block of budget. */
    private static final int VISIT_COST_PER_BUDGET = 5;
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * The sphere for preparedRadius, nearest cell first. prepare builds it at cast time, so the
     * detonation tick does not pay for it; start builds it itself when the radius has changed since.
     */
    private static int[] sphere = new int[0];
    private static int preparedRadius = -1;
    private static String lastRefusal = "";

    private NukeCrater() { }

    static void prepare(int radius) {
        if (radius == preparedRadius) return;
        // Counting sort by squared distance: every cell of the same distance shares one bucket,
        // and buckets are laid out from the centre outwards.
        int r2 = radius * radius; int[] count = new int[r2 + 2];
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            int d = x * x + y * y + z * z; if (d <= r2) count[d + 1]++; }
        for (int d = 1; d < count.length; d++) count[d] += count[d - 1];
        int[] cells = new int[count[r2 + 1]];
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = -radius; z <= radius; z++) {
            int d = x * x + y * y + z * z; if (d <= r2) cells[count[d]++] = (x + BIAS) << 20 | (y + BIAS) << 10 | (z + BIAS); }
        sphere = cells; preparedRadius = radius;
    }

    /**
     * Queues the crater and returns true when it began. The caller has already checked that the
     * caster may build; the blast centre's chunk must be loaded.
     */
    static boolean start(ServerLevel level, Vec3 origin, int radius, ServerPlayer caster) {
        BlockPos centre = BlockPos.m_274446_(origin);
        if (!level.m_46805_(centre)) { refuse("blast centre is not loaded"); return false; }
        prepare(radius);
        JOBS.add(new Job(level, caster, centre, sphere));
        return true;
    }

    static void refuse(String reason) {
        lastRefusal = reason;
        LOG.info("Ultimate terrain skipped: {}", lastRefusal);
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || JOBS.isEmpty()) return;
        // The budget is shared by every crater running this tick; later ones wait once it is spent.
        int budget = Config37.ultimateBlocksPerTick(); boolean blockEntities = Config37.ultimateBlockEntities();
        Iterator<Job> it = JOBS.iterator();
        while (it.hasNext() && budget > 0) {
            Job job = it.next(); ServerPlayer p = job.caster;
            // The crater stops with its caster: gone, dead, in another level, no longer allowed to
            // build, or terrain destruction switched off.
            if (p.m_213877_() || !p.m_6084_() || p.m_9236_() != job.level || !p.m_150110_().f_35938_
                    || !Config37.ultimateTerrain()) { it.remove(); continue; }
            budget -= job.run(budget, blockEntities);
            if (job.cursor >= job.cells.length) it.remove();
        }
    }

    @SubscribeEvent public static void unload(LevelEvent.Unload e) {
        if (e.getLevel() instanceof ServerLevel level) JOBS.removeIf(j -> j.level == level);
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { JOBS.clear(); }

    private static final class Job {
        final ServerLevel level; final ServerPlayer caster; final int cx, cy, cz; final int[] cells; int cursor;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Job(ServerLevel level, ServerPlayer caster, BlockPos centre, int[] cells) {
            this.level = level; this.caster = caster; this.cells = cells;
            cx = centre.m_123341_(); cy = centre.m_123342_(); cz = centre.m_123343_();
        }

        int run(int budget, boolean blockEntities) {
            int removed = 0, visits = 0, maxVisits = budget * VISIT_COST_PER_BUDGET;
            while (cursor < cells.length && removed < budget && visits < maxVisits) {
                // The cursor moves on before the checks, so a refused cell is never visited again.
                int c = cells[cursor++]; visits++;
                pos.m_122178_(cx + (c >> 20) - BIAS, cy + (c >> 10 & 0x3FF) - BIAS, cz + (c & 0x3FF) - BIAS);
                if (level.m_151570_(pos) || !level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) continue;
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_() && !blockEntities
                        || state.m_60800_(level, pos) < 0 || !level.m_7966_(caster, pos)) continue;
                visits += 4;
                BlockPos at = pos.m_7949_();
                // A negative result means the break was cancelled.
                if (ForgeHooks.onBlockBreakEvent(level, caster.f_8941_.m_9290_(), caster, at) < 0) continue;
                if (level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3)) removed++;
            }
            return removed;
        }
    }
}
