/*
 * Drives the whitelist pack purchase panel. It passes through the pack catalogue and purchase
 * attempt, copies unavailable payment options into its own state, and tracks which pack's payment
 * picker is open. A purchase goes from openPicker to payWith, which closes the picker, checks out
 * with the user's email and opens the payment page unless the pack was activated at once. Checkout
 * and payment-page reopen share one in-flight flag, so only one of them runs at a time.
 */
package com.brivofen.ui.whitelist

import androidx.lifecycle.viewModelScope
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.whitelist.PaymentPageEvent
import com.brivofen.data.billing.whitelist.WhitelistPackAttempt
import com.brivofen.data.billing.whitelist.WhitelistPackCatalogue
import com.brivofen.data.billing.whitelist.WhitelistPacks
import com.brivofen.ui.platform.ExternalUrlOpener
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class WhitelistPacksViewModel(
    private val packs: WhitelistPacks,
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val externalUrlOpener: ExternalUrlOpener,
) : StatefulViewModel<WhitelistPacksUiState>(WhitelistPacksUiState()) {

    /**
     * Exposed as is from the packs service rather than copied into the UI state.
     */
    val catalogue: StateFlow<WhitelistPackCatalogue?> = packs.catalog.state

    val attempt: StateFlow<WhitelistPackAttempt> = packs.purchases.attempt

    /** Set while a guarded checkout or payment-page reopen is running. */
    private var checkoutInFlight = false

    init {
        // Runs for the whole life of the view model. Each emission replaces the stored set of
        // unavailable options.
        viewModelScope.launch {
            billingRepository.unavailablePaymentOptions.collect { unavailable ->
                update { it.copy(unavailablePaymentOptions = unavailable) }
            }
        }
    }

    /** Refreshes payment availability and, if it is stale, the catalogue. */
    fun onShown() {
        billingRepository.refreshPaymentAvailability()
        packs.catalog.refreshIfStale()
    }

    /** The panel has closed: take its picker with it. A final verdict is
     *  cleared; any other purchase state is kept. */
    fun onClosed() {
        update { it.copy(pickerPackId = null) }
        // Only a verdict is reset here. A pending purchase survives closing the panel so
        // reopenPaymentPage can return to it.
        if (attempt.value.phase.isVerdict) packs.purchases.resetPurchaseState()
    }

    /** Opens the payment picker for a pack, clearing any earlier verdict
     *  first. */
    fun openPicker(packId: String) {
        if (attempt.value.phase.isVerdict) packs.purchases.resetPurchaseState()
        update { it.copy(pickerPackId = packId) }
    }

    fun dismissPicker() {
        update { it.copy(pickerPackId = null) }
    }

    /** Checks out the picked pack with [option] and, unless it was activated
     *  at once, opens its payment page. */
    fun payWith(option: PaymentOption) {
        // The pack is looked up before the picker id is cleared. If the catalogue is null or the
        // pack is missing, the picker still closes and nothing is bought.
        val pack = catalogue.value?.packs?.firstOrNull { it.id == currentState.pickerPackId }
        update { it.copy(pickerPackId = null) }
        if (pack == null) return
        launchGuarded {
            // The account email, falling back to the Google one.
            val user = authRepository.currentUser.first()
            // Blank values count as missing. For example, email "" and googleEmail "x" gives "x",
            // and if both are missing, null is passed to checkout.
            val email = user?.email?.takeIf { it.isNotBlank() } ?: user?.googleEmail?.takeIf { it.isNotBlank() }
            packs.purchases.checkout(pack, email, option)
                .onSuccess { outcome ->
                    if (!outcome.activatedImmediately) {
                        openPackPaymentPage(externalUrlOpener, packs.purchases, outcome.paymentUrl)
                    }
                }
        }
    }

    /** Reopens the payment page of a pending pack purchase, if there is a
     *  url to return to. */
    fun reopenPaymentPage() {
        launchGuarded {
            // A null url ends the block early, and the finally in launchGuarded still clears the
            // flag.
            val url = packs.purchases.returnToPayment() ?: return@launchGuarded
            openPackPaymentPage(externalUrlOpener, packs.purchases, url)
        }
    }

    /** Tells the purchases that the payment page was closed. */
    fun checkPaymentStatus() {
        packs.purchases.onPaymentPage(PaymentPageEvent.CLOSED)
    }

    fun abandon() {
        // Not guarded by the in-flight flag.
        viewModelScope.launch {
            packs.purchases.abandonPendingPurchase()
        }
    }

    /** Clears the purchase result. */
    fun dismissResult() {
        packs.purchases.resetPurchaseState()
    }

    /** Runs [block] unless another guarded block is already running. */
    private fun launchGuarded(block: suspend () -> Unit) {
        // The flag is set before the coroutine starts, so a second tap is dropped rather than
        // queued.
        if (checkoutInFlight) return
        checkoutInFlight = true
        viewModelScope.launch {
            try {
                block()
            } finally {
                // Runs on success, exception or cancellation, so the guard never stays stuck.
                checkoutInFlight = false
            }
        }
    }
}
