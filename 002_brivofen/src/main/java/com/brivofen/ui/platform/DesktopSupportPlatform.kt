package com.brivofen.ui.platform

import com.brivofen.ui.support.ShareOutcome
import com.brivofen.ui.support.ShareTarget
import com.brivofen.ui.support.SupportEmail
import com.brivofen.ui.support.SupportEnvironment
import com.brivofen.ui.support.SupportFile
import com.brivofen.ui.support.SupportPlatform
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem

import java.io.File
import java.io.RandomAccessFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [SupportPlatform].
 *
 * "Share" has no generic desktop handler, so it does the thing that
 * actually helps a person writing to support: **save, then reveal the file in
 * the folder manager**. `composeEmail` does the genuinely mailto-able half by
 * opening the default mail client and revealing the file for them to attach.
 */
class DesktopSupportPlatform(private val tunnelAvailable: Boolean) : SupportPlatform {

    /**
     * Always true because share falls back to save-and-reveal, which works on every desktop OS.
     */
    override val canShareFiles: Boolean = true

    override suspend fun environment(readEngineVersion: Boolean): SupportEnvironment =
        withContext(Dispatchers.IO) {
            // When WindowsSystem.osDescription() gives null, osVersion falls back to the JVM's
            // os.name and os.version properties.
            SupportEnvironment(
                platform = when (DesktopOs.current) {
                    DesktopOs.MAC -> "macOS"
                    DesktopOs.WINDOWS -> "Windows"
                    // Any OS that is neither macOS nor Windows is reported as Linux.
                    DesktopOs.OTHER -> "Linux"
                },
                osVersion = WindowsSystem.osDescription() ?: "${property("os.name")} ${property("os.version")}",
                deviceModel = "${if (DesktopOs.isMac) "Mac" else "PC"}, Java ${property("java.version")} (${property("java.vendor")})",
                architecture = property("os.arch"),
                buildType = if (DesktopPackaging.isPackaged) "packaged" else "development run",
                engine = if (tunnelAvailable) "Xray-core (bundled), system-proxy mode" else "none — no core in this image",
                networkType = networkType(),
                timeZone = timeZoneLabel(),
            )
        }

    // Desktop has no generic "send this somewhere else" handler: the only
    // one it knows is "the file manager". So "share" IS save-and-reveal.
    override suspend fun shareFile(file: SupportFile, target: ShareTarget): ShareOutcome =
        saveAndReveal(file)

    override suspend fun saveFile(file: SupportFile): ShareOutcome {
        // The save dialog runs on the Main dispatcher; null means the user dismissed it, so
        // nothing is written.
        val destination = withContext(Dispatchers.Main) { chooseDestination(file.fileName) }
            ?: return ShareOutcome.Cancelled
        return withContext(Dispatchers.IO) { writeSupportFileTo(file, destination) }
    }

    /**
     * Open the default mail client at the support address, **and** put the
     * attachment in the folder manager: a `mailto:` link cannot carry an
     * attachment, so without the reveal a support bundle would exist on disk
     * with no breadcrumb back to it.
     */
    override suspend fun composeEmail(email: SupportEmail): ShareOutcome {
        // The attachment is written and revealed before the mail client opens, so the file is on
        // disk by the time the user wants to attach it.
        val revealed = email.attachment?.let { saveAndReveal(it) }
        val mailto = buildString {
            // Only subject and body go through encode; the address is appended as is.
            append("mailto:").append(email.to)
            append("?subject=").append(encode(email.subject))
            append("&body=").append(encode(email.body))
        }
        DesktopBrowser.open(mailto)
        // With an attachment, the save outcome is returned, even a failure, though the mail client
        // has already opened; without one, Opened.
        return revealed ?: ShareOutcome.Opened
    }

    override suspend fun processLogTail(): String =
        withContext(Dispatchers.IO) { readProcessLogTail() }

    override suspend fun clearProcessLog() {
        withContext(Dispatchers.IO) { DesktopLogFile.clear() }
    }

    /** Write into the desktop cache directory, then reveal. */
    private suspend fun saveAndReveal(file: SupportFile): ShareOutcome =
        withContext(Dispatchers.IO) {
            // A fixed folder, so saving the same file name twice lands on the same path.
            val dir = File(DesktopAppPaths.subdir("cache"), "vpn-app-shared").apply { mkdirs() }
            val revealed = File(dir, file.fileName).also { revealed ->
                writeSupportFileTo(file, revealed).also { outcome ->
                    if (outcome !is ShareOutcome.Saved) return@withContext outcome
                }
            }
            // Reached only after a Saved write; any other write outcome returns early without
            // revealing.
            reveal(revealed)
            ShareOutcome.SavedForManualAttach(revealed.absolutePath)
        }

    /** Copies [file] to [destination]: Saved there, or Failed with the error's class name. */
    private fun writeSupportFileTo(file: SupportFile, destination: File): ShareOutcome =
        runCatching {
            File(file.path).copyTo(destination, overwrite = true)
            ShareOutcome.Saved(destination.absolutePath)
        }.getOrElse { error -> ShareOutcome.Failed(error::class.simpleName ?: "copy failed") }

    /** The last 192 KiB of the process log, from its first whole line; empty when unreadable. */
    private fun readProcessLogTail(): String =
        runCatching {
            RandomAccessFile(DesktopLogFile.currentLogFile, "r").use { log ->
                val start = (log.length() - 196_608L).coerceAtLeast(0L)
                log.seek(start)
                val bytes = ByteArray((log.length() - start).toInt())
                log.readFully(bytes)
                val text = bytes.toString(Charsets.UTF_8)
                if (start > 0) text.substringAfter('\n') else text
            }
        }.getOrDefault("")
}
