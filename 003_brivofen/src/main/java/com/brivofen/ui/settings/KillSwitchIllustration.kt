/*
 * Animates a two-screen settings walkthrough inside a phone frame: a mock VPN list slides aside to
 * reveal a mock app page with two switches, with a tap marker over each target and a result pill
 * at the end. Every moving value is read from KillSwitchGuideState. Only the tap target is read as
 * a plain field; the rest are read through `.value`. This file just turns those values into layer
 * alpha, offsets, colors and marker positions. The layout constants below size the mock rows and
 * also place the tap marker, so the marker lands on the gear and the switches only while both use
 * the same numbers.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivofen.ui.components.PhoneSceneCanvas
import com.brivofen.ui.components.PhoneSceneGeometry
import com.brivofen.ui.components.PhoneSceneResultPill
import com.brivofen.ui.components.PhoneSceneTapIndicator
import com.brivofen.ui.components.PhoneSceneViewport
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.arrowLeft01
import com.brivofen.ui.icons.settings01
import com.brivofen.ui.icons.shield01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.kill_switch_connected_pill
import com.brivofen.ui.resources.kill_switch_mock_always_on
import com.brivofen.ui.resources.kill_switch_mock_block
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Hero animation driven by [KillSwitchGuideState]. Two screens: the VPN tab, then the VaultVPN
 * page with two toggles.
 */
const val KILL_SWITCH_STEP_COUNT = 3

private val KILL_SWITCH_VIEWPORT = PhoneSceneViewport(228.dp, 44.dp, false)

// Screen content metrics, in the phone geometry's dp.
private val SCREEN_WIDTH = PhoneSceneGeometry.screenWidth
private val SCREEN_PADDING = 12.dp
private val HEADER_TOP = 24.dp
private val HEADER_HEIGHT = 24.dp
private val HEADER_GAP = 8.dp
/**
 * Top of the first card: 24 dp top padding + 24 dp title row + 8 dp gap = 56 dp. MockScreenColumn
 * builds exactly this stack, so changing its padding, header height or spacing moves the cards
 * away from every tap coordinate below.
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

/**
 * The gear is the last item in its row, so its center is the screen width minus 12 dp screen
 * padding, 10 dp row padding and half the 18 dp icon, which is width − 31 dp.
 */
private val GEAR_CENTER_X = SCREEN_WIDTH - SCREEN_PADDING - ROW_PADDING - TARGET_ICON / 2
/**
 * 56 dp group top plus half the 44 dp list row gives 78 dp.
 */
private val GEAR_CENTER_Y = GROUP_TOP + LIST_ROW_HEIGHT / 2
/**
 * The switch also ends its row: width − 12 − 10 − 15 (half of 30 dp) = width − 37 dp.
 */
private val SWITCH_CENTER_X = SCREEN_WIDTH - SCREEN_PADDING - ROW_PADDING - SWITCH_WIDTH / 2
/**
 * 56 + 23 (half the 46 dp row) = 79 dp.
 */
private val ALWAYS_ON_CENTER_Y = GROUP_TOP + ALWAYS_ON_ROW_HEIGHT / 2
/**
 * Skips the first row and the 1 dp divider, which matches Material 3's default divider thickness:
 * 56 + 46 + 1 + 26 = 129 dp.
 */
private val BLOCK_CENTER_Y =
    GROUP_TOP + ALWAYS_ON_ROW_HEIGHT + DIVIDER + BLOCK_ROW_HEIGHT / 2

private const val TAP_START_SCALE = 1.5f
private const val TAP_PRESSED_SCALE = 0.8f
private const val ENTER_RISE = 0.04f
private const val PARALLAX = 0.3f
private const val GLYPH_SCALE = 1.4f

@Composable
internal fun KillSwitchIllustration(state: KillSwitchGuideState) {
    // Hands the viewport and three content lambdas to the shared canvas, in order: the screens,
    // the tap marker and the result pill.
    PhoneSceneCanvas(
        KILL_SWITCH_VIEWPORT,
        {
            // Fills the screen with the app background before the mock screens draw, so gaps
            // between cards never show through.
            Box(Modifier.fillMaxSize().background(vpnColors().background))
            MockScreens(state)
        },
        { TapIndicator(state) },
        { DonePill(state) },
    )
}

@Composable
private fun MockScreens(state: KillSwitchGuideState) {
    // Multiplies every horizontal offset so that in right-to-left layouts the push moves the other
    // way.
    val sign = if (LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f
    // screenAlpha fades both mock screens together, on top of their own alphas.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = state.screenAlpha.value },
    ) {
        MockVpnList(
            modifier = Modifier.graphicsLayer {
                // Fades in with enter and out as push grows. For example, enter = 1 and push = 0.5
                // give alpha 0.5.
                alpha = state.enter.value * (1f - state.push.value)
                // Starts 4% of the height lower and rises into place: enter 0 gives 0.04 × height,
                // enter 1 gives 0.
                translationY = (1f - state.enter.value) * size.height * ENTER_RISE
                // Parallax: at push = 1 in left-to-right, the list has slid left by 30% of the
                // width while the page covers it.
                translationX = sign * state.push.value * size.width * -PARALLAX
            },
        )
        // The background comes after graphicsLayer, so it moves with the page and hides the list
        // behind it.
        MockVaultScreen(
            state = state,
            modifier = Modifier
                .graphicsLayer {
                    // Fully hidden until push rises above 0, although at 0 it already sits one
                    // full width away.
                    alpha = if (state.push.value > 0f) 1f else 0f
                    // Moves from one full width toward the end side (push 0) to in place (push 1).
                    // For example, push 0.25 on a 300 px screen gives 225 px.
                    translationX = sign * (1f - state.push.value) * size.width
                }
                .background(vpnColors().background),
        )
    }
}

@Composable
private fun MockVpnList(modifier: Modifier) {
    val palette = vpnColors()
    MockScreenColumn(title = "VPN", modifier = modifier) {
        MockGroup {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(LIST_ROW_HEIGHT)
                    .padding(horizontal = ROW_PADDING),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 22 dp tile holding the brand glyph. Scaling in graphicsLayer enlarges only the
                // drawing by 1.4×, so the tile keeps its 22 dp layout size.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(palette.accent, RoundedCornerShape(6.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(Res.drawable.brand_glyph),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { scaleX = GLYPH_SCALE; scaleY = GLYPH_SCALE },
                        colorFilter = ColorFilter.tint(palette.onAccent),
                    )
                }
                Spacer(Modifier.width(VpnSpacing.sm))
                // The weight takes up the free width and pushes the gear to the row end, where
                // GEAR_CENTER_X expects it.
                Text(
                    text = "VaultVPN",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = palette.textPrimary,
                    maxLines = 1,
                )
                // Sized by TARGET_ICON, the same value GEAR_CENTER_X halves, so resizing it keeps
                // the tap centered.
                Icon(
                    imageVector = HugeIcons.settings01,
                    contentDescription = null,
                    modifier = Modifier.size(TARGET_ICON),
                    tint = palette.textPrimary,
                )
            }
            HorizontalDivider(color = palette.divider)
            // Placeholder row below the app entry.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(PLACEHOLDER_ROW_HEIGHT)
                    .padding(horizontal = ROW_PADDING),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An outlined square and a faint bar stand in for a second app without any text.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .border(1.dp, palette.textSecondary.copy(alpha = 0.35f), RoundedCornerShape(6.dp)),
                )
                Spacer(Modifier.width(VpnSpacing.sm))
                Box(
                    modifier = Modifier
                        .size(width = 72.dp, height = 8.dp)
                        .background(palette.textSecondary.copy(alpha = 0.25f), CircleShape),
                )
            }
        }
    }
}

@Composable
private fun MockVaultScreen(state: KillSwitchGuideState, modifier: Modifier) {
    val palette = vpnColors()
    // Mirrors the back arrow so it points toward the start edge in right-to-left layouts.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    MockScreenColumn(
        title = "VaultVPN",
        modifier = modifier,
        leading = {
            Icon(
                imageVector = HugeIcons.arrowLeft01,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .graphicsLayer { scaleX = if (rtl) -1f else 1f },
                tint = palette.textPrimary,
            )
            Spacer(Modifier.width(6.dp))
        },
    ) {
        MockGroup {
            // Its row height must stay ALWAYS_ON_ROW_HEIGHT, because ALWAYS_ON_CENTER_Y and
            // BLOCK_CENTER_Y are both derived from it.
            MockToggleRow(
                label = stringResource(Res.string.kill_switch_mock_always_on),
                progress = state.alwaysOn.value,
                height = ALWAYS_ON_ROW_HEIGHT,
            )
            HorizontalDivider(color = palette.divider)
            MockToggleRow(
                label = stringResource(Res.string.kill_switch_mock_block),
                progress = state.block.value,
                height = BLOCK_ROW_HEIGHT,
            )
        }
    }
}

/** Shared screen scaffolding: a column padded 12 dp sideways and 24 dp on top, with a 24 dp title row and 8 dp gaps. */
@Composable
private fun MockScreenColumn(
    title: String,
    modifier: Modifier,
    leading: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // spacedBy puts the 8 dp gap between every child. With one card in content, that is just the
    // gap counted in GROUP_TOP, but each extra child would add another 8 dp.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = SCREEN_PADDING)
            .padding(top = HEADER_TOP),
        verticalArrangement = Arrangement.spacedBy(HEADER_GAP),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(HEADER_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Optional. With no leading content the title starts at the padded edge.
            leading?.invoke()
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = vpnColors().textPrimary,
                maxLines = 1,
            )
        }
        content()
    }
}

/** Rounded `surfaceVariant` card that groups rows. */
@Composable
private fun MockGroup(content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds both the card and the rows drawn inside it to 12 dp
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(vpnColors().surfaceVariant),
        content = content,
    )
}

@Composable
private fun MockToggleRow(label: String, progress: Float, height: Dp) {
    // A fixed height per row, because the tap Y constants assume these exact heights rather than
    // measured ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = ROW_PADDING),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long labels ellipsize after two lines so the switch keeps its place.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = vpnColors().textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        // The switch is 30 dp wide and sits last after the weighted label, where SWITCH_CENTER_X
        // expects its center.
        MockSwitch(progress)
    }
}

/** The settings switch as it animates: both colors ease between off and on. */
@Composable
private fun MockSwitch(progress: Float) {
    val palette = vpnColors()
    // progress 0 gives the off colors, 1 the on colors and 0.5 the halfway blend. Values outside
    // 0..1 would extrapolate.
    val trackColor = lerp(palette.switchTrackOff, palette.accent, progress)
    val thumbColor = lerp(palette.textPrimary, palette.onAccent, progress)
    // The thumb slides by the track's free width, mirrored for RTL so it moves toward the end.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Box(
        modifier = Modifier
            .size(width = SWITCH_WIDTH, height = SWITCH_HEIGHT)
            .background(trackColor, CircleShape)
            .padding(SWITCH_INSET),
    ) {
        // The thumb is 18 − 2 × 3 = 12 dp, a circle inside the padded track.
        Box(
            modifier = Modifier
                .size(SWITCH_HEIGHT - SWITCH_INSET * 2)
                .graphicsLayer {
                    // The padded track is 24 dp wide and the thumb 12 dp, so the free travel
                    // equals 30 − 18 = 12 dp. At progress 1 the thumb ends flush with the far
                    // inset.
                    val slack = (SWITCH_WIDTH - SWITCH_HEIGHT).toPx() * progress
                    translationX = if (rtl) -slack else slack
                }
                .background(thumbColor, CircleShape),
        )
    }
}

@Composable
private fun TapIndicator(state: KillSwitchGuideState) {
    // The `when` is exhaustive over TapTarget, so each new target needs a case and a matching
    // center constant here.
    val (x, y) = when (state.tapTarget) {
        TapTarget.Gear -> GEAR_CENTER_X to GEAR_CENTER_Y
        TapTarget.AlwaysOn -> SWITCH_CENTER_X to ALWAYS_ON_CENTER_Y
        TapTarget.Block -> SWITCH_CENTER_X to BLOCK_CENTER_Y
    }
    // Alpha and scale go in as lambdas, so the animated values are read wherever
    // PhoneSceneTapIndicator calls them rather than while this function composes.
    PhoneSceneTapIndicator(
        x = x,
        y = y,
        alpha = { state.tapAlpha.value },
        scale = { state.tapScale.value },
    )
}

@Composable
private fun BoxScope.DonePill(state: KillSwitchGuideState) {
    // Multiplying by screenAlpha makes the pill fade out with the screens. For example, done = 1
    // and screenAlpha = 0.5 give alpha 0.5, while scale grows from 0 to 1 with done.
    PhoneSceneResultPill(
        icon = HugeIcons.shield01,
        alpha = { state.done.value * state.screenAlpha.value },
        popProgress = { state.done.value },
    ) {
        Text(stringResource(Res.string.kill_switch_connected_pill))
    }
}
