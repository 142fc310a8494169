package dev.brivilia.ironman43.weapons;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

/**
 * Reflective lookups into the OPTIONAL Repulsor module, so Weapons compiles and runs even
 * when the shield module is absent. Each accessor probes lazily, caches the lookup and
 * returns a constant fallback when the module or the call is unavailable.
 */
public final class ShieldBridge43 {

    private ShieldBridge43() {}

    // ------------------------------------------------------ server gate

    private static Method serverUp; private static boolean serverLooked;

    /**
     * Server truth for "shield on this body right now": ShieldServer43.up(player).
     * FALSE when Repulsor is absent, so there is no compile-time dependency.
     */
    public static long shieldServerChecks;

    /**
     * The lookup runs once. A failed lookup is cached as null, so later calls return false without
     * probing again.
     */
    public static boolean serverUp(Player player) {
        if (!serverLooked) {
            serverLooked = true;
            try {
                serverUp = Class.forName("dev.brivilia.ironman43.skill.ShieldServer43")
                        .getMethod("up", Player.class);
            } catch (Throwable t) { serverUp = null; }
        }
        if (serverUp == null || player == null) return false;
        try {
            // Comparing against Boolean.TRUE turns a null or non-Boolean result into false.
            boolean up = Boolean.TRUE.equals(serverUp.invoke(null, player));
            // Counts only the calls that reported the shield up, not every check.
            if (up) shieldServerChecks++;
            return up;
        } catch (Throwable t) { return false; }
    }

    // ------------------------------------------------------ client shield + arm lift

    private static Method visGet, visArm, visTime; private static boolean clientLooked;
    public static long shieldArmFrames;

    /** The arm-lift AMOUNT (0..1) a body arms with the shield this frame, 0 when not armed or
     *  Repulsor is absent. Read from Repulsor's {@code shieldArm(time)}; cached host lookups. */
    public static float clientArm(Player player, float partial) {
        // The probe runs once. Any failed lookup nulls visGet, and only visGet gates the call
        // below, so a partly resolved set of methods is never invoked.
        if (!clientLooked) {
            clientLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorVis43");
                visGet = c.getMethod("get", int.class);
                visArm = c.getMethod("shieldArm", double.class);
                visTime = c.getMethod("time", float.class);
            } catch (Throwable t) { visGet = null; }
        }
        if (visGet == null || player == null) return 0f;
        try {
            // The host's get is keyed by the int the player returns here. A null result means no
            // shield state, so the arm lift is 0.
            Object v = visGet.invoke(null, player.m_19879_());
            if (v == null) return 0f;
            // The host converts the partial tick to its own time value, which shieldArm then
            // takes. A wrong return type throws and is caught as 0.
            double time = (Double) visTime.invoke(null, partial);
            float a = (Float) visArm.invoke(v, time);
            // Counts frames where the raw value is positive, before clamping.
            if (a > 0f) shieldArmFrames++;
            // Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
            return Math.max(0f, Math.min(1f, a));
        } catch (Throwable t) { return 0f; }
    }

    // ------------------------------------------------------ mode (blades / ram / katar / mallet)

    private static Method shieldHandM; private static boolean shieldHandLooked;

    /** The hand the shield occupies ON THIS BODY: 1 = RIGHT, 0 = LEFT, as reported by
     *  Repulsor. Falls back to the vanilla left-handedness, then RIGHT, when Repulsor is
     *  absent or the call fails. */
    public static int shieldHand(Player player) {
        if (!shieldHandLooked) {
            shieldHandLooked = true;
            try {
                Class<?> c = Class.forName("dev.brivilia.ironman43.skill.Repulsor43");
                shieldHandM = c.getMethod("shieldHand", Player.class);
            } catch (Throwable t) { shieldHandM = null; }
        }
        if (shieldHandM != null && player != null) {
            // Masking folds any int into 0 or 1, so -1 becomes 1 and 2 becomes 0.
            try { return ((Integer) shieldHandM.invoke(null, player)) & 0x1; }
            catch (Throwable t) { /* fall through */ }
        }
        // Repulsor absent: vanilla handedness, RIGHT default.
        return (player != null && player.m_5737_() == HumanoidArm.LEFT) ? 0 : 1;
    }

    /** Weapon mode codes the hand panels draw from. */
    public static final int W_BLADES = 0, W_RAMS = 1, W_KATAR = 2, W_MALLET = 3;

    /** Hand-SIDES mask for ANY weapon mode. {@code kind} is one of W_BLADES/RAMS/KATAR/MALLET.
     *  Two-hand mode with the config flag and no shield hand (shieldHand = -1) gives both
     *  hands (3); every other case is the single bit of {@link #weaponLead}. */
    public static int weaponSides(int kind, boolean twoMode, boolean leftMode, int shieldHand, int holdHand,
                                  boolean rightmostRams) {
        // Both bits are set only with the rightmostRams flag, two-hand mode and no reserved hand,
        // whatever the kind.
        if (rightmostRams && twoMode && shieldHand < 0) return 3;       // both hands
        int hand = weaponLead(kind, twoMode, leftMode, shieldHand, holdHand);
        // Hand 0 gives mask 1 and hand 1 gives mask 2.
        return 1 << hand;
    }

    /** The hand a weapon leads with. Two-hand mode uses {@code holdHand}, forced to 1 for the
     *  mallet; otherwise the configured side (left mode = 1, else 0). If that lands on
     *  {@code shieldHand} the other hand is used; -1 means no hand is reserved. */
    public static int weaponLead(int kind, boolean twoMode, boolean leftMode, int shieldHand, int holdHand) {
        // Outside two-hand mode holdHand is ignored. It is expected to be 0 or 1, because 1 - hand
        // below only flips within that range.
        int hand = twoMode ? (kind == W_MALLET ? 1 : holdHand) : (leftMode ? 1 : 0);
        // For example, lead 1 with shieldHand 1 becomes 0. With shieldHand -1 a lead of 0 or 1 is
        // never swapped.
        return (hand == shieldHand) ? 1 - hand : hand;
    }

    /** Blades wrapper: the shield sits opposite {@code shieldMain} when up. */
    public static int bladeSides(boolean twoHanded, boolean leftHanded, boolean shieldUp, int shieldMain,
                                 boolean mirrored) {
        // With the shield up the reserved hand is always 0 or 1, so the both-hands mask 3 never
        // appears. In two-hand mode holdHand is shieldMain, which never equals the reserved hand,
        // so the lead stays shieldMain.
        return weaponSides(W_BLADES, twoHanded, leftHanded, shieldUp ? (1 - shieldMain) : -1, shieldMain, mirrored);
    }

    /**
     * Same mapping as bladeSides, returning the hand index instead of a mask.
     */
    public static int bladeLead(boolean twoHanded, boolean leftHanded, boolean shieldUp, int shieldMain) {
        return weaponLead(W_BLADES, twoHanded, leftHanded, shieldUp ? (1 - shieldMain) : -1, shieldMain);
    }

    // ------------------------------------------------------ two-hand / left-hand flags

    /** Server truth for "two-handed blades": PersistentData flag from the Repulsor shield
     *  module; defaults two when the module is absent. */
    static final String TWO_KEY = "sr_irm43_rep_two";
    private static Boolean skills; private static Field localTwo; private static boolean twoLooked;
    static final String LEFT_KEY = "sr_irm43_rep_left";
    public static boolean twoHands(Player player) {
        // No skill module -> two-handed. Otherwise the persisted flag.
        if (skills == null) {
            try { Class.forName("dev.brivilia.ironman43.skill.Repulsor43"); skills = Boolean.TRUE; }
            catch (Throwable t) { skills = Boolean.FALSE; }
        }
        // Short-circuit: the persistent data is read only when the module class exists.
        return !skills || player.getPersistentData().m_128471_(TWO_KEY);
    }
    /** Left-hand MODE flag; false when the skill module is absent. */
    public static boolean leftHand(Player player) {
        // Called only for its side effect. The result is discarded, but skills is non-null after
        // it.
        twoHands(player); // resolves the skill-module probe
        return skills && player.getPersistentData().m_128471_(LEFT_KEY);
    }
    private static Field localLeft; private static boolean leftLooked;
    /**
     * Falls back to false, matching leftHand when the module is absent.
     */
    public static boolean clientLeftHand() {
        if (!leftLooked) {
            leftLooked = true;
            try {
                localLeft = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorClient43")
                        .getField("localLeft");
            } catch (Throwable t) { localLeft = null; }
        }
        if (localLeft == null) return false;
        // A failing read also gives the false fallback.
        try { return localLeft.getBoolean(null); } catch (Throwable t) { return false; }
    }

    /** Synced two-handed flag (RepulsorClient43.localTwo); true when unavailable. */
    public static boolean clientTwoHands() {
        if (!twoLooked) {
            twoLooked = true;
            try {
                localTwo = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorClient43")
                        .getField("localTwo");
            } catch (Throwable t) { localTwo = null; }
        }
        // Falls back to true, matching twoHands when the module is absent.
        if (localTwo == null) return true;
        try { return localTwo.getBoolean(null); } catch (Throwable t) { return true; }
    }

}
