/*
 * Draws the music player's bottom bar each frame and turns clicks and drags on it into player
 * commands. draw lays out cover and title on the left, transport and queue buttons centred, a
 * progress bar under them, and shuffle, repeat and volume on the right, registering click handlers
 * in ui.hits as it goes. Each button owns an Anim whose springs are ticked once per frame toward a
 * target, so hover, press and on-state ease rather than jump. draw also stores progRect and
 * volRect, which mouseDown, mouseDrag and setVolumeAt read later, so mouse handling relies on draw
 * having run first.
 */
package me.oblario.dango.musicui

import kotlin.math.max
import kotlin.math.min
import me.oblario.dango.i18n.I18n
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.music.CoverCache
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicScreen
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.ui.LayoutBounds
import me.oblario.dango.ui.ShapeStyle
import me.oblario.dango.ui.Theme
import me.oblario.dango.utils.Color

/** 底栏：封面/标题 + 动态播放钮 + 上下首 + 队列钮 + 进度 + 音量 + 随机/单循。 */
class PlayerBar(private val screen: MusicScreen, private val module: NeteaseMusicModule) {
    private val ui = screen.ui
    /**
     * Written by draw each frame and read by the mouse handlers, so hit areas always match the
     * last drawn layout.
     */
    private var progRect = LayoutBounds()
    private var volRect = LayoutBounds()

    /**
     * One instance per button, so each button's springs keep their state from frame to frame.
     */
    private class Anim {
        val hover = Spring(300f, 26f); val press = Spring(420f, 13f); val on = Spring(240f, 24f)
    }
    private val prevA = Anim(); private val playA = Anim(); private val nextA = Anim()
    private val queueA = Anim(); private val shuffleA = Anim(); private val repeatA = Anim(); private val likeA = Anim()
    /**
     * Moves toward 1 while playing and 0 otherwise, and drives the crossfade between the pause
     * bars and the play triangle.
     */
    private val playMorph = Spring(320f, 26f)
    private val progKnob = Spring(300f, 26f)

    fun draw(bar: LayoutBounds) {
        val ctx = ui.ctx
        ui.card(bar, Theme.CARD, 16f)
        val t: NeteaseTrack? = MusicPlayer.current

        // ── 左：封面 + 标题 ──
        val cs = 48f
        val cover = LayoutBounds(bar.x + 13f, bar.y + (bar.height - cs) / 2f, cs, cs)
        ui.drawCover(cover, t?.let { CoverCache.trackRounded(it, 0.17f) }, 8f)
        val tx = cover.right + 12f
        val infoW = 220f
        ui.text(ui.trim(t?.name ?: I18n.text("Not playing"), infoW, 14f, "Inter-SemiBold-cut.ttf"),
            tx, cover.y + 9f, 14f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        val sub = when {
            t == null -> "-"
            // A non-empty player message replaces the artist line while a track is loaded.
            MusicPlayer.message.isNotEmpty() -> I18n.message(MusicPlayer.message)
            else -> t.artists.joinToString(" / ")
        }
        ui.text(ui.trim(sub, infoW, 11f), tx, cover.y + 28f, 11f, Theme.TEXT_SECONDARY)
        // 喜欢心形（网易列表且已登录）
        if (t != null && t.source == MusicSource.NETEASE && NeteaseApi.loggedIn) {
            Library.ensureLiked()
            val hr = LayoutBounds(tx + infoW + 8f, cover.y + cs / 2f - 14f, 28f, 28f)
            val k = button(hr, likeA)
            // The heart colour blends from secondary text to red as this spring reaches 1 for a
            // liked track.
            val lk = likeA.on.tick(if (NeteaseApi.isLiked(t.id)) 1f else 0f).coerceIn(0f, 1f)
            ui.icon("♥", hr.x + 14f, hr.y + 14f, 15f * k, mixColor(Theme.TEXT_SECONDARY, RED, lk))
            // The negative velocity kick pushes the press value below zero, so the scale from
            // button dips under 1 and springs back.
            ui.hits += hr to { likeA.press.v -= 7f; Library.toggleLike(t) }
        }

        // ── 中：控制行 合为一个 y ──
        val cx = bar.x + bar.width / 2f
        // All four controls share this centre line. Prev and next sit 58 px either side of the
        // centre, and the queue button sits 112 px to the right.
        val cy = bar.y + 25f
        val playR = LayoutBounds(cx - 17f, cy - 17f, 34f, 34f)
        val prevR = LayoutBounds(cx - 58f - 14f, cy - 14f, 28f, 28f)
        val nextR = LayoutBounds(cx + 58f - 14f, cy - 14f, 28f, 28f)
        val qRing = LayoutBounds(cx + 112f - 14f, cy - 14f, 28f, 28f)
        val ps = button(prevR, prevA)
        val pl = button(playR, playA)
        val ns = button(nextR, nextA)
        val qs = button(qRing, queueA)

        val pm = playMorph.tick(if (MusicPlayer.state == MusicPlayer.State.PLAYING) 1f else 0f).coerceIn(0f, 1f)
        if (pm > 0.01f) { // 暂停图标
            ctx.pushOpacity(pm)
            // Bar height grows from 55% to 100% of 16·pl as pm rises. With pm = 0.5 and pl = 1 it
            // is 16 × 0.775 = 12.4.
            val bh = 16f * pl * (0.55f + 0.45f * pm)
            ui.card(LayoutBounds(cx - 6f * pl, cy - bh / 2f, 4f * pl, bh), Theme.TEXT_PRIMARY, 1.5f)
            ui.card(LayoutBounds(cx + 2f * pl, cy - bh / 2f, 4f * pl, bh), Theme.TEXT_PRIMARY, 1.5f)
            ctx.popOpacity()
        }
        // While pm is between 0.01 and 0.99 both icons are drawn, and their opacities pm and 1 −
        // pm sum to 1.
        if (pm < 0.99f) { // 播放三角
            ctx.pushOpacity(1f - pm)
            ui.icon("▶", cx + 1.5f * pl, cy, 18f * pl * (1f - 0.35f * pm), Theme.TEXT_PRIMARY)
            ctx.popOpacity()
        }
        // The prev icon is a thin bar plus a triangle. Next mirrors it with the bar on the right.
        val prevCx = prevR.x + 14f; ui.card(LayoutBounds(prevCx - 6f * ps, cy - 5.5f * ps, 2.2f * ps, 11f * ps), Theme.TEXT_PRIMARY, 1f)
        ui.icon("◀", prevCx + 2.5f * ps, cy, 12f * ps, Theme.TEXT_PRIMARY)
        val nextCx = nextR.x + 14f
        ui.icon("▶", nextCx - 2.5f * ns, cy, 12f * ns, Theme.TEXT_PRIMARY)
        ui.card(LayoutBounds(nextCx + 3.8f * ns, cy - 5.5f * ns, 2.2f * ns, 11f * ns), Theme.TEXT_PRIMARY, 1f)
        val qon = queueA.on.tick(if (ScreenState.page == Page.QUEUE) 1f else 0f)
        ui.icon("≡", qRing.x + 14f, cy, 14f * qs, mixColor(Theme.TEXT_PRIMARY, RED, qon))
        ui.hits += prevR to { prevA.press.v -= 7f; MusicPlayer.prev() }
        ui.hits += playR to { playA.press.v -= 7f; MusicPlayer.togglePause() }
        ui.hits += nextR to { nextA.press.v -= 7f; MusicPlayer.next() }
        // The queue button toggles: it leaves the queue page if it is open and opens it otherwise.
        ui.hits += qRing to { queueA.press.v -= 7f; if (ScreenState.page == Page.QUEUE) screen.goBackOrHome() else screen.go(Page.QUEUE) }

        // ── 进度 ──
        val dur = MusicPlayer.durationMs
        val pos = MusicPlayer.positionMs
        // Capped at 440 px or 40% of the bar, so an 800 px bar gets 320 px.
        val pw = min(440f, bar.width * 0.4f)
        progRect = LayoutBounds(cx - pw / 2f, bar.y + 54f, pw, 4f)
        val pt = fmtTime(pos)
        val dt = fmtTime(dur)
        // The elapsed time is right-aligned 10 px left of the bar, and the total sits 10 px right
        // of it.
        ui.text(pt, progRect.x - 10f - ui.width(pt, 10f), progRect.y - 3f, 10f, Theme.TEXT_SECONDARY)
        ui.text(dt, progRect.right + 10f, progRect.y - 3f, 10f, Theme.TEXT_SECONDARY)
        ui.card(progRect, Theme.TRACK, 2f)
        if (dur > 0) {
            // For example, pos 30000 and dur 120000 give r = 0.25. The coercion keeps a position
            // past the end inside the bar.
            val r = (pos.toDouble() / dur).coerceIn(0.0, 1.0).toFloat()
            // A minimum width of 4 px keeps a red sliver visible at position zero.
            ui.card(LayoutBounds(progRect.x, progRect.y, max(4f, progRect.width * r), progRect.height), RED, 2f)
            val hov = progRect.expand(0f, 6f).contains(ui.mx, ui.my)
            // The clamp allows up to 1.2, so spring overshoot briefly enlarges the knob to as much
            // as 12 px.
            val km = progKnob.tick(if (hov) 1f else 0f).coerceIn(0f, 1.2f)
            if (km > 0.01f) {
                val kx = progRect.x + progRect.width * r
                val ks = 10f * km
                ctx.drawShape(LayoutBounds(kx - ks / 2f, progRect.y + 2f - ks / 2f, ks, ks), ShapeStyle(Theme.TEXT_PRIMARY, ks / 2f))
            }
        }

        // ── 右：随机 / 单循 / 音量 ──
        val vy = bar.y + bar.height / 2f
        // The slider is 110 px wide and its right end is 30 px from the bar's right edge,
        // vertically centred.
        volRect = LayoutBounds(bar.right - 30f - 110f, vy - 2f, 110f, 4f)
        speaker(volRect.x - 22f, vy, loud = false)
        speaker(volRect.right + 9f, vy, loud = true)
        ui.card(volRect, Theme.TRACK, 2f)
        ui.card(LayoutBounds(volRect.x, volRect.y, max(4f, volRect.width * MusicPlayer.volume), volRect.height), RED, 2f)
        val kx = volRect.x + volRect.width * MusicPlayer.volume
        ctx.drawShape(LayoutBounds(kx - 5f, volRect.y - 3f, 10f, 10f), ShapeStyle(Theme.TEXT_PRIMARY, 5f))

        // Shuffle sits 72 px left of the slider, and repeat sits a further 40 px left.
        val shuf = LayoutBounds(volRect.x - 72f, vy - 14f, 32f, 28f)
        toggleButton(shuf, vy, MusicPlayer.shuffle, shuffleA, "⇄") { module.toggleShuffle() }
        val rep = LayoutBounds(shuf.x - 40f, vy - 14f, 32f, 28f)
        toggleButton(rep, vy, MusicPlayer.repeatOne, repeatA, "↻") { module.toggleRepeatOne() }
    }

    // 通用无底按钮：弹簧 hover/press，返回当前 scale
    private fun button(b: LayoutBounds, a: Anim): Float {
        val h = a.hover.tick(if (ui.hover(b)) 1f else 0f).coerceIn(0f, 1f)
        val p = a.press.tick(0f)
        // Hover adds up to 0.04 to the scale, and the press spring adds 0.14 per unit of its
        // value.
        val s = 1f + p * 0.14f + h * 0.04f
        // The hover pill's alpha scales with h, and its radius of half the height makes the ends
        // round.
        if (h > 0.01f) { val d = b.scaled(s); ui.ctx.drawShape(d, ShapeStyle(Theme.CARD_HOVER.copy(a = Theme.CARD_HOVER.a * h), d.height / 2f)) }
        return s
    }

    // 带开关态的小方钮（随机/单循）
    private fun toggleButton(b: LayoutBounds, vy: Float, on: Boolean, a: Anim, glyph: String, action: () -> Unit) {
        val o = a.on.tick(if (on) 1f else 0f).coerceIn(0f, 1f)
        val h = a.hover.tick(if (ui.hover(b)) 1f else 0f).coerceIn(0f, 1f)
        val p = a.press.tick(0f)
        val s = 1f + p * 0.14f
        val bg = mixColor(Color(1f, 1f, 1f, 0.07f), Theme.CARD_HOVER, h)
        val d = b.scaled(s)
        ui.card(d, mixColor(bg, RED.copy(a = 0.85f), o), 9f * s)
        // An x offset of 16 centres the glyph horizontally in the 32 px wide box.
        ui.icon(glyph, b.x + 16f, vy, 14f * s, Theme.TEXT_PRIMARY)
        ui.hits += b to { a.press.v -= 7f; action() }
    }

    // 扬声器图标（loud=声音波）
    private fun speaker(x: Float, cy: Float, loud: Boolean) {
        // Body and cone of the speaker. With loud set, two sound-wave bars are added.
        ui.card(LayoutBounds(x, cy - 2.5f, 3.5f, 5f), Theme.TEXT_SECONDARY, 1f)
        ui.card(LayoutBounds(x + 3f, cy - 5f, 3.5f, 10f), Theme.TEXT_SECONDARY, 1.2f)
        if (loud) {
            ui.card(LayoutBounds(x + 8.5f, cy - 2.5f, 1.4f, 5f), Theme.TEXT_SECONDARY, 0.7f)
            ui.card(LayoutBounds(x + 11.5f, cy - 4.5f, 1.4f, 9f), Theme.TEXT_SECONDARY, 0.7f)
        }
    }

    fun mouseDown(mx: Int, my: Int): Boolean {
        // The hit zone is extended 6 px vertically. A click 80 px into a 320 px bar with dur
        // 200000 seeks to 50000. The click is consumed even when the duration is unknown.
        if (progRect.expand(0f, 6f).contains(mx, my)) {
            val d = MusicPlayer.durationMs
            if (d > 0) MusicPlayer.seek(((mx - progRect.x) / progRect.width * d).toLong())
            return true
        }
        // The volume zone is padded 6 px horizontally so clicks just past either end still land.
        if (volRect.expand(6f, 8f).contains(mx, my)) {
            setVolumeAt(mx)
            return true
        }
        return false
    }

    fun mouseDrag(mx: Int, my: Int) {
        // Drag uses a looser 12 px margin, so slight drift off the track keeps adjusting. Any drag
        // inside it sets volume, with no press tracking.
        if (volRect.expand(12f, 12f).contains(mx, my)) {
            setVolumeAt(mx)
        }
    }

    private fun setVolumeAt(mx: Int) {
        // Guards against dividing by a zero width.
        if (volRect.width <= 0f) return
        val v = ((mx - volRect.x) / volRect.width).coerceIn(0f, 1f)
        // The value is handed to the module and also written to MusicPlayer.volume, which the
        // slider fill reads when drawn.
        module.setVolume(v)
        MusicPlayer.volume = v
    }
}
