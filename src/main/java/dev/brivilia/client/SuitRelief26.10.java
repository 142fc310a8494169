package dev.brivilia.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

public final class SuitRelief26 {

    /**
     * Vertex consumer that captures the suit's quads and re-emits them as
     * relief geometry: stitched cells, sleeve caps and the emblem plate.
     */
    public static final class Capture implements VertexConsumer {

        Profile prof;
        // Corners of the quad being captured.
        private final float[] qx = new float[4], qy = new float[4], qz = new float[4];
        float x, y, z, nx, ny, nz;
        int b = 255, a = 255;
        /** Emission counters. */
        int capQuads, innerBlends;
        /** Number of stitch triangles emitted. */
        int stitchTris;

        private boolean glowPlateOn;
        private float[] glowPlateRects;
        private boolean glowFace;
        private float[] glowRects;

        // Sample s-coordinates of the current row.
        private final float[] gs = new float[64];

        // Grid vertex positions.
        private final float[] px = new float[4096],
            py = new float[4096],
            pz = new float[4096];
        // Grid vertex texel coordinates (s, t).
        private final float[] ps = new float[4096],
            pt = new float[4096];
        // Per-vertex slope pairs (hs, ht), one pair per corner, eight floats per vertex.
        private final float[] vg = new float[32768];
        // Per-vertex base index into nrmCache, or -1 to use the slope pairs.
        private final int[] pn = new int[4096];
        // Cached corner normals in the quad's (u, v, n) basis, three floats per corner.
        private float[] nrmCache;

        // Extra stitch vertices: texel coordinates, positions and normals.
        private final float[] xs = new float[32 * 4], xt = new float[32 * 4];
        private final float[] xx = new float[32 * 4], xy = new float[32 * 4], xz = new float[32 * 4];
        private final float[] xnx = new float[32 * 4], xny = new float[32 * 4], xnz = new float[32 * 4];

        // Top and bottom stitch chain scratch.
        private final int[] chT = new int[66], chB = new int[66];
        private final int[] pc = new int[4]; // corner handles of the current cell

        // Captured front quads: corners, bounds, rect, normal, basis and scales.
        private final float[][] front = new float[48][34];
        /**
         * Only the first frontCount records of front are searched, and front holds at most 48.
         */
        private int frontCount, frontColor;
        // Four corner normals of the current cell.
        private final float[] cn = new float[12];

        /** The quad currently under construction. */
        private static final class Geometry {
            int part, kind;
            boolean side, flat, skipShield;
            boolean capEnd;
            float blendW;
            boolean parallel, useN;
            float eux, euy, euz, evx, evy, evz;
            float notch;

            float w, h, u0, v0;
            float u0px, v0px, au, av, bu, bv, det, invDet;

            float nx, ny, nz, uhx, uhy, uhz, vhx, vhy, vhz, esx, esy, esz, etx, ety, etz, k, fu, fv;
        }

        private final Geometry geometry = new Geometry();
        private float esx, esy, esz, etx, ety, etz;

        /**
         * Stitches one cell: the top chain runs from corner 0 through the
         * extra vertices [topStart, topEnd) to corner 1, the bottom chain from
         * corner 3 through [bottomStart, bottomEnd) to corner 2. Triangles
         * advance along whichever chain has the smaller next s.
         */
        private void stitchCell(
            int c0,
            int c1,
            int c2,
            int c3,
            int topStart,
            int topEnd,
            int bottomStart,
            int bottomEnd,
            boolean flip,
            int color,
            int overlay,
            int light
        ) {
            // Corner normals and pc must be filled before the chains are walked, because handleS,
            // handleT and handle read them for handles 0-3.
            cornerNormal(c0, 0, 0);
            cornerNormal(c1, 1, 3);
            cornerNormal(c2, 2, 6);
            cornerNormal(c3, 3, 9);
            pc[0] = c0;
            pc[1] = c1;
            pc[2] = c2;
            pc[3] = c3;
            int nT = 0;
            // chT and chB hold 66 entries, so each chain takes at most 64 extra vertices between
            // its two corners.
            chT[nT++] = 0; // handles 0-3 are corners, 4 + e are extra vertices
            for (int e = topStart; e < topEnd; e++) {
                chT[nT++] = 4 + e;
            }
            chT[nT++] = 1;
            int nB = 0;
            chB[nB++] = 3;
            for (int e = bottomStart; e < bottomEnd; e++) {
                chB[nB++] = 4 + e;
            }
            chB[nB++] = 2;
            int top = 0, bottom = 0;
            // Each pass advances exactly one chain, so a cell yields (nT - 1) + (nB - 1) triangles
            // before area culling. Two top extras and none below give 3 + 1 = 4. Ties on s advance
            // the top chain.
            while (top < nT - 1 || bottom < nB - 1) {
                boolean advanceTop;
                if (top == nT - 1) {
                    advanceTop = false;
                } else if (bottom == nB - 1) {
                    advanceTop = true;
                } else {
                    advanceTop = handleS(chT[top + 1]) <= handleS(chB[bottom + 1]);
                }
                if (advanceTop) {
                    triangle(chT[top], chT[top + 1], chB[bottom], flip, color, overlay, light);
                    top++;
                } else {
                    triangle(chT[top], chB[bottom + 1], chB[bottom], flip, color, overlay, light);
                    bottom++;
                }
            }
        }

        private float handleS(int hd) {
            // Handles 0-3 read the grid vertex stored in pc; higher handles read extra vertex hd -
            // 4.
            return hd < 4 ? ps[pc[hd]] : xs[hd - 4];
        }

        private float handleT(int hd) {
            return hd < 4 ? pt[pc[hd]] : xt[hd - 4];
        }

        /**
         * One triangle, emitted as a quad with its last vertex repeated.
         * Triangles with near-zero area in texel space are dropped.
         */
        private void triangle(int ha, int hb, int hc, boolean flip, int color, int overlay, int light) {
            float sa = handleS(ha), ta = handleT(ha);
            // Twice the signed texel-space area. Below 1e-7 in magnitude the handles are
            // collinear, so nothing is emitted and stitchTris is not counted.
            float area
                = (handleS(hb) - sa) * (handleT(hc) - ta) - (handleS(hc) - sa) * (handleT(hb) - ta);
            if (Math.abs(area) < 1.0e-7F) {
                return;
            }
            stitchTris++;
            handle(ha, color, overlay, light);
            // flip reverses the winding by swapping the second and third handles. The repeated
            // last vertex makes the triangle a degenerate quad.
            if (flip) {
                handle(hc, color, overlay, light);
                handle(hb, color, overlay, light);
                handle(hb, color, overlay, light);
            } else {
                handle(hb, color, overlay, light);
                handle(hc, color, overlay, light);
                handle(hc, color, overlay, light);
            }
        }

        private void handle(int hd, int color, int overlay, int light) {
            if (hd < 4) {
                float[] n = cn;
                corner(pc[hd], color, overlay, light, n[hd * 3], n[hd * 3 + 1], n[hd * 3 + 2]);
            } else {
                int e = hd - 4;
                Geometry geo = geometry;
                // Texel coordinates are scaled by 1/64 into UV. For example, u0 = 8 and s = 4 give
                // 12 / 64 = 0.1875.
                put(
                    xx[e],
                    xy[e],
                    xz[e],
                    color,
                    (geo.u0 + xs[e]) * 0.015625F,
                    (geo.v0 + xt[e]) * 0.015625F,
                    overlay,
                    light,
                    xnx[e],
                    xny[e],
                    xnz[e]
                );
            }
        }

        /**
         * The capture quad's orthogonal edge frame over u (right) and v (down)
         * at the bilinear coordinates (al, be); falls back to the quad's
         * fixed frame when the quad is parallel or the frame degenerates.
         */
        private void edgeFrame(float al, float be) {
            Geometry geo = geometry;
            if (geo.parallel) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            float ib = 1f - be, ia = 1f - al;
            float pax = ib * (qx[1] - qx[0]) + be * (qx[2] - qx[3]);
            float pay = ib * (qy[1] - qy[0]) + be * (qy[2] - qy[3]);
            float paz = ib * (qz[1] - qz[0]) + be * (qz[2] - qz[3]);
            float pbx = ia * (qx[3] - qx[0]) + al * (qx[2] - qx[1]);
            float pby = ia * (qy[3] - qy[0]) + al * (qy[2] - qy[1]);
            float pbz = ia * (qz[3] - qz[0]) + al * (qz[2] - qz[1]);
            float inv = geo.invDet;
            // Inverts the 2x2 map from (al, be) to texel (s, t) with invDet, turning the bilinear
            // edge derivatives pa and pb into world-space gradients along s and t.
            float sx = (pax * geo.bv - pbx * geo.av) * inv;
            float sy = (pay * geo.bv - pby * geo.av) * inv;
            float sz = (paz * geo.bv - pbz * geo.av) * inv;
            float tx = (pbx * geo.au - pax * geo.bu) * inv;
            float ty = (pby * geo.au - pay * geo.bu) * inv;
            float tz = (pbz * geo.au - paz * geo.bu) * inv;
            // Normalize both gradients, then make them mutually orthogonal.
            float ls = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            float lt = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Written as !(a > eps) so that a NaN length, such as one from a non-finite invDet,
            // also takes the fixed-frame fallback.
            if (!(ls > 1e-12F && lt > 1e-12F)) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            sx /= ls;
            sy /= ls;
            sz /= ls;
            tx /= lt;
            ty /= lt;
            tz /= lt;
            float c = sx * tx + sy * ty + sz * tz;
            float ex = sx - c * tx, ey = sy - c * ty, ez = sz - c * tz;
            float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            float fx = tx - c * sx, fy = ty - c * sy, fz = tz - c * sz;
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            // When the two gradients are nearly parallel, c nears ±1 and both remainders shrink
            // toward zero, so the fixed frame is used instead.
            if (!(el > 1e-9F && fl > 1e-9F)) {
                esx = geo.esx;
                esy = geo.esy;
                esz = geo.esz;
                etx = geo.etx;
                ety = geo.ety;
                etz = geo.etz;
                return;
            }
            esx = ex / el;
            esy = ey / el;
            esz = ez / el;
            etx = fx / fl;
            ety = fy / fl;
            etz = fz / fl;
        }

        /**
         * Normal of corner q of grid vertex p, written to cn at index at:
         * from the normal cache when the vertex has one, else from its
         * slope pair.
         */
        private void cornerNormal(int p, int q, int at) {
            int ni = pn[p];
            if (ni >= 0) {
                Geometry geo = geometry;
                float[] nr = nrmCache;
                int off = ni + q * 3;
                // Cached normals are in the quad's (uh, vh, n) basis. They are rotated into world
                // space here without renormalizing.
                float ca = nr[off];
                float cb = nr[off + 1];
                float cc = nr[off + 2];
                float nx = ca * geo.uhx + cb * geo.vhx + cc * geo.nx;
                float ny = ca * geo.uhy + cb * geo.vhy + cc * geo.ny;
                float nz = ca * geo.uhz + cb * geo.vhz + cc * geo.nz;
                if (geo.blendW > 0f) {
                    blend(nx, ny, nz, ps[p], pt[p], cn, at);
                } else {
                    cn[at] = nx;
                    cn[at + 1] = ny;
                    cn[at + 2] = nz;
                }
                return;
            }
            // Slope pairs are stored eight floats per vertex, with pair q at p * 8 + 2 * q.
            slopeNormal(vg[p * 8 + 2 * q], vg[p * 8 + 2 * q + 1], ps[p], pt[p], cn, at);
        }

        private void slopeNormal(float hsIn, float htIn, float s, float t, float[] dst, int at) {
            Geometry geo = geometry;
            float hs = hsIn * geo.fu;
            float ht = htIn * geo.fv;
            // Heightfield normal: n is tilted against the scaled slopes. With n = (0, 0, 1), uh =
            // (1, 0, 0), hs * fu = 0.5 and ht = 0 this gives (-0.5, 0, 1), which normalizes to
            // about (-0.447, 0, 0.894).
            float nx = geo.nx - hs * geo.uhx - ht * geo.vhx;
            float ny = geo.ny - hs * geo.uhy - ht * geo.vhy;
            float nz = geo.nz - hs * geo.uhz - ht * geo.vhz;
            float l = nx * nx + ny * ny + nz * nz;
            // A near-zero result falls back to the quad normal instead of dividing by zero.
            if (l > 1e-12F) {
                float il = 1f / (float) Math.sqrt(l);
                nx *= il;
                ny *= il;
                nz *= il;
            } else {
                nx = geo.nx;
                ny = geo.ny;
                nz = geo.nz;
            }
            if (geo.blendW > 0f) {
                blend(nx, ny, nz, s, t, dst, at);
            } else {
                dst[at] = nx;
                dst[at + 1] = ny;
                dst[at + 2] = nz;
            }
        }

        /** Inner-wrap blend: within blendW of either side edge the normal
         * tilts linearly toward the rect's ±es direction. */
        private void blend(float nx, float ny, float nz, float s, float t, float[] dst, int at) {
            Geometry geo = geometry;
            float bw = geo.blendW;
            float wt = 0f;
            float sign = 0f;
            // The weight falls linearly from 1 at the edge to 0 at blendW inside it. With blendW =
            // 2 and s = 0.5, wt = 0.75 toward -es. The left test runs first, so it wins when the
            // two bands overlap.
            if (s < bw) {
                wt = 1f - s / bw;
                sign = -1f;
            } else if (s > geo.w - bw) {
                wt = 1f - (geo.w - s) / bw;
                sign = 1f;
            }
            if (wt > 0f && geo.part == 0) {
                // Part 0: the wrap fades out between rows 10 and 10.5.
                wt *= clamp((10.5f - t) * 2f, 0f, 1f);
            }
            if (wt > 0f) {
                float bx = nx * (1f - wt) + sign * geo.esx * wt;
                float by = ny * (1f - wt) + sign * geo.esy * wt;
                float bz = nz * (1f - wt) + sign * geo.esz * wt;
                float bl = (float) Math.sqrt(bx * bx + by * by + bz * bz);
                // A blend that cancels to near-zero length keeps the unblended normal and is not
                // counted in innerBlends.
                if (bl > 1e-6F) {
                    nx = bx / bl;
                    ny = by / bl;
                    nz = bz / bl;
                    innerBlends++;
                }
            }
            dst[at] = nx;
            dst[at + 1] = ny;
            dst[at + 2] = nz;
        }

        /** Flat facet normal over four grid positions, oriented with the
         *  quad normal and written to all four corners. */
        private void facetNormal(int i0, int i1, int i2, int i3) {
            Geometry geo = geometry;
            // Crosses the two diagonals, i0 to i2 and i1 to i3, so a non-planar cell still gets
            // one normal.
            float ax = px[i2] - px[i0], ay = py[i2] - py[i0], az = pz[i2] - pz[i0];
            float bx = px[i3] - px[i1], by = py[i3] - py[i1], bz = pz[i3] - pz[i1];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l > 1e-12F) {
                nx /= l;
                ny /= l;
                nz /= l;
                // Flipped into the quad normal's hemisphere so the grid's vertex order cannot
                // invert the shading.
                if (nx * geo.nx + ny * geo.ny + nz * geo.nz < 0f) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
            } else {
                nx = geo.nx;
                ny = geo.ny;
                nz = geo.nz;
            }
            for (int c = 0; c < 12; c += 3) {
                cn[c] = nx;
                cn[c + 1] = ny;
                cn[c + 2] = nz;
            }
        }

        /** One grid vertex, with explicit normal. */
        private void corner(int p, int color, int overlay, int light, float nx, float ny, float nz) {
            Geometry geo = geometry;
            put(
                px[p],
                py[p],
                pz[p],
                color,
                (geo.u0 + ps[p]) * 0.015625F,
                (geo.v0 + pt[p]) * 0.015625F,
                overlay,
                light,
                nx,
                ny,
                nz
            );
        }

        /**
         * Emits the cap strip between grid row j and an inset ring at row 10
         * of the rect, one quad per pair of neighbouring samples.
         */
        private void sleeveCap(int j, int ns, int color, int overlay, int light) {
            Geometry geo = geometry;
            float k = geo.k, w = geo.w, in = 0.34F;
            // Every cap vertex shares this one v, so the whole strip samples a single texel row.
            float v = (geo.v0 + 9.92F) * 0.015625F;
            float lx = 0, ly = 0, lz = 0;
            for (int i = 0; i < ns; i++) {
                float s = gs[i];
                float du = geo.u0 + s - geo.u0px, dv = geo.v0 + 10f - geo.v0px;
                // Inverts the affine texel map at row 10 of the rect to get the bilinear (al, be)
                // for sample s.
                float al = (geo.bv * du - geo.bu * dv) * geo.invDet;
                float be = (-geo.av * du + geo.au * dv) * geo.invDet;
                float ia = 1f - al, ib = 1f - be;
                // side runs linearly from +in at s = 0 to -in at s = w, pulling both ends of the
                // ring inward. With w = 8 and s = 2, side = 0.34 - 0.17 = 0.17. The ring is also
                // pushed in along -n by in, and both offsets are scaled by k.
                float side = in - s * 2f * in / w;
                float x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2])
                    + (geo.esx * side - geo.nx * in) * k;
                float y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2])
                    + (geo.esy * side - geo.ny * in) * k;
                float z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2])
                    + (geo.esz * side - geo.nz * in) * k;
                // The first sample only seeds the previous ring point, so ns samples produce ns -
                // 1 quads.
                if (i > 0) {
                    // Grid positions are row-major, with ns samples per row.
                    int pa = j * ns + i - 1;
                    int pb = j * ns + i;
                    float ua = (geo.u0 + gs[i - 1]) * 0.015625F;
                    float ub = (geo.u0 + s) * 0.015625F;
                    put(
                        px[pa],
                        py[pa],
                        pz[pa],
                        color,
                        ua,
                        v,
                        overlay,
                        light,
                        geo.vhx,
                        geo.vhy,
                        geo.vhz
                    );
                    put(
                        px[pb],
                        py[pb],
                        pz[pb],
                        color,
                        ub,
                        v,
                        overlay,
                        light,
                        geo.vhx,
                        geo.vhy,
                        geo.vhz
                    );
                    put(x, y, z, color, ub, v, overlay, light, geo.vhx, geo.vhy, geo.vhz);
                    put(lx, ly, lz, color, ua, v, overlay, light, geo.vhx, geo.vhy, geo.vhz);
                    capQuads++;
                }
                lx = x;
                ly = y;
                lz = z;
            }
        }

        private static int find(float[][] list, int count, float s, float t) {
            for (int q = 0; q < count; q++) {
                float[] f = list[q];
                // Front records hold bounds s0, s1, t0, t1 at 12-15. The 0.001 margin lets points
                // on a shared edge match, and the first matching quad wins.
                if (s >= f[12] - 0.001F
                    && s <= f[13] + 0.001F
                    && t >= f[14] - 0.001F
                    && t <= f[15] + 0.001F) {
                    return q;
                }
            }
            return -1;
        }

        private static void point(float[] f, float s, float t, float h, float[] out) {
            float du = s - f[16], dv = t - f[17];
            float au = f[18], av = f[19];
            float bu = f[20], bv = f[21];
            float det = au * bv - av * bu;
            // Inverts the record's edge vectors at 18-21 to get bilinear (al, be) relative to the
            // origin at 16-17.
            float al = (bv * du - bu * dv) / det;
            float be = (-av * du + au * dv) / det;
            float ia = 1f - al, ib = 1f - be;
            // Corners sit at 0, 3, 6 and 9, in corner order 0 to 3. The point is lifted along the
            // record normal at 22-24 by h times the scale at 25.
            float dd = h * f[25];
            out[0] = ib * (ia * f[0] + al * f[3])
                + be * (ia * f[9] + al * f[6])
                + f[22] * dd;
            out[1] = ib * (ia * f[1] + al * f[4])
                + be * (ia * f[10] + al * f[7])
                + f[23] * dd;
            out[2] = ib * (ia * f[2] + al * f[5])
                + be * (ia * f[11] + al * f[8])
                + f[24] * dd;
        }

        private static void slopeNormal(float[] f, float hs, float ht, float[] out) {
            // Record basis: the u direction is at 26-28, the v direction at 29-31, and the slope
            // scales at 32-33.
            float su = hs * f[32], tv = ht * f[33];
            float nx = f[22] - su * f[26] - tv * f[29];
            float ny = f[23] - su * f[27] - tv * f[30];
            float nz = f[24] - su * f[28] - tv * f[31];
            float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // This version tests the length, not its square, against its threshold. A degenerate
            // result returns the record normal.
            if (l > 1e-6F) {
                out[0] = nx / l;
                out[1] = ny / l;
                out[2] = nz / l;
            } else {
                out[0] = f[22];
                out[1] = f[23];
                out[2] = f[24];
            }
        }

        /** Point on the front surface at (s, t), lifted by h0 + lift;
         *  false when no captured front quad covers (s, t). */
        private boolean surface(float s, float t, float h0, float lift, float[] dst) {
            int q = find(front, frontCount, s, t);
            if (q < 0) {
                return false;
            }
            // The lift is the sum h0 + lift, applied along the covering quad's normal.
            point(front[q], s, t, h0 + lift, dst);
            return true;
        }

        /**
         * Lays the emblem plate when the four corners and the centre of the
         * profile's emblem rect all lie on captured front quads. The plate
         * uses the glow-plate rects while it is emitted.
         */
        boolean emblem(int light, int overlay) {
            Profile pr = prof;
            if (frontCount == 0) {
                return false;
            }
            // The plate is laid only if all four rect corners and the centre land on captured
            // front quads. Any miss returns false without emitting.
            if (find(front, frontCount, pr.cs0, pr.ct0) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs1, pr.ct0) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs0, pr.ct1) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cs1, pr.ct1) < 0) {
                return false;
            }
            if (find(front, frontCount, pr.cx, pr.cy) < 0) {
                return false;
            }
            int color = frontColor;
            float[] prevGlow = glowRects;
            glowRects = glowPlateRects;
            glowFace = glowPlateOn;
            // The finally restores glowRects even if plate throws. glowFace is reset to false
            // rather than restored, so it is always false after this call.
            try {
                return plate(light, overlay, color, 4, pr.n);
            } finally {
                glowRects = prevGlow;
                glowFace = false;
            }
        }

    }

}
