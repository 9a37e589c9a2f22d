package com.brivofen.ui.servers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_view_plans

import org.jetbrains.compose.resources.stringResource

/**
 * The notice shown for the Premium section, or `null` when none is needed (the user is premium,
 * or nothing in it is locked). The facts that decide it:
 *
 *  - the caller's tier ([premiumTier]) — a premium user gets no notice;
 *  - whether any premium server is locked ([hasLockedRows]) — with nothing locked there is
 *    nothing to explain;
 *  - the store subscription ([subscription]) — if it has ended, the notice names an ended trial
 *    or an ended subscription depending on its origin;
 *  - the ticket's premium flag ([heldTicketPremium]) — otherwise, a premium ticket also reads as
 *    an ended subscription; without one a subscription is required.
 */
fun premiumSectionNoticeOf(
    premiumTier: Boolean,
    hasLockedRows: Boolean,
    subscription: BillingSubscription?,
    heldTicketPremium: Boolean,
): PremiumSectionNotice? = when {
    // Checked first, so a premium user or a section with nothing locked gets no notice even when a
    // subscription has ended.
    premiumTier || !hasLockedRows -> null
    // An ended subscription outranks the ticket flag: its origin decides between the trial and
    // subscription wording.
    subscription != null && hasEnded(subscription) ->
        if (subscription.origin == SubscriptionOrigin.TRIAL) {
            PremiumSectionNotice.TRIAL_ENDED
        } else {
            PremiumSectionNotice.SUBSCRIPTION_ENDED
        }
    // Reached when there is no subscription, or it has not ended. A premium ticket then reads as
    // an ended subscription rather than a missing one.
    heldTicketPremium -> PremiumSectionNotice.SUBSCRIPTION_ENDED
    else -> PremiumSectionNotice.SUBSCRIPTION_REQUIRED
}

// A subscription the store holds on hold, paused or pending does not count as ended.
private fun hasEnded(subscription: BillingSubscription): Boolean {
    // A null store entry leaves `heldByStore` false, so only the expiry checks decide.
    val store = subscription.store?.state
    val heldByStore = store == StoreSubscriptionState.ON_HOLD ||
        store == StoreSubscriptionState.PAUSED ||
        store == StoreSubscriptionState.PENDING
    // A zero `premiumUntilEpochSeconds` never counts as ended, so a subscription that never
    // granted premium falls through to the ticket flag or "required".
    return !subscription.isPremiumActive() &&
        subscription.premiumUntilEpochSeconds > 0L &&
        !heldByStore
}

/**
 * Gathers the inputs [premiumSectionNoticeOf] needs. [premiumGroups] are checked for any locked
 * server.
 */
@Composable
fun rememberPremiumSectionNotice(premiumGroups: List<CountryGroup>): PremiumSectionNotice? {
    val graph = LocalUiGraph.current
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    val subscription by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    val ticket by graph.workingSetRepository.ticket.collectAsStateWithLifecycle()
    // Keyed on `premiumGroups`, so the scan reruns only when that list changes, not on every tier,
    // subscription or ticket emission.
    val hasLockedRows = remember(premiumGroups) {
        premiumGroups.any { group -> group.servers.any { server -> server.locked } }
    }
    // A null ticket, info or subscription collapses to `false` or `null` here, so loading states
    // read as "not premium" and "no subscription".
    return premiumSectionNoticeOf(
        premiumTier = tier is Tier.Premium,
        hasLockedRows = hasLockedRows,
        subscription = subscription?.info?.subscription,
        heldTicketPremium = ticket?.isPremium == true,
    )
}

/**
 * Renders [notice] in the secondary text color. When [onViewPlans] is set the whole line is
 * clickable and shows the view-plans action.
 */
@Composable
fun PremiumSectionNoticeLine(
    notice: PremiumSectionNotice,
    onViewPlans: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val colors = vpnColors()
    val viewPlans = stringResource(Res.string.servers_view_plans)
    // Minimum touch target, clipped to the small shape, announced as a button.
    val interactive = if (onViewPlans != null) {
        Modifier
            .minimumInteractiveComponentSize()
            .clip(MaterialTheme.shapes.small)
            .clickable(
                onClickLabel = viewPlans,
                role = Role.Button,
                onClick = onViewPlans,
            )
    } else {
        Modifier
    }
    // `interactive` comes after `fillMaxWidth`, so the click target spans the full row width.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(interactive),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(notice.message),
            modifier = Modifier.weight(1f),
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The action text appears only together with the click handler, so it never shows on a
        // line that cannot be tapped.
        if (onViewPlans != null) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Text(
                text = viewPlans,
                color = colors.accentInk,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
