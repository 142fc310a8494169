package dev.brivilia.lexmech40;

import java.util.Arrays;

/** Which parts break off as groups (legs, arm, pod) and the bit flags of the broken mask. */
public final class LexMechParts41 {
    private LexMechParts41() {}

    public static final int G_LEG_R = 0, G_LEG_L = 1, G_ARM = 2, G_POD = 3, GROUPS = 4;
    /** Group names, indexed by group id. */
    public static final String[] GROUP_NAMES = {"leg_r", "leg_l", "arm", "pod"};
    // Bit flags carried in the broken mask.
    public static final int B_LEG_R = 1, B_LEG_L = 2, B_ARM = 4, B_POD = 8, B_HIP_R = 16, B_HIP_L = 32;
    public static final int B_LEGS = B_LEG_R | B_LEG_L;

    /** part id -> group, or -1 when the part belongs to no group. Built once. */
    public static final int[] GROUP = new int[LexMechGeo40.PARTS.size()];
    /** true for parts on the upper (hip/thigh) half of a leg. */
    public static final boolean[] UPPER = new boolean[LexMechGeo40.PARTS.size()];
    static {
        // Parts outside every group keep -1, which group() and the break logic treat as "no
        // group".
        Arrays.fill(GROUP, -1);
        for (int s = 0; s < 2; s++)
            for (int p : new int[]{LexMechGeo40.LEG[s], LexMechGeo40.THIGH_P[s], LexMechGeo40.SHIN_P[s],
                    LexMechGeo40.ANKLE_P[s], LexMechGeo40.FOOT_P[s], LexMechGeo40.KNEE_HOUSING[s],
                    LexMechGeo40.KNEE_ROD[s], LexMechGeo40.ANKLE_HOUSING[s], LexMechGeo40.ANKLE_ROD[s]})
                GROUP[p] = s == 0 ? G_LEG_R : G_LEG_L;
        for (int s = 0; s < 2; s++) {
            UPPER[LexMechGeo40.LEG[s]] = true;
            UPPER[LexMechGeo40.THIGH_P[s]] = true;
            UPPER[LexMechGeo40.KNEE_HOUSING[s]] = true; // the knee housing rides with the upper leg
        }
        // Runs after the leg pass, so a part under ARM_R or POD takes that group even if it was
        // also listed as a leg part.
        for (LexMechGeo40.Part p : LexMechGeo40.PARTS) {
            if (under(p.id, LexMechGeo40.ARM_R)) GROUP[p.id] = G_ARM;
            else if (under(p.id, LexMechGeo40.POD)) GROUP[p.id] = G_POD;
        }
    }

    public static boolean under(int part, int root) {
        // A part counts as under itself. The walk stops at the first negative parent, so every
        // chain must end in one or this never returns.
        for (int q = part; q >= 0; q = LexMechGeo40.PARTS.get(q).parent) if (q == root) return true;
        return false;
    }

    public static int group(int part) {
        // Out-of-range ids, including -1, give -1 instead of throwing.
        return part >= 0 && part < GROUP.length ? GROUP[part] : -1;
    }

    /**
     * Unknown groups map to 0, so broken(mask, -1) is always false.
     */
    public static int bit(int group) { return switch (group) {
        case G_LEG_R -> B_LEG_R; case G_LEG_L -> B_LEG_L;
        case G_ARM -> B_ARM; case G_POD -> B_POD; default -> 0; }; }

    public static boolean broken(int mask, int group) { return (mask & bit(group)) != 0; }
    /**
     * Side 0 is the right leg; any other side value reads the left bit.
     */
    public static boolean legLost(int mask, int side) { return (mask & (side == 0 ? B_LEG_R : B_LEG_L)) != 0; }
    public static boolean atHip(int mask, int side) { return (mask & (side == 0 ? B_HIP_R : B_HIP_L)) != 0; }
    /**
     * Losing either leg is enough to count as fallen.
     */
    public static boolean fallen(int mask) { return (mask & B_LEGS) != 0; }
    /**
     * Counts only the two leg bits, 0 to 2; hip bits are ignored. For example, mask 3 | B_HIP_R
     * gives 2.
     */
    public static int legsLost(int mask) { return ((mask & B_LEG_R) != 0 ? 1 : 0) + ((mask & B_LEG_L) != 0 ? 1 : 0); }

    /** Root part to drop for a broken group; at the hip a leg yields its whole upper piece. */
    public static int pieceRoot(int group, boolean hip) {
        return switch (group) {
            // At the hip the thigh and everything below it drops; otherwise only the shin and
            // below.
            case G_LEG_R -> hip ? LexMechGeo40.THIGH_P[0] : LexMechGeo40.SHIN_P[0];
            case G_LEG_L -> hip ? LexMechGeo40.THIGH_P[1] : LexMechGeo40.SHIN_P[1];
            case G_ARM -> LexMechGeo40.ARM_R;
            case G_POD -> LexMechGeo40.POD_LID;
            default -> -1;
        };
    }

    /** {anchorBone, px,py,pz}: the joint a group's piece breaks away from. */
    public static float[] joint(int group, boolean hip) {
        return switch (group) {
            case G_LEG_R, G_LEG_L -> {
                int s = group == G_LEG_R ? 0 : 1;
                // The bone id travels as a float in slot 0, so callers cast it back to an int.
                yield hip ? new float[]{LexMechGeo40.LEG[s], 0f, 1f, 0f}
                        : new float[]{LexMechGeo40.THIGH_P[s], 0f, 25f, 0f};
            }
            case G_ARM -> new float[]{LexMechGeo40.TORSO, -25f, -15f, -2f};
            case G_POD -> new float[]{LexMechGeo40.POD, 0f, -6f, 0f};
            default -> new float[]{LexMechGeo40.TORSO, 0f, -12f, 0f};
        };
    }
}
