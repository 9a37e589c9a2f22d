/*
 * Wraps the view model so that invoking it runs createAccount.
 */
package com.brivofen.ui.auth

internal class CreateAccountRef(private val viewModel: AccountAuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.createAccount()
}
