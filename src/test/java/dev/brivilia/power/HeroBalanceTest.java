/*
 * Checks the suit's damage and health numbers against the configured balance values in a running
 * game. It covers a bare-hand click on a zombie, a punch-key jab on the superman clone (read back
 * through Pvp26.lastAmount), and a rewrite of brivilia-balance.toml in the config directory while
 * the game runs. Before every test the position and a slightly lowered view are reset, and 30
 * ticks let the suit settle.
 */
package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivilia.GameCase;
import dev.brivilia.pvp26.Pvp26;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P18: suit melee scaling, PvP amounts against a paired hero (the clone), a balance file edit while running; bleeding is P8's (SupermanPowersTest). */
class HeroBalanceTest extends GameCase {
    /**
     * Spawns at height 64, the level the player stands on, so the x and z arguments alone place
     * the target in front of the player.
     */
    private static LivingEntity spawn(String what, double x, double z) {
        return (LivingEntity) spawn(what + " " + x + " 64 " + z);
    }

    @BeforeEach
    void suited() {
        if (!PowerEvents.hasSuit(game.serverPlayer())) in("cmd superman suit");
        in("tp 0.5 64 0.5", "look 0 10", "tick 30");
    }

    @Test
    void suitMeleeIsScaledToTheConfiguredSix() {
        LivingEntity zombie = spawn("zombie", 0.5, 2.5);
        // Pitch 20 aims the click at the zombie 2 blocks ahead; 20 minus 6 expects exactly the
        // configured six, not the 15 the suited hand deals as its attack value.
        in("look 0 20", "tick 2", "click left", "tick 2");
        assertEquals(20.0F - 6.0F, zombie.m_21223_(), 1e-4F, "15 bare-hand damage scaled to 6");
        zombie.m_146870_();
    }

    @Test
    void pairedHeroTakesThePvpAmount() {
        LivingEntity clone = spawn("brivilia:superman_clone", 0.5, 3.5);
        float before = clone.m_21223_();
        in("press key.brivilia.punch", "tick 8");
        assertEquals(2.5F, Pvp26.lastAmount, 1e-4F, "PvP jab amount");
        assertEquals(before - 2.5F, clone.m_21223_(), 1e-4F);
        clone.m_146870_();
    }

    @Test
    void balanceEditedOnDiskReachesTheClient() throws IOException {
        LivingEntity clone = spawn("brivilia:superman_clone", 0.5, 3.5);
        in("tick 2");
        // Looks the clone up by the same id in the client level, to get the client's copy, whose
        // max health must follow the server's.
        LivingEntity twin = (LivingEntity) game.minecraft().f_91073_.m_6815_(clone.m_19879_());
        assertEquals(180.0F, twin.m_21233_(), 1e-4F);
        Path file = FMLPaths.CONFIGDIR.get().resolve("brivilia-balance.toml");
        // A plain text replace, so it needs the file to hold the exact text maxHealth = 180.0; two
        // ticks later the client copy should read 90.
        Files.writeString(file, Files.readString(file).replace("maxHealth = 180.0", "maxHealth = 90.0"));
        in("tick 2");
        assertEquals(90.0F, twin.m_21233_(), 1e-4F, "the edited clone health, synced to the client's copy");
        clone.m_146870_();
    }
}
