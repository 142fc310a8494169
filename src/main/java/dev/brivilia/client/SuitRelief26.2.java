package dev.brivilia.client;

import dev.brivilia.item.SuitStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Analytic relief heights for the suit faces, sampled into per-face grids
 * and a hold-out lattice.
 */
public final class SuitRelief26 {
    // face tables for the wide and slim models
    private static final float[][] WIDE = faces(false);
    private static final float[][] SLIM = faces(true);

    /**
     * Rounds each corner of a convex polygon with an arc of radius r[i].
     */
    private static float[][] rounded(float[][] poly, float[] r) {
        int n = poly.length;
        float[][] e = edges(poly);
        ArrayList<float[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            float[] a = e[(i + n - 1) % n];
            float[] b = e[i];
            // intersection of the two edge lines, inset by r[i] each
            double c1 = a[2] - r[i], c2 = b[2] - r[i];
            double det = a[0] * b[1] - a[1] * b[0]; // lines: dot(n_j, p) = c_j
            double cx = (c1 * b[1] - a[1] * c2) / det;
            double cy = (a[0] * c2 - c1 * b[0]) / det;
            // The arc runs from the previous edge's normal angle to the next one's. Wrapping da
            // into [-pi, pi] makes it take the short turn at the corner.
            double a0 = Math.atan2(a[1], a[0]), da = Math.atan2(b[1], b[0]) - a0;
            while (da > Math.PI) {
                da -= 2 * Math.PI;
            }
            while (da < -Math.PI) {
                da += 2 * Math.PI;
            }
            // Each corner adds 9 arc points. When r[i] is 0 they all coincide, and the distance
            // test below keeps just one, leaving the sharp corner.
            for (int k = 0; k <= 8; k++) {
                double ang = a0 + da * k / 8.0;
                float px = (float) (cx + r[i] * Math.cos(ang));
                float py = (float) (cy + r[i] * Math.sin(ang));
                float[] last = out.isEmpty() ? null : out.get(out.size() - 1);
                if (last == null || Math.abs(last[0] - px) + Math.abs(last[1] - py) > 1e-4f) {
                    out.add(new float[]{px, py});
                }
            }
        }
        // drop a closing point that duplicates the first one
        float[] first = out.get(0), last = out.get(out.size() - 1);
        if (Math.abs(last[0] - first[0]) + Math.abs(last[1] - first[1]) <= 1e-4f) {
            out.remove(out.size() - 1);
        }
        return out.toArray(new float[0][]);
    }

    /**
     * Reflects x about x = 2. The vertex order is kept, so the winding of the polygon flips.
     */
    private static float[][] mirror(float[][] poly) {
        float[][] out = new float[poly.length][];
        for (int i = 0; i < poly.length; i++) {
            out[i] = new float[]{4f - poly[i][0], poly[i][1]};
        }
        return out;
    }

    /** cap or ring height plus the local field */
    static float own(int part, int kind, float s, float t, float w, float h) {
        if (kind == 0 || kind == 1) {
            return cap(part, kind) + local(part, kind, s, t, w, h);
        }
        return ring(part, kind, t) + local(part, kind, s, t, w, h);
    }

    /** central-difference gradient with 1/64-px taps, clamped to the face */
    static void gradient(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
        float fe = 1f / 64f;
        float s0 = Math.max(0f, s - fe), s1 = Math.min(w, s + fe);
        float t0 = Math.max(0f, t - fe), t1 = Math.min(h, t + fe);
        dst[at] = s1 > s0 ? (own(part, kind, s1, t, w, h) - own(part, kind, s0, t, w, h)) / (s1 - s0) : 0f;
        dst[at + 1] = t1 > t0 ? (own(part, kind, s, t1, w, h) - own(part, kind, s, t0, w, h)) / (t1 - t0) : 0f;
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    static boolean relief(int part, int kind) {
        return profile(SuitStyle.S2025).relief(part, kind);
    }

    /*──────────────── face grids ───────────────*/

    /** one contiguous piece of a face with its sample nodes */
    static final class Block {
        final float t0, t1;
        final float[] s, t;
        final boolean[] warp;
        final float[] sx, tx; // pixel-density sample nodes

        /**
         * s must be sorted and non-empty, because its first and last entries give the extent.
         * Example: s = {0, 2.5, 4} gives sx = {0, 1, 2, 2.5, 3, 4}.
         */
        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1f));
            this.tx = merge(t0, t1, t, range(0, 12, 1f));
        }
    }

    private static Block block(float t0, float t1, float[] s, float[] t) {
        // t is merged with t0 and t1, so every block's rows include both of its edges.
        return new Block(t0, t1, s, merge(t0, t1, new float[][]{t}), null);
    }

    private static float[] range(float a, float b, float step) {
        int n = Math.round((b - a) / step);
        float[] out = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            // Computed as a fraction of the span, so both ends are exact. range(0, 8, 1) yields
            // the 9 values 0..8.
            out[i] = a + (b - a) * i / n;
        }
        return out;
    }

    private static float[] of(float... v) {
        return v;
    }

    /**
     * The result is sorted, starts at lo and ends at hi. Values within 1e-3 of either end, or of
     * the previous kept value, are dropped.
     */
    private static float[] merge(float lo, float hi, float[]... sets) {
        TreeSet<Float> all = new TreeSet<>();
        all.add(lo);
        all.add(hi);
        for (float[] m : sets) {
            for (float v : m) {
                if (v > lo + 1e-3f && v < hi - 1e-3f) {
                    all.add(v);
                }
            }
        }
        float[] out = new float[all.size()];
        int n = 0;
        float last = -Float.MAX_VALUE;
        for (float v : all) {
            if (v - last > 1e-3f) {
                out[n++] = v;
                last = v;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** members of {@code other} strictly inside {@code mine}'s extent and not
     *  already near one of {@code mine}'s nodes */
    private static float[] extras(float[] mine, float[] other) {
        // Takes the extent of mine from its first and last entries, so mine must be sorted.
        // Example: mine {0, 2, 4} and other {1, 2.0005, 3} give {1, 3}, in other's order.
        float lo = mine[0], hi = mine[mine.length - 1];
        float[] out = new float[other.length];
        int n = 0;
        for (float v : other) {
            if (v <= lo + 1e-3f || v >= hi - 1e-3f) {
                continue;
            }
            boolean dup = false;
            for (float m : mine) {
                if (Math.abs(m - v) <= 1e-3f) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                out[n++] = v;
            }
        }
        return Arrays.copyOf(out, n);
    }

    /** Sampled heights and normals for one face, plus the cross rows against
     *  neighbouring blocks (cached per style). */
    static final class FaceGrid {

        final Block[] blocks;
        final float[][] heights;      // [block][sample*9] height + quadrant gradients
        final float[][] heightsPx;    // same at pixel-density nodes
        final float[][] nrm;          // [block][sample*12] unit normals, 4 quadrants
        final float fuS, fvS;         // projected-gradient → shading-normal factors
        final boolean[][] cover;      // [block][t*sn+s] cap-covered samples (lid only)
        final float[][] upS, downS;   // extra s nodes from the neighbouring blocks
        final float[][] upSx, downSx; // pixel-density node pools
        final float[][] upC, downC;   // samples of the extra nodes at my t0 / t1
        final float[][] upCx, downCx; // pixel-density cross rows
        private final float[][][][][] cross; // by style × side × density

        FaceGrid(Profile p, Block[] blocks, int part, int kind, float w, float h) {
            this.blocks = blocks;
            this.owner = p;
            this.part = part;
            this.kind = kind;
            this.w = w;
            this.h = h;
            int n = blocks.length;
            heights = new float[n][];
            heightsPx = new float[n][];
            nrm = new float[n][];
            cover = new boolean[n][];
            upS = new float[n][];
            downS = new float[n][];
            upSx = new float[n][];
            downSx = new float[n][];
            upC = new float[n][];
            downC = new float[n][];
            upCx = new float[n][];
            downCx = new float[n][];
            this.cross = new float[SuitStyle.VALUES.length][2][2][][];
            // With w = 8 the factor is 8 / 8.64, about 0.926. It is below 1 for any positive size
            // and tends to 1 on large faces, which softens slopes most on small faces.
            float fuS = w / (w + 0.64f), fvS = h / (h + 0.64f);
            this.fuS = fuS;
            this.fvS = fvS;
            boolean left = part == 4;
            for (int bi = 0; bi < n; bi++) {
                Block b = blocks[bi];
                heights[bi] = cache(p, part, kind, w, h, b.s, b.t, b.warp, left);
                // shading normals from the cached quadrant gradients
                nrm[bi] = normals(heights[bi], fuS, fvS);
                // lid samples lying inside the inset shield are covered by the cap
                if (part == 0 && kind == 3) {
                    boolean[] cv = new boolean[b.s.length * b.t.length];
                    for (int j = 0; j < b.t.length; j++) {
                        for (int i = 0; i < b.s.length; i++) {
                            cv[j * b.s.length + i] =
                                    convexDistance(p.topEdges, b.s[i], b.t[j]) < -0.02f;
                        }
                    }
                    cover[bi] = cv;
                }
                // Pixel-density rows ignore the warp and are never cuff-shifted.
                heightsPx[bi] = cache(p, part, kind, w, h, b.sx, b.tx, null, left);
                // The first block has no up neighbour and the last has no down neighbour; both get
                // empty node and row arrays.
                upS[bi] = bi == 0 ? new float[0] : extras(b.s, blocks[bi - 1].s);
                downS[bi] = bi == n - 1 ? new float[0] : extras(b.s, blocks[bi + 1].s);
                upSx[bi] = bi == 0 ? new float[0] : extras(b.sx, blocks[bi - 1].sx);
                downSx[bi] = bi == n - 1 ? new float[0] : extras(b.sx, blocks[bi + 1].sx);
                upC[bi] = row(p, part, kind, w, h, upS[bi], b.t0);
                downC[bi] = row(p, part, kind, w, h, downS[bi], b.t1);
                upCx[bi] = row(p, part, kind, w, h, upSx[bi], b.t0);
                downCx[bi] = row(p, part, kind, w, h, downSx[bi], b.t1);
            }
        }

        private final Profile owner;
        private final int part;
        private final int kind;
        private final float w;
        private final float h;

        private static float[] cache(Profile p, int part, int kind, float w, float h,
                                     float[] ls, float[] lt, boolean[] warp, boolean left) {
            int ns = ls.length;
            float[] hs = new float[ns * lt.length * 9];
            for (int j = 0; j < lt.length; j++) {
                for (int i = 0; i < ns; i++) {
                    float s = ls[i];
                    // warped rows follow the cuff shift (mirrored on the left part)
                    float t = warp != null && warp[j]
                            ? lt[j] + cuffShift(left ? w - s : s, lt[j]) : lt[j];
                    // Layout per sample: the height, then four (ds, dt) quadrant pairs, stored row
                    // by row at (j*ns + i)*9.
                    int at = (j * ns + i) * 9;
                    hs[at] = p.own(part, kind, s, t, w, h);
                    p.quadrants(part, kind, s, t, w, h, hs, at + 1);
                }
            }
            return hs;
        }

        /** unit shading normals per quadrant from the cached height gradients,
         *  scaled by the two projection factors */
        private static float[] normals(float[] cache, float fu, float fv) {
            int nv = cache.length / 9;
            float[] out = new float[nv * 12];
            for (int v = 0; v < nv; v++) {
                for (int q = 0; q < 4; q++) {
                    float dnx = -cache[v * 9 + 1 + 2 * q] * fu;
                    float dny = -cache[v * 9 + 2 + 2 * q] * fv;
                    float il = 1f / (float) Math.sqrt(dnx * dnx + dny * dny + 1f);
                    out[v * 12 + q * 3] = dnx * il;
                    out[v * 12 + q * 3 + 1] = dny * il;
                    out[v * 12 + q * 3 + 2] = il;
                }
            }
            return out;
        }

        /**
         * Returns the shared `pair` field, so the next call on this grid overwrites both entries.
         * Callers must read both arrays before calling again. Entry 0 holds the extra s nodes and
         * entry 1 holds their 9-float samples along my edge row.
         */
        float[][] cross(Profile other, boolean up, boolean pixel, int bi, int slimIndex) {
            float[][][] byPx = cross[other.style.ordinal()][up ? 0 : 1];
            float[][] slot = byPx[pixel ? 1 : 0];
            if (slot == null) {
                slot = new float[blocks.length * 2][];
                byPx[pixel ? 1 : 0] = slot;
            }
            // Filled lazily, once per style, side, density and block. The slot array has two
            // entries per block: nodes at bi*2 and heights at bi*2+1.
            if (slot[bi * 2] == null) {
                Block mine = blocks[bi];
                float row = up ? mine.t0 : mine.t1;
                float[] ex = new float[0];
                // Only the first block of the other grid whose facing edge (t1 going up, t0 going
                // down) lies within 1e-3 of my row is used. If none matches, the cached nodes and
                // row stay empty.
                for (Block ob : other.grids[slimIndex][part][kind].blocks) {
                    if (Math.abs((up ? ob.t1 : ob.t0) - row) <= 1e-3f) {
                        ex = extras(pixel ? mine.sx : mine.s,
                                pixel ? ob.sx : ob.s);
                        break;
                    }
                }
                // Heights come from this grid's own profile (`owner`), even when the nodes were
                // taken from another style's blocks.
                slot[bi * 2 + 1] = row(owner, part, kind, w, h, ex, row);
                slot[bi * 2] = ex;
            }
            // reuse one scratch pair per grid
            pair[0] = slot[bi * 2];
            pair[1] = slot[bi * 2 + 1];
            return pair;
        }

        private final float[][] pair = new float[2][];

        private static float[] row(Profile p, int part, int kind, float w, float h, float[] ls, float t) {
            float[] hs = new float[ls.length * 9];
            for (int i = 0; i < ls.length; i++) {
                hs[i * 9] = p.own(part, kind, ls[i], t, w, h);
                p.quadrants(part, kind, ls[i], t, w, h, hs, i * 9 + 1);
            }
            return hs;
        }
    }

    /*──────────────── profile + builds ───────────────*/

    abstract static class Profile {
        final SuitStyle style;
        final float[][] shield;        // texture polygon
        final float[][] shieldTop;     // polygon inset by the bevel — the cap field's shape
        final float[][] wallTopUv;     // wall top card
        final float[][] wallBaseUv;    // wall base card
        final float[][] topEdges;      // edges of shieldTop
        final float cx, cy;            // pole
        final float height;
        final float cs0, cs1, ct0, ct1; // lid cover region
        final int n;
        final float tbx0, tbx1, tby0, tby1; // bounding box of shieldTop

        Profile(SuitStyle s, float[][] base, float cx, float cy, float height,
                float bevel2D, float cardTop, float cardBase, float[] cover, boolean flat) {
            this.style = s;
            this.shield = base;
            this.n = base.length;
            // three inset domains: lid bevel and the two wall cards
            this.shieldTop = inset(base, bevel2D);
            this.wallTopUv = inset(base, cardTop);
            this.wallBaseUv = inset(base, cardBase);
            this.topEdges = edges(shieldTop);
            // If shieldTop is empty, the box stays at MAX_VALUE and -MAX_VALUE.
            float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE;
            float y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
            for (float[] p : shieldTop) {
                x0 = Math.min(x0, p[0]);
                x1 = Math.max(x1, p[0]);
                y0 = Math.min(y0, p[1]);
                y1 = Math.max(y1, p[1]);
            }
            this.tbx0 = x0;
            this.tbx1 = x1;
            this.tby0 = y0;
            this.tby1 = y1;
            this.cx = cx;
            this.cy = cy;
            this.height = height;
            // cover must hold at least four values, in the order s0, s1, t0, t1.
            this.cs0 = cover[0];
            this.cs1 = cover[1];
            this.ct0 = cover[2];
            this.ct1 = cover[3];
            float[][] oe = edges(base);
            wallFlat = new boolean[n];
            for (int e = 0; e < n; e++) {
                // only the upper walls (edge normal pointing up) are flattened
                wallFlat[e] = flat && oe[e][1] < -0.001f;
            }
            this.wallFlatRgb = 14926458;
            // hold-out lattice: 5×5 per edge, plus 5 samples per edge on both wall cards
            int lat = n * 5 * 5;
            this.plS = new float[lat];
            this.plT = new float[lat];
            this.plH = new float[lat];
            this.plHS = new float[lat];
            this.plHT = new float[lat];
            this.plU = new float[lat];
            this.plV = new float[lat];
            int wl = n * 5;
            this.wbS = new float[wl];
            this.wbT = new float[wl];
            this.wbH = new float[wl];
            this.wbU = new float[wl];
            this.wbV = new float[wl];
            this.wtU = new float[wl];
            this.wtV = new float[wl];
        }

        final float[] plS, plT, plH, plHS, plHT, plU, plV; // [edge*25 + i*5 + j]
        final float[] wbS, wbT, wbH, wbU, wbV, wtU, wtV;   // [edge*5 + k]: base samples, base and top card uv
        final int wallFlatRgb;
        final boolean[] wallFlat;
        float[][][] glow;
        float[] glowPlate;
        boolean plate = true;
        final FaceGrid[][][] grids = new FaceGrid[2][5][6];

        /*── profile surface ──*/

        abstract float band(int part, float t);

        abstract float cap(int part, int kind);

        abstract float local(int part, int kind, float s, float t, float w, float h);

        abstract Block[][][] grid(boolean slim);

        float ring(int part, int kind, float t) {
            // limb faces of kind 7 carry no ring below t = 6.25
            if ((part == 3 || part == 4) && t > 6.25f && limbKind(kind, part == 4) == 7) {
                return 0f;
            }
            return band(part, t);
        }

        final float own(int part, int kind, float s, float t, float w, float h) {
            // Kinds 0 and 1 use a constant cap height; every other kind uses the t-dependent ring.
            if (kind == 0 || kind == 1) {
                return cap(part, kind) + local(part, kind, s, t, w, h);
            }
            return ring(part, kind, t) + local(part, kind, s, t, w, h);
        }

        /** central-difference gradient with 1/64-px taps, clamped to the face */
        final void gradient(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
            float fe = 1f / 64f;
            // Taps are clamped to [0, w] x [0, h]. At s = 0 this becomes a forward difference over
            // 1/64 alone, and a zero-width face gives slope 0.
            float s0 = Math.max(0f, s - fe), s1 = Math.min(w, s + fe);
            float t0 = Math.max(0f, t - fe), t1 = Math.min(h, t + fe);
            dst[at] = s1 > s0 ? (own(part, kind, s1, t, w, h) - own(part, kind, s0, t, w, h)) / (s1 - s0) : 0f;
            dst[at + 1] = t1 > t0 ? (own(part, kind, s, t1, w, h) - own(part, kind, s, t0, w, h)) / (t1 - t0) : 0f;
        }

        /** one-sided gradients for the four quadrants around (s, t), packed
         *  (ds, dt) ×4 */
        final void quadrants(int part, int kind, float s, float t, float w, float h, float[] dst, int at) {
            float th = 0.0078125f; // 2^-7
            for (int q = 0; q < 4; q++) {
                float ss = q == 0 || q == 3 ? 1 : -1;
                float st = q < 2 ? 1 : -1;
                float sm = clamp(s + ss * th, 0f, w), tm = clamp(t + st * th, 0f, h);
                float s2 = clamp(s + 2 * ss * th, 0f, w), t2 = clamp(t + 2 * st * th, 0f, h);
                dst[at + 2 * q] = s2 != s ? (own(part, kind, s2, tm, w, h) - own(part, kind, s, tm, w, h)) / (s2 - s) : 0f;
                dst[at + 2 * q + 1] = t2 != t ? (own(part, kind, sm, t2, w, h) - own(part, kind, sm, t, w, h)) / (t2 - t) : 0f;
            }
        }

        /** does this face carry any relief at all? */
        boolean relief(int part, int kind) {
            if (kind != 0 && kind != 1) {
                return true;
            }
            // A cap counts as relief when the band at its own edge (t 0 for kind 0, t 12 for kind
            // 1) is non-zero, when its cap height is non-zero, or always for kind 0 on parts 1 and
            // 2. All other kinds always count.
            boolean neighbours = band(part, kind == 0 ? 0 : 12) != 0f;
            return neighbours || cap(part, kind) != 0f || (part == 1 || part == 2) && kind == 0;
        }

        /*── the bakes ──*/

        /** Build the face grids for both model widths and the hold-out lattice. */
        final void build() {
            for (int si = 0; si < 2; si++) {
                boolean slim = si == 1;
                Block[][][] b = grid(slim);
                // Each face row holds part in f[0], kind in f[1], width in f[4] and height in
                // f[5]. Index 0 is wide and 1 is slim, and part and kind must fit the 5 x 6 grid
                // table.
                for (float[] f : slim ? SuitRelief26.SLIM : SuitRelief26.WIDE) {
                    int part = (int) f[0], kind = (int) f[1];
                    grids[si][part][kind] = new FaceGrid(this, b[part][kind], part, kind, f[4], f[5]);
                }
            }
            lattice();
        }

        private void lattice() {
            float[] g = new float[2];
            int n = this.n;
            for (int e = 0; e < n; e++) {
                float[] pa = shieldTop[e], pb = shieldTop[(e + 1) % n];
                float[] oa = shield[e], ob = shield[(e + 1) % n];
                // 15 points, barycentric (i, j): position (i/4)A + (j/4)B + pole; uv offset by 20
                for (int i = 0; i <= 4; i++) {
                    for (int j = 0; i + j <= 4; j++) {
                        float wa = i / 4f, wb = j / 4f, pe = 1 - wa - wb;
                        int at = e * 25 + i * 5 + j;
                        float s = cx * pe + pa[0] * wa + pb[0] * wb;
                        float t = cy * pe + pa[1] * wa + pb[1] * wb;
                        plS[at] = s;
                        plT[at] = t;
                        // Heights are taken on the lid face (0, 3) with its 8 x 12 size.
                        plH[at] = own(0, 3, s, t, 8, 12);
                        gradient(0, 3, s, t, 8, 12, g, 0);
                        plHS[at] = g[0];
                        plHT[at] = g[1];
                        // Positions use the inset corners but uv uses the raw shield corners, so
                        // the lattice samples the trimmed lid while texturing the full polygon.
                        plU[at] = 20 + cx * pe + oa[0] * wa + ob[0] * wb;
                        plV[at] = 20 + cy * pe + oa[1] * wa + ob[1] * wb;
                    }
                }
                // wall samples along the raw edge, with uv on both wall cards
                float[] ta = wallTopUv[e], tb = wallTopUv[(e + 1) % n];
                float[] ba = wallBaseUv[e], bb = wallBaseUv[(e + 1) % n];
                // Along each edge, k = 4 lands on the same position as k = 0 of the next edge.
                for (int k = 0; k <= 4; k++) {
                    float f = k / 4f;
                    int at = e * 5 + k;
                    wbS[at] = oa[0] + (ob[0] - oa[0]) * f;
                    wbT[at] = oa[1] + (ob[1] - oa[1]) * f;
                    wbH[at] = own(0, 3, wbS[at], wbT[at], 8, 12);
                    wbU[at] = 20 + ba[0] + (bb[0] - ba[0]) * f;
                    wbV[at] = 20 + ba[1] + (bb[1] - ba[1]) * f;
                    wtU[at] = 20 + ta[0] + (tb[0] - ta[0]) * f;
                    wtV[at] = 20 + ta[1] + (tb[1] - ta[1]) * f;
                }
            }
        }
    }

}
