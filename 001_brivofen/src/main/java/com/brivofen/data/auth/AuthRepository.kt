package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.push.PushRegistrationSink
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.SignInState
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The account and its session: sign-in (account number, web code, install code, device auth),
 * account creation, the profile, session checks and sign-out. The tokens live in [tokenManager];
 * this repository adds the profile, the remembered account number and the reasons a session
 * ended on its own.
 */
class AuthRepository(
    private val authApi: AuthApi,
    private val accountAuthApi: AccountAuthApi,
    private val tokenManager: TokenManager,
    private val deviceInfoSource: DeviceInfoSource,
    /** Withdrawn while the session still stands, at sign-out; null where there is no push service. */
    private val pushRegistrations: PushRegistrationSink?,
    private val sessionCheckRoutes: SessionCheckRoutes,
    private val accountCreationKeys: AccountCreationKeyStore,
) : SignInState {
    override val isLoggedIn: StateFlow<Boolean> = tokenManager.isLoggedIn
    val isTokenCacheReady: StateFlow<Boolean> = tokenManager.isCacheReady
    val isScoped: StateFlow<Boolean> = tokenManager.isScoped
    val ownerUserId: StateFlow<Long> = tokenManager.ownerUserId

    /** Login state as the session-end guards follow it: true while a session exists. */
    val sessionLifecycle: Flow<Boolean> = tokenManager.isLoggedIn

    private val _currentUser = MutableStateFlow<UserInfo?>(null)
    val currentUser: StateFlow<UserInfo?> = _currentUser.asStateFlow()

    private val _tier = MutableStateFlow<Tier>(Tier.Free)
    /** The tier the last session check reported; only an answer of this session counts ([tierConfirmed]). */
    val tier: StateFlow<Tier> = _tier.asStateFlow()

    private val _tierConfirmed = MutableStateFlow(false)
    val tierConfirmed: StateFlow<Boolean> = _tierConfirmed.asStateFlow()

    /**
     * Session checks that reached the backend only around the tunnel, counted over the process;
     * the dead-tunnel healer follows its growth. It stays 0 on desktop: the API clients go direct
     * while the tunnel is up (the tunnel is a system proxy the app's own traffic skips), so a
     * check has no tunnel leg that could fail and be answered around it.
     */
    val tunnelBypassAnswers: StateFlow<Int> = MutableStateFlow(0)

    private val _pendingLogoutReason = MutableStateFlow<LogoutReason?>(null)
    val pendingLogoutReason: StateFlow<LogoutReason?> = _pendingLogoutReason.asStateFlow()

    private val _pendingDeviceLimit = MutableStateFlow<AppError.Vpn.DeviceLimitExceeded?>(null)
    /** Set when a sign-in was refused for the device limit; its cleanup token frees a slot. */
    val pendingDeviceLimit: StateFlow<AppError.Vpn.DeviceLimitExceeded?> = _pendingDeviceLimit.asStateFlow()

    /** Drops the profile and the tier whenever the session ends, whoever ended it. */
    fun watchSession(scope: CoroutineScope) {
        tokenManager.isLoggedIn.onEach { loggedIn -> if (!loggedIn) forgetSessionState() }.launchIn(scope)
    }

    fun hasValidTokens(): Boolean = tokenManager.accessToken() != null

    fun consumeLogoutReason(reason: LogoutReason) {
        _pendingLogoutReason.compareAndSet(reason, null)
    }

    fun clearPendingDeviceLimit() {
        _pendingDeviceLimit.value = null
    }

    suspend fun loginWithAccountNumber(accountNumber: String): Result<Unit> = runCatchingApi {
        val normalized = AccountNumber.normalize(accountNumber)
        if (!AccountNumber.isValid(normalized)) throw AppError.Auth.InvalidAccountNumber
        val grant = try {
            accountAuthApi.login(normalized, deviceInfoSource.current())
        } catch (limit: AppError.Vpn.DeviceLimitExceeded) {
            // The number is right; only a slot is missing. Remember it for the retry after cleanup.
            tokenManager.rememberAccountNumber(normalized)
            _pendingDeviceLimit.value = limit
            throw limit
        }
        signIn(grant)
        tokenManager.rememberAccountNumber(normalized)
    }

    /** Creates an account; nothing is saved until [completeAccountCreation]. */
    suspend fun createAccountNumberAccount(): Result<CreatedAccount> = runCatchingApi {
        val body = accountAuthApi.createAccount(accountCreationKeys.currentKey(), deviceInfoSource.current())
        CreatedAccount(body.accountNumber, body.grant)
    }

    /** The user has kept the number: sign in with the created account and remember its number. */
    suspend fun completeAccountCreation(account: CreatedAccount): Result<Unit> = runCatchingApi {
        signIn(account.grant)
        tokenManager.rememberAccountNumber(AccountNumber.normalize(account.accountNumber))
        accountCreationKeys.clear()
    }

    /** The last account number signed in with on this device, or null. */
    suspend fun lastUsedAccountNumber(): String? = tokenManager.lastUsedAccountNumber()

    suspend fun hasStoredAccountNumber(): Boolean = lastUsedAccountNumber() != null

    suspend fun forgetLastUsedAccountNumber() {
        tokenManager.rememberAccountNumber(null)
    }

    suspend fun getUserProfile(): Result<UserInfo> = runCatchingApi {
        authApi.profile().also { _currentUser.value = it }
    }

    /**
     * Asks the backend whether this session still stands. Success carries the tier the backend
     * reports (null when it names none this app knows); a revoked session is ended here (see
     * [pendingLogoutReason]).
     */
    suspend fun checkSession(): Result<Tier?> = runCatchingApi {
        when (sessionCheckRoutes.check().tier) {
            "premium" -> Tier.Premium
            "free" -> Tier.Free
            else -> null
        }?.also {
            _tier.value = it
            _tierConfirmed.value = true
        }
    }

    /** A web sign-in code, redeemed with the PKCE verifier the web flow kept. */
    suspend fun exchangeCodeForTokens(code: String, codeVerifier: String): Result<Unit> = runCatchingApi {
        val grant = try {
            accountAuthApi.exchangeCode(code, codeVerifier, WEB_AUTH_REDIRECT_URI, deviceInfoSource.current())
        } catch (limit: AppError.Vpn.DeviceLimitExceeded) {
            _pendingDeviceLimit.value = limit
            throw limit
        }
        signIn(grant)
    }

    /** Tokens the website handed over directly. */
    suspend fun saveDirectTokens(accessToken: String, userId: String?, accountType: AccountType): Result<Unit> =
        runCatchingApi { signIn(TokenGrant(accessToken = accessToken, userId = userId, accountType = accountType)) }

    /** Starts the session [grant] names (account number, web, install code or device auth). */
    suspend fun signIn(grant: TokenGrant) {
        _pendingLogoutReason.value = null
        forgetSessionState()
        tokenManager.save(grant)
    }

    /**
     * Ends the session here even when the backend can't be told. [wipeDeviceId] makes the next
     * sign-in a new device.
     */
    suspend fun logout(wipeDeviceId: Boolean) {
        if (tokenManager.accessToken() != null) {
            try {
                pushRegistrations?.unregister()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A push registration that can't be withdrawn must not keep the backend session alive.
            }
            try {
                authApi.logout()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Signing out here must not depend on reaching the backend.
            }
        }
        tokenManager.clear()
        forgetSessionState()
        if (wipeDeviceId) tokenManager.wipeDeviceId()
    }

    /** Deletes the account on the backend; then its number is forgotten and the session ends. */
    suspend fun deleteAccount(): Result<Unit> = runCatchingApi {
        authApi.deleteAccount()
        tokenManager.rememberAccountNumber(null)
        tokenManager.clear()
        forgetSessionState()
    }

    suspend fun getSessionToken(): Result<String> = try {
        Result.success(authApi.sessionToken())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(
            when (e.toAppError()) {
                is AppError.Auth.Unauthorized, is AppError.Auth.SessionRevoked -> SessionTokenException.Unauthorized
                is AppError.Network.RateLimited -> SessionTokenException.RateLimit
                else -> SessionTokenException.Failed(e)
            },
        )
    }

    private fun forgetSessionState() {
        _currentUser.value = null
        _tier.value = Tier.Free
        _tierConfirmed.value = false
    }

    /**
     * Runs [block] as a [Result] of [AppError]s. An answer saying the session is gone (401) ends
     * it here, once, with the reason the user is told.
     */
    private suspend fun <T> runCatchingApi(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val error = e.toAppError()
        if ((error is AppError.Auth.Unauthorized || error is AppError.Auth.SessionRevoked) && tokenManager.accessToken() != null) {
            val reason = if (tokenManager.isScoped.value) LogoutReason.SCOPED_REVOKED else LogoutReason.SESSION_REVOKED
            tokenManager.clear()
            forgetSessionState()
            _pendingLogoutReason.value = reason
        }
        Result.failure(error)
    }

    companion object {
        /** The redirect the web sign-in page is told to use, and the only one a code is exchanged for. */
        const val WEB_AUTH_REDIRECT_URI = "brivofen://auth/callback"
    }
}
