package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.trial.TrialOfferBlock

// Trial-offer blocks for the device-limit and critical-connect dialogs, and the
// account-deletion callback used by the settings tab.

@Composable
private fun deviceLimitTrialOffer(mainViewModel: SharedMainViewModel) {
    // The view model's trial action is remembered as a function reference per view model instance.
    val action = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(action = action)
}

@Composable
private fun criticalConnectTrialOffer(mainViewModel: SharedMainViewModel) {
    // Keyed on the view model, so a replaced instance gets a fresh reference instead of keeping
    // the old one's startTrial.
    val action = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(action = action)
}

private fun settingsTabDeleteAccount(
    authViewModel: SharedAuthViewModel,
    onDone: () -> Unit
) {
    // onDone runs only when deleteAccount invokes this callback.
    authViewModel.deleteAccount {
        onDone()
    }
}
