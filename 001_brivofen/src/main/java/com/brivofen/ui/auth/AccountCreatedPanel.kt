/*
 * Renders the post-signup screen as one Compose panel with no state of its own. The grouped
 * account number goes to the header and the actions. The saved-confirmation value and its change
 * callback go to the confirmation row. The finalizing flag, that same confirmation value and the
 * continue callback go to the button.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing

/**
 * Panel shown once an account has been created: a scrolling, centred, outlined column holding
 * the header, the credential actions, the saved-confirmation row and the continue button.
 */
@Composable
internal fun AccountCreatedPanel(
    groupedNumber: String,
    isFinalizing: Boolean,
    savedConfirmed: Boolean,
    onSavedConfirmedChange: (Boolean) -> Unit,
    onContinue: () -> Unit,
    credentialSave: CredentialSaveUi,
) {
    // The vertical scroll keeps the whole panel reachable when its content is taller than the
    // screen.
    Box(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. The first padding sits outside the card. Clip, background
        // and border then paint the callout shape. The last padding insets the content inside that
        // border.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = VpnSpacing.xxl)
                .clip(VpnRadius.calloutShape)
                .background(AuthPanelSurface)
                .border(OutlineBorderWidth, AuthSecondaryBorder, VpnRadius.calloutShape)
                .padding(VpnSpacing.xl),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AccountCreatedHeader(groupedNumber = groupedNumber)
            Spacer(Modifier.height(VpnSpacing.xl))
            // Gets the same groupedNumber as the header, along with the credentialSave value.
            AccountCreatedActions(groupedNumber, credentialSave)
            Spacer(Modifier.height(VpnSpacing.lg))
            // savedConfirmed comes from the caller, and changes are reported through
            // onSavedConfirmedChange.
            SavedConfirmRow(savedConfirmed = savedConfirmed, onSavedConfirmedChange = onSavedConfirmedChange)
            Spacer(Modifier.height(VpnSpacing.lg))
            // The continue button is only enabled once the user has confirmed saving the number.
            AccountContinueButton(isFinalizing, savedConfirmed, onContinue)
        }
    }
}
