package me.oblario.dango.music

import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.frames
import me.oblario.dango.TestGame.mc
import me.oblario.dango.TestGame.pixels
import me.oblario.dango.TestGame.press
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.values.BooleanValue
import me.oblario.dango.module.values.FloatValue
import me.oblario.dango.platform.ListenerEnvironment
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Job 22: the stand-in level's 13×13 stone room measured by sound rays while music plays, and what
 * the environment does to the sound. The sound is judged by running a test tone through
 * [EnvironmentAudio.process] (between frames, with the music stopped, so nothing else feeds it).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class EnvironmentTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            TestGame.start("""{"NeteaseMusic": {"enabled": true}, "Lyrics": {"enabled": true, "values": {"worldMode": false}},
                "DynamicIsland": {"enabled": false}}""", level = true)
            frames(3)
        }

        val netease: NeteaseMusicModule get() = DangoMusic.instance.moduleManager.get(NeteaseMusicModule::class.java)

        fun play() {
            MusicPlayer.playQueue(MusicSources.api().search("月光下的矿车"), 0)
            until("playback") { MusicPlayer.state == MusicPlayer.State.PLAYING }
        }

        fun stop() {
            MusicPlayer.stop()
            Thread.sleep(300) // the decoder leaves its loop
            frames(2)
        }

        fun rms(pcm: ShortArray, from: Int) = sqrt((from until pcm.size).sumOf { pcm[it].toDouble() * pcm[it] } / (pcm.size - from))

        /** The share of a [hz] tone (mono, 44.1 kHz, half a second) that comes through, over its second half. */
        fun kept(hz: Double): Double {
            val pcm = ShortArray(22050) { (8000 * sin(2 * PI * hz * it / 44100)).toInt().toShort() }
            val dry = rms(pcm, 11025)
            // 5 s per chunk: the parameters glide all the way to their targets.
            EnvironmentAudio.process(pcm, pcm.size, 1, 44100, 5000f)
            return rms(pcm, 11025) / dry
        }
    }

    // job 22: the closed room is found (enclosure, early echo, decay); Show sound rays draws the rays and the numbers; water muffles, rain ducks
    @Test
    @Order(1)
    fun `the room is measured and shown, water muffles and rain ducks the music`() {
        play()
        until("the room") { RoomAcoustics.room != null }
        val room = RoomAcoustics.room!!
        assertTrue(room.enclosure > 0.95f) // every ray meets a wall
        // The walls, floor and ceiling lie 1.6 to 8.5 blocks from the eyes: a round trip of ~25 ms.
        assertEquals(25f, room.earlyDelayMs, 12f)
        assertTrue(room.decaySeconds in 0.5f..3f, "decay ${room.decaySeconds}")

        frames()
        val plain = pixels()
        netease.value<BooleanValue>("envRays").set(true)
        until("the rays") { RoomAcoustics.rays.isNotEmpty() }
        frames()
        val shown = pixels()
        // The three white HUD lines at x 4, y 60-80 GUI units (×3); the rays are coloured.
        fun white(p: java.nio.ByteBuffer) = (180 until 260).sumOf { y ->
            (10 until 260).count { x -> (0..2).all { p.get(((mc.window.height - 1 - y) * mc.window.width + x) * 4 + it).toInt() and 0xFF > 235 } }
        }
        assertTrue(white(plain) < 20 && white(shown) > 300, "white ${white(plain)} -> ${white(shown)}")
        val moved = (0 until shown.capacity()).count { shown.get(it) != plain.get(it) }
        assertTrue(moved > 20000) // the rays across the room
        netease.value<BooleanValue>("envRays").set(false)

        stop()
        assertEquals(1.0, kept(5000.0))
        press("u") // the stand-in's underwater switch
        assertTrue(kept(5000.0) < 0.1)
        press("u")
        press("r") // rain, full after 100 ticks
        frames(100)
        assertEquals(0.8, kept(200.0), 0.02)
        press("r")
        frames(100)
        assertEquals(1.0, kept(200.0))
    }

    // job 22: the room's pan leans to the nearer side wall (facing +z, -x is on the right)
    @Test
    @Order(2)
    fun `the room pan leans towards the nearer side wall`() {
        play()
        val player = mc.player!!
        player.setPos(1.5, player.y, 6.5)
        frames(40) // ten measurements, each mixed half into the last
        val right = RoomAcoustics.room!!.pan
        player.setPos(11.5, player.y, 6.5)
        frames(40)
        val left = RoomAcoustics.room!!.pan
        player.setPos(6.5, player.y, 3.5)
        assertTrue(right > 0.2f && left < -0.2f, "pan $right / $left")
    }

    // job 22: a measured room leaves a reverb tail after a click, no room none; half strength filters water less; Environment audio off leaves it dry
    @Test
    @Order(3)
    fun `the room adds a reverb tail and the settings scale the effects`() {
        if (MusicPlayer.state != MusicPlayer.State.PLAYING) play()
        until("the room") { RoomAcoustics.room != null }
        val room = RoomAcoustics.room!!
        stop()
        fun tail(room: RoomAcoustics.Room?): Double {
            EnvironmentAudio.update(ListenerEnvironment(false, 0f), room)
            EnvironmentAudio.reset()
            val pcm = ShortArray(44100).also { it[0] = 20000 }
            EnvironmentAudio.process(pcm, pcm.size, 1, 44100, 5000f)
            return rms(pcm, 4410) // after the first 100 ms
        }
        val echo = tail(room)
        assertTrue(echo > 20.0, "tail $echo")
        assertEquals(0.0, tail(null))

        press("u")
        netease.value<FloatValue>("envStrength").value = 0.5f
        frames()
        val half = kept(5000.0)
        assertTrue(half in 0.15..0.6, "half strength $half")
        netease.value<BooleanValue>("envAudio").set(false)
        frames()
        assertEquals(1.0, kept(5000.0))
        press("u")
    }
}
