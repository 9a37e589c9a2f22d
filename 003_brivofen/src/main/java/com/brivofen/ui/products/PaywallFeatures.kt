/*
 * Renders the paywall's list of Plus features as one rounded card under a section heading.
 * PaywallFeatures takes the entries of plusFeatures whose title is a key of PaywallBenefitLabels,
 * moves the whitelist feature to the front, and passes each one with its benefit line to
 * FeatureRow. FeatureRow draws one row: a tinted circular icon badge, then the feature title above
 * its benefit line. The map acts as the only gate, so a feature without a label is never shown and
 * a label without a matching feature is ignored.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_benefit_devices
import com.brivofen.ui.resources.billing_benefit_dns
import com.brivofen.ui.resources.billing_benefit_multihop
import com.brivofen.ui.resources.billing_benefit_servers
import com.brivofen.ui.resources.billing_benefit_whitelist
import com.brivofen.ui.resources.billing_paywall_features_title
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_title

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Badge diameter shared by every row, so the icons line up in one column whatever the text length.
 */
private val FEATURE_BADGE_SIZE = 40.dp

/**
 * The Plus feature list shown on the main paywall. Only the [plusFeatures] that have a benefit
 * line in [PaywallBenefitLabels] are listed, with the whitelist feature placed first.
 */
@Composable
fun PaywallFeatures() {
    val colors = vpnColors()
    // The same shape is used for clipping and for tileRim, so the fill and the rim follow one
    // outline.
    val shape = PaywallCardShape

    // The filter drops features with no benefit label, which is also what lets getValue below
    // always find its key. sortedBy on a Boolean key puts false before true and keeps the original
    // order otherwise. For example, plusFeatures ordered multihop, whitelist, dns gives keys true,
    // false, true, so the list becomes whitelist, multihop, dns.
    val items = PlusFeatures.filter { it.title in PaywallBenefitLabels }
        .sortedBy { it.title != Res.string.products_feature_whitelist_title }

    Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
        Text(
            text = stringResource(Res.string.billing_paywall_features_title),
            color = colors.textSecondary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = VpnSpacing.xs),
        )
        // clip comes before background so the surface colour is cut to the rounded shape instead
        // of being painted as a rectangle.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(colors.surfaceVariant)
                .tileRim(shape),
        ) {
            // Dividers are drawn only when index > 0, so they fall between rows and never above
            // the first or below the last. An empty list leaves an empty card under the heading.
            items.forEachIndexed { index, item ->
                if (index > 0) {
                    HorizontalDivider(
                        color = colors.divider,
                        modifier = Modifier.padding(horizontal = VpnSpacing.lg),
                    )
                }
                // getValue cannot throw here because every remaining item's title passed the
                // membership filter above.
                FeatureRow(
                    feature = item,
                    line = PaywallBenefitLabels.getValue(item.title),
                )
            }
        }
    }
}

// ── A single, self-contained bullet ─────────────────────────────────────────────

@Composable
private fun FeatureRow(feature: PlusFeature, line: StringResource) {
    val colors = vpnColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Circular accent badge of a fixed size.
        Box(
            modifier = Modifier
                .size(FEATURE_BADGE_SIZE)
                .background(colors.accent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With contentDescription set to null, accessibility services skip the icon and read
            // the title and benefit text instead.
            Icon(
                imageVector = feature.paywallIcon,
                contentDescription = null,
                tint = colors.accentInk,
                modifier = Modifier.size(VpnIconSize.md),
            )
        }
        // weight(1f) gives the text column all the width left after the badge and spacing, so long
        // lines wrap inside the row instead of pushing past it.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(feature.title),
                color = colors.textPrimary,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(line),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The benefit line shown under each feature on the main paywall, keyed by the feature's title.
 */
private val PaywallBenefitLabels = mapOf(
    Res.string.products_feature_multihop_title to Res.string.billing_benefit_multihop,
    Res.string.products_feature_ten_devices_title to Res.string.billing_benefit_devices,
    Res.string.products_feature_dns_title to Res.string.billing_benefit_dns,
    Res.string.products_feature_servers_title to Res.string.billing_benefit_servers,
    Res.string.products_feature_whitelist_title to Res.string.billing_benefit_whitelist,
)
