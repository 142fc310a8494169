package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws the HUD letters from a font atlas with a dedicated text shader. Without the atlas the
 * glyph buffers are dropped; without the shader the last pass is drawn with a plain vanilla
 * shader, so a failure here never breaks the HUD.
 */
public final class IronText43 {

    /** The font atlas texture. */
    static final ResourceLocation FONT = new ResourceLocation("brivilia", "textures/gui/ironhud43_font.png");

    /** Stroke weight passed to the text shader. */
    static final float WEIGHT = 0.18f;
    /** Glow passed to the text shader. */
    static final float GLOW = 2.6f;

    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    static ShaderInstance shader;
    private static DynamicTexture atlas;
    private static boolean atlasTried;
    /** Counters for the overlay. */
    public static long batches, fallbacks;
    public static String error = "";
    /** The decoded atlas size, and the brightest alpha seen on a row through the H glyph
     *  (-1 until it has been sampled). */
    public static int atlasW, atlasH, probe = -1;

    /** The atlas read started by prewarm(), if any. */
    private static CompletableFuture<NativeImage> ahead;

    private IronText43() {}

    /**
     * Starts reading and decoding the atlas png on a worker thread, so atlas() only has to upload
     * it. Does nothing once a read is in flight or the atlas has been tried.
     */
    static void prewarm() {
        // Only one read is ever started; once atlas() has run, the atlas is never read again, even
        // after a failure.
        if (atlasTried || ahead != null) return;
        final ResourceManager rm = Minecraft.m_91087_().m_91098_();
        ahead = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = rm.m_215595_(FONT)) {
                return NativeImage.m_85058_(in);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.m_183991_());
    }

    /** GL id of the font atlas, or -1 if the png would not load (fallback then). */
    static int atlas() {
        if (!atlasTried) {
            atlasTried = true;
            // The pending read is taken and cleared before use, so a later call cannot join it a
            // second time.
            final CompletableFuture<NativeImage> pending = ahead;
            ahead = null;
            // A null resource is allowed in try-with-resources and is skipped on close, so no
            // stream is opened when a prewarmed read exists.
            try (InputStream in = pending != null ? null : Minecraft.m_91087_().m_91098_().m_215595_(FONT)) {
                // join() wraps a read failure in a CompletionException; the Throwable catch below
                // handles it like a direct read error.
                final NativeImage img = pending != null ? pending.join() : NativeImage.m_85058_(in);
                atlasW = img.m_84982_();
                atlasH = img.m_85084_();
                // Brightest alpha along a row through the middle of the H glyph, as a check that
                // the atlas is not blank
                final int gi = IronHud43.glyphIndex('H') * 9;
                // The G values are scaled by the atlas size, so they are fractions of it. The row
                // is the midpoint of gi+1 and gi+3. With 0.25 and 0.5 on a 256-high atlas, that is
                // row 96, clamped to the last row.
                final int py = Math.min(atlasH - 1, (int) (0.5f * (IronFont43.G[gi + 1]
                        + IronFont43.G[gi + 3]) * atlasH));
                final int px0 = (int) (IronFont43.G[gi] * atlasW);
                final int px1 = Math.min(atlasW - 1, (int) (IronFont43.G[gi + 2] * atlasW));
                probe = 0;
                // The unsigned shift gives the top byte of the pixel, 0..255, with no sign.
                for (int x = px0; x <= px1; x++) probe = Math.max(probe, img.m_84985_(x, py) >>> 24);
                atlas = new DynamicTexture(img);
                // Linear filtering, no mipmaps
                atlas.m_117960_(true, false);
            } catch (Throwable t) {
                // a read failure falls back instead of breaking the HUD; it is not retried
                atlas = null;
                error = "atlas: " + t;
                LOG.error("Iron Man HUD: the font atlas could not be read, the letters fall back", t);
            }
        }
        // Later calls return the cached result, so a failed load costs only the first call.
        return atlas == null ? -1 : atlas.m_117963_();
    }

    /**
     * Registers the text shader; a failure leaves shader == null, which draw() treats as the
     * fallback, never a crash.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class IronTextSetup43 {
        private IronTextSetup43() {}
        @SubscribeEvent
        public static void ironTextShaders43(RegisterShadersEvent e) {
            try {
                // The shader is stored only when the callback runs. If it never runs, shader stays
                // null and the letters fall back.
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        new ResourceLocation("brivilia", "ironhud43_text"), DefaultVertexFormat.f_85819_),
                        s -> shader = s);
            } catch (Throwable t) {
                shader = null;
                error = "shader: " + t;
                LOG.error("Iron Man HUD: the text shader failed to load, the letters fall back to the plain atlas", t);
            }
        }
    }

    /**
     * Draws one pass of glyph quads with the text shader. Without the atlas the buffer is dropped;
     * without the shader only pass 2 is drawn, with the plain vanilla shader.
     */
    static void draw(BufferBuilder.RenderedBuffer buffer, int pass) {
        // The shader is read once, so this pass uses a single shader even if the field is set
        // during it.
        final ShaderInstance inst = shader;
        final int id = atlas();
        if (id < 0) {
            // With no atlas, every pass is dropped undrawn and counted as a fallback.
            buffer.m_231200_();
            fallbacks++;
            return;
        }
        RenderSystem.setShaderTexture(0, id);
        if (inst == null) {
            // Without the text shader, passes other than 2 are dropped and not counted; pass 2
            // alone carries the letters.
            if (pass != 2) {
                buffer.m_231200_();
                return;
            }
            IronHud43.drawPass(buffer, GameRenderer.m_172820_(), pass, id);
            fallbacks++;
            return;
        }
        // The first component tells the shader which pass it is drawing.
        inst.m_173356_("TextParams").m_5805_(pass, 12.0f, WEIGHT, GLOW);
        IronHud43.drawPass(buffer, inst, pass, id);
        batches++;
    }
}
