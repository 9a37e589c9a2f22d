/*
 * Turns server responses, stored offline connections and user preferences into the engine config
 * used to connect. The two suspend readers take only the current value of each preference flow, so
 * every call is a one-time snapshot rather than a subscription. Their results feed the builders,
 * which mostly hand off to shared builders with the same arguments. The builders require a
 * non-null SiteBypassRoute, so a null from readSiteBypassRoute must be dealt with by the caller
 * first.
 */
package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import com.brivofen.data.server.MultiHopConnectResponse
import com.brivofen.data.server.ServerConfigData
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.workingset.OfflineConnection
import com.brivofen.vpn.MultiHopTunnelConfig
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.XrayConfig
import com.brivofen.vpn.XrayGeoAssets
import com.brivofen.vpn.buildMultiHopTunnelConfig
import com.brivofen.vpn.buildTunnelConfig
import com.brivofen.vpn.toRouteOrNull
import com.brivofen.vpn.warnIfInsecureTlsUnsupported
import kotlinx.coroutines.flow.first

/**
 * Builds the per-protocol connect config via the shared
 * [buildTunnelConfig] dispatch. Only the warn/debug sinks are supplied
 * by the caller.
 */
fun buildTunnelConfigForProtocol(
    configData: ServerConfigData,
    connectionConfig: ConnectionConfig,
    dnsOptions: DnsOptions?,
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    warn: (String) -> Unit,
    debug: (String) -> Unit = {},
    paymentViaTunnel: Boolean = false,
): String = buildTunnelConfig(
    configData = configData,
    connectionConfig = connectionConfig,
    dnsOptions = dnsOptions,
    geoAssets = geoAssets,
    siteBypass = siteBypass,
    warn = warn,
    debug = debug,
    paymentViaTunnel = paymentViaTunnel,
)

/**
 * Renders a stored [OfflineConnection] into the engine blob through the
 * [XrayConfig] builders, with [dnsOptions] substituted into the stored
 * params.
 *
 * Hysteria2 keeps its insecure-TLS downgrade warning when a [warn] sink
 * is given.
 */
fun OfflineConnection.toEngineConfig(
    geoAssets: XrayGeoAssets,
    siteBypass: SiteBypassRoute,
    dnsOptions: DnsOptions?,
    warn: ((String) -> Unit)? = null,
    paymentViaTunnel: Boolean = false,
): String = when (this) {
    is OfflineConnection.XrayConnection -> XrayConfig.buildXrayConfig(
        params.copy(dnsOptions = dnsOptions),
        geoAssets,
        null,
        siteBypass,
        paymentViaTunnel = paymentViaTunnel,
    )
    is OfflineConnection.Hysteria2Connection -> {
        // The copy always replaces the stored DNS options, so passing null clears whatever DNS the
        // offline params held instead of keeping it.
        val p = params.copy(dnsOptions = dnsOptions)
        // The check runs only when a sink is given. It reads the substituted params, so the
        // warning reflects exactly what the builder receives.
        warn?.let { p.warnIfInsecureTlsUnsupported(it) }
        // Receives the same geo assets, bypass route and payment flag as the Xray branch, with
        // null again as the third argument.
        XrayConfig.buildHysteria2Config(
            p,
            geoAssets,
            null,
            siteBypass,
            paymentViaTunnel = paymentViaTunnel,
        )
    }
}

/**
 * Renders a [MultiHopConnectResponse] into the multi-hop tunnel config
 * through the shared [buildMultiHopTunnelConfig] builder.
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
 * Resolves the session-level DNS options: the server-provided option,
 * or the user's custom DNS settings depending on whether the feature is
 * enabled.
 */
suspend fun VaultDnsPreferences.resolveDnsOptions(original: DnsOptions?): DnsOptions? =
    customDnsFlow.first().resolve(original, enabledFlow.first())

/**
 * Reads the user's current site-bypass settings and maps them to a
 * [SiteBypassRoute], or `null` when no route applies.
 */
suspend fun SiteBypassPreferences.readSiteBypassRoute(): SiteBypassRoute? =
    settingsFlow.first().toRouteOrNull()

/**
 * Logs the empty-whitelist refusal and returns the error the caller
 * surfaces.
 */
fun emptyWhitelistRefusalError(
    logContext: String,
    log: (String) -> Unit,
): AppError.Vpn {
    // The message is fixed and only logContext changes per caller. Nothing is thrown: the caller
    // gets back the same EmptySiteWhitelist error every time and decides how to surface it.
    log("site bypass: $logContext refused — route mode is ONLY_LISTED with an empty list")
    return AppError.Vpn.EmptySiteWhitelist
}
