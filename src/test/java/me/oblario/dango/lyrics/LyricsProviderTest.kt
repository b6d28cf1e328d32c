/*
 * Checks LyricsProvider's LRC parsing, its pairing of translations with lyric lines, and its test
 * for credit lines. The results are compared as (time, text) pairs or as translations.
 */
package me.oblario.dango.lyrics

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LyricsProviderTest {
    @Test
    fun `LRC lines come out timed and sorted, one per time tag, without tags, blanks or credits`() {
        val lines = LyricsProvider.parseLrc(
            """
            [ti:Song]
            [00:00.00]作词 : Someone
            [00:05.5]five
            [01:02.50][00:03.123] twice
            [00:04.00]
            untimed text
            """.trimIndent()
        )
        // "[00:05.5]" gives 5500 ms, so one fraction digit counts as tenths, and ".123" counts as
        // milliseconds; the [ti:] tag, the credit, the empty line and the untimed line give no
        // lines.
        assertEquals(listOf(3123L to "twice", 5500L to "five", 62500L to "twice"), lines.map { it.timeMs to it.text })
    }

    @Test
    fun `translations pair with the line of the same time and skip filler`() {
        val lines = LyricsProvider.parseLrc("[00:01.00]one\n[00:02.00]two\n[00:03.00]same\n[00:09.00]four")
        val trans = LyricsProvider.parseLrc("[00:01.000]一\n[00:02.05]//\n[00:03.00]same\n[00:05.00]far")
        val out = LyricsProvider.withTranslation(lines, trans)
        // "[00:01.000]" matches the 1 s line; the "//" filler, a translation equal to its line and
        // the 5 s line with no lyric at that time give no translation.
        assertEquals(listOf("一", null, null, null), out.map { it.translation })
        assertEquals(lines.map { it.text }, out.map { it.text })
    }

    @Test
    fun `credit lines are told apart from lyrics with a colon`() {
        assertTrue(LyricsProvider.isCredit("词/曲：某人"))
        assertTrue(LyricsProvider.isCredit("Produced by: Someone"))
        assertFalse(LyricsProvider.isCredit("Baby: come home"))
        assertFalse(LyricsProvider.isRealTranslation(" // "))
        assertNull(LyricsProvider.parseLrc("[00:01.00]编曲：X").firstOrNull())
    }
}
