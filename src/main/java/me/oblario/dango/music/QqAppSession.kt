/*
 * Signs in and checks QQ Music app accounts by posting JSON envelopes to one QQ Music endpoint
 * through a transport function that can be swapped out. profile() refreshes the nickname and
 * avatar of a stored account. complete() turns a phone-confirmed QR payload into an account: it
 * first tries a LoginServer exchange, then falls back to the payload's own credentials. renew()
 * asks LoginServer for a fresh key and keeps it only if it still names the same user and passes
 * verification. Each path builds a Candidate (an account plus its key), then verify() sends
 * GetLoginUserInfo and checks the reply.
 */
package me.oblario.dango.music

import com.google.gson.JsonObject
import me.oblario.dango.DangoLogger
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.URI
import java.util.concurrent.CancellationException

/**
 * The default transport posts the request body with the given cookie jar and parses the reply as
 * JSON, and the default pause sleeps 300 ms. Both can be replaced through the constructor.
 */
internal class QqAppSession(
    private val transport: (JsonObject, CookieManager) -> JsonObject = { request, cookies ->
        AuthHttp.request(
            MusicSource.QQ,
            "https://u.y.qq.com/cgi-bin/musicu.fcg",
            cookies,
            request.toString(),
        ).json()
    },
    private val pause: () -> Unit = { Thread.sleep(300) },
) {
    // Returns the account unchanged when it has no qqmusic_key cookie or when verification gives a
    // non-zero code. On success it copies in the nickname and avatar from the reply, keeping the
    // old values where the reply has none.
    fun profile(
        account: NativeAccount,
        active: () -> Boolean,
    ): NativeAccount {
        require(account.source == MusicSource.QQ)

        val key = NativeAccounts.cookie(account.cookies, "qqmusic_key")
        if (key.isEmpty()) {
            return account
        }

        // The Candidate reuses the account's own cookie jar, so verify sends the stored cookies.
        val candidate = Candidate(account, key)
        val reply = verify(candidate, active)
        return if (reply.code == 0L) accountWithProfile(candidate, reply.data) else account
    }

    fun complete(
        payload: JsonObject,
        qrId: String,
        active: () -> Boolean,
    ): NativeAccount {
        // A missing cookies object throws at once. A missing uin or key entry becomes an empty
        // string, which candidate() then rejects.
        val values =
            payload.getAsJsonObject("cookies")
                ?: throw SourceAccessException(
                    "The phone confirmation did not include login credentials. Please retry.",
                )
        val user = values.getAsJsonObject("qqmusic_uin")?.let { it.text("value") }.orEmpty()
        val ticket = values.getAsJsonObject("qqmusic_key")?.let { it.text("value") }.orEmpty()
        // This runs candidate() first, which rejects a user that is not a positive decimal of
        // at most 19 digits. That makes user.toLong() below safe from throwing.
        val original =
            candidate(
                user,
                ticket,
                JsonObject(),
                CookieManager(
                    null,
                    CookiePolicy.ACCEPT_ORIGINAL_SERVER,
                ),
            )
        // After any of these codes a verify is sent once more after pause(). An exchange that
        // fails with one of them is also not the code reported by reject() below.
        val retry = setOf(1000L, 104400L, 104401L)

        ensureActive(active)

        val params = JsonObject()
        params.addProperty("musicid", user.toLong())
        params.addProperty("qrCodeID", qrId)
        params.addProperty("token", ticket)
        params.addProperty("loginType", 6)
        params.addProperty("needCookie", 1)

        val request = request("music.login.LoginServer", "Login", params)
        // The login type 6 goes both into the params and into comm as tmeLoginType.
        request.getAsJsonObject("comm").addProperty("tmeLoginType", 6)

        // The exchange gets its own jar, which candidate() fills with the exchanged uin and key,
        // so the converted account never shares cookies with the original one.
        val exchangedCookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        val exchanged = call("exchange", request, exchangedCookies, active)
        val data = exchanged.data

        if (exchanged.code == 0L && data != null) {
            val musicId = data.text("musicid")
            // musicid is preferred, and str_musicid is used only when musicid is empty.
            val id = if (musicId.isEmpty()) data.text("str_musicid") else musicId
            val converted =
                try {
                    // An unusable id or key from the exchange becomes null instead of throwing, so
                    // the flow falls through to the original credentials.
                    candidate(id, data.text("musickey"), data, exchangedCookies)
                } catch (e: SourceAccessException) {
                    null
                }

            if (converted != null) {
                var confirmed = verify(converted, active)
                // Only one retry is made. For example, 104400, then pause, then a second verify;
                // if that is still non-zero, the original credentials are tried.
                if (confirmed.code in retry) {
                    pause()
                    confirmed = verify(converted, active)
                }
                if (confirmed.code == 0L) {
                    DangoLogger.info(
                        "QQ Music App session renewable={}",
                        converted.account.renewal != null,
                    )
                    return accountWithProfile(converted, confirmed.data)
                }
            }
        }

        // Fallback: the original candidate was built from an empty data object, so its loginType
        // comes from the key prefix in candidate().
        var first = verify(original, active)
        if (first.code in retry) {
            pause()
            first = verify(original, active)
        }
        if (first.code == 0L) {
            DangoLogger.info("QQ Music App session renewable=false")
            return accountWithProfile(original, first.data)
        }
        // Reports the exchange's code if it failed with a non-retry code, otherwise the fallback
        // verify's code. For example, an exchange code of 20279 gives the device-limit message; an
        // exchange code of 0 with a verify code of 104604 gives the too-many-attempts message.
        reject(if (exchanged.code != 0L && exchanged.code !in retry) exchanged.code else first.code)
    }

    // Returns null when there is no key, no stored renewal fields, a non-zero reply, a different
    // user, an empty musickey, no renewal fields in the reply, or a failed verification. Its
    // active callback always returns true, so it cannot be cancelled.
    fun renew(account: NativeAccount): NativeAccount? {
        require(account.source == MusicSource.QQ)

        val key = NativeAccounts.cookie(account.cookies, "qqmusic_key")
        if (key.isEmpty() || account.renewal == null) {
            return null
        }

        val request = request("music.login.LoginServer", "Login", QqRenewal.params(account, key))
        val comm = request.getAsJsonObject("comm")
        // comm carries the same uin, authst and g_tk hash of the current key that verify() sends.
        comm.addProperty("uin", account.userId)
        comm.addProperty("authst", key)
        comm.addProperty("g_tk", NativeAccounts.hash33(key))
        comm.addProperty("tmeLoginType", account.loginType)

        val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        // The jar is seeded only with the current uin and key cookies; no login_type cookie is
        // added here.
        AuthHttp.acceptCookies(
            MusicSource.QQ,
            URI("https://y.qq.com/"),
            cookies,
            mapOf(
                "Set-Cookie" to
                    listOf(
                        "qqmusic_uin=${account.userId}; Domain=.qq.com; Path=/; Secure",
                        "qqmusic_key=$key; Domain=.qq.com; Path=/; Secure",
                    ),
            ),
        )

        val reply = call("renew", request, cookies) { true }
        val data = reply.data
        if (reply.code != 0L || data == null) {
            return null
        }

        val musicId = data.text("musicid")
        val identity = if (musicId.isEmpty()) data.text("str_musicid") else musicId
        // An empty identity counts as the same user, while a different non-empty id ends renewal
        // with null.
        val userId = identity.ifEmpty { account.userId }
        if (userId != account.userId) {
            return null
        }

        val musicKey = data.text("musickey")
        if (musicKey.isEmpty()) {
            return null
        }
        // Keeps the account's loginType when the reply lacks one, so candidate() does not derive
        // it from the key prefix.
        if (!data.has("loginType")) {
            data.addProperty("loginType", account.loginType)
        }

        val renewed =
            candidate(
                userId,
                musicKey,
                data,
                CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER),
            )
        val fields = renewed.account.renewal ?: return null
        // Old renewal fields fill in only names the new reply lacks; values from the new reply
        // win.
        account.renewal.entrySet().forEach { (name, value) ->
            if (!fields.has(name)) {
                fields.add(name, value)
            }
        }

        if (verify(renewed) { true }.code != 0L) {
            return null
        }
        DangoLogger.info("QQ Music login renewed")
        // Only cookies, loginType and renewal come from the renewed candidate; identity, profile,
        // token and deviceId are carried over from the old account.
        return NativeAccount(
            account.source,
            account.userId,
            account.nickname,
            account.token,
            account.deviceId,
            renewed.account.cookies,
            renewed.account.loginType,
            account.avatarUrl,
            renewal = fields,
        )
    }

    // Returns the call's reply as is when its code is non-zero. It returns -1 when data is missing
    // or empty, and -2 when the reply names another user. A reply with no musicid or str_musicid
    // is accepted.
    private fun verify(
        candidate: Candidate,
        active: () -> Boolean,
    ): Reply {
        val account = candidate.account
        val request = request("music.UserInfo.userInfoServer", "GetLoginUserInfo", JsonObject())
        val comm = request.getAsJsonObject("comm")
        comm.addProperty("uin", account.userId)
        comm.addProperty("authst", candidate.key)
        comm.addProperty("g_tk", NativeAccounts.hash33(candidate.key))
        comm.addProperty("tmeLoginType", account.loginType)

        val reply = call("verify", request, account.cookies, active)
        if (reply.code != 0L) {
            return reply
        }

        val data = reply.data ?: return Reply(-1, null)
        if (data.entrySet().isEmpty()) {
            return Reply(-1, null)
        }

        val musicId = data.text("musicid")
        val identity = if (musicId.isEmpty()) data.text("str_musicid") else musicId
        return if (identity.isNotEmpty() && identity != account.userId) Reply(-2, null) else reply
    }

    // Builds {"comm":{"ct":19,"cv":2201},"req_0":{"module","method","param"}}; callers add more
    // comm fields afterwards.
    private fun request(
        module: String,
        method: String,
        params: JsonObject,
    ): JsonObject {
        val root = JsonObject()
        val comm = JsonObject()
        comm.addProperty("ct", 19)
        comm.addProperty("cv", 2201)
        root.add("comm", comm)

        val req = JsonObject()
        req.addProperty("module", module)
        req.addProperty("method", method)
        req.add("param", params)
        root.add("req_0", req)
        return root
    }

    // The active check runs before and after the transport, so a cancellation during a slow
    // request surfaces once it returns. Any transport exception becomes a SourceAccessException
    // with the generic retry message.
    private fun call(
        phase: String,
        request: JsonObject,
        cookies: CookieManager,
        active: () -> Boolean,
    ): Reply {
        ensureActive(active)
        val response =
            try {
                transport(request, cookies)
            } catch (_: Exception) {
                DangoLogger.warn("QQ Music App session phase={} outcome=network-error", phase)
                throw SourceAccessException(
                    "Phone confirmed. The desktop login could not be verified. Please retry.",
                )
            }
        ensureActive(active)

        // Code resolution works like this: no top-level code gives -1, and a non-zero top-level
        // code wins. Otherwise req_0's code is used, or -1 if req_0 has none. For example,
        // {"code":0,"req_0":{"code":1000}} gives 1000, and {"code":500} gives 500.
        val block = response["req_0"]?.takeIf { it.isJsonObject }?.asJsonObject
        val code =
            when {
                !response.has("code") -> -1L
                response.number("code") != 0L -> response.number("code")
                block != null && block.has("code") -> block.number("code")
                else -> -1L
            }
        DangoLogger.info("QQ Music App session phase={} code={}", phase, code)

        val data = block?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        return Reply(code, data)
    }

    private fun candidate(
        id: String,
        key: String,
        data: JsonObject,
        cookies: CookieManager,
    ): Candidate {
        // CR, LF and semicolon are refused because the key is pasted directly into the Set-Cookie
        // strings below.
        if (!id.matches(Regex("[1-9][0-9]{0,18}")) ||
            id.toLongOrNull() == null ||
            key.isEmpty() ||
            key.any { it == '\r' || it == '\n' || it == ';' }
        ) {
            throw SourceAccessException(
                "The phone confirmation did not include login credentials. Please retry.",
            )
        }

        // A loginType in data wins. Otherwise a key starting with W_X gives 1 and any other key
        // gives 2. For example, key W_Xabc with no loginType gives type 1 and cookie login_type=2.
        val type =
            when {
                data.has("loginType") -> data.number("loginType").toInt()
                key.startsWith("W_X") -> 1
                else -> 2
            }
        AuthHttp.acceptCookies(
            MusicSource.QQ,
            URI("https://y.qq.com/"),
            cookies,
            mapOf(
                "Set-Cookie" to
                    listOf(
                        "qqmusic_uin=$id; Domain=.qq.com; Path=/; Secure",
                        "qqmusic_key=$key; Domain=.qq.com; Path=/; Secure",
                        "login_type=${if (type == 1) 2 else 1}; Domain=.qq.com; Path=/; Secure",
                    ),
            ),
        )

        return Candidate(
            NativeAccount(
                MusicSource.QQ,
                id,
                nickname(data),
                "",
                "",
                cookies,
                type,
                avatar(data),
                renewal = QqRenewal.fields(data),
            ),
            key,
        )
    }

    // The nickname and avatar from the profile override the candidate's values only when they are
    // non-empty.
    private fun accountWithProfile(
        candidate: Candidate,
        profile: JsonObject?,
    ) = NativeAccount(
        candidate.account.source,
        candidate.account.userId,
        profile?.let(::nickname).orEmpty().ifEmpty { candidate.account.nickname },
        candidate.account.token,
        candidate.account.deviceId,
        candidate.account.cookies,
        candidate.account.loginType,
        profile?.let(::avatar).orEmpty().ifEmpty { candidate.account.avatarUrl },
        renewal = candidate.account.renewal,
    )

    private fun nickname(data: JsonObject) = data.profileField("nick", "nickname", "nickName")

    private fun avatar(data: JsonObject) =
        data
            .profileField(
                "headurl",
                "headUrl",
                "logo",
                "avatarUrl",
                "avatar",
            ).trim()
            .let {
                val candidate =
                    when {
                        it.startsWith("//") -> "https:$it"
                        it.startsWith("http://") -> "https:${it.substring(5)}"
                        else -> it
                    }
                try {
                    val url = URI(candidate)
                    if (url.scheme == "https" && !url.host.isNullOrEmpty() && url.userInfo == null) {
                        candidate
                    } else {
                        ""
                    }
                } catch (_: Exception) {
                    ""
                }
            }

    // Search order is the listed names at the top level, then in each of info, userInfo, userinfo
    // and base, then in that child's nested base. The first non-empty value wins, and an empty
    // string comes back when nothing matches.
    private fun JsonObject.profileField(vararg fields: String): String {
        fields.forEach { name ->
            text(name).let { if (it.isNotEmpty()) return it }
        }
        for (name in arrayOf("info", "userInfo", "userinfo", "base")) {
            val child = get(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            fields.forEach { key -> child.text(key).let { if (it.isNotEmpty()) return it } }
            child
                .get("base")
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.also { base -> fields.forEach { key -> base.text(key).let { if (it.isNotEmpty()) return it } } }
        }
        return ""
    }

    private fun ensureActive(active: () -> Boolean) {
        if (!active()) {
            throw CancellationException("QR session cancelled")
        }
    }

    // Only two codes get specific messages; every other code, including the synthetic -1 and -2,
    // gets the generic retry message.
    private fun reject(code: Long): Nothing =
        throw SourceAccessException(
            when (code) {
                20279L -> "QQ Music device limit reached. Remove an unused device in the app and retry."
                104604L -> "Too many login attempts. Please try again later."
                else -> "Phone confirmed. The desktop login could not be verified. Please retry."
            },
        )

    private class Candidate(
        val account: NativeAccount,
        val key: String,
    )

    // The code is either the server's value or the synthetic -1 or -2 from call() and verify();
    // data is req_0's data object when one is present.
    private class Reply(
        val code: Long,
        val data: JsonObject?,
    )
}
