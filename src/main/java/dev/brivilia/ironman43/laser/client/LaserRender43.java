package dev.brivilia.ironman43.laser.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.laser.IronManLaser43;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the laser gauntlet over the player's arms: paint, nano film, additive shine,
 * lens glow and glints, driven by the {@link LaserVis43} lifecycle. Also records
 * where each lens sits so the effects can start from it.
 */
public final class LaserRender43 {
    private LaserRender43() {}

    static final Logger LOGGER = LoggerFactory.getLogger("brivilia");

    static ResourceLocation fx(String n) {
        return new ResourceLocation("brivilia", "textures/fx/ironman43l/" + n + ".png");
    }

    static final ResourceLocation WHITE = fx("white");

    /** The nano film textures; the last one is drawn translucent. */
    static final ResourceLocation[] NANO_FILM = {fx("nano"), fx("nano1"), fx("nano2"), fx("nano3")};
    /** The glint star texture. */
    static final ResourceLocation GLINT_T = fx("nano_glint");

    /** Texture units per mesh unit in the planar unwrap: one repeat every four units. */
    static final float UV_PX = 1f / 4f;

    static final float SILVER_MIX = 0.4f;

    /** Glint half-size, in model pixels. */
    static final float GLINT_HS = 0.6f;
    /** Glint colour at full blink. */
    static final float[] GLINT = {0.353f, 0.82f, 1f};

    // -- geometry --------------------------------------------------------------

    /** The right and left meshes and their film unwraps. */
    static LaserShapes43.Mesh meshR, meshL;
    static Film filmR, filmL;

    static boolean built, failed;
    public static String buildError = "";
    /** Cells in both meshes. */
    public static int meshCells;

    public static long frames, fpFrames, formingFrames, meltingFrames, lensRecords, fpLensRecords, failures;
    public static int lastPaint, lastMetal, lastWet, lastGlow;
    /** The last melt front and lens weight. */
    public static float lastFront, lastLensGlow;
    /** The local player's right lens in world space, formatted. */
    public static String lastWorldLens = "";
    /** Running totals: cells drawn by the metal pass, by the melting passes, and glints. */
    public static long filmCells, streakCells, glints;

    static boolean ensure() {
        if (built) return true;
        // A failure latches: later calls return false at once instead of rebuilding and logging
        // every frame.
        if (failed) return false;
        try {
            if (meshR == null) meshR = LaserShapes43.laser(false);
            if (meshL == null) meshL = LaserShapes43.laser(true);
            if (filmR == null) filmR = film(meshR);
            if (filmL == null) filmL = film(meshL);
            // built is set only once all four pieces exist; the null checks let pieces made by
            // prewarm be reused.
            meshCells = meshR.nc + meshL.nc;
            built = true;
            LOGGER.info("Superman Rise Iron Man laser: meshes built ({} cells)", meshCells);
        } catch (Throwable t) {
            failed = true;
            buildError = t.toString();
            LOGGER.error("Superman Rise: the laser's meshes failed to build", t);
        }
        return built;
    }

    /**
     * Builds the meshes and films one step per call, so the work is spread across
     * frames. Returns true once everything is built or the build has failed.
     */
    public static boolean prewarm() {
        if (built || failed) return true;
        try {
            // Each branch does one build and returns false, so four calls finish the job: three
            // here and the left film inside ensure(). A step that throws is retried by ensure(),
            // which then latches the failure.
            if (meshR == null) { meshR = LaserShapes43.laser(false); return false; }
            if (meshL == null) { meshL = LaserShapes43.laser(true);  return false; }
            if (filmR == null) { filmR = film(meshR); return false; }
        } catch (Throwable t) {
            return true; // ensure() owns the failure report
        }
        return ensure();
    }

    // -- the unwrap ------------------------------------------------------------

    /** Per-corner planar UVs and stripe samples, and per-cell area. */
    static final class Film {
        float[] u, v, sk;
        /** Area per cell; sizes the glint density. */
        float[] area;
    }

    /** The dominant axis of the summed cell normal picks the projection plane. */
    static Film film(LaserShapes43.Mesh m) {
        Film f = new Film();
        f.u = new float[m.nc * 4];
        f.v = new float[m.nc * 4];
        f.sk = new float[m.nc * 4];
        f.area = new float[m.nc];
        for (int c = 0; c < m.nc; c++) {
            float nx = 0f, ny = 0f, nz = 0f;
            for (int k = 0; k < 4; k++) {
                int i = m.q[c * 4 + k];
                nx += m.nx[i]; ny += m.ny[i]; nz += m.nz[i];
            }
            float ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
            for (int k = 0; k < 4; k++) {
                int i = m.q[c * 4 + k];
                float a, b; // a runs across the arm, b along it
                // Ties prefer Y, then Z. Example: a summed normal of (0.2, 0.9, 0.1) projects onto
                // x and z.
                if (ay >= ax && ay >= az) {
                    a = m.x[i]; b = m.z[i];
                } else if (az >= ax) {
                    a = m.x[i]; b = m.y[i];
                } else {
                    a = m.z[i]; b = m.y[i];
                }
                // Example: a = 8 gives u = 2, two texture repeats.
                f.u[c * 4 + k] = a * UV_PX;
                f.v[c * 4 + k] = b * UV_PX;
                // The stripe sample depends only on a, so stripes run along b.
                f.sk[c * 4 + k] = Mth.m_14036_(0.5f
                    + 0.34f * Mth.m_14031_(a * 2.17f)
                    + 0.16f * Mth.m_14031_(a * 0.83f + 1.3f), 0f, 1f);
            }
            // Quad area as the sum of its two triangles.
            int i0 = m.q[c * 4], i1 = m.q[c * 4 + 1], i2 = m.q[c * 4 + 2], i3 = m.q[c * 4 + 3];
            // cross gives the parallelogram area, twice the triangle's, hence the 0.5. Example: a
            // unit square gives 0.5 · (1 + 1) = 1.
            f.area[c] = 0.5f * (cross(m, i0, i1, i2) + cross(m, i0, i2, i3));
        }
        return f;
    }

    static float cross(LaserShapes43.Mesh m, int a, int b, int c) {
        float ux = m.x[b] - m.x[a], uy = m.y[b] - m.y[a], uz = m.z[b] - m.z[a];
        float vx = m.x[c] - m.x[a], vy = m.y[c] - m.y[a], vz = m.z[c] - m.z[a];
        float x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
        // Length of the edge cross product, which is the area of the parallelogram on a→b and a→c.
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    // -- the skeleton ----------------------------------------------------------

    /** Affine map from mesh space to draw space, with its normal matrix. */
    static final class Xf {
        /** Row-major 3×4: {@code p' = m·p + t}. */
        final float[] m = new float[12];
        /** Row-major 3×3: {@code n' = A·n}, normalised in {@link #dir}. */
        final float[] n = new float[9];

        /** Composes the pose with a local affine given in model pixels, scaling it by 1/16. */
        void set(Matrix4f p, Matrix3f q, float[] l) {
            // JOML names elements mCR (column, row); reading them in this order gives the pose's
            // upper 3×4 row by row, with each row's translation in its last slot.
            float[] pr = {p.m00(), p.m10(), p.m20(), p.m30(), p.m01(), p.m11(), p.m21(), p.m31(),
                p.m02(), p.m12(), p.m22(), p.m32()};
            float s = 1f / 16f;
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 4; c++) {
                    // Local rows are l[0..3], l[4..7] and l[8..11]. Column 3 is the local
                    // translation, given in model pixels like the linear part, so the whole
                    // product is scaled by 1/16 and only the pose's own translation is added
                    // unscaled.
                    float v = pr[r * 4] * l[c] + pr[r * 4 + 1] * l[4 + c] + pr[r * 4 + 2] * l[8 + c];
                    m[r * 4 + c] = c < 3 ? v * s : v * s + pr[r * 4 + 3];
                }
            }
            // The normal part takes the local linear part without the 1/16, since dir normalises
            // its result anyway.
            float[] qr = {q.m00(), q.m10(), q.m20(), q.m01(), q.m11(), q.m21(), q.m02(), q.m12(), q.m22()};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    n[r * 3 + c] = qr[r * 3] * l[c] + qr[r * 3 + 1] * l[4 + c] + qr[r * 3 + 2] * l[8 + c];
                }
            }
        }

        void point(float x, float y, float z, float[] o) {
            o[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
            o[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
            o[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }

        /** Transforms a direction by the normal matrix and normalises it. */
        void dir(float x, float y, float z, float[] o) {
            float a = n[0] * x + n[1] * y + n[2] * z;
            float b = n[3] * x + n[4] * y + n[5] * z;
            float c = n[6] * x + n[7] * y + n[8] * z;
            // The 1e-12 keeps a zero vector from dividing by zero; it comes out as zeros rather
            // than NaN.
            float l = (float) (1 / Math.sqrt(a * a + b * b + c * c + 1e-12));
            o[0] = a * l; o[1] = b * l; o[2] = c * l;
        }
    }

    /** Identity, row-major 3×4. */
    static final float[] IDENT = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

    /**
     * Same as translating by (0, d, 0) before the affine: the Y column times d is added to the
     * translation. Example: the identity with d = -2 ends with translation (0, -2, 0).
     */
    static void shiftY(float[] a, float d) { a[3] += a[1] * d; a[7] += a[5] * d; a[11] += a[9] * d; }

    /**
     * The player-animation bend of one arm as a row-major 3×4 affine: a rotation by
     * {@code angle} about a horizontal axis at angle {@code axis}, pivoted at
     * {@code (pivX, pivY, 0)}.
     */
    static float[] bendAffine(float axis, float angle, float pivX, float pivY) {
        // Returns a copy rather than IDENT itself, because drawPlayer hands the result to shiftY,
        // which writes into it. Returning the shared array would shift every later identity
        // transform.
        if (Math.abs(angle) < 1e-5f) return IDENT.clone();
        float kx = Mth.m_14089_(axis), kz = Mth.m_14031_(axis);
        float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle), t = 1f - c;
        // Rodrigues rotation about the axis (kx, 0, kz), which lies in the horizontal XZ plane,
        // written out row by row.
        float[] r = {c + kx * kx * t, -kz * s, kx * kz * t, kz * s, c, -kx * s, kz * kx * t, kx * s, c + kz * kz * t};
        float[] out = new float[12];
        for (int i = 0; i < 3; i++) {
            out[i * 4] = r[i * 3];
            out[i * 4 + 1] = r[i * 3 + 1];
            out[i * 4 + 2] = r[i * 3 + 2];
            // The translation p - R·p keeps the pivot p = (pivX, pivY, 0) fixed. The z column
            // drops out because the pivot's z is zero.
            out[i * 4 + 3] = (i == 0 ? pivX : i == 1 ? pivY : 0f) - (r[i * 3] * pivX + r[i * 3 + 1] * pivY);
        }
        return out;
    }

    /** The bend of a named part as {axis, angle}; no bend when none is available. */
    static float[] bend(AnimationApplier anim, String part) {
        if (anim == null) return new float[]{0f, 0f};
        try {
            Pair<Float, Float> b = anim.getBend(part);
            if (b != null && b.getLeft() != null && b.getRight() != null) {
                return new float[]{b.getLeft(), b.getRight()};
            }
        } catch (Throwable e) {
            // no bend
        }
        return new float[]{0f, 0f};
    }

    static void bodyBend(PoseStack pose, AnimationApplier anim) {
        if (anim == null) return;
        try {
            IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
        } catch (Throwable e) {
            // leave the pose unbent
        }
    }

    /** The lifecycle weights for one frame. */
    static final class Tl {
        float front, silver, charge, lens, rise, extend;
        boolean forming, melting;
    }

    static final Tl TL = new Tl();

    /**
     * Fills {@code o} with the lifecycle weights at time {@code t}.
     *
     * @return whether the arm is worth drawing at all.
     */
    static boolean timeline(LaserVis43 v, double t, Tl o) {
        float grown = v.grown(t), melt = v.melt(t), beam = v.beam(t);
        // On a false return o is left holding the previous call's values; both callers return at
        // once.
        if (grown <= 0f || melt >= 1f) return false;
        // Example: grown 0.2 over RISE_TO 0.4 passes 0.5 to smooth; from grown 0.4 the arm is
        // fully up.
        float rise = IronManLaser43.smooth(grown / RISE_TO);
        // The paint front sweeps from behind the mesh start to past its far end.
        float paint = Mth.m_14036_((grown - PAINT_FROM) / (PAINT_TO - PAINT_FROM), 0f, 1f);
        // The front runs from -0.6 to dMax + 0.6. The 0.6 margins match the 0.6 blend width in
        // draw. Example: grown 0.45 gives paint 0.5 and a front at exactly dMax / 2. Both arms use
        // meshR's dMax.
        float front = -0.6f + paint * (meshR.dMax + 1.2f);
        float extend = IronManLaser43.smooth((grown - EXT_FROM) / (EXT_TO - EXT_FROM));
        float silver = 0f;
        float charge = Mth.m_14036_((grown - CHARGE_FROM) / (CHARGE_TO - CHARGE_FROM), 0f, 1f);
        float lens = Math.max(IronManLaser43.smooth(charge), beam);
        // Melting: silver pushes every cell's weight toward metal by melt 0.3. The lens and charge
        // fade out by 0.25, group 1 retracts over 0.1 to 0.45, and the arm sinks over 0.35 to
        // 0.95.
        if (melt > 0f) {
            silver = IronManLaser43.smooth(melt / 0.3f);
            float out = 1f - IronManLaser43.smooth(melt / 0.25f);
            lens *= out;
            charge *= out;
            extend *= 1f - IronManLaser43.smooth((melt - 0.1f) / 0.35f);
            rise *= 1f - IronManLaser43.smooth((melt - 0.35f) / 0.6f);
        }
        o.front = front;
        o.silver = silver;
        o.charge = charge;
        o.lens = lens;
        o.rise = rise;
        o.extend = extend;
        o.forming = melt <= 0f && grown < 1f;
        o.melting = melt > 0f;
        // Below 0.002 the arm is almost fully sunk and is not drawn.
        return rise > 0.002f;
    }

    // -- the lens record -------------------------------------------------------

    /** Where each lens was last drawn, per player. */
    static final class Rec {
        final Vec3[] world = new Vec3[2];
        final Vec3[] axis = new Vec3[2];
        /**
         * MIN_VALUE marks a hand that has never been recorded.
         */
        final int[] frame = {Integer.MIN_VALUE, Integer.MIN_VALUE};

        /** The first-person lens in view space: position then axis, per hand. */
        final float[][] fp = new float[2][6];
        final long[] fpAt = new long[2];
        /** Tangent of the half vertical FOV the first-person record was drawn with. */
        float fpTan = 0.7f;
    }

    static final Map<Integer, Rec> RECS = new HashMap<>();

    /** How long a first-person lens record stays usable. */
    static final long FRESH_NS = 150_000_000L;

    /**
     * An entry is created on an entity id's first lens record.
     */
    static Rec rec(int id) { return RECS.computeIfAbsent(id, k -> new Rec()); }

    /** The lens position and unit axis of hand {@code h} in world space; false if none is recorded. */
    static boolean lens(Player p, int h, Vec3[] out) {
        Rec r = RECS.get(p.m_19879_());
        if (r == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        // The local player seen from their own first-person camera uses the view-space record.
        if (p == mc.f_91074_ && mc.m_91288_() == p && mc.f_91066_.m_92176_().m_90612_()) {
            // The view-space record is trusted for 150 ms only; older ones count as missing rather
            // than being placed with a stale camera.
            if (System.nanoTime() - r.fpAt[h] > FRESH_NS) return false;
            // Rescale to the current FOV, then carry it out to world space.
            float k = LaserFx43.worldTan() / Math.max(0.001f, r.fpTan);
            float[] q = r.fp[h];
            out[0] = toWorld(q[0] * k, q[1] * k, q[2]);
            // The axis gets the same x/y scale; dirToWorld renormalises it.
            out[1] = dirToWorld(q[3] * k, q[4] * k, q[5]);
            return true;
        }
        // Otherwise the world record, from this frame or the last.
        if (r.world[h] == null || r.frame[h] < LaserFx43.frame - 1) return false;
        out[0] = r.world[h];
        out[1] = r.axis[h];
        return true;
    }

    /** Camera-relative draw space back to the world: undo the camera rotation, add its position. */
    static Vec3 toWorld(double x, double y, double z) {
        Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
        double[] w = unrotate(x, y, z, cam);
        Vec3 c = cam.m_90583_();
        return new Vec3(c.f_82479_ + w[0], c.f_82480_ + w[1], c.f_82481_ + w[2]);
    }

    static Vec3 dirToWorld(double x, double y, double z) {
        double[] w = unrotate(x, y, z, Minecraft.m_91087_().f_91063_.m_109153_());
        Vec3 d = new Vec3(w[0], w[1], w[2]);
        // A near-zero direction falls back to +Z instead of normalising to NaN.
        return d.m_82556_() < 1e-12 ? new Vec3(0, 0, 1) : d.m_82541_();
    }

    static double[] unrotate(double x, double y, double z, Camera cam) {
        double xr = Math.toRadians(cam.m_90589_());
        double yr = Math.toRadians(cam.m_90590_() + 180.0F);
        // Undo pitch (X), then yaw (Y).
        double c = Math.cos(-xr), s = Math.sin(-xr);
        double y1 = y * c - z * s, z1 = y * s + z * c;
        double cy = Math.cos(-yr), sy = Math.sin(-yr);
        return new double[]{x * cy + z1 * sy, y1, -x * sy + z1 * cy};
    }

    // -- the per-frame output ------------------------------------------------------

    static final class Out {
        MultiBufferSource src;
        int light, lightChrome, overlay;
        /** Light level scaled by daylight, clamped to [0.15, 1]; dims the additive shine. */
        float night = 1f;
        /** World up in view space. */
        float upX, upY = 1f, upZ;
        /** First person: the paint is shaded per vertex here. */
        boolean fp;
    }

    static final Out OUT = new Out();
    static final Xf XF = new Xf();
    static final float[] TMP = new float[3];

    static void setup(Out o, MultiBufferSource buffers, int light, int overlay, boolean fp, float partial) {
        o.src = buffers; o.light = light; o.overlay = overlay; o.fp = fp;
        // The chrome gets at least block light 12.
        int sky = LightTexture.m_109894_(light);
        int block = LightTexture.m_109883_(light);
        // Example: block 3 and sky 15 are packed as block 12 and sky 15; block 14 is kept as is.
        o.lightChrome = LightTexture.m_109885_(Math.max(block, 12), sky);
        Minecraft mc = Minecraft.m_91087_();
        float dark = mc.f_91073_ == null ? 1f : mc.f_91073_.m_104805_(partial);
        // Example: no block light, full sky and daylight 0.2 give 0.2; block 0 and sky 0 give the
        // 0.15 floor.
        o.night = Mth.m_14036_(Math.max(block / 15f, sky / 15f * dark), 0.15f, 1f);
        float xr = mc.f_91063_.m_109153_().m_90589_() * (float) (Math.PI / 180.0);
        // Only the camera pitch enters, since turning about the vertical axis does not move world
        // up in view space.
        o.upX = 0f; o.upY = Mth.m_14089_(xr); o.upZ = Mth.m_14031_(xr);
    }

    // -- the third-person path -------------------------------------------------

    /**
     * Draws the gauntlets on a player model's arms.
     *
     * @param pose    the model's pose; left as it was
     * @param model   the player's posed model
     * @param world   whether to record the lens positions for this player
     */
    public static void drawPlayer(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                                  float partial, boolean world) {
        LaserVis43 v = LaserVis43.get(player.m_19879_());
        if (v == null || !ensure()) return;
        double t = LaserVis43.time(partial);
        Tl tl = TL;
        if (!timeline(v, t, tl)) return;
        // blink reads clock, so it must be set before draw runs.
        clock = t;
        AnimationApplier anim = Mk85Render43.animation(player);
        Out o = OUT;
        setup(o, buffers, light, overlay, false, partial);
        // Without world no record is written, and lens() keeps whatever older record exists.
        Rec rec = world ? rec(player.m_19879_()) : null;
        int[] n = null;
        for (int side = 0; side < 2; side++) {
            if (!v.hand(side)) continue;
            // The matrices are copied before the pose is restored at the end of this block, so the
            // caller's pose comes back unchanged.
            pose.m_85836_();
            bodyBend(pose, anim);
            (side == 0 ? model.f_102811_ : model.f_102812_).m_104299_(pose);
            Matrix4f armM = new Matrix4f(pose.m_85850_().m_252922_());
            Matrix3f armN = new Matrix3f(pose.m_85850_().m_252943_());
            pose.m_85849_();
            float[] ab = bend(anim, side == 0 ? "rightArm" : "leftArm");
            // Pivot x is -1 for the right arm and +1 for the left.
            float[] local = bendAffine(ab[0], ab[1], side == 0 ? -1f : 1f, Mk85Render43.armY(4f, false));
            shiftY(local, Mk85Render43.armY(6f, true) - 6f);
            XF.set(armM, armN, local);
            int[] c = draw(o, side == 0 ? meshR : meshL, XF, tl);
            // Stats take the first arm drawn: the right one when it is out.
            if (n == null) n = c;
            if (rec != null) {
                float[] l = LaserShapes43.LENS;
                XF.point(side == 0 ? l[0] : -l[0], l[1], l[2], TMP);
                rec.world[side] = toWorld(TMP[0], TMP[1], TMP[2]);
                XF.dir(0, 1, 0, TMP);
                rec.axis[side] = dirToWorld(TMP[0], TMP[1], TMP[2]);
                rec.frame[side] = LaserFx43.frame;
                lensRecords++;
            }
        }
        frames++;
        if (tl.forming) formingFrames++;
        else if (tl.melting) meltingFrames++;
        // Stats follow the local player only; lastWorldLens shows the right lens only.
        if (player == Minecraft.m_91087_().f_91074_ && n != null) {
            hooks(n, tl);
            if (rec != null && rec.world[0] != null) {
                Vec3 w = rec.world[0];
                lastWorldLens = String.format("%.2f %.2f %.2f", w.f_82479_, w.f_82480_, w.f_82481_);
            }
        }
    }

    // -- the first-person path -------------------------------------------------

    /**
     * Draws one first-person gauntlet with the given pose and records its lens in
     * view space. Returns false when nothing was drawn.
     */
    static boolean drawFirstPerson(PoseStack pose, MultiBufferSource buffers, boolean right,
                                   int light, Player p, LaserVis43 v, double t, float partial) {
        if (!ensure()) return false;
        Tl tl = TL;
        if (!timeline(v, t, tl)) return false;
        clock = t;
        Out o = OUT;
        setup(o, buffers, light, OverlayTexture.f_118083_, true, partial);
        // The pose already places the arm, so the local affine is the identity; set only reads it.
        XF.set(pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), IDENT);
        int[] n = draw(o, right ? meshR : meshL, XF, tl);
        o.fp = false;

        // Record the lens in this eye's view space.
        Rec r = rec(p.m_19879_());
        int h = right ? 0 : 1;
        float[] l = LaserShapes43.LENS;
        XF.point(right ? l[0] : -l[0], l[1], l[2], TMP);
        float[] q = r.fp[h];
        q[0] = TMP[0]; q[1] = TMP[1]; q[2] = TMP[2];
        XF.dir(0, 1, 0, TMP);
        q[3] = TMP[0]; q[4] = TMP[1]; q[5] = TMP[2];
        // Stamps the record for the 150 ms window checked in lens().
        r.fpAt[h] = System.nanoTime();
        // The FOV this draw used, read off the current projection.
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        // For a standard perspective matrix m11 is 1 / tan(half vertical FOV). The fallback tan
        // 35° is about 0.70, matching the Rec default.
        r.fpTan = proj.m11() > 1e-3f ? 1f / proj.m11() : (float) Math.tan(Math.toRadians(35));
        fpLensRecords++;
        fpFrames++;
        // The right hand feeds the stats, or the left when the right is not out.
        if (right || !v.hand(0)) hooks(n, tl);
        return true;
    }

    /** Copies a drawn arm's cell counts ({paint, metal, wet, glow}) and the lifecycle into the stats. */
    static void hooks(int[] n, Tl tl) {
        lastPaint = n[0];
        lastMetal = n[1];
        lastWet = n[2];
        lastGlow = n[3];
        lastFront = tl.front;
        lastLensGlow = tl.lens;
    }

    /** Per-frame transformed vertices and normals, and the per-vertex light terms. Grown as needed. */
    static float[] BX = new float[0], BY = new float[0], BZ = new float[0],
        BNX = new float[0], BNY = new float[0], BNZ = new float[0], FD = new float[0], FG = new float[0];
    /** [dirLight, glintK] for the vertex just written. */
    static final float[] FL = new float[2];

    /** A cell's state: metal throughout, or still melting with weight {@code WA}. */
    static final byte SKIP = 0, METAL = 1, FINAL = 2;
    static byte[] ST = new byte[0];
    static float[] WA = new float[0];

    static double clock;

    static void ensureBuf(int nv, int nc) {
        if (BX.length < nv) {
            // Grows to at least double, so a slightly larger mesh does not reallocate on every
            // draw. Old contents are dropped, since draw rewrites every entry it reads.
            int k = Math.max(nv, BX.length * 2);
            BX = new float[k]; BY = new float[k]; BZ = new float[k];
            BNX = new float[k]; BNY = new float[k]; BNZ = new float[k];
            FD = new float[k]; FG = new float[k];
        }
        if (ST.length < nc) { ST = new byte[nc * 2]; WA = new float[nc * 2]; }
    }

    /**
     * Draws one arm: paint, the nano film passes, additive shine, lens glow and glints.
     *
     * @return the cell counts {paint, metal, wet, glow}.
     */
    static int[] draw(Out o, LaserShapes43.Mesh m, Xf xf, Tl tl) {
        // The scratch arrays are static and shared by both arms, so one draw must finish before
        // the next starts.
        ensureBuf(m.nv, m.nc);
        // A new stamp per draw invalidates the per-vertex environment cache.
        if (++envStamp == 0) {
            envStamp = 1;
            Arrays.fill(ENV_STAMP, 0);
        }
        // Growing replaces both arrays. The new stamps are all 0, which the current stamp never
        // is, so every vertex is recomputed.
        if (ENV_STAMP.length < m.nv) {
            ENV_STAMP = new int[Math.max(m.nv, ENV_STAMP.length * 2)];
            ENV_V = new float[ENV_STAMP.length * 3];
        }

        float front = tl.front;
        // Sunk while rising; group 1 pulled back until extended.
        float sunk = 0.65f * (1f - tl.rise);
        float back = 0.42f * (1f - tl.extend);

        for (int i = 0; i < m.nv; i++) {
            float px = m.x[i], py = m.y[i], pz = m.z[i] + sunk;
            if (m.g[i] == 1) py -= back;
            xf.point(px, py, pz, TMP);
            BX[i] = TMP[0]; BY[i] = TMP[1]; BZ[i] = TMP[2];
            xf.dir(m.nx[i], m.ny[i], m.nz[i], TMP);
            BNX[i] = TMP[0]; BNY[i] = TMP[1]; BNZ[i] = TMP[2];
            LaserShapes43.fpLight(BX[i], BY[i], BZ[i], BNX[i], BNY[i], BNZ[i], FL);
            FD[i] = FL[0]; FG[i] = FL[1];
        }

        for (int c = 0; c < m.nc; c++) {
            float dmax = 0f;
            for (int k = 0; k < 4; k++) dmax = Math.max(dmax, m.d[m.q[c * 4 + k]]);
            // The weight comes from the cell's furthest corner. A cell with dmax = front + 0.3
            // gives an argument of 1, and one with dmax = front gives 0.5. silver overrides it
            // during the melt.
            float a = Math.max(tl.silver, IronManLaser43.smooth((dmax - front) / 0.6f + 0.5f));
            // METAL from 0.99 up; every other cell is FINAL with its weight. SKIP is never
            // assigned here.
            ST[c] = a >= 0.99f ? METAL : FINAL;
            WA[c] = a;
        }

        int paint = 0, metal = 0, wet = 0, glow = 0;

        // Paint: cells not yet fully metal.
        VertexConsumer vc = null;
        for (int c = 0; c < m.nc; c++) {
            if (ST[c] != FINAL || WA[c] >= 0.99f) continue;
            // The buffer is fetched only when a cell needs it, so a pass with no cells opens none.
            if (vc == null) vc = o.src.m_6299_(RenderType.m_110458_(WHITE));
            float[] col = PAINT[m.part[c]];
            for (int k = 0; k < 4; k++) {
                int i = m.q[c * 4 + k];
                // First person shades the paint here and passes world up as the normal.
                if (o.fp) {
                    float sh = FD[i];
                    vc.m_5954_(BX[i], BY[i], BZ[i], unit(col[0] * sh), unit(col[1] * sh), unit(col[2] * sh),
                        1f, 0.5f, 0.5f, o.overlay, o.light, o.upX, o.upY, o.upZ);
                } else {
                    vc.m_5954_(BX[i], BY[i], BZ[i], col[0], col[1], col[2], 1f, 0.5f, 0.5f, o.overlay, o.light, BNX[i], BNY[i], BNZ[i]);
                }
            }
            paint++;
        }

        // Nano film: metal cells in pass 1, melting cells in passes 2..5 by weight.
        Film fm = m == meshL ? filmL : filmR;
        for (int pass = 1; pass <= 5; pass++) {
            vc = null;
            for (int c = 0; c < m.nc; c++) {
                if (filmPass(ST[c], WA[c]) != pass) continue;
                if (vc == null) vc = o.src.m_6299_(pass == 5
                    ? RenderType.m_110473_(NANO_FILM[3])
                    : RenderType.m_110458_(NANO_FILM[pass - 1]));
                // Example: weight 0.1 draws at alpha 0.4. Weight 0.25 reaches full alpha just as
                // pass 4 takes over.
                float alpha = pass == 5 ? Mth.m_14036_(WA[c] / 0.25f, 0f, 1f) : 1f;
                for (int k = 0; k < 4; k++) {
                    int i = m.q[c * 4 + k];
                    nano(o, i, fm.sk[c * 4 + k]);
                    // Normal tilted toward world up.
                    float lx = BNX[i] + o.upX * 1.2f, ly = BNY[i] + o.upY * 1.2f, lz = BNZ[i] + o.upZ * 1.2f;
                    float il = (float) (1.0 / Math.sqrt(lx * lx + ly * ly + lz * lz + 1e-12));
                    // lightChrome keeps the film lit at block light 12 or more.
                    vc.m_5954_(BX[i], BY[i], BZ[i], NC[0], NC[1], NC[2], alpha,
                        fm.u[c * 4 + k], fm.v[c * 4 + k], o.overlay, o.lightChrome,
                        lx * il, ly * il, lz * il);
                }
                if (pass == 1) metal++; else wet++;
            }
        }

        // Additive shine over the paint, fading out as the cell turns to metal.
        vc = null;
        for (int c = 0; c < m.nc; c++) {
            if (ST[c] != FINAL || WA[c] >= 0.5f) continue;
            int p = m.part[c];
            // Example: weight 0.25 with night 1 gives 0.5. Weight 0.5 gives 0, hence the cutoff
            // above.
            float k0 = (1f - 2f * WA[c]) * o.night;
            if (k0 < 0.01f) continue;
            if (vc == null) vc = o.src.m_6299_(LaserFx43.Types.add(WHITE));
            float[] col = PAINT[p], tint = TINT[p];
            for (int k = 0; k < 4; k++) {
                int i = m.q[c * 4 + k];
                envAt(o, i);
                float s = SHINE[p] * k0, g = FG[i] * k0;
                vc.m_5954_(BX[i], BY[i], BZ[i], unit(ENV[0] * s * tint[0] + g * col[0]),
                    unit(ENV[1] * s * tint[1] + g * col[1]), unit(ENV[2] * s * tint[2] + g * col[2]),
                    1f, 0.5f, 0.5f, o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
            }
        }

        // Lens glow on part 4: a hot core fading to red, faded per cell by the melt.
        if (tl.lens > 0.01f) {
            vc = null;
            float lx = m.x == meshL.x ? 1f : -1f; // lens centre x: +1 on the left mesh, -1 on the right
            for (int c = 0; c < m.nc; c++) {
                if (ST[c] != FINAL || m.part[c] != 4) continue;
                // Each cell fades with its own weight, so the lens dims cell by cell as the front
                // passes.
                float k0 = tl.lens * (1f - WA[c]);
                if (k0 <= 0.01f) continue;
                if (vc == null) vc = o.src.m_6299_(LaserFx43.Types.add(WHITE));
                for (int k = 0; k < 4; k++) {
                    int i = m.q[c * 4 + k];
                    // r is the distance from the lens centre (lx, z = -1.37) in units of 0.12.
                    // Example: 0.06 away gives r 0.5 and hot 0.25, a quarter of the way from red
                    // to the core colour.
                    float r = (float) Math.hypot(m.x[i] - lx, m.z[i] - -1.37f) / 0.12f;
                    float hot = Mth.m_14036_(1f - r, 0f, 1f);
                    hot *= hot; // tight hot core -> red rim
                    float cr = LENS_RED[0] + (LENS_HOT[0] - LENS_RED[0]) * hot;
                    float cg = LENS_RED[1] + (LENS_HOT[1] - LENS_RED[1]) * hot;
                    float cb = LENS_RED[2] + (LENS_HOT[2] - LENS_RED[2]) * hot;
                    vc.m_5954_(BX[i], BY[i], BZ[i], unit(cr * k0), unit(cg * k0), unit(cb * k0),
                        1f, 0.5f, 0.5f, o.overlay, 0xF000F0, BNX[i], BNY[i], BNZ[i]);
                }
                glow++;
            }
        }

        // Glints, drawn last over the film.
        glints += (long) glints(o, m, fm, tl);
        filmCells += metal;
        streakCells += wet;
        return new int[]{paint, metal, wet, glow};
    }

    /** Which film pass draws a cell: 1 for metal, 2..5 by melt weight, -1 for none. */
    static int filmPass(byte st, float wa) {
        if (st == METAL || st == FINAL && wa >= 0.99f) return 1;
        if (st != FINAL) return -1;
        return wa >= 0.75f ? 2 : wa >= 0.5f ? 3 : wa >= 0.25f ? 4
            : wa > 0.01f ? 5 : -1;
    }

    /** Draws blinking star glints on film cells, density by cell area; returns how many were drawn. */
    static int glints(Out o, LaserShapes43.Mesh m, Film fm, Tl tl) {
        VertexConsumer vc = null;
        int made = 0;
        for (int c = 0; c < m.nc; c++) {
            int pass = filmPass(ST[c], WA[c]);
            if (pass < 1) continue; // needs the film
            // film is 1 on METAL cells and the melt weight otherwise, which thins sparse glints on
            // partly formed cells.
            float film = ST[c] == METAL ? 1f : WA[c];
            float dmax = 0f;
            for (int k = 0; k < 4; k++) dmax = Math.max(dmax, m.d[m.q[c * 4 + k]]);
            // Dense while forming, melting, or near the front; sparse elsewhere.
            boolean dense = tl.rise < 0.98f || pass > 1 || dmax < tl.front + 1f;
            float want = fm.area[c] * 0.5f;
            // At most two candidates per cell, kept by hash. Example: area 3 gives want 1.5; the
            // first candidate is kept when its hash is at most 1.5, the second at most 0.5. The
            // hashes use only the cell index and fixed salts, so each glint stays on its cell from
            // frame to frame.
            for (int k = 0; k < 2 && k < want; k++) {
                if (IronManLaser43.hash(c, 131 * k + 71) > want - k) continue;
                float h2 = IronManLaser43.hash(c, 37 * k + 72);
                // Away from the front, a candidate is kept only if one hash is at most 0.25 and
                // another at most the film weight.
                if (!dense && (IronManLaser43.hash(c, 53 * k + 73) > 0.25f
                    || IronManLaser43.hash(c, 59 * k + 76) > film)) continue;
                float tw = blink(clock, IronManLaser43.hash(c, 61 * k + 77), h2);
                if (tw <= 0.02f) continue;
                // The cell's centre, lifted a little along its normal.
                float x = 0, y = 0, z = 0, nx = 0, ny = 0, nz = 0;
                for (int q = 0; q < 4; q++) {
                    int i = m.q[c * 4 + q];
                    x += BX[i]; y += BY[i]; z += BZ[i];
                    nx += BNX[i]; ny += BNY[i]; nz += BNZ[i];
                }
                float nl = (float) (1.0 / Math.sqrt(nx * nx + ny * ny + nz * nz + 1e-12));
                float lift = 0.25f / 40f; // a sliver forward of the surface — no z-fight
                // The corner sum times 0.25 is the centre; the lift is 1/160 along the normal.
                x = x * 0.25f + nx * nl * lift;
                y = y * 0.25f + ny * nl * lift;
                z = z * 0.25f + nz * nl * lift;
                if (vc == null) vc = o.src.m_6299_(LaserFx43.Types.add(GLINT_T));
                // Smaller in first person.
                float hs = GLINT_HS / 16f * (0.85f + 0.3f * h2) * (o.fp ? 0.6f : 1f);
                float r = unit(GLINT[0] * tw), g = unit(GLINT[1] * tw), b = unit(GLINT[2] * tw);
                // A square in the draw-space XY plane with normal +Z, its UVs spanning the whole
                // texture.
                vc.m_5954_(x - hs, y - hs, z, r, g, b, 1f, 0f, 1f, o.overlay, 0xF000F0, 0f, 0f, 1f);
                vc.m_5954_(x + hs, y - hs, z, r, g, b, 1f, 1f, 1f, o.overlay, 0xF000F0, 0f, 0f, 1f);
                vc.m_5954_(x + hs, y + hs, z, r, g, b, 1f, 1f, 0f, o.overlay, 0xF000F0, 0f, 0f, 1f);
                vc.m_5954_(x - hs, y + hs, z, r, g, b, 1f, 0f, 0f, o.overlay, 0xF000F0, 0f, 0f, 1f);
                made++;
            }
        }
        return made;
    }

    /** A short sin² blink once per hashed period, dark in between. */
    static float blink(double t, float h, float d) {
        // Example: h = 0.5 and d = 0.5 give a period of 16 with 4 of it lit, peaking at 2. The
        // h·97 term offsets the phase per glint.
        double period = 10.0 + 12.0 * h, on = 2.0 + 4.0 * d;
        double x = (t + h * 97.0) % period;
        // % keeps the sign of t, so negative times are wrapped into [0, period).
        if (x < 0) x += period;
        if (x >= on) return 0f;
        float s = Mth.m_14031_((float) (x / on * Math.PI));
        return s * s;
    }

    static float unit(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }

    /** Environment reflection per vertex, cached for the current draw by {@link #envStamp}. */
    static final float[] ENV = new float[3];
    static int[] ENV_STAMP = new int[0];
    static float[] ENV_V = new float[0];
    /** Advances once per draw() call — the cache key above. */
    static int envStamp;

    /** Resolve a vertex's environment light from the cache, computing it on first use. */
    static void envAt(Out o, int i) {
        float[] c = ENV_V;
        if (ENV_STAMP[i] != envStamp) { env(o, i); c[i * 3] = ENV[0]; c[i * 3 + 1] = ENV[1]; c[i * 3 + 2] = ENV[2]; ENV_STAMP[i] = envStamp; }
        else { ENV[0] = c[i * 3]; ENV[1] = c[i * 3 + 1]; ENV[2] = c[i * 3 + 2]; }
    }

    /** Sky and horizon glare seen along the view ray reflected about the normal. */
    static void env(Out o, int i) {
        float px = BX[i], py = BY[i], pz = BZ[i];
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float dx = px * il, dy = py * il, dz = pz * il;
        float nx = BNX[i], ny = BNY[i], nz = BNZ[i];
        float dn = dx * nx + dy * ny + dz * nz;
        // Flips the normal to face the eye, so dn ≤ 0 and the reflection leaves the front of the
        // surface.
        if (dn > 0) { nx = -nx; ny = -ny; nz = -nz; dn = -dn; }
        // Reflects the view ray about the normal. The eye sits at the draw-space origin, so the
        // normalised position is the ray.
        float rx = dx - 2 * dn * nx, ry = dy - 2 * dn * ny, rz = dz - 2 * dn * nz;
        float h = rx * o.upX + ry * o.upY + rz * o.upZ;
        // h is the reflected ray's height against world up. The sky ramps in over h from -0.05 to
        // 0.2, and the glare peaks at h = 0.02.
        float sky = IronManLaser43.smooth((h + 0.05f) / 0.25f);
        float u = (h - 0.02f) / 0.05f;
        float glare = 0.35f * (float) Math.exp(-u * u);
        // f is 0.55 head-on (dn = -1) and 1 at grazing (dn = 0).
        float graze = 1f + dn; float f = 0.55f + 0.45f * graze * graze;
        ENV[0] = (0.32f + 0.34000003f * sky + glare) * f;
        ENV[1] = (0.30f + 0.39999998f * sky + glare) * f;
        ENV[2] = (0.29f + 0.48999998f * sky + glare) * f;
    }

    /**
     * The nano film colour for one vertex into {@link #NC}: a reflected-sky body with
     * rim and highlight, blended 40% toward a height-shaded support tone. {@code sk}
     * is the film's stripe sample, which shifts and modulates the reflection.
     */
    static final float[] NC = new float[3];
    static void nano(Out o, int i, float sk) {
        float px = BX[i], py = BY[i], pz = BZ[i];
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        float dx = px * il, dy = py * il, dz = pz * il;
        float nx = BNX[i], ny = BNY[i], nz = BNZ[i];
        float dn = dx * nx + dy * ny + dz * nz;
        if (dn > 0) { nx = -nx; ny = -ny; nz = -nz; dn = -dn; }
        float rx = dx - 2 * dn * nx, ry = dy - 2 * dn * ny, rz = dz - 2 * dn * nz;
        // The stripe shifts h by up to ±0.275, bending the reflected horizon across the film.
        float h = rx * o.upX + ry * o.upY + rz * o.upZ + (sk - 0.5f) * 0.55f;
        float sky = IronManLaser43.smooth((h + 0.03f) / 0.10f);
        float hu = (h - 0.015f) / 0.032f;
        float hl = 1.15f * (float) Math.exp(-hu * hu);
        float f = 1f + dn;
        // rim is 0 head-on and 0.55 at grazing.
        float rim = 0.55f * f * f * f;
        float body = (0.068f + 0.075f * sky) * (0.85f + 0.30f * sk);
        float cr = Math.min(1f, body * 0.86f + rim * 0.243f + hl * 0.93f);
        float cg = Math.min(1f, body * 0.94f + rim * 0.290f + hl * 0.96f);
        float cb = Math.min(1f, body * 1.10f + rim * 0.353f + hl);
        // Support tone, shaded by the reflection's height.
        float ground = 0.52f - 0.10f * IronManLaser43.smooth(-h / 0.70f);
        float upk = 0.74f + 0.12f * IronManLaser43.smooth(h / 0.60f);
        float gu = (h - 0.015f) / 0.045f;
        float ks = (ground + (upk - ground) * sky + 0.30f * (float) Math.exp(-gu * gu))
            * (0.86f + 0.22f * sk);
        float kr = Math.min(1f, 0.90f * ks), kg = Math.min(1f, 0.94f * ks), kb = Math.min(1f, ks);
        // Blends 40% toward the support tone; unit holds each channel in [0, 1].
        NC[0] = unit(cr + (kr - cr) * 0.4f);
        NC[1] = unit(cg + (kg - cg) * 0.4f);
        NC[2] = unit(cb + (kb - cb) * 0.4f);
    }

    /** Paint colour per mesh part; part 4 is the lens. */
    static final float[][] PAINT = {
        {0.72f, 0.10f, 0.11f},
        {0.88f, 0.70f, 0.36f},
        {0.27f, 0.28f, 0.31f},
        {0.05f, 0.05f, 0.06f},
        {0.32f, 0.03f, 0.03f},
    };
    /** Shine strength per part. */
    static final float[] SHINE = {0.14f, 0.30f, 0.30f, 0.22f, 0.20f};
    /** Shine tint per part. */
    static final float[][] TINT = {
        {1f, 0.55f, 0.55f}, {1f, 0.86f, 0.58f}, {1f, 1f, 1f}, {1f, 1f, 1f}, {1f, 0.60f, 0.60f},
    };

    // -- lifecycle constants, on the grown clock ------------------------------

    static final float WET = 0.6f;

    /** The arm has fully risen at this grown value. */
    static final float RISE_TO = 0.4f;

    /** The paint front's sweep. */
    static final float PAINT_FROM = 0.28f, PAINT_TO = 0.62f;
    /** The extension of vertex group 1. */
    static final float EXT_FROM = 0.38f, EXT_TO = 0.66f;
    /** The charge ramp. */
    static final float CHARGE_FROM = 0.45f, CHARGE_TO = 0.8f;

    /** Lens glow colours: rim and hot core. */
    static final float[] LENS_RED = {1f, 0.16f, 0.08f};
    static final float[] LENS_HOT = {1f, 0.72f, 0.64f};
}
