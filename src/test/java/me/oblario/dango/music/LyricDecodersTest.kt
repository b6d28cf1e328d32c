/*
 * Builds encoded lyric payloads the way each source's decoder expects them and checks the decoded
 * lines. Kugou text is zlib-compressed, XORed byte by byte with the decoder's own private mask,
 * given a prefix and Base64-encoded. QQ text is zlib-compressed XML written as hex. The tests
 * cover word timing, dropped credit lines, how translations line up and plain text passing
 * through.
 */
package me.oblario.dango.music

import me.oblario.dango.lyrics.LyricLine
import me.oblario.dango.lyrics.LyricWord
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

class LyricDecodersTest {
    private fun zlib(text: String): ByteArray =
        java.io.ByteArrayOutputStream().also { out -> DeflaterOutputStream(out, Deflater()).use { it.write(text.toByteArray()) } }.toByteArray()

    private fun krc(text: String): String {
        // Reads the decoder's private mask by reflection rather than copying it, so the test
        // follows whatever table the decoder holds; byte i is XORed with mask[i % mask.size].
        val mask = KugouLyrics::class.java.getDeclaredField("mask").apply { isAccessible = true }.get(KugouLyrics) as IntArray
        val body = zlib(text).mapIndexed { i, b -> (b.toInt() xor mask[i % mask.size]).toByte() }.toByteArray()
        return Base64.getEncoder().encodeToString("krc1".toByteArray() + body)
    }

    @Test
    fun `KRC words are timed from their line start and translations keep their line's index past dropped lines`() {
        val language = Base64.getEncoder().encodeToString(
            """{"content":[{"type":1,"lyricContent":[["你好"],["gone"],["再见"]]}]}""".toByteArray()
        )
        // Word times are offsets from their line's start: <300,500,0>lo in the line at 1000
        // becomes a word at 1300 lasting 500. The credit line at 2000 is dropped, yet Bye still
        // takes the third translation, not the second.
        val lines = KugouLyrics.decode(krc(
            "[language:$language]\n[1000,800]<0,300,0>Hel<300,500,0>lo\n[2000,500]<0,500,0>作曲：X\n[3000,600]<0,600,0>Bye"
        ))
        assertEquals(listOf(
            LyricLine(1000, "Hello", listOf(LyricWord(1000, 300, "Hel"), LyricWord(1300, 500, "lo")), "你好"),
            LyricLine(3000, "Bye", listOf(LyricWord(3000, 600, "Bye")), "再见"),
        ), lines)
        // A payload without the expected prefix is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { KugouLyrics.decode(Base64.getEncoder().encodeToString("krc0xxxx".toByteArray())) }
    }

    @Test
    fun `QRC from hex of zlib XML has absolute word times and unescaped text`() {
        val xml = """<?xml version="1.0" encoding="utf-8"?><QrcInfos><LyricInfo LyricCount="1"><Lyric_1 LyricType="1" """ +
            """LyricContent="[ti:T]&#10;[1000,900]Rock(1000,400) &amp; (1400,100)Roll(1500,400)&#10;[3000,500]作词：X(3000,500)"/></LyricInfo></QrcInfos>"""
        val hex = zlib(xml).joinToString("") { "%02X".format(it) }
        val lines = QqLyrics.decode(hex)
        // QRC word times are already absolute: (1400,100) stays at 1400, and &amp; comes back as
        // &.
        assertEquals(listOf(1000L to "Rock & Roll"), lines.map { it.timeMs to it.text })
        assertEquals(listOf(1000L, 1400L, 1500L), lines[0].words?.map { it.startMs })
    }

    @Test
    fun `QQ plaintext opens the encoded translation and passes plain LRC through`() {
        val lrc = "[00:01.00]译文"
        // Lowercase hex of zlib data is opened; text that is not hex is returned as it is.
        assertEquals(lrc, QqLyrics.plaintext(zlib(lrc).joinToString("") { "%02x".format(it) }))
        assertEquals(lrc, QqLyrics.plaintext(lrc))
    }
}
