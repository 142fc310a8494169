package dev.brivilia.power;

/**
 * The landing pose a thrown body plays on the client, as a function of the
 * landing kind and the ticks since landing.
 *
 * <p>Two clips: a ground landing (60 ticks) that drops the body prone, holds
 * it, rolls it and stands it back up; and a wall landing (64 ticks) that
 * holds the body against the wall, slides it down into a crouch and stands
 * it back up. Where the body is crouched, the leg angle is derived from the
 * hip height so the feet stay on the floor.
 */
public final class ThrowLand45Pose {
    public static final int GROUND = 1;
    public static final int WALL = 2;
    public static final int GROUND_TICKS = 60;
    public static final int WALL_TICKS = 64;

    /** Body pitch in degrees. */
    public float pitch;
    /** Leg swing about the hip axis in degrees. */
    public float legs;
    /** Both-arm forward sweep in degrees. */
    public float armPitch;
    /** Mirrored both-arm out-splay in degrees. */
    public float armRoll;
    /** Head pitch in degrees. */
    public float head;
    /** Hip height above the floor. */
    public float hip;
    /** Offset away from the wall plane (0 at contact). */
    public float wall;
    /** Blend weight of the pose in [0,1]. */
    public float weight;

    /** Standing hip height. */
    public static final float STAND_HIP = 0.75F;
    /** Hip height of a body lying on the floor. */
    public static final float FLOOR_HIP = 0.14F;

    /**
     * Sets the pose for one landed body: the kind, the age since landing, and
     * — for a wall landing — how far the torso was held above the floor.
     */
    public void pose(int kind, double age, float pinnedHeight) {
        // Any kind other than WALL plays the ground clip.
        if (kind == WALL) {
            wall(age, pinnedHeight);
        } else {
            ground(age);
        }
    }

    private void ground(double t) {
        this.wall = 0.0F;
        // Ground phases: impact 0 to 4, prone 4 to 44, sit up 44 to 52, stand 52 to 60.
        if (t < 4.0D) {
            // Impact: the torso falls flat with a small hip bounce.
            float u = smooth((float) (t / 4.0D));
            this.pitch = lerp(u, -55.0F, -90.0F);
            // The bounce peaks at t = 2, lifting the hip to 0.14 + 0.14 = 0.28.
            float bounce = (float) Math.sin(Math.min(1.0D, t / 4.0D) * Math.PI);
            this.hip = FLOOR_HIP + 0.14F * bounce;
            this.legs = lerp(u, -25.0F, 0.0F);
            this.armPitch = lerp(u, -40.0F, -12.0F);
            this.armRoll = lerp(u, 30.0F, 62.0F);
            this.head = lerp(u, 0.0F, -10.0F);
        } else if (t < 44.0D) {
            // Lying prone with a slight sway of arms and head.
            float s = (float) Math.sin((t - 4.0D) * 0.21D);
            this.pitch = -90.0F;
            this.hip = FLOOR_HIP;
            this.legs = 0.0F;
            this.armPitch = -12.0F + 3.0F * s;
            this.armRoll = 62.0F;
            this.head = -10.0F + 4.0F * s;
        } else if (t < 52.0D) {
            // The torso rises while the legs sweep forward; the hip stays on the floor.
            float u = smooth((float) ((t - 44.0D) / 8.0D));
            this.pitch = lerp(u, -90.0F, -8.0F);
            this.legs = u * (feetOnFloor(FLOOR_HIP) - this.pitch);
            this.hip = FLOOR_HIP;
            this.armPitch = lerp(u, -12.0F, 10.0F);
            this.armRoll = lerp(u, 62.0F, 18.0F);
            this.head = lerp(u, -10.0F, 12.0F);
        } else {
            // Stand up: the hip rises back to standing height with the feet on the floor.
            float u = smooth((float) ((t - 52.0D) / 8.0D));
            this.pitch = lerp(u, -8.0F, 0.0F);
            this.hip = lerp(u, FLOOR_HIP, STAND_HIP);
            // Subtracting pitch keeps the leg angle measured against the floor while the torso
            // tilts.
            this.legs = feetOnFloor(this.hip) - this.pitch;
            this.armPitch = lerp(u, 10.0F, 0.0F);
            this.armRoll = lerp(u, 18.0F, 0.0F);
            this.head = lerp(u, 12.0F, 0.0F);
        }
        // Fades over the last two ticks: 1.0 up to 58, 0.5 at 59, 0 from 60 on.
        this.weight = t > GROUND_TICKS - 2.0D ? Math.max(0.0F, (float) (GROUND_TICKS - t) / 2.0F) : 1.0F;
    }

    private void wall(double t, float pinned) {
        // A pinned height of 1.2 puts the hip at 0.75 + 1.2 = 1.95; negative input counts as 0.
        final float pinnedHip = STAND_HIP + Math.max(0.0F, pinned);
        if (t < 10.0D) {
            // Held against the wall at the pinned height.
            float u = smooth((float) (t / 3.0D));
            this.pitch = 0.0F;
            this.legs = lerp(u, -20.0F, 4.0F);
            this.hip = pinnedHip;
            this.wall = 0.0F;
            this.armPitch = lerp(u, -30.0F, -8.0F);
            this.armRoll = lerp(u, 20.0F, 78.0F);
            this.head = lerp(u, 0.0F, -18.0F);
        } else if (t < 20.0D) {
            // Slide down the wall into a crouch.
            float u = smooth((float) ((t - 10.0D) / 10.0D));
            this.pitch = lerp(u, 0.0F, 4.0F);
            this.hip = lerp(u, pinnedHip, FLOOR_HIP);
            // Legs stay at 4 degrees until the hip drops below standing height, then follow the
            // floor.
            this.legs = (this.hip >= STAND_HIP ? 4.0F : feetOnFloor(this.hip)) - this.pitch;
            this.wall = 0.0F;
            this.armPitch = lerp(u, -8.0F, 0.0F);
            this.armRoll = lerp(u, 78.0F, 14.0F);
            this.head = lerp(u, -18.0F, 22.0F);
        } else if (t < 48.0D) {
            // Crouched at the foot of the wall with a slight sway.
            float s = (float) Math.sin((t - 20.0D) * 0.18D);
            this.pitch = 4.0F;
            this.hip = FLOOR_HIP;
            this.legs = feetOnFloor(this.hip) - this.pitch;
            this.wall = 0.0F;
            this.armPitch = 2.0F * s;
            this.armRoll = 14.0F;
            this.head = 22.0F + 3.0F * s;
        } else {
            // Stand up and step away from the wall.
            float u = smooth((float) ((t - 48.0D) / 14.0D));
            // Stand-up runs from 48 to 62, then the weight fades over 62 to 64.
            this.pitch = lerp(u, 4.0F, 0.0F);
            this.hip = lerp(u, FLOOR_HIP, STAND_HIP);
            this.legs = feetOnFloor(this.hip) - this.pitch;
            this.wall = 0.3F * u;
            this.armPitch = 0.0F;
            this.armRoll = lerp(u, 14.0F, 0.0F);
            this.head = lerp(u, 22.0F, 0.0F);
        }
        this.weight = t > WALL_TICKS - 2.0D ? Math.max(0.0F, (float) (WALL_TICKS - t) / 2.0F) : 1.0F;
    }

    /**
     * The leg pitch that puts the feet on the floor from hip height
     * {@code hip}. The cosine is clamped to [0,1] so hips above standing
     * height give a straight leg instead of NaN.
     */
    static float feetOnFloor(float hip) {
        // Worked: hip 0.375 gives c = 0.5 and -60 degrees; FLOOR_HIP 0.14 gives about -79 degrees.
        float c = hip / STAND_HIP;
        c = c > 1.0F ? 1.0F : c < 0.0F ? 0.0F : c;
        return -(float) Math.toDegrees(Math.acos(c));
    }

    static float smooth(float t) {
        // Clamped smoothstep: smooth(0.5) = 0.5, smooth(0.25) = 0.15625.
        t = t < 0.0F ? 0.0F : t > 1.0F ? 1.0F : t;
        return t * t * (3.0F - 2.0F * t);
    }

    static float lerp(float t, float a, float b) {
        return a + (b - a) * t;
    }
}
