/*
 * Translates interface strings between English and Chinese, with the direction set by the shared
 * language value. On first lookup, a tab-separated resource is parsed into an English-to-Chinese
 * table, and its inverse serves English mode. Unknown strings come back unchanged, and message
 * adds prefix and regex handling for strings with variable parts.
 */
package me.oblario.dango.i18n

import java.util.Locale

object I18n {
    const val ENGLISH = 0
    const val CHINESE = 1

    @Volatile
    var language: Int = ENGLISH
        set(value) {
            // Clamps out-of-range values: 5 becomes CHINESE and -1 becomes ENGLISH.
            field = value.coerceIn(ENGLISH, CHINESE)
        }

    fun defaultLanguage(gameLanguage: String): Int {
        // "zh-CN" becomes "zh_CN" and then "zh", giving CHINESE, while "en_us" gives ENGLISH.
        val code = gameLanguage.replace('-', '_').substringBefore('_')
        return if (code.equals("zh", ignoreCase = true)) CHINESE else ENGLISH
    }

    private val chinese: Map<String, String> by lazy {
        // A missing resource throws on first lookup. Splitting with limit 2 keeps any further tabs
        // in the value, and a repeated key replaces the earlier one.
        I18n::class.java.getResourceAsStream("/assets/dangomusic/lang/zh_cn.tsv")!!
            .reader(Charsets.UTF_8)
            .useLines { lines ->
                lines.filter { it.isNotBlank() && !it.startsWith("#") }.associate { line ->
                    val parts = line.split('\t', limit = 2)
                    require(parts.size == 2) { "Invalid translation: $line" }
                    parts[0] to parts[1]
                }
            }
    }

    // Reverse table: maps the Chinese texts back to their English keys.
    private val english: Map<String, String> by lazy {
        // If two keys share a Chinese text, the later key wins.
        chinese.entries.associate { it.value to it.key }
    }

    private val messagePrefixes = listOf(
        "加载失败：",
        "播放失败：",
        "Load failed: ",
        "Playback failed: ",
    )

    /**
     * message passes only group 1 into the template, and the template itself goes through text
     * before formatting.
     */
    private val messagePatterns: List<Pair<Regex, String>> = listOf(
        Regex("正在加入 (.+) …") to "Joining %s…",
        Regex("房间 (.+) 不存在") to "Room %s does not exist",
        Regex("房间 (.+) 已经没人了") to "Room %s is empty",
        Regex("连不上 Firebase（(.*)）") to "Unable to connect to Firebase: %s",
        Regex("创建房间失败（(.*)）") to "Failed to create room: %s",
        Regex("加入失败（(.*)）") to "Failed to join room: %s",
        Regex("设置失败（(.*)）") to "Failed to change the setting: %s",
        Regex("操作没发出去（(.*)）") to "Couldn't send your action to the host: %s",
        Regex("""Kugou rejected the login \(error (-?\d+)\)\. Refresh the QR code and try again\.""") to
            "Kugou rejected the login (error %s). Refresh the QR code and try again.",
    )

    fun text(source: String): String {
        return when (language) {
            CHINESE -> chinese[source] ?: source
            else -> english[source] ?: source
        }
    }

    fun format(source: String, vararg args: Any): String {
        return String.format(Locale.ROOT, text(source), *args)
    }

    // Translates an exact key first, then a known prefix, then a known pattern with one captured argument.
    fun message(source: String): String {
        val exact = text(source)
        if (exact != source) return exact
        // Only the prefix is translated, so in English mode "加载失败：timeout" becomes text("加载失败：")
        // followed by "timeout".
        messagePrefixes.firstOrNull { source.startsWith(it) }?.let { prefix ->
            return text(prefix) + source.substring(prefix.length)
        }
        messagePatterns.firstNotNullOfOrNull { (pattern, template) ->
            pattern.matchEntire(source)?.let { match -> format(template, match.groupValues[1]) }
        }?.let { return it }
        return source
    }
}
