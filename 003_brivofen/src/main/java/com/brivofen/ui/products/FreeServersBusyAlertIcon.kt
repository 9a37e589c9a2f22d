/*
 * Draws the alert icon for the busy free-servers dialog at the large icon size, tinted with the
 * error ink color from the app palette.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.alert02

@Composable
private fun FreeServersBusyAlertIcon() {
    // A null description marks the icon as decorative, so screen readers skip it.
    Icon(
        imageVector = HugeIcons.alert02,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.lg),
        tint = vpnColors().statusErrorInk,
    )
}
