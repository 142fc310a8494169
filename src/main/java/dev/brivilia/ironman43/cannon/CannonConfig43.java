package dev.brivilia.ironman43.cannon;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common config for the fin cannon: energy, heat, damage, push, reach,
 * block breaking, lights and the balance version.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CannonConfig43 {

    private static final Logger LOG = LogManager.getLogger("brivilia/ironman43-cannon");

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.DoubleValue FORM_ENERGY;
    private static final ForgeConfigSpec.DoubleValue ENERGY_S;
    private static final ForgeConfigSpec.DoubleValue MAX_S;
    private static final ForgeConfigSpec.DoubleValue COOL_S;
    private static final ForgeConfigSpec.DoubleValue DAMAGE;
    private static final ForgeConfigSpec.DoubleValue PVP;
    private static final ForgeConfigSpec.DoubleValue PUSH;
    private static final ForgeConfigSpec.DoubleValue PUSH_LIFT;
    private static final ForgeConfigSpec.DoubleValue LAUNCH;
    private static final ForgeConfigSpec.DoubleValue LIFT;
    private static final ForgeConfigSpec.DoubleValue RANGE;
    private static final ForgeConfigSpec.DoubleValue RADIUS;
    private static final ForgeConfigSpec.DoubleValue SPLASH;
    private static final ForgeConfigSpec.IntValue TARGETS;
    private static final ForgeConfigSpec.BooleanValue BREAKS;
    /** The fins' and hand cannons' lights: BLUE or GOLD. The beam is always blue either way. */
    private static final ForgeConfigSpec.ConfigValue<String> LIGHTS;
    private static final ForgeConfigSpec.IntValue BALANCE;

    /** The current balance version. */
    public static final int BALANCE_NOW = 2;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("IRON MAN nano fin cannon (O wheel: FIN CANNON; H forms / melts it; "
                        + "R: 0.5 s charge, then the merged beam while R is held).",
                "IRON MAN pháo vây nano (vòng O: PHÁO VÂY; H hiện / thu; "
                        + "R: nạp 0.5 s rồi bắn tia hợp nhất khi giữ R).")
                .push("finCannon");

        FORM_ENERGY = b.comment("Energy to form the fin cannon (0..100 reserve, shared with the other heroes).",
                        "Năng lượng để tạo pháo vây.")
                .defineInRange("formEnergy", 15.0D, 0.0D, 100.0D);
        ENERGY_S = b.comment("Energy per second while the beam fires (like the back array).",
                        "Năng lượng mỗi giây khi bắn (như dàn pháo lưng).")
                .defineInRange("energyPerSecond", 10.0D, 0.0D, 100.0D);
        MAX_S = b.comment("Longest burst (seconds, R held); then it overheats.",
                        "Thời gian bắn tối đa (giây, giữ R); hết thì quá nhiệt.")
                .defineInRange("maxBurstSeconds", 4.0D, 0.5D, 30.0D);
        COOL_S = b.comment("Cooldown after an overheat (seconds); a shorter burst cools back at the same rate.",
                        "Thời gian nguội sau khi quá nhiệt (giây); bắn ngắn hơn thì hồi lại cùng tốc độ.")
                .defineInRange("overheatCooldownSeconds", 3.0D, 0.0D, 30.0D);

        DAMAGE = b.comment("PvE damage per second (a pulse every 4 ticks).",
                        "Sát thương PvE mỗi giây (mỗi 4 tick một nhịp).")
                .defineInRange("damagePerSecond", 40.0D, 0.0D, 500.0D);
        PVP = b.comment("PvP: final HP a hero loses per second.",
                        "PvP: số máu cuối cùng mỗi giây.")
                .defineInRange("pvpPerSecond", 4.5D, 0.0D, 40.0D);
        PUSH = b.comment("Push each pulse, along the aim on the ground plane (blocks per tick, scaled by knockback resistance).",
                        "Lực đẩy lùi mỗi nhịp (theo hướng bắn, mặt phẳng ngang).")
                .defineInRange("pulsePushFlat", 0.25D, 0.0D, 3.0D);
        PUSH_LIFT = b.comment("The small lift of each pulse (blocks per tick), so the target is driven back instead of grinding on the ground.",
                        "Lực nhấc nhẹ mỗi nhịp để mục tiêu bị đẩy lùi chứ không bám đất.")
                .defineInRange("pulseLift", 0.08D, 0.0D, 1.0D);
        LAUNCH = b.comment("The launch when the burst ends (blocks per tick forward).",
                        "Lực hất khi loạt bắn kết thúc (về phía trước).")
                .defineInRange("launchForward", 2.2D, 0.0D, 8.0D);
        LIFT = b.comment("The launch's lift (blocks per tick up).", "Lực hất lên.")
                .defineInRange("launchLift", 0.65D, 0.0D, 3.0D);
        RANGE = b.comment("Range of the merged beam (blocks).", "Tầm của tia hợp nhất (khối).")
                .defineInRange("range", 48.0D, 4.0D, 128.0D);
        RADIUS = b.comment("A body this close to the crosshair ray stops the beam (blocks).",
                        "Mục tiêu gần tia trong bán kính này chặn tia (khối).")
                .defineInRange("beamRadius", 1.0D, 0.1D, 4.0D);
        SPLASH = b.comment("Bodies this close to the impact are hit too (blocks).",
                        "Mục tiêu gần điểm va chạm trong bán kính này cũng trúng (khối).")
                .defineInRange("splashRadius", 1.5D, 0.0D, 6.0D);
        TARGETS = b.comment("Most bodies one pulse hits (the nearest first).",
                        "Số mục tiêu tối đa mỗi nhịp (gần nhất trước).")
                .defineInRange("maxTargets", 8, 1, 32);
        BREAKS = b.comment("The beam breaks the block it hits (hardness 3 or less; also needs the mobGriefing rule). Off by default.",
                        "Tia phá khối nó chạm (độ cứng tối đa 3; cần cả luật mobGriefing). Mặc định tắt.")
                .define("finBreaksBlocks", false);

        LIGHTS = b.comment("The fins' and hand cannons' lights: BLUE (light blue, like the clip and the photo) or GOLD. The beam is always blue.",
                        "Màu đèn của vây và pháo tay: BLUE (xanh nhạt như clip và ảnh) hoặc GOLD (vàng). Tia luôn màu xanh.")
                .define("lights", "BLUE");

        BALANCE = b.comment("Balance version (do not edit): a file from before the 1.4 Iron Man balance gets its new numbers once.",
                        "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản cân bằng Iron Man 1.4 một lần.")
                .defineInRange("balanceVersion", 1, 1, 99);
        b.pop();
        SPEC = b.build();
        register();
    }

    private CannonConfig43() {}

    static void register() {
        if (registered) return;
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC,
                    "brivilia-ironman-cannon.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man fin cannon: config file not registered, defaults in use ({})", e.toString());
        }
    }
    private static boolean registered;
    public static boolean fileRegistered;

    @SubscribeEvent
    public static void ironmanCannonConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() != SPEC) return;
        upgrade();
        LOG.info("Iron Man fin cannon config: {} / {} pvp per second, up to {} s, overheat cooldown {} s, "
                        + "energy {} + {}/s, push {} + launch {}, lights {}",
                damagePerSecond(), pvpPerSecond(), maxBurstSeconds(), cooldownSeconds(),
                formEnergy(), energyPerSecond(), pulsePush(), launchForward(),
                lights());
    }

    @SubscribeEvent
    public static void ironmanCannonConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) upgrade();
    }

    /** Move a config file written before the 1.4 Iron Man balance to the new
     *  numbers ONCE. Values the player edited are kept. */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) return;
            StringBuilder moved = new StringBuilder();
            move(DAMAGE, 22.0D, 40.0D, "finCannon.damagePerSecond", moved);
            move(PVP, 4.0D, 4.5D, "finCannon.pvpPerSecond", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            LOG.info("Iron Man fin cannon config (brivilia-ironman-cannon.toml): moved up to the 1.4 "
                    + "balance (balanceVersion {}): {}", BALANCE_NOW, moved);
        } catch (RuntimeException e) {
            LOG.warn("Iron Man fin cannon config: the 1.4 balance not applied ({})", e.toString());
        }
    }

    private static void move(ForgeConfigSpec.DoubleValue v, double old, double to, String key,
                             StringBuilder moved) {
        double from = v.get();
        if (Math.abs(from - to) <= 1.0e-9D) return;
        if (Math.abs(from - old) > 1.0e-6D) {
            moved.append(key).append(" kept at ").append(from).append(" (edited); ");
            return;
        }
        v.set(to);
        moved.append(key).append(' ').append(from).append(" -> ").append(to).append("; ");
    }

    public static int balanceVersion() {
        try { return SPEC.isLoaded() ? BALANCE.get() : BALANCE_NOW; } catch (RuntimeException e) { return BALANCE_NOW; }
    }

    private static double get(ForgeConfigSpec.ConfigValue<? extends Number> v, double fallback) {
        try { return SPEC.isLoaded() ? v.get().doubleValue() : fallback; }
        catch (RuntimeException e) { return fallback; }
    }

    public static float formEnergy() { return (float) get(FORM_ENERGY, 15.0D); }
    public static float energyPerSecond() { return (float) get(ENERGY_S, 10.0D); }
    public static float maxBurstSeconds() { return (float) get(MAX_S, 4.0D); }
    public static float cooldownSeconds() { return (float) get(COOL_S, 3.0D); }
    public static float damagePerSecond() { return (float) get(DAMAGE, 40.0D); }
    public static float pvpPerSecond() { return (float) get(PVP, 4.5D); }
    public static double pulsePush() { return get(PUSH, 0.25D); }
    public static double pulseLift() { return get(PUSH_LIFT, 0.08D); }
    public static double launchForward() { return get(LAUNCH, 2.2D); }
    public static double launchLift() { return get(LIFT, 0.65D); }
    public static double range() { return get(RANGE, 48.0D); }
    public static double beamRadius() { return get(RADIUS, 1.0D); }
    public static double splashRadius() { return get(SPLASH, 1.5D); }
    public static int maxTargets() { return (int) get(TARGETS, 8.0D); }

    public static boolean breaksBlocks() {
        try { return SPEC.isLoaded() && BREAKS.get(); } catch (RuntimeException e) { return false; }
    }

    /** "BLUE" (default) or "GOLD" — see the LIGHTS comment. */
    public static String lights() {
        try {
            String s = SPEC.isLoaded() ? LIGHTS.get() : "BLUE";
            return "GOLD".equalsIgnoreCase(s) ? "GOLD" : "BLUE";
        } catch (RuntimeException e) {
            return "BLUE";
        }
    }
}
