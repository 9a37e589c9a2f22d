/*
 * Shows the response to the main view-model's current critical connect event, picking a dialog or
 * a navigation by the event's AppError type. The event arrives through a lifecycle-aware state
 * flow. Each branch gives its UI a callback that reaches onCriticalConnectEventShown, and the
 * refusal actions supply optional navigation targets. The premium dialog gets an extra checkbox
 * row from the second composable, which reads the disallow-premium setting from the same
 * view-model.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorDialog
import com.brivofen.generated.resources.Res
import com.brivofen.generated.resources.disallow_premium_ask_me_later
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.products.FreeServersBusyDialog
import com.brivofen.ui.products.PremiumRequiredDialog
import com.brivofen.ui.whitelist.WhitelistQuotaExhaustedDialog
import org.jetbrains.compose.resources.stringResource

@Composable
private fun CriticalConnectDialogs(
    mainViewModel: SharedMainViewModel,
    authViewModel: SharedAuthViewModel,
    actions: ConnectRefusalActions,
) {
    // Collection stops while the lifecycle is below STARTED, and the last collected value is kept.
    val event by mainViewModel.criticalConnectEvent.collectAsStateWithLifecycle()
    // A null event or any error type not listed here falls through to else and composes nothing.
    when (val e = event) {
        is AppError.Vpn.PremiumRequired -> {
            // afterDismissing yields a nullable callback, and the branch below is chosen by
            // whether it is null.
            val navigateToPlans = actions.onViewPlans.afterDismissing(mainViewModel)
            // With a plans destination, go there right away; otherwise show the dialog.
            if (navigateToPlans != null) {
                // Keyed on Unit, the navigation runs once each time this branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { navigateToPlans() }
            } else {
                PremiumRequiredDialog(
                    onDismiss = mainViewModel::onCriticalConnectEventShown,
                    regionChange = e.regionChange,
                    extraContent = { CriticalConnectPremiumContent(mainViewModel) },
                )
            }
        }
        is AppError.Vpn.FreeServersBusy ->
            FreeServersBusyDialog(
                onDismiss = mainViewModel::onCriticalConnectEventShown,
                onViewPlans = actions.onViewPlans.afterDismissing(mainViewModel),
            )
        is AppError.Vpn.DeviceLimitExceeded -> {
            // The device-limit actions go through unwrapped, so this dialog gets them exactly as
            // supplied.
            DeviceLimitRefusalDialog(
                error = e,
                mainViewModel = mainViewModel,
                onManageDevices = actions.onManageDevices,
                onBuyPremium = actions.onBuyPremium,
            )
        }
        is AppError.Vpn.WhitelistQuotaExceeded -> {
            WhitelistQuotaExhaustedDialog(
                error = e,
                onDismiss = mainViewModel::onCriticalConnectEventShown,
                onGoToSetup = actions.onOpenOrdinaryServers.afterDismissing(mainViewModel),
            )
        }
        is AppError.Vpn.DeviceRevoked -> {
            // Keyed on the view-models, not on the event instance.
            val cleanup = remember(mainViewModel, authViewModel) {
                {
                    // The event is marked shown first, then logout and the device ID wipe run, all
                    // from one remembered lambda.
                    mainViewModel.onCriticalConnectEventShown()
                    authViewModel.logoutAndWipeDeviceId()
                }
            }
            AppErrorDialog(error = e, onDismiss = cleanup, dismissible = false)
        }
        is AppError.Vpn.UpdateRequired -> {
            // Like the DeviceRevoked dialog, this one is passed dismissible = false.
            AppErrorDialog(
                error = e,
                onDismiss = mainViewModel::onCriticalConnectEventShown,
                dismissible = false,
            )
        }
        else -> Unit
    }
}

@Composable
private fun CriticalConnectPremiumContent(mainViewModel: SharedMainViewModel) {
    // Read on each recomposition of this row, so the checkbox follows the provider's current
    // value.
    val enabled = mainViewModel.disallowPremiumProvider.invoke().enabled
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box appears checked when the setting is not enabled.
        Checkbox(checked = !enabled, onCheckedChange = { mainViewModel.setManageEnabled(enabled) })
        Text(stringResource(Res.string.disallow_premium_ask_me_later))
    }
}
