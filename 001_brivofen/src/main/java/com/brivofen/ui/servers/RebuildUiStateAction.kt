/*
 * Adapts a ServersViewModel to a plain () -> Unit callback that rebuilds its UI state.
 */
package com.brivofen.ui.servers

class RebuildUiStateAction(
    private val viewModel: ServersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rebuildUiState()
    }
}
