/*
 * Shows a dismissible alert dialog that explains how server ping values are measured, with the
 * body text chosen by the given PingDisplayMode. The dialog stacks three pieces of text: the
 * paragraph for that mode, an extra paragraph shown only for REAL, and a smaller, muted note. All
 * of this text comes from shared string resources. Both the OK button and dismissing the dialog
 * from outside call the same onDismiss, so the caller owns whether the dialog is visible.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brivofen.data.realdelay.PingDisplayMode
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.dialog_ok
import com.brivofen.ui.resources.servers_ping_info_fallback
import com.brivofen.ui.resources.servers_ping_info_fastest
import com.brivofen.ui.resources.servers_ping_info_marks
import com.brivofen.ui.resources.servers_ping_info_real
import com.brivofen.ui.resources.servers_ping_info_tcp
import com.brivofen.ui.resources.servers_ping_info_title

import org.jetbrains.compose.resources.stringResource

@Composable
fun PingInfoDialog(
    mode: PingDisplayMode,
    onDismiss: () -> Unit,
) {
    // This when is used as an expression, so it must cover every PingDisplayMode constant; a new
    // constant will not compile until it is given a text resource here.
    val body = when (mode) {
        PingDisplayMode.REAL -> Res.string.servers_ping_info_real
        PingDisplayMode.TCP -> Res.string.servers_ping_info_tcp
        PingDisplayMode.TCP_FALLBACK -> Res.string.servers_ping_info_fallback
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.dialog_ok))
            }
        },
        title = {
            Text(text = stringResource(Res.string.servers_ping_info_title))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                PingInfoParagraph(text = stringResource(body))
                // Only REAL gets the fastest-server paragraph; TCP and TCP_FALLBACK show just
                // their body paragraph.
                if (mode == PingDisplayMode.REAL) {
                    PingInfoParagraph(text = stringResource(Res.string.servers_ping_info_fastest))
                }
                // The marks note uses bodySmall, onSurfaceVariant and extra top padding, which
                // sets it apart from the paragraphs above as secondary text.
                Text(
                    text = stringResource(Res.string.servers_ping_info_marks),
                    modifier = Modifier.padding(top = VpnSpacing.xs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
    )
}

/**
 * Gives both paragraphs the same bodyMedium style and onSurface color.
 */
@Composable
private fun PingInfoParagraph(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}
