package me.oblario.dango.events

import me.oblario.dango.event.Event

/**
 * Posted each frame after the game's HUD overlays are drawn.
 */
object HudRenderEvent : Event
