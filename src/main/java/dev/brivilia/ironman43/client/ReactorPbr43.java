package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.TexZ43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The arc reactor drawn from its own meshes, in two parts:
 *
 * <ul>
 *   <li><b>The housing</b> floats in front of the chest plate, offset from the torso
 *       placement, at one of three levels of detail chosen by the quality option.</li>
 *   <li><b>The socket</b> sits in the torso's own placement, with its glow layer, the
 *       ring's shadow and light spill.</li>
 * </ul>
 *
 * <p>Both go through the PBR helmet shader ({@link PbrHelmet43}: base colour, normal,
 * metal/rough/AO), on static GPU buffers when those are available and on the CPU
 * otherwise, and both can add a halo at the core.
 */
public final class ReactorPbr43 {

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    static ResourceLocation rl(String path) {
        return new ResourceLocation("brivilia", path);
    }

    // ── content ────────────────────────────────────────────────────────────────

    /** The housing at three levels of detail, picked by {@link #level()}. */
    static final ResourceLocation[] HOUSING = {
            rl("ironman/reactor_housing.bin"),
            rl("ironman/reactor_housing_lod.bin"),
            rl("ironman/reactor_housing_low.bin")
    };
    static final ResourceLocation HOUSING_GLOW = rl("ironman/reactor_housing_glow.bin");
    static final ResourceLocation H_ALBEDO = rl("textures/entity/ironman/reactor_housing_albedo.png");
    static final ResourceLocation H_NORMAL = rl("textures/entity/ironman/reactor_housing_normal.png");
    static final ResourceLocation H_MRAO = rl("textures/entity/ironman/reactor_housing_mrao.png");
    static final ResourceLocation H_GLOW = rl("textures/entity/ironman/reactor_housing_glow.png");

    static final ResourceLocation SOCKET = rl("ironman/reactor_socket.bin");
    static final ResourceLocation SOCKET_GLOW = rl("ironman/reactor_socket_glow.bin");
    static final ResourceLocation GLASS = rl("ironman/reactor_socket_glass.bin");
    static final ResourceLocation RING = rl("ironman/reactor_socket_ring.bin");
    static final ResourceLocation S_ALBEDO = rl("textures/entity/ironman/reactor_socket_albedo.png");
    static final ResourceLocation S_NORMAL = rl("textures/entity/ironman/reactor_socket_normal.png");
    static final ResourceLocation S_MRAO = rl("textures/entity/ironman/reactor_socket_mrao.png");
    static final ResourceLocation S_GLOW = rl("textures/entity/ironman/reactor_socket_glow.png");
    static final ResourceLocation GLASS_TEX = rl("textures/entity/ironman/reactor_socket_glass.png");
    static final ResourceLocation SHADOW_TEX = rl("textures/entity/ironman/reactor_socket_shadow.png");
    static final ResourceLocation SPILL_TEX = rl("textures/entity/ironman/reactor_socket_spill.png");

    /** When false the reactor draws nothing and the old one stays. */
    public static volatile boolean enabled = true;

    // ── placement (housing) ────────────────────────────────────────────────────

    public static final float HOUSING_CY = 3.4F;
    public static final float HOUSING_ZB = -2.02F;

    /** The housing core in its own model space. */
    static final float[] H_CORE = {0.0F, 0.1F, -0.18F};

    // ── placement (socket) ─────────────────────────────────────────────────────

    static final float[] S_CORE = {0.0F, 3.776F, -2.483F};
    /**
     * This scales the socket's halo size relative to the housing's.
     */
    static final float SOCKET_K = 0.68F;
    /** The glass layer is loaded but not drawn. */
    static final boolean GLASS_ON = false;

    /** Halo tint (cyan) and its hot white core. */
    public static final float[] HALO = {0.25F, 0.85F, 1.00F};
    public static final float[] WHITE = {0.90F, 1.00F, 1.00F};

    /** The eye's base brightness; the pulse raises it. */
    static final float EYE = 1.0F;
    /** The housing glow layer's brightness and how far it sits out along the normals. */
    static final float GLOW_K = 0.55F;
    static final float GLOW_OUT = 0.02F;

    /** The cyan halo sprite: size in pixels and intensity. */
    static final float HALO_PX = 1.4F;
    static final float HALO_I = 0.9F;
    /** The white core sprite: size in pixels and intensity. */
    static final float WHITE_PX = 0.55F;
    static final float WHITE_I = 0.8F;

    // ── meshes ─────────────────────────────────────────────────────────────────

    /** CLP1 floats 12 a vertex: position(3) normal(3) tangent(4) uv(2). */
    static final int STRIDE = 12;

    /**
     * v holds STRIDE floats per vertex, t holds three indices per triangle, and nv is the vertex
     * count.
     */
    static final class Mesh {
        float[] v;
        int[] t;
        int nv;
    }

    private ReactorPbr43() {
    }

    // ── loading ────────────────────────────────────────────────────────────────

    /** Loaded once, on first use or on a resource reload. */
    static final Mesh[] H = new Mesh[3];
    static Mesh hGlow;
    static Mesh socket;
    static Mesh socketGlow;
    static Mesh glass;
    static Mesh ring;
    static boolean tried;
    static boolean hTex;
    static boolean sTex;
    /** The level the housing textures were loaded at; a change of quality reloads them. */
    static int texSkip = -1;

    public static boolean housingReady() {
        if (!enabled) return false;
        load();
        // Any one housing level is enough, since housing() falls back to the nearest loaded one.
        return (H[0] != null || H[1] != null || H[2] != null) && hTex && PbrHelmet43.shader != null;
    }

    public static boolean socketReady() {
        if (!enabled) return false;
        load();
        return socket != null && sTex && PbrHelmet43.shader != null;
    }

    static void load() {
        // Later calls only reload textures on a quality change, and only if one of the two sets
        // loaded. When both failed, only a resource reload retries.
        if (!tried) preload();
        else if (hTex || sTex) {
            // reload the textures when the quality option has changed
            if (texSkip != level()) loadTextures();
        }
    }

    /**
     * Loads every mesh, drops the GPU buffers and shells built from the previous ones,
     * and reloads the maps.
     */
    static void preload() {
        // This is set first, so a preload that throws is not repeated on every draw.
        tried = true;
        for (int l = 0; l < 3; l++) H[l] = loadMesh(HOUSING[l]);
        hGlow = loadMesh(HOUSING_GLOW);
        socket = loadMesh(SOCKET);
        socketGlow = loadMesh(SOCKET_GLOW);
        glass = loadMesh(GLASS);
        ring = loadMesh(RING);
        // the next draw rebuilds them
        for (int i = 0; i < VBO.length; i++) if (VBO[i] != null) {
            VBO[i].close();
            VBO[i] = null;
        }
        for (GlowGpu43.Shell s : SHELLS.values()) if (s != null) s.close();
        SHELLS.clear();
        loadTextures();
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ReactorPbrSetup43 {

        private ReactorPbrSetup43() {
        }

        @SubscribeEvent
        public static void reactorPbrReload43(RegisterClientReloadListenersEvent e) {
            e.registerReloadListener((ResourceManagerReloadListener) rm -> {
                try {
                    // While disabled, a reload keeps the previous meshes and maps.
                    if (enabled) preload();
                } catch (Throwable t) {
                    ReactorPbr43.lastError = "preload: " + t;
                    LOG.error("Superman Rise: the arc reactor model did not load (the old reactor stays)", t);
                }
            });
        }
    }

    /** The housing level for the current quality: LOW picks 2, HIGH 1, anything else 0. */
    static int level() {
        Mk85Config43.Quality q = Mk85Config43.quality();
        return q == Mk85Config43.Quality.LOW ? 2 : q == Mk85Config43.Quality.HIGH ? 1 : 0;
    }

    /** The loaded housing nearest the current level, coarser ones first. */
    static Mesh housing() {
        int l = level();
        // Coarser means a higher index. For level 1 the order is 1, 2, then 0.
        for (int k = l; k < 3; k++) if (H[k] != null) return H[k];
        for (int k = l - 1; k >= 0; k--) if (H[k] != null) return H[k];
        return null;
    }

    static Mesh loadMesh(ResourceLocation r) {
        try (InputStream in0 = Minecraft.m_91087_().m_91098_().m_215595_(r);
             DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(in0)))) {
            int magic = in.readInt();
            if (magic == 0x504B4D31) { // PKM1, packed
                PkmMesh43 p = PkmMesh43.read(in);
                Mesh m = new Mesh(); m.v = p.v; m.t = p.t; m.nv = p.n;
                LOG.info("Superman Rise: the arc reactor {}: {} vertices, {} triangles (packed)",
                        r.m_135815_(), p.n, p.t.length / 3);
                return m;
            }
            if (magic != 0x434C5031) throw new IOException("not a CLP1 mesh");
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            int n = in.readInt();
            float[] v = new float[n * STRIDE];
            for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
            int t = in.readInt();
            int[] ix = new int[3 * t];
            for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
            Mesh m = new Mesh();
            m.v = v; m.t = ix; m.nv = n;
            LOG.info("Superman Rise: the arc reactor {}: {} vertices, {} triangles",
                    r.m_135815_(), n, t);
            return m;
        } catch (Throwable e) {
            lastError = "mesh " + r.m_135815_() + ": " + e;
            LOG.error("Superman Rise: cannot load the arc reactor's {} (the old reactor stays)", r, e);
            return null;
        }
    }

    /**
     * Loads the housing maps with the current level's skip, and the socket maps at full
     * size.
     */
    static void loadTextures()
    {
        int skip = level();
        // texSkip is set before registering, so a failing set is not retried every frame until the
        // quality changes again.
        texSkip = skip;
        // Housing maps lose one halving per level: LOW halves twice, HIGH once, and any other
        // quality keeps full size.
        hTex = register(new ResourceLocation[]{H_ALBEDO, H_NORMAL, H_MRAO}, skip);
        sTex = register(new ResourceLocation[]{S_ALBEDO, S_NORMAL, S_MRAO}, 0);
    }

    /** Registers each map as a {@link MipTexture}; false, with the error recorded, if any
     *  of them fails. */
    static boolean register(ResourceLocation[] maps, int skip)
    {
        try {
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (ResourceLocation r : maps) {
                MipTexture t = new MipTexture(r, skip);
                tm.m_118495_(r, t);
                // ok is set only at the end of m_6704_, so a load that failed inside the texture
                // manager is caught here.
                if (!t.ok) throw new java.io.IOException("texture " + r + " did not load");
            }
            return true;
        } catch (Throwable e) {
            lastError = "textures: " + e;
            LOG.error("Superman Rise: cannot load the arc reactor's maps (the old reactor stays)", e);
            return false;
        }
    }

    /**
     * A texture with its own box-filtered mip chain, built on the CPU and uploaded level
     * by level.
     */
    static final class MipTexture extends AbstractTexture {

        final ResourceLocation loc;
        /** How many times to halve the image before building the chain (not below 256 px). */
        final int skip;
        boolean ok;

        MipTexture(ResourceLocation loc, int skip) {
            this.loc = loc;
            this.skip = skip;
        }

        @Override
        public void m_6704_(ResourceManager rm) throws java.io.IOException {
            ok = false;
            NativeImage[] mips;
            try {
                NativeImage img = TexZ43.read(rm, loc);
                // This halves only while both sides exceed 256. With skip 2, a 1024 map becomes
                // 256 and a 512 map stops at 256 after one halving.
                for (int s = 0; s < skip && img.m_84982_() > 256 && img.m_85084_() > 256; s++) {
                    NativeImage h = half(img);
                    img.close();
                    img = h;
                }
                // At most seven extra levels, and none smaller than 8 px.
                int levels = 0;
                // The smaller side limits the chain: 1024 px gets 7 extra levels (down to 8 px),
                // 64 px gets 3, and 16 px gets 1.
                while (levels < 7
                        && (img.m_84982_() >> (levels + 1)) >= 8
                        && (img.m_85084_() >> (levels + 1)) >= 8) {
                    levels++;
                }
                mips = new NativeImage[levels + 1];
                mips[0] = img;
                for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
            } catch (java.io.IOException e) {
                throw e;
            } catch (Throwable t) {
                throw new java.io.IOException(t);
            }
            // The upload is GL: record it on the render thread when called off it.
            if (!RenderSystem.isOnRenderThreadOrInit()) {
                NativeImage[] m = mips;
                RenderSystem.recordRenderCall(() -> upload(m));
            } else {
                upload(mips);
            }
            // When the upload was deferred, ok is already true, so it reports a successful decode
            // and not a finished upload.
            ok = true;
        }

        private void upload(NativeImage[] mips) {
            TextureUtil.prepareImage(m_117963_(), mips.length - 1,
                    mips[0].m_84982_(), mips[0].m_85084_());
            GpuWarm43.queueTouch(m_117963_());
            for (int l = 0; l < mips.length; l++) {
                mips[l].m_85013_(l, 0, 0, 0, 0,
                        mips[l].m_84982_(), mips[l].m_85084_(),
                        true, true, mips.length > 1, true);
            }
        }

        /** Box-filter a level down to half, per channel including alpha. */
        private static NativeImage half(NativeImage s) {
            // An odd trailing row or column is dropped, so 2x+1 and 2y+1 stay inside the source.
            int w = Math.max(1, s.m_84982_() / 2);
            int h = Math.max(1, s.m_85084_() / 2);
            NativeImage d = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c0 = s.m_84985_(2 * x, 2 * y);
                    int c1 = s.m_84985_(2 * x + 1, 2 * y);
                    int c2 = s.m_84985_(2 * x, 2 * y + 1);
                    int c3 = s.m_84985_(2 * x + 1, 2 * y + 1);
                    int r = 0;
                    for (int k = 0; k < 32; k += 8) {
                        int sum = ((c0 >>> k) & 0xFF) + ((c1 >>> k) & 0xFF)
                                + ((c2 >>> k) & 0xFF) + ((c3 >>> k) & 0xFF);
                        // This rounds to nearest: 1+1+1+2 = 5 gives 1, and 1+2+2+2 = 7 gives 2. A
                        // sum of at most 1020 keeps each channel within 8 bits.
                        r |= ((sum + 2) / 4) << k;
                    }
                    d.m_84988_(x, y, r);
                }
            }
            return d;
        }
    }

    // ── draw state (per move) ──────────────────────────────────────────────────

    /** An affine placement: a 3x4 matrix, and its linear part scaled by the length of
     *  the x axis for transforming directions. */
    public static final class Aff {

        public final float[] m = new float[12];
        public final float[] n = new float[9];
        /** Length of the placement's x axis; scales the halo. */
        float unit;

        public void set(float[] o, float[] ex, float[] ey, float[] ez) {
            for (int r = 0; r < 3; r++) {
                m[r * 4] = ex[r] - o[r];
                m[r * 4 + 1] = ey[r] - o[r];
                m[r * 4 + 2] = ez[r] - o[r];
                m[r * 4 + 3] = o[r];
            }
            // unit is the length of the placed x axis. The warm-up's axes of 1/64 give unit 1/64.
            unit = (float) Math.sqrt(m[0] * m[0] + m[4] * m[4] + m[8] * m[8]);
            // A degenerate x axis leaves n as the raw linear part and not a division by zero.
            float k = unit > 1e-9F ? 1.0F / unit : 1.0F;
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) n[r * 3 + c] = m[r * 4 + c] * k;
        }

        /** This placement moved {@code d} units along its own axes. */
        public void offset(Aff src, float dx, float dy, float dz) {
            System.arraycopy(src.m, 0, m, 0, 12);
            System.arraycopy(src.n, 0, n, 0, 9);
            unit = src.unit;
            for (int r = 0; r < 3; r++)
                m[r * 4 + 3] += m[r * 4] * dx + m[r * 4 + 1] * dy + m[r * 4 + 2] * dz;
        }

        void point(float x, float y, float z, float[] out) {
            out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
            out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
            out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        }

        void dir(float x, float y, float z, float[] out) {
            float a = n[0] * x + n[1] * y + n[2] * z;
            float b = n[3] * x + n[4] * y + n[5] * z;
            float c = n[6] * x + n[7] * y + n[8] * z;
            // The 1e-12 turns a zero vector into (0, 0, 0) and not NaN.
            float l = (float) (1.0 / Math.sqrt(a * a + b * b + c * c + 1e-12));
            out[0] = a * l; out[1] = b * l; out[2] = c * l;
        }
    }

    /**
     * This is overwritten by every drawHousing call.
     */
    static final Aff HA = new Aff();

    static RenderType hType;
    static RenderType sType;

    static ShaderInstance program() {
        return PbrHelmet43.shader;
    }

    static RenderType type(boolean housing) {
        if (housing) {
            if (hType == null) hType = Types.make("brivilia_reactorpbr43_h",
                    () -> bind(H_ALBEDO, H_NORMAL, H_MRAO));
            return hType;
        }
        if (sType == null) sType = Types.make("brivilia_reactorpbr43_s",
                () -> bind(S_ALBEDO, S_NORMAL, S_MRAO));
        return sType;
    }

    static void bind(ResourceLocation a, ResourceLocation n, ResourceLocation m) {
        // Units 0, 3 and 4 carry albedo, normal and metal/rough/AO for the PBR shader.
        RenderSystem.setShaderTexture(0, a);
        RenderSystem.setShaderTexture(3, n);
        RenderSystem.setShaderTexture(4, m);
    }

    /** Exposes the protected render-type factory. */
    static final class Types extends RenderType {

        private Types(String name, VertexFormat format, VertexFormat.Mode mode,
                      int bufferSize, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
        }

        static RenderType make(String name, Runnable textures) {
            // The buffer is 1 << 18 = 262144 bytes, in triangle mode.
            return m_173215_(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 18, true, false,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(new RenderStateShard.ShaderStateShard(ReactorPbr43::program))
                            .m_173290_(new RenderStateShard.EmptyTextureStateShard(textures, () -> {
                            }))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110691_(false));
        }
    }

    // ── the draws ──────────────────────────────────────────────────────────────

    /**
     * The housing, offset from the torso placement. {@code pulse} brightens the eye and
     * the glow layer. Returns the triangles drawn, 0 when not ready.
     */
    public static int drawHousing(MultiBufferSource src, Aff torso, float zBack, int light,
                                  int overlay, float pulse, boolean world) {
        if (!housingReady()) return 0;
        long t0 = System.nanoTime();
        HA.offset(torso, 0.0F, HOUSING_CY, zBack);
        Mesh m = housing();
        // This must be set before drawPbr, which picks the GPU slot from lastLevel and not from
        // its own slot argument.
        lastLevel = level();
        // Pulse 0 gives eye 1.0 and pulse 1 gives 3.0, before the clamp in the colour code.
        float eye = EYE * (1.0F + 2.0F * pulse);
        int n = drawPbr(src, HA, m, true, eye, light, overlay, lastLevel);
        if (hGlow != null
                && !glowLayerGpu(src, Mk85Render43.Types.glow(H_GLOW), HA, hGlow, GLOW_OUT, GLOW_K * (1.0F + 1.5F * pulse)))
            glowLayer(src.m_6299_(Mk85Render43.Types.glow(H_GLOW)), HA, hGlow, GLOW_OUT, GLOW_K * (1.0F + 1.5F * pulse));
        if (world) halo(src, HA, H_CORE, light, pulse, 1.0F);
        housingDraws++;
        lastTris = n;
        lastMs = (System.nanoTime() - t0) / 1.0e6;
        return n;
    }

    /**
     * The socket, its glow layer, the ring's shadow and light spill (stronger in the
     * dark), and the halo. Returns triangles drawn, 0 if not ready.
     */
    public static int drawSocket(MultiBufferSource src, Aff torso, int light, int overlay,
                                 float pulse, boolean world) {
        if (!socketReady()) return 0;
        long t0 = System.nanoTime();
        float eye = EYE * (1.0F + 2.0F * pulse);
        // The socket always uses slot 3.
        int n = drawPbr(src, torso, socket, false, eye, light, overlay, 3);
        float dark = darkness(light);
        if (socketGlow != null
                && !glowLayerGpu(src, Mk85Render43.Types.glow(S_GLOW), torso, socketGlow, 0.0F, 1.0F + 1.0F * pulse))
            glowLayer(src.m_6299_(Mk85Render43.Types.glow(S_GLOW)), torso, socketGlow, 0.0F, 1.0F + 1.0F * pulse);
        if (ring != null) {
            GlowGpu43.Shell rs = ringShell();
            if (rs == null || !GlowGpu43.drawDecal(src, RenderType.m_110473_(SHADOW_TEX), rs,
                    torso.m, 0.0F, 0.0F, 0.0F, 1.0F, light, overlay))
                decal(src.m_6299_(RenderType.m_110473_(SHADOW_TEX)), torso, ring,
                        0.0F, 0.0F, 0.0F, 1.0F, light, overlay);
            // Spill brightness is 0.05 in full light and 0.30 in full dark.
            float k = 0.05F + 0.25F * dark;
            if (!glowLayerGpu(src, Mk85Render43.Types.glow(SPILL_TEX), torso, ring, 0.0F, k))
                decal(src.m_6299_(Mk85Render43.Types.glow(SPILL_TEX)), torso, ring, k, k, k, 1.0F,
                        0xF000F0, OverlayTexture.f_118083_);
        }
        if (world) halo(src, torso, S_CORE, light, pulse, SOCKET_K);
        socketDraws++;
        lastTris = n;
        lastMs = (System.nanoTime() - t0) / 1.0e6;
        return n;
    }

    /** 1 in full dark, 0 in full light; sky light counts by how much daylight there is. */
    static float darkness(int light) {
        Minecraft mc = Minecraft.m_91087_();
        int block = LightTexture.m_109883_(light);
        int sky = LightTexture.m_109894_(light);
        // Without a level, daylight counts as full. A daylight factor of 0.2 maps to 0 and 1.0 to
        // 1.
        float day = mc.f_91073_ != null
                ? Mth.m_14036_((mc.f_91073_.m_104805_(1.0F) - 0.2F) / 0.8F, 0.0F, 1.0F)
                : 1.0F;
        float level = Math.max(block, sky * day);
        // For example, block 0, sky 15 and day 0.5 give level 7.5 and darkness 0.5.
        return 1.0F - level / 15.0F;
    }

    // ── mesh → builder ─────────────────────────────────────────────────────────

    static final float[] T3 = new float[3];
    /**
     * These are shared scratch arrays, valid only for one call on the render thread.
     */
    static final float[] N3 = new float[3];
    static final float[] OCT = new float[2];

    static int drawPbr(MultiBufferSource src, Aff a, Mesh m, boolean housing, float eye,
                       int light, int overlay, int slot) {
        if (m == null) return 0;
        // Static GPU buffers first; the CPU path when they decline.
        int n = drawGpu(a, m, housing, eye, light, overlay, housing ? lastLevel : 3);
        if (n > 0) { gpuDraws++; return n; }
        cpuDraws++;
        return drawCpu(src.m_6299_(type(housing)), a, m, eye, light, overlay);
    }

    static int drawCpu(VertexConsumer out, Aff a, Mesh me, float eye, int light, int overlay) {
        float[] v = me.v;
        int[] t = me.t;
        // Eye brightness as a 6-bit code: eye 1.0 gives 31, pulse 0.5 gives eye 2.0 and 62, and
        // pulse 1.0 (eye 3.0, 93) clamps to 63. Bits 0-5 hold it, which leaves bit 7 for the
        // tangent sign.
        int code = Math.max(0, Math.min(63, Math.round(eye * 31.0F)));
        for (int k = 0; k < t.length; k++) {
            int o = t[k] * STRIDE;
            a.point(v[o], v[o + 1], v[o + 2], T3);
            // The position is copied out of T3 before T3 is reused for the tangent two lines down.
            float px = T3[0], py = T3[1], pz = T3[2];
            a.dir(v[o + 3], v[o + 4], v[o + 5], N3);
            float qx = N3[0], qy = N3[1], qz = N3[2];
            a.dir(v[o + 6], v[o + 7], v[o + 8], T3);
            oct(T3[0], T3[1], T3[2]);
            // colour carries the packed tangent, the eye brightness and the tangent sign
            int flags = code | (v[o + 9] > 0.0F ? 0x80 : 0);
            out.m_5954_(px, py, pz,
                    b8(OCT[0] * 0.5F + 0.5F), b8(OCT[1] * 0.5F + 0.5F), (flags + 0.5F) / 255.0F,
                    b8(1.0F), v[o + 10], v[o + 11], overlay, light, qx, qy, qz);
        }
        return t.length / 3;
    }

    // ── GPU buffers ────────────────────────────────────────────────────────────

    /** Slots 0-2 hold the housing levels, slot 3 the socket. */
    static final VertexBuffer[] VBO = new VertexBuffer[4];
    /**
     * This is the mesh each slot's buffer was built from, compared by identity.
     */
    static final Mesh[] VBO_OF = new Mesh[4];
    static boolean gpuFailed;

    static final Matrix4f POSE = new Matrix4f();
    static final Matrix3f NM = new Matrix3f();

    /** Warm-up progress: 0 the housing, 1 the socket, 2 done. {@code warmTries} counts
     *  the frames a stage has waited to become ready. */
    static int warmStep;
    static int warmTries;
    static final int WARM_TRIES = 100;

    static int drawGpu(Aff a, Mesh me, boolean housing, float eye, int light, int overlay, int slot) {
        if (gpuFailed || PbrBodyGpu43.helmShader == null || !PbrBodyGpu43.ok()) return 0;
        try {
            ShaderInstance sh = PbrBodyGpu43.helmShader;
            // The comparison is by identity. A slot can hold another mesh when housing() fell back
            // to a different level, or after a reload replaced the meshes.
            if (VBO[slot] == null || VBO_OF[slot] != me) {
                if (VBO[slot] != null) VBO[slot].close();
                VBO[slot] = build(me);
                VBO_OF[slot] = me;
                gpuBuilds++;
            }
            float[] m = a.m;
            float[] q = a.n;
            // JOML's set takes column-major values, so each column here is one column of the
            // row-major 3x4 placement, and the translation (m[3], m[7], m[11]) ends up in the last
            // column.
            POSE.set(m[0], m[4], m[8], 0.0F, m[1], m[5], m[9], 0.0F, m[2], m[6], m[10], 0.0F, m[3], m[7], m[11], 1.0F);
            // Like POSE, this transposes the row-major linear part into column-major order.
            NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
            // The reactor does not move on its own: neutral turn, lift, pivot and cut.
            sh.m_173356_("PoseMat").m_5679_(POSE);
            sh.m_173356_("NormalMat").m_200759_(NM);
            sh.m_173356_("Turn").m_7971_(1.0F, 0.0F);
            sh.m_173356_("Lift").m_5985_(0.0F);
            sh.m_173356_("Pivot").m_7971_(0.0F, 0.0F);
            sh.m_173356_("Cut").m_5985_(0.0F);
            // This is quantised like the CPU path's colour code, so both paths glow alike. Eye 1.0
            // gives 31/31 = 1.0; the clamp at 63 caps it near 2.03, reached from pulse 0.5.
            sh.m_173356_("EyeGlow").m_5985_(Math.max(0, Math.min(63, Math.round(eye * 31.0F))) / 31.0F);
            // The packed light holds block in the low 16 bits and sky in the high 16 bits; the
            // overlay is split the same way.
            sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
            sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
            RenderType rt = type(housing);
            rt.m_110185_();
            VertexBuffer vb = VBO[slot];
            vb.m_85921_();
            vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
            VertexBuffer.m_85931_();
            rt.m_110188_();
            return me.t.length / 3;
        } catch (Throwable t) {
            // gpuFailed is never cleared in this class, so every later draw takes the CPU path.
            gpuFailed = true;
            lastError = "gpu draw: " + t;
            LOG.error("Superman Rise: the arc reactor's static buffers failed, the CPU draws it", t);
            return 0;
        }
    }

    /** Builds at most one missing buffer per call; true once there is nothing left to
     *  build (or the GPU path is off). */
    static boolean prewarm() {
        // True here means there is nothing to build, not that buffers exist.
        if (!enabled || gpuFailed || PbrBodyGpu43.helmShader == null || !PbrBodyGpu43.ok()) return true;
        load();
        // The buffer must belong to the mesh that will be drawn, not just fill the slot.
        int l = level();
        Mesh h = housing();
        // The slot is the current level even when housing() returned another level's mesh,
        // matching the slot drawGpu will use.
        if (h != null && (VBO[l] == null || VBO_OF[l] != h)) { prebuild(l, h); return false; }
        if (socket != null && (VBO[3] == null || VBO_OF[3] != socket)) { prebuild(3, socket); return false; }
        return true;
    }

    /** Draws the housing, then the socket, once through {@link GpuWarm43#run} so their
     *  pipelines are ready before the first real frame; the counters are put back
     *  afterwards. Returns true when both stages are done. */
    public static boolean warm() {
        if (!enabled || gpuFailed || warmStep >= 2) return true;
        final boolean housing = warmStep == 0;
        if (housing ? !housingReady() : !socketReady()) {
            // Not ready: give up on this stage after WARM_TRIES frames.
            if (++warmTries > WARM_TRIES) { warmStep++; warmTries = 0; }
            return warmStep >= 2;
        }
        // The warm-up is not a real draw: keep the counters as they were.
        long hd = housingDraws, sd = socketDraws, gd = gpuDraws, cd = cpuDraws;
        int lt = lastTris, ll = lastLevel;
        double lm = lastMs;
        final float s = 1.0F / 64.0F;
        Aff a = new Aff();
        // A 1/64 scale at the origin keeps the warm-up draw tiny.
        a.set(new float[3], new float[]{s, 0.0F, 0.0F}, new float[]{0.0F, s, 0.0F}, new float[]{0.0F, 0.0F, s});
        MultiBufferSource.BufferSource src = Minecraft.m_91087_().m_91269_().m_110104_();
        GpuWarm43.run(() -> {
            if (housing) {
                drawHousing(src, a, HOUSING_ZB, 15728880, OverlayTexture.f_118083_, 0.0F, false);
            } else {
                drawSocket(src, a, 15728880, OverlayTexture.f_118083_, 0.0F, false);
            }
            // The batch is flushed inside the warm-up run so the draw happens there.
            src.m_109911_();
        });
        // Not a draw: a warmup.
        housingDraws = hd; socketDraws = sd; gpuDraws = gd; cpuDraws = cd;
        lastTris = lt; lastLevel = ll; lastMs = lm;
        warmStep++;
        return warmStep >= 2;
    }

    private static void prebuild(int slot, Mesh me) {
        try {
            if (VBO[slot] != null) VBO[slot].close();
            VBO[slot] = build(me);
            VBO_OF[slot] = me;
            gpuBuilds++;
        } catch (Throwable t) {
            gpuFailed = true;
            lastError = "gpu build: " + t;
            LOG.error("Superman Rise: the arc reactor's static buffers failed, the CPU draws it", t);
        }
    }

    static VertexBuffer build(Mesh me) {
        float[] v = me.v;
        int[] t = me.t;
        // Each index becomes its own vertex (the buffer is not indexed), so capacity is indices ×
        // vertex size.
        BufferBuilder b = PbrBodyGpu43.builder(t.length * PbrBodyGpu43.FORMAT.m_86020_());
        b.m_166779_(VertexFormat.Mode.TRIANGLES, PbrBodyGpu43.FORMAT);
        for (int k = 0; k < t.length; k++) {
            int o = t[k] * STRIDE;
            b.m_5483_(v[o], v[o + 1], v[o + 2]);
            b.m_7421_(v[o + 10], v[o + 11]);
            b.m_5832_(0, v[o + 3]); b.m_5832_(4, v[o + 4]); b.m_5832_(8, v[o + 5]);
            b.m_5751_();
            b.m_5832_(0, v[o + 6]); b.m_5832_(4, v[o + 7]); b.m_5832_(8, v[o + 8]);
            // The tangent's w is reduced to ±1 from its sign; zero counts as negative.
            b.m_5832_(12, v[o + 9] > 0.0F ? 1.0F : -1.0F);
            b.m_5751_();
            b.m_5832_(0, 0.0F); // the last element is zero for this mesh
            b.m_5751_();
            b.m_5752_();
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    /** Draws a glow mesh from a GPU shell, built once per mesh with the vertices pushed
     *  out along their normals by {@code out}. False when the GPU route is not available. */
    static boolean glowLayerGpu(MultiBufferSource src, RenderType rt, Aff a, Mesh g,
                                float out, float c) {
        // True means nothing needs drawing, so the caller also skips the CPU fallback.
        if (c <= 0.005F) return true;
        if (!GlowGpu43.ready()) return false;
        GlowGpu43.Shell s = SHELLS.get(g);
        // A failed build stores null. containsKey keeps that from being retried every frame;
        // preload clears the map.
        if (s == null && !SHELLS.containsKey(g)) {
            float[] v = g.v;
            int n = v.length / STRIDE;
            float[] xyz = new float[n * 3];
            float[] uv = new float[n * 2];
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE;
                // The push along the normals is baked into the shell once per mesh, so each mesh
                // must always be drawn with the same out value.
                xyz[i * 3] = v[o] + v[o + 3] * out;
                xyz[i * 3 + 1] = v[o + 1] + v[o + 4] * out;
                xyz[i * 3 + 2] = v[o + 2] + v[o + 5] * out;
                uv[i * 2] = v[o + 10];
                uv[i * 2 + 1] = v[o + 11];
            }
            s = GlowGpu43.build(xyz, uv, g.t);
            SHELLS.put(g, s);
        }
        return s != null && GlowGpu43.draw(src, rt, s, a.m, false, c, c, c, 1.0F);
    }

    /** The ring as a GPU shell of its own, for the shadow decal. */
    static GlowGpu43.Shell ringShell() {
        if (ring == null || !GlowGpu43.ready()) return null;
        // The spill at line 523 looks up this same shell by the ring mesh. That only works because
        // both use an out of 0.
        if (!SHELLS.containsKey(ring)) {
            float[] v = ring.v;
            int n = v.length / STRIDE;
            float[] xyz = new float[n * 3];
            float[] uv = new float[n * 2];
            for (int i = 0; i < n; i++) {
                int o = i * STRIDE;
                xyz[i * 3] = v[o];
                xyz[i * 3 + 1] = v[o + 1];
                xyz[i * 3 + 2] = v[o + 2];
                uv[i * 2] = v[o + 10];
                uv[i * 2 + 1] = v[o + 11];
            }
            // This is stored even when the build returns null, so a failed ring shell is not
            // rebuilt until the next preload.
            SHELLS.put(ring, GlowGpu43.build(xyz, uv, ring.t));
        }
        return SHELLS.get(ring);
    }

    static final Map<Mesh, GlowGpu43.Shell> SHELLS = new IdentityHashMap<>();

    /**
     * Draws a glow mesh on the CPU, pushed out along its normals by {@code out}, at
     * brightness {@code c}, full bright.
     */
    static void glowLayer(VertexConsumer vc, Aff a, Mesh g, float out, float c) {
        if (c <= 0.005F) return;
        float[] v = g.v;
        int[] t = g.t;
        for (int k = 0; k < t.length; k++) {
            int o = t[k] * STRIDE;
            a.point(v[o] + v[o + 3] * out, v[o + 1] + v[o + 4] * out, v[o + 2] + v[o + 5] * out, T3);
            vc.m_5954_(T3[0], T3[1], T3[2], c, c, c, 1.0F,
                    v[o + 10], v[o + 11], OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
            // repeat each triangle's last vertex so it fills a quad
            if (k % 3 == 2)
                vc.m_5954_(T3[0], T3[1], T3[2], c, c, c, 1.0F,
                        v[o + 10], v[o + 11], OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
        }
    }

    /** Draws a mesh on the CPU with one colour, used for the ring's shadow and spill;
     *  each triangle's last vertex is repeated to fill a quad. */
    static void decal(VertexConsumer vc, Aff a, Mesh g, float r, float gr, float b, float al,
                      int light, int overlay) {
        float[] v = g.v;
        int[] t = g.t;
        for (int k = 0; k < t.length; k++) {
            int o = t[k] * STRIDE;
            a.point(v[o], v[o + 1], v[o + 2], T3);
            a.dir(v[o + 3], v[o + 4], v[o + 5], N3);
            vc.m_5954_(T3[0], T3[1], T3[2], r, gr, b, al,
                    v[o + 10], v[o + 11], overlay, light, N3[0], N3[1], N3[2]);
            if (k % 3 == 2)
                vc.m_5954_(T3[0], T3[1], T3[2], r, gr, b, al,
                        v[o + 10], v[o + 11], overlay, light, N3[0], N3[1], N3[2]);
        }
    }

    /**
     * The halo at the reactor core: a wide cyan sprite and a tighter white one, faded by
     * how much the reactor faces the viewer, brighter in the dark and with the pulse, and
     * pulled a little toward the viewer.
     */
    static void halo(MultiBufferSource src, Aff a, float[] core, int light, float pulse, float size) {
        a.point(core[0], core[1], core[2], T3);
        float x = T3[0], y = T3[1], z = T3[2];
        float dist = (float) Math.sqrt(x * x + y * y + z * z);
        if (dist < 0.001F) return;
        a.dir(0.0F, 0.0F, -1.0F, N3);
        // This is the cosine between the reactor's model -z and the direction to the viewer at the
        // origin. It is positive when the front faces the camera.
        float facing = -(N3[0] * x + N3[1] * y + N3[2] * z) / dist;
        // 0 when seen edge-on, 1 when facing the viewer
        float f = Mth.m_14036_((facing + 0.15F) / 0.5F, 0.0F, 1.0F);
        // a pulse keeps the halo visible from any angle
        f = Math.max(f, 0.5F * pulse);
        if (f <= 0.0F) return;
        // step the sprites toward the viewer
        float pull = Math.min(0.15F, 0.1F * dist);
        // Position and radius both scale by kk, so moving the sprites closer does not change their
        // size on screen.
        float kk = (dist - pull) / dist;
        x *= kk; y *= kk; z *= kk;
        // Strength runs from 0.22 in full light to 1.0 in full dark.
        float strength = 0.22F + 0.78F * darkness(light);
        float grow = (1.0F + 0.8F * pulse) * size;
        float m = 1.0F + 2.5F * pulse;
        VertexConsumer out = src.m_6299_(Mk85Render43.Types.glow(Mk85Render43.BLOOM));
        // The radius is 0.0875 × unit × 16 × kk × grow. With unit 1/16 and no pulse that is 0.0875
        // × kk.
        sprite(out, x, y, z, 0.0875F * a.unit * 16.0F * kk * grow, HALO, 0.9F * strength * f * m);
        sprite(out, x, y, z, 0.034375F * a.unit * 16.0F * kk * grow, WHITE, 0.8F * strength * f * m);
    }

    static void sprite(VertexConsumer out, float x, float y, float z, float rad,
                       float[] rgb, float a) {
        // brightness above 1 stacks more copies, at most four
        int rep = 0;
        // Intensity above 1 stacks full copies plus a remainder: 2.3 draws quads at 1, 1 and 0.3.
        // There are never more than four, so intensity beyond 4 is lost.
        while (a > 0.004F && rep < 4) {
            float aa = Math.min(1.0F, a);
            float r = rgb[0] * aa;
            float g = rgb[1] * aa;
            float b = rgb[2] * aa;
            out.m_5954_(x - rad, y - rad, z, r, g, b, 1.0F,
                    0.0F, 1.0F, OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
            out.m_5954_(x + rad, y - rad, z, r, g, b, 1.0F,
                    1.0F, 1.0F, OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
            out.m_5954_(x + rad, y + rad, z, r, g, b, 1.0F,
                    1.0F, 0.0F, OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
            out.m_5954_(x - rad, y + rad, z, r, g, b, 1.0F,
                    0.0F, 0.0F, OverlayTexture.f_118083_, 0xF000F0, 0.0F, 0.0F, 1.0F);
            haloSprites++;
            a -= 1.0F;
            rep++;
        }
    }

    // ── light tint ─────────────────────────────────────────────────────────────

    /** The reactor's light colour while enabled, otherwise the given channel. */
    public static float lightR(float r) {
        return enabled ? HALO[0] : r;
    }

    public static float lightG(float g) {
        return enabled ? HALO[1] : g;
    }

    public static float lightB(float b) {
        return enabled ? HALO[2] : b;
    }

    // ── packing ────────────────────────────────────────────────────────────────

    /** Octahedral encode into {@link #OCT}. */
    static void oct(float x, float y, float z) {
        // The 1e-12 keeps a zero vector from dividing 0 by 0.
        float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12F;
        float a = x / s, b = y / s;
        // The lower hemisphere is folded over the diagonals, so every direction lands in [-1, 1]².
        if (z < 0.0F) {
            float na = (1.0F - Math.abs(b)) * (a >= 0.0F ? 1.0F : -1.0F);
            float nb = (1.0F - Math.abs(a)) * (b >= 0.0F ? 1.0F : -1.0F);
            a = na; b = nb;
        }
        OCT[0] = a; OCT[1] = b;
    }

    /** Quantises a channel to 8 bits: clamp, round, then the centre of that byte. */
    static float b8(float v) {
        // For example, 0.5 → 127.5 → 128 → 128.5 / 255. Values outside [0, 1] clamp first.
        return (Math.round(Mth.m_14036_(v, 0.0F, 1.0F) * 255.0F) + 0.5F) / 255.0F;
    }

    // ── counters ───────────────────────────────────────────────────────────────

    public static long housingDraws;
    public static long socketDraws;
    /** Draws that went through the static buffers. */
    public static long gpuDraws;
    public static long cpuDraws;
    public static long gpuBuilds;
    public static long haloSprites;
    public static int lastTris;
    public static int lastLevel;
    public static double lastMs;
    public static String lastError = "";
}
