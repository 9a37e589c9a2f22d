package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * Runs until connectionState completes; only Connecting and Connected cancel the held Job, other
 * states leave it running.
 */
private suspend fun observeConnectionState(
    mainViewModel: SharedMainViewModel,
    shown: Ref.ObjectRef<Job?>,
) {
    mainViewModel.connectionState.collect { state ->
        // Once an attempt is in flight or the VPN is up, the pending failure
        // snackbar is stale — cancel it.
        if (state is VpnConnectionState.Connecting || state is VpnConnectionState.Connected) {
            shown.element?.cancel()
        }
    }
}
