package dev.brivilia.ironman43.laser.client;

import dev.brivilia.ironman43.laser.IronManLaser43;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

/**
 * Per shooter laser state for the client render, keyed by entity id.
 *
 * Each beat is stamped with the tick it happened at, or NONE when it has not happened. The render values
 * (pose, build, grown, melt, beam) are derived from these stamps and the current time.
 */
public final class LaserVis43 {
    /**
     * Compared with == everywhere; the exact constant is always stored, so equality holds.
     */
    public static final double NONE = -1e9;

    static final Map<Integer, LaserVis43> ALL = new HashMap<>();

    /** When set, overrides the clock; NaN uses the client level's game time. */
    public static double qaClock = Double.NaN;

    static final float POSE_IN = 3.0F;
    static final float POSE_OUT = 8.0F;
    static final float MELT = 8.0F;
    static final float BEAM_OUT = 3.0F;

    final int id;
    double formAt = NONE;
    double beamAt = NONE;
    double endAt = NONE;
    /** When the charge was released without firing. */
    double cancelAt = NONE;
    boolean forming;
    boolean beaming;
    double stopDue = NONE;
    /** oldGround is the previous frame's ground value. */
    float ground;
    float oldGround;

    /** Which hands this weapon occupies, one bit per hand. */
    int hands = 0b11;

    public boolean hand(int hand) { return (hands >> hand & 1) != 0; }

    LaserVis43(int id) { this.id = id; }

    public static LaserVis43 get(int id) { return ALL.get(id); }

    static LaserVis43 of(int id) { return ALL.computeIfAbsent(id, LaserVis43::new); }

    static void clear() { ALL.clear(); }

    /** Game time in fractional ticks. */
    public static double time(float partial) {
        // The override is returned as is, with partial ignored; now() floors it.
        if (!Double.isNaN(qaClock)) return qaClock;
        Minecraft mc = Minecraft.m_91087_();
        // Without a client level the clock reads 0.
        return mc.f_91073_ == null ? 0 : (double) mc.f_91073_.m_46467_() + partial;
    }

    /** Whole game ticks. */
    static double now() {
        if (!Double.isNaN(qaClock)) return Math.floor(qaClock);
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
    }

    /** Charge started; resets every later beat. */
    void startForm(double t0) {
        formAt = t0;
        beamAt = endAt = cancelAt = NONE;
        forming = true;
        beaming = false;
        stopDue = NONE;
    }

    /** Beam started. A missing, future or stale charge start is moved to a full build before the beam. */
    void startBeam(double t0) {
        // Example: beam at 100 with form at 30 is 70 ticks stale, so formAt becomes 86 and build
        // is already 1 at the beam start.
        if (formAt == NONE || formAt > t0 || t0 - formAt > 54.0)
            formAt = t0 - 14.0;
        beamAt = t0;
        endAt = cancelAt = NONE;
        forming = false;
        beaming = true;
        stopDue = NONE;
    }

    /** Beam ended; the end is never stamped before the beam start. */
    void end(double t0) {
        if (beaming) {
            // An end while only charging stamps nothing; if no cancel is stamped, off() is NONE
            // and on() is false, so pose and build drop to 0 at once.
            endAt = Math.max(t0, beamAt);
        }
        beaming = false;
        forming = false;
        stopDue = NONE;
    }

    /** Charge released without firing. */
    void cancel(double t0) {
        // Kept at or after formAt so off() does not discard it.
        cancelAt = Math.max(t0, formAt);
        forming = beaming = false;
    }

    public boolean on() { return forming || beaming; }

    /** The tick the weapon started to go away, the later of end and cancel, ignoring stamps before formAt;
     *  NONE if neither applies. */
    double off() {
        double s = NONE;
        // Stamps before formAt belong to an earlier charge and are ignored.
        if (endAt != NONE && endAt >= formAt) s = endAt;
        if (cancelAt != NONE && cancelAt >= formAt && cancelAt > s) s = cancelAt;
        return s;
    }

    /** Pose blend 0..1: eases in after formAt, eases out after off(). */
    public float pose(double t) {
        if (formAt == NONE || t < formAt) return 0;
        float in = IronManLaser43.smooth((float) ((t - formAt) / POSE_IN));
        double off = off();
        // With no stop stamp, an inactive state shows nothing.
        if (off == NONE) return on() ? in : 0;
        if (t <= off) return in;
        // The fade starts from the pose reached at off, so an early release eases out from a
        // partial value.
        float from = IronManLaser43.smooth((float) ((off - formAt) / POSE_IN));
        return from * (1 - IronManLaser43.smooth((float) ((t - off) / POSE_OUT)));
    }

    /** The charge, 0..1: grows linearly over 14 ticks and fades after off(). */
    public float build(double t) {
        if (formAt == NONE || t < formAt) return 0;
        float grow = Mth.m_14036_((float) ((t - formAt) / 14.0), 0, 1);
        double off = off();
        if (off == NONE) return on() ? grow : 0;
        if (t <= off) return grow;
        // Example: off 7 ticks after formAt gives from = 0.5, which then fades over 8 ticks.
        float from = Mth.m_14036_((float) ((off - formAt) / 14.0), 0, 1);
        return from * (1 - IronManLaser43.smooth((float) ((t - off) / MELT)));
    }

    /** The charge progress 0..1, frozen at off() instead of fading. */
    public float grown(double t) {
        if (formAt == NONE || t < formAt) return 0;
        double off = off();
        if (off == NONE && !on()) return 0;
        // After off the progress stays at its value from off; e.g. off 7 ticks in holds 0.5.
        double held = off != NONE && t > off ? off : t;
        return Mth.m_14036_((float) ((held - formAt) / 14.0), 0, 1);
    }

    /** Melt progress 0..1 after off(). */
    public float melt(double t) {
        double off = off();
        if (off == NONE || t <= off) return 0;
        return Mth.m_14036_((float) ((t - off) / MELT), 0, 1);
    }

    /** Beam strength 0..1: ramps in over one tick, fades after endAt. */
    public float beam(double t) {
        if (beamAt == NONE || t < beamAt) return 0;
        // Half a tick after beamAt this is 0.5; full from one tick on.
        float in = Mth.m_14036_((float) (t - beamAt), 0, 1);
        if (beaming) return in;
        // only an end stamped at or after the beam start fades it; otherwise it is off
        if (endAt == NONE || endAt < beamAt) return 0;
        return t <= endAt ? in : in * (1 - IronManLaser43.smooth((float) ((t - endAt) / BEAM_OUT)));
    }

    /** Ticks since the beam started, -1 before any beam. */
    public float beamAge(double t) { return beamAt == NONE || t < beamAt ? -1 : (float) (t - beamAt); }

    /** Anything to draw. */
    public boolean shows(double t) {
        return pose(t) > 0 || build(t) > 0 || beam(t) > 0;
    }
}
