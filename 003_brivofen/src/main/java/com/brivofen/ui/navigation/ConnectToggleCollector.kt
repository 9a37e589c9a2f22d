/*
 * Flow collector that, for each emitted Unit, has the session gate run ensurePrepared with the
 * view model's toggleConnection.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.VpnSessionGate
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectToggleCollector(
    private val sessionGate: VpnSessionGate,
    private val mainViewModel: SharedMainViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        sessionGate.ensurePrepared(mainViewModel::toggleConnection)
    }
}
