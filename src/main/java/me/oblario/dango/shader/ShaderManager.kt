/*
 * Holds shaders in registration order. On load it links each one, logging and skipping any that
 * fail, then fires ShadersLinkedEvent, which is sent even when some programs failed.
 */
package me.oblario.dango.shader

import me.oblario.dango.DangoLogger
import me.oblario.dango.event.EventManager
import me.oblario.dango.events.ShadersLinkedEvent
import me.oblario.dango.service.Registry
import me.oblario.dango.service.Service

class ShaderManager(
    private val eventManager: EventManager
) : Service, Registry<GlShader> {

    private val store = mutableListOf<GlShader>()

    override fun register(item: GlShader) {
        store += item
    }

    override fun unregister(item: GlShader) {
        store -= item
    }

    inline fun <reified T: GlShader> get() = get(T::class.java)

    /**
     * Picks the first stored shader that is an instance of clazz, so a subclass registered earlier
     * wins; throws IllegalStateException if none matches.
     */
    fun <T: GlShader> get(clazz: Class<T>): T {
        return clazz.cast(store.find { clazz.isInstance(it) }
            ?: error("Shader not registered: ${clazz.name}"))
    }

    override fun load() {
        store.forEach {
            try {
                it.linkProgram()

                DangoLogger.info("Shader linked: ${it.javaClass.name}")
            } catch (e: Exception) {
                DangoLogger.error("ShaderManager loading error: {}", e)
            }
        }

        eventManager.callEvent(ShadersLinkedEvent)
    }

    override fun unload() {

    }

}
