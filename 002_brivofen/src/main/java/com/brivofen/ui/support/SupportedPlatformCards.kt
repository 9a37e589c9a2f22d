/*
 * Renders the platforms held in availablePlatforms and upcomingPlatforms as cards. Available
 * platforms stack as full-width rows with the icon beside the label. Upcoming platforms fill a
 * grid whose column count depends on the measured width. Both layouts draw through PlatformIcon
 * and PlatformLabel, which read the icon, title and description from each SupportedPlatform. The
 * isTv flag passed down decides whether each card can take focus.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.vpnColors
import org.jetbrains.compose.resources.stringResource

/**
 * Draws one bordered Surface per available platform, in list order, spaced by VpnSpacing.sm; an
 * empty list draws an empty Column.
 */
@Composable
fun AvailablePlatformCards(isTv: Boolean) {
    Column(
        modifier = Modifier.padding(horizontal = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        availablePlatforms.forEach { platform ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics(mergeDescendants = true) {}
                    .tvFocusableRow(VpnRadius.unifiedShape)
                    .focusable(enabled = isTv),
                shape = VpnRadius.unifiedShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    1.dp,
                    vpnColors().divider,
                ),
            ) {
                Row(
                    modifier = Modifier.padding(VpnSpacing.lg),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label gets weight 1f below, so the icon keeps its fixed width and the
                    // label takes whatever width is left in the row.
                    PlatformIcon(platform = platform)
                    PlatformLabel(
                        platform = platform,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
fun UpcomingPlatformCards(isTv: Boolean) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg),
    ) {
        // Picks the column count from the width measured by BoxWithConstraints: 720dp or more
        // gives WIDE_GRID_COLUMNS (3), 300dp up to 720dp gives 2, and anything narrower gives 1.
        // For example, 400dp gives 2 columns.
        val columns = when {
            maxWidth >= 720.dp -> WIDE_GRID_COLUMNS
            maxWidth >= 300.dp -> 2
            else -> 1
        }
        Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
            // chunked never gets a count below 1 here, so it always splits safely. With 2 columns
            // and 5 platforms, the rows hold 2, 2 and 1 cards.
            upcomingPlatforms.chunked(columns).forEach { rowPlatforms ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Pin every card to the tallest sibling so a row's
                        // surfaces stay aligned regardless of label length.
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowPlatforms.forEach { platform ->
                        UpcomingPlatformCard(
                            platform = platform,
                            isTv = isTv,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                    // Pads a short last row with weighted spacers so its cards keep the same width
                    // as the full rows above. In the 5-platform example, the last row gets one
                    // spacer, so its single card stays half width instead of stretching across the
                    // row.
                    repeat(columns - rowPlatforms.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * A grid cell with the icon stacked above the label. The caller's modifier comes first in the
 * chain, so the weight and fillMaxHeight from the row apply before this card's own modifiers.
 */
@Composable
private fun UpcomingPlatformCard(platform: SupportedPlatform, isTv: Boolean, modifier: Modifier = Modifier) {
    // mergeDescendants makes accessibility services treat the icon and both texts as one node. The
    // focusable(enabled = isTv) call lets the card take focus only when isTv is true.
    Surface(
        modifier = modifier
            .semantics(mergeDescendants = true) {}
            .tvFocusableRow(VpnRadius.unifiedShape)
            .focusable(enabled = isTv)
            .tileRim(VpnRadius.unifiedShape),
        shape = VpnRadius.unifiedShape,
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(VpnSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            PlatformIcon(platform = platform)
            PlatformLabel(platform = platform)
        }
    }
}

/**
 * Centres the icon in a fixed 48dp box, so cards keep the same icon footprint whatever size
 * VpnIconSize.xl is.
 */
@Composable
private fun PlatformIcon(platform: SupportedPlatform) {
    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // contentDescription is null because the title text next to the icon already names the
        // platform inside the merged card node.
        Icon(
            imageVector = platform.icon,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.xl),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * The modifier is only applied to the outer Column. This lets a row layout pass weight in, while
 * the stacked card uses the default.
 */
@Composable
private fun PlatformLabel(platform: SupportedPlatform, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
    ) {
        Text(
            text = stringResource(platform.title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(platform.description),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The column count used at widths of 720dp and above.
 */
private const val WIDE_GRID_COLUMNS = 3
