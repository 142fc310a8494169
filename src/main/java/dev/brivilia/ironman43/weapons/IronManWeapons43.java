/*
 * Holds the shared timing, damage-type and strike-kind constants for the suit weapons, and answers
 * per-player questions: what the player is firing, which hands are busy, and which suit pieces are
 * formed. Queries that depend on side test the player's level: on the client they read a volatile
 * function wired in from elsewhere, whose default reports nothing, and on the server they read
 * WeaponsServer43 or MissilesServer43 state. Other device and suit classes are reached by
 * reflection. Each lookup runs once on first use and is cached, and an absent class or method
 * falls back to a pose check, false, zero or the suit check. Several queries bump public counters
 * or remember their last result.
 */
package dev.brivilia.ironman43.weapons;

import dev.brivilia.ironman43.IronMan43;

import java.lang.reflect.Method;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Shared weapons core: timing + tuning constants, the damage types, and the helpers
// the individual weapons rely on.
public final class IronManWeapons43 {

    // ANIMATION SPEEDS, in seconds.
    public static final float BLADE_FORM_S    = 0.6f;
    public static final float BLADE_RETRACT_S = 0.35f;

    public static final float ARRAY_FORM_S    = 0.8f;

    public static final float ARRAY_RETRACT_S = 0.6f;

    public static final float FAST_MELT_S     = 0.25f;

    // FORM + ATTACK TIMINGS, in ticks.
    public static final int BLADE_FORM_T = 12, ARRAY_FORM_T = 16;
    /**
     * Values in ticks, read by the weapon code that schedules each strike; COMBO_RESET and the
     * HOLD values are tick counts too.
     */
    public static final int CHARGE_T = 6, SLASH_T = 6, CROSS_T = 9, HEAVY_T = 14;
    public static final int COMBO_RESET = 22;
    public static final int HEAVY_HOLD_T = 8;

    // DAMAGE TYPES.
    public static final ResourceKey<DamageType> BLADE_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", "nano_blade"));
    public static final ResourceKey<DamageType> ARRAY_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", "repulsor_array"));
    public static final ResourceKey<DamageType> RAM_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", "nano_ram"));
    public static final ResourceKey<DamageType> MALLET_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", "nano_mallet"));

    // STRIKE ANIMATION KINDS.
    public static final int SLASH_RIGHT = 0, SLASH_LEFT = 1, SLASH_CROSS = 2, SLASH_HEAVY = 3;
    public static final int RAM_MAIN = 6, RAM_OFF = 7, RAM_BOTH = 8, RAM_UPPER = 9,
            RAM_HAMMER = 10, RAM_HEAVY = 11;
    public static final int RAM_T = 7, RAM_BIG_T = 10, RAM_HEAVY_T = 16;

    public static final int MALLET_SMASH = 12, MALLET_SLAM = 13;
    public static final int MALLET_T = 14, MALLET_SLAM_T = 22;
    public static final int MALLET_HOLD_T = 8;
    public static final int ANCHOR_HOLD_T = 8;
    public static final int RAM_ANCHOR = 30;
    public static final int ANCHOR_FULL_T = 24;
    public static final int ANCHOR_FORM_T = 6, ANCHOR_AFTER_T = 10;
    public static final int RAM_ANCHOR_T = 18;
    // KATAR.
    public static final int KATAR_STAB = 14, KATAR_SLASH = 15, KATAR_LUNGE = 16;
    public static final int KATAR_T = 6, KATAR_LUNGE_T = 16;
    public static final int KATAR_BACK = 18;
    /**
     * The katar range is 14 to 16 plus 18, so kind 17 is not a katar kind.
     */
    public static boolean katarKind(int kind) { return kind >= 14 && kind <= 16 || kind == KATAR_BACK; }
    public static int katarCombo(int combo) {                           // slash -> back -> stab
        // floorMod keeps the step in 0..2 even for a negative counter: combo 4 gives 1
        // (KATAR_BACK), and combo -1 gives 2 (KATAR_STAB).
        int c = Math.floorMod(combo, 3);
        return c == 0 ? KATAR_SLASH : c == 1 ? KATAR_BACK : KATAR_STAB;
    }
    public static boolean ramKind(int kind) {
        // Covers RAM_MAIN through RAM_HEAVY (6 to 11) and RAM_ANCHOR (30), which sits outside that
        // range.
        return kind >= 6 && kind <= 11 || kind == RAM_ANCHOR;
    }
    public static boolean malletKind(int kind) { return kind == MALLET_SMASH || kind == MALLET_SLAM; }
    public static boolean ramBig(int kind) { return kind == RAM_BOTH || kind == RAM_HAMMER; }

    // CLIENT-ONLY sources wired from the client layer; the defaults keep them inert.
    // Server paths never read them.
    public static volatile IntPredicate clientArray = id -> false;
    public static volatile Predicate<Player> clientPose = p -> false;
    public static volatile Predicate<Player> clientBody = p -> false;
    public static long fireKeyAsks, fireKeyTaken;
    public static boolean consumesFireKey(Player p) {
        // The counter is bumped before the null check, so null calls are counted as asks too.
        fireKeyAsks++;
        if (p == null) return false;
        // The array check reads the wired client source on one side and WeaponsServer43 on the
        // other; the cannon's own fire-key claim is ORed in on both.
        boolean taken = (p.m_9236_().f_46443_ ? clientArray.test(p.m_19879_()) : WeaponsServer43.arrayTakesFire(p)) || finTakesFire(p);
        if (taken) fireKeyTaken++;
        return taken;
    }
    public static volatile Predicate<Player> clientHand = p -> false;
    public static volatile ToIntFunction<Player> clientBusy = p -> 0;
    public static long repulsorAsks, repulsorBlocked;
    public static boolean blocksRepulsor(Player p) {
        repulsorAsks++;
        if (p == null) return false;
        // The call to consumesFireKey bumps fireKeyAsks as well, so each repulsor ask also counts
        // as a fire-key ask.
        boolean b = consumesFireKey(p) || unibeamPose(p);
        if (b) repulsorBlocked++;
        return b;
    }
    // Busy hands as a 2-bit mask, including hands held by the laser and cannon devices.
    public static long busyAsks; public static int lastBusy;
    public static int busyHands(Player p) {
        busyAsks++;
        if (p == null) return 0;
        int m = 0;
        // On the client the wired source gives the mask; a null source counts as no busy hands.
        if (p.m_9236_().m_5776_()) {
            ToIntFunction<Player> c = clientBusy;
            m = c == null ? 0 : c.applyAsInt(p);
        } else {
            m = WeaponsServer43.busyHands(p);
        }
        // Device hands are only queried when one hand is still free, which skips both reflective
        // calls once the mask is already 3. Example: server reports 1 (right) and the laser
        // reports 2, giving 3.
        if (m != 3) m |= otherHands(p, 0) | otherHands(p, 1);
        // Only the two low bits are kept, so a source returning larger values cannot set other
        // bits.
        lastBusy = m & 3;
        return m & 3;
    }
    // Which hands the laser and cannon devices occupy.
    public static int deviceHands(Player p) {
        return p == null ? 0 : (otherHands(p, 0) | otherHands(p, 1)) & 3;
    }

    public static long flightRefusals, flightMelts;
    public static boolean flying(Player p) {
        return p != null && p.m_150110_().f_35935_ && !p.m_5833_();
    }

    // Hands held by the laser (0) or the cannon (1). The getters are looked up
    // reflectively once and cached; a missing getter falls back to the pose check.
    private static Method[] handGetters;
    /**
     * Returns a 2-bit hand mask for device index 0 (laser) or 1 (cannon); any other index fails
     * the array access.
     */
    static int otherHands(Player p, int which) {
        Method[] m = handGetters;
        // A failed lookup is stored as a null slot, so a missing class is not searched for again
        // on later calls.
        if (m == null) {
            String[] names = {
                "dev.brivilia.ironman43.laser.IronManLaser43#activeHands",
                "dev.brivilia.ironman43.cannon.IronManCannon43#armsMask"};
            m = new Method[names.length];
            for (int i = 0; i < names.length; i++) {
                String[] cm = names[i].split("#");
                try { m[i] = Class.forName(cm[0]).getMethod(cm[1], Player.class); } catch (Throwable t) { m[i] = null; }
            }
            handGetters = m;
        }
        Method g = m[which];
        if (g != null) {
            // A getter that throws, or returns null (the Integer unboxing throws), drops through
            // to the pose fallback.
            try { return ((Integer) g.invoke(null, p)) & 3; } catch (Throwable ignored) {}
        }
        // The pose fallback cannot tell which hand is used, so a held pose counts as both hands
        // (3) and no pose as none.
        return (which == 0 ? laserPose(p) : cannonArms(p)) ? 3 : 0;
    }

    public static boolean arrayOut(Player p) {
        if (p == null) return false;
        return p.m_9236_().f_46443_ ? clientArray.test(p.m_19879_()) : WeaponsServer43.arrayTakesFire(p);
    }

    // DEVICE FIRE bits, combined into one mask by firing().
    public static final int FIRE_REPULSOR = 1, FIRE_ARRAY = 2, FIRE_MISSILES = 4,
            FIRE_CANNON = 8, FIRE_LASER = 16, FIRE_UNIBEAM = 32, FIRE_TITAN = 64;
    /** Titan activity check, wired from elsewhere; false by default. */
    public static volatile Predicate<Player> titanCheck = p -> false;
    public static boolean titanBusy(Player p) {
        Predicate<Player> c = titanCheck;
        return p != null && c != null && c.test(p);
    }
    /** Hands held by the laser and cannon devices. */
    public static int titanDevices(Player p) {
        return p == null ? 0 : (otherHands(p, 0) | otherHands(p, 1)) & 3;
    }

    public static volatile ToIntFunction<Player> clientFiring = p -> 0;
    public static int lastFiring;
    public static long firingSeen, firingRefusals;
    // Everything the player is currently firing, as FIRE_* bits, leaving out the bits in `except`.
    public static int firing(Player p, int except) {
        if (p == null) return 0;
        int m = 0;
        // Client side takes the whole mask from the wired source; server side builds it from the
        // barrage state and the missile launcher.
        if (p.m_9236_().m_5776_()) {
            ToIntFunction<Player> c = clientFiring;
            m |= c == null ? 0 : c.applyAsInt(p);
        } else {
            WeaponsServer43.St s = WeaponsServer43.STATES.get(p.m_20148_());
            if (s != null && s.barrage != 0) m |= FIRE_ARRAY;
            if (MissilesServer43.launching(p)) m |= FIRE_MISSILES;
        }
        // Excluded bits skip their reflective check entirely; the remaining checks run on both
        // sides.
        if ((except & FIRE_REPULSOR) == 0 && reflectFiring(p, 0)) m |= FIRE_REPULSOR;
        if ((except & FIRE_CANNON)   == 0 && reflectFiring(p, 1)) m |= FIRE_CANNON;
        if ((except & FIRE_LASER)     == 0 && laserPose(p)) m |= FIRE_LASER;
        if ((except & FIRE_UNIBEAM)   == 0 && unibeamPose(p)) m |= FIRE_UNIBEAM;
        if ((except & FIRE_TITAN)     == 0 && titanBusy(p)) m |= FIRE_TITAN;
        // Clears excluded bits that came from the client source or the server state. Example:
        // except = FIRE_MISSILES (4) while missiles launch sets bit 4 at first, and this line
        // removes it.
        m &= ~except;
        lastFiring = m;
        if (m != 0) firingSeen++;
        return m;
    }
    static boolean reflectFiring(Player p, int which) {
        Method[] m = fireGetters;
        if (m == null) {
            String[] names = {
                "dev.brivilia.ironman43.skill.Repulsor43#firing",
                "dev.brivilia.ironman43.cannon.IronManCannon43#firing"};
            m = new Method[names.length];
            for (int i = 0; i < names.length; i++) {
                String[] cm = names[i].split("#");
                try { m[i] = Class.forName(cm[0]).getMethod(cm[1], Player.class); } catch (Throwable t) { m[i] = null; }
            }
            fireGetters = m;
        }
        Method g = m[which]; if (g == null) return false;
        // Boolean.TRUE.equals maps a null or non-Boolean return to false, just as a throwing call
        // is.
        try { return Boolean.TRUE.equals(g.invoke(null, p)); } catch (Throwable ignored) { return false; }
    }
    private static Method[] fireGetters, poseGetters;
    /**
     * Index 0 is the laser pose, 1 the unibeam pose and 2 the cannon's busy arms, matching the
     * wrappers below.
     */
    static boolean otherPose(Player p, int which) {
        Method[] m = poseGetters;
        if (m == null) {
            String[] names = {
                "dev.brivilia.ironman43.laser.IronManLaser43#holdsSkillPose",
                "dev.brivilia.ironman43.unibeam.Unibeam43#holdsSkillPose",
                "dev.brivilia.ironman43.cannon.IronManCannon43#armsBusy"};
            m = new Method[names.length];
            for (int i = 0; i < names.length; i++) {
                String[] cm = names[i].split("#");
                try { m[i] = Class.forName(cm[0]).getMethod(cm[1], Player.class); } catch (Throwable t) { m[i] = null; }
            }
            poseGetters = m;
        }
        Method g = m[which]; if (g == null) return false;
        try { return Boolean.TRUE.equals(g.invoke(null, p)); } catch (Throwable ignored) { return false; }
    }
    static boolean laserPose(Player p)   { return otherPose(p, 0); }
    static boolean unibeamPose(Player p) { return otherPose(p, 1); }
    static boolean cannonArms(Player p)  { return otherPose(p, 2); }
    /** Whether a weapon pose is held: the client reads its wired source, the server its own state. */
    public static boolean holdsSkillPose(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientPose;
            return c != null && c.test(p);
        }
        return WeaponsServer43.holdsPose(p);
    }
    public static boolean ownsBody(Player p) {
        // Only the client side can report body ownership; on the server this is always false.
        return p != null && p.m_9236_().m_5776_() && clientBody != null && clientBody.test(p);
    }
    private static Method finFire, finHeavy;
    private static boolean finLooked;
    private static void finLookup() {
        if (finLooked) return;
        // The flag is set before the lookups, so a missing class or method leaves a null and is
        // never looked up again.
        finLooked = true;
        Class<?> c;
        try { c = Class.forName("dev.brivilia.ironman43.cannon.IronManCannon43"); }
        catch (Throwable t) { return; }
        try { finFire = c.getMethod("consumesFireKey", Player.class); }
        catch (Throwable t) { finFire = null; }
        try { finHeavy = c.getMethod("heavySelected", Player.class); }
        catch (Throwable t) { finHeavy = null; }
    }
    static boolean finTakesFire(Player p) {
        finLookup();
        Method m = finFire; if (m == null) return false;
        try { return Boolean.TRUE.equals(m.invoke(null, p)); } catch (Throwable t) { return false; }
    }
    public static boolean finSelected(Player p) {
        finLookup();
        Method m = finHeavy; if (m == null || p == null) return false;
        // The heavy selection only counts when the getter returns a value equal to "FIN"; null,
        // another value or an exception give false.
        try { return "FIN".equals(m.invoke(null, p)); } catch (Throwable t) { return false; }
    }

    // ZONE GATE: formed suit pieces and refusals, looked up reflectively;
    // an absent class leaves the rule inert.
    public static String lastZoneRefusal = "";
    private static Method piecesM, refuseM;
    private static boolean zonesLooked;
    public static long zoneRefusals, zoneMelts;

    /**
     * Synchronized, and the flag is set only after both lookups, so a concurrent caller cannot see
     * the flag with the methods not yet filled in.
     */
    private static synchronized void zonesLookup() {
        if (zonesLooked) return;
        try { piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43")
                .getMethod("formedPieces", LivingEntity.class); } catch (Throwable t) { piecesM = null; }
        try { refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                .getMethod("refuse", ServerPlayer.class, int.class, String.class, int.class); }
        catch (Throwable t) { refuseM = null; }
        zonesLooked = true;
    }
    /** Formed piece bits; -1 (all bits) when the parts engine is absent and the suit is on. */
    public static int pieces(LivingEntity e) {
        zonesLookup();
        // When the parts engine is missing or the call fails, a suited entity reports -1, every
        // bit set, so any need passes has(); an unsuited one reports 0.
        if (piecesM == null || e == null) return suited(e) ? -1 : 0;
        try { return (Integer) piecesM.invoke(null, e); }
        catch (Throwable t) { return suited(e) ? -1 : 0; }
    }
    /**
     * Every needed bit must be formed; need 0 always passes.
     */
    public static boolean has(LivingEntity e, int need) { return (pieces(e) & need) == need; }
    /** Auto mode state, looked up reflectively; 0 when absent. */
    private static Method autoStateM;
    private static boolean autoLooked;
    public static int autoState(LivingEntity e) {
        if (!autoLooked) {
            autoLooked = true;
            try { autoStateM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                    .getMethod("autoState", LivingEntity.class); }
            catch (Throwable t) { autoStateM = null; }
        }
        if (autoStateM == null || e == null) return 0;
        try { return (Integer) autoStateM.invoke(null, e); }
        catch (Throwable t) { return 0; }
    }

    // PIECE BITS and hand geometry; a left-handed player swaps main and off hand.
    public static final int P_CHEST = 0b0000_0010, P_R_HAND = 0b0000_1000,
            P_L_HAND = 0b0010_0000, P_BOOTS = 0b0010_1000 << 4;
    /**
     * A left main arm maps the main hand to P_L_HAND; every other arm value maps to P_R_HAND.
     */
    public static int mainHand(Player p) { return p.m_5737_() == HumanoidArm.LEFT ? P_L_HAND : P_R_HAND; }
    public static int offHand(Player p)  { return mainHand(p) == P_L_HAND ? P_R_HAND : P_L_HAND; }
    /** The hand a strike needs: mallet strikes always need the left hand, others the main hand. */
    public static int handNeed(Player p, boolean mallet) { return mallet ? P_L_HAND : mainHand(p); }
    /** Maps side bits (1 right, 2 left) onto hand piece bits. */
    public static int sideNeed(int sides) {
        // Example: sides 3 gives P_R_HAND | P_L_HAND; sides 0 gives 0, a need that always passes.
        return ((sides & 1) != 0 ? P_R_HAND : 0) | ((sides & 2) != 0 ? P_L_HAND : 0);
    }
    /** Intact hands, bit0 right / bit1 left. */
    public static int handsOk(LivingEntity e) {
        // Calls pieces twice, once per hand.
        return (has(e, P_R_HAND) ? 1 : 0) | (has(e, P_L_HAND) ? 2 : 0);
    }

    // Checks that all needed pieces are formed; otherwise records and reports the refusal.
    public static boolean zoneOk(ServerPlayer p, int need, String skill) {
        // pieces() runs zonesLookup, so refuseM below is already resolved. Example: need 0b1010
        // (chest and right hand) with pieces 0b0010 leaves missing 0b1000.
        int missing = need & ~pieces(p);
        if (missing == 0) return true;
        zoneRefusals++;
        lastZoneRefusal = skill;
        // The refusal report gets only the missing bits plus the full need; a missing or throwing
        // report method still returns false.
        if (refuseM != null) {
            try { refuseM.invoke(null, p, missing, skill, need); } catch (Throwable ignored) {}
        }
        return false;
    }

    // Alive, not spectating, and any piece formed (or suited when the parts engine is absent).
    public static boolean armed(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_5833_()) return false;
        zonesLookup();
        // Without the parts engine the suit check decides; with it, any formed piece arms the
        // entity.
        return piecesM == null ? suited(e) : pieces(e) != 0;
    }

    // Alive, not spectating, suit deployed and formed.
    public static boolean suited(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_5833_()) return false;
        if (!IronMan43.deployed(e)) return false;
        Method m = formedMethod();
        // Once deployed, a missing formed() getter, or one that throws, counts as suited.
        if (m == null) return true;
        try { return Boolean.TRUE.equals(m.invoke(null, e)); } catch (Throwable t) { return true; }
    }
    private static Method formed;
    private static boolean formedLooked;
    private static Method formedMethod() {
        if (!formedLooked) {
            formedLooked = true;
            try { formed = Class.forName("dev.brivilia.ironman43.NanoSuit43")
                    .getMethod("formed", LivingEntity.class); }
            catch (Throwable t) { formed = null; }
        }
        return formed;
    }

    // Smoothstep of the value clamped to [0,1].
    public static float smooth(float t) {
        t = t < 0f ? 0f : t > 1f ? 1f : t;
        // Example: t = 0.25 gives 0.0625 * 2.5 = 0.15625; t = 0.5 gives 0.5; inputs below 0 or
        // above 1 return 0 or 1.
        return t * t * (3f - 2f * t);
    }

    // Deterministic hash of (value, salt) -> [0,1), identical on server and client.
    public static float hash(long value, int salt) {
        // Uses only long arithmetic that wraps the same way on any JVM; salt is widened to long
        // before the multiply.
        long h = value * 0x9E3779B97F4A7C15L + salt * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        // Keeps the top 24 bits and divides by 2^24, so the result is at most 1 - 2^-24 and never
        // reaches 1.
        return (h >>> 40) / (float) (1 << 24);
    }

}
