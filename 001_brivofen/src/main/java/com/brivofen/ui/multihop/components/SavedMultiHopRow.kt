/*
 * Renders one saved multi-hop pair as a tappable row with two flags, the exit country as the
 * title, the entry country in a "via" subtitle, a latency badge, a delete button and a favorite
 * star. The row keeps no data of its own: every action goes back to the caller through onClick,
 * onDelete and onToggleFavorite, and the star reflects whatever pair.isFavorite the caller passes
 * in. When that flag changes, the star's tint animates and, unless reduced motion is on, the star
 * briefly pops in scale. A private 36 dp circular button draws both trailing icons.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Delete02
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Star
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.cd_delete
import com.brivofen.ui.resources.cd_favorite
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.servers.components.PingBadge
import org.jetbrains.compose.resources.stringResource

@Composable
fun SavedMultiHopRow(
    pair: MultiHopPairEntity,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
    estimatedLatencyMs: Int? = null,
) {
    val vpnColors = vpnColors()
    // rowLoc is the entry country's localized name and appears only inside the "via" subtitle,
    // while exitLoc is the title.
    val rowLoc = rememberLocalizedCountryOnly(pair.entryCountry)
    val exitLoc = rememberLocalizedCountryOnly(pair.exitCountry)
    val reduced = LocalReducedMotion.current
    val isFavorite = pair.isFavorite

    // Fades over 140 ms between the accent ink and the neutral variant color, so a favorite toggle
    // recolors the star smoothly instead of jumping.
    val starTint by
        animateColorAsState(
            targetValue = if (isFavorite) vpnColors.accentInk else MaterialTheme.colorScheme.onSurfaceVariant,
            animationSpec = tween(
                durationMillis = 140,
                easing = AnimationConstants.Easings.tint,
            ),
            label = "saved_multihop_star_tint",
        )

    // Star pop is cosmetic; it is skipped under reduced motion.
    val starBounce = remember { Animatable(1f) }
    // Starts at -1 so the effect's first run on initial composition leaves it at 0 and does not pop.
    var toggleCount by remember { mutableIntStateOf(-1) }
    // Keyed on isFavorite, so it runs once on first composition (-1 to 0) and again on every flip,
    // for example one toggle gives 1.
    LaunchedEffect(isFavorite) {
        toggleCount++
    }
    // A new count cancels any pop still running and relaunches, so rapid toggles restart the
    // animation instead of stacking.
    LaunchedEffect(toggleCount) {
        // A count of 0 means only the initial run happened, so a freshly shown row never pops.
        if (toggleCount > 0 && !reduced) {
            // Resetting to rest first means an interrupted pop starts again from scale 1 rather
            // than from a mid-bounce value.
            starBounce.snapTo(1f)
            // The two springs run one after the other, first up to FAVORITE_POP_SCALE and then
            // back to 1. A damping ratio of 0.55 lets each leg overshoot a little.
            starBounce.animateTo(FAVORITE_POP_SCALE, spring(dampingRatio = 0.55f, stiffness = 300f))
            starBounce.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
        }
    }

    // pressScale and clickable share this one source, so the shrink feedback follows exactly the
    // presses that fire onClick.
    val rowInteractionSource = remember { MutableInteractionSource() }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .pressScale(
                    interactionSource = rowInteractionSource,
                )
                .clickable(
                    interactionSource = rowInteractionSource,
                    indication = LocalIndication.current,
                    onClick = onClick,
                )
                .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MultiHopFlagsPair(entryCountry = pair.entryCountry, exitCountry = pair.exitCountry)
        Spacer(Modifier.width(VpnSpacing.md))
        // The weight takes the width left after the flags, badge and buttons, and the texts
        // ellipsize inside it so the trailing controls keep their size.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = exitLoc,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.size(VpnSpacing.xxs))
            Text(
                text = stringResource(Res.string.multihop_via_short, rowLoc),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        PingBadge(
            latencyMs = estimatedLatencyMs,
            showMeasuring = true,
        )
        Spacer(Modifier.width(VpnSpacing.xs))
        // The delete button calls onDelete directly, with no confirmation step in this row.
        IconButton36(
            onClick = onDelete,
            icon = HugeIcons.Delete02,
            contentDescription = stringResource(Res.string.cd_delete),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(VpnSpacing.xs))
        IconButton36(
            onClick = onToggleFavorite,
            icon = HugeIcons.Star,
            contentDescription = stringResource(Res.string.cd_favorite),
            tint = starTint,
            modifier =
                Modifier.graphicsLayer {
                    // starBounce.value is read inside the graphicsLayer block, so each animation
                    // frame updates only the draw layer and does not recompose the row.
                    scaleX = starBounce.value
                    scaleY = starBounce.value
                },
        )
    }
}

/** Peak scale of the star pop when the favorite state changes. */
private const val FAVORITE_POP_SCALE: Float = 1.25f

/**
 * Sizes the button to 36 dp and clips it to a circle before clickable, which keeps the ripple
 * inside the circle. The 20 dp icon sits centered within it.
 */
@Composable
private fun IconButton36(
    icon: ImageVector,
    contentDescription: String,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(36.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(20.dp),
        )
    }
}
