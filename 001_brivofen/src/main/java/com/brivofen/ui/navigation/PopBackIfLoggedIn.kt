package com.brivofen.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController

/** Pops back only when the user is authenticated and canGoBack is true. */
internal fun popBackIfLoggedIn(
    canGoBack: Boolean,
    navController: NavHostController,
    isLoggedInState: State<Boolean>,
) {
    val isLoggedIn = isLoggedInState.value
    // Both conditions are required, so a signed-out user stays put even when back navigation is
    // possible.
    if (isLoggedIn && canGoBack) {
        navController.popBackStack()
    }
}
