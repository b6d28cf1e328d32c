/*
 * Turns the lyric line at the current playback position into large centered text, fading the old
 * text out when the line changes. build splits a line into timed pieces, using per-word timings or
 * spreading tokens evenly when there are none. It marks some pieces at random as slams and packs
 * the pieces into rows. draw runs once per frame: it swaps the current block when the line
 * changes, moves the old block to the fading list and renders both through drawBlock. The fields
 * current, fading and lastNanos carry state across frames, and reset clears the blocks.
 */
package me.oblario.dango.lyrics

import me.oblario.dango.DangoClient
import me.oblario.dango.gfx.TextCanvas
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 歌詞を画面中央に巨大テキストで叩きつけるテキスト演出。
 *
 * 歌詞行ごとに「ブロック」を生成し、ブロック単位で巨大テキストを
 * スクリーン中央に描く。
 *  - 行ポップ: 各フレーズが叩きつけられるように出現
 *  - スラム: 一部の長めのフレーズが単独で傾いて大きく表示される
 *  - 色: 白 / たまに赤 + グロー
 *  - リズム: beat で拍ごとに鼓動 + 画面震え
 */
class TextFlash {
    private val gfx get() = DangoClient.gfx
    private val canvas: TextCanvas get() = gfx.text

    /**
     * startMs is the playback time at which the piece appears; slam sends the piece to drawSlam
     * for a short solo, tilted display.
     */
    private class Piece(val text: String, val startMs: Long, val slam: Boolean)
    private class Row(val units: MutableList<Piece> = mutableListOf()) {
        // 平滑化した描画サイズ (0 以下は未計測)
        var size = 0f
        /**
         * Joins only the pieces that have started, so a row grows piece by piece as playback
         * advances.
         */
        fun visibleText(pos: Long): String = units.filter { it.startMs <= pos }.joinToString(" ") { it.text }
        fun newestStart(pos: Long): Long = units.filter { it.startMs <= pos }.maxOfOrNull { it.startMs } ?: Long.MIN_VALUE
    }
    private class Block(
        val lineTime: Long,
        val rows: List<Row>,
        val red: Boolean,
        val glow: Boolean,
        val tilt: Float,
    ) {
        /**
         * Set from System.nanoTime when the block moves into the fading list.
         */
        var fadeStartNanos = 0L
    }

    private var current: Block? = null
    private val fading = ArrayList<Block>()
    /**
     * Zero means no frame has been drawn yet, so the first frame assumes a 16 ms step.
     */
    private var lastNanos = 0L
    private val random = Random()

    fun reset() { current = null; fading.clear() }

    private fun isCjk(c: Char): Boolean {
        val b = Character.UnicodeBlock.of(c)
        return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
            b == Character.UnicodeBlock.HIRAGANA || b == Character.UnicodeBlock.KATAKANA ||
            b == Character.UnicodeBlock.HANGUL_SYLLABLES ||
            b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
    }

    /**
     * Whitespace and listed punctuation end both kinds of run. CJK runs are cut into chunks of two
     * characters, so five ideographs give chunks of 2, 2 and 1. A non-CJK character ends a pending
     * CJK run first.
     */
    private fun tokens(text: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder(); val cjkRun = StringBuilder()
        fun flushWord() { if (sb.isNotBlank()) out.add(sb.toString().trim()); sb.setLength(0) }
        fun flushCjk() {
            var i = 0
            while (i < cjkRun.length) { out.add(cjkRun.substring(i, min(cjkRun.length, i + 2))); i += 2 }
            cjkRun.setLength(0)
        }
        for (c in text) when {
            isCjk(c) -> { flushWord(); cjkRun.append(c) }
            c.isWhitespace() || c in "，。！？、,.!?;；:：\"“”" -> { flushWord(); flushCjk() }
            else -> { flushCjk(); sb.append(c) }
        }
        flushWord(); flushCjk()
        return out
    }

    private fun shape(s: String) = s.uppercase().trim { it.isWhitespace() || it in "，。,.!?！？" }
    /**
     * Counts CJK characters as 2, so row packing and the slam threshold treat them as wide.
     */
    private fun len(s: String) = s.sumOf { if (isCjk(it)) 2 else 1 }

    private fun build(line: LyricLine, endMs: Long): Block {
        val units = mutableListOf<Piece>()
        val words = line.words
        if (words != null) {
            // Single-CJK-character words are joined in pairs, keeping the first word's start time;
            // any other word first flushes an unpaired character.
            var pendingText = ""; var pendingStart = 0L
            for (w in words) {
                val t = shape(w.text)
                if (t.isEmpty()) continue
                if (t.length == 1 && isCjk(t[0])) {
                    if (pendingText.isEmpty()) pendingStart = w.startMs
                    pendingText += t
                    if (pendingText.length >= 2) { units.add(Piece(pendingText, pendingStart, false)); pendingText = "" }
                } else {
                    if (pendingText.isNotEmpty()) { units.add(Piece(pendingText, pendingStart, false)); pendingText = "" }
                    units.add(Piece(t, w.startMs, false))
                }
            }
            if (pendingText.isNotEmpty()) units.add(Piece(pendingText, pendingStart, false))
        } else {
            val toks = tokens(line.text).map { shape(it) }.filter { it.isNotEmpty() }
            // Fallback timing treats the line as lasting at least 300 ms and spreads tokens over
            // the smaller of 80% of that time and 380 ms per token. For 5 tokens on a 1000 ms
            // line, span = min(800, 1900) = 800, so starts fall at +0, 160, 320, 480 and 640 ms.
            val dur = max(endMs - line.timeMs, 300L)
            val span = min(dur * 0.8, toks.size * 380.0)
            toks.forEachIndexed { i, t -> units.add(Piece(t, line.timeMs + (span * i / max(1, toks.size)).toLong(), false)) }
        }
        // Pieces of weight 3 or more each have a 22% chance of becoming a slam.
        val withSlam = units.map { u ->
            if (len(u.text) >= 3 && random.nextFloat() < 0.22f) Piece(u.text, u.startMs, true) else u
        }
        val rows = mutableListOf<Row>()
        var row = Row(); var rowLen = 0
        for (u in withSlam) {
            val l = len(u.text)
            // The first piece of a row always fits. A piece of weight 3 or less joins if the row,
            // counting a separating space, stays within 8. Any piece joins if the row so far
            // weighs 3 or less and the result stays within 9. For example, 2 + 1 + 5 = 8 passes
            // the second test.
            val fits = row.units.isEmpty() || (l <= 3 && rowLen + 1 + l <= 8) || (rowLen <= 3 && rowLen + 1 + l <= 9)
            if (!fits) { rows.add(row); row = Row(); rowLen = 0 }
            row.units.add(u); rowLen += if (rowLen == 0) l else l + 1
        }
        if (row.units.isNotEmpty()) rows.add(row)
        // Red is chosen 32% of the time. Glow is always on for red and is otherwise chosen 35% of
        // the time. Tilt falls in degrees between -12 and 12.
        val red = random.nextFloat() < 0.32f
        return Block(line.timeMs, rows, red, red || random.nextFloat() < 0.35f,
            ((random.nextFloat() * 2f - 1f) * 12f))
    }

    /** dt を 50ms でクランプして描画する */
    fun draw(lyrics: Lyrics?, pos: Long, beat: Float, sizeMul: Float) {
        val now = System.nanoTime()
        // The frame step is clamped to 0–50 ms, so a stall does not jump the size smoothing.
        val dt = if (lastNanos == 0L) 16f else ((now - lastNanos) / 1_000_000f).coerceIn(0f, 50f)
        lastNanos = now

        if (lyrics != null) {
            val idx = lyrics.indexAt(pos)
            val line = lyrics.lines.getOrNull(idx)
            val lineTime = line?.timeMs ?: Long.MIN_VALUE
            // Line changes are detected by comparing start times. With no current block, this test
            // passes on every frame, and build runs only when the line has non-blank text.
            if (current?.lineTime != lineTime) {
                current?.let { it.fadeStartNanos = now; fading.add(it) }
                current = if (line != null && line.text.isNotBlank()) {
                    // A block ends at the next line's start, or 5 s after its own start for the
                    // last line.
                    val end = lyrics.lines.getOrNull(idx + 1)?.timeMs ?: (line.timeMs + 5000)
                    build(line, end)
                } else null
            }
        } else if (current != null) {
            current?.let { it.fadeStartNanos = now; fading.add(it) }
            current = null
        }
        // With nothing to draw, the screen pass is skipped entirely.
        if (current == null && fading.isEmpty()) return

        val sw = DangoClient.platform.windowWidth; val sh = DangoClient.platform.windowHeight
        // Base width is 17% of the largest 16:9 area that fits the window, scaled by sizeMul.
        val unitW = min(sw.toFloat(), sh * 16f / 9f) * 0.17f * sizeMul
        canvas.beginScreen()
        try {
            val it = fading.iterator()
            while (it.hasNext()) {
                val b = it.next()
                // t goes from 0 to 1 over 0.14 s; alpha falls to 0 while scale grows by up to 8%.
                val t = (now - b.fadeStartNanos) / 1_000_000_000f / 0.14f
                if (t >= 1f) { it.remove(); continue }
                // Long.MAX_VALUE as pos shows every piece, skips slams and disables the pop, and
                // beat 0 stops pulse and shake.
                drawBlock(b, Long.MAX_VALUE, sw / 2f, sh * 0.46f, sh * 0.42f, unitW, 0f,
                    alpha = 1f - t, extraScale = 1f + t * 0.08f, dt)
            }
            current?.let { drawBlock(it, pos, sw / 2f, sh * 0.46f, sh * 0.42f, unitW, beat, 1f, 1f, dt) }
        } finally { canvas.endScreen() }
    }

    private fun drawBlock(
        b: Block, pos: Long, cx: Float, cy: Float,
        maxSlam: Float, w: Float, beat: Float, alpha: Float, extraScale: Float, dt: Float
    ) {
        // 叩き込み瞬間の大文字
        if (pos != Long.MAX_VALUE) {
            val allUnits = b.rows.flatMap { it.units }
            // A slam takes over the whole block for 240 ms after its start; if several overlap,
            // the last in row order wins.
            val slamming = allUnits.lastOrNull { it.slam && it.startMs <= pos && pos - it.startMs < 240 }
            if (slamming != null) { drawSlam(b, slamming, pos, cx, cy, maxSlam, w, beat, alpha); return }
        }
        val started = b.rows.filter { r -> r.units.any { it.startMs <= pos } }
        // At most the four latest started rows are shown, so earlier rows scroll away.
        val visible = started.takeLast(4)
        if (visible.isEmpty()) return

        // 各行の描画サイズ (w の 16%〜62% の範囲) を毎フレーム計測しなおす
        // 行ごとに text を 1.0 サイズで描いて幅を測り、w / 幅 で roughly サイズを出す
        val sizes = visible.map { r ->
            val text = r.visibleText(pos)
            val w1 = canvas.smoothWidth(text, 1f, 2).coerceAtLeast(0.01f)
            // Text width scales linearly with size, so w / w1 is the size that makes the row w
            // wide, clamped to 16–62% of w.
            val target = (w / w1).coerceIn(w * 0.16f, w * 0.62f)
            // スムージング (60ms 程度の固定時定で追従)
            r.size = if (r.size <= 0f) target else r.size + (target - r.size) * (1f - exp(-dt / 60f))
            r.size
        }
        val gap = w * 0.02f
        val heights = sizes.map { it * 0.86f }
        // Heights plus gaps give the stack height, and y starts at minus half of it to centre the
        // stack on cy.
        val total = heights.sum() + gap * (visible.size - 1)

        val pulse = 1f + 0.09f * beat
        val shakeX = (random.nextFloat() - 0.5f) * beat * w * 0.05f
        val shakeY = (random.nextFloat() - 0.5f) * beat * w * 0.05f

        canvas.push(); canvas.translate(cx + shakeX, cy + shakeY)
        canvas.scale(pulse * extraScale, pulse * extraScale)
        var y = -total / 2f
        visible.forEachIndexed { i, r ->
            val text = r.visibleText(pos); val size = sizes[i]
            // Fading blocks use age 1000, where popScale returns exactly 1.
            val age = if (pos == Long.MAX_VALUE) 1000L else pos - r.newestStart(pos)
            val pop = popScale(age)
            val tw = canvas.smoothWidth(text, size, 2)
            val rowCy = y + heights[i] / 2f
            canvas.push(); canvas.translate(0f, rowCy); canvas.scale(pop, pop)
            // The baseline sits 0.4 × size below the row centre, with text centred horizontally.
            drawText(text, -tw / 2f, size * 0.4f, size, b, alpha)
            canvas.pop(); y += heights[i] + gap
        }
        canvas.pop()
    }

    private fun drawSlam(b: Block, u: Piece, pos: Long, cx: Float, cy: Float, maxSize: Float, w: Float, beat: Float, alphaMul: Float) {
        val age = (pos - u.startMs).toFloat(); val t = (age / 240f).coerceIn(0f, 1f)
        val w1 = canvas.smoothWidth(u.text, 1f, 2).coerceAtLeast(0.01f)
        // The slam aims for a width of 3.2 w and is capped at maxSize, which draw sets to 42% of
        // screen height.
        val size = (w * 3.2f / w1).coerceAtMost(maxSize)
        // Scale overshoots to 1.35 at age 0 and decays with a 45 ms constant. Over the last
        // quarter of the 240 ms it shrinks toward 0.45, and over the last 15% alpha falls to 0.
        val intro = 1f + 0.35f * exp(-age / 45f)
        val outro = if (t > 0.75f) 1f - ((t - 0.75f) / 0.25f) * 0.55f else 1f
        val alpha = (if (t > 0.85f) 1f - (t - 0.85f) / 0.15f else 1f) * alphaMul
        val s = intro * outro * (1f + 0.06f * beat)
        val tw = canvas.smoothWidth(u.text, size, 2)
        canvas.push(); canvas.translate(cx, cy); canvas.rotate(b.tilt); canvas.scale(s, s)
        drawText(u.text, -tw / 2f, size * 0.4f, size, b, alpha)
        canvas.pop()
    }

    /**
     * Returns 1.28 at age 0 and 1 from 160 ms onward; at 80 ms it gives 1 + 0.07 - 0.02 = 1.05.
     */
    private fun popScale(ageMs: Long): Float {
        if (ageMs < 0L) return 1f
        val t = (ageMs / 160f).coerceIn(0f, 1f); val back = 1f - t
        return 1f + 0.28f * back * back - 0.04f * sin(t * PI.toFloat()) * (1f - t)
    }

    private fun drawText(text: String, x: Float, baseline: Float, size: Float, b: Block, alpha: Float) {
        val (r, g, bl) = if (b.red) Triple(1f, 0.17f, 0.33f) else Triple(1f, 1f, 1f)
        if (b.glow) {
            // Each glow ring draws eight faint copies offset around a circle of radius rad × size;
            // red uses two rings, white one.
            for ((rad, a) in (if (b.red) listOf(0.10f to 0.05f, 0.05f to 0.10f) else listOf(0.06f to 0.07f))) {
                canvas.color(r, g, bl, a * alpha)
                for (k in 0 until 8) {
                    val ang = k / 8f * PI.toFloat() * 2f
                    canvas.smoothText(text, x + cos(ang) * size * rad, baseline + sin(ang) * size * rad, size, 2)
                }
            }
        }
        canvas.color(r, g, bl, alpha)
        canvas.smoothText(text, x, baseline, size, 2)
    }
}
