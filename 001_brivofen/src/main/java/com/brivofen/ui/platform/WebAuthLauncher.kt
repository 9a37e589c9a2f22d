package com.brivofen.ui.platform

import kotlinx.coroutines.flow.Flow

/**
 * Platform-specific bridge for the browser-based authentication flow.
 */
interface WebAuthLauncher {
    /** Emits the authentication result (token or error) delivered by the platform. */
    val results: Flow<WebAuthResult>

    /** Launches the authentication flow for [mode]. */
    suspend fun launch(mode: WebAuthMode)
}
