package com.brivofen.util.windows

import com.brivofen.util.DesktopOs
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Facts about the Windows installation, read from the registry. */
object WindowsSystem {

    private const val CURRENT_VERSION_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"
    /** Windows 11 still names itself "Windows 10" in the registry; its builds start here. */
    private const val FIRST_WINDOWS_11_BUILD = 22000

    /**
     * For example "Windows 11 Pro 23H2 (build 22631)"; null on other systems or when the registry
     * cannot be read.
     */
    fun osDescription(): String? {
        if (!DesktopOs.isWindows) return null
        return runCatching {
            fun value(name: String): String? =
                if (Advapi32Util.registryValueExists(WinReg.HKEY_LOCAL_MACHINE, CURRENT_VERSION_KEY, name)) {
                    Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, CURRENT_VERSION_KEY, name)
                } else {
                    null
                }
            val build = value("CurrentBuildNumber")
            var product = value("ProductName") ?: return@runCatching null
            if ((build?.toIntOrNull() ?: 0) >= FIRST_WINDOWS_11_BUILD) {
                product = product.replace("Windows 10", "Windows 11")
            }
            listOfNotNull(product, value("DisplayVersion"), build?.let { "(build $it)" }).joinToString(" ")
        }.getOrNull()
    }
}
