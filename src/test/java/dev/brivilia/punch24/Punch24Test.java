package dev.brivilia.punch24;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** K5: the charged punch (hold V) and jabs (tap V). */
class Punch24Test extends GameCase {
    private static LivingEntity zombieAhead(double z) {
        in("tp 0.5 64 0.5", "look 0 0");
        String out = in("spawn zombie 0.5 64 " + z);
        in("tick 2");
        return (LivingEntity) game.server().m_129783_().m_6815_(Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1)));
    }

    @Test
    void withoutTheSuitVDoesNothing() {
        LivingEntity zombie = zombieAhead(2.5);
        log();
        in("hold key.brivilia.punch", "tick 20", "release key.brivilia.punch", "tick 10");
        assertFalse(log().contains("brivilia:punch24 to client State"), "no charge without the suit");
        assertTrue(zombie.m_21223_() == zombie.m_21233_());
        zombie.m_146870_();
    }

    @Test
    void chargedPunchLaunchesAndJabsHit() {
        in("cmd superman suit", "tick 20");
        LivingEntity zombie = zombieAhead(3.5);
        in("hold key.brivilia.punch", "tick 40", "release key.brivilia.punch", "tick 6");
        assertTrue(zombie.m_20182_().m_82554_(game.serverPlayer().m_20182_()) > 8 || !zombie.m_6084_(),
                "the charged punch sends the victim flying");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "and hurts it");
        in("tick 60");
        LivingEntity second = zombieAhead(2.5);
        in("press key.brivilia.punch", "tick 8");
        assertTrue(second.m_21223_() < second.m_21233_(), "a tap jabs");
        assertTrue(second.m_20182_().m_82554_(game.serverPlayer().m_20182_()) < 5, "without launching");
    }
}
