/*
 * Drives the game through typed commands and checks the solar features in two ordered tests. The
 * first puts on the suit, presses the flight key and moves the player high up so the aura charges,
 * then reads client aura state and static effect counters. The second runs after it because of
 * @Order and never puts on the suit itself, so it depends on the state the first test leaves. It
 * casts the ultimate, checks the charge and roar sounds and the blast effects, then waits for the
 * flight lock to lift and checks that flight comes back.
 */
package dev.brivilia.ultimate26;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import dev.brivilia.solar26.Solar26Client;
import dev.brivilia.solar26.SolarAbsorbFx;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Solar aura and absorb effects; the ultimate: cast, nuke, client effects, flight lock. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SolarUltimateTest extends GameCase {
    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    @Test
    @Order(1)
    void solarAuraGrowsWhileAbsorbing() {
        // The 60 ticks at height 260 give the aura time to charge before any check runs.
        in("cmd superman suit", "tick 5", "press key.togglePerspective", "press key.brivilia.flight", "tick 5", "tp 0.5 260 0.5", "tick 60");
        assertTrue(log().contains("solar_aura39 to client Aura"));
        // The aura must pass 0.2 when read at a partial tick of 1.
        assertTrue(Solar26Client.auraLevel(game.minecraft().f_91074_, 1F) > 0.2F, "the client aura grows");
        assertTrue(SolarAbsorbFx.activeHums > 0, "the charge hum plays");
        assertTrue(SolarAbsorbFx.auraHeroFrames > 0 && SolarAbsorbFx.lastHeroVertices > 0, "the gold shell is drawn on the hero");
        assertTrue(Solar26Client.solarPoseFrames > 0, "the absorb pose runs");
    }

    @Test
    @Order(2)
    void ultimateCastsDetonatesAndLocksFlight() {
        in("press key.brivilia.flight", "tp 0.5 64 0.5", "tick 20", "press key.togglePerspective");
        // Its result is discarded, so the sound checks below only look at log output read after
        // the ultimate key is pressed.
        log();
        in("press key.brivilia.ultimate", "tick 50");
        // The counters are static and compared with exactly 1, which holds only because the first
        // test never presses the ultimate key.
        assertEquals(1, Ultimate26.castCount);
        assertEquals(1, Ultimate26Client.receivedStarts, "the cast session starts on the client");
        assertTrue(log().contains("sound: brivilia:solar_charge"));
        // The roar and blast are checked 75 ticks after the charge check, 125 ticks after the cast
        // in all.
        in("tick 75");
        assertTrue(log().contains("sound: brivilia:solar_roar"));
        assertEquals(1, NukeFxClient.blastsReceived);
        assertTrue(NukeFxClient.flashFrames > 0 && NukeFxClient.boomSounds > 0 && NukeFxClient.shakeFrames > 0);

        assertTrue(player().getPersistentData().m_128471_("sr_flight26_locked"));
        in("press key.brivilia.flight", "tick 5");
        // The flag read here must be false while the lock is set, even though the flight key was
        // just pressed.
        assertFalse(player().m_150110_().f_35935_, "no flight while locked");
        // Ticks one at a time and stops as soon as the lock clears, for at most 200 ticks; if the
        // lock never clears, the loop just ends and the checks below fail.
        for (int i = 0; i < 200 && Energy26.flightLocked(player()); i++) in("tick");
        assertTrue(Energy26.energy(player()) > 20F);
        in("press key.brivilia.flight", "tick 5");
        assertTrue(player().m_150110_().f_35935_, "flight returns above 20 energy");
    }
}
