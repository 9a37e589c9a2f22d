/*
 * Draws a small icon button that starts a ping refresh and shows progress while it runs. The
 * caller owns both `isRefreshing` and `onClick`, and this composable only reflects that flag.
 * `AnimatedContent` is keyed on the flag and switches between the refresh icon and a spinner. The
 * crossfade length is read from `LocalReducedMotion` on every composition, so the transition
 * follows that setting without any state kept here.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.VpnButtonHeight
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_recovery_refresh

/**
 * Refresh button that swaps its icon for a spinner while a ping refresh is running. The
 * button is disabled while refreshing so a new refresh cannot be started on top of it.
 *
 * The icon change crossfades over 150 ms, shortened to 100 ms when reduced motion is on.
 */
@Composable
fun RefreshPingButton(
    isRefreshing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Size and focus ring are appended after the caller's modifier. Passing `!isRefreshing` as
    // `enabled` drops clicks until the caller clears the flag.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(VpnButtonHeight.sm).tvFocusRing(shape = VpnRadius.unifiedShape),
        enabled = !isRefreshing,
    ) {
        val reducedMotion = LocalReducedMotion.current
        // When reduced motion is on this gives 100, otherwise 150. The value is used both as the
        // remember key and as the tween duration.
        val crossfadeMs = if (reducedMotion) 100 else 150
        AnimatedContent(
            targetState = isRefreshing,
            transitionSpec = remember<AnimatedContentTransitionScope<Boolean>.() -> ContentTransform>(crossfadeMs) {
                {
                    val spec = tween<Float>(crossfadeMs, easing = AnimationConstants.Easings.out)
                    // The incoming and outgoing content share one spec, so both fades last exactly
                    // `crossfadeMs`.
                    fadeIn(spec) togetherWith fadeOut(spec)
                }
            },
            label = "reping_icon",
        ) { refreshing ->
            if (refreshing) {
                // The 16 dp spinner with a 2 dp stroke sits inside the small button in place of
                // the icon.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                // Only the idle icon carries a content description.
                Icon(
                    imageVector = Icons.Filled.Refresh,
                    contentDescription = stringResource(Res.string.settings_recovery_refresh),
                )
            }
        }
    }
}
