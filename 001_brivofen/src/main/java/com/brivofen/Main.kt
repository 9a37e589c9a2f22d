/*
 * The desktop entry point. It handles the Windows proxy-recovery relaunch, holds the single-instance
 * lock for the life of the process, passes launch-argument deep links on, installs the Dock reopen
 * handler and then composes the main window and the menu-bar extra. The environment (for example
 * `-Dvaultvpn.env=local`) comes from the command line, before anything touches DesktopUiGraph.
 */
package com.brivofen

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.brivofen.ui.DesktopAppRoot
import com.brivofen.ui.DesktopDeepLinks
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.menubar.DesktopMenuBarExtra
import com.brivofen.ui.platform.tunnel.DesktopProxyRecovery
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import org.jetbrains.compose.resources.painterResource

private const val WINDOW_TITLE = "BrivoFen"

/** Held for the life of the process; DesktopProxyRecovery probes it. */
private var instanceLock: FileLock? = null

fun main(args: Array<String>) {
    // The Windows RunOnce relaunch only restores the system proxy and ends.
    if (DesktopProxyRecovery.handleCommandLine(args)) return
    if (!holdInstanceLock()) {
        UiLog.w("Main: another instance holds the instance lock — exiting")
        return
    }
    // On Windows and other hosts a brivofen: URL arrives as a launch argument. An auth callback
    // is buffered until the web auth launcher registers itself.
    args.filter(DesktopDeepLinks::isLaunchUrl).forEach(DesktopDeepLinks::handleIncomingUrl)
    DesktopMainWindow.installReopenHandler()

    application {
        val phase by DesktopMainWindow.phase.collectAsState()
        Window(
            onCloseRequest = {
                if (DesktopMainWindow.closesToBackground) DesktopMainWindow.requestClose() else exitApplication()
            },
            visible = phase != DesktopMainWindow.Phase.Hidden,
            title = WINDOW_TITLE,
            icon = painterResource(Res.drawable.brand_logo),
            onKeyEvent = DesktopMainWindow::onWindowKeyEvent,
        ) {
            DisposableEffect(window) {
                DesktopMainWindow.attach(window)
                onDispose { DesktopMainWindow.detach(window) }
            }
            DesktopAppRoot(window)
        }
        // Status item, tray icon and Dock menu.
        DesktopMenuBarExtra(onQuit = ::exitApplication)
    }
}

/**
 * Takes the exclusive lock on the instance lock file. False when another process holds it; a lock
 * that cannot be taken for another reason does not stop the start.
 */
private fun holdInstanceLock(): Boolean =
    runCatching {
        val channel = FileChannel.open(
            DesktopAppPaths.instanceLockFile.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        val lock = channel.tryLock()
        if (lock == null) channel.close()
        instanceLock = lock
        lock != null
    }.onFailure {
        UiLog.w("Main: could not take the instance lock (${it.message}) — starting anyway")
    }.getOrDefault(true)
