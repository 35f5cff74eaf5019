// Stand-in for Forge 1.20.1 (net.minecraftforge.eventbus.api.IEventBus): listener registration and posting.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Scans a Class for static, or an object for instance, methods annotated {@link SubscribeEvent}. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer);

    /** Runs the listeners in priority order; answers true when the event ended up cancelled. */
    boolean post(Event event);
}
