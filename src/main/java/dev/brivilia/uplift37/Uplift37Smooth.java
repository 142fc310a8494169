package dev.brivilia.uplift37;

/**
 * Client-side position interpolator. Observed positions are buffered with estimated
 * timestamps and rendered slightly in the past by interpolating between samples; it
 * never extrapolates beyond the newest sample.
 * <p>
 * When the render clock has already reached the newest sample, the next sample is
 * re-anchored at the current render time with extra margin, so rendering never moves
 * backwards.
 */
final class Uplift37Smooth {
    /**
     * Ring buffer of the newest 8 samples; when full, the oldest is overwritten.
     */
    static final int SIZE = 8;
    static final double MARGIN = 0.45;
    static final double BUFFER_MAX = 1.7;
    static final double CATCH_UP_RATE = 1.15;
    /** Jumps longer than this distance restart the buffer instead of being interpolated. */
    static final double SNAP = 24.0;

    private final double[] times = new double[SIZE];
    private final double[] xs = new double[SIZE];
    private final double[] ys = new double[SIZE];
    private final double[] zs = new double[SIZE];
    private int count;
    private int head;
    private double renderT;
    /**
     * NaN marks "no previous sample call", so the first sample advances the clock by 0.
     */
    private double lastNow = Double.NaN;
    private double seenX;
    private double seenY;
    private double seenZ;

    boolean active;
    double x;
    double y;
    double z;
    double lag;
    double stepX;
    double stepY;
    double stepZ;
    int reanchors;

    void start(double now, double px, double py, double pz) {
        active = true;
        count = 0;
        head = 0;
        push(now, px, py, pz);
        renderT = now;
        lastNow = now;
        x = px;
        y = py;
        z = pz;
        lag = 0.0;
    }

    void stop() {
        active = false;
        count = 0;
        lastNow = Double.NaN;
    }

    /**
     * The step is the displacement from the previous newest sample. observe uses it to judge
     * whether the next step is unusually long.
     */
    private void push(double t, double px, double py, double pz) {
        if (count > 0) {
            stepX = px - xs[head];
            stepY = py - ys[head];
            stepZ = pz - zs[head];
        } else {
            stepX = 0;
            stepY = 0;
            stepZ = 0;
        }
        // Head advances before the write, so it always indexes the newest sample.
        head = (head + 1) % SIZE;
        times[head] = t;
        xs[head] = px;
        ys[head] = py;
        zs[head] = pz;
        if (count < SIZE) {
            count++;
        }
        seenX = px;
        seenY = py;
        seenZ = pz;
    }

    /**
     * Adding SIZE * 2 keeps the modulo argument positive, because back never exceeds count, which
     * never exceeds SIZE.
     */
    private int index(int back) {
        return (head - back + SIZE * 2) % SIZE;
    }

    void observe(double now, double px, double py, double pz) {
        // An unchanged position adds no sample, so a standing target leaves the buffer alone.
        if (!active || (px == seenX && py == seenY && pz == seenZ)) {
            return;
        }
        double dx = px - seenX;
        double dy = py - seenY;
        double dz = pz - seenZ;
        // Large jump: restart at the new position.
        if (dx * dx + dy * dy + dz * dz > SNAP * SNAP) {
            start(now, px, py, pz);
            return;
        }
        double last = times[head];
        // A step much longer than the previous one gets proportionally more time, capped at 4.
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double prev = Math.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ);
        // Example: previous step 1.0 and new step 3.0 give span 3.0; a new step of 10.0 is capped
        // at 4.0. Steps up to 1.8 times the previous one, or any step after a near-zero one, get
        // 1.0.
        double span = prev > 0.05 && len > prev * 1.8 ? Math.min(4.0, len / prev) : 1.0;
        // The newest timestamp is moved to the render time, so interpolation toward the new sample
        // starts from where rendering stands.
        if (renderT >= last - 1.0e-9) {
            last = renderT;
            times[head] = last;
            // Rendering has caught up; re-anchor at the render time and add margin.
            span += MARGIN;
            reanchors++;
        }
        double ideal = last + span;
        // Pulls back schedules running too far ahead. Example: now 10, last 15, span 1 gives 16,
        // which exceeds 12, so it becomes max(15.25, 11) = 15.25. Timestamps always rise by at
        // least 0.25.
        if (ideal > now + 1.0 + span) {
            ideal = Math.max(last + 0.25, now + span);
        }
        push(ideal, px, py, pz);
    }

    void sample(double now) {
        if (!active || count == 0) {
            return;
        }
        // A clock that steps backwards counts as 0 elapsed, so render time never regresses.
        double dt = Double.isNaN(lastNow) ? 0 : Math.max(0, now - lastNow);
        lastNow = now;
        double newest = times[head];
        // Advance slightly faster while the render clock lags too far behind the newest sample.
        renderT += dt * (newest - renderT > BUFFER_MAX ? CATCH_UP_RATE : 1.0);
        if (renderT >= newest) {
            renderT = newest;
            x = xs[head];
            y = ys[head];
            z = zs[head];
            // Caught up with the newest sample.
            lag = 0.0;
            return;
        }
        int newer = head;
        // Walks from newest to oldest to find the first sample at or before the render time, then
        // interpolates toward the next newer one.
        for (int back = 1; back < count; back++) {
            int older = index(back);
            double to = times[older];
            if (to <= renderT) {
                double tn = times[newer];
                // Near-equal timestamps would divide by almost zero, so the newer sample is used
                // outright.
                double f = tn - to < 1.0e-6 ? 1.0 : (renderT - to) / (tn - to);
                x = xs[older] + (xs[newer] - xs[older]) * f;
                y = ys[older] + (ys[newer] - ys[older]) * f;
                z = zs[older] + (zs[newer] - zs[older]) * f;
                updateLag();
                return;
            }
            newer = older;
        }
        // Render time is older than every buffered sample; clamp to the oldest one.
        renderT = times[newer];
        x = xs[newer];
        y = ys[newer];
        z = zs[newer];
        updateLag();
    }

    private void updateLag() {
        double dx = xs[head] - x;
        double dy = ys[head] - y;
        double dz = zs[head] - z;
        lag = Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * True only when rendering has reached the newest sample and the given position is the last
     * one observed.
     */
    boolean settled(double px, double py, double pz) {
        return count > 0 && renderT >= times[head]
                && px == seenX && py == seenY && pz == seenZ;
    }
}
