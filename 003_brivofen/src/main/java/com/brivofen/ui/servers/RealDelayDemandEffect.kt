/*
 * Keeps a real-delay demand registered with the view model only while this composable is active
 * and its screen is visible, and releases it otherwise. A lifecycle observer re-runs one reconcile
 * step on every lifecycle event, and that step either acquires a closeable handle or closes the
 * one it holds.
 */
package com.brivofen.ui.servers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivofen.data.realdelay.RealDelayDemand

@Composable
fun RealDelayDemandEffect(
    viewModel: ServersViewModel,
    demand: RealDelayDemand,
    active: Boolean = true,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Changing any of these keys disposes the old effect, closing its handle, before a new one
    // starts, so a new demand or view model never inherits an old handle.
    DisposableEffect(viewModel, demand, active, lifecycle) {
        // Null means nothing is held; this single variable is what stops reconcile from acquiring
        // twice.
        var handle: AutoCloseable? = null

        // Holds the demand only while active and the lifecycle is at least STARTED.
        fun reconcile() {
            if (active && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                if (handle == null) {
                    handle = viewModel.acquireRealDelayDemand(demand)
                }
            } else {
                handle?.close()
                handle = null
            }
        }

        val observer = LifecycleEventObserver { _, _ -> reconcile() }
        lifecycle.addObserver(observer)
        // Reconcile at once so the demand is held straight away; the null check on the handle
        // makes any repeat call from the observer harmless.
        reconcile()

        // Always release on dispose, whatever the lifecycle state, so no demand outlives the
        // composable.
        onDispose {
            lifecycle.removeObserver(observer)
            handle?.close()
            handle = null
        }
    }
}
