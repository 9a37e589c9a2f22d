/*
 * Builds a card by resolving its fill, picking at most one edge treatment, and stacking clip, fill
 * and edge into a surface modifier that is either passed to pressClickable or chained directly.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressClickable
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.vpnColors

/**
 * Surface container. Centralizes card radius, fill, optional outline,
 * rim (via [com.brivofen.ui.designsystem.tileRim]), and optional tap wrapping.
 */
@Composable
fun VpnCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color = Color.Unspecified,
    outlined: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(VpnSpacing.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Only Unspecified falls back to the theme surface, so an explicit transparent color is kept
    // and skips the rim below.
    val resolvedColor = if (color == Color.Unspecified) MaterialTheme.colorScheme.surface else color
    val borderMod =
        when {
            outlined ->
                Modifier.border(1.dp, vpnColors().divider, VpnRadius.unifiedShape)
            // The outline takes priority over the rim, and a fill with alpha 0 gets neither.
            resolvedColor.alpha > 0f -> Modifier.tileRim(VpnRadius.unifiedShape)
            else -> Modifier
        }
    // Clip comes first so the fill is cut to the rounded shape.
    val surface =
        Modifier
            .clip(VpnRadius.unifiedShape)
            .background(resolvedColor)
            .then(borderMod)
    val withClickable =
        if (onClick != null) {
            // With a click handler, the surface is handed into pressClickable instead of being
            // chained here.
            modifier.fillMaxWidth().pressClickable(onClick = onClick, decoration = surface)
        } else {
            modifier.fillMaxWidth().then(surface)
        }
    // Padding comes after the surface, so content is inset within the fill and edge rather than
    // pushing them outward.
    Column(modifier = withClickable.padding(contentPadding), content = content)
}
