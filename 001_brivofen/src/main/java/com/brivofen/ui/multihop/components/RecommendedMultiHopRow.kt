package com.brivofen.ui.multihop.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.flash
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_fastest_pair
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.servers.components.PingBadge

import org.jetbrains.compose.resources.stringResource

/**
 * Shows the exit country as the title and the entry country as the "via" subtitle; the ping badge
 * shows the pair's estimated latency.
 */
@Composable
fun RecommendedMultiHopRow(
    pair: RecommendedMultiHopPair,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isFastest: Boolean = false,
) {
    val entry = rememberLocalizedCountryOnly(pair.entryCountry)
    val exit = rememberLocalizedCountryOnly(pair.exitCountry)
    // Remembered so the same source survives recomposition; pressScale and clickable share it, so
    // both react to the same presses.
    val interactionSource = remember { MutableInteractionSource() }

    // Padding is applied after clickable, so the padded area also responds to taps.
    Row(
        modifier
            .fillMaxWidth()
            .pressScale(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            )
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MultiHopFlagsPair(
            pair.entryCountry,
            pair.exitCountry,
        )

        Spacer(Modifier.width(VpnSpacing.md))

        // Weight 1f gives the text the remaining width, which keeps the ping badge at the row end
        // and lets long country names ellipsize instead of pushing it off.
        Column(Modifier.weight(1f)) {
            if (isFastest) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Decorative only; the label next to it carries the meaning, so it has no
                    // content description.
                    Icon(
                        imageVector = HugeIcons.flash,
                        contentDescription = null,
                        modifier = Modifier.size(FASTEST_ICON_SIZE),
                        tint = vpnColors().accentInk,
                    )
                    Spacer(Modifier.width(VpnSpacing.xs))
                    Text(
                        text = stringResource(Res.string.multihop_fastest_pair),
                        style = MaterialTheme.typography.labelMedium,
                        color = vpnColors().accentInk,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Present only with the fastest label, so rows without it have no extra gap above
                // the title.
                Spacer(Modifier.size(VpnSpacing.xxs))
            }
            MultiHopRouteTitles(exit, entry)
        }

        Spacer(Modifier.width(VpnSpacing.sm))

        PingBadge(
            latencyMs = pair.estimatedLatencyMs,
        )
    }
}

/** The exit country as the title over the "via" entry country, in the caller's column. */
@Composable
internal fun MultiHopRouteTitles(exit: String, entry: String) {
    Text(
        exit,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.size(VpnSpacing.xxs))
    Text(
        stringResource(Res.string.multihop_via_short, entry),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

private val FASTEST_ICON_SIZE = 14.dp
