/*
 * Picks which upgrade screen a TV shows: store billing wins over the external QR route, and with
 * neither it calls onDismiss once from a LaunchedEffect.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.data.billing.googleplay.StoreBilling

/**
 * The TV upgrade surface. With a [playStore] the Play paywall is shown;
 * otherwise [externalAllowed] ⇒ QR handoff, else auto-dismiss.
 */
@Composable
fun TvPaywall(
    playStore: StoreBilling?,
    externalAllowed: Boolean,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
    revalidateReferral: Boolean,
) {
    when {
        // Only the Play paywall gets onInviteFriend and revalidateReferral; the QR screen receives
        // just onDismiss.
        playStore != null -> PlayPaywall(playStore, onDismiss, onInviteFriend, revalidateReferral)
        externalAllowed -> TvUpgradeQrScreen(onDismiss)
        else ->
            LaunchedEffect(Unit) {
                // No purchase surface here, so don't trap the user — back out.
                onDismiss()
            }
    }
}
