package com.brivofen.ui.tv

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvBringIntoViewOnFocus
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_cities_plural
import com.brivofen.ui.resources.servers_whitelist
import com.brivofen.ui.resources.tv_category_all
import com.brivofen.ui.resources.tv_category_fastest
import com.brivofen.ui.servers.ServersFilterChip
import com.brivofen.ui.servers.components.CircularFlag
import com.brivofen.ui.servers.components.PingBadge
import com.brivofen.ui.servers.components.ServerLoadBadge
import com.brivofen.ui.whitelist.WhitelistQuotaMeter

import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * These keys double as LazyRow item keys in the tab row, so they must stay distinct.
 */
private const val CATEGORY_KEY_ALL = "all"
private const val CATEGORY_KEY_FASTEST = "fastest"
private const val CATEGORY_KEY_WHITELIST = "whitelist"

/**
 * Builds the TV category tabs from the already-grouped country lists, or an empty list when
 * there is nothing to show. Whitelist is only offered when it has at least one country.
 *
 * "All" enumerates the free + premium catalogue; "Fastest" re-orders the same set by latency,
 * with countries whose reading is only an estimate ranked after every measured reading.
 */
fun buildTvCountryCategories(
    free: List<CountryGroup>,
    premium: List<CountryGroup>,
    whitelist: List<CountryGroup>,
    labels: TvCategoryLabels,
): List<TvCountryCategory> {
    // Free countries come before premium ones in All, and in Fastest on equal readings.
    val all = free + premium
    // An empty result makes the section render nothing.
    if (all.isEmpty() && whitelist.isEmpty()) return emptyList()

    return buildList {
        if (all.isNotEmpty()) {
            add(TvCountryCategory(CATEGORY_KEY_ALL, labels.all, all))
            add(TvCountryCategory(CATEGORY_KEY_FASTEST, labels.fastest, all.sortedWith(FastestFirst)))
        }
        if (whitelist.isNotEmpty()) {
            add(TvCountryCategory(CATEGORY_KEY_WHITELIST, labels.whitelist, whitelist))
        }
    }
}

/** Measured latency first (ascending), estimated or missing readings last. */
private val FastestFirst: Comparator<CountryGroup> = compareBy(
    { it.bestPingServer?.isLatencyEstimated ?: true },
    { it.bestPingServer?.latencyMs ?: Int.MAX_VALUE },
)

/**
 * The country catalogue as a category-tab row plus one horizontal [LazyRow] of
 * [TvCountryCard]s.
 *
 * Tapping a card connects to its best-ping server. [firstCardFocus] is attached to the first
 * card of the selected category.
 *
 * [whitelistQuota] renders the quota meter while the Whitelist tab is selected;
 * [onWhitelistShown] is called when the Whitelist tab is shown.
 */
@Composable
fun TvCountriesSection(
    free: List<CountryGroup>,
    premium: List<CountryGroup>,
    whitelist: List<CountryGroup>,
    onCountryConnect: (VpnServer) -> Unit,
    firstCardFocus: FocusRequester,
    modifier: Modifier = Modifier,
    whitelistQuota: WhitelistQuota? = null,
    onWhitelistShown: () -> Unit = {},
) {
    val labels = TvCategoryLabels(
        all = stringResource(Res.string.tv_category_all),
        fastest = stringResource(Res.string.tv_category_fastest),
        whitelist = stringResource(Res.string.servers_whitelist),
    )
    // Rebuilt only when a list or a label changes, so the Fastest sort does not run on every
    // recomposition.
    val categories = remember(free, premium, whitelist, labels) {
        buildTvCountryCategories(free, premium, whitelist, labels)
    }
    if (categories.isEmpty()) return

    // Not keyed on the categories, so the chosen tab survives list updates. It starts on All.
    var selectedKey by remember { mutableStateOf(CATEGORY_KEY_ALL) }
    // A stored key can name a tab that is no longer built, for example Whitelist after its list
    // empties; the row then falls back to the first tab. The stored key is left as is, so that tab
    // is selected again if it returns.
    val selected = categories.firstOrNull { it.key == selectedKey } ?: categories.first()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        TvCategoryTabRow(
            categories = categories,
            selectedKey = selected.key,
            onSelect = { selectedKey = it },
        )
        val whitelistShown = selected.key == CATEGORY_KEY_WHITELIST
        // Keyed on the Boolean, so the callback runs once each time the Whitelist tab becomes
        // shown, including on first composition when it is the only tab. It does not run again on
        // recompositions while the tab stays shown.
        LaunchedEffect(whitelistShown) { if (whitelistShown) onWhitelistShown() }
        if (whitelistShown && whitelistQuota != null) {
            WhitelistQuotaMeter(
                quota = whitelistQuota,
                large = true,
                modifier = Modifier.padding(horizontal = VpnScreenPadding.horizontal),
            )
        }
        // `focusGroup()` makes the row one focus group so Left/Right moves between its cards.
        LazyRow(
            modifier = Modifier.fillMaxWidth().focusGroup(),
            contentPadding = PaddingValues(horizontal = VpnScreenPadding.horizontal),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            // Keys must be unique within the row, or LazyRow throws. The first server id is used,
            // with the country name as the fallback for a group that has no servers.
            itemsIndexed(items = selected.groups, key = { _, group -> group.servers.firstOrNull()?.id ?: group.country }) { index, group ->
                TvCountryCard(
                    group = group,
                    onClick = { group.bestPingServer?.let(onCountryConnect) },
                    modifier = if (index == 0) Modifier.focusRequester(firstCardFocus) else Modifier,
                )
            }
        }
    }
}

/**
 * The focusable category switcher above the country cards. It is its own focus group.
 */
@Composable
private fun TvCategoryTabRow(
    categories: List<TvCountryCategory>,
    selectedKey: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .focusGroup(),
        contentPadding = PaddingValues(horizontal = VpnScreenPadding.horizontal, vertical = VpnSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        items(items = categories, key = { it.key }) { category ->
            TvCategoryTab(
                label = category.label,
                selected = category.key == selectedKey,
                onClick = { onSelect(category.key) },
            )
        }
    }
}

/** A single category tab, reusing the [ServersFilterChip] pill look, brought into view on focus. */
@Composable
private fun TvCategoryTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    ServersFilterChip(
        label = label,
        selected = selected,
        onClick = onClick,
        modifier = modifier.tvBringIntoViewOnFocus(bringIntoView, scope),
    )
}

private val CountryFlagSize = 24.dp

/** A focusable country card: flag, country name and city count, and best-server badges. */
@Composable
private fun TvCountryCard(
    group: CountryGroup,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TvTile(onClick = onClick, modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircularFlag(flag = group.flag, size = CountryFlagSize)
            Spacer(Modifier.width(VpnSpacing.md))
            Column {
                Text(
                    text = rememberLocalizedCountryOnly(group.country),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Normal,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    autoSize = TextAutoSize.StepBased(minFontSize = 13.sp, maxFontSize = 16.sp, stepSize = 1.sp),
                )
                Text(
                    text = pluralStringResource(Res.plurals.servers_cities_plural, group.cityCount, group.cityCount),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Both badges on one row, pushed to the end by a weighted leading spacer.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // No latency badge for pingless-only or locked groups.
            val bestPing = group.bestPingServer
            if (!group.isPinglessOnly && !group.tappableServer.locked) {
                PingBadge(
                    latencyMs = bestPing?.latencyMs,
                    modifier = Modifier.padding(end = VpnSpacing.sm),
                    estimated = bestPing?.isLatencyEstimated ?: false,
                    pending = group.isPingPending,
                )
            }
            // The load badge is shown for every group, even when the ping badge is hidden.
            ServerLoadBadge(loadPercent = bestLoadPercent(group))
        }
    }
}
