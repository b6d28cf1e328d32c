package me.oblario.dango.music

import com.google.gson.JsonObject

/**
 * QQ 音乐 musickey 自动续期的纯逻辑（无状态、可测）。
 */
object QqRenewal {

    /** musickey 距到期不足 36 小时就续。 */
    private const val RENEW_BEFORE_MS = 36L * 3_600_000L

    /** 没有到期时间时，距 issuedAt 满 1 天就续。 */
    private const val UNKNOWN_AGE_MS = 86_400_000L

    /** 续期失败的重试间隔（10 分钟）。 */
    const val RETRY_MS = 10L * 60_000L

    /** refresh 链路需要的登录字段。 */
    private val KEPT = listOf("refresh_key", "refresh_token", "openid", "unionid", "str_musicid")

    /**
     * 从登录荷载里摘出 refresh 字段。musickeyCreateTime(颁发时间秒) + keyExpiresIn(有效期秒) 推出
     * 到期时间 expiresAt = (musickeyCreateTime + keyExpiresIn) * 1000 毫秒时间戳；不在 [now, now+7天] 内则记 0。
     * 同时记下 issuedAt = 当前时间。缺 refresh_key 时返回 null。
     */
    fun fields(data: JsonObject): JsonObject? {
        // Without refresh_key nothing is stored, so due() can never fire for this login.
        if (data.text("refresh_key").isEmpty()) return null
        val now = System.currentTimeMillis()
        val f = JsonObject()
        // Only non-empty fields are copied, so params() later reads a missing key as "".
        for (k in KEPT) data.text(k).takeIf { it.isNotEmpty() }?.let { f.addProperty(k, it) }

        val ct = data.number("musickeyCreateTime")
        val kr = data.number("keyExpiresIn")
        // Both values are in seconds; for example ct = 1000 and kr = 200 give exp = 1_200_000 ms.
        // A zero or missing value gives 0.
        val exp = if (ct > 0 && kr > 0) (ct + kr) * 1000 else 0L
        // 到期时间须落在 [now, now+7天] 内，否则（含乘积溢出）统一归 0
        val optKeyExpMs = if (exp in now..(now + 604_800_000L)) exp else 0L

        f.addProperty("expiresAt", optKeyExpMs)
        f.addProperty("issuedAt", now)
        return f
    }

    /** 是否到了该（尝试）续期的门槛。 */
    fun due(account: NativeAccount): Boolean {
        val r = account.renewal ?: return false
        // Non-QQ accounts, and renewal data without refresh_key, never renew.
        if (account.source != MusicSource.QQ || r.text("refresh_key").isEmpty()) return false
        // 测试钩子：-Ddangomusic.qqRenewNow=true 时立即视为到期
        if (java.lang.Boolean.getBoolean("dangomusic.qqRenewNow")) return true
        val now = System.currentTimeMillis()
        val expires = r.number("expiresAt")
        // With expiresAt 100 hours ahead, renewal becomes due after 64 hours.
        if (expires > 0) return now > expires - RENEW_BEFORE_MS // 距到期不足 36 小时再续
        // A missing issuedAt reads as 0, which makes renewal due at once.
        return now > r.number("issuedAt") + UNKNOWN_AGE_MS // 缺到期时间 → 距 issuedAt 满 1 天兜底
    }

    /** 续期请求参数；缺 str_musicid 时用账号 userId 代替。 */
    fun params(account: NativeAccount, key: String): JsonObject {
        val r = account.renewal ?: JsonObject()
        return JsonObject().apply {
            addProperty("openid", r.text("openid"))
            addProperty("refresh_token", r.text("refresh_token"))
            addProperty("str_musicid", r.text("str_musicid").ifEmpty { account.userId })
            addProperty("musickey", key)
            addProperty("unionid", r.text("unionid"))
            addProperty("refresh_key", r.text("refresh_key"))
            addProperty("loginMode", 2)
        }
    }
}
