package com.brivofen.ui.platform

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.Taskbar

/**
 * Draws attention to the app through the macOS Dock: a bounce and an icon badge. Does nothing on other systems.
 */
object DockAttention {
    /** Resolved once; null when the platform has no taskbar or it cannot be reached. */
    private val taskbar: Taskbar? by lazy {
        try {
            if (Taskbar.isTaskbarSupported()) Taskbar.getTaskbar() else null
        } catch (cause: Throwable) {
            UiLog.w("DockAttention: the Dock is unavailable: ${cause.message}")
            null
        }
    }

    private const val BADGE = "!"

    fun bounce() {
        // The OS check comes first, so other systems never resolve the lazy taskbar.
        if (!DesktopOs.isMac()) return

        val dock = taskbar ?: return

        if (!dock.isSupported(Taskbar.Feature.USER_ATTENTION)) return

        // Not critical: on macOS this bounces once instead of until the app is activated. Failures
        // are ignored.
        runCatching { dock.requestUserAttention(true, false) }
    }

    /** Sets the "!" badge and bounces as well. */
    fun badge() {
        if (!DesktopOs.isMac()) return

        val dock = taskbar ?: return

        if (dock.isSupported(Taskbar.Feature.ICON_BADGE_TEXT)) runCatching { dock.setIconBadge(BADGE) }

        bounce()
    }

    fun clear() {
        if (!DesktopOs.isMac()) return

        val dock = taskbar ?: return

        // Passing null removes the badge.
        if (dock.isSupported(Taskbar.Feature.ICON_BADGE_TEXT)) runCatching { dock.setIconBadge(null) }
    }
}
