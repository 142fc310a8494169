package dev.brivilia.client;

/**
 * Flight pose table for the clone, sampled by {@link CloneSmooth33}. Clips follow
 * {@code CloneSmooth33.flightClip}: 0 hover, 1 slow cruise, 2 fast straight flight, 3 backing
 * off, 4 banking left, 5 banking right.
 *
 * <p>A sample is 21 floats: [0] the body roll in radians, then for segment k = 1 body, 2 head,
 * 3 right arm, 4 left arm, 5 right leg, 6 left leg the x, y, z rotations at [3k .. 3k + 2].
 * Slots 1 and 2 are unused.
 */
public final class CloneFlightClips35 {
    public static final int CLIPS = 6;

    /** Base pose per clip, in the sample layout. */
    private static final float[][] BASE = {
            // 0 hover: upright, arms loose at the sides, legs hanging with a slight bend apart.
            {0F, 0F, 0F, 0.05F, 0F, 0F, -0.05F, 0F, 0F, 0.10F, 0F, 0.12F, 0.10F, 0F, -0.12F,
                    0.08F, 0F, 0.04F, 0.16F, 0F, -0.04F},
            // 1 slow cruise: leaning in, right fist a little forward, legs trailing.
            {0F, 0F, 0F, 0.35F, 0F, 0F, -0.45F, 0F, 0F, -0.55F, 0F, 0.08F, 0.20F, 0F, -0.10F,
                    0.30F, 0F, 0.03F, 0.42F, 0F, -0.03F},
            // 2 fast straight: the classic stretch, right arm out ahead, left arm along the body.
            {0F, 0F, 0F, 1.30F, 0F, 0F, -1.45F, 0F, 0F, -2.95F, 0F, 0.05F, 0.25F, 0F, -0.06F,
                    0.12F, 0F, 0.02F, 0.22F, 0F, -0.02F},
            // 3 backing off: body tipped back, arms braced forward, knees up.
            {0F, 0F, 0F, -0.30F, 0F, 0F, 0.20F, 0F, 0F, -0.70F, 0F, 0.20F, -0.70F, 0F, -0.20F,
                    -0.45F, 0F, 0.06F, -0.30F, 0F, -0.06F},
            // 4 banking left: the cruise lean, head and arms into the turn.
            {-0.35F, 0F, 0F, 0.90F, 0.10F, 0F, -1.05F, 0.25F, 0F, -2.40F, 0.15F, 0.10F, 0.15F, 0F, -0.25F,
                    0.15F, 0F, 0.04F, 0.28F, 0F, -0.04F},
            // 5 banking right: the mirror of clip 4.
            {0.35F, 0F, 0F, 0.90F, -0.10F, 0F, -1.05F, -0.25F, 0F, -2.40F, -0.15F, 0.25F, 0.15F, 0F, -0.10F,
                    0.15F, 0F, 0.04F, 0.28F, 0F, -0.04F}};

    /** Sway per clip: period in ticks and amplitude scale. */
    private static final float[] PERIOD = {46F, 38F, 30F, 40F, 34F, 34F};
    private static final float[] SWAY = {1F, 0.8F, 0.5F, 0.7F, 0.6F, 0.6F};

    private CloneFlightClips35() {}

    /**
     * Pose for the clip at the given age in ticks. A clip outside 0..5 samples the hover clip.
     * The returned array is new on each call.
     */
    public static float[] sample(int clip, float age) {
        int c = clip < 0 || clip >= CLIPS ? 0 : clip;
        float[] out = BASE[c].clone();
        float a = Float.isFinite(age) ? age : 0F;
        float phase = (float) (a * Math.PI * 2.0 / PERIOD[c]);
        float k = SWAY[c];
        float s = (float) Math.sin(phase), s2 = (float) Math.sin(phase * 2F + 0.7F);
        out[0] += 0.03F * k * s;
        // Body breathes, head counters it, arms and legs drift out of step.
        out[3] += 0.03F * k * s2;
        out[6] -= 0.02F * k * s2;
        out[9] += 0.05F * k * s;
        out[12] += 0.05F * k * (float) Math.sin(phase + 1.3F);
        out[15] += 0.07F * k * (float) Math.sin(phase + 0.4F);
        out[18] += 0.07F * k * (float) Math.sin(phase + 2.0F);
        return out;
    }
}
