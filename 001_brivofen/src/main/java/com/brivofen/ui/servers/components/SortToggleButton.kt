/*
 * Shows the current sort order as the label of a text button. A click only calls onToggle, so the
 * caller picks the next order and passes it back in.
 */
package com.brivofen.ui.servers.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.data.server.SortOrder
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_sort_a_z
import com.brivofen.ui.resources.servers_sort_by_load
import com.brivofen.ui.resources.servers_sort_by_ping
import com.brivofen.ui.resources.servers_sort_z_a
import org.jetbrains.compose.resources.stringResource

@Composable
fun SortToggleButton(
    sortOrder: SortOrder,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because the when is used as a value, it must cover every SortOrder case, and any new case
    // needs its own label string.
    val label = when (sortOrder) {
        SortOrder.A_TO_Z   -> stringResource(Res.string.servers_sort_a_z)
        SortOrder.Z_TO_A   -> stringResource(Res.string.servers_sort_z_a)
        SortOrder.BY_PING  -> stringResource(Res.string.servers_sort_by_ping)
        SortOrder.BY_LOAD  -> stringResource(Res.string.servers_sort_by_load)
    }
    // The button holds no state, so its label changes only when the caller passes a new sortOrder.
    TextButton(onClick = onToggle, modifier = modifier) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
