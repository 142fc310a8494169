package dev.brivilia.ironman43.skill;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.shazam42.Shazam42;

import java.lang.reflect.Method;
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

/**
 * Shared state and predicates for all repulsor-class skills.
 *
 * The repulsor mode is kept in player persistent NBT: two-handed, or one hand (right or left).
 * Optional parts of the suit (nano parts, nano damage, weapons) are looked up by reflection once
 * and fall back to neutral answers when absent.
 *
 * Hand bit 0 is the right hand, bit 1 the left.
 */
public final class Repulsor43 {

    private Repulsor43() {}

    /** Player persistent NBT: boolean, true = two-handed mode. */
    public static final String MODE_KEY = "sr_irm43_rep_two";
    /** Player persistent NBT: boolean, true = the left palm fires in one-handed mode. */
    public static final String LEFT_KEY = "sr_irm43_rep_left";

    /** Damage type of repulsor hits. */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("brivilia", "repulsor"));


    /* ======================= hands / gauntlets ======================= */

    /** NanoSuit43.formed, resolved once; null when absent. */
    private static java.lang.reflect.Method formed; private static boolean formedLooked;
    /** The weapon manager's fire-key predicate, resolved once; null when absent. */
    private static java.lang.reflect.Method consumesFire; private static boolean consumesLooked;
    /** Times the weapon manager took the fire key. */
    public static long weaponsTookFire;

    /** Whether the weapon manager claims the fire key for this player. False when IronManWeapons43 or its predicate is absent, or on any failure. */
    public static boolean weaponsTakeFire(Player p) {
        // The flag is set before the lookup, so a failed lookup is not retried and the predicate
        // stays null.
        if (!consumesLooked) {
            consumesLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43");
                // prefer blocksRepulsor, fall back to consumesFireKey
                try { consumesFire = c.getMethod("blocksRepulsor", net.minecraft.world.entity.player.Player.class); }
                catch (NoSuchMethodException old) { consumesFire = c.getMethod("consumesFireKey", net.minecraft.world.entity.player.Player.class); }
            }
            catch (Throwable t) { consumesFire = null; }
        }
        if (consumesFire == null || p == null) return false;
        // weaponsTookFire counts only true answers; a null result counts as not taken.
        try { boolean taken = Boolean.TRUE.equals(consumesFire.invoke(null, p)); if (taken) weaponsTookFire++; return taken; }
        catch (Throwable t) { return false; }
    }

    /** Full suit formed, or a living, non-spectating entity with at least one gauntlet piece. */
    public static boolean armed(LivingEntity e) {
        // && binds tighter than ||, so a full suit alone is armed; a null entity fails both sides.
        return fullSuit(e) || e != null && e.m_6084_() && !e.m_5833_() && pieceHands(e) != 0;
    }

    /** NanoParts43.hands, resolved once; null when absent. */
    private static java.lang.reflect.Method handsMethod; private static boolean handsLooked;
    /** IronManWeapons43.busyHands, resolved once; null when absent. */
    private static java.lang.reflect.Method busyMethod; private static boolean busyLooked;

    /** Raw gauntlet bits from NanoParts43; 0 when unavailable. */
    static int pieceHands(LivingEntity e) {
        if (!handsLooked) {
            handsLooked = true;
            try { handsMethod = Class.forName("dev.brivilia.ironman43.NanoParts43").getMethod("hands", LivingEntity.class); }
            catch (Throwable t) { handsMethod = null; }
        }
        if (handsMethod == null || e == null) return 0;
        // The cast unboxes the result before & 3 keeps the two hand bits, e.g. 7 gives 3. Any
        // failure reads as no gauntlets.
        try { return (int) handsMethod.invoke(null, e) & 3; } catch (Throwable t) { return 0; }
    }

    /** Usable palms: gauntlets present and not busy. */
    public static int hands(LivingEntity e) {
        // E.g. gauntlets 3 with the right hand busy (1) leaves 2, the left palm only.
        return gauntlets(e) & ~busyHands(e);
    }

    /** Gauntlet bits; a full suit counts both hands when NanoParts43 is absent. */
    public static int gauntlets(LivingEntity e) {
        int h = pieceHands(e);
        // pieceHands must run first because it performs the lookup that sets handsMethod. When
        // NanoParts43 is present and reports 0, a full suit still has no gauntlets.
        if (fullSuit(e) && handsMethod == null) return 3;
        return (h & 1) << 0 | (h >> 1 & 1) << 1;
    }

    /** Client-side shield hand (0/1), -1 for none. */
    public static volatile ToIntFunction<Player> clientShield = p -> -1;
    /** Last computed busy mask, for instrumentation. */
    public static int lastBusy;
    /** Number of busy-hand queries, for instrumentation. */
    public static long busyAsks;
    /** Client-side shield side (0/1), -1 when unknown. */
    public static volatile ToIntFunction<Player> clientShieldSide;

    /** Hands busy with a weapon or holding the shield. */
    public static int busyHands(LivingEntity e) {
        // Non-players never have busy hands and are not counted in busyAsks.
        if (!(e instanceof Player p)) return 0;
        busyAsks++;
        int m = 0;
        if (!busyLooked) {
            busyLooked = true;
            try { busyMethod = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43").getMethod("busyHands", Player.class); }
            catch (Throwable t) { busyMethod = null; }
        }
        if (busyMethod != null) {
            // A failed weapon query leaves the weapon mask at 0; the shield is still added.
            try { m = (int) busyMethod.invoke(null, p) & 3; } catch (Throwable ignored) {}
        }
        int shield;
        if (p.m_9236_().m_5776_()) {
            ToIntFunction<Player> c = clientShield;
            shield = c == null ? -1 : c.applyAsInt(p);
        } else {
            shield = ShieldServer43.up(p) ? shieldHand(p) : -1;
        }
        // Shield hand 1 adds 2 to the mask, making the left palm busy; -1 adds nothing.
        if (shield >= 0) m |= 1 << shield;
        lastBusy = m;
        return m;
    }

    /** Side the shield is held on. */
    public static int shieldHand(Player p) {
        if (p.m_9236_().m_5776_()) {
            // clientShieldSide has no default, so until it is set the off arm is used.
            ToIntFunction<Player> c = clientShieldSide; int s = c == null ? -1 : c.applyAsInt(p);
            // unknown falls back to the off arm
            return s >= 0 ? s : offArm(p);
        }
        // server side when known, else derived from the mode
        int s = ShieldServer43.side(p);
        // The recorded server side wins; the mode decides only when it is negative.
        return s >= 0 ? s : shieldSideFor(twoHands(p), leftHand(p), p);
    }

    /** Shield side by mode: the off arm in two-handed mode, else the hand that does not fire. */
    public static int shieldSideFor(boolean two, boolean left, Player p) {
        // One-handed right fire (left false) puts the shield on index 1, left fire on index 0.
        return two ? offArm(p) : left ? 0 : 1;
    }

    static int offArm(Player p) {
        return p.m_5737_() == HumanoidArm.LEFT ? 0 : 1;
    }

    /** Client-side firing state. */
    public static volatile Predicate<Player> clientFiring = p -> false;
    private static java.lang.reflect.Method anyFiringMethod; private static boolean anyFiringLooked;
    public static long firingRefusals;
    private static java.lang.reflect.Method needMethod; private static boolean needLooked;
    /** Nano part indices of the arms and the arm zone mask passed to NanoDamage43.need. */
    static final int PART_R_ARM = 2;
    static final int PART_L_ARM = 3;
    static final int ARMS = 12;
    /** Number of successful NanoDamage43.need calls. */
    public static long autoCalls;
    /** Piece bits of the right and left hands. */
    public static final int P_R_HAND = 8;
    public static final int P_L_HAND = 32;
    private static java.lang.reflect.Method piecesMethod;
    private static java.lang.reflect.Method refuseMethod;
    private static boolean zonesLooked;
    public static long zoneRefusals;

    /**
     * A null client predicate means not firing.
     */
    public static boolean firing(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientFiring;
            return c != null && c.test(p);
        }
        return RepulsorServer43.firing(p);
    }

    /** Whether any weapon or the repulsor is firing. */
    public static boolean anyFiring(Player p) {
        if (p == null) return false;
        if (!anyFiringLooked) {
            anyFiringLooked = true;
            try { anyFiringMethod = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43").getMethod("firing", Player.class, int.class); }
            catch (Throwable t) { anyFiringMethod = null; }
        }
        if (anyFiringMethod != null) {
            // The weapon manager's answer replaces the repulsor check; firing(p) decides only when
            // it is absent or fails.
            try { return (int) anyFiringMethod.invoke(null, p, 0) != 0; } catch (Throwable ignored) {}
        }
        return firing(p);
    }

    public static boolean allHandsBusy(LivingEntity e) {
        int g = gauntlets(e);
        // g != 0 keeps a player without gauntlets from counting as all busy; e.g. g 3 with busy 1
        // is false, g 1 with busy 1 is true.
        return g != 0 && (g & ~busyHands(e)) == 0;
    }

    /** The requested hand if usable, else the other one, else -1. */
    public static int fireHand(LivingEntity e, int hand) {
        int h = hands(e);
        // Expects hand 0 or 1; when its bit is clear, the hand from RepulsorMath43.other is tried.
        if ((h >> hand & 1) != 0) return hand;
        int o = RepulsorMath43.other(hand);
        return (h >> o & 1) != 0 ? o : -1;
    }

    public static boolean bothHands(LivingEntity e) {
        // Both palms must be usable, not merely present.
        return hands(e) == 3;
    }

    /** Asks NanoDamage43 for the arm of each wanted hand; true on the first that answers true. */
    public static boolean needHands(ServerPlayer p, int wanted) {
        if (!needLooked) {
            needLooked = true;
            try { needMethod = Class.forName("dev.brivilia.ironman43.NanoDamage43").getMethod("need", ServerPlayer.class, int.class, int.class); }
            catch (Throwable t) { needMethod = null; }
        }
        if (needMethod == null || p == null) return false;
        try {
            // The right arm is asked before the left, and the loop stops at the first true. Any
            // failure returns false.
            for (int hand = 0; hand <= 1; hand++) {
                if ((wanted >> hand & 1) != 0
                        && Boolean.TRUE.equals(needMethod.invoke(null, p, hand == 0 ? PART_R_ARM : PART_L_ARM, ARMS))) {
                    autoCalls++;
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Skill of the last zone refusal. */
    public static String lastZoneRefusal = "";
    private static java.lang.reflect.Method autoStateMethod; private static boolean autoLooked;

    /**
     * Both methods are resolved together, once, under one flag.
     */
    private static void zonesLookup() {
        if (zonesLooked) return;
        zonesLooked = true;
        try { piecesMethod = Class.forName("dev.brivilia.ironman43.NanoParts43").getMethod("formedPieces", LivingEntity.class); }
        catch (Throwable t) { piecesMethod = null; }
        try { refuseMethod = Class.forName("dev.brivilia.ironman43.NanoDamage43").getMethod("refuse", ServerPlayer.class, int.class, String.class, int.class); }
        catch (Throwable t) { refuseMethod = null; }
    }

    /** Formed piece bits; without NanoParts43 a full suit counts as all pieces. */
    public static int pieces(LivingEntity e) {
        zonesLookup();
        if (piecesMethod != null && e != null) {
            // A failed call reads as no pieces, stricter than an absent NanoParts43.
            try { return (Integer) piecesMethod.invoke(null, e); } catch (Throwable t) { return 0; }
        }
        // -1 sets every bit, so refuse finds nothing missing for a full suit.
        return fullSuit(e) ? -1 : 0;
    }

    /** A living player wearing some pieces without the full suit or a Shazam transformation. */
    public static boolean wearer(LivingEntity e) {
        if (e instanceof Player p && (p.m_6084_() && !p.m_5833_())) {
            try {
                // If either check throws, the player is judged by pieces alone.
                if (SuitPieces.full(p) || Shazam42.isTransformed(p)) return false;
            } catch (Throwable ignored) {}
            return pieces(p) != 0;
        }
        return false;
    }

    /** Hand bits to piece bits. */
    public static int handPieces(int hands) {
        // E.g. both hands (3) give 8 | 32 = 40.
        return ((hands >> 0 & 1) != 0 ? P_R_HAND : 0) | ((hands >> 1 & 1) != 0 ? P_L_HAND : 0);
    }

    /** Off-arm index: 0 right, 1 left. */
    public static int offHand(Player p) {
        return offArm(p);
    }

    public static boolean shieldReady(Player p) {
        // Only presence of the shield-side gauntlet is tested, not whether it is busy; e.g.
        // gauntlets 1 with shield hand 1 is false.
        return p != null && p.m_6084_() && !p.m_5833_() && (gauntlets(p) >> shieldHand(p) & 1) != 0;
    }

    /** Reports the pieces a skill needs but the player lacks. */
    public static void refuse(ServerPlayer p, int need, String skill) {
        // pieces() also runs zonesLookup, which resolves refuseMethod used below. E.g. need 40
        // with pieces 8 leaves 32 missing.
        int missing = need & ~pieces(p);
        if (missing == 0) return;
        // The refusal is recorded even when NanoDamage43 is absent.
        zoneRefusals++;
        lastZoneRefusal = skill;
        if (refuseMethod != null) {
            try { refuseMethod.invoke(null, p, missing, skill, need); } catch (Throwable ignored) {}
        }
    }

    public static int autoState(LivingEntity e) {
        if (!autoLooked) {
            autoLooked = true;
            try { autoStateMethod = Class.forName("dev.brivilia.ironman43.NanoDamage43").getMethod("autoState", LivingEntity.class); }
            catch (Throwable t) { autoStateMethod = null; }
        }
        if (autoStateMethod != null && e != null) {
            try { return (Integer) autoStateMethod.invoke(null, e); } catch (Throwable t) { return 0; }
        }
        return 0;
    }

    /** Suit deployed and, when NanoSuit43 is present, formed. */
    public static boolean fullSuit(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_5833_() || !IronMan43.deployed(e)) return false;
        Method m = formedMethod();
        // Without NanoSuit43 a deployed suit counts as formed, and a failed call does too, unlike
        // the other lookups, which fall back to false or 0.
        if (m == null) return true;
        try { return Boolean.TRUE.equals(m.invoke(null, e)); } catch (Throwable t) { return true; }
    }

    private static Method formedMethod() {
        if (!formedLooked) {
            formedLooked = true;
            try { formed = Class.forName("dev.brivilia.ironman43.NanoSuit43").getMethod("formed", LivingEntity.class); }
            catch (Throwable t) { formed = null; }
        }
        return formed;
    }

    public static final int MODE_TWO = 0, MODE_RIGHT = 1, MODE_LEFT = 2;

    public static boolean twoHands(Player p) {
        return p.getPersistentData().m_128471_(MODE_KEY);
    }

    public static void setTwoHands(Player p, boolean two) {
        p.getPersistentData().m_128379_(MODE_KEY, two);
    }

    /** Whether the left palm fires in one-handed mode. */
    public static boolean leftHand(Player p) {
        return p.getPersistentData().m_128471_(LEFT_KEY);
    }

    public static void setLeftHand(Player p, boolean left) {
        p.getPersistentData().m_128379_(LEFT_KEY, left);
    }

    public static int mode(boolean two, boolean left) {
        return two ? MODE_TWO : left ? MODE_LEFT : MODE_RIGHT;
    }

    /** Firing hand index in one-handed mode: 0 right, 1 left. */
    public static int soloHand(boolean left) {
        return left ? 1 : 0;
    }
}
