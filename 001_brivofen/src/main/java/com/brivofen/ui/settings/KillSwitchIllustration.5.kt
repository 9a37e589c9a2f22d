package com.brivofen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors

// Track and thumb of the mocked settings switch; progress runs from off (0) to on (1).
@Composable
private fun MockSwitch(progress: Float) {
    val colors = vpnColors()
    val track = lerp(colors.switchTrackOff, colors.accent, progress)
    val thumb = lerp(colors.textPrimary, colors.onAccent, progress)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Box(
        modifier =
            Modifier
                .size(SWITCH_WIDTH, SWITCH_HEIGHT)
                .background(track, CircleShape)
                .padding(SWITCH_INSET),
    ) {
        // The thumb's diameter is the track height minus the inset on both sides, so it fills the
        // padded track vertically.
        Box(
            modifier =
                Modifier
                    .size(SWITCH_HEIGHT - SWITCH_INSET * 2)
                    .graphicsLayer {
                        // Slides the thumb toward the trailing end as the switch turns on.
                        val travel = (SWITCH_WIDTH - SWITCH_HEIGHT).toPx() * progress
                        // graphicsLayer translation ignores layout direction, so in RTL the thumb
                        // must move left (negative) to reach the trailing end. Travel is
                        // (SWITCH_WIDTH - SWITCH_HEIGHT) because the padded inner width minus the
                        // thumb's diameter leaves exactly that gap.
                        translationX = if (rtl) -travel else travel
                    }.background(thumb, CircleShape),
        )
    }
}

// Ring drawn over the control the user should tap next, centred on the target inside the phone frame.
@Composable
private fun TapIndicator(state: KillSwitchGuideState) {
    val ink = vpnColors().textPrimary
    val (x, y) =
        when (state.tapTarget) {
            TapTarget.Gear -> GEAR_CENTER_X to GEAR_CENTER_Y
            // Both switches share one column, so only the y coordinate differs.
            TapTarget.AlwaysOn -> SWITCH_CENTER_X to ALWAYS_ON_CENTER_Y
            TapTarget.Block -> SWITCH_CENTER_X to BLOCK_CENTER_Y
        }
    // The target centres are measured inside the phone screen, so the frame and bezel offsets are
    // added, and half the ring is subtracted so that its centre lands on the target.
    Box(
        modifier =
            Modifier
                .offset(
                    x = PHONE_X + BEZEL + x - TAP_SIZE / 2,
                    y = PHONE_Y + BEZEL + y - TAP_SIZE / 2,
                ).size(TAP_SIZE)
                .graphicsLayer {
                    // Only a live target gets the gesture — finishing it (or stepping away) drops it instantly, then rearms when the phase flips.
                    val liveTap =
                        (state.step == KillSwitchStep.EnableAlwaysOn && !state.alwaysOnOn) ||
                            (state.step == KillSwitchStep.FinishBlocking && !state.blockFromAnyoneOn)
                    alpha = if (liveTap) 1f else 0f
                }.background(ink.copy(alpha = 0.20f), CircleShape)
                .border(2.dp, ink.copy(alpha = 0.75f), CircleShape),
    )
}
