/*
 * Forwards straight to onDismiss; it is marked suspend though it has no suspension point.
 */
package com.brivofen.ui.products

/**
 * Dismisses the paywall.
 */
internal suspend fun paywallDismiss(onDismiss: () -> Unit) {
    onDismiss()
}
