/*
 * Checks the forearm lasers by holding key.brivilia.xray with a zombie ahead. The lasers form
 * first without dealing damage, then cut until the key is released, and they are refused when only
 * the helmet is formed. Damage is read from the zombie's health, which starts at 20.
 */
package dev.brivilia.ironman43.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.ironman43.NanoDamage43;
import dev.brivilia.power.Energy26;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** G6: the forearm lasers (hold X): form, beam, release; refused without gauntlets. */
class ForearmLaserTest extends IronWeaponsCase {

    @Test
    void holdFormsTheLasersThenCutsUntilRelease() {
        suitUp();
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        // At 12 ticks the lasers are still forming, so the zombie must be untouched.
        in("hold key.brivilia.xray", "tick 12");
        assertEquals(20f, zombie.m_21223_(), 0.01f, "still forming");
        in("tick 30");
        assertTrue(zombie.m_21223_() < 20f - 10f, "the beams cut: " + zombie.m_21223_());
        assertEquals("ironman_laser", LaserServer43.lastKind);
        String log = log();
        assertTrue(log.contains("sound: brivilia:ironman43.laser_form") && log.contains("sound: brivilia:ironman43.laser_beam"), log);
        // Energy starts at 100. Allowing one unit of slack, it must have fallen by at least the
        // start cost less one.
        assertTrue(Energy26.energy(p()) < 100f - LaserConfig43.energyToStart() + 1f, "lighting costs energy");
        // Health is sampled only after 5 ticks, and it must then hold for 10 more.
        in("release key.brivilia.xray", "tick 5");
        float after = zombie.m_21223_();
        in("tick 10");
        assertEquals(after, zombie.m_21223_(), 0.01f, "released: no more cutting");
    }

    @Test
    void withoutGauntletsTheLasersAreRefused() {
        in("cmd ironman piece 0", "tick 70");                     // only the helmet
        log();
        // burstsStarted is static, so the check is that it stays at this snapshot rather than at
        // zero.
        long started = LaserServer43.burstsStarted;
        in("hold key.brivilia.xray", "tick 30", "release key.brivilia.xray", "tick 3");
        assertEquals(started, LaserServer43.burstsStarted);
        assertTrue(NanoDamage43.lastRefusal.startsWith("lasers"), NanoDamage43.lastRefusal);
        assertFalse(log().contains("laser_beam"));
    }
}
