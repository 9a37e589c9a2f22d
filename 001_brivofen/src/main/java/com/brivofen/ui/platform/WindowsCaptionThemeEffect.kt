/*
 * Calls WindowsChrome.applyCaptionTheme with the current flag right away if the window is
 * displayable, and again when it opens; each change of window or flag drops the old listener and
 * adds a new one.
 */
package com.brivofen.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

@Composable
fun WindowsCaptionThemeEffect(window: Window, useDarkTheme: Boolean) {
    DisposableEffect(window, useDarkTheme) {
        // A window that is not displayable has no native screen resource yet, so the call waits
        // for windowOpened.
        if (window.isDisplayable) WindowsChrome.applyCaptionTheme(window, useDarkTheme)
        val listener = object : WindowAdapter() {
            override fun windowOpened(event: WindowEvent) {
                WindowsChrome.applyCaptionTheme(window, useDarkTheme)
            }
        }
        window.addWindowListener(listener)
        onDispose { window.removeWindowListener(listener) }
    }
}
