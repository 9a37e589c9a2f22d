/*
 * Wraps the shared view model's free-allowance connect call as a no-argument function value.
 */
package com.brivofen.ui.servers

import com.brivofen.ui.main.SharedMainViewModel

private class ConnectFreeAllowanceAction(
    private val viewModel: SharedMainViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.connectFreeAllowance()
}
