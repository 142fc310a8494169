/*
 * Builds procedural quad meshes for several weapon parts (blade, grip, hub, pods, flow shell, ram,
 * mallet, katar, clamp), each as a static factory method. Every factory creates a Builder and adds
 * faces; a face is a Surf lambda that fills a 14-float sample record for parameters (a, b) in
 * [0,1]. Builder.face tessellates that record into a vertex grid with finite-difference normals
 * and gives each quad cell a material and flag bits. Builder.done trims the buffers into a Mesh
 * and adds per-cell centroid, mean flow distance, flow direction and hash values. Public profile
 * functions and anchor points (muzzle, slots, exhausts, clamp hinges) expose the same geometry to
 * callers. pod() sets the static fields cells, chL0, chL1 and front before its helpers read them,
 * and several helpers write into shared static scratch arrays.
 */
package dev.brivilia.ironman43.weapons.client;

import java.util.Arrays;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class WeaponsShapes43 {

    private WeaponsShapes43() {}

    /**
     * Atlas side in pixels; ru and rv divide rectangle pixel coordinates by it to get texture
     * coordinates in 0..1.
     */
    public static final int ATLAS = 2048;

    public static final float P = 40f;

    /**
     * Packed output of one Builder: parallel per-vertex arrays indexed 0..nv-1 and per-cell arrays
     * indexed 0..nc-1, with four vertex indices per cell in q. Builder.done fills the vertex and
     * cell arrays; pod alone sets cells and kind, and hub alone triggers the split markers.
     */
    public static final class Mesh {
        public final String name;
        /**
         * Vertex count; each per-vertex array has exactly this length after Builder.done trims it.
         */
        public int nv;
        public float[] x, y, z;
        /**
         * Unit normals estimated by finite differences over the surface and flipped to agree with
         * the surface's normal hint.
         */
        public float[] nx, ny, nz;
        /**
         * Atlas texture coordinates as the surface wrote them into slots 3-4 of the sample record.
         */
        public float[] u, v;
        /**
         * Flow distance per vertex, copied from sample slot 5; cd, tx/ty/tz and dMin/dMax are all
         * derived from it.
         */
        public float[] d;

        /**
         * Axis point per vertex from sample slots 6-8; the surfaces here put it on the centre line
         * of the part they describe.
         */
        public float[] ax, ay, az;

        /**
         * Streak value in [0,1) from streak() applied to the surface's streak coordinates and the
         * builder seed.
         */
        public float[] sk;
        /**
         * Hex-pattern coordinates: the vertex position projected onto the two axes other than the
         * face's dominant normal axis, divided by the tile sizes.
         */
        public float[] hu, hv;
        /**
         * Cell count; each per-cell array has this length after done().
         */
        public int nc;
        /**
         * Four vertex indices per cell, cell c at q[4c..4c+3], in the order (i,j), (i+1,j),
         * (i+1,j+1), (i,j+1) of its face grid, so they go around the quad.
         */
        public int[] q;
        /**
         * Material id per cell, one of the M_ constants.
         */
        public byte[] mat;
        /**
         * Flag bits per cell: bits from the face's Flags callback, the hash-chosen F_GLINT bit,
         * and for channel panels an emitter index shifted by EMITTER_SHIFT.
         */
        public int[] flag;

        /**
         * Mean flow distance over the cell's four corners.
         */
        public float[] cd;
        /**
         * Four per-cell hash values in [0,1), keyed by the mesh seed and the cell index, so
         * rebuilding the same mesh gives the same values.
         */
        public float[] r1, r2, r3, r4;
        /**
         * Unit direction in which flow distance rises across the cell, with the cell's first edge
         * used instead when d is flat.
         */
        public float[] tx, ty, tz;

        /**
         * Centroid of the cell's four corner positions.
         */
        public float[] cx, cy, cz;
        /**
         * Index of the face each cell was built by, into fCell0, fCount and fNa.
         */
        public int[] face;

        /**
         * Range of the cell-average flow distances, widened cell by cell in Builder.done.
         */
        public float dMin = Float.MAX_VALUE, dMax;

        public int nf;
        /**
         * Per face: first cell index, cell count and column count na. A face's cells are
         * contiguous, fCell0[f] to fCell0[f]+fCount[f]-1, row by row with na cells per row.
         */
        public int[] fCell0, fCount, fNa;

        /**
         * Vertex and cell counts at the moment Builder.split ran, dividing the mesh into an
         * earlier and a later part; they stay -1 when split is never called, and hub is the only
         * factory here that calls it.
         */
        public int splitVert = -1, splitCell = -1;

        /**
         * Channel cell ranges {l start, l end} of the pod this mesh was built from; set only by
         * pod.
         */
        public float[][] cells;

        /**
         * Pod kind, left at -1 for every mesh that pod did not build.
         */
        public int kind = -1;

        /**
         * Package-private, so meshes come from the builders in this class.
         */
        Mesh(String name) { this.name = name; }
    }

    /**
     * Material ids stored per cell in Mesh.mat.
     */
    public static final byte M_RED = 0;
    public static final byte M_GOLD = 1;
    public static final byte M_GUN = 2;
    public static final byte M_STEEL = 3;
    public static final byte M_EDGE = 4;

    public static final byte M_CORE = 5;

    /**
     * Set by Builder.face on each cell whose hash falls below 0.12, independent of the face's
     * Flags callback.
     */
    public static final int F_GLINT = 1 << 1;

    /**
     * Set on the blade's edge bands and outer rims.
     */
    public static final int F_EDGE = 1 << 2;

    /**
     * Marks glowing cells; many faces' Flags callbacks return it.
     */
    public static final int F_GLOWS = 1 << 3;

    /**
     * Set on the hub dome and on pod back cells inside a padded SLOTS rectangle, in both cases
     * together with F_GLOWS.
     */
    public static final int F_PANEL = 1 << 5;

    /**
     * Set by tipFlags on nose cells near the centre line, together with F_GLOWS.
     */
    public static final int F_PORT = 1 << 6;

    public static final int F_SUIT = 1 << 7;

    /**
     * Channel panels store a 1-based panel index from this bit upward, (i+1) << 8, above F_SUIT =
     * 1 << 7, so the index does not overlap the flag bits defined here.
     */
    public static final int EMITTER_SHIFT = 8;

    /**
     * Divisor turning a projected position into hu. The BLADE_ values offset every blade point
     * through placeBlade, and the GRIP_ values place the grip cylinder.
     */
    public static final float HEX_TILE = 1.15f;
    public static final float BLADE_L = 20f;
    public static final float BLADE_X = 0.3f;
    public static final float BLADE_Y = 7.6f;
    public static final float BLADE_Z = 0f;
    public static final float GRIP_X = 0.3f;
    public static final float GRIP_Y = 8.05f;
    public static final float GRIP_R = 0.27f;
    public static final float GRIP_HALF = 2f;

    /**
     * Deterministic hash of a seed and an index mapped into [0,1): both are mixed with 64-bit odd
     * multipliers, scrambled by shift-xor-multiply rounds, and the top 24 bits (h >>> 40) are
     * divided by 2^24, so the largest possible result is 1 - 2^-24.
     */
    public static float hash(int seed, int i) {
        long h = (long) seed * 0x9E3779B97F4A7C15L + (long) i * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29;
        return (float) (h >>> 40) / 16777216f;
    }

    /**
     * One-dimensional value noise: hash values at the integer points either side of x, blended
     * with the smoothstep weight f*f*(3-2f). For x = 2.5, i = 2, f = 0.5 and the weight is 0.5, so
     * the result is the mean of hash(seed,2) and hash(seed,3); at an integer x it equals that
     * point's hash.
     */
    public static float noise1(float x, int seed) {
        // floor rather than a cast, so negative x uses the integer below: x = -0.5 gives i = -1
        // and f = 0.5.
        int i = (int) Math.floor(x);
        float f = x - i;
        float a = hash(seed, i), b = hash(seed, i + 1);
        float u = f * f * (3f - 2f * f);
        return a + (b - a) * u;
    }

    /**
     * Two noise layers along different slanted lines in the (across, along) plane, weighted 0.62
     * and 0.38. The weights sum to 1 and each layer lies in [0,1), so the result does too; seed+17
     * makes the second layer draw different hashes from the first.
     */
    static float streak(float across, float along, int seed) {
        return 0.62f * noise1(across * 1.6f + along * 0.11f + 3.7f, seed)
            + 0.38f * noise1(across * 3.9f - along * 0.05f + 11.3f, seed + 17);
    }

    // o: 0-2 position, 3-4 atlas uv, 5 flow distance, 6-8 axis point, 9-11 normal hint, 12-13 streak coords
    interface Surf { void at(float a, float b, float[] o); }

    /**
     * Chooses flag bits for one cell from its centre sample (the surface evaluated at the cell's
     * centre parameters) and those parameters.
     */
    interface Flags { int at(float[] centre, float a, float b); }

    /**
     * Growable buffers for one mesh under construction: face() tessellates a surface into vertices
     * and quad cells, and done() trims the buffers into the Mesh and adds per-cell data. Vertex
     * arrays start at 256 entries and cell arrays at 64; all grow by doubling.
     */
    static final class Builder {
        final Mesh m;
        /**
         * Seeds the glint choice, the streak noise and the per-cell hash values, so the same seed
         * and faces give an identical mesh.
         */
        int seed;
        float[] x = new float[256], y = new float[256], z = new float[256];
        float[] nx = new float[256], ny = new float[256], nz = new float[256];
        float[] u = new float[256], v = new float[256], d = new float[256];
        float[] ax = new float[256], ay = new float[256], az = new float[256];
        float[] sk = new float[256];
        float[] hu = new float[256], hv = new float[256];
        int nv;
        /**
         * Four vertex indices per cell, hence 4 * 64 to match the 64-entry cell arrays.
         */
        int[] q = new int[256];
        byte[] mat = new byte[64];
        int[] flag = new int[64];
        int[] face = new int[64];
        int nc;
        /**
         * Per-face records, growing by doubling in face().
         */
        int[] fCell0 = new int[16], fCount = new int[16], fNa = new int[16];
        int nf;

        Builder(String name, int seed) { this.m = new Mesh(name); this.seed = seed; }

        /**
         * Reserves the next vertex index; when full, all fifteen per-vertex arrays double
         * together, so any index below nv is valid in each of them.
         */
        int vert() {
            if (nv >= x.length) {
                int n = x.length * 2;
                x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n); z = Arrays.copyOf(z, n);
                nx = Arrays.copyOf(nx, n); ny = Arrays.copyOf(ny, n); nz = Arrays.copyOf(nz, n);
                u = Arrays.copyOf(u, n); v = Arrays.copyOf(v, n); d = Arrays.copyOf(d, n);
                ax = Arrays.copyOf(ax, n); ay = Arrays.copyOf(ay, n); az = Arrays.copyOf(az, n);
                sk = Arrays.copyOf(sk, n);
                hu = Arrays.copyOf(hu, n); hv = Arrays.copyOf(hv, n);
            }
            return nv++;
        }

        /**
         * Reserves the next cell index; mat, flag and face grow to n and q to n*4, keeping four q
         * slots for every cell.
         */
        int cell() {
            if (nc >= mat.length) {
                int n = mat.length * 2;
                mat = Arrays.copyOf(mat, n); flag = Arrays.copyOf(flag, n); face = Arrays.copyOf(face, n);
                q = Arrays.copyOf(q, n * 4);
            }
            return nc++;
        }

        /**
         * Records the current vertex and cell counts in the mesh, so what was added before and
         * after the call can be told apart.
         */
        void split() { m.splitVert = nv; m.splitCell = nc; }

        /**
         * Evaluates the surface at (a,b) into o. Slots 12-13 are cleared first, so a surface that
         * does not set streak coordinates yields zeros rather than values left in o by an earlier
         * call.
         */
        static void sample(Surf s, float a, float b, float[] o) {
            o[12] = 0f; o[13] = 0f;
            s.at(a, b, o);
        }

        /**
         * Estimates the unit normal at (a,b) from the cross product of the position differences
         * along a and along b. o must already hold the sample at (a,b), since its hint in slots
         * 9-11 serves as fallback and decides the sign; oa and ob are scratch records that get
         * overwritten.
         */
        static void normal(Surf s, float a, float b, float[] o, float[] oa, float[] ob, float[] n) {
            // Central differences with step 0.001, clamped to [0,1], so border points use
            // one-sided differences rather than sampling outside the surface's range.
            float e = 0.001f, a0 = Math.max(0, a - e), a1 = Math.min(1, a + e),
                  b0 = Math.max(0, b - e), b1 = Math.min(1, b + e);
            float dax, day, daz, dbx, dby, dbz;
            sample(s, a1, b, oa); sample(s, a0, b, ob);
            dax = oa[0] - ob[0]; day = oa[1] - ob[1]; daz = oa[2] - ob[2];
            sample(s, a, b1, oa); sample(s, a, b0, ob);
            dbx = oa[0] - ob[0]; dby = oa[1] - ob[1]; dbz = oa[2] - ob[2];
            float cx = day * dbz - daz * dby, cy = daz * dbx - dax * dbz, cz = dax * dby - day * dbx;
            float l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // Degenerate case: when the two differences are parallel or one vanishes, as at a disc
            // centre where every a gives the same point, the hint itself becomes the normal.
            if (l < 1e-9f) { cx = o[9]; cy = o[10]; cz = o[11]; l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-9f; }
            cx /= l; cy /= l; cz /= l;
            // The cross product's sign depends only on which way a and b run, so the normal is
            // flipped to lie on the same side as the hint.
            if (cx * o[9] + cy * o[10] + cz * o[11] < 0) { cx = -cx; cy = -cy; cz = -cz; }
            n[0] = cx; n[1] = cy; n[2] = cz;
        }

        /**
         * Tessellates surface s into na columns along a and nb rows along b: (na+1)*(nb+1) new
         * vertices, not shared with any other face, then na*nb quad cells of the given material.
         * Flags may be null, which gives 0 before the glint bit. For na = 40, nb = 6 this adds
         * 41*7 = 287 vertices and 240 cells.
         */
        void face(Surf s, int na, int nb, byte material, Flags flags) {
            if (nf >= fCell0.length) {
                fCell0 = Arrays.copyOf(fCell0, nf * 2);
                fCount = Arrays.copyOf(fCount, nf * 2); fNa = Arrays.copyOf(fNa, nf * 2);
            }
            int fi = nf++;
            // The face's cells are numbered from the current nc, and base does the same for its
            // vertices, which the cell loop uses.
            fCell0[fi] = nc; fNa[fi] = na;
            int base = nv;

            float[] o = new float[14], oa = new float[14], ob = new float[14], n = new float[3];
            // The normal at the surface centre picks one dominant axis per face, so every vertex
            // of the face uses the same hex projection.
            sample(s, 0.5f, 0.5f, o);
            normal(s, 0.5f, 0.5f, o, oa, ob, n);
            int axis = Math.abs(n[0]) >= Math.abs(n[1]) && Math.abs(n[0]) >= Math.abs(n[2]) ? 0
                     : Math.abs(n[1]) >= Math.abs(n[2]) ? 1 : 2;
            // Vertices go row by row: row j holds na+1 vertices, so vertex (i,j) has index base +
            // j*(na+1) + i.
            for (int j = 0; j <= nb; j++)
              for (int i = 0; i <= na; i++) {
                float a = (float) i / na, b = (float) j / nb;
                sample(s, a, b, o);
                int id = vert();
                x[id] = o[0]; y[id] = o[1]; z[id] = o[2]; u[id] = o[3]; v[id] = o[4];
                d[id] = o[5]; ax[id] = o[6]; ay[id] = o[7]; az[id] = o[8];

                // streak takes the builder seed, not per-face data, so equal streak coordinates
                // give equal values on every face of a mesh.
                sk[id] = streak(o[12], o[13], seed);

                // hex pattern coordinates, projected along the face's dominant axis
                float pu = axis == 0 ? o[2] : o[0];
                // Axis 0 (normal mostly along x) projects onto (z, y), axis 1 onto (x, z) and axis
                // 2 onto (x, y).
                float pv = axis == 1 ? o[2] : o[1];
                hu[id] = pu / HEX_TILE; hv[id] = pv / 0.66401005f;
                // Runs after sample at the same (a,b), as normal() needs the hint in o for this
                // point.
                normal(s, a, b, o, oa, ob, n);
                nx[id] = n[0]; ny[id] = n[1]; nz[id] = n[2];
              }

            // Separate record for cell centres, so sampling them does not disturb o.
            float[] c = new float[14];
            for (int j = 0; j < nb; j++)
              for (int i = 0; i < na; i++) {
                int ci = cell();
                // For na = 4, cell (1,0) gets corners base+1, base+2, base+7 and base+6, going
                // around the quad.
                int v00 = base + j * (na + 1) + i;
                q[ci * 4] = v00; q[ci * 4 + 1] = v00 + 1;
                q[ci * 4 + 2] = v00 + 1 + (na + 1); q[ci * 4 + 3] = v00 + (na + 1);
                mat[ci] = material; face[ci] = fi;
                // Cell centre in surface parameters, e.g. cell (0,0) of a 4 by 2 grid is at
                // (0.125, 0.25); flags are judged from the surface sampled there.
                float ca = (i + 0.5f) / na, cb = (j + 0.5f) / nb;
                sample(s, ca, cb, c);
                int f = flags == null ? 0 : flags.at(c, ca, cb);

                // Glint is chosen by hashing the cell index and is ORed in, so it never clears
                // bits from the callback.
                if (hash(seed, ci * 7 + 2) < 0.12f) f |= F_GLINT;
                flag[ci] = f;
              }

            // The face's cells are contiguous, so its count is the growth of nc since fCell0 was
            // recorded.
            fCount[fi] = nc - fCell0[fi];
        }

        /**
         * Finishes the mesh: copies each buffer trimmed to nv or nc, then derives per-cell
         * centroid, mean flow distance, flow direction and four hash values. It returns the Mesh
         * created in the constructor, not a new object.
         */
        Mesh done() {
            Mesh r = m;
            r.nv = nv; r.x = Arrays.copyOf(x, nv); r.y = Arrays.copyOf(y, nv); r.z = Arrays.copyOf(z, nv);
            r.nx = Arrays.copyOf(nx, nv); r.ny = Arrays.copyOf(ny, nv); r.nz = Arrays.copyOf(nz, nv);
            r.u = Arrays.copyOf(u, nv); r.v = Arrays.copyOf(v, nv); r.d = Arrays.copyOf(d, nv);
            r.ax = Arrays.copyOf(ax, nv); r.ay = Arrays.copyOf(ay, nv); r.az = Arrays.copyOf(az, nv);
            r.sk = Arrays.copyOf(sk, nv);
            r.hu = Arrays.copyOf(hu, nv); r.hv = Arrays.copyOf(hv, nv);
            r.nc = nc; r.q = Arrays.copyOf(q, nc * 4); r.mat = Arrays.copyOf(mat, nc);
            r.flag = Arrays.copyOf(flag, nc); r.face = Arrays.copyOf(face, nc);
            r.nf = nf; r.fCell0 = Arrays.copyOf(fCell0, nf); r.fCount = Arrays.copyOf(fCount, nf); r.fNa = Arrays.copyOf(fNa, nf);
            // Derived per-cell arrays start zeroed and the loop below fills every entry.
            r.cd = new float[nc]; r.r1 = new float[nc]; r.r2 = new float[nc]; r.r3 = new float[nc]; r.r4 = new float[nc];
            r.tx = new float[nc]; r.ty = new float[nc]; r.tz = new float[nc];
            r.cx = new float[nc]; r.cy = new float[nc]; r.cz = new float[nc];
            for (int c = 0; c < nc; c++) {
                float dm = 0, px = 0, py = 0, pz = 0;
                // Plain average of the four corners: d values 2, 2, 4, 4 give cd = 3.
                for (int k = 0; k < 4; k++) { int id = r.q[c * 4 + k]; dm += r.d[id]; px += r.x[id]; py += r.y[id]; pz += r.z[id]; }
                dm *= 0.25f; px *= 0.25f; py *= 0.25f; pz *= 0.25f;
                r.cd[c] = dm; r.cx[c] = px; r.cy[c] = py; r.cz[c] = pz;

                // Corner offsets from the centroid weighted by each corner's d minus the mean,
                // which points toward rising d. A unit square with d = 0 at x = 0 and d = 1 at x =
                // 1 gives weights -0.5, 0.5, 0.5, -0.5 and g = (1, 0, 0).
                float gx = 0, gy = 0, gz = 0;
                for (int k = 0; k < 4; k++) {
                    int id = r.q[c * 4 + k];
                    float w = r.d[id] - dm;
                    gx += (r.x[id] - px) * w; gy += (r.y[id] - py) * w; gz += (r.z[id] - pz) * w;
                }
                float l = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
                // When d is equal at all four corners, as on a hub side wall where d is the hub
                // radius everywhere, the first edge, corner 0 to corner 1, is used instead; the
                // 1e-9 keeps a zero-length edge from dividing by zero.
                if (l < 1e-6f) {
                    int a = r.q[c * 4], b = r.q[c * 4 + 1];
                    gx = r.x[b] - r.x[a]; gy = r.y[b] - r.y[a]; gz = r.z[b] - r.z[a];
                    l = (float) Math.sqrt(gx * gx + gy * gy + gz * gz) + 1e-9f;
                }
                r.tx[c] = gx / l; r.ty[c] = gy / l; r.tz[c] = gz / l;
                // Per-cell random values keyed by seed and cell index, so they repeat exactly for
                // the same mesh.
                r.r1[c] = hash(seed, c * 13 + 5); r.r2[c] = hash(seed, c * 13 + 6);
                r.r3[c] = hash(seed, c * 13 + 7); r.r4[c] = hash(seed, c * 13 + 8);
                // The range is over cell means, so it can be narrower than the spread of vertex d
                // values.
                r.dMin = Math.min(r.dMin, dm); r.dMax = Math.max(r.dMax, dm);
            }
            return r;
        }
    }

    /**
     * Atlas rectangles in pixels as {x0, y0, x1, y1}; ru and rv map 0..1 across a rectangle to
     * atlas coordinates by dividing by ATLAS.
     */
    public static final int[] R_W_FRONT = { 0, 0, 500, 128 };
    public static final int[] R_W_FRONT_MID = { 0, 600, 410, 728 };
    public static final int[] R_W_FRONT_LOW = { 0, 732, 410, 860 };
    /**
     * Front map per wing kind, indexed by pod kind; pod stores the chosen one in front.
     */
    public static final int[][] R_W_FRONTS = { R_W_FRONT, R_W_FRONT_MID, R_W_FRONT_LOW };
    public static final int[] R_W_BACK = { 0, 132, 500, 260 };
    public static final int[] R_W_SIDE_G = { 504, 0, 1004, 56 };
    public static final int[] R_W_SIDE_R = { 504, 60, 1004, 116 };
    public static final int[] R_W_WALL = { 504, 120, 1004, 140 };
    public static final int[] R_W_TIP = { 504, 144, 632, 200 };
    public static final int[] R_W_ROOT = { 640, 144, 700, 200 };
    public static final int[] R_HUB_TOP = { 0, 264, 320, 584 };
    public static final int[] R_HUB_SIDE = { 330, 264, 1010, 300 };
    public static final int[] R_SPINE_TOP = { 330, 334, 410, 574 };
    public static final int[] R_SPINE_SIDE = { 340, 304, 600, 330 };
    public static final int[] R_PRONG0 = { 420, 500, 520, 1020 };
    public static final int[] R_PRONG1 = { 530, 500, 630, 1020 };
    public static final int[] R_PRIM = { 640, 500, 680, 1020 };
    public static final int[] R_PCAP = { 690, 500, 770, 540 };
    public static final int[] R_GRIP = { 690, 550, 810, 650 };
    public static final int[] R_RAM_FACE = { 1024, 440, 1472, 888 };
    public static final int[] R_RAM_BACK = { 1480, 440, 1928, 888 };
    public static final int[] R_RAM_SLEEVE = { 1024, 896, 2048, 1216 };
    public static final int[] R_RAM_WALL = { 1024, 1224, 2048, 1312 };
    public static final int[] R_RAM_RING = { 1024, 1320, 2048, 1360 };
    public static final int[] R_RAM_BOOST = { 1024, 1368, 1792, 1624 };
    public static final int[] R_RAM_BCAP = { 1800, 1368, 2040, 1608 };
    public static final int[] R_RAM_PLATE = { 1024, 1632, 1424, 1888 };
    public static final int[] R_RAM_PWALL = { 1432, 1632, 1832, 1664 };
    public static final int[] R_RAM_RAIL = { 1432, 1672, 1688, 1800 };
    public static final int[] R_RAM_RWALL = { 1432, 1808, 1688, 1840 };
    public static final int[] R_RAM_BLOCK = { 1696, 1672, 2040, 1928 };
    public static final int[] R_RAM_TUBE = { 1024, 1896, 1536, 2040 };
    public static final int[] R_MAL_SHELL = { 816, 758, 1024, 1024 };
    public static final int[] R_MAL_FACE = { 690, 655, 812, 777 };
    public static final int[] R_MAL_BOSS = { 690, 781, 812, 861 };
    public static final int[] R_KAT_BLADE = { 1024, 0, 2048, 240 };
    public static final int[] R_KAT_SLEEVE = { 1024, 244, 1424, 436 };
    public static final int[] R_KAT_GUARD = { 1430, 244, 1830, 436 };

    /**
     * Pod dimensions in pod-local units: length l from 0 to POD_LEN, width w centred on 0,
     * thickness t from 0 at the front face to the local thickness at the back.
     */
    public static final float POD_LEN = 12.5f;
    public static final float WING_HW = 1.62f;
    public static final float NECK_HW = 1.35f;
    public static final float WING_TH = 1.6f;
    public static final float NECK_TH = 1.15f;
    public static final float CH_F = 0.14f;
    public static final float CH_B = 0.42f;
    public static final float CH_HW = 0.6f;
    /**
     * Channel floor depth behind the front face; BR_D is the shallower depth of the floor strips
     * between cells.
     */
    public static final float CH_D = 0.34f;
    public static final float BR_D = 0.12f;
    /**
     * Channel cell ranges {l start, l end} per kind: kind 0 has three, kind 1 two and kind 2 one,
     * hence MAX_CELLS = 3.
     */
    public static final float[][][] WING_CELLS = { { { 2.7f, 4.7f }, { 5.2f, 6.9f }, { 7.4f, 8.8f } },
            { { 5.4f, 7.1f }, { 7.6f, 9.0f } }, { { 7.8f, 9.1f } } };
    public static final int MAX_CELLS = 3;
    /**
     * Mutable pod state: pod() writes cells, chL0, chL1 and front before building, and channel,
     * segFace and wingUV read them, so those helpers reflect the most recent pod() call.
     */
    static float[][] cells = WING_CELLS[0];
    /**
     * Channel start, 0.3 before the first cell.
     */
    static float chL0;
    /**
     * Channel end, 0.2 after the last cell; for kind 0 the channel runs from 2.4 to 9.0.
     */
    static float chL1;
    static int[] front = R_W_FRONT;
    public static final float CELL_DOME = 0.08f;
    public static final float TAPER0 = 10.3f;
    public static final float NOSE_HW = 0.45f;
    public static final float NOSE_TH = 0.9f;
    public static final float NOSE_BACK = 0.22f;
    public static final float FL_W = 0.3f;
    public static final float FL_T0 = 0.16f;
    public static final float FL_T1 = 0.9f;
    public static final float FL_L0 = 3f;
    public static final float FL_L1 = 10.45f;
    public static final float FL_SLANT = 0.4f;
    public static final float RIDGE_HW = 0.55f;
    public static final float RIDGE_H = 0.28f;
    public static final float RIDGE_IN = 0.12f;
    public static final float RIDGE_L0 = 0.3f;
    public static final float RIDGE_L1 = 10.1f;
    public static final float RIDGE_END = 0.55f;
    /**
     * Half of the width range mapped onto front, back, tip and root textures; it equals WING_HW +
     * FL_W = 1.62 + 0.3, the flange's outer edge.
     */
    public static final float W_MAX = 1.9200001f;

    /**
     * Maps a pod index to its wing kind two at a time: 0-1 give 0, 2-3 give 1, and 4 and above
     * give 2.
     */
    public static int wingKind(int k)  { return Math.min(2, k / 2); }

    /**
     * Channel half width: 60% of the wing half width, narrowing by up to 22% as l goes from 2.5 to
     * 9.5. For hw = 1.62, l = 2.5 gives 0.972 and l = 9.5 gives about 0.758.
     */
    public static float chanHW(float l, float hw) {
        return 0.60f * hw * (1f - 0.22f * smoothf((l - 2.5f) / 7f));
    }

    /**
     * Glowing panel rectangles on the pod's back, each {l start, l end, w centre, half width};
     * wingFlags pads them by 0.12 along l and 0.14 across w.
     */
    public static final float[][] SLOTS = { { 0.30f, 3.90f, 0.00f, 0.13f }, { 5.40f, 6.40f, 1.00f, 0.08f } };
    public static final float PORT_HW = 0.2f;
    public static final float PORT_T0 = 0.25f;
    public static final float PORT_T1 = 0.65f;
    /**
     * One row per pod: direction (dx, dy) around the hub, splay angle in radians, length scale,
     * distance from the hub centre, z of the origin, and a mirror flag where 1 flips the width
     * axis. The six rows match POD_COUNT.
     */
    public static final float[][] PODS = { { -0.5f, -0.866f, 0.36f, 1.2f, 2.1f, 3.0f, 1f },
            { 0.5f, -0.866f, 0.36f, 1.2f, 2.1f, 3.0f, 0f }, { -0.9511f, -0.309f, 0.26f, 1.0f, 2.1f, 3.0f, 0f },
            { 0.9511f, -0.309f, 0.26f, 1.0f, 2.1f, 3.0f, 1f }, { -0.7071f, 0.7071f, 0.55f, 0.75f, 2.0f, 3.05f, 0f },
            { 0.7071f, 0.7071f, 0.55f, 0.75f, 2.0f, 3.05f, 1f } };
    public static final int POD_COUNT = 6;

    /**
     * Smoothstep of v clamped to [0,1]: 0 below, 1 above, 3v^2-2v^3 between; 0.5 gives 0.5 and
     * 0.25 gives 0.15625.
     */
    static float smoothf(float v) {
        v = Math.max(0f, Math.min(1f, v));
        return v * v * (3f - 2f * v);
    }

    /**
     * Half width along the pod: NECK_HW = 1.35 at the root, easing up to 1.62 by l = 2.5, then
     * past TAPER0 = 10.3 blending linearly to NOSE_HW at l = 12.5 (10.3 + 2.2). The blend factor
     * is clamped, so beyond 12.5 it stays at NOSE_HW.
     */
    public static float wingHW(float l) {
        float hw = NECK_HW + 0.26999998f * smoothf((l - 0.3f) / 2.2f);
        return l > TAPER0 ? hw + (NOSE_HW - hw) * Math.min(1f, (l - TAPER0) / 2.1999998f) : hw;
    }

    /**
     * Thickness profile shaped like wingHW: 1.15 at the root rising to 1.6 by l = 2.8, then down
     * to NOSE_TH = 0.9 over the same nose span.
     */
    public static float wingTH(float l) {
        float th = NECK_TH + 0.45000005f * smoothf((l - 0.8f) / 2f);
        return l > TAPER0 ? th + (NOSE_TH - th) * Math.min(1f, (l - TAPER0) / 2.1999998f) : th;
    }

    /**
     * Back chamfer: CH_B = 0.42 or 32% of hw, whichever is smaller; a narrow nose with hw = 0.45
     * gets 0.144.
     */
    public static float chamferB(float hw) { return Math.min(CH_B, hw * 0.32f); }

    /**
     * Front chamfer: CH_F = 0.14 or 25% of hw, whichever is smaller.
     */
    public static float chamferF(float hw) { return Math.min(CH_F, hw * 0.25f); }

    /**
     * Ridge half width: RIDGE_HW, reduced so it stays 0.08 inside the back chamfer, and never
     * below 0.06. For hw = 1.62 it is min(0.55, 1.62 - 0.42 - 0.08 = 1.12) = 0.55.
     */
    public static float ridgeHW(float hw) {
        return Math.max(0.06f, Math.min(RIDGE_HW, hw - chamferB(hw) - 0.08f));
    }

    /**
     * Nose end length for a point at thickness t: POD_LEN at the front face, moving back linearly
     * by up to NOSE_BACK = 0.22 as t reaches NOSE_TH, which slants the nose end; t = 0.45 gives
     * 12.39.
     */
    public static float tipEnd(float t) {
        return POD_LEN - NOSE_BACK * Math.max(0f, Math.min(1f, t / NOSE_TH));
    }

    // out: 0-2 origin, 3-5 length axis, 6-8 width axis, 9-11 thickness axis, 12 scale
    public static float[] podFrame(int k, float aim, float[] out) {
        // Length axis u is the pod direction tilted out of the xy plane by the splay angle, width
        // axis w is that direction turned 90 degrees within the xy plane, and thickness is u x w.
        float dx = PODS[k][0], dy = PODS[k][1], splay = PODS[k][2];
        float cs = (float) Math.cos(splay), ss = (float) Math.sin(splay);
        float ux = dx * cs, uy = dy * cs, uz = ss;
        float wx = -dy, wy = dx, wz = 0f;
        // Thickness is taken before the width flip below, so a mirrored pod reverses its width
        // axis while keeping thickness, which mirrors the frame's handedness.
        float tx = uy * wz - uz * wy, ty = uz * wx - ux * wz, tz = ux * wy - uy * wx;
        if (PODS[k][6] > 0.5f) { wx = -wx; wy = -wy; }
        // Aim rotates length and thickness together about the width axis by aim radians; aim = 0
        // leaves the splayed frame unchanged.
        float ca = (float) Math.cos(aim), sa = (float) Math.sin(aim);
        float ux2 = ux * ca - tx * sa, uy2 = uy * ca - ty * sa, uz2 = uz * ca - tz * sa;
        float tx2 = tx * ca + ux * sa, ty2 = ty * ca + uy * sa, tz2 = tz * ca + uz * sa;
        // The origin sits PODS[k][4] out from the hub centre along (dx, dy), at height PODS[k][5].
        out[0] = HUB_X + PODS[k][4] * dx; out[1] = HUB_Y + PODS[k][4] * dy; out[2] = PODS[k][5];
        out[3] = ux2; out[4] = uy2; out[5] = uz2;
        out[6] = wx; out[7] = wy; out[8] = wz;
        out[9] = tx2; out[10] = ty2; out[11] = tz2;
        out[12] = PODS[k][3];
        return out;
    }

    /**
     * Maps pod-local (l, w, t) through a frame from podFrame: only l is multiplied by the scale in
     * f[12], width and thickness stay unscaled.
     */
    public static void podPoint(float[] f, float l, float w, float t, float[] out) {
        float s = f[12];
        out[0] = f[0] + f[3] * l * s + f[6] * w + f[9] * t;
        out[1] = f[1] + f[4] * l * s + f[7] * w + f[10] * t;
        out[2] = f[2] + f[5] * l * s + f[8] * w + f[11] * t;
    }

    /**
     * Pod-local point 0.25 past the nose apex: tip() closes the nose at (tipEnd(0.45), 0, 0.45),
     * and tipEnd(0.45) = 12.39, so l = 12.64.
     */
    public static final float[] MUZZLE = { tipEnd(0.45f) + 0.25f, 0f, 0.45f };
    /**
     * Start point of flowDistance, as (x, y) on the box face at z = -2.
     */
    public static final float REACTOR_X = 0f;
    public static final float REACTOR_Y = 2.6f;
    /**
     * Outward offset of the flow shell from the box faces; FLOW_Y1 is the shell's height.
     */
    public static final float FLOW_LIFT = 0.38f;
    public static final float FLOW_Y1 = 8f;

    /**
     * Approximates the distance over the surface of the box x in [-4, 4], y >= 0, z in [-2, 2]
     * from the reactor point on its z = -2 face: neighbouring faces are unfolded into that face's
     * plane and the shortest straight line among the candidate unfoldings is taken. The branch is
     * chosen by the face the point lies on, tested as back, bottom, x = -4, x = 4, then front.
     */
    public static float flowDistance(float x, float y, float z) {
        float rx = REACTOR_X, ry = REACTOR_Y;
        // On the back face itself the distance is planar.
        if (z <= -1.999f) return hyp(x - rx, y - ry);
        // Bottom face: unfolded straight down from the back face, so depth z+2 is added below y =
        // 0, or around either side face; (0, 0, 0) gives a = hyp(0, -2 - 2.6) = 4.6.
        if (y <= 0.001f) {
            float a = hyp(x - rx, -(z + 2f) - ry);
            float b = hyp(-4f - (z + 2f) - rx, -(x + 4f) - ry);
            float c = hyp(4f + (z + 2f) - rx, -(4f - x) - ry);
            return Math.min(a, Math.min(b, c));
        }
        // Side faces: reached across the back face's side edge, or across the bottom edge.
        if (x <= -3.999f) return Math.min(hyp(-4f - (z + 2f) - rx, y - ry), hyp(-4f - y - rx, -(z + 2f) - ry));
        if (x >= 3.999f) return Math.min(hyp(4f + (z + 2f) - rx, y - ry), hyp(4f + y - rx, -(z + 2f) - ry));
        // Front face: around either side, adding the side depth 4 before crossing back, so x maps
        // to -12 - x or 12 - x, or under the bottom, where y maps to -4 - y.
        float a = hyp(-12f - x - rx, y - ry);
        float b = hyp(12f - x - rx, y - ry);
        float c = hyp(x - rx, -4f - y - ry);
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Half width of a chamfered-square tube as a function of height y.
     */
    interface Tube { float hw(float y); }

    /**
     * Distance from the centre to the outline of a square of half width hw with corners cut by ch,
     * in direction th: the lesser of the side line max(|x|,|y|) = hw and the cut line |x|+|y| =
     * 2hw - ch. At th = 0 it is hw; along a diagonal with hw = 2 and ch = 1 it is 3/1.414, about
     * 2.12.
     */
    public static float sqRim(double th, float hw, float ch) {
        float c = (float) Math.abs(Math.cos(th)), s = (float) Math.abs(Math.sin(th));
        return Math.min(hw / Math.max(c, s), (2f * hw - ch) / (c + s));
    }
    static float hyp(float a, float b) { return (float) Math.sqrt(a * a + b * b); }

    /**
     * Flow distance at the hub centre (0, 3.4, 2), which takes the front-face branch: the least of
     * hyp(-12, 0.8), hyp(12, 0.8) and hyp(0, -10), so 10.
     */
    public static final float HUB_FLOW_D = flowDistance(WeaponsShapes43.HUB_X, WeaponsShapes43.HUB_Y, WeaponsShapes43.HUB_Z);

    /**
     * Maps t in 0..1 across rectangle r's x span (ru) or y span (rv) to atlas coordinates without
     * clamping; ru(R_GRIP, 0.5) = 750/2048, about 0.366.
     */
    static float ru(int[] r, float t) { return (r[0] + (r[2] - r[0]) * t) / (float) ATLAS; }
    static float rv(int[] r, float t) { return (r[1] + (r[3] - r[1]) * t) / (float) ATLAS; }

    /**
     * Same clamped smoothstep as smoothf.
     */
    static float smooth01(float v) {
        v = Math.max(0, Math.min(1, v));
        return v * v * (3f - 2f * v);
    }

    /**
     * Evaluates a profile table of rows {s, value, linear flag} sorted by s, holding the first or
     * last value outside the table. Inside, the segment starting at row i is a straight line when
     * row i's flag is set, and otherwise a cubic Hermite curve whose end slopes come from tangent,
     * scaled by the segment length h.
     */
    public static float edge(float[][] t, float s) {
        int n = t.length;
        if (s <= t[0][0]) return t[0][1];
        if (s >= t[n - 1][0]) return t[n - 1][1];
        int i = 0;
        while (i < n - 2 && s > t[i + 1][0]) i++;
        // The scan above stops at n-2, so i+1 is a valid row; s is already inside the table's
        // range here.
        float s0 = t[i][0], s1 = t[i + 1][0], h = s1 - s0, k0 = t[i][1], k1 = t[i + 1][1];
        // Linear segment: halfway between two rows the result is the mean of their values.
        if (t[i][2] > 0.5f) return k0 + (k1 - k0) * (s - s0) / h;

        // Hermite basis: u = 0 returns k0 and u = 1 returns k1; m0 and m1 are slopes times h
        // because u runs over the segment in one unit.
        float m0 = tangent(t, i, true) * h, m1 = tangent(t, i + 1, false) * h, u = (s - s0) / h, u2 = u * u, u3 = u2 * u;
        return (2 * u3 - 3 * u2 + 1) * k0 + (u3 - 2 * u2 + u) * m0
             + (-2 * u3 + 3 * u2) * k1 + (u3 - u2) * m1;
    }

    /**
     * Slope at row i for the Hermite segment leaving it (out) or arriving at it (not out).
     */
    static float tangent(float[][] t, int i, boolean out) {
        int n = t.length;
        // Next to a linear segment the curve takes that segment's slope, so the join has no kink.
        if (out && i > 0 && t[i - 1][2] > 0.5f) return (t[i][1] - t[i - 1][1]) / (t[i][0] - t[i - 1][0]);
        if (!out && i < n - 1 && t[i][2] > 0.5f) return (t[i + 1][1] - t[i][1]) / (t[i + 1][0] - t[i][0]);
        // The first and last rows use the slope of their one neighbouring segment.
        if (i == 0 || i == n - 1) {
            int a = i == 0 ? 0 : n - 2;
            return (t[a + 1][1] - t[a][1]) / (t[a + 1][0] - t[a][0]);
        }
        float l = (t[i][1] - t[i - 1][1]) / (t[i][0] - t[i - 1][0]);
        float r = (t[i + 1][1] - t[i][1]) / (t[i + 1][0] - t[i][0]);
        // Interior rows use the harmonic mean 2lr/(l+r) of the slopes either side, or 0 where the
        // slopes differ in sign or one is zero, which keeps the curve from overshooting a peak;
        // slopes 1 and 3 give 1.5.
        return l * r <= 0 ? 0 : 2 * l * r / (l + r);
    }

    /**
     * Blade profile tables for edge, one per prong: s is position along the blade as a fraction of
     * BLADE_L, and the value is the across offset as a fraction of BLADE_L, negated into z by
     * outerZ and innerZ. Prong 0's values are positive and prong 1's negative, so the prongs lie
     * on opposite sides.
     */
    static final float[][][] OUTER = {
        { {-0.105f,0.1600f,0},{-0.095f,0.1735f,0},{-0.080f,0.1815f,0},{-0.060f,0.1885f,0},
          {-0.040f,0.1945f,0},{-0.020f,0.1990f,0},{ 0.000f,0.2030f,0},{ 0.050f,0.2075f,0},
          { 0.120f,0.2085f,1},{ 0.600f,0.1615f,0},{ 0.650f,0.1555f,0},{ 0.700f,0.1465f,0},
          { 0.750f,0.1355f,0},{ 0.800f,0.1215f,0},{ 0.850f,0.1055f,0},{ 0.900f,0.0815f,0},
          { 0.950f,0.0545f,0},{ 0.980f,0.0285f,0},{ 1.000f,0.0000f,0} },
        { {-0.123f,-0.1585f,0},{-0.110f,-0.1695f,0},{-0.090f,-0.1805f,0},{-0.070f,-0.1865f,0},
          {-0.050f,-0.1935f,0},{-0.030f,-0.1985f,0},{ 0.000f,-0.2015f,0},{ 0.040f,-0.2045f,0},
          { 0.080f,-0.2039f,1},{ 0.470f,-0.1510f,0},{ 0.510f,-0.1365f,0},{ 0.550f,-0.1265f,0},
          { 0.590f,-0.1125f,0},{ 0.630f,-0.0965f,0},{ 0.670f,-0.0755f,0},{ 0.710f,-0.0545f,0},
          { 0.750f,-0.0305f,0},{ 0.770f,-0.0185f,0},{ 0.785f,-0.0015f,0} },
    };
    /**
     * Inner edge tables; their first rows equal OUTER's first rows, so both edges of a prong start
     * from the same rear point.
     */
    static final float[][][] INNER = {
        { {-0.105f,0.1600f,1},{-0.040f,0.1125f,1},{ 0.030f,0.1125f,0},{ 0.050f,0.0990f,0},
          { 0.070f,0.0975f,0},{ 0.095f,0.0860f,0},{ 0.120f,0.0765f,1},{ 0.586f,0.0215f,1},
          { 0.800f,0.0215f,0},{ 0.810f,-0.0015f,1},{ 1.000f,-0.0015f,0} },
        { {-0.123f,-0.1585f,1},{-0.029f,-0.0975f,1},{ 0.070f,-0.0975f,0},{ 0.095f,-0.0880f,0},
          { 0.120f,-0.0735f,1},{ 0.618f,-0.0015f,1},{ 0.785f,-0.0015f,0} },
    };
    /**
     * Boundary between the red body and the glowing edge band, turned into an across fraction by
     * acrossOf.
     */
    static final float[][][] BAND = {
        { {-0.105f,0.1600f,0},{-0.080f,0.1600f,0},{ 0.000f,0.1630f,0},{ 0.120f,0.1555f,0},
          { 0.200f,0.1495f,0},{ 0.300f,0.1355f,0},{ 0.400f,0.1155f,0},{ 0.500f,0.0965f,0},
          { 0.600f,0.0755f,0},{ 0.700f,0.0545f,0},{ 0.750f,0.0475f,0},{ 0.800f,0.0300f,0},
          { 0.850f,0.0040f,0},{ 0.900f,-0.0100f,0},{1.000f,-0.0100f,0} },
        { {-0.123f,-0.1585f,0},{-0.080f,-0.1585f,0},{-0.040f,-0.1665f,0},{ 0.000f,-0.1715f,0},
          { 0.120f,-0.1665f,0},{ 0.200f,-0.1545f,0},{ 0.300f,-0.1315f,0},{ 0.400f,-0.1065f,0},
          { 0.500f,-0.0745f,0},{ 0.600f,-0.0175f,0},{ 0.650f, 0.0050f,0},{ 0.785f, 0.0050f,0} },
    };
    /**
     * A second boundary inside the band; trimC takes the lesser of it and the band.
     */
    static final float[][][] TRIM = {
        { {-0.105f,0.1200f,0},{-0.050f,0.1200f,0},{ 0.000f,0.1415f,0},{ 0.050f,0.1445f,0},
          { 0.120f,0.1415f,0},{ 0.200f,0.1325f,0},{ 0.300f,0.1135f,0},{ 0.400f,0.0915f,0},
          { 0.500f,0.0675f,0},{ 0.560f,0.0150f,0},{ 0.790f,0.0150f,0},{ 0.810f,-0.0200f,0},
          { 1.000f,-0.0200f,0} },
        { {-0.123f,-0.1300f,0},{-0.060f,-0.1350f,0},{ 0.000f,-0.1485f,0},{ 0.120f,-0.1415f,0},
          { 0.200f,-0.1305f,0},{ 0.300f,-0.1075f,0},{ 0.400f,-0.0875f,0},{ 0.500f,-0.0575f,0},
          { 0.580f, 0.0100f,0},{ 0.785f, 0.0100f,0} },
    };

    /**
     * Rear and tip positions along the blade, as fractions (S) and in blade units (Y): rear -0.105
     * and -0.123, tip 1.0 and 0.785, so PRONG_REAR_Y is {-2.1, -2.46} and PRONG_TIP_Y is {20,
     * 15.7}.
     */
    public static final float[] PRONG_REAR_S = { OUTER[0][0][0], OUTER[1][0][0] };
    public static final float[] PRONG_TIP_S = { OUTER[0][OUTER[0].length - 1][0], OUTER[1][OUTER[1].length - 1][0] };
    public static final float[] PRONG_REAR_Y = { PRONG_REAR_S[0] * BLADE_L, PRONG_REAR_S[1] * BLADE_L };
    public static final float[] PRONG_TIP_Y = { PRONG_TIP_S[0] * BLADE_L, PRONG_TIP_S[1] * BLADE_L };
    public static final float BLADE_D0 = 2f;
    public static final float BLADE_LEN = 20f;
    /**
     * Prong lengths as fractions of the blade: 1 and 0.785.
     */
    public static final float[] PRONG_LEN = { 1f, PRONG_TIP_S[1] };
    public static final float BLADE_T = 0.25f;
    public static final float BLADE_RIM_T = 0.17f;
    public static final float BLADE_EDGE_T = 0.03f;

    /**
     * Parameter a in 0..1, clamped, mapped linearly from prong k's rear to its tip; prongY(1, 0.5)
     * = -2.46 + 0.5 * 18.16 = 6.62.
     */
    public static float prongY(int k, float a) {
        return PRONG_REAR_Y[k] + Math.max(0f, Math.min(1f, a)) * (PRONG_TIP_Y[k] - PRONG_REAR_Y[k]);
    }

    /**
     * Across position of a prong's inner and outer edges at height y, in blade units; the minus
     * sign puts prong 0 at negative z.
     */
    public static float innerZ(int k, float y) { return -edge(INNER[k], y / BLADE_L) * BLADE_L; }

    public static float outerZ(int k, float y) { return -edge(OUTER[k], y / BLADE_L) * BLADE_L; }

    /**
     * Across fraction, 0 at the inner edge and 1 at the outer, where the edge band starts.
     */
    public static float bandC(int k, float y) { return acrossOf(k, y, edge(BAND[k], y / BLADE_L)); }
    public static float trimC(int k, float y) {
        return Math.min(bandC(k, y), acrossOf(k, y, edge(TRIM[k], y / BLADE_L)));
    }

    /**
     * Converts a table value kk at height y into an across fraction between the inner and outer
     * edge, clamped to [0,1]. Where the edges meet, their difference below 1e-5 as at the rear
     * point, it returns 1 instead of dividing by nearly zero.
     */
    static float acrossOf(int k, float y, float kk) {
        float s = y / BLADE_L, ki = edge(INNER[k], s), ko = edge(OUTER[k], s);
        return Math.abs(ko - ki) < 1e-5f ? 1f : Math.max(0, Math.min(1, (kk - ki) / (ko - ki)));
    }

    /**
     * Distance between the inner and outer edge at height y.
     */
    public static float prongWidth(int k, float y) { return Math.abs(outerZ(k, y) - innerZ(k, y)); }

    static final int OUT_N = 14;

    static final int PRONG_NA = 40, PRONG_NB = 6, BAND_NB = 4;

    /**
     * Half thickness of prong k at height y and across fraction c: a rounded inner rim, a flat
     * body up to the band, then a taper to the edge, all scaled down where the prong is narrow.
     */
    public static float bladeHalfT(int k, float y, float c) {
        float t;
        // Inner rim: a quarter-circle profile sqrt(u(2-u)) rising from BLADE_RIM_T = 0.17 at c = 0
        // to 0.25 at c = 0.06.
        if (c < 0.06f) {
            float u = c / 0.06f; t = 0.17f + 0.08f * (float) Math.sqrt(u * (2 - u));
        } else {
            float cv = bandC(k, y);
            if (c < cv) t = BLADE_T;
            else {
                // Taper across the band: u goes from 0 at the band start to 1 at the outer edge,
                // with the divisor held at 0.05 or more for a band near c = 1; thickness falls
                // from 0.25 to 0.03 along u^1.3.
                float u = (c - cv) / Math.max(0.05f, 1f - cv);
                t = BLADE_T + (BLADE_EDGE_T - BLADE_T) * (float) Math.pow(Math.min(1f, u), 1.3);
            }
        }

        // Prongs 1.4 wide or more keep full thickness; narrower ones scale down to 35% at zero
        // width, so width 0.7 gives a factor of 0.675.
        return t * Math.min(1f, 0.35f + 0.65f * prongWidth(k, y) / 1.4f);
    }

    /**
     * out[0] is the across position lerped from the inner to the outer edge by c, and out[1] is y.
     */
    public static float[] prongXY(int k, float y, float c, float[] out) {
        float zi = innerZ(k, y), zo = outerZ(k, y);
        out[0] = zi + (zo - zi) * c; out[1] = y;
        return out;
    }

    static final float[] HINT = new float[3];

    /**
     * Scratch for prongPoint; like PXY and XY, these static buffers hold a result only until the
     * next call that fills them.
     */
    static final float[] TMP = new float[3];

    /**
     * Normal hint along z for the prong rims: dir -1 for the inner rim and +1 for the outer, with
     * prong 0's sign flipped because its edges lie toward -z, so the hint points away from the
     * prong.
     */
    static void rimHint(int k, float dir, float[] o) {
        o[9] = 0f; o[10] = 0f; o[11] = (k == 0 ? -1f : 1f) * dir;
    }

    /**
     * Shifts a blade-local point by the BLADE_ offsets into mesh coordinates.
     */
    public static float[] placeBlade(float x, float y, float z, float[] out) {
        out[0] = BLADE_X + x; out[1] = BLADE_Y + y; out[2] = BLADE_Z + z;
        return out;
    }

    static final float[] PXY = new float[2];

    static final float[] XY = new float[2];

    /**
     * Point on prong k at fraction s of the way from y = 0 (not the rear point) to the tip, across
     * fraction c, in the mid-plane; z carries the across offset and x the fixed BLADE_X.
     */
    public static float[] prongAt(int k, float s, float c, float[] out) {
        prongXY(k, Math.max(0f, Math.min(1f, s)) * PRONG_TIP_Y[k], c, XY);
        return placeBlade(0f, XY[1], XY[0], out);
    }

    /**
     * Point on prong 0.
     */
    public static float[] bladeAt(float s, float c, float[] out) {
        return prongAt(0, s, c, out);
    }

    /**
     * Placed tip of prong 0 midway across: at s = 1 the inner edge z is 0.03 and the outer 0, so
     * the point is (0.3, 27.6, 0.015).
     */
    public static final float[] BLADE_TIP = bladeAt(1f, 0.5f, new float[3]);
    /**
     * Hub layout: centre (HUB_X, HUB_Y), base height HUB_Z, outer radius HUB_R, with ring, glass
     * and dome stepping inward and down from the top at HUB_TOP.
     */
    public static final float HUB_X = 0f;
    public static final float HUB_Y = 3.4f;
    public static final float HUB_Z = 2f;
    public static final float HUB_R = 2.9f;
    public static final float HUB_RING = 2.25f;
    public static final float HUB_GLASS = 1.25f;
    public static final float HUB_TOP = 4.55f;
    public static final float HUB_RING_Z = 4.43f;
    public static final float HUB_GLASS_Z = 4.22f;
    public static final float HUB_DOME = 0.24f;
    public static final int HUB_SEGS = 48;
    /**
     * Collar radius ranges from COLLAR_IN between pods to COLLAR_OUT on a pod direction (see
     * collarRAt).
     */
    public static final float COLLAR_IN = 3.6f;
    public static final float COLLAR_OUT = 4.7f;
    public static final float COLLAR_Z0 = 4.1f;
    public static final float COLLAR_Z1 = 3.9f;
    public static final int COLLAR_SEGS = 96;
    public static final float HUB_MAP_R = 4.85f;
    public static final float SPINE_HW = 1f;
    /**
     * Spine extent along y, with half width, thickness and chamfer.
     */
    public static final float SPINE_Y0 = 5.2f;
    public static final float SPINE_Y1 = 11.2f;
    public static final float SPINE_T = 1.5f;
    public static final float SPINE_CH = 0.22f;

    /**
     * Fills a sample record for prong k at along-parameter a, across fraction c and thickness side
     * sx (-1 one side, +1 the other, 0 the mid-plane): the position is pushed along x by sx times
     * the local half thickness.
     */
    static void prongPoint(int k, float a, float c, float sx, float[] o) {
        float y = prongY(k, a);
        prongXY(k, y, c, PXY);
        // TMP is reused for the axis point below, so the position is copied out first.
        placeBlade(sx * bladeHalfT(k, y, c), y, PXY[0], TMP);
        o[0] = TMP[0]; o[1] = TMP[1]; o[2] = TMP[2];
        int[] r = k == 0 ? R_PRONG0 : R_PRONG1;
        o[3] = ru(r, c); o[4] = rv(r, a);
        // Flow distance grows with |y| from BLADE_D0 = 2, and slightly across the prong.
        o[5] = BLADE_D0 + Math.abs(y) + 0.35f * c;
        // Axis point: the mid-across line at the same y, in the mid-plane.
        prongXY(k, y, 0.5f, PXY);
        placeBlade(0f, y, PXY[0], TMP);
        o[6] = TMP[0]; o[7] = TMP[1]; o[8] = TMP[2];
        // Hint along ±x for the two sides; the rim and cap faces overwrite it with their own
        // hints.
        o[9] = Math.abs(sx) < 0.0001f ? 0f : Math.signum(sx); o[10] = 0f; o[11] = 0f;
        // Streak coordinates are offset by 3 per prong, so the two prongs sample different noise.
        o[12] = c * 2f + sx * 0.3f + k * 3f; o[13] = y;
    }

    /**
     * Blade mesh of two prongs. On both thickness sides each prong gets a red body from the inner
     * edge to the band and a glowing edge band from there to the outer edge, then a steel inner
     * rim, a glowing outer rim and a steel rear cap; left and right differ only in name and seed.
     */
    public static Mesh blade(boolean left) {
        Builder b = new Builder(left ? "blade_l" : "blade_r", left ? 0x355 : 0x353);
        for (int k = 0; k < 2; k++) {
            final int pk = k;

            for (int side = 0; side < 2; side++) {
                final float sx = side == 0 ? -1f : 1f;

                // Body face: c in 0..1 is squeezed into 0..bandC, so its last row lies exactly on
                // the band boundary.
                b.face((a, c, o) -> {
                    float y = prongY(pk, a);
                    prongPoint(pk, a, c * bandC(pk, y), sx, o);
                }, PRONG_NA, PRONG_NB, M_RED, null);

                // Edge band: c spans bandC..1, so its first row coincides with the body face's
                // last row.
                b.face((a, c, o) -> {
                    float y = prongY(pk, a), bc = bandC(pk, y);
                    prongPoint(pk, a, bc + c * (1f - bc), sx, o);
                }, PRONG_NA, BAND_NB, M_EDGE, (cn, a, c) -> F_EDGE | F_GLOWS);
            }

            // Inner rim at c = 0, sweeping thickness from one side (t = 0) to the other (t = 1),
            // mapped onto one quarter of R_PRIM per prong.
            b.face((a, t, o) -> { prongPoint(pk, a, 0f, t * 2f - 1f, o); o[3] = ru(R_PRIM, pk * 0.5f + t * 0.25f); o[4] = rv(R_PRIM, a); rimHint(pk, -1f, o); },
                   PRONG_NA, 2, M_STEEL, null);

            // Outer rim at c = 1 in a single row, where the half thickness is BLADE_EDGE_T before
            // the width scaling.
            b.face((a, t, o) -> { prongPoint(pk, a, 1f, t * 2f - 1f, o); o[3] = ru(R_PRIM, pk * 0.5f + 0.25f + t * 0.25f); o[4] = rv(R_PRIM, a); rimHint(pk, 1f, o); },
                   PRONG_NA, 1, M_EDGE, (cn, a, c) -> F_EDGE | F_GLOWS);

            // Rear cap at a = 0 spanning the prong's width and thickness, hinted toward -y.
            b.face((c, t, o) -> {
                prongPoint(pk, 0f, c, t * 2f - 1f, o);
                o[3] = ru(R_PCAP, pk * 0.5f + c * 0.5f); o[4] = rv(R_PCAP, t);
                o[9] = 0f; o[10] = -1f; o[11] = 0f;
            }, 4, 2, M_STEEL, null);
        }
        return b.done();
    }

    static final int GRIP_NA = 12, GRIP_NB = 10;
    /**
     * Cylinder of radius GRIP_R around a z-parallel axis through (GRIP_X, GRIP_Y), from z = -2 to
     * 2, 12 segments around and 10 rows along. Flow distance is |z|, so it rises from the middle
     * toward both ends.
     */
    public static Mesh grip(boolean left) {
        Builder b = new Builder(left ? "grip_l" : "grip_r", left ? 0x369 : 0x367);
        b.face((a, t, o) -> {
            float th = a * 6.2831853f;
            float z = lerp(-GRIP_HALF, GRIP_HALF, t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            o[0] = GRIP_X + GRIP_R * cs; o[1] = GRIP_Y + GRIP_R * sn; o[2] = z;
            o[3] = ru(R_GRIP, a); o[4] = rv(R_GRIP, t);
            o[5] = Math.abs(z);
            o[6] = GRIP_X; o[7] = GRIP_Y; o[8] = z;
            o[9] = cs; o[10] = sn; o[11] = 0f;
            o[12] = th * 0.6f; o[13] = z;
        }, GRIP_NA, GRIP_NB, M_GUN, null);
        return b.done();
    }

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Hub mesh: a stack of 48-segment rings (side wall, bevel, top annulus, sunken ring, glowing
     * annulus, glass wall, domed core), a lobed collar, then after split() the spine running along
     * +y.
     */
    public static Mesh hub() {
        Builder b = new Builder("hub", 0x359);
        int n = 48;
        float bev = 0.14f;
        // Each ring face passes a radius and height to ring(), which places the point with a
        // planar atlas projection; the side wall alone overrides u,v with R_HUB_SIDE, flipped so v
        // = 1 at the bottom edge.
        b.face((a, c, o) -> { ring(HUB_R, lerp(HUB_Z, HUB_TOP - bev, c), a, o); o[3] = ru(R_HUB_SIDE, a); o[4] = rv(R_HUB_SIDE, 1f - c); radialHint(a, 1f, 0f, o); }, n, 2, M_STEEL, null);
        b.face((a, c, o) -> { ring(HUB_R - bev * c, lerp(HUB_TOP - bev, HUB_TOP, c), a, o); radialHint(a, 0.7f, 0.7f, o); }, n, 1, M_STEEL, null);
        b.face((a, c, o) -> { ring(lerp(HUB_R - bev, HUB_RING, c), HUB_TOP, a, o); radialHint(a, 0f, 1f, o); }, n, 2, M_STEEL, null);

        b.face((a, c, o) -> { ring(HUB_RING, lerp(HUB_TOP, HUB_RING_Z, c), a, o); radialHint(a, -1f, 0f, o); }, n, 1, M_GUN, null);
        // Glowing annulus from the ring radius in to the glass, with three rows.
        b.face((a, c, o) -> { ring(lerp(HUB_RING, HUB_GLASS, c), HUB_RING_Z, a, o); radialHint(a, 0f, 1f, o); }, n, 3, M_GUN, (cn, a, c) -> F_GLOWS);
        b.face((a, c, o) -> { ring(HUB_GLASS, lerp(HUB_RING_Z, HUB_GLASS_Z, c), a, o); radialHint(a, -1f, 0f, o); }, n, 1, M_GUN, null);

        // Dome: radius shrinks from HUB_GLASS to 0 while height rises by HUB_DOME*(1 - k^2), so
        // the centre is 0.24 above the glass edge. The hint's radial part 0.48*k/HUB_GLASS is the
        // dome slope, the derivative of that height over radius.
        b.face((a, c, o) -> { float r = lerp(HUB_GLASS, 0f, c), k = r / HUB_GLASS;
            ring(r, HUB_GLASS_Z + HUB_DOME * (1f - k * k), a, o); radialHint(a, 0.48f * k / HUB_GLASS, 1f, o); },
            n, 4, M_CORE, (cn, a, c) -> F_GLOWS | F_PANEL);

        // Collar top from radius 2.8 out to the lobed collarR(a), dropping from COLLAR_Z0 to
        // COLLAR_Z1, with 96 segments around; the next face is the collar wall down to HUB_Z.
        b.face((a, c, o) -> { ring(lerp(2.8000002f, collarR(a), c), lerp(COLLAR_Z0, COLLAR_Z1, c), a, o);
            radialHint(a, 0.35f, 1f, o); }, COLLAR_SEGS, 3, M_RED, (cn, a, c) -> F_GLOWS);
        b.face((a, c, o) -> { ring(collarR(a), lerp(COLLAR_Z1, HUB_Z, c), a, o); radialHint(a, 1f, 0f, o); },
            COLLAR_SEGS, 1, M_RED, null);

        // Faces before this call form the hub and collar, faces after it the spine; Mesh.splitVert
        // and splitCell hold the boundary.
        b.split();

        // Spine shape: flat top of half width 0.62 at height 3.5, fins out to 1.25 sloping down to
        // 2.08, from SPINE_Y0 to SPINE_Y1.
        float top = 0.62f, fin = 1.25f;
        float zt = 3.5f, zf = 2.08f;
        float y0 = SPINE_Y0, y1 = SPINE_Y1;

        // Top strip, stopping 0.4 before SPINE_Y1 where the end slope begins.
        b.face((a, c, o) -> spinePoint(lerp(-top, top, c), lerp(y0, y1 - 0.4f, a), zt, 0f, 0f, 1f, o),
               SEGS, 2, M_RED, null);

        for (int side = -1; side <= 1; side += 2) {
            final float sx = side;
            // Fins for sx = -1 and +1: the outer edge reaches y1 while the inner edge stops at y1
            // - 0.4, where the top strip ends.
            b.face((a, c, o) -> { spinePoint(sx * lerp(top, fin, c), lerp(y0, y1 - 0.4f * (1f - c), a), lerp(zt, zf, c),
                        sx * 0.6f, 0f, 0.8f, o); o[3] = ru(R_SPINE_SIDE, a); o[4] = rv(R_SPINE_SIDE, c); }, SEGS, 2, M_STEEL, null);
        }

        // End slope from y1 - 0.4 to y1, dropping from the top height to HUB_Z.
        b.face((a, c, o) -> spinePoint(lerp(-top, top, c), lerp(y1 - 0.4f, y1, a), lerp(zt, HUB_Z, a), 0f, 0.7f, 0.7f, o),
               2, 4, M_RED, null);
        return b.done();
    }

    /**
     * a in 0..1 is one full turn.
     */
    public static float collarR(float a) { return collarRAt(a * Math.PI * 2.0); }

    /**
     * Collar radius at angle th: for each pod direction, the wrapped angular distance d in [0, pi]
     * gives a lobe weight smoothf(1 - d/0.45), and the largest weight lerps COLLAR_IN to
     * COLLAR_OUT. On a pod direction the radius is 4.7; 0.45 rad or more from every pod it is 3.6.
     */
    public static float collarRAt(double th) {
        float lobe = 0f;
        for (float[] p : PODS) {
            double d = th - Math.atan2(p[1], p[0]);
            // atan2(sin, cos) wraps the difference into (-pi, pi], so angles either side of the
            // ±pi seam count as close.
            d = Math.abs(Math.atan2(Math.sin(d), Math.cos(d)));
            lobe = Math.max(lobe, smoothf(1f - (float) d / 0.45f));
        }
        return COLLAR_IN + (COLLAR_OUT - COLLAR_IN) * lobe;
    }

    /**
     * Hub point at radius r and height z around the hub centre, with a in 0..1 a full turn.
     */
    static void ring(float r, float z, float a, float[] o) {
        double th = a * Math.PI * 2;
        hubPoint(HUB_X + r * (float) Math.cos(th), HUB_Y + r * (float) Math.sin(th), z, o);
    }

    /**
     * Normal hint made of hr along the ring's outward radius and hz along z.
     */
    static void radialHint(float a, float hr, float hz, float[] o) {
        double th = a * Math.PI * 2;
        o[9] = hr * (float) Math.cos(th); o[10] = hr * (float) Math.sin(th); o[11] = hz;
    }

    /**
     * Sample record for a hub point: u,v project x,y onto R_HUB_TOP over a square of side
     * 2*HUB_MAP_R centred on the hub, so every hub face samples the same picture; d is the radial
     * distance and the axis point drops to HUB_Z below the point.
     */
    static void hubPoint(float x, float y, float z, float[] o) {
        o[0] = x; o[1] = y; o[2] = z;
        // x = HUB_X - 4.85 lands on R_HUB_TOP's left edge and x = HUB_X + 4.85 on its right edge.
        o[3] = (R_HUB_TOP[0] + (R_HUB_TOP[2] - R_HUB_TOP[0]) * (x - (HUB_X - HUB_MAP_R)) / (2 * HUB_MAP_R)) / ATLAS;
        o[4] = (R_HUB_TOP[1] + (R_HUB_TOP[3] - R_HUB_TOP[1]) * (y - (HUB_Y - HUB_MAP_R)) / (2 * HUB_MAP_R)) / ATLAS;
        o[5] = hyp(x - HUB_X, y - HUB_Y);
        o[6] = x; o[7] = y; o[8] = HUB_Z;
        // Streak coordinates: the angle around the hub times 1.6, and the radius.
        o[12] = (float) Math.atan2(y - HUB_Y, x - HUB_X) * 1.6f;
        o[13] = o[5];
    }

    /**
     * Sample record for a spine point with planar u,v on R_SPINE_TOP over x in [-1, 1] and six
     * units of y from SPINE_Y0; d starts at HUB_R at the spine root, continuing the hub's radial
     * distance.
     */
    static void spinePoint(float x, float y, float z, float hx, float hy, float hz, float[] o) {
        o[0] = x; o[1] = y; o[2] = z;
        o[3] = (R_SPINE_TOP[0] + (R_SPINE_TOP[2] - R_SPINE_TOP[0]) * (x + SPINE_HW) / (2 * SPINE_HW)) / ATLAS;
        o[4] = (R_SPINE_TOP[1] + (R_SPINE_TOP[3] - R_SPINE_TOP[1]) * (y - SPINE_Y0) / 6f) / ATLAS;
        o[5] = HUB_R + Math.max(0f, y - SPINE_Y0);
        o[6] = x; o[7] = y; o[8] = HUB_Z;
        o[9] = hx; o[10] = hy; o[11] = hz;
        o[12] = x + (z - HUB_Z) * 0.6f; o[13] = y;
    }

    /**
     * Both the number of cross-section segments in a pod and the row count of each spine face.
     */
    static final int SEGS = 12;

    /**
     * Cross-section segment ids in order around the section: front centre, toward the right,
     * across the back, and down the left.
     */
    static final int S_FRONT_C = 0,  S_FRONT_R = 1,  S_CHF_R = 2, S_SIDE_R = 3,  S_CHB_R = 4,
                     S_BACK_R = 5,   S_BACK_C = 6,   S_BACK_L = 7, S_CHB_L = 8,  S_SIDE_L = 9,
                     S_CHF_L = 10,   S_FRONT_L = 11;
    /**
     * Columns across each segment, in the same order; the front centre gets 3.
     */
    static final int[] SEG_CELLS = { 3, 2, 1, 2, 1, 1, 2, 1, 1, 2, 1, 2 };

    /**
     * Texture map choices for wingUV.
     */
    static final int MAP_FRONT = 0, MAP_BACK = 1, MAP_SIDE_G = 2, MAP_SIDE_R = 3,
                     MAP_WALL = 4, MAP_TIP = 5, MAP_ROOT = 6;
    public static final float POD_D = 12.5f;
    /**
     * Offset of the ram, mallet and katar axis in x and z.
     */
    public static final float RAM_X = -1f;
    public static final float RAM_Z = 0f;
    /**
     * Sleeve extent in y and its half widths at either end.
     */
    public static final float SL_Y0 = 3.3f;
    public static final float SL_Y1 = 10.55f;
    public static final float SL_HW0 = 2.3f;
    public static final float SL_HW1 = 2.5f;
    public static final float FRAME_Y1 = 6.45f;

    /**
     * Pod mesh for kind 0-2, built in local (l, w, t): the twelve section segments run along the
     * length, then channel, ridge, flange, tip and root faces follow. The static cells, chL0, chL1
     * and front are set first because those helpers read them.
     */
    public static Mesh pod(int kind) {
        cells = WING_CELLS[kind];
        chL0 = cells[0][0] - 0.3f;
        chL1 = cells[cells.length - 1][1] + 0.2f;
        front = R_W_FRONTS[kind];
        // Seed 859 + 7*kind gives each kind its own glint, streak and cell hashes.
        Builder b = new Builder("pod" + kind, 859 + kind * 7);
        for (int s = 0; s < SEGS; s++) {
            // The front centre is split around the channel, from 0 to chL0 and from chL1 to the
            // nose, because channel() builds the part between.
            if (s == S_FRONT_C) {
                segFace(b, s, 0f, chL0);
                segFace(b, s, chL1, 0f);
            } else if (s == S_BACK_C) {
                segFace(b, s, 0f, RIDGE_L0);
                segFace(b, s, RIDGE_L1, 0f);
            } else {
                // l1 = 0 means the face runs to the nose, where segFace takes its end from tipEnd.
                segFace(b, s, 0f, 0f);
            }
        }
        channel(b);
        ridge(b);
        flange(b);
        tip(b);
        root(b);
        Mesh m = b.done();
        m.cells = cells;
        m.kind = kind;
        return m;
    }

    // o: 0 width, 1 thickness, 2-3 normal hint in the width/thickness plane
    static void section(int s, float c, float l, float hw, float th, float[] o) {
        // Chamfer and channel sizes follow the local half width, so the section changes shape
        // along the pod; bw, fw and tb are where the chamfers meet the flat faces, and rw is the
        // ridge edge.
        float chB = chamferB(hw), chF = chamferF(hw), cw = chanHW(l, hw);
        float bw = hw - chB, fw = hw - chF, tb = th - chB, rw = ridgeHW(hw);
        float w0, t0, w1, t1, hx, hz;
        // Each case gives the two end points (w0, t0) and (w1, t1) of one segment plus its hint;
        // every segment ends where the next begins, so c = 1 of one equals c = 0 of the next and
        // the outline closes.
        switch (s) {
            case S_FRONT_C: w0 = -cw; t0 = 0f;  w1 = cw;  t1 = 0f;  hx = 0f;    hz = -1f;   break;
            case S_FRONT_R: w0 = cw;  t0 = 0f;  w1 = fw;  t1 = 0f;  hx = 0f;    hz = -1f;   break;
            case S_CHF_R:   w0 = fw;  t0 = 0f;  w1 = hw;  t1 = chF; hx = 0.7f;  hz = -0.7f; break;
            case S_SIDE_R:  w0 = hw;  t0 = chF; w1 = hw;  t1 = tb;  hx = 1f;    hz = 0f;    break;
            case S_CHB_R:   w0 = hw;  t0 = tb;  w1 = bw;  t1 = th;  hx = 0.7f;  hz = 0.7f;  break;
            case S_BACK_R:  w0 = bw;  t0 = th;  w1 = rw;  t1 = th;  hx = 0f;    hz = 1f;    break;
            case S_BACK_C:  w0 = rw;  t0 = th;  w1 = -rw; t1 = th;  hx = 0f;    hz = 1f;    break;
            case S_BACK_L:  w0 = -rw; t0 = th;  w1 = -bw; t1 = th;  hx = 0f;    hz = 1f;    break;
            case S_CHB_L:   w0 = -bw; t0 = th;  w1 = -hw; t1 = tb;  hx = -0.7f; hz = 0.7f;  break;
            case S_SIDE_L:  w0 = -hw; t0 = tb;  w1 = -hw; t1 = chF; hx = -1f;   hz = 0f;    break;
            case S_CHF_L:   w0 = -hw; t0 = chF; w1 = -fw; t1 = 0f;  hx = -0.7f; hz = -0.7f; break;
            // Default covers S_FRONT_L.
            default:        w0 = -fw; t0 = 0f;  w1 = -cw; t1 = 0f;  hx = 0f;    hz = -1f;   break;
        }
        o[0] = lerp(w0, w1, c); o[1] = lerp(t0, t1, c);
        o[2] = hx; o[3] = hz;
    }

    /**
     * Front segments use the front map, sides and front chamfers the side map, and the back, back
     * chamfers and back centre the back map.
     */
    static int segMap(int s) {
        switch (s) {
            case S_FRONT_C: case S_FRONT_R: case S_FRONT_L:
                return MAP_FRONT;
            case S_CHF_R: case S_SIDE_R: case S_SIDE_L: case S_CHF_L:
                return MAP_SIDE_G;
            default:
                return MAP_BACK;
        }
    }

    /**
     * Gold for the sides and front chamfers, red for every other segment, the same grouping segMap
     * uses for the side map.
     */
    static byte segMat(int s) {
        return s != S_CHF_R && s != S_SIDE_R && s != S_CHF_L && s != S_SIDE_L ? M_RED : M_GOLD;
    }

    static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /**
     * About one row per 0.4 units of length, at least one, with l1 <= 0 meaning the span runs to
     * POD_LEN. rowsFor(0, 10.3) = round(25.75) = 26 and rowsFor(10.3, 0) = round(5.5) = 6.
     */
    static int rowsFor(float l0, float l1) {
        float l = (l1 > 0f ? l1 : POD_LEN) - l0;
        return Math.max(1, Math.round(l / 0.4f));
    }

    /**
     * Writes atlas u,v (slots 3-4) for a pod point by the chosen map: length maps take u from
     * l/POD_LEN, tip and root maps take it from width; widths span ±W_MAX and thickness is
     * relative to WING_TH or CH_D. Both are clamped to [0,1], so points outside a map's range
     * stick to its border.
     */
    static void wingUV(int map, float l, float w, float t, float[] o) {
        int[] r;
        float u, v;
        switch (map) {
            // The front map is the static front that pod() chose for the kind.
            case MAP_FRONT:  r = front;      u = l / POD_LEN;              v = (w + W_MAX) / (2 * W_MAX); break;
            case MAP_BACK:   r = R_W_BACK;   u = l / POD_LEN;              v = (w + W_MAX) / (2 * W_MAX); break;
            case MAP_SIDE_G: r = R_W_SIDE_G; u = l / POD_LEN;              v = t / WING_TH;               break;
            case MAP_SIDE_R: r = R_W_SIDE_R; u = l / POD_LEN;              v = t / WING_TH;               break;
            case MAP_WALL:   r = R_W_WALL;   u = l / POD_LEN;              v = t / CH_D;                  break;
            case MAP_TIP:    r = R_W_TIP;    u = (w + W_MAX) / (2 * W_MAX); v = t / WING_TH;               break;
            default:         r = R_W_ROOT;   u = (w + W_MAX) / (2 * W_MAX); v = t / WING_TH;               break;
        }
        o[3] = ru(r, clamp01(u)); o[4] = rv(r, clamp01(v));
    }

    /**
     * Fills position, flow distance (equal to l), axis point and streak coordinates for pod-local
     * (l, w, t); u,v and the hint are left to the caller.
     */
    static void podVertex(float l, float w, float t, float[] o) {
        float tm = wingTH(l) * 0.5f;
        o[0] = l; o[1] = w; o[2] = t;
        o[5] = l;
        // Axis point on the centre line at half the local thickness, 0.9 behind the point along l.
        o[6] = l - 0.9f; o[7] = 0f; o[8] = tm;
        // The across coordinate mixes width and thickness offset, so it still varies down the side
        // walls where w is constant.
        o[12] = w + (t - tm) * 0.8f; o[13] = l;
    }

    /**
     * Adds section segment s as a face from l0 to l1, or to the nose when l1 <= 0.
     */
    static void segFace(Builder b, int s, float l0, float l1) {
        // split at the taper start so the nose gets its own rows
        if (l0 < TAPER0 && (l1 <= 0f || l1 > TAPER0)) {
            // For kind 0, the span from chL1 = 9.0 to the nose becomes 9.0 to 10.3 and 10.3 to the
            // nose; a span ending before TAPER0 is left whole.
            segFace(b, s, l0, TAPER0);
            segFace(b, s, TAPER0, l1);
            return;
        }
        float[] st = new float[4];
        b.face((a, c, o) -> {
            // Column c fixes the section point; its thickness at the nose goes into tipEnd, so the
            // last row follows the slanted nose end. The section is then recomputed at the actual
            // l, and the Flags callback tests the cell centre against the back slots.
            section(s, c, POD_LEN, NOSE_HW, NOSE_TH, st);
            float le = l1 > 0f ? l1 : tipEnd(st[1]);
            float l = lerp(l0, le, a);
            section(s, c, l, wingHW(l), wingTH(l), st);
            podVertex(l, st[0], st[1], o);
            wingUV(segMap(s), l, st[0], st[1], o);
            o[9] = 0f; o[10] = st[2]; o[11] = st[3];
        }, rowsFor(l0, l1), SEG_CELLS[s], segMat(s), (centre, a, c) -> wingFlags(centre));
    }

    /**
     * Builds the recessed channel in the front face between chL0 and chL1: two side walls, two end
     * walls, one domed glowing panel per cell, and floor strips with bracket walls between the
     * panels.
     */
    static void channel(Builder b) {
        int rows = rowsFor(chL0, chL1);
        for (int side = -1; side <= 1; side += 2) {
            final float sw = side;
            b.face((a, c, o) -> {
                float l = lerp(chL0, chL1, a);
                // Walls sit at ±chanHW, meeting the front segments' inner edges at cw.
                float w = sw * chanHW(l, wingHW(l));
                float t = CH_D * c;
                podVertex(l, w, t, o);
                wingUV(MAP_WALL, l, w, t, o);
                // Hint -sw faces each side wall toward the middle of the channel.
                o[9] = 0f; o[10] = -sw; o[11] = 0f;
            }, rows, 2, M_RED, null);
        }
        // End walls across the channel at chL0 and chL1, hinted toward each other.
        for (int end = 0; end < 2; end++) {
            final float le = end == 0 ? chL0 : chL1;
            final float hl = end == 0 ? 1f : -1f;
            b.face((a, c, o) -> {
                float cw = chanHW(le, wingHW(le));
                float w = lerp(-cw, cw, a);
                float t = CH_D * c;
                podVertex(le, w, t, o);
                // l is nudged by 0.05*w in the UV only, so an end wall does not map to a single
                // column of the wall texture.
                wingUV(MAP_WALL, le + w * 0.05f, w, t, o);
                o[9] = hl; o[10] = 0f; o[11] = 0f;
            }, 4, 2, M_RED, null);
        }
        for (int i = 0; i < cells.length; i++) {
            final float c0 = cells[i][0], c1 = cells[i][1];
            // Panel number i+1 (1 to 3) is shifted above EMITTER_SHIFT, so every cell of the panel
            // carries F_GLOWS and its panel number.
            final int flag = F_GLOWS | (i + 1) << EMITTER_SHIFT;
            b.face((a, c, o) -> {
                float l = lerp(c0, c1, a);
                float cw = chanHW(l, wingHW(l));
                float w = lerp(-cw, cw, c);
                float bl = (float) Math.sin(Math.PI * a), bw = (float) Math.sin(Math.PI * c);
                // Dome: depth CH_D at the panel border, bulging toward the front by up to
                // CELL_DOME = 0.08 at the centre, where sin(pi*a)*sin(pi*c) = 1.
                float t = CH_D - CELL_DOME * (float) Math.sqrt(bl * bw);
                podVertex(l, w, t, o);
                wingUV(MAP_FRONT, l, w, t, o);
                o[9] = 0f; o[10] = 0f; o[11] = -1f;
            }, 6, 6, M_CORE, (centre, a, c) -> flag);
        }
        // floor strips between the cells, with bracket walls at their ends
        float[] gaps = new float[cells.length * 2 + 2];
        // gaps lists the channel start, each cell's start and end, then the channel end; pairs
        // (gaps[0], gaps[1]), (gaps[2], gaps[3]) and so on are the stretches without a panel. Kind
        // 0 gives 2.4-2.7, 4.7-5.2, 6.9-7.4 and 8.8-9.0.
        gaps[0] = chL0;
        for (int i = 0; i < cells.length; i++) {
            gaps[1 + i * 2] = cells[i][0];
            gaps[2 + i * 2] = cells[i][1];
        }
        gaps[gaps.length - 1] = chL1;
        for (int g = 0; g + 1 < gaps.length; g += 2) {
            final float g0 = gaps[g], g1 = gaps[g + 1];
            b.face((a, c, o) -> {
                float l = lerp(g0, g1, a);
                float cw = chanHW(l, wingHW(l));
                float w = lerp(-cw, cw, c);
                podVertex(l, w, BR_D, o);
                wingUV(MAP_FRONT, l, w, BR_D, o);
                o[9] = 0f; o[10] = 0f; o[11] = -1f;
            }, 2, 4, M_RED, null);
            // A bracket wall closes each strip end that meets a panel; the channel end walls close
            // the first and last ends.
            if (g > 0) bracketSide(b, g0, -1f);
            if (g + 2 < gaps.length) bracketSide(b, g1, 1f);
        }
    }

    /**
     * Wall across the channel at length l from the strip floor BR_D back to the panel floor CH_D,
     * hinted along ±l by hl.
     */
    static void bracketSide(Builder b, float l, float hl) {
        b.face((a, c, o) -> {
            float cw = chanHW(l, wingHW(l));
            float w = lerp(-cw, cw, a);
            float t = lerp(BR_D, CH_D, c);
            podVertex(l, w, t, o);
            wingUV(MAP_WALL, l + w * 0.05f, w, t, o);
            o[9] = hl; o[10] = 0f; o[11] = 0f;
        }, 4, 1, M_RED, null);
    }

    /**
     * Raised ridge on the back filling the gap left in the back centre segment: two sloped sides
     * rising RIDGE_H while stepping in by RIDGE_IN, a flat top to 9.55, and an end slope from 9.55
     * to RIDGE_L1 dropping back to the surface.
     */
    static void ridge(Builder b) {
        for (int side = -1; side <= 1; side += 2) {
            final float sw = side;
            b.face((a, c, o) -> {
                // The base runs to RIDGE_L1 while the top edge stops at 9.55, so each side's end
                // follows the end slope.
                float l = lerp(RIDGE_L0, lerp(RIDGE_L1, 9.55f, c), a);
                float rw = ridgeHW(wingHW(l));
                float w = sw * lerp(rw, rw - RIDGE_IN, c);
                float t = wingTH(l) + RIDGE_H * c;
                podVertex(l, w, t, o);
                wingUV(MAP_BACK, l, w, t, o);
                o[9] = 0f; o[10] = sw; o[11] = 0.5f;
            }, rowsFor(RIDGE_L0, RIDGE_L1), 1, M_RED, (centre, a, c) -> wingFlags(centre));
        }
        b.face((a, c, o) -> {
            float l = lerp(RIDGE_L0, 9.55f, a);
            float ti = ridgeHW(wingHW(l)) - RIDGE_IN;
            float w = lerp(ti, -ti, c);
            float t = wingTH(l) + RIDGE_H;
            podVertex(l, w, t, o);
            wingUV(MAP_BACK, l, w, t, o);
            o[9] = 0f; o[10] = 0f; o[11] = 1f;
        }, rowsFor(RIDGE_L0, 9.55f), 2, M_RED, (centre, a, c) -> wingFlags(centre));
        b.face((a, c, o) -> {
            float l = lerp(9.55f, RIDGE_L1, a);
            float rw = ridgeHW(wingHW(l));
            // The top width at 9.55 widens back to the full ridge width at RIDGE_L1 as the height
            // falls to zero.
            float hw = lerp(rw - RIDGE_IN, rw, a);
            float w = lerp(hw, -hw, c);
            float t = wingTH(l) + RIDGE_H * (1f - a);
            podVertex(l, w, t, o);
            wingUV(MAP_BACK, l, w, t, o);
            o[9] = 0.6f; o[10] = 0f; o[11] = 1f;
        }, 2, 2, M_RED, null);
    }

    /**
     * Gold flanges along both sides: plates at thickness FL_T0 and FL_T1 reaching FL_W beyond the
     * wing edge, an outer wall joining them, and slanted end walls.
     */
    static void flange(Builder b) {
        int rows = rowsFor(FL_L0, FL_L1);
        for (int side = -1; side <= 1; side += 2) {
            final float sw = side;
            for (int k = 0; k < 2; k++) {
                final float t = k == 0 ? FL_T0 : FL_T1;
                final float ht = k == 0 ? -1f : 1f;
                final int map = k == 0 ? MAP_FRONT : MAP_BACK;
                b.face((a, c, o) -> {
                    // The outer edge is shorter by FL_SLANT at each end, running from 3.4 to
                    // 10.05, which slants the ends.
                    float l = lerp(FL_L0 + FL_SLANT * c, FL_L1 - FL_SLANT * c, a);
                    float w = sw * (wingHW(l) + FL_W * c);
                    podVertex(l, w, t, o);
                    wingUV(map, l, w, t, o);
                    o[9] = 0f; o[10] = 0f; o[11] = ht;
                }, rows, 1, M_GOLD, null);
            }
            b.face((a, c, o) -> {
                // The outer wall spans exactly that shortened edge, 3.0 + 0.4 to 10.45 - 0.4.
                float l = lerp(3.4f, 10.05f, a);
                float w = sw * (wingHW(l) + FL_W);
                float t1 = lerp(FL_T0, FL_T1, c);
                podVertex(l, w, t1, o);
                wingUV(MAP_SIDE_G, l, w, t1, o);
                o[9] = 0f; o[10] = sw; o[11] = 0f;
            }, rows, 2, M_GOLD, null);
            for (int end = 0; end < 2; end++) {
                final float l0 = end == 0 ? FL_L0 : FL_L1;
                final float dl = end == 0 ? FL_SLANT : -FL_SLANT;
                // End walls run along the slant from the wing edge at l0 to the outer edge at l0 ±
                // FL_SLANT.
                b.face((a, c, o) -> {
                    float l = l0 + dl * a;
                    float w = sw * (wingHW(l) + FL_W * a);
                    float t1 = lerp(FL_T0, FL_T1, c);
                    podVertex(l, w, t1, o);
                    wingUV(MAP_SIDE_G, l, w, t1, o);
                    o[9] = -Math.signum(dl); o[10] = sw; o[11] = 0f;
                }, 1, 2, M_GOLD, null);
            }
        }
    }

    /**
     * Closes the nose: for each section segment, a fan from its end outline, at the tipEnd of each
     * point's thickness, to one apex at (tipEnd(0.45), 0, 0.45). At c = 1 all columns meet the
     * apex, where normal() falls back to the hint.
     */
    static void tip(Builder b) {
        float[] st = new float[4];
        float tc = 0.45f;
        float lc = tipEnd(0.45f);
        for (int s = 0; s < SEGS; s++) {
            final int seg = s;
            b.face((a, c, o) -> {
                // This first section at nose dimensions only supplies the thickness that picks the
                // end length.
                section(seg, a, POD_LEN, NOSE_HW, NOSE_TH, st);
                float le = tipEnd(st[1]);
                section(seg, a, le, wingHW(le), wingTH(le), st);
                float w = lerp(st[0], 0f, c);
                float t = lerp(st[1], 0.45f, c);
                float l = lerp(le, lc, c);
                podVertex(l, w, t, o);
                wingUV(MAP_TIP, l, w, t, o);
                o[9] = 1f; o[10] = 0f; o[11] = 0.25f;
            }, SEG_CELLS[seg], 2, M_RED, (centre, a, c) -> tipFlags(centre));
        }
    }

    /**
     * Closes the root at l = 0 the same way, fanning each segment's outline to (0, 0, th/2), in
     * gun metal with a -l hint.
     */
    static void root(Builder b) {
        float[] st = new float[4];
        float hw = wingHW(0f);
        float th = wingTH(0f);
        for (int s = 0; s < SEGS; s++) {
            final int seg = s;
            b.face((a, c, o) -> {
                section(seg, a, 0f, hw, th, st);
                float w = lerp(st[0], 0f, c);
                float t = lerp(st[1], th * 0.5f, c);
                podVertex(0f, w, t, o);
                wingUV(MAP_ROOT, 0f, w, t, o);
                o[9] = -1f; o[10] = 0f; o[11] = 0f;
            }, SEG_CELLS[seg], 1, M_GUN, null);
        }
    }

    /**
     * Flags for pod cells from their centre (l, w, t): cells at the back surface or above it that
     * fall inside a padded SLOTS rectangle get F_GLOWS | F_PANEL, all others 0.
     */
    static int wingFlags(float[] c) {
        float l = c[0], w = c[1], t = c[2];
        // t at or above wingTH - 0.02 selects the back face and the ridge; front, side and channel
        // cells fail this test.
        if (t >= wingTH(l) - 0.02f) {
            for (float[] sl : SLOTS) {
                if (l > sl[0] - 0.12f && l < sl[1] + 0.12f && Math.abs(w - sl[2]) < sl[3] + 0.14f) {
                    return F_GLOWS | F_PANEL;
                }
            }
        }
        return 0;
    }

    /**
     * Nose cells within 0.32 of the centre line and between thickness 0.13 and 0.77 glow as ports.
     */
    static int tipFlags(float[] c) {
        float w = c[1], t = c[2];
        return Math.abs(w) < 0.32f && t > 0.13f && t < 0.77f ? F_GLOWS | F_PORT : 0;
    }

    /**
     * Flow shell: five sides of the box used by flowDistance (back z = -2, front z = 2, sides x =
     * ±4, bottom y = 0), each pushed out by FLOW_LIFT along its normal, with every texture
     * coordinate at (0.5, 0.5).
     */
    public static Mesh flow() {
        Builder b = new Builder("flow", 861);
        float L = FLOW_LIFT;
        float y1 = FLOW_Y1;
        // Back and front get 16 by 16 cells, the sides 8 across by 16 up, and the bottom 16 by 8.
        b.face((a, c, o) -> flowPoint(lerp(-4f, 4f, a), lerp(0f, y1, c), -2f, 0f, 0f, -1f, L, o), 16, 16, M_RED, null);
        b.face((a, c, o) -> flowPoint(lerp(-4f, 4f, a), lerp(0f, y1, c), 2f, 0f, 0f, 1f, L, o), 16, 16, M_RED, null);
        b.face((a, c, o) -> flowPoint(-4f, lerp(0f, y1, c), lerp(-2f, 2f, a), -1f, 0f, 0f, L, o), 8, 16, M_RED, null);
        b.face((a, c, o) -> flowPoint(4f, lerp(0f, y1, c), lerp(-2f, 2f, a), 1f, 0f, 0f, L, o), 8, 16, M_RED, null);
        b.face((a, c, o) -> flowPoint(lerp(-4f, 4f, a), 0f, lerp(-2f, 2f, c), 0f, -1f, 0f, L, o), 16, 8, M_RED, null);
        return b.done();
    }

    /**
     * The position is lifted along the hint, but flow distance and axis point use the unlifted box
     * point, so flowDistance sees coordinates on the box faces.
     */
    static void flowPoint(float x, float y, float z, float hx, float hy, float hz, float lift, float[] o) {
        o[0] = x + hx * lift; o[1] = y + hy * lift; o[2] = z + hz * lift;
        o[3] = 0.5f; o[4] = 0.5f;
        o[5] = flowDistance(x, y, z);
        o[6] = x; o[7] = y; o[8] = z;
        o[9] = hx; o[10] = hy; o[11] = hz;
        o[12] = x * 0.8f + z * 0.5f + y * 0.35f; o[13] = o[5];
    }

    /**
     * Plate rows for plate(): centre angle, half span in radians, y start, y end, pointed tip
     * length, lift above the tube.
     */
    public static final float[][] SL_BLOCKS = { { -1.5707964f, 0.72f, 8.66f, 10.5f, 0f, 0.5f },
            { 3.1415927f, 0.72f, 8.66f, 10.5f, 0f, 0.44f }, { 1.5707964f, 0.72f, 8.66f, 10.5f, 0f, 0.36f },
            { 0f, 0.72f, 8.66f, 10.5f, 0f, 0.42f }, { -1.5707964f, 0.72f, 6.7f, 8.56f, 0f, 0.46f },
            { 3.1415927f, 0.72f, 6.7f, 8.56f, 0f, 0.4f }, { 1.5707964f, 0.72f, 6.7f, 8.56f, 0f, 0.32f },
            { 0f, 0.72f, 6.7f, 8.56f, 0f, 0.38f } };
    /**
     * Each sleeve block gets a step on top: STEP_SPAN of its span, over the last STEP_LEN of its
     * length, STEP_LIFT higher.
     */
    public static final float STEP_LEN = 0.55f;
    public static final float STEP_SPAN = 0.8f;
    public static final float STEP_LIFT = 0.22f;
    /**
     * Sleeve beams and front plates, in the same row layout as SL_BLOCKS.
     */
    public static final float[][] SL_BEAMS = { { -1.9907963f, 0.15f, 3.35f, 6.3f, 0f, 0.24f },
            { -1.1507963f, 0.15f, 3.35f, 6.3f, 0f, 0.24f }, { 2.6915927f, 0.15f, 3.35f, 6.3f, 0f, 0.24f },
            { 3.5915926f, 0.15f, 3.35f, 6.3f, 0f, 0.24f }, { 1.5707964f, 0.15f, 3.35f, 6.3f, 0f, 0.22f },
            { 0f, 0.15f, 3.35f, 6.3f, 0f, 0.22f } };
    public static final float[][] SL_FPLATES = { { -1.5707964f, 0.24f, 3.75f, 6.2f, 0.3f, 0.16f },
            { 3.1415927f, 0.26f, 3.85f, 6.15f, 0.3f, 0.16f } };
    /**
     * Collar band on the sleeve, between these heights and lifted by COLLAR_LIFT.
     */
    public static final float COLLAR_Y0 = 6.3f;
    public static final float COLLAR_Y1 = 6.62f;
    public static final float COLLAR_LIFT = 0.3f;
    public static final float RING_Y1 = 11.35f;
    public static final float RING_HW = 2.25f;
    /**
     * Ram head from HD_Y0 to HD_Y1, its outline a square of half width HD_A with corners cut by
     * HD_C and an outer chamfer HD_CH.
     */
    public static final float HD_Y0 = 11.35f;
    public static final float HD_Y1 = 14.25f;
    public static final float HD_A = 4.2f;
    public static final float HD_C = 1.76f;
    public static final float HD_CH = 0.28f;
    /**
     * Face features measured by ramFaceH: bevel, rim groove, raised plus and sunken slots.
     */
    public static final float BEV_W = 0.3f;
    public static final float BEV_D = 0.22f;
    public static final float RIM_W = 0.62f;
    public static final float RIM_GW = 0.08f;
    public static final float RIM_GD = 0.06f;
    public static final float PLUS_HL = 1.36f;
    public static final float PLUS_HW = 0.62f;
    public static final float PLUS_H = 0.13f;
    public static final float SLOT_R0 = 1.72f;
    public static final float SLOT_R1 = 3.75f;
    public static final float SLOT_HW = 0.58f;
    public static final float SLOT_EDGE = 0.07f;
    public static final float SLOT_D = 0.34f;
    public static final float PAD_LIP = 0.16f;
    public static final float PAD_GAP = 0.24f;
    public static final float PAD_RIM = 0.16f;
    /**
     * Capsules for capsule(): lateral offset, radial start, radial end.
     */
    public static final float[][] PAD_CAPS = { { -1f, 2.42f, 3.15f }, { 0f, 2.3f, 3.25f }, { 1f, 2.42f, 3.15f } };
    public static final float CAP_HW = 0.17f;
    public static final float SEAM_D = 0.95f;
    public static final float WALL_L = 2.3999994f;
    /**
     * Height from which ram flow distances are measured.
     */
    public static final float RAM_SRC_Y = 6f;
    public static final float RAM_HEAD_D = 5.3500004f;
    /**
     * Booster tube extent, half widths at its ends, and chamfer ratio.
     */
    public static final float BO_Y0 = -1.3f;
    public static final float BO_Y1 = 3.7f;
    public static final float BO_HW0 = 1.6f;
    public static final float BO_HW1 = 2.15f;
    public static final float BO_K = 0.42f;
    /**
     * Booster beams and plates, in the same row layout as SL_BLOCKS.
     */
    public static final float[][] BO_BEAMS = { { -1.9907963f, 0.15f, -1.2f, 3.25f, 0f, 0.22f },
            { -1.1507963f, 0.15f, -1.2f, 3.25f, 0f, 0.22f }, { 2.6915927f, 0.15f, -1.2f, 3.25f, 0f, 0.22f },
            { 3.5915926f, 0.15f, -1.2f, 3.25f, 0f, 0.22f }, { 1.5707964f, 0.15f, -1.2f, 3.25f, 0f, 0.2f },
            { 0f, 0.15f, -1.2f, 3.25f, 0f, 0.2f } };
    public static final float[][] BO_PLATES = { { -1.5707964f, 0.24f, 1.45f, 3.2f, 0.3f, 0.16f },
            { -1.5707964f, 0.24f, -0.5f, 1.55f, 0.3f, 0.14f }, { 3.1415927f, 0.26f, 1.4f, 3.15f, 0.3f, 0.16f },
            { 3.1415927f, 0.26f, -0.45f, 1.5f, 0.3f, 0.14f } };
    /**
     * Exhaust nozzles: offset from the axis, outer radius, bore radius, length and bore depth.
     */
    public static final float TB_O = 0.66f;
    public static final float TB_R = 0.6f;
    public static final float TB_BORE = 0.42f;
    public static final float TB_L = 1.1f;
    public static final float TB_DEPTH = 0.55f;
    /**
     * Segments around the head faces, and segments around the sleeve and booster tubes.
     */
    static final int RAM_NA = 96;
    static final int RAM_NS = 40;
    static final int RAM_FACE_NB_IN = 13;
    static final int RAM_FACE_NB_RIM = 4;
    /**
     * Face disc rows: 13 inner + 4 + 4 = 21, the split faceFrac uses.
     */
    static final int RAM_FACE_NB = 21;

    /**
     * Regular octagon measure of (p, q): the larger of max(|p|,|q|) and (|p|+|q|)/sqrt(2); points
     * with equal value lie on one octagon.
     */
    public static float octR(float p, float q) {
        float ap = Math.abs(p), aq = Math.abs(q);
        return Math.max(Math.max(ap, aq), (ap + aq) * 0.70710677f);
    }

    /**
     * Radius in direction th of a regular octagon with apothem a: k is the angle to the nearest
     * multiple of pi/4, so th = 0 gives a and th = pi/8 gives a/cos(pi/8), about 1.082a.
     */
    public static float octRim(double th, float a) {
        double s = Math.PI / 4;
        double k = th - s * Math.floor(th / s + 0.5);
        return (float) (a / Math.cos(k));
    }

    /**
     * Inset of (p, q) from the head outline, positive inside: the lesser of the distance to the
     * straight sides and to the corner cuts. 6.64 = 2*HD_A - HD_C is the corner-cut line |p|+|q|.
     */
    public static float headE(float p, float q) {
        float ap = Math.abs(p), aq = Math.abs(q);
        return Math.min(HD_A - Math.max(ap, aq), (6.6399994f - ap - aq) * 0.70710677f);
    }

    /**
     * Radius in direction th of the head outline inset by e; at e = 0 the chamfer is 8.4 - 6.64 =
     * 1.76 = HD_C, and the e*sqrt(2) term moves the corner cut in by the same e as the sides.
     */
    public static float headRim(double th, float e) {
        float a = HD_A - e;
        return sqRim(th, a, 2f * a - 6.6399994f + e * 1.4142135f);
    }

    /**
     * Chamfer proportional to half width: 0.62 at a half width of 2.58.
     */
    public static float sleeveCH(float hw) { return 0.62f * hw / 2.58f; }

    /**
     * Sleeve half width easing from 2.3 at SL_Y0 to 2.5 at SL_Y1, 7.25 apart.
     */
    public static float sleeveHW(float y) { return lerp(SL_HW0, SL_HW1, smoothf((y - SL_Y0) / 7.25f)); }

    /**
     * Booster half width from 1.6 at BO_Y0 to 2.15 five units up, following a square root, so it
     * widens fastest near the bottom.
     */
    public static float boostHW(float y) {
        float k = clamp01((y - BO_Y0) / 5f);
        return lerp(BO_HW0, BO_HW1, (float) Math.sqrt(k));
    }

    /**
     * Tube profiles as method references; tubeCH tells them apart by identity.
     */
    static final Tube SLEEVE = WeaponsShapes43::sleeveHW;
    static final Tube BOOST = WeaponsShapes43::boostHW;

    /**
     * BOOST takes chamfer BO_K*hw; any other tube takes sleeveCH.
     */
    static float tubeCH(Tube tb, float hw) { return tb == BOOST ? BO_K * hw : sleeveCH(hw); }

    // signed distance to a rounded box
    static float rbox(float x, float y, float hx, float hy, float r) {
        // The box is shrunk by r, its distance taken and r subtracted, so corners become arcs of
        // radius r; the point (hx + 1, 0) gives 1.
        float qx = Math.abs(x) - hx + r, qy = Math.abs(y) - hy + r;
        return hyp(Math.max(qx, 0f), Math.max(qy, 0f)) + Math.min(Math.max(qx, qy), 0f) - r;
    }

    /**
     * Diagonal directions of the four slots: i = 0 is (+,+), 1 is (-,+), 2 is (-,-), 3 is (+,-).
     */
    public static float slotDx(int i) { return i != 0 && i != 3 ? -0.70710677f : 0.70710677f; }

    public static float slotDy(int i) { return i < 2 ? 0.70710677f : -0.70710677f; }

    /**
     * Distance to a plus sign made of two crossed rounded bars of half length PLUS_HL and half
     * width PLUS_HW.
     */
    public static float plusSD(float p, float q) {
        return Math.min(rbox(p, q, PLUS_HL, PLUS_HW, 0.05f), rbox(p, q, PLUS_HW, PLUS_HL, 0.05f));
    }

    /**
     * Distance to the nearest of four rounded slots along the diagonals: each slot's frame is
     * rotated onto its diagonal and centred at mid = 2.735 = (SLOT_R0 + SLOT_R1)/2, with half
     * length 1.015 = (SLOT_R1 - SLOT_R0)/2.
     */
    public static float slotSD(float p, float q) {
        float best = Float.MAX_VALUE;
        float mid = 2.7350001f, hl = 1.015f;
        for (int i = 0; i < 4; i++) {
            float dx = slotDx(i), dy = slotDy(i);
            best = Math.min(best, rbox(p * dx + q * dy - mid, -p * dy + q * dx, hl, SLOT_HW, 0.08f));
        }
        return best;
    }

    /**
     * Height of the head face at (p, q) relative to HD_Y1, built from bevel, groove, plus and
     * slots.
     */
    public static float ramFaceH(float p, float q) {
        float e = headE(p, q);
        // Bevel: drops quadratically to -BEV_D at the outline over the last BEV_W of inset; e =
        // 0.15 gives k = 0.5 and h = -0.055.
        float k = 1f - clamp01(e / BEV_W);
        float h = -BEV_D * k * k;
        // Groove RIM_GD deep centred at inset RIM_W, fading out between 0.04 and 0.07 either side.
        h -= RIM_GD * (1f - smoothf((Math.abs(e - RIM_W) - 0.04f) / 0.03f));
        // Raised plus PLUS_H high, reaching full height 0.06 inside its outline.
        h += PLUS_H * (1f - smoothf((plusSD(p, q) + 0.06f) / 0.06f));
        // Slots override the rest: m is 0 at a slot outline and 1 from SLOT_EDGE inside it,
        // pulling the height to -SLOT_D.
        float m = 1f - smoothf((slotSD(p, q) + SLOT_EDGE) / SLOT_EDGE);
        return h + (-SLOT_D - h) * m;
    }

    /**
     * Signed measure, positive inside a pad region: the least of a wedge term (distance from the
     * diagonal less 0.74), the radial term max(|p|,|q|) - 1.6, and the inset from the head outline
     * beyond the rim groove and lip.
     */
    public static float padInside(float p, float q) {
        float ap = Math.abs(p), aq = Math.abs(q);
        float along = Math.max(ap, aq), t = Math.min(ap, aq);
        float wedge = (along - t) * 0.70710677f - 0.74f;
        float inner = along - 1.6f;
        float outer = headE(p, q) - RIM_W - 0.04f - PAD_LIP;
        return Math.min(wedge, Math.min(inner, outer));
    }

    /**
     * Distance to the nearest PAD_CAPS capsule, in the frame of the dominant axis: along is the
     * radial coordinate and t the lateral one; each capsule is the segment from c[1] to c[2] at
     * lateral c[0], thickened by CAP_HW.
     */
    public static float capsule(float p, float q) {
        float ap = Math.abs(p), aq = Math.abs(q);
        float along = Math.max(ap, aq);
        float t = ap >= aq ? q : p;
        float best = Float.MAX_VALUE;
        for (float[] c : PAD_CAPS) {
            float dr = along < c[1] ? c[1] - along : along > c[2] ? along - c[2] : 0f;
            best = Math.min(best, hyp(dr, t - c[0]) - CAP_HW);
        }
        return best;
    }

    /**
     * Cells within 0.28 of a slot glow; the centre is shifted into head-local (p, q) by removing
     * RAM_X and RAM_Z.
     */
    static int ramGlowFlags(float[] c) { return slotSD(c[0] - RAM_X, c[2] - RAM_Z) < 0.28f ? F_GLOWS : 0; }

    /**
     * Cells whose centre y lies within 0.42 of 13.3 glow, a band around the head's side wall.
     */
    static int ramSeamFlags(float[] c) { return Math.abs(c[1] - 13.3f) < 0.42f ? F_GLOWS : 0; }

    /**
     * Places head-local (p, y, q) around the ram axis and puts the axis point on it; other slots
     * are left to the caller.
     */
    static void ramPoint(float p, float y, float q, float[] o) {
        o[0] = RAM_X + p; o[1] = y; o[2] = RAM_Z + q;
        o[6] = RAM_X; o[7] = y; o[8] = RAM_Z;
    }

    // spreads the face rings so the inner area, rim bevel and outer rim get their own rows
    static float faceFrac(float b) {
        // Piecewise-linear remap of row parameter b to a fraction of the rim radius: b up to sa =
        // 13/21 covers 0 to fa, up to sb = 17/21 covers fa to fb, and the rest fb to 1, giving 13,
        // 4 and 4 rows of 21. fb = 1 - BEV_W/HD_A, so along the axes, where the rim is at HD_A,
        // the last band spans exactly the bevel.
        float fa = 0.8285715f, fb = 0.92857146f;
        float sa = 0.61904764f, sb = 0.8095238f;
        if (b <= sa) return b / sa * fa;
        if (b <= sb) return fa + (fb - fa) * (b - sa) / (sb - sa);
        return fb + (1f - fb) * (b - sb) / (1f - sb);
    }

    /**
     * Flow distance on the head: RAM_HEAD_D plus 0.85 per unit of radius and 0.35 per unit of
     * height above HD_Y0.
     */
    static float headD(float r, float y) { return RAM_HEAD_D + 0.85f * r + 0.35f * (y - HD_Y0); }

    /**
     * Sample record for tube tb at angle th and height y, lifted outward by lift: the half width
     * grows by lift before the chamfered-square outline is taken, so lifted parts keep the tube's
     * shape.
     */
    static void tubePoint(Tube tb, float th, float y, float lift, float[] o) {
        float hw = tb.hw(y) + lift;
        float r = sqRim(th, hw, tubeCH(tb, hw));
        float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
        ramPoint(r * cs, y, r * sn, o);
        // Flow distance measured from RAM_SRC_Y, slightly more per unit of lift.
        o[5] = Math.abs(y - RAM_SRC_Y) + 0.1f + 0.6f * lift;
        o[9] = cs; o[10] = 0f; o[11] = sn;
        o[12] = th * 3f; o[13] = y;
    }

    // pl: centre angle, half span, y0, y1, pointed tip length, lift, optional twist
    static void plate(Builder b, Tube tb, float[] pl, byte mat, int[] r0, int[] r1, int na, int nb) {
        // A plate with a tip length extends below y0 at its middle into a point: ya = y0 - tip*(1
        // - |2a - 1|), deepest at a = 0.5.
        float c0 = pl[0], hs = pl[1], y0 = pl[2], y1 = pl[3], tip = pl[4], lift = pl[5];
        // An optional seventh value twists the plate, shifting its angle by turn over the y0 to y1
        // range.
        float turn = pl.length > 6 ? pl[6] : 0f;
        b.face((a, t, o) -> {
            float ya = y0 - tip * (1f - Math.abs(2f * a - 1f));
            float y = lerp(ya, y1, t);
            tubePoint(tb, c0 + turn * (y - y0) / (y1 - y0) + (2f * a - 1f) * hs, y, lift, o);
            o[3] = ru(r0, a); o[4] = rv(r0, t);
        }, na, nb, mat, null);
        // Side walls at ±hs from the tube surface (lift 0) up to the top (full lift), with the
        // same twist as the top's edges.
        for (int e = -1; e <= 1; e += 2) {
            final float side = e;
            b.face((a, t, o) -> {
                float th = c0 + turn * a + side * hs;
                tubePoint(tb, th, lerp(y0, y1, a), lift * t, o);
                float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
                o[3] = ru(r1, a); o[4] = rv(r1, t);
                // The hint is the tube tangent at th times side, facing away from the plate's
                // middle.
                o[9] = -sn * side; o[10] = 0f; o[11] = cs * side;
            }, nb, 1, mat, null);
        }
        // Bottom wall along the pointed edge, hinted down; the next face is the top wall at y1,
        // hinted up.
        b.face((a, t, o) -> {
            float ya = y0 - tip * (1f - Math.abs(2f * a - 1f));
            tubePoint(tb, c0 + turn * (ya - y0) / (y1 - y0) + (2f * a - 1f) * hs, ya, lift * t, o);
            o[3] = ru(r1, a); o[4] = rv(r1, t);
            o[9] = 0f; o[10] = -1f; o[11] = 0f;
        }, na, 1, mat, null);
        b.face((a, t, o) -> {
            tubePoint(tb, c0 + turn + (2f * a - 1f) * hs, y1, lift * t, o);
            o[3] = ru(r1, a); o[4] = rv(r1, t);
            o[9] = 0f; o[10] = 1f; o[11] = 0f;
        }, na, 1, mat, null);
    }

    /**
     * Raised ring all around the tube from y0 to y1 at the given lift, 40 segments around, plus
     * bottom and top walls from the tube surface up to it.
     */
    static void band(Builder b, Tube tb, float y0, float y1, float lift, byte mat, int[] r0, int[] r1) {
        float twoPi = 6.2831855f;
        b.face((a, t, o) -> {
            tubePoint(tb, a * twoPi, lerp(y0, y1, t), lift, o);
            o[3] = ru(r0, a); o[4] = rv(r0, t);
        }, 40, 2, mat, null);
        for (int e = 0; e < 2; e++) {
            final float y = e == 0 ? y0 : y1;
            final float hy = e == 0 ? -1f : 1f;
            b.face((a, t, o) -> {
                tubePoint(tb, a * twoPi, y, lift * t, o);
                o[3] = ru(r1, a); o[4] = rv(r1, t);
                o[9] = 0f; o[10] = hy; o[11] = 0f;
            }, 40, 1, mat, null);
        }
    }

    // part: 0 outer wall, 1 rolled lip, 2 bore wall, 3 bore floor
    static void tubeEndPoint(float nx, float nz, float a, int part, float t, float[] o) {
        // Sample record for an exhaust nozzle centred at (nx, nz) off the ram axis. lip = TB_R -
        // TB_BORE = 0.18, so the rolled lip is a half circle joining the outer wall at radius 0.6
        // to the bore at 0.42, lowest at yEnd = -2.4.
        float phi = a * 6.2831855f;
        float cp = (float) Math.cos(phi), sp = (float) Math.sin(phi);
        float yEnd = -2.4f, lip = 0.18000004f;
        float r, y, hr, hy, v;
        if (part == 0) {
            r = TB_R; y = lerp(-1.25f, yEnd + lip * 0.5f, t); hr = 1f; hy = 0f; v = 0.5f * t;
        } else if (part == 1) {
            double ang = t * Math.PI;
            // t = 0 gives radius 0.6 at yEnd + 0.09, t = 0.5 radius 0.51 at yEnd, and t = 1 radius
            // 0.42 back at yEnd + 0.09.
            r = TB_BORE + lip * 0.5f + lip * 0.5f * (float) Math.cos(ang);
            y = yEnd + lip * 0.5f - lip * 0.5f * (float) Math.sin(ang);
            hr = (float) Math.cos(ang); hy = -(float) Math.sin(ang); v = 0.5f + 0.12f * t;
        } else if (part == 2) {
            // Bore wall rising to yEnd + TB_DEPTH = -1.85; the last part is the disc closing the
            // bore at that height.
            r = TB_BORE; y = lerp(yEnd + lip * 0.5f, yEnd + TB_DEPTH, t); hr = -1f; hy = 0f; v = 0.62f + 0.3f * t;
        } else {
            r = TB_BORE * (1f - t); y = yEnd + TB_DEPTH; hr = 0f; hy = -1f; v = 0.92f + 0.08f * t;
        }
        o[0] = RAM_X + nx + r * cp; o[1] = y; o[2] = RAM_Z + nz + r * sp;
        o[3] = ru(R_RAM_TUBE, a); o[4] = rv(R_RAM_TUBE, v);
        // Flow distance measured down from RAM_SRC_Y, so it grows toward the nozzle mouth.
        o[5] = RAM_SRC_Y - y + 0.3f;
        o[6] = RAM_X + nx; o[7] = y; o[8] = RAM_Z + nz;
        o[9] = hr * cp; o[10] = hy; o[11] = hr * sp;
        o[12] = a * 6f; o[13] = y;
    }

    /**
     * Ram mesh: sleeve tube from SL_Y0 to SL_Y1 with blocks, beams, plates and a collar band,
     * rings at both sleeve ends, a glowing ring up to RING_Y1, then the head with underside,
     * chamfer, side wall and a face carrying the plus and slots. The booster tube below the sleeve
     * follows, with beams, plates, a bottom cap and four exhaust nozzles.
     */
    public static Mesh ram(boolean left) {
        Builder b = new Builder(left ? "ram_l" : "ram_r", left ? 893 : 891);
        int na = RAM_NA, ns = RAM_NS;
        float twoPi = 6.2831855f;
        b.face((a, t, o) -> {
            float y = lerp(SL_Y0, SL_Y1, t);
            tubePoint(SLEEVE, a * twoPi, y, 0f, o);
            o[3] = ru(R_RAM_SLEEVE, a); o[4] = rv(R_RAM_SLEEVE, t);
            o[5] = Math.abs(y - RAM_SRC_Y) + 0.3f;
            // The streak coordinate around the sleeve rises 18 per turn.
            o[12] = a * 18f;
        }, ns, 8, M_GUN, null);
        // Every block gets its plate plus a narrower, higher step plate over its upper part.
        for (float[] bl : SL_BLOCKS) {
            plate(b, SLEEVE, bl, M_RED, R_RAM_BLOCK, R_RAM_PWALL, 8, 6);
            // For the first block this is span 0.72 * 0.8 = 0.576, from 10.5 - 1.84 * 0.55 = 9.488
            // to 10.46, lift 0.5 + 0.22 = 0.72, and no pointed tip.
            float[] st = { bl[0], bl[1] * STEP_SPAN, bl[3] - (bl[3] - bl[2]) * STEP_LEN, bl[3] - 0.04f, 0f, bl[5] + STEP_LIFT };
            plate(b, SLEEVE, st, M_RED, R_RAM_BLOCK, R_RAM_PWALL, 6, 4);
        }
        for (float[] bm : SL_BEAMS) plate(b, SLEEVE, bm, M_STEEL, R_RAM_RAIL, R_RAM_RWALL, 2, 6);
        for (float[] pl : SL_FPLATES) plate(b, SLEEVE, pl, M_RED, R_RAM_PLATE, R_RAM_PWALL, 4, 6);
        band(b, SLEEVE, COLLAR_Y0, COLLAR_Y1, COLLAR_LIFT, M_STEEL, R_RAM_RAIL, R_RAM_RWALL);

        // Ring at SL_Y0 joining the sleeve outline to the narrower booster outline at that height,
        // facing down.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float hw = sleeveHW(SL_Y0), bw = boostHW(SL_Y0);
            float r = lerp(sqRim(th, hw, sleeveCH(hw)), sqRim(th, bw, BO_K * bw), t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, SL_Y0, r * sn, o);
            o[3] = ru(R_RAM_RING, a); o[4] = rv(R_RAM_RING, 0.78f + 0.2f * t);
            o[5] = 2.7f;
            o[9] = 0f; o[10] = -1f; o[11] = 0f;
            o[12] = a * 18f; o[13] = SL_Y0;
        }, ns, 1, M_STEEL, null);
        // Ring at SL_Y1 from the sleeve outline in to radius 2.17 with the RING_HW chamfer, facing
        // up.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float hw = sleeveHW(SL_Y1);
            float r = lerp(sqRim(th, hw, sleeveCH(hw)), sqRim(th, 2.17f, sleeveCH(RING_HW)), t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, SL_Y1, r * sn, o);
            o[3] = ru(R_RAM_RING, a); o[4] = rv(R_RAM_RING, 0.54f + 0.2f * t);
            o[5] = 4.55f;
            o[9] = 0f; o[10] = 1f; o[11] = 0f;
            o[12] = a * 18f; o[13] = SL_Y1;
        }, ns, 1, M_GUN, null);
        // Glowing core ring from SL_Y1 to RING_Y1 at RING_HW.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float y = lerp(SL_Y1, RING_Y1, t);
            float r = sqRim(th, RING_HW, sleeveCH(RING_HW));
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, y, r * sn, o);
            o[3] = ru(R_RAM_RING, a); o[4] = rv(R_RAM_RING, 0.04f + 0.44f * t);
            o[5] = y - RAM_SRC_Y;
            o[9] = cs; o[10] = 0f; o[11] = sn;
            o[12] = a * 18f; o[13] = y;
        }, ns, 3, M_CORE, (c1, ca, cb) -> F_GLOWS);

        // Head underside at HD_Y0, from radius 2.13 inside the ring out to the head outline inset
        // by HD_CH.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float r = lerp(sqRim(th, 2.13f, sleeveCH(RING_HW)), headRim(th, HD_CH), t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float p = r * cs, q = r * sn;
            ramPoint(p, HD_Y0, q, o);
            o[3] = ru(R_RAM_BACK, (p + HD_A) / 8.4f); o[4] = rv(R_RAM_BACK, (q + HD_A) / 8.4f);
            o[5] = headD(r, HD_Y0);
            o[9] = 0f; o[10] = -1f; o[11] = 0f;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, na, 2, M_GOLD, null);
        // Chamfer from inset HD_CH at HD_Y0 up to the full outline at 11.63.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float r = headRim(th, lerp(HD_CH, 0f, t));
            float y = lerp(HD_Y0, 11.63f, t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, y, r * sn, o);
            o[3] = ru(R_RAM_WALL, a); o[4] = rv(R_RAM_WALL, 0.88f + 0.11f * (1f - t));
            o[5] = headD(r, y);
            o[9] = cs; o[10] = -0.7f; o[11] = sn;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, na, 1, M_GOLD, null);
        // Side wall from 11.63 up to the face; its top follows ramFaceH at the outline, the same
        // height as the face disc's outermost row.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float r = headRim(th, 0f);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float p = r * cs, q = r * sn;
            float y = lerp(11.63f, HD_Y1 + ramFaceH(p, q), t);
            ramPoint(p, y, q, o);
            o[3] = ru(R_RAM_WALL, a); o[4] = rv(R_RAM_WALL, 0.86f * (1f - t));
            o[5] = headD(r, y);
            o[9] = cs; o[10] = 0f; o[11] = sn;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, na, 4, M_GOLD, (c1, ca, cb) -> ramSeamFlags(c1));

        // Cell index where the face disc starts, read before face() so the loop below visits only
        // its cells.
        int face0 = b.nc;
        b.face((a, t, o) -> {
            float th = a * twoPi;
            // faceFrac spaces the rows so the bevel and groove get their own rings; row t = 0
            // collapses onto the axis, where normal() falls back to the up hint.
            float r = headRim(th, 0f) * faceFrac(t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float p = r * cs, q = r * sn;
            ramPoint(p, HD_Y1 + ramFaceH(p, q), q, o);
            o[3] = ru(R_RAM_FACE, (p + HD_A) / 8.4f); o[4] = rv(R_RAM_FACE, (q + HD_A) / 8.4f);
            o[5] = headD(r, HD_Y1);
            o[9] = 0f; o[10] = 1f; o[11] = 0f;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, na, RAM_FACE_NB, M_GOLD, (c1, ca, cb) -> ramGlowFlags(c1));
        // face cells inside the slots become core material
        for (int c = face0; c < b.nc; c++) {
            float px = 0f, pz = 0f;
            for (int k = 0; k < 4; k++) {
                px += b.x[b.q[c * 4 + k]];
                pz += b.z[b.q[c * 4 + k]];
            }
            // Cells whose corner average lies inside a slot become core; corners come from the
            // builder's buffers because done() has not run. The loop must follow the face call
            // directly, before other faces raise nc.
            if (slotSD(px * 0.25f - RAM_X, pz * 0.25f - RAM_Z) < 0f) b.mat[c] = M_CORE;
        }

        // Booster tube from BO_Y0 to BO_Y1.
        b.face((a, t, o) -> {
            float y = lerp(BO_Y0, BO_Y1, t);
            tubePoint(BOOST, a * twoPi, y, 0f, o);
            o[3] = ru(R_RAM_BOOST, a); o[4] = rv(R_RAM_BOOST, t);
        }, ns, 8, M_STEEL, null);
        for (float[] bm : BO_BEAMS) plate(b, BOOST, bm, M_STEEL, R_RAM_RAIL, R_RAM_RWALL, 2, 8);
        for (float[] pl : BO_PLATES) plate(b, BOOST, pl, M_RED, R_RAM_PLATE, R_RAM_PWALL, 4, 6);
        // Bottom cap at BO_Y0: a disc shrinking from the booster outline, chamfer 0.672 = BO_K *
        // BO_HW0 = 0.42 * 1.6, to the centre.
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float rim = sqRim(th, BO_HW0, 0.672f);
            float r = rim * t;
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float p = r * cs, q = r * sn;
            ramPoint(p, BO_Y0, q, o);
            o[3] = ru(R_RAM_BCAP, (p + BO_HW0) / 3.2f); o[4] = rv(R_RAM_BCAP, (q + BO_HW0) / 3.2f);
            o[5] = 7.4f + 0.3f * (rim - r);
            o[9] = 0f; o[10] = -1f; o[11] = 0f;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, ns, 3, M_GUN, null);
        // Nozzles at (±TB_O, ±TB_O) in the order ramExhaust uses: bit 0 of i picks the x sign and
        // i < 2 picks +z.
        for (int i = 0; i < 4; i++) {
            final float nx = (i & 1) == 0 ? TB_O : -TB_O;
            final float nz = i < 2 ? TB_O : -TB_O;
            b.face((a, t, o) -> tubeEndPoint(nx, nz, a, 0, t, o), 10, 3, M_STEEL, null);
            b.face((a, t, o) -> tubeEndPoint(nx, nz, a, 1, t, o), 10, 2, M_STEEL, null);
            b.face((a, t, o) -> tubeEndPoint(nx, nz, a, 2, t, o), 10, 1, M_GUN, null);
            b.face((a, t, o) -> tubeEndPoint(nx, nz, a, 3, t, o), 10, 1, M_GUN, null);
        }
        return b.done();
    }

    /**
     * Point at distance r along slot i's diagonal, at height 13.97 on the face.
     */
    public static float[] ramSlot(int i, float r, float[] out) {
        out[0] = RAM_X + r * slotDx(i);
        out[1] = 13.97f;
        out[2] = RAM_Z + r * slotDy(i);
        return out;
    }

    public static final float[] RAM_FACE_C = { RAM_X, HD_Y1, RAM_Z };
    public static final float MAL_Y0 = 4.9f;
    public static final float MAL_Y1 = 11.8f;
    public static final float MAL_TILT = 0.45f;
    public static final float MAL_Y2 = 12.75f;
    public static final float MAL_N = 3.2f;
    public static final float MAL_HX0 = 2.35f;
    public static final float MAL_HZ0 = 2.3f;
    public static final float MAL_HX1 = 3.15f;
    public static final float MAL_HZ1 = 2.75f;
    public static final float MAL_BLOCK = 0.8f;
    public static final float MAL_SEAT = 0.8f;
    public static final float BOSS_R = 0.52f;
    public static final float BOSS_K = 0.78f;
    public static final float BOSS_Y0 = 12f;
    public static final float BOSS_Y1 = 13.07f;

    /**
     * Mouth centre of nozzle i at yEnd = -2.4, with the offsets ram() uses.
     */
    public static float[] ramExhaust(int i, float[] out) {
        out[0] = RAM_X + ((i & 1) == 0 ? TB_O : -TB_O);
        out[1] = -2.4f;
        out[2] = RAM_Z + (i < 2 ? TB_O : -TB_O);
        return out;
    }

    /**
     * Tilted top edge of the mallet shell: 11.8 at th = 0 and pi, 11.35 at th = pi/2, 12.25 at th
     * = -pi/2.
     */
    public static float malY1(double th) { return MAL_Y1 - MAL_TILT * (float) Math.sin(th); }

    // superellipse radius
    public static float seRim(double th, float hx, float hz) {
        // Radius in direction th of the superellipse |x/hx|^n + |z/hz|^n = 1 with n = MAL_N = 3.2;
        // th = 0 gives hx and th = pi/2 gives hz.
        double c = Math.abs(Math.cos(th)) / hx;
        double s = Math.abs(Math.sin(th)) / hz;
        return (float) Math.pow(Math.pow(c, MAL_N) + Math.pow(s, MAL_N), -1.0 / MAL_N);
    }

    /**
     * Half width along x: eased from MAL_HX0 to MAL_HX1 between y = 5 and 8.4, plus a 0.08 bulge
     * peaking halfway between MAL_Y0 and MAL_Y0 + 6.9 = MAL_Y1; malHZ does the same along z.
     */
    public static float malHX(float y) {
        return lerp(MAL_HX0, MAL_HX1, smoothf((y - 5f) / 3.4f))
            + 0.08f * (float) Math.sin(Math.PI * clamp01((y - MAL_Y0) / 6.9f));
    }

    public static float malHZ(float y) {
        return lerp(MAL_HZ0, MAL_HZ1, smoothf((y - 5f) / 3.4f))
            + 0.08f * (float) Math.sin(Math.PI * clamp01((y - MAL_Y0) / 6.9f));
    }

    /**
     * Outline at the shell's top height MAL_Y1, which sizes the seat, block and bosses.
     */
    public static float malMouth(double th) { return seRim(th, malHX(MAL_Y1), malHZ(MAL_Y1)); }

    /**
     * Angle of the top outline's corner direction, atan2(MAL_HZ1, MAL_HX1).
     */
    public static final float MAL_CORNER = (float) Math.atan2(MAL_HZ1, MAL_HX1);

    /**
     * Centre of boss i on the four corner directions, in increasing angle for i = 0 to 3, at
     * BOSS_K = 78% of the mouth radius; out[0] is the x offset and out[1] the z offset from the
     * ram axis.
     */
    public static float[] bossAt(int i, float[] out) {
        double th = i == 0 ? MAL_CORNER
                  : i == 1 ? Math.PI - MAL_CORNER : i == 2 ? Math.PI + MAL_CORNER : -MAL_CORNER;
        float r = BOSS_K * malMouth(th);
        out[0] = (float) (r * Math.cos(th));
        out[1] = (float) (r * Math.sin(th));
        return out;
    }

    /**
     * Mallet mesh: superellipse shell from MAL_Y0 up to its tilted top edge, a bottom annulus, a
     * seat ring on top, a steel block rising to MAL_Y2 with a glowing face, and four bosses with
     * glowing caps.
     */
    public static Mesh mallet() {
        Builder b = new Builder("mallet", 897);
        int na = 80;
        float twoPi = 6.2831855f;
        float blockD = 5.8f;
        b.face((a, t, o) -> {
            float th = a * twoPi;
            // Rows run up to malY1(th), so the top row follows the tilted edge.
            float y = lerp(MAL_Y0, malY1(th), t);
            float r = seRim(th, malHX(y), malHZ(y));
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, y, r * sn, o);
            o[3] = ru(R_MAL_SHELL, t); o[4] = rv(R_MAL_SHELL, a);
            o[5] = Math.abs(y - RAM_SRC_Y) + 0.1f * r;
            o[9] = cs; o[10] = 0f; o[11] = sn;
            o[12] = a * 18f; o[13] = y;
        }, na, 22, M_RED, null);
        b.face((a, t, o) -> {
            float th = a * twoPi;
            // Bottom annulus at MAL_Y0 from the shell outline in to radius 1.85.
            float r = lerp(seRim(th, malHX(MAL_Y0), malHZ(MAL_Y0)), 1.85f, t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, MAL_Y0, r * sn, o);
            o[3] = ru(R_MAL_BOSS, 0.86f + 0.12f * a); o[4] = rv(R_MAL_BOSS, 0.9f + 0.08f * t);
            o[5] = 1.0999999f;
            o[9] = 0f; o[10] = -1f; o[11] = 0f;
            o[12] = a * 18f; o[13] = MAL_Y0;
        }, 40, 1, M_GUN, null);
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float ye = malY1(th);
            float m = seRim(th, malHX(ye), malHZ(ye));
            // Seat ring on the tilted edge, from the shell outline in to 0.03 inside MAL_SEAT of
            // the mouth outline.
            float r = lerp(m, MAL_SEAT * malMouth(th) - 0.03f, t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, ye, r * sn, o);
            o[3] = ru(R_MAL_SHELL, 0.985f + 0.012f * t); o[4] = rv(R_MAL_SHELL, a);
            o[5] = blockD + 0.1f * r;
            o[9] = 0f; o[10] = 1f; o[11] = 0f;
            o[12] = a * 18f; o[13] = MAL_Y1;
        }, na, 1, M_RED, null);
        b.face((a, t, o) -> {
            float th = a * twoPi;
            // Block wall at 80% of the mouth outline, from y = 11 up to MAL_Y2.
            float r = MAL_BLOCK * malMouth(th);
            float y = lerp(11f, MAL_Y2, t);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            ramPoint(r * cs, y, r * sn, o);
            o[3] = ru(R_MAL_BOSS, a); o[4] = rv(R_MAL_BOSS, 0.02f + 0.46f * t);
            o[5] = 6.2000003f + 0.3f * r + 0.3f * (y - MAL_Y1);
            o[9] = cs; o[10] = 0f; o[11] = sn;
            o[12] = a * 18f; o[13] = y;
        }, na, 3, M_STEEL, null);
        b.face((a, t, o) -> {
            float th = a * twoPi;
            // Face disc at MAL_Y2 shrinking to the centre, with planar u,v over a square 6.3 = 2 *
            // MAL_HX1 wide.
            float r = MAL_BLOCK * malMouth(th) * t;
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float p = r * cs, q = r * sn;
            ramPoint(p, MAL_Y2, q, o);
            o[3] = ru(R_MAL_FACE, (p + MAL_HX1) / 6.3f); o[4] = rv(R_MAL_FACE, (q + MAL_HX1) / 6.3f);
            o[5] = 6.2000003f + 0.3f * r + 0.28499997f;
            o[9] = 0f; o[10] = 1f; o[11] = 0f;
            o[12] = r * 1.4f; o[13] = th * 2f;
        }, na, 6, M_STEEL, (c, ca, cb) -> F_GLOWS);
        float[] bc = new float[2];
        for (int i = 0; i < 4; i++) {
            bossAt(i, bc);
            final float bx = bc[0], bz = bc[1];
            // Boss flow distance grows with the boss's distance from the axis.
            final float bd = 7.4f + 0.3f * (float) Math.hypot(bx, bz);
            b.face((a, t, o) -> {
                float ph = a * twoPi;
                float y = lerp(BOSS_Y0, BOSS_Y1, t);
                float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                o[0] = RAM_X + bx + BOSS_R * cs; o[1] = y; o[2] = RAM_Z + bz + BOSS_R * sn;
                o[3] = ru(R_MAL_BOSS, a); o[4] = rv(R_MAL_BOSS, 0.52f + 0.26f * t);
                o[5] = bd + 0.2f * t;
                o[6] = RAM_X + bx; o[7] = y; o[8] = RAM_Z + bz;
                o[9] = cs; o[10] = 0f; o[11] = sn;
                o[12] = a * 6f; o[13] = y;
            }, 16, 3, M_GOLD, null);
            // Boss cap at BOSS_Y1, a glowing disc shrinking to the boss centre.
            b.face((a, t, o) -> {
                float ph = a * twoPi;
                float r = BOSS_R * (1f - t);
                float cs = (float) Math.cos(ph), sn = (float) Math.sin(ph);
                o[0] = RAM_X + bx + r * cs; o[1] = BOSS_Y1; o[2] = RAM_Z + bz + r * sn;
                o[3] = ru(R_MAL_BOSS, 0.15f + 0.14f * cs * (1f - t));
                o[4] = rv(R_MAL_BOSS, 0.885f + 0.09f * sn * (1f - t));
                o[5] = bd + 0.2f;
                o[6] = RAM_X + bx; o[7] = BOSS_Y1; o[8] = RAM_Z + bz;
                o[9] = 0f; o[10] = 1f; o[11] = 0f;
                o[12] = r * 2f; o[13] = ph;
            }, 16, 2, M_STEEL, (c, ca, cb) -> F_GLOWS);
        }
        return b.done();
    }

    public static final float[] MAL_FACE_C = { RAM_X, MAL_Y2, RAM_Z };
    public static final float KAT_Y0 = 8.9f;
    public static final float KAT_L = 17.2f;
    public static final float KAT_W = 1.45f;
    public static final float KAT_W1 = 1.1f;
    public static final float KAT_SP = 0.58f;
    public static final float KAT_T = 0.26f;
    public static final float KAT_Z = -0.15f;
    public static final float KAT_BEV = 0.8f;
    public static final float KAT_GD = 0.09f;
    public static final float KAT_BEND = 0f;
    public static final float KAT_ROLL = -90f;
    public static final float KAT_FLEX = 0f;
    public static final float KAT_D0 = 2.8999996f;
    public static final float KC_Y0 = 8f;
    public static final float KC_YN = 9.38f;
    public static final float KC_Y1 = 9.58f;
    public static final float KC_IN = 0.1f;
    public static final float KC_Q = -0.085f;
    public static final float KC_HX = 1.95f;
    public static final float KC_HZ = 1.085f;
    public static final float KC_N = 6f;
    public static final float KS_IX = 1.56f;
    public static final float KS_IZ = 0.35f;
    public static final float KS_DEEP = 0.3f;
    public static final float KO_Y = 8.82f;
    public static final float KO_RX = 0.8f;
    public static final float KO_RY = 0.42f;
    public static final float KC_LINE = 8.18f;
    public static final float KT_HH = 0.22f;
    public static final float KT_Y0 = 8.15f;
    public static final float KT_OFF = 0.05f;

    /**
     * Katar blade half width over s in 0..1 (clamped): 1.45 narrowing to 1.1 at s = 0.58, then
     * straight down to 0 at s = 1, over the remaining 0.42.
     */
    public static float katHW(float s) {
        s = Math.max(0f, Math.min(1f, s));
        return s < KAT_SP ? lerp(KAT_W, KAT_W1, s / KAT_SP) : KAT_W1 * (1f - s) / 0.42000002f;
    }

    /**
     * Half width of the fuller groove: 0.62 to 0.45 up to s = 0.58, then to 0 at s = 0.86, and
     * none beyond.
     */
    public static float katFuller(float s) {
        if (s < KAT_SP) return lerp(0.62f, 0.45f, s / KAT_SP);
        return s < 0.86f ? 0.45f * (0.86f - s) / 0.28000003f : 0f;
    }

    /**
     * Fuller and wall widths as fractions of the half width, with the divisor held at 0.05 or more
     * near the tip; the wall is 0.085 absolute, capped at 0.2 of the half width.
     */
    public static float katFullerC(float s) { return katFuller(s) / Math.max(0.05f, katHW(s)); }

    public static float katWallC(float s) { return Math.min(0.2f, 0.085f / Math.max(0.05f, katHW(s))); }

    public static float katBend(float s) { return KAT_BEND * s * s; }

    // half thickness across the blade: bevelled edges and a sunken fuller in the middle
    static float katTh(float s, float c) {
        // Thickness scales with width relative to the root, k = katHW(s)/KAT_W. At s = 0: t =
        // 0.26, fw about 0.428, bw about 0.059; c = 0.2 falls in the fuller, 0.26 - 0.09 = 0.17,
        // and c = 0.9 on the bevel, 0.26 * 0.1 / 0.2 = 0.13.
        float k = katHW(s) / KAT_W;
        float t = KAT_T * k;
        float ac = Math.abs(c);
        // Edge bevel: beyond |c| = KAT_BEV the half thickness falls linearly to 0 at the edge over
        // the last 0.2.
        if (ac > KAT_BEV) return t * (1f - ac) / 0.19999999f;
        float fw = katFullerC(s), bw = katWallC(s), d = KAT_GD * k;
        // The fuller floor is d below t, ramping back up to t across the wall width bw.
        if (fw > 0f && ac < fw + bw) return ac <= fw ? t - d : t - d * (1f - (ac - fw) / bw);
        return t;
    }

    /**
     * Across position c for strip 0-6 at parameter b: the knots run edge to edge through the
     * bevel, flat, wall, fuller, wall, flat and bevel boundaries, so strip rows land on the kinks
     * of katTh. Past the fuller's end bw is 0 too, and strips 2-4 collapse onto c = 0.
     */
    static float katStripC(int strip, float s, float b) {
        float fw = katFullerC(s);
        float bw = fw > 0f ? katWallC(s) : 0f;
        float[] k = { -1f, -KAT_BEV, -(fw + bw), -fw, fw, fw + bw, KAT_BEV, 1f };
        return lerp(k[strip], k[strip + 1], b);
    }

    /**
     * Sample record for the blade at s, across c and side sq (-1 or +1): x follows width, z the
     * side's half thickness from katTh around KAT_Z, and y climbs KAT_L over s.
     */
    static void katPoint(float s, float c, float sq, float[] o) {
        float hw = katHW(s);
        float y = KAT_Y0 + s * KAT_L;
        o[0] = RAM_X + katBend(s) + c * hw; o[1] = y; o[2] = KAT_Z + sq * katTh(s, c);
        o[3] = ru(R_KAT_BLADE, s); o[4] = rv(R_KAT_BLADE, 0.5f + 0.5f * c);
        o[5] = KAT_D0 + s * KAT_L + 0.15f * Math.abs(c);
        o[6] = RAM_X; o[7] = y; o[8] = KAT_Z;
        o[9] = 0.7f * c; o[10] = 0f; o[11] = sq;
        o[12] = c * 2f + sq * 0.3f; o[13] = y;
    }

    /**
     * Superellipse radius like seRim but with the exponent as a parameter; larger n gives squarer
     * corners.
     */
    public static float katRectR(double th, float hx, float hz, float n) {
        double c = Math.abs(Math.cos(th)) / hx;
        double s = Math.abs(Math.sin(th)) / hz;
        return (float) Math.pow(Math.pow(c, n) + Math.pow(s, n), -1.0 / n);
    }

    /**
     * Row parameter to height: the first 80% covers KC_Y0 to KC_YN and the last 20% the short
     * KC_YN to KC_Y1 stretch, so with ten rows the narrowing top gets two.
     */
    public static float katCapY(float b) {
        return b < 0.8f ? lerp(KC_Y0, KC_YN, b / 0.8f) : lerp(KC_YN, KC_Y1, (b - 0.8f) / 0.2f);
    }

    /**
     * Scale shrinking the cap outline by KC_IN = 10% between KC_YN and KC_Y1.
     */
    public static float katCapK(float y) {
        return 1f - KC_IN * Math.max(0f, Math.min(1f, (y - KC_YN) / 0.19999981f));
    }

    /**
     * Face between two superellipse outlines, one at height y0 centred at offset qc0 and one at y1
     * around qc1, 64 segments and nt rows; hy and hr are the hint's vertical and radial parts.
     */
    static void katRing(Builder b, float qc0, float hx0, float hz0, float n0, float y0, float qc1, float hx1, float hz1,
            float n1, float y1, float hy, float hr, int[] reg, float v0, float v1, byte mat, int nt) {
        float twoPi = 6.2831855f;
        b.face((a, t, o) -> {
            float th = a * twoPi;
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            float r0 = katRectR(th, hx0, hz0, n0), r1 = katRectR(th, hx1, hz1, n1);
            float p = lerp(r0 * cs, r1 * cs, t);
            float q = lerp(qc0 + r0 * sn, qc1 + r1 * sn, t);
            float y = lerp(y0, y1, t);
            o[0] = RAM_X + p; o[1] = y; o[2] = RAM_Z + q;
            o[3] = ru(reg, a); o[4] = rv(reg, lerp(v0, v1, t));
            o[5] = y - RAM_SRC_Y + 0.1f * Math.abs(p);
            o[6] = RAM_X; o[7] = y; o[8] = RAM_Z + lerp(qc0, qc1, t);
            o[9] = hr * cs; o[10] = hy; o[11] = hr * sn;
            o[12] = a * 18f; o[13] = y;
        }, 64, nt, mat, null);
    }

    /**
     * Katar mesh: a superellipse cap with a guard ring on top, a slot sunk into it where the blade
     * enters, a ring closing the bottom, gold side strips, and the blade as seven strips on each
     * side.
     */
    public static Mesh katar() {
        Builder b = new Builder("katar", 899);
        float twoPi = 6.2831855f;
        b.face((a, bb, o) -> {
            float th = a * twoPi;
            float y = katCapY(bb);
            float k = katCapK(y);
            // The outline shrinks by katCapK near the top.
            float r = katRectR(th, KC_HX * k, KC_HZ * k, KC_N);
            float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
            o[0] = RAM_X + r * cs; o[1] = y; o[2] = KC_Q + r * sn;
            o[3] = ru(R_KAT_SLEEVE, a); o[4] = rv(R_KAT_SLEEVE, bb);
            o[5] = y - RAM_SRC_Y + 0.1f * r;
            o[6] = RAM_X; o[7] = y; o[8] = KC_Q;
            o[9] = cs; o[10] = 0f; o[11] = sn;
            o[12] = a * 18f; o[13] = y;
        }, 64, 10, M_RED, null);
        float kf = 0.9f;
        float sy = 9.28f;
        // Guard top at KC_Y1 from 90% of the cap outline in to the slot outline (KS_IX by KS_IZ, n
        // = 10), facing up.
        katRing(b, KC_Q, KC_HX * kf, KC_HZ * kf, KC_N, KC_Y1, KAT_Z, KS_IX, KS_IZ, 10f, KC_Y1, 1f, 0f,
                R_KAT_GUARD, 0.02f, 0.4f, M_RED, 3);
        // Slot wall from KC_Y1 down to sy = 9.28, its hint facing inward (hr = -1).
        katRing(b, KAT_Z, KS_IX, KS_IZ, 10f, KC_Y1, KAT_Z, KS_IX, KS_IZ, 10f, sy, 0f, -1f, R_KAT_GUARD, 0.5f,
                0.62f, M_RED, 1);
        // Slot floor at sy, from the slot outline in to a 0.8 by 0.1 outline around the blade.
        katRing(b, KAT_Z, KS_IX, KS_IZ, 10f, sy, KAT_Z, 0.8f, 0.1f, 10f, sy, 1f, 0f, R_KAT_GUARD, 0.66f,
                0.78f, M_RED, 1);
        // Bottom ring at KC_Y0 from the cap outline in to 85% of it (1.6575 = 0.85 * 1.95, 0.92225
        // = 0.85 * 1.085), facing down.
        katRing(b, KC_Q, KC_HX, KC_HZ, KC_N, KC_Y0, KC_Q, 1.6575f, 0.92225003f, KC_N, KC_Y0, -1f, 0f,
                R_KAT_GUARD, 0.84f, 0.96f, M_RED, 1);
        for (int e = 0; e < 2; e++) {
            final float sp = e == 0 ? -1f : 1f;
            // Gold strips on the ±x sides from KT_Y0 up to KC_YN, where katCapK is still 1, so the
            // cap there has its full outline.
            b.face((a, t, o) -> {
                float y = lerp(KT_Y0, KC_YN, a);
                // The bottom end is rounded: half height grows along a quarter circle over the
                // first KT_HH of the strip's length.
                float end = Math.min(1f, (y - KT_Y0) / KT_HH);
                float hh = KT_HH * (float) Math.sqrt(Math.max(0f, 1f - (1f - end) * (1f - end)));
                float q = KAT_Z + (t * 2f - 1f) * hh;
                float dq = Math.min(1f, Math.abs(q - KC_Q) / KC_HZ);
                // Solves the cap's n = 6 outline for x at this q, then sits KT_OFF outside it so
                // the strip rests on the cap.
                float dp = KC_HX * (float) Math.pow(Math.max(0.0, 1.0 - Math.pow(dq, 6.0)), 1.0 / 6.0);
                o[0] = RAM_X + sp * (dp + KT_OFF); o[1] = y; o[2] = RAM_Z + q;
                o[3] = ru(R_KAT_BLADE, 0.012f); o[4] = rv(R_KAT_BLADE, 0.5f + 0.5f * (0.86f + 0.08f * t));
                o[5] = y - RAM_SRC_Y + 0.3f;
                o[6] = RAM_X; o[7] = y; o[8] = RAM_Z + q;
                o[9] = sp; o[10] = 0f; o[11] = 0f;
                o[12] = t * 2f + sp; o[13] = y;
            }, 32, 2, M_GOLD, null);
        }
        int along = 50;
        // Columns per strip: bevel 2, flat 3, wall 1, fuller 4, wall 1, flat 3, bevel 2.
        int[] cells = { 2, 3, 1, 4, 1, 3, 2 };
        for (int side = 0; side < 2; side++) {
            final float sq = side == 0 ? -1f : 1f;
            for (int st = 0; st < 7; st++) {
                final int strip = st;
                // Seven strips of 50 rows on each side, sq = -1 and +1.
                b.face((a, c, o) -> katPoint(a, katStripC(strip, a, c), sq, o), along, cells[st], M_GOLD, null);
            }
        }
        return b.done();
    }

    /**
     * Blade points on the ram axis: tip at KAT_Y0 + KAT_L = 26.1, middle at s = 0.35 (8.9 + 6.02 =
     * 14.92), root at the guard top KC_Y1.
     */
    public static final float[] KAT_TIP = { RAM_X, 26.1f, KAT_Z };
    public static final float[] KAT_MID = { RAM_X, 14.92f, KAT_Z };
    public static final float[] KAT_ROOT = { RAM_X, KC_Y1, KAT_Z };
    /**
     * Clamp atlas rectangles.
     */
    public static final int[] R_CL_SHELL = { 0, 1536, 512, 1792 };
    public static final int[] R_CL_RIM = { 0, 1800, 512, 1832 };
    public static final int[] R_CL_LINK = { 0, 1840, 256, 2040 };
    public static final int[] R_CL_DISC = { 528, 1840, 656, 1968 };
    public static final int[] R_CL_GOLD = { 664, 1840, 792, 2040 };
    public static final int[] R_CL_GUN = { 800, 1840, 928, 2040 };
    public static final int[] R_CL_SILV = { 936, 1840, 1016, 2040 };
    /**
     * Clamp shell: tilted top from CS_YB0 to CS_YF0, bottom at CS_Y1, half sizes, wall thickness,
     * outline exponent, gold band start and lip.
     */
    public static final float CS_YB0 = 7f;
    public static final float CS_YF0 = 8.2f;
    public static final float CS_Y1 = 11.1f;
    public static final float CS_H0 = 3.05f;
    public static final float CS_HA = 3f;
    public static final float CS_H1 = 3.1f;
    public static final float CS_TH = 0.3f;
    public static final float CS_N = 6f;
    public static final float CS_YA = 9.8f;
    public static final float CS_GOLD = 10.5f;
    public static final float CS_LIP = 0.14f;
    /**
     * Leg joints as radius and height pairs: hinge (HR, HY), knee (KR, KY), foot (FR, FY), end
     * (ER, EY); PR/PY are the leg ram's points.
     */
    public static final float CL_HR = 3.35f;
    public static final float CL_HY = 10f;
    public static final float CL_KR = 7.6f;
    public static final float CL_KY = 10.6f;
    public static final float CL_FR = 8.5f;
    public static final float CL_FY = 12.05f;
    public static final float CL_ER = 8.7f;
    public static final float CL_EY = 12.8f;
    public static final float CL_LW = 0.78f;
    public static final float CL_LH = 0.62f;
    public static final float CL_BW = 1f;
    public static final float CL_BH = 0.78f;
    public static final float CL_PIN = 0.4f;
    public static final float CL_PR0 = 3f;
    public static final float CL_PY0 = 8.35f;
    public static final float CL_PR1 = 4.9f;
    public static final float CL_PY1 = 9.05f;
    public static final float CL_PR2 = 6.1f;
    public static final float CL_PY2 = 9.75f;
    public static final float CL_CYL = 0.34f;
    public static final float CL_ROD = 0.19f;
    public static final float CL_SRC_Y = 11.8f;
    /**
     * Four leg directions in the xz plane: -z, +z, -x, +x.
     */
    public static final float[][] CL_DIR = { { 0f, -1f }, { 0f, 1f }, { -1f, 0f }, { 1f, 0f } };
    /**
     * Parts for clampPart: 0 the shell, 1-4 the legs, 5-8 the leg rams.
     */
    public static final int CL_PARTS = 9;

    /**
     * Tilted top edge of the shell: 8.2 where sin th = -1 and 7 where sin th = 1.
     */
    public static float shellTop(double th) {
        return lerp(CS_YF0, CS_YB0, 0.5f + 0.5f * (float) Math.sin(th));
    }

    /**
     * Shell half size: 3.05 at y = 7 easing linearly to 3.0 at CS_YA = 9.8, then flaring
     * quadratically to 3.1 at CS_Y1 = 11.1.
     */
    public static float shellH(float y) {
        if (y <= CS_YA) return lerp(CS_H0, CS_HA, Math.max(0f, Math.min(1f, (y - CS_YB0) / 2.8000002f)));
        float k = Math.max(0f, Math.min(1f, (y - CS_YA) / 1.3000002f));
        return lerp(CS_HA, CS_H1, k * k);
    }

    /**
     * Point r out along leg direction (dx, dz) at height y, shifted t sideways along (-dz, dx),
     * the across axis the legs use.
     */
    static float[] legP(float dx, float dz, float r, float y, float t) {
        return new float[] { dx * r - dz * t, y, dz * r + dx * t };
    }

    /**
     * Parametric point on a superellipse with half sizes a, b and exponent n: cos and sin raised
     * to 2/n keep their sign, so n = 2 gives an ellipse and n = 10 a nearly square outline.
     */
    static float[] boxRound(double phi, float a, float b, float n, float[] o) {
        double c = Math.cos(phi), s = Math.sin(phi);
        o[0] = a * (float) (Math.signum(c) * Math.pow(Math.abs(c), 2.0 / n));
        o[1] = b * (float) (Math.signum(s) * Math.pow(Math.abs(s), 2.0 / n));
        return o;
    }

    /**
     * Sample record for a bar from p0 to p1 whose rounded-box section spans u and w; half sizes
     * hw, hd scale by sw, sd toward p1. a goes around the section, b along the bar, and d runs
     * from d0 to d1.
     */
    static void bar(float[] p0, float[] p1, float[] u, float[] w, float hw, float hd, float sw, float sd, float n,
            int[] reg, float d0, float d1, float a, float b, float[] o) {
        double phi = a * Math.PI * 2.0;
        // A new array per sample, so bar uses no shared scratch.
        float[] bx = boxRound(phi, hw * lerp(1f, sw, b), hd * lerp(1f, sd, b), n, new float[2]);
        float cx = lerp(p0[0], p1[0], b), cy = lerp(p0[1], p1[1], b), cz = lerp(p0[2], p1[2], b);
        o[0] = cx + bx[0] * u[0] + bx[1] * w[0];
        o[1] = cy + bx[0] * u[1] + bx[1] * w[1];
        o[2] = cz + bx[0] * u[2] + bx[1] * w[2];
        o[3] = ru(reg, a); o[4] = rv(reg, b);
        o[5] = lerp(d0, d1, b);
        o[6] = cx; o[7] = cy; o[8] = cz;
        float c = (float) Math.cos(phi), s = (float) Math.sin(phi);
        // The hint is the circle direction at phi rather than the exact superellipse normal;
        // normal() uses it for the sign and degenerate cases.
        o[9] = c * u[0] + s * w[0]; o[10] = c * u[1] + s * w[1]; o[11] = c * u[2] + s * w[2];
        o[12] = a * 4f; o[13] = b;
    }

    /**
     * End cap: the section outline at p shrinking to p itself as t goes from 0 to 1, hinted along
     * nrm.
     */
    static void barCap(float[] p, float[] u, float[] w, float[] nrm, float hw, float hd, float n, int[] reg, float d0,
            float a, float t, float[] o) {
        double phi = a * Math.PI * 2.0;
        float[] bx = boxRound(phi, hw * (1f - t), hd * (1f - t), n, new float[2]);
        o[0] = p[0] + bx[0] * u[0] + bx[1] * w[0];
        o[1] = p[1] + bx[0] * u[1] + bx[1] * w[1];
        o[2] = p[2] + bx[0] * u[2] + bx[1] * w[2];
        o[3] = ru(reg, a); o[4] = rv(reg, 0.4f + 0.6f * t);
        o[5] = d0;
        o[6] = p[0]; o[7] = p[1]; o[8] = p[2];
        o[9] = nrm[0]; o[10] = nrm[1]; o[11] = nrm[2];
        o[12] = a * 4f; o[13] = t;
    }

    /**
     * Adds a bar and both end caps as three faces; each cap has 2 rows and the bar's segment
     * count.
     */
    static void addBar(Builder bd, float[] p0, float[] p1, float[] u, float[] w, float hw, float hd, float sw, float sd,
            float n, int[] reg, float d0, float d1, byte mat, int around, int along) {
        bd.face((a, b, o) -> bar(p0, p1, u, w, hw, hd, sw, sd, n, reg, d0, d1, a, b, o), around, along, mat, null);
        float lx = p1[0] - p0[0], ly = p1[1] - p0[1], lz = p1[2] - p0[2];
        // 1e-6 keeps a zero-length bar from dividing by zero.
        float l = (float) Math.sqrt(lx * lx + ly * ly + lz * lz) + 1e-6f;
        float[] f = { lx / l, ly / l, lz / l };
        // The start cap faces back along the bar and the end cap forward.
        float[] bk = { -f[0], -f[1], -f[2] };
        bd.face((a, t, o) -> barCap(p0, u, w, bk, hw, hd, n, reg, d0, a, t, o), around, 2, mat, null);
        // The end cap uses the tapered size hw*sw, hd*sd to match the bar's far end.
        bd.face((a, t, o) -> barCap(p1, u, w, f, hw * sw, hd * sd, n, reg, d1, a, t, o), around, 2, mat, null);
    }

    /**
     * Unit vector from a to b, with 1e-6 added to the length against division by zero.
     */
    static float[] unit(float[] a, float[] b) {
        float x = b[0] - a[0], y = b[1] - a[1], z = b[2] - a[2];
        float l = (float) Math.sqrt(x * x + y * y + z * z) + 1e-6f;
        return new float[] { x / l, y / l, z / l };
    }

    static float[] cross(float[] a, float[] b) {
        return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    /**
     * Full clamp: every part in one mesh.
     */
    public static Mesh clamp(boolean left) { return clampPart(left, -1); }

    // part < 0 builds everything; 0 is the shell, 1-4 the legs, 5-8 the leg rams
    public static Mesh clampPart(boolean left, int part) {
        // Name and seed include part, so each partial mesh has its own seed, e.g. right leg 2 gets
        // 975 + 62; the full mesh uses part -1.
        Builder b = new Builder((left ? "clamp_l" : "clamp_r") + part, (left ? 977 : 975) + 31 * part);
        float twoPi = 6.2831855f;
        boolean all = part < 0;
        if (all || part == 0) {
            // Shell wall from the tilted top edge to CS_Y1, with a squarish n = 6 outline sized by
            // shellH.
            b.face((a, t, o) -> {
                float th = a * twoPi;
                float y = lerp(shellTop(th), CS_Y1, t);
                float r = shellH(y);
                float rr = katRectR(th, r, r, CS_N);
                float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
                o[0] = rr * cs; o[1] = y; o[2] = rr * sn;
                o[3] = ru(R_CL_SHELL, a); o[4] = rv(R_CL_SHELL, t);
                o[5] = CL_SRC_Y - y + 0.05f;
                o[6] = 0f; o[7] = y; o[8] = 0f;
                o[9] = cs; o[10] = 0f; o[11] = sn;
                o[12] = a * 16f; o[13] = y;
            }, 64, 12, M_RED, null);
            // Rims: the top edge (red) inset by CS_TH, and at CS_Y1 the bottom edge (gold) from
            // CS_LIP outside the shell to CS_TH inside.
            for (int e = 0; e < 2; e++) {
                final boolean top = e == 0;
                b.face((a, t, o) -> {
                    float th = a * twoPi;
                    float y = top ? shellTop(th) : CS_Y1;
                    float r = shellH(y) + (top ? 0f : CS_LIP) - t * (CS_TH + (top ? 0f : CS_LIP));
                    float rr = katRectR(th, r, r, CS_N);
                    float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
                    o[0] = rr * cs; o[1] = y; o[2] = rr * sn;
                    o[3] = ru(top ? R_CL_RIM : R_CL_GOLD, a);
                    o[4] = top ? rv(R_CL_RIM, 0.5f * t) : rv(R_CL_GOLD, 0.95f);
                    o[5] = CL_SRC_Y - y + 0.08f;
                    o[6] = 0f; o[7] = y; o[8] = 0f;
                    o[9] = 0f; o[10] = top ? -1f : 1f; o[11] = 0f;
                    o[12] = a * 16f; o[13] = y;
                }, 64, 1, top ? M_RED : M_GOLD, null);
            }
            // Gold band from CS_GOLD to CS_Y1; over its first 8% it flares out by CS_LIP, forming
            // a lip hinted downward.
            b.face((a, t, o) -> {
                float th = a * twoPi;
                float y = lerp(CS_GOLD, CS_Y1, t);
                float r = shellH(y) + CS_LIP * (t < 0.08f ? t / 0.08f : 1f);
                float rr = katRectR(th, r, r, CS_N);
                float cs = (float) Math.cos(th), sn = (float) Math.sin(th);
                o[0] = rr * cs; o[1] = y; o[2] = rr * sn;
                o[3] = ru(R_CL_GOLD, a); o[4] = rv(R_CL_GOLD, 0.15f + 0.75f * t);
                o[5] = CL_SRC_Y - y + 0.1f;
                o[6] = 0f; o[7] = y; o[8] = 0f;
                o[9] = cs; o[10] = t < 0.08f ? -1f : 0f; o[11] = sn;
                o[12] = a * 16f; o[13] = y;
            }, 64, 5, M_GOLD, null);
        }
        // Each leg k adds to the shell part (hinge block and pin), to part k+1 (its links) and to
        // part k+5 (its ram).
        for (int k = 0; k < CL_DIR.length; k++) {
            float dx = CL_DIR[k][0], dz = CL_DIR[k][1];
            float[] across = { -dz, 0f, dx };
            float[] up = { 0f, -1f, 0f };
            float d0 = 1.8000002f;
            if (all || part == 0) {
                // Hinge block from radius 2.55 to 3.6 at the hinge height; the next bar is the
                // hinge pin, 2.5 long, lying along the leg direction at CL_HR.
                addBar(b, legP(dx, dz, 2.55f, CL_HY, 0f), legP(dx, dz, 3.6f, CL_HY, 0f), across, up, CL_BW, CL_BH,
                        1f, 1f, 10f, R_CL_GUN, d0, d0 + 0.6f, M_GUN, 24, 2);
                addBar(b, legP(dx, dz, CL_HR, CL_HY, -1.25f), legP(dx, dz, CL_HR, CL_HY, 1.25f), legDir(dx, dz), up,
                        CL_PIN, CL_PIN, 1f, 1f, 2f, R_CL_SILV, d0 + 0.3f, d0 + 0.5f, M_STEEL, 16, 3);
            }
            if (all || part == k + 1) {
                // Links run hinge to knee to foot to end; each bar's second axis is the cross
                // product of the across axis and its own direction, so the section stays square to
                // the bar.
                float[] h = legP(dx, dz, CL_HR, CL_HY, 0f);
                float[] kn = legP(dx, dz, CL_KR, CL_KY, 0f);
                float[] f1 = unit(h, kn);
                float[] u1 = cross(across, f1);
                addBar(b, h, kn, across, u1, CL_LW, CL_LH, 1f, 1f, 10f, R_CL_LINK, d0 + 0.6f, d0 + 4.8f, M_RED,
                        24, 12);
                // Knee pin, 2 long, along the leg direction.
                addBar(b, legP(dx, dz, CL_KR, CL_KY, -1f), legP(dx, dz, CL_KR, CL_KY, 1f), legDir(dx, dz), up, 0.38f,
                        0.38f, 1f, 1f, 2f, R_CL_SILV, d0 + 4.8f, d0 + 5f, M_STEEL, 16, 3);
                float[] ft = legP(dx, dz, CL_FR, CL_FY, 0f);
                float[] f2 = unit(kn, ft);
                float[] u2 = cross(across, f2);
                addBar(b, kn, ft, across, u2, 0.74099994f, 0.589f, 1f, 1f, 10f, R_CL_LINK, d0 + 5f, d0 + 6.6f,
                        M_RED, 24, 8);
                float[] ed = legP(dx, dz, CL_ER, CL_EY, 0f);
                float[] f3 = unit(ft, ed);
                float[] u3 = cross(across, f3);
                // End piece tapering to 0.9 of its width and 0.05 of its depth at the end point.
                addBar(b, ft, ed, across, u3, 0.74099994f, 0.589f, 0.9f, 0.05f, 10f, R_CL_GOLD, d0 + 6.6f, d0 + 7.2f,
                        M_GOLD, 24, 4);
            }
            if (all || part == k + 5) {
                // Ram cylinder p0 to p1 and rod p1 to p2 share one frame built from the whole p0
                // to p2 direction.
                float[] p0 = legP(dx, dz, CL_PR0, CL_PY0, 0f);
                float[] p1 = legP(dx, dz, CL_PR1, CL_PY1, 0f);
                float[] p2 = legP(dx, dz, CL_PR2, CL_PY2, 0f);
                float[] fp = unit(p0, p2);
                float[] up2 = cross(across, fp);
                addBar(b, p0, p1, across, up2, CL_CYL, CL_CYL, 1f, 1f, 2f, R_CL_GUN, d0 + 0.4f, d0 + 2.2f, M_GUN,
                        16, 6);
                addBar(b, p1, p2, across, up2, CL_ROD, CL_ROD, 1f, 1f, 2f, R_CL_SILV, d0 + 2.2f, d0 + 3.4f,
                        M_STEEL, 12, 4);
            }
        }
        return b.done();
    }

    /**
     * Anchor points for leg k: hinge, the across axis, end point, and the leg ram's two ends.
     */
    public static float[] clampHinge(int k) { return legP(CL_DIR[k][0], CL_DIR[k][1], CL_HR, CL_HY, 0f); }

    public static float[] clampAxis(int k) { return new float[] { -CL_DIR[k][1], 0f, CL_DIR[k][0] }; }

    public static float[] clampTip(int k) { return legP(CL_DIR[k][0], CL_DIR[k][1], CL_ER, CL_EY, 0f); }

    public static float[] clampRamFoot(int k) { return legP(CL_DIR[k][0], CL_DIR[k][1], CL_PR0, CL_PY0, 0f); }

    public static float[] clampRamEnd(int k) { return legP(CL_DIR[k][0], CL_DIR[k][1], CL_PR2, CL_PY2, 0f); }

    /**
     * Horizontal leg direction as a 3D vector.
     */
    static float[] legDir(float dx, float dz) { return new float[] { dx, 0f, dz }; }

    /**
     * Point CL_ER out along leg k at a fixed height of 12.
     */
    public static float[] legTip(int k, float[] o) {
        o[0] = CL_DIR[k][0] * CL_ER;
        o[1] = 12f;
        o[2] = CL_DIR[k][1] * CL_ER;
        return o;
    }
}
