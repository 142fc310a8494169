/*
 * Brackets Energy26 handling: before records the ExtraPowers24 slow and run modes and
 * PowerState.xray in a weak map keyed by player, and after takes that record out and, if the
 * player is alive, suited and not in an ultimate, turns back on any mode that went off and writes
 * the x-ray flag back before syncing. The two calls must be paired; after without a prior before
 * does nothing.
 */
package dev.brivilia.power;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Saves the slow, run and x-ray modes before Energy26 handling and restores them afterwards. */
public final class FreeEnergy33 {

    private record Modes(boolean slow, boolean run, boolean xray) {}

    private static final Map<ServerPlayer, Modes> SAVED = new WeakHashMap<>();

    private FreeEnergy33() {}

    public static void before(ServerPlayer player, PowerState state) {
        SAVED.put(player, new Modes(ExtraPowers24.slow(player), ExtraPowers24.running(player),
                state != null && state.xray));
    }

    public static void after(ServerPlayer player, PowerState state) {
        Modes modes = SAVED.remove(player);
        // The record is removed before these checks, so an early return still discards it and it
        // cannot leak into a later after call.
        if (modes == null || !player.m_6084_() || !PowerEvents.hasSuit(player)
                || Energy26.ultimateActive(player)) {
            return;
        }
        // Only switches modes back on; a mode that is on now is left on even if it was off before.
        // toggle can still refuse through Energy26.blockToggle or its own usability check.
        if (modes.slow && !ExtraPowers24.slow(player)) {
            ExtraPowers24.toggle(player, 0);
        }
        if (modes.run && !ExtraPowers24.running(player)) {
            ExtraPowers24.toggle(player, 1);
        }
        if (state != null) {
            state.xray = modes.xray;
            PowerEvents.sync(player, state);
        }
    }
}
