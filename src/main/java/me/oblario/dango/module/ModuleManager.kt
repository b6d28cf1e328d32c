/*
 * Keeps registered modules grouped by category and starts them. Modules must be registered before
 * `load`, because `load` only walks what is already in the map. `get` and `unregister` search
 * across every category.
 */
package me.oblario.dango.module

import me.oblario.dango.DangoLogger
import me.oblario.dango.event.EventManager
import me.oblario.dango.service.Registry
import me.oblario.dango.service.Service

class ModuleManager(private val eventManager: EventManager) : Service, Registry<Module> {
    val modules = mutableMapOf<Category, MutableList<Module>>()

    override fun load() {
        for (module in modules.values.flatten()) {
            try {
                module.init()
                // Runs only after `init` returns, so a module whose `init` throws never receives
                // events.
                eventManager.addListener(module)
            } catch (e: Exception) {
                DangoLogger.error("${module.name} init failed, skip. {}", e)
            }
        }
    }

    override fun unload() {
    }

    override fun register(item: Module) {
        if (!item::class.java.isAnnotationPresent(ModuleMeta::class.java)) {
            throw IllegalArgumentException("Module must with @ModuleMeta annotation")
        }
        // Duplicates are not checked, so registering the same module twice lists it twice.
        modules.getOrPut(item.category) { mutableListOf<Module>() }.add(item)
    }

    operator fun <T : Module> get(clazz: Class<T>): T {
        // Returns the first match in map order, and a subclass instance also matches `clazz`.
        val module = modules.values.flatten().find { clazz.isInstance(it) } ?: throw IllegalStateException("Module not registered: ${clazz.name}")
        return clazz.cast(module)
    }

    override fun unregister(item: Module) {
        modules.values.forEach { it.remove(item) }
    }
}
