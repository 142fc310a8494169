/*
 * Runs a sonic flight boost as a lease: PowerState.sonicBoostUntil holds the f_19797_ value at
 * which the boost lapses, and a weak map keyed by player holds a gear from 0 to 3. sonicStart
 * raises the gear on a fresh press while flying and opens a LEASE_TICKS lease; filterAction
 * consumes the HEARTBEAT, STOP and EYES codes and passes others through; flightSpeed swaps in the
 * SonicTuning12 speed while the lease lasts and resets otherwise. Every path ends in publish,
 * which sends gear and eye glow through FxNetwork8, throttled unless told to send now.
 */
package dev.brivilia.power;

import dev.brivilia.common.SonicTuning12;
import dev.brivilia.network.FxNetwork8;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Shared authoritative flight gear. */
public final class FlightPower8 {

    public static final float CRUISE = 0.065F;
    public static final float BOOST = 0.13F;
    public static final float SONIC = 0.26F;
    /**
     * Action codes that filterAction consumes and reports back as -1.
     */
    public static final int HEARTBEAT = 14;
    public static final int STOP = 15;
    public static final int EYES = 16;
    /**
     * A lease lapses this many ticks after the last press or heartbeat.
     */
    public static final int LEASE_TICKS = 16;

    /**
     * Weak keys let an entry go once its player object is no longer referenced elsewhere.
     */
    private static final WeakHashMap<ServerPlayer, Integer> GEARS = new WeakHashMap<>();

    public static int gear(ServerPlayer player) {
        return GEARS.getOrDefault(player, 0);
    }

    private static void reset(ServerPlayer player) {
        GEARS.remove(player);
    }

    private FlightPower8() {}

    public static boolean usable(ServerPlayer player) {
        // The final test requires f_36096_ to be the same object as f_36095_.
        return player.m_6084_() && !player.m_5833_() && !player.m_5803_() && !player.m_20159_()
                && PowerEvents.hasSuit(player) && player.f_36096_ == player.f_36095_;
    }

    private static boolean flying(ServerPlayer player, PowerState state) {
        return usable(player) && state.powered && player.m_150110_().f_35935_
                && !player.m_20096_() && state.ultimateStart < 0;
    }

    public static boolean sonicStart(boolean fresh, ServerPlayer player, PowerState state) {
        if (fresh && flying(player, state)) {
            // Each fresh press within a live lease climbs one gear, capped at 3; a lapsed lease
            // restarts at 1. Example: gear 2 live becomes 3, pressed again it stays 3, and after
            // the lease lapses the next press gives 1.
            int current = state.sonicBoostUntil > player.f_19797_ ? gear(player) : 0;
            GEARS.put(player, Math.min(3, current + 1));
            state.sonicBoostUntil = player.f_19797_ + LEASE_TICKS;
            player.m_6858_(true);
            setSpeed(player, SonicTuning12.speed(gear(player)));
            publish(player, state, true);
            return true;
        }
        // A non-fresh call only ends the boost if the player is no longer flying; otherwise the
        // lease and gear stay as they are.
        if (!flying(player, state)) {
            state.sonicBoostUntil = 0;
            reset(player);
        }
        publish(player, state, true);
        return false;
    }

    public static int filterAction(ServerPlayer player, int action,
                                   Map<UUID, PowerState> states) {
        PowerState state = states.get(player.m_20148_());
        if (action == HEARTBEAT) {
            // A heartbeat only extends a lease that is still live; a lapsed one is not revived.
            if (state != null && state.sonicBoostUntil > player.f_19797_ && flying(player, state)) {
                state.sonicBoostUntil = player.f_19797_ + LEASE_TICKS;
            }
            return -1;
        }
        if (action == STOP) {
            if (state != null) {
                state.sonicBoostUntil = 0;
                reset(player);
                // Restores base flight speed only while powered and no ultimate is running.
                if (usable(player) && state.powered && state.ultimateStart < 0) {
                    setSpeed(player, base(player));
                }
                publish(player, state, true);
            }
            return -1;
        }
        if (action == EYES) {
            if (state != null && state.powered && usable(player)) {
                state.eyeGlow8 = !state.eyeGlow8;
                publish(player, state, true);
            }
            return -1;
        }
        // Codes 0 and 9 end the boost but are still returned, so the caller handles them as usual.
        if (state != null && (action == 0 || action == 9)) {
            state.sonicBoostUntil = 0;
            reset(player);
            publish(player, state, true);
        }
        return action;
    }

    public static float flightSpeed(float speed, PowerState state, ServerPlayer player) {
        // Any call that finds the boost not applicable ends it for good, since the lease and gear
        // are reset.
        boolean boosting = flying(player, state) && state.sonicBoostUntil > player.f_19797_;
        if (!boosting) {
            state.sonicBoostUntil = 0;
            reset(player);
        }
        if (!usable(player)) {
            state.eyeGlow8 = false;
        }
        if (boosting) {
            player.m_6858_(true);
        }
        publish(player, state, false);
        // max(1, …) means a live lease with no gear entry still gets gear 1 speed.
        return boosting ? SonicTuning12.speed(Math.max(1, gear(player))) : speed;
    }

    public static void disable(ServerPlayer player, PowerState state) {
        state.sonicBoostUntil = 0;
        reset(player);
        state.eyeGlow8 = false;
        publish(player, state, true);
    }

    static float base(ServerPlayer player) {
        // BOOST needs both the m_150110_().f_35935_ flag and m_20142_; otherwise CRUISE.
        return player.m_150110_().f_35935_ && player.m_20142_() ? BOOST : CRUISE;
    }

    private static void setSpeed(ServerPlayer player, float value) {
        // The tolerance skips re-setting and re-sending when the speed already matches to within
        // 0.0001.
        if (Math.abs(player.m_150110_().m_35942_() - value) > 1.0E-4F) {
            player.m_150110_().m_35943_(value);
            player.m_6885_();
        }
    }

    private static void publish(ServerPlayer player, PowerState state, boolean immediate) {
        boolean boosting = state.sonicBoostUntil > player.f_19797_;
        // Skips the send only when not immediate, something has been sent before, neither the
        // boost nor the eye state changed, and fewer than 10 ticks have passed since the last
        // send.
        if (!immediate && state.fxSynced8 && state.sonicSent8 == boosting
                && state.eyeSent8 == state.eyeGlow8 && player.f_19797_ < state.nextFxSync8) {
            return;
        }
        FxNetwork8.sync(player, boosting ? Math.max(1, gear(player)) : 0, state.eyeGlow8);
        state.fxSynced8 = true;
        state.sonicSent8 = boosting;
        state.eyeSent8 = state.eyeGlow8;
        state.nextFxSync8 = player.f_19797_ + 10;
    }
}
