package me.oblario.dango.module

import java.nio.ByteBuffer
import kotlin.math.abs
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.mc
import me.oblario.dango.TestGame.pixels
import me.oblario.dango.TestGame.press
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.TestGame.xdo
import me.oblario.dango.module.impls.music.DynamicIslandModule
import me.oblario.dango.module.impls.music.LyricsModule
import me.oblario.dango.module.impls.music.SongCardModule
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.ColorValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.module.values.IntValue
import me.oblario.dango.music.MusicPlayer
import me.oblario.dango.music.MusicSources
import me.oblario.dango.update.UpdateChecker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Jobs 17-20 as the stand-in level shows them: each feature is drawn where it belongs, judged by
 * how many pixels of its region change between a frame with it off and one with it on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class HudTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start(
                """{"NeteaseMusic": {"enabled": true, "values": {"repeatOne": true}},
                "Lyrics": {"enabled": true, "values": {"spread": 0.0}},
                "SongCard": {"enabled": false}, "DynamicIsland": {"enabled": false, "values": {"showMusic": false}}}""",
                level = true)
            frames(3)
            val api = MusicSources.api()
            MusicPlayer.playQueue(listOf(api.search("Block by Block")[0], api.search("Sweet Berries")[0]), 0)
            until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        }

        val modules get() = DangoMusic.instance.moduleManager
        val lyrics get() = modules.get(LyricsModule::class.java)
        fun lyric(name: String) = lyrics.value<BooleanValue>(name)

        /** Window rectangles (x0, y0, x1, y1), top-left origin. */
        val CENTRE = intArrayOf(320, 150, 960, 450)
        val TOP_LEFT = intArrayOf(0, 0, 330, 125)
    }

    /** Frames for [ms] of real time, as the game runs while music plays. */
    private fun play(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { frames(); Thread.sleep(10) }
    }

    private fun shot(): ByteBuffer { frames(); return pixels() }

    private fun rgb(p: ByteBuffer, x: Int, y: Int): IntArray {
        val i = ((mc.window.height - 1 - y) * mc.window.width + x) * 4
        return IntArray(3) { p.get(i + it).toInt() and 0xFF }
    }

    /** The pixels of [r] that moved by more than 40 in some channel between [a] and [b]. */
    private fun changed(a: ByteBuffer, b: ByteBuffer, r: IntArray): List<IntArray> {
        val out = ArrayList<IntArray>()
        for (y in r[1] until r[3]) for (x in r[0] until r[2]) {
            val p = rgb(a, x, y); val q = rgb(b, x, y)
            if ((0..2).any { abs(p[it] - q[it]) > 40 }) out += intArrayOf(x, y)
        }
        return out
    }

    /** How many rows of [r] hold a changed pixel: the drawn thing's height. */
    private fun height(a: ByteBuffer, b: ByteBuffer, r: IntArray) = changed(a, b, r).map { it[1] }.distinct().size

    // job 17: the 3D lyric line floats near the screen centre; Text Flash draws the words there, far larger
    @Test
    @Order(1)
    fun `3D lyrics float at the centre and Text Flash slams large words there`() {
        lyric("worldMode").set(false)
        val none = shot()
        lyric("worldMode").set(true)
        until("a lyric line") { changed(none, shot(), CENTRE).size > 300 }
        val line = pixels()
        val whole = intArrayOf(0, 0, mc.window.width, mc.window.height)
        assertTrue(changed(none, line, CENTRE).size > 0.9 * changed(none, line, whole).size)
        val lineHeight = height(none, line, CENTRE)

        lyric("textFlash").set(true)
        until("large flash words") { height(none, shot(), CENTRE) > 2 * lineHeight }
        lyric("textFlash").set(false)
    }

    // job 17: custom colour draws the line in that colour; Rainbow spreads several hues over it
    @Test
    @Order(2)
    fun `lyric colours follow the custom colour or the rainbow`() {
        lyric("glow").set(false)
        lyric("wiggle").set(false)
        lyrics.value<ColorValue>("textColor").value = 0x00FF00
        lyric("worldMode").set(false)
        val none = shot()
        lyric("worldMode").set(true)
        play(1500)
        fun hues(): Map<Int, Int> {
            val now = shot()
            // Dominant channel (0 red, 1 green, 2 blue) of each clearly coloured changed pixel.
            return changed(none, now, CENTRE).map { rgb(now, it[0], it[1]) }
                .filter { c -> c.max() - c.min() > 80 }
                .groupingBy { c -> c.indexOf(c.max()) }.eachCount()
        }
        val custom = hues()
        assertTrue((custom[1] ?: 0) > 100 && (custom[0] ?: 0) + (custom[2] ?: 0) < 20, "custom $custom")
        lyrics.value<IntValue>("lyricColors").value = 3
        val rainbow = hues()
        assertTrue(rainbow.values.count { it > 30 } >= 2, "rainbow $rainbow")
        lyrics.value<IntValue>("lyricColors").value = 0
        lyric("glow").set(true)
        lyric("wiggle").set(true)
    }

    // job 17: with Stay on screen a line the camera turned away from glides back into view; without it, it stays behind
    @Test
    @Order(3)
    fun `stay on screen brings a line back into view`() {
        // The last line (8 s) lasts until the track repeats at 16 s.
        until("the last lyric line", 20) { MusicPlayer.positionMs in 8500..11000 }
        val whole = intArrayOf(0, 0, mc.window.width, mc.window.height)
        mc.player!!.setYRot(100f)
        lyric("worldMode").set(false)
        val none = shot()
        lyric("worldMode").set(true)
        play(500)
        assertTrue(changed(none, shot(), whole).size < 30)
        lyric("stayOnScreen").set(true)
        until("the line back in view", 3) { changed(none, shot(), whole).size > 300 }
        lyric("stayOnScreen").set(false)
        mc.player!!.setYRot(0f)
    }

    // job 19: the song card's glass at its place with a growing progress bar; dragged with chat open, its place is kept
    @Test
    @Order(4)
    fun `the song card shows at its place and is dragged with chat open`() {
        lyric("worldMode").set(false)
        val song = modules.get(SongCardModule::class.java)
        val none = shot()
        song.enabled = true
        play(600)
        val card = shot()
        // Pos 0.01 / 0.05 of the free space: logical (11, 35), 320×104, × 0.9 in window pixels.
        assertTrue(changed(none, card, intArrayOf(10, 31, 298, 125)).size > 2000)
        play(2000)
        assertTrue(changed(card, shot(), intArrayOf(60, 104, 250, 113)).size > 20) // the progress fill

        xdo("mousemove", "150", "75", "mousedown", "1")
        frames(2)
        assertEquals(0.01f, song.value<FloatValue>("posX").value) // chat closed: no drag
        xdo("mouseup", "1")
        press("t")
        xdo("mousedown", "1")
        frames(2)
        xdo("mousemove", "330", "175")
        frames(2)
        xdo("mouseup", "1")
        press("Escape")
        // 180 × 100 window pixels = 200 × 111 logical, over the free space (1102, 696).
        assertEquals(0.192f, song.value<FloatValue>("posX").value, 0.01f)
        assertEquals(0.210f, song.value<FloatValue>("posY").value, 0.01f)
        song.enabled = false
    }

    // job 20: the island at the top centre: the update notice first, then the idle info, then a song notice on a track change
    @Test
    @Order(5)
    fun `the island shows the update notice, idle info and a song notice`() {
        until("the update check", 30) { UpdateChecker.available != null }
        val none = shot()
        val island = modules.get(DynamicIslandModule::class.java)
        // The pill's lowest row under the top centre: its height grows idle 32 < update 52 < song 76.
        fun bottom(): Int {
            val now = shot()
            return changed(none, now, intArrayOf(600, 30, 680, 170)).maxOfOrNull { it[1] } ?: 0
        }
        island.enabled = true
        play(1200)
        val update = bottom()
        until("the idle pill", 10) { bottom() in 60..update - 8 }
        MusicPlayer.next()
        until("the song notice", 5) { bottom() > update + 10 }
        island.enabled = false
    }

    // job 18: the top-left now-playing card in a level, and the card on the title screen while music plays
    @Test
    @Order(6)
    fun `the now-playing card shows in a level and on the title screen`() {
        val none = shot()
        lyric("nowPlaying").set(true)
        play(500)
        assertTrue(changed(none, shot(), TOP_LEFT).size > 2000)

        mc.leaveLevel()
        play(300)
        val card = shot()
        MusicPlayer.stop()
        play(300)
        assertTrue(changed(card, shot(), TOP_LEFT).size > 2000)
    }
}
