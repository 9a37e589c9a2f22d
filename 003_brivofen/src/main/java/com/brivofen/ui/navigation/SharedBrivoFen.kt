/*
 * Builds the shared Compose root and its helpers: pager and tab constants, web cabinet sheet
 * sizes, gate names, remembered openers for website plans and web checkout, and a check of whether
 * a purchase channel can be completed. The root installs the UiGraph in a composition local before
 * delegating, so every composable below can read it. The openers return null when their route is
 * unavailable, so callers can tell a missing route from a working one.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.appstore.WebCheckoutKind
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel

/**
 * Matches the four page indices below, which run from 0 to 3.
 */
private const val TAB_COUNT = 4

// Pages kept composed off-screen by the pager.
private const val BEYOND_VIEWPORT_PAGE_COUNT = 3

// Pager page indices of the tabs.
private const val PAGE_INDEX_MAP = 0
private const val PAGE_INDEX_SERVERS = 1
private const val PAGE_INDEX_PRODUCTS = 2
private const val PAGE_INDEX_SETTINGS = 3

/** Web cabinet sheet height as a fraction of the available height. */
internal const val WEB_CABINET_SHEET_HEIGHT_FRACTION = 0.93f

internal val WEB_CABINET_DRAG_HANDLE_HEIGHT = 28.dp

internal val WEB_CABINET_DRAG_HANDLE_BAR_WIDTH = 36.dp

internal val WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT = 4.dp

internal val WEB_CABINET_DISMISS_DRAG_DISTANCE = 48.dp

private const val GATE_HOME = "home"

private const val GATE_WEB_AUTH_PROMPT = "web_auth_prompt"

private const val PUSH_TAP_SETTLE_MS = 1200L

/**
 * Opens the website plans page when the platform sells plans on the website;
 * null otherwise.
 */
@Composable
internal fun rememberOpenWebPlans(
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
): (() -> Unit)? =
    remember(shell.plansOnWebsite, authViewModel) {
        // The remember keys mean the lambda is rebuilt only when plansOnWebsite or the view model
        // changes; null lets the caller drop the plans entry entirely.
        if (shell.plansOnWebsite) {
            { authViewModel.openWebProfile("/plans") }
        } else {
            null
        }
    }

/**
 * Checkout opener: invoked with the checkout kind and a plan path, it starts the web
 * checkout and reports its result; null when the graph has no web checkout.
 */
@Composable
internal fun rememberOpenWebCheckout(
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
): (suspend (WebCheckoutKind, String) -> Boolean)? =
    remember(graph, authViewModel) {
        // With no webCheckout the opener is null; otherwise the Boolean comes from checkout.start,
        // which is handed a callback that opens the web profile at the given path.
        graph.webCheckout?.let { checkout ->
            { kind, path -> checkout.start(kind) { authViewModel.openWebProfile(path) } }
        }
    }

/**
 * Shared Compose root: provides the [UiGraph] to the composition and hosts the app content.
 */
@Composable
internal fun SharedBrivoFenRoot(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onSplashDismiss: (() -> Unit)? = {},
): Unit = CompositionLocalProvider(LocalUiGraph provides graph) {
    // Delegating inside the provider is what makes LocalUiGraph resolve to this graph for all app
    // content.
    SharedBrivoFenRootBody(graph, shell, authViewModel, mainViewModel, onSplashDismiss ?: {})
}

/**
 * Whether a purchase through [channel] can be completed on this platform: store channels
 * need wired store billing, web channels need the web cabinet or web checkout, and
 * combined channels are capable when EITHER route works.
 */
internal fun purchaseCapable(channel: PurchaseChannel, shell: PlatformShell, graph: UiGraph): Boolean {
    // On TV only Google Play billing can complete a purchase.
    if (shell.isTv) return channel == PurchaseChannel.GOOGLE_PLAY && graph.storeBilling != null
    // The when has no else branch, so as an expression it must cover every channel.
    return when (channel) {
        PurchaseChannel.EXTERNAL -> shell.webCabinetView != null
        PurchaseChannel.GOOGLE_PLAY -> graph.storeBilling != null
        // For example, a phone with store billing but no web cabinet view is still capable here.
        PurchaseChannel.EXTERNAL_AND_GOOGLE_PLAY ->
            shell.webCabinetView != null || graph.storeBilling != null
        PurchaseChannel.APP_STORE -> graph.storeBilling != null
        PurchaseChannel.WEBSITE -> graph.webCheckout != null
        PurchaseChannel.APP_STORE_AND_WEBSITE ->
            graph.webCheckout != null || graph.storeBilling != null
        // NONE is never capable on any platform.
        PurchaseChannel.NONE -> false
    }
}
