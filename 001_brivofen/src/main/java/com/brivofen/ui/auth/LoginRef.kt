/*
 * Wraps the view model so that invoking it runs login.
 */
package com.brivofen.ui.auth

internal class LoginRef(private val viewModel: AccountAuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.login()
}
