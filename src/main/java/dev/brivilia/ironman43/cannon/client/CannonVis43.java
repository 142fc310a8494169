package dev.brivilia.ironman43.cannon.client;

import dev.brivilia.ironman43.cannon.IronManCannon43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side timing of the cannon hands: forming, melting, charging, beams and arm poses, per
 * arm where the claw mode seats each arm on its own. Timestamps are world-tick clocks.
 */
public final class CannonVis43 {

    /** No event scheduled. */
    public static final double NONE = -1.0e9;
    /**
     * Keyed by id. of() creates an entry on demand, get() returns null for unknown ids.
     */
    static final Map<Integer, CannonVis43> ALL = new HashMap<>();
    /**
     * When not NaN, this replaces the world clock. now() floors it.
     */
    public static double qaClock = Double.NaN;

    public static final int GONE = 0;
    public static final int FORMING = 1;
    public static final int OUT = 2;
    public static final int MELTING = 3;

    public static CannonVis43 get(int id) {
        return ALL.get(id);
    }

    public static CannonVis43 of(int id) {
        return ALL.computeIfAbsent(id, CannonVis43::new);
    }

    /** Forget every animation clock. */
    static void clear() {
        ALL.clear();
    }

    /**
     * The tick count plus partial tick, or 0 without a level.
     */
    public static double time(float partial) {
        if (!Double.isNaN(qaClock)) return qaClock;
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /** Whole world ticks. */
    public static double now() {
        if (!Double.isNaN(qaClock)) return Math.floor(qaClock);
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0 : mc.f_91073_.m_46467_();
    }

    /**
     * Ticks to seconds at 20 per second: 30 ticks give 1.5 s.
     */
    static float sec(double t, double at) {
        return (float) ((t - at) / 20.0);
    }

    final int id;

    // ---- live state ----
    public boolean fin;
    public boolean claw;
    public boolean on;
    public double at = NONE;
    /** Melt quickly. */
    public boolean fast;

    // ---- strike streams ----
    /** 1 charging, 2 beams live. */
    public int fire;
    public double fireAt = NONE;
    /** When the beams cut off (their fade-out anchor). */
    public double endAt = NONE;
    /** When the current cool-down ends. */
    public double coolUntil = NONE;
    /** When the arms started lowering. */
    public double downAt = NONE;
    /** The {@link #arms(double)} value when the lowering began (the animation reverses from here). */
    public float downFrom;
    /** The {@link #arms(double)} value when the raise began. */
    public float upFrom;

    // ---- finger frames ----
    static final float CLAW_REST = 0.42f;
    final Vec3[] panel = new Vec3[4];
    final Vec3[] front = new Vec3[4];
    final Vec3[] thruster = new Vec3[4];
    final Vec3[] muzzle = new Vec3[2];
    int anchorFrame = -100;
    final float[][] fpMuzzle = new float[2][3];
    /**
     * Half of Long.MIN_VALUE is far in the past, yet a current time minus it stays within long
     * range.
     */
    final long[] fpAt = {Long.MIN_VALUE / 2, Long.MIN_VALUE / 2};
    float fpTan = 0.7002f;
    boolean fpView;

    // ---- sound schedule ----
    double formSound = NONE;
    double meltSound = NONE;
    double chargeSound = NONE;
    double fireSound = NONE;
    double endSound = NONE;
    double handSound = NONE;
    double lowerSound = NONE;

    // ---- spring lag ----
    final double[] lagX = new double[4], lagY = new double[4], lagZ = new double[4];
    final double[] velX = new double[4], velY = new double[4], velZ = new double[4];
    double yawLag, yawVel;
    double lagPX, lagPY, lagPZ;
    double lagT = NONE;
    float lagYaw;

    // ---- per-hand presence: bit 0/1 = the two arms ----
    public int arms = 3;
    public int armsWant = 3;
    /** When each arm last formed or melted on its own. */
    public final double[] armAt = {NONE, NONE};
    public double handsAt = NONE;
    public int armsBefore = 3;
    double handsSound = NONE;

    CannonVis43(int id) {
        this.id = id;
    }

    float meltS() {
        // fast takes precedence over claw.
        return fast ? 0.35f : claw ? 0.6f : 1.6f;
    }

    float formS() {
        return claw ? 1.0f : 1.3f;
    }

    public boolean ours() {
        return fin || claw;
    }

    public int mode(double t) {
        // NONE means settled: the mode follows on alone. A start tick still in the future keeps
        // the previous state.
        if (at == NONE) return on ? OUT : GONE;
        float s = sec(t, at);
        if (on) return s < 0 ? GONE : s < formS() ? FORMING : OUT;
        return s < 0 ? OUT : s < meltS() ? MELTING : GONE;
    }

    // ---- derived ----
    public float seconds(double t) {
        // 99 s when unscheduled, so every time threshold reads as long passed.
        return at == NONE ? 99.0f : sec(t, at);
    }

    public boolean present(double t) {
        return mode(t) != GONE;
    }

    public boolean armOn(int side) {
        return (arms >> side & 1) != 0;
    }

    /** Whether this arm runs on its own timing (claw mode only). */
    boolean ownArm(double t, int side) {
        // An arm that is on runs its own clock only when it formed after the shared start. An arm
        // that is off does so only during its 0.6 s melt.
        if (!claw || armAt[side] == NONE) return false;
        if (armOn(side)) return on && armAt[side] > at;
        float u = sec(t, armAt[side]);
        return u >= 0 && u < 0.6f;
    }

    /** This arm's own mode: its own seat in claw mode, otherwise the shared mode when the arm is on. */
    public int sideMode(double t, int side) {
        if (!claw) return armOn(side) ? mode(t) : GONE;
        if (ownArm(t, side)) {
            // An off arm only has its own clock during that melt window, so it is always MELTING
            // here.
            if (!armOn(side)) return MELTING;
            float u = sec(t, armAt[side]);
            return u < 0 ? GONE : u < formS() ? FORMING : OUT;
        }
        return armOn(side) ? mode(t) : GONE;
    }

    /** Seconds on this arm's clock. */
    public float sideSeconds(double t, int side) {
        return ownArm(t, side) ? sec(t, armAt[side]) : seconds(t);
    }

    /** This side's melt duration. */
    public float sideMeltS(double t, int side) {
        return ownArm(t, side) ? 0.6f : meltS();
    }

    public float sideReady(double t, int side) {
        if (!claw) return armOn(side) ? 1 : 0;
        int m = sideMode(t, side);
        if (m == MELTING) {
            return ownArm(t, side)
                    ? 1.0f - IronManCannon43.smooth(0, 0.25f, sideSeconds(t, side) / sideMeltS(t, side)) : 1;
        }
        return m == OUT ? 1 : 0;
    }

    public float sidePower(double t, int side) {
        if (!ownArm(t, side)) return power(t);
        float s = sideSeconds(t, side);
        float act = Math.max(charge(t), beams(t)) * sideReady(t, side);
        switch (sideMode(t, side)) {
            case FORMING -> {
                // A 0.9-high flash peaks at 0.92 s and is 0.08 s wide, over a base glow of 0.42
                // near the end of forming.
                return Math.max(0.42f * IronManCannon43.smooth(0.85f, 1, s / formS()),
                        Math.max(0, 1 - Math.abs(s - 0.92f) / 0.08f) * 0.9f);
            }
            case OUT -> {
                return 0.42f + 0.85f * act;
            }
            case MELTING -> {
                return 0.42f * (1 - IronManCannon43.smooth(0, 0.2f, s / sideMeltS(t, side)))
                        + 0.85f * act;
            }
            default -> {
                return 0;
            }
        }
    }

    public float sideEnergy(double t, int side) {
        if (!ownArm(t, side)) return energy(t);
        // Idle power counts for at most 0.35, and activity adds on top.
        return Math.min(sidePower(t, side), 0.35f) + 1.3f * Math.max(charge(t), beams(t)) * sideReady(t, side);
    }

    /** Bit mask of the present sides. */
    public int sideMask(double t) {
        return (sideMode(t, 0) != GONE ? 1 : 0) | (sideMode(t, 1) != GONE ? 2 : 0);
    }

    public boolean takesFire(double t) {
        return on || fire != 0;
    }

    /** The charge start tick (see {@link IronManCannon43#chargeStart}). */
    public double chargeStart() {
        return IronManCannon43.chargeStart(claw, at, fireAt);
    }

    public float charge(double t) {
        // The charge ramps over 0.5 s from the charge start tick.
        if (fire == 1 && fireAt != NONE) return IronManCannon43.smooth(sec(t, chargeStart()) / 0.5f);
        return 0;
    }

    /** 0..1 arm raise: ramps up from {@link #upFrom} while firing, down from {@link #downFrom} after. */
    public float arms(double t) {
        if (fire != 0 && fireAt != NONE) {
            if (fire == 2) return 1;
            // The raise eases from upFrom to 1 over 0.75 s. Once fire is 2 it holds at 1.
            return upFrom + (1 - upFrom) * IronManCannon43.smooth(sec(t, fireAt) / 0.75f);
        }
        if (downAt == NONE) return 0;
        float s = sec(t, downAt);
        // Before downAt the arms hold at downFrom, then sink to 0 over 0.6 s.
        return s < 0 ? downFrom : downFrom * (1 - IronManCannon43.smooth(s / 0.6f));
    }

    public double boltUp = NONE;
    public double boltLast = NONE;
    public boolean boltHeld;
    static final double BOLT_RISE = 2.5;
    static final double BOLT_HOLD = 12.0;
    static final double BOLT_DOWN = 8.0;

    public float boltArms(double t) {
        if (boltUp == NONE || t < boltUp) return 0;
        float up = IronManCannon43.smooth((float) ((t - boltUp) / BOLT_RISE));
        if (boltHeld) return up;
        // Bolt constants are in ticks. The hold runs 12 ticks past the later of boltUp and
        // boltLast, then fades over 8. boltHeld keeps the arms up.
        double hold = Math.max(boltUp, boltLast == NONE ? boltUp : boltLast) + BOLT_HOLD;
        return t <= hold ? up : up * (1 - IronManCannon43.smooth((float) ((t - hold) / BOLT_DOWN)));
    }

    public boolean hands(double t) {
        return claw ? present(t) : arms(t) > 0;
    }

    /** Begin lowering the arms from the current position. */
    void lower(double now) {
        if (fire != 0) {
            // Snapshot the current raise so lowering starts where the arms are. This happens only
            // while fire is non-zero.
            downFrom = arms(now);
            downAt = now;
        }
    }

    /** Begin the raise from the current position. */
    void raise(double now) {
        // The value is read before downAt is cleared, so a raise during lowering starts from the
        // lowered pose. While already firing, the running ramp is left alone.
        if (fire == 0) upFrom = arms(now);
        downAt = NONE;
    }

    public float beams(double t) {
        if (fire == 2 && fireAt != NONE) return IronManCannon43.smooth(sec(t, fireAt) / 0.08f);
        if (endAt != NONE) {
            float s = sec(t, endAt);
            // The negated tests send a NaN s to 0. The fade lasts 0.3 s after endAt.
            return !(s < 0) && !(s > 0.3f) ? 1 - IronManCannon43.smooth(s / 0.3f) : 0;
        }
        return 0;
    }

    public float power(double t) {
        int m = mode(t);
        float s = seconds(t);
        if (claw) {
            float act = Math.max(charge(t), beams(t));
            switch (m) {
                case FORMING -> {
                    return Math.max(Math.max(0, 1 - Math.abs(s - 0.92f) / 0.08f) * 0.9f,
                            0.42f * IronManCannon43.smooth(0.85f, 1, s / formS()));
                }
                case OUT -> {
                    return 0.42f + 0.85f * act;
                }
                case MELTING -> {
                    return 0.42f * (1 - IronManCannon43.smooth(0, 0.2f, s / meltS()));
                }
                default -> {
                    return 0;
                }
            }
        }
        switch (m) {
            case FORMING -> {
                // The band 0.82..1 here is in raw seconds, not a fraction of formS as in claw
                // mode.
                return 0.8f * IronManCannon43.smooth(0.82f, 1, s) + 0.55f * chargeFlash(t);
            }
            case OUT -> {
                return 0.8f + 0.45f * Math.max(charge(t), beams(t));
            }
            case MELTING -> {
                // The band is 0..0.08 of meltS: about 0.13 s for a 1.6 s melt.
                return 0.8f * (1 - IronManCannon43.smooth(0, 0.08f, s / meltS()));
            }
            default -> {
                return 0;
            }
        }
    }

    /** Gaussian flash around 1.05 s into forming (not in claw mode). */
    public float chargeFlash(double t) {
        if (!claw && mode(t) == FORMING) {
            float e = (seconds(t) - 1.05f) / 0.08f;
            // This peaks at 1 at 1.05 s. At 1.13 s it is e^-1, about 0.37.
            return (float) Math.exp(-e * e);
        }
        return 0;
    }

    public float energy(double t) {
        float p = power(t);
        if (claw) return Math.min(p, 0.35f) + 1.3f * Math.max(charge(t), beams(t));
        // Idle power is capped at 0.5 and the charge or beam activity is added at weight 1.2. Claw
        // mode caps at 0.35 with weight 1.3.
        return Math.min(p, 0.5f) + 1.2f * Math.max(charge(t), beams(t));
    }
}
