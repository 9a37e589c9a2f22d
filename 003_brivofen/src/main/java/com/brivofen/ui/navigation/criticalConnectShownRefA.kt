/*
 * Private getter that returns a bound reference to the view model's onCriticalConnectEventShown
 * handler.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private val SharedMainViewModel.criticalConnectShownRefA: () -> Unit get() = ::onCriticalConnectEventShown
