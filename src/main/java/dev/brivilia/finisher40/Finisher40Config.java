/*
 * Holds the finisher tuning values: it builds a Forge config spec once in the static initializer
 * and registers it as the COMMON file brivilia-finisher.toml. Each accessor reads its value only
 * after the spec has loaded and returns a fixed fallback before that or when the read throws. So
 * the finisher keeps working on defaults even if the file was never registered. The two damage
 * numbers are not stored here and are forwarded to Balance42Config. The MOD-bus Loading event logs
 * the values once this spec loads.
 */
package dev.brivilia.finisher40;

import dev.brivilia.balance42.Balance42Config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The finisher tuning (brivilia-finisher.toml).
 *
 * <p>The finisher damage numbers - the PvE heavy hit and the PvP damage - are read from
 * {@link Balance42Config}. What stays here is the execute threshold, the PvP execute share
 * (pvpExecuteBelow), the energy cost and the casting range.</p>
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Finisher40Config
{
    /**
     * Uses the same logger name as Finisher40Links, so both classes log under one category.
     */
    private static final Logger LOG = LogManager.getLogger("brivilia/finisher40");

    /**
     * Built once in the static initializer; the Loading handler compares against this exact
     * instance.
     */
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.DoubleValue EXECUTE_MAX_HEALTH;
    private static final ForgeConfigSpec.DoubleValue PVP_EXECUTE_BELOW;
    private static final ForgeConfigSpec.DoubleValue ENERGY_COST;
    private static final ForgeConfigSpec.DoubleValue RANGE;

    /**
     * Set before the registration attempt, so a failed registration is never retried.
     */
    private static boolean registered;
    /**
     * True only when registerConfig returned without throwing; when false, every accessor serves
     * its fallback.
     */
    public static boolean fileRegistered;

    static {
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                "Finishers on the M wheel: Chokehold and Eye Pierce.",
                "Đòn kết liễu trên vòng chọn M: Bóp cổ nổ đầu và Bắn xuyên mắt.")
                .push("finisher");

        EXECUTE_MAX_HEALTH = b.comment(
                        "Mobs and normal players (without the full suit) up to this max health are executed outright.",
                        "Bigger mobs and bosses take the heavy hit instead and are released. The finishers' damage numbers (fix42: the heavy hit",
                        "and the PvP damage) are in brivilia-balance.toml (finisherHeavy [pve], finisher [pvp]).",
                        "Quái và người chơi thường (không mặc đủ bộ đồ) có máu tối đa đến mức này bị kết liễu ngay.",
                        "Sát thương của đòn kết liễu (fix42) nằm trong brivilia-balance.toml.")
                .defineInRange("executeMaxHealth", 100.0D, 1.0D, 10000.0D);

        // Example: a suited target with 40 max health is executed when 2.0 or less health remains
        // after the move's damage, since 0.05 × 40 = 2. The float default is widened to double
        // here.
        PVP_EXECUTE_BELOW = b.comment(
                        "Suited players and the Superman clone ARE executed when, at the finishing blow and after the move's own damage,",
                        "their health is at or below this share of their max health (0.05 = 5%). 0 turns it off.",
                        "Người chơi mặc đồ và Superman nhân bản VẪN bị kết liễu nếu, lúc đòn kết thúc (sau sát thương của chiêu),",
                        "máu còn bằng hoặc dưới tỉ lệ này của máu tối đa (0.05 = 5%). 0 = tắt.")
                .defineInRange("pvpExecuteBelow", 0.05F, 0.0D, 1.0D);

        ENERGY_COST = b.comment(
                        "Energy cost per finisher (not charged when consumeEnergy is off in brivilia-common.toml).",
                        "Năng lượng tiêu hao mỗi đòn.")
                .defineInRange("energyCost", 25.0D, 0.0D, 100.0D);

        // The builder enforces 4 to 32 blocks; range() clamps again to the same bounds.
        RANGE = b.comment(
                        "How far (blocks) a target may be: farther than arm's reach, Superman dashes to it first.",
                        "Tầm xa tối đa (khối); xa hơn tầm tay thì Superman lao tới trước.")
                .defineInRange("range", 24.0D, 4.0D, 32.0D);

        // Closes the "finisher" section that push opened; every define above it lands inside that
        // section.
        b.pop();
        SPEC = b.build();

        // Registering from the static initializer means the first touch of this class registers
        // the file. The guard makes later calls to register() do nothing.
        register();
    }

    private Finisher40Config()
    {
    }

    static void register()
    {
        if (registered) return;
        registered = true;
        try
        {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC,
                    "brivilia-finisher.toml");
            fileRegistered = true;
        }
        catch (RuntimeException e)
        {
            // After this failure the spec is never loaded, so get() returns the coded fallbacks.
            LOG.warn("Finishers: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void finisherConfigLoaded(ModConfigEvent.Loading event)
    {
        // Loading fires for every config of the mod on the MOD bus, so this identity check keeps
        // the log to this file only.
        if (event.getConfig().getSpec() == SPEC)
        {
            LOG.info("Finisher config loaded: execute up to {} HP, heavy {}, pvp {} (executed at or below {} of max health), cost {}, range {}",
                    executeMaxHealth(), heavyDamage(), pvpDamage(), pvpExecuteBelow(), energyCost(), range());
        }
    }

    /**
     * Returns the fallback while the spec is not loaded and whenever reading the value throws.
     * Accessors can therefore be called at any time during startup.
     */
    private static double get(ForgeConfigSpec.DoubleValue v, double fallback)
    {
        try
        {
            return SPEC.isLoaded() ? v.get() : fallback;
        }
        catch (RuntimeException e)
        {
            return fallback;
        }
    }

    public static float executeMaxHealth()
    {
        return (float) get(EXECUTE_MAX_HEALTH, 100.0D);
    }

    /**
     * Heavy (non-execute) damage, forwarded from {@link Balance42Config#finisherHeavy()}.
     */
    public static float heavyDamage()
    {
        return Balance42Config.finisherHeavy();
    }

    /**
     * PvP damage, forwarded from {@link Balance42Config#finisherPvp()}.
     */
    public static float pvpDamage()
    {
        return Balance42Config.finisherPvp();
    }

    public static float pvpExecuteBelow()
    {
        // The fallback 0.05F is widened to double by get() and narrowed back to float here.
        return (float) get(PVP_EXECUTE_BELOW, 0.05F);
    }

    public static float energyCost()
    {
        return (float) get(ENERGY_COST, 25.0D);
    }

    public static double range()
    {
        // Clamps to 4 to 32 on top of the spec's own range; for example 40 becomes 32 and 2
        // becomes 4, while the fallback 24 passes through unchanged.
        return Math.max(4.0D, Math.min(32.0D, get(RANGE, 24.0D)));
    }

    // The shipped defaults of the finisher values.
    public static final float DEFAULT_EXECUTE_MAX_HEALTH = 100.0F;
    /**
     * Matches the shipped defaults of the balance file values that heavyDamage() and pvpDamage()
     * forward to.
     */
    public static final float DEFAULT_HEAVY_DAMAGE = 40.0F;
    public static final float DEFAULT_PVP_DAMAGE = 12.0F;

    public static final float DEFAULT_PVP_EXECUTE_BELOW = 0.05F;

    public static final float DEFAULT_ENERGY_COST = 25.0F;

    public static final double DEFAULT_RANGE = 24.0D;
}
