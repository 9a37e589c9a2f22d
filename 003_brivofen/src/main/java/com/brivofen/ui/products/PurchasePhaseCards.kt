/*
 * Renders the in-flow cards shown while a purchase is in progress, awaiting confirmation, or has
 * failed. Each card is a full-width VpnCard, and an optional action appears only when the caller
 * passes the matching callback. The caller picks the card for the current phase and owns all
 * state, while these composables only lay out text and buttons and forward clicks to the lambdas
 * they receive. PurchaseProcessingCard hands its Dismiss and Check status pair to
 * ProcessingActions, which chooses a stacked TV layout or a side-by-side row from LocalIsTv.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_cancel_payment
import com.brivofen.ui.resources.billing_check_status_cta
import com.brivofen.ui.resources.billing_payment_not_completed
import com.brivofen.ui.resources.billing_processing_message
import com.brivofen.ui.resources.billing_processing_title
import com.brivofen.ui.resources.billing_return_to_payment
import com.brivofen.ui.resources.common_retry
import com.brivofen.ui.resources.error_action_dismiss

import org.jetbrains.compose.resources.stringResource

/**
 * Stroke width for the phase spinner, which PurchaseProgressCard draws at VpnIconSize.md.
 */
private val PHASE_SPINNER_STROKE = 2.dp

/**
 * Full-width in-flow cards for the purchase phases.
 */

@Composable
fun PurchaseProgressCard(
    message: String,
    modifier: Modifier = Modifier,
    checkLabel: String? = null,
    onCheck: (() -> Unit)? = null,
    onReopenPayment: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
) {
    // Phase row (spinner + message) followed by the optional action stack: "Return to payment" (re-open the
    // checkout), the check action (manual re-verify) and "Cancel payment".
    VpnCard(modifier = modifier) {
        // The message gets weight 1f, so it fills the width left after the spinner and spacer and
        // wraps instead of pushing the spinner out of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(VpnIconSize.md),
                strokeWidth = PHASE_SPINNER_STROKE,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
        // Reopen uses the default button style, which makes it the primary action, while check and
        // cancel below are Subdued.
        onReopenPayment?.let {
            Spacer(Modifier.height(VpnSpacing.md))
            VpnButton(
                text = stringResource(Res.string.billing_return_to_payment),
                onClick = it,
                fullWidth = true,
            )
        }
        // The label and the callback must both be non-null; passing only one of them shows no
        // check button.
        if (checkLabel != null && onCheck != null) {
            // The gap shrinks to sm when the reopen button sits directly above, and stays md when
            // this button follows the phase row.
            Spacer(Modifier.height(if (onReopenPayment != null) VpnSpacing.sm else VpnSpacing.md))
            VpnButton(
                text = checkLabel,
                onClick = onCheck,
                style = VpnButtonStyle.Subdued,
                fullWidth = true,
            )
        }
        // Cancel always comes last, so the stack order is reopen, check, cancel, whichever of them
        // are present.
        onCancel?.let {
            // Smaller gap when a reopen callback or check label is set above Cancel.
            Spacer(Modifier.height(if (onReopenPayment != null || checkLabel != null) VpnSpacing.sm else VpnSpacing.md))
            VpnButton(
                text = stringResource(Res.string.billing_cancel_payment),
                onClick = it,
                style = VpnButtonStyle.Subdued,
                fullWidth = true,
            )
        }
    }
}

/**
 * Card for a payment awaiting confirmation: a fixed title, a message, an optional reopen button,
 * and the Dismiss/Check status pair, which always shows because both of its callbacks are
 * required.
 */
@Composable
fun PurchaseProcessingCard(
    onCheckStatus: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onReopenPayment: (() -> Unit)? = null,
    message: String? = null,
) {
    VpnCard(modifier = modifier) {
        Text(
            text = stringResource(Res.string.billing_processing_title),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // A null message falls back to the billing_processing_message resource, so callers pass
        // text only when they have a more specific status.
        Text(
            text = message ?: stringResource(Res.string.billing_processing_message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = VpnSpacing.xs),
        )
        // If the checkout can be re-opened (`onReopenPayment != null`), offer a "Return to payment" action
        // before Dismiss + Check status.
        onReopenPayment?.let {
            // Top padding md separates this button from the message, and ProcessingActions then
            // gets sm so that all three actions read as one block.
            VpnButton(
                text = stringResource(Res.string.billing_return_to_payment),
                onClick = it,
                fullWidth = true,
                modifier = Modifier.padding(top = VpnSpacing.md),
            )
        }
        // When a "Return to payment" action sits above, tighten the gap so the Dismiss/Check actions read as
        // one group.
        ProcessingActions(onDismiss, onCheckStatus, if (onReopenPayment != null) VpnSpacing.sm else VpnSpacing.md)
    }
}

/**
 * The top argument sets the gap above the first action in both layouts, so the caller controls
 * spacing without knowing which layout is chosen.
 */
@Composable
private fun ProcessingActions(onDismiss: () -> Unit, onCheckStatus: () -> Unit, top: Dp) {
    // Focus rings take the current LocalVpnButtonShape so the ring follows the button outline, and
    // the second TV button keeps a fixed sm gap.
    if (LocalIsTv.current) {
        // TV: stacked full-width actions with focus rings.
        VpnButton(
            text = stringResource(Res.string.error_action_dismiss),
            onClick = onDismiss,
            style = VpnButtonStyle.Subdued,
            fullWidth = true,
            modifier = Modifier
                .padding(top = top)
                .tvFocusRing(LocalVpnButtonShape.current),
        )
        VpnButton(
            text = stringResource(Res.string.billing_check_status_cta),
            onClick = onCheckStatus,
            style = VpnButtonStyle.Subdued,
            fullWidth = true,
            modifier = Modifier
                .padding(top = VpnSpacing.sm)
                .tvFocusRing(LocalVpnButtonShape.current),
        )
    } else {
        // Off TV, each button gets weight 1f, so the two split the row width equally with sm
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = top),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        ) {
            VpnButton(
                text = stringResource(Res.string.error_action_dismiss),
                onClick = onDismiss,
                style = VpnButtonStyle.Subdued,
                modifier = Modifier.weight(1f),
            )
            VpnButton(
                text = stringResource(Res.string.billing_check_status_cta),
                onClick = onCheckStatus,
                style = VpnButtonStyle.Subdued,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Shows a typed error through AppErrorCard when one exists, and otherwise a generic not-completed
 * message; both branches call the same onRetry.
 */
@Composable
fun PurchaseFailedCard(error: AppError?, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    if (error != null) {
        // The modifier passes to AppErrorCard unchanged, so callers position either branch the
        // same way.
        AppErrorCard(error = error, onRetry = onRetry, modifier = modifier)
    } else {
        VpnCard(modifier = modifier) {
            Text(
                text = stringResource(Res.string.billing_payment_not_completed),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Retry is the only action in this branch, so it takes the default style, with a
            // tvFocusRing applied whatever the platform.
            VpnButton(
                text = stringResource(Res.string.common_retry),
                onClick = onRetry,
                fullWidth = true,
                modifier = Modifier.padding(top = VpnSpacing.md).tvFocusRing(LocalVpnButtonShape.current),
            )
        }
    }
}
