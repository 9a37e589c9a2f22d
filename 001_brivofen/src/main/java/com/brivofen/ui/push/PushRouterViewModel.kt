package com.brivofen.ui.push

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Holds a delivered [PushTap] as [pending] until the UI consumes it.
 *
 * - A tap whose nid equals the last handled nid is ignored, so a redelivered identical tap does
 *   not fire again; a tap with a different nid replaces any pending one.
 * - [consume] marks the tap's nid handled and clears [pending] only when it still holds that
 *   exact tap.
 * - Whenever the state turns to "token cache ready and logged out", any pending tap is dropped.
 */
class PushRouterViewModel(
    pushTapEvents: PushTapEvents,
    isLoggedIn: Flow<Boolean>,
    isTokenCacheReady: Flow<Boolean>,
) : ViewModel() {

    /**
     * Holds at most one tap, the latest accepted; null means nothing awaits handling.
     */
    private val _pending = MutableStateFlow<PushTap?>(null)
    val pending: StateFlow<PushTap?> = _pending.asStateFlow()

    /** nid of the most recently handled tap, so a re-delivered identical event is dropped. */
    private var lastHandledNid: String? = null

    /**
     * Both collectors run in viewModelScope and stop when the ViewModel is cleared.
     */
    init {
        // A new tap overwrites any pending one. A tap whose nid was already handled is ignored.
        pushTapEvents.taps
            .onEach { tap -> if (tap.nid != lastHandledNid) _pending.value = tap }
            .launchIn(viewModelScope)

        // Clear pending each time the state becomes "token cache ready and logged out". Requiring
        // the token cache to be ready keeps the logged-out value seen before it is restored from
        // clearing a tap.
        combine(isTokenCacheReady, isLoggedIn) { ready, loggedIn -> ready && !loggedIn }
            .distinctUntilChanged()
            .filter { it }
            .onEach { clearPending() }
            .launchIn(viewModelScope)
    }

    /** Marks the tap's nid handled; clears [pending] only if it is still this same tap. */
    fun consume(tap: PushTap) {
        // Recorded even when the tap is no longer pending, so a redelivery of it is still ignored.
        lastHandledNid = tap.nid
        // If a different tap replaced this one in the meantime, the newer tap stays pending.
        _pending.compareAndSet(tap, null)
    }

    /**
     * Drops any pending tap, keeping a still-pending tap's nid as handled so that a redelivery of
     * that same tap is ignored.
     */
    private fun clearPending() {
        // With nothing pending, the previously handled nid is kept rather than reset to null.
        lastHandledNid = _pending.value?.nid ?: lastHandledNid
        _pending.value = null
    }
}
