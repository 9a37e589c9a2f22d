/*
 * Runs a billing paywall screen. It merges the repository's purchase state, subscription snapshot
 * and unavailable payment options into one BillingUiState, loads plans and the subscription in
 * parallel, and starts checkout in a web view. The init collectors keep the state in sync for the
 * ViewModel's lifetime. refresh and refreshSubscriptionIfStale fetch data, and withCatalog
 * re-derives the visible plans and the selection whenever the catalog or the subscription changes.
 * Screen activation runs once until a logout resets it, and launchGuarded lets only one checkout
 * or page reopen run at a time.
 */
package com.brivofen.ui.products

import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.core.vm.StatefulViewModel
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.CheckoutOutcome
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionInfo
import com.brivofen.data.billing.SubscriptionSnapshot
import com.brivofen.ui.platform.ExternalUrlOpener
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BillingViewModel(
    private val billingRepository: BillingRepository,
    private val authRepository: AuthRepository,
    private val externalUrlOpener: ExternalUrlOpener,
) : StatefulViewModel<BillingUiState>(BillingUiState()) {
    val purchase: StateFlow<PurchaseState> = billingRepository.purchaseState
    /**
     * Guards onScreenActive so that resuming a pending purchase and the first refresh run once;
     * only the logout collector clears it.
     */
    private var screenActivated = false
    private var checkoutInFlight = false
    /**
     * Holds the latest loading job; logout cancels it, and refreshSubscriptionIfStale skips its
     * load while it is active.
     */
    private var subscriptionJob: Job? = null
    /**
     * Set only by selectPlan and cleared on logout; while set, withCatalog keeps the user's plan
     * ahead of the active plan.
     */
    private var planManuallySelected = false
    /**
     * Last successfully fetched plans; a failed fetch leaves it unchanged, so the list is not
     * emptied.
     */
    private var catalog: List<BillingPlan> = emptyList()

    init {
        viewModelScope.launch {
            purchase.collect { state ->
                when (state) {
                    PurchaseState.Activated -> {
                        // Reloads plans and the subscription so the newly activated plan shows as
                        // active, then drops the resume link.
                        refresh()
                        update { it.copy(resumePaymentUrl = null) }
                    }

                    is PurchaseState.AwaitingPayment -> update {
                        // A blank payment URL becomes null, so no resume link is offered.
                        it.copy(resumePaymentUrl = state.paymentUrl.ifBlank { null })
                    }

                    PurchaseState.Polling, PurchaseState.Processing -> {
                        // Polling and Processing states carry no URL, so the link comes from the
                        // repository; a missing or blank one clears it.
                        val pending = billingRepository.pendingPaymentUrl()
                        update { it.copy(resumePaymentUrl = pending?.ifBlank { null }) }
                    }

                    else -> update { it.copy(resumePaymentUrl = null) }
                }
            }
        }
        viewModelScope.launch {
            billingRepository.subscription.collect { snapshot ->
                update {
                    // withCatalog runs on the new snapshot's info before the copy. A null snapshot
                    // keeps the previous subscriptionError, and any non-null snapshot clears it.
                    it.withCatalog(snapshot?.info).copy(
                        subscription = snapshot?.info,
                        subscriptionError = if (snapshot == null) it.subscriptionError else null,
                    )
                }
            }
        }
        viewModelScope.launch {
            billingRepository.unavailablePaymentOptions.collect { options ->
                update { it.copy(unavailablePaymentOptions = options) }
            }
        }
        // После первого входа реагируем только на выход из аккаунта.
        viewModelScope.launch {
            // dropWhile skips the leading false values emitted before the first login; after that
            // only false passes, so the sequence false, true, false, true, false fires this block
            // twice.
            authRepository.isLoggedIn.dropWhile(false::equals).filterNot { it }.collect {
                screenActivated = false
                planManuallySelected = false
                subscriptionJob?.cancel()
                update {
                    it.copy(
                        plansLoading = false,
                        selectedPlanId = null,
                        subscriptionLoading = false,
                        subscriptionError = null,
                        methodPickerVisible = false,
                    )
                }
            }
        }
    }

    fun onPaywallShown() {
        // Availability is refreshed on every paywall show, even when activation has already
        // happened.
        billingRepository.refreshPaymentAvailability()
        update { it.copy(methodPickerVisible = false) }
        onScreenActive()
    }

    fun onScreenActive() {
        if (screenActivated) return
        screenActivated = true
        // Launched on its own so that resuming a pending purchase does not delay the data refresh.
        viewModelScope.launch { billingRepository.resumePendingIfAny() }
        refresh()
    }

    fun onProductsVisible() {
        if (!screenActivated) onScreenActive() else refreshSubscriptionIfStale()
    }

    fun refresh() {
        billingRepository.refreshPaymentAvailability()
        update { it.copy(plansLoading = true, plansError = null, subscriptionLoading = true) }
        // The whole refresh job is stored, so refreshSubscriptionIfStale treats it as a running
        // subscription load.
        subscriptionJob = viewModelScope.launch {
            // Captured before the requests so that a failure can be discarded if the snapshot
            // changes meanwhile.
            val before = billingRepository.subscription.value
            // Plans and subscription are fetched concurrently, and both are awaited before the
            // single state update.
            val plansResult = async { billingRepository.getPlans() }
            val subscriptionResult = async { billingRepository.getSubscription() }
            val plans = plansResult.await()
            val subscription = subscriptionResult.await()
            val subscriptionError = subscription.failureUnlessSuperseded(before)
            plans.getOrNull()?.let { fetched ->
                catalog = fetched
            }
            // The selection is derived from the repository's current snapshot, not from the
            // request's own result.
            val snapshot = billingRepository.subscription.value
            update {
                val info = snapshot?.info
                it.withCatalog(info).copy(
                    plansLoading = false,
                    plansError = plans.exceptionOrNull()?.toAppError(),
                    subscriptionLoading = false,
                    subscriptionError = subscriptionError,
                )
            }
        }
    }

    fun selectPlan(planId: String) {
        planManuallySelected = true
        update { it.copy(selectedPlanId = planId) }
    }

    fun dismissMethodPicker() = update { it.copy(methodPickerVisible = false) }

    fun openReceipt(url: String) {
        externalUrlOpener.openInWebView(url)
    }

    private fun refreshSubscriptionIfStale() {
        val current = billingRepository.subscription.value
        // Fresh means fetched under 60 seconds ago: 45 s returns early, 75 s reloads. A null
        // snapshot or a null fetchedAt counts as stale.
        val fresh = current?.fetchedAt?.let { it.elapsedNow() < 60.toDuration(DurationUnit.SECONDS) } ?: false
        // No reload starts while another load runs or while payment status is being polled.
        val busy = subscriptionJob?.isActive == true || purchase.value == PurchaseState.Polling
        if (fresh || busy) return
        update { it.copy(subscriptionLoading = true) }
        subscriptionJob = viewModelScope.launch {
            // Compared against the snapshot read before launch, so an error is dropped if the
            // snapshot changed during the request.
            val error = billingRepository.getSubscription().failureUnlessSuperseded(current)
            update { it.copy(subscriptionLoading = false, subscriptionError = error) }
        }
    }

    // Ошибка запроса важна, только если снимок подписки с тех пор не сменился.
    private fun Result<*>.failureUnlessSuperseded(before: SubscriptionSnapshot?): AppError? =
        exceptionOrNull()?.takeIf { billingRepository.subscription.value === before }?.toAppError()

    private fun activePlanId(subscription: SubscriptionInfo?, plans: List<BillingPlan>): String? {
        val active = subscription?.subscription?.takeIf { it.isPremiumActive() } ?: return null
        // Matches by name first and falls back to period. An active plan of 30 days with an
        // unknown name selects the first plan with periodDays 30; no match gives null.
        return (plans.firstOrNull { it.name == active.planName } ?: plans.firstOrNull { it.periodDays == active.periodDays })?.id
    }

    // Сохраняем выбор пользователя, если он ещё в наборе; иначе — активный тариф, прежний выбор или самый длинный.
    private fun BillingUiState.withCatalog(subscription: SubscriptionInfo?): BillingUiState {
        val activeId = activePlanId(subscription, catalog)
        val visible = visiblePlans(catalog, activeId)
        // A purchase that is not Idle counts as a choice, so its plan stays selected across
        // catalog updates.
        val hasChoice = planManuallySelected || purchase.value != PurchaseState.Idle
        val explicit = selectedPlanId.takeIf { hasChoice && visible.any { plan -> plan.id == it } }
        // Fallback example: no choice, no active plan, previous selection gone, plans of 30, 90
        // and 365 days → the 365-day plan. Ties keep the first; an empty list gives null.
        val selection = explicit ?: activeId ?: selectedPlanId?.takeIf { visible.any { plan -> plan.id == it } } ?: visible
            .maxByOrNull(BillingPlan::periodDays)
            ?.id
        return copy(plans = visible, selectedPlanId = selection)
    }

    fun subscribe() {
        // The method picker never opens without a selected plan.
        if (currentState.selectedPlanId == null) return
        update { it.copy(methodPickerVisible = true) }
    }

    fun payWith(option: PaymentOption) {
        update { it.copy(methodPickerVisible = false) }
        // The picker is hidden before this check, so it closes even when no plan is selected.
        val planId = currentState.selectedPlanId ?: return
        launchGuarded {
            val user = authRepository.currentUser.first()
            // Uses the account email, then googleEmail; blank counts as missing, and null is
            // passed when both are blank.
            val email = user?.email.orEmpty().ifBlank { user?.googleEmail.orEmpty() }.ifBlank { null }
            // getOrNull drops a checkout failure here, so no page opens.
            billingRepository.checkout(planId, email, option).getOrNull()?.let(::openIssuedPaymentPage)
        }
    }

    private fun launchGuarded(block: suspend () -> Unit) {
        // A second call while one is running is dropped, not queued.
        if (checkoutInFlight) return
        checkoutInFlight = true
        viewModelScope.launch {
            try {
                block()
            } finally {
                // Reset in finally, so an exception or cancellation cannot leave checkout locked.
                checkoutInFlight = false
            }
        }
    }

    fun checkPaymentStatus() {
        billingRepository.onPaymentPageClosed()
    }

    fun reopenPaymentPage() {
        launchGuarded {
            // A null URL ends the block without touching state or opening a page.
            val url = billingRepository.returnToPayment() ?: return@launchGuarded
            update { it.copy(resumePaymentUrl = url) }
            openPaymentPage(url)
        }
    }

    fun dismissPurchase() = billingRepository.resetPurchaseState()

    fun abandonPurchase() {
        viewModelScope.launch { billingRepository.abandonPendingPurchase() }
    }

    private fun openIssuedPaymentPage(outcome: CheckoutOutcome) {
        // Checkouts that activate immediately open no payment page.
        if (!outcome.activatedImmediately) openPaymentPage(outcome.paymentUrl)
    }

    // Редиректы на страницы результата оплаты перехватываются и передаются репозиторию.
    private fun openPaymentPage(url: String) {
        externalUrlOpener.openInWebView(
            url = url,
            onNavigate = { target ->
                val path = urlPathOf(target).lowercase()
                when {
                    path.startsWith("/billing/success") -> {
                        billingRepository.onPaymentRedirect(paidSuccessfully = true)
                        true
                    }

                    path.startsWith("/billing/fail") -> {
                        billingRepository.onPaymentRedirect(paidSuccessfully = false)
                        true
                    }

                    else -> false
                }
            },
            onClosed = { billingRepository.onPaymentPageClosed() },
        )
    }
}
