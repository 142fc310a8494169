// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

public class TicketType<T> {
}
