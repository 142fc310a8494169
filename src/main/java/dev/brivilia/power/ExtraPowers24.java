/*
 * Tracks per-player slow and run toggles on the server in a map keyed by player UUID, holding an
 * entry only while at least one mode is on. toggle flips one mode, adds or removes a running speed
 * modifier, pushes both flags to the client through ExtraNetwork24, and drops the entry once both
 * modes are off. Each END-phase player tick re-applies the modifier and resends the flags every 10
 * ticks, or clears everything if the player fails usable. Logout, death, dimension change and
 * clone events clear the player, start-tracking tells a new viewer the target's modes, and server
 * stop wipes the map and both counters.
 */
package dev.brivilia.power;

import dev.brivilia.network.ExtraNetwork24;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-side slow and run modes for suited players. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class ExtraPowers24 {

    /**
     * Fixed modifier UUID, so updateSpeed can look up and remove exactly the modifier it added.
     */
    public static final UUID SPEED_ID = UUID.fromString("7dadf3e1-9ef4-46eb-91b4-1fd4d8242401");
    /** Server counters, reset when the server stops. */
    public static int lastServerSkipped;
    public static long totalServerSkipped;
    /**
     * An absent entry means both modes are off; toggle and clear remove entries, so the map holds
     * only players with an active mode.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        boolean slow;
        boolean run;
    }

    private ExtraPowers24() {}

    public static boolean slow(Player player) {
        // A player with no entry reads as not slow, and running below reads as false the same way.
        State state = STATES.get(player.m_20148_());
        return state != null && state.slow;
    }

    public static boolean running(Player player) {
        State state = STATES.get(player.m_20148_());
        return state != null && state.run;
    }

    static boolean usable(ServerPlayer player) {
        return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && PowerEvents.hasSuit(player);
    }

    /** Toggles one server-authoritative mode (0 slow, 1 run). */
    public static void toggle(ServerPlayer player, int what) {
        // Energy26 gets the first veto, before the mode code and the player are even checked.
        if (Energy26.blockToggle(player, what)) {
            return;
        }
        // && binds tighter than ||, so this returns for any code other than 0 or 1, and for an
        // unusable player.
        if (what != 0 && what != 1 || !usable(player)) {
            return;
        }
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
        if (what == 0) {
            state.slow = !state.slow;
        } else {
            state.run = !state.run;
        }
        // The speed modifier follows only the run flag; the slow flag changes only what sync
        // sends.
        updateSpeed(player, state.run);
        sync(player);
        // The entry is removed only after sync, so the client has already been sent false for both
        // modes.
        if (!state.slow && !state.run) {
            STATES.remove(player.m_20148_());
        }
    }

    private static void updateSpeed(ServerPlayer player, boolean running) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) {
            return;
        }
        // Running only counts while the m_150110_().f_35935_ flag is false; with that flag set,
        // any modifier already applied is removed.
        boolean desired = running && !player.m_150110_().f_35935_;
        // The lookup keeps the modifier from being added twice, since adding a modifier whose UUID
        // is already present throws.
        if (desired && speed.m_22111_(SPEED_ID) == null) {
            // MULTIPLY_TOTAL scales the final value by 1 + 3.0, so a base speed of 0.1 becomes
            // 0.4.
            speed.m_22118_(new AttributeModifier(SPEED_ID, "Superman 2025 super running", 3.0D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } else if (!desired && speed.m_22111_(SPEED_ID) != null) {
            speed.m_22120_(SPEED_ID);
        }
    }

    private static void sync(ServerPlayer player) {
        ExtraNetwork24.sync(player, slow(player), running(player));
    }

    /**
     * The modifier is always removed, but a packet goes out only if an entry existed, so a player
     * who stays unusable is not resent false flags every tick.
     */
    public static void clear(ServerPlayer player) {
        State removed = STATES.remove(player.m_20148_());
        updateSpeed(player, false);
        if (removed != null) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a ServerPlayer passes, so each server player is handled once per
        // tick and client-side players are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player.m_20148_());
        if (!usable(player)) {
            clear(player);
            return;
        }
        if (state != null) {
            updateSpeed(player, state.run);
            // With f_19797_ advancing by one per tick, the flags are resent every 10 ticks while a
            // mode is on.
            if (player.f_19797_ % 10 == 0) {
                sync(player);
            }
        } else {
            // Removes any modifier left behind for a player who has no active mode.
            updateSpeed(player, false);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer target) {
            // Sends the target's current modes to the viewer only, so a player who starts tracking
            // someone mid-toggle still sees the right state.
            ExtraNetwork24.sendTo(viewer, target, slow(target), running(target));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Modes are not kept across server restarts.
        STATES.clear();
        lastServerSkipped = 0;
        totalServerSkipped = 0L;
    }
}
