package com.brivofen.ui.map

import com.brivofen.data.VpnServer
import com.brivofen.ui.util.UiLog
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Manager for coordinating map animations with connection state transitions.
 *
 * Uses a fixed animation duration for every server.
 */
class MapAnimationManager {
    private val _animationState = MutableStateFlow<MapAnimationState>(MapAnimationState.Idle)
    val animationState: StateFlow<MapAnimationState> = _animationState.asStateFlow()

    private var currentAnimationJob: Job? = null

    /**
     * Animate camera to the target server.
     *
     * @param targetServer Destination server for the animation
     * @param scope CoroutineScope the animation runs in
     */
    fun animateToServer(
        targetServer: VpnServer,
        scope: CoroutineScope,
    ) {
        // Only one job is tracked at a time. A job cancelled during its delay never sets AtServer.
        cancelAnimation()

        // Fixed duration for reliable, predictable animation
        val duration = 1800L

        UiLog.d("Starting animation to server: ${targetServer.displayName} (${duration}ms)")

        currentAnimationJob =
            scope.launch {
                // The state changes only once the coroutine runs, not when this method is called.
                _animationState.value = MapAnimationState.AnimatingToServer(targetServer)

                try {
                    delay(duration)
                } catch (e: CancellationException) {
                    UiLog.d("Animation to server cancelled")
                    // Rethrown so the job still ends as cancelled.
                    throw e
                }

                try {
                    _animationState.value = MapAnimationState.AtServer(targetServer)
                    UiLog.d("Animation to server complete")
                } catch (e: CancellationException) {
                    UiLog.d("Animation to server cancelled")
                    throw e
                }
            }
    }

    /**
     * Animate to a country's first available server.
     */
    fun animateToCountry(
        countryCode: String,
        servers: List<VpnServer>,
        scope: CoroutineScope,
    ) {
        // Codes are compared after uppercasing, so server codes must be uppercase. If no server
        // matches, any running animation is left untouched.
        val server = servers.firstOrNull { it.countryCode == countryCode.uppercase(Locale.ROOT) } ?: return
        animateToServer(server, scope)
    }

    /**
     * Cancel any ongoing animation.
     */
    fun cancelAnimation() {
        // The state is not reset here, so an interrupted animation stays in AnimatingToServer
        // until something else sets it.
        currentAnimationJob?.cancel()
        currentAnimationJob = null
        UiLog.d("Animation cancelled")
    }

    /**
     * Reset to idle state (user's location).
     */
    fun resetToUserLocation() {
        cancelAnimation()
        // Set after the cancel, so the map returns to Idle with no further animation.
        _animationState.value = MapAnimationState.Idle
        UiLog.d("Reset to user location (no animation)")
    }

    /**
     * Clean up resources.
     */
    fun cleanup() {
        currentAnimationJob?.cancel()
        currentAnimationJob = null
        _animationState.value = MapAnimationState.Idle
        UiLog.d("MapAnimationManager cleanup completed")
    }

    companion object {
        /** Minimum animation duration in milliseconds. */
        private const val MIN_DURATION_MS = 1200L

        /** Maximum animation duration in milliseconds. */
        private const val MAX_DURATION_MS = 2400L
    }
}
