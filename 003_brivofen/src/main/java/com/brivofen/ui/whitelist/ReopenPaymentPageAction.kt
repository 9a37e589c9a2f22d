/*
 * Wraps the view model's payment-page reopen call as a no-argument callback.
 */
package com.brivofen.ui.whitelist

internal class ReopenPaymentPageAction(private val viewModel: WhitelistPacksViewModel) : () -> Unit {
    override fun invoke() = viewModel.reopenPaymentPage()
}
