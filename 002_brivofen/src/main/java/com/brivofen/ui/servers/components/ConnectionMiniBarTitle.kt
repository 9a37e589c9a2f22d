/*
 * Shows a connection mini bar title on one line in MaterialTheme's titleMedium style and onSurface
 * color, and is callable only inside an AnimatedContentScope.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedContentScope.ConnectionMiniBarTitle(animatedTitle: String) {
    // Auto-size picks the largest size from 16 sp down to 12 sp in 1 sp steps that fits one line;
    // text still too long at 12 sp ends in an ellipsis.
    Text(
        text = animatedTitle,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 12.sp,
            maxFontSize = 16.sp,
            stepSize = 1.sp,
        ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
