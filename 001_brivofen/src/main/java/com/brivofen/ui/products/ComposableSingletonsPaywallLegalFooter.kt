/*
 * Holds a composable RowScope lambda that renders the billing legal info string as small,
 * underlined, centred text in the accent ink colour, styled like a link.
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

private val legalInfoLink: @Composable (RowScope.() -> Unit) = @Composable {
    // Only the styling makes this look like a link; this Text sets no click handler of its own.
    Text(
        text = stringResource(Res.string.billing_legal_info),
        color = vpnColors().accentInk,
        style = MaterialTheme.typography.bodySmall,
        textDecoration = TextDecoration.Underline,
        textAlign = TextAlign.Center,
    )
}
