/*
 * Drives the multi-hop screen through one MultiHopUiState. From construction it loads countries,
 * reloads them on later tier changes, mirrors saved pairs and recomputes recommendations whenever
 * servers, sampled latency, countries or pairs change. The wizard moves None, Entry, Exit, then
 * opens a confirm sheet; connect saves the pair, starts the tunnel and emits connectedEvent.
 */
package com.brivofen.ui.multihop

import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.toAppError
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.multihop.MultiHopRecommender
import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class MultiHopViewModel(
    private val serverRepository: ServerRepository,
    private val pairRepository: MultiHopPairRepository,
    private val vpnController: VpnController,
    private val mapAnimationManager: MapAnimationManager,
    private val latencyTracker: ServerLatencyTracker,
    private val subscriptionSource: SubscriptionSource,
    private val recommender: MultiHopRecommender = MultiHopRecommender()
) : StatefulViewModel<MultiHopUiState>(MultiHopUiState()) {

    val uiState: StateFlow<MultiHopUiState> get() = state

    val connectionState = vpnController.state

    /**
     * Buffered so send rarely suspends; receiveAsFlow hands each Unit to a single collector, so an
     * event is consumed once, not replayed.
     */
    private val _connectedEvent = Channel<Unit>(Channel.BUFFERED)
    val connectedEvent = _connectedEvent.receiveAsFlow()

    /**
     * Collected from creation, so the state mirror and the recommendation combine share one
     * subscription and start from an empty list.
     */
    private val pairsFlow = pairRepository.observePairs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        loadCountries()

        // Refresh country lists whenever the subscription tier changes (upgrade / downgrade).
        subscriptionSource.tier
            .drop(1)            // skip the initial emission already handled above
            .distinctUntilChanged()
            .onEach { loadCountries() }
            .launchIn(viewModelScope)

        pairsFlow
            .onEach { pairs -> update { it.copy(pairs = pairs) } }
            .launchIn(viewModelScope)

        // Seed latency tracker as soon as we have servers to measure.
        serverRepository.observeServers()
            .filter { it.isNotEmpty() }
            .take(1)
            .onEach { latencyTracker.refresh(it) }
            .launchIn(viewModelScope)

        // combine waits until every source has emitted once, so recommendations appear only after
        // the first sampled latency value; afterwards any change reruns the recommender and
        // replaces both fields together.
        combine(
            serverRepository.observeServers(),
            // Throttle latency emissions to at most one every 300 ms.
            latencyTracker.results.sample(RECOMMEND_SAMPLE_MS),
            state.map { it.countries }.distinctUntilChanged(),
            pairsFlow
        ) { servers, latency, countries, pairs ->
            recommender.recommendWithEstimates(
                countries = countries, servers = servers,
                latency = latency,    savedPairs = pairs
            )
        }
            .onEach { result -> update { it.copy(recommended = result.recommended, savedPairEstimates = result.estimates) } }
            .launchIn(viewModelScope)
    }

    /**
     * Clears any old error first and clears isLoading on both outcomes; on failure the previous
     * countries stay in place.
     */
    fun loadCountries() {
        viewModelScope.launch {
            update { it.copy(isLoading = true, error = null) }
            serverRepository.getMultiHopCountries()
                .onSuccess { countries ->
                    update { it.copy(countries = countries, isLoading = false) }
                }
                .onFailure { e ->
                    UiLog.e(e, "Failed to load multi-hop countries")
                    update { it.copy(isLoading = false, error = e.toAppError()) }
                }
        }
    }

    /**
     * Discards half-made choices and any error; entryCountry and exitCountry keep their values
     * until a new exit is picked.
     */
    fun openWizard() {
        update { it.copy(wizardStep = WizardStep.Entry, pendingEntry = null, pendingExit = null, error = null) }
    }

    fun closeWizard() {
        update { it.copy(wizardStep = WizardStep.None, pendingEntry = null, pendingExit = null) }
    }

    fun backToStep1() {
        update { it.copy(wizardStep = WizardStep.Entry, pendingExit = null) }
    }

    fun selectWizardEntry(countryCode: String) {
        update { it.copy(wizardStep = WizardStep.Exit, pendingEntry = countryCode) }
    }

    /**
     * Needs a pendingEntry, otherwise does nothing. Entry DE with exit DE is ignored and the
     * wizard stays on Exit; DE then FR closes it, commits both codes and opens the confirm sheet.
     */
    fun selectWizardExit(countryCode: String) {
        val st   = currentState
        val entry = st.pendingEntry ?: return
        if (entry == countryCode) return   // can't pick same country as exit
        update {
            it.copy(
                wizardStep     = WizardStep.None,
                pendingExit    = countryCode,
                entryCountry   = entry,
                exitCountry    = countryCode,
                showConfirm       = true
            )
        }
    }

    fun closeConfirm() {
        update { it.copy(showConfirm = false) }
    }

    /**
     * Only sets the selection; unlike the wizard it opens no confirm sheet, so connect is a
     * separate call.
     */
    fun selectRecommendedPair(pair: RecommendedMultiHopPair) {
        update { it.copy(entryCountry = pair.entryCountry, exitCountry = pair.exitCountry, error = null) }
    }

    fun selectSavedPair(pair: MultiHopPairEntity) {
        update { it.copy(entryCountry = pair.entryCountry, exitCountry = pair.exitCountry, error = null) }
    }

    fun deletePair(id: Long) {
        viewModelScope.launch { pairRepository.deletePair(id) }
    }

    /**
     * Writes the inverse of the flag on the passed entity, not a freshly read value.
     */
    fun toggleFavorite(pair: MultiHopPairEntity) {
        viewModelScope.launch { pairRepository.setFavorite(pair.id, !pair.isFavorite) }
    }

    /**
     * Does nothing without both countries or when they match. Animation and connection run in
     * separate coroutines, so waiting for servers never delays connecting.
     */
    fun connect() {
        val st    = currentState
        val entry = st.entryCountry ?: return
        val exit  = st.exitCountry  ?: return
        if (entry == exit) return
        // Animate the map to the exit country once servers are available (up to 8 s).
        viewModelScope.launch {
            // Yields null after 8 seconds without a non-empty list, skipping the animation.
            val servers = withTimeoutOrNull(8_000) {
                serverRepository.observeServers().first { it.isNotEmpty() }
            } ?: return@launch
            mapAnimationManager.animateToCountry(exit, servers, viewModelScope)
        }
        viewModelScope.launch {
            update { it.copy(showConfirm = false, isConnecting = true, error = null) }
            // savePair runs first, so the pair stays saved even if connectMultiHop throws.
            try {
                // Save the pair so user can find it again later
                pairRepository.savePair(entry, exit)
                vpnController.connectMultiHop(entry, exit)
                _connectedEvent.send(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Multi-hop connect failed")
                update { it.copy(error = e.toAppError()) }
            } finally {
                // Runs on success, failure and cancellation alike, so this coroutine never leaves
                // isConnecting set.
                update { it.copy(isConnecting = false) }
            }
        }
    }

    /**
     * Changes no uiState; the result shows through connectionState.
     */
    fun disconnect() {
        vpnController.disconnect()
    }
}
