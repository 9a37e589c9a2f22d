/*
 * Defines the fixed list of six Plus feature entries and a composable that draws one entry as a
 * row. Each entry pairs an icon with title and description string resource references, so the list
 * holds no text and the text is looked up only when a row is composed. A caller can pass each list
 * entry to PlusFeatureRow. Inside the row, a tinted icon chip, a fixed gap and a text column are
 * laid out left to right, with the text column taking whatever width the chip and gap leave.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.Computer
import com.brivofen.ui.icons.Exchange01
import com.brivofen.ui.icons.Flag03
import com.brivofen.ui.icons.Global
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Lock
import com.brivofen.ui.icons.Smartphone
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.products_feature_devices_desc
import com.brivofen.ui.resources.products_feature_devices_title
import com.brivofen.ui.resources.products_feature_dns_desc
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_desc
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_desc
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_desc
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_desc
import com.brivofen.ui.resources.products_feature_whitelist_title
import org.jetbrains.compose.resources.stringResource

/**
 * The six Plus feature rows. Titles are resource references (use
 * `stringResource` at the call site).
 */
val PlusFeatures: List<PlusFeature> =
    listOf(
        PlusFeature(
            icon = HugeIcons.Exchange01,
            title = Res.string.products_feature_multihop_title,
            description = Res.string.products_feature_multihop_desc,
        ),
        PlusFeature(
            icon = HugeIcons.Smartphone,
            title = Res.string.products_feature_devices_title,
            description = Res.string.products_feature_devices_desc,
        ),
        PlusFeature(
            icon = HugeIcons.Computer,
            title = Res.string.products_feature_ten_devices_title,
            description = Res.string.products_feature_ten_devices_desc,
        ),
        PlusFeature(
            icon = HugeIcons.Lock,
            title = Res.string.products_feature_dns_title,
            description = Res.string.products_feature_dns_desc,
        ),
        PlusFeature(
            icon = HugeIcons.Global,
            title = Res.string.products_feature_servers_title,
            description = Res.string.products_feature_servers_desc,
        ),
        PlusFeature(
            icon = HugeIcons.Flag03,
            title = Res.string.products_feature_whitelist_title,
            description = Res.string.products_feature_whitelist_desc,
        ),
    )

/** Alpha for the brand-tinted feature chip background. */
const val FEATURE_CHIP_BG_ALPHA = 0.12f

/** Standard 36dp square feature chip used in [PlusFeatureRow]. */
private val FEATURE_CHIP_SIZE = 36.dp

/**
 * A single feature row: a 36dp rounded chip with the [feature] icon
 * tinted on a brand-tone background, then a stacked title + description
 * column sharing a `weight 1f` so long descriptions wrap.
 */
@Composable
fun PlusFeatureRow(
    feature: PlusFeature,
    modifier: Modifier = Modifier,
) {
    // Filling the full width gives the weighted column below a bounded width to share; vertical
    // centering keeps the chip level with the middle of the title and description block, however
    // many lines the description wraps to.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background is the theme primary color at FEATURE_CHIP_BG_ALPHA (12% opacity) drawn
        // in the callout shape, so the chip follows the theme's primary color in light and dark
        // schemes; the Box centers the icon within the fixed chip square.
        Box(
            modifier = Modifier
                .size(FEATURE_CHIP_SIZE)
                .background(
                    color = MaterialTheme.colorScheme.primary.copy(alpha = FEATURE_CHIP_BG_ALPHA),
                    shape = VpnRadius.calloutShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The null content description marks the icon as decorative, leaving the title and
            // description text to carry the row's meaning for accessibility services.
            Icon(
                imageVector = feature.icon,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        // The gap sits outside the weighted column, so its width is measured first; on a 360dp
        // row, the column gets 360dp minus 36dp minus VpnSpacing.md.
        Spacer(Modifier.width(VpnSpacing.md))
        // Row measures the unweighted chip and spacer before giving the weighted column all
        // remaining width, which is what lets long text wrap instead of pushing past the row's
        // edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // stringResource resolves the reference during composition, so the text follows the
            // current locale; the explicit SemiBold overrides whatever weight titleSmall carries.
            Text(
                text = stringResource(feature.title),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
            )
            // The small top padding separates the description from the title, and onSurfaceVariant
            // gives it lower emphasis than the title's onSurface.
            Text(
                text = stringResource(feature.description),
                modifier = Modifier.padding(top = VpnSpacing.xxs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
