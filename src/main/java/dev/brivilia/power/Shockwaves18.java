/*
 * Runs takeoff and landing shockwaves for suited players, keeping at most one pending wave per
 * player in a weak-keyed map. launch and land record a Wave, and tick advances it once per game
 * tick. A takeoff first waits until the player has actually risen; every wave then grows a
 * particle ring over RING_TICKS frames, and a takeoff also flings collected surface blocks as the
 * ring reaches them. A landing repels enemies at once. Any failed check or an overlong wave drops
 * the entry, and clear drops it on demand.
 */
package dev.brivilia.power;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

/** Per-player takeoff and landing shockwave state. */
public final class Shockwaves18 {
    public static final double TAKEOFF_RADIUS = 3.5;
    /**
     * Caps on blocks flung per takeoff and on entities pushed per repel call.
     */
    public static final int BLOCK_BUDGET = 32;
    public static final int TARGET_BUDGET = 64;
    public static final int RING_TICKS = 9;
    private static final Map<ServerPlayer, Wave> WAVES = new WeakHashMap<>();

    private static final class Wave {
        /**
         * Held weakly so a pending wave does not keep its level alive; tick drops the wave once
         * the player's level no longer matches.
         */
        final WeakReference<Object> level;
        final Vec3 origin;
        final boolean takeoff;
        final float radius;
        final int created;
        /**
         * started stays -1 for a takeoff until tick sees the player rise; lastTick stops a second
         * tick call in the same game tick from advancing the wave twice; index is the next entry
         * of blocks, and launched counts blocks already flung.
         */
        int started = -1;
        int lastTick = Integer.MIN_VALUE;
        int index;
        int launched;
        List<BlockPos> blocks;

        Wave(ServerPlayer player, float radius, boolean takeoff) {
            this.level = new WeakReference<>(player.m_9236_());
            this.origin = new Vec3(player.m_20185_(), player.m_20186_(), player.m_20189_());
            this.created = player.f_19797_;
            this.radius = radius;
            this.takeoff = takeoff;
        }
    }

    private Shockwaves18() {}

    /**
     * Summing the coordinates lets one isFinite test catch a NaN or infinity in any of them; tick
     * and both entry points depend on every check here.
     */
    private static boolean usable(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && !player.m_5803_()
                && !player.m_20159_() && PowerEvents.hasSuit(player)
                && Double.isFinite(player.m_20185_() + player.m_20186_() + player.m_20189_());
    }

    /**
     * A second call of the same kind in the same level and tick counts as a repeat, so dust and
     * scheduling happen once.
     */
    private static boolean duplicate(ServerPlayer player, boolean takeoff) {
        Wave existing = WAVES.get(player);
        return existing != null && existing.level.get() == player.m_9236_()
                && existing.created == player.f_19797_ && existing.takeoff == takeoff;
    }

    /** Emits launch dust and schedules a takeoff wave when a flying player leaves supporting ground. */
    public static void launch(ServerPlayer player, float pressure, boolean subjective) {
        if (duplicate(player, true)) return;
        GroundImpact9.dust(player, pressure, subjective);
        // Dust is emitted before these checks, so it appears even when no wave is scheduled.
        if (!subjective || !usable(player) || !player.m_150110_().f_35935_
                || GroundImpact9.support(player) == null) return;
        WAVES.put(player, new Wave(player, (float) TAKEOFF_RADIUS, true));
    }

    /** Emits landing dust, repels nearby enemies at once and schedules the landing ring. */
    public static void land(ServerPlayer player, float velocity, boolean subjective) {
        if (duplicate(player, false)) return;
        GroundImpact9.dust(player, velocity, subjective);
        if (!subjective || !usable(player) || !Float.isFinite(velocity)
                || GroundImpact9.support(player) == null) return;
        // Clamps the landing velocity into 4.5..7.5: a velocity of 3 gives 4.5 and a velocity of
        // 10 gives 7.5.
        float radius = Math.max(4.5F, Math.min(7.5F, velocity));
        Wave wave = new Wave(player, radius, false);
        // Landing waves start at once; only takeoff waves wait in tick.
        wave.started = player.f_19797_;
        WAVES.put(player, wave);
        repel(player, wave.origin, radius);
    }

    /** Advance one scheduled takeoff/landing wave for the owning player. */
    public static void tick(ServerPlayer player) {
        Wave wave = WAVES.get(player);
        if (wave == null) return;
        if (!usable(player) || wave.level.get() != player.m_9236_()) {
            WAVES.remove(player);
            return;
        }
        int now = player.f_19797_;
        if (wave.lastTick == now) return;
        wave.lastTick = now;
        int age = now - wave.created;
        // A wave older than RING_TICKS + 8 = 17 ticks is dropped whatever its state.
        if (age < 0 || age > RING_TICKS + 8) {
            WAVES.remove(player);
            return;
        }

        if (wave.takeoff && wave.started < 0) {
            double dx = player.m_20185_() - wave.origin.f_82479_;
            double dy = player.m_20186_() - wave.origin.f_82480_;
            double dz = player.m_20189_() - wave.origin.f_82481_;
            // Cancels the takeoff if the flight flag is off, the player has drifted more than 4
            // blocks horizontally (16 is 4 squared) or 8 vertically, or five ticks pass without a
            // rise.
            if (!player.m_150110_().f_35935_ || dx * dx + dz * dz > 16.0
                    || Math.abs(dy) > 8.0 || age > 5) {
                WAVES.remove(player);
                return;
            }
            // Starts from age 1 onward, once the player is at least 0.35 above the origin and
            // still moving up; blocks are collected only here, and only when the f_35938_ flag is
            // set.
            if (age < 1 || dy < 0.35 || player.m_20184_().f_82480_ <= 0.0) return;
            wave.started = now;
            wave.blocks = player.m_150110_().f_35938_ ? collect(player, wave.origin) : List.of();
        }

        // Frames 0 to 8 draw; frame 9 drops the wave.
        int frame = now - wave.started;
        if (frame < 0 || frame >= RING_TICKS) {
            WAVES.remove(player);
            return;
        }
        double radius = radiusAt(wave.radius, frame);
        if (wave.takeoff && wave.blocks != null) releaseBlocks(player, wave, radius);
        ring(player, wave.origin, radius, frame);
    }

    /** Drops the player's pending wave. */
    public static void clear(ServerPlayer player) { WAVES.remove(player); }

    /** Eased ring radius for the given frame of the wave. */
    public static double radiusAt(float range, int tick) {
        // u runs from 1/9 at frame 0 to 1 at frame 8, and the curve front-loads growth: with range
        // 4.5, frame 0 gives 4.5 * (1 - (8/9)^1.5) ≈ 0.73 and frame 8 gives 4.5.
        double u = Math.max(0.0, Math.min(1.0, (tick + 1.0) / RING_TICKS));
        return range * (1.0 - Math.pow(1.0 - u, 1.5));
    }

    static boolean enemy(ServerPlayer player, LivingEntity candidate) {
        return AdvancedPowers.canAffect(player, candidate) && !candidate.m_213877_() && (
                candidate instanceof Enemy || candidate instanceof Player
                        || candidate instanceof Mob mob && mob.m_5448_() == player);
    }

    /** Pushes visible enemies within the radius outward, nearest first; returns how many were pushed. */
    static int repel(ServerPlayer player, Vec3 center, double radius) {
        if (!finite(center) || !Double.isFinite(radius) || radius <= 0.0) return 0;
        ServerLevel level = player.m_284548_();
        // The box spans 2 below to 4 above the center; the loop then narrows height to -2..3.5 and
        // uses the true horizontal circle rather than the square.
        AABB area = new AABB(center.f_82479_ - radius, center.f_82480_ - 2.0, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 4.0, center.f_82481_ + radius);
        List<LivingEntity> candidates = new ArrayList<>(level.m_6443_(LivingEntity.class, area,
                entity -> enemy(player, entity)));
        // Nearest first, so if TARGET_BUDGET stops the loop, the farthest candidates are the ones
        // left unpushed.
        candidates.sort(Comparator.comparingDouble(entity -> horizontalDistance(center, entity)));
        int acted = 0;
        for (LivingEntity target : candidates) {
            double dx = target.m_20185_() - center.f_82479_;
            double dz = target.m_20189_() - center.f_82481_;
            double dy = target.m_20186_() - center.f_82480_;
            double horizontal = Math.hypot(dx, dz);
            if (!Double.isFinite(dx + dy + dz) || horizontal > radius
                    || dy < -2.0 || dy > 3.5) continue;
            if (!visible(level, player, new Vec3(center.f_82479_,
                    center.f_82480_ + 0.8, center.f_82481_), target.m_20191_().m_82399_())) continue;
            target.m_20256_(impulse(dx, dz, radius, target.m_19879_()));
            target.f_19864_ = true;
            if (++acted >= TARGET_BUDGET) break;
        }
        return acted;
    }

    private static double horizontalDistance(Vec3 center, LivingEntity entity) {
        return Math.hypot(entity.m_20185_() - center.f_82479_, entity.m_20189_() - center.f_82481_);
    }

    /** Outward knockback that weakens with distance; at the center a seeded angle picks the direction. */
    public static Vec3 impulse(double dx, double dz, double radius, int seed) {
        double horizontal = Math.hypot(dx, dz);
        // profile is 1 at the center and 0 at or beyond the radius, with the divisor held at least
        // 1. For dx 3, dz 4 and radius 5, horizontal is 5 and profile is 0, giving (0.66, 0.42,
        // 0.88).
        double profile = 1.0 - Math.min(1.0, horizontal / Math.max(1.0, radius));
        double planar = 1.1 + 1.6 * profile;
        // A target on the center has no outward direction, so the seed times a fixed angle step
        // picks one, and different seeds point different ways.
        if (horizontal < 1.0E-5) {
            double angle = seed * 2.399963229728653;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
            horizontal = 1.0;
        }
        return new Vec3(dx / horizontal * planar, 0.42 + 0.45 * profile, dz / horizontal * planar);
    }

    private static List<BlockPos> collect(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.m_284548_();
        List<BlockPos> raw = new ArrayList<>();
        // Scans a 9 by 9 column grid around the floored origin, keeping columns centred within 3.5
        // whose surface block is permitted, movable and visible from just above the origin.
        int cx = (int) Math.floor(center.f_82479_), cz = (int) Math.floor(center.f_82481_);
        for (int x = cx - 4; x <= cx + 4; x++) for (int z = cz - 4; z <= cz + 4; z++) {
            double dx = x + 0.5 - center.f_82479_, dz = z + 0.5 - center.f_82481_;
            if (dx * dx + dz * dz > 3.5 * 3.5) continue;
            BlockPos hit = GroundImpact9.surface(level, x + 0.5, center.f_82480_, z + 0.5);
            if (hit == null || !PunchTerrain7.permitted(level, player, hit)) continue;
            BlockState state = level.m_8055_(hit);
            if (!PunchTerrain7.movable(level, hit, state)) continue;
            if (visible(level, player, new Vec3(center.f_82479_, center.f_82480_ + 0.45, center.f_82481_),
                new Vec3(x + 0.5, hit.m_123342_() + 1.04, z + 0.5))) raw.add(hit);
        }
        // The distance order lets releaseBlocks stop at the first block outside the current ring.
        raw.sort(Comparator.comparingDouble(pos -> Math.hypot(pos.m_123341_() + 0.5 - center.f_82479_,
                pos.m_123343_() + 0.5 - center.f_82481_)));
        if (raw.size() <= BLOCK_BUDGET) return raw;
        List<BlockPos> out = new ArrayList<>();
        // Over budget, 32 evenly spaced entries are kept, first and last included: with 40
        // candidates entry i is round(i * 39 / 31), so i = 1 picks 1 and i = 31 picks 39.
        for (int i = 0; i < BLOCK_BUDGET; i++) out.add(raw.get((int) Math.round(
            i * (raw.size() - 1.0) / (BLOCK_BUDGET - 1.0))));
        return out;
    }

    private static void releaseBlocks(ServerPlayer player, Wave wave, double radius) {
        if (!player.m_150110_().f_35938_) return;
        ServerLevel level = player.m_284548_();
        int processed = 0;
        // Examines at most 8 entries per tick and launches at most 32 per wave; skipped entries
        // still count toward the 8.
        while (wave.index < wave.blocks.size() && wave.launched < BLOCK_BUDGET && processed < 8) {
            BlockPos pos = wave.blocks.get(wave.index);
            double dx = pos.m_123341_() + 0.5 - wave.origin.f_82479_;
            double dz = pos.m_123343_() + 0.5 - wave.origin.f_82481_;
            // Since entries are sorted by distance, the first one beyond the ring (plus 0.05)
            // leaves the rest for a later frame.
            if (Math.hypot(dx, dz) > radius + 0.05) break;
            wave.index++; processed++;
            if (!PunchTerrain7.permitted(level, player, pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (!PunchTerrain7.movable(level, pos, state) || !visible(level, player,
                new Vec3(wave.origin.f_82479_, wave.origin.f_82480_ + 0.45, wave.origin.f_82481_),
                new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.04, pos.m_123343_() + 0.5))) continue;
            // A negative Forge result means the break was cancelled; the state recheck also stops
            // the launch if a handler changed the block.
            int broken = ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(), player, pos);
            if (broken < 0 || level.m_8055_(pos) != state) continue;
            FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, pos, state);
            // When the entity registered under the falling block's id is not this one, the launch
            // is abandoned and an emptied cell gets its block back.
            if (level.m_8791_(falling.m_20148_()) != falling) {
                if (level.m_8055_(pos).m_60795_()) level.m_46597_(pos, state);
                continue;
            }
            double horizontal = Math.hypot(dx, dz);
            if (horizontal < 1.0E-5) {
                double angle = wave.index * 2.3999632297;
                dx = Math.cos(angle); dz = Math.sin(angle); horizontal = 1.0;
            }
            // Outward speed grows from 0.42 at the origin to 0.78 at TAKEOFF_RADIUS, and upward
            // speed steps through five values from 0.65 to 0.89 by index so neighbouring blocks
            // don't move in lockstep.
            double outwardSpeed = 0.42 + 0.36 * Math.min(1.0, horizontal / TAKEOFF_RADIUS);
            falling.m_20256_(new Vec3(dx / horizontal * outwardSpeed,
                0.65 + 0.24 * (wave.index % 5) / 4.0, dz / horizontal * outwardSpeed));
            falling.f_19864_ = true;
            wave.launched++;
        }
    }

    private static void ring(ServerPlayer player, Vec3 center, double radius, int tick) {
        ServerLevel level = player.m_284548_();
        int points = 32;
        double y = center.f_82480_ + 0.16;
        for (int i = 0; i < points; i++) {
            // Odd frames shift the 32 points by 0.15 of a step, so consecutive rings don't reuse
            // the same spots.
            double angle = (i + 0.15 * (tick % 2)) * Math.PI * 2.0 / points;
            double x = Math.cos(angle), z = Math.sin(angle);
            Vec3 point = new Vec3(center.f_82479_ + x * radius, y, center.f_82481_ + z * radius);
            if (visible(level, player, new Vec3(center.f_82479_, y + 0.15, center.f_82481_), point)) {
                // With a count of 0 the three following values act as the particle's motion:
                // outward at 0.07 and slightly upward.
                level.m_8767_(ParticleTypes.f_123796_, point.f_82479_, point.f_82480_, point.f_82481_,
                    0, x * 0.07, 0.01, z * 0.07, 1.0);
            }
        }
    }

    private static boolean visible(ServerLevel level, ServerPlayer player, Vec3 start, Vec3 end) {
        if (!finite(start) || !finite(end)) return false;
        double dx = end.f_82479_ - start.f_82479_, dy = end.f_82480_ - start.f_82480_;
        double dz = end.f_82481_ - start.f_82481_;
        // Samples every quarter block, so a 3.5-block segment takes 14 steps and 15 samples. A
        // segment needing over 80 steps, more than 20 blocks long, is rejected; every sample must
        // pass m_46805_, and the collider clip must then miss.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0);
        if (steps > 80) return false;
        for (int step = 0; step <= Math.max(1, steps); step++) {
            double u = step / (double) Math.max(1, steps);
            if (!level.m_46805_(BlockPos.m_274446_(new Vec3(start.f_82479_ + dx * u, start.f_82480_ + dy * u,
                start.f_82481_ + dz * u)))) return false;
        }
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.f_82479_) && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }
}
