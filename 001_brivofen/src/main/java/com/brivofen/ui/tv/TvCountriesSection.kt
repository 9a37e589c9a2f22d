/*
 * Builds and renders a TV country picker with category tabs above a horizontal row of country
 * cards. buildTvCountryCategories turns the free, premium and whitelist groups into keyed
 * categories. TvCountriesSection keeps the chosen category as a key string in remembered state and
 * resolves it against the current list on every composition. Clicking a card hands the group's
 * tappableServer to onCountryConnect. The caller's FocusRequester is attached to the first card of
 * whichever category is shown.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.bestLoadPercent
import com.brivofen.ui.designsystem.tvBringIntoViewOnFocus
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.lock
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_cities_plural
import com.brivofen.ui.resources.servers_premium_badge_content_description
import com.brivofen.ui.resources.servers_whitelist
import com.brivofen.ui.resources.tv_category_all
import com.brivofen.ui.resources.tv_category_fastest
import com.brivofen.ui.servers.ServersFilterChip
import com.brivofen.ui.servers.components.PingBadge
import com.brivofen.ui.servers.components.ServerLoadBadge
import com.brivofen.ui.servers.components.CircularFlag
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.comparisons.compareBy

// Stable category keys: "all" / "fastest" / "whitelist" map to localized labels at render time.
private const val CATEGORY_KEY_ALL = "all"
private const val CATEGORY_KEY_FASTEST = "fastest"
private const val CATEGORY_KEY_WHITELIST = "whitelist"

private val CountryFlagSize = 24.dp
private val LockIconSize = 14.dp

/**
 * The first key is a Boolean, and false sorts before true; the second key is ascending latency
 * with null treated as Int.MAX_VALUE. For example, A (measured, 40 ms), B (estimated, 10 ms) and C
 * (no best-ping server) sort as A, B, C. sortedWith is stable, so groups that tie keep their
 * free-then-premium order.
 */
private val FastestFirst = compareBy<CountryGroup>(
    { it.bestPingServer?.isLatencyEstimated != false }, // measured latencies sort above null / estimates
    { it.bestPingServer?.latencyMs ?: Int.MAX_VALUE },
)

/**
 * Builds the "all" and "fastest" categories from free + premium countries and, when present,
 * the "whitelist" category. Empty categories are left out.
 */
fun buildTvCountryCategories(
    free: List<CountryGroup>,
    premium: List<CountryGroup>,
    whitelist: List<CountryGroup>,
    labels: TvCategoryLabels,
): List<TvCountryCategory> {
    // Free groups come before premium ones, so the "all" tab lists free countries first.
    val all = free + premium
    // Returns early when both sources are empty, so an empty result always means there is nothing
    // to show.
    if (all.isEmpty() && whitelist.isEmpty()) return emptyList()
    return buildList {
        if (all.isNotEmpty()) {
            add(TvCountryCategory(CATEGORY_KEY_ALL, labels.all, all))
            // Uses the same groups as "all", sorted into a new list, so the order of "all" is left
            // unchanged.
            add(TvCountryCategory(CATEGORY_KEY_FASTEST, labels.fastest, all.sortedWith(FastestFirst)))
        }
        if (whitelist.isNotEmpty()) {
            // Whitelist groups get their own tab only and are never mixed into "all" or "fastest".
            // Tabs therefore always appear in the order all, fastest, whitelist.
            add(TvCountryCategory(CATEGORY_KEY_WHITELIST, labels.whitelist, whitelist))
        }
    }
}

/**
 * TV country category filter: a row of category tabs over a horizontal row of
 * [TvCountryCard]s for the selected category.
 */
@Composable
fun TvCountriesSection(
    free: List<CountryGroup>,
    premium: List<CountryGroup>,
    whitelist: List<CountryGroup>,
    onCountryConnect: (VpnServer) -> Unit,
    firstCardFocus: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Labels are read from resources on each composition, so a language change reaches the
    // categories through the remember key below.
    val categoryLabels = TvCategoryLabels(
        all = stringResource(Res.string.tv_category_all),
        fastest = stringResource(Res.string.tv_category_fastest),
        whitelist = stringResource(Res.string.servers_whitelist),
    )
    // The labels are part of the key so the categories are rebuilt when they change.
    val categories = remember(free, premium, whitelist, categoryLabels) {
        buildTvCountryCategories(free, premium, whitelist, categoryLabels)
    }
    // The section emits nothing when there are no categories. The selection state below only
    // exists while categories are present.
    if (categories.isEmpty()) return

    // A key-based selection keeps its place when the whitelist tab joins/leaves the row and the
    // index shifts; a previously-selected category that vanished falls back to the first one.
    var selectedKey by remember { mutableStateOf(CATEGORY_KEY_ALL) }
    // If "whitelist" was selected and the whitelist empties, the first tab is shown. selectedKey
    // still holds "whitelist", so that tab becomes selected again when it returns. When only
    // whitelist groups exist, the default "all" is not found and the whitelist tab is used.
    val selected = categories.firstOrNull { it.key == selectedKey } ?: categories.first()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // The resolved key is passed, not selectedKey, so the highlighted tab always matches the
        // cards shown even when the stored key is stale.
        TvCategoryTabRow(
            categories = categories,
            selectedKey = selected.key,
            onSelect = { selectedKey = it },
        )
        // focusGroup() so directional focus treats the country cards as one group.
        LazyRow(
            modifier = Modifier.fillMaxWidth().focusGroup(),
            contentPadding = PaddingValues(horizontal = VpnScreenPadding.horizontal()),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            // Items are keyed by the first server's id, falling back to the country name for a
            // group without servers. This keeps a card's identity when the order changes, for
            // example when switching between "all" and "fastest".
            itemsIndexed(
                selected.groups,
                key = { _, group -> group.servers.firstOrNull()?.id ?: group.country },
            ) { index, group ->
                TvCountryCard(
                    group = group,
                    onClick = { onCountryConnect(group.tappableServer) },
                    modifier = if (index == 0) Modifier.focusRequester(firstCardFocus) else Modifier,
                )
            }
        }
    }
}

/**
 * One chip per category, keyed by category key so a tab keeps its identity when the whitelist tab
 * appears or disappears. A click reports only the key back to TvCountriesSection.
 */
@Composable
private fun TvCategoryTabRow(
    categories: List<TvCountryCategory>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    // focusGroup() so directional focus treats the category tabs as one group.
    LazyRow(
        modifier = Modifier.fillMaxWidth().focusGroup(),
        contentPadding = PaddingValues(
            horizontal = VpnScreenPadding.horizontal(),
            vertical = VpnSpacing.xs,
        ),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        items(categories, key = { it.key }) { category ->
            TvCategoryTab(
                label = category.label,
                selected = category.key == selectedKey,
                onClick = { onSelect(category.key) },
            )
        }
    }
}

/**
 * Wraps ServersFilterChip for TV. The requester and scope are remembered per tab, so
 * tvBringIntoViewOnFocus receives the same instances across recompositions.
 */
@Composable
private fun TvCategoryTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrolls the tab into view when it gains focus.
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    ServersFilterChip(
        label = label,
        selected = selected,
        onClick = onClick,
        modifier = modifier.tvBringIntoViewOnFocus(requester, scope),
    )
}

/**
 * Lays out a TvTile with two rows: the flag, name and city count, then the lock, ping and load
 * status.
 */
@Composable
private fun TvCountryCard(
    group: CountryGroup,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TvTile(
        onClick = onClick,
        modifier = modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularFlag(
                code = group.flag,
                size = CountryFlagSize,
            )
            Spacer(Modifier.width(VpnSpacing.md))
            Column(verticalArrangement = Arrangement.Top) {
                // The name is auto-sized from 16 sp down to 13 sp in 1 sp steps and ellipsized if
                // it still does not fit on one line.
                Text(
                    text = group.country.rememberLocalizedCountryOnly(),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 16.sp, stepSize = 1.sp),
                )
                // cityCount is passed twice, once to pick the plural form and once as the format
                // argument.
                Text(
                    text = pluralStringResource(
                        Res.plurals.servers_cities_plural,
                        group.cityCount,
                        group.cityCount,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The lock reflects tappableServer, the same server that onClick connects to.
            if (group.tappableServer.locked) {
                Icon(
                    imageVector = HugeIcons.lock,
                    contentDescription = stringResource(Res.string.servers_premium_badge_content_description),
                    modifier = Modifier.size(LockIconSize),
                    tint = vpnColors().accentInk,
                )
            }
            // The weighted spacer pushes the badges to the trailing edge whether or not the lock
            // is shown.
            Spacer(Modifier.weight(1f))
            val bestPing = group.bestPingServer
            // Pingless-only groups get no ping badge at all. Otherwise the latency may be null,
            // and isEstimated is true only when a best-ping server exists and its latency is
            // estimated.
            if (!group.isPinglessOnly) {
                PingBadge(
                    latencyMs = bestPing?.latencyMs,
                    modifier = Modifier.padding(end = VpnSpacing.sm),
                    isEstimated = bestPing?.isLatencyEstimated == true,
                    isPending = group.isPingPending,
                )
            }
            // The load badge is always shown, using the load value from bestLoadPercent for the
            // group.
            ServerLoadBadge(loadValue = group.bestLoadPercent())
        }
    }
}
