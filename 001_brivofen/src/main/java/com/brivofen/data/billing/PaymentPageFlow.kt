/*
 * One purchase through a backend-issued payment page, shared by plans and whitelist packs. The
 * page opens in the browser; only the backend's own answer about the checkout (paid, failed,
 * canceled, still pending) moves the purchase to its verdict. A redirect or the page closing only
 * makes the flow ask. The pending checkout is kept in [PendingPurchaseStore], so a payment finished
 * while the app was closed is found on the next visit.
 */
package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration

internal class PaymentPageFlow(
    private val pendingStore: PendingPurchaseStore,
    private val scope: CoroutineScope,
    /** Asks the backend where a checkout stands. */
    private val status: suspend (checkoutId: String) -> CheckoutSession,
    /** Cancels a checkout; the answer tells if it was paid meanwhile. */
    private val cancel: suspend (checkoutId: String) -> CheckoutSession,
    /** Runs once a checkout is paid, before the state turns [PurchaseState.Activated]. */
    private val onPaid: suspend () -> Unit,
    private val pollInterval: Duration,
    private val pollAttempts: Int,
) {
    private val _state = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    val state: StateFlow<PurchaseState> = _state.asStateFlow()

    private var pollJob: Job? = null

    /** Opens a checkout with [open]; its payment page comes back unless it was paid at once. */
    suspend fun checkout(open: suspend () -> CheckoutSession): Result<CheckoutOutcome> {
        pollJob?.cancel()
        _state.value = PurchaseState.CheckingOut
        return attempt { open() }
            .onFailure { _state.value = PurchaseState.Failed(it as? AppError) }
            .map { session ->
                if (session.status == CheckoutSession.STATUS_PENDING) {
                    pendingStore.put(PendingPurchase(session.checkoutId, session.paymentUrl))
                    _state.value = PurchaseState.AwaitingPayment(session.paymentUrl)
                } else {
                    settle(session)
                }
                CheckoutOutcome(session.paymentUrl, session.status == CheckoutSession.STATUS_PAID)
            }
    }

    fun pendingPaymentUrl(): String? = pendingStore.get()?.paymentUrl

    /** A stored checkout the backend still holds open for payment; true while the backend can't be asked. */
    suspend fun hasPayablePending(): Boolean {
        val pending = pendingStore.get() ?: return false
        val session = attempt { status(pending.checkoutId) }.getOrNull() ?: return true
        return session.status == CheckoutSession.STATUS_PENDING
    }

    /** Back to the pending checkout's payment page; null when none is pending. */
    fun returnToPayment(): String? {
        val pending = pendingStore.get() ?: return null
        pollJob?.cancel()
        _state.value = PurchaseState.AwaitingPayment(pending.paymentUrl)
        return pending.paymentUrl
    }

    /** The page closed, or the user asks to check: poll the backend for the verdict. */
    fun onPaymentPageClosed() {
        val pending = pendingStore.get() ?: return
        pollJob?.cancel()
        pollJob = scope.launch {
            _state.value = PurchaseState.Polling
            repeat(pollAttempts) { index ->
                if (index > 0) delay(pollInterval)
                val session = attempt { status(pending.checkoutId) }.getOrNull()
                if (session != null && settle(session)) return@launch
            }
            _state.value = PurchaseState.Processing
        }
    }

    /** A success page is only a reason to ask; a fail page ends the attempt unless the backend counts it paid. */
    fun onPaymentRedirect(paidSuccessfully: Boolean) {
        if (paidSuccessfully) return onPaymentPageClosed()
        val pending = pendingStore.get() ?: return
        pollJob?.cancel()
        pollJob = scope.launch {
            val session = attempt { status(pending.checkoutId) }.getOrNull()
            if (session == null || !settle(session)) {
                pendingStore.clear()
                _state.value = PurchaseState.Failed(null)
            }
        }
    }

    /** Cancels the pending checkout; one the backend already counts paid activates instead. */
    suspend fun abandon() {
        pollJob?.cancel()
        val session = pendingStore.get()?.let { attempt { cancel(it.checkoutId) }.getOrNull() }
        if (session?.status == CheckoutSession.STATUS_PAID) {
            settle(session)
        } else {
            pendingStore.clear()
            _state.value = PurchaseState.Idle
        }
    }

    /** Back to Idle; a checkout still pending stays stored, to be resumed later. */
    fun reset() {
        pollJob?.cancel()
        _state.value = PurchaseState.Idle
    }

    /** Picks up a checkout left pending by an earlier visit or run. */
    suspend fun resumePendingIfAny() {
        val pending = pendingStore.get() ?: return
        if (_state.value != PurchaseState.Idle) return
        val session = attempt { status(pending.checkoutId) }.getOrNull() ?: return
        if (!settle(session)) _state.value = PurchaseState.AwaitingPayment(pending.paymentUrl)
    }

    /** Forgets the account's purchase (logout). */
    suspend fun clear() {
        pollJob?.cancel()
        pendingStore.clear()
        _state.value = PurchaseState.Idle
    }

    /** Applies a final status; false while the checkout is still pending. */
    private suspend fun settle(session: CheckoutSession): Boolean {
        if (session.status == CheckoutSession.STATUS_PENDING) return false
        pendingStore.clear()
        if (session.status == CheckoutSession.STATUS_PAID) {
            onPaid()
            _state.value = PurchaseState.Activated
        } else {
            _state.value = PurchaseState.Failed(null)
        }
        return true
    }
}
