/*
 * Loads the billing legal-info string from the shared resources and styles it with the theme's
 * small body text and the app accent ink.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_legal_info
import org.jetbrains.compose.resources.stringResource

// Content of the legal-info text button: an underlined, centered link label.
@Composable
private fun RowScope.PaywallLegalFooterText() {
    // The string is resolved during composition, so the text follows the current locale.
    val body = stringResource(Res.string.billing_legal_info)
    // TextAlign.Center only centers lines within the Text's own width. It does not position the
    // Text inside the row.
    Text(
        text = body,
        style = MaterialTheme.typography.bodySmall,
        color = vpnColors().accentInk,
        textDecoration = TextDecoration.Underline,
        textAlign = TextAlign.Center,
    )
}
