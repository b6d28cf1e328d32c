/*
 * Adapts QQ Music to the shared source interface: search, track parsing, lyrics and playback URLs
 * are handled here, while playlist and chart queries go to a QqCatalog that gets this object's cgi
 * and profileId as callbacks. Most signed-in calls go through cgi, which wraps a module, method
 * and params in one musicu.fcg request whose comm block carries the stored account's key and its
 * hash33 token, then unwraps req_0.data after checking result codes. The json helper uses
 * authenticated HTTP only when an account is stored.
 */
package me.oblario.dango.music

import com.google.gson.JsonObject
import java.net.CookieManager
import me.oblario.dango.lyrics.LyricLine
import me.oblario.dango.lyrics.Lyrics
import me.oblario.dango.lyrics.LyricsProvider

object QqMusicSource : MusicSourceApi {
    override val source = MusicSource.QQ
    private const val REFERER = "https://y.qq.com/"
    /**
     * Function references let the catalog reuse this object's request and profile logic instead of
     * duplicating it.
     */
    private val catalog = QqCatalog(::cgi, ::profileId)

    override fun playlists(): List<NeteasePlaylist> = catalog.playlists()
    override val libraryWarning: String
        get() = catalog.warning
    override fun recommend(): List<NeteasePlaylist> = catalog.recommend()
    override fun charts(): List<NeteasePlaylist> = catalog.charts()
    override fun playlistTracks(id: Long): List<NeteaseTrack> = catalog.tracks(id)

    /**
     * The return inside forEach exits profileId itself; any exception from the signed-in lookup is
     * swallowed so the public fallback still runs.
     */
    internal fun profileId(account: NativeAccount): String {
        try {
            val profile = cgi("music.UserInfo.userInfoServer", "GetLoginUserInfo", JsonObject(), account)
            // Candidates are scanned in this order, info, info.base, then the root, and the first
            // non-empty value among the three key spellings wins.
            listOfNotNull(obj(profile, "info"), obj(profile, "info")?.let { obj(it, "base") }, profile)
                .forEach { block ->
                    listOf("encrypt_uin", "encryptUin", "encryptedUin")
                        .firstNotNullOfOrNull { text(block, it).ifEmpty { null } }?.let { return it }
                }
        } catch (_: Exception) {
        }
        // Fall back to the public profile homepage when the signed-in lookup yields nothing.
        val data = SourceHttp.json("https://c6.y.qq.com/rsc/fcgi-bin/fcg_get_profile_homepage.fcg?format=json&cid=205360838&ct=20&cv=4747474&userid=${account.userId}", REFERER)
        // An empty encrypt_uin counts as missing, so the method throws rather than returning an
        // empty id.
        val encrypted = obj(data, "data")?.let { obj(it, "creator") }?.let { text(it, "encrypt_uin") }?.ifEmpty { null }
        return encrypted ?: throw SourceAccessException("QQ Music profile is unavailable. Please retry or log in again.")
    }

    /**
     * The default account is read at each call, so it follows whatever is stored now; passing null
     * explicitly sends no credentials.
     */
    internal fun cgi(module: String, method: String, params: JsonObject, account: NativeAccount? = NativeAccounts.get(source)): JsonObject {
        val payload = JsonObject().apply {
            add("comm", JsonObject().apply {
                addProperty("ct", 19)
                addProperty("cv", 2201)
                // Without an account the comm block carries only ct and cv.
                account?.let { stored ->
                    val key = NativeAccounts.cookie(stored.cookies, "qqmusic_key")
                    addProperty("uin", stored.userId)
                    addProperty("authst", key)
                    addProperty("g_tk", NativeAccounts.hash33(key))
                    addProperty("tmeLoginType", stored.loginType)
                }
            })
            add("req_0", JsonObject().apply {
                addProperty("module", module)
                addProperty("method", method)
                add("param", params)
            })
        }
        // A fresh CookieManager means an anonymous request carries no cookies.
        val storedCookies = account?.cookies ?: CookieManager()
        val root = AuthHttp.request(source, "https://u.y.qq.com/cgi-bin/musicu.fcg", storedCookies, payload.toString()).json()
        val response = obj(root, "req_0")
        // Both the root and req_0 must report code 0; a missing code is treated as failure, not
        // success.
        if (!root.has("code") || number(root, "code") != 0L || response == null || !response.has("code") || number(response, "code") != 0L) {
            throw SourceAccessException("QQ Music request failed. Please retry or log in again.")
        }
        val data = obj(response, "data") ?: throw SourceAccessException("QQ Music returned an incomplete response. Please retry.")
        // The inner data code is checked only when present, since some responses omit it.
        if (data.has("code") && number(data, "code") != 0L) throw SourceAccessException("QQ Music request failed. Please retry or log in again.")
        return data
    }

    private fun json(url: String): JsonObject {
        val account = NativeAccounts.get(source)
        return if (account == null) SourceHttp.json(url, REFERER) else AuthHttp.request(source, url, account.cookies).json()
    }

    override fun search(query: String): List<NeteaseTrack> {
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?format=json&p=1&n=40&w=${SourceHttp.enc(query)}"
        val root = json(url)
        // A non-zero code throws IllegalStateException from check, unlike the
        // SourceAccessException used by cgi.
        check(number(root, "code") == 0L) { "QQ search rejected" }
        return parseSearch(root)
    }

    /**
     * If data, song or list is absent the result is an empty list; songs with unusable ids are
     * dropped.
     */
    internal fun parseSearch(response: JsonObject): List<NeteaseTrack> =
        response.getAsJsonObject("data")?.getAsJsonObject("song")?.getAsJsonArray("list")?.mapNotNull { parseTrack(it.asJsonObject) }.orEmpty()

    internal fun parseTrack(song: JsonObject): NeteaseTrack? {
        val mid = text(song, "songmid").ifEmpty { text(song, "mid") }
        // The mid becomes the stable id and native id, so it must be 1 to 64 ASCII letters or
        // digits; an empty mid fails and the song is skipped.
        if (!mid.matches(Regex("[A-Za-z0-9]{1,64}"))) return null
        val album = text(song, "albummid").ifEmpty { obj(song, "album")?.let { text(it, "mid") }.orEmpty() }
        return NeteaseTrack(
            id = MusicSources.stableId(source, mid),
            name = cleanSourceText(text(song, "songname").ifEmpty { text(song, "title").ifEmpty { text(song, "name") } }),
            artists = song.getAsJsonArray("singer")?.map { cleanSourceText(text(it.asJsonObject, "name")) }.orEmpty(),
            durationMs = number(song, "interval") * 1000,
            coverUrl = if (album.isEmpty()) "" else "https://y.gtimg.cn/music/photo_new/T002R300x300M000$album.jpg",
            source = source,
            nativeId = mid,
            mediaId = text(song, "strMediaMid").ifEmpty { text(song, "media_mid").ifEmpty { obj(song, "file")?.let { text(it, "media_mid") }.orEmpty().ifEmpty { mid } } },
            albumId = album
        )
    }

    /**
     * A new QqPlayback is created per call, so no resolver state carries between tracks.
     */
    override fun songUrl(track: NeteaseTrack): NeteaseApi.SongUrl? =
        QqPlayback().resolve(track, NativeAccounts.get(source))

    override fun lyrics(track: NeteaseTrack): Lyrics? {
        try {
            val params = JsonObject().apply {
                addProperty("songMid", track.nativeId)
                addProperty("type", 1)
                listOf("lrc_t", "qrc_t", "roma", "roma_t", "trans_t").forEach { addProperty(it, 0) }
                addProperty("trans", 1)
                addProperty("crypt", 1)
                addProperty("qrc", 1)
            }
            val data = cgi("music.musichallSong.PlayLyricInfo", "GetPlayLyricInfo", params)
            // Only a non-empty decode is returned; an empty result or any exception falls through
            // to the public LRC endpoint.
            QqLyrics.decode(text(data, "lyric")).takeIf { it.isNotEmpty() }?.let {
                return Lyrics(LyricsProvider.withTranslation(it, translation(text(data, "trans"))), source.label)
            }
        } catch (_: Exception) {
        }
        // This fallback is outside the try, so its network errors reach the caller.
        val root = json("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?format=json&nobase64=1&songmid=${SourceHttp.enc(track.nativeId)}")
        return LyricsProvider.parseLrc(text(root, "lyric")).takeIf { it.isNotEmpty() }?.let {
            Lyrics(LyricsProvider.withTranslation(it, translation(text(root, "trans"))), source.label)
        }
    }

    /**
     * A blank or undecodable translation yields an empty list, so translation problems never
     * suppress the main lyrics.
     */
    private fun translation(value: String): List<LyricLine> = try {
        if (value.isBlank()) emptyList() else LyricsProvider.parseLrc(QqLyrics.plaintext(value))
    } catch (_: Exception) {
        emptyList()
    }
}
