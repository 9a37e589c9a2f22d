/*
 * Builds the free-trial offer UI in Compose: a visibility rule, a banner that opens a dialog, the
 * terms and start button inside it, error text, and a privacy-policy link.
 * rememberTrialStartVisible combines trial repository state, billing purchase state, a
 * pending-purchase check and the store's unconfirmed-purchase flow. TrialOfferBlock and the offer
 * model both read that rule. The model also holds a TrialPress that is created fresh for each
 * trial session. TrialOfferContent runs that press from a composition-scoped coroutine when the
 * button is tapped. messageOf maps a start result to an error string resource, or to null when
 * there is nothing to show.
 */
package com.brivofen.ui.trial

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.trial.TrialRefusal
import com.brivofen.data.trial.TrialStartResult
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.localIsTv
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.products.PromotionCloseButton
import com.brivofen.ui.products.PromotionDialog
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.privacy_policy
import com.brivofen.ui.resources.trial_cta
import com.brivofen.ui.resources.trial_disclosure
import com.brivofen.ui.resources.trial_error_app_required
import com.brivofen.ui.resources.trial_error_already_used
import com.brivofen.ui.resources.trial_error_device_used
import com.brivofen.ui.resources.trial_error_disabled
import com.brivofen.ui.resources.trial_error_generic
import com.brivofen.ui.resources.trial_error_has_subscription
import com.brivofen.ui.resources.trial_terms
import com.brivofen.ui.resources.trial_title
import com.brivofen.ui.scoped.LocalIsScoped
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Returns true only when six conditions all hold: the graph offers trial starts, the device is not
 * a TV, the UI is not scoped, no payment is pending, and the trial either can be offered or is
 * already starting.
 */
@Composable
fun rememberTrialStartVisible(): Boolean {
    val graph = LocalUiGraph.current
    val trial by graph.trialRepository.state.collectAsStateWithLifecycle()
    val purchase by graph.billingRepository.purchaseState.collectAsStateWithLifecycle()
    // Starts at true, so the offer stays hidden until the first pending-purchase check finishes.
    // The check runs again whenever the purchase state or the trial session changes.
    val payablePending by produceState(initialValue = true, purchase, trial.session) {
        value = graph.billingRepository.hasPayablePendingPurchase()
    }
    // When storeBilling is null, this falls back to a flow fixed at false so there is always
    // something to collect. It is remembered per graph so the same flow is collected across
    // recompositions.
    val hasUnconfirmedPurchase = remember(graph) {
        graph.storeBilling?.hasUnconfirmedPurchase ?: MutableStateFlow(false)
    }
    val storeUnconfirmed by hasUnconfirmedPurchase.collectAsStateWithLifecycle()
    // Example: a Failed purchase, no payable pending purchase and nothing unconfirmed at the store
    // gives true. Any purchase state other than Idle or Failed gives false.
    val noPaymentPending = (purchase == PurchaseState.Idle ||
            purchase is PurchaseState.Failed) && !payablePending && !storeUnconfirmed
    // trial.starting keeps the offer visible while a start is in progress, even after
    // canOfferStart has turned false.
    return graph.trialStartOffered && !localIsTv.current && !LocalIsScoped.current &&
        noPaymentPending && (trial.canOfferStart || trial.starting)
}

/**
 * The banner entry that opens [TrialOfferDialog]; [onStarted] closes the dialog.
 * Hidden on TV, while scoped and during an in-flight payment, the same way as the
 * start button.
 */
@Composable
fun TrialOfferBlock(onStarted: () -> Unit, modifier: Modifier = Modifier) {
    val graph = LocalUiGraph.current
    val repository = graph.trialRepository
    val state by repository.state.collectAsStateWithLifecycle()
    val visible = rememberTrialStartVisible()
    // Keyed on the trial session, so a new session resets the dialog to closed. Within a session,
    // the flag survives configuration changes.
    var open by rememberSaveable(state.session) { mutableStateOf(false) }
    LaunchedEffect(repository) { repository.refreshIfStale() }
    // The dialog is composed before the visibility check below. An open dialog therefore stays on
    // screen even when the banner itself becomes hidden.
    if (open) TrialOfferDialog(onDismiss = { open = false }, onStarted = {
        open = false
        onStarted()
    })
    val days = state.offer?.days
    // A missing offer, or a day count of zero or less, hides the banner.
    if (days == null || days <= 0 || !visible) return
    TrialBanner(days = days, onClick = { open = true }, modifier = modifier)
}

/**
 * Dismissible dialog for entering the free trial from the banner: scrollable
 * content with the promotion-style close cross in a Box aligned top-end.
 */
@Composable
fun TrialOfferDialog(
    onDismiss: () -> Unit,
    onStarted: () -> Unit = onDismiss,
) {
    // The model's days are null when the offer is neither visible nor mid-press. In that case the
    // artwork and the start button are left out.
    val offer = rememberTrialOfferModel()
    PromotionDialog(
        onDismiss = onDismiss,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnSpacing.xl)
                // The close cross sits over the top of the column; extra top space
                // keeps the title clear of it.
                .padding(top = VpnSpacing.xxxl, bottom = VpnSpacing.xl),
        ) {
            Text(
                text = stringResource(Res.string.trial_title),
                modifier = Modifier
                    // Keeps the title clear of the close cross when it wraps onto a second line.
                    .padding(end = VpnSpacing.xxxl)
                    .semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            if (offer.days != null) TrialArtwork(Modifier.fillMaxWidth().padding(vertical = VpnSpacing.lg))
            TrialOfferContent(offer, onStarted = onStarted, modifier = Modifier.padding(top = VpnSpacing.sm))
            if (offer.isEmpty) {
                Text(
                    stringResource(Res.string.trial_error_disabled),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Declared after the column so the close cross is drawn over the scrolling content at the
        // dialog's top-end corner.
        Box(modifier = Modifier.align(Alignment.TopEnd)) {
            PromotionCloseButton(onDismiss, Modifier, true)
        }
    }
}
/**
 * Builds the dialog's model from repository state and a per-session TrialPress. It also requests a
 * refresh on first composition, because the dialog can be opened without the banner.
 */
@Composable
private fun rememberTrialOfferModel(): TrialOfferModel {
    val repository = LocalUiGraph.current.trialRepository
    LaunchedEffect(repository) { repository.refreshIfStale() }
    val state by repository.state.collectAsStateWithLifecycle()
    val visible = rememberTrialStartVisible()
    // A fresh press state for each trial session.
    val press = remember(state.session) { TrialPress() }
    return TrialOfferModel(
        days = state.offer?.days?.takeIf { it > 0 && (visible || press.inFlight) },
        loading = state.starting || press.inFlight,
        press = press,
    )
}

@Composable
private fun TrialOfferContent(
    offer: TrialOfferModel,
    onStarted: () -> Unit,
    modifier: Modifier,
) {
    val repository = LocalUiGraph.current.trialRepository
    val scope = rememberCoroutineScope()
    // The launched coroutine can outlive the composition that started it. Reading onStarted
    // through updated state makes it call the latest callback rather than a stale one.
    val currentOnStarted by rememberUpdatedState(onStarted)
    Column(modifier.fillMaxWidth()) {
        offer.days?.let { days ->
            TrialTerms(days)
            VpnButton(
                text = pluralStringResource(Res.plurals.trial_cta, days, days).withUnbreakableNumbers(),
                onClick = {
                    scope.launch {
                        // The coroutine belongs to the composition scope, so removing the dialog
                        // from composition cancels a start that is still running.
                        offer.press.start(repository) { currentOnStarted() }
                    }
                },
                modifier = Modifier.padding(top = VpnSpacing.sm),
                style = VpnButtonStyle.Primary,
                enabled = true,
                loading = offer.loading,
            )
        }
        // The press message is shown even when days is null, and then without top padding. The
        // polite live region lets accessibility services announce the message when it appears.
        offer.press.message?.let { message ->
            Text(
                text = stringResource(message),
                modifier = Modifier
                    .padding(top = if (offer.days != null) VpnSpacing.sm else 0.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodySmall,
                color = vpnColors().statusErrorInk,
            )
        }
    }
}

@Composable
private fun TrialTerms(days: Int) {
    // Trial terms and the payment disclosure, shown above the start button and
    // followed by the privacy-policy link.
    Text(
        text = pluralStringResource(Res.plurals.trial_terms, days, days).withUnbreakableNumbers(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Text(
        text = stringResource(Res.string.trial_disclosure).withUnbreakableNumbers(),
        modifier = Modifier.padding(top = VpnSpacing.xs),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The link sits directly under the disclosure text, inside the same column as the start
    // button.
    PrivacyPolicyLink()
}

/**
 * Opens the localized privacy-policy page in the in-app web view. On the
 * external-payment channel no URL filter is passed; otherwise the filter matches
 * every URL that is not a legal document.
 */
@Composable
private fun PrivacyPolicyLink() {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    val channel = LocalPurchaseChannel.current
    // Disarmed while the page is opening, so repeated taps don't open it twice.
    var opening by remember { mutableStateOf(false) }
    TextButton(
        onClick = {
            if (!opening) {
                opening = true
                scope.launch {
                    try {
                        // Runs in the composition scope, so leaving the composition cancels the
                        // page open.
                        openPrivacyPolicy(graph, channel)
                    } finally {
                        // Reset in finally so the link is re-enabled after success, failure or
                        // cancellation alike.
                        opening = false
                    }
                }
            }
        },
        modifier = Modifier.offset(x = -VpnSpacing.sm),
        enabled = !opening,
        contentPadding = PaddingValues(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs),
    ) {
        Text(stringResource(Res.string.privacy_policy))
    }
}

/**
 * Resolves the web base URL from the endpoint resolver. If resolving throws anything other than
 * cancellation, it falls back to the configured webBaseUrl. It then opens the localized
 * privacy-policy page in the in-app web view.
 */
internal suspend fun openPrivacyPolicy(graph: UiGraph, channel: PurchaseChannel) {
    val baseUrl = try {
        graph.apiEndpointResolver.resolveWebPageBaseUrl()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Throwable) {
        graph.appConfig.webBaseUrl
    }
    // No URL filter on the external-payment channel; elsewhere the filter matches
    // every URL that isn't a legal document.
    graph.externalUrlOpener.openInWebView(
        url = LegalLinks.url(baseUrl, currentLocaleTag(), "privacy-policy"),
        if (channel.allowsExternalPayment) null else { url -> !LegalLinks.isLegalDocument(url) },
    )
}

/**
 * Maps a start result to the error text to show. Started gives null, so no message appears, and
 * Failed gives the generic error. Because the inner when covers the enum with no else, adding a
 * TrialRefusal constant forces a choice here at compile time.
 */
internal fun messageOf(result: TrialStartResult): StringResource? = when (result) {
    is TrialStartResult.Started -> null
    is TrialStartResult.Failed -> Res.string.trial_error_generic
    is TrialStartResult.Refused -> when (result.reason) {
        // NOT_AVAILABLE maps to null, so this refusal shows no error text.
        TrialRefusal.NOT_AVAILABLE -> null
        TrialRefusal.DISABLED -> Res.string.trial_error_disabled
        TrialRefusal.APP_REQUIRED -> Res.string.trial_error_app_required
        TrialRefusal.ALREADY_USED -> Res.string.trial_error_already_used
        TrialRefusal.HAS_SUBSCRIPTION -> Res.string.trial_error_has_subscription
        TrialRefusal.DEVICE_USED -> Res.string.trial_error_device_used
        // An invalid request shows the same generic text as a failed start.
        TrialRefusal.INVALID_REQUEST -> Res.string.trial_error_generic
    }
}
