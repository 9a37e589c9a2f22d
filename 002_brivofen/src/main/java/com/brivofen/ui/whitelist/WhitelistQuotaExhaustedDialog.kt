package com.brivofen.ui.whitelist

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.core.error.AppError
import com.brivofen.ui.products.RefusalDialog
import com.brivofen.ui.products.RefusalDialogAction
import com.brivofen.ui.resources.Res
import org.jetbrains.compose.resources.stringResource

// Explains why a whitelist connect was refused; the optional action leads to the ordinary
// servers list.
@Composable
fun WhitelistQuotaExhaustedDialog(
    error: AppError.Vpn.WhitelistQuotaExceeded,
    onDismiss: () -> Unit,
    onOpenOrdinaryServers: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Either field may be null; the sized sentence needs both, so any gap falls back to the plain
    // text.
    val limit = error.limitBytes
    val resetsAt = error.resetsAtEpochSeconds
    // Both values present → full sentence with SI size and reset date; otherwise the plain
    // message.
    val message =
        if (limit != null && resetsAt != null) {
            // The size picks its own unit, e.g. 1_500_000_000 bytes gives whole 1, tenths 5, unit
            // GB.
            stringResource(
                Res.string.whitelist_quota_exhausted_message,
                siSizeText(siSize(limit)),
                rememberResetDate(resetsAt),
            )
        } else {
            stringResource(Res.string.whitelist_quota_exhausted_message_plain)
        }
    RefusalDialog(
        title = stringResource(Res.string.whitelist_quota_exhausted_title),
        message = message,
        icon = alertIconLambda,
        onDismiss = onDismiss,
        action =
            onOpenOrdinaryServers?.let {
                // A null callback leaves action null, so no action is passed.
                RefusalDialogAction(stringResource(Res.string.whitelist_quota_exhausted_action), it)
            },
        modifier = modifier,
    )
}
