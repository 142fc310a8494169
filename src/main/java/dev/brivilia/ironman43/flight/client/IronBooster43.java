package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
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
 * Booster renderer. Delegates to BoosterPbr43 when it is ready; otherwise
 * draws the booster mesh directly and, while forming (fuse) or dissolving,
 * overlays nano film, metallic strands and blinking glints along a moving
 * front. Static counters expose per-frame statistics.
 */
public final class IronBooster43 {

    public static final ResourceLocation TEX =
            new ResourceLocation("brivilia", "textures/entity/ironman43f/booster.png");
    public static final ResourceLocation GLOW =
            new ResourceLocation("brivilia",
                    "textures/entity/ironman43f/booster_glow.png");
    // flat white texture used by the strand ribbons
    public static final ResourceLocation WHITE =
            new ResourceLocation("brivilia",
                    "textures/entity/ironman43f/white.png");
    // nano film frames; each film quad picks one by its film progress
    static final ResourceLocation[] NANO_FILM = {
        nanoTex("nano"), nanoTex("nano1"), nanoTex("nano2"), nanoTex("nano3")
    };
    // sprite for the glint stars
    static final ResourceLocation GLINT_T = nanoTex("nano_glint");

    /** UV scale applied to the surface parameterisation */
    static final float UV_PX = 0.25f;
    /** angle-to-UV scale for the unwrapped angle around Y */
    static final float RNOM = 5.729578f;
    /** blend of the chrome colour toward the reflection level */
    static final float SILVER_MIX = 0.4f;
    /** glint tint (RGB) */
    static final float[] GLINT = {0.353f, 0.820f, 1.000f};

    static final int FULL_BRIGHT = 15728880;

    static final int FILM = 9, CORE = 8, CLAW = 2;
    static final int K_BAND = 0, K_CAP = 1, K_THROAT = 2, K_DISC = 3;
    /** shared mesh, built on first use */
    static List<BoosterMesh43.Quad> quads;
    static final float TOP = 6.6f;

    static ResourceLocation nanoTex(String name) {
        return new ResourceLocation("brivilia", "textures/entity/ironman43f/" + name + ".png");
    }

    /** booster length; strands are clipped a little past it */
    static float LENGTH = 14.3f;
    static final float DISC_Y = 14.05f;

    public static long frames;
    public static long formingFrames;
    public static int lastQuads;
    public static String lastStage = "none";
    public static int meshQuads;
    public static String lastNano = "";
    public static float maxStrandPx;
    public static long filmFaces;
    public static long streakFaces;
    public static long glints;

    private IronBooster43() {
    }

    /** The shared mesh. Synchronized so concurrent callers build it once. */
    static synchronized List<BoosterMesh43.Quad> mesh() {
        // meshQuads is set once, together with the cached mesh.
        if (quads == null) {
            quads = BoosterMesh43.build();
            meshQuads = quads.size();
        }
        return quads;
    }

    static float hash(int a, int b) {
        return BoosterMesh43.hash(a, b);
    }

    /**
     * The result depends only on q.h, salt and seed, so strand and glint choices repeat for the
     * same quad every frame.
     */
    static float hq(BoosterMesh43.Quad q, int salt, int seed) {
        return hash(Float.floatToIntBits(q.h) + salt, seed);
    }

    static void draw(PoseStack pose, MultiBufferSource buffers,
                     int light, int overlay, int stage, float k, float heat,
                     double time) {
        // use the PBR booster when it is ready
        if (BoosterPbr43.ready()) {
            // LENGTH is mutable shared state read by strands(). Each draw sets it before any
            // strand is built: the PBR face length here, the fixed 14.3 below.
            LENGTH = BoosterPbr43.face();
            BoosterPbr43.draw(pose, buffers, light, overlay, stage, k, heat, time);
            return;
        }
        LENGTH = 14.3f;
        List<BoosterMesh43.Quad> mesh = mesh();
        pose.m_85836_();
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();

        boolean forming = stage == 1 || stage == 3;
        boolean dissolve = stage == 3;
        // With stage 1 and k = 0.5, front is 0.95. A quad with d = 0.3 gets a = 0.65, which puts
        // it in film with w = 1 - (0.65 - 0.28) / 0.62, about 0.40. When not forming, the value 9
        // has no effect, because every non-FILM quad is solid anyway.
        float front = stage == 1 ? k * 1.9f : dissolve ? k * 1.75f : 9f;
        int[] st = new int[mesh.size()]; // 0 hidden / 1 nano ring / 2 film / 4 solid
        float[] w = new float[mesh.size()]; // ring progress (st 1) or film progress (st 2)

        for (int i = 0; i < mesh.size(); i++) {
            BoosterMesh43.Quad q = mesh.get(i);
            // This shifts d by 0.06 per unit that q.h lies away from 0.5, staggering quads that
            // share a depth.
            float d = q.d + (q.h - 0.5f) * 0.06f; // per-quad jitter of the front
            // FILM-material quads stay at 0 here, so none of the passes below ever draws them.
            if (q.mat == FILM) st[i] = 0;
            else if (dissolve) {
                float u = front - (1f - d); // deep -> cap
                if (u <= 0) st[i] = 4;
                else if (u < 0.5f) { st[i] = 2; w[i] = u / 0.5f; }
                else if (u < 0.75f) { st[i] = 1; w[i] = (u - 0.5f) / 0.25f; }
                else st[i] = 0;
            } else {
                float a = front - d;
                if (!forming || a >= 0.90f) st[i] = 4;
                else if (a <= 0) st[i] = 0;
                else if (a < 0.28f) { st[i] = 1; w[i] = a / 0.28f; }
                else { st[i] = 2; w[i] = 1f - (a - 0.28f) / 0.62f; }
            }
        }

        int drawn = 0;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        for (int i = 0; i < mesh.size(); i++) {
            BoosterMesh43.Quad q = mesh.get(i);
            // Claws skip the shell, strands and glints. They appear once film progress is below
            // 0.5: late in the film span while forming (w falls from 1 to 0), early while
            // dissolving (w = u / 0.5).
            boolean painted = q.mat == CLAW
                    ? st[i] == 4 || (st[i] == 2 && w[i] < 0.5f)
                    : st[i] == 2 || st[i] == 4;
            if (!painted) continue;
            emit(vc, m, nm, q, 1, 1, 1, 1, light, overlay, 0, 0);
            drawn++;
        }

        int filmN = 0, streakN = 0, strandN = 0, glintN = 0;
        // sh is set only while forming. Strands and glints run only under the same condition.
        Shade sh = null;
        if (forming) {
            sh = new Shade(m, nm, light, time);
            // SHELL: ring quads use the first film frame; film quads pick a
            // frame by their film progress
            for (int f = 0; f < NANO_FILM.length; f++) {
                // vc is reset for each frame index so that frame's render type is requested only
                // when some quad actually uses it. This also groups all quads of one frame under
                // one consumer.
                vc = null;
                for (int i = 0; i < mesh.size(); i++) {
                    BoosterMesh43.Quad q = mesh.get(i);
                    if (q.mat == CLAW) continue;
                    float edge, alpha, lift;
                    if (st[i] == 1 && f == 0) {
                        edge = dissolve ? w[i] : 1f - w[i];
                        // dissolving rings fade out near the end of their span
                        alpha = dissolve ? (1f - smooth(0.72f, 1f, w[i])) : 1f;
                        lift = 0.04f;
                    } else if (st[i] == 2 && filmStep(w[i]) == f) {
                        edge = 0f;
                        alpha = filmAlpha(w[i]);
                        lift = 0.12f;
                    } else continue;
                    if (alpha <= 0.01f) continue;
                    if (vc == null) vc = buffers.m_6299_(
                            IronThrustLayer43.Types.chrome(NANO_FILM[f]));
                    surface(vc, sh, q, edge, alpha, lift);
                    if (st[i] == 1) filmN++; else streakN++;
                    // surface() emits a 3x2 grid of cells, one quad each.
                    drawn += 6;
                }
            }
            // STRANDS: metallic ribbons grown from band quads on the ring
            vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(WHITE));
            for (int i = 0; i < mesh.size(); i++) {
                BoosterMesh43.Quad q = mesh.get(i);
                // K_BAND is 0, so only band quads grow strands.
                if (st[i] == 1 && q.kind == 0 && q.mat != CLAW) {
                    float a = dissolve ? w[i] : (1f - w[i]);
                    strandN += strands(vc, sh, q, a, dissolve);
                }
            }
            formingFrames++;
            filmFaces += filmN;
            streakFaces += streakN;
        }

        // emissive pass: solid quads, plus film quads that are nearly done
        vc = buffers.m_6299_(glowType(GLOW));
        for (int i = 0; i < mesh.size(); i++) {
            BoosterMesh43.Quad q = mesh.get(i);
            boolean hard = q.mat == CLAW
                    ? st[i] == 4 : (st[i] == 4 || (st[i] == 2 && w[i] < 0.25f));
            if (hard && q.glow) {
                float lift = q.mat == CORE ? 0.02f : 0f;
                emit(vc, m, nm, q, 1, 1, 1, 1, FULL_BRIGHT, OverlayTexture.f_118083_,
                        lift, 0);
                // heat-scaled second pass on core quads, shifted in U
                if (q.mat == CORE && heat > 0.01f) {
                    // The multiplier g runs from about 0.06 at heat 0.01 to 1 at heat 1.
                    float g = 0.05f + 0.95f * heat;
                    emit(vc, m, nm, q, g, g, g, 1, FULL_BRIGHT,
                            OverlayTexture.f_118083_, lift, 0.375f);
                }
            }
        }

        // GLINTS: blinking stars over ring and film quads
        if (forming) {
            vc = buffers.m_6299_(glowType(GLINT_T));
            for (int i = 0; i < mesh.size(); i++) {
                BoosterMesh43.Quad q = mesh.get(i);
                if ((st[i] == 1 || st[i] == 2) && q.mat != CLAW) {
                    float bfill = st[i] == 1 ? 1f : w[i];
                    glintN += glints(vc, sh, q, st[i] == 1, bfill, time);
                }
            }
            glints += glintN;
            lastNano = "film " + filmN + " streaks " + streakN
                    + " strands " + strandN + " glints " + glintN;
        }

        lastQuads = drawn;
        // Any stage other than 1 or 3 reports "on".
        lastStage = stage == 1 ? "fuse" : (dissolve ? "dissolve" : "on");
        frames++;
        pose.m_85849_();
    }

    static RenderType glowType(ResourceLocation t) {
        return IronThrustLayer43.Types.glow(t);
    }

    /** film frame index for a film progress value (four steps) */
    static int filmStep(float w) {
        // w = 1 maps to frame 0, [0.75, 0.999) to 1, [0.5, 0.75) to 2, and below 0.5 to 3.
        return w >= 0.999f ? 0 : w >= 0.75f ? 1 : w >= 0.5f ? 2 : 3;
    }

    /** film opacity: fades in over the lowest quarter of progress */
    static float filmAlpha(float w) {
        // For example, w = 0.1 gives alpha 0.4. Film with w ≤ 0.0025 is skipped by the alpha test
        // in draw.
        return Mth.m_14036_(w / 0.25f, 0f, 1f);
    }

    /** stripe brightness pattern across u, clamped to [0, 1] */
    static float streak(float across) {
        // The two sine weights sum to 0.5 around a 0.5 base, so the raw value already lies in [0,
        // 1]. The clamp only absorbs rounding.
        return Mth.m_14036_(0.50f + 0.34f * Mth.m_14031_(across * 2.17f)
                + 0.16f * Mth.m_14031_(across * 0.83f + 1.3f), 0f, 1f);
    }

    static void emit(VertexConsumer vc, Matrix4f m, Matrix3f nm,
                     BoosterMesh43.Quad q, float r, float g, float b, float a,
                     int light, int overlay, float lift, float du) {
        Vector3f n = nm.transform(V3.set(q.nx, q.ny, q.nz));
        float nx = n.x, ny = n.y, nz = n.z;
        for (int i = 0; i < 4; i++) {
            Vector4f w = m.transform(V4.set(q.x[i] + q.nx * lift,
                    q.y[i] + q.ny * lift, q.z[i] + q.nz * lift, 1f));
            // quad-corner UVs, U shifted by du
            vc.m_5954_(w.x, w.y, w.z, r, g, b, a, q.u[i] + du, q.v[i],
                    overlay, light, nx, ny, nz);
        }
    }

    /**
     * V3 and V4 are static scratch shared by emit() and cv(). Each transform result is read before
     * the next call overwrites it, so calls must not interleave.
     */
    private static final Vector4f V4 = new Vector4f();
    private static final Vector3f V3 = new Vector3f();

    static final int SUB_U = 3, SUB_V = 2;
    /** strand length range before growth scaling */
    static final float STRAND_MIN = 3.5f, STRAND_MAX = 7.5f;
    /** strand half-width at the root */
    static final float STRAND_W = 0.26f;
    /** segments per strand */
    static final int STRAND_SEG = 5;

    /** per-point chrome shading in view space */
    static final class Shade {
        final Matrix4f m;
        final Matrix3f nm;
        final float ux, uy, uz, amb, time;
        final Vector3f p = new Vector3f(), n = new Vector3f();
        final float[] rgb = new float[3];
        final float[] nrm = new float[3]; // smoothNormal scratch
        float sk = 0.5f; // stripe value for the next shade() call; 0.5 is neutral

        Shade(Matrix4f m, Matrix3f nm, int light, double time) {
            this.m = m;
            this.nm = nm;
            this.time = (float) time;
            Matrix4f inv = IronThrustFx43.entityViewInverse();
            float ix = inv.m01(), iy = inv.m11(), iz = inv.m21(); // camera +y
            float il = Mth.m_14116_(ix * ix + iy * iy + iz * iz);
            // A degenerate up vector falls back to +Y.
            if (il < 1e-4f) { ix = 0; iy = 1; iz = 0; il = 1; }
            ux = ix / il;
            uy = iy / il;
            uz = iz / il;
            // ambient from the packed block/sky light, with a floor
            int block = (light >> 4) & 0xF, sky = (light >> 20) & 0xF;
            Minecraft mc = Minecraft.m_91087_();
            // When mc.f_91073_ is null, the day factor is 1.
            float day = mc.f_91073_ == null ? 1f : mc.f_91073_.m_104805_(1f);
            float lv = Math.max(block / 15f, (sky / 15f) * day);
            // For example, block light 7 with no sky gives lv ≈ 0.467 and amb ≈ 0.69. The floor is
            // 0.42 when lv is 0.
            amb = 0.42f + 0.58f * lv;
        }

        void shade(float lx, float ly, float lz, float nx, float ny, float nz,
                   float edge) {
            m.transformPosition(lx, ly, lz, p);
            nm.transform(nx, ny, nz, n);
            float nl = n.length();
            // A degenerate normal falls back to (0, 1, 0).
            nx = nl > 1e-5f ? n.x / nl : 0; ny = nl > 1e-5f ? n.y / nl : 1;
            nz = nl > 1e-5f ? n.z / nl : 0;
            // This floor avoids dividing by zero at the camera origin.
            float pl = Math.max(1e-4f, p.length());
            float vx = -p.x / pl, vy = -p.y / pl, vz = -p.z / pl;
            float ndv = nx * vx + ny * vy + nz * vz;
            // The normal is flipped toward the viewer so back faces shade like front faces.
            // Afterwards ndv is in [0, 1], and so is fr.
            if (ndv < 0) { nx = -nx; ny = -ny; nz = -nz; ndv = -ndv; }
            float rx = 2f * ndv * nx - vx, ry = 2f * ndv * ny - vy,
                    rz = 2f * ndv * nz - vz;
            float sk = this.sk;
            // reflection height along the camera up axis, biased by the stripe value
            rx = rx * ux + ry * uy + rz * uz + (sk - 0.5f) * 0.55f;
            float fr = 1f - ndv;
            float sky = smooth(-0.03f, 0.07f, rx);
            float hu = (rx - 0.015f) / 0.032f;
            // The highlight peaks at 1.15 when rx = 0.015 and drops to about 0.42 at rx = 0.047.
            float hl = 1.15f * (float) Math.exp(-hu * hu);
            float rim = 0.55f * fr * fr * fr;
            float body = (0.068f + 0.075f * sky) * (0.85f + 0.3f * sk);
            float cr = Math.min(1f, body * 0.86f + rim * 0.243f + hl * 0.930f);
            float cg = Math.min(1f, body * 0.94f + rim * 0.290f + hl * 0.960f);
            float cb = Math.min(1f, body * 1.10f + rim * 0.353f + hl * 1.000f);
            // reflection level: ground below the horizon, sky above, plus a horizon band
            float ground = 0.52f - 0.10f * smooth(0.00f, 0.70f, -rx);
            float upk = 0.74f + 0.12f * smooth(0.00f, 0.60f, rx);
            float gu = (rx - 0.015f) / 0.045f;
            float ks = (ground + (upk - ground) * sky
                    + 0.30f * (float) Math.exp(-gu * gu)) * (0.86f + 0.22f * sk);
            // slight brightening toward the leading edge
            float lead = 0.06f * smooth(0.60f, 1.00f, edge);
            // Each channel is clamped before the ambient factor, so the output never exceeds amb.
            rgb[0] = Math.min(1f, cr + (Math.min(1f, 0.90f * ks) - cr)
                    * SILVER_MIX + lead) * amb;
            rgb[1] = Math.min(1f, cg + (Math.min(1f, 0.94f * ks) - cg)
                    * SILVER_MIX + lead) * amb;
            rgb[2] = Math.min(1f, cb + (Math.min(1f, ks) - cb) * SILVER_MIX + lead) * amb;
        }
    }

    /**
     * e1 must differ from e0.
     */
    static float smooth(float e0, float e1, float x) {
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /** bilinear across a 4-corner patch (quad corner order 00,10,11,01). */
    static float bil(float[] v, float a, float b) {
        float top = v[0] + (v[1] - v[0]) * a;
        float bot = v[3] + (v[2] - v[3]) * a;
        return top + (bot - top) * b;
    }

    /** Smooth normal at a point: band and throat quads use the radial
     *  direction at (x, z) with y = q.ny (throat faces inward); other
     *  kinds, or points on the axis, keep the flat quad normal. */
    static void smoothNormal(BoosterMesh43.Quad q, float cenx, float cenz,
                             float[] out) {
        if (q.kind == K_BAND || q.kind == K_THROAT) {
            float l = Mth.m_14116_(cenx * cenx + cenz * cenz);
            if (l > 1e-4f) {
                // h = sqrt(1 - ny²) makes the result unit length. The max guards against ny
                // slightly beyond ±1.
                float h = Mth.m_14116_(Math.max(0f, 1f - q.ny * q.ny));
                float s = q.kind == K_THROAT ? -1f : 1f; // outward vs inward face
                out[0] = s * cenx / l * h; out[1] = q.ny; out[2] = s * cenz / l * h;
                return;
            }
        }
        out[0] = q.nx; out[1] = q.ny; out[2] = q.nz;
    }

    /** Draws a quad as a 4x3 grid of shaded vertices (3x2 cells), each
     *  vertex lifted along its smooth normal. */
    static void surface(VertexConsumer vc, Shade sh, BoosterMesh43.Quad q,
                        float edge, float alpha, float lift) {
        int CW = 4, CH = 3;
        float[] gx = new float[CW * CH], gy = new float[CW * CH],
                gz = new float[CW * CH], gr = new float[CW * CH],
                gg = new float[CW * CH], gb = new float[CW * CH],
                gu = new float[CW * CH], gv = new float[CW * CH];
        float[] nrm = sh.nrm;
        float[] t = new float[2];
        for (int bi = 0; bi < CH; bi++) {
            for (int ai = 0; ai < CW; ai++) {
                float fa = (float) ai / (CW - 1), fb = (float) bi / (CH - 1);
                float x = bil(q.x, fa, fb), y = bil(q.y, fa, fb), z = bil(q.z, fa, fb);
                uv(q, x, y, z, t);
                // The normal is taken at the unlifted point, then used for the lift itself.
                smoothNormal(q, x, z, nrm);
                x += nrm[0] * lift; y += nrm[1] * lift; z += nrm[2] * lift;
                sh.sk = streak(t[0] / UV_PX);
                sh.shade(x, y, z, nrm[0], nrm[1], nrm[2], edge);
                int idx = bi * CW + ai;
                gx[idx] = x; gy[idx] = y; gz[idx] = z;
                gr[idx] = sh.rgb[0]; gg[idx] = sh.rgb[1]; gb[idx] = sh.rgb[2];
                gu[idx] = t[0]; gv[idx] = t[1];
            }
        }
        // strands() and glints() call shade() without setting sk, so it must go back to the
        // neutral 0.5 here or they would inherit the last grid vertex's stripe.
        sh.sk = 0.5f;
        for (int bi = 0; bi < CH - 1; bi++) {
            for (int ai = 0; ai < CW - 1; ai++) {
                // Cell corners follow the same 00,10,11,01 order as the source quad, so the cells
                // keep its winding.
                int i00 = bi * CW + ai, i10 = i00 + 1, i11 = i10 + CW, i01 = i00 + CW;
                cv(vc, sh.m, gx[i00], gy[i00], gz[i00], gr[i00], gg[i00], gb[i00], alpha, gu[i00], gv[i00]);
                cv(vc, sh.m, gx[i10], gy[i10], gz[i10], gr[i10], gg[i10], gb[i10], alpha, gu[i10], gv[i10]);
                cv(vc, sh.m, gx[i11], gy[i11], gz[i11], gr[i11], gg[i11], gb[i11], alpha, gu[i11], gv[i11]);
                cv(vc, sh.m, gx[i01], gy[i01], gz[i01], gr[i01], gg[i01], gb[i01], alpha, gu[i01], gv[i01]);
            }
        }
    }

    /** Cylindrical UV: u from the angle around Y, unwrapped to stay near
     *  q.th; v from the radius (caps, discs) or the height. */
    static void uv(BoosterMesh43.Quad q, float x, float y, float z, float[] out) {
        float r2 = x * x + z * z;
        // At the axis, atan2(0, 0) carries no direction, so the quad's own angle is used instead.
        float th = r2 < 1e-6f ? q.th : (float) Math.atan2(x, -z);
        float d = th - q.th;
        // Unwrapping keeps u continuous within a quad across the ±π seam. For example, q.th = 3.1
        // and th = -3.1 give d = -6.2, so th becomes about 3.18.
        if (d > (float) Math.PI) th -= 2f * (float) Math.PI;
        else if (d < -(float) Math.PI) th += 2f * (float) Math.PI;
        // For example, th = π/2 gives u ≈ 1.5708 × 5.7296 × 0.25 ≈ 2.25.
        out[0] = th * RNOM * UV_PX;
        out[1] = ((q.kind == K_CAP || q.kind == K_DISC) ? Mth.m_14116_(r2) : y)
                * UV_PX;
    }

    static void cv(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                   float r, float g, float b, float a) {
        cv(vc, m, x, y, z, r, g, b, a, 0.5f, 0.5f);
    }

    /** full-bright vertex with an up normal */
    static void cv(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                   float r, float g, float b, float a, float u, float v) {
        Vector4f mp = m.transform(V4.set(x, y, z, 1f));
        vc.m_5954_(mp.x, mp.y, mp.z, r, g, b, a, u, v,
                OverlayTexture.f_118083_, FULL_BRIGHT, 0f, 1f, 0f);
    }

    /** Grows up to two metallic strands from a band quad. Returns the
     *  number of strands drawn. */
    static int strands(VertexConsumer vc, Shade sh, BoosterMesh43.Quad q,
                       float edge, boolean dissolve) {
        // growth envelope: rises with edge; when dissolving it also dies off near the end
        float grow = dissolve ? smooth(0.1f, 0.5f, edge) * (1f - smooth(0.75f, 1f, edge))
                : smooth(0.18f, 0.65f, edge);
        if (grow <= 0.01f) return 0;
        float[] nrm = new float[3]; int made = 0;
        for (int s = 0; s < 2; s++) {
            // Slots whose hash is below 0.22 grow no strand. Hashes between 0.22 and 0.3 give
            // lengths a little under STRAND_MIN, e.g. 0.22 gives about 3.04 before growth scaling.
            float hs = hq(q, s * 7919, 41);
            if (hs < 0.22f) continue;
            // For hash values in [0, 1], a0 lies in [0.18, 0.82] and b0 lies in [0.55, 0.9].
            float a0 = 0.18f + 0.64f * hq(q, s * 31, 5);
            float b0 = 0.55f + 0.35f * hq(q, s * 57, 6);
            float rx = bil(q.x, a0, b0), ry = bil(q.y, a0, b0), rz = bil(q.z, a0, b0);
            // direction along the quad's second edge
            float dx = bil(q.x, a0, 1f) - bil(q.x, a0, 0f);
            float dy = bil(q.y, a0, 1f) - bil(q.y, a0, 0f);
            float dz = bil(q.z, a0, 1f) - bil(q.z, a0, 0f);
            // deeper quads tilt their strands upward
            if (q.d > 0.2f) {
                float fl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
                // The horizontal part is halved, and half the edge length is added upward.
                dx *= 0.5f; dz *= 0.5f; dy = dy * 0.5f + 0.5f * fl;
            }
            float dl = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            // ribbon width axis along the quad's first edge
            float cx = q.x[1] - q.x[0], cy = q.y[1] - q.y[0], cz = q.z[1] - q.z[0];
            float cl = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
            // Degenerate edges are skipped before they are divided by their length.
            if (dl < 1e-4f || cl < 1e-4f) continue;
            dx /= dl; dy /= dl; dz /= dl; cx /= cl; cy /= cl; cz /= cl;
            smoothNormal(q, rx, rz, nrm);
            // For example, hs = 0.65 with grow = 1 gives 3.5 + 4 × 0.5 = 5.5.
            float len = (STRAND_MIN + (STRAND_MAX - STRAND_MIN)
                    * (hs - 0.3f) / 0.7f) * grow;
            if (q.d > 0.45f) len *= 0.55f;
            // rising strands stop a little past the booster's length
            if (dy > 0.05f)
                len = Math.min(len, Math.max(0f, (LENGTH + 1.2f - ry) / dy));
            if (len < 1.2f) continue;
            float twist = (hq(q, s * 13, 9) - 0.5f) * 0.55f;
            // a few strands peel further off the surface
            boolean peel = hq(q, s * 17, 13) > 0.87f;
            float lift1 = peel ? 0.5f + 0.5f * hq(q, s * 19, 14) : 0.16f;
            float w0 = STRAND_W * (0.85f + 0.4f * hq(q, s * 23, 15));
            maxStrandPx = Math.max(maxStrandPx, len);
            float px = 0, py = 0, pz = 0, pw = 0, pr = 0, pg = 0, pb = 0, pa = 0;
            // STRAND_SEG + 1 points make STRAND_SEG ribbon quads. Each quad joins the previous
            // point to the current one, hence the j > 0 test.
            for (int j = 0; j <= STRAND_SEG; j++) {
                float t = j / (float) STRAND_SEG;
                float along = len * t, bend = twist * len * t * t;
                float lift = 0.08f + (lift1 - 0.08f) * t * t;
                float x = rx + dx * along + cx * bend + nrm[0] * lift;
                float y = ry + dy * along + cy * bend + nrm[1] * lift;
                float z = rz + dz * along + cz * bend + nrm[2] * lift;
                // The half-width reaches 0 at t = 1, so the tip closes to a point.
                float wd = w0 * (float) Math.pow(1f - t, 0.8); // half-width: fat root, fine tip
                // Scaling edge by 0.25 keeps it at or below 0.25 for edge in [0, 1], so the lead
                // brightening in shade(), which starts at 0.6, never applies to strands.
                sh.shade(x, y, z, nrm[0], nrm[1], nrm[2], 0.25f * edge);
                // small brightness bump along the strand
                float sh2 = 0.1f * (1f - Math.abs(t * 2f - 0.7f));
                float r = Math.min(1f, sh.rgb[0] + sh2 * sh.amb);
                float g = Math.min(1f, sh.rgb[1] + sh2 * sh.amb);
                float b = Math.min(1f, sh.rgb[2] + sh2 * sh.amb);
                float a = 1f - 0.7f * t * t; // fades toward the tip
                if (j > 0) {
                    cv(vc, sh.m, px - cx * pw, py - cy * pw, pz - cz * pw, pr, pg, pb, pa);
                    cv(vc, sh.m, px + cx * pw, py + cy * pw, pz + cz * pw, pr, pg, pb, pa);
                    cv(vc, sh.m, x + cx * wd, y + cy * wd, z + cz * wd, r, g, b, a);
                    cv(vc, sh.m, x - cx * wd, y - cy * wd, z - cz * wd, r, g, b, a);
                }
                px = x; py = y; pz = z; pw = wd; pr = r; pg = g; pb = b; pa = a;
            }
            made++;
        }
        return made;
    }

    static final float GLINT_HS = 1.5f / 40f; // glint star half-size

    /** Blinking star sparkles scattered over the quad, up to six, scaled
     *  by its area. Sparse ones are also thinned by film progress.
     *  Returns the number drawn. */
    static int glints(VertexConsumer vc, Shade sh, BoosterMesh43.Quad q,
                      boolean dense, float film, double time) {
        float want = q.area * 0.5f;
        int made = 0;
        float[] nrm = new float[3];
        Matrix4f id = null;
        for (int k = 0; k < 6 && k < want; k++) {
            // Slot k is kept when its hash is at most want - k, so whole units of want always pass
            // and the fraction sets the odds for the last slot. For example, area 5 gives want
            // 2.5: slots 0 and 1 pass for hashes up to 1, and slot 2 passes only when its hash is
            // at most 0.5.
            if (hq(q, k * 131, 71) > want - k) continue;
            float h2 = hq(q, k * 37, 72);
            // Sparse glints need one hash to be at most 0.25 and another to be at most the film
            // progress.
            if (!dense && (hq(q, k * 53, 73) > 0.25f || hq(q, k * 59, 76) > film)) continue;
            float tw = blink(time, hq(q, k * 61, 77), h2);
            if (tw <= 0.02f) continue;
            float a = 0.1f + 0.8f * hq(q, k * 7, 74);
            float b = 0.1f + 0.8f * hq(q, k * 11, 75);
            float x = bil(q.x, a, b), y = bil(q.y, a, b), z = bil(q.z, a, b);
            smoothNormal(q, x, z, nrm);
            // star centre in view space, slightly off the surface
            Vector3f c = sh.m.transformPosition(x + nrm[0] * 0.18f, y + nrm[1] * 0.18f,
                    z + nrm[2] * 0.18f, new Vector3f());
            float hs = GLINT_HS * (0.85f + 0.3f * h2);
            // c is already in view space, so an identity matrix makes the star's corner offsets
            // screen-aligned.
            if (id == null) id = new Matrix4f();
            star(vc, id, c.x, c.y, c.z, hs, hs, GLINT[0] * tw, GLINT[1] * tw, GLINT[2] * tw);
            made++;
        }
        return made;
    }

    /** Periodic blink: a sin² pulse of length on within each period,
     *  both varied by the hashes; 0 outside the pulse. */
    static float blink(double t, float h, float d) {
        // For hashes in [0, 1], the period is 10 to 22 and the pulse is 2 to 6. The h × 97 offset
        // desynchronises the quads.
        double period = 10.0 + 12.0 * h;
        double on = 2.0 + 4.0 * d;
        double x = (t + h * 97.0) % period;
        // Java's % keeps the sign of t, so a negative remainder is wrapped into range.
        if (x < 0) x += period;
        if (x >= on) return 0f;
        float s = Mth.m_14031_((float) (x / on * Math.PI));
        return s * s;
    }

    /** screen-aligned full-bright quad centred at (x, y, z) */
    static void star(VertexConsumer vc, Matrix4f id, float x, float y, float z,
                     float hx, float hy, float r, float g, float b) {
        vc.m_252986_(id, x - hx, y - hy, z).m_85950_(r, g, b, 1f).m_7421_(0f, 1f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x + hx, y - hy, z).m_85950_(r, g, b, 1f).m_7421_(1f, 1f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x + hx, y + hy, z).m_85950_(r, g, b, 1f).m_7421_(1f, 0f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_5601_(0f, 0f, 1f).m_5752_();
        vc.m_252986_(id, x - hx, y + hy, z).m_85950_(r, g, b, 1f).m_7421_(0f, 0f)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_5601_(0f, 0f, 1f).m_5752_();
    }
}
