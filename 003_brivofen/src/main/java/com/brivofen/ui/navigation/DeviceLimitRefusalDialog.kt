/*
 * Renders the device-limit refusal for a connect attempt, choosing between a reduced dialog for
 * scoped sessions and a full dialog backed by the shared main view model. Every exit path first
 * calls onCriticalConnectEventShown, so the view model marks the event handled before any
 * follow-up action runs.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.ui.devices.DeviceLimitConnectDialog
import com.brivofen.ui.devices.DeviceLimitScopedDialog
import com.brivofen.ui.devices.DeviceSlotReleaseState
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.scoped.LocalIsScoped

/**
 * Shows the device-limit refusal. A scoped session gets the reduced dialog; otherwise the user
 * can release a device slot, manage devices or, when offered, buy Premium.
 */
@Composable
internal fun DeviceLimitRefusalDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    mainViewModel: SharedMainViewModel,
    onManageDevices: () -> Unit,
    onBuyPremium: (() -> Unit)?,
) {
    // Scoped sessions return early, so the slot-release state below is never collected for them.
    if (LocalIsScoped.current) {
        DeviceLimitScopedDialog(error, mainViewModel::onCriticalConnectEventShown)
        return
    }
    // Lifecycle-aware collection recomposes the dialog as a revoke starts, finishes or fails.
    val deviceSlotState by mainViewModel.deviceSlotRelease.collectAsStateWithLifecycle()
    val releasable = mainViewModel.releasableDevices(error)
    // Takes the revoking ID and the failure from one snapshot of the release state.
    val listState = DeviceSlotReleaseState(
        devices = releasable,
        onRelease = mainViewModel::releaseDeviceSlot,
        revokingDeviceId = deviceSlotState.revokingDeviceId,
        failure = deviceSlotState.failure,
    )
    DeviceLimitConnectDialog(
        error = error,
        onManageDevices = {
            mainViewModel.onCriticalConnectEventShown()
            onManageDevices()
        },
        onDismiss = mainViewModel::onCriticalConnectEventShown,
        onBuyPremium = onBuyPremium?.let {
            {
                // A null onBuyPremium stays null instead of becoming an empty lambda.
                mainViewModel.onCriticalConnectEventShown()
                it()
            }
        },
        slotReleaseState = listState,
    ) {
        DeviceLimitRefusalDialogTrialOffer(mainViewModel)
    }
}

/** Runs [mainViewModel]'s acknowledgement of the critical connect event ahead of the action;
 *  a null action stays null. */
internal fun ((() -> Unit)?).afterDismissing(mainViewModel: SharedMainViewModel): (() -> Unit)? =
    this?.let { action ->
        {
            // The acknowledgement comes before the action, so the event is marked handled even if
            // the action navigates away.
            mainViewModel.onCriticalConnectEventShown()
            action()
        }
    }
