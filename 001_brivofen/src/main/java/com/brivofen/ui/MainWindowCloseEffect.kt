package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import com.brivofen.ui.platform.DesktopMainWindow
import kotlinx.coroutines.withTimeoutOrNull

// Frames rendered after the window starts hiding; the timeout keeps the hide from
// hanging if rendering stalls.
private const val CLOSE_SETTLE_FRAMES = 3
private const val CLOSE_SETTLE_TIMEOUT_MS = 500L

@Composable
fun MainWindowCloseEffect() {
    // The Unit key keeps one collector for the composable's whole lifetime.
    LaunchedEffect(Unit) {
        DesktopMainWindow.phase.collect { phase ->
            if (phase != DesktopMainWindow.Phase.Hiding) return@collect
            // completeHide runs after three frames or 500 ms, whichever comes first, so the hide
            // always finishes.
            withTimeoutOrNull(CLOSE_SETTLE_TIMEOUT_MS) {
                repeat(CLOSE_SETTLE_FRAMES) { withFrameNanos { } }
            }
            DesktopMainWindow.completeHide()
        }
    }
}
