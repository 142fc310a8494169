/*
 * Defines the pistol and its holster as static tables: boxes tagged by part, anchor points, straps
 * and two holster positions, none of them rescaled after load. Grip and magazine boxes share one
 * rake so they tilt together, and holsterMatrix builds a holster transform through LexPose40 into
 * an array the caller supplies.
 */
package dev.brivilia.lex40.geo;

/**
 * Box geometry, anchors and holster placement for the LexCorp pistol. Boxes are tagged with the
 * part they belong to: frame, slide, magazine or holster.
 */
public final class LexPistol41 {

    public static final String ID = "lexcorp_pistol";
    public static final String HOLSTER_ID = "lexcorp_holster";

    /**
     * Part codes carried in each Box; the tables below write them as the literal numbers 0 to 3.
     */
    public static final int FRAME = 0;
    public static final int SLIDE = 1;
    public static final int MAG = 2;
    public static final int HOLSTER = 3;

    public static final float[] GRIP = {0F, 2.65F, -0.1F};
    public static final float[] MUZZLE = {0F, -0.25F, -5.7F};
    public static final float[] MAG_BASE = {0F, 4.5F, 0.7F};
    /**
     * A direction of length about 1, since 0.9239² + 0.3827² ≈ 1.0.
     */
    public static final float[] MAG_AXIS = {0F, 0.9239F, 0.3827F};
    public static final float[] REAR_SIGHT = {0F, -1.15F, -0.35F};

    /** Slide travel distance. */
    public static final float SLIDE_TRAVEL = 1.6F;

    /** Fire rate. */
    public static final float RATE = 3F;

    public static final int MAGAZINE = 15;

    /** Reload duration in ticks. */
    public static final int RELOAD_TICKS = 48;

    // Grip rake angle and its pivot (y, z).
    private static final float RAKE = -22.5F;
    /**
     * All raked boxes turn about this same point, so the grip and the magazine pieces stay aligned
     * as a unit.
     */
    private static final float RAKE_Y = 1F;
    private static final float RAKE_Z = -0.8F;

    public record Box(String mat, int part, float x0, float x1, float y0, float y1,
                       float z0, float z1, float angle, float py, float pz) {
        Box(String mat, int part, float hx, float y0, float y1, float z0, float z1) {
            this(mat, part, -hx, hx, y0, y1, z0, z1, 0F, 0F, 0F);
        }
    }

    /** Box centred on x and rotated by the grip rake. */
    private static Box raked(String mat, int part, float hx, float y0, float y1, float z0, float z1) {
        return new Box(mat, part, -hx, hx, y0, y1, z0, z1, RAKE, RAKE_Y, RAKE_Z);
    }

    /**
     * Slide-tagged boxes (part 1) span z from 0 to -5.6, just behind MUZZLE at -5.7; every box
     * with part 2 is raked.
     */
    public static final Box[] BOXES = {
        new Box("slide",      1, 0.78F, -0.95F, 0.45F, -5.6F,  0.0F),
        new Box("sight",      1, 0.42F, -1.22F, -0.95F, -0.55F, -0.15F),
        new Box("sight",      1, 0.18F, -1.18F, -0.95F, -5.3F,  -5.0F),
        new Box("barrel",     0, 0.36F, -0.62F, 0.12F, -5.52F, -1.0F),
        new Box("frame_rail", 0, 0.7F,  0.45F, 1.15F, -5.1F,  -2.3F),
        new Box("frame",      0, 0.72F, 0.45F, 1.25F, -2.3F,  0.35F),
        new Box("frame",      0, 0.6F,  0.2F,  0.75F, 0.2F,   0.75F),
        new Box("frame",      0, 0.32F, 1.15F, 2.2F,  -3.25F, -2.95F),
        new Box("frame",      0, 0.32F, 1.95F, 2.25F, -3.25F, -1.75F),
        new Box("trigger",    0, 0.14F, 1.2F,  1.95F, -2.35F, -2.1F),
        raked("grip",         0, 0.72F, 1.0F,  4.6F,  -1.95F, 0.35F),
        raked("mag",          2, 0.58F, 1.2F,  4.65F, -1.72F, 0.12F),
        raked("mag_base",     2, 0.74F, 4.6F,  5.0F,  -1.95F, 0.45F)
    };

    public static final Box[] HOLSTER_BOXES = {
        new Box("kydex", 3, 0.98F, -1.2F,  2.45F, -5.9F,  -1.65F),
        new Box("hood",  3, 1.02F, -1.25F, 0.6F,  -1.65F, 0.25F)
    };

    /**
     * Each row holds six values, spanning x and z from -2.18 to 2.18; the two rows differ only in
     * y, 1.6 to 2.1 and 3.9 to 4.4.
     */
    public static final float[][] STRAPS = {{-2.18F, 1.6F, -2.18F, 2.18F, 2.1F, 2.18F},
            {-2.18F, 3.9F, -2.18F, 2.18F, 4.4F, 2.18F}};
    /**
     * Right and left positions mirror each other in x only.
     */
    public static final float[] HOLSTER_AT_R = {-2.62F, 0.5F, -1.3F};
    public static final float[] HOLSTER_AT_L = {2.62F, 0.5F, -1.3F};
    public static final float HOLSTER_CANT = -0.3F;

    /** Writes the holster transform for side 0 (right) or any other side (left) into {@code out}. */
    public static void holsterMatrix(int side, float[] out) {
        // Side 0 picks the right position; every other value, not only 1, picks the left.
        float[] at = side == 0 ? HOLSTER_AT_R : HOLSTER_AT_L;
        LexPose40.identity(out);
        LexPose40.translate(out, at[0], at[1], at[2]);
        LexPose40.rotateX(out, 1.8707964F);
    }

    private LexPistol41() {
    }
}
