package com.brivofen.ui.push

import kotlinx.coroutines.flow.Flow

/**
 * The channel a hosting container offers for tapped-push destinations.
 */
interface PushTapEvents {
    /**
     * Whether a late collector gets earlier taps depends on the implementation.
     */
    val taps: Flow<PushTap>
}
