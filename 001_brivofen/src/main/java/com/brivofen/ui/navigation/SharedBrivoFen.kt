package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.BillingNoticesEffect
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.notices.InAppNoticeHost
import com.brivofen.ui.notices.OfflineAccessNoticeEffect
import com.brivofen.ui.products.PaywallScreen

private const val TAB_COUNT = 4
private const val BEYOND_VIEWPORT_PAGE_COUNT = 3
/**
 * Page indices must stay distinct and within 0 until TAB_COUNT.
 */
private const val PAGE_INDEX_MAP = 0
private const val PAGE_INDEX_SERVERS = 1
private const val PAGE_INDEX_PRODUCTS = 2
private const val PAGE_INDEX_SETTINGS = 3
private const val WEB_CABINET_SHEET_HEIGHT_FRACTION = 0.93f

// The web-cabinet sheet's drag-handle strip height — the grab target the user drags down to dismiss.
internal val WEB_CABINET_DRAG_HANDLE_HEIGHT = 28.dp
internal val WEB_CABINET_DRAG_HANDLE_BAR_WIDTH = 36.dp
internal val WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT = 4.dp
internal val WEB_CABINET_DISMISS_DRAG_DISTANCE = 48.dp

private const val GATE_HOME = "home"
private const val GATE_WEB_AUTH_PROMPT = "web_auth_prompt"
private const val PUSH_TAP_SETTLE_MS = 1200L

// Root composable: provides the UI graph to the app content.
@Composable
fun SharedBrivoFenRoot(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onSplashDismiss: () -> Unit = {},
) {
    // Everything under SharedBrivoFen reads the graph through LocalUiGraph, so it must be provided
    // above the app content.
    CompositionLocalProvider(LocalUiGraph provides graph) {
        SharedBrivoFen(shell, authViewModel, mainViewModel, onSplashDismiss)
    }
}

/**
 * Overlays in-app notices on the app content: the billing notices ([BillingNoticesEffect], only when
 * checkout-capable), the offline-access notice ([OfflineAccessNoticeEffect]) and, while the app is not locked, the
 * notice banner host ([InAppNoticeHost]) together with the [PaywallScreen] that a banner's CTA can request.
 */
@Composable
private fun BoxScope.InAppNoticeLayer(
    center: InAppNoticeCenter,
    checkoutCapable: Boolean,
    isAppLocked: Boolean,
    authViewModel: SharedAuthViewModel,
) {
    // Collected live, so a logout while a paywall is requested dismisses it.
    val isLoggedIn by authViewModel.isLoggedIn.collectAsStateWithLifecycle(false)

    // The paywall request from a banner's CTA; cleared on logout so it cannot survive on the unauthenticated screen.
    var showNoticePaywall by rememberSaveable { mutableStateOf(false) }
    // Keyed on the login state, so this runs again on each change; only a change to logged out
    // clears the request.
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) showNoticePaywall = false
    }

    // Billing lifecycle notices, only on a checkout-capable platform.
    if (checkoutCapable) {
        BillingNoticesEffect(
            center = center,
            isAuthenticated = isLoggedIn,
        )
    }

    OfflineAccessNoticeEffect(center = center)

    // A saved request counts only on a checkout-capable platform; otherwise it neither pauses the
    // center nor shows the paywall.
    val paywallRequested = showNoticePaywall && checkoutCapable

    // Pauses the notice center while the paywall is showing. A key change disposes the old effect
    // before the new one runs, and leaving composition resumes the center, so it never stays
    // paused after the layer goes away.
    DisposableEffect(center, paywallRequested) {
        center.setPaused(paywallRequested)
        onDispose { center.setPaused(false) }
    }

    // On TV or with side navigation the left edge holds the rail, so the banner is anchored to the right.
    val hasLeftRail = LocalIsTv.current || LocalUsesSideNavigation.current

    // While locked, neither the banner host nor a requested paywall is composed.
    if (!isAppLocked) {
        InAppNoticeHost(
            center = center,
            onOpenPaywall = { showNoticePaywall = true },
            if (hasLeftRail) Alignment.TopEnd else Alignment.TopStart,
        )
        if (paywallRequested) {
            PaywallScreen(
                onDismiss = { showNoticePaywall = false },
            )
        }
    }
}
