package dev.brivilia.scorch40;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Config for heat vision setting things on fire and the scorch trails.
 */
public final class Scorch40Config {

    private static final Logger LOG = LogUtils.getLogger();

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.BooleanValue IGNITE;
    private static final ForgeConfigSpec.IntValue DWELL_TICKS;
    private static final ForgeConfigSpec.BooleanValue MARKS;

    /**
     * Set before the registration attempt, so a failed registration is never retried and the
     * in-code defaults stay in use.
     */
    private static boolean registered;

    /**
     * QA hook: forces {@link #laserIgnitesBlocks} to the value here (instead of the config file)
     * when it is not {@code null}.
     */
    public static volatile Boolean qaIgniteOverride = null;

    static {
        // Built once when the class loads. register() and every accessor depend on SPEC existing.
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Heat vision (R) fire and scorch marks (Superman Rise fix40).",
                        "Lửa và vết cháy của tia nhiệt (R).")
                .push("heatVision");
        IGNITE = b.comment(
                        "Heat vision held about 2 s on one spot starts a fire there like flint and steel (also lights campfires and",
                        "candles and primes TNT). Only where the player may build; protection mods can veto it. A sweep never lights anything.",
                        "Giữ tia nhiệt ~2 giây vào một điểm sẽ gây cháy như đá lửa (cả lửa trại, nến, kích nổ TNT). Lia qua không gây cháy.")
                .define("laserIgnitesBlocks", true);
        DWELL_TICKS = b.comment(
                        "How long (ticks, 20 = 1 s) the beam must stay within ~0.6 block of one spot before it ignites.",
                        "Thời gian giữ tia (tick, 20 = 1 giây) trước khi gây cháy.")
                .defineInRange("igniteDwellTicks", 40, 10, 200);
        MARKS = b.comment(
                        "Client: the normal laser and the Laser Blast leave glowing scorch trails on the blocks they sweep over",
                        "(cosmetic, they cool down to black marks and fade after about a minute).",
                        "Máy khách: tia để lại vệt cháy đỏ rực trên khối, nguội dần thành vệt đen rồi mờ đi sau khoảng một phút.")
                .define("scorchMarks", true);
        b.pop();
        SPEC = b.build();
    }

    private Scorch40Config() {
    }

    /** Registers this module's config. No-op on re-call; falls back to in-code defaults on failure. */
    public static void register() {
        if (registered) {
            return;
        }
        // Marked first so a second call returns even if this attempt throws.
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Scorch40Config.SPEC,
                    "brivilia-scorch.toml");
        } catch (RuntimeException e) {
            LOG.warn("Scorch40: config not registered, defaults in use ({})", e.toString());
        }
    }

    // ------------------------------------------------------------------ accessors

    /** Config value, or {@code fallback} before the spec is loaded or if it cannot be read. */
    private static boolean get(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try {
            // Until Forge has loaded the file, isLoaded() is false, so early callers get the
            // fallback instead of an exception.
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Config value, or {@code fallback} before the spec is loaded or if it cannot be read. */
    private static int get(ForgeConfigSpec.IntValue value, int fallback) {
        try {
            return SPEC.isLoaded() ? value.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public static boolean laserIgnitesBlocks() {
        // The volatile is read once, so the null check and the returned value see the same
        // override.
        final Boolean override = qaIgniteOverride;
        return override != null ? override : get(IGNITE, true);
    }

    public static int igniteDwellTicks() {
        // Repeats the spec range so a fallback or out-of-range value is clamped too: 5 becomes 10
        // and 500 becomes 200.
        return Math.max(10, Math.min(200, get(DWELL_TICKS, 40)));
    }

    public static boolean scorchMarks() {
        return get(MARKS, true);
    }
}
