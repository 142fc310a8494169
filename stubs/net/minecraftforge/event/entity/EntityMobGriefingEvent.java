// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.HasResult;

/** ALLOW / DENY override the mobGriefing game rule; DEFAULT keeps it. */
@HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
