package dev.brivilia.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Analytic relief heights for the suit surface, per part and face, plus a buffer of glow quads.
 */
public final class SuitRelief26 {
    public static int lastGlowQuads;
    public static long glowFlushes;
    /**
     * Built once at class initialization so knee() does not rebuild the edge lines per sample.
     */
    private static final float[][] KNEE_EDGES = edges(SuitRelief26.KNEE);
    private static Glow glowBuffer;

    // Per vertex: 8 floats (x, y, z, u, v, nx, ny, nz) and 2 ints (ARGB color, overlay).
    private static final class Glow {
        static final int MAX_QUADS = 3072;
        /**
         * 3072 quads × 4 vertices × 8 floats = 98304 floats. The int array holds 2 ints per
         * vertex, 24576 in all.
         */
        final float[] f = new float[MAX_QUADS * 4 * 8];
        final int[] c = new int[MAX_QUADS * 4 * 2];
        int quads;
    }

    // Emits the buffered glow quads at full brightness; with keep the buffer is left filled.
    public static int drawGlow(VertexConsumer out, boolean keep) {
        Glow gb = glowBuffer;
        if (gb == null || gb.quads == 0) return 0;
        int n = gb.quads;
        float[] f = gb.f;
        int[] c = gb.c;
        for (int v = 0; v < n * 4; v++) {
            int o = v * 8;
            int color = c[v * 2];
            // Channels come out of the packed ARGB and are scaled by 1/255, so 0xFF becomes 1.0.
            // Alpha uses >>> so a set top bit stays positive.
            out.m_5954_(f[o], f[o + 1], f[o + 2], (color >> 16 & 0xff) * 0.003921569f,
                    (color >> 8 & 0xff) * 0.003921569f, (color & 0xff) * 0.003921569f,
                    (color >>> 24) * 0.003921569f, f[o + 3], f[o + 4], c[v * 2 + 1], 15728880, f[o + 5], f[o + 6],
                    f[o + 7]);
        }
        // With keep the same quads can be drawn again in a later pass. The counters below update
        // either way.
        if (!keep) gb.quads = 0;
        lastGlowQuads = n;
        glowFlushes += 1L;
        return n;
    }

    private static float smooth(float x) {
        x = Math.max(0f, Math.min(1f, x));
        // Clamped smoothstep: 0 at or below 0, 1 at or above 1, 0.5 at 0.5, with zero slope at
        // both ends.
        return x * x * (3f - 2f * x);
    }

    private static float ramp(float x, float a, float b) {
        // a must differ from b. With b < a the ramp falls instead of rising.
        float f = (x - a) / (b - a);
        return f <= 0f ? 0f : f >= 1f ? 1f : f;
    }

    // Trapezoid: 0 outside (a, d), rising over a..b, 1 on b..c, falling over c..d.
    private static float lplat(float t, float a, float b, float c, float d) {
        // A zero-width rise or fall (a == b or c == d) never divides by zero, because those
        // branches cannot be reached.
        if (t <= a || t >= d) return 0f;
        if (t < b) return (t - a) / (b - a);
        return t <= c ? 1f : (d - t) / (d - c);
    }

    private static float gauss(float x, float y) {
        float e = x * x + y * y;
        // Past e = 16 the value is below about 1.2e-7, so it is cut to 0 and exp is skipped.
        return e > 16f ? 0f : (float) Math.exp(-e);
    }

    // sin² bump over (0, len), 0 outside.
    private static float window(float x, float len) {
        if (x <= 0f || x >= len) return 0f;
        float s = (float) Math.sin(Math.PI * x / len);
        return s * s;
    }

    private static float notch(float t) {
        // 0 at t = 6, rising linearly to 1 once |t - 6| reaches 0.125.
        return Math.min(1f, Math.abs(t - 6f) / 0.125f);
    }

    static float notchFactor(float t, float w) {
        // w = 1 gives 0 at t = 6. Any w <= 0 leaves the factor at 1.
        return w <= 0f ? 1f : 1f - w * (1f - notch(t));
    }

    // ===== offset profiles =====

    static float band(int part, float t) {
        switch (part) {
            case 0:
                return 0.03f * lplat(t, 0.43f, 0.53f, 0.53f, 0.63f)
                        + 0.03f * beltRows(t);
            case 1:
            case 2:
                // Past t = 10 the bounds are reversed, so the value falls from 0.04 at t = 10 to 0
                // at t = 10.15.
                return t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
            default: { // legs
                if (t < 0.62f) return legSink(t);
                if (t <= 6.25f) return 0f;
                // Steps to 0.16 over 6.25..6.3125, holds to 6.45, eases to 0.10 by 6.65, and
                // climbs back to 0.16 over 11.25..11.3125.
                if (t < 6.3125f) return 0.16f * (t - 6.25f) / 0.0625f;
                if (t <= 6.45f) return 0.16f;
                if (t < 6.65f) return 0.16f - 0.06f * (t - 6.45f) / 0.20000029f;
                if (t <= 11.25f) return 0.10f;
                if (t < 11.3125f) return 0.10f + 0.06f * (t - 11.25f) / 0.0625f;
                return 0.16f;
            }
        }
    }

    static float ring(int part, int kind, float t) {
        // A leg face that maps to side 7 gets no band below t = 6.25.
        if ((part == 3 || part == 4) && t > 6.25f && limbKind(kind, part == 4) == 7) return 0f;
        return band(part, t);
    }

    static int sNeighbour(int kind, boolean far) {
        // Far walks the side faces 2→3→4→5→2 and near walks the reverse. Any other kind is treated
        // like 3.
        return switch (kind) {
            case 2 -> far ? 3 : 5;
            case 4 -> far ? 5 : 3;
            case 5 -> far ? 2 : 4;
            default -> far ? 4 : 2;
        };
    }

    // belt rows 7.75..8.875
    private static float beltRows(float t) { return lplat(t, 7.75f, 7.8125f, 8.8125f, 8.875f); }

    private static float legSink(float t) {
        // -0.04 at t = 0, easing linearly to 0 at t = 0.62.
        return t < 0.62f ? -0.04f * (1f - t / 0.62f) : 0f;
    }

    static float cap(int part, int kind) {
        if (part == 3 || part == 4) return kind == 1 ? 0.16f : -0.04f;
        if (kind == 0 && (part == 1 || part == 2)) return 0.04f;
        return 0f;
    }

    // ===== local surface frame =====

    static float local(int part, int kind, float s, float t, float w, float h) {
        switch (part) {
            case 0:
                return switch (kind) {
                    case 2 -> ribs(s, t) + sideBelt(s, t);
                    case 3 -> bodyFront(s, t);
                    case 4 -> ribs(4 - s, t) + sideBelt(s, t);
                    case 5 -> bodyBack(s, t);
                    default -> 0f;
                };
            case 1:
            case 2: {
                boolean right = part == 2;
                // On the mirrored limb s is flipped across the width w, so both limbs share one
                // profile.
                return armLocal(limbKind(kind, right), right ? w - s : s, t, w);
            }
            default: {
                boolean left = part == 4;
                return legLocal(limbKind(kind, left), left ? w - s : s, t);
            }
        }
    }

    // Swaps the two side faces of a mirrored limb.
    private static int limbKind(int kind, boolean right) {
        // Only kinds 2 and 4 change; every other kind passes through.
        return kind == 2 ? (right ? 7 : 6) : kind == 4 ? (right ? 6 : 7) : kind;
    }

    private static float beltRaise(float m, float t) {
        if (t <= 7.75f || t >= 8.875f || m <= 0.65f) return 0f;
        // Fades in over m = 0.65..0.85, so it is full height at least 0.85 from an edge.
        return 0.21f * beltRows(t) * smooth((m - 0.65f) / 0.20000005f);
    }

    private static float sideBelt(float s, float t) {
        if (t <= 7.75f || t >= 8.875f) return 0f;
        float a = Math.min(s, 4f - s);
        return a <= 0f ? 0f : 0.21f * beltRows(t) * smooth(a / 0.25f);
    }

    private static float bodyFront(float s, float t) {
        // Distance from the nearer edge of the 8-wide face, which keeps the relief symmetric about
        // s = 4.
        float m = Math.min(s, 8f - s);
        if (t < 5f)
            return Math.max(collar(s, t, true), yoke(m, t, 0.06f, 0.25f)) + pecs(m, t);
        if (t < 7.75f) return abs(m, t);
        float b = beltRaise(m, t);
        float sg = b;
        if (s > 3 && s < 5 && t < 9f)
            sg += Math.max(0f, 0.36f * lplat(s, 3f, 3.0625f, 4.9375f, 5f) * lplat(t, 7.75f, 7.8125f, 8.9375f, 9f) - band(0, t) - b);
        if (m > 0.875f && m < 1.5f && t < 9.125f)
            sg += 0.05f * lplat(m, 0.875f, 0.90625f, 1.46875f, 1.5f) * lplat(t, 7.75f, 7.78125f, 9.09375f, 9.125f);
        return sg;
    }

    private static float bodyBack(float s, float t) {
        float m = Math.min(s, 8f - s);
        // shoulder blade relief
        if (t < 5f) {
            float scap = 0.12f * gauss((m - 2.5f) / 1.3f, (t - 3f) / 1.2f)
                    * smooth(m / 0.75f) * smooth(t / 0.9f) * smooth(5f - t);
            return Math.max(collar(s, t, false), yoke(m, t, 0.05f, 0.30f)) + scap;
        }
        if (t < 7.75f || t >= 9.125f) return 0f;
        float b = beltRaise(m, t);
        if (m > 1.25f && m < 1.875f)
            b += 0.05f * lplat(m, 1.25f, 1.28125f, 1.84375f, 1.875f) * lplat(t, 7.75f, 7.78125f, 9.09375f, 9.125f);
        return b;
    }

    private static float collar(float s, float t, boolean front) {
        if (t <= 0.05f || s <= 1.6f || s >= 6.4f) return 0f;
        // the front neckline dips towards the middle, the back one is straight
        float u = Math.max(-1f, Math.min(1f, (s - 4f) * 0.5f)), u2 = u * u;
        float yb = front ? 0.95f - 0.423333f * u2 + 0.093333f * u2 * u2 : 0.63f;
        if (t >= yb) return 0f;
        return (front ? 0.28f : 0.22f)
                * smooth((t - 0.05f) / 0.25f) * smooth((yb - t) / 0.25f)
                * smooth((s - 1.6f) / 0.5f) * smooth((6.4f - s) / 0.5f);
    }

    // cos² ridge of half-width sHalf along the YOKE polyline
    private static float yoke(float m, float t, float amp, float sHalf) {
        // Outside the polyline's bounding box grown by sHalf the ridge is zero; at m <= 0.65 the
        // fade-in is zero too.
        if (m <= 0.65f || m > 2.075f + sHalf || t < 0.58f - sHalf || t > 3.55f + sHalf) return 0f;
        float dist = polylineDistance(YOKE, m, t, sHalf);
        if (dist >= sHalf) return 0f;
        // Full amp on the line, falling to 0 at distance sHalf.
        float c = (float) Math.cos(Math.PI / 2 * dist / sHalf);
        return amp * c * c * smooth((m - 0.65f) / 0.3f);
    }

    private static final float[][] YOKE = {
        {2.075f, 0.58f}, {1.615f, 0.74f}, {1.125f, 1.075f}, {0.7f, 1.615f},
        {0.385f, 2.30f}, {0.165f, 3.025f}, {0f, 3.55f},
    };

    // Point-to-polyline distance, capped at limit.
    private static float polylineDistance(float[][] line, float x, float y, float limit) {
        float best = Float.MAX_VALUE;
        for (int i = 0; i + 1 < line.length; i++) {
            float ax = line[i][0], ay = line[i][1];
            float bx = line[i + 1][0] - ax, by = line[i + 1][1] - ay;
            float px = x - ax, py = y - ay;
            float len2 = bx * bx + by * by;
            // A zero-length segment projects to its start point.
            float proj = len2 > 0f ? Math.max(0f, Math.min(1f, (px * bx + py * by) / len2)) : 0f;
            float dx = px - proj * bx, dy = py - proj * by;
            best = Math.min(best, dx * dx + dy * dy);
        }
        // Squared distances are compared so the square root runs only under the limit.
        return best >= limit * limit ? limit : (float) Math.sqrt(best);
    }

    private static final float[][] PEC_LINE = {
        {0f, 4.25f}, {0.45f, 4.62f}, {1.0f, 4.90f}, {1.7f, 4.98f}, {2.4f, 4.78f}, {3.0f, 4.30f},
    };

    // lower edge of the chest, linear between PEC_LINE points
    private static float pecLine(float m) {
        float[][] p = PEC_LINE;
        // Past m = 3 the edge keeps dropping at slope 0.8, e.g. 3.5 at m = 4.
        if (m >= 3f) return 4.30f - 0.80f * (m - 3f);
        for (int i = 1; i < p.length; i++) {
            if (m <= p[i][0]) {
                float f = (m - p[i - 1][0]) / (p[i][0] - p[i - 1][0]);
                return p[i - 1][1] + f * (p[i][1] - p[i - 1][1]);
            }
        }
        return p[p.length - 1][1];
    }

    private static float pecs(float m, float t) {
        if (m <= 0.45f) return 0f;
        float line = pecLine(m);
        if (t >= line) return 0f;
        return 0.20f * gauss((m - 1.9f) / 1.35f, (t - 3.35f) / 1.2f)
                * smooth((line - t) / 0.45f) * smooth((m - 0.45f) / 0.6f) * smooth(t / 0.9f);
    }

    private static float abs(float m, float t) {
        if (t <= 5f || t >= 7.75f) return 0f;
        float win = smooth((t - 5f) / 0.6f) * (1f - smooth((t - 7f) / 0.75f)) * smooth(m / 0.75f);
        if (win <= 0f) return 0f;
        float dx = (m - 3.05f) / 0.45f;
        // Three pads centred at m = 3.05 and t = 5.45, 6.3, 7.15; 1 - keep is their union.
        float keep = (1f - gauss(dx, (t - 5.45f) / 0.45f))
                * (1f - gauss(dx, (t - 6.3f) / 0.45f))
                * (1f - gauss(dx, (t - 7.15f) / 0.45f));
        return 0.04f * (1f - keep) * win;
    }

    private static float ribs(float s, float t) {
        if (t <= 4.25f || t >= 6.75f || s <= 0.6f || s >= 4f) return 0f;
        return 0.04f * smooth((s - 0.6f) / 0.2f) * smooth((4f - s) / 0.25f)
                * smooth((t - 4.25f) / 0.2f) * smooth((6.75f - t) / 0.2f);
    }

    // ===== limbs =====

    private static float armLocal(int kind, float s, float t, float w) {
        return switch (kind) {
            case 0 -> 0.26f * window(s, w) * window(t, 4f);
            case 3, 5 -> {
                boolean front = kind == 3;
                float win = window(s, w);
                if (win == 0f) yield 0f;
                float b = 0f;
                if (t < 4.4f)
                    b += 0.10f * gauss((s - (front ? 0.25f : 0.75f) * w) / 1.1f, (t - (front ? 1.8f : 1.6f)) / 1.3f) * window(t, 4.4f);
                if (t < 5.9f) b += (front ? 0.08f : 0.06f) * gauss((s - 0.5f * w) / (0.45f * w), (t - (front ? 4.8f : 4.2f)) / (front ? 1.1f : 1.2f))
                        * smooth((5.9f - t) / 0.6f)
                        * smooth(t);
                yield b * win;
            }
            case 6 -> {
                float b = 0f;
                if (t < 4.4f)
                    b += 0.16f * gauss((s - 2f) / 1.6f, (t - 1.5f) / 1.5f) * window(s, 4f) * window(t, 4.4f);
                // three vertical ribs at s = 1.4, 2, 2.6
                if (t > 6.6f && t < 9.7f)
                    b += 0.035f * Math.max(rib(s, 1.4f), Math.max(rib(s, 2f), rib(s, 2.6f)))
                            * lplat(t, 6.6f, 6.85f, 9.45f, 9.7f);
                yield b;
            }
            default -> 0f;
        };
    }

    private static float rib(float s, float c) {
        float d = Math.abs(s - c);
        // cos² bump, 1 at the centre and 0 from 0.22 away.
        return d >= 0.22f ? 0f : (float) Math.cos(Math.PI / 2 * d / 0.22f) * (float) Math.cos(Math.PI / 2 * d / 0.22f);
    }

    // ===== cuff =====

    static float cuffShift(float s, float tau) {
        float a = vTop(s), b = vLow(s);
        // Shift is vTop(s) up to tau = 6.25 and vLow(s) from 6.65, linear in between.
        return a + (b - a) * clamp((tau - 6.25f) / 0.4000001f, 0f, 1f);
    }

    // inverse of the cuff shift along t
    static float cuffTau(float s, float t) {
        float a = vTop(s), b = vLow(s);
        // Solves t = tau + shift(tau) on the linear part. b - a >= 0.025 for every s, so the
        // divisor is at least 1.
        float tau = 6.25f + (t - 6.25f - a) / (1f + (b - a) / 0.4000001f);
        // Past 6.65 the shift is constant, so the inverse is a plain subtraction.
        return tau > 6.65f ? t - b : tau;
    }

    // V-shaped dips of the cuff's upper and lower edge around s = 2
    private static float vTop(float s) { return 0.3f * Math.max(0f, 1f - Math.abs(s - 2f) / 0.55f); }

    private static float vLow(float s) { return 0.325f * Math.max(0f, 1f - Math.abs(s - 2f) / 0.7f); }

    // ===== legs =====

    private static float legLocal(int kind, float s, float t) {
        return switch (kind) {
            case 3 -> {
                if (t < 6.25f) yield knee(s, t);
                yield (t > 6.25f && t < 7.5f && Math.abs(s - 2f) < 0.7f)
                        ? band(3, cuffTau(s, t)) - band(3, t) : 0f;
            }
            case 5 -> 0.05f * window(s, 4f) * heelRows(t);
            case 6 -> 0.05f * lplat(s, 0f, 0.25f, 1.375f, 1.5f) * heelRows(t);
            case 7 -> 0.05f * lplat(s, 2.5f, 2.625f, 3.75f, 4f) * heelRows(t);
            default -> 0f;
        };
    }

    private static float heelRows(float t) { return lplat(t, 11.1f, 11.1625f, 11.9375f, 12f); }

    // raised plate inside the KNEE polygon, rising with the depth inside it
    private static float knee(float s, float t) {
        if (s <= 0.75f || s >= 3.25f || t <= 3f || t >= 5.5f) return 0f;
        float d = -convexDistance(KNEE_EDGES, s, t);
        if (d <= 0f) return 0f;
        // 0.108 at depth 0.55, reaching 0.12 from depth 1.1 on.
        return 0.12f * smooth(d / 0.55f) * (0.9f + 0.1f * smooth((d - 0.55f) / 0.55f));
    }

    // Signed distance to a convex polygon given by its edges: negative inside.
    private static float convexDistance(float[][] edges, float x, float y) {
        float d = -Float.MAX_VALUE;
        for (float[] e : edges) {
            // Inside, the largest edge value is minus the distance to the nearest edge.
            d = Math.max(d, e[0] * x + e[1] * y - e[2]);
        }
        return d;
    }

    // Edge lines {nx, ny, c} of a polygon with unit outward normals, whatever its winding.
    private static float[][] edges(float[][] poly) {
        int n = poly.length;
        double area = 0.0;
        for (int i = 0; i < n; i++) {
            float[] a = poly[i];
            float[] b = poly[(i + 1) % n];
            area += a[0] * b[1] - b[0] * a[1];
        }
        // The shoelace sign makes (ey, -ex) point outward for either winding. Zero area counts as
        // clockwise.
        double sign = area > 0.0 ? 1.0 : -1.0;
        float[][] out = new float[n][3];
        for (int i = 0; i < n; i++) {
            float[] a = poly[i];
            float[] b = poly[(i + 1) % n];
            double ex = b[0] - a[0];
            double ey = b[1] - a[1];
            double l = Math.sqrt(ex * ex + ey * ey);
            double nx = sign * ey / l;
            double ny = -sign * ex / l;
            out[i][0] = (float) nx;
            out[i][1] = (float) ny;
            out[i][2] = (float) (nx * a[0] + ny * a[1]);
        }
        return out;
    }

    // Polygon with every edge moved inwards by d; vertex i joins edges i - 1 and i.
    static float[][] inset(float[][] poly, float d) {
        float[][] e = edges(poly);
        int n = poly.length;
        float[][] out = new float[n][2];
        for (int i = 0; i < n; i++) {
            float[] p = e[(i + n - 1) % n];
            float[] q = e[i];
            double c1 = p[2] - d;
            double c2 = q[2] - d;
            double det = p[0] * q[1] - p[1] * q[0];
            // Cramer's rule for the point on both lines n·p = c - d of edges i - 1 and i.
            out[i][0] = (float) ((c1 * q[1] - p[1] * c2) / det);
            out[i][1] = (float) ((p[0] * c2 - c1 * q[0]) / det);
        }
        return out;
    }
}
