/*
 * Holds one stored composable lambda that draws the HugeIcons google vector at medium icon size.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.google

internal object ComposableSingletonsPaywallBlocks {
    /**
     * Image applies no tint, unlike Icon, so the vector keeps its own colors.
     */
    val googleIcon: @Composable () -> Unit = {
        Image(
            imageVector = HugeIcons.google,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.md)
        )
    }
}
