package com.brivofen.ui.whitelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_quota_header
import com.brivofen.ui.resources.whitelist_quota_header_no_date
import com.brivofen.ui.resources.whitelist_quota_meter_description
import com.brivofen.ui.resources.whitelist_quota_resets_on

import org.jetbrains.compose.resources.stringResource

/**
 * The whitelist quota meter: a thin progress bar (accent ink at low usage, tertiary once
 * near the limit, and status error ink once exhausted or at the limit) below a
 * "used of limit" header line.
 *
 * Accessibility: the whole meter is cleared of child semantics and replaced by one
 * description carrying the same figures (plus the reset date when known), with a
 * ProgressBarRangeInfo so the bar still announces its 0-100% value.
 */
@Composable
fun WhitelistQuotaMeter(
    quota: WhitelistQuota,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    // Both figures share the unit chosen from the limit, so used and limit read in the same unit
    // even when usage is far below the limit.
    val unit = siUnitFor(quota.limitBytes)
    val usedFigure = siSizeText(siSize(quota.usedBytes, unit))
    val limitFigure = siSizeText(siSize(quota.limitBytes, unit))
    val resetsAt = quota.resetsAtEpochSeconds
    // A reset time of zero or below counts as unknown, so no date is formatted and the header
    // falls back to the string without a date.
    val resetDate = if (resetsAt > 0L) rememberResetDate(resetsAt) else null
    val headerText = if (resetDate != null) {
        stringResource(Res.string.whitelist_quota_header, usedFigure, limitFigure, resetDate)
    } else {
        stringResource(Res.string.whitelist_quota_header_no_date, usedFigure, limitFigure)
    }
    val figuresText = stringResource(
        Res.string.whitelist_quota_meter_description,
        usedFigure,
        limitFigure,
    )
    // The spoken description adds the reset sentence under the same condition as the header, so
    // screen readers and the visible text carry the same facts.
    val meterDescription = if (resetDate != null) {
        figuresText + ". " + stringResource(Res.string.whitelist_quota_resets_on, resetDate)
    } else {
        figuresText
    }
    val fraction = quota.usedFraction
    val barHeight = if (large) TvBarHeight else BarHeight
    val labelStyle = if (large) {
        MaterialTheme.typography.titleSmall
    } else {
        MaterialTheme.typography.bodySmall
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                contentDescription = meterDescription
                progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f)
            },
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
    ) {
        Text(
            text = headerText,
            style = labelStyle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The fill color comes from the quota's own flags and byte counts, not from the fraction,
        // so color and bar length are decided separately.
        QuotaBar(fraction = fraction, fill = barColor(quota), height = barHeight)
    }
}

/**
 * The determinate bar: a pill-shaped track in the theme's switch-track-off color with a
 * [fraction]-wide fill in [fill].
 */
@Composable
private fun QuotaBar(fraction: Float, fill: Color, height: Dp) {
    // Track and fill are clipped to the same pill shape, so the fill's leading edge stays rounded
    // like the track.
    val shape = VpnRadius.pillShape
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(vpnColors().switchTrackOff),
    ) {
        // Nothing is drawn over the track at 0f; only a positive fraction gets a fill.
        if (fraction > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .clip(shape)
                    .background(fill),
            )
        }
    }
}

/**
 * The fill color: accent ink while there is headroom, [tertiary][androidx.compose.material3.ColorScheme.tertiary]
 * once the quota is near its limit, and status error ink once it is exhausted or usage has
 * reached the limit.
 */
@Composable
private fun barColor(quota: WhitelistQuota): Color = when {
    // An exhausted quota, or usage at or past the limit, reads as the hard error.
    quota.exhausted || quota.usedBytes >= quota.limitBytes -> vpnColors().statusErrorInk
    // This branch is reached only when usage is below the limit and the quota is not exhausted, so
    // the error color always wins over the near-limit color.
    quota.isNearLimit -> MaterialTheme.colorScheme.tertiary
    else -> vpnColors().accentInk
}

/** The bar's height by default: 4dp. */
private val BarHeight = 4.dp

/** The bar's height in the large (TV) layout: thicker. */
private val TvBarHeight = 6.dp
