package dev.brivilia.breath39;

import net.minecraft.world.entity.LivingEntity;

/** Per-player breath state; reset() binds it to a player, free() returns it to unused. */
final class BreathEmitter39 {

    // ---- breath kinds ----
    static final int COLD = 2, WIND = 1;

    // ---- lifecycle ----
    LivingEntity player;
    /**
     * Comparing a stored gen with the current one shows whether this slot was rebound or freed in
     * between.
     */
    int playerId = -1, kind, gen;   // gen is bumped on every reset and free
    boolean active, wasActive;
    float env, envO;
    boolean seen;
    int age, idle;
    // ---- the line ----
    double ox, oy, oz, ax, ay, az;
    /**
     * Starts as a unit vector along X so the line has a direction before it is first aimed.
     */
    double ux = 1, uy, uz;
    double vx, vy, vz;
    float len, lenO;
    float maxLen, reach, reachO;
    float span;
    /** Marker for a floor entry that has not been set. */
    static final float NO_FLOOR = -1e9f;
    /**
     * Entries equal to NO_FLOOR are unset, and floorValid is cleared on reset.
     */
    final float[] floor = new float[26];
    boolean floorValid;
    // ---- pass results ----
    boolean hit;
    double hx, hy, hz;
    int hitFace;
    int hbx, hby, hbz;
    double ex, ey, ez;
    float light = 1f;
    // ---- motion ----
    double velX, velY, velZ;
    // ---- spawn accumulators ----
    float accMist, accCore, accWisp, accGlint, accFlake, accSplash, accStreak,
        accGust, accGround, accLeaf, accDecal;
    // ---- frame snapshot of the line ----
    float fox, foy, foz, fax, fay, faz, fux, fuy, fuz, fvx, fvy, fvz;
    float flen, fwall, fenv;
    boolean fSelf;

    /**
     * Must run before reuse: free() leaves the line, hit data and accumulators as they were, and
     * this clears them.
     */
    void reset(LivingEntity p, int kind) {
        player = p;
        playerId = p.m_19879_();
        this.kind = kind;
        gen++;
        active = false;
        wasActive = false;
        env = 0f;
        envO = 0f;
        age = 0;
        idle = 0;
        seen = true;
        len = 0;
        lenO = 0;
        reach = 0;
        reachO = 0;
        floorValid = false;
        hit = false;
        light = 1f;
        accSplash = 0;
        accFlake = 0;
        accGlint = 0;
        accWisp = 0;
        accCore = 0;
        accMist = 0;
        accGust = 0;
        accDecal = 0;
        accLeaf = 0;
        accGround = 0;
        accStreak = 0;
        ux = 1;
        uy = 0;
        uz = 0;
    }

    void free() {
        player = null;
        playerId = -1;
        // Kind 0 is neither COLD nor WIND.
        kind = 0;
        active = false;
        env = 0;
        envO = 0;
        gen++;
    }

    /**
     * Only reset() makes a slot used; free() sets playerId back to -1.
     */
    boolean used() { return playerId >= 0; }
}
