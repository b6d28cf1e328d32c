package me.oblario.dango.lyrics

/**
 * 一行歌词：起始时间 [timeMs]、文本；[words] 为逐字时间（没有则 null），[translation] 为翻译（没有则 null）。
 */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    val words: List<LyricWord>? = null,
    val translation: String? = null,
)
