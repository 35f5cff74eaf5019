// Stand-in for Forge 1.20.1 (net.minecraftforge.eventbus.EventBus): the IEventBus the host creates; listeners
// and dispatch (priority order, cancellation) are handled by the real neoforged bus underneath.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.neoforged.bus.api.BusBuilder;

/**
 * Wraps a NeoForge bus instead of Forge's own dispatcher. When typetools cannot name a lambda's
 * event class, Forge throws, but this stub calls the listener once with a plain Object and reads
 * the class from the cast error.
 */
public class EventBus implements IEventBus {
    private static final Object PROBE = new Object();
    private static final String CAST_TO = "cannot be cast to class ";

    private final net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
            if (info == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
            }
            addMethod(statics ? null : target, method, info);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends Event> void addMethod(Object owner, Method method, SubscribeEvent info) {
        Class<T> eventType = (Class<T>) method.getParameterTypes()[0];
        method.trySetAccessible();
        addListener(info.priority(), info.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(owner, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                if (e.getCause() instanceof Error error) throw error;
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        addListener(priority, receiveCanceled, eventType(consumer), consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        bus.addListener(priority.toNeo(), receiveCanceled, eventType, consumer);
    }

    @Override
    public boolean post(Event event) {
        return bus.post(event).isCanceled();
    }

    /**
     * The event class a lambda or method reference listens to: typetools first; if it cannot tell, the
     * listener's own cast reveals it (a lambda casts its argument to the event class before its body runs).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Event> Class<T> eventType(Consumer<T> consumer) {
        try {
            Class<?> resolved = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
            if (resolved != TypeResolver.Unknown.class && Event.class.isAssignableFrom(resolved)) {
                return (Class<T>) resolved;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // fall through to the cast probe
        }
        // A listener whose erased parameter accepts Object fails no cast, so its body really runs
        // here with the probe object.
        try {
            ((Consumer<Object>) (Consumer<?>) consumer).accept(PROBE);
        } catch (ClassCastException e) {
            String message = String.valueOf(e.getMessage());
            int start = message.indexOf(CAST_TO);
            if (start >= 0) {
                start += CAST_TO.length();
                int end = message.indexOf(' ', start);
                String name = end < 0 ? message.substring(start) : message.substring(start, end);
                try {
                    Class<?> type = Class.forName(name, false, consumer.getClass().getClassLoader());
                    if (Event.class.isAssignableFrom(type)) return (Class<T>) type;
                } catch (ClassNotFoundException ignored) {
                    // reported below
                }
            }
        }
        throw new IllegalArgumentException("Cannot resolve the event type of listener " + consumer
                + "; use addListener(priority, receiveCanceled, eventType, consumer)");
    }
}
