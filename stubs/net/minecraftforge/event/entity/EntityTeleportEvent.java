// Stand-in for Forge's net.minecraftforge.event.entity.EntityTeleportEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {
    }
    public static class EnderEntity {
    }
    public static class EnderPearl {
    }
}
