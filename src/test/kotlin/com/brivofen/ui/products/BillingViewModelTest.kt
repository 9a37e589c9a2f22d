/*
 * Drives BillingViewModel end to end after a web sign-in. Plans load and the longest one is
 * preselected. Paying opens a payment page through the app's URL opener. The subscription
 * activates only after the pending checkout is marked paid.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingStandIn
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

class BillingViewModelTest : StandInViewModelTest() {

    @Test
    fun `the products tab shows priced plans, paying opens the payment page and the account stays free until paid`() = withStandIn {
        val app = app()
        val shell = app.sharedAuthViewModel()
        app.signInOnWeb("buyer@mail.test")
        // Waits until the shared auth state holds the signed-in user, so the view model starts out
        // authenticated.
        shell.uiState.first { it.currentUser != null }
        val vm = BillingViewModel(app.data.billingRepository, app.data.authRepository, app.urlOpener)

        vm.onScreenActive()
        val shown = vm.state.first { it.plans.isNotEmpty() && !it.plansLoading && !it.subscriptionLoading }
        assertTrue(shown.plans.all { it.price.amountMinor > 0 })
        assertNull(shown.subscription?.subscription)

        assertEquals(shown.plans.maxBy { it.periodDays }.id, shown.selectedPlanId, "the longest plan is offered first")
        vm.selectPlan(shown.plans.minBy { it.periodDays }.id)
        vm.subscribe()
        // subscribe only opens the method picker; no payment starts until payWith is called.
        assertTrue(vm.state.value.methodPickerVisible)
        vm.payWith(PaymentOption.SBP)
        val page = vm.state.first { it.resumePaymentUrl != null }.resumePaymentUrl!!
        // app.opened records every URL handed to the opener, and it must hold exactly this page.
        eventually { app.opened == listOf(page) }
        assertTrue(page.startsWith(webBaseUrl + "pay/"), page)
        // A check made before payment leaves the account free and the purchase not activated.
        vm.checkPaymentStatus()
        assertNull(app.data.billingRepository.getSubscription().getOrThrow().subscription)
        assertTrue(vm.purchase.value !is PurchaseState.Activated)

        // Marks the checkout paid through a separate BillingStandIn, then cancels its scope and
        // closes its client.
        BillingStandIn(this).run { markPendingCheckoutPaid(); scope.cancel(); client.close() }
        vm.checkPaymentStatus()
        vm.purchase.first { it == PurchaseState.Activated }
        assertEquals("active", vm.state.first { it.subscription?.subscription != null }.subscription?.subscription?.status)
    }
}
