// Stand-in for Forge's net.minecraftforge.client.event.RenderNameTagEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.HasResult;

/** Whether an entity's name tag is drawn: ALLOW forces it, DENY hides it, DEFAULT leaves it to the renderer. */
@HasResult
public class RenderNameTagEvent extends EntityEvent {
    public RenderNameTagEvent(Entity entity) {
        super(entity);
    }
}
