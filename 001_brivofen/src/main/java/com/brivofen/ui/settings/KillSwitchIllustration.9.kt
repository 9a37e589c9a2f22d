/*
 * Draws a static mock of a system VPN list: the app's row with a brand tile, name and settings
 * gear, then a divider, then a faded placeholder row made only of shapes. Nothing here handles
 * input. Every image passes a null content description, so accessibility services skip them. All
 * colours come from the VpnColors argument, so the mock follows whatever palette the caller
 * supplies.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Settings01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import org.jetbrains.compose.resources.painterResource

// Mock VPN list: the app's own row (brand tile, label, settings icon), a divider
// and a greyed-out placeholder row.
@Composable
private fun MockVpnList(colors: VpnColors) {
    // The app row, the divider and the placeholder row stack inside one MockGroup in this order.
    MockGroup {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(LIST_ROW_HEIGHT)
                .padding(horizontal = ROW_PADDING),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 22dp tile with 6dp corners matches the outlined square at the start of the
            // placeholder row, so the two rows line up.
            Box(
                modifier = Modifier.size(22.dp).background(colors.accent, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph fills the tile and is then drawn at 70% about its centre, for example
                // 22dp becomes about 15.4dp, leaving an accent margin. graphicsLayer scaling
                // changes only drawing, not the layout size.
                Image(
                    painter = painterResource(Res.drawable.brand_glyph),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = 0.7f
                        scaleY = 0.7f
                    },
                    colorFilter = ColorFilter.tint(colors.onAccent),
                )
            }
            Spacer(Modifier.width(VpnSpacing.sm))
            // weight(1f) gives the label all leftover width, which pushes the gear to the trailing
            // edge. maxLines keeps the label on one line within the fixed row height.
            Text(
                text = "Acme Shield",
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
            Icon(
                imageVector = HugeIcons.Settings01,
                contentDescription = null,
                modifier = Modifier.size(TARGET_ICON),
                tint = colors.textPrimary,
            )
        }
        HorizontalDivider(color = colors.divider)
        // This row uses the same horizontal padding as the app row, so its square sits directly
        // under the brand tile.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(PLACEHOLDER_ROW_HEIGHT)
                .padding(horizontal = ROW_PADDING),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only an outline at 35% alpha is drawn, so the square reads as an empty slot.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(1.dp, colors.textSecondary.copy(alpha = 0.35f), RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.width(VpnSpacing.sm))
            // A CircleShape on a 72 by 8dp box gives fully rounded ends, standing in for a label
            // at 25% alpha.
            Box(
                modifier = Modifier
                    .size(width = 72.dp, height = 8.dp)
                    .background(colors.textSecondary.copy(alpha = 0.25f), CircleShape),
            )
        }
    }
}
