/*
 * Tests the combo key against a zombie set five blocks ahead. It checks the server session flag
 * sr_combo24 in the player's persistent data, the victim being held, and the client's mirror of
 * the session. It also checks cleanup after the session runs out, is cancelled, loses the suit, or
 * is cut short by a relog. The suit goes on once for the class; every test builds its target with
 * zombieAhead and ends by removing the mob and ticking so the combo's aftermath is over before the
 * next test.
 */
package dev.brivilia.combo24;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** K1: the combo on M — start on a mob ahead, the 135-tick session, cancel, refusals, a combo cut off by leaving. */
class Combo24Test extends GameCase {
    @BeforeAll
    static void suitUp() {
        // This runs once. The test that strips the suit puts it back on itself.
        in("cmd superman suit", "tick 20", "look 0 0");
    }

    private static Mob zombieAhead() {
        // The zombie spawns before the player is moved to 0.5 64 0.5 facing along z, so it is five
        // blocks in front when the key is pressed.
        Mob zombie = (Mob) spawn("zombie 0.5 64 5.5");
        in("tp 0.5 64 0.5", "look 0 0", "tick 2");
        return zombie;
    }

    private static boolean inCombo() {
        // The server session flag is a boolean tag on the server player's persistent data. Its
        // client twin is checked separately.
        return game.serverPlayer().getPersistentData().m_128471_("sr_combo24");
    }

    @Test
    void comboOnMobAheadRunsFourBeatsWithDebrisAndCamera() {
        Mob zombie = zombieAhead();
        log();
        int hits = Combo24Client.hitsPlayed;
        in("press key.brivilia.combo", "tick 3");
        assertTrue(inCombo(), () -> "the server runs the combo: " + log());
        // While held, the victim has both its AI and its gravity turned off.
        assertTrue(zombie.m_21525_() && zombie.m_20068_(), "the victim is held: no AI, no gravity");
        assertTrue(Combo24Client.active(game.minecraft().f_91074_), "the client knows the session");
        assertTrue(Combo24Client.targetActive(game.minecraft().f_91073_.m_6815_(zombie.m_19879_())));
        assertTrue(game.minecraft().f_91074_.getPersistentData().m_128471_("sr_combo24"), "client twin tagged");
        assertTrue(Combo24Client.cameraActive(), "the directed camera takes the view");
        // 140 ticks covers the 135-tick session plus a margin before the teardown is checked.
        in("tick 140");
        String log = log();
        assertFalse(inCombo(), "the session ended");
        assertFalse(Combo24Client.cameraActive());
        assertFalse(game.minecraft().f_91074_.getPersistentData().m_128471_("sr_combo24"), "client twin untagged");
        // Counted as a delta from before the press: exactly four beats on the ground.
        assertEquals(4, Combo24Client.hitsPlayed - hits, "four beats played on the client");
        assertTrue(log.contains("FallingBlockEntity"), "the last beat throws up debris");
        assertTrue(log.contains("brivilia:hero_landing20"), "the impact sound");
        assertTrue(zombie.m_213877_() || zombie.m_21223_() < 20F, "the victim took the beats");
        assertFalse(game.serverPlayer().m_150110_().f_35935_, "flight handed back");
    }

    @Test
    void inTheAirTheComboIsShortWithThreeBeats() {
        Mob zombie = zombieAhead();
        in("press key.brivilia.flight", "tick 10", "look 0 20");
        try {
            assertTrue(game.serverPlayer().m_150110_().f_35935_, "flying");
            log();
            int hits = Combo24Client.hitsPlayed;
            in("press key.brivilia.combo", "tick 3");
            assertTrue(inCombo(), () -> log());
            // Three ticks plus 92 gives 95, past the 87-tick air session with a margin.
            in("tick 92");
            assertFalse(inCombo(), "the air combo ends after 87 ticks");
            assertEquals(3, Combo24Client.hitsPlayed - hits, "three beats in the air");
            assertFalse(log().contains("FallingBlockEntity"), "no ground debris");
        } finally {
            zombie.m_146870_();
            if (game.serverPlayer().m_150110_().f_35935_) in("press key.brivilia.flight");
            in("tick 40");
        }
    }

    @Test
    void secondPressCancelsAndRestores() {
        Mob zombie = zombieAhead();
        in("press key.brivilia.combo", "tick 20");
        assertTrue(inCombo());
        // A second press by the same caster cancels the combo instead of starting another, and
        // must leave Combo24Client with no sessions.
        in("press key.brivilia.combo", "tick 3");
        assertFalse(inCombo(), "a press during one's own combo cancels it");
        assertFalse(zombie.m_21525_() || zombie.m_20068_(), "the victim gets AI and gravity back");
        assertFalse(game.serverPlayer().m_20068_(), "the caster falls again");
        assertEquals(0, Combo24Client.sessionCount());
        zombie.m_146870_();
        in("tick 60");
    }

    @Test
    void aSurvivalCasterWhoTakesOffTheSuitMidComboCannotFlyAfterIt() {
        Mob zombie = zombieAhead();
        in("press key.brivilia.combo", "tick 20");
        assertTrue(inCombo());
        // Emptying the feet slot takes the suit off mid-combo; within five ticks the session must
        // end.
        game.serverPlayer().m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        in("tick 5");
        assertFalse(inCombo(), "without the suit the combo ends");
        // The survival player's ability to fly must not be left on after the combo.
        assertFalse(game.serverPlayer().m_150110_().f_35936_, "a survival player without the suit may not fly");
        zombie.m_146870_();
        // Puts the suit back on for the remaining tests.
        in("cmd superman suit", "tick 60");
    }

    @Test
    void refusalsTellThePlayer() {
        // Turned to yaw 180 with no mob placed ahead, so the target check has nothing to find.
        in("tp 0.5 64 0.5", "look 180 0", "tick 2");
        // The wheel's default entry is the combo. Low on energy first, then nothing six blocks ahead.
        Energy26.setEnergy(game.serverPlayer(), 10F);
        log();
        in("press key.brivilia.combo", "tick 3");
        assertTrue(log().contains("Not enough energy for the combo (needs 35)"));
        Energy26.setEnergy(game.serverPlayer(), 100F);
        in("press key.brivilia.combo", "tick 3");
        String log = log();
        assertTrue(log.contains("No target in front of you"), log);
        assertFalse(inCombo());
    }

    @Test
    void aComboCutOffByLeavingIsUndoneWhenTheWorldReopens() {
        Mob zombie = zombieAhead();
        in("press key.brivilia.combo", "tick 20");
        assertTrue(inCombo() && zombie.m_21525_(), "mid-combo");
        // relog saves and reopens the world, so the zombie is a fresh object looked up by UUID.
        // Every hold state and tag must be gone from both it and the player.
        in("relog", "tick 3");
        Mob loaded = (Mob) game.server().m_129783_().m_8791_(zombie.m_20148_());
        assertFalse(loaded.m_20068_() || loaded.m_21525_(), "the victim has gravity and AI again");
        assertFalse(loaded.getPersistentData().m_128441_("sr_combo24") || inCombo(), "no combo tags left");
        assertFalse(game.serverPlayer().m_20068_(), "the caster falls again");
        loaded.m_146870_();
        // Refills energy so later tests start with a full bar.
        Energy26.setEnergy(game.serverPlayer(), Energy26.MAX);
        in("tick 40");
    }
}
