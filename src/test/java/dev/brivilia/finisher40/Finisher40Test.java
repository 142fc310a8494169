/*
 * Drives the game through typed lines to check the two finishers. Each finisher command must
 * return 1, log its start and kill a zombie within 160 ticks, while an unknown move or an empty
 * range returns 0 with a logged reason. The second case opens the combo wheel with a held key and
 * a real-time pause, points the mouse at the Finishers slice, cycles its group and clicks. It then
 * checks that a plain tap of the combo key sends the finisher action to the server and kills the
 * target.
 */
package dev.brivilia.finisher40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.combo40.ComboWheel40;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** K3: the chokehold and eye-pierce finishers, by command and from the M wheel. */
class Finisher40Test extends GameCase {
    @Test
    void commandFinishersKillTheirTarget() {
        in("cmd superman suit", "tick 20", "tp 0.5 64 0.5", "look 0 0");
        Entity first = spawn("zombie 0.5 64 5.5");
        in("tick 2");
        // Drains the log, so the checks after the command see only what the finisher produced.
        log();
        assertTrue(in("cmd superman finisher chokehold").endsWith("returned 1"));
        assertTrue(game.serverPlayer().getPersistentData().m_128471_("sr_finisher40_caster"));
        in("tick 160");
        String log = log();
        assertTrue(log.contains("Finisher started: Chokehold"), log);
        assertTrue(first.m_213877_() && !first.m_6084_(), "the chokehold kills");
        // Eye pierce on a named target off to the side.
        Entity second = spawn("zombie 4.5 64 8.5");
        in("tick 2");
        assertTrue(in("cmd superman finisher eye_pierce @e[type=zombie,limit=1]").endsWith("returned 1"));
        in("tick 160");
        assertTrue(log().contains("Finisher started: Eye Pierce"));
        assertTrue(!second.m_6084_(), "the eye pierce kills");
        // Mistakes: an unknown move, and no target in range.
        assertTrue(in("cmd superman finisher bogus").endsWith("returned 0"));
        assertTrue(log().contains("Unknown finisher: bogus"));
        // Both zombies are dead by now, so the same command finds nothing in range and returns 0.
        assertTrue(in("cmd superman finisher chokehold").endsWith("returned 0"));
        assertTrue(log().contains("Finisher failed: no-target"));
    }

    @Test
    void wheelCyclesToEyePierceAndATapRunsIt() throws Exception {
        in("cmd superman suit", "tick 20", "tp 0.5 64 0.5", "look 0 0");
        Entity target = spawn("zombie 0.5 64 4.5");
        in("hold key.brivilia.combo", "tick 2");
        // The key stays held across a wall-clock pause before release, since typed ticks do not
        // advance real time.
        Thread.sleep(400);
        in("tick 1", "release key.brivilia.combo", "tick 1");
        // Point at the Finishers slice (icon at 154,102, 24x24), cycle its group with D, click it.
        double scale = game.minecraft().m_91268_().m_85449_();
        game.minecraft().f_91067_.moveTo(166 * scale, 114 * scale);
        in("tick 1", "press key.right", "tick 2");
        // This click is given in GUI coordinates, so it needs no scaling.
        in("gui 166 114");
        assertEquals("eye_pierce", ComboWheel40.selected());
        in("tick 2");
        log();
        // A plain press after the choice runs the selected move, and the log must show its packet
        // going to the server.
        in("press key.brivilia.combo", "tick 3");
        String log = log();
        assertTrue(log.contains("brivilia:finisher40 to server Action"), log);
        in("tick 160");
        assertTrue(!target.m_6084_(), "the eye pierce from the wheel kills");
    }
}
