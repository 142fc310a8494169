package dev.brivilia.finisher40.client;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * M-wheel integration: registers the chokehold and eye-pierce finishers as
 * wheel slices through {@link Finisher40ClientLinks} and groups them under
 * "finisher" when the wheel supports grouping.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Finisher40Wheel {

    private static final Logger LOG = LogManager.getLogger("brivilia/finisher40");

    public static final ResourceLocation ICON_CHOKEHOLD = new ResourceLocation("brivilia", "textures/gui/finisher40_chokehold.png");
    public static final ResourceLocation ICON_EYE_PIERCE = new ResourceLocation("brivilia", "textures/gui/finisher40_eye_pierce.png");

    static final String GROUP = "finisher";
    static final String GROUP_NAME = "wheel.brivilia.group.finisher";

    /** Number of wheel slices registered (2 once both are registered). */
    public static int registered;
    /** How many times a registered wheel action has been fired. */
    public static int triggered;
    /** How many times registration was attempted (diagnostic). */
    public static int registrations;
    /** Whether both slices were grouped. */
    public static boolean grouped;
    /** Human-readable grouping result (diagnostic). */
    public static String groupStatus = "not tried";

    private Finisher40Wheel() {}

    @SubscribeEvent
    public static void finisherWheelSetup(FMLClientSetupEvent e) {
        // enqueueWork defers registration until the parallel setup phase can run it on the main
        // thread.
        e.enqueueWork(Finisher40Wheel::register);
    }

    /** Register both slices on the M-wheel; returns whether both were registered. */
    public static boolean register() {
        registrations++;
        boolean chokeRegistered = Finisher40ClientLinks.registerWheel("chokehold", "wheel.brivilia.chokehold", ICON_CHOKEHOLD,
                Finisher40Client::available, () -> {
                    triggered++;
                    Finisher40Client.trigger(1);
                }, () -> 0d);

        // Eye-pierce is only attempted once chokehold succeeded, so a partial result never leaves
        // just one slice counted as registered.
        boolean eyeRegistered = chokeRegistered && Finisher40ClientLinks.registerWheel("eye_pierce", "wheel.brivilia.eye_pierce", ICON_EYE_PIERCE,
                Finisher40Client::available, () -> {
                    triggered++;
                    Finisher40Client.trigger(2);
                }, () -> 0d);

        if (chokeRegistered && eyeRegistered) {
            registered = 2;
            Finisher40ClientLinks.wheelRegistered = true;
            // the group uses the chokehold icon for both slices
            boolean g1 = Finisher40ClientLinks.groupWheel("chokehold", GROUP, GROUP_NAME, ICON_CHOKEHOLD);
            // The second slice is grouped only if the first grouping succeeded.
            boolean g2 = g1 && Finisher40ClientLinks.groupWheel("eye_pierce", GROUP, GROUP_NAME, ICON_CHOKEHOLD);
            grouped = g1 && g2;
            // When grouping fails, both slices stay on the wheel as separate entries.
            groupStatus = grouped ? "grouped" : "ComboWheel40.group not in this build (two slices)";
            LOG.info("Finishers registered on the M wheel (chokehold, eye_pierce; {})", groupStatus);
        } else {
            LOG.info("Finishers: M wheel not available ({}); /superman finisher <chokehold|eye_pierce> still works",
                    Finisher40ClientLinks.wheelStatus);
        }
        return chokeRegistered && eyeRegistered;
    }

    /** Re-registers the wheel slices if they disappear from the wheel. */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
    public static final class WheelWatch {
        private static int ticks;

        private WheelWatch() {}

        @SubscribeEvent
        public static void finisherWheelWatch(TickEvent.ClientTickEvent e) {
            // This checks every 20th END tick, and only once both slices have been registered.
            if (e.phase != TickEvent.Phase.END || ++ticks % 20 != 0 || registered != 2) return;
            Collection<?> ids = Finisher40ClientLinks.wheelIds();
            // A null id list is not treated as missing slices. Re-registration happens only when
            // the wheel reports either id absent.
            if (ids != null && (!ids.contains("chokehold") || !ids.contains("eye_pierce"))) {
                register();
            }
        }
    }

}
