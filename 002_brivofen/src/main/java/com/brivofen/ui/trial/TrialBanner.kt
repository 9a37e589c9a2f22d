/*
 * Draws a tappable trial-offer banner whose copy states a number of days, in either a spacious or
 * a compact layout. TrialBanner picks the theme's background and text colours and builds one
 * clipped, clickable modifier that merges the whole banner into a single button, announced with
 * the trial_cta plural. It then hands that modifier to one of two layouts. CompactTrialBanner
 * measures its text to decide whether the artwork fits beside the copy, and otherwise falls back
 * to the stacked spacious layout with smaller artwork. Title and action clear their own semantics
 * so that only the merged description is read.
 */
package com.brivofen.ui.trial

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.ColorPrimitives
import com.brivofen.ui.designsystem.LocalVpnDarkTheme
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.trial_banner_action
import com.brivofen.ui.resources.trial_banner_title
import com.brivofen.ui.resources.trial_cta
import com.brivofen.ui.resources.trial_free

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The two colours swap roles between themes: the background of one theme is the text colour of the
 * other.
 */
private val BannerLight: Color = ColorPrimitives.materialLightBackground
private val BannerDark: Color = ColorPrimitives.materialDarkSurfaceVariant

/**
 * The artwork is three times as wide as it is tall.
 */
private const val ART_ASPECT_RATIO = 3f
/**
 * In the side-by-side layout the artwork may take at most 44% of the available width.
 */
private const val COMPACT_ART_WEIGHT = 0.44f
/**
 * This is the minimum height of the whole banner, padding included; the row below subtracts the
 * vertical padding.
 */
private val CompactMinHeight = 104.dp
private val CompactMinArtWidth = 72.dp
private val CompactStackedArtWidth = 160.dp
private val CompactCopySlack = 4.dp

@Composable
fun TrialBanner(
    days: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val dark = LocalVpnDarkTheme.current
    // In dark mode the banner is filled with BannerDark and its text is BannerLight, and light
    // mode is the reverse, so the text always contrasts with the fill.
    val chrome = if (dark) BannerDark else BannerLight
    val ink = if (dark) BannerLight else BannerDark
    // days is passed both as the plural quantity and as the format argument.
    val description = pluralStringResource(Res.plurals.trial_cta, days, days)

    // clip comes before background so that the fill follows the rounded shape, and padding comes
    // last so that the padded area still responds to taps.
    val content = modifier
        .fillMaxWidth()
        .clip(VpnRadius.unifiedShape)
        .background(chrome)
        .then(if (dark) Modifier.tileRim(VpnRadius.unifiedShape) else Modifier)
        .clickable(role = Role.Button, onClick = onClick)
        .semantics(mergeDescendants = true) { contentDescription = description }
        .padding(VpnSpacing.lg)

    if (compact) {
        CompactTrialBanner(days, ink, content)
    } else {
        SpaciousTrialBanner(days, ink, content)
    }
}

@Composable
private fun CompactTrialBanner(days: Int, ink: Color, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val typography = MaterialTheme.typography
    val action = stringResource(Res.string.trial_banner_action)
    val title = pluralStringResource(Res.plurals.trial_banner_title, days, days).withUnbreakableNumbers()
    // Measured in pixels with the same style and weight that TrialBannerAction uses, so that the
    // estimate matches what is drawn.
    val actionWidth = measurer.measure(
        action,
        typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
    ).size.width
    // The title may wrap between words, so only its widest space-separated word must fit on a
    // line; an empty title splits into one empty word, so maxOf still gets a value.
    val titleWidth = title.split(' ').maxOf {
        measurer.measure(it, typography.titleMedium.copy(fontWeight = FontWeight.Bold))
            .size.width
    }
    // Width the copy column needs: the action label with its icon, or the
    // longest title word, whichever is wider, plus a small slack.
    val requiredCopyWidth = with(LocalDensity.current) {
        maxOf(
            actionWidth.toDp() + VpnIconSize.sm + VpnSpacing.xs,
            titleWidth.toDp(),
        ) + CompactCopySlack
    }

    BoxWithConstraints(modifier) {
        // maxWidth is measured inside the banner's padding. If it is 300dp, the first term is
        // 132dp; if the copy plus the gap needs 200dp, the art gets 100dp, and if it needs 250dp,
        // the art gets only 50dp.
        val artWidth = minOf(
            maxWidth * COMPACT_ART_WEIGHT,
            maxWidth - requiredCopyWidth - VpnSpacing.md,
        )
        // At 100dp the art is at least 72dp, so the row is used; at 50dp it is not, and the banner
        // stacks instead.
        if (artWidth >= CompactMinArtWidth) {
            // Subtracting twice the lg padding makes the outer banner at least 104dp tall.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = CompactMinHeight - VpnSpacing.lg * 2),
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TrialArtwork(Modifier.width(artWidth))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
                ) {
                    TrialBannerTitle(days, ink)
                    TrialBannerAction(ink, pill = false)
                }
            }
        } else {
            // A bare Modifier is passed because BoxWithConstraints has already applied the
            // background, click and padding; passing them again would apply them twice. compact
            // caps the artwork at 160dp and drops the pill.
            SpaciousTrialBanner(days, ink, Modifier, compact = true)
        }
    }
}

@Composable
private fun SpaciousTrialBanner(
    days: Int,
    ink: Color,
    modifier: Modifier,
    compact: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // widthIn and then fillMaxWidth make the artwork grow to the available width, but no
            // wider than the cap.
            TrialArtwork(
                Modifier
                    .widthIn(max = if (compact) CompactStackedArtWidth else VpnContentWidth.max)
                    .fillMaxWidth(),
            )
        }
        // When both items fit, SpaceBetween puts the title at the start and the action at the end;
        // otherwise the action wraps to a new line, sm below the title.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            TrialBannerTitle(days, ink)
            TrialBannerAction(ink, pill = !compact)
        }
    }
}

@Composable
fun TrialArtwork(modifier: Modifier = Modifier) {
    // aspectRatio derives the height from the width, so a 160dp-wide artwork is about 53dp tall.
    Image(
        painter = painterResource(Res.drawable.trial_free),
        contentDescription = null, // the banner's semantics carry the meaning
        modifier = modifier.aspectRatio(ART_ASPECT_RATIO),
    )
}

@Composable
private fun TrialBannerTitle(days: Int, ink: Color) {
    // The merged banner owns this text's accessibility description.
    Text(
        text = pluralStringResource(Res.plurals.trial_banner_title, days, days).withUnbreakableNumbers(),
        modifier = Modifier.clearAndSetSemantics {},
        color = ink,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun TrialBannerAction(ink: Color, pill: Boolean) {
    // Inverted pill: filled with the ink colour, its content drawn in the
    // banner's background colour.
    val onInk = if (LocalVpnDarkTheme.current) BannerDark else BannerLight
    // onInk always matches the banner fill chosen in TrialBanner. The plain, non-pill action uses
    // the ink colour directly on that fill.
    val action = if (pill) onInk else ink
    Row(
        modifier = Modifier
            .then(
                if (pill) {
                    Modifier
                        .background(ink, VpnRadius.pillShape)
                        .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm)
                } else {
                    Modifier
                },
            ).clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(Res.string.trial_banner_action),
            modifier = Modifier.weight(1f, fill = false),
            color = action,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            imageVector = if (LocalLayoutDirection.current == LayoutDirection.Rtl) {
                HugeIcons.ArrowLeft01
            } else {
                HugeIcons.ArrowRight01
            },
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
            tint = action,
        )
    }
}
