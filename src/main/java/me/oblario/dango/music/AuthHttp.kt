/*
 * Sends HTTPS requests for QQ and Kugou login flows through a shared CookieManager, and refuses
 * any endpoint whose host is not in that source's fixed list. request checks the URL, attaches
 * stored cookies and a Referer chosen by host, optionally POSTs a body, then hands the response's
 * Set-Cookie headers to acceptCookies before reading a 2xx body of up to 2 MiB. A redirect is not
 * followed: it comes back as an absolute Location on the Response, so the caller makes each hop
 * and each hop is checked again. form builds urlencoded POST bodies.
 */
package me.oblario.dango.music

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** Cookie-aware HTTP for authentication flows; sends and stores cookies only on allowlisted source hosts. */
object AuthHttp {
    class Response(val code: Int, val body: ByteArray, val location: String?) {
        fun text() = String(body, Charsets.UTF_8)
        fun json(): JsonObject = try {
            val s = text().trim()
            // Accepts either a bare JSON object or a callback wrapper: text not starting with '{'
            // is cut between the first '(' and the last ')', so cb({"a":1}) parses as {"a":1}. Any
            // failure becomes one generic exception.
            JsonParser().parse(if (s.startsWith("{")) s else s.substringAfter('(').substringBeforeLast(')')).asJsonObject
        } catch (_: Exception) {
            throw IllegalStateException("Invalid authentication response")
        }
    }

    /**
     * Hosts must match exactly, so an unlisted subdomain, a null host or any other source gives
     * false.
     */
    fun allowed(source: MusicSource, host: String?) = when (source) {
        MusicSource.QQ -> host in setOf(
            "xui.ptlogin2.qq.com", "ssl.ptlogin2.qq.com", "graph.qq.com", "y.qq.com",
            "u.y.qq.com", "szu.y.qq.com", "shu.y.qq.com", "c.y.qq.com"
        )

        MusicSource.KUGOU -> host in setOf(
            "login-user.kugou.com", "loginservice.kugou.com", "wwwapi.kugou.com",
            "wwwapiretry.kugou.com", "www.kugou.com", "gateway.kugou.com", "kugouvip.kugou.com"
        )

        else -> false
    }

    fun acceptCookies(
        source: MusicSource,
        uri: URI,
        cookies: CookieManager,
        headers: Map<String, List<String>>
    ) {
        require(uri.scheme == "https" && allowed(source, uri.host))
        val base = if (source == MusicSource.QQ) "qq.com" else "kugou.com"
        headers.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { header ->
            val parsed =
                try {
                    HttpCookie.parse(header)
                } catch (_: IllegalArgumentException) {
                    emptyList()
                }
            parsed.forEach { cookie ->
                val domain = cookie.domain?.trimStart('.')?.lowercase() ?: uri.host
                // Keeps a cookie only if its domain lies under the source's base and the request
                // host is that domain or a subdomain of it. For example, Domain=.qq.com set by
                // y.qq.com passes, while Domain=kugou.com from a QQ host fails the base test.
                if ((domain == base || domain.endsWith(".$base")) && (uri.host == domain || uri.host.endsWith(".$domain"))) {
                    // A host-only cookie keeps its bare domain, while a domain cookie gets its
                    // leading dot back. The path defaults to "/", and the cookie is then marked
                    // secure and stored under the request URI.
                    cookie.domain =
                        if (cookie.domain != null) ".$domain" else domain; cookie.path = cookie.path ?: "/"; cookie.secure =
                        true; cookie.version = 0; cookies.cookieStore.add(uri, cookie)
                }
            }
        }
    }

    @JvmOverloads
    fun request(
        source: MusicSource, url: String, cookies: CookieManager, body: String? = null,
        contentType: String = "application/x-www-form-urlencoded", headers: Map<String, String> = emptyMap()
    ): Response {
        val uri = URI(url)
        // Runs before the try block, so a rejected URL throws IllegalArgumentException with this
        // message rather than the generic failure.
        require(uri.scheme == "https" && allowed(source, uri.host) && uri.userInfo == null && (uri.port == -1 || uri.port == 443)) { "Invalid authentication endpoint" }
        val conn = (uri.toURL().openConnection() as HttpURLConnection)
        try {
            // Redirects are not followed, so each hop must pass back through the host check. The
            // Response below resolves a relative Location against this URI.
            conn.instanceFollowRedirects = false; conn.connectTimeout = 8000; conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty(
                "Referer",
                when {
                    uri.host == "graph.qq.com" -> "https://graph.qq.com/"
                    uri.host == "ssl.ptlogin2.qq.com" -> "https://xui.ptlogin2.qq.com/"
                    source == MusicSource.QQ -> "https://y.qq.com/"; else -> "https://www.kugou.com/"
                })
            conn.setRequestProperty("Accept-Encoding", "identity")
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            // The manager returns request header names, such as Cookie, mapped to their values;
            // these are joined with "; ".
            cookies.get(uri, emptyMap()).forEach { (name, values) -> conn.setRequestProperty(name, values.joinToString("; ")) }
            if (body != null) {
                conn.requestMethod = "POST"; conn.doOutput = true; conn.setRequestProperty("Content-Type", contentType)
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Cookies are stored even for non-2xx codes, such as a redirect that sets login
            // cookies. The null key, which holds the status line, is removed first.
            acceptCookies(source, uri, cookies, conn.headerFields.filterKeys { it != null })
            val data = if (code in 200..299) conn.inputStream.use {
                val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                while (true) {
                    val read = it.read(buffer); if (read < 0) break
                    // The size is checked before each write, so a body whose total would exceed
                    // 2,097,152 bytes throws here, and the catch turns that into the generic
                    // failure.
                    check(out.size() + read <= 2 * 1024 * 1024) { "Authentication response too large" }; out.write(buffer, 0, read)
                }
                out.toByteArray()
            } else ByteArray(0)
            return Response(code, data, conn.getHeaderField("Location")?.let { URL(uri.toURL(), it).toString() })
        } catch (e: Exception) {
            throw IllegalStateException("Authentication request failed")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Joins the encoded key=value pairs with '&' in the map's iteration order; an empty map gives
     * an empty string.
     */
    fun form(values: Map<String, String>) =
        values.entries.joinToString("&") { SourceHttp.enc(it.key) + '=' + SourceHttp.enc(it.value) }
}
