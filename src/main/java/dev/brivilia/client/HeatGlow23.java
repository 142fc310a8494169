/*
 * Collects heat-beam segments during a frame and draws them later in one batch as additive quads
 * that face the camera, using a shader registered on the mod bus. Callers run begin to clear the
 * list and the per-frame counters, then capture or captureBlast for each segment, then flush,
 * which draws and empties the list. A segment is rejected until the shader has loaded, once 512
 * are pending, or when its values are tiny, non-finite or out of range. Each beam is cut into
 * slices whose width eases from near to far and carries a small sine ripple.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Additive, camera-facing bloom around heat beams. Beams are captured during the
 * frame and drawn together in {@link #flush()} with a private shader
 * ({@code heat_bloom23}) and render type.
 */
@Mod.EventBusSubscriber(
        modid = "brivilia",
        bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class HeatGlow23 {
    /**
     * Static list shared by capture and flush; it holds at most MAX_BEAMS entries.
     */
    private static final List<Beam> PENDING = new ArrayList<>();
    private static ShaderInstance shader;
    private static final int MAX_BEAMS = 512;
    /**
     * lastCapturedBeams and lastRenderedQuads are reset by begin; totalRenderedQuads and
     * blastCaptures are never reset here.
     */
    public static int lastCapturedBeams;
    public static int lastRenderedQuads;
    public static long totalRenderedQuads;
    public static long blastCaptures;

    private HeatGlow23() {
    }

    /** Bloom half-width as a multiple of the beam width. */
    static final double HALO_RADIUS = 1.85;

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // The shader field is set through the callback once loading finishes; until then every
        // capture is rejected.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                new ResourceLocation("brivilia", "heat_bloom23"),
                DefaultVertexFormat.f_85818_),
                loaded -> shader = loaded);
    }

    /** Clears beams left over from a previous frame and resets the counters. */
    public static void begin() {
        PENDING.clear();
        lastCapturedBeams = 0;
        lastRenderedQuads = 0;
    }

    /** True once the shader has been loaded. */
    public static boolean isShaderReady() {
        return shader != null;
    }

    /**
     * Captures one beam segment for the bloom pass. Intensity is capped at 1.
     * The caller's vertex consumer is ignored; drawing happens in {@link #flush()}.
     */
    public static void capture(VertexConsumer ignored, Matrix4f pose, Vec3 start, Vec3 end,
                               Vec3 camera, float beamNear, float beamFar,
                               float intensity, float phase, int layer, boolean firstPerson) {
        capture(pose, start, end, camera, beamNear, beamFar, intensity, phase, layer, false);
    }

    /**
     * Captures one blast segment; blast segments get a weaker width ripple and a
     * reduced blue channel.
     */
    public static void captureBlast(VertexConsumer ignored, Matrix4f pose, Vec3 start, Vec3 end,
                                    Vec3 camera, float beamNear, float beamFar,
                                    float intensity, float phase, int layer, boolean firstPerson) {
        // Counts only blast segments that were actually accepted.
        if (capture(pose, start, end, camera, beamNear, beamFar, intensity, phase, layer, true)) {
            blastCaptures++;
        }
    }

    /** Blue channel for blast bloom: 0.5, or 0.6 for odd layers. */
    public static float blastBloomBlue(int layer) {
        // Uses the low bit of the layer, so layers 0 and 2 give 0.5, while layers 1 and -1 give
        // 0.6.
        return 0.50f + 0.10f * (layer & 1);
    }

    private static boolean capture(Matrix4f pose, Vec3 start, Vec3 end, Vec3 camera,
                                   float beamNear, float beamFar, float intensity,
                                   float phase, int layer, boolean blast) {
        // A segment is rejected when the shader is not loaded, the list is full, the intensity is
        // 0.001 or below, or any width, intensity or phase value is non-finite.
        if (shader == null || PENDING.size() >= MAX_BEAMS || intensity <= 0.001f
                || !Float.isFinite(beamNear) || !Float.isFinite(beamFar)
                || !Float.isFinite(intensity) || !Float.isFinite(phase)) {
            return false;
        }
        double length = length(start, end);
        // Lengths outside 0.001..64 are dropped; this also keeps the division by length in draw
        // away from zero.
        if (!Double.isFinite(length) || length < 0.001 || length > 64.0) return false;
        // The pose is copied, so later changes to the caller's matrix do not move the captured
        // beam; intensity is capped at 1.
        PENDING.add(new Beam(new Matrix4f(pose), start, end, camera, beamNear, beamFar,
                Math.min(intensity, 1f), phase, layer, blast));
        lastCapturedBeams++;
        return true;
    }

    /** Draws all captured beams in one batch and clears them. */
    public static void flush() {
        if (PENDING.isEmpty()) return;
        try {
            if (shader == null) return;
            // The Phase uniform comes from the first pending beam only, so every beam in the batch
            // shares it, while each beam's width ripple still uses that beam's own phase.
            shader.m_173356_("Phase").m_5985_(PENDING.get(0).phase);
            MultiBufferSource.BufferSource source =
                    Minecraft.m_91087_().m_91269_().m_110104_();
            VertexConsumer out = source.m_6299_(GlowType.BLOOM);
            for (Beam beam : PENDING) draw(out, beam);
            // The bloom batch is ended right away, so it is drawn at flush time rather than with
            // later geometry.
            source.m_109912_(GlowType.BLOOM);
        } finally {
            // Clearing in finally empties the list even when the shader is missing or drawing
            // throws.
            PENDING.clear();
        }
    }

    private static void draw(VertexConsumer out, Beam beam) {
        double dx = beam.end.f_82479_ - beam.start.f_82479_;
        double dy = beam.end.f_82480_ - beam.start.f_82480_;
        double dz = beam.end.f_82481_ - beam.start.f_82481_;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= length;
        dy /= length;
        dz /= length;
        double midX = (beam.start.f_82479_ + beam.end.f_82479_) * 0.5;
        double midY = (beam.start.f_82480_ + beam.end.f_82480_) * 0.5;
        double midZ = (beam.start.f_82481_ + beam.end.f_82481_) * 0.5;
        double toCameraX = beam.camera.f_82479_ - midX;
        double toCameraY = beam.camera.f_82480_ - midY;
        double toCameraZ = beam.camera.f_82481_ - midZ;
        // The cross product of the beam direction and the vector to the camera gives a side axis
        // perpendicular to both, so each quad spreads across the view.
        double sideX = dy * toCameraZ - dz * toCameraY;
        double sideY = dz * toCameraX - dx * toCameraZ;
        double sideZ = dx * toCameraY - dy * toCameraX;
        double side = Math.sqrt(sideX * sideX + sideY * sideY + sideZ * sideZ);
        // If the camera lies on the beam line, the fallback is the horizontal perpendicular (-dz,
        // 0, dx). A vertical beam makes that zero as well, which leads to the x-axis fallback.
        if (side < 1.0e-7) {
            sideX = -dz;
            sideY = 0;
            sideZ = dx;
            side = Math.hypot(sideX, dx);
        }
        if (side < 1.0e-7) {
            sideX = 1;
            sideY = 0;
            sideZ = 0;
            side = 1;
        }
        sideX /= side;
        sideY /= side;
        sideZ /= side;
        // Blast beams keep a tenth of the ripple amplitude.
        double ripple = beam.blast ? 0.1f : 1.0;
        // One slice per 0.9 blocks, clamped to 2..64. A length of 5 gives ceil(5.56) = 6, a length
        // of 0.5 gives 2, and a length of 64 gives 64.
        int slices = Math.max(2, Math.min(64, (int) Math.ceil(length / 0.90)));
        for (int slice = 0; slice < slices; ++slice) {
            double d0 = length * slice / slices;
            double d1 = length * (slice + 1) / slices;
            double w0 = width(beam.nearWidth, beam.farWidth, d0, beam.layer, beam.phase,
                    ripple) * HALO_RADIUS;
            double w1 = width(beam.nearWidth, beam.farWidth, d1, beam.layer, beam.phase,
                    ripple) * HALO_RADIUS;
            // The corners run +w0, -w0, -w1, +w1. The second texture coordinate is 0 on the
            // positive edge and 1 on the negative edge, and the first is the distance along the
            // beam.
            vertex(out, beam, dx, dy, dz, sideX, sideY, sideZ, d0, w0, 0.0f);
            vertex(out, beam, dx, dy, dz, sideX, sideY, sideZ, d0, -w0, 1.0f);
            vertex(out, beam, dx, dy, dz, sideX, sideY, sideZ, d1, -w1, 1.0f);
            vertex(out, beam, dx, dy, dz, sideX, sideY, sideZ, d1, w1, 0.0f);
        }
        lastRenderedQuads += slices;
        totalRenderedQuads += slices;
    }

    /** Beam width at a distance along the beam, with the full ripple. */
    static double width(float near, float far, double traveled, int layer, float phase) {
        double t = Math.min(1.0, traveled / 0.90);
        t = t * t * (3.0 - 2.0 * t);
        double base = near + (far - near) * t;
        return Math.max(0.025, base) * 2.87 * (1.0 + 0.015 * Math.sin(traveled * 3.1 - phase * 24.0f + layer * 0.3));
    }

    /**
     * Beam width eased from near to far over the first 0.9 blocks, with a small
     * travelling sine ripple scaled by {@code ripple}.
     */
    private static double width(float near, float far, double traveled, int layer, float phase,
                                double ripple) {
        // Smoothstep over the first 0.9 blocks, floored at 0.025, multiplied by 2.87, with a
        // ripple of 1.5% times ripple. With near 0.1, far 0.3 and a distance of 0.45, t is 0.5,
        // the base is 0.2 and the width is about 0.574; draw then multiplies it by 1.85 to get
        // about 1.06.
        double t = Math.min(1.0, traveled / 0.90);
        t = t * t * (3.0 - 2.0 * t);
        double base = near + (far - near) * t;
        return Math.max(0.025, base) * 2.87
                * (1.0 + 0.015 * ripple * Math.sin(traveled * 3.1 - phase * 24.0f + layer * 0.3));
    }

    private static double length(Vec3 a, Vec3 b) {
        double dx = b.f_82479_ - a.f_82479_;
        double dy = b.f_82480_ - a.f_82480_;
        double dz = b.f_82481_ - a.f_82481_;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Writes only position, colour and texture coordinates. The position is start + direction *
     * distance + side axis * side; blast beams get a reduced blue channel, and alpha is the capped
     * intensity.
     */
    private static void vertex(VertexConsumer out, Beam beam, double dx, double dy, double dz,
                               double sx, double sy, double sz, double distance, double side, float edge) {
        out.m_252986_(beam.matrix, (float) (beam.start.f_82479_ + dx * distance + sx * side),
                (float) (beam.start.f_82480_ + dy * distance + sy * side),
                (float) (beam.start.f_82481_ + dz * distance + sz * side))
                .m_85950_(1f, 1f, beam.blast ? blastBloomBlue(beam.layer) : 1f, beam.strength)
                .m_7421_((float) distance, edge)
                .m_5752_();
    }

    /**
     * Private render type on the position/color/texture format: additive blend,
     * depth-tested against the world but not writing depth.
     */
    private static final class GlowType extends RenderType {
        /**
         * Blending with source alpha and ONE adds each halo's alpha-scaled colour to what is
         * already there, so overlapping beams brighten; the clear step restores the default blend.
         */
        private static final RenderStateShard.TransparencyStateShard ADDITIVE =
                new RenderStateShard.TransparencyStateShard("heat_bloom23_additive",
                        () -> { RenderSystem.enableBlend(); RenderSystem.blendFunc(
                                GlStateManager.SourceFactor.SRC_ALPHA,
                                GlStateManager.DestFactor.ONE); },
                        () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
        /**
         * The shader is read through a supplier at draw time, so this type can exist before the
         * shader has loaded.
         */
        static final RenderType BLOOM = m_173215_("superman_heat_bloom23",
                DefaultVertexFormat.f_85818_, VertexFormat.Mode.QUADS, 16384,
                false, false, RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_110685_(ADDITIVE).m_110661_(f_110110_).m_110663_(f_110113_)
                        .m_110687_(f_110115_).m_110691_(false));

        /**
         * Present so the nested class can extend RenderType; nothing here creates an instance
         * through it.
         */
        private GlowType(String name, VertexFormat format, VertexFormat.Mode mode,
                         int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                         Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }
    }

    /**
     * nearWidth and farWidth hold beamNear and beamFar, and strength holds the intensity capped at
     * 1.
     */
    private record Beam(Matrix4f matrix, Vec3 start, Vec3 end, Vec3 camera, float nearWidth, float farWidth,
                        float strength, float phase, int layer, boolean blast) {
    }
}
