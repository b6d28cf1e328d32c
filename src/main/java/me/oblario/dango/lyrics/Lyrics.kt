/*
 * Holds a song's lines with placeholder lines removed, serves either the split or the raw list
 * depending on LyricSplit.enabled, and binary-searches that list for the line at a playback
 * position.
 */
package me.oblario.dango.lyrics

/**
 * 一首歌的同步歌词：按时间排好的 [LyricLine] 列表 + 二分查当前行。
 * [sourceName] 是这份歌词的来源名。
 */
class Lyrics(rawLines: List<LyricLine>, val sourceName: String) {
    // 去掉"纯音乐"一类的占位行。
    private val raw = rawLines.filterNot { isPlaceholder(it.text) }

    // 多句一行的歌词拆成逐句（见 [LyricSplit]），每首只拆一次；
    // 开关关闭时返回原始行。
    private val split: List<LyricLine> by lazy { LyricSplit.split(raw) }
    /**
     * The flag is read on every access, so toggling it switches lists without rebuilding anything.
     */
    val lines: List<LyricLine> get() = if (LyricSplit.enabled) split else raw

    /** 当前位置对应的行下标；位置早于首行时返回 -1。 */
    fun indexAt(pos: Long): Int {
        var lo = 0
        var hi = lines.size - 1
        var ans = -1
        // Finds the last line with timeMs <= pos in ascending order. With times [0, 1000, 2000]
        // and pos 1500 the answer is 1; an empty list gives -1.
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            if (lines[mid].timeMs <= pos) {
                ans = mid
                lo = mid + 1
            } else hi = mid - 1
        }
        return ans
    }

    companion object {
        /**
         * 判断一行是不是纯音乐占位文本（如 "纯音乐，请欣赏"、"此歌曲为没有填词的纯音乐，请您欣赏"）。
         * 只比较字母和数字（小写）；没有字母数字的行（如 "————"）不算占位。
         */
        fun isPlaceholder(text: String): Boolean {
            // Punctuation is dropped, so "纯音乐，请欣赏" becomes "纯音乐请欣赏".
            val t = text.filter { it.isLetterOrDigit() }.lowercase()
            if (t.isEmpty()) return false
            return t == "纯音乐" || t.startsWith("纯音乐请欣赏") ||
                t.contains("没有填词的纯音乐") || t == "instrumental" || t == "纯音乐请您欣赏"
        }
    }
}
