package dev.brivilia.scorch40.client;

import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Client-side picking for Scorch's laser: where the beam ends on blocks
 * (exact VoxelShape boxes) and entities. Works in double precision, with an
 * identity-keyed VoxelShape -> flattened box cache so repeated traces walk the
 * grid without re-deriving boxes.
 */
final class ScorchTrace40 {

    /**
     * Values of type. BLOCK is set only by hit(), so trace() resets type to MISS before each walk.
     */
    static final int MISS = 0, BLOCK = 1, ENTITY = 2;

    /** Results of the last trace; type says what was hit. */
    static int type;
    static double hitX, hitY, hitZ;
    static int blockX, blockY, blockZ;
    /**
     * Face codes name the direction of travel into the block: 0/1 moving +Y/-Y, 2/3 +Z/-Z, 4/5
     * +X/-X. shapeHit and faceAgainst use the same codes.
     */
    static int face;
    /** Eye and unit view direction of the last trace. */
    static double eyeX, eyeY, eyeZ;
    static double dirX, dirY, dirZ;

    /**
     * Shared scratch position, like the static results, so two traces must not run at once.
     */
    private static final BlockPos.MutableBlockPos MPOS = new BlockPos.MutableBlockPos();

    /** Flattened axis boxes per shape, keyed by identity. */
    private static final IdentityHashMap<VoxelShape, double[]> BOXES = new IdentityHashMap<>();

    private ScorchTrace40() {}

    static void clearCache() {
        BOXES.clear();
    }

    /**
     * March a ray from the player's eye along their view for {@code range}.
     * Stops at the first block whose collision shape the ray enters; then the
     * candidate entities (hitboxes inflated by 0.15) are tested along the
     * segment up to that point, and the nearest one wins.
     *
     * @return true when anything was hit (type says what); false on a clean
     *         miss.
     */
    static boolean trace(ClientLevel level, AbstractClientPlayer player,
            float partial, double range, boolean entities,
            LivingEntity[] cand, int candN) {
        eyeX = Mth.m_14139_(partial, player.f_19854_, player.m_20185_());
        eyeY = Mth.m_14139_(partial, player.f_19855_, player.m_20186_())
                + player.m_20192_();
        eyeZ = Mth.m_14139_(partial, player.f_19856_, player.m_20189_());
        // Direction from the interpolated view rotation.
        float xr = player.m_5686_(partial) * ((float) Math.PI / 180F);
        float yr = -player.m_5675_(partial) * ((float) Math.PI / 180F);
        float cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr);
        float cx = Mth.m_14089_(xr), sx = Mth.m_14031_(xr);
        // The direction is unit length, since cx²(sy² + cy²) + sx² = 1, so every t below is in
        // blocks. Pitch 0 and yaw 0 give (0, 0, 1).
        dirX = sy * cx;
        dirY = -sx;
        dirZ = cy * cx;

        type = MISS;
        double tBlock = blocks(level, range);
        // The entity segment ends at the block hit, so an entity behind a wall cannot win.
        double tEnd = tBlock >= 0 ? tBlock : range;

        if (entities && candN > 0) {
            double ex = eyeX + dirX * tEnd, ey = eyeY + dirY * tEnd, ez = eyeZ + dirZ * tEnd;
            double bestT = Double.MAX_VALUE;
            for (int i = 0; i < candN; i++) {
                LivingEntity e = cand[i];
                if (e == null || e == player || !e.m_6084_()) continue;
                if (!e.m_6087_() || e.m_5833_() || e.m_20365_(player)) continue;
                AABB bb = e.m_20191_();
                // segmentBox returns -1 when the segment starts inside the box, so an entity whose
                // inflated box holds the eye is never picked.
                double t = segmentBox(eyeX, eyeY, eyeZ, ex, ey, ez,
                        bb.f_82288_ - 0.15, bb.f_82289_ - 0.15, bb.f_82290_ - 0.15,
                        bb.f_82291_ + 0.15, bb.f_82292_ + 0.15, bb.f_82293_ + 0.15);
                if (t >= 0 && t < bestT) bestT = t;
            }
            if (bestT != Double.MAX_VALUE) {
                type = ENTITY;
                // segmentBox answers a fraction of the segment: 0.5 on a 20-block segment is 10
                // blocks. blockX through face keep any earlier block result even under ENTITY.
                double t = bestT * tEnd;
                hitX = eyeX + dirX * t;
                hitY = eyeY + dirY * t;
                hitZ = eyeZ + dirZ * t;
                return true;
            }
        }
        return type == BLOCK;
    }

    /**
     * Amanatides-Woo grid walk. Per traversed block: if the collision shape is
     * the full cube, the entry is the face we stepped across. Otherwise the
     * shape's boxes are intersected directly. Returns the hit distance, or -1.
     */
    private static double blocks(ClientLevel level, double range) {
        int x = Mth.m_14107_(eyeX), y = Mth.m_14107_(eyeY), z = Mth.m_14107_(eyeZ);
        int stepX = dirX > 0 ? 1 : dirX < 0 ? -1 : 0;
        int stepY = dirY > 0 ? 1 : dirY < 0 ? -1 : 0;
        int stepZ = dirZ > 0 ? 1 : dirZ < 0 ? -1 : 0;
        // Ray distance per whole block on that axis; dirX 0.5 gives 2.
        double tDeltaX = stepX != 0 ? 1.0 / Math.abs(dirX) : Double.MAX_VALUE;
        double tDeltaY = stepY != 0 ? 1.0 / Math.abs(dirY) : Double.MAX_VALUE;
        double tDeltaZ = stepZ != 0 ? 1.0 / Math.abs(dirZ) : Double.MAX_VALUE;
        // Distance to the first cell boundary; eyeX 3.25 with dirX 0.5 gives (4 - 3.25) / 0.5 =
        // 1.5.
        double tMaxX = stepX > 0 ? (x + 1 - eyeX) / dirX
                : stepX < 0 ? (eyeX - x) / -dirX : Double.MAX_VALUE;
        double tMaxY = stepY > 0 ? (y + 1 - eyeY) / dirY
                : stepY < 0 ? (eyeY - y) / -dirY : Double.MAX_VALUE;
        double tMaxZ = stepZ > 0 ? (z + 1 - eyeZ) / dirZ
                : stepZ < 0 ? (eyeZ - z) / -dirZ : Double.MAX_VALUE;
        double tEnter = 0;
        int enterFace = -1;
        // A ray crosses at most about 1.73 * range + 1 cells, so ranges up to roughly 295 blocks
        // end at the range check before the 512-cell cap.
        for (int guard = 0; guard < 512; guard++) {
            if (tEnter > range) return -1;
            if (level.m_151562_(y)) {
                // Rows where m_151562_ holds are not sampled. Once y is past either bound and not
                // heading back, no later cell can be in bounds, so the walk ends.
                if (y < level.m_141937_() && stepY <= 0) return -1;
                if (y >= level.m_151558_() && stepY >= 0) return -1;
            } else {
                BlockState state = level.m_8055_(MPOS.m_122178_(x, y, z));
                if (!state.m_60795_()) {
                    VoxelShape shape = state.m_60812_(level, MPOS);
                    if (!shape.m_83281_()) {
                        // Identity test against the shared full cube; any other full shape takes
                        // the box path.
                        if (shape == Shapes.m_83144_()) {
                            // enterFace is -1 only in the starting cell, so a full cube there
                            // means the eye is inside it: hit at distance 0.
                            if (enterFace >= 0) return hit(x, y, z, tEnter, enterFace, range);
                            return hit(x, y, z, 0, faceAgainst(), range);
                        }
                        // Box entries earlier than tEnter, outside this cell, are dropped through
                        // tMin.
                        if (shapeHit(shape, x, y, z, tEnter)) return hit(x, y, z, boxT, boxFace, range);
                    }
                }
            }
            // On ties X never steps first: equal X and Y steps Y, equal X and Z steps Z.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX; tEnter = tMaxX; tMaxX += tDeltaX;
                enterFace = stepX > 0 ? 4 : 5;
            } else if (tMaxY < tMaxZ) {
                y += stepY; tEnter = tMaxY; tMaxY += tDeltaY;
                enterFace = stepY > 0 ? 0 : 1;
            } else {
                z += stepZ; tEnter = tMaxZ; tMaxZ += tDeltaZ;
                enterFace = stepZ > 0 ? 2 : 3;
            }
        }
        return -1;
    }

    /** Face for a hit with the eye already inside a full block: chosen by the
     *  dominant axis of travel. */
    private static int faceAgainst() {
        double ax = Math.abs(dirX), ay = Math.abs(dirY), az = Math.abs(dirZ);
        // Ties prefer Y, then X.
        if (ay >= ax && ay >= az) return dirY > 0 ? 0 : 1;
        if (ax >= az) return dirX > 0 ? 4 : 5;
        return dirZ > 0 ? 2 : 3;
    }

    private static double hit(int x, int y, int z, double t, int f, double range) {
        // Past range counts as a miss and leaves type untouched.
        if (t > range) return -1;
        type = BLOCK;
        blockX = x; blockY = y; blockZ = z;
        face = f;
        hitX = eyeX + dirX * t;
        hitY = eyeY + dirY * t;
        hitZ = eyeZ + dirZ * t;
        return t;
    }

    /** Produced by shapeHit; avoids a result allocation per block. */
    private static double boxT;
    private static int boxFace;

    /**
     * Slab-test the ray against every box of a shape, picking the nearest
     * entry at or past {@code tMin}. The flattened boxes are cached by
     * identity; the cache is cleared once it grows past 1024 entries.
     */
    private static boolean shapeHit(VoxelShape shape, int x, int y, int z, double tMin) {
        double[] boxes = BOXES.get(shape);
        if (boxes == null) {
            List<AABB> list = shape.m_83299_();
            boxes = new double[list.size() * 6];
            for (int i = 0; i < list.size(); i++) {
                AABB bb = list.get(i);
                // Six doubles per box: min x, y, z, then max x, y, z, in block-local units.
                boxes[i * 6 + 0] = bb.f_82288_; boxes[i * 6 + 1] = bb.f_82289_;
                boxes[i * 6 + 2] = bb.f_82290_; boxes[i * 6 + 3] = bb.f_82291_;
                boxes[i * 6 + 4] = bb.f_82292_; boxes[i * 6 + 5] = bb.f_82293_;
            }
            // Cleared wholesale; the shape just derived is still added afterwards.
            if (BOXES.size() > 1024) BOXES.clear();
            BOXES.put(shape, boxes);
        }
        boolean found = false;
        double best = Double.MAX_VALUE;
        int bestFace = 1;
        for (int i = 0; i < boxes.length; i += 6) {
            double t0 = 0, t1 = Double.MAX_VALUE;
            int f = -1;
            for (int axis = 0; axis < 3; axis++) {
                // The ray origin is moved into the block's local frame, where the cached boxes
                // live.
                double o = axis == 0 ? eyeX - x : axis == 1 ? eyeY - y : eyeZ - z;
                double d = axis == 0 ? dirX : axis == 1 ? dirY : dirZ;
                double lo = boxes[i + axis], hi = boxes[i + 3 + axis];
                // Parallel to this axis: a miss unless the origin lies within the slab.
                if (Math.abs(d) < 1e-9) {
                    if (o < lo || o > hi) { t0 = Double.MAX_VALUE; break; }
                    continue;
                }
                double ta = (lo - o) / d, tb = (hi - o) / d;
                int fa;
                if (ta > tb) { double s = ta; ta = tb; tb = s;
                    fa = axis == 0 ? 5 : axis == 1 ? 1 : 3; }
                else fa = axis == 0 ? 4 : axis == 1 ? 0 : 2;
                // f stays -1 when no slab raises the entry above 0, meaning the origin is inside
                // the box; the check below rejects such boxes.
                if (ta > t0) { t0 = ta; f = fa; }
                if (tb < t1) t1 = tb;
                if (t0 > t1) break;
            }
            // The 1e-7 slack keeps an entry lying exactly on the cell boundary.
            if (t0 <= t1 && t0 >= tMin - 1e-7 && f >= 0 && t0 < best) {
                best = t0; bestFace = f; found = true;
            }
        }
        // boxT and boxFace mean something only when this returns true.
        boxT = best; boxFace = bestFace;
        return found;
    }

    /** Slab test of the segment against a box: the entry fraction along the
     *  segment in [0, 1], or -1 when it misses or starts inside. */
    private static double segmentBox(double x0, double y0, double z0,
            double x1, double y1, double z1,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double t0 = 0, t1 = 1;
        boolean entered = false;
        for (int axis = 0; axis < 3; axis++) {
            double o = axis == 0 ? x0 : axis == 1 ? y0 : z0;
            double d = axis == 0 ? dx : axis == 1 ? dy : dz;
            double lo = axis == 0 ? minX : axis == 1 ? minY : minZ;
            double hi = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
            if (Math.abs(d) < 1e-12) {
                if (o < lo || o > hi) return -1;
                continue;
            }
            double ta = (lo - o) / d, tb = (hi - o) / d;
            if (ta > tb) { double s = ta; ta = tb; tb = s; }
            // Starting inside on every axis leaves entered false, which is reported as -1.
            if (ta > t0) { t0 = ta; entered = true; }
            if (tb < t1) t1 = tb;
            if (t0 > t1) return -1;
        }
        return entered ? t0 : -1;
    }
}
