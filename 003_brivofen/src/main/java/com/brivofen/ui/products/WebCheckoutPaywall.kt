/*
 * Decides whether a purchase goes through the card store's paywall or the website checkout, and
 * draws the website checkout dialog. WebCheckoutPaywall watches the billing repository's purchase
 * source, purchase state and subscription flows, plus the checkout offer. It sends the buyer to
 * PlayPaywall when the store manages the subscription or the buyer chose the App Store; otherwise
 * it renders WebCheckoutDialog. The dialog picks its text per WebCheckoutKind through
 * webCheckoutCopy. Its continue button runs WebCheckoutPress.go in a coroutine and closes the
 * dialog only when that call returns true.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.data.billing.appstore.AppStoreWebCheckoutOffer
import com.brivofen.data.billing.appstore.AppStoreWebCheckoutReason
import com.brivofen.data.billing.appstore.WebCheckoutKind
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.common_cancel
import com.brivofen.ui.resources.web_checkout_app_store
import com.brivofen.ui.resources.web_checkout_continue
import com.brivofen.ui.resources.web_checkout_message
import com.brivofen.ui.resources.web_checkout_open_failed
import com.brivofen.ui.resources.web_checkout_title
import com.brivofen.ui.resources.web_topup_continue
import com.brivofen.ui.resources.web_topup_message
import com.brivofen.ui.resources.web_topup_title
import com.brivofen.ui.whitelist.FreeAllowancePayCallout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

// Shows the card store's paywall while that store still has a say over the
// subscription, or when the buyer chose the App Store here; otherwise hands the
// purchase off to the website checkout.
@Composable
fun WebCheckoutPaywall(
    store: StoreBilling?,
    onDismiss: () -> Unit,
    onInviteFriend: (() -> Unit)?,
    revalidateReferral: Boolean,
) {
    val graph = LocalUiGraph.current
    val channel = LocalPurchaseChannel.current
    val checkout = graph.webCheckout
    // Each flow is collected with lifecycle awareness, so any change recomposes this function and
    // the routing below is decided again; a null subscription makes storeStillBills return false.
    val purchaseSource by graph.billingRepository.purchaseSource.collectAsStateWithLifecycle()
    val purchase by graph.billingRepository.purchaseState.collectAsStateWithLifecycle()
    val subscription by graph.billingRepository.subscription.collectAsStateWithLifecycle()

    // The website offer, keyed on the checkout; an empty flow when there is none.
    val offer = remember(checkout) { checkout?.offer ?: MutableStateFlow<AppStoreWebCheckoutOffer?>(null) }
        .collectAsStateWithLifecycle().value
    // The choice survives configuration change.
    var chosenAppStore by rememberSaveable { mutableStateOf(false) }

    // Warm the availability read the dialog is about to offer.
    LaunchedEffect(checkout) { checkout?.prepare(WebCheckoutKind.SUBSCRIPTION) }

    // The card store stays in charge while its own purchase is in flight, or
    // while it still bills the subscription.
    val storeManagesSubscription =
        (purchaseSource == PurchaseSource.STORE && purchase != PurchaseState.Idle) ||
            storeStillBills(subscription?.info?.subscription)
    // Non-null only when a store exists and a condition holds. For example, source STORE with
    // purchase Idle and an ACTIVE subscription whose autoRenew is false gives
    // storeManagesSubscription false, so the website dialog is shown unless the buyer already
    // chose the App Store on a channel that sells through it.
    val playOffer = store
        ?.takeIf { storeManagesSubscription || (chosenAppStore && channel.sellsThroughAppStore) }
    if (playOffer != null) {
        // A card store is billing, or the buyer asked for it here: buy through it.
        PlayPaywall(
            playOffer,
            onDismiss,
            onInviteFriend,
            revalidateReferral,
        )
        // Returning here keeps the website dialog from composing alongside the store paywall.
        return
    }
    // Otherwise the website checkout. On the App Store channel a known offer
    // whose reason is not STOREFRONT also gets a button to pay through the
    // App Store instead.
    val kind = WebCheckoutKind.SUBSCRIPTION
    // path falls back to "/plans" when no offer has loaded. The App Store handler only flips
    // chosenAppStore, and the next composition takes the PlayPaywall branch only if
    // channel.sellsThroughAppStore is also true.
    WebCheckoutDialog(
        kind = kind,
        path = offer?.path ?: "/plans",
        onPayWithAppStore = if (store != null && channel == PurchaseChannel.APP_STORE_AND_WEBSITE &&
            offer != null && offer.reason != AppStoreWebCheckoutReason.STOREFRONT
        ) { { chosenAppStore = true } } else null,
        onDismiss = onDismiss,
    )
}

/**
 * Passed to PromotionDialog as its maxWidth, so the dialog stays narrow on wide screens.
 */
private val WEB_CHECKOUT_DIALOG_MAX_WIDTH = 420.dp

/**
 * Dialog that hands the purchase off to the website checkout.
 *
 * A non-null [onPayWithAppStore] adds a button to pay through the App Store
 * instead.
 */
@Composable
fun WebCheckoutDialog(kind: WebCheckoutKind, path: String, onPayWithAppStore: (() -> Unit)?, onDismiss: () -> Unit) {
    // The opener comes from a composition local and is handed to press.go, so this dialog never
    // opens the checkout itself.
    val openWebCheckout = LocalOpenWebCheckout.current
    val scope = rememberCoroutineScope()
    // Remembered so that press.inFlight and press.failed persist across recompositions; those two
    // values drive the spinner, the disabled App Store button and the error text below.
    val press = remember { WebCheckoutPress() }
    // The dismiss lambda is read after the open finishes, so pin the current one.
    val currentDismiss by rememberUpdatedState(onDismiss)
    // Title, message and continue label all come from this one lookup, so each kind's text stays
    // consistent.
    val copy = webCheckoutCopy(kind)
    PromotionDialog(onDismiss, maxWidth = WEB_CHECKOUT_DIALOG_MAX_WIDTH) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnSpacing.Xl)
                .padding(top = VpnSpacing.Xl, bottom = VpnSpacing.Lg),
        ) {
            // Marked as a heading so screen readers can jump straight to the dialog title.
            Text(
                text = stringResource(copy.title),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.semantics { heading() },
            )
            Text(
                text = stringResource(copy.message),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = VpnSpacing.Sm),
            )
            // Subscriptions show the free-allowance callout, told whether the open failed.
            if (kind == WebCheckoutKind.SUBSCRIPTION) {
                // Receives press.failed, so the callout can react after a failed open.
                FreeAllowancePayCallout(
                    press.failed,
                    Modifier.padding(top = VpnSpacing.Md),
                )
            }
            // The error line appears only after a failed open, and the polite live region
            // announces it without interrupting the user.
            if (press.failed) {
                Text(
                    text = stringResource(Res.string.web_checkout_open_failed),
                    style = MaterialTheme.typography.bodySmall,
                    color = vpnColors().statusErrorInk,
                    modifier = Modifier
                        .padding(top = VpnSpacing.Md)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            WebCheckoutActions(
                continueLabel = copy.action,
                inFlight = press.inFlight,
                onContinue = remember(scope, press, openWebCheckout, kind, path, currentDismiss) {
                    {
                        // Launched in the composition's scope, so the open is cancelled if the
                        // dialog leaves the composition before it finishes.
                        scope.launch {
                            // The dialog closes only on a true result; otherwise it stays open so
                            // the buyer can try again, choose the App Store, or cancel.
                            if (press.go(openWebCheckout, kind, path)) currentDismiss()
                        }
                    }
                },
                onPayWithAppStore = onPayWithAppStore,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Lays out continue, optional App Store, then Cancel. Continue shows loading while an open is in
 * flight, and the App Store button is disabled during that time so the buyer cannot switch paths
 * mid-open.
 */
@Composable
private fun WebCheckoutActions(
    continueLabel: StringResource,
    inFlight: Boolean,
    onContinue: () -> Unit,
    onPayWithAppStore: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    VpnButton(
        text = stringResource(continueLabel),
        onClick = onContinue,
        modifier = Modifier.padding(top = VpnSpacing.Lg),
        fullWidth = true,
        loading = inFlight,
    )
    // Offered only when the caller passes a handler; Cancel stays last.
    onPayWithAppStore?.let { payViaAppStore ->
        VpnButton(
            text = stringResource(Res.string.web_checkout_app_store),
            onClick = payViaAppStore,
            modifier = Modifier.padding(top = VpnSpacing.Sm),
            style = VpnButtonStyle.Secondary,
            enabled = !inFlight,
            fullWidth = true,
        )
    }
    // Cancel is never disabled, even while an open is in flight.
    VpnButton(
        text = stringResource(Res.string.common_cancel),
        onClick = onDismiss,
        modifier = Modifier.padding(top = VpnSpacing.Sm),
        style = VpnButtonStyle.Subdued,
        fullWidth = true,
    )
}

// Each checkout kind has its own title, message and button label.
private data class WebCheckoutCopy(val title: StringResource, val message: StringResource, val action: StringResource)

/**
 * The when has no else branch, so adding a WebCheckoutKind fails to compile until it gets its own
 * text here.
 */
private fun webCheckoutCopy(kind: WebCheckoutKind): WebCheckoutCopy = when (kind) {
    WebCheckoutKind.SUBSCRIPTION -> WebCheckoutCopy(
        title = Res.string.web_checkout_title,
        message = Res.string.web_checkout_message,
        action = Res.string.web_checkout_continue,
    )
    WebCheckoutKind.WHITELIST_TRAFFIC -> WebCheckoutCopy(
        title = Res.string.web_topup_title,
        message = Res.string.web_topup_message,
        action = Res.string.web_topup_continue,
    )
}

// True while a card store still bills this account: grace period, billing
// retry, on hold and paused always count; active and unknown count only while
// auto-renewing.
private fun storeStillBills(subscription: BillingSubscription?): Boolean {
    // With no subscription, or one that has no store part, the store is not billing and the
    // website checkout may proceed.
    val store = subscription?.store ?: return false
    return when (store.state) {
        StoreSubscriptionState.IN_GRACE_PERIOD,
        StoreSubscriptionState.IN_BILLING_RETRY,
        StoreSubscriptionState.ON_HOLD,
        StoreSubscriptionState.PAUSED,
        -> true
        // An ACTIVE subscription with autoRenew false returns false, so a store subscription that
        // has been cancelled but is still running lets the buyer move to the website. Any state
        // not listed also returns false.
        StoreSubscriptionState.ACTIVE, StoreSubscriptionState.UNKNOWN -> store.autoRenew
        else -> false
    }
}
