package me.oblario.dango.party

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpRetryException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 同房间相关请求的 HTTP 交换层。
 *
 * - [connect] 统一经 [PartyProxy.connect] 出网。
 * - **中性交换层**：本类只负责「建连 / 发包 / 读 SSE 行」，不解析任何业务语义。
 * - SSE 行读取（[readSse]）与建连（[openStream]）拆开，便于调用方自行控制读流。
 */
object PartyHttp {

    /** 单次请求的 HTTP 结果。[code] 为 `HttpURLConnection` 暴露的状态码；[relayed] 表示响应带 [RELAY_HEADER]。 */
    class Result(val code: Int, val body: ByteArray?, val etag: String?, val relayed: Boolean = false)

    /** 建连阶段失败（请求未发出）时抛出，包装原始 IO 异常。 */
    class NotSent(cause: IOException) : IOException(cause.toString(), cause)

    /** 出网连接工厂：统一走 [PartyProxy.connect]；除 [PartyProxy.ProxyUnavailable] 外的 IO 异常包装为 [NotSent]。 */
    @Throws(NotSent::class, PartyProxy.ProxyUnavailable::class)
    private fun connect(url: URL, setup: (HttpURLConnection) -> Unit): HttpURLConnection {
        /**
         * Proxy unavailability is rethrown as is rather than wrapped in NotSent, so callers can
         * tell the two failures apart.
         */
        return try {
            PartyProxy.connect(url, setup)
        } catch (e: PartyProxy.ProxyUnavailable) {
            throw e
        } catch (e: IOException) {
            throw NotSent(e)
        }
    }

    /**
     * 发一个简单 HTTP 请求（非 SSE）。
     * [method] 可为 `PATCH`（以 `POST` + `X-HTTP-Method-Override` 发出）。仅 2xx 时读取响应体。
     */
    @JvmStatic
    @Throws(IOException::class)
    fun send(method: String, url: String, body: ByteArray?, contentType: String?, headers: Map<String, String> = emptyMap()): Result {
        // 路由交由 PartyProxy.connect；此处只补 method 包装、超时与本端请求头。
        val conn = connect(
            URL(url),
        ) { c ->
            if (method == "PATCH") {
                // HttpURLConnection rejects "PATCH" as a request method, so PATCH goes out as POST
                // and the real verb travels in the override header.
                c.requestMethod = "POST"
                c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
            } else {
                c.requestMethod = method
            }
            c.connectTimeout = CONNECT_TIMEOUT_MS
            c.readTimeout = 10_000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                contentType?.let { c.setRequestProperty("Content-Type", it) }
                // With fixed-length streaming the body is not buffered, but the connection cannot
                // replay it on a redirect or auth challenge. That case surfaces as
                // HttpRetryException below.
                c.setFixedLengthStreamingMode(body.size)
            }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = try {
                conn.responseCode
            } catch (e: HttpRetryException) {
                // The status from the retry exception is kept, while the body and ETag are
                // dropped.
                return Result(e.responseCode(), null, null)
            }
            // The body is read only for 2xx responses, because inputStream throws for error
            // statuses.
            val data = if (code in 200..299) conn.inputStream.use { it.readBytes() } else null
            return Result(code, data, conn.getHeaderField("ETag"), conn.getHeaderField(RELAY_HEADER) != null)
        } finally {
            // Disconnect runs even when writing or reading throws.
            conn.disconnect()
        }
    }

    /**
     * 建立一条 SSE 流连接（含 `Accept: text/event-stream`，跟随重定向）。读体以 [readSse] 逐事件处理。
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openStream(url: String, readTimeoutMs: Int): HttpURLConnection {
        return connect(
            URL(url),
        ) { c ->
            c.setRequestProperty("Accept", "text/event-stream")
            c.connectTimeout = CONNECT_TIMEOUT_MS
            c.readTimeout = readTimeoutMs
            // A GET stream has no body, so following redirects cannot hit the streaming-mode retry
            // failure.
            c.instanceFollowRedirects = true
        }
    }

    /**
     * 读 SSE 流行：累积 `event:`，遇 `data:` 即交给 [onData]（event 名 + data 载荷）。
     * 每读一行前先查 [keepGoing]；流结束即返回。
     *
     * @param onData 返回 true 继续读；返回 false 主动以干净方式结束
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readSse(reader: BufferedReader, keepGoing: () -> Boolean, onData: (event: String, data: String) -> Boolean) {
        var event = ""
        while (keepGoing()) {
            // A null line means end of stream, which is a normal return rather than an error.
            val line = reader.readLine() ?: return
            when {
                // The event name sticks until the next "event:" line, so it labels every later
                // data line. For example, "event: put" gives "put".
                line.startsWith("event:") -> event = line.substring(6).trim()
                // Each data line is delivered on its own; lines of any other kind are ignored.
                line.startsWith("data:") -> if (!onData(event, line.substring(5).trim())) return
            }
        }
    }

    /** 响应带此头即视为经中继转发（见 [Result.relayed]）。 */
    const val RELAY_HEADER = "X-Dango-Relay"

    private const val CONNECT_TIMEOUT_MS = 5_000
}
