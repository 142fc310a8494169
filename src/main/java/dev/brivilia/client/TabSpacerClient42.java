package dev.brivilia.client;

import dev.brivilia.item.TabLayout42;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client hooks that keep tab spacer items from showing tooltips or reacting
 * to clicks and slot keys:
 *  - RenderTooltipEvent.Pre cancels the draw outright,
 *  - LOWEST priority clears any lines a mod set anyway,
 *  - clicks and slot keys over a spacer are cancelled. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class TabSpacerClient42 {
    /**
     * Static hooks only; never instantiated.
     */
    private TabSpacerClient42() {}

    /** Diagnostics: what the hooks actually stopped this session. */
    public static int tooltipsStopped, clicksStopped;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noTooltip(RenderTooltipEvent.Pre e) {
        // Registered at HIGHEST so the cancel happens before lower-priority listeners, which by
        // default do not receive cancelled events.
        if (TabLayout42.isSpacer(e.getItemStack())) { e.setCanceled(true); tooltipsStopped++; }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void noLines(ItemTooltipEvent e) {
        // Registered at LOWEST so it runs after other listeners and removes any lines they added.
        if (TabLayout42.isSpacer(e.getItemStack())) e.getToolTip().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noClick(ScreenEvent.MouseButtonPressed.Pre e) {
        // Mouse buttons of every kind are cancelled over a spacer.
        if (overSpacer(e.getScreen())) { e.setCanceled(true); clicksStopped++; }
    }

    /** Slot keys and hotbar keys over a spacer are stopped too (other keys keep working). */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void noKey(ScreenEvent.KeyPressed.Pre e) {
        if (!overSpacer(e.getScreen())) return;
        Options o = Minecraft.m_91087_().f_91066_;
        int k = e.getKeyCode(), sc = e.getScanCode();
        boolean slotKey = o.f_92094_.m_90832_(k, sc) || o.f_92097_.m_90832_(k, sc) || o.f_92093_.m_90832_(k, sc);
        // Any hotbar binding in f_92056_ also counts as a slot key; other keys pass through.
        for (KeyMapping h : o.f_92056_) slotKey |= h.m_90832_(k, sc);
        if (slotKey) { e.setCanceled(true); clicksStopped++; }
    }

    private static boolean overSpacer(Screen screen) {
        // Screens that are not container screens never count, and neither does a missing slot
        // under the mouse.
        if (!(screen instanceof AbstractContainerScreen<?> s)) return false;
        Slot slot = s.getSlotUnderMouse();
        return slot != null && TabLayout42.isSpacer(slot.m_7993_());
    }
}
