package me.oblario.dango.events

import me.oblario.dango.event.Event

/**
 * Posted when the shader manager has linked its shaders; one that failed to link is skipped.
 */
object ShadersLinkedEvent : Event
