/*
 * Gathers a jointed figure's fixed geometry in one place. It holds ten part indices with names,
 * parent links and pivots, a table of textured cubes for each part, and decal rectangles on a 1024
 * by 512 sheet. It also builds a texel origin for each cube on a 128 by 128 texture. That origin
 * table is shelf-packed once during class initialization, so it needs CUBES to be filled first.
 */
package dev.brivilia.lex40.geo;

import java.util.Arrays;

/** Lex soldier parts, cubes, decals and packed texture regions. */
public final class LexSoldierLayout40 {
    public static final int TEX_W = 128;
    public static final int TEX_H = 128;
    public static final int PX = 16;

    /**
     * These part indices are shared by PART_NAMES, PARENT, PIVOT, Cube.part and Decal.part, and
     * PARTS is the length of each per-part table.
     */
    public static final int HEAD = 0, BODY = 1, R_ARM = 2, R_FORE = 3, L_ARM = 4,
            L_FORE = 5, R_LEG = 6, R_SHIN = 7, L_LEG = 8, L_SHIN = 9, PARTS = 10;

    public static final String[] PART_NAMES = {
            "head", "body", "right_arm", "right_fore", "left_arm", "left_fore",
            "right_leg", "right_shin", "left_leg", "left_shin"
    };
    /**
     * A value of -1 means no parent; each forearm hangs from its upper arm and each shin from its
     * leg, and those child pivots (y 4.5 and 6) equal UPPER_ARM and THIGH.
     */
    public static final int[] PARENT = {-1, -1, -1, R_ARM, -1, L_ARM, -1, R_LEG, -1, L_LEG};
    public static final float[][] PIVOT = {
            {0, 0, 0}, {0, 0, 0}, {-6, 2, 0}, {0, 4.5f, 0}, {6, 2, 0},
            {0, 4.5f, 0}, {-1.9f, 12, 0}, {0, 6, 0}, {1.9f, 12, 0}, {0, 6, 0}};

    public static final float UPPER_ARM = 4.5f;
    public static final float FOREARM = 4.6f;
    public static final float THIGH = 12 / 2.0f;
    public static final float SHIN = 12 / 2.0f;

    /**
     * Describes one box in part-local units: a part index, a material name, the minimum corner x,
     * y, z and the size w, h, d; every entry here has grow 0.
     */
    public record Cube(int part, String mat, float x, float y, float z,
                       float w, float h, float d, float grow) {
    }

    /**
     * Matches only the exact material names holster, pistol and cargo.
     */
    public static boolean retired(Cube c) {
        String m = c.mat();
        return m.equals("holster") || m.equals("pistol") || m.equals("cargo");
    }

    /**
     * Gives the box-unwrap width, two depths plus two widths, rounded up after taking off 1e-4 so
     * that float error cannot push an exact integer up a pixel. For example, plate_front gives
     * 2*1.4 + 2*8.6, which is 20 and stays 20 even if the float sum lands slightly above it.
     */
    public static int regionW(Cube c) {
        return (int) Math.ceil(2 * c.d() + 2 * c.w() - 1e-4f);
    }

    /**
     * Depth plus height, rounded up the same way; the head cube gives 8 + 8 = 16.
     */
    public static int regionH(Cube c) {
        return (int) Math.ceil(c.d() + c.h() - 1e-4f);
    }

    public static final Cube[] CUBES = new Cube[]{
            // HEAD: enclosed helmet
            new Cube(HEAD, "head", -4, -8, -4, 8, 8, 8, 0f),
            new Cube(HEAD, "helmet", -4 - 0.65f, -9 - 0.25f, -4 - 0.75f, 9.3f, 3.35f, 9.55f, 0f),
            new Cube(HEAD, "helmet_skirt", -4 - 0.62f, -5 - 0.95f, -4 + 2.4f, 9.24f, 1.45f, 6.3f, 0f),
            new Cube(HEAD, "helmet_rail", 4 + 0.62f, -4 - 3.55f, -4 + 0.9f, 0.45f, 1.05f, 5.4f, 0f),
            new Cube(HEAD, "helmet_rail", -5 - 0.07f, -4 - 3.55f, -4 + 0.9f, 0.45f, 1.05f, 5.4f, 0f),
            new Cube(HEAD, "shroud", -1 - 0.15f, -4 - 4.75f, -4 - 1.3f, 2.3f, 1.45f, 0.6f, 0f),
            new Cube(HEAD, "goggles", -4 + 0.05f, -4 - 1.75f, -4 - 0.82f, 7.9f, 2.35f, 0.85f, 0f),
            new Cube(HEAD, "strap", -4 - 0.28f, -4 - 1.35f, -3.98f, 8.56f, 1.0f, 8.26f, 0f),
            new Cube(HEAD, "earcup", 4.0f, -4 - 1.05f, -0.25f - 1.1f, 0.95f, 2.5f, 2.5f, 0f),
            new Cube(HEAD, "earcup", -5 + 0.05f, -4 - 1.05f, -0.25f - 1.1f, 0.95f, 2.5f, 2.5f, 0f),

            // BODY: vest system
            new Cube(BODY, "shirt", -4, 0, -2, 8, 12, 4, 0f),
            new Cube(BODY, "plate_front", -4 - 0.3f, 0.75f, -2 - 1.35f, 8.6f, 7.05f, 1.4f, 0f),
            new Cube(BODY, "plate_back", -4 - 0.3f, 0.75f, 2 - 0.05f, 8.6f, 7.3f, 1.3f, 0f),
            new Cube(BODY, "cummerbund", -4 - 0.22f, 5.0f, -2 - 0.12f, 8.44f, 3.45f, 4.24f, 0f),
            new Cube(BODY, "strap_vest", -4 + 0.05f, -0.28f, -2 - 0.18f, 2.25f, 1.08f, 4.36f, 0f),
            new Cube(BODY, "strap_vest", 4 - 2.3f, -0.28f, -2 - 0.18f, 2.25f, 1.08f, 4.36f, 0f),
            new Cube(BODY, "pouch_mag", -4 + 0.05f, 4.35f, -2 - 2.6f, 2.45f, 3.25f, 1.27f, 0f),
            new Cube(BODY, "pouch_mag", -1 - 0.22f, 4.35f, -2 - 2.6f, 2.45f, 3.25f, 1.27f, 0f),
            new Cube(BODY, "pouch_mag", 1 + 0.5f, 4.35f, -2 - 2.6f, 2.45f, 3.25f, 1.27f, 0f),
            new Cube(BODY, "admin", -2 - 0.65f, 1.25f, -2 - 1.98f, 5.3f, 2.3f, 0.65f, 0f),
            new Cube(BODY, "radio", 1 + 0.55f, 4 + 0.55f, 2 + 1.22f, 2.25f, 3.1f, 1.0f, 0f),
            new Cube(BODY, "antenna", 3.05f, -3 + 0.4f, 3 + 0.55f, 0.35f, 7.2f, 0.35f, 0f),
            new Cube(BODY, "belt", -4 - 0.38f, 9 + 0.35f, -2 - 0.38f, 8.76f, 1.55f, 4.76f, 0f),
            new Cube(BODY, "pouch_small", -4 + 0.55f, 9 + 0.85f, 2.35f, 2.6f, 2.6f, 1.1f, 0f),
            new Cube(BODY, "pouch_med", 1 + -0.05f, 9 + 0.6f, 2.35f, 2.45f, 2.25f, 1.05f, 0f),

            // Right arm
            new Cube(R_ARM, "sleeve_upper", -2, -2, -2, 4, 6.5f, 4, 0f),
            new Cube(R_FORE, "sleeve_fore", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(R_FORE, "elbow", -2.3f, -1.1f, -2.3f, 4.6f, 2.5f, 4.6f, 0f),
            new Cube(R_FORE, "glove", -2.2f, 3 + 0.05f, -2.2f, 4.4f, 3.1f, 4.4f, 0f),

            // Left arm
            new Cube(L_ARM, "sleeve_upper", -2, -2, -2, 4, 6.5f, 4, 0f),
            new Cube(L_FORE, "sleeve_fore", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(L_FORE, "elbow", -2.3f, -1.1f, -2.3f, 4.6f, 2.5f, 4.6f, 0f),
            new Cube(L_FORE, "glove", -2.2f, 3 + 0.05f, -2.2f, 4.4f, 3.1f, 4.4f, 0f),

            // Legs: upper and lower parts
            new Cube(R_LEG, "pants_upper", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(R_LEG, "holster", -3.0f, 0.85f, -1.55f, 1.0f, 4.3f, 3.1f, 0f),
            new Cube(R_LEG, "pistol", -2.9f, -0.55f, -0.25f, 0.8f, 1.45f, 1.45f, 0f),
            new Cube(R_SHIN, "pants_lower", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(R_SHIN, "kneepad", -2.3f, -1.25f, -2.7f, 4.6f, 2.85f, 1.3f, 0f),
            new Cube(R_SHIN, "kneestrap", -2.16f, -0.6f, -2.16f, 4.32f, 1.0f, 4.32f, 0f),
            new Cube(R_SHIN, "boot", -2.25f, 3 - 0.1f, -2.7f, 4.5f, 3.15f, 4.8f, 0f),
            new Cube(L_LEG, "pants_upper", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(L_LEG, "cargo", 2 - 0.05f, 1.0f, -1.35f, 0.85f, 3.1f, 2.7f, 0f),
            new Cube(L_SHIN, "pants_lower", -2, 0, -2, 4, 6, 4, 0f),
            new Cube(L_SHIN, "kneepad", -2.3f, -1.25f, -2.7f, 4.6f, 2.85f, 1.3f, 0f),
            new Cube(L_SHIN, "kneestrap", -2.16f, -0.6f, -2.16f, 4.32f, 1.0f, 4.32f, 0f),
            new Cube(L_SHIN, "boot", -2.25f, 3 - 0.1f, -2.7f, 4.5f, 3.15f, 4.8f, 0f),
    };

    /**
     * This must stay declared below CUBES, because static fields initialize in source order and
     * pack() would otherwise read a null array.
     */
    public static final int[][] UV = pack();
    public static final int DECAL_W = 1024;
    public static final int DECAL_H = 512;
    /**
     * These are u0, v0, u1, v1 pixel rectangles that do not overlap: PATCH and EMBLEM stack in the
     * left 256 columns, and BACK and TAPE fill the rest.
     */
    public static final int[] PATCH = {0, 0, 256, 320};
    public static final int[] BACK = {256, 0, 1024, 256};
    public static final int[] TAPE = {256, 256, 896, 512};
    public static final int[] EMBLEM = {0, 320, 192, 512};

    public record Decal(int part, int u0, int v0, int u1, int v1, int face,
                        float c0, float c1, float plane, float w, float h) {
    }

    /**
     * Each w:h ratio matches its rectangle's aspect: PATCH is 256 by 320 (0.8 = 3.1/3.875), BACK
     * 768 by 256 (3 ≈ 7.6/2.533), TAPE 640 by 256 (2.5 = 4.9/1.96), and EMBLEM is square. Each
     * plane equals a cube surface: ±2 is a sleeve side, 3.25 the rear of plate_back, -3.98 the
     * front of admin, and ±4.65 the helmet sides.
     */
    public static final Decal[] DECALS = {
            new Decal(R_ARM, PATCH[0], PATCH[1], PATCH[2], PATCH[3], 0, 0f, 0.15f, -2f, 3.1f, 3.875f),
            new Decal(L_ARM, PATCH[0], PATCH[1], PATCH[2], PATCH[3], 1, 0f, 0.15f, 2f, 3.1f, 3.875f),
            new Decal(BODY, BACK[0], BACK[1], BACK[2], BACK[3], 3, 0f, 2.35f, 2 + 1.25f, 7.6f, 2.533f),
            new Decal(BODY, TAPE[0], TAPE[1], TAPE[2], TAPE[3], 2, 0f, 2.4f, -2 - 1.98f, 4.9f, 1.96f),
            new Decal(HEAD, EMBLEM[0], EMBLEM[1], EMBLEM[2], EMBLEM[3], 0, 0.9f, -8.35f, -4.65f, 1.15f, 1.15f),
            new Decal(HEAD, EMBLEM[0], EMBLEM[1], EMBLEM[2], EMBLEM[3], 1, 0.9f, -8.35f, 4.65f, 1.15f, 1.15f),
    };

    /** Shelf-packs the cube texture regions, tallest first. */
    private static int[][] pack() {
        int[][] uv = new int[CUBES.length][2];
        Integer[] order = new Integer[CUBES.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Cubes are taken tallest region first, with ties kept in array order, so the layout is
        // reproducible; for example, head (index 0) and shirt (index 10) both measure 16, and head
        // goes first.
        Arrays.sort(order, (a, b) -> {
            int ha = regionH(CUBES[a]), hb = regionH(CUBES[b]);
            return ha != hb ? Integer.compare(hb, ha) : Integer.compare(a, b);
        });
        // Starting at 1 leaves a one-pixel margin at the top and left, and shelf tracks the
        // tallest padded region on the current row.
        int x = 1;
        int y = 1;
        int shelf = 0;
        for (int idx : order) {
            Cube c = CUBES[idx];
            // Each region reserves one extra pixel on every side, and its stored origin sits
            // inside that border. For example, head takes 34 by 18 at (2, 2), which moves x to 35,
            // and shirt then takes 26 at (36, 2).
            int w = regionW(c) + 2;
            int h = regionH(c) + 2;
            // A region that would pass the right edge starts a new row just below the tallest
            // region placed so far.
            if (x + w > TEX_W) {
                x = 1;
                y += shelf;
                shelf = 0;
            }
            // Running out of height throws during static initialization, so the class fails to
            // load instead of producing overlapping UVs.
            if (y + h > TEX_H)
                throw new IllegalStateException("LexCorp soldier texture layout overflow");
            uv[idx][0] = x + 1;
            uv[idx][1] = y + 1;
            x += w;
            shelf = Math.max(shelf, h);
        }
        return uv;
    }

    /**
     * Private so that no instance can be made; the class holds only static data.
     */
    private LexSoldierLayout40() {
    }
}
