package com.brivofen.ui.platform

import com.brivofen.ui.support.ShareOutcome
import com.brivofen.ui.support.ShareTarget
import com.brivofen.ui.support.SupportEmail
import com.brivofen.ui.support.SupportEnvironment
import com.brivofen.ui.support.SupportFile
import com.brivofen.ui.support.SupportPlatform
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.util.windows.WindowsSystem
import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop [SupportPlatform]: reports are *produced* and *handed over*, never sent over the network.
 *
 * [shareFile] and [composeEmail] do **not** upload anything. They copy the report into the user's
 * Downloads folder and reveal it, and [composeEmail] then opens a `mailto:` compose window.
 * The user attaches the file and presses send.
 *
 * `mailto:` cannot carry an attachment, so the user drags the saved file onto the compose window.
 */
class DesktopSupportPlatform(
    /** Whether a core is bundled in this image. */
    private val tunnelAvailable: Boolean,
) : SupportPlatform {

    /**
     * This is always true because every share target comes down to saving a file the user can
     * attach.
     */
    override val canShareFiles: Boolean = true

    override suspend fun environment(): SupportEnvironment = withContext(Dispatchers.IO) {
        val os = when (DesktopOs.current) {
            DesktopOs.MAC -> "macOS"
            DesktopOs.WINDOWS -> "Windows"
            DesktopOs.OTHER -> "Linux"
        }
        // [WindowsSystem.osDescription] gives a friendly Windows description. It is null on other
        // platforms, where the `os.name` and `os.version` properties are used instead.
        val osVersion = WindowsSystem.osDescription()
            ?: "${property("os.name")} ${property("os.version")}"
        SupportEnvironment(
            os = os,
            osVersion = osVersion,
            device = (if (DesktopOs.isMac) "Mac" else "PC") +
                ", Java ${property("java.version")} (${property("java.vendor")})",
            abi = property("os.arch"),
            installer = if (DesktopPackaging.isPackaged) "packaged" else "development run",
            core = if (tunnelAvailable) "Xray-core (bundled), system-proxy mode" else "none — no core in this image",
            network = networkType(),
            clockZone = timeZoneLabel(),
        )
    }

    /** --- share targets ----------------------------------------------------------------------------- */

    // Every target resolves to the same thing on desktop: reveal a file the user can drag into
    // whatever they chose to send it with.
    override suspend fun shareFile(file: SupportFile, target: ShareTarget): ShareOutcome =
        saveAndReveal(file)

    /** Asks the user for a destination in a save dialog, then copies the report there. */
    override suspend fun saveFile(file: SupportFile): ShareOutcome {
        // The chooser runs on the main dispatcher, and a null destination is treated as the user
        // cancelling.
        val destination = withContext(Dispatchers.Main) { chooseDestination(file.fileName) }
            ?: return ShareOutcome.Cancelled

        return withContext(Dispatchers.IO) {
            runCatching {
                // Any copy error becomes Failed with only the exception's class name. The message
                // is not kept.
                File(file.path).copyTo(destination, overwrite = true)
                ShareOutcome.Saved(destination.absolutePath)
            }.getOrElse { error ->
                ShareOutcome.Failed(error::class.simpleName ?: "copy failed")
            }
        }
    }

    override suspend fun composeEmail(email: SupportEmail): ShareOutcome {
        // Stage the attachment first: mailto cannot attach it, but the revealed file can be dragged in.
        val staged = email.attachment?.let { saveAndReveal(it) }

        val mailto = buildString {
            append("mailto:").append(email.to)
            // Only the subject and body are percent-encoded. The address is appended as given.
            append("?subject=").append(encode(email.subject))
            append("&body=").append(encode(email.body))
        }
        DesktopBrowser.open(mailto)

        // The staging result wins over Opened, so a failed copy reports Failed even though the
        // compose window opened. Opened is returned only when there is no attachment.
        return staged ?: ShareOutcome.Opened
    }

    override suspend fun processLogTail(): String? = withContext(Dispatchers.IO) {
        runCatching {
            // A missing log and any read error both give null rather than an empty string.
            val log = DesktopLogFile.currentLogFile.takeIf { it.isFile } ?: return@runCatching null
            RandomAccessFile(log, "r").use { file ->
                // Read at most the last 192 KiB of the log.
                val start = (file.length() - 196_608L).coerceAtLeast(0L)
                file.seek(start)
                // The length is at most 196,608, so the Int conversion cannot overflow. A
                // 1,000,000-byte log is read from offset 803,392.
                val bytes = ByteArray((file.length() - start).toInt())
                file.readFully(bytes)
                val text = bytes.toString(Charsets.UTF_8)
                DesktopLogFile.maskHomeDirectory(
                    // The read most likely starts mid-line, so the partial first line is dropped.
                    if (start > 0) text.substringAfter('\n') else text,
                )
            }
        }.getOrNull()
    }

    /** --- staging ----------------------------------------------------------------------------------- */

    /**
     * Copies the report into `~/Downloads` (or the home directory when there is no Downloads folder)
     * and reveals it.
     */
    private suspend fun saveAndReveal(file: SupportFile): ShareOutcome = withContext(Dispatchers.IO) {
        runCatching {
            // A missing or blank `user.home` falls back to the working directory.
            val home = File(System.getProperty("user.home").orEmpty().ifBlank { "." })
            val downloads = File(home, "Downloads").takeIf { it.isDirectory } ?: home
            val target = File(downloads, file.fileName)
            // A report with the same file name replaces the earlier copy instead of failing.
            File(file.path).copyTo(target, overwrite = true)
            reveal(target)
            ShareOutcome.SavedForManualAttach(target.absolutePath)
        }.getOrElse { error ->
            UiLog.e(error, "DesktopSupportPlatform: could not save the report to Downloads")
            ShareOutcome.Failed(error::class.simpleName ?: "save failed")
        }
    }
}
