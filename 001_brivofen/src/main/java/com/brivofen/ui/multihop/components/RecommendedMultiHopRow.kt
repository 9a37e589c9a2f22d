/*
 * Renders one tappable recommended multi-hop route by handing the pair's countries, the click
 * handler and a latency badge to MultiHopPairRowFrame, which calls back with exit and entry
 * strings for the text column. That column optionally starts with a "fastest" marker, then shows
 * the route titles. MultiHopRouteTitles is internal, so other rows in this package can reuse the
 * same exit-over-entry layout.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.flash
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_fastest_pair
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.servers.components.PingBadge

import org.jetbrains.compose.resources.stringResource

/**
 * isFastest defaults to false, so callers only mark the single top pair explicitly.
 */
@Composable
fun RecommendedMultiHopRow(
    pair: RecommendedMultiHopPair,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFastest: Boolean = false,
) {
    // The content lambda receives exit before entry, matching MultiHopRouteTitles' parameter
    // order; swapping them would show the entry country as the headline.
    MultiHopPairRowFrame(
        entryCountry = pair.entryCountry,
        exitCountry = pair.exitCountry,
        onClick = onClick,
        modifier = modifier,
        trailing = {
            PingBadge(
                latencyMs = pair.estimatedLatencyMs,
            )
        },
    ) { exit, entry ->
        if (isFastest) {
            // The marker is drawn only when isFastest is true; otherwise the titles start at the
            // top of the column.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The description is null, so accessibility services skip the icon and read only
                // the following label.
                Icon(
                    imageVector = HugeIcons.flash,
                    contentDescription = null,
                    modifier = Modifier.size(FASTEST_ICON_SIZE),
                    tint = vpnColors().accentInk,
                )
                Spacer(Modifier.width(VpnSpacing.xs))
                Text(
                    text = stringResource(Res.string.multihop_fastest_pair),
                    style = MaterialTheme.typography.labelMedium,
                    color = vpnColors().accentInk,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // This gap follows the marker and is emitted only with it, so unmarked rows get no
            // extra top space.
            Spacer(Modifier.size(VpnSpacing.xxs))
        }
        MultiHopRouteTitles(exit, entry)
    }
}

/** The exit country as the title over the "via" entry country, in the caller's column. */
@Composable
internal fun MultiHopRouteTitles(exit: String, entry: String) {
    // Both titles keep to one line with an ellipsis, so long country names are cut off rather than
    // wrapped onto more lines.
    Text(
        exit,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.size(VpnSpacing.xxs))
    // The entry country is passed as the format argument of the short "via" string resource.
    Text(
        stringResource(Res.string.multihop_via_short, entry),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The flash icon is fixed at 14 dp regardless of the label's text size.
 */
private val FASTEST_ICON_SIZE = 14.dp
