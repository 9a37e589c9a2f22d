/*
 * Turns off platform width and insets so a fullscreen dialog can fill the window.
 */
package com.brivofen.ui.components

import androidx.compose.ui.window.DialogProperties

val fullscreenDialogProperties = DialogProperties(
    dismissOnBackPress = true,
    dismissOnClickOutside = false,
    usePlatformDefaultWidth = false,
    usePlatformInsets = false,
)
