/*
 * Registers the ExtraNetwork24 channel during mod common setup; enqueueWork runs register on the
 * main thread after the parallel setup work rather than on the setup worker thread.
 */
package dev.brivilia.power;

import dev.brivilia.network.ExtraNetwork24;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Registers the extra power network during common setup. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExtraSetup24 {
    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(ExtraNetwork24::register);
    }
}
