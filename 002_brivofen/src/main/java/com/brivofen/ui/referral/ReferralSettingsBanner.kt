/*
 * Draws a tappable settings card for an enabled referral program: a text column with an optional
 * badge, a title followed by an arrow and a subtitle, next to a fixed-size gift picture. The
 * caller decides whether the badge shows through showNew and handles taps through onClick. The
 * banner holds no state of its own apart from one remembered interaction source that tracks
 * presses.
 */
package com.brivofen.ui.referral

import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.components.SettingsBadge
import com.brivofen.ui.components.SettingsBadgeStyle
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.arrowRight01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_badge_new
import com.brivofen.ui.resources.referral_banner_title
import com.brivofen.ui.resources.referral_gift_inflated
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * This is a lower bound only, so the card grows when the badge, a wrapped title or a long subtitle
 * need more height.
 */
private val ReferralBannerMinHeight = 104.dp
/**
 * The gift art keeps this square size whatever the text does, and the text column gets the width
 * that is left over.
 */
private val ReferralBannerArtSize = 88.dp

/** Settings entry banner for the referral program, showing a gift image. */
@Composable
fun ReferralSettingsBanner(
    program: ReferralProgram.Enabled,
    showNew: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The source is remembered so it survives recomposition; a new source on each recomposition
    // would drop a press that is still in progress.
    val interaction = remember { MutableInteractionSource() }
    // Modifier order matters here. tvFocusRing comes before clip, so whatever it draws is not cut
    // by the shape. background, tileRim and the click indication come after clip and stay inside
    // the rounded shape.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = ReferralBannerMinHeight)
            // Same interaction source drives both the press scale and the click indication.
            .pressScale(0.98f, interactionSource = interaction)
            .tvFocusRing(shape = VpnRadius.unifiedShape)
            .clip(VpnRadius.unifiedShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .tileRim(shape = VpnRadius.unifiedShape)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            ),
    ) {
        // The padding sits inside the clipped box, so the background fills the whole shape behind
        // the padded content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(VpnSpacing.lg),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the image and spacing leave free, so
            // long text wraps and does not push the image out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
            ) {
                // When showNew is false the badge is left out completely, and the title becomes
                // the first child with no empty gap above it.
                if (showNew) {
                    SettingsBadge(
                        text = stringResource(Res.string.referral_badge_new),
                        style = SettingsBadgeStyle.New,
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
                ) {
                    // weight(1f, fill = false) lets a short title take only its own width, so the
                    // arrow sits right after it. A long title wraps inside the free space, so the
                    // arrow is never pushed out of view.
                    Text(
                        text = stringResource(Res.string.referral_banner_title),
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Both this arrow and the image have a null contentDescription, so they are
                    // decorative. The Role.Button click on the outer box carries the semantics.
                    Icon(
                        imageVector = HugeIcons.arrowRight01,
                        contentDescription = null,
                        modifier = Modifier.size(VpnIconSize.sm),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                // This is the only place the program value is read; its subtitle text is computed
                // from it.
                Text(
                    text = referralSettingsSubtitle(program),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Image(
                painter = painterResource(Res.drawable.referral_gift_inflated),
                contentDescription = null,
                modifier = Modifier.size(ReferralBannerArtSize),
            )
        }
    }
}
