/*
 * Draws the collapsed connection bar: a leading badge, a cross-fading title with a collapsible
 * duration subtitle, and a power action on the right. ConnectionMiniBar turns the connection state
 * into flags and text, passes badge inputs to LeadingBadge and title inputs to miniBarTitle. It
 * feeds the measured bar width to rememberMiniBarIconAction, whose result picks between the text
 * VpnButton and the compact MiniBarPowerToggle. Presses on the row drive a shared interaction
 * source, so the whole Surface scales while the row itself shows no ripple.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.brivofen.data.VpnServer
import com.brivofen.data.displayNameWithCarrier
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Power
import com.brivofen.ui.multihop.components.MultiHopFlagsPair
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.nav_connection_expand
import com.brivofen.ui.resources.servers_cancel_btn
import com.brivofen.ui.resources.servers_connect_btn
import com.brivofen.ui.resources.servers_connecting
import com.brivofen.ui.resources.servers_disconnect_btn
import com.brivofen.ui.resources.servers_disconnecting_btn
import com.brivofen.ui.resources.servers_fastest_country
import com.brivofen.util.formatDuration
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

import org.jetbrains.compose.resources.stringResource

/**
 * Fixed height of the clickable row, so the title and subtitle animate inside it instead of
 * resizing the bar.
 */
val MiniBarHeight = 60.dp

/**
 * Size of the single circular flag shown when a server is known but no multi-hop route is given.
 */
private val ConnectedFlagSize = 28.dp

/** Stacked-pair flag size for multi-hop entry → exit. */
private val RouteFlagSize = 22.dp
/**
 * Horizontal overlap between the entry and exit flags, passed to MultiHopFlagsPair.
 */
private val RouteFlagOverlap = 10.dp

/**
 * Scale the badge snaps to before springing back to 1f when the connection becomes Connected.
 */
private const val POP_START_SCALE = 0.9f

/**
 * Width reserved for the leading badge in the title-room calculation below, not a drawing size.
 */
private val MINI_BAR_BADGE_SIZE = 36.dp
/**
 * Matches the two spacers in the row: md before the title column and sm before the action.
 */
private val MINI_BAR_GAPS = VpnSpacing.md + VpnSpacing.sm
/**
 * Allowance added to a measured label width to approximate the full text button width.
 */
private val MINI_BAR_BUTTON_PADDING = 48.dp
/**
 * Extra width a loading button needs for its spinner plus the gap beside it.
 */
private val MINI_BAR_SPINNER_SLOT = VpnIconSize.md + VpnSpacing.sm
/**
 * If less than this is left for the title, the icon toggle replaces the text button.
 */
private val MINI_BAR_MIN_TITLE = 96.dp
private val MINI_BAR_TOGGLE_SIZE = 40.dp

/**
 * Connection status mini-bar.
 *
 * Tapping anywhere except the power toggle expands the zone. One layout
 * serves all states — idle, connecting, connected, multi-hop — via
 * cross-faded title/flag content over a stable structure; only the subtitle
 * collapses.
 */
@Composable
fun ConnectionMiniBar(
    connectionState: VpnConnectionState,
    selectedServer: VpnServer?,
    durationSeconds: Long,
    isChangingRegion: Boolean,
    onToggleConnection: () -> Unit,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
    fastestPreview: VpnServer? = null,
    multiHopRoute: MultiHopTarget? = null,
) {
    val colors = vpnColors()
    val reduced = LocalReducedMotion.current

    val isConnected = connectionState is VpnConnectionState.Connected
    // A region change counts as connecting, so the action shows its loading state even when the
    // state itself is not Connecting.
    val isConnecting =
        connectionState is VpnConnectionState.Connecting || isChangingRegion
    val isDisconnecting = connectionState is VpnConnectionState.Disconnecting

    // Null unless Connected; miniBarTitle uses it to choose a server name.
    val connectedState = connectionState as? VpnConnectionState.Connected
    val title = miniBarTitle(connectionState, connectedState, selectedServer)
    // Null in every state but Connected, and that null is what hides the subtitle below.
    val subtitle = if (isConnected) formatDuration(durationSeconds) else null

    val expandLabel = stringResource(Res.string.nav_connection_expand)
    // Shared by the Surface's pressScale and the Row's clickable, so pressing anywhere on the row
    // scales the whole bar.
    val barInteraction = remember { MutableInteractionSource() }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(interactionSource = barInteraction),
        color = colors.surfaceVariant,
        shape = VpnRadius.unifiedShape,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // True means the icon-only toggle is used; it is recomputed when the available width
            // changes.
            val iconAction = rememberMiniBarIconAction(this.maxWidth)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MiniBarHeight)
                    .clickable(
                        interactionSource = barInteraction,
                        indication = null,
                        onClick = onExpand,
                        onClickLabel = expandLabel,
                    )
                    .padding(horizontal = VpnScreenPadding.horizontal),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no selection the badge previews fastestPreview instead, falling through to
                // the flash badge if that is null too.
                val previewServer = selectedServer ?: fastestPreview
                LeadingBadge(previewServer, multiHopRoute, isConnected)

                Spacer(Modifier.width(VpnSpacing.md))

                Column(modifier = Modifier.weight(1f)) {
                    // Keyed on the title string, so only a real text change starts a cross-fade;
                    // the size transform snaps so the layout jumps at once while the text fades,
                    // and reduced motion shortens both fades to 100 ms.
                    AnimatedContent(
                        targetState = title,
                        transitionSpec = {
                            val enterD = if (reduced) 100 else 180
                            val exitD = if (reduced) 100 else 150
                            (
                                fadeIn(
                                    tween(
                                        enterD,
                                        easing = AnimationConstants.Easings.out
                                    )
                                ) togetherWith fadeOut(
                                        tween(
                                            exitD,
                                            easing = AnimationConstants.Easings.out
                                        )
                                    )
                                ).using(
                                    SizeTransform(clip = false) { _, _ -> snap() }
                                )
                        },
                        label = "miniBarTitle",
                    ) { t ->
                        Text(
                            text = t,
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // Holds the last non-null subtitle so the text stays visible
                    // while it animates out.
                    val displayedSubtitle = remember { mutableStateOf(subtitle.orEmpty()) }
                    // Copies only non-null values, so when the subtitle turns null the last
                    // duration stays on screen while the exit animation runs.
                    LaunchedEffect(subtitle) {
                        if (subtitle != null) {
                            displayedSubtitle.value = subtitle
                        }
                    }

                    // Fade animates a Float and expand animates an IntSize, so two typed specs are
                    // needed; both snap under reduced motion.
                    val textFadeSpec: FiniteAnimationSpec<Float> =
                        if (reduced) snap() else tween(
                            180,
                            easing = AnimationConstants.Easings.out
                        )
                    val textExpandSpec: FiniteAnimationSpec<IntSize> =
                        if (reduced) snap() else tween(
                            180,
                            easing = AnimationConstants.Easings.out
                        )

                    AnimatedVisibility(
                        visible = subtitle != null,
                        enter = fadeIn(textFadeSpec) + expandVertically(textExpandSpec),
                        exit = fadeOut(textFadeSpec) + shrinkVertically(textExpandSpec),
                    ) {
                        Text(
                            text = displayedSubtitle.value,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                Spacer(Modifier.width(VpnSpacing.sm))

                // Both branches share the same rule: disabled only while disconnecting, loading
                // while connecting, changing region or disconnecting, so a connect in progress can
                // still be tapped.
                if (iconAction) {
                    MiniBarPowerToggle(
                        label = resolveConnectButtonText(connectionState),
                        onClick = onToggleConnection,
                        enabled = !isDisconnecting,
                        loading = isConnecting || isDisconnecting,
                        connected = isConnected,
                    )
                } else {
                    VpnButton(
                        text = resolveConnectButtonText(connectionState),
                        onClick = onToggleConnection,
                        style = VpnButtonStyle.Subdued,
                        size = VpnButtonSize.Sm,
                        enabled = !isDisconnecting,
                        loading = isConnecting || isDisconnecting,
                    )
                }
            }
        }
    }
}

@Composable
private fun LeadingBadge(
    server: VpnServer?,
    route: MultiHopTarget?,
    connected: Boolean,
) {
    val reduced = LocalReducedMotion.current
    // Priority order: a multi-hop route beats a server flag, and the flash icon is the fallback
    // when neither is present.
    val badge = when {
        route != null -> MiniBadge.Route(route)
        server != null -> MiniBadge.Flag
        else -> MiniBadge.Flash
    }

    // Remembered across recompositions and starting at 1f, so the badge is full size until a pop
    // runs.
    val pop = remember { Animatable(1f) }
    // Keyed on connected only, so it also runs on first composition; any other case snaps back to
    // 1f, which stops a pop still in progress.
    LaunchedEffect(connected) {
        if (connected && badge != MiniBadge.Flash && !reduced) {
            pop.snapTo(POP_START_SCALE)
            pop.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 300f))
        } else {
            pop.snapTo(1f)
        }
    }

    // Cross-fades between badge kinds over 180 ms, or 100 ms with reduced motion.
    Crossfade(
        targetState = badge,
        animationSpec = tween(
            if (reduced) 100 else 180,
            easing = AnimationConstants.Easings.out
        ),
        label = "leadingBadge",
    ) { b ->
        val popMod = Modifier.graphicsLayer {
            scaleX = pop.value
            scaleY = pop.value
        }
        when {
            b is MiniBadge.Route -> MultiHopFlagsPair(
                entryCountry = b.target.entryCountry,
                exitCountry = b.target.exitCountry,
                modifier = popMod,
                flagSize = RouteFlagSize,
                overlap = RouteFlagOverlap,
            )

            // Server is the current parameter, not the Crossfade's state, so an outgoing Flag
            // badge composed after the server became null falls through to the flash icon.
            b == MiniBadge.Flag && server != null -> CircularFlag(
                flag = server.flagEmoji,
                modifier = popMod,
                size = ConnectedFlagSize,
            )

            else -> FlashIconBadge(modifier = popMod)
        }
    }
}

/**
 * Branch order matters: a multi-hop connection always shows the state's server name, a single-hop
 * one prefers the selected server's name with carrier and falls back to the state's name, and a
 * region change while connected keeps that name.
 */
@Composable
private fun miniBarTitle(
    connectionState: VpnConnectionState,
    connected: VpnConnectionState.Connected?,
    selectedServer: VpnServer?,
): String = when {
    connected != null && connected.isMultiHop -> connected.serverName
    connected != null -> selectedServer?.displayNameWithCarrier()
        ?: connected.serverName

    // Only the Connecting state gets this text; Disconnecting and idle both fall to the
    // fastest-country text.
    connectionState is VpnConnectionState.Connecting ->
        stringResource(Res.string.servers_connecting)

    else -> stringResource(Res.string.servers_fastest_country)
}

/**
 * Decides between the text button and the icon-only toggle by measuring the
 * rendered width of the button labels against the room left for the title.
 */
@Composable
private fun rememberMiniBarIconAction(maxWidth: Dp): Boolean {
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.labelLarge
    val density = LocalDensity.current

    // Idle labels, measured as they are.
    val labels = listOf(
        stringResource(Res.string.servers_connect_btn),
        stringResource(Res.string.servers_disconnect_btn),
    )
    // Labels shown while loading; these also need room for a spinner.
    val loadingLabels = listOf(
        stringResource(Res.string.servers_cancel_btn),
        stringResource(Res.string.servers_disconnecting_btn),
    )

    // Horizontal padding on both sides of the row.
    val contentChrome = VpnScreenPadding.horizontal * 2

    // The measurement reruns only when a label, the style, the density, the measurer or the width
    // changes, not on each recomposition.
    return remember(labels, loadingLabels, style, density, measurer, maxWidth, contentChrome) {
        val connectButtonWidth = labels.maxOf { it.measuredWidth(density, measurer, style) }
        val loadingButtonWidth =
            loadingLabels.maxOf { it.measuredWidth(density, measurer, style) + MINI_BAR_SPINNER_SLOT }
        // The button is budgeted at its widest possible form, so the layout choice does not flip
        // as the state moves between idle and loading.
        val buttonWidth = maxOf(connectButtonWidth, loadingButtonWidth)

        // For example, with 320dp of width, 32dp of padding, 20dp of gaps and a widest button of
        // 80dp: 320−32−36−20−(80+48)=104dp, enough for the text button; at 300dp only 84dp is
        // left, so the icon toggle is chosen.
        val titleRoom = maxWidth -
            contentChrome -
            MINI_BAR_BADGE_SIZE -
            MINI_BAR_GAPS -
            (buttonWidth + MINI_BAR_BUTTON_PADDING)

        titleRoom < MINI_BAR_MIN_TITLE
    }
}

/**
 * Measures one unwrapped line and converts its pixel width to dp with the current density.
 */
private fun String.measuredWidth(
    density: Density,
    measurer: TextMeasurer,
    style: TextStyle,
): Dp = with(density) {
    measurer.measure(this@measuredWidth, style, softWrap = false, maxLines = 1).size.width.toDp()
}

@Composable
private fun MiniBarPowerToggle(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
    loading: Boolean,
    connected: Boolean,
) {
    val colors = vpnColors()
    val interaction = remember { MutableInteractionSource() }
    val shape = VpnRadius.unifiedShape

    Box(
        modifier = Modifier
            .minimumInteractiveComponentSize()
            .size(MINI_BAR_TOGGLE_SIZE)
            .pressScale(scale = 0.96f, interactionSource = interaction)
            .clip(shape)
            .background(colors.switchTrackOff)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the icon and is sized the same, so the toggle doesn't shift.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(VpnIconSize.md),
                strokeWidth = 2.dp,
                color = colors.actionSubduedContent,
            )
        } else {
            // The tint uses the connected ink only when connected; every other non-loading state
            // uses the subdued colour.
            Icon(
                imageVector = HugeIcons.Power,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = if (connected) colors.statusConnectedInk else colors.actionSubduedContent,
            )
        }
    }
}
