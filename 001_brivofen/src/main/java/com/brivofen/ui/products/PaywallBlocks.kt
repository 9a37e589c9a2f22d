package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivofen.data.billing.PaymentOption
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_method_amount
import com.brivofen.ui.resources.billing_method_card_or_sbp
import com.brivofen.ui.resources.billing_method_crypto
import com.brivofen.ui.resources.billing_method_sbp
import com.brivofen.ui.resources.billing_method_title
import com.brivofen.ui.resources.billing_method_unavailable
import com.brivofen.ui.resources.billing_method_via

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Caps the dialog card's width so rows don't stretch across wide screens.
 */
private val PICKER_MAX_WIDTH = 420.dp

/**
 * End padding that keeps the picker title clear of the [PromotionCloseButton]
 * pinned to the dialog's top-end corner.
 */
private val PICKER_TITLE_CLOSE_CLEARANCE = 48.dp

/**
 * Badge geometry: a 44dp square with 12dp rounded corners and a 1dp divider-colored outline.
 */
private val METHOD_BADGE_SIZE = 44.dp
private val METHOD_BADGE_CORNER = 12.dp
private val METHOD_BADGE_BORDER = 1.dp

/** Visually dims an option that can't currently be paid through. */
private const val UNAVAILABLE_ALPHA = 0.45f

/**
 * Provider names are shown verbatim in every locale, not taken from string resources.
 */
private const val PROVIDER_PLATEGA = "Platega"
private const val PROVIDER_WATA = "WATA"

/**
 * The first step of paying: chooses **which kind** of payment to use (card /
 * SBP / crypto), shown in a centered [PromotionDialog].
 *
 * @param amount the formatted offer price, shown under the title when non-null.
 * @param unavailable payment kinds that are shown disabled rather than hidden.
 */
@Composable
fun PaymentMethodPicker(
    amount: String?,
    unavailable: Set<PaymentOption>,
    onPick: (PaymentOption) -> Unit,
    onDismiss: () -> Unit,
) {
    PromotionDialog(
        onDismiss = onDismiss,
        maxWidth = PICKER_MAX_WIDTH,
    ) {
        // Close (X) is an overlay pinned to the card's top-end corner rather than
        // a header row.
        Column(modifier = Modifier.padding(vertical = VpnSpacing.lg)) {
            PaymentMethodList(amount = amount, unavailable = unavailable, onPick = onPick)
        }
        // Declared after the Column, so in the dialog's Box it draws on top of the list and takes
        // touches at the top-end corner.
        PromotionCloseButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

@Composable
private fun PaymentMethodList(
    amount: String?,
    unavailable: Set<PaymentOption>,
    onPick: (PaymentOption) -> Unit,
) {
    val hPad = VpnScreenPadding.horizontal()
    // End padding keeps the title clear of the close (X) button overlay.
    Text(
        text = stringResource(Res.string.billing_method_title),
        modifier = Modifier
            .padding(horizontal = hPad)
            .padding(top = VpnSpacing.xs, end = PICKER_TITLE_CLOSE_CLEARANCE),
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.SemiBold,
    )
    // With no formatted price, the amount line is omitted and the Spacer follows the title
    // directly.
    if (amount != null) {
        Text(
            text = stringResource(Res.string.billing_method_amount, amount),
            modifier = Modifier
                .padding(horizontal = hPad)
                .padding(top = VpnSpacing.xxs),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(VpnSpacing.md))

    // Edge-to-edge hairline above the list, then one between each pair of rows.
    HorizontalDivider(color = vpnColors().divider)
    // Rows follow PaymentOption.entries declaration order, so reordering the enum reorders the
    // list. Unavailable kinds are still listed, just disabled.
    PaymentOption.entries.forEachIndexed { index, method ->
        val available = method !in unavailable
        PaymentOptionRow(
            option = method,
            available = available,
            onClick = { onPick(method) },
        )
        // A divider goes only between rows, never after the last one. With three entries that is
        // two inner dividers plus the one above the list.
        if (index < PaymentOption.entries.lastIndex) {
            HorizontalDivider(color = vpnColors().divider)
        }
    }
}

/**
 * One payment option row — icon badge + title (provider subtitle, or the "not
 * configured" note when unavailable).
 */
@Composable
private fun PaymentOptionRow(
    option: PaymentOption,
    available: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. Clickable sits before padding, so the touch target and ripple
    // cover the whole padded row. Alpha wraps everything, so the badge, texts and chevron dim
    // together. With enabled = false, onClick never fires, so onPick only ever receives available
    // options.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = available, role = Role.Button, onClick = onClick)
            .alpha(if (available) 1f else UNAVAILABLE_ALPHA)
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaymentOptionBadge(option = option)
        Spacer(Modifier.width(VpnSpacing.md))
        // Weight gives the texts only the width left after the badge and chevron. Long titles
        // ellipsize instead of pushing the chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(option.titleRes()),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (available) {
                    stringResource(Res.string.billing_method_via, option.providerName())
                } else {
                    stringResource(Res.string.billing_method_unavailable)
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only an available option shows the chevron; an unavailable row is inert
        // (its clickable is disabled above) and dimmed once for the whole row via
        // `alpha` above.
        if (available) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The payment-kind mark ([sbpLogo], [cardLogo], [bitcoinLogo]) in a rounded,
 * bordered badge.
 */
@Composable
private fun PaymentOptionBadge(option: PaymentOption) {
    val shape = RoundedCornerShape(METHOD_BADGE_CORNER)
    // Clip comes before background so the white fill follows the rounded corners. The border takes
    // the same shape so its outline matches the clip.
    Box(
        modifier = Modifier
            .size(METHOD_BADGE_SIZE)
            .clip(shape)
            // Always white, not `surface`: these marks are fixed-color art, so the
            // badge's own fill stays light in every theme.
            .background(Color.White)
            .border(METHOD_BADGE_BORDER, vpnColors().divider, shape),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            imageVector = when (option) {
                PaymentOption.SBP -> sbpLogo
                PaymentOption.WATA -> cardLogo
                PaymentOption.CRYPTO -> bitcoinLogo
            },
            contentDescription = null,
        )
    }
}

private fun PaymentOption.titleRes(): StringResource = when (this) {
    PaymentOption.SBP -> Res.string.billing_method_sbp
    PaymentOption.WATA -> Res.string.billing_method_card_or_sbp
    PaymentOption.CRYPTO -> Res.string.billing_method_crypto
}

private fun PaymentOption.providerName(): String = when (this) {
    // SBP and CRYPTO both go through the same provider. WATA is the only kind shown under its own
    // provider name.
    PaymentOption.SBP, PaymentOption.CRYPTO -> PROVIDER_PLATEGA
    PaymentOption.WATA -> PROVIDER_WATA
}
