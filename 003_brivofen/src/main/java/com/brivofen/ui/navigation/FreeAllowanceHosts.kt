/*
 * Hosts two overlays driven by the view model: a claim sheet shown whenever the free-claim prompt
 * is non-null, and a low-allowance dialog shown only after takeLow grants its one-shot. Both
 * collect state in a lifecycle-aware way and send accept, dismiss and purchase actions back to the
 * view model.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.main.FreeAllowanceLow
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.whitelist.FreeAllowanceLowDialog
import com.brivofen.ui.whitelist.WhitelistFreeClaimSheet

@Composable
internal fun FreeAllowanceClaimHost(
    mainViewModel: SharedMainViewModel,
) {
    val prompt by mainViewModel.freeClaimPrompt.collectAsStateWithLifecycle()
    // The delegated value is copied into a local so Kotlin can smart-cast it to non-null for the
    // sheet call.
    val current = prompt
    if (current != null) {
        WhitelistFreeClaimSheet(
            prompt = current,
            onAccept = mainViewModel::onFreeClaimAccepted,
            onDismiss = mainViewModel::onFreeClaimDismissed,
        ) {
            FreeAllowanceClaimTrialOffer(mainViewModel)
        }
    }
}

/** Shows the low-allowance dialog once the free allowance runs low. */
@Composable
internal fun FreeAllowanceLowHost(
    mainViewModel: SharedMainViewModel,
    onGetPremium: (() -> Unit)?,
) {
    val low by mainViewModel.freeAllowance.low.collectAsStateWithLifecycle()
    // Claim the one-shot here so it never flashes: shown only if takeLow succeeds.
    val ready by produceState<FreeAllowanceLow?>(null, low) {
        // This re-runs whenever low changes, and ready stays null when takeLow returns false.
        value = low?.let { if (mainViewModel.freeAllowance.takeLow(it)) it else null }
    }
    // Show only while the claimed value is still the current one.
    val shown = ready?.takeIf { it == low }
    if (shown != null) {
        FreeAllowanceLowDialog(
            low = shown,
            onGetPremium = onGetPremium?.let {
                // The lambda is remembered per view model and callback so the dialog keeps a
                // stable lambda across recompositions, and onLowShown runs before the premium
                // action.
                remember(mainViewModel, it) {
                    {
                        mainViewModel.freeAllowance.onLowShown()
                        it()
                    }
                }
            },
            onDismiss = remember(mainViewModel.freeAllowance) { mainViewModel.freeAllowance::onLowShown },
        ) {
            FreeAllowanceLowTrialOffer(mainViewModel)
        }
    }
}
