package dev.brivilia.ironman43.laser.client;

import dev.brivilia.ironman43.laser.IronManLaser43;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Wires the client side of the laser system: the HUD overlay, and the bridges
 * the shared powers read through.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LaserSetup43 {
    /** Set once the matching hook has been registered. */
    public static boolean overlay, poseHook;

    private LaserSetup43() {
    }

    @SubscribeEvent
    public static void ironmanLaserOverlay(RegisterGuiOverlaysEvent e) {
        // Registered above all other overlays, so the laser HUD draws on top.
        e.registerAboveAll("ironman43_laser", (gui, g, partialTick, sw, sh) -> LaserHud43.render(g, partialTick, sw, sh));
        overlay = true;
    }

    @SubscribeEvent
    public static void ironmanLaserClientSetup(FMLClientSetupEvent e) {
        // The shared code reads poses through these bridges. A player counts as posed only while
        // its visual entry exists and is on.
        IronManLaser43.clientPose = p -> {
            LaserVis43 v = LaserVis43.get(p.m_19879_());
            return v != null && v.on();
        };
        IronManLaser43.clientHands = p -> {
            LaserVis43 v = LaserVis43.get(p.m_19879_());
            // An entry that is missing or off reports 0 hands.
            return v != null && v.on() ? v.hands : 0;
        };
        poseHook = true;
    }
}
