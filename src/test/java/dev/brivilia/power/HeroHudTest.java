package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import org.junit.jupiter.api.Test;

/** P19: the skill bar, hero bars and hero crosshair replace the vanilla HUD; suit tooltips trimmed. */
class HeroHudTest extends GameCase {
    @Test
    void heroHudReplacesTheVanillaOne() {
        String plain = in("tick 3", "screen hud");
        assertTrue(plain.contains("icons.png at 206,112 size 15x15"), "vanilla crosshair without the suit");
        assertFalse(plain.contains("herobars42") || plain.contains("abilities.png"), "no hero HUD without the suit");
        assertTrue(plain.contains("icons.png at 122,201 size 9x9"), "vanilla hearts");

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
    void suitTooltipsKeepOnlyTheName() {
        ItemStack suit = new ItemStack(dev.brivilia.BriviLia.SOLAR_SUIT.get());
        List<Component> lines = suit.m_41651_(game.minecraft().f_91074_, TooltipFlag.ADVANCED);
        assertEquals(1, lines.size(), "advanced lines trimmed: " + lines);
        assertEquals(suit.m_41786_().getString(), lines.get(0).getString());
        assertEquals(2, new ItemStack(Items.STONE).m_41651_(game.minecraft().f_91074_, TooltipFlag.ADVANCED).size(),
                "other items keep theirs");
    }
}
