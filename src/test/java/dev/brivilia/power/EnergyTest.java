/*
 * Checks the energy bar on one player whose state carries from test to test, so @Order fixes the
 * sequence: drain and regen, solar charge high up, rain, exhaustion, then the unlimited setting.
 * Server values come from Energy26 and the HUD value from Energy26Client on the client player, and
 * some tests compare the two. Each test relies on what the previous one left: test 3 starts in
 * flight from test 2, and test 4 drains from whatever energy test 3 left.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.config37.Config37;
import dev.brivilia.energy26.Energy26Client;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The energy bar: drain, regen, solar charge, exhaustion, HUD sync, unlimited mode. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnergyTest extends GameCase {
    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    private static float energy() {
        return Energy26.storedEnergy(player());
    }

    private static float shown() {
        return Energy26Client.displayedEnergy(game.minecraft().f_91074_);
    }

    @Test
    @Order(1)
    void attackingDrainsAndIdleRegenerates() {
        in("cmd superman suit", "tick 5");
        assertEquals(100F, energy());
        in("hold key.brivilia.heat", "tick 100");
        // 5 per second while the beam burns
        assertEquals(75.5F, energy(), 1.0F);
        assertEquals(energy(), shown(), 1.5F, "the HUD follows the server");
        in("release key.brivilia.heat", "tick 5");
        // The 5 ticks after release let the drain stop before the idle baseline is taken.
        float idle = energy();
        in("tick 40");
        // 2.5 per second at rest
        assertEquals(idle + 5F, energy(), 0.3F);
    }

    @Test
    @Order(2)
    void sunlightHighUpChargesFast() {
        // Turns flight on, rises to y 260 and waits 20 ticks before checking that charging
        // started.
        in("press key.brivilia.flight", "tick 5", "tp 0.5 260 0.5", "tick 20");
        assertTrue(Energy26.absorbing(player()));
        assertTrue(game.minecraft().f_91074_.getPersistentData().m_128471_("sr_solar26"), "the client knows it charges");
        float start = energy();
        in("tick 10");
        // 10 per second in the sun
        assertEquals(Math.min(100F, start + 5F), energy(), 0.05F);
        in("tp 0.5 70 0.5", "tick 5");
        assertFalse(Energy26.absorbing(player()));
    }

    @Test
    @Order(3)
    void rainStopsSolarCharging() {
        // Burning for 20 ticks first leaves the bar below full, so a missing charge would show.
        in("hold key.brivilia.heat", "tick 20", "release key.brivilia.heat", "cmd weather rain", "tp 0.5 260 0.5", "tick 30");
        float start = energy();
        assertTrue(start < 100F, "below full");
        assertFalse(Energy26.absorbing(player()), "no solar charge in the rain");
        in("cmd weather clear", "tick 30");
        assertTrue(Energy26.absorbing(player()), "charging again once the rain has passed");
        in("tp 0.5 70 0.5", "tick 5");
    }

    @Test
    @Order(4)
    void exhaustionStopsTheBeamButKeepsFlight() {
        in("hold key.brivilia.heat");
        int before = Energy26.exhaustionEvents;
        // Waits at most 500 ticks for the exhaustion counter to move.
        for (int i = 0; i < 500 && Energy26.exhaustionEvents == before; i++) in("tick");
        assertEquals(before + 1, Energy26.exhaustionEvents, "energy ran out");
        assertEquals(0F, energy());
        PowerState state = Energy26.state32(player());
        assertFalse(state.heating || state.wantsHeat, "the beam is stopped");
        assertTrue(player().m_150110_().f_35935_, "free movement: flight stays");
        // Releasing the key and pressing flight again leaves the player on foot for the next test.
        in("release key.brivilia.heat", "tick 5", "press key.brivilia.flight", "tick 20");
    }

    @Test
    @Order(5)
    void unlimitedWhenEnergyUseIsOff() {
        in("screen config");
        // The click at 100 50 returns screen text that must show the option as OFF; the click at
        // 200 220 comes before the config is read.
        assertTrue(in("gui 100 50").contains("Powers use energy: OFF"));
        in("gui 200 220");
        assertFalse(Config37.consumeEnergy());
        in("tick 10", "hold key.brivilia.heat", "tick 40");
        assertEquals(100F, Energy26.energy(player()));
        assertTrue(Energy26Client.unlimited(game.minecraft().f_91074_));
        assertEquals(100F, shown());
        assertTrue(in("screen hud").contains("#FF1B3FA8"), "the HUD draws the infinity sign");
        // The same two clicks turn energy use back on, which the final assertion confirms.
        in("release key.brivilia.heat", "tick 5", "screen config", "gui 100 50", "gui 200 220");
        assertTrue(Config37.consumeEnergy());
    }
}
