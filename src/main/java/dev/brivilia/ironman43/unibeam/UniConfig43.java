package dev.brivilia.ironman43.unibeam;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** IRON MAN Unibeam — config, in its own file brivilia-ironman-unibeam.toml.
 *
 *  - PvE: damage per second for everyone else (mobs, LexCorp units, robbers, players who aren't heroes).
 *  - PvP: hitting a superhero takes a much smaller amount of final health per second.
 *  - Energy: energyToStart once when the beam lights, then energyPerSecond while it fires. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UniConfig43 {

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

    // Push on the body hit, blocks/s along the beam axis (less with knockback resistance).
    private static final ForgeConfigSpec.DoubleValue PUSH;

    // Block burning — off by default; when enabled it also needs the mobGriefing rule.
    private static final ForgeConfigSpec.BooleanValue BREAKS_BLOCKS;
    private static final ForgeConfigSpec.DoubleValue MAX_HARDNESS;
    private static final ForgeConfigSpec.DoubleValue BREAK_SECONDS;

    private static final ForgeConfigSpec.IntValue BALANCE;
    /** Balance version in code (a file at an older version gets the new numbers once). */
    public static final int BALANCE_NOW = 2;

    private static boolean registered;

    /** True once the config file is registered; if registration fails, the defaults are used. */
    public static boolean fileRegistered;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("IRON MAN unibeam (hold C while the Mark 85 is deployed): arms crossed, the arc reactor gathers energy for 1.5 s, then he",
                  "throws his chest out and fires a thick beam to the crosshair point until C is released or the longest beam is reached, then cools down.",
                  "IRON MAN unibeam (giữ C khi đã mặc giáp Mark 85): khoanh tay chéo, lò phản ứng tụ năng lượng 1,5 giây, rồi ưỡn ngực bắn",
                  "tia năng lượng lớn tới tâm ngắm cho tới khi thả C hoặc hết thời gian tối đa, sau đó phải chờ hồi chiêu.")
         .push("unibeam");

        DPS = b.comment("PvE damage per second (mobs, LexCorp units, robbers, players who are not heroes).",
                        "Sát thương PvE mỗi giây (quái, lính LexCorp, cướp, người chơi không phải siêu anh hùng).")
               .defineInRange("damagePerSecond", 50.0, 0.0, 400.0);

        VS_DPS = b.comment("PvP: FINAL health points per second taken from a hero (full Superman suit, transformed Shazam, another deployed Iron Man,",
                           "the Superman clone), after armour and everything else.",
                           "PvP: số máu CUỐI CÙNG mỗi giây trừ của siêu anh hùng (người mặc đủ bộ Superman, Shazam, Iron Man khác, Superman nhân bản).")
                  .defineInRange("vsHeroesPerSecond", 4.5, 0.0, 40.0);

        RANGE = b.comment("Range (blocks).", "Tầm bắn (khối).")
                 .defineInRange("range", 48.0, 4.0, 128.0);

        RADIUS = b.comment("Beam radius for hitting a body (blocks).", "Bán kính tia khi tính trúng (khối).")
                  .defineInRange("beamRadius", 0.4, 0.05, 2.0);

        MAX_SECONDS = b.comment("The longest beam (seconds) before it stops by itself.", "Thời gian bắn tối đa (giây).")
                       .defineInRange("maxBeamSeconds", 3.0, 0.5, 20.0);

        COOLDOWN = b.comment("Cooldown after a beam (seconds).", "Thời gian hồi chiêu sau mỗi lần bắn (giây).")
                    .defineInRange("cooldownSeconds", 4.0, 0.0, 120.0);

        ENERGY_START = b.comment("Energy to fire (the shared 0..100 hero reserve), paid when the beam lights.",
                                 "Năng lượng để bắn (thanh 0..100 dùng chung), trừ khi tia bắt đầu.")
                        .defineInRange("energyToStart", 30.0, 0.0, 100.0);

        ENERGY_PER_SECOND = b.comment("Energy per second while the beam fires (at 0 it stops).",
                                      "Năng lượng mỗi giây khi đang bắn (hết thì tia tắt).")
                             .defineInRange("energyPerSecond", 5.0, 0.0, 100.0);

        PUSH = b.comment("Push-back on the body hit, blocks per second along the beam (less for knockback-resistant bodies).",
                         "Lực đẩy lùi mục tiêu, khối mỗi giây theo hướng tia (ít hơn với mục tiêu kháng đẩy lùi).")
                .defineInRange("pushPerSecond", 1.0, 0.0, 10.0);

        BREAKS_BLOCKS = b.comment("The beam burns through blocks it holds on (also needs the mobGriefing game rule). Off by default.",
                                  "Tia đốt xuyên khối nó chiếu vào (cần cả luật mobGriefing). Mặc định tắt.")
                         .define("breaksBlocks", false);

        MAX_HARDNESS = b.comment("With breaksBlocks: the hardest block it can burn (stone 1.5, obsidian 50).",
                                 "Khi bật breaksBlocks: độ cứng tối đa của khối bị đốt (đá 1,5, hắc diện thạch 50).")
                        .defineInRange("maxBlockHardness", 3.0, 0.0, 100.0);

        BREAK_SECONDS = b.comment("With breaksBlocks: seconds of beam on one block before it breaks.",
                                  "Khi bật breaksBlocks: số giây chiếu vào một khối trước khi nó vỡ.")
                         .defineInRange("blockBreakSeconds", 0.6, 0.05, 10.0);

        BALANCE = b.comment("Balance version (do not edit): a file from before the 1.4 Iron Man balance gets its new numbers once.",
                            "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản cân bằng Iron Man 1.4 một lần.")
                   .defineInRange("balanceVersion", 1, 1, 99);

        b.pop();
        SPEC = b.build();
        register();
    }

    private UniConfig43() {}

    static void register() {
        if (registered) return;
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC,
                    "brivilia-ironman-unibeam.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man unibeam: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void ironmanUnibeamConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() != SPEC) return;
        upgrade();
        LOG.info("Iron Man unibeam config: {}/s (pvp {}/s), range {}, up to {} s, cooldown {} s, energy {} + {}/s, breaks blocks {}",
                damagePerSecond(), vsHeroesPerSecond(), range(), maxBeamSeconds(),
                cooldownSeconds(), energyToStart(), energyPerSecond(), breaksBlocks());
    }

    @SubscribeEvent
    public static void ironmanUnibeamConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() != SPEC) return;
        upgrade();
    }

    /** Balance 1.4: a file at an older balance version gets the new beam numbers once;
        values edited away from the old defaults are kept. */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) return;
            StringBuilder moved = new StringBuilder();
            move(DPS, 20, 50, "unibeam.damagePerSecond", moved);
            move(VS_DPS, 3, 4.5, "unibeam.vsHeroesPerSecond", moved);
            move(ENERGY_START, 25, 30, "unibeam.energyToStart", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            LOG.info("Iron Man unibeam config (brivilia-ironman-unibeam.toml): moved up to the 1.4 balance (balanceVersion {}): {}",
                    BALANCE_NOW, moved);
        } catch (RuntimeException ex) {
            LOG.warn("Iron Man unibeam config: the 1.4 balance not applied ({})", ex.toString());
        }
    }

    private static void move(ForgeConfigSpec.DoubleValue v, double old, double to,
                             String key, StringBuilder moved) {
        double from = v.get();
        if (Math.abs(from - to) <= 1.0e-9) return;
        if (Math.abs(from - old) > 1.0e-6) {
            moved.append(key).append(" kept at ").append(from).append(" (edited); ");
            return;
        }
        v.set(to);
        moved.append(key).append(' ').append(from).append(" -> ").append(to).append("; ");
    }

    /** The file's balance version — the current one before the config is loaded. */
    public static int balanceVersion() {
        try {
            return SPEC.isLoaded() ? BALANCE.get() : BALANCE_NOW;
        } catch (RuntimeException e) {
            return BALANCE_NOW;
        }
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

    public static float  damagePerSecond()  { return (float) get(DPS, 50); }
    public static float  vsHeroesPerSecond(){ return (float) get(VS_DPS, 4.5); }
    public static double range()            { return get(RANGE, 48.0); }
    public static double beamRadius()       { return get(RADIUS, 0.4); }
    public static double maxBeamSeconds()   { return get(MAX_SECONDS, 3.0); }
    public static int maxBeamTicks()        { return Math.max(6, (int) Math.round(maxBeamSeconds() * 20)); }
    public static double cooldownSeconds()  { return get(COOLDOWN, 4.0); }
    public static int cooldownTicks()       { return (int) Math.round(cooldownSeconds() * 20); }
    public static float  energyToStart()    { return (float) get(ENERGY_START, 30); }
    public static float  energyPerSecond()  { return (float) get(ENERGY_PER_SECOND, 5); }
    public static double pushPerSecond()    { return get(PUSH, 1.0); }
    public static boolean breaksBlocks()    { return flag(BREAKS_BLOCKS, false); }
    public static float maxBlockHardness()  { return (float) get(MAX_HARDNESS, 3.0); }
    public static int blockBreakTicks() {
        return Math.max(1, (int) Math.round(get(BREAK_SECONDS, 0.6) * 20));
    }
}
