/*
 * Draws a list of country groups as one card, where each group has a header row and a city list
 * that opens inline with animation when the caller's set of expand keys holds that group's key.
 * State flows down: CountryGroupCard builds each group's key and passes in its expansion state.
 * CountryGroupRow decides whether the group can expand and picks the enter and exit transitions,
 * and CountryHeaderRow draws the flag, name, city count, ping, load and a rotating chevron.
 * ExpandedCityList turns each server into a CityRow. Clicks flow back up as callbacks: the header
 * reports the group, the chevron reports the group's key, and a city row reports its server.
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
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.bestLoadPercent
import com.brivofen.data.server.displayLoadPercent
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowDown01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Lock
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_cities_plural
import com.brivofen.ui.resources.servers_premium_badge_content_description
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Collapsable country card. The country header shows flag · name · ping · load, and the
 * chevron expands/collapses the city list inline below it (`AnimatedVisibility`).
 *
 * Contract
 *  - [expandedCountries] is owned by the caller; this composable is stateless with respect to
 *    expansion (it only reads the set + reports toggles).
 *  - Clicking anywhere on the header calls `onCountryClick`; only the chevron toggles expansion.
 *  - A country with a single server cannot expand; its chevron is not clickable.
 *  - [isHighlighted] lets the caller paint a city row in the accent color.
 */
@Composable
fun CountryGroupCard(
    groups: List<CountryGroup>,
    expandedCountries: Set<String>,
    // Prepended to the country to build the expand key (empty ⇒ the raw country key).
    expandKeyPrefix: String = "",
    onCountryClick: (CountryGroup) -> Unit,
    onExpandToggle: (String) -> Unit,
    onServerClick: (VpnServer) -> Unit,
    isHighlighted: (VpnServer) -> Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            groups.forEachIndexed { index, group ->
                val groupKey = expandKeyPrefix + group.country
                // The key is built once and used for both the membership test and the toggle
                // callback, so the two always agree. With prefix "recent_" and country "DE", the
                // key is "recent_DE"; with the empty default it is just "DE".
                CountryGroupRow(
                    group = group,
                    isExpanded = groupKey in expandedCountries,
                    onClick = { onCountryClick(group) },
                    onExpandToggle = { onExpandToggle(groupKey) },
                    onServerClick = onServerClick,
                    isHighlighted = isHighlighted,
                )
                // Dividers go only between groups. For three groups, lastIndex is 2, so indices 0
                // and 1 each get a divider and the last group has none below it.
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
    // A group with one server, or none, has nothing to open, so this is false for sizes 0 and 1.
    val canExpand = group.servers.size > 1
    val reduced = LocalReducedMotion.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // Combining the flags keeps the chevron unrotated for a single-server group, even when the
        // caller's set still contains its key.
        CountryHeaderRow(
            group = group,
            isExpanded = isExpanded && canExpand,
            canExpand = canExpand,
            onClick = onClick,
            onExpandToggle = onExpandToggle,
        )
        // Under reduced motion, both directions use only a 100 ms fade. Otherwise the list grows
        // from the top over 220 ms while fading in, and collapses toward the top over a shorter
        // 160 ms while fading out.
        AnimatedVisibility(
            visible = isExpanded && canExpand,
            enter = if (reduced) {
                fadeIn(tween(100, easing = AnimationConstants.Easings.out))
            } else {
                expandVertically(
                    animationSpec = tween(220, easing = AnimationConstants.Easings.out),
                    expandFrom = Alignment.Top,
                ) + fadeIn(tween(220, easing = AnimationConstants.Easings.out))
            },
            exit = if (reduced) {
                fadeOut(tween(100, easing = AnimationConstants.Easings.out))
            } else {
                shrinkVertically(
                    animationSpec = tween(160, easing = AnimationConstants.Easings.out),
                    shrinkTowards = Alignment.Top,
                ) + fadeOut(tween(160, easing = AnimationConstants.Easings.out))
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
    // The target is 180 degrees when expanded and 0 when collapsed. The duration and the
    // reduced-motion flag are passed to tweenOrSnap to build the animation spec.
    val rotation = animateFloatAsState(
        targetValue = if (isExpanded) CHEVRON_FLIPPED_DEG else 0f,
        animationSpec = tweenOrSnap(180, LocalReducedMotion.current),
        label = "country_chevron",
    )
    // One interaction source is shared by pressScale and clickable, so the scale effect reacts to
    // the same presses that trigger onClick. Without it, each modifier would track its own
    // interactions.
    val interactionSource = remember { MutableInteractionSource() }
    // The end padding is 4.dp, not RowHorizontalPadding, because the chevron at the end adds its
    // own 6.dp of padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(interactionSource = interactionSource)
            .tvFocusRing(RoundedCornerShape(12.dp))
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
            .padding(
                start = RowHorizontalPadding,
                top = RowVerticalPadding,
                end = 4.dp,
                bottom = RowVerticalPadding,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularFlag(flag = group.flag, size = FlagSize)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Before ellipsizing, a long country name first shrinks in 1 sp steps from 16 sp down
            // to 13 sp.
            Text(
                text = rememberLocalizedCountryOnly(group.country),
                color = MaterialTheme.colorScheme.onSurface,
                autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 16.sp, stepSize = 1.sp),
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
            // cityCount is passed twice: the first selects the plural form, the second fills the
            // number into the text.
            Text(
                text = pluralStringResource(
                    Res.plurals.servers_cities_plural,
                    group.cityCount,
                    group.cityCount,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // bestPingServer can be null. The badge then gets a null latency and estimated becomes
        // false.
        val bestPing = group.bestPingServer
        // Groups without any pingable server show no ping badge.
        if (!group.isPinglessOnly) {
            // The pending flag comes from the whole group, not from the best server.
            PingBadge(
                latencyMs = bestPing?.latencyMs,
                modifier = Modifier.padding(end = 8.dp),
                estimated = bestPing?.isLatencyEstimated ?: false,
                pending = group.isPingPending,
            )
        }
        // The header shows the group's best load, not the load of any one city.
        ServerLoadBadge(loadPercent = group.bestLoadPercent(), modifier = Modifier.padding(end = 4.dp))
        // Rotation is passed as a lambda and read inside graphicsLayer, so each animation frame
        // changes only the layer, not the chevron's composition.
        CountryExpandChevron(
            rotation = { rotation.value },
            canExpand = canExpand,
            onExpandToggle = onExpandToggle,
        )
    }
}

@Composable
private fun CountryExpandChevron(
    rotation: () -> Float,
    canExpand: Boolean,
    onExpandToggle: () -> Unit,
) {
    // The clip comes before clickable, so the click ripple is circular. With 6.dp padding on each
    // side of a 20.dp icon, the tap area is 32.dp. A group that cannot expand gets no clickable
    // modifier, so taps on its chevron fall through to the header's onClick.
    Icon(
        imageVector = HugeIcons.ArrowDown01,
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .then(if (canExpand) Modifier.clickable(onClick = onExpandToggle) else Modifier)
            .padding(6.dp)
            .size(20.dp)
            .graphicsLayer { rotationZ = rotation() },
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun ExpandedCityList(
    servers: List<VpnServer>,
    isHighlighted: (VpnServer) -> Boolean,
    onServerClick: (VpnServer) -> Unit,
) {
    // spacedBy(0.dp) leaves no gap between rows; their spacing comes only from
    // CityRowVerticalPadding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = CityListStartInset, end = RowHorizontalPadding, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // isHighlighted is called once per server on each recomposition, and its result is passed
        // in as a plain Boolean.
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
    // The accent color is read once and used for both the highlighted text and the lock icon's
    // tint.
    val accentInk = vpnColors().accentInk
    // When a row's highlight changes, its text color moves between the two colors over 140 ms
    // rather than switching at once.
    val textColor by animateColorAsState(
        targetValue = if (isHighlighted) accentInk else MaterialTheme.colorScheme.onSurface,
        animationSpec = tween(140, easing = AnimationConstants.Easings.tint),
        label = "city_row_label",
    )
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressScale(interactionSource = interactionSource)
            .tvFocusRing(RoundedCornerShape(8.dp))
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
            .padding(vertical = CityRowVerticalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // WebSocket and XDrive cities get a dedicated suffixed label.
        Text(
            text = when {
                // WebSocket is checked first, so a server flagged as both WebSocket and XDrive
                // gets the WebSocket label.
                server.isWebSocket -> stringResource(Res.string.servers_websocket_city, server.city)
                server.isXdrive -> stringResource(Res.string.servers_xdrive_city, server.city)
                else -> server.city
            },
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = textColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Synthetic rows show no ping badge, except XDrive rows that already have a latency.
        if (!server.isSyntheticRow() || (server.isXdrive && server.latencyMs != null)) {
            // A synthetic row that isn't XDrive shows no badge, whatever its latency. A
            // non-synthetic row shows the badge even when its latency is null, leaving the pending
            // and estimated flags to the badge.
            PingBadge(
                latencyMs = server.latencyMs,
                modifier = Modifier.padding(horizontal = 8.dp),
                estimated = server.isLatencyEstimated,
                pending = server.isLatencyPending,
            )
        }
        // City rows show displayLoadPercent, while the header uses the group's bestLoadPercent.
        ServerLoadBadge(server.displayLoadPercent, Modifier.padding(end = 8.dp), false)
        // Only locked servers get the lock icon. Its content description comes from the
        // premium-badge string resource, so screen readers announce it.
        if (server.locked) {
            Icon(
                imageVector = HugeIcons.Lock,
                contentDescription = stringResource(Res.string.servers_premium_badge_content_description),
                modifier = Modifier.size(14.dp),
                tint = accentInk,
            )
        }
    }
}

private val FlagSize = 20.dp
private val RowVerticalPadding = 8.dp
private val RowHorizontalPadding = 16.dp
/**
 * The divider starts 56.dp in from the card's left edge.
 */
private val DividerStartInset = 56.dp
/**
 * The city list starts 44.dp in, 28.dp further than the header's 16.dp start padding.
 */
private val CityListStartInset = 44.dp
private val CityRowVerticalPadding = 6.dp
/**
 * At 180 degrees the down-arrow icon points up, which marks an expanded group.
 */
private const val CHEVRON_FLIPPED_DEG = 180f
