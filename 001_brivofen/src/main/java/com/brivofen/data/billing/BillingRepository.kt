/*
 * Plans, the account's subscription, which payment options work, and the purchase of a plan
 * through the backend's payment page (see PaymentPageFlow). Premium shows here only when the
 * backend's subscription row says so.
 */
package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.trial.InstallAttestTokenSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

class BillingRepository(
    private val api: BillingApi,
    private val publicApi: BillingPublicApi,
    pendingStore: PendingPurchaseStore,
    isLoggedIn: Flow<Boolean>,
    private val scope: CoroutineScope,
    /** Pause between two status questions after the payment page closed. */
    pollInterval: Duration = 3.seconds,
    /** Status questions asked before the purchase is left in [PurchaseState.Processing]. */
    pollAttempts: Int = 10,
) : InstallAttestTokenSource {
    private val flow = PaymentPageFlow(
        pendingStore = pendingStore,
        scope = scope,
        status = api::checkoutStatus,
        cancel = api::cancelCheckout,
        onPaid = { getSubscription() },
        pollInterval = pollInterval,
        pollAttempts = pollAttempts,
    )

    val purchaseState: StateFlow<PurchaseState> = flow.state

    /** The errors purchases failed with. */
    val purchaseErrors: Flow<AppError> = flow.state.filterIsInstance<PurchaseState.Failed>().mapNotNull { it.error }

    /** Desktop sells only through the backend's payment page. */
    val purchaseSource: StateFlow<PurchaseSource> = MutableStateFlow(PurchaseSource.EXTERNAL).asStateFlow()

    private val _subscription = MutableStateFlow<SubscriptionSnapshot?>(null)
    /** The last fetched subscription slice; null until one arrives and after logout. */
    val subscription: StateFlow<SubscriptionSnapshot?> = _subscription.asStateFlow()

    private val _premiumActive = MutableStateFlow<Boolean?>(null)
    /** Whether the last fetched subscription grants premium; null until billing answered. */
    val premiumActive: StateFlow<Boolean?> = _premiumActive.asStateFlow()

    private val _unavailablePaymentOptions = MutableStateFlow<Set<PaymentOption>>(emptySet())
    val unavailablePaymentOptions: StateFlow<Set<PaymentOption>> = _unavailablePaymentOptions.asStateFlow()

    init {
        // Only a logout after a login clears the account's billing state.
        scope.launch {
            isLoggedIn.dropWhile { !it }.filterNot { it }.collect {
                flow.clear()
                _subscription.value = null
                _premiumActive.value = null
            }
        }
    }

    suspend fun getPlans(): Result<List<BillingPlan>> = attempt { publicApi.plans() }

    /** Fetches the subscription slice and publishes it in [subscription] and [premiumActive]. */
    suspend fun getSubscription(): Result<SubscriptionInfo> = attempt { api.subscription() }.onSuccess { info ->
        _subscription.value = SubscriptionSnapshot(info, TimeSource.Monotonic.markNow())
        _premiumActive.value = info.subscription?.isPremiumActive == true
    }

    /** Asks in the background which payment options can't be used right now. */
    fun refreshPaymentAvailability() {
        scope.launch {
            attempt { publicApi.unavailablePaymentOptions() }.onSuccess { _unavailablePaymentOptions.value = it }
        }
    }

    /**
     * Opens a checkout of [planId] paid with [option]. Its payment page URL comes back to be
     * opened, unless the backend granted premium at once.
     */
    suspend fun checkout(planId: String, email: String?, option: PaymentOption): Result<CheckoutOutcome> =
        flow.checkout { api.checkout(planId, email, option) }

    /** The payment page of the pending checkout, or null when none is pending. */
    fun pendingPaymentUrl(): String? = flow.pendingPaymentUrl()

    /** Whether a checkout is still open for payment (see [PaymentPageFlow.hasPayablePending]). */
    suspend fun hasPayablePendingPurchase(): Boolean = flow.hasPayablePending()

    /** Goes back to the pending checkout's payment page; null when none is pending. */
    suspend fun returnToPayment(): String? = flow.returnToPayment()

    /** The payment page closed (or the user asks to check): ask the backend for the verdict. */
    fun onPaymentPageClosed() = flow.onPaymentPageClosed()

    /** The payment page went to its success or fail page (see [PaymentPageFlow.onPaymentRedirect]). */
    fun onPaymentRedirect(paidSuccessfully: Boolean) = flow.onPaymentRedirect(paidSuccessfully)

    /** Cancels the pending checkout; a checkout the backend already counts paid activates instead. */
    suspend fun abandonPendingPurchase() = flow.abandon()

    /** Back to Idle; a checkout still pending stays stored, to be resumed later. */
    fun resetPurchaseState() = flow.reset()

    /** Picks up a checkout left pending by an earlier visit or run. */
    suspend fun resumePendingIfAny() = flow.resumePendingIfAny()

    /** Desktop has no platform attestation of the install. */
    override suspend fun installAttestToken(): String? = null
}

/** Runs [block], turning any failure but cancellation into a failed [Result] of an AppError. */
internal suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e.toAppError())
}
