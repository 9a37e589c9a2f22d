/*
 * Shows a saved entry/exit pair as a tappable row by passing a route and an action cluster
 * (latency badge, delete button, favorite star) to MultiHopPairRow. The star's tint and scale both
 * follow pair.isFavorite: the tint through animateColorAsState, the scale through an Animatable
 * driven by a counter that two LaunchedEffects share. The callbacks are passed straight through
 * and the row never changes the pair, so the star only updates when a pair with a flipped
 * isFavorite arrives.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.delete02
import com.brivofen.ui.icons.star
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.cd_delete
import com.brivofen.ui.resources.cd_favorite
import com.brivofen.ui.servers.components.PingBadge
import org.jetbrains.compose.resources.stringResource

/**
 * Peak scale of the star pop: the 36dp button draws at 45dp at its peak, then springs back to 1.
 */
private const val FAVORITE_POP_SCALE = 1.25f

/**
 * Row for a saved multi-hop pair: shows the route, an estimated latency badge, a delete
 * button and a Favorite ★ toggle that pops when toggled.
 */
@Composable
fun SavedMultiHopRow(
    pair: MultiHopPairEntity,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    estimatedLatencyMs: Int? = null,
) {
    val colors = vpnColors()
    // When reduced motion is on, only the scale pop is skipped; the tint still animates over
    // 140ms.
    val reduced = localReducedMotion.current
    val favorite = pair.isFavorite

    // The tint is accentInk when the pair is a favorite and onSurfaceVariant otherwise, which is
    // the same tint as the delete icon.
    val starTint by animateColorAsState(
        targetValue = if (favorite) colors.accentInk
        else MaterialTheme.colorScheme.onSurfaceVariant,
        animationSpec = tween(
            durationMillis = 140,
            easing = AnimationConstants.Easings.tint,
        ),
        label = "saved_multihop_star_tint",
    )
    // Remembered, so recomposing the row does not reset a pop that is already running.
    val starScale = remember { Animatable(1f) }
    // -1 sentinel so the pop fires on actual toggles, not the initial composition. A counter
    // (not a Boolean) so every toggle triggers its own pop.
    var toggleCount by remember { mutableIntStateOf(-1) }
    // Runs on the first composition (-1 to 0) and again whenever favorite changes (0 to 1, 1 to
    // 2). Because it is keyed on favorite, recomposing with an unchanged value adds nothing.
    LaunchedEffect(favorite) { toggleCount++ }
    // A new count cancels and restarts this effect. For example, the first composition gives count
    // 0 and no pop, and the first toggle gives count 1 and a pop.
    LaunchedEffect(toggleCount) {
        if (toggleCount > 0 && !reduced) {
            // Restarts from rest, so a pop that was cancelled partway does not begin from a partly
            // grown scale.
            starScale.snapTo(1f)
            // Grows and then settles in two sequential springs; a damping ratio of 0.55 is
            // underdamped, so each leg overshoots slightly.
            starScale.animateTo(FAVORITE_POP_SCALE, spring(dampingRatio = 0.55f, stiffness = 300f))
            starScale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
        }
    }

    MultiHopPairRow(
        route = MultiHopRoute(pair.entryCountry, pair.exitCountry),
        onClick = onClick,
        modifier = modifier,
        actions = {
            PingBadge(estimatedLatencyMs)
            Spacer(Modifier.width(VpnSpacing.xs))
            IconButton36(
                icon = HugeIcons.delete02,
                contentDescription = stringResource(Res.string.cd_delete),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onDelete,
            )
            Spacer(Modifier.width(VpnSpacing.xs))
            IconButton36(
                icon = HugeIcons.star,
                contentDescription = stringResource(Res.string.cd_favorite),
                tint = starTint,
                onClick = onToggleFavorite,
                modifier = Modifier.graphicsLayer {
                    // The scale is read inside the graphicsLayer block, so animation frames redraw
                    // only the layer and do not recompose the row. The layout size stays 36dp.
                    scaleX = starScale.value
                    scaleY = starScale.value
                },
            )
        },
    )
}

/**
 * 36dp circular icon button with a 20dp icon, used for the saved-pair action cluster.
 */
@Composable
private fun IconButton36(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip comes before clickable, so the press indication is drawn inside the circle.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 20dp icon is centred in the 36dp box, which leaves 8dp on each side.
        Icon(imageVector = icon, contentDescription = contentDescription, modifier = Modifier.size(20.dp), tint = tint)
    }
}
