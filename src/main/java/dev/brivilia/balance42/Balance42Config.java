package dev.brivilia.balance42;

import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Damage numbers of Superman's and the Superman clone's skills (a PvE and a
 * PvP table), his body rules and the boss caps, read from
 * brivilia-balance.toml (COMMON config). While the file is not loaded
 * every getter returns its default.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Balance42Config {

    private static final Logger LOG = LogManager.getLogger("brivilia/balance42");
    public static final String FILE = "brivilia-balance.toml";

    private static boolean registered;
    /** The config file got registered (false = the mod runs on defaults only). */
    public static boolean fileRegistered;
    /** How many times the config system applied the file (Loading/Reloading). */
    public static int loads;

    /** The default of every number. */
    public static final float D_MELEE = 6.0F;
    public static final float P_MELEE = 1.5F;
    public static final float D_TAP = 10.0F;
    public static final float P_TAP = 2.5F;
    public static final float D_CHARGE_MIN = 20.0F;
    public static final float P_CHARGE_MIN = 3.0F;
    public static final float D_CHARGE_MAX = 40.0F;
    public static final float P_CHARGE_MAX = 10.0F;
    public static final float D_HEAT = 10.0F;
    public static final float P_HEAT = 2.0F;
    public static final float D_BLAST = 20.0F;
    public static final float P_BLAST = 3.0F;
    public static final float D_CUT = 15.0F;
    public static final float P_CUT = 4.0F;
    public static final float D_ICE = 4.0F;
    public static final float P_ICE = 1.0F;
    public static final float D_WIND = 2.0F;
    public static final float P_WIND = 0.5F;
    public static final float D_CLAP = 10.0F;
    public static final float P_CLAP = 3.0F;
    public static final float D_THROW = 8.0F;
    public static final float P_THROW = 2.0F;
    public static final float D_IMPACT = 10.0F;
    public static final float P_IMPACT = 3.0F;
    public static final float D_UPPERCUT = 15.0F;
    public static final float P_UPPERCUT = 6.0F;
    public static final float D_UPLASER = 30.0F;
    public static final float P_UPLASER = 6.0F;
    public static final float D_UC_UPPERCUT = 10.0F;
    public static final float D_UC_SMASH = 15.0F;
    public static final float D_UC_LASER = 25.0F;
    public static final float P_UC_TOTAL = 15.0F;
    public static final float D_COMBO = 35.0F;
    public static final float P_COMBO = 10.0F;
    public static final float D_HEAVY = 40.0F;
    public static final float P_FINISHER = 12.0F;
    public static final float D_ULTIMATE = 120.0F;
    public static final float P_ULTIMATE = 20.0F;
    public static final float D_ULTIMATE_EDGE = 0.25F;
    public static final float D_BLEED = 0.0F; // off
    public static final float P_BLEED = 0.0F;
    public static final int D_CUT_INTERVAL = 20; // one laser cut hit a second
    // Normal heat vision and the laser cut set a creature on fire only after
    // the beam stayed on it this long.
    public static final float D_HEAT_IGNITE_SECONDS = 5.0F;
    public static final int D_HEAT_IGNITE_GRACE = 10; // 1/2 s may leave the creature without restarting the count
    // Bosses: most health one hit and one second of Superman's or the clone's
    // skills can take.
    public static final float D_BOSS_HIT = 40.0F;
    public static final float D_BOSS_PER_SECOND = 20.0F;
    public static final float D_CLONE_HEALTH = 180.0F;
    public static final float D_CLONE_SCALE = 1.0F;

    /** Presets of the file. balanced: big blows and blasts hurt Superman a
     *  little. real_op_superman is the 1.3 Superman: mobs cannot hurt him, he
     *  heals under fire, a V tap is 12 PvE. */
    public static final String PRESET_BALANCED = "balanced";
    public static final String PRESET_REAL_OP = "real_op_superman";
    // The 1.3 numbers real_op_superman uses: the V tap and the clone's max health.
    public static final float R13_TAP = 12.0F;
    public static final float R13_CLONE_HEALTH = 200.0F;
    // Balanced: how big blows and blasts get through his body.
    public static final float D_BIG_HIT = 9.0F;
    public static final float D_BLOW_SHARE = 0.05F;
    public static final float D_BLAST_SHARE = 0.05F;
    public static final float D_MAX_TAKEN = 3.0F; // most HP one big blow takes
    public static final float MIN_TAKEN = 1.0F;   // ... and its floor
    public static final float D_MAX_BLAST = 1.5F; // likewise for a big blast
    public static final int D_CLONE_HEAL_DELAY = 60;
    public static final int R13_CLONE_HEAL_DELAY = 30;

    /** Balance version the config migrates to. A version 1 file gets the
     *  PvE V tap 12 -> 10 and the clone's max health 200 -> 180 once;
     *  numbers that were edited stay. */
    public static final int BALANCE_NOW = 2;

    public static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.ConfigValue<String> PRESET;
    private static final ForgeConfigSpec.DoubleValue BIG_HIT;
    private static final ForgeConfigSpec.DoubleValue BLOW_SHARE;
    private static final ForgeConfigSpec.DoubleValue BLAST_SHARE;
    private static final ForgeConfigSpec.DoubleValue MAX_TAKEN;
    private static final ForgeConfigSpec.DoubleValue MAX_BLAST;
    private static final ForgeConfigSpec.IntValue BALANCE;
    private static final ForgeConfigSpec.DoubleValue MELEE, TAP, CHARGE_MIN, CHARGE_MAX,
            HEAT, BLAST, CUT, ICE, WIND, CLAP, THROW, IMPACT, UPPERCUT, UPLASER,
            UC_UPPERCUT, UC_SMASH, UC_LASER, COMBO, HEAVY, ULTIMATE, BLEED;
    private static final ForgeConfigSpec.DoubleValue PMELEE, PTAP, PCHARGE_MIN,
            PCHARGE_MAX, PHEAT, PBLAST, PCUT, PICE, PWIND, PCLAP, PTHROW, PIMPACT,
            PUPPERCUT, PUPLASER, PUC_TOTAL, PCOMBO, PFINISHER, PULTIMATE, PBLEED;
    private static final ForgeConfigSpec.DoubleValue ULTIMATE_EDGE, BOSS_HIT, BOSS_PER_SECOND,
            CLONE_HEALTH, CLONE_SCALE, HEAT_IGNITE_SECONDS;
    private static final ForgeConfigSpec.IntValue CUT_INTERVAL, HEAT_IGNITE_GRACE;
    /** How many times a file was moved to the current balance version. */
    public static int upgrades;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Superman's power preset (1.4). balanced (default): big blows and big blasts hurt him a little (see below), a hit",
                  "restarts his self-heal clock (1.5 HP 3 s after the last hit), a V tap 10 PvE. real_op_superman: the 1.3 Superman",
                  "exactly (nothing a mob does hurts him, he heals under fire, a V tap 12 PvE), whatever this file says for those.",
                  "A transformed Shazam has the same body, and the Superman clone follows it too (its body, its heal 3 s after a hit (1.3: 1.5 s),",
                  "max health 180 below (1.3: 200)).",
                  "Bộ sức mạnh của Superman (1.4). balanced (mặc định): đòn đánh lớn và vụ nổ lớn làm anh ta mất chút máu (xem dưới),",
                  "bị đánh thì đồng hồ tự hồi máu tính lại từ đầu (hồi 1,5 máu sau 3 giây không bị đánh), bấm V 10 PvE.",
                  "real_op_superman: Superman bản 1.3 y nguyên (quái không làm gì được anh ta, vẫn hồi máu khi đang bị đánh, bấm V 12 PvE).",
                  "Shazam đã biến hình có cùng cơ thể; Superman nhân bản cũng theo preset này (cơ thể, hồi máu sau 3 giây không bị đánh (1.3: 1,5 giây),",
                  "máu 180 ở mục [clone] (1.3: 200)).").push("superman");
        PRESET = b.comment("balanced | real_op_superman (\"Real OP Superman\" works too).",
                           "balanced | real_op_superman.")
                .define("preset", PRESET_BALANCED,
                        o -> o instanceof String s && presetOf(s) != null);
        BIG_HIT = b.comment("Balanced: a blow (a mob's or a player's hit without a sharp sword) or a blast (an explosion, the warden's sonic",
                            "boom) gets through his body from this much raw damage: an iron golem, a warden, a ravager, a creeper, TNT. Smaller",
                            "ones bounce off, like shots, fire, lava, drowning and falls always do.",
                            "Balanced: đòn đánh hoặc vụ nổ từ mức sát thương này trở lên mới xuyên qua được cơ thể anh ta (golem sắt, warden,",
                            "ravager, creeper, TNT); nhỏ hơn thì bật ra, như đạn, lửa, dung nham, chết đuối và rơi.")
                .defineInRange("bigHitFrom", (double) D_BIG_HIT, 0D, 1000D);
        BLOW_SHARE = b.comment("Balanced: share of such a blow's damage he takes, armour ignored (a warden's 30 -> 1.5, an iron golem's ~15 -> 1).",
                               "Balanced: phần sát thương của đòn lớn mà anh ta nhận (warden 30 -> 1,5, golem sắt ~15 -> 1).")
                .defineInRange("bigBlowShare", (double) D_BLOW_SHARE, 0D, 1D);
        BLAST_SHARE = b.comment("Balanced: share of such a blast's damage he takes, up to maxBlastPerHit (a creeper ~43, TNT ~57: 1.5). His own blasts",
                                "never hurt him.",
                                "Balanced: phần sát thương của vụ nổ lớn mà anh ta nhận, tối đa maxBlastPerHit (creeper ~43, TNT ~57: 1,5).",
                                "Vụ nổ của chính anh ta thì không.")
                .defineInRange("bigBlastShare", (double) D_BLAST_SHARE, 0D, 1D);
        MAX_TAKEN = b.comment("Balanced: one such blow takes at least 1 and at most this many health points (Iron Man takes 3 from a big blow).",
                              "Balanced: mỗi đòn lớn như vậy lấy ít nhất 1, nhiều nhất chừng này máu (Iron Man nhận 3).")
                .defineInRange("maxTakenPerHit", (double) D_MAX_TAKEN, 0D, 1000D);
        MAX_BLAST = b.comment("Balanced: one big blast takes at least 1 and at most this (Iron Man takes 1.5 from any explosion).",
                              "Balanced: mỗi vụ nổ lớn lấy ít nhất 1, nhiều nhất chừng này máu (Iron Man nhận 1,5).")
                .defineInRange("maxBlastPerHit", (double) D_MAX_BLAST, 0D, 1000D);
        BALANCE = b.comment("Balance version (do not edit): a file from before the 1.4 balance gets its new numbers once (a number you changed stays).",
                            "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản 1.4 một lần (số bạn đã tự sửa được giữ nguyên).")
                .defineInRange("balanceVersion", 1, 1, 99);
        b.pop();

        b.comment("Damage of Superman's skills and of the Superman clone's skills (HP; 2 HP = 1 heart).",
                  "PvE = mobs, LexCorp soldiers, robbers, the LexCorp mech and players WITHOUT the full Superman suit.",
                  "PvP = players in the full Superman suit, a transformed Shazam and the Superman clone: final health points (armour changes nothing).",
                  "Bosses (Wither, Ender Dragon, Warden, Elder Guardian, the LexCorp mech, mobs tagged forge:bosses / c:bosses) take the PvE numbers,",
                  "capped per hit and per second (see [boss]). Damage per second numbers are dealt in even ticks.",
                  "Sát thương chiêu của Superman và Superman nhân bản (HP; 2 HP = 1 tim).",
                  "PvE = quái, lính LexCorp, cướp, robot LexCorp và người chơi KHÔNG mặc đủ bộ đồ Superman.",
                  "PvP = người chơi mặc đủ bộ đồ Superman, Shazam đã biến hình và Superman nhân bản: máu bị trừ đúng bằng số này (giáp không giảm).",
                  "Trùm (Wither, Rồng Ender, Warden, Elder Guardian, robot LexCorp) nhận số PvE nhưng bị giới hạn mỗi đòn và mỗi giây (xem [boss]).")
         .push("pve");
        MELEE = b.comment("Bare-hand hit at full swing (a held item scales the same way).",
                          "Đấm tay không (vung đủ lực).")
                .defineInRange("melee", (double) D_MELEE, 0D, 1000D);
        TAP = b.comment("V tapped: one fast jab.", "Bấm V: một cú đấm nhanh.")
                .defineInRange("punchTap", (double) D_TAP, 0D, 1000D);
        CHARGE_MIN = b.comment("V held: the weakest charged punch (just past a tap).",
                               "Giữ V: cú đấm gồng yếu nhất.")
                .defineInRange("punchChargeMin", (double) D_CHARGE_MIN, 0D, 1000D);
        CHARGE_MAX = b.comment("V held to full charge (big knockback).", "Giữ V gồng đầy (hất văng rất xa).")
                .defineInRange("punchChargeMax", (double) D_CHARGE_MAX, 0D, 1000D);
        HEAT = b.comment("R heat vision, per second (sets targets on fire).", "R tia nhiệt, mỗi giây (gây cháy).")
                .defineInRange("heatVisionPerSecond", (double) D_HEAT, 0D, 1000D);
        BLAST = b.comment("R + Laser Blast, per second.", "R + Laser Blast, mỗi giây.")
                .defineInRange("laserBlastPerSecond", (double) D_BLAST, 0D, 1000D);
        CUT = b.comment("Laser cut: one cut hit (at most one per laserCutInterval on a target). LexCorp soldiers and robbers are still",
                        "cut apart (limbs, head, torso) and mobs still lose limbs; between two cut hits the beam burns like heat vision.",
                        "Laser cắt: mỗi nhát cắt. Lính LexCorp và cướp vẫn bị cắt đứt như cũ.")
                .defineInRange("laserCutHit", (double) D_CUT, 0D, 1000D);
        ICE = b.comment("C ice breath, per second while the target is frozen.", "C hơi băng, mỗi giây khi mục tiêu bị đóng băng.")
                .defineInRange("iceBreathPerSecond", (double) D_ICE, 0D, 1000D);
        WIND = b.comment("B super breath, per second (plus its push).", "B thổi gió, mỗi giây (cộng lực đẩy).")
                .defineInRange("superBreathPerSecond", (double) D_WIND, 0D, 1000D);
        CLAP = b.comment("H thunderclap: every target in its blast area (plus the knockback).", "H vỗ tay sấm sét: mỗi mục tiêu trong vùng.")
                .defineInRange("thunderclap", (double) D_CLAP, 0D, 1000D);
        THROW = b.comment("J grab and throw: the throw.", "J nắm và ném: lúc ném.")
                .defineInRange("throwLaunch", (double) D_THROW, 0D, 1000D);
        IMPACT = b.comment("J grab and throw: the thrown target hits the ground or a wall.",
                           "J: lúc mục tiêu đập vào đất / tường.")
                .defineInRange("throwImpact", (double) D_IMPACT, 0D, 1000D);
        UPPERCUT = b.comment("K Uplift: the uppercut (exact HP, armour compensated).", "K Hất tung: cú đấm móc (đúng số HP).")
                .defineInRange("upliftUppercut", (double) D_UPPERCUT, 0D, 1000D);
        UPLASER = b.comment("K Uplift: the whole 3-second Laser Blast (exact HP).", "K Hất tung: cả tia Laser Blast 3 giây.")
                .defineInRange("upliftLaser", (double) D_UPLASER, 0D, 1000D);
        UC_UPPERCUT = b.comment("Uplift Combo: the uppercut.", "Hất tung liên hoàn: cú đấm móc.")
                .defineInRange("upliftComboUppercut", (double) D_UC_UPPERCUT, 0D, 1000D);
        UC_SMASH = b.comment("Uplift Combo: the two-fisted hammer smash.", "Hất tung liên hoàn: cú đập búa.")
                .defineInRange("upliftComboSmash", (double) D_UC_SMASH, 0D, 1000D);
        UC_LASER = b.comment("Uplift Combo: laser + final explosion (the beam 60 %, the explosion 40 %).",
                             "Hất tung liên hoàn: laser + vụ nổ.")
                .defineInRange("upliftComboLaser", (double) D_UC_LASER, 0D, 1000D);
        COMBO = b.comment("M Combo: all its hits together (split over the beats like before).", "M Liên hoàn: tổng các đòn.")
                .defineInRange("comboTotal", (double) D_COMBO, 0D, 1000D);
        HEAVY = b.comment("Finishers (Chokehold, Eye Pierce): the heavy hit on big mobs and bosses (smaller mobs and players without",
                          "the suit are executed; who counts as big: executeMaxHealth in brivilia-finisher.toml).",
                          "Đòn kết liễu: đòn nặng lên quái lớn và trùm (quái nhỏ bị kết liễu luôn).")
                .defineInRange("finisherHeavy", (double) D_HEAVY, 0D, 1000D);
        ULTIMATE = b.comment("U Solar Nuke at the centre; it falls off toward the edge (see ultimateEdge).",
                             "U Bom mặt trời ở tâm vụ nổ.")
                .defineInRange("ultimateCentre", (double) D_ULTIMATE, 0D, 10000D);
        BLEED = b.comment("Bleeding after a charged V punch, per second for 5 s (0 = off: the punch number is the whole blow).",
                          "Chảy máu sau cú đấm gồng, mỗi giây trong 5 giây (0 = tắt).")
                .defineInRange("bleedPerSecond", (double) D_BLEED, 0D, 100D);
        b.pop().push("pvp");
        PMELEE = b.comment("PvP numbers: same moves, final health points.",
                           "Số PvP: cùng các chiêu, máu bị trừ đúng bằng số này.",
                           "Bare-hand hit.").defineInRange("melee", (double) P_MELEE, 0D, 1000D);
        PTAP = b.defineInRange("punchTap", (double) P_TAP, 0D, 1000D);
        PCHARGE_MIN = b.defineInRange("punchChargeMin", (double) P_CHARGE_MIN, 0D, 1000D);
        PCHARGE_MAX = b.defineInRange("punchChargeMax", (double) P_CHARGE_MAX, 0D, 1000D);
        PHEAT = b.defineInRange("heatVisionPerSecond", (double) P_HEAT, 0D, 1000D);
        PBLAST = b.defineInRange("laserBlastPerSecond", (double) P_BLAST, 0D, 1000D);
        PCUT = b.comment("Laser cut hit (suited players are never cut apart).", "Nhát cắt laser (người mặc đồ không bị cắt đứt).")
                .defineInRange("laserCutHit", (double) P_CUT, 0D, 1000D);
        PICE = b.defineInRange("iceBreathPerSecond", (double) P_ICE, 0D, 1000D);
        PWIND = b.defineInRange("superBreathPerSecond", (double) P_WIND, 0D, 1000D);
        PCLAP = b.defineInRange("thunderclap", (double) P_CLAP, 0D, 1000D);
        PTHROW = b.defineInRange("throwLaunch", (double) P_THROW, 0D, 1000D);
        PIMPACT = b.defineInRange("throwImpact", (double) P_IMPACT, 0D, 1000D);
        PUPPERCUT = b.defineInRange("upliftUppercut", (double) P_UPPERCUT, 0D, 1000D);
        PUPLASER = b.defineInRange("upliftLaser", (double) P_UPLASER, 0D, 1000D);
        PUC_TOTAL = b.comment("Uplift Combo: all its parts together (split like the PvE numbers).", "Hất tung liên hoàn: tổng.")
                .defineInRange("upliftComboTotal", (double) P_UC_TOTAL, 0D, 1000D);
        PCOMBO = b.defineInRange("comboTotal", (double) P_COMBO, 0D, 1000D);
        PFINISHER = b.comment("Finishers: their whole damage. Suited players and the clone are executed only at or below pvpExecuteBelow",
                              "of their max health (brivilia-finisher.toml, 5 %).",
                              "Đòn kết liễu: chỉ kết liễu khi máu còn từ 5 % trở xuống.")
                .defineInRange("finisher", (double) P_FINISHER, 0D, 1000D);
        PULTIMATE = b.defineInRange("ultimateCentre", (double) P_ULTIMATE, 0D, 10000D);
        PBLEED = b.defineInRange("bleedPerSecond", (double) P_BLEED, 0D, 100D);
        b.pop().push("rules");
        CUT_INTERVAL = b.comment("Ticks between two laser cut hits on the same target (20 = one a second).",
                                 "Số tick giữa hai nhát cắt lên cùng mục tiêu.")
                .defineInRange("laserCutInterval", D_CUT_INTERVAL, 1, 200);
        ULTIMATE_EDGE = b.comment("Share of the centre damage the Solar Nuke still deals at the edge of its radius (linear in between).",
                                  "Tỉ lệ sát thương bom mặt trời còn lại ở rìa vụ nổ.")
                .defineInRange("ultimateEdge", (double) D_ULTIMATE_EDGE, 0D, 1D);
        HEAT_IGNITE_SECONDS = b.comment("Normal heat vision (R, also the clone's) and the laser cut set a creature on fire only after the beam stayed on it",
                                        "this long (the cut still severs at once; Laser Blast and the other moves burn at once; blocks keep their own 2 s rule).",
                                        "Tia nhiệt thường (R, cả của Superman nhân bản) và laser cut chỉ đốt cháy mục tiêu sau khi chiếu liên tục vào nó lâu hơn số giây này",
                                        "(laser cut vẫn cắt ngay).")
                .defineInRange("heatVisionBurnAfterSeconds", (double) D_HEAT_IGNITE_SECONDS, 0D, 60D);
        HEAT_IGNITE_GRACE = b.comment("Ticks the beam may leave that creature without restarting the count (10 = half a second).",
                                      "Số tick tia được rời mục tiêu mà không tính lại từ đầu (10 = nửa giây).")
                .defineInRange("heatVisionIgniteGraceTicks", D_HEAT_IGNITE_GRACE, 0, 100);
        b.pop().push("boss");
        BOSS_HIT = b.comment("Bosses: most health one hit of Superman or the clone can take.", "Trùm: tối đa mỗi đòn.")
                .defineInRange("maxHit", (double) D_BOSS_HIT, 1D, 10000D);
        BOSS_PER_SECOND = b.comment("Bosses: most health per second over time (a full maxHit is allowed again after maxHit / maxPerSecond s).",
                                    "Trùm: tối đa mỗi giây.")
                .defineInRange("maxPerSecond", (double) D_BOSS_PER_SECOND, 1D, 10000D);
        b.pop().push("clone");
        CLONE_HEALTH = b.comment("Superman clone: max health (fix37-41: 37.5, 1.3: 200; real_op_superman: 200). A clone whose max health was set by",
                                 "a command keeps it.",
                                 "Superman nhân bản: máu tối đa (1.3: 200; real_op_superman: 200).")
                .defineInRange("maxHealth", (double) D_CLONE_HEALTH, 1D, 10000D);
        CLONE_SCALE = b.comment("Superman clone: multiplier on the tables above for its own skills (1 = the same as a player; fix37-41 used 0.75).",
                                "Superman nhân bản: hệ số nhân sát thương các chiêu của nó.")
                .defineInRange("damageScale", (double) D_CLONE_SCALE, 0D, 10D);
        b.pop();

        SPEC = b.build();
        register();
    }

    private Balance42Config() {
    }

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, FILE);
            fileRegistered = true;
        } catch (RuntimeException e) {
            // The defaults stay in use.
            LOG.warn("Balance: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void balanceConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() != SPEC) {
            return;
        }
        loads++;
        upgrade();
        Balance42.sync();
        LOG.info("Balance config loaded: preset {}, melee {}/{}, V {}/{} charge {}..{}/{}..{}, heat {}/{} per s, blast {}/{} per s, boss {} a hit {} a s, clone {} HP",
                preset(),
                melee(false), melee(true), punchTap(false), punchTap(true),
                punchCharge(false, 0F), punchCharge(false, 1F), punchCharge(true, 0F), punchCharge(true, 1F),
                heatVision(false), heatVision(true), laserBlast(false), laserBlast(true),
                bossMaxHit(), bossMaxPerSecond(), cloneMaxHealth());
    }

    @SubscribeEvent
    public static void balanceConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() != SPEC) {
            return;
        }
        loads++;
        upgrade();
        Balance42.sync();
    }

    /**
     * One-time move of an older file to the 1.4 balance: a number still at
     * its old default gets the new one, a number the admin edited stays. The
     * balance version moves either way and the file is saved.
     */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) {
                return;
            }
            StringBuilder moved = new StringBuilder();
            move(TAP, R13_TAP, D_TAP, "pve.punchTap", moved);
            move(CLONE_HEALTH, R13_CLONE_HEALTH, D_CLONE_HEALTH, "clone.maxHealth", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            upgrades++;
            LOG.info("Balance config ({}): moved up to the 1.4 balance (balanceVersion {}): {}"
                            + "[superman] preset {} (real_op_superman = the 1.3 Superman)",
                    FILE, BALANCE_NOW, moved, preset());
        } catch (RuntimeException ex) {
            // Same policy as register(): the current values stand.
            LOG.warn("Balance config: the 1.4 balance not applied ({})", ex.toString());
        }
    }

    private static void move(ForgeConfigSpec.DoubleValue v, double old, double to,
                             String key, StringBuilder moved) {
        double from = v.get();
        if (Math.abs(from - to) <= 1e-9) {
            return; // already there: only the marker moves
        }
        if (Math.abs(from - old) > 1e-6) {
            moved.append(key).append(" kept at ").append(from).append(" (edited); ");
            return;
        }
        v.set(to);
        moved.append(key).append(' ').append(from).append(" -> ").append(to).append("; ");
    }

    /** Preset id (a-z only) to canonical id, or null for an unknown value. */
    static String presetOf(String s) {
        String k = s == null ? "" : s.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z]", "");
        if (k.equals("balanced")) {
            return PRESET_BALANCED;
        }
        if (k.equals("realopsuperman") || k.equals("realop")) {
            return PRESET_REAL_OP;
        }
        return null;
    }

    public static String preset() {
        try {
            String p = SPEC.isLoaded() ? presetOf(PRESET.get()) : null;
            return p != null ? p : PRESET_BALANCED;
        } catch (RuntimeException e) {
            return PRESET_BALANCED;
        }
    }

    /** True when the file picks the 1.3 Superman preset. */
    public static boolean realOp() {
        return PRESET_REAL_OP.equals(preset());
    }

    /** Sets the preset value in the spec. */
    public static void qaPreset(String p) {
        PRESET.set(p);
    }

    public static float bigHitFrom() {
        return get(BIG_HIT, D_BIG_HIT);
    }

    public static float bigBlowShare() {
        return get(BLOW_SHARE, D_BLOW_SHARE);
    }

    public static float bigBlastShare() {
        return get(BLAST_SHARE, D_BLAST_SHARE);
    }

    /** Most health one big blow takes (HP). */
    public static float maxTakenPerHit() {
        return get(MAX_TAKEN, D_MAX_TAKEN);
    }

    /** Most health one big blast takes (HP). */
    public static float maxBlastPerHit() {
        return get(MAX_BLAST, D_MAX_BLAST);
    }

    /** Real-op clones heal again 1.5 s after their last hit; balanced ones
     *  after 3 s. */
    public static int cloneHealDelayTicks() {
        return realOp() ? R13_CLONE_HEAL_DELAY : D_CLONE_HEAL_DELAY;
    }

    /** The file's balance version; the current one before the config loaded. */
    public static int balanceVersion() {
        try {
            return SPEC.isLoaded() ? BALANCE.get() : BALANCE_NOW;
        } catch (RuntimeException e) {
            return BALANCE_NOW;
        }
    }

    /** The config value, or the fallback while the file isn't loaded or the
     *  value can't be read. */
    private static float get(ForgeConfigSpec.DoubleValue v, float fallback) {
        try {
            return SPEC.isLoaded() ? (float) v.get().doubleValue() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The PvP or the PvE number of a move. */
    private static float pick(boolean pvp, ForgeConfigSpec.DoubleValue pve,
                              float pveDefault, ForgeConfigSpec.DoubleValue pvpValue,
                              float pvpDefault) {
        return pvp ? get(pvpValue, pvpDefault) : get(pve, pveDefault);
    }

    public static float melee(boolean pvp) {
        return pick(pvp, MELEE, D_MELEE, PMELEE, P_MELEE);
    }

    public static float punchTap(boolean pvp) {
        // real_op_superman: the 1.3 V tap against PvE targets.
        if (!pvp && realOp()) {
            return R13_TAP;
        }
        return pick(pvp, TAP, D_TAP, PTAP, P_TAP);
    }

    public static float punchCharge(boolean pvp, float charge) {
        float c = charge < 0F ? 0F : (charge > 1F ? 1F : charge);
        float lo = pick(pvp, CHARGE_MIN, D_CHARGE_MIN, PCHARGE_MIN, P_CHARGE_MIN);
        float hi = pick(pvp, CHARGE_MAX, D_CHARGE_MAX, PCHARGE_MAX, P_CHARGE_MAX);
        return lo + (hi - lo) * c;
    }

    public static float heatVision(boolean pvp) {
        return pick(pvp, HEAT, D_HEAT, PHEAT, P_HEAT);
    }

    public static float laserBlast(boolean pvp) {
        return pick(pvp, BLAST, D_BLAST, PBLAST, P_BLAST);
    }

    public static float laserCut(boolean pvp) {
        return pick(pvp, CUT, D_CUT, PCUT, P_CUT);
    }

    public static float iceBreath(boolean pvp) {
        return pick(pvp, ICE, D_ICE, PICE, P_ICE);
    }

    public static float superBreath(boolean pvp) {
        return pick(pvp, WIND, D_WIND, PWIND, P_WIND);
    }

    public static float thunderclap(boolean pvp) {
        return pick(pvp, CLAP, D_CLAP, PCLAP, P_CLAP);
    }

    public static float throwLaunch(boolean pvp) {
        return pick(pvp, THROW, D_THROW, PTHROW, P_THROW);
    }

    public static float throwImpact(boolean pvp) {
        return pick(pvp, IMPACT, D_IMPACT, PIMPACT, P_IMPACT);
    }

    public static float upliftUppercut(boolean pvp) {
        return pick(pvp, UPPERCUT, D_UPPERCUT, PUPPERCUT, P_UPPERCUT);
    }

    public static float upliftLaser(boolean pvp) {
        return pick(pvp, UPLASER, D_UPLASER, PUPLASER, P_UPLASER);
    }

    public static float upliftComboUppercut() {
        return get(UC_UPPERCUT, D_UC_UPPERCUT);
    }

    public static float upliftComboSmash() {
        return get(UC_SMASH, D_UC_SMASH);
    }

    public static float upliftComboLaser() {
        return get(UC_LASER, D_UC_LASER);
    }

    /** PvP total of the Uplift Combo. */
    public static float upliftComboPvpTotal() {
        return get(PUC_TOTAL, P_UC_TOTAL);
    }

    /** Factor from the PvE combo parts to the PvP total, clamped to 0..1
     *  (0 when the PvE parts add up to nothing). */
    public static double upliftComboPvpScale() {
        double pve = upliftComboUppercut() + upliftComboSmash() + upliftComboLaser();
        return pve > 0.0001 ? Math.max(0D, Math.min(1D, upliftComboPvpTotal() / pve)) : 0D;
    }

    public static float comboTotal(boolean pvp) {
        return pick(pvp, COMBO, D_COMBO, PCOMBO, P_COMBO);
    }

    public static float finisherHeavy() {
        return get(HEAVY, D_HEAVY);
    }

    public static float finisherPvp() {
        return get(PFINISHER, P_FINISHER);
    }

    public static float ultimateCentre(boolean pvp) {
        return pick(pvp, ULTIMATE, D_ULTIMATE, PULTIMATE, P_ULTIMATE);
    }

    public static float ultimateEdge() {
        return get(ULTIMATE_EDGE, D_ULTIMATE_EDGE);
    }

    /** Share of the Solar Nuke's centre damage at a relative distance in
     *  [0,1] from the centre: falls linearly from 1 to ultimateEdge(). */
    public static float ultimateFalloff(double fraction) {
        float f = (float) Math.max(0, Math.min(1, fraction));
        return 1F - (1F - ultimateEdge()) * f;
    }

    /**
     * Bleed of the charged V punch: per second for 5 s on top of the punch
     * number. Off by default.
     */
    public static float bleed(boolean pvp) {
        return pick(pvp, BLEED, D_BLEED, PBLEED, P_BLEED);
    }

    public static int laserCutInterval() {
        try {
            return SPEC.isLoaded() ? CUT_INTERVAL.get() : D_CUT_INTERVAL;
        } catch (RuntimeException e) {
            return D_CUT_INTERVAL;
        }
    }

    /** How long the normal heat vision (R) and the laser cut must stay on one
     *  creature before it starts to burn, in ticks. */
    public static int heatVisionIgniteTicks() {
        return Math.round(get(HEAT_IGNITE_SECONDS, D_HEAT_IGNITE_SECONDS) * 20F);
    }

    /** Ticks the beam may leave the creature without losing the count
     *  (10 = half a second). */
    public static int heatVisionIgniteGraceTicks() {
        try {
            return SPEC.isLoaded() ? HEAT_IGNITE_GRACE.get() : D_HEAT_IGNITE_GRACE;
        } catch (RuntimeException e) {
            return D_HEAT_IGNITE_GRACE;
        }
    }

    public static float bossMaxHit() {
        return get(BOSS_HIT, D_BOSS_HIT);
    }

    public static float bossMaxPerSecond() {
        return get(BOSS_PER_SECOND, D_BOSS_PER_SECOND);
    }

    public static float cloneMaxHealth() {
        // real_op_superman: the 1.3 clone's 200 HP, whatever the file says.
        if (realOp()) {
            return R13_CLONE_HEALTH;
        }
        return get(CLONE_HEALTH, D_CLONE_HEALTH);
    }

    public static float cloneDamageScale() {
        return get(CLONE_SCALE, D_CLONE_SCALE);
    }
}
