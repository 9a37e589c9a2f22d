/*
 * Renders the paywall's payment-method picker dialog. PaywallMethodPicker derives the formatted
 * amount, the set of unavailable options and stable callbacks from BillingUiState and
 * BillingViewModel. It then hands them to PaymentMethodPicker, which lays out a title, an optional
 * amount line, one row per PaymentOption entry and an optional Google Play row inside a
 * PromotionDialog. Options in the unavailable set stay listed but are dimmed, not clickable and
 * carry an unavailable subtitle. The store row's callback is wrapped so that the picker is
 * dismissed before the store's own pick handler runs.
 */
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
import androidx.compose.runtime.remember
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
import com.brivofen.data.billing.StoreProvider
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_method_amount
import com.brivofen.ui.resources.billing_method_amount_rub
import com.brivofen.ui.resources.billing_method_card_or_sbp
import com.brivofen.ui.resources.billing_method_crypto
import com.brivofen.ui.resources.billing_method_sbp
import com.brivofen.ui.resources.billing_method_title
import com.brivofen.ui.resources.billing_method_unavailable
import com.brivofen.ui.resources.billing_method_via
import com.brivofen.ui.resources.play_paywall_trial_note

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog listing the external payment methods, optionally followed by a store row.
 * The amount is shown in roubles when a store option is present.
 */
@Composable
fun PaymentMethodPicker(
    amount: String?,
    unavailable: Set<PaymentOption>,
    onPick: (PaymentOption) -> Unit,
    onDismiss: () -> Unit,
    storeOption: StoreMethodOption? = null,
) {
    PromotionDialog(
        onDismiss = onDismiss,
        maxWidth = PICKER_MAX_WIDTH,
    ) {
        Column(Modifier.padding(vertical = VpnSpacing.lg)) {
            // The roubles variant of the amount text is chosen exactly when a store option is
            // passed, so the same amount string gets a different label depending on whether the
            // Google Play row is shown.
            PaymentMethodList(
                amount = amount,
                unavailable = unavailable,
                onPick = onPick,
                amountInRoubles = storeOption != null,
            )
            // The divider appears only when the store row follows, separating it from the last
            // payment row.
            if (storeOption != null) {
                HorizontalDivider(color = vpnColors().divider)
                StoreMethodRow(storeOption)
            }
        }
        // The button is declared after the column so it draws above the list. Alignment.TopEnd is
        // a two-dimensional alignment, so the dialog content runs in a box scope where the button
        // overlays the title's end, which PICKER_TITLE_CLOSE_CLEARANCE keeps clear.
        PromotionCloseButton(
            onDismiss = onDismiss,
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

@Composable
fun PaywallMethodPicker(
    state: BillingUiState,
    viewModel: BillingViewModel,
    storeMethod: StoreMethodOption?,
) {
    // This is null when no plan matches selectedPlanId. The amount then becomes null and
    // PaymentMethodList omits the amount line.
    val plan = state.plans.firstOrNull { it.id == state.selectedPlanId }
    // Unspecified prices are dropped by takeIf, and a specified price is formatted from its
    // currency and minor-unit amount.
    val amount = plan?.price?.takeIf { it.isSpecified() }
        ?.let { minor -> formatMinorAmount(minor.currency, minor.amountMinor) }
    val unavailable = state.unavailablePaymentOptions
    // Remembering the bound references keyed on viewModel keeps their identity across
    // recompositions, so the per-option remember in PaymentMethodList is not invalidated on every
    // state change.
    val onPick = remember(viewModel) { viewModel::payWith }
    val onDismiss = remember(viewModel) { viewModel::dismissMethodPicker }
    // A new option is copied with an onPick that first dismisses the picker and then calls the
    // original method's onPick. The original is still reachable through the captured method, so
    // the wrapper cannot call itself. Keying on method rebuilds the wrapper whenever a different
    // option arrives.
    val option = storeMethod?.let { method ->
        val onMethodPick = remember(viewModel, method) {
            { viewModel.dismissMethodPicker(); method.onPick() }
        }
        method.copy(onPick = onMethodPick)
    }
    PaymentMethodPicker(
        amount = amount,
        unavailable = unavailable,
        onPick = onPick,
        onDismiss = onDismiss,
        storeOption = option,
    )
}

@Composable
private fun PaymentMethodList(
    amount: String?,
    unavailable: Set<PaymentOption>,
    onPick: (PaymentOption) -> Unit,
    amountInRoubles: Boolean,
) {
    val horizontal = VpnScreenPadding.horizontal()
    // The extra end padding keeps long titles from running under the close button overlaid at the
    // top-end corner.
    Text(
        text = stringResource(Res.string.billing_method_title),
        modifier = Modifier
            .padding(horizontal = horizontal)
            .padding(top = VpnSpacing.xs, end = PICKER_TITLE_CLOSE_CLEARANCE),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface,
    )
    // A null amount, such as when no plan is selected or its price is unspecified, drops the whole
    // line rather than showing an empty label.
    if (amount != null) {
        val amountText = if (amountInRoubles) {
            Res.string.billing_method_amount_rub
        } else {
            Res.string.billing_method_amount
        }
        Text(
            text = stringResource(amountText, amount),
            modifier = Modifier
                .padding(horizontal = horizontal)
                .padding(top = VpnSpacing.xxs),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    Spacer(Modifier.height(VpnSpacing.md))
    HorizontalDivider(color = vpnColors().divider)
    // Every entry is listed in enum declaration order. Unavailable options are dimmed, not hidden,
    // so the list length never changes with availability.
    PaymentOption.entries.forEachIndexed { index, option ->
        val onClick = remember(onPick, option) { { onPick(option) } }
        PaymentOptionRow(
            option = option,
            available = option !in unavailable,
            onClick = onClick,
        )
        // Dividers go only between rows. With the three entries, lastIndex is 2, so dividers
        // follow indexes 0 and 1 and none follows the last row.
        if (index < PaymentOption.entries.lastIndex) {
            HorizontalDivider(color = vpnColors().divider)
        }
    }
}

@Composable
private fun PaymentOptionRow(
    option: PaymentOption,
    available: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Clicks are disabled, not removed, for unavailable rows, and the whole row including text and
    // badge is faded to UNAVAILABLE_ALPHA. Padding is applied after clickable, so the click target
    // and ripple cover the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = available, role = Role.Button, onClick = onClick)
            .alpha(if (available) 1f else UNAVAILABLE_ALPHA)
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PaymentOptionBadge(option)
        Spacer(Modifier.width(VpnSpacing.md))
        Column(Modifier.weight(1f)) {
            Text(
                text = stringResource(titleRes(option)),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Available rows name the provider through the via string, while unavailable ones
            // replace it with a fixed unavailable message.
            val subtitle = if (available) {
                stringResource(Res.string.billing_method_via, providerName(option))
            } else {
                stringResource(Res.string.billing_method_unavailable)
            }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing arrow is drawn only on rows that can be clicked.
        if (available) {
            Spacer(Modifier.width(VpnSpacing.sm))
            Icon(
                imageVector = HugeIcons.ArrowRight01,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.md),
                tint = colors.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun StoreMethodRow(option: StoreMethodOption) {
    val colors = MaterialTheme.colorScheme
    // Unlike payment rows, the store row has no disabled state and always forwards clicks to
    // option.onPick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = option.onPick)
            .padding(horizontal = VpnScreenPadding.horizontal(), vertical = VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MethodBadge { GooglePlayMark() }
        Spacer(Modifier.width(VpnSpacing.md))
        Column(Modifier.weight(1f)) {
            Text(
                text = GOOGLE_PLAY_NAME,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The terms string resource is picked from the offering's period for the Google Play
            // provider and filled with the offer's already formatted price.
            Text(
                text = stringResource(
                    option.offering.period.termsRes(StoreProvider.GOOGLE_PLAY),
                    option.offering.offer.formattedPrice,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
            )
            // The trial note is added as a third line only while a trial is running.
            if (option.trialRunning) {
                Text(
                    text = stringResource(Res.string.play_paywall_trial_note),
                    modifier = Modifier.padding(top = VpnSpacing.xxs),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.width(VpnSpacing.sm))
        Icon(
            imageVector = HugeIcons.ArrowRight01,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.md),
            tint = colors.onSurfaceVariant,
        )
    }
}

/** Payment-method logo shown inside a [MethodBadge]. */
@Composable
private fun PaymentOptionBadge(option: PaymentOption) {
    MethodBadge {
        when (option) {
            // This when has no else branch, so a new PaymentOption entry also needs a logo here, a
            // title in titleRes and a provider in providerName.
            PaymentOption.SBP -> Image(SbpLogo, contentDescription = null)
            PaymentOption.WATA -> Image(CardLogo, contentDescription = null)
            PaymentOption.CRYPTO -> Image(BitcoinLogo, contentDescription = null)
        }
    }
}

/** Square white badge with rounded corners and a neutral frame shared by payment-method rows. */
@Composable
private fun MethodBadge(mark: @Composable () -> Unit) {
    val shape = RoundedCornerShape(METHOD_BADGE_CORNER)
    // Clipping before background gives the white fill the rounded shape. The border reuses the
    // same shape, so the frame follows the clipped corners.
    Box(
        modifier = Modifier
            .size(METHOD_BADGE_SIZE)
            .clip(shape)
            .background(Color.White)
            .border(METHOD_BADGE_BORDER, vpnColors().divider, shape),
        contentAlignment = Alignment.Center,
    ) { mark() }
}

/** Maps a displayed option to its localized title. */
private fun titleRes(option: PaymentOption): StringResource = when (option) {
    // The WATA option is titled with the card-or-SBP string, so two rows can both mention SBP.
    PaymentOption.SBP -> Res.string.billing_method_sbp
    PaymentOption.WATA -> Res.string.billing_method_card_or_sbp
    PaymentOption.CRYPTO -> Res.string.billing_method_crypto
}

/** Provider name shown in the row subtitle. */
private fun providerName(option: PaymentOption): String = when (option) {
    // SBP and CRYPTO share the Platega provider name, so those rows show the same via subtitle.
    PaymentOption.SBP, PaymentOption.CRYPTO -> PROVIDER_PLATEGA
    PaymentOption.WATA -> PROVIDER_WATA
}

/**
 * This caps the dialog width, passed to PromotionDialog.
 */
private val PICKER_MAX_WIDTH = 420.dp
/** Clears the title's trailing edge from the close button near the dialog top-end corner. */
private val PICKER_TITLE_CLOSE_CLEARANCE = 48.dp
/**
 * The badge is a fixed square, and the logos are centred inside it by MethodBadge.
 */
private val METHOD_BADGE_SIZE = 44.dp
private val METHOD_BADGE_CORNER = 12.dp
private val METHOD_BADGE_BORDER = 1.dp
private const val UNAVAILABLE_ALPHA = 0.45f // Alpha applied to rows of unavailable options.
// Provider names surfaced in the picker subtitle.
private const val PROVIDER_PLATEGA = "Platega"
private const val PROVIDER_WATA = "WATA"
// Store name shown in its own picker row.
private const val GOOGLE_PLAY_NAME = "Google Play"
