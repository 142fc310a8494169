package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.ironman43.cannon.CannonConfig43;
import dev.brivilia.ironman43.cannon.IronManCannon43;
import dev.brivilia.ironman43.client.Mk85Render43;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paints the forming fin cannon: the four fins, the two flow sheets, the gauntlets
 * and the claw hands, in third person ({@link #drawPlayer}) and first person
 * ({@link #drawFirstPerson}).
 */
public final class CannonRender43
{
    static final Logger LOGGER = LoggerFactory.getLogger("brivilia");

    static ResourceLocation fx(String name)
    {
        return new ResourceLocation("brivilia", "textures/fx/ironman43c/" + name + ".png");
    }

    static final ResourceLocation ATLAS = fx("cannon");
    static final ResourceLocation REFL = fx("cannon_s");
    static final ResourceLocation GLOW_G = fx("cannon_g");
    static final ResourceLocation GLOW_P = fx("cannon_p");
    static final ResourceLocation GLOW_E = fx("cannon_e");
    static final ResourceLocation WHITE = fx("white");
    static final ResourceLocation NANO = fx("nano");
    static final ResourceLocation NANO_S = fx("nano_s");
    static final ResourceLocation NANO_G = fx("nano_g");
    static final ResourceLocation NANO_GD = fx("nano_gd");
    static final ResourceLocation[] PAINT_L = {fx("paint1"), fx("paint2"), fx("paint3")};
    static final ResourceLocation[] NANO_L = {fx("nano1"), fx("nano2"), fx("nano3")};

    /** Black-chrome highlight and rim tints, and the glint tint. */
    static final float[] BC_HI = {0.933f, 0.957f, 1.0f};
    static final float[] BC_RIM = {0.243f, 0.290f, 0.353f};
    static final float[] GLINT = {0.353f, 0.820f, 1.0f};

    /** Wetness thresholds: whole nano film, and the three streak steps. */
    static final float FILM_WHOLE = 0.99f;
    static final float STREAK1 = 0.75f;
    static final float STREAK2 = 0.5f;
    static final float STREAK3 = 0.12f;

    /** Shared animation clock in seconds, set once per draw. */
    static float clockS;
    public static long glintCells;

    /** Glow colours picked by the lights config. */
    static final float[] LIGHT_BLUE = {0.450f, 0.820f, 1.0f};
    static final float[] LIGHT_GOLD = {1.0f, 0.780f, 0.320f};
    /** Energy glow tint. */
    static final float[] ENERGY = {0.550f, 0.850f, 1.0f};
    /** Claw-mode tint for both the lights and the energy glow. */
    static final float[] CLAW_CYAN = {0.300f, 0.950f, 1.0f};

    /** Width of the nano band behind the forming front, in mesh depth units. */
    static final float BAND = 1.4f;
    /** Width of the wet ramp behind the band. */
    static final float WET = 1.6f;

    /** Shared meshes, built once. */
    static CannonShapes43.Mesh[] fins;
    static CannonShapes43.Mesh[] flows;
    static CannonShapes43.Mesh gauntR;
    static CannonShapes43.Mesh gauntL;
    static CannonShapes43.Mesh clawR;
    static CannonShapes43.Mesh clawL;

    /** Gauntlet tessellation: cells around the arm × cells along it. */
    static final int HAND_AROUND = 72;
    static final int HAND_ALONG = 32;
    /** Per-mesh cell bits: 1 = glow, 2 = power, 4 = energy texture coverage. */
    static final Map<CannonShapes43.Mesh, byte[]> MASKS = new HashMap<>();

    static volatile boolean built;
    static volatile boolean failed;
    /** Why the meshes failed to build. */
    public static String buildError = "";

    // ---------------------------------------------------------------- diagnostics
    public static int meshCells;
    public static long frames;
    public static long formingFrames;
    public static long meltingFrames;
    public static long paintCells;
    public static long metalCells;
    public static long wetCells;
    public static long glowCells;
    public static long anchorCaptures;
    public static long failures;
    public static int lastPaint;
    public static int lastMetal;
    public static int lastWet;
    public static int lastGlow;
    public static float lastPower;
    public static String lastModes = "";
    public static double lastMs;

    private static volatile CompletableFuture<Void> prep;

    private CannonRender43() {}

    /** Starts building the meshes and masks on a background thread. */
    public static void prewarm()
    {
        // The build starts at most once. ensure() joins this future instead of building again.
        if (built || failed || prep != null) return;

        prep = CompletableFuture.runAsync(CannonRender43::build, Util.m_183991_());
    }

    static boolean ensure()
    {
        // A failed build is never retried, and every caller then skips drawing.
        if (built || failed) return built;

        CompletableFuture<Void> job = prep;

        // This blocks the caller until the background build ends. Without prewarm(), it builds on
        // the calling thread instead.
        if (job != null) job.join();
        else build();

        return built;
    }

    private static void build()
    {
        // The check is repeated here because ensure() may call build() directly.
        if (built || failed) return;

        try
        {
            fins = new CannonShapes43.Mesh[4];

            meshCells = 0;

            for (int k = 0; k < fins.length; k++)
            {
                fins[k] = CannonShapes43.fin(k);
                meshCells += fins[k].nc;
            }

            flows = new CannonShapes43.Mesh[]{CannonShapes43.flow(0), CannonShapes43.flow(1)};
            meshCells += flows[0].nc + flows[1].nc;
            gauntR = CannonShapes43.gauntlet(false, HAND_AROUND, HAND_ALONG, true);
            gauntL = CannonShapes43.gauntlet(true, HAND_AROUND, HAND_ALONG, true);
            meshCells += gauntR.nc + gauntL.nc;
            // fpCells records the right gauntlet's cell count and is only kept for diagnostics.
            fpCells = gauntR.nc;
            clawR = ClawShapes43.claw(false);
            clawL = ClawShapes43.claw(true);
            meshCells += clawR.nc + clawL.nc;
            masks();
            // built is set last, after the meshes and masks exist. As a volatile write, it
            // publishes them to any thread that reads built as true.
            built = true;
            LOGGER.info("Superman Rise Iron Man fin cannon: meshes built ({} cells)", meshCells);
        }
        catch (Throwable t)
        {
            failed = true;
            buildError = t.toString();
            LOGGER.error("Superman Rise: the fin cannon's meshes failed to build", t);
        }
    }

    /** Glow masks: a cell's bit is set when any corner or its centroid hits a lit
     * texel of that glow texture (a missing texture lights every cell). */
    static void masks()
    {
        // A missing or unreadable image is null, and any() then sets that bit on every cell.
        NativeImage g = image(GLOW_G);
        NativeImage p = image(GLOW_P);
        NativeImage e = image(GLOW_E);

        List<CannonShapes43.Mesh> all = new ArrayList<>(List.of(fins));

        all.addAll(List.of(flows));
        all.add(gauntR);
        all.add(gauntL);
        all.add(clawR);
        all.add(clawL);

        for (CannonShapes43.Mesh m : all)
        {
            byte[] f = new byte[m.nc];

            for (int c = 0; c < m.nc; c++)
            {
                // cell centroid in UV
                float u = 0, v = 0;

                for (int k = 0; k < 4; k++)
                {
                    // The centroid is the mean of the four corners. Corners with u 0, 0.1, 0.1 and
                    // 0 give 0.05.
                    u += m.u[m.q[c * 4 + k]] * 0.25f;
                    v += m.v[m.q[c * 4 + k]] * 0.25f;
                }

                int bits = 0;
                if (any(g, m, c, u, v)) bits |= 1;
                if (any(p, m, c, u, v)) bits |= 2;
                if (any(e, m, c, u, v)) bits |= 4;
                f[c] = (byte) bits;
            }

            MASKS.put(m, f);
        }

        // The images are needed only while masks are built, so they are closed here.
        for (NativeImage im : new NativeImage[]{g, p, e})
        {
            if (im != null) im.close();
        }
    }

    static NativeImage image(ResourceLocation loc)
    {
        try
        {
            Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(loc);

            // A missing resource returns null without a log line. Read errors log a warning first.
            if (r.isEmpty()) return null;

            try (InputStream in = r.get().m_215507_())
            {
                return NativeImage.m_85058_(in);
            }
        }
        catch (Throwable t)
        {
            LOGGER.warn("Superman Rise: fin cannon mask {} unreadable ({})", loc, t.toString());
            return null;
        }
    }

    static boolean any(NativeImage im, CannonShapes43.Mesh m, int c, float uc, float vc)
    {
        if (im == null) return true;

        // k 0 to 3 sample the corners and k 4 the centroid, so a lit spot inside a cell still
        // counts.
        for (int k = 0; k <= 4; k++)
        {
            float u = k < 4 ? m.u[m.q[c * 4 + k]] : uc;
            float v = k < 4 ? m.v[m.q[c * 4 + k]] : vc;
            // Clamping keeps u = 1 in range: at width 256, 1 × 256 = 256 becomes column 255.
            int x = Mth.m_14045_((int) (u * im.m_84982_()), 0, im.m_84982_() - 1);
            int y = Mth.m_14045_((int) (v * im.m_85084_()), 0, im.m_85084_() - 1);

            // The pixel's lowest byte must exceed 2, so values 0 to 2 count as unlit.
            if ((im.m_84985_(x, y) & 0xFF) > 2) return true;
        }

        return false;
    }

    /** Blended full-bright render types, one per texture. */
    static final class Types extends RenderType
    {
        private Types(String n, VertexFormat fmt, VertexFormat.Mode mode, int buf, boolean crumble,
                      boolean sort, Runnable setup, Runnable clear)
        {
            super(n, fmt, mode, buf, crumble, sort, setup, clear);
        }

        private static final Map<ResourceLocation, RenderType> ADD = new HashMap<>();

        static RenderType add(ResourceLocation texture)
        {
            // There is one cached type per texture, named after the texture path with '/' turned
            // into '_'.
            return ADD.computeIfAbsent(texture, t -> m_173215_(
                    "brivilia_ironman43c_add_" + t.m_135815_().replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173073_)
                            .m_173290_(new RenderStateShard.TextureStateShard(t, true, false))
                            .m_110685_(f_110135_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false)));
        }
    }

    // ================================================================== transform

    /**
     * A pose matrix composed with a local 3x4 affine, the linear part scaled by
     * 1/16 (model pixels to blocks). The normal matrix is composed with the same
     * linear part.
     */
    static final class Xf
    {
        final float[] m = new float[12]; // r0.xyz tx, r1.xyz ty, r2.xyz tz
        final float[] n = new float[9];

        void set(Matrix4f pose, Matrix3f normal, float[] lin)
        {
            float[] pr = {pose.m00(), pose.m10(), pose.m20(), pose.m30(),
                    pose.m01(), pose.m11(), pose.m21(), pose.m31(),
                    pose.m02(), pose.m12(), pose.m22(), pose.m32()};
            float s = 0.0625f;

            for (int r = 0; r < 3; r++)
            {
                for (int c = 0; c < 4; c++)
                {
                    // This composes the pose's 3x3 with the local affine. The local translation
                    // column is scaled along with the rest, so tx 16 becomes 1 block before the
                    // pose translation is added.
                    float v = pr[r * 4] * lin[c] + pr[r * 4 + 1] * lin[4 + c] + pr[r * 4 + 2] * lin[8 + c];

                    m[r * 4 + c] = c < 3 ? v * s : v * s + pr[r * 4 + 3];
                }
            }

            float[] qr = {normal.m00(), normal.m10(), normal.m20(), normal.m01(), normal.m11(),
                    normal.m21(), normal.m02(), normal.m12(), normal.m22()};

            for (int r = 0; r < 3; r++)
            {
                for (int c = 0; c < 3; c++)
                {
                    // The normal part skips the 1/16 scale because dir() renormalizes.
                    n[r * 3 + c] = qr[r * 3] * lin[c] + qr[r * 3 + 1] * lin[4 + c] + qr[r * 3 + 2] * lin[8 + c];
                }
            }
        }

        /** Affine point → pose space. */
        void point(float x, float y, float z, float[] o)
        {
            o[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
            o[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
            o[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }

        /** Direction → pose space, normalized. */
        void dir(float x, float y, float z, float[] o)
        {
            float a = n[0] * x + n[1] * y + n[2] * z;
            float b = n[3] * x + n[4] * y + n[5] * z;
            float c = n[6] * x + n[7] * y + n[8] * z;
            // 1e-12 keeps a zero direction from dividing by zero.
            float l = (float) (1.0 / Math.sqrt(a * a + b * b + c * c + 1e-12));
            o[0] = a * l;
            o[1] = b * l;
            o[2] = c * l;
        }
    }

    // ================================================================== fin model transforms

    /** Identity 3x4 affine (rows r0 tx; r1 ty; r2 tz). */
    static final float[] IDENT = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    /** Shifts a 3x4 affine by {@code d} along its local Y axis. */
    static void shiftY(float[] a, float d)
    {
        // This adds d times the local Y column to the translation. On IDENT with d = 2, ty becomes
        // 2.
        a[3] += a[1] * d;
        a[7] += a[5] * d;
        a[11] += a[9] * d;
    }

    /**
     * The 3x4 affine of a bend: a rotation by {@code angle} about the horizontal
     * axis at angle {@code axis}, around the pivot ({@code pivX}, {@code pivY}, 0).
     */
    static float[] bendAffine(float axis, float angle, float pivX, float pivY)
    {
        // A near-zero angle returns a fresh copy of IDENT, because callers such as shiftY write
        // into the result.
        if (Math.abs(angle) < 1e-5f) return IDENT.clone();

        float kx = Mth.m_14089_(axis);
        float kz = Mth.m_14031_(axis);
        float c = Mth.m_14089_(angle);
        float s = Mth.m_14031_(angle);
        float t = 1 - c;

        float[] r = {
                c + kx * kx * t, -kz * s,         kx * kz * t,
                kz * s,          c,               -kx * s,
                kz * kx * t,     kx * s,          c + kz * kz * t};

        // rotation about the pivot: translation = pivot - R * pivot
        float[] a = new float[12];

        for (int i = 0; i < 3; i++)
        {
            a[i * 4] = r[i * 3];
            a[i * 4 + 1] = r[i * 3 + 1];
            a[i * 4 + 2] = r[i * 3 + 2];
            a[i * 4 + 3] = (i == 0 ? pivX : i == 1 ? pivY : 0) - (r[i * 3] * pivX + r[i * 3 + 1] * pivY);
        }

        return a;
    }

    /** The animation's bend pair (axis, angle) for one part; zeros when absent. */
    static float[] bend(AnimationApplier anim, String part)
    {
        // Zeros are returned when there is no animation, when the part has no bend or a null half,
        // or when the animation throws.
        if (anim == null) return new float[]{0, 0};

        try
        {
            Pair<Float, Float> b = anim.getBend(part);

            if (b != null && b.getLeft() != null && b.getRight() != null)
            {
                return new float[]{b.getLeft(), b.getRight()};
            }
        }
        catch (Throwable ignored)
        {
        }

        return new float[]{0, 0};
    }

    /** Applies the animation's body bend to the stack. */
    static void bodyBend(PoseStack pose, AnimationApplier anim)
    {
        if (anim == null) return;

        try
        {
            IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
        }
        catch (Throwable ignored)
        {
        }
    }

    /** Fin space to body-model space: Y mirrored about 24, Z flipped. */
    static float[] finModel(float[] a)
    {
        // Rows Y and Z are negated, and Y is offset by 24. Point (0,0,0) maps to (0,24,0), and
        // (0,24,0) maps to (0,0,0).
        return new float[]{a[0], a[1], a[2], a[3], -a[4], -a[5], -a[6], 24 - a[7], -a[8], -a[9], -a[10], -a[11]};
    }

    static final float[] FINS_MODEL = finModel(IDENT);

    /** Follow springs: per-fin angular frequency, damping ratio, lag share and max lag (blocks). */
    static final float[] FOLLOW_W = {8.0f, 8.0f, 6.5f, 6.5f};
    static final float FOLLOW_ZETA = 0.6f;
    static final float FOLLOW_LAG = 0.6f;
    static final float FOLLOW_MAX = 0.8f;
    /** Yaw follow spring: angular frequency, damping ratio and max lag (degrees). */
    static final float YAW_W = 7.0f;
    static final float YAW_ZETA = 0.7f;
    static final float YAW_MAX = 35.0f;

    // ================================================================== draw

    /**
     * Draws the cannon parts for {@code player} from the model's body and arm
     * poses. With {@code world} set, the muzzle, panel and thruster anchors are
     * captured in world space and the fin follow state advances.
     */
    public static void drawPlayer(PoseStack pose, MultiBufferSource buffers, int packedLight,
                                  int overlay, AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                  float partial, boolean world)
    {
        FinPbr43.preload();
        ClawPbr43.preload();

        CannonVis43 v = CannonVis43.get(player.m_19879_());

        // Nothing draws until the meshes exist. ensure() may block here on the first frame.
        if (v == null || !ensure()) return;

        double t = CannonVis43.time(partial);
        int mode = v.mode(t);

        // Idle: the claw shows nothing, the fin cannon only its hands.
        if (mode == 0 && (v.claw || !v.hands(t))) return;

        // t is in ticks, so t / 20 gives seconds. The clock wraps every 3600 s to keep float
        // precision; 72000 ticks gives 0.
        clockS = (float) (t / 20.0 % 3600.0);

        long t0 = System.nanoTime();
        AnimationApplier anim = Mk85Render43.animation(player);
        var poseStack = pose;

        // Body and arm matrices, without drawing.
        poseStack.m_85836_();
        model.f_102810_.m_104299_(poseStack);
        Matrix4f bodyM = new Matrix4f(poseStack.m_85850_().m_252922_());
        Matrix3f bodyN = new Matrix3f(poseStack.m_85850_().m_252943_());
        poseStack.m_85849_();

        Matrix4f[] armM = new Matrix4f[2];
        Matrix3f[] armN = new Matrix3f[2];
        float[][] armBend = new float[2][];

        for (int side = 0; side < 2; side++)
        {
            poseStack.m_85836_();
            // The arm matrices include the body bend; the body matrix captured above does not.
            bodyBend(poseStack, anim);
            (side == 0 ? model.f_102811_ : model.f_102812_).m_104299_(poseStack);
            armM[side] = new Matrix4f(poseStack.m_85850_().m_252922_());
            armN[side] = new Matrix3f(poseStack.m_85850_().m_252943_());
            poseStack.m_85849_();

            // the animation's elbow bend, then the forearm offset
            float[] ab = bend(anim, side == 0 ? "rightArm" : "leftArm");
            // The elbow pivot sits at x = -1 on the right arm and +1 on the left.
            armBend[side] = bendAffine(ab[0], ab[1], side == 0 ? -1 : 1, Mk85Render43.armY(4, false));
            shiftY(armBend[side], Mk85Render43.armY(6, true) - 6);
        }

        Out o = OUT;

        o.src = buffers;
        o.light = packedLight;
        o.overlay = overlay;
        o.fp = false;

        int sky = LightTexture.m_109894_(packedLight);
        int block = LightTexture.m_109883_(packedLight);
        // Block light is floored at 12 for chrome.
        o.lightChrome = LightTexture.m_109885_(Math.max(block, 12), sky);

        Minecraft mc = Minecraft.m_91087_();
        float dark = mc.f_91073_ == null ? 1.0f : mc.f_91073_.m_104805_(partial);
        // Night takes the brighter of block light and darkened sky light, clamped to 0.15–1. Block
        // 0 with sky 0 gives 0.15; block 0, sky 15 and darkness 0.2 give 0.2.
        o.night = Mth.m_14036_(Math.max(block / 15f, sky / 15f * dark), 0.15f, 1.0f);
        o.lights = v.claw ? CLAW_CYAN : ("GOLD".equals(CannonConfig43.lights()) ? LIGHT_GOLD : LIGHT_BLUE);
        o.energyTint = v.claw ? CLAW_CYAN : ENERGY;

        // Reflection "up" follows the body's up axis (model -Y).
        Vector3f up = bodyN.transform(new Vector3f(0, -1, 0));

        // A degenerate up vector keeps the previous up, since OUT is shared across draws.
        if (up.lengthSquared() > 1e-6f)
        {
            up.normalize();
            o.upX = up.x;
            o.upY = up.y;
            o.upZ = up.z;
        }

        Tl tl = TL;

        timeline(v, t, tl);

        int paint = 0, metal = 0, wet = 0, glow = 0;

        if (v.claw)
        {
            // Claw mode: one claw hand per active side, with its arcs.
            for (int side = 0; side < 2; side++)
            {
                if (!clawSide(v, t, side, tl))
                {
                    // An idle side holds no muzzle point.
                    if (world) v.muzzle[side] = null;

                    continue;
                }

                if (side == 0) clawRightFrames++;
                else clawLeftFrames++;

                XF.set(armM[side], armN[side], armBend[side]);

                // PBR claw when available, the procedural claw otherwise.
                boolean meshy = ClawPbr43.ready();

                int[] n = meshy
                        ? meshyDraw(o, side == 1, tl)
                        : draw(o, side == 0 ? clawR : clawL,
                        XF, tl.handF, tl.handS, tl.power, tl.energy);

                ClawArcs43.draw(o, XF, side == 1, clockS,
                        Math.max(v.charge(t), v.beams(t)) * v.sideReady(t, side),
                        meshy ? ClawPbr43.MOUTH : null);
                paint += n[0];
                metal += n[1];
                wet += n[2];
                glow += n[3];

                if (world)
                {
                    float[] mz = clawMuzzle(); // left hand mirrors x

                    XF.point(side == 0 ? mz[0] : -mz[0], mz[1], mz[2], TMP);
                    v.muzzle[side] = CannonFx43.toWorld(TMP[0], TMP[1], TMP[2]);
                }
            }

            clawFrames++;

            // The tint is reset because OUT is shared with later draws.
            o.energyTint = ENERGY;
        }
        else
        {

            float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);

            if (world) follow(v, player, partial, t);

            XF.set(bodyM, bodyN, FINS_MODEL);

            // The flow sheets, rippled while they pour.
            for (int side = 0; side < 2; side++)
            {
                if (tl.flowF[side] < 0) continue;

                // draw() reads rippleA only for non-fin meshes. Resetting it right after keeps the
                // gauntlets and claws still.
                rippleA = 0.35f;

                int[] n = draw(o, flows[side], XF, tl.flowF[side], 0, 0, 0);

                rippleA = 0;
                paint += n[0];
                metal += n[1];
                wet += n[2];
                flowDraws++;
            }

            // surgeK only feeds fin draws and is zeroed after the fin loop.
            surgeK = tl.surge;

            boolean meshyFins = FinPbr43.finsReady();
            anchorMeshy = meshyFins;

            for (int k = 0; k < 4; k++)
            {
                if (!tl.drawn[k])
                {
                    if (world)
                    {
                        // A hidden fin holds no panel or thruster point.
                        v.panel[k] = null;
                        v.thruster[k] = null;
                    }

                    continue;
                }

                // The copy takes the follow offset, so TL's affine is left as the timeline wrote
                // it.
                float[] a = tl.aff[k].clone();

                if (world) followFin(v, k, bodyYaw, tl.hover[k], a);

                XF.set(bodyM, bodyN, FINS_MODEL);
                // pose() must come before draw() and anchorFin(), because both read defK, defAff
                // and the fold, curl, suck and charge values it stores.
                pose(k, a, tl.fold[k], tl.curl[k], tl.suck[k], tl.charge[k]);

                int[] n = meshyFins
                        ? FinPbr43.drawFin(o, XF, k, a, tl.fold[k], tl.curl[k], tl.suck[k], tl.finS[k],
                        tl.power, tl.charge[k], tl.surge)
                        : draw(o, fins[k], XF, tl.finF[k], tl.finS[k], tl.power, 0);
                paint += n[0];
                metal += n[1];
                wet += n[2];
                glow += n[3];

                if (world) anchorFin(v, k);

                // This resets after each fin so later flow and gauntlet draws skip the fin branch
                // in draw(). anchorFin() still reads the fin pose, so the reset must come after
                // it.
                defK = -1;
            }

            defK = -1;
            surgeK = 0;

            // The gauntlets on each active arm.
            boolean meshyHands = meshyHands(v);
            // The muzzle point must come from the same mesh family as the gauntlet drawn.
            float[] hm = meshyHands ? FinPbr43.HAND_MUZZLE : CannonShapes43.MUZZLE;

            for (int side = 0; side < 2; side++)
            {
                if (!v.armOn(side))
                {
                    if (world) v.muzzle[side] = null;

                    continue;
                }

                XF.set(armM[side], armN[side], armBend[side]);

                CannonShapes43.Mesh g = side == 0 ? gauntR : gauntL;

                if (tl.hand)
                {
                    int[] n = meshyHands
                            ? FinPbr43.drawHand(o, XF, side == 1, tl.handF, tl.handS, tl.handPower, tl.energy)
                            : draw(o, g, XF, tl.handF, tl.handS, tl.handPower, tl.energy);
                    paint += n[0];
                    metal += n[1];
                    wet += n[2];
                    glow += n[3];
                    handDraws++;
                }

                // Left hand mirrors x.
                if (world)
                {
                    XF.point(side == 0 ? hm[0] : -hm[0], hm[1], hm[2], TMP);
                    v.muzzle[side] = CannonFx43.toWorld(TMP[0], TMP[1], TMP[2]);
                }
            }
        }

        if (world)
        {
            v.anchorFrame = CannonFx43.frame;
            anchorCaptures++;
        }

        frames++;

        if (mode == 1) formingFrames++;
        else if (mode == 3) meltingFrames++;

        paintCells += paint;
        metalCells += metal;
        wetCells += wet;
        glowCells += glow;

        if (player == mc.f_91074_ && world && !v.claw)
        {
            lastLag = 0;

            for (int k = 0; k < 4; k++)
            {
                // Lag is reported in model pixels: 0.05 blocks shows as 0.8.
                lastLag = Math.max(lastLag, (float) Math.sqrt(v.lagX[k] * v.lagX[k]
                        + v.lagY[k] * v.lagY[k] + v.lagZ[k] * v.lagZ[k]) * 16f);
            }

            lastYawLag = (float) v.yawLag;
        }

        if (player == mc.f_91074_)
        {
            lastPaint = paint;
            lastMetal = metal;
            lastWet = wet;
            lastGlow = glow;
            lastPower = tl.power;
            lastHandF = tl.hand ? tl.handF : -2; // -2: no hand this frame
            lastModes = "mode=" + mode + " s=" + String.format("%.2f", v.seconds(t)) + " fire=" + v.fire;
            lastMs = (System.nanoTime() - t0) / 1_000_000.0;
        }
    }

    // ============================================================= hands

    /** Whether the fin cannon's hands use the PBR gauntlet mesh. */
    static boolean meshyHands(CannonVis43 v)
    {
        return !v.claw && FinPbr43.handsReady();
    }

    /** Timeline scratch for {@link #finHandCut}. */
    static final Tl CUT_TL = new Tl();
    public static long clawFrames;
    public static long handDraws;

    /** 3.4 once the PBR gauntlet is at least 45% built at {@code t}, NaN otherwise. */
    static double finHandCut(CannonVis43 v, double t)
    {
        if (v.claw || !ensure() || !meshyHands(v)) return Double.NaN;

        // CUT_TL is its own scratch, so calling this during a draw leaves TL intact.
        timeline(v, t, CUT_TL);

        if (!CUT_TL.hand) return Double.NaN;

        return FinPbr43.built(CUT_TL.handF) >= 0.45f ? 3.4f : Double.NaN;
    }

    /** Last hand front of the local player (-2 when no hand was drawn). */
    public static float lastHandF = -2;

    public static long clawRightFrames, clawLeftFrames;

    static float[] clawMuzzle()
    {
        return ClawPbr43.ready() ? ClawPbr43.MUZZLE : ClawShapes43.MUZZLE;
    }

    /** Draws a claw hand with the PBR claw mesh; the triangle count goes in slot 0. */
    static int[] meshyDraw(Out o, boolean left, Tl tl)
    {
        // First-person claws use hand power; third-person claws use the full power.
        int tris = ClawPbr43.draw(o.src, XF, left, o.light, o.overlay,
                tl.handF, tl.handS, o.fp ? tl.handPower : tl.power, tl.energy);

        if (o.fp) ClawPbr43.fpFrames++;
        else ClawPbr43.frames++;

        return new int[]{tris, 0, 0, 0, 0};
    }

    public static long fpClawRight, fpClawLeft;

    /** Draws one first-person hand in the current pose and writes its muzzle point. */
    static boolean drawFirstPerson(PoseStack pose, MultiBufferSource buffers, boolean right,
                                   int packedLight, CannonVis43 v, double t, float partial, float[] muzzle)
    {
        if (!ensure()) return false;

        int mode = v.mode(t);

        if (!v.hands(t)) return false;
        // Right is side 0. Claw mode checks the side's mode, and the fin cannon checks whether the
        // arm is on.
        if (v.claw ? v.sideMode(t, right ? 0 : 1) == 0 : !v.armOn(right ? 0 : 1)) return false;

        Out o = OUT;

        o.src = buffers;
        o.light = packedLight;
        o.overlay = OverlayTexture.f_118083_;
        o.fp = true;

        int sky = LightTexture.m_109894_(packedLight);
        int block = LightTexture.m_109883_(packedLight);
        o.lightChrome = LightTexture.m_109885_(Math.max(block, 12), sky);

        Minecraft mc = Minecraft.m_91087_();
        float dark = mc.f_91073_ == null ? 1.0f : mc.f_91073_.m_104805_(partial);
        o.night = Mth.m_14036_(Math.max(block / 15f, sky / 15f * dark), 0.15f, 1.0f);
        o.lights = v.claw ? CLAW_CYAN : ("GOLD".equals(CannonConfig43.lights()) ? LIGHT_GOLD : LIGHT_BLUE);
        o.energyTint = v.claw ? CLAW_CYAN : ENERGY;

        // Reflection "up" in view space, from the camera pitch.
        float xr = mc.f_91063_.m_109153_().m_90589_() * 0.017453292f;

        o.upX = 0;
        o.upY = Mth.m_14089_(xr);
        o.upZ = Mth.m_14031_(xr);

        Tl tl = TL;

        timeline(v, t, tl);

        if (v.claw)
        {
            // The result is ignored, because the check above already rejected an idle side.
            clawSide(v, t, right ? 0 : 1, tl);

            if (right) fpClawRight++;
            else fpClawLeft++;
        }

        clockS = (float) (t / 20.0 % 3600.0);
        // The pose stack already holds the hand frame.
        XF.set(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), IDENT);
        boolean meshy = v.claw && ClawPbr43.ready();
        boolean meshyHand = meshyHands(v);
        int[] n = meshy ? meshyDraw(o, !right, tl)
                : meshyHand ? FinPbr43.drawHand(o, XF, !right, tl.handF, tl.handS, tl.handPower, tl.energy)
                : draw(o, v.claw ? (right ? clawR : clawL) : (right ? gauntR : gauntL),
                XF, tl.handF, tl.handS, tl.handPower, tl.energy);

        if (v.claw) ClawArcs43.draw(o, XF, !right, clockS,
                Math.max(v.charge(t), v.beams(t)) * v.sideReady(t, right ? 0 : 1),
                meshy ? ClawPbr43.MOUTH : null);
        // These reset because OUT is shared with the third-person pass.
        o.fp = false;
        o.energyTint = ENERGY;

        // Left hand mirrors x.
        float[] mz = v.claw ? clawMuzzle() : meshyHand ? FinPbr43.HAND_MUZZLE : CannonShapes43.MUZZLE;

        XF.point(right ? mz[0] : -mz[0], mz[1], mz[2], muzzle);

        fpFrames++;

        // The first-person diagnostics record the right hand only.
        if (right)
        {
            lastFpPaint = n[0];
            lastFpMetal = n[1];
            lastFpGlow = n[3];
            lastFpGloss = n[4];
            lastFpPower = tl.handPower;
            lastFpFront = tl.handF;
            lastFpModes = "mode=" + mode + " s=" + String.format("%.2f", v.seconds(t)) + " fire=" + v.fire;
        }

        return true;
    }

    public static long fpFrames;
    public static int fpCells;
    public static int lastFpPaint, lastFpMetal, lastFpGlow, lastFpGloss;
    public static float lastFpPower;
    public static float lastFpFront;
    public static String lastFpModes = "";

    /** Captures fin k's panel, front direction and thruster in world space. */
    static void anchorFin(CannonVis43 v, int k)
    {
        float[] p = new float[3];

        if (anchorMeshy) FinPbr43.finPanel(k, 0.5f, p);
        else CannonShapes43.finPanel(k, 0.5f, p);

        // p is both input and output here. The coordinates are passed by value before out is
        // written.
        posePoint(p[0], p[1], p[2], p);
        XF.point(p[0], p[1], p[2], TMP);
        v.panel[k] = CannonFx43.toWorld(TMP[0], TMP[1], TMP[2]);

        float[] a = defAff;

        // The front direction is the affine's local Z column, taken through the normal matrix and
        // normalized.
        XF.dir(a[2], a[6], a[10], TMP2);
        v.front[k] = CannonFx43.dirToWorld(TMP2[0], TMP2[1], TMP2[2]);

        // A fin being sucked back past 0.05 has no thruster point.
        if (defSuck > 0.05f)
        {
            v.thruster[k] = null;
            return;
        }

        if (anchorMeshy) FinPbr43.finThruster(k, p);
        else CannonShapes43.finThruster(k, p);

        posePoint(p[0], p[1], p[2], p);

        // A folded or curled fin moves its thruster toward a point on the spine.
        float f = Math.max(defFold, defCurl);
        // Below a fold or curl of 0.35 the thruster stays on the fin; from 0.65 up it sits fully
        // on the spine point.
        float w = IronManCannon43.smooth(0.35f, 0.65f, f);

        if (w > 0)
        {
            float[] q = new float[3];
            // The spine point sits at a quarter of the fin's height plus 0.05.
            float y = 0.25f * CannonShapes43.finHeight(k) + 0.05f;

            posePoint(CannonShapes43.spineX(k, y), y, CannonShapes43.spineZ(k, y), q);

            for (int i = 0; i < 3; i++) p[i] += (q[i] - p[i]) * w;
        }

        XF.point(p[0], p[1], p[2], TMP);
        v.thruster[k] = CannonFx43.toWorld(TMP[0], TMP[1], TMP[2]);
    }

    // Pose of the fin being drawn; defK is -1 outside a fin.
    static int defK = -1;
    static float[] defAff = IDENT;
    static float defFold, defCurl, defSuck, defCharge = -1;
    static final float[] DEF_E = new float[6];

    // Scratch for hinged normals.
    static final float[] TMP3 = new float[3];

    public static long flowDraws;

    /** Sets the current fin's pose for {@link #draw} and {@link #posePoint}. */
    static void pose(int k, float[] a, float fold, float curl, float suck, float charge)
    {
        defK = k;
        defAff = a;
        defFold = fold;
        defCurl = curl;
        defSuck = suck;
        defCharge = charge;

        CannonShapes43.suckAt(k, DEF_E);
    }

    /** Maps a fin-local point through the current fin's hinge and affine. */
    static void posePoint(float x, float y, float z, float[] out)
    {
        int k = defK;
        float f = Math.max(defFold, defCurl);

        if (f > 0.001f)
        {
            CannonShapes43.hingePoint(k, f, x, y, z, 0, 0, 1, TMP2, null);
            x = TMP2[0];
            y = TMP2[1];
            z = TMP2[2];
        }

        float[] a = defAff;

        out[0] = a[0] * x + a[1] * y + a[2] * z + a[3];
        out[1] = a[4] * x + a[5] * y + a[6] * z + a[7];
        out[2] = a[8] * x + a[9] * y + a[10] * z + a[11];
    }

    // ---------------------------------------------------------------- emission

    /** Per-vertex positions and normals of the mesh being drawn. */
    static float[] BX = new float[0], BY = new float[0], BZ = new float[0];
    static float[] BNX = new float[0], BNY = new float[0], BNZ = new float[0];

    static void ensureBuf(int n)
    {
        // Growth at least doubles, so from 0 a request for 500 gives 500, then 600 gives 1000. Old
        // contents are dropped, because draw() refills every entry before reading.
        if (BX.length < n)
        {
            int k = Math.max(n, BX.length * 2);

            BX = new float[k];
            BY = new float[k];
            BZ = new float[k];
            BNX = new float[k];
            BNY = new float[k];
            BNZ = new float[k];
        }
    }

    /** Shared per-draw output and lighting state. */
    static final class Out
    {
        MultiBufferSource src;
        int light, lightChrome, overlay;
        float night = 1, upX, upY = 1, upZ;
        float[] lights = CannonRender43.LIGHT_BLUE;
        float[] energyTint = CannonRender43.ENERGY;
        boolean fp; // first-person pass
    }

    /** Per-vertex light terms from {@code CannonShapes43.fpLight}. */
    static float[] FD = new float[0];
    static float[] FG = new float[0];
    static float[] FR = new float[0];
    static final float[] FL = new float[3];

    static final Out OUT = new Out();
    static final Xf XF = new Xf();

    /** Shared scratch vectors. */
    static final float[] TMP = new float[3], TMP2 = new float[3];

    /** Whether this frame's fin anchors use the PBR fin geometry. */
    static boolean anchorMeshy;

    /** Suck-back depth per vertex. */
    static float[] DV = new float[0];
    /** Cell states: skipped, nano metal band, finished. */
    static final byte SKIP = 0;
    static final byte METAL = 1;
    static final byte FINAL = 2;
    /** Per-cell state and wetness. */
    static byte[] ST = new byte[0];
    static float[] WA = new float[0];
    public static long surgeCells;
    static final float SILVER_MIX = 0.4f;

    /**
     * Streams one mesh through the coats. {@code front < 0} finishes every cell.
     * Otherwise each cell's depth routes it: beyond {@code front} it is skipped,
     * within {@link #BAND} behind it is nano metal, and the rest is finished with
     * a wetness that ramps down over {@link #WET}. Wet cells get streaks, the
     * chrome film and glints; dry cells get reflection, gloss and glow.
     */
    static int[] draw(Out o, CannonShapes43.Mesh m, Xf xf, float front, float silver,
                      float power, float energy)
    {
        ensureBuf(m.nv);

        boolean fin = defK >= 0;
        boolean consume = fin && defSuck > 0;

        // This grows to twice the request, like ST, WA and the light arrays below.
        if (consume && DV.length < m.nv) DV = new float[m.nv * 2];

        for (int i = 0; i < m.nv; i++)
        {
            float px = m.x[i], py = m.y[i], pz = m.z[i];
            float qx = m.nx[i], qy = m.ny[i], qz = m.nz[i];

            if (fin)
            {
                // Fins: hinge fold/curl first, then the fin's affine.
                float hf = Math.max(defFold, defCurl);

                if (hf > 0.001f)
                {
                    CannonShapes43.hingePoint(defK, hf, px, py, pz, qx, qy, qz, TMP2, TMP3);
                    px = TMP2[0];
                    py = TMP2[1];
                    pz = TMP2[2];
                    qx = TMP3[0];
                    qy = TMP3[1];
                    qz = TMP3[2];
                }

                float[] a = defAff;

                float wx = a[0] * px + a[1] * py + a[2] * pz + a[3];
                float wy = a[4] * px + a[5] * py + a[6] * pz + a[7];
                float wz = a[8] * px + a[9] * py + a[10] * pz + a[11];
                float vx = a[0] * qx + a[1] * qy + a[2] * qz;
                float vy = a[4] * qx + a[5] * qy + a[6] * qz;
                float vz = a[8] * qx + a[9] * qy + a[10] * qz;

                if (consume)
                {
                    // Suck-back depth: grows toward the suck point.
                    float dx = wx - DEF_E[0];
                    float dy = wy - DEF_E[1];
                    float dz = wz - DEF_E[2];

                    // 40 is the depth at the suck point itself, and it has to match the 40 used
                    // for the front below.
                    DV[i] = 40f - (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                }

                px = wx;
                py = wy;
                pz = wz;
                qx = vx;
                qy = vy;
                qz = vz;
            }
            else if (rippleA > 0)
            {
                // Flow sheets: a travelling ripple along the mesh's offset axis.
                float d = m.d[i];
                // The amplitude scale is 0 at d = 0 and full from d = 3, so the sheet's root stays
                // put. The phase advances 2.2 cycles a second and repeats every 5 depth units.
                float w = rippleA * Mth.m_14031_(6.2831855f * (clockS * 2.2f - d / 5f))
                        * Math.min(1f, d / 3f);

                px += w * m.ax[i];
                py += w * m.ay[i];
                pz += w * m.az[i];
            }

            xf.point(px, py, pz, TMP);
            BX[i] = TMP[0];
            BY[i] = TMP[1];
            BZ[i] = TMP[2];
            xf.dir(qx, qy, qz, TMP);
            BNX[i] = TMP[0];
            BNY[i] = TMP[1];
            BNZ[i] = TMP[2];
        }

        if (ST.length < m.nc)
        {
            ST = new byte[m.nc * 2];
            WA = new float[m.nc * 2];
        }

        if (FD.length < m.nv)
        {
            FD = new float[m.nv * 2];
            FG = new float[m.nv * 2];
            FR = new float[m.nv * 2];
        }

        for (int i = 0; i < m.nv; i++)
        {
            CannonShapes43.fpLight(BX[i], BY[i], BZ[i], BNX[i], BNY[i], BNZ[i], FL);
            FD[i] = FL[0];
            FG[i] = FL[1];
            FR[i] = FL[2];
        }

        int paint = 0, metal = 0, wet = 0, glow = 0, gloss = 0, glints = 0;
        float[] dd = consume ? DV : m.d;

        // Suck-back replaces the front. Depth is 40 minus the distance to the suck point, so at
        // suck 0.5 the front is 33. Cells with any corner within 7 units of the suck point are
        // then skipped, and cells whose nearest corner lies 7 to 8.4 units away form the metal
        // band.
        if (consume) front = 40f - defSuck * 14f;

        // Classify each cell by its deepest corner; part 11 is either skipped or
        // finished dry.
        for (int c = 0; c < m.nc; c++)
        {
            float dmax = 0;

            for (int k = 0; k < 4; k++) dmax = Math.max(dmax, dd[m.q[c * 4 + k]]);

            float a = silver;

            if (m.part[c] == 11)
            {
                // Part 11 is never nano metal or wet: it stays hidden within BAND of the front or
                // while silver is above 0.5, and is otherwise finished with wetness 0.
                ST[c] = front >= 0 && dmax > front - BAND || silver > 0.5f ? SKIP : FINAL;
                WA[c] = 0;
            }
            else
            {
                // Worked example with front 10, BAND 1.4 and WET 1.6: dmax 10.5 is skipped, 9 is
                // nano metal (the band runs from 8.6 to 10), and 7.8 is finished on the wet ramp
                // from 7.0 to 8.6.
                if (front >= 0 && dmax > front) ST[c] = SKIP;
                else if (front >= 0 && dmax > front - BAND) ST[c] = METAL;
                else
                {
                    ST[c] = FINAL;

                    // Wetness never drops below silver. With front < 0 every cell is FINAL with
                    // wetness equal to silver.
                    if (front >= 0) a = Math.max(a, IronManCannon43.smooth(front - BAND - WET, front - BAND, dmax));
                }

                WA[c] = a;
            }
        }

        // Each pass fetches its buffer lazily and resets it to null, because every pass uses a
        // different render type. A pass with no matching cells requests no buffer at all.
        VertexConsumer vc = null;
        for (int c = 0; c < m.nc; c++) // paint on dry finished cells
        {
            // Coats by wetness: below STREAK3 (0.12) gets paint, 0.12 up to FILM_WHOLE (0.99) gets
            // streaks and film, and 0.99 or more gets nano metal. Reflection and gloss only reach
            // cells below STREAK2 (0.5).
            if (ST[c] == FINAL && WA[c] < STREAK3)
            {
                if (vc == null) vc = o.src.m_6299_(RenderType.m_110458_(ATLAS));

                for (int k = 0; k < 4; k++) lit(o, vc, m, m.q[c * 4 + k], 1f);

                paint++;
            }
        }

        vc = null;
        for (int c = 0; c < m.nc; c++) // nano metal: the band and fully wet cells
        {
            if (ST[c] == METAL || ST[c] == FINAL && WA[c] >= FILM_WHOLE)
            {
                if (vc == null) vc = o.src.m_6299_(RenderType.m_110458_(NANO));

                for (int k = 0; k < 4; k++) lit(o, vc, m, m.q[c * 4 + k], 0.6f);

                metal++;
            }
        }

        for (int step = 0; step < 3; step++) // wet streaks: paint and nano layers per step
        {
            for (int layer = 0; layer < 2; layer++)
            {
                vc = null;
                for (int c = 0; c < m.nc; c++)
                {
                    // Streak step by wetness: 0.8 is step 0, 0.6 is step 1 and 0.3 is step 2. Only
                    // layer 0 counts toward wet, so a cell is not counted twice.
                    if (ST[c] == FINAL && WA[c] < FILM_WHOLE && WA[c] >= STREAK3 && streakStep(WA[c]) == step)
                    {
                        if (vc == null)
                            vc = o.src.m_6299_(RenderType.m_110458_(layer == 0 ? PAINT_L[step] : NANO_L[step]));

                        for (int k = 0; k < 4; k++) lit(o, vc, m, m.q[c * 4 + k], layer == 0 ? 1f : 0.6f);

                        if (layer == 0) wet++;
                    }
                }
            }
        }

        vc = null;
        for (int c = 0; c < m.nc; c++) // chrome film: black chrome plus silver, by film strength
        {
            float film = ST[c] == METAL ? 1f
                    : ST[c] == FINAL && WA[c] >= STREAK3 ? WA[c] : 0;
            if (film < 0.01f) continue;

            if (vc == null) vc = o.src.m_6299_(Types.add(NANO_S));

            // Night scales the film down to a floor: night 1 gives the full film, and the night
            // minimum of 0.15 gives 0.4475 of it.
            float k0 = film * (0.35f + 0.65f * o.night);

            for (int k = 0; k < 4; k++)
            {
                int i = m.q[c * 4 + k];
                blackChrome(o, i);
                float s = silverK(o, i) * 0.4f;
                float bk = 0.6f;
                // 0xF000F0 is full packed light, so the additive coats do not follow world light.
                vc.m_5954_(BX[i], BY[i], BZ[i], unit((BCH[0] * bk + 0.90f * s) * k0),
                        unit((BCH[1] * bk + 0.94f * s) * k0),
                        unit((BCH[2] * bk + s) * k0),
                        1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
            }
        }

        // Twinkling glints: the dense texture on the band, the sparse one on wet cells.
        for (int glareCoat = 1; glareCoat >= 0; glareCoat--)
        {
            vc = null;

            for (int c = 0; c < m.nc; c++)
            {
                // Coat 1 runs first and lights only the metal band with the dense texture. Coat 0
                // lights wet finished cells with the sparse one.
                float film = glareCoat == 1 ? (ST[c] == METAL ? 1f : 0)
                        : ST[c] == FINAL && WA[c] >= STREAK3 ? WA[c] : 0;
                if (film < 0.01f) continue;

                float tw = twinkle(c) * film;
                if (tw < 0.02f) continue;

                if (vc == null) vc = o.src.m_6299_(Types.add(glareCoat == 1 ? NANO_GD : NANO_G));

                for (int k = 0; k < 4; k++)
                {
                    int i = m.q[c * 4 + k];

                    vc.m_5954_(BX[i], BY[i], BZ[i], unit(GLINT[0] * tw), unit(GLINT[1] * tw), unit(GLINT[2] * tw),
                            1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
                }

                glints++;
            }
        }

        vc = null;
        for (int c = 0; c < m.nc; c++) // environment reflection on mostly dry cells
        {
            if (ST[c] != FINAL || WA[c] >= STREAK2) continue;

            if (vc == null) vc = o.src.m_6299_(Types.add(REFL));

            float k0 = (1 - WA[c]) * o.night;

            for (int k = 0; k < 4; k++)
            {
                int i = m.q[c * 4 + k];

                env(o, i);
                vc.m_5954_(BX[i], BY[i], BZ[i], unit(ENV[0] * k0), unit(ENV[1] * k0), unit(ENV[2] * k0),
                        1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
            }
        }

        vc = null;
        for (int c = 0; c < m.nc; c++) // gloss: additive paint lit by the specular terms
        {
            if (ST[c] != FINAL || WA[c] >= STREAK2) continue;

            // skip cells whose brightest corner adds nothing
            float top = 0;

            for (int k = 0; k < 4; k++)
            {
                int i = m.q[c * 4 + k];

                top = Math.max(top, FG[i] + FR[i]);
            }

            float k0 = (1 - WA[c]) * o.night;
            if (top * k0 < 0.01f) continue;

            if (vc == null) vc = o.src.m_6299_(Types.add(ATLAS));

            for (int k = 0; k < 4; k++)
            {
                int i = m.q[c * 4 + k];
                float g = unit((FG[i] + FR[i]) * k0);

                vc.m_5954_(BX[i], BY[i], BZ[i], g, g, g, 1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
            }

            gloss++;
        }

        // Glow passes: base lights, power lights and energy, each on its mask.
        byte[] mask = MASKS.get(m);
        float[] lc = o.lights;
        // Fins scale the base glow with power.
        float g0 = fin ? Math.min(1f, power / 0.8f) * 0.55f : 0.55f;
        float[][] tint = {{lc[0] * g0, lc[1] * g0, lc[2] * g0},
                {lc[0] * power, lc[1] * power, lc[2] * power},
                {o.energyTint[0] * energy, o.energyTint[1] * energy, o.energyTint[2] * energy}};
        ResourceLocation[] tex = {GLOW_G, GLOW_P, GLOW_E};

        // While charging, a fin's glow is gated by its charge line.
        boolean charging = fin && defCharge > -0.5f;

        for (int pass = 0; pass < 3; pass++)
        {
            // A pass whose tint sums below 0.01 (zero power or zero energy, for example) emits
            // nothing.
            if (tint[pass][0] + tint[pass][1] + tint[pass][2] < 0.01f) continue;

            vc = null;

            for (int c = 0; c < m.nc; c++)
            {
                if (ST[c] != FINAL) continue;
                // Bit 1 << pass matches the bits written by masks(): 1 for glow, 2 for power and 4
                // for energy. A mesh with no mask entry is not gated.
                if (mask != null && (mask[c] & (1 << pass)) == 0) continue;

                float k0 = 1 - WA[c];

                // chargeK can exceed 1; unit() clamps the resulting colour.
                if (charging) k0 *= chargeK(m, c);

                if (k0 <= 0.01f) continue;

                if (vc == null) vc = o.src.m_6299_(Types.add(tex[pass]));

                for (int k = 0; k < 4; k++)
                {
                    int i = m.q[c * 4 + k];

                    vc.m_5954_(BX[i], BY[i], BZ[i], unit(tint[pass][0] * k0), unit(tint[pass][1] * k0),
                            unit(tint[pass][2] * k0), 1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
                }

                glow++;
            }
        }

        // Charge surge: a white flash over the fin's part-0 cells, tinted by the lights.
        if (fin && surgeK > 0.01f)
        {
            vc = null;
            float sk = surgeK * 0.32f;

            for (int c = 0; c < m.nc; c++)
            {
                if (ST[c] != FINAL || m.part[c] != 0) continue;

                // The surge caps the charge gate at 1, unlike the glow passes.
                float k0 = (1 - WA[c]) * sk * (charging ? Math.min(1f, chargeK(m, c)) : 1f);
                if (k0 < 0.01f) continue;

                if (vc == null) vc = o.src.m_6299_(Types.add(WHITE));

                for (int k = 0; k < 4; k++)
                {
                    int i = m.q[c * 4 + k];

                    vc.m_5954_(BX[i], BY[i], BZ[i], unit(lc[0] * k0), unit(lc[1] * k0), unit(lc[2] * k0),
                            1, m.u[i], m.v[i], o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
                }

                surgeCells++;
            }
        }

        glintCells += glints;

        // Slot order is paint, metal, wet, glow, gloss. Callers read slots 0 to 3, and the
        // first-person pass also reads slot 4. Glints only go to glintCells.
        return new int[]{paint, metal, wet, glow, gloss};
    }

    static float rippleA;
    static float surgeK;

    /**
     * Charge glow of a fin cell from its height relative to {@code defCharge}:
     * ramps to full just below the charge line, plus a flash near the line while
     * the charge is below 1.08.
     */
    static float chargeK(CannonShapes43.Mesh m, int c)
    {
        float y = 0;

        for (int k = 0; k < 4; k++) y += m.y[m.q[c * 4 + k]];

        y *= 0.25f;

        // e is how far the charge line sits above the cell centre, as a share of fin height. With
        // charge 0.5 and a cell at 0.45: e = 0.05, lit = 0.5, b = 0.4, bump ≈ 0.9 × 0.852 ≈ 0.77,
        // so the result is about 1.27. Cells above the line get lit 0.
        float e = defCharge - y / CannonShapes43.finHeight(defK);
        float lit = Math.max(0, Math.min(1, e / 0.1f));
        float b = (e - 0.03f) / 0.05f;
        float bump = defCharge < 1.08f ? 0.9f * (float) Math.exp(-b * b) : 0;

        return lit + bump;
    }

    static void lit(Out o, VertexConsumer vc, CannonShapes43.Mesh m, int i, float k)
    {
        if (o.fp)
        {
            // First person: shade from the diffuse term, normal set to view up.
            float sh = unit(FD[i]) * k;

            // In first person, every vertex gets the view up as its normal and the diffuse term as
            // its shade.
            vc.m_5954_(BX[i], BY[i], BZ[i], sh, sh, sh, 1, m.u[i], m.v[i], o.overlay, o.light, o.upX, o.upY, o.upZ);
        }
        else
        {
            vc.m_5954_(BX[i], BY[i], BZ[i], k, k, k, 1, m.u[i], m.v[i], o.overlay, o.light, BNX[i], BNY[i], BNZ[i]);
        }
    }

    /** Silver brightness from a sky/ground split of the reflected view ray, plus a horizon glare. */
    static float silverK(Out o, int i)
    {
        float px = BX[i], py = BY[i], pz = BZ[i];
        // The normalized vertex position stands in for the view ray, with the eye at the
        // pose-space origin.
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float dx = px * il, dy = py * il, dz = pz * il;
        float dn = dx * BNX[i] + dy * BNY[i] + dz * BNZ[i];
        float rx = dx - 2 * dn * BNX[i];
        float ry = dy - 2 * dn * BNY[i];
        float rz = dz - 2 * dn * BNZ[i];
        float h = rx * o.upX + ry * o.upY + rz * o.upZ;
        float sky = IronManCannon43.smooth((h + 0.03f) / 0.10f);
        float ground = 0.52f - 0.10f * IronManCannon43.smooth(-h / 0.7f);
        float up = 0.74f + 0.12f * IronManCannon43.smooth(h / 0.6f);
        float u = (h - 0.015f) / 0.045f;
        float glare = 0.30f * (float) Math.exp(-u * u);

        return ground + (up - ground) * sky + glare;
    }

    /** Streak texture step for a wetness value. */
    static int streakStep(float w)
    {
        return w >= STREAK1 ? 0 : w >= STREAK2 ? 1 : 2;
    }

    /** Per-cell twinkle, with phase and rate hashed from the cell index and
     * timed by {@link #clockS}. */
    static float twinkle(int c)
    {
        // The int multiplies wrap on overflow. The same index always gives the same phase, and a
        // rate from 1.6 up to 3.6 per second.
        int h = c * 374761393 ^ 0x5bd1e995;

        h = (h ^ (h >>> 13)) * 1274126177;

        float ph = (h & 0xffff) / 65536f;
        float rate = 1.6f + 2.0f * ((h >>> 16) & 0xffff) / 65536f;
        float s = Mth.m_14031_((float) (2 * Math.PI * (clockS * rate + ph)));

        // Only the positive half shows. The fourth power keeps a cell dark most of the time, and
        // 0.5 gives 0.0625.
        if (s <= 0) return 0;

        float s2 = s * s;

        return s2 * s2;
    }

    /** Black-chrome colour scratch, written by {@link #blackChrome}. */
    static final float[] BCH = new float[3];

    /**
     * Black-chrome colour of vertex {@code i} into {@link #BCH}: a dim sky term
     * from the reflected view ray, a horizon line, a key highlight from the
     * vertex's FG light term and a grazing rim.
     */
    static void blackChrome(Out o, int i)
    {
        float px = BX[i], py = BY[i], pz = BZ[i];
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float dx = px * il, dy = py * il, dz = pz * il;
        float nx = BNX[i], ny = BNY[i], nz = BNZ[i];
        float dn = dx * nx + dy * ny + dz * nz;

        // The normal is flipped toward the viewer, so dn ≤ 0 and graze runs from 0 head-on to 1 at
        // grazing.
        if (dn > 0)
        {
            nx = -nx;
            ny = -ny;
            nz = -nz;
            dn = -dn;
        }

        float rx = dx - 2 * dn * nx;
        float ry = dy - 2 * dn * ny;
        float rz = dz - 2 * dn * nz;
        float h = rx * o.upX + ry * o.upY + rz * o.upZ;
        float sky = IronManCannon43.smooth((h + 0.03f) / 0.12f);
        float u = (h - 0.015f) / 0.03f;
        float line = 0.95f * (float) Math.exp(-u * u);
        float g = FG[i];
        float key = Math.min(1, 1.2f * g * g * g);
        float graze = 1 + dn;
        float rim = graze * graze * graze;

        BCH[0] = 0.30f * (0.32f + 0.34f * sky) + BC_HI[0] * (line + key) + BC_RIM[0] * rim;

        BCH[1] = 0.30f * (0.30f + 0.40f * sky) + BC_HI[1] * (line + key) + BC_RIM[1] * rim;

        BCH[2] = 0.30f * (0.29f + 0.49f * sky) + BC_HI[2] * (line + key) + BC_RIM[2] * rim;
    }

    static float unit(float v)
    {
        // NaN fails both tests and is returned unchanged.
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Environment reflection colour scratch, written by {@link #env}. */
    static final float[] ENV = new float[3];

    /** Environment reflection of vertex {@code i} into {@link #ENV}: sky/ground
     * split, horizon glare and a grazing Fresnel-like gain. */
    static void env(Out o, int i)
    {
        float px = BX[i], py = BY[i], pz = BZ[i];
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float dx = px * il, dy = py * il, dz = pz * il;
        float nx = BNX[i], ny = BNY[i], nz = BNZ[i];
        float dn = dx * nx + dy * ny + dz * nz;

        if (dn > 0)
        {
            nx = -nx;
            ny = -ny;
            nz = -nz;
            dn = -dn;
        }

        float rx = dx - 2 * dn * nx;
        float ry = dy - 2 * dn * ny;
        float rz = dz - 2 * dn * nz;
        float h = rx * o.upX + ry * o.upY + rz * o.upZ;
        float sky = IronManCannon43.smooth((h + 0.05f) / 0.25f);
        float u = (h - 0.02f) / 0.05f;
        float glare = 0.35f * (float) Math.exp(-u * u);
        float graze = 1 + dn;
        float f = 0.55f + 0.45f * graze * graze;

        ENV[0] = (0.32f + (0.66f - 0.32f) * sky + glare) * f;
        ENV[1] = (0.30f + (0.70f - 0.30f) * sky + glare) * f;
        ENV[2] = (0.29f + (0.78f - 0.29f) * sky + glare) * f;
    }

    /** Muzzle estimate from the eye position, look direction and body yaw. */
    static Vec3 muzzleFallback(AbstractClientPlayer p, int side, float partial)
    {
        Vec3 eye = p.m_20299_(partial);
        Vec3 look = p.m_20252_(partial);
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_) * 0.017453292f;
        // The fallback puts the muzzle 0.75 along the look, 0.22 to the side and 0.35 below the
        // eye.
        Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0, -Mth.m_14031_(yaw));

        return eye.m_82549_(look.m_82490_(0.75)).m_82549_(right.m_82490_(side == 0 ? 0.22 : -0.22)).m_82520_(0, -0.35, 0);
    }

    // ============================================================= the follow chain

    /** Largest fin lag (model pixels) and the yaw lag of the local player. */
    public static float lastLag;
    public static float lastYawLag;

    /**
     * Advances the fins' spring-damped lag behind the player's movement and body
     * yaw. The state resets on the first frame, on a backward step or on a gap
     * over 0.25 s.
     */
    static void follow(CannonVis43 v, AbstractClientPlayer p, float partial, double t)
    {
        Vec3 pos = p.m_20318_(partial);
        float yaw = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        double dt = (t - v.lagT) / 20.0;

        // -1e9 marks a state that has never run. A negative dt (time went backward) or a gap above
        // 0.25 s drops the lag, so the fins do not snap after a pause.
        if (v.lagT == -1e9 || dt < 0 || dt > 0.25)
        {
            for (int k = 0; k < 4; k++)
            {
                v.lagX[k] = 0;
                v.lagY[k] = 0;
                v.lagZ[k] = 0;
                v.velX[k] = 0;
                v.velY[k] = 0;
                v.velZ[k] = 0;
            }

            v.yawLag = 0;
            v.yawVel = 0;
            v.lagPX = pos.f_82479_;
            v.lagPY = pos.f_82480_;
            v.lagPZ = pos.f_82481_;
            v.lagYaw = yaw;
            v.lagT = t;

            return;
        }

        // A second draw at the same time leaves the springs untouched.
        if (dt == 0) return;

        // The fins are pushed back by 60% of the player's displacement each step, and the spring
        // then pulls them home.
        double dx = (pos.f_82479_ - v.lagPX) * FOLLOW_LAG;
        double dy = (pos.f_82480_ - v.lagPY) * FOLLOW_LAG;
        double dz = (pos.f_82481_ - v.lagPZ) * FOLLOW_LAG;
        // substeps of at most 1/120 s
        int steps = Math.max(1, (int) Math.ceil(dt * 120.0));
        double h = dt / steps;

        for (int k = 0; k < 4; k++)
        {
            v.lagX[k] -= dx;
            v.lagY[k] -= dy;
            v.lagZ[k] -= dz;

            double w = FOLLOW_W[k];
            double ww = w * w;
            double c = 2.0 * FOLLOW_ZETA * w;

            for (int i = 0; i < steps; i++)
            {
                // Velocity updates before position, and position uses the new velocity. With ω = 8
                // and ζ = 0.6 the damping term c is 9.6, so the fins overshoot slightly before
                // settling.
                v.velX[k] += (-ww * v.lagX[k] - c * v.velX[k]) * h;
                v.velY[k] += (-ww * v.lagY[k] - c * v.velY[k]) * h;
                v.velZ[k] += (-ww * v.lagZ[k] - c * v.velZ[k]) * h;
                v.lagX[k] += v.velX[k] * h;
                v.lagY[k] += v.velY[k] * h;
                v.lagZ[k] += v.velZ[k] * h;
            }

            double l = Math.sqrt(v.lagX[k] * v.lagX[k] + v.lagY[k] * v.lagY[k] + v.lagZ[k] * v.lagZ[k]);

            // Lag is capped at FOLLOW_MAX (0.8 blocks) after integration. A lag of 1.0 is scaled
            // by 0.8 while keeping its direction.
            if (l > FOLLOW_MAX)
            {
                double s = FOLLOW_MAX / l;

                v.lagX[k] *= s;
                v.lagY[k] *= s;
                v.lagZ[k] *= s;
            }
        }

        v.yawLag -= Mth.m_14177_(yaw - v.lagYaw);

        double yw = YAW_W * YAW_W;
        double yc = 2.0 * YAW_ZETA * YAW_W;

        for (int i = 0; i < steps; i++)
        {
            v.yawVel += (-yw * v.yawLag - yc * v.yawVel) * h;
            v.yawLag += v.yawVel * h;
        }

        // Yaw lag is clamped to ±35 degrees only after the substeps.
        v.yawLag = Mth.m_14008_(v.yawLag, -YAW_MAX, YAW_MAX);
        v.lagPX = pos.f_82479_;
        v.lagPY = pos.f_82480_;
        v.lagPZ = pos.f_82481_;
        v.lagYaw = yaw;
        v.lagT = t;
    }

    /** Applies fin k's lag, rotated into body space and in model pixels, to its affine. */
    static void followFin(CannonVis43 v, int k, float bodyYawDeg, float w, float[] a)
    {
        float b = bodyYawDeg * 0.017453292f;
        float c = Mth.m_14089_(b);
        float s = Mth.m_14031_(b);
        // The world-space lag is rotated by body yaw into body space, then multiplied by 16 to go
        // from blocks to model pixels. A lag of 0.05 blocks becomes 0.8 px.
        float ox = (float) (v.lagX[k] * c + v.lagZ[k] * s) * 16f;
        float oz = (float) (-v.lagX[k] * s + v.lagZ[k] * c) * 16f;
        float oy = (float) v.lagY[k] * 16f;

        CannonShapes43.follow(a, ox, oy, oz, (float) v.yawLag, w);
    }

    /** One frame's timeline state for the fins and hands. */
    static final class Tl
    {
        // Hands
        boolean hand;
        float handF, handS, handPower;
        // Fins: affine, front, silver, hover, fold, curl, suck, charge, drawn
        final float[][] aff = new float[4][12];
        final float[] finF = new float[4], finS = new float[4], hover = new float[4];
        final float[] fold = new float[4], curl = new float[4], suck = new float[4];
        final float[] charge = new float[4];
        final boolean[] drawn = new boolean[4];
        final float[] flowF = new float[2]; // flow sheet fronts (-1 = not drawn)
        float power, energy, surge;
    }

    /** Fills {@code o} with the fin and hand state at time {@code t}. */
    static void timeline(CannonVis43 v, double t, Tl o)
    {
        int mode = v.mode(t);
        float s = v.seconds(t);
        float clock = (float) (t / 20.0 % 3600.0);

        for (int k = 0; k < 4; k++)
        {
            CannonShapes43.finRest(k, clock, o.aff[k], FIN_ST);
            o.finF[k] = -1;
            o.finS[k] = 0;
            o.hover[k] = 1;
            o.fold[k] = 0;
            o.curl[k] = 0;
            o.suck[k] = 0;
            o.charge[k] = -1;
            o.drawn[k] = true;
        }

        float[] flowF = o.flowF;

        flowF[1] = flowF[0] = -1;

        o.surge = 0;
        o.hand = true;
        // A front of -1 finishes every cell, so hands show fully built unless they are forming or
        // melting.
        o.handF = -1;
        o.handS = 0;

        if (v.claw)
        {
            // Claw mode: hands only; the per-side state is refreshed by clawSide().
            float dm = Math.max(clawR.dMax, ClawPbr43.reach()) + 0.3f;

            if (mode == 1) o.handF = IronManCannon43.smooth(0, 0.72f, s) * dm;
            else if (mode == 3)
            {
                float u = s / v.meltS();

                o.handF = (1 - IronManCannon43.smooth(0.12f, 0.95f, u)) * dm;
                o.handS = IronManCannon43.smooth(0, 0.30f, u);
            }

            o.power = v.power(t);
            o.energy = v.energy(t);
            o.handPower = o.power;

            return;
        }

        // The gauntlets follow the arm raise; lowS runs over the 0.6 s lowering.
        float w = v.arms(t);
        // lowS reaches 1 after 0.6 s of lowering.
        float lowS = v.fire == 0 && v.downAt != -1e9 ? CannonVis43.sec(t, v.downAt) / 0.6f : 0;

        o.hand = w > 0.001f;

        // The hand front only moves while the arms are raising or lowering. It stays at -1 once
        // they are fully raised and firing.
        if (o.hand && !(v.fire != 0 && w >= 0.999f))
        {
            o.handF = IronManCannon43.smooth(0.08f, 0.92f, w) * (gauntR.dMax + 0.3f);
            o.handS = IronManCannon43.smooth(0, 0.2f, lowS);
        }

        // Modes other than 0, 1 and 3 keep the rest pose, with every fin drawn and no charge.
        if (mode == 0)
        {
            for (int k = 0; k < 4; k++)
            {
                o.drawn[k] = false;
            }
        }
        else if (mode == 1)
        {
            for (int k = 0; k < 4; k++)
            {
                CannonShapes43.finForm(k, s, clock, o.aff[k], FIN_ST);
                fin(o, k);
                o.charge[k] = CannonShapes43.finCharge(k, s);
            }

            o.flowF[0] = CannonShapes43.flowFront(0, s);
            o.flowF[1] = CannonShapes43.flowFront(1, s);
            o.surge = v.chargeFlash(t);
        }
        else if (mode == 3)
        {
            float u = s / v.meltS();

            for (int k = 0; k < 4; k++)
            {
                CannonShapes43.finMelt(k, u, clock, o.aff[k], FIN_ST);
                fin(o, k);
            }
        }

        o.power = v.power(t);
        o.energy = v.energy(t);
        // Hand lights come up with the raised arms and fade while lowering.
        float lit = IronManCannon43.smooth(0.75f, 1, w) * (1 - IronManCannon43.smooth(0, 0.15f, lowS));

        o.handPower = o.power * lit;
        o.energy *= lit;
    }

    /** Claw mode: fills {@code o} with one side's hand state; false when that side is idle. */
    static boolean clawSide(CannonVis43 v, double t, int side, Tl o)
    {
        int mode = v.sideMode(t, side);

        if (mode == 0) return false;

        float s = v.sideSeconds(t, side);
        float dm = Math.max(clawR.dMax, ClawPbr43.reach()) + 0.3f;

        o.handF = -1;
        o.handS = 0;

        // Only the hand fields, power and energy are written here, so the fin fields keep their
        // last values.
        if (mode == 1) o.handF = IronManCannon43.smooth(0, 0.72f, s) * dm;
        else if (mode == 3)
        {
            float u = s / v.sideMeltS(t, side);

            o.handF = (1 - IronManCannon43.smooth(0.12f, 0.95f, u)) * dm;
            o.handS = IronManCannon43.smooth(0, 0.3f, u);
        }

        o.power = v.sidePower(t, side);
        o.energy = v.sideEnergy(t, side);
        o.hand = true;
        o.handPower = o.power;

        return true;
    }

    /** Copies {@link #FIN_ST} into fin k's slots. */
    static void fin(Tl o, int k)
    {
        // A fin draws only when the drawn slot is at least 1. Its front is always -1, so fins draw
        // fully finished.
        o.drawn[k] = FIN_ST[0] >= 1;
        o.finF[k] = -1;
        o.finS[k] = FIN_ST[1];
        o.hover[k] = FIN_ST[2];
        o.fold[k] = FIN_ST[3];
        o.curl[k] = FIN_ST[4];
        o.suck[k] = FIN_ST[5];
    }

    // Fin state scratch written by finRest/finForm/finMelt:
    // {drawn, silver, hover, fold, curl, suck}.
    static final float[] FIN_ST = new float[6];
    static final Tl TL = new Tl();
}
