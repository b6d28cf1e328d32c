package me.oblario.dango.lyrics

/**
 * 逐字歌词里的一个词：[startMs] 是歌曲内的绝对时间，[durationMs] 是它的时长。
 */
data class LyricWord(val startMs: Long, val durationMs: Long, val text: String)
