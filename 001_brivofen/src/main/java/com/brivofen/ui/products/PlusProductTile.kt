package com.brivofen.ui.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.ui.components.SkeletonBox
import com.brivofen.ui.components.rememberShimmer
import com.brivofen.ui.components.trackInWindow
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.BrandAtmosphere
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_days_remaining
import com.brivofen.ui.resources.billing_details_loading
import com.brivofen.ui.resources.billing_ended_on
import com.brivofen.ui.resources.billing_ends_on
import com.brivofen.ui.resources.billing_period_days
import com.brivofen.ui.resources.billing_renews_on
import com.brivofen.ui.resources.billing_subscription_bonus
import com.brivofen.ui.resources.products_plus_subtitle
import com.brivofen.ui.resources.products_plus_title
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/** Width of the skeleton "left days" stat bar shown while billing details load. */
private val SKELETON_STAT_WIDTH = 120.dp

/** Height of the skeleton stat bar. */
private val SKELETON_STAT_HEIGHT = 20.dp

/** Width of the skeleton membership-duration caption bar. */
private val SKELETON_CAPTION_WIDTH = 180.dp

/** Skeleton caption height. */
private val SKELETON_CAPTION_HEIGHT = 16.dp

@Composable
fun PlusProductTile(
    model: ProductsBillingModel,
    onOpen: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val overview = subscriptionOverviewOf(model)
    // Any overview other than Details leaves the subscription null, so the subtitle falls back to
    // the generic tagline and no stats are drawn.
    val details = overview as? SubscriptionOverview.Details
    val sub = details?.subscription
    val pill = productPillOf(model)
    // Always dark-themed: the brand atmosphere is painted behind a transparent
    // [VpnCard], and both are clipped to the card's shape.
    VpnTheme(darkTheme = true) {
        // Clipping the outer Box makes the atmosphere follow the card's rounded shape, since it
        // fills the whole Box.
        Box(modifier.clip(VpnRadius.unifiedShape)) {
            // matchParentSize sizes the atmosphere to the card without letting it affect the Box's
            // own measured size.
            BrandAtmosphere(modifier = Modifier.matchParentSize())
            VpnCard(
                onClick = onOpen,
                color = Color.Transparent,
                outlined = true,
                contentPadding = PaddingValues(VpnSpacing.xxl),
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        // Title and pill share one row when they fit and wrap
                        // when they don't; items are centered vertically within
                        // their row.
                        FlowRow(
                            verticalArrangement = Arrangement.spacedBy(VpnSpacing.xxs),
                            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                            itemVerticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(Res.string.products_plus_title),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // With no pill, the title sits alone on its row.
                            pill?.let { ProductStatusPill(it) }
                        }
                        // Membership-duration caption, followed by the stats block
                        // (or its shimmering skeleton while billing details load).
                        val subtitle = tileSubtitle(sub)
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = VpnSpacing.xxs),
                        )
                        // Loading is checked before the subscription because a loading overview
                        // has no Details and so no subscription. Any other overview without one
                        // shows only the caption.
                        if (overview == SubscriptionOverview.Loading) {
                            TileSkeleton()
                        } else if (sub != null) {
                            TileStats(sub)
                        }
                    }
                    // The spacer and chevron appear only when the card is tappable, which matches
                    // the nullable onClick passed to VpnCard.
                    if (onOpen != null) {
                        Spacer(Modifier.width(VpnSpacing.md))
                        // Entry hint: a single chevron with its top nudged so it
                        // sits centered on the title's first line. Tinted
                        // onSurfaceVariant rather than primary so it stays quiet.
                        Icon(
                            imageVector = HugeIcons.ArrowRight01,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .padding(top = TILE_CHEVRON_TOP)
                                .size(VpnIconSize.md),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Plus entry row's membership-duration subtitle — declares what *kind* of
 * subscription a user holds. Resolution order:
 *  1. A subscription whose origin isn't a payment → the bonus copy.
 *  2. A plan whose [BillingSubscription.periodDays] maps to a named period →
 *     that period's name.
 *  3. Fallback with a known length → "N days".
 *  4. No subscription row, or no known length → the generic tagline.
 */
@Composable
private fun tileSubtitle(sub: BillingSubscription?): String = when {
    // Non-payment grants are checked first: their period would otherwise read
    // like an ordinary plan.
    sub != null && sub.origin != SubscriptionOrigin.PAYMENT -> stringResource(Res.string.billing_subscription_bonus)
    else -> {
        // A null subscription skips the period lookup, so only the tagline branch can match.
        val period = sub?.let { billingPeriodNameResource(it.periodDays) }
        when {
            // A period that maps to a named tier → name the *kind* of
            // membership rather than a remaining-days count.
            period != null -> stringResource(period)
            // An unrecognised period → its length in days.
            sub != null && sub.periodDays > 0 ->
                pluralStringResource(Res.plurals.billing_period_days, sub.periodDays, sub.periodDays)
            // No subscription row or no known length → the generic tagline.
            else -> stringResource(Res.string.products_plus_subtitle)
        }
    }
}

/**
 * The tile's loading placeholder — a shimmering approximation of [TileStats]
 * (a headline stat bar over a caption bar), laid out in the slot the real
 * stats will land in. Shown while the overview is [SubscriptionOverview.Loading].
 *
 * The column carries a "loading billing details" content description for
 * accessibility services.
 */
@Composable
private fun TileSkeleton() {
    // The string is resolved here because stringResource is composable and can't be called inside
    // the semantics block.
    val description = stringResource(Res.string.billing_details_loading)
    // Tracks whether the skeleton is on screen; the shimmer only runs while it is.
    val inWindow = remember { mutableStateOf(false) }
    // The shimmer brush is rebuilt from the tracked on-screen flag, so it stops animating once the
    // skeleton leaves the window.
    val shimmer = rememberShimmer(inWindow.value)
    Column(
        modifier = Modifier
            .padding(top = VpnSpacing.md)
            .trackInWindow(inWindow)
            .semantics { contentDescription = description },
    ) {
        // One shimmer brush is shared by both bars so they animate in step.
        SkeletonBox(
            width = SKELETON_STAT_WIDTH,
            height = SKELETON_STAT_HEIGHT,
            shimmer = shimmer,
        )
        Spacer(Modifier.height(VpnSpacing.xs))
        SkeletonBox(
            width = SKELETON_CAPTION_WIDTH,
            height = SKELETON_CAPTION_HEIGHT,
            shimmer = shimmer,
        )
    }
}

/**
 * A compact status **pill** — the tile's [ProductPill] as a small tonal
 * capsule next to the title, filled according to its [PillTone].
 */
@Composable
private fun ProductStatusPill(pill: ProductPill, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    val page = scheme.background
    // The when covers every PillTone, so adding a tone fails to compile until it gets colours
    // here.
    val (containerColor, contentColor) = when (pill.tone) {
        // A faint accent wash composited over the page, with accent text,
        // rather than a solid accent fill.
        PillTone.Accent -> scheme.primary.copy(alpha = 0.12f).compositeOver(page) to
            scheme.onPrimaryContainer
        // The error container is composited over the page, so any translucency in it ends up as an
        // opaque fill.
        PillTone.Alert -> scheme.errorContainer.compositeOver(page) to
            scheme.onErrorContainer
        // The neutral fill is used as is, with no compositing over the page.
        PillTone.Neutral -> vpnColors().switchTrackOff to scheme.onSurfaceVariant
    }
    // A resource label wins over rawLabel. rawLabel is used only when no resource is set.
    Text(
        text = pill.label?.let { stringResource(it) } ?: pill.rawLabel,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        color = contentColor,
        modifier = modifier
            .background(containerColor, VpnRadius.calloutShape)
            .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xxs),
    )
}

/**
 * The membership block under a tile's status copy: a remaining-days headline
 * plus the renew/end date. "Renews on …" confirms auto-renewal is on; a lapsed
 * plan says when it ended.
 *
 * The countdown rests at [androidx.compose.ui.text.font.FontWeight.SemiBold]
 * onSurface and the date in bodyMedium onSurfaceVariant — neither uses the
 * brand accent, and neither carries a leading icon.
 */
@Composable
private fun TileStats(sub: BillingSubscription) {
    when {
        // An active plan shows a countdown and a renew or end date. Otherwise only an end date can
        // appear.
        sub.isPremiumActive() -> {
            // Hide the countdown when there's no end date to anchor it.
            val hasDate = sub.premiumUntilEpochSeconds > 0L
            // The countdown needs both a positive day count and a known end date. Zero or negative
            // days, or a missing date, hides it.
            val hasDays = sub.daysRemaining > 0 && hasDate
            if (hasDays) {
                // The day count is passed twice: once to pick the plural form and once as the
                // formatted argument.
                Text(
                    text = pluralStringResource(
                        Res.plurals.billing_days_remaining,
                        sub.daysRemaining,
                        sub.daysRemaining,
                    ),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(top = VpnSpacing.md),
                )
            }
            if (hasDate) {
                // The renewal flag only changes the wording. The date is the same premium end in
                // both cases.
                val resource = if (sub.renews) {
                    Res.string.billing_renews_on
                } else {
                    Res.string.billing_ends_on
                }
                // The top padding depends on whether the countdown is shown. Without it, this line
                // takes the md gap that would otherwise sit above the countdown.
                Text(
                    text = stringResource(resource, rememberLocalDate(sub.premiumUntilEpochSeconds)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = if (hasDays) VpnSpacing.xxs else VpnSpacing.md),
                )
            }
        }
        // A lapsed plan with a known period end shows when it ended. A zero timestamp means the
        // end is unknown, so nothing is drawn.
        sub.currentPeriodEndEpochSeconds > 0L -> Text(
            text = stringResource(
                Res.string.billing_ended_on,
                rememberLocalDate(sub.currentPeriodEndEpochSeconds),
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = VpnSpacing.md),
        )
        else -> Unit
    }
}

/**
 * Line height of the tile title. [TILE_CHEVRON_TOP] centers the entry glyph
 * within the title's first line.
 */
private val TITLE_LINE_HEIGHT = 24.dp
/**
 * Half the gap between the 24dp title line and the icon, so a 20dp icon would sit 2dp down.
 * VpnIconSize.md must not exceed TITLE_LINE_HEIGHT, because padding rejects a negative value.
 */
private val TILE_CHEVRON_TOP = (TITLE_LINE_HEIGHT.value - VpnIconSize.md.value).dp / 2
