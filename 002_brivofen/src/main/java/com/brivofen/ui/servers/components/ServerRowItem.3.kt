/*
 * Builds two full-width tiles for the servers screen and a private title helper; each tile is a
 * Material3 Surface that passes its inputs to a separate content composable. The promo banner
 * shares one interaction source between its press-scale effect and its click handler, so one press
 * both shrinks the tile and fires onClick. The connections card forwards connection state, route
 * and callbacks to its content without reading any of them itself.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_unlock_all
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * Promo-баннер: тайл во всю ширину формы [MaterialTheme.shapes.medium] с контуром tileRim
 * и тинтом accent. Нажатие передаётся в [onClick]. Есть фокус-обводка (TV/внешняя клавиатура)
 * и скейл при нажатии.
 */
@Composable
fun PlusPromoBanner(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
) {
    // vpnColors() supplies the accent that gives the banner its 8% alpha tint below.
    val colors = vpnColors()
    // Remembered so the same source survives recomposition; both pressScale and clickable read it,
    // which ties the scale effect to real presses on the tile.
    val interactionSource = remember { MutableInteractionSource() }
    // tvFocusRing, tileRim and the Surface all use MaterialTheme.shapes.medium, so the focus ring
    // and the rim follow the tile's own corners.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .pressScale(pressedScale = 0.98f, interactionSource = interactionSource)
            .tvFocusRing(MaterialTheme.shapes.medium)
            .tileRim(MaterialTheme.shapes.medium)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
        shape = MaterialTheme.shapes.medium,
        color = colors.accent.copy(alpha = 0.08f),
    ) {
        // isActive is only forwarded here; the banner's click handling and tint stay the same
        // whether it is true or false.
        PlusPromoBannerContent(isActive)
    }
}

/**
 * Заголовок promo-баннера: стиль titleMedium обычной насыщенности, вёрстка по доступной ширине.
 */
@Composable
private fun PlusPromoTitle() {
    val plusText = stringResource(Res.string.servers_unlock_all)
    // Copies titleMedium and changes only the weight to Normal, so size and line height stay as in
    // the theme.
    val baseStyle = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Normal)
    // rememberTextMeasurer keeps one measurer and its cache across recompositions.
    val measurer = rememberTextMeasurer()
    // BoxWithConstraints fills the width and exposes the incoming constraints to the content
    // inside its scope.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        PlusPromoTitleContent(plusText, baseStyle, measurer)
    }
}

/**
 * Карточка свободных подключений во всю ширину с контуром tileRim; содержимое получает
 * состояние VPN и маршрут multi-hop.
 */
@Composable
fun FreeConnectionsCard(
    displayServer: VpnServer?,
    isFastest: Boolean,
    modifier: Modifier = Modifier,
    connectionState: VpnConnectionState? = VpnConnectionState.Disconnected,
    containerColor: Color = vpnColors().surfaceVariant,
    buttonContainerColor: Color = vpnColors().switchTrackOff,
    onConnectClick: () -> Unit = {},
    onOpenCountries: () -> Unit = {},
    multiHopRoute: MultiHopTarget? = null,
    onOpenRoutes: () -> Unit = onOpenCountries,
) {
    // The extraLarge shape is read once so the Surface clip and the tileRim outline use the same
    // corners.
    val shape = MaterialTheme.shapes.extraLarge

    // Both elevations are zero, so the card casts no shadow and its edge comes only from tileRim.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .tileRim(shape),
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        // onOpenRoutes defaults to onOpenCountries, so unless a caller passes its own handler,
        // both callbacks reach the content as the same lambda; connectionState may be null and is
        // forwarded unchanged.
        FreeConnectionsCardContent(connectionState, multiHopRoute, onOpenRoutes, displayServer, isFastest, onOpenCountries, onConnectClick, buttonContainerColor)
    }
}
