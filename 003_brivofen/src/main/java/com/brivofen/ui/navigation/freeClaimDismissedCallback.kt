/*
 * Private getter that yields the view model's onFreeClaimDismissed as a no-argument callback.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private val SharedMainViewModel.freeClaimDismissedCallback: () -> Unit get() = ::onFreeClaimDismissed
