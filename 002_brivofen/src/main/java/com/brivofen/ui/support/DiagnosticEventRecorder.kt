/*
 * Builds ordered string maps and short lowercase labels for diagnostic entries. They describe a
 * connection attempt, an error, a server, the device environment, a state, a tier and subscription
 * details. The maps come from linkedMapOf, so keys keep the order in which they are put and
 * entries always read in the same sequence.
 */
package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochSecondsAsIsoDate
import com.brivofen.data.VpnServer
import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.platform.VpnController
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock

private const val MILLIS_PER_SECOND = 1000L

/**
 * A multi-hop route takes precedence over the connected server, and with neither the server reads
 * as fastest; protocol is always added last. For a route from DE to NL the result is route "DE →
 * NL" followed by protocol.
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
 * With no app error the code reads unknown and the type reads none; otherwise the type is the
 * simple name of the error's runtime class.
 */
internal fun errorFields(state: VpnConnectionState.Error): Map<String, String> {
    val err = state.appError
    return linkedMapOf(
        "code" to (err?.code ?: "unknown"),
        "type" to (err?.let { it::class.simpleName } ?: "none"),
        "detail" to state.message,
    )
}

/**
 * Returns a mutable LinkedHashMap so connectingFields can append protocol after these keys;
 * address prefers ipAddress, then address, then a question mark.
 */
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
 * Reads none when there is no store record or the record has no state.
 */
fun storeStateLabel(subscription: BillingSubscription): String =
    subscription.store?.state?.name?.lowercase() ?: "none"

fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
