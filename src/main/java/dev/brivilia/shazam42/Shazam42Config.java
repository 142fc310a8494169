package dev.brivilia.shazam42;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SHAZAM (fix42). PvE damage (mobs, LexCorp units, robbers, players without the full Superman suit) and the
 * tuning values, in its own file. The PvP numbers ({@code [shazamVsSuperman]}) are FINAL — each
 * one is what one of Shazam's strikes takes off another transformed Shazam / the full-suit Superman / the clone
 * (magic: no PvP suit reduction, no armour, no immunity).
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Shazam42Config {
    private static final Logger LOG = LogManager.getLogger("brivilia/shazam42");

    public static final ForgeConfigSpec SPEC;

    private static final ForgeConfigSpec.DoubleValue STRIKE_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue STRIKE_RADIUS;

    private static final ForgeConfigSpec.DoubleValue HAND_DPS;
    private static final ForgeConfigSpec.DoubleValue HAND_RANGE;
    private static final ForgeConfigSpec.IntValue HAND_CHAINS;

    private static final ForgeConfigSpec.DoubleValue PUNCH_MIN;
    private static final ForgeConfigSpec.DoubleValue PUNCH_MAX;
    private static final ForgeConfigSpec.DoubleValue JAB;
    private static final ForgeConfigSpec.DoubleValue SHOCK_DPS;

    private static final ForgeConfigSpec.DoubleValue BLAST_MIN;
    private static final ForgeConfigSpec.DoubleValue BLAST_MAX;
    private static final ForgeConfigSpec.DoubleValue BLAST_RANGE;

    private static final ForgeConfigSpec.DoubleValue LIFT_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue LIFT_RANGE;

    private static final ForgeConfigSpec.DoubleValue HAND_ENERGY;
    private static final ForgeConfigSpec.DoubleValue PUNCH_ENERGY;
    private static final ForgeConfigSpec.DoubleValue BLAST_ENERGY;
    private static final ForgeConfigSpec.DoubleValue LIFT_ENERGY;

    private static final ForgeConfigSpec.DoubleValue ULT_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue ULT_RANGE;
    private static final ForgeConfigSpec.DoubleValue ULT_ENERGY;
    private static final ForgeConfigSpec.BooleanValue ULT_CRATER;

    private static final ForgeConfigSpec.DoubleValue BOLT_DAMAGE;
    private static final ForgeConfigSpec.DoubleValue BOLT_RANGE;
    private static final ForgeConfigSpec.DoubleValue BOLT_ENERGY;

    private static final ForgeConfigSpec.IntValue TABLE;
    /** The version this table holds. */
    private static final int TABLE_NOW = 2;

    private static final ForgeConfigSpec.DoubleValue MELEE;
    private static final ForgeConfigSpec.DoubleValue GRAB;
    private static final ForgeConfigSpec.DoubleValue THROW;
    private static final ForgeConfigSpec.DoubleValue SQUEEZE;
    private static final ForgeConfigSpec.DoubleValue CLAP;
    private static final ForgeConfigSpec.DoubleValue OTHER_BOLT;

    private static final ForgeConfigSpec.DoubleValue BOSS_CAP;

    private static final ForgeConfigSpec.DoubleValue VS_MELEE;
    private static final ForgeConfigSpec.DoubleValue VS_BOLT;
    private static final ForgeConfigSpec.DoubleValue VS_BLAST_MIN;
    private static final ForgeConfigSpec.DoubleValue VS_BLAST_MAX;
    private static final ForgeConfigSpec.DoubleValue VS_STREAM;
    private static final ForgeConfigSpec.DoubleValue VS_ULT;
    private static final ForgeConfigSpec.DoubleValue VS_JAB;
    private static final ForgeConfigSpec.DoubleValue VS_PUNCH_MAX;
    private static final ForgeConfigSpec.DoubleValue VS_GRAB;
    private static final ForgeConfigSpec.DoubleValue VS_THROW;
    private static final ForgeConfigSpec.DoubleValue VS_SQUEEZE;
    private static final ForgeConfigSpec.DoubleValue VS_LIFT_BOLT;
    private static final ForgeConfigSpec.DoubleValue VS_CLAP;
    private static final ForgeConfigSpec.DoubleValue VS_STRIKE;
    private static final ForgeConfigSpec.DoubleValue VS_OTHER_BOLT;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("SHAZAM (fix42): PvE damage (mobs, LexCorp units, robbers, players without the full Superman suit). The PvP numbers are in [shazamVsSuperman].",
                "SHAZAM: sát thương PvE (quái, lính LexCorp, cướp, người chơi không mặc đủ bộ Superman). Số PvP ở mục [shazamVsSuperman].")
                .push("shazam");
        STRIKE_DAMAGE = b.comment("K transform: the bolt from the sky hurts mobs around the caster (never the caster).",
                        "K biến hình: tia sét đánh xuống làm bị thương quái xung quanh (không bao giờ trúng người dùng).")
                .defineInRange("transformStrikeDamage", 8.0D, 0.0D, 100.0D);
        STRIKE_RADIUS = b.comment("K transform: radius (blocks) of that shock.", "Bán kính (khối).")
                .defineInRange("transformStrikeRadius", 3.0D, 0.0D, 16.0D);
        HAND_DPS = b.comment("R lightning from the hands: damage per second to the main target (chained mobs take half).",
                        "R phóng sét từ tay: sát thương mỗi giây lên mục tiêu chính (mục tiêu bị lan nhận một nửa).")
                .defineInRange("handLightningPerSecond", 10.0D, 0.0D, 200.0D);
        HAND_RANGE = b.comment("R: range (blocks).", "R: tầm xa (khối).")
                .defineInRange("handLightningRange", 24.0D, 4.0D, 64.0D);
        HAND_CHAINS = b.comment("R: extra mobs the lightning chains to (within 4 blocks of the main target).",
                        "R: số quái bị sét lan thêm (trong 4 khối quanh mục tiêu chính).")
                .defineInRange("handLightningChains", 3, 0, 8);

        PUNCH_MIN = b.comment("V lightning punch: damage at the minimum charge (PvE).", "V đấm sét: sát thương khi tụ ít nhất (PvE).")
                .defineInRange("punchMinDamage", 12.0D, 0.0D, 1000.0D);
        PUNCH_MAX = b.comment("V: damage at full charge (PvE).", "V: sát thương khi tụ đầy (PvE).")
                .defineInRange("punchMaxDamage", 40.0D, 0.0D, 1000.0D);
        JAB = b.comment("V tap: the quick electric jab (PvE).", "V nhấn nhanh: cú đấm điện nhanh (PvE).")
                .defineInRange("jabDamage", 12.0D, 0.0D, 100.0D);
        SHOCK_DPS = b.comment("V charged punch: lightning spreading over the target's body, damage per second for 1.5 s (PvE).",
                        "V đấm tụ lực: sét lan khắp người mục tiêu, sát thương mỗi giây trong 1,5 giây (PvE).")
                .defineInRange("punchShockPerSecond", 4.0D, 0.0D, 100.0D);

        BLAST_MIN = b.comment("C twin palm blast: damage at the minimum charge (PvE).", "C phóng sét hai tay: sát thương khi tụ ít nhất (PvE).")
                .defineInRange("blastMinDamage", 10.0D, 0.0D, 1000.0D);
        BLAST_MAX = b.comment("C: damage at full charge (PvE).", "C: sát thương khi tụ đầy (PvE).")
                .defineInRange("blastMaxDamage", 45.0D, 0.0D, 1000.0D);
        BLAST_RANGE = b.comment("C: range (blocks).", "C: tầm xa (khối).")
                .defineInRange("blastRange", 32.0D, 4.0D, 64.0D);

        LIFT_DAMAGE = b.comment("B rear-lift strike: total damage of the summoned bolts (PvE).",
                        "B ôm sau lưng bế ngửa gọi sét: tổng sát thương (PvE).")
                .defineInRange("liftStrikeDamage", 25.0D, 0.0D, 1000.0D);
        LIFT_RANGE = b.comment("B: how far a target may be (blocks).", "B: tầm xa tối đa (khối).")
                .defineInRange("liftStrikeRange", 24.0D, 4.0D, 48.0D);

        HAND_ENERGY = b.comment("Energy per second while R fires (not charged when consumeEnergy is off in brivilia-common.toml).",
                        "Năng lượng mỗi giây khi R bắn.")
                .defineInRange("handLightningEnergyPerSecond", 5.0D, 0.0D, 100.0D);
        PUNCH_ENERGY = b.comment("Energy per charged V punch (scaled by the charge, at least a quarter).", "Năng lượng mỗi cú V tụ lực.")
                .defineInRange("punchEnergy", 10.0D, 0.0D, 100.0D);
        BLAST_ENERGY = b.comment("Energy of a full C blast (scaled by the charge).", "Năng lượng của cú C tụ đầy (theo mức tụ).")
                .defineInRange("blastEnergy", 25.0D, 0.0D, 100.0D);
        LIFT_ENERGY = b.comment("Energy per B rear-lift strike.", "Năng lượng mỗi lần B.")
                .defineInRange("liftStrikeEnergy", 25.0D, 0.0D, 100.0D);

        ULT_DAMAGE = b.comment("U ultimate \"The Power of SHAZAM\": total damage of its five hits (uppercut, punch, slam, lightning, crash) (PvE).",
                        "U tuyệt chiêu \"Sức mạnh SHAZAM\": tổng sát thương 5 đòn (móc, đấm, quật, sét, rơi đập đất) (PvE).")
                .defineInRange("ultimateDamage", 120.0D, 0.0D, 1000.0D);
        ULT_RANGE = b.comment("U: how far a target may be (blocks).", "U: tầm xa tối đa (khối).")
                .defineInRange("ultimateRange", 16.0D, 4.0D, 48.0D);
        ULT_ENERGY = b.comment("U: energy cost (needs at least this much).", "U: năng lượng tiêu hao (cần ít nhất chừng này).")
                .defineInRange("ultimateEnergy", 60.0D, 0.0D, 100.0D);
        ULT_CRATER = b.comment("U: the crash digs a small crater (also needs the mobGriefing game rule).",
                        "U: cú rơi đập tạo hố nhỏ (cần luật mobGriefing).")
                .define("ultimateCrater", true);

        BOLT_DAMAGE = b.comment("R in \"Lightning bolts\" mode (O wheel): damage of one bolt (PvE).", "R kiểu \"Sét đạn\" (vòng O): sát thương mỗi viên (PvE).")
                .defineInRange("boltDamage", 10.0D, 0.0D, 100.0D);
        BOLT_RANGE = b.comment("R bolts: range (blocks).", "R sét đạn: tầm xa (khối).")
                .defineInRange("boltRange", 40.0D, 4.0D, 64.0D);
        BOLT_ENERGY = b.comment("R bolts: energy per bolt.", "R sét đạn: năng lượng mỗi viên.")
                .defineInRange("boltEnergy", 1.2D, 0.0D, 100.0D);

        MELEE = b.comment("Bare-hand hit while transformed (PvE).", "Đánh tay không khi đã hóa Shazam (PvE).")
                .defineInRange("meleeDamage", 8.0D, 0.0D, 100.0D);
        GRAB = b.comment("J grab: the grab itself (PvE).", "J tóm: cú tóm (PvE).")
                .defineInRange("grabDamage", 8.0D, 0.0D, 100.0D);
        THROW = b.comment("J throw: on the landing impact, on top of the impact / fall damage (PvE).",
                        "J ném: khi rơi đập, cộng thêm sát thương va chạm / rơi (PvE).")
                .defineInRange("throwImpactDamage", 10.0D, 0.0D, 100.0D);
        SQUEEZE = b.comment("B rear-lift: the squeeze (PvE).", "B bế ngửa: cú siết (PvE).")
                .defineInRange("liftSqueezeDamage", 6.0D, 0.0D, 100.0D);
        CLAP = b.comment("H thunderclap: in its radius, with the knockback (PvE).", "H vỗ tay sấm: trong tầm, kèm đẩy lùi (PvE).")
                .defineInRange("thunderclapDamage", 10.0D, 0.0D, 100.0D);
        OTHER_BOLT = b.comment("Any other single summoned bolt (PvE).", "Các tia sét gọi xuống khác, mỗi tia (PvE).")
                .defineInRange("otherBoltDamage", 20.0D, 0.0D, 200.0D);
        BOSS_CAP = b.comment("Bosses (Wither, Ender Dragon, Warden, the LexCorp mech): the PvE values, one hit at most this much.",
                        "Trùm (Wither, Rồng Ender, Warden, robot LexCorp): dùng giá trị PvE, mỗi đòn tối đa chừng này.")
                .defineInRange("bossHitCap", 40.0D, 1.0D, 1000.0D);
        TABLE = b.comment("Damage table version (do not edit): a file from before the fix42 numbers gets them once.",
                        "Phiên bản bảng sát thương (đừng sửa): tệp cũ được cập nhật số mới một lần.")
                .defineInRange("damageTableVersion", 1, 1, 99);
        b.pop();

        b.comment("SHAZAM PvP (a player in the full Superman suit, the Superman clone, or another transformed Shazam): FINAL health points each of Shazam's hits",
                        "takes (his attacks are magic: no Superman reduction, no PvP-suit reduction, no armour, no immunity). Other targets use the values above.",
                        "SHAZAM PvP (người mặc đủ bộ Superman, Superman nhân bản, hoặc Shazam khác): số máu CUỐI CÙNG mỗi đòn của Shazam trừ",
                        "(đòn của Shazam là phép thuật: không giảm sát thương kiểu Superman, không giảm PvP, không giáp, không miễn nhiễm).")
                .push("shazamVsSuperman");
        VS_MELEE = b.comment("Bare-hand hit while transformed.", "Đánh tay không khi đã hóa Shazam.")
                .defineInRange("melee", 1.5D, 0.0D, 100.0D);
        VS_BOLT = b.comment("R lightning bolts: each bolt.", "R sét đạn: mỗi viên.")
                .defineInRange("bolt", 3.5D, 0.0D, 100.0D);
        VS_BLAST_MIN = b.comment("C palm blast at the lowest charge (rises evenly with the charge).", "C chưởng sét khi tụ ít nhất (tăng đều theo mức tụ).")
                .defineInRange("blastMin", 2.0D, 0.0D, 100.0D);
        VS_BLAST_MAX = b.comment("C palm blast at full charge.", "C chưởng sét khi tụ tối đa.")
                .defineInRange("blastMax", 10.0D, 0.0D, 100.0D);
        VS_STREAM = b.comment("R lightning stream (held): per second, paced evenly.", "R tia sét giữ: mỗi giây, trừ đều.")
                .defineInRange("streamPerSecond", 2.0D, 0.0D, 100.0D);
        VS_ULT = b.comment("U ultimate: total over its hits (launch 3, hooks 2 + 2, uppercut 3, hammer 4, impact and bolts 6).",
                        "U tuyệt chiêu: tổng qua các đòn (hất 3, móc 2 + 2, đấm móc lên 3, búa 4, đập đất và sét 6).")
                .defineInRange("ultimate", 20.0D, 0.0D, 200.0D);
        VS_JAB = b.comment("V tap jab.", "V đấm nhanh.")
                .defineInRange("jab", 2.5D, 0.0D, 100.0D);
        VS_PUNCH_MAX = b.comment("V charged punch at full charge (from the jab value, evenly).", "V đấm tụ lực khi tụ đầy (tăng đều từ mức đấm nhanh).")
                .defineInRange("punchMax", 7.0D, 0.0D, 100.0D);
        VS_GRAB = b.comment("J grab.", "J tóm.")
                .defineInRange("grab", 1.0D, 0.0D, 100.0D);
        VS_THROW = b.comment("J throw: the landing impact.", "J ném: va chạm khi rơi.")
                .defineInRange("throwImpact", 4.0D, 0.0D, 100.0D);
        VS_SQUEEZE = b.comment("B rear-lift: the squeeze.", "B bế ngửa: cú siết.")
                .defineInRange("liftSqueeze", 1.0D, 0.0D, 100.0D);
        VS_LIFT_BOLT = b.comment("B rear-lift: the summoned bolts, in total.", "B bế ngửa: sét gọi xuống, tổng.")
                .defineInRange("liftBolts", 5.0D, 0.0D, 100.0D);
        VS_CLAP = b.comment("H thunderclap.", "H vỗ tay sấm.")
                .defineInRange("thunderclap", 3.0D, 0.0D, 100.0D);
        VS_STRIKE = b.comment("K transform / revert bolt, standing in it.", "K tia sét biến hình / trở lại, khi đứng trong đó.")
                .defineInRange("transformBolt", 2.0D, 0.0D, 100.0D);
        VS_OTHER_BOLT = b.comment("Any other single summoned bolt.", "Các tia sét gọi xuống khác (mỗi tia).")
                .defineInRange("otherBolt", 4.0D, 0.0D, 100.0D);
        b.pop();

        SPEC = b.build();
        register();
    }

    private Shazam42Config() {
    }

    /** Registers the spec to its own file, once; if that fails the defaults stay in use. */
    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-shazam.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Shazam: config file not registered, defaults in use ({})", e.toString());
        }
    }

    private static boolean registered;
    public static boolean fileRegistered;

    /** On a reload of this file, an old damage table is moved up. */
    @SubscribeEvent
    public static void shazamConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
        }
    }

    /**
     * A table older than {@link #TABLE_NOW} gets the fix42 damage numbers once: they are written down, the version
     * marker is raised and the file is saved, so later edits are kept.
     */
    static void upgrade() {
        try {
            if (TABLE.get() >= TABLE_NOW) {
                return;
            }
            STRIKE_DAMAGE.set(8.0D);
            HAND_DPS.set(10.0D);
            PUNCH_MIN.set(12.0D);
            PUNCH_MAX.set(40.0D);
            JAB.set(12.0D);
            BLAST_MAX.set(45.0D);
            LIFT_DAMAGE.set(25.0D);
            ULT_DAMAGE.set(120.0D);
            BOLT_DAMAGE.set(10.0D);
            TABLE.set(TABLE_NOW);
            SPEC.save();
            LOG.info("Shazam config: damage table moved up to the fix42 numbers");
        } catch (RuntimeException ex) {
            LOG.warn("Shazam config: damage table not moved up ({})", ex.toString());
        }
    }

    @SubscribeEvent
    public static void shazamConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
            LOG.info("Shazam config loaded: hand {} /s (pvp {}), punch {}-{} (pvp {}-{}), blast {}-{} (pvp {}-{}), lift {} (pvp {})",
                    handDps(), handPvpDps(), punchMin(), punchMax(), punchPvpMin(), punchPvpMax(),
                    blastMin(), blastMax(), blastPvpMin(), blastPvpMax(), liftDamage(), liftPvp());
        }
    }

    private static double get(ForgeConfigSpec.ConfigValue<? extends Number> v, double fallback) {
        try {
            return SPEC.isLoaded() ? v.get().doubleValue() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // ---- transform + R + punch + blast ----

    /** K transform shock. */
    public static float strikeDamage() {
        return (float) get(STRIKE_DAMAGE, 8);
    }

    public static double strikeRadius() {
        return get(STRIKE_RADIUS, 3);
    }

    /** R hand lightning, per second. */
    public static float handDps() {
        return (float) get(HAND_DPS, 10);
    }

    public static float handPvpDps() {
        return vsStream();
    }

    public static double handRange() {
        return get(HAND_RANGE, 24);
    }

    public static int handChains() {
        return (int) Math.round(get(HAND_CHAINS, 3));
    }

    /** V tap and charge. */
    public static float punchMin() {
        return (float) get(PUNCH_MIN, 12);
    }

    public static float punchMax() {
        return (float) get(PUNCH_MAX, 40);
    }

    public static float punchPvpMin() {
        return vsJab();
    }

    public static float punchPvpMax() {
        return vsPunchMax();
    }

    public static float jab() {
        return (float) get(JAB, 12);
    }

    public static float jabPvp() {
        return vsJab();
    }

    public static float shockDps() {
        return (float) get(SHOCK_DPS, 4);
    }

    public static float shockPvpDps() {
        return 0;
    }

    /** C blast. */
    public static float blastMin() {
        return (float) get(BLAST_MIN, 10);
    }

    public static float blastMax() {
        return (float) get(BLAST_MAX, 45);
    }

    public static float blastPvpMin() {
        return vsBlastMin();
    }

    public static float blastPvpMax() {
        return vsBlastMax();
    }

    public static double blastRange() {
        return get(BLAST_RANGE, 32);
    }

    /** B rear-lift strike. */
    public static float liftDamage() {
        return (float) get(LIFT_DAMAGE, 25);
    }

    public static float liftPvp() {
        return vsLiftBolts();
    }

    public static double liftRange() {
        return get(LIFT_RANGE, 24);
    }

    /** Energy (honoured only when consumeEnergy is on). */
    public static float handEnergy() {
        return (float) get(HAND_ENERGY, 5);
    }

    public static float punchEnergy() {
        return (float) get(PUNCH_ENERGY, 10);
    }

    public static float blastEnergy() {
        return (float) get(BLAST_ENERGY, 25);
    }

    public static float liftEnergy() {
        return (float) get(LIFT_ENERGY, 25);
    }

    // ---- ultimate ----
    public static float ultDamage() {
        return (float) get(ULT_DAMAGE, 120);
    }

    public static float ultPvp() {
        return vsUltimate();
    }

    public static double ultRange() {
        return get(ULT_RANGE, 16);
    }

    public static float ultEnergy() {
        return (float) get(ULT_ENERGY, 60);
    }

    public static boolean ultCrater() {
        try {
            return !SPEC.isLoaded() || ULT_CRATER.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    // ---- lightning bolts ----
    public static float boltDamage() {
        return (float) get(BOLT_DAMAGE, 10);
    }

    public static float boltPvp() {
        return vsBolt();
    }

    public static double boltRange() {
        return get(BOLT_RANGE, 40);
    }

    public static float boltEnergy() {
        return (float) get(BOLT_ENERGY, 1.2);
    }

    // ---- melee + the rest ----
    public static float meleeDamage() {
        return (float) get(MELEE, 8);
    }

    public static float grabDamage() {
        return (float) get(GRAB, 8);
    }

    public static float throwDamage() {
        return (float) get(THROW, 10);
    }

    public static float squeezeDamage() {
        return (float) get(SQUEEZE, 6);
    }

    public static float clapDamage() {
        return (float) get(CLAP, 10);
    }

    public static float otherBoltDamage() {
        return (float) get(OTHER_BOLT, 20);
    }

    public static float bossCap() {
        return (float) get(BOSS_CAP, 40);
    }

    // ---- PvP (another transformed Shazam, the full-suit Superman, the Superman clone) ----
    public static float vsMelee() {
        return (float) get(VS_MELEE, 1.5);
    }

    public static float vsBolt() {
        return (float) get(VS_BOLT, 3.5);
    }

    public static float vsBlastMin() {
        return (float) get(VS_BLAST_MIN, 2);
    }

    public static float vsBlastMax() {
        return (float) get(VS_BLAST_MAX, 10);
    }

    public static float vsStream() {
        return (float) get(VS_STREAM, 2);
    }

    public static float vsUltimate() {
        return (float) get(VS_ULT, 20);
    }

    public static float vsJab() {
        return (float) get(VS_JAB, 2.5);
    }

    public static float vsPunchMax() {
        return (float) get(VS_PUNCH_MAX, 7);
    }

    public static float vsGrab() {
        return (float) get(VS_GRAB, 1);
    }

    public static float vsThrow() {
        return (float) get(VS_THROW, 4);
    }

    public static float vsSqueeze() {
        return (float) get(VS_SQUEEZE, 1);
    }

    public static float vsLiftBolts() {
        return (float) get(VS_LIFT_BOLT, 5);
    }

    public static float vsClap() {
        return (float) get(VS_CLAP, 3);
    }

    public static float vsStrike() {
        return (float) get(VS_STRIKE, 2);
    }

    public static float vsOtherBolt() {
        return (float) get(VS_OTHER_BOLT, 4);
    }
}
