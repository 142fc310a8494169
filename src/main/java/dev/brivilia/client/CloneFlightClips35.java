package dev.brivilia.client;

/**
 * Flight pose clips for the clone, sampled by {@link CloneSmooth33}. Clips follow
 * {@code CloneSmooth33.flightClip}: 0 hover, 1 slow cruise, 2 fast straight flight, 3 backing
 * off, 4 banking left, 5 banking right.
 *
 * <p>The clip data is art and is not shipped here: every clip samples the neutral pose, all zero.
 * A sample is 21 floats: [0] the body roll in radians, then for segment k = 1 body, 2 head,
 * 3 right arm, 4 left arm, 5 right leg, 6 left leg the x, y, z rotations at [3k .. 3k + 2].
 */
public final class CloneFlightClips35 {
    private CloneFlightClips35() {}

    /** The neutral pose for any clip and age; the returned array is new on each call. */
    public static float[] sample(int clip, float age) {
        return new float[21];
    }
}
