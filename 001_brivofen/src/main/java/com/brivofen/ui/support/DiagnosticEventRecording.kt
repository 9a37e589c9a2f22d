/*
 * Turns the app graph's state and event flows into diagnostic log entries, with one long-running
 * collector per area. start launches every recorder once in the application scope. The recorders
 * that watch more than one flow launch child coroutines for the extra flows. State shared between
 * recorders is limited to protocolSetting: the settings recorder writes it, and the tunnel
 * recorder reads it for its payloads. Each recorder passes a category, a message and a small
 * string map to DiagnosticLog.
 */
package com.brivofen.ui.support

import com.brivofen.data.VpnServer
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.di.UiGraph
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Turns live app signals (tunnel, server, network, account, subscription and
 * settings) into [DiagnosticLog] events. It only observes; the values and
 * decisions already exist in the real objects. Started once from the
 * application graph; later calls to [start] do nothing.
 */
object DiagnosticEventRecorder {

    /**
     * compareAndSet lets only the first caller through, even when two threads race, so the
     * collectors are never launched twice.
     */
    private val started = AtomicBoolean(false)

    /** The outcome of the most recent connect/disconnect request, for the
     * support screen. In-memory only. */
    internal val _lastError = MutableStateFlow<SupportLastError?>(null)
    val lastError: StateFlow<SupportLastError?> = _lastError.asStateFlow()

    /** The tunnel protocol in force, for richer state-event payloads. */
    @Volatile
    internal var protocolSetting: String = "?"

    /**
     * Each recorder suspends in a collect for as long as its flow keeps running, so each one needs
     * its own coroutine; run one after another, the first would block the rest.
     */
    fun start(graph: UiGraph) {
        if (!started.compareAndSet(false, true)) return
        val scope = graph.appScope
        scope.launch { recordEnvironment(graph) }
        scope.launch { recordTunnel(graph) }
        scope.launch { recordServer(graph) }
        scope.launch { recordRefusals(graph) }
        scope.launch { recordNetwork(graph) }
        scope.launch { recordAccount(graph) }
        scope.launch { recordSubscription(graph) }
        scope.launch { recordSettings(graph) }
    }

    internal suspend fun recordEnvironment(graph: UiGraph) {
        // Wait until the log is installed, then record each time it gets enabled.
        DiagnosticLog.installed.first { it }
        DiagnosticLog.enabled.filter { it }.collect {
            // Only the host of the configured base URL is logged; hostOrRaw falls back to the
            // whole string when there is no host.
            val client = graph.appConfig.apiBaseUrl.hostOrRaw()
            DiagnosticLog.info(DiagnosticCategory.APP, "App launched", mapOf("api" to client))
        }
    }

    internal suspend fun recordTunnel(graph: UiGraph) {
        val controller = graph.vpnController
        // Holds the time of the first state emission that saw a server, and resets it to null when
        // a later emission sees none. For example, set at 1000 and cleared at 6000, it yields
        // connectedForMs "5000".
        var connectedAt: Long? = null
        var first = true
        controller.state.collect { state ->
            val fields = linkedMapOf("state" to state.toString(), "protocol" to protocolSetting)
            // The server is read as a snapshot each time the state changes; a server change with
            // no state change produces no entry here.
            val server = controller.connectedServer.value
            val now = System.currentTimeMillis()
            if (server != null) {
                if (connectedAt == null) connectedAt = now
                fields["server"] = server.id
            } else {
                connectedAt?.let { fields["connectedForMs"] = (now - it).toString() }
                connectedAt = null
            }
            DiagnosticLog.info(
                DiagnosticCategory.TUNNEL,
                if (first) "Initial tunnel state" else "Tunnel state changed",
                fields
            )
            // Only the very first emission gets the "Initial" message.
            first = false
        }
    }

    internal suspend fun recordServer(graph: UiGraph) {
        graph.vpnController.connectedServer
            .filterNotNull()
            .distinctUntilChanged { old: VpnServer, new: VpnServer -> old.id == new.id }
            .collect { server ->
                DiagnosticLog.info(
                    DiagnosticCategory.TUNNEL,
                    "Connected server",
                    mapOf("server" to server.id)
                )
            }
    }

    internal suspend fun recordRefusals(graph: UiGraph) {
        val controller = graph.vpnController
        controller.connectRefusals.collect { refusal ->
            DiagnosticLog.warning(
                DiagnosticCategory.TUNNEL,
                "Connect refused",
                mapOf("reason" to refusal.toString())
            )
        }
    }

    internal suspend fun recordNetwork(graph: UiGraph) {
        // The tunnel field is the controller state at the moment the network changes, not a live
        // value.
        graph.networkMonitor.isNetworkAvailable.collect { available ->
            DiagnosticLog.info(
                DiagnosticCategory.NETWORK,
                if (available) "Network available" else "Network lost",
                mapOf("tunnel" to graph.vpnController.state.value.toString())
            )
        }
    }

    internal suspend fun recordAccount(graph: UiGraph) {
        val auth = graph.authRepository
        // The first two collectors run as separate children so that the combine below can hold
        // this coroutine.
        graph.appScope.launch {
            auth.pendingLogoutReason.filterNotNull().collect { reason ->
                DiagnosticLog.warning(
                    DiagnosticCategory.AUTH,
                    "Session ended by the server",
                    linkedMapOf("reason" to reason.name)
                )
            }
        }
        graph.appScope.launch {
            // Skip the initial value so only real sign-in/sign-out changes are logged.
            auth.isLoggedIn.drop(1).collect { signedIn ->
                DiagnosticLog.info(DiagnosticCategory.AUTH, if (signedIn) "Signed in" else "Signed out")
            }
        }
        // Reducing the user to present or absent means a changed user object with the same
        // presence and scope logs nothing. For example, (true, false) followed by (true, false)
        // gives one entry.
        combine(auth.currentUser, auth.isScoped) { user, scoped -> Pair(user != null, scoped) }
            .distinctUntilChanged()
            .collect { (hasUser, scoped) ->
                DiagnosticLog.info(
                    DiagnosticCategory.AUTH,
                    "Account state",
                    mapOf("user" to hasUser.toString(), "scoped" to scoped.toString())
                )
            }
    }

    internal suspend fun recordSubscription(graph: UiGraph) {
        graph.appScope.launch {
            graph.billingRepository.purchaseErrors.collect { error ->
                DiagnosticLog.warning(
                    DiagnosticCategory.SUBSCRIPTION,
                    "Purchase failed",
                    mapOf("error" to error.toString())
                )
            }
        }
        // The kind is the lowercased simple class name. A null subscription or a class without a
        // simple name is filtered out, so losing a subscription adds no entry.
        graph.billingRepository.subscription
            .map { subscription -> subscription?.let { it::class.simpleName } }
            .filterNotNull()
            .map { kind -> kind.lowercase() }
            .distinctUntilChanged()
            .collect { kind ->
                DiagnosticLog.info(DiagnosticCategory.SUBSCRIPTION, "Subscription", mapOf("kind" to kind))
            }
    }

    internal suspend fun recordSettings(graph: UiGraph) {
        // Two collectors share this flow: this one keeps the tunnel payload's protocol current
        // from the first value on, and the next one logs only the changes after it.
        graph.appScope.launch {
            graph.protocolPreferences.protocolFlow.collect { protocol ->
                protocolSetting = protocol.toString()
            }
        }
        graph.appScope.launch {
            graph.protocolPreferences.protocolFlow.drop(1).collect { protocol ->
                DiagnosticLog.info(
                    DiagnosticCategory.SETTINGS,
                    "Protocol changed",
                    mapOf("protocol" to protocol.toString())
                )
            }
        }
        // Settings are compared by their string form, so only changes that alter toString are
        // logged.
        graph.siteBypassPreferences.settingsFlow
            .map { settings -> settings.toString() }
            .distinctUntilChanged()
            .collect { settings ->
                DiagnosticLog.info(DiagnosticCategory.SETTINGS, "Site bypass settings", mapOf("settings" to settings))
            }
    }
}

/** The host of a URL, or the text itself when it has none. */
private fun String.hostOrRaw(): String = runCatching { java.net.URI(this).host }.getOrNull() ?: this
