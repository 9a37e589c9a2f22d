/*
 * Shows the bonuses block of a settings screen, driven by the referral repository.
 * ReferralSettingsSection collects the repository's state and intro-seen flows and decides whether
 * an enabled program applies to this user. It then animates the block into view.
 * ReferralSettingsSectionContent draws a header and a banner, plus an optional row for entering a
 * friend's code. Both navigation callbacks pass through unchanged to the content.
 */
package com.brivofen.ui.referral

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_enter_code_title
import com.brivofen.ui.resources.settings_section_bonuses
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ReferralSettingsSection(
    onOpenReferrals: () -> Unit,
    onEnterFriendCode: () -> Unit,
) {
    // The repository comes from LocalUiGraph, so this must run inside a composition that provides
    // that local.
    val refRepo = LocalUiGraph.current.referralRepository
    // Collection pauses while the lifecycle is below STARTED, and each new emission recomposes the
    // section.
    val refState by refRepo.state.collectAsStateWithLifecycle()
    val introSeen by refRepo.introSeen.collectAsStateWithLifecycle()
    // The as? cast gives null for any program variant other than Enabled, which keeps the section
    // hidden.
    val enabled = refState.program as? ReferralProgram.Enabled
    // The section is shown only when the program is enabled and the user is eligible.
    val visibleProgram = enabled?.takeIf { refState.eligible }

    // Slide the whole section in when it becomes visible.
    val reducedMotion = LocalReducedMotion.current
    val isTv = LocalIsTv.current
    // Enter-only transition.
    androidx.compose.animation.AnimatedVisibility(
        visible = visibleProgram != null,
        enter = androidx.compose.animation.expandVertically(
            animationSpec = tweenOrSnap(
                durationMs = 220,
                reduced = reducedMotion,
                easing = AnimationConstants.Easings.inOut,
            ),
        ) + androidx.compose.animation.fadeIn(
            animationSpec = fadeSpec(durationMs = 220, reduced = reducedMotion),
        ),
        exit = androidx.compose.animation.ExitTransition.None,
    ) {
        // This null check gives the non-null Enabled type that the content needs. Because exit is
        // None, the content vanishes at once when the program becomes null.
        if (visibleProgram != null) {
            Column {
                ReferralSettingsSectionContent(
                    program = visibleProgram,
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
 * Takes already resolved values rather than reading the repository, so all flow collection stays
 * with the caller.
 */
@Composable
fun ReferralSettingsSectionContent(
    program: ReferralProgram.Enabled,
    introSeen: Boolean,
    isTv: Boolean,
    onOpen: () -> Unit,
    onEnterCode: () -> Unit,
) {
    SettingsSectionHeader(stringResource(Res.string.settings_section_bonuses))
    // The "new" badge shows only when both conditions hold. For example, introSeen=false with
    // introAvailable=true gives true, while introSeen=true gives false regardless of availability.
    ReferralSettingsBanner(
        program = program,
        showNew = !introSeen && program.introAvailable,
        onClick = onOpen,
        modifier = Modifier.padding(horizontal = VpnSpacing.lg),
    )
    // Row for applying a friend's invite code; hidden on TV and once claiming is no longer possible.
    if (program.invited.canClaim && !isTv) {
        SettingsGroup {
            // The subtitle text depends on program.maxRefereeDays, so it changes with the
            // program's limit.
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
