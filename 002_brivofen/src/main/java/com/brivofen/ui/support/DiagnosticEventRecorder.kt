package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochSecondsAsIsoDate
import com.brivofen.data.VpnServer
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.platform.VpnController
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

private const val MILLIS_PER_SECOND = 1000L

/** Logs each change of the merged tier, noting the previously confirmed tier when it flips. */
internal suspend fun recordTierEdges(graph: UiGraph) {
    // Holds the tier from the previous reading only if that reading was confirmed, and null
    // otherwise.
    var confirmedTier: Tier? = null
    // Emits only after both flows have a value. distinctUntilChanged drops repeated (tier,
    // confirmed) pairs, so each log line marks a real change.
    combine(
        graph.subscriptionSource.tier,
        graph.subscriptionSource.tierConfirmed,
    ) { tier, confirmed ->
        tier to confirmed
    }
        .distinctUntilChanged()
        .collect { (tier, confirmed) ->
            val fields = linkedMapOf(
                "tier" to tierLabel(tier),
                "confirmed" to confirmed.toString(),
            )
            val before = confirmedTier
            if (confirmed && before != null && before != tier) {
                fields["was"] = tierLabel(before)
            }
            // An unconfirmed reading clears the memory. So "was" appears only when two confirmed
            // readings in a row differ, e.g. confirmed free then confirmed premium.
            confirmedTier = confirmed.takeIf { it }?.let { tier }
            // The billing end date is read at log time and not observed, so a billing change alone
            // never adds a line.
            fields["until"] = graph.billingRepository.subscription.value?.info?.subscription?.premiumUntilEpochSeconds
                ?.let { subscriptionEndDate(it) } ?: "unknown"
            DiagnosticLog.info(DiagnosticCategory.SUBSCRIPTION, "Tier", fields)
        }
}

/**
 * A multi-hop route takes priority over the connected server. With neither, the server reads as
 * "fastest".
 */
internal fun connectingFields(controller: VpnController, protocol: String): Map<String, String> {
    val route = controller.multiHopTarget.value
    val fields = when {
        route != null -> linkedMapOf("route" to "${route.entryCountry} → ${route.exitCountry}")
        else -> controller.connectedServer.value?.let { serverFields(it) } ?: linkedMapOf("server" to "fastest")
    }
    fields["protocol"] = protocol
    return fields
}

/**
 * An error without an app error logs code "unknown" and type "none".
 */
internal fun errorFields(state: VpnConnectionState.Error): Map<String, String> {
    val err = state.appError
    return linkedMapOf(
        "code" to (err?.code ?: "unknown"),
        "type" to (err?.let { it::class.simpleName } ?: "none"),
        "detail" to state.message,
    )
}

fun serverFields(server: VpnServer): LinkedHashMap<String, String> = linkedMapOf(
    "server" to server.id,
    "country" to server.countryCode,
    "city" to server.city,
    "pool" to server.tier.name.lowercase(),
    "load" to "${server.load}%",
    "address" to (server.ipAddress ?: server.address ?: "?"),
)

fun environmentFields(environment: SupportEnvironment): Map<String, String> = linkedMapOf(
    "platform" to environment.platform,
    "os" to environment.osVersion,
    "model" to environment.deviceModel,
    "arch" to environment.architecture,
    "build" to environment.buildType,
    "engine" to environment.engine,
    "network" to environment.networkType,
    "timezone" to environment.timeZone,
)

/** Short lowercase label for a connection state; errors carry their code. */
fun stateLabel(state: VpnConnectionState): String = when (state) {
    VpnConnectionState.Connecting -> "connecting"
    is VpnConnectionState.Connected -> "connected"
    VpnConnectionState.Disconnecting -> "disconnecting"
    VpnConnectionState.Disconnected -> "disconnected"
    is VpnConnectionState.Error -> "error ${state.appError?.code ?: "unknown"}"
}

fun tierLabel(tier: Tier): String = when (tier) {
    Tier.Premium -> "premium"
    Tier.Free -> "free"
}

/** Formats an end date; zero or a negative value means no date and reads as a dash. */
fun subscriptionEndDate(epochSeconds: Long): String =
    if (epochSeconds > 0L) formatEpochSecondsAsIsoDate(epochSeconds) else "—"

/**
 * A missing store or store state reads as "none".
 */
fun storeStateLabel(subscription: BillingSubscription): String =
    subscription.store?.state?.name?.lowercase() ?: "none"

fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
