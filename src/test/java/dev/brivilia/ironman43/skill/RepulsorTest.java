/*
 * Covers the repulsor through typed key lines. A tap of key.brivilia.heat fires one blast, holding
 * it keeps a beam on, key.brivilia.breath cycles the firing hand, and a missing gauntlet brings a
 * refusal. The refusal test forms only the helmet, and the others call suitUp first. Effects are
 * checked both on the zombie's health and on the packet and sound lines the log records.
 */
package dev.brivilia.ironman43.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.ironman43.NanoDamage43;
import dev.brivilia.ironman43.hud.IronFriday43;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** W1-W3: repulsor blast (tap R), beam (hold R), hand mode (B), by typed lines. */
class RepulsorTest extends IronWeaponsCase {

    @Test
    void tapFiresOneBlast() {
        suitUp();
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        // Ten ticks let the blast reach its target. The zombie's 20 health must drop by exactly
        // one blastDamage.
        in("press key.brivilia.heat", "tick 10");
        assertEquals(20f - RepulsorConfig43.blastDamage(), zombie.m_21223_(), 0.01f);
        String log = log();
        // The log must show the action going to the server and the effect coming back to the
        // client.
        assertTrue(log.contains("packet: brivilia:ironman43_repulsor to server Act"), log);
        assertTrue(log.contains("packet: brivilia:ironman43_repulsor to client Fx"), log);
        assertTrue(log.contains("sound: brivilia:ironman43.repulsor_fire") && log.contains("sound: brivilia:ironman43.repulsor_impact"), log);
    }

    @Test
    void holdFiresABeamUntilRelease() {
        suitUp();
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        in("hold key.brivilia.heat", "tick 30");
        assertTrue(Repulsor43.anyFiring(p()), "the beam is on while R is held");
        // Over 30 ticks the beam must deal more than two blasts' worth, which a single tap cannot.
        assertTrue(zombie.m_21223_() < 20f - 2 * RepulsorConfig43.blastDamage(), "the beam burns on: " + zombie.m_21223_());
        assertTrue(log().contains("sound: brivilia:ironman43.repulsor_beam"));
        // Fifteen ticks pass before the reading so the beam is off. The 10 ticks after that must
        // leave health unchanged.
        in("release key.brivilia.heat", "tick 15");
        assertFalse(Repulsor43.anyFiring(p()), "released: the beam is off");
        float after = zombie.m_21223_();
        in("tick 10");
        assertEquals(after, zombie.m_21223_(), 0.01f, "no more damage once off");
    }

    @Test
    void modeKeyCyclesRightLeftTwoAndIsRefusedWhileFiring() {
        suitUp();
        // The cycle runs right, left, both hands, then right again. The start has neither flag
        // set.
        assertFalse(Repulsor43.twoHands(p()) || Repulsor43.leftHand(p()), "starts right-handed");
        in("press key.brivilia.breath", "tick 3");
        assertTrue(Repulsor43.leftHand(p()) && !Repulsor43.twoHands(p()), "right -> left");
        assertTrue(in("screen hud").contains("drew text \"Repulsor: left hand\""));
        in("press key.brivilia.breath", "tick 3");
        assertTrue(Repulsor43.twoHands(p()), "left -> both hands");
        // While the beam is held, a mode press must be refused and the HUD must say a weapon is
        // firing.
        in("hold key.brivilia.heat", "tick 10", "press key.brivilia.breath", "tick 3");
        assertTrue(Repulsor43.twoHands(p()), "no change while the beam fires");
        assertTrue(in("screen hud").contains("drew text \"A weapon is firing\""));
        // Twenty ticks after release the beam is off, so this press is accepted and wraps from
        // both hands back to right.
        in("release key.brivilia.heat", "tick 20", "press key.brivilia.breath", "tick 3");
        assertFalse(Repulsor43.twoHands(p()) || Repulsor43.leftHand(p()), "both -> right");
    }

    @Test
    void withoutGauntletsTheRepulsorIsRefused() {
        in("cmd ironman piece 0", "tick 70");                    // the helmet only, no gauntlet
        log();
        in("press key.brivilia.heat", "tick 5");
        assertEquals("repulsors needs 1000", NanoDamage43.lastRefusal);   // the right hand piece is missing
        assertTrue(IronFriday43.lastText.contains("NOT FORMED"), IronFriday43.lastText);
        assertTrue(log().contains("sound: brivilia:ironsnd.p.skill_refused"));
        assertFalse(Repulsor43.anyFiring(p()));
    }
}
