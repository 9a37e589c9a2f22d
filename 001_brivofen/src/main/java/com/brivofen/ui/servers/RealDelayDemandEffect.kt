package com.brivofen.ui.servers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.brivofen.data.realdelay.RealDelayDemand

/**
 * Lifecycle-aware bridge between a composable and [ServersViewModel.acquireRealDelayDemand].
 *
 * The demand is held while [active] is true and the lifecycle is at least STARTED; the acquired
 * handle is closed when the effect is disposed or its keys change.
 */
@Composable
fun RealDelayDemandEffect(
    viewModel: ServersViewModel,
    demand: RealDelayDemand,
    active: Boolean = true,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val holding = active && lifecycleState.isAtLeast(Lifecycle.State.STARTED)

    // Because holding is a key, crossing STARTED or toggling active disposes the previous effect,
    // closing any held handle, and reruns it. A new demand is acquired only while holding.
    DisposableEffect(viewModel, demand, holding) {
        val handle = if (holding) viewModel.acquireRealDelayDemand(demand) else null
        // The handle is null when not holding, so disposal then closes nothing.
        onDispose { handle?.close() }
    }
}
