/*
 * Turns a holder's per-tick position and body yaw into smoothed flight weights and a swinging hang
 * direction for the held target. tick advances once per tick number and saves the previous values,
 * so pose, flight and hang can interpolate within a tick. hangTick must follow, once the grip
 * point is known, to spring hang toward a direction set by gravity, drag and grip acceleration.
 * The static helpers turn hang into a quaternion and place the target's feet so its throat meets
 * the grip.
 */
package dev.brivilia.power;

/** Tracks a flying holder's motion and the swing of the held target. */
public final class GrabFlyState45 {
    static final double GRAVITY = 0.080;
    static final double DRAG = 0.150;
    static final double ACCEL = 0.600;
    static final double SPRING = 0.320;
    static final double MAX_SWING = 78.0;

    private double vx;
    private double vy;
    private double vz;
    private double lastX;
    private double lastY;
    private double lastZ;
    private float lastYaw;
    private boolean seen;
    private float yawRate;
    private long lastTick = Long.MIN_VALUE;

    public float flight;
    public float flightO;
    public float hover = 1f, hoverO = 1f;
    public float rise, riseO, cruise, cruiseO, bank, bankO, climb, climbO, boost, boostO;
    public final double[] hang = {0, -1, 0}, hangO = {0, -1, 0};
    private final double[] hangVel = new double[3];

    private final double[] grip = new double[3], gripVel = new double[3];
    private boolean gripSeen;

    public void tick(double x, double y, double z, float bodyYaw, boolean flying, long tick) {
        // Repeat calls within the same tick return here, so motion advances at most once per tick.
        if (tick == lastTick) {
            return;
        }
        // The first call, or a gap of more than 3 ticks, resets the velocity, yaw and hang history
        // instead of reading a large jump as motion.
        boolean gap = lastTick == Long.MIN_VALUE || tick - lastTick > 3;
        lastTick = tick;
        flightO = flight;
        hoverO = hover;
        riseO = rise;
        cruiseO = cruise;
        bankO = bank;
        climbO = climb;
        boostO = boost;
        System.arraycopy(hang, 0, hangO, 0, 3);

        if (!seen || gap) {
            seen = true;
            lastX = x;
            lastY = y;
            lastZ = z;
            lastYaw = bodyYaw;
            vx = vy = vz = 0;
            yawRate = 0f;
            resetHang();
        }

        double dx = x - lastX;
        double dy = y - lastY;
        double dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // A move of more than 8 blocks in one tick counts as no motion.
        if (dx * dx + dy * dy + dz * dz > 64) {
            dx = dy = dz = 0;
        }
        vx += (dx - vx) * 0.45;
        vy += (dy - vy) * 0.45;
        vz += (dz - vz) * 0.45;

        float step = wrap(bodyYaw - lastYaw);
        lastYaw = bodyYaw;
        yawRate += (clamp(step, -20f, 20f) - yawRate) * 0.3f;

        // Flight climbs 0.16 per tick, reaching 1 after 7 ticks, and falls 0.20 per tick, reaching
        // 0 after 5.
        flight = flying ? Math.min(1f, flight + 0.16f) : Math.max(0f, flight - 0.20f);
        double horiz = Math.sqrt(vx * vx + vz * vz);
        // moving goes smoothly from 0 to 1 as horizontal speed goes from 0.10 to 0.45, and fast
        // does the same from 1.05 to 1.85. Rise needs vertical speed between 0.06 and 0.25 and is
        // limited to 1 - moving, so the four targets always sum to 1. For example, horizontal
        // speed 0.275 with no vertical speed gives cruise 0.5 and hover 0.5.
        float moving = smooth((float) ((horiz - 0.10) / 0.35));
        float fast = moving * smooth((float) ((horiz - 1.05) / 0.80));
        float cruiseTarget = moving - fast;
        float riseTarget = (1f - moving) * smooth((float) ((vy - 0.06) / 0.19));
        float hoverTarget = Math.max(0f, 1f - moving - riseTarget);
        float rate = 0.22f;
        cruise += (cruiseTarget - cruise) * rate;
        boost += (fast - boost) * rate;
        rise += (riseTarget - rise) * rate;
        hover += (hoverTarget - hover) * rate;

        // Turning counts for more at speed: a yaw rate of 10 with cruise plus boost at 1 gives a
        // target of 22, within the ±26 clamp.
        float bankTarget = yawRate * GrabFlyPose45.BANK_PER_TURN * (0.35f + 0.65f * (cruise + boost));
        bank += (clamp(bankTarget, -GrabFlyPose45.BANK_MAX, GrabFlyPose45.BANK_MAX) - bank) * 0.2f;
        // Speed is given a floor of 0.16, so climbing 0.16 straight up gives 45°, which is then
        // clamped to 25.
        float climbTarget = (float) Math.toDegrees(Math.atan2(vy, Math.max(0.16, horiz)));
        climb += (clamp(climbTarget, -25f, 25f) - climb) * 0.16f;
    }

    public void hangTick(double gx, double gy, double gz) {
        // The first grip only sets the reference, because no velocity exists yet.
        if (!gripSeen) {
            gripSeen = true;
            grip[0] = gx;
            grip[1] = gy;
            grip[2] = gz;
            return;
        }
        double nvx = gx - grip[0];
        double nvy = gy - grip[1];
        double nvz = gz - grip[2];
        if (nvx * nvx + nvy * nvy + nvz * nvz > 64) {
            nvx = nvy = nvz = 0;
        }
        grip[0] = gx;
        grip[1] = gy;
        grip[2] = gz;
        double ax = (nvx - gripVel[0]) * 0.5;
        double ay = (nvy - gripVel[1]) * 0.5;
        double az = (nvz - gripVel[2]) * 0.5;
        gripVel[0] += ax;
        gripVel[1] += ay;
        gripVel[2] += az;
        double speed = Math.sqrt(gripVel[0] * gripVel[0] + gripVel[1] * gripVel[1]
            + gripVel[2] * gripVel[2]);
        // The target direction is gravity plus quadratic drag against the grip velocity, minus the
        // grip acceleration scaled by ACCEL. That way, a jerk swings the target back.
        double[] want = {
            -gripVel[0] * speed * DRAG - ax * ACCEL,
            -GRAVITY - gripVel[1] * speed * DRAG - ay * ACCEL,
            -gripVel[2] * speed * DRAG - az * ACCEL
        };
        limitSwing(want);
        // With stiffness s, the spring uses s² pull and 2s damping, which makes it critically
        // damped.
        double stiff = 0.32;
        for (int i = 0; i < 3; i++) {
            hangVel[i] += stiff * stiff * (want[i] - hang[i]) - 2 * stiff * hangVel[i];
            hang[i] += hangVel[i];
        }
        normalize(hang);
        limitSwing(hang);
    }

    public void resetHang() {
        hang[0] = 0;
        hang[1] = -1;
        hang[2] = 0;
        System.arraycopy(hang, 0, hangO, 0, 3);
        hangVel[0] = hangVel[1] = hangVel[2] = 0;
        gripSeen = false;
    }

    /**
     * The vector is normalised, then pulled back onto a cone 78° from straight down if it leans
     * further. A vector with no horizontal part becomes straight down.
     */
    static void limitSwing(double[] v) {
        normalize(v);
        double min = Math.cos(Math.toRadians(MAX_SWING));
        if (!(-v[1] < min)) {
            return;
        }
        double flat = Math.sqrt(v[0] * v[0] + v[2] * v[2]);
        double sinMax = Math.sin(Math.toRadians(MAX_SWING));
        if (flat < 0.000001) {
            v[0] = 0;
            v[1] = -1;
            v[2] = 0;
            return;
        }
        v[0] = v[0] / flat * sinMax;
        v[2] = v[2] / flat * sinMax;
        v[1] = -min;
    }

    static void normalize(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1e-9) {
            v[0] = 0;
            v[1] = -1;
            v[2] = 0;
            return;
        }
        v[0] /= l;
        v[1] /= l;
        v[2] /= l;
    }

    /**
     * The interpolated vector is renormalised because blending two unit vectors shortens it.
     */
    public double[] hang(float partial) {
        double[] out = {
            hangO[0] + (hang[0] - hangO[0]) * partial,
            hangO[1] + (hang[1] - hangO[1]) * partial,
            hangO[2] + (hang[2] - hangO[2]) * partial
        };
        normalize(out);
        return out;
    }

    public static float lerp(float partial, float old, float now) {
        return old + (now - old) * partial;
    }

    public void pose(GrabFlyPose45 pose, float partial, double time) {
        pose.pose(lerp(partial, hoverO, hover), lerp(partial, riseO, rise),
            lerp(partial, cruiseO, cruise), lerp(partial, boostO, boost),
            lerp(partial, bankO, bank), lerp(partial, climbO, climb), time);
    }

    public float flight(float partial) {
        return smooth(lerp(partial, flightO, flight));
    }

    static float smooth(float t) {
        t = clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Maps any angle into [-180, 180): 350 becomes -10 and -190 becomes 170.
     */
    static float wrap(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) {
            d -= 360f;
        }
        if (d < -180f) {
            d += 360f;
        }
        return d;
    }

    /**
     * Builds the quaternion (x, y, z, w) that turns straight down onto hang. Its axis is the cross
     * product down × hang and its w is 1 + the dot product, normalised. When hang points straight
     * up, it returns a half turn about x.
     */
    public static double[] hangRotation(double[] hang) {
        double bx = hang[0];
        double by = hang[1];
        double bz = hang[2];
        double cx = -bz;
        double cy = 0;
        double cz = bx;
        double dot = -by;
        double w = 1 + dot;
        if (w < 1e-6) {
            return new double[]{1, 0, 0, 0};
        }
        double l = Math.sqrt(cx * cx + cy * cy + cz * cz + w * w);
        return new double[]{cx / l, cy / l, cz / l, w / l};
    }

    /**
     * Rotates v by a unit quaternion using t = 2(q × v), then v + w t + q × t.
     */
    public static double[] rotate(double[] q, double[] v) {
        double x = q[0];
        double y = q[1];
        double z = q[2];
        double w = q[3];
        double tx = 2 * (y * v[2] - z * v[1]);
        double ty = 2 * (z * v[0] - x * v[2]);
        double tz = 2 * (x * v[1] - y * v[0]);
        return new double[]{
            v[0] + w * tx + (y * tz - z * ty),
            v[1] + w * ty + (z * tx - x * tz),
            v[2] + w * tz + (x * ty - y * tx)
        };
    }

    /**
     * The throat sits collar high and depth along toHolder in the target's upright frame. Rotating
     * it and subtracting it from the grip puts it on the grip.
     */
    public static double[] feetForGrip(double[] grip, double[] q, double collar,
            double depth, double[] toHolder) {
        double[] throat = {toHolder[0] * depth, collar, toHolder[2] * depth};
        double[] r = rotate(q, throat);
        return new double[]{grip[0] - r[0], grip[1] - r[1], grip[2] - r[2]};
    }
}
