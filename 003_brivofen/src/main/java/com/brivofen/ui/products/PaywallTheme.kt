/*
 * Wraps paywall content in composition locals so its buttons take the pill shape and primary
 * buttons glow in the theme accent at 45% alpha. Only composables inside content see these values,
 * and the accent is read from vpnColors each time this composes.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.LocalVpnPrimaryButtonGlow
import com.brivofen.ui.designsystem.vpnColors

/** Alpha of the accent-colored glow behind primary paywall buttons. */
const val PAYWALL_GLOW_ALPHA = 0.45f

/** Buttons get a pill shape; primary buttons get a translucent theme-accent glow. */
@Composable
fun PaywallTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalVpnButtonShape provides VpnRadius.pillShape,
        LocalVpnPrimaryButtonGlow provides vpnColors().accent.copy(alpha = PAYWALL_GLOW_ALPHA),
        content = content,
    )
}
