package com.brivofen.ui.referral

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.designsystem.VpnBrandStyle
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnTheme
import com.brivofen.ui.designsystem.components.BrandAtmosphere
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.icons.Copy
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.QrCode01
import com.brivofen.ui.icons.Share
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_banner_title
import com.brivofen.ui.resources.referral_code_label
import com.brivofen.ui.resources.referral_copied
import com.brivofen.ui.resources.referral_copy_code_cd
import com.brivofen.ui.resources.referral_copy_invitation
import com.brivofen.ui.resources.referral_copy_link
import com.brivofen.ui.resources.referral_gift_inflated
import com.brivofen.ui.resources.referral_share
import com.brivofen.ui.resources.referral_show_qr
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The invite card: a heading with the gift, the program's benefit line, the code
 * ticket, the primary share or copy action, and the secondary QR and link actions.
 * Renders nothing when the program has no display code.
 *
 * @param program The enabled program whose code and reward are shown.
 * @param canShare Whether sharing is available; otherwise the primary action copies the invitation.
 * @param copied Which invite values were just copied.
 * @param actions Callbacks the screen wires to the invite flow.
 */
@Composable
fun ReferralInviteCard(
    program: ReferralProgram.Enabled,
    canShare: Boolean,
    copied: ReferralCopiedState,
    actions: ReferralInviteActions,
    modifier: Modifier = Modifier,
) {
    // Returning before VpnTheme means a program without a display code draws nothing at all, not
    // even the atmosphere behind the card.
    val code = program.codeDisplay ?: return
    // Forced dark, so every MaterialTheme color read inside resolves from the dark scheme,
    // whatever the system setting is.
    VpnTheme(darkTheme = true) {
        // The clip gives the atmosphere the same corners as the card. matchParentSize sizes it to
        // the card without letting it affect the Box's own measurement.
        Box(modifier.clip(VpnRadius.unifiedShape)) {
            BrandAtmosphere(Modifier.matchParentSize())
            // The container is transparent so the atmosphere behind it shows through.
            VpnCard(
                color = Color.Transparent,
                outlined = true,
                contentPadding = PaddingValues(VpnSpacing.xl),
            ) {
                ReferralInviteHeading()
                Text(
                    text = referralCardText(program),
                    modifier = Modifier.padding(top = VpnSpacing.sm),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(VpnSpacing.lg))
                CodeTicket(code, copied.code, actions.onCopyCode)
                Spacer(Modifier.height(VpnSpacing.lg))
                ShareButton(canShare, copied.invitation, actions.onShare)
                SecondaryInviteActions(copied.link, actions)
            }
        }
    }
}

/**
 * The invite card's headline paired with the inflated gift. The gift takes the width
 * left over beside the title's longest word and the gap, up to [InviteGiftSize]; if that
 * falls below [InviteGiftMinSize], the gift is centered above the title instead.
 */
@Composable
private fun ReferralInviteHeading() {
    val title = stringResource(Res.string.referral_banner_title)
    val titleStyle = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
    // The longest word is the floor: the title may wrap at its spaces but never
    // mid-word, so the widest single word sets the narrowest width it can need.
    val measurer = rememberTextMeasurer()
    // Only plain spaces count as break points. Repeated spaces yield empty words of width 0, and
    // an empty title gives a single empty word, so maxOf always has at least one element.
    val longestWordWidth = title.split(' ').maxOf { word ->
        measurer.measure(word, titleStyle).size.width
    }
    // The measured width is in pixels, but maxWidth and the spacing constants are in dp.
    val minTitleWidth = with(LocalDensity.current) { longestWordWidth.toDp() }
    BoxWithConstraints {
        // For example, with 280dp available, a 150dp longest word and a 16dp gap, that leaves
        // 114dp, capped to 104dp. With 200dp available it leaves 34dp, which falls to the stacked
        // layout. The result can be negative, which also falls below the floor.
        val giftSize = minOf(InviteGiftSize, maxWidth - minTitleWidth - VpnSpacing.md)
        if (giftSize >= InviteGiftMinSize) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the unweighted gift be measured first at giftSize, and the title
                // takes what remains.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        // The gift beside it is decorative; only the title is a heading.
                        .semantics { heading() },
                    style = titleStyle,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                InviteGift(Modifier.size(giftSize))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.md)) {
                // Stacked, the gift always uses the full InviteGiftSize rather than the computed
                // giftSize.
                InviteGift(Modifier.size(InviteGiftSize).align(Alignment.CenterHorizontally))
                Text(
                    text = title,
                    modifier = Modifier.semantics { heading() },
                    style = titleStyle,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/** Decorative: its meaning is carried by the heading next to it. */
@Composable
private fun InviteGift(modifier: Modifier) {
    Image(
        painter = painterResource(Res.drawable.referral_gift_inflated),
        contentDescription = null,
        modifier = modifier,
    )
}

/**
 * The card's primary action: share where sharing is available, otherwise copy the
 * invitation, switching to a check and the copied label once copied. The live region
 * announces the label change.
 */
@Composable
private fun ShareButton(canShare: Boolean, copied: Boolean, onClick: () -> Unit) {
    // canShare is checked first, so when sharing is available the copied flag never changes this
    // button. It only affects the copy fallback.
    val (labelRes, icon) = when {
        canShare -> Res.string.referral_share to HugeIcons.Share
        copied -> Res.string.referral_copied to HugeIcons.Tick01
        else -> Res.string.referral_copy_invitation to HugeIcons.Copy
    }
    VpnButton(
        text = stringResource(labelRes),
        onClick = onClick,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        size = VpnButtonSize.Lg,
        fullWidth = true,
        leadingIcon = icon,
    )
}

/**
 * The code on a dashed ticket: the code area copies on tap, and a trailing copy icon
 * flips to a check once the code is copied.
 */
@Composable
private fun CodeTicket(code: String, copied: Boolean, onCopy: () -> Unit) {
    val copyDescription = stringResource(Res.string.referral_copy_code_cd)
    val ticketShape = TicketShape
    val dashColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = TICKET_DASH_ALPHA)
    val computedCodeDescription = referralCodeSpoken(code)
    // Order matters here. The clip comes first so the fill gets the ticket's corners. The outline
    // is drawn after the fill, so it sits on top of it. Padding comes last, so the outline traces
    // the full bounds, not the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ticketShape)
            .background(VpnBrandStyle.graphite.copy(alpha = TICKET_FILL_ALPHA))
            .dashedOutline(dashColor, TICKET_CORNER)
            .padding(VpnSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(VpnRadius.unifiedShape)
                // Clipped first so the ripple follows the rounded shape.
                .clickable(
                    role = Role.Button,
                    onClickLabel = copyDescription,
                    onClick = onCopy,
                )
                .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    if (copied) Res.string.referral_copied
                    else Res.string.referral_code_label,
                ),
                // Announces the copied state.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Two lines let a long code wrap once instead of being cut off at the first line.
            Text(
                text = code,
                modifier = Modifier
                    .padding(top = VpnSpacing.xxs)
                    // Screen readers get the spoken form of the code, not the styled glyphs.
                    .semantics {
                        contentDescription = computedCodeDescription
                    },
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontFeatureSettings = TABULAR_FIGURES,
                    letterSpacing = CODE_LETTER_SPACING,
                ),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
            )
        }
        // Both the code area and this icon call onCopy, so either target copies the code.
        IconButton(onClick = onCopy) {
            Icon(
                imageVector = if (copied) HugeIcons.Tick01 else HugeIcons.Copy,
                contentDescription = copyDescription,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Showing the QR code and copying the link sit together as quiet secondary actions;
 * the link action flips to a check and the copied label once the link is copied.
 */
@Composable
private fun SecondaryInviteActions(
    linkCopied: Boolean,
    actions: ReferralInviteActions,
) {
    // On narrow widths the second action wraps onto its own centered line instead of squeezing the
    // first.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = VpnSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(
            VpnSpacing.xs,
            Alignment.CenterHorizontally,
        ),
    ) {
        InlineAction(
            text = stringResource(Res.string.referral_show_qr),
            icon = HugeIcons.QrCode01,
            onClick = actions.onShowQr,
        )
        InlineAction(
            text = stringResource(
                if (linkCopied) Res.string.referral_copied
                else Res.string.referral_copy_link,
            ),
            icon = if (linkCopied) HugeIcons.Tick01 else HugeIcons.Copy,
            onClick = actions.onCopyLink,
        )
    }
}

/**
 * A compact icon-and-label text button. The live region is what announces the copy-link label
 * switching to the copied text.
 */
@Composable
private fun InlineAction(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        contentPadding = InlineActionPadding,
    ) {
        // The text label beside the icon carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/**
 * Draws a dashed rounded-rect outline inside the bounds, with the corner radius reduced
 * by half the stroke so it follows the clipped shape.
 */
private fun Modifier.dashedOutline(color: Color, corner: Dp): Modifier = drawWithCache {
    // At density 2, the 1dp stroke is 2px, so the inset is 1px and the 12dp corner becomes 24 − 1
    // = 23px.
    val strokeWidth = TICKET_STROKE.toPx()
    val inset = strokeWidth / 2f // stroke centers on its path — inset keeps it in-bounds
    val stroke = Stroke(
        width = strokeWidth,
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(TICKET_DASH.toPx(), TICKET_GAP.toPx()),
        ),
    )
    // The y radius defaults to x. The coercion keeps the radius from going negative if the corner
    // were ever smaller than half the stroke. This value is computed once per size or density
    // change, not on every draw.
    val radius = CornerRadius(
        x = (corner.toPx() - inset).coerceAtLeast(0f),
    )
    onDrawBehind {
        // The size shrinks by the full stroke width because the inset applies on both sides.
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - strokeWidth, size.height - strokeWidth),
            cornerRadius = radius,
            style = stroke,
        )
    }
}

/**
 * Top-level vals initialize in file order, and TicketShape reads this one, so it has to stay above
 * TicketShape. The dashed outline uses the same value, so both must change together.
 */
private val TICKET_CORNER = 12.dp

private val InlineActionPadding =
    PaddingValues(horizontal = VpnSpacing.sm, vertical = VpnSpacing.sm)
private val TicketShape = RoundedCornerShape(TICKET_CORNER)
private val TICKET_STROKE = 1.dp
private val TICKET_DASH = 6.dp
/**
 * One dash of 6dp plus one gap of 4dp, so the pattern repeats every 10dp along the outline.
 */
private val TICKET_GAP = 4.dp

/** Alpha of the dashed outline color. */
private const val TICKET_DASH_ALPHA = 0.55f

/** Alpha of the graphite ticket fill. */
private const val TICKET_FILL_ALPHA = 0.72f

// Tabular figures and extra tracking for the code glyphs.
private const val TABULAR_FIGURES = "tnum"
private val CODE_LETTER_SPACING = 2.sp

/** The largest the gift grows beside the heading. */
private val InviteGiftSize = 104.dp

/**
 * The floor for the side-by-side layout. Below it the gift is shown above the title
 * at full size instead.
 */
private val InviteGiftMinSize = 64.dp
