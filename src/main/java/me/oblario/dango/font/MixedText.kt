/*
 * Measures and draws strings that mix printable ASCII with other characters, by splitting each
 * string into runs of one kind. ASCII runs are drawn at once through Theme. Other runs are
 * measured by gfx and queued as CjkRun entries, which take the clip and shift in effect when they
 * are queued. Queued runs appear only once flush is called. trim and wrapTwoLines build on width
 * to fit text into a maximum width.
 */
package me.oblario.dango.font

import me.oblario.dango.DangoClient
import me.oblario.dango.gfx.CjkRun
import me.oblario.dango.gfx.CjkStyle
import me.oblario.dango.gfx.Gfx
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.RenderContext
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color

class MixedText {

    private val runs = ArrayList<CjkRun>()
    /**
     * The clip and shifts are copied into each queued run; Latin text drawn through Theme ignores
     * the shifts.
     */
    var clip: LayoutBounds? = null
    var shiftX = 0f
    var shiftY = 0f

    private val gfx: Gfx get() = DangoClient.gfx

    companion object {

        /**
         * Non-Latin text is drawn at 96% of the requested size, so size 10 gives 9.6.
         */
        private const val CJK_SCALE = 0.96f

        private const val BASELINE = 0.7535f

        /**
         * Only these two font names select the bold style; any other font draws plain.
         */
        fun bold(font: String) = font == "Inter-SemiBold-cut.ttf" ||
            font == "InterDisplay-Bold-cut.ttf"

        private fun style(bold: Boolean) = if (bold) CjkStyle.BOLD else CjkStyle.PLAIN

        /**
         * Only space through tilde counts as Latin, so accented letters take the non-Latin path.
         */
        private fun isLatin(c: Char) = c in ' '..'~'
    }

    fun clear() { runs.clear(); clip = null; shiftX = 0f; shiftY = 0f }

    /**
     * Splits s into maximal same-kind runs: "ab中文c" gives "ab", "中文" and "c". An empty s yields
     * none.
     */
    private inline fun segments(s: String, f: (String, Boolean) -> Unit) {
        var i = 0
        while (i < s.length) {
            val latin = isLatin(s[i])
            var j = i + 1
            while (j < s.length && isLatin(s[j]) == latin) j++
            f(s.substring(i, j), latin)
            i = j
        }
    }

    fun width(s: String, size: Float, font: String = "Inter-Regular-cut.ttf"): Float {
        var w = 0f
        segments(s) { seg, latin -> w += if (latin) Theme.textWidth(seg, size, font)
        else gfx.cjkWidth(seg, size * CJK_SCALE, style(bold(font))) }
        return w
    }

    fun text(ctx: RenderContext, s: String, x: Float, y: Float, size: Float, color: Color,
             font: String = "Inter-Regular-cut.ttf") {
        if (s.isEmpty()) return
        // Opacity is multiplied into the alpha of queued runs, while Latin segments pass ctx and
        // color to Theme unchanged.
        val op = ctx.opacity
        var pen = x
        segments(s) { seg, latin ->
            if (latin) { Theme.drawText(ctx, seg, pen, y + size * 0.39f, size, font, color); pen += Theme.textWidth(seg, size, font) }
            else {
                val cs = size * CJK_SCALE
                runs.add(CjkRun(seg, pen + shiftX, y + size * BASELINE + shiftY, cs,
                    color.r, color.g, color.b, color.a * op, style(bold(font)), clip, gray = false))
                // The pen advances by the width at the scaled size, so later segments follow on.
                pen += gfx.cjkWidth(seg, cs, style(bold(font)))
            }
        }
    }

    fun icon(ctx: RenderContext, s: String, cx: Float, cy: Float, size: Float, color: Color, bold: Boolean = false) {
        for (c in s) gfx.cjkPreload(c, style(bold))
        runs.add(CjkRun(s, cx + shiftX, cy + shiftY, size, color.r, color.g, color.b,
            color.a * ctx.opacity, style(bold), clip, gray = true))
    }

    fun trim(s: String, maxW: Float, size: Float, font: String = "Inter-Regular-cut.ttf"): String {
        if (width(s, size, font) <= maxW) return s
        var end = s.length
        // Drops one character at a time until the prefix plus "..." fits; if nothing fits, "..."
        // alone is returned.
        while (end > 0 && width(s.substring(0, end) + "...", size, font) > maxW) end--
        return s.substring(0, end) + "..."
    }

    fun wrapTwoLines(s: String, maxW: Float, size: Float, font: String = "Inter-Regular-cut.ttf"): List<String> {
        if (width(s, size, font) <= maxW) return listOf(s)
        // end starts at 1, so the first line keeps at least one character even when none fits.
        var end = 1; while (end < s.length && width(s.substring(0, end + 1), size, font) <= maxW) end++
        val sp = s.lastIndexOf(' ', end)
        // The cut moves to a space only past half of end: with end 20, a space at 15 breaks there,
        // but one at 5 keeps the cut at 20.
        if (sp > end / 2) end = sp
        val first = s.substring(0, end).trimEnd()
        val rest = s.substring(end).trimStart()
        return if (rest.isEmpty()) listOf(first) else listOf(first, trim(rest, maxW, size, font))
    }

    fun flush(k: Float) {
        if (runs.isEmpty()) return
        gfx.drawCjkRuns(runs, k)
        // Runs are cleared after drawing, so each flush draws only what was queued since the last
        // one.
        runs.clear()
    }
}
