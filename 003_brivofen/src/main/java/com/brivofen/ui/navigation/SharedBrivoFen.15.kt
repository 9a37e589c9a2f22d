/*
 * Builds trial-offer blocks for several dialogs, each giving TrialOfferBlock a start-trial
 * callback held by remember, so recomposition reuses one function reference until its key changes.
 * Most bind startTrial on the main view model, while the low-allowance variant binds it on the
 * freeAllowance object.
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
    val onStart = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(onStart = onStart)
}

@Composable
internal fun CriticalConnectFirstTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStart = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(onStart = onStart)
}

@Composable
internal fun CriticalConnectSecondTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStart = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(onStart = onStart)
}

@Composable
internal fun CriticalConnectThirdTrialOffer(mainViewModel: SharedMainViewModel) {
    val onStart = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(onStart = onStart)
}

@Composable
internal fun FreeAllowanceClaimTrialOffer(mainViewModel: SharedMainViewModel) {
    // Same callback as the connect offers; only claiming = true differs.
    val onStart = remember(mainViewModel) { mainViewModel::startTrial }
    TrialOfferBlock(onStart = onStart, claiming = true)
}

@Composable
internal fun FreeAllowanceLowTrialOffer(mainViewModel: SharedMainViewModel) {
    val nudges = mainViewModel.freeAllowance
    // Keyed on the freeAllowance value read in this composition, not on the view model.
    val onStart = remember(nudges) { nudges::startTrial }
    TrialOfferBlock(onStart = onStart)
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
    scope.launch { graph.settingsRepository.setEnabled(enabled) }
}
