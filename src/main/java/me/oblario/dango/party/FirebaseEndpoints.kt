package me.oblario.dango.party

import java.io.IOException
import java.net.HttpURLConnection

import me.oblario.dango.DangoLogger

/**
 * Builds URLs for the three Firebase-shaped targets and sends requests over the relay while it
 * is usable, falling back to the direct Firebase hosts otherwise.
 */
class FirebaseEndpoints(
    private val relayBase: String,
    private val dbBase: String,
    private val idBase: String = "https://identitytoolkit.googleapis.com",
    private val tokenBase: String = "https://securetoken.googleapis.com",
) {
    enum class Target { SIGN_UP, REFRESH, DB }

    val hasRelay: Boolean get() = relayBase.isNotEmpty()

    /**
     * Starts as RELAY when one is configured and then tracks the route last used; other threads
     * read it.
     */
    @Volatile var route: PartyTransport.Route =
        if (hasRelay) PartyTransport.Route.RELAY else PartyTransport.Route.DIRECT
        private set

    /**
     * Epoch milliseconds until which the relay is skipped; 0 means it has never been marked down.
     */
    @Volatile private var relayDownUntil = 0L

    /**
     * The URL for [target], built on the relay base when [viaRelay] is set and on the direct
     * host otherwise. An empty [query] adds no `?`.
     */
    fun url(target: Target, path: String, query: String, viaRelay: Boolean): String {
        val base = when (target) {
            Target.SIGN_UP -> (if (viaRelay) "$relayBase/id" else idBase) +
                "/v1/accounts:signUp"
            Target.REFRESH -> (if (viaRelay) "$relayBase/token" else tokenBase) + "/v1/token"
            // The path is trimmed of slashes, so "/rooms/a/" becomes base + "/rooms/a.json".
            // SIGN_UP and REFRESH ignore the path.
            Target.DB -> ((if (viaRelay) "$relayBase/db" else dbBase.trimEnd('/')) +
                '/' + path.trim('/') + ".json")
        }
        return if (query.isEmpty()) base else "$base?$query"
    }

    // --- direct requests: relay first, silent direct fallback --------------

    /** True when there is a relay and no failure window is open. */
    private fun relayUsable() =
        hasRelay && System.currentTimeMillis() >= relayDownUntil

    private fun relayDown(reason: String) {
        // One warn per freshly-opened window, not one per request.
        if (System.currentTimeMillis() >= relayDownUntil) {
            DangoLogger.warn(
                "Listen Together: relay unavailable ({}), using Firebase directly for now",
                reason,
            )
        }
        // Every failure restarts a full RELAY_DOWN_MS window from now, even when one is already
        // open.
        relayDownUntil = System.currentTimeMillis() + RELAY_DOWN_MS
        route = PartyTransport.Route.RELAY_DOWN
    }

    private fun direct() {
        // With a relay configured, a direct request reports RELAY_DOWN, not DIRECT.
        route = if (hasRelay) PartyTransport.Route.RELAY_DOWN else PartyTransport.Route.DIRECT
    }

    /**
     * Relay first; a reply without the relay marker or a transport error marks the relay down
     * and the request is retried directly. [PartyProxy.ProxyUnavailable] propagates untouched.
     * A non-relayed reply to a DB write is returned as is, and a non-GET request that may
     * already have been sent is not re-sent directly.
     */
    @Throws(IOException::class)
    fun send(
        target: Target,
        path: String,
        query: String,
        method: String,
        body: ByteArray?,
        contentType: String?,
        headers: Map<String, String> = emptyMap(),
    ): PartyHttp.Result {
        if (relayUsable()) {
            try {
                val res = PartyHttp.send(
                    method, url(target, path, query, true), body, contentType, headers,
                )
                if (res.relayed) {
                    route = PartyTransport.Route.RELAY
                    return res
                }
                relayDown("no relay marker, HTTP ${res.code}")
                // The write was answered by something, so re-sending it directly could apply it
                // twice.
                if (target == Target.DB && method != "GET") return res
            } catch (e: PartyProxy.ProxyUnavailable) {
                // Caught before IOException so this failure never marks the relay down or retries
                // directly.
                throw e
            } catch (e: IOException) {
                // A transport error does not prove the request never arrived — it may have
                // been delivered before the connection died — so a write (other than GET) that
                // may have been sent is not retried direct here; the error itself becomes the
                // outage mark.
                relayDown(e.toString())
                if (e !is PartyHttp.NotSent && method != "GET") throw e
            }
        }
        direct()
        // Transport errors from the direct attempt go to the caller without any retry.
        return PartyHttp.send(method, url(target, path, query, false), body, contentType, headers)
    }

    /**
     * Opens a held-open DB stream, over the relay while it is usable. A reply without the relay
     * marker is dropped and marks the relay down, as does a transport error; the stream is then
     * opened directly. [PartyProxy.ProxyUnavailable] propagates untouched.
     */
    @Throws(IOException::class)
    fun openStream(path: String, query: String, readTimeoutMs: Int): HttpURLConnection {
        if (relayUsable()) {
            try {
                val c = PartyHttp.openStream(url(Target.DB, path, query, true), readTimeoutMs)
                // Reading the code sends the request, so relay connection failures land in the
                // IOException catch.
                val code = c.responseCode
                val viaRelay = c.getHeaderField(PartyHttp.RELAY_HEADER) != null
                if (viaRelay) {
                    route = PartyTransport.Route.RELAY
                    return c
                }
                // The unmarked connection is closed before the direct attempt so that it is not
                // left open.
                c.disconnect()
                relayDown("no relay marker, HTTP $code")
            } catch (e: PartyProxy.ProxyUnavailable) {
                throw e
            } catch (e: IOException) {
                relayDown(e.toString())
            }
        }
        direct()
        // Reading the response code sends the request, so connection failures surface here.
        val c = PartyHttp.openStream(url(Target.DB, path, query, false), readTimeoutMs)
        c.responseCode
        return c
    }

    companion object {
        /** How long a failure keeps the relay out of use. */
        const val RELAY_DOWN_MS = 60_000L
    }
}
