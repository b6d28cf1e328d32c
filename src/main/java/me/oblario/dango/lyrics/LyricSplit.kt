/*
 * Splits untranslated lyric lines into one line per sentence. cuts() finds the break positions in
 * a line's text. segments() turns those positions into Seg pieces with start times: it takes them
 * from the words when the line has them, and otherwise spreads the time by character count.
 * split() merges short or crowded pieces back together, emits new LyricLines, then sorts the whole
 * result by time. The enabled flag is read by Lyrics on every access to its lines.
 */
package me.oblario.dango.lyrics

/**
 * 把"一行里塞了好几句"的歌词逐句打散：按行内的分隔空格（空格 / 全角空格）切成多段，
 * 每段成为独立一行（各带各的词 [LyricWord] 与起始时间）。
 *
 * 不是每个空格都切，切点要同时满足：
 *  - 空格串前后都有实际字符；
 *  - 空格串里含全角空格，或前后两侧的字符都是 CJK（两侧是西文的普通空格视为词间距，不动）。
 * 已带翻译的行原样保留。过短（少于 [MIN_CHARS] 个非空白字符）或与前段间隔不足 [MIN_MS] 的段
 * 并回前一段；最后一段离下一行起点不足 [MIN_MS] 时也并回前一段。合并后只剩一段时保留原行。
 */
object LyricSplit {
    /** 分句开关；关闭时 [Lyrics.lines] 返回原始行。 */
    @Volatile var enabled = true

    /** 一个"子句"段。words 为 null 表示该段来自无词行，只拆 [text] / [startMs]。 */
    private class Seg(var text: String, var startMs: Long, var words: MutableList<LyricWord>?) {
        /**
         * Counts non-whitespace characters only, so a merged text's joining spaces never add to
         * the count.
         */
        val chars get() = text.count { !it.isWhitespace() }
    }

    private const val MIN_CHARS = 2  // 少于 2 个字的段并给邻段
    private const val MIN_MS = 500L  // 段间隔下限

    // 0x2E80（CJK 部首补充）及以上统一按 CJK 处理；0x3000（全角空格）不算 CJK。
    private fun isCjk(c: Char) = c >= '\u2E80' && c != '\u3000'

    /**
     * 文本里的可切位置清单（字符索引，[0] 是行首）：每个符合条件的空格串之后第一个字符的位置。
     * 空格串含全角空格，或前后两侧都是 CJK 时才算切点；行首 / 行尾的空格串不算。
     */
    private fun cuts(text: String): MutableList<Int> {
        val starts = mutableListOf(0)
        var i = 0
        while (i < text.length) {
            if (text[i] != ' ' && text[i] != '\u3000') { i++; continue }
            val end = i
            var fw = false
            while (i < text.length && (text[i] == ' ' || text[i] == '\u3000')) {
                if (text[i] == '\u3000') fw = true
                i++
            }
            // Trimming skips any whitespace, not just spaces. For "我爱你 你爱我" both neighbours are
            // CJK, so 4 is added and starts becomes [0, 4]. In "hello world" nothing is added.
            val prev = text.substring(0, end).trimEnd().lastOrNull()  // 空格串前的真实字符
            val next = text.getOrNull(i)                              // 空格串后的真实字符
            if (prev != null && next != null && (fw || (isCjk(prev) && isCjk(next)))) {
                // 切点落在下一段起头
                starts.add(i)
            }
        }
        return starts
    }

    fun split(lines: List<LyricLine>): List<LyricLine> {
        val out = ArrayList<LyricLine>(lines.size)
        lines.forEachIndexed { li, line ->
            if (line.translation != null) { out += line; return@forEachIndexed }  // 已带翻译，不动
            // The next raw line's start bounds the timing of word-less pieces and drives the
            // last-segment merge below.
            val nextMs = lines.getOrNull(li + 1)?.timeMs
            val segs = segments(line, nextMs)
            if (segs.size <= 1) { out += line; return@forEachIndexed }
            // 合并过小段：字数太少或离前段太近的段并给前段
            val merged = ArrayList<Seg>(segs.size)
            for (sg in segs) {
                val prev = merged.lastOrNull()
                // prev.chars grows as pieces merge into it. With starts of 1000 and 1300, the gap
                // is 300 < 500, so the pieces merge.
                if (prev != null && (sg.chars < MIN_CHARS || prev.chars < MIN_CHARS
                        || sg.startMs - prev.startMs < MIN_MS)) {
                    prev.text = "${prev.text} ${sg.text}"
                    // Words move only when both pieces carry lists; for word lines both always do.
                    sg.words?.let { prev.words?.addAll(it) }
                } else merged += sg
            }
            // 最后一段离下一行太近时并给前段
            if (merged.size > 1 && nextMs != null && nextMs - merged.last().startMs < MIN_MS) {
                val last = merged.removeAt(merged.size - 1)
                val prev = merged.last()
                prev.text = "${prev.text} ${last.text}"
                last.words?.let { prev.words?.addAll(it) }
            }
            // If everything merged into one piece, the original line is kept with its original
            // spacing.
            if (merged.size <= 1) { out += line; return@forEachIndexed }
            merged.forEach { sg -> out += LyricLine(sg.startMs, sg.text, sg.words) }
        }
        out.sortBy { it.timeMs }  // 按时间重排
        return out
    }

    /**
     * 行的可拆段落；切不出两段以上时返回空（原样保留）。
     *
     * 有词的行：每个词按它第一个非空白字符的位置落段，段起点取段内最早的词起点，
     * 段文本由段内的词拼回。无词的行：按各段非空白字符数把时间均摊，总时长取到下一行起点
     * （没有下一行时按每字 300ms 估算）的 85%。
     */
    private fun segments(line: LyricLine, nextMs: Long?): List<Seg> {
        line.words?.let { words ->
            val starts = cuts(words.joinToString("") { it.text })
            if (starts.size <= 1) return emptyList()
            // Long.MAX_VALUE is a placeholder that is replaced by the earliest non-blank word
            // start.
            val segs = MutableList(starts.size) { Seg("", Long.MAX_VALUE, mutableListOf()) }
            var pos = 0
            for (w in words) {
                val off = w.text.indexOfFirst { !it.isWhitespace() }
                // With starts [0, 4], a word " 你" at pos 3 with off 1 is looked up at 4, which
                // gives segment 1. Whitespace-only words go by their own position.
                val k = starts.indexOfLast { it <= pos + (if (off < 0) 0 else off) }.coerceAtLeast(0)
                val sg = segs[k]
                sg.words!! += w
                if (off >= 0 && w.startMs < sg.startMs) sg.startMs = w.startMs
                pos += w.text.length
            }
            // 只保留含非空白词的段，段文本由词拼回
            val ok = segs.filter { it.words!!.any { it.text.isNotBlank() } }
            ok.forEach { it.text = it.words!!.joinToString("") { it.text }.trim() }
            return if (ok.size <= 1) emptyList() else ok
        }
        // 无词行：按字数均摊时间
        val text = line.text
        val starts = cuts(text)
        if (starts.size <= 1) return emptyList()
        val parts = starts.mapIndexed { i, st ->
            text.substring(st, starts.getOrNull(i + 1) ?: text.length).trim()
        }
        val w = parts.map { it.count { ch -> !ch.isWhitespace() } }
        // The floor of 1 avoids division by zero when every part is blank.
        val total = w.sum().coerceAtLeast(1)
        // With timeMs 1000 and nextMs 3000, dur is 1700. With no next line and 6 characters, dur
        // is 1800 × 0.85 = 1530.
        val dur = ((nextMs ?: (line.timeMs + total * 300L)) - line.timeMs).coerceAtLeast(0L) * 0.85 // 0.85 留拖尾空隙
        var before = 0
        // before is the character count of earlier parts. With weights [3, 3] and dur 1700, the
        // starts are 1000 and 1850.
        return parts.mapIndexed { i, part -> Seg(part, line.timeMs + (dur * before / total).toLong(), null).also { before += w[i] } }
    }
}
