/*
 * Shows refusal and upgrade dialogs in Compose, choosing between a promotion card and a Material
 * alert dialog based on LocalUsesSideNavigation. UpgradeOfferDialog turns an optional plans
 * callback into a RefusalDialogAction labelled from a string resource and hands everything to
 * RefusalDialog. Both layouts show the icon, title, optional message and optional trial-offer
 * block, plus a Dismiss button and at most one action button. onDismiss handles the dismiss
 * request and the Dismiss button, and on the card layout also the close button.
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
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.servers_view_plans
import org.jetbrains.compose.resources.stringResource

/**
 * Upgrade offer dialog, built on the shared [RefusalDialog].
 *
 * - [onViewPlans] non-null: shows a "View plans" action that calls it. Null: info
 *   only, with just Dismiss.
 * - [trialOffer] optionally appends a block under the message.
 */
@Composable
fun UpgradeOfferDialog(
    title: String,
    message: String,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onViewPlans: (() -> Unit)?,
    trialOffer: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // A null onViewPlans leaves viewPlans null, which makes RefusalDialog show only Dismiss; the
    // label string is looked up only when a callback exists.
    val viewPlans = onViewPlans?.let { RefusalDialogAction(stringResource(Res.string.servers_view_plans), it) }
    // Arguments are passed by position, so their order must match RefusalDialog's parameter list;
    // the non-null message fits its nullable parameter.
    RefusalDialog(title, message, icon, onDismiss, viewPlans, trialOffer, modifier)
}

/**
 * Refusal dialog with a single primary action. Layouts with side navigation show
 * the promotion card via [PromotionDialog]; the others use a standard alert dialog.
 *
 * [action] is the one non-dismiss path, or null for an info-only dialog that
 * acknowledges via a single "Dismiss".
 * [trialOffer] optionally appends a block under the message.
 */
@Composable
fun RefusalDialog(
    title: String,
    message: String?,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    action: RefusalDialogAction?,
    trialOffer: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The composition local picks the layout, so a change in the provided value makes this dialog
    // recompose into the other branch.
    if (LocalUsesSideNavigation.current) {
        // Side-navigation layouts show the promotion card instead of the modal dialog.
        PromotionDialog(
            onDismissRequest = onDismiss,
            modifier = modifier,
        ) {
            // The top padding sits before verticalScroll, so that gap stays fixed outside the
            // scrolling content, while the horizontal padding applied after it is inside the
            // scroll area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.xxxl + VpnSpacing.xxl)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.xxl),
            ) {
                icon()
                Spacer(Modifier.height(VpnSpacing.lg))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(VpnSpacing.sm))
                // Message and trial offer share one spacedBy(lg) column, so the gap between them
                // appears only when both are present.
                Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg)) {
                    message?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    trialOffer?.invoke()
                }
                Spacer(Modifier.height(VpnSpacing.xxl))
                // End alignment keeps the buttons right-aligned, and FlowRow moves the action onto
                // a new row with sm spacing when both buttons do not fit on one.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                ) {
                    // Dismiss is always present in this layout; the action button, when there is
                    // one, is placed after it.
                    TextButton(onClick = onDismiss) {
                        Text(text = stringResource(Res.string.error_action_dismiss))
                    }
                    if (action != null) {
                        VpnButton(
                            label = action.label,
                            onClick = action.onClick,
                            size = VpnButtonSize.Sm,
                        )
                    }
                }
                // Bottom spacer matches the xxl gap above the buttons, so the content scrolls to a
                // padded end instead of being clipped at the card edge.
                Spacer(Modifier.height(VpnSpacing.xxl))
            }
            // Close affordance pinned to the card's top-right.
            PromotionCloseButton(
                onDismiss,
                Modifier.align(Alignment.TopEnd),
                true,
            )
        }
    } else {
        // All other layouts forward every argument unchanged to the alert-dialog variant.
        HandheldRefusalDialog(
            title = title,
            message = message,
            icon = icon,
            onDismiss = onDismiss,
            action = action,
            trialOffer = trialOffer,
            modifier = modifier,
        )
    }
}

/**
 * Alert-dialog layout whose button slots depend on whether an action exists; both buttons carry
 * tvFocusRing with a pill shape.
 */
@Composable
private fun HandheldRefusalDialog(
    title: String,
    message: String?,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    action: RefusalDialogAction?,
    trialOffer: @Composable (() -> Unit)?,
    modifier: Modifier,
) {
    // The confirm slot holds the action when there is one; otherwise it becomes the Dismiss button
    // calling onDismiss, so an info-only dialog has exactly one button, and it takes the initial
    // TV focus.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = action?.onClick ?: onDismiss,
                modifier = Modifier
                    .focusRequester(rememberTvInitialFocus())
                    .tvFocusRing(shape = VpnRadius.pillShape),
            ) {
                // The label uses the same fallback as onClick, so the button's text and behaviour
                // always refer to the same choice.
                Text(text = action?.label ?: stringResource(Res.string.error_action_dismiss))
            }
        },
        dismissButton = action?.let {
            {
                // This slot exists only when an action is set, which keeps Dismiss from appearing
                // twice in the info-only case.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.tvFocusRing(shape = VpnRadius.pillShape),
                ) {
                    Text(text = stringResource(Res.string.error_action_dismiss))
                }
            }
        },
        modifier = modifier,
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
                // Same content as the card layout, and the same spacing rule applies to the
                // message and the trial offer.
                message?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                trialOffer?.invoke()
            }
        },
    )
}
