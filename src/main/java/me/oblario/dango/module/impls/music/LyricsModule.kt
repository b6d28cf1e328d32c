package me.oblario.dango.module.impls.music

import java.awt.Color
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import me.oblario.dango.DangoClient
import me.oblario.dango.DangoMusic
import me.oblario.dango.event.EventHandler
import me.oblario.dango.events.HudRenderEvent
import me.oblario.dango.events.WorldRenderEndEvent
import me.oblario.dango.gfx.WorldView
import me.oblario.dango.lyrics.LyricLine
import me.oblario.dango.lyrics.LyricSplit
import me.oblario.dango.lyrics.Lyrics
import me.oblario.dango.lyrics.TextFlash
import me.oblario.dango.module.Category
import me.oblario.dango.module.Module
import me.oblario.dango.module.ModuleMeta
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.ColorValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.module.values.ModuleValue
import me.oblario.dango.module.values.TextValue
import me.oblario.dango.music.CoverArt
import me.oblario.dango.music.Dance
import me.oblario.dango.music.LyricFonts
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.platform.PlayerPose

private const val GROUND_MARGIN = 0.5

private const val SPRING = 12.0

private const val NIGHT_SKY_DARKEN = 4

private const val TRANSLATION_SCALE = 0.72f

private const val TRANSLATION_WRAP = 270

/**
 * Colour mode ids 0 to 3; each value must stay distinct.
 */
private const val COLORS_CUSTOM = 0

private const val COLORS_COVER = 1

private const val COLORS_GRADIENT = 2

private const val COLORS_RAINBOW = 3

private const val RAINBOW_SPAN = 0.6f

@ModuleMeta(category = Category.MUSIC, name = "Lyrics")
class LyricsModule : Module() {

    // Modes -----------------------------------------------------------------
    // Use the 3D floating lyrics (drawn in the world)
    @ModuleValue(name = "3D lyrics", desc = "Show lyrics floating in the world")
    private val worldMode = BooleanValue(true)
    // Show the HUD now-playing card (song name, artist, cover) in the top left
    @ModuleValue(name = "Top-left song info", desc = "Show the current song in the top left")
    private val nowPlaying = BooleanValue(false)
    // Show the album artwork next to the top-left song info
    @ModuleValue(name = "Show cover", desc = "Show the album cover in the top left")
    private val showCover = BooleanValue(true)

    // Appearance ------------------------------------------------------------
    // Scale of the lyrics text
    @ModuleValue(name = "Scale", desc = "Lyrics size")
    private val scale = FloatValue(0.5f, 3.0f, 1.0f, 1)
    // Base distance of the lyrics in front of the player
    @ModuleValue(name = "Distance", desc = "How far away 3D lyrics appear (blocks)")
    private val distance = FloatValue(3.0f, 40.0f, 10.0f, 1)
    // Draw the lyric text with the deep glow look
    @ModuleValue(name = "Glow", desc = "Deep Glow style: white-hot core, wide soft halo")
    private val glow = BooleanValue(true)
    // Only glow at night: off in daylight, eased back on as night falls
    @ModuleValue(name = "Night glow only", desc = "Turn glow off in daylight and back on when it gets dark")
    private val glowNightOnly = BooleanValue(false)
    // Brightness of the glow drawn around the lyric text
    @ModuleValue(name = "Glow strength", desc = "Glow brightness")
    private val glowStrength = FloatValue(0.0f, 3.0f, 0.3f, 2)
    // How wide and soft the glow spreads around the letters
    @ModuleValue(name = "Glow radius", desc = "Halo spread: higher is wider and softer")
    private val glowRadius = FloatValue(0.00f, 1.0f, 0.5f, 2)
    // Draw lyrics in a smooth font instead of the blocky Minecraft pixel font
    @ModuleValue(name = "Smooth font", desc = "Smooth font instead of the Minecraft pixel font")
    private val smoothFont = BooleanValue(false)
    // Which font the lyrics use.
    @ModuleValue(name = "Lyric font", desc = "Pixel font, smooth font, or a .ttf / .otf font from config/dangomusic/fonts")
    private val lyricFont = TextValue("")
    // Jitter each letter like someone shakily drawing it at a low frame rate.
    @ModuleValue(name = "Wiggle", desc = "Low-fps jitter on every letter, like hand-drawn animation")
    private val wiggle = BooleanValue(true)
    // How often the letters get redrawn a second: small numbers (~8) read as hand-drawn jitter.
    @ModuleValue(name = "Wiggle fps", desc = "Jitter frame rate: lower feels more hand-drawn")
    private val wiggleFps = IntValue(4, 24, 8)
    // How far the shake moves each letter: degrees of tilt, plus its pixel and size jitter.
    @ModuleValue(name = "Wiggle amount", desc = "Jitter strength")
    private val wiggleAmount = FloatValue(0.0f, 2.0f, 0.8f, 2)
    // Words flash onto the screen one by one, synced to the beat.
    @ModuleValue(name = "Text flash", desc = "Words slam onto the screen one by one, synced to the beat")
    private val textFlash = BooleanValue(false)
    // Words pop in one after another as they're sung, instead of a whole line fading in at once.
    @ModuleValue(name = "Word pop", desc = "Words pop in one by one as they are sung")
    private val wordPop = BooleanValue(true)
    // How big the text-flash words get.
    @ModuleValue(name = "Flash size", desc = "Text flash size")
    private val flashSize = FloatValue(0.5f, 2.0f, 1.0f, 2)

    // Placement -------------------------------------------------------------
    // Always rotate to face the player
    @ModuleValue(name = "Face player", desc = "Lyrics keep turning to face you")
    private val facePlayer = BooleanValue(true)
    // Push lyrics away when the player is close
    @ModuleValue(name = "Keep away", desc = "Lyrics back off when you walk or sprint into them")
    private val keepAway = BooleanValue(true)
    // Glide the on-screen lyrics back into view as the camera turns away from them, so a line never drifts out of sight. Each lyric still settles in its own spot. Turn this off to leave the lyrics exactly where they spawned.
    @ModuleValue(name = "Stay on screen", desc = "Lyrics glide back into view when you turn away, so they never leave the screen")
    private val stayOnScreen = BooleanValue(false)
    // Never let lyrics appear below your eyes, so they can't sink into the ground
    @ModuleValue(name = "Above ground", desc = "Lyrics never appear below your eyes, so they don't sink into the ground")
    private val aboveGround = BooleanValue(false)
    // Random left/right spread
    // How far left or right of center each lyric can be placed, in degrees.
    @ModuleValue(name = "Spread", desc = "How far left or right each line can appear (degrees)")
    private val spread = FloatValue(0.0f, 60.0f, 30.0f, 0)

    // Splitting -------------------------------------------------------------
    // Some tracks (mostly NetEase) carry two lyrics on one line.
    // On, the whole system splits those lines; off, lines show exactly as the lyric file wrote them.
    @ModuleValue(name = "Split lines", desc = "Split two lines written as one (NetEase often does this) so they appear separately")
    private val splitLines = BooleanValue(true)

    // Translation -----------------------------------------------------------
    // Show the translation under each lyric line when the song has one.
    @ModuleValue(name = "Translation", desc = "Show the translation under each lyric line when the song has one")
    private val translation = BooleanValue(false)
    // How the translation appears when it first shows up on screen.
    // On, it fades in character by character just like the lyrics do; off, it
    // eases in as one soft fade.
    @ModuleValue(name = "Translation animation", desc = "The translation appears character by character like the lyrics")
    private val translationAnimation = BooleanValue(true)
    // Whether the translation letters jitter like the lyrics ones do. It
    // follows the lyrics' Wiggle speed and amount, so the two always shake to
    // the same rhythm.
    @ModuleValue(name = "Translation wiggle", desc = "The translation wiggles like the lyrics (uses the Wiggle speed and amount)")
    private val translationWiggle = BooleanValue(true)

    // Mob dance -------------------------------------------------------------
    // A squash-and-stretch on every creature in the world, in time with the music.
    @ModuleValue(name = "Mob dance", desc = "Every creature in the world squashes and stretches on the beat of the song")
    private val dance = BooleanValue(false)
    // Work out the song's BPM from its drum beats.
    @ModuleValue(name = "Auto BPM", desc = "Work out the song's BPM from its drum beats")
    private val danceAuto = BooleanValue(false)
    // Left-click 16 times on the beat to set the BPM yourself. Counting starts on your first click.
    @ModuleValue(name = "Tap BPM", desc = "Left-click 16 times on the beat to set the BPM yourself; counting starts with your first click (recommended, most accurate)")
    private val danceTap = BooleanValue(false)
    // Also spin the creatures around.
    @ModuleValue(name = "Spin", desc = "Creatures also spin around steadily")
    private val danceSpin = BooleanValue(false)
    // How much the bounce squashes and stretches the creatures.
    @ModuleValue(name = "Bounce amount", desc = "How much creatures squash and stretch")
    private val danceAmount = FloatValue(0.2f, 2.0f, 1.3f, 1)
    // Shift when the bounce lands, in milliseconds. Negative means "hit it earlier".
    // Use it when the creature lands a beat late or early.
    @ModuleValue(name = "Beat offset", desc = "Move the bounce earlier or later if it doesn't land on the beat")
    private val danceOffset = IntValue(-300, 300, 0)

    // Color -----------------------------------------------------------------
    // 0 custom colors, 1 the cover's leading color, 2 a gradient of the cover's colors, 3 rainbow.
    @ModuleValue(name = "Lyric colors", desc = "Where the lyric and translation colors come from")
    private val lyricColors = IntValue(0, 3, 0)
    // How fast the rainbow drifts across the text (Rainbow mode only).
    @ModuleValue(name = "Rainbow speed", desc = "How fast the rainbow flows across the lyrics")
    private val rainbowSpeed = FloatValue(0.05f, 1.00f, 0.25f, 2)
    // Used when the color mode is "Custom color".
    @ModuleValue(name = "Custom lyric color", desc = "Used when Lyric colors is set to Custom color")
    private val textColor = ColorValue(0xF7E1D7)
    // Colour of the translation line, used when the color mode is "Custom color".
    @ModuleValue(name = "Custom translation color", desc = "Used when Lyric colors is set to Custom color")
    private val translationColor = ColorValue(0x803D66)

    private val cover = CoverArt()
    private val gfx get() = DangoClient.gfx


    // Lyrics are fetched on one daemon worker so they never stall a frame.
    // Finished lookups are cached by track key; `pending` stops a song
    // being fetched twice while it's in flight.
    private val fetcher = Executors.newSingleThreadExecutor { r -> Thread(r, "Dango-Lyrics").also { it.isDaemon = true } }
    /**
     * Values are either Lyrics or NotFound.
     */
    private val cache = ConcurrentHashMap<String, Any>()
    private val pending = ConcurrentHashMap.newKeySet<String>()
    // Marks "we asked and there are no lyrics", so it never re-fetches.
    private object NotFound

    // Current track, derived live from the player each frame.
    private class NowPlaying(val track: NeteaseTrack, val playing: Boolean) {
        val key get() = track.key
        val title get() = track.name
        val artist get() = track.artists.joinToString(" / ")
    }

    private var current: NowPlaying? = null
    private var currentKey: String? = null

    // Playback clock driven by `positionMs`.
    private var songPos = 0.0
    private var lastSeenNanos = 0L
    private var lastIndex = -1
    private var wasPaused = false
    // The currently floating line and the ones fading out.
    private var active: Floating? = null
    private val fading = ArrayList<Floating>()
    // Random yaw and pitch offsets per spawn.
    private val random = Random()
    // Text flash mode state, and whether the glow pass is drawing.
    private val flash = TextFlash()
    private var glowPass = false

    // Colour of the now-playing bars, eased toward the cover's accent.
    private var barR = 0.9490196f
    private var barG = 0.654902f
    private var barB = 0.7647059f
    private var barColorNanos = 0L

    // Rainbow hue offset, advanced every frame.
    private var rainbowPhase = 0f
    // Font size passed to the smooth font.
    private val lyricSize = 10f

    fun toggleLyrics() { worldMode.toggle() }

    // A lyric line floating in the world. It is placed once at spawn; the
    // on-screen follower may ease its position, yaw and pitch afterwards,
    // always as a drift rather than a hard snap.
    private class Floating(
        val lines: List<String>,
        val startMs: Long,
        val revealMs: Long,
        var x: Double, var y: Double, var z: Double,
        var yaw: Float, var pitch: Float,
        // Each character's reveal offset relative to `startMs`.
        val charTimes: LongArray = LongArray(0)
    ) {
        var fadeStartNanos = 0L
        var translation: List<String> = emptyList()
        // The camera follower's spring state: how fast the yaw and pitch are swinging, in degrees per second.
        var vYaw = 0.0
        var vPitch = 0.0
        // When it was resumed, or 0 for a lyric playing fresh. A resumed line
        // fades in from that moment instead of appearing all at once.
        var resumedAt = 0L
    }

    // Fade-in of a line resumed after a pause: 0..1 over 0.3 s, or 1 for a fresh line.
    private fun appearOf(f: Floating): Float =
        if (f.resumedAt == 0L) 1f
        else ((System.nanoTime() - f.resumedAt) / 300_000_000f).coerceIn(0f, 1f)

    override fun onDisable() {
        cover.clear()
        current = null
        currentKey = null
        active = null
        fading.clear()
        flash.reset()
        // Resetting the index makes the current line spawn again when the module is turned back
        // on.
        lastIndex = -1
    }


    // Returns the active track (also while paused) or `null` for a quiet player.
    private fun nowPlaying(): NowPlaying? {
        if (!MusicPlayer.active) return null
        val t = MusicPlayer.current ?: return null
        return NowPlaying(t, MusicPlayer.state == MusicPlayer.State.PLAYING)
    }

    /**
     * A missing entry and NotFound both read as null.
     */
    private fun lyricsFor(key: String): Lyrics? = cache[key] as? Lyrics

    // Fetch a track's lyrics on the background worker.
    private fun requestLyrics(s: NowPlaying) {
        val key = s.key
        // pending.add returns false while the same key is already in flight, so a second request
        // is dropped. Any cached entry, NotFound included, is never fetched again.
        if (cache.containsKey(key) || !pending.add(key)) return
        val track = s.track
        fetcher.execute {
            try {
                // A null result is stored as NotFound, because ConcurrentHashMap rejects null
                // values.
                cache[key] = MusicSources.api(track.source).lyrics(track) ?: NotFound
            } catch (e: Exception) {
                // Any failure also caches NotFound, so a failing source is not retried for that
                // key.
                cache[key] = NotFound
            } finally {
                // The cache entry is written before the key leaves `pending`, so no check can find
                // the key in neither set.
                pending.remove(key)
            }
        }
    }

    // Follow the player's position. A new track fades the current line out and
    // requests its lyrics; a jump of more than 300 ms (a seek) makes the current
    // line be picked again. After 3 s without a track everything is cleared.
    private fun updateClock() {
        val now = System.nanoTime()
        val s = nowPlaying()
        if (s == null) {
            // The 3 s grace keeps the line up through brief gaps where the player reports no
            // track.
            if (current != null && (now - lastSeenNanos) / 1e9 > 3.0) {
                current = null; currentKey = null; active?.let { startFade(it) }; active = null; lastIndex = -1
            }
            return
        }
        lastSeenNanos = now
        // Position is re-read every frame, so normal playback moves it only a frame's worth. A
        // jump over 300 ms means a seek, or a stall that long, and either one respawns the line.
        val p = MusicPlayer.positionMs.toDouble()
        if (s.key != currentKey) {
            // A new track starts from its current position, the old line fades, and lyrics are
            // requested once per key.
            currentKey = s.key; songPos = p; lastIndex = -1; active?.let { startFade(it) }; active = null
            requestLyrics(s)
        } else {
            // A seek.
            if (Math.abs(p - songPos) > 300.0) lastIndex = -1
            songPos = p
        }
        current = s
    }


    // Draw the now-playing card on the main menu.
    fun renderMainMenu() {
        if (!DangoClient.platform.inMainMenu) return
        val s = nowPlaying() ?: return
        // Fetch cover
        s.track.coverUrl?.takeIf { it.isNotEmpty() }?.let { cover.requestUrl(s.key, it) }
        gfx.guarded { cover.upload(); drawNowPlaying(s, null) }
    }


    @EventHandler
    fun render(e: WorldRenderEndEvent) {
        // Feed the mob-dance settings to the shared beat module. The tap-BPM
        // counter runs regardless of the module toggle, so you can set the
        // tempo even while the effect itself is off.
        Dance.enabled = enabled && dance.get()
        Dance.spin = danceSpin.get()
        Dance.amount = danceAmount.value
        Dance.offsetMs = danceOffset.value
        Dance.auto = danceAuto.get()
        Dance.tap = danceTap.get()
        val platform = DangoClient.platform
        // Mouse button 0 held counts as a tap press only while in game.
        Dance.tapTick(platform.inGame && platform.isMouseDown(0), platform.inGame)

        if (!enabled) return
        // Seconds times speed, wrapped to 0..1. At 0.25 the rainbow cycles once every 4 s.
        rainbowPhase = (System.nanoTime() / 1_000_000_000.0 * rainbowSpeed.value % 1.0).toFloat()
        // The font is chosen again every frame, and it is null when Smooth font is off.
        gfx.text.lyricFont(if (smoothFont.get()) LyricFonts.file(lyricFont.value) else null)

        updateClock()
        val s = current

        // Load the cover when something needs it.
        if (s != null && (showCover.get() || nowPlaying.get() || lyricColors.value == COLORS_COVER || lyricColors.value == COLORS_GRADIENT)) {
            // Modes 1 and 2 need the cover's palette even when no cover is shown.
            s.track.coverUrl?.takeIf { it.isNotEmpty() }?.let { cover.requestUrl(s.key, it) }
        }
        cover.upload()

        // LyricSplit.enabled is shared. A change re-picks the line so it is split or joined at
        // once.
        if (LyricSplit.enabled != splitLines.get()) {
            LyricSplit.enabled = splitLines.get()
            lastIndex = -1 // pick the line again after a change
        }

        val lyrics = currentKey?.let { lyricsFor(it) }
        val paused = s != null && !s.playing

        // Swap the floating line when the lyric index changes. Pausing fades the
        // current line out; resuming on the same line brings it back with a fade-in.
        if (s != null && lyrics != null) {
            val pos = songPos.toLong()

            val idx = lyrics.indexAt(pos)
            // Recording idx here lets the resume branch tell a resume on the same line (fade in)
            // from playback that has moved on (fresh line).
            if (paused) {
                // Paused: fade the current line out
                active?.let { startFade(it) }
                active = null
                lastIndex = idx
                wasPaused = true
            } else if (idx != lastIndex || wasPaused) {
                // A new line, or playback resumed after a pause.
                val resumed = wasPaused && idx == lastIndex
                wasPaused = false
                lastIndex = idx
                active?.let { startFade(it) }
                active = null
                // A negative index spawns nothing.
                if (idx >= 0) {
                    val line = lyrics.lines[idx]
                    // A blank line only fades out the previous one.
                    if (line.text.isNotBlank()) {
                        // The last line has no successor, so it is given 5 s.
                        val next = lyrics.lines.getOrNull(idx + 1)?.timeMs ?: (line.timeMs + 5000)
                        val f = spawn(line, next)
                        if (resumed) f.resumedAt = System.nanoTime()
                        active = f
                    }
                }
            }
        }

        // Keep each lyric inside the view before it's drawn.
        if (worldMode.get() && !textFlash.get()) keepOnScreen()

        gfx.guarded {
            val songNow = songPos.toLong()
            val beat = if (s != null) MusicPlayer.beatPulse(MusicPlayer.positionMs) else 0f
            if (worldMode.get()) {
                if (textFlash.get()) {
                    // Text flash draws instead of the 3D lyrics.
                    flash.draw(if (s != null && !paused) lyrics else null, songNow, beat, flashSize.value)
                } else {
                    val glowAmt = glowStrength.value * nightGlow()
                    // The lyrics are drawn twice. The first pass goes into the glow buffer with
                    // glowPass on, which turns shadows off, and the normal pass draws on top. Glow
                    // is skipped when nothing is on screen or the eased strength is 0.01 or less.
                    if (glow.get() && glowAmt > 0.01f && gfx.glow.available &&
                        (active != null || fading.isNotEmpty())) {
                        try {
                            if (gfx.glow.begin()) {
                                glowPass = true
                                try { drawWorld(e.partialTicks, songNow, lyrics, beat) }
                                finally { glowPass = false }
                                gfx.glow.end(1f, 1f, 1f, glowAmt * 4.0f, glowRadius.value)
                            }
                        } catch (t: Throwable) {
                            // Any throwable from the glow path resets glowPass and is handed to
                            // gfx.glow.disable.
                            glowPass = false; gfx.glow.disable(t)
                        }
                        // World render state is resynced after the glow attempt whether or not it
                        // drew.
                        gfx.world.resync()
                    }
                    drawWorld(e.partialTicks, songNow, lyrics, beat)
                }
            }
        }
    }


    @EventHandler
    fun renderHud(e: HudRenderEvent) {
        if (!enabled) return
        val s = current
        gfx.guarded {
            if (nowPlaying.get() && s != null && !songCardCovers()) {
                val lyrics = currentKey?.let { lyricsFor(it) }
                drawNowPlaying(s, lyrics)
            }
            Dance.tapStatus()?.let { drawTapStatus(it) }
        }
    }

    // The tap-BPM prompt, centered a little below the middle of the screen.
    private fun drawTapStatus(text: String) {
        val platform = DangoClient.platform
        // Clamped to 1 so the divisions never divide by zero. Window size over GUI scale gives HUD
        // units.
        val s = platform.guiScale.coerceAtLeast(1)
        val w = gfx.text.pixelWidth(text)
        val h = gfx.hud
        h.begin()
        h.text(text, platform.windowWidth / s / 2f - w / 2f, platform.windowHeight / s / 2f + 10f, -1, true)
        h.end()
    }

    // Whether the Song card is showing, so the HUD card steps out of its corner.
    // A failed lookup counts as not showing.
    private fun songCardCovers(): Boolean = try {
        DangoMusic.instance.moduleManager.get(SongCardModule::class.java).showing
    } catch (e: Exception) { false }

    // The now-playing card in the top-left corner: square cover, title + artist, and bouncing bars.
    private fun drawNowPlaying(s: NowPlaying, lyrics: Lyrics?) {
        val h = gfx.hud
        h.begin()
        val pad = 6
        val coverSize = 32
        val x = pad
        val y = pad

        var tx = x
        if (showCover.get()) {
            val loc = cover.texture
            val ready = loc != null && cover.shownKey == s.key

            h.rect(x - 1, y - 1, x + coverSize + 1, y + coverSize + 1, 0x66000000)
            if (ready) {
                // Fade the cover in once it's shown.
                val fade = (((System.nanoTime() - cover.shownAtNanos) / 1e9f) / 0.35f).coerceIn(0f, 1f)
                // ready already ensured loc is non-null. The cover fades in over 0.35 s from the
                // moment it was shown.
                h.texture(loc!!, x, y, coverSize, coverSize, fade)
            } else {
                h.rect(x, y, x + coverSize, y + coverSize, 0x55F2A7C3)
            }
            tx = x + coverSize + 6
        }

        // Ease the bar colour toward the cover's accent.
        val target = if (cover.shownKey == s.key) cover.accent else 0xFFF2A7C3.toInt()
        val nowNs = System.nanoTime()
        // The first call uses dt = 1, so k = 1 − e⁻⁴ ≈ 0.98, almost a snap. Later dt is capped at
        // 0.1 s. With the 0.25 s time constant, a 60 fps frame moves about 6.5% of the way. Until
        // this track's cover is shown, the target is the fallback colour.
        val dt = if (barColorNanos == 0L) 1f else (((nowNs - barColorNanos) / 1e9f).coerceIn(0f, 0.1f))
        barColorNanos = nowNs
        val k = 1f - Math.exp((-dt / 0.25f).toDouble()).toFloat()
        barR += (((target shr 16) and 0xFF) / 255f - barR) * k
        barG += (((target shr 8) and 0xFF) / 255f - barG) * k
        barB += ((target and 0xFF) / 255f - barB) * k
        val barColor = (0xFF shl 24) or
            (((barR * 255).toInt().coerceIn(0, 255)) shl 16) or
            (((barG * 255).toInt().coerceIn(0, 255)) shl 8) or
            ((barB * 255).toInt().coerceIn(0, 255))

        // Three bars bounce while playing and lie flat when paused.
        val t = nowNs / 1e9
        for (i in 0 until 3) {
            // Heights run 3..7 units while playing, at 6, 7.7 and 9.4 rad/s with phase i, so the
            // bars never move together.
            val hgt = if (s.playing) (3 + 4 * (0.5 + 0.5 * Math.sin(t * (6.0 + i * 1.7) + i))).toInt() else 2
            val bx = tx + i * 3
            // The bars rise from a shared bottom at y + 8.
            h.rect(bx, y + 8 - hgt, bx + 2, y + 8, barColor)
        }

        // Over 40 characters, the title becomes 39 plus an ellipsis, 40 in total.
        val title = s.title.let { if (it.length > 40) it.take(39) + '\u2026' else it }
        // tx + 12 clears the three bars, which end at tx + 8.
        h.text(title, tx + 12f, y.toFloat(), -0x000001, true)
        // An empty artist list joins to "", so no artist row is drawn.
        if (s.artist.isNotEmpty()) h.text(s.artist, tx.toFloat(), y + 11f, -0x474738, true)
        h.end()
    }


    // Move a line into the fading list, starting its fade now.
    private fun startFade(f: Floating) {
        f.fadeStartNanos = System.nanoTime()
        fading.add(f)
    }

    // Split text into words: whitespace separates words, and CJK characters are grouped two at a time.
    private fun splitWords(text: String): List<String> {
        val out = ArrayList<String>(); val sb = StringBuilder()
        var cjk = 0
        fun flush() { if (sb.isNotEmpty()) out.add(sb.toString()); sb.setLength(0); cjk = 0 }
        for (c in text) {
            when {
                c.isWhitespace() -> flush()
                // Every character from U+2E80 up counts as CJK, and a CJK run after other text
                // starts a new word. For example, "我爱你 hello" gives "我爱", "你" and "hello".
                c.code >= 0x2E80 -> { if (sb.isNotEmpty() && cjk == 0) flush(); sb.append(c); cjk++; if (cjk >= 2) flush() }
                else -> { if (cjk > 0) flush(); sb.append(c) }
            }
        }
        flush(); return out
    }

    // Reveal time of each non-space character, relative to the line start.
    // With per-word timing each character takes its word's start; without it,
    // words are spread evenly over part of the line's duration.
    private fun charTimes(line: LyricLine, nextMs: Long): LongArray {
        val times = ArrayList<Long>()
        val words = line.words
        if (words != null) {
            for (w in words) {
                // A word starting before the line is clamped to 0. Only non-whitespace characters
                // get an entry, matching the count drawAnimated steps through.
                val at = (w.startMs - line.timeMs).coerceAtLeast(0)
                for (c in w.text) if (!c.isWhitespace()) times.add(at)
            }
        } else {
            val toks = splitWords(line.text)
            // Without word timing, the words cover at most 75% of the line, or 330 ms each. For
            // example, 4 words over 2000 ms give a span of min(1500, 1320) = 1320, with starts at
            // 0, 330, 660 and 990 ms. 10 words give a span of 1500, 150 ms apart.
            val dur = (nextMs - line.timeMs).coerceAtLeast(300)
            val span = minOf(dur * 0.75, toks.size * 330.0)
            for ((i, t) in toks.withIndex()) {
                val at = (span * i / maxOf(1, toks.size)).toLong()
                repeat(t.length) { times.add(at) }
            }
        }
        return times.toLongArray()
    }

    // The largest downward pitch that keeps a point at distance `d` no more
    // than half a block below the eyes.
    private fun maxPitch(d: Double): Float {
        // sin(pitch) = 0.5 / d. At Distance 10 the cap is about 2.9°, and at the minimum of 3 it
        // is about 9.6°.
        val sinv = (GROUND_MARGIN / d).coerceIn(0.0, 1.0)
        return Math.toDegrees(Math.asin(sinv)).toFloat()
    }

    // Create a floating line at a random yaw and pitch around the player's view.
    private fun spawn(line: LyricLine, nextMs: Long): Floating {
        val text = line.text
        val startMs = line.timeMs
        val ct = charTimes(line, nextMs)
        val lines = wrap(text, 200)

        val chars = lines.sumOf { it.length }
        val lineDur = (nextMs - startMs).coerceAtLeast(400)
        // The reveal is 55 ms per character, at least 250 ms, but no more than 60% of the line.
        // For example, 20 characters over 3000 ms give min(1100, 1800) = 1100 ms, and 40
        // characters over 2000 ms give 1200 ms.
        val reveal = minOf((chars * 55L).coerceAtLeast(250), (lineDur * 0.6).toLong())
        // The translation wraps at 270 but is drawn at 0.72 scale, about 194 units, close to the
        // lyrics' 200.
        val tr = if (translation.get()) line.translation?.let { wrap(it, TRANSLATION_WRAP) } ?: emptyList() else emptyList()

        // No player yet: place it at the origin.
        val player = DangoClient.platform.player ?: run {
            return Floating(lines, startMs, reveal, 0.0, 0.0, 0.0, 0f, 0f, ct).also { it.translation = tr }
        }

        // Yaw lands within ±Spread degrees of the view.
        val yaw = player.yaw + (random.nextFloat() * 2f - 1f) * spread.value
        val d = distance.value.toDouble()
        val cap = maxPitch(d)
        // Pitch lands 3 to 13 degrees above the view (negative pitch looks up), clamped to
        // -60..30.
        var pitch = (player.pitch - 3f - random.nextFloat() * 10f).coerceIn(-60f, 30f)
        // Above ground: don't let the line dip more than half a block below the eyes.
        if (aboveGround.get()) pitch = minOf(pitch, cap)

        // Place the line at distance `d` along that direction from the eyes.
        val yr = Math.toRadians(yaw.toDouble())
        val pr = Math.toRadians(pitch.toDouble())
        // Yaw 0 faces +z and positive pitch points down. follow and drawFloating convert back with
        // the same signs.
        val dx = -sin(yr) * cos(pr); val dy = -sin(pr); val dz = cos(yr) * cos(pr)
        val ex = player.eyeX; val ey = player.eyeY; val ez = player.eyeZ

        return Floating(lines, startMs, reveal, ex + dx * d, ey + dy * d, ez + dz * d, yaw, pitch, ct)
            .also { it.translation = tr }
    }


    // Break text into lines no wider than `maxWidth`, at spaces where possible.
    private fun wrap(text: String, maxWidth: Int): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        var lastSpace = -1
        for (c in text) {
            sb.append(c)
            if (c == ' ') lastSpace = sb.length - 1
            // sb.length > 1 keeps a single over-wide character on its own line instead of emitting
            // an empty one.
            if (strW(sb.toString()) > maxWidth && sb.length > 1) {
                // A space at index 0 is never a break point. Without an interior space, the line
                // breaks before the character that overflowed.
                if (lastSpace > 0) {
                    out.add(sb.substring(0, lastSpace).trim())
                    val rest = sb.substring(lastSpace + 1); sb.setLength(0); sb.append(rest)
                } else {
                    out.add(sb.substring(0, sb.length - 1).trim())
                    sb.setLength(0); sb.append(c)
                }
                lastSpace = -1
            }
        }
        if (sb.isNotBlank()) out.add(sb.toString().trim())
        // trim can leave empty lines, and they are dropped.
        return out.filter { it.isNotEmpty() }
    }



    // The cover palette, when the colour mode uses the cover and the shown cover belongs to the current song.
    private fun coverColors(): List<Int>? {
        if (lyricColors.value != COLORS_COVER && lyricColors.value != COLORS_GRADIENT) return null
        // A cover still showing from the previous track is ignored, so its colours never tint the
        // new song.
        if (currentKey == null || cover.shownKey != currentKey) return null
        return cover.palette.takeIf { it.isNotEmpty() }
    }

    private fun getTextRgb(): Int {
        val palette = coverColors()
        // Alpha bits are stripped, because drawGlyph ORs its own alpha into the top byte.
        return if (palette != null) palette[0] and 0xFFFFFF else textColor.value
    }

    private fun getTranslationRgb(): Int {
        val palette = coverColors()
        // The translation wears the cover's leading colour too.
        return if (palette != null) palette[0] and 0xFFFFFF else translationColor.value
    }

    // Colour of a character at horizontal position `center` of a line `width` wide:
    // rainbow, cover gradient, or `base`.
    private fun charRgb(center: Float, width: Float, base: Int): Int {
        // A zero width uses the middle of the line.
        val u = if (width > 0f) (center / width).coerceIn(0f, 1f) else 0.5f
        if (lyricColors.value == COLORS_RAINBOW) {
            // A line spans 60% of the hue wheel, shifted by rainbowPhase.
            val h = (u * RAINBOW_SPAN + rainbowPhase) % 1f
            return Color.HSBtoRGB((h + 1f) % 1f, 0.55f, 1f) and 0xFFFFFF
        }
        val palette = if (lyricColors.value == COLORS_GRADIENT) coverColors() else null
        if (palette != null && palette.size >= 2) {
            // For example, a 3-colour palette at u = 0.75 gives pos 1.5 and mixes palette[1] and
            // palette[2] half and half. At u = 1, i is held at 1 and t = 1 gives palette[2].
            val pos = u * (palette.size - 1)
            val i = pos.toInt().coerceAtMost(palette.size - 2)
            return mixRgb(palette[i], palette[i + 1], pos - i)
        }
        return base
    }

    /**
     * Channels are blended one by one and rounded, and alpha is dropped.
     */
    private fun mixRgb(c1: Int, c2: Int, t: Float): Int {
        var out = 0
        for (shift in intArrayOf(16, 8, 0)) {
            val a = (c1 shr shift) and 0xFF; val b = (c2 shr shift) and 0xFF
            out = out or (((a + (b - a) * t).roundToInt().coerceIn(0, 255)) shl shift)
        }
        return out
    }

    private fun strW(s: String): Float =
        if (smoothFont.get()) gfx.text.smoothWidth(s, lyricSize, 3) else gfx.text.pixelWidth(s)

    private fun charW(c: Char): Float =
        if (smoothFont.get()) gfx.text.smoothWidth(c.toString(), lyricSize, 3) else gfx.text.pixelCharWidth(c)

    // Eased night level for "Night glow only".
    private var nightLevel = -1f
    private var nightNanos = 0L


    private fun nightGlow(): Float {
        val target = if (!glowNightOnly.get()) 1f else {
            val dark = DangoClient.platform.skyDarken
            // A skyDarken under 4 sets the target to 0, and null keeps it at 1.
            if (dark != null && dark < NIGHT_SKY_DARKEN) 0f else 1f
        }
        val now = System.nanoTime()
        // The -1 sentinel makes the first call jump straight to the target, and the first dt is 0,
        // so there is no fade at startup. After that it eases with a 0.8 s time constant, with dt
        // capped at 0.1 s.
        if (nightLevel < 0f) nightLevel = target
        val dt = if (nightNanos == 0L) 0f else (((now - nightNanos) / 1e9f).coerceIn(0f, 0.1f))
        nightNanos = now
        nightLevel += (target - nightLevel) * (1f - exp(-dt / 0.8f))
        return nightLevel
    }

    // A stable -1..1 pseudo-random for glyph `k` with `salt` at a low-fps `frame`.
    //
    // Different salts give each jitter component (angle, x, y, size) an
    // independent sequence.
    private fun hashRand(k: Int, frame: Long, salt: Int, seed: Int): Float {
        // Int multiplication wraps in Kotlin, and the mixing relies on it. The same arguments
        // always give the same value, so a glyph holds its pose for a whole wiggle frame.
        var h = (k * 73856093) xor (frame * 19349663L).toInt() xor (salt * 83492791) xor seed
        h = h xor (h ushr 13); h *= 1540483477; h = h xor (h ushr 15)
        // The low 16 bits, 0..65535, divided by 32767.5 give 0..2, so the result spans exactly
        // -1..1.
        return ((h and 0xFFFF) / 32767.5f) - 1f
    }

    private class Glyph(val c: Char, val x: Float, val y: Float, val a: Float, val k: Int, val rgb: Int, val pop: Float = 1f)

    // withWiggle using the lyrics' Wiggle setting. The pop scales the glyph too, so it blooms big and settles.
    private fun withWiggle(g: Glyph, seed: Int, frame: Long, draw: () -> Unit) {
        val on = wiggle.get(); val amt = wiggleAmount.value
        val wig = on && amt > 0.001f
        if (!wig && g.pop == 1f) { draw(); return }
        val rot = if (wig) hashRand(g.k, frame, 1, seed) * 9f * amt else 0f
        val dx = if (wig) hashRand(g.k, frame, 2, seed) * 0.8f * amt else 0f
        val dy = if (wig) hashRand(g.k, frame, 3, seed) * 1.6f * amt else 0f
        val sc = (if (wig) (1f + hashRand(g.k, frame, 4, seed) * 0.12f * amt) else 1f) * g.pop
        val cx = g.x + charW(g.c) / 2f; val cy = g.y + 3.5f
        val pen = gfx.text
        pen.push(); pen.translate(cx + dx, cy + dy); pen.rotate(rot); pen.scale(sc, sc); pen.translate(-cx, -cy)
        draw()
        pen.pop()
    }

    // Wrap a drawing action in the hand-drawn jitter transform. Each layer
    // (angle, x, size, y) uses an independent salted hash so they don't move in
    // lockstep. The composed centre `cx,cy` uses the
    // unjittered centre as its pivot, so the glyph spins in place.
    private fun withWiggle(g: Glyph, seed: Int, frame: Long, on: Boolean, draw: () -> Unit) {
        val amt = wiggleAmount.value
        val wig = on && amt > 0.001f
        if (!wig && g.pop == 1f) { draw(); return }   // no jitter, no pop: skip
        val rot = if (wig) hashRand(g.k, frame, 1, seed) * 9f * amt else 0f
        val dx = if (wig) hashRand(g.k, frame, 2, seed) * 0.8f * amt else 0f
        val dy = if (wig) hashRand(g.k, frame, 3, seed) * 1.6f * amt else 0f
        val sc = (if (wig) (1f + hashRand(g.k, frame, 4, seed) * 0.12f * amt) else 1f) * g.pop
        // Pivot about the glyph's own centre. Key off the true character so the centre is right whatever string 'draw' measures.
        val cx = g.x + charW(g.c) / 2f; val cy = g.y + 3.5f
        val pen = gfx.text
        pen.push()
        pen.translate(cx + dx, cy + dy)
        pen.rotate(rot)
        pen.scale(sc, sc)
        pen.translate(-cx, -cy)
        draw()
        pen.pop()
    }

    // Draw one character at (x,y) in the given colour/alpha, in either the smooth
    // font or the pixel font, with an optional drop shadow under it.
    private fun drawGlyph(c: Char, x: Float, y: Float, rgb: Int, a: Float, smooth: Boolean, shadow: Boolean) {
        val pen = gfx.text
        if (smooth) {
            val r = ((rgb shr 16) and 0xFF) / 255f; val g = ((rgb shr 8) and 0xFF) / 255f; val b = (rgb and 0xFF) / 255f
            val baseline = y + 7.6f
            // The shadow sits 0.6 units down and right at 45% of the glyph's alpha.
            if (shadow) {
                pen.color(0f, 0f, 0f, 0.45f * a)
                pen.smoothText(c.toString(), x + 0.6f, baseline + 0.6f, lyricSize, 3)
            }
            pen.color(r, g, b, a)
            pen.smoothText(c.toString(), x, baseline, lyricSize, 3)
        } else {
            // Alpha under 5/255 is skipped. rgb must carry no alpha bits, since alpha is ORed into
            // the top byte.
            val alpha = (a * 255f).toInt(); if (alpha < 5) return
            pen.pixelText(c.toString(), x, y, (alpha shl 24) or rgb, shadow)
        }
    }

    // Draw lyric lines centred on the origin. With `charTimes` each character
    // pops in when it's sung; otherwise the characters fade and drop in one
    // after another over `revealMs`.
    private fun drawAnimated(lines: List<String>, elapsedMs: Long, revealMs: Long, alphaMul: Float, charTimes: LongArray? = null) {
        val smooth = smoothFont.get()
        // An empty charTimes array, the Floating default, falls back to the timed fade.
        val flashMode = charTimes != null && charTimes.isNotEmpty()

        // Compute all visible glyphs.
        // Each glyph remembers its true baseline `y` so a pop-in drop can settle onto it; `k` is a stable global index that keeps the hand-wiggle
        // phase-unique across the whole block; `rgb` is its resolved colour.
        val glyphs = ArrayList<Glyph>()
        var n = 0
        val total = lines.sumOf { it.length }.coerceAtLeast(1)
        val lineH = 11f
        // y starts half the block height up, so the lines are centred on the origin.
        var y = -(lines.size * lineH) / 2f
        var k = 0
        for (line in lines) {
            val lineW = strW(line)
            var x = -lineW / 2f
            for (c in line) {
                // Measure first: the colour is a function of position across the line, so it has to be settled before the character is drawn.
                val rgb = charRgb(x + lineW / 2f + charW(c) / 2f, lineW, getTextRgb())
                // Only non-whitespace characters use up a time, matching charTimes. The index is
                // held at the last time if the text has more characters than times.
                if (flashMode && !c.isWhitespace()) {
                    // A character stays hidden until it's sung, then fades in,
                    // blooms and settles back to its normal size.
                    val at = charTimes!![minOf(n, charTimes.size - 1)]; n++
                    val t = (elapsedMs - at) / 160f
                    // k still advances for hidden characters, so a glyph's jitter phase doesn't
                    // change as the others appear.
                    if (t < 0f) { k++; x += charW(c); continue }  // not this word yet
                    // t is in 160 ms units. Alpha is full at t = 1/3 (about 53 ms), and the pop
                    // starts at 1.55× and is back to 1× at 160 ms.
                    val a = (t * 3f).coerceIn(0f, 1f) * alphaMul
                    val back = (1f - t).coerceIn(0f, 1f)
                    val pop = 1f + 0.55f * back * back
                    if (a > 0.02f) glyphs.add(Glyph(c, x, y, a, k, rgb, pop))
                } else if (!flashMode) {
                    // Characters fade in one after another across revealMs and drop into place.
                    val appearAt = (k.toFloat() / total) * revealMs
                    // For example, with a 1100 ms reveal and 20 characters, character 10 starts at
                    // 550 ms and is fully in at 730 ms. total counts spaces too, so they take up
                    // reveal time.
                    val t = ((elapsedMs - appearAt) / 180f).coerceIn(0f, 1f)
                    val e = t * t * (3f - 2f * t)
                    val a = e * alphaMul
                    if (a > 0.02f && !c.isWhitespace()) glyphs.add(Glyph(c, x, y + (1f - e) * 5f, a, k, rgb))
                }
                x += charW(c); k++
            }
            y += lineH
        }
        // This returns before beginSmooth, so no batch is opened with nothing in it.
        if (glyphs.isEmpty()) return

        // Open the smooth-font batch once for every glyph (shadow + face).
        if (smooth) gfx.text.beginSmooth()
        // The seed comes from the text, so the same line always shakes the same way.
        val seed = lines.hashCode()
        // frame counts ticks at Wiggle fps. At 8 fps it changes every 125 ms, and every glyph
        // shares it.
        val frame = System.currentTimeMillis() * wiggleFps.value.coerceAtLeast(1) / 1000L
        for (g in glyphs) {
            // Skip the per-glyph transform when there's no wiggle and no pop.
            val amt = wiggleAmount.value
            val on = wiggle.get() && amt > 0.001f
            // Shadows are drawn only outside the glow pass.
            if (!on && g.pop == 1f) { drawGlyph(g.c, g.x, g.y, g.rgb, g.a, smooth, !glowPass); continue }
            // At amount 1 the jitter is up to ±9° of tilt, ±0.8 in x, ±1.6 in y and ±12% in size,
            // all scaled by Wiggle amount.
            val rot = if (on) hashRand(g.k, frame, 1, seed) * 9f * amt else 0f
            val dx = if (on) hashRand(g.k, frame, 2, seed) * 0.8f * amt else 0f
            val dy = if (on) hashRand(g.k, frame, 3, seed) * 1.6f * amt else 0f
            val sc = (if (on) (1f + hashRand(g.k, frame, 4, seed) * 0.12f * amt) else 1f) * g.pop
            // Rotation and scale pivot on the glyph's own centre, so it turns in place instead of
            // swinging around the block origin.
            val cx = g.x + charW(g.c) / 2f; val cy = g.y + 3.5f
            val pen = gfx.text
            pen.push(); pen.translate(cx + dx, cy + dy); pen.rotate(rot); pen.scale(sc, sc); pen.translate(-cx, -cy)
            drawGlyph(g.c, g.x, g.y, g.rgb, g.a, smooth, !glowPass)
            pen.pop()
        }
        if (smooth) gfx.text.endSmooth()
    }


    // Draw the translation under the lyric lines when the current lyric carries
    // one and the user asked for it.
    //
    // Drawn smaller and dimmer than the lyrics. It shares the smooth font,
    // the wiggle settings (speed and amount, so they shake as one) and the
    // reveal time with the lyric.
    private fun drawTranslation(lines: List<String>, elapsedMs: Long, revealMs: Long,
                                alphaMul: Float, top: Float, scale: Float) {
        if (lines.isEmpty() || !translation.get()) return
        val smooth = smoothFont.get()
        val pen = gfx.text
        val lineH = 11f
        val animate = translationAnimation.get()
        val wig = translationWiggle.get()

        pen.push()
        // top is in lyric units, applied before the scale.
        pen.translate(0f, top)
        pen.scale(scale, scale)
        if (smooth) pen.beginSmooth()

        if (!animate && !wig) {
            // No animation or wiggle: one soft fade-in for the whole block.
            val t = ((elapsedMs - 120f) / 260f).coerceIn(0f, 1f)
            // The fade starts 120 ms after the lyric and is full at 380 ms. The translation's
            // alpha is always 0.85 times the lyric's.
            val e = t * t * (3f - 2f * t)
            val alpha = e * alphaMul * 0.85f
            if (alpha > 0.02f) {
                var y = 0f
                for (line in lines) {
                    // Rainbow, and gradient with a cover palette, need a colour per character.
                    // Otherwise one drawLine call does it, including mode 2 without a palette.
                    if (lyricColors.value == COLORS_RAINBOW || (lyricColors.value == COLORS_GRADIENT && coverColors() != null)) {
                        // Gradient / rainbow must colour per character.
                        val lw = strW(line)
                        var x = -lw / 2f
                        for (c in line) {
                            val cw = charW(c)
                            if (!c.isWhitespace())
                                drawGlyph(c, x, y, charRgb(x + lw / 2f + cw / 2f, lw, getTranslationRgb()), alpha, smooth, !glowPass)
                            x += cw
                        }
                    } else drawLine(line, -strW(line) / 2f, y, getTranslationRgb(), alpha, smooth, !glowPass)
                    y += lineH
                }
            }
        } else {
            // Animated and/or shaking: collect every glyph with its reveal, then
            // draw each one. "Translation wiggle" runs the shared per-glyph
            // jitter; "Translation animation" adds the char-by-char reveal and
            // drop-in. Pop stays off for the translation.
            val total = lines.sumOf { it.length }.coerceAtLeast(1)
            val glyphs = ArrayList<Glyph>()
            var k = 0
            var y = 0f
            for (line in lines) {
                val lineW = strW(line)
                var x = -lineW / 2f
                for (c in line) {
                    val rgb = charRgb(x + lineW / 2f + charW(c) / 2f, lineW, getTranslationRgb())
                    var a: Float; var dy: Float
                    if (animate) {
                        // The reveal starts 120 ms after the lyric's.
                        val appearAt = 120f + (k.toFloat() / total) * revealMs
                        val t = ((elapsedMs - appearAt) / 180f).coerceIn(0f, 1f)
                        val e = t * t * (3f - 2f * t)
                        a = e; dy = (1f - e) * 5f
                    } else {
                        // Wiggle only: one soft fade, so the block shakes but doesn't flicker in and out.
                        val t = ((elapsedMs - 120f) / 260f).coerceIn(0f, 1f)
                        a = t * t * (3f - 2f * t); dy = 0f
                    }
                    val alpha = a * alphaMul * 0.85f
                    // `k` is offset by 1000 so the jitter phase differs from the lyric's glyphs.
                    if (alpha > 0.02f && !c.isWhitespace())
                        glyphs.add(Glyph(c, x, y + dy, alpha, 1000 + k, rgb))
                    x += charW(c); k++
                }
                y += lineH
            }
            val seed = lines.hashCode()
            val frame = System.currentTimeMillis() * wiggleFps.value.coerceAtLeast(1) / 1000L
            for (g in glyphs) {
                val amt = wiggleAmount.value
                val on = wig && amt > 0.001f
                // Translation glyphs always have pop 1, so only the wiggle decides whether the
                // transform runs.
                if (!on && g.pop == 1f) { drawGlyph(g.c, g.x, g.y, g.rgb, g.a, smooth, !glowPass); continue }
                val rot = if (on) hashRand(g.k, frame, 1, seed) * 9f * amt else 0f
                val dx = if (on) hashRand(g.k, frame, 2, seed) * 0.8f * amt else 0f
                val dy = if (on) hashRand(g.k, frame, 3, seed) * 1.6f * amt else 0f
                val sc = (if (on) (1f + hashRand(g.k, frame, 4, seed) * 0.12f * amt) else 1f) * g.pop
                val cx = g.x + charW(g.c) / 2f; val cy = g.y + 3.5f
                pen.push(); pen.translate(cx + dx, cy + dy); pen.rotate(rot); pen.scale(sc, sc); pen.translate(-cx, -cy)
                drawGlyph(g.c, g.x, g.y, g.rgb, g.a, smooth, !glowPass)
                pen.pop()
            }
        }

        if (smooth) pen.endSmooth()
        pen.pop()
    }


    private fun drawLine(text: String, x: Float, y: Float, rgb: Int, a: Float, smooth: Boolean, shadow: Boolean) {
        val pen = gfx.text
        if (smooth) {
            val r = ((rgb shr 16) and 0xFF) / 255f; val g = ((rgb shr 8) and 0xFF) / 255f; val b = (rgb and 0xFF) / 255f
            val baseline = y + 7.6f
            if (shadow) {
                pen.color(0f, 0f, 0f, 0.45f * a)
                pen.smoothText(text, x + 0.6f, baseline + 0.6f, lyricSize, 3)
            }
            pen.color(r, g, b, a)
            pen.smoothText(text, x, baseline, lyricSize, 3)
        } else {
            val alpha = (a * 255f).toInt(); if (alpha < 5) return
            pen.pixelText(text, x, y, (alpha shl 24) or rgb, shadow)
        }
    }



    // Wrap an angle into [-180, 180).
    private fun wrapDegrees(d: Double): Double {
        // Kotlin % keeps the sign of the dividend, so v is in (-360, 360) before the two
        // corrections. For example, 190 gives -170, -190 gives 170, and 540 gives -180.
        var v = d % 360.0
        if (v >= 180.0) v -= 360.0
        if (v < -180.0) v += 360.0
        return v
    }

    // Previous camera position, to measure how far the camera moved since the last frame.
    private var lastCamX = Double.NaN
    private var lastCamY = 0.0
    private var lastCamZ = 0.0
    private var keepNanos = 0L

    // The smoothed "above ground" floor: the lowest y a lyric's centre may sit,
    // half a block below eye level.
    private var groundFloor = Double.NaN

    // Keep lyrics inside the view: turn each one's position into yaw and pitch
    // from the camera and ease them back within the screen edges.
    private fun keepOnScreen() {
        val now = System.nanoTime()
        // The first frame assumes 16 ms. Later frames are capped at 0.1 s so a stall doesn't kick
        // the springs.
        val dt = if (keepNanos == 0L) 0.016 else ((now - keepNanos) / 1e9).coerceIn(0.0, 0.1)
        keepNanos = now
        // The timer keeps running while this is off. The NaN makes the first frame after switching
        // on carry nothing.
        if (!stayOnScreen.get()) { lastCamX = Double.NaN; return }
        val player = DangoClient.platform.player ?: return
        val world = gfx.world
        val camX = world.cameraX; val camY = world.cameraY; val camZ = world.cameraZ

        // Carry the lyrics along with fast camera movement (such as flying), so
        // they ride with the camera instead of being left behind. The carry
        // ramps in from 8 to 14 blocks per second; jumps of 50 blocks or more
        // (teleports) are not carried.
        var carryX = 0.0; var carryY = 0.0; var carryZ = 0.0
        if (!lastCamX.isNaN() && dt > 0.0) {
            val mx = camX - lastCamX; val my = camY - lastCamY; val mz = camZ - lastCamZ
            val moved = sqrt(mx * mx + my * my + mz * mz)
            if (moved < 50.0) {
                // The carry ramps with camera speed: 0 at 8 blocks/s, 0.5 at 11, full at 14 and
                // above. For example, 0.2 blocks in 16 ms is 12.5 blocks/s, so 75% of that step is
                // added to every lyric.
                val carry = ((moved / dt - 8.0) / 6.0).coerceIn(0.0, 1.0)
                carryX = mx * carry; carryY = my * carry; carryZ = mz * carry
            }
        }
        lastCamX = camX; lastCamY = camY; lastCamZ = camZ
        // Lyrics are pulled in to at most twice the spawn distance.
        val maxDist = distance.value * 2.0
        if (aboveGround.get()) {
            // Smooth the floor so a step up or down doesn't make the line jump.
            val target = world.cameraY - GROUND_MARGIN
            groundFloor = if (groundFloor.isNaN()) target else {
                // The floor rises with a 0.30 s time constant and falls with 0.15 s.
                val tau = if (target > groundFloor) 0.30 else 0.15
                groundFloor + (target - groundFloor) * (1.0 - exp(-dt / tau))
            }
        } else groundFloor = Double.NaN

        // Half field of view, vertical and horizontal, in degrees.
        val vHalf = DangoClient.platform.fov / 2.0
        val aspect = DangoClient.platform.windowWidth.toDouble() / DangoClient.platform.windowHeight.coerceAtLeast(1)
        // The fov is taken as the vertical angle. For example, fov 70 on a 16:9 window gives vHalf
        // 35°, and tan 35° × 1.778 ≈ 1.245, so hHalf ≈ 51°. The scale `s` below must match
        // drawFloating's; at Scale 1 and Distance 10 it is about 0.046 blocks per text unit.
        val hHalf = Math.toDegrees(Math.atan(Math.tan(Math.toRadians(vHalf)) * aspect))
        // The world scale the lyric is drawn at (drawFloating uses the same),
        // so the fitted size matches the size as drawn.
        val s = 0.03 * scale.value * (distance.value / 6.5)
        // Each lyric eases independently.
        active?.let { follow(carryX, carryY, carryZ, world, maxDist, s, hHalf, vHalf, player, dt, it) }
        for (f in fading) follow(carryX, carryY, carryZ, world, maxDist, s, hHalf, vHalf, player, dt, f)
    }

    // Move one lyric with the camera carry, cap its distance, then spring its
    // yaw and pitch back inside the screen limits.
    private fun follow(
        carryX: Double, carryY: Double, carryZ: Double,
        world: WorldView, maxDist: Double,
        s: Double, hHalf: Double, vHalf: Double, player: PlayerPose,
        dt: Double, f: Floating
    ) {
        f.x += carryX; f.y += carryY; f.z += carryZ
        var rx = f.x - world.cameraX; var ry = f.y - world.cameraY; var rz = f.z - world.cameraZ
        var len = sqrt(rx * rx + ry * ry + rz * rz)
        // A lyric at the camera has no direction, so it is left alone.
        if (len < 1.0e-4) return
        // Pull it in if it's further than maxDist.
        if (len > maxDist) {
            // The lyric is scaled along its own ray, so its direction is kept.
            val k = maxDist / len; rx *= k; ry *= k; rz *= k
            len = maxDist
            f.x = world.cameraX + rx; f.y = world.cameraY + ry; f.z = world.cameraZ + rz
        }

        // Angular half-size of the lines and the translation at this distance.
        val rows = f.lines.size + f.translation.size * TRANSLATION_SCALE * 2.0
        // The row count above counts each translation row as 0.72 × 2 = 1.44 rows.
        val lineW = f.lines.maxOf { strW(it) }
        val transW = if (f.translation.isEmpty()) 0f else f.translation.maxOf { strW(it) * TRANSLATION_SCALE }
        // Text units times `s` give blocks, and atan2 turns half that size into an angle at
        // distance `len`.
        val halfW = Math.toDegrees(atan2(maxOf(lineW, transW) * s / 2.0, len))
        val halfH = Math.toDegrees(atan2(rows * 11.0 * s / 2.0, len))
        // Keep a 2 degree margin from the screen edges.
        val hLim = maxOf(0.0, hHalf - halfW - 2.0)
        // If the text is wider or taller than the view, the limit drops to 0 and the lyric is
        // pulled to the centre.
        val vLim = maxOf(0.0, vHalf - halfH - 2.0)

        // Current yaw and pitch of the lyric from the camera, and their offsets from the view direction.
        val curYaw = Math.toDegrees(atan2(-rx, rz))
        // curYaw and curPitch use the same signs as spawn's direction vector, so converting here
        // and back at the end round-trips the position.
        val curPitch = Math.toDegrees(asin((-ry / len).coerceIn(-1.0, 1.0)))
        val dYaw = wrapDegrees(curYaw - player.yaw)
        val dPitch = curPitch - player.pitch

        // Above ground: the lyric must not go below the smoothed floor, which
        // limits how far below the view direction it may sit.
        var lowLim = vLim
        if (!groundFloor.isNaN()) {
            // This is the pitch at which a point `len` away sits exactly on the floor. Positive
            // pitch looks down, so lowLim caps how far below the view direction the lyric may go.
            val floorPitch = Math.toDegrees(asin(((world.cameraY - groundFloor) / len).coerceIn(-1.0, 1.0)))
            lowLim = minOf(lowLim, floorPitch - player.pitch)
        }

        // Target offsets inside the limits; if the floor limit is above the top limit, the floor wins.
        val tYaw = dYaw.coerceIn(-hLim, hLim)
        // lowLim below -vLim means the floor asks for more than the top edge allows. The floor
        // wins then, even though that puts the lyric above the top limit.
        val tPitch = if (lowLim >= -vLim) dPitch.coerceIn(-vLim, lowLim) else lowLim

        val eYaw = dYaw - tYaw
        val ePitch = dPitch - tPitch
        // A lyric already inside the limits and nearly still gets its velocity zeroed and is left
        // exactly where it is.
        if (eYaw == 0.0 && ePitch == 0.0 && kotlin.math.abs(f.vYaw) < 0.05 && kotlin.math.abs(f.vPitch) < 0.05) {
            f.vYaw = 0.0; f.vPitch = 0.0; return
        }
        // A damped spring, sub-stepped at 240 Hz, eases the overshoot back to zero.
        var moveYaw = 0.0; var movePitch = 0.0; var left = dt
        // Stiffness 144 and damping 24 give ω = 12 rad/s and a damping ratio of 24 / (2·12) = 1,
        // so the error settles without swinging back and forth. Sub-steps of at most 1/240 s keep
        // the explicit integration steady at low frame rates; a capped 0.1 s frame runs 24 of
        // them.
        while (left > 1.0e-6) {
            val h = minOf(left, 1.0 / 240.0); left -= h
            f.vYaw += (-144.0 * (eYaw - moveYaw) - 24.0 * f.vYaw) * h
            f.vPitch += (-144.0 * (ePitch - movePitch) - 24.0 * f.vPitch) * h
            moveYaw += f.vYaw * h
            movePitch += f.vPitch * h
        }
        val newYaw = curYaw + moveYaw
        // Kept off ±90, where yaw has no meaning.
        val newPitch = (curPitch + movePitch).coerceIn(-89.0, 89.0)

        val yr = Math.toRadians(newYaw); val pr = Math.toRadians(newPitch)
        f.x = world.cameraX - sin(yr) * cos(pr) * len
        f.y = world.cameraY - sin(pr) * len
        f.z = world.cameraZ + cos(yr) * cos(pr) * len
        // The stored orientation turns by the same angle as the position. With Face player off,
        // the lyric keeps its angle to the camera.
        f.yaw = (f.yaw + wrapDegrees(newYaw - curYaw)).toFloat()
        f.pitch = (f.pitch + (newPitch - curPitch)).toFloat().coerceIn(-90f, 90f)
    }

    // Draw the fading lines and the active line.
    private fun drawWorld(partialTicks: Float, songNow: Long, lyrics: Lyrics?, beat: Float) {
        val world = gfx.world
        world.begin()

        // Fading lines are drawn first, so the active line draws over them.
        drawFading { f, a, lift -> drawFloating(world, songNow, f, a, lift) }
        active?.let { drawFloating(world, songNow, it, appearOf(it), 0f) }
    }

    // Fade lines out over 0.4 s while lifting them, dropping the finished ones.
    private fun drawFading(draw: (Floating, Float, Float) -> Unit) {
        val now = System.nanoTime()
        val it = fading.iterator()
        while (it.hasNext()) {
            val f = it.next()
            val t = (now - f.fadeStartNanos) / 1e9f
            val a = 1f - t / 0.4f
            if (a <= 0f) { it.remove(); continue }
            // Alpha falls from 1 to 0 over 0.4 s while the lift grows to 0.16 blocks.
            draw(f, a, t * 0.4f)
        }
    }

    private fun drawFloating(world: WorldView, songNow: Long, f: Floating, alphaMul: Float, lift: Float) {
        // Camera-relative offset.
        var rx = f.x - world.cameraX; var ry = f.y - world.cameraY; var rz = f.z - world.cameraZ
        var len = sqrt(rx * rx + ry * ry + rz * rz)
        // Keep away: push it out along its own ray until it clears `minD`.
        val minD = distance.value * 0.6
        // The push applies only between 1e-4 and minD, since a zero-length ray can't be scaled. At
        // Distance 10 the line is pushed out to 6 blocks. The new position is written back, so it
        // stays out after you step away.
        if (keepAway.get() && len in 1.0e-4..minD) {
            val k = minD / len; rx *= k; ry *= k; rz *= k
            f.x = world.cameraX + rx; f.y = world.cameraY + ry; f.z = world.cameraZ + rz
            len = minD
        }

        // Face the camera, or keep the stored orientation.
        val yaw: Float; val pitch: Float
        // Yaw and pitch are rebuilt from the offset every frame. The stored f.yaw and f.pitch are
        // used only when Face player is off.
        if (facePlayer.get() && len > 1.0e-4) {
            yaw = Math.toDegrees(atan2(-rx, rz)).toFloat()
            pitch = Math.toDegrees(atan2(-ry, sqrt(rx * rx + rz * rz))).toFloat()
        } else { yaw = f.yaw; pitch = f.pitch }

        // This is the same formula as the fitted size in keepOnScreen, so change both together.
        val s = 0.03f * scale.value * (distance.value / 6.5f)
        world.push(rx, ry + lift, rz, yaw, pitch, s)
        // Word pop uses the per-character times; the translation sits below the lines at 0.72 scale.
        drawAnimated(f.lines, songNow - f.startMs, f.revealMs, alphaMul, if (wordPop.get()) f.charTimes else null)
        // top is half the lyric block's height plus 2.5, just below drawAnimated's centred lines.
        drawTranslation(f.translation, songNow - f.startMs, f.revealMs, alphaMul,
            f.lines.size * 11f / 2f + 2.5f, TRANSLATION_SCALE)
        world.pop()
    }
}
