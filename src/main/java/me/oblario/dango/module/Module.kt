package me.oblario.dango.module

import me.oblario.dango.DangoMusic
import me.oblario.dango.event.Listener
import me.oblario.dango.events.ModuleToggleEvent

/**
 * A feature that can be switched on and off. It stays registered for events while off, so its
 * handlers check [enabled] themselves. Settings are @ModuleValue fields declared on the concrete
 * class.
 */
abstract class Module : Listener {
    // Read on first use, so ModuleManager.register can reject a class without the annotation first.
    private val meta by lazy {
        javaClass.getAnnotation(ModuleMeta::class.java)
            ?: throw IllegalStateException("Module must with @ModuleMeta annotation: ${javaClass.name}")
    }

    val name: String get() = meta.name
    val category: Category get() = meta.category

    /** The state a module gets on first launch, when there is no config file yet. */
    open val enabledByDefault: Boolean = true

    /**
     * Starts off; a change runs [onEnable] or [onDisable] and then posts the matching
     * [ModuleToggleEvent]. Setting the current state again does nothing.
     */
    var enabled = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                onEnable()
                DangoMusic.callEvent(ModuleToggleEvent.Enable(this))
            } else {
                onDisable()
                DangoMusic.callEvent(ModuleToggleEvent.Disable(this))
            }
        }

    // called once by ModuleManager.load, before the module is added as a listener
    open fun init() {}

    open fun onEnable() {}

    open fun onDisable() {}
}
