/*
 * Renders the subscription status banner on the profile screen: a rounded tile with a right-side
 * brand glyph and gradient, a bold title and an optional detail line. SubscriptionBanner reads the
 * current tier from LocalUiGraph, picks the title itself (using storeBannerTitle when store state
 * is given), and passes the same inputs to BannerDetailLine. That function decides between a note
 * and an action label. One remembered interaction source feeds both the click handler and the
 * press-scale effect.
 */
package com.brivofen.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.products.StoreManagement
import com.brivofen.ui.products.storeManagementText
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.play_sub_banner_grace
import com.brivofen.ui.resources.play_sub_banner_neutral
import com.brivofen.ui.resources.play_sub_banner_on_hold
import com.brivofen.ui.resources.play_sub_banner_paused
import com.brivofen.ui.resources.play_sub_manage_cta
import com.brivofen.ui.resources.settings_subscription_active_action
import com.brivofen.ui.resources.settings_subscription_active_title
import com.brivofen.ui.resources.settings_subscription_inactive_action
import com.brivofen.ui.resources.settings_subscription_inactive_title
import com.brivofen.ui.trial.trialEndsAtText
import com.brivofen.ui.trial.trialStatusText

import kotlin.time.Instant

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Title precedence is trial first, then store, then tier: with both trialEndsAt and store set, the
 * title is the trial text and store only affects the detail line.
 */
@Composable
fun SubscriptionBanner(
    onManage: (() -> Unit)?,
    modifier: Modifier = Modifier,
    trialEndsAt: Instant? = null,
    store: StoreBannerState? = null,
) {
    // Collection is lifecycle-aware, and any tier change recomposes the banner with a new title
    // and action.
    val subscription by LocalUiGraph.current.subscriptionSource.tier.collectAsStateWithLifecycle()
    val isActive = subscription is Tier.Premium

    val title = when {
        trialEndsAt != null -> trialStatusText(trialEndsAt)
        store != null -> stringResource(storeBannerTitle(store, isActive))
        isActive -> stringResource(Res.string.settings_subscription_active_title)
        else -> stringResource(Res.string.settings_subscription_inactive_title)
    }

    // Remembered so the same source survives recomposition and is shared by clickable and
    // pressScale, letting presses on the banner drive the scale effect.
    val interaction = remember { MutableInteractionSource() }
    val clickable =
        if (onManage != null) {
            Modifier.clickable(interactionSource = interaction, indication = LocalIndication.current) { onManage() }
        } else {
            // Without a click target, the title and detail are merged into one accessibility node
            // so they are read together.
            Modifier.semantics(mergeDescendants = true) {}
        }

    // The clip comes before background and clickable, so the fill, rim and click indication all
    // follow the rounded shape.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = BANNER_MIN_HEIGHT)
                .pressScale(scale = 0.98f, interactionSource = interaction)
                .clip(VpnRadius.unifiedShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .tileRim(VpnRadius.unifiedShape)
                .then(clickable),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize overlays the gradient without affecting the banner's measured size. The
        // left half stays transparent, and from halfway across it ramps to primary at 15% alpha at
        // the right edge.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.horizontalGradient(
                            0.0f to Color.Transparent,
                            BANNER_GRADIENT_START to Color.Transparent,
                            1.0f to MaterialTheme.colorScheme.primary.copy(alpha = BANNER_GRADIENT_ALPHA),
                        ),
                    ),
        )

        // The glyph is decorative, so it has no content description. It is aligned to the right
        // edge and vertically centred, independent of the text row.
        Image(
            painter = painterResource(Res.drawable.brand_glyph),
            contentDescription = null,
            modifier =
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = VpnSpacing.lg)
                    .size(BANNER_GLYPH_SIZE)
                    .alpha(BANNER_GLYPH_ALPHA),
        )

        // Declared last so the text draws above the gradient and glyph.
        Row(
            modifier = Modifier.fillMaxWidth().padding(VpnSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // With no trial, no store and no click handler, only the title is shown.
                if (trialEndsAt != null || store != null || onManage != null) {
                    Spacer(Modifier.height(VpnSpacing.xs))
                    BannerDetailLine(
                        trialEndsAt = trialEndsAt,
                        store = store,
                        leadsSomewhere = onManage != null,
                        tierActive = isActive,
                    )
                }
            }
            // Keeps the text clear of the brand glyph on the right.
            Spacer(Modifier.width(BANNER_GLYPH_RESERVE))
        }
    }
}

/**
 * Shows at most one of a note or an action label, plus an arrow whenever the banner is clickable.
 */
@Composable
private fun BannerDetailLine(
    trialEndsAt: Instant?,
    store: StoreBannerState?,
    leadsSomewhere: Boolean,
    tierActive: Boolean,
) {
    val note =
        when {
            // A trial note takes priority over any store note.
            trialEndsAt != null -> trialEndsAtText(trialEndsAt)
            // A StoreLink store note is dropped when the banner is clickable, because the click
            // itself opens management and the manage call to action is shown instead.
            store != null && (store.management != StoreManagement.StoreLink || !leadsSomewhere) ->
                storeManagementText(store.management, store.provider)
            else -> null
        }
    // The action appears only when there is no note. For example, with a StoreLink store on a
    // clickable banner, the note is null, so the manage call to action is shown. For a
    // non-clickable banner with no store and no trial, the active or inactive settings action is
    // chosen by tier.
    val action =
        when {
            note != null -> null
            store != null -> Res.string.play_sub_manage_cta
            tierActive -> Res.string.settings_subscription_active_action
            else -> Res.string.settings_subscription_inactive_action
        }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (note != null) {
            // weight with fill = false lets a long note shrink to the remaining width instead of
            // pushing the arrow off the row.
            Text(
                text = note,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f, fill = false),
            )
        }
        if (action != null) {
            Text(
                text = stringResource(action),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The arrow depends only on clickability, not on which label was chosen.
        if (leadsSomewhere) {
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.sm),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/**
 * Hold, pause and grace states are checked before access, so an ON_HOLD store shows the on-hold
 * title even while the tier is Premium. The neutral title needs both store access and the tier to
 * be inactive. With accessActive false but tier Premium, the active title is shown.
 */
private fun storeBannerTitle(store: StoreBannerState, tierActive: Boolean): StringResource =
    when {
        store.state == StoreSubscriptionState.ON_HOLD -> Res.string.play_sub_banner_on_hold
        store.state == StoreSubscriptionState.PAUSED -> Res.string.play_sub_banner_paused
        store.state == StoreSubscriptionState.IN_GRACE_PERIOD -> Res.string.play_sub_banner_grace
        !store.accessActive && !tierActive -> Res.string.play_sub_banner_neutral
        else -> Res.string.settings_subscription_active_title
    }

/**
 * The text is padded by VpnSpacing.lg and ends this far from the right edge. The glyph sits from
 * lg to lg + 56dp, so the text keeps an 8dp gap before it.
 */
private val BANNER_GLYPH_RESERVE = 64.dp

private val BANNER_GLYPH_SIZE = 56.dp

/**
 * This is only a minimum: a two-line title plus a detail line can make the banner taller.
 */
private val BANNER_MIN_HEIGHT = 84.dp

/**
 * This slightly fades the glyph so it sits back against the surface and gradient.
 */
private const val BANNER_GLYPH_ALPHA = 0.9f

private const val BANNER_GRADIENT_ALPHA = 0.15f

/**
 * This is the fraction of the banner's width where the gradient starts to rise.
 */
private const val BANNER_GRADIENT_START = 0.5f
