/*
 * Runs the billing, offline-access and trial notice effects against a shared InAppNoticeCenter,
 * and draws the notice host plus a paywall opened from a notice. Login state from the auth view
 * model feeds the effects and closes the paywall on logout. The center is kept told whether the
 * paywall overlay is showing. While the app is locked the effects still run, but nothing is drawn.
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
import com.brivofen.ui.products.PaywallScreen

// Overlay that runs the notice effects, hosts the in-app notices and the paywall opened from them.
@Composable
private fun BoxScope.InAppNoticeLayer(
  center: InAppNoticeCenter,
  checkoutCapable: Boolean,
  trialNoticesAllowed: Boolean,
  isAppLocked: Boolean,
  authViewModel: SharedAuthViewModel,
) {
  // Starts false until the flow emits, so the effects first run as logged out.
  val isLoggedIn by authViewModel.isLoggedIn().collectAsStateWithLifecycle(initialValue = false)
  // Saveable, so an open paywall survives configuration changes.
  var showNoticePaywall by rememberSaveable { mutableStateOf(false) }
  // Keyed on login state, so it also runs on first composition; only a logged-out value resets the
  // flag.
  LaunchedEffect(isLoggedIn) {
    if (!isLoggedIn) {
      showNoticePaywall = false
    }
  }
  if (checkoutCapable) {
    BillingNoticesEffect(center = center, isLoggedIn = isLoggedIn)
  }
  OfflineAccessNoticeEffect(center = center)
  if (trialNoticesAllowed) {
    TrialNoticesEffect(center = center, isLoggedIn = isLoggedIn)
  }
  // A true flag with checkoutCapable false gives false, so no paywall is drawn and the center is
  // told false.
  val paywallRequested = showNoticePaywall && checkoutCapable
  // On each key change the old effect's onDispose sets false before the new value is applied.
  DisposableEffect(center, paywallRequested) {
    center.setPaywallOverlayVisible(paywallRequested)
    onDispose {
      center.setPaywallOverlayVisible(false)
    }
  }
  // Notices sit at the top end when a left rail (TV or side navigation) occupies the start.
  val anchorTopEnd = LocalIsTv.current || LocalUsesSideNavigation.current
  if (!isAppLocked) {
    InAppNoticeHost(
      center = center,
      { showNoticePaywall = true },
      onOpenPaywall = if (checkoutCapable) {
        { showNoticePaywall = true }
      } else {
        null
      },
      anchorAlignment = if (anchorTopEnd) Alignment.TopEnd else Alignment.TopStart,
    )
    // Locking leaves the flag set, so the paywall shows again on unlock.
    if (paywallRequested) {
      PaywallScreen(
        onDismiss = { showNoticePaywall = false },
      )
    }
  }
}
