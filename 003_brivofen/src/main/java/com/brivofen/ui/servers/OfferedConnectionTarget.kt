/*
 * Shares the latest Quick Connect offer process-wide: publish wraps and replaces it, and readers
 * observe the read-only flow.
 */
package com.brivofen.ui.servers

import com.brivofen.data.VpnServer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The server Quick Connect would establish against right now, as published
 * by the Servers screen.
 *
 * `null` means nothing has been published yet. An explicit `Offer(null)` is a
 * real statement ("nothing is offerable") and must not be read as that.
 */
object OfferedConnectionTarget {
    /** Wrapped, because a null server is a decision, not "empty". */
    data class Offer(val server: VpnServer?)

    /**
     * Only publish writes here and it never writes null, so null means nothing has been published
     * yet.
     */
    private val mutableOffer = MutableStateFlow<Offer?>(null)
    val offer: StateFlow<Offer?> = mutableOffer.asStateFlow()

    /**
     * An Offer equal to the current one emits nothing, because StateFlow skips equal values.
     */
    internal fun publish(server: VpnServer?) {
        mutableOffer.value = Offer(server)
    }
}
