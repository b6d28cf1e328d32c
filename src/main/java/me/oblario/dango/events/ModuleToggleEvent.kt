/*
 * Event carrying a toggled module; the Enable and Disable subclasses tell the direction.
 */
package me.oblario.dango.events

import me.oblario.dango.event.Event
import me.oblario.dango.module.Module

abstract class ModuleToggleEvent(val module: Module) : Event {
    class Enable(module: Module) : ModuleToggleEvent(module)
    class Disable(module: Module) : ModuleToggleEvent(module)
}
