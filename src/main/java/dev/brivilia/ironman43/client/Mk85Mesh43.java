package dev.brivilia.ironman43.client;

import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Loads the Mark 85 and Mark 50 meshes: their parts, quads, quad groups and lights.
 */
public final class Mk85Mesh43 {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The default Mark 85 mesh resource. */
    public static final ResourceLocation MESH = new ResourceLocation("brivilia", "ironman/mk85.mesh");

    /** The default Mark 50 mesh resource. */
    public static final ResourceLocation MESH_MK50 = new ResourceLocation("brivilia", "ironman/mk50.mesh");

    /*
     * Vertex record of {@link #STRIDE} floats, as read here:
     *   0-2 xyz   3-5 normal   6-7 uv   9 spawn-spread
     */

    public static final int HELMET = 0;

    public static final int TORSO = 1;

    public static final int ARM = 2;

    public static final int LEG = 3;

    public static final int HOUSING = 4;

    public static final int STRIDE = 10;

    public static final class Seg {

        public int part;

        /**
         * Four vertex indices per quad. Quad k uses q[4k] to q[4k+3].
         */
        public int[] q;

        public int quadCount;

        /** Per-vertex tangent (xyz) and bitangent sign (w, +1 or -1).  null unless the part has a kit group. */
        public float[] tan;

        /** Quad indices inside a kit group. */
        public int[] pbrQuads;

        /** The part's other quads. */
        public int[] restQuads;

        public int[] glow;

        /** Quad-group names, for {@link #group}. */
        public String[] groupNames;

        /** First quad of each group in {@link #q} and {@code groupCount} quads after it. */
        public int[] groupStart;

        public int[] groupCount;

        /** Largest spawn-spread among each quad's corners. */
        public float[] quadSpread;

        /** Vertex records (stride {@link #STRIDE}). */
        public float[] v;

        /** Which variant this is parsed for: 0 = Mk 85, 1 = Mk 50. */
        public int variant;

        /** The part's name in the mesh file. */
        public String name;

        /**
         * The number of records in v, which is v.length / STRIDE.
         */
        public int vertexCount;

        /** Per vertex: whether any quad references it. */
        public boolean[] used;

        /** Index of the named group, or -1 when absent. */
        public int group(String name) {
            // This is a linear scan that returns the first match, so with duplicate names the
            // earlier group wins.
            for (int i = 0; i < groupNames.length; i++) {
                if (groupNames[i].equals(name)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** A light stored in the mesh. */
    public static final class Light {

        public int part;

        public float x;

        public float y;

        public float z;

        public float nx;

        public float ny;

        public float nz;

        public float radius;

        public float intensity;

        public float r;

        public float g;

        public float b;

        public float w;

    }

    /**
     * The parsed mesh per variant ([0] = Mk 85, [1] = Mk 50), loaded lazily.  The lights are
     * published before the parts, behind a release fence.
     */
    private static final Seg[][] SEGS = new Seg[2][];

    private static final Light[][] LIGHTS = new Light[2][];

    /**
     * A failed slot stays failed, and is not read again, until qaReload clears it. This stops a
     * missing or bad mesh from being reparsed every frame.
     */
    private static final boolean[] FAILED = new boolean[2];

    public static int loads;

    public static int loadFailures;

    public static int lastQuads;

    public static int lastVertices;

    public static String lastMesh = "";

    public static int lastUnused;

    private Mk85Mesh43() {}

    /** Forgets both variants, including failures, so they are read again. */
    public static void qaReload() {
        // Nothing is read here. Each variant is loaded again on its next access.
        Arrays.fill(SEGS, null);
        Arrays.fill(LIGHTS, null);
        Arrays.fill(FAILED, false);
    }

    /** The variant this suit's layer is currently drawing (see {@link SuitVariant43}). */
    public static Seg[] segs() {
        return segsOf(SuitVariant43.cur);
    }

    public static Light[] lights() {
        return lightsOf(SuitVariant43.cur);
    }

    /**
     * The mesh for a given variant, loaded on first use.  When the Mk 50 mesh cannot be
     * loaded, the Mk 85 mesh is returned instead.
     */
    public static Seg[] segsOf(int variant) {
        // Any variant other than 1 is read as the Mk 85.
        int v = variant == 1 ? 1 : 0;
        // This check is unlocked, so callers after a load skip the lock. loadOnce repeats the
        // check under the lock so only one thread parses.
        if (SEGS[v] == null && !FAILED[v]) {
            loadOnce(v);
        }
        if (SEGS[v] == null && v != 0) {
            // When the Mk 85 has also failed, this returns null.
            return segsOf(0);   // Mk 50 missing → the Mk 85 mesh
        }
        return SEGS[v];
    }

    private static void loadOnce(int v) {
        synchronized (LOAD_LOCK) {
            if (SEGS[v] == null && !FAILED[v]) {
                load(v);
            }
        }
    }

    private static final Object LOAD_LOCK = new Object();

    public static Light[] lightsOf(int variant) {
        int v = variant == 1 ? 1 : 0;
        // This tests SEGS rather than LIGHTS. SEGS is published last, behind the fence, so a
        // non-null SEGS means LIGHTS for that slot is already set.
        if (SEGS[v] == null && !FAILED[v]) {
            loadOnce(v);
        }
        if (SEGS[v] == null && v != 0) {
            return lightsOf(0);
        }
        return LIGHTS[v];
    }

    /**
     * Builds tangents for the quads of the kit groups (named "kit_", without "light") and splits
     * the quads into {@code pbrQuads} and {@code restQuads}.  Each kit quad's UV-gradient tangent
     * is written to its four corner vertices, a later quad overwriting a shared corner.  The
     * bitangent sign w is +1 for an unmirrored UV mapping and -1 for a mirrored one.
     */
    static void kitTangents(Seg s) {

        boolean[] kit = new boolean[s.quadCount];

        boolean any = false;

        for (int g = 0; g < s.groupNames.length; g++) {

            String n = s.groupNames[g];

            if (n.startsWith("kit_") && !n.contains("light")) {

                // This is bounded by quadCount as well, so a group that runs past the end marks
                // only the quads that exist.
                for (int k = s.groupStart[g]; k < s.groupStart[g] + s.groupCount[g] && k < s.quadCount; k++) {
                    kit[k] = true;
                    any = true;
                }
            }
        }

        if (!any) {
            return;
        }
        // Entries for vertices no kit quad touches stay zero.
        float[] t = new float[s.vertexCount * 4];

        int np = 0;

        for (boolean b : kit) {
            if (b) {
                np++;
            }
        }
        s.pbrQuads = new int[np];

        s.restQuads = new int[s.quadCount - np];

        int ip = 0, ir = 0;

        float[] v = s.v;

        for (int k = 0; k < s.quadCount; k++) {

            if (!kit[k]) {
                s.restQuads[ir++] = k;
                continue;
            }
            s.pbrQuads[ip++] = k;

            {
                int a = s.q[4 * k] * STRIDE, b = s.q[4 * k + 1] * STRIDE, c = s.q[4 * k + 2] * STRIDE;

                double e1x = v[b] - v[a], e1y = v[b + 1] - v[a + 1], e1z = v[b + 2] - v[a + 2];

                double e2x = v[c] - v[a], e2y = v[c + 1] - v[a + 1], e2z = v[c + 2] - v[a + 2];

                double du1 = v[b + 6] - v[a + 6], dv1 = v[b + 7] - v[a + 7];

                double du2 = v[c + 6] - v[a + 6], dv2 = v[c + 7] - v[a + 7];

                // r is the UV-space area factor. Near-zero r means the UVs give no usable
                // direction.
                double r = du1 * dv2 - du2 * dv1;

                // Degenerate UVs keep the default tangent (1, 0, 0) and sign +1.
                double tx = 1.0, ty = 0.0, tz = 0.0, w = 1.0;

                if (Math.abs(r) > 1e-18) {

                    r = 1.0 / r;

                    tx = (e1x * dv2 - e2x * dv1) * r;
                    ty = (e1y * dv2 - e2y * dv1) * r;
                    tz = (e1z * dv2 - e2z * dv1) * r;

                    double bx = (e2x * du1 - e1x * du2) * r;
                    double by = (e2y * du1 - e1y * du2) * r;
                    double bz = (e2z * du1 - e1z * du2) * r;

                    double nx = v[a + 3] + v[b + 3] + v[c + 3];
                    double ny = v[a + 4] + v[b + 4] + v[c + 4];
                    double nz = v[a + 5] + v[b + 5] + v[c + 5];

                    // The cross product of normal and tangent, compared with the UV bitangent,
                    // decides the mirroring sign.
                    double cx = ny * tz - nz * ty, cy = nz * tx - nx * tz, cz = nx * ty - ny * tx;

                    w = cx * bx + cy * by + cz * bz < 0 ? -1 : 1;

                    // The tiny term keeps the division finite for a zero-length tangent.
                    double l = Math.sqrt(tx * tx + ty * ty + tz * tz) + 1e-30;

                    tx /= l;
                    ty /= l;
                    tz /= l;
                }

                // All four corners get the tangent built from the first three corners.
                for (int j = 0; j < 4; ++j) {
                    int o = s.q[4 * k + j] * 4;
                    t[o] = (float) tx;
                    t[o + 1] = (float) ty;
                    t[o + 2] = (float) tz;
                    t[o + 3] = (float) w;
                }
            }
        }

        s.tan = t;
    }

    /**
     * Parses the mesh for a variant into its own slot.  Any failure marks the slot as failed
     * and is logged.
     */
    private static void load(int variant) {

        boolean mk50 = variant == 1;

        // The resource path comes from the quality preset.
        String level = Mk85Config43.quality().mesh;

        // Only the first "mk85" text is relevant in practice. For example, "ironman/mk85.mesh"
        // becomes "ironman/mk50.mesh".
        ResourceLocation mesh = new ResourceLocation("brivilia", mk50
                ? level.replace("mk85", "mk50") : level);

        // A preset path with no resource falls back to the variant's default.
        if (Minecraft.m_91087_().m_91098_().m_213713_(mesh).isEmpty()) {

            mesh = mk50 ? MESH_MK50 : MESH;   // not present → the variant's default mesh
        }

        lastMesh = mesh.toString();

        try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(mesh);
             DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(raw)))) {

            // Every header mismatch is thrown as an IOException. This lands in the catch block and
            // marks the slot failed.
            if (in.readInt() != 0x4D4B3835) {
                throw new IOException("not a Mark 85 mesh");
            }

            int version = in.readInt();

            if (version != 2) {
                throw new IOException("mesh version " + version);
            }

            in.readInt();  // two header words not used here
            in.readInt();

            int n = in.readInt();

            Seg[] out = new Seg[n];

            int quads = 0, verts = 0;

            for (int i = 0; i < n; i++) {

                Seg s = new Seg();

                s.variant = variant;

                s.name = in.readUTF();

                s.part = in.readInt();

                s.vertexCount = in.readInt();
                // This is ten floats per vertex, so 1,000 vertices read 10,000 floats.
                s.v = new float[s.vertexCount * Mk85Mesh43.STRIDE];

                for (int k = 0; k < s.v.length; k++) {
                    s.v[k] = in.readFloat();
                }
                s.quadCount = in.readInt();

                s.q = new int[s.quadCount * 4];

                for (int k = 0; k < s.q.length; k++) {
                    s.q[k] = in.readInt();
                }
                // This must run before quadSpread and kitTangents, which read the corner indices.
                // Any out-of-range index throws here and fails the whole variant.
                shareRepeatedCorners(s);

                int g = in.readInt();

                s.glow = new int[g];

                for (int k = 0; k < g; k++) {
                    s.glow[k] = in.readInt();
                }
                int gc = in.readInt();

                s.groupNames = new String[gc];
                s.groupStart = new int[gc];
                s.groupCount = new int[gc];

                for (int k = 0; k < gc; k++) {
                    s.groupNames[k] = in.readUTF();
                    s.groupStart[k] = in.readInt();
                    s.groupCount[k] = in.readInt();
                }

                s.quadSpread = new float[s.quadCount];

                for (int k = 0; k < s.quadCount; k++) {

                    // Starting at 0 means a quad whose spreads are all negative records 0.
                    float m = 0;

                    for (int c = 0; c < 4; c++) {
                        m = Math.max(m, s.v[s.q[4 * k + c] * Mk85Mesh43.STRIDE + 9]);
                    }
                    s.quadSpread[k] = m;
                }

                kitTangents(s);

                quads += s.quadCount;

                verts += s.vertexCount;
                // part must be below n or the load fails. A later seg with the same part replaces
                // the earlier one.
                out[s.part] = s;      // indexed by part; absent parts stay null
            }

            int ln = in.readInt();

            Light[] ls = new Light[ln];

            for (int i = 0; i < ln; i++) {

                Light l = new Light();

                l.part = in.readInt();
                l.x = in.readFloat();
                l.y = in.readFloat();
                l.z = in.readFloat();
                l.nx = in.readFloat();
                l.ny = in.readFloat();
                l.nz = in.readFloat();
                l.radius = in.readFloat();
                l.intensity = in.readFloat();
                l.r = in.readFloat();
                l.g = in.readFloat();
                l.b = in.readFloat();
                l.w = in.readFloat();
                ls[i] = l;
            }
            // Both arrays are only set after the whole stream parsed, so a failure part-way leaves
            // the slot empty.
            LIGHTS[variant] = ls;

            VarHandle.releaseFence();   // lights visible before the parts are published

            SEGS[variant] = out;

            lastQuads = quads;

            lastVertices = verts;

            int unused = 0;

            for (Seg s : out) {

                if (s == null) {
                    continue;
                }
                // This counts vertices that no quad references. Corners repointed by
                // shareRepeatedCorners add to it.
                for (boolean u : s.used) {
                    if (!u) {
                        unused++;
                    }
                }
            }
            lastUnused = unused;

            loads++;

            LOGGER.info(
                    "Superman Rise Iron Man mesh {}: {} quads, {} vertices ({} repeated corners shared), {} lights",

                    mesh,

                    quads,

                    verts,

                    unused,

                    ln
            );
        } catch (Throwable t) {
            // Throwable covers truncated files, bad indices and missing resources alike. Any of
            // them fail just this variant.
            FAILED[variant] = true;
            loadFailures++;
            LOGGER.error("Superman Rise: cannot load the Iron Man mesh {}", mesh, t);
        }
    }

    /**
     * Points a quad's last corner at its third one ({@code q[3] := q[2]}) when both vertex
     * records are bitwise equal, then fills the {@code used} map of vertices any quad references.
     */
    static void shareRepeatedCorners(Seg s) {

        float[] v = s.v;

        for (int k = 0; k < s.quadCount; ++k) {
            int c2 = s.q[4 * k + 2], c3 = s.q[4 * k + 3];

            if (c2 == c3) {
                continue;
            }   // already one index
            boolean same = true;

            for (int f = 0; f < STRIDE && same; ++f) {
                // Raw bits are compared, so +0.0 and -0.0 count as different, while NaNs with
                // identical bits count as equal.
                same = Float.floatToRawIntBits(v[c2 * STRIDE + f]) == Float.floatToRawIntBits(v[c3 * STRIDE + f]);
            }
            if (same) {
                // The third and fourth corners now share one vertex. The old fourth vertex may
                // become unused.
                s.q[4 * k + 3] = c2;   // repeated corner: share the earlier index
            }
        }
        boolean[] used = new boolean[s.vertexCount];

        for (int id : s.q) {
            // An index outside 0..vertexCount-1 throws here and fails the load.
            used[id] = true;
        }
        s.used = used;
    }
}
