package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.ui.devices.DeviceLimitConnectDialog
import com.brivofen.ui.devices.DeviceLimitScopedDialog
import com.brivofen.ui.devices.DeviceSlotReleaseState
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.scoped.localIsScoped

@Composable
internal fun DeviceLimitRefusalDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    mainViewModel: SharedMainViewModel,
    onManageDevices: () -> Unit,
    onBuyPremium: (() -> Unit)?,
) {
    if (localIsScoped.current) {
        // Scoped sessions get a separate dialog that only takes a dismiss action.
        DeviceLimitScopedDialog(
            error = error,
            onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
        )
        // Returning here means the slot-release state is never collected for scoped sessions.
        return
    }
    // Devices whose slot can be released, plus the progress and failure of a running release.
    val slotRelease by mainViewModel.deviceSlotRelease.collectAsStateWithLifecycle()
    // Rebuilt on every recomposition, calling releasableDevices each time.
    val releaseState = DeviceSlotReleaseState(
        devices = mainViewModel.releasableDevices(error),
        onReleaseDevice = remember(mainViewModel) { mainViewModel::releaseDeviceSlot },
        revokingDeviceId = slotRelease.revokingDeviceId,
        releaseError = slotRelease.failure,
    )
    // Keyed on the view model so the callback keeps one identity across recompositions.
    val onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    DeviceLimitConnectDialog(
        error = error,
        onManageDevices = remember(mainViewModel, onManageDevices) {
            {
                // Acknowledge the critical event before the caller's action runs, so it is already
                // marked shown when that action starts.
                mainViewModel.onCriticalConnectEventShown()
                onManageDevices()
            }
        },
        onDismiss = onDismiss,
        onBuyPremium = remember(mainViewModel, onBuyPremium) {
            // A null onBuyPremium yields a null callback, not a wrapper, so the dialog gets no buy
            // action.
            onBuyPremium?.let {
                {
                    mainViewModel.onCriticalConnectEventShown()
                    it()
                }
            }
        },
        slotRelease = releaseState,
    )
}

/** Wraps an action so the view model's pending critical event is acknowledged before it
 *  runs; a null action stays null. */
internal fun (() -> Unit)?.afterDismissing(
    mainViewModel: SharedMainViewModel,
): (() -> Unit)? = this?.let { action ->
    {
        mainViewModel.onCriticalConnectEventShown()
        action()
    }
}
