/*
 * Builds the lazy-list items for the subscription overview from a ProductsBillingModel and
 * ProductsBillingActions, and renders those items as callouts, grouped rows and a payment history.
 * subscriptionOverviewItems emits items in a fixed order: purchase-phase items, an optional
 * store-suspended callout, then one block picked by subscriptionOverviewOf, and finally the
 * payment history. In the Details case, detailsItems adds a refresh-failure notice, a store or
 * plain status callout, the detail rows and the purchase call-to-action items. Every item has a
 * stable key and uses overviewItemModifier, so items fade and slide when they appear, vanish or
 * move as the model changes.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.data.billing.BillingHistoryItem
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreOfferPhase
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsAlertCallout
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsInfoItem
import com.brivofen.ui.components.SettingsRowLabel
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.arrowRight01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.auth_sign_in
import com.brivofen.ui.resources.billing_detail_auto_renew
import com.brivofen.ui.resources.billing_detail_price
import com.brivofen.ui.resources.billing_detail_since
import com.brivofen.ui.resources.billing_details_unavailable
import com.brivofen.ui.resources.billing_history_intro
import com.brivofen.ui.resources.billing_history_paid
import com.brivofen.ui.resources.billing_history_receipt
import com.brivofen.ui.resources.billing_history_receipt_open
import com.brivofen.ui.resources.billing_history_title
import com.brivofen.ui.resources.billing_notice_canceled
import com.brivofen.ui.resources.billing_notice_disputed
import com.brivofen.ui.resources.billing_notice_grace
import com.brivofen.ui.resources.billing_notice_grace_plain
import com.brivofen.ui.resources.billing_subscription_title
import com.brivofen.ui.resources.billing_value_off
import com.brivofen.ui.resources.billing_value_on
import com.brivofen.ui.resources.common_retry
import com.brivofen.ui.resources.devices_used_of_limit
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_open_play
import com.brivofen.ui.resources.settings_family_devices
import com.brivofen.ui.resources.settings_signed_out_note
import com.brivofen.ui.resources.whitelist_packs_waiting
import com.brivofen.ui.resources.whitelist_quota_title
import com.brivofen.ui.resources.whitelist_topup_action
import com.brivofen.ui.whitelist.LocalWhitelistTrafficTopUp
import com.brivofen.ui.whitelist.WhitelistQuotaMeter
import com.brivofen.ui.whitelist.siSize
import com.brivofen.ui.whitelist.siSizeText
import org.jetbrains.compose.resources.stringResource

/**
 * PaymentHistoryRow matches a history status against this value ignoring case. A paid entry shows
 * the localized paid label instead of the raw status and leaves the status out of the subtitle.
 */
private const val HISTORY_STATUS_PAID = "paid"
/**
 * Joins the parts of a history row subtitle. For example, an intro label and a receipt label
 * become "<intro> · <receipt>".
 */
private const val SUBTITLE_SEPARATOR = " · "

/**
 * Shared inset for callout items. It has no bottom padding, so a callout sits directly above the
 * item that follows it.
 */
private val CalloutInsets =
    Modifier.padding(start = VpnSpacing.lg, top = VpnSpacing.md, end = VpnSpacing.lg)

/**
 * This is not a composable; it only registers items, and the composable work runs inside each item
 * lambda. Every key emitted here must be unique within the list, which is why the mutually
 * exclusive notices share a key only when at most one of them can exist in a pass.
 */
internal fun LazyListScope.subscriptionOverviewItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
) {
    // Purchase-phase items always come first, above any notice or details.
    purchasePhaseItems(model, actions, horizontalPadding = VpnSpacing.lg)
    // The suspended callout always names Google Play as the provider, whatever the subscription's
    // own store. The handler is remembered so its identity stays the same across recompositions.
    // It calls openSubscriptionCenter with null rather than with a specific product.
    if (model.showsStoreSuspended) {
        item(key = "store_suspended") {
            StoreSubscriptionCallout(
                status = StoreStatus(Res.string.play_sub_on_hold, alert = true),
                action = storeCalloutAction(
                    model.storeManagement, StoreProvider.GOOGLE_PLAY, actions.storeBilling,
                    StoreCallAction(
                        Res.string.play_sub_open_play,
                        remember { { billing: StoreBilling -> billing.openSubscriptionCenter(null) } },
                    ),
                ),
                modifier = overviewItemModifier().then(CalloutInsets),
            )
        }
    }
    // Exactly one branch runs per pass. That lets SignedOut and Unavailable share the key
    // "notice", while the Details branch uses "notice_refresh" and "notice_status" so it never
    // collides with them.
    when (val overview = subscriptionOverviewOf(model)) {
        SubscriptionOverview.SignedOut ->
            item(key = "notice") {
                // If actions.onSignIn is null, CalloutWithAction shows only the text and no
                // button.
                CalloutWithAction(
                    text = stringResource(Res.string.settings_signed_out_note),
                    actionLabel = stringResource(Res.string.auth_sign_in),
                    loading = false,
                    onAction = actions.onSignIn,
                    modifier = overviewItemModifier().then(CalloutInsets),
                )
            }
        // Retry shows progress while a subscription load is running. The method reference is
        // rebuilt only when the view model instance changes.
        SubscriptionOverview.Unavailable ->
            item(key = "notice") {
                CalloutWithAction(
                    text = stringResource(Res.string.billing_details_unavailable),
                    actionLabel = stringResource(Res.string.common_retry),
                    loading = model.state.subscriptionLoading,
                    onAction = remember(actions.viewModel) { actions.viewModel::refresh },
                    modifier = overviewItemModifier().then(CalloutInsets),
                )
            }
        is SubscriptionOverview.Details -> detailsItems(overview.subscription, model, actions)
        // Hidden and Loading add nothing here. The purchase-phase items above and the history
        // below can still appear.
        SubscriptionOverview.Hidden,
        SubscriptionOverview.Loading -> Unit
    }
    // History is read straight from state, independent of the overview case, so it can show even
    // when the overview is Unavailable. A null subscription yields an empty list and no history
    // item.
    val subscription = model.state.subscription
    val history = subscription?.history.orEmpty()
    if (model.canReadBilling && history.isNotEmpty()) {
        item(key = "history") {
            PaymentHistoryGroup(
                history = history,
                onOpenReceipt =
                    if (model.externalCheckoutEnabled) {
                        remember(actions.viewModel) { actions.viewModel::openReceipt }
                    } else {
                        null
                    },
                modifier = overviewItemModifier(),
            )
        }
    }
}

/**
 * Emits the items for a known subscription, in this order: refresh-failure notice, status callout,
 * detail rows, purchase call-to-action items.
 */
private fun LazyListScope.detailsItems(
    sub: BillingSubscription,
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
) {
    // A failed refresh adds a retry notice above the details. The details below still render from
    // the subscription already held.
    if (model.detailsRefreshFailed) {
        item(key = "notice_refresh") {
            CalloutWithAction(
                text = stringResource(Res.string.billing_details_unavailable),
                actionLabel = stringResource(Res.string.common_retry),
                loading = model.state.subscriptionLoading,
                onAction = remember(actions.viewModel) { actions.viewModel::refresh },
                modifier = overviewItemModifier().then(CalloutInsets),
            )
        }
    }

    // A store-backed subscription always takes the store callout, and sub.notice is ignored. Both
    // branches use the key "notice_status", but at most one of them is emitted.
    val store = sub.store
    if (store != null) {
        // The status is derived once while the list is built. The item lambda only renders it.
        val status = storeStatusOf(sub, store)
        item(key = "notice_status") {
            StoreSubscriptionCallout(
                status = status,
                action = storeCalloutAction(
                    model.storeManagement, store.provider, actions.storeBilling,
                    storeCallActionOf(store),
                    storePaymentActionOf(store),
                ),
                modifier = overviewItemModifier().then(CalloutInsets),
            )
        }
    } else if (sub.notice != null) {
        item(key = "notice_status") {
            SubscriptionNoticeCallout(
                sub = sub,
                modifier = overviewItemModifier().then(CalloutInsets),
            )
        }
    }

    // devicesEntryEnabled mirrors whether a devices handler exists. DetailRowItem renders nothing
    // for a Devices row when that handler is null.
    val rows = detailRowsOf(
        sub = sub,
        devices = model.devices,
        canOpenDevices = actions.onOpenDevices != null,
        whitelistQuota = model.whitelistQuota,
        whitelistPackWaitingBytes = model.whitelistPackWaitingBytes,
    )
    // With no rows, the whole group, including its section header, is left out.
    if (rows.isNotEmpty()) {
        item(key = "details") {
            DetailsGroup(rows = rows, onOpenDevices = actions.onOpenDevices, modifier = overviewItemModifier())
        }
    }

    // Call-to-action items come last, and only for a subscription that has details.
    purchaseCtaItems(model, actions, horizontalPadding = VpnSpacing.lg)
}

@Composable
private fun SubscriptionNoticeCallout(
    sub: BillingSubscription,
    modifier: Modifier = Modifier,
) {
    // A null notice renders nothing, so the call is harmless when no notice is set.
    when (sub.notice) {
        SubscriptionNotice.Grace -> {
            // A value of 0 or less means the grace end is unknown and selects the plain message.
            // Any positive value, for example 86400, is formatted as a local date and inserted
            // into the dated message.
            val end = sub.gracePeriodEndsAtEpochSeconds
            val text =
                if (end > 0L) {
                    stringResource(Res.string.billing_notice_grace, rememberLocalDate(end))
                } else {
                    stringResource(Res.string.billing_notice_grace_plain)
                }
            SettingsAlertCallout(text = text, modifier = modifier)
        }
        SubscriptionNotice.Canceled ->
            SettingsInfoCallout(
                text = stringResource(Res.string.billing_notice_canceled),
                modifier = modifier,
            )
        SubscriptionNotice.Disputed ->
            SettingsInfoCallout(
                text = stringResource(Res.string.billing_notice_disputed),
                modifier = modifier,
            )
        null -> Unit
    }
}

/** The "Subscription" detail group: a section header over the divided detail rows. */
@Composable
private fun DetailsGroup(
    rows: List<DetailRow>,
    onOpenDevices: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // A divider goes before every row except the first, so n rows get n - 1 dividers.
    Column(modifier.fillMaxWidth()) {
        SettingsSectionHeader(title = stringResource(Res.string.billing_subscription_title))
        SettingsGroup {
            rows.forEachIndexed { index, row ->
                if (index > 0) SettingsDivider()
                DetailRowItem(row, onOpenDevices)
            }
        }
    }
}

@Composable
private fun DetailRowItem(
    row: DetailRow,
    onOpenDevices: (() -> Unit)?,
) {
    // Each DetailRow subtype maps to one row. Prices go through formatBillingPrice, and timestamps
    // go through rememberLocalDate.
    when (row) {
        is DetailRow.Since ->
            SettingsInfoItem(
                title = stringResource(Res.string.billing_detail_since),
                value = rememberLocalDate(row.epochSeconds),
            )
        is DetailRow.Price ->
            SettingsInfoItem(
                title = stringResource(Res.string.billing_detail_price),
                value = formatBillingPrice(row.price),
            )
        is DetailRow.AutoRenew ->
            SettingsInfoItem(
                title = stringResource(Res.string.billing_detail_auto_renew),
                value = stringResource(if (row.on) Res.string.billing_value_on else Res.string.billing_value_off),
            )
        is DetailRow.Devices ->
            if (onOpenDevices != null) {
                // The subtitle fills in the used count and the limit, for example used 2 and limit
                // 5. The row opens the devices screen.
                SettingsClickableRow(
                    params =
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_family_devices),
                            onClick = onOpenDevices,
                            subtitle = stringResource(Res.string.devices_used_of_limit, row.used, row.limit),
                        ),
                )
            }
        is DetailRow.WhitelistTraffic -> WhitelistTrafficItem(row)
        is DetailRow.WhitelistPacksWaiting ->
            SettingsInfoItem(
                title = stringResource(Res.string.whitelist_quota_title),
                value = stringResource(Res.string.whitelist_packs_waiting, siSizeText(siSize(row.bytes))),
            )
    }
}

@Composable
private fun WhitelistTrafficItem(row: DetailRow.WhitelistTraffic) {
    // When no top-up handler is provided, the section is not clickable and the top-up hint row is
    // left out.
    val open = LocalWhitelistTrafficTopUp.current.open
    val clickable =
        if (open != null) {
            Modifier.clickable(onClick = open, role = Role.Button)
        } else {
            Modifier
        }
    // The clickable modifier is applied before the padding, so the whole padded area is the touch
    // target.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .then(clickable)
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        Text(
            text = stringResource(Res.string.whitelist_quota_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Normal,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The quota meter is drawn whether or not a top-up is available.
        WhitelistQuotaMeter(row.quota)
        if (open != null) {
            // The weighted label fills the spare width, which pushes the arrow to the trailing
            // edge.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = stringResource(Res.string.whitelist_topup_action),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = HugeIcons.arrowRight01,
                    contentDescription = null,
                    modifier = Modifier.size(VpnIconSize.md),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun PaymentHistoryGroup(
    history: List<BillingHistoryItem>,
    onOpenReceipt: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Same layout as DetailsGroup: one section header, and dividers only between entries.
    Column(modifier.fillMaxWidth()) {
        SettingsSectionHeader(title = stringResource(Res.string.billing_history_title))
        SettingsGroup {
            history.forEachIndexed { index, entry ->
                if (index > 0) SettingsDivider()
                PaymentHistoryRow(entry = entry, onOpenReceipt = onOpenReceipt)
            }
        }
    }
}

@Composable
private fun PaymentHistoryRow(
    entry: BillingHistoryItem,
    onOpenReceipt: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val receiptUrl = entry.receiptUrl
    // A row is interactive only when the entry has a receipt URL and a handler was supplied.
    // Otherwise openReceipt is null and the receipt label, arrow and click are all dropped.
    val openReceipt = if (receiptUrl != null) onOpenReceipt else null
    // For example, "PAID" and "Paid" both count as paid.
    val paid = entry.status.equals(HISTORY_STATUS_PAID, ignoreCase = true)
    val statusText = if (paid) stringResource(Res.string.billing_history_paid) else entry.status
    // A timestamp of 0 or less counts as undated. The status text then becomes the title instead
    // of a date.
    val hasDate = entry.dateEpochSeconds > 0L
    // The status joins the subtitle only when it is not already the title, is not paid and is not
    // blank. For example, a dated "refunded" entry with an intro offer and a receipt gives
    // "refunded · <intro> · <receipt>". An empty join becomes null, so no subtitle line is shown.
    val detailText =
        listOfNotNull(
            statusText.takeIf { hasDate && !paid && it.isNotBlank() },
            if (entry.offerPhase == StoreOfferPhase.INTRODUCTORY) stringResource(Res.string.billing_history_intro) else null,
            if (openReceipt != null) stringResource(Res.string.billing_history_receipt) else null,
        ).joinToString(separator = SUBTITLE_SEPARATOR).takeIf { it.isNotEmpty() }
    val openLabel = stringResource(Res.string.billing_history_receipt_open)
    val clickable =
        if (receiptUrl != null && openReceipt != null) {
            // The explicit receiptUrl check lets the lambda use it as a non-null String. The
            // remember is keyed on both values, so the click handler changes only when the handler
            // or the URL does.
            Modifier.tvFocusableRow().clickable(
                role = Role.Button,
                onClickLabel = openLabel,
                onClick = remember(openReceipt, receiptUrl) { { openReceipt(receiptUrl) } },
            )
        } else {
            Modifier
        }
    // The click area wraps the padding, so the full row responds, not just its text.
    Row(
        modifier = modifier.fillMaxWidth().then(clickable).padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowLabel(
            title = if (hasDate) rememberLocalDate(entry.dateEpochSeconds) else statusText,
            subtitle = detailText,
            titleColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // An unspecified price leaves out both the spacer and the price text, so the label takes
        // the width.
        if (entry.price.isSpecified()) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Text(
                text = formatBillingPrice(entry.price),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // The trailing arrow appears exactly when the row opens a receipt.
        if (openReceipt != null) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.arrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Info-tone callout with a Subdued action button — only rendered when [onAction] is set. */
@Composable
internal fun CalloutWithAction(
    text: String,
    actionLabel: String,
    loading: Boolean,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // If onAction is null, only the callout text is drawn.
    Column(modifier) {
        SettingsInfoCallout(text)
        if (onAction != null) {
            VpnButton(
                text = actionLabel,
                onClick = onAction,
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
                loading = loading,
                modifier = Modifier.padding(top = VpnSpacing.sm),
            )
        }
    }
}

/** Fade-in/out and placement animation for overview items, honouring reduced motion. */
@Composable
internal fun LazyItemScope.overviewItemModifier(): Modifier {
    // All three animations follow the reduced-motion setting. Fade-in and placement take 220 ms,
    // while fade-out takes a shorter 160 ms.
    val reducedMotion = LocalReducedMotion.current
    return Modifier.animateItem(
        fadeInSpec = fadeSpec(durationMs = 220, reducedMotion),
        placementSpec = tweenOrSnap(
            durationMs = 220,
            reduced = reducedMotion,
            easing = AnimationConstants.Easings.inOut,
        ),
        fadeOutSpec = fadeSpec(durationMs = 160, reducedMotion),
    )
}
