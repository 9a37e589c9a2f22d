package com.brivofen.ui.notices

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the one in-app notice currently shown over the chrome, plus at most one deferred
 * lower-priority notice that is surfaced once the current one clears.
 *
 * [notice] is the single [StateFlow] the UI observes; [dismiss] clears it.
 */
class InAppNoticeCenter {
    private val _notice = MutableStateFlow<InAppNotice?>(null)
    val notice: StateFlow<InAppNotice?> = _notice.asStateFlow()

    /**
     * Shows [notice] unless a higher-priority notice is already showing; in that case [notice] is deferred
     * (if nothing else is deferred yet).
     */
    fun show(notice: InAppNotice) {
        val current = _notice.value
        // Only a strictly higher priority blocks. An equal-priority notice replaces the current
        // one, so a second SubscriptionExpiry overwrites the first.
        when {
            // A higher-priority notice is already showing: a lower-priority candidate is DEFERRED, not
            // dropped, so it resurfaces once the higher one clears (see [dismissIf]).
            current != null && current.priority > notice.priority -> {
                // Only the first deferred candidate is kept; later ones arriving while it waits
                // are discarded.
                if (deferred == null) deferred = notice
            }
            else -> {
                // Showing the deferred notice directly supersedes the queued one — clear it so it can't
                // resurface later.
                if (deferred == notice) deferred = null
                // This is data-class equality, so any equal notice clears the queued copy.
                _notice.value = notice
            }
        }
    }

    fun dismiss() {
        // The deferred notice is shown with no priority check; with nothing queued, the banner
        // clears to null.
        _notice.value = takeDeferred()
    }

    /**
     * Clears the current notice ONLY if it matches [predicate], replacing it with the deferred notice.
     * A deferred notice that matches [predicate] is dropped; one that does not stays pending.
     */
    fun dismissIf(predicate: (InAppNotice) -> Boolean) {
        // Drop a matching deferred notice first, independent of what is currently showing.
        deferred = deferred?.takeUnless(predicate)
        // Then consume the showing notice if it matches, swapping in the surviving deferred one.
        val current = _notice.value ?: return
        if (predicate(current)) _notice.value = takeDeferred()
    }

    /** Pops and clears the deferred notice — the one [show] parked while a higher-priority banner was up. */
    private fun takeDeferred(): InAppNotice? = deferred.also { deferred = null }

    /**
     * A queued lower-priority notice (e.g. [InAppNotice.PaymentSuccess] deferred behind a visible
     * [InAppNotice.SubscriptionExpiry]), surfaced by [dismiss]/[dismissIf] once the current one clears.
     */
    private var deferred: InAppNotice? = null

    /**
     * The currently attached anchor, set and cleared by [attachAnchor]/[detachAnchor].
     */
    internal var anchor: InAppNoticeAnchor? by mutableStateOf(null)
        private set

    /** Register [anchor] (latest wins). */
    internal fun attachAnchor(anchor: InAppNoticeAnchor) {
        this.anchor = anchor
    }

    /** Release [anchor] only if it is still ours (a newer attach may have replaced it). */
    internal fun detachAnchor(anchor: InAppNoticeAnchor) {
        // Compared by identity, not equality, so a stale detach cannot clear a newer anchor.
        if (this.anchor === anchor) this.anchor = null
    }

    /**
     * Number of billing surfaces currently visible. A count rather than a flag, so overlapping
     * surfaces can each report shown/hidden independently.
     */
    private var billingSurfaces: Int = 0

    /**
     * A plain Int, not observable state, so readers are not notified when the count changes.
     */
    val hasVisibleBillingSurface: Boolean
        get() = billingSurfaces > 0

    fun billingSurfaceShown() { billingSurfaces++ }

    /**
     * Each call must pair with an earlier billingSurfaceShown; the count is not clamped at zero.
     */
    fun billingSurfaceHidden() { billingSurfaces-- }
}
