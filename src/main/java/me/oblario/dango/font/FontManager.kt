package me.oblario.dango.font

import java.awt.Font
import me.oblario.dango.DangoLogger
import me.oblario.dango.service.Registry
import me.oblario.dango.service.Service

/**
 * Loads the UI fonts by file name from `/assets/dangomusic/fonts/` on the classpath and keeps one
 * [UiFont] atlas for each. Needs a current GL context in [load].
 */
class FontManager : Service, Registry<String> {

    /**
     * File names in registration order; [load] builds each once.
     */
    private val names = mutableListOf<String>()
    private val fonts = mutableMapOf<String, UiFont>()

    override fun register(item: String) {
        names += item
    }

    override fun unregister(item: String) {
        names -= item
    }

    /**
     * The loaded font for [name]; throws if it was never registered or failed to load.
     */
    fun get(name: String): UiFont {
        return fonts[name] ?: error("Font not loaded: $name")
    }

    /**
     * A failing font is logged and skipped so the others still load.
     */
    override fun load() {
        names.forEach { name ->
            if (name in fonts) return@forEach
            try {
                val stream = javaClass.getResourceAsStream("/assets/dangomusic/fonts/$name")
                    ?: error("Font not found: $name")
                val font = stream.use { Font.createFont(Font.TRUETYPE_FONT, it) }
                fonts[name] = UiFont(font, RASTER_SIZE)

                DangoLogger.info("Font loaded: $name")
            } catch (e: Exception) {
                DangoLogger.error("FontManager loading error: {}", e)
            }
        }
    }

    override fun unload() {

    }

    companion object {
        /** Atlas raster size in pixels; text is drawn at any size by scaling from it. */
        private const val RASTER_SIZE = 48f
    }

}
