/*
 * The tests are ordered with @Order because the first needs the player without the suit and the
 * second puts the suit on and leaves it; run the other way round, the first would fail. Each test
 * gets its target from zombieAhead, which resets the player to the origin facing +z and spawns a
 * zombie at the given distance.
 */
package dev.brivilia.punch24;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** K5: the charged punch (hold V) and jabs (tap V). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Punch24Test extends GameCase {
    private static LivingEntity zombieAhead(double z) {
        // The reset runs before the spawn so the zombie's distance is measured from a fixed point.
        in("tp 0.5 64 0.5", "look 0 0");
        LivingEntity zombie = (LivingEntity) spawn("zombie 0.5 64 " + z);
        in("tick 2");
        return zombie;
    }

    @Test
    @Order(1)
    void withoutTheSuitVDoesNothing() {
        LivingEntity zombie = zombieAhead(2.5);
        log();
        in("hold key.brivilia.punch", "tick 20", "release key.brivilia.punch", "tick 10");
        assertFalse(log().contains("brivilia:punch24 to client State"), "no charge without the suit");
        // Full health equals max health only when no hit landed.
        assertTrue(zombie.m_21223_() == zombie.m_21233_());
        zombie.m_146870_();
    }

    /** The charged punch (hold V) is P8's test in SupermanPowersTest. */
    @Test
    @Order(2)
    void tapJabsWithoutLaunching() {
        in("cmd superman suit", "tick 20");
        LivingEntity zombie = zombieAhead(2.5);
        in("press key.brivilia.punch", "tick 8");
        // The jab is measured as max minus current health, so the check holds whatever max health
        // the zombie has.
        assertEquals(10.0F, zombie.m_21233_() - zombie.m_21223_(), 1e-4F, "a tap jabs for the PvE 10");
        // A zombie still within 5 blocks of the player was hit but not launched, unlike with a
        // charged punch.
        assertTrue(zombie.m_20182_().m_82554_(game.serverPlayer().m_20182_()) < 5, "without launching");
    }
}
