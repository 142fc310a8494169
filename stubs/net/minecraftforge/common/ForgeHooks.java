// Stand-in for Forge's net.minecraftforge.common.ForgeHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.BlockEvent;

public class ForgeHooks {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ENTITY_ATTRIBUTES = new HashMap<>();

    /** The attribute suppliers of mod entity types (filled by EntityAttributeCreationEvent). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributesView() {
        return Collections.unmodifiableMap(ENTITY_ATTRIBUTES);
    }

    /** Loader side: the map the EntityAttributeCreationEvent fills. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributesToFill() {
        return ENTITY_ATTRIBUTES;
    }

    /**
     * Asks whether a player may break a block: posts BlockEvent.BreakEvent (already cancelled for
     * a spectator, an adventure player, or a creative player holding a sword) and returns -1 when
     * it ends cancelled, else the experience to drop.
     */
    public static int onBlockBreakEvent(Level level, GameType gameType, ServerPlayer player, BlockPos pos) {
        boolean preCancel = gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE
                || gameType == GameType.CREATIVE && player.m_21205_().m_41720_() instanceof SwordItem;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        event.setCanceled(preCancel);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }
}
