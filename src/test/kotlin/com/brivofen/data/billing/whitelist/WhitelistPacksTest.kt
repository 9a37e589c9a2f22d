package com.brivofen.data.billing.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingStandIn
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class WhitelistPacksTest {

    @Test
    fun `packs are sold to premium accounts only, through the payment page`() = BillingStandIn.run {
        var activations = 0
        val packs = WhitelistPacks(
            client = WhitelistPackApi(client, server.apiBaseUrl),
            authPreferencesStore = preferences,
            isLoggedIn = MutableStateFlow(true),
            onActivated = { activations++ },
            appScope = scope,
            pollInterval = 20.milliseconds,
            pollAttempts = 3,
        )
        val free = packs.catalog.refresh().getOrThrow()
        assertFalse(free.offered)
        val pack = free.packs.first { it.kind == WhitelistPackKind.PACK }
        assertEquals(
            AppError.Billing.WhitelistPackPremiumRequired,
            packs.purchases.checkout(pack, "buyer@example.com", PaymentOption.SBP).exceptionOrNull(),
        )

        repository.checkout("plus_1m", "buyer@example.com", PaymentOption.SBP).getOrThrow()
        markPendingCheckoutPaid()
        assertTrue(packs.catalog.refresh().getOrThrow().offered)

        val outcome = packs.purchases.checkout(pack, "buyer@example.com", PaymentOption.SBP).getOrThrow()
        assertTrue(outcome.paymentUrl.startsWith(server.webBaseUrl + "pay/"))
        withTimeout(5_000) {
            packs.purchases.attempt.first { it == WhitelistPackAttempt(PurchaseState.AwaitingPayment(outcome.paymentUrl), pack.id) }
        }
        packs.purchases.onPaymentPage(PaymentPageEvent.CLOSED)
        withTimeout(5_000) { packs.purchases.attempt.first { it.phase == PurchaseState.Processing } }
        assertEquals(0, activations)
    }
}
