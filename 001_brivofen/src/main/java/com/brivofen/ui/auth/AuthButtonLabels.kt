/*
 * Renders the inner content of the sign-in and create-account buttons, and holds small helpers
 * that turn clicks, dialog confirmations and focus changes into writes on MutableState flags owned
 * by the caller. Each label shows its text, or a spinner while its matching operation runs. Both
 * spinners share one size and stroke width. The dialog confirm helpers hide their dialog before
 * they run the callback.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_create_button
import com.brivofen.ui.resources.auth_sign_in
import org.jetbrains.compose.resources.stringResource

// ── Spinner dimensions ────────────────────────────────────────────────────────

private val SpinnerSize = 20.dp
private val SpinnerStrokeWidth = 2.dp

// ── Sign-in button label ──────────────────────────────────────────────────────

@Composable
internal fun RowScope.SignInButtonLabel(isLoggingIn: Boolean) {
    // While isLoggingIn is true, the text is fully replaced by a 20 dp spinner, so the button
    // shows no words until the flag turns false.
    if (isLoggingIn) {
        CircularProgressIndicator(
            modifier = Modifier.size(SpinnerSize),
            color = AuthOnAccent,
            strokeWidth = SpinnerStrokeWidth,
        )
    } else {
        Text(
            text = stringResource(Res.string.auth_sign_in),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Create-account helper ─────────────────────────────────────────────────────

// Asks for confirmation before replacing a previously used account.
private fun onCreateAccountClick(
    entryBusy: Boolean,
    lastUsedAccount: String?,
    onCreate: () -> Unit,
    showReplaceDialog: MutableState<Boolean>,
) {
    // A click while entry is busy does nothing, so neither the dialog nor onCreate can start
    // during an ongoing operation.
    if (entryBusy) return
    // Any non-null lastUsedAccount goes through the replace dialog. onCreate runs directly only
    // when there is no last used account.
    if (lastUsedAccount != null) {
        showReplaceDialog.value = true
    } else {
        onCreate()
    }
}

@Composable
internal fun RowScope.CreateAccountButtonLabel(isCreating: Boolean) {
    // This spinner uses AuthAccentInk rather than the sign-in spinner's AuthOnAccent.
    if (isCreating) {
        CircularProgressIndicator(
            modifier = Modifier.size(SpinnerSize),
            color = AuthAccentInk,
            strokeWidth = SpinnerStrokeWidth,
        )
    } else {
        Text(
            text = stringResource(Res.string.account_auth_create_button),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ── Alert dialog callbacks ────────────────────────────────────────────────────

private fun confirmForgetHistory(onForgetHistory: () -> Unit, showForgetDialog: MutableState<Boolean>) {
    // The flag is cleared first, so the dialog is hidden even if the callback throws or triggers
    // further recomposition.
    showForgetDialog.value = false
    onForgetHistory()
}

private fun confirmReplaceDialog(onCreate: () -> Unit, showReplaceDialog: MutableState<Boolean>) {
    showReplaceDialog.value = false
    onCreate()
}

// ── Focus helpers ─────────────────────────────────────────────────────────────

private fun onSlidesPausedChange(slidesPausedByUser: MutableState<Boolean>, value: Boolean) {
    slidesPausedByUser.value = value
}

/**
 * The value is written as given, with no comparison against the current value.
 */
private fun onFieldFocusChange(fieldFocused: MutableState<Boolean>, value: Boolean) {
    fieldFocused.value = value
}
