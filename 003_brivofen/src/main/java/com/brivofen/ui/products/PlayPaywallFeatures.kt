/*
 * Reuses the shared paywall feature list for the Play paywall.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable

@Composable
private fun PlayPaywallFeatures() {
    PaywallFeatures()
}
