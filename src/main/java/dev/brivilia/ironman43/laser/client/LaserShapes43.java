package dev.brivilia.ironman43.laser.client;

import java.util.Arrays;

/** Procedural laser mesh: a housing with a top ramp, seam grooves and a gold front frame, plus a tip head with a
 * recessed lens bore. Built as quad grids with per-vertex normals. The left mesh is the right one mirrored in x.
 * Also holds the per-vertex first-person lighting function. */
public final class LaserShapes43 {
    private LaserShapes43() {
    }

    // ---- model units -----------------------------------------------------------------------------
    public static final float CX = -1.00f;                 // barrel centre x
    // reference height that the housing draft and the top ramp radius are measured against
    public static final float SURF = -1.15f;

    // barrel body
    static final float HX = 0.60f, TOP = -1.70f, FOOT = -0.85f, R = 0.15f;
    static final float FLARE = 0.05f, DRAFT = 0.07f, Y0 = 6.55f, Y1 = 8.10f, RAMP = 0.55f, E_FRONT = 0.04f;
    static final float[] SEAMS = {7.25f, 7.75f};
    static final float SEAM_W = 0.045f, SEAM_D = 0.03f;
    // tip head
    static final float HXH = 0.42f, TOPH = -1.58f, FOOTH = -1.16f, RH = 0.10f, HY0 = 7.75f, HY1 = 8.50f, E_HEAD = 0.05f;
    // lens bore
    static final float GAP = 0.03f, LENS_Z = -1.37f, LENS_R = 0.12f, BORE_R = 0.12f, BORE_IN = 0.07f;
    // lens centre (x, y, z)
    public static final float[] LENS = {CX, 8.52f, LENS_Z};

    public static final float SUNK = 0.65f, HEAD_OUT = 0.42f;

    // ---- material part ids per cell ---------------------------------------------------------------
    public static final byte P_RED = 0, P_GOLD = 1, P_METAL = 2, P_BLACK = 3, P_LENS = 4;
    public static final int PARTS = 5;

    // vertex group ids
    public static final byte G_HOUSING = 0, G_HEAD = 1;

    // sample counts of the section's side, arc, top and foot segments
    static final int C_SIDE = 6, C_ARC = 6, C_TOP = 8, C_FOOT = 8;
    static final int OPEN = 32, LOOP = 40; // samples around an open / closed section

    /** Quad mesh stored as parallel vertex arrays. */
    public static final class Mesh {
        public int nv, nc;
        public float[] x, y, z, nx, ny, nz, d; // per vertex; d = height above Y0
        public byte[] g;
        public int[] q; // cell c occupies q[c*4..c*4+3]
        public byte[] part; // per cell
        public float dMax;  // largest d over all vertices
    }

    // ---- surface representation ----------------------------------------------------------------
    interface Surf { void at(float a, float b, float[] po); } // (a,b)->{x,y,z,nx,ny,nz}
    interface Part { byte of(Builder b, int v00, int v10, int v11, int v01); }

    static Part fixed(byte p) {
        return (b, v00, v10, v11, v01) -> p;
    }

    static final class Builder {
        float[] x = new float[1024], y = new float[1024], z = new float[1024];
        float[] nx = new float[1024], ny = new float[1024], nz = new float[1024], d = new float[1024];
        byte[] g = new byte[1024];
        int nv;
        int[] q = new int[1024];
        byte[] part = new byte[256];
        byte group = G_HOUSING;
        int nc;

        int vert() {
            if (nv >= x.length) {
                int n = x.length * 2;
                x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n); z = Arrays.copyOf(z, n);
                nx = Arrays.copyOf(nx, n); ny = Arrays.copyOf(ny, n); nz = Arrays.copyOf(nz, n);
                d = Arrays.copyOf(d, n); g = Arrays.copyOf(g, n);
            }
            return nv++;
        }

        int cell() {
            // part is grown first, so q is resized from the new part.length and keeps exactly four
            // ints per cell. For example, 256 cells become 512 cells and 2048 ints.
            if (nc >= part.length) { part = Arrays.copyOf(part, part.length * 2); q = Arrays.copyOf(q, part.length * 4); }
            return nc++;
        }

        /** normal from the cross product of central differences, oriented along the surface's hint normal */
        static void normal(Surf s, float a, float b, float[] po, float[] n) {
            float e = 0.0015f;
            float[] p = new float[6], m = new float[6];
            // The samples are clamped to [0,1], so at grid borders the difference is one-sided.
            // Only its direction matters after normalising.
            s.at(Math.min(1f, a + e), b, p); s.at(Math.max(0f, a - e), b, m);
            float dax = p[0] - m[0], day = p[1] - m[1], daz = p[2] - m[2];
            s.at(a, Math.min(1f, b + e), p); s.at(a, Math.max(0f, b - e), m);
            float dbx = p[0] - m[0], dby = p[1] - m[1], dbz = p[2] - m[2];
            float cx = day * dbz - daz * dby, cy = daz * dbx - dax * dbz, cz = dax * dby - day * dbx;
            float l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // Where both tangents vanish, for example at a collapsed cap centre, the surface's
            // hint normal is used instead.
            if (l < 1e-7f) { cx = po[3]; cy = po[4]; cz = po[5]; l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-9f; }
            cx /= l; cy /= l; cz /= l;
            if (cx * po[3] + cy * po[4] + cz * po[5] < 0f) { cx = -cx; cy = -cy; cz = -cz; } // same side as the hint normal
            n[0] = cx; n[1] = cy; n[2] = cz;
        }

        /** sample the surface on an (na+1) x (nb+1) grid and emit outward-wound quads */
        void face(Surf s, int na, int nb, Part p) {
            int base = nv;
            float[] o = new float[6], n = new float[3];
            for (int j = 0; j <= nb; j++) {
                for (int i = 0; i <= na; i++) {
                    float a = (float) i / na, b = (float) j / nb;
                    s.at(a, b, o);
                    int id = vert();
                    x[id] = o[0]; y[id] = o[1]; z[id] = o[2];
                    normal(s, a, b, o, n);
                    nx[id] = n[0]; ny[id] = n[1]; nz[id] = n[2];
                    // Vertices below Y0 get d = 0.
                    d[id] = Math.max(0f, o[1] - Y0);
                    g[id] = group;
                }
            }
            for (int j = 0; j < nb; j++) {
                for (int i = 0; i < na; i++) {
                    int c = cell();
                    // Vertices were emitted row by row, with rows of na+1. v11 is the next row,
                    // one column over.
                    int v00 = base + j * (na + 1) + i, v10 = v00 + 1, v11 = v00 + 1 + (na + 1), v01 = v00 + (na + 1);
                    float e1x = x[v10] - x[v00], e1y = y[v10] - y[v00], e1z = z[v10] - z[v00];
                    float e2x = x[v01] - x[v00], e2y = y[v01] - y[v00], e2z = z[v01] - z[v00];
                    float cx = e1y * e2z - e1z * e2y, cy = e1z * e2x - e1x * e2z, cz = e1x * e2y - e1y * e2x;
                    if (cx * cx + cy * cy + cz * cz < 1e-12f) { // first triple degenerate (pole): use the other one
                        float f1x = x[v11] - x[v10], f1y = y[v11] - y[v10], f1z = z[v11] - z[v10];
                        float f2x = x[v01] - x[v11], f2y = y[v01] - y[v11], f2z = z[v01] - z[v11];
                        cx = f1y * f2z - f1z * f2y; cy = f1z * f2x - f1x * f2z; cz = f1x * f2y - f1y * f2x;
                    }
                    float mx = nx[v00] + nx[v10] + nx[v11] + nx[v01];
                    float my = ny[v00] + ny[v10] + ny[v11] + ny[v01];
                    float mz = nz[v00] + nz[v10] + nz[v11] + nz[v01];
                    // If the geometric normal opposes the summed vertex normals, swapping v10 and
                    // v01 reverses the winding so the quad faces outward.
                    boolean flip = cx * mx + cy * my + cz * mz < 0f;
                    q[c * 4]     = v00;
                    q[c * 4 + 1] = flip ? v01 : v10;
                    q[c * 4 + 2] = v11;
                    q[c * 4 + 3] = flip ? v10 : v01;
                    this.part[c] = p.of(this, v00, v10, v11, v01);
                }
            }
        }

        Mesh done() {
            Mesh m = new Mesh();
            m.nv = nv; m.nc = nc;
            m.x = Arrays.copyOf(x, nv); m.y = Arrays.copyOf(y, nv); m.z = Arrays.copyOf(z, nv);
            m.nx = Arrays.copyOf(nx, nv); m.ny = Arrays.copyOf(ny, nv); m.nz = Arrays.copyOf(nz, nv);
            m.d = Arrays.copyOf(d, nv); m.g = Arrays.copyOf(g, nv);
            m.q = Arrays.copyOf(q, nc * 4); m.part = Arrays.copyOf(part, nc);
            // dMax starts at 0, so an empty mesh reports 0.
            for (int i = 0; i < m.nv; i++) m.dMax = Math.max(m.dMax, m.d[i]);
            return m;
        }
    }

    static float smooth(float t) {
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        return t * t * (3 - 2 * t);
    }

    // ---- section primitives, 4 floats out: x,z + normal x,z ---------------------------------------
    static final class Sec {
        final float cx, hx, top, foot, r, flare, draft;
        final boolean closed;

        Sec(float cx, float hx, float top, float foot, float r, float flare, float draft, boolean closed) {
            this.cx = cx; this.hx = hx; this.top = top; this.foot = foot; this.r = r; this.flare = flare; this.draft = draft; this.closed = closed;
        }

        Sec in(float d) {
            // The inset pulls the sides and top inward by d. The foot only moves on closed
            // sections, because open ones have no bottom edge to shrink. The fillet radius stops
            // at 0.
            return new Sec(cx, hx - d, top + d, closed ? foot - d : foot, Math.max(0f, r - d), flare, draft, closed);
        }

        float out(float z) { // outward widening at this z
            float zs = top + r;
            float span = SURF - zs;
            // The draft grows linearly from 0 where the top fillet ends (top+r) to full at SURF.
            // The flare eases in between z = -1.35 and -1.15. For example, with top -1.70 and r
            // 0.15 the span is 0.40, so z = -1.35 adds 0.035; at the foot the total is 0.07 + 0.05
            // = 0.12. A span of 0.01 or less skips the draft so there is no near-zero divide.
            float d = span > 0.01f ? draft * Math.min(1f, Math.max(0f, (z - zs) / span)) : 0f;
            return d + flare * smooth((z - (-1.35f)) / 0.2f);
        }
    }

    interface SecAt { Sec at(float y); } // section as a function of height

    static void set(float[] o, float x, float z, float nx, float nz) { o[0]=x; o[1]=z; o[2]=nx; o[3]=nz; }

    /**
     * u runs over [0,1] and k = u*n walks segments of 6, 6, 8, 6, 6 and 8 samples, which is 40 in
     * all. With n = OPEN (32), k stops at the end of the -x wall, so open sections have no bottom.
     * With LOOP (40), the last 8 samples close the outline along the foot.
     */
    static void at(Sec s, float u, int n, float[] o) {
        float k = u * n, zs = s.top + s.r;
        if (k <= 6) { // +x side wall
            float z = s.foot + (zs - s.foot) * (k / 6);
            set(o, s.cx + s.hx + s.out(z), z, 1, 0);
            return;
        }
        k -= 6;
        if (k <= 6) { // top +x corner, fillet centre (hx-r, top+r)
            double ph = (k / 6) * Math.PI * 0.5;
            float c = (float) Math.cos(ph), sn = (float) Math.sin(ph);
            set(o, s.cx + s.hx - s.r + s.r * c, zs - s.r * sn, c, -sn);
            return;
        }
        k -= 6;
        if (k <= 8) { // top straight
            set(o, s.cx + (s.hx - s.r) * (1 - 2 * k / 8), s.top, 0, -1);
            return;
        }
        k -= 8;
        if (k <= 6) { // top -x corner, fillet centre (-hx+r, top+r)
            double ph = Math.PI * 0.5 + (k / 6) * Math.PI * 0.5;
            float c = (float) Math.cos(ph), sn = (float) Math.sin(ph);
            set(o, s.cx - s.hx + s.r + s.r * c, zs - s.r * sn, c, -sn);
            return;
        }
        k -= 6;
        if (k <= 6) { // -x side wall
            float z = zs + (s.foot - zs) * (k / 6);
            set(o, s.cx - s.hx - s.out(z), z, -1, 0);
            return;
        }
        k -= 6;
        float w = s.hx + s.out(s.foot);
        set(o, s.cx - w + 2 * w * Math.min(1f, k / 8), s.foot, 0, 1); // bottom straight
    }

    // ---- surfaces --------------------------------------------------------------------------------
    static Surf sweep(SecAt s, float y0, float y1, int n) { // section swept over a height band
        float[] q = new float[4];
        return (a, b, o) -> {
            // The normal has no y part; it is only a hint that picks the side in normal(). The
            // surfaces share one scratch array, so a single Surf must not be sampled concurrently.
            float y = y0 + (y1 - y0) * b;
            at(s.at(y), a, n, q);
            o[0] = q[0]; o[1] = y; o[2] = q[1]; o[3] = q[2]; o[4] = 0; o[5] = q[3];
        };
    }

    static Surf edge(Sec s, float yEnd, float dir, float e, int n) { // radius-e rounded rim
        float[] q = new float[4];
        return (a, b, o) -> {
            double ph = b * Math.PI * 0.5;
            float sn = (float) Math.sin(ph), cs = (float) Math.cos(ph);
            // At b=0 the inset is 0, matching the plain section. At b=1 it is e, matching
            // section.in(e) at yEnd, which is where the frame or face ring must start.
            at(s.in(e * (1 - cs)), a, n, q); // section shrinks as the fillet turns toward the end face
            o[0] = q[0];
            o[1] = yEnd - dir * e + dir * e * sn;
            o[2] = q[1];
            o[3] = q[2] * cs;
            o[4] = dir * sn;
            o[5] = q[3] * cs;
        };
    }

    /**
     * Every row converges on the single point (cx, foot), so the last row of cells is degenerate.
     * face() falls back to the other triangle for those cells.
     */
    static Surf cap(Sec s, float y, float dir) { // flat cap from the section outline toward (cx, foot), axial normal
        float[] q = new float[4];
        return (a, b, o) -> {
            at(s, a, OPEN, q);
            o[0] = q[0] + (s.cx - q[0]) * b;
            o[1] = y;
            o[2] = q[1] + (s.foot - q[1]) * b;
            o[3] = 0; o[4] = dir; o[5] = 0;
        };
    }

    static Surf frame(Sec outer, Sec inner, float y, float dir) { // flat ring between two sections
        float[] p = new float[4], q = new float[4];
        return (a, b, o) -> {
            at(outer, a, OPEN, p);
            at(inner, a, OPEN, q);
            o[0] = p[0] + (q[0] - p[0]) * b;
            o[1] = y;
            o[2] = p[1] + (q[1] - p[1]) * b;
            o[3] = 0; o[4] = dir; o[5] = 0;
        };
    }

    /**
     * The face ring and the bore both take their angle from the same outline sample. Because of
     * this their vertex columns line up where they meet at radius 0.12 (LENS_R = BORE_R).
     */
    static double angle(Sec s, float u, float[] q) { // angle of the outline point about the lens centre
        at(s, u, LOOP, q);
        return Math.atan2(q[1] - LENS_Z, q[0] - s.cx);
    }

    static Surf face(Sec s, float y) { // flat front ring from the outline in to the lens radius
        float[] q = new float[4];
        return (a, b, o) -> {
            double th = angle(s, a, q);
            float bx = s.cx + LENS_R * (float) Math.cos(th), bz = LENS_Z + LENS_R * (float) Math.sin(th);
            o[0] = q[0] + (bx - q[0]) * b;
            o[1] = y;
            o[2] = q[1] + (bz - q[1]) * b;
            o[3] = 0; o[4] = 1; o[5] = 0;
        };
    }

    static Surf bore(Sec s, float y) { // recessed bore: inward-facing wall, then a domed floor
        float[] q = new float[4];
        return (a, b, o) -> {
            double th = angle(s, a, q);
            float c = (float) Math.cos(th), sn = (float) Math.sin(th);
            float rr, yy;
            if (b < 0.4f) {
                rr = BORE_R; yy = y - BORE_IN * b / 0.4f;
                o[3] = -c; o[4] = 0; o[5] = -sn; // straight wall: nx=-cos(th), nz=-sin(th)
            } else {
                float u = (b - 0.4f) / 0.6f;
                rr = BORE_R * (1 - u);
                // The floor rises as a quarter ellipse, up to 0.025 above the bore bottom at the
                // centre (u = 1).
                yy = y - BORE_IN + 0.025f * (float) Math.sqrt(Math.max(0.0, 1.0 - (1 - u) * (1 - u)));
                o[3] = 0; o[4] = 1; o[5] = 0;
            }
            o[0] = s.cx + rr * c;
            o[1] = yy;
            o[2] = LENS_Z + rr * sn;
        };
    }

    // ---- assembly ----------------------------------------------------------------------------------
    static float seam(float y) {
        float in = 0f;
        for (float sy : SEAMS) {
            float u = (y - sy) / SEAM_W;
            // The groove has a cos² profile, SEAM_D deep at the seam centre and 0 at ±SEAM_W.
            // Seams closer than 2*SEAM_W would add their depths together.
            if (Math.abs(u) < 1) { float k = (float) Math.cos(u * Math.PI * 0.5); in += SEAM_D * k * k; }
        }
        return in;
    }

    static boolean inSeam(float y) {
        for (float sy : SEAMS) if (Math.abs(y - sy) < SEAM_W * 0.7f) return true;
        return false;
    }

    /** Laser mesh with outward normals; the left one is the right one mirrored in x. */
    public static Mesh laser(boolean left) {
        Builder b = new Builder();
        housing(b);
        head(b);
        Mesh m = b.done();
        if (left) mirror(m);
        return m;
    }

    static Sec houseAt(float y) { // housing section at height y, with the top ramp and seam grooves
        float top = TOP, r = R;
        float t = (y - Y0) / RAMP;
        if (t < 1f) {
            float low = -1.17f;
            // The top rises on a sine from -1.17 at Y0 to TOP at Y0+RAMP. The radius is capped so
            // the fillet fits under SURF: at Y0, SURF-top is 0.02, giving r = 0.014.
            top = low + (TOP - low) * (float) Math.sin(Math.max(0f, t) * Math.PI * 0.5);
            r = Math.min(R, 0.7f * (SURF - top));
        }
        return new Sec(CX, HX, top, FOOT, Math.max(0f, r), FLARE, DRAFT, false).in(seam(y));
    }

    static void housing(Builder b) {
        b.group = G_HOUSING;
        b.face(cap(houseAt(Y0), Y0, -1), OPEN, 2, fixed(P_RED));

        b.face(sweep(LaserShapes43::houseAt, Y0, Y0 + RAMP, OPEN), OPEN, C_TOP, fixed(P_RED)); // top ramp
        float y = Y0 + RAMP;
        for (float sy : SEAMS) {
            // The sweeps are split at each seam's ±SEAM_W so every groove gets its own 4-row band.
            // Their boundaries meet exactly, so the bands share edge positions with no gap.
            b.face(sweep(LaserShapes43::houseAt, y, sy - SEAM_W, OPEN), OPEN, 2, fixed(P_RED));
            b.face(sweep(LaserShapes43::houseAt, sy - SEAM_W, sy + SEAM_W, OPEN), OPEN, 4,
                    (bb, v00, v10, v11, v01) -> {
                        // The cell's mid-height comes from two diagonal corners. In a 4-row band
                        // over 0.09, cell centres sit 0.011 and 0.034 from the seam. The
                        // 0.7*SEAM_W limit (0.0315) makes only the inner two rows metal.
                        float ym = (bb.y[v00] + bb.y[v11]) * 0.5f;
                        return inSeam(ym) ? P_METAL : P_RED;
                    });
            y = sy + SEAM_W;
        }
        // This stops E_FRONT short of Y1 so the fillet below fills the last stretch up to the end
        // face.
        b.face(sweep(LaserShapes43::houseAt, y, Y1 - E_FRONT, OPEN), OPEN, 2, fixed(P_RED));

        Sec front = houseAt(Y1);
        b.face(edge(front, Y1, +1, E_FRONT, OPEN), OPEN, 2, fixed(P_RED)); // front lip fillet (rounded tip rim)

        Sec bezel = new Sec(CX, HXH + GAP, TOPH - GAP, FOOTH, RH + GAP, 0, 0, false);
        // The outer edge uses front.in(E_FRONT) to meet the inner rim of the fillet. The inner
        // edge clears the head outline by GAP.
        b.face(frame(front.in(E_FRONT), bezel, Y1, +1), OPEN, 3, fixed(P_GOLD)); // gold bezel ring
    }

    static void head(Builder b) {
        b.group = G_HEAD;
        Sec k = new Sec(CX, HXH, TOPH, FOOTH, RH, 0, 0, true);
        b.face(sweep(y -> k, HY0, HY1 - E_HEAD, LOOP), LOOP, 3, fixed(P_BLACK)); // head body sides
        b.face(edge(k, HY1, +1, E_HEAD, LOOP), LOOP, 3, fixed(P_METAL)); // full-perimeter front lip fillet
        Sec f = k.in(E_HEAD);
        b.face(face(f, HY1), LOOP, 4, fixed(P_BLACK)); // black front face ring
        b.face(bore(f, HY1), LOOP, 6, (bb, v00, v10, v11, v01) -> {
            // cells reaching inside the bore radius are lens, the rest metal
            float rmin = Float.MAX_VALUE;
            for (int v : new int[]{v00, v10, v11, v01}) {
                rmin = Math.min(rmin, (float) Math.hypot(bb.x[v] - CX, bb.z[v] - LENS_Z));
            }
            // Wall cells all lie at radius BORE_R and stay metal. Any cell with a vertex inside
            // 0.11 is lens, which makes the whole domed floor lens.
            return rmin > BORE_R - 0.01f ? P_METAL : P_LENS;
        });
    }

    /**
     * Negating x reverses handedness, so swapping the second and fourth indices restores outward
     * winding.
     */
    static void mirror(Mesh m) { // x -> -x, nx -> -nx, and flip winding so quads stay outward
        for (int i = 0; i < m.nv; i++) {
            m.x[i] = -m.x[i];
            m.nx[i] = -m.nx[i];
        }
        for (int c = 0; c < m.nc; c++) {
            int t = m.q[c * 4 + 1];
            m.q[c * 4 + 1] = m.q[c * 4 + 3];
            m.q[c * 4 + 3] = t;
        }
    }

    // ---- first-person lighting -----------------------------------------------------------------------
    static final float[] KEY = norm(-0.4f, 0.8f, 0.45f), FILL = norm(0.75f, -0.1f, 0.65f);
    static final float AMB = 0.36f, KEY_K = 0.64f, WRAP = 0.25f, FILL_K = 0.10f, GLOSS = 0.5f;

    static float[] norm(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[]{x / l, y / l, z / l};
    }

    /** Per-vertex lighting factors for a camera at the origin: out[0] = ambient + wrapped key diffuse + fill diffuse,
     * out[1] = Blinn specular of the key light. */
    static void fpLight(float px, float py, float pz, float nx, float ny, float nz, float[] out) {
        // The 1e-12 keeps a vertex at the camera origin from dividing by zero.
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float vx = -px * il, vy = -py * il, vz = -pz * il; // toward camera
        // Back-facing normals are flipped, so both sides of a surface are lit as front faces.
        if (nx * vx + ny * vy + nz * vz < 0) { nx = -nx; ny = -ny; nz = -nz; } // normal faces the viewer
        float k = nx * KEY[0] + ny * KEY[1] + nz * KEY[2];
        float f = nx * FILL[0] + ny * FILL[1] + nz * FILL[2];
        // Wrap keeps the key light above zero down to k = -0.25. The brightest possible value is
        // 0.36 + 0.64 + 0.10 = 1.10.
        out[0] = AMB + KEY_K * Math.max(0f, (k + WRAP) / (1f + WRAP)) + FILL_K * Math.max(0f, f);
        // Blinn specular from the key light
        float hx = KEY[0] + vx, hy = KEY[1] + vy, hz = KEY[2] + vz;
        float hl = (float) (1.0 / Math.sqrt(hx * hx + hy * hy + hz * hz + 1e-12));
        float nh = Math.max(0f, (nx * hx + ny * hy + nz * hz) * hl);
        // Repeated squaring gives nh^8 and then nh^32 below, without calling pow.
        float n8 = nh * nh; n8 *= n8; n8 *= n8;
        float n32 = n8 * n8; n32 *= n32;
        out[1] = GLOSS * n32;
    }
}
