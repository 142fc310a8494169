/*
 * Keeps up to 192 smoke puffs in parallel arrays, packed into indices 0 to n-1. tick ages, moves
 * and relights the puffs, swap-removing expired ones. It then spawns at most five new ones from
 * ScorchMarks40's recent marks and spots while they are hot. draw runs per frame after
 * ScorchDraw40.begin, because it reads camX and relies on put's matrix. It interpolates each puff
 * by the partial tick and writes premultiplied, camera-facing quads into the smoke buffer, which a
 * flushSmoke call then ends and draws.
 */
package dev.brivilia.scorch40.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3f;

/**
 * Smoke puffs rising from still-hot scorch marks and spots, capped at CAP.
 * Puffs spawn on a burn's face, rise, drift with a slow sway and fade out.
 */
final class ScorchSmoke40 {
    /**
     * Fixed capacity; spawnOnFace drops new puffs while n has reached it.
     */
    static final int CAP = 192;

    /**
     * Slot i of every array is valid only for i < n.
     */
    private static final double[] X = new double[CAP];
    private static final double[] Y = new double[CAP];
    private static final double[] Z = new double[CAP];
    private static final float[] VX = new float[CAP], VY = new float[CAP], VZ = new float[CAP];
    private static final float[] AGE = new float[CAP], LIFE = new float[CAP];
    /**
     * SIZE is a half-width, since draw spans each quad from -a to +a. SPIN is added to ROT every
     * tick.
     */
    private static final float[] SIZE = new float[CAP], ROT = new float[CAP], SPIN = new float[CAP];
    /** Light factor, refreshed every 8 ticks. */
    private static final float[] LIT = new float[CAP];
    // puff strength, set from the burn's heat at spawn
    private static final float[] STR = new float[CAP];
    /**
     * Phase offset that makes each puff's sway differ.
     */
    private static final float[] SEED = new float[CAP];
    static int n;
    /**
     * Running totals that nothing here resets; drawnFrames counts only draw calls made while any
     * puff is live.
     */
    static int spawned, drawnFrames;

    /**
     * Refreshed at the start of each tick and read by lightAt.
     */
    private static float skyBright = 1.0f;
    private static final BlockPos.MutableBlockPos LPOS = new BlockPos.MutableBlockPos();

    private ScorchSmoke40() {}

    /**
     * Only the count is zeroed; stale slot data is overwritten on the next spawns.
     */
    static void clear() { n = 0; }

    private static float lightAt(ClientLevel level, double x, double y, double z) {
        LPOS.m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        int block = level.m_45517_(LightLayer.BLOCK, LPOS);
        int sky = level.m_45517_(LightLayer.SKY, LPOS);
        // Maps the brighter of block light and dimmed sky light into [0.18, 1]. With block 0, sky
        // 15 and skyBright 0.5: f = 0.5 and the result is 0.18 + 0.41 = 0.59.
        float f = Math.max(block / 15.0f, (sky / 15.0f) * skyBright);
        return 0.18f + 0.82f * f;
    }

    /**
     * Per-tick: age and move the puffs (expired ones are swap-removed),
     * refresh their light every 8 ticks, and spawn new puffs from fresh
     * burns scaled by the particle setting.
     */
    static void tick(ClientLevel level, double now) {
        skyBright = level.m_104805_(1.0f);

        // integrate + expire
        int i = 0;
        // i advances only when nothing is removed, because remove moves the last puff into slot i
        // and that puff still needs this tick's update.
        while (i < n) {
            AGE[i] += 1.0f;
            if (AGE[i] >= LIFE[i]) {
                remove(i);
                continue;
            }
            // Position uses the previous tick's velocity. Vertical speed then rises by 0.0011 per
            // tick to 0.055, which a puff starting at 0.012 reaches after about 39 ticks.
            X[i] += VX[i];
            Y[i] += VY[i];
            Z[i] += VZ[i];
            // rise, capped
            VY[i] = Math.min(VY[i] + 0.0011f, 0.055f);
            // wind: a slow low-frequency sway, different per particle
            float sway = Mth.m_14031_(AGE[i] * 0.21f + SEED[i]) * 0.0016f;
            // Damping of 0.94 per tick fades the spawn push: 0.012 falls to about 0.0065 after 10
            // ticks, leaving mostly sway.
            VX[i] = VX[i] * 0.94f + sway;
            VZ[i] = VZ[i] * 0.94f + Mth.m_14089_(AGE[i] * 0.17f + SEED[i] * 1.3f) * 0.0012f;
            ROT[i] += SPIN[i];
            // Relights when the whole age is a multiple of 8; spawn sets the first value.
            if ((((int) AGE[i]) & 7) == 0) {
                LIT[i] = lightAt(level, X[i], Y[i], Z[i]);
            }
            i++;
        }

        // spawn: from burn cells, fresh-biased
        ParticleStatus status = Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();
        // DECREASED halves spawn chances; any other setting below ALL stops spawning, but existing
        // puffs still tick and draw.
        float density = status == ParticleStatus.ALL ? 1.0f
                : (status == ParticleStatus.DECREASED ? 0.5f : 0.0f);
        if (density <= 0) {
            return;
        }
        // Shared by marks and spots; marks go first, so spots get what is left.
        int budget = 5;
        int old = 0;
        int idx = ScorchMarks40.head;
        int count = Math.min(ScorchMarks40.used, 900);
        for (int k = 0; k < count && budget > 0; k++) {
            // Walks backwards from head, newest first, wrapping from 0 to 4095, over at most 900
            // used entries.
            idx = idx == 0 ? 4095 : idx - 1;
            if (!ScorchMarks40.ALIVE[idx]) continue;
            double age = now - ScorchMarks40.T1[idx];
            if (age > 60.0) {
                // After more than 80 marks older than 60 the scan stops early.
                if (++old > 80) break;
                continue;
            }
            if (age < 4.0) continue;
            float heat = 1.0f - (float) (age / 60.0);
            int kind = ScorchMarks40.KIND[idx];
            // Heat falls linearly from 1 at age 0 to 0 at age 60. At age 15 (heat 0.75), kind 1 on
            // ALL gives p = 0.07*0.75*2.4 = 0.126.
            float p = 0.07f * heat * (kind == 1 ? 2.4f : 1.0f) * density;
            if (!(ScorchMarks40.rand() < p)) continue;
            float t = ScorchMarks40.rand();
            // A random point on the segment from (A0, B0) to (A1, B1).
            double a = Mth.m_14139_(t, ScorchMarks40.A0[idx], ScorchMarks40.A1[idx]);
            double b = Mth.m_14139_(t, ScorchMarks40.B0[idx], ScorchMarks40.B1[idx]);
            spawnOnFace(level, ScorchMarks40.FACE[idx], ScorchMarks40.PLANE[idx], a, b, heat, kind);
            budget--;
        }
        for (int s = 0; s < ScorchMarks40.spotUsed && budget > 0; s++) {
            if (!ScorchMarks40.S_ALIVE[s]) continue;
            double age = now - ScorchMarks40.S_T[s];
            if (age > 60.0) continue;
            // A negative age is clamped to 0, so heat never exceeds 1.
            float heat = 1.0f - (float) (Math.max(0.0, age) / 60.0);
            int kind = ScorchMarks40.S_KIND[s];
            float p = 0.2f * heat * (kind == 1 ? 2.0f : 1.0f) * density;
            if (!(ScorchMarks40.rand() < p)) continue;
            float ang = ScorchMarks40.rand() * 6.2831855F;
            // Radius is uniform in length, so spawns gather toward the spot's centre.
            float rr = ScorchMarks40.S_R[s] * ScorchMarks40.rand();
            spawnOnFace(level, ScorchMarks40.S_FACE[s], ScorchMarks40.S_PLANE[s],
                    ScorchMarks40.S_A[s] + Mth.m_14089_(ang) * rr,
                    ScorchMarks40.S_B[s] + Mth.m_14031_(ang) * rr, heat, kind);
            budget--;
        }
    }

    private static void spawnOnFace(ClientLevel level, int f, int plane, double a, double b,
                                    float heat, int kind) {
        if (n >= CAP) return;
        // Face 0/1 is -y/+y, 2/3 is -z/+z and 4/5 is -x/+x. plane is the coordinate along the
        // normal; a and b map to (x, z), (x, y) and (z, y) respectively. The puff starts 0.04 off
        // the face.
        float nx = f == 4 ? -1 : (f == 5 ? 1 : 0);
        float ny = f == 0 ? -1 : (f == 1 ? 1 : 0);
        float nz = f == 2 ? -1 : (f == 3 ? 1 : 0);
        double x = (f <= 3 ? a : plane) + nx * 0.04;
        double y = (f <= 1 ? plane : b) + ny * 0.04;
        double z = (f <= 1 ? b : (f <= 3 ? plane : a)) + nz * 0.04;
        int i = n++;
        X[i] = x; Y[i] = y; Z[i] = z;
        // along the face normal + rise; VY >= 0.012 always
        VX[i] = nx * 0.012f + (ScorchMarks40.rand() - 0.5f) * 0.006f;
        VY[i] = 0.012f + ScorchMarks40.rand() * 0.012f + Math.max(0, ny) * 0.006f;
        VZ[i] = nz * 0.012f + (ScorchMarks40.rand() - 0.5f) * 0.006f;
        AGE[i] = 0;
        // Life is 26 to 48 ticks. Half-size is 0.128 to 0.208 for kind 1 and 0.08 to 0.13
        // otherwise.
        LIFE[i] = 26.0f + ScorchMarks40.rand() * 22.0f;
        SIZE[i] = (kind == 1 ? 0.16f : 0.10f)
                * (0.8f + ScorchMarks40.rand() * 0.5f);
        ROT[i] = (ScorchMarks40.rand() - 0.5f) * 0.6f;
        SPIN[i] = (ScorchMarks40.rand() - 0.5f) * 0.03f;
        SEED[i] = ScorchMarks40.rand() * 6.2831855F;
        // Strength ranges from 0.55 for a cold burn to 1.0 for a fresh one.
        STR[i] = 0.55f + 0.45f * heat;
        LIT[i] = lightAt(level, x, y, z);
        spawned++;
    }

    /**
     * Order is not kept. Any new per-puff array must be copied here too, or moved slots keep stale
     * values.
     */
    private static void remove(int i) {
        int j = --n;
        if (i != j) {
            X[i] = X[j]; Y[i] = Y[j]; Z[i] = Z[j];
            VX[i] = VX[j]; VY[i] = VY[j]; VZ[i] = VZ[j];
            AGE[i] = AGE[j]; LIFE[i] = LIFE[j]; SIZE[i] = SIZE[j];
            ROT[i] = ROT[j]; SPIN[i] = SPIN[j]; LIT[i] = LIT[j];
            STR[i] = STR[j]; SEED[i] = SEED[j];
        }
    }

    /**
     * Build a camera-facing quad for every visible puff into the smoke
     * buffer. All coordinates are camera-relative here and go through
     * {@link ScorchDraw40#put}.
     */
    static void draw(Camera camera, float partial) {
        if (n == 0) return;
        Vector3f left = camera.m_252775_();
        Vector3f up = camera.m_253028_();
        float lx = left.x(), ly = left.y(), lz = left.z();
        float ux = up.x(), uy = up.y(), uz = up.z();
        float u0 = 4f / 512f, u1 = 252f / 512f;
        float v0 = 258f / 512f, v1 = 382f / 512f;
        BufferBuilder out = ScorchDraw40.smokeBuffer();
        for (int i = 0; i < n; i++) {
            float age = AGE[i] + partial;
            // The interpolated age can reach LIFE during a puff's last tick, before tick removes
            // it.
            float t = age / LIFE[i];
            if (t >= 1.0f) continue;
            // Extrapolates by the current velocity, which matches what the next tick will add.
            double x = X[i] + VX[i] * partial;
            double y = Y[i] + VY[i] * partial;
            double z = Z[i] + VZ[i] * partial;
            float cx = (float) (x - ScorchDraw40.camX);
            float cy = (float) (y - ScorchDraw40.camY);
            float cz = (float) (z - ScorchDraw40.camZ);
            float d2 = cx * cx + cy * cy + cz * cz;
            // Skips puffs beyond 48 blocks or within 0.2 of the camera.
            if (d2 > 48f * 48f || d2 < 0.04f) continue;
            // Peak alpha is 0.32*STR, fading in over t in 0 to 0.18 and out over 0.45 to 1 via
            // ScorchArt40.smooth.
            float a = 0.32f * STR[i] * ScorchArt40.smooth(0, 0.18f, t)
                    * (1.0f - ScorchArt40.smooth(0.45f, 1.0f, t));
            if (a < 0.004f) continue;
            // width grows with t, height relatively shorter
            float w = SIZE[i] * (0.6f + 1.6f * t);
            float h = w * (1.7f - 0.5f * t);
            // Rotates the camera's left/up basis by ROT, giving half-width axis a and half-height
            // axis b in the view plane.
            float c = Mth.m_14089_(ROT[i]), s = Mth.m_14031_(ROT[i]);
            float ax = (lx * c + ux * s) * w;
            float ay = (ly * c + uy * s) * w;
            float az = (lz * c + uz * s) * w;
            float bx = (ux * c - lx * s) * h;
            float by = (uy * c - ly * s) * h;
            float bz = (uz * c - lz * s) * h;
            // light-scaled, slightly warm grey, premultiplied by alpha
            float lit = LIT[i];
            float grey = 0.68f * lit;
            // Colour is multiplied by a to suit the premultiplied blend of SMOKE_TYPE.
            float pr = grey * 1.02f * a, pg = grey * a, pb = grey * 0.97f * a;
            // One count per quad, for the four put calls that follow.
            ScorchDraw40.countSmoke();
            ScorchDraw40.put(out, cx + ax - bx, cy + ay - by, cz + az - bz, pr, pg, pb, a, u0, v1);
            ScorchDraw40.put(out, cx - ax - bx, cy - ay - by, cz - az - bz, pr, pg, pb, a, u1, v1);
            ScorchDraw40.put(out, cx - ax + bx, cy - ay + by, cz - az + bz, pr, pg, pb, a, u1, v0);
            ScorchDraw40.put(out, cx + ax + bx, cy + ay + by, cz + az + bz, pr, pg, pb, a, u0, v0);
        }
        drawnFrames++;
    }
}
