/*
 * Tests the holo shield, toggled by key.brivilia.slowtime, against a LexCorp mech's missiles, a
 * soldier's bullets and a zombie's blow, along with its energy upkeep, regeneration and refusal.
 * The combat tests spawn an attacker and tick one at a time until ShieldServer43's matching static
 * counter moves. The loop is capped at 200 or 100 ticks so that a shield that stops nothing fails
 * the assertions instead of hanging. Each combat test presses the key again at the end to lower
 * the shield.
 */
package dev.brivilia.ironman43.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.ironman43.NanoDamage43;
import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMissile40;
import dev.brivilia.power.Energy26;
import org.junit.jupiter.api.Test;

/** W4-W5: the holo shield (Z) against missiles, LexCorp bullets and blows; suit energy drain and regeneration. */
class ShieldTest extends IronWeaponsCase {

    @Test
    void shieldStopsTheMechsMissiles() {
        suitUp();
        in("press key.brivilia.slowtime", "tick 3");
        assertTrue(ShieldServer43.up(p()), "Z raises the shield");
        assertTrue(log().contains("sound: brivilia:ironman43.shield_form"));
        long stopped = ShieldServer43.projectilesStopped;
        // Both counts are snapshotted: launches must rise and target hits must not.
        int launched = LexMech40.missilesLaunched, hits = LexMissile40.targetHits;
        spawn("brivilia:lexcorp_mech 0.5 64 30.5");
        // The loop stops at the first stopped projectile, which is why exactly one stop is
        // expected below.
        for (int i = 0; i < 200 && ShieldServer43.projectilesStopped == stopped; i++) in("tick");
        assertTrue(LexMech40.missilesLaunched > launched, "the mech fires a salvo");
        assertEquals(stopped + 1, ShieldServer43.projectilesStopped, "a missile is stopped by the ward");
        assertEquals("lexcorp_missile", ShieldServer43.lastStopped);
        assertEquals(hits, LexMissile40.targetHits, "none reached the player");
        String log = log();
        assertTrue(log.contains("sound: brivilia:ironman43.shield_hit"), log);
        in("press key.brivilia.slowtime", "tick 3");
        assertFalse(ShieldServer43.up(p()), "Z again lowers it");
    }

    @Test
    void shieldOnBareGauntletsStopsLexCorpBullets() {
        in("cmd ironman piece 3", "cmd ironman piece 5", "tick 60");   // both gauntlets, no suit: the armour takes no shot
        in("press key.brivilia.slowtime", "tick 3");
        assertTrue(ShieldServer43.up(p()));
        long stopped = ShieldServer43.bulletsStopped;
        spawn("brivilia:lexcorp_soldier 0.5 64 10.5");
        // The soldier is 10 blocks ahead, and the loop ends as soon as any bullet meets the ward.
        for (int i = 0; i < 200 && ShieldServer43.bulletsStopped == stopped; i++) in("tick");
        assertTrue(ShieldServer43.bulletsStopped > stopped, "a bullet met the ward");
        assertEquals("brivilia.lexcorp_bullet", ShieldServer43.lastStopped);
        // Health equal to the player's maximum shows no bullet got through.
        assertEquals(p().m_21233_(), p().m_21223_(), 0.01f, "no bullet got through");
        in("press key.brivilia.slowtime", "tick 3");
    }

    @Test
    void shieldSoftensABlowFromTheFront() {
        suitUp();
        in("cmd ironman nanite 1 0");                             // an empty torso lets a zombie's blow through the armour
        in("press key.brivilia.slowtime", "tick 3");
        long softened = ShieldServer43.blowsSoftened;
        mob("zombie 0.5 64 3.5");
        float health = p().m_21223_();
        // Health is resampled before every tick. When the loop ends, it holds the value from just
        // before the softened blow, so the difference below is that one blow alone.
        for (int i = 0; i < 100 && ShieldServer43.blowsSoftened == softened; i++) {
            health = p().m_21223_();
            in("tick");
        }
        assertTrue(ShieldServer43.blowsSoftened > softened, "the zombie's blow met the ward");
        // The suit's armour lets 1.8 of the zombie's 3 through an empty torso; the ward cuts that.
        assertEquals(NanoDamage43.lastOut * (1f - RepulsorConfig43.shieldMeleeReduction()), health - p().m_21223_(), 1e-4f,
                "the player loses only the softened blow");
        in("press key.brivilia.slowtime", "tick 3");
    }

    @Test
    void shieldDrainsEnergyWhichRegeneratesOnceDown() {
        suitUp();
        in("press key.brivilia.slowtime", "tick 40");
        float up = Energy26.energy(p());
        // Forty ticks are two seconds at 20 ticks a second, so energy should be 100 less two
        // seconds of upkeep, within half a unit.
        assertEquals(100f - 2 * RepulsorConfig43.shieldEnergyPerSecond(), up, 0.5f, "two seconds of upkeep");
        in("press key.brivilia.slowtime", "tick 40");
        assertFalse(ShieldServer43.up(p()));
        // Another 40 ticks with the shield down must add two seconds of regeneration to the value
        // just read.
        assertEquals(up + 2 * RepulsorConfig43.energyRegenPerSecond(), Energy26.energy(p()), 0.6f, "two seconds of regeneration");

        Energy26.setEnergy(p(), 0.5f);                             // below 1: the shield is refused
        in("tick 1", "press key.brivilia.slowtime", "tick 3");
        assertFalse(ShieldServer43.up(p()));
        // lastRefuse records why the shield was not raised.
        assertEquals("energy", ShieldServer43.lastRefuse);

        in("cmd ironman deploy off instant", "tick 3");           // stowed: no regeneration
        Energy26.setEnergy(p(), 50f);
        in("tick 20");
        // After 20 stowed ticks, energy must still be exactly the 50 it was set to.
        assertEquals(50f, Energy26.energy(p()), 0.01f);
    }
}
