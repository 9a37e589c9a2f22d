/*
 * Draws a data-allowance meter: a headline, a bar split into a monthly segment and an optional
 * packs segment, a legend and a caption. WhitelistQuotaMeter derives an AllowanceSplit from the
 * quota once, then passes it to allowanceLines for all text and to allowanceTint for colours.
 * AllowanceBar animates the used byte count and hands it to drawSegments. drawSegments lays the
 * segments out with segmentWidths and fills usage from the start edge, one segment after another.
 * The whole column is exposed to accessibility as a single node that carries the spoken text and
 * the progress value.
 */
package com.brivofen.ui.whitelist

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_quota_available
import com.brivofen.ui.resources.whitelist_quota_free_used_of
import com.brivofen.ui.resources.whitelist_quota_left_of
import com.brivofen.ui.resources.whitelist_quota_limit_renews
import com.brivofen.ui.resources.whitelist_quota_limit_until
import com.brivofen.ui.resources.whitelist_quota_meter_description
import com.brivofen.ui.resources.whitelist_quota_monthly
import com.brivofen.ui.resources.whitelist_quota_monthly_with_reset
import com.brivofen.ui.resources.whitelist_quota_packs
import com.brivofen.ui.resources.whitelist_quota_resets_on
import com.brivofen.ui.resources.whitelist_quota_used_of
import com.brivofen.ui.resources.whitelist_quota_used_up

// Bar geometry; the [large] meter uses the Tv* variants.
private val BarHeight = 4.dp
private val TvBarHeight = 8.dp
private val SegmentGap = 2.dp
private val TvSegmentGap = 3.dp

// Narrowest a bar segment may be drawn when there are several segments.
private val MinSegmentWidth = 12.dp
/**
 * Diameter of the round legend key; the large meter uses TvLegendDotSize.
 */
private val LegendDotSize = 8.dp
private val TvLegendDotSize = 10.dp

// Joins visible text fragments.
private const val VISIBLE_SEPARATOR = " · "

private const val SPOKEN_SEPARATOR = ", "

// Joins sentences of the spoken description.
private const val SPOKEN_SENTENCE = ". "

/**
 * Unicode no-break space; nonBreaking and nonBreakingDate put it in place of ordinary spaces to
 * stop a line wrapping there.
 */
private const val NO_BREAK_SPACE = '\u00A0'

/**
 * Allowance meter: a headline, a segmented usage bar, an optional legend and a caption.
 *
 * Everything textual is derived from one [AllowanceSplit], so the figures, the legend and the
 * spoken description agree about what is left.
 */
@Composable
fun WhitelistQuotaMeter(
    quota: WhitelistQuota,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    // Keyed on quota, so the split is recomputed only when a quota that is not equal arrives.
    val split = remember(quota) { AllowanceSplit.of(quota) }
    // Not remembered, because the lines read string resources and must follow locale changes on
    // recomposition.
    val lines = allowanceLines(quota, split)
    val tint = allowanceTint(split)
    // The spoken description is the headline followed by every spoken detail.
    val spoken = stringResource(Res.string.whitelist_quota_meter_description, lines.headline) +
        SPOKEN_SENTENCE +
        lines.spokenDetails().joinToString(SPOKEN_SENTENCE)
    // Shared by the legend lines and the caption so both detail rows keep the same size.
    val detailStyle = if (large) MaterialTheme.typography.bodyLarge
        else MaterialTheme.typography.bodySmall
    Column(
        // The whole meter is announced as one node with the spoken description and progress.
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                // clearAndSetSemantics also drops the child Text semantics, so the headline and
                // legend are not read a second time.
                contentDescription = spoken
                // usedShare is reported against 0..1, so for example 0.25 is announced as a
                // quarter used.
                progressBarRangeInfo = ProgressBarRangeInfo(split.usedShare, 0f..1f)
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = lines.headline,
            style = if (large) MaterialTheme.typography.titleLarge
                else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = vpnColors().textPrimary,
        )
        Spacer(Modifier.height(if (large) VpnSpacing.md else VpnSpacing.sm))
        AllowanceBar(
            split = split,
            tint = tint,
            height = if (large) TvBarHeight else BarHeight,
            gap = if (large) TvSegmentGap else SegmentGap,
        )
        Spacer(Modifier.height(if (large) VpnSpacing.md else VpnSpacing.sm))
        // One legend key per segment; the first key carries the monthly tint, the second the packs tint.
        if (lines.legend.isNotEmpty()) {
            // FlowRow lets the second legend key move to a new line when both do not fit across
            // the width.
            FlowRow(
                modifier = Modifier.padding(bottom = VpnSpacing.xxs),
                horizontalArrangement = Arrangement.spacedBy(
                    if (large) VpnSpacing.lg else VpnSpacing.md,
                ),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.xxs),
            ) {
                // The legend is either empty or exactly [monthly, packs], so index 0 gets the
                // monthly colour and every other index the packs colour.
                lines.legend.forEachIndexed { index, item ->
                    LegendLine(
                        item = item,
                        dot = if (index == 0) tint.monthly else tint.packs,
                        style = detailStyle,
                        large = large,
                    )
                }
            }
        }
        // The caption lines, joined into one run.
        if (lines.caption.isNotEmpty()) {
            Text(
                text = lines.caption.joinToString(VISIBLE_SEPARATOR),
                style = detailStyle,
                color = vpnColors().textSecondary,
            )
        }
    }
}

/**
 * Whether [quota] has pack allowance left to show in the meter.
 */
val WhitelistQuota.meterShowsPacks: Boolean
    get() = packRemainingBytes > 0L

/**
 * Builds the headline, caption and legend for the meter. Without packs the caption carries the
 * used-of line and the reset date; with packs the legend shows the monthly and pack figures and
 * the caption carries the limit date.
 */
@Composable
private fun allowanceLines(quota: WhitelistQuota, split: AllowanceSplit): AllowanceLines {
    // The used or left figure and the window limit are both scaled to the unit picked for the
    // window size, so the two numbers in the used-of and left-of strings share one unit.
    val windowUnit = siUnitFor(split.windowBytes)
    val windowLimit = siSizeText(siSize(split.windowBytes, windowUnit))
    // A zero or negative timestamp means there is no reset date; the null then leaves the date
    // line out through listOfNotNull.
    val resetDate = quota.resetsAtEpochSeconds
        .takeIf { it > 0L }
        ?.let { rememberResetDate(it) }
    // Once the allowance is used up, no byte figure is shown; otherwise leftBytes is formatted in
    // a unit picked for its own size.
    val headline = if (split.usedUp) {
        stringResource(Res.string.whitelist_quota_used_up)
    } else {
        stringResource(Res.string.whitelist_quota_available, siSizeText(siSize(split.leftBytes)))
    }
    // Without packs the legend is empty, so the meter shows no FlowRow and the caption holds up to
    // two lines.
    if (!split.hasPacks) {
        // Free plans get their own used-of wording; the arguments stay the same.
        val usedOf = if (quota.isFreePlan) {
            Res.string.whitelist_quota_free_used_of
        } else {
            Res.string.whitelist_quota_used_of
        }
        val caption = listOfNotNull(
            stringResource(
                usedOf,
                siNumberText(siSize(quota.windowUsedBytes, windowUnit)),
                windowLimit,
            ),
            resetDate?.let { date ->
                nonBreaking(
                    stringResource(Res.string.whitelist_quota_resets_on, date),
                )
            },
        )
        return AllowanceLines(headline, caption, emptyList())
    }
    // The monthly label wording depends on whether the split marks the window as resetting.
    val monthlyFormat = if (split.withReset) {
        Res.string.whitelist_quota_monthly_with_reset
    } else {
        Res.string.whitelist_quota_monthly
    }
    val monthly = LegendItem(
        label = stringResource(monthlyFormat),
        figure = stringResource(
            Res.string.whitelist_quota_left_of,
            siNumberText(siSize(split.windowLeftBytes, windowUnit)),
            windowLimit,
        ),
    )
    val packs = LegendItem(
        stringResource(Res.string.whitelist_quota_packs),
        siSizeText(siSize(split.packLeftBytes)),
    )
    // With packs the caption has at most one line, the date line, and is empty when there is no
    // reset date.
    val caption = listOfNotNull(
        resetDate?.let { date ->
            nonBreakingDate(
                if (split.withReset) {
                    stringResource(Res.string.whitelist_quota_limit_until, date)
                } else {
                    stringResource(Res.string.whitelist_quota_limit_renews, date)
                },
                date,
            )
        },
    )
    // The order [monthly, packs] must match the index-based dot colours in WhitelistQuotaMeter and
    // the segment order in AllowanceBar.
    return AllowanceLines(headline, caption, listOf(monthly, packs))
}

// Replaces every space with a no-break space so the text never wraps.
private fun nonBreaking(text: String): String = text.replace(' ', NO_BREAK_SPACE)

// Only the space right before the date becomes a no-break space, keeping the date with the word before it.
private fun nonBreakingDate(text: String, date: String): String = text.replace(" $date", "$NO_BREAK_SPACE$date")

/** Colours for the bar: the monthly segment turns tertiary when [AllowanceSplit.warning] is set,
 *  and the used fill turns to error ink once the allowance is used up. */
@Composable
private fun allowanceTint(split: AllowanceSplit): AllowanceTint {
    val colors = vpnColors()
    // Colour of the monthly segment and its legend dot.
    val monthly = if (split.warning) MaterialTheme.colorScheme.tertiary else colors.textSecondary
    return AllowanceTint(
        monthly = monthly,
        packs = colors.statusConnected,
        used = if (split.usedUp) colors.statusErrorInk else colors.switchTrackOff,
    )
}

/**
 * Draws the segmented bar, with the used amount animated as a Float byte count.
 */
@Composable
private fun AllowanceBar(split: AllowanceSplit, tint: AllowanceTint, height: Dp, gap: Dp) {
    val reduced = LocalReducedMotion.current
    // Keying on the segment sizes rebuilds the animation state when they change.
    // animateFloatAsState then starts at the new target, so the fill jumps rather than sliding
    // across a scale that no longer applies.
    val usedBytes by key(split.windowBytes, split.packBytes) {
        animateFloatAsState(
            targetValue = split.usedBytes.toFloat(),
            animationSpec = tweenOrSnap(320, reduced, AnimationConstants.Easings.inOut),
            label = "allowance_used",
        )
    }
    // The pack segment is drawn only when the split has packs, which matches the two-item legend.
    val segments = if (split.hasPacks) {
        listOf(split.windowBytes to tint.monthly, split.packBytes to tint.packs)
    } else {
        listOf(split.windowBytes to tint.monthly)
    }
    Canvas(modifier = Modifier.fillMaxWidth().height(height)) {
        // Mirrored horizontally in RTL so the segments run from the start edge.
        scale(if (layoutDirection == LayoutDirection.Rtl) -1f else 1f, 1f) {
            // The animated Float is truncated to Long bytes; the gap is converted to pixels for
            // the current density.
            drawSegments(segments, usedBytes.toLong(), tint.used, gap.toPx())
        }
    }
}

/**
 * Draws each segment as a rounded pill in its colour, overlaid with the used share in [usedColor].
 */
private fun DrawScope.drawSegments(
    segments: List<Pair<Long, Color>>,
    usedBytes: Long,
    usedColor: Color,
    gapPx: Float,
) {
    // Widths are worked out once for the current canvas width; each pill's left edge then comes
    // from the running x.
    val widths = segmentWidths(segments.map { it.first }, size.width, gapPx, MinSegmentWidth.toPx())
    // A radius of half the bar height rounds each pill's ends into semicircles.
    val radius = CornerRadius(size.height / 2f)
    var x = 0f
    var bytesBefore = 0L
    // Example: segments of 10 GB and 5 GB with 12 GB used give shares (12−0)/10 → 1.0 and
    // (12−10)/5 = 0.4, so the first pill is full and the second is 40% filled.
    segments.forEachIndexed { index, (bytes, colour) ->
        val width = widths[index]
        // Usage fills segments in order from the start: a segment's fill is the part of the usage
        // that falls into its own span. A zero-byte segment gets no fill.
        val share = if (bytes <= 0L) {
            0f
        } else {
            ((usedBytes - bytesBefore).toDouble() / bytes)
                .coerceIn(0.0, 1.0)
                .toFloat()
        }
        val pill = Path().apply {
            addRoundRect(
                RoundRect(x, 0f, x + width, size.height, radius),
            )
        }
        // Clipping to the pill path makes both the base rectangle and the used rectangle take on
        // the rounded ends.
        clipPath(pill) {
            drawRect(colour, topLeft = Offset(x, 0f), size = Size(width, size.height))
            // A zero share draws no used rectangle, so an unused segment shows only its own
            // colour.
            if (share > 0f) {
                drawRect(usedColor, topLeft = Offset(x, 0f), size = Size(width * share, size.height))
            }
        }
        // bytesBefore and x move forward by this segment's bytes and by its width plus one gap,
        // ready for the next segment.
        bytesBefore += bytes
        x += width + gapPx
    }
}

/**
 * Splits [width] minus the gaps between the segments in proportion to [bytes]. With several
 * segments each is at least `minWidth` wide (capped by an even share); the width this takes is
 * taken from the wider segments in proportion to their size.
 */
private fun segmentWidths(bytes: List<Long>, width: Float, gap: Float, minWidth: Float): List<Float> {
    // Clamped so a canvas narrower than the gaps gives zero usable width rather than a negative
    // one.
    val usable = (width - gap * (bytes.size - 1)).coerceAtLeast(0f)
    val sum = bytes.sum().toFloat()
    // One segment takes all usable width; segments that all hold zero bytes share it evenly; an
    // empty list returns an empty list.
    return if (bytes.size < 2 || sum <= 0f) {
        bytes.map { usable / bytes.size }
    } else {
        // Capping the floor at an even share keeps n floors from ever exceeding the usable width.
        val floor = minWidth.coerceAtMost(usable / bytes.size)
        val raw = bytes.map { usable * it / sum }
        // Example: width 100, gap 2, minWidth 12 and bytes [95, 5] give usable 98, raw [93.1,
        // 4.9], floor 12 and deficit 7.1. The result is [93.1 − 7.1 = 86.0, 12], which still sums
        // to 98.
        val deficit = raw.sumOf { (floor - it).coerceAtLeast(0f).toDouble() }.toFloat()
        // Only segments above the floor give up width, each in proportion to its raw width. If
        // none is above the floor, the deficit is zero and wide is never divided by.
        val wide = raw.filter { it > floor }.sum()
        raw.map { w -> if (w <= floor) floor else w - deficit * w / wide }
    }
}

/**
 * One legend key: a coloured dot followed by "label · figure" on a single line.
 */
@Composable
private fun LegendLine(
    item: LegendItem,
    dot: Color,
    style: TextStyle,
    large: Boolean,
) {
    val dotSize = if (large) TvLegendDotSize else LegendDotSize
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(dotSize).background(dot, CircleShape))
        Spacer(Modifier.width(VpnSpacing.xs + VpnSpacing.xxs))
        Text(
            text = buildAnnotatedString {
                // The label is emphasised in primary ink; separator and figure use the text colour.
                withStyle(
                    SpanStyle(
                        color = vpnColors().textPrimary,
                        fontWeight = FontWeight.Medium,
                    ),
                ) { append(item.label) }
                // The separator and figure inherit the Text's secondary colour because only the
                // label is wrapped in a span.
                append(VISIBLE_SEPARATOR)
                append(item.figure)
            },
            style = style,
            color = vpnColors().textSecondary,
        )
    }
}
