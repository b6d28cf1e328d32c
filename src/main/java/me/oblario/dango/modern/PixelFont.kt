package me.oblario.dango.modern

import com.google.gson.JsonParser

import me.oblario.dango.font.CjkFont
import kotlin.Triple

import org.joml.Matrix4f

/**
 * A bitmap font read from a `providers.json`: each `bitmap` provider's sheet becomes a texture,
 * and glyphs are drawn through the fixed pipeline's [Imm] immediate mode.
 */
class PixelFont(private val sheets: List<Sheet>) {

    private val savedPose = Matrix4f()

    class Sheet(
        val texture: ModernTexture,
        val cellW: Int, val cellH: Int,    // one cell in the *source image's* pixels
        val imageW: Int, val imageH: Int,
        val height: Int, val ascent: Int,  // providers.json's logical metrics, in font units
        val glyphs: Map<Int, IntArray>,    // codepoint -> [col, row, widthPx] (source-pixel units)
    )

    /**
     * Draws [text] with [x],[y] as the cell's top-left under [pose].
     *
     * Glyphs are looked up one codepoint at a time and fall through the sheets in declaration
     * order, so sheets may overlap. A non-whitespace codepoint that *no* sheet covers is drawn
     * with [CjkFont] instead, centred in its advance box.
     *
     * [advance] gives the advance of each codepoint's string, so the pen moves exactly as the
     * caller lays the text out.
     */
    fun draw(text: String, x: Float, y: Float, argb: Int, pose: Matrix4f, advance: (String) -> Int) {
        // savedPose is one shared field, so draw calls must not nest; the finally block puts the
        // caller's pose back even when drawing throws.
        savedPose.set(Fixed.pose)
        // ARGB is unpacked to floats, with alpha taken by ushr so the top byte is not
        // sign-extended; 0x80FF0000 gives r=1, g=0, b=0, a≈0.5.
        Fixed.color(
            ((argb shr 16) and 0xFF) / 255f, ((argb shr 8) and 0xFF) / 255f,
            (argb and 0xFF) / 255f, ((argb ushr 24) and 0xFF) / 255f,
        )
        Fixed.pose.set(pose)
        try {
            var pen = x
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                val n = Character.charCount(cp)
                // Skip a § format code together with the codepoint after it.
                if (cp == 0x00A7 && i + n < text.length) {
                    i += n + Character.charCount(text.codePointAt(i + n))
                    continue
                }
                // s holds a whole codepoint, including both halves of a surrogate pair, so advance
                // measures what is drawn.
                val s = text.substring(i, i + n)
                val adv = advance(s).toFloat()
                // Whitespace that no sheet covers only moves the pen.
                if (!drawGlyph(cp, pen, y) && !Character.isWhitespace(cp)) {
                    // Not in any sprite sheet: hand the glyph to the CJK rasterizer rather than
                    // dropping it, centred in its own advance box.
                    val w = CjkFont.width(s, 9f, 0)
                    CjkFont.draw(s, pen + (adv - w) / 2f, y + 7.5f, 9f, 0)
                }
                pen += adv
                i += n
            }
        } finally {
            Fixed.pose.set(savedPose)
        }
    }

    /** First sheet covering [cp] wins; true on a hit, false when no sheet has it. */
    private fun drawGlyph(cp: Int, x: Float, y: Float): Boolean {
        for (sheet in sheets) {
            val g = sheet.glyphs[cp] ?: continue
            if (g[2] <= 0) return true // covered but blank: nothing to draw
            // Aspect-preserving, and 1:1 whenever the font's height equals the cell.
            val scale = sheet.height.toFloat() / sheet.cellH
            // With the default ascent of 7 the glyph top sits at y; a larger ascent raises it.
            val top = y + 7 - sheet.ascent
            val w = g[2] * scale
            val h = sheet.height.toFloat()
            val u0 = g[0].toFloat() * sheet.cellW / sheet.imageW
            val v0 = g[1].toFloat() * sheet.cellH / sheet.imageH
            // u1 stops at the glyph's opaque width, not the cell edge; col 2, cellW 8, width 5,
            // imageW 128 gives u0=16/128 and u1=21/128.
            val u1 = ((g[0] * sheet.cellW) + g[2]).toFloat() / sheet.imageW
            val v1 = (g[1] + 1).toFloat() * sheet.cellH / sheet.imageH
            sheet.texture.bind()
            Imm.begin()
            // Corners go top-left, bottom-left, bottom-right, top-right.
            Imm.tex(u0, v0); Imm.vertex(x, top)
            Imm.tex(u0, v1); Imm.vertex(x, top + h)
            Imm.tex(u1, v1); Imm.vertex(x + w, top + h)
            Imm.tex(u1, v0); Imm.vertex(x + w, top)
            Imm.endFixed()
            return true
        }
        return false
    }

    companion object {
        /**
         * Reads [json]'s `providers` by hand: each `bitmap` provider's `chars` grid maps its
         * codepoints to cells of the image [image] returns (pixels, width, height), and a glyph's
         * width is taken from the image. Returns null when no sheet could be built.
         */
        fun load(json: String, image: (String) -> Triple<IntArray, Int, Int>?): PixelFont? {
            // Malformed JSON throws here rather than returning null.
            val root = JsonParser.parseString(json).asJsonObject
            val sheets = ArrayList<Sheet>()
            for (p in root.getAsJsonArray("providers")) {
                val o = p.asJsonObject
                val type = o["type"]?.asString ?: continue
                if (type != "bitmap") continue
                val file = o["file"]?.asString ?: continue
                val chars = o.getAsJsonArray("chars")?.map { it.asString } ?: continue
                if (chars.isEmpty()) continue
                val (pixels, iw, ih) = image(file) ?: continue
                // The first row's codepoint count sets the grid width; 128 pixels over 16
                // codepoints gives cellW 8.
                val gridW = chars[0].codePointCount(0, chars[0].length)
                if (gridW <= 0) continue
                val cellW = iw / gridW
                val cellH = ih / chars.size

                val glyphs = HashMap<Int, IntArray>()
                for ((row, line) in chars.withIndex()) {
                    var col = 0
                    var c = 0
                    while (c < line.length) {
                        val cp = line.codePointAt(c)
                        c += Character.charCount(cp)
                        // Codepoint 0 marks an empty cell, and a repeated codepoint keeps its
                        // first cell; col still advances for both.
                        if (cp != 0 && !glyphs.containsKey(cp)) {
                            // Width = rightmost opaque column + 1, scanning right-to-left down the
                            // whole cell.
                            var width = 0
                            // A fully transparent cell keeps width 0, which drawGlyph treats as
                            // covered but blank.
                            scan@ for (x in cellW - 1 downTo 0) {
                                for (y in 0 until cellH) {
                                    // Pixels are row-major ARGB ints, so ushr 24 is the alpha.
                                    if (pixels[(row * cellH + y) * iw + col * cellW + x] ushr 24 != 0) {
                                        width = x + 1; break@scan
                                    }
                                }
                            }
                            glyphs[cp] = intArrayOf(col, row, width)
                        }
                        col++
                    }
                }
                val texture = GlCanvas.texture(iw, ih, pixels, true)
                // Missing metrics default to height 8 and ascent 7.
                sheets += Sheet(
                    texture,
                    cellW, cellH, iw, ih,
                    height = o["height"]?.asInt ?: 8,
                    ascent = o["ascent"]?.asInt ?: 7,
                    glyphs = glyphs,
                )
            }
            return if (sheets.isEmpty()) null else PixelFont(sheets)
        }
    }
}
