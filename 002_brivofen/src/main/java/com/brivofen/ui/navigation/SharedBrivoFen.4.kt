/*
 * Shows the dialog for a device-limit refusal, choosing by localIsScoped between a dismiss-only
 * scoped dialog and a full dialog. The full path merges the view model's collected slot-release
 * state with the devices releasable for this error. It wraps manage-devices and buy-premium so the
 * critical connect event is marked shown before each handoff runs. The extension applies the same
 * mark-first order to any nullable action.
 */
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

/** Wires the device-cap refusal dialog to the manage-devices and buy-premium handoffs. */
@Composable
internal fun DeviceLimitRefusalDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    mainViewModel: SharedMainViewModel,
    onManageDevices: () -> Unit,
    onBuyPremium: (() -> Unit)?,
) {
    // In scoped mode the slot-release state is never collected; the early return skips the whole
    // full-dialog setup.
    if (localIsScoped.current) {
        val onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
        DeviceLimitScopedDialog(error = error, onDismiss = onDismiss)
        return
    }
    val slotRelease by mainViewModel.deviceSlotRelease.collectAsStateWithLifecycle()
    val devices = mainViewModel.releasableDevices(error)
    val release = remember(mainViewModel) { mainViewModel::releaseDeviceSlot }
    // The device list is taken from the error on each recomposition, while the revoking id and
    // failure come from lifecycle-aware collected state, so a finished or failed revoke redraws
    // the dialog.
    val effectiveState = DeviceSlotReleaseState(
        devices = devices,
        onRelease = release,
        revokingDeviceId = slotRelease.revokingDeviceId,
        failure = slotRelease.failure,
    )
    val onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    // A null onBuyPremium stays null, so the dialog gets no buy action; keying remember on both
    // inputs keeps the wrapper stable until either changes.
    val onBuyPremiumEffective = onBuyPremium?.let { buyPremium ->
        remember(mainViewModel, buyPremium) {
            {
                mainViewModel.onCriticalConnectEventShown()
                buyPremium()
            }
        }
    }
    val onManageDevicesEffective: () -> Unit = remember(mainViewModel, onManageDevices) {
        {
            mainViewModel.onCriticalConnectEventShown()
            onManageDevices()
        }
    }
    DeviceLimitConnectDialog(
        error = error,
        onManageDevices = onManageDevicesEffective,
        onDismiss = onDismiss,
        onBuyPremium = onBuyPremiumEffective,
        slotRelease = effectiveState,
        onSignOut = { mainViewModel.signOut() },
    )
}

/** Wraps this action so the critical connect event is marked shown first; null stays null. */
internal fun (() -> Unit)?.afterDismissing(
    mainViewModel: SharedMainViewModel,
): (() -> Unit)? = this?.let { action ->
    {
        // The event is marked shown before the wrapped action runs, in the same order as the
        // dialog's own wrappers.
        mainViewModel.onCriticalConnectEventShown()
        action()
    }
}
