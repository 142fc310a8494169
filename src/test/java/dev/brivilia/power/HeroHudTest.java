/*
 * Matches text fragments in the dump of the "screen hud" command, which lists each texture draw
 * with its position and size and each string drawn. The first test takes one dump without the suit
 * and one with it. The others check where the chat line sits and what suit tooltips keep.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import org.junit.jupiter.api.Test;

/** P19: the skill bar, hero bars and hero crosshair replace the vanilla HUD; suit tooltips trimmed. */
class HeroHudTest extends GameCase {
    @Test
    void heroHudReplacesTheVanillaOne() {
        String plain = in("tick 3", "screen hud");
        assertTrue(plain.contains("icons.png at 206,112 size 15x15"), "vanilla crosshair without the suit");
        assertFalse(plain.contains("herobars42") || plain.contains("abilities.png"), "no hero HUD without the suit");
        assertTrue(plain.contains("icons.png at 122,201 size 9x9"), "vanilla hearts");

        // The health bar reads 40% because the suit raises max health to 50 while current health
        // stays at 20, and 20 / 50 = 0.4.
        String hero = in("cmd superman suit", "tick 3", "screen hud");
        assertFalse(hero.contains("size 15x15"), "vanilla crosshair replaced");
        assertTrue(hero.contains("#55FFC93C"), "hero crosshair drawn");
        assertTrue(hero.contains("herobars42.png"), "hero bars drawn");
        assertTrue(hero.contains("drew text \"40%\""), "health bar reads 20 of 50");
        assertTrue(hero.contains("abilities.png") && hero.contains("drew text \"J\"") && hero.contains("drew text \"U\""),
                "skill bar with its keys");
        assertFalse(hero.contains("icons.png at 122,201 size 9x9"), "no vanilla hearts");
    }

    @Test
    void chatShownWithoutHeroBars() {
        // Creative mode is set only to put a "Creative Mode" chat line on screen, and survival is
        // restored straight after so later tests are unaffected.
        String hud = in("cmd gamemode creative", "tick 3", "screen hud");
        in("cmd gamemode survival", "tick 1");
        // Captures the chat line's y coordinate, which may be negative; a value above 100 means
        // the line is still drawn low on the screen, not pushed up into the space of the missing
        // bars.
        var at = java.util.regex.Pattern.compile("Creative Mode\" at \\d+,(-?\\d+)").matcher(hud);
        assertTrue(at.find(), "chat line drawn: " + hud);
        assertTrue(Integer.parseInt(at.group(1)) > 100, "chat stays at the bottom: " + at.group());
    }

    @Test
    void suitTooltipsKeepOnlyTheName() {
        // An exact match: the advanced tooltip must shrink to the name line alone, while stone
        // keeps its two lines.
        assertEquals("tooltip of brivilia:solar_suit: 1 lines\n  Solar Suit", in("tooltip brivilia:solar_suit advanced"),
                "advanced lines trimmed");
        assertTrue(in("tooltip minecraft:stone advanced").startsWith("tooltip of minecraft:stone: 2 lines"), "other items keep theirs");
    }
}
