/*
 * Exercises SupermanClone27 on the running server. It checks which hits, effects and falls hurt
 * the clone, that its spawn egg brings up a boss bar and an AI that lands several kinds of power
 * hit on the player, and that peaceful difficulty leaves it in place. Each test removes its clone
 * at the end so the next one starts without it.
 */
package dev.brivilia.clone27;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.BriviLia;
import dev.brivilia.GameCase;
import java.util.Arrays;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** N1: the clone from its egg, its boss bar, its AI's powers, and its damage rules. */
class SupermanClone27Test extends GameCase {
    private static SupermanClone27 liveClone() {
        // Scans the overworld's entity list for the first live clone, or returns null when there
        // is none. It is needed after the egg, which hands back no entity.
        for (var e : game.server().m_129783_().entityList()) if (e instanceof SupermanClone27 c && c.m_6084_()) return c;
        return null;
    }

    @Test
    void damageRules() {
        in("tp 0.5 64 0.5", "look 0 0");
        var clone = (SupermanClone27) spawn("brivilia:superman_clone 0.5 64 2.0");
        // This baseline health is reused for every later comparison in the test, including the
        // second clone's.
        float full = clone.m_21223_();
        // A bare fist without the suit does not hurt the clone.
        in("click left", "tick 2");
        assertEquals(full, clone.m_21223_());
        // A suited punch does.
        in("cmd superman suit", "tick 2", "click left", "tick 2");
        assertTrue(clone.m_21223_() < full, "a powered hit goes through");
        // Only FROZEN takes.
        assertFalse(clone.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100)));
        assertTrue(clone.m_7292_(new MobEffectInstance(BriviLia.FROZEN.get(), 20)));
        clone.m_146870_();
        // Nor is it hurt by a fall.
        clone = (SupermanClone27) spawn("brivilia:superman_clone 0.5 84 2.0");
        boolean flew = false;
        // Ticks until the clone lands or 100 ticks pass, recording any flight. A descent by flying
        // does not count as surviving the fall.
        for (int i = 0; i < 100 && !clone.m_20096_(); i++) {
            in("tick");
            flew |= clone.flying();
        }
        assertTrue(clone.m_20186_() < 65 && !flew, "fell to the ground: " + clone.m_20182_());
        assertEquals(full, clone.m_21223_(), "20 blocks without fall damage");
        clone.m_146870_();
        in("tick 2");
    }

    @Test
    void eggSpawnsABossThatFightsWithItsPowers() {
        // Pitch 60 points down at the ground ahead, so the right click uses the egg on a block.
        in("cmd superman suit", "tick 5", "tp 0.5 64 0.5", "give brivilia:superman_clone_spawn_egg", "look 0 60", "tick 2",
                "click right", "tick 3");
        SupermanClone27 clone = liveClone();
        assertTrue(clone != null, "the egg spawns the clone");
        String hud = in("tick 1", "screen hud");
        assertTrue(hud.contains("text \"Superman Clone\""), "its boss bar is on the HUD: " + hud);
        // Matches the bar size and texture offset from the HUD dump, so the bar must be drawn
        // full.
        assertTrue(hud.contains("size 182x5 uv 0.0,5.0"), "full");
        int kinds = 0;
        boolean hurt = false;
        // The suit heals its wearer between blows, so a hit is seen as a drop from one tick to the next.
        for (int i = 0; i < 800 && (kinds < 3 || !hurt) && game.serverPlayer().m_6084_(); i++) {
            float health = game.serverPlayer().m_21223_();
            in("tick");
            hurt |= game.serverPlayer().m_21223_() < health;
            kinds = 0;
            // Recounts each tick the kinds from HEAT to MELEE with a nonzero hit count, so
            // hitCounts of 2,0,5,1 give 3.
            for (int a = SupermanClone27.HEAT; a <= SupermanClone27.MELEE; a++) if (clone.hitCounts[a] > 0) kinds++;
        }
        assertTrue(kinds >= 3, "several of the clone's powers hit: " + Arrays.toString(clone.hitCounts));
        assertTrue(hurt, "and hurt the player");
        clone.m_146870_();
        // Restores the player's health so later tests do not start wounded.
        game.serverPlayer().m_21153_(game.serverPlayer().m_21233_());
        assertFalse(in("tick 2", "screen hud").contains("Superman Clone"), "the bar goes with the clone");
    }

    @Test
    void peacefulLeavesTheCloneWhereMonstersGo() {
        var zombie = spawn("minecraft:zombie 6.5 64 6.5");
        var clone = (SupermanClone27) spawn("brivilia:superman_clone 4.5 64 8.5");
        in("cmd difficulty peaceful", "tick 2");
        // The zombie spawned alongside is the control that shows peaceful removal really ran.
        assertTrue(zombie.m_213877_(), "a monster is removed in peaceful");
        assertTrue(clone.m_6084_() && !clone.m_213877_(), "the clone stays");
        in("cmd difficulty normal");
        clone.m_146870_();
    }
}
