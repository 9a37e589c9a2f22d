/*
 * Stores the packs dialog's legal footer. It passes true to PaywallLegalFooter when the current
 * purchase channel disallows external payment.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Composable
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.products.PaywallLegalFooter

internal object ComposableSingletonsWhitelistPacksDialog {
    val legalFooter: @Composable () -> Unit = { ->
        PaywallLegalFooter(
            !LocalPurchaseChannel.current.allowsExternalPayment,
        )
    }
}
