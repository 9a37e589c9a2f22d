/*
 * Renders a tappable profile banner whose title and action labels reflect whether the current
 * subscription tier is premium. The tier comes from the subscription source in the local UI graph
 * and is collected as lifecycle-aware state, so the labels recompose when it changes. Three layers
 * stack in one box: a gradient tint, the brand glyph at the trailing edge, and a row of text that
 * reserves space so it stays clear of the glyph. One interaction source is shared by the press
 * scale and the click handler.
 */
package com.brivofen.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import com.brivofen.data.subscription.Tier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.settings_subscription_active_action
import com.brivofen.ui.resources.settings_subscription_active_title
import com.brivofen.ui.resources.settings_subscription_inactive_action
import com.brivofen.ui.resources.settings_subscription_inactive_title

/**
 * A minimum only, so a two-line title can make the banner taller.
 */
private val BANNER_MIN_HEIGHT = 84.dp
private val BANNER_GLYPH_SIZE = 56.dp
/**
 * Wider than the glyph. The row's end padding and the glyph's end padding are both VpnSpacing.lg,
 * so the text stops at lg + 64dp from the edge while the glyph begins at lg + 56dp, which leaves
 * an 8dp gap.
 */
private val BANNER_GLYPH_RESERVE = 64.dp
/**
 * Opacity of the primary color at the trailing edge. The tint ramps from the start stop, so at 75%
 * of the width it is about halfway, near 0.075.
 */
private const val BANNER_GRADIENT_ALPHA = 0.15f
/**
 * Fraction of the width where the tint begins, so the leading half stays fully transparent.
 */
private const val BANNER_GRADIENT_START = 0.5f
private const val BANNER_GLYPH_ALPHA = 0.9f

/**
 * Banner showing the subscription state. The labels switch between the "active" and
 * "inactive" state based on the live [com.brivofen.data.subscription.Tier]; tapping the
 * banner calls [onManage].
 */
@Composable
fun SubscriptionBanner(
    onManage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val subscriptionSource = LocalUiGraph.current.subscriptionSource
    // With no initial value given, tier must be a StateFlow. Collection pauses while the lifecycle
    // is below STARTED, and the last value is kept.
    val tier by subscriptionSource.tier.collectAsStateWithLifecycle()
    // Only Tier.Premium counts as active. Every other tier shows the inactive labels.
    val active = tier is Tier.Premium
    val titleRes = if (active) {
        Res.string.settings_subscription_active_title
    } else {
        Res.string.settings_subscription_inactive_title
    }
    val actionRes = if (active) {
        Res.string.settings_subscription_active_action
    } else {
        Res.string.settings_subscription_inactive_action
    }
    // Remembered so the same source survives recomposition. It is passed to both pressScale and
    // clickable so both react to the same presses.
    val interaction = remember { MutableInteractionSource() }
    val scheme = MaterialTheme.colorScheme
    // Modifier order matters here. Clip comes before background and clickable so the fill and the
    // ripple both take the rounded shape. fillMaxWidth and heightIn set the size that the inner
    // layers fill.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = BANNER_MIN_HEIGHT)
            .pressScale(0.98f, interaction)
            .clip(VpnRadius.unifiedShape)
            .background(scheme.surfaceVariant)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onClick = onManage,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize takes the box's measured size without affecting it, so the tint covers
        // whatever height the text row produces. It is drawn first, so it sits beneath the glyph
        // and the text.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Transparent,
                        BANNER_GRADIENT_START to Color.Transparent,
                        1f to scheme.primary.copy(alpha = BANNER_GRADIENT_ALPHA),
                    ),
                ),
        )

        // Brand glyph anchored to the middle of the trailing edge.
        Image(
            painter = painterResource(Res.drawable.brand_glyph),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = VpnSpacing.lg)
                .size(BANNER_GLYPH_SIZE)
                .alpha(BANNER_GLYPH_ALPHA),
        )

        // Drawn last, so the text sits above the tint and the glyph. Its padding applies on all
        // sides, which is why the glyph reserve is counted inside this padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VpnSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the column all the width left after the reserve spacer, so long
            // titles wrap or ellipsize instead of running under the glyph.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                // Capped at two lines, and longer titles end in an ellipsis. The banner grows past
                // its minimum height as needed.
                Text(
                    text = stringResource(titleRes),
                    style = MaterialTheme.typography.titleMedium,
                    color = scheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(modifier = Modifier.height(VpnSpacing.xs))
                // The action label and the arrow share a vertical center and the
                // onPrimaryContainer color.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(actionRes),
                        style = MaterialTheme.typography.titleSmall,
                        color = scheme.onPrimaryContainer,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Decorative like the glyph, so it has no content description. The tap target
                    // is the whole banner.
                    Icon(
                        imageVector = HugeIcons.ArrowRight01,
                        contentDescription = null,
                        modifier = Modifier.size(VpnIconSize.sm),
                        tint = scheme.onPrimaryContainer,
                    )
                }
            }
            // Keeps the text clear of the glyph.
            Spacer(modifier = Modifier.width(BANNER_GLYPH_RESERVE))
        }
    }
}
