/*
 * Keeps recent positions of up to 16 entities and draws them as fading ribbons. touch claims or
 * refreshes a slot with a tick stamp, tick appends one sample per live slot to its ring and drops
 * slots left untouched for too long, and render builds each ribbon's points, widths and colours in
 * scratch arrays shared by all slots for BreathDraw39.ribbon. The scratch arrays are refilled for
 * each lane, so each ribbon must be drawn before the next lane is built.
 */
package dev.brivilia.breath39;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Motion trails for moving mobs and other players. Client-side only.
 * Every tracked entity keeps HIST previous positions in a ring buffer. Each trail is drawn as
 * three ribbons that taper and fade towards the tail; the trail fades out by speed and once the
 * entity has not been touched for a while.
 */
final class GaleTrails39 {
    static final int SLOTS = 16, HIST = 10;
    private static final LivingEntity[] ENT = new LivingEntity[SLOTS];
    /**
     * Rings stored flat: slot i uses indices i × HIST up to i × HIST + HIST − 1.
     */
    private static final double[] HX = new double[SLOTS * HIST], HY = new double[SLOTS * HIST],
            HZ = new double[SLOTS * HIST];
    /**
     * COUNT is the number of stored samples (at most HIST), HEAD the index of the newest, TOUCHED
     * the last tick passed to touch.
     */
    private static final int[] COUNT = new int[SLOTS], HEAD = new int[SLOTS], TOUCHED = new int[SLOTS];
    /**
     * Scratch for one ribbon, room for HIST + 1 points.
     */
    private static final float[] PTS = new float[(HIST + 1) * 3], HW = new float[HIST + 1],
            COL = new float[(HIST + 1) * 4], TV = new float[HIST + 1];
    static int active;

    private GaleTrails39() {
    }

    static void clear() {
        for (int i = 0; i < SLOTS; i++) {
            ENT[i] = null;
            COUNT[i] = 0;
        }
        active = 0;
    }

    /** Register or refresh an entity; takes a free slot or replaces the least recently touched one. */
    static void touch(LivingEntity e, int tick) {
        // An entity already held only gets a new stamp and keeps its history.
        int free = -1, oldest = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (ENT[i] == e) {
                TOUCHED[i] = tick;
                return;
            }
            if (free < 0 && ENT[i] == null)
                free = i;
            if (TOUCHED[i] < TOUCHED[oldest])
                oldest = i;
        }
        // An empty slot comes first; otherwise the smallest stamp is replaced, and the lowest
        // index wins a tie.
        int i = free >= 0 ? free : oldest;
        ENT[i] = e;
        COUNT[i] = 0;
        HEAD[i] = 0;
        TOUCHED[i] = tick;
    }

    static void tick(int tick) {
        active = 0;
        for (int i = 0; i < SLOTS; i++) {
            LivingEntity e = ENT[i];
            if (e == null)
                continue;
            // Dropped once more than 40 ticks have passed since the last touch: touched at 100, it
            // goes at tick 141.
            if (e.m_213877_() || !e.m_6084_() || tick - TOUCHED[i] > 40) {
                ENT[i] = null;
                COUNT[i] = 0;
                continue;
            }
            // The head moves before writing, so HEAD always names the newest sample.
            int head = (HEAD[i] + 1) % HIST;
            HEAD[i] = head;
            int k = i * HIST + head;
            HX[k] = e.m_20185_();
            // Samples are taken at half the entity's height.
            HY[k] = e.m_20186_() + e.m_20206_() * 0.5;
            HZ[k] = e.m_20189_();
            if (COUNT[i] < HIST)
                COUNT[i]++;
            active++;
        }
    }

    static int render(VertexConsumer out, float p, int tick, int selfId) {
        int ribbons = 0;
        for (int i = 0; i < SLOTS; i++) {
            LivingEntity e = ENT[i];
            int count = COUNT[i];
            // Needs three samples so that at least two ribbon points exist; the entity with selfId
            // is never drawn.
            if (e == null || count < 3 || e.m_213877_() || e.m_20145_() || e.m_19879_() == selfId)
                continue;
            int head = HEAD[i];
            int k0 = i * HIST + head;
            int km = i * HIST + (head + HIST - 1) % HIST;
            double sx = HX[k0] - HX[km], sy = HY[k0] - HY[km], sz = HZ[k0] - HZ[km];
            // Speed is the distance between the two newest samples, in blocks per tick.
            float speed = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            float since = tick - TOUCHED[i] + p;
            // Speed 0.1 gives 0 and 0.5 gives full; after 20 ticks untouched it fades to 0 at 40.
            // Speed 0.3 at 30 ticks gives 0.5 × 0.5 = 0.25.
            float a = Mth.m_14036_((speed - 0.10F) * 2.5F, 0, 1) * (since < 20 ? 1 : Math.max(0, 1 - (since - 20) / 20));
            if (a <= 0.02F)
                continue;
            float h = e.m_20206_(), w = e.m_20205_();
            double cx = Mth.m_14139_(p, e.f_19854_, e.m_20185_());
            double cy = Mth.m_14139_(p, e.f_19855_, e.m_20186_()) + h * 0.5;
            double cz = Mth.m_14139_(p, e.f_19856_, e.m_20189_());
            double hl = Math.sqrt(sx * sx + sz * sz);
            // Horizontal perpendicular to the motion; with almost no horizontal motion it falls
            // back to the x axis.
            float latX = hl > 1.0e-4 ? (float) (-sz / hl) : 1, latZ = hl > 1.0e-4 ? (float) (sx / hl) : 0;
            float lit = BreathFx39.lightAt(e.m_9236_(), cx, cy, cz);
            for (int lane = 0; lane < 3; lane++) {
                // Lane 0 is the centre; lanes 1 and 2 sit a third of the height above and 0.3 of
                // it below, shifted a quarter width to opposite sides.
                float oy = lane == 0 ? 0 : (lane == 1 ? h * 0.33F : -h * 0.3F);
                float ol = lane == 0 ? 0 : (lane == 1 ? w * 0.25F : -w * 0.25F);
                int n = 0;
                // j = −1 puts the blended current position first; the newest sample at j = 0 is
                // skipped, and older samples follow.
                for (int j = -1; j < count && n <= HIST; j++) {
                    double px, py, pz;
                    if (j < 0) {
                        px = cx;
                        py = cy;
                        pz = cz;
                    }
                    else if (j == 0)
                        continue;
                    else {
                        int kk = i * HIST + (head + HIST - j) % HIST;
                        px = HX[kk];
                        py = HY[kk];
                        pz = HZ[kk];
                    }
                    // s is 1 at the head and falls toward the tail.
                    float f = n / (float) HIST, s = 1 - f;
                    float qx = (float) (px - BreathDraw39.camX) + latX * ol, qy = (float) (py - BreathDraw39.camY) + oy,
                            qz = (float) (pz - BreathDraw39.camZ) + latZ * ol;
                    PTS[n * 3] = qx;
                    PTS[n * 3 + 1] = qy;
                    PTS[n * 3 + 2] = qz;
                    // At speed 0.5 the centre lane's head half-width is (0.045 + 0.025) × 1 × 1.25
                    // = 0.0875.
                    HW[n] = (0.045F + 0.05F * Math.min(1, speed)) * (0.35F + 0.65F * s)
                            * (lane == 0 ? 1.25F : 0.85F);
                    // Fade points that come close to the camera.
                    float near = BreathDraw39.nearFade(Mth.m_14116_(qx * qx + qy * qy + qz * qz), 0.6F, 2.4F);
                    // Alpha falls with s², the glow value only with s, so the tail's fill fades
                    // out before its glow.
                    if (BreathDraw39.color(0.94F, 0.97F, 1, a * 0.30F * s * s * near, a * 0.14F * s * near, lit)) {
                        COL[n * 4] = BreathDraw39.cr;
                        COL[n * 4 + 1] = BreathDraw39.cg;
                        COL[n * 4 + 2] = BreathDraw39.cb;
                        COL[n * 4 + 3] = BreathDraw39.ca;
                    }
                    else {
                        COL[n * 4] = COL[n * 4 + 1] = COL[n * 4 + 2] = COL[n * 4 + 3] = 0;
                    }
                    // Fixed texture row for every point.
                    TV[n] = .375f;
                    n++;
                }
                // A lane with fewer than two points cannot form a ribbon.
                if (n < 2)
                    continue;
                BreathDraw39.ribbon(out, PTS, HW, COL, TV, n, .0078125f, .2421875f);
                ribbons++;
            }
        }
        return ribbons;
    }
}
