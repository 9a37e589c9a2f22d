/*
 * Private getter that exposes the same bound onCriticalConnectEventShown reference under a second
 * name.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

private val SharedMainViewModel.criticalConnectShownRefB: () -> Unit get() = ::onCriticalConnectEventShown
