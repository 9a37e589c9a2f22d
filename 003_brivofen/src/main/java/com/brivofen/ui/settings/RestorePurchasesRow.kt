/*
 * Decides whether a store-restore row can appear in Settings and renders it, using the billing
 * object from the UI graph and the current purchase channel. rememberRestorableStore returns the
 * billing only when every condition holds, and the caller passes that non-null value into
 * RestorePurchasesRow. The row reads the billing's restore state as a flow, starts a restore on
 * tap, and clears the shown result when it leaves composition.
 */
package com.brivofen.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.products.restoreResultText
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_store_restore
import com.brivofen.ui.resources.app_store_restore_desc
import org.jetbrains.compose.resources.stringResource

/**
 * The store this UI build could restore purchases from — drives whether Settings shows a restore row.
 * Null when there is no store billing, it doesn't support restore, or purchases don't go through
 * the app store.
 */
@Composable
internal fun rememberRestorableStore(): StoreBilling? {
    val graph = LocalUiGraph.current
    val billing = graph.storeBilling
    // All three conditions must hold. The null check comes first, so short-circuiting means
    // restoreSupported is never read on a null billing.
    val restorableHere = billing != null && billing.restoreSupported && LocalPurchaseChannel.current.sellsThroughAppStore
    return if (restorableHere) billing else null
}

/**
 * Settings row hosting the store-restore affordance — hidden on builds that can't restore, as
 * [rememberRestorableStore] yields null there. Fire-and-forget: tapping dispatches the call and
 * the UI observes [StoreBilling.restoreState] to ignore taps while a restore is in flight and to
 * surface success / failure feedback as the row's description string.
 */
@Composable
internal fun RestorePurchasesRow(store: StoreBilling) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The row
    // therefore recomposes on each new restore state and stops collecting while the screen is in
    // the background.
    val state by store.restoreState.collectAsStateWithLifecycle()

    // Clear the last restore result when the row leaves composition, so it doesn't reappear on re-entry.
    DisposableEffect(store) {
        onDispose { store.dismissRestoreResult() }
    }

    val title = stringResource(Res.string.app_store_restore)

    // Show the last restore's outcome as the row description; fall back to the static hint when
    // there is no result to show.
    val description = restoreResultText(state)
        ?: stringResource(Res.string.app_store_restore_desc)

    // The state is checked when the tap happens, so a second tap during Restoring does nothing
    // instead of starting an overlapping restore.
    val onClick = { if (state != StoreRestoreState.Restoring) store.restorePurchases() }

    SettingsClickableRow(
        ClickableRowParams(
            title = title,
            onClick = onClick,
            subtitle = description,
        ),
    )
}
