/*
 * Checks the titan combo on key.brivilia.combo. With no mob present, the server answers Deny and
 * an action bar says No target. With a zombie present, a session starts that holds the target
 * without gravity, plays scripted blows and kills at the last one. A cooldown then refuses a new
 * start. The second test turns the suit off partway through and checks that the target gets
 * gravity and AI back, with no sr_titan43 tag left behind.
 */
package dev.brivilia.ironman43.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import net.minecraft.world.entity.Mob;
import dev.brivilia.power.Energy26;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** W6: the titan combo (M): refused with no target, a 185-tick scripted combo on one target, a cooldown; suit off ends it. */
class TitanComboTest extends IronWeaponsCase {

    @Test
    void comboPlaysItsScriptOnTheTargetThenCoolsDown() {
        suitUp();
        in("press key.brivilia.combo", "tick 3");
        String none = log();
        assertTrue(none.contains("packet: brivilia:ironman43_titan to client Deny")
                && none.contains("message: [action bar] No target"), none);

        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        // The press comes two ticks after the spawn, and the log must show both the Ask to the
        // server and the Session to the client.
        in("tick 2", "press key.brivilia.combo", "tick 3");
        String start = log();
        assertTrue(start.contains("packet: brivilia:ironman43_titan to server Ask")
                && start.contains("packet: brivilia:ironman43_titan to client Session"), start);
        assertTrue(zombie.m_20068_(), "the target hangs without gravity during the combo");
        // Forty ticks after the start, the script has passed t30, yet the zombie must still be
        // alive.
        in("tick 40");                                           // t30: the missile salvo
        assertTrue(log().contains("sound: brivilia:ironman43w.missile_shoot"));
        assertTrue(zombie.m_6084_(), "held alive until the last blow");
        // Forty plus 150 ticks take the session past the t168 blow named in the message.
        in("tick 150");
        assertFalse(zombie.m_6084_(), "the last blow at t168 kills");
        String end = log();
        assertTrue(end.contains("sound: brivilia:ironman43w.ram_hit") && end.contains("KILLED"), end);
        assertTrue(Energy26.energy(p()) < 100f, "the combo costs energy");

        // A fresh zombie rules out No target as the reason, so the refusal seen must be the
        // cooldown.
        mob("zombie 0.5 64 8.5");
        in("tick 2", "press key.brivilia.combo", "tick 3");
        assertTrue(log().contains("Titan combo ready in"), "cooling down");
    }

    @Test
    void suitOffEndsTheComboAndFreesTheTarget() {
        suitUp();
        in("tick 300");                                          // past any earlier combo's cooldown
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        in("tick 2", "press key.brivilia.combo", "tick 40");
        // Forty ticks into the combo, the zombie must show both holds that cancelling has to undo.
        assertTrue(zombie.m_20068_() && ((Mob) zombie).m_21525_(), "held: no gravity, no AI");
        in("cmd ironman deploy off instant", "tick 3");
        assertTrue(log().contains("packet: brivilia:ironman43_titan to client End"));
        // lastCancel records why the session ended.
        assertEquals("suit off", TitanServer43.lastCancel);
        assertFalse(zombie.m_20068_() || ((Mob) zombie).m_21525_(), "gravity and AI given back");
        assertFalse(zombie.getPersistentData().m_128441_("sr_titan43"), "no backup tag left");
        assertTrue(zombie.m_6084_());
    }
}
