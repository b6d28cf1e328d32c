package me.oblario.dango.utils

/**
 * An RGBA colour with straight (not premultiplied) alpha, each channel 0..1.
 */
data class Color(val r: Float, val g: Float, val b: Float, val a: Float) {
    companion object {
        val WHITE = Color(1f, 1f, 1f, 1f)
        val TRANSPARENT = Color(0f, 0f, 0f, 0f)

        // "#RRGGBB" (the '#' is optional), fully opaque
        fun fromHex(hex: String): Color {
            val rgb = hex.removePrefix("#").toInt(16)
            return Color(
                (rgb shr 16 and 0xFF) / 255f,
                (rgb shr 8 and 0xFF) / 255f,
                (rgb and 0xFF) / 255f,
                1f,
            )
        }
    }
}
