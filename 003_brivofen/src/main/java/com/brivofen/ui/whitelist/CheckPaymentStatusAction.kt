/*
 * Wraps the view model's payment status check as a no-argument callback.
 */
package com.brivofen.ui.whitelist

internal class CheckPaymentStatusAction(private val viewModel: WhitelistPacksViewModel) : () -> Unit {
    override fun invoke() = viewModel.checkPaymentStatus()
}
