package com.brivofen.ui

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import java.awt.Desktop
import java.io.File
import java.io.IOException

/**
 * Opens the desktop client's log folder in the user's file manager.
 *
 * Tries AWT's `Desktop.open` first, falls back to launching the OS file manager
 * directly, and runs on a daemon thread so the caller never blocks on process launch.
 */
internal object DesktopLogsFolder {

    private const val THREAD_NAME = "open-logs-folder"

    fun open() {
        // Daemon, so a slow or stuck launch never keeps the JVM alive at exit, and open() returns
        // at once.
        Thread(::openBlocking, THREAD_NAME).apply { isDaemon = true }.start()
    }

    private fun openBlocking() {
        // Without a resolvable directory there is nothing to open, so neither opener is tried.
        val dir = runCatching { DesktopLogFile.logsDirectory }
            .onFailure { UiLog.e(it, "DesktopAppRoot: the log folder is unavailable") }
            .getOrNull()
            ?: return

        // An exception from Desktop.open counts as not opened, so the host opener still gets a
        // turn.
        val opened = runCatching { openWithAwtDesktop(dir) }
            .onFailure { UiLog.w("DesktopAppRoot: Desktop.open failed for the log folder (${it.message})") }
            .getOrDefault(false)
        if (opened) return

        runCatching { openWithHostOpener(dir) }
            .onFailure { UiLog.e(it, "DesktopAppRoot: could not open the log folder ${dir.absolutePath}") }
    }

    /**
     * Returns true when AWT's own `Desktop.open` handled it; false on a host where
     * `Desktop` or its `OPEN` action aren't supported at all,
     * [openWithHostOpener] is the fallback in that case.
     */
    @Throws(IOException::class)
    private fun openWithAwtDesktop(dir: File): Boolean {
        // isDesktopSupported is checked first because getDesktop throws on hosts without Desktop
        // support.
        val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
        if (desktop != null && desktop.isSupported(Desktop.Action.OPEN)) {
            desktop.open(dir)
            return true
        }
        return false
    }

    private fun openWithHostOpener(dir: File) {
        val command = when (DesktopOs.current) {
            DesktopOs.WINDOWS -> listOf("explorer.exe", dir.absolutePath)
            DesktopOs.MAC -> listOf("/usr/bin/open", dir.absolutePath)
            DesktopOs.OTHER -> {
                // No file-manager fallback here; just point the user at the path.
                UiLog.w("DesktopAppRoot: no file-manager fallback on this host; the logs are in ${dir.absolutePath}")
                return
            }
        }
        // Output is discarded so the child never stalls on an unread pipe; the process is not
        // awaited.
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }
}
