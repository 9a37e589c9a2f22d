/*
 * Builds a dead-tunnel healer from the UI graph's VPN controller, auth repository and entitlement
 * refresh, then runs it.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.DeadTunnelHealer
import kotlinx.coroutines.CoroutineScope

/** SharedBrivoFenRoot effect that runs a [DeadTunnelHealer]. */
internal class TunnelHealerRunner(
    private val graph: UiGraph,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each invocation builds a new healer.
        DeadTunnelHealer(
            graph.vpnController,
            graph.authRepository,
            graph.entitlementRefresh,
        ).run()
    }
}
