/*
 * Drives the grab key through the GameCase command runner and checks the result on both sides. On
 * the client it reads the ability record's held entity id. On the server it checks the zombie's
 * distance, AI, gravity, position and health. Each test spawns its own zombie at a set distance in
 * front of a player standing at the origin and looking along +z, and removes that zombie at the
 * end so later tests start with no leftovers.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.client.ClientPowers;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P10: grab (J) holds a target at the hand; J again throws it. */
class GrabThrowTest extends GameCase {
    /**
     * Reads the client's copy of the grab state, so the tests see what was synced and not just
     * what the server holds; -1 means nothing is held, as the release checks below expect.
     */
    private static int held() {
        return ClientPowers.getAbilities(game.minecraft().f_91074_).grabbedEntityId();
    }

    @BeforeEach
    void suited() {
        // The suit persists on the shared player between tests, so it is put on only when missing;
        // tp and look then reset position and view so each zombie spawns straight ahead.
        if (!PowerEvents.hasSuit(game.serverPlayer())) in("cmd superman suit");
        in("tp 0.5 64 0.5", "look 0 0", "tick 5");
    }

    @Test
    void grabHoldsAtTheHandAndThrowHurts() {
        Mob zombie = (Mob) spawn("zombie 0.5 64 2.5");
        // Two ticks let the new zombie settle before the key press, and ten more give the hold
        // time to reach the client.
        in("tick 2", "press key.brivilia.grab", "tick 10");
        assertEquals(zombie.m_19879_(), held(), "the client shows the zombie held");
        assertTrue(zombie.m_20270_(game.serverPlayer()) < 2.0, "held at the hand: " + zombie);
        assertTrue(zombie.m_21525_() && zombie.m_20068_(), "held targets lose AI and gravity");
        // Twenty more ticks make 30 since the press, which shows the hold keeps the target at the
        // hand instead of dropping it.
        in("tick 20");
        assertTrue(zombie.m_20270_(game.serverPlayer()) < 2.0, "still held after 30 ticks");
        // Reading the log here clears what the grab produced, so the read after the throw holds
        // only the throw's entries.
        log();

        in("press key.brivilia.grab", "tick 10");
        // The zombie started at z 2.5, so passing z 6 means it flew more than 3.5 blocks along the
        // look.
        assertTrue(zombie.m_20189_() > 6.0, "thrown along the look: " + zombie);
        assertTrue(zombie.m_21223_() < 20.0F, "the launch hit hurts");
        in("tick 40");
        String log = log();
        // Health below 12, or a dead zombie, both pass, because a hard enough landing may kill it
        // outright.
        assertTrue(zombie.m_21223_() < 12.0F || !zombie.m_6084_(), "impact damage: " + zombie.m_21223_());
        assertTrue(log.contains("spawn FallingBlockEntity"), "impact debris");
        assertTrue(log.contains("brivilia:throwland45 to client Land"), "landing pose sent to the client");
        assertEquals(-1, held());
        zombie.m_146870_();
    }

    @Test
    void holdIsRenewedUntilTheTargetIsOutOfReach() {
        Mob zombie = (Mob) spawn("zombie 0.5 64 2.5");
        // 120 ticks is past the hold's first 100-tick span, so a matching id shows the hold was
        // renewed rather than left to run out.
        in("tick 2", "press key.brivilia.grab", "tick 120");
        assertEquals(zombie.m_19879_(), held(), "a valid hold is renewed past its first 100 ticks");
        // Moving the player 40 blocks along x leaves the zombie far past the 10-block reach, which
        // must end the hold within 5 ticks.
        in("tp 40.5 64 0.5", "tick 5");
        assertEquals(-1, held(), "released beyond 10 blocks");
        assertFalse(zombie.m_21525_(), "AI given back");
        assertFalse(zombie.m_20068_(), "gravity given back");
        assertEquals(20.0F, zombie.m_21223_(), "a released target is not hurt");
        zombie.m_146870_();
    }

    @Test
    void nothingInReachIsNotGrabbed() {
        // A zombie 12 blocks ahead is out of reach, so the press must grab nothing and leave its
        // AI untouched.
        Mob zombie = (Mob) spawn("zombie 0.5 64 12.5");
        in("tick 2", "press key.brivilia.grab", "tick 5");
        assertEquals(-1, held());
        assertFalse(zombie.m_21525_());
        zombie.m_146870_();
    }
}
