package dev.brivilia.client;

/**
 * Shared, pure-data cape geometry. No GL, no Minecraft access — unit-testable
 * on the JVM. The mesh starts just behind the origin, runs down +Y and bends
 * toward the given free-end direction.
 */
public final class CapeShape6 {
    private CapeShape6() {}

    /**
     * The mesh has (ROWS + 1) × (COLS + 1) vertices: 25 × 13 = 325 vertices, or 975 floats per
     * buffer.
     */
    public static final int ROWS = 24;
    public static final int COLS = 12;
    /** Total path length of the cape from root to hem. */
    public static final float LENGTH = 1.3685f;

    /** Reusable vertex buffers: ((ROWS + 1) * (COLS + 1)) * 3 floats. */
    public static final class Mesh {
        public final float[] positions = new float[(ROWS + 1) * (COLS + 1) * 3];
        public final float[] normals = new float[positions.length];

        public int index(int row, int col) {
            // Row-major layout with three floats per vertex. For example, row 1, col 0 starts at
            // (1 × 13 + 0) × 3 = 39.
            return (row * (COLS + 1) + col) * 3;
        }
    }

    /**
     * @param fx/fy/fz free-end direction; clamped to a back-hanging envelope.
     * @param tension clamped to [0, 1]; widens the cape and strengthens the waves.
     * @param time seconds driving the wave drift.
     */
    public static Mesh make(float fx, float fy, float fz, float tension, float time) {
        return make(new Mesh(), fx, fy, fz, tension, time, false);
    }

    /**
     * @param unclamped when true, the raw direction is only normalized and kept
     *        within loose numeric safety limits instead of the back-hanging envelope.
     */
    public static Mesh make(Mesh out, float fx, float fy, float fz, float tension, float time,
                            boolean unclamped) {
        // A NaN or infinite tension becomes 0 before anything else uses it.
        tension = Float.isFinite(tension) ? clamp(tension, 0f, 1f) : 0f;
        if (!Float.isFinite(fx) || !Float.isFinite(fy) || !Float.isFinite(fz) || !Float.isFinite(time)) {
            // Any non-finite direction or time resets every input to a fixed near-downward pose.
            // This means NaN never reaches the position buffer.
            fx = 0f; fy = 1f; fz = 0.06f; time = 0f; tension = 0f;
        }
        if (unclamped) {
            // Trust the raw direction. Safety only: unit, non-degenerate, and
            // always leaning at least slightly backward.
            float raw = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            // A near-zero vector is left as is here. The length guard further down replaces it.
            if (raw > 1e-6f) { fx /= raw; fy /= raw; fz /= raw; }
            // A direction without enough backward component is flattened into the
            // X/Y plane and given a minimal backward lean.
            if (fz < 0.02f) {
                float plane = (float) Math.sqrt(fx * fx + fy * fy);
                if (plane < 0.05f) { fx = 0f; fy = 1f; } else { fx /= plane; fy /= plane; }
                fz = 0.02f;
            }
            // These limits apply to the unit vector, so the final normalization below can still
            // shift each component a little.
            fx = clamp(fx, -0.80f, 0.80f);
            fy = Math.max(-0.45f, fy);
        } else {
            // This envelope is applied before normalization. For example, (0, 0.30, 0.16)
            // normalizes to about (0, 0.88, 0.47).
            fx = clamp(fx, -0.48f, 0.48f);
            fy = Math.max(0.30f, fy);
            fz = Math.max(0.16f, fz);
        }
        float len = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        if (len < 0.000001f) {
            // Fallback for a direction that is still degenerate after clamping.
            fx = 0f; fy = 1f; fz = 0.16f; len = (float) Math.sqrt(fy * fy + fz * fz);
        }
        fx /= len; fy /= len; fz /= len;

        // Negative Y points back up toward the root, so this caps how far the hem can lift. X and
        // Z are rescaled to keep a unit vector: with fy = -0.6, their combined length becomes 0.8.
        if (fy < -0.60f) {
            fy = -0.60f;
            float side = (float) Math.sqrt(Math.max(0f, 1f - fy * fy) / Math.max(0.000001f, fx * fx + fz * fz));
            fx *= side; fz *= side;
        }

        // The root sits 0.036 behind the origin along +Z.
        float px = 0f, py = 0f, pz = 0.036f;
        float[] pos = out.positions;
        for (int r = 0; r <= ROWS; r++) {
            float t = r / (float) ROWS;
            // The first 5% of the length hangs straight, and bending finishes at t = 0.63. For
            // example, row 6 (t = 0.25) gives (0.2 / 0.58) ≈ 0.345, which smooths to about 0.275.
            float bendT = smooth(clamp((t - 0.05f) / 0.58f, 0f, 1f));
            float dx = fx * bendT;
            float dy = 1f + (fy - 1f) * bendT;
            float dz = 0.13f + (fz - 0.13f) * bendT;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl < 0.000001f) { dx = 0f; dy = 1f; dz = 0f; dl = 1f; }
            dx /= dl; dy /= dl; dz /= dl;
            // Row 0 stays at the root. Each later row advances LENGTH / ROWS ≈ 0.057 along a unit
            // direction, so the centerline adds up to LENGTH.
            if (r > 0) {
                px += dx * LENGTH / ROWS;
                py += dy * LENGTH / ROWS;
                pz += dz * LENGTH / ROWS;
            }

            // Builds a sideways axis r perpendicular to the direction d, and the normal n = r × d.
            // The 0.0001 floor keeps inv finite as dy approaches -1.
            float inv = 1f / Math.max(0.0001f, 1f + dy);
            float rx = 1f - dx * dx * inv;
            float ry = -dx;
            float rz = -dx * dz * inv;
            float nx = ry * dz - rz * dy;
            float ny = rz * dx - rx * dz;
            float nz = rx * dy - ry * dx;

            float t2 = t * t;
            float wGrow = smooth(clamp(t / 0.36f, 0f, 1f));
            // Half-width is 0.37 at the root and 0.535–0.56 at the hem, depending on tension.
            float halfWidth = 0.37f + (0.145f + 0.025f * tension) * wGrow + 0.020f * t;
            // Wave and ripple scale with t² and stretch with t⁴, so the root row does not move.
            float waveAmp = (0.020f + 0.016f * tension) * t2;
            for (int c = 0; c <= COLS; c++) {
                float u = c / (float) COLS;
                float side = u * 2f - 1f;
                float wave = (float) (Math.sin(time * (1.65 + 0.70 * tension) - t * 6.8 + side * 0.80)
                        + 0.22 * Math.sin(time * (1.13 + 0.40 * tension) - t * 9.2 - side * 1.10)) * waveAmp;
                float ripple = (float) Math.cos(u * Math.PI * 4.0 - t * 1.4 + time * 0.25)
                        * (0.006f + 0.003f * tension) * t2;
                float stretch = (float) Math.sin(time * (1.10 + 0.60 * tension) + side * 2.6)
                        * (0.006f + 0.008f * tension) * t2 * t2;
                int k = out.index(r, c);
                pos[k] = px + rx * side * halfWidth + nx * (wave + ripple) + dx * stretch;
                pos[k + 1] = py + ry * side * halfWidth + ny * (wave + ripple) + dy * stretch;
                pos[k + 2] = pz + rz * side * halfWidth + nz * (wave + ripple) + dz * stretch;
            }
        }
        // Normals must be rebuilt after every position update.
        normals(out);
        return out;
    }

    public static void normals(Mesh mesh) {
        normals(mesh.positions, mesh.normals);
    }

    static void normals(float[] p, float[] n) {
        for (int r = 0; r <= ROWS; r++) {
            // Edge rows and columns clamp the neighbor index, which gives one-sided differences
            // there.
            int up = Math.max(0, r - 1) * (COLS + 1);
            int dn = Math.min(ROWS, r + 1) * (COLS + 1);
            int row = r * (COLS + 1);
            for (int c = 0; c <= COLS; c++) {
                int k = (row + c) * 3;
                int l = (row + Math.max(0, c - 1)) * 3;
                int rr = (row + Math.min(COLS, c + 1)) * 3;
                int u = (up + c) * 3;
                int d = (dn + c) * 3;
                float ax = p[rr] - p[l], ay = p[rr + 1] - p[l + 1], az = p[rr + 2] - p[l + 2];
                float bx = p[d] - p[u], by = p[d + 1] - p[u + 1], bz = p[d + 2] - p[u + 2];
                float cx = ay * bz - az * by;
                float cy = az * bx - ax * bz;
                float cz = ax * by - ay * bx;
                float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                // Written this way so that a NaN length also falls back to +Z.
                if (!(len >= 0.0000001f)) {
                    cx = 0f; cy = 0f; cz = 1f; len = 1f;
                }
                n[k] = cx / len; n[k + 1] = cy / len; n[k + 2] = cz / len;
            }
        }
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static float smooth(float t) {
        // Cubic ease: 0 → 0, 0.5 → 0.5, 1 → 1. Callers clamp the input to [0, 1] first.
        return t * t * (3f - 2f * t);
    }

    static float smoothstep(float a, float b, float x) {
        return smooth(clamp((x - a) / (b - a), 0f, 1f));
    }
}
