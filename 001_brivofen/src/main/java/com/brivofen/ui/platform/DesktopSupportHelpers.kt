package com.brivofen.ui.platform

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.net.NetworkInterface
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections

/**
 * Desktop helpers for the support screen: revealing a file, choosing where to save one, and describing the
 * network, time zone and system properties.
 */

private const val DOWNLOADS = "Downloads"

private const val SAVE_DIALOG_TITLE = "VaultVPN"

private const val PROCESS_LOG_TAIL_BYTES = 192L * 1024

internal fun reveal(file: File) {
    val command = when (DesktopOs.current) {
        // -R reveals the file selected in Finder instead of opening it.
        DesktopOs.MAC -> listOf("/usr/bin/open", "-R", file.absolutePath)

        // Opens an Explorer window with the file selected.
        DesktopOs.WINDOWS -> listOf("explorer.exe", "/select," + file.absolutePath)

        // No select-in-folder command here; the parent folder is opened instead.
        DesktopOs.OTHER -> null
    }

    try {
        if (command != null) {
            // Output and error are discarded so the child never blocks on a full pipe; start()
            // returns without waiting for it to exit.
            ProcessBuilder(command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(file.parentFile)
        }
    } catch (cause: Throwable) {
        // Failures are only logged; the caller is not told the reveal failed.
        UiLog.w("DesktopSupportPlatform: could not reveal ${file.name} (${cause.message})")
    }
}

/**
 * Shows an AWT save dialog suggesting [suggestedName]; returns the chosen file, or null when it was cancelled.
 */
internal fun chooseDestination(suggestedName: String): File? {
    val dialog = FileDialog(null as Frame?, SAVE_DIALOG_TITLE, FileDialog.SAVE)
    dialog.file = suggestedName
    // The dialog is modal, so this blocks until the user confirms or cancels.
    dialog.isVisible = true
    // Cancelling leaves both directory and file null.
    val directory = dialog.directory ?: return null
    val name = dialog.file ?: return null
    return File(directory, name)
}

/**
 * "Online (…)" with the names of the interfaces that are up and not loopback, "Offline" when there are none,
 * and "Unknown" when the interfaces cannot be listed.
 */
internal fun networkType(): String = try {
    val up = Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
        .map { networkInterface -> networkInterface.name }
    if (up.isEmpty()) "Offline" else "Online (" + up.joinToString(", ") + ")"
} catch (cause: Throwable) {
    "Unknown"
}

/**
 * The system zone id with its current UTC offset next to it.
 */
internal fun timeZoneLabel(): String {
    val now = ZonedDateTime.now(ZoneId.systemDefault())
    // "xxx" always prints hours and minutes, e.g. "Asia/Kolkata (UTC+05:30)", and "+00:00" rather
    // than "Z" at UTC.
    return now.zone.id + " (UTC" + now.format(DateTimeFormatter.ofPattern("xxx")) + ")"
}

/**
 * The JVM system property [name], or "?" when it is missing or blank.
 */
internal fun property(name: String): String {
    val value = System.getProperty(name)
    // Blank values count as missing, so callers never get whitespace back.
    return if (value.isNullOrBlank()) "?" else value
}

/**
 * `URLEncoder` turns a space into a plus sign; this writes it as `%20` instead.
 */
internal fun encode(value: String) = URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
