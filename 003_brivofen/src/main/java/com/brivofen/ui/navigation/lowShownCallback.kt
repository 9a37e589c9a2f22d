/*
 * Private getter that yields the nudges object's onLowShown as a no-argument callback.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.FreeAllowanceNudges

private val FreeAllowanceNudges.lowShownCallback: () -> Unit get() = ::onLowShown
