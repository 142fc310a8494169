package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws the micro-missiles in flight: lays their smoke trails, draws each missile body with the
 * {@link MissilesPbr43} mesh along its heading, then hands the flames, trails, sparks and blasts
 * to {@link MissilesVfx43}.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class MissilesRender43 {
    /** Head position and unit heading of the missile being drawn, filled by missileAt. */
    static final double[] HP = new double[3];
    static final double[] HT = new double[3];

    /** Model pixels to blocks, the same base scale MissilesVfx43 sizes the flames from. */
    static final double SCALE = 0.05859375;

    private static final float[] M = new float[12];
    private static final float[] N = new float[9];
    private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

    public static long frames, missilesDrawn, vfxFrames;

    private MissilesRender43() {}

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanMissilesRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || MissilesClient43.SALVOS.isEmpty()
                && MissilesClient43.SPARKS.isEmpty() && MissilesClient43.BOOMS.isEmpty()) return;
        float partial = e.getPartialTick();
        double t = WeaponsVis43.time(partial);
        Camera camera = e.getCamera();
        MissilesClient43.layTrails(mc, t, partial);
        MissilesPbr43.preload();
        if (MissilesPbr43.ready()) bodies(mc, e.getPoseStack(), camera, t, partial);
        if (MissilesVfx43.draw(mc, camera, t, partial)) vfxFrames++;
        frames++;
    }

    /** One missile mesh per flying missile, nose along the heading. */
    private static void bodies(Minecraft mc, PoseStack stack, Camera camera, double t, float partial) {
        Vec3 cam = camera.m_90583_();
        Matrix4f view = stack.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer out = buffers.m_6299_(MissilesPbr43.type());
        int drawn = 0;
        for (MissilesClient43.Salvo sv : MissilesClient43.SALVOS) {
            boolean pod = sv.pod();
            int piece = pod ? MissilesPbr43.ROCKET : MissilesPbr43.MISSILE;
            double s = SCALE * (pod ? 1.4 : 1.3);
            for (int i = 0; i < sv.n; i++) {
                if (!MissilesClient43.missileAt(mc, sv, i, t, partial, HP, HT)) continue;
                pose(view, HP[0] - cam.f_82479_, HP[1] - cam.f_82480_, HP[2] - cam.f_82481_,
                        HT[0], HT[1], HT[2], (float) s);
                POS.m_122169_(HP[0], HP[1], HP[2]);
                int light = LevelRenderer.m_109541_(mc.f_91073_, POS);
                MissilesPbr43.draw(out, piece, M, N, light, OverlayTexture.f_118083_, 1F);
                drawn++;
            }
        }
        buffers.m_109912_(MissilesPbr43.type());
        missilesDrawn += drawn;
    }

    /**
     * Fills M (3x4 row-major, view times placement) and N (3x3 normal matrix) for a mesh whose
     * +Y is the nose, placed at the camera-relative point along the heading.
     */
    private static void pose(Matrix4f view, double x, double y, double z, double hx, double hy, double hz, float s) {
        double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (hl < 1.0E-6) { hx = 0; hy = 1; hz = 0; hl = 1; }
        float ux = (float) (hx / hl), uy = (float) (hy / hl), uz = (float) (hz / hl);
        // A side axis perpendicular to the heading: world up crossed in, or world x when the
        // heading is nearly vertical.
        float ax = uz, ay = 0F, az = -ux;
        float al = (float) Math.sqrt(ax * ax + az * az);
        if (al < 1.0E-3F) { ax = 1F; az = 0F; al = 1F; }
        ax /= al; az /= al;
        // b = a x u completes a right-handed frame (a, u, b).
        float bx = ay * uz - az * uy, by = az * ux - ax * uz, bz = ax * uy - ay * ux;
        float[] local = {ax, ux, bx, (float) x, ay, uy, by, (float) y, az, uz, bz, (float) z};
        float[] v = {view.m00(), view.m10(), view.m20(), view.m30(),
                view.m01(), view.m11(), view.m21(), view.m31(),
                view.m02(), view.m12(), view.m22(), view.m32()};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                float sum = v[r * 4] * local[c] + v[r * 4 + 1] * local[4 + c] + v[r * 4 + 2] * local[8 + c];
                M[r * 4 + c] = c < 3 ? sum * s : sum + v[r * 4 + 3];
            }
            for (int c = 0; c < 3; c++) {
                N[r * 3 + c] = v[r * 4] * local[c] + v[r * 4 + 1] * local[4 + c] + v[r * 4 + 2] * local[8 + c];
            }
        }
    }
}
