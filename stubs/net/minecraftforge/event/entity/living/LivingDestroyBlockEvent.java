// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDestroyBlockEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

/** A mob is about to destroy a block; cancelling spares it. */
@Cancelable
public class LivingDestroyBlockEvent extends LivingEvent {
    public LivingDestroyBlockEvent(LivingEntity entity) {
        super(entity);
    }
}
