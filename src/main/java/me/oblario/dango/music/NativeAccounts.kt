/*
 * Keeps one signed-in account per music source in memory and persists it as a JSON session file in
 * the client directory; NETEASE is never read or written here. get loads a source's file once
 * under the shared lock, restoring only https cookies on the provider's domain, and caches the
 * account only if its user id and credential checks pass. save writes through a temporary file and
 * then updates the cache. A single background worker runs QQ renewals and profile fetches, and
 * their results are saved only if the cached account is still the same instance they started from,
 * so a logout or newer login wins. logout deletes the file and keeps the source marked as loaded.
 */
package me.oblario.dango.music

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import me.oblario.dango.DangoLogger
import me.oblario.dango.DangoMusic
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object NativeAccounts {
    /**
     * Current account per source, replaced by save and removed by logout; background tasks compare
     * entries by identity (===), not equality.
     */
    private val accounts = ConcurrentHashMap<MusicSource, NativeAccount>()
    /**
     * A source's file is read only the first time it is added here; save and logout add it too,
     * and nothing removes it.
     */
    private val loaded = ConcurrentHashMap.newKeySet<MusicSource>()
    private val lock = Any()
    /**
     * Account instance a profile fetch was last queued for, so repeated refreshProfile calls for
     * an unchanged account queue only one fetch.
     */
    private val profileAttempts = ConcurrentHashMap<MusicSource, NativeAccount>()
    /**
     * One thread runs renewals and profile fetches one at a time; daemon so it does not keep the
     * JVM alive.
     */
    private val profileWorker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "DangoMusic-account-profile").apply { isDaemon = true }
    }

    private fun path(source: MusicSource): Path =
        DangoMusic.instance.clientDir.resolve("${source.key}_session.json")

    /**
     * A renewal may be queued, but the current account is returned at once.
     */
    fun get(source: MusicSource): NativeAccount? = load(source)?.also(::renewIfDue)

    private fun load(source: MusicSource): NativeAccount? = synchronized(lock) {
        // loaded.add returns false after the first try, so a missing, unreadable or rejected file
        // is not retried.
        if (source != MusicSource.NETEASE && loaded.add(source)) try {
            val file = path(source)
            if (Files.isRegularFile(file)) {
                val json = JsonParser().parse(String(Files.readAllBytes(file))).asJsonObject
                // A source mismatch throws, and the empty catch below leaves nothing cached.
                require(text(json, "source") == source.key)
                val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                json.getAsJsonArray("cookies")?.forEach { element ->
                    val cookie = element.asJsonObject
                    val uri = URI(text(cookie, "origin"))
                    val domain = text(cookie, "domain")
                    // Any non-QQ source is checked against kugou.com; ".y.qq.com" passes through
                    // endsWith, while "evilqq.com" fails both tests.
                    val expected = if (source == MusicSource.QQ) "qq.com" else "kugou.com"
                    // Only restore secure cookies that belong to the provider's own domain
                    if (uri.scheme == "https" && AuthHttp.allowed(source, uri.host) &&
                        (domain.trimStart('.') == expected || domain.endsWith(".$expected"))
                    ) {
                        val expires = number(cookie, "expires")
                        // 0 marks a cookie with no expiry, matching what save writes for a
                        // negative maxAge.
                        if (expires == 0L || expires > System.currentTimeMillis()) {
                            cookies.cookieStore.add(
                                uri,
                                HttpCookie(text(cookie, "name"), text(cookie, "value"))
                                    .apply {
                                        this.domain = domain
                                        path = text(cookie, "path").ifEmpty { "/" }
                                        secure = true
                                        version = 0
                                        // Converts the absolute time back to seconds left, e.g.
                                        // expires 90,000 ms ahead gives maxAge 90.
                                        if (expires > 0) maxAge = (expires - System.currentTimeMillis()) / 1000
                                    }
                            )
                        }
                    }
                }
                // loginType defaults to 2, concept to false, and renewal is kept only for QQ.
                NativeAccount(
                    source, text(json, "userId"), text(json, "nickname"), text(json, "token"),
                    text(json, "deviceId"), cookies,
                    if (json.has("loginType")) number(json, "loginType").toInt() else 2,
                    text(json, "avatarUrl"),
                    json.get("concept")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
                    json.get("renewal")?.takeIf { it.isJsonObject && source == MusicSource.QQ }?.asJsonObject
                ).takeIf {
                    // The user id must be 1 to 20 digits and not all zeros: "000" is rejected,
                    // "0012" accepted.
                    it.userId.matches(Regex("[0-9]{1,20}")) &&
                        it.userId.any { ch -> ch != '0' } &&
                        if (source == MusicSource.QQ) {
                            // A QQ account needs a qqmusic_key cookie that survived the filtering
                            // above; other sources need a non-empty token.
                            cookies.cookieStore.cookies.any { it.name == "qqmusic_key" }
                        } else {
                            it.token.isNotEmpty()
                        }
                }?.let { accounts[source] = it }
            }
        } catch (e: Exception) {
        }
        // Returns whatever is cached, including an account saved earlier even if the file read
        // failed.
        accounts[source]
    }

    internal fun save(account: NativeAccount) = synchronized(lock) {
        // Applies the same user id rule as load, so a saved id can be read back.
        require(account.source != MusicSource.NETEASE &&
            account.userId.matches(Regex("[0-9]{1,20}")) && account.userId.any { it != '0' })
        val json = JsonObject().apply {
            addProperty("source", account.source.key)
            addProperty("userId", account.userId)
            addProperty("nickname", account.nickname)
            addProperty("token", account.token)
            addProperty("deviceId", account.deviceId)
            addProperty("loginType", account.loginType)
            addProperty("avatarUrl", account.avatarUrl)
            if (account.concept) addProperty("concept", true)
            account.renewal?.let { add("renewal", it) }
            add("cookies", JsonArray().apply {
                // Cookies are re-fetched per host through an https root URI, and that URI is
                // stored as origin so load's https check accepts it.
                account.cookies.cookieStore.getURIs().forEach { uri ->
                    account.cookies.cookieStore.get(URI("https://${uri.host}/"))
                        .filterNot(HttpCookie::hasExpired)
                        .forEach { cookie ->
                            add(JsonObject().apply {
                                addProperty("origin", "https://${uri.host}/")
                                addProperty("name", cookie.name)
                                addProperty("value", cookie.value)
                                addProperty("domain", cookie.domain ?: uri.host)
                                addProperty("path", cookie.path ?: "/")
                                // A negative maxAge is stored as 0; otherwise it becomes absolute
                                // milliseconds, e.g. maxAge 3600 gives now + 3,600,000.
                                addProperty(
                                    "expires",
                                    if (cookie.maxAge < 0) 0L
                                    else System.currentTimeMillis() + cookie.maxAge * 1000
                                )
                            })
                        }
                }
            })
        }
        val target = path(account.source)
        Files.createDirectories(target.parent)
        // Write to a sibling file first, then replace the session file in one move
        val temporary = target.resolveSibling("${target.fileName}.tmp")
        Files.write(temporary, json.toString().toByteArray())
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
        // The cache changes only after the file write and move succeed; an IOException leaves the
        // previous account cached.
        accounts[account.source] = account
        loaded.add(account.source)
    }

    private val renewAttempts = ConcurrentHashMap<MusicSource, Long>()

    private fun renewIfDue(account: NativeAccount) {
        if (!QqRenewal.due(account)) return
        val now = System.currentTimeMillis()
        val last = renewAttempts[account.source]
        // At most one renewal attempt per source every 600,000 ms (10 minutes), whether or not the
        // last one succeeded.
        if (last != null && now - last < 10 * 60_000) return
        renewAttempts[account.source] = now
        profileWorker.execute {
            try {
                QqAppSession().renew(account)?.let {
                    synchronized(lock) {
                        // Skips saving if the account was replaced or logged out during renewal;
                        // the lock is reentrant, so save's own synchronized does not block.
                        if (accounts[account.source] === account) save(it)
                    }
                }
            } catch (e: Exception) {
                // Only the exception class name is logged.
                DangoLogger.warn("QQ Music login renewal failed: {}", e.javaClass.simpleName)
            }
        }
    }

    fun refreshProfile(source: MusicSource) {
        if (source == MusicSource.NETEASE) return
        val account = get(source) ?: return
        // Nothing to fetch once both nickname and avatar are known.
        if (account.nickname.isNotEmpty() && account.avatarUrl.isNotEmpty()) return
        synchronized(lock) {
            // Stops if the account was replaced, or if a fetch for this same instance is already
            // queued.
            if (accounts[source] !== account || profileAttempts[source] === account) return
            profileAttempts[source] = account
        }
        profileWorker.execute {
            try {
                // For QQ, the callback lets the fetch check that the account is still current. For
                // other sources, the avatar comes from the Pic part of the cookie, falling back to
                // the KugooPic cookie, and every other field is copied except renewal.
                val profile = if (source == MusicSource.QQ) {
                    QqAppSession().profile(account) { accounts[source] === account }
                } else KugouWeb.cookiePart(account.cookies, "Pic").ifEmpty { cookie(account.cookies, "KugooPic") }
                    .let { KugouCatalog.image(it) }
                    .let { avatar ->
                        NativeAccount(
                            source, account.userId, account.nickname, account.token,
                            account.deviceId, account.cookies, account.loginType,
                            avatar.ifEmpty { account.avatarUrl }, account.concept
                        )
                    }
                // Writes only if the account is still current and something changed.
                updateProfileIfCurrent(account, profile)
            } catch (e: Exception) {
            }
        }
    }

    internal fun updateProfileIfCurrent(expected: NativeAccount, updated: NativeAccount) =
        synchronized(lock) {
            // Saves only when the expected instance is still cached, the source and user id match,
            // and the nickname or avatar differs; otherwise it does nothing.
            if (accounts[expected.source] === expected &&
                updated.source == expected.source &&
                updated.userId == expected.userId &&
                (updated.nickname != expected.nickname || updated.avatarUrl != expected.avatarUrl)
            ) save(updated)
        }

    @Throws(IOException::class)
    fun logout(source: MusicSource) = synchronized(lock) {
        // The file is deleted first, so if deletion throws, the cached account stays.
        Files.deleteIfExists(path(source))
        accounts.remove(source)
        // Marking the source as loaded stops a later get from trying the file again.
        loaded += source
    }

    internal fun cookie(manager: CookieManager, name: String): String =
        manager.cookieStore.cookies.firstOrNull { it.name == name && !it.hasExpired() }?.value ?: ""

    internal fun hash33(value: String, seed: Int = 5381): Int {
        var hash = seed
        // Int arithmetic wraps on overflow, e.g. "a" gives 5381 * 33 + 97 = 177670.
        value.forEach { hash = hash * 33 + it.code }
        // Clearing the sign bit keeps the result non-negative.
        return hash and Int.MAX_VALUE
    }
}
