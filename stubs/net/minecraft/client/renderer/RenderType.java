// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A named batch kind: vertex format, primitive mode and the GL state set around its draw. */
public abstract class RenderType extends RenderStateShard {
    /** Stand-in only: vertices drawn per render type (its name, and its texture if it has one) since the start. */
    private static final Map<String, Long> DRAWN = new ConcurrentHashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // bufferSize, affectsCrumbling and sortOnUpload are dropped here. Minecraft keeps all
        // three, sizing the type's buffer from the first and, from the last, deciding whether
        // quads are sorted before upload.
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
    }

    /** create */
    public static CompositeRenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /** format */
    public VertexFormat m_110508_() {
        return format;
    }

    /** mode */
    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    /** Ends the buffer and draws it with this type's state. */
    public void m_276775_(BufferBuilder buffer, VertexSorting sorting) {
        // The sorting argument is never used. Minecraft hands it to the buffer as its quad sorting
        // when the type sorts on upload, so quads here reach the draw in the order they were
        // added.
        if (!buffer.m_85732_()) return;
        BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
        if (rendered.vertexCount() == 0) {
            rendered.m_231200_();
            return;
        }
        DRAWN.merge(this instanceof CompositeRenderType c ? c.state.f_110576_.m_142706_().map(t -> name + " " + t).orElse(name) : name,
                (long) rendered.vertexCount(), Long::sum);
        m_110185_();
        try {
            BufferUploader.m_231202_(rendered);
        } finally {
            m_110188_();
        }
    }

    /** Stand-in only: vertices drawn per render type (its name, and its texture if it has one) since the start. */
    public static Map<String, Long> drawnVertices() {
        return new TreeMap<>(DRAWN);
    }

    // The game's own render types, one per texture.
    private static final Map<String, CompositeRenderType> CACHE = new ConcurrentHashMap<>();

    private static CompositeRenderType entity(String kind, ResourceLocation texture, ShaderStateShard shader,
                                              TransparencyStateShard transparency, CullStateShard cull, WriteMaskStateShard mask) {
        return CACHE.computeIfAbsent(kind + ":" + texture, k -> m_173215_(kind, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, transparency != f_110134_, CompositeState.m_110628_()
                        .m_173292_(shader).m_173290_(new TextureStateShard(texture, false, false))
                        .m_110685_(transparency).m_110661_(cull).m_110671_(f_110152_).m_110677_(f_110154_)
                        .m_110687_(mask).m_110691_(true)));
    }

    /** entity_cutout (opaque entity skin) */
    public static RenderType m_110452_(ResourceLocation texture) {
        return entity("entity_cutout", texture, f_173072_, f_110134_, f_110158_, f_110114_);
    }

    /** entity_cutout_no_cull */
    public static RenderType m_110458_(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, f_173072_, f_110134_, f_110110_, f_110114_);
    }

    /** entity_translucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return entity("entity_translucent", texture, f_173073_, f_110139_, f_110110_, f_110114_);
    }

    /** entity_shadow */
    public static RenderType m_110485_(ResourceLocation texture) {
        return entity("entity_shadow", texture, f_173073_, f_110139_, f_110158_, f_110115_);
    }

    /** eyes (glowing, additive) */
    public static RenderType m_110488_(ResourceLocation texture) {
        // In Minecraft the eyes type has no lightmap or overlay, but the shared helper turns both
        // on here; their shards do nothing in this stub either way.
        return entity("eyes", texture, f_173068_, f_110135_, f_110110_, f_110115_);
    }

    /** entity_translucent_emissive */
    public static RenderType m_234338_(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture, f_173114_, f_110139_, f_110110_, f_110115_);
    }

    /** crumbling (block breaking cracks), drawn over the block */
    public static RenderType m_110494_(ResourceLocation texture) {
        // Minecraft's crumbling type multiplies the cracks into the block with a blend of its own
        // and draws them with a polygon offset. This stub uses plain translucent blending and the
        // translucent entity shader, with no offset.
        return CACHE.computeIfAbsent("crumbling:" + texture, k -> m_173215_("crumbling", DefaultVertexFormat.f_85811_,
                VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_().m_173292_(f_173073_)
                        .m_173290_(new TextureStateShard(texture, false, false)).m_110685_(f_110139_)
                        .m_110687_(f_110115_).m_110691_(false)));
    }

    private static final CompositeRenderType LIGHTNING = m_173215_("lightning", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_().m_173292_(f_173091_)
                    .m_110685_(f_110136_).m_110687_(f_110114_).m_110691_(false));
    private static final CompositeRenderType DEBUG_QUADS = m_173215_("debug_quads", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, true, CompositeState.m_110628_().m_173292_(f_173104_)
                    .m_110685_(f_110139_).m_110661_(f_110110_).m_110691_(false));
    private static final CompositeRenderType GUI = m_173215_("gui", DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS, 256, false, false, CompositeState.m_110628_().m_173292_(f_173104_)
                    .m_110685_(f_110139_).m_110663_(f_110113_).m_110691_(false));

    /** lightning: position and colour, additive */
    public static RenderType m_110502_() {
        return LIGHTNING;
    }

    /** debug quads: position and colour, translucent, both sides */
    public static RenderType m_269166_() {
        return DEBUG_QUADS;
    }

    /** gui: position and colour, translucent */
    public static RenderType m_285907_() {
        return GUI;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::m_110185_),
                    () -> state.states.forEach(RenderStateShard::m_110188_));
            this.state = state;
        }

        /** state */
        public CompositeState m_173265_() {
            return state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        public final EmptyTextureStateShard f_110576_;
        private final boolean outline;
        final ImmutableList<RenderStateShard> states;

        private CompositeState(Builder b, boolean outline) {
            this.f_110576_ = b.texture;
            this.outline = outline;
            // Minecraft's list also holds layering, line-width and colour-logic shards. The
            // builder here has no setters for them, so no type in this stub gets a polygon or view
            // offset.
            this.states = ImmutableList.of(b.texture, b.shader, b.transparency, b.depthTest, b.cull, b.lightmap, b.overlay,
                    b.texturing, b.output, b.writeMask);
        }

        /** builder */
        public static Builder m_110628_() {
            return new Builder();
        }

        @Override
        public String toString() {
            return states + (outline ? " outline" : "");
        }

        public static final class Builder {
            private EmptyTextureStateShard texture = new EmptyTextureStateShard();
            private RenderStateShard shader = new ShaderStateShard(() -> null);
            private RenderStateShard transparency = f_110134_;
            private RenderStateShard depthTest = f_110113_;
            private RenderStateShard cull = f_110158_;
            private RenderStateShard lightmap = new LightmapStateShard(false);
            private RenderStateShard overlay = new OverlayStateShard(false);
            private RenderStateShard texturing = new TexturingStateShard("default_texturing", () -> { }, () -> { });
            private RenderStateShard output = new OutputStateShard("main_target", () -> { }, () -> { });
            private RenderStateShard writeMask = f_110114_;

            /** texture */
            public Builder m_173290_(EmptyTextureStateShard s) { texture = s; return this; }
            /** shader */
            public Builder m_173292_(ShaderStateShard s) { shader = s; return this; }
            /** transparency */
            public Builder m_110685_(TransparencyStateShard s) { transparency = s; return this; }
            /** depth test */
            public Builder m_110663_(DepthTestStateShard s) { depthTest = s; return this; }
            /** cull */
            public Builder m_110661_(CullStateShard s) { cull = s; return this; }
            /** lightmap */
            public Builder m_110671_(LightmapStateShard s) { lightmap = s; return this; }
            /** overlay */
            public Builder m_110677_(OverlayStateShard s) { overlay = s; return this; }
            /** texturing */
            public Builder m_110683_(TexturingStateShard s) { texturing = s; return this; }
            /** output target */
            public Builder m_110669_(OutputStateShard s) { output = s; return this; }
            /** write mask */
            public Builder m_110687_(WriteMaskStateShard s) { writeMask = s; return this; }

            /** createCompositeState */
            public CompositeState m_110691_(boolean outline) {
                return new CompositeState(this, outline);
            }
        }
    }
}
