/*
 * Row contents and a header line for the account sign-in screens, built with Compose Material 3.
 * The web sign-in, continue and save-to-manager contents each swap their label for a small
 * progress spinner while a busy flag is set. The copy content only switches between two labels.
 * The three spinners share SpinnerSize and SpinnerStrokeWidth, so they all look the same.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.ClipboardCopier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_continue
import com.brivofen.ui.resources.account_auth_copied
import com.brivofen.ui.resources.account_auth_copy
import com.brivofen.ui.resources.account_auth_save_to_manager
import com.brivofen.ui.resources.account_auth_saved_to_manager
import com.brivofen.ui.resources.auth_web_sign_in
import org.jetbrains.compose.resources.stringResource

/**
 * While isLoading is true, the spinner replaces both the provider glyphs and the label, so the row
 * never shows them together. The enabled flag is passed only to ProviderGlyphs; the label text
 * does not read it.
 */
@Composable
private fun RowScope.webSignInEntryContent(isLoading: Boolean, enabled: Boolean) {
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(SpinnerSize),
            color = AuthAccentInk,
            strokeWidth = SpinnerStrokeWidth,
        )
    } else {
        ProviderGlyphs(enabled = enabled)
        Spacer(Modifier.width(VpnSpacing.sm))
        Text(
            stringResource(Res.string.auth_web_sign_in),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * While isFinalizing is true the continue label is hidden and only the spinner shows.
 */
@Composable
internal fun RowScope.accountContinueContent(isFinalizing: Boolean) {
    if (isFinalizing) {
        CircularProgressIndicator(
            modifier = Modifier.size(SpinnerSize),
            color = AuthOnAccent,
            strokeWidth = SpinnerStrokeWidth,
        )
    } else {
        Text(
            stringResource(Res.string.account_auth_continue),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * Prints groupedNumber as given, so any digit grouping must already be in the string. Filling the
 * width is what lets the center alignment place it in the middle of the screen.
 */
@Composable
internal fun accountCreatedHeaderText(groupedNumber: String) {
    Text(
        groupedNumber,
        modifier = Modifier.fillMaxWidth(),
        color = AuthTitle,
        textAlign = TextAlign.Center,
        // Monospace with tabular figures keeps the digit groups evenly spaced.
        style = MaterialTheme.typography.headlineSmall.copy(
            fontFamily = FontFamily.Monospace,
            fontFeatureSettings = "tnum",
        ),
    )
}

/**
 * Shows the copied label while copier.copied is true and the copy label otherwise; unlike the
 * other buttons it has no spinner.
 */
@Composable
private fun RowScope.accountCopyContent(copier: ClipboardCopier) {
    Text(
        stringResource(
            if (copier.copied) Res.string.account_auth_copied else Res.string.account_auth_copy,
        ),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * state.saving is checked first, so the spinner wins even when alreadySaved is true. For example,
 * saving false and alreadySaved true gives the saved label.
 */
@Composable
private fun RowScope.saveToPasswordManagerContent(
    state: CredentialSaveUi,
    alreadySaved: Boolean,
) {
    if (state.saving) {
        CircularProgressIndicator(
            modifier = Modifier.size(SpinnerSize),
            color = AuthOnAccent,
            strokeWidth = SpinnerStrokeWidth,
        )
    } else {
        Text(
            stringResource(
                if (alreadySaved) {
                    Res.string.account_auth_saved_to_manager
                } else {
                    Res.string.account_auth_save_to_manager
                },
            ),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/**
 * A 16 dp spinner with a 2 dp stroke fits inside a single line of titleSmall button text.
 */
private val SpinnerSize = 16.dp

private val SpinnerStrokeWidth = 2.dp
