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
import com.brivofen.core.util.formatEpochSecondsAsLocalDateTime
import com.brivofen.data.billing.PurchaseState
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.devices.MyDevicesUiState
import com.brivofen.ui.devices.MyDevicesViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.settings.UiLanguageOption
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Locale
import kotlin.time.TimeSource

@Composable
fun collectProductsBilling(
    viewModel: BillingViewModel,
    devicesViewModel: MyDevicesViewModel,
    isActive: Boolean,
    hooks: ProductsHooks,
): ProductsBillingModel {
    val graph = LocalUiGraph.current
    val tier = graph.subscriptionSource.tier.collectAsStateWithLifecycle().value
    val whitelistQuota = graph.whitelistQuota.state.collectAsStateWithLifecycle().value
    val state = viewModel.state.collectAsStateWithLifecycle().value
    val purchase = viewModel.purchase.collectAsStateWithLifecycle().value
    val purchaseSource = graph.billingRepository.purchaseSource.collectAsStateWithLifecycle().value
    val devicesState = devicesViewModel.state.collectAsStateWithLifecycle().value

    val storeSuspended = rememberStoreSuspended()

    // The screen counts as shown only while active and the lifecycle is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val resumed by lifecycle.currentStateAsState()
    val shown = isActive && resumed.isAtLeast(Lifecycle.State.RESUMED)
    // A missing subscription counts as not premium, which keeps the premium-only refreshes off.
    val isActivePremium = state.subscription?.subscription?.isPremiumActive() ?: false
    // Monotonic mark, so a wall-clock jump cannot reorder it against later refreshes.
    val sessionStart = remember(isActivePremium) { TimeSource.Monotonic.markNow() }
    // Reruns each time the screen becomes shown again, and when external payments availability
    // changes.
    LaunchedEffect(shown, hooks.canReadBilling, hooks.externalPaymentsAvailable) {
        if (shown && hooks.canReadBilling) viewModel.onProductsVisible(hooks.externalPaymentsAvailable)
    }
    LaunchedEffect(shown, hooks.canReadBilling, isActivePremium) {
        if (shown && hooks.canReadBilling && isActivePremium) {
            devicesViewModel.refreshIfStale()
        }
    }
    // Whitelist quota refresh, keyed separately from the device list refresh.
    LaunchedEffect(shown, isActivePremium) {
        if (shown && isActivePremium) graph.whitelistQuota.refreshIfStale()
    }
    // After an activated purchase, refresh the device list unless a refresh
    // already started since the session mark.
    LaunchedEffect(purchase, hooks.canReadBilling) {
        // Keyed on purchase, so this runs once per change to Activated, not on every
        // recomposition.
        if (purchase == PurchaseState.Activated && hooks.canReadBilling) {
            devicesViewModel.refreshUnlessStartedSince(sessionStart)
        }
    }

    val noticeCenter = LocalInAppNoticeCenter.current
    val showCheckout = isActive && hooks.webCheckoutAvailable
    // Every billingSurfaceShown is paired with billingSurfaceHidden; a key change disposes the old
    // pairing before the new one starts.
    DisposableEffect(noticeCenter, showCheckout) {
        if (showCheckout && noticeCenter != null) {
            noticeCenter.billingSurfaceShown()
            onDispose { noticeCenter.billingSurfaceHidden() }
        } else {
            onDispose {}
        }
    }

    // Only pass on the device limit when it is reported and the quota when it is shown.
    val deviceLimit =
        (devicesState as? MyDevicesUiState.Content)
            ?.data
            ?.meta
            ?.takeIf { it.limitReported }
    val shownWhitelistQuota = whitelistQuota?.takeIf { it.isShown }

    return ProductsBillingModel(
        tier = tier,
        canReadBilling = hooks.canReadBilling,
        checkoutAvailable = hooks.webCheckoutAvailable,
        billing = state,
        purchase = purchase,
        deviceLimit = deviceLimit,
        whitelistQuota = shownWhitelistQuota,
        externalPaymentsAvailable = hooks.externalPaymentsAvailable,
        purchaseSource = purchaseSource,
        storeManagement = currentStoreManagement(),
        storeSuspended = storeSuspended,
    )
}

@Composable
fun currentStoreManagement(): StoreManagement {
    return when {
        // TV is checked first, so a TV build shows OnPhone even when store billing exists.
        LocalIsTv.current -> StoreManagement.OnPhone
        LocalUiGraph.current.storeBilling != null -> StoreManagement.PlayLink
        else -> StoreManagement.ManagedElsewhere
    }
}

@Composable
private fun rememberStoreSuspended(): Boolean {
    val storeBilling = LocalUiGraph.current.storeBilling
    // Keyed on storeBilling so the same flow is collected across recompositions; without store
    // billing it always reports not suspended.
    val flow = remember(storeBilling) {
        storeBilling?.suspendedSubscription ?: MutableStateFlow(false)
    }
    return flow.collectAsStateWithLifecycle().value
}

// Formats with the UI locale tag clamped to a shipped UI language.
@Composable
fun rememberLocalDate(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    return remember(epochSeconds, tag) { formatEpochSecondsAsLocalDate(epochSeconds, tag.clampToShippedUiLanguage()) }
}

@Composable
fun rememberLocalDateTime(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    return remember(epochSeconds, tag) { formatEpochSecondsAsLocalDateTime(epochSeconds, tag.clampToShippedUiLanguage()) }
}

// Replaces an unshipped language with English but keeps the rest of the tag,
// so "de-DE" becomes "en-DE" when German is not shipped.
fun String.clampToShippedUiLanguage(): String {
    // Splitting on both '-' and '_' accepts either tag style; only the language part is compared,
    // lowercased.
    val language = substringBefore('-').substringBefore('_')
    if (language.lowercase(Locale.ROOT) in SHIPPED_UI_LANGUAGES) return this
    // The separator stays with the remainder, so "pt_BR" becomes "en_BR" and a bare unshipped "de"
    // becomes "en".
    return "${FALLBACK_UI_LANGUAGE}${drop(language.length)}"
}

// Tags of the UI language options; options without a tag are skipped.
private val SHIPPED_UI_LANGUAGES: Set<String> =
    UiLanguageOption.entries.mapNotNullTo(mutableSetOf()) { it.tag }

private const val FALLBACK_UI_LANGUAGE = "en"
