/*
 * Two ordered steps share one player. The first transforms, lowers the hood and picks bolts on the
 * wheel, then relogs. The second relies on that state, kills the player and respawns. The saved
 * state lives in the player's persistent data under sr_shazam42, and the tests read its "t" and
 * "rb" flags directly.
 */
package dev.brivilia.shazam42;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.GameCase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Z18: the form, hood and bolt mode across a relog, and the hood and bolts across death and respawn. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShazamPersistenceTest extends GameCase {

    private static CompoundTag saved(ServerPlayer p) {
        return p.getPersistentData().m_128469_("sr_shazam42");
    }

    @Test
    @Order(1)
    void relogRestoresFormHoodAndBolts() {
        in("cmd superman suit shazam", "tick 5", "press key.brivilia.shazam_transform", "tick 45");
        in("press key.brivilia.shazam_hood", "tick 12");
        // Holding the menu key opens the wheel, and the click at 262,120 picks bolts, the same
        // spot ShazamTest's bolts helper uses.
        in("hold key.brivilia.menu", "tick 3", "gui 262 120", "release key.brivilia.menu", "tick 3");
        ServerPlayer before = game.serverPlayer();
        assertTrue(Shazam42.isTransformed(before));
        // Relog replaces the server player, so the state checked afterwards must have been
        // restored from saved data.
        in("relog");
        ServerPlayer p = game.serverPlayer();
        assertNotSame(before, p, "a new player loaded from the saved data");
        Shazam42.St s = Shazam42.state(p);
        assertTrue(s != null && s.transformed && !s.hood && s.rBolts, "restored on login: " + saved(p));
        in("tick 20");
        assertTrue(Shazam42.isTransformed(game.minecraft().f_91074_), "and synced to the client");
        assertEquals(50F, p.m_21233_());
    }

    @Test
    @Order(2)
    void deathRevertsAndRespawnKeepsHoodAndBolts() {
        ServerPlayer p = game.serverPlayer();
        // Reads the hood lowered in the first test, which the order guarantees has run.
        assertFalse(Shazam42.hoodUp(p), "hood down before death (up is the default)");
        // 1000 damage is far over the 50 max health, so this one hit kills.
        p.m_6469_(p.m_269291_().m_287172_(), 1000F);
        in("tick 2");
        assertFalse(p.m_6084_());
        assertFalse(Shazam42.isTransformed(p), "death reverts the form");
        // The saved "t" flag is cleared too, not just the live state.
        assertFalse(saved(p).m_128471_("t"));
        assertFalse(p.m_150110_().f_35936_, "and takes the flight");
        in("respawn", "tick 2");
        ServerPlayer fresh = game.serverPlayer();
        assertNotSame(p, fresh);
        CompoundTag kept = saved(fresh);
        // On the new player object the form is still off, while the lowered hood and the bolt
        // choice carried across.
        assertTrue(!kept.m_128471_("t") && !Shazam42.hoodUp(fresh) && kept.m_128471_("rb"), "hood and bolts kept: " + kept);
    }
}
