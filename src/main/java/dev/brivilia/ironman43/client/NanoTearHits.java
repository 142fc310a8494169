package dev.brivilia.ironman43.client;

/** 16 hit slots, each x, y, z and intensity. */
final class NanoTearHits {
    /**
     * field() reads hits in groups of four, so each array holds SLOTS * 4 = 64 floats.
     */
    static final int SLOTS = 16;

    private NanoTearHits() {
    }
}
