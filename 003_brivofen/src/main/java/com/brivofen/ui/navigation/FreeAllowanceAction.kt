package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

// Starts a connection on the free allowance.
internal fun connectFreeAllowanceAction(viewModel: SharedMainViewModel): () -> Unit = viewModel::connectFreeAllowance
