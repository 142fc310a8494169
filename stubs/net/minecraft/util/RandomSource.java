// Stand-in for Minecraft's net.minecraft.util.RandomSource, written for this mod from its callers; not the real class.
package net.minecraft.util;

import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

public interface RandomSource {
    /** Seeds handed out in order, so that a run of the stand-in game repeats itself. */
    AtomicLong SEEDS = new AtomicLong(20);

    /** A new source with a fresh seed. */
    static RandomSource m_216327_() {
        return new Simple(new Random(SEEDS.getAndIncrement()));
    }

    /** A new source with the given seed. */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** nextInt. */
    int m_188502_();

    /** nextInt(bound). */
    int m_188503_(int bound);

    /** nextLong. */
    long m_188505_();

    /** nextFloat in [0, 1). */
    float m_188501_();

    /** nextDouble in [0, 1). */
    double m_188500_();

    /** nextGaussian. */
    double m_188583_();

    /** nextBoolean. */
    boolean m_188499_();

    /** java.util.Random based source. */
    final class Simple implements RandomSource {
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override public int m_188502_() { return random.nextInt(); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
        @Override public double m_188583_() { return random.nextGaussian(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
    }
}
