/*
 * Chooses and renders the refusal dialog shown when the whitelist allowance is used up. The public
 * entry point decides between the free and the paying variant, using the error's plan and the
 * subscription tier flows from the UI graph, and hands off to one of two private composables. Each
 * variant formats the allowance with siSize and siSizeText and the reset time with
 * rememberResetDate, picks a string template, and builds RefusalDialogAction values for
 * RefusalDialog. Every flow is collected with collectAsStateWithLifecycle, so an open dialog
 * recomposes and can switch variant or copy when the tier or quota state changes.
 */
package com.brivofen.ui.whitelist

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.RefusalDialog
import com.brivofen.ui.products.RefusalDialogAction
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_free_premium_action
import com.brivofen.ui.resources.whitelist_quota_exhausted_action
import com.brivofen.ui.resources.whitelist_quota_exhausted_message
import com.brivofen.ui.resources.whitelist_quota_exhausted_message_plain
import com.brivofen.ui.resources.whitelist_quota_exhausted_message_renews
import com.brivofen.ui.resources.whitelist_quota_exhausted_message_renews_topup
import com.brivofen.ui.resources.whitelist_quota_exhausted_message_topup
import com.brivofen.ui.resources.whitelist_quota_exhausted_message_topup_plain
import com.brivofen.ui.resources.whitelist_quota_exhausted_title
import com.brivofen.ui.resources.whitelist_quota_free_exhausted_message
import com.brivofen.ui.resources.whitelist_quota_free_exhausted_message_plain
import com.brivofen.ui.resources.whitelist_topup_action
import org.jetbrains.compose.resources.stringResource

/**
 * Shown when a connect attempt is refused because the whitelist-routed allowance is used up
 * ([AppError.Vpn.WhitelistQuotaExceeded]).
 *
 * The copy branches on the tenant's tier, read from [com.brivofen.data.subscription.SubscriptionSource]
 * in the UI graph.
 *
 * **Paying tenants** see the `whitelist_quota_exhausted_message*` copy. When [onBuyTraffic] is
 * non-null the top-up variant of the copy is used and a "buy traffic" action is offered;
 * otherwise [onOpenOrdinaryServers], if provided, is offered as the action.
 *
 * **The free tenant** sees the `whitelist_quota_free_exhausted_message*` copy naming the allowance
 * size. [onGetPremium], when non-null, adds a premium CTA as the primary action, with the
 * ordinary-servers action moved to the secondary slot. The reset-date line is composed from
 * [AppError.Vpn.WhitelistQuotaExceeded.resetsAtEpochSeconds] when it is present. Renders through
 * the shared [RefusalDialog] primitive.
 */
@Composable
fun WhitelistQuotaExhaustedDialog(
    error: AppError.Vpn.WhitelistQuotaExceeded,
    onDismiss: () -> Unit,
    onOpenOrdinaryServers: (() -> Unit)?,
    onBuyTraffic: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onGetPremium: (() -> Unit)? = null,
    // Optional trial-offer card, shown only on the free-plan variant. Forwarded into
    // [RefusalDialog]'s addendum slot.
    trialOffer: (@Composable () -> Unit)? = null,
) {
    // This composable read runs on every recomposition before the branch. A tier that becomes
    // confirmed while the dialog is open can therefore swap the paying layout for the free one.
    val isFreeTenant = error.isFreeAllowance()
    if (isFreeTenant) {
        // onBuyTraffic is not passed here, so a free tenant never gets the top-up copy or action,
        // even when the caller supplies one.
        FreeAllowanceExhausted(error, onDismiss, onOpenOrdinaryServers, onGetPremium, trialOffer, modifier)
    } else {
        // trialOffer and onGetPremium are not passed here, so paying tenants never see the trial
        // card or the premium CTA.
        SubscriptionAllowanceExhausted(error, onDismiss, onOpenOrdinaryServers, onBuyTraffic, modifier)
    }
}

/**
 * True when this 402 is the free tenant's own whitelisted-VPN allowance being exhausted rather
 * than a paying user's: the server's `plan` says `"free"`, or the plan is unknown (`null`) and
 * the locally known tier is a confirmed [Tier.Free]. Any other non-null plan counts as paying.
 */
@Composable
private fun AppError.Vpn.WhitelistQuotaExceeded.isFreeAllowance(): Boolean {
    val subscription = LocalUiGraph.current.subscriptionSource
    val tier by subscription.tier
        .collectAsStateWithLifecycle()
    // Only a confirmed tier counts, so an unresolved tier falls through to the paying copy.
    val tierConfirmed by subscription.tierConfirmed
        .collectAsStateWithLifecycle()
    // Trace: a plan of "free" gives true whatever the local tier says. Any other non-null plan,
    // for example "pro", gives false even if the local tier is Free. A null plan with tier Free
    // but tierConfirmed still false gives false.
    return plan == "free" || (plan == null && tierConfirmed && tier is Tier.Free)
}

@Composable
private fun SubscriptionAllowanceExhausted(
    error: AppError.Vpn.WhitelistQuotaExceeded,
    onDismiss: () -> Unit,
    onOpenOrdinaryServers: (() -> Unit)?,
    onBuyTraffic: (() -> Unit)?,
    modifier: Modifier,
) {
    val limitBytes = error.limitBytes
    val resetsAtEpochSeconds = error.resetsAtEpochSeconds
    // This flag only picks the template family; the action choice below tests onBuyTraffic itself,
    // which is the same condition.
    val isTopUp = onBuyTraffic != null

    // When the live quota snapshot carries a positive base cap and this 402 reports a strictly
    // larger limit, the pool is being replenished: the renewal copy is used and the size shown
    // is the base cap rather than this cycle's larger budget.
    val entitlement by LocalUiGraph.current.whitelistQuota.state
        .collectAsStateWithLifecycle()
    // Example: baseLimitBytes 50_000_000 and a 402 limit of 75_000_000 give renewalBaseBytes
    // 50_000_000. An equal limit, a null limit, a base of zero or a null snapshot all give null.
    val renewalBaseBytes =
        entitlement?.baseLimitBytes?.takeIf { it > 0L && limitBytes != null && limitBytes > it }
    // Copy is chosen in priority order: renewal, sized, plain. Both sized forms need a reset date.
    // A known limit without a reset date therefore falls through to the plain sentence, not a
    // size-only one.
    val message =
        if (renewalBaseBytes != null && resetsAtEpochSeconds != null) {
            val template =
                if (isTopUp) {
                    Res.string.whitelist_quota_exhausted_message_renews_topup
                } else {
                    Res.string.whitelist_quota_exhausted_message_renews
                }
            // Each template gets the formatted size first and the remembered reset date second;
            // the sized branch below uses the same argument order.
            stringResource(template, siSizeText(siSize(renewalBaseBytes)), rememberResetDate(resetsAtEpochSeconds))
        } else if (limitBytes != null && resetsAtEpochSeconds != null) {
            val template =
                if (isTopUp) {
                    Res.string.whitelist_quota_exhausted_message_topup
                } else {
                    Res.string.whitelist_quota_exhausted_message
                }
            stringResource(template, siSizeText(siSize(limitBytes)), rememberResetDate(resetsAtEpochSeconds))
        } else {
            // Without a limit or reset date, fall back to the size- and date-free sentence.
            stringResource(
                if (isTopUp) {
                    Res.string.whitelist_quota_exhausted_message_topup_plain
                } else {
                    Res.string.whitelist_quota_exhausted_message_plain
                },
            )
        }

    // First non-null wins: buy traffic, then open ordinary servers, else no action.
    val action =
        when {
            // When both callbacks are present, top-up wins and the ordinary-servers path cannot be
            // reached from this dialog, because this variant fills only one action slot.
            onBuyTraffic != null -> {
                Res.string.whitelist_topup_action to onBuyTraffic
            }

            onOpenOrdinaryServers != null -> {
                Res.string.whitelist_quota_exhausted_action to onOpenOrdinaryServers
            }

            else -> {
                null
            }
        }
    RefusalDialog(
        title = stringResource(Res.string.whitelist_quota_exhausted_title),
        message = message,
        icon = { Icon(Icons.Filled.DataUsage, contentDescription = null) },
        onDismiss = onDismiss,
        action = action?.let { (label, handler) -> RefusalDialogAction(stringResource(label), handler) },
        modifier = modifier,
    )
}

@Composable
private fun FreeAllowanceExhausted(
    error: AppError.Vpn.WhitelistQuotaExceeded,
    onDismiss: () -> Unit,
    onOpenOrdinaryServers: (() -> Unit)?,
    onGetPremium: (() -> Unit)?,
    trialOffer: (@Composable () -> Unit)?,
    modifier: Modifier,
) {
    // The free allowance size: the 402's limit, falling back to 100 MB so the numeric copy never
    // drops. The reset-date line is added when the reset time is present, else the date-free
    // `whitelist_quota_free_exhausted_message_plain` is used.
    val freeCap = error.limitBytes ?: 100_000_000L
    // Example: a null limit uses 100_000_000 bytes, so the free copy always shows a size even when
    // the server leaves the limit out.
    val limitLabel = siSizeText(siSize(freeCap))
    val resetsAt = error.resetsAtEpochSeconds
    val message =
        if (resetsAt != null) {
            // Unlike the paying variant, the live whitelistQuota state is never read here, so the
            // free copy has no renewal form.
            stringResource(Res.string.whitelist_quota_free_exhausted_message, limitLabel, rememberResetDate(resetsAt))
        } else {
            stringResource(Res.string.whitelist_quota_free_exhausted_message_plain, limitLabel)
        }

    // The premium CTA is offered only when [onGetPremium] is provided; otherwise the
    // "open ordinary servers" action is the primary one.
    val premiumAction = onGetPremium?.let { RefusalDialogAction(stringResource(Res.string.whitelist_free_premium_action), it) }
    // The same ordinary-servers action value is either the primary or the secondary action below,
    // never both.
    val ordinaryAction =
        onOpenOrdinaryServers?.let { RefusalDialogAction(stringResource(Res.string.whitelist_quota_exhausted_action), it) }
    RefusalDialog(
        title = stringResource(Res.string.whitelist_quota_exhausted_title),
        message = message,
        icon = { Icon(Icons.Filled.DataUsage, contentDescription = null) },
        onDismiss = onDismiss,
        action = premiumAction ?: ordinaryAction,
        trialOffer = trialOffer,
        modifier = modifier,
        // The secondary action, shown only alongside a primary premium CTA so the ordinary-servers
        // path stays reachable.
        secondaryAction = if (premiumAction != null) ordinaryAction else null,
    )
}
