/*
 * Checks the heavy-weapon wheel and the guns it forms on a deployed suit. pick holds the clap key
 * until the wheel shows, clicks a slice in GUI coordinates and releases, and the chosen weapon is
 * then stored in the player's persistent data. Counters on CannonServer43 are compared before and
 * after each burst, form, melt, refusal and boss cap. The second case lowers the balance config's
 * boss maximum hit to 5 and sets it back to 40 in a finally block.
 */
package dev.brivilia.ironman43.cannon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.balance42.Balance42Config;
import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.power.Energy26;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

/** G1-G4: the heavy-weapon wheel (hold H), forming and melting the gun (tap H), the fin beam burst and claw bolts (R), the boss cap. */
class HeavyCannonTest extends IronWeaponsCase {

    /** Holds H until the wheel opens, clicks a slice, lets H go. */
    private static String pick(String at) {
        // Eight ticks of holding open the wheel, and the screen text is captured before the click
        // so the caller can check which screen was up.
        in("hold key.brivilia.clap", "tick 8");
        String wheel = in("screen");
        // 40 ticks after release let the picked gun form.
        in("gui " + at, "release key.brivilia.clap", "tick 40");
        return wheel;
    }

    @Test
    void finCannonFromTheWheelBurstsThenMeltsAndFormsOnTap() {
        suitUp();
        // The slice at 252,142 picks the fin cannon.
        assertTrue(pick("252 142").contains("CannonWheel43"), "holding H opens the heavy-weapon wheel");
        assertEquals("FIN", p().getPersistentData().m_128461_("sr_irm43_heavy"));
        assertTrue(log().contains("sound: brivilia:ironman43c.form"), "the pick forms the fin cannon");

        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        long pulses = CannonServer43.pulses;
        // Holding heat for 40 ticks fires the burst at a zombie 8 blocks ahead.
        in("tick 2", "hold key.brivilia.heat", "tick 40", "release key.brivilia.heat", "tick 10");
        assertTrue(CannonServer43.pulses > pulses, "the burst pulsed");
        assertFalse(zombie.m_6084_(), "and burnt the zombie down");
        assertTrue(log().contains("sound: brivilia:ironman43c.shoot"));

        in("tick 80");                                           // the cluster cannon melts after a burst and cools
        long forms = CannonServer43.forms, melts = CannonServer43.melts;
        // Each tap of H toggles the gun, so the first tap forms it and the second, 30 ticks later,
        // melts it.
        in("press key.brivilia.clap", "tick 30");
        assertEquals(forms + 1, CannonServer43.forms, "tap H forms it again");
        in("press key.brivilia.clap", "tick 30");
        assertEquals(melts + 1, CannonServer43.melts, "tap H melts it");

        Energy26.setEnergy(p(), 5f);                               // below the form cost
        // With 5 energy the tap is refused for energy, and the form count stays one above the
        // snapshot.
        in("tick 30", "press key.brivilia.clap", "tick 5");
        assertEquals("energy", CannonServer43.lastDenied);
        assertEquals(forms + 1, CannonServer43.forms, "not formed");
    }

    @Test
    void clawBoltsHitAndBossesAreCapped() {
        @SuppressWarnings("unchecked")
        var maxHit = (ForgeConfigSpec.ConfigValue<Double>) Balance42Config.SPEC.getValues().get("boss.maxHit");
        // Lowered to 5 so that a claw bolt on the wither must be capped.
        maxHit.set(5.0);
        try {
            suitUp();
            pick("213 78");
            assertEquals("CLAW", p().getPersistentData().m_128461_("sr_irm43_heavy"));
            LivingEntity zombie = mob("zombie 0.5 64 8.5");
            in("tick 2", "press key.brivilia.heat", "tick 15");
            // The zombie starts at 20 health, and one bolt takes 12.
            assertEquals(20f - 12f, zombie.m_21223_(), 0.01f, "one claw bolt");
            zombie.m_146870_();

            LivingEntity wither = mob("wither 0.5 64 8.5");
            long capped = CannonServer43.bossLimited;
            in("tick 10", "press key.brivilia.heat", "tick 15");
            assertEquals(capped + 1, CannonServer43.bossLimited);
            // The wither loses exactly 5, the lowered cap.
            assertEquals(wither.m_21233_() - 5f, wither.m_21223_(), 0.01f, "the bolt is capped at the boss max hit");
        } finally {
            // Set back to 40 even when an assertion fails.
            maxHit.set(40.0);
        }
    }
}
