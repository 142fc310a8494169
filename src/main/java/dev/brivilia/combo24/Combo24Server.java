/*
 * Runs a server-side timed combo in which a suited player seizes the nearest living entity on its
 * look ray, and both are moved along a precomputed ComboPath37 each tick while damage beats land
 * at Combo24Math.HIT_TICKS. startSession validates caster and target, finds an anchor and a
 * landing point, and lowers the flight altitude in 4-block steps until a full collision sweep of
 * the path is clear. It then snapshots every value it overrides into a Session and persistent
 * tags, and registers the session under the caster in CASTERS and under both participants in
 * OWNERS. The server tick handler advances each session, while Forge event handlers shield the
 * target between beats and end the session on death, logout, dimension change, level leave, unload
 * or server stop. Every session is ended by finish, which runs once, removes the map entries,
 * restores target and caster and broadcasts a terminal state; tags left on entities that leave
 * mid-combo are undone by repairOnJoin.
 */
package dev.brivilia.combo24;

import com.mojang.logging.LogUtils;

import dev.brivilia.BriviLia;
import dev.brivilia.balance42.Balance42;
import dev.brivilia.config37.Config37;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.HeroPower9;
import dev.brivilia.power.Owners37;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.punch24.Punch24Server;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.uplift37.Uplift37Server;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Combo24Server {
    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Live sessions keyed by caster UUID; the tick, unload and stop handlers iterate this map.
     */
    private static final Map<UUID, Session> CASTERS = new HashMap<>();
    /**
     * Same sessions keyed by both caster and target UUID, so events for either participant find
     * the session; startSession refuses a caster already present here, whether it is running its
     * own combo or being held as someone's target.
     */
    private static final Map<UUID, Session> OWNERS = new HashMap<>();
    /**
     * Per-caster totals that outlive sessions and are cleared only on server stop; entries are
     * created lazily by stats().
     */
    private static final Map<UUID, Stats> STATS = new HashMap<>();
    /**
     * Resolved once at class load; when it is null, groundPhase returns -1, busy() is then true,
     * and every start is refused as busy.
     */
    private static final Method GROUND_PHASE = groundMethod();
    /**
     * Ticket type used only to keep the impact chunk loaded for ground combos; the comparator
     * orders tickets by the chunk position's long key.
     */
    private static final TicketType<ChunkPos> TICKET =
            TicketType.m_9465_("brivilia_combo37", Comparator.comparingLong(ChunkPos::m_45588_), 180);

    /**
     * Ground combos try this altitude first and lower it in steps of 4 down to MIN_ALTITUDE until
     * the path sweep is clear.
     */
    public static final float PREFERRED_ALTITUDE = 64F;
    public static final float MIN_ALTITUDE = 12F;
    /**
     * Height above the ground level that clearStep ignores near takeoff and landing, so boxes may
     * cross blocks reaching just over one block up there.
     */
    public static final double STEP_TOLERANCE = 1.05D;
    /**
     * From this placement time on, a blocked sweep no longer counts toward cancelling and the
     * entities keep moving through the obstacle.
     */
    public static final int DIVE_PASS_THROUGH_TICK = 101;
    /**
     * Consecutive placements with an obstacle at the destination itself that end the session.
     */
    public static final int BLOCKED_TICKS_TO_CANCEL = 3;

    /**
     * Marker written to both participants after their state is altered; repairOnJoin acts only on
     * entities still carrying it.
     */
    private static final String TAG = "sr_combo24";
    private static final String TAG_NO_GRAVITY = "sr_combo24_ng";
    private static final String TAG_NO_AI = "sr_combo24_ai";
    private static final String TAG_WALK = "sr_combo24_walk";
    private static final String TAG_MAYFLY = "sr_combo24_mayfly";
    private static final String TAG_FLYING = "sr_combo24_flying";
    /**
     * Every key clearTags removes, so one restore wipes all saved values at once.
     */
    private static final String[] TAGS = {TAG, TAG_NO_GRAVITY, TAG_NO_AI, TAG_WALK, TAG_MAYFLY, TAG_FLYING};
    /**
     * Walk speed used whenever a saved or current value is not positive.
     */
    private static final float DEFAULT_WALK = 0.1F;

    /**
     * Diagnostic counters shared by all sessions and not reset by the server-stop handler;
     * lastStartFailure holds the reason key of the latest refusal, or is emptied after a success.
     */
    public static String lastStartFailure = "";
    public static int startAttempts;
    public static int startSuccesses;
    public static float lastStartAltitude;
    public static int lastStartAltitudeTries;
    public static double lastImpactY;
    public static double lastAnchorY;
    public static int obstructedTicks;
    public static int passThroughTicks;
    public static int collisionCancels;
    public static int lastObstructedTick = -1;
    public static int protectedAttacks;
    public static int cappedOutsideDamage;
    public static int lateCancelsCompleted;
    public static int lastFinishElapsed = -1;
    public static boolean lastFinishCanceled;
    public static int abilityUpdates;
    public static int debrisSkippedByConfig;
    public static int altitudeRescues;
    public static int fluidColumns;
    public static int fluidRescueFallbacks;
    public static int ownedRefusals;
    public static String lastOwnedRefusal = "";
    public static int foreignOwnerCancels;
    public static int repairedJoins;
    public static int walkSpeedHeals;

    private Combo24Server() {}

    /**
     * Looks up HeroPower9's static phase method reflectively; any failure is logged and yields
     * null rather than failing class initialization.
     */
    private static Method groundMethod() {
        try {
            Method method = HeroPower9.class.getDeclaredMethod("phase", ServerPlayer.class);
            method.setAccessible(true);
            return method;
        } catch (RuntimeException | ReflectiveOperationException error) {
            LOG.warn("Combo24 cannot access own ground-pose gate; start is disabled", error);
            return null;
        }
    }

    /**
     * Returns the phase value, or -1 when the method is unavailable or the call throws; busy()
     * treats anything but 0 as busy, so -1 blocks starts.
     */
    private static int groundPhase(ServerPlayer player) {
        try {
            return GROUND_PHASE == null ? -1 : (Integer) GROUND_PHASE.invoke(null, player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * True only for the player driving a session, not for a player held as a target.
     */
    public static boolean active(ServerPlayer player) {
        return CASTERS.containsKey(player.m_20148_());
    }

    /**
     * OWNERS holds both participants, so this blocks actions for caster and target alike; actions
     * 2, 11 and 13 are the only ones let through.
     */
    public static boolean blockLegacyAction(ServerPlayer player, int action) {
        return targetActive(player) && action != 2
                && action != 11 && action != 13;
    }

    /**
     * True for the caster as well as the target of a live session, since OWNERS is keyed by both.
     */
    public static boolean targetActive(Entity target) {
        return OWNERS.containsKey(target.m_20148_());
    }

    public static int sessionCount() {
        return CASTERS.size();
    }

    public static int elapsed(ServerPlayer player) {
        Session session = CASTERS.get(player.m_20148_());
        return session == null ? -1 : session.elapsed();
    }

    /**
     * Current state with phase 1, the same phase advance uses for its periodic syncs; null without
     * a session.
     */
    public static Combo24Net.State snapshot(ServerPlayer player) {
        Session session = CASTERS.get(player.m_20148_());
        return session == null ? null : session.packet(1);
    }

    /**
     * The Stats getters read per-caster totals kept across sessions and return zero before the
     * player's first landed hit or finished session.
     */
    public static int hitCount(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0 : stats.hits;
    }

    public static float lastDamage(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0F : stats.lastDamage;
    }

    public static int completedCount(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0 : stats.completed;
    }

    public static int cancelledCount(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0 : stats.cancelled;
    }

    public static int debrisCount(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0 : stats.debris;
    }

    public static int lateCompletedCount(ServerPlayer player) {
        Stats stats = STATS.get(player.m_20148_());
        return stats == null ? 0 : stats.lateCompleted;
    }

    /**
     * Used both to allow a start and, through Session.valid, to keep a running session alive each
     * tick.
     */
    private static boolean suitedUsable(ServerPlayer player) {
        return PowerEvents.hasSuit(player) && player.m_6084_() && !player.m_213877_()
                && !player.m_5833_() && !player.m_20159_() && !player.m_20160_() && !player.m_5803_();
    }

    /**
     * Refuses a start while another power of the caster is in progress: a non-zero ground phase, a
     * punch charge count of 0 or more, an active uplift, or any running timer or grab in the
     * ability state.
     */
    private static boolean busy(ServerPlayer player) {
        AbilityStatePacket state = PowerEvents.abilityState(player);
        return groundPhase(player) != 0 || Punch24Server.chargeTicks(player) >= 0
                || Uplift37Server.active(player) || state.ultimatePhase() != 0
                || state.blastTicks() > 0 || state.punchTicks() > 0 || state.clapTicks() > 0
                || state.throwTicks() > 0 || state.grabbedEntityId() >= 0
                || state.coldTicks() > 0 || state.superBreathTicks() > 0;
    }

    /**
     * Records the reason key for diagnostics and, when asked, shows the
     * message.brivilia.combo.<reason> translation to the caster; it always returns false so
     * callers can return it directly.
     */
    private static boolean refuse(ServerPlayer caster, String reason, boolean message) {
        lastStartFailure = reason;
        if (message) {
            caster.m_5661_(Component.m_237115_("message.brivilia.combo." + reason), true);
        }
        return false;
    }

    /**
     * Ground and air variants share startSession; the flag chooses the anchor search, altitude
     * range, sweep length and whether the impact chunk is ticketed.
     */
    public static boolean startGround35(ServerPlayer caster) {
        return startSession(caster, false);
    }

    public static boolean startAir35(ServerPlayer caster) {
        return startSession(caster, true);
    }

    private static boolean startSession(ServerPlayer caster, boolean air) {
        // Counted before any check, so startAttempts minus startSuccesses equals the number of
        // starts that returned false.
        startAttempts++;
        // Energy is only checked here, not spent, and this refusal is silent.
        if (Config37.consumeEnergy() && !Energy26.available(caster)) {
            return refuse(caster, "no_energy_short", false);
        }
        // Presence in OWNERS covers both an own running combo and being held as another caster's
        // target.
        if (!suitedUsable(caster) || OWNERS.containsKey(caster.m_20148_())) {
            return refuse(caster, "unusable", false);
        }
        if (busy(caster)) {
            return refuse(caster, "busy", true);
        }
        // Owners37 decides whether another power already holds the caster; its lastOwner is kept
        // in lastOwnedRefusal for diagnostics.
        if (Owners37.refuse(caster)) {
            ownedRefusals++;
            lastOwnedRefusal = "caster:" + Owners37.lastOwner;
            return refuse(caster, "held", true);
        }
        // The nearest affectable, visible living entity on the look ray, at most 6 blocks away and
        // not behind a block.
        LivingEntity target = target(caster);
        if (target == null) {
            return refuse(caster, "no_target", true);
        }
        if (target.m_21023_(BriviLia.FROZEN.get())) {
            return refuse(caster, "frozen", true);
        }
        if (Owners37.refuse(target)) {
            ownedRefusals++;
            lastOwnedRefusal = "target:" + Owners37.lastOwner;
            return refuse(caster, "owned", true);
        }
        if (target.m_20159_() || target.m_20160_() || target.m_20205_() > 3F) {
            return refuse(caster, "invalid_target", true);
        }

        // Yaw and target dimensions are captured once here; the path and every later placement use
        // these values, not live ones.
        ServerLevel level = caster.m_284548_();
        float yaw = caster.m_146908_();
        float targetEye = target.m_20192_();
        float targetHeight = target.m_20206_();
        float targetWidth = target.m_20205_();
        Vec3 anchor;
        Vec3 impact;
        if (air) {
            // Air mode asks ComboRules35.airGround for ground under the target and for a landing
            // point 52 blocks ahead along the caster's yaw and 8 higher; either may be null.
            anchor = ComboRules35.airGround(level, target.m_20182_(), 12, target);
            impact = anchor == null ? null : ComboRules35.airGround(level,
                    anchor.m_82549_(Combo24Math.forward(yaw).m_82490_(52D)).m_82520_(0D, 8D, 0D),
                    32, target);
        } else {
            // Ground mode searches from 0.6 above the target's feet down 12 blocks; the landing is
            // searched 52 blocks forward from 8 above the anchor height, down 40 blocks, treating
            // tagged blocks as passable and failing on liquid columns.
            anchor = surface(level, target.m_20182_(), 0.6D, 12, false, target);
            if (anchor == null) {
                return refuse(caster, "no_ground", true);
            }
            Vec3 landing = anchor.m_82549_(Combo24Math.forward(yaw).m_82490_(52D));
            impact = surface(level, new Vec3(landing.f_82479_, anchor.f_82480_ + 8D, landing.f_82481_),
                    0D, 40, true, target, true);
        }
        // Reachable only in air mode, where a missing anchor also leaves impact null, so the
        // anchor is reported first.
        if (anchor == null) {
            return refuse(caster, "no_ground", true);
        }
        if (impact == null) {
            return refuse(caster, "no_landing", true);
        }

        // Air combos fly between 8 and 24, ground combos between 12 and 64.
        float maxAltitude = air ? 24F : PREFERRED_ALTITUDE;
        float minAltitude = air ? 8F : MIN_ALTITUDE;
        // The cap keeps the flight 8 blocks below the upper height limit above the higher of
        // anchor and impact. Example: ground mode with limit 320, anchor 64 and impact 70 gives
        // min(64, 242) = 64, then tries 64, 60 … 12, at most 14 candidates; with limit 128 and
        // impact 100 it starts at 20 and tries 20, 16, 12.
        float altitude = Math.min(maxAltitude, level.m_151558_()
                - (float) Math.max(anchor.f_82480_, impact.f_82480_) - 8F);
        ComboPath37 path = null;
        int tried = 0;
        Vec3 originalCaster = caster.m_20182_();
        // If the cap is already below the minimum, the loop never runs, tried stays 0 and the
        // start fails with no_space.
        while (altitude >= minAltitude) {
            tried++;
            ComboPath37 candidate = new ComboPath37(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                    yaw, altitude, targetEye, targetHeight, targetWidth, impact.f_82480_,
                    originalCaster.f_82479_, originalCaster.f_82480_, originalCaster.f_82481_, air);
            double duration = air ? 87D : 135D;
            // Each candidate is swept over its whole duration, 87 ticks in air and 135 on ground,
            // and the first clear one wins, so higher flights are preferred.
            if (clearPath(level, caster, target, candidate, duration)) {
                path = candidate;
                break;
            }
            altitude -= 4F;
        }
        lastStartAltitudeTries = tried;
        if (path == null) {
            return refuse(caster, "no_space", true);
        }

        // The caster's exit point is the path position at tick 135; on the ground it is snapped to
        // the surface found from just above that point down 4 blocks, with the path's impact point
        // as fallback.
        Vec3 rawDeparture = path.caster(135D);
        Vec3 departure = air ? rawDeparture
                : surface(level, rawDeparture.m_82520_(0D, 1D, 0D), 0.6D, 4, false, caster, true);
        if (departure == null) {
            departure = path.impact();
        }
        // The Session constructor snapshots both entities' original position, rotation, flags and
        // abilities, so it must run before anything below changes them.
        Session session = new Session(caster, target, level, anchor, impact, departure, path, air);
        // Registered in both maps before any state change, so finish, which removes these entries,
        // can unwind every exit from the try block.
        CASTERS.put(caster.m_20148_(), session);
        OWNERS.put(caster.m_20148_(), session);
        OWNERS.put(target.m_20148_(), session);
        try {
            // Original values go to persistent data first and the TAG marker only after the
            // overrides, so repairOnJoin can restore an entity that leaves the world mid-combo.
            CompoundTag data = caster.getPersistentData();
            data.m_128379_(TAG_NO_GRAVITY, session.casterNoGravity);
            data.m_128350_(TAG_WALK, session.originalWalkSpeed);
            data.m_128379_(TAG_MAYFLY, session.originalMayFly);
            data.m_128379_(TAG_FLYING, session.originalFlying);
            CompoundTag targetData = target.getPersistentData();
            targetData.m_128379_(TAG_NO_GRAVITY, session.targetNoGravity);
            if (target instanceof Mob) {
                targetData.m_128379_(TAG_NO_AI, session.mobNoAi);
            }
            // Another power action is issued and HeroPower9 is disabled for the caster before both
            // entities receive the flags that place() reapplies every tick.
            PowerEvents.handleAction(caster, 2);
            HeroPower9.disable(caster);
            caster.m_20242_(true);
            target.m_20242_(true);
            data.m_128379_(TAG, true);
            targetData.m_128379_(TAG, true);
            // A mob target gets the AI flag set and its attack target cleared; the saved mobNoAi
            // and mobTarget values are put back by restoreTarget.
            if (target instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_6710_(null);
            }
            // The caster gets both flight flags and a zero walk speed; m_6885_ follows every
            // abilities change in this class.
            Abilities abilities = caster.m_150110_();
            abilities.f_35936_ = true;
            abilities.f_35935_ = true;
            abilities.m_35948_(0F);
            caster.m_6885_();
            // Only ground combos keep the impact chunk loaded, because valid() requires that point
            // to be loaded from tick 89 on.
            if (!air) {
                ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(impact));
                level.m_7726_().m_8387_(TICKET, chunk, 2, chunk);
            }
            // The first placement checks the caster's start box and the target's sweep from where
            // it stands; a block there cancels through finish, which counts the attempt as
            // cancelled.
            if (!session.place(0)) {
                finish(session, true);
                return refuse(caster, "no_space", true);
            }
            lastStartFailure = "";
            lastStartAltitude = path.altitude;
            lastImpactY = impact.f_82480_;
            lastAnchorY = anchor.f_82480_;
            startSuccesses++;
            // Phase 1 marks a running session; finish later sends 2 for completion or 3 for
            // cancellation.
            Combo24Net.broadcast(caster, session.packet(1));
            return true;
        } catch (RuntimeException error) {
            LOG.warn("Combo24 start canceled safely", error);
            finish(session, true);
            return refuse(caster, "error", false);
        }
    }

    public static void cancel(ServerPlayer caster) {
        Session session = CASTERS.get(caster.m_20148_());
        if (session != null) {
            finish(session, true);
        }
    }

    /**
     * The ray runs 6 blocks from the eye and stops at the first colliding block; each candidate's
     * box is grown by 0.3, and the smallest squared distance from the eye to a box hit wins.
     */
    public static LivingEntity target(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = eye.m_82549_(player.m_20154_().m_82490_(6D));
        Vec3 blockHit = player.m_9236_().m_45547_(new ClipContext(eye, look,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_82450_();
        // The tiny margin lets an entity whose hit point coincides with the block hit still
        // qualify.
        double limit = eye.m_82557_(blockHit) + 0.0000001D;
        LivingEntity found = null;
        for (LivingEntity entity : player.m_9236_().m_45976_(LivingEntity.class,
                new AABB(eye, blockHit).m_82400_(0.5D))) {
            // Entities AdvancedPowers forbids or that fail the player's m_142582_ check are
            // skipped before the box test.
            if (!AdvancedPowers.canAffect(player, entity) || !player.m_142582_(entity)) {
                continue;
            }
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.3D).m_82371_(eye, blockHit);
            if (hit.isPresent()) {
                double distance = eye.m_82557_(hit.get());
                if (distance < limit) {
                    limit = distance;
                    found = entity;
                }
            }
        }
        return found;
    }

    /**
     * A block is solid when it is not air and its collision shape for the entity context is not
     * empty; with movingGrassOnly, blocks in the tag tested here count as passable.
     */
    private static boolean solidForCombo(ServerLevel level, BlockPos position, BlockState state,
                                         CollisionContext context, boolean movingGrassOnly) {
        if (state.m_60795_() || movingGrassOnly && state.m_204336_(BlockTags.f_13035_)) {
            return false;
        }
        return !state.m_60742_(level, position, context).m_83281_();
    }

    /**
     * Overload with safeEntry off, so liquid columns do not abort the search.
     */
    private static Vec3 surface(ServerLevel level, Vec3 center, double startOffset, int maxDescent,
                                boolean movingGrassOnly, Entity context) {
        return surface(level, center, startOffset, maxDescent, movingGrassOnly, context, false);
    }

    /**
     * Returns a point at the center's x and z resting 0.01 above the top of the highest collidable
     * block found, or null. Example: center y 70, offset 0, descent 12 and a full cube at y 63 as
     * the first collidable block give y 64.01; all air down to 58 gives null.
     */
    private static Vec3 surface(ServerLevel level, Vec3 center, double startOffset, int maxDescent,
                                boolean movingGrassOnly, Entity context, boolean safeEntry) {
        double start = center.f_82480_ + startOffset;
        // Adding the three coordinates makes any NaN or infinite component fail the single
        // finiteness check.
        if (!Double.isFinite(center.f_82479_ + start + center.f_82481_)
                || start < level.m_141937_() || start >= level.m_151558_()) {
            return null;
        }
        CollisionContext collision = CollisionContext.m_82750_(context);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos(
                Math.floor(center.f_82479_), Math.floor(start), Math.floor(center.f_82481_));
        if (!level.m_46805_(position)) {
            return null;
        }
        // Starting inside terrain would report that block as the surface, so the cursor first
        // climbs through solid cells, at most eight and never to the top cell.
        for (int raise = 0; raise < 8 && position.m_123342_() < level.m_151558_() - 1
                && solidForCombo(level, position, level.m_8055_(position), collision, movingGrassOnly); raise++) {
            position.m_122173_(Direction.UP);
        }
        // The descent is measured from the raised position and never goes below the minimum
        // height.
        int lowest = Math.max(level.m_141937_(), position.m_123342_() - maxDescent);
        while (position.m_123342_() >= lowest) {
            BlockState state = level.m_8055_(position);
            if (!state.m_60795_()) {
                // With safeEntry, a cell holding fluid ends the search when it has no collision
                // shape or is a tagged block; the miss is counted in fluidColumns, which
                // restoreTarget compares to detect this case.
                if (safeEntry && !state.m_60819_().m_76178_()) {
                    VoxelShape liquidShape = state.m_60742_(level, position, collision);
                    if (liquidShape.m_83281_() || movingGrassOnly && state.m_204336_(BlockTags.f_13035_)) {
                        fluidColumns++;
                        return null;
                    }
                }
                if (!movingGrassOnly || !state.m_204336_(BlockTags.f_13035_)) {
                    VoxelShape shape = state.m_60742_(level, position, collision);
                    if (!shape.m_83281_()) {
                        Vec3 top = new Vec3(center.f_82479_,
                                position.m_123342_() + shape.m_83297_(Direction.Axis.Y) + 0.01D,
                                center.f_82481_);
                        // A surface resting in an unloaded chunk or outside the height range fails
                        // the search rather than being skipped.
                        return loaded(level, top) ? top : null;
                    }
                }
            }
            position.m_122173_(Direction.DOWN);
        }
        return null;
    }

    /**
     * Rejects a box overlapping any fluid, checking from 0.1 below its bottom so the block under
     * the feet is included: a bottom at 64.011 checks from y 63.
     */
    private static boolean dry(ServerLevel level, AABB box) {
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        int maxX = (int) Math.floor(box.f_82291_);
        int maxY = (int) Math.floor(box.f_82292_);
        int maxZ = (int) Math.floor(box.f_82293_);
        for (int x = (int) Math.floor(box.f_82288_); x <= maxX; x++) {
            for (int z = (int) Math.floor(box.f_82290_); z <= maxZ; z++) {
                for (int y = (int) Math.floor(box.f_82289_ - 0.1D); y <= maxY; y++) {
                    if (!level.m_6425_(position.m_122178_(x, y, z)).m_76178_()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Standable means the entity's box at the point is free of colliding blocks and of fluid.
     */
    private static boolean standable(ServerLevel level, Entity entity, Vec3 point) {
        AABB box = box(entity, point);
        return empty(level, entity, box) && dry(level, box);
    }

    private static boolean loaded(ServerLevel level, Vec3 point) {
        return point.f_82480_ >= level.m_141937_() && point.f_82480_ < level.m_151558_()
                && level.m_46805_(BlockPos.m_274446_(point));
    }

    /**
     * Uses the larger of the current and standing dimensions, so an entity in a smaller pose is
     * checked at full size, and trims 0.001 top and bottom so resting exactly on a floor or under
     * a ceiling is no collision. Example: width 0.6 and height 1.8 at y 64.01 give x ±0.3 and y
     * 64.011 to 65.809.
     */
    private static AABB box(Entity entity, Vec3 position) {
        EntityDimensions standing =
                entity.m_6972_(Pose.STANDING);
        double horizontal = Math.max(entity.m_20205_(), standing.f_20377_) * 0.5D;
        double height = Math.max(entity.m_20206_(), standing.f_20378_);
        return new AABB(position.f_82479_ - horizontal, position.f_82480_ + 0.001D,
                position.f_82481_ - horizontal, position.f_82479_ + horizontal,
                position.f_82480_ + height - 0.001D, position.f_82481_ + horizontal);
    }

    private static AABB swept(Entity entity, Vec3 from, Vec3 to) {
        AABB a = box(entity, from);
        AABB b = box(entity, to);
        return new AABB(Math.min(a.f_82288_, b.f_82288_), Math.min(a.f_82289_, b.f_82289_),
                Math.min(a.f_82290_, b.f_82290_), Math.max(a.f_82291_, b.f_82291_),
                Math.max(a.f_82292_, b.f_82292_), Math.max(a.f_82293_, b.f_82293_));
    }

    /**
     * False outside the height range or world border, over an unloaded column, or on any overlap
     * with a block's collision shape; air and the tagged block group are always ignored here,
     * unlike in surface.
     */
    private static boolean empty(ServerLevel level, Entity entity, AABB box) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                || !level.m_6857_().m_61935_(box)) {
            return false;
        }
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.floor(box.f_82291_);
        int minY = (int) Math.floor(box.f_82289_);
        int maxY = (int) Math.floor(box.f_82292_);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.floor(box.f_82293_);
        CollisionContext context = CollisionContext.m_82750_(entity);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        VoxelShape movingShape = null;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Loading is checked once per column at the bottom row, since a chunk column
                // covers all heights.
                if (!level.m_46805_(position.m_122178_(x, minY, z))) {
                    return false;
                }
                for (int y = minY; y <= maxY; y++) {
                    BlockState state = level.m_8055_(position.m_122178_(x, y, z));
                    if (state.m_60795_() || state.m_204336_(BlockTags.f_13035_)) {
                        continue;
                    }
                    VoxelShape shape = state.m_60742_(level, position, context);
                    if (shape.m_83281_()) {
                        continue;
                    }
                    // Full cubes are matched by identity with the shared cube shape and tested
                    // with a cheap box intersection; other shapes are offset to the block and
                    // joined with the box shape, built only once and only when needed.
                    if (shape == Shapes.m_83144_()) {
                        if (box.m_82314_(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                            return false;
                        }
                    } else {
                        if (movingShape == null) {
                            movingShape = Shapes.m_83064_(box);
                        }
                        if (Shapes.m_83157_(shape.m_83216_(x, y, z), movingShape, BooleanOp.f_82689_)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Floor by path time: below tick 60 the caster's ground plus STEP_TOLERANCE, from 95 the
     * impact height plus it, and no floor in between. Example: ground 64 at tick 30 gives 65.05,
     * so blocks reaching no higher are ignored.
     */
    private static double floorFor(ComboPath37 path, double elapsed, double casterGround) {
        if (elapsed < 60D) {
            return casterGround + STEP_TOLERANCE;
        }
        if (elapsed >= 95D) {
            return path.impactY + STEP_TOLERANCE;
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Tests a single box or a sweep with everything below floor cut away; when the floor reaches
     * within 0.05 of the top, the whole box lies under it and the step counts as clear. Example: a
     * box from 64.011 to 65.809 with floor 65.05 is tested only from 65.05 up.
     */
    private static boolean clearStep(ServerLevel level, Entity entity, Vec3 from, Vec3 to, double floor) {
        AABB box = from == null ? box(entity, to) : swept(entity, from, to);
        if (floor > box.f_82289_) {
            if (floor >= box.f_82292_ - 0.05D) {
                return true;
            }
            box = new AABB(box.f_82288_, floor, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
        }
        return empty(level, entity, box);
    }

    /**
     * Samples both path curves every quarter tick from 0 to finalTick, sweeping each entity from
     * its previous sample, so a 135-tick ground path is 541 samples. The caster's floor is based
     * on the lower of path.y and path.startY, the target's on path.y.
     */
    private static boolean clearPath(ServerLevel level, ServerPlayer caster, LivingEntity target,
                                     ComboPath37 path, double finalTick) {
        double casterGround = Math.min(path.y, path.startY);
        Vec3 previousCaster = null;
        Vec3 previousTarget = null;
        int steps = (int) Math.round(finalTick * 4D);
        for (int step = 0; step <= steps; step++) {
            double elapsed = step * 0.25D;
            Vec3 casterPoint = path.caster(elapsed);
            Vec3 targetPoint = path.target(elapsed);
            if (!clearStep(level, caster, previousCaster, casterPoint, floorFor(path, elapsed, casterGround))
                    || !clearStep(level, target, previousTarget, targetPoint, floorFor(path, elapsed, path.y))) {
                return false;
            }
            previousCaster = casterPoint;
            previousTarget = targetPoint;
        }
        return true;
    }

    /**
     * Runs at the END phase; the copy lets sessions finish, and so leave CASTERS, during
     * iteration.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (Session session : new ArrayList<>(CASTERS.values())) {
            advance(session);
        }
    }

    private static void advance(Session session) {
        ServerPlayer caster = session.caster;
        try {
            // Checked before anything moves, so a session with an unusable caster or target is
            // cancelled without another placement.
            if (!session.valid()) {
                finish(session, true);
                return;
            }
            int elapsed = session.elapsed();
            // Any elapsed value outside 0 to 139 cancels, covering a clock that jumped or ran
            // backwards.
            if (elapsed < 0 || elapsed > 139) {
                finish(session, true);
                return;
            }

            // The target counts only while alive, the caster always; either held by another owner
            // cancels and sets foreignOwned, which makes the restore methods leave a still-held
            // entity where it is.
            if (session.target.m_6084_() && (Owners37.grabbed(session.target)
                    || Owners37.cloneHeld(session.target)) || Owners37.grabbed(caster)
                    || Owners37.cloneHeld(caster)) {
                foreignOwnerCancels++;
                session.foreignOwned = true;
                finish(session, true);
                return;
            }
            // A placement failure is a collision cancel; collisionCancel makes the restore methods
            // first return each entity to its last clear position.
            if (!session.place(elapsed)) {
                collisionCancels++;
                session.collisionCancel = true;
                finish(session, true);
                return;
            }
            // Every HIT_TICKS entry reached fires in order, so a tick past several entries fires
            // them all; nextBeat advances before hit runs, so a finish triggered by the hit
            // already sees the beat as spent.
            int limit = ComboRules35.beatLimit(Combo24Math.HIT_TICKS.length, session.air35);
            while (session.nextBeat < limit && elapsed >= Combo24Math.HIT_TICKS[session.nextBeat]) {
                int beat = session.nextBeat++;
                session.hit(beat);
                // The hit can end the session through the death handler; once the caster has left
                // CASTERS nothing more is done for it.
                if (!CASTERS.containsKey(caster.m_20148_())) {
                    return;
                }
            }
            // Normal completion at the end tick ComboRules35 derives from 135 and the mode.
            if (elapsed >= ComboRules35.endTick(135, session.air35)) {
                finish(session, false);
                return;
            }
            // The running state is rebroadcast every 10 ticks; nextSync starts at 10.
            if (elapsed >= session.nextSync) {
                Combo24Net.broadcast(caster, session.packet(1));
                session.nextSync = elapsed + 10;
            }
        } catch (RuntimeException error) {
            LOG.warn("Combo24 timeline canceled safely", error);
            finish(session, true);
        }
    }

    /**
     * Shielded while the session is open, no final beat is being applied and beats remain; after
     * the last beat the target is exposed again.
     */
    private static boolean shielded(Session session, LivingEntity target) {
        return session != null && !session.closed && session.target == target
                && !session.finalApplying
                && session.nextBeat < ComboRules35.beatLimit(Combo24Math.HIT_TICKS.length, session.air35);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectTarget(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        Session session = OWNERS.get(target.m_20148_());
        // Cancels outside attacks on a shielded target, letting through the session's own
        // intermediate beats and sources carrying the damage-type tag tested here.
        if (shielded(session, target) && !session.intermediateApplying
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
            protectedAttacks++;
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capIntermediate(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Session session = OWNERS.get(target.m_20148_());
        if (!shielded(session, target) || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        float capped = Math.min(event.getAmount(), Math.max(0F, target.m_21223_() - 1F));
        // Only caps on damage from outside the session are counted, since hit already limits its
        // own beats the same way.
        if (!session.intermediateApplying && capped < event.getAmount()) {
            cappedOutsideDamage++;
        }
        event.setAmount(capped);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Session session = OWNERS.get(event.getEntity().m_20148_());
        // The UUID lookup plus identity check ensures only the session's own entities end it; the
        // target dying during its final beat is the one death that leaves the session running.
        if (session != null && (event.getEntity() == session.caster || event.getEntity() == session.target)) {
            if (!session.finalApplying || session.target != event.getEntity()) {
                finish(session, true);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Session session = OWNERS.get(event.getEntity().m_20148_());
        if (session != null) {
            finish(session, true);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Session session = OWNERS.get(event.getEntity().m_20148_());
        if (session != null) {
            finish(session, true);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        Session session = OWNERS.get(event.getOriginal().m_20148_());
        if (session != null) {
            finish(session, true);
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        Session session = OWNERS.get(event.getEntity().m_20148_());
        // Leaving the level ends the session only for the very caster or target object.
        if (session != null && (event.getEntity() == session.caster || event.getEntity() == session.target)) {
            finish(session, true);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (Session session : new ArrayList<>(CASTERS.values())) {
            finish(session, true);
        }
        CASTERS.clear();
        OWNERS.clear();
        STATS.clear();
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // A player that starts tracking either participant gets the running state at once instead
        // of waiting for the next 10-tick sync.
        if (event.getEntity() instanceof ServerPlayer player) {
            Session session = OWNERS.get(event.getTarget().m_20148_());
            if (session != null) {
                Combo24Net.sendTo(player, session.packet(1));
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        for (Session session : new ArrayList<>(CASTERS.values())) {
            // Only sessions bound to the unloading level are cancelled.
            if (session.level == event.getLevel()) {
                finish(session, true);
            }
        }
    }

    /**
     * Removes every key in TAGS and leaves other persistent data intact.
     */
    private static void clearTags(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        for (String tag : TAGS) {
            data.m_128473_(tag);
        }
    }

    @SubscribeEvent
    public static void repairOnJoin(EntityJoinLevelEvent event) {
        // Server side only; restores entities still carrying TAG that are not part of an open
        // session, from the values startSession saved. Players without the marker but with a walk
        // speed of zero or less get DEFAULT_WALK back.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        Session owner = OWNERS.get(entity.m_20148_());
        // An entity rejoining while its session is still open keeps its combo state.
        if (owner != null && !owner.closed && (owner.caster == entity || owner.target == entity)) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (data.m_128441_(TAG)) {
            entity.m_20242_(data.m_128471_(TAG_NO_GRAVITY));
            if (entity instanceof Mob mob) {
                mob.m_21557_(data.m_128471_(TAG_NO_AI));
            }
            if (entity instanceof ServerPlayer player) {
                Abilities abilities = player.m_150110_();
                float walk = data.m_128457_(TAG_WALK);
                abilities.m_35948_(walk > 0F ? walk : DEFAULT_WALK);
                // Without saved flight flags the game mode's abilities are applied instead.
                if (data.m_128441_(TAG_MAYFLY)) {
                    abilities.f_35936_ = data.m_128471_(TAG_MAYFLY);
                    // Flying is restored only together with permission to fly.
                    abilities.f_35935_ = abilities.f_35936_ && data.m_128471_(TAG_FLYING);
                } else {
                    player.f_8941_.m_9290_().m_46398_(abilities);
                }
                player.m_6885_();
            }
            clearTags(entity);
            repairedJoins++;
        } else if (entity instanceof ServerPlayer player
                && player.m_150110_().m_35947_() <= 0F) {
            player.m_150110_().m_35948_(DEFAULT_WALK);
            player.m_6885_();
            walkSpeedHeals++;
        }
    }

    private static Stats stats(ServerPlayer player) {
        return STATS.computeIfAbsent(player.m_20148_(), ignored -> new Stats());
    }

    /**
     * Runs once per session, as closed is set first; entries leave both maps before the restores,
     * so events raised by the restore no longer find this session.
     */
    private static void finish(Session session, boolean canceled) {
        if (session.closed) {
            return;
        }
        session.closed = true;
        Stats stats = stats(session.caster);
        // A cancel after every beat has fired becomes a completion counted as late, for example a
        // target death after the final beat or a logout during the corpse window.
        if (canceled && session.nextBeat >= ComboRules35.beatLimit(
                Combo24Math.HIT_TICKS.length, session.air35)) {
            canceled = false;
            stats.lateCompleted++;
            lateCancelsCompleted++;
        }
        session.canceled = canceled;
        CASTERS.remove(session.caster.m_20148_());
        OWNERS.remove(session.caster.m_20148_());
        OWNERS.remove(session.target.m_20148_());
        if (canceled) {
            stats.cancelled++;
        } else {
            stats.completed++;
        }
        lastFinishElapsed = session.elapsed();
        lastFinishCanceled = canceled;
        // The target is restored first; the finally makes the caster's restore run even when the
        // target's throws, and each failure is only logged.
        try {
            session.restoreTarget();
        } catch (RuntimeException error) {
            LOG.warn("Combo24 target restoration failed", error);
        } finally {
            try {
                session.restoreCaster();
            } catch (RuntimeException error) {
                LOG.warn("Combo24 caster restoration failed", error);
            }
        }
        try {
            // The caster may already be disconnected, so a failure here is logged at debug level.
            Combo24Net.broadcast(session.caster, session.packet(canceled
                    ? 3 : 2));
        } catch (RuntimeException error) {
            LOG.debug("Combo24 terminal packet unavailable after disconnect", error);
        }
    }

    private static void move(LivingEntity entity, Vec3 position, float yaw, float pitch) {
        // Players are repositioned through their connection, other entities directly; every move
        // in this class then zeroes motion, clears f_19789_, calls m_6853_(false) and sets
        // f_19864_.
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        } else {
            entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
            entity.m_146922_(yaw);
            entity.m_146926_(pitch);
        }
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0F;
        entity.m_6853_(false);
        entity.f_19864_ = true;
    }

    /**
     * ComboCost32 handles the public start; startOriginal32 goes straight to ComboRules35's mode
     * selection.
     */
    public static boolean start(ServerPlayer player) {
        return ComboCost32.start(player);
    }

    public static boolean startOriginal32(ServerPlayer player) {
        return ComboRules35.selectStart(player);
    }

    /**
     * Per-caster totals; hits and lastDamage change only for beats that landed, debris by the
     * number of blocks launched.
     */
    private static final class Stats {
        int hits;
        int completed;
        int cancelled;
        int debris;
        int lateCompleted;
        float lastDamage;
    }

    /**
     * One running combo: the path and points chosen at start, a snapshot of every value the combo
     * overrides, and per-tick progress flags.
     */
    private static final class Session {
        private final ServerPlayer caster;
        private final LivingEntity target;
        private final ServerLevel level;
        private final Vec3 anchor;
        private final Vec3 impact;
        private final Vec3 casterExit;
        private final Vec3 casterOriginal;
        private final Vec3 targetOriginal;
        private final ComboPath37 path;
        private final float yaw;
        private final float altitude;
        private final float targetEyeHeight;
        private final float targetHeight;
        private final float casterPitch;
        private final float targetYaw;
        private final float targetPitch;
        private final long start;
        private final boolean casterNoGravity;
        private final boolean targetNoGravity;
        private final boolean mobNoAi;
        private final boolean originalMayFly;
        private final boolean originalFlying;
        private final float originalFlySpeed;
        private final float originalWalkSpeed;
        private final float targetBodyYaw;
        private final float targetBodyYawOld;
        private final float targetHeadYaw;
        private final float targetHeadYawOld;
        private final LivingEntity mobTarget;
        private final boolean air35;
        /**
         * Lower of path.y and path.startY, the base of the caster's floor in clearStep.
         */
        private final double casterGround;
        /**
         * Last positions whose move was clear; collision cancels put the entities back here.
         */
        private Vec3 lastClearCaster;
        private Vec3 lastClearTarget;
        /**
         * Placement time of the last move, -1 before the first; place() uses it to sweep only new
         * motion.
         */
        private int lastPlaced = -1;
        private int blockedStreak;
        /**
         * Index of the next HIT_TICKS beat; reaching the mode's beat limit means every beat has
         * fired.
         */
        private int nextBeat;
        private int nextSync = 10;
        private boolean closed;
        private boolean canceled;
        private boolean collisionCancel;
        /**
         * Set only while hit() applies damage, so protectTarget and capIntermediate can tell the
         * session's own beats from outside damage.
         */
        private boolean intermediateApplying;
        private boolean finalApplying;
        /**
         * Makes restoreTarget run at most once, since it may run from hit() after a lethal final
         * beat and again from finish.
         */
        private boolean targetRestored;
        private boolean foreignOwned;

        Session(ServerPlayer caster, LivingEntity target, ServerLevel level, Vec3 anchor, Vec3 impact,
                Vec3 casterExit, ComboPath37 path, boolean air35) {
            this.caster = caster;
            this.target = target;
            this.level = level;
            this.anchor = anchor;
            this.impact = impact;
            this.casterExit = casterExit;
            this.path = path;
            yaw = path.yaw;
            altitude = path.altitude;
            targetEyeHeight = (float) path.eye;
            targetHeight = (float) path.height;
            start = level.m_46467_();
            casterOriginal = caster.m_20182_();
            targetOriginal = target.m_20182_();
            lastClearCaster = casterOriginal;
            lastClearTarget = targetOriginal;
            casterPitch = caster.m_146909_();
            targetYaw = target.m_146908_();
            targetPitch = target.m_146909_();
            targetBodyYaw = target.f_20883_;
            targetBodyYawOld = target.f_20884_;
            targetHeadYaw = target.f_20885_;
            targetHeadYawOld = target.f_20886_;
            casterNoGravity = caster.m_20068_();
            targetNoGravity = target.m_20068_();
            mobNoAi = target instanceof Mob mob && mob.m_21525_();
            mobTarget = target instanceof Mob mob ? mob.m_5448_() : null;
            Abilities abilities = caster.m_150110_();
            originalMayFly = abilities.f_35936_;
            originalFlying = abilities.f_35935_;
            originalFlySpeed = abilities.m_35942_();
            originalWalkSpeed = abilities.m_35947_() > 0F ? abilities.m_35947_() : DEFAULT_WALK;
            this.air35 = air35;
            casterGround = Math.min(path.y, path.startY);
        }

        /**
         * Level time since start, clamped into int range.
         */
        int elapsed() {
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE,
                    level.m_46467_() - start));
        }

        /**
         * Altitude is encoded together with the air flag by ComboRules35, and elapsed is never
         * sent negative.
         */
        Combo24Net.State packet(int phase) {
            return new Combo24Net.State(caster.m_19879_(), caster.m_20148_(), target.m_19879_(),
                    target.m_20148_(), start, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_, yaw,
                    ComboRules35.encodeAltitude(altitude, air35), impact.f_82480_, targetEyeHeight,
                    targetHeight, (float) path.width, casterOriginal.f_82479_, casterOriginal.f_82480_,
                    casterOriginal.f_82481_, phase, Math.max(0, elapsed()));
        }

        /**
         * The corpse window opens once every beat has fired and the last-beat tick is reached;
         * inside it, a dead or no longer affectable target does not end the session. The anchor
         * must be loaded for the first 28 ticks and, for ground combos, the impact from tick 89.
         */
        boolean valid() {
            int elapsed = elapsed();
            boolean completedCorpseWindow = nextBeat >= ComboRules35.beatLimit(
                    Combo24Math.HIT_TICKS.length, air35) && elapsed >= ComboRules35.lastBeatTick(117, air35);
            if (!suitedUsable(caster) || target.m_213877_()
                    || target.m_21023_(BriviLia.FROZEN.get())
                    || !(target.m_6084_() || completedCorpseWindow)
                    || caster.m_9236_() != level || target.m_9236_() != level) {
                return false;
            }
            if (!completedCorpseWindow && !AdvancedPowers.canAffect(caster, target)) {
                return false;
            }
            if ((elapsed < 28 && !loaded(level, anchor))
                    || (elapsed >= 89 && !air35 && !loaded(level, impact))) {
                return false;
            }
            return loaded(level, caster.m_20182_()) && loaded(level, target.m_20182_());
        }

        /**
         * True when the caster's sweep between two path times hits something above its floor, or,
         * with validateTarget, the target's does.
         */
        private boolean stepBlocked(double fromAge, double toAge, boolean validateTarget) {
            if (!clearStep(level, caster, path.caster(fromAge), path.caster(toAge),
                    floorFor(path, toAge, casterGround))) {
                return true;
            }
            return validateTarget && !clearStep(level, target, path.target(fromAge), path.target(toAge),
                    floorFor(path, toAge, path.y));
        }

        /**
         * Moves both entities to their path positions for the placement time ComboRules35 gives
         * this tick, and returns false only when the session must end.
         */
        boolean place(int elapsed) {
            int cadence = ComboRules35.placeTime(elapsed, air35);
            Vec3 casterPoint = path.caster(cadence);
            Vec3 targetPoint = path.target(cadence);
            boolean validateTarget = target.m_6084_();
            boolean stepBlocked = false;
            // Only new motion is swept, at most the final path tick, in four quarter steps.
            // Example: lastPlaced 40 and cadence 43 give previous 42 and sweeps 42–42.25,
            // 42.25–42.5, 42.5–42.75, 42.75–43. A cadence at or below lastPlaced is not checked.
            if (lastPlaced >= 0 && cadence > lastPlaced) {
                double previous = Math.max(lastPlaced, cadence - 1D);
                for (int segment = 1; segment <= 4 && !stepBlocked; segment++) {
                    double from = previous + (cadence - previous) * (segment - 1) * 0.25D;
                    double to = previous + (cadence - previous) * segment * 0.25D;
                    stepBlocked = stepBlocked(from, to, validateTarget);
                }
            } else if (lastPlaced < 0) {
                stepBlocked = !clearStep(level, caster, null, casterPoint,
                        floorFor(path, cadence, casterGround)) || (validateTarget
                        && !clearStep(level, target, targetOriginal, targetPoint,
                        floorFor(path, cadence, path.y)));
                if (stepBlocked) {
                    return false;
                }
            }

            if (stepBlocked) {
                obstructedTicks++;
                lastObstructedTick = cadence;
                // From DIVE_PASS_THROUGH_TICK on, a blocked sweep is tolerated and the move goes
                // ahead.
                if (cadence >= DIVE_PASS_THROUGH_TICK) {
                    passThroughTicks++;
                    blockedStreak = 0;
                } else {
                    // Before that, only an obstacle at the destination counts; a sweep that merely
                    // clips something resets the streak, while three static hits in a row (1, 2,
                    // 3) end the session.
                    boolean staticObstacle = !clearStep(level, caster, null, casterPoint,
                            floorFor(path, cadence, casterGround))
                            || (validateTarget && !clearStep(level, target, null, targetPoint,
                            floorFor(path, cadence, path.y)));
                    blockedStreak = staticObstacle ? blockedStreak + 1 : 0;
                    if (blockedStreak >= BLOCKED_TICKS_TO_CANCEL) {
                        return false;
                    }
                }
            } else {
                // A clear move becomes the fallback position for a later collision cancel; the
                // target's is updated only while it is alive.
                blockedStreak = 0;
                lastClearCaster = casterPoint;
                lastClearTarget = validateTarget ? targetPoint : lastClearTarget;
            }

            // Flags set at start are reapplied on each placement, so a change made elsewhere lasts
            // at most one tick.
            caster.m_20242_(true);
            if (validateTarget) {
                target.m_20242_(true);
                if (target instanceof Mob mob) {
                    mob.m_21557_(true);
                }
                if (target.m_6060_()) {
                    target.m_20095_();
                }
                target.getPersistentData().m_128473_("sr_bleed_remaining");
                target.m_20301_(target.m_6062_());
            }
            Abilities abilities = caster.m_150110_();
            // Flight flags are written and sent only when one was off; abilityUpdates counts those
            // corrections.
            if (!abilities.f_35936_ || !abilities.f_35935_) {
                abilities.f_35936_ = true;
                abilities.f_35935_ = true;
                caster.m_6885_();
                abilityUpdates++;
            }
            move(caster, casterPoint, path.casterYaw(cadence), 0F);
            if (validateTarget) {
                // The target faces opposite the combo yaw, for example 90 gives 270, with body and
                // head yaw and their previous values all set to it.
                float facing = yaw + 180F;
                move(target, targetPoint, facing, 0F);
                target.f_20883_ = facing;
                target.f_20884_ = facing;
                target.f_20885_ = facing;
                target.f_20886_ = facing;
            }
            lastPlaced = cadence;
            return true;
        }

        /**
         * Intermediate beats are limited to leave 1 health: health 8 and a request of 12 give 7,
         * health 1 gives 0, and a zero amount skips the hurt call. The final beat applies the full
         * requested amount.
         */
        void hit(int beat) {
            boolean finalBeat = ComboRules35.finalBeat(beat, air35);
            float requested = Balance42.comboBeat(beat, air35, Pvp26.paired(caster, target));
            float amount = finalBeat ? requested
                    : Math.min(requested, Math.max(0F, target.m_21223_() - 1F));
            // The damage handlers read these flags during the call; the finally clears them even
            // if it throws.
            intermediateApplying = !finalBeat;
            finalApplying = finalBeat;
            int previousTime = target.f_19802_;
            boolean applied = false;
            try {
                target.f_19802_ = 0;
                if (amount > 0F) {
                    applied = Pvp26.comboHurt(target,
                            caster.m_269291_().m_269075_(caster), amount);
                }
            } finally {
                intermediateApplying = false;
                finalApplying = false;
                // Invulnerability was cleared only for this beat; put it back if the hit did not land.
                if (!applied) {
                    target.f_19802_ = previousTime;
                }
            }
            if (applied) {
                Stats stats = stats(caster);
                stats.hits++;
                stats.lastDamage = amount;
            }
            // Motion and f_19789_ are reset after every beat, landed or not.
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0F;
            // After the final beat, ground combos throw debris; a target killed by it is restored
            // at once while the session may keep running, and targetRestored stops finish from
            // repeating that.
            if (finalBeat) {
                debris();
                if (!target.m_6084_()) {
                    restoreTarget();
                }
            }
        }

        /**
         * Clears the tags, restores the saved flags and the mob's attack target (only if that
         * entity is alive and in the same level), then relocates a live target still in this level
         * unless a foreign owner now holds it.
         */
        void restoreTarget() {
            if (targetRestored) {
                return;
            }
            targetRestored = true;
            clearTags(target);
            target.m_20242_(targetNoGravity);
            if (target instanceof Mob mob) {
                mob.m_21557_(mobNoAi);
                mob.m_6710_(mobTarget != null && mobTarget.m_6084_()
                        && mobTarget.m_9236_() == target.m_9236_() ? mobTarget : null);
            }
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0F;
            if (target.m_9236_() == level && !target.m_213877_() && target.m_6084_()
                    && (!foreignOwned || !Owners37.grabbed(target) && !Owners37.cloneHeld(target))) {
                int elapsed = elapsed();
                // After a collision cancel, the exit search starts from the last clear position.
                if (canceled && collisionCancel) {
                    target.m_6034_(lastClearTarget.f_82479_, lastClearTarget.f_82480_, lastClearTarget.f_82481_);
                }
                Vec3 exit = null;
                // A ground cancel between ticks 13 and 116 first looks down up to 96 blocks for a
                // standable spot; if that search stopped at a fluid column, safeExit from the
                // original position is used instead.
                if (canceled && elapsed >= 13 && elapsed < 117 && !air35) {
                    int beforeRescue = fluidColumns;
                    Vec3 underground = surface(level, target.m_20182_(), 0D, 96, true, target, true);
                    if (underground != null && standable(level, target, underground)) {
                        exit = underground;
                        altitudeRescues++;
                    } else if (fluidColumns != beforeRescue) {
                        exit = safeExit(target, targetOriginal, targetOriginal);
                        if (exit != null) {
                            fluidRescueFallbacks++;
                        }
                    }
                }
                // Next NearbyExit35 is tried, then safeExit preferring the impact from tick 117 on
                // and the original position before it.
                if (exit == null) {
                    exit = NearbyExit35.find(target);
                }
                if (exit == null) {
                    exit = safeExit(target, elapsed >= 117 ? impact : targetOriginal, targetOriginal);
                }
                if (exit != null) {
                    move(target, exit, targetYaw, targetPitch);
                }
            }
            // Body and head yaw are restored whether or not the target was moved.
            target.f_20883_ = targetBodyYaw;
            target.f_20884_ = targetBodyYawOld;
            target.f_20885_ = targetHeadYaw;
            target.f_20886_ = targetHeadYawOld;
        }

        void restoreCaster() {
            clearTags(caster);
            caster.m_20242_(casterNoGravity);
            caster.m_20256_(Vec3.f_82478_);
            caster.f_19789_ = 0F;
            Abilities abilities = caster.m_150110_();
            abilities.m_35948_(originalWalkSpeed > 0F ? originalWalkSpeed : DEFAULT_WALK);
            // Saved flight flags and fly speed are restored only under this condition; otherwise
            // the flight flags follow the game mode. Walk speed is always restored, with a default
            // when the saved value is not positive.
            if (PowerEvents.hasSuit(caster) || caster.m_7500_()) {
                abilities.f_35936_ = originalMayFly;
                abilities.f_35935_ = originalFlying;
                abilities.m_35943_(originalFlySpeed);
            } else {
                caster.f_8941_.m_9290_().m_46398_(abilities);
            }
            caster.m_6885_();
            // Relocation happens only for a caster still alive and in this level, and not held
            // after a foreign cancel.
            if (caster.m_9236_() != level || caster.m_213877_() || !caster.m_6084_()
                    || (foreignOwned && (Owners37.grabbed(caster) || Owners37.cloneHeld(caster)))) {
                return;
            }
            if (canceled && collisionCancel) {
                caster.m_6034_(lastClearCaster.f_82479_, lastClearCaster.f_82480_, lastClearCaster.f_82481_);
            }
            // Exit order: NearbyExit35, then safeExit preferring the original spot on cancel or
            // the departure point on completion, then the current position; yaw comes from the
            // path at elapsed clamped to 0–135.
            Vec3 exit = NearbyExit35.find(caster);
            if (exit == null) {
                exit = safeExit(caster, canceled ? casterOriginal : casterExit, casterOriginal);
            }
            if (exit == null) {
                exit = caster.m_20182_();
            }
            move(caster, exit, path.casterYaw(Math.max(0, Math.min(135, elapsed()))), casterPitch);
        }

        /**
         * Each of the four fixed points is searched from 1 above down 8 blocks and the first
         * standable one wins; then square rings 1 to 4 blocks around the anchor are searched from
         * 2 above, down 10.
         */
        Vec3 safeExit(Entity entity, Vec3 preferred, Vec3 original) {
            Vec3[] candidates = {preferred, original, impact, anchor};
            for (Vec3 candidate : candidates) {
                Vec3 exit = surface(level, candidate, 1D, 8, false, entity, true);
                if (exit != null && standable(level, entity, exit)) {
                    return exit;
                }
            }
            for (int distance = 1; distance <= 4; distance++) {
                for (int dx = -distance; dx <= distance; dx++) {
                    for (int dz = -distance; dz <= distance; dz++) {
                        // Only border cells of each ring are tried, giving 8, 16, 24 and 32
                        // candidates for distances 1 to 4.
                        if (Math.abs(dx) != distance && Math.abs(dz) != distance) {
                            continue;
                        }
                        Vec3 candidate = anchor.m_82520_(dx, 2D, dz);
                        Vec3 exit = surface(level, candidate, 0D, 10, false, entity, true);
                        if (exit != null && standable(level, entity, exit)) {
                            return exit;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Spawns impact particles at the path's impact point and height, then, when the config
         * allows and the caster passes the two checks below, turns up to 12 ground blocks in a
         * ring into launched falling blocks.
         */
        void groundDebris35() {
            Vec3 point = path.impact();
            BlockPos below = BlockPos.m_274561_(point.f_82479_, impact.f_82480_ - 0.06D, point.f_82481_);
            BlockState ground = level.m_8055_(below);
            if (!ground.m_60795_()) {
                // Block particles use the block just under the impact height; air gives none.
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        point.f_82479_, impact.f_82480_ + 0.12D, point.f_82481_, 48,
                        1.4D, 0.18D, 1.4D, 0.18D);
            }
            // With a count of 0 the offsets act as each particle's direction and 0.38 as its
            // speed, so 20 particles spray evenly outward.
            for (int index = 0; index < 20; index++) {
                double angle = index * Math.PI * 2.0D / 20D;
                level.m_8767_(ParticleTypes.f_123759_, point.f_82479_ + Math.cos(angle) * 0.8D,
                        impact.f_82480_ + 0.15D, point.f_82481_ + Math.sin(angle) * 0.8D,
                        0, Math.cos(angle), 0.04D, Math.sin(angle), 0.38D);
            }
            level.m_8767_(ParticleTypes.f_123813_, point.f_82479_, impact.f_82480_ + 0.40D,
                    point.f_82481_, 1, 0D, 0D, 0D, 0D);
            // With terrain off by config, only the particles are shown.
            if (!Config37.comboTerrain()) {
                debrisSkippedByConfig++;
                return;
            }
            if (!caster.m_150110_().f_35938_ || caster.m_5833_()) {
                return;
            }
            int launched = 0;
            // Twelve angles 30 degrees apart with the radius cycling 1.6, 1.95, 2.3, just below
            // the impact height. Example: index 4 gives 120 degrees, radius 1.95 and upward speed
            // 0.43.
            for (int index = 0; index < 12; index++) {
                double angle = index * Math.PI * 2.0D / 12D;
                double radius = 1.6D + (index % 3) * 0.35D;
                BlockPos position = BlockPos.m_274561_(point.f_82479_ + Math.cos(angle) * radius,
                        impact.f_82480_ - 0.08D, point.f_82481_ + Math.sin(angle) * radius);
                // Skipped when unloaded, outside the world border, failing the caster's m_7966_
                // check, air, holding fluid, flagged by m_155947_, with negative m_60800_, or
                // given a negative result by Forge's break event.
                if (!level.m_46805_(position) || !level.m_6857_().m_61937_(position)
                        || !level.m_7966_(caster, position)) {
                    continue;
                }
                BlockState state = level.m_8055_(position);
                if (state.m_60795_() || !state.m_60819_().m_76178_() || state.m_155947_()
                        || state.m_60800_(level, position) < 0F
                        || ForgeHooks.onBlockBreakEvent(level, caster.f_8941_.m_9290_(),
                        caster, position) < 0) {
                    continue;
                }
                // Launched only when the entity exists and is registered in the level; otherwise,
                // if the block is already gone, its state is put back.
                FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, position, state);
                if (falling != null && !falling.m_213877_()
                        && level.m_6815_(falling.m_19879_()) == falling) {
                    falling.f_31943_ = false;
                    Vec3 velocity = new Vec3(Math.cos(angle) * 0.30D, 0.36D + (index % 3) * 0.07D,
                            Math.sin(angle) * 0.30D);
                    falling.m_20256_(velocity);
                    falling.f_19864_ = true;
                    launched++;
                } else if (level.m_8055_(position).m_60795_()) {
                    level.m_46597_(position, state);
                }
            }
            // Stats count only blocks actually launched.
            stats(caster).debris += launched;
        }

        /**
         * Air combos produce no ground debris.
         */
        void debris() {
            if (!air35) {
                groundDebris35();
            }
        }
    }
}
