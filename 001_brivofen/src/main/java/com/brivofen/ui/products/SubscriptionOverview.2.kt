/*
 * Adds the subscription part of the products settings list as keyed lazy items and draws each one.
 * subscriptionOverviewItems emits the purchase-phase items when checkout is enabled, then one
 * overview branch chosen by subscriptionOverviewOf, then the payment history. The Details branch
 * goes through detailsItems, which stacks callouts, a details group and the purchase call to
 * action. Each item applies overviewItemModifier inside its own scope, so inserts, removals and
 * moves fade and slide. The private composables below only turn billing data into rows and
 * callouts.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.clickable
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
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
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
import com.brivofen.ui.resources.settings_family_devices
import com.brivofen.ui.resources.settings_signed_out_note
import org.jetbrains.compose.resources.stringResource

/**
 * Padding for callout items: large sides and a medium top, with no bottom inset. Call sites chain
 * it after overviewItemModifier, so the animated item includes this spacing.
 */
private val CalloutInsets = Modifier.padding(start = VpnSpacing.lg, top = VpnSpacing.md, end = VpnSpacing.lg)

/** Paid-status value in [BillingHistoryItem.status]. */
private const val HISTORY_STATUS_PAID = "paid"

/**
 * The subscription-overview portion of the settings Products section — purchase option, state
 * callouts, detail rows, and payment history. Every section is keyed so layout changes animate,
 * and the motion collapses on reduced motion.
 */
internal fun LazyListScope.subscriptionOverviewItems(
  model: ProductsBillingModel,
  actions: ProductsBillingActions,
) {
  // The purchase-phase items go above every notice, detail and history item, and only when
  // checkout is enabled.
  if (model.checkoutEnabled) {
    purchasePhaseItems(model, actions, topPadding = VpnSpacing.lg)
  }

  // Only one branch runs, so SignedOut and Unavailable can both use the key "notice" without
  // clashing in the lazy list. Going from one to the other keeps the same item slot.
  when (val overview = subscriptionOverviewOf(model)) {
    SubscriptionOverview.SignedOut ->
      item("notice") {
        // A sign-in prompt has nothing in flight, so its button never shows a spinner.
        CalloutWithAction(
          text = stringResource(Res.string.settings_signed_out_note),
          actionLabel = stringResource(Res.string.auth_sign_in),
          loading = false,
          onAction = actions.onSignIn,
          modifier = overviewItemModifier().then(CalloutInsets),
        )
      }

    SubscriptionOverview.Unavailable ->
      item("notice") {
        // The retry reference is never null, so the button always shows. It spins while
        // subscriptionLoading is true.
        CalloutWithAction(
          text = stringResource(Res.string.billing_details_unavailable),
          actionLabel = stringResource(Res.string.error_action_retry),
          loading = model.state.subscriptionLoading,
          onAction = actions.viewModel::refreshSubscription,
          modifier = overviewItemModifier().then(CalloutInsets),
        )
      }

    is SubscriptionOverview.Details -> detailsItems(overview.subscription, model, actions)

    // Nothing is emitted while the state is Hidden or Loading. The history below can still appear.
    SubscriptionOverview.Hidden, SubscriptionOverview.Loading -> Unit
  }

  // History comes from the state's subscription, not from the overview branch. A null subscription
  // or null history yields an empty list, so no history item is added.
  val history = model.state.subscription?.history.orEmpty()
  if (model.canReadBilling && history.isNotEmpty()) {
    item("history") {
      // Receipts can be opened only when checkout is enabled. Passing null makes every history row
      // non-clickable.
      PaymentHistoryGroup(
        history = history,
        onOpenReceipt = if (model.checkoutEnabled) actions.viewModel::openReceipt else null,
        modifier = overviewItemModifier(),
      )
    }
  }
}

/**
 * Emits up to three keyed items in a fixed order (refresh failure, status notice, details), then
 * the call to action. None of their keys collide with "notice" or "history".
 */
private fun LazyListScope.detailsItems(
  sub: BillingSubscription,
  model: ProductsBillingModel,
  actions: ProductsBillingActions,
) {
  // The failure callout sits above the details, which still render from the last subscription
  // data.
  if (model.detailsRefreshFailed) {
    item("notice_refresh") {
      CalloutWithAction(
        text = stringResource(Res.string.billing_details_unavailable),
        actionLabel = stringResource(Res.string.error_action_retry),
        loading = model.state.subscriptionLoading,
        onAction = actions.viewModel::refreshSubscription,
        modifier = overviewItemModifier().then(CalloutInsets),
      )
    }
  }
  if (sub.notice != null) {
    item("notice_status") {
      SubscriptionNoticeCallout(sub, overviewItemModifier().then(CalloutInsets))
    }
  }
  // detailRowsOf is told whether a devices action exists. An empty row list adds no group, so no
  // orphan header appears.
  val rows = detailRowsOf(sub, model.devices, hasDevicesAction = actions.onOpenDevices != null)
  if (rows.isNotEmpty()) {
    item("details") { DetailsGroup(rows, actions.onOpenDevices, overviewItemModifier()) }
  }
  // Unlike the purchase phase at the top, this call to action comes only after the details.
  purchaseCtaItems(model, actions, topPadding = VpnSpacing.lg)
}

/**
 * Reorder motion for a subscription-overview list item — fades on enter/exit and tweens its
 * placement. The specs swap to snaps on reduced motion.
 */
@Composable
internal fun LazyItemScope.overviewItemModifier(): Modifier {
  // With reduced motion on, fadeSpec and tweenOrSnap are given the flag in place of their animated
  // specs.
  val reduced = LocalReducedMotion.current
  // Fade-in and placement both use 220, and fade-out is shorter at 160. Removed items clear away
  // faster than new ones appear.
  return Modifier.animateItem(
    fadeInSpec = fadeSpec(220, reduced),
    placementSpec = tweenOrSnap(
      220,
      reduced,
      AnimationConstants.Easings.inOut,
    ),
    fadeOutSpec = fadeSpec(160, reduced),
  )
}

/**
 * Chooses the callout for a subscription notice. The caller runs this only when notice is
 * non-null; a null notice draws nothing.
 */
@Composable
private fun SubscriptionNoticeCallout(sub: BillingSubscription, modifier: Modifier = Modifier) {
  when (sub.notice) {
    null -> Unit
    SubscriptionNotice.Canceled ->
      SettingsInfoCallout(stringResource(Res.string.billing_notice_canceled), modifier)

    SubscriptionNotice.Disputed ->
      SettingsInfoCallout(stringResource(Res.string.billing_notice_disputed), modifier)

    SubscriptionNotice.Grace -> {
      // Without a known end of the grace period the plain variant is shown. Rendered as an alert
      // callout, unlike the other notices.
      val ends = sub.gracePeriodEndsAtEpochSeconds
      // A non-positive end time is treated as unknown. For example, 0 gives the plain grace text
      // and no date argument.
      val message =
        if (ends > 0L) {
          stringResource(Res.string.billing_notice_grace, rememberLocalDate(ends))
        } else {
          stringResource(Res.string.billing_notice_grace_plain)
        }
      SettingsAlertCallout(message, modifier)
    }
  }
}

/** The read-only details group: started, price, auto-renew, devices — one shared group card. */
@Composable
private fun DetailsGroup(
  rows: List<DetailRow>,
  onOpenDevices: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // The section header sits outside the group card, so it is drawn above the card and not inside
  // it.
  Column(modifier.fillMaxWidth()) {
    SettingsSectionHeader(stringResource(Res.string.billing_subscription_title))
    SettingsGroup {
      // A divider goes between rows, not above the first. Three rows give two dividers.
      rows.forEachIndexed { index, row ->
        if (index > 0) SettingsDivider()
        DetailRowItem(row, onOpenDevices)
      }
    }
  }
}

/**
 * Maps one detail row to its setting item. Since and Price format their values, and AutoRenew
 * picks the on or off text.
 */
@Composable
private fun DetailRowItem(row: DetailRow, onOpenDevices: (() -> Unit)?) {
  when (row) {
    is DetailRow.Since ->
      SettingsInfoItem(
        label = stringResource(Res.string.billing_detail_since),
        value = rememberLocalDate(row.epochSeconds),
      )

    is DetailRow.Price ->
      SettingsInfoItem(
        label = stringResource(Res.string.billing_detail_price),
        value = formatMinorAmount(row.price.currency, row.price.amountMinor),
      )

    is DetailRow.AutoRenew ->
      SettingsInfoItem(
        label = stringResource(Res.string.billing_detail_auto_renew),
        value =
          stringResource(
            if (row.on) Res.string.billing_value_on else Res.string.billing_value_off,
          ),
      )

    is DetailRow.Devices -> {
      // Without a devices action this row draws nothing. detailRowsOf already receives
      // hasDevicesAction to decide whether to include it.
      if (onOpenDevices != null) {
        SettingsClickableRow(
          ClickableRowParams(
            label = stringResource(Res.string.settings_family_devices),
            onClick = onOpenDevices,
            value = stringResource(Res.string.devices_used_of_limit, row.used, row.limit),
          ),
        )
      }
    }
  }
}

/** The payment-history group — each row links its receipt when present. */
@Composable
private fun PaymentHistoryGroup(
  history: List<BillingHistoryItem>,
  onOpenReceipt: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
) {
  Column(modifier.fillMaxWidth()) {
    SettingsSectionHeader(stringResource(Res.string.billing_history_title))
    SettingsGroup {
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
  // Copied into a local val so the null checks below smart-cast it.
  val receiptUrl = entry.receiptUrl
  // The callback stays null if the caller gave none or the entry has no receipt URL. Either case
  // makes the row plain.
  val openReceipt = onOpenReceipt?.takeIf { receiptUrl != null }
  val clickable = openReceipt != null
  // Matching ignores case, so "PAID" also shows the localized paid text. Any other status is shown
  // raw.
  val paid = entry.status.equals(HISTORY_STATUS_PAID, ignoreCase = true)
  val statusText = if (paid) stringResource(Res.string.billing_history_paid) else entry.status
  // A zero or negative timestamp counts as no date.
  val hasDate = entry.dateEpochSeconds > 0L
  // A dated row that isn't paid shows its status in the subtitle; the receipt hint follows when a
  // receipt can be opened.
  val detail = buildList {
    // For example, a dated "refunded" row with a receipt gives "refunded · <receipt hint>". A paid
    // row without a receipt gives an empty string, which becomes null, so no subtitle shows.
    if (hasDate && !paid && statusText.isNotBlank()) add(statusText)
    if (clickable) add(stringResource(Res.string.billing_history_receipt))
  }.joinToString(SUBTITLE_SEPARATOR).takeUnless { it.isEmpty() }
  // Amounts that are not specified are dropped, and the row then shows no price text.
  val amount = entry.price.takeIf { it.isSpecified }

  val openLabel = stringResource(Res.string.billing_history_receipt_open)
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .then(
          if (receiptUrl != null && openReceipt != null) {
            // Checking both values again lets receiptUrl be non-null inside the click lambda. The
            // button role and open label describe the action to accessibility services.
            Modifier.tvFocusableRow().clickable(
              onClickLabel = openLabel,
              role = Role.Button,
              onClick = { openReceipt(receiptUrl) },
            )
          } else {
            Modifier
          },
        ).padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.lg),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the label the leftover width, so the amount and chevron keep their natural
    // size.
    SettingsRowLabel(
      // A dated row is labelled with the charge date; a dateless one with its status.
      primary = if (hasDate) rememberLocalDate(entry.dateEpochSeconds) else statusText,
      secondary = detail,
      primaryColor = MaterialTheme.colorScheme.onSurface,
      secondaryColor = MaterialTheme.colorScheme.onSurfaceVariant,
      modifier = Modifier.weight(1f),
    )
    if (amount != null) {
      Spacer(Modifier.width(VpnSpacing.sm))
      Text(
        text = formatMinorAmount(amount.currency, amount.amountMinor),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurface,
      )
    }
    // The chevron appears only on rows that open a receipt. It has no content description because
    // the click label already names the action.
    if (clickable) {
      Spacer(Modifier.width(VpnSpacing.sm))
      Icon(
        HugeIcons.ArrowRight01,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

/** An inline callout with an optional recovery action. */
@Composable
internal fun CalloutWithAction(
  text: String,
  actionLabel: String,
  loading: Boolean,
  onAction: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // The callout text always shows. The button is added beneath it only when an action is given.
  Column(modifier) {
    SettingsInfoCallout(text)
    // A null action hides the button entirely. The loading state shows only through the button, so
    // the callout has no spinner of its own.
    if (onAction != null) {
      VpnButton(
        text = actionLabel,
        onClick = onAction,
        modifier = Modifier.padding(top = VpnSpacing.sm),
        style = VpnButtonStyle.Subdued,
        size = VpnButtonSize.Sm,
        loading = loading,
      )
    }
  }
}

/** Separator between the parts of a history row's subtitle. */
private const val SUBTITLE_SEPARATOR = " · "
