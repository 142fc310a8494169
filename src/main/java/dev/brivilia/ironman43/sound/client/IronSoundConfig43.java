/*
 * Defines a client config with one enum entry, ironmanSoundPack in the ironman section, and
 * registers it as its own client file while the class initialises. pack() resolves the active pack
 * in order: qaPack when set, then the config value once the spec is loaded, otherwise IRONMANV.
 * IRONMANV is also the result if reading the value throws. The loading event only logs the
 * resolved pack.
 */
package dev.brivilia.ironman43.sound.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CLIENT-DIST-ONLY
 *
 * Client config choosing which sound pack serves the Iron Man events: IRONMANV, FH or ORIGINAL.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class IronSoundConfig43 {

    private static final Logger LOG = LogManager.getLogger("brivilia/ironsound43");

    public enum Pack { IRONMANV, FH, ORIGINAL }

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.EnumValue<Pack> PACK;

    /** Test override (null in normal use); takes precedence over the config value. */
    public static volatile Pack qaPack;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Iron Man sounds (client only).").push("ironman");
        PACK = b.comment("Iron Man's sound pack: IRONMANV = the IronmanV pack (repulsors, engines that follow the flight speed, nanites, landings, missiles),",
                        "FH = Fisk's Heroes' Iron Man sounds, ORIGINAL = the mod's first sounds (Fisk's Heroes' where there was none). Applied at once.")
                .defineEnum("ironmanSoundPack", Pack.IRONMANV);
        b.pop();
        SPEC = b.build();
        // A failed registration is logged once; the pack then stays at the default.
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, "brivilia-sound-client.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man sounds: config file not registered, ironmanSoundPack = IRONMANV ({})", e.toString());
        }
    }

    /**
     * Must keep no initializer: one would run after the static block above and reset the value
     * that block sets.
     */
    public static boolean fileRegistered;

    private IronSoundConfig43() {}

    @SubscribeEvent
    public static void ironSoundConfigLoaded43(ModConfigEvent.Loading e) {
        // Skips load events for any other config of the mod.
        if (e.getConfig().getSpec() != SPEC) return;
        LOG.info("Iron Man sound config loaded: ironmanSoundPack {}", pack());
    }

    public static Pack pack() {
        // Reads the volatile field once so the null check and the return see the same value.
        Pack qa = qaPack;
        if (qa != null) return qa;
        try {
            // Until the config file is loaded, the default is returned rather than the spec value.
            return SPEC.isLoaded() ? PACK.get() : Pack.IRONMANV;
        } catch (RuntimeException e) {
            return Pack.IRONMANV;
        }
    }
}
