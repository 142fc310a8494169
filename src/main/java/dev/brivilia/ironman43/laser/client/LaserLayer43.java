/*
 * Attaches a render layer to player renderers that hands players with an entry in LaserVis43 to
 * LaserRender43.drawPlayer. The nested setup class adds one LaserLayer43 to each player renderer
 * skin when the renderer layers are registered. At draw time m_6494_ skips players that fail
 * either entity check or have no LaserVis43 entry, and passes inWorld() so the drawing can tell a
 * world frame from an effect-showing inventory screen. The public counters record how many layers
 * were added, how many draws ran and how many threw.
 */
package dev.brivilia.ironman43.laser.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Draws the laser emitters for every player that has laser visuals, reading the
 * per-player {@link LaserVis43} registry.
 */
public final class LaserLayer43 extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public LaserLayer43(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
        // The cast through Object only succeeds when the runtime class implements
        // IUpperPartHelper; any Throwable is swallowed, so the layer is still built without
        // setUpperPart(false) applied.
        try {
            ((IUpperPartHelper) (Object) this).setUpperPart(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only while f_91073_ is non-null and the open screen is not an
     * EffectRenderingInventoryScreen, so a player preview inside such a screen gets false.
     */
    static boolean inWorld() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && !((Object) mc.f_91080_ instanceof EffectRenderingInventoryScreen);
    }

    /**
     * Counters: calls counts every invocation, including the early returns; failures counts draws
     * that threw.
     */
    public static long calls, failures;

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int packed, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        calls++;
        if (player.m_20145_() || player.m_5833_()) return;
        LaserVis43 vis = LaserVis43.get(player.m_19879_());
        if (vis == null) return;
        try {
            LaserRender43.drawPlayer(ps, buffers, packed, LivingEntityRenderer.m_115338_(player, 0.0F),
                    player, m_117386_(), partialTick, inWorld());
        } catch (Throwable t) {
            failures++;
            // failures is incremented first, so only the first three failures (1, 2, 3) are logged
            // and later ones are only counted.
            if (failures < 4) {
                LoggerFactory.getLogger("brivilia").error("Superman Rise: the laser emitters failed to draw", t);
            }
        }
    }

    /** Adds the layer to every player renderer skin, at the lowest priority. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class LaserLayerSetup43 {
        /**
         * Number of layers actually added; skins whose renderer is null are not counted.
         */
        public static int layers;

        private LaserLayerSetup43() {
        }

        /**
         * LOWEST priority makes this handler run after subscribers with higher priority for the
         * same event.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void ironmanLaserLayers(EntityRenderersEvent.AddLayers e) {
            for (String skin : e.getSkins()) {
                PlayerRenderer r = e.getSkin(skin);
                if (r != null) {
                    r.m_115326_(new LaserLayer43(r));
                    layers++;
                }
            }
        }
    }
}
