package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemRouterViewModel

/**
 * The redeem and pairing journey over the app content, one opaque overlay per [step]: code entry,
 * confirmation of a delivered or scanned code, and the QR scanner where the platform has one.
 */
@Composable
internal fun RedeemFlowOverlay(
    step: PairingStep,
    redeemRouter: RedeemRouterViewModel,
    graph: UiGraph,
    colors: VpnColors,
) {
    when (step) {
        PairingStep.None -> Unit
        PairingStep.Entry -> PairingOverlay(colors.background) { RedeemRouterHost(redeemRouter, graph) }
        is PairingStep.Confirm -> PairingOverlay(colors.background) { RedeemConfirmRoute(step, redeemRouter) }
        PairingStep.Scan -> {
            val scanner = graph.qrScannerOverlay
            if (scanner != null) {
                PairingOverlay(colors.background) { RedeemScannerRoute(scanner, redeemRouter) }
            } else {
                // Without a scanner on this platform the journey goes back to code entry.
                LaunchedEffect(step) { redeemRouter.backFromScanner() }
            }
        }
    }
}
