/*
 * Wraps the view model so that invoking it runs confirmSaved.
 */
package com.brivofen.ui.auth

internal class ConfirmSavedRef(private val viewModel: AccountAuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmSaved()
}
