// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket, by name (the stand-in keeps no tickets, so the lifespan is not kept). */
public class TicketType<T> {
    private final String name;

    private TicketType(String name) {
        this.name = name;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
