package com.brivofen.ui.platform.update

import com.brivofen.ui.util.UiLog
import java.io.File
import java.io.IOException

/**
 * Hands a Windows MSI to an installer process that outlives us: write the script, start it, and let the
 * running app exit.
 *
 * The script waits for this process (by pid) to exit before running `msiexec`, then starts the
 * installed app again and deletes the MSI.
 *
 * Paths reach the script by environment variable rather than being written into it, so the script
 * stays pure ASCII: cmd.exe reads a `.cmd` in the OEM code page, and a non-ASCII path would arrive
 * as mojibake.
 */
internal object WindowsUpdateInstaller {

    /**
     * Launches [msi] and returns whether the installer script was started.
     *
     * It does **not** report that the installation succeeded: the installation resides in a process that
     * outlives ours by construction.
     */
    fun arm(msi: File, installedExe: File, workDir: File): Boolean {
        val script = File(workDir, SCRIPT_NAME)
        return try {
            // Overwrites any script left by an earlier attempt.
            script.writeText(scriptBody())

            // With /c the shell exits once the script ends.
            ProcessBuilder(comSpec(), SHELL_FLAG, script.absolutePath)
                .directory(workDir)
                // Output is discarded; msiexec writes its own log.
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply {
                    // Set only on the child's environment; these names must match the
                    // %VAULTVPN_UPDATE_...% references in the script text.
                    environment()[ENV_MSI] = msi.absolutePath
                    environment()[ENV_EXE] = installedExe.absolutePath
                    environment()[ENV_LOG] = File(workDir, LOG_NAME).absolutePath
                }
                .start()

            // Means only that the shell started; msiexec runs after this process exits.
            true
        } catch (error: IOException) {
            UiLog.e(null, "WindowsUpdateInstaller: could not arm the upgrade (${error.message})")
            false
        }
    }

    // -- The script ----------------------------------------------------------

    private fun scriptBody(): String {
        // This JVM's pid; the script polls tasklist until no row holds it, with ping pausing about
        // a second between polls.
        val pid = ProcessHandle.current().pid()
        // Tools are invoked by full System32 path rather than by name, so PATH lookup never
        // decides which program runs.
        val system32 = File(systemRoot(), SYSTEM32).absolutePath

        // Paths arrive by environment rather than by interpolation; see the class documentation.
        return """
            @echo off
            rem VaultVPN self-update. Written by WindowsUpdateInstaller; safe to delete.
            rem Paths arrive as environment variables so this file can stay pure ASCII: cmd.exe reads
            rem a .cmd in the OEM code page, and a non-ASCII user profile name would be mojibake here.
            rem Wait for the app to exit: at /qb Restart Manager would otherwise close it mid-write,
            rem and its shutdown hook is what puts the system proxy back.
            :wait
            "$system32\tasklist.exe" /FI "PID eq $pid" /NH 2>nul | "$system32\find.exe" "$pid" >nul
            if not errorlevel 1 (
                "$system32\ping.exe" -n 2 127.0.0.1 >nul
                goto wait
            )
            "$system32\msiexec.exe" /i "%VAULTVPN_UPDATE_MSI%" /qb! /norestart /l*v "%VAULTVPN_UPDATE_LOG%"
            start "" "%VAULTVPN_UPDATE_EXE%"
            del /q "%VAULTVPN_UPDATE_MSI%"
        """.trimIndent()
    }

    // -- Process wiring ------------------------------------------------------

    private fun comSpec(): String = System.getenv("ComSpec")
        ?.takeIf(String::isNotBlank)
        ?: File(systemRoot(), "System32\\cmd.exe").absolutePath

    /**
     * Unset or blank SystemRoot falls back to the default Windows directory.
     */
    private fun systemRoot(): String = System.getenv("SystemRoot")?.takeIf(String::isNotBlank)
        ?: "C:\\Windows"

    private const val SHELL_FLAG = "/c"
    private const val SCRIPT_NAME = "apply-update.cmd"
    private const val LOG_NAME = "msiexec.log"

    private const val DEFAULT_SYSTEM_ROOT = "C:\\Windows"
    private const val SYSTEM32 = "System32"

    private const val ENV_MSI = "VAULTVPN_UPDATE_MSI"
    private const val ENV_EXE = "VAULTVPN_UPDATE_EXE"
    private const val ENV_LOG = "VAULTVPN_UPDATE_LOG"
}
