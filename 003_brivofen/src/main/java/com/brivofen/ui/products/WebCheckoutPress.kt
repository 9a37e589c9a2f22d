/*
 * Keeps one web-checkout button's busy and failure flags as Compose snapshot state, so UI reading
 * them recomposes when a press starts or ends; go must run in a coroutine.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivofen.data.billing.appstore.WebCheckoutKind

/**
 * Busy + failure state for a web-checkout press. Holds the in-flight flag
 * AND the "the opener bounced" flag, both as Compose state.
 */
@Stable
internal class WebCheckoutPress {
    var inFlight by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set

    /**
     * Runs one checkout press end-to-end. Returns whether the opener
     * reported success; returns false at once while a press is already
     * in flight. A null opener or an opener bounce sets [failed].
     */
    @Suppress("ExplicitNullCheckReturnStatement")
    suspend fun go(
        open: (suspend (WebCheckoutKind, String) -> Boolean)?,
        kind: WebCheckoutKind,
        path: String,
    ): Boolean {
        // A second tap while the first suspends returns false without resetting failed.
        if (inFlight) return false
        failed = false
        inFlight = true
        try {
            // A null opener counts as a bounce, so go(null, kind, path) returns false with failed
            // true.
            val opened = if (open == null) false else open(kind, path)
            failed = !opened
            return opened
        } finally {
            // Runs on return, exception or cancellation, so a throwing opener never leaves the
            // press stuck busy; failed then stays false.
            inFlight = false
        }
    }
}
