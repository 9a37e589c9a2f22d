/*
 * Shows an upgrade offer or a refusal as a dialog whose layout depends on the navigation style.
 * UpgradeOfferDialog turns an optional view-plans callback into a labelled action and passes
 * everything to RefusalDialog. RefusalDialog reads LocalUsesSideNavigation and builds either a
 * full promotion card itself or a Material AlertDialog through HandheldRefusalDialog. Both layouts
 * share two rules settled once in RefusalDialog: a secondary action is dropped when there is no
 * primary action, and the dismiss text falls back to a localized string. Callbacks are passed
 * through unchanged, and the only state held is scroll state.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.servers_view_plans
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog offering an upgrade, with an optional action to view plans.
 * With side navigation it is shown as a promotion card; otherwise as an alert dialog.
 */
@Composable
fun UpgradeOfferDialog(
    title: String,
    message: String,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onViewPlans: (() -> Unit)?,
    trialOffer: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // When onViewPlans is null the action is null, so the card shows only its dismiss buttons and
    // the handheld dialog turns its confirm button into the dismiss button.
    RefusalDialog(
        title = title,
        message = message,
        icon = icon,
        onDismiss = onDismiss,
        action = onViewPlans?.let { RefusalDialogAction(stringResource(Res.string.servers_view_plans), it) },
        trialOffer = trialOffer,
        modifier = modifier,
    )
}

/**
 * Adaptive dialog for a refusal with an optional action: a promotion card when
 * side navigation is used, otherwise an alert dialog.
 */
@Composable
fun RefusalDialog(
    title: String,
    message: String?,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    action: RefusalDialogAction?,
    trialOffer: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    secondaryAction: RefusalDialogAction? = null,
    dismissLabel: String? = null,
) {
    // A secondary action is only shown alongside a primary action.
    val secondary = secondaryAction.takeIf { action != null }
    // Because of the elvis operator, stringResource is only evaluated when no dismissLabel is
    // given; both layouts then show this same text.
    val dismissText = dismissLabel ?: stringResource(Res.string.error_action_dismiss)
    // True selects the card layout built below; false delegates to the AlertDialog path.
    if (LocalUsesSideNavigation.current) {
        PromotionDialog(
            onDismiss = onDismiss,
            modifier = modifier,
        ) {
            // The top padding is the sum of xxxl and xxl. The horizontal padding is applied after
            // verticalScroll, so it lies inside the scrolling area rather than around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.xxxl + VpnSpacing.xxl)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.xxl),
            ) {
                icon()
                Spacer(modifier = Modifier.height(VpnSpacing.lg))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(VpnSpacing.sm))
                // spacedBy only inserts space between emitted children. With message null,
                // trialOffer's content starts directly below the title spacer, and with both null
                // the column is empty.
                Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg)) {
                    message?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    trialOffer?.invoke()
                }
                Spacer(modifier = Modifier.height(VpnSpacing.xxl))
                // Buttons are packed to the end and wrap onto new rows when they don't fit.
                // Emitting dismiss, then secondary, then primary puts the filled primary button
                // last.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(dismissText)
                    }
                    secondary?.let {
                        TextButton(onClick = it.onClick) {
                            Text(it.label)
                        }
                    }
                    action?.let {
                        VpnButton(
                            text = it.label,
                            onClick = it.onClick,
                            size = VpnButtonSize.Sm,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(VpnSpacing.xxl))
            }
            // Declared after the Column so it is drawn over it at the top end of the card. It
            // calls the same onDismiss as the text dismiss button.
            PromotionCloseButton(
                onDismiss = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    } else {
        // Receives the already filtered secondary and the resolved dismissText, so this path does
        // not reapply those rules.
        HandheldRefusalDialog(title, message, icon, onDismiss, action, secondary, trialOffer, dismissText, modifier)
    }
}

/**
 * The confirm slot is always filled, either with the primary action or with the dismiss text. The
 * dismiss slot exists only when there is a primary action.
 */
@Composable
private fun HandheldRefusalDialog(
    title: String,
    message: String?,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    action: RefusalDialogAction?,
    secondary: RefusalDialogAction?,
    trialOffer: (@Composable () -> Unit)?,
    dismissText: String,
    modifier: Modifier,
) {
    // Built only when action is non-null, so secondary, which is already null without an action,
    // can only appear here. With no action this stays null and dismissal moves into the confirm
    // slot, which avoids showing two dismiss buttons.
    val dismiss: @Composable (() -> Unit)? = action?.let {
        {
            // FlowRow lets the buttons wrap when they don't fit on one line.
            FlowRow(horizontalArrangement = Arrangement.End) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.tvFocusRing(shape = VpnRadius.pillShape),
                ) {
                    Text(dismissText)
                }
                secondary?.let { alternate ->
                    TextButton(
                        onClick = alternate.onClick,
                        modifier = Modifier.tvFocusRing(shape = VpnRadius.pillShape),
                    ) { Text(alternate.label) }
                }
            }
        }
    }
    // Example: action = null gives a single confirm button labelled dismissText that calls
    // onDismiss. With an action, confirm shows action.label and dismiss plus any secondary move to
    // dismissButton. The confirm button requests initial TV focus.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onClick = action?.onClick ?: onDismiss
            TextButton(
                onClick = onClick,
                modifier = Modifier
                    .focusRequester(rememberTvInitialFocus())
                    .tvFocusRing(shape = VpnRadius.pillShape),
            ) {
                Text(action?.label ?: dismissText)
            }
        },
        modifier = modifier,
        dismissButton = dismiss,
        icon = icon,
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
            ) {
                // Same content order as the card layout, message first and then trialOffer, inside
                // a scrollable column so long text stays reachable.
                message?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                trialOffer?.invoke()
            }
        },
    )
}
