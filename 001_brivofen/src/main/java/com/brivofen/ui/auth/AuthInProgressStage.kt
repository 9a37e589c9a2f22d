/*
 * Renders the waiting screen that WebAuthPromptScreen shows in place of the entry card while a web
 * sign-in is in flight, stacking every part in one centred column.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.auth_web_waiting
import com.brivofen.ui.resources.common_cancel
import org.jetbrains.compose.resources.stringResource

/**
 * Shown while a web sign-in waits for the browser: a spinner and a note, the device sign-in
 * fallback when [onOpenDeviceAuth] is given, and a cancel action.
 */
@Composable
internal fun AuthInProgressStage(
    onOpenDeviceAuth: (() -> Unit)?,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxSize gives Arrangement.Center room to centre the whole stack vertically; the caller's
    // modifier comes first in the chain, ahead of the horizontal inset.
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = VpnSpacing.md),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = AuthAccentInk)
        Spacer(Modifier.height(VpnSpacing.md))
        Text(
            text = stringResource(Res.string.auth_web_waiting),
            color = AuthMessage,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // A null callback drops both the fallback entry and its larger lg spacer, so only the sm
        // gap separates the note from cancel.
        if (onOpenDeviceAuth != null) {
            Spacer(Modifier.height(VpnSpacing.lg))
            // enabled is fixed to true because this screen takes no busy flag, so the fallback
            // stays tappable for the whole wait.
            DeviceSignInEntry(enabled = true, onSignIn = onOpenDeviceAuth)
        }
        Spacer(Modifier.height(VpnSpacing.sm))
        // Cancel is always shown, whether or not the device fallback is present.
        TextButton(onClick = onCancel) {
            Text(stringResource(Res.string.common_cancel), color = AuthMessage)
        }
    }
}
