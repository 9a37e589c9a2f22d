package com.brivofen.ui

import com.brivofen.util.DesktopOs

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/**
 * A global AWT key handler that turns the "back" chord (**⌘[** on macOS,
 * **Alt+Left** elsewhere) into an Escape press and release on the focused
 * component, so a modal closes via the same path as Escape.
 */
internal object DesktopBackShortcut {
    /** Consumes a back-chord press and redispatches a synthetic Escape; returns true if consumed. */
    fun handle(event: KeyEvent): Boolean {
        // Only the press is consumed; the chord's release and typed events pass through.
        if (event.id != KeyEvent.KEY_PRESSED || !event.isBackChord()) return false

        val manager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        val focused = manager.focusOwner
        if (focused != null) {
            // Press before release, so handlers on either phase see one full Escape keystroke.
            manager.redispatchEvent(focused, focused.escapeEvent(KeyEvent.KEY_PRESSED))
            manager.redispatchEvent(focused, focused.escapeEvent(KeyEvent.KEY_RELEASED))
        }
        // Reported as consumed even when nothing has focus and no Escape was sent.
        return true
    }

    private fun KeyEvent.isBackChord(): Boolean =
        if (DesktopOs.isMac()) {
            isMetaDown && keyCode == KeyEvent.VK_OPEN_BRACKET
        } else {
            // Extra modifiers exclude the chord here, so Ctrl+Alt+Left and similar stay free.
            isAltDown && !isControlDown && !isShiftDown && !isMetaDown &&
                keyCode == KeyEvent.VK_LEFT
        }

    private fun Component.escapeEvent(id: Int): KeyEvent =
        KeyEvent(
            this,
            id,
            System.currentTimeMillis(),
            0,
            KeyEvent.VK_ESCAPE,
            '\u001b',
        )
}
