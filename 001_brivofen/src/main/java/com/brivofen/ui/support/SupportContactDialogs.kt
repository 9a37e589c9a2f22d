/*
 * Compose dialogs for the support screen: emailing support with or without logs, reaching support
 * through Telegram, a contact-info notice, a log-info notice and a confirmation before the log is
 * cleared. Each dialog holds no state of its own; it shows strings from Res and reports taps
 * through its callbacks, so the caller decides when to show or hide it. Three private helpers give
 * the dialogs a shared title style, body text style and full-width button column. The email and
 * Telegram dialogs put their actions inside the text slot, so their confirmButton slot stays empty
 * and only Close sits in the dismiss slot.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.alert_close
import com.brivofen.ui.resources.alert_ok
import com.brivofen.ui.resources.support_contact_info_body
import com.brivofen.ui.resources.support_contact_info_title
import com.brivofen.ui.resources.support_email_dialog_body
import com.brivofen.ui.resources.support_email_dialog_log_off
import com.brivofen.ui.resources.support_email_dialog_preview
import com.brivofen.ui.resources.support_email_dialog_send
import com.brivofen.ui.resources.support_email_dialog_title
import com.brivofen.ui.resources.support_email_dialog_without
import com.brivofen.ui.resources.support_logs_clear
import com.brivofen.ui.resources.support_logs_info_body
import com.brivofen.ui.resources.support_logs_info_title
import com.brivofen.ui.resources.support_telegram_dialog_body
import com.brivofen.ui.resources.support_telegram_dialog_title
import com.brivofen.ui.resources.support_telegram_open_chat
import com.brivofen.ui.resources.support_telegram_send_file

import org.jetbrains.compose.resources.stringResource

/**
 * Gives three ways to reach support by email: onSend(true) sends with logs, onPreview shows them
 * first, and onSend(false) sends without them; busy is passed as loading only to the
 * send-with-logs button.
 */
@Composable
fun SupportEmailDialog(
    loggingEnabled: Boolean,
    busy: Boolean,
    onPreview: () -> Unit,
    onSend: (includeLogs: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press, a tap outside and the Close button all end in onDismiss, so the caller must
    // treat them the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.alert_close))
            }
        },
        title = {
            InfoTitle(stringResource(Res.string.support_email_dialog_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                DialogText(stringResource(Res.string.support_email_dialog_body))
                // When logging is off, only an extra note is added; the send-with-logs and preview
                // buttons are still offered.
                if (!loggingEnabled) {
                    DialogText(stringResource(Res.string.support_email_dialog_log_off))
                }
                // Buttons go from the primary style (send with logs) to Secondary (preview) to
                // Subdued (send without logs), so sending with logs reads as the default choice.
                DialogButtons {
                    VpnButton(
                        text = stringResource(Res.string.support_email_dialog_send),
                        onClick = { onSend(true) },
                        fullWidth = true,
                        loading = busy,
                    )
                    VpnButton(
                        text = stringResource(Res.string.support_email_dialog_preview),
                        onClick = onPreview,
                        style = VpnButtonStyle.Secondary,
                        fullWidth = true,
                    )
                    VpnButton(
                        text = stringResource(Res.string.support_email_dialog_without),
                        onClick = { onSend(false) },
                        style = VpnButtonStyle.Subdued,
                        fullWidth = true,
                    )
                }
            }
        },
    )
}

/**
 * Open chat is always shown, while Send file appears only when canShareFiles is true, and busy
 * affects only that second button.
 */
@Composable
fun SupportTelegramDialog(
    canShareFiles: Boolean,
    busy: Boolean,
    onOpenChat: () -> Unit,
    onSendFile: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.alert_close))
            }
        },
        title = {
            InfoTitle(stringResource(Res.string.support_telegram_dialog_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                DialogText(stringResource(Res.string.support_telegram_dialog_body))
                DialogButtons {
                    VpnButton(
                        text = stringResource(Res.string.support_telegram_open_chat),
                        onClick = onOpenChat,
                        fullWidth = true,
                    )
                    // With canShareFiles false, onSendFile can never fire from this dialog and
                    // busy has no visible effect.
                    if (canShareFiles) {
                        VpnButton(
                            text = stringResource(Res.string.support_telegram_send_file),
                            onClick = onSendFile,
                            fullWidth = true,
                            loading = busy,
                            style = VpnButtonStyle.Secondary,
                        )
                    }
                }
            }
        },
    )
}

/**
 * A one-button notice in which both OK and any other dismissal call onDismiss, so there is no
 * separate confirm path.
 */
@Composable
fun SupportTvContactDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.alert_ok))
            }
        },
        title = {
            InfoTitle(stringResource(Res.string.support_contact_info_title))
        },
        text = {
            Text(
                text = stringResource(Res.string.support_contact_info_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}

/**
 * Has the same shape as SupportTvContactDialog, and its body Text also repeats DialogText's
 * styling inline.
 */
@Composable
fun SupportLogInfoDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.alert_ok))
            }
        },
        title = {
            InfoTitle(stringResource(Res.string.support_logs_info_title))
        },
        text = {
            Text(
                text = stringResource(Res.string.support_logs_info_body),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    )
}

/**
 * Asks before the diagnostic log is cleared; only the confirm button clears it.
 */
@Composable
fun SupportClearLogDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // There is no text slot, so only the title is shown; the title and the confirm label both use
    // the support_logs_clear string.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(Res.string.support_logs_clear))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.alert_close))
            }
        },
        title = {
            InfoTitle(stringResource(Res.string.support_logs_clear))
        },
    )
}

/**
 * All five dialogs use this title style, so changing it changes every dialog title in the file.
 */
@Composable
private fun InfoTitle(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Only the email and Telegram dialogs use this helper for body text.
 */
@Composable
private fun DialogText(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Stacks the action buttons at full width with sm spacing, which is tighter than the md spacing
 * the dialogs put between body text and this group.
 */
@Composable
private fun DialogButtons(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
