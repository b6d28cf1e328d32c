/*
 * Resolves a playable MP3 link for a QQ Music track by posting JSON requests to one endpoint
 * through a replaceable transport. resolve may first look up the media id with metadata, then
 * tries a desktop-style and a web-style key request in that order. Both requests are built by
 * call, which wraps the parameters in a comm block holding client settings and, when an account is
 * given, its login key and hash. Each reply is reduced to a code and a data object, and parse
 * picks the first usable http or https link ending in .mp3 from that data. The guid is fixed per
 * instance and sent with both key requests.
 */
package me.oblario.dango.music

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import me.oblario.dango.DangoLogger
import java.net.CookieManager
import java.net.URI
import java.net.URL
import java.util.UUID

/**
 * The default transport posts the body as JSON, using the account's cookie store or a fresh empty
 * one when there is no account.
 */
internal class QqPlayback(
    private val transport: (JsonObject, NativeAccount?) -> JsonObject = { body, account ->
        val cookies = account?.cookies ?: CookieManager()
        AuthHttp.request(MusicSource.QQ, "https://u.y.qq.com/cgi-bin/musicu.fcg", cookies, body.toString(), "application/json").json()
    },
) {
    // Masking with Long.MAX_VALUE clears the sign bit, so the decimal string has no minus sign;
    // take(10) keeps at most its first ten digits.
    private val guid = (UUID.randomUUID().mostSignificantBits and Long.MAX_VALUE).toString().take(10)

    fun resolve(track: NeteaseTrack, account: NativeAccount?): NeteaseApi.SongUrl? {
        // Both ids must be 1 to 64 ASCII letters or digits, otherwise an IllegalArgumentException
        // is thrown before any network call.
        require(track.source == MusicSource.QQ && validMid(track.nativeId) && validMid(track.mediaId))
        var media = track.mediaId
        // A media id equal to the native id is treated as unknown and looked up; if the lookup
        // fails, the native id is used as is.
        if (media == track.nativeId) media = metadata(track, account) ?: media
        // A parsed link returns from resolve straight out of the map, so the web attempt runs only
        // when the desktop one yields nothing.
        val attempts = listOf(true, false).map { desktop ->
            val request = JsonObject().apply {
                addProperty("guid", guid)
                addProperty("uin", account?.userId ?: "0")
                addProperty("ctx", 0)
                if (!desktop) {
                    addProperty("loginflag", 1)
                    addProperty("platform", "20")
                }
                // For media "abc" the filenames are "M500abc.mp3" and "M800abc.mp3"; songmid and
                // songtype repeat twice so that each position lines up with one filename.
                add("filename", JsonArray().apply { listOf("M500", "M800").forEach { add(JsonPrimitive("$it$media.mp3")) } })
                add("songmid", JsonArray().apply { repeat(2) { add(JsonPrimitive(track.nativeId)) } })
                add("songtype", JsonArray().apply { repeat(2) { add(JsonPrimitive(0)) } })
            }
            val response = call(
                if (desktop) "desktop" else "web",
                if (desktop) "music.vkey.GetVkey" else "vkey.GetVkeyServer",
                if (desktop) "UrlGetVkey" else "CgiGetVkey",
                request,
                account,
                desktop,
            )
            if (response.code == 0L) response.data?.let { parse(it) }?.let { return it }
            response
        }
        // Only when both attempts failed in transport, code -3, is the error reported as worth a
        // retry.
        if (attempts.all { it.code == -3L }) throw SourceAccessException("QQ Music playback request failed. Please retry.")
        if (account == null) return null
        // Login state is checked only after both attempts failed, so that an expired session gets
        // its own message.
        val login = call("session", "music.UserInfo.userInfoServer", "GetLoginUserInfo", JsonObject(), account, true)
        if (login.code in setOf(1000L, 104400L, 104401L)) {
            throw SourceAccessException("QQ Music login is no longer valid. Please log in again.")
        }
        throw SourceAccessException("QQ Music did not return a playable MP3 for this song. Try another version.")
    }

    private class Reply(val code: Long, val data: JsonObject?)

    private fun metadata(track: NeteaseTrack, account: NativeAccount?): String? {
        val request = JsonObject().apply { addProperty("song_mid", track.nativeId) }
        val response = call("metadata", "music.pf_song_detail_svr", "get_song_detail_yqq", request, account, false)
        if (response.code != 0L) return null
        /**
         * Returns null when the lookup fails or media_mid is missing or not a valid id.
         */
        return response.data?.obj("track_info")?.obj("file")?.text("media_mid")?.takeIf(::validMid)
    }

    private fun call(
        phase: String,
        module: String,
        method: String,
        param: JsonObject,
        account: NativeAccount?,
        desktop: Boolean,
    ): Reply {
        val body = JsonObject().apply {
            add("comm", JsonObject().apply {
                addProperty("ct", if (desktop) 19 else 24)
                addProperty("cv", if (desktop) 2201 else 0)
                if (account != null) {
                    val key = NativeAccounts.cookie(account.cookies, "qqmusic_key")
                    addProperty("uin", account.userId)
                    addProperty("authst", key)
                    // g_tk is derived from the same qqmusic_key that is sent as authst.
                    addProperty("g_tk", NativeAccounts.hash33(key))
                    addProperty("tmeLoginType", account.loginType)
                }
            })
            add("req_0", JsonObject().apply {
                addProperty("module", module)
                addProperty("method", method)
                add("param", param)
            })
        }
        val response = try {
            transport(body, account)
        } catch (_: Exception) {
            DangoLogger.warn("QQ Music playback phase={} outcome=network-error", phase)
            // -3 marks a transport failure rather than a service code
            return Reply(-3, null)
        }
        val req = response.obj("req_0")
        // A missing top-level code gives -1 and a nonzero top-level code wins; otherwise the req_0
        // code is used, or -1 if it is absent.
        val code = when {
            !response.has("code") -> -1L
            response.number("code") != 0L -> response.number("code")
            req?.has("code") == true -> req.number("code")
            else -> -1L
        }
        val data = req?.obj("data")
        val first = data?.array("midurlinfo")?.firstOrNull()
        // The first midurlinfo result is only logged and plays no part in the returned Reply.
        val media = if (first?.isJsonObject == true) first.asJsonObject.number("result") else -1L
        DangoLogger.info("QQ Music playback phase={} code={} media-result={}", phase, code, media)
        return Reply(code, data)
    }

    internal fun parse(data: JsonObject): NeteaseApi.SongUrl? {
        val hosts = data.array("sip").mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString }
        for (item in data.array("midurlinfo")) {
            val row = item.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            // A row with a nonzero result is skipped, but a row without a result field is still
            // tried.
            if (row.has("result") && row.number("result") != 0L) continue
            val path = row.text("purl")
            if (path.isEmpty()) continue
            // Relative paths are resolved against the returned hosts, https ones first, then a fixed fallback host
            val candidates = if (!path.startsWith("https://") && !path.startsWith("http://")) {
                (hosts.sortedBy { if (it.startsWith("https://")) 0 else 1 } + "https://isure.stream.qqmusic.qq.com/").mapNotNull { host ->
                    try {
                        // A host that cannot be parsed is dropped from the candidates.
                        URL(URL(host), path).toString()
                    } catch (_: Exception) {
                        null
                    }
                }
            } else {
                listOf(path)
            }
            for (candidate in candidates) {
                val uri = try {
                    URI(candidate)
                } catch (_: Exception) {
                    continue
                }
                // A candidate is accepted only with an http or https scheme, a non-empty host, no
                // user info and a path ending in .mp3 in any case.
                if (uri.scheme in listOf("https", "http") && !uri.host.isNullOrEmpty() && uri.userInfo == null) {
                    if (!(uri.path ?: "").endsWith(".mp3", ignoreCase = true)) continue
                    return NeteaseApi.SongUrl(candidate, false)
                }
            }
        }
        return null
    }

    // An empty id fails, because at least one character is required.
    private fun validMid(mid: String) = Regex("[A-Za-z0-9]{1,64}").matches(mid)
}
