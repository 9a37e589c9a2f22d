package com.brivofen.ui.servers.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.brivofen.data.server.ServerLoadLevel
import com.brivofen.data.server.serverLoadLevel
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnWidthBucket
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnAdaptive
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.informationCircle
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_load_content_description
import com.brivofen.ui.resources.servers_load_info_title

import org.jetbrains.compose.resources.stringResource

/**
 * Compact server-load indicator: a five-bar meter followed by an optional
 * `<percent>%` text label.
 *
 * Renders nothing when [loadPercent] is `null`. The row's semantics are
 * replaced by a single content description carrying the percentage.
 *
 * @param loadPercent percent-full value, or `null` to hide.
 * @param modifier layout modifier from the parent row.
 * @param showLabel whether the text label may be shown; on tight widths it is
 *   still hidden unless [large] is set.
 * @param large uses the larger TV sizing for the bars and the label.
 */
@Composable
fun ServerLoadBadge(
    loadPercent: Int?,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true,
    large: Boolean = false,
) {
    // Nothing is emitted for null, so no space is reserved for the badge in the parent row.
    if (loadPercent == null) return

    // Keyed on loadPercent, so the level is only recomputed when the percentage changes.
    val level = remember(loadPercent) { serverLoadLevel(loadPercent) }
    val description = stringResource(
        Res.string.servers_load_content_description,
        loadPercentLabel(loadPercent),
    )
    // A tight width bucket hides the label unless large sizing is requested; showLabel = false
    // always hides it.
    val labelVisible = showLabel &&
        (large || vpnAdaptive().widthBucket != VpnWidthBucket.Tight)

    Row(
        modifier = modifier.clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bars and label are visual only; the row description announces the percentage.
        ServerLoadMeter(loadPercent = loadPercent, level = level, large = large)
        if (labelVisible) {
            Spacer(Modifier.width(LabelGap))
            val style = if (large) {
                MaterialTheme.typography.titleSmall
            } else {
                MaterialTheme.typography.labelMedium
            }
            // Tabular figures and a minimum width keep rows with different percentages the same
            // width, so meters stay aligned in a list. Any overflow is clipped on a single line.
            Text(
                text = loadPercentLabel(loadPercent),
                modifier = Modifier.widthIn(min = if (large) TvLabelMinWidth else LabelMinWidth),
                color = loadContentColor(level),
                textAlign = TextAlign.End,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
                style = style.copy(fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * The compact 5-level load meter: five small bars filled 1..5 by [loadPercent].
 * Filled bars take the error ink when [level] is saturated and the neutral ink
 * otherwise; unfilled bars stay on the divider color so an empty server still
 * reads as a meter.
 */
@Composable
fun ServerLoadMeter(
    loadPercent: Int,
    level: ServerLoadLevel,
    modifier: Modifier = Modifier,
    large: Boolean = false,
    /**
     * When true each bar takes the color of its own load band, at an alpha climbing from
     * [RAMP_MIN_ALPHA] to 100% across the bars, independent of [loadPercent].
     */
    ramp: Boolean = false,
) {
    val filled = filledSegments(loadPercent)
    val reducedMotion = LocalReducedMotion.current
    // The filled count is animated as a float so a change blends bar by bar over 300 ms, with
    // reducedMotion passed through to tweenOrSnap.
    val animatedFilled by animateFloatAsState(
        targetValue = filled.toFloat(),
        animationSpec = tweenOrSnap(300, reducedMotion),
        label = "server_load_meter",
    )
    val segmentWidth = if (large) TvSegmentWidth else SegmentWidth
    val segmentHeight = if (large) TvSegmentHeight else SegmentHeight
    val gap = if (large) TvSegmentGap else SegmentGap
    val neutral = MaterialTheme.colorScheme.onSurfaceVariant
    val saturated = vpnColors().statusErrorInk
    // One color for all filled bars, chosen from the overall level rather than per bar.
    val filledColor = if (level == ServerLoadLevel.SATURATED) saturated else neutral
    val emptyColor = vpnColors().divider

    // Bars fill from the reading start: under RTL bar i is drawn in slot (bars - 1 - i).
    val totalWidth = segmentWidth * SEGMENT_COUNT + gap * (SEGMENT_COUNT - 1)
    // Compact size is 3·5 + 2·4 = 23dp by 8dp; large is 5·5 + 3·4 = 37dp by 14dp.
    Canvas(modifier.size(totalWidth, segmentHeight)) {
        val barWidth = segmentWidth.toPx()
        val gapPx = gap.toPx()
        // A radius of half the height rounds the bar ends.
        val radius = CornerRadius(size.height / 2f)
        val rtl = layoutDirection == LayoutDirection.Rtl
        for (i in 0 until SEGMENT_COUNT) {
            val segmentColor = if (ramp) {
                rampSegmentColor(i, neutral, saturated)
            } else {
                // Fractional coverage: bar i fills as animatedFilled moves past i.
                val coverage = (animatedFilled - i).coerceIn(0f, 1f)
                // Example: animatedFilled = 2.5 leaves bars 0–1 fully filled, bar 2 half blended
                // and bars 3–4 empty.
                if (coverage <= 0f) emptyColor else lerp(emptyColor, filledColor, coverage)
            }
            val slot = if (rtl) SEGMENT_COUNT - 1 - i else i
            drawRoundRect(
                color = segmentColor,
                topLeft = Offset(x = slot * (barWidth + gapPx), y = 0f),
                size = Size(barWidth, size.height),
                cornerRadius = radius,
            )
        }
    }
}

/** One bar's color in ramp mode: the color of its load band, at an alpha that climbs from 22% to 100%. */
private fun rampSegmentColor(index: Int, neutral: Color, saturated: Color): Color {
    // Bar stops are 20, 40, 60, 80 and 100 percent; each bar takes the hue serverLoadLevel assigns
    // at its stop.
    val stopPercent = (index + 1) * 20
    val hue = if (serverLoadLevel(stopPercent) == ServerLoadLevel.SATURATED) saturated else neutral
    // Alpha is 0.22 + 0.78·step, so bar 0 gets 0.22 + 0.78·0.2 = 0.376 and bar 4 gets 1.0.
    val step = (index + 1).toFloat() / SEGMENT_COUNT
    return hue.copy(alpha = RAMP_MIN_ALPHA + (1f - RAMP_MIN_ALPHA) * step)
}

/**
 * Server load info chip: a ramp-mode meter, the [label] and an info icon in one
 * click target that runs [onClick].
 */
@Composable
fun ServerLoadLegend(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The meter gets 100% so all five bars count as filled. Ramp mode colors bars by index, so
    // this value only drives the unused fill animation.
    LegendChip(
        label = label,
        description = stringResource(Res.string.servers_load_info_title),
        onClick = onClick,
        modifier = modifier,
        leading = { ServerLoadMeter(loadPercent = 100, level = serverLoadLevel(100), ramp = true) },
    )
}

/**
 * Tappable info chip (`[leading…] [label] [info icon]`). The whole chip is one click target and its
 * semantics are replaced by [description].
 */
@Composable
fun LegendChip(
    label: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
) {
    // One source is shared by pressScale and clickable, so the scale and the indication react to
    // the same press.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current

    // Clip comes before clickable so the indication stays inside the pill. Padding comes after it
    // so the padded area is part of the touch target. Semantics are cleared last so the label text
    // is not announced apart from description.
    Row(
        modifier = modifier
            .pressScale(0.98f, interactionSource)
            .clip(VpnRadius.pillShape)
            .tvFocusRing(VpnRadius.pillShape)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = onClick,
            )
            .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs)
            .clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Optional leading indicator, then the label, then the info icon.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(LabelGap))
        }
        // The label may shrink but never grows past its text; a long label ellipsizes.
        Text(
            text = label,
            modifier = Modifier.weight(1f, fill = false),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.width(LabelGap))
        // The icon is decorative; the chip's description covers it.
        Icon(
            imageVector = HugeIcons.informationCircle,
            contentDescription = null,
            modifier = Modifier.size(LegendInfoIconSize),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Text color for the numeric load label: the error ink when the server is
 * saturated, otherwise the neutral `onSurfaceVariant` ink.
 */
@Composable
private fun loadContentColor(level: ServerLoadLevel): Color = when (level) {
    ServerLoadLevel.SATURATED -> vpnColors().statusErrorInk
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * How many of the five bars are lit for [loadPercent]: one per 20% band, rounded up
 * (21..40 → 2), clamped to 1..5.
 */
private fun filledSegments(loadPercent: Int): Int {
    // segmentSize is 20. Integer division with +19 rounds up: 0 → 1 after clamping, 20 → 1, 21 →
    // 2, 41 → 3, 150 → 5. A negative value also clamps to 1, so at least one bar is always lit.
    val segmentSize = 100 / SEGMENT_COUNT
    return ((loadPercent + segmentSize - 1) / segmentSize).coerceIn(1, SEGMENT_COUNT)
}

/**
 * The same string is used for the visible label and the spoken description. It is not clamped, so
 * 150 reads "150%".
 */
private fun loadPercentLabel(loadPercent: Int): String =
    "$loadPercent%"

// Number of bars in the meter.
private const val SEGMENT_COUNT = 5

/** Alpha of the first bar in ramp mode. */
private const val RAMP_MIN_ALPHA = 0.22f

private val SegmentWidth = 3.dp
private val SegmentHeight = 8.dp
private val SegmentGap = 2.dp

private val TvSegmentWidth = 5.dp
private val TvSegmentHeight = 14.dp
private val TvSegmentGap = 3.dp

private val LabelGap = 5.dp
private val LegendInfoIconSize = 12.dp
private val LabelMinWidth = 30.dp
private val TvLabelMinWidth = 42.dp
