/*
 * Draws the paywall's decorative header panel: a full-width, 96 dp high surface with the brand
 * graphite fill, the shared corner shape and a faint violet outline, and nothing inside it.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.VpnBrandStyle
import com.brivofen.ui.designsystem.VpnRadius

@Composable
fun PaywallArtwork() {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clearAndSetSemantics {},
        shape = VpnRadius.unifiedShape,
        color = VpnBrandStyle.graphite,
        border = BorderStroke(1.dp, VpnBrandStyle.violet.copy(alpha = 0.25f)),
    ) {}
}
