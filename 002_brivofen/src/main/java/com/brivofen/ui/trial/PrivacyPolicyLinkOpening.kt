package com.brivofen.ui.trial

import androidx.compose.runtime.MutableState

import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.ui.di.UiGraph

/** Opens the privacy policy and always clears the opening flag when done. */
internal suspend fun openPrivacyPolicyLink(
    graph: UiGraph,
    purchaseChannel: PurchaseChannel,
    opening: MutableState<Boolean>,
) {
    // Cleared in finally, so a failed or cancelled open never leaves the flag true.
    try {
        openPrivacyPolicy(graph, purchaseChannel)
    } finally {
        opening.value = false
    }
}
