/*
 * Draws the card shown while a VPN connection is up. ConnectedCard takes one ConnectedCardState
 * and hands its fields to three private composables stacked in a column: a fixed header, a content
 * row and a button row. The content row shows either one server (flag, carrier-qualified name,
 * load) or a multi-hop route name, with the elapsed duration below it. The button row passes the
 * disconnect and change-region callbacks through unchanged, and isChangingRegion both disables the
 * region button and swaps its icon for a spinner. Nothing is remembered here, so every
 * recomposition redraws from the state passed in.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.data.displayNameWithCarrier
import com.brivofen.data.server.getDisplayLoadPercent
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnButtonHeight
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.resolveSubduedContainer
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.exchange01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_change_region_btn
import com.brivofen.ui.resources.servers_disconnect_btn
import com.brivofen.ui.resources.servers_load_label
import com.brivofen.ui.resources.servers_status_connected
import com.brivofen.util.formatDuration
import org.jetbrains.compose.resources.stringResource

/**
 * Connected status card for the servers screen.
 * Shows the current server info (or multi-hop route) with duration, load, and action buttons.
 */
@Composable
fun ConnectedCard(
    state: ConnectedCardState,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant,
    buttonContainerColor: Color = vpnColors().switchTrackOff,
) {
    // Tonal and shadow elevation are both zero, so Material 3 adds no elevation tint and the card
    // shows containerColor as given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Takes no input, so the header always reads the same connected label whatever the
            // state holds.
            ConnectedCardHeader()
            // The route name is only used when isMultiHop is true and multiHopDisplayName is
            // non-null, so both are passed rather than just the name.
            ConnectedCardContent(
                server = state.server,
                durationSeconds = state.durationSeconds,
                isMultiHop = state.isMultiHop,
                multiHopDisplayName = state.multiHopDisplayName
            )
            // The raw buttonContainerColor is forwarded here. Each button then handles it in its
            // own way: the disconnect button takes it as given and the icon button resolves it
            // first.
            ConnectedCardButtons(
                onDisconnectClick = state.onDisconnectClick,
                onChangeRegionClick = state.onChangeRegionClick,
                isChangingRegion = state.isChangingRegion,
                buttonContainerColor = buttonContainerColor
            )
        }
    }
}

@Composable
private fun ConnectedCardHeader() {
    val colors = vpnColors()
    // StepBased auto-size tries sizes from 14sp down to 10sp in 1sp steps and keeps the largest
    // that fits on one line. A long translation may therefore render at 12sp instead of being cut
    // off.
    Text(
        text = stringResource(Res.string.servers_status_connected),
        style = MaterialTheme.typography.titleSmall,
        color = colors.statusConnectedInk,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(10.sp, 14.sp, stepSize = 1.sp),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = 8.dp)
    )
}

@Composable
private fun ConnectedCardContent(
    server: VpnServer,
    durationSeconds: Long,
    isMultiHop: Boolean = false,
    multiHopDisplayName: String? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = VpnSpacing.lg),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives this column all width left after the load column, which keeps its natural
        // width at the row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The flag is only shown for a single server, not for a multi-hop route
                if (!(isMultiHop && multiHopDisplayName != null)) {
                    CircularFlag(
                        flag = server.flagEmoji,
                        size = 18.dp
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // Weight with fill = false lets a long name shrink and auto-size inside the
                // remaining width without stretching, so a short name stays right beside the flag.
                Text(
                    text = if (isMultiHop && multiHopDisplayName != null) {
                        multiHopDisplayName
                    } else {
                        server.displayNameWithCarrier()
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(11.sp, 16.sp, stepSize = 1.sp),
                    modifier = Modifier.weight(1f, fill = false)
                )
            }
            // The "tnum" feature gives tabular figures, so every digit has the same width. The
            // line then keeps its width as the counter ticks instead of jittering each second.
            Text(
                text = formatDuration(durationSeconds),
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFeatureSettings = "tnum"
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(9.sp, 12.sp, stepSize = 1.sp)
            )
        }

        // This depends only on isMultiHop. A multi-hop state with a null route name still shows
        // the single server's flag and name, but not its load.
        if (!isMultiHop) {
            ConnectedCardLoad(server = server)
        }
    }
}

@Composable
private fun ConnectedCardLoad(server: VpnServer) {
    // When no display percentage is available, the composable emits nothing. The label and badge
    // then vanish together and the left column fills the row.
    val loadPercent = server.getDisplayLoadPercent() ?: return
    Column(horizontalAlignment = Alignment.End) {
        Text(
            text = stringResource(Res.string.servers_load_label),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
        Spacer(Modifier.height(2.dp))
        ServerLoadBadge(loadPercent = loadPercent)
    }
}

@Composable
private fun ConnectedCardButtons(
    onDisconnectClick: () -> Unit,
    onChangeRegionClick: () -> Unit,
    isChangingRegion: Boolean,
    buttonContainerColor: Color = Color.Unspecified
) {
    val colors = vpnColors()
    // Read here in composable scope, because the transitionSpec lambda below is not composable and
    // cannot read a CompositionLocal itself.
    val reduceMotion = LocalReducedMotion.current
    // Resolved once and used as both the enabled and disabled container colour, so the button
    // keeps its look while a region change is in progress.
    val resolvedButtonContainer = colors.resolveSubduedContainer(buttonContainerColor)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg)
            .padding(top = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 makes the disconnect button take all width the fixed-size icon button leaves.
        VpnButton(
            text = stringResource(Res.string.servers_disconnect_btn),
            onClick = onDisconnectClick,
            modifier = Modifier
                .weight(1f)
                .tvFocusRing(shape = VpnRadius.pillShape),
            style = VpnButtonStyle.Subdued,
            size = VpnButtonSize.Sm,
            subduedContainerColor = buttonContainerColor
        )

        // Sized to the small button height so it lines up with the Sm disconnect button. Being
        // disabled while changing blocks repeat taps until isChangingRegion turns false again.
        FilledIconButton(
            onClick = onChangeRegionClick,
            modifier = Modifier
                .size(VpnButtonHeight.sm)
                .tvFocusRing(shape = VpnRadius.unifiedShape),
            enabled = !isChangingRegion,
            shape = VpnRadius.unifiedShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = resolvedButtonContainer,
                contentColor = colors.actionSubduedContent,
                disabledContainerColor = resolvedButtonContainer,
                disabledContentColor = colors.actionSubduedContent
            )
        ) {
            // Crossfades between the icon and the spinner when isChangingRegion flips. Both fades
            // use the same easing and last 100 ms under reduced motion, 150 ms otherwise.
            AnimatedContent(
                targetState = isChangingRegion,
                transitionSpec = {
                    val duration = if (reduceMotion) 100 else 150
                    fadeIn(animationSpec = tween(duration, easing = AnimationConstants.Easings.out)) togetherWith
                        fadeOut(animationSpec = tween(duration, easing = AnimationConstants.Easings.out))
                },
                label = "changeRegionBadge"
            ) { changing ->
                if (changing) {
                    // At 16 dp with a 2 dp stroke, the spinner sits slightly smaller than the 18
                    // dp icon it replaces.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = colors.actionSubduedContent,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The change-region label is given as this icon's content description, since
                    // the button has no visible text.
                    Icon(
                        imageVector = HugeIcons.exchange01,
                        contentDescription = stringResource(Res.string.servers_change_region_btn),
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}
