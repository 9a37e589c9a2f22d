/*
 * Renders the referral screen inside a titled scaffold with a back action, and picks one of three
 * bodies from model.state: the full program page, a centered notice, or a shimmering placeholder.
 * An enabled program goes to ReferralProgramPage, which centers a scrollable column capped at the
 * content width and hands it to ReferralProgramSections. Errors surface in two ways: as a
 * full-page notice when no program is present, or as a callout above an enabled program. In both
 * cases the retry action is dropped when the error is rate limiting.
 */
package com.brivofen.ui.referral

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.progressSemantics
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivofen.data.referral.ReferralLoadError
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.products.CalloutWithAction
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_retry
import com.brivofen.ui.resources.referral_cannot_invite
import com.brivofen.ui.resources.referral_disabled
import com.brivofen.ui.resources.referral_load_error
import com.brivofen.ui.resources.referral_refresh_error
import com.brivofen.ui.resources.referral_title

import org.jetbrains.compose.resources.stringResource

@Composable
fun ReferralScreenContent(
    model: ReferralScreenModel,
    actions: ReferralScreenActions,
    modifier: Modifier = Modifier,
) {
    ScreenScaffold(stringResource(Res.string.referral_title), modifier = modifier, onBack = actions.onBack) { padding ->
        val state = model.state
        val pageModifier = Modifier
            .fillMaxSize()
            .padding(padding)
        // Enabled and Disabled are matched first. Any other program value falls back to the
        // eligibility, error and refreshing flags, checked in that order.
        when (val program = state.program) {
            is ReferralProgram.Enabled -> ReferralProgramPage(program, model, actions, pageModifier)
            ReferralProgram.Disabled -> ReferralNotice(stringResource(Res.string.referral_disabled), pageModifier)
            else -> if (!state.eligible) {
                ReferralNotice(stringResource(Res.string.referral_disabled), pageModifier)
            } else if (state.error == null || state.refreshing) {
                ReferralSkeleton(pageModifier)
            } else {
                ReferralNotice(
                    stringResource(Res.string.referral_load_error),
                    modifier = pageModifier,
                    onRetry = actions.onRetry.takeIf { state.error != ReferralLoadError.RATE_LIMITED },
                )
            }
        }
    }
}

@Composable
private fun ReferralProgramPage(
    program: ReferralProgram.Enabled,
    model: ReferralScreenModel,
    actions: ReferralScreenActions,
    modifier: Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // The end inset is only added when the screen is wider than the capped content column. On
        // narrower screens it is 0.dp. The value is passed on to the rewards and activity
        // sections.
        val dividerEnd = if (maxWidth > VpnContentWidth.max) VpnSpacing.lg else 0.dp
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = VpnContentWidth.max).fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                ReferralProgramSections(program, model, actions, dividerEnd)
                // Adds dockClearance() of bottom space after the sections, inside the scrolling
                // column, so the last section can scroll up past that space.
                Spacer(Modifier.height(dockClearance()))
            }
        }
    }
}

@Composable
private fun ReferralProgramSections(
    program: ReferralProgram.Enabled,
    model: ReferralScreenModel,
    actions: ReferralScreenActions,
    dividerEnd: Dp,
) {
    // With an enabled program, a refresh error keeps the existing page and adds a callout above
    // it. Its loading flag mirrors refreshing, and its action is null for RATE_LIMITED.
    model.state.error?.let { error ->
        CalloutWithAction(
            text = stringResource(Res.string.referral_refresh_error),
            actionLabel = stringResource(Res.string.error_action_retry),
            loading = model.state.refreshing,
            onAction = actions.onRetry.takeIf { error != ReferralLoadError.RATE_LIMITED },
            modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
        )
    }
    val cardPadding = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm)
    // When inviting is not allowed, the invite card is replaced by an info callout, and the
    // rewards section further down is skipped as well.
    if (program.canInvite) {
        ReferralInviteCard(
            program,
            model.canShare,
            model.copied,
            actions.invite,
            cardPadding,
        )
    } else {
        SettingsInfoCallout(
            text = stringResource(Res.string.referral_cannot_invite),
            modifier = cardPadding,
        )
    }
    // A claimable invitation is shown above the rewards; otherwise it follows the activity.
    val invitedFirst = program.invited.canClaim
    if (invitedFirst) ReferralInvitedSection(program, actions.onEnterCode)
    if (program.canInvite) {
        ReferralRewardsSection(
            program.rewards,
            program.stats.yearCap,
            program.referrerRewardsPaused,
            dividerEnd,
        )
    }
    ReferralActivitySections(program, dividerEnd)
    // This and the earlier call use opposite conditions, so the invited section is rendered
    // exactly once.
    if (!invitedFirst) ReferralInvitedSection(program, actions.onEnterCode)
    // The how-it-works link gets a null action unless introAvailable is set, while the rules
    // action is always passed.
    ReferralFooterLinks(
        actions.onHowItWorks.takeIf { program.introAvailable },
        actions.onRules,
    )
}

@Composable
private fun ReferralNotice(text: String, modifier: Modifier, onRetry: (() -> Unit)? = null) {
    // The bottom dockClearance() padding shifts the centered area up, so the message is centered
    // in the space above that clearance rather than in the full page.
    Box(
        modifier = modifier.padding(start = VpnSpacing.xxl, end = VpnSpacing.xxl, bottom = dockClearance()),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = VpnContentWidth.max),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The retry button appears only when a callback was given. The default of null leaves
            // just the text.
            onRetry?.let {
                VpnButton(
                    text = stringResource(Res.string.error_action_retry),
                    onClick = it,
                    style = VpnButtonStyle.Secondary,
                )
            }
        }
    }
}

@Composable
private fun ReferralSkeleton(modifier: Modifier) {
    // One shimmer instance is created here and passed to every SkeletonBox below, so all the
    // placeholders share it.
    val shimmer = rememberShimmer()
    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .widthIn(max = VpnContentWidth.max)
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm)
                .progressSemantics(),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            // The placeholder layout is one tall card, an extra gap, a short header bar, then a
            // fixed number of row bars.
            SkeletonBox(height = SKELETON_CARD_HEIGHT, shape = VpnRadius.unifiedShape, shimmer = shimmer)
            Spacer(Modifier.height(VpnSpacing.lg))
            SkeletonBox(width = SKELETON_HEADER_WIDTH, height = SKELETON_HEADER_HEIGHT, shimmer = shimmer)
            repeat(SKELETON_ROWS) { SkeletonBox(height = SKELETON_ROW_HEIGHT, shimmer = shimmer) }
        }
    }
}

/**
 * With SKELETON_ROWS at 3 and 44.dp rows, the row bars take 132.dp plus the md gaps between them.
 * The card, at 312.dp, is the tallest block.
 */
private val SKELETON_CARD_HEIGHT = 312.dp
private val SKELETON_HEADER_WIDTH = 160.dp
private val SKELETON_HEADER_HEIGHT = 20.dp
private val SKELETON_ROW_HEIGHT = 44.dp
private const val SKELETON_ROWS = 3
