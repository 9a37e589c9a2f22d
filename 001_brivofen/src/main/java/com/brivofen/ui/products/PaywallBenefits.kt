/*
 * Renders the paywall's premium benefits as a grid of numbered cards. PaywallBenefits keeps only
 * the PlusFeatures whose title is a key in PaywallBenefitLabels. It lays them out in one or two
 * columns, depending on available width and font scale, and passes each to PaywallBenefitCard with
 * its mapped label and a running number. The map both filters the features and supplies the card
 * text, while display order comes from PlusFeatures.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.billing_benefit_devices
import com.brivofen.ui.resources.billing_benefit_dns
import com.brivofen.ui.resources.billing_benefit_multihop
import com.brivofen.ui.resources.billing_benefit_servers
import com.brivofen.ui.resources.billing_benefit_whitelist
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_title

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import com.brivofen.ui.resources.Res

/**
 * Below this width, two cards side by side would be too narrow, so the grid falls back to one
 * column.
 */
private val BENEFIT_GRID_MIN_WIDTH = 320.dp
/**
 * A font scale above this switches to one column even on wide screens, so that enlarged text has
 * room.
 */
private const val BENEFIT_GRID_MAX_FONT_SCALE = 1.3f

@Composable
fun PaywallBenefits() {
    // Every feature that passes this filter has a key in PaywallBenefitLabels, so the later
    // getValue call cannot throw. Features without an entry are silently dropped.
    val benefits = PlusFeatures.filter { it.title in PaywallBenefitLabels }

    // BoxWithConstraints supplies the maxWidth used below to choose the column count.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Two columns only when there is enough width and the font isn't scaled up too far
        val columns = if (
            maxWidth >= BENEFIT_GRID_MIN_WIDTH &&
            LocalDensity.current.fontScale <= BENEFIT_GRID_MAX_FONT_SCALE
        ) 2 else 1

        Column(
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        ) {
            // chunked(columns) groups the cards into rows. With five benefits and two columns, the
            // rows hold 2, 2 and 1 cards. A lone card in the last row takes the full width because
            // it carries weight(1f). IntrinsicSize.Min combined with fillMaxHeight on each card
            // makes cards in the same row equally tall.
            benefits.chunked(columns).forEachIndexed { rowIndex, rowItems ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Numbers follow reading order across rows. For example, row 2, item 0 with
                    // two columns gets 2*2+0+1 = 5.
                    rowItems.forEachIndexed { itemIndex, feature ->
                        PaywallBenefitCard(
                            feature = feature,
                            label = PaywallBenefitLabels.getValue(feature.title),
                            number = rowIndex * columns + itemIndex + 1,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PaywallBenefitCard(
    feature: PlusFeature,
    label: StringResource,
    number: Int,
    modifier: Modifier,
) {
    val colors = vpnColors()

    // The 120.dp minimum keeps short-label cards from shrinking below a uniform height.
    Surface(
        modifier = modifier.heightIn(min = 120.dp),
        shape = VpnRadius.unifiedShape,
        color = colors.surfaceVariant,
        border = BorderStroke(1.dp, colors.outline),
    ) {
        Column(
            Modifier.padding(VpnSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description and screen readers skip
                // it.
                Icon(
                    imageVector = feature.paywallIcon,
                    contentDescription = null,
                    modifier = Modifier.size(VpnIconSize.lg),
                    tint = colors.accentInk,
                )
                // padStart turns 1 into "01". Semantics are cleared so screen readers do not
                // announce the ordinal.
                Text(
                    text = number.toString().padStart(2, '0'),
                    modifier = Modifier.clearAndSetSemantics {},
                    style = MaterialTheme.typography.labelSmall,
                    fontFamily = FontFamily.Monospace,
                    color = colors.textSecondary,
                )
            }
            // The card shows the billing label mapped from the feature title, not the feature
            // title itself.
            Text(
                text = stringResource(label),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textPrimary,
            )
        }
    }
}

/**
 * Keys must match PlusFeature titles exactly. Adding an entry adds a card, and removing one hides
 * it.
 */
private val PaywallBenefitLabels: Map<StringResource, StringResource> = mapOf(
    Res.string.products_feature_multihop_title to Res.string.billing_benefit_multihop,
    Res.string.products_feature_ten_devices_title to Res.string.billing_benefit_devices,
    Res.string.products_feature_dns_title to Res.string.billing_benefit_dns,
    Res.string.products_feature_servers_title to Res.string.billing_benefit_servers,
    Res.string.products_feature_whitelist_title to Res.string.billing_benefit_whitelist,
)
