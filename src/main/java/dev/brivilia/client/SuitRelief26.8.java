package dev.brivilia.client;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Everything here is per quad; each quad's geometry overwrites the previous one's, so an instance
 * is not reentrant.
 */
public final class SuitRelief26 {

    static final class Block {
        final float t0;
        final float t1;
        final float[] s;
        final float[] t;
        final boolean[] warp;
        final float[] sx;
        final float[] tx;

        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // s must be non-empty, because its first and last entries bound sx.
            this.sx = merge(s[0], s[s.length - 1], s, range(0, 8, 1));
            this.tx = merge(t0, t1, t, range(0, 12, 1));
        }
    }

    public static final class Capture implements VertexConsumer {
        boolean slim;
        boolean shield;
        boolean relief = true;

        /**
         * The value 0b111 is the full model, and any other value puts process into piece mode,
         * where quads it cannot place are dropped instead of passed through.
         */
        int piece = 0b111;
        Profile prof;

        float poseK;

        final float[] notchW = new float[5];
        boolean mirrored;

        private float f00;
        private float f01;
        private float f02;
        private float f10;
        private float f11;
        private float f12;
        private float f20;
        private float f21;
        private float f22;

        private final float[] qx = new float[4];
        private final float[] qy = new float[4];
        private final float[] qz = new float[4];

        private final float[] qu = new float[4];
        private final float[] qv = new float[4];
        private final float[] qnx = new float[4];
        private final float[] qny = new float[4];
        private final float[] qnz = new float[4];

        private final int[] qc = new int[4];
        float nx;
        float ny;
        float nz;

        int output;
        int chest;
        int arms;
        int collar;
        int legs;
        int unknown;
        int dropped;

        boolean glowOn;
        private boolean glowFace;

        /**
         * Holds at most 48 records of 34 floats each; the layout is set by store.
         */
        private final float[][] front = new float[48][34];
        private int frontCount;
        private int frontColor;

        private void process() {
            float umin = Float.POSITIVE_INFINITY;
            float umax = Float.NEGATIVE_INFINITY;
            float vmin = Float.POSITIVE_INFINITY;
            float vmax = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                umin = Math.min(umin, qu[i] * 64.0F);
                umax = Math.max(umax, qu[i] * 64.0F);
                vmin = Math.min(vmin, qv[i] * 64.0F);
                vmax = Math.max(vmax, qv[i] * 64.0F);
            }

            float[] f = face(umin, umax, vmin, vmax);
            // A quad that face cannot place is passed through unchanged in full mode but dropped
            // in piece mode.
            boolean pieceMode = (piece != 0b111);
            if (f == null) {
                unknown++;
                if (pieceMode) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            int part = (int) f[0];
            int kind = (int) f[1];
            this.glowFace = glowOn;

            // A quad with almost no texture extent in u or v gets no relief. In piece mode it is
            // kept only if owned accepts its rows, which are measured from the face origin f[3].
            if (umax - umin < 0.001F || vmax - vmin < 0.001F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }

            boolean side = kind != 0 && kind != 1;

            // Cap faces (kind 0 or 1) that capWanted rejects are dropped even in full mode.
            if (!side && !capWanted(part, kind)) {
                dropped++;
                return;
            }

            Profile pr = prof;
            // With relief off, cap faces pass through, but side faces continue and are built flat.
            if (!pr.relief(part, kind) || (!relief && !side)) {
                passThrough();
                return;
            }

            // Texture-space edge vectors of the quad, in skin pixels.
            float au = (qu[1] - qu[0]) * 64.0F;
            float av = (qv[1] - qv[0]) * 64.0F;
            float bu = (qu[3] - qu[0]) * 64.0F;
            float bv = (qv[3] - qv[0]) * 64.0F;
            float det = au * bv - av * bu;
            // A texture mapping with a near-zero determinant cannot be inverted to recover
            // per-pixel steps.
            if (Math.abs(det) < 1e-6F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            float ax = qx[1] - qx[0];
            float ay = qy[1] - qy[0];
            float az = qz[1] - qz[0];
            float bx = qx[3] - qx[0];
            float by = qy[3] - qy[0];
            float bz = qz[3] - qz[0];
            // Model-space change of position per texture pixel along u and v.
            float eux = (ax * bv - bx * av) / det;
            float euy = (ay * bv - by * av) / det;
            float euz = (az * bv - bz * av) / det;
            float evx = (-ax * bu + bx * au) / det;
            float evy = (-ay * bu + by * au) / det;
            float evz = (-az * bu + bz * au) / det;
            float lu = (float) Math.sqrt(eux * eux + euy * euy + euz * euz);
            float lv = (float) Math.sqrt(evx * evx + evy * evy + evz * evz);
            float nx = euy * evz - euz * evy;
            float ny = euz * evx - eux * evz;
            float nz = eux * evy - euy * evx;
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (lu <= 1e-9F || lv <= 1e-9F || !Float.isFinite(lu + lv) || nl <= 1e-12F) {
                if (pieceMode && !owned(part, kind, vmin - f[3], vmax - f[3])) {
                    dropped++;
                } else {
                    passThrough();
                }
                return;
            }
            nx /= nl;
            ny /= nl;
            nz /= nl;
            float rx = qnx[0];
            float ry = qny[0];
            float rz = qnz[0];
            // A mirrored pose multiplies the reference normal by the transpose of the f matrix
            // before the sign test.
            if (mirrored) {
                float tx = f00 * rx + f10 * ry + f20 * rz;
                float ty = f01 * rx + f11 * ry + f21 * rz;
                float tz = f02 * rx + f12 * ry + f22 * rz;
                rx = tx;
                ry = ty;
                rz = tz;
            }
            // The cross product's sign depends on the winding, so it is flipped to agree with
            // corner 0's vertex normal.
            if (nx * rx + ny * ry + nz * rz < 0F) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }

            float u0 = f[2];
            float v0 = f[3];
            float w = f[4];
            float h = f[5];
            float sLo = umin - u0;
            float sHi = umax - u0;
            float tLo = vmin - v0;
            float tHi = vmax - v0;
            if (side) {
                // Side faces are clipped to the part's row band; anything left thinner than 0.001
                // is dropped.
                tLo = Math.max(tLo, rowsFrom(part));
                tHi = Math.min(tHi, rowsTo(part));
                if (tHi - tLo < 0.001F) {
                    dropped++;
                    return;
                }
            }

            Geometry geo = geometry;
            geo.part = part;
            geo.kind = kind;
            geo.side = side;
            geo.flat = !relief;
            geo.w = w;
            geo.h = h;
            geo.u0 = u0;
            geo.v0 = v0;
            geo.u0px = qu[0] * 64.0F;
            geo.v0px = qv[0] * 64.0F;
            geo.au = au;
            geo.av = av;
            geo.bu = bu;
            geo.bv = bv;
            geo.det = det;
            geo.invDet = 1.0F / det;
            geo.nx = nx;
            geo.ny = ny;
            geo.nz = nz;
            geo.uhx = eux / lu;
            geo.uhy = euy / lu;
            geo.uhz = euz / lu;
            geo.vhx = evx / lv;
            geo.vhy = evy / lv;
            geo.vhz = evz / lv;
            // These are Gram-Schmidt steps: es is the u direction with its v component removed,
            // and et is the v direction with its u component removed.
            float uv = geo.uhx * geo.vhx + geo.uhy * geo.vhy + geo.uhz * geo.vhz;
            float ex = geo.uhx - uv * geo.vhx;
            float ey = geo.uhy - uv * geo.vhy;
            float ez = geo.uhz - uv * geo.vhz;
            float el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            geo.esx = ex / el;
            geo.esy = ey / el;
            geo.esz = ez / el;
            ex = geo.vhx - uv * geo.uhx;
            ey = geo.vhy - uv * geo.uhy;
            ez = geo.vhz - uv * geo.uhz;
            el = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            geo.etx = ex / el;
            geo.ety = ey / el;
            geo.etz = ez / el;
            // With no pose value, k averages the pixel lengths, each shrunk by size/(size+0.64).
            // For lu=lv=0.0625 and w=h=8, that gives k≈0.0579 and fu=fv≈0.926.
            geo.k = poseK > 0F ? poseK : 0.5F * (lu * w / (w + 0.64F) + lv * h / (h + 0.64F));
            geo.fu = geo.k / lu;
            geo.fv = geo.k / lv;

            geo.notch = (side && !geo.flat) ? notchW[part] : 0F;
            geo.capEnd = side && !geo.flat
                    && (part == 1 || part == 2)
                    && piece != 0b111
                    && has(1);

            if (side && !geo.flat) {
                if (part == 0) {
                    // Only torso sides of kind 2 and 4 blend, with weight 0.8. Limbs blend fully
                    // only when limbKind yields 7.
                    geo.blendW = (kind == 2 || kind == 4) ? 0.8F : 0F;
                } else {
                    geo.blendW = (limbKind(kind, part == 2 || part == 4) == 7) ? 1.0F : 0F;
                }
            } else {
                geo.blendW = 0F;
            }
            // The expression q0+q2-q1-q3 is zero exactly for a parallelogram. The squared
            // tolerance is relative to the squared edge lengths.
            float skx = qx[0] + qx[2] - qx[1] - qx[3];
            float sky = qy[0] + qy[2] - qy[1] - qy[3];
            float skz = qz[0] + qz[2] - qz[1] - qz[3];
            geo.parallel = skx * skx + sky * sky + skz * skz
                    <= 1e-10F * (ax * ax + ay * ay + az * az + bx * bx + by * by + bz * bz);
            geo.eux = eux;
            geo.euy = euy;
            geo.euz = euz;
            geo.evx = evx;
            geo.evy = evy;
            geo.evz = evz;
            // A front torso face is skipped only when it covers the whole shield rectangle, within
            // 0.001 on every side.
            geo.skipShield = shield && part == 0 && kind == 3
                    && sLo <= pr.cs0 + 0.001F && sHi >= pr.cs1 - 0.001F
                    && tLo <= pr.ct0 + 0.001F && tHi >= pr.ct1 - 0.001F;
            int before = output;
            FaceGrid fg = pr.grids[slim ? 1 : 0][part][kind];

            // The grid's precomputed data is usable only for a parallelogram with orthogonal u and
            // v axes whose scales are within 0.1% of the grid's.
            geo.useN = geo.parallel
                    && Math.abs(uv) < 1e-4F
                    && Math.abs(geo.fu - fg.fuS) <= 1e-3F * fg.fuS
                    && Math.abs(geo.fv - fg.fvS) <= 1e-3F * fg.fvS;
            Block[] blocks = fg.blocks;
            // Here pixel means the quad spans at most about one texel in each direction.
            boolean pixel = (sHi - sLo <= 1.001F && tHi - tLo <= 1.001F);
            for (int bi = 0; bi < blocks.length; bi++) {
                Block blk = blocks[bi];
                float lo = Math.max(tLo, blk.t0);
                float hi = Math.min(tHi, blk.t1);
                // Slivers under 0.001 rows are skipped so that blocks meeting at an edge do not
                // both emit.
                if (hi - lo < 0.001F) {
                    continue;
                }
                emitBlock(fg, bi, pixel, sLo, sHi, lo, hi);
            }

            int emitted = output - before;
            // Part 0 faces of other kinds are not counted. Every part other than 0, 1 and 2 counts
            // as legs.
            if (part == 0) {
                if (kind == 3) {
                    chest += emitted;
                } else if (kind == 0) {
                    collar += emitted;
                }
            } else if (part == 1 || part == 2) {
                arms += emitted;
            } else {
                legs += emitted;
            }

            if (part == 0 && kind == 3 && shield) {
                // Records stop at 48. The margins extend the shield rectangle by 0.2 in s, 0.15
                // below ct1 and 0.25 above ct0. frontColor keeps the last stored quad's color.
                if (frontCount < front.length
                        && sLo < pr.cs1 + 0.2F && sHi > pr.cs0 - 0.2F
                        && tLo < pr.ct1 + 0.15F && tHi > pr.ct0 - 0.25F) {
                    store(front[frontCount++], sLo, sHi, tLo, tHi, u0, v0);
                    frontColor = qc[0];
                }
            }
        }

        // Packs the quad corners and its current geometry into a 34-float record.
        private void store(float[] fq, float sLo, float sHi, float tLo, float tHi, float u0, float v0) {
            // This reads geometry, so it must run after geometry is filled for the same quad. The
            // layout is: 0-11 corners, 12-15 extents, 16-17 corner-0 offset in pixels, 18-21
            // texture edges, 22-24 normal, 25 k, 26-31 unit axes, 32-33 fu and fv.
            Geometry geo = geometry;
            for (int i = 0; i < 4; i++) {
                fq[i * 3] = qx[i];
                fq[i * 3 + 1] = qy[i];
                fq[i * 3 + 2] = qz[i];
            }
            fq[12] = sLo;
            fq[13] = sHi;
            fq[14] = tLo;
            fq[15] = tHi;
            fq[16] = geo.u0px - u0;
            fq[17] = geo.v0px - v0;
            fq[18] = geo.au;
            fq[19] = geo.av;
            fq[20] = geo.bu;
            fq[21] = geo.bv;
            fq[22] = geo.nx;
            fq[23] = geo.ny;
            fq[24] = geo.nz;
            fq[25] = geo.k;
            fq[26] = geo.uhx;
            fq[27] = geo.uhy;
            fq[28] = geo.uhz;
            fq[29] = geo.vhx;
            fq[30] = geo.vhy;
            fq[31] = geo.vhz;
            fq[32] = geo.fu;
            fq[33] = geo.fv;
        }

        private static final class Geometry {
            int part;
            int kind;
            boolean side;
            boolean flat;
            boolean skipShield;
            boolean capEnd;
            float blendW;
            boolean parallel;
            boolean useN;
            float eux;
            float euy;
            float euz;
            float evx;
            float evy;
            float evz;
            float notch;
            float w;
            float h;
            float u0;
            float v0;
            float u0px;
            float v0px;
            float au;
            float av;
            float bu;
            float bv;
            float det;
            float invDet;
            float nx;
            float ny;
            float nz;
            float uhx;
            float uhy;
            float uhz;
            float vhx;
            float vhy;
            float vhz;
            float esx;
            float esy;
            float esz;
            float etx;
            float ety;
            float etz;
            float k;
            float fu;
            float fv;
        }

        private final Geometry geometry = new Geometry();
        private float esx;
        private float esy;
        private float esz;
        private float etx;
        private float ety;
        private float etz;

        /**
         * Returns the first line within 0.001 of v, or -1.
         */
        private static int lineIndex(float[] lines, float v) {
            for (int i = 0; i < lines.length; i++) {
                if (Math.abs(lines[i] - v) <= 0.001F) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Writes lo, then lines strictly inside (lo, hi) by more than 0.001, then hi, with ends
         * snapped to a matching line. A slot is always kept for hi, so dst needs length 2 or more.
         * For lines {0,2,4,6}, lo=1 and hi=4, the result is dst {1,2,4} and idx {-1,1,2}, and the
         * method returns 3.
         */
        private static int select(float[] lines, float lo, float hi, float[] dst, int[] idx) {
            int n = 0;
            int first = lineIndex(lines, lo);
            dst[n] = first >= 0 ? lines[first] : lo;
            idx[n++] = first;
            for (int i = 0; i < lines.length; i++) {
                float l = lines[i];
                if (l > lo + 0.001F && l < hi - 0.001F && n < dst.length - 1) {
                    dst[n] = l;
                    idx[n++] = i;
                }
            }
            int last = lineIndex(lines, hi);
            dst[n] = last >= 0 ? lines[last] : hi;
            idx[n++] = last;
            return n;
        }
    }

}
