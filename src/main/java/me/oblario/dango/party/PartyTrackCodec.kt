/*
 * Maps a NeteaseTrack to a flat JSON object and back, so writer and reader share one field layout.
 * read treats its input as untrusted: a missing source defaults to netease, ids are checked
 * against each source's format, and text and duration are capped. Non-netease local ids are
 * rebuilt with MusicSources.stableId from the native id, so the trackId field only carries netease
 * ids.
 */
package me.oblario.dango.party

import com.google.gson.JsonObject
import me.oblario.dango.music.MusicSource
import me.oblario.dango.music.MusicSources
import me.oblario.dango.music.NeteaseTrack
import me.oblario.dango.music.number
import me.oblario.dango.music.text

/**
 * 房载荷中曲目字段的编解码，写与读集中在一处。
 *
 * `source` 为判别字段；`trackId` 仅对 netease 有意义，非 netease 置 0。
 */
object PartyTrackCodec {

    /** [NeteaseTrack] → 字段映出。 */
    fun write(track: NeteaseTrack): JsonObject = JsonObject().apply {
        // Non-netease tracks write 0 here. read falls back to trackId only when nativeId is empty,
        // so those tracks rely on nativeId.
        addProperty("trackId", if (track.source == MusicSource.NETEASE) track.id else 0L)
        addProperty("source", track.source.key)
        addProperty("nativeId", track.nativeId)
        addProperty("mediaId", track.mediaId)
        addProperty("albumId", track.albumId)
        addProperty("name", track.name)
        // read splits on the same " / " separator, so an artist name that itself contains " / "
        // comes back as two entries.
        addProperty("artists", track.artists.joinToString(" / "))
        addProperty("cover", track.coverUrl)
        addProperty("duration", track.durationMs)
    }

    /**
     * 字段 → [NeteaseTrack]。未知来源、非法 id（netease 非正数、QQ mid 或酷狗 hash 格式不符）即为 null；
     * 文本字段截断、时长限制在 0..24h。
     */
    fun read(data: JsonObject): NeteaseTrack? {
        val src = data.text("source").ifEmpty { "netease" }
        val source = MusicSource.values().firstOrNull { it.key == src } ?: return null
        val rawNative = data.text("nativeId").ifEmpty { data.text("trackId") }
        // Uppercasing first lets a lowercase Kugou hash pass the uppercase-only hash pattern.
        val nativeId = if (source == MusicSource.KUGOU) rawNative.uppercase() else rawNative
        val localId = when (source) {
            // Example: "12345" gives 12345, while "0", "-5" or "abc" make the whole read return
            // null.
            MusicSource.NETEASE -> nativeId.toLongOrNull()?.takeIf { it > 0 } ?: return null
            MusicSource.QQ -> nativeId.takeIf { it.matches(QQ_MID_REGEX) }
                ?.let { MusicSources.stableId(source, it) } ?: return null
            MusicSource.KUGOU -> nativeId.takeIf { it.matches(KUGOU_HASH_REGEX) }
                ?.let { MusicSources.stableId(source, it) } ?: return null
        }
        // mediaId defaults to nativeId. For Kugou it must then equal nativeId ignoring case, and
        // for QQ it must match the mid pattern.
        val mediaId = data.text("mediaId").ifEmpty { nativeId }
        val albumId = data.text("albumId")
        if (source == MusicSource.QQ &&
            (!mediaId.matches(QQ_MID_REGEX) || (albumId.isNotEmpty() && !albumId.matches(QQ_MID_REGEX)))
        ) return null
        if (source == MusicSource.KUGOU) {
            // The album pattern accepts an empty string, so a missing albumId passes for Kugou,
            // but any non-digit character rejects the track.
            if (!mediaId.equals(nativeId, ignoreCase = true) || !albumId.matches(KUGOU_ALBUM_ID_REGEX)) return null
        }
        return NeteaseTrack(
            id = localId,
            name = data.text("name").take(1024),
            artists = data.text("artists").take(2048)
                .split(" / ").filter { it.isNotEmpty() },
            durationMs = data.number("duration").coerceIn(0L, 86_400_000L),
            coverUrl = data.text("cover").take(4096),
            source = source,
            nativeId = nativeId,
            mediaId = mediaId,
            albumId = albumId,
        )
    }

    private val QQ_MID_REGEX = Regex("[A-Za-z0-9]{1,64}")
    private val KUGOU_HASH_REGEX = Regex("[A-F0-9]{32}")
    private val KUGOU_ALBUM_ID_REGEX = Regex("[0-9]{0,20}")
}
