/*
 * Draws the large lock icon for the premium-required dialog, tinted with the app accent ink rather
 * than the default content color.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.lock

/** Lock icon shown in the premium-required dialog. */
@Composable
private fun PremiumRequiredLockIcon() {
    // The null description keeps screen readers from announcing the icon.
    Icon(
        imageVector = HugeIcons.lock,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.lg),
        tint = vpnColors().accentInk,
    )
}
