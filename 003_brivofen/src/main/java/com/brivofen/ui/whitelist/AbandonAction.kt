/*
 * Wraps the view model's abandon call as a no-argument callback object.
 */
package com.brivofen.ui.whitelist

internal class AbandonAction(private val viewModel: WhitelistPacksViewModel) : () -> Unit {
    override fun invoke() = viewModel.abandon()
}
