/*
 * Holds the dp geometry of a phone mockup and the composable that hosts the kill-switch
 * walkthrough illustration in a full-width box. Screen and row positions are derived from one
 * another, so changing a row height or padding moves every centre computed from it.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/** Number of guide steps. */
const val KILL_SWITCH_STEP_COUNT = 3

// ── Device geometry ───────────────────────────────────────────────────────────

private val VIEWPORT_WIDTH = 320.dp
private val VIEWPORT_HEIGHT = 228.dp
/** Height of the fade band at the bottom of the viewport. */
private val BOTTOM_FADE = 44.dp

private val PHONE_WIDTH = 232.dp
/**
 * Placed at PHONE_Y (10dp), the 440dp phone reaches 450dp, well past the 228dp viewport height.
 */
private val PHONE_HEIGHT = 440.dp
/**
 * Centres the phone horizontally: (320 − 232) / 2 = 44dp.
 */
private val PHONE_X = (VIEWPORT_WIDTH - PHONE_WIDTH) / 2
private val PHONE_Y = 10.dp

private val BEZEL = 5.dp
/**
 * The bezel is subtracted from both sides: 232 − 2 × 5 = 222dp.
 */
private val SCREEN_WIDTH = PHONE_WIDTH - BEZEL * 2
private val SCREEN_PADDING = 12.dp

private val HEADER_TOP = 24.dp
private val HEADER_HEIGHT = 24.dp
private val HEADER_GAP = 8.dp
/**
 * The first row group starts below the header and its gap: 24 + 24 + 8 = 56dp.
 */
private val GROUP_TOP = HEADER_TOP + HEADER_HEIGHT + HEADER_GAP
private val ROW_PADDING = 10.dp
private val LIST_ROW_HEIGHT = 44.dp
private val PLACEHOLDER_ROW_HEIGHT = 40.dp
private val ALWAYS_ON_ROW_HEIGHT = 46.dp
private val BLOCK_ROW_HEIGHT = 52.dp
private val DIVIDER = 1.dp
private val TARGET_ICON = 18.dp
private val SWITCH_WIDTH = 30.dp
private val SWITCH_HEIGHT = 18.dp
private val SWITCH_INSET = 3.dp

/** Gear button centre in canvas coordinates. */
private val GEAR_CENTER_X = SCREEN_WIDTH - SCREEN_PADDING - ROW_PADDING - TARGET_ICON / 2
/**
 * Together with the x above, this gives a gear centre of (222 − 12 − 10 − 9, 56 + 22) = (191,
 * 78)dp.
 */
private val GEAR_CENTER_Y = GROUP_TOP + LIST_ROW_HEIGHT / 2

/** Always-on switch centre. */
private val SWITCH_CENTER_X = SCREEN_WIDTH - SCREEN_PADDING - ROW_PADDING - SWITCH_WIDTH / 2
/**
 * The switch centre works out to (185, 79)dp.
 */
private val ALWAYS_ON_CENTER_Y = GROUP_TOP + ALWAYS_ON_ROW_HEIGHT / 2

/** Vertical centre of the block row. */
private val BLOCK_CENTER_Y = GROUP_TOP + ALWAYS_ON_ROW_HEIGHT + DIVIDER + BLOCK_ROW_HEIGHT / 2

/** Pointer token size and its scale keyframes. */
private val TAP_SIZE = 30.dp
/**
 * The pointer starts at 1.5 times TAP_SIZE (45dp) and shrinks to 0.8 times (24dp) when pressed.
 */
private const val TAP_START_SCALE = 1.5f
private const val TAP_PRESSED_SCALE = 0.8f

// ── Motion ────────────────────────────────────────────────────────────────────

private const val DONE_START_SCALE = 0.85f

private const val ENTER_RISE = 0.04f

private const val PARALLAX = 0.30f

private const val GLYPH_SCALE = 1.4f

// ── Top-level entry point ─────────────────────────────────────────────────────

/**
 * Animated phone illustration for the kill-switch walkthrough.
 */
@Composable
fun KillSwitchIllustration(
    state: KillSwitchGuideState,
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the semantics of all children, so accessibility
                // services announce only this single description.
                contentDescription = KillSwitchGuideA11y.ilIllustration
            },
    ) {
    }
}
