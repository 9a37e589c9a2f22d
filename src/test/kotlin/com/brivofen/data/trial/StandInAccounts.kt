package com.brivofen.data.trial

import com.brivofen.data.auth.TestDevice
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** An app installation on the in-process stand-in: its account session, a client bearing its token, preferences and scope. */
class StandInAccount(val server: StandInServer, name: String) {
    private val device = TestDevice(server, name)
    val auth = device.auth
    val client = HttpClient(OkHttp).also { client ->
        client.plugin(HttpSend).intercept { request ->
            device.tokens.accessToken()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
            execute(request)
        }
    }
    val preferences = DesktopPreferencesStore(Files.createTempFile("prefs", ".json").toFile().apply { delete() })
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The stand-in's record of the signed-in account. */
    val account: Account get() = server.state.accessTokens.getValue(device.tokens.accessToken()!!)

    /** Creates an account here (which signs in) and gives it [tier] on the stand-in. */
    suspend fun signUp(tier: String = "free") {
        device.createAccount()
        account.tier = tier
    }
}

/** Runs [block] against a fresh stand-in; the installations' scopes and clients end with it. */
fun withStandIn(block: suspend StandInServer.(accounts: MutableList<StandInAccount>) -> Unit) {
    val accounts = mutableListOf<StandInAccount>()
    StandInServer(0, 0).start().use { server ->
        try {
            runBlocking { server.block(accounts) }
        } finally {
            accounts.forEach { it.scope.cancel(); it.client.close() }
        }
    }
}
