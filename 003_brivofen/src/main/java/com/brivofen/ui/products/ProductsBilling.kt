/*
 * Gathers everything the Products screen needs about billing, devices and the whitelist quota into
 * one ProductsBillingModel, and runs the refreshes and notice-center signals tied to the screen's
 * visibility. Most values come from the UI graph and two view models, collected with lifecycle
 * awareness. They are gated by a single visibility flag, which requires the screen to be active
 * and the lifecycle to be at least RESUMED. The private helpers derive single fields of that
 * model. The date helpers format epoch seconds in the chosen UI language, clamped to a language
 * the UI ships.
 */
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
import com.brivofen.data.billing.StoreProvider
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.devices.MyDevicesUiState
import com.brivofen.ui.devices.MyDevicesViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.settings.UiLanguageOption
import com.brivofen.ui.whitelist.LocalWhitelistTrafficTopUp
import com.brivofen.data.whitelist.WhitelistQuota
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.TimeSource

/**
 * Collects the Products screen's billing/device-management inputs and runs its lifecycle
 * side effects: refreshing billing, the devices list and the whitelist quota while the screen
 * is visible, and telling the notice center while the billing surface is shown.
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

    // Read directly off the graph; the lifecycle-owned collection stops it when the screen
    // isn't visible.
    val whitelistQuota by graph.whitelistQuota.state.collectAsStateWithLifecycle()

    val state by viewModel.state.collectAsStateWithLifecycle()
    val purchase by viewModel.purchase.collectAsStateWithLifecycle()
    // Which billing system drives this build, as held by the billing repository.
    val purchaseSource by graph.billingRepository.purchaseSource.collectAsStateWithLifecycle()

    val devicesState by devicesViewModel.state.collectAsStateWithLifecycle()

    // When the graph has no store billing, the result is a constant false.
    val storeSuspended = rememberStoreSuspended()

    // Billing reads run only while the screen is active and at least resumed.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Every refresh effect below keys on this flag, so leaving RESUMED or becoming inactive
    // cancels their running coroutines. Coming back relaunches them.
    val isVisible = isActive && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)

    // A missing subscription counts as non-subscriber here. It also counts as not lapsed in the
    // call further down.
    val sub = state.subscription?.subscription
    val subscriber = sub?.isPremiumActive ?: false

    // Taken again whenever the subscriber status flips, so a later activation refresh is measured
    // against the current subscription rather than an earlier one.
    val activationSeenAt = remember(subscriber) { TimeSource.Monotonic.markNow() }

    // Re-check purchase eligibility whenever the screen is shown and the build permits reading
    // billing.
    LaunchedEffect(isVisible, hooks.canReadBilling, hooks.externalPaymentsAvailable) {
        // externalPaymentsAvailable is a key as well, so a change in that flag re-runs the
        // eligibility check with the new value.
        if (isVisible && hooks.canReadBilling) viewModel.onProductsVisible()
    }

    // Subscribers refresh a stale devices list while the screen is visible.
    LaunchedEffect(isVisible, hooks.canReadBilling, subscriber) {
        if (isVisible && hooks.canReadBilling && subscriber) devicesViewModel.refreshIfStale()
    }

    // Lapsed means a subscription exists but is not premium-active. With no subscription at all,
    // neither whitelist branch runs.
    WhitelistQuotaReads(isVisible, subscriber, sub != null && !subscriber)

    // A just-won purchase refreshes the devices list, unless a refresh already started since the
    // mark above.
    LaunchedEffect(purchase, hooks.canReadBilling) {
        // Keyed on the purchase value, so this runs once per transition into Activated, not on
        // every recomposition.
        if (purchase == PurchaseState.Activated && hooks.canReadBilling) {
            devicesViewModel.refreshUnlessStartedSince(activationSeenAt)
        }
    }

    // Tell the notice center while the billing surface is on screen.
    val noticeCenter = LocalInAppNoticeCenter.current
    val isOnScreen = isActive && hooks.webCheckoutAvailable
    // Both keys restart the effect. When isOnScreen turns false, the previous onDispose sends
    // billingSurfaceHidden, so shown and hidden calls always come in pairs. A null notice center
    // registers nothing.
    DisposableEffect(noticeCenter, isOnScreen) {
        if (isOnScreen && noticeCenter != null) {
            noticeCenter.billingSurfaceShown()
            onDispose { noticeCenter.billingSurfaceHidden() }
        } else {
            onDispose {}
        }
    }

    // deviceLimitInfo stays null unless the devices state is Content and the limit was reported.
    // whitelistQuota is hidden unless isShown. The waiting bytes use the unfiltered quota, so they
    // can be non-zero even while the quota itself is hidden.
    return ProductsBillingModel(
        tier = tier,
        canReadBilling = hooks.canReadBilling,
        webCheckoutAvailable = hooks.webCheckoutAvailable,
        state = state,
        purchase = purchase,
        devices = (devicesState as? MyDevicesUiState.Content)?.data?.meta?.takeIf { it.limitReported },
        whitelistQuota = whitelistQuota?.takeIf { it.isShown },
        whitelistPackWaitingBytes = packWaitingBytes(whitelistQuota),
        externalPaymentsAvailable = hooks.externalPaymentsAvailable,
        purchaseSource = purchaseSource,
        storeManagement = rowStoreManagement(state),
        storeSuspended = storeSuspended,
        hostStore = hostStoreProvider(),
    )
}

/**
 * Whitelist-quota reads while the screen is visible: a subscriber refreshes a stale quota and
 * prefetches the traffic top-up; a device whose subscription is no longer premium refreshes the
 * quota only.
 */
@Composable
private fun WhitelistQuotaReads(visible: Boolean, subscriber: Boolean, lapsed: Boolean) {
    val graph = LocalUiGraph.current
    val topUpState = LocalWhitelistTrafficTopUp.current
    // topUpState is a key, so a new top-up holder relaunches the refresh and prefetch. Subscribers
    // and lapsed devices use separate effects, so a change in one flag does not restart the
    // other's work.
    LaunchedEffect(visible, subscriber, topUpState) {
        if (visible && subscriber) {
            graph.whitelistQuota.refreshIfStale()
            topUpState.prefetch()
        }
    }
    LaunchedEffect(visible, lapsed) {
        if (visible && lapsed) graph.whitelistQuota.refreshIfStale()
    }
}

/** Top-up bytes held while the quota isn't eligible; `0` otherwise. */
private fun packWaitingBytes(quota: WhitelistQuota?): Long =
    quota?.takeIf { !it.eligible }?.packBalanceBytes ?: 0L

/** How the subscription row's store is managed, defaulting to Google Play when none is known. */
@Composable
private fun rowStoreManagement(state: BillingUiState): StoreManagement =
    currentStoreManagement(state.subscription?.subscription?.store?.provider ?: StoreProvider.GOOGLE_PLAY)

/** The store this host bills through, if any. */
@Composable
private fun hostStoreProvider(): StoreProvider? = LocalUiGraph.current.storeBilling?.provider

/**
 * On TV the subscription is managed on a phone; elsewhere it links to the store when the host bills
 * through [provider], and is managed elsewhere otherwise.
 */
@Composable
internal fun currentStoreManagement(provider: StoreProvider): StoreManagement =
    when {
        // TV is checked first, so it wins even when the host bills through the same provider.
        LocalIsTv.current -> StoreManagement.OnPhone
        // A host without store billing compares null to the provider and falls to
        // ManagedElsewhere.
        LocalUiGraph.current.storeBilling?.provider == provider -> StoreManagement.StoreLink
        else -> StoreManagement.ManagedElsewhere
    }

/** Whether the host store reports the subscription as suspended; `false` without a store. */
@Composable
private fun rememberStoreSuspended(): Boolean {
    val storeBilling = LocalUiGraph.current.storeBilling
    // Remembered per storeBilling, so the fallback flow is not rebuilt on each recomposition. That
    // keeps the collection below stable.
    val flow: StateFlow<Boolean> = remember(storeBilling) {
        storeBilling?.suspendedSubscription ?: MutableStateFlow(false)
    }
    val suspended by flow.collectAsStateWithLifecycle()
    return suspended
}

/** Language tags the UI ships translations for. */
private val shippedUiLanguages = UiLanguageOption.entries.mapNotNull { it.tag }.toSet()

/**
 * This is the language put in place of any unshipped one by clampToShippedUiLanguage.
 */
private const val fallbackUiLanguage = "en"

/**
 * The rendered date for one locale tag, memoized per epoch AND tag, so it re-resolves when the
 * language changes.
 */
@Composable
internal fun rememberLocalDate(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    // Keying on the tag makes a language switch re-format a date that was already shown.
    return remember(epochSeconds, tag) {
        // Format in the chosen UI language, not the process default.
        formatEpochSecondsAsLocalDate(epochSeconds, tag.clampToShippedUiLanguage())
    }
}

/**
 * Like [rememberLocalDate] but with the time of day on the end.
 */
@Composable
internal fun rememberLocalDateTime(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    return remember(epochSeconds, tag) {
        // This uses the same clamping as rememberLocalDate, so the date and date-time texts always
        // resolve to the same language.
        formatEpochSecondsAsLocalDateTime(epochSeconds, tag.clampToShippedUiLanguage())
    }
}

/**
 * Clamp a locale tag onto the languages the UI ships: a tag whose language isn't shipped gets
 * English in its place, keeping the rest of the tag.
 */
internal fun String.clampToShippedUiLanguage(): String {
    // The language is the text before the first '-' or '_', compared in lower case, so both
    // "de-AT" and "DE_at" yield "de".
    val language = substringBefore('-').substringBefore('_').lowercase()
    // A shipped language returns the tag untouched, original casing included. Otherwise only the
    // language part is swapped and the rest, separator included, is kept. For example, if "xx"
    // isn't shipped, "xx-BR" becomes "en-BR" and "xx_TW" becomes "en_TW".
    return if (language in shippedUiLanguages) this else fallbackUiLanguage + drop(language.length)
}
