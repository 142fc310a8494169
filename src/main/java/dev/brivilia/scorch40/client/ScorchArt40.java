package dev.brivilia.scorch40.client;

/**
 * Procedural single-channel art atlas for the scorch decals. Five pieces share one layout: a
 * ragged charred band, a grooved band, a charred disc, a hot disc and a smoke wisp. The atlas
 * is baked once on the CPU together with a box-filtered mip chain.
 */
final class ScorchArt40 {
    private ScorchArt40() {}

    static final int CHAR_TOP = 0;
    static final int GROOVE_TOP = 64;
    static final int BAND_PAD = 8;   // empty rows above and below the 48 drawn rows of a band
    static final int BAND_ROWS = 64;
    static final int DISC_TOP = 128;
    static final int DISC_SIZE = 128;
    static final int WISP_TOP = 256;
    static final int WISP_SIZE = 128;

    /** Bakes the atlas and its mip levels. Each level holds one 0..255 value per pixel; [0] is
     *  full size and every next level is a 2x2 box average of the previous one. */
    static int[][] build(int w, int h, int levels) {
        // Adjacent pieces are drawn only into their own rows and columns, so w must be at least
        // 256 and h at least 384. Pixels nothing draws stay 0.
        float[] pixels = new float[w * h];
        charBand(pixels, w);
        grooveBand(pixels, w);
        charDisc(pixels, w, 0, DISC_TOP);
        hotDisc(pixels, w, 128, DISC_TOP);
        wisp(pixels, w, 0, WISP_TOP);
        int[][] out = new int[levels][];
        float[] cur = pixels;
        int cw = w;
        int ch = h;
        // Each level halves with >> 1, so an odd width or height drops its last column or row. For
        // example, 256x384 with 4 levels gives 256x384, 128x192, 64x96 and 32x48.
        for (int l = 0; l < levels; l++) {
            int[] px = new int[cw * ch];
            for (int i = 0; i < px.length; i++) {
                // Scaled to 0..255, rounded, then clamped. For example, 0.5 becomes
                // Math.round(127.5) = 128.
                px[i] = Math.max(0, Math.min(255, Math.round(cur[i] * 255f)));
            }
            out[l] = px;
            if (l + 1 < levels) {
                int nw = cw >> 1;
                int nh = ch >> 1;
                float[] next = new float[nw * nh];
                for (int y = 0; y < nh; y++) {
                    for (int x = 0; x < nw; x++) {
                        // i0 is the top-left texel of the 2x2 block in the larger level that feeds
                        // next[y][x].
                        int i0 = (y * 2) * cw + x * 2;
                        next[y * nw + x] = (cur[i0] + cur[i0 + 1] + cur[i0 + cw] + cur[i0 + cw + 1]) * 0.25f;
                    }
                }
                cur = next;
                cw = nw;
                ch = nh;
            }
        }
        return out;
    }

    // ---- ragged-edged charred band ------------------------------------------------------------
    private static void charBand(float[] pixels, int w) {
        // Only rows BAND_PAD..BAND_PAD+47 are written. The pad rows stay 0, so the two bands are
        // separated by 16 empty rows.
        int rows = BAND_ROWS - 2 * BAND_PAD; // 48 drawn rows, 8 transparent margin each side
        for (int x = 0; x < w; x++) {
            float u = (float) x / w;
            // The two ragged edges: a low-frequency wiggle per side.
            float edgeL = 0.35f + 0.13f * fbm1(u, 7, 5);   // half-width for v < 0.5
            float edgeR = 0.35f + 0.13f * fbm1(u, 11, 5);  // half-width for v >= 0.5
            for (int r = 0; r < rows; r++) {
                float v = (r + 0.5f) / rows;
                float d = Math.abs(v - 0.5f) * 2f; // 0 centreline .. 1 edge
                float core = v < 0.5f ? edgeL : edgeR;
                // Ragged edge: the boundary crawls with noise, never a clean curve.
                float rag = noise2(x, r, 9, 4f, 8f) - 0.5f;
                float fine = noise2(x, r, 19, 2f, 2f) - 0.5f;
                float dr = d + 0.13f * rag + 0.06f * fine;
                // Solid core with a narrow soft fringe.
                float inCore = 1f - smooth(core - 0.06f, core + 0.04f, dr);
                // Mottling inside the core.
                float mott = 0.80f + 0.20f * noise2(x, r, 13, 16f, 6f);
                // Faint soot outside the core fading toward the edge, with sparse brighter
                // flecks just beyond the core.
                float soot = 0.20f * (1f - smooth(core, 0.85f, d))
                        * (0.62f + 0.38f * noise2(x, r, 21, 8f, 3f));
                float fleck = noise2(x, r, 31, 32f, 12f);
                if (fleck > 0.78f && d > core && d < core + 0.26f) {
                    soot = Math.max(soot, 0.45f * smooth(0.78f, 0.95f, fleck)
                            * (1f - smooth(core, core + 0.26f, d)));
                }
                // Linear blend from the soot tone (inCore 0) to the mottled core tone (inCore 1).
                float val = soot + (0.90f * mott - soot) * inCore;
                pixels[(BAND_PAD + r) * w + x] = clamp(val);
            }
        }
    }

    // ---- grooved band: a soft band with a noisy width and streaked interior -----------------
    private static void grooveBand(float[] pixels, int w) {
        int rows = BAND_ROWS - 2 * BAND_PAD;
        for (int x = 0; x < w; x++) {
            float u = (float) x / w;
            // Band half-width wanders along the run.
            float width = 0.38f + 0.10f * fbm1(u, 17, 4);
            for (int r = 0; r < rows; r++) {
                float v = (r + 0.5f) / rows;
                float d = Math.abs(v - 0.5f) * 2f;
                // Soft falloff whose edge contour is drifted by noise.
                float rag = noise2(x, r, 41, 4f, 8f) - 0.5f;
                // The falloff runs from width-0.26 to width+0.28. With width 0.38 that is d
                // 0.12..0.66 before the noise drift.
                float val = 1f - smooth(width - 0.26f, width + 0.28f, d + 0.12f * rag);
                // Streaky interior tone.
                float mott = 0.84f + 0.16f * noise2(x, r, 47, 2f, 10f);
                // Streaks apply only inside the band's half-width.
                float shade = d < width ? mott : 1f;
                pixels[(GROOVE_TOP + BAND_PAD + r) * w + x] = clamp(val * shade);
            }
        }
    }

    // ---- charred disc -------------------------------------------------------------------------
    private static void charDisc(float[] pixels, int w, int x0, int y0) {
        int n = DISC_SIZE;
        // For n = 128 the centre is c = 63.5 and rad = 61.5. r reaches 1 two pixels inside the
        // tile border.
        float c = (n - 1) * 0.5f;
        float rad = c - 2f;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float dx = (x - c) / rad;
                float dy = (y - c) / rad;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                // atan2 gives -pi..pi, which maps to 0..1. fbm1 wraps at u = 1, so the boundary
                // has no seam at -pi/+pi.
                float ang = (float) (Math.atan2(dy, dx) / (2 * Math.PI) + 0.5); // 0..1
                // Ragged circular boundary: lobes out and bites in.
                float edge = 0.56f + 0.045f * fbm1(ang, 57, 5);
                float rag = noise2(x, y, 59, 4f, 4f) - 0.5f;
                float dr = r + 0.09f * rag;
                float inCore = 1f - smooth(edge - 0.08f, edge + 0.06f, dr);
                float mott = 0.80f + 0.20f * noise2(x, y, 61, 12f, 12f);
                // Faint soot just outside the edge, with radial streaks reaching further out.
                float soot = 0.30f * (1f - smooth(edge, 0.90f, r))
                        * (0.6f + 0.4f * noise2(x, y, 67, 5f, 5f));
                float ray = fbm1(ang, 71, 5);
                if (ray > 0.4f && r > edge && r < 0.85f) {
                    soot = Math.max(soot, 0.34f * smooth(0.4f, 0.85f, ray) * (1f - smooth(edge, 0.85f, r)));
                }
                // Anything at r >= 1 is forced to 0, which leaves a blank border of at least 2 px
                // around the disc.
                float val = (r >= 1f) ? 0f : soot + (0.96f * mott - soot) * inCore;
                pixels[(y0 + y) * w + x0 + x] = clamp(val);
            }
        }
    }

    // ---- hot disc -----------------------------------------------------------------------------
    private static void hotDisc(float[] pixels, int w, int x0, int y0) {
        int n = DISC_SIZE;
        float c = (n - 1) * 0.5f;
        float rad = c - 2f;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float dx = (x - c) / rad;
                float dy = (y - c) / rad;
                float r = (float) Math.sqrt(dx * dx + dy * dy);
                float ang = (float) (Math.atan2(dy, dx) / (2 * Math.PI) + 0.5);
                float edge = 0.60f + 0.10f * fbm1(ang, 79, 4);
                float rag = noise2(x, y, 83, 6f, 6f) - 0.5f;
                // A wide soft disc with a ragged edge and a swirled interior.
                float val = 1f - smooth(edge - 0.32f, edge + 0.28f, r + 0.10f * rag);
                float swirl = 0.85f + 0.15f * noise2(x, y, 89, 10f, 10f);
                pixels[(y0 + y) * w + x0 + x] = (r >= 1f) ? 0f : clamp(val * (r < edge ? swirl : 1f));
            }
        }
    }

    // ---- smoke wisp ---------------------------------------------------------------------------
    private static void wisp(float[] pixels, int w, int x0, int y0) {
        int n = WISP_SIZE;
        float c = (n - 1) * 0.5f;
        float rad = c - 2f;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                float dx = (x - c) / rad;
                float dy = (y - c) / rad;
                // The unequal weights on dx and dy stretch the wisp into an ellipse. r = 1 falls
                // nearer the centre along x than along y.
                float r = (float) Math.sqrt(dx * dx * 1.15f + dy * dy * 0.85f);
                float f = 0.6f * noise2(x, y, 97, 5f, 5f) + 0.4f * noise2(x, y, 101, 11f, 11f);
                float val = (1f - smooth(0.15f, 1f, r + 0.38f * (f - 0.5f))) * (0.55f + 0.45f * f);
                pixels[(y0 + y) * w + x0 + x] = (r >= 1f) ? 0f : clamp(val * 0.9f);
            }
        }
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    /** Hermite smoothstep, clamped to [0,1]. */
    static float smooth(float e0, float e1, float x) {
        // e1 must differ from e0. Every call here passes e1 > e0.
        float t = (x - e0) / (e1 - e0);
        t = t < 0f ? 0f : (t > 1f ? 1f : t);
        return t * t * (3f - 2f * t);
    }

    // ---- deterministic value noise (seeded integer hash, no tables) --------------------------
    private static float hash(int x, int y, int seed) {
        // Integer overflow wraps in Java. The multiplications are meant to scramble the bits, not
        // to give a numeric product.
        int h = x * 374761393 + y * 668265263 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Only 24 bits are kept because a float represents every 24-bit integer exactly. The
        // result is in [0, 1), at most 0.99999994.
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** 1D value noise wrapping over {@code cells} cells, so u==0 matches u==1. */
    private static float noise1(float u, int cells, int seed) {
        float x = u * cells;
        int i = (int) Math.floor(x);
        float f = x - i;
        // Cell indices wrap modulo cells. For example, with cells = 6 and u = 1, x = 6 gives i0 =
        // 0, the same lattice point as u = 0.
        int i0 = Math.floorMod(i, cells);
        int i1 = Math.floorMod(i + 1, cells);
        float t = f * f * (3f - 2f * f);
        return hash(i0, 0, seed) * (1f - t) + hash(i1, 0, seed) * t;
    }

    private static float fbm1(float u, int seed, int octaves) {
        float sum = 0f;
        float amp = 1f;
        float norm = 0f;
        int cells = 6;
        for (int o = 0; o < octaves; o++) {
            // Every octave doubles cells from 6 and stays a whole number, so every octave wraps at
            // u = 1. The seed step of 7 gives each octave its own lattice.
            sum += (noise1(u, cells, seed + o * 7) * 2f - 1f) * amp;
            norm += amp;
            amp *= 0.5f;
            cells *= 2;
        }
        // Dividing by the amplitude sum keeps the result in [-1,1]. For 5 octaves norm = 1.9375.
        return sum / norm;
    }

    /** 2D value noise that tiles horizontally: lattice period = 256 px / cell width. */
    private static float noise2(int px, int py, int seed, float sx, float sy) {
        float x = px / sx;
        float y = py / sy;
        // Only x wraps. The pattern repeats every 256 px when sx divides 256, for example sx = 4
        // gives period 64.
        int period = Math.max(1, Math.round(256f / sx));
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        float fx = x - ix;
        float fy = y - iy;
        int x0 = Math.floorMod(ix, period);
        int x1 = Math.floorMod(ix + 1, period);
        float tx = fx * fx * (3f - 2f * fx);
        float ty = fy * fy * (3f - 2f * fy);
        float v00 = hash(x0, iy, seed);
        float v10 = hash(x1, iy, seed);
        float v01 = hash(x0, iy + 1, seed);
        float v11 = hash(x1, iy + 1, seed);
        return (v00 * (1f - tx) + v10 * tx) * (1f - ty) + (v01 * (1f - tx) + v11 * tx) * ty;
    }
}
