package com.brivofen.ui

import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.Desktop

/**
 * Hands `brivofen://` URLs that the OS delivers to the running app off to
 * [DesktopDeepLinks] and brings the main window forward.
 *
 * Hosts without `APP_OPEN_URI` support deliver the URL through the launch arguments
 * instead, so this only logs there rather than failing.
 */
internal object DesktopUriHandler {

    private var installed = false

    fun install() {
        // Repeat calls do nothing. The flag is set before the attempt, so a failed install is not
        // retried.
        if (installed) return
        installed = true
        runCatching {
            val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            if (desktop != null && desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                // Every URL goes to DesktopDeepLinks first, then the window is brought forward to
                // show the result.
                desktop.setOpenURIHandler { event ->
                    DesktopDeepLinks.handleIncomingUrl(event.uri.toString())
                    DesktopMainWindow.show()
                }
            } else if (DesktopOs.isMac) {
                // On Mac this is a warning rather than a debug note, because the log treats
                // sign-in returns as lost there.
                UiLog.w("DesktopAppRoot: APP_OPEN_URI is unavailable, brivofen:// sign-in returns will not arrive")
            } else {
                // Other hosts deliver the brivofen:// URL through the launch arguments.
                UiLog.d("DesktopAppRoot: no APP_OPEN_URI on this host; brivofen:// arrives through the launch arguments")
            }
        }.onFailure { UiLog.e(it, "DesktopAppRoot: could not install the brivofen:// URI handler") }
    }
}
