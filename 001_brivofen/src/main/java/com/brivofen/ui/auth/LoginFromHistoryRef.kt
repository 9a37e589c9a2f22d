/*
 * Wraps the view model so that invoking it runs loginFromHistory.
 */
package com.brivofen.ui.auth

internal class LoginFromHistoryRef(private val viewModel: AccountAuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.loginFromHistory()
}
