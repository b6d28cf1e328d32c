package me.oblario.dango.lyrics

import me.oblario.dango.TestGame
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseTrack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Job 16: each source's lyrics, asked for as the lyrics display asks (MusicSources.api(source).lyrics). */
class LyricsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() = TestGame.start()

        /** The stand-in catalog's first song, 晴天的团子. */
        val lines = listOf(0L to "晴天里的团子", 3000L to "在风里慢慢转", 6000L to "你说要一起听", 9000L to "这首小小的歌")
    }

    // job 16: NetEase LRC with its translation; QQ QRC and Kugou KRC, word-timed, with the same times and translation
    @Test
    fun `every source gives the song's timed lines with their translation`() {
        for (source in MusicSource.values()) {
            val api = MusicSources.api(source)
            val lyrics = api.lyrics(api.search("晴天的团子").first { it.name == "晴天的团子" })!!
            assertEquals(source.label, lyrics.sourceName)
            assertEquals(lines, lyrics.lines.map { it.timeMs to it.text }, source.label)
            assertEquals("Slowly spinning in the wind", lyrics.lines[1].translation, source.label)
            val words = lyrics.lines[1].words
            // The line runs 3000 ms to the next; its six characters share 80% of that, 400 ms each.
            if (source == MusicSource.NETEASE) assertNull(words)
            else assertEquals((0..5).map { 3000L + it * 400 to "在风里慢慢转"[it].toString() },
                words!!.map { it.startMs to it.text }, source.label)
        }
    }

    // job 16: a song a source has no lyrics for gives none rather than an error (QQ through its
    // public LRC fallback, Kugou with no candidate, NetEase with no lrc)
    @Test
    fun `a song without lyrics gives null on every source`() {
        val unknown = mapOf(
            MusicSource.NETEASE to NeteaseTrack(1L, "x", emptyList(), 1000L, ""),
            MusicSource.QQ to NeteaseTrack(2L, "x", emptyList(), 1000L, "", MusicSource.QQ, "0039Dango99"),
            MusicSource.KUGOU to NeteaseTrack(3L, "x", emptyList(), 1000L, "", MusicSource.KUGOU, "0".repeat(32)),
        )
        for ((source, track) in unknown) assertNull(MusicSources.api(source).lyrics(track), source.label)
    }
}
