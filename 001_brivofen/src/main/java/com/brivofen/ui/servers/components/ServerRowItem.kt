/*
 * Builds the Compose pieces of the server list and its free-connection card: rounded country flags
 * fetched as remote images, a flash badge, a section title, promo and upsell banners, and the card
 * with its connect button. FreeConnectionsCard stacks a status header, one tappable row and a
 * ConnectButton inside a Surface. The row is either a multi-hop route or the chosen server, and a
 * null server produces a placeholder row instead. The connection state picks the header label, the
 * button label, the button style, whether it is enabled and whether it shows loading. The routes
 * and countries rows both go through FreeCardNavigableRow, so they share the same press, focus and
 * click handling.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade

import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountry
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.Flash
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.mascot.MascotLottie
import com.brivofen.ui.multihop.components.MultiHopFlagsPair
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.resources.servers_cancel_btn
import com.brivofen.ui.resources.servers_change
import com.brivofen.ui.resources.servers_connect_btn
import com.brivofen.ui.resources.servers_connecting
import com.brivofen.ui.resources.servers_disconnect_btn
import com.brivofen.ui.resources.servers_disconnecting_btn
import com.brivofen.ui.resources.servers_fastest_sub
import com.brivofen.ui.resources.servers_no_subscription
import com.brivofen.ui.resources.servers_premium_sub
import com.brivofen.ui.resources.servers_quick_connect_btn
import com.brivofen.ui.resources.servers_status_connected
import com.brivofen.ui.resources.servers_status_disconnected
import com.brivofen.ui.resources.servers_unlock_all
import com.brivofen.ui.resources.servers_view_plans
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import com.brivofen.util.flagEmojiToIsoCode
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Side length of FlashIconBadge's square box when the caller passes no size.
 */
private val FlashBadgeDefaultSize = 36.dp

private val FlashBadgeCornerRadius = 10.dp

/**
 * Alpha applied to the accent colour behind the flash icon, so the tinted icon stays readable on
 * the pale fill.
 */
private const val FlashBadgeBackgroundAlpha = 0.12f

/**
 * Icon size as a fraction of the badge size: the default 36dp badge gets an 18dp icon.
 */
private const val FlashBadgeIconRatio = 0.5f

/**
 * Flag width divided by flag height, so a flag 18dp tall is 24dp wide by default.
 */
private const val FLAG_ASPECT_RATIO = 4f / 3f

/**
 * Corner radius as a fraction of the flag height. An 18dp flag gets 4.5dp corners, and a 36dp flag
 * gets 9dp corners.
 */
const val FLAG_CORNER_RATIO = 0.25f

/**
 * Draws a country flag as a remote image sized width × height and cropped to shape. The emoji is
 * turned into a lowercase ISO code, and the conversion is remembered per flag string so it is not
 * redone on every recomposition. An optional border is drawn along the same shape over the clipped
 * image. ContentScale.Crop fills the box and cuts off any overflow instead of letterboxing. The
 * width default is computed from size, so passing only size keeps the 4:3 ratio, and passing width
 * or height explicitly overrides it.
 */
@Composable
fun CircularFlag(
    flag: String,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    width: Dp = size * FLAG_ASPECT_RATIO,
    height: Dp = size,
    shape: Shape = RoundedCornerShape(size * FLAG_CORNER_RATIO),
    borderColor: Color? = null,
    borderWidth: Dp = 1.5.dp,
) {
    val isoCode = remember(flag) { flagEmojiToIsoCode(flag).lowercase() }
    val context = LocalPlatformContext.current
    // Flag image is loaded from flagcdn by lowercase ISO country code.
    val url = "https://flagcdn.com/w80/$isoCode.png"

    val base = modifier.size(width, height)
    val bordered = if (borderColor != null) base.border(borderWidth, borderColor, shape) else base
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build(),
        contentDescription = null,
        modifier = bordered.clip(shape),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Square badge with the accent flash icon centred on a faint accent fill. iconSize defaults from
 * the size argument, so size = 48dp alone gives a 24dp icon. The shape is used both for clipping
 * and for the background, so the fill follows the rounded corners.
 */
@Composable
fun FlashIconBadge(
    modifier: Modifier = Modifier,
    size: Dp = FlashBadgeDefaultSize,
    shape: Shape = RoundedCornerShape(FlashBadgeCornerRadius),
    iconSize: Dp = size * FlashBadgeIconRatio,
) {
    val v = vpnColors()
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(v.accent.copy(alpha = FlashBadgeBackgroundAlpha)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = HugeIcons.Flash,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = v.accentInk,
        )
    }
}

/**
 * One-line section title that appends the count in brackets, for example "Europe (12)". Auto-size
 * tries 20sp down to 16sp in 1sp steps and keeps the largest size that fits on one line.
 */
@Composable
fun SectionHeader(
    title: String,
    count: Int,
    showInfoIcon: Boolean = false,
    onInfoClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = "$title ($count)",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 16.sp,
                maxFontSize = 20.sp,
                stepSize = 1.sp,
            ),
        )
    }
}

/**
 * Tappable promo strip with a one-shot mascot animation and two auto-sized lines of text. isActive
 * is passed to the animation and does not affect clicking.
 */
@Composable
fun PlusPromoBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
) {
    val v = vpnColors()
    // One remembered interaction source is shared by pressScale and clickable, so the scale-down
    // follows exactly the presses the click handler sees. Without remember, a new source on each
    // recomposition would drop an in-progress press.
    val promoInteraction = remember { MutableInteractionSource() }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressedScale = 0.98f, interactionSource = promoInteraction)
            .tvFocusRing(MaterialTheme.shapes.medium)
            .clickable(
                interactionSource = promoInteraction,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
        shape = MaterialTheme.shapes.medium,
        color = v.accent.copy(alpha = 0.08f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // iterations = 1 plays the animation once instead of looping.
            MascotLottie(path = "files/lottie/paywall_mini.json", modifier = Modifier.size(VpnIconSize.xxl), iterations = 1, isActive = isActive)
            Spacer(Modifier.width(VpnSpacing.md))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(Res.string.servers_unlock_all),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 12.sp,
                        maxFontSize = 16.sp,
                        stepSize = 1.sp,
                    ),
                )
                Text(
                    text = stringResource(Res.string.servers_premium_sub),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp,
                    ),
                )
            }
        }
    }
}

/**
 * Card combining status, destination and the connect action. Both colour defaults read vpnColors()
 * at the call site, so they follow the current theme unless overridden. When multiHopRoute is
 * non-null the route row replaces the server row, and displayServer is not shown. isFastest still
 * feeds the button label, though. onOpenRoutes defaults to onOpenCountries, so a caller that gives
 * only onOpenCountries gets the same action from both rows.
 */
@Composable
fun FreeConnectionsCard(
    displayServer: VpnServer?,
    isFastest: Boolean,
    modifier: Modifier = Modifier,
    connectionState: VpnConnectionState = VpnConnectionState.Disconnected,
    containerColor: Color = vpnColors().surfaceVariant,
    buttonContainerColor: Color = vpnColors().switchTrackOff,
    onConnectClick: () -> Unit = {},
    onOpenCountries: () -> Unit = {},
    multiHopRoute: MultiHopTarget? = null,
    onOpenRoutes: () -> Unit = onOpenCountries,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header, then destination row, then button; the Column stacks them top to bottom in
            // that order.
            FreeConnectionsCardHeader(connectionState = connectionState)
            if (multiHopRoute != null) {
                FreeCardRouteRow(route = multiHopRoute, onOpenRoutes = onOpenRoutes)
            } else {
                FreeConnectionsCardContent(
                    displayServer = displayServer,
                    isFastest = isFastest,
                    onOpenCountries = onOpenCountries,
                )
            }
            // The button is inset by the same lg horizontal spacing as the header and rows, so the
            // left edges line up.
            ConnectButton(
                connectionState = connectionState,
                isFastest = isFastest,
                containerColor = buttonContainerColor,
                onClick = onConnectClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.lg)
                    .padding(top = 2.dp, bottom = 8.dp),
            )
        }
    }
}

@Composable
private fun FreeConnectionsCardHeader(connectionState: VpnConnectionState) {
    // Only Connecting gets its own label and accent colour. Connected shows the connected label and
    // every other state, Error included, the disconnected label, both in secondary text.
    val isConnecting = connectionState is VpnConnectionState.Connecting
    val colors = vpnColors()
    // isConnecting is computed once and used for both the label and the colour, so the two always
    // agree.
    Text(
        text = if (isConnecting) {
            stringResource(Res.string.servers_connecting)
        } else if (connectionState is VpnConnectionState.Connected) {
            stringResource(Res.string.servers_status_connected)
        } else {
            stringResource(Res.string.servers_status_disconnected)
        },
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = 8.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = if (isConnecting) colors.accentInk else colors.textSecondary,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 10.sp,
            maxFontSize = 14.sp,
            stepSize = 1.sp,
        ),
    )
}

/**
 * Full-width upsell card that opens the plans screen. The same string is both the visible accent
 * line and the accessibility click label, so screen readers announce what is shown.
 */
@Composable
fun NoSubscriptionBanner(
    onViewPlans: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant,
) {
    val colors = vpnColors()
    val viewPlansDescription = stringResource(Res.string.servers_view_plans)
    val shape = MaterialTheme.shapes.extraLarge
    val upsellInteraction = remember { MutableInteractionSource() }
    // clip comes before clickable, so the press ripple stays inside the rounded shape. The shared
    // interaction source makes pressScale and the ripple react to the same press.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressedScale = 0.98f, interactionSource = upsellInteraction)
            .tvFocusRing(shape)
            .clip(shape)
            .clickable(
                interactionSource = upsellInteraction,
                indication = LocalIndication.current,
                onClickLabel = viewPlansDescription,
                role = Role.Button,
                onClick = onViewPlans,
            ),
        shape = shape,
        color = containerColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Images and the trailing arrow have no content description because the click label
            // already describes the action.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(UpsellLogoSize)
                    .clip(RoundedCornerShape(UpsellLogoCorner)),
            )
            Spacer(Modifier.width(VpnSpacing.md))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Allows up to two lines here, while the call to action below is held to one, both
                // ending in an ellipsis.
                Text(
                    text = stringResource(Res.string.servers_no_subscription),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = viewPlansDescription,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.accentInk,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = colors.textSecondary,
            )
        }
    }
}

private val UpsellLogoSize = 36.dp

private val UpsellLogoCorner = 9.dp

/**
 * Maps the connection state to the button's look and behaviour. Connected, Connecting and
 * Disconnecting use the Subdued style, and Disconnected and Error use Primary. The button is
 * disabled only while disconnecting, so a tap during Connecting still reaches onClick, which
 * matches its Cancel label. Both transitional states show loading, but only Connecting restricts
 * the loading display to progress.
 */
@Composable
private fun ConnectButton(
    connectionState: VpnConnectionState,
    isFastest: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Unspecified,
) {
    val isConnecting = connectionState is VpnConnectionState.Connecting
    val isDisconnecting = connectionState is VpnConnectionState.Disconnecting
    val isConnected = connectionState is VpnConnectionState.Connected
    val lightHero = isConnected || isConnecting || isDisconnecting
    VpnButton(
        text = resolveConnectButtonText(connectionState, isFastest),
        onClick = onClick,
        modifier = modifier.tvFocusRing(VpnRadius.pillShape),
        style = if (lightHero) VpnButtonStyle.Subdued else VpnButtonStyle.Primary,
        size = VpnButtonSize.Sm,
        enabled = !isDisconnecting,
        true,
        isLoading = isConnecting || isDisconnecting,
        loadingRestrictToProgress = isConnecting,
        containerColor = containerColor,
    )
}

/**
 * Picks the button label from the state. The when has no else branch, so it covers every
 * VpnConnectionState subtype, and adding a subtype makes it fail to compile until handled. Error
 * shares the Disconnected branch, so after a failure the user sees a connect label again.
 * isFastest only matters in that branch: Disconnected with isFastest = true gives the
 * quick-connect label, while Connected gives the disconnect label whatever isFastest is.
 */
@Composable
fun resolveConnectButtonText(
    connectionState: VpnConnectionState,
    isFastest: Boolean = false,
): String = when (connectionState) {
    is VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
        if (isFastest) {
            stringResource(Res.string.servers_quick_connect_btn)
        } else {
            stringResource(Res.string.servers_connect_btn)
        }
    }
    is VpnConnectionState.Connecting ->
        stringResource(Res.string.servers_cancel_btn)
    is VpnConnectionState.Connected ->
        stringResource(Res.string.servers_disconnect_btn)
    is VpnConnectionState.Disconnecting ->
        stringResource(Res.string.servers_disconnecting_btn)
}

/**
 * Server row for the card. With no server it shows the no-subscription text plus a chevron, still
 * opening the countries screen, and returns early. Otherwise it shows flag, localized country and
 * a subtitle.
 */
@Composable
private fun FreeConnectionsCardContent(
    displayServer: VpnServer?,
    isFastest: Boolean,
    onOpenCountries: () -> Unit,
) {
    // The elvis-with-run pattern draws the placeholder row and returns from the composable, so
    // server is non-null below.
    val server = displayServer ?: run {
        FreeCardNavigableRow(onOpenCountries = onOpenCountries) {
            Text(
                text = stringResource(Res.string.servers_no_subscription),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.sp,
                    maxFontSize = 15.sp,
                    stepSize = 1.sp,
                ),
            )
            FreeCardNavigationChevron()
        }
        return
    }
    // The country name is resolved once and reused as the title and as the fallback for a blank
    // city.
    val localizedCountry = rememberLocalizedCountry(server.country)
    FreeCardNavigableRow(onOpenCountries = onOpenCountries) {
        CircularFlag(
            flag = server.flagEmoji,
            size = 36.dp,
        )
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = localizedCountry,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.sp,
                    maxFontSize = 15.sp,
                    stepSize = 1.sp,
                ),
            )
            // Subtitle precedence: fastest first, then WebSocket, then Xdrive, then the plain
            // city. For example, a non-fastest Xdrive server with a blank city gets the Xdrive
            // string formatted with the localized country name. A WebSocket server that is also
            // Xdrive shows only the WebSocket text.
            Text(
                text = if (isFastest) {
                    stringResource(Res.string.servers_fastest_sub)
                } else if (server.isWebSocket()) {
                    stringResource(Res.string.servers_websocket_city, server.city.ifBlank { localizedCountry })
                } else if (server.isXdrive) {
                    stringResource(Res.string.servers_xdrive_city, server.city.ifBlank { localizedCountry })
                } else {
                    server.city.ifBlank { localizedCountry }
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = 12.sp,
                    stepSize = 1.sp,
                ),
            )
        }
        FreeCardNavigationChevron()
    }
}

/**
 * Multi-hop row: the exit country is the title and the entry country fills the "via" subtitle,
 * each localized once. Tapping opens the routes screen through the shared navigable row.
 */
@Composable
private fun FreeCardRouteRow(
    route: MultiHopTarget,
    onOpenRoutes: () -> Unit,
) {
    val exitLabel = rememberLocalizedCountryOnly(route.exitCountry)
    val entryLabel = rememberLocalizedCountryOnly(route.entryCountry)
    FreeCardNavigableRow(onOpenCountries = onOpenRoutes) {
        // Draws the two flags overlapping by 13dp of their 32dp size, which keeps the pair
        // narrower than two side-by-side flags.
        MultiHopFlagsPair(
            entryCountry = route.entryCountry,
            exitCountry = route.exitCountry,
            size = FreeCardRouteFlagSize,
            overlap = FreeCardRouteFlagOverlap,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = exitLabel,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.sp,
                    maxFontSize = 15.sp,
                    stepSize = 1.sp,
                ),
            )
            Text(
                text = stringResource(Res.string.multihop_via_short, entryLabel),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = 12.sp,
                    stepSize = 1.sp,
                ),
            )
        }
        FreeCardNavigationChevron()
    }
}

/**
 * Shared clickable row for the card. Its content runs in RowScope, so callers can use weight.
 * clickable comes before heightIn and padding, so the whole padded area, at least 48dp tall, is
 * tappable. The focus ring uses FreeCardRowShape for TV focus. The click label is the generic
 * change-server string for both the countries row and the routes row.
 */
@Composable
private fun FreeCardNavigableRow(
    onOpenCountries: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Remembered so pressScale and clickable keep observing the same press across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val openCountriesDescription = stringResource(Res.string.servers_change)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(interactionSource = interactionSource)
            .tvFocusRing(FreeCardRowShape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClickLabel = openCountriesDescription,
                role = Role.Button,
                onClick = onOpenCountries,
            )
            .heightIn(min = FreeCardRowMinHeight)
            .padding(horizontal = VpnSpacing.lg, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content,
    )
}

/**
 * Emits a spacer and a trailing arrow into whatever layout calls it. It has no Row of its own, so
 * it lines up horizontally only when called inside a row's content, as every caller here does.
 */
@Composable
private fun FreeCardNavigationChevron() {
    Spacer(Modifier.width(VpnSpacing.sm))
    Icon(
        imageVector = HugeIcons.ArrowRight01,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Flag size in the route row, slightly smaller than the 36dp single flag.
 */
private val FreeCardRouteFlagSize = 32.dp

private val FreeCardRouteFlagOverlap = 13.dp

/**
 * Minimum row height, so a short row such as the one-line placeholder still gives a 48dp touch
 * target.
 */
private val FreeCardRowMinHeight = 48.dp

/**
 * Shape for the row's focus ring only. The row is not clipped to it.
 */
private val FreeCardRowShape = RoundedCornerShape(12.dp)
