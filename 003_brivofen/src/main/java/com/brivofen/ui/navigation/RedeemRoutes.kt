/*
 * Private helpers for the navigation host that adapt redeem-flow steps to their screens and supply
 * small shared values. Each route turns RedeemRouterViewModel calls into callbacks and keeps no
 * state of its own, so the router decides what happens next.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemConfirmScreen
import com.brivofen.ui.install.RedeemRouterViewModel

// Confirm step of the redeem flow: both screen callbacks close the redeem router.
@Composable
internal fun RedeemConfirmRoute(confirm: PairingStep.Confirm, redeemRouter: RedeemRouterViewModel) {
    // Keying remember on redeemRouter keeps the same lambda instances across recompositions and
    // builds new ones only when a different router is passed.
    RedeemConfirmScreen(
        confirm.rawCode,
        remember(redeemRouter) { { redeemRouter.dismiss() } },
        remember(redeemRouter) { { redeemRouter.dismiss() } },
    )
}

// Scanner step: a scanned code is handed to the router, back returns from the scanner.
@Composable
internal fun RedeemScannerRoute(
    scanner: @Composable ((String) -> Unit, () -> Unit) -> Unit,
    redeemRouter: RedeemRouterViewModel,
) {
    // The scanner slot takes the code handler first and the back handler second, and the scanned
    // string reaches acceptCode unchanged.
    scanner(
        remember(redeemRouter) { { code: String -> redeemRouter.acceptCode(code) } },
        remember(redeemRouter) { { redeemRouter.backFromScanner() } },
    )
}

// Clears all semantics of the element it is applied to.
private val clearedSemantics: SemanticsPropertyReceiver.() -> Unit = {}

// Removes the chosen device when the account has reached its device limit.
internal fun cleanupDeviceLimitAction(authViewModel: SharedAuthViewModel): (String) -> Unit =
    { selectedDeviceId -> authViewModel.cleanupDeviceLimit(selectedDeviceId) }

/**
 * Passing 0 as the only argument leaves every side at its default of 0, so the result adds no
 * inset on any edge.
 */
@Composable
private fun noWindowInsets(): WindowInsets = WindowInsets(0)
