package me.oblario.dango.music

import com.google.gson.JsonObject

/**
 * A netease song ready to play. [parse] maps one song JSON object onto it.
 */
class NeteaseTrack @JvmOverloads constructor(
    val id: Long,
    val name: String,
    val artists: List<String>,
    val durationMs: Long,
    @Volatile var coverUrl: String,
    val source: MusicSource = MusicSource.NETEASE,
    val nativeId: String = id.toString(),
    val mediaId: String = nativeId,
    val albumId: String = "",
) {
    /** Source-qualified id, e.g. `<source key>:<native id>`. */
    val key: String
        get() = "${source.key}:$nativeId"

    companion object {
        /**
         * Parse one song object into a track.
         * Returns null only if the object carries no usable id; every other
         * field has a sane default. Both `ar`/`artists` and `al`/`album`
         * are accepted.
         */
        fun parse(s: JsonObject): NeteaseTrack? {
            // The id may be a JSON number or a numeric string, e.g. "123" gives 123; non-numeric
            // text gives null.
            val id: Long = when (val elm = s.get("id")) {
                null -> return null
                else -> if (elm.isJsonNull) return null
                        else elm.asString.toLongOrNull() ?: return null
            }
            val name = s.str("name")
            // When both keys are present, `artists` wins over `ar`; the same holds for duration
            // and album below.
            val artistsElm = s.get("artists") ?: s.get("ar")
            val artists: List<String> = when {
                // Entries that are not objects or have an empty name are dropped.
                artistsElm?.isJsonArray == true -> artistsElm.asJsonArray.mapNotNull { a ->
                    if (a.isJsonObject) a.asJsonObject.str("name").takeIf { it.isNotEmpty() } else null
                }
                else -> emptyList()
            }
            val durElm = s.get("duration") ?: s.get("dt")
            val dur = when {
                durElm == null || durElm.isJsonNull -> 0L
                else -> try {
                    // Non-numeric text here reads as 0 instead of failing the whole track.
                    durElm.asLong
                } catch (_: Exception) {
                    0L
                }
            }
            val al = s.get("album") ?: s.get("al")
            val cover = when {
                // `picUrl` is preferred over `cover`; empty if neither is set.
                al?.isJsonObject == true ->
                    al.asJsonObject.str("picUrl").ifEmpty { al.asJsonObject.str("cover") }
                else -> ""
            }
            return NeteaseTrack(id, name, artists, dur, cover)
        }

        private fun JsonObject.str(name: String): String {
            val e = get(name) ?: return ""
            // Objects and arrays read as empty rather than throwing.
            return if (e.isJsonNull || !e.isJsonPrimitive) "" else e.asString
        }
    }
}
