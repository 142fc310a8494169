// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui, written for this mod from its callers; not the real class.
package net.minecraftforge.client.gui.overlay;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.GameLog;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The HUD that draws the overlay list: RenderGuiEvent.Pre, then each overlay (bottom first)
 * between RenderGuiOverlayEvent Pre and Post, then RenderGuiEvent.Post. The vanilla parts are
 * drawn by {@link #renderVanillaOverlay}, the game's own HUD drawing.
 */
public class ForgeGui extends Gui {
    /** Height (from the bottom) taken by the left / right status bar stacks so far this frame. */
    public int leftHeight = 39;
    public int rightHeight = 39;

    private final Minecraft minecraft;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Survival HUD parts (health, food, armour) are drawn for a player that is neither creative nor spectating. */
    public boolean shouldDrawSurvivalElements() {
        var p = minecraft.f_91074_;
        return p != null && !p.m_7500_() && !p.m_5833_();
    }

    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
        if (blend) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        } else {
            RenderSystem.disableBlend();
        }
        if (depthTest) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
    }

    /** One HUD frame. */
    public void renderOverlays(GuiGraphics graphics, float partialTick, int width, int height) {
        if (MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, partialTick))) return;
        leftHeight = 39;
        rightHeight = 39;
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(graphics, partialTick, overlay))) continue;
            try {
                overlay.overlay().render(this, graphics, partialTick, width, height);
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("overlay " + overlay.id() + " threw", e);
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, partialTick, overlay));
        }
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, partialTick));
    }

    /** A vanilla HUD part; the game's Gui draws these (nothing here by itself). */
    public void renderVanillaOverlay(VanillaGuiOverlay which, GuiGraphics graphics, float partialTick, int width, int height) {
        renderVanilla(which, graphics, partialTick, width, height);
    }
}
