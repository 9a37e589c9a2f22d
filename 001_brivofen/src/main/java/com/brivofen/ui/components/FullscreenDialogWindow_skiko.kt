package com.brivofen.ui.components

import androidx.compose.runtime.Composable

/**
 * Emits no UI and changes no window for any dialog that calls it.
 */
@Composable
fun EnsureFullscreenDialogWindow() {
    // No-op on skiko targets.
}
