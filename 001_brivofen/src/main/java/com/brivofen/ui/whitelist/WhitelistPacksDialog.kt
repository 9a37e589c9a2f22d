/*
 * The whitelist-traffic top-up: the allowance meter, the pack picker and the purchase below it. Pay
 * opens the payment-method picker for the chosen pack; the payment page then runs in the browser,
 * and the purchase phase (waiting, processing, failed, activated) replaces the pay button until a
 * verdict is dismissed.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.whitelist.WhitelistPacks
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.BillingActivatedCard
import com.brivofen.ui.products.PaymentMethodPicker
import com.brivofen.ui.products.PaywallPresentation
import com.brivofen.ui.products.PurchaseFailedCard
import com.brivofen.ui.products.PurchaseProcessingCard
import com.brivofen.ui.products.PurchaseProgressCard
import com.brivofen.ui.products.formatMinorAmount
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_awaiting_check_cta
import com.brivofen.ui.resources.billing_awaiting_payment
import com.brivofen.ui.resources.billing_cta_to_payment
import com.brivofen.ui.resources.billing_polling
import com.brivofen.ui.resources.whitelist_packs_title
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the whitelist-traffic top-up dialog and draws nothing when the graph has no packs service.
 * On every recomposition it gathers the view model's catalogue, attempt and picker state and the
 * quota flow into one WhitelistPacksSheetModel. It binds the user's actions to the view model in a
 * WhitelistPacksSheetActions. PaywallPresentation then lays out the header, the pack options and
 * the purchase area from that model, and a PaymentMethodPicker is drawn over them while the view
 * model names a picker pack. The effects tie onShown and onClosed to the dialog's time in
 * composition.
 */
@Composable
fun WhitelistPacksDialog(onDismiss: () -> Unit) {
    // The host opens this only where packs are sold, so the packs service is present.
    val packs: WhitelistPacks = LocalUiGraph.current.whitelistPacks ?: return
    val graph = LocalUiGraph.current
    val viewModel = rememberWhitelistPacksViewModel(packs)
    val catalogue by viewModel.catalogue.collectAsStateWithLifecycle()
    val attempt by viewModel.attempt.collectAsStateWithLifecycle()
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val quota by graph.whitelistQuota.state.collectAsStateWithLifecycle()
    // Keyed on the view model, onShown runs once per instance, and onClosed runs when the dialog
    // leaves composition or the view model changes.
    LaunchedEffect(viewModel) { viewModel.onShown() }
    DisposableEffect(viewModel) { onDispose { viewModel.onClosed() } }

    // A catalogue that is still null gives an empty list, so no pack is selected and no pay button
    // is shown.
    val packList = catalogue?.packs.orEmpty()
    // The user's pick survives configuration changes. Until the user picks, the selection follows
    // defaultWhitelistPack for the current list.
    var chosenPackId by rememberSaveable { mutableStateOf<String?>(null) }
    // The clock is read again on each recomposition, with milliseconds cut down to whole seconds
    // (1_700_000_000_999 ms gives 1_700_000_000).
    val model = WhitelistPacksSheetModel(
        quota = quota,
        packs = packList,
        selectedPackId = chosenPackId ?: defaultWhitelistPack(packList)?.id,
        attempt = attempt,
        nowEpochSeconds = System.currentTimeMillis() / 1000,
    )
    // Rebuilt with the model, so Pay always opens the picker for the pack shown as chosen.
    val actions = WhitelistPacksSheetActions(
        onSelect = { chosenPackId = it },
        onPay = { model.selectedPackId?.let(viewModel::openPicker) },
        onReopenPayment = ReopenPaymentPageAction(viewModel),
        onCheckPayment = CheckPaymentStatusAction(viewModel),
        onAbandon = AbandonAction(viewModel),
        onDismissResult = DismissResultAction(viewModel),
    )

    // The reset time reaches the pack options only while it lies in the future. A reset at or
    // before now is passed as null.
    PaywallPresentation(
        onDismiss = onDismiss,
        offer = { WhitelistPacksHeader(model) },
        product = {
            WhitelistPackOptions(
                packs = model.packs,
                selectedPackId = model.selectedPackId,
                resetEndsAtEpochSeconds = model.quota?.resetsAtEpochSeconds?.takeIf { it > model.nowEpochSeconds },
                onSelect = actions.onSelect,
            )
        },
        purchase = { WhitelistPacksPurchase(model, actions, onDismiss) },
    )

    // The picker appears only when the view model's picker pack id matches a pack in the current
    // list. A null or unknown id shows nothing.
    val pickerPack = packList.firstOrNull { it.id == uiState.pickerPackId }
    if (pickerPack != null) {
        PaymentMethodPicker(
            amount = formatMinorAmount(pickerPack.price.currency, pickerPack.price.amountMinor),
            unavailable = uiState.unavailablePaymentOptions,
            onPick = viewModel::payWith,
            onDismiss = viewModel::dismissPicker,
        )
    }
}

@Composable
private fun ColumnScope.WhitelistPacksHeader(model: WhitelistPacksSheetModel) {
    Text(
        text = stringResource(Res.string.whitelist_packs_title),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The meter is left out while the quota is not yet known.
    model.quota?.let { WhitelistQuotaMeter(it, Modifier.fillMaxWidth(), large = true) }
}

@Composable
private fun WhitelistPacksPurchase(
    model: WhitelistPacksSheetModel,
    actions: WhitelistPacksSheetActions,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.md)) {
        when (val phase = model.attempt.phase) {
            // Both phases show the pay button, which only spins during CheckingOut. If the
            // selected id matches no pack, the button is not drawn at all.
            PurchaseState.Idle, PurchaseState.CheckingOut -> {
                val pack = model.packs.firstOrNull { it.id == model.selectedPackId }
                if (pack != null) {
                    VpnButton(
                        text = stringResource(
                            Res.string.billing_cta_to_payment,
                            formatMinorAmount(pack.price.currency, pack.price.amountMinor),
                        ),
                        onClick = actions.onPay,
                        fullWidth = true,
                        loading = phase == PurchaseState.CheckingOut,
                    )
                }
            }
            is PurchaseState.AwaitingPayment -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_awaiting_payment),
                checkLabel = stringResource(Res.string.billing_awaiting_check_cta),
                onCheck = actions.onCheckPayment,
                onReopenPayment = actions.onReopenPayment,
                onCancel = actions.onAbandon,
            )
            // Unlike AwaitingPayment, polling offers no manual check, only reopening the page or
            // cancelling.
            PurchaseState.Polling -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_polling),
                onReopenPayment = actions.onReopenPayment,
                onCancel = actions.onAbandon,
            )
            // Dismissing the processing card abandons the attempt.
            PurchaseState.Processing -> PurchaseProcessingCard(
                onCheckStatus = actions.onCheckPayment,
                onDismiss = actions.onAbandon,
                onReopenPayment = actions.onReopenPayment,
            )
            is PurchaseState.Failed -> PurchaseFailedCard(error = phase.error, onRetry = actions.onDismissResult)
            // Continue first clears the verdict through the view model and then closes the whole
            // dialog through the host's callback.
            PurchaseState.Activated -> BillingActivatedCard(onContinue = {
                actions.onDismissResult()
                onDismiss()
            })
        }
        // The legal footer is drawn below every phase.
        ComposableSingletonsWhitelistPacksDialog.legalFooter()
    }
}
