/*
 * Builds the Compose pieces of the servers screen: flag images, a bolt badge, a count header,
 * promo and upsell banners, and the free-connections card. The card stacks three parts. First a
 * status header, then a tappable body row, then a connect button. The body row is the multi-hop
 * route row when a route is given, otherwise the single-server row, and both are wrapped by
 * FreeCardNavigableRow. The button's label, style, enabled and loading flags all come from the
 * same VpnConnectionState, read through resolveConnectButtonText and ConnectButton. Nothing here
 * owns state: callers pass data and callbacks in, and the only remembered values are a flag's ISO
 * code and the promo title's one-line fit test.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.ui.text.rememberTextMeasurer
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
import com.brivofen.ui.designsystem.ClickOptions
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressClickable
import com.brivofen.ui.designsystem.tileRim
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
import com.brivofen.ui.resources.common_cancel
import com.brivofen.ui.resources.multihop_via_short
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
import com.brivofen.util.flagEmojiToIsoCode
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Alpha applied to the accent colour to make the badge background, so the full-strength accentInk
 * glyph stands out against a faint tint.
 */
private const val FLASH_BADGE_BACKGROUND_ALPHA = 0.12f
/**
 * Glyph size as a fraction of the badge: the default 36dp badge gets an 18dp bolt.
 */
private const val FLASH_BADGE_ICON_RATIO = 0.5f
/**
 * Width-to-height ratio for flags: the default 18dp size gives a 24dp by 18dp image.
 */
private const val FLAG_ASPECT_RATIO = 4f / 3f
private val FlashBadgeDefaultSize = 36.dp
private val FlashBadgeCornerRadius = 10.dp
/**
 * Lower bound on the height of each tappable card row, so the row keeps this height even when its
 * content is shorter.
 */
private val FreeCardRowMinHeight = 48.dp
/**
 * Badge size for the route row's flag pair; it is passed to MultiHopFlagsPair together with the
 * overlap below.
 */
private val FreeCardRouteFlagSize = 32.dp
private val FreeCardRouteFlagOverlap = 13.dp
/**
 * Shape of the focus ring drawn around a card row when it has focus.
 */
private val FreeCardRowShape = RoundedCornerShape(12.dp)
/**
 * The upsell logo is drawn as a 36dp square with 9dp rounded corners.
 */
private val UpsellLogoSize = 36.dp
private val UpsellLogoCorner = 9.dp
// Corner radius of a flag as a fraction of its size.
internal const val FLAG_CORNER_RATIO = 0.25f

/**
 * Renders a country flag image at an explicit dp size. [flag] is a flag emoji
 * converted to an ISO code via [flagEmojiToIsoCode];
 * [width]/[height]/[shape] default to a 4:3 rounded-corner flag.
 */
@Composable
internal fun CircularFlag(
    flag: String,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    width: Dp = size * FLAG_ASPECT_RATIO,
    height: Dp = size,
    shape: Shape = RoundedCornerShape(size * FLAG_CORNER_RATIO),
) {
    // Keyed on flag, so the emoji-to-code conversion and lowercasing rerun only when a different
    // flag is passed, not on every recomposition.
    val isoCode = remember(flag) { flagEmojiToIsoCode(flag).lowercase() }
    // ImageRequest.Builder needs Coil's platform context, read here from the composition.
    val context = LocalPlatformContext.current
    // Flag image from flagcdn at 80px width.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data("https://flagcdn.com/w80/$isoCode.png")
            .crossfade(true)
            .build(),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .size(width, height)
            .clip(shape),
    )
}

/**
 * Rounded-square badge wrapping the Flash bolt icon: tinted `accent` at 12% alpha
 * behind an `accentInk` Flash glyph.
 */
@Composable
internal fun FlashIconBadge(
    modifier: Modifier = Modifier,
    size: Dp = FlashBadgeDefaultSize,
    shape: Shape = RoundedCornerShape(FlashBadgeCornerRadius),
) {
    // The palette is read once, so the background tint and the glyph tint come from the same
    // colour set.
    val colors = vpnColors()
    // Clipping comes before background so the tint fills only the rounded shape and not the square
    // bounds.
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(colors.accent.copy(alpha = FLASH_BADGE_BACKGROUND_ALPHA)),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is sized from the badge size and centred by the Box, so it stays proportional
        // and centred at any badge size.
        Icon(
            imageVector = HugeIcons.Flash,
            contentDescription = null,
            modifier = Modifier.size(size * FLASH_BADGE_ICON_RATIO),
            tint = colors.accentInk,
        )
    }
}

/**
 * Shows a single-line title with the count in parentheses. For example, "Europe" with 12 becomes
 * "Europe (12)". The title starts at 20sp and steps down 1sp at a time, to no less than 16sp,
 * until it fits one line. An optional subtitle slot sits below the title.
 */
@Composable
internal fun SectionHeader(
    title: String,
    count: Int,
    modifier: Modifier = Modifier,
    subtitle: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = "$title ($count)",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = TextAutoSize.StepBased(minFontSize = 16.sp, maxFontSize = 20.sp, stepSize = 1.sp),
            maxLines = 1,
        )
        // When subtitle is null, the header is just the title line.
        subtitle?.invoke()
    }
}

/**
 * The whole surface is one press target. The focus ring and rim use the same medium shape as the
 * Surface, so their outlines line up with its corners.
 */
@Composable
internal fun PlusPromoBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
) {
    val colors = vpnColors()
    // The background is the accent colour at 8% alpha, a lighter tint than the flash badge's 12%.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressClickable(
                onClick,
                decoration = Modifier
                    .tvFocusRing(MaterialTheme.shapes.medium)
                    .tileRim(MaterialTheme.shapes.medium),
            ),
        shape = MaterialTheme.shapes.medium,
        color = colors.accent.copy(alpha = 0.08f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Plays the mini paywall animation at the xxl icon size. The caller's isActive is
            // passed straight through.
            MascotLottie(
                "files/lottie/paywall_mini.json",
                Modifier.size(VpnIconSize.xxl),
                1,
                isActive,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            // The weight gives the text column whatever width is left after the mascot and spacer.
            // That bounded width is what PlusPromoTitle measures against and what the auto-sizing
            // texts shrink to fit.
            Column(modifier = Modifier.weight(1f)) {
                PlusPromoTitle()
                // The subtitle is kept to one line by shrinking from 14sp down to 10sp.
                Text(
                    text = stringResource(Res.string.servers_premium_sub),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 14.sp,
                        stepSize = 1.sp,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Lower bound of the title's auto-size range; it is also the probe size used to decide whether one
 * line can work at all.
 */
private val PLUS_TITLE_MIN_SIZE = 12.sp
private val PLUS_TITLE_MAX_SIZE = 16.sp

/**
 * Picks a layout for the promo title. If the title fits on one line at the smallest allowed size,
 * it auto-sizes between 16sp and 12sp on one line. If not, it keeps the base style size and may
 * wrap to two lines.
 */
@Composable
private fun PlusPromoTitle() {
    val title = stringResource(Res.string.servers_unlock_all)
    val baseStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Normal)
    // The measurer is remembered across recompositions and is also one of the keys of the fit
    // check below.
    val measurer = rememberTextMeasurer()
    // BoxWithConstraints exposes the width the parent allows, in pixels, so the measurement can be
    // compared against it.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val availableWidthPx = constraints.maxWidth
        // The fit check is recomputed only when the text, style, available width or measurer
        // change. Example: a title measuring 260px at 12sp fits a 300px slot, so it auto-sizes on
        // one line; in a 240px slot it does not fit and wraps instead.
        val fitsOneLine = remember(title, baseStyle, availableWidthPx, measurer) {
            // softWrap is false, so the measured width is the full unbroken line width and not a
            // wrapped one.
            measurer.measure(
                text = title,
                style = baseStyle.copy(fontSize = PLUS_TITLE_MIN_SIZE),
                softWrap = false,
                maxLines = 1,
            ).size.width <= availableWidthPx
        }
        Text(
            text = title,
            style = baseStyle,
            color = MaterialTheme.colorScheme.onSurface,
            autoSize = if (fitsOneLine) {
                TextAutoSize.StepBased(
                    minFontSize = PLUS_TITLE_MIN_SIZE,
                    maxFontSize = PLUS_TITLE_MAX_SIZE,
                    stepSize = 1.sp,
                )
            } else {
                // A null autoSize leaves Text at baseStyle's own font size.
                null
            },
            // When the title doesn't fit one line even at the minimum size,
            // it wraps to at most two lines at the base size.
            maxLines = if (fitsOneLine) 1 else 2,
        )
    }
}

/**
 * Renders the free-plan card. containerColor and buttonContainerColor default to palette colours
 * read from vpnColors wherever the card is called. onOpenRoutes defaults to onOpenCountries, so a
 * caller that passes only onOpenCountries sends taps on both kinds of row there. A null
 * displayServer shows a placeholder row when no multi-hop route is given.
 */
@Composable
internal fun FreeConnectionsCard(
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
    // The rim uses the same extraLarge shape as the Surface. Both elevations are zero, so only the
    // container colour and the rim set the card apart from its background.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .tileRim(MaterialTheme.shapes.extraLarge),
        shape = MaterialTheme.shapes.extraLarge,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The header depends only on the connection state, not on the server or the route.
            FreeConnectionsCardHeader(
                connectionState = connectionState,
            )

            // With a multi-hop route configured, the card body shows the
            // route row instead of the single server row.
            if (multiHopRoute != null) {
                FreeCardRouteRow(
                    route = multiHopRoute,
                    onClick = onOpenRoutes,
                )
            } else {
                FreeConnectionsCardContent(
                    displayServer = displayServer,
                    isFastest = isFastest,
                    onClick = onOpenCountries,
                )
            }

            // The button spans the card width minus the lg side padding. Because it uses the same
            // VpnConnectionState as the header, the two always agree about connecting.
            ConnectButton(
                connectionState = connectionState,
                isFastest = isFastest,
                onClick = onConnectClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.lg)
                    .padding(top = 2.dp, bottom = 8.dp),
                containerColor = buttonContainerColor,
            )
        }
    }
}

/**
 * Only Connecting gets its own text and the accentInk colour. Connected shows the connected status
 * string and every other state the disconnected one, both in the secondary text colour.
 */
@Composable
private fun FreeConnectionsCardHeader(
    connectionState: VpnConnectionState,
) {
    val colors = vpnColors()
    val isConnecting = connectionState is VpnConnectionState.Connecting

    Text(
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = 8.dp),
        text = if (isConnecting) stringResource(Res.string.servers_connecting) else if (connectionState is VpnConnectionState.Connected) stringResource(Res.string.servers_status_connected) else stringResource(Res.string.servers_status_disconnected),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
        color = if (isConnecting) colors.accentInk else colors.textSecondary,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 10.sp,
            maxFontSize = 14.sp,
            stepSize = 1.sp,
        ),
        maxLines = 1,
    )
}

/**
 * Supplies the fixed no-subscription title and view-plans action to UpsellBanner; the caller
 * controls only the click, modifier and colour.
 */
@Composable
internal fun NoSubscriptionBanner(
    onViewPlans: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant,
) {
    UpsellBanner(
        title = stringResource(Res.string.servers_no_subscription),
        action = stringResource(Res.string.servers_view_plans),
        onClick = onViewPlans,
        modifier = modifier,
        containerColor = containerColor,
    )
}

/**
 * The whole banner is one button whose accessibility description is the action text, not the
 * title. The decoration applies the focus ring first, then clips to extraLarge, then draws the
 * rim, all in the same shape as the Surface.
 */
@Composable
internal fun UpsellBanner(
    title: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = vpnColors().surfaceVariant,
) {
    val colors = vpnColors()

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressClickable(
                onClick = onClick,
                options = ClickOptions(role = Role.Button, onClickLabel = action),
                decoration = Modifier
                    .tvFocusRing(MaterialTheme.shapes.extraLarge)
                    .clip(MaterialTheme.shapes.extraLarge)
                    .tileRim(MaterialTheme.shapes.extraLarge),
            ),
        shape = MaterialTheme.shapes.extraLarge,
        color = containerColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is decorative, so it has a null content description; the banner's click
            // options already describe the button.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(UpsellLogoSize)
                    .clip(RoundedCornerShape(UpsellLogoCorner)),
            )

            Spacer(Modifier.width(VpnSpacing.md))

            // The weight makes the text column fill the space between the logo and the chevron.
            // Both the title and the action wrap to at most two lines and then end in an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = action,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.accentInk,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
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

/**
 * Maps the connection state to the button's look. Connected, Connecting and Disconnecting use the
 * Subdued style; any other state uses Primary. The button is disabled only while disconnecting, so
 * during Connecting it stays tappable, shows the cancel label, and still calls onClick. Both
 * transitions set the loading flag, but only Connecting shows a spinner.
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

    val style = when {
        isConnected -> VpnButtonStyle.Subdued
        isConnecting -> VpnButtonStyle.Subdued
        isDisconnecting -> VpnButtonStyle.Subdued
        else -> VpnButtonStyle.Primary
    }

    // The focus ring uses the pill shape so it follows the button's outline.
    VpnButton(
        text = resolveConnectButtonText(connectionState, isFastest),
        onClick = onClick,
        modifier = modifier.tvFocusRing(VpnRadius.pillShape),
        style = style,
        size = VpnButtonSize.Sm,
        enabled = !isDisconnecting,
        fullWidth = true,
        loading = isConnecting || isDisconnecting,
        subduedContainerColor = containerColor,
    )
}

/**
 * Chooses the button label for a state. Disconnected and Error share a label, and isFastest
 * switches it to the quick-connect string; for example, Error with isFastest true gives
 * quick-connect. Connecting gives cancel, Connected gives disconnect, and Disconnecting gives
 * disconnecting. The function is composable because stringResource is.
 */
@Composable
internal fun resolveConnectButtonText(
    connectionState: VpnConnectionState,
    isFastest: Boolean = false,
): String {
    // The when has no else branch, so the file compiles only if every VpnConnectionState case is
    // listed here.
    return when (connectionState) {
        is VpnConnectionState.Disconnected,
        is VpnConnectionState.Error,
        -> if (isFastest) {
            stringResource(Res.string.servers_quick_connect_btn)
        } else {
            stringResource(Res.string.servers_connect_btn)
        }

        is VpnConnectionState.Connecting -> stringResource(Res.string.common_cancel)
        is VpnConnectionState.Connected -> stringResource(Res.string.servers_disconnect_btn)
        is VpnConnectionState.Disconnecting -> stringResource(Res.string.servers_disconnecting_btn)
    }
}

@Composable
private fun FreeConnectionsCardContent(
    displayServer: VpnServer?,
    isFastest: Boolean,
    onClick: () -> Unit,
) {
    // Even with no server, the row is still tappable and opens the countries list; it shows a
    // fixed placeholder text and the chevron.
    if (displayServer == null) {
        FreeCardNavigableRow(
            onClick = onClick,
            content = {
                Text(
                    text = "\u2014",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                FreeCardNavigationChevron()
            },
        )
    } else {
        // The localized country name is computed once and used both as the title and as the
        // fallback whenever the city is blank.
        val localizedCountry = rememberLocalizedCountry(displayServer.country)
        FreeCardNavigableRow(
            onClick = onClick,
        ) {
            // A 36dp size gives a 48dp by 36dp flag under the 4:3 ratio.
            CircularFlag(
                flag = displayServer.flagEmoji,
                size = 36.dp,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = localizedCountry,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 12.sp,
                        maxFontSize = 15.sp,
                        stepSize = 1.sp,
                    ),
                    maxLines = 1,
                )
                // The subtitle is chosen in priority order: the fastest label first, then the
                // WebSocket city format, then xdriveCityLabel, then the plain city. For example, a
                // WebSocket server shown in fastest mode gets the fastest label. A blank city is
                // replaced by the localized country in every non-fastest branch.
                Text(
                    text = if (isFastest) {
                        stringResource(Res.string.servers_fastest_sub)
                    } else if (displayServer.isWebSocket) {
                        // Falls back to the country name when the server has no city.
                        stringResource(
                            Res.string.servers_websocket_city,
                            displayServer.city.ifBlank { localizedCountry },
                        )
                    } else if (displayServer.isXdrive) {
                        xdriveCityLabel(displayServer, displayServer.city.ifBlank { localizedCountry })
                    } else {
                        displayServer.city.ifBlank { localizedCountry }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = 12.sp,
                        stepSize = 1.sp,
                    ),
                    maxLines = 1,
                )
            }
            FreeCardNavigationChevron()
        }
    }
}

/**
 * Multi-hop route row for the free card: a tappable pair of entry/exit flag
 * badges with the exit name and an entry "via" subtitle.
 */
@Composable
private fun FreeCardRouteRow(
    route: MultiHopTarget,
    onClick: () -> Unit,
) {
    // Both names come from rememberLocalizedCountryOnly, unlike the single-server row, which uses
    // rememberLocalizedCountry.
    val exitName = rememberLocalizedCountryOnly(route.exitCountry)
    val entryName = rememberLocalizedCountryOnly(route.entryCountry)
    FreeCardNavigableRow(
        onClick = onClick,
    ) {
        // The entry and exit flags are drawn as 32dp badges that overlap by 13dp.
        MultiHopFlagsPair(
            entryCountry = route.entryCountry,
            exitCountry = route.exitCountry,
            flagSize = FreeCardRouteFlagSize,
            overlap = FreeCardRouteFlagOverlap,
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = exitName,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 12.sp,
                    maxFontSize = 15.sp,
                    stepSize = 1.sp,
                ),
                maxLines = 1,
            )
            // The entry country's name is filled into the short "via" string under the exit name.
            Text(
                text = stringResource(Res.string.multihop_via_short, entryName),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 10.sp,
                    maxFontSize = 12.sp,
                    stepSize = 1.sp,
                ),
                maxLines = 1,
            )
        }
        FreeCardNavigationChevron()
    }
}

/**
 * Shared tappable chrome for the free card's rows (the server row and the
 * multi-hop route row), labeled as a "change" button for accessibility.
 * [content] renders the row's contents.
 */
@Composable
private fun FreeCardNavigableRow(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Modifiers apply from the outside in. pressClickable comes before heightIn and padding, so
    // the tap and focus area includes the padding and the 48dp minimum height. The accessibility
    // label is the generic change string for both row kinds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressClickable(
                onClick = onClick,
                options = ClickOptions(
                    role = Role.Button,
                    onClickLabel = stringResource(Res.string.servers_change),
                ),
                decoration = Modifier.tvFocusRing(FreeCardRowShape),
            )
            .heightIn(min = FreeCardRowMinHeight)
            .padding(horizontal = VpnSpacing.lg, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // content runs in RowScope, which lets callers give their text column a weight so it takes
        // the remaining width.
        content()
    }
}
