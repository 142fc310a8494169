/*
 * Draws nearby living entities a second time after particles while the player's X-ray ability is
 * on. Each frame, render picks entities near the player and runs each one's own renderer twice
 * through custom MultiBufferSource lambdas. The first pass goes into Silhouette, which turns every
 * textured quad into eight offset copies coloured by whether the entity is an Enemy. The second
 * goes into Tint, which passes the quads on with a fixed m_7120_ value. ThroughWall caches one
 * render type per texture for each pass, and DISCARD swallows all other geometry. The static
 * drawing flag, true only inside render, lets names deny name tags for these extra draws.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Renders living entities through terrain while X-ray vision is active. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class XrayRenderer {
    /**
     * Two separate buffer sources let one pass be flushed with m_109911_ without touching the
     * other. Both are static and reused every frame, and each starts from a BufferBuilder sized
     * 256 * 1024.
     */
    private static final MultiBufferSource.BufferSource BUFFER =
        MultiBufferSource.m_109898_(new BufferBuilder(256 * 1024));
    private static final MultiBufferSource.BufferSource OUTLINES =
        MultiBufferSource.m_109898_(new BufferBuilder(256 * 1024));
    /**
     * True only from just before the entity loop in render until its outer finally; names reads
     * it, so name tag events raised by the renderer calls in that window are denied.
     */
    private static boolean drawing;

    private XrayRenderer() {}

    @SubscribeEvent
    public static void names(RenderNameTagEvent event) {
        // Outside render the flag is false, so ordinary name tag events are left alone.
        if (drawing) event.setResult(Event.Result.DENY);
    }

    /**
     * Draws a coloured screen-space contour and a tinted body for every living
     * entity within 50 blocks of the player.
     */
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage draws; every other stage of the event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn unless f_91073_ and f_91074_ are both set and ClientPowers reports the
        // player as suited with xray() on. The null checks come first, so the ClientPowers calls
        // never receive null.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !ClientPowers.suited(minecraft.f_91074_)
                || !ClientPowers.getAbilities(minecraft.f_91074_).xray()) return;

        PoseStack pose = event.getPoseStack();
        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // viewProjection is projection times model-view. It is built once per frame and shared by
        // every Silhouette below, and inverse maps clip space back, so Silhouette can shift a
        // vertex on screen and return it to its input space. Both matrices are only read through
        // transform afterwards.
        Matrix4f viewProjection = new Matrix4f(RenderSystem.getProjectionMatrix())
            .mul(RenderSystem.getModelViewMatrix());
        Matrix4f inverse = new Matrix4f(viewProjection).invert();
        // lineWidth is the m_85442_ size divided by 360, passed to Mth.m_14036_ together with the
        // bounds 1.75 and 4.0.
        float lineWidth = Mth.m_14036_(minecraft.m_91268_().m_85442_() / 360.0F, 1.75F, 4.0F);
        // pixelX and pixelY express lineWidth in normalized device units, where the -1..1 range
        // spans 2 units. For example, a lineWidth of 3 over a size of 1920 gives 6 / 1920 =
        // 0.003125.
        float pixelX = lineWidth * 2.0F / minecraft.m_91268_().m_85441_();
        float pixelY = lineWidth * 2.0F / minecraft.m_91268_().m_85442_();

        // Set before any renderer runs and cleared in the finally, so an exception from one entity
        // cannot leave name tags denied in later frames.
        drawing = true;
        try {
            // The query box is the player's box grown by 50.
            for (LivingEntity entity : minecraft.f_91073_.m_45976_(
                    LivingEntity.class,
                    minecraft.f_91074_.m_20191_().m_82400_(50.0))) {
                // Skips the player itself, entities failing the m_6084_ or m_5833_ checks, and any
                // whose m_20280_ value exceeds 2500, which is 50 × 50, the same 50 used for the
                // box.
                if (entity == minecraft.f_91074_ || !entity.m_6084_()
                    || entity.m_5833_()
                    || entity.m_20280_(minecraft.f_91074_) > 2500.0) continue;
                EntityRenderer<? super LivingEntity> renderer =
                    minecraft.m_91290_().m_114382_(entity);
                // hostile is fixed per entity and captured by the contour lambda, so each
                // Silhouette colours its copies for that entity alone.
                boolean hostile = entity instanceof Enemy;
                // Accepts only composite render types in format f_85812_ whose texture shard
                // yields a location. Each such request gets a new Silhouette writing to OUTLINES
                // under the contour type for that texture. Anything else, including a composite
                // type with an empty texture, goes to DISCARD.
                MultiBufferSource contour = type -> {
                    if (type.m_110508_().equals(DefaultVertexFormat.f_85812_)
                        && type instanceof RenderType.CompositeRenderType composite) {
                        Optional<ResourceLocation> texture = composite.m_173265_()
                            .f_110576_.m_142706_();
                        return texture.map(id -> (VertexConsumer) new Silhouette(
                            OUTLINES.m_6299_(ThroughWall.contourType(id)), viewProjection,
                            inverse, pixelX, pixelY, hostile)).orElse(DISCARD);
                    }
                    return DISCARD;
                };
                // Same filter as the contour source, but the matching BUFFER consumer for
                // ThroughWall.type is wrapped in a Tint, so body vertices keep the colour and UV
                // the renderer gives them.
                MultiBufferSource body = type -> {
                    if (type.m_110508_().equals(DefaultVertexFormat.f_85812_)
                        && type instanceof RenderType.CompositeRenderType composite) {
                        Optional<ResourceLocation> texture = composite.m_173265_()
                            .f_110576_.m_142706_();
                        return texture.map(id -> (VertexConsumer) new Tint(
                            BUFFER.m_6299_(ThroughWall.type(id)))).orElse(DISCARD);
                    }
                    return DISCARD;
                };
                // The position is camera-relative: the interpolated position minus the camera,
                // plus the renderer's m_7860_ offset. The translation below therefore places the
                // model relative to the view.
                Vec3 position = entity.m_20318_(partial).m_82546_(camera)
                    .m_82549_(renderer.m_7860_(entity, partial));
                // The finally below calls m_85849_ even if a renderer throws, so every m_85836_
                // here is matched on the event's pose stack.
                pose.m_85836_();
                pose.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
                try {
                    // The contour pass is flushed before the body pass starts.
                    renderer.m_7392_(entity, Mth.m_14189_(partial, entity.f_19859_,
                        entity.m_146908_()), partial, pose, contour, 0xF000F0);
                    // Flushing each source right after its pass draws this entity's geometry
                    // before the next entity is queued.
                    OUTLINES.m_109911_();
                    renderer.m_7392_(entity, Mth.m_14189_(partial, entity.f_19859_,
                        entity.m_146908_()), partial, pose, body, 0xF000F0);
                    BUFFER.m_109911_();
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            drawing = false;
            // Flushing both sources again in the finally sends out anything queued before an
            // exception, so no vertices carry over into the next frame.
            OUTLINES.m_109911_();
            BUFFER.m_109911_();
        }
    }

    /**
     * Collects four vertices at a time, taking the position from m_5483_ and the UV from m_7421_.
     * It ignores colour, the int pairs and m_5601_. On every fourth m_5752_ it emits eight copies
     * of the quad, each shifted by the pixel step in a different direction. Together the copies
     * cover the quad grown outward by that step.
     */
    private static final class Silhouette implements VertexConsumer {
        /**
         * Eight unit directions 45 degrees apart; 0.7071 is about 1/√2, so the diagonal entries
         * also have length 1.
         */
        private static final float[][] OFFSETS = {
            {1F, 0F}, {0.7071F, 0.7071F}, {0F, 1F}, {-0.7071F, 0.7071F},
            {-1F, 0F}, {-0.7071F, -0.7071F}, {0F, -1F}, {0.7071F, -0.7071F}
        };
        private final VertexConsumer out;
        private final Matrix4f clip;
        private final Matrix4f inverse;
        private final float pixelX;
        private final float pixelY;
        private final boolean hostile;
        /**
         * Scratch storage reused for every quad. corners, us and vs are indexed by index, and
         * shifted is rewritten for each emitted vertex, so nothing is allocated per vertex.
         */
        private final Vector4f[] corners = {new Vector4f(), new Vector4f(),
            new Vector4f(), new Vector4f()};
        private final Vector4f shifted = new Vector4f();
        private final float[] us = new float[4];
        private final float[] vs = new float[4];
        /**
         * Counts vertices of the current quad from 0 to 3. Calls must arrive as m_5483_ and
         * m_7421_ for one vertex, then m_5752_, because both setters write to the slot that index
         * points at.
         */
        private int index;

        Silhouette(VertexConsumer out, Matrix4f clip, Matrix4f inverse,
                float pixelX, float pixelY, boolean hostile) {
            this.out = out;
            this.clip = clip;
            this.inverse = inverse;
            this.pixelX = pixelX;
            this.pixelY = pixelY;
            this.hostile = hostile;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // w is set to 1 so that the clip transform in m_5752_ treats the point as a position.
            corners[index].set((float) x, (float) y, (float) z, 1F);
            return this;
        }

        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { us[index] = u; vs[index] = v; return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }

        @Override
        public void m_5752_() {
            // The first three m_5752_ calls only advance index. index is reset before emitting, so
            // the next incoming vertex starts a fresh quad.
            if (++index < 4) return;
            index = 0;
            // Transforms the corners in place into clip space, replacing the positions stored by
            // m_5483_.
            for (Vector4f corner : corners) clip.transform(corner);
            // Emit the quad eight times, shifted in clip space around a circle.
            for (float[] offset : OFFSETS) {
                for (int i = 0; i < 4; i++) {
                    Vector4f p = shifted.set(corners[i]);
                    // Scaling by w makes the shift survive the perspective divide. After dividing
                    // by w, x moves by exactly offset[0] * pixelX, for example 0.7071 * 0.003125 ≈
                    // 0.00221 on a diagonal.
                    p.x += offset[0] * pixelX * p.w;
                    p.y += offset[1] * pixelY * p.w;
                    inverse.transform(p);
                    // A w within 1e-5 of zero is replaced by 1, so the point is used undivided
                    // instead of being divided by almost nothing.
                    float w = Math.abs(p.w) < 1.0E-5F ? 1F : p.w;
                    // The colour comes from hostile, not from the input vertex: one fixed opaque
                    // RGBA for Enemy entities and another for the rest. It is paired with the
                    // stored UV of the same corner.
                    out.m_5483_(p.x / w, p.y / w, p.z / w)
                        .m_6122_(hostile ? 255 : 45, hostile ? 77 : 224,
                            hostile ? 86 : 255, 255)
                        .m_7421_(us[i], vs[i]).m_5752_();
                }
            }
        }

        /**
         * These two calls do nothing here, so the renderer's calls to them never reach the outline
         * output.
         */
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    }

    /**
     * Forwards every call unchanged to out, except m_7120_, whose arguments are always replaced
     * with 240 and 240. Every body vertex therefore gets the same value there, whatever the
     * renderer passed.
     */
    private static final class Tint implements VertexConsumer {
        private final VertexConsumer out;
        Tint(VertexConsumer out) { this.out = out; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { out.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(240, 240); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { out.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { out.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { out.m_141991_(); }
    }

    /**
     * Shared sink for render types the lambdas do not redirect. Every call is dropped, and
     * chaining calls return the same instance, so such geometry never reaches a buffer.
     */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
        @Override public void m_5752_() {}
        @Override public void m_7404_(int r, int g, int b, int a) {}
        @Override public void m_141991_() {}
    };

    /** Per-texture render types for the body and contour passes. */
    private static final class ThroughWall extends RenderType {
        /**
         * One render type per texture, created on first use by computeIfAbsent and kept for the
         * rest of the run, so later frames reuse the same instance. TYPES serves the body pass and
         * OUTLINE_TYPES the contour pass.
         */
        private static final Map<ResourceLocation, RenderType> TYPES =
            new HashMap<>();
        private static final Map<ResourceLocation, RenderType> OUTLINE_TYPES =
            new HashMap<>();

        ThroughWall(String name, VertexFormat format, VertexFormat.Mode mode,
                int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                Runnable setupState, Runnable clearState) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                setupState, clearState);
        }

        /**
         * Body types keep the incoming f_85812_ format, and their second boolean is true where
         * contour types pass false. Only the texture shard varies between entries.
         */
        static RenderType type(ResourceLocation texture) {
            return TYPES.computeIfAbsent(texture, id -> m_173215_(
                "superman_xray_body", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256 * 1024, false, true,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                    .m_110685_(f_110139_).m_110663_(f_110111_).m_110687_(f_110115_)
                    .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110158_)
                        .m_110691_(false)));
        }

        /**
         * Contour types differ from body types in format (f_85818_), in a shader shard built from
         * GameRenderer::m_172712_, and in the state shards set after the texture.
         */
        static RenderType contourType(ResourceLocation texture) {
            return OUTLINE_TYPES.computeIfAbsent(texture, id -> m_173215_(
                "superman_xray_contour", DefaultVertexFormat.f_85818_,
                VertexFormat.Mode.QUADS, 256 * 1024, false, false,
                RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172712_))
                    .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                    .m_110685_(f_110134_).m_110663_(f_110111_).m_110687_(f_110115_)
                    .m_110661_(f_110110_).m_110691_(false)));
        }
    }
}
