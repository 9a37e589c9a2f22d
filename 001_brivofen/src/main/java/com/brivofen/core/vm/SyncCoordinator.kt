package com.brivofen.core.vm

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Offline-aware sync orchestration for view models that fetch remote data.
 *
 * Encapsulates:
 *   - Network observation & debounced offline detection.
 *   - isSyncing handling for the refresh indicator.
 *   - Offline failure path + fatal failure path with delayed retries.
 *
 * Callers customize behavior via constructor params and supply the actual
 * API call via [performSync]. Start observing the network with [start].
 */
class SyncCoordinator(
    private val scope: CoroutineScope,
    private val networkMonitor: NetworkMonitor,
    private val offlineDebounceMs: Long,
    private val logTag: String,
    private val performSync: suspend () -> Result<Unit>,
    private val hasCachedData: () -> Boolean,
    private val onStateChanged: () -> Unit,
    /** When true, on offline failure with cached data, schedule one silent retry in 5s. */
    private val longRetryWithCache: Boolean = false,
    /** Beyond the standard offline-restore logic, also retry on restore when in a fatal error state. */
    private val retryOnRestoreWhenFatal: Boolean = false,
) {
    var isSyncing: Boolean = false
        private set
    var hasCompletedInitialSync: Boolean = false
        private set
    var isOffline: Boolean = !networkMonitor.isNetworkAvailable.value
        private set
    var fatalError: AppError? = null
        private set

    private var syncJob: Job? = null
    private var offlineJob: Job? = null
    private var retryJob: Job? = null
    private var hasRetriedAfterOfflineError = false

    private fun isOfflineByMonitor(): Boolean = !networkMonitor.isNetworkAvailable.value

    fun start() {
        // Each call launches another collector in scope, so call it once.
        networkMonitor.networkEvents
            .onEach { handleNetworkEvent(it) }
            .launchIn(scope)
    }

    /**
     * Initiate a sync attempt. When [showRefreshingIndicator] is false the
     * refresh indicator is only shown until the first sync has completed.
     */
    fun sync(showRefreshingIndicator: Boolean) {
        if (syncJob?.isActive == true) return
        // An explicit sync replaces any pending delayed retry.
        retryJob?.cancel()
        fatalError = null
        // Show the spinner on explicit request or while nothing has been synced yet.
        isSyncing = showRefreshingIndicator || !hasCompletedInitialSync
        onStateChanged()

        syncJob = scope.launch {
            // A timeout after 6000 ms yields null and is reported as NoConnection. handleFailure
            // then picks the offline or fatal path from the network monitor alone, not from the
            // error type.
            val result = withTimeoutOrNull(6000L) { performSync() }
                ?: Result.failure(AppError.Network.NoConnection)
            result.onSuccess { handleSuccess() }
                .onFailure { handleFailure(it) }
        }
    }

    private fun handleNetworkEvent(event: NetworkMonitor.NetworkEvent) {
        when (event) {
            NetworkMonitor.NetworkEvent.Available -> {
                // An Available event that arrives within offlineDebounceMs of Lost cancels the
                // pending offline flag, so brief drops never show as offline.
                offlineJob?.cancel()
                val shouldRestore = isOffline ||
                    !hasCompletedInitialSync ||
                    (retryOnRestoreWhenFatal && fatalError != null)
                if (shouldRestore) {
                    UiLog.d("Network restored, syncing $logTag")
                    // Cancel the in-flight sync first. Otherwise sync() would return early because
                    // syncJob is still active, and the restore would be lost.
                    syncJob?.cancel()
                    hasRetriedAfterOfflineError = false
                    isOffline = false
                    // With cached data the spinner is requested explicitly. Without it, sync()
                    // still shows the spinner until the first sync completes.
                    sync(showRefreshingIndicator = hasCachedData())
                }
            }
            NetworkMonitor.NetworkEvent.Lost -> {
                if (isOffline) return
                offlineJob?.cancel()
                offlineJob = scope.launch {
                    delay(offlineDebounceMs)
                    isOffline = true
                    onStateChanged()
                }
            }
        }
    }

    private fun handleSuccess() {
        retryJob?.cancel()
        hasCompletedInitialSync = true
        isSyncing = false
        isOffline = false
        fatalError = null
        hasRetriedAfterOfflineError = false
        onStateChanged()
        UiLog.d("$logTag sync finished successfully")
    }

    private fun handleFailure(error: Throwable) {
        isSyncing = false
        val appError = error.toAppError()

        if (isOfflineByMonitor()) {
            handleOfflineFailure(appError)
        } else {
            handleFatalFailure(appError)
        }
    }

    private fun handleOfflineFailure(appError: AppError) {
        if (networkMonitor.isNetworkAvailable.value) {
            // Connectivity actually exists — don't lock up, just retry in the background.
            UiLog.d("$logTag sync failed but network is available, retrying in 3s")
            hasRetriedAfterOfflineError = false
            scheduleRetry(3000)
            return
        }

        // At most one silent retry per offline episode. The flag resets on success and when the
        // network is restored.
        if (longRetryWithCache && hasCachedData() && !hasRetriedAfterOfflineError) {
            hasRetriedAfterOfflineError = true
            UiLog.d("$logTag sync failed with offline error, will retry silently in 5s")
            scheduleRetry(5000)
            return
        }

        isOffline = true
        fatalError = null
        onStateChanged()
        UiLog.w("$logTag sync is waiting for network: ${appError.code}")
    }

    private fun scheduleRetry(delayMs: Long) {
        retryJob?.cancel()
        retryJob = scope.launch {
            delay(delayMs)
            sync(showRefreshingIndicator = false)
        }
    }

    private fun handleFatalFailure(appError: AppError) {
        // A fatal error counts as a completed initial sync. Later retries therefore skip the
        // forced spinner, and an Available event retries only when retryOnRestoreWhenFatal is set.
        hasCompletedInitialSync = true
        isOffline = false
        fatalError = appError
        onStateChanged()
        UiLog.w("$logTag sync failed with fatal error: ${appError.code}")
    }
}
