/*
 * Drives a player through typed key presses and ticks to check the suit's flight features end to
 * end: G takeoff and landing, the double-tap sprint booster, Shift+G wings, double-tap strafe
 * rolls, flares against a homing missile, boot fire and fall saves, and flight on loose thruster
 * pieces. The server-side counters it reads are static and keep running across tests. Each test
 * therefore snapshots a counter before acting and expects it to have risen by exactly one
 * afterwards. The settle step runs first so that a previous test's flight has ended.
 */
package dev.brivilia.ironman43.flight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.ironman43.NanoDamage43;
import dev.brivilia.lexmech40.LexMissile40;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** G5: armoured flight (G), sonic booster, wings, barrel roll, flares; boot fire, dive and save; thruster-pieces flight. */
class IronFlightTest extends IronWeaponsCase {

    /** On the ground long enough for the last test's flight state and fall protection (200 ticks) to run out. */
    @BeforeEach
    void settle() {
        // Running 210 ticks rather than 200 leaves a margin of ten ticks past the protection
        // window.
        in("tick 210");
        log();
    }

    /**
     * Every flight assertion goes through this one flag read.
     */
    private static boolean flying() {
        return p().m_150110_().f_35935_;
    }

    @Test
    void armouredFlightWithBoosterWingsAndRoll() {
        suitUp();
        in("tick 40");                                           // a jump pressed before suiting up plays once: let it land
        log();
        // Twenty ticks give the takeoff time to climb, and the height read below must then exceed
        // 65.
        in("press key.brivilia.flight", "tick 20");
        assertTrue(flying(), "G takes off");
        assertTrue(p().m_20186_() > 65, "off the ground: " + p().m_20186_());
        assertTrue(log().contains("packet: brivilia:ironman43_flight to client Fx"), "the takeoff effect");

        // The ignition count is static and carries over from earlier tests, so only the rise of
        // one is checked.
        long ignitions = IronFlightServer43.ignitions;
        // Two sprint presses two ticks apart count as the double tap. Holding sprint for 30 more
        // ticks keeps the booster pushing, so the coordinate checked below passes 60.
        in("hold key.forward", "tick 5", "press key.sprint", "tick 2", "press key.sprint", "tick 3", "hold key.sprint", "tick 30");
        assertEquals(ignitions + 1, IronFlightServer43.ignitions, "a double tap of sprint lights the sonic booster");
        assertTrue(p().m_20189_() > 60, "boosting far: " + p().m_20189_());
        in("release key.sprint", "release key.forward", "tick 30");

        long wings = IronFlightServer43.wingToggles;
        // Sneak is held only across the G press, so it reads as Shift+G; a plain G would end
        // flight, as the last step of this test shows.
        in("hold key.sneak", "press key.brivilia.flight", "tick 2", "release key.sneak", "tick 5");
        assertEquals(wings + 1, IronFlightServer43.wingToggles, "Shift+G spreads the wings");
        assertTrue(flying(), "still flying");

        long rolls = IronFallServer43.rolls;
        double x = p().m_20185_();
        // Two left presses three ticks apart make the double tap. The roll must carry the player
        // more than half a block past the x sampled just before.
        in("press key.left", "tick 3", "press key.left", "tick 20");
        assertEquals(rolls + 1, IronFallServer43.rolls, "a double tap of strafe rolls");
        assertTrue(p().m_20185_() > x + 0.5, "rolled to the left");

        in("press key.brivilia.flight", "tick 5");
        assertFalse(flying(), "G again stops flying");
        in("tick 60");
    }

    @Test
    void flaresLureAHomingMissile() {
        suitUp();
        in("press key.brivilia.flight", "tick 20");
        float health = p().m_21223_();
        // The missile starts 30 blocks ahead and is aimed at the player's id, so only the flares
        // can keep it from hitting.
        LexMissile40 missile = (LexMissile40) spawn("brivilia:lexcorp_missile 0.5 66 30.5");
        missile.setTargetId(p().m_19879_());
        long lured = IronFallServer43.lured;
        // Eight ticks let the missile close in before the flare key fires, and 40 more let the
        // lure resolve.
        in("tick 8", "press key.brivilia.slowtime", "tick 40");
        assertEquals(lured + 1, IronFallServer43.lured, "the flares took the missile");
        assertTrue(missile.m_213877_());
        assertEquals(health, p().m_21223_(), 0.01f, "no hit");
        String log = log();
        assertTrue(log.contains("sound: brivilia:ironsnd.p.flare_launch"), log);
        long bursts = IronFallServer43.flareBursts;
        // A second press straight after must be refused, with the burst count unchanged and
        // lastWhy naming the cooldown.
        in("press key.brivilia.slowtime", "tick 3");
        assertEquals(bursts, IronFallServer43.flareBursts, "a second salvo is refused while cooling");
        assertEquals("flares: cooldown", IronFallServer43.lastWhy);
        in("press key.brivilia.flight", "tick 60");
    }

    @Test
    void bootsFireInALethalFall() {
        in("cmd ironman nanite 2 0", "cmd ironman deploy on instant", "tick 5");   // a lost arm thruster: no hero flight
        log();
        // With hero flight ruled out, only the boot fire counted by FootSave43 stands between the
        // player and the fall.
        long fires = FootSave43.fires;
        float health = p().m_21223_();
        // The drop starts at 110 and runs 120 ticks. Survival is judged as being alive with less
        // than 10 health lost.
        in("tp 0.5 110 0.5", "tick 120");
        assertEquals(fires + 1, FootSave43.fires, "the boots fired near the ground");
        assertTrue(p().m_6084_() && p().m_21223_() > health - 10, "survived the fall: " + p().m_21223_());
        assertTrue(log().contains("sound: brivilia:ironman43.flight_brake"));
    }

    @Test
    void diveOffALedgeDeploysTheSuit() {
        // The stone block at 99 is the ledge to jump from. It is turned back to air at the end of
        // the test.
        in("block 0 99 0 stone", "tp 0.5 100 0.5", "tick 5");
        long dives = IronFallServer43.dives;
        // Forward plus jump carries the player off the block, and 100 ticks cover the drop, the
        // dive and the change to flight.
        in("hold key.forward", "press key.jump", "tick 10", "release key.forward", "tick 100");
        assertEquals(dives + 1, IronFallServer43.dives, "jumping off with 25 blocks below dives");
        assertTrue(flying(), "the dive ends in flight");
        // Full health of 20 shows the dive took no fall damage.
        assertEquals(20f, p().m_21223_(), 0.01f);
        in("block 0 99 0 air", "press key.brivilia.flight", "tick 100");
    }

    @Test
    void aLethalFallIsSavedBySuitingUp() {
        long saves = IronFallServer43.saves;
        // There is no suitUp call here, so the 130-block drop must bring about the save by itself.
        // On failure the message prints the save reasons, the refusal count and the log.
        in("tp 0.5 130 0.5", "tick 100");
        assertEquals(saves + 1, IronFallServer43.saves, () -> "a lethal fall is saved: " + IronFallServer43.lastSaveWhy + " " + IronFallServer43.refusedSaves + " " + IronFallServer43.lastWhy + "\n" + log());
        assertTrue(flying(), "the save ends in flight");
        assertEquals(20f, p().m_21223_(), 0.01f);
        in("press key.brivilia.flight", "tick 100");
    }

    @Test
    void thrusterPiecesFlyUpToTheirCeiling() {
        in("cmd ironman piece 7", "cmd ironman piece 9", "tick 60");   // both boots
        long starts = PartsFlight43.starts;
        // Jump is held for 30 ticks so the climb reaches the ceiling. Two pieces must have flown,
        // lastAgl must sit between 3 and 8, and the stop reason must be "ceiling".
        in("press key.brivilia.flight", "tick 5", "hold key.jump", "tick 30", "release key.jump");
        assertEquals(starts + 1, PartsFlight43.starts, "G lifts on the boots");
        assertEquals(2, PartsFlight43.lastCount);
        assertTrue(PartsFlight43.lastAgl > 3 && PartsFlight43.lastAgl < 8, "two thrusters fly low: " + PartsFlight43.lastAgl);
        assertEquals("ceiling", PartsFlight43.lastWhy);
        in("tick 100");
    }

    @Test
    void theCeilingNoticeComesAgainAfterARelog() {
        in("cmd ironman piece 7", "cmd ironman piece 9", "tick 60");
        in("press key.brivilia.flight", "tick 5", "hold key.jump", "tick 30", "release key.jump");
        assertTrue(log().contains("sound: minecraft:block.note_block.chime"), "the ceiling notice");
        // G lands the player and the relog reopens the world. Whatever marks the notice as already
        // given must not outlive the relog.
        in("press key.brivilia.flight", "tick 100", "relog", "tick 20");
        // The log is read here so that the next check sees only the second flight.
        log();
        in("press key.brivilia.flight", "tick 5", "hold key.jump", "tick 30", "release key.jump");
        assertTrue(log().contains("sound: minecraft:block.note_block.chime"), "the notice again in the reopened world");
        in("press key.brivilia.flight", "tick 100");
    }

    @Test
    void withoutThrustersFlightIsRefused() {
        in("cmd ironman piece 0", "tick 70");                     // only the helmet
        log();
        long refused = PartsFlight43.flightRefusals;
        // G with no thruster piece must be refused. The refusal count rises by one, and
        // NanoDamage43's last refusal starts with "flight".
        in("press key.brivilia.flight", "tick 5");
        assertFalse(flying());
        assertEquals(refused + 1, PartsFlight43.flightRefusals);
        assertTrue(NanoDamage43.lastRefusal.startsWith("flight"), NanoDamage43.lastRefusal);
    }
}
