package me.oblario.dango.lyrics

import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.NeteaseApi
import me.oblario.dango.music.obj
import me.oblario.dango.music.text
import kotlin.math.abs

/** LRC parsing, translation pairing and NetEase lyrics, shared by every source. */
object LyricsProvider {
    private val timeTag = Regex("""^\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** A translation pairs with the line whose time is at most this far from its own. */
    private const val PAIR_MS = 100L

    // 署名行（"作词：…"、"Composer: …"）的标签：整词或包含的关键词
    private val creditNames = setOf("词", "曲", "op", "sp", "原唱", "演唱")
    private val creditWords = listOf(
        "作词", "作曲", "编曲", "制作", "监制", "混音", "母带", "录音", "和声", "配唱", "出品", "发行", "企划",
        "策划", "统筹", "吉他", "贝斯", "鼓", "弦乐", "键盘", "钢琴", "人声", "lyric", "compos", "arrang",
        "produc", "mix", "master", "record", "written by", "vocal", "guitar", "bass", "drum", "piano", "string",
    )

    /**
     * Timed lines of an LRC text, sorted by time. A line with several time tags appears once per tag;
     * untimed, blank and credit lines are dropped. `[01:02.5]`, `[01:02.50]` and `[01:02.500]` all mean 62500 ms.
     */
    fun parseLrc(text: String): List<LyricLine> {
        val out = ArrayList<LyricLine>()
        for (raw in text.lineSequence()) {
            var rest = raw.trim()
            val times = ArrayList<Long>()
            while (true) {
                val m = timeTag.find(rest) ?: break
                val (min, sec, frac) = m.destructured
                times += min.toLong() * 60_000 + sec.toLong() * 1000 + frac.padEnd(3, '0').toLong()
                rest = rest.substring(m.range.last + 1).trimStart()
            }
            val lyric = rest.trim()
            if (times.isEmpty() || lyric.isEmpty() || isCredit(lyric)) continue
            times.forEach { out += LyricLine(it, lyric, null, null) }
        }
        return out.sortedBy { it.timeMs }
    }

    /**
     * Gives each line the translation timed with it (within [PAIR_MS]). Translations that are not
     * real ([isRealTranslation]) or repeat the line are left out; a line's own translation stays.
     */
    fun withTranslation(lines: List<LyricLine>, translation: List<LyricLine>): List<LyricLine> {
        val real = translation.filter { isRealTranslation(it.text) }
        if (real.isEmpty()) return lines
        return lines.map { line ->
            val t = real.minByOrNull { abs(it.timeMs - line.timeMs) }
                ?.takeIf { abs(it.timeMs - line.timeMs) <= PAIR_MS }?.text?.trim()
            if (line.translation != null || t == null || t == line.text.trim()) line
            else LyricLine(line.timeMs, line.text, line.words, t)
        }
    }

    /** NetEase's lyrics with their translation, or null when the song has none. */
    fun neteaseLyricById(id: Long): Lyrics? {
        val json = NeteaseApi.call("/api/song/lyric?id=$id&lv=-1&tv=-1")
        val lines = parseLrc(json.obj("lrc")?.text("lyric").orEmpty())
        if (lines.isEmpty()) return null
        return Lyrics(withTranslation(lines, parseLrc(json.obj("tlyric")?.text("lyric").orEmpty())), MusicSource.NETEASE.label)
    }

    /** False for the empty or filler lines ("//", "...") sources put where a line has no translation. */
    fun isRealTranslation(text: String): Boolean = text.any { it.isLetterOrDigit() }

    /** True for credit lines such as "作词：…", "词/曲：…" or "Produced by: …". */
    fun isCredit(text: String): Boolean {
        val t = text.trim()
        val colon = t.indexOfFirst { it == ':' || it == '：' }
        if (colon <= 0 || colon > 20) return false
        val label = t.substring(0, colon).trim().lowercase()
        val parts = label.split('/', '&', '、', ',', '，', '·').map { it.trim() }.filter { it.isNotEmpty() }
        return parts.isNotEmpty() && parts.all { p -> p in creditNames || creditWords.any { p.contains(it) } }
    }
}
