/*
 * Chooses the outgoing route for Listen Together HTTP connections: follow the system proxy, go
 * direct, or use a manually entered HTTP proxy. The mode and manual address are read from a
 * properties file when the object initializes, and each `set` call writes them back. `connect`
 * picks the route per request, and the system route comes from `detect`, which reads the Windows
 * registry, macOS `scutil` or, failing those, proxy environment variables. Detection usually runs
 * on a daemon thread started by `refreshAsync`, but `connect` runs it inline if no result exists
 * yet. The @Volatile fields share state between the settings UI, the detection thread and
 * connecting threads. When a system proxy cannot be reached, `connect` sends requests direct for
 * `FALLBACK_MS`.
 */
package me.oblario.dango.party

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.util.Properties

import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic

/**
 * 一起听专用的出网代理（HTTP 代理）：跟随系统代理、直连或手动填写地址。音源请求不经过这里。
 * 选择保存在客户端目录的 `party_proxy.properties`。
 */
object PartyProxy {
    /**
     * SYSTEM uses the detected route, DIRECT never uses a proxy, and MANUAL uses only
     * `manualAddress`.
     */
    enum class Mode { SYSTEM, DIRECT, MANUAL }

    /** 代理地址不可用（手动代理连不上或地址无效）。 */
    class ProxyUnavailable(message: String) : IOException(message)

    class Addr(val host: String, val port: Int) {
        /**
         * Brackets stay in an IPv6 host, so "[::1]" gives the label "[::1]:port".
         */
        val label: String get() = "$host:$port"
    }

    /** 系统代理检测结果：[route] 为 null 表示没有可用的系统代理；[pac] 表示系统用了 PAC 脚本（不支持，忽略）。 */
    class SystemInfo(val route: Addr?, val pac: Boolean, val error: String?)

    @Volatile private var mode = Mode.SYSTEM
    @Volatile var manualAddress: String = ""; private set
    /** 空串 = 手动代理没问题；否则为连不上的原因。 */
    @Volatile var manualError: String = ""; private set
    /** 系统代理连不上，暂时直连。 */
    @Volatile var fallbackActive: Boolean = false; private set
    /**
     * Wall-clock millis until which `connect` skips the system proxy; it only matters while
     * `fallbackActive` is true.
     */
    @Volatile private var fallbackUntil = 0L
    /**
     * Holds the last detection result, or null until the first detection finishes.
     */
    @Volatile private var system: SystemInfo? = null
    @Volatile private var detecting = false

    /**
     * With this value, a fallback set at t=1000 keeps going direct until t=61000, after which the
     * system proxy is tried again.
     */
    private const val FALLBACK_MS = 60_000L

    /**
     * A missing file, an unknown mode name or any read error leaves SYSTEM mode and an empty
     * address.
     */
    init {
        try {
            val p = Properties()
            file()?.takeIf { it.isFile }?.inputStream()?.use { p.load(it) }
            mode = Mode.values().firstOrNull { it.name == p.getProperty("mode") } ?: Mode.SYSTEM
            manualAddress = p.getProperty("address", "").trim()
        } catch (e: Exception) {
        }
    }

    fun currentMode(): Mode = mode

    fun set(mode: Mode) = set(mode, manualAddress)

    fun set(mode: Mode, address: String) {
        this.mode = mode
        manualAddress = address.trim()
        // A new choice clears the last manual error and any system fallback, so the next connect
        // tries the new route at once.
        manualError = ""; fallbackActive = false; fallbackUntil = 0L
        try {
            val p = Properties()
            p.setProperty("mode", mode.name); p.setProperty("address", manualAddress)
            file()?.outputStream()?.use { p.store(it, "Listen Together connection") }
        } catch (e: Exception) {
            DangoLogger.warn("Listen Together: could not save the proxy setting: {}", e.toString())
        }
    }

    /**
     * Returns null when the client directory cannot be resolved, and then loading and saving are
     * skipped without any message.
     */
    private fun file(): File? = runCatching { DangoMusic.instance.clientDir.resolve("party_proxy.properties").toFile() }.getOrNull()

    /** `host:port`（可带 `http://` 前缀和结尾的 `/`），端口 1..65535；无效返回 null。 */
    fun parseAddress(s: String): Addr? {
        val m = Regex("""(?:http://)?([A-Za-z0-9.-]+|\[[0-9A-Fa-f:.]+]):([0-9]{1,5})/?""").matchEntire(s.trim()) ?: return null
        val port = m.groupValues[2].toInt()
        // Five digits can exceed the range: "99999" and "0" both give null.
        return if (port in 1..65535) Addr(m.groupValues[1], port) else null
    }

    // --- system proxy ------------------------------------------------------------

    /** null = 还在检测（首次调用时开始检测）。 */
    fun systemInfo(): SystemInfo? {
        val info = system
        // The first call returns null and starts detection; later calls return the stored result
        // without detecting again.
        if (info == null) refreshAsync()
        return info
    }

    fun refreshAsync() {
        // The flag stops a second detection thread from starting while it is set; `finally` clears
        // it even if detection throws.
        if (detecting) return
        detecting = true
        Thread({ try { detect() } finally { detecting = false } }, "Dango-ProxyDetect").apply { isDaemon = true }.start()
    }

    private fun detect(): SystemInfo {
        val info = try {
            val os = System.getProperty("os.name").lowercase()
            when {
                // A null result from the Windows or macOS reader means it found no proxy, so the
                // environment variables are used instead.
                os.contains("win") -> windows()
                os.contains("mac") -> mac()
                else -> null
            } ?: environment()
        } catch (e: Exception) {
            // Detection errors (a failed command, for example) give no route, and the message
            // appears in `error`.
            SystemInfo(null, false, e.message ?: e.toString())
        }
        // A fresh result ends any fallback, so the newly detected route is tried on the next
        // connect.
        system = info; fallbackActive = false; fallbackUntil = 0L
        return info
    }

    /** `http(s)_proxy` / `all_proxy` environment variables, as used on Linux. */
    private fun environment(): SystemInfo {
        // Checks https before http before all_proxy, lowercase before uppercase, and skips blank
        // values; with none set there is no route and no error.
        val raw = listOf("https_proxy", "HTTPS_PROXY", "http_proxy", "HTTP_PROXY", "all_proxy", "ALL_PROXY")
            .firstNotNullOfOrNull { System.getenv(it)?.takeIf(String::isNotBlank) }
            ?: return SystemInfo(null, false, null)
        // Credentials in the URL are dropped; only the address is used.
        val addr = parseAddress(raw.trim().replace(Regex("^https?://([^@/]*@)?"), ""))
        return SystemInfo(addr, false, if (addr == null) "unsupported proxy setting: $raw" else null)
    }

    /** Internet Settings in the Windows registry. */
    private fun windows(): SystemInfo? {
        val values = run("reg", "query", """HKCU\Software\Microsoft\Windows\CurrentVersion\Internet Settings""")
            .lines().mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"), limit = 3)
                // A value line looks like "ProxyEnable  REG_DWORD  0x1"; limit 3 keeps spaces
                // inside the value intact.
                if (parts.size == 3 && parts[1].startsWith("REG_")) parts[0] to parts[2] else null
            }.toMap()
        val pac = !values["AutoConfigURL"].isNullOrBlank()
        // "0x1" parses as 1 in hex; a missing or zero value means the manual proxy is off.
        if (values["ProxyEnable"]?.let { it.removePrefix("0x").toIntOrNull(16) } != 1) {
            return if (pac) SystemInfo(null, true, null) else null
        }
        // Either one address for all protocols or "http=a:1;https=b:2".
        val server = values["ProxyServer"].orEmpty()
        // "http=a:1;https=b:2" maps to {http: a:1, https: b:2}, while a bare "a:1" is stored under
        // the key "".
        val entries = server.split(';').associate { if ('=' in it) it.substringBefore('=') to it.substringAfter('=') else "" to it }
        // The https entry wins over http, and http wins over the shared entry.
        val addr = (entries["https"] ?: entries["http"] ?: entries[""])?.let(::parseAddress)
        return SystemInfo(addr, pac, if (addr == null && server.isNotBlank()) "unsupported proxy setting: $server" else null)
    }

    /** `scutil --proxy` on macOS. */
    private fun mac(): SystemInfo? {
        val values = run("scutil", "--proxy").lines().mapNotNull { line ->
            val parts = line.split(" : ", limit = 2)
            if (parts.size == 2) parts[0].trim() to parts[1].trim() else null
        }.toMap()
        val pac = values["ProxyAutoConfigEnable"] == "1"
        // Takes HTTPS before HTTP, using an entry only when its Enable value is "1".
        val addr = listOf("HTTPS", "HTTP").firstNotNullOfOrNull { p ->
            if (values["${p}Enable"] == "1") parseAddress("${values["${p}Proxy"]}:${values["${p}Port"]}") else null
        }
        // Null lets `detect` fall back to the environment variables.
        return if (addr == null && !pac) null else SystemInfo(addr, pac, null)
    }

    private fun run(vararg command: String): String {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        // Stderr is merged and fully read before `waitFor`, so the child cannot stall on a full
        // output pipe.
        val out = process.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        if (process.waitFor() != 0) throw IOException("${command[0]} failed")
        return out
    }

    // --- connections ------------------------------------------------------------

    /**
     * Opens [url] through the chosen proxy, applies [setup] and connects, so connect failures
     * surface here. Loopback hosts are always reached directly. A manual proxy that cannot be
     * reached gives [ProxyUnavailable]; an unreachable system proxy is skipped for a while.
     */
    @Throws(IOException::class)
    fun connect(url: URL, setup: (HttpURLConnection) -> Unit): HttpURLConnection {
        // URL.host keeps the brackets on an IPv6 literal, which is why "[::1]" is compared with
        // them.
        val loopback = url.host == "localhost" || url.host == "[::1]" || url.host.startsWith("127.")
        // Reads the mode once, so the route choice and the error handling below agree even if
        // `set` runs during the call.
        val mode = this.mode
        val addr = when {
            loopback || mode == Mode.DIRECT -> null
            mode == Mode.MANUAL -> parseAddress(manualAddress)
                ?: throw ProxyUnavailable("invalid proxy address").also { manualError = it.message!! }
            fallbackActive && System.currentTimeMillis() < fallbackUntil -> null
            else -> (system ?: detect()).route
        }
        if (addr == null) return open(url, Proxy.NO_PROXY, setup)
        return try {
            // Brackets are stripped here because InetSocketAddress needs the bare IPv6 host.
            open(url, Proxy(Proxy.Type.HTTP, InetSocketAddress(addr.host.trim('[', ']'), addr.port)), setup).also {
                if (mode == Mode.MANUAL) manualError = "" else fallbackActive = false
            }
        } catch (e: IOException) {
            // Only a proxy that cannot be reached at all counts as down; other failures are the
            // target's.
            if (reachable(addr)) throw e
            if (mode == Mode.MANUAL) {
                manualError = e.message ?: e.toString()
                throw ProxyUnavailable("proxy ${addr.label} unreachable: $manualError")
            }
            DangoLogger.warn("Listen Together: system proxy {} unreachable, connecting directly for now", addr.label)
            // Any error from the direct retry below reaches the caller unchanged.
            fallbackActive = true; fallbackUntil = System.currentTimeMillis() + FALLBACK_MS
            open(url, Proxy.NO_PROXY, setup)
        }
    }

    private fun open(url: URL, proxy: Proxy, setup: (HttpURLConnection) -> Unit): HttpURLConnection {
        val c = url.openConnection(proxy) as HttpURLConnection
        // `setup` runs before `connect`, so timeouts and headers it sets apply to the connection
        // attempt itself.
        setup(c)
        c.connect()
        return c
    }

    private fun reachable(addr: Addr): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(addr.host.trim('[', ']'), addr.port), 2_000) }
        true
    } catch (e: IOException) {
        false
    }
}
