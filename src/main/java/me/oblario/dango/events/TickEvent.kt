package me.oblario.dango.events

import me.oblario.dango.event.Event

/**
 * Posted once per client tick, 20 times a second.
 */
object TickEvent : Event
