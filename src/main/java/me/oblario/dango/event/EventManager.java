/*
 * Registers annotated Listener methods as bound method handles and dispatches events to them.
 * addListener scans a listener's declared methods, checks each annotated method for a single
 * Event-typed parameter, and binds a handle to the listener instance. Handles are grouped in
 * listenerStore by that exact parameter type and kept sorted by priority. callEvent looks up the
 * event's runtime class only, so a handler runs only when its parameter type equals the event's
 * concrete class.
 */
package me.oblario.dango.event;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.oblario.dango.DangoLogger;

public class EventManager {
    /**
     * Holds one handler list per event class; each list is sorted by descending priority after
     * every insertion.
     */
    private final Map<Class<? extends Event>, List<ListenerHook>> listenerStore = new HashMap<>();
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

    public void addListener(
            Listener listener
    ) {
        // Only methods declared on the listener's own class are scanned, not inherited ones.
        for (
                Method method : listener.getClass().getDeclaredMethods()
        ) {
            // This runs before the annotation check, so private handlers can be turned into method
            // handles.
            method.setAccessible(true);

            EventHandler config = method.getAnnotation(
                    EventHandler.class
            );
            if (config == null) {
                continue;
            }

            Parameter[] parameters = method.getParameters();
            // Methods with zero or several parameters are logged by class name and skipped; the
            // rest of the listener is still registered.
            if (parameters.length != 1) {
                DangoLogger.warn(
                        "@EventHandler method must have exactly one parameter -> {}",
                        listener.getClass()
                                .getName()
                );
                continue;
            }

            Parameter parameter = parameters[0];
            Class<?> type = parameter.getType();
            if (!Event.class.isAssignableFrom(type)) {
                DangoLogger.warn(
                        "@EventHandler method parameter must be an Event -> {}",
                        listener.getClass()
                                .getName()
                );
                continue;
            }

            @SuppressWarnings("unchecked")
            Class<? extends Event> eventClazz = (Class<? extends Event>) type;

            try {
                // Binding the listener as receiver leaves a handle that takes just the event.
                MethodHandle handle = LOOKUP.unreflect(method)
                .bindTo(listener);
                List<ListenerHook> hooks = listenerStore.computeIfAbsent(
                        eventClazz,
                        k -> new ArrayList<>()
                );
                hooks.add(
                        new ListenerHook(
                                handle,
                                config
                        )
                );
                // The sort is stable, so equal priorities keep their insertion order; priorities
                // 0, 5, -1 end up as 5, 0, -1.
                hooks.sort(
                        (
                                a,
                                b
                        ) -> Integer.compare(
                                b.config.priority(),
                                a.config.priority()
                        )
                );
            } catch (IllegalAccessException e) {
                // A method that cannot be unreflected is logged and skipped, and registration
                // continues with the other methods.
                DangoLogger.warn(
                        "Failed to create MethodHandle for method: {} -> {}",
                        method.getName(),
                        e.getMessage()
                );
            }
        }
        // Logged even when no annotated method was accepted.
        DangoLogger.info(
                "Listener registered successfully -> {}",
                listener.getClass()
                        .getName()
        );
    }

    public void callEvent(
            Event event
    ) {
        List<ListenerHook> list = listenerStore.get(
                event.getClass()
        );
        if (list == null) {
            return;
        }
        for (ListenerHook listenerHook : list) {
            // Cancellation is checked again before each handler, so a handler that cancels the
            // event stops later ignoreCanceled handlers, while handlers with ignoreCanceled false
            // still run.
            if (event instanceof CancellableEvent && ((CancellableEvent) event).isCancelled() && listenerHook.config
                    .ignoreCanceled()) {
                continue;
            }
            // A throwing handler ends dispatch, and the handlers after it do not run.
            listenerHook.call(event);
        }
    }

    /**
     * Pairs a bound handle with its annotation, which supplies the priority for sorting and the
     * cancel rule at dispatch.
     */
    private static class ListenerHook {
        public MethodHandle method;
        public EventHandler config;

        public ListenerHook(
                MethodHandle method,
                EventHandler config
        ) {
            this.method = method;
            this.config = config;
        }

        public void call(
                Event event
        ) {
            try {
                // invoke, not invokeExact, adapts the Event argument to the handle's declared
                // parameter type, which matches because lists are keyed by that type.
                method.invoke(event);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }
}
