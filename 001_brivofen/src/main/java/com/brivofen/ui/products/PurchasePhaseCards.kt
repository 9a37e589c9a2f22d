/*
 * Three composables draw the stages of a purchase: a pending-payment card with a spinner, a card
 * for a checkout that was never confirmed, and a failure card. They share no state. The caller
 * picks which card to show and passes in callbacks. Optional callbacks decide which buttons
 * appear. When buttons stack, the gap above a button shrinks from VpnSpacing.md to VpnSpacing.sm
 * if another button sits above it, so the gap after the text is always the larger one.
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
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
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
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.error_action_retry
import org.jetbrains.compose.resources.stringResource

/** Thin spinner stroke for the inline purchase-progress card. */
private val PHASE_SPINNER_STROKE: Dp = 2.dp

/**
 * Visible progress for the awaiting-payment phase: a small spinner plus [message]. [onReopenPayment] re-opens the
 * checkout while [onCancel] abandons the pending purchase.
 *
 * Passing [checkLabel] + [onCheck] also shows a manual "check status" button; the cancel button sits after it.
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
    // The card stacks a spinner-and-message row on top, then up to three full-width buttons in a
    // fixed order: return to payment, check status, cancel.
    VpnCard(modifier = modifier, fillMaxWidth = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(
                modifier = Modifier.size(VpnIconSize.md),
                strokeWidth = PHASE_SPINNER_STROKE,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            // weight(1f) gives the message whatever width is left after the spinner and spacer, so
            // long text wraps inside the row instead of pushing the spinner out.
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            )
        }
        if (onReopenPayment != null) {
            Spacer(Modifier.height(VpnSpacing.md))
            VpnButton(
                text = stringResource(Res.string.billing_return_to_payment),
                onClick = onReopenPayment,
                fillMaxWidth = true,
            )
        }
        // The check button needs both checkLabel and onCheck. If either one is null, the button is
        // not shown, even when the other is set.
        if (checkLabel != null && onCheck != null) {
            // The gap is VpnSpacing.sm when the return-to-payment button sits directly above.
            // Otherwise this button comes right after the message row and gets VpnSpacing.md.
            Spacer(Modifier.height(if (onReopenPayment != null) VpnSpacing.sm else VpnSpacing.md))
            VpnButton(
                text = checkLabel,
                onClick = onCheck,
                style = VpnButtonStyle.Subdued,
                fillMaxWidth = true,
            )
        }
        if (onCancel != null) {
            // The smaller gap is used when onReopenPayment is set or checkLabel is non-null. The
            // test looks at checkLabel without onCheck, so passing only onCancel and onCheck still
            // gives VpnSpacing.md.
            Spacer(Modifier.height(if (onReopenPayment != null || checkLabel != null) VpnSpacing.sm else VpnSpacing.md))
            VpnButton(
                text = stringResource(Res.string.billing_cancel_payment),
                onClick = onCancel,
                style = VpnButtonStyle.Subdued,
                fillMaxWidth = true,
            )
        }
    }
}

/**
 * Checkout launched but payment was never confirmed in-app. Offers an explicit [onCheckStatus] plus [onDismiss] to
 * return without paying, and optionally [onReopenPayment].
 */
@Composable
fun PurchaseProcessingCard(
    onCheckStatus: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onReopenPayment: (() -> Unit)? = null,
) {
    // The title and explanatory message come first. Then comes an optional return-to-payment
    // button, and last a row with Dismiss and Check status.
    VpnCard(modifier = modifier, fillMaxWidth = true) {
        Text(
            text = stringResource(Res.string.billing_processing_title),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = stringResource(Res.string.billing_processing_message),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = VpnSpacing.xs),
        )
        // When present, the return-to-payment button takes the full width and the md gap after the
        // message. The button row below then uses the smaller gap.
        if (onReopenPayment != null) {
            VpnButton(
                text = stringResource(Res.string.billing_return_to_payment),
                onClick = onReopenPayment,
                modifier = Modifier.padding(top = VpnSpacing.md),
                fillMaxWidth = true,
            )
        }
        // The top padding follows the same rule as the progress card: VpnSpacing.sm below a
        // return-to-payment button, VpnSpacing.md directly below the message.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = if (onReopenPayment != null) VpnSpacing.sm else VpnSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        ) {
            // Both buttons use weight(1f), so they split the row width evenly, with VpnSpacing.sm
            // between them from spacedBy.
            VpnButton(
                text = stringResource(Res.string.error_action_dismiss),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
                style = VpnButtonStyle.Subdued,
            )
            VpnButton(
                text = stringResource(Res.string.billing_check_status_cta),
                onClick = onCheckStatus,
                modifier = Modifier.weight(1f),
                style = VpnButtonStyle.Subdued,
            )
        }
    }
}

/**
 * Card for a failed/cancelled payment, rendering the mapped [error] via [AppErrorCard] with a Retry action, or a
 * generic "payment not completed" message when there is no error to show.
 */
@Composable
fun PurchaseFailedCard(
    error: AppError?,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A non-null error is handed entirely to AppErrorCard, along with modifier and onRetry. The
    // generic card below is drawn only when error is null.
    if (error != null) {
        AppErrorCard(error = error, modifier = modifier, onRetry = onRetry)
    } else {
        VpnCard(modifier = modifier, fillMaxWidth = true) {
            Text(
                text = stringResource(Res.string.billing_payment_not_completed),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The generic path still offers Retry, wired to the same onRetry, so the caller sees
            // one retry callback whether or not an error was mapped.
            VpnButton(
                text = stringResource(Res.string.error_action_retry),
                onClick = onRetry,
                modifier = Modifier.padding(top = VpnSpacing.md),
                fillMaxWidth = true,
            )
        }
    }
}
