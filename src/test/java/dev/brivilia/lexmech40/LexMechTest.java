/*
 * Drives the game through text commands to check the mech: spawning by command or spawn egg,
 * targeting, melee on nearby monsters, and part damage from held beams. Before each test, alone()
 * clears entities, strips every equipment slot, restores the player and energy, and reads the log
 * once so that later log() checks start from that point. The counters on LexMech40 are static and
 * the shown setup never resets them, so tests snapshot a counter first and assert on the change.
 * mech() finds the spawned mech, and holdOn() keeps the aim on one part through aimAt() while the
 * heat key is held.
 */
package dev.brivilia.lexmech40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import dev.brivilia.lex40.LexSoldier40;
import java.util.Locale;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** X3: the LX-08 mech — command, AI against players and monsters, allies spared, laser-blast tears, cook-off, death. */
class LexMechTest extends GameCase {

    private static ServerLevel level() {
        return game.server().m_129783_();
    }

    private static LexMech40 mech() {
        // Returns the first mech in the server level's entity list and throws if there is none, so
        // it must run after a spawn command has ticked; with several mechs the pick follows list
        // order.
        return level().entityList().stream().filter(e -> e instanceof LexMech40).map(e -> (LexMech40) e)
                .findFirst().orElseThrow();
    }

    /** Each test starts alone, unsuited, with full health. */
    @BeforeEach
    void alone() {
        clearEntities();
        ServerPlayer p = game.serverPlayer();
        // Puts the empty stack in every slot so the player starts unsuited, which the targeting
        // test needs.
        for (EquipmentSlot slot : EquipmentSlot.values()) p.m_8061_(slot, ItemStack.f_41583_);
        p.m_21153_(p.m_21233_());
        // A full bar keeps a long held beam from running out partway through a test.
        Energy26.setEnergy(p, Energy26.MAX);
        in("tp 0.5 64 0.5", "look 0 0", "tick 2");
        // Read once and discarded, so setup output never shows up in the test's own log checks.
        log();
    }

    /** Keeps the crosshair on the centre of a part's first box. */
    private static void aimAt(LexMech40 m, int part) {
        // Takes the centre of the part's first box in model space and maps it through the mech's
        // current full pose to a world point to look at; holdOn calls this every tick because the
        // mech keeps moving.
        LexMechGeo40.Box b = LexMechGeo40.PARTS.get(part).boxes.get(0);
        in(lookAt(m.world(m.fullPose(), part, new float[]{b.x + b.w / 2, b.y + b.h / 2, b.z + b.d / 2})));
    }

    /**
     * Holds the heat key for at most ticks ticks, aiming again before each one, and stops early
     * once until is true; the key is always released, followed by two settle ticks.
     */
    private static void holdOn(LexMech40 m, int part, int ticks, java.util.function.BooleanSupplier until) {
        in("hold key.brivilia.heat");
        for (int i = 0; i < ticks && !until.getAsBoolean(); i++) {
            aimAt(m, part);
            in("tick");
        }
        in("release key.brivilia.heat", "tick 2");
    }

    @Test
    void commandMechAttacksAnUnsuitedPlayer() {
        assertTrue(in("cmd superman lexmech").endsWith("returned 1"));
        assertTrue(log().contains("message: Spawned a LexCorp mech"));
        LexMech40 m = mech();
        // The command places the mech about 12 blocks from the setup position, within 0.8.
        assertEquals(12.0, m.m_20182_().m_82554_(new Vec3(0.5, 64, 0.5)), 0.8, "12 blocks ahead");
        ServerPlayer p = game.serverPlayer();
        // Shots and missiles are summed because either weapon may land the hit.
        int fired = LexMech40.shots + LexMech40.missilesLaunched;
        // Ticks until m_21223_ first drops below m_21233_, or for 400 ticks at most.
        for (int i = 0; i < 400 && p.m_21223_() >= p.m_21233_(); i++) in("tick");
        // Removing the mech at once stops further attacks before the log is read.
        clearEntities();
        assertTrue(p.m_21223_() < p.m_21233_(), "the player was hit");
        assertTrue(LexMech40.shots + LexMech40.missilesLaunched > fired, "by the autocannon or missiles");
        String log = log();
        assertTrue(log.contains("packet: brivilia:lexmech40 to client Fx"), "effects reach the client");
        assertTrue(log.contains("sound: brivilia:lexmech.cannon") || log.contains("sound: brivilia:lexmech.missile_launch"));
    }

    @Test
    void theMechLeavesACreativePlayerAlone() {
        assertTrue(in("cmd gamemode creative").endsWith("returned 1"));
        try {
            assertTrue(in("cmd superman lexmech").endsWith("returned 1"));
            LexMech40 m = mech();
            // The mech scans for a target every 10 ticks.
            for (int i = 0; i < 40; i++) {
                in("tick");
                // 40 ticks span four of the 10-tick scans, and the target must stay null after
                // each.
                assertEquals(null, m.m_5448_(), "never a target, tick " + i);
            }
        } finally {
            // Restores survival mode even if an assertion fails, so later tests can be targeted
            // again.
            in("cmd gamemode survival");
        }
    }

    @Test
    void meleeCrushesMonstersAndSparesTheSquad() {
        // Looks 60 degrees down and right-clicks with the egg, placing the mech on the ground in
        // front.
        in("give brivilia:lexcorp_mech_spawn_egg", "look 0 60", "click right", "tick 1");
        LexMech40 m = mech();
        assertTrue(game.serverPlayer().m_21205_().m_41619_(), "the spawn egg places the mech and is used up");
        Vec3 at = m.m_20182_();
        // Locale.ROOT keeps a dot as the decimal mark in the command, whatever the default locale.
        Mob zombie1 = (Mob) spawn(String.format(Locale.ROOT, "zombie %.1f 64 %.1f", at.f_82479_ + 2, at.f_82481_));
        Mob zombie2 = (Mob) spawn(String.format(Locale.ROOT, "zombie %.1f 64 %.1f", at.f_82479_ - 2, at.f_82481_ + 2));
        LexSoldier40 soldier = (LexSoldier40) spawn(String.format(Locale.ROOT, "brivilia:lexcorp_soldier %.1f 64 %.1f",
                at.f_82479_ + 2, at.f_82481_ - 1));
        int melee = LexMech40.stomps + LexMech40.smashes;
        // Moves the player 45 blocks away along z, then runs 200 ticks for the fight.
        in("tp 0.5 64 -45", "tick 200");
        assertTrue(LexMech40.stomps + LexMech40.smashes > melee, "stomp or claw smash");
        assertFalse(zombie1.m_6084_() || zombie2.m_6084_(), "the monsters are crushed");
        assertTrue(soldier.m_6084_());
        assertNotSame(m, soldier.m_21188_(), "the mech never hurt its soldier");
        String log = log();
        assertTrue(log.contains("sound: brivilia:lexmech.smash") || log.contains("sound: brivilia:lexmech.step"), log);
    }

    private static void blastMode() {
        in("cmd superman suit", "tick 5", "hold key.brivilia.menu", "tick 3", "gui 178 146", "release key.brivilia.menu", "tick 3");
    }

    @Test
    void heldLaserBlastTearsALegAndTheMechTopples() {
        blastMode();
        in("cmd superman lexmech", "tick 2");
        LexMech40 m = mech();
        // Aims at the first entry of SHIN_P and stops as soon as any broken bit is set.
        holdOn(m, LexMechGeo40.SHIN_P[0], 400, () -> m.broken() != 0);
        // Masking with B_LEGS compares only the leg bits; with just the right leg torn, the masked
        // value equals B_LEG_R.
        assertEquals(LexMechParts41.B_LEG_R, m.broken() & LexMechParts41.B_LEGS, "the right leg is torn off");
        in("tick 40");
        String log = log();
        assertTrue(log.contains("sound: brivilia:lexmech.tear") && log.contains("sound: brivilia:lexmech.topple"), "it topples");
        assertTrue(m.m_6084_(), "a lost leg alone does not kill it");
    }

    @Test
    void heldLaserBlastOnThePodCooksItOff() {
        blastMode();
        // Flying, then a teleport 10 blocks up and 4 along z, gives a line of sight onto the pod.
        in("cmd superman lexmech", "tick 2", "press key.brivilia.flight", "tick 3", "tp 0.5 74 4", "tick 2");
        LexMech40 m = mech();
        int deaths = LexMech40.cookoffDeaths;
        holdOn(m, LexMechGeo40.POD, 400, () -> (m.broken() & LexMechParts41.B_POD) != 0);
        assertTrue((m.broken() & LexMechParts41.B_POD) != 0, "the missile pod is breached");
        in("tick 60");
        // Exactly one cook-off death is expected from this mech within the 60 ticks.
        assertEquals(deaths + 1, LexMech40.cookoffDeaths, "the pod cooks off and kills the mech");
        assertFalse(m.m_6084_());
        String log = log();
        assertTrue(log.contains("sound: brivilia:lexmech.cookoff"), log);
    }

    @Test
    void plainHeatVisionBurnsButTearsNothing() {
        in("cmd superman suit", "tick 5", "hold key.brivilia.menu", "tick 3", "gui 178 76", "release key.brivilia.menu", "tick 3");
        in("cmd superman lexmech", "tick 2");
        LexMech40 m = mech();
        int heat = LexMech40.heatHits, dwell = LexMech40.dwellPackets;
        // The condition is never true, so all 240 ticks are held on the shin.
        holdOn(m, LexMechGeo40.SHIN_P[0], 240, () -> false);
        assertEquals(0, m.broken(), "only a Laser Blast tears parts");
        // The dwell packet counter must not move at all under plain heat vision.
        assertEquals(dwell, LexMech40.dwellPackets);
        assertTrue(LexMech40.heatHits > heat && m.m_21223_() < m.m_21233_(), "heat vision still hurts the mech");
    }
}
