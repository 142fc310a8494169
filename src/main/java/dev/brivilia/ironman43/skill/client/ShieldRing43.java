/*
 * Builds and emits the vertices of a torus-shaped shield ring whose look is driven by a build
 * value: a growing liquid arc, a nano-film skin that gives way to bare metal as it hardens,
 * sparkle dots, and an additive glow. draw is the single entry point. It fills a Ctx with the pose
 * matrices, mirror factor, bend, and the sky and eye directions in ring-local space, and the
 * shading helpers read from that Ctx. Geometry is made in model pixels, and posOut/dirOut scale it
 * by 1/16, mirror it and bend it before the pose matrix is applied. Two kinds of static cache
 * carry state across calls: bodyGrid keeps torus points and normals until their shape parameters
 * change, and per-vertex slot arrays, keyed by a stamp that draw advances, shade each vertex at
 * most once per draw.
 */
package dev.brivilia.ironman43.skill.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.ironman43.skill.RepulsorMath43;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Holds only static members and has a private constructor, so it is never instantiated.
 */
public final class ShieldRing43 {
    /**
     * Ring centre (CX, Y0, CZ) and major radius R are in model pixels; posOut divides by 16 to
     * reach pose units.
     */
    static final float CX = -0.9f;
    static final float CZ = -0.1f;
    static final float Y0 = 8.45f;
    static final float R = 3.0f;
    /**
     * TUBE is the full tube radius, which draw shrinks to 0.62·TUBE while the arc is liquid.
     * AROUND is the largest arc segment count and ACROSS the segment count around the tube, so a
     * grid row holds ACROSS + 1 = 21 points.
     */
    static final float TUBE = 0.42f;
    static final int AROUND = 128;
    static final int ACROSS = 20;
    /**
     * Tube-angle span lit by the glow: light() steps from LIGHT0 by 4.537856, which equals LIGHT1
     * − LIGHT0, in LIGHT_STEPS slices.
     */
    static final float LIGHT0 = -0.6981317f;
    static final float LIGHT1 = 3.8397243f;
    static final float LIGHT_STEPS = 18f;
    /**
     * Added to the arc parameter so that s = 0 lands at phi = π, where cos is −1 and the point
     * sits on the −x side of the centre.
     */
    static final float BACK = (float) Math.PI;

    /**
     * Base colour and specular weight that metalOut applies to the bare metal core.
     */
    static final float[] METAL = {0.212f, 0.231f, 0.259f};
    static final float METAL_GLOSS = 0.55f;

    static ResourceLocation fx(String name) {
        return new ResourceLocation("brivilia", "textures/fx/ironman43/" + name + ".png");
    }

    /**
     * Textures are resolved under the brivilia namespace by fx(); WHITE textures the metal core
     * pass.
     */
    static final ResourceLocation WHITE = fx("rep_white");
    static final ResourceLocation T_BEAM = RepulsorFx43.T_BEAM;

    /**
     * Film texture per pass: pass 1 and the stream use index 0, passes 2–4 use 1–3, and pass 5
     * uses index 3 with a different render type.
     */
    static final ResourceLocation[] NANO_FILM = {
            fx("rep_nano"), fx("rep_nano1"), fx("rep_nano2"), fx("rep_nano3")};
    static final ResourceLocation GLINT_T = fx("rep_nano_glint");
    /**
     * Texture repeats over a full 2π of arc: v is s/(2π)·5, so the −π..π arc spans v from −2.5 to
     * 2.5.
     */
    static final float TILES_AROUND = 5f;
    /**
     * Weight of the silver reflection against the tinted body colour in nanoOut: 0.4 gives 60 %
     * body and 40 % silver.
     */
    static final float SILVER_MIX = 0.4f;

    /**
     * Glint colour, scaled by each dot's blink value before it is emitted.
     */
    static final float[] GLINT = {0.353f, 0.82f, 1.0f};
    static final float GLINT_HS = 0.6f;

    /**
     * Full-bright packed light given to the glint dots instead of the scene light.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Public statistics. draw bumps each counter at most once per call, and lastBuild/lastLight
     * keep the most recent inputs.
     */
    public static long drawn, fpDrawn, liquidFrames, lightFrames;
    public static float lastBuild, lastLight;
    public static long filmFrames, streakFrames;
    /** Total sparkle dots drawn. */
    public static long glints;

    /**
     * Per-draw state shared by the shading helpers: m and nm are the pose and normal matrices, mx
     * multiplies x to mirror, bend goes to RepulsorHand43 when non-null, and skyLocal/eyeLocal are
     * directions in ring-local space.
     */
    final static class Ctx {
        Matrix4f m;
        Matrix3f nm;
        float mx;
        float[] bend;
        final Vector3f up = new Vector3f(0f, 1f, 0f);
        Vector3f skyLocal;
        /** Direction toward the eye in ring-local space. */
        Vector3f eyeLocal;
        int light;
        /**
         * Consumer for additive glow vertices. draw sets it after the film passes, and the glow
         * helpers write through it.
         */
        VertexConsumer glow;
    }

    private ShieldRing43() {}

    /**
     * Emits one frame of the ring. liquid uses build/0.55 and hard uses (build − 0.55)/0.30 as
     * inputs to smooth. lightK scales the glow, t drives blinking and flicker (blink treats it as
     * seconds), and upView is the sky direction in view space.
     */
    static void draw(PoseStack pose, MultiBufferSource buffers, int packedLight,
                     float mx, float[] bend, Vector3f upView, float build, float lightK,
                     double t, boolean firstPerson) {
        // A nearly unbuilt ring emits nothing and leaves the stamp and counters unchanged.
        if (build <= 0.002f) {
            return;
        }
        // Advancing stamp invalidates every cached vertex slot from the previous draw. When stamp
        // wraps to 0 it jumps to 1 and all slot arrays are cleared, because 0 is what fresh slots
        // hold and slots left from long ago could otherwise match again.
        if (++stamp == 0) {
            stamp = 1;
            Arrays.fill(MS, 0);
            Arrays.fill(NS0, 0);
            Arrays.fill(NS2, 0);
            Arrays.fill(LS, 0);
            Arrays.fill(FS, 0);
        }

        Ctx c = new Ctx();
        // The pose and normal matrices come from the current pose entry. Every vertex below is
        // multiplied by them, so the cached slots are valid only for this draw.
        c.m = pose.m_85850_().m_252922_();
        c.nm = pose.m_85850_().m_252943_();
        c.mx = mx;
        c.bend = bend;
        // The sky direction is normalised before conversion to ring-local space, where the shading
        // compares it with model normals.
        c.up.set(upView).normalize();
        c.skyLocal = local(c, c.up);
        // The eye direction comes from sending the ring centre through posOut and c.m and negating
        // the result, which points from the centre toward the origin of that space. A near-zero
        // length falls back to +Y, so normalize never divides by zero.
        Vector3f cv = posOut(c, new Vector3f(CX, Y0, CZ), new Vector3f());
        Vector4f cw = c.m.transform(new Vector4f(cv.x, cv.y, cv.z, 1f));
        Vector3f toEye = new Vector3f(-cw.x, -cw.y, -cw.z);
        c.eyeLocal = toEye.lengthSquared() < 1e-8f
                ? new Vector3f(0f, 1f, 0f) : local(c, toEye.normalize());
        c.light = packedLight;

        float liquid = RepulsorMath43.smooth(build / 0.55f);
        // The two phases overlap in time, and hard's input stays negative until build passes 0.55.
        float hard = RepulsorMath43.smooth((build - 0.55f) / 0.30f);

        // Arc extent grows with the liquid phase; the ring closes at full extent.
        float ext = (float) Math.PI * liquid;
        // The arc counts as closed only near full extent; closed turns off the taper and the glint
        // tip test. rt grows from 0.62·TUBE = 0.2604 to TUBE = 0.42 as liquid goes from 0 to 1.
        boolean closed = liquid >= 0.999f;
        float rt = TUBE * (0.62f + 0.38f * liquid);

        // Scratch vectors are reused by every quad of every pass.
        Vector3f a = new Vector3f(), b = new Vector3f(), d = new Vector3f(), e = new Vector3f();
        Vector3f na = new Vector3f(), nb = new Vector3f(), nd = new Vector3f(), ne = new Vector3f();
        // Segment count follows arc length with a floor of 8: liquid 0.5 gives round(64) = 64, and
        // liquid 0.01 gives 8.
        int steps = Math.max(8, Math.round(AROUND * liquid));

        // whole and streaked record whether any full-film or partial-film geometry was emitted,
        // for the frame counters.
        boolean whole = false;
        boolean streaked = false;
        // Strength of the stream tube: a factor rising over early build times a factor falling
        // past build 0.40. The tube is drawn only when this is above 0.01.
        float stream = (1f - RepulsorMath43.smooth((build - 0.40f) / 0.35f))
                * RepulsorMath43.smooth(build / 0.12f);
        // Six passes run over the same segments. Pass 0 is the metal core where film < 0.999, pass
        // 1 covers fully filmed segments, and passes 2–5 are the partial bands chosen by filmPass.
        // A segment with film between 0.001 and 0.999 therefore gets the metal core plus one
        // lifted film layer.
        for (int pass = 0; pass < 6; pass++) {
            // The consumer is requested lazily on the first hit, so a pass with no segments
            // requests no buffer.
            VertexConsumer vc = null;
            for (int i = 0; i < steps; i++) {
                // Segment i starts at s = −ext + 2·ext·i/steps; with ext 1.0 and 8 steps, segment
                // 0 runs from −1.0 to −0.75.
                float s0 = -ext + 2f * ext * i / steps;
                float s1 = -ext + 2f * ext * (i + 1) / steps;
                // Coverage is sampled once at the segment midpoint, so each whole segment lands in
                // a single pass.
                float film = film(hard, 0.5f * (s0 + s1));
                boolean hit = pass == 0 ? film < 0.999f : filmPass(film) == pass;
                if (!hit) {
                    continue;
                }
                if (vc == null) {
                    vc = buffers.m_6299_(
                            pass == 0 ? RenderType.m_110458_(WHITE)
                                    : pass == 5 ? RenderType.m_110473_(NANO_FILM[3])
                                    : RenderType.m_110458_(NANO_FILM[pass - 1]));
                }
                float lift = pass >= 2 ? 0.02f : 0f; // film layers sit slightly above the core
                float r0 = (rt + lift) * taper(s0, ext, closed);
                float r1 = (rt + lift) * taper(s1, ext, closed);
                // Pass 5 fades with coverage: film 0.1 gives 0.1/0.25 = 0.4 before the 0..1
                // bounds. Every other pass is opaque.
                float alpha = pass == 5 ? Mth.m_14036_(film / 0.25f, 0f, 1f) : 1f;
                float v0 = s0 / (2f * (float) Math.PI) * TILES_AROUND;
                float v1 = s1 / (2f * (float) Math.PI) * TILES_AROUND;
                // The torus *surface* stays smooth & seamless; tiling is texture coordinates.
                // Shared body geometry from the cache; film passes use the lifted grid.
                float[] gp = bodyGrid(steps, ext, rt, closed, lift);
                // bodyGrid must run before GN is read below, because it may rebuild the normals.
                // Each quad takes corners (i,j), (i+1,j), (i+1,j+1), (i,j+1). Here i+1 reaches
                // steps and j+1 reaches ACROSS, matching the grid's steps + 1 rows and ACROSS + 1
                // columns.
                for (int j = 0; j < ACROSS; j++) {
                    float q0 = 2f * (float) Math.PI * j / ACROSS;
                    float q1 = 2f * (float) Math.PI * (j + 1) / ACROSS;
                    at(gp, i, j, a);
                    at(gp, i + 1, j, b);
                    at(gp, i + 1, j + 1, d);
                    at(gp, i, j + 1, e);
                    at(GN, i, j, na);
                    at(GN, i + 1, j, nb);
                    at(GN, i + 1, j + 1, nd);
                    at(GN, i, j + 1, ne);
                    // Metal vertices use a fixed uv and alpha 1; film vertices carry u across the
                    // tube, v along the arc, and the pass alpha.
                    if (pass == 0) {
                        metalAt(c, vc, i, j, a, na);
                        metalAt(c, vc, i + 1, j, b, nb);
                        metalAt(c, vc, i + 1, j + 1, d, nd);
                        metalAt(c, vc, i, j + 1, e, ne);
                    } else {
                        float u0 = j / (float) ACROSS;
                        float u1 = (j + 1) / (float) ACROSS;
                        // Streak thickness depends only on the tube angle, so the bands run along
                        // the ring. Corners in column j use k0 and those in column j + 1 use k1,
                        // so each grid point's cached colour always sees the same streak value.
                        float k0 = streak(q0 * 0.42f);
                        float k1 = streak(q1 * 0.42f);
                        nanoAt(c, vc, lift, i, j,     a, na, k0, u0, v0, alpha);
                        nanoAt(c, vc, lift, i + 1, j, b, nb, k0, u0, v1, alpha);
                        nanoAt(c, vc, lift, i + 1, j + 1, d, nd, k1, u1, v1, alpha);
                        nanoAt(c, vc, lift, i, j + 1, e, ne, k1, u1, v0, alpha);
                    }
                }
                // Pass 1 marks full film and passes 2–5 mark partial film; pass 0 marks neither.
                if (pass == 1) {
                    whole = true;
                } else if (pass >= 2) {
                    streaked = true;
                }
            }
            // The stream is emitted with the pass-1 consumer. If no full-film segment requested
            // one, it is requested here with the same NANO_FILM[0] render type that pass 1 uses.
            if (pass == 1 && stream > 0.01f) {
                if (vc == null) {
                    vc = buffers.m_6299_(RenderType.m_110458_(NANO_FILM[0]));
                }
                stream(c, vc, stream, build);
                whole = true;
            }
        }

        if (whole) {
            filmFrames++;
        }
        if (streaked) {
            streakFrames++;
        }
        // The glow consumer is fetched on every draw and stored in Ctx, because light() and the
        // flat halos write through c.glow.
        c.glow = buffers.m_6299_(RepulsorFx43.Types.of(T_BEAM));
        // Glow is skipped when lightK or hard is near zero, so it appears only once hardening has
        // begun.
        if (lightK > 0.004f && hard > 0.05f) {
            light(c, rt, lightK, hard, t);
            lightFrames++;
        }
        if (hard < 0.98f) {
            // Liquid phase: sparkle dots over the still-forming film.
            liquidFrames++;
            // Glints are added only while hard is below 0.98, and the count drawn this frame is
            // added to the running total.
            glints += glints(buffers.m_6299_(RepulsorFx43.Types.of(GLINT_T)), c, rt, ext, closed, liquid, hard, t, firstPerson);
        }
        if (firstPerson) {
            fpDrawn++;
        } else {
            drawn++;
        }
        lastBuild = build;
        lastLight = lightK;
    }

    /** Tube-radius multiplier: 1 in the middle, pinching to zero at the open ends. */
    static float taper(float s, float ext, boolean closed) {
        // An open arc narrows within a fixed angle of each end, and sqrt gives the narrowing a
        // rounded cap. At s = ±ext, d is 0, so the radius factor is 0.
        if (closed) {
            return 1f;
        }
        float d = ext - Math.abs(s);
        float k = Mth.m_14036_(d / 0.41887903f, 0f, 1f);
        return (float) Math.sqrt(k);
    }

    // Geometry cache: body points and normals are rebuilt only when steps, extent,
    // tube radius or closure change.
    private static int gSteps = -1;
    /**
     * NaN start values never compare equal, so the first call always rebuilds.
     */
    private static float gExt = Float.NaN;
    private static float gRt = Float.NaN;
    private static boolean gClosed;
    /**
     * GP0 holds core points (lift 0), GP2 points lifted by 0.02, and GN unit normals shared by
     * both, since a normal does not depend on radius. Each array stores xyz per point, row-major,
     * with ACROSS + 1 points per row.
     */
    private static float[] GP0 = new float[0];
    private static float[] GP2 = new float[0];
    private static float[] GN = new float[0];

    /** Body points for the given lift: {@code lift == 0} returns the core grid, else the lifted grid. */
    static float[] bodyGrid(int steps, float ext, float rt, boolean closed, float lift) {
        // Floats are compared exactly, so any change in ext or rt rebuilds the whole grid. draw
        // calls this once per segment, but the key is constant within one draw, so at most the
        // first call rebuilds.
        if (steps != gSteps || ext != gExt || rt != gRt || closed != gClosed) {
            // Example: steps 64 gives 65 · 21 · 3 = 4095 floats. The arrays are reallocated only
            // when that size changes.
            int n = (steps + 1) * (ACROSS + 1) * 3;
            if (GN.length != n) {
                GP0 = new float[n];
                GP2 = new float[n];
                GN = new float[n];
            }
            Vector3f t = new Vector3f();
            for (int i = 0; i <= steps; i++) {
                float s = -ext + 2f * ext * i / steps;
                float tp = taper(s, ext, closed);
                float r0 = (rt + 0f) * tp;
                float r2 = (rt + 0.02f) * tp;
                for (int j = 0; j <= ACROSS; j++) {
                    float q = 2f * (float) Math.PI * j / ACROSS;
                    int o = (i * (ACROSS + 1) + j) * 3;
                    point(s, q, r0, t);
                    GP0[o] = t.x;
                    GP0[o + 1] = t.y;
                    GP0[o + 2] = t.z;
                    point(s, q, r2, t);
                    GP2[o] = t.x;
                    GP2[o + 1] = t.y;
                    GP2[o + 2] = t.z;
                    normal(s, q, t);
                    GN[o] = t.x;
                    GN[o + 1] = t.y;
                    GN[o + 2] = t.z;
                }
            }
            gSteps = steps;
            gExt = ext;
            gRt = rt;
            gClosed = closed;
        }
        // Any nonzero lift returns GP2, which is built for a lift of exactly 0.02.
        return lift == 0f ? GP0 : GP2;
    }

    /**
     * Reads the xyz triple at row i, column j. The vertex slot caches use the same index form with
     * a stride of 9.
     */
    static void at(float[] g, int i, int j, Vector3f out) {
        int o = (i * (ACROSS + 1) + j) * 3;
        out.set(g[o], g[o + 1], g[o + 2]);
    }

    /** Body tube position on the unmirrored ring, in model pixels. */
    static void point(float s, float psi, float rt, Vector3f out) {
        float phi = BACK + s;
        // psi = 0 is the outer equator, at distance R + rt from the ring axis, and psi = π/2 is
        // the top of the tube.
        float rr = R + rt * Mth.m_14089_(psi);
        out.set(CX + rr * Mth.m_14089_(phi), Y0 + rt * Mth.m_14031_(psi), CZ + rr * Mth.m_14031_(phi));
    }

    /**
     * Unit outward normal that matches point(): cos²psi·(cos²phi + sin²phi) + sin²psi = 1, so no
     * normalisation is needed.
     */
    static void normal(float s, float psi, Vector3f out) {
        float phi = BACK + s;
        out.set(Mth.m_14089_(psi) * Mth.m_14089_(phi), Mth.m_14031_(psi), Mth.m_14089_(psi) * Mth.m_14031_(phi));
    }

    /** Tapered tube of nano film that grows from below the ring up to its side while it builds. */
    static void stream(Ctx c, VertexConsumer vc, float k, float build) {
        // grow moves the far end from `from` toward `to`, while the near end stays fixed.
        float grow = RepulsorMath43.smooth(build / 0.15f);
        Vector3f from = new Vector3f(-3.45f, 5.9f, CZ);
        Vector3f to = new Vector3f(-3.8000002f, 8.2f, CZ);
        Vector3f end = from.lerp(to, grow, new Vector3f());
        float rr = TUBE * k;
        Vector3f axis = new Vector3f(end).sub(from);
        // Skip while the tube has no length yet; this also keeps the cross products below from
        // being zero.
        if (axis.lengthSquared() < 1e-6f) {
            return;
        }
        // v runs 0..vLen, so the texture repeats with the tube's length. Fully grown, to − from is
        // (−0.35, 2.3, 0), with length about 2.327 and vLen about 0.582.
        float vLen = axis.length() * 0.25f;
        axis.normalize();
        // from and to share z = CZ, so the axis lies in the xy-plane and crossing it with +z
        // always gives a nonzero perpendicular. w completes the frame around the axis.
        Vector3f u = new Vector3f(axis).cross(0f, 0f, 1f).normalize();
        Vector3f w = new Vector3f(axis).cross(u).normalize();
        int n = 16;
        Vector3f a = new Vector3f(), b = new Vector3f(), d = new Vector3f(), e = new Vector3f();
        Vector3f na = new Vector3f(), nb = new Vector3f();
        // The tube has 16 sides and a base radius 0.8 of the tip radius. sk 0.5 gives nanoOut no
        // streak offset.
        for (int i = 0; i < n; i++) {
            float t0 = 2f * (float) Math.PI * i / n;
            float t1 = 2f * (float) Math.PI * (i + 1) / n;
            na.set(u).mul(Mth.m_14089_(t0)).add(new Vector3f(w).mul(Mth.m_14031_(t0)));
            nb.set(u).mul(Mth.m_14089_(t1)).add(new Vector3f(w).mul(Mth.m_14031_(t1)));
            a.set(from).add(new Vector3f(na).mul(rr * 0.8f));
            b.set(from).add(new Vector3f(nb).mul(rr * 0.8f));
            d.set(end).add(new Vector3f(nb).mul(rr));
            e.set(end).add(new Vector3f(na).mul(rr));
            float u0 = i / (float) n;
            float u1 = (i + 1) / (float) n;
            emitNano(c, vc, a, na, 0.5f, u0, 0f, 1f);
            emitNano(c, vc, b, nb, 0.5f, u1, 0f, 1f);
            emitNano(c, vc, d, nb, 0.5f, u1, vLen, 1f);
            emitNano(c, vc, e, na, 0.5f, u0, vLen, 1f);
        }
    }

    /** Film coverage at ring angle {@code s}: 1 = fully nano film, 0 = bare metal. */
    static float film(float hard, float s) {
        // The smooth argument is (1.3·hard − |s|/π)/0.30. At hard 0 it is at most 0; at hard 1 it
        // is at least 0.3/0.30 = 1 everywhere, since |s|/π ≤ 1. For a fixed hard it is largest at
        // s = 0, the middle of the arc.
        return 1f - RepulsorMath43.smooth((hard * 1.3f - Math.abs(s) / (float) Math.PI) / 0.30f);
    }

    /** Render pass for a film coverage value; -1 when nothing is drawn. */
    static int filmPass(float film) {
        // Example: 0.9995 → 1, 0.8 → 2, 0.6 → 3, 0.3 → 4, 0.1 → 5, 0.0005 → −1. −1 never equals a
        // pass number, so those segments get no film.
        return film >= 0.999f ? 1 : film >= 0.75f ? 2 : film >= 0.50f ? 3
                : film >= 0.25f ? 4 : film > 0.001f ? 5 : -1;
    }

    /** Nano film thickness: static bands across the tube, clamped to [0, 1]. */
    static float streak(float across) {
        // A fixed mix of two sine bands around 0.5: with both sines at 1 the sum is 1.0, and with
        // both at −1 it is 0.0.
        return Mth.m_14036_(0.5f + 0.34f * Mth.m_14031_(across * 2.17f) + 0.16f * Mth.m_14031_(across * 0.83f + 1.3f), 0f, 1f);
    }

    /**
     * Uncached path used by stream(). It shades into the shared ONE scratch and emits at once, so
     * every emitNano or emitMetal call overwrites ONE.
     */
    static void emitNano(Ctx c, VertexConsumer vc, Vector3f p, Vector3f n, float sk,
                         float u, float v, float alpha) {
        float[] w = ONE;
        nanoOut(c, p, n, sk, w, 0);
        vc.m_5954_(w[0], w[1], w[2], w[3], w[4], w[5], alpha, u, v, OverlayTexture.f_118083_,
                c.light, w[6], w[7], w[8]);
    }

    /**
     * Nine floats: transformed position, rgb, then transformed normal.
     */
    private static final float[] ONE = new float[9];

    static void nanoOut(Ctx c, Vector3f p, Vector3f n, float sk, float[] out, int o) {
        float l = n.length();
        // A near-zero normal falls back to +Y instead of dividing by zero.
        float nx = l > 1e-6f ? n.x / l : 0f, ny = l > 1e-6f ? n.y / l : 1f, nz = l > 1e-6f ? n.z / l : 0f;
        Vector3f s = c.skyLocal;
        Vector3f e = c.eyeLocal;
        float ndv = nx * e.x + ny * e.y + nz * e.z;
        // Normals facing away from the eye are flipped, so both sides of the film shade as front
        // faces.
        if (ndv < 0f) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
            ndv = -ndv;
        }
        // r reflects the eye direction about the normal, and h measures how far that reflection
        // points toward the sky, shifted by the streak: sk 0.5 adds nothing, and sk 1 adds 0.275.
        float rx = 2f * ndv * nx - e.x, ry = 2f * ndv * ny - e.y, rz = 2f * ndv * nz - e.z;
        float h = rx * s.x + ry * s.y + rz * s.z + (sk - 0.5f) * 0.55f;

        float sky = RepulsorMath43.smooth((h + 0.03f) / 0.10f);
        // hl is a narrow peak of 1.15 at h = 0.015. rim grows toward grazing view, from 0 head-on
        // to 0.55 at ndv 0.
        float hu = (h - 0.015f) / 0.032f, hl = 1.15f * (float) Math.exp(-hu * hu);
        float f = 1f - ndv, rim = 0.55f * f * f * f;

        float body = (0.068f + 0.075f * sky) * (0.85f + 0.30f * sk);
        float cr = Math.min(1f, body * 0.86f + rim * 0.243f + hl * 0.93f);
        float cg = Math.min(1f, body * 0.94f + rim * 0.290f + hl * 0.96f);
        float cb = Math.min(1f, body * 1.10f + rim * 0.353f + hl);

        // Silver reflection: ground below the horizon, sky above, with a highlight at the horizon.
        float ground = 0.52f - 0.10f * RepulsorMath43.smooth(-h / 0.70f);
        float upk = 0.740f + 0.12f * RepulsorMath43.smooth(h / 0.60f);
        float gu = (h - 0.015f) / 0.045f, ks = ground + (upk - ground) * sky + 0.30f * (float) Math.exp(-gu * gu);
        ks *= 0.86f + 0.22f * sk;
        float kr = Math.min(1f, 0.90f * ks), kg = Math.min(1f, 0.94f * ks), kb = Math.min(1f, ks);

        // Blend of tinted body and silver: with SILVER_MIX 0.4, r = 0.6·cr + 0.4·kr.
        float r = cr + (kr - cr) * SILVER_MIX;
        float g = cg + (kg - cg) * SILVER_MIX;
        float b = cb + (kb - cb) * SILVER_MIX;

        Vector3f q = posOut(c, p, new Vector3f());
        // Normal bent toward the sky so the film reads as lit from above.
        Vector3f nn = dirOut(c, new Vector3f(n).normalize().add(s.x * 1.2f, s.y * 1.2f, s.z * 1.2f).normalize(), new Vector3f());
        // V4 and V3N are shared scratch. JOML transform writes into them and returns them, so
        // their values are copied into out before the next call.
        Vector4f w = c.m.transform(V4.set(q.x, q.y, q.z, 1f));
        Vector3f wn = c.nm.transform(V3N.set(nn.x, nn.y, nn.z));
        out[o] = w.x;
        out[o + 1] = w.y;
        out[o + 2] = w.z;
        out[o + 3] = Math.min(1f, r);
        out[o + 4] = Math.min(1f, g);
        out[o + 5] = Math.min(1f, b);
        out[o + 6] = wn.x;
        out[o + 7] = wn.y;
        out[o + 8] = wn.z;
    }

    private static final Vector4f V4 = new Vector4f();
    private static final Vector3f V3N = new Vector3f();
    private static int stamp;
    /**
     * Slot counts for the vertex caches. BODY_N = 129 · 21 covers indices up to 128·21 + 20 = 2708
     * at the largest steps of 128. LIGHT_N = 129 · 19 covers light()'s 128 segments and 19
     * columns. FLAT_N = 4 · 129 covers two halos with two radii each.
     */
    private static final int BODY_N = 2709;
    private static final int LIGHT_N = 2451;
    private static final int FLAT_N = 516;

    /** Sparkle dots over the liquid film, mostly along its thinning edge and the open tips;
     *  returns how many were drawn. */
    static int glints(VertexConsumer vc, Ctx c, float rt, float ext, boolean closed,
                      float liquid, float hard, double t, boolean firstPerson) {
        float area = 49.742805f; // 2π·R · 2π·TUBE
        // With this area there are round(24.87) = 25 candidate sites, placed over the full circle
        // and dropped when they fall outside the current arc.
        int sites = Math.round(area * 0.50f);
        Matrix4f id = new Matrix4f();
        Vector3f p = new Vector3f(), q = new Vector3f();
        int made = 0;
        for (int k = 0; k < sites; k++) {
            // hash(k, channel) gives each site a fixed value per channel in [0, 1), so a site
            // keeps its angle, blink phase and tube angle from frame to frame.
            float s = (hash(k, 1) * 2f - 1f) * (float) Math.PI;
            if (Math.abs(s) >= ext) {
                continue;
            }
            float film = film(hard, s);
            if (film <= 0.02f) {
                continue;
            }
            // Front sites: the open tips or the band where the film is thinning out.
            boolean tip = !closed && Math.abs(s) > ext - 0.40f;
            // hs is the missing coverage. Sites off the front survive only when hash 2 ≤ 0.25 and
            // hash 3 ≤ film, which keeps about a quarter of them and fewer where coverage is thin.
            float hs = 1f - film;
            boolean front = tip || (hs > 0.05f && hs < 0.70f);
            if (!front && (hash(k, 2) > 0.25f || hash(k, 3) > film)) {
                continue;
            }
            // Each site blinks on its own 10..22 s period.
            float h1 = hash(k, 4);
            // h1 sets both the site's on-time and its dot size.
            float tw = blink(t, hash(k, 5), h1);
            if (tw <= 0.02f) {
                continue;
            }
            float psi = hash(k, 6) * 2f * (float) Math.PI;
            // Dots sit 0.08 above the tapered tube surface, outside both the core and the lifted
            // film layer.
            point(s, psi, (rt + 0.08f) * taper(s, ext, closed), p);
            Vector3f qq = posOut(c, p, new Vector3f());
            Vector4f w = c.m.transform(new Vector4f(qq.x, qq.y, qq.z, 1f));
            // Size ranges from 0.0375 · 0.85 to 0.0375 · 1.15 and is cut to 60 % in first person.
            float size = 0.0375f * (0.85f + 0.3f * h1) * (firstPerson ? 0.6f : 1f);
            // The position is already transformed, so dot receives an identity matrix.
            dot(vc, id, w.x, w.y, w.z, size, GLINT[0] * tw, GLINT[1] * tw, GLINT[2] * tw);
            made++;
        }
        return made;
    }

    /** sin² pulse lasting 2..6 s once per 10..22 s period; 0 otherwise. */
    static float blink(double t, float h, float d) {
        // Example: h 0.5 and d 0.5 give period 16 and on-time 4. At t = 0, x = 48.5 mod 16 = 0.5,
        // and sin(0.5/4 · π)² ≈ 0.146.
        double period = 10.0 + 12.0 * h;
        double on = 2.0 + 4.0 * d;
        // h·97 offsets each site's phase. Java's % keeps the sign of the dividend, so a negative
        // remainder is shifted back into 0..period.
        double x = (t + h * 97.0) % period;
        if (x < 0.0) {
            x += period;
        }
        if (x >= on) {
            return 0f;
        }
        float s = Mth.m_14031_((float) (x / on * Math.PI));
        return s * s;
    }

    /** Small full-bright quad around an already transformed position. */
    static void dot(VertexConsumer vc, Matrix4f id, float x, float y, float z,
                    float hs, float r, float g, float b) {
        // The quad spans ±hs in x and y at a fixed z, with normal +z and uv corners 0..1 in vertex
        // order.
        vc.m_252986_(id, x - hs, y - hs, z).m_85950_(r, g, b, 1f).m_7421_(0f, 1f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x + hs, y - hs, z).m_85950_(r, g, b, 1f).m_7421_(1f, 1f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x + hs, y + hs, z).m_85950_(r, g, b, 1f).m_7421_(1f, 0f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x - hs, y + hs, z).m_85950_(r, g, b, 1f).m_7421_(0f, 0f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
                .m_5601_(0f, 0f, 1f).m_5752_();
    }

    static float hash(int a, int b) {
        // int multiplication wraps on overflow. The low 24 bits divided by 2^24 give a value in
        // [0, 1) that never reaches 1.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216f;
    }

    /** Glow on the tube and two flat halos, spreading from the middle of the ring
     *  toward its ends as it hardens. */
    static void light(Ctx c, float rt, float k, float hard, double t) {
        EnergyPalette43.Scheme sc = EnergyPalette43.SHIELD;
        // flick stays within 0.90..1.00, because the product of the two sines lies in −1..1.
        float flick = 0.95f + 0.05f * Mth.m_14031_((float) t * 1.7f) * Mth.m_14031_((float) t * 4.3f + 1f);
        // Glow sits just above the tube surface.
        float r = rt + 0.02f;
        // Unlike the body, the glow always uses 128 segments over the full circle, and `on` gates
        // each segment.
        int n = 128;
        Vector3f a = new Vector3f(), b = new Vector3f(), d = new Vector3f(), e = new Vector3f();
        float[] col = new float[3];
        for (int i = 0; i < n; i++) {
            float s0 = -(float) Math.PI + 2f * (float) Math.PI * i / n;
            float s1 = -(float) Math.PI + 2f * (float) Math.PI * (i + 1) / n;
            float sm = 0.5f * (s0 + s1);
            // This equals 1 − film(hard, sm), so the glow is strongest where film coverage is
            // lowest.
            float on = RepulsorMath43.smooth((hard * 1.3f - Math.abs(sm) / (float) Math.PI) / 0.30f);
            if (on <= 0.01f) {
                continue;
            }
            for (int j = 0; j < LIGHT_STEPS; j++) {
                // Only tube angles from LIGHT0 to LIGHT1 are covered; the underside outside that
                // span gets no glow.
                float q0 = LIGHT0 + 4.537856f * j / LIGHT_STEPS;
                float q1 = LIGHT0 + 4.537856f * (j + 1) / LIGHT_STEPS;
                float qm = 0.5f * (q0 + q1);
                // Hot core at the top of the tube, fading toward the underside.
                float off = Math.abs(qm - 1.5707964f);
                // off is the distance from π/2, the tube top. core falls off squared, and edge
                // reaches 0 at off = 2.268928, half the lit span.
                float core = Mth.m_14036_(1f - off / 0.9599311f, 0f, 1f);
                core *= core;
                float edge = Mth.m_14036_(1f - off / 2.268928f, 0f, 1f);
                float glow = 0.35f + 0.65f * edge; // gradient spans the full tube
                for (int m = 0; m < 3; m++) {
                    col[m] = sc.outer[m] + (sc.core[m] - sc.outer[m]) * core;
                }
                // Alpha combines the light strength, the hardening gate, the across-tube gradient
                // and flicker. Near-zero quads are skipped.
                float al = k * on * glow * flick;
                if (al <= 0.003f) {
                    continue;
                }
                // Corners go through lightPt, so neighbouring quads reuse the transformed point
                // for the same (i, j).
                glowAt(c, lightPt(c, i, j, s0, q0, r), col, al, 0.5f, 0.5f);
                glowAt(c, lightPt(c, i + 1, j, s1, q0, r), col, al, 0.5f, 0.5f);
                glowAt(c, lightPt(c, i + 1, j + 1, s1, q1, r), col, al, 0.5f, 0.5f);
                glowAt(c, lightPt(c, i, j + 1, s0, q1, r), col, al, 0.5f, 0.5f);
            }
            // Flat halos: a wide one above the tube and one inside the ring.
            flatQuad(c, 0, i, s0, s1, R - rt - 1.0f, R + rt + 1.2f, Y0 + rt * 0.7f, sc.outer, 0.55f * k * on * flick);
            // Inner halo: r0 = R − rt is the tube's inner edge, and r1 reaches 1.3 further toward
            // the centre.
            flatQuad(c, 1, i, s0, s1, R - rt, R - rt - 1.3f, Y0, sc.outer, 0.35f * k * on * flick);
        }
    }

    // Per-draw vertex caches: a slot is reused while its stamp matches the current draw.
    private static final int[] MS = new int[BODY_N];
    /**
     * MV, NV0 and NV2 hold 9 floats per slot (position, rgb, normal); LV and FV hold 3 (position
     * only). NS0 and NS2 are kept apart because lift 0 and lift 0.02 give different points at the
     * same (i, j).
     */
    private static final int[] NS0 = new int[BODY_N];
    private static final int[] NS2 = new int[BODY_N];
    private static final int[] LS = new int[LIGHT_N];
    private static final int[] FS = new int[FLAT_N];
    private static final float[] MV = new float[MS.length * 9];
    private static final float[] NV0 = new float[NS0.length * 9];
    private static final float[] NV2 = new float[NS2.length * 9];
    private static final float[] LV = new float[LS.length * 3];
    private static final float[] FV = new float[FS.length * 3];

    /**
     * Shades grid point (i, j) once per draw and replays the cached position, colour and normal
     * for the other quads that share it. Alpha 1 and uv 0.5 are fixed.
     */
    static void metalAt(Ctx c, VertexConsumer vc, int i, int j, Vector3f p, Vector3f n) {
        int k = i * (ACROSS + 1) + j;
        int o = k * 9;
        if (MS[k] != stamp) {
            metalOut(c, p, n, METAL, METAL_GLOSS, MV, o);
            MS[k] = stamp;
        }
        float[] w = MV;
        vc.m_5954_(w[o], w[o + 1], w[o + 2], w[o + 3], w[o + 4], w[o + 5], 1f, 0.5f, 0.5f,
                OverlayTexture.f_118083_, c.light, w[o + 6], w[o + 7], w[o + 8]);
    }

    /**
     * Caches position, colour and normal per lift grid. u, v and alpha are passed on every call
     * because they differ by quad and pass.
     */
    static void nanoAt(Ctx c, VertexConsumer vc, float lift, int i, int j,
                       Vector3f p, Vector3f n, float sk, float u, float v, float alpha) {
        int k = i * (ACROSS + 1) + j;
        int o = k * 9;
        int[] st = lift == 0f ? NS0 : NS2;
        float[] w = lift == 0f ? NV0 : NV2;
        if (st[k] != stamp) {
            nanoOut(c, p, n, sk, w, o);
            st[k] = stamp;
        }
        vc.m_5954_(w[o], w[o + 1], w[o + 2], w[o + 3], w[o + 4], w[o + 5], alpha, u, v,
                OverlayTexture.f_118083_, c.light, w[o + 6], w[o + 7], w[o + 8]);
    }

    static int lightPt(Ctx c, int i, int j, float s, float q, float r) {
        // Row stride is LIGHT_STEPS + 1 = 19. r is fixed within one draw, so the key needs only
        // (i, j).
        int k = i * ((int) LIGHT_STEPS + 1) + j;
        if (LS[k] != stamp) {
            point(s, q, r, FP);
            Vector3f qq = posOut(c, FP, new Vector3f());
            Vector4f w = c.m.transform(V4.set(qq.x, qq.y, qq.z, 1f));
            LV[k * 3] = w.x;
            LV[k * 3 + 1] = w.y;
            LV[k * 3 + 2] = w.z;
            LS[k] = stamp;
        }
        return k;
    }

    static void glowAt(Ctx c, int k, float[] rgb, float al, float u, float v) {
        // k must come from lightPt in the same draw, or the slot may hold an older position.
        RepulsorFx43.vertexAt(c.glow, LV[k * 3], LV[k * 3 + 1], LV[k * 3 + 2], rgb, al, u, v);
    }

    static void flatQuad(Ctx c, int f, int i, float s0, float s1, float r0, float r1,
                         float y, float[] rgb, float al) {
        // Halo quads with near-zero alpha emit nothing and fill no cache slots.
        if (al <= 0.003f) {
            return;
        }
        int a = flatPt(c, f, 0, i, s0, r0, y);
        int b = flatPt(c, f, 0, i + 1, s1, r0, y);
        int d = flatPt(c, f, 1, i + 1, s1, r1, y);
        int e = flatPt(c, f, 1, i, s0, r1, y);
        RepulsorFx43.vertexAt(c.glow, FV[a * 3], FV[a * 3 + 1], FV[a * 3 + 2], rgb, al, 0f, 0f);
        RepulsorFx43.vertexAt(c.glow, FV[b * 3], FV[b * 3 + 1], FV[b * 3 + 2], rgb, al, 1f, 0f);
        RepulsorFx43.vertexAt(c.glow, FV[d * 3], FV[d * 3 + 1], FV[d * 3 + 2], rgb, al, 1f, 1f);
        RepulsorFx43.vertexAt(c.glow, FV[e * 3], FV[e * 3 + 1], FV[e * 3 + 2], rgb, al, 0f, 1f);
    }

    static int flatPt(Ctx c, int f, int side, int i, float s, float rr, float y) {
        // Index (f·2 + side)·129 + i selects the halo f, inner or outer radius by side, and
        // segment edge i. Each (f, side) uses one radius within a draw, so this key holds.
        int k = (f * 2 + side) * (AROUND + 1) + i;
        if (FS[k] != stamp) {
            float p = BACK + s;
            FP.set(CX + rr * Mth.m_14089_(p), y, CZ + rr * Mth.m_14031_(p));
            Vector3f qq = posOut(c, FP, new Vector3f());
            Vector4f w = c.m.transform(V4.set(qq.x, qq.y, qq.z, 1f));
            FV[k * 3] = w.x;
            FV[k * 3 + 1] = w.y;
            FV[k * 3 + 2] = w.z;
            FS[k] = stamp;
        }
        return k;
    }

    /**
     * Shared scratch for the model-space point handed to posOut by lightPt and flatPt.
     */
    private static final Vector3f FP = new Vector3f();

    /** Corners of one flat ring segment between radii {@code r0} and {@code r1} at height {@code y}. */
    static void flat(Ctx c, float s0, float s1, float r0, float r1, float y,
                     Vector3f a, Vector3f b, Vector3f d, Vector3f e) {
        // Corners a and b lie at r0 and d and e at r1, going s0→s1 and then back, so the quad
        // winds around its edge.
        float p0 = BACK + s0, p1 = BACK + s1;
        a.set(CX + r0 * Mth.m_14089_(p0), y, CZ + r0 * Mth.m_14031_(p0));
        b.set(CX + r0 * Mth.m_14089_(p1), y, CZ + r0 * Mth.m_14031_(p1));
        d.set(CX + r1 * Mth.m_14089_(p1), y, CZ + r1 * Mth.m_14031_(p1));
        e.set(CX + r1 * Mth.m_14089_(p0), y, CZ + r1 * Mth.m_14031_(p0));
    }

    /** View-space direction to ring-local space: inverse normal matrix, inverse bend,
     *  then undo the mirror. */
    static Vector3f local(Ctx c, Vector3f viewDir) {
        // Multiplies by the transpose of nm, then bends with bend[1] negated, then multiplies x by
        // mx; these are dirOut's steps taken in reverse order.
        Vector3f v = new Matrix3f(c.nm).transpose().transform(new Vector3f(viewDir));
        if (c.bend != null) {
            v = RepulsorHand43.bentDir(new float[]{c.bend[0], -c.bend[1]}, v);
        }
        v.x *= c.mx;
        return v;
    }

    /** One metal vertex: diffuse from sky and eye plus half-vector specular. */
    static void emitMetal(Ctx c, VertexConsumer vc, Vector3f p, Vector3f n,
                          float[] base, float gloss) {
        // Uncached counterpart of metalAt, writing through the shared ONE scratch.
        float[] w = ONE;
        metalOut(c, p, n, base, gloss, w, 0);
        vc.m_5954_(w[0], w[1], w[2], w[3], w[4], w[5], 1f, 0.5f, 0.5f, OverlayTexture.f_118083_,
                c.light, w[6], w[7], w[8]);
    }

    static void metalOut(Ctx c, Vector3f p, Vector3f n, float[] base, float gloss,
                         float[] out, int o) {
        float l = n.length();
        float nx = l > 1e-6f ? n.x / l : 0f, ny = l > 1e-6f ? n.y / l : 1f, nz = l > 1e-6f ? n.z / l : 0f;
        Vector3f s = c.skyLocal;
        Vector3f v = c.eyeLocal;
        float sky = nx * s.x + ny * s.y + nz * s.z;
        float eye = nx * v.x + ny * v.y + nz * v.z;

        // sky and eye are cosines against the normal, so diff ranges from 0.55 with neither facing
        // to 1.0 with both fully facing.
        float diff = 0.55f + 0.30f * Math.max(0f, sky) + 0.15f * Math.max(0f, eye);
        // Half-vector between the sky and eye directions; the 1e-6 keeps the division finite when
        // they are opposite.
        float hx = s.x + v.x, hy = s.y + v.y, hz = s.z + v.z;
        float hl = (float) Math.sqrt(hx * hx + hy * hy + hz * hz) + 1e-6f;
        float nh = Math.max(0f, (nx * hx + ny * hy + nz * hz) / hl);
        // Repeated squaring: n4 = nh⁴, n16 becomes nh¹⁶, and n16·n16 is nh³². Example nh 0.9:
        // 0.55·(0.75·0.0343 + 0.25·0.656) ≈ 0.104.
        float n4 = nh * nh;
        n4 *= n4;
        float n16 = n4 * n4;
        n16 *= n16;
        float spec = gloss * (0.75f * n16 * n16 + 0.25f * n4);

        // Specular is added equally to all channels, pushing highlights toward white; each channel
        // is capped at 1.
        float r = Math.min(1f, base[0] * diff + spec);
        float g = Math.min(1f, base[1] * diff + spec);
        float b = Math.min(1f, base[2] * diff + spec);

        Vector3f q = posOut(c, p, new Vector3f());
        Vector3f nn = dirOut(c, new Vector3f(nx, ny, nz), new Vector3f());
        Vector4f w = c.m.transform(V4.set(q.x, q.y, q.z, 1f));
        Vector3f wn = c.nm.transform(V3N.set(nn.x, nn.y, nn.z));
        out[o] = w.x;
        out[o + 1] = w.y;
        out[o + 2] = w.z;
        out[o + 3] = r;
        out[o + 4] = g;
        out[o + 5] = b;
        out[o + 6] = wn.x;
        out[o + 7] = wn.y;
        out[o + 8] = wn.z;
    }

    /** Model pixels to pose space, mirrored by {@code mx} and bent with the arm. */
    static Vector3f posOut(Ctx c, Vector3f p, Vector3f out) {
        // Divides by 16 and multiplies x by mx before bending. The bent branch passes −mx/16 and
        // 0.25 on to RepulsorHand43.bent.
        float x = p.x * c.mx / 16f, y = p.y / 16f, z = p.z / 16f;
        if (c.bend != null) {
            out.set(RepulsorHand43.bent(c.bend, x, y, z, -c.mx / 16f, 0.25f));
        } else {
            out.set(x, y, z);
        }
        return out;
    }

    static Vector3f dirOut(Ctx c, Vector3f n, Vector3f out) {
        // Directions are mirrored like positions but not scaled, then bent with the same bend
        // data.
        out.set(n.x * c.mx, n.y, n.z);
        if (c.bend != null) {
            out.set(RepulsorHand43.bentDir(c.bend, out));
        }
        return out;
    }

    /**
     * Uncached glow path: each corner goes through posOut and then RepulsorFx43.vertex with c.m.
     */
    static void glowQuad(Ctx c, Vector3f a, Vector3f b, Vector3f d, Vector3f e,
                         float[] rgb, float al, float u0, float u1, float v0, float v1) {
        if (al <= 0.003f) {
            return;
        }
        emitGlow(c, a, rgb, al, u0, v0);
        emitGlow(c, b, rgb, al, u1, v0);
        emitGlow(c, d, rgb, al, u1, v1);
        emitGlow(c, e, rgb, al, u0, v1);
    }

    static void emitGlow(Ctx c, Vector3f p, float[] rgb, float al, float u, float v) {
        Vector3f q = posOut(c, p, new Vector3f());
        RepulsorFx43.vertex(c.glow, c.m, q.x, q.y, q.z, rgb, al, u, v);
    }

    /** Ring centre in pose space. */
    static Vector3f centre(float mx, float[] bend) {
        // Repeats posOut's math for the ring centre without needing a Ctx.
        float x = CX * mx / 16f, y = Y0 / 16f, z = CZ / 16f;
        return bend == null ? new Vector3f(x, y, z)
                : RepulsorHand43.bent(bend, x, y, z, -mx / 16f, 0.25f);
    }

    /** Ring axis in pose space (+Y before bending). */
    static Vector3f axis(float[] bend) {
        Vector3f a = new Vector3f(0f, 1f, 0f);
        return bend == null ? a : RepulsorHand43.bentDir(bend, a);
    }

    /** Outer radius of the tube in pose units, (R + TUBE) / 16. */
    static float outer() {
        // (3.0 + 0.42)/16 = 3.42/16 = 0.21375. The literal does not follow later changes to R or
        // TUBE.
        return 0.21375f;
    }

}
