// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus, written for this mod from its callers; not the real class.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class: its static @SubscribeEvent methods; any other object: its instance @SubscribeEvent methods. */
    void register(Object target);

    /** The event type is read from the lambda or method reference (its caller's bootstrap arguments). */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Runs the listeners of the event's class and its superclasses; true when the event ends cancelled. */
    boolean post(Event event);
}
