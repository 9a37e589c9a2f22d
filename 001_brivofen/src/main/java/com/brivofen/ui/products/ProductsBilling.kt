package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState

import com.brivofen.core.util.formatEpochSecondsAsLocalDate
import com.brivofen.data.billing.PurchaseState
import com.brivofen.ui.devices.MyDevicesUiState
import com.brivofen.ui.devices.MyDevicesViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.settings.UiLanguageOption

import kotlin.time.TimeSource

/**
 * Collects the billing state for the Products screen and triggers billing
 * refreshes only while the screen is active, resumed and allowed to read
 * billing. All inputs are Compose or lifecycle snapshots, so the effects re-run
 * automatically when any of them changes.
 */
@Composable
internal fun collectProductsBilling(
    viewModel: BillingViewModel,
    devicesViewModel: MyDevicesViewModel,
    isActive: Boolean,
    hooks: ProductsHooks,
): ProductsBillingModel {
    val graph = LocalUiGraph.current
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val purchase by viewModel.purchase.collectAsStateWithLifecycle()
    // The My-devices state is collected to surface its device-limit metadata,
    // which is shown only when `limitReported == true`.
    val devicesState by devicesViewModel.state.collectAsStateWithLifecycle()

    // The surface counts as visible only while the shell's tab is active and the
    // lifecycle is at least resumed.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val surfaceResumed = isActive && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    val subscriptionState = state.subscription
    val confirmedActive = subscriptionState?.subscription?.isPremiumActive() ?: false
    val refreshMarker = remember(confirmedActive) { TimeSource.Monotonic.markNow() }

    LaunchedEffect(surfaceResumed, hooks.canReadBilling) {
        if (surfaceResumed && hooks.canReadBilling) viewModel.onProductsVisible()
    }
    // confirmedActive is a key so that a subscription confirmed while the screen is already
    // visible still triggers the stale-device check.
    LaunchedEffect(surfaceResumed, hooks.canReadBilling, confirmedActive) {
        if (surfaceResumed && hooks.canReadBilling && confirmedActive) devicesViewModel.refreshIfStale()
    }
    LaunchedEffect(purchase, hooks.canReadBilling) {
        // After an activation, refresh the device list unless a refresh has
        // started since the subscriber state last changed.
        if (purchase == PurchaseState.Activated && hooks.canReadBilling) {
            devicesViewModel.refreshUnlessStartedSince(refreshMarker)
        }
    }
    // Tells the notice center while an active web-checkout billing surface is shown.
    val noticter = LocalInAppNoticeCenter.current
    val showingActiveBillingSurface = isActive && hooks.webCheckoutAvailable
    DisposableEffect(noticter, showingActiveBillingSurface) {
        if (showingActiveBillingSurface && noticter != null) {
            noticter.billingSurfaceShown()
            // Each shown call is paired with exactly one hidden call, which runs when a key
            // changes or the effect leaves composition.
            onDispose { noticter.billingSurfaceHidden() }
        } else {
            // DisposableEffect must always return a disposer, even when nothing was registered.
            onDispose { }
        }
    }

    val deviceLimitNotice =
        (devicesState as? MyDevicesUiState.Content)?.data?.meta?.takeIf { it.limitReported }
    return ProductsBillingModel(
        tier = tier,
        canReadBilling = hooks.canReadBilling,
        webCheckoutAvailable = hooks.webCheckoutAvailable,
        billingState = state,
        purchaseState = purchase,
        deviceLimitNotice = deviceLimitNotice,
    )
}

@Composable
internal fun rememberLocalDate(epochSeconds: Long): String {
    val languageTag = rememberUiLocaleTag()
    // Keyed on the locale tag as well, so the date is reformatted when the UI language changes.
    return remember(epochSeconds, languageTag) {
        formatEpochSecondsAsLocalDate(epochSeconds, languageTag.clampToShippedUiLanguage())
    }
}

/**
 * Options without a tag are dropped, so they can never match a language.
 */
private val SHIPPED_UI_LANGUAGES = UiLanguageOption.entries
    .mapNotNull { it.tag }
    .toSet()

private const val FALLBACK_UI_LANGUAGE = "en"

/**
 * Keeps every tag whose language is shipped; any other language is replaced by
 * the English fallback while the region suffix is kept.
 */
internal fun String.clampToShippedUiLanguage(): String {
    val language = substringBefore('-').substringBefore('_')
    // If "de" is not shipped, "de_AT" becomes "en_AT"; a tag with no separator, such as "de",
    // becomes just "en".
    return if (language.lowercase() in SHIPPED_UI_LANGUAGES) this
    else "$FALLBACK_UI_LANGUAGE${drop(language.length)}"
}
