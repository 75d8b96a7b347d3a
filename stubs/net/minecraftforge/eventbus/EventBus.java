// Stand-in for Forge's event bus implementation (net.minecraftforge.eventbus.EventBus): listeners by priority, cancelation, generic filter.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private long counter;
    // listeners that may take each event class, in call order; cleared whenever the listeners change
    private final Map<Class<?>, List<Listener>> byEventClass = new java.util.concurrent.ConcurrentHashMap<>();

    public EventBus(String name) { // host
        this.name = name;
    }

    // host: one registered handler; eventType null means a lambda whose type is learned on the first posts
    private static final class Listener {
        final Object owner;
        final Class<?> eventType;
        final Type genericType;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> invoker;
        final long order;
        final Map<Class<?>, Boolean> learned = new HashMap<>();

        Listener(Object owner, Class<?> eventType, Type genericType, EventPriority priority, boolean receiveCanceled,
                Consumer<Event> invoker, long order) {
            this.owner = owner;
            this.eventType = eventType;
            this.genericType = genericType;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.invoker = invoker;
            this.order = order;
        }
    }

    public synchronized boolean isRegistered(Object owner) { // host: whether register(owner) added listeners
        return listeners.stream().anyMatch(listener -> listener.owner == owner);
    }

    @Override
    public synchronized void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires a single Event argument");
            }
            method.setAccessible(true);
            Type generic = null;
            Type param = method.getGenericParameterTypes()[0];
            if (param instanceof ParameterizedType pt && GenericEvent.class.isAssignableFrom(method.getParameterTypes()[0])) {
                generic = pt.getActualTypeArguments()[0];
                if (generic instanceof ParameterizedType inner) generic = inner.getRawType();
                if (generic instanceof WildcardType) generic = null;
            }
            Object receiver = isClass ? null : target;
            Consumer<Event> invoker = event -> {
                try {
                    method.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    // A checked exception thrown by a handler reaches the poster wrapped in a
                    // RuntimeException here. Forge also hands a handler's failure to the bus's
                    // exception handler before rethrowing it, and this stub has no such handler.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException r) throw r;
                    if (cause instanceof Error err) throw err;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            };
            byEventClass.clear();
            listeners.add(new Listener(target, method.getParameterTypes()[0], generic, sub.priority(), sub.receiveCanceled(), invoker, counter++));
        }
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
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        byEventClass.clear();
        listeners.add(new Listener(consumer, null, null, priority, receiveCancelled, e -> consumer.accept((T) e), counter++));
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        byEventClass.clear();
        listeners.add(new Listener(consumer, eventType, null, priority, receiveCancelled, e -> consumer.accept((T) e), counter++));
    }

    @Override
    public synchronized void unregister(Object target) {
        byEventClass.clear();
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot = byEventClass.get(event.getClass());
        if (snapshot == null) {
            synchronized (this) {
                snapshot = new ArrayList<>();
                for (Listener l : listeners) {
                    if (l.eventType == null || l.eventType.isInstance(event)) snapshot.add(l);
                }
                snapshot.sort(Comparator.<Listener>comparingInt(l -> l.priority.ordinal()).thenComparingLong(l -> l.order));
                byEventClass.put(event.getClass(), snapshot);
            }
        }
        for (Listener listener : snapshot) {
            if (event.isCanceled() && !listener.receiveCanceled) continue;
            if (listener.eventType != null) {
                if (!listener.eventType.isInstance(event)) continue;
                if (listener.genericType != null && event instanceof GenericEvent<?> generic
                        && !listener.genericType.equals(generic.getGenericType())) continue;
                listener.invoker.accept(event);
            } else {
                invokeUntyped(listener, event);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    // A lambda's parameter type cannot be read by reflection: a cast failure in the lambda's own bridge
    // (whose hidden frame leaves this class on top of the trace) means the event is not for it.
    private void invokeUntyped(Listener listener, Event event) {
        Boolean known = listener.learned.get(event.getClass());
        if (Boolean.FALSE.equals(known)) return;
        try {
            listener.invoker.accept(event);
            listener.learned.put(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace(); // kept whole by -XX:-OmitStackTraceInFastThrow (pom, .mvn/jvm.config)
            if (known == null && trace.length > 0 && trace[0].getClassName().equals(EventBus.class.getName())) {
                listener.learned.put(event.getClass(), Boolean.FALSE);
                return;
            }
            throw e;
        }
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
