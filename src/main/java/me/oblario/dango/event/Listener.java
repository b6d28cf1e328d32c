package me.oblario.dango.event;

/**
 * Marker for objects whose annotated methods EventManager registers as handlers.
 */
public interface Listener {
}
