/*
 * Renders the TV version of the referral screen from a single ReferralState, holding no state of
 * its own. ReferralTvScreen reports the screen as seen when inviting becomes possible, then hands
 * the same state to ReferralTvContent. ReferralTvContent centres a row with a Play-link QR code,
 * shown only for an enabled program that can invite, next to a text column with the title, the
 * state details and a Back button. TvStateDetails picks one branch by priority, and
 * TvProgramDetails draws the code, reward lines and stats for an enabled program.
 */
package com.brivofen.ui.referral

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.data.referral.ReferralProgram
import com.brivofen.data.referral.ReferralState
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.install.QrCodeBox
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_cannot_invite
import com.brivofen.ui.resources.referral_code_label
import com.brivofen.ui.resources.referral_disabled
import com.brivofen.ui.resources.referral_load_error
import com.brivofen.ui.resources.referral_qr_cd
import com.brivofen.ui.resources.referral_stats_earned
import com.brivofen.ui.resources.referral_stats_invited
import com.brivofen.ui.resources.referral_stats_paid
import com.brivofen.ui.resources.referral_title
import com.brivofen.ui.resources.referral_tv_back
import com.brivofen.ui.resources.referral_tv_reward_line
import com.brivofen.ui.resources.referral_tv_stat
import com.brivofen.ui.resources.referral_tv_text

import org.jetbrains.compose.resources.stringResource

/** Fixed QR edge. */
private val TV_QR_SIZE = 260.dp
/**
 * Caps the text column so long messages wrap instead of stretching across the screen.
 */
private val TV_TEXT_MAX_WIDTH = 460.dp
private val TV_SPINNER_SIZE = 24.dp
private val TV_SPINNER_STROKE = 2.dp
private val TV_CODE_LETTER_SPACING = 3.sp
/**
 * Makes every digit the same width, so the letter-spaced code keeps an even rhythm.
 */
private const val TABULAR_FIGURES = "tnum" // OpenType tabular figures
/**
 * Joins the three stat parts, giving "A · B · C".
 */
private const val STATS_SEPARATOR = " · "

/**
 * TV referral: the Play link QR on the left (only when invites are possible), and on the right the program
 * state — the code and reward lines, the subscribe callout, the disabled reason, a load error or a spinner.
 * Render-only; first focus on "Back".
 */
@Composable
fun ReferralTvScreen(state: ReferralState, onBack: () -> Unit, onSeen: () -> Unit, modifier: Modifier = Modifier) {
    // False for any program that is not Enabled. Because the effect is keyed on this value, onSeen
    // runs on first composition when it is already true, and again each time it flips from false
    // to true.
    val canInvite = (state.program as? ReferralProgram.Enabled)?.canInvite ?: false
    // Marks the referral as seen once inviting is available.
    LaunchedEffect(canInvite) { if (canInvite) onSeen() }
    // The content function has no side effects, so onSeen is triggered only here.
    ReferralTvContent(state, onBack, modifier)
}

@Composable
fun ReferralTvContent(state: ReferralState, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val enabled = state.program as? ReferralProgram.Enabled
    // Null unless the program is Enabled and canInvite is true. When enabled is null, the
    // comparison is false, so takeIf yields null rather than throwing.
    val links = enabled?.links.takeIf { enabled?.canInvite == true }
    // Each padding is the larger of the fixed spacing and the TV safe-area value, so content
    // clears both.
    Box(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(
                horizontal = maxOf(VpnSpacing.xxl, tvSafeHorizontal()),
                vertical = maxOf(VpnSpacing.xxl, tvSafeVertical()),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xxxl),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Without links, the row holds only the text column, which the Box still centres.
            if (links != null) {
                QrCodeBox(
                    payload = links.play,
                    contentDescription = stringResource(Res.string.referral_qr_cd),
                    modifier = Modifier.size(TV_QR_SIZE),
                )
            }
            Column(
                modifier = Modifier.widthIn(max = TV_TEXT_MAX_WIDTH),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(Res.string.referral_title),
                    color = vpnColors().textPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
                TvStateDetails(state, enabled)
                Spacer(Modifier.height(VpnSpacing.xl))
                VpnButton(
                    stringResource(Res.string.referral_tv_back), onBack,
                    modifier = Modifier.focusRequester(rememberTvInitialFocus()).tvFocusRing(VpnRadius.unifiedShape),
                    style = VpnButtonStyle.Subdued,
                )
            }
        }
    }
}

@Composable
private fun TvStateDetails(state: ReferralState, enabled: ReferralProgram.Enabled?) {
    // Order decides the branch. Enabled wins even if an error is set or eligible is false. A
    // Disabled or ineligible state shows the disabled line before any error. An error appears only
    // when no refresh is running, so a state with an error and refreshing true shows the spinner.
    // Everything else, such as a program that has not loaded yet, also shows the spinner.
    when {
        enabled != null -> TvProgramDetails(enabled)
        state.program == ReferralProgram.Disabled || !state.eligible -> TvLine(stringResource(Res.string.referral_disabled))
        state.error != null && !state.refreshing -> TvLine(stringResource(Res.string.referral_load_error))
        else -> CircularProgressIndicator(
            Modifier.padding(top = VpnSpacing.lg).size(TV_SPINNER_SIZE),
            strokeWidth = TV_SPINNER_STROKE,
        )
    }
}

@Composable
private fun TvProgramDetails(program: ReferralProgram.Enabled) {
    val code = program.codeDisplay
    // The code block needs both flags. A program with canInvite true but a null codeDisplay falls
    // through to the callout, just like one that cannot invite.
    if (program.canInvite && code != null) {
        TvLine(stringResource(Res.string.referral_tv_text))
        Text(
            stringResource(Res.string.referral_code_label),
            Modifier.padding(top = VpnSpacing.xl),
            color = vpnColors().textSecondary,
            style = MaterialTheme.typography.labelMedium,
        )
        // The semantics override makes screen readers speak referralCodeSpoken(code) instead of
        // the raw glyphs. maxLines keeps the large code on one line.
        Text(
            code,
            Modifier.semantics { contentDescription = referralCodeSpoken(code) },
            color = vpnColors().textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.displaySmall.copy(
                fontFeatureSettings = TABULAR_FIGURES,
                letterSpacing = TV_CODE_LETTER_SPACING,
            ),
        )
    } else {
        SettingsInfoCallout(stringResource(Res.string.referral_cannot_invite), Modifier.padding(top = VpnSpacing.md))
    }
    Spacer(Modifier.height(VpnSpacing.lg))
    // Reward lines appear only when inviting is possible. While referrerRewardsPaused is set, the
    // referrer share is shown as 0 and the referee share is left unchanged, so a reward with
    // referrerDays 30 and refereeDays 7 displays 0 and 7.
    if (program.canInvite) {
        program.rewards.forEach { reward ->
            Text(
                stringResource(
                    Res.string.referral_tv_reward_line,
                    referralPeriodName(reward.periodDays),
                    referralRewardDays(if (program.referrerRewardsPaused) 0 else reward.referrerDays),
                    referralRewardDays(reward.refereeDays),
                ),
                Modifier.padding(top = VpnSpacing.xxs),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    // Stats are shown for every Enabled program, including ones that cannot invite. Each value is
    // formatted with its label through referral_tv_stat.
    val stats = program.stats
    Text(
        listOf(
            stringResource(Res.string.referral_tv_stat, stringResource(Res.string.referral_stats_invited), stats.attributed),
            stringResource(Res.string.referral_tv_stat, stringResource(Res.string.referral_stats_paid), stats.paid),
            stringResource(Res.string.referral_tv_stat, stringResource(Res.string.referral_stats_earned), stats.daysTotal),
        ).joinToString(STATS_SEPARATOR),
        Modifier.padding(top = VpnSpacing.md),
        color = vpnColors().textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun TvLine(text: String) {
    // Shared style for the single-sentence status messages and the invite text, which keeps their
    // spacing and colour matched.
    Text(
        text,
        Modifier.padding(top = VpnSpacing.xs),
        color = vpnColors().textSecondary,
        style = MaterialTheme.typography.bodyLarge,
    )
}
