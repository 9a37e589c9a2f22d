/*
 * Draws the Google logo at the medium icon size for the paywall blocks.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.google

@Composable
private fun PaywallBlocksGoogleIcon() {
    // It uses Image rather than Icon, so no tint is applied and the logo keeps its own colors.
    Image(
        imageVector = HugeIcons.google,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
    )
}
