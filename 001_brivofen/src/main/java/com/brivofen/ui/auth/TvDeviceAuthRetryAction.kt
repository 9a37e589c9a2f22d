/*
 * Wraps the given view model's retry method as a no-argument callback bound to that instance.
 */
package com.brivofen.ui.auth

internal fun retryAction(viewModel: TvDeviceAuthViewModel): () -> Unit {
    return viewModel::retry
}
