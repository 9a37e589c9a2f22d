/*
 * Turns the main view model's critical connect event into a matching refusal dialog or a
 * navigation to the plans. The event is collected as lifecycle-aware state and branched on by
 * type. The dismiss callbacks shown here all clear the event through onCriticalConnectEventShown.
 * Event types other than the five handled show nothing.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorDialog
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.FreeServersBusyDialog
import com.brivofen.ui.products.PremiumRequiredDialog

// Shows the dialog (or navigation) that matches the current critical connect error.
@Composable
private fun CriticalConnectDialogs(
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    actions: ConnectRefusalActions,
) {
    val criticalEvent by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()
    // The delegated state is bound to a local val so each branch can smart-cast it to its error
    // type and read fields such as regionChange.
    when (val event = criticalEvent) {
        is AppError.Vpn.DeviceLimitExceeded -> DeviceLimitRefusalDialog(
            error = event,
            mainViewModel = mainViewModel,
            onManageDevices = actions.onManageDevices,
            onBuyPremium = actions.onBuyPremium,
        )
        // Opens the plans when a navigation action is available; otherwise falls back to the
        // modal so the refusal is never silently swallowed.
        is AppError.Vpn.PremiumRequired -> {
            // A null result from afterDismissing means no plans navigation is available, and the
            // check below then chooses the modal.
            val onNoProductsScreen = actions.onViewPlans.afterDismissing(mainViewModel)
            if (onNoProductsScreen != null) {
                // Keyed on Unit, so the navigation runs once while this branch stays composed and
                // does not re-run on recomposition.
                LaunchedEffect(Unit) { onNoProductsScreen() }
            } else {
                PremiumRequiredDialog(
                    onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                    regionChange = event.regionChange,
                )
            }
        }
        is AppError.Vpn.FreeServersBusy -> FreeServersBusyDialog(
            onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
            onViewPlans = actions.onViewPlans.afterDismissing(mainViewModel),
        )
        // A revoked device closes the dialog, then logs out and wipes the stored device ID.
        is AppError.Vpn.DeviceRevoked -> AppErrorDialog(
            error = event,
            onDismiss = remember(mainViewModel, authViewModel) {
                {
                    // The event is cleared before logging out, so the dialog's own state is
                    // released first.
                    mainViewModel.onCriticalConnectEventShown()
                    authViewModel.logoutAndWipeDeviceId()
                }
            },
            dismissible = false,
        )
        is AppError.Vpn.UpdateRequired -> AppErrorDialog(
            error = event,
            onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
            dismissible = false,
        )
        else -> Unit
    }
}
