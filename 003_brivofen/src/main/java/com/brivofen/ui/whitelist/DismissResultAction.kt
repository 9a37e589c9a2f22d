/*
 * Wraps the view model's result-dismissal call as a no-argument callback object.
 */
package com.brivofen.ui.whitelist

internal class DismissResultAction(private val viewModel: WhitelistPacksViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissResult()
}
