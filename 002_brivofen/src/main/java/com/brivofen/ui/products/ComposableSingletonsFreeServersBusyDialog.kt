/*
 * Holds one stored composable lambda that draws the alert02 icon at the large design-system icon
 * size, tinted with the theme's statusErrorInk color.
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

internal object ComposableSingletonsFreeServersBusyDialog {
    /**
     * The content description is null, so screen readers treat the icon as decorative.
     */
    val alertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.alert02,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = vpnColors().statusErrorInk,
        )
    }
}
