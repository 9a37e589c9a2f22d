package com.brivofen.util

import java.util.Locale

/** The desktop operating system the app runs on; everything that is neither macOS nor Windows is [OTHER]. */
enum class DesktopOs {
    MAC,
    WINDOWS,
    OTHER;

    companion object {
        /** Read once from the JVM's `os.name`. */
        val current: DesktopOs = of(System.getProperty("os.name").orEmpty())

        val isMac: Boolean get() = current == MAC

        val isWindows: Boolean get() = current == WINDOWS

        /** Call forms of [isMac] and [isWindows], for the callers that read them as functions. */
        @JvmName("isMacCall")
        fun isMac(): Boolean = isMac

        @JvmName("isWindowsCall")
        fun isWindows(): Boolean = isWindows

        private fun of(osName: String): DesktopOs {
            val name = osName.lowercase(Locale.ROOT)
            return when {
                name.startsWith("mac") || name.startsWith("darwin") -> MAC
                name.startsWith("windows") -> WINDOWS
                else -> OTHER
            }
        }
    }
}
