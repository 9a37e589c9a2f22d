/*
 * Renders the instruction side of a TV sign-in screen as one vertically centred column: a title,
 * three localized steps, the user and match codes side by side, a hint built from the verification
 * address, and a polling status line. InstructionPane keeps no state and only draws its four
 * parameters, so new codes or a change in connectivity show up only when the caller recomposes it
 * with new values. InstructionStep gives every step line the same padding, style and colour.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_manual_hint
import com.brivofen.ui.resources.tv_login_match_code_label
import com.brivofen.ui.resources.tv_login_step_confirm
import com.brivofen.ui.resources.tv_login_step_match
import com.brivofen.ui.resources.tv_login_step_scan
import com.brivofen.ui.resources.tv_login_title
import com.brivofen.ui.resources.tv_login_user_code_label
import org.jetbrains.compose.resources.stringResource

// Instruction column of the TV login screen: title, steps, the two codes,
// the manual-entry hint and the polling status.
@Composable
internal fun InstructionPane(
    userCode: String,
    matchCode: String,
    verificationUri: String,
    isOffline: Boolean,
) {
    // Read once and shared by the title and hint texts so both follow the active theme.
    val colors = vpnColors()
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(Res.string.tv_login_title),
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary,
        )
        // Large gaps separate the title, the step list and the code group, while medium gaps are
        // used inside the code group.
        Spacer(Modifier.height(VpnSpacing.lg))
        InstructionStep(stringResource(Res.string.tv_login_step_scan))
        InstructionStep(stringResource(Res.string.tv_login_step_confirm))
        InstructionStep(stringResource(Res.string.tv_login_step_match))
        Spacer(Modifier.height(VpnSpacing.lg))
        // Top alignment lines up the two cards' top edges even if their heights differ.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            CodeCard(
                label = stringResource(Res.string.tv_login_user_code_label),
                value = userCode,
                highlighted = false,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            // Only the match code card is passed highlighted = true, so the two cards differ only
            // in label, value and this flag.
            CodeCard(
                label = stringResource(Res.string.tv_login_match_code_label),
                value = matchCode,
                highlighted = true,
            )
        }
        Spacer(Modifier.height(VpnSpacing.md))
        // The address goes through displayUri before it becomes the format argument of the hint
        // string.
        Text(
            stringResource(Res.string.tv_login_manual_hint, displayUri(verificationUri)),
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
        )
        Spacer(Modifier.height(VpnSpacing.lg))
        // The status line receives only the offline flag.
        PollStatusLine(isOffline = isOffline)
    }
}

@Composable
private fun InstructionStep(text: String) {
    val colors = vpnColors()
    // Vertical padding applies above and below each step, so two adjacent steps sit xs plus xs
    // apart.
    Text(
        text,
        modifier = Modifier.padding(vertical = VpnSpacing.xs),
        style = MaterialTheme.typography.bodyLarge,
        color = colors.textSecondary,
    )
}
