/*
 * Builds signed Kugou web API requests and exchanges a scanned QR login token for a web session.
 * signed merges fixed client parameters with caller values and appends an MD5 signature; get and
 * tokenLogin send those signed queries through AuthHttp with the caller's CookieManager, which
 * carries session cookies between calls. songInfo takes credentials from a NativeAccount and its
 * kg_dfid cookie. tokenLogin hides the QR token with encryptToken before sending it.
 */
package me.oblario.dango.music

import com.google.gson.JsonObject
import me.oblario.dango.DangoLogger
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.CookieManager
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object KugouWeb {

    private const val WEB_SIGN_KEY = "YOUR_KUGOU_WEB_SIGN_KEY"
    private const val LOGIN_MODULUS = "B1B1EC76A1BBDBF0D18E8CD9A87E53FA3881E2F004C67C9DDA2CA677DBEFA3D61DF8463FE12D84FF4B4699E02C9D41CAB917F5A8FB9E35580C4BDF97763A0420A476295D763EE10174E6F9EBF7DF8A77BA5B20CDA4EE705DEF5BBA3C88567B9656E52C9CD5CD95CA735FF2D25F762B133273EEEB7B4F3EA8B6DA29040F3B67CD"

    fun signed(values: Map<String, String>, device: String): Map<String, String> {
        val params = linkedMapOf(
            "appid" to "1014", "srcappid" to "2919",
            "clientver" to "20000", "clienttime" to System.currentTimeMillis().toString(),
            "mid" to device, "uuid" to device, "dfid" to "-"
        )
        // Caller values go in after the defaults, so they replace any default with the same key.
        // For example, tokenLogin's seconds-based clienttime replaces the millisecond default.
        params.putAll(values)
        // MD5 over key + sorted "k=v" pairs + key, as uppercase hex
        val material = WEB_SIGN_KEY + params.toSortedMap().entries.joinToString("") { "${it.key}=${it.value}" } + WEB_SIGN_KEY
        // Masking with 255 keeps negative bytes to two hex digits, so -1 becomes FF. The signature
        // is added last and is not part of the signed material.
        params["signature"] = MessageDigest.getInstance("MD5").digest(material.toByteArray())
            .joinToString("") { "%02X".format(it.toInt() and 255) }
        return params
    }

    fun get(path: String, params: Map<String, String>, device: String, cookies: CookieManager): JsonObject =
        AuthHttp.request(MusicSource.KUGOU, "$path?${AuthHttp.form(signed(params, device))}", cookies).json()

    fun songInfo(track: NeteaseTrack, account: NativeAccount): JsonObject {
        // Uses "-" when the cookie is empty, matching the default in signed, which this value
        // replaces.
        val dfid = NativeAccounts.cookie(account.cookies, "kg_dfid").ifEmpty { "-" }
        val result = get("https://wwwapi.kugou.com/play/songinfo", mapOf(
            "hash" to track.nativeId, "album_id" to track.albumId, "platid" to "4",
            "userid" to account.userId, "token" to account.token, "dfid" to dfid
        ), account.deviceId, account.cookies)
        // Only err_code 30020 is turned into an exception; other error codes go back to the caller
        // inside the result.
        if (number(result, "err_code") == 30020L) throw SourceAccessException("Kugou requires additional security verification. Please try again later.")
        return result
    }

    @Throws(UnsupportedEncodingException::class)
    fun cookiePart(cookies: CookieManager, name: String): String {
        // Keeps everything after the first '=' of the first matching entry. For example, KuGoo
        // "a=1&t=x%2By" with name t gives "x%2By". A missing cookie or key yields "".
        val raw = NativeAccounts.cookie(cookies, "KuGoo").split('&').firstOrNull { it.startsWith("$name=") }?.substringAfter('=') ?: return ""
        return try {
            // A literal + becomes %2B so it decodes as a plus, not a space. Malformed escapes
            // throw IllegalArgumentException and give "".
            URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    fun tokenLogin(userId: String, qrToken: String, device: String, cookies: CookieManager): JsonObject {
        val now = System.currentTimeMillis()
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        val random = SecureRandom()
        // Sixteen characters from the 36-symbol alphabet, which satisfies the pattern check in
        // encryptToken.
        val key = (0 until 16).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        // The same instant feeds clienttime (seconds), clienttime_ms and the encrypted payload.
        val encrypted = encryptToken(qrToken, key, now)
        val params = mapOf(
            "clientver" to "20000", "clienttime" to (now / 1000).toString(),
            "dev" to "web", "userid" to userId, "plat" to "4", "clienttime_ms" to now.toString(),
            "pk" to encrypted.first, "params" to encrypted.second
        )
        val response = AuthHttp.request(MusicSource.KUGOU, "https://loginservice.kugou.com/v1/login_by_token_get?${AuthHttp.form(signed(params, device))}", cookies, "").json()
        // Any status other than 1 is logged with error_code and data, then raised as
        // SourceAccessException.
        if (number(response, "status") != 1L) {
            val code = number(response, "error_code")
            DangoLogger.warn("Kugou web session exchange failed: error {} {}", code, text(response, "data"))
            throw SourceAccessException("Kugou rejected the login (error $code). Refresh the QR code and try again.")
        }
        return response
    }

    /**
     * Returns the RSA-encoded key and time as hex first, and the AES ciphertext of the token as
     * hex second.
     */
    fun encryptToken(token: String, key: String, now: Long): Pair<String, String> {
        require(key.matches(Regex("[A-Z0-9]{16}")))
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray(Charsets.US_ASCII)).joinToString("") { "%02x".format(it.toInt() and 255) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key is the 32 ASCII bytes of the lowercase MD5 hex, giving AES-256. The IV is the
        // last 16 characters of that same hex string.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(digest.toByteArray(Charsets.US_ASCII), "AES"), IvParameterSpec(digest.takeLast(16).toByteArray(Charsets.US_ASCII)))
        val payload = JsonObject().apply { addProperty("token", token) }.toString()
        val encrypted = cipher.doFinal(payload.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 255) }
        val plain = JsonObject().apply { addProperty("clienttime_ms", now); addProperty("key", key) }.toString().toByteArray(Charsets.US_ASCII)
        // The JSON is copied to the start of the 128-byte block, with zeros after it.
        require(plain.size < 128)
        // Raw RSA over a zero-filled 128-byte block, no padding scheme
        val block = ByteArray(128).also { plain.copyInto(it) }
        val encoded = BigInteger(1, block).modPow(BigInteger.valueOf(65537), BigInteger(LOGIN_MODULUS, 16)).toString(16)
        // Left-pads the hex to a multiple of 4 digits; for example, 255 digits become 256 with one
        // leading zero.
        return encoded.padStart((encoded.length + 3) / 4 * 4, '0') to encrypted
    }
}
