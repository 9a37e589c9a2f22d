/*
 * Callable that forwards each invocation to the view model's critical-connect-shown handler.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private class DeviceLimitShownAction(
    private val viewModel: SharedMainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.onCriticalConnectEventShown()
    }
}
