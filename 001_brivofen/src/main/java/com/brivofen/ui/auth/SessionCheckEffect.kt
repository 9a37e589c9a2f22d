package com.brivofen.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

/** Interval (seconds) to re-check session validity. */
val SESSION_CHECK_INTERVAL = 60.seconds

/** Minimum spacing between session checks. */
val SESSION_CHECK_MIN_SPACING = 10.seconds

/**
 * Re-validates the session while the user is logged in and the screen is at
 * least STARTED: one throttled check as soon as that holds (or the app comes
 * back on screen), then a check every [SESSION_CHECK_INTERVAL].
 */
@Composable
fun SessionCheckEffect(authViewModel: SharedAuthViewModel, isLoggedIn: Boolean) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val onScreen = lifecycleState.isAtLeast(Lifecycle.State.STARTED)

    // Restarts whenever the login state or on-screen state changes.
    LaunchedEffect(authViewModel, isLoggedIn, onScreen) {
        if (isLoggedIn && onScreen) {
            var first = true
            while (true) {
                // Only the first check after a restart is a foreground entry (login or coming back
                // on screen); later checks are a full interval apart. The view model spaces checks
                // itself, so quick restarts of the effect do not pile them up.
                authViewModel.checkSession(foregroundEntry = first)
                first = false
                // The delay follows the check, so coming back on screen checks at once.
                delay(SESSION_CHECK_INTERVAL)
            }
        }
    }
}
