/*
 * Draws a top-centred HUD pill that morphs between an idle status line, a now-playing card, a song
 * notification and an update notice. On each HudRenderEvent, render measures the frame time, lets
 * watchMusic and watchUpdate start timed cards in temp/tempUntil, and asks desired() for the
 * target kind. The pill's size springs toward sizeOf(target) right away, while the content fades
 * out and only then swaps `shown` and fades back in. Content is laid out at the size of `shown`,
 * centred in the moving pill and clipped to it. onEnable resets the animation state.
 */
package me.oblario.dango.module.impls.music

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import me.oblario.dango.DangoClient
import me.oblario.dango.DangoMusic
import me.oblario.dango.event.EventHandler
import me.oblario.dango.events.HudRenderEvent
import me.oblario.dango.font.MixedText
import me.oblario.dango.gfx.GuiCanvas
import me.oblario.dango.gfx.Texture
import me.oblario.dango.i18n.I18n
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
import me.oblario.dango.update.UpdateChecker
import me.oblario.dango.utils.Color

/**
 * A floating "dynamic island" at the top-center of the screen, with a glass or solid background
 * whose size springs between states. It shows idle info (player / fps / ping / time), the song
 * being played, song notifications, or an "update available" pill.
 */
@ModuleMeta(name = "DynamicIsland", category = Category.MUSIC)
class DynamicIslandModule : Module() {

    @ModuleValue(name = "Liquid glass", desc = "Liquid glass background; off is a solid black pill")
    private val glass = BooleanValue(true)

    @ModuleValue(name = "Show now playing", desc = "Show what the built-in player is playing")
    private val showMusic = BooleanValue(true)

    @ModuleValue(name = "Song notify", desc = "Expand to show the song on track change or pause")
    private val songNotify = BooleanValue(true)

    /**
     * Multiplied with the window-derived UI scale in render to give the final draw scale k.
     */
    @ModuleValue(name = "Scale", desc = "Island size")
    private val scale = FloatValue(0.6f, 1.6f, 1.0f, 2)

    /**
     * Seconds; watchMusic multiplies by 1000 to get the card's lifetime in milliseconds.
     */
    @ModuleValue(name = "Notify time", desc = "How long song notifications stay (seconds)")
    private val notifyTime = FloatValue(1.0f, 8.0f, 3.5f, 1)

    /**
     * Created on the first drawn frame and reused after that.
     */
    private var context: GuiCanvas? = null

    // morphing state: 0 IDLE, 1 SONG, 2 UPDATE
    private var shown = Kind.IDLE
    /**
     * A timed card that overrides idle until tempUntil; desired() clears it once it expires.
     */
    private var temp: Kind? = null        // a song notification / the update notice
    private var tempUntil = 0L
    /**
     * Content opacity from 0 to 1, driven by the crossfade in render.
     */
    private var contentAlpha = 0f

    // spring physics
    private var w = 0f; private var h = 0f
    /**
     * Spring velocities for the current pill size w/h, in unscaled layout units.
     */
    private var vw = 0f; private var vh = 0f
    /**
     * Zero marks the first frame, which then uses a nominal dt of 0.016 s.
     */
    private var lastNanos = 0L

    // watchers
    private var enabledAt = 0L
    /**
     * Key of the last seen track, so a SONG card fires only when the key changes.
     */
    private var lastTrackId = ""
    private var lastState: MusicPlayer.State? = null
    /**
     * onEnable does not reset this, so the update check runs at most once per module instance.
     */
    private var updateHandled = false

    private val clock = SimpleDateFormat("HH:mm")
    private val mt = MixedText()

    private enum class Kind { IDLE, SONG, UPDATE }

    /**
     * Seeds the watchers from the player's current track and state so enabling mid-song raises no
     * notification. The zero size makes the pill grow from nothing, and render draws nothing while
     * w or h is below 1.
     */
    override fun onEnable() {
        enabledAt = System.currentTimeMillis()
        w = 0f; h = 0f; vw = 0f; vh = 0f
        shown = Kind.IDLE; temp = null; contentAlpha = 0f; lastNanos = 0L
        lastTrackId = MusicPlayer.current?.key ?: ""
        lastState = MusicPlayer.state
    }

    // ---- watchers ----
    private fun show(kind: Kind, ms: Long) { temp = kind; tempUntil = System.currentTimeMillis() + ms }

    /**
     * Three cases: no track clears the key; a new key raises a card for notifyTime; the same track
     * with a state change raises a 1.5 s flash. The flash happens only on a change to PAUSED or
     * from PAUSED to PLAYING, so going from LOADING to PLAYING stays quiet. The null check skips
     * the first comparison.
     */
    private fun watchMusic() {
        val cur = MusicPlayer.current
        val st = MusicPlayer.state
        if (cur == null) {
            lastTrackId = ""
        } else if (cur.key != lastTrackId) {
            lastTrackId = cur.key
            if (songNotify.get()) show(Kind.SONG, (notifyTime.value * 1000).toLong())
        } else if (lastState != null && st != lastState && songNotify.get() &&
            (st == MusicPlayer.State.PAUSED ||
                (st == MusicPlayer.State.PLAYING && lastState == MusicPlayer.State.PAUSED))
        ) {
            // a short "paused / resumed" flash, but don't override a fresh track-change card
            if (temp != Kind.SONG || tempUntil - System.currentTimeMillis() < 1500L)
                show(Kind.SONG, 1500L)
        }
        // Stored every frame so the next call compares against the previous frame's state.
        lastState = st
    }

    /**
     * Waits until no card is showing and the player is in game. updateHandled is set before the
     * setting is read, so a disabled setting or a failed lookup ends the check for good, and a
     * lookup exception counts as disabled.
     */
    private fun watchUpdate() {
        if (updateHandled || temp != null) return
        if (UpdateChecker.available == null || !DangoClient.platform.inGame) return
        updateHandled = true
        val enabled = try {
            DangoMusic.instance.moduleManager.get(NeteaseMusicModule::class.java).checkUpdates.get()
        } catch (e: Exception) { false }
        if (enabled && UpdateChecker.shouldNotify()) {
            show(Kind.UPDATE, 7000L); UpdateChecker.markNotified()
        }
    }

    /**
     * A SONG card ends early once the player has no current track. An expired or invalid card
     * falls through and resets temp.
     */
    private fun desired(): Kind {
        temp?.let {
            if (System.currentTimeMillis() < tempUntil) {
                val stillValid = when (it) {
                    Kind.SONG -> MusicPlayer.current != null
                    Kind.UPDATE -> true
                    Kind.IDLE -> true
                }
                if (stillValid) return it
            }
        }
        temp = null
        return Kind.IDLE
    }

    private fun musicIdle() = showMusic.get() && MusicPlayer.current != null && MusicPlayer.active

    /**
     * Returns the target width and height in unscaled units. UPDATE caps its text at 320, so it is
     * at most 34+320+18=372 wide and 52 tall. SONG gives the text at least 150, so it is at least
     * 76+150+44=270 wide.
     */
    private fun sizeOf(kind: Kind): Pair<Float, Float> = when (kind) {
        Kind.UPDATE -> {
            val tw = max(width(updateTitle(), 13f, "Inter-SemiBold-cut.ttf"), width(I18n.text("Copy the download link in the player's settings"), 11f))
            (34f + tw.coerceAtMost(320f) + 18f) to 52f
        }
        Kind.SONG -> {
            val t = MusicPlayer.current
            val tw = if (t == null) 0f else max(
                width(t.name, 14f, "Inter-SemiBold-cut.ttf").coerceAtMost(260f),
                width(t.artists.joinToString(" / "), 11f).coerceAtMost(260f)
            )
            val timelineW = max(tw, 150f)
            (76f + timelineW + 44f) to 76f
        }
        Kind.IDLE -> {
            if (musicIdle()) {
                // artwork · now-playing name · equalizer bars
                val t = MusicPlayer.current!!
                val nw = width(t.name, 12f, "Inter-SemiBold-cut.ttf").coerceAtMost(170f)
                // The terms follow drawMusicIdle: 9 pad, 22 art, 9 gap, title, 12 gap, 14 for the
                // bars, 12 pad. That is 78 plus the title, so the pill is at most 248 wide.
                val total = 9f + 22f + 9f + nw + 12f + 14f + 12f
                total to 32f
            } else {
                // hug the text: left pad + label + 16px right pad
                (28f + idleWidth() + 16f) to 32f
            }
        }
    }

    private fun idleParts(): List<Pair<String, Color>> {
        val p = DangoClient.platform
        val parts = ArrayList<Pair<String, Color>>()
        parts.add(p.playerName to Theme.TEXT_PRIMARY)
        parts.add("${p.fps} fps" to Theme.TEXT_SECONDARY)
        val ping = p.pingMs
        // Ping is left out when it is not positive.
        if (ping > 0) parts.add("$ping ms" to Theme.TEXT_SECONDARY)
        parts.add(clock.format(Date()) to Theme.TEXT_SECONDARY)
        return parts
    }

    /**
     * Must measure exactly as drawIdle draws, with the same separator and fonts, or the pill will
     * not hug the text.
     */
    private fun idleWidth(): Float {
        var x = 0f
        val parts = idleParts()
        for ((i, part) in parts.withIndex()) {
            val (s, _) = part
            if (i > 0) x += width("  ·  ", 12f)
            x += width(s, 12f, if (i == 0) "Inter-SemiBold-cut.ttf" else "Inter-Regular-cut.ttf")
        }
        return x
    }

    // ---- render ----
    @EventHandler
    fun render(e: HudRenderEvent) {
        if (!enabled) return
        val now = System.nanoTime()
        // A long stall is clamped to 0.05 s; a 200 ms hitch still steps only 0.05, which keeps the
        // spring from jumping or blowing up.
        val dt = if (lastNanos == 0L) 0.016f else ((now - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
        lastNanos = now

        watchMusic(); watchUpdate()

        val want = desired()
        // crossfade content; switch shape when it has faded out
        if (shown != want) {
            contentAlpha -= dt / 0.09f
            if (contentAlpha <= 0f) { contentAlpha = 0f; shown = want }
        } else contentAlpha = min(1f, contentAlpha + dt / 0.16f)

        // Sized by `want`, not `shown`, so the shape starts moving while the old content is still
        // fading out.
        val (tw, th) = sizeOf(want)
        // spring toward the target size
        val f = 230f; val damp = 24f
        // Velocity is updated before position. Stiffness 230 with damping 24 gives a damping ratio
        // of about 24/(2·√230) ≈ 0.79, so there is a slight overshoot.
        vw += ((tw - w) * f - vw * damp) * dt
        vh += ((th - h) * f - vh * damp) * dt
        w += vw * dt; h += vh * dt
        // Returns before ctx.begin, so no matching end is needed.
        if (w < 1f || h < 1f) return

        val p = DangoClient.platform
        val ctx = context ?: DangoClient.gfx.newCanvas().also { context = it }
        ctx.begin(glass.get(), 0, 0)
        // The finally block makes sure end() runs even if drawing throws.
        try {
        // Scale is relative to a 1280×800 reference with a floor of 0.5. For 1920×1080, min(1.5,
        // 1.35)=1.35, and that is multiplied by the user's scale.
        val uiScale = min(p.windowWidth / 1280f, p.windowHeight / 800f).coerceAtLeast(0.5f)
        val k = uiScale * scale.value
        // Layout width in scaled units; the pill is centred in it horizontally.
        val lw = p.windowWidth / k
        // top margin, scaled by the GUI scale
        val mtop = 18f * p.guiScale / k

        val pill = LayoutBounds((lw - w) / 2f, mtop, w, h)
        // A 32-tall pill gets radius 16, a full capsule; a 76-tall one is capped at 22.
        val r = min(h / 2f, 22f)
        ctx.pushScale(k, k, 1f)

        if (glass.get()) {
            ctx.drawGlass(pill, Theme.GLASS_WINDOW.copy(cornerRadius = r,
                shadow = ShadowStyle(Color(0f, 0f, 0f, 0.14f), 8f, Vec2(0f, -2f))))
        } else {
            ctx.drawShape(pill, ShapeStyle(Color(0.02f, 0.02f, 0.03f, 0.9f), r,
                borderWidth = 1f, borderColor = Color(1f, 1f, 1f, 0.07f),
                shadow = ShadowStyle(Color(0f, 0f, 0f, 0.18f), 8f, Vec2(0f, -2f))))
        }

        // content fixed-size, clipped to the morphing pill, fading during the shape switch
        val (cw, ch) = sizeOf(shown)
        // Content keeps the fixed size of `shown` and is centred in the pill, which may be smaller
        // or larger mid-animation.
        val cb = LayoutBounds(pill.x + (w - cw) / 2f, pill.y + (h - ch) / 2f, cw, ch)
        val scX = (pill.x * k).toInt()
        // The scissor works in window pixels from the bottom edge, so y is flipped using the
        // pill's bottom times k. The +1 on the size keeps truncation from cutting the last row or
        // column.
        val scY = (p.windowHeight - (pill.y + h) * k).toInt()
        ctx.scissor(scX, scY, (w * k).toInt() + 1, (h * k).toInt() + 1)
        // Text is queued in mt during drawing and clipped to the pill.
        mt.clear(); mt.clip = pill
        ctx.pushOpacity(contentAlpha)

        when (shown) {
            Kind.IDLE -> if (musicIdle()) drawMusicIdle(ctx, cb) else drawIdle(ctx, cb)
            Kind.SONG -> drawSong(ctx, cb)
            Kind.UPDATE -> drawUpdate(ctx, cb)
        }

        ctx.popOpacity(); ctx.popTransform()
        // Queued text is flushed with k after the transform is popped, then the scissor is
        // cleared.
        mt.flush(k); ctx.noScissor()
        } finally { ctx.end() }
    }

    private fun drawIdle(ctx: GuiCanvas, b: LayoutBounds) {
        val cy = b.y + b.height / 2f
        // live status dot
        val dotB = LayoutBounds(b.x + 14f, cy - 3f, 6f, 6f)
        ctx.drawShape(dotB, ShapeStyle(Theme.GREEN, 3f))

        // Starts at 28, the same left pad sizeOf uses for the idle width.
        var x = b.x + 28f
        val ty = cy - 4.68f
        val parts = idleParts()
        for ((i, part) in parts.withIndex()) {
            val (s, c) = part
            if (i > 0) { text(ctx, "  ·  ", x, ty, 12f, Theme.TEXT_TERTIARY); x += width("  ·  ", 12f) }
            val font = if (i == 0) "Inter-SemiBold-cut.ttf" else "Inter-Regular-cut.ttf"
            text(ctx, s, x, ty, 12f, c, font); x += width(s, 12f, font)
        }
    }

    private fun drawMusicIdle(ctx: GuiCanvas, b: LayoutBounds) {
        val t = MusicPlayer.current ?: return
        val artB = LayoutBounds(b.x + 9f, b.y + 5f, 22f, 22f)
        // Falls back to the plain cover when no rounded version is available.
        drawCover(ctx, artB, CoverCache.trackRounded(t, 0.36f) ?: CoverCache.track(t))

        val playing = MusicPlayer.state == MusicPlayer.State.PLAYING
        val tx = artB.right + 9f
        // just the title
        text(ctx, trim(t.name, 170f, 12f, "Inter-SemiBold-cut.ttf"), tx, b.y + 16f - 4.68f, 12f,
            if (playing) Theme.TEXT_PRIMARY else Theme.TEXT_SECONDARY, "Inter-SemiBold-cut.ttf")
        // The four bars span 3·3.6+2.2 ≈ 13 units, inside the 14 reserved in sizeOf.
        bars(ctx, b.right - 12f - 14f, b.y + 22f, playing, 11f)
    }

    /**
     * Adds nothing after the label when no update is available.
     */
    private fun updateTitle(): String = "${I18n.text("Dango Music update: ")}${UpdateChecker.available?.version ?: ""}"

    private fun drawUpdate(ctx: GuiCanvas, b: LayoutBounds) {
        val dot = LayoutBounds(b.x + 16f, b.y + 22f, 8f, 8f)
        ctx.drawShape(dot, ShapeStyle(Theme.ACCENT, 4f))
        val tx = b.x + 34f
        // Text width uses the same 34 left and 18 right margins as sizeOf(UPDATE).
        val tw = b.right - 18f - tx
        text(ctx, trim(updateTitle(), tw, 13f, "Inter-SemiBold-cut.ttf"), tx, b.y + 12f, 13f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        text(ctx, trim(I18n.text("Copy the download link in the player's settings"), tw, 11f), tx, b.y + 30f, 11f, Theme.TEXT_SECONDARY)
    }

    private fun drawSong(ctx: GuiCanvas, b: LayoutBounds) {
        val t = MusicPlayer.current ?: return
        val artB = LayoutBounds(b.x + 10f, b.y + 10f, 56f, 56f)
        drawCover(ctx, artB, CoverCache.trackRounded(t) ?: CoverCache.track(t))

        val playing = MusicPlayer.state == MusicPlayer.State.PLAYING
        val tx = artB.right + 10f
        val tw = b.right - 14f - tx
        // Any state other than PAUSED or LOADING reads as NOW PLAYING.
        val label = when (MusicPlayer.state) {
            MusicPlayer.State.PAUSED -> I18n.text("PAUSED"); MusicPlayer.State.LOADING -> I18n.text("LOADING"); else -> I18n.text("NOW PLAYING")
        }
        text(ctx, label, tx, b.y + 11f, 9f, if (playing) Theme.ACCENT else Theme.TEXT_TERTIARY, "Inter-SemiBold-cut.ttf")
        bars(ctx, b.right - 14f - 14f, b.y + 21f, playing, 10f)
        text(ctx, trim(t.name, tw - 4f, 14f, "Inter-SemiBold-cut.ttf"), tx, b.y + 24f, 14f, Theme.TEXT_PRIMARY, "Inter-SemiBold-cut.ttf")
        text(ctx, trim(t.artists.joinToString(" / "), tw, 11f), tx, b.y + 42f, 11f, Theme.TEXT_SECONDARY)

        // elapsed progress bar
        val barB = LayoutBounds(tx, b.y + 60f, tw, 3f)
        ctx.drawShape(barB, ShapeStyle(Theme.TRACK, 1.5f))
        val dur = MusicPlayer.durationMs
        if (dur > 0) {
            // The ratio is clamped so out-of-range positions stay on the bar. At 30000 of 120000
            // ms, frac is 0.25.
            val frac = (MusicPlayer.positionMs.toDouble() / dur).coerceIn(0.0, 1.0).toFloat()
            // A minimum width of 3 keeps the fill visible at the very start.
            val pb = LayoutBounds(barB.x, barB.y, max(3f, barB.width * frac), barB.height)
            ctx.drawShape(pb, ShapeStyle(Theme.TEXT_PRIMARY, 1.5f))
        }
    }

    private fun drawCover(ctx: GuiCanvas, b: LayoutBounds, tex: Texture?) {
        // Called before each cover draw.
        CoverCache.upload()
        // With no texture, a placeholder square is drawn with a radius of 20% of its width.
        if (tex != null) ctx.drawImage(b, tex) else ctx.drawShape(b, ShapeStyle(Theme.TRACK, b.width * 0.2f))
    }

    private fun bars(ctx: GuiCanvas, x: Float, yBottom: Float, playing: Boolean, maxH: Float) {
        val t = System.nanoTime() / 1_000_000_000.0
        for (i in 0 until 4) {
            // Each bar uses its own frequency (5.5 rad/s for bar 0 up to 11.2 for bar 3) and its
            // own phase, so the heights move out of step between 3 and maxH. When not playing, the
            // bars stay flat at 3.
            val hh = if (playing) 3f + (maxH - 3f) * (0.5f + 0.5f * sin(t * (5.5 + i * 1.9) + i * 1.3).toFloat()) else 3f
            ctx.drawShape(LayoutBounds(x + i * 3.6f, yBottom - hh, 2.2f, hh), ShapeStyle(if (playing) Theme.TEXT_PRIMARY else Theme.TEXT_TERTIARY, 1.1f))
        }
    }

    /**
     * Thin wrappers over MixedText that default to the regular font, keeping measuring, trimming
     * and drawing in the same font.
     */
    private fun text(ctx: GuiCanvas, s: String, x: Float, y: Float, size: Float, color: Color, font: String = "Inter-Regular-cut.ttf") = mt.text(ctx, s, x, y, size, color, font)
    private fun width(s: String, size: Float, font: String = "Inter-Regular-cut.ttf") = mt.width(s, size, font)
    private fun trim(s: String, maxW: Float, size: Float, font: String = "Inter-Regular-cut.ttf") = mt.trim(s, maxW, size, font)
}
