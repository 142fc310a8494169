package dev.brivilia.breath39;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Persistent frost patches on surfaces — sheets that grow in, live while any breath keeps
 * touching them, and sublimate away once the breath stops. Flat primitive arrays.
 */
final class FrostDecals39 {
    static final int CAP = 160;
    private static final int HOLD = 60, MAX_NEW = 8;
    private static final float FADE = 1f / 110f;
    /** A patch's face must lie within this distance of a real box plane. */
    private static final double ON_FACE = 0.03;

    static int n;
    /** Placement counters. */
    static int placed, refreshed, rejected;
    private static int placedThisTick;

    // SoA attributes. BX/BY/BZ + FACE identify the host block face; PLANE is the face's
    // exact coordinate along its normal; CA/CB the on-face patch centre; LA/LB the allowed
    // span for patch boundaries (the matched collision box's extent, block-local). HALF the
    // current size, INTEN brightness, GROW the 0..1 growth fraction, PHASE per-patch twinkle
    // offset, LIT the light sampled in front of the face, LAST_HIT the tick of the last touch.
    private static final int[] BX = new int[CAP], BY = new int[CAP], BZ = new int[CAP];
    private static final byte[] FACE = new byte[CAP];
    private static final double[] PLANE = new double[CAP], CA = new double[CAP], CB = new double[CAP];
    private static final float[] LA0 = new float[CAP], LA1 = new float[CAP],
            LB0 = new float[CAP], LB1 = new float[CAP];
    private static final float[] HALF = new float[CAP], INTEN = new float[CAP],
            INTEN_O = new float[CAP], GROW = new float[CAP], GROW_O = new float[CAP],
            LIT = new float[CAP],
            PHASE = new float[CAP];
    private static final int[] LAST_HIT = new int[CAP];
    /** Texture cell + orientation bits — the cellular shape of the patch. */
    private static final byte[] CELL = new byte[CAP], ORIENT = new byte[CAP];
    /**
     * Per-edge extension flags: bit 0/1 = the A span may reach past its low/high block edge,
     * bit 2/3 = same for the B span. Set where the neighbour block offers a sturdy face in
     * the same direction with open space in front of it. Captured once at placement.
     */
    private static final byte[] EXT = new byte[CAP];
    /** Host block state at placement; any later change (or air) removes the patch. */
    private static final BlockState[] STATE = new BlockState[CAP];

    private static final Direction[] DIRS = Direction.values();
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    // findBox scratch: visitor inputs/outputs kept static so the method reference
    // captures nothing.
    private static int fbFace;
    private static double fbX, fbY, fbZ, fbArea,
            fbA0, fbA1, fbB0, fbB1;
    private static boolean fbFound;

    private FrostDecals39() {}

    static void clear() {
        for (int i = 0; i < n; i++) STATE[i] = null;
        n = 0;
    }

    /**
     * A breath touched block face {@code face} at the hit point (hx,hy,hz); strength
     * is the hit intensity. Refreshes a nearby patch on the same face, else
     * places a new one at the hit spot.
     */
    static void hit(ClientLevel level, int bx, int by, int bz, int face, double hx, double hy, double hz, float strength, int tick) {
        if (face < 0 || face > 5) return;
        BlockState state = null;
        boolean sturdy = true;
        double la0 = 0, la1 = 1, lb0 = 0, lb1 = 1;
        // The hit must lie on a real collision box plane; the matched box bounds the patch.
        if (level != null) {
            MPOS.m_122178_(bx, by, bz);
            state = level.m_8055_(MPOS);
            if (state.m_60795_()) return;
            VoxelShape sh = state.m_60812_(level, MPOS);
            if (sh.m_83281_() || !findBox(sh, face, hx - bx, hy - by, hz - bz)) {
                rejected++;
                return;
            }
            la0 = fbA0;
            la1 = fbA1;
            lb0 = fbB0;
            lb1 = fbB1;
            sturdy = state.m_60783_(level, MPOS, DIRS[face]);
        }
        // Faces 0/1 have their normal along y, 2/3 along z and 4/5 along x. The on-face A axis is
        // x for faces 0..3 and z for 4/5; B is z for faces 0/1 and y otherwise. findBox, extents,
        // render and emit all use this same mapping.
        double plane = face <= 1 ? hy : face <= 3 ? hz : hx;
        double a = face <= 3 ? hx : hz, b = face <= 1 ? hz : hy;
        for (int i = 0; i < n; i++) {
            // A hit refreshes an existing patch instead of placing a new one when it is on the
            // same block face, within 0.03 of its plane and within 0.38 of its centre on both
            // axes.
            if (FACE[i] == face && BX[i] == bx && BY[i] == by && BZ[i] == bz
                    && Math.abs(PLANE[i] - plane) < 0.03
                    && Math.abs(CA[i] - a) < 0.38 && Math.abs(CB[i] - b) < 0.38) {
                INTEN[i] = Math.min(1f, INTEN[i] + strength);
                LAST_HIT[i] = tick;
                HALF[i] = Math.min(0.62f, HALF[i] + strength * 0.08f);
                refreshed++;
                return;
            }
        }
        // At most MAX_NEW placements per tick; the counter is reset in tick(). Refreshes are not
        // limited.
        if (placedThisTick >= MAX_NEW) return;
        int i;
        if (n < CAP) {
            i = n++;
        } else {
            // Full: replace the faintest patch, unless even it outshines this hit.
            i = 0;
            for (int k = 1; k < n; k++) if (INTEN[k] < INTEN[i]) i = k;
            if (INTEN[i] > strength) return;
        }
        BX[i] = bx;
        BY[i] = by;
        BZ[i] = bz;
        FACE[i] = (byte) face;
        PLANE[i] = plane;
        // The centre is jittered by up to ±0.06 block along each axis.
        CA[i] = a + (BreathFx39.rand() - 0.5f) * 0.12f;
        CB[i] = b + (BreathFx39.rand() - 0.5f) * 0.12f;
        LA0[i] = (float) la0;
        LA1[i] = (float) la1;
        LB0[i] = (float) lb0;
        LB1[i] = (float) lb1;
        // The starting half-size is 0.30..0.48. Refreshes grow it by 0.08·strength, up to 0.62.
        HALF[i] = 0.30f + BreathFx39.rand() * 0.18f;
        INTEN[i] = Math.min(1f, 0.30f + strength);
        INTEN_O[i] = 0f; // fades in from nothing
        GROW[i] = 0f;
        GROW_O[i] = 0f;
        PHASE[i] = BreathFx39.rand() * 6.2831855f;
        LAST_HIT[i] = tick;
        // CELL falls in 8..11 and ORIENT in 0..7. The .999 factors keep the truncation below the
        // next integer.
        CELL[i] = (byte) (8 + (int) (BreathFx39.rand() * 3.999f));
        ORIENT[i] = (byte) (int) (BreathFx39.rand() * 7.999f);
        STATE[i] = state;
        // Face normal offset: the cell in front of the face.
        int nx = face == 4 ? -1 : face == 5 ? 1 : 0;
        int ny = face == 0 ? -1 : face == 1 ? 1 : 0;
        int nz = face == 2 ? -1 : face == 3 ? 1 : 0;
        // Without a level every edge is flagged. A host that fails the sturdy check gets no
        // extensions at all.
        EXT[i] = level == null ? 0xF : sturdy ? extents(level, bx, by, bz, face, nx, ny, nz) : 0;
        LIT[i] = BreathFx39.lightAt(level, bx + nx + 0.5, by + ny + 0.5, bz + nz + 0.5);
        placed++;
        placedThisTick++;
    }

    /** Finds the largest box of the shape whose face plane matches the hit and whose face
     *  span contains the hit point; its face bounds land in fbA0..fbB1. */
    private static boolean findBox(VoxelShape shape, int face, double x, double y, double z) {
        fbFace = face;
        fbX = x;
        fbY = y;
        fbZ = z;
        fbFound = false;
        // Starting at -1 lets even a zero-area box win the first match.
        fbArea = -1;
        shape.m_83286_(FrostDecals39::visitBox);
        return fbFound;
    }

    private static void visitBox(double x0, double y0, double z0, double x1, double y1, double z1) {
        int f = fbFace;
        // Even faces use the box's low coordinate and odd faces its high coordinate.
        double boxPlane = f == 0 ? y0 : f == 1 ? y1 : f == 2 ? z0 : f == 3 ? z1 : f == 4 ? x0 : x1;
        // The box's face must coincide with the hit plane, so a patch never hovers in air.
        double hitPlane = (f <= 1) ? fbY : (f <= 3) ? fbZ : fbX;
        if (Math.abs(boxPlane - hitPlane) > ON_FACE) return;
        double a0 = f <= 3 ? x0 : z0, a1 = f <= 3 ? x1 : z1;
        double b0 = f <= 1 ? z0 : y0, b1 = f <= 1 ? z1 : y1;
        double ha = f <= 3 ? fbX : fbZ, hb = f <= 1 ? fbZ : fbY;
        // The hit may sit up to 0.03 outside the box's face span, which absorbs rounding at box
        // edges.
        if (ha < a0 - 0.03 || ha > a1 + 0.03 || hb < b0 - 0.03 || hb > b1 + 0.03) return;
        double area = (a1 - a0) * (b1 - b0);
        // The comparison is strict, so between equal areas the first box visited is kept.
        if (area > fbArea) {
            fbArea = area;
            fbA0 = a0;
            fbA1 = a1;
            fbB0 = b0;
            fbB1 = b1;
            fbFound = true;
        }
    }

    /** Per patch: ease growth in, sublimate when untouched, vanish when the host block changes. */
    static void tick(ClientLevel level, int tick) {
        placedThisTick = 0;
        // There is no increment on removal, because remove moves the last patch into slot i and
        // that patch still has to be processed this tick.
        for (int i = 0; i < n; ) {
            INTEN_O[i] = INTEN[i];
            GROW_O[i] = GROW[i];
            if (GROW[i] < 1f) GROW[i] = Math.min(1f, GROW[i] + 0.09f);
            // A patch holds full strength for HOLD (60) ticks after its last touch, then loses
            // 1/110 per tick, so a patch at 1.0 takes 110 more ticks to vanish.
            if (tick - LAST_HIT[i] > HOLD) INTEN[i] -= FADE;
            boolean dead = INTEN[i] <= 0f;
            // Staggered check: each patch re-validates its host every 10 ticks.
            if (!dead && level != null && (i + tick) % 10 == 0) {
                MPOS.m_122178_(BX[i], BY[i], BZ[i]);
                BlockState st = level.m_8055_(MPOS);
                // Host states are compared by reference to the state captured at placement.
                if (st.m_60795_() || (STATE[i] != null && st != STATE[i])) dead = true;
                else {
                    int face = FACE[i];
                    LIT[i] = BreathFx39.lightAt(level,
                            BX[i] + (face == 4 ? -1 : face == 5 ? 1 : 0) + 0.5,
                            BY[i] + (face == 0 ? -1 : face == 1 ? 1 : 0) + 0.5,
                            BZ[i] + (face == 2 ? -1 : face == 3 ? 1 : 0) + 0.5);
                }
            }
            if (dead) remove(i);
            else i++;
        }
    }

    /**
     * Which edges of this face may extend onto the neighbouring block. Edge index
     * 0=A low, 1=A high, 2=B low, 3=B high, matching the LA/LB span slots. An edge is
     * flagged when the neighbour along it has a sturdy face in the same direction and the
     * cell in front of that neighbour is not solid.
     */
    private static byte extents(ClientLevel level, int bx, int by, int bz, int face, int nx, int ny, int nz) {
        Direction dir = DIRS[face];
        int flags = 0;
        for (int k = 0; k < 4; k++) {
            // Even edge indices step toward the low side, odd ones toward the high side.
            int sgn = (k & 1) == 0 ? -1 : 1;
            int ox = 0, oy = 0, oz = 0;
            if (k < 2) {
                if (face <= 3) ox = sgn;
                else oz = sgn;
            } else {
                if (face <= 1) oz = sgn;
                else oy = sgn;
            }
            MPOS.m_122178_(bx + ox, by + oy, bz + oz);
            BlockState side = level.m_8055_(MPOS);
            if (side.m_60795_() || !side.m_60783_(level, MPOS, dir)) continue;
            MPOS.m_122178_(bx + ox + nx, by + oy + ny, bz + oz + nz);
            // An edge is flagged only when the cell in front of the neighbour fails the solid
            // check.
            if (!level.m_8055_(MPOS).m_60804_(level, MPOS)) flags |= 1 << k;
        }
        return (byte) flags;
    }

    private static void remove(int i) {
        int j = --n;
        if (i != j) {
            BX[i] = BX[j];
            BY[i] = BY[j];
            BZ[i] = BZ[j];
            FACE[i] = FACE[j];
            PLANE[i] = PLANE[j];
            CA[i] = CA[j];
            CB[i] = CB[j];
            LA0[i] = LA0[j];
            LA1[i] = LA1[j];
            LB0[i] = LB0[j];
            LB1[i] = LB1[j];
            HALF[i] = HALF[j];
            INTEN[i] = INTEN[j];
            INTEN_O[i] = INTEN_O[j];
            GROW[i] = GROW[j];
            GROW_O[i] = GROW_O[j];
            LIT[i] = LIT[j];
            PHASE[i] = PHASE[j];
            LAST_HIT[i] = LAST_HIT[j];
            CELL[i] = CELL[j];
            ORIENT[i] = ORIENT[j];
            EXT[i] = EXT[j];
            STATE[i] = STATE[j];
        }
        // Clearing the vacated slot drops its BlockState reference. clear() does the same for
        // every slot.
        STATE[j] = null;
    }

    /** Emit frost quads plus occasional per-patch twinkles. */
    static int render(VertexConsumer out, float partial, double t) {
        int drawn = 0;
        float twinkle = BreathFx39.angle(t, 4.2);
        for (int i = 0; i < n; i++) {
            float in = Mth.m_14179_(partial, INTEN_O[i], INTEN[i]);
            // Skip patches too faint to see.
            if (in <= 0.004f) continue;
            float grow = Mth.m_14179_(partial, GROW_O[i], GROW[i]);
            // For example, a raw growth of 0.5 eases to 0.75.
            grow = 1f - (1f - grow) * (1f - grow); // ease-out: fast bloom, slow settle
            float vis = BreathDraw39.smooth(0f, 0.55f, in);
            // The drawn half-size ranges from 0.28·HALF (just placed, faint) to the full HALF.
            float full = HALF[i] * (0.35f + 0.65f * grow) * (0.8f + 0.2f * vis);
            int face = FACE[i];
            double minA = face <= 3 ? BX[i] : BZ[i];
            double minB = face <= 1 ? BZ[i] : BY[i];
            // Clip to the box span, or up to one block further along flagged edges.
            double a0 = Math.max((EXT[i] & 1) != 0 ? minA - 1 : minA + LA0[i], CA[i] - full);
            double a1 = Math.min((EXT[i] & 2) != 0 ? minA + 2 : minA + LA1[i], CA[i] + full);
            double b0 = Math.max((EXT[i] & 4) != 0 ? minB - 1 : minB + LB0[i], CB[i] - full);
            double b1 = Math.min((EXT[i] & 8) != 0 ? minB + 2 : minB + LB1[i], CB[i] + full);
            if (a1 - a0 < 0.01 || b1 - b0 < 0.01) continue;
            // Texture coordinates are fractions of the unclipped square, so clipping crops the
            // frost texture rather than squashing it.
            float ta0 = (float) ((a0 - (CA[i] - full)) / (2 * full));
            float ta1 = (float) ((a1 - (CA[i] - full)) / (2 * full));
            float tb0 = (float) ((b0 - (CB[i] - full)) / (2 * full));
            float tb1 = (float) ((b1 - (CB[i] - full)) / (2 * full));
            // Even faces point toward the negative axis.
            double sign = (face == 0 || face == 2 || face == 4) ? -1 : 1;
            // Lift off the surface: 6 mm plus a distance-scaled offset against z-fighting.
            double pcx = face <= 3 ? (a0 + a1) * 0.5 : PLANE[i];
            double pcy = face <= 1 ? PLANE[i] : (b0 + b1) * 0.5;
            double pcz = face <= 1 ? (b0 + b1) * 0.5 : (face <= 3 ? PLANE[i] : (a0 + a1) * 0.5);
            double dist = Math.sqrt((pcx - BreathDraw39.camX) * (pcx - BreathDraw39.camX)
                    + (pcy - BreathDraw39.camY) * (pcy - BreathDraw39.camY)
                    + (pcz - BreathDraw39.camZ) * (pcz - BreathDraw39.camZ));
            // At 20 blocks the lift is 0.006 + 0.014 = 0.02.
            double plane = PLANE[i] + sign * (0.006 + dist * 0.0007);
            if (!BreathDraw39.color(0.86f, 0.94f, 1f, 0.72f * vis, 0.06f * vis, LIT[i])) continue;
            // The patch's own cellular shape instead of a plain square.
            int cell = CELL[i];
            float cu0 = BreathDraw39.cellU0(cell), cv0 = BreathDraw39.cellV0(cell);
            float cw = BreathDraw39.cellU1(cell) - cu0, chh = BreathDraw39.cellV1(cell) - cv0;
            int o = ORIENT[i];
            // Corners go a0b0, a1b0, a1b1, a0b1, one consistent winding around the quad.
            emit(out, face, plane, a0, b0, ta0, tb0, o, cu0, cv0, cw, chh);
            emit(out, face, plane, a1, b0, ta1, tb0, o, cu0, cv0, cw, chh);
            emit(out, face, plane, a1, b1, ta1, tb1, o, cu0, cv0, cw, chh);
            emit(out, face, plane, a0, b1, ta0, tb1, o, cu0, cv0, cw, chh);
            BreathDraw39.quads++;
            drawn++;
            if (in > 0.45f && dist < 48) {
                float s = Mth.m_14031_(twinkle + PHASE[i]);
                // Raising the sine to the sixth power turns the twinkle into brief sharp peaks;
                // below 0.05 nothing is drawn.
                s *= s;
                float tw = s * s * s;
                if (tw > 0.05f && BreathDraw39.color(0.9f, 0.97f, 1f, 0.05f * tw, 0.9f * tw * vis, LIT[i])) {
                    // The glint stays 0.04 inside the clipped span. The min/max keep the bounds
                    // ordered when a span is narrower than 0.08.
                    double ga = Mth.m_14008_(CA[i] + Mth.m_14031_(PHASE[i] * 3f) * full * 0.4, Math.min(a0 + 0.04, a1), Math.max(a1 - 0.04, a0));
                    double gb = Mth.m_14008_(CB[i] + Mth.m_14089_(PHASE[i] * 5f) * full * 0.4, Math.min(b0 + 0.04, b1), Math.max(b1 - 0.04, b0));
                    // The glint sits 0.03 off the plane. Beyond about 34 blocks the quad's own
                    // lift exceeds that, within the 48-block twinkle range.
                    double gp = PLANE[i] + sign * 0.03;
                    float gx = (float) ((face <= 3 ? ga : gp) - BreathDraw39.camX);
                    float gy = (float) ((face <= 1 ? gp : gb) - BreathDraw39.camY);
                    float gz = (float) ((face <= 1 ? gb : (face <= 3 ? gp : ga)) - BreathDraw39.camZ);
                    // The sprite is never larger than the smaller clipped span.
                    BreathDraw39.spriteCell(out, gx, gy, gz, Math.min(0.07f + 0.05f * tw, (float) Math.min(a1 - a0, b1 - b0)), PHASE[i], 5);
                }
            }
        }
        return drawn;
    }

    /** One corner of the frost quad: face-local (a,b) → world xyz, with the tile's UV warped
     *  by {@code orient} (UV swap/flip — 8 orientations per cell). */
    private static void emit(VertexConsumer out, int face, double plane,
                             double a, double b, float ta, float tb, int orient,
                             float cu0, float cv0, float cw, float chh) {
        double wx = face <= 3 ? a : plane;
        double wy = face <= 1 ? plane : b;
        double wz = face <= 1 ? b : (face <= 3 ? plane : a);
        float u = ta, v = tb;
        // The swap runs before the flips. Its three bits give the eight orientations.
        if ((orient & 4) != 0) {
            float t = u;
            u = v;
            v = t;
        } // swap
        if ((orient & 1) != 0) u = 1f - u; // flip u
        if ((orient & 2) != 0) v = 1f - v; // flip v
        BreathDraw39.put(out, (float) (wx - BreathDraw39.camX), (float) (wy - BreathDraw39.camY),
                (float) (wz - BreathDraw39.camZ), cu0 + u * cw, cv0 + v * chh);
    }
}
