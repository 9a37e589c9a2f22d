/*
 * Three Compose screens for the free whitelist data allowance: a bottom sheet that offers the
 * claim, a dialog for when this device has already used it, and a dialog for when it is
 * unavailable. Each screen formats the allowance byte count with siSize and siSizeText and passes
 * that text into its string resources. Every choice the user makes is sent to caller callbacks,
 * and the only local state is the sheet's scroll state. The first two screens also take an
 * optional trial-offer composable slot.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.brivofen.core.error.AppError
import com.brivofen.ui.components.BottomSheetContainer
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.main.FreeClaimPrompt
import com.brivofen.ui.products.RefusalDialog
import com.brivofen.ui.products.RefusalDialogAction
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.common_not_now
import com.brivofen.ui.resources.whitelist_free_accept
import com.brivofen.ui.resources.whitelist_free_device_used_message
import com.brivofen.ui.resources.whitelist_free_device_used_message_plain
import com.brivofen.ui.resources.whitelist_free_device_used_title
import com.brivofen.ui.resources.whitelist_free_disclosure
import com.brivofen.ui.resources.whitelist_free_premium_action
import com.brivofen.ui.resources.whitelist_free_title
import com.brivofen.ui.resources.whitelist_free_unavailable_message
import com.brivofen.ui.resources.whitelist_free_unavailable_title

import org.jetbrains.compose.resources.stringResource

/**
 * The allowance text is built once and used in the title, the disclosure and the accept label, so
 * all three show the same figure. The caller must set prompt.claiming and close the sheet.
 */
@Composable
fun WhitelistFreeClaimSheet(
    prompt: FreeClaimPrompt,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
    trialOffer: (@Composable () -> Unit)? = null
) {
    // This is not wrapped in remember, so it is recomputed from prompt.allowanceBytes on every
    // recomposition.
    val allowance = siSizeText(siSize(prompt.allowanceBytes))
    // The container and the not-now button both get onDismiss, so the caller handles both ways of
    // dismissing the same way.
    BottomSheetContainer(onDismiss = onDismiss) {
        // Vertical scrolling keeps the accept button reachable when the text is longer than a
        // small screen.
        Column(
            Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnScreenPadding.horizontal())
                .padding(bottom = VpnSpacing.xxl)
        ) {
            // Heading semantics let screen readers jump straight to the title.
            Text(
                stringResource(Res.string.whitelist_free_title, allowance),
                Modifier.padding(top = VpnSpacing.xs).semantics { heading() },
                color = vpnColors().textPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(VpnSpacing.md))
            Text(
                stringResource(Res.string.whitelist_free_disclosure, allowance),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(VpnSpacing.xxl))
            // The loading state comes only from prompt.claiming, which the caller sets after
            // onAccept.
            VpnButton(
                stringResource(Res.string.whitelist_free_accept, allowance),
                onClick = onAccept,
                fullWidth = true,
                loading = prompt.claiming
            )
            Spacer(Modifier.height(VpnSpacing.sm))
            // Full width matches the width of the primary button above it.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(Res.string.common_not_now)) }
            // The spacer is added only when a trial offer is given, so the sheet leaves no gap at
            // the bottom when there is none.
            trialOffer?.let {
                Spacer(Modifier.height(VpnSpacing.md))
                it()
            }
        }
    }
}

/**
 * allowanceBytes comes in separately from the error, and only the error carries the optional reset
 * time.
 */
@Composable
fun WhitelistFreeDeviceUsedDialog(
    error: AppError.Vpn.WhitelistFreeDeviceUsed,
    allowanceBytes: Long,
    onDismiss: () -> Unit,
    onGetPremium: (() -> Unit)?,
    trialOffer: (@Composable () -> Unit)? = null
) {
    val allowance = siSizeText(siSize(allowanceBytes))
    // Without a known reset time the plain message is shown
    val message = error.resetsAtEpochSeconds?.let {
        // A non-null reset time picks the two-argument message, with the allowance and the date
        // from rememberResetDate. A null reset time picks the plain message, which takes only the
        // allowance.
        stringResource(Res.string.whitelist_free_device_used_message, allowance, rememberResetDate(it))
    } ?: stringResource(Res.string.whitelist_free_device_used_message_plain, allowance)
    RefusalDialog(
        title = stringResource(Res.string.whitelist_free_device_used_title),
        message = message,
        icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
        onDismiss = onDismiss,
        action = onGetPremium?.let {
            RefusalDialogAction(
                label = stringResource(Res.string.whitelist_free_premium_action),
                onClick = it
            )
        },
        trialOffer = trialOffer
    )
}

@Composable
fun WhitelistFreeUnavailableDialog(onDismiss: () -> Unit) {
    // With no primary action, dismissing is the only way out.
    RefusalDialog(
        title = stringResource(Res.string.whitelist_free_unavailable_title),
        message = stringResource(Res.string.whitelist_free_unavailable_message),
        icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
        onDismiss = onDismiss,
        action = null
    )
}
