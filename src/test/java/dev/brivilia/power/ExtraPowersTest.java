/*
 * Exercises two toggle powers on one persistent player in a fixed order: both toggles refused
 * without the suit, slow time with its client sync, then super run. State carries between tests:
 * test 2 puts the suit on and leaves slow time off, and test 3 starts from there. Server state is
 * read through ExtraPowers24 and TimeSlow38, and client state through TimeSlowClient38 and the
 * client player's speed attribute.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.client.TimeSlowClient38;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Slow time (Z) and super run (N). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExtraPowersTest extends GameCase {
    private static ServerPlayer player() {
        return game.serverPlayer();
    }

    @Test
    @Order(1)
    void togglesNeedTheSuit() {
        in("press key.brivilia.slowtime", "press key.brivilia.superrun", "tick 5");
        assertFalse(ExtraPowers24.slow(player()));
        assertFalse(ExtraPowers24.running(player()));
        // The log check shows that the client never sent a toggle, not only that the server
        // ignored one.
        assertFalse(log().contains("extra24 to server Toggle"), "no toggle is sent without the suit");
    }

    @Test
    @Order(2)
    void slowTimeSlowsMobsAndReachesTheClient() {
        in("cmd superman suit");
        Entity zombie = spawn("zombie 0.5 64 12");
        // Five ticks let the zombie start walking before its baseline z is read.
        in("tick 5");
        double before = zombie.m_20189_();
        in("press key.brivilia.slowtime", "tick 40");
        assertTrue(ExtraPowers24.slow(player()));
        // unslowed, a zombie walks about 4.5 blocks in 40 ticks
        assertTrue(before - zombie.m_20189_() < 1.0, "zombie walked " + (before - zombie.m_20189_()));
        // the suited caster keeps full speed
        assertFalse(TimeSlow38.playerSlowed(player()));
        // No modifier under TimeSlow38.MOVE_ID means the caster's speed attribute is untouched.
        assertNull(player().m_21051_(Attributes.f_22279_).m_22111_(TimeSlow38.MOVE_ID));
        assertTrue(TimeSlowClient38.packets > 0);
        assertEquals(0.1F, TimeSlowClient38.factor, 1.0E-4F);
        assertTrue(TimeSlowClient38.cameraInZone(game.minecraft().f_91074_.m_20182_()));

        // A second press toggles slow time off.
        in("press key.brivilia.slowtime", "tick 3");
        assertFalse(ExtraPowers24.slow(player()));
        assertFalse(TimeSlowClient38.cameraInZone(game.minecraft().f_91074_.m_20182_()), "the clear packet empties the zones");
        double released = zombie.m_20189_();
        in("tick 20");
        // More than 1.5 blocks in 20 ticks shows the zombie is back to its usual pace.
        assertTrue(released - zombie.m_20189_() > 1.5, "zombie walked " + (released - zombie.m_20189_()));
    }

    @Test
    @Order(3)
    void superRunBoostsFootSpeedButNotFlight() {
        // Yaw 180 faces negative z, so walking forward lowers z, which the distance check relies
        // on.
        in("tp 0.5 64 0.5", "look 180 0", "tick 3", "press key.brivilia.superrun", "tick 3");
        AttributeModifier run = player().m_21051_(Attributes.f_22279_).m_22111_(ExtraPowers24.SPEED_ID);
        assertNotNull(run);
        // A MULTIPLY_TOTAL amount of 3.0 scales the final speed by 1 + 3, four times the base.
        assertEquals(3.0, run.m_22218_(), 1.0E-9);
        assertEquals(AttributeModifier.Operation.MULTIPLY_TOTAL, run.m_22217_());
        assertNotNull(game.minecraft().f_91074_.m_21051_(Attributes.f_22279_).m_22111_(ExtraPowers24.SPEED_ID),
                "the client player moves with the boost");
        in("hold key.forward", "tick 20", "release key.forward", "tick 5");
        // a suited walk covers about 4.3 blocks in 20 ticks
        assertTrue(player().m_20189_() < -15.0, "ran to z " + player().m_20189_());

        in("press key.brivilia.flight", "tick 5");
        assertTrue(player().m_150110_().f_35935_);
        assertNull(player().m_21051_(Attributes.f_22279_).m_22111_(ExtraPowers24.SPEED_ID), "no run boost in flight");
        // The second flight press turns flight off, and after 20 ticks on foot the modifier must
        // be back.
        in("press key.brivilia.flight", "tick 20");
        assertNotNull(player().m_21051_(Attributes.f_22279_).m_22111_(ExtraPowers24.SPEED_ID), "back on foot, the boost returns");
    }
}
