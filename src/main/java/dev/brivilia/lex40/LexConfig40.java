/*
 * Defines the LexCorp settings as a Forge COMMON config spec with three sections (spawning,
 * weapons, robbers) and exposes them through static getters. The spec is built once in the static
 * initializer, and register() hands it to the mod loading context under a fixed file name. Each
 * getter goes through one of the overloaded get helpers, which return a hard-coded fallback while
 * the spec is not loaded or when reading throws. Every fallback repeats the default given to the
 * builder, so callers see the same numbers before and after loading. The min getters are clamped
 * against the matching max getters.
 */
package dev.brivilia.lex40;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Static holder only: the constructor is private and every member is static, with the spec and all
 * value handles assigned in the static initializer.
 */
public final class LexConfig40 {

    /**
     * Used only to report a failed registration in register().
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Built at the end of the static initializer, after all sections are popped; the get helpers
     * test it for loading before touching any value handle.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle below is bound to one key in the builder and is read only through the get
     * helpers, never directly.
     */
    private static final ForgeConfigSpec.BooleanValue NATURAL;
    private static final ForgeConfigSpec.IntValue INTERVAL;
    private static final ForgeConfigSpec.IntValue SQUAD_MIN;
    private static final ForgeConfigSpec.IntValue SQUAD_MAX;
    private static final ForgeConfigSpec.IntValue NEARBY_CAP;
    private static final ForgeConfigSpec.DoubleValue RIFLE_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue RIFLE_DAMAGE_ARMORED;
    private static final ForgeConfigSpec.DoubleValue PISTOL_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue PISTOL_DAMAGE_ARMORED;
    private static final ForgeConfigSpec.DoubleValue RANGE;
    private static final ForgeConfigSpec.BooleanValue ROBBERS_NATURAL;
    private static final ForgeConfigSpec.IntValue ROBBERS_INTERVAL;
    private static final ForgeConfigSpec.IntValue GANG_MIN;
    private static final ForgeConfigSpec.IntValue GANG_MAX;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("LexCorp soldiers (Superman Rise fix40)", "Lính LexCorp").push("spawning");
        NATURAL = b
                .comment("Squads of LexCorp soldiers patrol into the Overworld on their own (default off: only spawn eggs and /superman lexsquad).",
                        "Tự xuất hiện các tiểu đội lính LexCorp trong Overworld (mặc định tắt).")
                .define("naturalSquads", false);
        INTERVAL = b
                .comment("Average minutes between natural squad arrivals near each player.",
                        "Trung bình bao nhiêu phút thì một tiểu đội xuất hiện gần mỗi người chơi.")
                .defineInRange("minutesBetweenSquads", 12, 1, 240);
        SQUAD_MIN = b.comment("Smallest natural squad.").defineInRange("squadMin", 3, 1, 12);
        SQUAD_MAX = b.comment("Largest natural squad.").defineInRange("squadMax", 5, 1, 12);
        NEARBY_CAP = b
                .comment("No natural squad arrives while this many soldiers are already within 96 blocks.")
                .defineInRange("maxNearby", 10, 1, 64);
        // Popping before pushing keeps "weapons" a sibling of "spawning" instead of nesting it
        // inside; the same pattern is used for "robbers".
        b.pop().push("weapons");
        RIFLE_DAMAGE = b
                .comment("Damage of one AK-47 / M4A1 round against a target with no armour (final: armour does not reduce it again;",
                        "Superman and the clone take none: bullets ricochet). Between no armour and a full armour bar (20) the damage goes",
                        "linearly to rifleDamageFullArmor. (fix41 balance; replaces fix40's akDamage / m4Damage)",
                        "Sát thương mỗi viên AK-47 / M4A1 lên người không mặc giáp (con số cuối cùng; giáp không giảm thêm).")
                .defineInRange("rifleDamageNoArmor", 5.0, 0.0, 100.0);
        RIFLE_DAMAGE_ARMORED = b
                .comment("Damage of one AK-47 / M4A1 round against a full armour bar (armour 20 or more).",
                        "Sát thương mỗi viên AK-47 / M4A1 lên người full giáp (thanh giáp 20).")
                .defineInRange("rifleDamageFullArmor", 2.5, 0.0, 100.0);
        PISTOL_DAMAGE = b
                .comment("Damage of one LX-9 pistol round against no armour (a soldier who lost an arm to the laser cut fights on with his pistol).",
                        "Sát thương mỗi viên súng lục LX-9 lên người không giáp (lính bị cắt mất một tay rút súng lục bắn tiếp).")
                .defineInRange("pistolDamageNoArmor", 4.0, 0.0, 100.0);
        PISTOL_DAMAGE_ARMORED = b
                .comment("Damage of one LX-9 pistol round against a full armour bar.",
                        "Sát thương mỗi viên súng lục LX-9 lên người full giáp.")
                .defineInRange("pistolDamageFullArmor", 2.0, 0.0, 100.0);
        // Range is bounded to 16–128 blocks, so even a hand-edited file cannot push it outside
        // that band once the spec is loaded.
        RANGE = b.comment("Bullet range in blocks.").defineInRange("range", 64.0, 16.0, 128.0);

        b.pop().push("robbers");
        ROBBERS_NATURAL = b
                .comment("Gangs of robbers (the soldiers' weapons and behaviour, street clothes) show up in the Overworld on their own",
                        "(default off: only the spawn egg and /superman robbers).",
                        "Tự xuất hiện các băng cướp trong Overworld (mặc định tắt: chỉ trứng sinh và lệnh /superman robbers).")
                .define("naturalGangs", false);
        ROBBERS_INTERVAL = b
                .comment("Average minutes between natural gang arrivals near each player.",
                        "Trung bình bao nhiêu phút thì một băng cướp xuất hiện gần mỗi người chơi.")
                .defineInRange("minutesBetweenGangs", 15, 1, 240);
        GANG_MIN = b.comment("Smallest natural gang.").defineInRange("gangMin", 3, 1, 12);
        GANG_MAX = b.comment("Largest natural gang.").defineInRange("gangMax", 5, 1, 12);
        // Closes the last section; build() below would otherwise see an open push.
        b.pop();

        SPEC = b.build();
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private LexConfig40() {}

    /**
     * True only after registerConfig returned without throwing; stays false when registration
     * failed, in which case getters keep returning their fallbacks.
     */
    public static boolean registeredOk;

    /**
     * Idempotent: the guard flag is set before the attempt, so a second call does nothing even if
     * the first one threw, and a failure is logged only once.
     */
    static void register() {
        if (registered) return;
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-lexcorp.toml");
            registeredOk = true;
        } catch (RuntimeException e) {
            // A RuntimeException here is swallowed so mod loading continues; the getters then
            // serve the builder defaults.
            LOGGER.warn("Superman Rise: LexCorp config not registered, defaults apply", e);
        }
    }

    /**
     * Guard for register(); set on the first call regardless of outcome.
     */
    private static boolean registered;

    /**
     * Returns the stored value only when the spec is loaded; any RuntimeException from reading
     * also yields the fallback, so callers never see an exception from config access.
     */
    private static boolean get(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    private static int get(ForgeConfigSpec.IntValue v, int fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    private static double get(ForgeConfigSpec.DoubleValue v, double fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    public static boolean naturalSquads() { return get(NATURAL, false); }

    public static int minutesBetweenSquads() { return get(INTERVAL, 12); }

    /**
     * Clamped to at most squadMax() and at least 1. Example: a file with squadMin 8 and squadMax 5
     * gives squadMin() = 5, so tick() never computes a negative size range.
     */
    public static int squadMin() { return Math.max(1, Math.min(squadMax(), get(SQUAD_MIN, 3))); }

    /**
     * Floor of 1 so a group always has at least one member even if reading went wrong.
     */
    public static int squadMax() { return Math.max(1, get(SQUAD_MAX, 5)); }

    /**
     * Compared in LexEvents40 against the count of same-type gunmen within 96 blocks of a player.
     */
    public static int maxNearby() { return get(NEARBY_CAP, 10); }

    // Súng trường không còn phân biệt AK-47 / M4A1.
    public static float damage(int weapon) { return rifleDamage(); }

    /** Sát thương mỗi viên khi nạn nhân không mặc giáp (không bị giảm thêm). */
    public static float rifleDamage() { return (float) get(RIFLE_DAMAGE, 5.0); }

    /** Sát thương mỗi viên khi nạn nhân full giáp (thanh giáp 20). */
    public static float rifleDamageArmored() { return (float) get(RIFLE_DAMAGE_ARMORED, 2.5); }

    /** Tầm tác dụng viên đạn tính bằng block. */
    public static double range() { return get(RANGE, 64.0); }

    /**
     * Pistol counterpart of rifleDamage(); the same fallback pattern, 4.0 matching the builder
     * default.
     */
    public static float pistolDamage() { return (float) get(PISTOL_DAMAGE, 4.0); }

    public static float pistolDamageArmored() { return (float) get(PISTOL_DAMAGE_ARMORED, 2.0); }

    public static boolean naturalGangs() { return get(ROBBERS_NATURAL, false); }

    public static int minutesBetweenGangs() { return get(ROBBERS_INTERVAL, 15); }

    /**
     * Same clamping as squadMin(): at most gangMax(), at least 1.
     */
    public static int gangMin() { return Math.max(1, Math.min(gangMax(), get(GANG_MIN, 3))); }

    public static int gangMax() { return Math.max(1, get(GANG_MAX, 5)); }
}
