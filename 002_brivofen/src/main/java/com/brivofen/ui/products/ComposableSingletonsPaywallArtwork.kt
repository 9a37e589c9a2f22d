/*
 * Holds one stored composable lambda that draws the paywall brand header. A Box fills its parent
 * and applies tileRim, and a Row inside it shows the brand_logo image beside the
 * products_plus_title text.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.products_plus_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsPaywallArtwork {
    /**
     * The lambda is built once with the object and reused by each caller. vpnColors, the string
     * and the painter are read only when it runs.
     */
    val brandHeader: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize().tileRim(),
            contentAlignment = Alignment.TopStart
        ) {
            // The Box aligns content to TopStart, but this Row uses CenterStart instead. It sits
            // vertically centered on the left edge, inset by xxl spacing on every side.
            Row(
                modifier = Modifier.align(Alignment.CenterStart).padding(VpnSpacing.xxl),
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The logo is a fixed 32dp and decorative. md spacing separates it from the title.
                Image(
                    painter = painterResource(Res.drawable.brand_logo),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp)
                )
                Text(
                    text = stringResource(Res.string.products_plus_title),
                    color = vpnColors().textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}
