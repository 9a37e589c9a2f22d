/*
 * Provides the brand action background as the primary button brush to every composable inside
 * PaywallTheme's content.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import com.brivofen.ui.designsystem.VpnBrandStyle
import com.brivofen.ui.designsystem.components.LocalVpnPrimaryButtonBrush

@Composable
fun PaywallTheme(
    content: @Composable () -> Unit,
) {
    // remember keeps one brush while this call stays in composition, so recompositions provide the
    // same object.
    val brush = remember { VpnBrandStyle.actionBackground() }
    CompositionLocalProvider(
        LocalVpnPrimaryButtonBrush provides brush,
        content = content,
    )
}
