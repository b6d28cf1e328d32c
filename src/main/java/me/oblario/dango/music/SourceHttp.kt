/*
 * Fetches HTTP resources with manual redirect handling and a size cap, and reads loosely typed
 * JSON fields. bytes follows up to 6 hops, allowing only http and https, and returns null for a
 * non-2xx status, an oversized body, a missing Location or too many redirects; json calls it with
 * a 4 MiB cap and unwraps a callback-wrapped payload. text and number turn missing or
 * non-primitive fields into "" and 0.
 */
package me.oblario.dango.music

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal object SourceHttp {
    fun json(url: String, referer: String): JsonObject {
        val body = bytes(url, referer, 4 * 1024 * 1024)?.toString(Charsets.UTF_8)?.trim()
            ?: error("Source request failed")
        // Bodies not starting with "{" are treated as callback-wrapped, e.g. cb({"a":1}); yields
        // {"a":1}.
        val text = if (body.startsWith("{")) body else body.substringAfter('(', "").substringBeforeLast(')', "")
        return JsonParser().parse(text).asJsonObject
    }

    fun bytes(url: String, referer: String, maxBytes: Int = 64 * 1024 * 1024): ByteArray? {
        var target = URL(url)
        repeat(6) {
            require(target.protocol == "https" || target.protocol == "http")
            val conn = target.openConnection() as HttpURLConnection
            try {
                // Redirects are followed by hand so each hop's scheme passes the require check
                // above.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 8_000; conn.readTimeout = 15_000
                conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                conn.setRequestProperty("Referer", referer)
                conn.setRequestProperty("Accept-Encoding", "identity")
                val code = conn.responseCode
                if (code in 300..399) {
                    // Location is resolved relative to the current URL, so relative redirects
                    // work.
                    target = URL(target, conn.getHeaderField("Location") ?: return null)
                    // Moves on to the next hop; the finally block still disconnects this
                    // connection.
                    return@repeat
                }
                if (code !in 200..299) return null
                return body(conn, maxBytes)
            } finally { conn.disconnect() }
        }
        return null
    }

    /** Reads [conn]'s body, or null when it is over [maxBytes]. */
    fun body(conn: HttpURLConnection, maxBytes: Int): ByteArray? = conn.inputStream.use {
        val out = ByteArrayOutputStream(); val buf = ByteArray(16_384)
        while (true) {
            val n = it.read(buf); if (n < 0) break
            // Stops as soon as the running total would pass the cap, without reading the rest.
            if (out.size() + n > maxBytes) return null
            out.write(buf, 0, n)
        }
        out.toByteArray()
    }

    fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")
}

/** 从 JSON 对象安全取原始字符串（键缺失/非原始值返回 ""）。 */
internal fun JsonObject.text(key: String): String {
    val e = get(key)
    // number below builds on this, so "1.5" or "abc" yields 0 from toLongOrNull.
    return if (e != null && e.isJsonPrimitive) e.asString ?: "" else ""
}

/** [text] 的数值化（非数/缺失返回 0）。 */
internal fun JsonObject.number(key: String): Long = text(key).toLongOrNull() ?: 0L

// The same helpers in the call form most files use: text(o, key) and so on. The JVM names keep
// them apart from the extensions, which compile to the same signatures.
@JvmName("textOf") internal fun text(o: JsonObject, key: String) = o.text(key)
@JvmName("numberOf") internal fun number(o: JsonObject, key: String) = o.number(key)
internal fun obj(o: JsonObject, key: String) = o.obj(key)
internal fun array(o: JsonObject, key: String) = o.array(key)

/** 去 HTML 标签与常见实体。 */
internal fun cleanSourceText(value: String): String = value
    .replace(Regex("<[^>]*>"), "")
    .replace("&amp;", "&")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&#39;", "'")
