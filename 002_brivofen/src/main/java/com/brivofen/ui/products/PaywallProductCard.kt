/*
 * Renders a paywall card made of an optional price tile and a tile listing Plus features, each
 * paired with a benefit line. PaywallProductCard decides whether the price tile appears and hands
 * the price and savings display to ProductPrice. It then filters PlusFeatures down to the titles
 * that have an entry in PaywallBenefitLabels, orders them and renders each through FeatureRow.
 * PaywallBenefitLabels is the shared lookup between a feature title and its benefit text. Both
 * tiles use the same clipped, rimmed shape and take their colours from vpnColors.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.brivofen.ui.designsystem.VpnRadius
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
import com.brivofen.ui.resources.billing_per_month_hint
import com.brivofen.ui.resources.billing_savings_explanation
import com.brivofen.ui.resources.billing_savings_label
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_title
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Heading of the price tile, kept as a fixed string while every other text on the card comes from
 * resources.
 */
private const val PLUS_NAME = "Acme Plus"

/**
 * Maps each feature title to the benefit line shown under it. The keys also decide which features
 * appear at all, because a feature whose title is absent is filtered out before any lookup.
 * Display order comes from PlusFeatures and the sort, not from this map.
 */
private val PaywallBenefitLabels: Map<StringResource, StringResource> = mapOf(
    Res.string.products_feature_multihop_title to Res.string.billing_benefit_multihop,
    Res.string.products_feature_ten_devices_title to Res.string.billing_benefit_devices,
    Res.string.products_feature_dns_title to Res.string.billing_benefit_dns,
    Res.string.products_feature_servers_title to Res.string.billing_benefit_servers,
    Res.string.products_feature_whitelist_title to Res.string.billing_benefit_whitelist,
)

/**
 * With a null card, or a card whose price is null, the whole price tile is skipped and only the
 * feature list renders.
 */
@Composable
fun PaywallProductCard(card: PlanCardModel?) {
    val colors = vpnColors()
    val shape = VpnRadius.unifiedShape

    Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg)) {
        // The safe call plus the null check smart-casts card to non-null inside this block, so
        // ProductPrice and the savings check below receive a non-null card.
        if (card?.price != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.surfaceVariant)
                    .tileRim(shape)
                    .padding(VpnSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            ) {
                Text(
                    text = PLUS_NAME,
                    color = colors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )

                ProductPrice(card)

                // The explanation is shown under the same condition as the savings badge in
                // ProductPrice, so the two always appear together.
                if (card.savingsPercent != null) {
                    Text(
                        text = stringResource(Res.string.billing_savings_explanation),
                        color = colors.textSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
            Text(
                text = stringResource(Res.string.billing_paywall_features_title),
                modifier = Modifier.padding(horizontal = VpnSpacing.xs),
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelLarge,
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.surfaceVariant)
                    .tileRim(shape)
                    .padding(VpnSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
            ) {
                // sortedBy on a Boolean puts false before true, so the whitelist title (false)
                // moves ahead and the rest keep their PlusFeatures order because the sort is
                // stable. For example, multihop, devices, whitelist give keys true, true, false
                // and become whitelist, multihop, devices. getValue cannot throw here because the
                // filter has already kept only titles present in the map.
                PlusFeatures
                    .filter { feature -> feature.title in PaywallBenefitLabels }
                    // The whitelist feature is listed first.
                    .sortedBy { it.title != Res.string.products_feature_whitelist_title }
                    .forEach { feature ->
                        FeatureRow(
                            feature = feature,
                            line = PaywallBenefitLabels.getValue(feature.title),
                        )
                    }
            }
        }
    }
}

/**
 * The price and the optional savings badge share a FlowRow, so the badge wraps onto its own line
 * when the width runs out. The per-month hint sits beneath them.
 */
@Composable
private fun ProductPrice(card: PlanCardModel) {
    val colors = vpnColors()
    Column {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            // The empty fallback is not reached from PaywallProductCard, which calls this only
            // when price is non-null.
            Text(
                text = card.price ?: "",
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.SemiBold,
            )

            // The savings value is passed as the format argument of the savings label and drawn as
            // an outlined badge in the accent colour.
            card.savingsPercent?.let { savings ->
                Text(
                    text = stringResource(Res.string.billing_savings_label, savings),
                    modifier = Modifier
                        .border(1.dp, colors.accentInk, VpnRadius.badgeShape)
                        .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs),
                    color = colors.accentInk,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        // Shown whenever perMonthAmount is non-null, independent of whether a savings badge
        // exists.
        card.perMonthAmount?.let { perMonth ->
            Text(
                text = stringResource(Res.string.billing_per_month_hint, perMonth),
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Lays out one feature: its icon on the left, with the feature title and the benefit line stacked
 * to its right.
 */
@Composable
private fun FeatureRow(feature: PlusFeature, line: StringResource) {
    val colors = vpnColors()
    Row(
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription leaves the icon out of accessibility announcements; the title
        // text beside it carries the meaning.
        Icon(
            imageVector = feature.paywallIcon,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = colors.accentInk,
        )
        // weight(1f) gives the text column all the width left after the icon and spacing, so long
        // benefit lines wrap instead of pushing the row wider.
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
