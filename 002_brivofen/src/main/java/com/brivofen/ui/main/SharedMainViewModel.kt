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
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.server.isInadmissible
import com.brivofen.data.server.paidPoolsAllowed
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.map.MapAnimationState
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Shared ViewModel for the VPN main screen.
 *
 * Manages VPN state, server selection, map animation, connect failure
 * surfacing and the device-limit slot release flow.
 */
@OptIn(ExperimentalTime::class)
open class SharedMainViewModel(
    private val mapAnimationManager: MapAnimationManager,
    private val vpnController: VpnController,
    private val serverRepository: ServerRepository,
    private val geolocationRepository: GeolocationRepository,
    private val devicesRepository: DevicesRepository,
    workingSetRepository: WorkingSetRepository,
    private val subscriptionSource: SubscriptionSource,
    private val whitelistQuota: WhitelistQuotaRepository,
) : ViewModel() {

    private val _selectedServer = MutableStateFlow<VpnServer?>(null)
    val selectedServer: StateFlow<VpnServer?> = _selectedServer.asStateFlow()

    /** Server node currently carrying the tunnel, or null when disconnected. */
    val tunnelServer: StateFlow<VpnServer?> = vpnController.connectedServer
    val mapAnimationState: StateFlow<MapAnimationState> = mapAnimationManager.animationState

    val connectionState: StateFlow<VpnConnectionState> = vpnController.state

    /** Double VPN handshake target. Null whenever not in the Connecting phase. */
    val connectingRoute: StateFlow<MultiHopTarget?> = combine(
        vpnController.state,
        vpnController.multiHopTarget,
    ) { state, _ ->
        val t = vpnController.multiHopTarget.value
        if (state is VpnConnectionState.Connecting) t else null
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val geolocation: StateFlow<GeolocationState> = geolocationRepository.current
    /** True while a geolocation fix is in flight. */
    val isGeolocationRefreshing: StateFlow<Boolean> = geolocationRepository.isRefreshing

    private val _realUserLocation = MutableStateFlow<GeolocationInfo?>(null)
    val realUserLocation: StateFlow<GeolocationInfo?> = _realUserLocation.asStateFlow()

    private val _connectionDuration = MutableStateFlow(0L)
    val connectionDuration: StateFlow<Long> = _connectionDuration.asStateFlow()

    private val _isChangingRegion = MutableStateFlow(false)
    val isChangingRegion: StateFlow<Boolean> = _isChangingRegion.asStateFlow()

    /** Set while a user-initiated connect is in flight. */
    private var userConnectInFlight: Boolean = false

    /** Id of the last server a connect landed on. */
    private var lastWinnerId: String? = null

    /** Device-local round-robin picker behind [changeRegion]. */
    private val changeRotation = ChangeServerRotation()

    /** Live server catalogue, kept warm so "Change region" can plan without waiting. */
    private val catalogue: StateFlow<List<VpnServer>> =
        serverRepository.observeServers()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Working-set view used to plan "Change region" against offline nodes. */
    private val workingSet: WorkingSetConnectSource =
        WorkingSetConnectSource(workingSetRepository)

    private var durationTimerJob: Job? = null
    private var geoJob: Job? = null

    /** True when the current transport is one of the controller's whitelist legs. */
    private var connectedOverWhitelistLeg: Boolean = false

    /**
     * Name of the outgoing Double VPN connection while a Double VPN
     * change-region is in transit. Null during normal connect/disconnect.
     */
    private val _changeFromMultiHopName = MutableStateFlow<String?>(null)
    val changeFromMultiHopName: StateFlow<String?> = _changeFromMultiHopName.asStateFlow()

    /**
     * Latest critical, user-actionable VPN connect event that must be surfaced
     * regardless of which screen is open. Null when nothing is pending.
     */
    private val _criticalConnectEvent = MutableStateFlow<AppError.Vpn?>(null)
    val criticalConnectEvent: StateFlow<AppError.Vpn?> = _criticalConnectEvent.asStateFlow()

    /**
     * Individual connect failures and refusals for the real-time error toast.
     * Unlike [criticalConnectEvent], these are transient.
     */
    private val _connectFailures = MutableSharedFlow<AppError>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With replay 0, a failure emitted while nothing collects is lost. One buffer slot with
     * DROP_OLDEST means tryEmit never fails, and in a burst only the newest unread failure is
     * kept.
     */
    val connectFailures: SharedFlow<AppError> = _connectFailures.asSharedFlow()

    /** Failure held back until the state settles; voided when a connect resumes. */
    private var pendingFailureJob: Job? = null
    private var pendingFailure: AppError? = null

    /** Last refusal surfaced, so its echo as an Error frame is not toasted again. */
    private var lastRefusal: AppError? = null
    private var lastRefusalAt: TimeMark? = null

    /** Last failure toasted and the connect tap that produced it. */
    private var lastSurfacedFailure: AppError? = null
    private var lastSurfacedTapGeneration: Int = 0
    private var lastSurfacedAt: TimeMark? = null

    /** Bumps on every user connect tap; keys the repeat-detection above. */
    private var connectTapGeneration: Int = 0

    /** Inline state of the "free a device slot" flow on the device-limit dialog. */
    private val _deviceSlotRelease = MutableStateFlow(DeviceSlotRelease())
    val deviceSlotRelease: StateFlow<DeviceSlotRelease> = _deviceSlotRelease.asStateFlow()

    /** This device's id, used to keep it out of the releasable devices. */
    private val _currentDeviceId = MutableStateFlow<String?>(null)

    init {
        UiLog.d("MainViewModel initialized")

        // Watchdog: move away when the tunnel node leaves the served pool.
        watchClosedTunnelServer()

        viewModelScope.launch {
            _currentDeviceId.value = runCatching { devicesRepository.currentDeviceId() }.getOrNull()
        }

        refreshGeolocation(force = false, clearStale = false)

        viewModelScope.launch {
            geolocationRepository.current.collect { info ->
                val cur = info as? GeolocationState.Current
                _realUserLocation.value = cur?.info
            }
        }

        viewModelScope.launch {
            vpnController.connectRefusals.collect { error ->
                surfaceRefusal(error)
            }
        }

        viewModelScope.launch {
            vpnController.connectedServer.collect { server ->
                if (server != null) lastWinnerId = server.id
            }
        }

        // Mirror whitelist-quota teardowns to the critical event slot.
        viewModelScope.launch {
            whitelistQuota.teardownNotice.collect { notice ->
                if (notice == null) return@collect
                UiLog.d("Whitelist-gated teardown spoke — mirroring to the UI")
                _criticalConnectEvent.value = notice
            }
        }

        // React to state edges: failure surfacing, duration timer and region-change flags.
        viewModelScope.launch {
            // Null only before the first emission, so an Error arriving first is not treated as a
            // failed connect attempt.
            var previous: VpnConnectionState? = null
            vpnController.state.collect { state ->
                trackConnectFailure(previous, state)
                when (state) {
                    is VpnConnectionState.Connected -> {
                        userConnectInFlight = false
                        _isChangingRegion.value = false
                        _changeFromMultiHopName.value = null
                        // Starts the timer only on the edge into Connected; later Connected values
                        // keep the running count.
                        if (previous !is VpnConnectionState.Connected) {
                            startDurationTimer(Clock.System.now().toEpochMilliseconds())
                        }
                        if (state.isMultiHop) animateToMultiHopExit(state.exitCountry)
                    }
                    is VpnConnectionState.Connecting -> {
                        // A reconnect from Connected stops the timer. Connecting from any other
                        // state has no timer to stop.
                        if (previous is VpnConnectionState.Connected) stopDurationTimer()
                    }
                    is VpnConnectionState.Disconnected -> {
                        stopDurationTimer()
                        _isChangingRegion.value = false
                        _changeFromMultiHopName.value = null
                    }
                    is VpnConnectionState.Error -> {
                        stopDurationTimer()
                        _isChangingRegion.value = false
                        _changeFromMultiHopName.value = null
                        emitCriticalEventIfNeeded(state)
                    }
                    is VpnConnectionState.Disconnecting -> Unit
                }
                // Updated last so every handler above compares against the state before this one.
                previous = state
            }
        }
    }

    fun refreshGeolocation() {
        refreshGeolocation(force = true, clearStale = false)
    }

    /** Refresh the UI geolocation, optionally after [initialDelayMs]. */
    private fun refreshGeolocation(force: Boolean, clearStale: Boolean, initialDelayMs: Long = 0L) {
        geoJob?.cancel()
        geoJob = viewModelScope.launch {
            if (initialDelayMs > 0L) delay(initialDelayMs)
            geolocationRepository.refresh(force, clearStale)
        }
    }

    /** Surface an Error state's cause as a critical event when it is one. */
    private fun emitCriticalEventIfNeeded(state: VpnConnectionState.Error) {
        val vpn = state.appError as? AppError.Vpn ?: return
        if (!isCriticalConnectEvent(vpn)) return
        UiLog.d("Surfacing critical connect event: ${vpn.code}")
        _criticalConnectEvent.value = vpn
    }

    /**
     * Classify a connect outcome for deferred surfacing. A non-critical
     * [VpnConnectionState.Error] following a known state is held and surfaced
     * after a settle delay, unless it echoes a refusal or repeats an
     * already-toasted failure without a new tap.
     */
    private fun trackConnectFailure(previous: VpnConnectionState?, next: VpnConnectionState) {
        when (next) {
            is VpnConnectionState.Connecting -> cancelPendingFailure()
            is VpnConnectionState.Connected -> {
                cancelPendingFailure()
                // A successful connect clears the repeat record, so the same failure later is
                // toasted again.
                lastSurfacedFailure = null
            }
            is VpnConnectionState.Disconnecting,
            is VpnConnectionState.Disconnected,
                -> Unit
            is VpnConnectionState.Error -> {
                // With no prior state there is no connect attempt to have failed.
                if (previous == null) return
                // Critical errors go to the critical event slot through the state collector, not
                // to the toast.
                if (isCriticalConnectEvent(next.appError)) return
                val failure = surfacedFailure(next)
                if (isRefusalEcho(failure) || isRepeatWithoutTap(failure)) return
                scheduleFailure(failure)
            }
        }
    }

    /**
     * Hold a failure for [CONNECT_FAILURE_SETTLE_MS], then emit it unless a
     * connect is under way or has succeeded by then.
     */
    private fun scheduleFailure(failure: AppError) {
        // Only one failure is held at a time; a newer one replaces the older one and restarts the
        // settle delay.
        cancelPendingFailure()
        pendingFailure = failure
        pendingFailureJob = viewModelScope.launch {
            delay(CONNECT_FAILURE_SETTLE_MS)
            // Cleared before the state check, so a refusal arriving after this point is never
            // matched against a failure that has already fired.
            pendingFailure = null
            val latest = vpnController.state.value
            // A connect that resumed or succeeded during the settle delay makes the failure stale,
            // so it is dropped silently.
            if (latest is VpnConnectionState.Connecting || latest is VpnConnectionState.Connected) return@launch
            UiLog.d("Surfacing connect failure: ${failure.code}")
            // Recorded with the current tap generation before emitting, so the next identical
            // Error without a new tap is suppressed.
            markSurfaced(failure)
            _connectFailures.tryEmit(failure)
        }
    }

    /** Void the held failure. */
    private fun cancelPendingFailure() {
        pendingFailureJob?.cancel()
        pendingFailureJob = null
        pendingFailure = null
    }

    /** Remember a failure that was just toasted. */
    private fun markSurfaced(failure: AppError) {
        lastSurfacedFailure = failure
        lastSurfacedTapGeneration = connectTapGeneration
        lastSurfacedAt = TimeSource.Monotonic.markNow()
    }

    /**
     * Whether [failure] repeats the last toasted failure with no connect tap in
     * between, within [REPEAT_FAILURE_WINDOW].
     */
    private fun isRepeatWithoutTap(failure: AppError): Boolean {
        val at = lastSurfacedAt ?: return false
        // All three must hold to suppress: the same error by equality, no connect tap since, and
        // under 45 s elapsed. For example, an identical failure 10 s later with no new tap is not
        // toasted.
        return failure == lastSurfacedFailure &&
            lastSurfacedTapGeneration == connectTapGeneration &&
            at.elapsedNow() < REPEAT_FAILURE_WINDOW
    }

    /**
     * Raise a refusal toast right away, dropping an identical failure still
     * waiting out its settle timer.
     */
    private fun surfaceRefusal(refusal: AppError.Vpn) {
        // The refusal is toasted at once, so an equal failure still waiting its settle delay would
        // be a second toast for the same cause.
        if (pendingFailure == refusal) cancelPendingFailure()
        lastRefusal = refusal
        lastRefusalAt = TimeSource.Monotonic.markNow()
        _connectFailures.tryEmit(refusal)
    }

    /** Whether [failure] echoes the last refusal within [REFUSAL_ECHO_WINDOW]. */
    private fun isRefusalEcho(failure: AppError): Boolean {
        val at = lastRefusalAt ?: return false
        // An Error equal to the last refusal within 2 s is treated as its echo; the same error at
        // 3 s is toasted.
        return failure == lastRefusal && at.elapsedNow() < REFUSAL_ECHO_WINDOW
    }

    /**
     * The failure to toast: the error's cause, or a generic connection failure
     * when the cause is missing or [AppError.Unknown].
     */
    private fun surfacedFailure(error: VpnConnectionState.Error): AppError {
        val cause = error.appError
        // A missing cause or AppError.Unknown becomes AppError.Vpn.ConnectionFailed, so the toast
        // always names a concrete failure.
        return if (cause != null && cause !is AppError.Unknown) cause else AppError.Vpn.ConnectionFailed
    }

    /**
     * Clear the surfaced critical event and the slot release state. The
     * whitelist teardown notice is consumed only for a whitelist refusal.
     */
    fun onCriticalConnectEventShown() {
        // The teardown notice is consumed only when it was the event shown; other events leave it
        // pending.
        if (_criticalConnectEvent.value is AppError.Vpn.WhitelistQuotaExceeded) {
            whitelistQuota.consumeTeardownNotice()
        }
        _criticalConnectEvent.value = null
        _deviceSlotRelease.value = DeviceSlotRelease()
    }

    /** Devices on the device-limit dialog that may be freed from here, excluding this device. */
    fun releasableDevices(error: AppError.Vpn.DeviceLimitExceeded): List<DeviceLimitDevice> {
        val self = _currentDeviceId.value
        // The device id loads asynchronously in init. Until it arrives, or if the lookup failed,
        // entries are compared against null.
        return error.devices.filterNot { it.deviceId == self }
    }

    /**
     * Free one device slot from the device-limit dialog. On success the
     * critical event is cleared; on failure the dialog stays with the error.
     */
    fun releaseDeviceSlot(deviceId: String) {
        // Blank ids are ignored, and so is any call while a revoke is in flight, so at most one
        // revoke runs at a time from here.
        if (deviceId.isBlank() || _deviceSlotRelease.value.revokingDeviceId != null) return
        viewModelScope.launch {
            // A fresh state clears any earlier error while this revoke runs.
            _deviceSlotRelease.value = DeviceSlotRelease(revokingDeviceId = deviceId)
            devicesRepository.revokeDevice(deviceId).fold(
                onSuccess = {
                    UiLog.d("Freed a device slot from the connect-path quota dialog")
                    onCriticalConnectEventShown()
                },
                onFailure = { error ->
                    UiLog.e(error, "Freeing a device slot failed for $deviceId")
                    _deviceSlotRelease.value = DeviceSlotRelease(error = ErrorMapper.fromException(error))
                },
            )
        }
    }

    /** Surface a premium upsell. */
    fun reportPremiumRequired() {
        _criticalConnectEvent.value = AppError.Vpn.PremiumRequired()
    }

    /**
     * Whether [server] is a locked (premium) node; if so a premium upsell is
     * surfaced. Returns true when the tap was consumed.
     */
    private fun refuseIfLocked(server: VpnServer?): Boolean {
        // A null server or one whose locked flag is not true is never consumed.
        if (server?.locked != true) return false
        UiLog.d("Locked (premium) server tapped without entitlement: ${server.id}")
        reportPremiumRequired()
        return true
    }

    /**
     * Surface the whitelist quota refusal when [server] is a whitelist leg and
     * the allowance is used up. Returns true when the tap was consumed.
     */
    fun refuseIfWhitelistQuotaExhausted(server: VpnServer?): Boolean {
        if (server?.isWhitelistQuotaLeg != true) return false
        val refusal = whitelistQuota.exhaustedRefusal()
        if (refusal != null) {
            UiLog.d("Whitelist leg tapped with the allowance used up: ${server.id}")
            _criticalConnectEvent.value = refusal
        }
        // True only when a refusal was actually surfaced.
        return refusal != null
    }

    /** Track connection duration while connected. */
    private fun startDurationTimer(connectedAt: Long) {
        durationTimerJob?.cancel()
        durationTimerJob = viewModelScope.launch {
            while (true) {
                // The duration is in whole seconds from wall-clock time. For example, a
                // connectedAt of 10_000 and a now of 12_999 give 2. A device clock change shifts
                // the value.
                _connectionDuration.value =
                    (Clock.System.now().toEpochMilliseconds() - connectedAt) / 1000L
                delay(MILLIS_PER_SECOND)
            }
        }
    }

    private fun stopDurationTimer() {
        durationTimerJob?.cancel()
        durationTimerJob = null
        _connectionDuration.value = 0L
    }

    /** Fly the camera to the exit country after a Double VPN connect lands. */
    private fun animateToMultiHopExit(exitCountry: String?) {
        exitCountry ?: return
        viewModelScope.launch {
            // Bounded so a catalogue that never emits doesn't strand this coroutine.
            val servers = withTimeoutOrNull(EXIT_CAMERA_SERVERS_TIMEOUT_MS) {
                serverRepository.observeServers().first()
            } ?: return@launch
            mapAnimationManager.animateToCountry(exitCountry, servers, viewModelScope)
        }
    }

    /** Select [server] without moving the camera. */
    fun selectServer(server: VpnServer) {
        if (refuseIfLocked(server)) return
        if (refuseIfWhitelistQuotaExhausted(server)) return
        UiLog.d("Server manually selected: ${server.displayName} (${server.id})")
        _selectedServer.value = server
    }

    /**
     * Pick [server]: switch the live tunnel to it when connected to a different
     * single-hop server, otherwise select it and focus the map on it.
     */
    fun pickServer(server: VpnServer) {
        val state = connectionState.value
        val tunnelId = vpnController.connectedServer.value?.id
        // Switching happens only on a single-hop Connected tunnel with a known node and a
        // different target. Every other case, including Double VPN, only selects the server.
        val switches = state is VpnConnectionState.Connected && !state.isMultiHop &&
            tunnelId != null && server.id != tunnelId
        if (switches) {
            changeRegion(server)
        } else {
            selectServerWithFocus(server)
        }
    }

    /**
     * Pick one server out of a country group: the node carrying the tunnel when
     * the group holds it, otherwise the group's tappable server.
     */
    fun pickCountry(group: CountryGroup) {
        val tunnelId = tunnelServer.value?.id
        val inUse = tunnelId?.let { id -> group.servers.firstOrNull { it.id == id } }
        // A group that already holds the tunnel node is only focused, never reconnected.
        if (inUse != null) selectServerWithFocus(inUse) else pickServer(group.tappableServer)
    }

    /** Select [server] and animate the map to it. */
    fun selectServerWithFocus(server: VpnServer) {
        // Checked before selectServer so a refused tap does not move the camera.
        if (refuseIfLocked(server)) return
        if (refuseIfWhitelistQuotaExhausted(server)) return
        selectServer(server)
        mapAnimationManager.animateToServer(server, viewModelScope)
    }

    fun recenterOnUserLocation() {
        mapAnimationManager.resetToUserLocation()
    }

    /**
     * Connect to the selected server when disconnected or failed, or hand the
     * toggle to the controller while connected or connecting. [previewServer]
     * only drives the camera when nothing is selected.
     */
    fun toggleConnection(previewServer: VpnServer? = null) {
        viewModelScope.launch {
            val currentState = vpnController.state.value
            val isConnectTap = currentState is VpnConnectionState.Disconnected ||
                currentState is VpnConnectionState.Error
            val server = _selectedServer.value
            // Refusals apply only to connect taps; disconnecting from a locked or quota-gated
            // server still goes through.
            if (isConnectTap && (refuseIfLocked(server) || refuseIfWhitelistQuotaExhausted(server))) return@launch
            when (currentState) {
                is VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                    (server ?: previewServer)?.let {
                        mapAnimationManager.animateToServer(it, viewModelScope)
                    }
                    userConnectInFlight = true
                    // A new generation lets a failure identical to the last toasted one be
                    // surfaced again.
                    connectTapGeneration++
                    changeRotation.reset()
                    // A null server leaves the choice of node to the controller.
                    vpnController.connectWithReachability(server)
                }
                is VpnConnectionState.Connected, is VpnConnectionState.Connecting -> {
                    changeRotation.reset()
                    mapAnimationManager.resetToUserLocation()
                    vpnController.toggleConnection(server)
                }
                is VpnConnectionState.Disconnecting -> Unit
            }
        }
    }

    /**
     * "Change region": connect to [preferred], or when null to a different
     * server of the current plan, rotating away from the one in use. A Double
     * VPN connection is re-provisioned on the same country pair instead.
     */
    fun changeRegion(preferred: VpnServer? = null) {
        // A change already in flight wins over a repeated tap.
        if (_isChangingRegion.value) return
        // A null preferred passes both checks, so a plain "Change region" is never refused here.
        if (refuseIfLocked(preferred) || refuseIfWhitelistQuotaExhausted(preferred)) return
        val currentState = connectionState.value
        if (currentState is VpnConnectionState.Connected && currentState.isMultiHop) {
            changeRegionMultiHop(currentState)
            return
        }
        // Nothing else to connect to on this plan: upsell instead of walking.
        if (preferred == null && changeHasNowhereToGo(vpnController.connectedServer.value?.id)) {
            // Counts only servers admissible on the current plan and not offline in the working
            // set, merged with the live catalogue.
            UiLog.d("Change region: no other server on this plan — premium upsell instead of a walk")
            _criticalConnectEvent.value = AppError.Vpn.PremiumRequired(changeRegion = true)
            return
        }
        // Without a preferred server the rotation leaves the node in use and returns the ids to
        // avoid. An explicit pick restarts the rotation and avoids nothing.
        val avoid = if (preferred == null) {
            changeRotation.leave(vpnController.connectedServer.value?.id)
        } else {
            changeRotation.reset()
            emptyList()
        }
        // Set before connecting so repeat taps return early. It is cleared on the Connected,
        // Disconnected or Error edge in the state collector.
        _isChangingRegion.value = true
        connectTapGeneration++
        if (preferred != null) {
            _selectedServer.value = preferred
            mapAnimationManager.animateToServer(preferred, viewModelScope)
        }
        vpnController.connectWithReachability(preferred, avoid)
    }

    /**
     * Whether "Change region" has no admissible alternative to the server in
     * use, given the plan's paid-pool access and offline working-set nodes.
     */
    private fun changeHasNowhereToGo(inUseId: String?): Boolean {
        val dead = workingSet.offlineNodes()
        val allowance = paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value)
        return ChangeServerRotation.onlyPaidAlternatives(workingSet.mergeForPlanning(catalogue.value), inUseId) {
            isInadmissible(it, allowance, dead)
        }
    }

    /**
     * Double VPN "Change region": reconnect the same entry/exit country pair,
     * showing the outgoing connection's name while the change is in flight.
     */
    private fun changeRegionMultiHop(state: VpnConnectionState.Connected) {
        val entry = state.entryCountry
        val exit = state.exitCountry
        // Both countries are required to re-provision the same pair; otherwise nothing changes and
        // the flags stay untouched.
        if (entry.isNullOrBlank() || exit.isNullOrBlank()) {
            UiLog.w("Cannot change region in Double VPN: entry/exit country missing")
            return
        }
        _changeFromMultiHopName.value = state.serverName
        _isChangingRegion.value = true
        connectTapGeneration++
        viewModelScope.launch {
            try {
                vpnController.reconnectMultiHop(entry, exit)
                UiLog.d("Change region (Double VPN) complete: $entry → $exit")
            } catch (error: CancellationException) {
                // Rethrown so cancellation of viewModelScope propagates instead of being handled
                // as a failed change.
                throw error
            } catch (error: Throwable) {
                // On failure the in-flight flags are reset here, so further change-region taps are
                // not blocked.
                _isChangingRegion.value = false
                _changeFromMultiHopName.value = null
                UiLog.e(error, "Change region (Double VPN) failed")
            }
        }
    }

    /**
     * Watchdog: if the single-hop tunnel node is no longer in the served pool
     * (or no longer admissible on the plan), reconnect elsewhere once the
     * catalogue has settled. Double VPN legs are skipped.
     */
    private fun watchClosedTunnelServer() {
        viewModelScope.launch {
            // Last closed node already switched away from.
            var switchedFrom: String? = null
            combine(
                connectionState,
                vpnController.connectedServer,
                subscriptionSource.tier,
                subscriptionSource.tierConfirmed,
                catalogue,
            ) { state, connectedServer, tier, tierConfirmed, servers ->
                val connected = state as? VpnConnectionState.Connected
                // An empty catalogue is treated as not yet loaded, so it never marks the tunnel
                // node as closed. Double VPN and non-Connected states are not watched.
                if (connected == null || connected.isMultiHop || connectedServer == null || servers.isEmpty()) {
                    null
                } else {
                    val allowance = paidPoolsAllowed(tier, tierConfirmed)
                    val served = servers.firstOrNull { it.id == connectedServer.id }
                    // Offline working-set nodes are deliberately passed as empty. Only absence
                    // from the catalogue or plan inadmissibility counts as closed.
                    if (served == null || isInadmissible(served, allowance, emptyMap())) connectedServer.id else null
                }
            }.distinctUntilChanged().collectLatest { closedId ->
                if (closedId == null) {
                    // Cleared so that the same node closing again later triggers a new reconnect.
                    switchedFrom = null
                    return@collectLatest
                }
                // Give the catalogue and connection state time to settle.
                delay(CLOSED_SERVER_SETTLE)
                // A user change already in flight takes precedence, and each closure of a given
                // node is acted on once.
                if (_isChangingRegion.value || switchedFrom == closedId) return@collectLatest
                switchedFrom = closedId
                UiLog.w("Current server $closedId no longer in served pool — auto-reconnecting")
                // The controller picks a node with the closed one excluded.
                vpnController.connectWithReachability(null, listOf(closedId))
            }
        }
    }

    companion object {
        private const val MILLIS_PER_SECOND = 1000L
        private val CLOSED_SERVER_SETTLE = 15.toDuration(DurationUnit.SECONDS)
        private const val CONNECT_FAILURE_SETTLE_MS = 1000L
        private val REFUSAL_ECHO_WINDOW = 2.toDuration(DurationUnit.SECONDS)
        private val REPEAT_FAILURE_WINDOW = 45.toDuration(DurationUnit.SECONDS)
        private const val EXIT_CAMERA_SERVERS_TIMEOUT_MS = 8000L
    }
}
