/*
 * Builds the Compose pieces of the account-created panel: a header with the title, the grouped
 * number and a warning, a checkbox row, and a full-width continue button. The row and the button
 * hold no state of their own. The caller owns savedConfirmed, isFinalizing and enabled, and gets
 * user actions back through the callbacks. Only the interaction source and the click lambda are
 * remembered locally.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_created_title
import com.brivofen.ui.resources.account_auth_created_warning
import com.brivofen.ui.resources.account_auth_saved_confirm
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun SavedConfirmRow(
    savedConfirmed: Boolean,
    onSavedConfirmedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox is controlled: it shows savedConfirmed and passes each toggle to
        // onSavedConfirmedChange, so its tick only moves once the caller passes a new value back.
        Checkbox(
            checked = savedConfirmed,
            onCheckedChange = onSavedConfirmedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = AuthAccent,
                uncheckedColor = AuthSecondaryBorder,
                checkmarkColor = AuthOnAccent,
            ),
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        Text(
            text = stringResource(Res.string.account_auth_saved_confirm),
            style = MaterialTheme.typography.bodyMedium,
            color = AuthTitle,
        )
    }
}

@Composable
internal fun AccountContinueButton(
    isFinalizing: Boolean,
    enabled: Boolean,
    onContinue: () -> Unit,
) {
    // This single remembered source is shared by the Button and pressScale, so the scale effect
    // reacts to the button's own presses. If each had its own source, pressScale would never see a
    // press.
    val interactionSource = remember { MutableInteractionSource() }
    // The lambda is rebuilt only when isFinalizing or onContinue changes. Keying on isFinalizing
    // keeps the guard below from reading a stale captured flag.
    val clickHandler = remember(isFinalizing, onContinue) {
        {
            // While finalizing, a tap is ignored even if enabled is still true, so onContinue is
            // not called again mid-finalization.
            if (!isFinalizing) {
                onContinue()
            }
        }
    }
    Button(
        onClick = clickHandler,
        modifier = Modifier
            .fillMaxWidth()
            .height(AuthButtonHeight)
            .pressScale(scale = 0.96f, interactionSource = interactionSource),
        enabled = enabled,
        shape = VpnRadius.unifiedShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = AuthAccent,
            contentColor = AuthOnAccent,
            disabledContainerColor = AuthAccent.copy(alpha = DISABLED_CONTAINER_ALPHA),
            disabledContentColor = AuthOnAccent.copy(alpha = DISABLED_CONTENT_ALPHA),
        ),
        interactionSource = interactionSource,
    ) {
        // The label is chosen from isFinalizing.
        accountContinueContent(isFinalizing = isFinalizing)
    }
}

@Composable
internal fun AccountCreatedHeader(groupedNumber: String) {
    Text(
        text = stringResource(Res.string.account_auth_created_title),
        style = MaterialTheme.typography.titleLarge,
        color = AuthTitle,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(VpnSpacing.lg))
    // Makes the grouped number selectable so it can be copied.
    SelectionContainer(modifier = Modifier.fillMaxWidth()) {
        // The selection container lets the number produced here be selected and copied.
        accountCreatedHeaderText(groupedNumber = groupedNumber)
    }
    Spacer(Modifier.height(VpnSpacing.md))
    // The warning sits below the number, separated by the medium spacer.
    Text(
        text = stringResource(Res.string.account_auth_created_warning),
        style = MaterialTheme.typography.bodySmall,
        color = AuthMessage,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}
