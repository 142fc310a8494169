package dev.brivilia.ironman43.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Client-only config for the Mark 85 armour quality and anti-aliasing, kept in its own file. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class Mk85Config43 {

    private static final Logger LOG = LogManager.getLogger("brivilia/mk85config43");

    /** Armour mesh detail levels; every level uses the same textures, light and gloss. */
    public enum Quality {
        /**
         * ForgeConfigSpec stores the constant by name, so renaming one makes existing files fall
         * back to the default.
         */
        LOW("ironman/mk85_lod2.mesh"),
        HIGH("ironman/mk85_lod1.mesh"),
        MAX("ironman/mk85.mesh");

        public final String mesh;
        Quality(String mesh) { this.mesh = mesh; }
    }

    public static final ForgeConfigSpec SPEC;
    /** True only when the config file was registered. */
    public static boolean fileRegistered;
    private static final ForgeConfigSpec.EnumValue<Quality> QUALITY;
    private static final ForgeConfigSpec.BooleanValue ANTI_ALIASING;
    /** Test override: when non-null, {@link #quality()} returns it and the config is not read. */
    public static volatile Quality qaQuality;
    /** Test override for {@link #antiAliasing()}, same contract as qaQuality. */
    public static volatile Boolean qaAntiAliasing;

    static {
        var b = new ForgeConfigSpec.Builder();
        // Each push must be matched by the pop below. The keys become ironmanArmor.armorQuality
        // and graphics.antiAliasing, so renaming a section or key drops saved values.
        b.comment("Iron Man Mark 85 armour (client only).",
                        "Giáp Iron Man Mark 85 (chỉ phía máy khách).")
                .push("ironmanArmor");
        QUALITY = b
                .comment("Iron Man armour quality: LOW = the lightest (8k / 5k / 5k triangles per torso / arm / leg), HIGH = balanced (16k / 10k / 10k),",
                        "MAX = the most detailed (24k / 15k / 15k): MAX may lower performance (FPS). Same textures, light and gloss at every level. Restart the game to apply.",
                        "Độ đẹp của giáp Iron Man: LOW = nhẹ nhất, HIGH = cân bằng, MAX = đẹp nhất (lưới chi tiết nhất): MAX có thể giảm hiệu năng (FPS).",
                        "Cả ba mức cùng texture, ánh sáng và độ bóng. Khởi động lại game để áp dụng.")
                .defineEnum("armorQuality", Quality.MAX);
        b.pop();

        b.comment("Graphics (client only).",
                        "Đồ họa (chỉ phía máy khách).")
                .push("graphics");
        ANTI_ALIASING = b
                .comment("Anti-aliasing for the whole picture: FXAA smooths the jagged edges, then a light contrast-adaptive sharpening keeps the detail crisp.",
                        "Applied as Minecraft's post effect (after the world and the hand, before the HUD); off by itself while an Oculus / Iris shader pack is in use.",
                        "Khử răng cưa cho toàn màn hình: FXAA làm mượt viền răng cưa, rồi làm nét nhẹ để chi tiết vẫn sắc. Tự tắt khi dùng shader pack (Oculus / Iris).")
                .define("antiAliasing", true);
        b.pop();

        SPEC = b.build();
        try {
            // A failure here is only logged; the game keeps running on the fallbacks in quality()
            // and antiAliasing().
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC,
                    "brivilia-graphics-client.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man armour: config file not registered, armorQuality = MAX ({})", e.toString());
        }
    }

    private Mk85Config43() {}

    @SubscribeEvent
    public static void mk85ConfigLoaded43(ModConfigEvent.Loading e) {
        // The mod may have other configs firing this event, so only this SPEC is reported.
        if (e.getConfig().getSpec() == SPEC) LOG.info("Iron Man armour config loaded: armorQuality {}", quality());
    }

    /** Effective anti-aliasing switch: a config that is not loaded or fails to read => ON. */
    public static boolean antiAliasing() {
        // Copied to a local so the null check and the return see the same value.
        Boolean q = qaAntiAliasing;
        if (q != null) return q;
        try {
            // The loaded check comes first; the catch covers a read that throws anyway, also
            // returning ON.
            if (!SPEC.isLoaded()) return true;      // not loaded yet: on
            return ANTI_ALIASING.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Effective tier: a config that is not loaded or fails to read => MAX. */
    public static Quality quality() {
        Quality q = qaQuality;
        if (q != null) return q;
        try {
            return SPEC.isLoaded() ? QUALITY.get() : Quality.MAX;
        } catch (RuntimeException e) {
            return Quality.MAX;
        }
    }
}
