package com.brivofen.ui.multihop.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
    MultiHopPairRowFrame(route.entryCountry, route.exitCountry, onClick, modifier, trailing = actions) { exit, entry ->
        MultiHopRouteTitles(exit, entry)
    }
}

/**
 * The row the pair rows share: both flags, [titles] in the middle column (given the localized exit
 * and entry names) and [trailing] at the row end, the whole row tappable.
 */
@Composable
internal fun MultiHopPairRowFrame(
    entryCountry: String,
    exitCountry: String,
    onClick: () -> Unit,
    modifier: Modifier,
    trailing: @Composable RowScope.() -> Unit,
    titles: @Composable ColumnScope.(exit: String, entry: String) -> Unit,
) {
    val entry = rememberLocalizedCountryOnly(entryCountry)
    val exit = rememberLocalizedCountryOnly(exitCountry)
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
        MultiHopFlagsPair(entryCountry, exitCountry)

        Spacer(Modifier.width(VpnSpacing.md))

        // Weight 1f gives the text the remaining width, which keeps the row end in place and lets
        // long country names ellipsize instead of pushing it off.
        Column(Modifier.weight(1f)) {
            titles(exit, entry)
        }

        Spacer(Modifier.width(VpnSpacing.sm))

        trailing()
    }
}
