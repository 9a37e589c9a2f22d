/*
 * Renders a fixed-height bottom bar that shows the connection status: a leading badge, a title
 * with an optional duration subtitle, and a connect or disconnect button. ConnectionMiniBar
 * derives its flags from connectionState and isChangingRegion, gets the title from miniBarTitle
 * and the subtitle from formatDuration, and hands the server, route and connected flag to
 * LeadingBadge. LeadingBadge maps them to a MiniBadge, crossfades between badges, and plays a
 * shared scale animation when the connection is established. One MutableInteractionSource links
 * the row's click to the surface's press scale. When reduced motion is on, animations are
 * shortened or snap.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivofen.data.VpnServer
import com.brivofen.data.displayNameWithCarrier
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.multihop.components.MultiHopFlagsPair
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.nav_connection_expand
import com.brivofen.ui.resources.servers_connecting
import com.brivofen.ui.resources.servers_fastest_country
import com.brivofen.util.formatDuration
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

import org.jetbrains.compose.resources.stringResource

/** Scale the leading badge pops in from when the connection is established. */
private const val POP_START_SCALE = 0.9f

/**
 * Sticky bottom connection mini bar. Tapping it calls [onExpand], the trailing
 * button toggles the connection, and the leading badge shows the multi-hop
 * flag pair, the server flag, or the flash icon when no server is known.
 */
@Composable
fun ConnectionMiniBar(
    connectionState: VpnConnectionState,
    selectedServer: VpnServer?,
    /** Seconds connected, shown as the duration subtitle while connected. */
    durationSeconds: Long,
    /** Shows the connecting state while a new region is being switched to. */
    isChangingRegion: Boolean,
    onToggleConnection: () -> Unit,
    /** Invoked when the bar is tapped. */
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
    /** Server whose flag is shown when nothing is selected. */
    fastestPreview: VpnServer? = null,
    /** When set, the badge shows the route's entry/exit flag pair. */
    multiHopRoute: MultiHopTarget? = null,
) {
    // Color tokens come from the design system, and reduced motion is read once here for all the
    // label animations below.
    val colors = vpnColors()
    val reduced = LocalReducedMotion.current
    // Only the Connected state counts as connected; Connecting and Disconnecting both leave this
    // false.
    val isConnected = connectionState is VpnConnectionState.Connected
    // A region switch counts as connecting even when the state is still Connected. For example,
    // Connected plus isChangingRegion gives a loading, dimmed button, while the title still shows
    // the server, because miniBarTitle looks only at connectionState.
    val isConnecting =
        connectionState is VpnConnectionState.Connecting || isChangingRegion
    val isDisconnecting = connectionState is VpnConnectionState.Disconnecting
    // Null unless the state is Connected, which lets miniBarTitle read serverName and isMultiHop
    // without casting again.
    val connectedState = connectionState as? VpnConnectionState.Connected
    val title =
        miniBarTitle(connectionState, connectedState, selectedServer)
    // Null whenever the state is not Connected, and that null is what hides the subtitle row.
    val subtitle = if (isConnected) formatDuration(durationSeconds) else null
    // Resolved during composition because stringResource is composable, then passed as the
    // accessibility label for the click action.
    val expandLabel = stringResource(Res.string.nav_connection_expand)

    // Shared so the press scale on the surface follows clicks on the inner row.
    val interactionSource = remember { MutableInteractionSource() }
    // Both elevations are zero, so the bar is set apart only by its surfaceVariant color and
    // shape.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(interactionSource = interactionSource),
        shape = VpnRadius.UnifiedShape,
        color = colors.surfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // The click has indication set to null, so it shows no ripple; the only press feedback is
        // the surface scale driven by the shared interaction source. Vertical padding is zero so
        // the content fills the fixed MiniBarHeight.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MiniBarHeight)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClickLabel = expandLabel,
                    onClick = onExpand,
                )
                .padding(
                    horizontal = VpnScreenPadding.horizontal(),
                    vertical = 0.dp,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // --- Leading badge ---
            LeadingBadge(
                server = selectedServer ?: fastestPreview,
                route = multiHopRoute,
                connected = isConnected,
            )

            // Gap between the badge and the labels; the labels then take the remaining width
            // through weight.
            Spacer(Modifier.width(VpnSpacing.Md))

            // --- Labels ---
            Column(modifier = Modifier.weight(1f)) {
                // The title changes with a fade whenever the string changes. It fades in over 180
                // ms and out over 150 ms, or 100 ms each with reduced motion. Size changes snap,
                // without clipping, so the width jumps at once instead of animating. The remember
                // is keyed on reduced, so the transition lambda is rebuilt only when that setting
                // flips.
                AnimatedContent(
                    targetState = title,
                    transitionSpec =
                        remember<AnimatedContentTransitionScope<String>.() -> ContentTransform>(reduced) {
                            {
                                (
                                    fadeIn(
                                        animationSpec =
                                            tween(
                                                durationMillis = if (reduced) 100 else 180,
                                                easing = AnimationConstants.Easings.Out,
                                            ),
                                    ) togetherWith
                                        fadeOut(
                                            animationSpec =
                                                tween(
                                                    durationMillis = if (reduced) 100 else 150,
                                                    easing = AnimationConstants.Easings.Out,
                                                ),
                                        )
                                ).using(SizeTransform(clip = false) { _, _ -> snap() })
                            }
                        },
                    label = "miniBarTitle",
                ) { shown ->
                    Text(
                        text = shown,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Keeps the last non-null subtitle so the exit animation still
                // has text to show after the subtitle becomes null.
                var displayedSubtitle by remember { mutableStateOf(subtitle ?: "") }
                // Updates only on non-null values, so on disconnect the last duration text stays
                // in place while the row shrinks away.
                LaunchedEffect(subtitle) {
                    if (subtitle != null) displayedSubtitle = subtitle
                }
                // Visible only while connected. Every enter and exit part uses 180 ms, or snaps
                // when motion is reduced.
                AnimatedVisibility(
                    visible = subtitle != null,
                    enter =
                        fadeIn(
                            if (reduced) snap()
                            else tween(180, easing = AnimationConstants.Easings.Out),
                        ) + expandVertically(
                            if (reduced) snap()
                            else tween(180, easing = AnimationConstants.Easings.Out),
                        ),
                    exit =
                        fadeOut(
                            if (reduced) snap()
                            else tween(180, easing = AnimationConstants.Easings.Out),
                        ) + shrinkVertically(
                            if (reduced) snap()
                            else tween(180, easing = AnimationConstants.Easings.Out),
                        ),
                ) {
                    // Reads the retained copy rather than subtitle, so the text never goes blank
                    // during the exit animation.
                    Text(
                        text = displayedSubtitle,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Smaller gap before the button than the one after the badge.
            Spacer(Modifier.width(VpnSpacing.Sm))

            // --- Trailing connect / disconnect button ---
            VpnButton(
                text = resolveConnectButtonText(connectionState),
                onClick = onToggleConnection,
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
                loading = isConnecting || isDisconnecting,
                dimmed = isConnecting,
                // Only the Disconnecting phase disables the button.
                enabled = !isDisconnecting,
                disabledContainerColor = colors.switchTrackOff,
            )
        }
    }
}

/** The leading badge. Crossfades between route, flag and flash badges; on
 *  connect, non-flash badges pop in from [POP_START_SCALE] with a spring
 *  unless motion is reduced. */
@Composable
private fun LeadingBadge(
    server: VpnServer?,
    route: MultiHopTarget?,
    connected: Boolean,
) {
    // Reduced motion is read at the time the effect below starts, not kept as one of its keys.
    val reduced = LocalReducedMotion.current
    // A multi-hop route takes priority over a server, and the flash icon appears only when both
    // are null. For example, a route and a server together give Route.
    val badge =
        when {
            route != null -> MiniBadge.Route(route)
            server != null -> MiniBadge.Flag
            else -> MiniBadge.Flash
        }
    // Held outside the crossfade so every shown badge reads the same scale.
    val pop = remember { Animatable(1f) }
    // Keyed only on connected, so the pop plays when connected turns true. A later change of badge
    // or of reduced motion does not restart it.
    LaunchedEffect(connected) {
        if (connected && badge != MiniBadge.Flash && !reduced) {
            // Jumps to 0.9 before springing back, so the badge visibly grows into place.
            pop.snapTo(POP_START_SCALE)
            // A damping ratio of 0.7 is below 1, so the scale slightly overshoots 1 before it
            // settles.
            pop.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 300f))
        } else {
            // Resets a pop cut short by a disconnect and keeps the flash badge, or any badge under
            // reduced motion, at full size.
            pop.snapTo(1f) // reduced motion / non-connected -> final state
        }
    }
    // Crossfades only when the MiniBadge value changes. Flag and Flash are singletons, and Route
    // compares by its target, so a new Route with an equal target causes no crossfade.
    Crossfade(
        targetState = badge,
        animationSpec =
            tween(
                if (reduced) 100 else 180,
                easing = AnimationConstants.Easings.Out,
            ),
        label = "leadingBadge",
    ) { shown ->
        val popModifier =
            Modifier.graphicsLayer {
                // The scale is read inside the graphicsLayer block, so each animation frame
                // updates the layer without recomposing the badge content.
                scaleX = pop.value
                scaleY = pop.value
            }
        when {
            // Uses the route stored in the shown badge, so a badge that is fading out keeps
            // drawing its own flags.
            shown is MiniBadge.Route ->
                MultiHopFlagsPair(
                    entryCode = shown.target.entryCountry,
                    exitCode = shown.target.exitCountry,
                    modifier = popModifier,
                    flagSize = RouteFlagSize,
                    overlap = RouteFlagOverlap,
                )
            // Flag carries no server of its own, so the current server is checked again. If the
            // server is gone while an old Flag is still fading out, the flash icon is drawn
            // instead.
            shown == MiniBadge.Flag && server != null ->
                CircularFlag(
                    emoji = server.flagEmoji,
                    modifier = popModifier,
                    size = ConnectedFlagSize,
                )
            else -> FlashIconBadge(modifier = popModifier)
        }
    }
}

/** Which leading badge is shown. */
private sealed interface MiniBadge {
    /**
     * Carries its route so the crossfade can tell routes apart and draw the old one during the
     * transition.
     */
    data class Route(
        val target: MultiHopTarget,
    ) : MiniBadge

    /**
     * Means a server flag should be shown; the server itself comes from LeadingBadge's parameter.
     */
    data object Flag : MiniBadge

    /**
     * Fallback used when neither a route nor a server is known.
     */
    data object Flash : MiniBadge
}

/** Mini-bar title: the connected server name (the route name for multi-hop,
 *  otherwise the selected server's name with carrier) / "Connecting..." while
 *  connecting / the "Fastest Country" label otherwise. */
@Composable
private fun miniBarTitle(
    connectionState: VpnConnectionState,
    connected: VpnConnectionState.Connected?,
    selectedServer: VpnServer?,
): String =
    when {
        // Multi-hop ignores the selected server and uses the name held in the connected state.
        connected?.isMultiHop == true -> connected.serverName
        // For a single hop, the selected server's name with carrier wins, and the state's
        // serverName is used only when no server is selected.
        connected != null -> {
            selectedServer?.displayNameWithCarrier() ?: connected.serverName
        }
        // Only the Connecting state shows this text. A region switch keeps the connected title,
        // and Disconnecting or Disconnected fall through to the fastest-country label.
        connectionState is VpnConnectionState.Connecting ->
            stringResource(Res.string.servers_connecting)
        else -> stringResource(Res.string.servers_fastest_country)
    }

/**
 * Public height of the bar, applied to the row inside it.
 */
val MiniBarHeight = 60.dp
/**
 * Diameter of the single circular flag badge.
 */
private val ConnectedFlagSize = 28.dp

/** Flag size and overlap of the multi-hop route badge. */
private val RouteFlagSize = 22.dp
/**
 * How far the two route flags overlap each other in the pair.
 */
private val RouteFlagOverlap = 10.dp
