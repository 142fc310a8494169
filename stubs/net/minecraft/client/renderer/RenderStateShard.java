// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** One piece of GL state a render type sets before drawing and clears after. */
public abstract class RenderStateShard {
    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** setupRenderState */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    // Transparency.
    /** no blending */
    public static final TransparencyStateShard f_110134_ = new TransparencyStateShard("no_transparency",
            RenderSystem::disableBlend, () -> { });
    /** additive: one, one */
    public static final TransparencyStateShard f_110135_ = new TransparencyStateShard("additive_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });
    /** additive by alpha: source alpha, one */
    public static final TransparencyStateShard f_110136_ = new TransparencyStateShard("lightning_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });
    /** source alpha over one minus source alpha */
    public static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }, () -> {
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    });

    // Depth test.
    /** always passes */
    public static final DepthTestStateShard f_110111_ = new DepthTestStateShard("always", 519);
    /** equal depth only */
    public static final DepthTestStateShard f_110112_ = new DepthTestStateShard("==", 514);
    /** less or equal */
    public static final DepthTestStateShard f_110113_ = new DepthTestStateShard("<=", 515);

    // Write masks.
    /** colour and depth */
    public static final WriteMaskStateShard f_110114_ = new WriteMaskStateShard(true, true);
    /** colour only */
    public static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    /** depth only */
    public static final WriteMaskStateShard f_110116_ = new WriteMaskStateShard(false, true);

    // Culling.
    /** both sides drawn */
    public static final CullStateShard f_110110_ = new CullStateShard(false);
    /** back faces culled */
    public static final CullStateShard f_110158_ = new CullStateShard(true);

    /** lightmap on */
    public static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    /** overlay on */
    public static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    /** draws into the level's translucent output */
    public static final OutputStateShard f_110118_ = new OutputStateShard("translucent_target", () -> { }, () -> { });

    // Shaders (the game's own; built in).
    public static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::entityTranslucentCullShader);
    public static final ShaderStateShard f_173068_ = new ShaderStateShard(GameRenderer::eyesShader);
    public static final ShaderStateShard f_173072_ = new ShaderStateShard(GameRenderer::entityCutoutShader);
    public static final ShaderStateShard f_173073_ = new ShaderStateShard(GameRenderer::entityTranslucentShader);
    public static final ShaderStateShard f_173091_ = new ShaderStateShard(GameRenderer::lightningShader);
    public static final ShaderStateShard f_173101_ = new ShaderStateShard(GameRenderer::m_172712_);
    public static final ShaderStateShard f_173104_ = new ShaderStateShard(GameRenderer::m_172811_);
    public static final ShaderStateShard f_173114_ = new ShaderStateShard(GameRenderer::entityTranslucentEmissiveShader);
    public static final ShaderStateShard f_234323_ = new ShaderStateShard(GameRenderer::entityTranslucentEmissiveShader);

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader", () -> RenderSystem.setShader(shader), () -> { });
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }

        EmptyTextureStateShard() {
            super("no_texture", () -> { }, () -> { });
        }

        /** The texture the shard binds, when it is one texture. */
        public Optional<ResourceLocation> m_142706_() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final Optional<ResourceLocation> texture;
        private final boolean blur;
        private final boolean mipmap;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            // The blur and mipmap flags only reach toString here. Minecraft's shard also sets the
            // texture's filter from them before binding it, so this stub draws with whatever
            // filtering the texture already has.
            super(() -> RenderSystem.setShaderTexture(0, texture), () -> { });
            this.texture = Optional.of(texture);
            this.blur = blur;
            this.mipmap = mipmap;
        }

        @Override
        public Optional<ResourceLocation> m_142706_() {
            return texture;
        }

        @Override
        public String toString() {
            return "texture[" + texture.get() + "(blur=" + blur + ", mipmap=" + mipmap + ")]";
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function, int func) {
            super("depth_test", () -> {
                if (func != 519) {
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthFunc(func);
                }
            }, () -> {
                if (func != 519) {
                    RenderSystem.disableDepthTest();
                    RenderSystem.depthFunc(515);
                }
            });
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask_state", () -> {
                if (!depth) RenderSystem.depthMask(false);
                if (!color) RenderSystem.colorMask(false, false, false, false);
            }, () -> {
                if (!depth) RenderSystem.depthMask(true);
                if (!color) RenderSystem.colorMask(true, true, true, true);
            });
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull", () -> {
                if (!cull) RenderSystem.disableCull();
            }, () -> {
                if (!cull) RenderSystem.enableCull();
            });
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            // Both runnables are empty and the flag is ignored, whereas Minecraft's lightmap shard
            // turns the light texture layer on when set up and off when cleared.
            super("lightmap", () -> { }, () -> { });
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(boolean overlay) {
            // Empty as well, and the flag is ignored, whereas Minecraft's overlay shard sets up
            // the overlay colour texture when set up and tears it down when cleared.
            super("overlay", () -> { }, () -> { });
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }
}
