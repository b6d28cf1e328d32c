/*
 * Checks how LyricSplit.split breaks CJK lyric lines into timed parts. A wordless line splits at
 * its spaces and shares the time to the next line by the length of each part. Western text,
 * translated lines and lines with too short a part stay whole. A word-timed line splits at its
 * space word.
 */
package me.oblario.dango.lyrics

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LyricSplitTest {
    @Test
    fun `a wordless line splits at spaces between CJK, sharing the time to the next line by length`() {
        val out = LyricSplit.split(listOf(LyricLine(10_000, "我们走吧 你好世界"), LyricLine(14_000, "下一行")))
        // 4000 ms to the next line, 85% of it shared 4:4 between the parts
        assertEquals(listOf(10_000L to "我们走吧", 11_700L to "你好世界", 14_000L to "下一行"), out.map { it.timeMs to it.text })
    }

    @Test
    fun `western spaces, translated lines and too short parts stay whole`() {
        val lines = listOf(
            LyricLine(0, "hello world"),
            LyricLine(5_000, "我们走吧 你好世界", translation = "let's go"),
            LyricLine(10_000, "好 你好世界"),
        )
        // Equality shows that every line comes back unchanged.
        assertEquals(lines, LyricSplit.split(lines))
    }

    @Test
    fun `a word-timed line splits where its words fall, each part starting at its first word`() {
        // The ideographic space word at 1400 ms is where the line splits; the second part starts
        // at 1500 ms, its first word, and keeps only that word.
        val words = listOf(LyricWord(1_000, 400, "我们"), LyricWord(1_400, 100, "\u3000"), LyricWord(1_500, 400, "走吧"))
        val out = LyricSplit.split(listOf(LyricLine(1_000, "我们\u3000走吧", words)))
        assertEquals(listOf(1_000L to "我们", 1_500L to "走吧"), out.map { it.timeMs to it.text })
        assertEquals(listOf("走吧"), out[1].words?.map { it.text })
    }
}
