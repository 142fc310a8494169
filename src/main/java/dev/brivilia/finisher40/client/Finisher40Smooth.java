package dev.brivilia.finisher40.client;

/**
 * Smooth follow of a remote position: observed positions are buffered with
 * timestamps in a small ring, and the output is sampled along that track by a
 * playback clock running behind the newest sample. When the buffer runs too
 * far ahead, the clock runs faster for a while to catch up; a jump beyond
 * SNAP restarts the track.
 */
final class Finisher40Smooth {
    static final int SIZE = 8;                 // ring buffer capacity
    static final double MARGIN = 0.45;         // extra span added when the clock is rebased
    static final double BUFFER_MAX = 1.7;      // lead beyond which playback speeds up
    static final double CATCH_UP_RATE = 1.15;  // playback rate while catching up
    static final double SNAP = 24.0;           // jump distance that restarts the track

    private final double[] times = new double[SIZE];
    private final double[] xs = new double[SIZE];
    private final double[] ys = new double[SIZE];
    private final double[] zs = new double[SIZE];
    private int count, head;
    private double renderT;
    private double lastNow = Double.NaN;
    private double seenX, seenY, seenZ;
    boolean active;

    /** The output sample plus observables for telemetry. */
    double x, y, z;            // the sampled position
    double lag;                // distance from the sample to the newest position
    double stepX, stepY, stepZ;
    int reanchors;             // clock rebases

    void start(double now, double px, double py, double pz) {
        active = true; count = 0; head = 0;
        push(now, px, py, pz);
        renderT = now; lastNow = now;
        x = px; y = py; z = pz; lag = 0;
    }

    void stop() { active = false; count = 0; lastNow = Double.NaN; }

    private void push(double t, double px, double py, double pz) {
        // step is the move from the previous newest sample, and the first sample after start has
        // none.
        if (count > 0) { stepX = px - xs[head]; stepY = py - ys[head]; stepZ = pz - zs[head]; }
        else { stepX = 0; stepY = 0; stepZ = 0; }
        // Advancing before writing keeps head on the newest sample. Past SIZE the oldest is
        // overwritten and count stays at SIZE.
        head = (head + 1) % SIZE;
        times[head] = t; xs[head] = px; ys[head] = py; zs[head] = pz;
        if (count < SIZE) count++;
        seenX = px; seenY = py; seenZ = pz;
    }

    /** Nth newest sample (0 = newest). */
    private int index(int ago) { return (head - ago + SIZE * 2) % SIZE; }

    /** A new observed position. An unchanged position stamps nothing; a jump
     *  beyond SNAP restarts the track. Otherwise a sample is appended one
     *  span after the newest, the span stretched for a step much longer than
     *  the previous one. When the playback clock already sits on the newest
     *  sample, that sample is moved to the clock and the span gets MARGIN
     *  extra, so the clock never reverses. */
    void observe(double now, double px, double py, double pz) {
        if (!active) return;
        // Exact equality means a repeat of the last seen position adds no sample, so the clock can
        // play the track out.
        if (px == seenX && py == seenY && pz == seenZ) return;
        double dx = px - seenX, dy = py - seenY, dz = pz - seenZ;
        // Compared squared against 576 (24 squared) to avoid a square root.
        if (dx * dx + dy * dy + dz * dz > SNAP * SNAP) { start(now, px, py, pz); return; }
        double newest = times[head];
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double segLen = Math.sqrt(stepX * stepX + stepY * stepY + stepZ * stepZ);
        // A step much longer than the previous one gets a proportionally
        // longer span (at most 4), keeping the previous tempo.
        double segSpan = 1.0;
        // Previous step 0.5 and new step 1.5 gives 1.5 > 0.9, so span 3.0. A new step of 3.0 would
        // give 6, capped at 4. A previous step of 0.05 or less keeps span 1.
        if (segLen > 0.05 && len > 1.8 * segLen) segSpan = Math.min(4.0, len / segLen);
        double t;
        if (renderT >= newest - 1e-9) {
            // The clock sat on the front: rebase the newest sample onto it.
            newest = renderT; times[head] = newest; segSpan += MARGIN;
            reanchors++;
        }
        t = newest + segSpan;
        // With newest 10, now 7 and span 1, t is 11, which exceeds 9 and becomes max(10.25, 8) =
        // 10.25, still after newest.
        if (t > now + 1.0 + segSpan)
            // Too far ahead of now: pull the timestamp back.
            t = Math.max(newest + 0.25, now + segSpan);
        push(t, px, py, pz);
    }

    /** Advances the playback clock, then scans back from the newest sample
     *  for the segment containing it and interpolates. */
    void sample(double now) {
        if (!active || count == 0) return;
        // Time going backwards counts as no time.
        double dt = Double.isNaN(lastNow) ? 0 : Math.max(0, now - lastNow);
        lastNow = now;
        double newest = times[head];
        // With a lead of 2 and dt 1, the clock advances by 1.15.
        renderT += dt * (newest - renderT > BUFFER_MAX ? CATCH_UP_RATE : 1.0);
        if (renderT >= newest) {              // out of track: hold the newest
            renderT = newest; x = xs[head]; y = ys[head]; z = zs[head];
            lag = 0; return;
        }
        int iNew = head;
        for (int ago = 1; ago < count; ago++) {
            int iOld = index(ago);
            double tOld = times[iOld];
            if (tOld <= renderT) {
                double tNew = times[iNew];
                double span = tNew - tOld;
                // Near-equal timestamps take the newer sample rather than dividing by about zero.
                double f = span < 1e-6 ? 1.0 : (renderT - tOld) / span;
                x = xs[iOld] + (xs[iNew] - xs[iOld]) * f;
                y = ys[iOld] + (ys[iNew] - ys[iOld]) * f;
                z = zs[iOld] + (zs[iNew] - zs[iOld]) * f;
                updateLag(); return;
            }
            iNew = iOld;
        }
        // Older than the whole buffer: the oldest sample is as far back as we go.
        renderT = times[iNew];
        x = xs[iNew]; y = ys[iNew]; z = zs[iNew];
        updateLag();
    }

    private void updateLag() {
        double dx = xs[head] - x, dy = ys[head] - y, dz = zs[head] - z;
        lag = Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** True once the newest sample has been played out and the position has
     *  not moved since. */
    boolean settled(double px, double py, double pz) {
        return count > 0 && renderT >= times[head]
                && px == seenX && py == seenY && pz == seenZ;
    }
}
