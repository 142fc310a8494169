package dev.brivilia.ironman43.skill;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iron Man repulsor tunables: hand blast / beam damage (PvE), two-hand beam balance factor, PvP
 * numbers against heroes, repulsor heat and the hologram shield. Loaded from
 * {@code brivilia-ironman.toml}; {@code get}/{@code flag} return the hard-coded defaults until
 * the file loads.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RepulsorConfig43 {
    private static final Logger LOG = LogManager.getLogger("brivilia/ironman43");

    public static final ForgeConfigSpec SPEC;

    // PvE.
    private static final ForgeConfigSpec.DoubleValue
            BLAST,
            BEAM,
            TWO_HAND_BEAM,
            BLAST_RANGE,
            BEAM_RANGE,
            KNOCKBACK,
            BEAM_PUSH;
    private static final ForgeConfigSpec.BooleanValue BREAKS_BLOCKS;

    // PvP / hostile-hero final-health deltas.
    private static final ForgeConfigSpec.DoubleValue VS_BLAST, VS_BEAM;

    // Overheat model.
    private static final ForgeConfigSpec.BooleanValue HEAT_ON;
    private static final ForgeConfigSpec.DoubleValue
            HEAT_BLAST, HEAT_BEAM, COOL, RELEASE;
    private static final ForgeConfigSpec.IntValue COOL_DELAY;

    // Hologram energy shield.
    private static final ForgeConfigSpec.DoubleValue
            SHIELD_ENERGY,
            SHIELD_HIT_ENERGY,
            SHIELD_MELEE,
            SHIELD_EXPLOSION,
            ENERGY_REGEN;
    private static final ForgeConfigSpec.BooleanValue SHIELD_PROJECTILES, SHIELD_BULLETS;

    // Versioned balance: a config written before the 1.4 Iron Man balance gets its new numbers once
    // (see upgrade()).
    private static final ForgeConfigSpec.IntValue BALANCE;

    /** The balance version this build ships. */
    public static final int BALANCE_NOW = 2;

    private static boolean registered;

    public static boolean fileRegistered;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment(
                        "IRON MAN hand repulsor (R): PvE damage (mobs, LexCorp units, robbers, players who are not heroes). The PvP"
                                + " numbers are in [repulsorVsHeroes].",
                        "IRON MAN bắn năng lượng từ tay (R): sát thương PvE (quái, lính LexCorp, cướp, người chơi không phải si"
                                + "êu anh hùng). Số PvP ở mục [repulsorVsHeroes].")
                .push("repulsor");
        BLAST =
                b.comment("R tap: one repulsor blast (each hand's shot in two-hand mode).", "R nhấn: một phát bắn (mỗi tay một phát khi bắn hai tay).")
                        .defineInRange("blastDamage", 5.0, 0.0, 200.0);
        BEAM =
                b.comment("R hold: the sustained beam, damage per second.", "R giữ: tia năng lượng liên tục, sát thương mỗi giây.")
                        .defineInRange("beamDamagePerSecond", 14.0, 0.0, 400.0);
        TWO_HAND_BEAM =
                b.comment(
                                "Two-hand mode: each of the two beams does this share of the one-hand beam (PvE and PvP).",
                                "Chế độ hai tay: mỗi tia bằng chừng này phần của tia một tay (PvE và PvP).")
                        .defineInRange("twoHandBeamFactor", 0.7, 0.0, 2.0);
        BLAST_RANGE = b.comment("Blast range (blocks).", "Tầm bắn của phát bắn (khối).").defineInRange("blastRange", 40.0, 4.0, 96.0);
        BEAM_RANGE = b.comment("Beam range (blocks).", "Tầm của tia (khối).").defineInRange("beamRange", 32.0, 4.0, 96.0);
        KNOCKBACK =
                b.comment("Blast knockback (blocks per tick of push; 0 = none).", "Lực đẩy lùi của phát bắn (khối mỗi tick; 0 = không).")
                        .defineInRange("blastKnockback", 0.55, 0.0, 4.0);
        BEAM_PUSH =
                b.comment("Beam push per damage pulse (4 pulses a second; a light push).", "Lực đẩy nhẹ của tia mỗi nhịp sát thương (4 nhịp mỗi giây).")
                        .defineInRange("beamPush", 0.09, 0.0, 2.0);
        BREAKS_BLOCKS =
                b.comment(
                                "Blasts break soft blocks they hit (glass, leaves, dirt...; also needs the mobGriefing game rule). Off by"
                                        + " default.",
                                "Phát bắn phá khối mềm trúng phải (kính, lá, đất...; cần cả luật mobGriefing). Mặc định tắt.")
                        .define("repulsorBreaksBlocks", false);
        BALANCE =
                b.comment(
                                "Balance version (do not edit): a file from before the 1.4 Iron Man balance gets its new numbers once.",
                                "Phiên bản cân bằng (đừng sửa): tệp cũ được cập nhật số mới của bản cân bằng Iron Man 1.4 một lần.")
                        .defineInRange("balanceVersion", 1, 1, 99);
        b.pop();

        b.comment(
                        "IRON MAN repulsor PvP: FINAL health points each hit takes from a hero (a player in the full Superman suit, a transformed Shazam,",
                        "another deployed Iron Man, the Superman clone), after armour and everything else.",
                        "IRON MAN PvP: số máu CUỐI CÙNG mỗi đòn trừ của siêu anh hùng (người mặc đủ bộ Superman, Shazam, Iron Man khác, Superman nhân bản).")
                .push("repulsorVsHeroes");
        VS_BLAST = b.comment("One blast.", "Một phát bắn.").defineInRange("blast", 0.8, 0.0, 40.0);
        VS_BEAM = b.comment("The beam, per second (one hand; each two-hand beam takes twoHandBeamFactor of it).", "Tia, mỗi giây (một tay).")
                .defineInRange("beamPerSecond", 2.5, 0.0, 40.0);
        b.pop();

        b.comment(
                        "Repulsor heat (Iron Man has no shared energy bar yet): every shot and the beam heat the gauntlets; at 100 they overheat and",
                        "stop until cooled to overheatReleaseAt. Shown as a small arc under the crosshair.",
                        "Nhiệt găng tay (Iron Man chưa có thanh năng lượng chung): mỗi phát bắn và tia làm nóng găng; tới 100 thì quá nhiệt,",
                        "ngừng bắn tới khi nguội còn overheatReleaseAt. Hiện bằng vòng cung nhỏ dưới tâm ngắm.")
                .push("repulsorHeat");
        HEAT_ON = b.comment("Use the heat limit (false = fire without limit).", "Dùng giới hạn nhiệt (false = bắn không giới hạn).")
                .define("heatLimit", true);
        HEAT_BLAST = b.comment("Heat per blast (each hand's shot).", "Nhiệt mỗi phát bắn (mỗi tay).").defineInRange("blastHeat", 3.0, 0.0, 100.0);
        HEAT_BEAM = b.comment(
                        "Heat per second of the one-hand beam (two hands: twice this times twoHandBeamFactor).",
                        "Nhiệt mỗi giây của tia một tay (hai tay: gấp đôi nhân twoHandBeamFactor).")
                .defineInRange("beamHeatPerSecond", 4.0, 0.0, 100.0);
        COOL = b.comment("Cooling per second once the repulsors rest.", "Tốc độ nguội mỗi giây khi ngừng bắn.")
                .defineInRange("coolPerSecond", 10.0, 0.0, 200.0);
        COOL_DELAY = b.comment("Ticks after the last shot before cooling starts.", "Số tick sau phát cuối trước khi bắt đầu nguội.")
                .defineInRange("coolDelayTicks", 10, 0, 200);
        RELEASE = b.comment("After an overheat, firing resumes at or below this heat.", "Sau khi quá nhiệt, bắn lại được khi nhiệt còn chừng này.")
                .defineInRange("overheatReleaseAt", 50.0, 0.0, 99.0);
        b.pop();

        b.comment(
                        "IRON MAN hologram shield (press Z to raise, press again to drop; it drops by itself when he flies, sprints or moves fast):",
                        "a nano emitter ring forms round the off hand's fist and projects a tall translucent energy shield standing in front of",
                        "him from the ground to above his head. It stops projectiles and soldier bullets crossing it (protecting everyone behind it) and",
                        "softens hits on the holder from the side it covers. Energy: the shared hero bar.",
                        "IRON MAN khiên hologram (ấn Z để bật, ấn lại để tắt; tự tắt khi bay, chạy nhanh hoặc di chuyển nhanh): vòng nano bao quanh",
                        "nắm tay trái rồi phóng ra tấm khiên năng lượng trong suốt, cao, đứng trước người từ mặt đất",
                        "lên quá đầu. Chặn đạn bay và đạn lính đi qua nó (bảo vệ cả người phía sau), giảm đòn đánh vào người cầm khiên từ phía khiên che.",
                        "Năng lượng: thanh năng lượng siêu anh hùng chung.")
                .push("shield");
        SHIELD_ENERGY = b.comment(
                        "Energy per second while the shield is up (the shared 0..100 reserve; at 0 it drops).",
                        "Năng lượng mỗi giây khi khiên đang bật (thanh 0..100 dùng chung; hết thì khiên tắt).")
                .defineInRange("energyPerSecond", 4.0, 0.0, 100.0);
        SHIELD_HIT_ENERGY = b.comment("Energy per blocked hit (a projectile, a bullet or a softened blow).", "Năng lượng mỗi đòn bị chặn.")
                .defineInRange("energyPerBlockedHit", 2.0, 0.0, 100.0);
        SHIELD_MELEE = b.comment(
                        "Melee and beam hits on the holder from within the shield's arc are reduced by this share (0.8 = 80% less).",
                        "Đòn cận chiến và tia đánh vào người cầm khiên từ phía khiên che bị giảm chừng này (0,8 = giảm 80%).")
                .defineInRange("meleeReduction", 0.8, 0.0, 1.0);
        SHIELD_EXPLOSION = b.comment("Explosions in front: the holder takes this share less (0.5 = half).", "Vụ nổ phía trước: giảm chừng này (0,5 = một nửa).")
                .defineInRange("explosionReduction", 0.5, 0.0, 1.0);
        SHIELD_PROJECTILES = b.comment(
                        "Projectiles (arrows, tridents, fireballs, snowballs, missiles...) crossing the shield are stopped.",
                        "Vật thể bay (tên, đinh ba, cầu lửa, tuyết, tên lửa...) đi qua khiên bị chặn.")
                .define("blockProjectiles", true);
        SHIELD_BULLETS = b.comment(
                        "Hitscan rounds (LexCorp soldiers' rifles) and other ranged hits whose line crosses the shield are stopped.",
                        "Đạn bắn thẳng (súng lính LexCorp) và đòn tầm xa khác có đường bay cắt qua khiên bị chặn.")
                .define("blockBullets", true);
        ENERGY_REGEN = b.comment("Iron Man's energy refills this much per second while the shield is down (the shared reserve).", "Năng lượng của Iron Man hồi chừng này mỗi giây khi khiên tắt.")
                .defineInRange("energyRegenPerSecond", 2.5, 0.0, 100.0);
        b.pop();

        SPEC = b.build();
        register();
    }

    private RepulsorConfig43() {}

    /**
     * Register the config file as soon as the class initialises (called from the static
     * initialiser). Idempotent.
     */
    static void register() {
        if (registered) return;
        registered = true;
        try {
            ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC, "brivilia-ironman.toml");
            fileRegistered = true;
        } catch (RuntimeException e) {
            LOG.warn("Iron Man: config file not registered, defaults in use ({})", e.toString());
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorConfigLoaded(ModConfigEvent.Loading e) {
        if (e.getConfig().getSpec() == SPEC) {
            upgrade();
            LOG.info(
                    "Iron Man repulsor config: blast {} (pvp {}), beam {}/s (pvp {}/s), two-hand beams x{},"
                            + " heat {}",
                    blastDamage(),
                    vsBlast(),
                    beamPerSecond(),
                    vsBeamPerSecond(),
                    twoHandBeamFactor(),
                    heatLimit());
        }
    }

    @SubscribeEvent
    public static void ironmanRepulsorConfigReloaded(ModConfigEvent.Reloading e) {
        if (e.getConfig().getSpec() == SPEC) upgrade();
    }

    /**
     * Move an OLD balance forward to the numbers this build ships. Builds before the 1.4 balance
     * wrote the pre-balance defaults; their files get the new ones once, on load, and the file is
     * re-saved. A value the admin already edited is never touched; a config already on the new
     * defaults is merely stamped with the new balance version.
     */
    static void upgrade() {
        try {
            if (BALANCE.get() >= BALANCE_NOW) return;
            StringBuilder moved = new StringBuilder();
            move(BLAST, 7.0, 5.0, "repulsor.blastDamage", moved);
            move(BEAM, 10.0, 14.0, "repulsor.beamDamagePerSecond", moved);
            move(VS_BLAST, 2.0, 0.8, "repulsorVsHeroes.blast", moved);
            move(VS_BEAM, 2.0, 2.5, "repulsorVsHeroes.beamPerSecond", moved);
            move(HEAT_BEAM, 5.0, 4.0, "repulsorHeat.beamHeatPerSecond", moved);
            BALANCE.set(BALANCE_NOW);
            SPEC.save();
            LOG.info("Iron Man config (brivilia-ironman.toml): moved up to the 1.4 balance (balanceVersion {}): {}", BALANCE_NOW, moved);
        } catch (RuntimeException ex) {
            LOG.warn("Iron Man config: the 1.4 balance not applied ({})", ex.toString());
        }
    }

    /** Move one value from the old default to the new one; a value kept on neither is the admin's. */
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

    /** The balance version the loaded config holds (the shipped one before the config loads). */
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
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean flag(ForgeConfigSpec.BooleanValue v, boolean fallback) {
        try {
            return SPEC.isLoaded() ? v.get() : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // --- PvE ---
    public static float blastDamage() {
        return (float) get(BLAST, 5.0);
    }

    public static float beamPerSecond() {
        return (float) get(BEAM, 14.0);
    }

    public static float twoHandBeamFactor() {
        return (float) get(TWO_HAND_BEAM, 0.7);
    }

    public static double blastRange() {
        return get(BLAST_RANGE, 40);
    }

    public static double beamRange() {
        return get(BEAM_RANGE, 32);
    }

    public static double blastKnockback() {
        return get(KNOCKBACK, 0.55);
    }

    public static double beamPush() {
        return get(BEAM_PUSH, 0.09);
    }

    public static boolean breaksBlocks() {
        return flag(BREAKS_BLOCKS, false);
    }

    // --- PvP / hostile-hero final-health deltas ---
    public static float vsBlast() {
        return (float) get(VS_BLAST, 0.8);
    }

    public static float vsBeamPerSecond() {
        return (float) get(VS_BEAM, 2.5);
    }

    // --- Overheat ---
    public static boolean heatLimit() {
        return flag(HEAT_ON, true);
    }

    public static float blastHeat() {
        return (float) get(HEAT_BLAST, 3.0);
    }

    public static float beamHeatPerSecond() {
        return (float) get(HEAT_BEAM, 4.0);
    }

    public static float coolPerSecond() {
        return (float) get(COOL, 10.0);
    }

    public static int coolDelayTicks() {
        return (int) Math.round(get(COOL_DELAY, 10));
    }

    public static float overheatRelease() {
        return (float) get(RELEASE, 50.0);
    }

    // --- Hologram shield ---
    public static float shieldEnergyPerSecond() {
        return (float) get(SHIELD_ENERGY, 4.0);
    }

    public static float shieldHitEnergy() {
        return (float) get(SHIELD_HIT_ENERGY, 2.0);
    }

    public static float shieldMeleeReduction() {
        return (float) get(SHIELD_MELEE, 0.8);
    }

    public static float shieldExplosionReduction() {
        return (float) get(SHIELD_EXPLOSION, 0.5);
    }

    public static boolean shieldBlocksProjectiles() {
        return flag(SHIELD_PROJECTILES, true);
    }

    public static boolean shieldBlocksBullets() {
        return flag(SHIELD_BULLETS, true);
    }

    public static float energyRegenPerSecond() {
        return (float) get(ENERGY_REGEN, 2.5);
    }
}
