/*
 * Lays out a stateless card with an error-coloured title, an explanatory body and two equal-width
 * buttons that pass taps straight to the caller's callbacks. The caller decides when the banner
 * appears and what each action does.
 */
package com.brivofen.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.kill_switch_blocking_body
import com.brivofen.ui.resources.kill_switch_blocking_reconnect
import com.brivofen.ui.resources.kill_switch_blocking_title
import com.brivofen.ui.resources.kill_switch_blocking_unblock
import org.jetbrains.compose.resources.stringResource

/**
 * Banner shown while the kill switch is blocking traffic.
 *
 * Offers two actions:
 *  - **Reconnect** ([onReconnect])
 *  - **Unblock** ([onUnblock])
 *
 * The card is a polite live region so accessibility services announce it.
 */
@Composable
fun KillSwitchBlockingBanner(
    onReconnect: () -> Unit,
    onUnblock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its settings apply before the full width,
    // padding and live-region semantics added here. The horizontal inset is VpnSpacing.lg plus
    // whatever tvSafeHorizontal() returns.
    VpnCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg + tvSafeHorizontal(), vertical = VpnSpacing.sm)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // The title uses the error ink colour to mark the blocked state. The body below uses the
        // quieter onSurfaceVariant colour.
        Text(
            text = stringResource(Res.string.kill_switch_blocking_title),
            style = MaterialTheme.typography.titleSmall,
            color = vpnColors().statusErrorInk,
        )
        Spacer(Modifier.height(VpnSpacing.xs))
        Text(
            text = stringResource(Res.string.kill_switch_blocking_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The md gap is wider than the xs gap above, so the two texts read as one block and the
        // buttons as a separate one.
        Spacer(Modifier.height(VpnSpacing.md))
        // Both buttons use weight(1f), so each takes half of the width left after the sm gap. Top
        // alignment keeps their tops level if one label wraps to more lines.
        Row(horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm), verticalAlignment = Alignment.Top) {
            // Reconnect keeps the default button style, which makes it the main action.
            VpnButton(
                text = stringResource(Res.string.kill_switch_blocking_reconnect),
                onClick = onReconnect,
                modifier = Modifier.weight(1f).tvFocusRing(),
                size = VpnButtonSize.Sm,
            )
            // The Subdued style makes Unblock look less prominent than Reconnect.
            VpnButton(
                text = stringResource(Res.string.kill_switch_blocking_unblock),
                onClick = onUnblock,
                modifier = Modifier.weight(1f).tvFocusRing(),
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
            )
        }
    }
}
