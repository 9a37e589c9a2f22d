/*
 * Backs the sign-in screens and the app lock. It copies the repository's login and user streams
 * into AuthUiState, and turns web sign-in results into a token exchange and a profile load. It
 * also locks the app behind biometrics when the preference is on and the device supports it. The
 * init block wires its observers and then runs checkAuthState, which waits for the token cache.
 * Until that check ends, isAuthCheckInProgress stays true and checkSession does nothing. The plain
 * fields link lifecycle calls from the UI: onAppBackgrounded must come before
 * checkBiometricOnResume for a lock on resume, and a foreground-entry flag set by checkSession is
 * used up by the next answered session check. Device-limit cleanup, logout, account deletion and
 * opening the web profile each run once in a coroutine and report through state flows or the error
 * field.
 */
package com.brivofen.ui.auth

import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.LogoutReason
import com.brivofen.data.auth.SessionTokenException
import com.brivofen.data.auth.UserInfo
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.Tier
import com.brivofen.data.workingset.WorkingSetChannel
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.platform.AppConfig
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.platform.WebAuthLauncher
import com.brivofen.ui.platform.WebAuthMode
import com.brivofen.ui.platform.WebAuthResult
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.auth_cancelled
import com.brivofen.ui.resources.common_auth_required
import com.brivofen.ui.resources.common_error
import com.brivofen.ui.resources.error_rate_limit
import com.brivofen.ui.resources.error_unknown
import com.brivofen.ui.resources.profile_delete_error
import com.brivofen.ui.util.UiLog
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.getString

/**
 * The opt-in is needed for kotlin.time.Clock, which checkSession and markSessionBegan use to stamp
 * epoch milliseconds.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
open class SharedAuthViewModel(
    private val authRepository: AuthRepository,
    private val devicesRepository: DevicesRepository,
    private val webAuthLauncher: WebAuthLauncher,
    private val networkMonitor: NetworkMonitor,
    private val biometricGate: BiometricGate,
    private val biometricPreferences: BiometricPreferences,
    apiEndpointResolver: ApiEndpointResolver,
    private val appConfig: AppConfig,
    private val externalUrlOpener: ExternalUrlOpener,
    private val workingSetRepository: WorkingSetRepository,
    private val entitlementRefresh: EntitlementRefresh
) : StatefulViewModel<AuthUiState>(AuthUiState()) {

    private val apiEndpointResolver = apiEndpointResolver
    /**
     * Starts true, so observers treat startup as a running check. checkAuthState sets it to false
     * on both its normal path and its error path.
     */
    private val _isAuthCheckInProgress = MutableStateFlow(true)
    val isAuthCheckInProgress: StateFlow<Boolean> = _isAuthCheckInProgress.asStateFlow()

    /**
     * Set by checkBiometricLock and checkBiometricOnResume. Cleared by unlockApp,
     * releaseAppLockIfOutsideApp and runLogout.
     */
    private val _isAppLocked = MutableStateFlow(false)
    val isAppLocked: StateFlow<Boolean> = _isAppLocked.asStateFlow()

    /**
     * Set by onAppBackgrounded and reset by checkBiometricOnResume, so each background-and-resume
     * cycle can lock the app at most once.
     */
    private var wasBackgrounded: Boolean = false
    /**
     * Holds the coroutine of the running session check, so checkSession will not start a second
     * one while it is active.
     */
    private var sessionCheckJob: Job? = null
    /**
     * Epoch milliseconds of the last started session check or the last login. It stays null until
     * the first of these, and a null value counts as spaced.
     */
    private var lastSessionCheckAtMs: Long? = null
    /**
     * Set before the throttle in checkSession, so a foreground entry whose check is skipped still
     * counts for the next check that gets a server answer.
     */
    private var foregroundEntryPending: Boolean = false

    val isLoggedIn: StateFlow<Boolean> = authRepository.isLoggedIn

    val isTokenCacheReady: StateFlow<Boolean> = authRepository.isTokenCacheReady

    val currentUser: Flow<UserInfo?> = authRepository.currentUser

    /**
     * True while the user is inside the application: logged in, or able to connect offline
     * from a subscription-link working set.
     */
    val isInsideApp: StateFlow<Boolean> = combine(
        isLoggedIn,
        workingSetRepository.state
    ) { _, _ -> insideAppNow() }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        insideAppNow()
    )

    val isScoped: StateFlow<Boolean> = authRepository.isScoped
    val ownerUserId: StateFlow<Long> = authRepository.ownerUserId

    val pendingLogoutReason: StateFlow<LogoutReason?> = authRepository.pendingLogoutReason
    /**
     * The device-limit error waiting for the user to pick a device to remove; cleanupDeviceLimit
     * reads its cleanupToken.
     */
    val pendingDeviceLimit: StateFlow<AppError.Vpn.DeviceLimitExceeded?> = authRepository.pendingDeviceLimit
    /**
     * Holds the last failed cleanup, mapped through toAppError. A new attempt, dismissDeviceLimit
     * and clearDeviceLimitCleanupError clear it.
     */
    private val _deviceLimitCleanupError = MutableStateFlow<AppError?>(null)
    val deviceLimitCleanupError: StateFlow<AppError?> = _deviceLimitCleanupError.asStateFlow()
    /**
     * True only while devicesRepository.limitCleanup runs inside cleanupDeviceLimit.
     */
    private val _isCleaningUpSlot = MutableStateFlow(false)
    val isCleaningUpSlot: StateFlow<Boolean> = _isCleaningUpSlot.asStateFlow()

    init {
        // Registered first, so a login emission stamps lastSessionCheckAtMs before any
        // checkSession call can use it.
        markSessionBegan()

        // combine emits only after both flows have emitted, then again on every change. Every
        // emission sets isLoading to false, so a login or user change also ends a loading state
        // set by startLoading or checkAuthState.
        combine(
            isLoggedIn,
            currentUser
        ) { loggedIn, user ->
            Pair(loggedIn, user)
        }.onEach { (loggedIn, user) ->
            UiLog.d("State updated - loggedIn: $loggedIn, hasUser: ${user != null}")
            update {
                it.copy(
                    isLoading = false,
                    isLoggedIn = loggedIn,
                    currentUser = user
                )
            }
        }.launchIn(viewModelScope)

        observeWebAuthResults()
        observeNetworkRecovery()
        // Launched last, after the observers that react to the logins it may cause.
        checkAuthState()
    }

    /**
     * Reads the current values of both sources at once. For example, a logged-out user whose
     * working set can connect offline through SUBSCRIPTION_LINK is inside; the same working set on
     * any other channel is not.
     */
    private fun insideAppNow(): Boolean {
        val ws = workingSetRepository.state.value
        return isLoggedIn.value ||
            (ws.canConnectOffline && ws.channel == WorkingSetChannel.SUBSCRIPTION_LINK)
    }

    /**
     * Exposes the base class state under the name the screens use.
     */
    val uiState: StateFlow<AuthUiState> get() = state

    fun consumeLogoutReason(reason: LogoutReason) {
        authRepository.consumeLogoutReason(reason)
    }

    private fun observeNetworkRecovery() {
        // Only Available events act: they run handleNetworkRestored. Lost events are just logged.
        networkMonitor.networkEvents
            .onEach { event ->
                when (event) {
                    is NetworkMonitor.NetworkEvent.Available -> {
                        UiLog.d("Network restored, checking if auth retry needed...")
                        handleNetworkRestored()
                    }

                    is NetworkMonitor.NetworkEvent.Lost -> {
                        UiLog.w("Network connection lost")
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    private fun handleNetworkRestored() {
        // Runs on every reconnect. It clears any shown error, whatever its cause, then retries
        // checkAuthState only when the user is not logged in but stored tokens still exist.
        viewModelScope.launch {
            try {
                if (currentState.error != null) {
                    clearMessages()
                }

                // currentState.isLoggedIn is the copy written by the init combine, not the
                // repository value itself.
                if (currentState.isLoggedIn) {
                    UiLog.d("Already logged in, no retry needed")
                    return@launch
                }

                val hasTokens = authRepository.hasValidTokens()
                if (hasTokens) {
                    UiLog.d("Network restored, retrying auth check...")
                    checkAuthState()
                } else {
                    UiLog.d("No tokens available, user needs to login")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Error handling network restored")
            }
        }
    }

    private fun observeWebAuthResults() {
        UiLog.d("Setting up web auth results observer")
        // Each result is handled inside its own try, so a failure in one result is reported and
        // the collection keeps running for later logins.
        webAuthLauncher.results
            .onEach { result ->
                UiLog.d("Web auth result received: ${result::class.simpleName}")
                try {
                    when (result) {
                        is WebAuthResult.Success -> {
                            UiLog.d("Exchanging authorization code for tokens")
                            // Only Success carries an authorization code and PKCE verifier, which
                            // must still be exchanged for tokens.
                            handleAuthorizationCodeExchange(result.authCode, result.codeVerifier)
                        }
                        is WebAuthResult.TokenSuccess -> {
                            UiLog.d("Direct token received and saved")
                            // The tokens were already stored, so only the loading and error state
                            // is reset here; no profile is fetched.
                            finishWithSuccess()
                        }
                        is WebAuthResult.Error -> {
                            UiLog.e(
                                null,
                                "Web auth error: ${result.error} - ${result.description}"
                            )
                            finishWithError(getString(Res.string.error_unknown))
                        }
                        is WebAuthResult.Cancelled -> {
                            UiLog.d("Web auth cancelled")
                            finishWithError(getString(Res.string.auth_cancelled))
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    UiLog.e(e, "Error handling web auth result")
                    finishWithError(getString(Res.string.error_unknown))
                }
            }
            .launchIn(viewModelScope)
    }

    private fun startLoading() {
        update { it.copy(isLoading = true, error = null) }
    }

    private fun finishWithSuccess() {
        update { it.copy(isLoading = false, error = null) }
    }

    private fun finishWithError(message: String) {
        update { it.copy(isLoading = false, error = message) }
    }

    /**
     * The result of getUserProfile is not checked, so success is reported once it returns.
     * Anything it throws reaches the caller's catch.
     */
    private suspend fun finalizeAuth() {
        authRepository.getUserProfile()
        finishWithSuccess()
    }

    private suspend fun handleAuthorizationCodeExchange(authCode: String, codeVerifier: String) {
        try {
            startLoading()
            UiLog.d("Exchanging authorization code...")

            // A failed Result and a thrown exception both end with the same error_unknown message.
            val result = authRepository.exchangeCodeForTokens(authCode, codeVerifier)
            if (result.isSuccess) {
                UiLog.d("Authorization code exchange successful, loading user profile...")
                finalizeAuth()
            } else {
                UiLog.e(null, "Authorization code exchange failed: ${result.exceptionOrNull()?.message}")
                finishWithError(getString(Res.string.error_unknown))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UiLog.e(e, "Error during authorization code exchange")
            finishWithError(getString(Res.string.error_unknown))
        }
    }

    private fun checkAuthState() {
        // Runs at startup and again from handleNetworkRestored. Stored tokens are checked only
        // after the token cache is ready, and the app lock is armed before the auth gate opens.
        viewModelScope.launch {
            update { it.copy(isLoading = true) }

            try {
                UiLog.d("Checking auth state...")

                // Decide the auth state only after the token cache has loaded.
                isTokenCacheReady.first { it }

                val hasTokens = authRepository.hasValidTokens()

                if (hasTokens) {
                    // Runs in its own coroutine, so a profile request that can take up to 5
                    // seconds does not hold back the end of the auth check.
                    refreshProfileOffGate()
                } else {
                    UiLog.d("No tokens, first launch")
                }

                // Runs even without tokens, because an offline subscription-link working set also
                // counts as inside the app.
                armAppLockWhenGateResolves()

                // Keeps the loading state for another 100 ms before isAuthCheckInProgress clears.
                delay(100)
                update { it.copy(isLoading = false) }
                // Clearing this lets checkSession run, since it returns early while the flag is
                // true.
                _isAuthCheckInProgress.value = false
                UiLog.d("Auth check completed")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Error checking auth state")
                // On this path the app lock is not armed, but the gate still opens so the UI does
                // not wait forever.
                finishWithError(getString(Res.string.error_unknown))
                _isAuthCheckInProgress.value = false
            }
        }
    }

    /**
     * Validates the stored session and refreshes the profile in the background, without
     * holding up the auth check.
     */
    private fun refreshProfileOffGate() {
        // Failures are only logged and never touch the UI state, because the gate may already be
        // open.
        viewModelScope.launch {
            try {
                validateTokensAndRefreshIfNeeded()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Profile refresh failed after the auth gate resolved")
            }
        }
    }

    /**
     * Runs only when the user is logged in, the auth check is done, no check is running, and
     * enough time has passed. For example, last at 10000 and now at 10500 gives sinceLast 500, so
     * the check runs only if SESSION_CHECK_MIN_SPACING is at most 500 ms. A negative gap, from a
     * clock set back, counts as spaced.
     */
    fun checkSession(foregroundEntry: Boolean = false) {
        if (foregroundEntry) foregroundEntryPending = true
        val now = Clock.System.now().toEpochMilliseconds()
        val sinceLast = lastSessionCheckAtMs?.let { now - it }
        val spaced = sinceLast == null || sinceLast < 0 ||
            sinceLast >= SESSION_CHECK_MIN_SPACING.inWholeMilliseconds
        val due = isLoggedIn.value && !_isAuthCheckInProgress.value &&
            sessionCheckJob?.isActive != true && spaced
        if (!due) return
        // The timestamp is taken when the check starts, so spacing is measured from start to
        // start.
        lastSessionCheckAtMs = now
        sessionCheckJob = viewModelScope.launch {
            val result = authRepository.checkSession()
            // If the check logged the user out, the tier is ignored and foregroundEntryPending
            // stays set.
            if (!authRepository.isLoggedIn.value) {
                UiLog.w("Session check: the session was revoked")
            } else {
                // A failed check is only logged and leaves the foreground-entry flag pending for
                // the next answer.
                result.onSuccess { serverTier -> onSessionAnswered(serverTier) }
                    .onFailure { UiLog.d("Session check inconclusive: ${it.message}") }
            }
        }
    }

    /** Passes the server tier on to the entitlement refresh, together with the pending foreground-entry flag. */
    private suspend fun onSessionAnswered(serverTier: Tier?) {
        val isForegroundEntry = foregroundEntryPending
        // The flag is cleared even when the server sends no tier, so a null tier uses up a
        // foreground entry without a refresh.
        foregroundEntryPending = false
        if (serverTier != null) {
            entitlementRefresh.onSessionAnswer(serverTier, isForegroundEntry)
        }
    }

    private fun markSessionBegan() {
        // A StateFlow gives its current value on collect and then each distinct change. So a
        // session that is already live at startup, and each later login, stamp the spacing clock
        // and notify entitlementRefresh.
        isLoggedIn.onEach { loggedIn ->
            if (loggedIn) {
                lastSessionCheckAtMs = Clock.System.now().toEpochMilliseconds()
                entitlementRefresh.noteSessionBegan()
            }
        }.launchIn(viewModelScope)
    }

    private suspend fun validateTokensAndRefreshIfNeeded() {
        // A failed profile request only logs here: if the user is no longer logged in the session
        // was already invalidated elsewhere, otherwise the session is kept.
        val result = withTimeoutOrNull(5_000) {
            authRepository.getUserProfile()
        }
        if (result?.isSuccess == true) {
            UiLog.d("Profile success, user is logged in")
        } else if (!authRepository.isLoggedIn.value) {
            UiLog.w(
                "Profile failed; session already invalidated by the 401 handler (reason emitted)"
            )
        } else {
            val failure = result?.exceptionOrNull()?.message
            UiLog.w("Profile check failed ($failure); keeping session, likely transient/offline")
        }
    }

    /**
     * Arms the app lock once the token cache is ready, but only when the user is inside the app.
     */
    private suspend fun armAppLockWhenGateResolves() {
        // This returns at once when called from checkAuthState, which has already waited on the
        // same condition.
        isTokenCacheReady.first { it }
        if (!insideAppNow()) return
        checkBiometricLock()
    }

    /**
     * Writes false as well as true, so calling it can also clear an existing lock. checkAuthState
     * ignores the returned value.
     */
    private suspend fun checkBiometricLock(): Boolean {
        val isEnabled = biometricPreferences.isBiometricEnabledSync()
        val isAvailable = biometricGate.isAvailable()
        val shouldLock = isEnabled && isAvailable

        _isAppLocked.value = shouldLock

        UiLog.d("Biometric lock check - enabled: $isEnabled, available: $isAvailable, locked: $shouldLock")

        return shouldLock
    }

    fun onAppBackgrounded() {
        wasBackgrounded = true
        UiLog.d("App backgrounded")
    }

    fun checkBiometricOnResume() {
        // Without a preceding onAppBackgrounded, a resume never locks the app.
        if (!wasBackgrounded) {
            UiLog.d("Skip biometric check - app was not backgrounded")
            return
        }

        // Reset before the coroutine starts, so two quick resumes cannot both lock.
        wasBackgrounded = false

        viewModelScope.launch {
            // Locks only a user who is inside the app and not yet locked. The preference and the
            // availability are read again on each resume.
            if (insideAppNow() && !_isAppLocked.value) {
                val isEnabled = biometricPreferences.isBiometricEnabledSync()
                val isAvailable = biometricGate.isAvailable()

                if (isEnabled && isAvailable) {
                    _isAppLocked.value = true
                    UiLog.d("App locked on resume")
                }
            }
        }
    }

    fun unlockApp() {
        // Clears the lock without any check of its own.
        _isAppLocked.value = false
        UiLog.d("App unlocked via biometric")
    }

    /**
     * Releases the app lock when the user is no longer inside the app (see [isInsideApp]).
     */
    fun releaseAppLockIfOutsideApp() {
        // Does nothing while the user is inside the app or the app is not locked.
        if (insideAppNow()) return
        if (!_isAppLocked.value) return
        _isAppLocked.value = false
        UiLog.d("App lock released: nothing left to protect (gate is closed)")
    }

    fun launchWebAuth() {
        viewModelScope.launch {
            // The outcome does not come back here; it arrives through webAuthLauncher.results in
            // observeWebAuthResults.
            webAuthLauncher.launch(WebAuthMode.LOGIN)
        }
    }

    fun cleanupDeviceLimit(deleteDeviceId: String) {
        // Does nothing when no device limit is pending or the device id is blank.
        val pending = pendingDeviceLimit.value ?: return
        if (deleteDeviceId.isBlank()) return
        viewModelScope.launch {
            _isCleaningUpSlot.value = true
            _deviceLimitCleanupError.value = null
            val result = devicesRepository.limitCleanup(pending.cleanupToken, deleteDeviceId)
            if (result.isSuccess) {
                // On success the pending limit is cleared and the profile reloaded. Any exception
                // from the reload is caught by runCatching and dropped.
                authRepository.clearPendingDeviceLimit()
                runCatching { authRepository.getUserProfile() }
            } else {
                result.exceptionOrNull()?.let { error ->
                    UiLog.w("limit-cleanup failed for $deleteDeviceId: ${error.message}")
                    _deviceLimitCleanupError.value = error.toAppError()
                }
            }
            // Reset after both the success branch and the failure branch.
            _isCleaningUpSlot.value = false
        }
    }

    fun dismissDeviceLimit() {
        authRepository.clearPendingDeviceLimit()
        _deviceLimitCleanupError.value = null
    }

    fun clearDeviceLimitCleanupError() {
        _deviceLimitCleanupError.value = null
    }

    fun logout() {
        // Plain logout keeps the device id and updates the UI state.
        runLogout(wipeDeviceId = false, showSuccessMessage = true)
    }

    fun logoutAndWipeDeviceId() {
        // This variant wipes the device id and leaves the UI state untouched, even on failure.
        runLogout(wipeDeviceId = true, showSuccessMessage = false)
    }

    private fun runLogout(wipeDeviceId: Boolean, showSuccessMessage: Boolean) {
        // The lock is dropped first, so a locked screen does not stay once the session ends. The
        // web session is cleared only after the repository logout returns.
        viewModelScope.launch {
            try {
                _isAppLocked.value = false
                authRepository.logout(wipeDeviceId = wipeDeviceId)
                externalUrlOpener.clearWebSession()
                // finishWithSuccess sets no message; it only ends loading and clears the error.
                if (showSuccessMessage) finishWithSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.w("logout failed (wipeDeviceId=$wipeDeviceId): ${e.message}")
                // A failed logout with the wipe flag is only logged.
                if (showSuccessMessage) {
                    finishWithError(getString(Res.string.error_unknown))
                }
            }
        }
    }

    fun clearMessages() {
        update { it.copy(error = null) }
    }

    fun deleteAccount(onSuccess: () -> Unit) {
        // Both a failed Result and a thrown exception end with the profile_delete_error message.
        // onSuccess is called only after deletion succeeds, and after the state has been reset.
        viewModelScope.launch {
            update { it.copy(isDeletingAccount = true, deleteAccountError = null) }
            try {
                authRepository.deleteAccount().fold(
                    onSuccess = {
                        UiLog.d("Account deleted successfully")
                        update { it.copy(isDeletingAccount = false, deleteAccountError = null) }
                        onSuccess()
                    },
                    onFailure = { error ->
                        UiLog.e(null, "Delete account failed: ${error.message}")
                        val errorMessage = getString(Res.string.profile_delete_error)
                        update { it.copy(
                            isDeletingAccount = false,
                            deleteAccountError = errorMessage
                        ) }
                    }
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Delete account error")
                val errorMessage = getString(Res.string.profile_delete_error)
                update { it.copy(
                    isDeletingAccount = false,
                    deleteAccountError = errorMessage
                ) }
            }
        }
    }

    fun clearDeleteAccountError() {
        update { it.copy(deleteAccountError = null) }
    }

    /**
     * Opens the web profile. Requests a session token and opens
     * {webBaseUrl}/api/auth/session-exchange?session_token={token}&locale={locale}[&next={enc(/locale/path)}]
     *
     * @param targetPath optional path to open after the exchange; null or blank opens the profile home.
     *   The path is locale-prefixed and URL-encoded.
     */
    fun openWebProfile(targetPath: String? = null) {
        UiLog.d("openWebProfile called (path=$targetPath), requesting session token...")
        // Opens the web cabinet through a one-time session token. Token failures are shown through
        // the shared error field.
        viewModelScope.launch {
            // Determine app locale (en/ru) from system locale
            val language = currentLocaleTag().split(",").first().trim().take(2)
            // Takes the first two letters of the first listed tag. For example, "ru-RU" gives
            // "ru", and "de-DE" gives "en", as does any tag that is not Russian.
            val locale = if (language == "ru") "ru" else "en"

            // On success the URL's next part becomes, for example, "&next=%2Fen%2Fsettings" for
            // targetPath "settings" with locale "en", since encodeURLParameter also encodes
            // slashes. A null or blank path adds nothing.
            authRepository.getSessionToken().fold(
                onSuccess = { token ->
                    // Falls back to the configured API base URL when the web base cannot be resolved.
                    val webBase = runCatching { apiEndpointResolver.resolveWebBaseUrl() }
                        .getOrElse { if (it is CancellationException) throw it else appConfig.apiBaseUrl }
                    val nextParam = targetPath?.takeIf { it.isNotBlank() }
                        ?.let { "&next=${localePrefixedPath(it, locale).encodeURLParameter()}" } ?: ""
                    val url = "${webBase.trimEnd('/')}/api/auth/session-exchange" +
                        "?session_token=$token&locale=$locale$nextParam"
                    UiLog.d("Opening web cabinet: locale=$locale, path=$targetPath")
                    externalUrlOpener.openInWebView(url)
                },
                onFailure = { error ->
                    when (error) {
                        is SessionTokenException.Unauthorized -> {
                            UiLog.w("Session token: unauthorized")
                            // Unauthorized and RateLimit get their own messages; every other
                            // failure shows common_error.
                            finishWithError(getString(Res.string.common_auth_required))
                        }
                        is SessionTokenException.RateLimit -> {
                            UiLog.w("Session token: rate limited")
                            finishWithError(getString(Res.string.error_rate_limit))
                        }
                        else -> {
                            UiLog.e(null, "Session token: unexpected error: ${error.message}")
                            finishWithError(getString(Res.string.common_error))
                        }
                    }
                }
            )
        }
    }

    /**
     * Makes the path absolute and prefixes it with the locale, unless its first segment
     * is already "ru" or "en".
     */
    private fun localePrefixedPath(path: String, locale: String): String {
        // Examples: "profile" with "en" gives "/en/profile", "/ru/x" stays as it is, and
        // "/english" gives "/en/english", because only an exact first segment counts.
        val abs = if (path.startsWith("/")) path else "/$path"
        val firstSeg = abs.removePrefix("/").substringBefore("/")
        return if (firstSeg == "ru" || firstSeg == "en") abs else "/$locale$abs"
    }
}
