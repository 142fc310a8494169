package dev.brivilia.ironman43.unibeam.client;

import dev.brivilia.ironman43.unibeam.Unibeam43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * One suit wearer's beam state, clocked in fractional ticks.
 * <p>
 * Edges ({@link #startCharge}, {@link #startBeam}, {@link #end}, {@link #cancel}) stamp timestamps; the
 * readings ({@link #pose}, {@link #charge}, {@link #beam}, {@link #reactor}, ...) derive every envelope
 * from those stamps and the current time.
 * <p>
 * {@link #qaClock} lets the QA harness freeze time and scrub the timeline deterministically; when it is
 * {@link Double#NaN} the clock follows the frame's partial-tick gametime.
 */
public final class UniVis43 {
    /** Sentinel for an unset lifecycle timestamp. */
    public static final double NONE = -1.0e9;

    static final Map<Integer, UniVis43> ALL = new HashMap<>();

    /** QA override: a synthetic clock the test harness scrubs (NaN = follow real gametime). */
    public static double qaClock = Double.NaN;

    static final float POSE_IN = 4.0F;
    static final float POSE_HOLD = 3.0F;
    static final float POSE_OUT = 8.0F;
    static final float BEAM_IN = 2.0F;
    static final float BEAM_OUT = 5.0F;
    static final float CANCEL_OUT = 6.0F;
    static final float AFTERGLOW = 12.0F;

    final int id;

    /** Button down, charge rising. */
    boolean charging;
    /** The beam is firing. */
    boolean beaming;

    /** When the charge started. {@link #NONE} = idle. */
    double chargeAt = NONE;
    /** When the beam ignited. */
    double beamAt = NONE;
    /** When a firing beam ended. {@link #NONE} if it never did. */
    double endAt = NONE;
    /** When a charge was cancelled. {@link #NONE} if it never was. */
    double cancelAt = NONE;

    /** Ground amount, with the previous tick's value for interpolation. */
    float ground, oldGround;

    /** Pending stop time; every edge clears it. */
    double stopDue = NONE;

    /** Per-arm pose flags. */
    final boolean[] armTaken = new boolean[2];

    UniVis43(int id) {
        this.id = id;
    }

    public static UniVis43 get(int id) {
        return ALL.get(id);
    }

    static UniVis43 of(int id) {
        return ALL.computeIfAbsent(id, UniVis43::new);
    }

    static void clear() {
        ALL.clear();
    }

    // ===== the clock =====

    /**
     * The timeline's "now": fractional gametime (gametime plus the frame's partial tick), or
     * {@link #qaClock} when the QA harness has set it. Every timestamp shares this unit.
     */
    public static double time(float partial) {
        // A set qaClock wins even when no world is loaded.
        if (!Double.isNaN(qaClock)) return qaClock;
        Minecraft mc = Minecraft.m_91087_();
        // With no world loaded, time reads 0.
        return mc.f_91073_ == null ? 0.0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /** Integer gametime, for edges that have no partial tick of their own. */
    static double now() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0.0 : mc.f_91073_.m_46467_();
    }

    // ===== the edges =====

    /** Charging or beaming. */
    public boolean on() {
        return charging || beaming;
    }

    /** The button went DOWN. */
    void startCharge(double t0) {
        charging = true;
        beaming = false;
        chargeAt = t0;
        beamAt = NONE;
        endAt = NONE;
        cancelAt = NONE;
        stopDue = NONE;
    }

    /**
     * The beam ignites. If no plausible charge precedes it, the charge start is backdated so the
     * charge timeline stays consistent.
     */
    void startBeam(double t0) {
        // A beam with no charge, a charge stamped after ignition, or one more than 73 ticks old
        // gets a charge start backdated by the full 33-tick charge. Ignition at t0 = 100 with no
        // charge gives chargeAt = 67, so pose() already reads fully raised at ignition.
        if (chargeAt == NONE || chargeAt > t0 || t0 - chargeAt > 73.0) chargeAt = t0 - 33.0;
        charging = false;
        beaming = true;
        beamAt = t0;
        endAt = NONE;
        cancelAt = NONE;
        stopDue = NONE;
    }

    /** Release: stamps {@code endAt} only when a beam was actually firing. */
    void end(double t0) {
        // Clamping to beamAt keeps endAt >= beamAt, which beam(), letGo() and the afterglow all
        // require before they honour the end.
        if (beaming) endAt = Math.max(t0, beamAt);
        beaming = false;
        charging = false;
        stopDue = NONE;
    }

    /** Cancel: stamps {@code cancelAt} only when a charge was live. */
    void cancel(double t0) {
        // Clamping to chargeAt keeps cancelAt >= chargeAt, which charge(), reactor() and letGo()
        // require before they honour the cancel.
        if (charging) cancelAt = Math.max(t0, chargeAt);
        charging = false;
        stopDue = NONE;
    }

    /** The latest end or cancel belonging to the current charge, or {@link #NONE} while still on. */
    double letGo() {
        if (on()) return NONE;
        double s = NONE;
        // Stamps older than the current charge never count; on a tie the end wins, since a cancel
        // must be strictly later.
        if (endAt != NONE && endAt >= chargeAt) s = endAt;
        if (cancelAt != NONE && cancelAt >= chargeAt && cancelAt > s) s = cancelAt;
        return s;
    }

    // ===== the readings =====

    /** The pose 0→1: eases in from the charge start, holds after let-go, then eases out. */
    public float pose(double t) {
        if (chargeAt == NONE || t < chargeAt) return 0f;
        double g = letGo();
        if (g == NONE) return Unibeam43.smooth((float) ((t - chargeAt) / POSE_IN));
        // The ease-in freezes at let-go. A release 2 ticks into a charge holds smooth(0.5) for
        // POSE_HOLD ticks, then fades over POSE_OUT.
        float in = Unibeam43.smooth((float) ((Math.min(t, g) - chargeAt) / POSE_IN));
        if (t <= g + POSE_HOLD) return in;
        return in * (1f - Unibeam43.smooth((float) ((t - g - POSE_HOLD) / POSE_OUT)));
    }

    /**
     * The charge 0→1 over 33 ticks from the charge start. Drops to 0 once the beam ignites; a cancel
     * holds the level reached at the cancel and fades it out from there.
     */
    public float charge(double t) {
        if (chargeAt == NONE || t < chargeAt) return 0f;
        // Ignition zeroes the charge at once; the beam takes over from there.
        if (beamAt != NONE && beamAt >= chargeAt && t >= beamAt) return 0f;
        if (cancelAt != NONE && cancelAt >= chargeAt && t >= cancelAt) {
            // the level reached at the cancel, then decays
            float at = Mth.m_14036_((float) ((cancelAt - chargeAt) / 33.0), 0f, 1f);
            return at * (1f - Unibeam43.smooth((float) ((t - cancelAt) / CANCEL_OUT)));
        }
        // A charge released by end() before any beam has no cancel stamp, so it drops to 0 at
        // once.
        if (!charging && beamAt == NONE && cancelAt == NONE) return 0f;
        return Mth.m_14036_((float) ((t - chargeAt) / 33.0), 0f, 1f);
    }

    /** Charge age in ticks, or {@code -1} when there is no visible charge. */
    public float chargeAge(double t) {
        if (chargeAt == NONE || t < chargeAt) return -1f;
        // Also -1 after ignition and once a cancel fade finishes, because charge() reads 0 then.
        if (charge(t) <= 0f) return -1f;
        return (float) (t - chargeAt);
    }

    /** The beam envelope 0→1: a one-tick ramp at ignition, a fade after the end. */
    public float beam(double t) {
        if (beamAt == NONE || t < beamAt) return 0f;
        float in = Mth.m_14036_((float) ((t - beamAt) / 1.0), 0f, 1f);
        if (endAt != NONE && endAt >= beamAt) {
            if (t <= endAt) return in;
            return in * (1f - Unibeam43.smooth((float) ((t - endAt) / BEAM_OUT)));
        }
        // With no end stamp, the beam reads only while beaming is set.
        return !beaming && endAt == NONE ? 0f : in;
    }

    /** The beam's reach 0→1, starting the tick the beam ignites. */
    public float reach(double t) {
        if (beamAt == NONE || t < beamAt) return 0f;
        float x = Mth.m_14036_((float) ((t - beamAt) / BEAM_IN), 0f, 1f);
        // x = 0.5 gives 0.75, so reach leads the linear ramp.
        return 1f - (1f - x) * (1f - x); // ease-out
    }

    /** The ignite impulse 1→0 over the first 4 ticks of the beam. */
    public float ignite(double t) {
        if (beamAt == NONE || t < beamAt) return 0f;
        float a = (float) (t - beamAt);
        return a >= 4.0f ? 0f : 1f - Unibeam43.smooth(a / 4.0f);
    }

    /** Ticks since the beam ignited, or 0 before it. */
    public float beamAge(double t) {
        return beamAt == NONE || t < beamAt ? 0f : (float) (t - beamAt);
    }

    /**
     * The core reactor 0→1: follows the charge level, holds high with a slight flicker while the beam
     * is on, and glows down for a while after the beam ends.
     */
    public float reactor(double t) {
        float c = charge(t);
        float b = beam(t);
        float level = 0f;
        if (c > 0f) {
            float age = (float) (t - chargeAt);
            // The level at the cancel comes from UniGather43, but it fades over CANCEL_OUT ticks
            // just as charge() does.
            if (cancelAt != NONE && cancelAt >= chargeAt && t >= cancelAt) { // decay from the level at the cancel
                float at = (float) (cancelAt - chargeAt);
                level = UniGather43.level(at) * (1f - Unibeam43.smooth((float) ((t - cancelAt) / CANCEL_OUT)));
            } else level = UniGather43.level(age);
        }
        if (b > 0f) { // held high, a gentle flicker so it reads live
            // The product of the sines lies in [-1, 1], so the flicker stays within 0.88 to 1.0.
            float flicker = 0.94f + 0.06f * Mth.m_14031_((float) t * 3.1f) * Mth.m_14031_((float) t * 1.7f + 0.6f);
            level = Math.max(level, b * flicker);
        }
        // afterglow after a beam ends
        if (endAt != NONE && endAt >= beamAt && t > endAt) {
            float a = (float) (t - endAt);
            // The afterglow is quadratic: 0.85 at the end, about 0.21 six ticks later, and 0 from
            // AFTERGLOW on.
            level = Math.max(level, a >= AFTERGLOW ? 0f
                : 0.85f * (1f - a / AFTERGLOW) * (1f - a / AFTERGLOW));
        }
        return Mth.m_14036_(level, 0f, 1f);
    }

    /** Alive or still decaying. */
    public boolean shows(double t) {
        return pose(t) > 0f || reactor(t) > 0f || beam(t) > 0f;
    }

    float ground(float partialTick) {
        // partialTick 0 gives oldGround and 1 gives ground.
        return Mth.m_14179_(partialTick, oldGround, ground);
    }
}
