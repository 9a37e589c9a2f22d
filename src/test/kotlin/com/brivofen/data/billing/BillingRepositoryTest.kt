/*
 * Runs BillingRepository inside BillingStandIn.run, where repository, server and client are in
 * scope. It checks that plans load and that checkout rejects a bad contact. It also follows the
 * purchase state from AwaitingPayment through Processing to Failed, while the subscription stays
 * empty and premium stays off the whole time the order is unpaid.
 */
package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class BillingRepositoryTest {

    @Test
    fun `plans load with a price for each period`() = BillingStandIn.run {
        val plans = repository.getPlans().getOrThrow()
        // Exactly three plans are expected, in the order 30, 180 and 365 days.
        assertEquals(listOf(30, 180, 365), plans.map { it.periodDays })
        assertTrue(plans.all { it.price.amountMinor > 0 && it.price.currency == "RUB" })
    }

    @Test
    fun `checkout issues a payment page and the account stays free until paid`() = BillingStandIn.run {
        // A contact of "buyer" is refused with BuyerContactRequired, while the email address on
        // the next call is accepted.
        val refused = repository.checkout("plus_1m", "buyer", PaymentOption.SBP)
        assertEquals(AppError.Billing.BuyerContactRequired, refused.exceptionOrNull())

        val outcome = repository.checkout("plus_1m", "buyer@example.com", PaymentOption.SBP).getOrThrow()
        assertFalse(outcome.activatedImmediately)
        assertTrue(outcome.paymentUrl.startsWith(server.webBaseUrl + "pay/"))
        assertEquals(PurchaseState.AwaitingPayment(outcome.paymentUrl), repository.purchaseState.value)
        // The payment page itself reports the order as unpaid.
        assertTrue("unpaid" in client.get(outcome.paymentUrl).bodyAsText())

        // A success redirect without payment: the backend keeps answering pending.
        repository.onPaymentRedirect(paidSuccessfully = true)
        // The change to Processing happens asynchronously, so the test waits for it for up to 60
        // seconds.
        withTimeout(60_000) { repository.purchaseState.first { it == PurchaseState.Processing } }
        assertNull(repository.getSubscription().getOrThrow().subscription)
        assertEquals(false, repository.premiumActive.value)
        assertEquals(outcome.paymentUrl, repository.pendingPaymentUrl())
        assertTrue(repository.hasPayablePendingPurchase())

        // Leaving through the payment page's cancel link fails the order.
        client.get(server.webBaseUrl + "billing/fail?checkout=" + outcome.paymentUrl.substringAfterLast('/'))
        repository.onPaymentPageClosed()
        withTimeout(60_000) { repository.purchaseState.first { it is PurchaseState.Failed } }
        // Once the order has failed, no pending URL or payable purchase remains.
        assertNull(repository.pendingPaymentUrl())
        assertFalse(repository.hasPayablePendingPurchase())
    }
}
