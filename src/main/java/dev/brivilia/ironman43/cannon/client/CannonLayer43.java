package dev.brivilia.ironman43.cannon.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.brivilia.ironman43.IronMan43;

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
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * The fin-cannon player render layer: draws the cannon on players wearing the
 * housing, through {@link CannonRender43#drawPlayer}.
 *
 * <p>Diagnostics: {@link #calls} layer invocations, {@link #failures}
 * swallowed draw throws.
 *
 * <p>Wired in {@link CannonSetup43}: the layer onto every player skin, and the
 * cannon HUD overlay above everything.
 */
public final class CannonLayer43 extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    // DIAGNOSTICS.
    public static long calls;
    public static long failures;

    public CannonLayer43(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
        try {
            ((IUpperPartHelper) (Object) this).setUpperPart(false); // not an upper-body part for playerAnimator
        } catch (Throwable ignored) {} // the mixin interface may be absent
    }

    /** False without a level or in an inventory screen, whose player preview
     * should not count as in the world. */
    static boolean inWorld() {
        Minecraft mc = Minecraft.m_91087_();
        // Also true for any subclass of EffectRenderingInventoryScreen.
        return mc.f_91073_ != null && !(mc.f_91080_ instanceof EffectRenderingInventoryScreen);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
           float limbSwing, float limbAmount, float partial, float age, float headYaw, float headPitch) {
        // Counted before the checks, so skipped players count too.
        calls++;
        if (player.m_20145_() || player.m_5833_() || !IronMan43.wearsHousing(player)) {
            return;
        }
        try {
            CannonRender43.drawPlayer(pose, buffers, light, LivingEntityRenderer.m_115338_(player, 0.0F),
                player, (PlayerModel) m_117386_(), partial, inWorld());
        } catch (Throwable t) {
            failures++;
            // The counter keeps rising; only the logging stops.
            if (failures < 4) { // log only the first three failures
                LoggerFactory.getLogger("brivilia").error("Superman Rise: the fin cannon failed to draw", t);
            }
        }
    }

    /** Mod-bus registration of the layer and the HUD overlay. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class CannonSetup43 {
        /** Layers added, one per player skin. */
        public static int layers;

        /** {@code true} once the overlay is registered. */
        public static boolean overlay;

        private CannonSetup43() {}

        /**
         * Runs after handlers at higher priority.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public static void ironmanCannonLayers(EntityRenderersEvent.AddLayers e) {
            for (String skin : e.getSkins()) {
                PlayerRenderer r = e.getSkin(skin);
                // Skins without a renderer are skipped and not counted.
                if (r != null) {
                    r.m_115326_(new CannonLayer43(r));
                    layers++;
                }
            }
        }

        /** Registers the cannon HUD above all other overlays. */
        @SubscribeEvent
        public static void ironmanCannonOverlay(RegisterGuiOverlaysEvent e) {
            // The gui argument is ignored.
            e.registerAboveAll("ironman43_cannon", (gui, g, partial, width, height) ->
                CannonHud43.render(g, partial, width, height));
            overlay = true;
        }
    }
}
