/*
 * Builds trial-offer blocks for several dialogs, each giving TrialOfferBlock a trial-started
 * callback held by remember, so recomposition reuses one function reference until its key changes.
 * The callback closes the dialog the block sits in: the connect refusals mark the critical event
 * shown, the claim sheet is dismissed and the low-allowance prompt is withdrawn.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.trial.TrialOfferBlock
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Trial-offer content and small callback helpers used by the navigation dialogs,
// host panels and settings screen.

@Composable
internal fun DeviceLimitRefusalDialogTrialOffer(mainViewModel: SharedMainViewModel) {
    // Keyed on the view model, so a different instance yields a fresh bound reference.
    val onStarted = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    TrialOfferBlock(onStarted = onStarted)
}

@Composable
internal fun CriticalConnectFirstTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStarted = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    TrialOfferBlock(onStarted = onStarted)
}

@Composable
internal fun CriticalConnectSecondTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStarted = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    TrialOfferBlock(onStarted = onStarted)
}

@Composable
internal fun CriticalConnectThirdTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStarted = remember(mainViewModel) { mainViewModel::onCriticalConnectEventShown }
    TrialOfferBlock(onStarted = onStarted)
}

@Composable
internal fun FreeAllowanceClaimTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStarted = remember(mainViewModel) { mainViewModel::onFreeClaimDismissed }
    TrialOfferBlock(onStarted = onStarted)
}

@Composable
internal fun FreeAllowanceLowTrialOffer(mainViewModel: SharedMainViewModel) {
    val nudges = mainViewModel.freeAllowance
    // Keyed on the freeAllowance value read in this composition, not on the view model.
    val onStarted = remember(nudges) { nudges::onLowShown }
    TrialOfferBlock(onStarted = onStarted)
}

/**
 * onDone runs only when deleteAccount invokes its callback.
 */
internal fun SettingsTabDeleteAccount(authViewModel: SharedAuthViewModel, onDone: () -> Unit) {
    authViewModel.deleteAccount {
        onDone()
    }
}

/**
 * Returns at once, and the setting is written later in the launched coroutine, which ends if scope
 * is cancelled.
 */
internal fun AppSettingsOverlayToggle(scope: CoroutineScope, graph: UiGraph, enabled: Boolean) {
    scope.launch { graph.setHapticsEnabled(enabled) }
}
