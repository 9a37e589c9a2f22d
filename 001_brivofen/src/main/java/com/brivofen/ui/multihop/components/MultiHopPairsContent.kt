/*
 * Renders the multi-hop screen as one scrolling list: a title, an optional recommended section, a
 * create row, then either an empty-state placeholder or the saved pairs, ending with extra bottom
 * space. The public composable only lays out rows and passes each click, delete and favorite
 * action to a callback along with the tapped item, so the caller owns all state and storage. Row
 * enter, exit and move animations are built once per composition from the reduced-motion setting
 * and shared by both row sections. The private composables below are stateless pieces, each used
 * once by the list.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.ui.components.EmptyStatePlaceholder
import com.brivofen.ui.components.FlowPlaceholderIllustrations
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSizes
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_title
import com.brivofen.ui.resources.multihop_recommended
import com.brivofen.ui.resources.multihop_empty_title
import com.brivofen.ui.resources.multihop_empty_desc
import com.brivofen.ui.resources.multihop_create_pair
import org.jetbrains.compose.resources.stringResource

/**
 * Estimates are looked up by saved pair id, and a pair with no entry passes null to its row.
 */
@Composable
fun MultiHopPairsContent(
    pairs: List<MultiHopPairEntity>,
    recommended: List<RecommendedMultiHopPair>,
    savedPairEstimates: Map<Long, Int>,
    onCreateClick: () -> Unit,
    onPairClick: (MultiHopPairEntity) -> Unit,
    onPairDelete: (MultiHopPairEntity) -> Unit,
    onPairFavoriteToggle: (MultiHopPairEntity) -> Unit,
    onRecommendedClick: (RecommendedMultiHopPair) -> Unit,
    modifier: Modifier = Modifier
) {
    // Reduced motion is read from the composition, so changing it recomposes the list with new
    // animation specs.
    val reducedMotion = LocalReducedMotion.current
    val reorderEasing = AnimationConstants.Easings.out

    // Shorter fades and no placement animation when reduced motion is on
    val rowFadeIn = tween<Float>(
        durationMillis = if (reducedMotion) 100 else 220,
        easing = reorderEasing
    )
    val rowFadeOut = tween<Float>(
        durationMillis = if (reducedMotion) 100 else 160,
        easing = reorderEasing
    )
    // snap(0) jumps a row to its new position at once with no delay, while the spring animates the
    // move.
    val rowPlacement: FiniteAnimationSpec<IntOffset> =
        if (reducedMotion) snap(0) else spring(stiffness = 400f)

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = VpnSpacing.sm)
    ) {
        item { SectionTitle() }
        if (recommended.isNotEmpty()) {
            item { RecommendedHeader() }
            // Keys carry a "rec:" prefix plus both countries, so two recommended entries with the
            // same entry and exit country would produce a duplicate key, which LazyColumn rejects.
            // Only index 0 is flagged as fastest, so the order of the list passed in decides which
            // row gets that flag.
            itemsIndexed(
                recommended,
                key = { _, pair -> "rec:${pair.entryCountry}-${pair.exitCountry}" },
                contentType = { _, _ -> null }
            ) { index, pair ->
                RecommendedMultiHopRow(
                    pair = pair,
                    onClick = { onRecommendedClick(pair) },
                    modifier = Modifier.animateItem(rowFadeIn, rowPlacement, rowFadeOut),
                    isFastest = index == 0
                )
                // Dividers go only between rows: with three entries, lastIndex is 2, so dividers
                // follow indices 0 and 1. The divider sits in the same item as its row, so the two
                // animate together.
                if (index < recommended.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = VpnSpacing.lg),
                        thickness = 0.5.dp,
                        color = vpnColors().divider,
                    )
                }
            }
        }
        // The create row is always present, whether or not any pairs are saved.
        item {
            CreateConnectionRow(onClick = onCreateClick)
        }
        // With no saved pairs, the placeholder takes the place of the section, and the top spacer
        // appears only when there are rows.
        if (pairs.isEmpty()) {
            item { EmptyState() }
        } else {
            item { Spacer(modifier = Modifier.height(VpnSpacing.sm)) }
            // Rows are keyed by database id, so ids must be unique, and a row keeps its identity
            // and animates to its new position when the order changes.
            itemsIndexed(
                pairs,
                key = { _, pair -> pair.id },
                contentType = { _, _ -> null }
            ) { index, pair ->
                SavedMultiHopRow(
                    pair = pair,
                    estimatedLatencyMs = savedPairEstimates[pair.id],
                    onClick = { onPairClick(pair) },
                    onDelete = { onPairDelete(pair) },
                    onToggleFavorite = { onPairFavoriteToggle(pair) },
                    modifier = Modifier.animateItem(rowFadeIn, rowPlacement, rowFadeOut),
                )
                // This follows the same between-rows divider rule as the recommended section.
                if (index < pairs.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(start = VpnSpacing.lg),
                        thickness = 0.5.dp,
                        color = vpnColors().divider,
                    )
                }
            }
        }
        // This adds extra space after the last item at the end of the list.
        item { Spacer(modifier = Modifier.height(VpnSpacing.xxxl)) }
    }
}

@Composable
private fun SectionTitle() {
    Text(
        text = stringResource(Res.string.multihop_title),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
private fun RecommendedHeader() {
    Text(
        text = stringResource(Res.string.multihop_recommended),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.xs),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun CreateConnectionRow(onClick: () -> Unit) {
    // Padding comes after clickable, so the touch target and ripple cover the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the text beside it labels the row.
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(VpnSpacing.md))
        Text(
            text = stringResource(Res.string.multihop_create_pair),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

@Composable
private fun EmptyState() {
    // The illustration is decorative, so it has no description, and it is drawn in the primary
    // color at 35% alpha.
    EmptyStatePlaceholder(
        title = stringResource(Res.string.multihop_empty_title),
        description = stringResource(Res.string.multihop_empty_desc),
        illustration = {
            Icon(
                imageVector = FlowPlaceholderIllustrations.ConnectionPath,
                contentDescription = null,
                modifier = Modifier.size(VpnSizes.hero),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
            )
        },
    )
}
