package com.brivofen.ui.platform

import com.brivofen.core.error.AppError
import com.brivofen.data.server.ConnectOutcome
import com.brivofen.data.server.ConnectionCandidate
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.workingset.OfflineConnection
import com.brivofen.data.workingset.WorkingSetConnectSource
import com.brivofen.ui.platform.tunnel.CoreDeadline
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.vpn.XrayConfig
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class DesktopVpnController(
    private val serverRepository: ServerRepository,
    private val vaultDnsPreferences: VaultDnsPreferences,
    private val siteBypassPreferences: SiteBypassPreferences,
    private val workingSetConnectSource: WorkingSetConnectSource,
) : VpnController {

    /**
     * Fetches the server config for an API candidate and starts the core with it.
     * Returns null when the deadline leaves less than [MIN_CORE_BUDGET] for the core.
     */
    private suspend fun attemptApiCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? {
        val configResult = serverRepository.getServerConfig(
            candidate.server.id,
            candidate.protocol.toPinValue(),
        )
        // Checked before reading the result, so a fetch interrupted by cancellation propagates
        // instead of being reported as CONFIG_ERROR.
        coroutineContext.ensureActive()
        val configData = configResult.getOrElse {
            return Attempt.Failed(it, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        // The fetch itself uses up part of the deadline, so the remaining time is measured only
        // after it returns. Null leaves the decision about a too-short budget to the caller.
        val outOfTime = CoreDeadline.remainingMillis(deadline) < MIN_CORE_BUDGET.inWholeMilliseconds
        if (outOfTime) {
            return null
        }
        return startFromConfig(tunnel, configData, deadline)
    }

    /**
     * Builds a config from the locally stored working set for an offline candidate and
     * starts the core with it. Returns null when the deadline leaves less than
     * [MIN_CORE_BUDGET] for the core.
     */
    private suspend fun attemptOfflineCandidate(
        tunnel: DesktopTunnel,
        candidate: ConnectionCandidate,
        deadline: Long,
    ): Attempt? {
        // runCatching also catches CancellationException, which is why the failure handler below
        // rethrows it.
        val configResult = runCatching {
            // A server or protocol missing from the working set is turned into ConfigInvalid, so
            // it is reported as CONFIG_ERROR like any other build failure.
            val connection = workingSetConnectSource.resolve(candidate.server.id, candidate.protocol)
                ?: throw AppError.Vpn.ConfigInvalid
            buildOfflineConfig(tunnel, connection)
        }
        val config = configResult.getOrElse { failure ->
            // Cancellation must propagate instead of being reported as a config error.
            if (failure is CancellationException) {
                throw failure
            }
            return Attempt.Failed(failure, ConnectOutcome.CONFIG_ERROR, FailureSignal.NEUTRAL)
        }
        // Checked again after the config is built, before spending the deadline on starting the
        // core.
        coroutineContext.ensureActive()
        val outOfTime = CoreDeadline.remainingMillis(deadline) < MIN_CORE_BUDGET.inWholeMilliseconds
        if (outOfTime) {
            return null
        }
        return startCore(tunnel, config, deadline)
    }

    /**
     * Builds the core config string for a stored connection, applying the site bypass
     * route and the resolved DNS options.
     */
    private suspend fun buildOfflineConfig(tunnel: DesktopTunnel, connection: OfflineConnection): String {
        // With no site bypass route the connection is refused rather than built without it. Inside
        // runCatching, this surfaces as a CONFIG_ERROR attempt.
        val siteBypass = readSiteBypassRoute(siteBypassPreferences) ?: throw emptyWhitelistRefusal()
        val geoAssets = geoAssets(tunnel)
        // Both branches replace the stored DNS options with the resolved ones on a copy, leaving
        // the stored params as they were.
        return when (connection) {
            is OfflineConnection.XrayConnection -> XrayConfig.buildXrayConfig(
                connection.params.copy(
                    dnsOptions = resolveDnsOptions(vaultDnsPreferences, connection.params.dnsOptions),
                ),
                geoAssets,
                null,
                siteBypass,
            )
            is OfflineConnection.Hysteria2Connection -> XrayConfig.buildHysteria2Config(
                connection.params.copy(
                    dnsOptions = resolveDnsOptions(vaultDnsPreferences, connection.params.dnsOptions),
                ),
                geoAssets,
                null,
                siteBypass,
            )
        }
    }
}
