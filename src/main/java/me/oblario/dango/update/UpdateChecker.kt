package me.oblario.dango.update

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import me.oblario.dango.party.FirebaseConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Background check of the latest release. Versions come from the `version` /
 * `target` in `dangomusic-build.properties`: a given jar only matches its own
 * target, so its download link is resolved by the `+target` suffix of the
 * jar name. Jars without a resolved version don't check at all.
 *
 * Asks the dango-relay `/update` route first (when a relay is configured),
 * with a fallback to the public GitHub API if the relay doesn't answer.
 *
 * Entire process is best effort: any network/parse error is swallowed (at
 * most a warning in the log) and no indicator is shown.
 */
object UpdateChecker {

    /** What a release exposes: only what is used is typed. */
    class Release(val version: String, val page: String, val assets: List<Pair<String, String>>)

    /** Available update: target version and where to get it. */
    class Info(val version: String, val page: String, val download: String)

    /** Current jar version and target (from the build properties). */
    val currentVersion: String
        get() = build.first
    val target: String
        get() = build.second

    private val build: Pair<String, String> by lazy {
        try {
            val p = Properties()
            UpdateChecker::class.java.getResourceAsStream("/dangomusic-build.properties")
                ?.use { p.load(it) }
            val v = p.getProperty("version", "").trim()
            val t = p.getProperty("target", "").trim()
            // A value starting with "$" is an unresolved placeholder and counts as missing.
            Pair(if (v.startsWith("$")) "" else v, if (t.startsWith("$")) "" else t)
        } catch (e: Exception) {
            Pair("", "")
        }
    }

    private val started = AtomicBoolean(false)
    private var ticks = 0

    /** Update found, or null. Written by the background thread. */
    @Volatile
    var available: Info? = null
        private set

    private fun cacheFile(): File? = try {
        DangoMusic.instance.clientDir.resolve("update_check.json").toFile()
    } catch (e: Throwable) {
        null
    }

    /** Called on each tick; starts the check once after START_DELAY_TICKS ticks while enabled. */
    fun tick(enabled: Boolean) {
        // Ticks are counted only while enabled and are never reset.
        if (!enabled || started.get()) return
        ticks++
        if (ticks < START_DELAY_TICKS) return
        // compareAndSet lets only one caller start the thread, so the check runs at most once per
        // process.
        if (!started.compareAndSet(false, true)) return
        Thread({
            try {
                check()
            } catch (e: Exception) {
                DangoLogger.warn("Update check failed: {}", e.toString())
            }
        }, "Dango-UpdateCheck").apply { isDaemon = true }.start()
    }

    private fun check() {
        val current = currentVersion
        if (current.isEmpty()) return // no version in the build properties: nothing to compare
        val cache = readCache()
        val now = System.currentTimeMillis()
        // A cache younger than CACHE_MS is reused without any request. Otherwise a fresh answer is
        // fetched and cached; if that fails, the stale cached release is used, and with no cache
        // at all the check ends.
        val remote = if (cache != null && now - cache.first < CACHE_MS) cache.second
        else {
            val answer = fetchLatest(FirebaseConfig.RELAY_URL, GITHUB_LATEST)
            if (answer != null) writeCache(now, answer)
            answer ?: cache?.second
        } ?: return
        available = infoFor(remote, current, target)
        available?.let { DangoLogger.info("Dango Music {} is available (this is {})", it.version, current) }
    }

    /** Newer update, with the download for this target if there is one, or null. */
    @JvmStatic
    fun infoFor(release: Release, current: String, target: String): Info? {
        // An empty version, or one not newer than the current one, yields null, which also clears
        // available in check().
        if (release.version.isEmpty() || compareVersions(release.version, current) <= 0) return null
        val jar = "DangoMusic-${release.version}+$target.jar"
        // The asset must be named exactly "DangoMusic-<version>+<target>.jar"; without a match the
        // link falls back to the release page.
        val download = release.assets.firstOrNull { it.first == jar }?.second ?: release.page
        return Info(release.version, release.page, download)
    }

    /** True if the found update is new and the player hasn't been notified
     *  yet (once per version). */
    fun shouldNotify(): Boolean {
        val info = available ?: return false
        // If nothing has been recorded yet, "" never equals a version, so the player is notified.
        return readNotified() != info.version
    }

    fun markNotified() {
        val info = available ?: return
        try {
            val f = cacheFile() ?: return
            val o = readJson(f) ?: JsonObject()
            o.addProperty("notified", info.version)
            f.parentFile.mkdirs()
            f.writeText(o.toString(), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // best effort
        }
    }

    private fun readNotified(): String = try {
        cacheFile()?.let { readJson(it)?.get("notified")?.asString } ?: ""
    } catch (e: Exception) {
        ""
    }

    private fun readJson(f: File): JsonObject? {
        if (!f.isFile) return null
        // A JSON value that is not an object gives null; malformed text throws, and the callers
        // catch that.
        return JsonParser().parse(f.readText(StandardCharsets.UTF_8)) as? JsonObject
    }

    /** Last known release, with when it was asked (ms). */
    private fun readCache(): Pair<Long, Release>? = try {
        val o = cacheFile()?.let { readJson(it) }
        val at = o?.get("checkedAt")?.asLong
        // The cached release goes back through parse, so it must pass the same version and URL
        // checks as a live answer.
        val r = (o?.get("release") as? JsonObject)?.let { parse(it) }
        if (at != null && r != null) Pair(at, r) else null
    } catch (e: Exception) {
        null
    }

    private fun writeCache(at: Long, r: Release) {
        try {
            val f = cacheFile() ?: return
            // The existing file is read first so that the "notified" key survives a cache write;
            // markNotified does the same for "checkedAt" and "release".
            val o = readJson(f) ?: JsonObject()
            o.addProperty("checkedAt", at)
            o.add("release", JsonObject().apply {
                addProperty("version", r.version)
                addProperty("page", r.page)
                add("assets", JsonArray().apply {
                    for ((name, url) in r.assets) {
                        add(JsonObject().apply {
                            addProperty("name", name)
                            addProperty("url", url)
                        })
                    }
                })
            })
            f.parentFile.mkdirs()
            f.writeText(o.toString(), StandardCharsets.UTF_8)
        } catch (e: Exception) {
            // best effort
        }
    }

    // -- remote fetch ----------------------------------------------------

    const val GITHUB_LATEST =
        "https://api.github.com/repos/example-dev/DangoMusic/releases/latest"

    /** Tries the dango-relay `/update` route and (if it fails) falls back to
     *  the public GitHub API. Returns null if neither answers
     *  (best effort). `relayBase` points to dango-relay; `githubUrl` is the GitHub fallback. */
    @JvmStatic
    fun fetchLatest(relayBase: String, githubUrl: String): Release? {
        if (!relayBase.isEmpty()) {
            try {
                get("$relayBase/update")?.let { o -> parse(o)?.let { return it } }
            } catch (e: Exception) {
                DangoLogger.warn("Update check via relay failed: {}", e.toString())
            }
        }
        return try {
            get(githubUrl)?.let { parse(it) }
        } catch (e: Exception) {
            DangoLogger.warn("Update check via GitHub failed: {}", e.toString())
            null
        }
    }

    private fun get(url: String): JsonObject? {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 5000
            c.readTimeout = 10000
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("User-Agent", "DangoMusic/${currentVersion.ifEmpty { "dev" }}")
            // A non-200 status yields null, and for the relay this falls through to the GitHub
            // request.
            if (c.responseCode != 200) return null
            val out = ByteArrayOutputStream()
            c.inputStream.use {
                val buf = ByteArray(8192)
                while (true) {
                    val n = it.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each chunk, so up to MAX_BYTES plus one buffer is
                    // read before the answer is rejected.
                    if (out.size() > MAX_BYTES) throw IOException("update answer too large")
                }
            }
            return JsonParser().parse(String(out.toByteArray(), StandardCharsets.UTF_8)) as? JsonObject
        } finally {
            c.disconnect()
        }
    }

    /** Parses a JSON from the GitHub API (it has `tag_name`) or in the
     *  dango-relay `/update` / cache format. */
    @JvmStatic
    fun parse(o: JsonObject): Release? {
        val github = o.has("tag_name")
        val raw = text(o, if (github) "tag_name" else "version")
        val version = raw.removePrefix("v").trim()
        // Accepts "1.2.3" or "1.2.3-beta.1" once a leading "v" is removed; build metadata such as
        // "+x" rejects the release.
        if (!version.matches(Regex("""\d+(\.\d+)*(-[0-9A-Za-z.]+)?"""))) return null
        // A page that fails safe() rejects the whole release, while a failing asset is only
        // dropped.
        val page = text(o, if (github) "html_url" else "page").takeIf { safe(it) } ?: return null
        val assets = (o.get("assets") as? JsonArray)?.mapNotNull { e ->
            val a = e as? JsonObject ?: return@mapNotNull null
            val name = text(a, "name")
            val url = text(a, if (github) "browser_download_url" else "url")
            if (!name.endsWith(".jar") || !safe(url)) null else Pair(name, url)
        } ?: emptyList()
        return Release(version, page, assets)
    }

    private fun text(o: JsonObject, key: String): String {
        val e = o.get(key)
        // Missing or non-primitive values read as "".
        return if (e != null && e.isJsonPrimitive) e.asString ?: "" else ""
    }

    private fun safe(url: String): Boolean = url.startsWith("https://github.com/") && url.none { it.isWhitespace() }

    // -- version comparison (semver): negative if a < b, 0 equal, positive if a > b --

    @JvmStatic
    fun compareVersions(a: String, b: String): Int {
        val (am, ap) = split(a)
        val (bm, bp) = split(b)
        for (i in 0 until maxOf(am.size, bm.size)) {
            // Missing main components count as 0, so "1.2" equals "1.2.0".
            val d = (am.getOrElse(i) { 0 }).compareTo(bm.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        // If either side has no pre-release, the one without ranks higher: "1.0" against
        // "1.0-rc.1" gives 1 - 0 = 1, and two plain versions give 0.
        if (ap.isEmpty() || bp.isEmpty()) return bp.size.compareTo(0) - ap.size.compareTo(0) // no pre-release > with pre-release
        for (i in 0 until maxOf(ap.size, bp.size)) {
            // With an equal prefix, the shorter pre-release list is lower, so "rc" sorts before
            // "rc.1".
            val x = ap.getOrNull(i) ?: return -1
            val y = bp.getOrNull(i) ?: return 1
            val xi = x.toIntOrNull()
            val yi = y.toIntOrNull()
            val d = when {
                xi != null && yi != null -> xi.compareTo(yi)
                // A numeric identifier ranks below an alphanumeric one; two words compare by plain
                // string order.
                xi != null -> -1
                yi != null -> 1
                else -> x.compareTo(y)
            }
            if (d != 0) return d
        }
        return 0
    }

    private fun split(v: String): Pair<List<Int>, List<String>> {
        val main = v.substringBefore('-')
        // Only the first '-' splits: "1.0-rc.1" gives main "1.0" and pre ["rc", "1"].
        val pre = if (v.contains('-')) v.substringAfter('-').split('.').filter { it.isNotEmpty() } else emptyList()
        // A non-numeric main component becomes 0.
        return main.split('.').map { it.toIntOrNull() ?: 0 } to pre
    }

    /**
     * 12 h = 43,200,000 ms.
     */
    private const val CACHE_MS = 12L * 60 * 60 * 1000 // one check every 12 h
    private const val START_DELAY_TICKS = 200 // ~10 s of ticks
    /**
     * 1 MiB = 1,048,576 bytes.
     */
    private const val MAX_BYTES = 1 shl 20
}
