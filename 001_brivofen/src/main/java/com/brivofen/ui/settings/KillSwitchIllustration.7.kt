/*
 * Draws the kill switch guide illustration at a fixed viewport size and scales it down evenly to
 * fit the available width. An outer box reserves the scaled height and clips. An inner box keeps
 * the full viewport size and scales only its drawing layer. Inside it, a phone frame, a tap
 * indicator and a done pill are stacked, all driven by one guide state.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import com.brivofen.ui.components.PhoneIllustrationFrame
import com.brivofen.ui.designsystem.VpnSpacing

@Composable
private fun BoxWithConstraintsScope.KillSwitchIllustrationContent(state: KillSwitchGuideState) {
    // The illustration is laid out at a fixed viewport size and only ever scaled down to fit.
    val scale = minOf(1f, maxWidth / VIEWPORT_WIDTH)
    // Height is the viewport height times the scale, so layout space matches the scaled drawing.
    // For example, a maxWidth of half VIEWPORT_WIDTH gives a scale of 0.5 and half the height.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(VIEWPORT_HEIGHT * scale)
                .clipToBounds(),
    ) {
        // requiredSize keeps full viewport dimensions even under narrower constraints, because
        // scaling in the graphics layer changes drawing, not measured size.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopCenter)
                    .requiredSize(VIEWPORT_WIDTH, VIEWPORT_HEIGHT)
                    .graphicsLayer { scaleLayer(scale, this) },
        ) {
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { fillLayer(this) }
                        .drawWithContent { drawFillContent(this) },
            ) {
                // Offsets are in unscaled viewport units, since the parent layer does the scaling.
                PhoneIllustrationFrame(
                    width = PHONE_WIDTH,
                    height = PHONE_HEIGHT,
                    modifier = Modifier.offset(x = PHONE_X, y = PHONE_Y),
                ) {
                    phoneFrameContent(state, this)
                }
                // Composed after the phone frame, so it draws above it.
                TapIndicator(state)
            }
            // Sits outside the fill-layer box, so fillLayer and drawFillContent do not affect it.
            DonePill(
                state = state,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = VpnSpacing.Md),
            )
        }
    }
}
