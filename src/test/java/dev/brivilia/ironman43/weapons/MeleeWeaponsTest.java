/*
 * Tests the melee weapons on key.brivilia.punch, where holding opens MeleeWheel43 and a tap stows.
 * pick holds the key, clicks a sector, lets go and returns the screen text from while the wheel
 * was open. The blade test slashes a near zombie with a left click, lunges into a farther one with
 * a held use key, then taps to stow. The rams test plants the anchor on a held use and strikes on
 * release. A third test refuses melee in flight with a LAND FIRST notice.
 */
package dev.brivilia.ironman43.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.ironman43.weapons.client.WeaponsClient43;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** W8: melee weapons — the V wheel and tap, the blade's slash (LMB) and heavy strike, the rams' anchor. */
class MeleeWeaponsTest extends IronWeaponsCase {

    /** Holds V until the wheel opens, clicks a sector at gui coordinates, lets V go. */
    private static String pick(String at) {
        in("hold key.brivilia.punch", "tick 8");
        // The screen is read before the click so callers can check that the wheel was the open
        // screen.
        String wheel = in("screen");
        in("gui " + at, "release key.brivilia.punch", "tick 30");
        return wheel;
    }

    @Test
    void bladeFromTheWheelSlashesStrikesAndStows() {
        suitUp();
        assertTrue(pick("213 75").contains("MeleeWheel43"), "holding V opens the wheel");
        String log = log();
        assertTrue(log.contains("message: [action bar] Melee weapon: Blade"), log);
        assertTrue(log.contains("packet: brivilia:ironman43_weapons to client State"), log);

        LivingEntity near = mob("zombie 0.5 64 2.5");
        in("tick 2", "click left", "tick 15");
        // The near zombie at 2.5 takes exactly one slashDamage from its 20.
        assertEquals(20f - WeaponsConfig43.slashDamage(), near.m_21223_(), 0.01f, "one slash");
        near.m_146870_();

        LivingEntity far = mob("zombie 0.5 64 4.5");
        // Use is held for 10 ticks for the heavy strike. The player must lunge past 2.5 along the
        // axis checked below to reach the zombie at 4.5.
        in("tick 2", "hold key.use", "tick 10", "release key.use", "tick 8");
        assertEquals(20f - WeaponsConfig43.heavyDamage(), far.m_21223_(), 0.01f, "the heavy strike lunges and lands");
        assertTrue(p().m_20189_() > 2.5, "lunged forward: " + p().m_20189_());

        // The log is read here so the retract sound that follows can only come from the tap.
        log();
        in("press key.brivilia.punch", "tick 20");                // a tap stows the blade
        assertTrue(log().contains("sound: brivilia:ironman43w.blade_retract"));
    }

    @Test
    void ramsPlantTheAnchorAndStrikeOnRelease() {
        suitUp();
        pick("213 165");
        assertTrue(log().contains("message: [action bar] Melee weapon: Rams"));
        LivingEntity zombie = mob("zombie 0.5 64 3.5");
        long strikes = WeaponsServer43.anchorStrikes;
        // Holding use for 20 ticks plants the anchor, shown by ram_lock, and the release then
        // strikes once.
        in("tick 2", "hold key.use", "tick 20");
        assertTrue(log().contains("sound: brivilia:ironman43w.ram_lock"), "planted");
        in("release key.use", "tick 20");
        assertEquals(strikes + 1, WeaponsServer43.anchorStrikes);
        assertFalse(zombie.m_6084_(), "the anchored strike kills: " + zombie.m_21223_());
        pick("213 75");                                           // the pick is saved: leave the blade as it was
    }

    @Test
    void noMeleeWeaponInFlight() {
        suitUp();
        // Flight starts first. The punch press must then show LAND FIRST with no blade formed.
        in("press key.brivilia.flight", "tick 20", "press key.brivilia.punch", "tick 5");
        assertTrue(WeaponsClient43.lastFriday.contains("LAND FIRST"), WeaponsClient43.lastFriday);
        assertFalse(log().contains("blade_form"), "nothing formed");
        in("press key.brivilia.flight", "tick 40");
    }
}
