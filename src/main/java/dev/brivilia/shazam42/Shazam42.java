package dev.brivilia.shazam42;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Shazam transformation: detects the complete four-piece set, tracks the
 * transformation as a progress value, and reports the power state that
 * effects read.
 *
 * Every timed action here is a recorded tick stamp plus parameters that
 * readers sample against the world clock.
 */
public final class Shazam42 {

    private Shazam42() {}

    public static final String MOD = "brivilia";

    public static final ResourceLocation HEAD_ID = new ResourceLocation(MOD, "shazam_suit_head");
    public static final ResourceLocation CHEST_ID = new ResourceLocation(MOD, "shazam_suit");
    public static final ResourceLocation LEGS_ID = new ResourceLocation(MOD, "shazam_suit_legs");
    public static final ResourceLocation BOOTS_ID = new ResourceLocation(MOD, "shazam_suit_boots");

    /** Tick of the lightning hit in a forward strike. */
    public static final int HIT_TICK = 12;
    /** Length of the body switchover ramp after the hit. */
    public static final int MAT_TICKS = 10;
    /** Forward-strike action length. */
    public static final int STRIKE_TICKS = 40;
    /** Length of the glow fall-off after the switchover. */
    public static final int GLOW_TICKS = 60;

    /** Tick of the hit in a backward (revert) strike. */
    public static final int REVERT_HIT_TICK = 23;

    /**
     * Any dir that is not negative counts as forward, including 0.
     */
    public static int hitTick(int dir) {
        return dir < 0 ? REVERT_HIT_TICK : HIT_TICK;
    }

    /** Strike length, stretched by how much later the hit lands. */
    public static int strikeTicks(int dir) {
        // Forward gives 40 ticks; a revert gives 40 + 23 - 12 = 51, so the span after the hit
        // stays 28 ticks.
        return STRIKE_TICKS + hitTick(dir) - HIT_TICK;
    }
    /** The hood's ease length in ticks. */
    public static final int HOOD_TICKS = 8;

    // Hand carriers.
    public static final int KIND_NONE = 0;
    public static final int KIND_PUNCH = 1;
    public static final int KIND_BLAST = 2;
    public static final int KIND_JAB = 3;
    public static final int KIND_CLAP = 4;
    public static final int KIND_SHOT = 5;

    /** Server and client each keep their own states. */
    private static final Map<UUID, St> SERVER = new HashMap<>();
    /**
     * state() looks up m_20148_ in SERVER or m_19879_ in CLIENT, chosen by the level's f_46443_.
     * It never creates entries; only server() and client() do.
     */
    private static final Map<Integer, St> CLIENT = new HashMap<>();

    /** Piece resolution cached by the item object. */
    private static final Map<Item, Integer> PIECES = new IdentityHashMap<>();

    /** Call counter for the state API. */
    public static long apiCalls;
    /** Call counter for the set check. */
    public static long setChecks;

    public static final class St {
        public boolean transformed;
        public boolean hood = true;
        /** The hood toggle's stamp. */
        public long hoodAt = Long.MIN_VALUE;

        /** The strike stamp; dir +1 forward, -1 backward. */
        public long strikeAt = Long.MIN_VALUE;
        public int strikeDir;

        public boolean firing;
        /** The charge being held and its start stamp. */
        public int chargeKind;
        public long chargeAt = Long.MIN_VALUE;
        /** The last release: kind, stamp, power and hand. */
        public int releaseKind;
        public long releaseAt = Long.MIN_VALUE;
        public float releasePower;
        public int releaseHand;
        public boolean lifting;
        public long summonAt = Long.MIN_VALUE;
        public boolean ulting;
        public boolean running;

        /** Network id of the held entity, -1 when none. */
        public int heldId = -1;

        public boolean rBolts;

        public boolean flying;
        public long activeAt = Long.MIN_VALUE;
    }

    public static St state(Entity e) {
        if (e instanceof Player p) {
            Level level = p.m_9236_();
            if (level == null) return null;
            // Also null when no state has been created yet.
            return level.f_46443_ ? CLIENT.get(p.m_19879_()) : SERVER.get(p.m_20148_());
        }
        return null;
    }

    public static St server(Player p) {
        return SERVER.computeIfAbsent(p.m_20148_(), u -> new St());
    }

    public static St client(int id) {
        return CLIENT.computeIfAbsent(id, k -> new St());
    }

    public static void forgetServer(UUID uuid) {
        SERVER.remove(uuid);
    }

    public static void forgetClient(int id) {
        CLIENT.remove(id);
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    public static void clearServer() {
        SERVER.clear();
    }

    /**
     * This is the live map, not a copy, so changes through it reach every reader.
     */
    public static Map<Integer, St> clientStates() {
        return CLIENT;
    }

    /** World tick, plus the partial tick on the client only. */
    static double now(Entity e, float partial) {
        Level level = e.m_9236_();
        // Partial is clamped to 0..1 and dropped on the server, so server readings stay on whole
        // ticks.
        return level == null ? 0.0 : level.m_46467_() + (level.f_46443_ ? clamp01(partial) : 0.0);
    }

    /** True when all four slots hold the matching suit pieces. */
    public static boolean isShazamSet(LivingEntity e) {
        // Counted even for a null entity.
        setChecks++;
        if (e == null) return false;
        // Stops at the first slot that does not match.
        return piece(e.m_6844_(EquipmentSlot.HEAD)) == 1
                && piece(e.m_6844_(EquipmentSlot.CHEST)) == 2
                && piece(e.m_6844_(EquipmentSlot.LEGS)) == 3
                && piece(e.m_6844_(EquipmentSlot.FEET)) == 4;
    }

    /**
     * QA stand-ins: when the system property is set, stacks carrying the NBT
     * int resolve as that piece.
     */
    static final boolean QA_STAND_INS = "true".equals(System.getProperty("qa37.full"));

    /** 1 head, 2 chest, 3 legs, 4 boots, 0 anything else. */
    public static int piece(ItemStack stack) {
        // QA_STAND_INS is read once at class load, so setting the property later has no effect.
        if (stack == null || stack.m_41619_()) return 0;
        if (QA_STAND_INS && stack.m_41782_() && stack.m_41783_().m_128441_("Shazam42Qa"))
            return stack.m_41783_().m_128451_("Shazam42Qa");
        Item item = stack.m_41720_();
        Integer cached = PIECES.get(item);
        if (cached != null) return cached;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        int v = 0;
        if (HEAD_ID.equals(id)) v = 1;
        else if (CHEST_ID.equals(id)) v = 2;
        else if (LEGS_ID.equals(id)) v = 3;
        else if (BOOTS_ID.equals(id)) v = 4;
        // Only items with a registry id are cached.
        if (id != null) PIECES.put(item, v);
        return v;
    }

    public static boolean isShazamPiece(ItemStack stack) {
        return piece(stack) != 0;
    }

    /** Safe on any entity; non-players have no state and read false. */
    public static boolean isTransformed(Entity e) {
        apiCalls++;
        St s = state(e);
        return s != null && s.transformed;
    }

    /** Transformed and not in the finale. */
    public static boolean windFlight(Entity e) {
        St s = state(e);
        return s != null && s.transformed && !s.ulting;
    }

    /** True while the stamped strike is still running. */
    public static boolean striking(Entity e) {
        St s = state(e);
        if (s == null || s.strikeAt == Long.MIN_VALUE) return false;
        double t = now(e, 0f) - s.strikeAt;
        // Partial 0 keeps this on whole ticks even on the client.
        return t >= 0 && t < strikeTicks(s.strikeDir);
    }

    /** Ticks since the strike stamp while the strike or its 60-tick tail
     *  runs; -1 otherwise. */
    public static float strikeTime(Entity e, float partial) {
        St s = state(e);
        if (s == null || s.strikeAt == Long.MIN_VALUE) return -1f;
        double t = now(e, partial) - s.strikeAt;
        // Live below 100 ticks for a forward strike and below 111 for a revert.
        return (t >= 0 && t < strikeTicks(s.strikeDir) + 60) ? (float) t : -1f;
    }

    /** Direction of the stamped strike; 0 without a state. */
    public static int strikeDirection(Entity e) {
        St s = state(e);
        return s == null ? 0 : s.strikeDir;
    }

    /**
     * Transformation progress 0..1. During a strike it eases over
     * {@link #MAT_TICKS} from the hit tick (reversed for a revert); otherwise
     * it follows the transformed flag.
     */
    public static float transformProgress(Entity e, float partial) {
        apiCalls++;
        if (e == null) return 0f;
        // Non-players get 1 here, while isTransformed gives them false.
        if (!(e instanceof Player)) return 1f; // non-players read as transformed
        St s = state(e);
        if (s == null) return 0f;
        // strikeDir 0 skips the ramp and falls back to the flag.
        if (s.strikeAt != Long.MIN_VALUE && s.strikeDir != 0) {
            double t = now(e, partial) - s.strikeAt;
            if (t >= 0 && t < strikeTicks(s.strikeDir)) {
                // Forward at t = 17: (17 - 12) / 10 = 0.5, and smooth gives 0.5. Before tick 12 it
                // clamps to 0, and after 22 to 1. A revert ramps down between ticks 23 and 33.
                float k = smooth((float) ((t - hitTick(s.strikeDir)) / (double) MAT_TICKS));
                return s.strikeDir > 0 ? k : 1f - k;
            }
        }
        return s.transformed ? 1f : 0f;
    }

    /** The hood flag; true when there is no state. */
    public static boolean hoodUp(Entity e) {
        apiCalls++;
        St s = state(e);
        return s == null || s.hood;
    }

    /**
     * Hood ramp: follows {@link #hoodUp}, eased over {@link #HOOD_TICKS}
     * after a toggle. Players without a state read 1.
     */
    public static float hoodProgress(Entity e, float partial) {
        apiCalls++;
        St s = state(e);
        if (s == null) return 1f;
        float k = 1f;
        if (s.hoodAt != Long.MIN_VALUE) {
            double t = now(e, partial) - s.hoodAt;
            // Right after a toggle k is 0, so a raised hood climbs from 0 and a lowered one falls
            // from 1; t = 4 gives 0.5.
            if (t >= 0 && t < HOOD_TICKS) k = smooth((float) (t / (double) HOOD_TICKS));
        }
        return s.hood ? k : 1f - k;
    }

    /** Held-charge progress, by the blast or punch curve. */
    public static float charge(Entity e, float partial) {
        St s = state(e);
        if (s == null || s.chargeAt == Long.MIN_VALUE || s.chargeKind == KIND_NONE)
            return 0f;
        float held = (float) (now(e, partial) - s.chargeAt);
        // Every kind other than blast uses the punch curve.
        return s.chargeKind == KIND_BLAST
                ? Shazam42Math.blastProgress(held) : Shazam42Math.punchProgress(held);
    }

    /** The active charge's kind, KIND_NONE when idle. */
    public static int chargeKind(Entity e) {
        St s = state(e);
        return s != null && s.chargeAt != Long.MIN_VALUE ? s.chargeKind : KIND_NONE;
    }

    /**
     * Ticks since the last release of {@code kind} (any kind for KIND_NONE)
     * while inside {@code window}; -1 otherwise.
     */
    public static float releaseAge(Entity e, int kind, float partial, float window) {
        St s = state(e);
        if (s == null || s.releaseAt == Long.MIN_VALUE
                || (kind != KIND_NONE && s.releaseKind != kind)) return -1f;
        float t = (float) (now(e, partial) - s.releaseAt);
        // Both ends are inclusive; the stamp tick itself reads 0.
        return t >= 0 && t <= window ? t : -1f;
    }

    /** The power bar's level for a player, 0..1. */
    public static float powerLevel(Entity e, float partial) {
        apiCalls++;
        St s = state(e);
        if (s == null) return 0f;
        float body = transformProgress(e, partial);
        // A fully transformed body idles at 0.15.
        float level = 0.15f * body; // idle glow, scaled with the body
        double now = now(e, partial);
        // Strike: rise to the hit, hold 6 ticks, then fall over 30 ticks.
        if (s.strikeAt != Long.MIN_VALUE) {
            double t = now - s.strikeAt;
            int hit = hitTick(s.strikeDir);
            // Forward: rises over ticks 0 to 12, holds to 18, and falls to 0 at 48; the window
            // closes at 60.
            if (t >= 0 && t < strikeTicks(s.strikeDir) + 20) {
                float rise = smooth((float) (t / (double) hit));
                float fall = t > hit + 6
                        ? 1f - smooth((float) ((t - hit - 6) / 30.0)) : 1f;
                level = Math.max(level, rise * fall);
            }
        }
        // With no body showing, only the strike and idle terms count; the sources below are
        // skipped.
        if (body <= 0f) return clamp01(level);
        // This forces full power; every later step only raises the level through max, so nothing
        // lowers it.
        if (s.firing || s.lifting || s.ulting) level = 1f;
        // A held charge ramps as it fills.
        if (s.chargeAt != Long.MIN_VALUE && s.chargeKind != KIND_NONE)
            level = Math.max(level, 0.45f + 0.55f * charge(e, partial));
        // A release decays from full over 30 ticks.
        if (s.releaseAt != Long.MIN_VALUE) {
            double t = now - s.releaseAt;
            if (t >= 0 && t < 30) level = Math.max(level, (float) (1.0 - t / 30.0));
        }
        // The summon: full for 40 ticks.
        if (s.summonAt != Long.MIN_VALUE) {
            double t = now - s.summonAt;
            if (t >= 0 && t < 40) level = 1f;
        }
        if (s.activeAt != Long.MIN_VALUE) {
            double t = now - s.activeAt;
            if (t >= 0 && t < 12) level = Math.max(level, (float) (1.0 - t / 12.0));
        }
        return clamp01(level);
    }

    /**
     * Per-hand glow, 0..1: lit by charging, firing and the finale; a release
     * flares the releasing hand (both for a blast), decaying over 10 ticks.
     */
    public static float handCharge(Entity e, int hand, float partial) {
        apiCalls++;
        St s = state(e);
        // Hands stay dark until the body has begun switching over.
        if (s == null || transformProgress(e, partial) <= 0f) return 0f;
        float v = 0f;
        // A held charge ramps as it fills.
        if (s.chargeAt != Long.MIN_VALUE && s.chargeKind != KIND_NONE) {
            float c = charge(e, partial);
            v = 0.2f + 0.8f * c;
        }
        if (s.firing) v = Math.max(v, 0.75f);
        if (s.ulting) v = Math.max(v, 0.85f);
        // Release flare decaying over 10 ticks.
        if (s.releaseAt != Long.MIN_VALUE) {
            double t = now(e, partial) - s.releaseAt;
            if (t >= 0 && t < 10) {
                // A blast flares both hands; other kinds flare only the releasing hand.
                boolean both = s.releaseKind == KIND_BLAST;
                if (both || s.releaseHand == hand)
                    v = Math.max(v, Math.max(0.35f, s.releasePower)
                            * (float) (1.0 - t / 10.0));
            }
        }
        // The summon holds the hands at 0.6 for 40 ticks.
        if (s.summonAt != Long.MIN_VALUE) {
            double t = now(e, partial) - s.summonAt;
            if (t >= 0 && t < 40) v = Math.max(v, 0.6f);
        }
        return clamp01(v);
    }

    /**
     * Glow after a forward strike: rises over {@link #MAT_TICKS} up to the end
     * of the switchover, then falls over {@link #GLOW_TICKS}.
     */
    public static float transformGlow(Entity e, float partial) {
        apiCalls++;
        St s = state(e);
        if (s == null || s.strikeAt == Long.MIN_VALUE || s.strikeDir <= 0) return 0f;
        // t is measured from the end of the switchover, strike tick 22. The glow is 0 at tick 12,
        // peaks at 22 and is 0 again at 82. Only forward strikes reach this line, so the fixed
        // HIT_TICK applies.
        double t = now(e, partial) - (s.strikeAt + HIT_TICK + MAT_TICKS);
        if (t < -MAT_TICKS || t > GLOW_TICKS) return 0f;
        if (t < 0) return smooth((float) ((t + MAT_TICKS) / (double) MAT_TICKS));
        return 1f - smooth((float) (t / (double) GLOW_TICKS));
    }

    public static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * Smoothstep 3v² - 2v³ on the clamped input: 0.25 gives 0.15625, and 0.5 gives 0.5.
     */
    public static float smooth(float v) { v = clamp01(v); return v * v * (3f - 2f * v); }
}
