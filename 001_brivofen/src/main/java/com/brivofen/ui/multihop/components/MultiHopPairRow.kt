package com.brivofen.ui.multihop.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing

/** Entry and exit country of a pair, as a [MultiHopPairRow] shows it. */
data class MultiHopRoute(val entryCountry: String, val exitCountry: String)

/**
 * Tappable pair row: both flags, the exit country as the title with the entry country as the
 * "via" subtitle, and [actions] at the row end.
 */
@Composable
fun MultiHopPairRow(
    route: MultiHopRoute,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
) {
    val entry = rememberLocalizedCountryOnly(route.entryCountry)
    val exit = rememberLocalizedCountryOnly(route.exitCountry)
    val interactionSource = remember { MutableInteractionSource() }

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
        MultiHopFlagsPair(route.entryCountry, route.exitCountry)
        Spacer(Modifier.width(VpnSpacing.md))
        Column(Modifier.weight(1f)) {
            MultiHopRouteTitles(exit, entry)
        }
        Spacer(Modifier.width(VpnSpacing.sm))
        actions()
    }
}
