/*
 * Draws the Plus paywall's hero artwork: a rounded brand logo on a flattened radial accent glow,
 * with the Plus title centred below it. A full-width column stacks the logo box and the title. The
 * glow is painted from the logo box's drawBehind, so it spreads well outside the 64dp box without
 * taking any layout space.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.products_plus_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

private val LOGO_SIZE = 64.dp
private val LOGO_CORNER = 16.dp
private val HALO_RADIUS = 120.dp
/**
 * Matches how far the halo rises above the logo: a 120dp radius squashed by 0.5 reaches 60dp above
 * the centre, and subtracting the logo's 32dp half-height leaves 28dp.
 */
private val HALO_TOP_ROOM = 28.dp
private val HALO_Y_SCALE = 0.5f
private val HALO_CORE_ALPHA = 0.42f
private val HALO_MID_ALPHA = 0.14f
/**
 * Fraction of the radius where the fade reaches the mid alpha. With a 120dp radius, that is 54dp
 * from the centre before the vertical squash.
 */
private val HALO_MID_STOP = 0.45f

/** The brand mark on a soft accent halo — the hero artwork of the Plus paywall. */
@Composable
fun PaywallArtwork() {
    val accent = vpnColors().accent
    // Clearing semantics makes accessibility services skip this whole block, including the title
    // text.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = HALO_TOP_ROOM).clearAndSetSemantics {},
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier.size(LOGO_SIZE).drawBehind {
                    val haloRadiusPx = HALO_RADIUS.toPx()
                    // Scaling pivots on the box centre by default, so the circle and its gradient
                    // become an ellipse 240dp wide and 120dp tall.
                    scale(scaleX = 1f, scaleY = HALO_Y_SCALE) {
                        drawCircle(
                            brush =
                                Brush.radialGradient(
                                    0f to accent.copy(alpha = HALO_CORE_ALPHA),
                                    HALO_MID_STOP to accent.copy(alpha = HALO_MID_ALPHA),
                                    1f to Color.Transparent,
                                    center = center,
                                    radius = haloRadiusPx,
                                ),
                            radius = haloRadiusPx,
                        )
                    }
                }
        ) {
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier.size(LOGO_SIZE).clip(RoundedCornerShape(LOGO_CORNER)),
            )
        }
        // The title is drawn after the logo box, so it sits on top wherever it overlaps the lower
        // halo, which extends 28dp below the logo.
        Text(
            stringResource(Res.string.products_plus_title),
            style = MaterialTheme.typography.titleMedium,
            color = vpnColors().textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
