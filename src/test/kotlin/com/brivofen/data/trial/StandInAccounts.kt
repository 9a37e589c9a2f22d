package com.brivofen.data.trial

import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.stubs.Account
import com.brivofen.stubs.StandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** A signed-in account on the in-process stand-in: its client, preferences and coroutine scope. */
class StandInAccount(val server: StandInServer, id: String, tier: String = "free") {
    val account = Account(id, "1000$id").also {
        it.tier = tier
        server.state.accounts[id] = it
        server.state.accessTokens["token-$id"] = it
    }
    val client = HttpClient(OkHttp) { defaultRequest { header("Authorization", "Bearer token-$id") } }
    val preferences = DesktopPreferencesStore(Files.createTempFile("prefs", ".json").toFile().apply { delete() })
    val loggedIn = MutableStateFlow(true)
    val signIn = object : SignInState {
        override val isLoggedIn = loggedIn
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}

/** Runs [block] against a fresh stand-in; the accounts' scopes end with it. */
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
