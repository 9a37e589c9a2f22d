/*
 * A single-argument function object whose Boolean is passed through unchanged on each invocation.
 */
package com.brivofen.ui.auth

/**
 * Forwards to [AccountAuthViewModel.setSavedConfirmed].
 */
internal class SetSavedConfirmedRef(private val viewModel: AccountAuthViewModel) :
    (Boolean) -> Unit {
    override fun invoke(saved: Boolean) = viewModel.setSavedConfirmed(saved)
}
