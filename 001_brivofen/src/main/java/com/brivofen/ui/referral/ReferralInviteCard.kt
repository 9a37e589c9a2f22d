/*
 * Draws the referral invite card for an enabled program: a heading, body text, a code ticket, a
 * primary share or copy-invitation button and a wrapping row with the QR and copy-link actions,
 * over a brand backdrop. State flows one way. The caller passes a ReferralCopiedState, whose code,
 * invitation and link flags each swap only their own label and icon, and a ReferralInviteActions
 * bundle whose lambdas the children call. No child holds state of its own. Polite live regions on
 * the swapped labels let screen readers announce each change to "copied".
 */
package com.brivofen.ui.referral

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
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
import com.brivofen.ui.resources.referral_code_label
import com.brivofen.ui.resources.referral_copied
import com.brivofen.ui.resources.referral_copy_code_cd
import com.brivofen.ui.resources.referral_copy_invitation
import com.brivofen.ui.resources.referral_copy_link
import com.brivofen.ui.resources.referral_share
import com.brivofen.ui.resources.referral_show_qr
import com.brivofen.ui.resources.referral_title
import org.jetbrains.compose.resources.stringResource

/**
 * The invite card: brand atmosphere behind a card holding the title, the code ticket (numerals
 * tabular so it never jitters), the share or copy-invitation button and the QR and copy-link
 * actions. Shows nothing when the program has no code to display.
 */
@Composable
internal fun ReferralInviteCard(
    program: ReferralProgram.Enabled,
    canShare: Boolean,
    copied: ReferralCopiedState,
    actions: ReferralInviteActions,
    modifier: Modifier = Modifier,
) {
    // The early return happens before any theme or layout is emitted, so a null codeDisplay leaves
    // nothing at all in the composition, not even an empty box.
    val code = program.codeDisplay ?: return
    // The theme argument is a constant, so the card's theme does not follow any setting of the
    // caller.
    VpnTheme(true) {
        // The Box is clipped so that the backdrop, which fills the whole Box, cannot paint past
        // the rounded corners.
        Box(
            modifier = modifier.clip(VpnRadius.unifiedShape),
        ) {
            // The card sets the Box's size and the backdrop then takes that size through
            // matchParentSize, so the backdrop never makes the card larger.
            BrandAtmosphere(modifier = Modifier.matchParentSize())
            // The transparent container lets the backdrop show through the card, and the border
            // keeps the card's edge visible against it.
            VpnCard(
                containerColor = Color.Transparent,
                bordered = true,
                contentPadding = PaddingValues(VpnSpacing.xxl),
            ) {
                Text(
                    stringResource(Res.string.referral_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    referralCardText(program),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = VpnSpacing.xs),
                )
                Spacer(Modifier.height(VpnSpacing.lg))
                // Only copied.code reaches the ticket, so copying the code leaves the invitation
                // and link labels unchanged.
                CodeTicket(code = code, isCopied = copied.code, onCopy = actions.onCopyCode)
                Spacer(Modifier.height(VpnSpacing.lg))
                // With no share seam this is the copy-invitation button instead.
                ShareButton(
                    hasShareSeam = canShare,
                    isCopied = copied.invitation,
                    onClick = actions.onShare,
                )
                SecondaryInviteActions(linkCopied = copied.link, actions = actions)
            }
        }
    }
}

@Composable
private fun ShareButton(
    hasShareSeam: Boolean,
    isCopied: Boolean,
    onClick: () -> Unit,
) {
    // The branches are checked in order, so sharing wins: with a share seam the label stays
    // "Share" whatever isCopied says. For example, canShare false with invitation true gives
    // "Copied" with a tick, and with invitation false it gives "Copy invitation" with the copy
    // icon.
    val (labelRes, icon) = when {
        hasShareSeam -> Res.string.referral_share to HugeIcons.Share
        isCopied -> Res.string.referral_copied to HugeIcons.Tick01
        else -> Res.string.referral_copy_invitation to HugeIcons.Copy
    }
    // The polite live region makes TalkBack announce the swap between the copy and copied labels
    // without cutting off speech already in progress.
    VpnButton(
        text = stringResource(labelRes),
        onClick = onClick,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        size = VpnButtonSize.Lg,
        fullWidth = true,
        leadingIcon = icon,
    )
}

@Composable
private fun CodeTicket(
    code: String,
    isCopied: Boolean,
    onCopy: () -> Unit,
) {
    // The same string serves as the click label of the ticket and as the description of the icon,
    // so both copy targets announce the same action.
    val copyCd = stringResource(Res.string.referral_copy_code_cd)
    val ticketFill = VpnBrandStyle.graphite.copy(alpha = TICKET_FILL_ALPHA)
    val ticketEdge = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = TICKET_DASH_ALPHA)
    // The spoken form is computed during composition and then captured by the semantics lambda of
    // the code text below.
    val spelledCode = referralCodeSpoken(code)
    // Modifier order matters here. The clip comes before the background, so the fill is rounded.
    // The dashed outline comes after the background, so it draws over the fill. The padding comes
    // last, so the content sits inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TicketShape)
            .background(ticketFill)
            .dashedOutline(color = ticketEdge, corner = TICKET_CORNER)
            .padding(VpnSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole ticket copies, not only the small icon.
        Column(
            modifier = Modifier
                .weight(1f)
                .clip(VpnRadius.unifiedShape)
                .clickable(role = Role.Button, onClickLabel = copyCd, onClick = onCopy)
                .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm),
        ) {
            // The small label doubles as the copy confirmation, reading "Copied" while isCopied is
            // true.
            Text(
                stringResource(
                    if (isCopied) Res.string.referral_copied else Res.string.referral_code_label,
                ),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // Tabular figures give every digit the same width, so the code's width does not change
            // between codes. maxLines 1 keeps the ticket to one line.
            Text(
                text = code,
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontFeatureSettings = TABULAR_FIGURES,
                    letterSpacing = CODE_LETTER_SPACING,
                ),
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                // Read out as the spoken form of the code rather than character by character.
                modifier = Modifier.semantics { contentDescription = spelledCode },
            )
        }
        // This icon calls the same onCopy as the text column, which gives two tap targets for a
        // single action.
        IconButton(onClick = onCopy) {
            Icon(
                imageVector = if (isCopied) HugeIcons.Tick01 else HugeIcons.Copy,
                contentDescription = copyCd,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Secondary invite actions below the primary button: neutral `TextButton`s with a polite live
 * region, in a horizontally centered FlowRow that wraps on a compact width.
 */
@Composable
private fun SecondaryInviteActions(
    linkCopied: Boolean,
    actions: ReferralInviteActions,
) {
    // spacedBy with CenterHorizontally both spaces the items and centres each wrapped line, so a
    // single item on a narrow line still sits in the middle.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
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
        // Only the link flag swaps this item, so showing the QR code never changes it.
        InlineAction(
            text = stringResource(
                if (linkCopied) Res.string.referral_copied else Res.string.referral_copy_link,
            ),
            icon = if (linkCopied) HugeIcons.Tick01 else HugeIcons.Copy,
            onClick = actions.onCopyLink,
        )
    }
}

@Composable
private fun InlineAction(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // The tighter inline padding keeps both actions small enough to fit side by side before the
    // FlowRow has to wrap.
    TextButton(
        onClick = onClick,
        contentPadding = InlineActionPadding,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        // The icon has no description because the adjacent text already names the button.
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
 * A dashed 1dp rounded outline built once in [drawWithCache] — no per-frame
 * `PathEffect` allocation, and it honours the rounded ticket corners.
 */
private fun Modifier.dashedOutline(
    color: Color,
    corner: Dp,
): Modifier = drawWithCache {
    // A stroke is centred on its path, so the rect is inset by half the stroke width to keep the
    // whole line inside the bounds. At a density of 2, the 1dp stroke is 2px, the inset is 1px,
    // and the rect starts at (1,1) with a size of width−2 by height−2.
    val strokePx = TICKET_STROKE.toPx()
    val inset = strokePx / 2f
    // The intervals alternate 6dp on and 4dp off, which at a density of 2 is 12px of dash followed
    // by 8px of gap.
    val dash = PathEffect.dashPathEffect(
        floatArrayOf(TICKET_DASH.toPx(), TICKET_GAP.toPx()),
    )
    val stroke = Stroke(width = strokePx, pathEffect = dash)
    // The radius shrinks by the inset so the stroke follows the 12dp clip corner. At a density of
    // 2 that gives 24 − 1 = 23px. coerceAtLeast stops a corner smaller than the inset from giving
    // a negative radius.
    val radius = CornerRadius((corner.toPx() - inset).coerceAtLeast(0f))
    // onDrawBehind draws before the content of this node, so the text and icon render above the
    // dashes.
    onDrawBehind {
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - strokePx, size.height - strokePx),
            cornerRadius = radius,
            style = stroke,
        )
    }
}

private val InlineActionPadding = PaddingValues(horizontal = VpnSpacing.sm, vertical = VpnSpacing.sm)

/**
 * The clip shape and the dashed outline share this one corner value, so the fill and the dashes
 * keep the same curvature.
 */
private val TICKET_CORNER = 12.dp
private val TicketShape = RoundedCornerShape(TICKET_CORNER)
private val TICKET_STROKE = 1.dp
private val TICKET_DASH = 6.dp
private val TICKET_GAP = 4.dp
private const val TICKET_DASH_ALPHA = 0.55f
private const val TICKET_FILL_ALPHA = 0.72f
/**
 * "tnum" is the OpenType feature tag for tabular numerals and is passed through as
 * fontFeatureSettings.
 */
private const val TABULAR_FIGURES = "tnum"
private val CODE_LETTER_SPACING = 2.sp
