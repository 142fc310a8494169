package dev.brivilia.client;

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
 * Tùy chọn thanh kỹ năng và tâm ngắm / Skill bar and crosshair options.
 *
 * <p>Client config in its own file, brivilia-hud-client.toml.
 *
 * <p>Hai cấp: {@code override} (lệnh tức thì, không bền) ghi đè file.
 * Two levels: the session override wins over the file value.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class SkillHud42Config {

    private static final Logger LOG = LogManager.getLogger("brivilia/skillhud42");

    public enum Layout {
        /** Một cột / Single column at the right edge. */
        RIGHT,
        /** Một hàng / Single row beside the hotbar. */
        BOTTOM_RIGHT,
        /** Không thanh / No skill bar. */
        HIDDEN
    }

    /** Crosshair style. */
    public enum Crosshair {
        /** Tâm ngắm của mod / The mod's crosshair. */
        HERO,
        /** Tâm gốc / Minecraft's crosshair. */
        VANILLA,
        /** Không tâm ngắm / No crosshair from the mod. */
        OFF
    }

    public static final ForgeConfigSpec SPEC;

    /**
     * Both are set once in the static block below, before SPEC is built.
     */
    private static final ForgeConfigSpec.EnumValue<Layout> LAYOUT;
    private static final ForgeConfigSpec.EnumValue<Crosshair> CROSSHAIR;

    /** Override phiên chơi / Session override, mất khi thoát game. */
    public static volatile Layout override;
    /** Override tâm ngắm phiên chơi / Session crosshair override. */
    public static volatile Crosshair crosshairOverride;
    /** false nếu file config không đăng ký được / false if the config file was not registered. */
    public static boolean fileRegistered;

    static {
        // Keys live under the [hud] section of the file. push and pop must stay paired before
        // build().
        var b = new ForgeConfigSpec.Builder();
        b.comment("Skill bar (client only).",
                        "Thanh kỹ năng (chỉ phía máy khách).")
                .push("hud");
        LAYOUT = b.comment("Where the skill bar is drawn: RIGHT = one column on the right edge, "
                        + "BOTTOM_RIGHT = one row beside the hotbar, HIDDEN = no skill bar.",
                        "Vị trí thanh kỹ năng: RIGHT = một cột ở mép phải, "
                        + "BOTTOM_RIGHT = một hàng cạnh thanh vật phẩm, HIDDEN = ẩn.")
                .defineEnum("skillHud", Layout.RIGHT);
        CROSSHAIR = b.comment(
                        "Crosshair: HERO = the mod's crosshair (in the over-the-shoulder view where the "
                                + "aim really lands, and in first person for a suited",
                        "Superman or a transformed Shazam), VANILLA = Minecraft's crosshair (the shoulder view "
                                + "gets it too, at the aim point), OFF = no crosshair from the mod.",
                        "Tâm ngắm: HERO = tâm ngắm của mod (góc nhìn qua vai đặt đúng chỗ ngắm, và "
                                + "góc nhìn thứ nhất khi là Superman/Shazam), VANILLA = tâm gốc, "
                                + "OFF = tắt.")
                .defineEnum("crosshairStyle", Crosshair.HERO);
        b.pop();
        SPEC = b.build();

        // If registration throws, fileRegistered stays false and SPEC never loads. layout() and
        // crosshair() then keep returning their defaults.
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC,
                    "brivilia-hud-client.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            // A failed registration must not kill the game; the defaults apply.
            LOG.warn("Skill bar: config file not registered, skillHud = RIGHT ({})",
                    e.toString());
        }
    }

    private SkillHud42Config() {}

    /** Logs the loaded values once this module's config is loaded. */
    @SubscribeEvent
    public static void skillHudConfigLoaded(ModConfigEvent.Loading e) {
        // This event fires for each config of the mod, and the spec identity check picks out this
        // file.
        if (e.getConfig().getSpec() == SPEC)
            LOG.info("Skill bar config loaded: skillHud {}, crosshairStyle {}", layout(),
                    crosshair());
    }

    public static Layout layout() {
        // The volatile field is read once, so the null check and the return see the same value.
        var o = override;
        if (o != null) return o;
        try {
            // Config not loaded yet or unreadable: fall back to the default.
            return SPEC.isLoaded() ? LAYOUT.get() : Layout.RIGHT;
        } catch (RuntimeException e) {
            return Layout.RIGHT;
        }
    }

    public static Crosshair crosshair() {
        // Read once, for the same reason as in layout().
        var o = crosshairOverride;
        if (o != null) return o;
        try {
            // Same fallback as layout().
            return SPEC.isLoaded() ? CROSSHAIR.get() : Crosshair.HERO;
        } catch (RuntimeException e) {
            return Crosshair.HERO;
        }
    }
}
