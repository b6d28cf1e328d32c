package me.oblario.dango.modern

import me.oblario.dango.font.CjkFont
import kotlin.text.Regex

import org.joml.Matrix4f

/**
 * Draws string text through [CjkFont], with its § format codes stripped.
 */
object PixelTextFallback {

    private val savedPose = Matrix4f()

    // A § and the code character after it.
    private val FORMAT = Regex("§.")

    /**
     * Draws [text] with [x],[y] as the text box's top-left under [pose]. When [vanillaWidth] is
     * positive, the text is stretched horizontally so its width matches it.
     */
    fun draw(text: String, x: Float, y: Float, argb: Int, pose: Matrix4f, vanillaWidth: Int) {
        // Each § is removed with the character after it; a trailing lone § stays.
        val plain = FORMAT.replace(text, "")
        if (plain.isBlank()) return
        val size = 9f
        val w = CjkFont.width(plain, size, 0)
        if (w <= 0f) return // nothing drawable
        // Example: vanillaWidth 60 over a measured 50 gives sx 1.2.
        val sx = if (vanillaWidth > 0) vanillaWidth / w else 1f
        savedPose.set(Fixed.pose)
        Fixed.color(
            ((argb shr 16) and 0xFF) / 255f, ((argb shr 8) and 0xFF) / 255f,
            (argb and 0xFF) / 255f, (argb ushr 24) / 255f,
        )
        // Translating before scaling stretches the text rightward from x, leaving x fixed.
        Fixed.pose.set(pose).translate(x, y, 0f).scale(sx, 1f, 1f)
        try {
            CjkFont.draw(plain, 0f, 7.5f, size, 0)
        } finally {
            Fixed.pose.set(savedPose)
        }
    }
}
