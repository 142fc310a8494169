/*
 * Runs the ultimate as one long scenario on the shared player. A press before the suit is refused.
 * A cast then spends the stored energy and is ticked in fixed steps to check the delayed
 * detonation. A second press is refused for low energy, and a relog stops the crater digging.
 * Energy is read from the player's persistent data under sr_energy26, and packets to the client
 * and block changes are read from the log.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** P11: the ultimate (U) needs energy 80, casts 100 ticks, then a shock front and a crater; P18 boss cap. */
class UltimateTest extends GameCase {
    private static LivingEntity spawn(String what, double x, double z) {
        return (LivingEntity) spawn(what + " " + x + " 64 " + z);
    }

    private static float energy() {
        return game.serverPlayer().getPersistentData().m_128457_("sr_energy26");
    }

    @Test
    void castDetonatesInDistanceOrderAndLeavesACrater() {
        in("press key.brivilia.ultimate", "tick 5");
        // Checked before the suit is put on, so no cast packet may appear.
        assertTrue(!log().contains("ultimate26 to client State"), "no cast without the suit");

        in("cmd superman suit", "tick 5");
        // The near zombie is 8 blocks away and the far one about 36 (sqrt(30² + 20²) ≈ 36.1), so
        // the spreading front reaches them on different ticks; the wither counts as a boss.
        LivingEntity near = spawn("zombie", 0.5, 8.5), far = spawn("zombie", 30.5, 20.5), boss = spawn("wither", 0.5, -9.5);
        // Clears the log so the cast-phase check reads only this press.
        log();
        in("press key.brivilia.ultimate", "tick 3");
        assertEquals(0.0F, energy(), 0.01F, "the cast spends all energy");
        assertTrue(log().contains("ultimate26 to client State"), "cast phase sent to the client");
        // 3 plus 97 makes 100 ticks since the press, the full cast, and no damage may have landed
        // yet.
        in("tick 97");
        assertTrue(near.m_6084_() && far.m_6084_(), "nothing hurt before the detonation");
        in("tick 2");
        assertTrue(near.m_21223_() < 20.0F, "the front reaches the near target first");
        assertEquals(20.0F, far.m_21223_(), "the far target is not reached yet");
        // Sixteen more ticks let the front cover the remaining distance to the far zombie.
        in("tick 16");
        assertTrue(far.m_21223_() < 20.0F, "the front reaches the far target within 16 ticks: " + far + " " + game.serverPlayer());
        assertTrue(game.serverPlayer().m_284548_().m_8055_(new BlockPos(0, 63, 0)).m_60795_(), "crater at the origin");
        String log = log();
        assertTrue(log.contains("ultimate26 to client Detonate"));
        assertTrue(game.serverPlayer().m_6084_(), "the caster survives");
        assertTrue(boss.m_21223_() < boss.m_21233_(), "the boss is hit");
        // The boss loses exactly 25, the boss cap, rather than the blast's full damage.
        assertEquals(boss.m_21233_() - 25.0F, boss.m_21223_(), 1e-3F, "but a boss takes the ultimate's 25 boss hit");

        // Twenty ticks of regained energy still leave it under 80, so the next press must be
        // refused.
        in("tick 20");
        log();
        in("press key.brivilia.ultimate", "tick 3");
        assertTrue(energy() < 80.0F);
        assertFalse(log().contains("ultimate26 to client State"), "refused below 80 energy");

        // A single tick still logs block changes while the crater is dug; after relog, five ticks
        // must log none.
        assertTrue(in("tick", "log").contains("block: "), "the crater is still being dug");
        assertFalse(in("relog", "tick 5", "log").contains("block: "), "closing the world stops it");
    }
}
