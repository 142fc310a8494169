package dev.brivilia.scorch40.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Surface state in parallel arrays: a ring of committed segments, a small ring of dwell discs,
 * and per-player pen state.
 */
final class ScorchMarks40 {

    private ScorchMarks40() {}

    // ---- tunables ----
    static final int CAP = 4096;          // segment ring
    static final int SPOT_CAP = 256;      // dwell-disc ring

    static final double HOT = 60.0;       // age a burn reads hot
    static final double LIFE = 240.0;     // age at full dark tone
    static final double FADE = 60.0;      // dark -> gone
    static final double STEP = 0.22;      // commit step length
    static final double MIN_STEP = 0.06;  // minimum commit step at a bend
    static final double JUMP = 1.0;       // pen-up discontinuity distance
    static final double CULL = 64.0;      // render distance, blocks (squared below)

    static final float[] CHAR_HW = {0.18f, 0.40f};   // char half-width per kind
    static final float[] RIM_HW = {0.165f, 0.36f};   // hot rim half-width
    static final float[] CORE_HW = {0.075f, 0.17f};  // hot core half-width
    static final float[] GLOW_HW = {0.34f, 0.62f};   // heat glow half-width

    static final float[] PERIOD = {1.5f, 3.0f};      // strip length per u unit

    static final float[] SPOT_MIN = {0.08f, 0.18f};
    static final float[] SPOT_MAX = {0.30f, 0.50f};
    static final double[] DWELL_R = {0.26, 0.40};    // dwell cluster radius

    private static final float TAPER = 0.40f;        // shoulder width as a fraction of HW
    private static final float CHAR_R = 0.11f, CHAR_G = 0.095f, CHAR_B = 0.085f; // char colour

    // ---- segment ring ----
    static final byte[] FACE = new byte[CAP];
    static final byte[] KIND = new byte[CAP];       // 0 beam, 1 blast
    static final boolean[] ALIVE = new boolean[CAP];
    static final boolean[] LIVE = new boolean[CAP]; // this pen's still-growing segment
    static final boolean[] EDGE = new boolean[CAP]; // glow bounds reach outside the host cell
    static final int[] GEN = new int[CAP];          // pen handles validate against this
    static final int[] PLANE = new int[CAP];
    static final double[] A0 = new double[CAP];                 // logical endpoints
    static final double[] B0 = new double[CAP];
    static final double[] A1 = new double[CAP];
    static final double[] B1 = new double[CAP];
    static final float[] OA0 = new float[CAP];                  // side offsets = the
    static final float[] OB0 = new float[CAP];                  //  bend-shaped bisector
    static final float[] OA1 = new float[CAP];                  //  normals
    static final float[] OB1 = new float[CAP];
    static final float[] U0 = new float[CAP];                   // texture u along the strip
    static final float[] U1 = new float[CAP];
    static final double[] T0 = new double[CAP];
    static final double[] T1 = new double[CAP];
    static final float[] JIT = new float[CAP];
    static final int[] HI = new int[CAP];                       // host cell
    static final int[] HJ = new int[CAP];
    static final int[] MASK = new int[CAP];                     // 5x5 markable window; bit 12 = host
    static final BlockState[] STATE = new BlockState[CAP];      // host state, adopted on same-surface changes
    static int head;
    static int used;
    static int pollCursor;

    static final byte[] S_FACE = new byte[SPOT_CAP];
    static final byte[] S_KIND = new byte[SPOT_CAP];
    static final boolean[] S_ALIVE = new boolean[SPOT_CAP];
    static final int[] S_GEN = new int[SPOT_CAP];
    static final int[] S_PLANE = new int[SPOT_CAP];
    static final double[] S_A = new double[SPOT_CAP];
    static final double[] S_B = new double[SPOT_CAP];
    static final float[] S_R = new float[SPOT_CAP];           // disc radius
    static final double[] S_T = new double[SPOT_CAP];         // last dwell update: heat keys on recency
    static final float[] S_ROT = new float[SPOT_CAP];
    static final int[] S_HI = new int[SPOT_CAP];
    static final int[] S_HJ = new int[SPOT_CAP];
    static final int[] S_MASK = new int[SPOT_CAP];
    static final BlockState[] S_STATE = new BlockState[SPOT_CAP];
    static int spotHead;
    static int spotUsed;
    static int alive;                                           // alive segments
    static int spotsAlive;
    // lifecycle counters
    static int maxAlive;
    static int segmentsEver;
    static int spotsEver;
    static int dropped;
    static int removedByBlock;
    static int expired;
    static int commits;
    static int breaksPlane;
    static int breaksJump;
    static int breaksOther;

    static int layFrames;
    static int firstPersonLayFrames;
    static int blastLayFrames;
    static int drawFrames;
    static int lastDrawnSegments;
    static int lastDrawnSpots;
    static int clippedPieces;

    private static final Int2ObjectOpenHashMap<Pen> PENS = new Int2ObjectOpenHashMap<>();

    // reusable scratch positions
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();
    private static final BlockPos.MutableBlockPos NPOS = new BlockPos.MutableBlockPos();

    // ---- per-player pen: everything the emitter remembers between layFrames ----
    static final class Pen {
        AbstractClientPlayer player;
        long seen;
        boolean firing;                 // firing this frame
        boolean blast;
        int firingTicks;                // consecutive firing ticks
        LivingEntity[] cand = new LivingEntity[8];  // per-pen candidate buffer
        int candN;
        boolean down;                   // pen on paper
        int face, plane, kind;
        double comA, comB;              // last committed point
        double headA, headB, headT;     // current head position and time
        int comI, comJ;
        int live = -1, liveGen;         // the growing segment
        int prev = -1, prevGen;         // the last finished one (geometry welds)
        boolean linked;
        float prevDirA, prevDirB;
        double ancA, ancB, ancT = -1;   // dwell anchor: position + settle time
        int ancI, ancJ;
        int spot = -1, spotGen;         // this dwell's disc (grown in place)
    }

    static float rand() {
        rng ^= rng << 13;
        rng ^= rng >>> 17;
        rng ^= rng << 5;
        // The top 8 bits are discarded; the low 24 bits over 2^24 give a value in [0, 1).
        return (rng & 0x00FFFFFF) / 16777216f;
    }
    private static int rng = 0x2545F491;

    static Int2ObjectOpenHashMap<Pen> pens() {
        return PENS;
    }

    /** Drops every mark and pen. */
    static void clear() {
        // GEN is not reset, so generations keep rising across clears.
        for (int i = 0; i < CAP; i++) {
            ALIVE[i] = false;
            LIVE[i] = false;
            STATE[i] = null;
        }
        for (int i = 0; i < SPOT_CAP; i++) {
            S_ALIVE[i] = false;
            S_STATE[i] = null;
        }
        head = 0;
        used = 0;
        pollCursor = 0;
        spotHead = 0;
        spotUsed = 0;
        alive = 0;
        spotsAlive = 0;
        PENS.clear();
        ScorchTrace40.clearCache();
    }

    // the marked cell behind a face: coordinate -> block position, all six faces
    private static BlockPos.MutableBlockPos block(BlockPos.MutableBlockPos out, int f, int p, int i, int j) {
        return switch (f) {
            case 0 -> out.m_122178_(i, p, j);       // DOWN: i x, j z
            // Faces 1, 3 and 5 carry plane = cell + 1 (see planeOf), so the cell is one back.
            case 1 -> out.m_122178_(i, p - 1, j);   // UP
            case 2 -> out.m_122178_(i, j, p);       // NORTH: j y, i x
            case 3 -> out.m_122178_(i, j, p - 1);   // SOUTH
            case 4 -> out.m_122178_(p, j, i);       // WEST: j y, i z
            default -> out.m_122178_(p - 1, j, i);  // EAST
        };
    }

    /** The host block if this face can be marked: not air, solid, and not covered by a solid
     *  block in front of the face; else null. */
    static BlockState markable(ClientLevel level, int f, int p, int i, int j) {
        block(MPOS, f, p, i, j);
        BlockState st = level.m_8055_(MPOS);
        if (st.m_60795_() || !st.m_60804_(level, MPOS)) return null;
        // not occluded: no solid cell on the near side of the cell plane
        NPOS.m_122178_(MPOS.m_123341_() + (f == 4 ? -1 : f == 5 ? 1 : 0),
            MPOS.m_123342_() + (f == 0 ? -1 : f == 1 ? 1 : 0),
            MPOS.m_123343_() + (f == 2 ? -1 : f == 3 ? 1 : 0));
        BlockState front = level.m_8055_(NPOS);
        if (!front.m_60795_() && front.m_60804_(level, NPOS)) return null;
        return st;
    }

    /** The marked cell's position along its face axis = the plane coordinate. */
    static int planeOf(int f, int x, int y, int z) {
        return switch (f) {
            case 0 -> y;
            // The plane is the coordinate of the face itself: the top of the block at y = 64 lies
            // on plane 65.
            case 1 -> y + 1;
            case 2 -> z;
            case 3 -> z + 1;
            case 4 -> x;
            default -> x + 1;
        };
    }

    /** Two states host the same surface: same block, or both in the same block tag. */
    private static boolean sameSurface(BlockState was, BlockState now) {
        // A missing stored state never matches, so the mark is removed.
        if (was == null || now == null) return false;
        return was.m_60734_() == now.m_60734_()
            || (was.m_204336_(BlockTags.f_144274_) && now.m_204336_(BlockTags.f_144274_));
    }

    /** Re-evaluate markable over the +-2 window: 25 bits, bit 12 = the host cell. */
    private static int computeMask(ClientLevel level, int f, int p, int hi, int hj) {
        int mask = 0;
        for (int dj = -2; dj <= 2; dj++)
            for (int di = -2; di <= 2; di++)
                if (markable(level, f, p, hi + di, hj + dj) != null)
                    mask |= 1 << ((dj + 2) * 5 + di + 2);
        return mask;
    }

    // ---- segment ring ----

    private static int allocSegment() {
        int i = head;
        head = (head + 1) % CAP;
        if (used < CAP) used++;
        // The ring overwrites the oldest slot; if it still held a visible mark it is counted as
        // dropped rather than expired.
        if (ALIVE[i]) {
            alive--;
            dropped++;
        }
        // Bumping the generation invalidates any pen handle (live, prev, spot) still pointing at
        // this slot after the ring wraps; handles compare GEN as well as ALIVE.
        GEN[i]++;
        ALIVE[i] = true;
        LIVE[i] = false;
        EDGE[i] = true;         // until finishEdge narrows it
        alive++;
        segmentsEver++;
        if (alive > maxAlive) maxAlive = alive;
        return i;
    }

    private static void kill(int i) {
        if (ALIVE[i]) {
            ALIVE[i] = false;
            LIVE[i] = false;
            STATE[i] = null;
            alive--;
        }
    }

    private static int allocSpot() {
        int i = spotHead;
        spotHead = (spotHead + 1) % SPOT_CAP;
        if (spotUsed < SPOT_CAP) spotUsed++;
        if (S_ALIVE[i]) spotsAlive--;
        S_GEN[i]++;
        S_ALIVE[i] = true;
        spotsAlive++;
        spotsEver++;
        return i;
    }

    private static void killSpot(int i) {
        if (S_ALIVE[i]) {
            S_ALIVE[i] = false;
            S_STATE[i] = null;
            spotsAlive--;
        }
    }

    // ---- writer behavior ----

    /** Lay scorch from one trace of a pen's beam. */
    static void lay(ClientLevel level, Pen pen, float partial, double now) {
        AbstractClientPlayer p = pen.player;
        // Needs at least 2 consecutive firing ticks; otherwise any stroke in progress is lifted.
        if (p == null || !pen.firing || pen.firingTicks < 2) { penUp(pen); return; }
        double range = pen.blast ? 36.0 : 32.0;
        if (!ScorchTrace40.trace(level, p, partial, range, !pen.blast, pen.cand, pen.candN)
            || ScorchTrace40.type != 1) {
            if (pen.down) breaksOther++;
            penUp(pen);
            return;
        }
        int f = ScorchTrace40.face, bx = ScorchTrace40.blockX, by = ScorchTrace40.blockY, bz = ScorchTrace40.blockZ;
        int plane = planeOf(f, bx, by, bz);
        int ci = (f <= 3) ? bx : bz, cj = (f <= 1) ? bz : by;
        if (markable(level, f, plane, ci, cj) == null) {   // host not markable
            if (pen.down) breaksOther++;
            penUp(pen);
            return;
        }
        // Clamped 1e-4 inside the hit cell so the point's cell index stays ci/cj even when the hit
        // lands exactly on a block edge; a = x on faces 0-3 else z, b = z on faces 0-1 else y.
        double a = Mth.m_14008_(f <= 3 ? ScorchTrace40.hitX : ScorchTrace40.hitZ, ci + 1e-4, ci + 1 - 1e-4);
        double b = Mth.m_14008_(f <= 1 ? ScorchTrace40.hitZ : ScorchTrace40.hitY, cj + 1e-4, cj + 1 - 1e-4);
        int kind = pen.blast ? 1 : 0;

        if (pen.down) {
            // A break lifts the pen, and the code below then puts it down at the new hit in the
            // same call.
            if (pen.face != f || pen.plane != plane || pen.kind != kind) {
                breaksPlane++;   // face, plane or kind changed without lifting
                penUp(pen);
            } else {
                double da = a - pen.headA, db = b - pen.headB;
                if (da * da + db * db > 1.0 * 1.0) {   // jump discontinuity
                    breaksJump++;
                    penUp(pen);
                }
            }
        }
        if (pen.down && (pen.live < 0 || GEN[pen.live] != pen.liveGen || !ALIVE[pen.live]))
            penUp(pen); // defensive
        if (!pen.down) {
            penDown(level, pen, f, plane, kind, a, b, ci, cj, now);
        } else {
            penMove(level, pen, a, b, ci, cj, now);
        }
        dwell(level, pen, a, b, ci, cj, now);
        layFrames++;
        if (pen.blast) blastLayFrames++;
        Minecraft mc = Minecraft.m_91087_();
        if (p == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == p)
            firstPersonLayFrames++;
    }

    /** Lift the pen: a too-short live segment is dropped, otherwise its end is tapered and
     *  the segment finished. */
    static void penUp(Pen pen) {
        if (pen.down && pen.live >= 0 && GEN[pen.live] == pen.liveGen && ALIVE[pen.live]) {
            int i = pen.live;
            double la = A1[i] - A0[i], lb = B1[i] - B0[i];
            // 0.0009 is 0.03 squared: a live stub shorter than 0.03 is discarded and the taper
            // moves to the previous segment's end.
            if (la * la + lb * lb < 0.0009) {
                kill(i);
                // taper the previous segment's end instead
                int prev = pen.prev;
                if (pen.linked && prev >= 0 && GEN[prev] == pen.prevGen && ALIVE[prev]) {
                    OA1[prev] *= TAPER;
                    OB1[prev] *= TAPER;
                }
            } else {
                OA1[i] *= TAPER;
                OB1[i] *= TAPER;
                LIVE[i] = false;
                finishEdge(i);
            }
        }
        // The anchor and disc handle reset too, so the next pen-down starts a new dwell and the
        // old disc is left to expire.
        pen.down = false;
        pen.live = -1;
        pen.prev = -1;
        pen.linked = false;
        pen.spot = -1;
        pen.ancT = -1;
    }

    private static void penDown(ClientLevel level, Pen pen, int f, int plane, int kind, double a, double b, int ci, int cj, double now) {
        pen.down = true;
        pen.face = f;
        pen.plane = plane;
        pen.kind = kind;
        pen.comA = a; pen.comB = b; pen.headA = a; pen.headB = b; pen.headT = now;
        pen.comI = ci; pen.comJ = cj;
        pen.prev = -1;
        pen.linked = false;
        int i = startSegment(level, pen, rand() * 8f, now);
        pen.live = i;
        pen.liveGen = GEN[i];
    }

    /** A fresh segment starting at the last committed point. */
    private static int startSegment(ClientLevel level, Pen pen, float u0, double t) {
        int i = allocSegment();
        FACE[i] = (byte) pen.face;
        KIND[i] = (byte) pen.kind;
        PLANE[i] = pen.plane;
        A0[i] = pen.comA;
        B0[i] = pen.comB;
        A1[i] = pen.comA;
        B1[i] = pen.comB;
        OA0[i] = 0;
        OB0[i] = 0;
        OA1[i] = 0;
        OB1[i] = 0;
        U0[i] = u0;
        U1[i] = u0;
        T0[i] = t;
        T1[i] = t;
        JIT[i] = 0.9f + rand() * 0.2f;
        HI[i] = pen.comI;
        HJ[i] = pen.comJ;
        // The window is centred on the cell of the start point; pieces of this segment that leave
        // it are clipped away.
        MASK[i] = computeMask(level, pen.face, pen.plane, pen.comI, pen.comJ);
        // host state at emission
        block(MPOS, pen.face, pen.plane, pen.comI, pen.comJ);
        STATE[i] = level.m_8055_(MPOS);
        LIVE[i] = true;
        return i;
    }

    /** Move the head; commit every STEP, sub-stepping long jumps. */
    private static void penMove(ClientLevel level, Pen pen, double a, double b, int ci, int cj, double now) {
        double da = a - pen.comA, db = b - pen.comB;
        double len = Math.sqrt(da * da + db * db);
        int guard = 0;
        // Long moves are committed in STEP pieces so no single segment spans the whole move.
        // Example: 1.0 away gives commits at 0.22, 0.44 and 0.66, leaving 0.34 > 0.33 for a fourth
        // at 0.88, then 0.12 left for the live segment. The guard caps this at 8 commits per call.
        while (len > 0.33 && guard++ < 8) {      // fast aim: sub-step the commits
            double k = STEP / len;
            double ia = pen.comA + da * k, ib = pen.comB + db * k, it = pen.headT + (now - pen.headT) * k;
            setHead(pen, ia, ib, it);
            // Sub-step commits take their cell from the interpolated point, not from the hit cell.
            commit(level, pen, ia, ib, Mth.m_14107_(ia), Mth.m_14107_(ib), it);
            da = a - pen.comA;
            db = b - pen.comB;
            len = Math.sqrt(da * da + db * db);
        }
        setHead(pen, a, b, now);
        double toward = len;
        // commit early at a bend
        boolean bend = pen.linked && toward > 0 && (1.0 - (pen.prevDirA * da + pen.prevDirB * db) / toward) > 0.09;
        if (len >= STEP || (len >= MIN_STEP && bend))
            commit(level, pen, a, b, ci, cj, now);
    }

    /** The head position moved: update the live segment's endpoint, u coordinate, and its shared
     *  side-offset vector (= corner-bend bisector; welds against the previous segment). */
    private static void setHead(Pen pen, double a, double b, double t) {
        int i = pen.live;
        pen.headA = a;
        pen.headB = b;
        pen.headT = t;
        A1[i] = a;
        B1[i] = b;
        T1[i] = t;
        double la = a - A0[i], lb = b - B0[i];
        double len = Math.sqrt(la * la + lb * lb);
        if (len < 1e-5) return;
        // u advances by length / PERIOD; a 0.22 beam step adds about 0.147.
        U1[i] = U0[i] + (float) (len / PERIOD[pen.kind]);
        float dA = (float) (la / len), dB = (float) (lb / len);
        OA1[i] = -dB;
        OB1[i] = dA;
        int prev = pen.prev;
        if (pen.linked && prev >= 0 && GEN[prev] == pen.prevGen && ALIVE[prev]) {
            float nA1 = -pen.prevDirB, nB1 = pen.prevDirA; // previous normal at its end
            float dot = pen.prevDirA * dA + pen.prevDirB * dB;     // cos of the turn
            // Turns below about 101.5 degrees (cos > -0.2) get a miter; sharper ones fall through
            // to flat cuts.
            if (dot > -0.20f) {
                float mA = nA1 + (-dB);
                float mB = nB1 + dA;
                float ml = Mth.m_14116_(mA * mA + mB * mB);
                if (ml > 1e-3f) {
                    mA /= ml; mB /= ml;
                    // miter join: scale by 1/cos of the half angle, capped at 2
                    float cos = mA * nA1 + mB * nB1;
                    // cos is of the half angle between the two normals; flooring it at 0.5 caps
                    // the miter length at 2x the half-width. The same vector is written to the
                    // previous end and this start so the two strips share vertices.
                    float scale = 1f / Math.max(cos, 0.5f);
                    OA1[prev] = mA * scale; OB1[prev] = mB * scale;
                    OA0[i] = mA * scale; OB0[i] = mB * scale;
                    return;
                }
            }
            // sharp turn: a miter would spike
            OA1[prev] = nA1; OB1[prev] = nB1;       // prev keeps flat perpendicular cuts
            OA0[i] = -dB; OB0[i] = dA;
        } else {
            // With no linked predecessor the strip opens narrowed to TAPER (40 %) of its width.
            OA0[i] = -dB * TAPER; OB0[i] = dA * TAPER; // pen-down opening shoulder
        }
    }

    /** Freeze the live segment at the head and open the next one from the shared endpoint. */
    private static void commit(ClientLevel level, Pen pen, double a, double b, int ci, int cj, double t) {
        int i = pen.live;
        double la = A1[i] - A0[i], lb = B1[i] - B0[i];
        double len = Math.sqrt(la * la + lb * lb);
        if (len < 1e-5) return;
        LIVE[i] = false;
        finishEdge(i);
        pen.prev = i;
        pen.prevGen = GEN[i];
        pen.prevDirA = (float) (la / len);
        pen.prevDirB = (float) (lb / len);
        pen.linked = true;
        pen.comA = a; pen.comB = b; pen.comI = ci; pen.comJ = cj;
        // comA/comB were just moved to the commit point, so the new segment starts exactly where
        // this one ends; u continues from U1 so the texture does not jump.
        int j = startSegment(level, pen, U1[i], t); // u continuity across the commit
        // Overwrites the zero offset startSegment wrote; the shared end offset keeps the seam
        // closed.
        OA0[j] = OA1[i];
        OB0[j] = OB1[i]; // exact shared vertex
        pen.live = j;
        pen.liveGen = GEN[j];
        commits++;
    }

    private static void finishEdge(int i) {
        // The glow half-width times 2.2 is the reach tested; for a beam that is 0.748 past each
        // endpoint.
        float r = GLOW_HW[KIND[i]] * 2.2f; // glow extent bounds the field
        double minA = Math.min(A0[i], A1[i]) - r, maxA = Math.max(A0[i], A1[i]) + r;
        double minB = Math.min(B0[i], B1[i]) - r, maxB = Math.max(B0[i], B1[i]) + r;
        // EDGE marks a segment whose reach leaves its host cell; only such segments, or those with
        // a markable host, get their mask rescanned in tick.
        EDGE[i] = minA < HI[i] || maxA > HI[i] + 1 || minB < HJ[i] || maxB > HJ[i] + 1;
    }

    /** Settled-hold dwell: grow the cluster disc; orphan it on drift. */
    private static void dwell(ClientLevel level, Pen pen, double a, double b, int ci, int cj, double now) {
        double r = DWELL_R[pen.kind];
        double da = a - pen.ancA, db = b - pen.ancB;
        // ancT < 0 is the unset sentinel. Moving more than DWELL_R from the anchor restarts the
        // hold; the disc keeps the radius it had reached.
        if (pen.ancT < 0 || da * da + db * db > r * r) { // drift: fresh anchor
            pen.ancA = a;
            pen.ancB = b;
            pen.ancT = now;
            pen.ancI = ci;
            pen.ancJ = cj;
            pen.spot = -1;          // the old disc orphaned at its last grown radius
            return;
        }
        double held = now - pen.ancT;
        // A disc appears only after the aim has stayed within DWELL_R for 5 time units.
        if (held < 5.0) return;
        int s = pen.spot;
        if (s < 0 || S_GEN[s] != pen.spotGen || !S_ALIVE[s]) {
            s = allocSpot();
            S_FACE[s] = (byte) pen.face;
            S_KIND[s] = (byte) pen.kind;
            S_PLANE[s] = pen.plane;
            S_A[s] = pen.ancA;
            S_B[s] = pen.ancB;
            S_ROT[s] = rand() * (float) (Math.PI * 2);
            S_HI[s] = pen.ancI;
            S_HJ[s] = pen.ancJ;
            S_MASK[s] = computeMask(level, pen.face, pen.plane, pen.ancI, pen.ancJ);
            block(MPOS, pen.face, pen.plane, pen.ancI, pen.ancJ);
            S_STATE[s] = level.m_8055_(MPOS);    // host state at creation
            pen.spot = s;
            pen.spotGen = S_GEN[s];
        }
        float g = ScorchArt40.smooth(5f, 46f, (float) held);
        // Radius eases from SPOT_MIN to SPOT_MAX over holds from 5 to 46; S_T is refreshed each
        // call, so an orphaned disc ages from its last growth.
        S_R[s] = Mth.m_14179_(g, SPOT_MIN[pen.kind], SPOT_MAX[pen.kind]);
        S_T[s] = now;
    }

    /** Periodic upkeep: host checks and expiry. */
    static void tick(ClientLevel level, double now) {
        int n = Math.min(used, 400);
        for (int k = 0; k < n; k++) { // poll at most 400 segments per call
            int i = pollCursor;
            // Modulo used, not CAP, so the cursor only walks slots ever filled; used is at least 1
            // here because n is 0 when used is 0. With 4096 slots and 400 per call, a full sweep
            // takes 11 calls.
            pollCursor = (pollCursor + 1) % used;
            // A live segment is still being extended by its pen, so it is neither expired nor
            // host-checked until committed or lifted.
            if (!ALIVE[i] || LIVE[i]) continue;
            // Expiry keys on the newer endpoint: a segment lives until both ends are older than
            // LIFE + FADE = 300.
            if (now - Math.max(T0[i], T1[i]) > LIFE + FADE) { kill(i); expired++; continue; }
            int f = FACE[i];
            block(MPOS, f, PLANE[i], HI[i], HJ[i]);
            BlockState st = level.m_8055_(MPOS);
            // Reference comparison: any state change triggers the check; a change within the same
            // block or tag that stays solid is adopted and the mark survives.
            if (st != STATE[i]) {   // host changed
                if (!sameSurface(STATE[i], st) || !st.m_60804_(level, MPOS)) { kill(i); removedByBlock++; continue; }
                STATE[i] = st;      // same surface with a new look: adopt
            }
            // rescan marks near an edge, or with a markable host
            if (EDGE[i] || (MASK[i] & 0x1000) != 0) {
                int mask = computeMask(level, f, PLANE[i], HI[i], HJ[i]);
                // Only a host that was markable and stopped being so removes the segment; the rest
                // of the window is refreshed so clipping follows blocks placed or removed nearby.
                if ((MASK[i] & 0x1000) != 0 && (mask & 0x1000) == 0) {
                    kill(i); // the host became unmarkable: remove
                    removedByBlock++;
                    continue;
                }
                MASK[i] = mask;
            }
        }
        // dwell discs: checked every 5 game ticks
        if (level.m_46467_() % 5L == 0L) {
            for (int s = 0; s < spotUsed; s++) {
                if (!S_ALIVE[s]) continue;
                if (now - S_T[s] > LIFE + FADE) { killSpot(s); expired++; continue; }
                block(MPOS, S_FACE[s], S_PLANE[s], S_HI[s], S_HJ[s]);
                BlockState st = level.m_8055_(MPOS);
                if (st != S_STATE[s]) {
                    if (!sameSurface(S_STATE[s], st) || !st.m_60804_(level, MPOS)) { killSpot(s); removedByBlock++; continue; }
                    S_STATE[s] = st;
                }
                int mask = computeMask(level, S_FACE[s], S_PLANE[s], S_HI[s], S_HJ[s]);
                if ((mask & 0x1000) == 0) { killSpot(s); removedByBlock++; }
                else S_MASK[s] = mask;
            }
        }
    }

    // ---- drawing ----

    private static final double[] PA = new double[24], PB = new double[24], PS = new double[24], PV = new double[24];
    private static final double[] WA = new double[24], WB = new double[24], WS = new double[24], WV = new double[24];
    private static final double[] XA = new double[24], XB = new double[24], XS = new double[24], XV = new double[24];

    // per-frame emit context
    private static int eFace, ePlane;
    private static double eOff;
    private static float eU0, eU1, eV0, eV1;
    private static float eR0, eG0, eB0, eA0, eR1, eG1, eB1, eA1;
    private static int eHi, eHj, eMask;
    private static boolean eHot;
    // two vertices x (core rgb, rim rgb, glow rgb, core a, rim a, glow a)
    private static final float[] HEAT = new float[24];

    // heat ramp keyframes over age / HOT
    private static final float[] KS = {0f, 0.15f, 0.33f, 0.50f, 0.67f, 0.85f, 1f};
    private static final float[] CORE_R = {1.00f, 1.00f, 1.00f, 0.92f, 0.66f, 0.36f, 0.00f};
    private static final float[] CORE_G = {0.86f, 0.68f, 0.44f, 0.22f, 0.07f, 0.025f, 0.00f};
    private static final float[] CORE_B = {0.48f, 0.24f, 0.09f, 0.04f, 0.02f, 0.01f, 0.00f};
    private static final float[] RIM_R = {1.00f, 0.95f, 0.85f, 0.66f, 0.44f, 0.22f, 0.00f};
    private static final float[] RIM_G = {0.30f, 0.22f, 0.14f, 0.07f, 0.03f, 0.01f, 0.00f};
    private static final float[] RIM_B = {0.06f, 0.04f, 0.03f, 0.015f, 0.01f, 0.00f, 0.00f};
    private static final float[] CORE_A = {0.95f, 0.95f, 0.93f, 0.85f, 0.70f, 0.40f, 0.00f};
    private static final float[] RIM_A = {0.80f, 0.80f, 0.75f, 0.62f, 0.45f, 0.22f, 0.00f};

    static void draw(double now) {
        lastDrawnSegments = 0;
        lastDrawnSpots = 0;
        if (alive == 0 && spotsAlive == 0) return;
        drawFrames++;
        double cx = ScorchDraw40.camX, cy = ScorchDraw40.camY, cz = ScorchDraw40.camZ;
        float charV0 = 0.5f / 32f, charV1 = 3.5f / 32f;   // texture rows: char band,
        float hotV0 = 4.5f / 32f, hotV1 = 7.5f / 32f;     //  then hot band
        float clock = (float) (now % 100000.0);            // flicker clock

        for (int i = 0; i < used; i++) {
            if (!ALIVE[i]) continue;
            double la = A1[i] - A0[i], lb = B1[i] - B0[i];
            if (la * la + lb * lb < 1e-8) continue;
            int f = FACE[i], plane = PLANE[i];
            if (!facing(f, plane, cx, cy, cz)) continue;
            double ma = (A0[i] + A1[i]) * 0.5, mb = (B0[i] + B1[i]) * 0.5;
            double d2 = dist2(f, plane, ma, mb, cx, cy, cz);
            // CULL is compared squared: 64 blocks is 4096.
            if (d2 > CULL * CULL) continue;
            double age0 = now - T0[i], age1 = now - T1[i];
            if (age0 > LIFE + FADE && age1 > LIFE + FADE) continue;
            float dist = (float) Math.sqrt(d2);
            // Alpha fades from full at 48 blocks to zero at 64.
            float df = 1f - ScorchArt40.smooth(48f, 64f, dist); // distance fade
            int kind = KIND[i];
            float jit = JIT[i];
            // The lift off the face grows with distance: 0.0012 at the camera, 0.0092 at 32
            // blocks.
            eFace = f; ePlane = plane; eOff = 0.0012 + dist * 0.00025;
            eHi = HI[i]; eHj = HJ[i]; eMask = MASK[i]; eU0 = U0[i]; eU1 = U1[i];

            float c0 = charAlpha(age0) * df, c1 = charAlpha(age1) * df;
            eHot = false; eV0 = charV0; eV1 = charV1;
            color(CHAR_R * c0, CHAR_G * c0, CHAR_B * c0, c0, CHAR_R * c1, CHAR_G * c1, CHAR_B * c1, c1);
            strip(ScorchDraw40.charBuffer(), i, CHAR_HW[kind] * jit);
            lastDrawnSegments++;

            // A segment draws hot while either end is younger than HOT; each end gets its own ramp
            // colour.
            if (age0 < HOT || age1 < HOT) {
                eHot = true; eV0 = hotV0; eV1 = hotV1;
                // The index term offsets the flicker phase so neighbouring segments do not pulse
                // in step.
                float fl = 0.93f + 0.07f * Mth.m_14031_(clock * 0.9f + i * 1.7f);
                heat(age0, fl, df, 0);
                heat(age1, fl, df, 12);
                BufferBuilder hot = ScorchDraw40.hotBuffer();
                // glow, then rim, then core
                color(HEAT[6], HEAT[7], HEAT[8], HEAT[11], HEAT[18], HEAT[19], HEAT[20], HEAT[23]);
                strip(hot, i, GLOW_HW[kind] * jit);
                color(HEAT[3], HEAT[4], HEAT[5], HEAT[10], HEAT[15], HEAT[16], HEAT[17], HEAT[22]);
                strip(hot, i, RIM_HW[kind] * jit);
                color(HEAT[0], HEAT[1], HEAT[2], HEAT[9], HEAT[12], HEAT[13], HEAT[14], HEAT[21]);
                strip(hot, i, CORE_HW[kind] * jit);
            }
        }

        // dwell discs
        float cellU0 = 1f / 128f, cellU1 = 63f / 128f, hotU0 = 65f / 128f, hotU1 = 127f / 128f;
        float discV0 = 65f / 256f, discV1 = 127f / 256f;
        for (int s = 0; s < spotUsed; s++) {
            if (!S_ALIVE[s]) continue;
            int f = S_FACE[s], plane = S_PLANE[s];
            if (!facing(f, plane, cx, cy, cz)) continue;
            double d2 = dist2(f, plane, S_A[s], S_B[s], cx, cy, cz);
            if (d2 > CULL * CULL) continue;
            double age = now - S_T[s];
            if (age > LIFE + FADE) continue;
            float dist = (float) Math.sqrt(d2);
            float df = 1f - ScorchArt40.smooth(48f, 64f, dist);
            float r = S_R[s];
            eFace = f; ePlane = plane; eOff = 0.0015 + dist * 0.00025;
            eHi = S_HI[s]; eHj = S_HJ[s]; eMask = S_MASK[s]; eHot = false;
            eU0 = cellU0; eU1 = cellU1; eV0 = discV0; eV1 = discV1;
            float c = charAlpha(age) * df;
            color(CHAR_R * c, CHAR_G * c, CHAR_B * c, c, CHAR_R * c, CHAR_G * c, CHAR_B * c, c);
            disc(ScorchDraw40.charBuffer(), s, r / 0.54f * 0.95f);
            lastDrawnSpots++;
            if (age < HOT) {
                eHot = true; eU0 = hotU0; eU1 = hotU1;
                float fl = 0.92f + 0.08f * Mth.m_14031_(clock * 1.1f + s * 2.3f);
                heat(age, fl, df, 0);
                BufferBuilder hot = ScorchDraw40.hotBuffer();
                color(HEAT[6], HEAT[7], HEAT[8], HEAT[11], HEAT[6], HEAT[7], HEAT[8], HEAT[11]);
                disc(hot, s, r * 2.1f);             // glow
                color(HEAT[3], HEAT[4], HEAT[5], HEAT[10], HEAT[3], HEAT[4], HEAT[5], HEAT[10]);
                disc(hot, s, r / 0.6f);             // rim
                color(HEAT[0], HEAT[1], HEAT[2], HEAT[9], HEAT[0], HEAT[1], HEAT[2], HEAT[9]);
                disc(hot, s, r * 0.62f / 0.6f);     // core
            }
        }
    }

    private static double dist2(int f, int plane, double a, double b, double cx, double cy, double cz) {
        double dx = ((f <= 3 ? a : plane)) - cx;
        double dy = ((f <= 1 ? plane : b)) - cy;
        double dz = ((f <= 1 ? b : (f <= 3 ? plane : a))) - cz;
        // Points more than 2 blocks behind the view direction return infinity so the CULL test
        // drops them too.
        if (dx * ScorchDraw40.lookX + dy * ScorchDraw40.lookY + dz * ScorchDraw40.lookZ < -2.0) return Double.POSITIVE_INFINITY;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Back-face cull: camera on the outward side of the plane. */
    private static boolean facing(int f, int plane, double cx, double cy, double cz) {
        return switch (f) {
            case 0 -> cy < plane;
            case 1 -> cy > plane;
            case 2 -> cz < plane;
            case 3 -> cz > plane;
            case 4 -> cx < plane;
            default -> cx > plane;
        };
    }

    /** Char alpha by age: grows in, holds, then fades out over FADE. */
    static float charAlpha(double age) {
        float a = (float) Math.max(0, age);
        float grow = 0.5f + 0.5f * ScorchArt40.smooth(0f, 34f, a);
        // 0.92 * 0.5 = 0.46 at age 0, 0.92 from age 34, falling to 0 between 240 and 300 (LIFE to
        // LIFE + FADE).
        float fade = a <= LIFE ? 1f : 1f - ScorchArt40.smooth(240f, 300f, a);
        return 0.92f * grow * fade;
    }

    /** Heat colours for one vertex age into HEAT[at..at + 11], interpolated along the ramp. */
    private static void heat(double age, float flicker, float df, int at) {
        float s = (float) Mth.m_14008_(age / HOT, 0, 1);
        int k = 0;
        while (k < KS.length - 2 && s > KS[k + 1]) k++;
        float f = (s - KS[k]) / (KS[k + 1] - KS[k]);
        f = f < 0 ? 0 : f > 1 ? 1 : f;
        float ca = Mth.m_14179_(f, CORE_A[k], CORE_A[k + 1]) * df;
        float ra = Mth.m_14179_(f, RIM_A[k], RIM_A[k + 1]) * df;
        float e = flicker * df;
        float coreR = Mth.m_14179_(f, CORE_R[k], CORE_R[k + 1]);
        float coreG = Mth.m_14179_(f, CORE_G[k], CORE_G[k + 1]);
        float coreB = Mth.m_14179_(f, CORE_B[k], CORE_B[k + 1]);
        float rimR = Mth.m_14179_(f, RIM_R[k], RIM_R[k + 1]);
        float rimG = Mth.m_14179_(f, RIM_G[k], RIM_G[k + 1]);
        float rimB = Mth.m_14179_(f, RIM_B[k], RIM_B[k + 1]);
        float covC = Mth.m_14179_(f, CORE_A[k], CORE_A[k + 1]);
        float covR = Mth.m_14179_(f, RIM_A[k], RIM_A[k + 1]);
        // RGB is scaled by its own coverage and the flicker; alphas use only the distance fade.
        HEAT[at] = coreR * covC * e;
        HEAT[at + 1] = coreG * covC * e;
        HEAT[at + 2] = coreB * covC * e;
        HEAT[at + 3] = rimR * covR * e;
        HEAT[at + 4] = rimG * covR * e;
        HEAT[at + 5] = rimB * covR * e;
        // Glow falls off quadratically with age and reaches zero at HOT.
        float g = (1f - s) * (1f - s);
        HEAT[at + 6] = rimR * 0.30f * g * e;        // glow
        HEAT[at + 7] = rimG * 0.30f * g * e;
        HEAT[at + 8] = rimB * 0.30f * g * e;
        HEAT[at + 9] = ca;
        HEAT[at + 10] = ra;
        HEAT[at + 11] = 0.06f * g * df;             // glow alpha
    }

    private static void color(float r0, float g0, float b0, float a0, float r1, float g1, float b1, float a1) {
        eR0 = r0; eG0 = g0; eB0 = b0; eA0 = a0; eR1 = r1; eG1 = g1; eB1 = b1; eA1 = a1;
    }

    /** One quad along the segment, clipped to the markable cells. */
    private static void strip(BufferBuilder out, int i, float hw) {
        double a0 = A0[i], b0 = B0[i], a1 = A1[i], b1 = B1[i];
        // Corners run +side, -side at the start, then -side, +side at the end, so the quad does
        // not self-cross; PS runs 0 to 1 along the length for colour and u, PV 0 to 1 across for
        // v.
        PA[0] = a0 + OA0[i] * hw; PB[0] = b0 + OB0[i] * hw; PS[0] = 0; PV[0] = 0;
        PA[1] = a0 - OA0[i] * hw; PB[1] = b0 - OB0[i] * hw; PS[1] = 0; PV[1] = 1;
        PA[2] = a1 - OA1[i] * hw; PB[2] = b1 - OB1[i] * hw; PS[2] = 1; PV[2] = 1;
        PA[3] = a1 + OA1[i] * hw; PB[3] = b1 + OB1[i] * hw; PS[3] = 1; PV[3] = 0;
        clipEmit(out);
    }

    /** Dwell disc: a square rotated by the spot's fixed angle, clipped to the markable cells. */
    private static void disc(BufferBuilder out, int s, float r) {
        float c = Mth.m_14089_(S_ROT[s]) * r, n = Mth.m_14031_(S_ROT[s]) * r;
        double ca = S_A[s], cb = S_B[s];
        // A square of half-extent r rotated by S_ROT; c and n are the rotated axis components.
        PA[0] = ca - c + n; PB[0] = cb - n - c; PS[0] = 0; PV[0] = 0;
        PA[1] = ca + c + n; PB[1] = cb + n - c; PS[1] = 1; PV[1] = 0;
        PA[2] = ca + c - n; PB[2] = cb + n + c; PS[2] = 1; PV[2] = 1;
        PA[3] = ca - c - n; PB[3] = cb - n + c; PS[3] = 0; PV[3] = 1;
        clipEmit(out);
    }

    private static boolean bit(int di, int dj) {
        return di >= -2 && di <= 2 && dj >= -2 && dj <= 2
            && (eMask & (1 << ((dj + 2) * 5 + di + 2))) != 0;
    }

    /** Emit the quad clipped to the markable cells: whole if it lies in one cell, else it
     *  walks the 5x5 window and each marked cell's piece emits on its own. */
    private static void clipEmit(BufferBuilder out) {
        double minA = Math.min(Math.min(PA[0], PA[1]), Math.min(PA[2], PA[3]));
        double maxA = Math.max(Math.max(PA[0], PA[1]), Math.max(PA[2], PA[3]));
        double minB = Math.min(Math.min(PB[0], PB[1]), Math.min(PB[2], PB[3]));
        double maxB = Math.max(Math.max(PB[0], PB[1]), Math.max(PB[2], PB[3]));
        // Cell range relative to the host. The 1e-9 keeps a maximum lying exactly on a cell edge
        // in the lower cell.
        int i0 = Mth.m_14107_(minA) - eHi, i1 = Mth.m_14107_(maxA - 1e-9) - eHi;
        int j0 = Mth.m_14107_(minB) - eHj, j1 = Mth.m_14107_(maxB - 1e-9) - eHj;
        // A quad inside a single cell is emitted whole or skipped on that cell's bit, without
        // clipping.
        if (i0 == i1 && j0 == j1) {
            if (bit(i0, j0)) emit(out, PA, PB, PS, PV, 4);
            return;
        }
        // Only the 5x5 window around the host is walked; parts beyond two cells are not drawn.
        for (int dj = Math.max(j0, -2); dj <= Math.min(j1, 2); dj++)
            for (int di = Math.max(i0, -2); di <= Math.min(i1, 2); di++) {
                if (!bit(di, dj)) continue;
                int m = clip(eHi + di, eHi + di + 1, eHj + dj, eHj + dj + 1);
                if (m >= 3) {
                    emit(out, XA, XB, XS, XV, m);
                    clippedPieces++;
                }
            }
    }

    /** Sutherland-Hodgman clip of the quad to one cell's four edges; the result lands in X*. */
    private static int clip(double a0, double a1, double b0, double b1) {
        int n = 4;
        for (int k = 0; k < 4; k++) { WA[k] = PA[k]; WB[k] = PB[k]; WS[k] = PS[k]; WV[k] = PV[k]; }
        // The four passes alternate between the W and X buffers and end in W, so the result is
        // copied back to X.
        n = clipEdge(WA, WB, WS, WV, n, XA, XB, XS, XV, 0, a0);
        n = clipEdge(XA, XB, XS, XV, n, WA, WB, WS, WV, 1, a1);
        n = clipEdge(WA, WB, WS, WV, n, XA, XB, XS, XV, 2, b0);
        n = clipEdge(XA, XB, XS, XV, n, WA, WB, WS, WV, 3, b1);
        for (int k = 0; k < n; k++) { XA[k] = WA[k]; XB[k] = WB[k]; XS[k] = WS[k]; XV[k] = WV[k]; }
        return n;
    }

    private static int clipEdge(double[] ia, double[] ib, double[] is, double[] iv, int n,
                                double[] oa, double[] ob, double[] os, double[] ov, int side, double c) {
        // Fewer than 3 vertices is no area; the piece is dropped.
        if (n < 3) return 0;
        int m = 0;
        for (int k = 0; k < n; k++) {
            int k1 = (k + 1) % n;
            double p0 = side <= 1 ? ia[k] : ib[k];
            double p1 = side <= 1 ? ia[k1] : ib[k1];
            // Even sides keep points at or above c (the lower bound), odd sides at or below it.
            boolean in0 = (side & 1) == 0 ? p0 >= c : p0 <= c;
            boolean in1 = (side & 1) == 0 ? p1 >= c : p1 <= c;
            if (in0) {
                oa[m] = ia[k]; ob[m] = ib[k]; os[m] = is[k]; ov[m] = iv[k];
                m++;
            }
            // Each crossing adds one vertex; m < 23 keeps writes inside the 24-slot buffers. A
            // convex quad clipped to a cell has at most 8 vertices.
            if (in0 != in1 && m < 23) {
                double t = (c - p0) / (p1 - p0);
                oa[m] = ia[k] + (ia[k1] - ia[k]) * t;
                ob[m] = ib[k] + (ib[k1] - ib[k]) * t;
                os[m] = is[k] + (is[k1] - is[k]) * t;
                ov[m] = iv[k] + (iv[k1] - iv[k]) * t;
                m++;
            }
        }
        return m;
    }

    /** Fan-emit a convex polygon as quads (last vertex repeated when a triangle is left). */
    private static void emit(BufferBuilder out, double[] a, double[] b, double[] s, double[] v, int n) {
        // Fan as quads: 5 vertices give (0,1,2,3) and (0,3,4,4); a leftover triangle repeats its
        // last vertex.
        for (int k = 1; k + 1 < n; k += 2) {
            vertex(out, a[0], b[0], s[0], v[0]);
            vertex(out, a[k], b[k], s[k], v[k]);
            vertex(out, a[k + 1], b[k + 1], s[k + 1], v[k + 1]);
            int k3 = Math.min(k + 2, n - 1);
            vertex(out, a[k3], b[k3], s[k3], v[k3]);
            if (eHot) ScorchDraw40.countHot();
            else ScorchDraw40.countChar();
        }
    }

    private static void vertex(BufferBuilder out, double a, double b, double s, double v) {
        // Faces 0, 2 and 4 face the negative axis, so their outward lift is negative.
        double off = (eFace == 0 || eFace == 2 || eFace == 4) ? -eOff : eOff; // lift the mark
        double px = eFace <= 3 ? a : ePlane + off;                            //  off the face,
        double py = eFace <= 1 ? ePlane + off : b;                            //  outward
        double pz = eFace <= 1 ? b : (eFace <= 3 ? ePlane + off : a);
        float fs = (float) s;
        float r = eR0 + (eR1 - eR0) * fs, g = eG0 + (eG1 - eG0) * fs, bl = eB0 + (eB1 - eB0) * fs, al = eA0 + (eA1 - eA0) * fs;
        // Positions go in camera-relative, which keeps the float conversion precise far from the
        // origin.
        ScorchDraw40.put(out, (float) (px - ScorchDraw40.camX), (float) (py - ScorchDraw40.camY), (float) (pz - ScorchDraw40.camZ), r, g, bl, al,
            eU0 + (eU1 - eU0) * fs, eV0 + (eV1 - eV0) * (float) v);
    }
}
