/*
 * Provides two Compose pieces for account entry: a numeric text field and a confirmation dialog.
 * The field keeps no state of its own. The caller owns the text and the error flag, receives each
 * edit through onValueChange, and is told about focus changes and the keyboard Done key through
 * callbacks.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_prompt_account_invalid
import com.brivofen.ui.resources.account_prompt_account_label
import com.brivofen.ui.resources.account_prompt_history_change
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun AccountNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    showInvalidFormat: Boolean,
    onImeDone: () -> Unit,
    onFocusChanged: (isFocused: Boolean) -> Unit,
) {
    // Every edit is passed to onValueChange unchanged, so any filtering or length limit has to
    // happen in the caller before the value comes back in.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(Res.string.account_prompt_account_label)) },
        singleLine = true,
        isError = showInvalidFormat,
        supportingText = if (showInvalidFormat) {
            { Text(stringResource(Res.string.account_prompt_account_invalid)) }
        } else {
            // Passing null instead of an empty lambda leaves out the supporting-text slot, so the
            // error line shows only while showInvalidFormat is true.
            null
        },
        visualTransformation = remember { AccountNumberGroupingTransformation() },
        textStyle =
            MaterialTheme.typography.titleMedium.copy(
                fontFamily = FontFamily.Monospace,
            ),
        keyboardOptions =
            KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
        keyboardActions =
            KeyboardActions(
                onDone = { onImeDone() },
            ),
        modifier =
            Modifier
                .fillMaxWidth()
                .onFocusChanged { onFocusChanged(it.isFocused) }
                .semantics {
                    // This is a fixed string rather than a string resource, so it stays the same
                    // in every language.
                    contentDescription = "web_auth_account_number"
                },
        colors = accountFieldColors(),
    )
}

/**
 * The caller supplies the title, message and confirm label, and only the dismiss text is loaded
 * here. Tapping outside the dialog and pressing the dismiss button both call onDismiss, so the
 * caller cannot tell them apart.
 */
@Composable
internal fun AccountHistoryConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.account_prompt_history_change))
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text(message)
        },
    )
}
