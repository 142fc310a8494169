package dev.brivilia.clark45;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Настройки Кларка: {@code enabled} — общий выключатель функции (false = её нет
 * вовсе: ни облика Кларка, ни клавиши у Супермена), {@code defaultOn} — значение для
 * игрока, который никогда не трогал {@code /clark on|off}. В прогоне QA-харнеса
 * ({@code -Dqa37.full=true}) игрок по умолчанию начинает без облика.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Clark45Config {

    private static final Logger LOG = LogUtils.getLogger();

    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.BooleanValue DEFAULT_ON;

    private static boolean registered;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Clark Kent: with the full Superman suit on, the Transform key (K) turns"
                + " Superman into Clark Kent (a whirlwind spin)",
                "and back (he tears his shirt open). His powers stay the same.").push("clark");
        ENABLED = b.comment("false: the Clark Kent feature is off for everyone (no Clark look,"
                + " K does nothing for Superman).").define("enabled", true);
        DEFAULT_ON = b.comment("Each player switches it for himself with /clark on|off; this is"
                + " the setting of a player who never did.").define("defaultOn", true);
        b.pop();
        SPEC = b.build();
        // The static block registers the file itself, so the first touch of any constant is
        // enough. Later calls to register() do nothing.
        register();
    }

    private Clark45Config() {
    }

    /** Регистрация конфига: идемпотентна; при ошибке остаются значения по умолчанию. */
    static void register() {
        if (registered) {
            return;
        }
        // The flag is set before the attempt, so a failed registration is not retried. The spec
        // then keeps its built-in defaults.
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-clark.toml");
        } catch (RuntimeException e) {
            LOG.warn("Clark Kent: config file not registered, defaults in use ({})", e.toString());
        }
    }

    /** Включена ли функция вообще (пока конфиг не загружен — да). */
    public static boolean enabled() {
        try {
            // Reading a value before the file is loaded throws. The fallback true matches the
            // default given to define("enabled", true).
            return ENABLED.get();
        } catch (RuntimeException notLoadedYet) {
            return true;
        }
    }

    /**
     * Значение для игрока, не трогавшего {@code /clark on|off}; в прогоне QA-харнеса
     * ({@code -Dqa37.full=true}) всегда false.
     */
    public static boolean defaultOn() {
        // The harness flag wins over the file and is checked before any config read. Under
        // -Dqa37.full=true the result is false even when defaultOn is true.
        if (QA_HARNESS) {
            return false;
        }
        try {
            // The fallback true matches define("defaultOn", true), so an unloaded config and an
            // untouched file behave the same.
            return DEFAULT_ON.get();
        } catch (RuntimeException notLoadedYet) {
            return true;
        }
    }

    /** Флаг прогона QA-харнеса: -Dqa37.full=true. */
    private static final boolean QA_HARNESS = Boolean.getBoolean("qa37.full");
}
