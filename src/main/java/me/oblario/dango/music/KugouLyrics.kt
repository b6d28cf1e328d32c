/*
 * Turns a Base64 lyrics blob into timed lyric lines. decode checks the four-byte "krc1" header,
 * XORs the rest with a repeating 16-byte mask, inflates it and hands the text to parse. parse
 * reads each "[start,duration]" line and its "<offset,duration,_>" word tags. It pairs the n-th
 * timed line with the n-th translation from a Base64 JSON "[language:...]" line, and returns the
 * lines sorted by start time.
 */
package me.oblario.dango.music

import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.InflaterInputStream
import me.oblario.dango.lyrics.LyricLine
import me.oblario.dango.lyrics.LyricWord
import me.oblario.dango.lyrics.LyricsProvider

/** Pure decoder for the Kugou KRC rich-lyrics format. */
object KugouLyrics {
    private val mask = intArrayOf(64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105)

    fun decode(content: String): List<LyricLine> {
        // Input over 3,145,728 characters is rejected before Base64 decoding, with an
        // IllegalArgumentException from require.
        require(content.length <= 3_145_728)
        val data = Base64.getDecoder().decode(content)
        require(data.size >= 4 && String(data, 0, 4, Charsets.US_ASCII) == "krc1")
        // The payload after the "krc1" header is XOR-masked, then zlib-compressed.
        val out = data.drop(4).mapIndexed { i, b -> (b.toInt() xor mask[i % mask.size]).toByte() }
        val text = InflaterInputStream(ByteArrayInputStream(out.toByteArray())).use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(4096)
            while (true) {
                val read = input.read(chunk)
                if (read < 0) break
                // The size cap is checked before each write, so a payload inflating past 2,097,152
                // bytes fails instead of growing the buffer.
                require(buffer.size() + read <= 2_097_152)
                buffer.write(chunk, 0, read)
            }
            String(buffer.toByteArray(), Charsets.UTF_8)
        }
        return parse(text)
    }

    private fun translations(text: String): List<String?> {
        val marker = text.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith("[language:") && it.endsWith("]") } ?: return emptyList()
        return try {
            // Index 10 skips the ten characters of "[language:", and length - 1 drops the closing
            // bracket.
            val encoded = marker.substring(10, marker.length - 1).trim()
            val json = JsonParser().parse(
                String(Base64.getDecoder().decode(encoded), Charsets.UTF_8),
            ).asJsonObject
            val items = json.getAsJsonArray("content") ?: return emptyList()
            // Only the first type-1 entry with a lyricContent array is used. Entries that are not
            // arrays, or fail isRealTranslation, become null so that later indices stay aligned.
            items.firstOrNull { item ->
                item.asJsonObject.get("type")?.asInt == 1 &&
                    item.asJsonObject.getAsJsonArray("lyricContent") != null
            }?.asJsonObject?.getAsJsonArray("lyricContent")
                ?.map { line ->
                    if (!line.isJsonArray) null else line.asJsonArray
                        .joinToString("") { if (it.isJsonPrimitive) it.asString else "" }
                        .takeIf { text -> LyricsProvider.isRealTranslation(text) }
                } ?: emptyList()
        } catch (_: Exception) {
            // Any Base64 or JSON error yields no translations, so the lyrics still parse without
            // them.
            emptyList()
        }
    }

    fun parse(text: String): List<LyricLine> {
        val line = Regex("""^\[(\d+),(\d+)](.*)$""")
        val word = Regex("""<(\d+),(\d+),\d+>([^<]*)""")
        val translated = translations(text)
        var lineIndex = -1
        return text.lineSequence().mapNotNull { raw ->
            val match = line.matchEntire(raw.trim()) ?: return@mapNotNull null
            // The index counts every timed line, including ones dropped later as blank or credits,
            // so translation i stays tied to timed line i.
            lineIndex += 1
            val translation = translated.getOrNull(lineIndex)
            val start = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val words = word.findAll(match.groupValues[3]).mapNotNull { step ->
                val offset = step.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                // A word's time is the line start plus its offset; start 1000 and offset 250 give
                // 1250. Words whose sum would overflow Long are skipped.
                if (offset > Long.MAX_VALUE - start) return@mapNotNull null
                LyricWord(start + offset, step.groupValues[2].toLongOrNull()
                    ?: return@mapNotNull null, step.groupValues[3])
            }.toList()
            // Without word tags, the raw text after the bracket is shown as is.
            val displayLine = if (words.isEmpty()) match.groupValues[3]
            else words.joinToString("") { it.text }
            if (displayLine.isBlank() || LyricsProvider.isCredit(displayLine)) return@mapNotNull null
            // A translation equal to the line after trimming is dropped.
            LyricLine(start, displayLine, words.ifEmpty { null }, translation.takeIf {
                it != null && it.trim() != displayLine.trim()
            })
        }.sortedBy { it.timeMs }.toList()
    }
}
