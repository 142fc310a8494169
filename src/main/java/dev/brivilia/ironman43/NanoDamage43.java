package dev.brivilia.ironman43;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.ironman43.sound.IronSoundEvents43;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Mark 85 locational armour damage: every hit is traced to a part of the armour
 * (HEAD / TORSO / R.ARM / L.ARM / R.LEG / L.LEG) and priced by that part's nanites.
 *
 *   SMALL ARMS (shots, projectiles)   -> stopped outright.
 *   BLUNT (direct melee blows)        -> stopped while the part can take the blow;
 *                                       otherwise a small fixed amount gets through.
 *   EDGED (nano blades)               -> full damage, and the part wears.
 *   BEAMS (lasers, fire, lightning)   -> pass through, more so through a worn part.
 *   BLASTS (explosions, missiles)     -> wear every part by distance; the wearer
 *                                       takes a small fixed amount.
 *
 * Nanites can be moved between parts by hand or by auto repair, and a small reserve
 * refills whole parts.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class NanoDamage43 {
    private NanoDamage43() {}

    /* armour parts */
    public static final int HEAD = 0, TORSO = 1, R_ARM = 2, L_ARM = 3, R_LEG = 4, L_LEG = 5, N = 6;
    public static final String[] NAMES = { "head", "torso", "r_arm", "l_arm", "r_leg", "l_leg" };
    static final String[] SAY = { "HELMET", "CHEST", "RIGHT ARM", "LEFT ARM", "RIGHT LEG", "LEFT LEG" };

    /** The suit pieces (bits of a ten-piece mask) each armour part covers: helmet, chest, then two pieces per limb. */
    public static final int[] PIECES = { 1, 2, 12, 48, 192, 768 };
    /** Each suit piece (0-9) -> the nanite part (0-5) it belongs to. */
    public static final int[] ZONE_PART = { 0, 1, 2, 2, 3, 3, 4, 4, 5, 5 };

    /** NBT key: the six parts' nanites, 0 (destroyed) to 100, one byte each. Absent means all whole. */
    public static final String NANITE = "Mk85Nanite";

    /** NBT key: the active transfer as a code, 0 = none, otherwise 1 + from*8 + to. */
    public static final String XFER = "Mk85Xfer";
    /** NBT key: game time the active transfer began. */
    public static final String XFER_T = "Mk85XferT";
    /** NBT key: the hit ledger. */
    public static final String HITS = "Mk85Hits";
    /** Ticks a manual transfer takes to settle. */
    public static final int TRANSFER_TICKS = 50;
    /** Ticks an auto-repair transfer takes to settle. */
    public static final int AUTO_TRANSFER_TICKS = 24;
    /** NBT key: the active transfer's duration in ticks; absent means TRANSFER_TICKS. */
    public static final String XFER_D = "Mk85XferD";
    /** Hit patches per part; each remembers where it formed and its strength. */
    public static final int HITS_PER_PART = 4;

    /** The armour box of every part in its pivot frame, as {cx, cy, cz, hx, hy, hz}. */
    public static final float[][] BOX = {
            { 0f, -4f, 0f, 4.60f, 4.00f, 4.60f },
            { 0f,  6f, 0f, 4.40f, 6.00f, 2.60f },
            { -1f, 4f, 0f, 2.10f, 6.00f, 2.10f },
            {  1f, 4f, 0f, 2.10f, 6.00f, 2.10f },
            { 0f,  6f, 0f, 2.40f, 6.00f, 2.50f },
            { 0f,  6f, 0f, 2.40f, 6.00f, 2.50f },
    };

    /** Pivot point of each part in the model's pixel frame. */
    static final float[][] PIVOT = {
            { 0, 0, 0 }, { 0, 0, 0 },          // head, torso
            { -5f, 2f, 0 }, { 5f, 2f, 0 },     // arms (swing from the shoulder)
            { -1.9f, 12f, 0 }, { 1.9f, 12f, 0 }, // legs (swing from the hip)
    };

    /** What a blunt blow must reach to get through a part: BIG_HIT at half nanites or more,
     *  falling towards SMALL_HIT as the part empties. */
    public static final float BIG_HIT = 9f;
    public static final float SMALL_HIT = 3f;
    /** What a blunt blow that gets through an intact part deals, before vulnerability. */
    public static final float HIT_DAMAGE = 3f;
    /** What a blast deals to the wearer, whatever its strength. */
    public static final float BLAST_DAMAGE = 1.5f;
    /** Share of a blunt blow that reaches the wearer through a lost part. */
    public static final float LOST_K = 0.6f;
    /** Armour wear per point of raw damage, by route. */
    public static final float MELEE_WEAR = 1.0f, BEAM_WEAR = 1.2f, BLAST_WEAR = 1.2f;
    /** The most wear one hit can do to one part. */
    public static final float MAX_HIT_WEAR = 45f;

    /** Ticks between one-percent regen steps of a stowed suit. */
    public static final int REGEN = 20;
    /** The reserve holds at most RESERVE_MAX whole-part refills; RESERVE_SRC is the transfer source index that means the reserve. */
    public static final int RESERVE_MAX = 4, RESERVE_SRC = 6;
    /** Ticks between reserve refills while the suit is stowed. */
    public static final int RESERVE_REGEN = 400;
    public static final String RESERVE_USED = "Mk85ReserveUsed";
    /** Below this a part is critical: flagged in chat, left out of self-repair, and auto repair may refill it. */
    public static final int CRITICAL = 25;
    /** NBT key: automatic repair, off by default. When on, a part a skill needs is refilled from another part
     *  by the same transfer a manual move runs. */
    public static final String AUTO = "Mk85Auto";
    /** Auto only takes from a donor part holding at least this. */
    public static final int AUTO_ENOUGH = 50;
    /** Ticks between repeats of the same part's "nothing to spare" line. */
    public static final int AUTO_SAY = 300;
    /** NBT key: a transfer where the donor gives only part of its nanites. */
    public static final String XFER_HALF = "Mk85XferHalf";
    /** Ticks between self-repair steps of a deployed suit. */
    public static final int REPAIR_EVERY = 30;
    /** Ticks a hit part waits before self-repair resumes on it. */
    public static final int REPAIR_DELAY = 100;
    /** Ticks between repeats of the same part's refusal line. */
    public static final int REFUSE_SAY = 60;
    /** NBT key: the floor the donor keeps during a half transfer, persisted so it survives a save mid-transfer. */
    public static final String XFER_KEEP = "Mk85XferKeep";
    /** The chest floor a thruster gift keeps, the most one gift moves, and the least a donor must hold above its floor. */
    public static final int CHEST_FLOOR = 40, CHEST_GIFT = 30, CHEST_MIN = 10;
    /** Map a suit PIECE (0-9) to its nanite PART (0-5). */
    public static final int[] PIECE_PART = { 0, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
    /** The thruster limbs: both arms and both legs. */
    static final int LIMBS = (1 << R_ARM) | (1 << L_ARM) | (1 << R_LEG) | (1 << L_LEG);
    /** Extra maximum health (+15 hearts) while the suit is formed, applied by attribute modifier. */
    public static final double HEALTH_BONUS = 30.0;
    static final UUID HEALTH_ID = UUID.fromString("2c3f0b8e-4d0a-4a3b-9f3e-7a8d5c1e6b43");

    /* damage-route kinds */
    static final int K_OTHER = 0, K_SHOT = 1, K_BLAST = 2, K_BEAM = 3, K_MELEE = 4, K_CUT = 5;

    /** Damage types that count as beams. */
    static final Set<String> BEAMS = Set.of("heat_vision", "ironman_laser", "repulsor", "repulsor_array",
            "unibeam", "fin_cannon", "claw_blaster", "shazam_lightning");
    /** Damage types that count as edged weapons: they bite at their own strength. */
    static final Set<String> CUTS = Set.of("nano_blade", "nano_ram", "nano_mallet");


    /** Transfer and auto-toggle requests from the client; messages are registered in NanoDamageSetup43. */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43damage"),
            () -> "1", v -> "1".equals(v), v -> "1".equals(v));
    private static boolean registered;

    /** The part a blow struck at attack, carried to hurt: game time * 8 + part. */
    private static final Map<UUID, Long> STRUCK = new HashMap<>();
    /** The damage source and tick a FINAL amount was recorded for, so the sink only applies it to the same hit. */
    private record Stamp(long tick, DamageSource source) {}
    private static final Map<UUID, Stamp> STAMP = new HashMap<>();
    /** Per-player, per-part tick of the last "can't auto-repair" line. */
    private static final Map<UUID, long[]> AUTO_SAID = new HashMap<>();
    /** Per-player, per-part game tick of the last hit: self-repair leaves a part alone briefly after a hit. */
    private static final Map<UUID, long[]> LAST_HIT = new HashMap<>();
    /** Per-player, per-part last-said tick for the skill-refusal line. */
    private static final Map<UUID, long[]> REFUSED = new HashMap<>();

    /* rule counters */
    public static long shotsStopped, bluntStopped, blowsThrough, blasts, beams, cuts,
            partsLost, transfers, transfersDone, refused, regens, reservesUsed, reservesMade,
            autoToggles, autoNeeds, autoTransfers, autoRefused, halfTransfers, selfRepairs,
            skillRefusals, autoForms, chestGifts, chestGiftsDone, finalsSet, staleFinals;
    public static boolean finalLast;
    public static String lastRule = "", lastResult = "", lastAuto = "", lastRefusal = "";
    public static float lastOut, lastRaw;
    public static int lastPart = -1;

    /** Base of the torso side-seating offset, in the model's pixel frame. */
    static final float TORSO_MID = 2.6f;

    /** Parts that crossed into CRITICAL during the current hit, as a bitmask. */
    private static int critical;

    /** Ticks an emergency leg rescue takes. */
    public static final int RESCUE_TICKS = 16;
    /** What a rescue leaves the donor, in percent. */
    public static final int RESCUE_KEEP = 10;
    public static long rescues, rescuesRefused;

    /* queries */

    static CompoundTag tag(ItemStack s) {
        return IronMan43.isHousing(s) && s.m_41782_() ? s.m_41783_() : null;
    }

    public static int nanite(ItemStack s, int part) {
        CompoundTag t = tag(s);
        if (t == null || !t.m_128425_(NANITE, 7)) return 100; // no damage recorded
        byte[] b = t.m_128463_(NANITE);
        // A short array reads the missing parts as whole.
        return part < b.length ? Mth.m_14045_(b[part], 0, 100) : 100;
    }

    static byte[] all(ItemStack s) {
        byte[] b = new byte[N];
        for (int i = 0; i < N; i++) b[i] = (byte) nanite(s, i);
        return b;
    }

    static void put(ItemStack s, byte[] b) {
        // A whole suit stores nothing (nanite defaults to 100).
        boolean full = true; for (byte v : b) full &= v >= 100;
        if (full) { CompoundTag t = tag(s); if (t != null) t.m_128473_(NANITE); }
        else s.m_41784_().m_128382_(NANITE, b.clone());
    }

    /** The whole-part refills left in the reserve. */
    public static int reserve(ItemStack s) {
        CompoundTag t = tag(s);
        return RESERVE_MAX - (t == null ? 0 : Mth.m_14045_(t.m_128451_(RESERVE_USED), 0, RESERVE_MAX));
    }

    static void setReserve(ItemStack s, int left) {
        int used = RESERVE_MAX - Mth.m_14045_(left, 0, RESERVE_MAX);
        if (used == 0) { CompoundTag t = tag(s); if (t != null) t.m_128473_(RESERVE_USED); }
        else s.m_41784_().m_128405_(RESERVE_USED, used);
    }

    /** Whether automatic repair is on, stored on the housing. */
    public static boolean auto(ItemStack s) {
        CompoundTag t = tag(s);
        return t != null && t.m_128471_(AUTO);
    }

    public static int lostParts(ItemStack s) {
        int m = 0; for (int i = 0; i < N; i++) if (nanite(s, i) <= 0) m |= 1 << i; return m;
    }

    /** The whole suit's mean nanite percent. */
    public static int percent(ItemStack s) {
        int sum = 0; for (int i = 0; i < N; i++) sum += nanite(s, i);
        return Math.round(sum / (float) N);
    }

    /* transfer: public so other modules can read its state */

    /** The encoded transfer, (0 = none) or (1 + from*8 + to). */
    public static int transferCode(ItemStack s) {
        CompoundTag t = tag(s); return t == null ? 0 : t.m_128451_(XFER);
    }

    public static int from(int code) { return (code - 1) >> 3; }
    public static int to(int code)   { return (code - 1) & 7; }

    public static long transferStart(ItemStack s) {
        CompoundTag t = tag(s); return t == null ? 0 : t.m_128454_(XFER_T);
    }

    /** The active transfer's duration in ticks; TRANSFER_TICKS when none was recorded. */
    public static int transferTicks(ItemStack s) {
        CompoundTag t = tag(s); int d = t == null ? 0 : t.m_128451_(XFER_D);
        return d > 0 ? d : TRANSFER_TICKS;
    }

    /** The active transfer's progress in 0..1; -1 when no transfer is running. */
    public static float transferT(ItemStack s, long now, float partial) {
        int code = transferCode(s); if (code == 0) return -1f;
        return Mth.m_14036_(((now - transferStart(s)) + partial) / transferTicks(s), 0f, 1f);
    }

    /** The floor the donor keeps during the running half transfer; 0 when none. */
    public static int transferKeep(ItemStack s) {
        CompoundTag t = tag(s); return t == null ? 0 : t.m_128451_(XFER_KEEP);
    }

    /**
     * The suit pieces that must not be shown, as a piece bitmask: every lost part, plus the recipient of a running
     * transfer and, unless it is a half transfer, its donor.
     */
    public static int downPieces(ItemStack s) {
        int down = 0;
        for (int z = 0; z < N; z++) if (nanite(s, z) <= 0) down |= PIECES[z];   // lost parts
        int code = transferCode(s);
        if (code != 0) {
            down |= (from(code) < N && !transferHalf(s) ? PIECES[from(code)] : 0)   // donor emptied by a whole transfer
                  |  PIECES[to(code)];                                      // recipient being repaired
        }
        return down;
    }

    /** Whether the active transfer's donor gives only part of its nanites. */
    public static boolean transferHalf(ItemStack s) {
        CompoundTag t = tag(s); return t != null && t.m_128471_(XFER_HALF);
    }

    /* suit state */

    static void onSuit(ItemStack s) {
        endTransfer(s);
    }

    /** End and clear any transfer in progress. */
    static void endTransfer(ItemStack s) {
        CompoundTag t = tag(s);
        if (t != null && t.m_128441_(XFER)) {
            t.m_128473_(XFER); t.m_128473_(XFER_T); t.m_128473_(XFER_HALF); t.m_128473_(XFER_D); t.m_128473_(XFER_KEEP);
        }
    }

    /** True when the wearer is in a deployed, formed suit. */
    public static boolean suited(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        return !s.m_41619_() && IronMan43.deployed(s) && NanoSuit43.formed(s);
    }
    /** Whole-suit percent for the HUD, -1 without a housing. */
    public static int percent(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        return s.m_41619_() ? -1 : percent(s);
    }
    /** All six parts packed into one long (7 bits each) for the HUD, 100 for every part without a housing. */
    public static long parts(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        long out = 0;
        for (int i = 0; i < N; i++) out |= (long) (s.m_41619_() ? 100 : nanite(s, i)) << (7 * i);
        return out;
    }
    /** The reserve for the HUD, -1 without a housing. */
    public static int reserve(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        return s.m_41619_() ? -1 : reserve(s);
    }
    /** Whether auto repair is on, for the HUD. False without a housing. */
    public static boolean auto(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        return !s.m_41619_() && auto(s);
    }
    /** The auto state for the HUD badge: 0 off, 1 while nanites are moving, 2 when idle. */
    public static int autoState(LivingEntity e) {
        ItemStack s = IronMan43.housing(e);
        if (s.m_41619_() || !auto(s)) return 0;
        if (IronMan43.deployed(s)) return transferCode(s) != 0 ? 1 : 2;
        return NanoParts43.busy(s, e.m_9236_().m_46467_()) ? 1 : 2;
    }
    /** The transfer code, with its progress (0..1, -1 when none) written to t[0] when t has room. */
    public static int transfer(LivingEntity e, float partial, float[] t) {
        ItemStack s = IronMan43.housing(e);
        int code = s.m_41619_() ? 0 : transferCode(s);
        if (t != null && t.length > 0) t[0] = code == 0 ? -1f : transferT(s, e.m_9236_().m_46467_(), partial);
        return code;
    }

    /* Damage */

    /** The damage route of a source. */
    static int kind(DamageSource src) {
        // Hits from hero skills are not the armour's business.
        if (IronHeroHits43.heroHit(src)) return K_OTHER;
        String path = src.m_269150_().m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
        if (src.m_269533_(DamageTypeTags.f_268415_) || path.contains("missile") || path.contains("explosion")) return K_BLAST;
        if (src.m_276093_(DamageTypes.f_268679_) || src.m_276093_(DamageTypes.f_268450_)
                || BEAMS.contains(path) || path.contains("laser") || path.contains("beam")) return K_BEAM;
        // A guardian's attack counts as a beam.
        if (src.m_7639_() instanceof Guardian) return K_BEAM;
        if (CUTS.contains(path)) return K_CUT;
        if (src.m_269533_(DamageTypeTags.f_268524_) || path.contains("bullet") || src.m_7640_() instanceof Projectile) return K_SHOT;
        Entity att = src.m_7639_();
        // Melee: the attacker itself is the direct source.
        if (att != null && src.m_7640_() == att && !src.m_269533_(DamageTypeTags.f_268745_)) return K_MELEE;
        return K_OTHER;
    }

    /** The blunt threshold for a part at n percent: BIG_HIT at half or more. */
    public static float threshold(int n) { return n >= 50 ? BIG_HIT : SMALL_HIT + (BIG_HIT - SMALL_HIT) * n / (float) 50; }

    /** Damage factor for a part at n percent: 1 at half or more, rising to 2 as the part empties. */
    public static float vulnerable(int n) {
        return n >= 50 ? 1f : 1f + (50 - n) / (float) 50;
    }

    /** The wearer's horizontal right unit vector, {-cos(yaw), -sin(yaw)} from the body yaw. */
    static double[] right(ServerPlayer p) {
        double y = p.f_20883_ * ((float) Math.PI / 180f);
        return new double[] { -Math.cos(y), -Math.sin(y) };
    }

    /** Pick the armour part a hit point falls on: height first, then the wearer's side for arms and legs. */
    static int partAt(ServerPlayer p, Vec3 at) {
        Vec3 pos = p.m_20182_();
        double h = at.f_82480_ - pos.f_82480_;
        double[] r = right(p);
        double dx = at.f_82479_ - pos.f_82479_, dz = at.f_82481_ - pos.f_82481_;
        double hz = Math.sqrt(dx * dx + dz * dz);
        double lat = hz > 1e-3 ? (dx * r[0] + dz * r[1]) / hz : 0; // −1 hard left .. +1 hard right
        boolean onRight = Math.abs(lat) < 0.15 ? p.m_217043_().m_188499_() : lat > 0;
        if (h > 1.45) return HEAD;
        if (h > 0.75) { // torso band: a side-on hit reads the arm
            boolean arm = Math.abs(lat) > 0.55 || p.m_217043_().m_188501_() < 0.3f;
            return arm ? (onRight ? R_ARM : L_ARM) : TORSO;
        }
        return onRight ? R_LEG : L_LEG;
    }

    /** Where a hit lands: the attacker's (or source's) position, at a jittered height clamped to the wearer's body. */
    static Vec3 impact(ServerPlayer p, DamageSource src) {
        Entity from = src.m_7640_() != null ? src.m_7640_() : src.m_7639_();
        Vec3 o = from != null ? from.m_146892_() : src.m_7270_();
        if (o == null) return p.m_20182_().m_82520_(0, 1.1, 0);                       // no source point: chest
        double y = Mth.m_14008_(o.f_82480_ - 0.35 + (p.m_217043_().m_188500_() - 0.5) * 0.6, p.m_20186_() + 0.2, p.m_20186_() + 1.75);
        return new Vec3(o.f_82479_, y, o.f_82481_);
    }

    /** World position of a part on the wearer's body, for sparks and blast distances. */
    static Vec3 partPos(ServerPlayer p, int part) {
        double[] r = right(p);
        double side = part == R_ARM ? 0.38 : part == L_ARM ? -0.38 : part == R_LEG ? 0.12 : part == L_LEG ? -0.12 : 0;
        double y = part == HEAD ? 1.6 : (part == TORSO || part == R_ARM || part == L_ARM) ? 1.1 : 0.4;
        return p.m_20182_().m_82520_(r[0] * side, y, r[1] * side);
    }

    /** The hit ledger: four patches per part, each {x, y, z, strength} as bytes, coordinates in quarter units. */
    static byte[] hits(ItemStack s) {
        CompoundTag t = tag(s);
        byte[] b = new byte[N * HITS_PER_PART * 4];
        if (t != null && t.m_128425_(HITS, 7)) {
            byte[] in = t.m_128463_(HITS);
            System.arraycopy(in, 0, b, 0, Math.min(in.length, b.length));
        }
        return b;
    }

    /** One part's patches decoded to floats: {x, y, z, strength 0..1} per patch. */
    public static float[] partHits(ItemStack s, int part) {
        byte[] b = hits(s);
        float[] out = new float[HITS_PER_PART * 4];
        for (int k = 0; k < HITS_PER_PART; k++) {
            int o = (part * HITS_PER_PART + k) * 4;
            out[k * 4] = b[o] / 4f; out[k * 4 + 1] = b[o + 1] / 4f;
            out[k * 4 + 2] = b[o + 2] / 4f; out[k * 4 + 3] = (b[o + 3] & 255) / 255f;
        }
        return out;
    }

    /** Where an impact lands on a part's box, in the part's pivot frame: the horizontal ray from the box centre
     *  towards the hit meets the box side, at the hit's clamped height. */
    static float[] impactOn(ServerPlayer p, int part, Vec3 at) {
        double[] r = right(p);
        double fy = p.f_20883_ * ((float) Math.PI / 180f);
        double fx = -Math.sin(fy), fz = Math.cos(fy);             // wearer forward, ground
        Vec3 d = at.m_82546_(p.m_20182_());                        // hit offset, wearer frame
        double mx = -(d.f_82479_ * r[0] + d.f_82481_ * r[1]) * 17.0667;        // into the model's pixel frame
        double mz = -(d.f_82479_ * fx + d.f_82481_ * fz) * 17.0667;
        double my = (1.40625 - d.f_82480_) * 17.0667;                         // model y runs down from the neck
        float[] b = BOX[part], pv = PIVOT[part];
        double lx = mx - pv[0], ly = my - pv[1], lz = mz - pv[2];
        double hx = lx - b[0], hz = lz - b[2];
        double hl = Math.sqrt(hx * hx + hz * hz);
        double sx = b[0], sz = b[2] - b[5];                   // fallback: the front face centre
        if (hl > 1e-3) {
            hx /= hl;
            hz /= hl;
            double t = Math.min(Math.abs(hx) > 1e-4 ? b[3] / Math.abs(hx) : 1e9,
                                Math.abs(hz) > 1e-4 ? b[5] / Math.abs(hz) : 1e9);
            sx = b[0] + hx * t; sz = b[2] + hz * t;
        }
        double sy = Mth.m_14008_(ly, b[1] - b[4] + 0.5, b[1] + b[4] - 0.5);
        // A torso hit on the front or back face, away from the sides, is seated out on the chest's flank,
        // further out the lower it sits.
        if (part == TORSO && Math.abs(Math.abs(sz - b[2]) - b[5]) < 0.05 && Math.abs(sx - b[0]) < 2.6f) {
            double side = lx - b[0] >= 0 ? 1 : -1;
            sx = b[0] + side * (TORSO_MID + 0.2 + 1.0 * Mth.m_14008_((sy - 4.0) / 4.0, 0.0, 1.0));
        }
        return new float[] { (float) sx, (float) sy, (float) sz };
    }

    /** Lay one hit onto a part's patches: the nearest patch within 3 units takes it, moving towards the hit and
     *  growing stronger; otherwise the hit reuses an empty slot, or the weakest one. Mutates the ledger in place. */
    static void mark(byte[] hits, int part, float[] at, float pct) {
        int base = part * HITS_PER_PART * 4;
        int best = -1, weakest = -1, weakS = 999;
        double bestD = 3.0 * 3.0;
        for (int k = 0; k < HITS_PER_PART; k++) {
            int o = base + k * 4, st = hits[o + 3] & 255;
            if (st == 0) { if (weakS > 0) { weakest = k; weakS = 0; } continue; }   // empty slot: first choice for a new patch
            double dx = hits[o] / 4.0 - at[0], dy = hits[o + 1] / 4.0 - at[1], dz = hits[o + 2] / 4.0 - at[2];
            double dd = dx * dx + dy * dy + dz * dz;
            if (dd < bestD) { bestD = dd; best = k; }
            if (st < weakS) { weakS = st; weakest = k; }
        }
        int add = Math.max(1, Math.round(pct * HITS_PER_PART));
        if (best >= 0) {   // pull the patch towards the hit, weighted by the added strength
            int o = base + best * 4, st = hits[o + 3] & 255;
            float w = (float) add / (st + add);
            for (int c = 0; c < 3; c++) hits[o + c] = (byte) Mth.m_14045_(Math.round((hits[o + c] / 4f * (1 - w) + at[c] * w) * 4f), -127, 127);
            hits[o + 3] = (byte) Math.min(255, st + add);
        } else {           // a new patch in an empty slot, or over the weakest one
            int o = base + Math.max(0, weakest) * 4;
            for (int c = 0; c < 3; c++) hits[o + c] = (byte) Mth.m_14045_(Math.round(at[c] * 4), -127, 127);
            hits[o + 3] = (byte) Math.min(255, add);
        }
    }

    /** Store the ledger, removing it entirely when no patch is left. */
    static void putHits(ItemStack s, byte[] hits) {
        boolean any = false;
        for (int i = 3; i < hits.length; i += 4) any |= hits[i] != 0;
        if (any) s.m_41784_().m_128382_(HITS, hits.clone());
        else { CompoundTag t = tag(s); if (t != null) t.m_128473_(HITS); }
    }

    /** Drop all of a part's patches from the ledger. */
    static void forget(byte[] hits, int part) { Arrays.fill(hits, part * HITS_PER_PART * 4, (part + 1) * HITS_PER_PART * 4, (byte) 0); }

    /**
     * Reduce one part's nanites by pct. Marks the part in {@code critical} only when it crosses below CRITICAL
     * without reaching zero; returns true when the part is lost by this wear.
     */
    static boolean wear(byte[] w, int part, float pct) {
        int before = w[part];
        int after = Mth.m_14045_(Math.round(before - pct), 0, 100);
        w[part] = (byte) after;
        if (before >= CRITICAL && after < CRITICAL && after > 0) critical |= 1 << part;
        return before > 0 && after == 0;
    }

    /** A F.R.I.D.A.Y line on the wearer's action bar. */
    public static void friday(ServerPlayer p, String text, ChatFormatting colour) {
        p.m_5661_(Component.m_237113_("F.R.I.D.A.Y  ›  ").m_130940_(ChatFormatting.AQUA)
                .m_7220_(Component.m_237113_(text).m_130940_(colour)), true);
    }

    /* the damage pipeline */

    /** Shots and blunt blows the armour stops are cancelled here, at attack. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void ironDamageAttack43(LivingAttackEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !suited(p)) return;
        DamageSource src = e.getSource();
        int k = kind(src);
        if (k == K_SHOT) { e.setCanceled(true); shotsStopped++; lastRule = "shot"; spark(p, impact(p, src), false, true); return; }
        if (k == K_MELEE || k == K_CUT) {
            ItemStack s = IronMan43.housing(p);
            int part = partAt(p, impact(p, src));
            int n = nanite(s, part);
            if (k == K_MELEE && n > 0 && e.getAmount() < threshold(n)) {
                e.setCanceled(true);
                bluntStopped++; lastRule = "blunt"; lastPart = part;
                spark(p, partPos(p, part), false);
                return;
            }
            // It got through: remember which part, so hurt prices the same one.
            STRUCK.put(p.m_20148_(), p.m_9236_().m_46467_() * 8 + part);
        }
    }

    /** The final amount this class set at hurt, applied again at the damage sink. */
    private static final Map<UUID, Float> FINAL = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironDamageHurt43(LivingHurtEvent e) {
        FINAL.remove(e.getEntity().m_20148_()); // clear anything left from an earlier hit
        STAMP.remove(e.getEntity().m_20148_());
        if (!(e.getEntity() instanceof ServerPlayer p) || !suited(p)) {
            STRUCK.remove(e.getEntity().m_20148_());
            return;
        }

        DamageSource src = e.getSource();
        int k = kind(src);
        Long struck = STRUCK.remove(p.m_20148_());
        if (struck != null && struck >> 3 != p.m_9236_().m_46467_()) struck = null;
        Integer part0 = struck != null ? (int) (struck & 7) : null;

        // Shots and other damage are left alone.
        if (k == K_SHOT || k == K_OTHER) return;

        ItemStack s = IronMan43.housing(p);
        byte[] w = all(s), before = w.clone();
        byte[] hits = hits(s);
        float raw = e.getAmount();
        int lost = 0; critical = 0;
        float out;

        if (k == K_BLAST) {
            // A blast wears every part, weighted by its distance from the blast.
            Vec3 c = src.m_7270_() != null ? src.m_7270_() : p.m_20182_();
            double[] wt = new double[N];
            double sum = 0;
            for (int i = 0; i < N; i++) { wt[i] = 1.0 / (0.6 + partPos(p, i).m_82557_(c)); sum += wt[i]; }
            for (int i = 0; i < N; i++) {
                float pct = Math.min(MAX_HIT_WEAR, (float) (raw * BLAST_WEAR * wt[i] / sum));
                if (w[i] > 0 && pct >= 1f) mark(hits, i, impactOn(p, i, c), pct);
                if (wear(w, i, pct)) lost |= 1 << i;
            }
            out = BLAST_DAMAGE; lastPart = TORSO; blasts++; lastRule = "blast";
        } else {
            Vec3 at = impact(p, src);
            int part = part0 != null ? part0 : partAt(p, at);
            int n = w[part];
            if (k == K_BEAM) { out = raw * vulnerable(n); beams++; lastRule = "beam"; }
            else if (k == K_CUT) { // edged: the armour does not reduce it
                out = raw; cuts++; lastRule = "cut";
            } else {            // a blunt blow that got through
                out = n <= 0 ? raw * LOST_K : HIT_DAMAGE * vulnerable(n);
                blowsThrough++; lastRule = "blow";
            }
            float pct = Math.min(MAX_HIT_WEAR, raw * (k == K_BEAM ? BEAM_WEAR : MELEE_WEAR));
            if (n > 0) {
                mark(hits, part, impactOn(p, part, at), pct);
                if (wear(w, part, pct)) lost |= 1 << part;
            }
            lastPart = part;
            spark(p, partPos(p, part), true);
        }

        hit(p, before, w);

        put(s, w);
        putHits(s, hits);
        lastRaw = raw; lastOut = out;
        // Record this hit's final amount; the sink applies it to the same source in the same tick.
        FINAL.put(p.m_20148_(), out);
        STAMP.put(p.m_20148_(), new Stamp(p.m_9236_().m_46467_(), src));
        e.setAmount(out);

        for (int i = 0; i < N; i++) {
            if ((lost >> i & 1) != 0) {
                partsLost++;
                friday(p, SAY[i] + " ARMOUR LOST, FUNCTIONS OFFLINE.  ALT: MOVE NANITES THERE", ChatFormatting.RED);
                p.m_9236_().m_6269_(null, p, IronSoundEvents43.PART_LOST, SoundSource.PLAYERS, 1f, 0.6f);
            } else if ((critical >> i & 1) != 0) {
                friday(p, SAY[i] + " ARMOUR CRITICAL  " + w[i] + "%", ChatFormatting.GOLD);
                p.m_9236_().m_6269_(null, p, IronSoundEvents43.PART_CRITICAL, SoundSource.PLAYERS, 0.5f, 0.7f);
            }
        }
    }

    /**
     * The damage sink, registered at lowest priority: re-applies the amount recorded at hurt when the event is the
     * same hit and the wearer has no absorption left; a recorded amount for a different hit is counted as stale.
     */
    public static void ironDamageFinal43(LivingDamageEvent e) {
        UUID id = e.getEntity().m_20148_();
        Float f = FINAL.remove(id);
        Stamp st = STAMP.remove(id);
        if (f == null) return;
        if (st == null || st.source() != e.getSource() || st.tick() != e.getEntity().m_9236_().m_46467_()) { staleFinals++; return; }
        if (e.getEntity().m_6103_() <= 0f) {
            e.setAmount(f); finalsSet++;
            comboCap(e);
        }
    }

    static void comboCap(LivingDamageEvent e) {
        try { Combo24Server.capIntermediate(e); } catch (Throwable ignored) { }
    }

    /* feedback */

    static void spark(ServerPlayer p, Vec3 at, boolean through) { spark(p, at, through, false); }

    static void spark(ServerPlayer p, Vec3 at, boolean through, boolean shot) {
        if (p.m_9236_() instanceof ServerLevel l) {
            l.m_8767_(through ? ParticleTypes.f_175830_ : ParticleTypes.f_123797_,
                    at.f_82479_, at.f_82480_, at.f_82481_, through ? 10 : 6, 0.15, 0.15, 0.15, 0.2);
        }
        p.m_9236_().m_6269_(null, p, through ? IronSoundEvents43.ARMOR_THROUGH
                : shot ? IronSoundEvents43.ARMOR_SHOT : IronSoundEvents43.ARMOR_BLUNT,
                SoundSource.PLAYERS, through ? 0.7f : 0.6f,
                through ? 0.8f : 1.4f + p.m_217043_().m_188501_() * 0.3f);
    }

    /* transfers */

    /** A manual move of the default duration. */
    public static boolean transfer(ServerPlayer p, int from, int to) { return transfer(p, from, to, TRANSFER_TICKS); }

    /** A move settling in {@code ticks}, keeping no floor on the donor. */
    public static boolean transfer(ServerPlayer p, int from, int to, int ticks) { return transfer(p, from, to, ticks, 0); }

    /** A move that keeps {@code keep} nanites on the donor (0 for none); {@code from} 6 is the reserve. */
    public static boolean transfer(ServerPlayer p, int from, int to, int ticks, int keep) {
        ItemStack s = IronMan43.housing(p);
        long now = p.m_9236_().m_46467_();
        String why = null;
        if (s.m_41619_() || !IronMan43.deployed(s) || !NanoSuit43.formed(s)) why = "the suit is not deployed";
        else if (from < 0 || to < 0 || from > N || to >= N || from == to) why = "no such parts";
        else if (transferCode(s) != 0) why = "a transfer is running";
        else if (from == N ? reserve(s) <= 0 : nanite(s, from) <= 0)
            why = from == N ? "the reserve is empty" : "the " + NAMES[from] + " has no nanites left";
        else if (keep > 0 && (from == N ? true : nanite(s, from) - keep < 10))
            why = "the " + (from == N ? "reserve" : NAMES[from]) + " has nothing to spare over " + keep + " %";
        else if (nanite(s, to) >= 100) why = "the " + NAMES[to] + " is whole";
        if (why != null) {
            refused++;
            lastResult = "refused: " + why;
            // Tell the wearer when the reserve they asked for is empty.
            if (from == N && s != null && !s.m_41619_() && reserve(s) <= 0)
                friday(p, "NO RESERVE NANITES LEFT", ChatFormatting.GOLD);
            return false;
        }
        CompoundTag t = s.m_41784_();
        t.m_128405_(XFER, 1 + from * 8 + to);
        t.m_128356_(XFER_T, now);
        if (ticks > 0 && ticks != TRANSFER_TICKS) t.m_128405_(XFER_D, ticks); else t.m_128473_(XFER_D);
        // Half: the donor gives only part of its nanites. Used with a floor, or when the recipient is not critical.
        boolean half = from != N && (keep > 0 || nanite(s, to) >= CRITICAL);
        if (half) t.m_128379_(XFER_HALF, true); else t.m_128473_(XFER_HALF);
        if (keep > 0 && from != N) t.m_128405_(XFER_KEEP, keep); else t.m_128473_(XFER_KEEP);
        transfers++;
        lastResult = "transfer " + (from == N ? "reserve" : NAMES[from]) + " -> " + NAMES[to] + (keep > 0 ? " (keeps " + keep + " %)" : half ? " (half)" : "");
        p.m_9236_().m_6269_(null, p, IronSoundEvents43.NANITE_TRANSFER, SoundSource.PLAYERS, 0.6f, 1.8f);
        return true;
    }

    static void finish(ServerPlayer p, ItemStack s, int code) {
        byte[] w = all(s);
        int from = from(code), to = to(code);
        if (from == N) {
            w[to] = 100;
            put(s, w);
            byte[] hits = hits(s);
            forget(hits, to);
            putHits(s, hits);
            setReserve(s, reserve(s) - 1);
            endTransfer(s);
            transfersDone++; reservesUsed++;
            lastResult = "reserve -> " + NAMES[to] + " (100 %), reserve " + reserve(s) + "/" + RESERVE_MAX;
            p.m_9236_().m_6269_(null, p, IronSoundEvents43.PART_RESTORED, SoundSource.PLAYERS, 0.9f, 1.5f);
            friday(p, SAY[to] + " RESTORED 100%  •  RESERVE " + reserve(s) + "/" + RESERVE_MAX, ChatFormatting.WHITE);
            return;
        }
        if (transferHalf(s)) {
            // With a floor: give up to CHEST_GIFT above it. Without: give half the donor. Never fill past 100.
            int keep = transferKeep(s);
            int give = Math.max(0, keep > 0 ? Math.min(Math.min(w[from] - keep, CHEST_GIFT), 100 - w[to])
                                            : Math.min((w[from] + 1) / 2, 100 - w[to]));
            int old = w[to];
            w[to] += give;
            w[from] -= give;
            put(s, w);
            byte[] hits = hits(s);
            if (old <= 0) forget(hits, to); else heal(hits, to, old, w[to]);   // a rebuilt part starts with no patches
            putHits(s, hits);
            endTransfer(s);
            transfersDone++;
            if (give <= 0) { lastResult = "nothing came: " + NAMES[from] + " " + w[from] + " %"; return; }
            if (keep > 0) chestGiftsDone++; else halfTransfers++;
            lastResult = (keep > 0 ? "gift " : "half ") + NAMES[from] + " -> " + NAMES[to] + " (" + w[to] + " %, " + NAMES[from] + " " + w[from] + " %)";
            p.m_9236_().m_6269_(null, p, IronSoundEvents43.PART_RESTORED, SoundSource.PLAYERS, 0.8f, 1.45f);
            friday(p, SAY[to] + " RESTORED " + w[to] + "%  •  " + SAY[from] + " " + w[from] + "%", ChatFormatting.WHITE);
            return;
        }
        w[to] = (byte) Math.min(100, w[to] + w[from]);
        w[from] = 0;
        put(s, w);
        byte[] hits = hits(s);
        forget(hits, to);          // recipient rebuilt
        forget(hits, from);        // donor emptied
        putHits(s, hits);
        endTransfer(s);
        transfersDone++;
        lastResult = "transferred " + NAMES[from] + " -> " + NAMES[to] + " (" + w[to] + " %)";
        p.m_9236_().m_6269_(null, p, IronSoundEvents43.PART_RESTORED, SoundSource.PLAYERS, 0.9f, 1.3f);
        friday(p, SAY[to] + " RESTORED " + w[to] + "%  •  " + SAY[from] + " OFFLINE", ChatFormatting.WHITE);
    }

    /** Reconcile a part's patches with a heal from old to now percent: a whole part drops them, a partial heal
     *  scales each patch's strength by the share of damage left. */
    static void heal(byte[] hits, int part, int old, int now) {
        if (now >= 100) { forget(hits, part); return; }
        if (old >= 100 || now <= old) return;
        float k = (100f - now) / (100f - old);
        for (int i = 0; i < HITS_PER_PART; i++) {
            int o = (part * HITS_PER_PART + i) * 4 + 3;
            int st = hits[o] & 255;
            if (st > 0) hits[o] = (byte) Math.max(1, Math.round(st * k));   // a patch never vanishes by scaling
        }
    }

    /** Stamp the hit tick of every part that just lost nanites, so self-repair waits. */
    static void hit(ServerPlayer p, byte[] before, byte[] after) {
        long now = p.m_9236_().m_46467_();
        long[] at = LAST_HIT.computeIfAbsent(p.m_20148_(), k -> new long[N]);
        for (int i = 0; i < N; i++) if (after[i] < before[i]) at[i] = now;
    }

    /** Fold a suit-piece bitmask into a nanite-part bitmask. */
    static int partsOf(int pieces) {
        int parts = 0;
        for (int z = 0; z < PIECE_PART.length; z++) if ((pieces >> z & 1) != 0) parts |= 1 << PIECE_PART[z];
        return parts;
    }

    /** As {@link #refuse(ServerPlayer,int,String,int)}, with the skill using only the missing pieces. */
    public static void refuse(ServerPlayer p, int missing, String skill) { refuse(p, missing, skill, missing); }

    /**
     * A skill refused for missing suit pieces ({@code missing}; {@code uses} is every piece the skill needs). With
     * auto repair on, a stowed suit forms the pieces and a deployed one refills a lost part; otherwise F.R.I.D.A.Y
     * names the first missing part, throttled per part. Parts in a running transfer are skipped while deployed.
     */
    public static void refuse(ServerPlayer p, int missing, String skill, int uses) {
        ItemStack s = p == null ? ItemStack.f_41583_ : IronMan43.housing(p);
        if (s.m_41619_() || missing == 0) return;      // no housing or nothing missing
        skillRefusals++;
        long now = p.m_9236_().m_46467_();
        long[] said = REFUSED.computeIfAbsent(p.m_20148_(), k -> new long[N]);
        boolean deployed = IronMan43.deployed(s) && NanoSuit43.formed(s);
        int code = transferCode(s);
        int parts = partsOf(missing);
        int useParts = partsOf(uses | missing);   // everything auto repair must not take from

        lastRefusal = (skill == null ? "skill" : skill) + " needs " + Integer.toBinaryString(missing);

        // A stowed suit with auto repair on forms the missing pieces instead.
        if (!IronMan43.deployed(s) && auto(s)) { int started = NanoParts43.autoForm(p, missing); if (started >= 0) { if (started > 0) { autoForms++; lastAuto = "form " + Integer.toBinaryString(started); int first = Integer.numberOfTrailingZeros(partsOf(started)); friday(p, "AUTO  •  NANITES FORMING  ›  " + SAY[first], ChatFormatting.AQUA); } return; } }

        for (int i = 0; i < N; i++) {
            if ((parts >> i & 1) == 0) continue;
            boolean moving = code != 0 && (to(code) == i || from(code) == i);
            if (deployed && moving) continue;                 // already being repaired or given away
            // A lost part with auto repair on is refilled rather than reported.
            if (deployed && nanite(s, i) <= 0 && auto(s)) { if (code == 0) { need(p, i, useParts, "flight".equals(skill)); said[i] = now; return; } continue; }
            if (now - said[i] < REFUSE_SAY && now >= said[i]) continue; // named recently
            said[i] = now;
            if (deployed) friday(p, SAY[i] + " ARMOUR LOST, FUNCTIONS OFFLINE.  ALT: MOVE NANITES THERE", ChatFormatting.RED);
            else friday(p, SAY[i] + " ARMOUR NOT FORMED  •  " + (skill == null ? "SKILL" : skill.toUpperCase(Locale.ROOT)) + " OFFLINE", ChatFormatting.GOLD);
            p.m_9236_().m_6269_(null, p, IronSoundEvents43.SKILL_REFUSED, SoundSource.PLAYERS, 0.4f, 0.6f);
            return;
        }
    }

    /** Toggle automatic repair on the housing. */
    public static boolean setAuto(ServerPlayer p, boolean on) {
        ItemStack s = IronMan43.housing(p);
        if (s.m_41619_()) return false;
        if (on) s.m_41784_().m_128379_(AUTO, true); else { CompoundTag t = tag(s); if (t != null) t.m_128473_(AUTO); }
        autoToggles++;
        lastAuto = on ? "on" : "off";
        friday(p, on ? "AUTO REPAIR ON  •  NANITES GO WHERE A SKILL NEEDS THEM" : "AUTO REPAIR OFF",
                on ? ChatFormatting.AQUA : ChatFormatting.GRAY);
        p.m_9236_().m_6269_(null, p, IronSoundEvents43.AUTO_TOGGLE, SoundSource.PLAYERS, 0.5f, on ? 2f : 1.2f);
        return true;
    }

    /** Auto-repair a part that only it uses. */
    public static boolean need(ServerPlayer p, int part) { return need(p, part, 1 << part); }

    /** Auto-repair a part, protecting every part in {@code uses}. */
    public static boolean need(ServerPlayer p, int part, int uses) { return need(p, part, uses, false); }

    /** Auto-repair a thruster limb for flight. */
    public static boolean needThruster(ServerPlayer p, int part) { return need(p, part, LIMBS, true); }

    /**
     * Auto-repair a critical part by a real transfer from a donor that can spare it. Head, torso, the part itself and
     * every part in {@code uses} are never donors, nor any thruster limb while airborne unless a lost thruster is being
     * refilled. A lost thruster for flight draws on the reserve first, then the chest above its floor. When nothing can be
     * spared, F.R.I.D.A.Y says so, throttled per part.
     */
    static boolean need(ServerPlayer p, int part, int uses, boolean flight) {
        if (p == null || part < 0 || part >= N) return false;
        ItemStack s = IronMan43.housing(p);
        if (s.m_41619_() || !auto(s) || !IronMan43.deployed(s) || !NanoSuit43.formed(s) || transferCode(s) != 0) return false;
        int n = nanite(s, part);
        if (n >= CRITICAL) return false;
        autoNeeds++;
        boolean air = p.m_150110_().f_35935_ && !p.m_20096_();
        boolean thruster = (LIMBS >> part & 1) != 0 && n <= 0 && (flight || air);
        int keep = uses | 1 << part | 1 << HEAD | 1 << TORSO;
        if (air && ((LIMBS >> part & 1) == 0 || n > 0)) keep |= LIMBS;
        int from = thruster ? thrusterDonor(s, part, keep) : donor(s, part, keep);
        int floor = thruster && from == TORSO ? CHEST_FLOOR : 0;
        if (from >= 0 && transfer(p, from, part, AUTO_TRANSFER_TICKS, floor)) {
            autoTransfers++;
            if (floor > 0) chestGifts++;
            lastAuto = (from == N ? "reserve" : NAMES[from]) + " -> " + NAMES[part];
            friday(p, "AUTO REPAIR  •  " + (from == N ? "RESERVE" : SAY[from]) + " NANITES  ›  " + SAY[part], ChatFormatting.AQUA);
            return true;
        }
        autoRefused++;
        lastAuto = "nothing to give the " + NAMES[part];
        long now = p.m_9236_().m_46467_();
        long[] said = AUTO_SAID.computeIfAbsent(p.m_20148_(), k -> new long[N]);
        if (said[part] == 0 || now - said[part] >= AUTO_SAY || now < said[part]) {
            said[part] = now;
            friday(p, "AUTO REPAIR  •  NO NANITES TO SPARE FOR THE " + SAY[part], ChatFormatting.GOLD);
        }
        return false;
    }

    /** The donor the last leg rescue chose, -1 when none. */
    public static int lastRescueFrom = -1;
    /** {@code UniServer43.active}, looked up reflectively once so this class does not depend on it at compile time. */
    private static Method unibeamM; private static boolean unibeamLooked;

    /**
     * Emergency refill of a lost leg: from the reserve if stocked, else the chest above its floor, else the fuller arm,
     * the other arm, the head or the torso, keeping RESCUE_KEEP on the donor.
     */
    public static boolean rescueLeg(ServerPlayer p, int leg) {
        ItemStack s = p == null ? ItemStack.f_41583_ : IronMan43.housing(p);
        if (s.m_41619_() || (leg != R_LEG && leg != L_LEG) || !IronMan43.deployed(s) || !NanoSuit43.formed(s)
                || transferCode(s) != 0 || nanite(s, leg) > 0) return false;
        int from = -1, keep = RESCUE_KEEP;
        if (reserve(s) > 0) { from = N; keep = 0; }
        else if (nanite(s, TORSO) - CHEST_FLOOR >= CHEST_MIN) { from = TORSO; keep = CHEST_FLOOR; }
        else {
            int fuller = nanite(s, L_ARM) > nanite(s, R_ARM) ? L_ARM : R_ARM;
            for (int part : new int[] { fuller, fuller == R_ARM ? L_ARM : R_ARM, HEAD, TORSO }) {
                if (nanite(s, part) - RESCUE_KEEP >= CHEST_MIN) { from = part; break; }
            }
        }
        lastRescueFrom = from;
        if (from >= 0 && transfer(p, from, leg, RESCUE_TICKS, keep)) {
            rescues++;
            friday(p, "EMERGENCY  •  " + (from == N ? "RESERVE" : SAY[from]) + " NANITES  ›  " + SAY[leg] + " REPULSOR", ChatFormatting.AQUA);
            return true;
        }
        rescuesRefused++;
        return false;
    }

    /** Donor for a lost thruster: the reserve, then the chest above its floor, then the usual donor. */
    static int thrusterDonor(ItemStack s, int part, int keep) {
        if (reserve(s) > 0) return N;
        if (nanite(s, TORSO) - CHEST_FLOOR >= CHEST_MIN) return TORSO;
        return donor(s, part, keep);
    }

    /** The usual donor: a leg (the same side's first) holding AUTO_ENOUGH, else the reserve, else the fullest part not
     *  in {@code keep} holding AUTO_ENOUGH; -1 when none. */
    static int donor(ItemStack s, int part, int keep) {
        int[] legs = part == L_ARM ? new int[] { L_LEG, R_LEG } : new int[] { R_LEG, L_LEG };
        int best = -1, most = AUTO_ENOUGH - 1;
        for (int leg : legs) {
            if ((keep >> leg & 1) == 0 && nanite(s, leg) > most) { best = leg; most = nanite(s, leg); }
        }
        if (best >= 0) return best;
        if (reserve(s) > 0) return N;
        for (int i = 0; i < N; i++) {
            if ((keep >> i & 1) == 0 && nanite(s, i) > most) { best = i; most = nanite(s, i); }
        }
        return best;
    }

    /** Whether the wearer's unibeam is active; false when the unibeam class is not there. */
    static boolean unibeam(ServerPlayer p) {
        if (!unibeamLooked) { unibeamLooked = true; try {
            unibeamM = Class.forName("dev.brivilia.ironman43.unibeam.UniServer43").getMethod("active", Player.class);
        } catch (Throwable ignored) { unibeamM = null; } }
        try { return unibeamM != null && Boolean.TRUE.equals(unibeamM.invoke(null, p)); } catch (Throwable ignored) { return false; }
    }

    @SubscribeEvent
    public static void ironDamageTick43(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || e.side.isClient() || !(e.player instanceof ServerPlayer p)) return;
        ItemStack s = IronMan43.housing(p);
        boolean on = !s.m_41619_() && IronMan43.deployed(s) && NanoSuit43.formed(s);
        health(p, on);   // maximum health follows the armour state
        if (s.m_41619_()) return;
        long now = p.m_9236_().m_46467_();

        int code = transferCode(s);
        if (code != 0 && (!on || now >= transferStart(s) + transferTicks(s))) {
            if (on) finish(p, s, code); else onSuit(s);   // landed, or the armour came off mid-move: abort
        }

        // With auto repair on, a critical torso is refilled while the unibeam fires.
        if (on && now % 4 == 0 && auto(s) && nanite(s, TORSO) < CRITICAL
                && unibeam(p)) need(p, TORSO, 1 << TORSO);

        if (on && now % REPAIR_EVERY == 0) selfRepair(p, s, now);

        // A stowed suit earns one reserve refill every RESERVE_REGEN ticks until full.
        if (!IronMan43.deployed(s) && now % RESERVE_REGEN == 0 && reserve(s) < RESERVE_MAX) {
            setReserve(s, reserve(s) + 1);
            reservesMade++;
        }

        // A stowed suit regains one percent per part every 20 ticks.
        if (!IronMan43.deployed(s) && now % REGEN == 0) {
            byte[] w = all(s);
            boolean changed = false;
            byte[] hits = null;
            for (int i = 0; i < N; i++) {
                if (w[i] < 100) {
                    w[i]++;
                    changed = true;
                    if (w[i] >= 100) {
                        hits = hits == null ? hits(s) : hits; forget(hits, i);
                    }
                }
            }
            if (changed) {
                put(s, w);
                if (hits != null) putHits(s, hits);
                regens++;
            }
        }
    }

    /**
     * One self-repair step of a deployed suit: every part between CRITICAL and whole gains one percent, unless it is in
     * a running transfer or was hit within the last 100 ticks.
     */
    static void selfRepair(ServerPlayer p, ItemStack s, long now) {
        byte[] w = all(s);
        long[] at = LAST_HIT.get(p.m_20148_());
        int code = transferCode(s);
        byte[] hits = null;
        for (int i = 0; i < N; i++) {
            boolean moving = code != 0 && (to(code) == i || from(code) == i);
            boolean hitLately = at != null && now - at[i] < 100 && now >= at[i];
            if (w[i] >= CRITICAL && w[i] < 100 && !moving && !hitLately) {
                hits = hits == null ? hits(s) : hits;
                heal(hits, i, w[i], w[i] + 1);
                w[i]++;
            }
        }
        if (hits != null) {
            put(s, w);
            putHits(s, hits);
            selfRepairs++;
        }
    }

    /** Apply the health bonus while the suit is formed and remove it otherwise, clamping health to the new maximum. */
    static void health(ServerPlayer p, boolean on) {
        AttributeInstance max = p.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        AttributeModifier m = max.m_22111_(HEALTH_ID);
        if (on) {
            if (m == null) max.m_22118_(new AttributeModifier(HEALTH_ID, "Mark 85 maximum health",
                    HEALTH_BONUS, AttributeModifier.Operation.ADDITION));
        } else if (m != null) {
            max.m_22120_(HEALTH_ID);
            if (p.m_21223_() > p.m_21233_()) p.m_21153_(p.m_21233_());
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NanoDamageSetup43 {
        private NanoDamageSetup43() {}

        @SubscribeEvent
        public static void setupNanoDamage43(FMLCommonSetupEvent e) {
            e.enqueueWork(() -> {
                if (registered) return;
                registered = true;
                CHANNEL.registerMessage(0, Transfer.class, Transfer::encode, Transfer::decode,
                        Transfer::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
                CHANNEL.registerMessage(1, Auto.class, Auto::encode, Auto::decode,
                        Auto::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
                MinecraftForge.EVENT_BUS.addListener(
                        EventPriority.LOWEST, false, LivingDamageEvent.class, NanoDamage43::ironDamageFinal43);
                finalLast = true;
            });
        }
    }

    /** Client asks the server to move nanites from a part (0..5, or 6 for the reserve) to another. */
    public static void sendTransfer(int from, int to) {
        CHANNEL.sendToServer(new Transfer((byte) from, (byte) to));
    }

    public record Transfer(byte from, byte to) {
        public void encode(FriendlyByteBuf b) { b.writeByte(from); b.writeByte(to); }
        public static Transfer decode(FriendlyByteBuf b) { return new Transfer(b.readByte(), b.readByte()); }
        public static void handle(Transfer m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer p = c.getSender();
            c.enqueueWork(() -> { if (p != null) NanoDamage43.transfer(p, m.from, m.to); });
            c.setPacketHandled(true);
        }
    }

    /** Client toggles automatic repair. */
    public static void sendAuto(boolean on) {
        CHANNEL.sendToServer(new Auto(on));
    }

    public record Auto(boolean on) {
        public void encode(FriendlyByteBuf b) { b.writeBoolean(on); }
        public static Auto decode(FriendlyByteBuf b) { return new Auto(b.readBoolean()); }
        public static void handle(Auto m, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context c = ctx.get();
            ServerPlayer p = c.getSender();
            c.enqueueWork(() -> { if (p != null) NanoDamage43.setAuto(p, m.on); });
            c.setPacketHandled(true);
        }
    }

    /* test hooks */

    /** Set one part's nanite percentage outright (clamped). Returns false without a housing. */
    public static boolean qaSet(ServerPlayer p, int part, int pct) {
        ItemStack s = IronMan43.housing(p);
        if (s.m_41619_() || part < 0 || part >= N) return false;
        byte[] w = all(s);
        w[part] = (byte) Mth.m_14045_(pct, 0, 100);
        put(s, w);
        return true;
    }

    /** Set the reserve count directly. */
    public static boolean qaReserve(ServerPlayer p, int left) {
        ItemStack s = IronMan43.housing(p);
        if (s.m_41619_()) return false;
        setReserve(s, left);
        return true;
    }

    /** Wipe the damage model, transfer and auto toggle, and this player's throttles and hit ticks. */
    public static void qaReset(ServerPlayer p) {
        ItemStack s = IronMan43.housing(p);
        CompoundTag t = tag(s);
        if (t != null) { t.m_128473_(NANITE); t.m_128473_(HITS); t.m_128473_(XFER); t.m_128473_(XFER_T); t.m_128473_(XFER_HALF); t.m_128473_(XFER_D); t.m_128473_(XFER_KEEP); t.m_128473_(AUTO); }
        AUTO_SAID.remove(p.m_20148_());
        LAST_HIT.remove(p.m_20148_());
        REFUSED.remove(p.m_20148_());
    }

    /** A deterministic blow: {@code pct} wear into {@code part}, from a point two blocks away at
     *  {@code yawDeg} degrees off the wearer's facing and {@code height} above the feet. */
    public static boolean qaHit(ServerPlayer p, int part, float yawDeg, float height, int pct) {
        ItemStack s = IronMan43.housing(p);
        if (s.m_41619_() || part < 0 || part >= N) return false;
        double[] r = right(p);
        double fy = p.f_20883_ * ((float) Math.PI / 180f);
        double fx = -Math.sin(fy), fz = Math.cos(fy);
        double a = yawDeg * ((float) Math.PI / 180f);
        Vec3 at = p.m_20182_().m_82520_((fx * Math.cos(a) + r[0] * Math.sin(a)) * 2.0, height,
                                   (fz * Math.cos(a) + r[1] * Math.sin(a)) * 2.0);
        byte[] w = all(s), hits = hits(s), before = w.clone();
        mark(hits, part, impactOn(p, part, at), pct);
        wear(w, part, pct);
        hit(p, before, w);
        put(s, w);
        putHits(s, hits);
        return true;
    }

    /* operator commands */

    @SubscribeEvent
    public static void damageCommands(final RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ironman")
                .then(Commands.m_82127_("nanite").requires(src -> src.m_6761_(2) || src.m_81373_() instanceof ServerPlayer p && p.m_7500_())
                        .then(Commands.m_82129_("part", IntegerArgumentType.integer(0, N - 1))
                                .then(Commands.m_82129_("pct", IntegerArgumentType.integer(0, 100))
                                        .executes(c -> naniteCommand(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "part"),
                                                IntegerArgumentType.getInteger(c, "pct"))))))
                .then(Commands.m_82127_("reserve").requires(src -> src.m_6761_(2) || src.m_81373_() instanceof ServerPlayer p && p.m_7500_())
                        .then(Commands.m_82129_("left", IntegerArgumentType.integer(0, RESERVE_MAX))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().m_81375_();
                                    int left = IntegerArgumentType.getInteger(c, "left");
                                    if (!qaReserve(p, left)) { c.getSource().m_81352_(Component.m_237113_("Mark 85: no housing")); return 0; }
                                    c.getSource().m_288197_(() -> Component.m_237113_("Mark 85: reserve " + left + "/" + RESERVE_MAX), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("transfer")
                        .then(Commands.m_82129_("from", IntegerArgumentType.integer(0, N))
                                .then(Commands.m_82129_("to", IntegerArgumentType.integer(0, N - 1))
                                        .executes(c -> transferCommand(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "from"),
                                                IntegerArgumentType.getInteger(c, "to"))))))
                .then(Commands.m_82127_("auto")
                        .then(Commands.m_82127_("on")
                                .executes(c -> autoCommand(c.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(c -> autoCommand(c.getSource(), false)))));
    }

    private static int autoCommand(CommandSourceStack source, boolean on) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (!setAuto(p, on)) {
            source.m_81352_(Component.m_237113_("Mark 85: no housing"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Mark 85: auto repair " + (on ? "on" : "off")), false);
        return 1;
    }

    private static int naniteCommand(CommandSourceStack source, int part, int pct) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        if (!qaSet(p, part, pct)) {
            source.m_81352_(Component.m_237113_("Mark 85: no housing"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Mark 85: " + NAMES[part] + " " + pct + " %"), false);
        return 1;
    }

    private static int transferCommand(CommandSourceStack source, int from, int to) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        boolean ok = transfer(p, from, to);
        if (!ok) {
            source.m_81352_(Component.m_237113_("Mark 85: " + lastResult));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Mark 85: " + lastResult), false);
        return 1;
    }
}
