package me.oblario.dango.musicui

import me.oblario.dango.font.MixedText
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.gfx.Texture
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color
import kotlin.math.abs
import kotlin.math.exp

val RED: Color = Color.fromHex("#FF375F")

fun fmtTime(ms: Long): String {
  // Negative times show as 0:00, and 125000 ms shows as 2:05.
  val s: Long = maxOf(0, ms / 1000)
  return "${s / 60}:${"%02d".format(s % 60)}"
}

fun caretVisible(): Boolean = System.currentTimeMillis() / 500 % 2 == 0L

/**
 * The drawing kit every page of the music screen shares: the canvas, mixed Latin/CJK text, the
 * click targets of the frame and the pointer, all in logical units (the screen scales them to the
 * window). The screen fills [mx], [my], [lw], [lh] and [frameDt] and clears [hits] each frame.
 */
class Ui(val ctx: GuiCanvas) {
    val mt = MixedText()
    /** Click targets drawn this frame; the first one containing the pointer takes the click. */
    val hits = ArrayList<Pair<LayoutBounds, () -> Unit>>()
    var mx = 0
    var my = 0
    var lw = 0f
    var lh = 0f
    /** Milliseconds since the previous frame. */
    var frameDt = 16f
    private var pageAt = System.currentTimeMillis()

    fun text(s: String, x: Float, y: Float, size: Float, color: Color, font: String = Theme.FONT_REGULAR) =
        mt.text(ctx, s, x, y, size, color, font)
    fun width(s: String, size: Float, font: String = Theme.FONT_REGULAR): Float = mt.width(s, size, font)
    fun trim(s: String, maxW: Float, size: Float, font: String = Theme.FONT_REGULAR): String = mt.trim(s, maxW, size, font)
    fun wrapTwoLines(s: String, maxW: Float, size: Float, font: String = Theme.FONT_REGULAR): List<String> = mt.wrapTwoLines(s, maxW, size, font)
    /** A glyph centred on (cx, cy). */
    fun icon(glyph: String, cx: Float, cy: Float, size: Float, color: Color) = mt.icon(ctx, glyph, cx, cy, size, color)

    fun card(b: LayoutBounds, color: Color, radius: Float) = ctx.drawShape(b, ShapeStyle(color, radius))
    fun hover(b: LayoutBounds): Boolean = b.contains(mx, my)

    /** The cover, or a plain rounded tile while it is still loading. */
    fun drawCover(b: LayoutBounds, tex: Texture?, radius: Float = 6f) {
        if (tex != null) ctx.drawImage(b, tex) else card(b, Theme.TRACK, radius)
    }

    /** A thin bar filled to [fraction]; null slides a short segment along it (indeterminate). */
    fun progressBar(b: LayoutBounds, fraction: Float?) {
        val r = b.height / 2f
        card(b, Theme.TRACK, r)
        if (fraction != null) {
            card(LayoutBounds(b.x, b.y, maxOf(b.height, b.width * fraction.coerceIn(0f, 1f)), b.height), RED, r)
            return
        }
        // A segment 30% of the width crosses the bar every 1.2 s, cut off at both ends.
        val seg = b.width * 0.3f
        val x = b.x - seg + (b.width + seg) * (System.currentTimeMillis() % 1200L) / 1200f
        val l = maxOf(x, b.x); val rt = minOf(x + seg, b.right)
        if (rt > l) card(LayoutBounds(l, b.y, rt - l, b.height), RED, r)
    }

    /** A rounded button with an optional glyph before its label; registers [onClick]. */
    fun pill(b: LayoutBounds, bg: Color, label: String, icon: String = "", onClick: () -> Unit) {
        card(b, bg, b.height / 2f)
        if (hover(b)) card(b, Theme.CARD_HOVER, b.height / 2f)
        val iw = if (icon.isEmpty()) 0f else 19f
        val x = b.x + (b.width - iw - width(label, 12f, Theme.FONT_SEMIBOLD)) / 2f
        val cy = b.y + b.height / 2f
        if (icon.isNotEmpty()) this.icon(icon, x + 6.5f, cy, 13f, Theme.TEXT_PRIMARY)
        text(label, x + iw, cy - 12f * 0.39f - 0.5f, 12f, Theme.TEXT_PRIMARY, Theme.FONT_SEMIBOLD)
        hits.add(b to onClick)
    }

    private val switches = HashMap<Any, Spring>()

    /**
     * An on/off switch whose knob springs across; [key] keeps its spring from frame to frame. The
     * click target is cut to [clip].
     */
    fun toggleSwitch(b: LayoutBounds, on: Boolean, clip: LayoutBounds, key: Any, onToggle: () -> Unit) {
        val to = if (on) 1f else 0f
        val k = switches.getOrPut(key) { Spring(320f, 24f, to) }.tick(to)
        val r = b.height / 2f
        card(b, mixColor(Theme.SWITCH_OFF, RED, k), r)
        val d = b.height - 4f
        ctx.drawShape(LayoutBounds(b.x + 2f + (b.width - d - 4f) * k.coerceIn(-0.05f, 1.05f), b.y + 2f, d, d),
            ShapeStyle(Color.WHITE, d / 2f))
        hits.add(b.intersect(clip) to onToggle)
    }

    fun beginClip(b: LayoutBounds) { ctx.pushClip(b); mt.clip = b }
    fun endClip() { ctx.popClip(); mt.clip = null }

    /** Moves [cur] toward [target] with a time constant of [rate] ms, whatever the frame rate. */
    fun approach(cur: Float, target: Float, rate: Float): Float = cur + (target - cur) * (1f - exp(-frameDt / rate))

    /**
     * Eases a row position toward the row [target]; a jump of more than [maxLag] rows skips ahead
     * first, so a long jump does not scroll through every row.
     */
    fun easeScroll(pos: Float, target: Int, maxLag: Int): Float {
        val t = target.toFloat()
        val p = approach(pos.coerceIn(t - maxLag, t + maxLag), t, 70f)
        return if (abs(t - p) < 0.001f) t else p
    }

    /** Cubic ease-out of [t], clamped to 0..1. */
    fun easeOut(t: Float): Float { val k = 1f - t.coerceIn(0f, 1f); return 1f - k * k * k }

    /** Restarts the page entry animation; called on every page change. */
    fun restartPage() { pageAt = System.currentTimeMillis() }

    /** Eased 0..1 over [durMs], starting [delayMs] after the last page change. */
    fun pageProgress(delayMs: Float, durMs: Float): Float =
        easeOut((System.currentTimeMillis() - pageAt - delayMs) / durMs)

    /** The page header's entry: slides in 12 from the right while fading in. */
    inline fun headerAnim(block: () -> Unit) {
        val p = pageProgress(0f, 320f)
        shifted((1f - p) * 12f, 0f, p, block)
    }

    /** Entry of the [i]th item: rises 18 while fading in, staggered 35 ms per item up to 14. */
    inline fun itemAnim(i: Int, block: () -> Unit) {
        val p = pageProgress(minOf(i, 14) * 35f, 380f)
        shifted(0f, (1f - p) * 18f, p, block)
    }

    /**
     * Draws [block] moved by (dx, dy) at [alpha]. Mixed text does not follow the translate, so its
     * shift moves by the same amount; everything is undone even if drawing throws.
     */
    inline fun shifted(dx: Float, dy: Float, alpha: Float, block: () -> Unit) {
        if (dx == 0f && dy == 0f && alpha >= 1f) { block(); return }
        ctx.pushTranslate(dx, dy, 0f)
        ctx.pushOpacity(alpha)
        mt.shiftX += dx
        mt.shiftY += dy
        try {
            block()
        } finally {
            mt.shiftX -= dx
            mt.shiftY -= dy
            ctx.popOpacity()
            ctx.popTransform()
        }
    }
}
