/*
 * Draws a placeholder card for the servers screen while content loads: two short skeleton bars of
 * fixed widths, a small gap, then a taller block. A boolean state is handed to trackInWindow on
 * the surface, and its value is passed to rememberShimmer, so one shimmer value drives all three
 * bars.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.components.trackInWindow
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors

@Composable
fun ServersLoadingCard(
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant,
) {
    // Whether the card is currently in the window; the shimmer is driven by it.
    val inWindow = remember { mutableStateOf(false) }
    // Reading inWindow.value here makes this composable recompose whenever the flag flips, so
    // rememberShimmer receives the new value.
    val shimmer = rememberShimmer(inWindow.value)
    // Both elevations are zero, so containerColor alone sets the card's look, with no tonal tint
    // or shadow.
    Surface(
        modifier = modifier.trackInWindow(inWindow).fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            SkeletonBox(height = 16.dp, width = 150.dp, shimmer = shimmer)
            SkeletonBox(height = 12.dp, width = 220.dp, shimmer = shimmer)
            // spacedBy also applies around this spacer, so the gap before the last bar is md + xs
            // + md.
            Spacer(Modifier.height(VpnSpacing.xs))
            // No width is given here, so this bar takes SkeletonBox's default width.
            SkeletonBox(height = 48.dp, shimmer = shimmer)
        }
    }
}
