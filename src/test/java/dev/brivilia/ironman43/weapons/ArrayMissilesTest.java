/*
 * Tests the back array and the micro-missiles. Tapping key.brivilia.clap forms or stows the array,
 * and holding key.brivilia.heat while it is out fires a barrage. On key.brivilia.ultimate, a tap
 * fires the back salvo, and a second tap during the cooldown is refused with a ready-in message.
 * Holding it opens MissilesWheel43, where a click picks the shoulder pod for the next tap. Both
 * tests judge results by static counters, the zombie's life and the log.
 */
package dev.brivilia.ironman43.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.power.Energy26;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** W9-W10: the back array (tap H) with its barrage (hold R), and the micro-missiles (U, hold U for the wheel). */
class ArrayMissilesTest extends IronWeaponsCase {

    @Test
    void backArrayBarrageBurnsDownATarget() {
        suitUp();
        in("press key.brivilia.clap", "tick 30");
        assertTrue(IronManWeapons43.arrayOut(p()), "tap H forms the back array");
        assertTrue(log().contains("sound: brivilia:ironman43w.array_deploy"));
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        long pulses = WeaponsServer43.pulses;
        // With the array out, holding the heat key fires the barrage rather than the repulsor, and
        // lastKind names it.
        in("hold key.brivilia.heat", "tick 40", "release key.brivilia.heat", "tick 10");
        assertTrue(WeaponsServer43.pulses > pulses, "the barrage pulsed");
        assertFalse(zombie.m_6084_(), "and burnt the zombie down");
        assertEquals("repulsor-array", WeaponsServer43.lastKind);
        assertTrue(log().contains("sound: brivilia:ironman43w.barrage_charge"));
        in("press key.brivilia.clap", "tick 30");
        assertFalse(IronManWeapons43.arrayOut(p()), "tap H again stows it");
        assertTrue(log().contains("sound: brivilia:ironman43w.array_retract"));
    }

    @Test
    void missilesFireOnTapPickOnHoldAndCoolDown() {
        suitUp();
        LivingEntity zombie = mob("zombie 0.5 64 10.5");
        // Sixty ticks let the salvo fly and explode, so the log must hold both the Salvo and the
        // Boom packets.
        in("tick 2", "press key.brivilia.ultimate", "tick 60");
        String salvo = log();
        assertTrue(salvo.contains("packet: brivilia:ironman43_missiles to client Salvo")
                && salvo.contains("packet: brivilia:ironman43_missiles to client Boom"), salvo);
        assertFalse(zombie.m_6084_(), "the back salvo kills the zombie");
        assertTrue(Energy26.energy(p()) < 100f, "the salvo costs energy");

        in("press key.brivilia.ultimate", "tick 3");              // the back launcher is cooling down
        assertTrue(log().contains("message: [action bar] Missiles ready in"));

        // Eight ticks of holding open the wheel. The click at 258 120 then picks the sector that
        // the action bar names Shoulders.
        in("hold key.brivilia.ultimate", "tick 8");
        assertTrue(in("screen").contains("MissilesWheel43"), "holding U opens the launcher wheel");
        in("gui 258 120", "release key.brivilia.ultimate", "tick 3");
        assertTrue(log().contains("message: [action bar] Missiles: Shoulders"));
        // The snapshot is taken so that the next tap counts against the shoulder pod.
        long shoulder = MissilesServer43.shoulderSalvos;
        in("press key.brivilia.ultimate", "tick 20");
        assertEquals(shoulder + 1, MissilesServer43.shoulderSalvos, "a tap fires the picked shoulder pod");
    }
}
