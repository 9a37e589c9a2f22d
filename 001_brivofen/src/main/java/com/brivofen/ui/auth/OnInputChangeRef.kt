/*
 * Wraps the view model so that each input string goes to onInputChange.
 */
package com.brivofen.ui.auth

internal class OnInputChangeRef(private val viewModel: AccountAuthViewModel) : (String) -> Unit {
    override fun invoke(input: String) = viewModel.onInputChange(input)
}
