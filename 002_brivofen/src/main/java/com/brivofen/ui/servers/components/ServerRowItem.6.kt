/*
 * Lays out parts of the server list cards: a promo title whose line count and font sizing depend
 * on whether it fits on one line at the minimum size, and a full-width column that stacks a status
 * header, either a multi-hop route row or the server details, and a connect button. Both functions
 * only arrange other composables and pass the caller's state and click handlers straight through.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

/**
 * Must be called inside a BoxWithConstraints, because it reads constraints.maxWidth in pixels to
 * make its choice.
 */
@Composable
internal fun BoxWithConstraintsScope.PlusPromoTitleContent(
    title: String,
    style: TextStyle,
    measurer: TextMeasurer
) {
    val maxWidthPx = constraints.maxWidth
    // Single line with auto-size only if the title fits at the minimum font size.
    val fitsOneLine = remember(title, style, maxWidthPx, measurer) {
        // Measures the title unwrapped at the minimum font size; the result is kept until the
        // title, style, width or measurer changes.
        measurer.measure(
            text = title,
            style = style.copy(fontSize = PLUS_TITLE_MIN_SIZE),
            softWrap = false,
            maxLines = 1
        ).size.width <= maxWidthPx
    }
    Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = if (fitsOneLine) 1 else 2,
        autoSize = if (fitsOneLine) {
            // Tries sizes from minimum to maximum in 1.sp steps and uses the largest that fits on
            // the single line.
            TextAutoSize.StepBased(PLUS_TITLE_MIN_SIZE, PLUS_TITLE_MAX_SIZE, 1.sp)
        } else {
            // Without auto-size the text keeps the style's own font size and may wrap onto a
            // second line.
            null
        },
        style = style
    )
}

@Composable
private fun FreeConnectionsCardColumn(
    connectionState: VpnConnectionState,
    multiHopRoute: MultiHopTarget?,
    onOpenRoutes: () -> Unit,
    displayServer: VpnServer,
    isFastest: Boolean,
    onOpenCountries: () -> Unit,
    onConnectClick: () -> Unit,
    buttonContainerColor: Color
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        FreeConnectionsCardHeader(connectionState)

        // A multi-hop route replaces the server details.
        if (multiHopRoute != null) {
            FreeCardRouteRow(route = multiHopRoute, onOpenRoutes = onOpenRoutes)
        } else {
            FreeConnectionsCardContent(
                server = displayServer,
                isFastest = isFastest,
                onOpenCountries = onOpenCountries
            )
        }

        // Sits outside the if/else, so the button shows both when a route is set and when it is
        // not.
        ConnectButton(
            connectionState,
            isFastest,
            onConnectClick,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.lg)
                .padding(bottom = 8.dp, top = 2.dp),
            buttonContainerColor
        )
    }
}
