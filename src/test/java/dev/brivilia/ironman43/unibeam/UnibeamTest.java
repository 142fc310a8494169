/*
 * Tests the unibeam held on key.brivilia.cold. It covers a charge phase without damage, a beam
 * that kills a zombie and costs energy, block burning when the breaksBlocks config is on, and a
 * refusal on low energy. Each test begins with settle, which suits up and waits 100 ticks.
 */
package dev.brivilia.ironman43.unibeam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivilia.ironman43.IronWeaponsCase;
import dev.brivilia.power.Energy26;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

/** W7: the unibeam (hold C): charge, beam, block burn, and the energy refusal. */
class UnibeamTest extends IronWeaponsCase {

    /** Lets an earlier test's cooldown run out and the client's energy mirror catch up. */
    private static void settle() {
        suitUp();
        in("tick 100");
    }

    @Test
    void holdChargesThenBeamsUntilRelease() {
        settle();
        LivingEntity zombie = mob("zombie 0.5 64 8.5");
        // At 25 ticks the beam is still charging. Thirty more bring it on and burn the zombie
        // down.
        in("hold key.brivilia.cold", "tick 25");
        assertEquals(20f, zombie.m_21223_(), 0.01f, "still charging");
        assertTrue(log().contains("sound: brivilia:ironman43.unibeam_charge"));
        in("tick 30");
        assertFalse(zombie.m_6084_(), "the beam burns the zombie down");
        assertTrue(log().contains("sound: brivilia:ironman43.unibeam_fire"));
        // Energy must sit within 3 units of 100 less the start cost.
        assertEquals(100f - UniConfig43.energyToStart(), Energy26.energy(p()), 3f, "lighting it costs its energy");
        in("release key.brivilia.cold", "tick 5");
        assertTrue(log().contains("packet: brivilia:ironman43_unibeam to client Fx"));
    }

    @Test
    void beamBurnsThroughABlockWhenAllowed() {
        @SuppressWarnings("unchecked")
        var breaks = (ForgeConfigSpec.ConfigValue<Boolean>) UniConfig43.SPEC.getValues().get("unibeam.breaksBlocks");
        breaks.set(true);
        try {
            settle();
            // Dirt at 0 65 6 lies in front of the player. Seventy ticks of holding cover the
            // charge and the burn, and the log must record the dirt turning to air.
            in("block 0 65 6 dirt", "hold key.brivilia.cold", "tick 70", "release key.brivilia.cold", "tick 3");
            assertTrue(level().m_8055_(new BlockPos(0, 65, 6)).m_60795_(), "burnt through");
            assertTrue(log().contains("block: 0 65 6 minecraft:dirt -> minecraft:air"));
        } finally {
            breaks.set(false);
        }
    }

    @Test
    void withTooLittleEnergyTheUnibeamIsRefused() {
        settle();
        // With energy set to 10, the HUD must show the refusal, nothing may be spent over the next
        // 40 ticks, and no fire sound may play.
        Energy26.setEnergy(p(), 10f);
        in("hold key.brivilia.cold", "tick 5");
        String hud = in("screen hud");
        assertTrue(hud.contains("Not enough energy for the unibeam"), hud);
        in("tick 40", "release key.brivilia.cold", "tick 2");
        assertTrue(Energy26.energy(p()) >= 10f, "nothing spent");
        assertFalse(log().contains("sound: brivilia:ironman43.unibeam_fire"), "no beam");
    }
}
