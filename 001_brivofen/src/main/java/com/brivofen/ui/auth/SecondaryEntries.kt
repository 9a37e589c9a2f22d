/*
 * Builds the sign-in screen's row of secondary entries, which holds one text button that opens the
 * legal documents, and a helper that moves focus back after the legal sheet closes. When the
 * caller passes the same FocusRequester to both, closing the sheet returns focus to that button.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import kotlinx.coroutines.flow.drop
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_device_auth_legal_documents
import kotlinx.coroutines.flow.filter
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun RestoreFocusOnLegalClose(
    legalOpen: Boolean,
    focusRequester: FocusRequester,
) {
    // Holding the flag in updated state lets the effect, launched only once, read each new
    // legalOpen value without restarting.
    val openState = rememberUpdatedState(legalOpen)
    // Tracing the values: false at start emits nothing, false→true is dropped by the filter, and
    // true→false requests focus.
    LaunchedEffect(Unit) {
        // Skip the initial value and move focus back once the legal sheet closes.
        snapshotFlow { openState.value }
            .drop(1)
            .filter { open -> !open }
            .collect { focusRequester.requestFocus() }
    }
}

@Composable
internal fun SecondaryEntries(
    onLegalDocuments: () -> Unit,
    legalFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The requester is attached here so the close handler can focus this button.
        LegalDocumentsEntry(
            onClick = onLegalDocuments,
            modifier = Modifier.focusRequester(legalFocusRequester),
        )
    }
}

@Composable
private fun LegalDocumentsEntry(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.tvFocusRing(),
        colors = ButtonDefaults.textButtonColors(contentColor = vpnColors().textSecondary),
    ) {
        Text(text = stringResource(Res.string.tv_device_auth_legal_documents))
    }
}
