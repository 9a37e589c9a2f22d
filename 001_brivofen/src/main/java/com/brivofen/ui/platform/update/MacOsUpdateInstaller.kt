package com.brivofen.ui.platform.update

import com.brivofen.ui.util.UiLog
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

/**
 * Installs a downloaded macOS update by swapping the running app bundle in place, then relaunching
 * from the new bundle.
 *
 * Every step is argv-form — the DMG filename, staging directory, and bundle path never reach a
 * shell command line: the DMG is mounted with `hdiutil attach … -mountpoint`, the bundle copied
 * with `ditto`.
 *
 * The swap is two atomic moves: the staging area sits in the running bundle's own directory.
 * Should the second move fail, the first is rolled back so the original bundle is never left missing.
 */
object MacOsUpdateInstaller {

    private const val HDIUTIL = "/usr/bin/hdiutil"

    private const val DITTO = "/usr/bin/ditto"

    private const val OPEN = "/usr/bin/open"

    /** The relaunch handoff runs under a plain shell. */
    private const val SHELL = "/bin/sh"

    private const val COMMAND_TIMEOUT_SECONDS = 180L
    private const val EXIT_OK = 0
    private const val FAILED_TO_RUN = -1

    private const val LAUNCHER_PATH = "Contents/MacOS/VaultVPN"
    private const val SPAWN_HELPER_PATH = "Contents/runtime/Contents/Home/lib/jspawnhelper"

    private const val BUNDLE_SUFFIX = ".app"

    /** Owner-only — the relaunch script is generated content and must not be group/world-writable. */
    private const val SCRIPT_PERMISSIONS = "rwx------"

    /**
     * Replaces [bundle] with the app expanded from [dmg]. Returns false — leaving the running
     * bundle untouched — when the image has no runnable replacement or the swap cannot complete.
     */
    fun install(dmg: File, bundle: File, workDir: File): Boolean {
        val mountpoint = File(workDir, "mnt")
        val staging = File(bundle.parentFile, ".VaultVPN-update-${ProcessHandle.current().pid()}")
        return try {
            if (!attach(dmg, mountpoint)) return false
            val mounted = File(mountpoint, bundle.name).takeIf { File(it, LAUNCHER_PATH).isFile }
            if (mounted == null) {
                UiLog.e(null, "MacOsUpdateInstaller: the image carries no ${bundle.name} with a launcher — refusing")
                return false
            }
            staging.deleteRecursively()
            if (!staging.mkdirs()) {
                UiLog.e(null, "MacOsUpdateInstaller: could not create a staging directory beside the app")
                return false
            }
            val staged = File(staging, bundle.name)
            // Copy the mounted bundle into the staging directory.
            val unpacked = run(listOf(DITTO, mounted.absolutePath, staged.absolutePath)) == EXIT_OK
            if (!unpacked) {
                UiLog.e(null, "MacOsUpdateInstaller: ditto could not expand the new app")
                return false
            }
            if (!isRunnable(staged)) return false
            swap(staged, bundle)
        } finally {
            detach(mountpoint)
            // On success the staged app already moved into [bundle]; anything left here is waste.
            staging.deleteRecursively()
        }
    }

    /**
     * Re-opens the app at [bundle] once the current process has exited. The handoff is a detached
     * script holding the pid of this JVM: `open` on a still-running app would only activate it.
     */
    fun relaunch(bundle: File, workDir: File) {
        val script = File(workDir, "relaunch.sh")
        val body = """
            #!/bin/sh
            # Wait for the old VaultVPN to exit: its single-instance lock is released by process
            # exit, and open(1) on a still-running app would only activate the old one.
            while kill -0 ${ProcessHandle.current().pid()} 2>/dev/null; do sleep 0.2; done
            exec /usr/bin/open "${'$'}1"
        """.trimIndent()
        runCatching {
            script.writeText(body)
            Files.setPosixFilePermissions(script.toPath(), PosixFilePermissions.fromString(SCRIPT_PERMISSIONS))
            ProcessBuilder(SHELL, script.absolutePath, bundle.absolutePath)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
        }.onFailure { UiLog.e(null, "MacOsUpdateInstaller: could not arm the relaunch (${it.message})") }
    }

    private fun attach(dmg: File, mountpoint: File): Boolean {
        detach(mountpoint) // a previous attempt that died mid-flight can leave the volume mounted
        mountpoint.mkdirs()
        val exit = run(listOf(HDIUTIL, "attach", dmg.absolutePath, "-nobrowse", "-readonly", "-noverify", "-mountpoint", mountpoint.absolutePath))
        if (exit != EXIT_OK) UiLog.e(null, "MacOsUpdateInstaller: hdiutil could not mount the update image (exit $exit)")
        return exit == EXIT_OK
    }

    private fun detach(mountpoint: File) {
        if (!mountpoint.isDirectory) return
        run(listOf(HDIUTIL, "detach", mountpoint.absolutePath, "-force"))
        mountpoint.delete() // leave no empty directory behind between attempts
    }

    /** Checks that the launcher and the spawn helper inside [app] are executable. */
    private fun isRunnable(app: File): Boolean {
        val missing = listOf(LAUNCHER_PATH, SPAWN_HELPER_PATH).filterNot { File(app, it).canExecute() }
        if (missing.isNotEmpty()) UiLog.e(null, "MacOsUpdateInstaller: the expanded app is not executable ($missing) — refusing")
        return missing.isEmpty()
    }

    private fun swap(staged: File, bundle: File): Boolean {
        val backup = File(bundle.parentFile, ".VaultVPN-previous-${ProcessHandle.current().pid()}$BUNDLE_SUFFIX")
        return try {
            Files.move(bundle.toPath(), backup.toPath(), StandardCopyOption.ATOMIC_MOVE)
            try {
                Files.move(staged.toPath(), bundle.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (failure: IOException) {
                UiLog.e(null, "MacOsUpdateInstaller: could not move the new app into place (${failure.message}) — rolling back")
                Files.move(backup.toPath(), bundle.toPath(), StandardCopyOption.ATOMIC_MOVE)
                return false
            }
            backup.deleteRecursively()
            true
        } catch (failure: IOException) {
            UiLog.e(null, "MacOsUpdateInstaller: the swap failed (${failure.message})")
            false
        }
    }

    private fun run(command: List<String>): Int = try {
        val process = ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        process.outputStream.close() // system tools reading stdin must see EOF, not hang on it
        if (process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.exitValue()
        } else {
            process.destroyForcibly()
            UiLog.w("MacOsUpdateInstaller: ${command.first()} did not finish in ${COMMAND_TIMEOUT_SECONDS}s")
            FAILED_TO_RUN
        }
    } catch (failure: IOException) {
        UiLog.w("MacOsUpdateInstaller: could not run ${command.first()}: ${failure.message}")
        FAILED_TO_RUN
    } catch (failure: InterruptedException) {
        UiLog.w("MacOsUpdateInstaller: interrupted running ${command.first()}: ${failure.message}")
        Thread.currentThread().interrupt()
        FAILED_TO_RUN
    }
}
