/*
 * Builds the Uplift Combo's Forge config spec in a static initialiser and registers it as a COMMON
 * config when the class loads. It exposes typed getters for the combo code: energy cost and blast
 * settings come from this spec, and the damage getters read Balance42Config instead. Each spec
 * getter returns a fallback equal to its declared default until the spec has loaded, or whenever a
 * read fails, so callers can use the getters before or without the file.
 */
package dev.brivilia.uplift37;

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
 * The Uplift Combo's own tuning file:
 * {@code config/brivilia-upliftcombo.toml}.
 *
 * <p>Its damage numbers live in the balance file,
 * {@code brivilia-balance.toml}, in {@link Balance42Config}. This file keeps
 * the energy cost, the switches and the shape of the final blast.
 *
 * <p>The config key is {@code upliftCombo}.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UpliftCombo40Config {

    private static final Logger LOG = LogManager.getLogger("brivilia/upliftcombo40");

    /**
     * Built once in the static block; the load handler recognises this file's event by identity
     * against this instance.
     */
    public static final ForgeConfigSpec SPEC;

    // ===== Energy ================================================================

    private static final ForgeConfigSpec.DoubleValue COST;

    // ===== The final blast =======================================================

    private static final ForgeConfigSpec.BooleanValue BLOCK_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue BLAST_POWER;
    private static final ForgeConfigSpec.BooleanValue HURTS_OTHERS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Uplift Combo: uppercut, fly above the target, hammer smash it down, laser it until it explodes.",
                "Its damage numbers (fix42) are in brivilia-balance.toml: upliftComboUppercut, upliftComboSmash, upliftComboLaser [pve]",
                "and upliftComboTotal [pvp].",
                "Hất tung liên hoàn: đấm móc, bay lên trên mục tiêu, đập nó xuống đất, rồi bắn laser cho nổ tung.",
                "Sát thương (fix42) nằm trong brivilia-balance.toml.")
                .push("upliftCombo");

        // Range 0 to 100, default 35; energyCost falls back to the same 35 before load.
        COST = b.comment("Energy cost (not charged when consumeEnergy is off in brivilia-common.toml).",
                        "Năng lượng tiêu hao.")
                .defineInRange("energyCost", 35.0, 0.0, 100.0);

        BLOCK_DAMAGE = b.comment("The final explosion breaks blocks (a small crater). Also needs the mobGriefing game rule.",
                        "Vụ nổ cuối phá khối (tạo hố nhỏ). Cần thêm game rule mobGriefing.")
                .define("blockDamage", true);
        BLAST_POWER = b.comment("Power of the final explosion (TNT is 4, a creeper 3): a crater of about 3-4 blocks at 3.5.",
                        "Sức nổ (TNT là 4, creeper là 3).")
                .defineInRange("blastPower", 3.5, 1.0, 6.0);
        HURTS_OTHERS = b.comment("The explosion also hurts and knocks back other creatures near the crater (never the caster).",
                        "Vụ nổ gây sát thương và đẩy lùi các sinh vật khác gần hố (không bao giờ trúng người dùng chiêu).")
                .define("explosionHurtsOthers", true);

        // Every define between the push above and this pop is stored under the upliftCombo table
        // of the file.
        b.pop();
        SPEC = b.build();
        // This runs after SPEC is assigned because register hands SPEC to Forge, so registration
        // happens the first time any member of the class is touched.
        register();
    }

    private UpliftCombo40Config() {
    }

    public static boolean fileRegistered;
    private static boolean registered;

    /**
     * registered is set before the attempt, so a failed registration is not retried;
     * fileRegistered turns true only when registerConfig returns normally.
     */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-upliftcombo.toml");
            fileRegistered = true;
        } catch (RuntimeException ex) {
            // Catching here keeps the static initialiser from throwing, which would make the class
            // unusable; the spec then never loads, and the getters keep returning their fallbacks.
            LOG.warn("Uplift Combo: config file not registered, defaults in use ({})", ex.toString());
        }
    }

    @SubscribeEvent
    public static void upliftComboConfigLoaded(ModConfigEvent.Loading event) {
        // Comparing by identity means only the load of this exact spec is logged.
        if (event.getConfig().getSpec() == SPEC) {
            LOG.info("Uplift Combo config loaded: uppercut {}, smash {}, laser {}, pvp x{}, cost {}, blocks {}, power {}",
                    uppercutDamage(), smashDamage(), laserDamage(), pvpScale(), energyCost(),
                    blockDamage(), blastPower());
        }
    }

    /**
     * Reads v only when SPEC reports it has loaded, and returns fb before that or if the read
     * throws, so a getter never throws to its caller.
     */
    private static double get(ForgeConfigSpec.DoubleValue v, double fb) {
        try { return SPEC.isLoaded() ? v.get() : fb; } catch (RuntimeException e) { return fb; }
    }
    private static int get(ForgeConfigSpec.IntValue v, int fb) {
        try { return SPEC.isLoaded() ? v.get() : fb; } catch (RuntimeException e) { return fb; }
    }
    private static boolean get(ForgeConfigSpec.BooleanValue v, boolean fb) {
        try { return SPEC.isLoaded() ? v.get() : fb; } catch (RuntimeException e) { return fb; }
    }

    // --- The four damage numbers (balance42, named "upliftCombo*") ----------------

    public static float uppercutDamage() { return Balance42Config.upliftComboUppercut(); }
    /**
     * Like uppercutDamage, these pass straight through to Balance42Config and do not depend on
     * whether SPEC has loaded.
     */
    public static float smashDamage()    { return Balance42Config.upliftComboSmash(); }
    public static float laserDamage()    { return Balance42Config.upliftComboLaser(); }
    public static double pvpScale()      { return Balance42Config.upliftComboPvpScale(); }

    /**
     * A PvP hit is the PvE number times pvpScale, and a PvE hit passes through unchanged; for
     * example, a 12.0 uppercut with a scale of 0.5 gives 6.0 against a player.
     */
    public static float scaled(float pve, boolean pvp) {
        return pvp ? (float) (pve * pvpScale()) : pve;
    }

    // --- Energy --------------------------------------------------------------------

    public static float energyCost() { return (float) get(COST, 35.0); }

    // --- The final blast -----------------------------------------------------------

    public static boolean blockDamage()        { return get(BLOCK_DAMAGE, true); }
    /**
     * Narrowed to float after the read; the fallback 3.5 equals the declared default.
     */
    public static float blastPower()           { return (float) get(BLAST_POWER, 3.5); }
    public static boolean explosionHurtsOthers() { return get(HURTS_OTHERS, true); }
}
