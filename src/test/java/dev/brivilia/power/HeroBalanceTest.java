package dev.brivilia.power;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivilia.GameCase;
import dev.brivilia.pvp26.Pvp26;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** P18: suit melee scaling, PvP amounts against a paired hero (the clone); bleeding is P8's (SupermanPowersTest). */
class HeroBalanceTest extends GameCase {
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
}
