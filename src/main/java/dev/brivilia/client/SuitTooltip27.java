/*
 * Cuts suit item tooltips down to their first line. Running at lowest priority puts it after other
 * listeners, so lines they add are removed too. It then records the resulting line count and the
 * stack's key.
 */
package dev.brivilia.client;

import dev.brivilia.item.ShazamSuitItem;
import dev.brivilia.item.SuitPieces;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Strips suit item tooltips down to their first line.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class SuitTooltip27 {
    public static int cleaned;
    public static int lastAddedLines;
    public static String lastTooltipKey = "";
    public static int lastLines;

    private SuitTooltip27() {
    }

    /**
     * A stack counts as a suit item if either piece lookup returns nonzero or a head style is
     * found.
     */
    public static boolean suitItem(ItemStack stack) {
        return ShazamSuitItem.pieceOf(stack) != 0
                || SuitPieces.headStyleOf(stack) != null
                || SuitPieces.pieceOf(stack) != 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent e) {
        if (!suitItem(e.getItemStack())) return;
        List<Component> lines = e.getToolTip();
        // An empty or one-line tooltip is left as is and not counted in cleaned.
        if (lines.size() > 1) {
            // Clearing the subList view removes the lines from the event's own list, so five lines
            // become one.
            lines.subList(1, lines.size()).clear();
            cleaned++;
        }
        lastAddedLines = 0;
        lastLines = lines.size();
        lastTooltipKey = e.getItemStack().m_41778_();
    }
}
