package dev.brivilia.client;

/**
 * Per-style head data for {@link SuitHead40}, indexed by {@code SuitStyle} ordinal
 * (S2025, ABSOLUTE, BLACK, SHAZAM).
 *
 * <p>The wig meshes are art and are not shipped here: every style has an empty wig string, so
 * {@code SuitHead40.Wig} builds a wig of zero quads. The eye points are the neutral vanilla eye,
 * given in head pixels at the default head scale of 0.85.
 */
public final class SuitHeadWigData40 {
    /** Seven base64 digits per quad, one string per style; empty means no wig. */
    public static final String[] QUADS = {"", "", "", ""};

    /** Right-eye point {x, y, z} in head pixels, one per style; the left eye mirrors x. */
    public static final float[][] EYES = {neutralEye(), neutralEye(), neutralEye(), neutralEye()};

    private SuitHeadWigData40() {}

    /** The vanilla eye scaled back by headScale / 16 at the default 0.85. */
    private static float[] neutralEye() {
        float k = 0.85F / 16.0F;
        return new float[] {SuitHead40.VANILLA_EYE_X / k, SuitHead40.VANILLA_EYE_Y / k,
                SuitHead40.VANILLA_EYE_Z / k};
    }
}
