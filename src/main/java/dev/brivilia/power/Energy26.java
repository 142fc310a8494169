/*
 * Keeps each player's suit energy, 0 to 100, as a float in persistent data and uses it to govern
 * flight. The per-tick update in tickOriginal32 drains energy while powers or flight consume it,
 * regenerates it when idle and charges it faster after ten calm ticks in high daylight. When
 * consumption is on, it also pins energy to 0 during a non-free ultimate. consumeForUltimate and
 * the tick update share a lock flag that keeps flight off until energy rises past LOCK_RELEASE.
 * PowerState is reached by reflection into PowerEvents, and event handlers reset the ultimate
 * flags on clone, login and logout.
 */
package dev.brivilia.power;

import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.combo24.ComboCost32;
import dev.brivilia.config37.Config37;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.energy26.Energy26Net;
import dev.brivilia.network.PowerActionPacket;
import dev.brivilia.punch24.Punch24Server;
import dev.brivilia.uplift37.Uplift37Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Energy26 {
    public static final float MAX = 100.0F;
    /**
     * Rates are per second, and the tick update divides them by 20: drain is 0.25 per tick and PvP
     * laser drain is 0.5 per tick.
     */
    public static final float DRAIN_PER_SECOND = 5.0F, PVP_LASER_PER_SECOND = 10.0F;
    /**
     * Regen is 0.125 per tick, so refilling from 0 to 100 takes 800 ticks; solar charging is 0.5
     * per tick.
     */
    public static final float REGEN_PER_SECOND = 2.5F, SOLAR_PER_SECOND = 10.0F;
    public static final double SOLAR_ALTITUDE = 250.0;
    public static final float LOCK_RELEASE = 20.0F;
    private static final String KEY_ENERGY = "sr_energy26", KEY_SOLAR = "sr_solar26", KEY_LOCK = "sr_flight26_locked", KEY_ULTIMATE = "sr_ultimate26_active";
    private static final String KEY_UNLIMITED = "sr_energy37_unlimited", KEY_FREE_ULTIMATE = "sr_energy37_free_ult";
    /**
     * Per-player last position and count of consecutive calm ticks, both dropped on logout and on
     * server stop.
     */
    private static final Map<UUID, Vec3> LAST_POSITION = new HashMap<>();
    private static final Map<UUID, Integer> STILL = new HashMap<>();
    /**
     * Resolved once at class load, so a missing member makes class initialization fail.
     */
    private static final Field STATES = field();
    private static final Method SYNC = method("sync", ServerPlayer.class, PowerState.class), PHASE = phase();
    public static int exhaustionEvents, solarTicks, drainTicks, idleTicks, unlimitedTicks, unlimitedToggles, unlimitedRefills, freeUltimates, unlimitedLockClears;
    public static boolean lastConsume = true;
    private Energy26() {}

    private static Field field() {
        try { Field field = PowerEvents.class.getDeclaredField("STATES"); field.setAccessible(true); return field; }
        catch (ReflectiveOperationException exception) { throw new ExceptionInInitializerError(exception); }
    }
    private static Method method(String name, Class<?>... args) {
        try { Method method = PowerEvents.class.getDeclaredMethod(name, args); method.setAccessible(true); return method; }
        catch (ReflectiveOperationException exception) { throw new ExceptionInInitializerError(exception); }
    }
    private static Method phase() {
        try { Method method = HeroPower9.class.getDeclaredMethod("phase", ServerPlayer.class); method.setAccessible(true); return method; }
        catch (ReflectiveOperationException exception) { throw new ExceptionInInitializerError(exception); }
    }
    /**
     * Returns null for a player with no entry in the PowerEvents map.
     */
    @SuppressWarnings("unchecked") private static PowerState state(ServerPlayer player) {
        try { return ((Map<UUID, PowerState>) STATES.get(null)).get(player.m_20148_()); }
        catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
    }

    public static boolean unlimited() {
        return !Config37.consumeEnergy();
    }

    public static float energy(ServerPlayer player) {
        if (unlimited()) return MAX;
        return storedEnergy(player);
    }

    /**
     * A missing key is first seeded with MAX, so the first read also writes. Non-finite stored
     * values read as MAX, and others are clamped to 0–100.
     */
    public static float storedEnergy(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(KEY_ENERGY)) data.m_128350_(KEY_ENERGY, MAX);
        float value = data.m_128457_(KEY_ENERGY);
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(MAX, value)) : MAX;
    }

    public static void setEnergy(ServerPlayer player, float value) {
        // Unlimited mode ignores the argument and stores MAX, and NaN or infinite input also
        // becomes MAX.
        float safe = unlimited() || !Float.isFinite(value) ? MAX : Math.max(0.0F, Math.min(MAX, value));
        player.getPersistentData().m_128350_(KEY_ENERGY, safe);
    }
    public static boolean absorbing(ServerPlayer player) { return player.getPersistentData().m_128471_(KEY_SOLAR); }
    public static boolean available(ServerPlayer player) { return energy(player) >= 1.0F; }
    /**
     * An active ultimate always locks flight. Otherwise the lock flag counts only while stored
     * energy is at most 20, e.g. 20.0 stays locked but 20.5 does not, even before the tick clears
     * the flag.
     */
    public static boolean flightLocked(ServerPlayer player) {
        if (ultimateActive(player)) return true;
        return !unlimited() && player.getPersistentData().m_128471_(KEY_LOCK) && storedEnergy(player) <= LOCK_RELEASE;
    }
    public static boolean ultimateActive(ServerPlayer player) { return player.getPersistentData().m_128471_(KEY_ULTIMATE); }
    public static void setMayFly(Abilities abilities, boolean requested, Player player) {
        // Players that are not server players keep the requested value.
        abilities.f_35936_ = requested && (!(player instanceof ServerPlayer server) || !flightLocked(server));
    }
    public static void markLaserTarget(ServerPlayer attacker, LivingEntity target) {
        CombatProfile27.markLaserTarget(attacker, target);
    }

    public static void consumeForUltimate(ServerPlayer player) {
        // Exhaust runs before the flags change, so every power is already stopped. Unlimited mode
        // marks the ultimate free and clears the lock. Otherwise energy is zeroed and the lock
        // holds until energy recovers.
        exhaust(player, state(player));
        CompoundTag data = player.getPersistentData();
        if (unlimited()) {
            data.m_128379_(KEY_FREE_ULTIMATE, true);
            data.m_128379_(KEY_LOCK, false);
            freeUltimates++;
        } else {
            setEnergy(player, 0.0F);
            data.m_128379_(KEY_FREE_ULTIMATE, false);
            data.m_128379_(KEY_LOCK, true);
        }
        data.m_128379_(KEY_ULTIMATE, true);
        data.m_128379_(KEY_SOLAR, false);
        Energy26Net.sync(player);
    }
    public static void finishUltimate(ServerPlayer player) {
        player.getPersistentData().m_128379_(KEY_ULTIMATE, false);
        player.getPersistentData().m_128379_(KEY_FREE_ULTIMATE, false);
        Energy26Net.sync(player);
    }
    public static boolean blockAction(ServerPlayer player, int action) {
        return FreeMovement27.blockAction(player, action);
    }
    public static boolean blockToggle(ServerPlayer player, int toggle) { return false; }

    private static boolean offensive(ServerPlayer player, PowerState state) {
        return FreeMovement27.offensive(player, state);
    }
    private static boolean chargingGround(ServerPlayer player) {
        try { return !Integer.valueOf(0).equals(PHASE.invoke(null, player)); }
        catch (ReflectiveOperationException exception) { return false; }
    }

    /**
     * Calm means under 0.1 blocks of horizontal movement and under 0.08 vertical since the last
     * tick, with velocity inside the same bounds. For example, 0.05 on x and 0.05 on z squares to
     * 0.005, which counts as calm.
     */
    static boolean calmHover(Vec3 current, Vec3 previous, Vec3 velocity) {
        double dx = current.f_82479_ - previous.f_82479_, dy = current.f_82480_ - previous.f_82480_;
        double dz = current.f_82481_ - previous.f_82481_;
        return dx * dx + dz * dz < 0.01 && Math.abs(dy) < 0.08
                && velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_ < 0.01
                && Math.abs(velocity.f_82480_) < 0.08;
    }

    /**
     * Needs Y ≥ 250 and daylight per SolarVitality. It also needs two level checks at the block
     * above the player, the first passing and the second failing.
     */
    public static boolean sunEligible(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        return player.m_20186_() >= SOLAR_ALTITUDE && SolarVitality.daylight(player)
                && level.m_45527_(player.m_20183_().m_7494_())
                && !level.m_46758_(player.m_20183_().m_7494_());
    }

    public static void tickOriginal32(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag data = player.getPersistentData();
        boolean consume = Config37.consumeEnergy();
        lastConsume = consume;
        // KEY_UNLIMITED stores the previous mode as !consume, so equality with consume means the
        // config changed; the flag is rewritten and a sync is forced below.
        boolean transitioned = data.m_128471_(KEY_UNLIMITED) == consume;
        if (transitioned) { data.m_128379_(KEY_UNLIMITED, !consume); unlimitedToggles++; }
        // In unlimited mode the stored value is kept at exactly MAX.
        if (!consume && (!data.m_128441_(KEY_ENERGY) || data.m_128457_(KEY_ENERGY) != MAX)) {
            data.m_128350_(KEY_ENERGY, MAX); unlimitedRefills++;
        }
        float before = energy(player); boolean oldSolar = absorbing(player);
        boolean active = player.m_6084_() && !player.m_5833_() && PowerEvents.hasSuit(player);
        // put returns the previous position, which is null on a player's first tick, and that tick
        // counts as not calm.
        Vec3 current = player.m_20182_(), previous = LAST_POSITION.put(player.m_20148_(), current);
        boolean calm = previous != null && calmHover(current, previous, player.m_20184_());
        // Any non-calm tick resets the streak, and solar charging needs 10 calm ticks in a row.
        int calmTicks = calm ? STILL.getOrDefault(player.m_20148_(), 0) + 1 : 0;
        STILL.put(player.m_20148_(), calmTicks);
        PowerState state = state(player);
        boolean offensive = active && (offensive(player, state) || FreeMovement27.groundConsumes(player));
        boolean solar = active && !offensive && calmTicks >= 10 && sunEligible(player);
        boolean consumed = active && (offensive || FreeMovement27.flightConsumes(player.m_150110_()));
        // An ultimate whose player is no longer active ends here.
        if (!active && ultimateActive(player)) finishUltimate(player);
        boolean ultimate = ultimateActive(player);
        if (ultimate) {
            if (consume && !data.m_128471_(KEY_FREE_ULTIMATE)) setEnergy(player, 0.0F);
            solar = false;
        } else if (active) {
            if (!consume) unlimitedTicks++;
            else {
                float delta;
                // Solar takes precedence over drain even when flight would consume; drain applies
                // only when consuming and not charging.
                if (solar) { delta = SOLAR_PER_SECOND / 20.0F; solarTicks++; }
                else if (!consumed) { delta = REGEN_PER_SECOND / 20.0F; idleTicks++; }
                else {
                    // A beam is either heat flag, an unexpired blast or a running ultimate. It
                    // drains at the PvP rate only when sr_laser26_pvp_tick equals the level's
                    // current time.
                    boolean beam = state != null && (state.heating || state.wantsHeat
                            || state.blastUntil > player.f_19797_ || state.ultimateStart >= 0);
                    boolean entityBeam = beam && data.m_128441_("sr_laser26_pvp_tick")
                            && data.m_128454_("sr_laser26_pvp_tick") == player.m_9236_().m_46467_();
                    delta = -(entityBeam ? PVP_LASER_PER_SECOND : DRAIN_PER_SECOND) / 20.0F;
                    drainTicks++;
                }
                setEnergy(player, before + delta);
                // Hitting 0 while draining hands off to FreeMovement27.exhaustCombat.
                if (consumed && !solar && energy(player) <= 0.0F) FreeMovement27.exhaustCombat(player, state);
            }
        }
        boolean lock = data.m_128471_(KEY_LOCK);
        // The lock clears outside an ultimate once energy exceeds 20, or in unlimited mode.
        if (lock && !ultimate && (!consume || energy(player) > LOCK_RELEASE)) {
            data.m_128379_(KEY_LOCK, false);
            if (!consume) unlimitedLockClears++;
        } else if ((lock || ultimate) && active) {
            if (state != null) FlightPower8.disable(player, state);
            if (player.m_150110_().f_35935_ || player.m_150110_().f_35936_) {
                player.m_150110_().f_35935_ = false; player.m_150110_().f_35936_ = false; player.m_6885_();
            }
        }
        data.m_128379_(KEY_SOLAR, solar);
        // Syncs on a mode change, a solar change, every fifth tick, or the tick energy first
        // reaches 0.
        if (transitioned || oldSolar != solar || player.f_19797_ % 5 == 0
                || (before > 0.0F && energy(player) <= 0.0F)) Energy26Net.sync(player);
    }
    /**
     * Stops cuts, combos, punches, uplift, extra powers, heat and hero power, then resets
     * PowerState and syncs it. It also drops flying and keeps only vertical velocity, capped so a
     * fall speed of −0.5 becomes −0.1 while 0.3 upward is kept.
     */
    private static void exhaust(ServerPlayer player, PowerState state) {
        exhaustionEvents++;
        Cut25Server.stop(player); Combo24Server.cancel(player); Punch24Server.cancel(player);
        Uplift37Server.cancel(player); ExtraPowers24.clear(player);
        PowerEvents.handleAction(player, PowerActionPacket.HEAT_STOP); HeroPower9.disable(player);
        if (state != null) {
            AdvancedPowers.cleanup(player, state); FlightPower8.disable(player, state);
            state.heating = false; state.wantsHeat = false; state.blastUntil = 0;
            try { SYNC.invoke(null, player, state); } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
        }
        player.m_150110_().f_35935_ = false;
        player.m_20256_(new Vec3(0.0, Math.max(-0.1, player.m_20184_().f_82480_), 0.0));
        player.m_6885_();
    }

    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target)
            Energy26Net.send(observer, target);
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        // Energy carries over to the new player, as MAX in unlimited mode. The lock survives only
        // if the new value is at most 20, and the ultimate flags are always reset.
        if (event.getEntity() instanceof ServerPlayer now && event.getOriginal() instanceof ServerPlayer original) {
            setEnergy(now, energy(original));
            now.getPersistentData().m_128379_(KEY_LOCK, original.getPersistentData().m_128471_(KEY_LOCK) && energy(now) <= LOCK_RELEASE);
            now.getPersistentData().m_128379_(KEY_ULTIMATE, false);
            now.getPersistentData().m_128379_(KEY_FREE_ULTIMATE, false);
        }
    }
    /**
     * Clearing the ultimate flags here stops a stale flag from locking flight after reconnecting.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().m_128379_(KEY_ULTIMATE, false);
            player.getPersistentData().m_128379_(KEY_FREE_ULTIMATE, false);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_(); LAST_POSITION.remove(id); STILL.remove(id);
        if (event.getEntity() instanceof ServerPlayer player) {
            player.getPersistentData().m_128379_(KEY_ULTIMATE, false);
            player.getPersistentData().m_128379_(KEY_FREE_ULTIMATE, false);
        }
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { LAST_POSITION.clear(); STILL.clear(); }
    public static PowerState state32(ServerPlayer player) { return state(player); }

    /**
     * Runs at lowest priority and delegates the whole tick to ComboCost32.energyTick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        ComboCost32.energyTick(event);
    }
}
