package me.oblario.dango.font

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import me.oblario.dango.modern.Gl
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30

/**
 * A UI font rasterised once at [fontSize] pixels into a single-channel glyph atlas ([textureId]:
 * GL_R8, red = coverage, with two mip levels for small text). Only printable ASCII is covered;
 * every other char has no glyph. Metrics are in atlas pixels, so a draw at size s scales them by
 * s / [fontSize].
 */
class UiFont(font: Font, val fontSize: Float) {

    /**
     * One glyph: its atlas rectangle ([u0], [v0] top-left, [u1], [v1] bottom-right), the offset
     * from the pen to its left edge ([bearingX]) and from the baseline up to its top
     * ([bearingY]), its bitmap size and the pen [advance]. Whitespace has an empty bitmap.
     */
    class Glyph(
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val bearingX: Float, val bearingY: Float,
        val width: Float, val height: Float,
        val advance: Float,
    )

    val textureId: Int

    private val glyphs = arrayOfNulls<Glyph>(LAST - FIRST + 1)

    init {
        val awt = font.deriveFont(fontSize)
        val frc = FontRenderContext(null, true, true) // antialiased, fractional advances
        val vectors = (FIRST..LAST).map { awt.createGlyphVector(frc, charArrayOf(it)) }

        // First pass: bitmap boxes (1px margin so antialiased edges are not cut) packed in rows.
        val boxes = vectors.map { gv ->
            val vb = gv.visualBounds
            if (vb.width <= 0 || vb.height <= 0) null
            else {
                val left = floor(vb.x).toInt() - 1
                val top = floor(vb.y).toInt() - 1
                intArrayOf(left, top, ceil(vb.x + vb.width).toInt() + 1 - left, ceil(vb.y + vb.height).toInt() + 1 - top)
            }
        }
        val at = Array(boxes.size) { IntArray(2) }
        var px = PAD; var py = PAD; var rowH = 0
        boxes.forEachIndexed { i, b ->
            if (b == null) return@forEachIndexed
            if (px + b[2] + PAD > ATLAS_WIDTH) { px = PAD; py += rowH + PAD; rowH = 0 }
            at[i][0] = px; at[i][1] = py
            px += b[2] + PAD
            rowH = max(rowH, b[3])
        }
        val atlasHeight = py + rowH + PAD

        // Second pass: draw every glyph into one gray image, white on black.
        val img = BufferedImage(ATLAS_WIDTH, atlasHeight, BufferedImage.TYPE_BYTE_GRAY)
        val g2 = img.createGraphics()
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g2.color = Color.WHITE
        vectors.forEachIndexed { i, gv ->
            val advance = gv.getGlyphMetrics(0).advanceX
            val b = boxes[i]
            glyphs[i] = if (b == null) {
                Glyph(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, advance)
            } else {
                val x = at[i][0]; val y = at[i][1]
                g2.drawGlyphVector(gv, (x - b[0]).toFloat(), (y - b[1]).toFloat())
                Glyph(
                    x.toFloat() / ATLAS_WIDTH, y.toFloat() / atlasHeight,
                    (x + b[2]).toFloat() / ATLAS_WIDTH, (y + b[3]).toFloat() / atlasHeight,
                    b[0].toFloat(), -b[1].toFloat(), b[2].toFloat(), b[3].toFloat(), advance,
                )
            }
        }
        g2.dispose()

        // A TYPE_BYTE_GRAY raster is one byte per pixel with no row padding, top row first.
        val gray = (img.raster.dataBuffer as DataBufferByte).data
        val buf = BufferUtils.createByteBuffer(gray.size)
        buf.put(gray).flip()
        textureId = GL11.glGenTextures()
        val prev = Gl.currentTexture()
        Gl.bindTexture(textureId)
        Gl.withDefaultUnpack {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, ATLAS_WIDTH, atlasHeight, 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, buf)
        }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        // Trilinear down to a quarter of the raster size, so 12px text from a 48px atlas stays
        // smooth; the PAD gap keeps neighbours apart at that level.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 2)
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D)
        Gl.bindTexture(prev)
    }

    /** The glyph for [c], or null outside printable ASCII. */
    fun getGlyph(c: Char): Glyph? = if (c in FIRST..LAST) glyphs[c - FIRST] else null

    /** Width of [text] drawn at [size]: the sum of its advances, scaled as drawText scales them. */
    fun getTextWidth(text: String, size: Float): Float {
        var w = 0f
        for (c in text) getGlyph(c)?.let { w += it.advance * size / fontSize }
        return w
    }

    companion object {
        private const val FIRST = ' '
        private const val LAST = '~'
        private const val ATLAS_WIDTH = 512
        private const val PAD = 4
    }
}
