package dev.brivilia.clash43;

/**
 * The clash mechanic as plain functions of numbers, no Minecraft types.
 */
public final class ClashMath43 {
    /**
     * Must match the kind values in BeamClash43, which passes kinds through unchanged.
     */
    public static final int FIN = 1;
    public static final int STAR = 2;
    public static final int BLAST = 3;

    /** Ticks of easing from the locked position to the meeting point. */
    public static final int LOCK_TICKS = 8;

    /**
     * At force 1, pos moves 0.031 per tick, so going from 0.5 to an end at 0.1 takes about 13
     * ticks.
     */
    public static final float PUSH = 0.62f;        // pos per second at full force
    /**
     * Also used as the lock gap in BeamClash43.
     */
    public static final double END_GAP = 0.9;      // decisive distance from the shooter

    private ClashMath43() {
    }

    /** Beam base strength, equal for every kind. */
    public static float base(int kind) {
        return 1.0f;
    }

    /** Current power at age s with the shooter's energy in [0,1]. */
    public static float power(int kind, float s, float energy) {
        // Energy is clamped to 0..1 and maps to a 0.6..1.0 multiplier, so an empty shooter keeps
        // 60% power.
        float egy = 0.6f + 0.4f * Math.max(0f, Math.min(1f, energy));
        if (kind == BLAST) {
            return base(kind) * grow(kind, s) * egy;
        }
        float held = Math.max(0f, s - 0.4f);
        // fin and star start with a boost that fades after the first 0.4 s
        return base(kind) * (1f + 0.45f * (float) Math.exp(-held / 0.7f)) * egy;
    }

    /** Blast grows with hold time; other kinds stay at 1. */
    public static float grow(int kind, float s) {
        if (kind != BLAST) {
            return 1f;
        }
        // At 2.4 s grow is 2.6.
        return 1f + 0.80f * Math.max(0f, s - 0.4f);
    }

    /** Rendered width factor, capped at 2.6. */
    public static float look(int kind, float s) {
        // grow 2.6 gives 2.12; the cap is reached near s 3.26.
        return Math.min(2.6f, 1f + (grow(kind, s) - 1f) * 0.7f);
    }

    /** Signed edge, + favours A. Equal powers give zero. */
    public static float force(float pa, float pb) {
        // Range is -1..1 for non-negative powers. The floor on the sum keeps two zero powers at 0
        // rather than dividing by zero.
        return (pa - pb) / Math.max(0.0001f, pa + pb);
    }

    /**
     * Step the shared position by one tick. During the lock phase it eases from
     * the opening position toward the middle; afterwards it moves by the force.
     */
    public static float step(float pos, float pos0, int age, float pa, float pb) {
        if (age < LOCK_TICKS) {
            // Ease out: age 0 gives e of about 0.23 and age 7 gives exactly 1, so pos is 0.5 when
            // the easing ends.
            float t = (age + 1) / (float) LOCK_TICKS;
            float e = 1f - (1f - t) * (1f - t);
            return pos0 + (0.5f - pos0) * e;
        }
        // Powers 1.2 and 0.8 give force 0.2, which moves pos 0.0062 per tick toward B.
        return pos + PUSH * force(pa, pb) / 20f;
    }

    /** The opening position from the firing order: simultaneous is neutral. */
    public static float start(int sinceA, int sinceB) {
        int lead = sinceB - sinceA;    // positive: A fired first, A holds ground
        // Starts fewer than 6 ticks apart count as simultaneous.
        if (Math.abs(lead) < 6) {
            return 0.5f;
        }
        // The side that fired first starts the line nearer the other shooter.
        return lead > 0 ? 0.82f : 0.18f;
    }

    /** Where each side ends the contest, as a fraction across. */
    public static float endA(double len) {
        // Capped at 0.2 of the line: 9 blocks gives 0.1, and anything up to 4.5 gives 0.2. Lengths
        // under 1 count as 1.
        return (float) Math.min(0.2, END_GAP / Math.max(1.0, len));
    }

    public static float endB(double len) {
        return 1f - endA(len);
    }

    /** Blast damage grows with the clash duration, capped at 18. */
    public static float damage(float s) {
        // 2 s gives 14; the cap of 18 is reached at about 3.33 s.
        return Math.min(18f, 8f + 3f * s);
    }
}
