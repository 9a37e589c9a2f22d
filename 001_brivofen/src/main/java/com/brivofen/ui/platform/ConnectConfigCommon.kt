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
import com.brivofen.vpn.withVaultDns
import kotlinx.coroutines.flow.first

/** Build the single-hop tunnel config from resolved material (delegates to the shared builder). */
internal fun buildTunnelConfigForProtocol(
    configData: ServerConfigData,
    connectionConfig: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
): String = buildTunnelConfig(configData, connectionConfig, dnsOptions, geoAssets, siteBypass, warn, debug)

/** Build the multi-hop tunnel config from the multi-hop connect response (delegates). */
internal fun buildMultiHopConfigForResponse(
    response: MultiHopConnectResponse,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    debug: (String) -> Unit = {},
): MultiHopTunnelConfig = buildMultiHopTunnelConfig(response, geoAssets, siteBypass, debug)

/**
 * Applies the Vault DNS toggle's current value to [original]; a null [original] stays null.
 *
 * Applied at config-build time rather than inside [buildTunnelConfig] so the builder stays
 * preference-free.
 */
internal suspend fun VaultDnsPreferences.resolveDnsOptions(original: DnsOptions?): DnsOptions? =
    original?.withVaultDns(enabledFlow.first())

/**
 * The user's site-bypass selection as a shared route (null when there is none), read from the
 * current settings. Resolved at config-build time (like [resolveDnsOptions]) so the builder stays
 * preference-free.
 */
internal suspend fun SiteBypassPreferences.readSiteBypassRoute(): SiteBypassRoute? =
    settingsFlow.first().toRouteOrNull()

/**
 * The site-bypass "listed sites only" refusal. Emits the diagnostic through [log] and returns the
 * [AppError.Vpn.EmptySiteWhitelist] to fail the connect with. [logContext] names the caller.
 */
internal fun emptyWhitelistRefusalError(logContext: String, log: (String) -> Unit): AppError.Vpn {
    // Every refusal is logged before the error is returned, so a connect that fails this way
    // always leaves a diagnostic line that names the caller through [logContext].
    log("site bypass: $logContext refused — route mode is ONLY_LISTED with an empty list")
    // Every caller gets the same EmptySiteWhitelist error and [logContext] goes only into the log.
    // Whoever handles the error therefore cannot tell which connect path refused without that log
    // line.
    return AppError.Vpn.EmptySiteWhitelist
}
