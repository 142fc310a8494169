/*
 * Checks the uplift and uplift combo abilities through typed commands. A one-time setup first
 * proves that both keys start unbound by matching the exact reply that in() gives. It then binds
 * them to f6 and f7 and puts on the suit. Both ability tests place the player at a fixed spot
 * facing a fresh zombie through zombieAhead. The refusal test faces the other way so that no
 * target is in range.
 */
package dev.brivilia.uplift37;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** K4: uplift and uplift combo on their own keys (unbound by default: bound here as in Controls). */
class Uplift37Test extends GameCase {
    @BeforeAll
    static void bindKeys() {
        // Setup fails outright if either key already has a binding, since the reply must match
        // this text exactly.
        assertEquals("key.brivilia.uplift is not bound", in("press key.brivilia.uplift"));
        assertEquals("key.brivilia.uplift_combo is not bound", in("press key.brivilia.uplift_combo"));
        in("bind key.brivilia.uplift f6", "bind key.brivilia.uplift_combo f7", "cmd superman suit", "tick 20");
    }

    private static LivingEntity zombieAhead() {
        // Yaw 0 faces +z, so the zombie spawned at z 4.5 stands 4 blocks straight ahead of the
        // player at z 0.5.
        in("tp 0.5 64 0.5", "look 0 0");
        LivingEntity zombie = (LivingEntity) spawn("zombie 0.5 64 4.5");
        in("tick 2");
        return zombie;
    }

    @Test
    void upliftLiftsAndBurnsTheTarget() {
        LivingEntity zombie = zombieAhead();
        // Height is taken after the two settling ticks in zombieAhead, as the baseline for the
        // lift check.
        double y0 = zombie.m_20186_();
        in("press key.brivilia.uplift", "tick 40");
        assertTrue(game.serverPlayer().getPersistentData().m_128471_("sr_uplift37_caster"), "the uplift runs");
        // Lifted means more than 3 blocks above the start: with y0 = 64, the zombie must be above
        // 67 after 40 ticks.
        assertTrue(zombie.m_20186_() > y0 + 3, "the victim is lifted");
        in("tick 120");
        // Either outcome passes, since the burn may already have killed the zombie.
        assertTrue(!zombie.m_6084_() || zombie.m_21223_() < zombie.m_21233_(), "and hurt");
        assertTrue(!game.serverPlayer().getPersistentData().m_128471_("sr_uplift37_caster"), "then it ends");
        // Removes a surviving zombie so it is not left standing in range during the other tests.
        if (zombie.m_6084_()) zombie.m_146870_();
    }

    @Test
    void upliftComboEndsInAnExplosion() {
        LivingEntity zombie = zombieAhead();
        log();
        in("press key.brivilia.uplift_combo", "tick 200");
        String log = log();
        // Both the explosion sound and a block turned to air must appear in the log read after the
        // combo.
        assertTrue(log.contains("sound: minecraft:entity.generic.explode") && log.contains("-> minecraft:air"),
                "the combo's explosion breaks the ground");
        assertTrue(!zombie.m_6084_(), "the victim dies");
    }

    @Test
    void noTargetIsRefused() {
        // Yaw 180 faces away from where zombieAhead spawns zombies, so nothing lies in the
        // player's view.
        in("tp 0.5 64 0.5", "look 180 0", "tick 40");
        log();
        in("press key.brivilia.uplift", "tick 3");
        assertTrue(log().contains("No target within 32 blocks"));
    }
}
