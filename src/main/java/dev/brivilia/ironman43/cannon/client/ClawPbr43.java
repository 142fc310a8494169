package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.ironman43.client.TexPump43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/**
 * The PBR claw hand, the claw-mode sibling of {@link FinPbr43}'s hand. The claw bake and its maps
 * load on a background thread; once both are in, the claw draws on the CPU path through the
 * helmet program. Until then {@link #ready()} is false and CannonRender43 draws the procedural
 * {@link ClawShapes43} claw.
 */
public final class ClawPbr43 {
    static final ResourceLocation CLAW = FinPbr43.rl("ironman43c/clawpbr.bin");
    static final ResourceLocation[] CLAW_TEX = {
        FinPbr43.rl("textures/fx/ironman43c/clawpbr_albedo.png"),
        FinPbr43.rl("textures/fx/ironman43c/clawpbr_normal.png"),
        FinPbr43.rl("textures/fx/ironman43c/clawpbr_mrao.png"),
    };

    /** The claw's mouth for the arcs; null keeps ClawArcs43 on its drawn mouth. */
    public static ClawShapes43.Mouth MOUTH;
    /** Muzzle in claw model pixels; refined from the bake's tip once it is loaded. */
    public static final float[] MUZZLE = ClawShapes43.MUZZLE.clone();

    public static long frames, fpFrames;
    public static int lastTris;
    public static double preloadMs;
    public static String lastError = "";

    private static boolean started;
    private static volatile boolean loaded;
    private static FinPbr43.Mesh mesh;
    private static final NativeImage[][] PENDING = new NativeImage[3][];
    private static final TexPump43[] PUMPS = new TexPump43[3];
    private static boolean texTried, texOk;
    private static RenderType type;
    /** Forward extent of the bake in model units, from its rear to the tip. */
    private static float reach;

    private ClawPbr43() {}

    /** The first call starts the background load; later calls do nothing. */
    public static void preload() {
        if (started || !FinPbr43.handsEnabled) return;
        started = true;
        Thread th = new Thread(() -> {
            long t0 = System.nanoTime();
            try {
                ResourceManager rm = Minecraft.m_91087_().m_91098_();
                FinPbr43.Mesh m = FinPbr43.loadMesh(rm, CLAW);
                if (m != null && m.nv > 0) {
                    for (int i = 0; i < 3; i++) PENDING[i] = FinPbr43.MipTexture.decode(rm, CLAW_TEX[i]);
                    tip(m);
                    mesh = m;
                }
            } catch (Throwable e) {
                lastError = "preload: " + e;
                FinPbr43.LOG.error("Superman Rise: the PBR claw's background load failed (the drawn claw stays)", e);
            }
            preloadMs = (System.nanoTime() - t0) / 1e6;
            // Set last, so the fields written above are visible to a reader that sees it true.
            loaded = true;
        }, "BriviLia ClawPbr43 load");
        th.setDaemon(true);
        th.setPriority(Thread.NORM_PRIORITY - 1);
        th.start();
    }

    /** True when the load has finished (whether or not it found a claw), so prewarm can go on. */
    public static boolean warm() {
        if (!started) preload();
        return loaded;
    }

    /** The claw bake and its maps are in and the helmet program is live. */
    static boolean ready() {
        if (!loaded || mesh == null) return false;
        // Registered once; a failure keeps the drawn claw until restart.
        if (!texTried) {
            texTried = true;
            texOk = FinPbr43.registerTextures(CLAW_TEX, PENDING, PUMPS);
        }
        return texOk && FinPbr43.program() != null;
    }

    static float reach() {
        return ready() ? reach : 0F;
    }

    /**
     * Draws one claw through xf (mirrored for the left hand) and returns the triangle count.
     * front below 0 draws it whole; otherwise it is built up to front from the rear. film caps the
     * reveal, power and energy light the eye.
     */
    static int draw(MultiBufferSource src, CannonRender43.Xf xf, boolean left, int light, int overlay,
            float front, float film, float power, float energy) {
        FinPbr43.Mesh me = mesh;
        if (me == null || !ready()) return 0;
        int n = me.nv;
        FinPbr43.grow(n);
        float[] v = me.v;
        float sx = left ? -1F : 1F;
        float fr = front < 0F ? Float.MAX_VALUE : front;
        float filmCap = 1F - 0.38F * film;
        float eye = Mth.m_14036_(Math.max(power, FinPbr43.HAND_CORE_E * energy) * FinPbr43.HAND_EYE_K,
                0F, FinPbr43.HAND_EYE_MAX);
        float[] t3 = FinPbr43.T3;
        for (int i = 0; i < n; i++) {
            int p = i * FinPbr43.STRIDE;
            xf.point(sx * v[p], v[p + 1], v[p + 2], t3);
            FinPbr43.px[i] = t3[0]; FinPbr43.py[i] = t3[1]; FinPbr43.pz[i] = t3[2];
            xf.dir(sx * v[p + 3], v[p + 4], v[p + 5], t3);
            FinPbr43.qx[i] = t3[0]; FinPbr43.qy[i] = t3[1]; FinPbr43.qz[i] = t3[2];
            xf.dir(sx * v[p + 6], v[p + 7], v[p + 8], t3);
            FinPbr43.oct(t3[0], t3[1], t3[2]);
            FinPbr43.oa[i] = FinPbr43.b8(FinPbr43.OCT[0] * 0.5F + 0.5F);
            FinPbr43.ob[i] = FinPbr43.b8(FinPbr43.OCT[1] * 0.5F + 0.5F);
            // Same reveal ramp as the hand: 0.5 at the front, full 1.6 units behind it.
            float r = 1F;
            if (front >= 0F) r = 0.5F + 0.5F * Mth.m_14036_((fr - (v[p + 1] - me.yMin)) / 1.6F, -1F, 1F);
            FinPbr43.rv[i] = FinPbr43.b8(Math.min(r, filmCap));
            FinPbr43.ec[i] = FinPbr43.eyeCode(eye);
        }
        if (type == null) type = FinPbr43.Types.make("brivilia_clawpbr43", CLAW_TEX);
        VertexConsumer out = src.m_6299_(type);
        FinPbr43.emit(out, me, FinPbr43.det3(xf.m) * sx * me.facing < 0F, left, light, overlay);
        lastTris = me.t.length / 3;
        return lastTris;
    }

    /** Reach and muzzle from the bake: the muzzle sits at the tip, centred on the claw. */
    private static void tip(FinPbr43.Mesh m) {
        float x = 0F, z = 0F;
        int tips = 0;
        for (int i = 0; i < m.nv; i++) {
            int p = i * FinPbr43.STRIDE;
            if (m.v[p + 1] >= m.yMax - 0.5F) {
                x += m.v[p];
                z += m.v[p + 2];
                tips++;
            }
        }
        reach = Math.max(0F, m.yMax - m.yMin);
        if (tips > 0) {
            MUZZLE[0] = x / tips;
            MUZZLE[1] = m.yMax;
            MUZZLE[2] = z / tips;
        }
    }
}
