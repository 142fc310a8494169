/*
 * Checks the Clark disguise by pressing the transform key and reading the result back three ways:
 * the look ClarkHook45.state gives for the client player, the phase Clark45 reports, and the last
 * look SuperSuitLayer drew. log() is called once before a step to drain older output, so the next
 * log() holds only lines from that step. The second test works the /clark command: on, off, a
 * refused key press while off, and an unknown argument.
 */
package dev.brivilia.clark45;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.clark45.client.Clark45Client;
import dev.brivilia.clark45.client.ClarkCamera45;
import dev.brivilia.client.ClarkHook45;
import dev.brivilia.client.SuperSuitLayer;
import org.junit.jupiter.api.Test;

/** N2: the Clark disguise: K with the suit on (rip / spin), /clark status and switch, the look swap. */
class Clark45Test extends GameCase {
    private static int look() {
        // Reads the client player's look at a partial tick of 0.
        return ClarkHook45.state(game.minecraft().f_91074_, 0F);
    }

    @Test
    void keyRipsAndSpinsAndTheLookFollows() {
        // Third person, so the suit layer draws the body and asks for the look.
        in("cmd superman suit", "press key.togglePerspective", "tick 20");
        // A fresh suit starts in the Clark look. Third person is needed so SuperSuitLayer draws
        // and records lastClark.
        assertEquals(ClarkHook45.CLARK, look(), "suiting up starts as Clark");
        assertEquals(ClarkHook45.CLARK, SuperSuitLayer.lastClark, "the suit layer draws the Clark look");
        // Drains earlier output so the later check for the rip and reveal sounds sees only this
        // sequence.
        log();
        int takes = ClarkCamera45.begins;
        in("press key.brivilia.shazam_transform", "tick 4");
        assertEquals(ClarkHook45.CLARK, look(), "the rip starts from Clark");
        in("tick 16");
        assertEquals(Clark45.RIP, Clark45.phase(game.minecraft().f_91074_), "K rips the shirt open");
        assertTrue(ClarkCamera45.begins > takes, "the cinematic camera takes the view");
        // Fifty ticks after the press the phase is still RIP, yet the look is already Superman. So
        // the swap happens inside the rip, not at its end.
        in("tick 30");
        assertEquals(Clark45.RIP, Clark45.phase(game.minecraft().f_91074_));
        assertEquals(ClarkHook45.SUPERMAN, look(), "the rip ends on Superman while it still plays");
        in("tick 30");
        assertEquals(ClarkHook45.SUPERMAN, look(), "Superman after the rip");
        assertEquals(ClarkHook45.SUPERMAN, SuperSuitLayer.lastClark);
        String log = log();
        assertTrue(log.contains("brivilia:clark45.rip") && log.contains("brivilia:clark45.reveal"), log);
        assertTrue(Clark45Client.layerInstalls > 0, "the pose layer is on the player");
        // With Superman showing, the same key starts the other phase, SPIN, which is back to the
        // Clark look within 53 ticks.
        in("press key.brivilia.shazam_transform", "tick 3");
        assertEquals(Clark45.SPIN, Clark45.phase(game.minecraft().f_91074_));
        in("tick 50");
        assertEquals(ClarkHook45.CLARK, look(), "Clark again after the spin");
        assertTrue(log().contains("brivilia:clark45.spin"));
    }

    @Test
    void commandSwitchesAndRefusals() {
        in("cmd clark");
        assertTrue(log().contains("Clark disguise is on"));
        in("cmd clark off", "tick 2");
        in("cmd superman suit", "tick 5");
        log();
        in("press key.brivilia.shazam_transform", "tick 3");
        assertTrue(log().contains("Clark disguise is off: use /clark on"), "K is refused while switched off");
        // An unknown argument makes the command return 0 and print the usage line.
        assertTrue(in("cmd clark maybe").endsWith("returned 0"));
        assertTrue(log().contains("Usage: /clark [on|off]"));
        // Switches Clark back on so later tests keep the default disguise.
        in("cmd clark on", "tick 2");
    }
}
