/*
 * Slows time on the server around each caster, which is a player for whom ExtraPowers24.slow holds
 * or a live clone whose action is 14. At each level tick start, collectZones builds the zones and
 * step advances a per-level accumulator. On ticks that do not step, every non-player entity tree
 * within radius of a zone is frozen through a LevelState lease, and levelEnd unfreezes it at the
 * same tick's end. Players in a zone are not frozen: they are marked by tick in MARKED and then
 * get attribute modifiers, item-use stalls and slower block breaking. Mounts steered by players
 * get modifiers as well. Each tick, sync sends nearby clients the zones and the slowed entity ids,
 * as a full list or as a diff.
 */
package dev.brivilia.power;

import dev.brivilia.clone27.CloneWorld27;
import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.network.ExtraNetwork24;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler and all state are static. The public counters are refreshed from the per-tick
 * accumulators when each server tick ends.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class TimeSlow38 {
    /**
     * Boolean key written into an entity's persistent data for as long as a lease keeps it frozen,
     * so join can later tell which frozen entities were frozen here.
     */
    public static final String GATE_TAG = "sr_time38_gate";
    /**
     * Fixed modifier ids, one per attribute, so that later ticks can find the same modifier and
     * update or remove it instead of stacking new ones.
     */
    public static final UUID MOVE_ID =
            UUID.fromString("0f1e5a38-5d1b-4c0e-9f38-7a4100000381");
    public static final UUID ATTACK_ID =
            UUID.fromString("0f1e5a38-5d1b-4c0e-9f38-7a4100000382");
    public static final UUID GRAVITY_ID =
            UUID.fromString("0f1e5a38-5d1b-4c0e-9f38-7a4100000383");
    public static final UUID SWIM_ID =
            UUID.fromString("0f1e5a38-5d1b-4c0e-9f38-7a4100000384");
    public static final UUID JUMP_ID =
            UUID.fromString("0f1e5a38-5d1b-4c0e-9f38-7a4100000385");

    /**
     * Per-level limit on slowed entities in one tick. The check runs before each tree is added, so
     * the last tree admitted can push the count slightly past it.
     */
    public static final int MAX_SLOWED_PER_LEVEL = 4096;

    /**
     * The last* fields hold values from the most recent server tick, and the long totals only ever
     * grow. Only stopped resets some of the last* values.
     */
    public static int slowedEntities;
    public static int lastGated;
    public static long totalGated;
    public static long exemptSkips;
    public static int lastExemptSkips;
    /**
     * The last factor and radius seen on any active level. Player modifiers, use stalls, break
     * speed and clear packets all read them, so they apply across levels.
     */
    public static double lastFactor = 0.10;
    public static int lastRadius = 48;
    public static int lastPlayerSlowed;
    public static String lastPlayerSlowedName = "";
    public static long playerSlowTicks;
    public static int lastCasters;
    public static int lastCloneCasters;
    public static long stepTicks;
    /**
     * Stays at -1 until probe has watched one target for at least 20 game ticks.
     */
    public static double lastZombieTicksRatio = -1.0;
    public static double lastEntityTicksRatio = -1.0;
    public static long syncPackets;
    public static long clearPackets;
    public static int repairedFrozen;
    public static int foreignFrozenSkips;
    public static long useStalls;
    public static long breakSlowed;
    public static int capHits;
    public static int lastPlayerTrees;
    public static long playerTreeTicks;
    public static int lastSyncRecipients;
    public static int lastSyncFar;
    public static long farClearPackets;
    public static int lastMountsSlowed;
    public static long mountSlowTicks;

    /**
     * Extra distance a player already inside may move before counting as outside. This stops the
     * player flickering in and out at the edge.
     */
    private static final double PLAYER_EXIT_MARGIN = 1.5;

    /**
     * Keyed by identity, so each ServerLevel object gets its own state.
     */
    private static final Map<ServerLevel, LevelState> LEVELS = new IdentityHashMap<>();
    /**
     * Clones are added on join and removed on leave or when found removed. The weak keys let
     * unloaded clones be collected.
     */
    private static final Set<SupermanClone27> CLONES =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Player UUID mapped to the server tick when the player was last found inside a zone. A mark
     * from any other tick counts as not slowed.
     */
    private static final Map<UUID, Integer> MARKED = new HashMap<>();
    /**
     * Per-entity credit for stallUse. It is removed once the player is no longer slowed.
     */
    private static final Map<LivingEntity, double[]> USE_CREDIT = new WeakHashMap<>();
    /**
     * Mount mapped to the tick it was last marked, so releaseMounts can drop mounts that were not
     * marked this tick.
     */
    private static final Map<LivingEntity, Integer> MOUNTS = new WeakHashMap<>();
    private static final int[] NO_IDS = new int[0];
    private static final double[] NO_POS = new double[0];
    /**
     * Accumulators summed over all levels during one server tick. They are zeroed at START and
     * published at END.
     */
    private static int tickSlowed;
    private static int tickGated;
    private static int tickExempt;
    private static int tickPlayers;
    private static int tickCasters;
    private static int tickCloneCasters;
    private static int tickPlayerTrees;
    private static int tickRecipients;
    private static int tickFar;

    private TimeSlow38() {}

    /**
     * True only when the mark equals the current server tick count. A mark left from an earlier
     * tick therefore expires without being removed.
     */
    public static boolean playerSlowed(ServerPlayer player) {
        Integer at = MARKED.get(player.m_20148_());
        return at != null && at == player.f_8924_.m_129921_();
    }

    /**
     * Counts leases held right now across levels. It is non-zero only between a level's tick start
     * and tick end.
     */
    public static int leased() {
        int n = 0;
        for (LevelState st : LEVELS.values()) {
            n += st.leases.size();
        }
        return n;
    }

    public static int zones(ServerLevel level) {
        LevelState st = LEVELS.get(level);
        return st == null ? 0 : st.zones.size();
    }

    // Accumulates the factor; returns true on ticks where slowed entities may run.
    public static boolean step(double[] acc, double factor) {
        // Example with factor 0.25: acc goes 0.25, 0.5, 0.75, 1.0, and the fourth call returns
        // true and drops acc to 0. The 0.999999 threshold lets sums such as ten times 0.1, which
        // land just under 1.0, still count. The clamp to zero keeps acc from going negative.
        acc[0] += factor;
        if (acc[0] >= 0.999999) {
            acc[0] = Math.max(0.0, acc[0] - 1.0);
            return true;
        }
        return false;
    }

    /**
     * Returns duration to let this use tick count down, or duration + 1 to hold the count back by
     * one step. No stall happens for durations of zero or less, or for factors of at least 0.999.
     */
    public static int stallUse(Map<LivingEntity, double[]> credits, LivingEntity entity,
                               ItemStack stack, int duration, double factor) {
        if (duration <= 0 || factor >= 0.999) return duration;
        double[] credit = credits.computeIfAbsent(entity, e -> new double[1]);
        credit[0] += factor;
        int held = duration + 1;
        // Some ticks always pass, whatever the credit: those where held is a multiple of 4, and,
        // for a brush, those where (use duration - held + 1) % 10 == 5.
        boolean effectValue = held % 4 == 0
                || (stack != null && stack.m_41720_() instanceof BrushItem
                    && (stack.m_41779_() - held + 1) % 10 == 5);
        // Example with factor 0.25 and credit 0: at duration 30, held is 31 and credit is 0.25, so
        // 31 comes back as a stall. At the next call with duration 31, held is 32, a multiple of
        // 4, so it passes and credit becomes -0.75. The floor of -4 caps how far forced passes can
        // drive credit below zero.
        if (credit[0] >= 0.999999 || effectValue) {
            credit[0] = Math.max(-4.0, credit[0] - 1.0);
            return duration;
        }
        return held;
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // START only zeroes the accumulators. The level handlers fill them during the tick, and
        // the code below publishes them at END.
        if (event.phase == TickEvent.Phase.START) {
            tickSlowed = 0;
            tickGated = 0;
            tickExempt = 0;
            tickPlayers = 0;
            tickCasters = 0;
            tickCloneCasters = 0;
            tickPlayerTrees = 0;
            tickRecipients = 0;
            tickFar = 0;
            return;
        }
        lastPlayerTrees = tickPlayerTrees;
        playerTreeTicks += tickPlayerTrees;
        lastSyncRecipients = tickRecipients;
        lastSyncFar = tickFar;
        slowedEntities = tickSlowed;
        lastGated = tickGated;
        totalGated += tickGated;
        lastExemptSkips = tickExempt;
        exemptSkips += tickExempt;
        lastPlayerSlowed = tickPlayers;
        playerSlowTicks += tickPlayers;
        lastCasters = tickCasters;
        lastCloneCasters = tickCloneCasters;
        ExtraPowers24.lastServerSkipped = tickGated;
        ExtraPowers24.totalServerSkipped += tickGated;

        // MARKED is pruned only once it holds more than 64 entries. Marks more than 40 ticks old
        // are then dropped. Older marks never count anyway, because playerSlowed needs the current
        // tick.
        if (MARKED.size() > 64) {
            int now = event.getServer().m_129921_();
            MARKED.values().removeIf(at -> now - at > 40);
        }
        // Releases every mount that no level marked with this tick count, which also covers mounts
        // that have left all zones.
        releaseMounts(event.getServer().m_129921_(), null);
        lastMountsSlowed = MOUNTS.size();
    }

    /**
     * HIGHEST priority, so the freezing happens ahead of other START listeners on this event, and
     * levelEnd at LOWEST undoes it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void levelStart(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level)) return;

        LevelState st = LEVELS.computeIfAbsent(level, l -> new LevelState());
        // Releases any leases still held from before, so no entity stays frozen across ticks.
        st.restore();

        List<Zone> zones = collectZones(level);
        st.zones = zones;
        // When the last zone disappears, end runs once, because active is then cleared, and it
        // sends clearing packets.
        if (zones.isEmpty()) {
            if (st.active) end(level, st);
            return;
        }

        double factor = TimeConfig38.factor();
        int radius = TimeConfig38.radius();
        lastFactor = factor;
        lastRadius = radius;
        st.active = true;

        // The accumulator value from before this tick's increment. It goes into the sync packet as
        // the phase.
        double phase = st.acc[0];
        boolean step = step(st.acc, factor);
        if (step) stepTicks++;

        double r2 = (double) radius * radius;
        int tick = level.m_7654_().m_129921_();
        IntOpenHashSet current = st.current;
        current.clear();
        List<Entity> slowed = st.slowedList;
        slowed.clear();
        Set<Entity> roots = st.roots;
        roots.clear();
        int exempt = 0;
        int playerTrees = 0;
        boolean capped = false;

        // Each zone is queried with a cube, then inside keeps only roots within radius of any
        // zone. The roots set makes each tree be handled once, even where zones overlap.
        for (Zone zone : zones) {
            AABB box = new AABB(
                    zone.x - radius, zone.y - radius, zone.z - radius,
                    zone.x + radius, zone.y + radius, zone.z + radius);
            for (Entity entity : level.m_6249_(null, box, TimeSlow38::candidate)) {
                Entity root = entity.m_20201_();
                if (!roots.add(root) || !inside(root, zones, r2)) continue;

                // The whole tree is skipped if any member is exempt.
                if (exemptTree(root)) {
                    exempt++;
                    continue;
                }
                if (slowed.size() >= MAX_SLOWED_PER_LEVEL) {
                    capped = true;
                    continue;
                }

                // Players in a tree are never frozen; they only flag the tree as ridden. A member
                // is added only when its vehicle is already in current, so anything riding a
                // player, a player-steered mount or a skipped entity runs at full speed.
                boolean rider = false;
                for (Entity e : root.m_20199_()) {
                    if (e instanceof Player) {
                        rider = true;
                        continue;
                    }
                    Entity vehicle = e.m_20202_();
                    if (vehicle != null && !current.contains(vehicle.m_19879_())) continue;
                    // A mount steered by a player is slowed through attribute modifiers, not
                    // frozen.
                    if (e instanceof LivingEntity living && living.m_6688_() instanceof Player) {
                        markMount(living, tick, factor);
                        continue;
                    }
                    if (!e.m_213877_() && current.add(e.m_19879_())) slowed.add(e);
                }
                if (rider) playerTrees++;
            }
        }
        // Cleared so that no entity references are held between ticks.
        roots.clear();
        if (capped) capHits++;

        int gated = 0;
        // Leases are taken only on ticks where step returned false. On step ticks every slowed
        // entity runs. Entities another source has already frozen are not counted as gated.
        if (!step) {
            for (Entity e : slowed) {
                if (st.lease(e)) gated++;
            }
        }
        probe(level, st, slowed);

        int players = 0;
        // Example with radius 48: a player enters at distance 48 or less (2304 squared) and leaves
        // only beyond 49.5 (2450.25 squared).
        double exit = (radius + PLAYER_EXIT_MARGIN) * (radius + PLAYER_EXIT_MARGIN);
        for (ServerPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            double d2 = minDistanceSq(player, zones);
            boolean was = st.playersInside.contains(id);
            if (d2 > (was ? exit : r2)) {
                st.playersInside.remove(id);
            } else if (!player.m_6084_() || exemptPlayer(player)) {
                st.playersInside.remove(id);
                exempt++;
            } else {
                st.playersInside.add(id);
                MARKED.put(id, tick);
                players++;
                lastPlayerSlowedName = player.m_36316_().getName();
            }
        }

        // Runs after the player pass, so each packet's self flag sees this tick's marks.
        sync(level, st, factor, radius, tick, phase);
        tickSlowed += slowed.size();
        tickGated += gated;
        tickExempt += exempt;
        tickPlayers += players;
        tickPlayerTrees += playerTrees;
        boolean cloneZone = false;
        for (Zone zone : zones) {
            if (zone.byClone) {
                tickCloneCasters++;
                cloneZone = true;
            } else {
                tickCasters++;
            }
        }
        // Any clone zone in this level adds the whole level's gated count to the clone world's
        // skip total.
        if (cloneZone) CloneWorld27.skippedTicks += gated;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void levelEnd(TickEvent.LevelTickEvent event) {
        // Unfreezes every entity leased at this tick's start.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) return;
        LevelState st = LEVELS.get(level);
        if (st != null) st.restore();
    }

    /**
     * Players and part entities are handled elsewhere, and removed entities are ignored. Riders
     * and vehicles are still reached through the root.
     */
    private static boolean candidate(Entity entity) {
        return !(entity instanceof Player)
                && !(entity instanceof PartEntity<?>)
                && !entity.m_213877_();
    }

    private static boolean inside(Entity entity, List<Zone> zones, double r2) {
        return minDistanceSq(entity, zones) <= r2;
    }

    /**
     * With no zones this returns Double.MAX_VALUE, so nothing counts as inside.
     */
    private static double minDistanceSq(Entity entity, List<Zone> zones) {
        double best = Double.MAX_VALUE;
        for (Zone zone : zones) {
            double dx = entity.m_20185_() - zone.x;
            double dy = entity.m_20186_() - zone.y;
            double dz = entity.m_20189_() - zone.z;
            best = Math.min(best, dx * dx + dy * dy + dz * dz);
        }
        return best;
    }

    /**
     * Spectators, creative players and players wearing the full suit are never slowed.
     */
    public static boolean exemptPlayer(Player player) {
        return player.m_5833_() || player.m_7500_() || SuitPieces.full(player);
    }

    private static boolean exemptTree(Entity root) {
        for (Entity e : root.m_20199_()) {
            if (e instanceof Player player && exemptPlayer(player)) return true;
            if (e instanceof SupermanClone27 || e instanceof PartEntity<?>) return true;
            if (e instanceof LivingEntity living && Owners37.owned(living)) return true;
        }
        return false;
    }

    /**
     * A player whose power is on but not usable has it cleared and adds no zone. Removed clones
     * are pruned from CLONES. The list is allocated only when a zone exists; otherwise the shared
     * empty list is returned.
     */
    private static List<Zone> collectZones(ServerLevel level) {
        List<Zone> zones = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (!ExtraPowers24.slow(player)) continue;
            if (!ExtraPowers24.usable(player)) {
                ExtraPowers24.clear(player);
                continue;
            }
            if (zones == null) zones = new ArrayList<>(2);
            zones.add(new Zone(player.m_19879_(), player.m_20185_(), player.m_20186_(),
                    player.m_20189_(), false));
        }
        if (!CLONES.isEmpty()) {
            Iterator<SupermanClone27> it = CLONES.iterator();
            while (it.hasNext()) {
                SupermanClone27 clone = it.next();
                if (clone == null || clone.m_213877_()) {
                    it.remove();
                } else if (clone.m_9236_() == level && clone.m_6084_()
                        && clone.action() == 14) {
                    if (zones == null) zones = new ArrayList<>(2);
                    zones.add(new Zone(clone.m_19879_(), clone.m_20185_(), clone.m_20186_(),
                            clone.m_20189_(), true));
                }
            }
        }
        return zones == null ? List.of() : zones;
    }

    /**
     * Tracks one zombie and one arbitrary slowed entity, and measures the growth of their tick
     * count per game tick since they were picked. With factor 0.25 over 20 game ticks, a gated
     * entity ticks about 5 times, giving about 0.25. A target is picked again once it is removed
     * or is no longer in current, and the baseline then restarts.
     */
    private static void probe(ServerLevel level, LevelState st, List<Entity> slowed) {
        long now = level.m_46467_();
        if (st.zombie == null || st.zombie.m_213877_()
                || !st.current.contains(st.zombie.m_19879_())) {
            st.zombie = null;
            for (Entity e : slowed) {
                if (e instanceof Zombie) {
                    st.zombie = e;
                    st.zombieTick = e.f_19797_;
                    st.zombieTime = now;
                    break;
                }
            }
        } else if (now - st.zombieTime >= 20) {
            lastZombieTicksRatio = (double) (st.zombie.f_19797_ - st.zombieTick)
                    / (double) (now - st.zombieTime);
        }
        if (st.any == null || st.any.m_213877_() || !st.current.contains(st.any.m_19879_())) {
            st.any = slowed.isEmpty() ? null : slowed.get(0);
            if (st.any != null) {
                st.anyTick = st.any.f_19797_;
                st.anyTime = now;
            }
        } else if (now - st.anyTime >= 20) {
            lastEntityTicksRatio = (double) (st.any.f_19797_ - st.anyTick)
                    / (double) (now - st.anyTime);
        }
    }

    /**
     * Must run before current and previous are swapped, because added and removed compare this
     * tick's ids with last tick's ids.
     */
    private static void sync(ServerLevel level, LevelState st, double factor, int radius,
                             int tick, double phase) {
        int[] all = null;
        int[] added = diff(st.current, st.previous);
        int[] removed = diff(st.previous, st.current);
        int[] zoneIds = new int[st.zones.size()];
        double[] zonePos = new double[zoneIds.length * 3];
        for (int i = 0; i < zoneIds.length; i++) {
            Zone zone = st.zones.get(i);
            zoneIds[i] = zone.id;
            zonePos[i * 3] = zone.x;
            zonePos[i * 3 + 1] = zone.y;
            zonePos[i * 3 + 2] = zone.z;
        }
        // Example with radius 48 and a view distance of 10 chunks: reach = 48 + 160 + 16 = 224
        // blocks.
        double reach = radius + level.m_7654_().m_6846_().m_11312_() * 16.0 + 16.0;
        double reach2 = reach * reach;
        Set<UUID> next = st.nextRecipients;
        next.clear();
        boolean resync = level.m_46467_() % 20 == 0;
        for (ServerPlayer player : level.m_6907_()) {
            UUID id = player.m_20148_();
            boolean was = st.recipients.contains(id);
            // A player beyond reach gets a single clearing packet on the tick they stop being a
            // recipient, and nothing after that.
            if (minDistanceSq(player, st.zones) > reach2) {
                if (was) {
                    ExtraNetwork24.time(player, clearPacket(level));
                    clearPackets++;
                    farClearPackets++;
                }
                tickFar++;
                continue;
            }
            next.add(id);
            // A full list is sent every 20 game ticks and to every new recipient; otherwise only
            // added and removed ids are sent. The full array is built at most once per call.
            boolean full = resync || !was;
            if (full && all == null) all = st.current.toIntArray();
            boolean self = Integer.valueOf(tick).equals(MARKED.get(id));
            ExtraNetwork24.time(player, new ExtraNetwork24.TimeSync(
                    level.m_46472_().m_135782_(), level.m_46467_(), (float) factor,
                    radius, self, full, phase, zoneIds, zonePos,
                    full ? all : added, full ? NO_IDS : removed));
            syncPackets++;
            tickRecipients++;
        }
        // Double buffers: the sets swap roles, so no new collections are allocated each tick.
        // current is emptied for the next level tick.
        st.nextRecipients = st.recipients;
        st.recipients = next;
        IntOpenHashSet swap = st.previous;
        st.previous = st.current;
        st.current = swap;
        st.current.clear();
    }

    /**
     * A full packet with no zones and no ids tells the client to drop everything it holds for this
     * level.
     */
    private static ExtraNetwork24.TimeSync clearPacket(ServerLevel level) {
        return new ExtraNetwork24.TimeSync(level.m_46472_().m_135782_(), level.m_46467_(),
                (float) lastFactor, lastRadius, false, true, 0.0,
                NO_IDS, NO_POS, NO_IDS, NO_IDS);
    }

    /**
     * Returns the ids in a that are not in b. An empty result always returns the shared NO_IDS.
     */
    private static int[] diff(IntOpenHashSet a, IntOpenHashSet b) {
        if (a.isEmpty()) return NO_IDS;
        IntOpenHashSet out = new IntOpenHashSet();
        IntIterator iter = a.iterator();
        while (iter.hasNext()) {
            int id = iter.nextInt();
            if (!b.contains(id)) out.add(id);
        }
        return out.isEmpty() ? NO_IDS : out.toIntArray();
    }

    /**
     * Only recipients still found in this level by UUID receive a clearing packet. After that,
     * every part of the state, the accumulator included, is reset.
     */
    private static void end(ServerLevel level, LevelState st) {
        for (UUID id : st.recipients) {
            if (level.m_46003_(id) instanceof ServerPlayer player) {
                ExtraNetwork24.time(player, clearPacket(level));
                clearPackets++;
            }
        }
        st.reset();
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // Applied at player tick END each tick, so the modifiers follow the MARKED state and
        // vanish one tick after the mark goes stale.
        boolean want = player.m_6084_() && playerSlowed(player);
        modifiers(player, want, lastFactor);
        if (!want) USE_CREDIT.remove(player);
    }

    public static void modifiers(ServerPlayer player, boolean want, double factor) {
        // MULTIPLY_TOTAL scales the final value by 1 + amount, so amount = factor - 1 leaves the
        // value times the factor. For example, 0.1 gives -0.9. Forge attributes that are absent
        // are passed as null and skipped.
        double amount = TimeConfig38.clampFactor(factor) - 1.0;
        modifier(player, Attributes.f_22279_, MOVE_ID, want, amount);
        modifier(player, Attributes.f_22283_, ATTACK_ID, want, amount);
        modifier(player, ForgeMod.SWIM_SPEED.isPresent() ? ForgeMod.SWIM_SPEED.get() : null,
                SWIM_ID, want, amount);
        modifier(player, ForgeMod.ENTITY_GRAVITY.isPresent() ? ForgeMod.ENTITY_GRAVITY.get() : null,
                GRAVITY_ID, want, amount);
    }

    /**
     * Restamped and re-applied on every tick the mount is found. modifier leaves an unchanged
     * amount alone.
     */
    private static void markMount(LivingEntity mount, int tick, double factor) {
        if (mount.m_213877_()) return;
        MOUNTS.put(mount, tick);
        mountModifiers(mount, true, factor);
        mountSlowTicks++;
    }

    private static void mountModifiers(LivingEntity mount, boolean want, double factor) {
        double f = TimeConfig38.clampFactor(factor);
        modifier(mount, Attributes.f_22279_, MOVE_ID, want, f - 1.0);
        modifier(mount, ForgeMod.ENTITY_GRAVITY.isPresent() ? ForgeMod.ENTITY_GRAVITY.get() : null,
                GRAVITY_ID, want, f - 1.0);
        // Jump strength is scaled by the square root of the factor: 0.25 gives an amount of -0.5,
        // which halves it.
        modifier(mount, Attributes.f_22288_, JUMP_ID, want, Math.sqrt(f) - 1.0);
    }

    // With a level given, drops every mount in it; otherwise drops mounts not marked this tick.
    private static void releaseMounts(int tick, ServerLevel only) {
        // A key the weak map has already cleared reads as null and is just removed. With a level
        // given, tick is not used.
        if (MOUNTS.isEmpty()) return;
        var it = MOUNTS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            LivingEntity mount = entry.getKey();
            if (mount == null) {
                it.remove();
                continue;
            }
            boolean drop = only != null
                    ? mount.m_9236_() == only
                    : entry.getValue() != tick || mount.m_213877_();
            if (drop) {
                mountModifiers(mount, false, lastFactor);
                it.remove();
            }
        }
    }

    private static void modifier(LivingEntity entity, Attribute attribute, UUID id,
                                 boolean want, double amount) {
        if (attribute == null) return;
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        // An existing modifier with the same id is removed before the new one is added. An amount
        // within 1e-6 of the current one is kept, so the attribute is not touched again each tick.
        AttributeModifier existing = instance.m_22111_(id);
        if (!want) {
            if (existing != null) instance.m_22120_(id);
            return;
        }
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 1.0E-6) return;
        if (existing != null) instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, "Superman time slow", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useTick(LivingEntityUseItemEvent.Tick event) {
        // Durations are changed only for marked players, and only when stallUse asks for a stall.
        if (!(event.getEntity() instanceof ServerPlayer player) || !playerSlowed(player)) return;
        int before = event.getDuration();
        int after = stallUse(USE_CREDIT, player, event.getItem(), before, lastFactor);
        if (after != before) {
            event.setDuration(after);
            useStalls++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void breakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !playerSlowed(player)) return;
        // Scales whatever speed earlier listeners set, by the last active factor.
        event.setNewSpeed((float) (event.getNewSpeed() * lastFactor));
        breakSlowed++;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Removes the mark, the modifiers and the use credit, so none carry over past logout.
        MARKED.remove(player.m_20148_());
        modifiers(player, false, lastFactor);
        USE_CREDIT.remove(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The player's modifiers come off here. If the player is inside a zone in the new level,
        // that level's next tick marks them again.
        MARKED.remove(player.m_20148_());
        modifiers(player, false, lastFactor);
    }

    // Unfreezes entities that were saved while gated and are no longer leased.
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Client levels are ignored. Clones are registered before the check below, so they are
        // tracked whether or not they can update.
        if (event.getLevel().f_46443_) return;
        Entity entity = event.getEntity();
        if (entity instanceof SupermanClone27 clone) CLONES.add(clone);
        if (entity.canUpdate()) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128471_(GATE_TAG)) return;
        data.m_128473_(GATE_TAG);
        // Updating is switched back on only if no level still holds a lease on this exact object.
        if (!isLeased(entity)) {
            entity.canUpdate(true);
            repairedFrozen++;
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getLevel().f_46443_) return;
        if (event.getEntity() instanceof SupermanClone27 clone) CLONES.remove(clone);
    }

    /**
     * Compares by identity across the leases of every level.
     */
    private static boolean isLeased(Entity entity) {
        for (LevelState st : LEVELS.values()) {
            for (Lease lease : st.leases) {
                if (lease.entity == entity) return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        LevelState st = LEVELS.remove(level);
        // Releases the level's leases, then its state, then the mounts that are in that level.
        if (st != null) st.restore();
        releaseMounts(0, level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Leases and mount modifiers are undone before the maps are cleared. The long totals are
        // kept; only some last* values go back to zero.
        LEVELS.values().forEach(LevelState::restore);
        LEVELS.clear();
        for (LivingEntity mount : new ArrayList<>(MOUNTS.keySet())) {
            if (mount != null) mountModifiers(mount, false, lastFactor);
        }
        MOUNTS.clear();
        lastMountsSlowed = 0;
        CLONES.clear();
        MARKED.clear();
        USE_CREDIT.clear();
        slowedEntities = 0;
        lastGated = 0;
        lastPlayerSlowed = 0;
        lastCasters = 0;
        lastCloneCasters = 0;
        lastExemptSkips = 0;
        lastPlayerTrees = 0;
        lastSyncRecipients = 0;
        lastSyncFar = 0;
    }

    /**
     * id is the caster's entity id. byClone tells a clone's zone from a player's.
     */
    private record Zone(int id, double x, double y, double z, boolean byClone) {}

    /**
     * Records the entity's tick count and invulnerable time as they were when it was frozen.
     */
    private record Lease(Entity entity, int age, int immunity) {}

    private static final class LevelState {
        /**
         * Non-empty only between a level's tick start and its tick end.
         */
        final List<Lease> leases = new ArrayList<>();
        /**
         * Carried across ticks, so that step's credit builds up between calls. It is zeroed only
         * by reset.
         */
        final double[] acc = new double[1];
        final List<Entity> slowedList = new ArrayList<>();
        final Set<Entity> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<UUID> recipients = new HashSet<>();
        Set<UUID> nextRecipients = new HashSet<>();
        final Set<UUID> playersInside = new HashSet<>();
        IntOpenHashSet current = new IntOpenHashSet();
        IntOpenHashSet previous = new IntOpenHashSet();
        List<Zone> zones = List.of();
        /**
         * Set while zones exist and cleared by reset, so end runs once for each change to no
         * zones.
         */
        boolean active;
        Entity zombie;
        int zombieTick;
        long zombieTime;
        Entity any;
        int anyTick;
        long anyTime;

        boolean lease(Entity entity) {
            // Entities that are already unable to update are left to whatever froze them and are
            // counted, not leased.
            if (!entity.canUpdate()) {
                foreignFrozenSkips++;
                return false;
            }
            leases.add(new Lease(entity, entity.f_19797_, entity.f_19802_));
            entity.getPersistentData().m_128379_(GATE_TAG, true);
            entity.canUpdate(false);
            return true;
        }

        // Unfreezes leased entities and rolls back counters advanced during the gated tick.
        void restore() {
            if (leases.isEmpty()) return;
            for (Lease lease : leases) {
                Entity entity = lease.entity;
                // Tick count is put back only if it went up by exactly one; for example 101 goes
                // back to the recorded 100. A positive invulnerable time that did not change is
                // lowered by one, so it keeps counting down while the entity is frozen.
                if (entity.f_19797_ == lease.age + 1) entity.f_19797_ = lease.age;
                if (lease.immunity > 0 && entity.f_19802_ == lease.immunity) entity.f_19802_--;
                entity.getPersistentData().m_128473_(GATE_TAG);
                entity.canUpdate(true);
            }
            leases.clear();
        }

        void reset() {
            // Called only from end. Leases are released first, so no entity stays frozen after the
            // rest of the state is cleared.
            restore();
            acc[0] = 0.0;
            slowedList.clear();
            roots.clear();
            recipients.clear();
            nextRecipients.clear();
            playersInside.clear();
            current.clear();
            previous.clear();
            zones = List.of();
            active = false;
            zombie = null;
            any = null;
        }
    }
}
