package com.brivofen.data.auth

import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Holds this device's session: the access and refresh tokens in the [store] (the OS secure store),
 * and who they belong to (user id, account type, owner of a scoped session) in [authPreferences].
 * Reads come from an in-memory copy that [initializeCache] loads once at start; until then
 * [isCacheReady] is false and no token is known.
 *
 * Also keeps the last-used account number, and this installation's device id, which the backend
 * counts against the account's device limit; the id survives logouts unless [wipeDeviceId] is called.
 */
class TokenManager(
    private val store: SecureStore,
    private val authPreferences: PreferencesStore,
    private val ioDispatcher: CoroutineDispatcher,
) {
    /** The saved grant, or null when signed out. */
    private val _session = MutableStateFlow<TokenGrant?>(null)

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isScoped = MutableStateFlow(false)
    val isScoped: StateFlow<Boolean> = _isScoped.asStateFlow()

    private val _ownerUserId = MutableStateFlow(0L)
    /** The owner's user id of a scoped session, 0 otherwise. */
    val ownerUserId: StateFlow<Long> = _ownerUserId.asStateFlow()

    private val _isCacheReady = MutableStateFlow(false)
    val isCacheReady: StateFlow<Boolean> = _isCacheReady.asStateFlow()

    suspend fun initializeCache() {
        val grant = withContext(ioDispatcher) {
            val access = store.getString(KEY_ACCESS) ?: return@withContext null
            val owner = authPreferences.getString(KEY_OWNER)
                ?.let { runCatching { ApiJson.decodeFromString<SessionOwner>(it) }.getOrNull() }
            TokenGrant(
                accessToken = access,
                refreshToken = store.getString(KEY_REFRESH),
                userId = owner?.userId,
                accountType = owner?.accountType ?: AccountType.REGULAR,
                ownerUserId = owner?.ownerUserId,
            )
        }
        publish(grant)
        _isCacheReady.value = true
    }

    fun accessToken(): String? = _session.value?.accessToken

    /** Replaces the session with [grant]. */
    suspend fun save(grant: TokenGrant) {
        withContext(ioDispatcher) {
            store.putString(KEY_ACCESS, grant.accessToken)
            grant.refreshToken?.let { store.putString(KEY_REFRESH, it) } ?: store.remove(KEY_REFRESH)
            authPreferences.putString(
                KEY_OWNER,
                ApiJson.encodeToString(SessionOwner(grant.userId, grant.accountType, grant.ownerUserId)),
            )
        }
        publish(grant)
        _isCacheReady.value = true
    }

    /** Forgets the tokens; the device id stays. */
    suspend fun clear() {
        withContext(ioDispatcher) {
            store.remove(KEY_ACCESS)
            store.remove(KEY_REFRESH)
            authPreferences.putString(KEY_OWNER, "")
        }
        publish(null)
    }

    /** The account number last signed in with here; a credential, so it stays in the secure store. */
    suspend fun lastUsedAccountNumber(): String? = withContext(ioDispatcher) { store.getString(KEY_ACCOUNT_NUMBER) }

    /** Remembers [number] for a later sign-in from history, or forgets it when null. */
    suspend fun rememberAccountNumber(number: String?) {
        withContext(ioDispatcher) {
            if (number == null) store.remove(KEY_ACCOUNT_NUMBER) else store.putString(KEY_ACCOUNT_NUMBER, number)
        }
    }

    /** This installation's device id, made on first use. */
    @Synchronized
    fun deviceId(): String =
        store.getString(KEY_DEVICE_ID) ?: UUID.randomUUID().toString().also { store.putString(KEY_DEVICE_ID, it) }

    /** The next sign-in counts as a new device. */
    @Synchronized
    fun wipeDeviceId() {
        store.remove(KEY_DEVICE_ID)
    }

    private fun publish(grant: TokenGrant?) {
        _session.value = grant
        _isScoped.value = grant?.ownerUserId != null
        _ownerUserId.value = grant?.ownerUserId ?: 0L
        _isLoggedIn.value = grant != null
    }

    @Serializable
    private class SessionOwner(val userId: String?, val accountType: AccountType, val ownerUserId: Long?)

    private companion object {
        const val KEY_ACCESS = "auth.access_token"
        const val KEY_REFRESH = "auth.refresh_token"
        const val KEY_DEVICE_ID = "auth.device_id"
        const val KEY_ACCOUNT_NUMBER = "auth.last_account_number"
        const val KEY_OWNER = "session_owner"
    }
}
