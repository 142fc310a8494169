/*
 * Hooks the nano weapons into Forge client rendering. On the mod bus it adds a WeaponsLayer43 to
 * each player skin renderer and registers an overlay that calls WeaponsHud43.render. Each layer
 * passes players who wear the housing to WeaponsRender43.drawPlayer and catches and counts any
 * error, so a failing frame loses only the weapons.
 */
package dev.brivilia.ironman43.weapons.client;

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

public final class WeaponsLayer43
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

  @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class WeaponsSetup43 {
    private WeaponsSetup43() {}

    /**
     * layers counts the renderers that received the layer; overlay records that the HUD overlay
     * was registered.
     */
    public static int layers;
    public static boolean overlay;

    /**
     * Lowest priority runs this after handlers with higher priorities for the same event, so their
     * layers are added first.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanWeaponsLayers(EntityRenderersEvent.AddLayers e) {
      // every skin, slim arms included
      for (String skin : e.getSkins()) {
        PlayerRenderer r = e.getSkin(skin);
        if (r != null) {
          // Each skin gets its own layer, with that renderer as its parent.
          r.m_115326_(new WeaponsLayer43(r));
          layers++;
        }
      }
    }

    @SubscribeEvent
    public static void ironmanWeaponsOverlay(RegisterGuiOverlaysEvent e) {
      // drawn above every other overlay
      e.registerAboveAll("ironman43_weapons",
          (gui, g, partial, width, height) -> WeaponsHud43.render(g, partial, width, height));
      overlay = true;
    }
  }

  public WeaponsLayer43(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
    super(parent);
    // playerAnim mixes IUpperPartHelper into render layers; without the library this is skipped
    try {
      ((IUpperPartHelper) (Object) this).setUpperPart(false);
    } catch (Throwable ignored) {}
  }

  /** True when drawing in the world rather than in an inventory preview. */
  static boolean inWorld() {
    Minecraft mc = Minecraft.m_91087_();
    // With no level, or with an EffectRenderingInventoryScreen open, drawPlayer receives false.
    return mc.f_91073_ != null && !(mc.f_91080_ instanceof EffectRenderingInventoryScreen);
  }

  public static long calls;
  public static long failures;

  @Override
  public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                      AbstractClientPlayer player, float limbSwing, float limbAmount,
                      float partial, float age, float headYaw, float headPitch) {
    // calls counts every invocation, including players skipped by the checks below.
    calls++;
    if (player.m_20145_() || player.m_5833_() || !IronMan43.wearsHousing(player)) return;
    try {
      WeaponsRender43.drawPlayer(pose, buffers, light,
          LivingEntityRenderer.m_115338_(player, 0.0f), player, m_117386_(), partial, inWorld());
    } catch (Throwable t) {
      // a render fault only drops the weapons; just the first few are logged
      failures++;
      // failures < 4 logs the first three faults with their stack trace; later faults only raise
      // the count.
      if (failures < 4) {
        LoggerFactory.getLogger("brivilia").error("Superman Rise: the nano weapons failed to draw", t);
      }
    }
  }
}
