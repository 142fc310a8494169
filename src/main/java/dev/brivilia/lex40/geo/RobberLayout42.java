/*
 * Holds a second figure's cubes for a 128 by 64 texture, reusing LexSoldierLayout40's Cube record,
 * part numbers and region-size helpers. UV comes from the same tallest-first shelf packer, which
 * runs during class initialization after CUBES is built.
 */
package dev.brivilia.lex40.geo;

import java.util.Arrays;

/** Robber cubes and packed texture regions. */
public final class RobberLayout42 {
    public static final int TEX_W = 128;
    public static final int TEX_H = 64;
    public static final int OUTFITS = 3;

    /**
     * The literal parts 2 to 9 equal R_ARM through L_SHIN in LexSoldierLayout40.
     */
    public static final LexSoldierLayout40.Cube[] CUBES = new LexSoldierLayout40.Cube[]{
            new LexSoldierLayout40.Cube(LexSoldierLayout40.HEAD, "mask", -4, -8, -4, 8, 8, 8, 0f),
            new LexSoldierLayout40.Cube(LexSoldierLayout40.HEAD, "hood", -4.45f, -8.55f, -3.3f, 8.9f, 8.3f, 7.85f, 0f),
            new LexSoldierLayout40.Cube(LexSoldierLayout40.BODY, "jacket", -4.3f, -.2f, -2.3f, 8.6f, 10.4f, 4.6f, 0f),
            new LexSoldierLayout40.Cube(LexSoldierLayout40.BODY, "collar", -4.4f, -.65f, -2.4f, 8.8f, 1.25f, 4.8f, 0f),
            new LexSoldierLayout40.Cube(LexSoldierLayout40.BODY, "pocket", -3.2f, 6.2f, -2.75f, 6.4f, 3.0f, .5f, 0f),
            new LexSoldierLayout40.Cube(LexSoldierLayout40.BODY, "waist", -4.1f, 9.9f, -2.1f, 8.2f, 2.25f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(2, "sleeve_u", -2.1f, -2.1f, -2.1f, 4.2f, 6.6f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(3, "elbow", -2.3f, -1.1f, -2.3f, 4.6f, 2.4f, 4.6f, 0f),
            new LexSoldierLayout40.Cube(3, "sleeve_f", -2.1f, 0f, -2.1f, 4.2f, 3.6f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(3, "cuff", -2.25f, 3f, -2.25f, 4.5f, 1f, 4.5f, 0f),
            new LexSoldierLayout40.Cube(3, "hand", -2f, 3.5f, -2f, 4f, 2.8f, 4f, 0f),
            new LexSoldierLayout40.Cube(4, "sleeve_u", -2.1f, -2.1f, -2.1f, 4.2f, 6.6f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(5, "elbow", -2.3f, -1.1f, -2.3f, 4.6f, 2.4f, 4.6f, 0f),
            new LexSoldierLayout40.Cube(5, "sleeve_f", -2.1f, 0f, -2.1f, 4.2f, 3.6f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(5, "cuff", -2.25f, 3f, -2.25f, 4.5f, 1f, 4.5f, 0f),
            new LexSoldierLayout40.Cube(5, "hand", -2f, 3.5f, -2f, 4f, 2.8f, 4f, 0f),
            new LexSoldierLayout40.Cube(6, "pants_u", -2.1f, -.1f, -2.1f, 4.2f, 6.2f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(7, "knee", -2.25f, -1f, -2.25f, 4.5f, 2.2f, 4.5f, 0f),
            new LexSoldierLayout40.Cube(7, "pants_l", -2.1f, 0f, -2.1f, 4.2f, 4.4f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(7, "shoe", -2.2f, 4.05f, -3f, 4.4f, 2f, 5.4f, 0f),
            new LexSoldierLayout40.Cube(8, "pants_u", -2.1f, -.1f, -2.1f, 4.2f, 6.2f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(9, "knee", -2.25f, -1f, -2.25f, 4.5f, 2.2f, 4.5f, 0f),
            new LexSoldierLayout40.Cube(9, "pants_l", -2.1f, 0f, -2.1f, 4.2f, 4.4f, 4.2f, 0f),
            new LexSoldierLayout40.Cube(9, "shoe", -2.2f, 4.05f, -3f, 4.4f, 2f, 5.4f, 0f),
    };

    /**
     * This must follow CUBES, because static fields initialize top to bottom.
     */
    public static final int[][] UV = pack();

    /** Shelf-packs the cube texture regions, tallest first. */
    private static int[][] pack() {
        int[][] uv = new int[CUBES.length][2];
        Integer[] order = new Integer[CUBES.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // The hood comes first, since 7.85 + 8.3 = 16.15 rounds to 17; mask follows at 16 and
        // jacket at 15.
        Arrays.sort(order, (a, b) -> {
            int ha = LexSoldierLayout40.regionH(CUBES[a]);
            int hb = LexSoldierLayout40.regionH(CUBES[b]);
            return ha != hb ? Integer.compare(hb, ha) : Integer.compare(a, b);
        });
        int x = 1, y = 1, shelf = 0;
        for (int idx : order) {
            LexSoldierLayout40.Cube c = CUBES[idx];
            // The first row fills as follows: hood 36 wide at (2, 2), mask 34 at (38, 2), jacket
            // 29 at (72, 2), and sleeve_u 19 at (101, 2), which leaves a shelf height of 19.
            int w = LexSoldierLayout40.regionW(c) + 2;
            int h = LexSoldierLayout40.regionH(c) + 2;
            // The second sleeve_u would reach 138, so it wraps to y = 20 and lands at (2, 21).
            if (x + w > TEX_W) {
                x = 1;
                y += shelf;
                shelf = 0;
            }
            // With only 64 rows, this limits how many shelves fit.
            if (y + h > TEX_H)
                throw new IllegalStateException("robber texture layout overflow");
            uv[idx][0] = x + 1;
            uv[idx][1] = y + 1;
            x += w;
            shelf = Math.max(shelf, h);
        }
        return uv;
    }

    private RobberLayout42() {
    }
}
