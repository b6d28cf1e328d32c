package me.oblario.dango.music

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.oblario.dango.DangoLogger
import java.net.CookieManager

/**
 * Kugou Lite (the app with its own QR login and a daily free VIP): QR login, song URLs and the
 * daily VIP claim, all under the Lite app id.
 */
object KugouLite {
    private const val APP_ID = "3116"

    /** A new login QR: its key and, when the service sends one, its image as a PNG data URI. */
    fun createQr(cookies: CookieManager): Pair<String, String?> {
        val root = KugouWeb.get("https://login-user.kugou.com/v2/qrcode", mapOf(
            "appid" to APP_ID, "clientver" to "1000", "type" to "1", "plat" to "4",
            "qrcode_txt" to "https://h5.kugou.com/apps/loginQRCode/html/index.html?appid=$APP_ID&"
        ), KugouDevice.get().guid, cookies)
        check(root.number("status") == 1L)
        val data = root.getAsJsonObject("data") ?: error("No Kugou Lite QR")
        val key = data.text("qrcode")
        check(key.isNotEmpty())
        return key to data.text("qrcode_img").ifEmpty { null }
    }

    /** The QR's state: `status` 1 waiting, 2 scanned, 4 done (with the user), else expired. */
    fun pollQr(key: String, cookies: CookieManager): JsonObject {
        val root = KugouWeb.get("https://login-user.kugou.com/v2/get_userinfo_qrcode", mapOf(
            "appid" to APP_ID, "clientver" to "1000", "plat" to "4", "qrcode" to key
        ), KugouDevice.get().guid, cookies)
        check(root.number("status") == 1L)
        return root.getAsJsonObject("data") ?: error("No Kugou Lite QR status")
    }

    fun songUrl(track: NeteaseTrack, account: NativeAccount): NeteaseApi.SongUrl? {
        val data = KugouGateway.request("/v5/url", mapOf(
            "appid" to APP_ID, "hash" to track.nativeId, "album_id" to track.albumId, "quality" to "128"
        ), null, account)
        val urls = data["url"]
        val url = (if (urls != null && urls.isJsonArray) urls.asJsonArray.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString } else listOf(data.text("url")))
            .firstOrNull { it.startsWith("https://") || it.startsWith("http://") } ?: return null
        val ext = data.text("extname")
        if (ext.isNotEmpty() && !ext.equals("mp3", ignoreCase = true)) return null
        // As on the web path: audio more than 5 s shorter than the track is a preview.
        val length = data.number("timelength")
        return NeteaseApi.SongUrl(url, trial = length in 1..<(track.durationMs - 5_000))
    }

    /** Claims today's free VIP for a Lite account and logs what the service answers. */
    fun ensureDailyVip(account: NativeAccount): Boolean = try {
        val data = KugouGateway.request("/youth/v1/recharge/receive_vip_listen_song", mapOf("appid" to APP_ID),
            JsonObject().apply {
                addProperty("userid", account.userId.toLong())
                addProperty("token", account.token)
            }, account)
        val vip = data.number("is_vip") == 1L
        DangoLogger.info("Kugou Lite daily VIP: {}", if (vip) "active until ${data.text("vip_end_time")}" else "not granted")
        vip
    } catch (e: Exception) {
        DangoLogger.warn("Kugou Lite daily VIP claim failed: {}", e.message ?: e.toString())
        false
    }
}
