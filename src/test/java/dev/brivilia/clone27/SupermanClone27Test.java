package dev.brivilia.clone27;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.BriviLia;
import dev.brivilia.GameCase;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Set;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

/** N1: the clone from its egg, its boss bar, its AI's powers, and its damage rules. */
class SupermanClone27Test extends GameCase {
    private static SupermanClone27 liveClone() {
        for (var e : game.server().m_129783_().entityList()) if (e instanceof SupermanClone27 c && c.m_6084_()) return c;
        return null;
    }

    private static Set<?> bossViewers(SupermanClone27 clone) throws Exception {
        Field boss = SupermanClone27.class.getDeclaredField("boss");
        boss.setAccessible(true);
        Field players = ServerBossEvent.class.getDeclaredField("players");
        players.setAccessible(true);
        return (Set<?>) players.get(boss.get(clone));
    }

    @Test
    void damageRules() {
        in("tp 0.5 64 0.5", "look 0 0");
        String out = in("spawn brivilia:superman_clone 0.5 64 2.0");
        var clone = (SupermanClone27) game.server().m_129783_().m_6815_(Integer.parseInt(out.substring(out.lastIndexOf(' ') + 1)));
        float full = clone.m_21223_();
        // A bare fist without the suit does not hurt the clone.
        in("click left", "tick 2");
        assertEquals(full, clone.m_21223_());
        // A suited punch does.
        in("cmd superman suit", "tick 2", "click left", "tick 2");
        assertTrue(clone.m_21223_() < full, "a powered hit goes through");
        // Only FROZEN takes; no fall damage.
        assertFalse(clone.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100)));
        assertTrue(clone.m_7292_(new MobEffectInstance(BriviLia.FROZEN.get(), 20)));
        assertFalse(clone.m_142535_(30F, 1F, clone.m_269291_().m_268989_()));
        clone.m_146870_();
        in("tick 2");
    }

    @Test
    void eggSpawnsABossThatFightsWithItsPowers() throws Exception {
        in("cmd superman suit", "tick 5", "tp 0.5 64 0.5", "give brivilia:superman_clone_spawn_egg", "look 0 60", "tick 2",
                "click right", "tick 3");
        SupermanClone27 clone = liveClone();
        assertTrue(clone != null, "the egg spawns the clone");
        assertTrue(bossViewers(clone).contains(game.serverPlayer()), "the player sees its boss bar");
        int kinds = 0;
        boolean hurt = false;
        // The suit heals its wearer between blows, so a hit is seen as a drop from one tick to the next.
        for (int i = 0; i < 800 && (kinds < 3 || !hurt) && game.serverPlayer().m_6084_(); i++) {
            float health = game.serverPlayer().m_21223_();
            in("tick");
            hurt |= game.serverPlayer().m_21223_() < health;
            kinds = 0;
            for (int a = SupermanClone27.HEAT; a <= SupermanClone27.MELEE; a++) if (clone.activationCounts[a] > 0) kinds++;
        }
        assertTrue(kinds >= 3, "the clone uses several powers: " + Arrays.toString(clone.activationCounts));
        assertTrue(hurt, "and hurts the player");
        clone.m_146870_();
        game.serverPlayer().m_21153_(game.serverPlayer().m_21233_());
        in("tick 2");
    }
}
