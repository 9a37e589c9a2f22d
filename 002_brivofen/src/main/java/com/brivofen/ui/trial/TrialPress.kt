/*
 * Runs one trial start request through the repository while exposing Compose state: inFlight is
 * true during the call, and message holds the text messageOf gives for the result.
 */
package com.brivofen.ui.trial

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.trial.TrialStartResult

import org.jetbrains.compose.resources.StringResource

/** Holds the state of a trial press. */
@Stable
internal class TrialPress {
    var message by mutableStateOf<StringResource?>(null)
        private set

    var inFlight by mutableStateOf(false)
        private set

    suspend fun start(
        repository: TrialRepository,
        onStarted: () -> Unit,
    ) {
        // Cleared first so a retry never shows the previous outcome while the new request runs.
        message = null
        inFlight = true
        try {
            val result = repository.start()
            message = messageOf(result)
            // onStarted runs only for a Started result, after message is set.
            if (result is TrialStartResult.Started) onStarted()
        } finally {
            // In finally so inFlight returns to false even when repository.start throws or the
            // coroutine is cancelled.
            inFlight = false
        }
    }
}
