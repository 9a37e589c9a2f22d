/*
 * Wraps the shared feature list and the referral bonus pill for the paywall screen.
 */
package com.brivofen.ui.products

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

@Composable
private fun PaywallScreenFeatures() {
    PaywallFeatures()
}

// Animated content for the referral bonus: the pill is drawn only when a bonus is present.
@Composable
private fun AnimatedContentScope.ReferralBonusContent(shown: Int?) {
    // A null bonus yields empty content, so the animation transitions to nothing.
    if (shown != null) {
        ReferralBonusPill(shown)
    }
}
