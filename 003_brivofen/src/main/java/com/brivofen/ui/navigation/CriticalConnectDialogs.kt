/*
 * Maps the main view model's current critical connect event to the matching refusal dialog, or for
 * a premium refusal to opening plans directly when that action exists. Every dismiss path calls
 * onCriticalConnectEventShown so the view model can mark the event as handled. Actions go through
 * afterDismissing together with the view model. A null event or any other error type renders
 * nothing.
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
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.FreeServersBusyDialog
import com.brivofen.ui.products.PremiumRequiredDialog
import com.brivofen.ui.whitelist.WhitelistFreeDeviceUsedDialog
import com.brivofen.ui.whitelist.WhitelistFreeUnavailableDialog
import com.brivofen.ui.whitelist.WhitelistQuotaExhaustedDialog

// Shows the dialog matching the current critical connect event, if any.
@Composable
internal fun CriticalConnectDialogs(
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    actions: ConnectRefusalActions,
) {
    // Collection pauses while the lifecycle is below STARTED, and whenever the event changes, the
    // dialog for the old event leaves composition.
    val critical by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()
    // Binding to a local value lets each branch smart-cast, which the delegated property alone
    // would not allow.
    when (val error = critical) {
        is AppError.Vpn.DeviceLimitExceeded ->
            DeviceLimitRefusalDialog(error, mainViewModel, actions.onManageDevices, actions.onBuyPremium)

        is AppError.Vpn.PremiumRequired -> {
            // afterDismissing can return null here, and null selects the dialog fallback below.
            val viewPlans = actions.onViewPlans.afterDismissing(mainViewModel)
            // Keyed on Unit, the effect runs once each time this branch enters composition, not on
            // every recomposition.
            if (viewPlans != null) {
                // A plans screen is available: open it directly instead of showing the dialog.
                LaunchedEffect(Unit) { viewPlans() }
            } else {
                // The remembered method reference keeps the same dismiss callback across
                // recompositions while mainViewModel is unchanged.
                PremiumRequiredDialog(
                    onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                    regionChange = error.regionChange,
                ) {
                    // Shared extras are passed through the dialog's trailing content slot, as in
                    // the whitelist dialogs below.
                    CriticalConnectFirstTrialOffer(mainViewModel)
                }
            }
        }

        is AppError.Vpn.FreeServersBusy ->
            FreeServersBusyDialog(
                onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                onViewPlans = actions.onViewPlans.afterDismissing(mainViewModel),
            )

        is AppError.Vpn.WhitelistQuotaExceeded ->
            WhitelistQuotaExhaustedDialog(
                error = error,
                onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                onOpenOrdinaryServers = actions.onOpenOrdinaryServers.afterDismissing(mainViewModel),
                onBuyTraffic = actions.onBuyWhitelistTraffic.afterDismissing(mainViewModel),
                onGetPremium = actions.onViewPlans.afterDismissing(mainViewModel),
            ) {
                CriticalConnectSecondTrialOffer(mainViewModel)
            }

        is AppError.Vpn.WhitelistFreeDeviceUsed -> {
            // Read at composition time from the UI graph, so an ancestor must provide
            // LocalUiGraph.
            val allowanceBytes = LocalUiGraph.current.whitelistFreeClaims.allowanceBytes()
            // Unlike the quota dialog, this one offers only viewing plans besides dismissing.
            WhitelistFreeDeviceUsedDialog(
                error = error,
                allowanceBytes = allowanceBytes,
                onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                onGetPremium = actions.onViewPlans.afterDismissing(mainViewModel),
            ) {
                CriticalConnectThirdTrialOffer(mainViewModel)
            }
        }

        is AppError.Vpn.WhitelistFreeUnavailable ->
            WhitelistFreeUnavailableDialog(
                onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
            )

        is AppError.Vpn.DeviceRevoked ->
            AppErrorDialog(
                error = error,
                onDismiss = remember(mainViewModel, authViewModel) {
                    {
                        // The event is acknowledged before logout, and the dialog cannot be
                        // dismissed by tapping outside, so only this callback closes it.
                        mainViewModel.onCriticalConnectEventShown()
                        authViewModel.logoutAndWipeDeviceId()
                    }
                },
                dismissOnClickOutside = false,
            )

        is AppError.Vpn.UpdateRequired ->
            AppErrorDialog(
                error = error,
                onDismiss = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown },
                dismissOnClickOutside = false,
            )

        else -> Unit
    }
}
