// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent {
}
