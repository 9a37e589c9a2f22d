/*
 * Runs the flow that issues a short-lived install code shown as a QR, waits for it to be redeemed
 * and then confirms which new device signed in. The steps chain openAndGenerate into
 * startWatching, then watchRedemption, then confirmDeviceAdded, and all of them publish through
 * one state flow. Code creation and revocation run in appScope so they can finish after the view
 * model is cleared, while the watch loops run in viewModelScope. A shared generation counter lets
 * each suspended step drop its result once a newer request or a dismissal has happened.
 */
package com.brivofen.ui.install

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.toAppError
import com.brivofen.data.devices.DeviceItem
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.install.InstallCodeCreatedData
import com.brivofen.data.install.InstallCodesRepository
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class InstallCodesViewModel(
    private val repository: InstallCodesRepository,
    private val devicesRepository: DevicesRepository,
    private val appScope: CoroutineScope,
) : ViewModel() {

    private val _state = MutableStateFlow(InstallCodesUiState())
    val state: StateFlow<InstallCodesUiState> = _state.asStateFlow()

    private var watchJob: Job? = null

    // Bumped on every new request or dismissal so that older coroutines can tell they are stale.
    private var generation = 0

    fun openAndGenerate() {
        // Ignores repeat taps while a code is being created, so one tap yields at most one code.
        if (_state.value.isWorking) return

        val previousCode = _state.value.pendingQr
        // Every step below compares against this captured value after each suspension point and
        // only writes state while it still matches.
        val requestGeneration = ++generation

        watchJob?.cancel()
        watchJob = null
        // Replaces the whole state, which clears any earlier error, expiry or added device.
        _state.value = InstallCodesUiState(isWorking = true)

        // Main.immediate keeps the unsynchronized generation reads and the state writes on the
        // main thread.
        appScope.launch(Dispatchers.Main.immediate) {
            previousCode?.let { repository.revoke(it.id) }

            // The device list is snapshotted before the code exists, so any device signed in with
            // the code appears only after this baseline. It is null if the lookup fails or times
            // out.
            val baseline = readDeviceBaseline()
            if (generation != requestGeneration) return@launch

            val requestedAt = TimeSource.Monotonic.markNow()
            val code = repository.create(ttlSeconds = SIGN_IN_TTL_SECONDS).getOrElse { error ->
                if (generation == requestGeneration) {
                    _state.update { it.copy(isWorking = false, error = error.toAppError()) }
                }
                return@launch
            }
            if (generation == requestGeneration) {
                // The countdown starts from requestedAt, taken before the network call, so the
                // shown time never exceeds the server's lifetime.
                val countdown = CodeCountdown(requestedAt, SIGN_IN_TTL_SECONDS.seconds)
                _state.value = InstallCodesUiState(
                    pendingQr = code,
                    remainingSeconds = countdown.remainingSeconds(),
                )
                startWatching(code, requestGeneration, countdown, baseline)
            } else {
                // A code created after this request went stale is revoked so no live code is left
                // unshown.
                repository.revoke(code.id)
            }
        }
    }

    private fun startWatching(
        code: InstallCodeCreatedData,
        requestGeneration: Int,
        countdown: CodeCountdown,
        baseline: DeviceBaseline?,
    ) {
        watchJob = viewModelScope.launch {
            launch {
                // Ticks once a second until the request goes stale, the code is marked
                // unavailable, confirmation begins, or the count reaches zero.
                while (isActive && generation == requestGeneration && !_state.value.unavailable) {
                    delay(COUNTDOWN_INTERVAL_MS)
                    if (_state.value.checkingConnection || _state.value.addedDevice != null) return@launch
                    val remaining = countdown.remainingSeconds()
                    // Setting expired at zero is what makes watchRedemption stop polling.
                    _state.update { it.copy(remainingSeconds = remaining, expired = remaining == 0L) }
                    if (remaining == 0L) return@launch
                }
            }
            launch {
                watchRedemption(code, requestGeneration, countdown, baseline)
            }
        }
    }

    private suspend fun watchRedemption(
        code: InstallCodeCreatedData,
        requestGeneration: Int,
        countdown: CodeCountdown,
        initialBaseline: DeviceBaseline?,
    ) {
        var baseline = initialBaseline
        // Estimated from the expiry until the server reports the real creation time.
        var codeCreatedAt = code.expiresAt.toInstantOrNull()?.minus(SIGN_IN_TTL_SECONDS.seconds)
        while (true) {
            if (generation != requestGeneration) return
            delay(POLL_INTERVAL_MS)
            // A missing baseline is retried, but it is only adopted below when the code is still
            // listed, which shows it was read before redemption.
            val freshBaseline = if (baseline == null) readDeviceBaseline() else null
            val challenges = withTimeoutOrNull(DEVICE_LOOKUP_TIMEOUT_MS) {
                repository.listActive().getOrNull()
            }
            if (generation != requestGeneration) return

            val ours = challenges?.firstOrNull { it.id == code.id }
            if (ours != null) {
                baseline = baseline ?: freshBaseline
                countdown.narrowTo(ours.serverLifetime())
                codeCreatedAt = ours.createdAt.toInstantOrNull() ?: codeCreatedAt
            }
            // The code vanished from the active list, so it was most likely redeemed.
            val redeemed = challenges != null && ours == null
            if (redeemed || _state.value.expired) {
                val evidence = RedeemEvidence(
                    baseline = baseline,
                    codeCreatedAt = codeCreatedAt,
                    redeemedWhileValid = redeemed && countdown.certainlyLive(),
                )
                confirmDeviceAdded(requestGeneration, evidence)
                return
            }
        }
    }

    private suspend fun readDeviceBaseline(): DeviceBaseline? =
        withTimeoutOrNull(DEVICE_LOOKUP_TIMEOUT_MS) {
        // Yields null when the listing fails, has no devices field, or takes longer than five
        // seconds.
        DeviceBaseline(devicesRepository.listDevices().getOrNull()?.devices ?: return@withTimeoutOrNull null)
    }

    private suspend fun confirmDeviceAdded(
        requestGeneration: Int,
        evidence: RedeemEvidence,
    ) {
        // Shows the checking indicator only when the code has not already expired.
        _state.update { it.copy(checkingConnection = !it.expired) }
        // When the evidence cannot identify a device, polling is skipped and the code is marked
        // unavailable.
        val newDevice = if (!evidence.canIdentify) {
            null
        } else {
            // Polls the device list once a second for up to fifteen seconds, caps each lookup at
            // five seconds, and returns the first device that signedInDevice accepts.
            withTimeoutOrNull(CONFIRMATION_TIMEOUT_MS) { while (true) {
            if (generation != requestGeneration) return@withTimeoutOrNull null
            withTimeoutOrNull(DEVICE_LOOKUP_TIMEOUT_MS) {
                devicesRepository.listDevices().getOrNull()?.devices
            }?.let { evidence.signedInDevice(it) }?.let { return@withTimeoutOrNull it }
            delay(DEVICE_CHECK_INTERVAL_MS)
        } }
        }
        if (generation != requestGeneration) return
        // On success the QR is cleared. On failure it stays but is marked unavailable, which also
        // stops the countdown loop.
        _state.update {
            it.copy(
                pendingQr = if (newDevice != null) null else it.pendingQr,
                expired = if (newDevice != null) false else it.expired,
                unavailable = newDevice == null,
                checkingConnection = false,
                addedDevice = newDevice as DeviceItem?,
            )
        }
    }

    fun dismissQr() {
        // Incrementing first makes any in-flight creation revoke the code it receives.
        generation++
        watchJob?.cancel()
        watchJob = null
        val stale = _state.value.pendingQr
        if (stale != null) appScope.launch { repository.revoke(stale.id) }
        _state.value = InstallCodesUiState()
    }

    override fun onCleared() {
        // Clearing the view model revokes any pending code through appScope.
        dismissQr()
        super.onCleared()
    }

    private companion object {

        /**
         * This lifetime is requested from the server and also drives the local countdown.
         */
        const val SIGN_IN_TTL_SECONDS = 300
        const val COUNTDOWN_INTERVAL_MS = 1_000L
        const val POLL_INTERVAL_MS = 3_000L
        const val DEVICE_LOOKUP_TIMEOUT_MS = 5_000L
        const val CONFIRMATION_TIMEOUT_MS = 15_000L
        const val DEVICE_CHECK_INTERVAL_MS = 1_000L
    }
}
