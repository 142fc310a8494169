package dev.brivilia.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Arrays;

public final class SuitRelief26 {
	static final class Block {
		final float t0, t1;
		final float[] s, t;
		final boolean[] warp;
		// Grid lines merged with the whole-pixel lines of the block.
		final float[] sx, tx;

		Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
			this.t0 = t0;
			this.t1 = t1;
			this.s = s;
			this.t = t;
			this.warp = warp;
			// Merged lines span 0..8 in s and 0..12 in t.
			this.sx = merge(s[0], s[s.length - 1], s, range(0f, 8f, 1f));
			this.tx = merge(t0, t1, t, range(0f, 12f, 1f));
		}
	}

	// Captures a face's corners and emits it again as a displaced relief grid.
	public static final class Capture implements VertexConsumer {
		boolean slim;
		Profile prof, above, below;
		private final float[] qx = new float[4];
		private final float[] qy = new float[4];
		private final float[] qz = new float[4];
		private final int[] qc = new int[4];
		private final int[] qo = new int[4];
		private final int[] ql = new int[4];
		float x, y, z, nx, ny, nz;
		int edgeVertices = 0;
		// Quads fully covered by the shield and dropped from the shell.
		int hidden = 0;
		int legTopSink = 0;
		float maximum = 0f;
		boolean glowOn = false;
		private boolean glowFace;
		private final float[] gs = new float[64];
		private final float[] gt = new float[64];
		private final int[] gsi = new int[64], gti = new int[64];
		private final boolean[] gw = new boolean[64];

		// Per grid vertex: displaced position, its (s,t), the four corner
		// gradients (8 floats), the shield cover flag and the normal-cache index.
		private final float[] px = new float[4096], py = new float[4096], pz = new float[4096];
		private final float[] ps = new float[4096], pt = new float[4096];
		private final float[] vg = new float[32768];
		private final boolean[] covered = new boolean[4096];
		// Index into nrmCache per vertex (-1 = none).
		private final int[] pn = new int[4096];
		private float[] nrmCache;
		// Stitch vertices along the top (0..63) and bottom (64..127) seams.
		private final float[] xs = new float[128], xt = new float[128];
		private final float[] xx = new float[128], xy = new float[128], xz = new float[128];
		private final float[] xnx = new float[128], xny = new float[128], xnz = new float[128];
		private final float[] tmp = new float[3];
		// Per-quad corner normals, three floats per corner.
		private final float[] cn = new float[12];

		// Per-face frame and mapping coefficients.
		private static final class Geometry {
			int part, kind;
			boolean side, flat, skipShield, capEnd;
			float blendW;
			boolean parallel, useN;
			float eux, euy, euz, evx, evy, evz;
			float notch, w, h;
			float u0, v0, u0px, v0px;
			float au, av, bu, bv, det, invDet;
			float nx, ny, nz;
			float uhx, uhy, uhz, vhx, vhy, vhz;
			float esx, esy, esz, etx, ety, etz;
			float k;
			float fu, fv;
		}

		private final Geometry geometry = new Geometry();

		// Face edge frame at the current vertex, set by edgeFrame.
		private float esx, esy, esz, etx, ety, etz;

		// Builds the displaced grid of one block of a face and emits its quads,
		// stitching the top/bottom rows to the neighbouring blocks.
		private void emitBlock(FaceGrid fg, int bi, boolean pixel, float sLo, float sHi, float lo, float hi) {
			Geometry g = geometry;
			Profile prof = this.prof;
			Block b = fg.blocks[bi];
			float[] cache = pixel ? fg.heightsPx[bi] : fg.heights[bi];
			float[] lineS = pixel ? b.sx : b.s;
			float[] lineT = pixel ? b.tx : b.t;
			int ns = select(lineS, sLo, sHi, gs, gsi);
			boolean warped = false;
			int nt;
			// The stored warped lines are used only for a full-height, non-pixel block that fits
			// the 64-slot buffers. A partial range of a warped block sets every row index to -1,
			// so each vertex is evaluated from the profile and not from the cache.
			if (!pixel && b.warp != null && lo <= b.t0 + 0.001f && hi >= b.t1 - 0.001f && b.t.length <= 64) {
				nt = b.t.length;
				System.arraycopy(b.t, 0, gt, 0, nt);
				System.arraycopy(b.warp, 0, gw, 0, nt);
				for (int j = 0; j < nt; j++) gti[j] = j;
				warped = true;
			} else {
				nt = select(lineT, lo, hi, gt, gti);
				for (int j = 0; j < nt; j++) {
					gw[j] = false;
					if (b.warp != null && !pixel)
						gti[j] = -1;
				}
			}
			int cols = lineS.length;
			int part = g.part, kind = g.kind;
			boolean side = g.side, flat = g.flat;
			float w = g.w, h = g.h;
			boolean left = part == 4;
			float capTopD = flat ? 0f : prof.cap(part, 0);
			float capBottomD = flat ? 0f : prof.cap(part, 1);
			int k0 = sNeighbour(kind, false), k1 = sNeighbour(kind, true);
			float capT = kind == 0 ? 0f : 12f;
			float cap0 = !side && !flat ? prof.ring(part, k0, capT) : 0f;
			float cap1 = !side && !flat ? prof.ring(part, k1, capT) : 0f;
			float capUp = !side && !flat ? prof.ring(part, 5, capT) : 0f;
			float capDown = !side && !flat ? prof.ring(part, 3, capT) : 0f;
			float wN = g.notch, k = g.k, invDet = g.invDet;
			boolean anyCovered = false;
			float[] vg = this.vg;
			boolean sinkRows = side && !flat && (part == 3 || part == 4);
			float[][] shieldEdges = g.skipShield ? prof.topEdges : null;
			boolean[] coverLines = shieldEdges != null && !pixel ? fg.cover[bi] : null;
			boolean glowBlock = glowOn && glowHits(g.u0 + sLo, g.u0 + sHi, g.v0 + lo, g.v0 + hi);
			glowFace = glowBlock;
			boolean useN = g.useN && !pixel && !flat && !warped;
			nrmCache = useN ? fg.nrm[bi] : null;
			boolean affine = g.parallel;
			float qx0 = qx[0], qy0 = qy[0], qz0 = qz[0];
			for (int j = 0; j < nt; j++) {
				float tLine = gt[j];
				boolean warp = gw[j];
				int row = gti[j];
				// The notch zone is |t - 6| < 0.140625 (9/64). Inside it, heights fade by
				// notchFactor, and the t gradient gets a one-sided difference with step 1/64:
				// forward for corners 0 and 1, backward for corners 2 and 3.
				boolean notched = wN > 0f && Math.abs(tLine - 6f) < 0.140625f;
				float nf = notched ? notchFactor(tLine, wN) : 1f;
				// Counts vertices in rows above t = 0.619 on side faces of parts 3 and 4.
				if (sinkRows && tLine < 0.619f) legTopSink += ns;
				float lr0, lr1, up, down;
				if (side) {
					lr0 = flat ? 0f : prof.ring(part, k0, tLine) * nf;
					lr1 = flat ? 0f : prof.ring(part, k1, tLine) * nf;
					up = capTopD;
					down = capBottomD;
				} else {
					lr0 = cap0;
					lr1 = cap1;
					up = capUp;
					down = capDown;
				}
				for (int i = 0; i < ns; i++) {
					float s = gs[i];
					// cuffShift takes the cuff-local distance on both ends.
					float t = warp ? tLine + cuffShift(left ? w - s : s, tLine) : tLine;
					int col = gsi[i];
					float du = g.u0 + s - g.u0px, dv = g.v0 + t - g.v0px;
					float al = 0f, be = 0f;   // bilinear coordinates
					float x, y, z;
					// In the affine path al and be stay 0, and edgeFrame receives them as they
					// are.
					if (affine) {
						x = qx0 + g.eux * du + g.evx * dv;
						y = qy0 + g.euy * du + g.evy * dv;
						z = qz0 + g.euz * du + g.evz * dv;
					} else {
						al = (g.bv * du - g.bu * dv) * invDet;
						be = (-g.av * du + g.au * dv) * invDet;
						float ia = 1f - al, ib = 1f - be;
						x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2]);
						y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2]);
						z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2]);
					}
					// Vertex p = j * ns + i with 8 gradient floats at p * 8. Both ns and nt are at
					// most 64, so 64 * 64 = 4096 vertices and 32768 gradient floats fill the
					// buffers exactly.
					int p = j * ns + i;
					int gp = p * 8;
					pn[p] = -1;
					float d;
					if (flat) {
						d = 0f;
						Arrays.fill(vg, gp, gp + 8, 0f);
					} else if (row >= 0 && col >= 0) {
						// The height cache holds 9 floats per line vertex: the height, then 2
						// gradient floats for each of the four corners. The normal cache holds 12
						// floats per vertex: 3 per corner.
						int ci = (row * cols + col) * 9;
						d = cache[ci];
						System.arraycopy(cache, ci + 1, vg, gp, 8);
						// Notched vertices keep pn = -1 because their heights are rescaled after
						// lookup.
						if (useN && !notched)
							pn[p] = (row * cols + col) * 12;
					} else {
						// Off the cached lines: evaluate the profile directly.
						d = prof.own(part, kind, s, t, w, h);
						prof.gradient(part, kind, s, t, w, h, tmp, 0);
						for (int q = 0; q < 4; q++) {
							vg[gp + 2 * q] = tmp[0];
							vg[gp + 2 * q + 1] = tmp[1];
						}
					}
					// Notch fade scales the height; its t-slope adds to the t gradient.
					if (notched) {
						for (int q = 0; q < 4; q++) {
							float st = q < 2 ? 0.015625f : -0.015625f;
							float dnf = (notchFactor(tLine + st, wN) - nf) / st;
							vg[gp + 2 * q] *= nf;
							vg[gp + 2 * q + 1] = vg[gp + 2 * q + 1] * nf + d * dnf;
						}
						d *= nf;
					}
					float dx = g.nx * d, dy = g.ny * d, dz = g.nz * d;
					// A vertex within 0.001 of a capped edge is pushed along the edge frame by the
					// ring or cap depth. At s = 0 or t = 0 it is pushed backward, and at the far
					// edge forward.
					boolean sEdge = (s < 0.001f && lr0 != 0f) || (s > w - 0.001f && lr1 != 0f);
					boolean tEdge = (t < 0.001f && up != 0f) || (t > h - 0.001f && down != 0f);
					if (sEdge || tEdge) {
						edgeFrame(al, be);
						if (s < 0.001f && lr0 != 0f) {
							dx -= esx * lr0;
							dy -= esy * lr0;
							dz -= esz * lr0;
						} else if (s > w - 0.001f && lr1 != 0f) {
							dx += esx * lr1;
							dy += esy * lr1;
							dz += esz * lr1;
						}
						if (t < 0.001f && up != 0f) {
							dx -= etx * up;
							dy -= ety * up;
							dz -= etz * up;
						} else if (t > h - 0.001f && down != 0f) {
							dx += etx * down;
							dy += ety * down;
							dz += etz * down;
						}
						edgeVertices++;
					}
					// maximum tracks d / 16; for example, d = 2 records 0.125.
					float dm = d * 0.0625f;
					if (dm > maximum)
						maximum = dm;
					px[p] = x + dx * k;
					py[p] = y + dy * k;
					pz[p] = z + dz * k;
					ps[p] = s;
					pt[p] = t;
					boolean cov = false;
					if (shieldEdges != null) {
						// On cached lines the precomputed cover flag is used. Elsewhere a vertex
						// counts as covered inside the shield box and more than 0.02 inside its
						// convex edges.
						cov = coverLines != null && row >= 0 && col >= 0
							? coverLines[row * cols + col]
							: s > prof.tbx0 && s < prof.tbx1
								&& t > prof.tby0 && t < prof.tby1 && convexDistance(shieldEdges, s, t) < -0.02f;
					}
					covered[p] = cov;
					anyCovered |= cov;
				}
			}
			// Seam vertices of the neighbouring blocks along the shared rows.
			int nTop = 0, nBot = 0;
			float tTopRow = b.t0, tBotRow = b.t1;
			if (nt >= 2) {
				// A top seam is stitched only for a non-first block whose requested range starts
				// at the block's top line. The bottom seam follows the same rule at the other end.
				if (bi > 0 && Math.abs(lo - b.t0) <= 0.001f) {
					// At the cut rows the neighbouring stripe comes from the adjacent profile
					// through fg.cross. Otherwise the precomputed up and down stripes are used.
					Profile nprof = cutRow(part, b.t0) ? above : prof;
					float[] estripe, eheight;
					if (nprof == prof) {
						estripe = pixel ? fg.upSx[bi] : fg.upS[bi];
						eheight = pixel ? fg.upCx[bi] : fg.upC[bi];
					} else {
						float[][] line = fg.cross(nprof, true, pixel, bi, slim ? 1 : 0);
						estripe = line[0];
						eheight = line[1];
					}
					if (estripe.length > 0)
						nTop = stitchRow(estripe, eheight, tTopRow, true, 0, ns, wN);
				}
				if (bi < fg.blocks.length - 1 && Math.abs(hi - b.t1) <= 0.001f) {
					Profile nprof = cutRow(part, b.t1) ? below : prof;
					float[] estripe, eheight;
					if (nprof == prof) {
						estripe = pixel ? fg.downSx[bi] : fg.downS[bi];
						eheight = pixel ? fg.downCx[bi] : fg.downC[bi];
					} else {
						float[][] line = fg.cross(nprof, false, pixel, bi, slim ? 1 : 0);
						estripe = line[0];
						eheight = line[1];
					}
					if (estripe.length > 0)
						nBot = stitchRow(estripe, eheight, tBotRow, false, 64, ns, wN);
				}
			}
			// The first corner's color, overlay and light apply to every emitted vertex of the
			// block.
			int color = qc[0];
			int overlay = qo[0];
			int light = ql[0];
			// Mirrored mapping: reverse the winding.
			boolean flip = g.det < 0;
			boolean stitching = nTop > 0 || nBot > 0;
			for (int j = 0; j + 1 < nt; ++j) {
				// When warped, the glow test for each row extends 0.325 past the next line, since
				// warped vertices sit at t plus cuffShift.
				if (glowBlock) {
					glowFace = glowHits(g.u0 + sLo, g.u0 + sHi,
						g.v0 + gt[j], g.v0 + gt[j + 1] + (warped ? 0.325f : 0f));
				}
				for (int i = 0; i + 1 < ns; ++i) {
					int p0 = j * ns + i;
					int p1 = p0 + 1;
					int p2 = p0 + ns + 1;
					int p3 = p0 + ns;
					// Rows at the same t give degenerate quads.
					if (pt[p0] == pt[p3] && pt[p1] == pt[p2])
						continue;
					// Seam cells go to stitchCell before the cover test, so a seam cell is emitted
					// even when all four corners are covered.
					if (stitching) {
						int ta = 0, tb = 0, ba = 64, bb = 64;
						// Only the seam vertices strictly between the cell's two s values, with
						// 0.001 slack, split a cell. If there are none, the plain quad is emitted.
						if (nTop > 0 && pt[p0] == tTopRow && pt[p1] == tTopRow) {
							float s0 = ps[p0] + 0.001f, s1 = ps[p1] - 0.001f;
							while (ta < nTop && xs[ta] <= s0) ++ta;
							tb = ta;
							while (tb < nTop && xs[tb] < s1) ++tb;
						}
						if (nBot > 0 && pt[p3] == tBotRow && pt[p2] == tBotRow) {
							float s0 = ps[p3] + 0.001f, s1 = ps[p2] - 0.001f;
							while (ba < 64 + nBot && xs[ba] <= s0) ++ba;
							bb = ba;
							while (bb < 64 + nBot && xs[bb] < s1) ++bb;
						}
						if (tb > ta || bb > ba) {
							stitchCell(p0, p1, p2, p3, ta, tb, ba, bb, flip, color, overlay, light);
							continue;
						}
					}
					if (anyCovered && covered[p0] && covered[p1] && covered[p2] && covered[p3]) {
						++hidden;
						continue;
					}
					// Warped quads get one facet normal. Other quads get a normal per corner,
					// written to cn at offsets 0, 3, 6 and 9.
					if (warped) {
						facetNormal(p0, p1, p2, p3);
					} else {
						cornerNormal(p0, 0, 0);
						cornerNormal(p1, 1, 3);
						cornerNormal(p2, 2, 6);
						cornerNormal(p3, 3, 9);
					}
					float[] nn = cn;
					corner(p0, color, overlay, light, nn[0], nn[1], nn[2]);
					// A negative det means the mapping is mirrored, so corners go out as p0, p3,
					// p2, p1 to keep the faces front-facing.
					if (flip) {
						corner(p3, color, overlay, light, nn[9], nn[10], nn[11]);
						corner(p2, color, overlay, light, nn[6], nn[7], nn[8]);
						corner(p1, color, overlay, light, nn[3], nn[4], nn[5]);
					} else {
						corner(p1, color, overlay, light, nn[3], nn[4], nn[5]);
						corner(p2, color, overlay, light, nn[6], nn[7], nn[8]);
						corner(p3, color, overlay, light, nn[9], nn[10], nn[11]);
					}
				}
			}
			// The sleeve cap is added only when the last emitted row lies on t = 10.
			if (g.capEnd && nt > 0 && Math.abs(gt[nt - 1] - 10f) <= 0.001f)
				sleeveCap(nt - 1, ns, color, overlay, light);
		}

		// Rows where the neighbouring block belongs to the adjacent profile.
		private static boolean cutRow(int part, float t) {
			if (part == 0)
				return Math.abs(t - 7.75f) <= 0.001f;
			return (part == 3 || part == 4) && Math.abs(t - 6.25f) <= 0.001f;
		}

		// Places the neighbour's seam vertices strictly inside this block's
		// s range into the stitch buffers from slot `at`; returns their count.
		private int stitchRow(float[] row, float[] eh, float t,
				boolean top, int at, int ns, float w) {
			Geometry g = geometry;
			float sMin = gs[0] + 0.001f, sMax = gs[ns - 1] - 0.001f;
			boolean zone = w > 0f && Math.abs(t - 6f) < 0.140625f;
			float rh = zone ? notchFactor(t, w) : 1f;
			// The top seam takes corner 0's gradient and the bottom seam corner 3's. Its step sign
			// matches the one used for those corners in emitBlock.
			int q = top ? 0 : 3;
			float st = top ? 0.015625f : -0.015625f;
			float zgt = zone ? (notchFactor(t + st, w) - rh) / st : 0f;
			int n = 0;
			for (int e = 0; e < row.length && n < 64; ++e) {
				float s = row[e];
				if (s <= sMin || s >= sMax)
					continue;
				float du = g.u0 + s - g.u0px, dv = g.v0 + t - g.v0px;
				float x, y, z;
				if (g.parallel) {
					x = qx[0] + g.eux * du + g.evx * dv;
					y = qy[0] + g.euy * du + g.evy * dv;
					z = qz[0] + g.euz * du + g.evz * dv;
				} else {
					float al = (g.bv * du - g.bu * dv) * g.invDet;
					float be = (-g.av * du + g.au * dv) * g.invDet;
					float ia = 1f - al, ib = 1f - be;
					x = ib * (ia * qx[0] + al * qx[1]) + be * (ia * qx[3] + al * qx[2]);
					y = ib * (ia * qy[0] + al * qy[1]) + be * (ia * qy[3] + al * qy[2]);
					z = ib * (ia * qz[0] + al * qz[1]) + be * (ia * qz[3] + al * qz[2]);
				}
				float d = 0f, hs = 0f, ht = 0f;
				if (!g.flat) {
					int o = e * 9;
					d = eh[o];
					hs = eh[o + 1 + 2 * q];
					ht = eh[o + 2 + 2 * q];
					if (zone) {
						hs *= rh;
						ht = ht * rh + d * zgt;
						d *= rh;
					}
				}
				float kd = d * g.k;
				int slot = at + n;
				xs[slot] = s;
				xt[slot] = t;
				xx[slot] = x + g.nx * kd;
				xy[slot] = y + g.ny * kd;
				xz[slot] = z + g.nz * kd;
				slopeNormal(hs, ht, s, t, tmp, 0);
				xnx[slot] = tmp[0];
				xny[slot] = tmp[1];
				xnz[slot] = tmp[2];
				n++;
			}
			return n;
		}
	}
}
