package me.oblario.dango.party

import java.util.Properties

import me.oblario.dango.DangoMusic

/**
 * Firebase and relay settings, read from `firebase.properties` in the client directory,
 * falling back to the copy bundled in the jar.
 */
object FirebaseConfig {
    private val props: Properties by lazy {
        val p = Properties()
        // If the client directory cannot be resolved, this falls back to the bundled resource.
        val file = runCatching {
            DangoMusic.instance.clientDir.resolve("firebase.properties").toFile()
        }.getOrNull()
        val stream = if (file != null && file.isFile) {
            file.inputStream()
        } else {
            FirebaseConfig::class.java.getResourceAsStream("/firebase.properties")
        }
        // A missing or unreadable source leaves the properties empty, so every key gets its empty
        // default.
        try {
            stream?.use { p.load(it) }
        } catch (e: Exception) {
        }
        p
    }

    val API_KEY: String get() = props.getProperty("apiKey", "").trim()
    val DATABASE_URL: String get() = props.getProperty("databaseUrl", "").trim()
    val RELAY_URL: String get() = relayUrl(props.getProperty("relayUrl", ""))

    /**
     * Validates a configured relay origin: only `https://host[:port]` passes, with plain
     * `http://` allowed solely for a loopback host. Trailing slashes are dropped; anything
     * else yields an empty string.
     */
    @JvmStatic
    fun relayUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        // A path, query or credentials after the host fail the match and yield an empty string.
        val remote = Regex("""https://[A-Za-z0-9.-]+(:[0-9]{1,5})?""")
        val loopback = Regex("""http://(127\.0\.0\.1|localhost)(:[0-9]{1,5})?""")
        return if (trimmed.matches(remote) || trimmed.matches(loopback)) trimmed else ""
    }
}
