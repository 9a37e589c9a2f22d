package com.brivofen.ui.auth

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Tries to restore focus up to ten times, waiting one frame between attempts.
internal class RestoreFocusOnLegalCloseCollector(
    private val scope: CoroutineScope,
    private val focusRequester: FocusRequester,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Gives up silently after ten failed attempts, and the emitted value is ignored.
        repeat(10) {
            // A thrown requestFocus counts as a failed attempt and is retried.
            val completed = scope.runCatching { focusRequester.requestFocus() }.isSuccess
            if (completed) return
            withFrameNanos { }
        }
    }
}
