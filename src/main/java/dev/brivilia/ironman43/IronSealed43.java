package dev.brivilia.ironman43;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps a player's air full while the suit's mask is sealed. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class IronSealed43 {
    /** Number of ticks in which a sealed mask refilled the air. */
    public static long breaths;

    private IronSealed43() {
    }

    /** True when the worn housing has nanites and is formed, or is not deployed with the
     *  mask part formed. */
    public static boolean sealed(LivingEntity entity) {
        ItemStack chest = IronMan43.housing(entity);
        // A housing whose nanite(chest, 0) is zero or below never seals.
        if (chest.m_41619_() || NanoDamage43.nanite(chest, 0) <= 0) {
            return false;
        }
        if (NanoSuit43.formed(chest)) {
            return true;
        }
        // Bit 0 of formedMask is read here as the mask part, the same bit NanoMask43.toggle checks
        // before the mask may move.
        return !IronMan43.deployed(chest)
                && (NanoParts43.formedMask(chest, entity.m_9236_().m_46467_()) & 1) != 0;
    }

    /** Server-side: a sealed tick refills the air to its maximum. */
    @SubscribeEvent
    public static void ironSealed43(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players is handled, so air is never written on the client.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }
        // The comparison runs first, so sealed is evaluated only when a refill would change the
        // air value.
        if (player.m_20146_() < player.m_6062_() && sealed(player)) {
            player.m_20301_(player.m_6062_());
            breaths++;
        }
    }
}
