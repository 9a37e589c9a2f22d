package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochSecondsAsIsoDate
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.platform.VpnController
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock

/** Milliseconds per second. */
private const val MILLIS_PER_SECOND = 1_000L

/**
 * Fields describing a connect attempt for the VPN breadcrumb: the configured multi-hop route if
 * any, otherwise the connected or fastest server, plus the wire [protocol].
 */
private fun connectingFields(controller: VpnController, protocol: String): Map<String, String> {
    // A configured multi-hop route takes precedence over any connected server in the breadcrumb.
    val route = controller.multiHopTarget.value
    val fields =
        if (route != null) {
            // Only the entry and exit countries are recorded for a route, not its servers.
            linkedMapOf("route" to "${route.entryCountry} → ${route.exitCountry}")
        } else {
            // With no route and no connected server, the attempt is recorded as "fastest".
            controller.connectedServer.value?.let(::serverFields) ?: linkedMapOf("server" to "fastest")
        }
    // Both branches yield a LinkedHashMap, so this mutation works and protocol stays the last key.
    fields["protocol"] = protocol
    return fields
}

/** The breadcrumb fields of a connection failure: the AppError code, its type and the message. */
private fun errorFields(state: VpnConnectionState.Error): Map<String, String> =
    linkedMapOf(
        "code" to (state.appError?.code ?: "unknown"),
        "type" to (state.appError?.let { it::class.simpleName } ?: "none"),
        "detail" to state.message,
    )

/** A coarse, stable summary of a [VpnServer] — never auth, key, preshared, or DNS material. */
fun serverFields(server: VpnServer): LinkedHashMap<String, String> =
    linkedMapOf(
        "server" to server.id,
        "country" to server.countryCode,
        "city" to server.city,
        "pool" to server.tier.name.lowercase(),
        "load" to "${server.load}%",
        "address" to (server.ipAddress ?: server.address ?: "?"),
    )

/**
 * The host facts for the diagnostic trail: platform, OS version, device model, architecture,
 * build type, engine, network type and time zone.
 */
fun environmentFields(environment: SupportEnvironment): Map<String, String> =
    linkedMapOf(
        "platform" to environment.platform,
        "os" to environment.osVersion,
        "model" to environment.deviceModel,
        "arch" to environment.architecture,
        "build" to environment.buildType,
        "engine" to environment.engine,
        "network" to environment.networkType,
        "timezone" to environment.timeZone,
    )

/** A short tag for the connection state, without exposing tunnel material. */
fun stateLabel(state: VpnConnectionState): String =
    when (state) {
        is VpnConnectionState.Connected -> "connected"
        // This when is an expression, so every state must be listed, and a new state will not
        // compile until it gets a label.
        VpnConnectionState.Connecting -> "connecting"
        VpnConnectionState.Disconnected -> "disconnected"
        VpnConnectionState.Disconnecting -> "disconnecting"
        is VpnConnectionState.Error -> "error ${state.appError?.code ?: "unknown"}"
    }

/** A stable tag for a [Tier] value. */
fun tierLabel(tier: Tier): String =
    when (tier) {
        // Fixed lowercase strings rather than Tier.name keep the labels stable if a constant is
        // renamed.
        Tier.Premium -> "premium"
        Tier.Free -> "free"
    }

/** The expiry formatted as an ISO date, or a dash when [epochSeconds] is not positive. */
fun subscriptionEndDate(epochSeconds: Long): String =
    if (epochSeconds > 0L) {
        // Only positive seconds are formatted; zero or negative values yield the dash below.
        formatEpochSecondsAsIsoDate(epochSeconds)
    } else {
        "—"
    }

/** The current wall-clock time in epoch milliseconds. */
fun nowMillis(): Long = Clock.System.now().toEpochMilliseconds()
