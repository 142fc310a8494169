/*
 * Builds one ForgeConfigSpec for the combat mech in a static initialiser, grouped into mech,
 * cannon, missiles, claw and spawning sections, and exposes each value through a typed static
 * getter. register() hands the spec to Forge a single time. Until Forge has loaded the file, or if
 * reading a value throws, each getter returns a hard-coded default equal to the default given to
 * the builder. Callers can therefore read settings at any point, even before registration, and
 * always get a usable number.
 */
package dev.brivilia.lexmech40;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * LexCorp LX-08 combat mech (Superman Rise fix40) configuration.
 * Getters return the defaults while the spec is not loaded.
 */
public final class LexMechConfig40 {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Built exactly once in the static block below. Every value handle belongs to it, so none of
     * them holds file data until this spec reports loaded.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The handles stay private so all reads go through the getters, which apply the not-loaded
     * fallback.
     */
    private static final ForgeConfigSpec.DoubleValue HEALTH;
    private static final ForgeConfigSpec.DoubleValue ARMOR;
    private static final ForgeConfigSpec.DoubleValue SPEED;
    private static final ForgeConfigSpec.DoubleValue CANNON_DAMAGE;
    private static final ForgeConfigSpec.IntValue CANNON_BURST;
    private static final ForgeConfigSpec.IntValue CANNON_COOLDOWN;
    private static final ForgeConfigSpec.DoubleValue MISSILE_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue MISSILE_SUPERMAN_DAMAGE;
    private static final ForgeConfigSpec.BooleanValue MISSILE_BLOCK_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue MISSILE_BLOCK_POWER;
    private static final ForgeConfigSpec.IntValue MISSILE_SALVO;
    private static final ForgeConfigSpec.IntValue MISSILE_COOLDOWN;
    private static final ForgeConfigSpec.DoubleValue CLAW_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue HEAT_FACTOR;
    private static final ForgeConfigSpec.DoubleValue PART_BREAK_SECONDS;
    private static final ForgeConfigSpec.DoubleValue LIMB_BLAST_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue STOMP_DAMAGE;
    private static final ForgeConfigSpec.BooleanValue NATURAL_SPAWN;
    private static final ForgeConfigSpec.DoubleValue SPAWN_CHANCE;
    private static final ForgeConfigSpec.IntValue SPAWN_MIN_DISTANCE;
    static {
        // Each push opens a section and pop closes it, so keys land at paths such as mech.health
        // or cannon.burst. The order of push and pop calls decides which section a key belongs to.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("LexCorp LX-08 combat mech (Superman Rise fix40).",
                "Robot chiến đấu LexCorp LX-08.").push("mech");
        // defineInRange takes default, minimum and maximum in that order: here 400 by default,
        // bounded to 20..4000. Forge uses the bounds to validate the value read from the file.
        HEALTH = b.comment("Max health (HP). Máu tối đa.").defineInRange("health", 400.0, 20.0, 4000.0);
        ARMOR = b.comment("Armour points. Giáp.").defineInRange("armor", 15.0, 0.0, 30.0);
        SPEED = b.comment("Walking speed attribute (0.23 = about 2 blocks/s, heavy strides). Tốc độ đi.").defineInRange("speed", 0.23, 0.05, 0.4);
        HEAT_FACTOR = b.comment("Heat vision damage multiplier against the mech (its plates glow and melt; heat vision ignores its armour).",
                "Hệ số sát thương của tia nhiệt lên robot (tia nhiệt bỏ qua giáp).").defineInRange("heatVisionFactor", 3.0, 0.5, 10.0);
        PART_BREAK_SECONDS = b.comment("Seconds a Laser Blast must hold on one leg, the cannon arm or the missile pod to blow it off.",
                "Số giây giữ Laser Blast vào một chân, tay pháo hoặc ống tên lửa để phá nó.")
                .defineInRange("partBreakSeconds", 10.0, 2.0, 60.0);
        LIMB_BLAST_DAMAGE = b.comment("Damage per second a Laser Blast deals while it burns through a leg, the arm or the pod (so the mech lives",
                        "through the blast that blows the part off).",
                        "Sát thương mỗi giây của Laser Blast khi đốt vào chân/tay pháo/ống tên lửa.")
                .defineInRange("limbBlastDamagePerSecond", 16.0, 1.0, 200.0);
        // Closes "mech" and opens "cannon". Both cannon and missiles later define "cooldownTicks",
        // and only the section path keeps the two keys apart.
        b.pop().push("cannon");
        CANNON_DAMAGE = b.comment("Damage per autocannon round to non-Superman targets (Superman: rounds ricochet, no damage).",
                "Sát thương mỗi viên pháo (Superman: đạn nảy ra, không mất máu).").defineInRange("roundDamage", 4.0, 0.0, 40.0);
        CANNON_BURST = b.comment("Rounds per burst.").defineInRange("burst", 6, 1, 20);
        CANNON_COOLDOWN = b.comment("Ticks between bursts.").defineInRange("cooldownTicks", 36, 5, 400);
        b.pop().push("missiles");
        MISSILE_DAMAGE = b.comment("Missile blast damage at the centre to non-Superman targets.",
                "Sát thương tên lửa ở tâm nổ (mục tiêu không phải Superman).").defineInRange("blastDamage", 12.0, 0.0, 60.0);
        MISSILE_SUPERMAN_DAMAGE = b.comment("Missile blast damage to Superman (a player in the full suit): small, with a knockback.",
                "Sát thương tên lửa lên Superman (mặc đủ bộ đồ): nhỏ, kèm đẩy lùi.").defineInRange("supermanDamage", 2.0, 0.0, 20.0);
        MISSILE_BLOCK_DAMAGE = b.comment("Missile blasts break blocks (also needs the mobGriefing game rule).",
                "Tên lửa phá khối (cần cả luật mobGriefing).").define("blockDamage", true);
        // A float power on the same scale the comment compares with TNT. blast() only uses it when
        // the mobGriefing event allows block breaking.
        MISSILE_BLOCK_POWER = b.comment("Explosion power for the block damage (TNT is 4).").defineInRange("blockPower", 2.2, 0.5, 4.0);
        // The range 4..8 matches the limits quoted in the comment. salvo() clamps to the same
        // bounds again.
        MISSILE_SALVO = b.comment("Missiles per salvo (4-8).", "Số tên lửa mỗi loạt (4-8).").defineInRange("salvo", 6, 4, 8);
        MISSILE_COOLDOWN = b.comment("Ticks between salvos.").defineInRange("cooldownTicks", 220, 60, 2400);
        b.pop().push("claw");
        CLAW_DAMAGE = b.comment("Claw smash damage at the centre of its shockwave (Superman: knockback only).")
                .defineInRange("smashDamage", 14.0, 0.0, 60.0);
        STOMP_DAMAGE = b.comment("Stomp damage under the foot (Superman: knockback only).",
                "Sát thương khi robot giẫm (Superman: chỉ bị đẩy lùi).").defineInRange("stompDamage", 12.0, 0.0, 60.0);
        b.pop().push("spawning");
        NATURAL_SPAWN = b.comment("Natural spawning: a rare LX-08 patrol appears near players in the Overworld.",
                "Tự xuất hiện tự nhiên (hiếm) gần người chơi.").define("naturalSpawn", false);
        SPAWN_CHANCE = b.comment("Chance per player per minute when natural spawning is on.")
                .defineInRange("chancePerMinute", 0.03, 0.0, 1.0);
        SPAWN_MIN_DISTANCE = b.comment("Minimum distance from the player for a natural spawn.")
                .defineInRange("minDistance", 40, 24, 96);
        // Closes "spawning" so that build() sees the path back at the root.
        b.pop();

        SPEC = b.build();
    }

    private LexMechConfig40() {
    }

    /**
     * Guards register(). It is set before the Forge call, so a failed registration is not retried
     * on a later call.
     */
    private static boolean registered = false;

    /** Idempotent registration. */
    public static void register() {
        if (registered) return;
        registered = true;
        // A RuntimeException from Forge is logged and swallowed. The spec then stays unloaded and
        // every getter keeps returning its default, so startup continues.
        try {
            // A COMMON config, read on both client and server, stored in
            // brivilia-lexmech.toml.
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-lexmech.toml");
        } catch (RuntimeException e) {
            LOG.warn("LexMech40: config not registered, defaults in use ({})", e.toString());
        }
    }

    /**
     * isLoaded is checked first because Forge treats reading a config value before load as an
     * error. The catch turns any other runtime failure into the fallback as well. The two sibling
     * overloads repeat this logic for int and boolean values.
     */
    private static double get(ForgeConfigSpec.DoubleValue v, double fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    private static int get(ForgeConfigSpec.IntValue v, int fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    private static boolean get(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try { return SPEC.isLoaded() ? v.get() : fallback; } catch (RuntimeException e) { return fallback; }
    }

    public static double health() { return get(HEALTH, 400.0); }
    public static double armor() { return get(ARMOR, 15.0); }
    public static double speed() { return get(SPEED, 0.23); }
    /**
     * The float getters narrow the stored double with a cast, so 3.0 comes back as 3.0F. A value
     * like 2.2 becomes the nearest float.
     */
    public static float heatFactor() { return (float) get(HEAT_FACTOR, 3.0); }
    public static float cannonDamage() { return (float) get(CANNON_DAMAGE, 4.0); }
    public static int cannonBurst() { return get(CANNON_BURST, 6); }
    public static int cannonCooldown() { return get(CANNON_COOLDOWN, 36); }
    public static float missileDamage() { return (float) get(MISSILE_DAMAGE, 12.0); }
    public static float supermanMissileDamage() { return (float) get(MISSILE_SUPERMAN_DAMAGE, 2.0); }
    public static boolean missileBlockDamage() { return get(MISSILE_BLOCK_DAMAGE, true); }
    public static float missileBlockPower() { return (float) get(MISSILE_BLOCK_POWER, 2.2); }
    /**
     * Clamps to 4..8 whatever the source, whether file value or fallback. For example, 9 would
     * give 8, 3 would give 4, and the default 6 stays 6.
     */
    public static int salvo() { return Math.max(4, Math.min(8, get(MISSILE_SALVO, 6))); }
    public static int missileCooldown() { return get(MISSILE_COOLDOWN, 220); }
    public static float clawDamage() { return (float) get(CLAW_DAMAGE, 14.0); }
    public static float stompDamage() { return (float) get(STOMP_DAMAGE, 12.0); }
    /**
     * Read as a float number of seconds. Any conversion to ticks happens in the caller.
     */
    public static float partBreakSeconds() { return (float) get(PART_BREAK_SECONDS, 10.0); }
    public static float limbBlastDamage() { return (float) get(LIMB_BLAST_DAMAGE, 16.0); }
    /**
     * Off by default, so patrols only appear when the file enables them. spawnChance() and
     * spawnMinDistance() matter only when this returns true.
     */
    public static boolean naturalSpawn() { return get(NATURAL_SPAWN, false); }
    public static double spawnChance() { return get(SPAWN_CHANCE, 0.03); }
    /**
     * Returned as an int in blocks, already limited to 24..96 by the spec range when it comes from
     * the file.
     */
    public static int spawnMinDistance() { return get(SPAWN_MIN_DISTANCE, 40); }
}
