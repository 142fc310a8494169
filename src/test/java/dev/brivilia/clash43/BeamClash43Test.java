package dev.brivilia.clash43;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.brivilia.GameCase;
import dev.brivilia.power.Energy26;
import dev.brivilia.power.PowerEvents;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/**
 * N3: two opposing laser blasts lock into a clash, push back and forth, and the winner blasts the
 * loser. The stand-in has one client; the rival is a second server player whose blast arrives as its
 * client would send it (action 10, resent every 10 ticks while held).
 */
class BeamClash43Test extends GameCase {
    @Test
    void opposingBlastsLockAndTheWinnerBlastsTheLoser() {
        var level = game.server().m_129783_();
        ServerPlayer rival = new ServerPlayer(game.server(), level, new GameProfile(UUID.randomUUID(), "Rival"));
        rival.m_7678_(0.5, 64, 3.5, 180F, 0F);
        rival.m_5616_(180F);
        game.server().m_6846_().m_11261_(new Connection(), rival);
        game.server().m_129892_().m_230957_(rival.m_20203_(), "superman suit");
        in("cmd superman suit", "tick 20", "tp 0.5 64 0.5", "look 0 0");
        // Equal shooters hold the line forever: we come in with less energy left.
        Energy26.setEnergy(game.serverPlayer(), 48F);
        // Blast mode from the laser wheel (O), then hold R at the rival.
        in("press key.brivilia.menu", "tick 3", "gui 178 146", "tick 2");
        log();
        long locks = BeamClash43.locks, blasts = BeamClash43.blasts;
        in("hold key.brivilia.heat");
        for (int t = 0; t < 200 && BeamClash43.blasts == blasts; t++) {
            if (t % 10 == 0) PowerEvents.handleAction(rival, 10);
            in("tick 1");
        }
        double push = game.minecraft().f_91074_.m_20184_().m_165924_();
        in("release key.brivilia.heat", "tick 2");
        PowerEvents.handleAction(rival, 2);
        String log = log();
        assertTrue(BeamClash43.locks > locks, "the beams lock: " + BeamClash43.last);
        assertTrue(log.contains("brivilia:clash43 to client Sync"), "the clash is synced to the client");
        assertTrue(log.contains("brivilia:clash43.lock"), "and heard");
        assertTrue(BeamClash43.blasts > blasts, "the tug of war ends in a blast: " + BeamClash43.last);
        assertEquals(game.serverPlayer().m_19879_(), BeamClash43.lastLoser, "the shooter with less energy loses");
        // The suit shrugs off the blast's damage (heroes bounce hero hits) but not its push.
        assertTrue(push > 1.0, "the loser is blasted back: " + push);
    }
}
