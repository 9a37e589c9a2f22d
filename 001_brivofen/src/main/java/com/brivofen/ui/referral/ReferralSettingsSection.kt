/*
 * Shows the Bonuses block of Settings for the referral program, driven by two flows from the
 * referral repository held in the UI graph. ReferralSettingsSection collects the program state and
 * the intro-seen flag, keeps the program only when it is enabled and the user is eligible, and
 * wraps ReferralSettingsSectionContent in an AnimatedVisibility. The content then draws a header
 * and a group of clickable rows from plain values. Both flows are collected with lifecycle
 * awareness, so they stop updating while the lifecycle is below started.
 */
package com.brivofen.ui.referral

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsBadgeStyle
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.localIsTv
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.di.localUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_badge_new
import com.brivofen.ui.resources.referral_enter_code_title
import com.brivofen.ui.resources.referral_title
import com.brivofen.ui.resources.settings_section_bonuses

import org.jetbrains.compose.resources.stringResource

/**
 * Entry point in Settings → Bonuses. Renders the "Referral program" row (opens
 * the referral screen) and, when the user can still claim one, the "Enter a
 * friend's code" row. The whole section is only visible while the program is
 * enabled and the user is eligible.
 */
@Composable
fun ReferralSettingsSection(
    onOpenReferrals: () -> Unit,
    onEnterFriendCode: () -> Unit,
) {
    val uiGraph = localUiGraph.current
    val repository = uiGraph.referralRepository
    // Collecting without an initial value needs a StateFlow, so the first frame already has the
    // current state.
    val state by repository.state.collectAsStateWithLifecycle()
    val introSeen by repository.introSeen.collectAsStateWithLifecycle()
    // The safe cast yields null for any program variant other than Enabled, which hides the whole
    // section.
    val program = state.program as? ReferralProgram.Enabled
    // Only shown while the user is eligible.
    val enabled = program?.takeIf { state.eligible }
    val isTv = localIsTv.current
    val reducedMotion = localReducedMotion.current

    // This is false in both cases that produce null: the program is not Enabled, or the user is
    // not eligible.
    val showSection = enabled != null
    AnimatedVisibility(
        visible = showSection,
        enter =
            expandVertically(
                animationSpec = tweenOrSnap(220, reducedMotion, AnimationConstants.Easings.inOut),
            ) + fadeIn(animationSpec = fadeSpec(220, reducedMotion)),
        // Appears animated, disappears instantly.
        exit = ExitTransition.None,
    ) {
        // The null check is repeated so the lambda gets a non-null Enabled by smart cast. Because
        // the exit is None, the content is removed at once and never draws while enabled is null.
        if (enabled != null) {
            Column {
                ReferralSettingsSectionContent(
                    program = enabled,
                    introSeen = introSeen,
                    isTv = isTv,
                    onOpen = onOpenReferrals,
                    onEnterCode = onEnterFriendCode,
                )
            }
        }
    }
}

/**
 * Takes ready values instead of reading the repository, so callers decide where the state comes
 * from.
 */
@Composable
fun ReferralSettingsSectionContent(
    program: ReferralProgram.Enabled,
    introSeen: Boolean,
    isTv: Boolean,
    onOpen: () -> Unit,
    onEnterCode: () -> Unit,
) {
    SettingsSectionHeader(text = stringResource(Res.string.settings_section_bonuses))
    SettingsGroup {
        SettingsClickableRow(
            ClickableRowParams(
                title = stringResource(Res.string.referral_title),
                onClick = onOpen,
                subtitle = referralSettingsSubtitle(program),
                // Shown until the intro has been seen.
                badgeText =
                    if (!introSeen && program.introAvailable) {
                        // Both conditions must hold: an unseen intro with introAvailable false
                        // gives no badge.
                        stringResource(Res.string.referral_badge_new)
                    } else {
                        null
                    },
                badgeStyle = SettingsBadgeStyle.New,
            ),
        )
        // The second row needs canClaim true and a non-TV device. The divider sits inside the
        // check, so it only appears between two rows.
        if (program.invited.canClaim && !isTv) {
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.referral_enter_code_title),
                    onClick = onEnterCode,
                    subtitle = referralEnterCodeSubtitle(program.maxRefereeDays),
                ),
            )
        }
    }
}
