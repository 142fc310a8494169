// Stand-in for Minecraft's net.minecraft.util.Mth, written for this mod from its callers; not the real class.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** sin of radians. */
    public static float m_14031_(float a) {
        return (float) Math.sin(a);
    }

    /** cos of radians. */
    public static float m_14089_(float a) {
        return (float) Math.cos(a);
    }

    public static float m_14116_(float a) {
        return (float) Math.sqrt(a);
    }

    /** floor to int. */
    public static int m_14107_(double a) {
        return (int) Math.floor(a);
    }

    public static int m_14143_(float a) {
        return (int) Math.floor(a);
    }

    /** ceil to int. */
    public static int m_14165_(double a) {
        return (int) Math.ceil(a);
    }

    public static int m_14167_(float a) {
        return (int) Math.ceil(a);
    }

    /** clamp. */
    public static int m_14045_(int v, int min, int max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** lerp(delta, start, end). */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** Angle lerp in degrees along the shorter way. */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** Wrap degrees into [-180, 180). */
    public static float m_14177_(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Signed difference b - a in degrees, wrapped. */
    public static float m_14118_(float a, float b) {
        return m_14177_(b - a);
    }

    /** Move from toward to by at most step. */
    public static float m_14121_(float from, float to, float step) {
        step = Math.abs(step);
        return from < to ? m_14036_(from + step, from, to) : m_14036_(from - step, to, from);
    }

    /** Move an angle toward another by at most step degrees, the shorter way. */
    public static float m_14148_(float from, float to, float step) {
        return m_14121_(from, from + m_14118_(from, to), step);
    }
}
