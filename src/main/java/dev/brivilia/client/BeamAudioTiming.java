/*
 * Computes gain curves and mute transitions for a beam sound made of an intro sample crossfaded
 * into a sustain sample. forMode picks one of two SampleTiming constants whose gains depend on
 * playback age in nanoseconds. PlaybackClock supplies that age with paused spans removed, and
 * MuteGate reports the moment sound returns after muting.
 */
package dev.brivilia.client;

/** Timing and edge logic for the beam audio stream. */
final class BeamAudioTiming {
    /**
     * 24000 samples at 48000 Hz give a 500 ms intro, and the 4800-sample overlap is 100 ms, so the
     * sustain starts fading in at 400 ms.
     */
    static final SampleTiming NORMAL = new SampleTiming(24000, 48000, 4800, true);
    static final SampleTiming BLAST = new SampleTiming(38400, 48000, 4800, false);

    private BeamAudioTiming() {}

    /**
     * Mode 2 selects BLAST, and every other value falls back to NORMAL.
     */
    static SampleTiming forMode(int mode) {
        return mode == 2 ? BLAST : NORMAL;
    }

    /**
     * The greater-than tests are negated so that a NaN level or gain also counts as muted.
     */
    static boolean muted(float level, float gain) {
        return !(level > 0.0f) || !(gain > 0.0f);
    }

    static final class MuteGate {
        private boolean resumePending;

        MuteGate(boolean playing) {
            resumePending = playing;
        }

        /**
         * Returns true once, on the first unmuted call after a muted call or after construction
         * with playing set; later unmuted calls return false.
         */
        boolean update(boolean muted) {
            if (muted) {
                resumePending = true;
                return false;
            }
            if (!resumePending) {
                return false;
            }
            resumePending = false;
            return true;
        }
    }

    /** Sine/cosine crossfade between the intro and sustain samples. */
    static final class SampleTiming {
        final long durationNanos;
        final long overlapNanos;
        final long sustainAtNanos;
        final boolean fadedIntroAsset;

        SampleTiming(int lengthSamples, int rate, int overlapSamples, boolean fadedIntroAsset) {
            if (lengthSamples <= 0 || rate <= 0 || overlapSamples <= 0 || overlapSamples >= lengthSamples) {
                throw new IllegalArgumentException("Invalid audio timing");
            }
            durationNanos = lengthSamples * 1_000_000_000L / rate;
            overlapNanos = overlapSamples * 1_000_000_000L / rate;
            sustainAtNanos = durationNanos - overlapNanos;
            this.fadedIntroAsset = fadedIntroAsset;
        }

        /**
         * For NORMAL at age 450 ms, progress is 0.5 and both this and introGain give about 0.707,
         * because sine and cosine keep their squares summing to 1 across the overlap.
         */
        float sustainGain(long age) {
            if (age <= sustainAtNanos) return 0.0f;
            if (age >= durationNanos) return 1.0f;
            double progress = (double) (age - sustainAtNanos) / overlapNanos;
            return (float) Math.sin(progress * Math.PI * 0.5);
        }

        float introGain(long age) {
            if (fadedIntroAsset || age <= sustainAtNanos) return 1.0f;
            if (age >= durationNanos) return 0.0f;
            double progress = (double) (age - sustainAtNanos) / overlapNanos;
            return (float) Math.cos(progress * Math.PI * 0.5);
        }
    }

    /** Time spent paused is not counted as elapsed playback. */
    static final class PlaybackClock {
        private long startedAt = Long.MIN_VALUE;
        private long pausedAt = Long.MIN_VALUE;
        private long pausedNanos;

        /**
         * Long.MIN_VALUE marks a clock that has not started or is not paused. A pause opened
         * before the start is moved to the start moment, so waiting time is never subtracted, and
         * repeated calls keep the first start.
         */
        synchronized void started(long now) {
            if (startedAt != Long.MIN_VALUE) return;
            startedAt = now;
            if (pausedAt != Long.MIN_VALUE) pausedAt = now;
        }

        synchronized void pause(long now) {
            if (pausedAt == Long.MIN_VALUE) pausedAt = now;
        }

        synchronized void resume(long now) {
            if (pausedAt == Long.MIN_VALUE) return;
            if (startedAt != Long.MIN_VALUE) pausedNanos += Math.max(0L, now - pausedAt);
            pausedAt = Long.MIN_VALUE;
        }

        synchronized long elapsed(long now) {
            if (startedAt == Long.MIN_VALUE) return 0L;
            // While paused, elapsed time stays frozen at the pause moment.
            long effectiveNow = pausedAt == Long.MIN_VALUE ? now : pausedAt;
            return Math.max(0L, effectiveNow - startedAt - pausedNanos);
        }
    }
}
