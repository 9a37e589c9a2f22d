/*
 * Renders a card of country groups. Each group becomes a header row with flag, localized name,
 * city count, ping and load badges, and an expand chevron, and it can unfold an animated list of
 * per-server city rows. The caller owns all state: which groups are expanded comes in as a set of
 * string keys, and every tap is reported through callbacks. Only the row tints and the chevron
 * angle are animated locally. Reduced motion, read from LocalReducedMotion, swaps the height
 * animations for short fades.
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
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.bestLoadPercent
import com.brivofen.data.server.displayLoadPercent
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.pressClickable
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.arrowDown01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_cities_plural
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.whitelist_quota_row_exhausted

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Layout metrics shared by the header and city rows. DividerStartInset indents the separators so
 * they do not run under the flag column.
 */
private val FlagSize = 20.dp
private val RowVerticalPadding = 8.dp
private val RowHorizontalPadding = 16.dp
private val DividerStartInset = 56.dp
private val CityListStartInset = 44.dp
private val CityRowVerticalPadding = 6.dp
/**
 * Angle the chevron turns to when a group is expanded; collapsed is 0 degrees.
 */
private const val CHEVRON_FLIPPED_DEG = 180f

/**
 * Card listing country groups. Tapping a row calls [onCountryClick]; the chevron on the right
 * expands the country's city list in place.
 */
@Composable
fun CountryGroupCard(
    groups: List<CountryGroup>,
    expandedCountries: Set<String>,
    expandKeyPrefix: String? = "",
    onCountryClick: (CountryGroup) -> Unit,
    onExpandToggle: (String) -> Unit,
    onServerClick: (VpnServer) -> Unit,
    isHighlighted: (VpnServer) -> Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .tileRim(MaterialTheme.shapes.medium),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            groups.forEachIndexed { index, group ->
                val expandKey = "$expandKeyPrefix${group.country}"
                val isExpanded = expandKey in expandedCountries
                CountryGroupRow(
                    group = group,
                    isExpanded = isExpanded,
                    onClick = { onCountryClick(group) },
                    onExpandToggle = { onExpandToggle(expandKey) },
                    onServerClick = onServerClick,
                    isHighlighted = isHighlighted,
                )
                // Dividers go only between rows. Three groups get dividers after indexes 0 and 1,
                // a single group gets none, and an empty list leaves the column empty.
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
    // A country with a single server has no city list to expand.
    val canExpand = group.servers.size > 1
    // When reduced motion is on, the expand and collapse become 100 ms fades. Otherwise the list
    // grows from the top over 220 ms and shrinks back over 160 ms, with a fade each way.
    val motion = LocalReducedMotion.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // The expanded flag is ANDed with canExpand here too. A single-server group whose key is
        // in the expanded set still shows an unflipped chevron and no list.
        CountryHeaderRow(
            group = group,
            isExpanded = isExpanded && canExpand,
            canExpand = canExpand,
            onClick = onClick,
            onExpandToggle = onExpandToggle,
        )

        AnimatedVisibility(
            visible = isExpanded && canExpand,
            enter = if (motion) fadeIn(
                animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out),
            ) else expandVertically(
                animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out),
                expandFrom = Alignment.Top,
            ) + fadeIn(
                animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out),
            ),
            exit = if (motion) fadeOut(
                animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out),
            ) else shrinkVertically(
                animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out),
                shrinkTowards = Alignment.Top,
            ) + fadeOut(
                animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out),
            ),
        ) {
            // Every server in the group gets a row, including the one the header tap would pick.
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
    val motion = LocalReducedMotion.current
    // The angle animates between 0 and 180 degrees. The reduced-motion flag goes to tweenOrSnap
    // together with the 180 ms duration.
    val chevronRotation by animateFloatAsState(
        targetValue = if (isExpanded) CHEVRON_FLIPPED_DEG else 0f,
        animationSpec = tweenOrSnap(180, motion),
        label = "country_chevron",
    )
    // A tap anywhere on the row calls onClick, except on the chevron when it has its own
    // clickable. The smaller end padding leaves room for the chevron's own 6 dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressClickable(
                onClick = onClick,
                decoration = Modifier.tvFocusRing(RoundedCornerShape(12.dp)),
            )
            .padding(start = RowHorizontalPadding, top = RowVerticalPadding, end = 4.dp, bottom = RowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularFlag(flag = group.flag, size = FlagSize)

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            // Step-based auto-size tries sizes from 16 sp down to 13 sp in 1 sp steps. It
            // ellipsizes only if 13 sp still does not fit on one line.
            Text(
                text = rememberLocalizedCountryOnly(group.country),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 16.sp, stepSize = 1.sp),
            )
            // cityCount is passed twice. The first use picks the plural form and the second fills
            // the number into the string.
            Text(
                text = pluralStringResource(Res.plurals.servers_cities_plural, group.cityCount, group.cityCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Ping of the country's best server; hidden for pingless-only or locked groups.
        val best = group.bestPingServer
        // best may be null. The badge then gets a null latency, and isEstimated resolves to false
        // through the == true comparison.
        if (!group.isPinglessOnly && !group.tappableServer.locked) {
            PingBadge(
                latencyMs = best?.latencyMs,
                modifier = Modifier.padding(end = 8.dp),
                estimated = best?.isLatencyEstimated == true,
                pending = group.isPingPending,
            )
        }

        // Best load among the country's servers.
        ServerLoadBadge(
            loadPercent = group.bestLoadPercent(),
            modifier = Modifier.padding(end = 4.dp),
        )

        // The rotation is passed as a lambda and read inside graphicsLayer. Each animation frame
        // then updates only the layer instead of recomposing the icon.
        CountryExpandChevron(chevronRotationProvider = { chevronRotation }, canExpand = canExpand, onExpandToggle = onExpandToggle)
    }
}

@Composable
private fun CountryExpandChevron(
    chevronRotationProvider: () -> Float,
    canExpand: Boolean,
    onExpandToggle: () -> Unit,
) {
    // contentDescription is null, so accessibility services announce no label for the chevron.
    Icon(
        imageVector = HugeIcons.arrowDown01,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            // No clickable when the row can't expand, so taps here reach the row itself.
            .then(if (canExpand) Modifier.clickable(onClick = onExpandToggle) else Modifier)
            .padding(6.dp)
            .size(20.dp)
            .graphicsLayer { rotationZ = chevronRotationProvider() },
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ExpandedCityList(
    servers: List<VpnServer>,
    isHighlighted: (VpnServer) -> Boolean,
    onServerClick: (VpnServer) -> Unit,
) {
    // spacedBy(0.dp) puts the rows flush against each other. The vertical rhythm comes only from
    // each row's CityRowVerticalPadding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = CityListStartInset, end = RowHorizontalPadding, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // isHighlighted is evaluated once per server on each recomposition of the list, and the
        // result goes to the row as a plain Boolean.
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
    val neon = vpnColors().accentInk
    // Quota-exhausted rows stay tappable but get a muted label, which wins over the highlight.
    val quotaExhaustedRow = server.quotaExhausted && !server.locked
    // The branch order sets precedence. An exhausted, unlocked server is muted even when
    // highlighted, a highlighted server gets the accent ink, and every other server uses
    // onSurface.
    val targetColor = when {
        quotaExhaustedRow -> MaterialTheme.colorScheme.onSurfaceVariant
        isHighlighted -> neon
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Changes of highlight or quota state fade the label colour over 140 ms instead of switching
    // it at once.
    val highlightColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = 140, easing = AnimationConstants.Easings.tint),
        label = "city_row_label",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressClickable(
                onClick = onClick,
                decoration = Modifier.tvFocusRing(RoundedCornerShape(8.dp)),
            )
            .padding(vertical = CityRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The WebSocket check comes first, so a server that matches both checks gets the WebSocket
        // label.
        val cityDisplay = when {
            server.isWebSocket -> stringResource(Res.string.servers_websocket_city, server.city)
            server.isXdrive -> xdriveCityLabel(server, server.city)
            else -> server.city
        }
        Text(
            text = cityDisplay,
            modifier = Modifier.weight(1f),
            color = highlightColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
        // quotaExhaustedRow already excludes locked servers. A locked server therefore never shows
        // the limit label.
        CityRowPingOrAllowance(server = server, exhausted = quotaExhaustedRow)

        ServerLoadBadge(server.displayLoadPercent, Modifier.padding(end = 8.dp), false)
    }
}

/** Shows a "limit reached" label for exhausted rows, otherwise the server's ping when it has one. */
@Composable
private fun CityRowPingOrAllowance(
    server: VpnServer,
    exhausted: Boolean,
) {
    // Three outcomes: exhausted rows show the error-tinted label, rows that pass showsPing and are
    // unlocked show a badge, and all others show nothing in this slot. A locked, exhausted server
    // falls through both branches and shows nothing.
    if (exhausted) {
        Text(
            text = stringResource(Res.string.whitelist_quota_row_exhausted),
            modifier = Modifier.padding(horizontal = 8.dp),
            color = vpnColors().statusErrorInk,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    } else if (server.showsPing && !server.locked) {
        // latencyMs may be null here. The pending and estimated flags come straight from the
        // server, so the badge decides how to show a missing value.
        PingBadge(
            latencyMs = server.latencyMs,
            modifier = Modifier.padding(horizontal = 8.dp),
            estimated = server.isLatencyEstimated,
            pending = server.isLatencyPending,
        )
    }
}

// Synthetic rows show a ping only for Xdrive rows that have a latency or an explicit "unavailable" state.
private val VpnServer.showsPing: Boolean
    get() = !isSyntheticRow || isXdrive && (latencyMs != null || isLatencyUnavailable)
