package me.oblario.dango.music

import java.io.ByteArrayInputStream
import java.util.zip.InflaterInputStream
import me.oblario.dango.lyrics.LyricLine
import me.oblario.dango.lyrics.LyricWord
import me.oblario.dango.lyrics.LyricsProvider

/**
 * Decoder for QQ Music's QRC word-timed lyrics (the counterpart of [KugouLyrics]).
 * The form asked for with crypt=1 is hex of zlib-deflated UTF-8 text: a QRC XML document whose
 * LyricContent attribute holds lines `[start,duration]word(start,duration)...` with absolute times.
 */
object QqLyrics {
    private val line = Regex("""^\[(\d+),(\d+)](.*)$""")
    private val word = Regex("""(.*?)\((\d+),(\d+)\)""")
    private val content = Regex("""LyricContent="(.*?)"\s*/>""", RegexOption.DOT_MATCHES_ALL)

    fun decode(lyric: String): List<LyricLine> = parse(plaintext(lyric))

    /**
     * The text inside an encoded lyric: the QRC content of the XML form, or LRC for translations.
     * Anything that is not hex, such as plain LRC, comes back unchanged.
     */
    fun plaintext(value: String): String {
        val hex = value.trim()
        if (hex.isEmpty() || hex.length % 2 != 0 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return value
        val bytes = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val text = InflaterInputStream(ByteArrayInputStream(bytes)).use { String(it.readBytes(), Charsets.UTF_8) }
        return content.find(text)?.let { unescape(it.groupValues[1]) } ?: text
    }

    private fun unescape(s: String): String = Regex("""&(#x[0-9a-fA-F]+|#\d+|quot|amp|lt|gt|apos);""").replace(s) {
        when (val e = it.groupValues[1]) {
            "quot" -> "\""; "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "apos" -> "'"
            else -> String(Character.toChars(if (e[1] == 'x') e.substring(2).toInt(16) else e.substring(1).toInt()))
        }
    }

    fun parse(text: String): List<LyricLine> = text.lineSequence().mapNotNull { raw ->
        val match = line.matchEntire(raw.trim()) ?: return@mapNotNull null
        val start = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
        val words = word.findAll(match.groupValues[3]).mapNotNull { w ->
            LyricWord(w.groupValues[2].toLongOrNull() ?: return@mapNotNull null,
                w.groupValues[3].toLongOrNull() ?: return@mapNotNull null, w.groupValues[1])
        }.filter { it.text.isNotEmpty() }.toList()
        val shown = if (words.isEmpty()) match.groupValues[3] else words.joinToString("") { it.text }
        if (shown.isBlank() || LyricsProvider.isCredit(shown)) null
        else LyricLine(start, shown.trim(), words.ifEmpty { null }, null)
    }.sortedBy { it.timeMs }.toList()
}
