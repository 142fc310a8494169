/*
 * Maps points on an 8×8×8 cube onto a rounded shell and maps skin texture coordinates onto its
 * faces; the cube spans x and z from −4 to 4 and y from −8 to 0. faceOf picks a face from a UV,
 * texA and texB turn the UV into face-local coordinates a and b in 0..8, and box (flat) or at
 * (rounded) turns those into a point. at writes the position into out[0..2] and the unit normal
 * into out[3..5]. Vertical edges use radius RF where z<0 and RB elsewhere, top edges use the
 * fillet radius RT, and the bottom stays flat. foot instead pushes a free point out onto a shell
 * offset by RT from a core built with the same radii.
 */
package dev.brivilia.ironman43.client;

public final class NanoShell43 {
    /**
     * These are mutable statics read on every call, so changing them reshapes all later output at
     * once.
     */
    public static float RF = 1.25f, RB = 1.5f, RT = 1.25f;
    /**
     * Q is 45° in radians: each rounded edge is split so that each of the two adjoining faces
     * sweeps half of the 90° arc.
     */
    static final float Q = (float) (Math.PI * 0.25);
    public static final int F_TOP = 0, F_BOTTOM = 1, F_WEST = 2, F_EAST = 3, F_NORTH = 4, F_SOUTH = 5;
    /** Model part face index -> cube-space face. */
    public static final int[] PART_FACE = { 0, 1, 2, 4, 3, 5 };
    /**
     * Pixel origin of each face in the skin texture, indexed by the F_ constants; texA and texB
     * subtract it.
     */
    public static final float[][] UV0 = {
        {8, 0}, {16, 0}, {0, 8}, {16, 8}, {8, 8}, {24, 8}
    };
    /**
     * Outward normal of each flat face, with y pointing down, so the top at y=−8 faces −y.
     */
    public static final float[][] NORMAL = {
        {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}
    };
    /**
     * Direction in which a grows along each face, matching wx and wz; wall uses it to tell which
     * way each end of a side face lies.
     */
    static final float[][] TAN_A = {
        {1, 0, 0}, {1, 0, 0}, {0, 0, -1}, {0, 0, 1}, {1, 0, 0}, {-1, 0, 0}
    };

    private NanoShell43() {}

    /**
     * RF for the z<0 half and RB otherwise; z exactly 0 gets RB.
     */
    static float rc(float z) { return z < 0.0f ? RF : RB; }

    /**
     * Writes only out[0..2]. Example: F_NORTH with a=8, b=0 gives (4, −8, −4).
     */
    public static void box(int face, float a, float b, float[] out) {
        switch (face) {
            case F_TOP -> { out[0] = -4 + a; out[1] = -8.0f; out[2] = 4 - b; }
            case F_BOTTOM -> { out[0] = -4 + a; out[1] = 0.0f; out[2] = 4 - b; }
            case F_WEST -> { out[0] = -4.0f; out[1] = -8 + b; out[2] = 4 - a; }
            case F_EAST -> { out[0] = 4.0f; out[1] = -8 + b; out[2] = -4 + a; }
            case F_NORTH -> { out[0] = -4 + a; out[1] = -8 + b; out[2] = -4.0f; }
            default -> { out[0] = 4 - a; out[1] = -8 + b; out[2] = 4.0f; }
        }
    }

    public static void at(int face, float a, float b, float[] out) {
        if (face == F_TOP) top(a, b, out);
        else if (face == F_BOTTOM) bottom(a, b, out);
        else wall(face, a, b, out);
    }

    /**
     * Point on the quarter-round top edge of radius RT whose base is at (hx, hz) with horizontal
     * normal (nx, nz). phi=0 gives the base at y=−8+RT with the horizontal normal, and phi=π/2
     * gives a point pulled in by RT at y=−8 with normal (0,−1,0). Walls use phi 0..Q and the top
     * uses Q..2Q, so the two meet at Q.
     */
    static void fillet(float hx, float hz, float nx, float nz, float phi, float[] out) {
        float c = (float) Math.cos(phi), s = (float) Math.sin(phi);
        out[0] = hx - RT * nx * (1 - c); out[1] = -8.0f + RT - RT * s; out[2] = hz - RT * nz * (1 - c);
        out[3] = c * nx; out[4] = -s; out[5] = c * nz;
    }

    /**
     * Horizontal position of a side face at coordinate a, matching box; wz below does the same for
     * z.
     */
    static float wx(int face, float a) {
        return switch (face) {
            case F_WEST -> -4;
            case F_EAST -> 4;
            case F_NORTH -> -4 + a;
            default -> 4 - a;
        };
    }

    static float wz(int face, float a) {
        return switch (face) {
            case F_WEST -> 4 - a;
            case F_EAST -> -4 + a;
            case F_NORTH -> -4;
            default -> 4;
        };
    }

    /**
     * Starts from the flat wall point. If a lies within the corner radius of either end, the point
     * moves onto the vertical corner arc; b then chooses between the top fillet and a plain
     * vertical strip.
     */
    static void wall(int face, float a, float b, float[] out) {
        float[] n = NORMAL[face];
        float[] t = TAN_A[face];
        float hx = wx(face, a), hz = wz(face, a);
        float nx = n[0], nz = n[2];
        for (int end = 0; end < 2; end++) {
            float dist = end == 0 ? a : 8.0f - a;
            float ex = wx(face, end == 0 ? 0.0f : 8.0f);
            float ez = wz(face, end == 0 ? 0.0f : 8.0f);
            // r comes from the z of that end's corner, so one face can round one end with RF and
            // the other end with RB.
            float r = rc(ez);
            if (dist < r) {
                float gx = end == 0 ? -t[0] : t[0];
                float gz = end == 0 ? -t[2] : t[2];
                // psi runs from 0 at dist=r to Q at the corner. For example, r=1.25 and a=0.625
                // give psi=Q/2, 22.5°; the face past the corner covers the remaining Q.
                float psi = Q * (r - dist) / r;
                // The arc centre is inset by r from both this face's plane and the end, since g
                // points past the end.
                float cx = ex - r * n[0] - r * gx, cz = ez - r * n[2] - r * gz;
                float c = (float) Math.cos(psi), s = (float) Math.sin(psi);
                nx = c * n[0] + s * gx;
                nz = c * n[2] + s * gz;
                hx = cx + r * nx; hz = cz + r * nz;
                break;
            }
        }
        // Near the top, the horizontal result becomes the base of a fillet whose phi falls from Q
        // at b=0 to 0 at b=RT.
        if (b < RT) fillet(hx, hz, nx, nz, Q * (RT - b) / RT, out);
        else {
            out[0] = hx; out[1] = -8.0f + b; out[2] = hz;
            out[3] = nx; out[4] = 0.0f; out[5] = nz;
        }
    }

    /**
     * As psi goes from 0 to π/2, these trace the outer boundary of the r×r corner square: up the
     * u=r side to (r,r) at Q, then back along v=r to (0,r).
     */
    static float edgeU(float r, float psi) { return psi <= Q ? r : r * (1.5707964f - psi) / Q; }
    static float edgeV(float r, float psi) { return psi <= Q ? r * psi / Q : r; }

    /**
     * Cross product of the ray from the inner-arc point to the boundary point at psi with the
     * vector to (u,v); its sign tells which side of that ray the point lies on, and top bisects on
     * it.
     */
    static float fanSide(float r, float r0, float psi, float u, float v) {
        float bu = edgeU(r, psi), bv = edgeV(r, psi);
        float ix = r0 * (float) Math.cos(psi), iy = r0 * (float) Math.sin(psi);
        return (bu - ix) * (v - iy) - (bv - iy) * (u - ix);
    }

    /**
     * Fillet based on the corner arc of radius r centred at (sx,sz)·(4−r). lam=1 gives phi=2Q
     * (flat top) and lam=0 gives phi=Q, matching a wall's fillet at b=0.
     */
    static void fanPoint(float sx, float sz, float r, float psi, float lam, float[] out) {
        float nx = sx * (float) Math.cos(psi), nz = sz * (float) Math.sin(psi);
        float hx = sx * (4.0f - r) + r * nx, hz = sz * (4.0f - r) + r * nz;
        fillet(hx, hz, nx, nz, Q + Q * lam, out);
    }

    /**
     * Uses x=a−4 and z=4−b. In a corner square the surface is a fan of fillets between the inner
     * arc of radius r0=r−RT, where the flat top stops, and the square's outer boundary. Elsewhere,
     * within RT of an edge, it is a straight fillet, and otherwise the flat top.
     */
    static void top(float a, float b, float[] out) {
        float x = a - 4.0f, z = 4.0f - b;
        float sx = x < 0 ? -1.0f : 1.0f, sz = z < 0 ? -1.0f : 1.0f;
        float r = rc(z);
        float ax = Math.abs(x), az = Math.abs(z);
        if (ax > 4.0f - r && az > 4.0f - r) {
            float u = ax - (4.0f - r), v = az - (4.0f - r), r0 = r - RT;
            // Points within r0 of the corner centre fall through to the flat top.
            if ((float) Math.sqrt(u * u + v * v) > r0) {
                float lo = 0.0f, hi = 1.5707964f;
                // 32 halvings of [0, π/2] shrink psi's interval below float resolution, homing in
                // on the ray through (u,v), where fanSide changes sign.
                for (int it = 0; it < 32; it++) {
                    float m = 0.5f * (lo + hi);
                    if (fanSide(r, r0, m, u, v) > 0) lo = m; else hi = m;
                }
                float psi = 0.5f * (lo + hi);
                float bu = edgeU(r, psi), bv = edgeV(r, psi);
                float ix = r0 * (float) Math.cos(psi), iy = r0 * (float) Math.sin(psi);
                float ex = bu - ix, ey = bv - iy;
                // Projection of (u,v) onto the ray: 0 at the inner arc and 1 at the boundary. It
                // is clamped, then reversed into lam.
                float mu = ((u - ix) * ex + (v - iy) * ey) / (ex * ex + ey * ey);
                float lam = 1.0f - Math.max(0.0f, Math.min(1.0f, mu));
                fanPoint(sx, sz, r, psi, lam, out);
                return;
            }
        } else {
            float dx = 4.0f - ax, dz = 4.0f - az;
            // The nearer edge wins, and ties go to the x edge. dx=0 gives phi=Q to meet the wall,
            // and dx=RT gives 2Q to meet the flat top.
            if (dx < RT && dx <= dz) { fillet(sx * 4.0f, z, sx, 0.0f, Q + Q * dx / RT, out); return; }
            if (dz < RT) { fillet(x, sz * 4.0f, 0.0f, sz, Q + Q * dz / RT, out); return; }
        }
        out[0] = x; out[1] = -8.0f; out[2] = z;
        out[3] = 0.0f; out[4] = -1.0f; out[5] = 0.0f;
    }

    /**
     * Position stays at y=0 with normal (0,1,0), but corner squares are reshaped to follow the
     * rounded outline.
     */
    static void bottom(float a, float b, float[] out) {
        float x = a - 4.0f, z = 4.0f - b;
        float sx = x < 0 ? -1.0f : 1.0f, sz = z < 0 ? -1.0f : 1.0f;
        float r = rc(z);
        float ax = Math.abs(x), az = Math.abs(z);
        out[1] = 0.0f; out[3] = 0.0f; out[4] = 1.0f; out[5] = 0.0f;
        if (ax > 4.0f - r && az > 4.0f - r) {
            float u = ax - (4.0f - r), v = az - (4.0f - r);
            // Maps the square onto a quarter disc: psi is linear in v/u up to the diagonal and in
            // u/v after it, and the radius is max(u,v). For example, u=v=r gives psi=Q and tau=1,
            // on the arc's diagonal, while u=r, v=0 gives psi=0 on the face edge.
            float psi = v <= u ? Q * v / u : 1.5707964f - Q * u / v;
            float tau = Math.max(u, v) / r;
            out[0] = sx * (4.0f - r + tau * r * (float) Math.cos(psi));
            out[2] = sz * (4.0f - r + tau * r * (float) Math.sin(psi));
            return;
        }
        out[0] = x; out[2] = z;
    }

    /**
     * Finds the nearest point of a core, a rounded rectangle inset by RT and limited to y≥−8+RT,
     * then moves RT out along the direction to (x,y,z). The result lies on the offset shell, with
     * that direction as its normal.
     */
    public static void foot(float x, float y, float z, float[] out) {
        float r = rc(z), c = 4.0f - r, rr = r - RT, lim = 4.0f - RT;
        float ax = Math.abs(x), az = Math.abs(z), cx, cz;
        float sx = x < 0 ? -1.0f : 1.0f, sz = z < 0 ? -1.0f : 1.0f;
        if (ax > c && az > c) {
            float dx = ax - c, dz = az - c, d = (float) Math.sqrt(dx * dx + dz * dz);
            if (d > rr && d > 1e-6f) { cx = sx * (c + rr * dx / d); cz = sz * (c + rr * dz / d); }
            else { cx = x; cz = z; }
        } else { cx = Math.max(-lim, Math.min(lim, x)); cz = Math.max(-lim, Math.min(lim, z)); }
        float cy = Math.max(y, -8.0f + RT);
        float dx = x - cx, dy = y - cy, dz = z - cz;
        float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float dh = (float) Math.sqrt(dx * dx + dz * dz);
        // Points close to the plane y=0 and within RT horizontally of the core snap straight onto
        // the flat bottom.
        if (y > -8.0f + RT && dh <= RT && Math.abs(y) < RT - dh) {
            out[0] = x; out[1] = 0.0f; out[2] = z; out[3] = 0.0f; out[4] = 1.0f; out[5] = 0.0f; return;
        }
        // A point lying on the core has no direction, so the nearest of the x side, z side, top
        // and bottom supplies one, with d set to 1.
        if (d < 1e-5f) {
            float[] dd = { 4.0f - ax, 4.0f - az, y + 8.0f, -y };
            int k = 0;
            for (int m = 1; m < 4; m++) if (dd[m] < dd[k]) k = m;
            dx = k == 0 ? sx : 0.0f; dz = k == 1 ? sz : 0.0f;
            dy = k == 2 ? -1.0f : k == 3 ? 1.0f : 0.0f; d = 1.0f;
        }
        float k = RT / d;
        out[0] = cx + dx * k; out[1] = cy + dy * k; out[2] = cz + dz * k;
        out[3] = dx / d; out[4] = dy / d; out[5] = dz / d;
    }

    /**
     * u and v are fractions of a 64-pixel texture. The first 8 rows hold top (left of pixel 16)
     * and bottom; the band below holds west, north, east and south in 8-pixel columns. For
     * example, u=v=0.2 gives 12.8 px, which selects north.
     */
    public static int faceOf(float u, float v) {
        float pu = u * 64.0f, pv = v * 64.0f;
        if (pv < 8.0f) return pu < 16.0f ? F_TOP : F_BOTTOM;
        if (pu < 8.0f) return F_WEST;
        if (pu < 16.0f) return F_NORTH;
        if (pu < 24.0f) return F_EAST;
        return F_SOUTH;
    }

    public static float texA(int face, float u, float snap) { return snap(u * 64.0f - UV0[face][0], snap); }
    public static float texB(int face, float v, float snap) { return snap(v * 64.0f - UV0[face][1], snap); }

    /**
     * Values within snap of either end, or past it, become exactly 0 or 8; e.g. snap 0.01 turns
     * 7.995 into 8.
     */
    static float snap(float a, float snap) {
        if (a < snap) return 0.0f;
        if (a > 8.0f - snap) return 8.0f;
        return a;
    }
}
