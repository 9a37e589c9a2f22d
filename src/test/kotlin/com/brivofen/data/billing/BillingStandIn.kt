package com.brivofen.data.billing

import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import com.brivofen.stubs.billing
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.nio.file.Files
import kotlin.time.Duration.Companion.milliseconds

/** A signed-in account on an in-process stand-in, and the billing classes over it. */
class BillingStandIn(val server: StandInServer) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val client = HttpClient(OkHttp) {
        defaultRequest { header("Authorization", "Bearer token-1") }
    }
    val preferences = DesktopPreferencesStore(File(Files.createTempDirectory("billing").toFile(), "auth.json"))
    val loggedIn = MutableStateFlow(true)
    val repository = BillingRepository(
        api = BillingApi(client, server.apiBaseUrl),
        publicApi = BillingPublicApi(client, server.apiBaseUrl),
        pendingStore = PendingPurchaseStore(preferences),
        isLoggedIn = loggedIn,
        scope = scope,
        pollInterval = 20.milliseconds,
        pollAttempts = 3,
    )

    /**
     * Test only: records that the provider was paid for the account's pending checkout, as the
     * real provider's callback would. Nothing in the stand-in's routes does this.
     */
    fun markPendingCheckoutPaid() {
        server.billing.checkouts.values.single { it.status == "pending" }.apply {
            status = "paid"
            paidAtEpochSeconds = System.currentTimeMillis() / 1000
        }
    }

    companion object {
        fun run(block: suspend BillingStandIn.() -> Unit) = StandInServer(0, 0).start().use { server ->
            val account = Account("acc-1", "1111222233334444")
            server.state.accounts[account.id] = account
            server.state.accessTokens["token-1"] = account
            val standIn = BillingStandIn(server)
            try {
                kotlinx.coroutines.runBlocking { standIn.block() }
            } finally {
                standIn.scope.cancel()
                standIn.client.close()
            }
        }
    }
}
