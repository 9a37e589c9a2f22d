/*
 * Returns a function that calls reportPremiumRequired on this exact viewModel instance.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private fun premiumRequiredReporter(viewModel: SharedMainViewModel): () -> Unit {
    return viewModel::reportPremiumRequired
}
