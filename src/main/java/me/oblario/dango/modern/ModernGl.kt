/*
 * Holds the shared shader and font managers for the modern backend and sets up GL resources once.
 * The shader manager is built on first use from the running instance's event manager. font caches
 * each UiFont by path after its first lookup. init registers every shader, then loads them, and
 * does the same for the UI fonts; later calls do nothing.
 */
package me.oblario.dango.modern

import me.oblario.dango.DangoMusic
import me.oblario.dango.font.FontManager
import me.oblario.dango.font.UiFont
import me.oblario.dango.shader.ShaderManager
import me.oblario.dango.shader.impls.QuadShader
import me.oblario.dango.shader.impls.glow.GlowCompositeShader
import me.oblario.dango.shader.impls.glow.GlowDownsampleShader
import me.oblario.dango.shader.impls.glow.GlowUpsampleShader
import me.oblario.dango.shader.impls.ui.FontShader
import me.oblario.dango.shader.impls.ui.GlassBlurShader
import me.oblario.dango.shader.impls.ui.GlassShader
import me.oblario.dango.shader.impls.ui.ImageShader
import me.oblario.dango.shader.impls.ui.ShapeShader

/** GL-backed modern loader: owns the shared [ShaderManager] and [FontManager]. */
object ModernGl {
    /**
     * Lazy, so the event manager is only read when shaders are first used, not when the object is
     * created.
     */
    val shaderManager: ShaderManager by lazy { ShaderManager(DangoMusic.instance.eventManager) }

    val fontManager = FontManager()

    private val fontCache = mutableMapOf<String, UiFont>()

    /**
     * Only the first lookup for a path asks the font manager; the same UiFont is returned after
     * that.
     */
    fun font(path: String): UiFont = fontCache.getOrPut(path) { fontManager.get(path) }

    private var glReady = false

    /**
     * Lazy one-time GL setup: registers and loads the shaders and the UI fonts.
     */
    fun init() {
        if (glReady) return
        // The flag is set before any registration, so if loading throws part-way, later calls
        // still return early and do not retry.
        glReady = true
        shaderManager.register(QuadShader())
        shaderManager.register(GlowDownsampleShader())
        shaderManager.register(GlowUpsampleShader())
        shaderManager.register(GlowCompositeShader())
        shaderManager.register(ShapeShader())
        shaderManager.register(FontShader())
        shaderManager.register(ImageShader())
        shaderManager.register(GlassShader())
        shaderManager.register(GlassBlurShader())
        // Loading runs only after all nine shaders are registered.
        shaderManager.load()

        fontManager.register("Inter-Regular-cut.ttf")
        fontManager.register("Inter-Medium-cut.ttf")
        fontManager.register("Inter-SemiBold-cut.ttf")
        fontManager.register("InterDisplay-Bold-cut.ttf")
        // As with the shaders, the four fonts are loaded together after registration.
        fontManager.load()
    }
}
