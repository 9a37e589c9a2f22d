/*
 * Builds two referral sections with Compose: a reward table and a block of statistics.
 * ReferralRewardsSection turns a list of ReferralReward into a header row plus one data row per
 * reward, followed by a footnote picked from the paused flag and the yearly cap. RewardRow and
 * RewardCell share the same column weights and padding, so every row lines up into three equal
 * columns. ReferralStatsSection shows three equal-height tiles, then a yearly progress bar and a
 * debt callout, each only when its numbers are positive. The private constants at the end set the
 * column weight, the digit style, the bar height and the label shrink range.
 */
package com.brivofen.ui.referral

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.data.referral.ReferralReward
import com.brivofen.data.referral.ReferralStats
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_debt
import com.brivofen.ui.resources.referral_rewards_col_friend
import com.brivofen.ui.resources.referral_rewards_col_plan
import com.brivofen.ui.resources.referral_rewards_col_you
import com.brivofen.ui.resources.referral_rewards_header
import com.brivofen.ui.resources.referral_rewards_note
import com.brivofen.ui.resources.referral_rewards_note_plain
import com.brivofen.ui.resources.referral_rewards_paused_note
import com.brivofen.ui.resources.referral_stats_earned
import com.brivofen.ui.resources.referral_stats_header
import com.brivofen.ui.resources.referral_stats_invited
import com.brivofen.ui.resources.referral_stats_paid
import com.brivofen.ui.resources.referral_stats_year
import com.brivofen.ui.resources.referral_tv_reward_line

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * dividerEnd becomes the end padding of each divider placed before a data row; the header row gets
 * no divider above it.
 */
@Composable
fun ReferralRewardsSection(
    rewards: List<ReferralReward>,
    yearCap: Int,
    paused: Boolean,
    dividerEnd: Dp,
) {
    // An empty list draws nothing at all, not even the section header or the footnote below the
    // table.
    if (rewards.isEmpty()) return
    SettingsSectionHeader(stringResource(Res.string.referral_rewards_header))
    SettingsGroup {
        // A null description tells RewardRow to use header styling and to expose no spoken
        // description for this row.
        RewardRow(
            plan = stringResource(Res.string.referral_rewards_col_plan),
            you = stringResource(Res.string.referral_rewards_col_you),
            friend = stringResource(Res.string.referral_rewards_col_friend),
            description = null,
        )
        for (reward in rewards) {
            SettingsDivider(modifier = Modifier.padding(end = dividerEnd))
            // The plan, you and friend strings are built once and reused for both the visible
            // cells and the spoken line, so a screen reader hears the same values that are shown.
            val plan = referralPeriodName(reward.periodDays)
            // На паузе бонус приглашающего показывается как 0 дней.
            val you = referralRewardDays(if (paused) 0 else reward.referrerDays)
            val friend = referralRewardDays(reward.refereeDays)
            RewardRow(
                plan = plan,
                you = you,
                friend = friend,
                description = stringResource(
                    Res.string.referral_tv_reward_line,
                    plan, you, friend,
                ),
            )
        }
    }
    // Paused wins over the cap, so paused with yearCap 365 still shows the paused note. yearCap is
    // passed twice: first to pick the plural form, then as the format argument. A cap of zero or
    // less falls through to the plain note.
    val note = when {
        paused -> stringResource(Res.string.referral_rewards_paused_note)
        yearCap > 0 -> pluralStringResource(Res.plurals.referral_rewards_note, yearCap, yearCap).withUnbreakableNumbers()
        else -> stringResource(Res.string.referral_rewards_note_plain)
    }
    Text(
        text = note,
        modifier = Modifier.padding(
            start = VpnSpacing.lg,
            top = VpnSpacing.sm,
            end = VpnSpacing.lg,
        ),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Строка без описания — заголовок таблицы.
@Composable
private fun RewardRow(plan: String, you: String, friend: String, description: String?) {
    // Header mode depends only on the description being null; plan, you and friend play no part in
    // it.
    val header = description == null
    // The "tnum" feature gives every digit the same width, so day counts in the right-aligned
    // columns stay aligned from row to row.
    val style = if (header) MaterialTheme.typography.labelMedium
    else MaterialTheme.typography.bodyLarge.copy(
        fontFeatureSettings = TABULAR_FIGURES,
    )
    val color = if (header) MaterialTheme.colorScheme.onSurfaceVariant
    else MaterialTheme.colorScheme.onSurface
    // clearAndSetSemantics drops the three child Text nodes from accessibility and leaves one node
    // for the row. A data row carries the combined description, while the header row is left with
    // no content description, so its column titles are not read out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { if (description != null) this.contentDescription = description }
            .padding(
                horizontal = VpnSpacing.lg,
                vertical = if (header) VpnSpacing.sm else VpnSpacing.md,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The plan column weight and each day column's weight are all 1f, so the row width is
        // split into three equal parts.
        Text(plan, modifier = Modifier.weight(PLAN_COLUMN_WEIGHT), color = color, style = style)
        RewardCell(you, style, header)
        RewardCell(friend, style, header)
    }
}

/**
 * The RowScope receiver makes weight available. Text is aligned to the end so numbers sit flush
 * right. Header cells pass a null fontWeight and keep the style's own weight, while data cells use
 * Medium.
 */
@Composable
private fun RowScope.RewardCell(text: String, style: TextStyle, header: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .weight(1f)
            .padding(start = VpnSpacing.sm),
        style = style,
        color = if (header) MaterialTheme.colorScheme.onSurfaceVariant
        else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (header) null else FontWeight.Medium,
        textAlign = TextAlign.End,
    )
}

@Composable
fun ReferralStatsSection(stats: ReferralStats) {
    SettingsSectionHeader(stringResource(Res.string.referral_stats_header))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(horizontal = VpnSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // IntrinsicSize.Min + fillMaxHeight растягивают все три плашки
        // до высоты самой высокой.
        val tileModifier = Modifier
            .weight(1f)
            .fillMaxHeight()
        // Each tile shows its Int through toString. In order they are attributed, paid and
        // daysTotal.
        StatTile(stats.attributed, stringResource(Res.string.referral_stats_invited), tileModifier)
        StatTile(stats.paid, stringResource(Res.string.referral_stats_paid), tileModifier)
        StatTile(stats.daysTotal, stringResource(Res.string.referral_stats_earned), tileModifier)
    }
    // Both checks matter. A zero cap would make the fraction in YearProgress a division by zero,
    // and zero days hides the bar instead of drawing an empty one.
    if (stats.yearCap > 0 && stats.daysThisYear > 0) {
        YearProgress(
            daysThisYear = stats.daysThisYear,
            yearCap = stats.yearCap,
            modifier = Modifier.padding(
                start = VpnSpacing.lg,
                top = VpnSpacing.lg,
                end = VpnSpacing.lg,
            ),
        )
    }
    // debtDays is passed twice: once to choose the plural form and once to fill the text.
    if (stats.debtDays > 0) {
        val debtDays = stats.debtDays
        SettingsInfoCallout(
            pluralStringResource(Res.plurals.referral_debt, debtDays, debtDays).withUnbreakableNumbers(),
            modifier = Modifier.padding(
                start = VpnSpacing.lg,
                top = VpnSpacing.lg,
                end = VpnSpacing.lg,
            ),
        )
    }
}

/**
 * clip comes before background, so the fill takes the callout shape. padding comes after both, so
 * the fill reaches the tile edges and only the content is inset.
 */
@Composable
private fun StatTile(value: Int, label: String, modifier: Modifier) {
    // Число и лейбл объединяются в один узел доступности.
    Column(
        modifier = modifier
            .clip(VpnRadius.calloutShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .semantics(mergeDescendants = true) {}
            .padding(VpnSpacing.md),
    ) {
        // The number stays on one line with equal-width digits and no auto-size, unlike the label
        // below it.
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.headlineSmall.copy(
                fontFeatureSettings = TABULAR_FIGURES,
            ),
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
        // Однословный лейбл держится в одной строке и ужимается шагами
        // StepBased auto-size; многословный переносится на две строки.
        val singleWord = label.none(Char::isWhitespace)
        Text(
            text = label,
            modifier = Modifier.padding(top = VpnSpacing.xxs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            autoSize = if (singleWord) {
                // Sizes drop from bodySmall's size to 9.sp in 0.5.sp steps. If bodySmall is 12.sp,
                // the candidates run 12, 11.5, 11 and so on down to 9.
                TextAutoSize.StepBased(
                    minFontSize = STAT_LABEL_MIN_SIZE,
                    maxFontSize = MaterialTheme.typography.bodySmall.fontSize,
                    stepSize = STAT_LABEL_STEP,
                )
            } else {
                null
            },
            overflow = TextOverflow.Ellipsis,
            maxLines = if (singleWord) 1 else 2,
        )
    }
}

@Composable
private fun YearProgress(daysThisYear: Int, yearCap: Int, modifier: Modifier) {
    // For example, 90 days with a cap of 365 gives about 0.247, and 400 days is clamped to 1.
    val fraction = (daysThisYear.toFloat() / yearCap).coerceIn(0f, 1f)
    val reducedMotion = LocalReducedMotion.current
    // The animated value only drives the fill width. progressSemantics below gets the unanimated
    // fraction, so accessibility reports the target value at once.
    val animated by animateFloatAsState(
        targetValue = fraction,
        animationSpec = tweenOrSnap(
            durationMs = 320,
            reduced = reducedMotion,
        ),
        label = "referral_year_progress",
    )
    val colors = vpnColors()
    Column(modifier = modifier) {
        // yearCap picks the plural form, while daysThisYear and yearCap, in that order, fill the
        // format arguments.
        Text(
            text = pluralStringResource(Res.plurals.referral_stats_year, yearCap, daysThisYear, yearCap).withUnbreakableNumbers(),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The outer box is the track. It is clipped to a pill before its background is drawn, and
        // it carries the progress semantics for the whole bar.
        Box(
            modifier = Modifier
                .padding(top = VpnSpacing.sm)
                .fillMaxWidth()
                .height(PROGRESS_HEIGHT)
                .clip(VpnRadius.pillShape)
                .background(colors.switchTrackOff)
                .progressSemantics(fraction),
        ) {
            // Акцентная заливка поверх трека.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(animated)
                    .clip(VpnRadius.pillShape)
                    .background(colors.accent),
            )
        }
    }
}

/**
 * The plan column's share of the row width, set against the 1f given to each day cell.
 */
private const val PLAN_COLUMN_WEIGHT = 1f
/**
 * "tnum" is the OpenType tag for tabular figures and is used by both the reward rows and the stat
 * tiles.
 */
private const val TABULAR_FIGURES = "tnum"
private val PROGRESS_HEIGHT = 6.dp
/**
 * This is the lower bound of the single-word label's auto-size range; below it the label is cut
 * off with an ellipsis.
 */
private val STAT_LABEL_MIN_SIZE = 9.sp
/**
 * The shrink step for StepBased auto-size. Smaller steps give more sizes to try between the
 * maximum and 9.sp.
 */
private val STAT_LABEL_STEP = 0.5.sp
