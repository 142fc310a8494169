package dev.brivilia.ironman43.laser;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The nano lasers in one COMMON config file.
 * <p>
 * A file from before the 1.4 Iron Man balance gets the new numbers once (see upgrade() below).
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LaserConfig43 {

    private static final Logger LOG = LogManager.getLogger("brivilia/ironman43");
    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.DoubleValue DPS;
    private static final ForgeConfigSpec.DoubleValue VS_DPS;
    private static final ForgeConfigSpec.DoubleValue RANGE;
    private static final ForgeConfigSpec.DoubleValue RADIUS;
    private static final ForgeConfigSpec.DoubleValue MAX_SECONDS;
    private static final ForgeConfigSpec.DoubleValue COOLDOWN;
    private static final ForgeConfigSpec.DoubleValue ENERGY_START;
    private static final ForgeConfigSpec.DoubleValue ENERGY_PER_SECOND;
    private static final ForgeConfigSpec.DoubleValue IGNITE;
    private static final ForgeConfigSpec.BooleanValue BREAKS_BLOCKS;
    private static final ForgeConfigSpec.DoubleValue MAX_HARDNESS;
    private static final ForgeConfigSpec.DoubleValue BREAK_SECONDS;
    private static final ForgeConfigSpec.IntValue BALANCE;

    public static final int BALANCE_NOW = 2;

    /**
     * Set once register() has run; a registration that did not go through is no reason to die.
     */
    private static boolean registered;
    public static boolean fileRegistered;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("IRON MAN nano lasers (hold X while the Mark 85 is deployed): a small laser housing rises out of the back of each hand,",
                "then two thin lasers fire from their black heads to the crosshair point until X is released or the longest burst is reached.",
                "IRON MAN laser nano (giữ X khi đã mặc giáp Mark 85): trên mu mỗi bàn tay trồi lên một hộp laser, rồi hai tia laser mảnh",
                "bắn từ đầu bắn đen tới tâm ngắm cho tới khi thả X hoặc hết thời gian tối đa, sau đó phải chờ hồi chiêu.").push("laser");
        DPS = b.comment("PvE damage per second of EACH laser (mobs, LexCorp units, robbers, players who are not heroes).",
                "Sát thương PvE mỗi giây của MỖI tia (quái, lính LexCorp, cướp, người chơi không phải siêu anh hùng).")
                .defineInRange("damagePerSecond", 18.0, 0.0, 400.0);
        VS_DPS = b.comment("PvP: FINAL health points per second of EACH laser on a hero (full Superman suit, transformed Shazam, another deployed",
                "Iron Man, the Superman clone), after armour and everything else.",
                "PvP: số máu CUỐI CÙNG mỗi giây của MỖI tia trừ của siêu anh hùng (người mặc đủ bộ Superman, Shazam, Iron Man khác, Superman nhân bản).")
                .defineInRange("vsHeroesPerSecond", 2.0, 0.0, 40.0);
        RANGE = b.comment("Range (blocks).", "Tầm bắn (khối).")
                .defineInRange("range", 40.0, 4.0, 128.0);
        RADIUS = b.comment("Laser radius for hitting a body (blocks).", "Bán kính tia khi tính trúng (khối).")
                .defineInRange("laserRadius", 0.15, 0.02, 1.0);
        MAX_SECONDS = b.comment("The longest burst (seconds) before it stops by itself.",
                "Thời gian bắn tối đa (giây).")
                .defineInRange("maxBurstSeconds", 4.0, 0.5, 20.0);
        COOLDOWN = b.comment("Cooldown after a burst (seconds).",
                "Thời gian hồi chiêu sau mỗi lần bắn (giây).")
                .defineInRange("cooldownSeconds", 2.0, 0.0, 120.0);
        ENERGY_START = b.comment("Energy to fire (the shared 0..100 hero reserve), paid when the lasers light.",
                "Năng lượng để bắn (thanh 0..100 dùng chung), trừ khi tia bắt đầu.")
                .defineInRange("energyToStart", 8.0, 0.0, 100.0);
        ENERGY_PER_SECOND = b.comment("Energy per second while the lasers fire (at 0 they stop).",
                "Năng lượng mỗi giây khi đang bắn (hết thì tia tắt).")
                .defineInRange("energyPerSecond", 8.0, 0.0, 100.0);
        IGNITE = b.comment("Seconds of fire a laser leaves on a non-hero body it cuts (0 = none).",
                "Số giây bốc cháy trên mục tiêu không phải siêu anh hùng (0 = tắt).")
                .defineInRange("igniteSeconds", 0.0, 0.0, 15.0);
        BREAKS_BLOCKS = b.comment("The lasers cut through blocks they hold on (also needs the mobGriefing game rule). Off by default.",
                "Tia cắt xuyên khối nó chiếu vào (cần cả luật mobGriefing). Mặc định tắt.")
                .define("breaksBlocks", false);
        MAX_HARDNESS = b.comment("With breaksBlocks: the hardest block it can cut (stone 1.5, obsidian 50).",
                "Khi bật breaksBlocks: độ cứng tối đa của khối bị cắt (đá 1,5, hắc diện thạch 50).")
                .defineInRange("maxBlockHardness", 3.0, 0.0, 100.0);
        BREAK_SECONDS = b.comment("With breaksBlocks: seconds of laser on one block before it breaks.",
                "Khi bật breaksBlocks: số giây chiếu vào một khối trước khi nó vỡ.")
                .defineInRange("blockBreakSeconds", 0.5, 0.05, 10.0);
        BALANCE = b.comment("Balance version (do not edit): a file from before the 1.4 Iron Man balance gets its new numbers once.",
                "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản cân bằng Iron Man 1.4 một lần.")
                .defineInRange("balanceVersion", 1, 1, 99);
        b.pop();
        SPEC = b.build();
        register();
    }

    private LaserConfig43() {}

    /** Registers the file; a failure keeps the code defaults. */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC,
                    "brivilia-ironman-laser.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man laser: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void ironmanLaserConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
            LOG.info("Iron Man laser config: {}/s per laser (pvp {}/s), range {}, up to {} s, cooldown {} s, energy {} + {}/s, breaks blocks {}",
                    damagePerSecond(), vsHeroesPerSecond(), range(), maxBurstSeconds(),
                    cooldownSeconds(), energyToStart(), energyPerSecond(), breaksBlocks());
        }
    }

    /** The config was reloaded at runtime: the balance upgrade runs again too. */
    @SubscribeEvent
    public static void ironmanLaserConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
        }
    }

    /**
     * Value by value: only a value still at the old default is moved; an edited value stays.
     */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) {
                return;
            }
            StringBuilder moved = new StringBuilder();
            move(DPS, 10.0, 18.0, "laser.damagePerSecond", moved);
            move(VS_DPS, 1.5, 2.0, "laser.vsHeroesPerSecond", moved);
            move(ENERGY_START, 5.0, 8.0, "laser.energyToStart", moved);
            move(ENERGY_PER_SECOND, 6.0, 8.0, "laser.energyPerSecond", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            LOG.info("Iron Man laser config (brivilia-ironman-laser.toml): moved up to the 1.4 balance (balanceVersion {}): {}",
                    BALANCE_NOW, moved);
        } catch (RuntimeException ex) {
            LOG.warn("Iron Man laser config: the 1.4 balance not applied ({})", ex.toString());
        }
    }

    /** One value to the new default when it still holds the old default. */
    private static void move(ForgeConfigSpec.DoubleValue v, double old, double to, String key,
                             StringBuilder moved) {
        double from = v.get();
        if (Math.abs(from - to) <= 1e-9) {
            return; // already there
        }
        if (Math.abs(from - old) > 1e-6) {
            moved.append(key).append(" kept at ").append(from).append(" (edited); ");
            return;
        }
        v.set(to);
        moved.append(key).append(' ').append(from).append(" -> ").append(to).append("; ");
    }

    /** The balance version in the file. */
    public static int balanceVersion() {
        try {
            return SPEC.isLoaded() ? BALANCE.get() : BALANCE_NOW;
        } catch (RuntimeException e) { return BALANCE_NOW; }
    }

    private static double get(ForgeConfigSpec.ConfigValue<? extends Number> v, double fallback) {
        try {
            return SPEC.isLoaded() ? v.get().doubleValue() : fallback;
        } catch (RuntimeException e) { return fallback; }
    }

    private static boolean flag(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try {
            return SPEC.isLoaded() ? v.get() : fallback;
        } catch (RuntimeException e) { return fallback; }
    }

    public static float damagePerSecond() { return (float) get(DPS, 18.0); }
    public static float vsHeroesPerSecond() { return (float) get(VS_DPS, 2.0); }
    public static double range() { return get(RANGE, 40.0); }
    public static double laserRadius() { return get(RADIUS, 0.15); }
    public static double maxBurstSeconds() { return get(MAX_SECONDS, 4.0); }

    /** At least 4 ticks. */
    public static int maxBurstTicks() { return Math.max(4, (int) Math.round(maxBurstSeconds() * 20)); }

    public static double cooldownSeconds() { return get(COOLDOWN, 2.0); }
    public static int cooldownTicks() { return (int) Math.round(cooldownSeconds() * 20); }
    public static float energyToStart() { return (float) get(ENERGY_START, 8.0); }
    public static float energyPerSecond() { return (float) get(ENERGY_PER_SECOND, 8.0); }
    public static int igniteSeconds() { return (int) Math.round(get(IGNITE, 0)); }
    public static boolean breaksBlocks() { return flag(BREAKS_BLOCKS, false); }
    public static float maxBlockHardness() { return (float) get(MAX_HARDNESS, 3.0); }

    /** At least 1 tick. */
    public static int blockBreakTicks() {
        return Math.max(1, (int) Math.round(get(BREAK_SECONDS, 0.5) * 20));
    }
}
