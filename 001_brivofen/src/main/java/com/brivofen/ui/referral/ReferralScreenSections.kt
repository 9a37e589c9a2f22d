package com.brivofen.ui.referral

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_enter_code_title
import com.brivofen.ui.resources.referral_rules_title

import org.jetbrains.compose.resources.stringResource

/** The "enter a friend's code" row, shown only while the user can still claim an invitation. */
@Composable
fun ReferralInvitedSection(program: ReferralProgram.Enabled, onEnterCode: () -> Unit) {
    if (!program.invited.canClaim) return
    SettingsGroup {
        SettingsClickableRow(
            ClickableRowParams(
                title = stringResource(Res.string.referral_enter_code_title),
                onClick = onEnterCode,
                subtitle = referralEnterCodeSubtitle(program.maxRefereeDays),
            ),
        )
    }
}

/** The inviter's activity: the stats section, shown to users who can invite. */
@Composable
fun ReferralActivitySections(program: ReferralProgram.Enabled, dividerEnd: Dp) {
    if (program.canInvite) ReferralStatsSection(program.stats)
}

/** The "how it works" link: the intro when one is available, otherwise the rules. */
@Composable
fun ReferralFooterLinks(onHowItWorks: (() -> Unit)?, onRules: () -> Unit) {
    TextButton(
        onClick = onHowItWorks ?: onRules,
        modifier = Modifier.padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.sm),
    ) {
        Text(stringResource(Res.string.referral_rules_title))
    }
}
