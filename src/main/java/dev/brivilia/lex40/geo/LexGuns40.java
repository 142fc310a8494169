/*
 * Holds static box geometry and anchor points for two rifles, every per-weapon array indexed by AK
 * (0) or M4 (1). Each table lists material-tagged boxes whose z runs from about 0 at the butt to
 * the muzzle's negative z, with the magazine parts reaching the largest y. The static block
 * rescales boxes and anchors in place once when the class initialises, so readers see only
 * stretched values; it must stay after the tables, because static fields initialise in source
 * order.
 */
package dev.brivilia.lex40.geo;

/**
 * Box geometry and hold anchors for the LexCorp AK-47 and M4A1. All boxes and anchor points are
 * stretched by 1.6 along x and 1.45 along y when the class loads.
 */
public final class LexGuns40 {

    /**
     * IDS follows the same AK, M4 order as the index constants.
     */
    public static final String[] IDS = {"lexcorp_ak47", "lexcorp_m4a1"};
    public static final int AK = 0;
    public static final int M4 = 1;

    /**
     * Anchors are {x, y, z} rows, one per weapon; x and y are multiplied in place by the static
     * block while z is left as written, so the AK GRIP becomes {0, 2.755, -5}.
     */
    public static final float[][] GRIP = {{0F, 1.9F, -5.0F},    {0F, 2.15F, -5.15F}};
    public static final float[][] SUPPORT = {{0F, 2.25F, -11.0F},  {0F, 1.75F, -10.8F}};
    public static final float[][] MAG_GRAB = {{0F, 2.55F, -7.95F},  {0F, 2.35F, -7.1F}};
    public static final float[][] BOLT = {{-0.75F, 0.15F, -8.75F}, {0F, -0.60F, -5.05F}};
    /**
     * Each MUZZLE z equals the front face of the last box in its table: -15.35 for the AK, -14.65
     * for the M4.
     */
    public static final float[][] MUZZLE = {{0F, 0F, -15.35F},     {0F, 0F, -14.65F}};

    /** Butt anchor per weapon. */
    public static final float[][] BUTT = {{0F, 1.35F, 0F},        {0F, 0.8F, 0F}};

    /** Fire rate per weapon. */
    public static final float[] RATE = {10F, 12F};

    /**
     * Shared by both weapons, unlike RATE and RELOAD_TICKS.
     */
    public static final int MAGAZINE = 30;

    /** Reload duration in ticks per weapon. */
    public static final int[] RELOAD_TICKS = {46, 42};

    /**
     * A material box, optionally rotated by {@code angle} about the pivot ({@code py}, {@code pz});
     * {@code mag} marks magazine parts.
     */
    public record Box(String mat, float x0, float x1, float y0, float y1, float z0, float z1,
                      float angle, float py, float pz, boolean mag) {
        /**
         * Shorthand for an unrotated, non-magazine box; angle and pivot are all zero.
         */
        Box(String mat, float x0, float x1, float y0, float y1, float z0, float z1) {
            this(mat, x0, x1, y0, y1, z0, z1, 0F, 0F, 0F, false);
        }
    }

    /** Box centred on x with half-width {@code hx}. */
    private static Box box(String mat, float hx, float y0, float y1, float z0, float z1) {
        return new Box(mat, -hx, hx, y0, y1, z0, z1);
    }

    /** Box with explicit x bounds. */
    private static Box side(String mat, float x0, float x1, float y0, float y1, float z0, float z1) {
        return new Box(mat, x0, x1, y0, y1, z0, z1);
    }

    /**
     * Centred box turned by angle about (py, pz); both tables use it only for the grip, at -22.5.
     */
    private static Box rot(String mat, float hx, float y0, float y1, float z0, float z1,
                           float angle, float py, float pz) {
        return new Box(mat, -hx, hx, y0, y1, z0, z1, angle, py, pz, false);
    }

    /**
     * Like rot but with mag set; in each table the top magazine box has angle 0 and the lower two
     * share a 22.5 turn about one pivot, (2.25, -7.95) on the AK and (2.5, -7.18) on the M4.
     */
    private static Box mag(String mat, float hx, float y0, float y1, float z0, float z1,
                           float angle, float py, float pz) {
        return new Box(mat, -hx, hx, y0, y1, z0, z1, angle, py, pz, true);
    }

    /**
     * Values are written unscaled; the first entry, a wood box with hx 0.46 and y 0.6 to 2.3, ends
     * up spanning x -0.736 to 0.736 and y 0.87 to 3.335.
     */
    public static final Box[] AK_BOXES = {
        box("wood",        0.46F,  0.6F,   2.3F,  -1.7F,   -0.22F),
        box("steel_dark",  0.48F,  0.55F,  2.35F, -0.22F,  0F),
        box("wood",        0.43F,  0.38F,  1.8F,  -3.05F,  -1.7F),
        box("wood",        0.40F,  0.16F,  1.3F,  -4.72F,  -3.05F),
        box("steel_dark",  0.42F, -0.45F,  0.86F, -9.62F,  -4.62F),
        box("steel",       0.38F, -0.66F, -0.45F, -9.35F,  -4.85F),
        box("steel",       0.18F, -0.76F, -0.5F,  -4.95F,  -4.6F),
        box("steel_dark",  0.33F, -0.78F, -0.45F, -10.25F, -9.4F),
        box("steel",       0.26F, -0.98F, -0.76F, -10.15F, -9.62F),
        rot("wood_dark",   0.37F,  0.78F,  2.9F,  -5.95F,  -4.95F, -22.5F, 0.78F, -5.45F),
        box("steel",       0.12F,  1.36F,  1.52F, -7.1F,   -5.65F),
        box("steel",       0.12F,  0.84F,  1.52F, -7.22F,  -7.0F),
        box("steel",       0.08F,  0.84F,  1.28F, -6.36F,  -6.16F),
        box("steel_dark",  0.44F,  0.84F,  1.02F, -8.45F,  -7.2F),
        side("steel",     -0.47F, -0.42F, -0.32F,  0.42F,  -8.72F, -6.2F),
        side("steel",     -0.86F, -0.42F, -0.08F,  0.3F,   -8.95F, -8.52F),
        mag("mag_steel",   0.38F,  0.86F,  2.4F,  -8.42F,  -7.24F,  0F,    0F,     0F),
        mag("mag_steel",   0.37F,  2.25F,  4.05F, -8.56F,  -7.34F,  22.5F, 2.25F, -7.95F),
        mag("steel_dark",  0.40F,  3.95F,  4.22F, -8.62F,  -7.28F,  22.5F, 2.25F, -7.95F),
        box("wood",        0.50F, -0.02F,  0.96F, -13.02F, -9.62F),
        box("wood_dark",   0.36F, -0.76F, -0.05F, -12.42F, -9.62F),
        box("steel_dark",  0.30F, -0.82F,  0.26F, -13.05F, -12.42F),
        box("steel_dark",  0.17F, -0.17F,  0.17F, -14.95F, -13.05F),
        box("steel",       0.06F,  0.2F,   0.32F, -14.3F,  -13.05F),
        box("steel_dark",  0.25F, -0.46F,  0.22F, -14.05F, -13.5F),
        side("steel_dark", 0.12F,  0.25F, -1.28F, -0.46F,  -14.0F, -13.6F),
        side("steel_dark",-0.25F, -0.12F, -1.28F, -0.46F,  -14.0F, -13.6F),
        box("steel",       0.05F, -1.08F, -0.46F, -13.85F, -13.75F),
        box("steel",       0.21F, -0.21F,  0.21F, -15.35F, -14.95F)
    };

    public static final Box[] M4_BOXES = {
        box("polymer",     0.45F, -0.15F,  1.62F, -2.55F,  -0.2F),
        box("polymer",     0.40F, -0.32F, -0.15F, -2.35F,  -0.45F),
        box("rubber",      0.48F, -0.22F,  1.72F, -0.2F,   0F),
        box("steel_dark",  0.32F, -0.10F,  0.56F, -5.0F,   -2.55F),
        box("steel_dark",  0.38F, -0.20F,  0.66F, -5.12F,  -4.92F),
        box("anodized",    0.42F,  0.30F,  1.30F, -8.62F,  -5.0F),
        box("anodized",    0.47F,  1.0F,   1.76F, -7.72F,  -6.48F),
        box("anodized",    0.42F, -0.60F,  0.35F, -9.10F,  -5.0F),
        side("anodized",  -0.66F, -0.42F, -0.42F,  0F,     -6.05F, -5.50F),
        side("steel_dark",-0.45F, -0.42F, -0.36F,  0.10F,  -7.85F, -6.30F),
        box("rail",        0.32F, -0.86F, -0.60F, -9.10F,  -5.1F),
        box("steel_dark",  0.28F, -0.66F, -0.44F, -5.32F,  -4.78F),
        box("anodized",    0.30F, -1.16F, -0.86F, -7.6F,   -6.60F),
        box("optic",       0.42F, -2.02F, -1.16F, -7.95F,  -6.40F),
        side("anodized",  -0.62F, -0.42F, -1.76F, -1.34F,  -7.32F, -6.98F),
        box("anodized",    0.15F, -2.22F, -2.02F, -7.32F,  -6.98F),
        rot("polymer",     0.37F,  1.2F,   3.05F, -6.0F,   -5.12F, -22.5F, 1.2F, -5.55F),
        box("steel_dark",  0.12F,  1.56F,  1.7F,  -6.92F,  -5.80F),
        box("steel_dark",  0.12F,  1.20F,  1.7F,  -7.02F,  -6.86F),
        box("steel",       0.07F,  1.25F,  1.60F, -6.36F,  -6.20F),
        mag("mag_poly",    0.37F,  1.3F,   2.6F,  -7.62F,  -6.60F,  0F,    0F,    0F),
        mag("mag_poly",    0.36F,  2.5F,   3.55F, -7.7F,   -6.68F,  22.5F, 2.5F, -7.18F),
        mag("polymer",     0.41F,  3.45F,  3.7F,  -7.76F,  -6.62F,  22.5F, 2.5F, -7.18F),
        box("quadrail",    0.56F, -0.66F,  0.62F, -12.62F, -9.10F),
        box("polymer",     0.30F,  0.62F,  2.25F, -11.12F, -10.48F),
        box("anodized",    0.30F, -0.56F,  0.3F,  -13.12F, -12.62F),
        box("anodized",    0.15F, -1.62F, -0.56F, -13.06F, -12.74F),
        box("anodized",    0.32F, -1.46F, -1.22F, -13.00F, -12.80F),
        box("steel_dark",  0.17F, -0.17F,  0.17F, -14.05F, -12.62F),
        box("flash",       0.24F, -0.24F,  0.24F, -14.65F, -14.05F)
    };

    /**
     * Equal to the factors the static block multiplies by.
     */
    public static final float TX = 1.6F;
    public static final float TY = 1.45F;

    // Stretch every box and anchor point by 1.6 along x and 1.45 along y.
    static {
        chunk(AK_BOXES);
        chunk(M4_BOXES);
        // The six anchor tables share this one pass, and each row is scaled once.
        for (float[][] pts : new float[][][]{GRIP, SUPPORT, MAG_GRAB, BOLT, MUZZLE, BUTT}) {
            for (float[] p : pts) {
                p[0] *= 1.6F;
                p[1] *= 1.45F;
            }
        }
    }

    /**
     * Records cannot be changed, so each slot is replaced with a scaled copy; pivot y gets the y
     * factor, but z bounds, pivot z and angle stay as written.
     */
    private static void chunk(Box[] boxes) {
        for (int i = 0; i < boxes.length; i++) {
            Box b = boxes[i];
            boxes[i] = new Box(b.mat(), b.x0() * 1.6F, b.x1() * 1.6F, b.y0() * 1.45F, b.y1() * 1.45F,
                    b.z0(), b.z1(), b.angle(), b.py() * 1.45F, b.pz(), b.mag());
        }
    }

    public static Box[] boxes(int weapon) {
        // Any index other than M4, including out-of-range ones, yields the AK table.
        return weapon == M4 ? M4_BOXES : AK_BOXES;
    }

    private LexGuns40() {
    }
}
