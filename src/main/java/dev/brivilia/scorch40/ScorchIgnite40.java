package dev.brivilia.scorch40;

import com.mojang.logging.LogUtils;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.power.PowerEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Tia nhiệt (R) giữ đủ lâu ở một điểm sẽ gây cháy như đá lửa (cả lửa trại, nến, kích nổ TNT).
 * Lia qua không gây cháy.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScorchIgnite40 {

    private static final Logger LOG = LogUtils.getLogger();

    public static final double DWELL_RADIUS = 0.6;

    /**
     * Per-player dwell state. lastTick starts at Long.MIN_VALUE, so the first call is never
     * treated as continuous.
     */
    private static final class Dwell {
        long lastTick = Long.MIN_VALUE;
        double x;
        double y;
        double z;
        int ticks;
        ResourceKey<Level> dim;
        boolean valid;
    }

    /** Trạng thái giữ tia theo từng người chơi. */
    private static final Map<UUID, Dwell> DWELL = new HashMap<>();

    /** Ghi nhận lỗi bên trong đã được ghi log một lần. */
    private static boolean warned;

    /** Số tick tia nhiệt đã xử lý. */
    public static volatile int heatTicks;
    /** Mỗi lần giữ tia đủ lâu để thử đốt. */
    public static volatile int ignitions;
    /** Lửa đã đặt (kiểu đá lửa). */
    public static volatile int fires;
    /** Lửa trại/nến vừa thắp hoặc châm lại. */
    public static volatile int lit;
    /** TNT vừa kích nổ. */
    public static volatile int tntPrimed;
    /** Lần đốt bị plugin bảo vệ chặn (BlockEvent). */
    public static volatile int vetoed;
    /** Lần đốt bị từ chối (tắt trong config, không được xây, vùng bảo vệ). */
    public static volatile int refusedRules;
    /** Giữ đủ lâu nhưng không có chỗ đặt lửa. */
    public static volatile int noFireSpot;
    /** Lần giữ tia bị ngắt do tia lệch khỏi điểm và bắt đầu lại. */
    public static volatile int restarts;
    /** Lần dập lửa trên thực thể không bao giờ cháy sau khi trúng tia. */
    public static volatile int extinguished;
    /** Số tick dừng liên tục gần nhất / cao nhất. */
    public static volatile int lastDwellTicks;
    public static volatile int maxDwellTicks;
    /** Kết quả đốt gần nhất. */
    public static volatile String lastResult = "";
    /** Số lỗi bên trong đã bắt. */
    public static volatile int errors;

    private ScorchIgnite40() {
    }

    /**
     * Gọi mỗi tick khi tia nhiệt bắn. {@code hit} là khối tia chạm, hoặc {@code null}. Lỗi được
     * nuốt và chỉ lỗi đầu tiên được ghi log.
     */
    public static void heatTick(final ServerPlayer shooter, @Nullable final BlockHitResult hit) {
        // LinkageError is caught too, so a missing class only bumps the error count instead of
        // aborting the tick.
        try {
            tick(shooter, hit);
        } catch (final RuntimeException | LinkageError e) {
            ++errors;
            if (!warned) {
                warned = true;
                LOG.error("Scorch40: heat-vision dwell failed (further errors are not logged)", e);
            }
        }
    }

    private static void tick(final ServerPlayer shooter, @Nullable final BlockHitResult hit) {
        heatTicks++;
        final ServerLevel sl = shooter.m_284548_();
        final long now = sl.m_46467_();
        final Dwell dw = DWELL.computeIfAbsent(shooter.m_20148_(), k -> new Dwell());
        // Continuous only if the previous call came on the immediately preceding game tick in the
        // same dimension. One skipped tick restarts the count.
        final boolean continuous = dw.valid && dw.lastTick == now - 1 && dw.dim == sl.m_46472_();
        dw.lastTick = now;
        dw.dim = sl.m_46472_();

        // —— tia chạm khối ——
        if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
            final Vec3 p = hit.m_82450_();
            // Vẫn trong bán kính DWELL_RADIUS quanh điểm cũ: tiếp tục đếm.
            if (continuous && p.m_82531_(dw.x, dw.y, dw.z) <= DWELL_RADIUS * DWELL_RADIUS) {
                dw.ticks++;
            } else {
                // Counts only a dwell broken by moving off the spot after more than one tick. A
                // fresh start after a gap is not counted.
                if (continuous && dw.ticks > 1) {
                    restarts++;
                }
                // Khởi đầu (hoặc khởi động lại) lần dừng mới lên điểm này.
                dw.valid = true;
                dw.x = p.f_82479_;
                dw.y = p.f_82480_;
                dw.z = p.f_82481_;
                // A new dwell counts as tick 1 and never ignites on that tick. With the default
                // 40, ignition needs 40 consecutive ticks on the spot.
                dw.ticks = 1;
                lastDwellTicks = 1;
                return;
            }
            lastDwellTicks = dw.ticks;
            if (dw.ticks > maxDwellTicks) {
                maxDwellTicks = dw.ticks;
            }
            // After an attempt the anchor moves to the current hit point and the count goes to 0,
            // so holding on fires again every igniteDwellTicks ticks.
            if (dw.ticks >= Scorch40Config.igniteDwellTicks()) {
                ignitions++;
                ignite(shooter, sl, hit);
                dw.x = p.f_82479_;
                dw.y = p.f_82480_;
                dw.z = p.f_82481_; // bắt đầu đếm một lần đốt mới ở đây
                dw.ticks = 0;
            }
            return;
        }

        // —— rời khối (trượt / chỉ chạm vật): dừng tắt ——
        dw.valid = false;
        dw.ticks = 0;
    }

    private static void ignite(final ServerPlayer shooter, final ServerLevel sl, final BlockHitResult hit) {
        // Checks run in order: config, the shooter's build rights, the hit position, then the
        // block type. Each refusal records its reason in lastResult.
        if (!Scorch40Config.laserIgnitesBlocks()) {
            refusedRules++;
            lastResult = "config-off";
            return;
        }
        if (shooter.m_5833_() || !shooter.m_36326_()) {
            refusedRules++;
            lastResult = "may-not-build";
            return;
        }
        final BlockPos pos = hit.m_82425_();
        final Direction face = hit.m_82434_();
        if (!usable(shooter, sl, pos)) {
            refusedRules++;
            lastResult = "protected";
            return;
        }
        final BlockState state = sl.m_8055_(pos);
        final Vec3 at = hit.m_82450_();

        // Lightable blocks get their lit property set instead of fire. The method returns even on
        // a veto, so fire is never placed over them.
        if (CampfireBlock.m_51321_(state) || CandleBlock.m_152845_(state) || CandleCakeBlock.m_152910_(state)) {
            if (place(sl, shooter, pos, state.m_61124_(BlockStateProperties.f_61443_, Boolean.TRUE), face)) {
                ignitionSound(sl, pos);
                sl.m_142346_(shooter, GameEvent.f_157792_, pos);
                puff(sl, at);
                lit++;
                lastResult = "lit";
            } else {
                lastResult = "lit-vetoed";
            }
            return; // thứ đang sáng vẫn chiếm pos; không đè lửa lên
        }

        if (state.m_60734_() instanceof TntBlock) {
            // Priming removes the TNT block, so it goes through the break event. A negative result
            // means the event was cancelled.
            if (ForgeHooks.onBlockBreakEvent(sl, shooter.f_8941_.m_9290_(), shooter, pos) < 0) {
                vetoed++;
                lastResult = "tnt-vetoed";
                return;
            }
            // Called while the TNT state is still in place, before the block is replaced.
            state.onCaughtFire(sl, pos, face, shooter);
            sl.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
            tntPrimed++;
            lastResult = "tnt";
            return;
        }

        // Lửa đặt ở ô kề mặt bị chạm, như đá lửa.
        final BlockPos firePos = pos.m_121945_(face);
        // All six neighbours of the fire cell must also be in loaded chunks.
        if (!usable(shooter, sl, firePos) || !neighboursLoaded(sl, firePos)) {
            refusedRules++;
            lastResult = "protected";
            return;
        }
        if (!BaseFireBlock.m_49255_(sl, firePos, shooter.m_6350_())) {
            noFireSpot++;
            lastResult = "no-spot";
            return;
        }
        final BlockState fire = BaseFireBlock.m_49245_(sl, firePos);
        if (place(sl, shooter, firePos, fire, face)) {
            ignitionSound(sl, firePos);
            sl.m_142346_(shooter, GameEvent.f_157797_, firePos);
            puff(sl, at);
            fires++;
            lastResult = "fire";
        } else {
            lastResult = "fire-vetoed";
        }
    }

    /** Chunk đã tải, trong chiều cao xây dựng, trong biên giới thế giới và người chơi được tương tác. */
    private static boolean usable(final ServerPlayer p, final ServerLevel sl, final BlockPos pos) {
        return sl.m_46805_(pos)
                && !sl.m_151570_(pos)
                && sl.m_6857_().m_61937_(pos)
                && sl.m_7966_(p, pos);
    }

    private static boolean neighboursLoaded(final ServerLevel sl, final BlockPos pos) {
        for (final Direction d : Direction.values()) {
            if (!sl.m_46805_(pos.m_121945_(d))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Đặt {@code fire} trong lúc ghi snapshot rồi gửi sự kiện đặt khối của Forge; nếu bị huỷ thì
     * khôi phục các snapshot. Trả về false nếu không đặt được hoặc bị chặn.
     */
    private static boolean place(final ServerLevel sl, final ServerPlayer p, final BlockPos pos,
                                 final BlockState fire, final Direction face) {
        // Đang có một lần ghi snapshot khác: không lồng vào.
        if (sl.captureBlockSnapshots) {
            // Joining another capture would hand its snapshots to this placement's event.
            return false;
        }
        // Only snapshots added after this index belong to this placement. Earlier entries stay in
        // the list.
        final int before = sl.capturedBlockSnapshots.size();
        sl.captureBlockSnapshots = true;
        final boolean set;
        try {
            set = sl.m_7731_(pos, fire, 11);
        } finally {
            sl.captureBlockSnapshots = false;
        }
        final List<BlockSnapshot> snaps = new ArrayList<>();
        // Lấy ra các snapshot mới ghi, giữ đúng thứ tự.
        while(sl.capturedBlockSnapshots.size() > before) {
            // Removing from the end while inserting at the front keeps the snapshots in capture
            // order.
            snaps.add(0, sl.capturedBlockSnapshots.remove(sl.capturedBlockSnapshots.size() - 1));
        }
        // Nothing was placed, so no place event is fired.
        if (!set || snaps.isEmpty()) {
            return false;
        }

        // A multi-block event is used when the single set produced several snapshots.
        final boolean cancelled = snaps.size() > 1
                ? ForgeEventFactory.onMultiBlockPlace(p, snaps, face)
                : ForgeEventFactory.onBlockPlace(p, snaps.get(0), face);

        if (cancelled) {
            // Khôi phục theo thứ tự ngược.
            for (int i = snaps.size() - 1; i >= 0; --i) {
                // The flag is set around each restore. restore(true, false) forces the old state
                // back without physics.
                sl.restoringBlockSnapshots = true;
                try {
                    snaps.get(i).restore(true, false);
                } finally {
                    sl.restoringBlockSnapshots = false;
                }
            }
            vetoed++;
            return false;
        }

        // Block-change callbacks held back during capture are run here only after the event was
        // not cancelled. 512 is the notify recursion budget.
        for (final BlockSnapshot snap : snaps) {
            final BlockState old = snap.getReplacedBlock();
            final BlockState now = sl.m_8055_(snap.getPos());
            now.m_60696_(sl, snap.getPos(), old, false); // onPlace
            sl.markAndNotifyBlock(snap.getPos(), sl.m_46745_(snap.getPos()), old, now, snap.getFlag(), 512);
        }
        return true;
    }

    private static void ignitionSound(final ServerLevel sl, final BlockPos pos) {
        sl.m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.BLOCKS, 0.55F,
                1.15F + sl.m_213780_().m_188501_() * 0.25F);
    }

    private static void puff(final ServerLevel sl, final Vec3 at) {
        sl.m_8767_(ParticleTypes.f_123744_, at.f_82479_, at.f_82480_ + 0.05, at.f_82481_,
                7, 0.09, 0.05, 0.09, 0.012);
        sl.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                4, 0.08, 0.05, 0.08, 0.01);
    }

    /** Người chơi mặc bộ đồ và bản sao Superman không bao giờ cháy. */
    public static boolean neverBurns(final Entity entity) {
        // Players need the suit, clones always qualify, and every other entity returns false.
        return entity instanceof ServerPlayer serverPlayer
                ? PowerEvents.hasSuit(serverPlayer)
                : entity instanceof SupermanClone27;
    }

    /** Sau khi trúng tia: dập lửa trên thực thể không bao giờ cháy. */
    public static void afterLaserHit(final LivingEntity target) {
        try {
            if (target.m_20094_() > 0 && neverBurns(target)) {
                // Counted only when the first check is positive, so hits on entities already in
                // that state add nothing.
                target.m_20095_();
                extinguished++;
            }
        } catch (final RuntimeException | LinkageError e) {
            errors++;
        }
    }

    @SubscribeEvent
    public static void scorch40PlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's dwell state so the map does not keep departed players.
        DWELL.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void scorch40ServerStopped(final ServerStoppedEvent event) {
        // Clears leftover state so it does not carry into a later server started in the same
        // process.
        DWELL.clear();
    }
}
