/*
 * Keeps the visible notice in a StateFlow for observers plus at most one held-back notice, and
 * routes every new notice through show, which compares priorities to either replace the visible
 * one or hold the newcomer back. Dismissing, directly or by predicate, moves the held-back notice
 * into view and empties its slot. A Compose-observable anchor records which surface draws the
 * notice, and a counter tracks open billing surfaces.
 */
package com.brivofen.ui.notices

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one place the app decides which of its in-app notices is on screen.
 *
 * Only one notice is visible at a time. A notice that arrives while one of
 * higher priority is shown is kept aside and shown once the current one is
 * dismissed.
 */
class InAppNoticeCenter {
    private val _notice = MutableStateFlow<InAppNotice?>(null)
    val notice: StateFlow<InAppNotice?> = _notice.asStateFlow()

    /** A single held-back notice; later ones do not replace it. */
    private var deferred: InAppNotice? = null

    /** Where the visible notice is drawn, if anywhere right now. */
    internal var anchor by mutableStateOf<InAppNoticeAnchor?>(null)
        private set

    fun show(notice: InAppNotice) {
        val current = _notice.value
        when {
            // Only a strictly higher current priority holds the newcomer back; equal or lower
            // priority, or an empty slot, lets it replace the current one. Example:
            // SubscriptionExpiry (1) is showing and PaymentSuccess (0) arrives; 1 > 0, so
            // PaymentSuccess waits.
            current != null && current.priority > notice.priority -> {
                // Held, not dropped, unless it is `PaymentChecking`, which is
                // only about the present moment.
                if (deferred == null && notice != InAppNotice.PaymentChecking) deferred = notice
            }
            else -> {
                // Structural equality: if the notice being shown is the one held back, its slot is
                // cleared so it does not come back after dismissal.
                if (deferred == notice) deferred = null
                _notice.value = notice
            }
        }
    }

    fun dismiss() {
        _notice.value = takeDeferred()
    }

    /**
     * Forgets the deferred notice if it matches [predicate], and closes the
     * visible one if it matches, showing the deferred one in its place.
     */
    fun dismissIf(predicate: (InAppNotice) -> Boolean) {
        deferred = deferred?.takeUnless(predicate)
        if (_notice.value?.let(predicate) == true) _notice.value = takeDeferred()
    }

    /** Returns the deferred notice and clears it. */
    private fun takeDeferred(): InAppNotice? = deferred.also { deferred = null }

    internal fun attachAnchor(anchor: InAppNoticeAnchor) {
        this.anchor = anchor
    }

    internal fun detachAnchor(anchor: InAppNoticeAnchor) {
        // Only the surface that set it may clear it: a screen on its way out
        // must not undraw the one that took over.
        if (this.anchor === anchor) this.anchor = null
    }

    /** Whether any billing surface is currently shown. */
    val hasVisibleBillingSurface: Boolean get() = billingSurfaces > 0
    /**
     * Calls to shown and hidden must come in pairs for the count to return to zero.
     */
    private var billingSurfaces = 0
    fun billingSurfaceShown() { billingSurfaces++ }
    fun billingSurfaceHidden() { billingSurfaces-- }
}
