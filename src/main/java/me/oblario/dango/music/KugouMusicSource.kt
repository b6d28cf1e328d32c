/*
 * Adapts Kugou's web endpoints to the shared MusicSourceApi by turning their JSON into
 * NeteaseTrack records. A KugouCatalog instance serves the catalog listings, while search and
 * parseTrack build tracks keyed by each song's 32-hex file hash, which then serves as nativeId for
 * the playback and lyrics requests. songUrl tries an account-based URL when NativeAccounts holds a
 * login and otherwise falls back to the mobile guest endpoint. Lyrics come from a KRC download
 * first and then from a Base64 LRC download.
 */
package me.oblario.dango.music

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Base64
import me.oblario.dango.DangoLogger
import me.oblario.dango.lyrics.Lyrics
import me.oblario.dango.lyrics.LyricsProvider

object KugouMusicSource : MusicSourceApi {
    override val source = MusicSource.KUGOU
    /**
     * One catalog instance backs playlists, recommend, charts and playlistTracks.
     */
    private val catalog = KugouCatalog()

    override fun playlists(): List<NeteasePlaylist> = catalog.playlists()

    override fun recommend(): List<NeteasePlaylist> = catalog.recommend()

    override fun charts(): List<NeteasePlaylist> = catalog.charts()

    override fun playlistTracks(id: Long): List<NeteaseTrack> = catalog.tracks(id)

    override fun search(query: String): List<NeteaseTrack> {
        val root = SourceHttp
            .json(
                "https://msearchretry.kugou.com/api/v3/search/song?format=json&page=1&pagesize=40&showtype=1&keyword=${SourceHttp.enc(query)}",
                referer = "https://m.kugou.com/",
            )
        // check throws IllegalStateException on any status other than 1, so a rejected search
        // raises an error instead of returning an empty list.
        check(number(root, "status") == 1L) { "Kugou search rejected" }
        return parseSearch(root)
    }

    /**
     * A missing data object or info array yields an empty list; non-object entries and songs that
     * parseTrack rejects are dropped, and among tracks sharing a key the first one is kept.
     */
    internal fun parseSearch(root: JsonObject): List<NeteaseTrack> = root
        .getAsJsonObject("data")
        ?.getAsJsonArray("info")
        ?.mapNotNull { value ->
            value.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?.let(::parseTrack)
        }
        ?.distinctBy { it.key }
        .orEmpty()

    fun parseTrack(song: JsonObject): NeteaseTrack? {
        val hash = text(song, "hash")
            .ifEmpty { text(song, "Hash") }
            .ifEmpty { text(song, "filehash") }
            .uppercase()
        // The hash is uppercased first, so lowercase input passes; anything that is not exactly 32
        // hex characters rejects the whole song.
        if (!Regex("[A-F0-9]{32}").matches(hash)) return null
        val fileName = text(song, "filename")
            .ifEmpty { text(song, "FileName") }
            .ifEmpty { text(song, "name") }
        val titleText = text(song, "songname")
            .ifEmpty { fileName.substringAfter(" - ", fileName) }
        // Artists come from singerinfo names, then from authors' author_name, and finally from
        // singername or the file-name prefix split on the ideographic comma, so "A、B" gives [A,
        // B].
        val authors = array(song, "singerinfo")
            .mapNotNull {
                it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { item ->
                    text(item, "name").takeIf(String::isNotBlank)
                }
            }
            .ifEmpty {
                array(song, "authors").mapNotNull {
                    it.takeIf(JsonElement::isJsonObject)?.asJsonObject
                        ?.let { item -> text(item, "author_name").takeIf(String::isNotBlank) }
                }
            }
            .ifEmpty {
                text(song, "singername").ifEmpty {
                    if (fileName.contains(" - ")) fileName.substringBefore(" - ") else ""
                }.split("\u3001").filter(String::isNotBlank)
            }
        // Positive timelen or timeLen values are used unchanged; otherwise duration is read as
        // seconds, so 215 becomes 215000.
        val durationMs = number(song, "timelen").takeIf { it > 0 }
            ?: number(song, "timeLen").takeIf { it > 0 }
            ?: number(song, "duration") * 1_000
        val coverUrl = text(song, "imgurl")
            .ifEmpty { text(song, "album_sizable_cover") }
            .ifEmpty { obj(song, "trans_param")?.let { text(it, "union_cover") }.orEmpty() }
        return NeteaseTrack(
            id = MusicSources.stableId(source, hash),
            name = cleanSourceText(titleText),
            artists = authors.map(::cleanSourceText),
            durationMs = durationMs,
            coverUrl = KugouCatalog.image(coverUrl),
            source = source,
            nativeId = hash,
            albumId = text(song, "album_id").ifEmpty { text(song, "albumId") },
        )
    }

    override fun songUrl(track: NeteaseTrack): NeteaseApi.SongUrl? {
        // Throws IllegalArgumentException for a track from another source or with a nativeId that
        // is not 32 hex characters, because nativeId goes straight into request URLs.
        require(track.source == source && track.nativeId.matches(Regex("[A-Fa-f0-9]{32}")))
        val account = NativeAccounts.get(source) ?: return guestUrl(track)
        // The fallback is logged only when the guest lookup actually returns a URL.
        return accountUrl(track, account) ?: guestUrl(track)?.also {
            DangoLogger.info("Kugou: logged-in URL unavailable, using the mobile fallback")
        }
    }

    private fun accountUrl(track: NeteaseTrack, account: NativeAccount): NeteaseApi.SongUrl? {
        // Concept accounts are handled entirely by KugouLite and never reach the web song-info
        // request.
        if (account.concept) return KugouLite.songUrl(track, account)
        val response = KugouWeb.songInfo(track, account)
        val data = response["data"]
            ?.takeIf(JsonElement::isJsonObject)
            ?.asJsonObject
            ?: return null
        val cover = text(data, "sizable_cover").ifEmpty { text(data, "img") }
            .replace("{size}", "300")
        // Unlike guestUrl, this replaces any existing cover, with {size} filled in as 300.
        if (cover.isNotEmpty()) track.coverUrl = cover
        val url = text(data, "play_url")
        return if (number(response, "status") == 1L && url.isNotEmpty()) {
            val length = number(data, "timelength")
            NeteaseApi.SongUrl(
                url,
                trial = length in 1..<(track.durationMs - 5_000),
            )
        } else {
            null
        }
    }

    private fun guestUrl(track: NeteaseTrack): NeteaseApi.SongUrl? {
        val root = SourceHttp.json(
            "https://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=${track.nativeId}&album_id=${SourceHttp.enc(track.albumId)}",
            referer = "https://m.kugou.com/",
        )
        // The cover is filled in before the status check, so a failed lookup can still set it.
        if (track.coverUrl.isEmpty()) {
            track.coverUrl = text(root, "album_img")
                .ifEmpty { text(root, "imgUrl") }
                .replace("{size}", "300")
        }
        if (number(root, "status") != 1L) return null
        val url = text(root, "url").takeIf { it.isNotEmpty() } ?: return null
        val extension = text(root, "extName")
            .takeIf(String::isNotEmpty)
        // A missing extension is accepted, but any named format other than mp3 rejects the URL.
        if (extension != null && !extension.equals("mp3", ignoreCase = true)) return null
        // timeLength is compared in seconds, so with durationMs 240000 the bound is 235 and a
        // timeLength of 60 marks a trial.
        val trial = number(root, "timeLength") in 1..<((track.durationMs / 1_000) - 5)
        return NeteaseApi.SongUrl(url, trial = trial)
    }

    override fun lyrics(track: NeteaseTrack): Lyrics? {
        val search = SourceHttp.json(
            "https://lyrics.kugou.com/search?ver=1&man=yes&client=pc&hash=${SourceHttp.enc(track.nativeId)}&duration=${track.durationMs}",
            referer = "https://m.kugou.com/",
        )
        // Only the first candidate is used, and no candidates means no lyrics.
        val candidate = search.getAsJsonArray("candidates")
            ?.firstOrNull()
            ?.asJsonObject
            ?: return null
        // A failed KRC download falls through to the plain LRC variant.
        try {
            val download = SourceHttp.json(
                "https://lyrics.kugou.com/download?ver=1&client=pc&fmt=krc&charset=utf8&id=${SourceHttp.enc(text(candidate, "id"))}&accesskey=${SourceHttp.enc(text(candidate, "accesskey"))}",
                referer = "https://m.kugou.com/",
            )
            val krcLines = KugouLyrics.decode(text(download, "content"))
            // An empty KRC decode also falls through to the LRC request.
            if (krcLines.isNotEmpty()) return Lyrics(krcLines, source.label)
        } catch (e: Exception) {
        }
        val fallback = SourceHttp.json(
            "https://lyrics.kugou.com/download?ver=1&client=pc&fmt=lrc&charset=utf8&id=${SourceHttp.enc(text(candidate, "id"))}&accesskey=${SourceHttp.enc(text(candidate, "accesskey"))}",
            referer = "https://m.kugou.com/",
        )
        // Errors in this LRC request or in Base64 decoding are not caught and reach the caller; an
        // empty parse result returns null.
        val decoded = Base64.getDecoder().decode(text(fallback, "content"))
            .toString(Charsets.UTF_8)
        return LyricsProvider.parseLrc(decoded).takeIf { it.isNotEmpty() }?.let {
            Lyrics(it, source.label)
        }
    }
}
