/*
 * Marker type for anything EventManager can dispatch; it has no members.
 */
package me.oblario.dango.event;

public interface Event {
}
