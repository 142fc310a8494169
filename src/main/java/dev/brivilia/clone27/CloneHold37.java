/*
 * Keeps clone holds consistent with player and server lifecycles. A logging-out player, or a
 * non-clone living entity leaving a server level, goes to SupermanClone27.releaseAll. A living
 * entity joining a server level goes through repairHold. When the server stops, cleanupAll runs on
 * the stopping event and forgetAll on the stopped event. Every call except forgetAll catches
 * RuntimeException and logs a warning, so a failure does not escape the event handler.
 */
package dev.brivilia.clone27;

import com.mojang.logging.LogUtils;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class CloneHold37 {
    private static final Logger LOG = LogUtils.getLogger();

    private CloneHold37() {}

    /** Releases a player who logs out from any clone hold. */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                SupermanClone27.releaseAll(player);
            } catch (RuntimeException exception) {
                LOG.warn("CloneHold37 could not release a leaving player from a clone",
                    exception);
            }
        }
    }

    /** Releases a living entity that leaves a server level from any clone hold. */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // The negated m_5776_ check limits this to the server side. Clones are excluded, so a
        // leaving clone is never passed to releaseAll as a victim.
        if (!event.getLevel().m_5776_()
                && event.getEntity() instanceof LivingEntity living
                && !(living instanceof SupermanClone27)) {
            try {
                SupermanClone27.releaseAll(living);
            } catch (RuntimeException exception) {
                LOG.warn("CloneHold37 could not release a clone victim that left its level",
                    exception);
            }
        }
    }

    /** Repairs leftover hold flags on a living entity joining a server level. */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Unlike leave, this does not exclude clones, so every living entity joining a server
        // level is checked.
        if (!event.getLevel().m_5776_()
                && event.getEntity() instanceof LivingEntity living) {
            try {
                SupermanClone27.repairHold(living);
            } catch (RuntimeException exception) {
                LOG.warn("CloneHold37 could not repair the flags of a former clone victim",
                    exception);
            }
        }
    }

    /** Releases every clone hold while the server is stopping. */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        try {
            SupermanClone27.cleanupAll();
        } catch (RuntimeException exception) {
            LOG.warn("CloneHold37 could not release every clone hold before the save",
                exception);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Not wrapped in a try, so an exception from forgetAll propagates. It runs after stopping,
        // once cleanupAll has already been tried.
        SupermanClone27.forgetAll();
    }
}
