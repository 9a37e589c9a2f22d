/*
 * Wraps the view model so that invoking it runs forgetLastUsedAccount.
 */
package com.brivofen.ui.auth

internal class ForgetLastUsedAccountRef(private val viewModel: AccountAuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.forgetLastUsedAccount()
}
