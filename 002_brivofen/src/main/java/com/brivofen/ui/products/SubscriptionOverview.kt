/*
 * Builds the subscription section of a lazy products list as keyed items.
 * subscriptionOverviewItems sets their order: purchase-phase items, an optional store-suspended
 * callout, the branch picked by subscriptionOverviewOf, then the payment-history card. The Details
 * branch goes through detailsItems, which adds its own refresh notice, status callout, details
 * card and purchase CTAs. Each item emitted here uses overviewItemModifier, so sections animate as
 * they enter, move or leave. Retry and receipt actions go through the view model held by actions,
 * and callbacks are wrapped in remember so recomposition reuses the same lambda instance.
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
import com.brivofen.data.billing.BillingHistoryItem
import com.brivofen.data.billing.BillingSubscription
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
import com.brivofen.ui.resources.devices_used_of_limit
import com.brivofen.ui.resources.error_action_retry
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_open_play
import com.brivofen.ui.resources.settings_family_devices
import com.brivofen.ui.resources.settings_signed_out_note
import com.brivofen.ui.resources.whitelist_quota_title
import com.brivofen.ui.whitelist.WhitelistQuotaMeter
import org.jetbrains.compose.resources.stringResource

/** Subscription details and payment-history items of the products list. */
fun LazyListScope.subscriptionOverviewItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
) {
    // Purchase-phase items are emitted before anything else, so they sit above the suspended
    // callout and the subscription details in the list.
    purchasePhaseItems(model, actions, VpnSpacing.lg)

    if (model.showsStoreSuspended) {
        // onManage stays null when actions has no storeBilling. Otherwise the lambda is remembered
        // per billing instance and opens the subscription center without a specific manage URL.
        item("store_suspended") {
            StoreSubscriptionCallout(
                info =
                    StoreStatus(
                        text = Res.string.play_sub_on_hold,
                        attention = true,
                    ),
                capabilities = model.storeManagement,
                onManage =
                    actions.storeBilling?.let { billing ->
                        remember(billing) { { billing.openSubscriptionCenter(null) } }
                    },
                modifier = Modifier.overviewItemModifier().then(CalloutInsets),
                manageLabel = Res.string.play_sub_open_play,
            )
        }
    }

    // Only one branch runs per pass, so the Unavailable and SignedOut branches can share the
    // "notice" key. The Details branch uses different keys because it can emit several notices at
    // once.
    when (val overview = subscriptionOverviewOf(model)) {
        is SubscriptionOverview.Details ->
            detailsItems(overview.subscription, model, actions)
        SubscriptionOverview.Unavailable ->
            item("notice") {
                // The view model is read outside remember so the method reference is rebuilt only
                // when the view model instance changes. The retry button shows its loading state
                // while subscriptionLoading is true.
                val viewModel = actions.viewModel
                CalloutWithAction(
                    text = stringResource(Res.string.billing_details_unavailable),
                    actionLabel = stringResource(Res.string.error_action_retry),
                    loading = model.state.subscriptionLoading,
                    onAction = remember(viewModel) { viewModel::retrySubscriptionLoad },
                    modifier = Modifier.overviewItemModifier().then(CalloutInsets),
                )
            }
        SubscriptionOverview.SignedOut ->
            item("notice") {
                // The sign-in callout is never in a loading state; its button runs
                // actions.onSignIn directly.
                CalloutWithAction(
                    text = stringResource(Res.string.settings_signed_out_note),
                    actionLabel = stringResource(Res.string.auth_sign_in),
                    loading = false,
                    onAction = actions.onSignIn,
                    modifier = Modifier.overviewItemModifier().then(CalloutInsets),
                )
            }
        // Hidden and Loading emit no item at all, so any notice animates out through its fade-out
        // spec.
        SubscriptionOverview.Hidden,
        SubscriptionOverview.Loading -> Unit
    }

    // A missing subscription gives an empty history, so the card needs both billing read access
    // and at least one entry.
    val history = model.state.subscription?.history.orEmpty()
    if (model.canReadBilling && history.isNotEmpty()) {
        item("history") {
            PaymentHistoryGroup(
                history = history,
                onOpenReceipt =
                    if (model.externalCheckoutEnabled) {
                        // Receipts can be opened only when external checkout is enabled. Otherwise
                        // onOpenReceipt is null and every history row renders as non-clickable.
                        val viewModel = actions.viewModel
                        remember(viewModel) { viewModel::openHistoryReceipt }
                    } else {
                        null
                    },
                modifier = Modifier.overviewItemModifier(),
            )
        }
    }
}

/**
 * Emits the items for a subscription whose details are known: an optional refresh-failure notice,
 * one status callout, the details card and the purchase CTAs, in that order.
 */
private fun LazyListScope.detailsItems(
    sub: BillingSubscription,
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
) {
    // A failed refresh still shows the details from sub; the retry notice is stacked above them
    // rather than replacing them.
    if (model.detailsRefreshFailed) {
        item("notice_refresh") {
            val viewModel = actions.viewModel
            CalloutWithAction(
                text = stringResource(Res.string.billing_details_unavailable),
                actionLabel = stringResource(Res.string.error_action_retry),
                loading = model.state.subscriptionLoading,
                onAction = remember(viewModel) { viewModel::retrySubscriptionLoad },
                modifier = Modifier.overviewItemModifier().then(CalloutInsets),
            )
        }
    }

    // Store-managed subscriptions show their status and a manage link in the
    // store callout; the others get the plain notice callout.
    val store = sub.store
    // remember is keyed on both the billing object and store, so a changed manageUrl rebuilds the
    // lambda instead of opening a stale link.
    if (store != null) {
        item("notice_status") {
            StoreSubscriptionCallout(
                info = storeStatusOf(sub, store),
                capabilities = model.storeManagement,
                onManage =
                    actions.storeBilling?.let { sb ->
                        remember(sb, store) { { sb.openSubscriptionCenter(store.manageUrl) } }
                    },
                modifier = Modifier.overviewItemModifier().then(CalloutInsets),
            )
        }
    } else if (sub.notice != null) {
        // Reached only for subscriptions without store data that do carry a notice; no status
        // callout is emitted when neither holds.
        item("notice_status") {
            SubscriptionNoticeCallout(sub, Modifier.overviewItemModifier().then(CalloutInsets))
        }
    }

    // detailRowsOf is told whether a devices handler exists, so it can decide on the Devices row
    // using the same flag DetailRowItem checks.
    val rows =
        detailRowsOf(sub, model.devices, actions.onOpenDevices != null, model.whitelistQuota)
    // An empty row list drops the whole card, section header included.
    if (rows.isNotEmpty()) {
        item("details") {
            DetailsGroup(rows, actions.onOpenDevices, Modifier.overviewItemModifier())
        }
    }

    // Purchase CTAs follow the details card, so they appear below the subscription rows.
    purchaseCtaItems(model, actions, VpnSpacing.lg)
}

/** Animate-in/out for sections entering or leaving the overview list. */
@Composable
fun LazyItemScope.overviewItemModifier(): Modifier {
    // Fade-in and placement both take 220 and fade-out takes 160, all in the units fadeSpec and
    // tweenOrSnap accept. Each spec receives the same reduced-motion flag. As a LazyItemScope
    // extension, this can be called only inside an item block.
    val reducedMotion = LocalReducedMotion.current
    return Modifier.animateItem(
        fadeInSpec = fadeSpec(220, reducedMotion),
        placementSpec =
            tweenOrSnap(
                220,
                reducedMotion,
                AnimationConstants.Easings.inOut,
            ),
        fadeOutSpec = fadeSpec(160, reducedMotion),
    )
}

/**
 * Gives callouts horizontal lg insets and md top spacing with no bottom padding. It is appended
 * after overviewItemModifier with then.
 */
private val CalloutInsets = Modifier.padding(start = VpnSpacing.lg, top = VpnSpacing.md, end = VpnSpacing.lg)

@Composable
private fun SubscriptionNoticeCallout(sub: BillingSubscription, modifier: Modifier = Modifier) {
    // Grace is the only notice shown as an alert callout; Disputed and Canceled use the info
    // callout.
    when (sub.notice) {
        SubscriptionNotice.Disputed ->
            SettingsInfoCallout(text = stringResource(Res.string.billing_notice_disputed), modifier = modifier)
        SubscriptionNotice.Grace -> {
            // A grace end of 0 or less counts as unknown. For example, 0 picks the plain grace
            // text, while a positive epoch-seconds value is formatted as a local date and placed
            // into the dated text.
            val graceUntil = sub.gracePeriodEndsAtEpochSeconds
            val graceText =
                if (graceUntil > 0L) {
                    stringResource(Res.string.billing_notice_grace, rememberLocalDate(graceUntil))
                } else {
                    stringResource(Res.string.billing_notice_grace_plain)
                }
            SettingsAlertCallout(text = graceText, modifier = modifier)
        }
        SubscriptionNotice.Canceled ->
            SettingsInfoCallout(text = stringResource(Res.string.billing_notice_canceled), modifier = modifier)
        // With no notice, nothing is drawn, even though the caller already checked for null.
        null -> Unit
    }
}

/** Grouped subscription-details card with dividers between rows. */
@Composable
private fun DetailsGroup(
    rows: List<DetailRow>,
    onOpenDevices: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        SettingsSectionHeader(text = stringResource(Res.string.billing_subscription_title))
        SettingsGroup {
            // A divider goes before every row except the first, so three rows get two dividers.
            rows.forEachIndexed { index, row ->
                if (index > 0) SettingsDivider()
                DetailRowItem(row, onOpenDevices)
            }
        }
    }
}

@Composable
private fun DetailRowItem(row: DetailRow, onOpenDevices: (() -> Unit)?) {
    when (row) {
        is DetailRow.Since -> {
            SettingsInfoItem(
                label = stringResource(Res.string.billing_detail_since),
                value = rememberLocalDate(row.epochSeconds),
            )
        }
        is DetailRow.Price -> {
            SettingsInfoItem(
                label = stringResource(Res.string.billing_detail_price),
                value = formatBillingPrice(row.price),
            )
        }
        is DetailRow.AutoRenew -> {
            SettingsInfoItem(
                label = stringResource(Res.string.billing_detail_auto_renew),
                value =
                    stringResource(
                        if (row.on) Res.string.billing_value_on else Res.string.billing_value_off
                    ),
            )
        }
        is DetailRow.Devices -> {
            // With no devices handler, this row draws nothing at all.
            onOpenDevices?.let {
                SettingsClickableRow(
                    params =
                        ClickableRowParams(
                            label = stringResource(Res.string.settings_family_devices),
                            onClick = it,
                            valueLabel =
                                stringResource(
                                    Res.string.devices_used_of_limit,
                                    row.used,
                                    row.limit,
                                ),
                        ),
                )
            }
        }
        // Display-only: this row has no click target.
        is DetailRow.WhitelistTraffic -> WhitelistTrafficItem(row)
    }
}

/** Whitelist-traffic meter row (display-only). */
@Composable
private fun WhitelistTrafficItem(row: DetailRow.WhitelistTraffic) {
    // Uses its own lg padding on all sides, with sm spacing between the title and the quota meter.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        Text(
            text = stringResource(Res.string.whitelist_quota_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        WhitelistQuotaMeter(row.quota)
    }
}

@Composable
private fun PaymentHistoryGroup(
    history: List<BillingHistoryItem>,
    onOpenReceipt: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        SettingsSectionHeader(text = stringResource(Res.string.billing_history_title))
        SettingsGroup {
            // Entries are drawn in list order, with a divider between neighbours, just as in
            // DetailsGroup.
            history.forEachIndexed { index, entry ->
                if (index > 0) SettingsDivider()
                PaymentHistoryRow(entry, onOpenReceipt)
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
    // The row can be opened only when both a receipt URL and a receipt callback exist. Otherwise
    // open is null and the row has no click target.
    val receipt = entry.receiptUrl
    val open = onOpenReceipt?.takeIf { receipt != null }
    // The status matches "paid" ignoring case, so "PAID" or "Paid" also get the localized paid
    // label. Any other status is shown as it stands.
    val paid = entry.status.equals(HISTORY_STATUS_PAID, ignoreCase = true)
    val statusLabel =
        if (paid) {
            stringResource(Res.string.billing_history_paid)
        } else {
            entry.status
        }
    // A date of 0 or less counts as missing. The status label then becomes the row's main label
    // and is left out of the subtitle.
    val dated = entry.dateEpochSeconds > 0L
    // The status joins the subtitle only for dated, unpaid rows with a non-blank status. The
    // receipt hint is added when the row can be opened. For example, a dated "refunded" row with
    // an openable receipt shows both parts joined by the separator. When neither part applies, the
    // empty join becomes a null subtitle.
    val subtitle =
        listOfNotNull(
            statusLabel.takeIf { dated && !paid && it.isNotBlank() },
            if (open != null) stringResource(Res.string.billing_history_receipt) else null,
        ).joinToString(SUBTITLE_SEPARATOR).ifEmpty { null }
    val openLabel = stringResource(Res.string.billing_history_receipt_open)
    val rowModifier =
        if (receipt != null && open != null) {
            Modifier
                .tvFocusableRow()
                .clickable(
                    onClickLabel = openLabel,
                    role = Role.Button,
                    onClick = remember(open, receipt) { { open(receipt) } },
                )
        } else {
            Modifier
        }
    Row(
        modifier = modifier.fillMaxWidth().then(rowModifier).padding(
            horizontal = VpnSpacing.lg,
            vertical = VpnSpacing.lg,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsRowLabel(
            label =
                if (dated) {
                    rememberLocalDate(entry.dateEpochSeconds)
                } else {
                    statusLabel
                },
            subtitle = subtitle,
            labelColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        // The price column appears only for a specified price, with a small spacer before it.
        if (entry.price.isSpecified) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Text(
                text = formatBillingPrice(entry.price),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // The trailing arrow marks openable rows only and has no content description; the click
        // label on the row carries the meaning.
        if (open != null) {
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

/**
 * Shows info text with an optional small subdued button under it. A null onAction leaves only the
 * text, and loading switches the button into its loading state.
 */
@Composable
fun CalloutWithAction(
    text: String,
    actionLabel: String,
    loading: Boolean,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        SettingsInfoCallout(text = text)
        if (onAction != null) {
            VpnButton(
                text = actionLabel,
                onClick = onAction,
                modifier = Modifier.padding(top = VpnSpacing.sm),
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
                isLoading = loading,
            )
        }
    }
}

/**
 * Compared case-insensitively against the entry status in PaymentHistoryRow.
 */
private const val HISTORY_STATUS_PAID = "paid"
/**
 * Joins the status and receipt parts of a history row's subtitle.
 */
private const val SUBTITLE_SEPARATOR = " · "
