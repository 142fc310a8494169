/*
 * Turns the Cold key on the client into START and STOP network actions. tick() runs each client
 * tick: while the key counts as pressed it sends START on the press and again every HEARTBEAT
 * ticks, and sends STOP once on release. World and player are remembered so a change of either
 * clears the held state first. filterState hides cold ticks from the local player's ability state
 * whenever the key would not be allowed.
 */
package dev.brivilia.client;

import dev.brivilia.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** Client-side input edges for Cold. */
public final class ColdInput7 {
    public static final int START = 3;
    public static final int STOP = 13;
    public static final int HEARTBEAT = 5;

    private static boolean held;
    private static int nextHeartbeat;
    private static Object world;
    private static Object owner;

    private ColdInput7() {
    }

    public static void reset() {
        held = false;
        nextHeartbeat = 0;
        world = null;
        owner = null;
    }

    /**
     * START is dropped here, so it is sent only through tick() and its heartbeat timing.
     */
    public static void sendLegacyAction(int action) {
        if (action != START) {
            ModNetwork.sendAction(action);
        }
    }

    /**
     * Needs a world and player, f_91080_ null, m_91104_ false, a suited, alive player passing the
     * three other checks, and COLD reporting m_90857_ while HEAT and BREATH do not.
     */
    public static boolean coldKeyAllowed() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91074_ != null
                && mc.f_91080_ == null && !mc.m_91104_()
                && ClientPowers.suited(mc.f_91074_)
                && mc.f_91074_.m_6084_() && !mc.f_91074_.m_5833_()
                && !mc.f_91074_.m_5803_() && !mc.f_91074_.m_20159_()
                && ClientEvents.COLD.m_90857_()
                && !ClientEvents.HEAT.m_90857_()
                && !ClientEvents.BREATH.m_90857_();
    }

    public static void tick(boolean pressed) {
        Minecraft mc = Minecraft.m_91087_();
        if (world != mc.f_91073_ || owner != mc.f_91074_) {
            reset();
            world = mc.f_91073_;
            owner = mc.f_91074_;
        }
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        boolean pressing = pressed && coldKeyAllowed()
                && ClientPowers.getAbilities(mc.f_91074_).ultimatePhase() == 0;
        int now = mc.f_91074_.f_19797_;
        // Sends on the press edge, when the heartbeat is due, or when the tick counter went
        // backward; pressed at tick 100 sends then and at 105, 110 and onward.
        if (pressing && (!held || now >= nextHeartbeat || now < nextHeartbeat - HEARTBEAT)) {
            ModNetwork.sendAction(START);
            nextHeartbeat = now + HEARTBEAT;
        }
        if (!pressing && held) {
            ModNetwork.sendAction(STOP);
        }
        held = pressing;
        if (!pressing) {
            nextHeartbeat = 0;
        }
    }

    public static ClientPowers.AbilityState filterState(ClientPowers.AbilityState state,
            Player player) {
        // Returns the state unchanged unless it is the local player's, cold ticks are positive and
        // the key is not allowed; otherwise rebuilds it with 0 as the first constructor argument
        // and every other value taken from state.
        if (player != Minecraft.m_91087_().f_91074_ || state.coldTicks() <= 0 || coldKeyAllowed()) {
            return state;
        }
        return new ClientPowers.AbilityState(0, state.superBreathTicks(), state.xray(),
                state.grabbedEntityId(), state.ultimatePhase(), state.ultimateTicks(),
                state.coldCooldown(), state.breathCooldown(), state.punchCooldown(),
                state.clapCooldown(), state.grabCooldown(), state.ultimateCooldown(),
                state.blastTicks(), state.blastCooldown(), state.punchTicks(),
                state.clapTicks(), state.throwTicks(), state.receivedAt());
    }
}
