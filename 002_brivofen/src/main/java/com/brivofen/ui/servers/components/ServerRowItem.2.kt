/*
 * Provides two small Compose pieces for the servers screen: a tinted badge holding a flash icon,
 * and a section title showing a count with optional content below it. The badge takes its colors
 * from vpnColors(), and the header takes its colors from MaterialTheme. Neither holds state, so
 * each draws only from its arguments.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.flash

/**
 * The icon size defaults to half the badge size, so this gives a 14dp icon unless one is passed.
 */
private val FlashBadgeDefaultSize: Dp = 28.dp
private val FlashBadgeCornerRadius: Dp = 10.dp

/**
 * Accent-tinted rounded badge with a centered flash icon.
 */
@Composable
fun FlashIconBadge(
    modifier: Modifier = Modifier,
    size: Dp = FlashBadgeDefaultSize,
    shape: Shape = RoundedCornerShape(FlashBadgeCornerRadius),
    iconSize: Dp = size * 0.5f
) {
    val colors = vpnColors()
    // The clip comes before the background so the tint fills only the rounded shape; in the other
    // order the square corners would be painted.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(colors.accent.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = HugeIcons.flash,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = colors.accentInk
        )
    }
}


@Composable
fun SectionHeader(
    title: String,
    count: Int,
    modifier: Modifier = Modifier,
    subtitle: (@Composable () -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // A title "Servers" with count 12 reads "Servers (12)"; autoSize steps the font down from
        // 20sp by 1sp, to no less than 16sp, to keep it on one line.
        Text(
            text = "$title ($count)",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 16.sp,
                maxFontSize = 20.sp,
                stepSize = 1.sp
            ),
            maxLines = 1
        )
        // The subtitle is drawn under the title only when one is given.
        subtitle?.invoke()
    }
}
