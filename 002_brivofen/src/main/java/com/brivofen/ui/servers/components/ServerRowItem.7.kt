/*
 * Draws a full-width, tappable upsell card: a rounded brand logo, a title above an accent-coloured
 * action line, and a trailing chevron. Colours come from the design system's local colour set, and
 * the whole card forwards taps to the caller's onClick.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.LocalVpnColors
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import org.jetbrains.compose.resources.painterResource

/**
 * The logo is drawn as a 60dp square, and UpsellLogoCorner clips its corners so it matches the
 * card's rounded look.
 */
private val UpsellLogoSize = 60.dp

private val UpsellLogoCorner = 14.dp

/** Upsell banner: brand logo, title, action and a chevron. */
@Composable
fun UpsellBanner(
    title: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = LocalVpnColors.current.surfaceElevated,
) {
    // This is read once here for the text and chevron tints; containerColor's default reads the
    // same local separately when the caller gives no colour.
    val colors: VpnColors = LocalVpnColors.current
    // Putting onClick on the Surface makes the whole card one click target, rather than only the
    // chevron or text.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is decorative, so its null contentDescription keeps screen readers from
            // announcing it.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(UpsellLogoSize)
                        .clip(RoundedCornerShape(UpsellLogoCorner)),
            )
            Spacer(modifier = Modifier.width(VpnSpacing.md))
            // weight(1f) gives the text column whatever width is left after the logo, spacers and
            // chevron, so long text wraps instead of pushing the chevron off the edge.
            Column(modifier = Modifier.weight(1f)) {
                // The title and action each stop at two lines and end with an ellipsis, which
                // keeps the card's height bounded.
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = action,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.accentInk,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(VpnSpacing.sm))
            // The chevron only hints that the card can be tapped, so it also has no description.
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = colors.textSecondary,
            )
        }
    }
}
