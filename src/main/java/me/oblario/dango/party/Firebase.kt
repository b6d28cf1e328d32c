/*
 * Makes Firebase Realtime Database requests over REST as a PartyTransport, signing in as an
 * anonymous user and keeping the ID token fresh. Each database call goes through db, which runs
 * ensureAuth first and then call, which records lastStatus and lastFailure. Only 2xx answers come
 * back from db. syncClock estimates the gap between the server clock and the local clock so
 * serverNow can follow server time. listen runs a daemon thread that reads a server-sent event
 * stream and reconnects after waits that double from 1 s to 30 s; it returns a function that stops
 * that thread.
 */
package me.oblario.dango.party

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import me.oblario.dango.DangoLogger

/**
 * Firebase Realtime Database over REST, with anonymous Firebase Auth. Requests go through
 * [FirebaseEndpoints] (relay first, then the direct hosts) and [PartyHttp].
 */
object Firebase : PartyTransport {
    /**
     * Created on first use, from the relay URL and the database URL.
     */
    private val endpoints by lazy { FirebaseEndpoints(FirebaseConfig.RELAY_URL, FirebaseConfig.DATABASE_URL) }

    /**
     * Only checks that the two settings are non-empty; it never contacts the service.
     */
    override val configured: Boolean
        get() = FirebaseConfig.API_KEY.isNotEmpty() && FirebaseConfig.DATABASE_URL.isNotEmpty()
    /**
     * Volatile because the stream thread in listen also writes it; unreachable sets it to -1 when
     * no answer arrived.
     */
    @Volatile override var lastStatus: Int = 0; private set
    @Volatile override var lastFailure: PartyTransport.Failure? = null; private set
    /**
     * Empty until the first successful sign-in; a fresh sign-up replaces it with a new anonymous
     * user's id.
     */
    @Volatile override var uid: String = ""; private set
    override val route: PartyTransport.Route get() = endpoints.route

    /**
     * Guards refreshToken and expiresAt; idToken is volatile because db and listen read it outside
     * the lock.
     */
    private val authLock = Any()
    @Volatile private var idToken = ""
    private var refreshToken = ""
    private var expiresAt = 0L
    /** Server clock minus local clock, in ms. */
    @Volatile private var offset = 0L

    // --- auth ------------------------------------------------------------------

    override fun ensureAuth(): Boolean = synchronized(authLock) {
        // A token with less than a minute left is renewed first.
        if (idToken.isNotEmpty() && System.currentTimeMillis() < expiresAt - 60_000L) return true
        // The refresh request sends a form body, with the API key in the query.
        if (refreshToken.isNotEmpty()) {
            val form = "grant_type=refresh_token&refresh_token=" + enc(refreshToken)
            val res = call(FirebaseEndpoints.Target.REFRESH) {
                endpoints.send(FirebaseEndpoints.Target.REFRESH, "", "key=" + enc(FirebaseConfig.API_KEY), "POST",
                    form.toByteArray(), "application/x-www-form-urlencoded")
            } ?: return false
            val o = json(res) as? JsonObject
            // The refresh answer uses snake_case field names, unlike the sign-up answer below; a
            // missing field or a non-2xx answer falls through to sign-up.
            if (o != null && res.code in 200..299 && signedIn(o, "id_token", "refresh_token", "expires_in", "user_id")) return true
            // A refresh token the service no longer takes: start over with a new anonymous user.
        }
        val res = call(FirebaseEndpoints.Target.SIGN_UP) {
            endpoints.send(FirebaseEndpoints.Target.SIGN_UP, "", "key=" + enc(FirebaseConfig.API_KEY), "POST",
                """{"returnSecureToken":true}""".toByteArray(), "application/json")
        } ?: return false
        val o = json(res) as? JsonObject
        return o != null && res.code in 200..299 && signedIn(o, "idToken", "refreshToken", "expiresIn", "localId")
    }

    /**
     * Succeeds only when both the token and the user id are present; a missing refresh token keeps
     * the previous one.
     */
    private fun signedIn(o: JsonObject, id: String, refresh: String, expires: String, user: String): Boolean {
        val token = str(o, id)
        val userId = str(o, user)
        if (token.isEmpty() || userId.isEmpty()) return false
        idToken = token
        refreshToken = str(o, refresh).ifEmpty { refreshToken }
        // The lifetime is in seconds: "3600" gives now + 3,600,000 ms, and ensureAuth treats the
        // token as stale 60 s before that.
        expiresAt = System.currentTimeMillis() + (str(o, expires).toLongOrNull() ?: 3600L) * 1000L
        uid = userId
        return true
    }

    // --- clock -----------------------------------------------------------------

    override fun syncClock() {
        // The server stamps its own time into the write and echoes it; the midpoint of the round
        // trip stands for the moment it was stamped. Signing in first keeps it out of that trip.
        if (!ensureAuth()) return
        val sent = System.currentTimeMillis()
        // The body is the server-timestamp placeholder, so the reply is the time the server
        // stored.
        val res = db("PUT", "clock/$uid", serverTimestamp()) ?: return
        val back = System.currentTimeMillis()
        val stamp = json(res)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull() ?: return
        // Example: sent 1000, back 1200, stamp 5100 gives offset 5100 - 1100 = 4000.
        offset = stamp - (sent + back) / 2
    }

    /**
     * The offset stays 0 until a syncClock succeeds, so this is plain local time until then.
     */
    override fun serverNow(): Long = System.currentTimeMillis() + offset

    override fun serverTimestamp(): JsonElement = JsonObject().apply { addProperty(".sv", "timestamp") }

    // --- database --------------------------------------------------------------

    override fun getWithEtag(path: String): PartyTransport.Snapshot? {
        // The header asks the server to return the ETag; an empty body becomes JsonNull.
        val res = db("GET", path, null, mapOf("X-Firebase-ETag" to "true")) ?: return null
        return PartyTransport.Snapshot(json(res) ?: JsonNull.INSTANCE, res.etag)
    }

    /**
     * With a null etag no if-match header is sent, so the write is an unconditional PUT.
     */
    override fun putIfUnchanged(path: String, value: JsonElement, etag: String?): JsonElement? {
        // A 412 (someone wrote first) is not 2xx, so it gives null like any refusal.
        val res = db("PUT", path, value, if (etag != null) mapOf("if-match" to etag) else emptyMap()) ?: return null
        return json(res) ?: JsonNull.INSTANCE
    }

    /**
     * Null means no 2xx answer; JsonNull means an answer whose body was empty or did not parse.
     */
    override fun get(path: String): JsonElement? = db("GET", path, null)?.let { json(it) ?: JsonNull.INSTANCE }

    override fun put(path: String, value: JsonElement): JsonElement? =
        db("PUT", path, value)?.let { json(it) ?: JsonNull.INSTANCE }

    override fun patch(path: String, value: JsonElement): JsonElement? =
        db("PATCH", path, value)?.let { json(it) ?: JsonNull.INSTANCE }

    override fun delete(path: String): JsonElement? = db("DELETE", path, null)?.let { json(it) ?: JsonNull.INSTANCE }

    /** One DB request; null unless it was answered with 2xx. */
    private fun db(method: String, path: String, value: JsonElement?, headers: Map<String, String> = emptyMap()): PartyHttp.Result? {
        // A failed sign-in returns null before any database request is made, and lastStatus then
        // holds the auth call's result.
        if (!ensureAuth()) return null
        val res = call(FirebaseEndpoints.Target.DB) {
            endpoints.send(FirebaseEndpoints.Target.DB, path, "auth=" + enc(idToken), method,
                value?.toString()?.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)
        } ?: return null
        // A non-2xx code has already been stored in lastStatus by call before it is dropped here.
        return res.takeIf { it.code in 200..299 }
    }

    /** Runs a request and records its status, or why it never got an answer. */
    private fun call(target: FirebaseEndpoints.Target, request: () -> PartyHttp.Result): PartyHttp.Result? = try {
        // Any answer, even an error code, clears lastFailure.
        request().also { lastStatus = it.code; lastFailure = null }
    } catch (e: PartyProxy.ProxyUnavailable) {
        // Caught before IOException, and handed on as one, so the general branch below does not
        // take it.
        unreachable(PartyTransport.Failure.PROXY_UNREACHABLE, e)
    } catch (e: IOException) {
        // With a relay configured, every I/O error is put down to the relay; without one, the
        // target decides between the server and the auth service.
        unreachable(when {
            endpoints.hasRelay -> PartyTransport.Failure.RELAY_UNREACHABLE
            target == FirebaseEndpoints.Target.DB -> PartyTransport.Failure.SERVER_UNREACHABLE
            else -> PartyTransport.Failure.AUTH_UNREACHABLE
        }, e)
    }

    private fun unreachable(failure: PartyTransport.Failure, e: IOException): PartyHttp.Result? {
        DangoLogger.warn("Listen Together: request failed: {}", e.toString())
        lastStatus = -1; lastFailure = failure
        return null
    }

    // --- event stream ----------------------------------------------------------

    override fun listen(path: String, onEvent: (PartyEvent) -> Unit): () -> Unit {
        // The flag and the connection are shared by the stream thread and the stop function, so
        // that the stop function can end a read.
        val open = AtomicBoolean(true)
        val conn = AtomicReference<HttpURLConnection?>()
        Thread({
            var backoff = 1_000L
            while (open.get()) {
                try {
                    // If sign-in fails, the loop goes on to the backoff wait and tries again.
                    if (ensureAuth()) {
                        val c = endpoints.openStream(path, "auth=" + enc(idToken), STREAM_READ_TIMEOUT_MS)
                        conn.set(c)
                        // The flag is checked again because the stop function may run while the
                        // stream is connecting; a non-200 code is only recorded.
                        if (open.get() && c.responseCode == 200) {
                            BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8)).use { reader ->
                                PartyHttp.readSse(reader, open::get) { event, data ->
                                    when (event) {
                                        // The token ran out: get a fresh one and reconnect.
                                        "auth_revoked" -> { synchronized(authLock) { expiresAt = 0L }; false }
                                        // The server ended this listen (rules): reconnect later.
                                        "cancel" -> false
                                        else -> {
                                            // Returning true keeps reading, and false ends this
                                            // connection so the loop reconnects.
                                            val e = PartyEvent.fromSse(event, data)
                                            // The wait resets to 1 s only after an event has been
                                            // delivered.
                                            if (e != null && open.get()) { backoff = 1_000L; onEvent(e) }
                                            true
                                        }
                                    }
                                }
                            }
                        } else if (open.get()) lastStatus = c.responseCode
                    }
                } catch (e: IOException) {
                    if (open.get()) DangoLogger.warn("Listen Together: room stream dropped: {}", e.toString())
                }
                // Each attempt disconnects here, whether it ended normally or by an error.
                conn.getAndSet(null)?.disconnect()
                if (!open.get()) break
                // An interrupt during the wait ends the thread.
                try { Thread.sleep(backoff) } catch (e: InterruptedException) { break }
                // Successive waits are 1, 2, 4, 8 and 16 s, then 30 s from then on.
                backoff = (backoff * 2).coerceAtMost(30_000L)
            }
        }, "Dango-PartyStream").apply { isDaemon = true }.start()
        // Stops the loop at its next check of the flag and drops the current connection.
        return {
            open.set(false)
            // Closing the connection waits for a read in progress, so it goes on its own thread.
            conn.get()?.let { c -> Thread { c.disconnect() }.apply { isDaemon = true }.start() }
        }
    }

    // --- helpers ---------------------------------------------------------------

    private fun json(res: PartyHttp.Result): JsonElement? = try {
        // A missing or empty body gives null, and so does a body that does not parse.
        res.body?.takeIf { it.isNotEmpty() }?.let { JsonParser().parse(String(it, Charsets.UTF_8)) }
    } catch (e: Exception) {
        null
    }

    /**
     * A missing key or a value that is not a primitive reads as an empty string, which signedIn
     * treats as absent.
     */
    private fun str(o: JsonObject, key: String): String =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Read timeout passed to openStream; a stream that times out with an IOException is
     * reconnected after the backoff wait.
     */
    private const val STREAM_READ_TIMEOUT_MS = 60_000
}
