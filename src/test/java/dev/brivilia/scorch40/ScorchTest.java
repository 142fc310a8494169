/*
 * Aims heat vision at the cell 0 64 3, above a stone floor, and holds the key for a set number of
 * ticks. It then checks the block there, the log, and the client's scorch-mark counters. The suit
 * is put on once for the class. Before each test, energy is refilled and the target cell and the
 * cell in front of it are cleared, so no test sees another's fire or blocks.
 */
package dev.brivilia.scorch40;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import dev.brivilia.scorch40.client.ScorchClient40;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** X4: heat vision held on one spot lights fire, a campfire, TNT; scorch marks on the client. */
class ScorchTest extends GameCase {
    /**
     * The air cell above the heated stone; the fire, campfire and TNT all sit here.
     */
    private static final BlockPos SPOT = new BlockPos(0, 64, 3);

    @BeforeAll
    static void suited() {
        in("cmd superman suit", "tick 5");
    }

    @BeforeEach
    void clearSpot() {
        // Full energy so a long hold never stops early for lack of it.
        Energy26.setEnergy(game.serverPlayer(), Energy26.MAX);
        // Clears the cell and the one in front of it, then re-lays the stone floor beneath;
        // draining the log afterwards leaves only this test's changes.
        in("block 0 64 3 air", "block 0 64 2 air", "block 0 63 3 stone", "tick 2");
        log();
    }

    private static ServerLevel level() {
        return game.server().m_129783_();
    }

    private static void aimAt(double x, double y, double z) {
        in(lookAt(new Vec3(x, y, z)));
    }

    private static void heat(int ticks) {
        // Three ticks after release let the last block change and client update arrive before the
        // checks.
        in("hold key.brivilia.heat", "tick " + ticks, "release key.brivilia.heat", "tick 3");
    }

    @Test
    void heldOnGroundLightsFireAndLeavesScorchMarks() {
        // Read before the hold, so only discs laid during this test make the counter rise.
        int spots = ScorchClient40.spotsEver;
        aimAt(0.5, 64.0, 3.5);
        heat(50);
        assertEquals(Blocks.f_50083_, level().m_8055_(SPOT).m_60734_(), "fire on top of the heated block");
        assertTrue(log().contains("block: 0 64 3 minecraft:air -> minecraft:fire"));
        assertTrue(ScorchClient40.spotsEver > spots, "a dwell disc was laid on the client");
        assertTrue(ScorchClient40.segments + ScorchClient40.spots > 0, "marks are kept");
        String render = in("render");
        assertTrue(render.contains("\n  brivilia_scorch40_char "), "and drawn: " + render);
    }

    @Test
    void shortGlanceLightsNothing() {
        aimAt(0.5, 64.0, 3.5);
        // 30 ticks is under the 40-tick dwell that lights fire, so the cell must stay air.
        heat(30);
        assertTrue(level().m_8055_(SPOT).m_60795_(), "under 40 ticks: no fire");
        assertFalse(log().contains("minecraft:fire"));
    }

    @Test
    void heldOnCampfireLightsIt() {
        // The default campfire state with its lit property set to false, so lighting it shows as a
        // change.
        BlockState out = Blocks.CAMPFIRE.m_49966_().m_61124_(BlockStateProperties.f_61443_, false);
        level().m_46597_(SPOT, out);
        // Aims 0.3 up into the campfire's low block, not at the floor under it.
        aimAt(0.5, 64.3, 3.5);
        heat(50);
        BlockState now = level().m_8055_(SPOT);
        assertEquals(Blocks.CAMPFIRE, now.m_60734_());
        assertTrue(now.m_61143_(BlockStateProperties.f_61443_), "the campfire is lit");
    }

    @Test
    void heldOnTntPrimesIt() {
        in("block 0 64 3 tnt");
        // Aims at the centre of the cell's near face so the beam meets the TNT block.
        aimAt(0.5, 64.5, 3.0);
        heat(50);
        String log = log();
        assertTrue(log.contains("block: 0 64 3 minecraft:tnt -> minecraft:air"), log);
        assertTrue(log.contains("sound: minecraft:entity.generic.explode"), "it goes off");
    }
}
