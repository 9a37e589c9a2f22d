/*
 * Wraps a view model so that invoking it reports the critical-connect event as shown.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private class CriticalConnectShownAction(
    private val viewModel: SharedMainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onCriticalConnectEventShown()
    }
}
