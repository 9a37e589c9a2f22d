package com.brivofen.data.billing.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingStandIn
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.trial.SignInState
import com.brivofen.data.whitelist.WhitelistFreeClaimApi
import com.brivofen.data.whitelist.WhitelistFreeClaimResult
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistQuotaApi
import com.brivofen.data.whitelist.WhitelistQuotaRoutes
import com.brivofen.data.whitelist.whitelistQuotaRepository
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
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
        withTimeout(60_000) {
            packs.purchases.attempt.first { it == WhitelistPackAttempt(PurchaseState.AwaitingPayment(outcome.paymentUrl), pack.id) }
        }
        packs.purchases.onPaymentPage(PaymentPageEvent.CLOSED)
        withTimeout(60_000) { packs.purchases.attempt.first { it.phase == PurchaseState.Processing } }
        assertEquals(0, activations)
    }

    @Test
    fun `a used-up allowance refuses the whitelist legs until a paid pack adds its bytes`() = BillingStandIn.run {
        val signIn = object : SignInState { override val isLoggedIn = loggedIn }
        val quota = whitelistQuotaRepository(WhitelistQuotaRoutes(WhitelistQuotaApi(client, server.apiBaseUrl)), preferences, signIn, scope)
        val claims = WhitelistFreeClaims(WhitelistFreeClaimApi(client, server.apiBaseUrl), { "desk" }, preferences, quota, loggedIn, {})
        val servers = ServerRepository(
            ServerApi(client, server.apiBaseUrl), databaseBuilder(Files.createTempDirectory("db").toFile()).build().vpnServerDao(), scope,
        )
        val packs = WhitelistPacks(
            WhitelistPackApi(client, server.apiBaseUrl), preferences, loggedIn, { quota.refresh() }, scope, 20.milliseconds, 50,
        )
        suspend fun spend(bytes: Long) =
            client.post(server.apiBaseUrl + "internal/whitelist/usage") { setBody("""{"accountId":"acc-1","bytes":$bytes}""") }
        suspend fun refusal() = servers.getXdriveConfig("de-fra-1").exceptionOrNull()

        assertEquals(WhitelistFreeClaimResult.Claimed, claims.claim())
        spend(100_000_000L)
        val free = assertIs<AppError.Vpn.WhitelistQuotaExceeded>(refusal())
        assertEquals(100_000_000L to "free", free.limitBytes to free.plan)

        repository.checkout("plus_1m", "buyer@example.com", PaymentOption.SBP).getOrThrow()
        markPendingCheckoutPaid()
        val pack = packs.catalog.refresh().getOrThrow().packs.first { it.id == "wl_10g" }
        spend(9_900_000_000L)
        assertEquals("premium", assertIs<AppError.Vpn.WhitelistQuotaExceeded>(refusal()).plan)

        packs.purchases.checkout(pack, "buyer@example.com", PaymentOption.SBP).getOrThrow()
        markPendingCheckoutPaid()
        packs.purchases.onPaymentPage(PaymentPageEvent.SUCCESS_REDIRECT)
        withTimeout(60_000) { packs.purchases.attempt.first { it.phase == PurchaseState.Activated } }
        assertEquals(10_000_000_000L, quota.state.value?.remainingBytes)
        assertNull(quota.exhaustedRefusal())
        assertNull(refusal())
    }
}
