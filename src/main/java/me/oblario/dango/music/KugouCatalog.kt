/*
 * Lists Kugou playlists from three places: the logged-in user's library, the public charts and a
 * new-releases section scraped from the homepage. Each listing method gives every playlist a
 * stable id and records a Ref for it in refs. tracks(id) needs that Ref, so a listing method on
 * this same instance must have produced the id first. Home tracks are cached in recommendations
 * when the homepage is scraped. The other kinds are read 50 rows per page through the injected
 * call function. Page caps and checks for repeated pages end in SourceAccessException rather than
 * looping.
 */
package me.oblario.dango.music

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Both dependencies can be injected. The default homepage fetch reads at most 4 MiB and throws
 * when the bytes come back null.
 */
class KugouCatalog(
    private val call: (String, Map<String, String>, JsonObject?, NativeAccount?) -> JsonObject =
        KugouGateway::request,
    private val homepage: () -> String = {
        val bytes = SourceHttp.bytes("https://www.kugou.com/", "https://www.kugou.com/", 4 * 1024 * 1024)
        bytes?.toString(Charsets.UTF_8)
            ?: throw SourceAccessException("Kugou recommendations are unavailable. Please retry.")
    }
) {
    // Filled by playlists, charts and recommend, and read by tracks. Entries are never removed
    // here, so ids stay valid for the life of this instance.
    private val refs = ConcurrentHashMap<Long, Ref>()
    // Uses the same id as the "home" Ref. Each recommend call overwrites the stored list.
    private val recommendations = ConcurrentHashMap<Long, List<NeteaseTrack>>()

    // kind is "personal", "rank" or "home". owner is the user id for personal lists and empty
    // otherwise. native is the Kugou list or rank id, or 0 for home.
    private class Ref(val kind: String, val native: Long, val owner: String = "")

    fun playlists(): List<NeteasePlaylist> {
        // With no Kugou account there is no library, so the result is empty rather than an error.
        val account = NativeAccounts.get(MusicSource.KUGOU) ?: return emptyList()
        val output = linkedMapOf<Long, NeteasePlaylist>()
        val liked = hashSetOf<Long>()
        for (page in 1..200) {
            val data = call("/cloudlist.service/v8/get_all_list", mapOf("plat" to "1"), JsonObject().apply {
                addProperty("userid", account.userId.toLong())
                addProperty("token", account.token)
                addProperty("total_ver", 0)
                addProperty("type", 2)
                addProperty("page", page)
                addProperty("pagesize", 50)
            }, account)
            val playlists = array(data, "info")
            val before = output.size
            playlists.mapNotNull { item ->
                val row = item.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
                if (number(row, "is_del") == 1L) return@mapNotNull null
                val native = number(row, "listid").takeIf { it > 0L } ?: return@mapNotNull null
                // The id is derived from the user id and the listid, so the same list keeps the
                // same id across calls. A row with is_def equal to 2 is tracked as the liked list.
                val id = MusicSources.stableId(MusicSource.KUGOU, "user:${account.userId}:$native").also {
                    refs[it] = Ref("personal", native, account.userId)
                    if (number(row, "is_def") == 2L) liked += it
                }
                NeteasePlaylist(
                    id,
                    cleanSourceText(text(row, "name")),
                    number(row, "count").toInt(),
                    image(text(row, "pic")),
                    number(row, "type") == 0L
                )
            }.forEach { playlist -> output[playlist.id] = playlist }
            // When the page reports counts, the target is own lists plus collected lists. For
            // example, list_count 3 and collect_count 2 means paging stops once 5 distinct
            // playlists are collected.
            val expected = number(data, "list_count") + number(data, "collect_count")
            // Paging stops on an empty page, on reaching the expected count, or on a page shorter
            // than 50 when no count was given.
            if (playlists.size() == 0 || expected > 0 && output.size >= expected || expected <= 0 && playlists.size() < 50) {
                // Liked list first, then own lists, then collected ones.
                return output.values.sortedWith(compareBy({ if (it.id in liked) 0 else if (it.owned) 1 else 2 }))
            }
            // A page that added no new id would repeat forever, so it fails instead.
            if (output.size == before) throw SourceAccessException("Kugou repeated a library page. Please retry.")
        }
        throw SourceAccessException("Kugou returned too many library pages. Please retry.")
    }

    fun charts(): List<NeteasePlaylist> {
        val data = call("/ocean/v6/rank/list", mapOf("plat" to "2", "withsong" to "1", "parentid" to "0"), null, null)
        // Charts need no account. Duplicate rank ids are collapsed, keeping the first one.
        return array(data, "info").mapNotNull { item ->
            val row = item.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@mapNotNull null
            val native = number(row, "rankid").takeIf { it > 0L } ?: return@mapNotNull null
            val id = MusicSources.stableId(MusicSource.KUGOU, "rank:$native")
            refs[id] = Ref("rank", native)
            NeteasePlaylist(
                id,
                cleanSourceText(text(row, "rankname")),
                number(row, "count").toInt(),
                image(text(row, "imgurl")),
                false
            )
        }.distinctBy(NeteasePlaylist::id)
    }

    fun recommend(): List<NeteasePlaylist> {
        val markup = homepage()
        // Takes the markup from the new-release comment marker up to the next HTML comment, or to
        // the end of the page.
        val section = Regex("""<!--\s*新歌首发新\s*-->([\s\S]*?)(?=<!--|$)""")
            .find(markup)?.groupValues?.get(1)
            ?: throw SourceAccessException("Kugou recommendations are unavailable. Please retry.")
        val output = linkedMapOf<String, NeteaseTrack>()
        Regex("""dataobj=['"]([^'"]*)['"]""").findAll(section).forEach { match ->
            val data = match.groupValues[1].entities()
            val rows = try {
                JsonParser().parse(data)?.takeIf { it.isJsonArray }?.asJsonArray
            } catch (_: Exception) {
                null
            } ?: return@forEach
            rows.mapNotNull {
                // Keys are track keys. A later duplicate replaces the stored track but keeps its
                // first position, because a LinkedHashMap does not reorder on put.
                it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(KugouMusicSource::parseTrack)
            }.forEach { output[it.key] = it }
        }
        if (output.isEmpty()) throw SourceAccessException("Kugou recommendations are unavailable. Please retry.")
        // The fixed seed means there is only ever one home playlist id.
        val id = MusicSources.stableId(MusicSource.KUGOU, "homepage:new-releases")
        refs[id] = Ref("home", 0L)
        recommendations[id] = output.values.toList()
        // The cover is the first _src attribute in the section, passed through image. It is empty
        // when none exists or when it is rejected.
        return listOf(NeteasePlaylist(id, "酷狗新歌首发", output.size, image(Regex("""_src=['"]([^'"]+)['"]""").find(section)?.groupValues?.get(1).orEmpty()), false))
    }

    fun tracks(id: Long): List<NeteaseTrack> {
        val ref = refs[id] ?: throw SourceAccessException("Please reopen the playlist and try again.")
        if (ref.kind == "home") return recommendations[id].orEmpty()
        val account = NativeAccounts.get(MusicSource.KUGOU)
        // Also throws when nobody is logged in, since a null userId never equals owner. This makes
        // account non-null for page().
        if (ref.kind == "personal" && account?.userId != ref.owner) throw SourceAccessException("Log in to Kugou to read your playlists.")
        val output = linkedMapOf<String, NeteaseTrack>()
        val first = page(ref, account, 1)
        // Rank pages report their size under "total", personal lists under "count".
        val total = number(first, if (ref.kind == "rank") "total" else "count")
        val firstTracks = tracks(first)
        if (ref.kind == "personal") {
            val pageSize = array(first, "info").size().coerceAtLeast(1)
            // The page size comes from the first page's row count, at least 1. For example, a
            // total of 120 with 50 first rows gives 3 pages.
            val pages = if (total > pageSize) ((total + pageSize - 1) / pageSize).toInt() else 1
            if (pages > 400) throw SourceAccessException("Kugou returned too many library pages. Please retry.")
            var received = array(first, "info").size().toLong()
            // Personal lists are read from the last page backwards.
            for (number in pages downTo 2) {
                val data = page(ref, account, number)
                received += array(data, "info").size().toLong()
                // With putIfAbsent, a key's first sighting wins. Reading pages 3, 2 and then 1,
                // each reversed, yields the whole list in reverse order.
                tracks(data).asReversed().forEach { output.putIfAbsent(it.key, it) }
                TrackLoadProgress.report(output.size, total.toInt())
                TrackLoadProgress.partial(output.values.toList())
            }
            firstTracks.asReversed().forEach { output.putIfAbsent(it.key, it) }
            // Fewer rows than announced: read the list again from the front.
            if (total > 0 && received < total) {
                val forward = linkedMapOf<String, NeteaseTrack>()
                firstTracks.forEach { forward.putIfAbsent(it.key, it) }
                var consumed = array(first, "info").size().toLong()
                for (scan in 2..400) {
                    val data = page(ref, account, scan)
                    val size = array(data, "info").size()
                    if (size == 0) break
                    var added = 0
                    tracks(data).forEach { if (forward.putIfAbsent(it.key, it) == null) added++ }
                    consumed += size
                    TrackLoadProgress.report(forward.size, total.toInt())
                    // The scan ends at an empty page or once consumed reaches total. A page that
                    // adds nothing fails as a repeat.
                    if (consumed >= total) break
                    if (added == 0) throw SourceAccessException("Kugou repeated a library page. Please retry.")
                }
                // Reversed so this result has the same last-first order as the backward pass.
                return forward.values.toList().asReversed().toList()
            }
            TrackLoadProgress.report(output.size, total.toInt())
            return output.values.toList()
        }
        // Only rank refs get here, since home and personal have already returned. The first page
        // is reused rather than fetched again.
        var current = firstTracks
        var received = array(first, "info").size().toLong()
        for (current_page in 1..400) {
            if (current_page > 1) {
                val data = page(ref, account, current_page)
                if (array(data, "info").size() == 0) return output.values.toList()
                current = tracks(data)
                received += array(data, "info").size().toLong()
            }
            var added = 0
            // put counts only new keys as added. A duplicate updates the stored track in place.
            current.forEach { if (output.put(it.key, it) == null) added++ }
            TrackLoadProgress.report(output.size, total.toInt())
            // Same stopping rule as playlists: announced total reached, or a short page when no
            // total was given.
            if (total > 0 && received >= total || total <= 0 && current.size < 50) return output.values.toList()
            if (added == 0) throw SourceAccessException("Kugou repeated a library page. Please retry.")
            TrackLoadProgress.partial(output.values.toList())
        }
        throw SourceAccessException("Kugou returned too many library pages. Please retry.")
    }

    private fun page(ref: Ref, account: NativeAccount?, page: Int) =
        if (ref.kind == "rank") {
            call("/ocean/v6/rank/song", mapOf("rankid" to ref.native.toString(), "page" to page.toString(), "pagesize" to "50"), null, null)
        } else {
            // Safe to assume non-null for personal refs, because tracks checked the owner first.
            val owner = account!!
            call("/cloudlist.service/v4/get_list_all_file", mapOf("plat" to "1"), JsonObject().apply {
                addProperty("userid", owner.userId.toLong())
                addProperty("token", owner.token)
                addProperty("listid", ref.native)
                addProperty("area_code", 1)
                addProperty("show_relate_goods", 0)
                addProperty("allplatform", 1)
                addProperty("show_cover", 1)
                addProperty("type", 0)
                addProperty("page", page)
                addProperty("pagesize", 50)
            }, owner)
        }

    private fun tracks(data: JsonObject) =
        array(data, "info").mapNotNull { item ->
            item.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let(KugouMusicSource::parseTrack)
        }

    companion object {
        internal fun image(raw: String): String {
            // Fills the {size} placeholder with 300. Protocol-relative and http URLs are rewritten
            // to https.
            val text = raw.replace("{size}", "300").trim()
            val urlText = when {
                text.startsWith("//") -> "https:$text"
                text.startsWith("http://") -> "https:${text.substring(5)}"
                else -> text
            }
            return try {
                val uri = URI(urlText)
                // Returns the URL only when it is https with a non-empty host and no user info.
                // Anything else, including text that cannot be parsed as a URI, becomes an empty
                // string.
                if (uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null) urlText else ""
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * `&amp;` is decoded last so that `&amp;quot;` becomes the literal text `&quot;` rather
         * than a quote, meaning each value is unescaped exactly once.
         */
        private fun String.entities() = replace("&#34;", "\"")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    }
}
