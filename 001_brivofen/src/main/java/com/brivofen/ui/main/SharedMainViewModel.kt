package com.brivofen.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.core.error.ErrorMapper
import com.brivofen.data.VpnServer
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.geolocation.GeolocationInfo
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.geolocation.GeolocationState
import com.brivofen.data.server.ChangeServerRotation
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.isInadmissible
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.map.MapAnimationState
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.util.TimeoutConstants
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shared ViewModel for the main screen across all platforms.
 * Manages map state, server selection, and VPN connection.
 */

@OptIn(ExperimentalTime::class)
@Suppress("TooManyFunctions")
open class SharedMainViewModel(
    private val mapAnimationManager: MapAnimationManager,
    private val vpnController: VpnController,
    private val serverRepository: ServerRepository,
    private val geolocationRepository: GeolocationRepository,
    private val devicesRepository: DevicesRepository,
    workingSetRepository: WorkingSetRepository,
    private val subscriptionSource: SubscriptionSource,
) : ViewModel() {
    private val _selectedServer = MutableStateFlow<VpnServer?>(null)
    val selectedServer: StateFlow<VpnServer?> = _selectedServer.asStateFlow()

    // Map animation state from the manager
    val mapAnimationState: StateFlow<MapAnimationState> = mapAnimationManager.animationState

    val connectionState: StateFlow<VpnConnectionState> = vpnController.state

    /**
     * The multi-hop target of an in-flight connect — non-null only while the
     * tunnel is connecting; null in every other state.
     */
    val connectingRoute: StateFlow<MultiHopTarget?> =
        combine(vpnController.state, vpnController.multiHopTarget) { state, _ ->
            vpnController.multiHopTarget.value.takeIf { state is VpnConnectionState.Connecting }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Current user geolocation
    val geolocation: StateFlow<GeolocationState> = geolocationRepository.current

    /**
     * True while the geolocation lookup is in flight.
     */
    val isGeolocationRefreshing: StateFlow<Boolean> = geolocationRepository.isRefreshing

    // Real user location, captured only while the VPN is not connected
    private val _realUserLocation = MutableStateFlow<GeolocationInfo?>(null)
    val realUserLocation: StateFlow<GeolocationInfo?> = _realUserLocation.asStateFlow()

    // Connection duration timer (updates every second while connected)
    private val _connectionDuration = MutableStateFlow(0L)
    val connectionDuration: StateFlow<Long> = _connectionDuration.asStateFlow()

    // In-flight mid-session "change region".
    private val _isChangingRegion = MutableStateFlow(false)
    val isChangingRegion: StateFlow<Boolean> = _isChangingRegion.asStateFlow()

    // Set by a user connect tap until the attempt settles, so the Connected
    // handler follows the winning server.
    private var userConnectInFlight = false
    private var lastWinnerId: String? = null

    // Which servers each Change has already tried, so it walks instead of
    // landing back where it started.
    private val changeRotation = ChangeServerRotation()

    // Live server catalogue, used to decide whether a Change has anywhere to go.
    private val catalogue: StateFlow<List<VpnServer>> =
        serverRepository.observeServers().stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            emptyList(),
        )

    // Working-set view used to plan the Change walk (offline nodes, merged candidates).
    private val workingSet = WorkingSetConnectSource(workingSetRepository)

    private var durationTimerJob: Job? = null
    private var geoJob: Job? = null

    // Name of the multi-hop server being left by a change region, kept while
    // the reconnect is in flight.
    private val _changeFromMultiHopName = MutableStateFlow<String?>(null)
    val changeFromMultiHopName: StateFlow<String?> = _changeFromMultiHopName.asStateFlow()

    private val _criticalConnectEvent = MutableStateFlow<AppError.Vpn?>(null)
    val criticalConnectEvent: StateFlow<AppError.Vpn?> = _criticalConnectEvent.asStateFlow()

    // One-shot stream of connect failures to surface (snackbar/toast): settled
    // failures — see [trackConnectFailure] — and admission refusals. The failure
    // is computed on the VM so every platform shows the same message.
    private val _connectFailures = MutableSharedFlow<AppError>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val connectFailures: SharedFlow<AppError> = _connectFailures.asSharedFlow()

    // A failure that has entered the settling window but hasn't been surfaced
    // yet. Cancelled if a retry succeeds/starts inside the window (transient).
    private var pendingFailureJob: Job? = null
    private var pendingFailure: AppError? = null

    // The last admission refusal surfaced, so an `Error` carrying the same
    // refusal within a short window is not surfaced again.
    private var lastRefusal: AppError? = null
    private var lastRefusalAt: TimeMark? = null

    // The last surfaced failure, the tap it belonged to and when it was shown;
    // suppresses repeats of the same failure within one tap.
    private var lastSurfacedFailure: AppError? = null
    private var lastSurfacedTapGeneration = 0
    private var lastSurfacedAt: TimeMark? = null

    // Bumped at every user-initiated connect tap or region change. The settling
    // window is scoped to a single tap — see [trackConnectFailure].
    private var connectTapGeneration = 0

    // The in-flight / last revocation from the device-limit dialog's "free a slot"
    // affordance. Carries the device being revoked while a revoke runs, and an
    // inline [AppError] if the revoke itself failed. Cleared when the critical
    // event is dismissed, so a stale message never greets the next device-limit error.
    private val _deviceSlotRelease = MutableStateFlow(DeviceSlotRelease())
    val deviceSlotRelease: StateFlow<DeviceSlotRelease> = _deviceSlotRelease.asStateFlow()

    // This device's id, excluded from the releasable devices. Null until resolved
    // (or when the lookup fails).
    private val _currentDeviceId = MutableStateFlow<String?>(null)

    init {
        UiLog.d("MainViewModel initialized")

        viewModelScope.launch {
            // Resolve the current device id once, up-front; [releasableDevices] excludes it.
            _currentDeviceId.value = runCatching { devicesRepository.currentDeviceId() }.getOrNull()
        }

        // The startup refresh is not forced and keeps any existing location.
        refreshGeolocation(force = false, clearStale = false)

        // Capture the real user location whenever geolocation loads while the
        // VPN is not connected.
        viewModelScope.launch {
            geolocationRepository.current.collect { geo ->
                val info = (geo as? GeolocationState.Loaded)?.info ?: return@collect
                val conn = vpnController.state.value
                // Only Disconnected or Error count as the real location. While connecting,
                // connected or disconnecting, the lookup may reflect the VPN exit.
                if (conn is VpnConnectionState.Disconnected || conn is VpnConnectionState.Error) {
                    _realUserLocation.value = info
                }
            }
        }

        viewModelScope.launch {
            vpnController.connectRefusals.collect { refusal ->
                UiLog.d("Surfacing connect refusal: ${refusal.code}")
                // The admission decision reached the client, so the dial is settled.
                userConnectInFlight = false
                // A critical refusal routes to its dialog; everything else surfaces
                // as a one-shot message (de-duplicated against the Error copy of the
                // same refusal).
                if (isCriticalConnectEvent(refusal)) {
                    _criticalConnectEvent.value = refusal
                } else {
                    surfaceRefusal(refusal)
                }
            }
        }

        // Record each connected server in the change rotation.
        viewModelScope.launch {
            vpnController.connectedServer.collect { server ->
                if (server != null) changeRotation.dialled(server.id)
            }
        }

        // Center the map on the VPN exit node or user location on connection status changes
        viewModelScope.launch {
            var previousState: VpnConnectionState? = null
            // StateFlow conflates, so prev is the last state this collector saw, not always the
            // state emitted just before. Quick transitions can be skipped.
            vpnController.state.collect { state ->
                val prev = previousState
                trackConnectFailure(prev, state)
                when (state) {
                    is VpnConnectionState.Connecting -> {
                        // Nothing to do while connecting.
                    }

                    is VpnConnectionState.Connected -> {
                        // Both flags are read and cleared in one place, so a later Connected in
                        // the same session is not treated as ours.
                        val wasChangingRegion = _isChangingRegion.value
                        _isChangingRegion.value = false
                        val wasUserConnect = userConnectInFlight
                        userConnectInFlight = false
                        // Entry and exit are one connect; the source label is done.
                        _changeFromMultiHopName.value = null
                        val winner = vpnController.connectedServer.value
                        val pin = _selectedServer.value
                        // Follow the winner when the walk was ours (a Change or a
                        // tap), or when the pin is not a browsing pick (nothing
                        // selected, or the previous winner).
                        val walkWasOurs = wasChangingRegion || wasUserConnect
                        // This is evaluated before lastWinnerId is updated below, so the pin is
                        // compared with the previous winner. Example: the last connect won "a" and
                        // the pin is still "a"; a new winner "b" moves the pin to "b". Had the
                        // user browsed to "c", the pin stays on "c" unless this walk was a tap or
                        // a Change.
                        val pinIsNotABrowsingPick = pin == null || pin.id == lastWinnerId
                        val followWinner = walkWasOurs || pinIsNotABrowsingPick
                        // Multi-hop sessions never overwrite the last single-hop winner.
                        if (!state.isMultiHop) lastWinnerId = winner?.id
                        // The id check keeps a repeated Connected for the same server from
                        // re-selecting it and re-running the camera animation.
                        if (winner != null && followWinner && pin?.id != winner.id) {
                            _selectedServer.value = winner
                            mapAnimationManager.animateToServer(winner, viewModelScope)
                        }

                        // Multi-hop connected: move the camera to the exit country.
                        if (state.isMultiHop) {
                            animateToMultiHopExit(state.exitCountry)
                        }

                        startDurationTimer(state.connectedAt)

                        // Re-fetch geolocation once the tunnel carries traffic so the
                        // location matches the exit node.
                        refreshGeolocation(force = true, clearStale = true, initialDelayMs = 800)
                    }

                    is VpnConnectionState.Disconnecting -> {
                        // Stop the duration timer right away.
                        stopDurationTimer()
                    }

                    is VpnConnectionState.Error,
                    is VpnConnectionState.Disconnected,
                        -> {
                        _isChangingRegion.value = false
                        userConnectInFlight = false
                        _changeFromMultiHopName.value = null
                        stopDurationTimer()
                        if (state is VpnConnectionState.Error) {
                            mapAnimationManager.resetToUserLocation()
                            emitCriticalEventIfNeeded(state)
                        } else {
                            // A disconnect ends the rotation; an error keeps it.
                            changeRotation.reset()
                        }

                        // Leaving a live or in-flight session: force-refresh the
                        // geolocation, which may still point at the old VPN exit.
                        val wasConnectedOrConnecting =
                            prev is VpnConnectionState.Connected ||
                                prev is VpnConnectionState.Connecting ||
                                prev is VpnConnectionState.Disconnecting
                        // The first emission (prev null) and Error→Disconnected skip the refresh.
                        // Only leaving a live or in-flight session triggers it.
                        if (wasConnectedOrConnecting) {
                            refreshGeolocation(force = true, clearStale = true)
                        }
                    }
                }
                previousState = state
            }
        }
    }

    /**
     * Force a fresh geolocation fetch, leaving the existing location intact
     * until the new value arrives.
     */
    fun refreshGeolocation() {
        refreshGeolocation(force = true, clearStale = false)
    }

    /**
     * Refresh with retry-with-backoff per [TimeoutConstants.GEO_RETRY_DELAYS_MS],
     * stopping as soon as a location is loaded, then one final attempt.
     *
     * @param initialDelayMs optional wait before the first attempt — used by the
     * post-connect refresh so the call doesn't race the just-built VPN tunnel.
     */
    @Suppress("LoopWithTooManyJumpStatements") // retry loop — return on success
    private fun refreshGeolocation(
        force: Boolean,
        clearStale: Boolean,
        initialDelayMs: Long = 0,
    ) {
        // Only one refresh loop runs at a time. A newer call cancels the old one, including any
        // initial delay still pending.
        geoJob?.cancel()
        geoJob = viewModelScope.launch {
            if (initialDelayMs > 0) delay(initialDelayMs)
            val delays = TimeoutConstants.GEO_RETRY_DELAYS_MS
            // The number of attempts is delays.size + 1: one per delay, each followed by its
            // backoff, plus the final one below. With an empty list only the final attempt runs,
            // and state is never cleared.
            for ((index, backoffMs) in delays.withIndex()) {
                geolocationRepository.refresh(
                    force = force,
                    // Only the first attempt may clear state, so a retry never
                    // wipes a value.
                    clearState = clearStale && index == 0,
                )
                // Success is judged from the repository's current value after refresh returns. Any
                // other state waits out the backoff and retries.
                if (geolocationRepository.current.value is GeolocationState.Loaded) return@launch
                delay(backoffMs)
            }
            // Last attempt, without clearing state.
            geolocationRepository.refresh(force = force, clearState = false)
        }
    }

    /** Surface a critical-connect event iff an error state carries an [AppError.Vpn]
     * in the critical set. No-op otherwise. */
    private fun emitCriticalEventIfNeeded(state: VpnConnectionState.Error) {
        val vpn = state.appError as? AppError.Vpn ?: return
        if (!isCriticalConnectEvent(vpn)) return
        UiLog.d("Surfacing critical connect event: ${vpn.code}")
        // The event stays set until onCriticalConnectEventShown clears it.
        _criticalConnectEvent.value = vpn
    }

    private fun isCriticalConnectEvent(error: AppError?): Boolean =
        error is AppError.Vpn.DeviceLimitExceeded ||
                error is AppError.Vpn.DeviceRevoked ||
                error is AppError.Vpn.FreeServersBusy ||
                error is AppError.Vpn.PremiumRequired ||
                error is AppError.Vpn.UpdateRequired

    /**
     * Decide whether a state transition is a surfaceable connect failure, and
     * schedule the message if so.
     *
     * Only an `Error` that follows a known prior state and is not a critical
     * event is considered. It surfaces only if it *settles*: a `Connecting` or
     * `Connected` within [CONNECT_FAILURE_SETTLE_MS] cancels it. An echo of a
     * just-surfaced refusal, or a failure the same tap ([connectTapGeneration])
     * already surfaced, is dropped.
     */
    private fun trackConnectFailure(previous: VpnConnectionState?, state: VpnConnectionState) {
        when (state) {
            is VpnConnectionState.Connecting -> cancelPendingFailure()
            is VpnConnectionState.Connected -> {
                cancelPendingFailure()
                // A success forgets the last surfaced failure, so the same failure after it is
                // shown again even within the same tap.
                lastSurfacedFailure = null
            }
            is VpnConnectionState.Disconnecting,
            is VpnConnectionState.Disconnected,
                -> Unit
            is VpnConnectionState.Error -> {
                // Only an attempt we made (a live prior state) can fail.
                if (previous == null || isCriticalConnectEvent(state.appError)) return
                val failure = surfacedFailure(state) ?: return
                if (isRefusalEcho(failure) || isRepeatWithoutTap(failure)) return
                scheduleFailure(failure)
            }
        }
    }

    private fun scheduleFailure(failure: AppError) {
        // Only one failure waits at a time; a newer Error replaces the older one and restarts the
        // window.
        cancelPendingFailure()
        pendingFailure = failure
        pendingFailureJob = viewModelScope.launch {
            delay(CONNECT_FAILURE_SETTLE_MS)
            // This is cleared before the state check, so the slot is empty whether or not this
            // failure is shown.
            pendingFailure = null
            // A retry that has (re)started the attempt is not a failure — drop it.
            val now = vpnController.state.value
            // The state is re-read after the wait. A retry that reached Connecting or Connected
            // within CONNECT_FAILURE_SETTLE_MS makes the failure transient, so it is dropped and
            // not marked surfaced.
            if (now is VpnConnectionState.Connecting || now is VpnConnectionState.Connected) return@launch
            UiLog.d("Surfacing connect failure: ${failure.code}")
            // This records the tap generation current at surfacing time, which isRepeatWithoutTap
            // compares against later.
            markSurfaced(failure)
            _connectFailures.tryEmit(failure)
        }
    }

    private fun cancelPendingFailure() {
        pendingFailureJob?.cancel()
        pendingFailureJob = null
        pendingFailure = null
    }

    private fun markSurfaced(failure: AppError) {
        lastSurfacedFailure = failure
        lastSurfacedTapGeneration = connectTapGeneration
        lastSurfacedAt = TimeSource.Monotonic.markNow()
    }

    /**
     * True when this failure IS the one the current tap already surfaced,
     * within [REPEAT_FAILURE_WINDOW]: one verdict per tap.
     */
    private fun isRepeatWithoutTap(failure: AppError): Boolean {
        val at = lastSurfacedAt ?: return false
        // All three must hold: the same failure, no new tap since, and under 45 s. For example,
        // the same error 10 s after being shown in one tap is dropped; after a new tap, or after
        // 45 s, it shows again.
        return failure == lastSurfacedFailure &&
            lastSurfacedTapGeneration == connectTapGeneration &&
            at.elapsedNow() < REPEAT_FAILURE_WINDOW
    }

    /**
     * Publish an admission refusal right away and remember it, so an `Error` echo
     * of the SAME refusal is not surfaced again. A pending failure equal to the
     * refusal is dropped.
     */
    private fun surfaceRefusal(refusal: AppError.Vpn) {
        // The pending failure is dropped only when it equals the refusal. A different pending
        // failure still surfaces after its window.
        if (pendingFailure == refusal) {
            pendingFailureJob?.cancel()
            pendingFailureJob = null
            pendingFailure = null
        }
        lastRefusal = refusal
        lastRefusalAt = TimeSource.Monotonic.markNow()
        // Refusals skip the settling window and are shown immediately.
        _connectFailures.tryEmit(refusal)
    }

    private fun isRefusalEcho(failure: AppError): Boolean {
        val at = lastRefusalAt ?: return false
        // An Error equal to the refusal within 2 s counts as its echo. The same error after that
        // is a new failure.
        return failure == lastRefusal && at.elapsedNow() < REFUSAL_ECHO_WINDOW
    }

    /**
     * The failure to surface for an `Error` transition — its own [AppError], or
     * [AppError.Vpn.ConnectionFailed] when it carries none.
     */
    private fun surfacedFailure(state: VpnConnectionState.Error): AppError? =
        // Unknown is the "no information" sentinel, so treat it exactly like an
        // absent error.
        state.appError?.takeUnless { it is AppError.Unknown } ?: AppError.Vpn.ConnectionFailed

    fun onCriticalConnectEventShown() {
        _criticalConnectEvent.value = null
        // Reset the inline revoke feedback alongside the event so a new device-limit
        // error opens with a clean slate, not the previous dialog's error / spinner.
        _deviceSlotRelease.value = DeviceSlotRelease()
    }

    /**
     * The devices the device-limit screen can offer "free this slot" for: every device
     * reported in [error] EXCEPT the current device.
     */
    fun releasableDevices(error: AppError.Vpn.DeviceLimitExceeded): List<DeviceLimitDevice> {
        val self = _currentDeviceId.value
        // While the id is unresolved, or if the lookup failed, the current device is not filtered
        // out.
        return error.devices.filterNot { it.deviceId == self }
    }

    /**
     * Revoke a blocking device from the device-limit recovery screen so the user can free a
     * slot. Fire-and-forget; a failure is SURFACED on the dialog's own row (via
     * [deviceSlotRelease]) rather than discarded. Ignored while another revoke runs.
     */
    @Suppress("TooGenericExceptionCaught")
    fun releaseDeviceSlot(deviceId: String) {
        // Blank ids are ignored, and so is a second revoke while one is running.
        if (deviceId.isBlank() || _deviceSlotRelease.value.revokingDeviceId != null) return
        viewModelScope.launch {
            _deviceSlotRelease.value = DeviceSlotRelease(revokingDeviceId = deviceId)
            val result = devicesRepository.revokeDevice(deviceId)
            result.onSuccess {
                UiLog.d("Freed a device slot from the connect-path quota dialog")
                // Success closes the error sheet via onCriticalConnectEventShown, which
                // also resets the release feedback — nothing more to set here.
                onCriticalConnectEventShown()
            }
            result.onFailure { e ->
                UiLog.e(e, "Freeing a device slot failed for $deviceId")
                // The busy id is cleared together with the error, so the user can try again.
                _deviceSlotRelease.value =
                    DeviceSlotRelease(null, ErrorMapper.fromException(e))
            }
        }
    }

    /**
     * Show the PremiumRequired upsell dialog.
     */
    fun reportPremiumRequired() {
        _criticalConnectEvent.value = AppError.Vpn.PremiumRequired()
    }

    /**
     * A locked server's tap must never become a dial: it reports PremiumRequired
     * instead.
     *
     * Returns true when the server is locked and must NOT be dialled.
     */
    private fun refuseIfLocked(server: VpnServer?): Boolean {
        // A null server or a null locked value counts as unlocked.
        if (server?.locked != true) return false
        UiLog.d("Locked (premium) server tapped without entitlement: ${server.id}")
        reportPremiumRequired()
        return true
    }

    /** Starts ticking the connection duration from [connectedAt] (epoch ms). */
    private fun startDurationTimer(connectedAt: Long) {
        // The timer restarts from the new connectedAt on every Connected emission, and only one
        // ticker ever runs.
        durationTimerJob?.cancel()
        durationTimerJob =
            viewModelScope.launch {
                while (true) {
                    // Whole seconds since connectedAt, truncated. Example: connectedAt 1_000_000
                    // and now 1_065_900 give 65.
                    _connectionDuration.value =
                        (Clock.System.now().toEpochMilliseconds() - connectedAt) / MILLIS_PER_SECOND
                    delay(1000)
                }
            }
    }

    private fun stopDurationTimer() {
        durationTimerJob?.cancel()
        durationTimerJob = null
        // The duration is zeroed so the next session starts counting from 0.
        _connectionDuration.value = 0L
    }

    /**
     * Select [server] on the dashboard. A locked server is refused.
     */
    fun selectServer(server: VpnServer) {
        if (refuseIfLocked(server)) return
        UiLog.d("Server manually selected: ${server.displayName} (${server.id})")
        _selectedServer.value = server
    }

    /** Tap a server card to select it and fly the camera to that location. */
    fun selectServerWithFocus(server: VpnServer) {
        if (refuseIfLocked(server)) return
        selectServer(server)
        mapAnimationManager.animateToServer(server, viewModelScope)
    }

    /**
     * Move the camera back to the user's location.
     */
    fun recenterOnUserLocation() {
        mapAnimationManager.resetToUserLocation()
    }

    /**
     * Single entry point for the toggle button:
     * - Disconnected / Error: connect to the selected server, flying the camera to
     *   it (or to the fallback [previewServer] when nothing is selected).
     * - Connected / Connecting: reset the rotation, recentre on the user and
     *   disconnect.
     * - Disconnecting: ignored.
     *
     * @param previewServer Optional camera fallback used when the user hasn't
     *   selected a server.
     */
    fun toggleConnection(previewServer: VpnServer? = null) {
        viewModelScope.launch {
            val currentState = vpnController.state.value

            // Only a CONNECT is blocked; disconnecting stays open.
            val isConnectTap =
                currentState is VpnConnectionState.Disconnected ||
                    currentState is VpnConnectionState.Error
            val server = _selectedServer.value
            // A null selection is not refused; only a server with locked == true is.
            if (isConnectTap && refuseIfLocked(server)) return@launch

            when (currentState) {
                is VpnConnectionState.Disconnected,
                is VpnConnectionState.Error,
                    -> {
                    // The fallback only steers the camera. The dial below still gets the selected
                    // server, which may be null, and never previewServer.
                    val target = server ?: previewServer
                    target?.let { mapAnimationManager.animateToServer(it, viewModelScope) }
                    // These are set before dialling, so any Connected or Error the dial produces
                    // is attributed to this tap.
                    userConnectInFlight = true
                    // One tap, one verdict: only a NEW tap may speak again.
                    connectTapGeneration++
                    changeRotation.reset()
                    // A tap clears the rotation, so the dial starts with nothing to avoid.
                    vpnController.connectWithReachability(server)
                }

                is VpnConnectionState.Connected,
                is VpnConnectionState.Connecting,
                    -> {
                    // A disconnect is deliberate: the next connect is fresh.
                    changeRotation.reset()
                    mapAnimationManager.resetToUserLocation()
                    vpnController.toggleConnection(server)
                }

                // Atomic toggles ignore clicks anyway; nothing to do here.
                is VpnConnectionState.Disconnecting -> {}
            }
        }
    }

    /**
     * "Change region" — reconnect to a different server.
     *
     * In a multi-hop session this reconnects the current entry/exit countries and
     * IGNORES [preferred]. Otherwise it connects to [preferred], or — without one —
     * walks the rotation away from the server in use.
     */
    fun changeRegion(preferred: VpnServer? = null) {
        // A second tap must not stack a rotation walk behind the reconnect.
        if (_isChangingRegion.value) return

        // A locked preferred server is refused, whichever widget fired.
        if (refuseIfLocked(preferred)) return

        val currentState = connectionState.value
        // On this path preferred has already passed the lock check but is otherwise unused.
        if (currentState is VpnConnectionState.Connected && currentState.isMultiHop) {
            changeRegionMultiHop(currentState)
        } else {
            // Never walk a rotation with nowhere left to walk to: offer premium
            // instead.
            if (preferred == null && changeHasNowhereToGo(vpnController.connectedServer.value?.id)) {
                UiLog.d("Change region: no other server on this plan — premium upsell instead of a walk")
                _criticalConnectEvent.value = AppError.Vpn.PremiumRequired(isUpdate = true)
                return
            }
            // The rotation knows what this session has already tried, so repeated
            // taps walk. A deliberate server tap is a fresh start.
            val avoid = if (preferred == null) changeRotation.leave(vpnController.connectedServer.value?.id) else {
                changeRotation.reset()
                emptyList()
            }
            // This is set before dialling so the Connected handler follows the winner and a second
            // tap is rejected.
            _isChangingRegion.value = true
            connectTapGeneration++

            // A preferred server is selected and shown right away.
            if (preferred != null) {
                _selectedServer.value = preferred
                mapAnimationManager.animateToServer(preferred, viewModelScope)
            }
            vpnController.connectWithReachability(preferred, avoid)
        }
    }

    /**
     * True when the only alternatives to [inUseId] are ones this plan cannot use,
     * judged on the working set merged with the live catalogue.
     */
    private fun changeHasNowhereToGo(inUseId: String?): Boolean {
        val offline = workingSet.offlineNodes()
        val paidAllowed =
            paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value)
        return ChangeServerRotation.onlyPaidAlternatives(
            workingSet.mergeForPlanning(catalogue.value),
            inUseId,
        ) { it.isInadmissible(paidAllowed, offline) }
    }

    private fun changeRegionMultiHop(state: VpnConnectionState.Connected) {
        val entry = state.entryCountry
        val exit = state.exitCountry
        // It returns before touching any state, so no flag is left set.
        if (entry.isNullOrBlank() || exit.isNullOrBlank()) {
            UiLog.w("Cannot change region in Double VPN: entry/exit country missing")
            return
        }
        // Keep the source name on screen while the reconnect runs.
        _changeFromMultiHopName.value = state.serverName
        _isChangingRegion.value = true
        connectTapGeneration++
        viewModelScope.launch {
            try {
                vpnController.reconnectMultiHop(entry, exit)
                UiLog.d("Change region (Double VPN) complete: $entry → $exit")
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so that cancelling viewModelScope is not logged as a
                // failed change and does not reset state.
                throw cancel
            } catch (t: Throwable) {
                // Reset the change-region state on failure.
                _isChangingRegion.value = false
                _changeFromMultiHopName.value = null
                UiLog.e(t, "Change region (Double VPN) failed")
            }
        }
    }

    /**
     * Move the camera onto the multi-hop exit country once a non-empty server list
     * is available, waiting at most [EXIT_CAMERA_SERVERS_TIMEOUT_MS].
     */
    private fun animateToMultiHopExit(exitCountry: String?) {
        if (exitCountry == null) return
        val code = exitCountry
        viewModelScope.launch {
            val servers =
                withTimeoutOrNull(EXIT_CAMERA_SERVERS_TIMEOUT_MS) {
                    // This waits for the first non-empty list. On timeout the camera is not moved.
                    serverRepository.observeServers().first { it.isNotEmpty() }
                } ?: return@launch
            mapAnimationManager.animateToCountry(code, servers, viewModelScope)
        }
    }

    companion object {
        private const val MILLIS_PER_SECOND = 1000L

        /**
         * How long a connect failure must stay the outcome before it is surfaced.
         */
        private const val CONNECT_FAILURE_SETTLE_MS = 1_000L

        // How long an Error matching the last refusal counts as its echo.
        private val REFUSAL_ECHO_WINDOW = 2.seconds

        /**
         * How long a surfaced failure suppresses the same failure within one tap.
         */
        private val REPEAT_FAILURE_WINDOW = 45.seconds

        /** Bounded wait for the cached server list when framing a chained exit. */
        private const val EXIT_CAMERA_SERVERS_TIMEOUT_MS = 8_000L
    }
}
