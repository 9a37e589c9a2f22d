package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.vpn.MultiHopTunnelConfig
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.XrayGeoAssets
import com.brivofen.vpn.buildMultiHopTunnelConfig
import com.brivofen.vpn.buildTunnelConfig
import com.brivofen.vpn.toRouteOrNull

import kotlinx.coroutines.flow.first

/**
 * Single-hop config build: hands the server config, connection config, DNS
 * options, geo assets and site-bypass route to [buildTunnelConfig].
 */
fun buildTunnelConfigForProtocol(
    configData: ServerConfigData,
    connectionConfig: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
): String = buildTunnelConfig(
    configData,
    connectionConfig,
    dnsOptions,
    geoAssets,
    siteBypass,
    warn,
    debug,
)

/**
 * Multi-hop config build. Mirrors
 * [buildTunnelConfigForProtocol]'s shape on the single-hop path; the only
 * difference is the response type (MultiHopConnectResponse) and the
 * underlying assembler ([buildMultiHopTunnelConfig]).
 */
fun buildMultiHopConfigForResponse(
    response: MultiHopConnectResponse,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    dnsOptions: DnsOptions? = null,
    debug: (String) -> Unit = {},
): MultiHopTunnelConfig = buildMultiHopTunnelConfig(
    response = response,
    geoAssets = geoAssets,
    siteBypass = siteBypass,
    dnsOptions = dnsOptions,
    debug = debug,
)

/**
 * Resolves the `DnsOptions` to hand the tunnel builder from the saved custom
 * DNS settings and whether custom DNS is currently enabled.
 */
suspend fun VaultDnsPreferences.resolveDnsOptions(original: DnsOptions?): DnsOptions =
    customDnsFlow.first().resolve(original, enabledFlow.first())

/**
 * Client-local website routing: reads the current site-bypass settings and
 * turns them into a route, or null.
 */
suspend fun SiteBypassPreferences.readSiteBypassRoute(): SiteBypassRoute? =
    settingsFlow.first().toRouteOrNull()

/**
 * The "only listed" + zero-entries safety rule, surfaced as
 * `AppError.Vpn.EmptySiteWhitelist`. `logContext` names which caller
 * refused, for support diagnostics.
 */
fun emptyWhitelistRefusalError(logContext: String, log: (String) -> Unit): AppError.Vpn {
    // Logged before returning because the returned error is the same object for every caller, so
    // only the log says which caller refused.
    log("site bypass: $logContext refused — route mode is ONLY_LISTED with an empty list")
    // Returned, not thrown, so each caller decides how to surface the refusal.
    return AppError.Vpn.EmptySiteWhitelist
}
