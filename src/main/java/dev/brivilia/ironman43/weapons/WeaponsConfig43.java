package dev.brivilia.ironman43.weapons;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iron Man nano blades, back cannon array and Titan Combo settings. Values fall back to the
 * defaults until the common config file has loaded.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WeaponsConfig43 {
    private static final Logger LOG = LogManager.getLogger("brivilia/ironman43-weapons");
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.ConfigValue<String> HANDS;
    private static final ForgeConfigSpec.DoubleValue SLASH;
    private static final ForgeConfigSpec.DoubleValue SLASH_PVP;
    private static final ForgeConfigSpec.DoubleValue CROSS;
    private static final ForgeConfigSpec.DoubleValue HEAVY;
    private static final ForgeConfigSpec.DoubleValue HEAVY_PVP;
    private static final ForgeConfigSpec.DoubleValue SLASH_RANGE;
    private static final ForgeConfigSpec.DoubleValue SLASH_ARC;
    private static final ForgeConfigSpec.DoubleValue SLASH_KB;
    private static final ForgeConfigSpec.DoubleValue HEAVY_LUNGE;
    private static final ForgeConfigSpec.IntValue SLASH_TARGETS;
    private static final ForgeConfigSpec.DoubleValue BLADE_ENERGY;
    private static final ForgeConfigSpec.DoubleValue UPKEEP;
    private static final ForgeConfigSpec.DoubleValue HEAVY_ENERGY;

    // The Titan Combo's totals (the beats (9+10+10+13) share them: PvP 1.5/2.5/2.5/3.5)
    private static final ForgeConfigSpec.DoubleValue TITAN_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue TITAN_PVP;
    private static final ForgeConfigSpec.DoubleValue TITAN_ENERGY;
    private static final ForgeConfigSpec.DoubleValue TITAN_COOLDOWN;

    private static final ForgeConfigSpec.DoubleValue BARRAGE;
    private static final ForgeConfigSpec.DoubleValue BARRAGE_PVP;
    private static final ForgeConfigSpec.DoubleValue RANGE;
    private static final ForgeConfigSpec.DoubleValue MAX_S;
    private static final ForgeConfigSpec.DoubleValue COOL_S;
    private static final ForgeConfigSpec.DoubleValue ARRAY_ENERGY;
    private static final ForgeConfigSpec.DoubleValue BARRAGE_ENERGY;
    private static final ForgeConfigSpec.DoubleValue END_KB;
    private static final ForgeConfigSpec.DoubleValue SPLASH;
    private static final ForgeConfigSpec.BooleanValue BREAKS;
    private static final ForgeConfigSpec.IntValue BALANCE;
    public static final int BALANCE_NOW = 2;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // --- Nano blades ---
        b.comment("IRON MAN nano blades (V): form / retract, LEFT CLICK slashes, V hold + release = the charged lunge slash.",
                        "IRON MAN lưỡi nano (V): hình thành / thu lại, CHUỘT TRÁI để chém, giữ V rồi thả = chém lao tới.")
                .push("blades");
        HANDS = b.comment("Which forearms grow a blade: BOTH or MAIN (the main hand only).",
                        "Cánh tay nào có lưỡi: BOTH (cả hai) hoặc MAIN (tay chính).")
                .define("bladeHands", "BOTH");
        SLASH = b.comment("PvE damage of one slash (every target in the arc).",
                        "Sát thương PvE mỗi nhát chém (mỗi mục tiêu trong vòng cung).")
                .defineInRange("slashDamage", 9.0, 0.0, 200.0);
        SLASH_PVP = b.comment("PvP: final HP a hero loses to one slash.",
                        "PvP: số máu cuối cùng mỗi nhát chém.")
                .defineInRange("slashPvp", 1.4, 0.0, 40.0);
        CROSS = b.comment("The both-arm cross slash (every third) multiplies both numbers by this.",
                        "Nhát chém chéo hai tay (mỗi lần thứ ba) nhân cả hai số với hệ số này.")
                .defineInRange("crossMultiplier", 1.5, 0.0, 10.0);
        HEAVY = b.comment("The charged lunge slash (V hold), PvE.", "Chém lao tới (giữ V), PvE.")
                .defineInRange("heavyDamage", 18.0, 0.0, 400.0);
        HEAVY_PVP = b.comment("The charged lunge slash, PvP final HP.", "Chém lao tới, PvP.")
                .defineInRange("heavyPvp", 3.0, 0.0, 40.0);
        SLASH_RANGE = b.comment("Reach of a slash (blocks).", "Tầm chém (khối).")
                .defineInRange("slashRange", 3.5, 1.0, 8.0);
        SLASH_ARC = b.comment("Width of a slash's arc (degrees).",
                        "Độ rộng vòng cung chém (độ).")
                .defineInRange("slashArcDegrees", 110.0, 10.0, 360.0);
        SLASH_TARGETS = b.comment("Most targets one slash hits (the lunge: two more).",
                        "Số mục tiêu tối đa mỗi nhát chém (chém lao: thêm hai).")
                .defineInRange("slashMaxTargets", 3, 1, 16);
        SLASH_KB = b.comment("Slash push (blocks per tick): light on the combo's first two cuts so the target stays in reach; the cross x3.3, the lunge x7.",
                        "Lực đẩy của nhát chém: nhẹ ở hai nhát đầu của combo để mục tiêu còn trong tầm; nhát chéo x3.3, chém lao x7.")
                .defineInRange("slashPush", 0.12, 0.0, 1.0);
        HEAVY_LUNGE = b.comment("The lunge's forward push (blocks per tick; about 2 blocks at 1.1).",
                        "Lực lao tới (khoảng 2 khối ở 1.1).")
                .defineInRange("heavyLunge", 1.1, 0.0, 4.0);
        BLADE_ENERGY = b.comment("Energy to form the blades (0..100 reserve, shared with the other heroes).",
                        "Năng lượng để tạo lưỡi.")
                .defineInRange("formEnergy", 5.0, 0.0, 100.0);
        UPKEEP = b.comment("Energy per second while the blades are out (they melt back at 0).",
                        "Năng lượng mỗi giây khi lưỡi đang mở (hết thì lưỡi tan).")
                .defineInRange("upkeepPerSecond", 0.5, 0.0, 50.0);
        HEAVY_ENERGY = b.comment("Energy of the charged lunge slash.", "Năng lượng của chém lao tới.")
                .defineInRange("heavyEnergy", 4.0, 0.0, 100.0);
        BALANCE = b.comment("Balance version (do not edit): a file from before the 1.4 Iron Man balance gets its new numbers once.",
                        "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản cân bằng Iron Man 1.4 một lần.")
                .defineInRange("balanceVersion", 1, 1, 99);
        b.pop();

        // --- Back cannon array ---
        b.comment("IRON MAN back cannon array (H), R hold = the barrage (6 pod beams + 2 palm beams).",
                        "IRON MAN dàn pháo lưng (H), giữ R = bắn tập trung (6 tia từ pháo + 2 tia từ tay).")
                .push("array");
        BARRAGE = b.comment("Barrage PvE damage per second (all eight beams on the target; fewer when some are blocked).",
                        "Sát thương PvE mỗi giây (cả tám tia trúng; ít hơn nếu vài tia bị chắn).")
                .defineInRange("barrageDamagePerSecond", 40.0, 0.0, 400.0);
        BARRAGE_PVP = b.comment("Barrage PvP: final HP per second (all eight beams).",
                        "PvP: máu cuối cùng mỗi giây.")
                .defineInRange("barragePvpPerSecond", 4.5, 0.0, 40.0);
        RANGE = b.comment("Barrage range (blocks).", "Tầm bắn (khối).")
                .defineInRange("barrageRange", 40.0, 4.0, 96.0);
        MAX_S = b.comment("Longest burst (seconds) before the array overheats.",
                        "Thời gian bắn liên tục tối đa (giây) trước khi quá nhiệt.")
                .defineInRange("barrageMaxSeconds", 4.0, 0.5, 30.0);
        COOL_S = b.comment("Cooldown after an overheat (seconds).",
                        "Thời gian nguội sau khi quá nhiệt (giây).")
                .defineInRange("barrageCooldownSeconds", 3.0, 0.0, 30.0);
        ARRAY_ENERGY = b.comment("Energy to form the array.", "Năng lượng để tạo dàn pháo.")
                .defineInRange("formEnergy", 10.0, 0.0, 100.0);
        BARRAGE_ENERGY = b.comment("Energy per second while firing.", "Năng lượng mỗi giây khi bắn.")
                .defineInRange("barrageEnergyPerSecond", 10.0, 0.0, 100.0);
        END_KB = b.comment("The strong push at the end of a burst (blocks per tick).",
                        "Lực đẩy mạnh khi kết thúc loạt bắn.")
                .defineInRange("endKnockback", 1.5, 0.0, 6.0);
        SPLASH = b.comment("Bodies this close to the beams' meeting point are hit too (blocks; 0 = only the one aimed at).",
                        "Mục tiêu gần điểm hội tụ trong bán kính này cũng trúng (khối; 0 = chỉ mục tiêu ngắm).")
                .defineInRange("splashRadius", 1.0, 0.0, 6.0);
        BREAKS = b.comment("The barrage breaks the blocks it burns through (also needs the mobGriefing rule). Off by default.",
                        "Bắn phá khối (cần cả luật mobGriefing). Mặc định tắt.")
                .define("barrageBreaksBlocks", false);
        b.pop();

        // --- Titan Combo ---
        b.comment("IRON MAN Titan Combo (M, on the ground): the back missiles, the leg booster kick, the backflip, the foot clamps, the battering rams.",
                        "The beats share the totals: missiles 9, booster kick 10, double ram 10, last ram 13 of 42 (PvP 1.5 / 2.5 / 2.5 / 3.5 of 10).")
                .push("titanCombo");
        TITAN_DAMAGE = b.comment("PvE damage of the whole combo (mobs, LexCorp units, players who are not heroes).")
                .defineInRange("damageTotal", 42.0, 0.0, 400.0);
        TITAN_PVP = b.comment("PvP: final HP a hero loses to the whole combo.")
                .defineInRange("pvpTotal", 10.0, 0.0, 40.0);
        TITAN_ENERGY = b.comment("Energy to start it (0..100 reserve; free while consumeEnergy is false).")
                .defineInRange("energy", 35.0, 0.0, 100.0);
        TITAN_COOLDOWN = b.comment("Seconds before it can start again, after the combo ends.")
                .defineInRange("cooldownSeconds", 12.0, 0.0, 600.0);
        b.pop();

        SPEC = b.build();
        register(); // registered at class init
    }

    private WeaponsConfig43() {}

    private static boolean registered;
    public static boolean fileRegistered;

    /** Registers the common config file once; on failure the defaults stay in use. */
    static void register() {
        if (registered) return;
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(
                    ModConfig.Type.COMMON, SPEC,
                    "brivilia-ironman-weapons.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man weapons: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void ironmanWeaponsConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
            LOG.info("Iron Man weapons config: blades {} slash {} / {} pvp, barrage {}/s / {} pvp/s, {} s burst, {} s cooldown",
                    bladeHands(), slashDamage(), slashPvp(), barragePerSecond(), barragePvpPerSecond(),
                    barrageMaxSeconds(), barrageCooldownSeconds());
        }
    }

    @SubscribeEvent
    public static void ironmanWeaponsConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) upgrade();
    }

    /** Moves a file from before the 1.4 balance to the new numbers. A value moves only while it
     * still holds its old default; one that already holds the new number counts as set, and a
     * hand-tuned number is left alone (and reported). One pass per file: balanceVersion records
     * the update. */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) return;
            StringBuilder moved = new StringBuilder();
            move(SLASH_PVP, 2.5, 1.4, "blades.slashPvp", moved);
            move(HEAVY_PVP, 4.0, 3.0, "blades.heavyPvp", moved);
            move(BARRAGE, 22.0, 40.0, "array.barrageDamagePerSecond", moved);
            move(BARRAGE_PVP, 4.0, 4.5, "array.barragePvpPerSecond", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            LOG.info("Iron Man weapons config (brivilia-ironman-weapons.toml): moved up to the 1.4 balance (balanceVersion {}): {}",
                    BALANCE_NOW, moved);
        } catch (RuntimeException e) {
            LOG.warn("Iron Man weapons config: the 1.4 balance not applied ({})", e.toString());
        }
    }

    private static void move(ForgeConfigSpec.DoubleValue v, double old, double to, String key, StringBuilder moved) {
        double from = v.get();
        if (Math.abs(from - to) <= 1e-9) return;
        if (Math.abs(from - old) > 1e-6) {
            moved.append(key).append(" kept at ").append(from).append(" (edited); ");
            return;
        }
        v.set(to);
        moved.append(key).append(' ').append(from).append(" -> ").append(to).append("; ");
    }

    /** The balance version the running config file carries (BALANCE_NOW until the file has
     * loaded). */
    public static int balanceVersion() {
        try {
            return SPEC.isLoaded() ? BALANCE.get() : BALANCE_NOW;
        } catch (RuntimeException ignored) {
            return BALANCE_NOW;
        }
    }

    // --- Reads, with the defaults until the file has loaded ----------------------------

    private static double get(ForgeConfigSpec.ConfigValue<? extends Number> v, double fallback) {
        try {
            return SPEC.isLoaded() ? v.get().doubleValue() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean flag(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try {
            return SPEC.isLoaded() ? v.get() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static boolean bothHands() {
        return !"MAIN".equalsIgnoreCase(bladeHands());
    }

    public static String bladeHands() {
        try {
            return SPEC.isLoaded() ? HANDS.get() : "BOTH";
        } catch (RuntimeException ignored) {
            return "BOTH";
        }
    }

    public static float slashDamage() { return (float) get(SLASH, 9.0); }
    public static float slashPvp() { return (float) get(SLASH_PVP, 1.4); }
    public static float crossMultiplier() { return (float) get(CROSS, 1.5); }
    public static float heavyDamage() { return (float) get(HEAVY, 18.0); }
    public static float heavyPvp() { return (float) get(HEAVY_PVP, 3.0); }
    public static double slashRange() { return get(SLASH_RANGE, 3.5); }
    public static double slashArcDegrees() { return get(SLASH_ARC, 110.0); }
    public static int slashMaxTargets() { return (int) Math.round(get(SLASH_TARGETS, 3.0)); }
    public static double slashPush() { return get(SLASH_KB, 0.12); }
    public static double heavyLunge() { return get(HEAVY_LUNGE, 1.1); }
    public static float bladeEnergy() { return (float) get(BLADE_ENERGY, 5.0); }
    public static float upkeepPerSecond() { return (float) get(UPKEEP, 0.5); }
    public static float heavyEnergy() { return (float) get(HEAVY_ENERGY, 4.0); }
    public static float barragePerSecond() { return (float) get(BARRAGE, 40.0); }
    public static float barragePvpPerSecond() { return (float) get(BARRAGE_PVP, 4.5); }
    public static double barrageRange() { return get(RANGE, 40.0); }
    public static float barrageMaxSeconds() { return (float) get(MAX_S, 4.0); }
    public static float barrageCooldownSeconds() { return (float) get(COOL_S, 3.0); }
    public static float arrayEnergy() { return (float) get(ARRAY_ENERGY, 10.0); }
    public static float barrageEnergyPerSecond() { return (float) get(BARRAGE_ENERGY, 10.0); }
    public static double endKnockback() { return get(END_KB, 1.5); }
    public static double splashRadius() { return get(SPLASH, 1.0); }
    public static boolean barrageBreaksBlocks() { return flag(BREAKS, false); }

    public static float titanDamageTotal() { return (float) get(TITAN_DAMAGE, 42.0); }
    public static float titanPvpTotal() { return (float) get(TITAN_PVP, 10.0); }
    public static float titanEnergy() { return (float) get(TITAN_ENERGY, 35.0); }
    public static double titanCooldownSeconds() { return get(TITAN_COOLDOWN, 12.0); }
}
