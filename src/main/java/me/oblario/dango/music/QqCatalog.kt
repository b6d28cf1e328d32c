/*
 * QqCatalog lists QQ Music playlists (the recommendation feed, charts, and the logged-in account's
 * own and favorited lists) and loads their songs through the injected call function. Each listing
 * maps a remote list to a stable local id and records in refs how to fetch it, so tracks(id) works
 * only for ids a listing has already returned. Paged loops are capped and throw
 * SourceAccessException past the cap. The warning property reports when favorites fail but owned
 * lists still load.
 */
package me.oblario.dango.music

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

// --- QQ Music catalog JSON helpers ---------------------------------------

fun JsonObject.obj(key: String): JsonObject? = this[key]?.takeIf { it.isJsonObject }?.asJsonObject

/**
 * Returns an empty array when the key is missing or holds a non-array, so callers iterate without
 * null checks.
 */
fun JsonObject.array(key: String): JsonArray = this[key]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

class QqCatalog(
    private val call: (service: String, method: String, parameters: JsonObject, account: NativeAccount?) -> JsonObject,
    private val profileId: (NativeAccount) -> String
) {
    // How tracks() fetches one list: for a chart, id is its topId; otherwise id is the disstid,
    // dir is 201 only for a liked list without its own id, and a non-empty owner requires that
    // account to be logged in.
    private class Ref(
        val id: Long,
        val chart: Boolean,
        val dir: Int = 0,
        val owner: String = ""
    )

    // Filled only by the listing methods and never cleared, so an id stays resolvable once it has
    // been listed.
    private val refs = ConcurrentHashMap<Long, Ref>()

    // Cleared at the start of playlists() and set only when favorites could not be read.
    @Volatile
    var warning = ""
        private set

    fun recommend(): List<NeteasePlaylist> {
        val response = call("music.playlist.PlaylistSquare", "GetRecommendFeed", params("From" to 0, "Size" to 30), NativeAccounts.get(MusicSource.QQ))
        return response.array("List").mapNotNull { item ->
            item.asJsonObject.obj("Playlist")?.obj("basic")?.let { playlist(it, false) }
        }
    }

    fun charts(): List<NeteasePlaylist> = call("music.musicToplist.Toplist", "GetAll", JsonObject(), null)
        .array("group")
        .flatMap { group -> group.asJsonObject.array("toplist") }
        .mapNotNull { value ->
            val item = value.asJsonObject
            val remoteId = item.number("topId")
            if (remoteId <= 0) return@mapNotNull null
            val id = MusicSources.stableId(MusicSource.QQ, "chart:$remoteId")
            // The chart's stable id comes from "chart:<topId>", so relisting a chart overwrites
            // the same entry.
            refs[id] = Ref(remoteId, true)
            NeteasePlaylist(
                id,
                cleanSourceText(item.text("title")),
                item.number("totalNum").toInt(),
                item.text("frontPicUrl").ifEmpty { item.text("headPicUrl") },
                false
            )
        }
        .distinctBy { it.id }

    fun playlists(): List<NeteasePlaylist> {
        warning = ""
        // Without a QQ login there are no personal lists, and no warning is set.
        val account = NativeAccounts.get(MusicSource.QQ) ?: return emptyList()
        val owned = call("music.musicasset.PlaylistBaseRead", "GetPlaylistByUin", params("uin" to account.userId), account)
            .array("v_playlist")
            .mapNotNull { playlist(it.asJsonObject, true, account.userId) }
            .toMutableList()
        val likedId = MusicSources.stableId(MusicSource.QQ, "liked:${account.userId}")
        // If the owned listing held no directory-201 list, a placeholder with zero songs is added,
        // and tracks() fetches it by directory 201.
        if (owned.none { it.id == likedId }) {
            refs[likedId] = Ref(0, false, 201, account.userId)
            owned.add(0, NeteasePlaylist(likedId, "我喜欢", 0, "", true))
        }
        val subscribed = mutableListOf<NeteasePlaylist>()
        // The sort is stable, so the liked list moves first and the other owned lists keep their
        // order.
        val orderedOwned = owned.sortedBy { if (it.id == likedId) 0 else 1 }
        val encrypted = try {
            profileId(account)
        } catch (_: Exception) {
            warning = "Your playlists loaded, but QQ Music favorites could not be read. Please retry or log in again."
            return orderedOwned
        }
        // Favorites are paged 100 at a time; for example, 250 favorites take three calls (100,
        // 100, 50), stopping when hasmore is 0. The merged result drops repeated ids and keeps the
        // owned copy.
        var offset = 0
        repeat(100) {
            val response = try {
                call("music.musicasset.PlaylistFavRead", "CgiGetPlaylistFavInfo", params("uin" to encrypted, "offset" to offset, "size" to 100), account)
            } catch (_: Exception) {
                warning = "Your playlists loaded, but QQ Music favorites could not be read. Please retry or log in again."
                return (orderedOwned + subscribed).distinctBy { it.id }
            }
            val list = response.array("v_list")
            subscribed += list.mapNotNull { playlist(it.asJsonObject, false) }
            offset += list.size()
            if (list.size() == 0 || response.number("hasmore") == 0L) return (orderedOwned + subscribed).distinctBy { it.id }
        }
        // Reached only after 100 full pages of favorites.
        throw SourceAccessException("QQ Music returned too many playlists. Please retry.")
    }

    private fun playlist(value: JsonObject, owned: Boolean, owner: String = ""): NeteasePlaylist? {
        // Prefers tid when it is positive, else falls back to id.
        val remoteId = value.number("tid").takeIf { it > 0 } ?: value.number("id")
        val dir = if (value.has("dirId")) value.number("dirId").toInt() else value.number("dirid").toInt()
        // Directory 201 of an owned account is its liked-songs list, which may have no id of its own.
        if (remoteId <= 0 && !(owned && dir == 201)) return null
        val liked = owned && dir == 201
        val id = MusicSources.stableId(MusicSource.QQ, if (liked) "liked:$owner" else "playlist:$remoteId")
        // The remote id is clamped to 0, and the owner is kept only for owned lists. For example,
        // owned dirId 201 with tid 0 gives Ref(0, false, 201, owner).
        refs[id] = Ref(remoteId.coerceAtLeast(0), false, if (liked && remoteId <= 0) 201 else 0, if (owned) owner else "")
        val cover = value.obj("cover")
        val title = cleanSourceText(value.text("title").ifEmpty { value.text("dirName").ifEmpty { value.text("name").ifEmpty { if (liked) "我喜欢" else "QQ Music" } } })
        val count = value.number("song_cnt").takeIf { it > 0 }?.toInt() ?: if (value.has("songNum")) value.number("songNum").toInt() else value.number("songnum").toInt()
        val picture = value.text("picurl").ifEmpty { value.text("picUrl").ifEmpty { value.text("logo").ifEmpty { cover?.text("default_url").orEmpty().ifEmpty { cover?.text("medium_url").orEmpty().ifEmpty { value.text("bigpicUrl") } } } } }
        return NeteasePlaylist(id, title, count, picture, owned)
    }

    fun tracks(id: Long): List<NeteaseTrack> {
        // An id that no listing method has registered cannot be mapped back to a remote list.
        val ref = refs[id] ?: throw SourceAccessException("Please reopen the playlist and try again.")
        val account = NativeAccounts.get(MusicSource.QQ)
        if (ref.owner.isNotEmpty() && account?.userId != ref.owner) {
            throw SourceAccessException("Log in to QQ Music to read your playlists.")
        }
        // Keyed by track key, so songs repeated across pages are kept once, in first-seen order.
        val result = linkedMapOf<String, NeteaseTrack>()
        var offset = 0
        repeat(200) {
            val response = if (ref.chart) {
                call("music.musicToplist.Toplist", "GetDetail", params("topId" to ref.id, "offset" to offset, "num" to 100), account)
            } else {
                call("music.srfDissInfo.DissInfo", "CgiGetDiss", params("disstid" to ref.id, "dirid" to ref.dir, "song_begin" to offset, "song_num" to 100, "userinfo" to true, "tag" to true, "orderlist" to true).apply {
                    // Only the directory-201 liked list needs the account's profile id as its
                    // host.
                    if (ref.dir == 201 && account != null) addProperty("enc_host_uin", profileId(account))
                }, account)
            }
            val list = response.array(if (ref.chart) "songInfoList" else "songlist")
            var added = 0
            list.forEach { value -> QqMusicSource.parseTrack(value.asJsonObject)?.let { if (result.put(it.key, it) == null) added++ } }
            offset += list.size()
            val total = if (ref.chart) response.obj("data")?.number("totalNum") ?: 0L else response.number("total_song_num")
            TrackLoadProgress.report(result.size, total.toInt())
            // Stops on an empty page, on reaching the total, or on a list's hasmore of 0. A chart
            // also stops on a short page; for example, 230 songs arrive as 100, 100, 30.
            if (
                list.size() == 0 ||
                (total > 0 && offset >= total) ||
                (!ref.chart && response.number("hasmore") == 0L) ||
                (ref.chart && list.size() < 100)
            ) return result.values.toList()
            // A page that added no new song would repeat forever, so loading stops with an error.
            if (added == 0) throw SourceAccessException("QQ Music repeated a playlist page. Please retry.")
            TrackLoadProgress.partial(result.values.toList())
        }
        // Reached only after 200 pages, at most 20,000 songs.
        throw SourceAccessException("QQ Music returned too many songs. Please retry.")
    }

    // Numbers and booleans stay JSON primitives; every other value is sent as its toString text.
    private fun params(vararg values: Pair<String, Any>) = JsonObject().apply {
        values.forEach { (key, value) ->
            when (value) {
                is Number -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }
}
