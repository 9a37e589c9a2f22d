package com.brivofen.util

import java.io.File

/**
 * Where the app keeps its files on this machine.
 *
 * The folder is resolved from `user.home` (and `APPDATA` / `XDG_DATA_HOME` where they apply) on
 * every read, so nothing is fixed before the first use:
 *  - macOS: `~/Library/Application Support/BrivoFen`
 *  - Windows: `%APPDATA%\BrivoFen`
 *  - other: `$XDG_DATA_HOME/BrivoFen`, or `~/.local/share/BrivoFen`
 */
object DesktopAppPaths {

    private const val APP_FOLDER = "BrivoFen"
    private const val INSTANCE_LOCK = "instance.lock"

    /** The app's data folder. It is not created here; [subdir] creates what it returns. */
    val appDataDir: File
        get() {
            val home = File(System.getProperty("user.home").orEmpty().ifBlank { "." })
            val base = when (DesktopOs.current) {
                DesktopOs.MAC -> File(home, "Library/Application Support")
                DesktopOs.WINDOWS -> System.getenv("APPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
                    ?: File(home, "AppData/Roaming")
                DesktopOs.OTHER -> System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() }?.let(::File)
                    ?: File(home, ".local/share")
            }
            return File(base, APP_FOLDER)
        }

    /** The file a running instance holds an exclusive lock on for its whole lifetime. */
    val instanceLockFile: File
        get() = File(appDataDir.apply { mkdirs() }, INSTANCE_LOCK)

    /** The folder [name] (which may contain `/`) inside [appDataDir], created when missing. */
    fun subdir(name: String): File = File(appDataDir, name).apply { mkdirs() }
}
