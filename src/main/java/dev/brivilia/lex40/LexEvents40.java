/*
 * Spawns LexCorp soldiers and robbers in groups and registers the commands and event hooks that
 * trigger them. The "/superman" command and the natural-arrival tick both call spawnAround, which
 * picks spots, finds dry ground through ground() and standable(), sets each mob's position, facing
 * and weapon, and adds it to the level. Shared state is the set of public static counters, bumped
 * by spawnAround and tick, and the static LexSoldier40.pendingWeapon, which spawnAround sets only
 * for the duration of each mob's spawn call. A separate hook cuts knockback while
 * LexBallistics40.inBullet is set.
 */
package dev.brivilia.lex40;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class LexEvents40 {

    private LexEvents40() {}

    // Counters of what has been spawned.
    public static int squadsSpawned;
    /**
     * Incremented once per spawned mob that is not a Robber42, whether it came from a command or a
     * natural arrival.
     */
    public static int soldiersSpawned;
    /**
     * Counts only natural squad arrivals from tick() that produced at least one soldier; command
     * squads are not included.
     */
    public static int naturalSquads;

    // Robbers
    public static int gangsSpawned;
    /**
     * Incremented once per spawned Robber42 instance.
     */
    public static int robbersSpawned;
    /**
     * Natural gang arrivals from tick() that produced at least one robber.
     */
    public static int naturalGangs;

    // --- "/superman lexsquad [count]" and "/superman robbers [count]" ---

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The allowed() check is attached to the root literal, so it gates both subcommands and
        // their count variants.
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // Without a count argument the subcommand passes -1, which squad() and gang() replace with
        // a random size; an explicit count is limited by the argument type to 1–12.
        d.register(Commands.m_82127_("superman")
                .requires(LexEvents40::allowed)
                .then(Commands.m_82127_("lexsquad")
                        .executes(c -> squad(c.getSource(), -1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 12))
                                .executes(c -> squad(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count")))))
                // The same again, for robbers.
                .then(Commands.m_82127_("robbers")
                        .executes(c -> gang(c.getSource(), -1))
                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 12))
                                .executes(c -> gang(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "count"))))));
    }

    /**
     * Resolving the source as a player can throw CommandSyntaxException, which the method
     * declares, so a non-player source fails the command. The returned size is the number actually
     * placed, which can be lower than n when no ground is found.
     */
    private static int gang(CommandSourceStack source, int count) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        // Default size is 4 plus a random offset drawn from the level's random source with bound
        // 3.
        int n = count > 0 ? count : 4 + level.m_213780_().m_188503_(3);
        List<LexSoldier40> made = spawnAround(LexRegistry40.ROBBER_TYPE, level, player.m_20182_(), n,
                14.0, 20.0, MobSpawnType.COMMAND, true, level.m_213780_(), true);
        // The feedback message uses the real spawned count, not the requested one.
        source.m_288197_(() -> Component.m_237110_("commands.brivilia.robbers", made.size()), true);
        return made.size();
    }

    /**
     * A source passing the level-2 check is accepted; otherwise only a ServerPlayer source that
     * passes its own check is let through.
     */
    private static boolean allowed(CommandSourceStack source) {
        if (source.m_6761_(2)) return true;
        return source.m_81373_() instanceof ServerPlayer p && p.m_7500_();
    }

    /**
     * Same flow as gang() but for LexCorp soldiers: ring layout 14–20 blocks around the player,
     * persistent, command spawn reason.
     */
    private static int squad(CommandSourceStack source, int count) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        int n = count > 0 ? count : 4 + level.m_213780_().m_188503_(3);
        List<LexSoldier40> made = spawnAround(level, player.m_20182_(), n, 14.0, 20.0,
                MobSpawnType.COMMAND, true, level.m_213780_(), true);
        source.m_288197_(() -> Component.m_237110_("commands.brivilia.lexsquad", made.size()), true);
        return made.size();
    }

    // ---- spawning ----

    /** Spawns LexCorp soldiers around a point, standing on the actual ground. */
    public static List<LexSoldier40> spawnAround(ServerLevel level, Vec3 centre, int n,
                                                 double r0, double r1, MobSpawnType reason,
                                                 boolean persistent, RandomSource rnd, boolean ring) {
        // Soldier shortcut: delegates to the generic overload with LexRegistry40.TYPE.
        return spawnAround(LexRegistry40.TYPE, level, centre, n, r0, r1, reason, persistent, rnd, ring);
    }

    /**
     * Phiên bản tổng quát cho cả lính lẫn cướp: {@code type} quyết định kiểu entity được sinh
     * ({@link LexRegistry40#TYPE} hoặc {@link LexRegistry40#ROBBER_TYPE}).
     *
     * @param ring true: rải vòng quanh centre giữa r0 và r1; false: dồn quanh một điểm
     *             ngẫu nhiên cách centre (r0 + r1) / 2
     */
    public static List<LexSoldier40> spawnAround(
            EntityType<? extends LexSoldier40> type, ServerLevel level, Vec3 centre,
            int n, double r0, double r1, MobSpawnType reason, boolean persistent,
            RandomSource rnd, boolean ring) {

        // Holds only mobs that were created and added; its size is what both commands return.
        List<LexSoldier40> out = new ArrayList<>();
        // One random base angle per call: ring layout uses it as the start of the circle, cluster
        // layout uses it to place the cluster point at mid-radius. Example: r0 30 and r1 46 put
        // the cluster 38 blocks from centre.
        double base = rnd.m_188500_() * Math.PI * 2;
        Vec3 cluster = centre.m_82520_(Math.cos(base) * (r0 + r1) / 2, 0, Math.sin(base) * (r0 + r1) / 2);
        // Vũ khí xen kẽ trong nhóm, bắt đầu từ một loại ngẫu nhiên.
        int first = rnd.m_188503_(2);
        // Each mob gets up to 12 attempts at a standable spot; if all fail it is skipped, so the
        // result can hold fewer than n mobs.
        for (int i = 0; i < n; i++) {
            BlockPos spot = null;
            for (int tries = 0; tries < 12 && spot == null; tries++) {
                double x;
                double z;
                if (ring) {
                    // Spreads members evenly around the circle by index, plus jitter of up to
                    // ±0.25 radians. Example: n = 4 puts them near base, base+90°, base+180° and
                    // base+270°.
                    double ang = base + Math.PI * 2 * i / n + (rnd.m_188500_() - 0.5) * 0.5;
                    double rad = r0 + rnd.m_188500_() * (r1 - r0);
                    x = centre.f_82479_ + Math.cos(ang) * rad;
                    z = centre.f_82481_ + Math.sin(ang) * rad;
                } else {
                    // Cluster layout scatters within ±3 blocks of the cluster point on x and z.
                    x = cluster.f_82479_ + (rnd.m_188500_() - 0.5) * 6;
                    z = cluster.f_82481_ + (rnd.m_188500_() - 0.5) * 6;
                }
                // The vertical search is centred on the floor of centre's y, so spots far below or
                // above the caller are not found.
                spot = ground(level, Mth.m_14107_(x), Mth.m_14107_(z), (int) Math.floor(centre.f_82480_));
            }
            if (spot == null) continue;

            LexSoldier40 s = type.m_20615_(level);
            // Entity creation may yield null; the mob is skipped rather than failing the whole
            // group.
            if (s == null) continue;
            // Angle from the spot's block centre to the centre point, converted from radians to
            // degrees and shifted by 90; the same yaw is applied to body and head so they line up.
            float yaw = (float) (Mth.m_14136_(centre.f_82481_ - (spot.m_123343_() + 0.5), centre.f_82479_ - (spot.m_123341_() + 0.5))
                    * (180 / Math.PI)) - 90;
            s.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, yaw, 0);
            s.m_5616_(yaw);
            s.f_20883_ = yaw;
            // The previous value is saved and restored in finally, so an exception or a nested
            // spawn cannot leave a stale weapon choice behind.
            int old = LexSoldier40.pendingWeapon;
            // Alternates 0 and 1 by index starting from the random first value. Example: first = 1
            // gives 1, 0, 1, 0 for four members.
            LexSoldier40.pendingWeapon = (first + i) & 1;
            try {
                s.m_6518_(level, level.m_6436_(spot), reason, null, null);
            } finally {
                LexSoldier40.pendingWeapon = old;
            }
            // Command spawns pass true; natural arrivals pass false.
            if (persistent) s.m_21530_();
            level.m_47205_(s);
            out.add(s);
            if (s instanceof Robber42) robbersSpawned++;
            else soldiersSpawned++;
        }
        // A group counts only if at least one member spawned; robbers versus soldiers is decided
        // by the type argument, while the per-mob counters above use the instance class.
        if (!out.isEmpty()) {
            if (type == LexRegistry40.ROBBER_TYPE) gangsSpawned++;
            else squadsSpawned++;
        }
        return out;
    }

    /**
     * A standable ground block at (x,z), scanning a few blocks either way from {@code nearY}.
     * Null if the column is unloaded or there is nowhere dry to put a soldier (ocean, lava).
     */
    static BlockPos ground(ServerLevel level, int x, int z, int nearY) {
        // Returns null straight away when the probe position fails the level's check, before any
        // heightmap lookup.
        BlockPos probe = new BlockPos(x, nearY, z);
        if (!level.m_46749_(probe)) return null;
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Scans downward from six above nearY, or the heightmap top if lower, to eight below
        // nearY, never below one block above the level's minimum. Example: nearY 64 and top 70
        // scan y 70 down to 56.
        for (int y = Math.min(top, nearY + 6); y >= Math.max(level.m_141937_() + 1, nearY - 8); y--) {
            BlockPos feet = new BlockPos(x, y, z);
            if (standable(level, feet)) return feet;
        }
        // Last resort: the heightmap top.
        BlockPos feet = new BlockPos(x, top, z);
        // Used when the scan window found nothing, such as a column whose surface lies far from
        // nearY.
        return standable(level, feet) ? feet : null;
    }

    /**
     * Requires the block below to pass the face check against UP, no fluid at the feet or in the
     * block below, and empty collision shapes at the feet and one block above.
     */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        BlockState below = level.m_8055_(feet.m_7495_());
        if (!below.m_60783_(level, feet.m_7495_(), Direction.UP)) return false;
        if (!level.m_6425_(feet).m_76178_() || !level.m_6425_(feet.m_7495_()).m_76178_()) return false;
        // Two blocks of open space for the body.
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_();
    }

    /**
     * Scales any knockback dealt while LexBallistics40.inBullet is set. Example: strength 0.4
     * becomes 0.012.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Đạn gần như không đẩy lùi (3% lực).
        if (LexBallistics40.inBullet) event.setStrength(event.getStrength() * 0.03F);
    }

    // ---- natural appearances ----

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Only the END phase on server levels runs, so spawning happens once per tick and never on
        // a client copy of the level.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Runs only in the level whose dimension key equals Level.f_46428_.
        if (level.m_46472_() != Level.f_46428_) return;
        // Chạy khi BẤT KỲ nhóm nào (lính LexCorp / băng cướp) bật tự xuất hiện.
        if (level.m_46467_() % 40 != 0 || (!LexConfig40.naturalSquads() && !LexConfig40.naturalGangs())) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) return;
        // The game rule f_46134_ must be true as well as the difficulty check above.
        if (!level.m_46469_().m_46207_(GameRules.f_46134_)) return;

        RandomSource rnd = level.m_213780_();
        if (LexConfig40.naturalSquads()) {
            // Per-check chance of 2 / (minutes × 60), so arrivals average one per configured
            // interval. Example: 12 minutes gives 2/720, about 0.28%, averaging one success in 360
            // checks, which is 720 seconds.
            double chance = 2.0 / (LexConfig40.minutesBetweenSquads() * 60.0);
            for (ServerPlayer p : level.m_6907_()) {
                // Each eligible player rolls independently, so more players mean more squads
                // overall.
                if (p.m_5833_() || p.m_7500_() || rnd.m_188500_() >= chance) continue;
                // The cap counts only the same type, so soldiers do not block robbers and robbers
                // do not block soldiers.
                if (nearby(level, p, LexRegistry40.TYPE) >= LexConfig40.maxNearby()) continue;
                // Size is squadMin() plus a random offset below (max − min + 1). Example: 3 and 5
                // give sizes 3 to 5; the Math.max keeps the bound at least 1.
                int n = LexConfig40.squadMin() + rnd.m_188503_(Math.max(1, LexConfig40.squadMax() - LexConfig40.squadMin() + 1));
                // Natural squads use cluster layout 30–46 blocks out and are not made persistent.
                if (!spawnAround(level, p.m_20182_(), n, 30, 46, MobSpawnType.PATROL, false, rnd, false).isEmpty())
                    naturalSquads++;
            }
        }
        // Băng cướp tự xuất hiện, cùng cách như tiểu đội lính.
        if (LexConfig40.naturalGangs()) {
            double chance = 2.0 / (LexConfig40.minutesBetweenGangs() * 60.0);
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_5833_() || p.m_7500_() || rnd.m_188500_() >= chance) continue;
                if (nearby(level, p, LexRegistry40.ROBBER_TYPE) >= LexConfig40.maxNearby()) continue;
                int n = LexConfig40.gangMin() + rnd.m_188503_(Math.max(1, LexConfig40.gangMax() - LexConfig40.gangMin() + 1));
                if (!spawnAround(LexRegistry40.ROBBER_TYPE, level, p.m_20182_(), n, 30, 46,
                        MobSpawnType.PATROL, false, rnd, false).isEmpty())
                    naturalGangs++;
            }
        }
    }

    /**
     * Counts LexSoldier40 entities of exactly the given type that pass the e.m_6084_() check,
     * inside the player's block box grown by 96 blocks on every side.
     */
    private static int nearby(ServerLevel level, ServerPlayer p, EntityType<?> type) {
        return level.m_6443_(LexSoldier40.class, new AABB(p.m_20183_()).m_82400_(96),
                e -> e.m_6084_() && e.m_6095_() == type).size();
    }
}
