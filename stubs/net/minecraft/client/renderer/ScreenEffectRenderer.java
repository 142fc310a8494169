// Stand-in for Minecraft's net.minecraft.client.renderer.ScreenEffectRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/**
 * The overlays drawn over the first-person view: the fire while the player burns, unless
 * RenderBlockScreenEffectEvent (FIRE) is cancelled.
 */
public class ScreenEffectRenderer {
    private static final ResourceLocation FIRE = new ResourceLocation("minecraft", "block/fire_1");
    /** Stand-in only: vertices drawn per overlay since the start. */
    private static final Map<String, Long> DRAWN = new ConcurrentHashMap<>();

    /** renderScreenEffect */
    public static void m_110717_(Minecraft mc, PoseStack pose) {
        Player player = mc.f_91074_;
        // Minecraft also draws the in-wall and underwater overlays, each behind its own event
        // type. This stub checks only for burning.
        if (player == null || player.m_5833_() || !player.m_6060_()) return;
        if (!MinecraftForge.EVENT_BUS.post(new RenderBlockScreenEffectEvent(player, RenderBlockScreenEffectEvent.OverlayType.FIRE))) {
            renderFire(mc, pose);
        }
    }

    /** Two quads of the fire sprite, one each side of the view, blended over it. */
    private static void renderFire(Minecraft mc, PoseStack pose) {
        TextureAtlasSprite sprite = mc.m_91258_(TextureAtlas.f_118259_).apply(FIRE);
        RenderSystem.setShader(GameRenderer::m_172712_);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        RenderSystem.depthFunc(519);
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (int side = -1; side <= 1; side += 2) {
            pose.m_85836_();
            pose.m_252880_(-side * 0.24F, -0.3F, 0.0F);
            pose.m_252781_(Axis.f_252436_.m_252977_(side * 10.0F));
            Matrix4f m = pose.m_85850_().m_252922_();
            // The sprite's corner coordinates go in as they are, whereas Minecraft first pulls
            // them toward the sprite's centre by its shrink ratio.
            buffer.m_252986_(m, -0.5F, -0.5F, -0.5F).m_85950_(1.0F, 1.0F, 1.0F, 0.9F).m_7421_(sprite.m_118410_(), sprite.m_118412_()).m_5752_();
            buffer.m_252986_(m, 0.5F, -0.5F, -0.5F).m_85950_(1.0F, 1.0F, 1.0F, 0.9F).m_7421_(sprite.m_118409_(), sprite.m_118412_()).m_5752_();
            buffer.m_252986_(m, 0.5F, 0.5F, -0.5F).m_85950_(1.0F, 1.0F, 1.0F, 0.9F).m_7421_(sprite.m_118409_(), sprite.m_118411_()).m_5752_();
            buffer.m_252986_(m, -0.5F, 0.5F, -0.5F).m_85950_(1.0F, 1.0F, 1.0F, 0.9F).m_7421_(sprite.m_118410_(), sprite.m_118411_()).m_5752_();
            pose.m_85849_();
        }
        BufferBuilder.RenderedBuffer drawn = buffer.m_231175_();
        DRAWN.merge("fire", (long) drawn.vertexCount(), Long::sum);
        BufferUploader.m_231202_(drawn);
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.depthFunc(515);
    }

    /** Stand-in only: vertices drawn per overlay since the start. */
    public static Map<String, Long> drawnVertices() {
        return new TreeMap<>(DRAWN);
    }
}
