package me.oblario.dango.music

import kotlin.math.pow
import me.oblario.dango.DangoMusic
import me.oblario.dango.TestGame
import me.oblario.dango.TestGame.until
import me.oblario.dango.TestGame.value
import me.oblario.dango.modern.GameAudioOutput
import me.oblario.dango.module.impls.music.NeteaseMusicModule
import me.oblario.dango.module.values.BooleanValue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Job 15: songs decoded and played through the game's sound device, with their messages. */
class PlaybackTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start("""{"NeteaseMusic": {"enabled": true}}""")

        /** A private field of the player, read as the player itself uses it. */
        @Suppress("UNCHECKED_CAST")
        fun <T> player(field: String): T = MusicPlayer::class.java.getDeclaredField(field).apply { isAccessible = true }.get(MusicPlayer) as T

        /** Plays [title] from [source] as a one-song queue and waits until it plays or fails. */
        fun play(source: MusicSource, title: String): MusicPlayer.State {
            MusicPlayer.playQueue(listOf(MusicSources.api(source).search(title).first { it.name == title }), 0)
            until("$title to load") { MusicPlayer.state == MusicPlayer.State.PLAYING || MusicPlayer.state == MusicPlayer.State.ERROR }
            return MusicPlayer.state
        }
    }

    // job 15: an MP3 is decoded and played through the game's OpenAL source in real time, at the
    // loudness the source reports (NetEase: -3 dB for this song, peak 0.92), with its beats found
    @Test
    fun `an MP3 plays through the game's OpenAL, normalised, with its beats`() {
        assertEquals(MusicPlayer.State.PLAYING, play(MusicSource.NETEASE, "晴天的团子"))
        assertInstanceOf(GameAudioOutput::class.java, player<AudioOutput>("line"))
        val started = System.currentTimeMillis()
        until("two seconds played") { MusicPlayer.positionMs >= 2000 }
        assertTrue(System.currentTimeMillis() - started >= 1500, "the position follows the sound device, not the decoder")
        assertEquals(10.0.pow(-3 / 20.0).toFloat(), player<Float>("trackGain"), 1e-4f)
        assertTrue(MusicPlayer.beatSnapshot().isNotEmpty())
        assertEquals("", MusicPlayer.message)

        // Held at the end of the song, as a Listen Together member is, a resume plays again.
        MusicPlayer.followMode = true
        MusicPlayer.seek(MusicPlayer.durationMs)
        until("held at the end") { MusicPlayer.state == MusicPlayer.State.PAUSED && player<AudioOutput?>("line") == null }
        MusicPlayer.togglePause()
        until("playing again") { player<AudioOutput?>("line")?.isRunning == true }
        MusicPlayer.followMode = false

        val normalize = DangoMusic.instance.moduleManager.get(NeteaseMusicModule::class.java).value<BooleanValue>("normalize")
        normalize.toggle()
        TestGame.frames()
        play(MusicSource.NETEASE, "Block by Block")
        assertEquals(1f, player<Float>("trackGain"))
        normalize.toggle()
    }

    // job 15: VIP songs play their preview and say so (NetEase's trial info, Kugou's shorter length),
    // a song NetEase has no file for plays the version it offers instead, and QQ, which gives a
    // guest no VIP file, fails with its message
    @Test
    fun `previews and substitutes say so, a VIP song without a guest file fails`() {
        assertEquals(MusicPlayer.State.PLAYING, play(MusicSource.NETEASE, "Redstone Heart"))
        assertEquals("Preview only: membership is needed for the full song", MusicPlayer.message)
        assertEquals(MusicPlayer.State.PLAYING, play(MusicSource.KUGOU, "Redstone Heart"))
        assertEquals("Preview only: membership is needed for the full song", MusicPlayer.message)
        assertEquals(MusicPlayer.State.PLAYING, play(MusicSource.NETEASE, "Night Market"))
        assertEquals("The original was unavailable, playing another version", MusicPlayer.message)
        assertEquals(MusicPlayer.State.ERROR, play(MusicSource.QQ, "Redstone Heart"))
        assertEquals("No guest MP3 available. Login, payment or regional restrictions may apply.", MusicPlayer.message)
    }
}
