/*
 * Renders the actions shown once an account has been created, and supplies shared colors for the
 * account text fields. AccountCreatedActions asks the platform for a credential saver. When one
 * exists, it draws a save button above a button that copies the grouped account number. The save
 * button passes clicks to the caller's CredentialSaveUi and reads back its result. That result
 * decides whether the button is enabled, which label it shows and whether a failure note appears
 * below it. accountFieldColors is independent of these composables and maps outlined text field
 * slots to the Auth palette.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.rememberClipboardCopier
import com.brivofen.ui.platform.CredentialSaveResult
import com.brivofen.ui.platform.CredentialSaver
import com.brivofen.ui.platform.rememberCredentialSaver
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_copied
import com.brivofen.ui.resources.account_auth_copy_number
import com.brivofen.ui.resources.account_auth_no_password_manager
import com.brivofen.ui.resources.account_auth_save_failed
import com.brivofen.ui.resources.account_auth_save_to_password_manager
import com.brivofen.ui.resources.account_auth_saved_to_password_manager
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun AccountCreatedActions(groupedNumber: String, credentialSave: CredentialSaveUi) {
    // The save button is only offered when the platform has a credential saver.
    val saver = rememberCredentialSaver()
    // When the saver is null, neither the save button nor its spacer is emitted, so the copy
    // button is the only action.
    if (saver != null) {
        SaveToPasswordManagerButton(saver, credentialSave)
        Spacer(Modifier.height(VpnSpacing.sm))
    }
    val copier = rememberClipboardCopier()
    // The same remembered source goes to both pressScale and the button, so the 0.96 scale follows
    // this button's own presses and survives recomposition.
    val copyInteraction = remember { MutableInteractionSource() }
    OutlinedButton(
        onClick = { copier.copy(groupedNumber) },
        modifier = Modifier.fillMaxWidth().height(AuthButtonHeight).pressScale(0.96f, copyInteraction),
        shape = VpnRadius.unifiedShape,
        border = BorderStroke(OutlineBorderWidth, AuthSecondaryBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AuthTitle),
        interactionSource = copyInteraction,
    ) {
        // The label is read from copier.copied on each recomposition, so it shows the copied text
        // while that flag is true and the copy prompt otherwise.
        Text(
            text = stringResource(
                if (copier.copied) Res.string.account_auth_copied
                else Res.string.account_auth_copy_number
            ),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun SaveToPasswordManagerButton(saver: CredentialSaver, state: CredentialSaveUi) {
    val interactionSource = remember { MutableInteractionSource() }
    // A Saved result disables the button and swaps its label. Any other result, including null
    // before the first attempt, leaves it clickable so the save can be retried.
    val alreadySaved = state.result == CredentialSaveResult.Saved
    Button(
        onClick = { state.onSave(saver) },
        modifier = Modifier.fillMaxWidth().height(AuthButtonHeight).pressScale(0.96f, interactionSource),
        enabled = !alreadySaved,
        shape = VpnRadius.unifiedShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = AuthAccent,
            contentColor = AuthOnAccent,
            disabledContainerColor = AuthAccent.copy(alpha = DISABLED_CONTAINER_ALPHA),
            disabledContentColor = AuthOnAccent.copy(alpha = DISABLED_CONTENT_ALPHA),
        ),
        interactionSource = interactionSource,
    ) {
        Text(
            text = stringResource(
                if (alreadySaved) Res.string.account_auth_saved_to_password_manager
                else Res.string.account_auth_save_to_password_manager
            ),
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // The note reads the same result as the button and is emitted right after it, in whatever
    // layout the caller wraps these actions in.
    CredentialSaveFailureNote(state.result)
}

@Composable
private fun CredentialSaveFailureNote(saveState: CredentialSaveResult?) {
    // Only the failure outcomes get a note; every other state shows nothing.
    val text = when (saveState) {
        CredentialSaveResult.NoProvider -> stringResource(Res.string.account_auth_no_password_manager)
        CredentialSaveResult.Failed -> stringResource(Res.string.account_auth_save_failed)
        else -> return
    }
    // This spacer is reached only for NoProvider or Failed, because the else branch returns before
    // anything is emitted.
    Spacer(Modifier.height(VpnSpacing.xs))
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = AuthMessage,
        textAlign = TextAlign.Center,
    )
}

/**
 * Text color is AuthTitle in focused, unfocused and error states alike. Focus is marked by
 * AuthAccentInk on the cursor, border and label, and errors use AuthError on those slots and on
 * supporting text.
 */
@Composable
internal fun accountFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AuthTitle,
    unfocusedTextColor = AuthTitle,
    errorTextColor = AuthTitle,
    cursorColor = AuthAccentInk,
    errorCursorColor = AuthError,
    focusedBorderColor = AuthAccentInk,
    unfocusedBorderColor = AuthSecondaryBorder,
    errorBorderColor = AuthError,
    focusedLabelColor = AuthAccentInk,
    unfocusedLabelColor = AuthMessage,
    errorLabelColor = AuthError,
    errorSupportingTextColor = AuthError,
)
