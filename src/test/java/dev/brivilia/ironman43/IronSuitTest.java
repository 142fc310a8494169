/*
 * Server-side checks of the nanotech housing: its armour attributes, forming and retracting by key
 * and command, the faceplate, glasses on a stowed suit, single pieces and the sealed helmet's air.
 * Each case wears a fresh housing, types input lines, and reads state through IronMan43,
 * NanoSuit43, NanoMask43 and NanoParts43. Command results are read from the trailing returned 0 or
 * returned 1. Timed steps depend on fixed tick counts: 81 to deploy by key, 45 allowed for a piece
 * to form, and 12 for the faceplate to move.
 */
package dev.brivilia.ironman43;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Housing armour, suit up and retract, faceplate, glasses, single pieces and the sealed mask, by typed lines. */
class IronSuitTest extends GameCase {
    private static ServerPlayer p() { return game.serverPlayer(); }

    private static ItemStack housing() { return IronMan43.housing(p()); }

    private static double armour() { return p().m_21133_(Attributes.f_22284_); }

    /** A fresh, stowed housing on the chest, the log drained. */
    private static void freshHousing(String id) {
        in("wear brivilia:" + id, "tick 2");
        log();
    }

    @Test
    void housingArmourFollowsFormedShare() {
        freshHousing("ironman_mk85_housing");
        assertEquals(0.0, armour(), 1e-6);                      // nothing formed: no modifiers at all
        in("cmd ironman piece 0", "tick 45");                    // helmet: share 0.14 -> ceil(2.8) = 3
        assertEquals(3.0, armour(), 1e-6);
        in("cmd ironman deploy on instant", "tick 2");
        // A fully formed Mark 85 gives 20 armour, with the two other attributes at 12 and 0.4.
        assertEquals(20.0, armour(), 1e-6);
        assertEquals(12.0, p().m_21133_(Attributes.f_22285_), 1e-6);
        assertEquals(0.4, p().m_21133_(Attributes.f_22278_), 1e-6);
        in("cmd ironman deploy off instant", "tick 2");          // retract clears the pieces too
        assertEquals(0.0, armour(), 1e-6);
    }

    @Test
    void suitUpWithTheKeyFormsIn81TicksAndRetracts() {
        freshHousing("ironman_mk50_housing");
        // 20 ticks into the key-started deploy, a second press is refused on the client and
        // counted.
        in("press key.brivilia.shazam_transform", "tick 20");
        long blocked = dev.brivilia.ironman43.client.NanoClient43.keyBlocked;
        in("press key.brivilia.shazam_transform", "tick 50");           // mid-form: refused by the client
        assertEquals(blocked + 1, dev.brivilia.ironman43.client.NanoClient43.keyBlocked);
        assertTrue(IronMan43.deployed(p()));
        // At 70 ticks the suit is deployed but not yet formed; 20 more pass the 81-tick mark.
        assertFalse(NanoSuit43.formed(p()), "still forming after 70 ticks");
        in("tick 20");
        assertTrue(NanoSuit43.formed(p()), "formed once the 81-tick deploy ran");
        String deploy = log();
        assertTrue(deploy.contains("packet: brivilia:ironman43 to server Toggle"), deploy);
        assertTrue(deploy.contains("ironman43.nano_deploy") && deploy.contains("ironman43.nano_complete"), deploy);

        // the suit's own mapping is unbound by default; bound by the player it toggles too
        assertTrue(in("press key.brivilia.ironman_suit").contains("not bound"));
        // Binds the suit key to F7 for one press and unbinds it afterwards, so it stays unbound
        // for later cases.
        in("bind key.brivilia.ironman_suit f7", "press key.brivilia.ironman_suit", "tick 40", "bind key.brivilia.ironman_suit none");
        assertFalse(IronMan43.deployed(p()));
        assertTrue(log().contains("ironman43.nano_retract"));
    }

    @Test
    void deployCommandRulesAndRefusals() {
        in("wear brivilia:black_suit", "tick 1");                // another chestplate: no housing worn
        assertTrue(in("cmd ironman deploy on").endsWith("returned 0"));
        assertTrue(log().contains("Wear a nanotech housing on your chest first"));

        freshHousing("ironman_mk85_housing");
        assertTrue(in("cmd ironman deploy on").endsWith("returned 1"));
        // A deploy started without instant keeps the suit busy, so off is refused.
        assertTrue(in("cmd ironman deploy off").endsWith("returned 0"), "busy while forming");
        assertTrue(log().contains("The suit is still forming or retracting"));
        assertTrue(in("cmd ironman deploy on instant").endsWith("returned 1"), "instant finishes a forming suit");
        assertTrue(NanoSuit43.formed(p()));
        assertTrue(in("cmd ironman deploy off instant").endsWith("returned 1"));
        assertFalse(IronMan43.deployed(p()));
        // Only on and off are accepted as the mode.
        assertTrue(in("cmd ironman deploy sideways").endsWith("returned 0"));
    }

    @Test
    void faceplateByKeyAndCommand() {
        freshHousing("ironman_mk85_housing");
        assertTrue(in("cmd ironman mask open").endsWith("returned 0"), "no formed suit");
        assertTrue(log().contains("No formed helmet to open or close"));
        in("cmd ironman deploy on instant", "tick 3");
        // The hood key sends a toggle to the server; 8 ticks let the plate open.
        in("press key.brivilia.shazam_hood", "tick 8");
        assertTrue(NanoMask43.open(p()), "the hood key opens the faceplate");
        String opened = log();
        assertTrue(opened.contains("to server Toggle") && opened.contains("ironman43.nano_mask_open"), opened);

        assertTrue(in("cmd ironman mask close").endsWith("returned 1"));
        // While the plate is closing, a new move is refused; 12 ticks later the plate is free
        // again.
        assertTrue(in("cmd ironman mask open").endsWith("returned 0"), "busy while the plate moves");
        in("tick 12");
        assertTrue(in("cmd ironman mask open").endsWith("returned 1"));
        assertTrue(in("cmd ironman mask").endsWith("returned 0"), "the command needs open or close");
        in("tick 8");

        in("cmd ironman nanite 0 0", "tick 1");                   // helmet lost: the plate cannot move
        assertTrue(in("cmd ironman mask close").endsWith("returned 0"));
        // The plate stays open, and the last result names the reason.
        assertEquals("helmet lost", NanoMask43.lastResult);
        assertTrue(NanoMask43.open(p()));
    }

    @Test
    void glassesOnAStowedSuit() {
        freshHousing("ironman_mk85_housing");
        // On a stowed suit the hood key forms glasses instead of moving the faceplate.
        in("press key.brivilia.shazam_hood", "tick 16");
        assertTrue(NanoParts43.glasses(p()), "the hood key forms the glasses on a stowed suit");
        assertTrue(log().contains("packet: brivilia:ironman43parts to server Glasses"));
        // The glasses command toggles them off, which is done within 12 ticks.
        assertTrue(in("cmd ironman glasses").endsWith("returned 1"));
        in("tick 12");
        assertFalse(NanoParts43.glasses(p()));
        in("cmd ironman deploy on instant", "tick 2");
        // Once the suit is deployed, the glasses command is refused.
        assertTrue(in("cmd ironman glasses").endsWith("returned 0"));
        assertTrue(log().contains("Mark 85: suit deployed"));
    }

    @Test
    void oneZoneFormsAndMelts() {
        freshHousing("ironman_mk85_housing");
        assertTrue(in("cmd ironman piece 2").endsWith("returned 1"));   // right arm: upper arm and hand
        assertTrue(in("cmd ironman piece 2").endsWith("returned 0"), "busy while forming");
        in("tick 45");
        // Formed pieces are a bitmask with one bit per piece index; zone 2 sets the upper-arm and
        // hand bits.
        int arm = (1 << NanoParts43.R_UPPER) | (1 << NanoParts43.R_HAND);
        assertEquals(arm, NanoParts43.formedPieces(p()));
        assertEquals(1, NanoParts43.hands(p()));
        assertTrue(in("cmd ironman piece 3").endsWith("returned 1"));   // hand alone melts off the formed arm
        in("tick 25");
        assertEquals(1 << NanoParts43.R_UPPER, NanoParts43.formedPieces(p()));
        // There is no zone 10, so the command returns 0.
        assertTrue(in("cmd ironman piece 10").endsWith("returned 0"));
        assertTrue(log().contains("Mark 85: melt r_hand"));
    }

    @Test
    void sealedMaskKeepsTheAirFull() {
        freshHousing("ironman_mk85_housing");
        // Water in the player's block and the one above submerges them, and 20 ticks drain some
        // air.
        in("tp 20.5 64 20.5", "block 20 64 20 water", "block 20 65 20 water", "tick 20");
        assertTrue(p().m_20146_() < p().m_6062_(), "air runs out under water without the suit");
        in("cmd ironman deploy on instant", "tick 20");
        // Deployed, air is back at its maximum after 20 ticks.
        assertEquals(p().m_6062_(), p().m_20146_());
        in("cmd ironman deploy off instant", "cmd ironman piece 0", "tick 45");   // stowed, helmet piece on
        in("tick 20");
        assertEquals(p().m_6062_(), p().m_20146_());
        // Restores the blocks and position so later cases start on dry ground.
        in("block 20 64 20 air", "block 20 65 20 air", "tp 0.5 64 0.5", "tick 2");
    }
}
