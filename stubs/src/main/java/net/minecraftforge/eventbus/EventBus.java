// Stand-in for Forge's EventBus (host type): calls each listener whose event type matches, in the
// order they were added.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> handler) {}

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A Class registers its static @SubscribeEvent methods, an object its instance ones. */
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != statics) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            Object receiver = statics ? null : target;
            listeners.add(new Listener(m.getParameterTypes()[0], event -> {
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }));
        }
    }

    /**
     * The event type of a lambda cannot be read here, so the listener gets every event and the
     * cast that the lambda makes on entry sorts out the ones it does not take.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        listeners.add(new Listener(null, event -> {
            try {
                ((Consumer<Event>) consumer).accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length == 0 || !trace[0].getClassName().equals(EventBus.class.getName())) throw e;
            }
        }));
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : listeners) {
            if (l.type() != null && !l.type().isInstance(event)) continue;
            try {
                l.handler().accept(event);
            } catch (RuntimeException e) {
                System.err.println("[EventBus/ERROR] Exception caught during firing event " + event.getClass().getSimpleName() + ": " + e);
                e.printStackTrace();
            }
        }
        // Always false; Forge returns whether the event was cancelled.
        return false;
    }
}
