/*
 * Server-side world hooks for clones. fall cancels the fall of any entity that some clone in the
 * same server level reports it is throwing. unload calls cleanup on every clone in a server level
 * that is unloading.
 */
package dev.brivilia.clone27;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class CloneWorld27 {
    public static long skippedTicks;

    private CloneWorld27() {}

    /** Cancels the fall of an entity that a clone is currently throwing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        Level level = event.getEntity().m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Scans every entity in the level and stops at the first clone whose throwing check
        // matches, so the cost grows with the number of entities.
        for (Entity entity : serverLevel.m_8583_()) {
            if (entity instanceof SupermanClone27 clone
                    && clone.throwing(event.getEntity())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** Cleans up every clone in a server level that is being unloaded. */
    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Client levels are ignored; only server levels hold clones to clean up here.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SupermanClone27 clone) clone.cleanup();
        }
    }
}
