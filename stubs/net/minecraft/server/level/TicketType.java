// Stand-in for Minecraft's net.minecraft.server.level.TicketType, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.Comparator;

/** A kind of chunk ticket: name and lifespan in ticks (0 = until removed). */
public class TicketType<T> {
    private final String name;
    private final long lifespan;

    private TicketType(String name, long lifespan) {
        this.name = name;
        this.lifespan = lifespan;
    }

    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) {
        return new TicketType<>(name, lifespan);
    }

    public long m_9470_() {
        return lifespan;
    }

    @Override
    public String toString() {
        return name;
    }
}
