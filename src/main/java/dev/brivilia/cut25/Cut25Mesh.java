/*
 * Cuts captured quad geometry along a plane and builds flat cap faces over the cut. Capture acts
 * as a MultiBufferSource that records four-vertex quads from render calls into Vertex arrays,
 * either as one list or as one list per RenderType. split sorts each quad by signed plane
 * distance, keeps whole quads on their side, clips crossing quads into both halves and collects
 * each crossing's cut edge as a segment. caps then chains those segments into closed loops and
 * fans each loop into two opposite-facing cap surfaces. texture resolves a RenderType's texture
 * reflectively through a shared identity cache.
 */
package dev.brivilia.cut25;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Slicer for captured quad soup.
 *
 * <p>Quads are clipped against a plane into a lower and an upper half, and cap faces are generated
 * for the closed cut outlines. Textures of captured RenderTypes are resolved reflectively and cached.
 */
public final class Cut25Mesh {
    /**
     * Band around the plane inside which a vertex counts as lying on it, so a quad that only
     * touches the plane within this band is not treated as crossing.
     */
    private static final float EPS = 1e-5F;
    /**
     * Per-axis tolerance for treating two vertices as one point, used both when removing duplicate
     * hits and when chaining cap segments.
     */
    private static final float NEAR = 1.0E-4F;
    /**
     * Limit on recorded quads per Capture, counted across all its sinks; reaching it sets the
     * capture's overflow flag.
     */
    public static final int MAX_QUADS = 6144;

    /**
     * Cache entry for a type whose texture could not be resolved, so failed lookups are cached too
     * and texture returns null for them.
     */
    private static final ResourceLocation MISSING = new ResourceLocation("brivilia", "cut25_missing");
    private static final Map<RenderType, ResourceLocation> TEXTURES = new IdentityHashMap<>();
    /**
     * Running counters of texture calls and of the calls answered from the cache; nothing in this
     * class resets them.
     */
    public static int textureLookups;
    public static int textureCacheHits;

    private Cut25Mesh() {}

    /**
     * Horizontal plane y = plane with normal +Y and mid-grey caps.
     */
    public static Split split(List<Vertex[]> source, float plane) {
        return split(source, new Plane(0, 1, 0, plane), .5F, .5F, .5F);
    }

    public static Split split(List<Vertex[]> source, Plane plane, float capR, float capG, float capB) {
        List<Vertex[]> lower = new ArrayList<>(source.size());
        List<Vertex[]> upper = new ArrayList<>(source.size());
        List<Segment> segments = new ArrayList<>();
        int crossed = 0;
        // hit is reused for every quad; hits restarts at zero each time, so entries left from
        // earlier quads are never read.
        Vertex[] hit = new Vertex[4];
        List<Vertex> tmp = new ArrayList<>(8);
        for (Vertex[] q : source) {
            boolean lo = false, hi = false;
            for (int j = 0; j < 4; j++) {
                float d = plane.dist(q[j]);
                // lo and hi record whether any corner lies clearly below or clearly above the
                // plane.
                lo |= d < -EPS;
                hi |= d > EPS;
            }
            // A quad with no corner clearly above goes whole to lower, including one lying flat in
            // the plane; a quad with no corner clearly below goes whole to upper.
            if (!hi) { lower.add(q); continue; }
            if (!lo) { upper.add(q); continue; }
            crossed++;
            int hits = 0;
            for (int i = 0; i < 4; i++) {
                Vertex a = q[i], b = q[i + 1 & 3];
                float da = plane.dist(a), db = plane.dist(b);
                Vertex h = null;
                // A corner within EPS of the plane is itself a hit. Otherwise a hit is
                // interpolated only on an edge whose ends lie strictly on opposite sides: for da =
                // -1 and db = 3, t = -1 / -4 = 0.25, a quarter of the way from a to b, where the
                // distance is zero.
                if (Math.abs(da) <= EPS) h = a; else if (da < -EPS && db > EPS || da > EPS && db < -EPS) h = a.mix(b, da / (da - db));
                if (h != null && hits < 4) {
                    boolean dup = false;
                    for (int k = 0; k < hits; k++) if (near(hit[k], h)) { dup = true; break; }
                    if (!dup) hit[hits++] = h;
                }
            }
            // clip clears tmp before filling it, and triangulate copies the vertices out, so one
            // list serves both sides.
            clip(q, plane, false, tmp); triangulate(tmp, lower);
            clip(q, plane, true, tmp); triangulate(tmp, upper);
            // Only a quad with exactly two distinct hits adds a cut edge; any other count adds no
            // segment, but the quad is still clipped.
            if (hits == 2) segments.add(new Segment(hit[0], hit[1]));
        }
        List<Vertex[]> lowerCap = new ArrayList<>();
        List<Vertex[]> upperCap = new ArrayList<>();
        caps(segments, plane, capR, capG, capB, lowerCap, upperCap);
        Half lowerHalf = half(lower, lowerCap), upperHalf = half(upper, upperCap);
        return new Split(lowerHalf, upperHalf, plane.d, source.size(), crossed, false);
    }

    /**
     * Builds a Split without clipping. Body and head are taken as given, with no caps and no
     * crossed quads, and the head's lowest Y is reported as the cut height.
     */
    public static Split separateHead(List<Vertex[]> body, List<Vertex[]> head) {
        Half bodyHalf = half(body, List.of()), headHalf = half(head, List.of());
        return new Split(bodyHalf, headHalf, headHalf.minY(), body.size() + head.size(), 0, true);
    }

    /**
     * Concatenates quads and caps in list order and recomputes the bounds from the merged quads.
     */
    public static Half join(List<Half> materials) {
        List<Vertex[]> q = new ArrayList<>(), c = new ArrayList<>();
        for (Half h : materials) { q.addAll(h.quads()); c.addAll(h.caps()); }
        return half(q, c);
    }

    /**
     * texture returns the cached answer when present. Otherwise it resolves the texture
     * reflectively and caches it, storing MISSING for null.
     */
    public static ResourceLocation texture(RenderType type) {
        textureLookups++;
        ResourceLocation cached = TEXTURES.get(type);
        if (cached != null) {
            textureCacheHits++;
            return cached == MISSING ? null : cached;
        }
        ResourceLocation found = resolveTexture(type);
        // Once the cache holds more than 512 entries it is emptied entirely before the new entry
        // goes in.
        if (TEXTURES.size() > 512) TEXTURES.clear();
        TEXTURES.put(type, found == null ? MISSING : found);
        return found;
    }

    public static void clearCache() { TEXTURES.clear(); }

    private static ResourceLocation resolveTexture(RenderType type) {
        try {
            Object state = null;
            // Walks from the concrete class up through its superclasses and takes the first
            // non-static CompositeState field found.
            for (Class<?> c = type.getClass(); c != null && state == null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getType() == RenderType.CompositeState.class && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true); state = f.get(type); break;
                    }
            if (state == null) return null;
            // The first no-arg instance method on any non-static shard, or on its superclasses,
            // that returns an Optional holding a ResourceLocation gives the answer.
            for (Field field : RenderType.CompositeState.class.getDeclaredFields()) {
                if (!RenderStateShard.class.isAssignableFrom(field.getType())
                        || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                Object shard = field.get(state);
                if (shard == null) continue;
                for (Class<?> c = shard.getClass(); c != null; c = c.getSuperclass())
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getParameterCount() != 0 || m.getReturnType() != Optional.class
                                || Modifier.isStatic(m.getModifiers())) continue;
                        m.setAccessible(true);
                        Object out = m.invoke(shard);
                        if (out instanceof Optional<?> opt && opt.orElse(null) instanceof ResourceLocation rl) return rl;
                    }
            }
        } catch (RuntimeException | ReflectiveOperationException ignored) {}
        // Any reflection or runtime failure ends the search with null, which texture then caches
        // as missing.
        return null;
    }

    /**
     * Clips one quad against the plane, keeping the side chosen by upper. Each edge emits its
     * start if that start is inside, and the crossing point if the two ends differ in side, so a
     * cut quad yields 3 to 5 vertices. A distance of exactly zero counts as inside for both sides.
     */
    private static void clip(Vertex[] quad, Plane p, boolean upper, List<Vertex> out) {
        out.clear();
        for (int i = 0; i < 4; i++) {
            Vertex a = quad[i], b = quad[i + 1 & 3];
            float da = p.dist(a), db = p.dist(b);
            boolean ia = upper ? da >= 0 : da <= 0, ib = upper ? db >= 0 : db <= 0;
            if (ia) out.add(a);
            if (ia != ib) out.add(a.mix(b, da / (da - db)));
        }
    }

    /**
     * A four-vertex polygon is stored as is; others are fanned from vertex 0 into quads with a
     * repeated last vertex, so a triangle becomes [p0, p1, p2, p2] and a pentagon three such
     * quads.
     */
    private static void triangulate(List<Vertex> p, List<Vertex[]> out) {
        int n = p.size(); if (n < 3) return;
        if (n == 4) { out.add(new Vertex[] {p.get(0), p.get(1), p.get(2), p.get(3)}); return; }
        for (int i = 1; i < n - 1; i++) {
            Vertex tail = p.get(i + 1);
            out.add(new Vertex[] {p.get(0), p.get(i), tail, tail});
        }
    }

    /**
     * Bounds come from quads only; caps are ignored. An empty list leaves the minima at positive
     * infinity and the maxima at negative infinity.
     */
    public static Half half(List<Vertex[]> quads, List<Vertex[]> caps) {
        float x0 = Float.POSITIVE_INFINITY, y0 = x0, z0 = x0, x1 = Float.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        for (Vertex[] q : quads) for (Vertex v : q) {
            x0 = Math.min(x0, v.x); y0 = Math.min(y0, v.y); z0 = Math.min(z0, v.z);
            x1 = Math.max(x1, v.x); y1 = Math.max(y1, v.y); z1 = Math.max(z1, v.z);
        }
        return new Half(quads, caps, x0, y0, z0, x1, y1, z1);
    }

    private static boolean near(Vertex a, Vertex b) {
        return Math.abs(a.x - b.x) < NEAR && Math.abs(a.y - b.y) < NEAR && Math.abs(a.z - b.z) < NEAR;
    }

    private static void caps(List<Segment> all, Plane plane, float r, float g, float b,
            List<Vertex[]> lower, List<Vertex[]> upper) {
        if (all.isEmpty()) return;
        float nx = plane.nx, ny = plane.ny, nz = plane.nz, ux, uy, uz;
        // u is chosen perpendicular to n, avoiding the Y axis when n is nearly vertical. For n =
        // (0, 1, 0): u = (0, 0, 1), and the next lines give v = n × u = (1, 0, 0).
        if (Math.abs(ny) < .9F) { ux = nz; uy = 0; uz = -nx; }
        else { ux = 0; uy = -nz; uz = ny; }
        float len = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= len; uy /= len; uz /= len;
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        Segment[] seg = all.toArray(Segment[]::new);
        boolean[] used = new boolean[seg.length]; int remaining = seg.length;
        List<Vertex> loop = new ArrayList<>(); int guard = 0;
        for (int s = 0; s < seg.length; s++) {
            // guard limits the number of loops started to 256, and each loop is extended at most
            // 512 times.
            if (remaining <= 0 || guard >= 256) break;
            if (used[s]) continue;
            guard++;
            used[s] = true; remaining--; loop.clear(); loop.add(seg[s].a); loop.add(seg[s].b);
            Vertex end = seg[s].b; boolean closed = false;
            for (int inner = 0; inner < 512; inner++) {
                if (near(end, loop.get(0))) { closed = true; break; }
                int best = -1; boolean reverse = false;
                // Takes the first unused segment with an end near the current end. A match on its
                // b end is walked in reverse, so segments chain whatever their stored direction.
                for (int i = 0; i < seg.length; i++) if (!used[i]) {
                    if (near(seg[i].a, end)) { best = i; break; }
                    if (near(seg[i].b, end)) { best = i; reverse = true; break; }
                }
                if (best < 0) break;
                used[best] = true; remaining--; end = reverse ? seg[best].a : seg[best].b; loop.add(end);
            }
            // Open chains are dropped. A closed loop repeats its start at the end, so it needs
            // four entries, which are three distinct corners, before that repeat is removed.
            if (!closed || loop.size() < 4) continue;
            loop.remove(loop.size() - 1);
            float cx = 0, cy = 0, cz = 0; for (Vertex v : loop) { cx += v.x; cy += v.y; cz += v.z; }
            int n = loop.size(); cx /= n; cy /= n; cz /= n;
            // The sum is twice the loop's signed area around the centroid projected on n; it is
            // positive when the loop runs counter-clockwise seen from the +n side.
            float area = 0;
            for (int i = 0; i < n; i++) {
                Vertex p0 = loop.get(i), p1 = loop.get((i + 1) % n);
                float ax = p0.x - cx, ay = p0.y - cy, az = p0.z - cz, bx = p1.x - cx, by = p1.y - cy, bz = p1.z - cz;
                area += nx * (ay * bz - az * by) + ny * (az * bx - ax * bz) + nz * (ax * by - ay * bx);
            }
            // Segments carry no consistent direction, so orient the loop counter-clockwise about n.
            if (area < 0) Collections.reverse(loop);
            // Lower-half caps face +n, out of the lower half, and upper-half caps face -n.
            Vertex lc = capVertex(cx, cy, cz, r, g, b, nx, ny, nz, ux, uy, uz, vx, vy, vz);
            Vertex uc = capVertex(cx, cy, cz, r, g, b, -nx, -ny, -nz, ux, uy, uz, vx, vy, vz);
            Vertex[] lr = new Vertex[n], ur = new Vertex[n];
            for (int i = 0; i < n; i++) {
                Vertex v = loop.get(i);
                lr[i] = capVertex(v.x, v.y, v.z, r, g, b, nx, ny, nz, ux, uy, uz, vx, vy, vz);
                ur[i] = capVertex(v.x, v.y, v.z, r, g, b, -nx, -ny, -nz, ux, uy, uz, vx, vy, vz);
            }
            // Each edge plus the centre forms a triangle stored as a quad with a repeated last
            // vertex. The upper cap uses the reverse winding so that both faces point away from
            // their halves.
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                lower.add(new Vertex[] {lc, lr[i], lr[j], lr[j]});
                upper.add(new Vertex[] {uc, ur[j], ur[i], ur[i]});
            }
        }
    }

    private static Vertex capVertex(float x, float y, float z, float r, float g, float b,
            float nx, float ny, float nz, float ux, float uy, float uz, float vx, float vy, float vz) {
        // Texture coordinates are the point's projections on u and v, scaled by 1.6, folded into
        // 0..1 by frac, then squeezed into 0.02..0.98. Overlay is fixed at (0, 10) and light at
        // (240, 240).
        float u = frac((x * ux + y * uy + z * uz) * 1.6F), v = frac((x * vx + y * vy + z * vz) * 1.6F);
        return new Vertex(x, y, z, r, g, b, 1, .02F + u * .96F, .02F + v * .96F, nx, ny, nz, 0, 10, 240, 240);
    }

    /**
     * Triangle wave with period 2: f = 2.5 gives t = 2.5 - 2 = 0.5; f = 1.5 gives t = 1.5, folded
     * to 0.5.
     */
    private static float frac(float f) { float t = f - (float) Math.floor(f * .5F) * 2F; return t > 1F ? 2F - t : t; }

    /**
     * dist is signed and positive on the normal's side. It is a true length only for a unit
     * normal, which through guarantees.
     */
    public record Plane(float nx, float ny, float nz, float d) {
        public float dist(Vertex v) { return nx * v.x + ny * v.y + nz * v.z - d; }
        public float dist(float x, float y, float z) { return nx * x + ny * y + nz * z - d; }
        public static Plane through(float nx, float ny, float nz, float px, float py, float pz) {
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A zero-length normal falls back to the horizontal plane through py; the negated
            // comparison also catches a NaN length.
            if (!(len > 1.0E-6F)) return new Plane(0, 1, 0, py);
            nx /= len; ny /= len; nz /= len; return new Plane(nx, ny, nz, nx * px + ny * py + nz * pz);
        }
        public Plane offset(float delta) { return new Plane(nx, ny, nz, d + delta); }
    }

    /**
     * Records quads emitted into it. In single mode only the first accepted RenderType is kept, in
     * quads; with multiple set, each accepted type gets its own list in materials.
     */
    public static final class Capture implements MultiBufferSource {
        public final List<Vertex[]> quads = new ArrayList<>();
        public RenderType capturedType; public boolean overflow; public int quadCount;
        private final boolean multiple;
        private final Map<RenderType, List<Vertex[]>> materials = new LinkedHashMap<>();
        private final Map<RenderType, Sink> sinks = new IdentityHashMap<>();
        /**
         * sink fills quads in single mode; discard ignores every vertex.
         */
        private final Sink sink = new Sink(true, quads), discard = new Sink(false, null);
        public Capture() { this(false); }
        public Capture(boolean multiple) { this.multiple = multiple; }
        public Map<RenderType, List<Vertex[]>> materials() { return Collections.unmodifiableMap(materials); }

        @Override public VertexConsumer m_6299_(RenderType type) {
            // Only types whose mode is QUADS are accepted; multiple mode also requires the vertex
            // format to be that DefaultVertexFormat constant. capturedType is the first accepted
            // type in either mode.
            boolean ok = type.m_173186_() == VertexFormat.Mode.QUADS
                    && (!multiple || type.m_110508_() == DefaultVertexFormat.f_85812_);
            if (!ok) return discard;
            if (capturedType == null) capturedType = type;
            if (!multiple) return type == capturedType ? sink : discard;
            // One sink is created per type, and its list is registered in materials in first-seen
            // order.
            return sinks.computeIfAbsent(type, t -> {
                List<Vertex[]> list = new ArrayList<>(); materials.put(t, list); return new Sink(true, list);
            });
        }

        private final class Sink implements VertexConsumer {
            final boolean record; final List<Vertex[]> output;
            final Vertex[] quad = new Vertex[4]; int index;
            /**
             * Defaults for attributes a caller never sets: white colour, normal +Y, light 240/240.
             */
            float x, y, z, r = 1, g = 1, b = 1, a = 1, u, v, nx, ny = 1, nz;
            int ou, ov, lu = 240, lv = 240; boolean fixed; int fr, fg, fb, fa;
            Sink(boolean record, List<Vertex[]> output) { this.record = record; this.output = output; }
            @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = (float) x; this.y = (float) y; this.z = (float) z; return this; }
            /**
             * Integer colour channels are scaled from 0..255 to 0..1.
             */
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r / 255F; this.g = g / 255F; this.b = b / 255F; this.a = a / 255F; return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { ou = u; ov = v; return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { lu = u; lv = v; return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { nx = x; ny = y; nz = z; return this; }
            @Override public void m_5752_() {
                if (!record || overflow) return;
                // overflow and quadCount are Capture fields shared by every sink. Reaching
                // MAX_QUADS or a non-finite position therefore stops recording in all sinks, and a
                // partly filled quad is never emitted.
                if (quadCount >= MAX_QUADS || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                    overflow = true; return;
                }
                quad[index++] = new Vertex(x, y, z,
                        fixed ? fr / 255F : r, fixed ? fg / 255F : g, fixed ? fb / 255F : b, fixed ? fa / 255F : a,
                        u, v, nx, ny, nz, ou, ov, lu, lv);
                // The quad array is reused for the next quad, so a clone is stored.
                if (index == 4) { output.add(quad.clone()); quadCount++; index = 0; }
            }
            /**
             * A fixed colour overrides per-vertex colour on every following vertex until the next
             * method clears it.
             */
            @Override public void m_7404_(int r, int g, int b, int a) { fixed = true; fr = r; fg = g; fb = b; fa = a; }
            @Override public void m_141991_() { fixed = false; }
        }
    }

    public record Half(List<Vertex[]> quads, List<Vertex[]> caps, float minX, float minY, float minZ,
                       float maxX, float maxY, float maxZ) {
        public int vertexCount() { return quads.size() * 4; }
    }
    public record Split(Half lower, Half upper, float plane, int sourceQuads, int crossedQuads, boolean headOnly) {
        /**
         * Each half needs at least three quads; caps are not counted.
         */
        public boolean valid() { return lower.vertexCount() >= 12 && upper.vertexCount() >= 12; }
    }
    private record Segment(Vertex a, Vertex b) {}
    public record Vertex(float x, float y, float z, float r, float g, float b, float a,
                         float u, float v, float nx, float ny, float nz,
                         int overlayU, int overlayV, int lightU, int lightV) {
        /**
         * Interpolates every float attribute, but overlay and light are copied from this vertex
         * rather than blended.
         */
        Vertex mix(Vertex o, float t) {
            return new Vertex(m(x, o.x, t), m(y, o.y, t), m(z, o.z, t), m(r, o.r, t), m(g, o.g, t), m(b, o.b, t),
                    m(a, o.a, t), m(u, o.u, t), m(v, o.v, t), m(nx, o.nx, t), m(ny, o.ny, t), m(nz, o.nz, t),
                    overlayU, overlayV, lightU, lightV);
        }
        private static float m(float a, float b, float t) { return a + (b - a) * t; }
    }

    public static final class QuadKey {
        /**
         * Keys a quad by material identity plus its twelve position floats; the hash is computed
         * once. Arrays.equals compares floats by bit pattern, so 0.0 and -0.0 differ.
         */
        private final Object material; private final float[] p = new float[12]; private final int hash;
        public QuadKey(Object material, Vertex[] q) {
            this.material = material;
            for (int i = 0; i < 4; i++) { p[i * 3] = q[i].x; p[i * 3 + 1] = q[i].y; p[i * 3 + 2] = q[i].z; }
            hash = Arrays.hashCode(p) * 31 + System.identityHashCode(material);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object o) {
            return o instanceof QuadKey k && k.hash == hash && k.material == material && Arrays.equals(k.p, p);
        }
    }

}
