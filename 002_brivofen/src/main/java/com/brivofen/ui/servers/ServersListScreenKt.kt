/*
 * Composable helpers for the servers list screen: two wrappers unwrap Compose state holders and
 * pass plain values to ServersListTopBar and ServersListBody, and filter changes are written back
 * into the shared selectedFilter state. The top bar actions observe the view model's sort order
 * and repinging flows and forward clicks to repingAll and toggleSortOrder. Filter chips get a TV
 * focus ring. A modifier records each chip's measured width in a list indexed by the filter's
 * ordinal, so that list needs a slot for every ServersFilter entry.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.servers.components.RefreshPingButton
import com.brivofen.ui.servers.components.SortToggleButton

@Composable
private fun ServersListTopBarWithFilter(
    serversViewModel: ServersViewModel,
    state: ServersListScreenState,
    selectedFilter: MutableState<ServersFilter>,
) {
    // The callback is remembered per selectedFilter holder, so it keeps its identity across
    // recompositions. Choosing a filter only writes the holder, and that recomposes whatever reads
    // its value.
    val onFilterSelected = remember(selectedFilter) {
        { filter: ServersFilter -> selectedFilter.value = filter }
    }
    ServersListTopBar(
        serversViewModel = serversViewModel,
        state = state,
        selectedFilter = selectedFilter.value,
        onFilterSelected = onFilterSelected,
    )
}

@Composable
private fun ServersListBodyWithPadding(
    state: ServersListScreenState,
    serversViewModel: ServersViewModel,
    uiState: State<ServersUiState>,
    selectedFilter: MutableState<ServersFilter>,
    paddingValues: PaddingValues,
) {
    // Reading both .value properties here subscribes this wrapper, so a new UI state or filter
    // recomposes the body with fresh values.
    ServersListBody(
        uiState = uiState.value,
        state = state,
        serversViewModel = serversViewModel,
        selectedFilter = selectedFilter.value,
        paddingValues = paddingValues,
    )
}

@Composable
internal fun RowScope.ServersTopBarActions(
    serversViewModel: ServersViewModel,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, and each emission
    // recomposes the two buttons.
    val sortOrder by serversViewModel.sortOrder.collectAsStateWithLifecycle()
    val isRepinging by serversViewModel.isRepinging.collectAsStateWithLifecycle()
    RefreshPingButton(
        isRefreshing = isRepinging,
        onClick = remember(serversViewModel) { { serversViewModel.repingAll() } },
    )
    SortToggleButton(
        sortOrder = sortOrder,
        onToggle = remember(serversViewModel) { { serversViewModel.toggleSortOrder() } },
    )
}

@Composable
private fun ServersFilterChipContent(
    modifier: Modifier,
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
) {
    // The focus ring and the chip take the same small shape, so the ring follows the chip outline.
    FilterChip(
        modifier = modifier.tvFocusRing(MaterialTheme.shapes.small),
        selected = selected,
        onClick = onClick,
        label = { Text(text = label) },
        shape = MaterialTheme.shapes.small,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            selectedLabelColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}

/** Captures the measured width of the chip for [filter]. */
private fun Modifier.ServersFilterChipWidth(
    chipWidths: SnapshotStateList<Int>,
    filter: ServersFilter,
): Modifier = onSizeChanged { size ->
    chipWidths[filter.ordinal] = size.width
}
