package com.brivofen.ui.products

import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.googleplay.StoreNotice

/**
 * The Play paywall's visible state, the single type the UI renders. The plan tiles and the buy
 * button both read one [offers] list, and the button's price is [offering].
 */
data class PlayPaywallState(
    val phase: PurchaseState,
    /** Which body the header and subtitle describe. */
    val content: PlayPaywallContent,
    val plans: PlayPaywallPlans,
    val offers: List<PlayPaywallOffer>,
    val selected: PlayPaywallOffer?,
    val notice: StoreNotice?,
) {
    /**
     * The plan to charge, and the price the button shows: the selection, but only while the plans
     * body is shown and the plans are ready; null otherwise. Derived, never carried, so the label
     * and the click can never disagree.
     */
    val offering: PlayPaywallOffer?
        get() = selected.takeIf {
            // Both checks must pass: while another body shows or the plans aren't Ready, this is
            // null, yet selected itself is kept, so the choice reappears once plans are shown and
            // ready again.
            content == PlayPaywallContent.Plans && plans == PlayPaywallPlans.Ready
        }
}
