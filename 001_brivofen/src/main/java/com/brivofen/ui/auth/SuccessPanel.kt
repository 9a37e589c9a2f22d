/*
 * Renders the confirmation view for a finished TV sign-in from a TvLoginPhase.Success state,
 * adding the account and device-limit rows only when their nullable fields are set. A play flag
 * seeded from the reduced-motion setting and set true once after first composition drives
 * AnimatedVisibility, so the check mark animates in only when motion is allowed.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_success_title
import org.jetbrains.compose.resources.stringResource

// Success panel shown after a TV sign-in: an animated success mark, the title,
// the account line, the device limit note and a progress spinner.
@Composable
internal fun SuccessPanel(state: TvLoginPhase.Success) {
    val colors = vpnColors()
    val motion = LocalReducedMotion.current
    // With reduced motion the mark is shown at once; otherwise it scales and fades in.
    var play by remember { mutableStateOf(motion) }
    // Keyed on Unit, this runs once while the panel stays composed; the false-to-true change after
    // the first frame is what makes AnimatedVisibility run its enter transition, since content
    // that starts visible appears without one.
    LaunchedEffect(Unit) { play = true }

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        AnimatedVisibility(
            visible = play,
            enter = if (motion) {
                fadeIn(animationSpec = snap())
            } else {
                // A damping ratio of 0.55, below 1, lets the scale overshoot full size before
                // settling, while the 320 ms fade runs alongside.
                scaleIn(
                    initialScale = SUCCESS_HERO_INITIAL_SCALE,
                    animationSpec = spring(
                        dampingRatio = 0.55f,
                        stiffness = 300f,
                    ),
                ) + fadeIn(
                    animationSpec = tween(
                        durationMillis = 320,
                        easing = AnimationConstants.Easings.Out,
                    ),
                )
            },
        ) {
            // A null description leaves the icon out of accessibility, so the title text alone
            // announces success.
            Icon(
                imageVector = Icons.Outlined.CheckCircle,
                contentDescription = null,
                tint = colors.statusConnected,
            )
        }
        Spacer(Modifier.height(VpnSpacing.md))
        Text(
            stringResource(Res.string.tv_login_success_title),
            style = MaterialTheme.typography.headlineMedium,
            color = colors.textPrimary,
        )
        // Each optional row is skipped entirely when its field is null.
        state.emailMasked?.let { masked ->
            SuccessAccountLine(masked, motion)
        }
        state.deviceLimit?.let { limit ->
            DeviceLimitNote(limit = limit)
        }
        Spacer(Modifier.height(VpnSpacing.lg))
        // No progress value is given, so the spinner is indeterminate.
        CircularProgressIndicator()
    }
}
