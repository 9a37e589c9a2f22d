/*
 * Accounts and sessions: account-number accounts, sign-in (number, web code, install code, device
 * auth), tokens, session checks, the web cabinet's session token, the account's devices with their
 * limit and the limit-cleanup flow, and install codes. The web pages that go with them are in
 * WebAuthPages.kt.
 */
package com.brivofen.stubs

import com.brivofen.data.auth.AccountNumber
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** What the backend knows of a device signed in to an account. */
class DeviceRecord(val id: String, @Volatile var name: String, val platform: String) {
    val createdAt: Instant = Instant.now()
    @Volatile var lastSeenAt: Instant = createdAt
}

/** One access token: whose account, which device, and for a scoped session, whose pairing. */
class SessionRecord(val account: Account, val deviceId: String, val accountType: String, val scoped: Boolean)

class AccountArea(private val state: StandInState) {
    val deviceLimit = 5
    private val random = SecureRandom()
    private val nextId = AtomicLong(1000)

    val accountsByNumber = ConcurrentHashMap<String, Account>()
    val emails = ConcurrentHashMap<String, Account>()
    private val types = ConcurrentHashMap<String, String>()
    val devices = ConcurrentHashMap<String, MutableMap<String, DeviceRecord>>()
    val sessions = ConcurrentHashMap<String, SessionRecord>()
    /** Tokens ended by someone else (device revoked, account deleted), with the error they now get. */
    private val revoked = ConcurrentHashMap<String, String>()
    private val creations = ConcurrentHashMap<String, Pair<Account, JsonObject>>()
    private val failedLogins = ConcurrentHashMap<String, Int>()
    val cleanups = ConcurrentHashMap<String, Cleanup>()
    val sessionTokens = ConcurrentHashMap<String, Pair<Account, Instant>>()
    val authCodes = ConcurrentHashMap<String, AuthCode>()
    val installCodes = ConcurrentHashMap<String, InstallCode>()
    val deviceCodes = ConcurrentHashMap<String, DeviceCode>()

    class Device(val id: String, val name: String, val platform: String)
    class Cleanup(val account: Account, val device: Device, val accountType: String, val expiresAt: Instant) {
        @Volatile var used = false
    }
    class AuthCode(val account: Account, val challenge: String, val redirectUri: String, val expiresAt: Instant)
    class InstallCode(val id: String, val owner: Account, val digits: String, val token: String, val createdAt: Instant, val expiresAt: Instant) {
        @Volatile var closed = false
        fun active(now: Instant) = !closed && now.isBefore(expiresAt)
    }
    class DeviceCode(val deviceCode: String, val userCode: String, val matchCode: String, val device: Device, val expiresAt: Instant) {
        @Volatile var approvedFor: Account? = null
        @Volatile var denied = false
        @Volatile var lastPoll: Instant? = null
    }

    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun digits(n: Int) = (1..n).map { '0' + random.nextInt(10) }.joinToString("")

    /** A new account whose number satisfies the app's [AccountNumber] rule. */
    fun newAccount(type: String, email: String? = null): Account {
        var number: String
        do {
            val body = digits(AccountNumber.LENGTH - 1)
            number = ('0'..'9').map { body + it }.first(AccountNumber::isValid)
        } while (accountsByNumber.containsKey(number))
        val account = Account(nextId.incrementAndGet().toString(), number)
        state.accounts[account.id] = account
        accountsByNumber[number] = account
        types[account.id] = type
        email?.let { emails[it] = account }
        return account
    }

    fun typeOf(account: Account) = types[account.id] ?: "account"

    fun devicesOf(account: Account) = devices.getOrPut(account.id) { ConcurrentHashMap() }

    fun session(request: Request): SessionRecord? = request.bearer?.let { sessions[it] }

    /** The session, or the answer refusing the request: revoked tokens say why. */
    fun requireSession(request: Request): Pair<SessionRecord?, Response?> {
        session(request)?.let { s ->
            devicesOf(s.account)[s.deviceId]?.lastSeenAt = Instant.now()
            return s to null
        }
        val reason = request.bearer?.let { revoked[it] }
        return null to error(401, reason ?: "unauthorized")
    }

    /**
     * Signs [device] in to [account]: a device already listed keeps its slot, a new one needs a
     * free slot; otherwise the refusal carries a cleanup token that completes this sign-in later.
     */
    fun signIn(account: Account, device: Device, accountType: String, scoped: Boolean = false): Response {
        val list = devicesOf(account)
        if (device.id !in list && list.size >= deviceLimit) {
            if (scoped) return error(403, "owner_limit_exceeded")
            val cleanupToken = token()
            cleanups[cleanupToken] = Cleanup(account, device, accountType, Instant.now().plusSeconds(600))
            return json(buildJsonObject {
                put("error", "device_limit_exceeded")
                put("current", list.size)
                put("max", deviceLimit)
                put("cleanup_token", cleanupToken)
                put("devices", buildJsonArray { list.values.forEach { add(deviceJson(it)) } })
            }, 403)
        }
        return json(grant(account, device, accountType, scoped))
    }

    fun grant(account: Account, device: Device, accountType: String, scoped: Boolean): JsonObject {
        devicesOf(account).getOrPut(device.id) { DeviceRecord(device.id, device.name, device.platform) }
        val access = token()
        sessions[access] = SessionRecord(account, device.id, accountType, scoped)
        state.accessTokens[access] = account
        return buildJsonObject {
            put("access_token", access)
            put("user_id", account.id)
            put("account_type", accountType)
            if (scoped) put("owner_user_id", account.id.toLong())
        }
    }

    fun endSession(access: String, reason: String?) {
        sessions.remove(access)
        state.accessTokens.remove(access)
        if (reason != null) revoked[access] = reason
    }

    /** Removes [deviceId] from [account]; its sessions end with a revocation the app is told of. */
    fun removeDevice(account: Account, deviceId: String) {
        devicesOf(account).remove(deviceId)
        sessions.filter { (_, s) -> s.account == account && s.deviceId == deviceId }
            .forEach { (t, s) -> endSession(t, if (s.scoped) "scoped_revoked" else "session_revoked") }
    }

    fun deviceJson(d: DeviceRecord) = buildJsonObject {
        put("device_id", d.id)
        put("device_name", d.name)
        put("platform", d.platform)
        put("created_at", d.createdAt.toString())
        put("last_seen_at", d.lastSeenAt.toString())
    }

    fun login(number: String, device: Device): Response {
        val attempts = failedLogins[device.id] ?: 0
        if (attempts >= MAX_FAILED_LOGINS) return error(429, "too_many_attempts")
        val account = accountsByNumber[number].takeIf { AccountNumber.isValid(number) }
            ?: return error(401, "invalid_account_number").also { failedLogins[device.id] = attempts + 1 }
        failedLogins.remove(device.id)
        return signIn(account, device, "account")
    }

    fun createAccount(key: String, device: Device): Response {
        val (account, grant) = creations.computeIfAbsent(key) {
            val account = newAccount("account")
            account to grant(account, device, "account", false)
        }
        return json(buildJsonObject {
            put("account_number", account.number)
            put("grant", grant)
        }, 201)
    }

    fun deleteAccount(account: Account) {
        sessions.filter { it.value.account == account }.keys.forEach { endSession(it, "session_revoked") }
        devices.remove(account.id)
        accountsByNumber.remove(account.number)
        emails.values.remove(account)
        state.accounts.remove(account.id)
        installCodes.values.filter { it.owner == account }.forEach { it.closed = true }
    }

    companion object {
        const val MAX_FAILED_LOGINS = 10
        const val MAX_ACTIVE_INSTALL_CODES = 3

        fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull

private fun JsonObject.device(): AccountArea.Device? {
    val id = str("device_id")?.takeIf { it.isNotBlank() } ?: return null
    return AccountArea.Device(id, str("device_name").orEmpty(), str("platform").orEmpty())
}

/** Registers the account routes on the API and returns their state, which the web pages share. */
fun StandInServer.accountRoutes(): AccountArea {
    val area = AccountArea(state)
    val noDevice = error(400, "invalid_device_id")

    api.post("v1/accounts") { r ->
        val body = r.json()
        val key = body.str("creation_key")?.takeIf { it.isNotBlank() } ?: return@post error(400, "validation_failed")
        area.createAccount(key, body.device() ?: return@post noDevice)
    }
    api.post("v1/auth/login") { r ->
        val body = r.json()
        area.login(body.str("account_number").orEmpty(), body.device() ?: return@post noDevice)
    }
    api.post("v1/auth/token") { r ->
        val body = r.json()
        val code = body.str("code")?.let { area.authCodes.remove(it) }
        val ok = code != null && Instant.now().isBefore(code.expiresAt) &&
            code.redirectUri == body.str("redirect_uri") && code.challenge == AccountArea.s256(body.str("code_verifier").orEmpty())
        if (!ok) return@post error(400, "invalid_grant")
        area.signIn(code.account, body.device() ?: return@post noDevice, area.typeOf(code.account))
    }
    api.get("v1/auth/me") { r ->
        val (s, refusal) = area.requireSession(r)
        refusal ?: json(buildJsonObject {
            put("user_id", s!!.account.id)
            put("account_type", s.accountType)
            area.emails.entries.firstOrNull { it.value == s.account }?.let { put("email", it.key) }
            if (s.accountType == "account") put("account_number_last4", s.account.number.takeLast(4))
            put("device_id", s.deviceId)
        })
    }
    api.get("v1/auth/session") { r ->
        val (s, refusal) = area.requireSession(r)
        refusal ?: json(buildJsonObject { put("tier", s!!.account.tier) })
    }
    api.post("v1/auth/logout") { r ->
        val (s, refusal) = area.requireSession(r)
        refusal ?: run {
            area.endSession(r.bearer!!, null)
            area.devicesOf(s!!.account).remove(s.deviceId)
            json(buildJsonObject { put("ok", true) })
        }
    }
    api.delete("v1/accounts/me") { r ->
        val (s, refusal) = area.requireSession(r)
        when {
            refusal != null -> refusal
            s!!.scoped -> error(403, "not_owner")
            else -> json(buildJsonObject { put("ok", true) }).also { area.deleteAccount(s.account) }
        }
    }
    api.post("v1/auth/session-token") { r ->
        val (s, refusal) = area.requireSession(r)
        when {
            refusal != null -> refusal
            s!!.scoped -> error(403, "scoped_token_forbidden")
            else -> {
                val token = area.token()
                area.sessionTokens[token] = s.account to Instant.now().plusSeconds(300)
                json(buildJsonObject { put("session_token", token) })
            }
        }
    }

    api.get("v1/devices") { r ->
        val (s, refusal) = area.requireSession(r)
        refusal ?: run {
            val list = area.devicesOf(s!!.account).values.sortedBy { it.createdAt }
            json(buildJsonObject {
                put("devices", buildJsonArray { list.forEach { add(area.deviceJson(it)) } })
                put("meta", buildJsonObject { put("used", list.size); put("limit", area.deviceLimit) })
            })
        }
    }
    api.patch("v1/devices/{id}") { r ->
        val (s, refusal) = area.requireSession(r)
        val name = r.json().str("device_name")?.trim().orEmpty()
        val device = s?.let { area.devicesOf(it.account)[r.params.getValue("id")] }
        when {
            refusal != null -> refusal
            s!!.scoped -> error(403, "scoped_token_forbidden")
            device == null -> error(404, "device_not_found")
            name.isEmpty() || name.length > 64 -> error(400, "validation_failed")
            else -> json(area.deviceJson(device.also { it.name = name }))
        }
    }
    api.delete("v1/devices/{id}") { r ->
        val (s, refusal) = area.requireSession(r)
        val id = r.params.getValue("id")
        when {
            refusal != null -> refusal
            s!!.scoped -> error(403, "scoped_token_forbidden")
            id == s.deviceId -> error(400, "cannot_revoke_self")
            id !in area.devicesOf(s.account) -> error(404, "device_not_found")
            else -> json(buildJsonObject { put("ok", true) }).also { area.removeDevice(s.account, id) }
        }
    }
    api.post("v1/devices/limit-cleanup") { r ->
        val body = r.json()
        val cleanup = body.str("cleanup_token")?.let { area.cleanups[it] }
        val id = body.str("device_id").orEmpty()
        when {
            cleanup == null -> error(400, "cleanup_token_invalid")
            cleanup.used -> error(409, "cleanup_token_used")
            Instant.now().isAfter(cleanup.expiresAt) -> error(410, "cleanup_token_expired")
            id !in area.devicesOf(cleanup.account) -> error(404, "device_not_found")
            else -> {
                cleanup.used = true
                area.removeDevice(cleanup.account, id)
                area.signIn(cleanup.account, cleanup.device, cleanup.accountType)
            }
        }
    }

    api.post("v1/install-codes") { r ->
        val (s, refusal) = area.requireSession(r)
        val now = Instant.now()
        val ttl = (r.json()["ttl_seconds"]?.jsonPrimitive?.intOrNull ?: 300).coerceIn(60, 3600)
        when {
            refusal != null -> refusal
            s!!.scoped -> error(403, "full_session_required")
            area.installCodes.values.count { it.owner == s.account && it.active(now) } >= AccountArea.MAX_ACTIVE_INSTALL_CODES ->
                json(buildJsonObject { put("error", "active_codes_limit"); put("max", AccountArea.MAX_ACTIVE_INSTALL_CODES) }, 409)
            else -> {
                var digits: String
                do digits = area.digits(6) while (area.installCodes.values.any { it.digits == digits && it.active(now) })
                val code = AccountArea.InstallCode(area.token(9), s.account, digits, area.token(), now, now.plusSeconds(ttl.toLong()))
                area.installCodes[code.id] = code
                json(buildJsonObject {
                    put("id", code.id)
                    put("code", code.digits)
                    put("qr_payload", "brivofen://pair#${code.token}")
                    put("created_at", code.createdAt.toString())
                    put("expires_at", code.expiresAt.toString())
                }, 201)
            }
        }
    }
    api.get("v1/install-codes") { r ->
        val (s, refusal) = area.requireSession(r)
        val now = Instant.now()
        refusal ?: json(buildJsonObject {
            put("codes", buildJsonArray {
                area.installCodes.values.filter { it.owner == s!!.account && it.active(now) }.forEach {
                    add(buildJsonObject {
                        put("id", it.id)
                        put("created_at", it.createdAt.toString())
                        put("expires_at", it.expiresAt.toString())
                    })
                }
            })
        })
    }
    api.delete("v1/install-codes/{id}") { r ->
        val (s, refusal) = area.requireSession(r)
        val code = area.installCodes[r.params.getValue("id")]?.takeIf { it.owner == s?.account }
        refusal ?: code?.let { it.closed = true; json(buildJsonObject { put("ok", true) }) } ?: error(404, "code_invalid")
    }
    api.post("v1/install-codes/redeem") { r ->
        val body = r.json()
        val raw = body.str("code").orEmpty().filterNot { it.isWhitespace() || it == '-' }
        val device = body.device() ?: return@post noDevice
        val code = area.installCodes.values.firstOrNull { it.digits == raw || it.token == raw && raw.isNotEmpty() }
            ?.takeIf { !it.closed } ?: return@post error(404, "code_invalid")
        if (!Instant.now().isBefore(code.expiresAt)) return@post error(410, "code_expired")
        area.signIn(code.owner, device, area.typeOf(code.owner), scoped = true)
            .also { if (it.status == 200) code.closed = true }
    }

    api.post("v1/device-auth/codes") { r ->
        val device = r.json().device() ?: return@post noDevice
        val userCode = (1..8).map { "BCDFGHJKLMNPQRSTVWXZ"[SecureRandom().nextInt(20)] }.joinToString("")
            .let { it.take(4) + "-" + it.drop(4) }
        val code = AccountArea.DeviceCode(area.token(), userCode, area.digits(2), device, Instant.now().plusSeconds(600))
        area.deviceCodes[code.deviceCode] = code
        json(buildJsonObject {
            put("device_code", code.deviceCode)
            put("user_code", code.userCode)
            put("match_code", code.matchCode)
            put("verification_uri", "${webBaseUrl}device")
            put("verification_uri_complete", "${webBaseUrl}device?user_code=${code.userCode}")
            put("expires_in", 600)
            put("interval", DEVICE_POLL_INTERVAL)
        })
    }
    api.post("v1/device-auth/poll") { r ->
        val code = r.json().str("device_code")?.let { area.deviceCodes[it] }
        val now = Instant.now()
        val last = code?.lastPoll
        code?.lastPoll = now
        val approved = code?.approvedFor
        when {
            code == null || now.isAfter(code.expiresAt) -> error(400, "expired_token")
            code.denied -> error(400, "access_denied").also { area.deviceCodes.remove(code.deviceCode) }
            approved != null -> {
                area.deviceCodes.remove(code.deviceCode)
                val answer = area.signIn(approved, code.device, area.typeOf(approved))
                if (answer.status != 200) answer else json(buildJsonObject {
                    put("grant", kotlinx.serialization.json.Json.parseToJsonElement(answer.body))
                    put("device_limit", buildJsonObject {
                        put("current", area.devicesOf(approved).size)
                        put("max", area.deviceLimit)
                    })
                })
            }
            last != null && last.plusSeconds(DEVICE_POLL_INTERVAL - 1L).isAfter(now) ->
                json(buildJsonObject { put("error", "slow_down"); put("interval", DEVICE_POLL_INTERVAL + 5) }, 400)
            else -> json(buildJsonObject { put("error", "authorization_pending"); put("interval", DEVICE_POLL_INTERVAL) }, 400)
        }
    }
    return area
}

private const val DEVICE_POLL_INTERVAL = 5
