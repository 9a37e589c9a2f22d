/*
 * Holds the main screen's connection, selection, map and failure state between the UI and the
 * VpnController, repositories and MapAnimationManager. The init block starts the collectors. The
 * controller's state stream drives the duration timer, geolocation refreshes, camera moves to a
 * connecting exit, critical events and the delayed failure pipeline. Separate collectors feed
 * refusals, the tunnel server and quota teardown notices. User taps on servers, countries,
 * Connect, Change region and the free-allowance offer first pass interceptsTap, which may turn the
 * tap into a premium upsell, a quota refusal or a free claim. A failure waits a settle delay and
 * is checked against recent refusals and against repeats with no new tap before it reaches
 * connectFailures.
 */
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
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistFreeClaims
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
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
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
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * The collaborators are kept for the view model's life. workingSetRepository, s3BridgeInUse and
 * xdriveRowsShown are only read during construction: the first is wrapped in
 * WorkingSetConnectSource, and the other two feed FreeAllowanceNudges.
 */
open class SharedMainViewModel(
    internal val mapAnimationManager: MapAnimationManager,
    internal val vpnController: VpnController,
    private val serverRepository: ServerRepository,
    private val geolocationRepository: GeolocationRepository,
    private val devicesRepository: DevicesRepository,
    workingSetRepository: WorkingSetRepository,
    private val subscriptionSource: SubscriptionSource,
    internal val whitelistQuota: WhitelistQuotaRepository,
    private val whitelistFreeClaims: WhitelistFreeClaims,
    s3BridgeInUse: StateFlow<Boolean>,
    /** Whether xDrive rows are shown; when false the free-allowance nudge gets no catalogue. */
    xdriveRowsShown: Boolean,
    private val hasNetwork: StateFlow<Boolean>,
) : ViewModel() {
    /**
     * The user's chosen server, null until one is picked. It is written only after the tap checks
     * pass, by selectServer or by changeRegion with a preferred server. toggleConnection reads it
     * as the connect target.
     */
    internal val _selectedServer = MutableStateFlow<VpnServer?>(null)
    val selectedServer: StateFlow<VpnServer?> = _selectedServer.asStateFlow()

    /** The server the live tunnel is built to, as reported by the controller. */
    val tunnelServer: StateFlow<VpnServer?> = vpnController.connectedServer

    val mapAnimationState: StateFlow<MapAnimationState> = mapAnimationManager.animationState

    /**
     * This is the controller's own StateFlow, so public readers see the same values the init
     * collector reacts to.
     */
    val connectionState: StateFlow<VpnConnectionState> = vpnController.state

    /** The multi-hop target while a connect is in flight; null in every other state. */
    val connectingRoute: StateFlow<com.brivofen.vpn.MultiHopTarget?> =
        vpnController.state.combine(vpnController.multiHopTarget) { state, _ ->
            vpnController.multiHopTarget.value.takeIf { state is VpnConnectionState.Connecting }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val geolocation: StateFlow<GeolocationState> = geolocationRepository.current

    val isGeolocationRefreshing: StateFlow<Boolean> = geolocationRepository.isRefreshing

    // Real device location
    internal val _realUserLocation = MutableStateFlow<GeolocationInfo?>(null)
    /**
     * Written only by the init collector, when a Success reading arrives while the tunnel is
     * Disconnected. The last such reading is kept through later connects.
     */
    val realUserLocation: StateFlow<GeolocationInfo?> = _realUserLocation.asStateFlow()

    // Connection duration in seconds
    private val _connectionDuration = MutableStateFlow(0L)
    /**
     * Seconds since the session's connectedAt, set once a second by startDurationTimer and reset
     * to 0 by stopDurationTimer. Only Disconnected and Error stop it, so it keeps ticking through
     * Connecting and Disconnecting.
     */
    val connectionDuration: StateFlow<Long> = _connectionDuration.asStateFlow()

    // True while a region change is in flight
    internal val _isChangingRegion = MutableStateFlow(false)
    /**
     * Set by changeRegion and changeRegionMultiHop. It is cleared on Connected, Disconnected or
     * Error and on a failed multi-hop reconnect. While it is true, changeRegion ignores taps.
     */
    val isChangingRegion: StateFlow<Boolean> = _isChangingRegion.asStateFlow()

    /** Set when the user taps Connect (see [toggleConnection]). */
    internal var userConnectInFlight = false

    /** Id of the server the current session came up on. */
    internal var lastWinnerId: String? = null

    /** The candidate rotation the "Change region" walk moves along. */
    internal val changeRotation = ChangeServerRotation()

    /** The server catalogue, collected eagerly for the change-region planning. */
    private val catalogue: StateFlow<List<VpnServer>> =
        serverRepository.observeServers()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The Working Set as a source for planning and its offline nodes. */
    private val workingSet = WorkingSetConnectSource(workingSetRepository)

    /** The free-allowance nudges: the offer and its side effects. */
    val freeAllowance: FreeAllowanceNudges = FreeAllowanceNudges(
        scope = viewModelScope,
        vpnController = vpnController,
        subscriptionSource = subscriptionSource,
        whitelistQuota = whitelistQuota,
        whitelistFreeClaims = whitelistFreeClaims,
        // The catalogue feeds the offer only when xDrive rows are shown.
        catalogue = if (xdriveRowsShown) catalogue else flowOf(emptyList()),
        s3BridgeInUse = s3BridgeInUse,
    )

    /**
     * At most one timer runs, because startDurationTimer cancels this job before it launches a new
     * one.
     */
    private var durationTimerJob: Job? = null
    /**
     * The latest geolocation refresh. A new refresh cancels the previous one, so overlapping
     * requests leave only the newest running.
     */
    private var geoJob: Job? = null

    /** True while the connected session runs over a whitelist quota leg. */
    internal var connectedOverWhitelistLeg = false

    /** Name of the Double VPN server a region change is leaving. */
    internal val _changeFromMultiHopName = MutableStateFlow<String?>(null)
    /**
     * Set to the session's serverName when a Double VPN change starts. Connected, Error or a
     * failed reconnect clears it; Disconnected does not.
     */
    val changeFromMultiHopName: StateFlow<String?> = _changeFromMultiHopName.asStateFlow()

    /**
     * A critical connect outcome waiting to be shown; every other failure goes
     * through [connectFailures].
     */
    internal val _criticalConnectEvent = MutableStateFlow<com.brivofen.core.error.AppError.Vpn?>(null)
    /**
     * Holds one event at a time. A newer event overwrites one not yet shown, and
     * onCriticalConnectEventShown clears it.
     */
    val criticalConnectEvent: StateFlow<com.brivofen.core.error.AppError.Vpn?> = _criticalConnectEvent.asStateFlow()

    /** Non-critical connect failures for transient feedback. */
    private val _connectFailures = MutableSharedFlow<AppError>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * The buffer has one extra slot with DROP_OLDEST, so tryEmit never suspends. With no
     * subscriber the emission is lost. With a slow collector, a newer failure displaces the
     * buffered one.
     */
    val connectFailures: SharedFlow<AppError> = _connectFailures.asSharedFlow()

    /** Asks the screen to connect after a granted free claim. */
    private val _freeClaimConnectRequests = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Buffers the same way as connectFailures: a request made while nothing collects is lost.
     */
    val freeClaimConnectRequests: SharedFlow<Unit> = _freeClaimConnectRequests.asSharedFlow()

    // A failure waits [CONNECT_FAILURE_SETTLE_MS] before it is surfaced, so a
    // following connect or connected state can drop it.
    private var pendingFailure: AppError? = null
    /**
     * The settle-delay coroutine for pendingFailure. cancelPendingFailure and surfaceRefusal
     * cancel it, so a failure cancelled this way is never emitted.
     */
    private var pendingFailureJob: Job? = null
    // The last refusal sent straight to [connectFailures] and when, so its echo
    // through the error state is not surfaced a second time.
    private var lastRefusal: AppError? = null
    /**
     * A monotonic mark, so the echo window is unaffected by wall-clock changes.
     */
    private var lastRefusalAt: TimeMark? = null

    // The last surfaced failure, the tap generation it came from and when.
    private var lastSurfacedFailure: AppError? = null
    /**
     * Compared with connectTapGeneration. A new connect or change-region tap raises the
     * generation, which lets an identical failure surface again.
     */
    private var lastSurfacedTapGeneration = 0
    /**
     * Measured from the moment markSurfaced ran, for the 45 s repeat window.
     */
    private var lastSurfacedAt: TimeMark? = null

    /** Counts user connect and change-region taps. */
    private var connectTapGeneration = 0

    /**
     * Non-null while the consent prompt is shown. claiming turns true once the user accepts, so a
     * second accept is ignored. startFreeClaim treats an open prompt as a claim already in
     * progress.
     */
    private val _freeClaimPrompt = MutableStateFlow<FreeClaimPrompt?>(null)
    val freeClaimPrompt: StateFlow<FreeClaimPrompt?> = _freeClaimPrompt.asStateFlow()

    /** The server to go on with once the free claim is granted. */
    private var freeClaimTarget: VpnServer? = null
    /**
     * The running consent check or claim. While it is active, startFreeClaim only swaps the
     * target.
     */
    private var freeClaimJob: Job? = null
    /**
     * Marked when a claim is granted or refused as not applicable. freeClaimJustSettled reads it
     * for FREE_CLAIM_SETTLE_WINDOW, which is 60 s.
     */
    private var freeClaimSettledAt: TimeMark? = null

    /**
     * Tracks freeing a device slot from the device-limit dialog. revokingDeviceId is set while a
     * revoke runs, and error is set after a failed one. onCriticalConnectEventShown resets it to
     * the default.
     */
    private val _deviceSlotRelease = MutableStateFlow(DeviceSlotRelease())
    val deviceSlotRelease: StateFlow<DeviceSlotRelease> = _deviceSlotRelease.asStateFlow()

    /**
     * This device's id, used to keep the device out of the releasable list.
     */
    private val _currentDeviceId = MutableStateFlow<String?>(null)

    init {
        UiLog.d("MainViewModel initialized")
        // Starts the closed-server watcher, which runs for the whole life of the view model.
        watchClosedTunnelServer()
        viewModelScope.launch {
            // Loaded asynchronously, and a throwing lookup becomes null. Until it is set,
            // releasableDevices filters nothing out.
            _currentDeviceId.value = runCatching { devicesRepository.currentDeviceId() }.getOrNull()
        }
        // The startup refresh is not forced and keeps any stale reading. Later refreshes are
        // triggered by state transitions or by the user.
        refreshGeolocation(force = false, clearStale = false)
        viewModelScope.launch {
            geolocationRepository.current.collect { geo ->
                // Only a reading taken outside the tunnel is the user's real location.
                if (geo is GeolocationState.Loaded && connectionState.value is VpnConnectionState.Disconnected) {
                    _realUserLocation.value = geo.info
                }
            }
        }
        viewModelScope.launch {
            // Refusals skip the settle delay: a critical one opens its dialog, a free-claim one the
            // claim, and the rest go straight to connectFailures through surfaceRefusal, which also
            // records them, so the Error state that follows is not shown a second time.
            vpnController.connectRefusals.collect(SharedMainViewModelRefusalCollector(this@SharedMainViewModel))
        }
        viewModelScope.launch {
            vpnController.connectedServer.collect { server ->
                if (server != null) {
                    // Only non-null servers update these fields. The Disconnected branch below is
                    // what resets them.
                    lastWinnerId = server.id
                    connectedOverWhitelistLeg = server.isWhitelistQuotaLeg
                }
            }
        }
        viewModelScope.launch {
            whitelistQuota.teardownNotice.collect { notice ->
                if (notice != null && connectedOverWhitelistLeg) {
                    // A teardown notice becomes a critical event only while the current session
                    // runs over a whitelist quota leg. Otherwise this collector does nothing with
                    // it.
                    _criticalConnectEvent.value = notice
                }
            }
        }
        viewModelScope.launch {
            // Lets each branch tell a real transition from a repeat. null means the current value
            // is the first state collected.
            var previousState: VpnConnectionState? = null
            vpnController.state.collect { state ->
                val previous = previousState
                previousState = state
                when (state) {
                    is VpnConnectionState.Connecting -> animateToMultiHopExit(vpnController.multiHopTarget.value?.exitCountry)
                    is VpnConnectionState.Connected -> {
                        // Connected ends the attempt, so it clears the flags set by
                        // toggleConnection, changeRegion and changeRegionMultiHop.
                        userConnectInFlight = false
                        _isChangingRegion.value = false
                        _changeFromMultiHopName.value = null
                        // Runs on every Connected value. The timer restarts but counts from
                        // connectedAt, so the shown duration does not drop back to zero.
                        startDurationTimer(state.connectedAt)
                        // Only the transition into Connected forces a refresh that clears the
                        // stale reading, so the reading taken before the tunnel is not kept as
                        // current.
                        if (previous !is VpnConnectionState.Connected) {
                            refreshGeolocation(force = true, clearStale = true)
                        }
                    }
                    is VpnConnectionState.Disconnected -> {
                        stopDurationTimer()
                        lastWinnerId = null
                        // Reset so that a teardown notice arriving after the session ends is not
                        // raised as critical.
                        connectedOverWhitelistLeg = false
                        _isChangingRegion.value = false
                        // Skips the initial Disconnected (previous is null) and repeated
                        // Disconnected values. The startup refresh already covers the first one.
                        if (previous != null && previous !is VpnConnectionState.Disconnected) {
                            refreshGeolocation(force = true, clearStale = true)
                        }
                    }
                    is VpnConnectionState.Error -> {
                        // Error also ends the attempt. It clears the connect and change flags,
                        // stops the timer and zeroes the duration.
                        userConnectInFlight = false
                        stopDurationTimer()
                        _isChangingRegion.value = false
                        _changeFromMultiHopName.value = null
                        // Critical errors go to criticalConnectEvent here. trackConnectFailure
                        // below keeps them out of the delayed pipeline.
                        emitCriticalEventIfNeeded(state, previous)
                    }
                    is VpnConnectionState.Disconnecting -> Unit
                }
                // Runs for every state after the branch above, with the same previous and current
                // pair.
                trackConnectFailure(previous, state)
            }
        }
    }

    /**
     * The user-initiated refresh: forced, but the stale reading is not cleared.
     */
    fun refreshGeolocation() {
        refreshGeolocation(force = true, clearStale = false)
    }

    /**
     * Cancels any refresh still in flight before launching, so only the newest call runs.
     */
    internal fun refreshGeolocation(force: Boolean, clearStale: Boolean, initialDelayMs: Long = 0L) {
        geoJob?.cancel()
        geoJob = viewModelScope.launch {
            if (initialDelayMs > 0) delay(initialDelayMs)
            geolocationRepository.refresh(force = force, clearStale = clearStale)
        }
    }

    /**
     * Shows a critical connect error; a free-claim refusal opens the claim
     * instead, unless it is the first state seen.
     */
    internal fun emitCriticalEventIfNeeded(state: VpnConnectionState.Error, previous: VpnConnectionState?) {
        // Returns unless the state's error is an AppError.Vpn that isCriticalConnectEvent accepts.
        val event = (state.appError as? AppError.Vpn)?.takeIf(::isCriticalConnectEvent) ?: return
        if (event is AppError.Vpn.WhitelistFreeClaimRequired) {
            // A first-seen Error (previous is null) neither starts a claim nor is shown as
            // critical; the method returns either way.
            if (previous != null) onFreeClaimRequired(event)
            return
        }
        UiLog.d("Surfacing critical connect event: ${event.code}")
        _criticalConnectEvent.value = event
    }

    /**
     * Connecting or Connected drops any pending failure. An Error schedules one unless it is the
     * first state seen, is critical, echoes a recent refusal, or repeats the last surfaced failure
     * with no new tap.
     */
    internal fun trackConnectFailure(previous: VpnConnectionState?, state: VpnConnectionState) {
        when (state) {
            is VpnConnectionState.Connecting -> cancelPendingFailure()
            is VpnConnectionState.Connected -> {
                cancelPendingFailure()
                // A successful connect resets the repeat check, so the same failure can surface
                // again later.
                lastSurfacedFailure = null
            }
            is VpnConnectionState.Disconnecting,
            is VpnConnectionState.Disconnected -> Unit
            is VpnConnectionState.Error -> {
                // Example: a tap raises connectTapGeneration to 3, and ConnectionFailed surfaces.
                // A retry without a tap fails the same way 20 s later. The generation is still 3
                // and under 45 s has passed, so isRepeatWithoutTap drops it.
                state.takeIf { previous != null && !isCriticalConnectEvent(it.appError) }
                    ?.surfacedFailure()
                    ?.takeIf { !isRefusalEcho(it) && !isRepeatWithoutTap(it) }
                    ?.let(::scheduleFailure)
            }
        }
    }

    /**
     * Only one failure waits at a time, and a newer Error replaces the pending one. After
     * CONNECT_FAILURE_SETTLE_MS (1 s), the failure is emitted only if the controller is then
     * neither Connecting nor Connected.
     */
    private fun scheduleFailure(failure: AppError) {
        cancelPendingFailure()
        pendingFailure = failure
        pendingFailureJob = viewModelScope.launch {
            delay(CONNECT_FAILURE_SETTLE_MS)
            // Cleared before the state check, so a refusal arriving afterwards no longer matches
            // it in surfaceRefusal.
            pendingFailure = null
            val now = vpnController.state.value
            // A new attempt started meanwhile: the failure is no longer news.
            if (now !is VpnConnectionState.Connecting && now !is VpnConnectionState.Connected) {
                UiLog.d("Surfacing connect failure: ${failure.code}")
                // Marked before emitting, so the next Error with the same failure is judged
                // against this one.
                markSurfaced(failure)
                // The nudge gets the failure, whether the selected server is XDRIVE (false when
                // nothing is selected), and the current network flag.
                freeAllowance.onConnectFailureSurfaced(
                    failure,
                    _selectedServer.value?.isXdrive ?: false,
                    hasNetwork.value,
                )
                _connectFailures.tryEmit(failure)
            }
        }
    }

    /**
     * Resets all three fields together, so pendingFailure is never left set without its job.
     */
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

    /** Same failure as the last surfaced one, with no new tap, within [REPEAT_FAILURE_WINDOW]. */
    private fun isRepeatWithoutTap(failure: AppError): Boolean {
        // If nothing has surfaced yet, no failure can be a repeat.
        val at = lastSurfacedAt ?: return false
        // All three must hold: the failure equals the last one, there has been no tap since, and
        // under 45 s has passed.
        return failure == lastSurfacedFailure &&
            lastSurfacedTapGeneration == connectTapGeneration &&
            at.elapsedNow() < REPEAT_FAILURE_WINDOW
    }

    /**
     * Emits the refusal at once. If an equal error is already waiting in the settle delay, that
     * copy is dropped so the refusal shows only once.
     */
    internal fun surfaceRefusal(refusal: AppError.Vpn) {
        if (pendingFailure == refusal) {
            pendingFailureJob?.cancel()
            pendingFailureJob = null
            pendingFailure = null
        }
        lastRefusal = refusal
        lastRefusalAt = TimeSource.Monotonic.markNow()
        _connectFailures.tryEmit(refusal)
    }

    private fun isRefusalEcho(failure: AppError): Boolean {
        // Example: a refusal surfaces at t = 0. An Error carrying an equal error at t = 1.5 s is
        // an echo and is dropped; one at t = 2.5 s is scheduled normally.
        val at = lastRefusalAt ?: return false
        return failure == lastRefusal && at.elapsedNow() < REFUSAL_ECHO_WINDOW
    }

    /** The error to show for this state; an unknown or missing cause reads as a failed connection. */
    private fun VpnConnectionState.Error.surfacedFailure(): AppError =
        appError?.takeIf { it !is AppError.Unknown } ?: AppError.Vpn.ConnectionFailed

    /**
     * Clears the shown event and resets the device-slot release. A WhitelistQuotaExceeded event
     * also tells the quota repository that its teardown notice was consumed.
     */
    fun onCriticalConnectEventShown() {
        if (_criticalConnectEvent.value is AppError.Vpn.WhitelistQuotaExceeded) {
            whitelistQuota.consumeTeardownNotice()
        }
        _criticalConnectEvent.value = null
        _deviceSlotRelease.value = DeviceSlotRelease()
    }

    /** The devices of [error] other than this one. */
    fun releasableDevices(error: AppError.Vpn.DeviceLimitExceeded): List<DeviceLimitDevice> {
        val self = _currentDeviceId.value
        // Uses the id loaded at init. If it is null, every listed device is returned.
        return error.devices.filterNot { it.deviceId == self }
    }

    /**
     * Ignores blank ids, and also ignores a request while another revoke is marked running. On
     * success the dialog's event is cleared as if shown. On failure the revoking id is dropped and
     * the mapped error is kept for the dialog.
     */
    fun releaseDeviceSlot(deviceId: String) {
        if (deviceId.isBlank() || _deviceSlotRelease.value.revokingDeviceId != null) return
        viewModelScope.launch {
            _deviceSlotRelease.value = DeviceSlotRelease(revokingDeviceId = deviceId)
            devicesRepository.revokeDevice(deviceId)
                .onSuccess {
                    UiLog.d("Freed a device slot from the connect-path quota dialog")
                    // Clearing the event also resets _deviceSlotRelease, which ends the revoking
                    // state.
                    onCriticalConnectEventShown()
                }
                .onFailure { e ->
                    UiLog.e(e, "Freeing a device slot failed for $deviceId")
                    _deviceSlotRelease.value = DeviceSlotRelease(failure = ErrorMapper.fromException(e))
                }
        }
    }

    /**
     * Shows the premium upsell directly and replaces any critical event still waiting.
     */
    fun reportPremiumRequired() {
        _criticalConnectEvent.value = AppError.Vpn.PremiumRequired()
    }

    /**
     * Returns true when the tap is taken over: a locked server shows the premium upsell. Null and
     * unlocked servers pass.
     */
    private fun refuseIfLocked(server: VpnServer?): Boolean {
        if (server == null || !server.locked) return false
        UiLog.d("Locked (premium) server tapped without entitlement: ${server.id}")
        reportPremiumRequired()
        return true
    }

    /**
     * Only whitelist-quota-leg servers are checked. exhaustedRefusal, given the subscription
     * source, yields the refusal to show. If that is null but the call without the source still
     * returns one, the held used-up state is re-read and the tap passes.
     */
    fun refuseIfWhitelistQuotaExhausted(server: VpnServer?): Boolean {
        if (server == null || !server.isWhitelistQuotaLeg) return false
        val refusal = whitelistQuota.exhaustedRefusal(subscriptionSource)
        if (refusal != null) {
            UiLog.d("Whitelist leg tapped with the allowance used up: ${server.id}")
            _criticalConnectEvent.value = refusal
        } else if (whitelistQuota.exhaustedRefusal() != null) {
            UiLog.d(
                "Whitelist leg tapped under a confirmed Premium with a used-up free allowance held \u2014 re-reading it: " +
                    server.id,
            )
            whitelistQuota.requestRefresh()
        }
        return refusal != null
    }

    /** Starts the free claim when an unlocked XDRIVE row is tapped before it is claimed. */
    fun claimFreeAllowanceFirst(server: VpnServer?): Boolean {
        // Takes the tap only for an unlocked XDRIVE row, only when a claim is needed, and only
        // when no claim was granted in the last 60 s.
        val freeRow = server
            ?.takeIf { it.isXdrive && !it.locked }
            ?.takeIf { !freeClaimJustSettled() && whitelistFreeClaims.claimNeeded() }
        if (freeRow != null) {
            UiLog.d("Free XDRIVE row tapped before this month's claim: ${freeRow.id}")
            startFreeClaim(freeRow, whitelistFreeClaims.allowanceBytes())
        }
        return freeRow != null
    }

    /**
     * Reached from emitCriticalEventIfNeeded, for a WhitelistFreeClaimRequired Error that is not
     * the first state seen, and from the refusal collector.
     */
    internal fun onFreeClaimRequired(refusal: com.brivofen.core.error.AppError.Vpn.WhitelistFreeClaimRequired) {
        // The window covers 60 s after a grant. runFreeClaim stamps it before the connect resumes,
        // so the refusal from that connect lands inside it.
        if (freeClaimJustSettled()) {
            // A claim just settled and the connect was still refused: do not claim again.
            whitelistFreeClaims.noteRefusal(
                com.brivofen.core.error.AppError.Vpn.WhitelistFreeUnavailable,
            )
            _criticalConnectEvent.value = com.brivofen.core.error.AppError.Vpn.WhitelistFreeUnavailable
            return
        }
        // Only an unlocked XDRIVE selection is kept as the claim's target.
        val nudge = selectedServer.value?.takeIf { it.isXdrive && !it.locked }
        // The refusal's own limit is preferred for the prompt. When the selection is not a free
        // row, the claim starts with a null target, and no connect follows the grant.
        startFreeClaim(nudge, refusal.limitBytes ?: whitelistFreeClaims.allowanceBytes())
    }

    /**
     * Opens the free claim for [chosenTap]. While a claim is already running or
     * prompted, a non-null [chosenTap] only replaces the target.
     */
    private fun startFreeClaim(
        chosenTap: VpnServer?,
        allowanceBytes: Long,
    ) {
        // A running job or an open prompt counts as a claim in progress. A later null tap keeps
        // the earlier target.
        if (freeClaimJob?.isActive == true || _freeClaimPrompt.value != null) {
            if (chosenTap != null) freeClaimTarget = chosenTap
            return
        }
        freeClaimTarget = chosenTap
        // If consent was given before, the claim runs at once. Otherwise only the prompt opens and
        // the job ends, leaving onFreeClaimAccepted to run the claim.
        freeClaimJob = viewModelScope.launch {
            if (whitelistFreeClaims.hasConsent()) {
                runFreeClaim()
            } else {
                _freeClaimPrompt.value = FreeClaimPrompt(allowanceBytes)
            }
        }
    }

    /** A tap goes on only if none of the locked, used-up quota and free-claim checks takes it over. */
    private fun interceptsTap(tapTarget: VpnServer?): Boolean =
        refuseIfLocked(tapTarget) || refuseIfWhitelistQuotaExhausted(tapTarget) || claimFreeAllowanceFirst(tapTarget)

    /** The user consented to the free claim: record the consent, then claim. */
    fun onFreeClaimAccepted() {
        // Does nothing when no prompt is open or when claiming is already true.
        val prompt = _freeClaimPrompt.value?.takeIf { !it.claiming } ?: return
        // The prompt stays up, with claiming set, until runFreeClaim clears it after the claim
        // returns.
        _freeClaimPrompt.value = prompt.copy(claiming = true)
        // Replaces freeClaimJob, so startFreeClaim sees this claim as running and only updates the
        // target.
        freeClaimJob = viewModelScope.launch {
            whitelistFreeClaims.recordConsent()
            runFreeClaim()
        }
    }

    /** The user dismissed the claim prompt: no consent is recorded. */
    fun onFreeClaimDismissed() {
        // Dropping the target means a claim started later without a tap resumes nothing.
        freeClaimTarget = null
        _freeClaimPrompt.value = null
    }

    /**
     * Shared by the consent path and the prompt path. Once the claim returns it always clears the
     * prompt and takes the target, whatever the result.
     */
    private suspend fun runFreeClaim() {
        val result = whitelistFreeClaims.claim()
        _freeClaimPrompt.value = null
        val target = freeClaimTarget
        freeClaimTarget = null
        // A "not applicable" refusal is treated like a grant.
        val granted = result is WhitelistFreeClaimResult.Claimed ||
            (result as? WhitelistFreeClaimResult.Refused)?.error is
            com.brivofen.core.error.AppError.Vpn.WhitelistFreeNotApplicable
        // A grant resumes toward the target, if there is one. A refusal becomes a critical event,
        // and a failure is emitted as transient feedback. Any other result does nothing.
        when {
            granted -> {
                // Stamped before going on, so a refusal right after finds the window open.
                freeClaimSettledAt = TimeSource.Monotonic.markNow()
                if (target != null) resumeAfterFreeClaim(target)
            }
            result is WhitelistFreeClaimResult.Refused -> {
                _criticalConnectEvent.value = result.error
            }
            result is WhitelistFreeClaimResult.Failed -> _connectFailures.tryEmit(result.error)
        }
    }

    /**
     * Goes on to [target] after a granted claim: a live single-hop tunnel on
     * another server changes region, a disconnected or failed state selects and
     * asks for a connect, any other state only selects.
     */
    private fun resumeAfterFreeClaim(target: VpnServer) {
        // Example: Connected single-hop on server A with target B changes region to B. Connected
        // on B, a Double VPN session, or Connecting only selects B. Disconnected or Error selects
        // B and asks the screen to connect.
        val state = connectionState.value
        val tunnelId = vpnController.connectedServer.value?.id
        val liveSingleHop = state is VpnConnectionState.Connected &&
            !state.isMultiHop && tunnelId != null && tunnelId != target.id
        when {
            liveSingleHop -> changeRegion(target)
            state !is VpnConnectionState.Disconnected && state !is VpnConnectionState.Error ->
                selectServerWithFocus(target)
            else -> {
                selectServerWithFocus(target)
                _freeClaimConnectRequests.tryEmit(Unit)
            }
        }
    }

    /** True within [FREE_CLAIM_SETTLE_WINDOW] of a granted claim. */
    private fun freeClaimJustSettled(): Boolean =
        freeClaimSettledAt?.let { it.elapsedNow() < FREE_CLAIM_SETTLE_WINDOW } ?: false

    /** Takes the free-allowance offer: goes on to its row unless a tap check takes it over. */
    fun connectFreeAllowance() {
        // Without a current offer, nothing happens.
        val row = freeAllowance.offer.value?.row ?: return
        UiLog.d("Free allowance offer taken: ${row.id}")
        // The offer's row goes through the same tap checks as a manual pick, then resumes as after
        // a granted claim.
        if (!interceptsTap(row)) {
            resumeAfterFreeClaim(row)
        }
    }

    /** Selects [server] unless a locked, quota or free-claim check takes the tap over; true when it selects. */
    fun selectServer(server: VpnServer): Boolean {
        // Returns false when a check takes the tap over; the check has already raised its own
        // event or claim.
        if (interceptsTap(server)) return false
        UiLog.d("Server manually selected: ${server.displayName} (${server.id})")
        _selectedServer.value = server
        return true
    }


    /**
     * Only the free-claim check runs here. The locked and quota checks run inside changeRegion or
     * selectServerWithFocus, whichever path is taken. A live single-hop tunnel on another server
     * switches region; otherwise the server is selected and framed.
     */
    fun pickServer(server: VpnServer) {
        if (claimFreeAllowanceFirst(server)) return
        val current = connectionState.value
        val connectedId = vpnController.connectedServer.value?.id
        val switchesLive = current is VpnConnectionState.Connected &&
            !current.isMultiHop &&
            connectedId != null &&
            server.id != connectedId
        if (switchesLive) changeRegion(server) else selectServerWithFocus(server)
    }


    /**
     * Country-row tap: when the tunnel already runs on one of the group's
     * servers, that server is selected; otherwise the group's tappable server
     * is picked.
     */
    fun pickCountry(group: CountryGroup) {
        val connectedId = vpnController.connectedServer.value?.id
        // The group's server that the tunnel is on, if any. It is selected without starting a
        // switch.
        val inUse = connectedId?.let { id -> group.servers.firstOrNull { it.id == id } }
        if (inUse != null) selectServerWithFocus(inUse) else pickServer(group.tappableServer)
    }

    /** Selects [server] and moves the map camera to it. */
    fun selectServerWithFocus(server: VpnServer) {
        // Runs the tap checks before the camera moves, so a tap that is taken over leaves the map
        // where it is.
        if (interceptsTap(server)) return
        selectServer(server)
        mapAnimationManager.animateToServer(server, viewModelScope)
    }

    fun recenterOnUserLocation() {
        mapAnimationManager.resetToUserLocation()
    }

    /**
     * Reads the state once, inside the coroutine. Disconnected or Error connects to the selection.
     * Connected or Connecting hands the tap to the controller's toggle. Disconnecting is ignored.
     */
    fun toggleConnection(previewServer: VpnServer? = null) {
        viewModelScope.launch {
            val state = vpnController.state.value
            val isConnectTap = state is VpnConnectionState.Disconnected ||
                state is VpnConnectionState.Error
            // May be null, in which case connectWithReachability gets null. The preview server is
            // used only to frame the camera.
            val tapTarget = _selectedServer.value

            // Only a connect tap goes through the tap checks.
            if (isConnectTap && interceptsTap(tapTarget)) return@launch

            when (state) {
                is VpnConnectionState.Disconnected,
                is VpnConnectionState.Error -> {
                    // With no active selection, frame the server the map previews.
                    val targetServer = tapTarget ?: previewServer
                    if (targetServer != null) {
                        mapAnimationManager.animateToServer(targetServer, viewModelScope)
                    }
                    // Both are set before connecting. userConnectInFlight is cleared on Connected
                    // or Error. The raised generation lets a failure equal to the last surfaced
                    // one show again.
                    userConnectInFlight = true
                    connectTapGeneration++
                    freeAllowance.onConnectTapped()
                    // A fresh connect restarts the change-region rotation.
                    changeRotation.reset()
                    vpnController.connectWithReachability(tapTarget)
                }
                is VpnConnectionState.Connected,
                is VpnConnectionState.Connecting -> {
                    // From a live or connecting tunnel, the rotation restarts and the camera
                    // returns to the user before the controller toggles.
                    changeRotation.reset()
                    mapAnimationManager.resetToUserLocation()
                    vpnController.toggleConnection(tapTarget)
                }
                is VpnConnectionState.Disconnecting -> {
                    // Already transitioning — ignore
                }
            }
        }
    }

    fun changeRegion(preferred: VpnServer? = null) {
        // Ignore taps while already changing region
        if (_isChangingRegion.value) return
        // A null preferred server passes every tap check.
        if (interceptsTap(preferred)) return
        // A Double VPN session rebuilds both legs instead.
        val now = connectionState.value
        if (now is VpnConnectionState.Connected && now.isMultiHop) {
            changeRegionMultiHop(now)
            return
        }
        // No other server on this plan to walk to: show the premium upsell.
        if (preferred == null && changeHasNowhereToGo(vpnController.connectedServer.value?.id)) {
            UiLog.d("Change region: no other server on this plan \u2014 premium upsell instead of a walk")
            _criticalConnectEvent.value = com.brivofen.core.error.AppError.Vpn.PremiumRequired(fromChangeRegion = true)
            return
        }
        // Without a preferred server the walk leaves the current one; a chosen
        // server resets the rotation.
        val avoidServerIds = if (preferred == null) {
            // With no preferred server, the rotation supplies the ids to skip, starting from the
            // server now in use. A preferred server instead resets the rotation and avoids
            // nothing.
            changeRotation.leave(vpnController.connectedServer.value?.id)
        } else {
            changeRotation.reset()
            emptyList()
        }
        // Set before the connect call, so further taps are ignored until Connected, Disconnected
        // or Error clears it.
        _isChangingRegion.value = true
        // Counts as a new tap, so a failure equal to the last surfaced one can show again.
        connectTapGeneration++
        if (preferred != null) {
            _selectedServer.value = preferred
            mapAnimationManager.animateToServer(preferred, viewModelScope)
        }
        vpnController.connectWithReachability(preferred, avoidServerIds)
    }

    /**
     * Whether every alternative to [inUseId] in the planning pool is one this
     * plan may not use.
     */
    private fun changeHasNowhereToGo(inUseId: String?): Boolean {
        // The pool is the catalogue merged with the Working Set. Each alternative is judged by
        // isInadmissible, using the tier-derived paid flag and the Working Set's offline nodes.
        val offlineNodes = workingSet.offlineNodes()
        val paid = paidPoolsAllowed(subscriptionSource.tier.value, subscriptionSource.tierConfirmed.value)
        return ChangeServerRotation.onlyPaidAlternatives(
            workingSet.mergeForPlanning(catalogue.value),
            inUseId,
        ) { server ->
            isInadmissible(server, paid, offlineNodes)
        }
    }

    /**
     * Change-region for an active Double VPN session: reconnects both legs
     * through [VpnController.reconnectMultiHop].
     */
    private fun changeRegionMultiHop(current: VpnConnectionState.Connected) {
        // Both countries must be present. If either is missing, the method logs and leaves the
        // session untouched, without setting isChangingRegion.
        val entry = current.entryCountry
        val exit = current.exitCountry
        if (entry.isNullOrBlank() || exit.isNullOrBlank()) {
            UiLog.w("Cannot change region in Double VPN: entry/exit country missing")
            return
        }
        _changeFromMultiHopName.value = current.serverName
        _isChangingRegion.value = true
        connectTapGeneration++
        viewModelScope.launch {
            try {
                // Success leaves the flags set; the Connected state that follows clears them.
                vpnController.reconnectMultiHop(entry, exit)
                UiLog.d("Change region (Double VPN) complete: $entry \u2192 $exit")
            } catch (e: CancellationException) {
                // Cancellation is not a failure; let it propagate.
                throw e
            } catch (t: Throwable) {
                // Reset here after a failure, so a later changeRegion is not ignored by its
                // in-flight guard.
                _isChangingRegion.value = false
                _changeFromMultiHopName.value = null
                UiLog.e(t, "Change region (Double VPN) failed")
            }
        }
    }

    // The timer shows `(now wall-clock ms − connectedAt) / 1000`, recomputed on
    // a 1 Hz tick.

    /**
     * Start the live connection timer for a session that connected at the
     * wall-clock millisecond [connectedAt]. Cancels any running timer first.
     */
    internal fun startDurationTimer(connectedAt: Long) {
        // Example: with connectedAt 10 000 ms before now, it shows 10 at once and 11 a second
        // later. Integer division drops the partial second.
        durationTimerJob?.cancel()
        durationTimerJob = viewModelScope.launch {
            while (true) {
                val elapsedSeconds = (Clock.System.now().toEpochMilliseconds() - connectedAt) / MILLIS_PER_SECOND
                _connectionDuration.value = elapsedSeconds
                delay(MILLIS_PER_SECOND)
            }
        }
    }

    /** Stop the timer and zero the displayed duration. */
    internal fun stopDurationTimer() {
        // Zeroes the duration even when no timer was running.
        durationTimerJob?.cancel()
        durationTimerJob = null
        _connectionDuration.value = 0L
    }

    /**
     * Moves the map camera to the Double VPN exit country. When the server list
     * does not arrive in time the camera stays where it is.
     */
    internal fun animateToMultiHopExit(exitCountry: String?) {
        // A null exit country leaves the camera where it is.
        exitCountry ?: return
        viewModelScope.launch {
            // Waits at most 8 s for the server list. On timeout the coroutine ends without moving
            // the camera.
            val servers = withTimeoutOrNull(EXIT_CAMERA_SERVERS_TIMEOUT_MS) {
                serverRepository.getServers()
            } ?: return@launch
            mapAnimationManager.animateToCountry(exitCountry, servers, viewModelScope)
        }
    }

    /**
     * Moves a single-hop tunnel off a server this plan may no longer use, once
     * the state has held for [CLOSED_SERVER_SETTLE].
     */
    private fun watchClosedTunnelServer() {
        // Combines state, tunnel server, tier, tier confirmation and catalogue into one value. It
        // is the id of a Connected single-hop tunnel server that no admissible entry in the
        // planning pool matches, or null otherwise.
        viewModelScope.launch {
            // Remembers the id already acted on, so the tunnel moves at most once per closed
            // server until the closed id clears.
            var switchedFrom: String? = null
            combine(
                connectionState,
                vpnController.connectedServer,
                subscriptionSource.tier,
                subscriptionSource.tierConfirmed,
                catalogue,
            ) { state, server, tier, tierConfirmed, servers ->
                val paid = paidPoolsAllowed(tier, tierConfirmed)
                val offlineNodes = workingSet.offlineNodes()
                server
                    ?.takeIf { state is VpnConnectionState.Connected && !state.isMultiHop }
                    ?.takeIf { live ->
                        workingSet.mergeForPlanning(servers)
                            .none { it.id == live.id && !isInadmissible(it, paid, offlineNodes) }
                    }
                    ?.id
            }.distinctUntilChanged().collectLatest { closedId ->
                if (closedId == null) {
                    // The tunnel is fine again, or no longer single-hop, so a later closure of the
                    // same server is handled afresh.
                    switchedFrom = null
                    return@collectLatest
                }
                if (closedId == switchedFrom) return@collectLatest
                // collectLatest cancels this delay when the closed id changes, so a server must
                // stay closed for the full 15 s before the tunnel moves.
                delay(CLOSED_SERVER_SETTLE)
                switchedFrom = closedId
                // If there is no admissible alternative, the tunnel stays. Otherwise changeRegion
                // walks away from the current server, still applying its own guards.
                if (!changeHasNowhereToGo(closedId)) {
                    UiLog.d("Tunnel server closed to this plan, changing region: $closedId")
                    changeRegion()
                }
            }
        }
    }

    /**
     * The durations are monotonic windows. The _MS constants are plain milliseconds passed to
     * delay and withTimeoutOrNull.
     */
    companion object {
        /** Milliseconds per second — the wall-clock timer's conversion unit. */
        private const val MILLIS_PER_SECOND = 1_000L

        /** How long a closed tunnel server must stay closed before the tunnel moves. */
        internal val CLOSED_SERVER_SETTLE = 15.seconds

        /** How long a connect failure waits before it is surfaced (see [trackConnectFailure]). */
        private const val CONNECT_FAILURE_SETTLE_MS = 1_000L

        /** Window over which a repeat of the last refusal is its echo (see [surfaceRefusal]). */
        private val REFUSAL_ECHO_WINDOW = 2.seconds

        /** How long after a granted free claim no new claim is started. */
        private val FREE_CLAIM_SETTLE_WINDOW = 60.seconds

        /** Window over which a repeat of the same surfaced failure is an echo of
         *  the same event (see [trackConnectFailure]). */
        private val REPEAT_FAILURE_WINDOW = 45.seconds

        /** Upper bound on awaiting the server list for the Double VPN exit camera move. */
        private const val EXIT_CAMERA_SERVERS_TIMEOUT_MS = 8_000L
    }
}
