/*
 * Draws the free-tier multi-hop route row inside a caller's Row: an overlapping pair of country
 * flags, a text column with the exit name and a "via" entry line, then a navigation chevron. The
 * two private sizes feed only the flag pair, and the text column takes whatever width the flags,
 * spacer and chevron leave.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.multihop.components.MultiHopFlagsPair
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.vpn.MultiHopTarget
import org.jetbrains.compose.resources.stringResource

private val FreeCardRouteFlagSize = 48.dp
private val FreeCardRouteFlagOverlap = 40.dp

// Row content for the free-tier route: both flags, the exit name, the "via" entry line and a chevron.
@Composable
private fun RowScope.FreeCardRouteContent(
    route: MultiHopTarget,
    exitName: String,
    entryName: String,
) {
    MultiHopFlagsPair(
        entryCountryCode = route.entryCountry,
        exitCountryCode = route.exitCountry,
        iconSize = FreeCardRouteFlagSize,
        overlap = FreeCardRouteFlagOverlap,
    )
    Spacer(Modifier.width(12.dp))
    // The weight of 1f lets this column absorb all leftover width, which keeps the chevron pinned
    // at the row's end.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Auto-size tries font sizes from 15 sp down to 12 sp in 1 sp steps to fit a single line.
        Text(
            text = exitName,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(12.sp, 15.sp, 1.sp),
        )
        // The entry name is passed as the format argument of the short "via" string resource.
        Text(
            text = stringResource(Res.string.multihop_via_short, entryName),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(10.sp, 12.sp, 1.sp),
        )
    }
    FreeCardNavigationChevron()
}
