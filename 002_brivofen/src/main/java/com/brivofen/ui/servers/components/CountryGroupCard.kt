/*
 * Renders a card that lists VPN servers grouped by country: one header row per country, with a
 * thin divider between rows, and an inline list of city rows that a country with more than one
 * server can expand. Expansion state is not held here. The caller passes the set of expanded keys
 * and gets a key back through onExpandToggle, and each key is expandKeyPrefix followed by the
 * country. A tap on a header reports the whole group through onCountryClick, while a tap on a city
 * row reports that single server through onServerClick. When LocalReducedMotion is set, the expand
 * animations become short fades and the chevron animation goes through tweenOrSnap.
 */
package com.brivofen.ui.servers.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.bestLoadPercent
import com.brivofen.data.server.displayLoadPercent
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowDown01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_cities_plural
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import com.brivofen.ui.resources.whitelist_quota_row_exhausted
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

private val FlagSize = 20.dp
private val RowVerticalPadding = 8.dp
private val RowHorizontalPadding = 16.dp
/**
 * These insets are fixed values. The header's text actually starts at 16 + 20 + 12 = 48dp, so
 * changing FlagSize or the row padding will not move the divider or the city list with it.
 */
private val DividerStartInset = 56.dp
private val CityListStartInset = 44.dp
private val CityRowVerticalPadding = 6.dp
/**
 * A half turn, so the down arrow points up when the row is expanded. The collapsed target is 0f.
 */
private const val CHEVRON_FLIPPED_DEG = 180f

/**
 * A Servers-screen tile showing one row per country; inline expansion reveals city sub-rows.
 */
@Composable
fun CountryGroupCard(
    groups: List<CountryGroup>,
    expandedCountries: Set<String>,
    expandKeyPrefix: String = "",
    onCountryClick: (CountryGroup) -> Unit,
    onExpandToggle: (String) -> Unit,
    onServerClick: (VpnServer) -> Unit,
    isHighlighted: (VpnServer) -> Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth().tileRim(MaterialTheme.shapes.medium),
        color = MaterialTheme.colorScheme.surface,
        shape = MaterialTheme.shapes.medium,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            groups.forEachIndexed { index, group ->
                val countryKey = expandKeyPrefix + group.country
                CountryGroupRow(
                    group = group,
                    isExpanded = countryKey in expandedCountries,
                    onClick = { onCountryClick(group) },
                    onExpandToggle = { onExpandToggle(countryKey) },
                    onServerClick = onServerClick,
                    isHighlighted = isHighlighted,
                )
                // Dividers go only between rows. With three groups, indices 0 and 1 get one and
                // index 2 does not. An empty list draws an empty column.
                if (index < groups.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = DividerStartInset),
                        thickness = 0.5.dp,
                        color = vpnColors().divider,
                    )
                }
            }
        }
    }
}

@Composable
private fun CountryGroupRow(
    group: CountryGroup,
    isExpanded: Boolean,
    onClick: () -> Unit,
    onExpandToggle: () -> Unit,
    onServerClick: (VpnServer) -> Unit,
    isHighlighted: (VpnServer) -> Boolean,
) {
    // A country with a single server never expands. If its key is still in the expanded set, the
    // isExpanded && canExpand checks below hide that.
    val canExpand = group.servers.size > 1
    val reducedMotion = LocalReducedMotion.current
    Column(modifier = Modifier.fillMaxWidth()) {
        CountryHeaderRow(
            group = group,
            // Only expandable rows can appear expanded.
            isExpanded = isExpanded && canExpand,
            canExpand = canExpand,
            onClick = onClick,
            onExpandToggle = onExpandToggle,
        )
        // With reduced motion both directions use a 100 ms fade. Otherwise expanding takes 220 ms
        // and collapsing takes 160 ms, both anchored to the top so the city list grows and shrinks
        // under the header.
        AnimatedVisibility(
            visible = isExpanded && canExpand,
            enter =
                if (reducedMotion) {
                    fadeIn(tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
                } else {
                    expandVertically(
                        animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out),
                        expandFrom = Alignment.Top,
                    ) + fadeIn(animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out))
                },
            exit =
                if (reducedMotion) {
                    fadeOut(tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
                } else {
                    shrinkVertically(
                        animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out),
                        shrinkTowards = Alignment.Top,
                    ) + fadeOut(animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out))
                },
        ) {
            ExpandedCityList(
                servers = group.servers,
                isHighlighted = isHighlighted,
                onServerClick = onServerClick,
            )
        }
    }
}

@Composable
private fun CountryHeaderRow(
    group: CountryGroup,
    isExpanded: Boolean,
    canExpand: Boolean,
    onClick: () -> Unit,
    onExpandToggle: () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // The target follows an isExpanded that the caller has already gated by canExpand, so a
    // single-server chevron stays at 0f.
    val chevronRotation by animateFloatAsState(
        targetValue = if (isExpanded) CHEVRON_FLIPPED_DEG else 0f,
        animationSpec = tweenOrSnap(durationMillis = 180, reducedMotion = reducedMotion),
        label = "country_chevron",
    )
    // pressScale and clickable share one interaction source, so the scale effect reacts to the
    // same presses that fire onClick.
    val rowInteraction = remember { MutableInteractionSource() }
    // Padding comes after clickable and tvFocusRing, so the padded area is tappable and lies
    // inside the focus ring. The end padding is only 4dp because the chevron adds its own 6dp.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .pressScale(interactionSource = rowInteraction)
                .tvFocusRing(RoundedCornerShape(12.dp))
                .clickable(interactionSource = rowInteraction, indication = LocalIndication.current, onClick = onClick)
                .padding(
                    start = RowHorizontalPadding,
                    top = RowVerticalPadding,
                    end = 4.dp,
                    bottom = RowVerticalPadding,
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularFlag(
            emoji = group.flag,
            size = FlagSize,
        )
        Spacer(Modifier.width(12.dp))

        // The weight gives this column whatever width the flag, badges and chevron leave. A long
        // name first steps down from 16sp to 13sp in 1sp steps, then ends with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            // Localized country name, auto-sized on a single line.
            val label = rememberLocalizedCountryOnly(rawCountryName = group.country)
            Text(
                text = label,
                style = MaterialTheme.typography.titleMedium,
                autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 16.sp, stepSize = 1.sp),
                fontWeight = FontWeight.Normal,
                color = MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Locale-aware city count plural.
            Text(
                text = pluralStringResource(Res.plurals.servers_cities_plural, group.cityCount, group.cityCount),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // This may be null. latencyMs is then passed as null, and the == true comparison turns the
        // missing estimate flag into false.
        val bestServer = group.bestPingServer
        // Ping shows only for groups with pingable servers whose tappable server is not locked.
        if (!group.isPinglessOnly && !group.tappableServer.locked) {
            // The pending state comes from the group as a whole, not from bestServer.
            PingBadge(
                latencyMs = bestServer?.latencyMs,
                modifier = Modifier.padding(end = 8.dp),
                isEstimated = bestServer?.isLatencyEstimated == true,
                isPending = group.isPingPending,
            )
        }

        // Per-country load indication, stacked with the ping tile.
        ServerLoadBadge(
            percent = bestLoadPercent(group),
            modifier = Modifier.padding(end = 4.dp),
        )

        // Single-server rows get a chevron that does not toggle anything.
        CountryExpandChevron(
            rotation = { chevronRotation },
            canExpand = canExpand,
            onExpandToggle = onExpandToggle,
        )
    }
}

/**
 * The country row's trailing expand chevron; it toggles the city panel only when [canExpand].
 */
@Composable
private fun CountryExpandChevron(
    rotation: () -> Float,
    canExpand: Boolean,
    onExpandToggle: () -> Unit,
) {
    // The modifier order matters here. The clip comes before clickable so the ripple stays
    // circular. The padding comes after it, so the touch target is 6 + 20 + 6 = 32dp. The rotation
    // is read inside graphicsLayer, so each animation frame updates the layer without recomposing
    // the Icon. When canExpand is false the icon is not clickable, and a tap on it goes to the
    // header row's onClick.
    Icon(
        imageVector = HugeIcons.ArrowDown01,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier =
            Modifier
                .clip(CircleShape)
                .let { base -> if (canExpand) base.clickable(onClick = onExpandToggle) else base }
                .padding(6.dp)
                .size(20.dp)
                .graphicsLayer { rotationZ = rotation() },
    )
}

@Composable
private fun ExpandedCityList(
    servers: List<VpnServer>,
    isHighlighted: (VpnServer) -> Boolean,
    onServerClick: (VpnServer) -> Unit,
) {
    // spacedBy(0.dp) adds no gap between rows. The spacing comes only from each CityRow's 6dp
    // vertical padding. The 44dp start inset indents the cities under the header text.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = CityListStartInset,
                    end = RowHorizontalPadding,
                    bottom = 8.dp,
                ),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Every server in the group gets a row, including the one the header acts on.
        // isHighlighted is evaluated per server when this list composes.
        servers.forEach { server ->
            CityRow(
                server = server,
                isHighlighted = isHighlighted(server),
                onClick = { onServerClick(server) },
            )
        }
    }
}

@Composable
private fun CityRow(
    server: VpnServer,
    isHighlighted: Boolean,
    onClick: () -> Unit,
) {
    val vpnPalette = vpnColors()
    // An exhausted free city name recedes to `onSurfaceVariant` regardless of selection.
    val exhaustedFree = server.quotaExhausted && !server.locked
    // Order decides the color. Exhaustion is checked before highlight, so a highlighted exhausted
    // free server still gets onSurfaceVariant rather than accentInk.
    val targetLabel =
        when {
            exhaustedFree -> MaterialTheme.colorScheme.onSurfaceVariant
            isHighlighted -> vpnPalette.accentInk
            else -> MaterialTheme.colorScheme.onSurface
        }
    // Crossfade the city label's color on a 140 ms tween.
    val labelColor by animateColorAsState(
        targetValue = targetLabel,
        animationSpec =
            tween(
                durationMillis = 140,
                easing = AnimationConstants.Easings.tint,
            ),
        label = "city_row_label",
    )
    // As in the header, one interaction source feeds both the press scale and the click handling.
    val rowInteraction = remember { MutableInteractionSource() }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .pressScale(interactionSource = rowInteraction)
                .tvFocusRing(RoundedCornerShape(8.dp))
                .clickable(interactionSource = rowInteraction, indication = LocalIndication.current, onClick = onClick)
                .padding(vertical = CityRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // WebSocket and x-Drive rows tag the city name.
        val cityLabel =
            when {
                // WebSocket is checked before x-Drive, so a server flagged as both gets the
                // WebSocket label.
                server.isWebSocket -> stringResource(Res.string.servers_websocket_city, server.city)
                server.isXdrive -> stringResource(Res.string.servers_xdrive_city, server.city)
                else -> server.city
            }
        Text(
            text = cityLabel,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = labelColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // This slot shows either the exhausted notice, a ping badge, or nothing. The choice is
        // made inside CityRowPingOrAllowance.
        CityRowPingOrAllowance(
            server = server,
            exhausted = exhaustedFree,
        )
        // A city row shows its own server's displayLoadPercent and passes isClientLoad = false
        // explicitly. The header row instead shows bestLoadPercent for the whole group and keeps
        // the default for that flag.
        ServerLoadBadge(
            percent = server.displayLoadPercent,
            modifier = Modifier.padding(end = 8.dp),
            isClientLoad = false,
        )
    }
}

/** A quota-exhausted city shows the exhausted word in the slot where its ping badge would go. */
@Composable
private fun CityRowPingOrAllowance(
    server: VpnServer,
    exhausted: Boolean,
) {
    // The exhausted notice takes priority over the ping. A locked server falls through both
    // branches and leaves the slot empty, because exhausted is already false for locked servers
    // and the ping branch requires !server.locked.
    if (exhausted) {
        Text(
            text = stringResource(Res.string.whitelist_quota_row_exhausted),
            modifier = Modifier.padding(horizontal = 8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = vpnColors().statusErrorInk,
            maxLines = 1,
        )
    } else if (server.showsPing && !server.locked) {
        // Each flag here comes from this server alone, unlike the header, which takes latency from
        // bestPingServer and the pending flag from the group.
        PingBadge(
            latencyMs = server.latencyMs,
            modifier = Modifier.padding(horizontal = 8.dp),
            isEstimated = server.isLatencyEstimated,
            isPending = server.isLatencyPending,
        )
    }
}

/** True iff a row has a ping to show. */
private val VpnServer.showsPing: Boolean
    // Non-synthetic rows always ping; a synthetic x-Drive row only with a latency or an unavailable mark.
    get() = !isSyntheticRow || (isXdrive && (latencyMs != null || isLatencyUnavailable))
