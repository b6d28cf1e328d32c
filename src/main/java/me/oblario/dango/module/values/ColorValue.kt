/*
 * Keeps a 24-bit RGB color, masking off bits above the low 24 on every write, and converts between
 * it and hex text.
 */
package me.oblario.dango.module.values

class ColorValue(val default: Int) {

    var value: Int = default and 0xFFFFFF
        set(rgb) {
            field = rgb and 0xFFFFFF
        }

    fun reset() {
        value = default and 0xFFFFFF
    }

    fun hex(): String = "#%06X".format(value)

    companion object {
        private fun isHexDigit(c: Char) = c.isDigit() || c.lowercaseChar() in 'a'..'f'

        // Accepts "RGB" or "RRGGBB", optionally prefixed with '#'; returns null otherwise.
        fun parse(text: String): Int? {
            var t = text.trim().removePrefix("#")
            if (t.length == 3 && t.all(::isHexDigit)) {
                // Doubles each digit, so "f0a" becomes "ff00aa" before the six-digit check.
                t = t.map { "$it$it" }.joinToString("")
            }
            if (t.length != 6 || !t.all(::isHexDigit)) return null
            return t.toInt(16)
        }
    }
}
