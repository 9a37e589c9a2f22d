package com.brivofen.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors

/**
 * Illustration of a phone. Wraps [screen] in a phone-shaped frame (rounded
 * body with a small pill-shaped notch) of exactly [width] x [height],
 * regardless of the incoming constraints.
 */
@Composable
public fun PhoneIllustrationFrame(
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
    screen: @Composable BoxScope.() -> Unit,
) {
    val colors = vpnColors()
    // Shared by shadow, background and border so all follow one outline.
    val outerShape = RoundedCornerShape(24.dp)
    // Unbounded wrapContentSize lets requiredSize hold the exact size, anchoring an oversized
    // frame at top-start so it overflows right and down instead of being centered.
    Box(
        modifier = modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .requiredSize(width, height)
            .shadow(8.dp, outerShape)
            .background(colors.surfaceVariant, outerShape)
            .border(1.dp, colors.textSecondary.copy(alpha = 0.25f), outerShape)
            .padding(5.dp),
    ) {
        // 19.dp is the outer 24.dp radius minus the 5.dp bezel padding, so the screen corners stay
        // concentric with the body; the clip keeps screen content inside them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(19.dp)),
        ) {
            // Drawn first so the notch paints over it.
            screen()
            // A small pill over the top-center of the screen, standing in
            // for the front-camera notch.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp)
                    .size(width = 34.dp, height = 9.dp)
                    .background(colors.background, CircleShape),
            )
        }
    }
}
