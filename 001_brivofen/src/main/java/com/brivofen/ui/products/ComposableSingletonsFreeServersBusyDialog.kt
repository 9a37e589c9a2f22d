/*
 * Holds one composable lambda that draws the alert icon at the large icon size, tinted with the
 * theme's error ink colour.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Alert02
import com.brivofen.ui.icons.HugeIcons

private val `lambda-1`: @Composable () -> Unit = @Composable {
    // contentDescription is null, so accessibility services treat the icon as decorative.
    Icon(
        imageVector = HugeIcons.Alert02,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.lg),
        tint = vpnColors().statusErrorInk,
    )
}
