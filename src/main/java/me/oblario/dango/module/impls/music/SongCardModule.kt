/*
 * Draws a heads-up card for the current MusicPlayer track, with the cover, five animated bars,
 * title, artists and a progress row. On each HUD frame, render times the frame and eases the
 * appear fraction toward shown or hidden. It then maps window pixels to a layout space scaled
 * against 1280x800, handles dragging, and calls drawCard between the canvas's begin and end. Text
 * goes through one shared MixedText, which render clears before drawCard and flushes after the
 * transforms are popped. Drag state and the last frame time carry over between frames in fields.
 */
package me.oblario.dango.module.impls.music

import me.oblario.dango.DangoClient
import me.oblario.dango.event.EventHandler
import me.oblario.dango.events.HudRenderEvent
import me.oblario.dango.font.MixedText
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.module.Category
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleMeta
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.music.CoverCache
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShadowStyle
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.ui.Vec2
import me.oblario.dango.utils.Color
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * 播放卡片：封面 + 频谱 + 进度条 + 歌名/歌手/时间。
 *
 * 显示条件：播放器处于活动状态且当前有歌。暂停时是否可见可配。
 * 聊天栏打开时可拖动，位置存回 [posX]/[posY]（0..1 归一化，按屏幕自适应）。
 */
@ModuleMeta(Category.MUSIC, name = "SongCard")
class SongCardModule : Module() {

    /**
     * The module starts disabled, and render returns at once while it is disabled.
     */
    override val enabledByDefault get() = false

    @ModuleValue(name = "Scale", desc = "Card size") private val scale = FloatValue(0.6f, 2.0f, 1f, 1)
    @ModuleValue(name = "Show when paused", desc = "Keep the card visible while paused") private val showPaused = BooleanValue(false)
    @ModuleValue(name = "Pos X", desc = "Horizontal position (or drag it with chat open)")
    private val posX = FloatValue(0f, 1f, 0.01f, 3)
    @ModuleValue(name = "Pos Y", desc = "Vertical position (or drag it with chat open)")
    private val posY = FloatValue(0f, 1f, 0.05f, 3)

    /**
     * Created on the first drawn frame and reused after that.
     */
    private var context: GuiCanvas? = null

    // 拖动状态
    private var dragging = false
    // Whether the button was already held last frame: a drag needs a fresh press.
    private var wasDown = false
    /**
     * Offset from the card's corner to the cursor when the drag began, so the card keeps that
     * offset under the cursor instead of jumping.
     */
    private var dragDX = 0f
    private var dragDY = 0f

    /** 出现/消失的渐变 0..1 */
    private var appear = 0f

    /**
     * Zero means no frame has been timed yet, so the first interval counts as 16 ms.
     */
    private var lastNanos = 0L

    private val mt = MixedText()

    /**
     * Unscaled card size in layout units; the Scale setting multiplies both.
     */
    private val cardW = 320f
    private val cardH = 104f

    /** 是否处于显示状态 */
    val showing: Boolean get() = enabled && appear > 0.01f

    @EventHandler
    fun render(e: HudRenderEvent) {
        if (!enabled) return
        val now = System.nanoTime()
        // 帧间隔（毫秒）：首帧按 16ms 计，上限 50ms
        val dt = if (lastNanos == 0L) 16f else ((now - lastNanos) / 1_000_000f).coerceAtMost(50f)
        lastNanos = now

        val t = MusicPlayer.current
        val visible = t != null && MusicPlayer.active &&
            (MusicPlayer.state != MusicPlayer.State.PAUSED || showPaused.get())
        // Easing that does not depend on frame rate: at dt 16 ms, k is about 0.125, so appear
        // covers roughly an eighth of the remaining distance each frame.
        val k = 1f - exp(-dt / 120f)
        appear += ((if (visible) 1f else 0f) - appear) * k
        // Returns before any drawing once the card has faded out; t is also checked so drawing
        // never runs without a track, even mid-fade.
        if (appear < 0.01f || t == null) return

        val platform = DangoClient.platform
        // A 2560x1600 window gives uiScale 2 and a 1280x800 layout; the 0.5 floor keeps the layout
        // at most twice the window size.
        val uiScale = min(platform.windowWidth / 1280f, platform.windowHeight / 800f).coerceAtLeast(0.5f)
        val lw = platform.windowWidth / uiScale
        val lh = platform.windowHeight / uiScale
        val mx = platform.mouseX / uiScale
        val my = platform.mouseY / uiScale

        val w = cardW * scale.value
        val h = cardH * scale.value
        // Positions are fractions of the free space: with lw 1280 and w 320, posX 0.01 puts the
        // card at x 9.6, so the card stays on screen after a resize.
        var x = posX.value * (lw - w)
        var y = posY.value * (lh - h)

        // 拖动（仅聊天栏打开时）
        val chat = platform.chatOpen
        val down = chat && platform.isMouseDown(0)
        if (down) {
            // A drag starts only on a fresh press inside the card; holding the button and moving
            // onto the card does not start one.
            if (!dragging && !wasDown && mx in x..(x + w) && my in y..(y + h)) {
                dragging = true; dragDX = mx - x; dragDY = my - y
            }
            if (dragging) {
                x = (mx - dragDX).coerceIn(0f, lw - w)
                y = (my - dragDY).coerceIn(0f, lh - h)
                // Writes the position back as a fraction; when the card fills the layout there is
                // no free space, and zero avoids dividing by zero.
                posX.value = if (lw > w) x / (lw - w) else 0f
                posY.value = if (lh > h) y / (lh - h) else 0f
            }
        } else dragging = false
        wasDown = down

        val ctx = context ?: DangoClient.gfx.newCanvas().also { context = it }
        ctx.begin(true, mx.toInt(), my.toInt())
        try {
            ctx.pushScale(uiScale, uiScale, 1f)
            ctx.pushOpacity(appear)
            mt.clear()
            // While fading, the card is shifted down by up to 10 units and slides into place as
            // appear reaches 1.
            drawCard(ctx, LayoutBounds(x, y + (1f - appear) * 10f, w, h), chat)
            ctx.popOpacity()
            ctx.popTransform()
            mt.flush(uiScale)
        } finally {
            // Runs in finally so that an exception while drawing still ends the canvas frame.
            ctx.end()
        }
    }

    /** 卡片玻璃：基于主题窗口玻璃，圆角与阴影随缩放调整 */
    private fun cardGlass(k: Float) = Theme.GLASS_WINDOW.copy(
        cornerRadius = 24f * k,
        shadow = ShadowStyle(Color(0f, 0f, 0f, 0.14f), size = 10f * k, offset = Vec2(0f, -3f * k)),
    )

    private fun drawCard(ctx: GuiCanvas, b: LayoutBounds, chatOpen: Boolean) {
        val t = MusicPlayer.current ?: return
        val k = scale.value

        ctx.drawGlass(b, cardGlass(k))
        // The accent outline appears only while chat is open, which is the only time dragging
        // works.
        if (chatOpen) ctx.drawShape(b, ShapeStyle(Color(0f, 0f, 0f, 0f), 24f * k, 1f, Theme.ACCENT))

        val pad = 14f * k
        val cs = 50f * k

        // 封面
        val cover = LayoutBounds(b.x + pad, b.y + pad, cs, cs)
        // Prefers the rounded cover and falls back to the plain one; if neither is available, a
        // rounded placeholder is drawn.
        val loc = CoverCache.trackRounded(t) ?: CoverCache.track(t)
        CoverCache.upload()
        if (loc != null) ctx.drawImage(cover, loc)
        else ctx.drawShape(cover, ShapeStyle(Theme.TRACK, 9f * k))

        // 频谱：右上，右对齐排 5 根胶囊
        val playing = MusicPlayer.state == MusicPlayer.State.PLAYING
        val ts = System.nanoTime() / 1e9
        val bars = 5
        val bw = 2.6f * k
        val gap = 2.4f * k
        val waveRight = b.right - pad
        val waveCy = cover.y + 12f * k
        // Bar i starts at waveRight minus (5 - i) steps of bar plus gap, plus one gap, so the last
        // bar ends exactly at waveRight.
        for (i in 0 until bars) {
            val base = floatArrayOf(0.45f, 0.75f, 1f, 0.7f, 0.5f)[i]
            val hh = if (playing) {
                // Each bar has its own frequency and phase, so anim stays between 0.45 and 1 and
                // the height stays between 4 and 4 + 11 * base, times k; when not playing, the
                // bars are a flat 3.
                val anim = 0.45f + 0.55f * (0.5f + 0.5f * sin(ts * (5.0 + i * 1.3) + i * 1.9).toFloat())
                (4f + 11f * base * anim) * k
            } else 3f * k
            ctx.drawShape(
                LayoutBounds(waveRight - (bars - i) * (bw + gap) + gap, waveCy - hh / 2f, bw, hh),
                ShapeStyle(Theme.TEXT_SECONDARY, bw / 2f),
            )
        }

        // 文本区
        val tx = cover.right + 12f * k
        // The title stops 10 units short of the bars, while the artists line below may run all the
        // way to waveRight.
        val tw = (waveRight - bars * (bw + gap) - 10f * k) - tx
        val name = trim(t.name, tw, 15f * k, "Inter-SemiBold-cut.ttf")
        text(ctx, name, tx, cover.y + 8f * k, 15f * k, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        val sub = trim(t.artists.joinToString(" / "), waveRight - tx, 13f * k)
        text(ctx, sub, tx, cover.y + 28f * k, 13f * k, Theme.TEXT_SECONDARY)

        // 进度行：左=播放时间，右=剩余时间
        val dur = MusicPlayer.durationMs
        // Position is clamped into the duration, and a negative duration clamps it to zero.
        val pos = MusicPlayer.positionMs.coerceIn(0L, max(0L, dur))
        val timeSize = 10.5f * k
        val rowCy = b.bottom - pad - 5f * k
        val left = fmt(pos)
        val right = "-" + fmt(max(0L, dur - pos))
        val lw = width(left, timeSize, "Inter-Medium-cut.ttf")
        val rw = width(right, timeSize, "Inter-Medium-cut.ttf")
        // Both labels reserve the width of the wider one, never less than that of 0:00, so the bar
        // has equal margins on each side.
        val labelW = max(max(lw, rw), width("0:00", timeSize, "Inter-Medium-cut.ttf"))
        val textY = rowCy - timeSize * 0.39f - 0.5f * k // 视觉居中校正
        text(ctx, left, b.x + pad, textY, timeSize, Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
        text(ctx, right, b.right - pad - rw, textY, timeSize, Theme.TEXT_SECONDARY, "Inter-Medium-cut.ttf")
        val barH = 5f * k
        val barX = b.x + pad + labelW + 9f * k
        val bar = LayoutBounds(barX, rowCy - barH / 2f, (b.right - pad - labelW - 9f * k) - barX, barH)
        ctx.drawShape(bar, ShapeStyle(Color(1f, 1f, 1f, 0.18f), barH / 2f))
        if (dur > 0L) {
            // The fill is skipped when the duration is zero or unknown, and it is never narrower
            // than barH, so at zero progress it is still a full rounded cap.
            val f = (pos.toDouble() / dur).coerceIn(0.0, 1.0).toFloat()
            ctx.drawShape(
                LayoutBounds(bar.x, bar.y, max(barH, bar.width * f), bar.height),
                ShapeStyle(Color(1f, 1f, 1f, 0.92f), barH / 2f),
            )
        }
    }

    /**
     * Gives whole minutes and zero-padded seconds, e.g. 125000 ms becomes 2:05; minutes are never
     * carried into hours.
     */
    private fun fmt(ms: Long): String {
        val s = max(0L, ms / 1000)
        return "${s / 60}:" + "%02d".format(s % 60)
    }

    private fun text(ctx: GuiCanvas, s: String, x: Float, y: Float, size: Float, color: Color, font: String = "Inter-Regular-cut.ttf") =
        mt.text(ctx, s, x, y, size, color, font)

    private fun width(s: String, size: Float, font: String = "Inter-Regular-cut.ttf") = mt.width(s, size, font)

    private fun trim(s: String, maxW: Float, size: Float, font: String = "Inter-Regular-cut.ttf") = mt.trim(s, maxW, size, font)
}
