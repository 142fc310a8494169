/*
 * Registers the combo network channel during common setup.
 */
package dev.brivilia.combo24;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Combo24Setup {
    private Combo24Setup() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // Queued through enqueueWork so registration runs on the main thread.
        event.enqueueWork(Combo24Net::register);
    }
}
