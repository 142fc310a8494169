package dev.brivilia.ultimate26;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The solar sphere effect: a tessellated sphere surface placed in world space, glow dots
 * around it, shock shells, ground contact rings and outward-flying sparks, plus the render
 * types these are drawn with.
 */
final class SunDome40 {
    /** Texture mapped over the sphere surface. */
    static final ResourceLocation SURFACE =
            new ResourceLocation("brivilia", "textures/fx/sun40.png");
    /** Effect atlas holding the glow dot, star and ray cells. */
    static final ResourceLocation ATLAS =
            new ResourceLocation("brivilia", "textures/fx/solar38.png");

    /**
     * The sphere grows linearly from radius 0 and reaches baseRadius at this time.
     */
    static final float GROW_END = 16f;
    /** The fade starts at FADE_START and runs for FADE_TICKS. */
    static final float FADE_START = 16.5f;
    static final float FADE_TICKS = 5.5f;
    static final float LIFE = 23f;

    static final int LAT = 24;
    static final int LON = 48;

    /** Unit-sphere positions, indexed [lat][lon]. Shared by every frame. */
    private static final float[] UNIT = new float[3 * ((LAT + 1) * (LON + 1))];

    /** Atlas coordinates of a plain white texel. */
    private static final float WHITE_U = 0.87109375f, WHITE_V = 0.50f;

    /** Atlas cell of the glow dot. */
    private static final float DOT_U0 = 0.25f, DOT_U1 = 0.75f, DOT_V0 = 0.0f, DOT_V1 = 0.5f;
    /** Atlas cell of the star. */
    private static final float STAR_U0 = 0.25f, STAR_U1 = 0.75f, STAR_V0 = 0.5f, STAR_V1 = 1.0f;

    /** Atlas strip used for spark streaks. */
    private static final float RAY_U0 = 0.00390625f, RAY_U1 = 0.24609375f;
    private static final float WH_R = 1.00f, WH_G = 0.985f, WH_B = 0.90f;
    private static final float GO_R = 1.00f, GO_G = 0.830f, GO_B = 0.30f;

    /** Orange and deep-red rim colours of the surface. */
    private static final float OR_R = 1.00f, OR_G = 0.54f, OR_B = 0.12f;
    private static final float DE_R = 0.93f, DE_G = 0.34f, DE_B = 0.06f;

    /**
     * 25 × 49 = 1225 vertices.
     */
    private static final int NV = (LAT + 1) * (LON + 1);
    /** View-space positions of the current frame's sphere vertices. */
    private static final float[] VX = new float[NV], VY = new float[NV], VZ = new float[NV];
    /** Per-vertex facing (0 at the silhouette, 1 on-axis) and near-camera fade. */
    private static final float[] FACE = new float[NV], NEAR = new float[NV];
    /**
     * Scratch vector overwritten by every transform here; callers copy its fields before the next
     * transform, and calls must not overlap.
     */
    private static final Vector3f T = new Vector3f();

    static int quads;
    /** Running count of spark particles drawn. */
    static int sparks;
    /** Inside factor computed by the latest sphere pass. */
    static float lastInside;

    static {
        // Row i = 0 is the +y pole and row LAT the -y pole. Column LON repeats column 0, so the u
        // texture coordinate runs 0 to 1 without a wrap.
        for (int i = 0; i <= LAT; i++) {
            double th = Math.PI * i / (double) LAT;
            for (int j = 0; j <= LON; j++) {
                double ph = 2 * Math.PI * j / (double) LON;
                // Row-major with LON + 1 vertices per row.
                int o = 3 * (i * (LON + 1) + j);
                UNIT[o]     = (float) (Math.sin(th) * Math.cos(ph));
                UNIT[o + 1] = (float) Math.cos(th);
                UNIT[o + 2] = (float) (Math.sin(th) * Math.sin(ph));
            }
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private SunDome40() {}

    // =====================================================================================
    // Timing
    // =====================================================================================

    static float smooth(float u) {
        // Clamped to 0..1 first. Example: 0.25 maps to 0.15625 and 0.5 to 0.5.
        u = u < 0f ? 0f : (u > 1f ? 1f : u);
        return u * u * (3f - 2f * u);
    }

    /** Linear growth to full size by GROW_END, then a 3% swell over the following 5.5. */
    static float radius(float baseRadius, float t) {
        float openT = Math.min(1f, Math.max(0f, t / GROW_END));
        // Example: base 50 gives 25 at t = 8, 50 at t = 16, and 51.5 from t = 21.5 on. A negative
        // t yields radius 0.
        float swell = 1.0f + 0.03f * smooth((t - GROW_END) / 5.5f);
        return baseRadius * openT * swell;
    }

    /** Vertical offset of the sphere centre; currently none. */
    static float rise(float baseRadius, float t) {
        return 0f;
    }

    /** Fades in over the first 1.5 and out from FADE_START over FADE_TICKS. */
    static float alpha(float t) {
        float appear = smooth(t / 1.5f);
        // Full between 1.5 and 16.5, and zero from 22 on.
        return appear * (1.0f - smooth((t - FADE_START) / FADE_TICKS));
    }

    /** Whiteness of the surface: 0.45, rising to 1.0 between 4 and 16. */
    static float white(float t) {
        // Example: t = 10 gives 0.725.
        return 0.45f + 0.55f * smooth((t - 4f) / 12f);
    }

    /** A single brightness pulse between 12 and 21, peaking at 16.5. */
    static float bright(float t) {
        if (t <= 12f || t >= 21f) return 0f;
        // Rises over 4.5 to its peak at 16.5 and falls over the next 4.5.
        return t < 16.5f ? smooth((t - 12f) / 4.5f) : 1f - smooth((t - 16.5f) / 4.5f);
    }

    /** 0..1 how far inside a sphere of the given radius a point at the given distance is, with a soft band. */
    static float inside(float center, float radius) {
        float fade = Math.max(4f, 0.12f * radius);
        // Example: radius 100 gives a band of 12. The result is 1 at distance 94 or less, 0.5 at
        // 100, and 0 at 106 or more. Below radius 33.3 the band stays at 4.
        return smooth((radius + fade * 0.5f - center) / fade);
    }

    // =====================================================================================
    // Layer 0 - behind the sphere
    // =====================================================================================

    /** Back layer: the outer glow dots while the camera is outside, and the back-facing shock shell. */
    static int back(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
                    float baseRadius, float t, float shockR, float shockA) {
        int quads = 0;
        float fade = alpha(t);
        float R = radius(baseRadius, t);
        float cyDome = cy + rise(baseRadius, t);
        float distance = (float) Math.sqrt(cx * cx + cyDome * cyDome + cz * cz);
        float wombFactor = inside(distance, R);
        float openFactor = 1.0f - wombFactor;
        // Outer dots are drawn only while the sphere is visible and the camera is not fully
        // inside.
        if (fade > 0.003f && R > 0.3f && openFactor > 0.01f) {
            pose.transformPosition(cx, cyDome, cz, T);
            float wx = T.x, wy = T.y, wz = T.z;
            float burst = bright(t);
            // The burst adds up to 0.12 to the outer halo's added light.
            float a = (0.05f + 0.04f * white(t) + 0.12f * burst) * fade * openFactor;
            quads += dot(vc, wx, wy, wz, R * (3.3f + 0.6f * burst), 0.03f * fade * openFactor, a,
                    WH_R, 0.74f, 0.26f);
            quads += dot(vc, wx, wy, wz, R * (2.35f + 0.35f * burst), 0.10f * fade * openFactor,
                    (0.20f + 0.25f * burst) * fade * openFactor, GO_R, GO_G, 0.42f);
        }

        float shellA = shockA * shellFade(t);
        // Same thresholds as in front(), so both halves of the shell appear and vanish together.
        if (shellA > 0.004f && shockR > 0.5f) {
            quads += shell(vc, pose, cx, cy, cz, shockR, shellA, false);
        }
        return quads;
    }

    /** Shock shell fade: full until FADE_START, invisible after FADE_TICKS more. */
    static float shellFade(float t) { return 1f - smooth((t - FADE_START) / FADE_TICKS); }

    /**
     * The tessellated sphere surface. {@code layerB} selects the second layer with a larger
     * texture repeat, a different scroll direction, lower alpha and a lighter tint.
     */
    static int sphere(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz, float baseRadius,
                      float t, boolean layerB) {
        float fade = alpha(t);
        float R = radius(baseRadius, t);
        // Skipped while nearly invisible or smaller than 0.3.
        if (fade <= 0.003f || R <= 0.3f) {
            return 0;
        }
        cy += rise(baseRadius, t);
        float distance = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        float wombFactor = inside(distance, R);
        // Left unchanged when the early return above fires.
        lastInside = wombFactor;
        float wh = white(t);
        float burst = bright(t);
        // 0 at the surface, 1 from 1.35 R outward. Front alpha therefore runs from 0.30 to 0.92 of
        // fade as the camera backs away.
        float grow = smooth((distance - R) / (0.35f * R));
        float frontA = fade * (0.30f + 0.62f * grow);
        float backA = fade * 0.26f;
        // Width of the near-camera fade below: alpha is zero within 1.5 of the camera and full at
        // 1.5 + nearBand. With R = 100, alpha is full beyond 11.5.
        float nearBand = 6f + 0.04f * R;
        for (int v = 0; v < NV; v++) {
            float nx = UNIT[3 * v], ny = UNIT[3 * v + 1], nz = UNIT[3 * v + 2];
            float px = cx + nx * R, py = cy + ny * R, pz = cz + nz * R;
            float len = (float) Math.sqrt(px * px + py * py + pz * pz);
            // Cosine between the vertex normal and the view ray: 1 where the camera looks straight
            // at the surface, 0 at the silhouette. A vertex at the camera counts as fully facing.
            float f = len < 0.0001f ? 1f : Math.abs(nx * px + ny * py + nz * pz) / len;
            FACE[v] = f;
            // Fade vertices that come close to the camera.
            NEAR[v] = smooth((len - 1.5f) / nearBand);
            pose.transformPosition(px, py, pz, T);
            VX[v] = T.x;
            VY[v] = T.y;
            VZ[v] = T.z;
        }
        int quads = 0;
        for (int i = 0; i < LAT; i++) {
            for (int j = 0; j < LON; j++) {
                // a10 is the next longitude and a01 the next latitude; surf() emits the corners in
                // that order around the quad.
                int a00 = i * (LON + 1) + j, a10 = a00 + 1;
                int a01 = a00 + LON + 1, a11 = a01 + 1;
                float mcx = (UNIT[3 * a00] + UNIT[3 * a10] + UNIT[3 * a11] + UNIT[3 * a01]) * 0.25f;
                float mcy = (UNIT[3 * a00 + 1] + UNIT[3 * a10 + 1] + UNIT[3 * a11 + 1] + UNIT[3 * a01 + 1]) * 0.25f;
                float mcz = (UNIT[3 * a00 + 2] + UNIT[3 * a10 + 2] + UNIT[3 * a11 + 2] + UNIT[3 * a01 + 2]) * 0.25f;
                // A quad faces the camera when n·(c + nR) < 0, where n is the quad's mean
                // direction and c is the centre relative to the camera at the origin. n here is
                // the unnormalised mean of the four corner directions.
                boolean front = mcx * cx + mcy * cy + mcz * cz + R < 0f;
                // Front quads fade out as the camera enters the sphere, and back quads only appear
                // from inside. From outside only the near half is drawn; from inside, only the far
                // half.
                float quadAlpha = front ? frontA * (1f - wombFactor) : backA * wombFactor;
                if (quadAlpha <= 0.002f) continue;

                // Layer A scrolls u only; layer B repeats 1.7 times and scrolls diagonally.
                float u0 = j / (float) LON, u1 = (j + 1) / (float) LON;
                float v0 = i / (float) LAT, v1 = (i + 1) / (float) LAT;
                if (layerB) {
                    u0 = u0 * 1.70f - t * 0.0042f;
                    u1 = u1 * 1.70f - t * 0.0042f;
                    v0 = v0 * 1.70f + t * 0.0021f;
                    v1 = v1 * 1.70f + t * 0.0021f;
                } else {
                    u0 = u0 + t * 0.0027f; u1 = u1 + t * 0.0027f;
                }
                float layerScale = layerB ? 0.40f : 1f;
                quadAlpha *= layerScale;
                surf(vc, a00, quadAlpha, wh, burst, u0, v0, layerB);
                surf(vc, a10, quadAlpha, wh, burst, u1, v0, layerB);
                surf(vc, a11, quadAlpha, wh, burst, u1, v1, layerB);
                surf(vc, a01, quadAlpha, wh, burst, u0, v1, layerB);
                quads++;
            }
        }
        return quads;
    }

    /** True when the point is clearly outside the sphere (with a margin) while it is mostly opaque. */
    static boolean outside(float cx, float cy, float cz, float baseRadius, float t) {
        float R = radius(baseRadius, t);
        cy += rise(baseRadius, t);
        float distance = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        // Example: R 100 requires a distance above 112.
        return distance > R + 6f + 0.06f * R && alpha(t) > 0.6f;
    }

    /**
     * Emits one surface vertex, coloured by its facing: deep red at the silhouette, orange
     * through the mid-belt, gold to white towards the centre. Colours are premultiplied by alpha.
     */
    private static void surf(VertexConsumer vc, int v, float quadAlpha, float wh, float burst, float u, float vv, boolean layerB) {
        float f = FACE[v], r, g, b;
        if (f < 0.12f) {                         // deep red rim
            float k = f / 0.12f;
            r = DE_R + (OR_R - DE_R) * k; g = DE_G + (OR_G - DE_G) * k; b = DE_B + 0.06f * k;
        } else if (f < 0.45f) {                  // orange to gold along the mid-belt
            float k = smooth((f - 0.12f) / 0.33f);
            r = OR_R + (GO_R - OR_R) * k; g = OR_G + (GO_G - OR_G) * k; b = OR_B + 0.18f * k;
        } else {                                 // gold to white centre
            // At wh = 0.45 whitening starts at facing 0.74 and would end at 1.085, so the centre
            // never turns fully white. At wh = 1 it runs from 0.52 to 0.92.
            float k = smooth((f - (0.92f - 0.4f * wh)) / (0.30f + 0.10f * wh));
            r = GO_R + (WH_R - GO_R) * k; g = GO_G + (WH_G - GO_G) * k; b = GO_B + (WH_B - GO_B) * k;
        }
        // The silhouette keeps 55% of the quad alpha; full alpha from facing 0.30.
        float alpha = quadAlpha * (0.55f + 0.45f * smooth(f / 0.30f)) * NEAR[v];
        if (layerB) {
            // Lighter tint for layer B, each channel capped at 1.
            r = Math.min(1f, r * 1.05f);
            g = Math.min(1f, g * 1.08f + 0.04f);
            b = Math.min(1f, b * 1.10f + 0.05f);
        }
        float lum = alpha * (0.12f + 0.50f * burst);
        // Colour exceeds alpha by lum, so under the ONE, ONE_MINUS_SRC_ALPHA blend that share adds
        // light without hiding more of the background. At burst 1, lum is 0.62 alpha, so each
        // channel is 1.62 times its premultiplied value before clamping.
        float red = r * alpha + lum * r, green = g * alpha + lum * g, blue = b * alpha + lum * b;
        vc.m_5954_(VX[v], VY[v], VZ[v], clamp01(red), clamp01(green), clamp01(blue), clamp01(alpha),
                u, vv, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
    }

    // =====================================================================================
    // Layer 2 - in front of it all (fx atlas)
    // =====================================================================================

    /**
     * Front layer: the core glow, the front-facing shock shell, the ground contact rings when
     * {@code contact} is set, and the sparks.
     */
    static int front(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz, float baseRadius,
                     float t, float shockR, float shockA, boolean contact, float fishY,
                     float density, int seed) {
        int quads = 0;
        float fade = alpha(t);
        float R = radius(baseRadius, t);
        float cyDome = cy + rise(baseRadius, t);
        float distance = (float) Math.sqrt(cx * cx + cyDome * cyDome + cz * cz);
        float wombFactor = inside(distance, R);
        if (fade > 0.003f && R > 0.3f && distance > 0.001f) {
            // Pull the glow centre towards the camera to just outside the sphere surface.
            float clipShift = Math.max(0f, distance - R * 1.02f) / distance;
            // Example: distance 200 and R 100 give a shift of 0.49, putting the glow 98 from the
            // camera, just before the surface at 100. Within 1.02 R the shift is 0 and the centre
            // collapses onto the camera.
            float cxC = cx * clipShift, cyC = cyDome * clipShift, czC = cz * clipShift;
            if (wombFactor < 0.99f) {
                pose.transformPosition(cxC, cyC, czC, T);
                float wh = white(t), burst = bright(t);
                // Zero size inside the sphere makes dot() emit nothing.
                float size = R * (0.5f + 0.25f * wh + 0.30f * burst) * (distance > R ? 1f : 0f);
                quads += dot(vc, T.x, T.y, T.z, size, 0.050f * fade * (1f - wombFactor),
                        (0.18f + 0.20f * wh + 0.35f * burst) * fade * (1f - wombFactor), 1.000f, 0.985f, 0.900f);
            }
        }

        float shellA = shockA * shellFade(t);
        if (shellA > 0.004f && shockR > 0.5f) {
            quads += shell(vc, pose, cx, cy, cz, shockR, shellA, true);
        }
        if (contact)
            quads += contact(vc, pose, cx, cy, cz, baseRadius, t, R, cyDome, fishY, shockR, shockA);
        quads += sparks(vc, pose, cx, cyDome, cz, baseRadius, R, t, density, seed);
        return quads;
    }

    /**
     * Shock shell of radius {@code shockR}: only the quads facing towards ({@code sphereLayer}
     * true) or away from the camera. Alpha rises towards the rim and fades close to the camera.
     */
    private static int shell(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
                             float shockR, float shockA, boolean sphereLayer) {
        int latN = 18, lonN = 40, quads = 0;
        for (int i = 0; i < latN; i++) {
            for (int j = 0; j < lonN; j++) {
                float th = (float) Math.PI * (i + 0.5f) / latN;
                float ph = (float) (2 * Math.PI) * (j + 0.5f) / lonN;
                float mcx = (float) (Math.sin(th) * Math.cos(ph));
                float mcy = (float) Math.cos(th);
                float mcz = (float) (Math.sin(th) * Math.sin(ph));
                // Same facing test as the sphere, per cell centre. The back layer draws the far
                // cells and the front layer the near ones, so the shell wraps the sphere.
                boolean front = (mcx * cx + mcy * cy + mcz * cz) + shockR < 0f;
                if (front != sphereLayer) continue;
                for (int c = 0; c < 4; c++) {
                    float tt = (float) Math.PI * (i + (c >= 2 ? 1 : 0)) / latN;
                    float pp = (float) (2 * Math.PI) * (j + (c == 1 || c == 2 ? 1 : 0)) / lonN;
                    float nx = (float) (Math.sin(tt) * Math.cos(pp));
                    float ny = (float) Math.cos(tt);
                    float nz = (float) (Math.sin(tt) * Math.sin(pp));
                    float px = cx + nx * shockR, py = cy + ny * shockR, pz = cz + nz * shockR;
                    float rr = (float) Math.sqrt(px * px + py * py + pz * pz);
                    float facet = rr < 0.0001f ? 0f : Math.abs(nx * px + ny * py + nz * pz) / rr;
                    float rim = 1f - facet;
                    // Hidden within 2 of the camera, full from 10.
                    float nearSolid = smooth((rr - 2f) / 8f);
                    // Alpha is 6% of shockA where the shell faces the camera and full at its rim.
                    float a = shockA * (0.06f + 0.94f * rim * rim * rim) * nearSolid;
                    pose.transformPosition(px, py, pz, T);
                    float lit = a * 1.25f;
                    // Colour 1.25 a against alpha 0.6 a keeps the shell mostly additive.
                    vc.m_5954_(T.x, T.y, T.z, clamp01(lit), clamp01(lit * 0.86f), clamp01(lit * 0.52f),
                            clamp01(a * 0.60f), 0.87109375f, 0.5f,
                            OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
                }
                quads++;
            }
        }
        return quads;
    }

    /** Ground rings where the sphere and the shock shell cut the ground plane at {@code fishY}. */
    private static int contact(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
                               float baseRadius, float t, float R, float cyDome,
                               float fishY, float shockR, float shockA) {
        int quads = 0;
        // The ring sits 0.20 above the plane; the shock ring sits 0.05 lower.
        float gy = cy + fishY + 0.20f;
        float gdy = cyDome - (cy + fishY);
        // Squared radius of the circle where the plane cuts the sphere. Example: R 50 with the
        // plane 30 below the centre gives radius 40.
        float gr2 = R * R - gdy * gdy;
        float fade = alpha(t);
        // No ring unless the cut circle's radius exceeds 1.
        if (gr2 > 1f && fade > 0.01f) {
            float gr = (float) Math.sqrt(gr2);
            float band = 2.5f + 0.12f * gr;
            quads += ring(vc, pose, cx, gy, cz, Math.max(0f, gr - band * 0.60f), gr, gr + band,
                    0.55f * fade, 1.00f, 0.80f, 0.36f);
        }
        // The shock shell is centred at cy, not cyDome, so its height above the plane is -fishY.
        float gdy2 = -fishY;
        float sg2 = shockR * shockR - gdy2 * gdy2;
        if (shockA > 0.004f && sg2 > 1f) {
            float gr = (float) Math.sqrt(sg2);
            float band = 2.0f + 0.07f * gr;
            quads += ring(vc, pose, cx, gy - 0.05f, cz, Math.max(0f, gr - band),
                    gr, gr + band * 0.35f, Math.min(1f, shockA * 1.6f), 1.00f, 0.86f, 0.52f);
        }
        return quads;
    }

    /** Flat ground ring: faint at the inner and outer radius, brightest at the middle radius. */
    private static int ring(VertexConsumer vc, Matrix4f pose, float cx, float gy, float cz,
                            float ginner, float gr, float gouter, float big, float rr, float gg, float bb) {
        int seg = 72;
        float rim = 0.04f * big;
        for (int s = 0; s < seg; s++) {
            float a0 = (float) (2 * Math.PI) * s / seg;
            float a1 = (float) (2 * Math.PI) * (s + 1) / seg;
            float ca0 = (float) Math.cos(a0), sa0 = (float) Math.sin(a0);
            float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
            // Two quads per segment: inner to middle radius, then middle to outer, faint (4% of
            // big) at both edges.
            flat(vc, pose, cx + ca0 * ginner, gy, cz + sa0 * ginner, rim, rr, gg, bb);
            flat(vc, pose, cx + ca1 * ginner, gy, cz + sa1 * ginner, rim, rr, gg, bb);
            flat(vc, pose, cx + ca1 * gr, gy, cz + sa1 * gr, big, rr, gg, bb);
            flat(vc, pose, cx + ca0 * gr, gy, cz + sa0 * gr, big, rr, gg, bb);
            flat(vc, pose, cx + ca0 * gr, gy, cz + sa0 * gr, big, rr, gg, bb);
            flat(vc, pose, cx + ca1 * gr, gy, cz + sa1 * gr, big, rr, gg, bb);
            flat(vc, pose, cx + ca1 * gouter, gy, cz + sa1 * gouter, rim, rr, gg, bb);
            flat(vc, pose, cx + ca0 * gouter, gy, cz + sa0 * gouter, rim, rr, gg, bb);
        }
        // Always 144, even for segments whose alpha ends up zero.
        return seg * 2;
    }

    private static void flat(VertexConsumer vc, Matrix4f pose, float x, float y, float z, float a, float r, float g, float b) {
        pose.transformPosition(x, y, z, T);
        float k = a * 1.30f;
        vc.m_5954_(T.x, T.y, T.z, clamp01(r * k), clamp01(g * k), clamp01(b * k), clamp01(a * 0.55f),
                0.87109375f, 0.5f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Up to 70 sparks (scaled by {@code density}), each born between 2 and 14, living 4 to 7,
     * flying outward from the sphere surface with a streak behind a spinning star.
     * Stateless: every spark is a function of its index, the seed and t.
     */
    private static int sparks(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz,
                              float baseRadius, float R, float t, float density, int seed) {
        // Ends all sparks after 22, past the last possible death.
        if (t > 22f) return 0;
        int quads = 0;
        // Density 0 gives no sparks; density above 1 gives more than 70.
        int count = Math.round(70f * density);
        for (int i = 0; i < count; i++) {
            float birth = 2f + 12f * hash(i, seed + 1);
            float life = 4f + 3f * hash(i, seed + 3);
            float age = (t - birth) / life;
            // Each spark is drawn only while 0 < age < 1. Births span 2 to 14 and lives 4 to 7, so
            // the last spark dies by 21.
            if (age <= 0f || age >= 1f) continue;
            // Sparks start at the radius the sphere had at their birth, at least 1.
            float parent = Math.max(1f, radius(baseRadius, birth));
            float u = hash(i, seed + 4) * 2f - 1f, phi = hash(i, seed + 5) * (float) (2 * Math.PI);
            float rr = (float) Math.sqrt(Math.max(0f, 1f - u * u));
            // A uniform u in [-1, 1] with a uniform angle gives directions spread evenly over the
            // sphere.
            float dirX = rr * (float) Math.cos(phi), dirY = u, dirZ = rr * (float) Math.sin(phi);
            float surface = parent;
            // Ease-out: half the travel is reached at age 0.29 and all of it at age 1.
            float drag = 1f - (1f - age) * (1f - age);
            float travel = (0.20f * baseRadius + 0.25f * baseRadius * hash(i, seed + 7)) * drag;
            float reach = surface + travel;
            // Added along +y and grows with age squared, reaching 4% of the base radius at age 1.
            float fall = 0.04f * baseRadius * age * age;
            float px = cx + dirX * reach;
            float py = cy + dirY * reach + fall;
            float pz = cz + dirZ * reach;
            // Fades in over the first 8% of life and out from 45%.
            float fade = (1f - smooth((age - 0.45f) / 0.55f)) * smooth(age / 0.08f);
            float twinkle = 0.75f + 0.25f * (float) Math.sin(t * 0.9f + i * 1.7f);
            float a = fade * twinkle;
            if (a < 0.01f) continue;
            float size = baseRadius * (0.012f + 0.016f * hash(i, seed + 8)) * (1.15f - 0.4f * age);
            pose.transformPosition(px, py, pz, T);
            float bx = T.x, by = T.y, bz = T.z;
            // Tail point at 55% of the travel with half the fall, so the streak trails the head.
            float tx = cx + dirX * (surface + travel * 0.55f);
            float ty = cy + dirY * (surface + travel * 0.55f) + fall * 0.5f;
            float tz = cz + dirZ * (surface + travel * 0.55f);
            pose.transformPosition(tx, ty, tz, T);
            quads += streak(vc, T.x, T.y, T.z, bx, by, bz, size * 0.5f, 0.55f * a, 0.30f * a);
            quads += star(vc, bx, by, bz, size, hash(i, seed + 9) * (float) (2 * Math.PI) + t * 0.05f,
                    0.75f * a, 0.45f * a);
            sparks++;
        }
        return quads;
    }

    /** Opening flash: a glow dot that grows and fades out by t = 10. */
    static int flash(VertexConsumer vc, Matrix4f pose, float cx, float cy, float cz, float baseRadius, float t) {
        if (t >= 10f) return 0;
        // k runs from 1 at t = 0 to 0 at t = 10. The size grows from 2 to 5 base radii while
        // intensity falls as k².
        float k = 1f - t / 10f;
        float size = baseRadius * (2.0f + 3.0f * (1f - k));
        pose.transformPosition(cx, cy, cz, T);
        return dot(vc, T.x, T.y, T.z, size, 0.25f * k * k, 0.75f * k * k, WH_R, 0.95f, 0.78f);
    }

    /** Camera-facing square using the atlas dot cell; {@code over} is blended, {@code add} only brightens. */
    static int dot(VertexConsumer vc, float x, float y, float z, float halfSize, float over, float add, float red, float green, float blue) {
        float intensity = over + add;
        if (intensity <= 0.003f || halfSize <= 0f) return 0;
        // Colour carries over plus add while alpha carries only over, so the add part brightens
        // without covering. Alpha never drops below 2% of the intensity.
        float alpha = Math.max(over, 0.02f * intensity);
        float fr = clamp01(red * intensity), fg = clamp01(green * intensity), fb = clamp01(blue * intensity);
        // Corners lie in the view-space x-y plane at constant z, so the square always faces the
        // camera. v runs 0.50 at the bottom to 0.00 at the top.
        vc.m_5954_(x - halfSize, y - halfSize, z, fr, fg, fb, clamp01(alpha),
                0.25f, 0.50f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x + halfSize, y - halfSize, z, fr, fg, fb, clamp01(alpha),
                0.75f, 0.50f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x + halfSize, y + halfSize, z, fr, fg, fb, clamp01(alpha),
                0.75f, 0.00f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x - halfSize, y + halfSize, z, fr, fg, fb, clamp01(alpha),
                0.25f, 0.00f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        return 1;
    }

    /** Camera-facing star from the atlas star cell, rotated by {@code phase}. */
    private static int star(VertexConsumer vc, float x, float y, float z, float size, float phase,
                            float over, float add) {
        float intensity = over + add;
        if (intensity <= 0.003f) return 0;
        // Corners are the (±1, ±1) offsets rotated by phase and scaled by size, so size is the
        // half-side.
        float c = (float) Math.cos(phase) * size, s = (float) Math.sin(phase) * size;
        float red = clamp01(WH_R * intensity), green = clamp01(0.93f * intensity), blue = clamp01(0.62f * intensity);
        float alpha = clamp01(Math.max(over, 0.02f));
        vc.m_5954_(x - c + s, y - s - c, z, red, green, blue, alpha,
                0.25f, 1.0f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x + c + s, y + s - c, z, red, green, blue, alpha,
                0.75f, 1.0f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x + c - s, y + s + c, z, red, green, blue, alpha,
                0.75f, 0.5f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x - c - s, y - s + c, z, red, green, blue, alpha,
                0.25f, 0.5f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        return 1;
    }

    /** Camera-facing dash from a transparent narrow tail (x0) to a lit wide head (x1). */
    private static int streak(VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1,
                              float width, float over, float add) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 0.05f || (over + add) <= 0.003f) return 0;
        float vx = (x0 + x1) * 0.5f, vy = (y0 + y1) * 0.5f, vz = (z0 + z1) * 0.5f;
        // Side vector perpendicular to both the dash and the view ray to its midpoint.
        float ox = -(dy * vz - dz * vy), oy = -(dz * vx - dx * vz), oz = -(dx * vy - dy * vx);
        float magnitude = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
        // Zero when the dash lies along the view ray; nothing is drawn then.
        if (magnitude < 0.000001f) return 0;
        ox = ox / magnitude * width; oy = oy / magnitude * width; oz = oz / magnitude * width;
        float lit = clamp01(over + add), alpha = clamp01(over);
        // Tail corners are black and transparent, 20% of the head width.
        vc.m_5954_(x0 - ox * 0.20f, y0 - oy * 0.20f, z0 - oz * 0.20f, 0f, 0f, 0f, 0f,
                RAY_U0, 0.25f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x0 + ox * 0.20f, y0 + oy * 0.20f, z0 + oz * 0.20f, 0f, 0f, 0f, 0f,
                RAY_U1, 0.25f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x1 + ox, y1 + oy, z1 + oz, lit, lit, lit, alpha,
                RAY_U1, 0.00f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        vc.m_5954_(x1 - ox, y1 - oy, z1 - oz, lit, lit, lit, alpha,
                RAY_U0, 0.00f, OverlayTexture.f_118083_, 0xF000F0, 0.0f, 1.0f, 0.0f);
        return 1;
    }

    static float clamp01(float value) { return value < 0f ? 0f : value > 1f ? 1f : value; }

    /** Deterministic 0..1 hash - no RNG state to reset on scrub backwards. */
    static float hash(int i, int salt) {
        int h = i * 668265261 + salt * 374761393;
        h ^= h >>> 15; h *= 0x85ebca6b; h ^= h >>> 13;
        // The low 24 bits divided by 2^24 give a value in [0, 1) that never reaches 1. The
        // multiplications wrap at 32 bits.
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    // =====================================================================================
    // Render types
    // =====================================================================================

    static final class Types extends RenderType {
        private static final BlendMode OPAQUE_MODE = new BlendMode();
        private static final BlendMode EYES_MODE = new BlendMode(
                GlStateManager.SourceFactor.SRC_ALPHA.value,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value,
                32774); // GL_FUNC_ADD
        private static float savedFogStart;

        /**
         * Premultiplied-alpha blending. Both cached blend modes are applied first so
         * BlendMode's cached state changes before the blend function is set directly.
         */
        private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED =
                new RenderStateShard.TransparencyStateShard("brivilia_premultiplied40", () -> {
                    OPAQUE_MODE.m_85526_();
                    EYES_MODE.m_85526_();
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                            GlStateManager.SourceFactor.ONE,
                            GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                }, () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /** Pushes the fog start to infinity while drawing and restores it afterwards. */
        private static final RenderStateShard.TexturingStateShard NO_FOG =
                new RenderStateShard.TexturingStateShard("brivilia_nofog40",
                        () -> {
                            // A single saved value, so setup and clear must pair up without
                            // nesting.
                            savedFogStart = RenderSystem.getShaderFogStart();
                            RenderSystem.setShaderFogStart(Float.MAX_VALUE);
                        }, () -> RenderSystem.setShaderFogStart(savedFogStart));

        /** Sphere surface, writing colour only. */
        static final RenderType SURFACE_TYPE = m_173215_(
                "brivilia_sun40_surface",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256 * 1024,
                false,
                false,
                CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new TextureStateShard(SURFACE, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110683_(NO_FOG)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        /** Sphere surface, writing colour and depth. */
        static final RenderType SURFACE_DEPTH_TYPE = m_173215_(
                "brivilia_sun40_surface_depth",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256 * 1024,
                false,
                false,
                CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new TextureStateShard(SURFACE, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110683_(NO_FOG)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110114_)
                        .m_110691_(false));

        /** Dots, stars, streaks, shells and rings from the effect atlas, writing colour only. */
        static final RenderType FX_TYPE = m_173215_(
                "brivilia_sun40_fx",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256 * 1024,
                false,
                false,
                CompositeState.m_110628_()
                        .m_173292_(f_173073_)
                        .m_173290_(new TextureStateShard(ATLAS, true, false))
                        .m_110685_(PREMULTIPLIED)
                        .m_110683_(NO_FOG)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110691_(false));

        /**
         * Private and never called; the class only reaches RenderType's protected members.
         */
        private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                      boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }
    }
}
