package com.brivofen.ui.settings

import com.brivofen.data.billing.StoreSubscription

/**
 * How the account-deletion screen should describe store subscriptions.
 */
internal sealed interface StoreDeletionNote {
    /** Apple: the App Store subscription [store] keeps renewing after account deletion. */
    data class AppleContinues(val store: StoreSubscription) : StoreDeletionNote

    /** Google Play: the subscription is canceled as part of the account deletion. */
    data object PlayCanceled : StoreDeletionNote
}
