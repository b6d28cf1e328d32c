package me.oblario.dango.font

import java.awt.Color
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import me.oblario.dango.DangoLogger
import me.oblario.dango.modern.Gl
import me.oblario.dango.modern.Imm
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL30

//? if client {
/**
 * Multilingual text rendering over a dynamic glyph atlas built from AWT `GlyphVector`s. Per-character
 * font fallback lets one string mix scripts (e.g. `[ReGlue] 已炸掉 17 条边`). Glyphs are rasterized on
 * demand into 1024² RGBA pages and drawn with the immediate-mode [Imm] path.
 *
 * Four styles: [PLAIN] for general text, [BOLD] for emphasis, [DISPLAY] for big headings (it prefers
 * an installed condensed display face), and [LYRIC] for the lyric font the user supplies (it falls back
 * to [PLAIN] for glyphs the lyric font lacks, so CJK is never lost).
 */
object CjkFont {
    const val PLAIN = 0
    const val BOLD = 1
    const val DISPLAY = 2
    const val LYRIC = 3

    /** DISPLAY-only faces: condensed single-mass display fonts (Impact / Anton / Bebas / Arial Black). */
    private val displayFamilies = listOf("Impact", "Anton", "Bebas Neue", "Arial Black", "Segoe UI Black")

    /**
     * Candidate families, used only if installed by *name*. No Latin font is set explicitly; the list is
     * mostly CJK-capable families so that getting CJK can be verified below.
     */
    private val families = listOf(
        "Microsoft YaHei UI", "Microsoft YaHei", "PingFang SC", // Simplified Chinese
        "Yu Gothic UI", "Meiryo UI", "Meiryo", // Japanese
        "Malgun Gothic", // Korean
        "Noto Sans CJK SC", "Source Han Sans SC", // generic CJK
        "SimHei", "MS Gothic",
        "Segoe UI Symbol", // symbol coverage on Windows
        "Segoe UI", "Arial Unicode MS",
    )

    private val frc = FontRenderContext(null, true, true) // antialias + fractional

    /** Resolved font list per style, built on first use. */
    private val fontLists = arrayOfNulls<List<Font>>(4)

    /** Glyph lookup. Keyed by `char * 4 + style` so each style renders + caches independently. */
    private val glyphs = HashMap<Int, Glyph?>()
    private var lyricFont: Font? = null
    private var lyricFontPath: String? = null
    private val pages = ArrayList<Int>() // GL texture ids
    private val dirty = ArrayList<Boolean>() // pages awaiting `genMipmap`
    private var px = PAD
    private var py = PAD
    private var rowH = 0

    /** Family names Java already registered (lowercased), i.e. anything installed & usable by name. */
    private val available: Set<String> by lazy {
        try {
            // Names are lowercased with ROOT so they match the lowercased entries of the family
            // lists.
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(Locale.ENGLISH)
                .map { it.lowercase(Locale.ROOT) }.toHashSet()
        } catch (_: Exception) {
            hashSetOf()
        }
    }

    /**
     * Filename fragments that indicate a CJK-capable font (used only to scan font directories). Detecting
     * by name avoids creating every file in a font dir; only the few that look CJK are loaded.
     */
    private val fileHints = listOf(
        "notosanscjk", "notosanssc", "notosanshans", "sourcehansans",
        "misans", "harmonyos_sans_sc", "hyqihei", "droidsansfallback", "wqy", "cjk", "fallback",
    )
    private const val PAGE = 1024
    private const val PAD = 4

    private fun baseOf(style: Int) = if (style == DISPLAY) 96f else 48f
    private val canMipmap = true

    /** The fonts tried in order for [style]; file fonts are added only if no named family covers CJK. */
    private fun fonts(style: Int): List<Font> {
        fontLists[style]?.let { return it }
        if (style == LYRIC) {
            val base = lyricFont?.deriveFont(Font.PLAIN, baseOf(LYRIC))?.let { listOf(it) } ?: emptyList()
            // LYRIC is the user face, if any, followed by the whole PLAIN list, so chars the lyric
            // font lacks still resolve.
            return (base + fonts(PLAIN)).also { fontLists[LYRIC] = it }
        }
        val base = baseOf(style)
        val awt = if (style == PLAIN) Font.PLAIN else Font.BOLD
        val list = ArrayList<Font>()
        // DISPLAY gets its installed condensed faces first, so the headline can be its own look
        if (style == DISPLAY) list += displayFamilies.filter { it.lowercase(Locale.ROOT) in available }.map { Font(it, Font.PLAIN, 1).deriveFont(base) }
        list += families.filter { it.lowercase(Locale.ROOT) in available }
            .map { Font(it, awt, 1).deriveFont(base) }
        // The directory scan runs only when no named family can show '中', keeping startup cheap on
        // systems with installed CJK fonts.
        if (list.none { it.canDisplay('中') }) list += fileFonts.map { it.deriveFont(awt, base) }
        list += Font(Font.DIALOG, awt, 1).deriveFont(base) // last resort
        fontLists[style] = list
        return list
    }

    class Glyph(
        val page: Int,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val w: Float, val h: Float,
        val left: Float, val top: Float, // pixel offset from the pen (top relative to the baseline) to the bitmap
        val adv: Float, val base: Float,
    )

    /** Shaded glyph lookup (`char * 4 + style`), building and uploading one on first sight; misses are cached too. */
    fun glyph(c: Char, style: Int): Glyph? {
        /**
         * Style must stay in 0..3 so the key is unique and `key % 4` gives the style back; 'A'
         * (65) in BOLD gives 65 * 4 + 1 = 261, and 261 % 4 = 1.
         */
        val key = c.code * 4 + style
        /**
         * A null value is a cached miss, so `containsKey` is checked rather than the value;
         * otherwise every unrenderable char would be rasterized again on each call.
         */
        if (glyphs.containsKey(key)) return glyphs[key]
        val g = try {
            render(c, style)
        } catch (_: Exception) {
            null
        }
        glyphs[key] = g
        return g
    }

    /**
     * Swap the [LYRIC] face to the given font, or clear it to fall back to [PLAIN]. Drops the already
     * rendered LYRIC glyphs (other styles keep their cache).
     */
    fun setLyricFont(file: File?) {
        val key = file?.absolutePath
        // Setting the same path again, or clearing twice, keeps both caches.
        if (key == lyricFontPath) return
        lyricFontPath = key
        lyricFont = try {
            file?.let { Font.createFont(Font.TRUETYPE_FONT, it).also { f -> DangoLogger.info("Dango Music: lyric font {}", f.fontName) } }
        } catch (e: Throwable) {
            DangoLogger.warn("Dango Music: could not load lyric font {}: {}", file?.name ?: "?", e.toString())
            null
        }
        fontLists[LYRIC] = null
        // This relies on the `char * 4 + style` key layout; only LYRIC entries are dropped.
        glyphs.keys.removeAll { (it % 4) == LYRIC } // re-resolve the changed family on next render
    }

    /** Layout width of [s] at [size] px in [style] — the sum of the styled glyphs' advances. */
    fun width(s: String, size: Float, style: Int): Float {
        var w = 0f
        // Chars with no glyph add nothing to the width.
        for (c in s) glyph(c, style)?.let { w += it.adv * size / it.base }
        return w
    }

    /** Render one char via the style's font list, uploading its shaded bitmap into an atlas page. */
    private fun render(c: Char, style: Int): Glyph? {
        val base = baseOf(style)
        // When no font in the list can show the char, the result is null and is cached as a miss.
        val f = fonts(style).firstOrNull { it.canDisplay(c) } ?: return null
        val gv = f.createGlyphVector(frc, charArrayOf(c))
        val adv = gv.getGlyphMetrics(0).advanceX
        val vb = gv.visualBounds
        // Page -1 marks an advance-only glyph; the draw methods move the pen but emit no quad for
        // it.
        if (vb.width <= 0 || vb.height <= 0) return Glyph(-1, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, adv, base) // whitespace: advance only

        // A 1px margin on each side keeps antialiased edges from being clipped. With x = 2.3 and
        // width 10.4: left = 1, right = ceil(12.7) + 1 = 14, so w = 13.
        val left = floor(vb.x).toInt() - 1
        val top = floor(vb.y).toInt() - 1
        val w = ceil(vb.x + vb.width).toInt() + 1 - left
        val h = ceil(vb.y + vb.height).toInt() + 1 - top
        // A bitmap larger than the padded page would never fit, even on a fresh page, so it is
        // treated as a miss.
        if (w > PAGE - 2 * PAD || h > PAGE - 2 * PAD) return null

        // Order matters: wrap to a new row first, then start a new page if that row overflows the
        // bottom; `newPage` resets the cursor itself.
        if (pages.isEmpty()) newPage()
        if (px + w + PAD > PAGE) { px = PAD; py += rowH + PAD; rowH = 0 }
        if (py + h + PAD > PAGE) newPage()

        val img = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY)
        val g2 = img.createGraphics() // no stroke ⇒ uniform smooth edges
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g2.color = Color.WHITE
        g2.drawGlyphVector(gv, -left.toFloat(), -top.toFloat())
        g2.dispose()

        // Glyphs are only ever written to the last page.
        val p = pages.size - 1
        val tex = pages[p]
        // A fresh TYPE_BYTE_GRAY image holds one byte per pixel with no row padding, so the array
        // is exactly w * h bytes in row order, as `upload` expects.
        upload(tex, px, py, w, h, (img.raster.dataBuffer as DataBufferByte).data)
        // Mips are not rebuilt here; the next `bindPage` rebuilds them once, however many glyphs
        // were added.
        dirty[p] = true
        val glyph = Glyph(
            p, px.toFloat() / PAGE, py.toFloat() / PAGE,
            (px + w).toFloat() / PAGE, (py + h).toFloat() / PAGE,
            w.toFloat(), h.toFloat(), left.toFloat(), top.toFloat(), adv, base,
        )
        px += w + PAD
        rowH = max(rowH, h)
        return glyph
    }

    /** Emit mips for the page's pending sub-uploads; batched per page via the [dirty] check at draw time. */
    private fun genMipmap() {
        if (canMipmap) GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D)
    }

    private fun newPage() {
        val prev = Gl.currentTexture()
        val tex = Gl.genTexture()
        val zero = BufferUtils.createByteBuffer(PAGE * PAGE * 4) // zeros = fully transparent
        Gl.withDefaultUnpack { GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, PAGE, PAGE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, zero) }
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 2) // 0..2: keep tiny text legible
        // trilinear; the mips are regenerated per dirty page at draw time (see [bindPage])
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR)
        // Called before the previous binding is restored, because glGenerateMipmap acts on
        // whatever is bound to GL_TEXTURE_2D.
        genMipmap()
        Gl.bindTexture(prev) // don't clobber the caller's binding
        pages.add(tex); dirty.add(false)
        px = PAD; py = PAD; rowH = 0
    }

    /** The gray bitmap becomes the alpha of white RGBA texels, so the draw color tints the glyph. */
    private fun upload(tex: Int, x: Int, y: Int, w: Int, h: Int, gray: ByteArray) {
        val buf = BufferUtils.createByteBuffer(w * h * 4)
        // White RGB with the coverage as alpha.
        for (i in 0 until w * h) buf.put(0xFF.toByte()).put(0xFF.toByte()).put(0xFF.toByte()).put(gray[i])
        buf.flip()
        val prev = Gl.currentTexture()
        Gl.bindTexture(tex)
        Gl.withDefaultUnpack { GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf) }
        Gl.bindTexture(prev)
    }

    /** Bind a page, regenerating its mip chain first if glyphs were written to it since the last draw;
     * otherwise the trilinear min-filter would sample stale mips. */
    private fun bindPage(i: Int) {
        Gl.bindTexture(pages[i])
        if (dirty[i]) {
            genMipmap()
            dirty[i] = false
        }
    }

    fun draw(s: String, x: Float, baseline: Float, size: Float, style: Int) {
        val glyphs = s.map { glyph(it, style) }
        var pen = x
        var curPage = -1
        var active = false
        for (g in glyphs) {
            if (g == null) continue
            // Glyphs are rasterized at `base` px and scaled on draw; DISPLAY (base 96) drawn at
            // size 24 gives k = 0.25.
            val k = size / g.base
            if (g.page >= 0) {
                // Quads are batched per page; a page change closes the batch because a new texture
                // must be bound.
                if (g.page != curPage) {
                    if (active) Imm.endFixed()
                    bindPage(g.page); curPage = g.page; Imm.begin(); active = true
                }
                // `top` is measured from the baseline and is negative above it.
                quad(g, pen + g.left * k, baseline + g.top * k, k)
            }
            pen += g.adv * k
        }
        if (active) Imm.endFixed()
    }

    /** Like [draw] but the block is horizontally centered on cx and each glyph vertically centered on cy. */
    fun drawCentered(s: String, cx: Float, cy: Float, size: Float, style: Int) {
        val glyphs = s.mapNotNull { glyph(it, style) }
        if (glyphs.isEmpty()) return
        // One scale serves every glyph, since `base` depends only on the style.
        val k = size / glyphs[0].base
        var w = 0f
        // The last glyph adds its bitmap width instead of its advance, so trailing side bearing
        // does not shift the centering.
        glyphs.forEachIndexed { i, g -> w += if (i == glyphs.size - 1) g.w * k else g.adv * k }
        var pen = cx - w / 2f
        for (g in glyphs) {
            if (g.page >= 0) {
                bindPage(g.page)
                // Each glyph gets its own begin/end, unlike the per-page batching in [draw].
                Imm.begin(); quad(g, pen, cy - g.h * k / 2f, k); Imm.endFixed()
            }
            pen += g.adv * k
        }
    }

    private fun quad(g: Glyph, x: Float, y: Float, k: Float) {
        val w = g.w * k
        val h = g.h * k
        Imm.tex(g.u0, g.v0); Imm.vertex(x, y)
        Imm.tex(g.u0, g.v1); Imm.vertex(x, y + h)
        Imm.tex(g.u1, g.v1); Imm.vertex(x + w, y + h)
        Imm.tex(g.u1, g.v0); Imm.vertex(x + w, y)
    }

    /** Recursively collects font files (up to depth 3) whose names match [fileHints]. */
    private fun scanFontFiles(files: ArrayList<File>, dir: File, depth: Int) {
        val list = try {
            dir.listFiles()
        } catch (_: Exception) {
            null
        } ?: return
        for (f in list) {
            val n = f.name.lowercase(Locale.ROOT)
            if (f.isDirectory) {
                // Depth starts at 0, so at most four directory levels are read.
                if (depth < 3) scanFontFiles(files, f, depth + 1)
            } else if (n.endsWith(".ttf") || n.endsWith(".otf") || n.endsWith(".ttc")) {
                if (fileHints.any { n.contains(it) }) files.add(f)
            }
        }
    }

    // Fallback: load CJK font files found in the font dirs by file path. Capped at 2 loaded fonts,
    // and only fonts that can display CJK are kept.
    private val fileFonts: List<Font> by lazy {
        val files = ArrayList<File>()
        for (d in fontDirs) scanFontFiles(files, File(d), 0)
        // sort by hint then "regular" then name
        files.sortWith(
            compareBy(
                { f -> fileHints.indexOfFirst { f.name.lowercase(Locale.ROOT).contains(it) } },
                { f -> if (f.name.lowercase(Locale.ROOT).contains("regular")) 0 else 1 },
                { it.name },
            ),
        )
        val out = ArrayList<Font>()
        for (f in files) {
            // At most two fonts are kept, since each loaded file costs memory and load time.
            if (out.size >= 2) break
            val fnt = try {
                Font.createFont(Font.TRUETYPE_FONT, f)
            } catch (_: Throwable) {
                null
            }
                ?: continue
            // only fonts that cover CJK matter here
            if (fnt.canDisplay('中')) out.add(fnt)
        }
        if (out.isEmpty()) DangoLogger.warn("Dango Music: no CJK font found on this system; Chinese / Japanese / Korean text cannot be shown")
        else DangoLogger.info("Dango Music: loaded CJK font from file: {}", out.joinToString { it.fontName })
        out
    }

    /** Common system font dirs on Android and Linux. Missing/unreadable ones return null and are skipped. */
    private val fontDirs = listOf(
        // Android
        "/system/fonts", "/system/product/fonts", "/product/fonts",
        "/system_ext/fonts", "/data/fonts/files",
        // Linux
        "/usr/share/fonts", "/usr/local/share/fonts",
        System.getProperty("user.home") + "/.local/share/fonts",
        System.getProperty("user.home") + "/.fonts",
    )
}
//?}
