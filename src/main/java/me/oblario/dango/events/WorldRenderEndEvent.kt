package me.oblario.dango.events

import me.oblario.dango.event.Event

/**
 * Posted each frame once the level has rendered, while its camera state is still in place.
 */
class WorldRenderEndEvent(val partialTicks: Float) : Event
