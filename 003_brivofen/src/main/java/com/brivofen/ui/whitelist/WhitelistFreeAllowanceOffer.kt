/*
 * Turns the shared view model's free-allowance state into Compose UI for whitelist traffic offers.
 * A screen calls rememberFreeAllowanceHint to get the offer to show, or null, and passes a
 * non-null result to FreeAllowanceHomeHint along with its connect and dismiss callbacks.
 * FreeAllowancePayCallout instead reads its offer and connect action from the
 * LocalFreeAllowanceEntry composition local, and its caller says whether a connect failed. All
 * sizes go through siSize and then siSizeText before being placed in a string resource.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.LocalVpnButtonShape
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.main.FreeAllowanceLow
import com.brivofen.ui.main.FreeAllowanceOffer
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.RefusalDialog
import com.brivofen.ui.products.RefusalDialogAction
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_free_connect_action
import com.brivofen.ui.resources.whitelist_free_decline
import com.brivofen.ui.resources.whitelist_free_hint_message
import com.brivofen.ui.resources.whitelist_free_low_later
import com.brivofen.ui.resources.whitelist_free_low_message
import com.brivofen.ui.resources.whitelist_free_low_premium
import com.brivofen.ui.resources.whitelist_free_low_title
import com.brivofen.ui.resources.whitelist_free_pay_callout
import org.jetbrains.compose.resources.stringResource

/**
 * The free-whitelist-traffic presentation, as UI:
 *
 *  - [rememberFreeAllowanceHint]: the "should a hint be visible" predicate — the latest
 *    [FreeAllowanceOffer] unless it was dismissed, while the bridge is in use or a connect failed;
 *  - [FreeAllowanceHomeHint]: a polite-live-regioned hint card with Connect / No thanks actions;
 *  - [FreeAllowancePayCallout]: a callout offering to connect with the free allowance, shown off TV
 *    while the bridge is in use or a connect failed;
 *  - [isTransportFailure]: whether an error is a transport problem (no connection or timeout);
 *  - [FreeAllowanceLowDialog]: the low-allowance dialog, styled as [RefusalDialog].
 */

/**
 * The "should a free-whitelist offer hint be shown" predicate: the latest offer, unless the hint was
 * dismissed, and only while the bridge is in use or a connect attempt failed.
 */
@Composable
fun rememberFreeAllowanceHint(mainViewModel: SharedMainViewModel): FreeAllowanceOffer? {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes the caller.
    val offer by mainViewModel.freeAllowance.offer.collectAsStateWithLifecycle()
    val dismissed by mainViewModel.freeAllowance.hintDismissed.collectAsStateWithLifecycle()
    // Example: an offer with bridgeInUse false and connectFailed true is returned while dismissed
    // is false. Once dismissed becomes true, the same offer gives null. An offer with both flags
    // false also gives null, and a null offer stays null.
    return offer?.takeIf { !dismissed && (it.bridgeInUse || it.connectFailed) }
}

/**
 * The free-whitelist offer hint card: a polite live region (assistive tech announces a newly
 * hinted offer) with the offer's size, a Connect action and a No thanks action.
 */
@Composable
fun FreeAllowanceHomeHint(
    offer: FreeAllowanceOffer,
    onConnect: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = Color.Unspecified,
    /** Optional free-trial offer shown below the action row; null renders nothing. */
    trialOffer: (@Composable () -> Unit)? = null,
) {
    // The live region covers the whole card, so a change anywhere inside it, such as a new size in
    // the message, is announced without interrupting current speech.
    VpnCard(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = containerColor,
    ) {
        Text(
            text = stringResource(Res.string.whitelist_free_hint_message, siSizeText(siSize(offer.sizeBytes))),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(modifier = Modifier.height(VpnSpacing.md))
        Row(horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm)) {
            // Both buttons take weight 1f, so Connect and No thanks split the row equally whatever
            // their label lengths. tvFocusRing takes the current button shape so that the outline
            // follows the button's corners.
            VpnButton(
                text = stringResource(Res.string.whitelist_free_connect_action),
                onClick = onConnect,
                modifier = Modifier.weight(1f).tvFocusRing(LocalVpnButtonShape.current),
                size = VpnButtonSize.Sm,
            )
            VpnButton(
                text = stringResource(Res.string.whitelist_free_decline),
                onClick = onDismiss,
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
                modifier = Modifier.weight(1f).tvFocusRing(LocalVpnButtonShape.current),
            )
        }
        // The spacer comes with the trial slot only, so without a trial offer the card ends right
        // after the action row.
        if (trialOffer != null) {
            Spacer(modifier = Modifier.height(VpnSpacing.md))
            trialOffer()
        }
    }
}

/**
 * The free-allowance callout: a connect action plus the free allowance's size. Rendered only off TV,
 * when a [LocalFreeAllowanceEntry] is provided and it holds an offer, and only while the bridge is
 * in use or [failed] is set.
 */
@Composable
fun FreeAllowancePayCallout(failed: Boolean, modifier: Modifier = Modifier) {
    val tv = LocalIsTv.current
    val entry = LocalFreeAllowanceEntry.current
    // On TV, or when no entry is provided, this returns before collecting, so nothing is emitted
    // and the offer flow is never subscribed.
    if (entry == null || tv) return
    val offer by entry.offer.collectAsStateWithLifecycle()
    // Unlike the home hint, this ignores hintDismissed and the offer's own connectFailed flag; the
    // failed argument takes the place of that flag.
    val shown = offer?.takeIf { it.bridgeInUse || failed }
    if (shown == null) return
    VpnCard(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = vpnColors().accentContainer,
    ) {
        Text(
            text = stringResource(Res.string.whitelist_free_pay_callout, siSizeText(siSize(shown.sizeBytes))),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // The single button spans the card through fullWidth, and it uses top padding for the gap
        // where the home hint uses a Spacer.
        VpnButton(
            text = stringResource(Res.string.whitelist_free_connect_action),
            onClick = entry.connect,
            modifier = Modifier.padding(top = VpnSpacing.md),
            fullWidth = true,
            size = VpnButtonSize.Sm,
        )
    }
}

/**
 * Whether this error is a transport problem — no network connection or a timeout.
 */
fun AppError?.isTransportFailure(): Boolean =
    this is AppError.Network.NoConnection || this is AppError.Network.Timeout

/**
 * The low-allowance dialog, styled as [RefusalDialog], showing the remaining allowance. The premium
 * action is shown only when [onGetPremium] is non-null.
 */
@Composable
fun FreeAllowanceLowDialog(
    low: FreeAllowanceLow,
    onGetPremium: (() -> Unit)?,
    onDismiss: () -> Unit,
    /** Optional free-trial offer slot. */
    trialOffer: (@Composable () -> Unit)? = null,
) {
    RefusalDialog(
        title = stringResource(Res.string.whitelist_free_low_title),
        message = stringResource(Res.string.whitelist_free_low_message, siSizeText(siSize(low.remainingBytes))),
        icon = { Icon(imageVector = Icons.Outlined.Info, contentDescription = null) },
        action = onGetPremium?.let {
            // let is inline, so this stringResource call still runs during composition. When
            // onGetPremium is null, action is null and this string is never resolved.
            RefusalDialogAction(stringResource(Res.string.whitelist_free_low_premium), it)
        },
        onDismiss = onDismiss,
        dismissLabel = stringResource(Res.string.whitelist_free_low_later),
        trialOffer = trialOffer,
    )
}
