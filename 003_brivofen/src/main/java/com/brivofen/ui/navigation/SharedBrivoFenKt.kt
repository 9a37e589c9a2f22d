/*
 * Shows in-app notices and an optional paywall on top of the surrounding box. It reads the login
 * state, starts only the notice effects that the checkout and trial flags allow, and then renders
 * the notice host. A saved flag records whether a notice asked for the paywall. That flag is
 * cleared on logout and reported to the notice center for as long as this layer is composed.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.notices.BillingNoticesEffect
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.notices.InAppNoticeHost
import com.brivofen.ui.notices.OfflineAccessNoticeEffect
import com.brivofen.ui.notices.TrialNoticesEffect
import com.brivofen.ui.notices.WebCheckoutNoticesEffect
import com.brivofen.ui.products.PaywallScreen

@Composable
internal fun BoxScope.InAppNoticeLayer(
    center: InAppNoticeCenter,
    checkoutCapable: Boolean,
    trialNoticesAllowed: Boolean,
    isAppLocked: Boolean,
    authViewModel: SharedAuthViewModel,
) {
    val isLoggedIn by authViewModel.isLoggedIn.collectAsStateWithLifecycle(initialValue = false)
    // rememberSaveable keeps an open paywall open across configuration changes and saved-state
    // restoration.
    var showNoticePaywall by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) showNoticePaywall = false
    }
    if (checkoutCapable) {
        BillingNoticesEffect(
            center = center,
            isLoggedIn = isLoggedIn,
        )
        WebCheckoutNoticesEffect(center = center)
    }
    OfflineAccessNoticeEffect(center = center)
    if (trialNoticesAllowed) {
        TrialNoticesEffect(
            center = center,
            isLoggedIn = isLoggedIn,
        )
    }
    // The paywall counts as requested only while checkout is possible: a true flag with
    // checkoutCapable false yields false.
    val paywallRequested = showNoticePaywall && checkoutCapable
    // onDispose hides the billing surface before every key change and when this layer leaves
    // composition, so the center never keeps a stale one.
    DisposableEffect(center, paywallRequested) {
        InAppNoticeLayerBillingSurfaceEffect(paywallRequested, center)
    }
    // With a side rail on the left, notices are anchored to the opposite corner.
    val hasLeftRail = LocalIsTv.current || LocalUsesSideNavigation.current
    // While the app is locked, neither the host nor the paywall is drawn, but the effects above
    // keep running.
    if (!isAppLocked) {
        // Null when checkout is impossible, so the host receives no paywall action.
        val onOpenPaywall = if (checkoutCapable) {
            { showNoticePaywall = true }
        } else {
            null
        }
        InAppNoticeHost(
            center,
            { showNoticePaywall = true },
            if (hasLeftRail) Alignment.TopEnd else Alignment.TopStart,
            onOpenPaywall,
        )
        // Drawn after the host, so inside the box the paywall sits above the notices.
        if (paywallRequested) {
            PaywallScreen(
                onDismiss = { showNoticePaywall = false },
            )
        }
    }
}
