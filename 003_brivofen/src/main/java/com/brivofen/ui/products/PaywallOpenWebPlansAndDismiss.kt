/*
 * Invokes openWebPlans before onDismiss, so the page opens before the paywall closes.
 */
package com.brivofen.ui.products

/**
 * Opens the web plans page, then dismisses the paywall.
 */
internal suspend fun paywallOpenWebPlansAndDismiss(openWebPlans: () -> Unit, onDismiss: () -> Unit) {
    openWebPlans()
    onDismiss()
}
