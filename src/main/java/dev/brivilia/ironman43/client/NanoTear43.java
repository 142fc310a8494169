/*
 * Builds, for each mesh, side and owner, a per-vertex float field that describes how torn a
 * nanite-damaged armor surface is. field() is the entry point. It turns the raw hits into mirrored
 * impact records with face normals, hashes them into a signature, and starts an async make() job
 * only when that signature changes. It returns the newest finished field, so results lag by at
 * least one call and can be null. A per-mesh noise array is computed once, asynchronously, and
 * shared across owners through NOISE. damage() sets the owner that field() folds into its cache
 * key, so it must run before field() for the same entity; code, xform and flow pack values into
 * int flags.
 */
package dev.brivilia.ironman43.client;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.NanoDamage43;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Client-side per-vertex tear field for nanite damage. Heavy work is async; the render path reads the latest finished field. */
public final class NanoTear43 {
    /**
     * Flag bits sit above the 8-bit value that code() shifts left by 4 into bits 4–11, so the
     * flags occupy bits 12–15.
     */
    public static final int ON = 0x1000;
    public static final int REMNANT = 0x2000;
    public static final int HOLE = 0x4000;
    public static final int HELM = 0x8000;
    /**
     * T is the summed impact strength at which the field crosses zero; results are clamped to
     * [E_MIN, E_MAX]; CRACK_EDGE and CRACK_K shape the lower floor in make; BAND sets the noise
     * blend width and the ramp width in sweep.
     */
    static final float T = 0.18f;
    static final float E_MIN = -4f;
    static final float E_MAX = 2f;
    static final float CRACK_EDGE = -0.6f;
    static final float CRACK_K = 1.1f;
    static final float BAND = 4f;
    /**
     * Indexed by part; field() clamps the part into range before reading SIZE, which scales the
     * Gaussian radius in make.
     */
    static final float[] SIZE = {1f, .45f, 1.25f, 1.25f, 1.25f, 1.25f};
    static final float[][] FRONT = {{0f,-4.5f,-4.6f},{3f,4.5f,-2.6f},{-1f,4f,-2.1f},{1f,4f,-2.1f},{0f,5f,-2.5f},{0f,5f,-2.5f}};

    /**
     * field is the last finished result and sig is its hit signature; pending and pendingSig track
     * the job in flight; used is an LRU stamp. sig starts at Long.MIN_VALUE to mark that nothing
     * has been stored yet.
     */
    private static final class Entry {
        CompletableFuture<float[]> noise;
        float[] field;
        long sig = Long.MIN_VALUE;
        CompletableFuture<float[]> pending;
        long pendingSig;
        long used;
    }
    /**
     * FIELDS holds at most MAX_ENTRIES entries with LRU eviction. NOISE has no eviction here, so
     * it grows with each distinct mesh and side pair.
     */
    private static final Map<Object, Entry> FIELDS = new HashMap<>();
    private static final Map<Object, CompletableFuture<float[]>> NOISE = new HashMap<>();
    /**
     * Two identity tokens; side & 1 picks one, so any int side maps to one of two keys.
     */
    private static final Object[] SIDE_KEYS = {new Object(), new Object()};
    private static int owner;
    private static long useClock;
    static final int MAX_ENTRIES = 48;
    public static long fieldsMade;
    public static int lastImpacts;

    private NanoTear43() {
    }

    /**
     * Mixes the lattice coordinates into 64 bits, keeps the low 24 bits and divides by 0xFFFFFF,
     * giving a deterministic value in [0, 1].
     */
    static double hash3(int x, int y, int z) {
        long h = x * 374761393L + y * 668265263L + z * 2147483647L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h = h ^ (h >>> 16);
        return (h & 0xFFFFFFL) / (double) 0xFFFFFF;
    }

    /**
     * Trilinear value noise; the eight corner weights sum to 1, so the result stays in [0, 1]. At
     * an integer point every fraction is 0, so only corner c=0 has weight 1 and the result equals
     * hash3(xi, yi, zi).
     */
    static double vnoise3(double x, double y, double z) {
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        int zi = (int) Math.floor(z);
        double fx = x - xi;
        double fy = y - yi;
        double fz = z - zi;
        // Smoothstep easing flattens the blend at lattice points, so cell borders show no creases.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double r = 0;
        for (int c = 0; c < 8; c++) {
            // Bits of c pick the corner: bit 0 is x, bit 1 is y, bit 2 is z; c=5 gives dx=1, dy=0,
            // dz=1.
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            double w = (dx == 1 ? fx : 1 - fx)
                    * (dy == 1 ? fy : 1 - fy)
                    * (dz == 1 ? fz : 1 - fz);
            r += w * hash3(xi + dx, yi + dy, zi + dz);
        }
        return r;
    }

    /**
     * Two octaves with distinct scales and offsets; the weights .65 and .35 sum to 1, keeping the
     * result in [0, 1].
     */
    static double coarse(double x, double y, double z) {
        return .65 * vnoise3(x * .33 + 5.1, y * .33 - 2.3, z * .33 + 9.7)
                + .35 * vnoise3(x * .71 - 4.4, y * .71 + 1.9, z * .71 - 3.3);
    }

    /**
     * Three octaves, with frequency times 2.13 and amplitude times .55 per step; dividing by the
     * amplitude total (.5+.275+.15125) keeps the result in [0, 1].
     */
    static double fine(double x, double y, double z) {
        double f = .9, a = .5, r = 0, n = 0;
        for (int o = 0; o < 3; o++, f *= 2.13, a *= .55) {
            r += a * vnoise3(x * f + 11.3 * o, y * f - 7.1 * o, z * f + 3.7 * o);
            n += a;
        }
        return r / n;
    }

    public static synchronized float[] field(Object mesh, float[] v, int stride,
                                             int side, int part, float[] hits, float d) {
        return field(mesh, v, stride, side, part, hits, d, false);
    }

    /**
     * v needs at least six floats per vertex at the given stride, read as position then normal;
     * hits come in groups of x, y, z, strength. Returns null when no hit has positive strength.
     * Synchronized on the class, so the maps, useClock and owner change together.
     */
    public static synchronized float[] field(Object mesh, float[] v, int stride,
                                             int side, int part, float[] hits, float d, boolean twoSided) {
        // The noise key leaves out owner, so every entity shares one noise array per mesh and
        // side, while each owner gets its own damage entry.
        Pair noiseKey = new Pair(mesh, SIDE_KEYS[side & 1]);
        Key key = new Key(mesh, SIDE_KEYS[side & 1], owner);
        Entry en = FIELDS.get(key);
        if (en == null) {
            // Evicts the entry with the smallest used stamp before inserting, so FIELDS never
            // exceeds 48 entries.
            if (FIELDS.size() >= MAX_ENTRIES) {
                Object old = null;
                long oldest = Long.MAX_VALUE;
                for (Map.Entry<Object, Entry> e : FIELDS.entrySet()) {
                    if (e.getValue().used < oldest) {
                        oldest = e.getValue().used;
                        old = e.getKey();
                    }
                }
                FIELDS.remove(old);
            }
            en = new Entry();
            FIELDS.put(key, en);
        }
        en.used = ++useClock;
        // computeIfAbsent starts the noise job once per mesh and side; it captures the v and
        // stride of the first caller.
        if (en.noise == null) {
            // Side 1 samples noise shifted by 37.13 in x, so the mirrored side does not repeat the
            // same pattern.
            double ox = (side & 1) * 37.13;
            en.noise = NOISE.computeIfAbsent(noiseKey,
                    k -> CompletableFuture.supplyAsync(() -> {
                int n = v.length / stride;
                float[] r = new float[n];
                for (int i = 0; i < n; i++) {
                    int o = i * stride;
                    // Coarse noise maps to about ±1.3 and fine to ±0.55, so values lie roughly
                    // within ±1.85.
                    r[i] = (float) ((coarse(v[o] + ox, v[o + 1], v[o + 2]) - 0.5) * 2.6
                            + (fine(v[o] + ox, v[o + 1], v[o + 2]) - 0.5) * 1.1);
                }
                return r;
            }));
        }
        // Each kept hit becomes 7 floats: position, strength, and an axis-aligned face normal.
        float[] imp = new float[(hits.length / 4) * 7];
        int count = 0;
        float[] box = NanoDamage43.BOX[Math.max(0, Math.min(NanoDamage43.BOX.length - 1, part))];
        // k + 3 < length drops a trailing partial group; !(>0) rejects zero, negative and NaN
        // strengths.
        for (int k = 0; k + 3 < hits.length; k += 4) {
            if (!(hits[k + 3] > 0)) {
                continue;
            }
            float hx = hits[k], hy = hits[k + 1], hz = hits[k + 2];
            // The hit is offset by box[0..2] and scaled by box[3..5]; the dominant axis sets the
            // normal, with ties going to x and then y. For q=(0.2,-0.9,0.5), ny=-1. If q is all
            // zero, the normal stays zero.
            float qx = (hx - box[0]) / box[3], qy = (hy - box[1]) / box[4];
            float qz = (hz - box[2]) / box[5];
            float nx = 0, ny = 0, nz = 0;
            if (Math.abs(qx) >= Math.abs(qy) && Math.abs(qx) >= Math.abs(qz)) {
                nx = Math.signum(qx);
            } else if (Math.abs(qy) >= Math.abs(qz)) {
                ny = Math.signum(qy);
            } else {
                nz = Math.signum(qz);
            }
            int base = count * 7;
            // Side 1 mirrors the x of both position and normal, so one mesh serves both sides.
            imp[base] = side == 1 ? -hx : hx;
            imp[base + 1] = hy;
            imp[base + 2] = hz;
            imp[base + 3] = hits[k + 3];
            imp[base + 4] = side == 1 ? -nx : nx;
            imp[base + 5] = ny;
            imp[base + 6] = nz;
            count++;
        }
        if (count == 0) {
            return null;
        }
        // A rolling times-31 hash seeded with the count, so any change in a hit's position or
        // strength gives a new signature.
        long sig = count;
        for (int i = 0; i < count * 7; i++) {
            sig = sig * 31 + Float.floatToIntBits(imp[i]);
        }
        // Promotes a finished job first, so its result is returned on the call after it completes.
        if (en.pending != null && en.pending.isDone()) {
            en.field = en.pending.getNow(null);
            en.sig = en.pendingSig;
            en.pending = null;
        }
        // A new job starts only when the signature matches neither the stored field nor the job in
        // flight, and the noise is ready. A replaced pending job keeps running, but its result is
        // never read.
        if (sig != en.sig && (en.pending == null || en.pendingSig != sig) && en.noise.isDone()) {
            float[] noise = en.noise.getNow(null);
            int cnt = count;
            float[] im = imp;
            // Out-of-range parts clamp, so part 9 reads SIZE[5].
            float size = SIZE[Math.max(0, Math.min(SIZE.length - 1, part))];
            en.pending = CompletableFuture.supplyAsync(
                    () -> make(v, stride, noise, im, cnt, twoSided, size));
            en.pendingSig = sig;
            lastImpacts = count;
        }
        return en.field;
    }

    static float[] make(float[] v, int stride, float[] noise, float[] imp, int count, boolean twoSided) {
        return make(v, stride, noise, imp, count, twoSided, 1f);
    }

    /**
     * For each vertex, sums facing-weighted Gaussians from the impacts and their analytic
     * gradient. It turns them into an approximate signed distance to the s = T contour, adds noise
     * near that contour, then applies a crack floor.
     */
    static float[] make(float[] v, int stride, float[] noise, float[] imp, int count, boolean twoSided, float size) {
        int n = v.length / stride;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int o = i * stride;
            float x = v[o], y = v[o + 1], z = v[o + 2];
            float vx = v[o + 3], vy = v[o + 4], vz = v[o + 5];
            float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6f;
            float s = 0, gx = 0, gy = 0, gz = 0;
            for (int k = 0; k < count; k++) {
                int b = k * 7;
                float w = imp[b + 3];
                // Radius grows with strength: w=1 at size 1 gives sg=2.6, and w=0.5 gives 1.9.
                float sg = (1.20f + 1.40f * w) * size;
                float face = (vx * imp[b + 4] + vy * imp[b + 5] + vz * imp[b + 6]) / vl;
                if (twoSided) {
                    face = Math.abs(face);
                }
                // face is the cosine between the vertex normal and the impact normal. At -0.15 or
                // below the impact is skipped; at 0.6 or above it counts fully; at 0 it gives
                // smooth(0.2)=0.104.
                float f = smooth((face + .15f) / .75f);
                if (f <= 0) {
                    continue;
                }
                float dx = x - imp[b], dy = y - imp[b + 1], dz = z - imp[b + 2];
                float g = w * f * (float) Math.exp(-(dx * dx + dy * dy + dz * dz) / (2 * sg * sg));
                s += g;
                // The derivative of the Gaussian is -d/sg² times g, so the gradient of s builds up
                // alongside s.
                float inv = g / (sg * sg);
                gx -= inv * dx;
                gy -= inv * dy;
                gz -= inv * dz;
            }
            float gm = (float) Math.sqrt(gx * gx + gy * gy + gz * gz);
            // This is a first-order distance (s−T)/|∇s|, with the gradient floored at 0.04 for
            // flat regions. For s=0.5 and gm=0.2, e=1.6. With no impact nearby, e is E_MIN.
            float e = s <= 1e-4f ? E_MIN
                    : Math.max(E_MIN, Math.min(E_MAX, (s - T) / Math.max(gm, 0.04f)));
            // With BAND=4, near is 1 for |e| ≤ 0.8 and falls to 0 at |e| ≥ 2, so noise only
            // perturbs the boundary zone.
            float near = 1 - smooth((Math.abs(e) - (BAND * 0.2f)) / (BAND * 0.3f));
            e = Math.max(E_MIN, Math.min(E_MAX, e + noise[i] * near * Math.min(1f, size)));
            // When s < T, the log term is positive: s=0.09 gives ln 2 and c ≈ -1.36. When s ≥ T,
            // the min caps c at -0.6.
            if (e < CRACK_EDGE) {
                float c = s <= 1e-6f ? E_MIN
                        : Math.min(CRACK_EDGE, CRACK_EDGE - CRACK_K * (float) Math.log(T / s));
                e = Math.max(e, c);
            }
            out[i] = Math.max(E_MIN, Math.min(E_MAX, e));
        }
        // make runs on pool threads, so the counter is updated under the class lock.
        synchronized (NanoTear43.class) {
            fieldsMade++;
        }
        return out;
    }

    static float smooth(float x) {
        float c = Math.max(0, Math.min(1, x));
        return c * c * (3 - 2 * c);
    }

    /**
     * Identity equality on the mesh and side token replaces the record defaults, so meshes that
     * compare equal by value still get separate entries.
     */
    private record Key(Object a, Object b, int owner) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.a == a && k.b == b && k.owner == owner;
        }

        @Override
        public int hashCode() {
            return (System.identityHashCode(a) * 31 + System.identityHashCode(b)) * 31 + owner;
        }
    }

    private record Pair(Object a, Object b) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Pair p && p.a == a && p.b == b;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(a) * 31 + System.identityHashCode(b);
        }
    }

    /**
     * Returns 0 when d ≤ 0. Otherwise e maps from [-4, 2] to 0..255; e=0 gives 170, so with d=0.5
     * and no hole the result is 0xAA0|0x1000 = 0x1AA0.
     */
    public static int code(float e, float d, boolean hole) {
        if (d <= 0) {
            return 0;
        }
        boolean remnant = d >= 1f;
        int b = Math.max(0, Math.min(255, Math.round((e - E_MIN) / (E_MAX - E_MIN) * 255)));
        return (b << 4) | ON | (remnant ? REMNANT : 0) | (hole ? HOLE : 0);
    }

    /**
     * Uses the same layout as code, with form as REMNANT, moved into the upper 16 bits; x=1 with
     * form gives 0x3FF00000.
     */
    public static int xform(float x, boolean form) {
        int b = Math.max(0, Math.min(255, Math.round(x * 255)));
        return (((b << 4) | ON | (form ? REMNANT : 0)) << 16);
    }

    public static int flow(float r) {
        int b = Math.max(0, Math.min(255, Math.round(r * 255)));
        return (((b << 4) | ON | HOLE) << 16);
    }

    /**
     * A front runs from 0 to span+BAND as t goes from 0 to 1, and a point ramps from 0 to 1 over
     * BAND units after it. With span=10 and t=0.5, d=3 gives 1 and d=5 gives 0.5.
     */
    public static float sweep(float d, float span, float t, boolean nearFirst) {
        float u = t * (span + BAND) - (nearFirst ? d : span - d);
        return Math.max(0, Math.min(1, u / BAND));
    }

    /**
     * Sets owner to the entity's m_19879_ value, or 0 for null. Each part's value is 0 at nanite ≥
     * 100 and 1 at ≤ 0, else (100−n)/100; for example, 75 gives 0.25.
     */
    public static boolean damage(LivingEntity e, float[] out) {
        java.util.Arrays.fill(out, 0f);
        setOwner(e == null ? 0 : e.m_19879_());
        ItemStack s = e == null ? ItemStack.f_41583_ : IronMan43.housing(e);
        if (s.m_41619_()) {
            return false;
        }
        boolean any = false;
        for (int i = 0; i < 6 && i < out.length; i++) {
            int n = NanoDamage43.nanite(s, i);
            out[i] = n >= 100 ? 0 : n <= 0 ? 1 : (100 - n) / 100f;
            any |= out[i] > 0;
        }
        return any;
    }

    private static synchronized void setOwner(int id) {
        owner = id;
    }

    /**
     * Zero-fills slots in place (each needs a non-null array) but replaces the other slots with
     * the array from partHits.
     */
    public static void hits(LivingEntity e, float[][] hits) {
        ItemStack s = e == null ? ItemStack.f_41583_ : IronMan43.housing(e);
        for (int i = 0; i < hits.length; i++) {
            if (s.m_41619_() || i >= 6) {
                java.util.Arrays.fill(hits[i], 0f);
            } else {
                hits[i] = NanoDamage43.partHits(s, i);
            }
        }
    }
}
