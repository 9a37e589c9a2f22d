/*
 * Composable text lines for a TV login screen, plus two string helpers for showing a countdown and
 * a shortened URI. The success line fades in once when it first appears. The device-limit note
 * shows the current device count and the maximum.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.data.deviceauth.DeviceAuthDeviceLimit
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_device_limit_note
import com.brivofen.ui.resources.tv_login_success_account
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun SuccessAccountLine(email: String, reduced: Boolean) {
    // Starts hidden and flips to visible on first composition so the line fades in.
    var revealed by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once each time this line enters composition. Flipping the flag
    // changes the animation target from 0 to 1.
    LaunchedEffect(Unit) { revealed = true }
    // With reduced set, the fade takes 100 ms and starts at once. Otherwise it takes 320 ms after
    // a 60 ms delay.
    val lineAlpha by animateFloatAsState(
        targetValue = if (revealed) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (reduced) 100 else 320,
            delayMillis = if (reduced) 0 else 60,
            easing = AnimationConstants.Easings.Out,
        ),
        label = "successAccountLine",
    )
    Spacer(modifier = Modifier.height(VpnSpacing.md))
    Text(
        text = stringResource(Res.string.tv_login_success_account, email),
        style = MaterialTheme.typography.titleLarge,
        color = vpnColors().textPrimary,
        modifier = Modifier.graphicsLayer { alpha = lineAlpha },
    )
}

@Composable
internal fun DeviceLimitNote(limit: DeviceAuthDeviceLimit) {
    Spacer(modifier = Modifier.height(VpnSpacing.md))
    Text(
        text = stringResource(Res.string.tv_login_device_limit_note, limit.current, limit.max),
        style = MaterialTheme.typography.bodyMedium,
        color = vpnColors().textSecondary,
        textAlign = TextAlign.Center,
    )
}

internal fun formatCountdown(totalSeconds: Long): String {
    // Negative input shows as zero time instead of a negative count.
    val clamped = totalSeconds.coerceAtLeast(0)
    val minutes = clamped / SECONDS_PER_MINUTE
    val seconds = clamped % SECONDS_PER_MINUTE
    // Minutes are not padded, but seconds are always two digits. A remainder of 5 prints as "05".
    return "$minutes:${seconds.toString().padStart(2, '0')}"
}

/**
 * Only one leading scheme is removed. Any other string comes back unchanged.
 */
internal fun displayUri(uri: String): String = uri.removePrefix("https://").removePrefix("http://")
