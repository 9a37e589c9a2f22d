/*
 * Compose pieces for the server list: a status label, a clickable upsell banner with a
 * no-subscription variant, and a connect button, each turning a VpnConnectionState or plain
 * strings into text, colours and button flags. Callers pass the current state and click callbacks
 * in, and none of these functions stores connection state itself. NoSubscriptionBanner only
 * supplies fixed string resources to UpsellBanner. The banner's one remembered interaction source
 * is shared by its press-scale effect and its click handling.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_connecting
import com.brivofen.ui.resources.servers_no_subscription
import com.brivofen.ui.resources.servers_status_connected
import com.brivofen.ui.resources.servers_status_disconnected
import com.brivofen.ui.resources.servers_view_plans
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * Status label for the card header, recomputed from the state the caller passes on each
 * recomposition.
 */
@Composable
internal fun FreeConnectionsCardHeader(connectionState: VpnConnectionState) {
    val colors = vpnColors()
    // Only Connecting gets its own label and the accent colour. Connected shows the connected
    // label and every other state the disconnected one, both in the secondary text colour.
    val isConnecting = connectionState is VpnConnectionState.Connecting
    val labelRes = if (isConnecting) Res.string.servers_connecting
        else if (connectionState is VpnConnectionState.Connected) Res.string.servers_status_connected
        else Res.string.servers_status_disconnected
    val statusLabelColor = if (isConnecting) colors.accentInk else colors.textSecondary
    Text(
        text = stringResource(labelRes),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = statusLabelColor,
        // Steps the single-line label between 10sp and 14sp so it fits the
        // available width instead of being clipped.
        autoSize = TextAutoSize.StepBased(minFontSize = 10.sp, maxFontSize = 14.sp, stepSize = 1.sp),
        maxLines = 1,
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = 8.dp),
    )
}

/**
 * "No active subscription" banner whose action opens the plans.
 */
@Composable
fun NoSubscriptionBanner(
    onViewPlans: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant
) {
    // The title and action label are resolved here from string resources, and the click and colour
    // arguments are forwarded to UpsellBanner unchanged.
    UpsellBanner(
        title = stringResource(Res.string.servers_no_subscription),
        action = stringResource(Res.string.servers_view_plans),
        onClick = onViewPlans,
        modifier = modifier,
        containerColor = containerColor
    )
}

/**
 * Generic clickable upsell banner card showing a title and an action label.
 */
@Composable
fun UpsellBanner(
    title: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant
) {
    val colors = vpnColors()

    // remember keeps one interaction source across recompositions, and passing it to both
    // pressScale and clickable lets the presses that clickable reports drive the scale-down; with
    // separate sources the scale would not see those presses.
    val interactionSource = remember { MutableInteractionSource() }
    // One shape serves the focus ring, clip, rim and Surface so their outlines match; the focus
    // ring is applied before clip and so is not clipped, while tileRim and the clickable
    // indication come after clip and stay inside the rounded shape.
    val shape = MaterialTheme.shapes.extraLarge
    Surface(
        modifier = modifier
            .fillMaxWidth()
            // Slight scale-down while pressed.
            .pressScale(pressedScale = 0.98f, interactionSource = interactionSource)
            .tvFocusRing(shape = shape)
            .clip(shape)
            // Glass-tile rim along the banner's edge.
            .tileRim(shape = shape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClickLabel = action,
                onClick = onClick
            ),
        shape = shape,
        color = containerColor
    ) {
        // The content receives the theme colours read above, not containerColor, so overriding the
        // container leaves these colours as they are.
        upsellBannerContent(colors = colors, title = title, action = action)
    }
}

/**
 * Maps the state to the button: Disconnecting gives Subdued, disabled and loading; Connecting
 * gives Subdued, enabled, loading and success; Connected gives Subdued and enabled; any other
 * state gives Primary and enabled. The label comes from resolveConnectButtonText using isFastest.
 */
@Composable
internal fun ConnectButton(
    connectionState: VpnConnectionState,
    isFastest: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Unspecified
) {
    val isConnecting = connectionState is VpnConnectionState.Connecting
    // Disconnecting is the only state that disables the button, so taps while connecting or
    // connected still reach onClick.
    val isDisconnecting = connectionState is VpnConnectionState.Disconnecting
    val isConnected = connectionState is VpnConnectionState.Connected
    // Connected, connecting and disconnecting use the subdued style instead of
    // the primary one.
    val tone = if (isConnected || isConnecting || isDisconnecting) {
        VpnButtonStyle.Subdued
    } else {
        VpnButtonStyle.Primary
    }
    VpnButton(
        text = resolveConnectButtonText(connectionState, isFastest),
        onClick = onClick,
        // Focus ring for TV navigation.
        modifier = modifier.tvFocusRing(shape = VpnRadius.pillShape),
        style = tone,
        size = VpnButtonSize.Sm,
        enabled = !isDisconnecting,
        fullWidth = true,
        isLoading = isConnecting || isDisconnecting,
        isSuccess = isConnecting,
        // Caller-supplied container color; Unspecified by default.
        successContainerColor = containerColor,
    )
}
